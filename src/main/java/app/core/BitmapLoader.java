/*
 * Decodes images from content URIs or file paths, and shows file images in an ImageView through
 * one shared in-memory cache keyed by path. loadBitmapFromUri opens the URI twice: once to read
 * the EXIF orientation and once to decode the full bitmap, which is then rotated if needed.
 * displayImage checks the cache first and decodes and stores only on a miss. The two static
 * decoders bypass the cache.
 */
package app.core;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.ImageView;

import java.io.File;
import java.io.InputStream;

/**
 * Loads bitmaps with EXIF-orientation correction and an in-memory LRU cache.
 */
public final class BitmapLoader {

    public static final BitmapLoader INSTANCE = new BitmapLoader();

    public final BitmapLruCache cache;

    public BitmapLoader() {
        // Cache capacity in KB: 1/16 of the maximum heap.
        int memClass = (int) (Runtime.getRuntime().maxMemory() / 1024L) / 16;
        // With a 256 MB max heap this is 262144 KB / 16 = 16384 KB, measured in the same KB units
        // that BitmapLruCache.sizeOf returns.
        cache = new BitmapLruCache(memClass);
    }

    /**
     * Reads a bitmap from a content/file URI and rotates it per the EXIF orientation.
     *
     * @return the decoded bitmap, or null if it could not be read
     */
    public static Bitmap loadBitmapFromUri(ContentResolver resolver, Uri uri) {
        // Rotation stays 0 if the EXIF read fails or the tag is normal, mirrored or absent; only
        // the three pure rotations are applied.
        int rotation = 0;
        try (InputStream input = resolver.openInputStream(uri)) {
            ExifInterface exif = new ExifInterface(input);
            switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90: rotation = 90; break;
                case ExifInterface.ORIENTATION_ROTATE_180: rotation = 180; break;
                case ExifInterface.ORIENTATION_ROTATE_270: rotation = 270; break;
            }
        } catch (Exception ignored) {
        }
        try {
            Bitmap bitmap = MediaStore.Images.Media.getBitmap(resolver, uri);
            if (rotation != 0) {
                Matrix matrix = new Matrix();
                matrix.postRotate(rotation);
                // The result is a filtered, rotated copy; for 90 or 270 degrees its width and
                // height are swapped.
                return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            }
            return bitmap;
        } catch (Exception e) {
            // Any exception from decoding or rotating makes the result null.
            return null;
        }
    }

    public static Bitmap decodeFromPath(String path) {
        if (path == null || path.isEmpty()) {
            return null;
        }
        File file = new File(path);
        if (!file.exists()) {
            return null;
        }
        return BitmapFactory.decodeFile(file.getAbsolutePath());
    }

    public final void displayImage(ImageView view, String path) {
        if (path == null || path.isEmpty()) {
            return;
        }
        File file = new File(path);
        if (!file.exists()) {
            return;
        }

        // A hit on the raw path string skips decoding, whatever the file now holds on disk.
        Bitmap cached = cache.get(path);
        if (cached != null) {
            view.setImageBitmap(cached);
            return;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
        if (bitmap != null) {
            cache.put(path, bitmap);
        }
        // When decoding fails the view gets null, which clears any image it showed before.
        view.setImageBitmap(bitmap);
    }
}
