package com.brarorio.nortemex.gif;

import com.brarorio.nortemex.NorteMexNative;

/**
 * Progress of an object-animation render (glRenderObjectsToLivePhoto). The renderer reports
 * through progressCallBack: a value of 999999 or more means done, a negative value means failed,
 * any other value is the frame just rendered.
 */
public abstract class ObjectActionProgressCallback implements NorteMexNative.IProgressCallBack {

    public abstract boolean onObjectActionFrameProgress(int nowFrame, int frameBaseIndex, int presentTimeUs,
            byte[] imageData, int groupIndex, int objectActionIndex, int actionIndex);

    public abstract void onObjectActionComplete(boolean error);

    @Override
    public void progressCallBack(int value) {
        if (value >= 999999) {
            onObjectActionComplete(false);
        } else if (value < 0) {
            onObjectActionComplete(true);
        } else {
            onObjectActionFrameProgress(value, 0, 0, null, 0, 0, 0);
        }
    }
}
