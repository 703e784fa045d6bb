// Stand-in for the maker's native library (libnortemex) behind
// com.brarorio.nortemex.render.NativeSurfaceRender, which can't be had. A Robolectric shadow: it
// replaces the static System.loadLibrary block and keeps the surface it is handed and whether the
// preview loop runs; it renders nothing.
package com.brarorio.nortemex.stubs;

import android.view.Surface;

import com.brarorio.nortemex.render.NativeSurfaceRender;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = NativeSurfaceRender.class, isInAndroidSdk = false)
public class ShadowNativeSurfaceRender {
    public static Surface surface;
    public static boolean running;

    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected static void nativeSetSurface(Surface newSurface) {
        surface = newSurface;
    }

    @Implementation
    protected static void nativeOnStart() {
        running = true;
    }

    @Implementation
    protected static void nativeOnStop() {
        running = false;
    }
}
