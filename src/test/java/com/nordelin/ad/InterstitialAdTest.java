/*
 * Robolectric tests of the ad flow against the local AdServer. They cover loading, the failure
 * reasons, the ad screen's video and beacons, the click-through, and the dismiss broadcast. Each
 * test starts the server with an empty request log. listen records the listener's callbacks as
 * strings in events. await polls for the background HTTP work and drains the main looper, so that
 * posted callbacks and onPostExecute run. showAd calls show, then builds InterstitialAdActivity
 * from the intent it started.
 */
package com.nordelin.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;

import com.nordelin.common.ApvErrorCode;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowVideoView;

import stubs.AdServer;

@RunWith(RobolectricTestRunner.class)
public class InterstitialAdTest {

    /**
     * Callbacks and background tasks may add from other threads while the test thread reads, which
     * a copy-on-write list tolerates.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    /**
     * Host activity that shows the ads; it also sends and receives the broadcasts.
     */
    private final Activity activity = Robolectric.setupActivity(Activity.class);

    @Before
    public void startServer() throws Exception {
        AdServer.requests.clear();
        AdServer.start();
    }

    @After
    public void stopServer() {
        AdServer.stop();
    }

    /** Waits for the background work, running what it posts to the main looper. */
    public static void await(BooleanSupplier done) throws InterruptedException {
        // At most 500 rounds of 10 ms, which is about 5 seconds, before giving up.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            // Without idling, anything the background work posts to the main thread, such as
            // listener calls or button images, would never run.
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The final check makes a timeout fail the test instead of letting it carry on.
        assertTrue(done.getAsBoolean());
    }

    private InterstitialAd listen(String publicationId) {
        events.clear();
        InterstitialAd ad = new InterstitialAd(activity, publicationId);
        ad.setInterstitialAdListener(new InterstitialAdListener() {
            public void adLoadSucceeded() {
                events.add("loaded");
            }

            public void failedToReceiveAd(ApvErrorCode errorCode) {
                // Records the code only for a main-thread call, so a callback from a background
                // thread fails the comparison.
                events.add(Looper.myLooper() == Looper.getMainLooper() ? errorCode.name() : "off the main thread");
            }

            public void adClosed() {
                events.add("closed");
            }
        });
        return ad;
    }

    private InterstitialAd load(String publicationId) throws InterruptedException {
        InterstitialAd ad = listen(publicationId);
        ad.load();
        // Waits for the first callback of either kind, success or failure.
        await(() -> !events.isEmpty());
        return ad;
    }

    private String requested(String part) {
        // Matches anywhere in the path and query, giving the first such request or null.
        return AdServer.requests.stream().filter(r -> r.contains(part)).findFirst().orElse(null);
    }

    private ActivityController<InterstitialAdActivity> showAd() throws InterruptedException {
        // show is called on an ad that was never loaded, so the test waits until it has started
        // the screen.
        listen("redorblue").show(activity);
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return Robolectric.buildActivity(InterstitialAdActivity.class, intent).setup();
    }

    @Test
    public void loadsTheFirstAdThatPassesItsInstallCheckAndShowsIt() throws Exception {
        load("redorblue");
        InterstitialAd second = load("redorblue");
        assertEquals(List.of("loaded"), events);
        // Removes the trailing cb value, which differs on every request. Two loads that differ
        // only there become one entry; for example, "...&sv=1.2.3&cb=111" and "...&cb=222" both
        // reduce to "...&sv=1.2.3".
        List<String> sent = AdServer.requests.stream().map(r -> r.replaceAll("&cb=\\d+$", "")).distinct().toList();
        // Both loads must have sent the same vdr.php request.
        assertEquals(List.of(sent.get(0)), sent);
        // ty must be 36 characters of hex digits and hyphens.
        assertTrue(sent.get(0), sent.get(0).matches("/v2/vdr.php\\?s=redorblue&ty=[-0-9a-f]{36}&dt=Android&.*&sv=1.2.3"));

        // Unlike showAd, there is no await here; a loaded ad is expected to start its screen at
        // once.
        second.show(activity);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(InterstitialAdActivity.class.getName(), intent.getComponent().getClassName());
        HashMap<?, ?> ad = (HashMap<?, ?>) intent.getSerializableExtra("ad");
        assertEquals("Star Garden", ad.get("title"));
        assertEquals("http://cdn.apvdr.com/video/garden.mp4", ad.get("url"));
        assertEquals("market://details?id=com.bluebird.garden", ad.get("clickThrough"));
    }

