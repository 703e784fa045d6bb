/*
 * Passes surface changes to the native renderer in the loaded nortemex library. Each size or
 * format change hands over the current surface, and destruction passes null. surfaceCreated does
 * nothing, so the first surface arrives with surfaceChanged.
 */
package com.brarorio.nortemex.render;

import android.view.Surface;
import android.view.SurfaceHolder;

/**
 * Bridges SurfaceHolder lifecycle events to the native renderer in the nortemex library.
 */
public class NativeSurfaceRender implements SurfaceHolder.Callback {
    public static final int DEFAULT_MODE=0;

    @Override
    public final void surfaceCreated(SurfaceHolder holder) { }

    @Override
    public final void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        nativeSetSurface(holder.getSurface());

    }

    @Override
    public final void surfaceDestroyed(SurfaceHolder holder) {
        nativeSetSurface(null);
    }

    static {
        // Runs once when the class is initialised, so the native methods below are bound before
        // any callback can reach them.
        System.loadLibrary("nortemex");
    }

    public static native void nativeSetSurface(Surface surface);

    public static native void nativeOnStart();

    public static native void nativeOnStop();

}
