/*
 * Robolectric tests for the Mine tab, the MeFragment tagged "tab_3" inside HomeActivity. They
 * check that its rows start their screens, the free licence badge and the version text. They also
 * check that the personalised-ads switch changes what CustomController reports to the ad SDK, and
 * that old cache files are removed while recent ones stay. openMine marks the agreement as given
 * so no privacy dialog blocks the start, opens HomeActivity on tab 3 and returns the fragment's
 * root view; clicked clicks a view and reads the activity that click started.
 */
package com.brarorio.nortemex.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import app.ad.CustomController;
import app.ad.RewardedAdGateway;

import com.brarorio.nortemex.BuildConfig;
import com.brarorio.nortemex.R;
import com.brarorio.nortemex.TestServer;
import com.brarorio.nortemex.activity.MagicSettingActivity;
import com.brarorio.nortemex.activity.PaintDraftActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/** The Mine tab as HomeActivity shows it: rows, personalised-ads switch, licence badge, version, cache clean. */
@RunWith(RobolectricTestRunner.class)
public class MineTabTest {

    /**
     * Builds a new HomeActivity on each call, so every test starts from a fresh tab.
     */
    private static View openMine() throws Exception {
        TestServer.start();
        Context app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("app_sys_Preferences", Context.MODE_PRIVATE).edit().putBoolean("app_agreement", true).commit();
        Intent start = new Intent(app, HomeActivity.class).putExtra(HomeActivity.EXTRA_SELECT_TAB, 3);
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class, start).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return ((MeFragment) activity.getSupportFragmentManager().findFragmentByTag("tab_3")).requireView();
    }

    /**
     * The click must start an activity; otherwise the started intent is null.
     */
    private static String clicked(View root, int id) {
        root.findViewById(id).performClick();
        Intent i = shadowOf((Activity) root.getContext()).getNextStartedActivity();
        return i.getComponent().getClassName();
    }

    @Test
    public void rowsOpenTheirScreensFreeUserHasNoLicenceVersionShown() throws Exception {
        View me = openMine();
        assertEquals(PaintDraftActivity.class.getName(), clicked(me, R.id.me_drafts));
        assertEquals(MagicSettingActivity.class.getName(), clicked(me, R.id.me_settings));
        // Nothing grants an entitlement: the free badge and no remaining time.
        assertEquals(me.getContext().getString(R.string.me_license_trial), ((TextView) me.findViewById(R.id.me_license_badge)).getText().toString());
        assertEquals(me.getContext().getString(R.string.me_license_none), ((TextView) me.findViewById(R.id.me_license_sub)).getText().toString());
        // The version row shows "v" followed by the build's version name.
        assertEquals("v" + BuildConfig.VERSION_NAME, ((TextView) me.findViewById(R.id.me_version)).getText().toString());
    }

    @Test
    public void personalAdsSwitchIsWhatTheAdSdkReads() throws Exception {
        View me = openMine();
        SwitchCompat sw = me.findViewById(R.id.enable_personal_ads);
        // Built on the shared RewardedAdGateway, it reads the same setting the switch writes.
        CustomController sdk = new CustomController(RewardedAdGateway.instance);
        // Personalised ads are on by default, which allows the Android ID.
        assertTrue(sw.isChecked() && sdk.isCanUseAndroidId());

        // Clicking the row, not the switch, toggles the switch and stores false under
        // "ad_personal_ads_enable".
        me.findViewById(R.id.ad_enable_personal).performClick();
        assertFalse(sw.isChecked());
        assertFalse(RuntimeEnvironment.getApplication().getSharedPreferences("app_ad_Preferences", Context.MODE_PRIVATE)
                .getBoolean("ad_personal_ads_enable", true));
        // With the setting off, neither phone state nor the Android ID may be used, and the
        // mediation config limits personal ads.
        assertFalse(sdk.isCanUsePhoneState() || sdk.isCanUseAndroidId());
        assertTrue(sdk.getMediationPrivacyConfig().isLimitPersonalAds());

        // Clicking the switch itself turns everything back on.
        sw.performClick();
        assertTrue(sdk.isCanUseAndroidId() && !sdk.getMediationPrivacyConfig().isLimitPersonalAds());
    }

    @Test
    public void resumeCleansOldCacheFilesAndKeepsFreshOnes() throws Exception {
        File cache = RuntimeEnvironment.getApplication().getCacheDir();
        File old = new File(cache, "old.tmp");
        File fresh = new File(cache, "fresh.tmp");
        old.createNewFile();
        fresh.createNewFile();
        // Two days before now; fresh.tmp keeps the current time, so only old.tmp is old enough to
        // be removed.
        long twoDaysAgo = System.currentTimeMillis() - 2L * 24 * 60 * 60 * 1000;
        old.setLastModified(twoDaysAgo);
        openMine();
        // Cleaning runs off the main thread; polls up to 40 times 50 ms for old.tmp to disappear.
        for (int i = 0; i < 40 && old.exists(); i++) Thread.sleep(50);
        assertFalse(old.exists());
        assertTrue(fresh.exists());
    }
}
