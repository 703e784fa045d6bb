/*
 * LRU bitmap cache whose capacity and entry sizes are both in KB; sizeOf rounds each bitmap's byte
 * count down, so 1,000,000 bytes counts as 976 KB.
 */
package app.core;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * 位图 LRU 缓存，条目大小按 KB 计。
 */
public final class BitmapLruCache extends LruCache<String, Bitmap> {
    public BitmapLruCache(int maxSize) {
        super(maxSize);
    }

    @Override
    public final int sizeOf(String key, Bitmap bitmap) {
        return bitmap != null ? bitmap.getByteCount() / 1024 : 0;
    }
}
