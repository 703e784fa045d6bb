/*
 * Grabs one screen frame through MediaProjection as an ARGB bitmap. The image reader and virtual
 * display are created on first use and kept for later captures. The service releases them on
 * destroy, and ProjectionStopCallback releases them when projection stops. captureScreen blocks
 * with short sleeps and returns null on any failure, so callers run it on worker threads and check
 * for null.
 */
package com.brarorio.nortemex.floatview;

import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;

import java.nio.ByteBuffer;

public final class ScreenCaptureHelper {
    public FloatingWindowService service;
    public MediaProjectionManager projectionManager;
    public MediaProjection mediaProjection;

    public VirtualDisplay virtualDisplay;
    public ImageReader imageReader;

    /**
     * Set by the service from the display's real metrics, bars included.
     */
    public int captureWidth, captureHeight, captureDensityDpi;
    public ProjectionStopCallback projectionCallback;

    public final Bitmap captureScreen() {
        Image image = null;
        try {
            if (imageReader == null) {
                // RGBA_8888 frames, with at most two images held at once.
                imageReader = ImageReader.newInstance(captureWidth, captureHeight,
                        PixelFormat.RGBA_8888, 2);
            }
            // The reader is created before this check, so it can exist while there is no
            // projection.
            if (mediaProjection == null) {
                return null;
            }
            if (virtualDisplay == null) {
                virtualDisplay = mediaProjection.createVirtualDisplay("ScreenCapture",
                        captureWidth, captureHeight, captureDensityDpi,
                        DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                        imageReader.getSurface(), null, null);
                // Gives the new display time to render a first frame before reading.
                Thread.sleep(50);
            }
            int retry = 0;
            // acquireNextImage returns null when no new frame is ready; three tries 50 ms apart
            // add at most about 150 ms.
            while (image == null && retry < 3) {
                image = imageReader.acquireNextImage();
                if (image == null) {
                    Thread.sleep(50);
                    retry++;
                }
            }
            if (image == null) {
                return null;
            }
            int width = image.getWidth();
            int height = image.getHeight();

            Image.Plane[] planes = image.getPlanes();
            ByteBuffer buffer = planes[0].getBuffer();

            int pixelStride = planes[0].getPixelStride();
            int rowStride = planes[0].getRowStride();
            // Rows can be padded; for example width 1080, pixelStride 4 and rowStride 4352 leave
            // 32 bytes, which is 8 extra pixels per row.
            int horizontalPadding = rowStride - pixelStride * width;

            Bitmap bitmap = null;
            if (horizontalPadding == 0) {
                bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                // copyPixelsFromBuffer fills row by row, so the bitmap must be as wide as a padded
                // row; that is why the padded case builds 1088 px first and then crops to 1080.
                bitmap.copyPixelsFromBuffer(buffer);
            } else {
                bitmap = Bitmap.createBitmap(width + horizontalPadding / pixelStride, height,
                        Bitmap.Config.ARGB_8888);
                bitmap.copyPixelsFromBuffer(buffer);
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height);
            }
            // Closing returns the buffer to the reader; with two buffers, unclosed images would
            // soon block new frames.
            image.close();

            if (virtualDisplay != null) {
                virtualDisplay.resize(width, height, captureDensityDpi);
            }
            return bitmap;
        } catch (Exception e) {
            e.printStackTrace();
            // Also closed on failure so the reader does not run out of buffers.
            if (image != null) {
                image.close();
            }
            return null;
        }
    }
}
