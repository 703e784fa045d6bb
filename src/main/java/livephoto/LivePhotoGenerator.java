/*
 * Renders every object animation into one live photo file. It counts the frames to encode, picks
 * an output size from the native canvas or the screen, prepares a native encoder, asks the native
 * renderer to draw and encode all frames, then waits until the renderer reports completion through
 * the callback. The callback and this method share a one-count latch and an error flag. Finalize
 * runs only after a confirmed, error-free render, frame extraction runs only after a successful
 * finalize, and the encoder is released only once the latch has reached zero.
 */
package livephoto;

import android.util.Log;

import app.core.DebugLogger;

import com.brarorio.nortemex.NorteMexNative;
import com.brarorio.nortemex.gif.ObjectActionProgressCallback;
import com.brarorio.nortemex.object.ObjectActionInfo;
import com.brarorio.sometools.LivePhotoNative;
import com.brarorio.sometools.LivePhotoNative.GoogleMicroVideoEncoder;

import kotlin.jvm.internal.Ref;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * 对象动画 Live Photo 生成器。
 *
 * 动态照片生成流程：
 * 1. 创建 LivePhotoNative.GoogleMicroVideoEncoder 原生编码器
 * 2. 调用 nativePrepareEncoder 准备编码器
 * 3. 调用 glRenderObjectsToLivePhoto 逐帧渲染 + 编码
 * 4. 调用 nativeFinalizeEncoder 结束编码
 * 5. 调用 buildFrameChain 提帧构建最终输出
 */
public final class LivePhotoGenerator {

