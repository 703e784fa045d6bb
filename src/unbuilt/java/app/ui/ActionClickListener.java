/*
 * One click handler whose kind selects what a click does with target: paste a link through the
 * board adapter's listener, run an action, finish an activity, apply the picked color, or dismiss
 * one of two dialogs. target must have the type that the kind's branch casts to, otherwise the
 * click throws ClassCastException.
 */
package app.ui;

import android.app.Activity;
import android.view.View;

import androidx.fragment.app.DialogFragment;

import com.brarorio.nortemex.activity.NorteMexActivity;
import com.brarorio.nortemex.gif.GifWorksActivity;
import com.brarorio.nortemex.widget.dialog.ColorDialogFragment;
import com.brarorio.nortemex.widget.dialog.GeneratePreviewDialogFragment;
import com.brarorio.nortemex.widget.dialog.OnlineBoardActionsDialogFragment;

import app.handler.CanvasActionHandler;

public final class ActionClickListener implements View.OnClickListener {

    public final int kind;

    public final Object target;

    public ActionClickListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void onClick(View view) {
        // Kinds 0 to 4 are matched explicitly; every other value, including negatives, takes the
        // default branch and dismisses an OnlineBoardActionsDialogFragment.
        switch (this.kind) {
            case 0:
                Object listener = ((EmptyViewHolder) target).owner.listener;
                // The adapter's listener may be null, and then the paste click does nothing.
                if (listener != null) {
                    ((OnItemActionListener) listener).onPasteLink();
                }
                break;
            case 1:
                ((j5.a_2) this.target).invoke();
                break;
            case 2: {
                Activity activity = (GifWorksActivity) this.target;
                activity.finish();
                break;
            }
            case 3:
                CanvasActionHandler handler = ((ColorDialogFragment) target).colorValue;
                // Closes the color dialog first, then passes the activity's currently selected
                // color to pickBackgroundImage.
                if (handler != null) {
                    NorteMexActivity activity = handler.activity;
                    activity.colorDialog().dismiss();
                    activity.pickBackgroundImage(activity.selectedColor);
                }
                break;
            case 4: {
                DialogFragment fragment = (GeneratePreviewDialogFragment) this.target;
                fragment.dismiss();
                break;
            }
            default: {
                DialogFragment fragment = (OnlineBoardActionsDialogFragment) this.target;
                fragment.dismiss();
            }
        }

    }

    /**
     * Shortcut constructor that fixes kind to 1, so a click only invokes the given action.
     */
    public ActionClickListener(j5.a_2 action) {
        this.kind = 1;
        this.target = action;
    }
}
