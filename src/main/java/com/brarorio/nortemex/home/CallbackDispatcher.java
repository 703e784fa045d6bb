/*
 * Adapts one object to three listener interfaces so a single instance can be handed to several
 * callers. Color picks update a ColorDialogFragment, format picks go to StyleWorkshopActivity's
 * static handler, and data-ready events post a refresh onto a PaintOnlineActivity's UI thread. The
 * stored target is cast to whatever type the invoked callback expects.
 */
package com.brarorio.nortemex.home;

import android.app.Activity;
import android.content.ClipData;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;

import com.brarorio.nortemex.NorteMexNative;
import com.brarorio.nortemex.activity.PaintOnlineActivity;
import com.brarorio.nortemex.data.DataCallback;
import com.brarorio.nortemex.data.TaskRunnable;
import com.brarorio.nortemex.widget.dialog.ColorDialogFragment;

import app.handler.CanvasActionHandler;
import app.ui.dialogs.ColorListener;
import app.ui.dialogs.FormatSelectedListener;

public final class CallbackDispatcher implements ColorListener, DataCallback, FormatSelectedListener {
    /**
     * Read only by onDataReady, where every value takes the same default branch.
     */
    public final int mode;
    public final Object target;

    public CallbackDispatcher(final int mode, final Object target) {
        this.mode = mode;
        this.target = target;
    }

    /**
     * Forwards the color to the fragment's preview first, when one is set, then stores it in
     * selectedIndex. The target must be a ColorDialogFragment, or the cast throws
     * ClassCastException.
     */
    public void onColorSelected(final int color) {
        final ColorDialogFragment fragment = (ColorDialogFragment) target;
        final CanvasActionHandler listener = fragment.colorPreview;
        if (listener != null) {
            listener.onColorChanged(color);
        }
        fragment.selectedIndex = color;
    }

    @Override
    public void onFormatSelected(final int index) {
        StyleWorkshopActivity.onFormatSelected((StyleWorkshopActivity) target, index);
    }

    @Override
    public void onDataReady() {
        // Only mode 7 is built; it targets
        // PaintOnlineActivity.
        switch (mode) {
            default: {
                final Activity activity = (PaintOnlineActivity) target;
                // The list refresh is hopped to the UI thread.
                activity.runOnUiThread(new TaskRunnable(3, activity));
                break;
            }
        }
    }
}
