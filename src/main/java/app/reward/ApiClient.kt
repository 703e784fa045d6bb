/*
 * Sends requests through one shared OkHttp client that is pinned to one host's certificate. Each
 * response comes back as its status code plus its body parsed as JSON. execute2 blocks the calling
 * thread.
 */
package app.reward

import app.core.ApiResult
import okhttp3.CertificatePinner
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import java.io.IOException
import java.util.concurrent.TimeUnit

object ApiClient {

    init {
        checkNotNull("application/json; charset=utf-8".toMediaTypeOrNull())
    }

    val client: OkHttpClient = OkHttpClient.Builder()
        .certificatePinner(CertificatePinner.Builder()
            .add("203.0.113.10", "sha256/163ys7jkZrH7oWGUAl+eFtoxllaiNNfP+0Zv8hHOXBI=")
            .build())
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(12, TimeUnit.SECONDS)
        .retryOnConnectionFailure(false)
        .build()

    @Throws(IOException::class)
    fun execute2(req: Request): ApiResult {
        client.newCall(req).execute().use { resp ->
            val bodyStr = resp.body?.string() ?: "{}"
            // A missing body parses as an empty object; a body that is not JSON gives a null json,
            // and the status code is still returned.
            val json = try { JSONObject(bodyStr) } catch (_: Throwable) { null }
            return ApiResult(resp.code, json)
        }
    }
}
