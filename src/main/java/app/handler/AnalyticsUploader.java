/*
 * Runnable with two modes chosen by kind, which each constructor fixes. The page-background
 * constructor makes run pass a bitmap, a path and the position plus one to the activity's
 * setBackgroundAndEnterAnimate. The analytics constructor makes run post a JSON body synchronously
 * through the shared Analytics OkHttp client, log and absorb any failure, and reset the shared
 * Analytics.uploading flag. Only after a successful response with a positive count does it queue a
 * follow-up DispatchTask on Analytics.executor.
 */
package app.handler;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.brarorio.nortemex.activity.NorteMexActivity;
import app.core.DispatchTask;
import analytics.Analytics;
import kotlin.jvm.internal.Ref;
import kotlin.io.CloseableKt;

import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public final class AnalyticsUploader implements Runnable {
    /**
     * 1 selects the upload path and 0 the background path; run treats any non-zero value as
     * upload.
     */
    public final int kind;
    /**
     * For uploads this is the count handed to the follow-up task; for the background path it is
     * the page position.
     */
    public final int count;
    public final String location;
    /**
     * For uploads this is the JSON string and extra is a Context; for the background path it is
     * the activity and extra is a Bitmap. run casts both by kind, so they must match it.
     */
    public final Object payload;
    public final Object extra;

    public AnalyticsUploader(int count, String url, String json, Context ctx) {
        this.kind = 1;
        this.count = count;
        this.location = url;
        this.payload = json;
        this.extra = ctx;
    }

    @Override
    public final void run() {
        int kind = this.kind;
        Object extra = this.extra;
        Object payload = this.payload;
        String location = this.location;
        int count = this.count;
        switch (kind) {
            case 0:
                {
                    NorteMexActivity activity = (NorteMexActivity) payload;
                    Bitmap bitmap = (Bitmap) extra;
                    // The position is raised by one before it is passed on; for example, position
                    // 2 is sent as 3.
                    count++;
                    activity.setBackgroundAndEnterAnimate(bitmap, location, count);
                    return;
                }
            default:
                {
                    String json = (String) payload;
                    Context context = (Context) extra;
                    AtomicBoolean uploading = Analytics.uploading;
                    // The count sits in an IntRef because the follow-up task receives this same
                    // holder. It is set to -1 on any failure, so the check after the try skips the
                    // follow-up.
                    Ref.IntRef remaining = new Ref.IntRef();
                    remaining.element = count;
                    try {
                        Request.Builder builder = new Request.Builder().url(location);
                        MediaType mediaType = Analytics.mediaType;
                        byte[] bytes = json.getBytes(java.nio.charset.StandardCharsets.UTF_8);
                        Request request = builder.post(RequestBody.create(mediaType, bytes)).build();
                        // execute blocks this thread until a response arrives or the call throws;
                        // a thrown exception lands in the outer catch.
                        Response response = Analytics.client.newCall(request).execute();
                        try {
                            if (!response.isSuccessful()) {
                                remaining.element = -1;
                                Log.d("Analytics",
                                        "\u7edf\u8ba1\u4e0a\u62a5\u672a\u6210\u529f http=" + response.code()
                                        + "\uff0c\u961f\u5217\u4fdd\u6301\u4e0d\u52a8");
                            }
                        } catch (Throwable e) {
                            // Closes the response while keeping the original exception, then
                            // rethrows it to the outer catch, which marks the upload as failed.
                            CloseableKt.closeFinally(response, e);
                            throw e;
                        }
                        response.close();
                    } catch (Throwable e) {
                        remaining.element = -1;
                        Log.d("Analytics",
                                "\u7edf\u8ba1\u4e0a\u62a5\u5f02\u5e38\uff08\u4e0d\u5f71\u54cd\u529f\u80fd\uff09\uff1a"
                                + e);
                    } finally {
                        // The shared uploading flag is reset on every path, whether the upload
                        // succeeded, got a non-success status or threw.
                        uploading.set(false);
                    }
                    // 仅在上报成功时继续执行后续任务
                    if (remaining.element > 0) {
                        // The same holder is passed on. For example, count 3 with a successful
                        // response queues a task carrying 3, while count 0 or any failure queues
                        // nothing.
                        Analytics.executor.execute(new DispatchTask(14, context, remaining));
                    }
                    return;
                }
        }
    }

    public AnalyticsUploader(NorteMexActivity activity, Bitmap bmp, String path, int pagePos) {
        this.kind = 0;
        this.payload = activity;
        this.extra = bmp;
        this.location = path;
        this.count = pagePos;
    }
}
