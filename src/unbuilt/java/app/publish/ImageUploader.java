/*
 * Static helpers that prepare media for upload and start a review submission. compressToUpload
 * downsamples an image, writes it as a JPEG in the cache directory and pairs the file with its
 * SHA-256 hex string. submitForReview either reports failure at once on the main thread when
 * uploads are disabled, or runs ReviewUploader on a new thread. ReviewUploader uses the shared
 * httpClient here and posts its result through mainHandler.
 */
package app.publish;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import app.analytics.Analytics;
import app.analytics.AnalyticsEvents;
import app.dispatch.TaskRunnable2;
import com.brarorio.nortemex.R;
import com.brarorio.nortemex.data.AppContextHolder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.MessageDigest;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

public final class ImageUploader {

    /**
     * Shared by every upload: 10 s to connect, 60 s to write the request body, 30 s to read the
     * response.
     */
    public static final OkHttpClient httpClient;
    /**
     * Bound to the main looper so that result callbacks run on the UI thread.
     */
    public static final Handler mainHandler;

    static {
        OkHttpClient.Builder connectTimeout = new OkHttpClient.Builder().connectTimeout(10, TimeUnit.SECONDS);
        TimeUnit unit = TimeUnit.SECONDS;
        httpClient = connectTimeout.writeTimeout(60, unit).readTimeout(30, unit).build();
        mainHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Reads the file in 8 KB chunks, so memory use does not grow with file size. Any failure,
     * including a missing file, returns an empty string instead of throwing.
     */
    public static String sha256Of(File file) {
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
            FileInputStream fileInputStream = new FileInputStream(file);
            try {
                byte[] buffer = new byte[8192];
                while (true) {
                    int read = fileInputStream.read(buffer);
                    if (read == -1) {
                        break;
                    }
                    messageDigest.update(buffer, 0, read);
                }
            } catch (Throwable readError) {
                w5.b_2.e(fileInputStream, readError);
                throw readError;
            }
            fileInputStream.close();
            byte[] digest = messageDigest.digest();
            k5.g.d("digest(...)", digest);
            return y4.f_2.Z(digest, HexFormatter.HEX_FORMAT_B);
        } catch (Throwable e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Maps a server rejection reason to a string resource. Any value other than the two known
     * codes gets the generic upload_failed message.
     */
    public static int uploadErrorMessage(String reason) {
        if (k5.g.a(reason, "rate_limit")) {
            return R.string.upload_rate_limited;
        }
        if (k5.g.a(reason, "too_large_video")) {
            return R.string.upload_video_too_large;
        }
        return R.string.upload_failed;
    }

    public static String mimeTypeOf(File file) {
        k5.g.e("<this>", file);
        String name = file.getName();
        k5.g.d("getName(...)", name);
        // The extension is lowercased, so "PHOTO.PNG" maps to image/png.
        String lowerCase = r5.d_2.h0(name, '.', "").toLowerCase(Locale.ROOT);
        k5.g.d("toLowerCase(...)", lowerCase);
        switch (lowerCase) {
            case "gif":
                return "image/gif";
            case "mp4":
                return "video/mp4";
            case "png":
                return "image/png";
            case "webp":
                return "image/webp";
            default:
                break;
        }
        // Any extension not matched above is sent as JPEG.
        return "image/jpeg";
    }

    public static x4.b_2 compressToUpload(String sourcePath) {
        k5.g.e("sourcePath", sourcePath);
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // The first decode only fills in the dimensions without allocating pixels, so huge
            // images can be measured cheaply.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(sourcePath, options);
            int width = options.outWidth;
            // A width or height of zero or less means the file could not be decoded as an image.
            if (width <= 0) {
                return null;
            }
            int height = options.outHeight;
            if (height <= 0) {
                return null;
            }
            int sampleSize = 1;
            // Doubles the power-of-two sample size until the longer side fits in 2048. For a
            // 5000x3000 image: 5000 gives 2, 2500 gives 4, then 1250 stops, so it decodes at about
            // 1250x750.
            for (int max = Math.max(width, height) / 1; max > 2048; max /= 2) {
                sampleSize *= 2;
            }
            BitmapFactory.Options sampledOptions = new BitmapFactory.Options();
            sampledOptions.inSampleSize = sampleSize;
            Bitmap bitmap = BitmapFactory.decodeFile(sourcePath, sampledOptions);
            if (bitmap == null) {
                return null;
            }
            // The millisecond timestamp gives each call its own cache file name.
            File file = new File(AppContextHolder.context.getCacheDir(), "upload_" + System.currentTimeMillis() + ".jpg");
            FileOutputStream fileOutputStream = new FileOutputStream(file);
            try {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 85, fileOutputStream);
            } catch (Throwable writeError) {
                w5.b_2.e(fileOutputStream, writeError);
                throw writeError;
            }
            fileOutputStream.close();
            // Frees the pixel memory once the JPEG is written; the bitmap is not used after this.
            bitmap.recycle();
            // The hash is computed from the compressed file, which is the file that is uploaded.
            return new x4.b_2(file, sha256Of(file));
        } catch (Throwable e) {
            e.printStackTrace();
            // Any failure, such as running out of memory or a write error, yields null rather than
            // a partial result.
            return null;
        }
    }

    public static void submitForReview(File file, File coverFile, String styleTag, String contentHash, ResultCallback resultCallback) {
        k5.g.e("file", file);
        k5.g.e("styleTag", styleTag);
        k5.g.e("contentHash", contentHash);
        OkHttpClient client = PublishConfig.httpClient;
        // When uploads are off, no request is made. The failure is recorded and the callback is
        // still delivered on the main thread.
        if (!PublishConfig.uploadEnabled) {
            List list = AnalyticsEvents.events;
            Analytics.track("upload_review", -1, "fail");
            mainHandler.post(new TaskRunnable2(9, resultCallback));
        } else {
            // ReviewUploader makes a blocking network call, so it runs on its own thread.
            new Thread(new ReviewUploader(file, coverFile, styleTag, contentHash, resultCallback)).start();
        }
    }
}
