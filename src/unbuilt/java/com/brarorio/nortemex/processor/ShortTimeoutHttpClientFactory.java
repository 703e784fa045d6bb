/*
 * Provides, through invoke, an OkHttpClient with the same 5 second connect timeout as the
 * long-timeout factory, but with reads limited to 25 seconds and writes to 15.
 */
package com.brarorio.nortemex.processor;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

/** Builds an OkHttp client with short read and write timeouts. */
public final class ShortTimeoutHttpClientFactory extends k5.h_2
        implements j5.a_2 {
    public static final ShortTimeoutHttpClientFactory INSTANCE =
            new ShortTimeoutHttpClientFactory(0);

    @Override
    public Object invoke() {
        final OkHttpClient.Builder b = new OkHttpClient.Builder();
        final TimeUnit u = TimeUnit.SECONDS;
        // Each invoke builds a separate client, and this class caches no instance.
        return b.connectTimeout(5, u).readTimeout(25, u).writeTimeout(15, u).build();
    }

    public ShortTimeoutHttpClientFactory(final int $r) {
        super($r);
    }
}
