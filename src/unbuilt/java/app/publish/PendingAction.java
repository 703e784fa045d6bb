package app.publish;

import android.content.Context;
import android.widget.Toast;

import app.core.DebugLogger;
import app.gallery.StorageUtils;

import com.brarorio.nortemex.R;
import com.brarorio.nortemex.widget.dialog.GifPreviewDialogFragment;

import java.io.File;
import java.security.MessageDigest;

/**
 * One runnable for three deferred actions chosen by kind: 0 uploads a board snapshot, 1 delivers a
 * review result, 2 finishes a GIF save. Each constructor sets what the fields mean for its kind.
 */
public final class PendingAction implements Runnable {
    public final int kind;
    public final Object target;
    public final boolean flag;
    public final Object extra;
    public final String text;

    public PendingAction(BoardSync boardSync, String boardId, byte[] snapshot, boolean force) {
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
                BoardSync boardSync = (BoardSync) target;
                k5.g.e("this$0", boardSync);
                try {
                    // A null decoded snapshot ends the run without uploading or logging.
                    byte[] snapshot = BoardSync.decodeSnapshot((byte[]) extra);
                    if (snapshot != null) {
                        MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
                        byte[] digest = messageDigest.digest(snapshot);
                        k5.g.d("digest(...)", digest);
                        String sha = y4.f_2.Z(digest, HexFormatter.HEX_FORMAT_A);
                        // Unchanged content is skipped unless forced; hashes are compared as
                        // lowercase hex.
                        if (sha.equals(boardSync.lastSha) && !flag) {
                            DebugLogger.writeLog("BoardSnapshotSync", "\u5185\u5bb9\u672a\u53d8\uff0c\u8df3\u4f20 sha=".concat(r5.d_2.j0(8, sha)));
                        } else if (BoardSync.uploadSnapshot(text, snapshot)) {
                            boardSync.lastSha = sha;
                            boardSync.lastUploadTime = System.currentTimeMillis();
                            DebugLogger.writeLog("BoardSnapshotSync", "\u4e0a\u62a5\u6210\u529f board=" + r5.d_2.j0(8, text) + "\u2026 " + snapshot.length + "B");
                            break;
                        }
                    }
                } catch (Exception e) {
                    // The error is logged and the snapshot dropped; nothing is rescheduled here.
                    DebugLogger.logException("BOARD", "\u5feb\u7167\u4e0a\u62a5\u5f02\u5e38\uff08\u9759\u9ed8\u4e22\u5f03\uff09", e);
                    break;
                }
                break;
            case 1:
                ResultCallback resultCallback = (ResultCallback) target;
                k5.g.e("$callback", resultCallback);
                k5.g.e("$contentHash", text);
                // The hash is forwarded only for accepted content; rejections pass null.
                String contentHash = flag ? text : null;
                resultCallback.onResult(flag, contentHash, (String) extra);
                break;
            default:
                final GifPreviewDialogFragment gifPreviewDialogFragment = (GifPreviewDialogFragment) target;
                Context context = (Context) extra;
                k5.g.e("$finalPath", text);
                // Cleared before the isAdded check so the flag resets even when the fragment is
                // already detached.
                gifPreviewDialogFragment.rendering = false;
                if (!gifPreviewDialogFragment.isAdded()) {
                    return;
                }
                if (!flag) {
                    Toast.makeText(context, R.string.gif_generate_failed, 0).show();
                    return;
                }
                StorageUtils.scanMediaFile(context, new File(text));
                // A companion .mp4 path derived from finalPath is scanned only if that file
                // exists.
                File file = new File(r5.d_2.i0(text).concat(".mp4"));
                if (file.exists()) {
                    StorageUtils.scanMediaFile(context, file);
                }
                Toast.makeText(context, context.getString(R.string.dialog_save_succeed) + text, 0).show();
                gifPreviewDialogFragment.exitGif();
                gifPreviewDialogFragment.dismiss();
                break;
        }
    }

    public PendingAction(ResultCallback resultCallback, boolean accepted, String contentHash, String reason) {
        this.kind = 1;
        this.target = resultCallback;
        this.flag = accepted;
        this.text = contentHash;
        this.extra = reason;
    }

    public PendingAction(GifPreviewDialogFragment gifPreviewDialogFragment, boolean succeeded, Context context, String finalPath) {
        this.kind = 2;
        this.target = gifPreviewDialogFragment;
        this.flag = succeeded;
        this.extra = context;
        this.text = finalPath;
    }
}
