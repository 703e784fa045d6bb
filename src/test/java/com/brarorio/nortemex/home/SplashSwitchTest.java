/*
 * Checks that a cached splash switch set to on makes HomeActivity lay a splash view over its own
 * layout and drop it again once the splash closes. The test writes "ads_has_cache" and
 * "ads_splash_enabled" into "ugc_switch_pref" before the activity is built, and sets
 * StandInFill.splash so a splash is delivered.
 */
package com.brarorio.nortemex.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.brarorio.nortemex.TestServer;
import com.bytedance.sdk.openadsdk.StandInFill;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;

/**
 * The splash switch HomeActivity reads comes from the switches SwitchConfig restores from its cache. SwitchConfig
 * restores once per process, so this class runs in its own sandbox (its own config), where HomeActivity is the first
 * to touch it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "publish")
public class SplashSwitchTest {

    /**
     * Clears StandInFill's static state so later tests do not see this test's splash.
     */
    @After
    public void tearDown() {
        StandInFill.reset();
    }

    @Test
    public void cachedSplashSwitchOnShowsTheSplashUntilClosed() throws Exception {
        TestServer.start();
        Context app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("app_sys_Preferences", Context.MODE_PRIVATE).edit().putBoolean("app_agreement", true).commit();
        app.getSharedPreferences("ugc_switch_pref", Context.MODE_PRIVATE).edit()
                .putBoolean("ads_has_cache", true).putBoolean("ads_splash_enabled", true).commit();
        StandInFill.splash = true;

        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Advances the main looper by two seconds so delayed splash work runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        ViewGroup content = activity.findViewById(android.R.id.content);
        assertNotNull(StandInFill.lastSplash);
        // The content view holds the home layout plus the visible splash overlay.
        assertEquals(2, content.getChildCount());
        assertEquals(View.VISIBLE, content.getChildAt(1).getVisibility());

        StandInFill.closeSplash();
        shadowOf(Looper.getMainLooper()).idle();
        // Back to the home layout alone.
        assertEquals(1, content.getChildCount());
    }
}
