package app.handler;

import com.brarorio.nortemex.activity.NorteMexActivity;
import com.brarorio.nortemex.processor.DispatchLambda;
import com.brarorio.nortemex.widget.WhiteboardTextureView;
import com.brarorio.nortemex.widget.dialog.LoadingDialogFragment;
import app.export.ExportFormat;
import app.core.DebugLogger;
import livephoto.GifEncoder;
import livephoto.HeicEncoder;
import livephoto.LivePhotoExporter;
import runtime.RuntimeChecks;
import runtime.ValueHolder;
import text.PathUtils;

import java.io.File;

/**
 * Runs one export step chosen by kind: 0 HEIC, 1 GIF, 2 Live Photo, 3 the Live Photo result on the
 * UI thread, any other value the PNG result. payload.value must hold the output path as a String.
 */
public final class ExportRunnable2 implements Runnable {
    public final int kind;
    public final NorteMexActivity activity;
    public final ValueHolder payload;

    /**
     * Sets the same fields as the other constructor; only the parameter order differs.
     */
    public ExportRunnable2(NorteMexActivity activity, ValueHolder outHolder, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.payload = outHolder;
    }

    @Override
    public final void run() {
        int kind = this.kind;
        ValueHolder payload = this.payload;
        NorteMexActivity activity = this.activity;
        switch (kind) {
            case 0:
                {
                    int flag = NorteMexActivity.DEFAULT_FLAG;
                    try {
                        String path = (String) payload.value;
                        WhiteboardTextureView whiteboardView = activity.whiteboardView;
                        // Neither statement in this block falls through, so the encoder below only
                        // ever gets a non-null view.
                        if (whiteboardView == null) {
                            RuntimeChecks.throwUninitialized("white_view");
                            throw null;
                        }
                        HeicEncoder.encode(path, whiteboardView.getMDraPenArrayDeque(), activity,
                                new EncodeProgressCallback(activity, payload, 0));
                    } catch (Throwable e) {
                        // Failures are reported on the UI thread; kind 1 selects the HEIC message
                        // and log tag.
                        activity.runOnUiThread(new ConversionErrorRunnable(activity, e, 1));
                    }
                    return;
                }
            case 1:
                {
                    int flag = NorteMexActivity.DEFAULT_FLAG;
                    try {
                        String path = (String) payload.value;
                        WhiteboardTextureView whiteboardView = activity.whiteboardView;
                        if (whiteboardView == null) {
                            RuntimeChecks.throwUninitialized("white_view");
                            throw null;
                        }
                        GifEncoder.encode(path, whiteboardView.getMDraPenArrayDeque(), activity,
                                new EncodeProgressCallback(activity, payload, 1));
                    } catch (Exception e) {
                        // Only Exception is caught here, so an Error from the GIF encoder leaves
                        // run() uncaught. Kind 0 selects the GIF message.
                        activity.runOnUiThread(new ExportErrorRunnable(activity, e, 0));
                    }
                    return;
                }
            case 2:
                {
                    int flag = NorteMexActivity.DEFAULT_FLAG;
                    try {
                        LivePhotoExporter exporter = new LivePhotoExporter();
                        String path = (String) payload.value;
                        WhiteboardTextureView whiteboardView = activity.whiteboardView;
                        if (whiteboardView == null) {
                            RuntimeChecks.throwUninitialized("white_view");
                            throw null;
                        }
                        exporter.export(path, whiteboardView.getMDraPenArrayDeque(), activity,
                                new DispatchLambda(1, activity));
                        // Posted only after export returns normally, so the result step never runs
                        // for an export that threw.
                        activity.runOnUiThread(new ExportRunnable2(activity, payload, 3));
                    } catch (Throwable e) {
                        // Kind 0 selects the Live Photo message and log tag.
                        activity.runOnUiThread(new ConversionErrorRunnable(activity, e, 0));
                    }
                    return;
                }
            case 3:
                {
                    int flag = NorteMexActivity.DEFAULT_FLAG;
                    // Touching dialogs once state is saved or while the activity is going away
                    // would fail, so the step is dropped in that case.
                    if (!activity.savedState && !activity.isFinishing() && !activity.isDestroyed()) {
                        activity.progressDialog().dismiss();
                        File file = new File((String) payload.value);
                        // The companion video is looked for beside the still, with the same base
                        // name and a .mp4 extension; only its existence is logged.
                        File mp4File = new File(PathUtils.stripExtension((String) payload.value).concat(".mp4"));
                        DebugLogger logger = DebugLogger.INSTANCE;
                        logger.log("LIVEPHOTO",
                                "\u2465 \u4ea7\u7269\u5c31\u7eea\uff0c\u5f39\u9884\u89c8\u6846 JPEG=" + file.length()
                                + "B MP4\u5b58\u5728=" + mp4File.exists());
                        activity.showResultDialog((String) payload.value, ExportFormat.LIVE_PHOTO);
                    }
                    return;
                }
            default:
                {
                    int flag = NorteMexActivity.DEFAULT_FLAG;
                    // The PNG result closes the loading dialog that PageSaveTask shows, not the
                    // progress dialog the animated formats use. It has the same lifecycle guard as
                    // kind 3.
                    if (!activity.savedState && !activity.isFinishing() && !activity.isDestroyed()) {
                        ((LoadingDialogFragment) activity.loadingDialog.getValue()).dismiss();
                        activity.showResultDialog((String) payload.value, ExportFormat.PNG);
                    }
                    return;
                }
        }
    }

    public ExportRunnable2(ValueHolder outHolder, NorteMexActivity activity, int kind) {
        this.kind = kind;
        this.payload = outHolder;
        this.activity = activity;
    }
}
