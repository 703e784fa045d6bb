/*
 * Builds a unique PNG path under filesDir/unknown/thumb from the current millisecond time. It then
 * calls NorteMexNative.glSaveScale with that path, 0.1f, and a DraftManagerCallback that carries
 * the same path along with the brush, background and stroke queue. The draft JSON save is queued
 * only when the native side calls that callback.
 */
package com.brarorio.nortemex.data;

import com.brarorio.nortemex.NorteMexNative;
import com.brarorio.nortemex.activity.NorteMexActivity;
import com.brarorio.nortemex.paint.BackgroundInfoConfig;
import com.brarorio.nortemex.paint.BrushInfoConfig;

import java.io.File;
import java.util.ArrayDeque;

public final class ThumbnailSaveTask implements Runnable {
    public final PaintDraftManager manager;
    public final NorteMexActivity activity;
    public final ArrayDeque penQueue;
    public final BackgroundInfoConfig bgInfo;
    public final BrushInfoConfig brushInfo;

    public ThumbnailSaveTask(PaintDraftManager paintDraftManager, NorteMexActivity activity, BrushInfoConfig brushInfoConfig, BackgroundInfoConfig backgroundInfoConfig, ArrayDeque arrayQueue) {
        this.manager = paintDraftManager;
        this.activity = activity;
        this.brushInfo = brushInfoConfig;
        this.bgInfo = backgroundInfoConfig;
        this.penQueue = arrayQueue;
    }

    @Override
    public final void run() {
        PaintDraftManager manager = this.manager;
        NorteMexActivity norteMexActivity = this.activity;
        StringBuilder sb = new StringBuilder();
        sb.append(norteMexActivity.getFilesDir());
        String separator = File.separator;
        sb.append(separator);
        // The folder matches the unknown account id that the PaintDraftInfo constructors set, so
        // thumbnails sit beside that account's draft JSON files.
        sb.append("unknown");
        sb.append(separator);
        sb.append("thumb");
        String thumbDir = sb.toString();
        File file = new File(thumbDir);
        // mkdirs also creates the unknown folder when no draft has been saved yet.
        if (!file.exists()) {
            file.mkdirs();
        }
        StringBuilder pathBuilder = new StringBuilder();
        pathBuilder.append(thumbDir);
        pathBuilder.append(separator);
        pathBuilder.append(System.currentTimeMillis());
        pathBuilder.append(".png");
        String thumbPath = pathBuilder.toString();
        NorteMexNative.glSaveScale(0, thumbPath, 0.1f, new DraftManagerCallback(manager, norteMexActivity, thumbPath, this.brushInfo, this.bgInfo, this.penQueue));
    }
}
