/*
 * Reports every MediaPlayer error as handled, so the player does not follow it with a completion
 * callback.
 */
package app.ui.dialogs;

import android.media.MediaPlayer;

public final class SilentErrorListener implements MediaPlayer.OnErrorListener {
    @Override
    public final boolean onError(MediaPlayer player, int what, int extra) {
        // Swallow playback errors
        return true;
    }
}
