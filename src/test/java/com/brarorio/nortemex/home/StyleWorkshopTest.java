/*
 * Drives the style workshop, the random-style batch and the motion studio under Robolectric,
 * feeding them solid-colour PNGs and checking written files, labels, view visibility and dialog
 * fragments. A picked image reaches an activity through deliver, which calls the activity's
 * onActivityResult by reflection. Asynchronous style work is awaited with waitFor, which keeps
 * draining the main looper until a condition holds. Each test builds its own activity, bitmap or
 * task, and no setup method is shared between them.
 */
package com.brarorio.nortemex.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.brarorio.nortemex.R;
import com.brarorio.nortemex.processor.BatchEffectTask;
import com.brarorio.nortemex.processor.EffectProgressListener;
import com.brarorio.nortemex.processor.ExportFormat;
import com.brarorio.nortemex.processor.ImageStyleEffector;
import com.brarorio.nortemex.processor.RandomStyleExporter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

/**
 * Style workshop and motion studio jobs over the NorteMexNative stand-in: one style, the random-style
 * GIF batch, its preview and save, and the motion studio's styled slot preview. The MP4 and Live
 * Photo exports are in StyleSaveMotionTest.
 */
@RunWith(RobolectricTestRunner.class)
public class StyleWorkshopTest {

