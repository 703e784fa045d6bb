/*
 * Supplies a dialog fragment for the activity by kind: brush, color, plain loading or progress
 * loading. Each call looks up the fragment manager by tag and reuses a found fragment of the
 * expected class. Otherwise it returns a new instance without adding or showing it, which is left
 * to the caller.
 */
package app.handler;

import androidx.fragment.app.Fragment;

import com.brarorio.nortemex.activity.NorteMexActivity;
import com.brarorio.nortemex.widget.dialog.BrushDialogFragment;
import com.brarorio.nortemex.widget.dialog.ColorDialogFragment;
import com.brarorio.nortemex.widget.dialog.LoadingDialogFragment;
import com.brarorio.nortemex.widget.dialog.ProgressLoadingDialogFragment;
import runtime.FunctionBase;
import functions.EncoderConfigProvider;

public final class DialogFragmentProvider extends FunctionBase implements EncoderConfigProvider {
    /**
     * 0 selects the brush dialog, 1 the color dialog, 2 the plain loading dialog, and any other
     * value the progress loading dialog.
     */
    public final int kind;
    public final NorteMexActivity activity;

    public DialogFragmentProvider(NorteMexActivity activity, int kind) {
        super(0);
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                {
                    // A fragment found under this tag but of another class is ignored, and a fresh
                    // instance is returned.
                    Fragment fragment = this.activity.getSupportFragmentManager().findFragmentByTag("brushDialogFragment");
                    BrushDialogFragment brushDialogFragment = fragment instanceof BrushDialogFragment ? (BrushDialogFragment) fragment : null;
                    return brushDialogFragment == null ? new BrushDialogFragment() : brushDialogFragment;
                }
            case 1:
                {
                    Fragment fragment = this.activity.getSupportFragmentManager().findFragmentByTag("colorDialogFragment");
                    ColorDialogFragment colorDialogFragment = fragment instanceof ColorDialogFragment ? (ColorDialogFragment) fragment : null;
                    return colorDialogFragment == null ? new ColorDialogFragment() : colorDialogFragment;
                }
            case 2:
                {
                    // PageSaveTask shows the loading dialog under this same tag, so a dialog
                    // already shown that way is reused.
                    Fragment fragment = this.activity.getSupportFragmentManager().findFragmentByTag("loadingDialogFragment");
                    LoadingDialogFragment loadingDialogFragment = fragment instanceof LoadingDialogFragment ? (LoadingDialogFragment) fragment : null;
                    return loadingDialogFragment == null ? new LoadingDialogFragment() : loadingDialogFragment;
                }
            default:
                {
                    // This lookup shares the loadingDialogFragment tag with kind 2. If a plain
                    // loading dialog holds that tag, the class check fails and a new progress
                    // dialog is returned.
                    Fragment fragment = this.activity.getSupportFragmentManager().findFragmentByTag("loadingDialogFragment");
                    ProgressLoadingDialogFragment progressLoadingDialogFragment = fragment instanceof ProgressLoadingDialogFragment ? (ProgressLoadingDialogFragment) fragment : null;
                    return progressLoadingDialogFragment == null ? new ProgressLoadingDialogFragment() : progressLoadingDialogFragment;
                }
        }
    }
}