    /**
     * 生成动态照片。
     *
     * @param outputPath     输出文件路径
     * @param objectActions  所有对象动画
     * @param appContext     应用 Context（渲染尺寸不可用时用于获取屏幕尺寸）
     * @param quality        编码质量
     * @param delayMs        单帧延迟（ms）；同时决定视频帧率 = 1000/delayMs
     * @param backgroundMode 背景模式
     * @param scale          缩放比例
     * @return true 生成成功
     */
    public boolean generate(
            String outputPath,
            ObjectActionInfo[] objectActions,
            android.content.Context appContext,
            int quality,
            int delayMs,
            int backgroundMode,
            float scale) {

        DebugLogger.writeLog("ObjLivePhotoGenerator", "generateLivePhoto: path=" + outputPath + " objects=" + objectActions.length + " q=" + quality + " delay=" + delayMs + " bg=" + backgroundMode + " scale=" + scale);

        // ===== 1. 计算总帧数 =====
        Ref.IntRef total = new Ref.IntRef();
        // Each object contributes movedPoints.size() / 2 frames, and only if it has a bitmap and
        // more than two frames. For example, 10 entries give 5 frames that count, while 4 entries
        // give 2 frames and are skipped.
        for (ObjectActionInfo bg : objectActions) {
            if (bg.objBitmap != null) {
                int nFrames = bg.movedPoints.size() / 2;
                if (nFrames > 2) total.element += nFrames;
            }
        }
        // No encoder exists yet at this point, so returning needs no cleanup.
        if (total.element <= 0) {
            DebugLogger.writeLog("ObjLivePhotoGenerator", "generateLivePhoto: 无有效对象动画");
            return false;
        }
        // Integer division: 40 ms gives 25 fps, and any delay above 1000 ms gives 1.
        int fps = delayMs > 0 ? Math.max(1, 1000 / delayMs) : 25;

        // ===== 2. 获取渲染尺寸 =====
        int[] renderSize;
        // Any Throwable from the native call falls back to zeros, so the display size is used
        // instead.
        try {
            renderSize = NorteMexNative.getCanvasRenderSize();
        } catch (Throwable t) {
            renderSize = new int[]{0, 0};
        }
        // Width and height fall back to the display metrics separately, and both do so when the
        // array has fewer than two entries.
        int glcanvasW = (renderSize.length >= 2 && renderSize[0] > 0) ? renderSize[0] : appContext.getResources().getDisplayMetrics().widthPixels;
        int glcanvasH = (renderSize.length >= 2 && renderSize[1] > 0) ? renderSize[1] : appContext.getResources().getDisplayMetrics().heightPixels;
        // Each side is rounded down to a multiple of 8, with a minimum of 8. For example, 1080 ×
        // 0.75 = 810 becomes 808, and 1080 × 0.005 = 5 becomes 0, which is raised to 8.
        int dstW = (int) (glcanvasW * scale);
        if (dstW % 8 != 0) dstW = (dstW / 8) * 8; if (dstW <= 0) dstW = 8;
        int dstH = (int) (glcanvasH * scale);
        if (dstH % 8 != 0) dstH = (dstH / 8) * 8; if (dstH <= 0) dstH = 8;
        Log.d("ObjLivePhotoGenerator", "generateLivePhoto: canvas " + glcanvasW + "x" + glcanvasH + " -> dst " + dstW + "x" + dstH + ", total=" + total.element + " fps=" + fps);

        // ===== 3. 准备编码器 =====
        CountDownLatch lpLatch = new CountDownLatch(1);
        Ref.BooleanRef lpRenderError = new Ref.BooleanRef();
        // The complete callback is the only path that counts the latch down during a normal
        // render, and it records an error in the shared flag before counting down.
        final ObjectActionProgressCallback lpProgressCb = new com.brarorio.nortemex.gif.ObjectActionProgressCallback() {
            @Override public boolean onObjectActionFrameProgress(int nowFrame, int frameBaseIndex,
                    int presentTimeUs, byte[] imageData,
                    int groupIndex, int objectActionIndex, int actionIndex) {
                DebugLogger.writeLog("ObjLivePhotoGenerator", "LP progress cb: " + nowFrame + "/" + total.element + " size=" + (imageData != null ? imageData.length : 0));
                return false;
            }
            @Override public void onObjectActionComplete(boolean error) {
                if (error) {
                    DebugLogger.writeLog("ObjLivePhotoGenerator", "LP render error");
                    lpRenderError.element = true;
                } else {
                    DebugLogger.writeLog("ObjLivePhotoGenerator", "LP render complete");
                }
                lpLatch.countDown();
            }
        };

        // A zero handle leaves prepared false, so the method returns false without rendering.
        GoogleMicroVideoEncoder microEnc = new GoogleMicroVideoEncoder(quality, delayMs, backgroundMode);
        if (microEnc.handle != 0) {
            LivePhotoNative.nativeSetFlags(microEnc.handle, 1);
        }

        boolean lpImageGenerated = false;
        try {
            boolean prepared = false;
            if (microEnc.handle != 0) {
                // A return value of 0 from nativePrepareEncoder means success. It receives the
                // frame total and the size rounded to a multiple of 8.
                if (LivePhotoNative.nativePrepareEncoder(microEnc.handle, total.element, outputPath, dstW, dstH) == 0) {
                    prepared = true;
                } else {
                    prepared = false;
                }
                microEnc.prepared = prepared;
            }
            if (!prepared) {
                DebugLogger.writeLog("ObjLivePhotoGenerator", "LP \u7f16\u7801\u5668 prepare \u5931\u8d25");
                // Counting down here lets the finally block release the encoder at once instead of
                // waiting up to 5 seconds.
                lpLatch.countDown();
                return false;
            }

            // ===== 4. 渲染帧 =====
            DebugLogger.writeLog("ObjLivePhotoGenerator", "LP \u7f16\u7801\u5668 prepare \u6210\u529f\uff0c\u5f00\u59cb\u6e32\u67d3 total=" + total.element + " encoderPtr=" + microEnc.handle);
            // Completion is not taken from this call's return. The code below waits on the latch
            // that onObjectActionComplete counts down.
            NorteMexNative.glRenderObjectsToLivePhoto(
                    microEnc.handle, microEnc, dstW, dstH,
                    backgroundMode, scale, objectActions, lpProgressCb);

            // 等待渲染完成（最多 120 秒）；超时则中断渲染循环并再等待 15 秒。
            boolean renderDone = lpLatch.await(120, java.util.concurrent.TimeUnit.SECONDS);
            // On timeout, exitGifProcess stops the render loop, and a second wait gives the
            // callback up to 15 seconds to confirm.
            if (!renderDone) {
                DebugLogger.writeLog("ObjLivePhotoGenerator", "LP 渲染超时，中断渲染循环并等待退出");
                NorteMexNative.exitGifProcess();
                renderDone = lpLatch.await(15, java.util.concurrent.TimeUnit.SECONDS);
            }
            DebugLogger.writeLog("ObjLivePhotoGenerator","LP 渲染等待结果 done=" + renderDone + " renderFailed=" + lpRenderError.element);
            // Both an unconfirmed render and a reported error end here with false. If the callback
            // fired, the latch is at zero and the finally block still releases the encoder.
            if (!renderDone || lpRenderError.element) {
                DebugLogger.writeLog("ObjLivePhotoGenerator", "LP 渲染超时（120s）");
                return false;
            }

            // ===== 5. Finalize 编码器 =====
            int fin = -1;
            // prepared is cleared after finalizing so the encoder object no longer reports an open
            // encode.
            if (microEnc.prepared && microEnc.handle != 0) {
                fin = LivePhotoNative.nativeFinalizeEncoder(microEnc.handle);
                microEnc.prepared = false;
            }
            if (fin != 0) {
                DebugLogger.writeLog("ObjLivePhotoGenerator", "LP finalize 失败");
                return false;
            }

            // ===== 6. 提帧构建 =====
            DebugLogger.writeLog("ObjLivePhotoGenerator", "LP \u7f16\u7801\u5668 finalize \u6210\u529f\uff0c\u5f00\u59cb\u63d0\u5e27\u6784\u5efa");
            // The fps derived from delayMs is used only here, and this result becomes the method's
            // return value.
            lpImageGenerated = LivePhotoFrameGenerator.buildFrameChain(microEnc, outputPath, fps);
            DebugLogger.writeLog("ObjLivePhotoGenerator", "LP \u63d0\u5e27\u6784\u5efa\u7ed3\u679c=" + lpImageGenerated);
        } catch (Throwable lpEx) {
            DebugLogger.logException("ObjLivePhotoGenerator", "LP 生成异常", lpEx);
            // Unless the wait was interrupted, the latch is forced to zero here, so the finally
            // block releases the encoder without its extra wait.
            if (!(lpEx instanceof InterruptedException)) {
                lpLatch.countDown();
            }
        } finally {
            // 仅当 latch 已减到 0 时才释放编码器，否则渲染可能仍在使用编码器（防 use-after-free）。
            if (lpLatch.getCount() > 0) {
                // Waits up to 5 more seconds for the render callback before deciding whether
                // releasing the encoder is allowed.
                try {
                    lpLatch.await(5, TimeUnit.SECONDS);
                } catch (InterruptedException ignore) {
                }
            }
            if (lpLatch.getCount() == 0) {
                microEnc.release();
            } else {
                DebugLogger.writeLog("ObjLivePhotoGenerator", "LP 渲染未确认退出，放弃销毁编码器（防 use-after-free）");
            }
        }
        // The result is false after any exception or early exit, and otherwise it is the result of
        // buildFrameChain.
        return lpImageGenerated;
    }
}
