/*
 * Holds what one asset load needs, namely an executor, a result callback, the asset name and a
 * cache file, and picks a signature byte array for the running API level at construction. postTask
 * hands work to the executor as a PollTask that keeps a reference to this loader. openStream opens
 * an asset through a file descriptor and reports assets stored compressed to the callback.
 */
package app.loader;

import android.content.res.AssetManager;
import android.os.Build;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Serializable;
import java.util.concurrent.Executor;

public final class AssetLoader {
    public final Executor executor;
    public final LoadCallback callback;
    public final String name;
    public final File file;
    public final byte[] signature;
    public byte[] cachedBytes;
    public LikeTask[] entries;
    public boolean failed;

    public AssetLoader(AssetManager assets, Executor executor, LoadCallback callback, String name, File cacheDir) {
        this.failed = false;
        this.executor = executor;
        this.callback = callback;
        this.name = name;
        this.file = cacheDir;
        int version = Build.VERSION.SDK_INT;
        // API 31 and later share one signature, as do 24–25 and 28–30; for example API 29 gets
        // SIGNATURE_28.
        if (version >= 31) {
            this.signature = BackgroundThreadFactory.SIGNATURE_31;
            return;
        }
        switch (version) {
            case 24: case 25:
                this.signature = BackgroundThreadFactory.SIGNATURE_24;
                return;
            case 26:
                this.signature = BackgroundThreadFactory.SIGNATURE_26;
                return;
            case 27:
                this.signature = BackgroundThreadFactory.SIGNATURE_27;
                return;
            case 28: case 29: case 30:
                this.signature = BackgroundThreadFactory.SIGNATURE_28;
                return;
            default:
                // Levels below 24 get no signature, so code reading signature must allow null.
                this.signature = null;
        }
    }

    public final void postTask(int taskId, Serializable data) {
        // Each call builds a new task, so repeated ids are queued separately rather than merged.
        PollTask task = new PollTask(taskId, 0, this, data);
        this.executor.execute(task);
    }

    public final FileInputStream openStream(AssetManager assets, String name) throws IOException {
        try {
            // openFd works only for assets stored uncompressed, and throws FileNotFoundException
            // otherwise.
            return assets.openFd(name).createInputStream();
        } catch (FileNotFoundException e) {
            String msg = e.getMessage();
            // Only a message that mentions compression fires the callback; other missing assets
            // return null silently, and other IOExceptions propagate.
            if (msg != null && msg.contains("compressed")) {
                callback.onFileCompressed();
            }
            return null;
        }
    }
}
