package com.brarorio.nortemex.widget;

import android.graphics.Rect;

/**
 * Cuts the given board rectangle out of the current drawing into a PNG and returns its path, or
 * null. Used when the renderer's clip gives no result.
 */
public interface ClipExportListener {
    String exportClipFile(Rect rect);
}
