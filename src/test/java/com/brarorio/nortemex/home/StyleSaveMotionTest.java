/*
 * Robolectric tests with native graphics for StyleWorkshopActivity's save gate and refund, its
 * Live Photo export and long-press favourites. They also cover MotionStudioActivity's refusal
 * without images, slot clearing and MP4 generation. deliver, imageFile and waitFor are reused from
 * StyleWorkshopTest. Real pixels are checked: pickThree marks each picked image with a white
 * square at its own x, and marker reads back which image a bitmap came from.
 * assertSamplesAreFrames matches each raw YUV sample in an exported video to the styled PNG it
 * came from by its first luma byte.
 */
package com.brarorio.nortemex.home;

import static com.brarorio.nortemex.home.StyleWorkshopTest.deliver;
import static com.brarorio.nortemex.home.StyleWorkshopTest.imageFile;
import static com.brarorio.nortemex.home.StyleWorkshopTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import app.core.StorageUtil;
import app.util.AppHelper;

import com.brarorio.nortemex.R;
import com.brarorio.nortemex.data.StyleFavorites;
import com.brarorio.nortemex.processor.RandomStyleExporter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Workshop save gate/refund, Live Photo and favourites; motion studio refusal, slot clearing and generation. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StyleSaveMotionTest {

    /**
     * Picks export sheet code 0, the JPEG export, and returns the "result_preview" dialog, or null
     * if none was added.
     */
    private static DialogFragment exportJpeg(StyleWorkshopActivity a) {
        StyleWorkshopActivity.onFormatSelected(a, 0);
        shadowOf(Looper.getMainLooper()).idle();
        return (DialogFragment) a.getSupportFragmentManager().findFragmentByTag("result_preview");
    }

    private static int count(File dir, String prefix) {
        // Counts files whose names start with prefix; a missing directory gives listFiles null and
        // so 0.
        File[] files = dir.listFiles((d, n) -> n.startsWith(prefix));
        return files == null ? 0 : files.length;
    }

    /** The studio after one pick result of three images; image k is black with a white square at x = 20 + 60k, above the watermark. */
    private static MotionStudioActivity pickThree() throws Exception {
        MotionStudioActivity a = Robolectric.buildActivity(MotionStudioActivity.class).setup().get();
        ClipData clip = null;
        for (int k = 0; k < 3; k++) {
            // 200x150 is the frame size assertSamplesAreFrames expects in the video.
            Bitmap b = Bitmap.createBitmap(200, 150, Bitmap.Config.ARGB_8888);
            b.eraseColor(Color.BLACK);
            Paint white = new Paint();
            white.setColor(Color.WHITE);
            // Square k spans x 20 + 60k to 40 + 60k and y 5 to 25: k = 0 covers 20 to 40, k = 2
            // covers 140 to 160.
            new Canvas(b).drawRect(20 + 60 * k, 5, 40 + 60 * k, 25, white);
            File f = new File(a.getCacheDir(), "m" + k + ".png");
            try (FileOutputStream os = new FileOutputStream(f)) {
                b.compress(Bitmap.CompressFormat.PNG, 100, os);
            }
            ClipData.Item item = new ClipData.Item(Uri.fromFile(f));
            // All three URIs go into one ClipData, so the result reads as a single multi-pick.
            if (clip == null) clip = new ClipData("picks", new String[]{"image/png"}, item);
            else clip.addItem(item);
        }
        Intent data = new Intent();
        data.setClipData(clip);
        // Delivered as the result for request code 5200.
        deliver(a, 5200, data);
        return a;
    }

    /** Which picked image (0..2) a bitmap, or a colour transform of it, comes from. */
    private static int marker(Bitmap b) {
        int found = -1;
        for (int k = 0; k < 3; k++) {
            // Compares the centre of square k at (30 + 60k, 15) with (120, 15), which lies in no
            // square, so a difference marks image k.
            if (b.getPixel(30 + 60 * k, 15) != b.getPixel(120, 15)) {
                // At most one square may differ; -1 is returned when none does.
                assertEquals(-1, found);
                found = k;
            }
        }
        return found;
    }

    @Test
    public void failedSaveIsRefundedAndSavePastQuotaIsGated() throws Exception {
        StyleWorkshopActivity a = Robolectric.buildActivity(StyleWorkshopActivity.class).setup().get();
        deliver(a, 1001, imageFile(a.getCacheDir(), "src.png", Color.GREEN));
        TextView now = a.findViewById(R.id.workshop_now);
        String original = now.getText().toString();
        a.findViewById(R.id.workshop_random_style).performClick();
        // The random style is applied once the current-style text changes.
        waitFor(() -> !now.getText().toString().equals(original));
        File dcim = new File(StorageUtil.getDcimPath(a));
        SharedPreferences ad = a.getSharedPreferences("app_ad_Preferences", 0);
        // Today as yyyy-MM-dd, stored next to the free export count the save gate reads.
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date());

        // One free export left, but the JPEG is gone before the copy: the export is handed back.
        ad.edit().putString("last_ad_reward_update_time", today).putInt("ad_export_gif_counts", 1).commit();
        DialogFragment preview = exportJpeg(a);
        // The exported JPEG is deleted so the copy into DCIM fails.
        assertTrue(new File(preview.requireArguments().getString("arg_path")).delete());
        preview.getDialog().findViewById(R.id.random_preview_save).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Still 1: the export taken for the failed save was handed back.
        assertEquals(1, ad.getInt("ad_export_gif_counts", -1));
        assertEquals(0, count(dcim, "styled_"));

        // None left and the rewarded switch off: refused, nothing reaches DCIM.
        ad.edit().putInt("ad_export_gif_counts", 0).commit();
        AppHelper.adRewardedEnabled = false;
        preview = exportJpeg(a);
        File jpg = new File(preview.requireArguments().getString("arg_path"));
        preview.getDialog().findViewById(R.id.random_preview_save).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(a.getString(R.string.gate_quota_exhausted), ShadowToast.getTextOfLatestToast());
        assertEquals(0, count(dcim, "styled_"));
        // The refused save leaves the exported JPEG in place.
        assertTrue(jpg.exists());
    }

    @Test
    public void workshopLivePhotoEmbedsOneSamplePerStyledFrame() throws Exception {
        StyleWorkshopActivity a = Robolectric.buildActivity(StyleWorkshopActivity.class).setup().get();
        deliver(a, 1001, imageFile(a.getCacheDir(), "src.png", Color.GREEN));
        // Export sheet code 4 = Live Photo: the JPEG, its XMP (MicroVideoOffset = video length), the video.
        StyleWorkshopActivity.onFormatSelected(a, 4);
        // The export runs off the main thread; waits for its preview dialog.
        waitFor(() -> a.getSupportFragmentManager().findFragmentByTag("result_preview") != null);
        assertEquals(View.GONE, a.findViewById(R.id.workshop_loading).getVisibility());
        DialogFragment preview = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag("result_preview");
        byte[] jpg = Files.readAllBytes(new File(preview.requireArguments().getString("arg_path") + ".jpg").toPath());
        // ISO-8859-1 maps each byte to one char, so string indexes equal byte offsets.
        String text = new String(jpg, StandardCharsets.ISO_8859_1);
        Matcher m = Pattern.compile("GCamera:MicroVideoOffset=\"(\\d+)\"").matcher(text);
        assertTrue(m.find());
        // The video starts right after the first JPEG end marker FF D9 that follows the XMP packet
        // end; +2 skips the marker.
        int video = text.indexOf("\u00FF\u00D9", text.indexOf("<?xpacket end")) + 2;
        // The MicroVideoOffset value is the video length; 180 ms is the frame interval passed to
        // repeatLastFrames.
        assertSamplesAreFrames(jpg, video, Integer.parseInt(m.group(1)), 180L, a.getCacheDir());
    }

    @Test
    public void longPressedStyleIsKeptAsFavourite() {
        StyleWorkshopActivity a = Robolectric.buildActivity(StyleWorkshopActivity.class).setup().get();
        ViewPager2 pager = a.findViewById(R.id.workshop_style_pager);
        RecyclerView pages = (RecyclerView) pager.getChildAt(0);
        // The grid of the first pager page.
        RecyclerView grid = (RecyclerView) ((ViewGroup) pages.getChildAt(0)).getChildAt(0);
        // The "All" page starts with the original, so item 3 is style 2.
        grid.getChildAt(3).performLongClick();
        assertEquals(a.getString(R.string.workshop_fav_added), ShadowToast.getTextOfLatestToast());
        // Clears the in-memory list and reloads it, so the check reads what was stored.
        StyleFavorites.INSTANCE.getFavorites().clear();
        StyleFavorites.INSTANCE.load(a);
        assertEquals(Collections.singletonList(2), StyleFavorites.INSTANCE.get());
    }

    @Test
    public void generateWithoutImagesIsRefused() {
        MotionStudioActivity a = Robolectric.buildActivity(MotionStudioActivity.class).setup().get();
        a.findViewById(R.id.motion_generate).performClick();
        assertEquals(a.getString(R.string.workshop_pick_image_first), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, a.findViewById(R.id.motion_loading).getVisibility());
    }

    @Test
    public void clearingASlotRemovesIt() throws Exception {
        MotionStudioActivity a = pickThree();
        // Each picked image is copied into the cache as a motion_src_ file.
        assertEquals(3, count(a.getCacheDir(), "motion_src_"));
        a.findViewById(R.id.motion_clear_0).performClick();
        // The counter shows filled slots out of six.
        assertEquals("2/6", ((TextView) a.findViewById(R.id.motion_count)).getText().toString());
        assertEquals(View.VISIBLE, a.findViewById(R.id.motion_plus_0).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.motion_plus_1).getVisibility());
        assertEquals(2, count(a.getCacheDir(), "motion_src_"));
        // Slots do not shift: slot 0 shows the add button again and slot 2 still holds image 2.
        assertEquals(2, marker(((BitmapDrawable) ((ImageView) a.findViewById(R.id.motion_img_2)).getDrawable()).getBitmap()));
    }

    @Test
    public void generateStylesEveryFrameIntoTheMp4() throws Exception {
        MotionStudioActivity a = pickThree();
        int[] img = {R.id.motion_img_0, R.id.motion_img_1, R.id.motion_img_2};
        for (int k = 0; k < 3; k++) {
            // Slot k shows image k before generating.
            assertEquals(k, marker(((BitmapDrawable) ((ImageView) a.findViewById(img[k])).getDrawable()).getBitmap()));
        }
        View loading = a.findViewById(R.id.motion_loading);
        a.findViewById(R.id.motion_generate).performClick();
        // The loading overlay shows while generation runs in the background.
        assertEquals(View.VISIBLE, loading.getVisibility());
        waitFor(() -> a.getSupportFragmentManager().findFragmentByTag("motion_result") != null);
        assertEquals(View.GONE, loading.getVisibility());
        // 10 styles on each of the three sources; with the held tail the encoder gets 45 frames.
        TextView progress = a.findViewById(R.id.motion_loading_text);
        // 30 styled frames plus the 15 that repeatLastFrames adds at 100 ms give 45.
        assertEquals(a.getString(R.string.workshop_random_progress, 45, 45), progress.getText().toString());
        DialogFragment preview = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag("motion_result");
        byte[] mp4 = Files.readAllBytes(new File(preview.requireArguments().getString("arg_path")).toPath());
        // The whole file is read as raw samples from offset 0.
        assertSamplesAreFrames(mp4, 0, mp4.length, 100L, a.getCacheDir());
        // Each source's ten styled frames (named <stamp + source>_<i>.png) come from its own image.
        File batch = a.getCacheDir().listFiles((d, n) -> n.startsWith("batch_"))[0];
        // substring(6) drops "batch_", leaving the numeric stamp.
        long stamp = Long.parseLong(batch.getName().substring(6));
        for (String name : batch.list((d, n) -> n.endsWith(".png"))) {
            // The file's numeric prefix minus the stamp gives its source index, for example stamp
            // + 2 gives source 2.
            int source = (int) (Long.parseLong(name.substring(0, name.indexOf('_'))) - stamp);
            assertEquals(name, source, marker(BitmapFactory.decodeFile(new File(batch, name).getPath())));
        }
        preview.getDialog().findViewById(R.id.random_preview_save).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Saving copies exactly one Motion_ file into DCIM.
        assertEquals(1, count(new File(StorageUtil.getDcimPath(a)), "Motion_"));
    }

    /**
     * The video holds one YUV 4:2:0 sample (200x150, as the picked images) per frame the exporter
     * queued: the 30 styled PNGs of the batch in order, the last five repeated; each sample's first
     * luma byte is that of its frame's top-left pixel.
     */
    private static void assertSamplesAreFrames(byte[] data, int offset, int length, long intervalMs, File cacheDir) {
        File batch = cacheDir.listFiles((d, n) -> n.startsWith("batch_"))[0];
        List<String> pngs = new ArrayList<>();
        for (String name : batch.list((d, n) -> n.endsWith(".png"))) pngs.add(new File(batch, name).getPath());
        // Sorts by numeric prefix, then by numeric frame index, so "_10" comes after "_9" rather
        // than after "_1".
        pngs.sort(Comparator.comparing((String p) -> Long.parseLong(p.replaceAll(".*/(\\d+)_\\d+\\.png", "$1")))
                .thenComparing(p -> Integer.parseInt(p.replaceAll(".*_(\\d+)\\.png", "$1"))));
        // Three sources times ten styles.
        assertEquals(30, pngs.size());
        List<String> frames = RandomStyleExporter.repeatLastFrames(pngs, intervalMs);
        // 200 * 150 * 3 / 2 = 45000 bytes: a full luma plane plus two quarter-size chroma planes.
        int size = 200 * 150 * 3 / 2;
        // The region must be exactly one sample per queued frame.
        assertEquals(frames.size() * size, length);
        for (int k = 0; k < frames.size(); k++) {
            int c = BitmapFactory.decodeFile(frames.get(k)).getPixel(0, 0);
            // Integer BT.601 luma; + binds tighter than >>, so white (255,255,255) gives (56100 +
            // 128) >> 8 = 219, plus 16 = 235, and black gives 16.
            int luma = (66 * Color.red(c) + 129 * Color.green(c) + 25 * Color.blue(c) + 128 >> 8) + 16;
            // & 0xFF turns the signed byte into 0 to 255 before comparing.
            assertEquals(frames.get(k), luma, data[offset + k * size] & 0xFF);
        }
    }
}
