/*
 * Turns the ad screen's dismiss broadcast into a single adClosed call for the one ad whose
 * identifier matches. register keeps the context and starts listening for the dismiss action.
 * onReceive compares the broadcast's identifier with the one given at construction. On a match it
 * notifies the listener and unregisters through the kept context, so register must run before any
 * matching broadcast arrives.
 */
package com.nordelin.ad;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public class EventForwardingBroadcastReceiver extends BroadcastReceiver {

    public static final String ACTION_INTERSTITIAL_DISMISS = "com.nordelin.ad.action.interstitial.dismiss";

    private InterstitialAdListener mInterstitialAdListener;
    private Long mBroadcastIdentifier;
    private Context mContext;

    public EventForwardingBroadcastReceiver(InterstitialAdListener listener, Long broadcastIdentifier) {
        mInterstitialAdListener = listener;
        mBroadcastIdentifier = broadcastIdentifier;
    }

    public void register(Context context) {
        mContext = context;
        context.registerReceiver(this, new IntentFilter(ACTION_INTERSTITIAL_DISMISS));
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Object identifier = intent.getSerializableExtra(Const.BROADCAST_IDENTIFIER_KEY);
        // The == test lets two nulls match. equals covers a Long that arrives as a different
        // object with the same value, for example 5L read back from the extra against a stored 5L.
        if (identifier == mBroadcastIdentifier || (identifier != null && identifier.equals(mBroadcastIdentifier))) {
            if (mInterstitialAdListener != null) {
                mInterstitialAdListener.adClosed();
            }
            // After this, later dismiss broadcasts are no longer delivered, even ones with the
            // same identifier, so adClosed fires at most once per registration.
            mContext.unregisterReceiver(this);
        }
    }
}
