package com.brarorio.nortemex.gif;

import android.util.Log;

import com.brarorio.nortemex.NorteMexNative;
import com.brarorio.nortemex.processor.DispatchLambda;

import java.util.concurrent.CountDownLatch;


/**
 * Reports native progress and releases a render latch once the last frame is reached, so a thread
 * awaiting the latch can continue.
 */
public final class LivePhotoProgressCallback implements NorteMexNative.IProgressCallBack {
    public final DispatchLambda $callback;
    public final int $totalFrames;
    public final CountDownLatch $renderLatch;

    public LivePhotoProgressCallback(DispatchLambda pairMapper, int i, Object livePhotoFrameGenerator, CountDownLatch countDownLatch) {
        this.$callback = pairMapper;
        this.$totalFrames = i;
        this.$renderLatch = countDownLatch;
    }

    @Override // com.brarorio.nortemex.NorteMexNative.IProgressCallBack
    public void progressCallBack(int frame) {
        // Progress is reported before the latch is released, so the final update comes before any
        // waiter resumes.
        this.$callback.invoke(Integer.valueOf(frame), Integer.valueOf(this.$totalFrames));
        // Uses >= so an overshooting frame still releases the latch. A total of zero or less
        // releases on the first report. Later calls leave the latch at zero.
        if (frame >= this.$totalFrames) {
            Log.d("LivePhotoFrameGenerator", "LIVE_PHOTO_DEBUG: All frames rendered, releasing latch");
            this.$renderLatch.countDown();
        }
    }
}
