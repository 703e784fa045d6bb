/*
 * Paints a 20x20 red square on an 80x60 white bitmap and runs it through
 * FxAlphaProcessor.fetchAlphaMask after starting the test server. It then checks that the decoded
 * mask file has the image's size, is opaque on the subject and transparent on the background.
 */
package com.brarorio.nortemex.processor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.brarorio.nortemex.TestServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The cut-out call: the stand-in's /fx/alpha answers a mask of the image's size separating subject from flat background. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FxAlphaTest {

    @Test
    public void maskHasImageSizeAndSeparatesSubject() throws Exception {
        TestServer.start();
        Bitmap bmp = Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(0xFFFFFFFF);
        for (int y = 20; y < 40; y++) for (int x = 30; x < 50; x++) bmp.setPixel(x, y, 0xFFD32F2F);
        String path = FxAlphaProcessor.fetchAlphaMask(bmp);
        assertNotNull(path);
        Bitmap mask = BitmapFactory.decodeFile(path);
        assertEquals(80, mask.getWidth());
        assertEquals(60, mask.getHeight());
        // The unsigned shift keeps only the alpha byte. (40, 30) lies inside the square spanning x
        // 30..49 and y 20..39, while (2, 2) is plain background.
        assertEquals(0xFF, mask.getPixel(40, 30) >>> 24);
        assertEquals(0, mask.getPixel(2, 2) >>> 24);
    }
}
