/*
 * Decodes images into bitmaps either from a content URI with its EXIF rotation applied, or from a
 * file path. The single INSTANCE owns a memory cache, which showImage uses before decoding and
 * fills after decoding. The two static decoders bypass that cache.
 */
package app.gallery;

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

public final class BitmapLoader {

    public static final BitmapLoader INSTANCE = new BitmapLoader();

    public final BitmapCache cache;

    public BitmapLoader() {
        int maxKb = (int) (Runtime.getRuntime().maxMemory() / 1024);
        // The budget is one sixteenth of the maximum heap, in KB to match BitmapCache's sizing;
        // for example, a 256 MB heap gives 262144 KB / 16 = 16384 KB.
        cache = new BitmapCache(maxKb / 16);
    }

    
    public static Bitmap loadRotatedBitmap(ContentResolver cr, Uri uri) {
        // If the orientation can't be read, or is any value other than the three rotations, angle
        // stays 0 and the bitmap is returned unrotated.
        int angle = 0;
        try (InputStream is = cr.openInputStream(uri)) {
            ExifInterface exif = new ExifInterface(is);
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90: angle = 90; break;
                case ExifInterface.ORIENTATION_ROTATE_180: angle = 180; break;
                case ExifInterface.ORIENTATION_ROTATE_270: angle = 270; break;
            }
        } catch (Exception ignored) {
        }
        try {
            // The URI is opened a second time because the EXIF stream above has already been
            // consumed and closed.
            Bitmap bitmap = MediaStore.Images.Media.getBitmap(cr, uri);
            if (angle != 0) {
                Matrix matrix = new Matrix();
                matrix.postRotate(angle);
                // Smoothing filter on; for the 90 and 270 cases the new bitmap has its width and
                // height swapped.
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            }
            return bitmap;
        } catch (Exception e) {
            return null;
        }
    }

    
    public static Bitmap decodeFile(String path) {
        if (path == null || path.isEmpty()) return null;
        File f = new File(path);
        if (!f.exists()) return null;
        return BitmapFactory.decodeFile(f.getAbsolutePath());
    }

    
    public void showImage(ImageView imageView, String path) {
        if (path == null || path.isEmpty()) return;
        File f = new File(path);
        if (!f.exists()) return;
        // The raw path string is the key, so one file reached through two different path strings
        // is decoded and cached twice.
        Bitmap bitmap = cache.get(path);
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
            return;
        }
        bitmap = BitmapFactory.decodeFile(f.getAbsolutePath());
        // A failed decode isn't cached, and the view is then given null, which clears it.
        if (bitmap != null) cache.put(path, bitmap);
        imageView.setImageBitmap(bitmap);
    }
}
