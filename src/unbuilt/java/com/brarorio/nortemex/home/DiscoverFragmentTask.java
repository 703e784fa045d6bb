/*
 * Runnable that defers one of two DiscoverFragment static actions, chosen by mode, so either can
 * be passed anywhere a Runnable is accepted.
 */
package com.brarorio.nortemex.home;

public final class DiscoverFragmentTask implements Runnable {
    public final int mode;
    public final DiscoverFragment fragment;

    public DiscoverFragmentTask(final DiscoverFragment fragment, final int mode) {
        this.mode = mode;
        this.fragment = fragment;
    }

    @Override
    public final void run() {
        // Mode 0 calls runPollUploadStatus; every other value, negative included, calls
        // renderPendingInWebView.
        switch (mode) {
            case 0: {
                DiscoverFragment.runPollUploadStatus(fragment);
                return;
            }
            default: {
                DiscoverFragment.renderPendingInWebView(fragment);
                return;
            }
        }
    }
}
