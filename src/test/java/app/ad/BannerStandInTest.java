/*
 * Runs RewardedAdGateway's banner and splash loading with StandInFill setting how many ads come
 * back. setUp skips the test during the gateway's quiet period, turns ads on, starts the SDK and
 * clears cached batches; tearDown releases the banner and turns ads off, because the gateway is
 * one object shared by the whole process. Each test idles the main looper after loading so the
 * posted callbacks run before the host or overlay is checked.
 */
package app.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.bytedance.sdk.openadsdk.StandInFill;

import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicBoolean;

import app.nortemex.handler.BackgroundTask;
import app.util.AppHelper;

/** Page banner and splash against the ad SDK stand-in: no fill leaves the host hidden; a delivered batch is shown. */
@RunWith(RobolectricTestRunner.class)
public class BannerStandInTest {
    private final RewardedAdGateway gateway = RewardedAdGateway.instance;
    private Activity activity;
    private LinearLayout host;

    @Before
    public void setUp() {
        // Assume makes the test count as skipped, not failed, when the gateway is in its quiet
        // period.
        Assume.assumeFalse(RewardedAdGateway.isQuietPeriod());
        StandInFill.reset();
        AppHelper.adOtherEnabled = true;
        gateway.initSdk();
        // The gateway is a process singleton: drop batches cached by earlier tests.
        synchronized (gateway.loadingLayouts) {
            gateway.batchByKey.clear();
        }
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        host = new LinearLayout(activity);
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT.
        host.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
        activity.setContentView(host);
    }

    @After
    public void tearDown() {
        gateway.releaseBanner(host);
        StandInFill.reset();
        AppHelper.adOtherEnabled = false;
    }

    @Test
    public void noFillKeepsTheHostHidden() {
        // After reset no banner ads are delivered, so the load must leave the host GONE and add no
        // child.
        gateway.loadBanner(activity, host, "YOUR_BANNER_AD_ID_1", 6.4f);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, host.getVisibility());
        assertEquals(0, host.getChildCount());
    }

    @Test
    public void deliveredBatchIsShown() {
        // With 3 ads delivered the host shows one child view, and batchByLayout maps the host to a
        // batch of all 3 ads, none used yet.
        StandInFill.bannerAds = 3;
        gateway.loadBanner(activity, host, "YOUR_BANNER_AD_ID_1", 6.4f);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, host.getVisibility());
        assertEquals(1, host.getChildCount());
        AdBatch batch = gateway.batchByLayout.get(host);
        assertEquals(3, batch.ads.size());
        assertTrue(batch.hasUnconsumed());
    }

    @Test
    public void splashNoFillFinishesAtOnce() {
        FrameLayout overlay = new FrameLayout(activity);
        boolean[] done = {false};
        // done is a one-element array so the lambda can set it; finish runs that lambda.
        BackgroundTask finish = new BackgroundTask(new AtomicBoolean(false), overlay, () -> done[0] = true);
        gateway.runWhenReady(new SplashRequest(gateway, new java.lang.ref.WeakReference<>(activity),
                new AtomicBoolean(false), finish, overlay), 12);
        // With no splash fill, finish must have run by the end of this idle and nothing may have
        // been added to the overlay.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(done[0]);
        assertFalse(overlay.getChildCount() > 0);
    }
}
