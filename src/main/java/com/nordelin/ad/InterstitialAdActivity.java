/*
 * Shows one video ad taken from its starting intent as a vertical stack: a bar with close and
 * replay buttons, the ad's texts, the video filling the leftover height, and a call-to-action
 * button. The ad arrives as a string map in the "ad" extra. Its transaction and campaign ids go
 * out with pubId and userId on every tracking beacon. Play starts once the video is prepared and
 * sends a start beacon; completion sends an end beacon and shows replay. Destroying the screen
 * always broadcasts a dismiss that carries the identifier it was started with, for the receiver to
 * match.
 */
package com.nordelin.ad;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.IOException;
import java.util.HashMap;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;

public class InterstitialAdActivity extends Activity {

    private String pubId;
    private String userId;
    private HashMap<String, String> ad;
    private boolean isDev;

    VideoView video;
    Button button;
    ImageButton close;
    ImageButton replay;

    @Override
    @SuppressWarnings("unchecked")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pubId = getIntent().getStringExtra("pubId");
        userId = getIntent().getStringExtra("userId");
        ad = (HashMap<String, String>) getIntent().getSerializableExtra("ad");
        // Only the dev interstitial id switches every beacon to its dev URL; any other pubId,
        // including null, uses the normal ones.
        isDev = Const.DEV_APP_ID_INTERSTITIAL.equals(pubId);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);

        LinearLayout bar = new LinearLayout(this);
        close = new ImageButton(this);
        close.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
        replay = new ImageButton(this);
        // Replay stays hidden until the first completion, and play() hides it again each time
        // playback starts.
        replay.setVisibility(View.GONE);
        replay.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Rewinding first makes replay start from the beginning; play() then sends a fresh
                // start beacon for each replay.
                video.seekTo(0);
                play();
            }
        });
        bar.addView(close);
        bar.addView(replay);
        layout.addView(bar);
        // The button images load in the background, so close and replay show no image until each
        // request finishes; a failed fetch leaves them blank.
        new RequestTask(close).execute(Const.IMAGE_BTN_CLOSE_URL);
        new RequestTask(replay).execute(Const.IMAGE_BTN_REPLAY_URL);

        // A key the map lacks gives null, which TextView shows as empty text.
        for (String key : new String[] {"title", "advertiserName", "description"}) {
            TextView text = new TextView(this);
            text.setText(ad.get(key));
            layout.addView(text);
        }

        video = new VideoView(this);
        video.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            public void onPrepared(MediaPlayer mp) {
                play();
            }
        });
        video.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            public void onCompletion(MediaPlayer mp) {
                // The end beacon is sent on every completion, replays included.
                beacon(isDev ? Const.V2_BEACON_END_DEV : Const.V2_BEACON_END);
                replay.setVisibility(View.VISIBLE);
            }
        });
        video.setVideoURI(Uri.parse(ad.get("url")));
        // A height of 0 with weight 1 gives the video all the vertical space the other views
        // leave.
        layout.addView(video, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

        button = new Button(this);
        button.setText(ad.get("buttonText"));
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                beacon(isDev ? Const.V2_BEACON_CLICK_DEV : Const.V2_BEACON_CLICK);
                // The click beacon is queued before the activity finishes; its background task
                // does not depend on the screen staying open.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(ad.get("clickThrough"))));
                finish();
            }
        });
        layout.addView(button);

        setContentView(layout);
    }

    @Override
    protected void onDestroy() {
        Intent intent = new Intent(EventForwardingBroadcastReceiver.ACTION_INTERSTITIAL_DISMISS);
        // The identifier is passed on unchanged from the starting intent. If it is missing, null
        // is sent, which matches only a receiver whose own identifier is null.
        intent.putExtra(Const.BROADCAST_IDENTIFIER_KEY, getIntent().getSerializableExtra(Const.BROADCAST_IDENTIFIER_KEY));
        sendBroadcast(intent);
        super.onDestroy();
    }

    private void play() {
        replay.setVisibility(View.GONE);
        video.start();
        beacon(isDev ? Const.V2_BEACON_START_DEV : Const.V2_BEACON_START);
    }

    private void beacon(String beaconUrl) {
        // cb carries the current time in milliseconds, so two otherwise identical beacons still
        // give different URLs.
        Uri uri = Uri.parse(beaconUrl).buildUpon()
            .appendQueryParameter("s", pubId)
            .appendQueryParameter("ty", userId)
            .appendQueryParameter("t", ad.get("transactionId"))
            .appendQueryParameter("c", ad.get("campaignId"))
            .appendQueryParameter("cb", "" + System.currentTimeMillis())
            .build();
        // With a null target, the answer is read and then thrown away.
        new RequestTask(null).execute(uri.toString());
    }

    // GETs a url; for a button, its answer is the button's image. A request that fails is dropped.
    private class RequestTask extends AsyncTask<String, Void, Bitmap> {
        /**
         * Null for beacons. For a button fetch, this is the button whose image is set.
         */
        private ImageButton target;

        RequestTask(ImageButton button) {
            target = button;
        }

        @Override
        protected Bitmap doInBackground(String... url) {
            HttpClient httpclient = new DefaultHttpClient();
            // Both the connection and each read give up after 10 seconds, and a timeout ends up in
            // the IOException branch.
            HttpConnectionParams.setSoTimeout(httpclient.getParams(), 10000);
            HttpConnectionParams.setConnectionTimeout(httpclient.getParams(), 10000);
            try {
                byte[] body = EntityUtils.toByteArray(httpclient.execute(new HttpGet(url[0])).getEntity());
                // decodeByteArray gives null for bytes that are not an image, which leaves the
                // button unchanged.
                return target == null ? null : BitmapFactory.decodeByteArray(body, 0, body.length);
            } catch (IOException e) {
                return null;
            }
        }

        @Override
        protected void onPostExecute(Bitmap image) {
            // Null covers a failed request, an undecodable body and every beacon, so target is
            // never dereferenced when it is null.
            if (image != null) {
                target.setImageBitmap(image);
            }
        }
    }
}
