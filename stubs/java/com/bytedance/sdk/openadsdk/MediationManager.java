// Stand-in for the Pangle (CSJ) ad SDK class of the same name, which is not served from any public
// repository. Only the members the app calls. Every load answers "no fill" unless a test sets
// StandInFill to deliver an ad; nothing is granted by the stand-in itself.
// (In the SDK this is the mediation manager returned by getMediationManager(); only destroy() is called.)
package com.bytedance.sdk.openadsdk;

public class MediationManager {
    public boolean destroyed;
    public void destroy() { destroyed = true; }
}
