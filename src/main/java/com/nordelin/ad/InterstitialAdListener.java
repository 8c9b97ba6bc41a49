/*
 * Callbacks for one interstitial ad: loaded, failed with a reason, or closed.
 */
package com.nordelin.ad;

import com.nordelin.common.ApvErrorCode;

public interface InterstitialAdListener {

    void adLoadSucceeded();

    void failedToReceiveAd(ApvErrorCode errorCode);

    void adClosed();
}
