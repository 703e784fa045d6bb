/*
 * Runs one of two jobs picked by the constructor. The constructor taking a PaintOnlineManager sets
 * mode 0, which empties the "unknown" folder under the app's files directory. The context-only
 * constructor sets mode 1, which shows a long toast.
 */
package com.brarorio.nortemex.data;

import android.content.Context;
import android.widget.Toast;

import com.brarorio.nortemex.R;

import java.io.File;

public final class CacheCleanupTask implements Runnable {
    public final int mode;
    public final Context context;

    public CacheCleanupTask(PaintOnlineManager paintOnlineManager, Context context) {
        this.mode = 0;
        this.context = context;
    }

    @Override
    public final void run() {
        int mode = this.mode;
        Context context = this.context;
        switch (mode) {
            case 0:
                File file = new File(context.getFilesDir() + File.separator + "unknown");
                // deleteRecursively clears the folder's contents but keeps the folder itself. A
                // missing path or a plain file is left alone.
                if (file.exists() && file.isDirectory()) {
                    PaintOnlineManager.deleteRecursively(file);
                    return;
                }
                return;
            default:
                Toast.makeText(context, R.string.ad_privacy_unavailable, Toast.LENGTH_LONG).show();
                return;
        }
    }

    public CacheCleanupTask(Context context) {
        this.mode = 1;
        this.context = context;
    }
}