    @Test
    public void reportsWhyNoAdCame() throws Exception {
        // AdServer answers 403 when stubs/ads has no file for the id and 404 when the file is
        // blank. These two loads expect those answers as PUBLICATION_NOT_FOUND and NO_AD.
        load("unknown");
        assertEquals(List.of("PUBLICATION_NOT_FOUND"), events);
        load("noads");
        assertEquals(List.of("NO_AD"), events);
        // With nothing listening, the expected code is INTERNAL_ERROR, not NETWORK_ERROR.
        AdServer.stop();
        load("redorblue");
        assertEquals(List.of("INTERNAL_ERROR"), events);
        // Restarted so that the last load can fail only because no active network is reported.
        AdServer.start();
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        load("redorblue");
        assertEquals(List.of("NETWORK_ERROR"), events);
    }

    @Test
    public void adScreenPlaysTheVideoAndSendsItsBeacons() throws Exception {
        InterstitialAdActivity screen = showAd().get();
        ShadowVideoView video = shadowOf(screen.video);
        assertEquals("http://cdn.apvdr.com/video/garden.mp4", video.getVideoURIString());
        // Both images must arrive before the test goes on, so their requests do not mix with the
        // beacon checks.
        await(() -> screen.close.getDrawable() != null && screen.replay.getDrawable() != null);
        assertEquals(View.GONE, screen.replay.getVisibility());

        // The test calls the prepared listener itself, with a null player that play() never uses.
        video.getOnPreparedListener().onPrepared(null);
        assertTrue(screen.video.isPlaying());
        await(() -> requested("/v2/vds.php?s=redorblue&") != null);
        // T1002 and C102 are the transactionId and campaignId of the ad AdServer serves.
        assertTrue(requested("/v2/vds.php").contains("&t=T1002&c=C102&cb="));

        video.getOnCompletionListener().onCompletion(null);
        assertEquals(View.VISIBLE, screen.replay.getVisibility());
        await(() -> requested("/v2/vde.php?s=redorblue&") != null);

        // Pausing first means isPlaying afterwards can only come from replay restarting the video.
        screen.video.pause();
        screen.replay.performClick();
        assertTrue(screen.video.isPlaying());
        assertEquals(View.GONE, screen.replay.getVisibility());
    }

    @Test
    public void adButtonSendsTheClickAndOpensTheClickThrough() throws Exception {
        InterstitialAdActivity screen = showAd().get();
        screen.button.performClick();
        await(() -> requested("/v2/vdc.php?s=redorblue&") != null);
        Intent view = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("market://details?id=com.bluebird.garden", view.getDataString());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void closingTellsTheListenerOnce() throws Exception {
        ActivityController<InterstitialAdActivity> controller = showAd();
        // A dismiss with a different identifier must not reach this ad's listener.
        dismiss(1L);
        assertEquals(List.of("loaded"), events);

        controller.get().close.performClick();
        assertTrue(controller.get().isFinishing());
        // destroy runs onDestroy, which sends the real dismiss; idling delivers it to the
        // receiver.
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        // Resending the matching identifier after the receiver has unregistered must not add a
        // second "closed".
        dismiss(controller.getIntent().getSerializableExtra(Const.BROADCAST_IDENTIFIER_KEY));
        assertEquals(List.of("loaded", "closed"), events);
    }

    private void dismiss(Serializable identifier) {
        activity.sendBroadcast(new Intent(EventForwardingBroadcastReceiver.ACTION_INTERSTITIAL_DISMISS)
            .putExtra(Const.BROADCAST_IDENTIFIER_KEY, identifier));
        // Idling runs the receivers before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
