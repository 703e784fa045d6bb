/*
 * Takes the result of a manual clip request and posts it, with the request's shared flag, start
 * time and rectangle, as an ObjectClipTask on the owning view's handler.
 */
package com.brarorio.nortemex.widget;

import android.graphics.Rect;

import com.brarorio.nortemex.NorteMexNative;
import com.brarorio.nortemex.object.DetectObjectInfo;

import java.util.List;

/**
 * Forwards a manual clip result to ObjectClipTask on the view's handler.
 */
class ObjectClipCallback implements NorteMexNative.IObjectDetectCallBack {
    public final ObjectImageListView owner;
    /**
     * One-element flag array, shared with the timeout runnable that clipObjects posts, so both see
     * the same value.
     */
    public final boolean[] received;
    public final long requestTime;
    public final Rect clipRect;

    public ObjectClipCallback(ObjectImageListView owner, boolean[] received, long requestTime, Rect clipRect) {
        this.owner = owner;
        this.received = received;
        this.requestTime = requestTime;
        this.clipRect = clipRect;
    }

    @Override
    public void onDetectObjectInfos(List<DetectObjectInfo> objects) {
        owner.handler.post(new ObjectClipTask(owner, received, objects, requestTime, clipRect));
    }

}
