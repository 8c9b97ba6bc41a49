/*
 * Fetches one interstitial ad over HTTP and launches InterstitialAdActivity to display it. The
 * constructor fixes the dev flag and a per-install user id. load() builds a query URL and runs an
 * AdRequestTask: its background step fetches a tab-separated body, and its main-thread step keeps
 * the first usable line as the ad map. show() hands a ready ad to the activity, or loads one and
 * shows it when it arrives. Listener events come through the task and through an
 * EventForwardingBroadcastReceiver keyed by the identifier set in setInterstitialAdListener, so
 * the listener should be set before show().
 */
package com.nordelin.ad;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.nordelin.common.ApvErrorCode;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Random;
import java.util.UUID;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;

public class InterstitialAd {

    private Context mContext;
    private InterstitialAdListener mInterstitialAdListener;
    /**
     * Non-null while a request is running; load() ignores calls during that time, and
     * onPostExecute resets it on every path.
     */
    private AdRequestTask adRequesting;
    private String pubId;
    private String userId;
    private String carrier;
    /**
     * Fields of the parsed ad; non-null means an ad is ready. show() consumes it by nulling it, so
     * each loaded ad is displayed once.
     */
    private HashMap<String, String> ad;
    /**
     * Activity in which to show the ad as soon as the pending load finishes; cleared after that
     * one use.
     */
    private Activity target;
    private EventForwardingBroadcastReceiver mBroadcastReceiver;
    /**
     * Positive value kept in shared preferences and null until setInterstitialAdListener runs; the
     * receiver and the activity intent both get it so events can be matched to this listener.
     */
    private Long mBroadcastIdentifier;

    private boolean isDev;

    public InterstitialAd(Context context, String publicationId) {
        mContext = context;
        pubId = publicationId;

        // Only an exact match of the dev interstitial id selects the development endpoints in
        // load().
        isDev = pubId.equals(Const.DEV_APP_ID_INTERSTITIAL);

        // The id is read from and written to key "ty" of a private preferences file, so later
        // instances and launches send the same value as the "ty" query parameter.
        if (userId == null) {
            SharedPreferences settings = mContext.getSharedPreferences("ty", Context.MODE_PRIVATE);
            String userIdent = settings.getString("ty", "");
            if (userIdent == "") {
                userIdent = UUID.randomUUID().toString();
                SharedPreferences.Editor editor = settings.edit();
                editor.putString("ty", userIdent);
                editor.commit();
            }
            userId = userIdent;
        }
    }

    public void load() {
        // A second load() while a request is in flight is dropped rather than queued.
        if (adRequesting == null) {
            PackageManager pm = mContext.getPackageManager();
            // The carrier is read only when READ_PHONE_STATE is granted; otherwise it keeps its
            // earlier value, null on first use, and is still appended as "cr".
            if (pm.checkPermission(Manifest.permission.READ_PHONE_STATE, mContext.getPackageName()) == PackageManager.PERMISSION_GRANTED) {
                TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
                if (tm != null) {
                    carrier = tm.getSimOperatorName();
                }
            }

            Uri uri = Uri.parse(isDev ? Const.V2_ADREQUEST_DEV : Const.V2_ADREQUEST);
            // "cb" is the current time in milliseconds, so no two request URLs are identical.
            uri = uri.buildUpon()
                .appendQueryParameter("s", pubId)
                .appendQueryParameter("ty", userId)
                .appendQueryParameter("dt", "Android")
                .appendQueryParameter("dv", Build.VERSION.RELEASE)
                .appendQueryParameter("cr", carrier)
                .appendQueryParameter("sv", Const.SDK_VERSION)
                .appendQueryParameter("cb", "" + System.currentTimeMillis())
                .build();

            // An AsyncTask can be executed only once, so each load creates a fresh task.
            adRequesting = new AdRequestTask();
            adRequesting.execute(uri.toString());
        }
    }

    public void load(Activity act) {
        target = act;
        load();
    }

