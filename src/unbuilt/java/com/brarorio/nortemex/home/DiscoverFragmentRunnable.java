/*
 * Runs one of two static DiscoverFragment tasks on the held fragment, picked by an id set once in
 * the constructor, so this one class can be posted for either task.
 */
package com.brarorio.nortemex.home;

public final class DiscoverFragmentRunnable implements Runnable {
    public final int id;
    public final DiscoverFragment fragment;

    public DiscoverFragmentRunnable(DiscoverFragment discoverFragment, int id) {
        this.id = id;
        this.fragment = discoverFragment;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Id 0 selects runPollUploadStatus$lambda32; every other value selects
        // runRenderPending$lambda35.
        switch (id) {
            case 0:
                DiscoverFragment.runPollUploadStatus$lambda32(this.fragment);
                return;
            default:
                DiscoverFragment.runRenderPending$lambda35(this.fragment);
                return;
        }
    }
}
