/*
 * Checks that launching MainActivity alone, with AdServer running, ends with the interstitial
 * screen started for the served ad.
 */
package jp.elbelix.redorblue;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.nordelin.ad.InterstitialAdActivity;
import com.nordelin.ad.InterstitialAdTest;

import java.util.HashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import stubs.AdServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void startServer() throws Exception {
        AdServer.start();
    }

    @After
    public void stopServer() {
        AdServer.stop();
    }

    @Test
    public void startShowsTheAppsInterstitial() throws Exception {
        // With this set, Robolectric refuses to start activities missing from the manifest, so the
        // test also proves InterstitialAdActivity is declared.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        ShadowActivity main = shadowOf(Robolectric.setupActivity(MainActivity.class));
        // Reuses await so that the load's background work and the main-looper callbacks get to
        // run.
        InterstitialAdTest.await(() -> main.peekNextStartedActivity() != null);
        Intent intent = main.getNextStartedActivity();
        assertEquals(InterstitialAdActivity.class.getName(), intent.getComponent().getClassName());
        // T1002 is the transactionId of the ad AdServer serves for this publication, the same one
        // the beacon test expects.
        assertEquals("T1002", ((HashMap<?, ?>) intent.getSerializableExtra("ad")).get("transactionId"));
    }
}
