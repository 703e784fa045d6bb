/*
 * Callback that GifSettingsClickListener invokes with a format code from 0 to 5.
 */
package app.ui.dialogs;

public interface FormatSelectedListener {
    void onFormatSelected(int format);
}
