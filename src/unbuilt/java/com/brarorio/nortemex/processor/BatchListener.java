/*
 * Callback for batch jobs: progress counts, then a result path and a frame count.
 */
package com.brarorio.nortemex.processor;

public interface BatchListener {
    void onComplete(String path, int frameCount);

    void onProgress(int current, int total);
}
