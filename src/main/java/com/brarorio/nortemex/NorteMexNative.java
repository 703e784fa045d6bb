/*
 * Declares the Java entry points of the native library nortemex as static methods, along with the
 * three callback interfaces native code reports through and one plain Java helper that starts
 * threads for named assets. Both shared libraries load in the static initialiser, so they are in
 * the process before the first native call. Results come back as return values, which only
 * getCanvasRenderSize, nativeBatchEffectImage, nativeStyleUsesMask and nativeIsEngineReady give,
 * or through callback objects passed as arguments. Nothing on the Java side checks any argument
 * before it crosses into native code.
 */
package com.brarorio.nortemex;

import app.core.AdTask;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.view.Surface;

import com.brarorio.nortemex.object.DetectObjectInfo;
import com.brarorio.nortemex.object.ObjectActionInfo;
import com.brarorio.nortemex.paint.BrushInfoConfig;
import com.brarorio.nortemex.processor.ImageStyleEffector.IStyleImageCallback;
import com.brarorio.sometools.HeicNative.Encoder;
import com.brarorio.sometools.LivePhotoNative.GoogleMicroVideoEncoder;

import java.util.List;

/**
 * Static-only bridge to libnortemex. Native methods bind by class name, method name and
 * signature, so renaming, moving the class or changing parameter types makes calls throw
 * UnsatisfiedLinkError.
 */
public abstract class NorteMexNative {

    static {
        // c++_shared is loaded first so the C++ runtime that nortemex links against is already
        // in the process. A load failure fails class initialisation, and every later use of this
        // class fails too.
        System.loadLibrary("c++_shared");
        System.loadLibrary("nortemex");
    }

    public static native void init(String glesVersion, int width, int height, Surface surface,
                                   Bitmap paintTexture, Bitmap backgroundBitmap, float bgAlpha,
                                   boolean canvasMode, ICallBack callBack);

    public static native void glDrawPaint(float[] bk, int pitch, float yaw);

    public static native void glSetPaintTexture(Bitmap texture, boolean isDefaultTexture,
                                                float brushWidth, int pitch);

    public static native void glSetBackgroundBmp(Bitmap bitmap);

    public static native void glSetBackgroundColor(float r, float g, float b, float alpha);

    public static native void glSetBackgroundAlpha(float alpha);

    public static native void glPaintColor(float r, float g, float b, float a);

    public static native void glSave(int width, String path, ICallBack callBack);

    public static native void glSaveScale(int width, String path, float ratio, ICallBack callBack);

    public static native void onDestroy();

    /**
     * Colour arrives here as one packed int, while glPaintColor and glSetBackgroundColor take four
     * separate floats, so callers convert between the two forms themselves.
     */
    public static native void glDrawData(float[] bk, int pitch, Bitmap bitmap,
                                         float brushWidth, int rgba,
                                         boolean isBgEraser, float bgEraserAlpha,
                                         float touchX, float touchY,
                                         float width, boolean isHorizontal, boolean isVertical);
    /**
     * glDrawDataList, glDrawDataListToSurface, glDrawDataListToLivePhoto and glDrawDataListToHeic
     * all take a BrushInfoConfig array and an IProgressCallBack and differ only in the target they
     * are given: a path, a Surface or an encoder object.
     */
    public static native void glDrawDataList(String path, int width, int height, float ratio,
                                             int brushType, BrushInfoConfig[] dataArray,IProgressCallBack callBack);

    public static native void glDrawDataListToSurface(Surface surface, int width, int height, int pictureCount,
                                                      int brushType, BrushInfoConfig[] dataArray,IProgressCallBack callBack);
    public static native void glDrawObjectsToPng(String path, float ratio, ObjectActionInfo[] dataArray,IProgressCallBack callBack);

    public static native void glDrawObjectsTrack(String path, int width, int height, float ratio, int brushType,
                                                 ObjectActionInfo[] dataArray,IProgressCallBack callBack);

