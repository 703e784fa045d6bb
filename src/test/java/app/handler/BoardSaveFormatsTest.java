/*
 * Drives the drawing board end to end under Robolectric. A launched board activity gets synthetic
 * touch strokes, the save button opens the format sheet, and a radio choice plus the sheet's
 * neutral button starts the export. The main looper is then polled until the result dialog
 * appears. saveAs checks that the written file sits in the DCIM directory with the expected
 * extension, then presses the dialog's save button, which goes through the export quota seeded by
 * launch. The export finishes on another thread, so the helpers interleave main-looper idling with
 * short sleeps.
 */
package app.handler;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import app.core.StorageUtil;
import app.reward.ImageFormat;
import app.util.AppHelper;
import com.brarorio.nortemex.NorteMexNative;
import com.brarorio.nortemex.R;
import com.brarorio.nortemex.activity.NorteMexActivity;
import com.brarorio.nortemex.paint.BrushInfoConfig;
import com.brarorio.nortemex.stubs.ShadowNorteMexNative;
import com.brarorio.nortemex.widget.dialog.GifSettingsDialogFragment;
import com.brarorio.nortemex.widget.dialog.WhiteboardResultDialogFragment;

import java.io.File;
import java.io.StringReader;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.xml.sax.InputSource;

import pl.droidsonroids.gif.GifDrawable;

