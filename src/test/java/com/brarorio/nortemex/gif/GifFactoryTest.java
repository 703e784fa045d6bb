/*
 * Drives GifFactoryActivity in "stickers" mode and follows a run from the template grid to the
 * works list. Each test picks cells, submits, and waits on getRunning() while idling the main
 * looper. It then checks the toast, the folder written under files/gifworks and the quota in
 * app_ad_Preferences. The quota state is the day in gif_gen_day and the count in gif_gen_count.
 * The tests show that the count is what is left for the day: a fresh day ends at gifDailyQuota - 1
 * after one run, a failed run hands its unit back, and a count of 0 refuses the submit. TestServer
 * is started before each test.
 */
package com.brarorio.nortemex.gif;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.core.StorageUtil;

import com.brarorio.nortemex.R;
import com.brarorio.nortemex.TestServer;
import com.brarorio.nortemex.data.AppGlobals;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** The GIF factory as the home card opens it: stickers against the server stand-in, quota, works list. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GifFactoryTest {

    @Before
    public void server() throws Exception {
        // Runs before every test, ahead of any activity being built.
        TestServer.start();
    }

    private GifFactoryActivity open() {
        // Robolectric's setup() takes the activity through create, start, resume and visible
        // before it is returned.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GifFactoryActivity.class).putExtra("gf_mode", "stickers");
        return Robolectric.buildActivity(GifFactoryActivity.class, intent).setup().get();
    }

    private SharedPreferences quota(Context ctx) {
        // The quota keys gif_gen_day and gif_gen_count are seeded and read in this prefs file.
        return ctx.getSharedPreferences("app_ad_Preferences", Context.MODE_PRIVATE);
    }

    private static String today() {
        // The tests that seed gif_gen_day rely on this yyyy-MM-dd pattern in the default locale
        // matching the day the activity checks. If the days differ, the seeded count is not
        // today's.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date());
    }

    private File subject(Context ctx) throws Exception {
        // A 200x150 solid-color bitmap saved as a JPEG at quality 90, giving the run a subject it
        // can decode.
        Bitmap bmp = Bitmap.createBitmap(200, 150, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(0xFF3366CC);
        File img = new File(ctx.getCacheDir(), "subject.jpg");
        try (FileOutputStream out = new FileOutputStream(img)) {
            bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return img;
    }

    private void tapCell(GifFactoryActivity act, int index) {
        // The grid holds rows of four cells. Index 0 is row 0, column 0; index 5 is row 1, column
        // 1.
        LinearLayout grid = act.findViewById(R.id.gf_template_grid);
        ((LinearLayout) grid.getChildAt(index / 4)).getChildAt(index % 4).performClick();
    }

    private void waitDone(GifFactoryActivity act) throws InterruptedException {
        // Up to 300 rounds of 50 ms (about 15 s), idling the main looper each round so posted UI
        // updates land. The assert after the loop tells a finished run from a timeout.
        for (int i = 0; i < 300 && act.getRunning(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(act.getRunning());
    }

    @Test
    public void stickersAreGeneratedListedSavedAndDeleted() throws Exception {
        GifFactoryActivity act = open();
        // Clearing the prefs also removes gif_gen_day, so the run starts from a fresh day with the
        // full quota.
        quota(act).edit().clear().commit();
        act.setFirstImagePath(subject(act).getAbsolutePath());
        tapCell(act, 0);
        tapCell(act, 2);
        assertEquals(2, act.getSelectedItems().size());
        act.findViewById(R.id.gf_submit).performClick();
        waitDone(act);

        assertEquals(act.getString(R.string.gf_done_hint), ShadowToast.getTextOfLatestToast());
        // One run makes one work folder. It holds meta.json and one GIF per picked cell, which is
        // two here.
        File[] works = new File(act.getFilesDir(), "gifworks").listFiles();
        assertNotNull(works);
        assertEquals(1, works.length);
        assertTrue(new File(works[0], "meta.json").isFile());
        assertEquals(2, works[0].list((d, n) -> n.endsWith(".gif")).length);
        // A cleared quota followed by one successful run leaves the daily quota minus one.
        assertEquals(AppGlobals.gifDailyQuota - 1, quota(act).getInt("gif_gen_count", -1));

        // The list activity is built after the work exists, so its cards include it.
        GifWorksActivity list = Robolectric.buildActivity(GifWorksActivity.class).setup().get();
        LinearLayout cards = list.findViewById(R.id.gw_list);
        assertEquals(1, cards.getChildCount());
        LinearLayout card = (LinearLayout) cards.getChildAt(0);
        // Tapping a preview copies it to DCIM.
        ViewGroup frames = (ViewGroup) ((HorizontalScrollView) card.getChildAt(1)).getChildAt(0);
        ((ViewGroup) frames.getChildAt(0)).getChildAt(0).performClick();
        // The copy lands in DCIM as GifFactory_*.gif, and exactly one is expected.
        File[] saved = new File(StorageUtil.getDcimPath(list)).listFiles((d, n) -> n.startsWith("GifFactory_") && n.endsWith(".gif"));
        assertNotNull(saved);
        assertEquals(1, saved.length);
        // The header's last view deletes the work.
        LinearLayout header = (LinearLayout) card.getChildAt(0);
        header.getChildAt(header.getChildCount() - 1).performClick();
        // The delete removes the work folder, and the list then shows the gf_works_empty text as
        // its only child.
        assertFalse(works[0].exists());
        assertEquals(list.getString(R.string.gf_works_empty), ((TextView) cards.getChildAt(0)).getText().toString());
    }

    @Test
    public void failedRunGivesTheQuotaBack() throws Exception {
        GifFactoryActivity act = open();
        // Seeds today with two runs left.
        quota(act).edit().putString("gif_gen_day", today()).putInt("gif_gen_count", 2).commit();
        // Three bytes are not a JPEG, so decoding the subject fails during the run.
        File notAnImage = new File(act.getCacheDir(), "broken.jpg");
        try (FileOutputStream out = new FileOutputStream(notAnImage)) {
            out.write(new byte[]{1, 2, 3});
        }
        act.setFirstImagePath(notAnImage.getAbsolutePath());
        tapCell(act, 1);
        tapCell(act, 3);
        act.findViewById(R.id.gf_submit).performClick();
        waitDone(act);
        assertEquals(act.getString(R.string.gf_decode_fail), ShadowToast.getTextOfLatestToast());
        // The count is back at 2, so the failed run gave its unit back.
        assertEquals(2, quota(act).getInt("gif_gen_count", -1));
    }

    @Test
    public void quotaRefusesPastTheDailyLimit() throws Exception {
        GifFactoryActivity act = open();
        // Zero runs left today, so the submit is refused at once. No wait is needed, and
        // getRunning() stays false.
        quota(act).edit().putString("gif_gen_day", today()).putInt("gif_gen_count", 0).commit();
        act.setFirstImagePath(subject(act).getAbsolutePath());
        tapCell(act, 0);
        tapCell(act, 1);
        act.findViewById(R.id.gf_submit).performClick();
        assertEquals(act.getString(R.string.gf_gen_quota_exhausted), ShadowToast.getTextOfLatestToast());
        assertFalse(act.getRunning());
    }

    @Test
    public void atMostFourCaptionsOfOneGroup() {
        GifFactoryActivity act = open();
        // Five taps in one group keep four picks. The fifth tap raises the gf_select_max toast
        // formatted with 4.
        for (int i = 0; i < 5; i++) tapCell(act, i);
        assertEquals(4, act.getSelectedItems().size());
        assertEquals(act.getString(R.string.gf_select_max, 4), ShadowToast.getTextOfLatestToast());
        // Another group drops the picks of the first one.
        LinearLayout types = act.findViewById(R.id.gf_type_row);
        // Child 1 of the type row is another group. One pick there leaves a selection of size one,
        // so the earlier four were dropped.
        types.getChildAt(1).performClick();
        tapCell(act, 0);
        assertEquals(1, act.getSelectedItems().size());
    }
}
