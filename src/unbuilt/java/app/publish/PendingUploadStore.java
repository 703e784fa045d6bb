/*
 * Keeps the pending-review submissions as a JSON array in pending_uploads.json under the files
 * directory, with one JPEG thumbnail per entry under pending_thumbs. savePendingThumb appends an
 * entry marked reviewing. updateStatus drops approved or public entries and marks rejected ones,
 * and loadActive prunes entries older than a week. Each of these does a full read-modify-write
 * through readPendingUploads and writePendingUploads. Every public method is synchronized on the
 * single instance, so these rewrites do not interleave within the process.
 */
package app.publish;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import androidx.annotation.NonNull;

import com.brarorio.nortemex.data.AppContextHolder;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 待审队列持久化到 internal filesDir/pending_uploads.json。
 * <p>
 * 每条记录只存缩略图路径与元数据；缩略图由源图缩放至长边 600px 后单独保存。
 * </p>
 */
public final class PendingUploadStore {

    /**
     * The constructor is private, so this instance is the one lock that serializes access to the
     * file.
     */
    public static final PendingUploadStore INSTANCE = new PendingUploadStore();

    private PendingUploadStore() {}

    /** 缩略图最大边长（px）。 */
    private static final float THUMB_MAX_SIZE = 600.0f;

    /**
     * 提交待审后写入队列：把源图缩放保存为缩略图，并追加一条 reviewing 状态的记录。失败只打印，不抛出。
     */
    public final synchronized void savePendingThumb(
            @NonNull String sourcePath,
            @NonNull String styleTag,
            @NonNull String contentHash
    ) {
        try {
            Bitmap original = BitmapFactory.decodeFile(sourcePath);
            // A missing or undecodable source gives a null bitmap, and then neither a thumbnail
            // nor an entry is written.
            if (original == null) return;

            // 已经是合适尺寸就不重复缩放。
            float scale = THUMB_MAX_SIZE / Math.max(original.getWidth(), original.getHeight());
            // The longer side is fitted to 600 px: a 1200x800 image gets 0.5 and becomes 600x400,
            // while a 500x300 image gets 1.2 and is kept as is.
            Bitmap compressed = scale < 1.0f
                    ? Bitmap.createScaledBitmap(original,
                            (int) (original.getWidth() * scale),
                            (int) (original.getHeight() * scale), true)
                    : original;

            // 存储到 filesDir/pending_thumbs/ 目录，每个缩略图独立文件（避免大 JSON）。
            String thumbId = String.valueOf(System.currentTimeMillis());
            File thumbDir = new File(AppContextHolder.appContext.getFilesDir(), "pending_thumbs");
            if (!thumbDir.exists()) thumbDir.mkdirs();
            File thumbFile = new File(thumbDir, thumbId + ".jpg");

            try (FileOutputStream fos = new FileOutputStream(thumbFile)) {
                compressed.compress(Bitmap.CompressFormat.JPEG, 80, fos);
            }
            // Only a scaled copy is recycled here; the decoded original is not.
            if (compressed != original) compressed.recycle();

            // 追加到 pending_uploads.json（不含 bitmaps，只存缩略图路径与元数据）。
            JSONArray arr = readPendingUploads();
            JSONObject obj = new JSONObject();
            obj.put("id", thumbId);
            obj.put("thumb", thumbFile.getAbsolutePath());
            obj.put("style_tag", styleTag);
            obj.put("content_hash", contentHash);
            // loadActive reads submit_time back for the one-week expiry.
            obj.put("submit_time", System.currentTimeMillis());
            obj.put("status", "reviewing");
            arr.put(obj);
            writePendingUploads(arr);

        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /** 更新待审条目状态。 */
    public final synchronized void updateStatus(@NonNull String contentHash, @NonNull String status) throws JSONException {
        // Rebuilds the array rather than editing it in place. A matched entry is dropped for
        // approved or public, rewritten for rejected, and kept unchanged for any other status.
        // Every entry with this hash is affected, not just the first.
        JSONArray arr = readPendingUploads();
        JSONArray updated = new JSONArray();
        for (int i = 0; i < arr.length(); i++) {
            JSONObject obj = arr.getJSONObject(i);
            if (obj.optString("content_hash").equals(contentHash)) {
                switch (status) {
                    case "approved":
                    case "public":
                        // 入库/公开后删除缩略图，清理待审队列。
                        new File(obj.optString("thumb")).delete();
                        // continue skips the put below, and that is what removes the entry from
                        // the rewritten file.
                        continue;
                    case "rejected":
                        obj.put("status", "rejected");
                        break;
                    default:
                        break;
                }
            }
            updated.put(obj);
        }
        writePendingUploads(updated);
    }

    /** 读取待审队列，超过一周的条目连同缩略图一并清理。 */
    public final synchronized @NonNull ArrayList<JSONObject> loadActive() {
        JSONArray arr = readPendingUploads();
        // 7 × 24 × 60 × 60 × 1000 = 604,800,000 ms; the L suffix keeps the arithmetic in long.
        long weekMs = 7 * 24 * 60 * 60 * 1000L;
        long now = System.currentTimeMillis();
        ArrayList<JSONObject> active = new ArrayList<>();
        JSONArray keep = new JSONArray();
        for (int i = 0; i < arr.length(); i++) {
            try {
                JSONObject obj = arr.getJSONObject(i);
                // A missing submit_time reads as 0, so such an entry is always past the week and
                // gets dropped.
                long submitTime = obj.optLong("submit_time");
                if (now - submitTime > weekMs) {
                    // 超过一周的自动丢弃。
                    new File(obj.optString("thumb")).delete();
                    continue;
                }
                keep.put(obj);
                active.add(obj);
            } catch (JSONException e) {
                throw sneakyThrow(e);
            }
        }
        // The file is rewritten only when something expired, so the common path does no write.
        if (keep.length() != arr.length()) {
            writePendingUploads(keep);
        }
        return active;
    }

    public final synchronized @NonNull JSONArray readPendingUploads() {
        try {
            File f = new File(AppContextHolder.appContext.getFilesDir(), "pending_uploads.json");
            if (!f.exists()) return new JSONArray();
            // A missing, unreadable or malformed file comes back as an empty array, so callers get
            // no exception from here.
            return new JSONArray(h5.k_2.o0(f));
        } catch (Throwable t) {
            return new JSONArray();
        }
    }

    public final synchronized void writePendingUploads(@NonNull JSONArray arr) {
        try {
            File f = new File(AppContextHolder.appContext.getFilesDir(), "pending_uploads.json");
            // Write failures are only printed, so a caller's change can be lost without any
            // notice.
            h5.k_2.q0(f, arr.toString());
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /** 不声明受检异常地原样抛出。 */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast lets loadActive rethrow a JSONException without declaring it.
        throw (T) thrown;
    }
}
