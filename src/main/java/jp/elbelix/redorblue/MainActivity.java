/*
 * The app's launch screen calls GameCenter.login, then loads the interstitial for its fixed
 * publication id. The ad listener only logs each callback under TAG, so a failed load leaves the
 * app running with no ad and no retry.
 */
package jp.elbelix.redorblue;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.nordelin.ad.InterstitialAd;
import com.nordelin.ad.InterstitialAdListener;
import com.nordelin.common.ApvErrorCode;

public class MainActivity extends Activity {

    private static final String PUBLICATION_ID = "redorblue";
    private static final String TAG = "RedOrBlue";

    private InterstitialAd mInterstitialAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GameCenter.login();

        mInterstitialAd = new InterstitialAd(this, PUBLICATION_ID);
        mInterstitialAd.setInterstitialAdListener(new InterstitialAdListener() {
            public void adLoadSucceeded() {
                Log.i(TAG, "adLoadSucceeded");
            }

            public void failedToReceiveAd(ApvErrorCode errorCode) {
                Log.i(TAG, "failedToReceiveAd " + errorCode);
            }

            public void adClosed() {
                Log.i(TAG, "adClosed");
            }
        });
        // MainActivityTest expects this load on its own to end with InterstitialAdActivity
        // started, with no separate show call.
        mInterstitialAd.load(this);
    }
}
