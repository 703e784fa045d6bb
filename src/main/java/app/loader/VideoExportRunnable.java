package app.loader;

import android.content.Context;

import app.handler.ExportErrorRunnable;
import app.livephoto.LivePhotoMp4Writer;
import app.nortemex.handler.ProgressCallback;

import com.brarorio.nortemex.activity.NorteMexActivity;

/**
 * MP4 export of the board's strokes (started by ExportRunnable mode 1 on its own thread): renders
 * through LivePhotoMp4Writer at the view width and posts progress as ExportProgressRunnable kind 2;
 * a failure is shown with ExportErrorRunnable kind 1.
 */
public final class VideoExportRunnable implements Runnable {
    public final NorteMexActivity activity;
    public final String path;
    public final int width;

    public VideoExportRunnable(NorteMexActivity activity, String path, int width) {
        this.activity = activity;
        this.path = path;
        this.width = width;
    }

    @Override
    public void run() {
        try {
            // Same frame timing as the GIF/Live Photo settings: delay = 200 - speed * 2 ms, at least 1.
            int speed = activity.getSharedPreferences("app_runtime_Preferences", Context.MODE_PRIVATE).getInt("gif_speed", 91);
            int delay = Math.max(1, 200 - speed * 2);
            LivePhotoMp4Writer.INSTANCE.generateMp4(path, activity.whiteboardView.getMDraPenArrayDeque(), activity,
                    width, 1000 / delay, false, false, new ProgressCallback(activity, path, 2));
        } catch (Exception e) {
            activity.runOnUiThread(new ExportErrorRunnable(activity, e, 1));
        }
    }
}
