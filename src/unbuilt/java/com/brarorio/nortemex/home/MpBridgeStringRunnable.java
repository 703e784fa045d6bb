/*
 * Runs one of two static MpBridge tasks with the held bridge and a captured string. The
 * constructor used decides which task runs, because the id is not passed in.
 */
package com.brarorio.nortemex.home;

public final class MpBridgeStringRunnable implements Runnable {
    public final int id;
    public final DiscoverFragment.MpBridge bridge;
    public final String value;

    /**
     * Passing the bridge first sets id 0, so run calls runEvaluateJs$lambda4.
     */
    public MpBridgeStringRunnable(DiscoverFragment.MpBridge mpBridge, String str) {
        this.id = 0;
        this.bridge = mpBridge;
        this.value = str;
    }

    /**
     * Passing the string first sets id 1, so run falls to runLike$lambda1$lambda0; the two
     * constructors differ only in parameter order.
     */
    public MpBridgeStringRunnable(String str, DiscoverFragment.MpBridge mpBridge) {
        this.id = 1;
        this.value = str;
        this.bridge = mpBridge;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.id) {
            case 0:
                DiscoverFragment.MpBridge.runEvaluateJs$lambda4(this.bridge, this.value);
                return;
            default:
                DiscoverFragment.MpBridge.runLike$lambda1$lambda0(this.bridge, this.value);
                return;
        }
    }
}
