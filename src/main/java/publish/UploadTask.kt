/*
 * Sends one file, plus an optional cover, to the community upload endpoint as a multipart form and
 * reports the verdict. The HTTP call blocks, so this must run off the main thread;
 * UploadUtils.submit starts it on a new thread. Whatever the outcome, it logs an analytics event
 * and posts a SaveResultRunnable with the result to the main handler.
 */
package publish

import app.util.AppHelper
import app.handlers.SaveResultRunnable
import analytics.Analytics
import analytics.AnalyticsFilter
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.Response
import org.json.JSONObject
import java.io.File

internal class UploadTask(
    private val task: File,
    private val coverFile: File?,
    private val styleTag: String,
    private val contentHash: String,
    private val callback: ResultCallback?
) : Runnable {

    override fun run() {
        var accepted = false
        var reason: String? = null
        val file = this.task
        val styleTag = this.styleTag
        val contentHash = this.contentHash

        try {
            val contentName = file.name

            val body = MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("device_hash", AppHelper.getDeviceId())
                .addFormDataPart("style_tag", styleTag)
                .addFormDataPart("content_hash", contentHash)
                .addFormDataPart(
                    "file",
                    contentName,
                    file.asRequestBody(UploadUtils.mimeTypeOf(file).toMediaTypeOrNull())
                )

            // A cover is attached only if it names an existing regular file; otherwise the upload
            // goes without it.
            if (coverFile != null && coverFile.isFile) {
                val coverName = coverFile.name
                body.addFormDataPart(
                    "cover",
                    coverName,
                    coverFile.asRequestBody("image/jpeg".toMediaTypeOrNull())
                )
            }

            val request = Request.Builder()
                .url(com.brarorio.nortemex.BuildConfig.MP_COMMUNITY_BASE + "/api/upload")
                .post(body.build())
                .build()

            val response: Response = UploadUtils.client.newCall(request).execute()

            response.use { res ->
                // An unreadable or malformed body is treated as an empty JSON object
                val json = runCatching {
                    val responseBody = res.body?.string() ?: "{}"
                    JSONObject(responseBody)
                }.getOrElse { JSONObject() }

                // Acceptance needs both a 2xx status and "accepted": true in the body, so a 200
                // with an empty or malformed body counts as rejected.
                accepted = res.isSuccessful && json.optBoolean("accepted", false)

                if (!accepted) {
                    val r = json.optString("reason", "")
                    // An empty or absent reason becomes null, which errorMessageFor maps to the
                    // generic failure message.
                    reason = if (r.isNotEmpty()) r else null
                }
            }
        } catch (err: Throwable) {
            // Network or I/O failures leave accepted false and reason null.
            err.printStackTrace()
        }

        Analytics.logEvent(
            -1,
            "upload_review",
            AnalyticsFilter.statusOf(accepted, false)
        )

        // The hash passed on is the one that was sent, not one read from the response.
        UploadUtils.mainHandler.post(
            SaveResultRunnable(this.callback, accepted, this.contentHash, reason)
        )
    }
}