/**
 * The board's save button -> format sheet -> CanvasActionHandler.generateOutput -> the export of each
 * format to DCIM -> result dialog (-> RewardGate on its save button). Video goes through the AVC
 * encoder stand-in (ShadowAvcEncoder), whose samples are the frames it was given.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BoardSaveFormatsTest {

    /**
     * Robolectric pauses the main looper, so posted UI work such as showing the sheet or the
     * result dialog only runs when this drains it; each UI step below is followed by a call here
     * before the next lookup.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static NorteMexActivity launch(int freeExports) {
        // Clears the native renderer stub so strokes and sizes from an earlier test do not carry
        // into this board.
        ShadowNorteMexNative.reset();
        Application app = RuntimeEnvironment.getApplication();
        // Marks the user agreement as accepted in the preferences before the activity is built.
        app.getSharedPreferences("app_sys_Preferences", 0).edit().putBoolean("app_agreement", true).commit();
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date());
        // Stamping today's date as the last reward update, together with the count, seeds today's
        // export quota directly. launch(10) leaves room for the several saves in one test, and
        // launch(0) leaves none, which the quota test relies on.
        app.getSharedPreferences("app_ad_Preferences", 0).edit().putString("last_ad_reward_update_time", today)
                .putInt("ad_export_gif_counts", freeExports).commit();
        // With the write permission already granted, the export goes straight to DCIM; the
        // permission test revokes it again to reach the request path.
        shadowOf(app).grantPermissions(StorageUtil.getWritePermission());
        Intent intent = new Intent(app, NorteMexActivity.class).putExtra("entry_mode", "paint");
        // setup runs create, start and resume, and visible attaches the window so views are laid
        // out with a real size, which the MP4 test reads from whiteboardView.
        NorteMexActivity a = Robolectric.buildActivity(NorteMexActivity.class, intent).setup().visible().get();
        idle();
        return a;
    }

    /**
     * One down, six moves stepping 20 px on both axes, and an up at +140, so stroke(a, 40, 60)
     * runs from (40,60) to (180,200) and adds one stroke to the board.
     */
    private static void stroke(NorteMexActivity a, float x0, float y0) {
        send(a.touchView, MotionEvent.ACTION_DOWN, x0, y0);
        for (int k = 1; k <= 6; k++) send(a.touchView, MotionEvent.ACTION_MOVE, x0 + k * 20, y0 + k * 20);
        send(a.touchView, MotionEvent.ACTION_UP, x0 + 140, y0 + 140);
    }

    private static void send(View v, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now, with no meta state; each event is dispatched
        // straight to the view, bypassing the window.
        MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
        v.dispatchTouchEvent(e);
        // The event goes back to the MotionEvent pool once dispatch returns.
        e.recycle();
    }

    /** Save button, then the format in the sheet and its confirm button. */
    private static void pick(NorteMexActivity a, int radioId) {
        a.findViewById(R.id.tv_save).performClick();
        idle();
        choose(a, radioId);
    }

    /**
     * The sheet must already be showing under its fragment tag, or the cast result is null and
     * this throws. Checking the radio and then clicking btn_neutral delivers that format to the
     * board, and the idle lets the resulting main-thread steps run.
     */
    private static void choose(NorteMexActivity a, int radioId) {
        GifSettingsDialogFragment sheet = (GifSettingsDialogFragment) a.getSupportFragmentManager().findFragmentByTag("GifSettingsDialogFragment");
        sheet.formatGroup.check(radioId);
        sheet.getDialog().findViewById(R.id.btn_neutral).performClick();
        idle();
    }

    /** Waits (bounded) for the export thread to show the result dialog. */
    private static WhiteboardResultDialogFragment result(NorteMexActivity a) throws InterruptedException {
        // Gives the export thread up to 1000 rounds of idle plus 20 ms sleep, at least about 20
        // seconds. The export can only show the dialog through the main looper, so each round must
        // idle before looking.
        for (int i = 0; i < 1000; i++) {
            idle();
            WhiteboardResultDialogFragment r = (WhiteboardResultDialogFragment) a.getSupportFragmentManager().findFragmentByTag("WhiteboardResultDialogFragment");
            // The fragment can be added before its dialog exists or shows, so all three conditions
            // are required before returning it.
            if (r != null && r.getDialog() != null && r.getDialog().isShowing()) return r;
            Thread.sleep(20);
        }
        throw new AssertionError("no result dialog");
    }

    /** Picks the format, checks the result dialog's file and presses its save button, then closes it. */
    private static File saveAs(NorteMexActivity a, int radioId, ImageFormat kind, String ext) throws Exception {
        pick(a, radioId);
        WhiteboardResultDialogFragment r = result(a);
        File f = new File(r.getFilePath());
        assertEquals(kind, r.getFormat());
        // The parent directory comparison fixes where every format lands: the DCIM path reported
        // by StorageUtil for this activity.
        assertEquals(new File(StorageUtil.getDcimPath(a)), f.getParentFile());
        // The file name is the failure message, so a wrong extension or empty file shows which
        // one.
        assertTrue(f.getName(), f.getName().endsWith(ext) && f.length() > 0);
        r.getSaveButton().performClick();
        // Pressing save passes the quota gate here, and the button text switching to the saved
        // string is the evidence that the save ran.
        assertEquals(a.getString(R.string.whiteboard_result_saved), r.getSaveButton().getText().toString());
        r.getDialog().findViewById(R.id.imgbtn_wb_close).performClick();
        idle();
        // After a granted save the file outlives closing the dialog; the quota test checks the
        // opposite case.
        assertTrue(f.exists());
        return f;
    }

    @Test
    public void eachStillAndAnimatedFormatSavesToDcim() throws Exception {
        NorteMexActivity a = launch(10);
        stroke(a, 40, 60);
        stroke(a, 80, 200);
        // Read after the strokes, so the PNG dimensions are compared against the size the renderer
        // reports for this board.
        int[] size = NorteMexNative.getCanvasRenderSize();

        Bitmap png = BitmapFactory.decodeFile(saveAs(a, R.id.radio_format_draw_bg, ImageFormat.PNG, ".png").getPath());
        assertEquals(size[0], png.getWidth());
        assertEquals(size[1], png.getHeight());
        // Shifting the pixel right by 24 leaves only the alpha byte: the background variant is
        // opaque at the top-left corner, while the strokes-only variant below leaves it fully
        // transparent.
        assertEquals(0xFF, png.getPixel(0, 0) >>> 24);
        Bitmap strokesOnly = BitmapFactory.decodeFile(saveAs(a, R.id.radio_format_draw_only, ImageFormat.PNG, ".png").getPath());
        assertEquals(0, strokesOnly.getPixel(0, 0) >>> 24);

        File gif = saveAs(a, R.id.radio_format_gif, ImageFormat.GIF, ".gif");
        // Two strokes were drawn, so the animated export has one frame per stroke.
        assertEquals(2, new GifDrawable(gif.getPath()).getNumberOfFrames());
        saveAs(a, R.id.radio_format_heic, ImageFormat.HEIC, ".heic");

        // Live Photo: JPEG + XMP (MicroVideoOffset = video length) + the video after the JPEG's EOI,
        // then the vendor footer.
        byte[] jpg = Files.readAllBytes(saveAs(a, R.id.radio_format_livephoto, ImageFormat.LIVE_PHOTO, ".jpg").toPath());
        // ISO-8859-1 maps every byte to exactly one char, so indexOf positions in this string are
        // byte offsets in the file.
        String text = new String(jpg, StandardCharsets.ISO_8859_1);
        Matcher m = Pattern.compile("GCamera:MicroVideoOffset=\"(\\d+)\"").matcher(text);
        assertTrue(jpg[0] == (byte) 0xFF && jpg[1] == (byte) 0xD8 && m.find());
        // The XMP packet is well-formed XML, so readers can find the motion photo fields.
        String xmp = text.substring(text.indexOf("<x:xmpmeta"), text.indexOf("</x:xmpmeta>") + 12);
        // The parse throws on malformed XML, which fails the test; no result is needed.
        DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xmp)));
        int videoLength = Integer.parseInt(m.group(1));
        // Searching for the FF D9 end-of-image marker only after the XMP packet end skips any
        // earlier byte pair that looks the same, so the video starts at eoi + 2.
        int eoi = text.indexOf("\u00FF\u00D9", text.indexOf("<?xpacket end"));
        assertTrue(videoLength > 0);
        // Skipping exactly the declared video length past the marker must land on the trailing
        // footer, a run of spaces followed by "0:", which proves the offset matches the embedded
        // video.
        assertTrue(text.substring(eoi + 2 + videoLength).startsWith("            0:"));
    }

    @Test
    public void mp4HoldsOneSamplePerRenderedFrame() throws Exception {
        NorteMexActivity a = launch(10);
        stroke(a, 40, 60);
        stroke(a, 80, 200);
        // Clearing the low bit rounds the width down to even, and the height is 16:9 of that,
        // rounded up to even. For example, a width of 400 gives 400 * 16 / 9 = 711, which is odd,
        // so h = 712.
        int w = a.whiteboardView.getWidth() & ~1;
        int h = w * 16 / 9 + (w * 16 / 9) % 2;
        pick(a, R.id.radio_format_mp4);
        WhiteboardResultDialogFragment r = result(a);
        File mp4 = new File(r.getFilePath());
        assertEquals(ImageFormat.MP4, r.getFormat());
        assertEquals(new File(StorageUtil.getDcimPath(a)), mp4.getParentFile());
        // One stroke per frame; each sample is the frame drawn on the encoder's surface, as RGBA.
        int frame = w * h * 4;
        // Waits up to 250 rounds of 20 ms for the file to hold two frames' worth of bytes before
        // reading it.
        for (int i = 0; i < 250 && mp4.length() < 2L * frame; i++) Thread.sleep(20);
        byte[] samples = Files.readAllBytes(mp4.toPath());
        assertEquals(2 * frame, samples.length);
        // Takes the brush configs in the board's own deque order, so sample i can be re-rendered
        // from the same inputs.
        BrushInfoConfig[] configs = a.whiteboardView.getMDraPenArrayDeque().stream()
                .map(s -> s.getBrushInfo()).toArray(BrushInfoConfig[]::new);
        for (int i = 0; i < 2; i++) {
            ByteBuffer expected = ByteBuffer.allocate(frame);
            // Frame i is rendered again by the native stub at the same even size and copied out as
            // raw bytes, then compared byte for byte with the i-th sample.
            ShadowNorteMexNative.renderConfigs(configs, i, w, h, true).copyPixelsToBuffer(expected);
            assertArrayEquals(expected.array(), Arrays.copyOfRange(samples, i * frame, (i + 1) * frame));
        }
    }

    @Test
    public void grantAfterTheSheetRunsTheChosenFormat() throws Exception {
        NorteMexActivity a = launch(10);
        stroke(a, 40, 60);
        a.findViewById(R.id.tv_save).performClick();
        idle();
        // Revoking the permission after the sheet is open but before choosing makes the chosen
        // format hit the permission path instead of exporting.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(StorageUtil.getWritePermission());
        choose(a, R.id.radio_format_heic);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Robolectric records the request instead of showing a system prompt, so its request code
        // is checked here.
        assertEquals(4, shadowOf(a).getLastRequestedPermission().requestCode);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(StorageUtil.getWritePermission());
        // Robolectric never answers a permission request, so the test grants the permission and
        // calls the result method itself. The HEIC choice made before the prompt must then run.
        a.onRequestPermissionsResult(4, new String[]{StorageUtil.getWritePermission()}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(result(a).getFilePath().endsWith(".heic"));
    }

    @Test
    public void gateRefusesTheSavePastTheQuota() throws Exception {
        // No free exports and the rewarded switch off means the gate has neither quota nor an ad
        // to offer.
        NorteMexActivity a = launch(0);
        AppHelper.adRewardedEnabled = false;
        stroke(a, 40, 60);
        pick(a, R.id.radio_format_draw_bg);
        WhiteboardResultDialogFragment r = result(a);
        File png = new File(r.getFilePath());
        r.getSaveButton().performClick();
        // The refused save shows the quota toast instead of changing the button text.
        assertEquals(a.getString(R.string.gate_quota_exhausted), ShadowToast.getTextOfLatestToast());
        r.getDialog().findViewById(R.id.imgbtn_wb_close).performClick();
        idle();
        // A file left unsaved is gone once the dialog closes, unlike the granted save path.
        assertFalse(png.exists());
    }

    @Test
    public void emptyBoardToastsAndWritesNothing() {
        NorteMexActivity a = launch(10);
        // Each of these formats needs at least one stroke; on the empty board every one must show
        // the no-paints toast.
        for (int id : new int[]{R.id.radio_format_gif, R.id.radio_format_heic, R.id.radio_format_livephoto, R.id.radio_format_mp4}) {
            // Resets the toast record so each format's toast is checked on its own.
            ShadowToast.reset();
            pick(a, id);
            assertEquals(a.getString(R.string.error_no_paints_tips), ShadowToast.getTextOfLatestToast());
        }
        String[] written = new File(StorageUtil.getDcimPath(a)).list();
        // list() returns null when the directory was never created, which counts as nothing
        // written.
        assertEquals(0, written == null ? 0 : written.length);
    }
}