    public void show(Activity act) {

        if (ad != null) {

            // A new receiver is registered on each show, bound to the current listener and
            // identifier.
            mBroadcastReceiver = new EventForwardingBroadcastReceiver(mInterstitialAdListener, mBroadcastIdentifier);
            mBroadcastReceiver.register(mContext);

            Intent intent = new Intent(act, InterstitialAdActivity.class);
            intent.setAction(Intent.ACTION_VIEW);
            intent.putExtra("pubId", pubId);
            intent.putExtra("userId", userId);
            intent.putExtra("ad", ad);

            intent.setFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
            // NO_HISTORY keeps the ad activity out of the back stack once the user leaves it.
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

            intent.putExtra(Const.BROADCAST_IDENTIFIER_KEY, mBroadcastIdentifier);
            act.startActivity(intent);

            // Clearing the ad means the next show() triggers a new load instead of replaying this
            // ad.
            ad = null;
        }
        else {
            load(act);
        }
    }

    public void setInterstitialAdListener(InterstitialAdListener val) {
        mInterstitialAdListener = val;

        // -1 marks that no identifier is stored. nextLong() can be zero or negative, so draws
        // repeat until one is positive; for example -42 is rejected and a later 7 is kept. The
        // value is then committed so every instance reuses it.
        SharedPreferences sharedPreferences = mContext.getSharedPreferences(Const.SHARED_PREFERENCES_KEY, Context.MODE_PRIVATE);
        Long identifier = sharedPreferences.getLong(Const.BROADCAST_IDENTIFIER_KEY, -1);
        if(identifier == -1) {
            Random random = new Random();
            while(identifier <= 0)
            {
              identifier = random.nextLong();
            }
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putLong(Const.BROADCAST_IDENTIFIER_KEY, identifier);
            editor.commit();
        }

        mBroadcastIdentifier = identifier;
    }

    /**
     * The progress type carries error codes from the background thread to onProgressUpdate on the
     * UI thread.
     */
    private class AdRequestTask extends AsyncTask<String, ApvErrorCode, String> {
        @Override
        protected String doInBackground(String... url) {
            String responseBody = null;
            if (isNetworkConnected(mContext)) {
                HttpClient httpclient = new DefaultHttpClient();
                // Both the connect and read timeouts are 10 seconds.
                HttpConnectionParams.setSoTimeout(httpclient.getParams(), 10000);
                HttpConnectionParams.setConnectionTimeout(httpclient.getParams(), 10000);
                try {
                    HttpGet httpget = new HttpGet(url[0]);
                    HttpResponse response = httpclient.execute(httpget);
                    int httpCode = response.getStatusLine().getStatusCode();

                    // 200 reads the body; 404 reports NO_AD, 403 PUBLICATION_NOT_FOUND, and any
                    // other code SERVER_ERROR. On every non-200 path the body stays null, so
                    // onPostExecute skips parsing.
                    switch (httpCode) {
                        case HttpURLConnection.HTTP_OK: {
                            HttpEntity entity = response.getEntity();
                            responseBody = EntityUtils.toString(entity);
                            break;
                        }
                        case HttpURLConnection.HTTP_NOT_FOUND: {
                            if (mInterstitialAdListener != null) {
                                publishProgress(ApvErrorCode.NO_AD);
                            }
                            break;
                        }
                        case HttpURLConnection.HTTP_FORBIDDEN: {
                            if (mInterstitialAdListener != null) {
                                publishProgress(ApvErrorCode.PUBLICATION_NOT_FOUND);
                            }
                            break;
                        }
                        default: {
                            if (mInterstitialAdListener != null) {
                                publishProgress(ApvErrorCode.SERVER_ERROR);
                            }
                            break;
                        }
                    }
                }
                catch (IOException e) {
                    // Network failures during the request report INTERNAL_ERROR.
                    if (mInterstitialAdListener != null) {
                        publishProgress(ApvErrorCode.INTERNAL_ERROR);
                    }
                }
            } else {
                if (mInterstitialAdListener != null) {
                    publishProgress(ApvErrorCode.NETWORK_ERROR);
                }
            }
            return responseBody;
        }

