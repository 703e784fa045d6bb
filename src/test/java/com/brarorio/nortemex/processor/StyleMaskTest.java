package com.brarorio.nortemex.processor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.brarorio.nortemex.TestServer;
import com.brarorio.nortemex.stubs.ShadowNorteMexNative;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/** A style that uses a mask fetches it from the server stand-in's fx/alpha and hands it to the native call. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StyleMaskTest {

    @Test
    public void maskedStyleFetchesTheMaskAndStylesOnlyTheSubject() throws Exception {
        TestServer.start();
        Bitmap b = Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.WHITE);
        for (int y = 20; y < 40; y++) for (int x = 30; x < 50; x++) b.setPixel(x, y, Color.RED);
        String[] got = new String[1];
        // Type 105 (style 5) is one the renderer stand-in marks as masked.
        ImageStyleEffector.getInstance().generateImageStyle(b, 105, path -> got[0] = path);

        String mask = ShadowNorteMexNative.lastMaskPath;
        assertTrue(mask, mask.contains("/fx/alpha_") && new File(mask).exists());
        Bitmap out = BitmapFactory.decodeFile(got[0]);
        assertEquals(Color.WHITE, out.getPixel(2, 2));
        assertTrue(Integer.toHexString(out.getPixel(40, 30)), out.getPixel(40, 30) != Color.RED);
    }
}
