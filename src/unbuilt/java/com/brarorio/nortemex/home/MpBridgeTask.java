/*
 * Runnable that calls one of three MpBridge static actions on the given bridge, picked by mode at
 * run time.
 */
package com.brarorio.nortemex.home;

public final class MpBridgeTask implements Runnable {
    public final int mode;
    public final DiscoverFragment.MpBridge bridge;

    public MpBridgeTask(final DiscoverFragment.MpBridge bridge, final int mode) {
        this.mode = mode;
        this.bridge = bridge;
    }

    @Override
    public final void run() {
        // Mode 0 calls runOpenDetail and mode 1 calls runCloseDetail. Any other value, negative
        // included, calls runRefresh.
        switch (mode) {
            case 0: {
                DiscoverFragment.MpBridge.runOpenDetail(bridge);
                return;
            }
            case 1: {
                DiscoverFragment.MpBridge.runCloseDetail(bridge);
                return;
            }
            default: {
                DiscoverFragment.MpBridge.runRefresh(bridge);
                return;
            }
        }
    }
}
