/*
 * Robolectric tests for HomeActivity's first start and two GifFactoryActivity steps. They cover
 * the privacy dialog shown while the "app_agreement" flag is missing from the system preferences,
 * with its agree, disagree and link paths. They also cover tab switching with back handling, and
 * the home and publish cards that start other screens. On the GIF side they check the daily quota
 * refusal and the filtering of ZIP entries down to GIF names. The helpers idle() and next() drain
 * the main looper before anything is asserted, so work posted by a click has already run; the
 * tests that need the analytics upload start TestServer first.
 */
package com.brarorio.nortemex.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import analytics.Analytics;
import com.brarorio.nortemex.TestServer;
import com.brarorio.nortemex.activity.NorteMexActivity;
import com.brarorio.nortemex.activity.SimpleWebviewActivity;
import com.brarorio.nortemex.data.AppGlobals;
import com.brarorio.nortemex.data.PaintDraftInfo;
import com.brarorio.nortemex.data.PaintDraftManager;
import com.google.gson.Gson;


import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.security.Permission;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import androidx.fragment.app.Fragment;

import app.ui.dialogs.PrivacyAgreementDialog;

import com.brarorio.nortemex.R;
import com.brarorio.nortemex.gif.GifFactoryActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** The launcher's start (privacy dialog agree/disagree/links, tabs, back, home and publish cards) and the GIF factory's local steps. */
@RunWith(RobolectricTestRunner.class)
public class HomeStartTest {

