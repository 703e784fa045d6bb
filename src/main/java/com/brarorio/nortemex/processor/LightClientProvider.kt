/*
 * Supplies an OkHttpClient with 5 s connect, 25 s read and 15 s write timeouts; FxAlphaProcessor
 * builds it lazily once.
 */
package com.brarorio.nortemex.processor

import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient

object LightClientProvider : Function0<OkHttpClient> {
    override fun invoke(): OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(5, TimeUnit.SECONDS)
        .readTimeout(25, TimeUnit.SECONDS)
        .writeTimeout(15, TimeUnit.SECONDS)
        .build()
}
