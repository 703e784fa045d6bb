/*
 * Builds a JSON export request from subject image bytes and a list of captions, then posts it to
 * the GIF endpoint with an OkHttpClient obtained from clientLazy. Each reply or failure of the
 * call becomes a cb result holding an error message, a success flag and image bytes.
 * buildExportRequest checks the input limits before any network work. postExport makes the
 * blocking call and maps HTTP errors and exceptions to localized messages, and getStringRes
 * resolves those messages from the app context, with a fallback when lookup fails.
 */
package com.brarorio.nortemex.processor;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import com.brarorio.nortemex.R;

import app.ads.ipc.DeviceInfo;
import app.gallery.AppLogger;
import util.RemoteResults;

import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Talks to the GIF export endpoint via OkHttp. */
public abstract class GifExportClient {
    private static final String TAG = "GifFactory";
    public static final MediaType JSON_MEDIA_TYPE;
    /**
     * Wraps LongTimeoutHttpClientFactory; postExport gets its OkHttpClient from this field's a()
     * call.
     */
    public static final x4.e_2 clientLazy;

    static {
        // The media type is parsed once at class load and reused for every request body.
        final MediaType type = MediaType.parse("application/json; charset=utf-8");
        k5.g.b(type);
        JSON_MEDIA_TYPE = type;
        clientLazy = new x4.e_2(LongTimeoutHttpClientFactory.INSTANCE);
    }

    public static com.google.android.gms.internal.ads.cb buildExportRequest(
            final byte[] subjectBytes, final ArrayList<x4.b_2> captions,
            final String title) throws JSONException {
        k5.g.e("title", title);
        // Subjects over 8388608 bytes (8 MiB) are refused before encoding; a subject of exactly
        // 8388608 bytes passes.
        if (subjectBytes.length > 8388608L) {
            return new com.google.android.gms.internal.ads.cb(
                    getStringRes(R.string.gf_err_subject_big), false, (byte[]) null);
        }
        // At least two captions are required; an empty or one-item list returns the need-select
        // message without sending a request.
        if (captions.size() < 2) {
            return new com.google.android.gms.internal.ads.cb(
                    getStringRes(R.string.gf_need_select), false, (byte[]) null);
        }
        final JSONArray entries = new JSONArray();
        // Each caption becomes an entry with its h value as text, plus an action only when its i
        // value is not null.
        for (final x4.b_2 caption : captions) {
            final JSONObject entry = new JSONObject();
            entry.put("text", (String) caption.h);
            final String action = (String) caption.i;
            if (action != null) {
                entry.put("action", action);
            }
            entries.put((Object) entry);
        }
        final JSONObject payload = new JSONObject();
        // If DeviceInfo.describe throws, the device field falls back to unknown_device so the
        // request still goes out.
        String device = "unknown_device";
        try {
            device = DeviceInfo.describe();
        } catch (Throwable t) {
        }
        payload.put("device", device);
        payload.put("title", title);
        // NO_WRAP keeps the Base64 text free of line breaks inside the JSON string.
        payload.put("subject", Base64.encodeToString(subjectBytes, Base64.NO_WRAP));
        payload.put("entries", (Object) entries);
        return postExport("https://sg.paint-api.example/gif/act", payload);
    }

