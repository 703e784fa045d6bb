// Stand-in for the Pangle (CSJ) ad SDK class of the same name, which is not served from any public
// repository. Only the members the app calls. Every load answers "no fill" unless a test sets
// StandInFill to deliver an ad; nothing is granted by the stand-in itself.
package com.bytedance.sdk.openadsdk;

import android.content.Context;

public final class TTAdSdk {
    private static volatile TTAdConfig config;
    private static volatile boolean started;
    private static volatile TTAdManager manager;

    private TTAdSdk() {}

    public interface Callback {
        void success();
        void fail(int code, String message);
    }

    public static boolean init(Context context, TTAdConfig adConfig) {
        if (context == null || adConfig == null) return false;
        config = adConfig;
        manager = new TTAdManager(context.getApplicationContext() != null ? context.getApplicationContext() : context);
        return true;
    }

    public static void start(Callback callback) {
        if (config == null) {
            started = false;
            if (callback != null) callback.fail(4000, "init not called");
            return;
        }
        started = true;
        if (callback != null) callback.success();
    }

    public static boolean isInitSuccess() {
        return started;
    }

    public static TTAdManager getAdManager() {
        return manager;
    }
}
