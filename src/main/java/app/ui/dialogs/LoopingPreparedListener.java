/*
 * Once a MediaPlayer is prepared, turns on looping and starts it, so the clip replays without end.
 */
package app.ui.dialogs;

import android.media.MediaPlayer;

public final class LoopingPreparedListener implements MediaPlayer.OnPreparedListener {
    @Override
    public final void onPrepared(MediaPlayer player) {
        player.setLooping(true);
        player.start();
    }
}
