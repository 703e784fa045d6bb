/*
 * Provides, through invoke, the OkHttpClient that GifExportClient wraps, with a 5 second connect
 * timeout and much longer read and write limits for slow export replies.
 */
package com.brarorio.nortemex.processor;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

/** Builds an OkHttp client with long read and write timeouts. */
public final class LongTimeoutHttpClientFactory extends k5.h_2
        implements j5.a_2 {
    public static final LongTimeoutHttpClientFactory INSTANCE =
            new LongTimeoutHttpClientFactory(0);

    @Override
    public Object invoke() {
        final OkHttpClient.Builder b = new OkHttpClient.Builder();
        final TimeUnit u = TimeUnit.SECONDS;
        // Each invoke builds a new client. Reads may wait up to 150 seconds and request uploads up
        // to 60.
        return b.connectTimeout(5, u).readTimeout(150, u).writeTimeout(60, u).build();
    }

    public LongTimeoutHttpClientFactory(final int $r) {
        super($r);
    }
}
