/*
 * Runs one of two jobs, set by the constructor used. With an activity and a bitmap, it passes the
 * bitmap to the activity's background-then-animate step with the next index. With a context and a
 * body, it posts that body to the URL in callback. The upload's result lives in an int ref that
 * starts at index and becomes -1 on a failed reply or any throwable; only a positive value
 * schedules a follow-up task.
 */
package app.nortemex.handler

import android.content.Context
import android.graphics.Bitmap
import com.brarorio.nortemex.activity.NorteMexActivity
import kotlin.jvm.internal.Ref
import okhttp3.Request
import okhttp3.RequestBody

class AnalyticsUploadRunnable private constructor(
    private val type: Int,
    private val index: Int,
    private val callback: String,
    private val widget: Any,
    private val data: Any
) : Runnable {
    /**
     * For uploads the body goes in the widget slot and the context goes in the data slot.
     */
    constructor(context: Context, index: Int, callback: String, body: String) : this(1, index, callback, body, context)
    constructor(activity: NorteMexActivity, bitmap: Bitmap, callback: String, index: Int) : this(0, index, callback, activity, bitmap)

    override fun run() {
        when (type) {
            0 -> (widget as NorteMexActivity).applyBackgroundThenAnimate(data as Bitmap, callback, index + 1)
            else -> {
                val body = widget as String
                val context = data as Context
                val uploading = analytics.Analytics.uploading
                val succeeded = Ref.IntRef().apply { element = index }
                try {
                    val request = Request.Builder()
                        .url(callback)
                        .post(RequestBody.create(analytics.Analytics.mediaType, body.toByteArray(Charsets.UTF_8)))
                        .build()
                    analytics.Analytics.httpClient.newCall(request).execute().use { resp ->
                        if (!resp.isSuccessful) {
                            succeeded.element = -1
                            android.util.Log.d("Analytics", "统计上报未成功 http=${resp.code()}，队列保持不动")
                        }
                    }
                } catch (e: Throwable) {
                    succeeded.element = -1
                    android.util.Log.d("Analytics", "统计上报异常（不影响功能）：$e")
                } finally {
                    // Cleared on every outcome, thrown errors included.
                    uploading.set(false)
                }
                // Example: index 3 with a successful reply keeps 3 and dispatches the task; index
                // 0, or any failure, dispatches nothing.
                if (succeeded.element > 0) {
                    analytics.Analytics.executor.execute(app.core.DispatchTask(14, context, succeeded))
                }
            }
        }
    }
}
