/*
 * ThumbnailSaveTask passes this callback to NorteMexNative.glSaveScale. When it is called back, it
 * queues a DraftSaveTask on the PaintDraftManager executor, carrying the thumbnail path, brush,
 * background and stroke queue it was built with.
 */
package com.brarorio.nortemex.data;

import com.brarorio.nortemex.NorteMexNative;
import com.brarorio.nortemex.activity.NorteMexActivity;
import com.brarorio.nortemex.paint.BackgroundInfoConfig;
import com.brarorio.nortemex.paint.BrushInfoConfig;

import java.util.ArrayDeque;

class DraftManagerCallback implements NorteMexNative.ICallBack {
    public final NorteMexActivity activity;
    public final ArrayDeque penQueue;
    public final PaintDraftManager manager;
    public final String savePath;
    public final BrushInfoConfig brushInfo;
    public final BackgroundInfoConfig bgInfo;

    public DraftManagerCallback(PaintDraftManager draftManager, NorteMexActivity activity, String savePath, BrushInfoConfig brushInfo, BackgroundInfoConfig bgInfo, ArrayDeque arrayQueue) {
        this.manager = draftManager;
        this.activity = activity;
        this.savePath = savePath;
        this.brushInfo = brushInfo;
        this.bgInfo = bgInfo;
        this.penQueue = arrayQueue;
    }

    @Override
    public void voidCallBack() {
        // While executor is still the single-thread one created in PaintDraftManager's static
        // block, saves run one at a time in the order they were queued, so they never change the
        // drafts list at the same time.
        this.manager.executor.execute(new DraftSaveTask(this, activity, savePath, brushInfo, bgInfo, penQueue));
    }
}
