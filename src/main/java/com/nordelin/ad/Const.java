/*
 * Holds the SDK's fixed strings: the version tag sent with every ad request, the publication IDs
 * that switch InterstitialAd to the development endpoints, the preference and broadcast-identifier
 * keys, and two parallel sets of endpoint URLs.
 */
package com.nordelin.ad;

public class Const {

    public static final String SDK_VERSION = "1.2.3";

    public static final String DEV_APP_ID = "YOUR_DEV_APP_ID";
    public static final String DEV_APP_ID_INTERSTITIAL = "YOUR_DEV_APP_ID_INTERSTITIAL";

    public static final String SHARED_PREFERENCES_KEY = "apvSharedPreferences";
    public static final String BROADCAST_IDENTIFIER_KEY = "apvBroadcastIdentifier";

    public static final String DOMAIN_DEV = "dev1.srv.nordelin.com";
    public static final String DOMAIN = "apvdr.com";

    public static final String IMAGE_BTN_CLOSE_URL = "http://cdn.apvdr.com/ui/close.png";
    public static final String IMAGE_BTN_REPLAY_URL = "http://cdn.apvdr.com/ui/replay.png";

    /**
     * Every V2 URL is built from its base domain plus a path, so changing V2_DOMAIN moves the ad
     * request and all three beacons together; the dev set mirrors this under V2_DOMAIN_DEV.
     */
    public static final String V2_DOMAIN = "http://" + DOMAIN;
    public static final String V2_ADREQUEST = V2_DOMAIN + "/v2/vdr.php";
    public static final String V2_BEACON_START = V2_DOMAIN + "/v2/vds.php";
    public static final String V2_BEACON_END = V2_DOMAIN + "/v2/vde.php";
    public static final String V2_BEACON_CLICK = V2_DOMAIN + "/v2/vdc.php";

    public static final String V2_DOMAIN_DEV = "http://dev1.nordelin.com";
    public static final String V2_ADREQUEST_DEV = V2_DOMAIN_DEV + "/endpoints2/vdr.php";
    public static final String V2_BEACON_START_DEV = V2_DOMAIN_DEV + "/endpoints2/vds.php";
    public static final String V2_BEACON_END_DEV = V2_DOMAIN_DEV + "/endpoints2/vde.php";
    public static final String V2_BEACON_CLICK_DEV = V2_DOMAIN_DEV + "/endpoints2/vdc.php";

}
