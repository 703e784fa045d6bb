package com.brarorio.nortemex.home;

import android.app.Activity;
import android.content.ClipData;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;

import androidx.lifecycle.y_2;

import com.brarorio.nortemex.NorteMexNative;
import com.brarorio.nortemex.activity.PaintOnlineActivity;
import com.brarorio.nortemex.data.DataCallback;
import com.brarorio.nortemex.paint.BrushInfoConfig;
import com.brarorio.nortemex.widget.ActionListener;
import com.brarorio.nortemex.widget.WhiteboardTextureView$init$1;
import com.brarorio.nortemex.widget.dialog.ColorDialogFragment;

import base.ColorChangeListener;
import app.ui.dialogs.ColorListener;
import app.ui.dialogs.FormatSelectedListener;

import j0.l0_2;

import p1.k_2;

/**
 * Each method casts target to the type it expects. An instance only works for the callback
 * matching its target, and a wrong pairing throws ClassCastException.
 */
public final class CallbackDispatcher implements ColorListener, DataCallback, FormatSelectedListener,
        NorteMexNative.ICallBack, ActionListener {
    public final int mode;
    public final Object target;

    public CallbackDispatcher(final int mode, final Object target) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public void onColorSelected(final int color) {
        final ColorDialogFragment fragment = (ColorDialogFragment) target;
        final ColorChangeListener listener = fragment.colorListener;
        if (listener != null) {
            listener.onColorChanged(color);
        }
        fragment.currentColor = color;
    }

    @Override
    public void onAction() {
        HomeActivity.handleAction((HomeActivity) target);
    }

    @Override
    public void onFormatSelected(final int index) {
        StyleWorkshopActivity.onFormatSelected((StyleWorkshopActivity) target, index);
    }

    public boolean commitContent(final k_2 info, final int flags, Bundle bundle) {
        final k.v_2 connection = (k.v_2) target;
        int sdk = Build.VERSION.SDK_INT;
        // Only on API 25+ with flag bit 1 set. If requesting permission fails, the content is
        // rejected with false.
        if (sdk >= 25 && (flags & 1) != 0) {
            try {
                ((l0.g) info.i).f();
            } catch (Exception e) {
                Log.w("InputConnectionCompat", "Can't insert content from IME; requestPermission() failed", e);
                return false;
            }
            final Parcelable inputContentInfo = (Parcelable) ((l0.g) info.i).c();
            // Copied so the caller's bundle is not modified when the content info is added.
            Bundle opts = bundle == null ? new Bundle() : new Bundle(bundle);
            opts.putParcelable("androidx.core.view.extra.INPUT_CONTENT_INFO", inputContentInfo);
            bundle = opts;
        }
        final l0.g content = (l0.g) info.i;
        final ClipData clip = new ClipData(content.getDescription(), new ClipData.Item(content.e()));
        final j0.c_2 builder;
        // API 31+ uses k_2 and older versions use j0.d_2. Both get the same clip and the value 2.
        if (sdk >= 31) {
            builder = new k_2(clip, 2);
        } else {
            final j0.d_2 legacyBuilder = new j0.d_2();
            builder = legacyBuilder;
            legacyBuilder.i = clip;
            legacyBuilder.j = 2;
        }
        builder.h(content.g());
        builder.setExtras(bundle);
        // Returns true only when l0_2.f returns null.
        return l0_2.f(connection, builder.build()) == null;
    }

    @Override
    public void onDataReady() {
        // Mode 1 targets HomeFragment, 2 PaintOnlineFragment, and any other value
        // PaintOnlineActivity.
        switch (mode) {
            case 1:
                HomeFragment.bindObservers$lambda$0((HomeFragment) target);
                break;
            case 2:
                PaintOnlineFragment.startLoadMaterial$lambda$4((PaintOnlineFragment) target);
                break;
            default: {
                final Activity activity = (PaintOnlineActivity) target;
                // Only this branch hops to the UI thread. The others run on the calling thread.
                activity.runOnUiThread(new y_2(14, activity));
                break;
            }
        }
    }

    @Override
    public void voidCallBack() {
        WhiteboardTextureView$init$1.onBrushCallback((BrushInfoConfig) target);
    }
}
