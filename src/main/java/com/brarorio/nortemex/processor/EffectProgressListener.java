/*
 * Receives frame progress counts, then one completion call with a path and a frame count.
 */
package com.brarorio.nortemex.processor;

public interface EffectProgressListener {

    void onProgress(int currentFrame, int totalFrames);

    void onComplete(String gifPath, int frameCount);

}
