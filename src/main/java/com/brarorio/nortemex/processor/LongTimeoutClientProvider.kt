/*
 * Supplies an OkHttpClient with a 5 s connect, 150 s read and 60 s write timeout; GifExporter
 * builds it lazily once.
 */
package com.brarorio.nortemex.processor

import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient

object LongTimeoutClientProvider : Function0<OkHttpClient> {
    override fun invoke(): OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(5, TimeUnit.SECONDS)
        .readTimeout(150, TimeUnit.SECONDS)
        .writeTimeout(60, TimeUnit.SECONDS)
        .build()
}