    // Posts the payload and maps the reply or the failure to a result. Never throws.
    public static com.google.android.gms.internal.ads.cb postExport(final String url,
                                                                     final JSONObject payload) {
        // call is declared outside the try so the failure path can cancel it when the exception
        // comes after newCall.
        Call call = null;
        try {
            final Request request = new Request.Builder()
                    .url(url)
                    .post(RequestBody.create(JSON_MEDIA_TYPE, payload.toString()))
                    .build();
            call = ((OkHttpClient) GifExportClient.clientLazy.a()).newCall(request);
            // execute blocks the calling thread until the reply arrives or one of the client's
            // timeouts fires.
            final Response response = call.execute();
            final com.google.android.gms.internal.ads.cb result;
            try {
                final Response r = response;
                // For a status outside 200 to 299, the message is the body's error field. It falls
                // back to HTTP plus the code when the body is missing, has no error field or is
                // not JSON. For example, a 429 with body {"error":"busy"} gives busy, and a 502
                // with an HTML page gives HTTP 502.
                if (!r.isSuccessful()) {
                    String message;
                    try {
                        final Response rr = response;
                        final ResponseBody responseBody = rr.body();
                        final String orNull = (responseBody == null) ? null : responseBody.string();
                        String err;
                        if (orNull == null) {
                            err = "{}";
                        } else {
                            err = orNull;
                        }
                        final JSONObject errJson = new JSONObject(err);
                        final Response rrr = response;
                        message = errJson.optString("error", "HTTP " + rrr.code());
                    } catch (Throwable t) {
                        final Response rrr2 = response;
                        message = "HTTP " + rrr2.code();
                    }
                    // When a Retry-After header is present, its value is passed to U; the returned
                    // result does not depend on it.
                    final String retryAfter = response.header("Retry-After");
                    if (retryAfter != null) {
                        r5.k_2.U(retryAfter);
                    }
                    final AppLogger logger = AppLogger.INSTANCE;
                    final Response rrr3 = response;
                    logger.d(TAG, "export fail code=" + rrr3.code() + " err=" + message);
                    k5.g.b(message);
                    result = new com.google.android.gms.internal.ads.cb(message, false, (byte[]) null);
                } else {
                    final Response rr2 = response;
                    final ResponseBody body = rr2.body();
                    byte[] imageBytes = null;
                    // A successful status with no body returns the empty-reply message instead of
                    // a success result.
                    if (body != null) {
                        imageBytes = body.bytes();
                    }
                    if (imageBytes == null) {
                        result = new com.google.android.gms.internal.ads.cb(getStringRes(R.string.gf_err_empty_reply), false, (byte[]) null);
                    } else {
                        final AppLogger logger = AppLogger.INSTANCE;
                        final int length = imageBytes.length;
                        logger.d(TAG, "export ok " + length + "B from " + url);
                        // Only this path sets the success flag; the message is null and the bytes
                        // are the whole response body.
                        result = new com.google.android.gms.internal.ads.cb((String) null, true, imageBytes);
                    }
                }
            } catch (Throwable t2) {
                try {
                    throw t2;
                } catch (Throwable t3) {
                    w5.b_2.e(response, t2);
                    throw t3;
                }
            }
            // Reached on both the success path and the HTTP error path, so the response is closed
            // once the result is built.
            response.close();
            return result;
        } catch (Throwable t4) {
            // Any failure, including one thrown while reading the body, cancels the call if one
            // was created; an error from cancel is ignored.
            if (call != null) {
                try {
                    call.cancel();
                } catch (Throwable t5) {
                }
            }
            AppLogger.INSTANCE.d(TAG, "export exception: " + t4.getClass().getSimpleName());
            // Timeouts and unresolved hosts get their own messages. Any other exception yields the
            // generic network message formatted with the exception's simple class name; for
            // example, a ConnectException puts ConnectException into the gf_err_network text.
            if (t4 instanceof SocketTimeoutException) {
                return new com.google.android.gms.internal.ads.cb(getStringRes(R.string.gf_err_timeout), false, (byte[]) null);
            }
            if (t4 instanceof UnknownHostException) {
                return new com.google.android.gms.internal.ads.cb(getStringRes(R.string.gf_err_no_network), false, (byte[]) null);
            }
            final Context appContext = com.brarorio.nortemex.data.AppContextHolder.appContext;
            k5.g.d("getAppContext(...)", (Object) appContext);
            final String string = appContext.getString(R.string.gf_err_network, t4.getClass().getSimpleName());
            k5.g.d("getString(...)", (Object) string);
            return new com.google.android.gms.internal.ads.cb(string, false, (byte[]) null);
        }
    }

    /**
     * If the app context is missing or the id does not resolve, this logs a warning and returns
     * the prefixed fallback from RemoteResults instead of throwing.
     */
    public static String getStringRes(final int resId) {
        try {
            final Context appContext = com.brarorio.nortemex.data.AppContextHolder.appContext;
            k5.g.d("getAppContext(...)", (Object) appContext);
            return appContext.getString(resId);
        } catch (final Throwable t) {
            Log.w("GifFactory", "caption resource missing: res=" + resId + " " + t);
            return RemoteResults.prefixed(resId, "err_");
        }
    }
}
