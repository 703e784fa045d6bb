/*
 * Exercises the board's export pieces one at a time, without the save flow. Hand-built stroke
 * deques are rendered into a GIF or HEIC file on a background thread, the motion-photo embedder is
 * fed a tiny JPEG and MP4, and the format sheet and result dialog are shown in a plain
 * AppCompatActivity. offMain carries any exception from the worker thread back to the test thread,
 * so a failure inside an encoder fails the test.
 */
package app.livephoto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Bundle;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

import app.nortemex.handler.ProgressCallback;
import com.brarorio.nortemex.R;
import com.brarorio.nortemex.activity.NorteMexActivity;
import com.brarorio.nortemex.paint.BrushInfoConfig;
import com.brarorio.nortemex.stubs.ShadowNorteMexNative;
import com.brarorio.nortemex.widget.dialog.GifSettingsDialogFragment;
import com.brarorio.nortemex.widget.dialog.WhiteboardResultDialogFragment;

import kotlin.jvm.internal.Ref;
import livephoto.MotionPhotoEmbedder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayDeque;

import pl.droidsonroids.gif.GifDrawable;
import stroke.BrushStroke;

/**
 * Board export chain pieces that run without MediaCodec: GIF and HEIC from strokes through the
 * renderer/encoder stand-ins, the motion-photo embedder, the format sheet and the result dialog.
 * (Progress goes to an un-created board activity; the encoders run off the main thread as in
 * ExportRunnable2, and the main looper is not idled, so no UI step runs.)
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BoardExportTest {

    /**
     * Each stroke is one three-vertex triangle (x,y pairs in six floats), shifted 0.1 in x per
     * index, with an opaque red color. push adds at the head, so the last stroke built comes first
     * in the deque.
     */
    private static ArrayDeque<BrushStroke> strokes(int n) {
        ShadowNorteMexNative.reset();
        ArrayDeque<BrushStroke> deque = new ArrayDeque<>();
        for (int k = 0; k < n; k++) {
            BrushInfoConfig cfg = new BrushInfoConfig();
            cfg.points = new float[]{-0.5f + k * 0.1f, 0.5f, 0f, 0f, 0.5f, -0.5f};
            cfg.vertexCount = 3;
            cfg.currColorInt = 0xFFFF0000;
            BrushStroke s = new BrushStroke();
            s.brushConfig = cfg;
            deque.push(s);
        }
        return deque;
    }

    private static void offMain(Runnable r) throws Exception {
        // A one-slot array lets the lambda hand back what it caught, since it cannot assign a
        // local.
        Throwable[] err = new Throwable[1];
        Thread t = new Thread(() -> {
            try {
                r.run();
            } catch (Throwable e) {
                err[0] = e;
            }
        });
        t.start();
        // Waits at most 30 seconds for the worker before checking what it caught.
        t.join(30000);
        if (err[0] != null) throw new AssertionError(err[0]);
    }

    @Test
    public void gifHasOneFramePerStroke() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        // Built but not created; it only serves as the activity ProgressCallback reports to.
        NorteMexActivity act = Robolectric.buildActivity(NorteMexActivity.class).get();
        File out = new File(ctx.getCacheDir(), "1700000000001.gif");
        // The Kotlin ObjectRef holds the output path for ProgressCallback, set to the same file
        // the exporter writes.
        Ref.ObjectRef holder = new Ref.ObjectRef();
        holder.element = out.getPath();
        ArrayDeque<BrushStroke> deque = strokes(3);
        offMain(() -> GifFrameBuilder.buildGifFrames(out.getPath(), deque, ctx, new ProgressCallback(act, holder, 1)));
        assertTrue(out.length() > 0);
        // Three strokes give three GIF frames.
        assertEquals(3, new GifDrawable(out.getPath()).getNumberOfFrames());
    }

    @Test
    public void heicIsWritten() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        NorteMexActivity act = Robolectric.buildActivity(NorteMexActivity.class).get();
        File out = new File(ctx.getCacheDir(), "1700000000002.heic");
        Ref.ObjectRef holder = new Ref.ObjectRef();
        holder.element = out.getPath();
        ArrayDeque<BrushStroke> deque = strokes(2);
        offMain(() -> HeicExporter.encodeHeic(out.getPath(), deque, ctx, new ProgressCallback(act, holder, 0)));
        assertTrue(out.length() > 0);
    }

    @Test
    public void embedderAppendsVideoAndXmp() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        File jpg = new File(ctx.getCacheDir(), "e.jpg");
        File mp4 = new File(ctx.getCacheDir(), "e.mp4");
        // An eight-byte ISO media box header, a size of 8 followed by the type ftyp, is enough for
        // the embedder to append.
        byte[] video = {0, 0, 0, 8, 'f', 't', 'y', 'p'};
        try (FileOutputStream o = new FileOutputStream(jpg)) {
            // A minimal JPEG: start-of-image FF D8, two payload bytes, end-of-image FF D9.
            o.write(new byte[]{(byte) 0xFF, (byte) 0xD8, 1, 2, (byte) 0xFF, (byte) 0xD9});
        }
        try (FileOutputStream o = new FileOutputStream(mp4)) {
            o.write(video);
        }
        assertTrue(MotionPhotoEmbedder.embedVideo(jpg.getPath(), mp4.getPath(), 1000L, false, 24));
        byte[] all = Files.readAllBytes(jpg.toPath());
        String text = new String(all, "ISO-8859-1");
        // The XMP namespace URI in the result shows that an XMP packet was written into the JPEG.
        assertTrue(text.contains("http://ns.adobe.com/xap/1.0/"));
        // The video length, 8, appears as text, as the offset field does in the full export.
        assertTrue(text.contains(String.valueOf(video.length)));
        // The final bytes of the file equal the video, so it was appended after the JPEG data.
        for (int i = 0; i < video.length; i++) assertEquals(video[i], all[all.length - video.length + i]);
    }

    @Test
    public void formatSheetReportsMp4AsFive() {
        AppCompatActivity act = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        act.setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light);
        GifSettingsDialogFragment sheet = new GifSettingsDialogFragment();
        int[] got = {-1};
        // The callback receives the chosen format as an int; the test keeps it in a one-slot
        // array.
        sheet.callback = f -> got[0] = f;
        sheet.show(act.getSupportFragmentManager(), "s");
        shadowOf(Looper.getMainLooper()).idle();
        sheet.formatGroup.check(R.id.radio_format_mp4);
        sheet.getDialog().findViewById(R.id.btn_neutral).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The MP4 radio maps to 5.
        assertEquals(5, got[0]);
    }

    @Test
    public void resultDialogShowsTheGif() throws Exception {
        AppCompatActivity act = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        act.setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light);
        File gif = new File(act.getCacheDir(), "r.gif");
        java.util.ArrayList<android.graphics.Bitmap> frames = new java.util.ArrayList<>();
        for (int i = 0; i < 3; i++) {
            android.graphics.Bitmap b = android.graphics.Bitmap.createBitmap(16, 8, android.graphics.Bitmap.Config.ARGB_8888);
            // Each frame gets a different red level: i * 80 shifted into the red byte gives 0, 80
            // and 160, so frame 2 is 0xFFA00000.
            b.eraseColor(0xFF000000 | (i * 80 << 16));
            frames.add(b);
        }
        // Writes a three-frame GIF with a 50 delay per frame.
        app.util.AppHelper.Companion.saveGif(gif.getPath(), frames, new int[]{50, 50, 50}, (a, b) -> null);
        WhiteboardResultDialogFragment dialog = new WhiteboardResultDialogFragment();
        Bundle args = new Bundle();
        args.putString("path", gif.getPath());
        // The dialog reads its file from "path" and its format from "kind".
        args.putString("kind", "GIF");
        dialog.setArguments(args);
        dialog.show(act.getSupportFragmentManager(), "r");
        shadowOf(Looper.getMainLooper()).idle();
        // A GIF result is previewed as an animated GifDrawable holding all three frames.
        assertTrue(dialog.getPreviewImage().getDrawable() instanceof GifDrawable);
        assertEquals(3, ((GifDrawable) dialog.getPreviewImage().getDrawable()).getNumberOfFrames());
    }
}
