/*
 * Checks that the title bar's back button finishes both the settings screen and the web screen. On
 * the web screen the WebView's shadow reports that it can go back. With that set, the system back
 * is expected to keep the screen open, while the title bar's back finishes it at once.
 */
package com.brarorio.nortemex.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.brarorio.nortemex.BuildConfig;
import com.brarorio.nortemex.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The title bar's back on the settings and web pages (ActionHolder 7 / 9 -> navigateBack) closes the screen. */
@RunWith(RobolectricTestRunner.class)
public class TitleBackTest {

    @Test
    public void settingsTitleBackClosesTheScreen() {
        // The settings screen is built without extras, and its title back alone must finish it.
        MagicSettingActivity settings = Robolectric.buildActivity(MagicSettingActivity.class).setup().get();
        settings.findViewById(R.id.main_title_layout_back).performClick();
        assertTrue(settings.isFinishing());
    }

    @Test
    public void webTitleBackClosesEvenWithPageHistory() {
        String url = BuildConfig.MP_COMMUNITY_BASE + "/privacy";
        Intent open = new Intent(RuntimeEnvironment.getApplication(), SimpleWebviewActivity.class).setData(Uri.parse(url));
        SimpleWebviewActivity web = Robolectric.buildActivity(SimpleWebviewActivity.class, open).setup().get();
        // The WebView's shadow records the last URL loaded, which must be the intent's data URL.
        assertEquals(url, shadowOf(web.webView).getLastLoadedUrl());
        // The system back steps back through the page's history; the title bar's back leaves at once.
        shadowOf(web.webView).setCanGoBack(true);
        web.onBackPressed();
        assertFalse(web.isFinishing());
        web.findViewById(R.id.main_title_layout_back).performClick();
        assertTrue(web.isFinishing());
    }
}
