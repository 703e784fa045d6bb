/*
 * Runs one export step for the whiteboard's pen data, chosen by kind. The HEIC, GIF and Live Photo
 * kinds read the output path from the shared holder and pass the whiteboard's pen deque and the
 * activity to the matching encoder. They turn any throwable into an error runnable posted to the
 * UI thread. HEIC and GIF report progress through a ProgressCallback sharing the same holder. Live
 * Photo instead posts a kind-3 instance once generation returns, and kind 3 and the default close
 * their dialog and open the result dialog.
 */
package app.handler;

import com.brarorio.nortemex.activity.NorteMexActivity;
import com.brarorio.nortemex.processor.DispatchLambda;
import com.brarorio.nortemex.widget.WhiteboardTextureView;
import com.brarorio.nortemex.widget.dialog.LoadingDialogFragment;
import app.reward.ImageFormat;
import app.core.DebugLogger;
import app.livephoto.GifFrameBuilder;
import app.livephoto.HeicExporter;
import livephoto.LivePhotoFrameGenerator;
import kotlin.jvm.internal.Ref;

import java.io.File;

/**
 * Runs one export step chosen by kind: 0 HEIC, 1 GIF, 2 Live Photo, 3 the Live Photo result on the
 * UI thread, any other value the PNG result. payload.element must hold the output path as a String.
 */
public final class ExportRunnable2 implements Runnable {
    public final int kind;
    public final NorteMexActivity activity;
    /**
     * This holder is shared with the progress callback and any follow-up instance, so the path is
     * read from it when run executes.
     */
    public final Ref.ObjectRef payload;

    public ExportRunnable2(NorteMexActivity activity, Ref.ObjectRef outHolder, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.payload = outHolder;
    }

    @Override
    public final void run() {
        int kind = this.kind;
        Ref.ObjectRef payload = this.payload;
        NorteMexActivity activity = this.activity;
        switch (kind) {
            case 0:
                {
                    // The encoder runs on whatever thread calls run. Any failure, including the
                    // exception thrown for a missing whiteboard view, is caught below and reported
                    // on the UI thread.
                    try {
                        String path = (String) payload.element;
                        WhiteboardTextureView whiteboardView = activity.whiteboardView;
                        if (whiteboardView == null) {
                            kotlin.jvm.internal.Intrinsics.throwUninitializedPropertyAccessException("white_view");
                            throw null;
                        }
                        HeicExporter.encodeHeic(path, whiteboardView.getMDraPenArrayDeque(), activity,
                                new app.nortemex.handler.ProgressCallback(activity, payload, 0));
                    } catch (Throwable e) {
                        // ConversionErrorRunnable kind 1 selects its HEIC message and log tag.
                        activity.runOnUiThread(new ConversionErrorRunnable(activity, e, 1));
                    }
                    return;
                }
            case 1:
                {
                    try {
                        String path = (String) payload.element;
                        WhiteboardTextureView whiteboardView = activity.whiteboardView;
                        if (whiteboardView == null) {
                            kotlin.jvm.internal.Intrinsics.throwUninitializedPropertyAccessException("white_view");
                            throw null;
                        }
                        GifFrameBuilder.buildGifFrames(path, whiteboardView.getMDraPenArrayDeque(), activity,
                                new app.nortemex.handler.ProgressCallback(activity, payload, 1));
                    } catch (Throwable e) {
                        // An Error from the GIF encoder is wrapped so it is reported like any other
                        // failure. Kind 0 selects the GIF message.
                        activity.runOnUiThread(new ExportErrorRunnable(activity,
                                e instanceof Exception ? (Exception) e : new RuntimeException(e), 0));
                    }
                    return;
                }
            case 2:
                {
                    try {
                        // A new generator is created on each run, so nothing is kept between
                        // exports.
                        LivePhotoFrameGenerator exporter = new LivePhotoFrameGenerator();
                        String path = (String) payload.element;
                        WhiteboardTextureView whiteboardView = activity.whiteboardView;
                        if (whiteboardView == null) {
                            kotlin.jvm.internal.Intrinsics.throwUninitializedPropertyAccessException("white_view");
                            throw null;
                        }
                        exporter.generateLivePhoto(path, whiteboardView.getMDraPenArrayDeque(), activity,
                                new DispatchLambda(1, activity));
                        // Posted only after generateLivePhoto returns without throwing. The holder
                        // is reused, so kind 3 reads the same path.
                        activity.runOnUiThread(new ExportRunnable2(activity, payload, 3));
                    } catch (Throwable e) {
                        // ConversionErrorRunnable kind 0 selects its Live Photo message and log
                        // tag.
                        activity.runOnUiThread(new ConversionErrorRunnable(activity, e, 0));
                    }
                    return;
                }
            case 3:
                {
                    if (!activity.savedState && !activity.isFinishing() && !activity.isDestroyed()) {
                        activity.progressDialog().dismiss();
                        File file = new File((String) payload.element);
                        // The companion video path swaps the text after the last dot for mp4; for
                        // example, /x/a.jpg gives /x/a.mp4. With no dot, substringBeforeLast
                        // returns the whole path, so .mp4 is appended.
                        File mp4File = new File(kotlin.text.StringsKt.substringBeforeLast((String) payload.element, ".", (String) payload.element).concat(".mp4"));
                        DebugLogger logger = DebugLogger.INSTANCE;
                        // The image size and video existence are only logged; the result dialog
                        // opens whatever they show.
                        logger.writeLog("LIVEPHOTO",
                                "\u2465 \u4ea7\u7269\u5c31\u7eea\uff0c\u5f39\u9884\u89c8\u6846 JPEG=" + file.length()
                                + "B MP4\u5b58\u5728=" + mp4File.exists());
                        activity.showResultDialog((String) payload.element, ImageFormat.LIVE_PHOTO);
                    }
                    return;
                }
            default:
                {
                    if (!activity.savedState && !activity.isFinishing() && !activity.isDestroyed()) {
                        ((LoadingDialogFragment) activity.loadingDialog.getValue()).dismiss();
                        activity.showResultDialog((String) payload.element, ImageFormat.PNG);
                    }
                    return;
                }
        }
    }

    /**
     * Takes the holder first but sets the same three fields, so both constructors build identical
     * instances.
     */
    public ExportRunnable2(Ref.ObjectRef outHolder, NorteMexActivity activity, int kind) {
        this.kind = kind;
        this.payload = outHolder;
        this.activity = activity;
    }
}
