/*
 * LRU bitmap cache keyed by string that weighs each entry by its byte count in whole kilobytes,
 * counting null as zero.
 */
package app.gallery;

import android.graphics.Bitmap;
import android.util.LruCache;

public final class BitmapCache extends LruCache<String, Bitmap> {

    public BitmapCache(int maxSize) {
        super(maxSize);
    }

    @Override
    public final int sizeOf(String key, Bitmap bitmap) {
        return bitmap != null ? bitmap.getByteCount() / 1024 : 0;
    }
}