    public static native void glDrawDataListToLivePhoto(GoogleMicroVideoEncoder mp4encoder,
                                                        int width, int height, int fps,
                                                        String jpgPath,
                                                        BrushInfoConfig[] dataArray,
                                                        IProgressCallBack callBack);


    /**
     * whiteboardModel is typed Object, so the compiler accepts any object and only the native side
     * decides what it must be; like nativeBatchEffectImage, this takes its export directory as a
     * long rather than a path string.
     */
    public static native void glRenderObjectsToLivePhoto(
            long exportDir,
            Object whiteboardModel,
            int width,
            int height,
            int fps,
            float exportScale,
            ObjectActionInfo[] objects,
            IProgressCallBack progressCallBack
    );

    public static native void exitGifProcess();

    public static native void exitHeicProcess();

    public static native void glDrawDataListToHeic(Encoder encoder,
                                                   int width,
                                                   int height,
                                                   int pictureCount,
                                                   BrushInfoConfig[] containerArray,
                                                   IProgressCallBack callBack);

    public static native int[] getCanvasRenderSize();

    /**
     * Returns nothing, so its outcome reaches the caller only through the IStyleImageCallback; the
     * batch variant below has no callback and returns a String array instead.
     */
    public static native void nativeEffectImage(Bitmap bitmap, int styleIndex, String outputDir,
                                                String outputBaseName, IStyleImageCallback callback);

    public static native String[] nativeBatchEffectImage(Bitmap bitmap, int[] styleIndices,
                                                         long exportDir, String outputBaseName,
                                                         Bitmap maskBitmap);

    public static native boolean nativeStyleUsesMask(int styleIndex);

    public static native void glEnableBgEraser();
    public static native void glDisableBgEraser();
    public static native void glSyncBgAfterErase();

    public static native void glRestoreBackgroundBmp(); //回退背景
    public static native void glDetectObjectsFromWhiteboardDrawings(String tempDir, float expandRatio,IObjectDetectCallBack callBack);
    public static native void glClipObjectsFromWhiteboardDrawings(String imagePath, Rect rect, float[] scale,IObjectDetectCallBack callBack);

    public static native void glClearAllData(); // 清空所有数据

    /**
     * Starts one new thread per name in the array, four in all, each running an AdTask built from
     * the activity, that name and 0, and returns without waiting; the threads run concurrently,
     * may finish in any order and share the one activity reference.
     */
    public static void copyModelsAsync(Activity ctx) {
        try {
            String[] assets = {
                    "mobile_pre.mnn",
                    "mobile_pro.mnn",
                    "mobile_seg.mnn",
                    "frontalface.xml"
            };
            for (String s : assets) {
                Thread thread = new Thread(new AdTask(ctx, s, 0));
                thread.start();
            }
        } catch (Exception e) {
            // Only exceptions from building the array or from creating and starting threads land
            // here; one thrown inside a running AdTask goes to that thread's uncaught-exception
            // handler instead.
            e.printStackTrace();
        }
    }

    public static native boolean nativeIsEngineReady();
    public static native void nativeSetAppPkgName(String pkg);
    public static native void nativeSetDebugLogDir(String dirPath);

    /**
     * Taken by glDetectObjectsFromWhiteboardDrawings and glClipObjectsFromWhiteboardDrawings;
     * native code can reach onDetectObjectInfos only by its name and signature, so renaming it or
     * changing its parameter breaks delivery.
     */
    public interface IObjectDetectCallBack {  //识别物体回调
        void onDetectObjectInfos(List<DetectObjectInfo> infos);
    }

    /**
     * No-argument notification taken by init, glSave and glSaveScale; native code likewise finds
     * voidCallBack by name and signature.
     */
    public interface ICallBack {
        void voidCallBack();
    }

    /**
     * Taken by each of the seven methods that receive a BrushInfoConfig or ObjectActionInfo array;
     * each call reports one int index.
     */
    public interface IProgressCallBack {
        void progressCallBack(int index);
    }
}
