/*
 * A single Runnable that runs one of three result jobs, selected by the constructor used. Kind 0
 * hashes a board snapshot and uploads it, skipping the upload when the content has not changed.
 * Kind 1 passes an accept/reject result to a ResultCallback. Kind 2 completes a GIF save in the
 * preview dialog. The meaning of target, flag, extra and text depends on the kind, so run() casts
 * each field to match.
 */
package app.handlers;

import android.content.Context;
import android.widget.Toast;

import app.core.DebugLogger;
import app.core.StorageUtil;
import publish.BoardSnapshotUploader;
import publish.ResultCallback;

import com.brarorio.nortemex.R;
import com.brarorio.nortemex.widget.dialog.GifPreviewDialogFragment;

import java.io.File;
import java.security.MessageDigest;

public final class SaveResultRunnable implements Runnable {
    /**
     * Selects the branch in run(). Each constructor sets it to a fixed value: 0, 1 or 2.
     */
    public final int kind;
    public final Object target;
    public final boolean flag;
    public final Object extra;
    public final String text;

    /**
     * Snapshot upload job. force = true uploads even when the hash matches the last upload.
     */
    public SaveResultRunnable(BoardSnapshotUploader boardSync, String boardId, byte[] snapshot, boolean force) {
        this.kind = 0;
        this.target = boardSync;
        this.text = boardId;
        this.extra = snapshot;
        this.flag = force;
    }

    @Override
    public final void run() {
        Object target = this.target;
        String text = this.text;
        Object extra = this.extra;
        int kind = this.kind;
        boolean flag = this.flag;
        switch (kind) {
            case 0:
                BoardSnapshotUploader boardSync = (BoardSnapshotUploader) target;
                try {
                    // If decodeSnapshot returns null, nothing is hashed, uploaded or logged.
                    byte[] snapshot = BoardSnapshotUploader.decodeSnapshot((byte[]) extra);
                    if (snapshot != null) {
                        MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
                        // SHA-256 always yields 32 bytes, which become a 64-character lowercase
                        // hex string.
                        byte[] digest = messageDigest.digest(snapshot);
                        StringBuilder hex = new StringBuilder();
                        // Masking with 0xff formats negative bytes correctly, so byte -1 becomes
                        // "ff".
                        for (byte b : digest) hex.append(String.format("%02x", b & 0xff));
                        String sha = hex.toString();
                        // Skips the upload only when the content equals the last uploaded content
                        // and force is off.
                        if (sha.equals(boardSync.lastSha) && !flag) {
                            // The log shows only the first 8 hex characters of the hash.
                            DebugLogger.writeLog("BoardSnapshotSync", "\u5185\u5bb9\u672a\u53d8\uff0c\u8df3\u4f20 sha=".concat(sha.substring(0, Math.min(8, sha.length()))));
                        } else if (BoardSnapshotUploader.uploadSnapshot(text, snapshot)) {
                            boardSync.lastSha = sha;
                            boardSync.lastSnapshotTime = System.currentTimeMillis();
                            DebugLogger.writeLog("BoardSnapshotSync", "\u4e0a\u62a5\u6210\u529f board=" + text.substring(0, Math.min(8, text.length())) + "\u2026 " + snapshot.length + "B");
                            break;
                        }
                    }
                } catch (Exception e) {
                    DebugLogger.logException("BOARD", "\u5feb\u7167\u4e0a\u62a5\u5f02\u5e38\uff08\u9759\u9ed8\u4e22\u5f03\uff09", e);
                    break;
                }
                break;
            case 1:
                ResultCallback resultCallback = (ResultCallback) target;
                // The content hash is passed only for an accepted result; a rejected one gets null
                // together with the reason.
                String contentHash = flag ? text : null;
                resultCallback.onResult(flag, contentHash, (String) extra);
                break;
            default:
                final GifPreviewDialogFragment gifPreviewDialogFragment = (GifPreviewDialogFragment) target;
                Context context = (Context) extra;
                // rendering is cleared before the isAdded check, so the flag resets even when the
                // dialog is already gone.
                gifPreviewDialogFragment.rendering = false;
                if (!gifPreviewDialogFragment.isAdded()) {
                    return;
                }
                // On failure only the error toast is shown and the dialog stays open.
                if (!flag) {
                    Toast.makeText(context, R.string.gif_generate_failed, Toast.LENGTH_SHORT).show();
                    return;
                }
                StorageUtil.scanFile(context, new File(text));
                // Builds the sibling .mp4 path by replacing an extension that sits in the last
                // path segment: "/x/a.gif" becomes "/x/a.mp4", while "/x.d/a" has its dot before
                // the slash and becomes "/x.d/a.mp4".
                int dot = text.lastIndexOf('.');
                File file = new File((dot > text.lastIndexOf('/') ? text.substring(0, dot) : text).concat(".mp4"));
                if (file.exists()) {
                    StorageUtil.scanFile(context, file);
                }
                Toast.makeText(context, context.getString(R.string.dialog_save_succeed) + text, Toast.LENGTH_SHORT).show();
                // Leaves GIF mode and then dismisses the dialog, only after both media scans have
                // been requested.
                gifPreviewDialogFragment.exitGif();
                gifPreviewDialogFragment.dismiss();
                break;
        }
    }

    public SaveResultRunnable(ResultCallback resultCallback, boolean accepted, String contentHash, String reason) {
        this.kind = 1;
        this.target = resultCallback;
        this.flag = accepted;
        this.text = contentHash;
        this.extra = reason;
    }

    public SaveResultRunnable(GifPreviewDialogFragment gifPreviewDialogFragment, boolean succeeded, Context context, String finalPath) {
        this.kind = 2;
        this.target = gifPreviewDialogFragment;
        this.flag = succeeded;
        this.extra = context;
        this.text = finalPath;
    }
}
