/*
 * Runnable that carries one string to one of two MpBridge static actions. The constructor used
 * fixes the mode, so argument order alone decides whether the text is evaluated or sent to
 * runLike.
 */
package com.brarorio.nortemex.home;

public final class MpBridgeStringTask implements Runnable {
    public final int mode;
    public final DiscoverFragment.MpBridge bridge;
    public final String text;

    public MpBridgeStringTask(final DiscoverFragment.MpBridge bridge, final String text) {
        this.mode = 0;
        this.bridge = bridge;
        this.text = text;
    }

    /**
     * The parameters are in reverse order compared with the other constructor. This overload sets
     * mode 1, which routes the text to runLike.
     */
    public MpBridgeStringTask(final String action, final DiscoverFragment.MpBridge bridge) {
        this.mode = 1;
        this.text = action;
        this.bridge = bridge;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0: {
                DiscoverFragment.MpBridge.runEvaluateJs(bridge, text);
                return;
            }
            default: {
                final String action = this.text;
                DiscoverFragment.MpBridge.runLike(bridge, action);
                return;
            }
        }
    }
}
