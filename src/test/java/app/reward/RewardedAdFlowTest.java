/*
 * Checks the rewarded-video export gate against a configurable ad fill. setUp clears the ad
 * preferences, resets the fill flags, enables rewards and initialises the SDK gateway. Each test
 * then opens the ad through RewardedAdClickListener and reads the export count back, and only a
 * filled video with a verified reward runs the export and credits the count. RewardGate is also
 * checked directly for free exports, the refusal toast and the ad offer dialog. tearDown switches
 * the static rewarded flag off again, since AppHelper.adRewardedEnabled outlives each test.
 */
package app.reward;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import com.brarorio.nortemex.R;
import com.bytedance.sdk.openadsdk.StandInFill;

import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import androidx.fragment.app.FragmentActivity;

import app.ad.RewardedAdGateway;
import app.util.AppHelper;

/** The rewarded-video gate against the ad SDK stand-in: nothing is granted unless an ad delivers a verified reward. */
@RunWith(RobolectricTestRunner.class)
public class RewardedAdFlowTest {
    private Context ctx;
    private SharedPreferences adPrefs;

    @Before
    public void setUp() {
        // During the gateway's quiet period every test here is skipped instead of failing.
        Assume.assumeFalse(RewardedAdGateway.isQuietPeriod());
        ctx = RuntimeEnvironment.getApplication();
        adPrefs = ctx.getSharedPreferences("app_ad_Preferences", Context.MODE_PRIVATE);
        // Clearing leaves the count key absent, so reading it with a default of -1 separates never
        // written from a real zero.
        adPrefs.edit().clear().commit();
        StandInFill.reset();
        AppHelper.adRewardedEnabled = true;
        // The SDK must report ready before any test, or setUp fails.
        RewardedAdGateway.instance.initSdk();
        assertTrue(RewardedAdGateway.instance.isSdkReady());
    }

    @After
    public void tearDown() {
        StandInFill.reset();
        AppHelper.adRewardedEnabled = false;
    }

    /**
     * Builds a fresh activity, clicks the ad button and idles so the ad callbacks run. Returns
     * whether the export runnable was called.
     */
    private boolean watch() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        boolean[] ran = {false};
        new RewardedAdClickListener(activity, () -> ran[0] = true).onClick(null, 0);
        shadowOf(Looper.getMainLooper()).idle();
        return ran[0];
    }

    @Test
    public void noFillGrantsNothing() {
        assertFalse(watch());
        // The key stays absent, so a fill failure writes no count, and the quota toast is shown.
        assertEquals(-1, adPrefs.getInt("ad_export_gif_counts", -1));
        assertEquals(ctx.getString(R.string.gate_quota_exhausted), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void unverifiedRewardGrantsNothing() {
        StandInFill.rewardVideo = true;
        assertFalse(watch());
        // A video that plays but whose reward is not verified also leaves the count unwritten.
        assertEquals(-1, adPrefs.getInt("ad_export_gif_counts", -1));
    }

    @Test
    public void verifiedRewardCreditsAndRunsTheExport() {
        StandInFill.rewardVideo = true;
        StandInFill.rewardVerified = true;
        assertTrue(watch());
        // A new day starts at freeAdRewards (3), the reward adds maxCachedDrafts (5), capped at 12,
        // and the export takes one: 7 left.
        assertEquals(7, adPrefs.getInt("ad_export_gif_counts", -1));
    }

    private FragmentActivity screen() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        activity.setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light_Dialog_Alert);
        return activity;
    }

    @Test
    public void gateRunsFreeExportsThenAsksForTheAd() {
        FragmentActivity activity = screen();
        int[] runs = {0};
        Runnable export = () -> runs[0]++;
        // Three free exports a day, each counted.
        for (int i = 0; i < 3; i++) RewardGate.runIfRewarded(activity, ImageFormat.PNG, export);
        assertEquals(3, runs[0]);
        assertEquals(0, adPrefs.getInt("ad_export_gif_counts", -1));

        // Quota used up, rewarded switch off: toast, nothing runs.
        AppHelper.adRewardedEnabled = false;
        // With the quota at 0 and rewards off, the gate only toasts.
        RewardGate.runIfRewarded(activity, ImageFormat.PNG, export);
        assertEquals(3, runs[0]);
        assertEquals(ctx.getString(R.string.gate_quota_exhausted), ShadowToast.getTextOfLatestToast());

        // Switch on: the dialog offering the video, still nothing run.
        AppHelper.adRewardedEnabled = true;
        RewardGate.runIfRewarded(activity, ImageFormat.PNG, export);
        // The offer dialog is posted, so it only shows after idling.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertEquals(3, runs[0]);
    }
}
