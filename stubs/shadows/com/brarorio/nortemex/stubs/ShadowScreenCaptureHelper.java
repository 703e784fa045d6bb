// Stand-in for the device's screen capture (MediaProjection + VirtualDisplay + ImageReader), which
// Robolectric does not provide. A Robolectric shadow of floatview.ScreenCaptureHelper: the capture
// returns what the screen would show of the board, i.e. the stand-in renderer's current drawing
// (ShadowNorteMexNative.render) at the helper's capture size.
package com.brarorio.nortemex.stubs;

import android.graphics.Bitmap;

import com.brarorio.nortemex.floatview.ScreenCaptureHelper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(value = ScreenCaptureHelper.class, isInAndroidSdk = false)
public class ShadowScreenCaptureHelper {
    @RealObject
    private ScreenCaptureHelper realHelper;

    public static int captures;

    @Implementation
    protected Bitmap captureScreen() {
        int w = realHelper.captureWidth > 0 ? realHelper.captureWidth : ShadowNorteMexNative.canvasWidth;
        int h = realHelper.captureHeight > 0 ? realHelper.captureHeight : ShadowNorteMexNative.canvasHeight;
        captures++;
        return ShadowNorteMexNative.render(w, h, true);
    }
}
