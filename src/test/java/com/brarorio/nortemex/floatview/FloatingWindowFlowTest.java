/*
 * Runs one capture of the floating-window service from start to finish and checks what each step
 * leaves behind. The worker step is run directly, and the main looper is idled until the result
 * view appears. The download button is then clicked, and the test waits until a new PNG shows up
 * in DCIM. Clicking the image afterwards closes the result window. Both waits mix real sleeps with
 * polling, because the work runs off the test thread.
 */
package com.brarorio.nortemex.floatview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import app.core.StorageUtil;

import com.brarorio.nortemex.R;
import com.brarorio.nortemex.stubs.ShadowNorteMexNative;
import com.brarorio.nortemex.stubs.ShadowScreenCaptureHelper;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Floating screenshot window: capture (stand-in image source), styled result window, save button. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ShadowScreenCaptureHelper.class,
        instrumentedPackages = "com.brarorio.nortemex.floatview.ScreenCaptureHelper")
public class FloatingWindowFlowTest {

    @Test
    public void captureShowsTheResultAndSaveWritesToDcim() throws Exception {
        // Reset before the service is built, so the native shadow starts this test from its reset
        // state.
        ShadowNorteMexNative.reset();
        FloatingWindowService service = Robolectric.buildService(FloatingWindowService.class).create().get();
        assertNotNull(service.floatingButton);

        // The tap's worker step: capture, style, then the result window on the main thread.
        new ServiceActionRunnable(service, 0).run();
        // Up to 50 rounds of 100 ms (about 5 s). Each round idles the main looper so the posted
        // result-window step can run, and the loop ends as soon as styledResultView is set.
        for (int i = 0; i < 50 && service.styledResultView == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        // The capture helper is shadowed through @Config, and a count of exactly one means the
        // runnable captured once.
        assertEquals(1, ShadowScreenCaptureHelper.captures);
        assertNotNull(service.styledResultView);
        assertNotNull(service.sourceBitmap);

        File dcim = new File(StorageUtil.getDcimPath(service));
        // The baseline is taken just before the click, so PNGs already in DCIM don't count. The
        // save is not posted to the main looper here, so the loop only sleeps, for up to about 5
        // s.
        int before = count(dcim);
        service.styledResultView.findViewById(R.id.btnDownload).performClick();
        for (int i = 0; i < 50 && count(dcim) == before; i++) {
            Thread.sleep(100);
        }
        assertTrue(count(dcim) > before);

        // Closing the result window leaves only the floating button.
        service.styledResultView.findViewById(R.id.styledImageView).performClick();
        // After the click on the image, styledResultView must be null again.
        assertEquals(null, service.styledResultView);
    }

    private static int count(File dir) {
        // Only files named NorteMex_*.png count. listFiles returns null when DCIM is missing or
        // not a directory, and that is read as 0.
        File[] files = dir.listFiles((d, n) -> n.startsWith("NorteMex_") && n.endsWith(".png"));
        return files == null ? 0 : files.length;
    }
}
