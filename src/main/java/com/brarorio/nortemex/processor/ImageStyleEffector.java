package com.brarorio.nortemex.processor;

import android.graphics.Bitmap;

/**
 * Entry point the screens and the native bridge use to style one image. The work is done by
 * StyleEffectEngine.applyStyle, which reports the styled file through the callback.
 */
public final class ImageStyleEffector {
    private static final ImageStyleEffector INSTANCE = new ImageStyleEffector();

    private ImageStyleEffector() {
    }

    public static ImageStyleEffector getInstance() {
        return INSTANCE;
    }

    /**
     * styleType is the style index plus 100, as the native side expects it.
     */
    public void generateImageStyle(Bitmap bitmap, int styleType, IStyleImageCallback callback) {
        StyleEffectEngine.applyStyle(bitmap, styleType, callback);
    }

    /**
     * A null or empty path means the style could not be produced.
     */
    public interface IStyleImageCallback {
        void onImageStyle(String path);
    }
}
