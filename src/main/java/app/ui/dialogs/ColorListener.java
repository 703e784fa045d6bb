package app.ui.dialogs;

/**
 * Callback of the colour dialog (onColorChanged, the live preview of a picked colour) and of the
 * privacy agreement dialog (refresh, run once the user agrees). An implementer overrides the one
 * its dialog calls.
 */
public interface ColorListener {

    default void onColorChanged(int color) {
    }

    default void refresh() {
    }
}
