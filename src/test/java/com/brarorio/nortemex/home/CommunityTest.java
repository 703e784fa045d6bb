/*
 * Tests the community features against TestServer: config switches, the Discover tab, publishing
 * and its review status, the MP JavaScript bridge and the Me tab upload. Each test sets the server
 * settings it needs with TestServer.setting, and the @After hook resets them. Activities are built
 * with app_agreement already set to true. The upload queue lives in files/pending_uploads.json,
 * and pending() reads it to check what publishing added and what a status poll or removePending
 * took away. SwitchConfig and PublishGateway are singletons called directly, and their callbacks
 * are awaited with waitFor. waitFor sleeps and idles the main looper by turns until a condition
 * holds or about 15 s pass.
 */
package com.brarorio.nortemex.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.brarorio.nortemex.BuildConfig;
import com.brarorio.nortemex.R;
import com.brarorio.nortemex.TestServer;
import com.brarorio.nortemex.data.AppGlobals;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import app.util.AppHelper;
import kotlin.Unit;
import publish.PublishGateway;
import publish.SwitchConfig;

/** Config switches, the Discover tab, publishing with its review status, and the MP bridge, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CommunityTest {
    /**
     * The one Application whose cache, files and prefs every helper below uses.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void server() throws Exception {
        TestServer.start();
        // Written with commit() before any activity is built, so the flag is on disk when
        // HomeActivity starts.
        app.getSharedPreferences("app_sys_Preferences", Context.MODE_PRIVATE).edit().putBoolean("app_agreement", true).commit();
    }

    @After
    public void reset() throws Exception {
        // Settings changed through TestServer.setting are reset after each test, so for example a
        // community switch turned off does not carry into the next test.
        TestServer.resetSettings();
    }

    private static void waitFor(BooleanSupplier cond) throws InterruptedException {
        // Up to 300 rounds of 50 ms. Each round sleeps first, then idles the main looper so
        // callbacks posted from background work get to run. The final assert fails the test if the
        // condition never held.
        for (int i = 0; i < 300 && !cond.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(cond.getAsBoolean());
    }

    private File image(String name, int color) throws Exception {
        // A 120x90 solid-color JPEG at quality 90 in the cache directory. The name sets the file
        // so each test's images stay apart.
        Bitmap bmp = Bitmap.createBitmap(120, 90, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(color);
        File f = new File(app.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return f;
    }

    private JSONArray pending() throws Exception {
        File f = new File(app.getFilesDir(), "pending_uploads.json");
        // A missing queue file reads as an empty array, so before any publish the length is 0.
        return f.exists() ? new JSONArray(new String(Files.readAllBytes(f.toPath()), "UTF-8")) : new JSONArray();
    }

    /** The Discover tab as the bottom bar opens it; returns its content frame (placeholder, then the WebView). */
    private ViewGroup openDiscover(ActivityController<HomeActivity> controller) {
        // setup() and then an idle flush the work posted at start before the tab is tapped. The
        // idle after the tap lets the fragment transaction commit, so the fragment tagged tab_1
        // exists.
        controller.setup();
        shadowOf(Looper.getMainLooper()).idle();
        controller.get().findViewById(R.id.tab_discover).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Fragment discover = controller.get().getSupportFragmentManager().findFragmentByTag("tab_1");
        assertTrue(discover instanceof DiscoverFragment);
        return (ViewGroup) ((ViewGroup) discover.getView()).getChildAt(0);
    }

    private static void fetchConfig() throws InterruptedException {
        // A one-element array lets the Kotlin callback set the flag. The callback returns
        // Unit.INSTANCE as the Kotlin function type requires.
        boolean[] done = {false};
        SwitchConfig.INSTANCE.fetchConfig(() -> { done[0] = true; return Unit.INSTANCE; });
        waitFor(() -> done[0]);
    }

    /** The publish call of the result dialogs (after the config fetch), waited until its callback runs. */
    private Boolean publish(File img) throws Exception {
        fetchConfig();
        // The reference stays null until the callback runs, so waitFor waits for any answer, true
        // or false, and the answer is returned as given.
        AtomicReference<Boolean> result = new AtomicReference<>();
        // "ink" is the style tag that bridgeLikesAndPendingRoundTrip later reads back as
        // style_tag.
        PublishGateway.INSTANCE.publish(img.getAbsolutePath(), "ink", false, ok -> { result.set(ok); return Unit.INSTANCE; });
        waitFor(() -> result.get() != null);
        return result.get();
    }

    @Test
    public void configFetchStoresSwitchesPolicyAndAds() throws Exception {
        // Three settings differ from the server's reset values before the fetch: community is off,
        // free_export_per_day is 7, and splash ads are off.
        TestServer.setting("community_enabled", "false");
        TestServer.setting("free_export_per_day", "7");
        TestServer.setting("ads_splash_enabled", "false");
        fetchConfig();
        // Upload and rewarded ads were not changed and read as enabled after the fetch.
        assertTrue(SwitchConfig.INSTANCE.getUploadEnabled());
        assertFalse(SwitchConfig.INSTANCE.getCommunityEnabled());
        assertEquals(7, AppGlobals.freeAdRewards);
        assertFalse(AppHelper.adSplashEnabled);
        assertTrue(AppHelper.adRewardedEnabled);
        SharedPreferences prefs = app.getSharedPreferences("ugc_switch_pref", Context.MODE_PRIVATE);
        // The fetch marks has_cache in ugc_switch_pref and stores the policy as JSON that carries
        // free_export_per_day of 7.
        assertTrue(prefs.getBoolean("has_cache", false));
        assertTrue(prefs.getString("entitlement_policy", "").contains("\"free_export_per_day\":7"));
    }

    @Test
    public void discoverShowsPlaceholderWhenOffAndLoadsFeedWhenOn() throws Exception {
        TestServer.setting("community_enabled", "false");
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class);
        ViewGroup content = openDiscover(controller);
        TextView placeholder = (TextView) content.getChildAt(0);
        // With community off, the frame holds only the placeholder TextView. The test waits for
        // its text to be empty, then checks it is visible and that no WebView was added.
        waitFor(() -> placeholder.getText().length() == 0);
        assertEquals(View.VISIBLE, placeholder.getVisibility());
        assertEquals(1, content.getChildCount());

        TestServer.setting("community_enabled", "true");
        // pause() then resume() brings the fragment back to the foreground after the switch turns
        // on. The WebView then appears as the frame's second child.
        controller.pause().resume();
        waitFor(() -> content.getChildCount() == 2);
        WebView web = (WebView) content.getChildAt(1);
        // The full feed loads from MP_COMMUNITY_BASE with mode=full and the device's default
        // language.
        assertEquals(BuildConfig.MP_COMMUNITY_BASE + "/h5/feed.html?mode=full&lang=" + Locale.getDefault().getLanguage(),
                shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void publishedImageIsPendingThenApprovedByStatusPoll() throws Exception {
        File img = image("style_result.jpg", 0xFF2E7D32);
        Intent intent = new Intent(app, StyleResultActivity.class)
                .putExtra("extra_result_path", img.getAbsolutePath()).putExtra("extra_style_name", "ink");
        StyleResultActivity result = Robolectric.buildActivity(StyleResultActivity.class, intent).setup().get();
        View upload = result.findViewById(R.id.result_upload);
        // The upload button becomes visible only after some time, so the test waits before
        // clicking it.
        waitFor(() -> upload.getVisibility() == View.VISIBLE);
        upload.performClick();
        waitFor(() -> app.getString(R.string.upload_submitted).equals(ShadowToast.getTextOfLatestToast()));
        JSONArray items = pending();
        assertEquals(1, items.length());
        // The single queued entry is in "reviewing" status, and its thumb field is a file path
        // that exists.
        assertEquals("reviewing", items.getJSONObject(0).getString("status"));
        File thumb = new File(items.getJSONObject(0).getString("thumb"));
        assertTrue(thumb.isFile());

        // Opening the Discover tab polls upload_status; the stand-in approves the image and the entry goes.
        ViewGroup content = openDiscover(Robolectric.buildActivity(HomeActivity.class));
        // pending() can throw if it reads the file mid-write. The lambda treats that as not yet,
        // so polling goes on instead of failing.
        waitFor(() -> {
            try { return pending().length() == 0; } catch (Exception e) { return false; }
        });
        // The approved entry's thumb file is deleted together with it.
        assertFalse(thumb.exists());
        // After the poll, the WebView's last evaluated script is renderPending().
        waitFor(() -> content.getChildCount() == 2
                && "renderPending()".equals(shadowOf((WebView) content.getChildAt(1)).getLastEvaluatedJavascript()));
    }

    @Test
    public void rejectedUploadShowsReasonAndLeavesNothingPending() throws Exception {
        // With uploads_per_day at 0 the server rejects the upload. The callback gets false, the
        // rate-limited toast shows, nothing is queued and getPublishing() ends up false.
        TestServer.setting("uploads_per_day", "0");
        assertFalse(publish(image("board.jpg", 0xFFAA3300)));
        assertEquals(app.getString(R.string.upload_rate_limited), ShadowToast.getTextOfLatestToast());
        assertEquals(0, pending().length());
        assertFalse(PublishGateway.INSTANCE.getPublishing());
    }

    @Test
    public void bridgeLikesAndPendingRoundTrip() throws Exception {
        ViewGroup content = openDiscover(Robolectric.buildActivity(HomeActivity.class));
        waitFor(() -> content.getChildCount() == 2);
        WebView web = (WebView) content.getChildAt(1);
        // The bridge is the object registered on the WebView under the name "MP".
        DiscoverFragment.MpBridge bridge = (DiscoverFragment.MpBridge) shadowOf(web).getJavascriptInterface("MP");

        // A nanoTime-based id gives a fresh work, so likes start at zero. The first like gives
        // applyLike(id, true, 1), and the second undoes it with false, 0.
        String id = "w" + System.nanoTime();
        bridge.like(id);
        waitFor(() -> ("applyLike(\"" + id + "\", true, 1)").equals(shadowOf(web).getLastEvaluatedJavascript()));
        bridge.like(id);
        waitFor(() -> ("applyLike(\"" + id + "\", false, 0)").equals(shadowOf(web).getLastEvaluatedJavascript()));

        assertTrue(publish(image("whiteboard.jpg", 0xFF1565C0)));
        JSONArray json = new JSONArray(bridge.getPendingJson());
        assertEquals(1, json.length());
        assertEquals("ink", json.getJSONObject(0).getString("style_tag"));
        assertEquals("reviewing", json.getJSONObject(0).getString("status"));
        // The bridge gives thumb as a string over 100 characters. The stored entry, read below,
        // keeps a file path instead.
        assertTrue(json.getJSONObject(0).getString("thumb").length() > 100);
        File thumb = new File(pending().getJSONObject(0).getString("thumb"));
        // Removing by id empties the bridge's list to "[]" and deletes the thumb file on disk.
        bridge.removePending(json.getJSONObject(0).getString("id"));
        assertEquals("[]", bridge.getPendingJson());
        assertFalse(thumb.exists());
    }

    @Test
    public void homeCommunitySectionLoadsFeedAndDetailPromotesUntilBack() throws Exception {
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ViewGroup box = activity.findViewById(R.id.home_community_container);
        // Waits until the last child of the home container is a WebView. That feed loads with
        // mode=compact.
        waitFor(() -> box.getChildCount() > 0 && box.getChildAt(box.getChildCount() - 1) instanceof WebView);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.home_community_section).getVisibility());
        WebView web = (WebView) box.getChildAt(box.getChildCount() - 1);
        assertEquals(BuildConfig.MP_COMMUNITY_BASE + "/h5/feed.html?mode=compact&lang=" + Locale.getDefault().getLanguage(),
                shadowOf(web).getLastLoadedUrl());
        DiscoverFragment.MpBridge bridge = (DiscoverFragment.MpBridge) shadowOf(web).getJavascriptInterface("MP");

        // openDetail() moves the WebView into the activity's content root. Back moves it back into
        // the container without finishing the activity.
        bridge.openDetail();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.findViewById(android.R.id.content), web.getParent());
        activity.onBackPressed();
        assertEquals(box, web.getParent());
        assertFalse(activity.isFinishing());

        // tryCreate("video") starts MotionStudioActivity once the main looper is idled.
        bridge.tryCreate("video");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MotionStudioActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void meUploadRowPublishesPickedImage() throws Exception {
        // The config is fetched before HomeActivity is built, and the test then waits for the
        // me_upload row to become visible before clicking it.
        fetchConfig();
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        activity.findViewById(R.id.tab_mine).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View row = activity.findViewById(R.id.me_upload);
        waitFor(() -> row.getVisibility() == View.VISIBLE);
        row.performClick();
        // The row starts a picker for a result. The picked JPEG comes back as a file Uri with
        // RESULT_OK.
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(picker, android.app.Activity.RESULT_OK,
                new Intent().setData(android.net.Uri.fromFile(image("picked.jpg", 0xFF6A1B9A))));
        // The tab is gone before the upload's answer arrives; the answer is still shown.
        androidx.fragment.app.FragmentManager fm = activity.getSupportFragmentManager();
        // commitNow() removes the Me fragment at once, so the answer arrives after the tab is
        // gone. The toast and the single "reviewing" entry must still appear.
        fm.beginTransaction().remove(fm.findFragmentByTag("tab_3")).commitNow();
        waitFor(() -> app.getString(R.string.upload_submitted).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, pending().length());
        assertEquals("reviewing", pending().getJSONObject(0).getString("status"));
    }
}
