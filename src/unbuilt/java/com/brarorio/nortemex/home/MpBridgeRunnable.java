/*
 * Runs one of three static MpBridge tasks on the held bridge, selected by the id passed at
 * construction, so a single Runnable type can be posted for any of them.
 */
package com.brarorio.nortemex.home;

public final class MpBridgeRunnable implements Runnable {
    public final int id;
    public final DiscoverFragment.MpBridge bridge;

    public MpBridgeRunnable(DiscoverFragment.MpBridge mpBridge, int id) {
        this.id = id;
        this.bridge = mpBridge;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Ids 0 and 1 pick runOpenDetail$lambda2 and runCloseDetail$lambda3; any other id picks
        // runRefresh$lambda5.
        switch (this.id) {
            case 0:
                DiscoverFragment.MpBridge.runOpenDetail$lambda2(this.bridge);
                return;
            case 1:
                DiscoverFragment.MpBridge.runCloseDetail$lambda3(this.bridge);
                return;
            default:
                DiscoverFragment.MpBridge.runRefresh$lambda5(this.bridge);
                return;
        }
    }
}
