/*
 * One listener class serves several buttons of the brush dialog. The int fixed at construction
 * selects the branch in onClick. Every branch reads the fragment's listener field, does nothing
 * further when that listener is null, and then reaches the single dismiss after the switch.
 */
package app.ui.dialogs;

import android.view.View;

import app.handler.PaintToolListener;

import com.brarorio.nortemex.paint.BrushInfoConfig;
import com.brarorio.nortemex.widget.dialog.BrushDialogFragment;

import kotlin.jvm.internal.Intrinsics;

/**
 * Action 0 or 1 opens the paint colour picker through the listener. Any other value applies the selected brush. The
 * dialog is dismissed in every case.
 */
public final class BrushDialogClickListener implements View.OnClickListener {
    /**
     * This value is fixed per button. Values 0 and 1 run identical code, so the only distinction
     * that matters is between those two and any other value.
     */
    public final int action;
    public final BrushDialogFragment fragment;

    public BrushDialogClickListener(BrushDialogFragment brushDialogFragment, int action) {
        this.action = action;
        this.fragment = brushDialogFragment;
    }

    @Override
    public final void onClick(View view) {
        // This variable is assigned in every branch, so the shared dismiss after the switch always
        // has a target.
        BrushDialogFragment brushDialogFragment;
        switch (this.action) {
            case 0:
                brushDialogFragment = this.fragment;
                // This check throws when fragment is null. It runs before the listener is read, so
                // dismiss is never reached in that case.
                Intrinsics.checkNotNull(brushDialogFragment, "this$0");
                PaintToolListener paintToolListener = brushDialogFragment.listener;
                // A null listener means no colour picker is shown, but the dialog still closes
                // below.
                if (paintToolListener != null) {
                    paintToolListener.showColorPicker();
                }
                break;
            case 1:
                brushDialogFragment = this.fragment;
                Intrinsics.checkNotNull(brushDialogFragment, "this$0");
                PaintToolListener paintToolListener2 = brushDialogFragment.listener;
                if (paintToolListener2 != null) {
                    paintToolListener2.showColorPicker();
                }
                break;
            default:
                brushDialogFragment = this.fragment;
                Intrinsics.checkNotNull(brushDialogFragment, "this$0");
                PaintToolListener paintToolListener3 = brushDialogFragment.listener;
                if (paintToolListener3 != null) {
                    // selectBrushInfo must be set whenever a listener exists. Otherwise an
                    // UninitializedPropertyAccessException is thrown before dismiss.
                    BrushInfoConfig brushInfoConfig = brushDialogFragment.selectBrushInfo;
                    if (brushInfoConfig != null) {
                        paintToolListener3.applyBrush(brushInfoConfig);
                    } else {
                        Intrinsics.throwUninitializedPropertyAccessException("selectBrushInfo");
                        throw null;
                    }
                }
                break;
        }
        // This runs after every branch that completes normally, including those where the listener
        // was null.
        brushDialogFragment.dismiss();
    }
}
