/*
 * Per-item click handler for the clip list. It does nothing until the adapter has a listener. It
 * then marks this position as selected and refreshes the whole list. The last position asks the
 * activity reached through the listener to add a new entity. Any other position passes its info to
 * the listener for editing.
 */
package com.brarorio.nortemex.widget;

import android.view.View;

import app.handler.DetectObjectEditor;

import com.brarorio.nortemex.activity.NorteMexActivity;
import com.brarorio.nortemex.object.DetectObjectInfo;

// 类名  : SelectImageClickListener
// 作用  : 裁剪对象点击监听器

public final class SelectImageClickListener implements View.OnClickListener {

    public final DetectObjectAdapter adapter;       // 外部 Adapter
    public final int position;                      // 当前 item position
    public final DetectObjectInfo info;             // 当前 DetectObjectInfo

    public SelectImageClickListener(DetectObjectAdapter adapter, int position, DetectObjectInfo info) {
        this.adapter = adapter;
        this.position = position;
        this.info = info;
    }

    @Override
    public final void onClick(View v) {
        // Clicks do nothing until the adapter has a listener, which is cast to DetectObjectEditor.
        if (this.adapter.listener != null) {
            this.adapter.selectedPosition = this.position;
            this.adapter.notifyDataSetChanged();
            // The last slot is the add entry: with 3 items, position 2 calls addNewEntity and
            // positions 0 and 1 open the editor.
            if (this.position == this.adapter.getItems().size() - 1) {
                NorteMexActivity activity = ((DetectObjectEditor) this.adapter.listener).activity;
                activity.addNewEntity();
                return;
            }
            this.adapter.listener.onEditAnimateObject(this.info);
        }
    }
}
