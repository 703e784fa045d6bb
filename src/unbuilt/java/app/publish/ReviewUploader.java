/*
 * Background task that posts a multipart form to the upload endpoint and reads a JSON verdict from
 * the response. It records the outcome in analytics and posts a PendingAction to the main handler.
 * The form holds the device hash, the style tag, the content hash, the media file and an optional
 * cover. The callback is posted on every path, including a network or parse failure.
 */
package app.publish;

import java.io.File;

import app.ads.ipc.DeviceInfo;
import app.analytics.Analytics;
import app.analytics.AnalyticsEvents;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONObject;

public final class ReviewUploader implements Runnable {

    public final String styleTag;
    public final String contentHash;
    public final File file;
    public final File coverFile;
    public final ResultCallback callback;

    public ReviewUploader(File file, File coverFile, String styleTag, String contentHash, ResultCallback callback) {
        this.styleTag = styleTag;
        this.contentHash = contentHash;
        this.file = file;
        this.coverFile = coverFile;
        this.callback = callback;
    }

    @Override
    public final void run() {
        String styleTag = this.styleTag;
        k5.g.e("$styleTag", styleTag);
        String contentHash = this.contentHash;
        k5.g.e("$contentHash", contentHash);
        File file = this.file;
        k5.g.e("$file", file);
        // These defaults survive any exception, so a failure is reported as not accepted with no
        // reason.
        boolean accepted = false;
        String reason = null;
        try {
            String deviceHash = DeviceInfo.deviceHash();
            MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM)
                    .addFormDataPart("device_hash", deviceHash)
                    .addFormDataPart("style_tag", styleTag)
                    .addFormDataPart("content_hash", contentHash);
            String name = file.getName();
            OkHttpClient okHttpClient = ImageUploader.httpClient;
            RequestBody fileBody = RequestBody.create(MediaType.parse(ImageUploader.mimeTypeOf(file)), file);
            builder = builder.addFormDataPart("file", name, fileBody);
            File cover = this.coverFile;
            // The cover is optional and is attached only when it is an existing regular file; it
            // is always labelled image/jpeg.
            if (cover != null && cover.isFile()) {
                RequestBody coverBody = RequestBody.create(MediaType.parse("image/jpeg"), cover);
                builder.addFormDataPart("cover", cover.getName(), coverBody);
            }
            MultipartBody body = builder.build();
            Request request = new Request.Builder().url("https://sg.service.example/mpc/api/upload").post(body)
                    .build();
            // execute blocks until the response arrives, so this must not run on the main thread.
            Response response = ImageUploader.httpClient.newCall(request).execute();
            try {
                JSONObject jsonObject;
                try {
                    ResponseBody responseBody = response.body();
                    String bodyText = responseBody != null ? responseBody.string() : null;
                    // An empty or missing body becomes "{}", and unparsable text falls back to an
                    // empty object; both leave accepted false.
                    jsonObject = new JSONObject(bodyText == null ? "{}" : bodyText);
                } catch (Throwable parseError) {
                    jsonObject = new JSONObject();
                }
                // Both an HTTP success status and "accepted": true are required. For example, 200
                // with {"accepted":false,"reason":"rate_limit"} gives reason rate_limit.
                accepted = response.isSuccessful() && jsonObject.optBoolean("accepted", false);
                if (!accepted) {
                    String optString = jsonObject.optString("reason", "");
                    k5.g.b(optString);
                    // An empty reason string leaves reason null, so
                    // ImageUploader.uploadErrorMessage falls to its generic message.
                    if (optString.length() > 0) {
                        reason = optString;
                    }
                }
            } catch (Throwable responseError) {
                w5.b_2.e(response, responseError);
                throw responseError;
            }
            response.close();
        } catch (Throwable e) {
            e.printStackTrace();
        }
        // Tracked after the request finishes, whatever the outcome.
        Analytics.track("upload_review", -1, AnalyticsEvents.resultOf(accepted, false));
        // Posting to the main handler delivers the callback on the UI thread with the final
        // values.
        ImageUploader.mainHandler.post(new PendingAction(this.callback, accepted, contentHash, reason));
    }
}
