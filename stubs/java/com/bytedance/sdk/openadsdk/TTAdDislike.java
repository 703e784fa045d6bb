// Stand-in for the Pangle (CSJ) ad SDK class of the same name, which is not served from any public
// repository. Only the members the app calls. Every load answers "no fill" unless a test sets
// StandInFill to deliver an ad; nothing is granted by the stand-in itself.
package com.bytedance.sdk.openadsdk;

public interface TTAdDislike {
    interface DislikeInteractionCallback {
        void onShow();
        void onSelected(int position, String value, boolean enforce);
        void onCancel();
    }
}
