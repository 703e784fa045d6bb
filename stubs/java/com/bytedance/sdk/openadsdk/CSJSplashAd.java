// Stand-in for the Pangle (CSJ) ad SDK class of the same name, which is not served from any public
// repository. Only the members the app calls. Every load answers "no fill" unless a test sets
// StandInFill to deliver an ad; nothing is granted by the stand-in itself.
package com.bytedance.sdk.openadsdk;

import android.view.ViewGroup;

import java.util.Map;

public interface CSJSplashAd {
    interface SplashAdListener {
        void onSplashAdShow(CSJSplashAd ad);
        void onSplashAdClick(CSJSplashAd ad);
        void onSplashAdClose(CSJSplashAd ad, int closeType);
    }

    Map<String, Object> getMediaExtraInfo();
    void setSplashAdListener(SplashAdListener listener);
    void showSplashView(ViewGroup container);
    MediationManager getMediationManager();
}
