package com.brarorio.nortemex.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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

/** The launcher's first start (privacy dialog, agree, home tab) and the GIF factory's local steps. */
@RunWith(RobolectricTestRunner.class)
public class HomeStartTest {

    private SharedPreferences sysPrefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("app_sys_Preferences", Context.MODE_PRIVATE);
    }

    @Test
    public void firstRunShowsPrivacyDialogAndAgreeOpensHomeTab() {
        sysPrefs().edit().clear().commit();
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity activity = controller.get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof PrivacyAgreementDialog);
        assertTrue(dialog.isShowing());
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("tab_0"));

        dialog.findViewById(R.id.agreement_yes).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(dialog.isShowing());
        assertTrue(sysPrefs().getBoolean("app_agreement", false));
        Fragment home = activity.getSupportFragmentManager().findFragmentByTag("tab_0");
        assertTrue(home instanceof HomeFragment);
    }

    @Test
    public void agreedBeforeSkipsDialogAndTabsKeepOneInstance() {
        sysPrefs().edit().putBoolean("app_agreement", true).commit();
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog == null || !(dialog instanceof PrivacyAgreementDialog));

        activity.findViewById(R.id.tab_mine).performClick();
        activity.findViewById(R.id.tab_home).performClick();
        activity.findViewById(R.id.tab_mine).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Fragment mine = activity.getSupportFragmentManager().findFragmentByTag("tab_3");
        assertTrue(mine instanceof MeFragment);
        assertEquals(2, activity.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f.getTag() != null && f.getTag().startsWith("tab_")).count());
    }

    @Test
    public void homeCardOpensGifFactory() {
        sysPrefs().edit().putBoolean("app_agreement", true).commit();
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.card_giffactory).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(GifFactoryActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("stickers", next.getStringExtra("gf_mode"));
    }

    @Test
    public void gifFactoryRefusesPastDailyQuota() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GifFactoryActivity.class).putExtra("gf_mode", "stickers");
        GifFactoryActivity activity = Robolectric.buildActivity(GifFactoryActivity.class, intent).setup().get();
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date());
        activity.getSharedPreferences("app_ad_Preferences", Context.MODE_PRIVATE).edit()
                .putString("gif_gen_day", today).putInt("gif_gen_count", 0).commit();
        activity.setFirstImagePath("/nonexistent.jpg");
        activity.getSelectedItems().add(new kotlin.Pair<>(0, 0));
        activity.getSelectedItems().add(new kotlin.Pair<>(0, 1));
        activity.findViewById(R.id.gf_submit).performClick();
        assertEquals(activity.getString(R.string.gf_gen_quota_exhausted), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.getRunning());
    }

    @Test
    public void stickerZipKeepsOnlyGifNames() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("00.gif"));
            zip.write(new byte[]{'G', 'I', 'F'});
            zip.putNextEntry(new ZipEntry("../01.gif"));
            zip.write(new byte[]{'G'});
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