        @Override
        protected void onProgressUpdate(ApvErrorCode... errorCode) {
            if (mInterstitialAdListener != null) {
                mInterstitialAdListener.failedToReceiveAd(errorCode[0]);
            }
        }

        @Override
        protected void onPostExecute(String adResponse) {
            // A null response means an error was already published, so only adRequesting is reset.
            if (adResponse != null) {
                try {
                    // Each line is one candidate ad with tab-separated columns, and at least 26
                    // columns are read. A shorter line throws, and the catch below reports
                    // SERVER_ERROR and abandons the remaining lines.
                    String[] lines = adResponse.split("\n");
                    for (int i = 0; i < lines.length; i++) {
                        String[] columns = lines[i].split("\t");

                        // Column 4 is a targeting mode and column 5 a URL-encoded package name:
                        // mode "2" skips the line if the package is installed, "3" skips it if
                        // not, and any other mode checks nothing.
                        if (columns[4] != null) {
                            String checkPackage = URLDecoder.decode(columns[5], "UTF-8");
                            PackageManager pm = mContext.getPackageManager();
                            if (columns[4].equals("2")) {
                                // skip the ad when the package is already installed
                                try {
                                    pm.getApplicationInfo(checkPackage, PackageManager.GET_META_DATA);
                                    continue;
                                } catch (PackageManager.NameNotFoundException e) {
                                }
                            } else if (columns[4].equals("3")) {
                                // skip the ad when the package is not installed
                                try {
                                    pm.getApplicationInfo(checkPackage, PackageManager.GET_META_DATA);
                                } catch (PackageManager.NameNotFoundException e) {
                                    continue;
                                }
                            }
                        }
                        HashMap<String, String> tmpAd = new HashMap<String, String>();
                        tmpAd.put("transactionId", columns[0]);
                        tmpAd.put("campaignId", columns[1]);
                        tmpAd.put("title", columns[7]);
                        tmpAd.put("advertiserName", columns[8]);
                        tmpAd.put("description", columns[9]);
                        tmpAd.put("buttonText", columns[10]);
                        tmpAd.put("id", columns[11]);
                        tmpAd.put("url", URLDecoder.decode(columns[12], "UTF-8"));
                        tmpAd.put("duration", columns[21]);
                        tmpAd.put("clickThrough", URLDecoder.decode(columns[25], "UTF-8"));

                        // A line is accepted only if its columns 0, 1, 11 and 12 are all
                        // non-empty; the first accepted line wins and the rest are ignored.
                        if (!columns[0].equals("") && !columns[1].equals("") && !columns[11].equals("") && !columns[12].equals("")) {
                            ad = tmpAd;
                            break;
                        }
                    }
                } catch (Exception e) {
                    if (mInterstitialAdListener != null) {
                    	mInterstitialAdListener.failedToReceiveAd(ApvErrorCode.SERVER_ERROR);
                    }
                    adRequesting = null;
                    return;
                }

                // Every line was skipped or rejected, so the listener hears NO_AD.
                if (ad == null) {
                    if (mInterstitialAdListener != null) {
                        mInterstitialAdListener.failedToReceiveAd(ApvErrorCode.NO_AD);
                    }
                } else {
                    // A pending show(act) is fulfilled now and target is cleared before
                    // adLoadSucceeded fires, so by then the ad has already been consumed.
                    if (target != null) {
                        show(target);
                        target = null;
                    }

                    if (mInterstitialAdListener != null) {
                        mInterstitialAdListener.adLoadSucceeded();
                    }
                }
            }
            adRequesting = null;
        }
    }

    /**
     * Returns true only when an active network exists and reports itself connected.
     */
    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        return (network != null) && network.isConnected();
    }
}
