/*
 * One seek-bar listener class serves both the GIF settings dialog and the brush dialog. The action
 * decides how fragment is cast. Action 0 updates the speed label. Action 1 updates the ratio label
 * and enforces a lower bound of 3 for users without HD export. Any other action sets the brush
 * width on every change, redraws the preview, and applies the brush only when the drag ends. Each
 * action must be paired with the matching fragment type, or the cast throws ClassCastException.
 */
package app.ui.dialogs;

import android.content.Context;
import android.widget.SeekBar;
import android.widget.TextView;

import app.reward.Entitlement;
import app.handler.PaintToolListener;

import com.brarorio.nortemex.R;
import com.brarorio.nortemex.paint.BrushInfoConfig;
import com.brarorio.nortemex.widget.dialog.BaseDialogFragment;
import com.brarorio.nortemex.widget.dialog.BrushDialogFragment;
import com.brarorio.nortemex.widget.dialog.GifSettingsDialogFragment;

import kotlin.jvm.internal.Intrinsics;

public final class SeekBarChangeListener implements SeekBar.OnSeekBarChangeListener {
    public final int action;
    /**
     * This field is declared with the base type and cast in each branch, so its runtime type must
     * match the action.
     */
    public final BaseDialogFragment fragment;

    public SeekBarChangeListener(BaseDialogFragment baseDialogFragment, int action) {
        this.action = action;
        this.fragment = baseDialogFragment;
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        switch (this.action) {
            case 0: {
                // The cast throws ClassCastException unless the fragment is a
                // GifSettingsDialogFragment.
                GifSettingsDialogFragment speedFragment = (GifSettingsDialogFragment) this.fragment;
                TextView textView = speedFragment.speedTextView;
                if (textView != null) {
                    // The label shows formatSpeedText applied to the raw progress, with no bounds
                    // applied. If speedTextView is not initialised, the code throws instead.
                    textView.setText(speedFragment.formatSpeedText(progress));
                    return;
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("speedTextView");
                    throw null;
                }
            }
            case 1: {
                GifSettingsDialogFragment ratioFragment = (GifSettingsDialogFragment) this.fragment;
                Context requireContext = ratioFragment.requireContext();
                Intrinsics.checkNotNullExpressionValue(requireContext, "requireContext(...)");
                // 无高清导出权限时比例不能低于 3
                int progress2 = !Entitlement.INSTANCE.hasHdExport(requireContext) ? Math.max(progress, 3) : progress;
                // setProgress makes the bar call onProgressChanged again, this time with 3. In
                // that second call the clamped value equals the progress, so the bar is not reset
                // again and the recursion stops.
                if (progress2 != progress && seekBar != null) {
                    seekBar.setProgress(progress2);
                }
                TextView textView2 = ratioFragment.ratioTextView;
                if (textView2 != null) {
                    // The label always shows the clamped value, even when seekBar is null and the
                    // bar itself was not moved.
                    textView2.setText(ratioFragment.formatRatioText(progress2));
                    return;
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("ratioTextView");
                    throw null;
                }
            }
            default: {
                BrushDialogFragment brushFragment = (BrushDialogFragment) this.fragment;
                // The label reads as the width string, a colon, a space and the progress number.
                String string = brushFragment.getString(R.string.brush_width);
                Intrinsics.checkNotNullExpressionValue(string, "getString(...)");
                TextView textView3 = brushFragment.widthText;
                if (textView3 != null) {
                    // A missing widthText is skipped silently. A missing selectBrushInfo, by
                    // contrast, throws on the next step.
                    textView3.setText(string + ": " + progress);
                }
                BrushInfoConfig brushInfoConfig = brushFragment.selectBrushInfo;
                if (brushInfoConfig == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("selectBrushInfo");
                    throw null;
                }
                // Width and preview follow every intermediate value. The listener hears about the
                // width only in onStopTrackingTouch.
                brushInfoConfig.brushWidth = progress;
                brushFragment.updatePreview();
                return;
            }
        }
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
        switch (this.action) {
        }
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
        switch (this.action) {
            // The settings seek bars need no action on release, because their labels were already
            // updated during the drag.
            case 0:
            case 1:
                break;
            default:
                // The cast throws ClassCastException unless the fragment is a BrushDialogFragment.
                BrushDialogFragment brushDialogFragment = (BrushDialogFragment) this.fragment;
                PaintToolListener paintToolListener = brushDialogFragment.listener;
                if (paintToolListener != null) {
                    BrushInfoConfig brushInfoConfig = brushDialogFragment.selectBrushInfo;
                    if (brushInfoConfig != null) {
                        // applyBrush runs once per completed drag, with the width last set in
                        // onProgressChanged.
                        paintToolListener.applyBrush(brushInfoConfig);
                    } else {
                        Intrinsics.throwUninitializedPropertyAccessException("selectBrushInfo");
                        throw null;
                    }
                }
                break;
        }
    }
}