    /**
     * Polls the condition up to 200 times, idling the main looper and sleeping 50 ms each round,
     * so background work gets roughly ten seconds to post its results. It returns without failing
     * on timeout and leaves that to the assertions that follow. The final idle runs anything
     * posted after the condition turned true.
     */
    static void waitFor(BooleanSupplier done) throws Exception {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Writes a 200x150 PNG filled with one colour into dir under the given name and returns a file
     * Uri to it, the form a pick result carries in deliver.
     */
    static Uri imageFile(File dir, String name, int color) throws Exception {
        Bitmap b = Bitmap.createBitmap(200, 150, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        File f = new File(dir, name);
        try (FileOutputStream os = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        return Uri.fromFile(f);
    }

    /**
     * Wraps the Uri as the data of an otherwise empty Intent, the shape in which an image pick
     * result arrives.
     */
    static void deliver(Activity a, int requestCode, Uri uri) throws Exception {
        deliver(a, requestCode, new Intent().setData(uri));
    }

    static void deliver(Activity a, int requestCode, Intent data) throws Exception {
        // getDeclaredMethod searches only the activity's own class, so that class must declare its
        // own onActivityResult override, and setAccessible lets a protected override be called.
        // The result code is always RESULT_OK, so only the success path is exercised.
        Method m = a.getClass().getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
        m.setAccessible(true);
        m.invoke(a, requestCode, Activity.RESULT_OK, data);
    }

    @Test
    public void styleIndicesAreOffsetBy100() {
        // Thirty random styles are expected, each from 100 to 448 after the offset. Selecting 12
        // from styles 5, 7 and 9 must still give 12 indices, and style 7 plus the offset of 100
        // must appear as 107.
        int[] random = RandomStyleExporter.randomStyleIndices();
        assertEquals(30, random.length);
        for (int v : random) assertTrue(v >= 100 && v < 449);
        int[] picked = RandomStyleExporter.selectStyleIndices(new ArrayList<>(Arrays.asList(5, 7, 9)), 12);
        assertEquals(12, picked.length);
        assertTrue(Arrays.toString(picked), Arrays.stream(picked).anyMatch(v -> v == 107));
    }

    @Test
    public void oneStyleWritesAStyledFile() {
        Bitmap b = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.RED);
        String[] got = new String[1];
        // The assertion right after this call needs the callback to have run by the time
        // generateImageStyle returns.
        ImageStyleEffector.getInstance().generateImageStyle(b, 107, path -> got[0] = path);
        assertTrue(got[0], new File(got[0]).length() > 0);
    }

    @Test
    public void randomStyleBatchExportsAGif() {
        Bitmap b = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.BLUE);
        String[] got = new String[1];
        int[] progress = new int[2];
        EffectProgressListener listener = new EffectProgressListener() {
            @Override public void onProgress(int current, int total) { progress[0] = current; progress[1] = total; }
            @Override public void onComplete(String path, int frames) { got[0] = path; }
        };
        // run() executes the task on the test thread, and the idle after it delivers anything the
        // task posted to the main looper. The expected total of 30 progress steps matches the 30
        // random style indices.
        new BatchEffectTask(RuntimeEnvironment.getApplication(), b, ExportFormat.GIF, 180L, listener).run();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(got[0]);
        assertTrue(got[0].endsWith(".gif") && new File(got[0]).length() > 0);
        assertEquals(30, progress[1]);
    }

    @Test
    @Config(qualifiers = "w800dp-h360dp-mdpi")
    public void sheetDragsOnAScreenLowerThanTwiceItsPeek() {
        StyleWorkshopActivity a = Robolectric.buildActivity(StyleWorkshopActivity.class).setup().get();
        View header = a.findViewById(R.id.workshop_sheet_header);
        // At mdpi one pixel is one dp: the finger goes down at y 300, drags 200 up to y 100 and
        // lifts there, which would enlarge the sheet if the screen allowed it.
        for (int[] step : new int[][]{{MotionEvent.ACTION_DOWN, 300}, {MotionEvent.ACTION_MOVE, 100}, {MotionEvent.ACTION_UP, 100}}) {
            MotionEvent e = MotionEvent.obtain(0, 0, step[0], 10, step[1], 0);
            header.dispatchTouchEvent(e);
            e.recycle();
        }
        // Half the screen is lower than the 216dp peek, so the sheet can't grow past it.
        assertEquals(216, a.findViewById(R.id.workshop_bottom_sheet).getLayoutParams().height);
    }

    @Test
    public void workshopStylesThePickedImageThenExportsAndSavesAGif() throws Exception {
        StyleWorkshopActivity a = Robolectric.buildActivity(StyleWorkshopActivity.class).setup().get();
        // The picked image arrives before any style is applied, so the status label still shows
        // the original-image text.
        deliver(a, 1001, imageFile(a.getCacheDir(), "src.png", Color.GREEN));
        TextView now = a.findViewById(R.id.workshop_now);
        assertEquals(a.getString(R.string.workshop_now_original), now.getText().toString());

        a.findViewById(R.id.workshop_random_style).performClick();
        // The random style runs asynchronously; the label leaving its original text marks that a
        // styled result has been shown.
        waitFor(() -> !now.getText().toString().equals(a.getString(R.string.workshop_now_original)));
        assertTrue(now.getText().toString(), now.getText().toString().startsWith("当前：风格"));
        assertEquals(View.VISIBLE, a.findViewById(R.id.workshop_compare_hint).getVisibility());

        // Export sheet code 2 = GIF.
        StyleWorkshopActivity.onFormatSelected(a, 2);
        // Choosing GIF starts an export that ends by showing a dialog fragment tagged
        // result_preview.
        waitFor(() -> a.getSupportFragmentManager().findFragmentByTag("result_preview") != null);
        DialogFragment preview = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag("result_preview");
        assertNotNull(preview);
        TextView size = preview.getDialog().findViewById(R.id.random_preview_file_size);
        assertTrue(size.getText().toString().startsWith(a.getString(R.string.file_size_as)));
        preview.getDialog().findViewById(R.id.random_preview_save).performClick();
        // Idling runs the main-thread work that the save click posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void motionStudioFillsSlotsAndStylesTheFirst() throws Exception {
        MotionStudioActivity a = Robolectric.buildActivity(MotionStudioActivity.class).setup().get();
        // Each request code fills its own slot, so two deliveries give a count of two out of six.
        deliver(a, 5100, imageFile(a.getCacheDir(), "s0.png", Color.RED));
        deliver(a, 5101, imageFile(a.getCacheDir(), "s1.png", Color.BLUE));
        assertEquals("2/6", ((TextView) a.findViewById(R.id.motion_count)).getText().toString());
        View loading = a.findViewById(R.id.motion_loading);
        a.findViewById(R.id.motion_random_style).performClick();
        // The loading overlay shows as soon as the button is clicked, before any style work
        // finishes. It is hidden again once the first slot's styled preview is ready, and by then
        // that slot's plus placeholder is gone.
        assertEquals(View.VISIBLE, loading.getVisibility());
        waitFor(() -> loading.getVisibility() != View.VISIBLE);
        assertEquals(View.GONE, loading.getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.motion_plus_0).getVisibility());
    }
}
