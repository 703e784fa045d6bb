/*
 * Handles the two buttons of the GIF settings dialog. Action 0 saves the settings, reports the
 * chosen format through the fragment's FormatSelectedListener and closes the dialog. Any other
 * action only closes the dialog.
 */
package app.ui.dialogs;

import android.view.View;
import android.widget.RadioGroup;

import com.brarorio.nortemex.R;
import com.brarorio.nortemex.widget.dialog.GifSettingsDialogFragment;

import kotlin.jvm.internal.Intrinsics;

public final class GifSettingsClickListener implements View.OnClickListener {
    public final int action;
    public final GifSettingsDialogFragment fragment;

    public GifSettingsClickListener(GifSettingsDialogFragment gifSettingsDialogFragment, int action) {
        this.action = action;
        this.fragment = gifSettingsDialogFragment;
    }

    @Override
    public final void onClick(View view) {
        switch (this.action) {
            case 0:
                GifSettingsDialogFragment gifSettingsDialogFragment = this.fragment;
                // Settings are saved before the callback runs, and are saved even when no callback
                // is set.
                gifSettingsDialogFragment.saveSettings();
                FormatSelectedListener formatSelectedListener = gifSettingsDialogFragment.callback;
                if (formatSelectedListener != null) {
                    RadioGroup radioGroup = gifSettingsDialogFragment.formatGroup;
                    // formatGroup must be initialised whenever a callback exists. Otherwise this
                    // throws before dismiss, and the dialog stays open.
                    if (radioGroup == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("formatGroup");
                        throw null;
                    }
                    int checkedRadioButtonId = radioGroup.getCheckedRadioButtonId();
                    // The checked button id maps to a code from 1 to 5, and any other id maps to
                    // 0. For example, with radio_format_gif checked the callback gets 2. With
                    // nothing checked, getCheckedRadioButtonId returns -1, and the callback gets
                    // 0.
                    formatSelectedListener.onFormatSelected(checkedRadioButtonId == R.id.radio_format_draw_only ? 1 : checkedRadioButtonId == R.id.radio_format_gif ? 2 : checkedRadioButtonId == R.id.radio_format_heic ? 3 : checkedRadioButtonId == R.id.radio_format_livephoto ? 4 : checkedRadioButtonId == R.id.radio_format_mp4 ? 5 : 0);
                }
                gifSettingsDialogFragment.dismiss();
                return;
            default:
                GifSettingsDialogFragment gifSettingsDialogFragment2 = this.fragment;
                // This check throws when the fragment is null, so dismiss is not reached in that
                // case.
                Intrinsics.checkNotNullParameter(gifSettingsDialogFragment2, "this$0");
                gifSettingsDialogFragment2.dismiss();
                return;
        }
    }
}
