package com.brarorio.nortemex.data;

/**
 * Told when a background load of the saved boards has finished (MultiActionRunnable mode 2).
 */
public interface DataCallback {
    void onDataReady();
}
