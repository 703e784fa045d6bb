/*
 * Takes automatic detection results and posts them on the owner's handler as an ObjectTaskRunnable
 * of kind 1, which reads owner back from this callback and replaces the list.
 */
package com.brarorio.nortemex.widget;

import com.brarorio.nortemex.NorteMexNative;
import com.brarorio.nortemex.object.DetectObjectInfo;

import java.util.List;

class ObjectDetectCallback implements NorteMexNative.IObjectDetectCallBack {
    public final ObjectImageListView owner;

    public ObjectDetectCallback(ObjectImageListView owner) {
        this.owner = owner;
    }

    @Override
    public void onDetectObjectInfos(List<DetectObjectInfo> objects) {
        owner.handler.post(new ObjectTaskRunnable(1, this, objects));
    }

}