    /**
     * Preferences file that holds the "app_agreement" flag; clearing it makes HomeActivity treat
     * the start as a first run and show the privacy dialog.
     */
    private SharedPreferences sysPrefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("app_sys_Preferences", Context.MODE_PRIVATE);
    }

    /**
     * Runs every task queued on the main looper, so fragment transactions and activity starts
     * posted by a click are finished before the test looks.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns the class name of the next started activity, plus ":" and its "entry_mode" extra
     * when present (for example the board with ":paint"), or null when nothing was started.
     */
    private static String next(Activity a) {
        idle();
        Intent i = shadowOf(a).getNextStartedActivity();
        return i == null ? null : i.getComponent().getClassName() + (i.hasExtra("entry_mode") ? ":" + i.getStringExtra("entry_mode") : "");
    }

    @Test
    public void firstRunShowsPrivacyDialogAndAgreeOpensHomeTab() throws Exception {
        TestServer.start();
        sysPrefs().edit().clear().commit();
        SharedPreferences queue = RuntimeEnvironment.getApplication().getSharedPreferences("analytics_queue", Context.MODE_PRIVATE);
        queue.edit().clear().commit();
        // TestServer writes received analytics events to this log under its directory.
        File log = new File(TestServer.DIR, "data/stats/events.log");
        // Only bytes appended after this length count as sent by this test.
        long logStart = log.length();
        // Resets the once-per-process report flag so app_open can go out again here.
        Analytics.appOpenReported = false;
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity activity = controller.get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof PrivacyAgreementDialog);
        assertTrue(dialog.isShowing());
        // No tab fragment is added until the user agrees.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("tab_0"));

        dialog.findViewById(R.id.agreement_yes).performClick();
        idle();

        assertFalse(dialog.isShowing());
        assertTrue(sysPrefs().getBoolean("app_agreement", false));
        Fragment home = activity.getSupportFragmentManager().findFragmentByTag("tab_0");
        assertTrue(home instanceof HomeFragment);
        // Both the agree listener and onPrivacyAgreed send app_open under the same flag: it goes out once
        // (queued, then uploaded by the flush in onPrivacyAgreed).
        for (int i = 0; i < 40 && (queue.getString("q", "[]").length() > 2 || log.length() == logStart); i++) {
            // Blocks until an empty task submitted to the analytics executor has run.
            Analytics.executor.submit(() -> { }).get();
            Thread.sleep(50);
        }
        String sent = new String(Files.readAllBytes(log.toPath()), "UTF-8").substring((int) logStart);
        // Splitting with limit -1 keeps trailing empty parts, so parts minus one is the number of
        // occurrences: one "app_open" gives two parts, hence 1.
        assertEquals(1, sent.split("\"app_open\"", -1).length - 1);
    }

    @Test
    public void privacyDialogHoldsOnBackOpensLinksAndDisagreeExits() {
        sysPrefs().edit().clear().commit();
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Back must leave the dialog open; the user has to choose agree or disagree.
        dialog.onBackPressed();
        assertTrue(dialog.isShowing());

        TextView tips = dialog.findViewById(R.id.app_agreement_welcome_tips_id);
        // The welcome text carries exactly two clickable spans, each opening an http URL in
        // SimpleWebviewActivity.
        ClickableSpan[] links = ((Spanned) tips.getText()).getSpans(0, tips.getText().length(), ClickableSpan.class);
        assertEquals(2, links.length);
        for (ClickableSpan link : links) {
            link.onClick(tips);
            Intent web = shadowOf(activity).getNextStartedActivity();
            assertEquals(SimpleWebviewActivity.class.getName(), web.getComponent().getClassName());
            assertTrue(web.getData().toString().startsWith("http"));
        }

        // Disagree ends the process (System.exit(0)): trap the exit and check nothing was agreed or built.
        int[] status = {-1};
        // Kept so the JVM's own security manager is put back in the finally block.
        SecurityManager old = System.getSecurityManager();
        // Allows every permission but turns exit into a recorded status and a thrown
        // SecurityException, so System.exit in the click handler unwinds back here instead of
        // ending the test JVM.
        System.setSecurityManager(new SecurityManager() {
            @Override public void checkPermission(Permission perm) { }
            @Override public void checkPermission(Permission perm, Object context) { }
            @Override public void checkExit(int code) { status[0] = code; throw new SecurityException("exit " + code); }
        });
        try {
            dialog.findViewById(R.id.agreement_no).performClick();
        } catch (SecurityException expected) {
        } finally {
            System.setSecurityManager(old);
        }
        // The status stays -1 if exit was never called.
        assertEquals(0, status[0]);
        assertFalse(dialog.isShowing());
        assertFalse(sysPrefs().getBoolean("app_agreement", false));
        idle();
        // Nothing was built after disagreeing, even once posted work has run.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("tab_0"));
    }

    @Test
    public void agreedStartTabsSelectExtraAndBack() throws Exception {
        TestServer.start();
        // Agreement already given, so no privacy dialog; the extra asks to open tab index 2 at
        // start.
        sysPrefs().edit().putBoolean("app_agreement", true).commit();
        Intent start = new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class).putExtra("extra_select_tab", 2);
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class, start).setup();
        HomeActivity activity = controller.get();
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The latest dialog may be null or another kind, just not the privacy one.
        assertTrue(dialog == null || !(dialog instanceof PrivacyAgreementDialog));
        FragmentManager fm = activity.getSupportFragmentManager();
        assertTrue(fm.findFragmentByTag("tab_2") instanceof PaintOnlineFragment);
        // The splash overlay is removed again (splash switch off): only the home layout stays in the content view.
        assertEquals(1, ((ViewGroup) activity.findViewById(android.R.id.content)).getChildCount());

        // Parallel arrays: clicking tabs[k] must show the fragment tagged "tab_" + index[k] of
        // type kinds[k] while every other tab is hidden or not yet created; the last entry returns
        // to discover to check that an existing fragment is shown again.
        int[] tabs = {R.id.tab_home, R.id.tab_discover, R.id.tab_board, R.id.tab_mine, R.id.tab_discover};
        Class<?>[] kinds = {HomeFragment.class, DiscoverFragment.class, PaintOnlineFragment.class, MeFragment.class, DiscoverFragment.class};
        int[] index = {0, 1, 2, 3, 1};
        for (int k = 0; k < tabs.length; k++) {
            activity.findViewById(tabs[k]).performClick();
            idle();
            for (int i = 0; i < 4; i++) {
                Fragment f = fm.findFragmentByTag("tab_" + i);
                if (i == index[k]) assertTrue(kinds[k].isInstance(f) && !f.isHidden());
                else assertTrue(f == null || f.isHidden());
            }
        }
        // All four tabs were visited, yet there are exactly four tab fragments, so revisiting a
        // tab reuses its fragment rather than adding one.
        assertEquals(4, fm.getFragments().stream().filter(f -> f.getTag() != null && f.getTag().startsWith("tab_")).count());

        // A new intent to the running activity also selects a tab.
        controller.newIntent(new Intent(activity, HomeActivity.class).putExtra("extra_select_tab", 3));
        idle();
        assertFalse(fm.findFragmentByTag("tab_3").isHidden());

        // Back from a non-home tab returns to home instead of leaving.
        activity.onBackPressed();
        idle();
        assertFalse(fm.findFragmentByTag("tab_0").isHidden());
        assertTrue(fm.findFragmentByTag("tab_3").isHidden());
        // On home the first back only shows the exit tip; the second one finishes the activity.
        activity.onBackPressed();
        assertEquals(activity.getString(R.string.home_exit_tips), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void homeAndPublishCardsStartTheirScreens() throws Exception {
        sysPrefs().edit().putBoolean("app_agreement", true).commit();
        // Drafts are read from files/unknown as paint_draft_<updateTime>.json files holding the
        // JSON of a PaintDraftInfo.
        File unknown = new File(RuntimeEnvironment.getApplication().getFilesDir(), "unknown");
        unknown.mkdirs();
        long[] ids = {11, 22};
        // The second draft carries the later time; after the resume card, lastDraftId is 22, the
        // id of that draft.
        String[] times = {"101010-01012020", "101010-01012021"};
        for (int i = 0; i < 2; i++) {
            PaintDraftInfo d = new PaintDraftInfo();
            d.id = ids[i];
            d.updateTime = times[i];
            try (FileOutputStream out = new FileOutputStream(new File(unknown, "paint_draft_" + d.updateTime + ".json"))) {
                out.write(new Gson().toJson(d).getBytes("UTF-8"));
            }
        }
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        idle();
        // Waits for an empty task on the draft manager's executor, then idles so the loaded drafts
        // reach the home screen.
        PaintDraftManager.INSTANCE.executor.submit(() -> { }).get();
        idle();

        String board = NorteMexActivity.class.getName();
        // Parallel arrays of card and expected screen; the paint card starts the board in "paint"
        // entry mode, while resume starts it with no mode.
        int[] cards = {R.id.card_imageproc, R.id.card_paint, R.id.card_giffactory, R.id.card_videogen, R.id.home_resume};
        String[] screens = {StyleWorkshopActivity.class.getName(), board + ":paint", GifFactoryActivity.class.getName(),
                MotionStudioActivity.class.getName(), board};
        for (int k = 0; k < cards.length; k++) {
            activity.findViewById(cards[k]).performClick();
            assertEquals(screens[k], next(activity));
        }
        assertEquals(22, AppGlobals.lastDraftId);

        // The community "more" link switches to the discover tab.
        activity.findViewById(R.id.home_community_more).performClick();
        idle();
        assertFalse(activity.getSupportFragmentManager().findFragmentByTag("tab_1").isHidden());

        // Expected screens for the publish sheet's options, in order; each round opens the sheet
        // anew.
        String[] published = {board + ":paint", StyleWorkshopActivity.class.getName(), board + ":gif", board + ":animate"};
        for (int k = 0; k < published.length; k++) {
            activity.findViewById(R.id.tab_publish).performClick();
            idle();
            DialogFragment selector = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("publish_selector");
            assertTrue(selector instanceof PublishSelectorDialog);
            // A full-width sheet.
            assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, selector.getDialog().getWindow().getAttributes().width);
            ((ViewGroup) selector.getView()).getChildAt(k + 1).performClick();
            assertEquals(published[k], next(activity));
            // Picking an option dismisses the sheet, so the next round finds no leftover selector.
            assertNull(activity.getSupportFragmentManager().findFragmentByTag("publish_selector"));
        }
    }

    @Test
    public void gifFactoryRefusesPastDailyQuota() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GifFactoryActivity.class).putExtra("gf_mode", "stickers");
        GifFactoryActivity activity = Robolectric.buildActivity(GifFactoryActivity.class, intent).setup().get();
        // Today as yyyy-MM-dd; with this day stored and a count of 0, the submit is refused with
        // the quota toast.
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date());
        activity.getSharedPreferences("app_ad_Preferences", Context.MODE_PRIVATE).edit()
                .putString("gif_gen_day", today).putInt("gif_gen_count", 0).commit();
        // The path does not exist, so the refusal must come before the image is read.
        activity.setFirstImagePath("/nonexistent.jpg");
        // Two selected items, so the selection is not empty.
        activity.getSelectedItems().add(new kotlin.Pair<>(0, 0));
        activity.getSelectedItems().add(new kotlin.Pair<>(0, 1));
        activity.findViewById(R.id.gf_submit).performClick();
        assertEquals(activity.getString(R.string.gf_gen_quota_exhausted), ShadowToast.getTextOfLatestToast());
        // No generation was started.
        assertFalse(activity.getRunning());
    }

    @Test
    public void stickerZipKeepsOnlyGifNames() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("00.gif"));
            zip.write(new byte[]{'G', 'I', 'F'});
            // The parent segment is dropped: this entry comes back under the key "01.gif".
            zip.putNextEntry(new ZipEntry("../01.gif"));
            zip.write(new byte[]{'G'});
            // Not a .gif name, so it is left out and the map holds two entries.
            zip.putNextEntry(new ZipEntry("readme.txt"));
            zip.write(new byte[]{'x'});
        }
        Map<String, byte[]> gifs = GifFactoryActivity.Companion.extractGifEntries(bytes.toByteArray());
        assertNotNull(gifs);
        assertEquals(2, gifs.size());
        assertTrue(gifs.containsKey("00.gif") && gifs.containsKey("01.gif"));
        // Bytes that are no ZIP give no entries, which the result step reports as gf_unzip_fail.
        assertTrue(GifFactoryActivity.Companion.extractGifEntries(new byte[]{1, 2, 3}).isEmpty());
    }
}
