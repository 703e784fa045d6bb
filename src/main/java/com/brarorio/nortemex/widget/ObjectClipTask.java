/*
 * Handles the result of one clip request on whatever thread runs it. A one-element flag array is
 * shared with other code that can also finish the same request, and only the first one to set it
 * proceeds. The task logs how many results came back and how long the request took. It keeps the
 * first result only if its image file exists, and otherwise asks the owner view for a fallback
 * clip of the same rectangle. A found object is added to the owner after a success toast; if
 * nothing is found, a "nothing clipped" toast is shown.
 */
package com.brarorio.nortemex.widget;

import android.graphics.Rect;
import android.widget.Toast;

import app.core.DebugLogger;

import com.brarorio.nortemex.R;
import com.brarorio.nortemex.object.DetectObjectInfo;

import java.io.File;
import java.util.List;

// 类名  : ObjectClipTask
// 作用  : diyClip 异步回调的 Runnable

public final class ObjectClipTask implements Runnable {

    public final ObjectImageListView owner;         // 外部 View
    /**
     * Whoever first sets index 0 owns the request; any later run sees true and returns without
     * doing anything.
     */
    public final boolean[] doneFlag;                // 1 元素数组标记 done
    public final List clipResults;                  // diyClip 返回列表
    public final long startTime;                    // 起始时间戳（计算耗时）
    public final Rect clipRect;                     // 传入的 clip 矩形

    public ObjectClipTask(ObjectImageListView owner, boolean[] doneFlag, List clipResults,
                   long startTime, Rect clipRect) {
        this.owner = owner;
        this.doneFlag = doneFlag;
        this.clipResults = clipResults;
        this.startTime = startTime;
        this.clipRect = clipRect;
    }

    public final void run() {
        ObjectImageListView v = this.owner;
        // The 6 s timeout (MultiActionRunnable 7) already clipped this request.
        if (this.doneFlag[0]) return;
        this.doneFlag[0] = true;

        // The log shows -1 when the list is null and 0 when it is empty.
        int size = (this.clipResults == null) ? -1 : this.clipResults.size();
        DebugLogger.INSTANCE.writeLog("ANIM",
                "diyClip callback: count=" + size + " cost="
                        + (System.currentTimeMillis() - this.startTime) + "ms");

        DetectObjectInfo info = null;
        if (this.clipResults != null && this.clipResults.size() != 0) {
            info = (DetectObjectInfo) this.clipResults.get(0);
        }

        // 校验图片文件存在
        if (info != null) {
            String path = info.imgFilePath;
            // A result whose image path is null or points at a missing file is dropped, so the
            // fallback below still gets a chance.
            if (path == null || !new File(path).exists()) {
                DebugLogger.INSTANCE.writeLog("ANIM", "diyClip native file missing, fallback");
                info = null;
            }
        }

        // 兜底
        if (info == null) {
            info = v.fallbackClip(this.clipRect);
        }

        // 还是 null → Toast
        if (info == null) {
            Toast.makeText(v.getContext(), R.string.object_detect_clip_nothing,
                    Toast.LENGTH_SHORT).show();
            return;
        }

        // 加入列表 + Toast
        String msg = v.getContext().getString(R.string.object_detect_had_clip_object);
        Toast.makeText(v.getContext(), msg, Toast.LENGTH_SHORT).show();
        v.addObject(info);
    }
}
