/*
 * Loading this class parses a JSON media type and builds an HTTP client with an 8-second connect
 * timeout, a 12-second read timeout and no retry on connection failure.
 */
package app.export;

import java.util.concurrent.TimeUnit;

import k5.Intrinsics;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;

public abstract class ApiClient{
    public static final int ZERO=0;
    static{
        Intrinsics.b(MediaType.parse("application/json; charset=utf-8"));
        new OkHttpClient.Builder().connectTimeout(8,TimeUnit.SECONDS).readTimeout(12,TimeUnit.SECONDS).retryOnConnectionFailure(false).build();
    }
}
