/*
 * Relays a checkbox toggle in the colour dialog. The new checked state is written into the
 * fragment, and the fragment's colour preview handler, when present, is called with the currently
 * selected index.
 */
package app.ui.dialogs;

import android.widget.CompoundButton;

import app.handler.CanvasActionHandler;

import com.brarorio.nortemex.widget.dialog.ColorDialogFragment;

import kotlin.jvm.internal.Intrinsics;

public final class ColorCheckedListener implements CompoundButton.OnCheckedChangeListener {
    /**
     * Holds the colour dialog fragment whose fields are read and written on each toggle.
     */
    public final ColorDialogFragment checkbox;

    public ColorCheckedListener(ColorDialogFragment colorDialogFragment) {
        this.checkbox = colorDialogFragment;
    }

    @Override
    public final void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
        // This check throws when buttonView is null, so no fragment state changes in that case.
        Intrinsics.checkNotNullParameter(compoundButton, "buttonView");
        // applyAllChecked is stored before the preview callback runs. The preview receives selectedIndex,
        // not the checked state.
        this.checkbox.applyAllChecked = checked;
        CanvasActionHandler rectHandler = this.checkbox.colorPreview;
        if (rectHandler != null) {
            rectHandler.onColorChanged(this.checkbox.selectedIndex);
        }
    }
}
