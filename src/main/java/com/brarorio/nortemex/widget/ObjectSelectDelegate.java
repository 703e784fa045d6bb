package com.brarorio.nortemex.widget;

import com.brarorio.nortemex.object.DetectObjectInfo;

/**
 * Receives the object chosen in the object list, to place it on the board for editing.
 */
public interface ObjectSelectDelegate {
    void onEditAnimateObject(DetectObjectInfo info);
}
