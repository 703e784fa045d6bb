/*
 * Foreground service that owns the floating button overlay, the screen-capture helper and the
 * styled-result overlay. onCreate measures the screen, builds the capture helper, adds the
 * draggable button and prepares the style callback. onStartCommand goes foreground and turns the
 * projection grant carried in its intent into a MediaProjection. Taps capture and style the screen
 * on worker threads, and the callback moves to the main thread to decode the result and then
 * refresh or create the result overlay. Its public fields are shared state that the listener and
 * runnable classes read and write directly.
 */
package com.brarorio.nortemex.floatview;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.hardware.display.VirtualDisplay;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.app.NotificationCompat;

import app.compat.SystemCompat;
import app.core.BitmapLoader;
import app.reward.Entitlement;
import apicompat.SystemCompatHelper;
import com.brarorio.nortemex.R;
import com.brarorio.nortemex.data.AdRewardHelper;
import com.brarorio.nortemex.data.AppGlobals;
import com.brarorio.nortemex.processor.ImageStyleEffector;
import com.brarorio.nortemex.processor.StyleEffectEngine;

public class FloatingWindowService extends Service {
    public View floatingButton;
    public WindowManager windowManager;
    public WindowManager.LayoutParams buttonLayoutParams;
    public int screenWidth, screenHeight;

    public View styledResultView;
    public WindowManager.LayoutParams resultLayoutParams;

    /**
     * screenshotBitmap is the last raw capture, reused when cycling styles; sourceBitmap is the
     * decoded styled result that saving checks and, before Android O, encodes.
     */
    public Bitmap screenshotBitmap, sourceBitmap;
    /**
     * File path of the styled output; the capture step clears it and the style callback sets it.
     */
    public String styledImagePath;

    public Handler mainHandler;
    public ScreenCaptureHelper captureHelper;
    /**
     * True from the start of a capture or restyle until the style callback or a failure path
     * clears it.
     */
    public boolean processing = false;

    public View loadingView;
    public ProgressBar progressBar;

    // resultShown false = 显示悬浮球；true = 显示结果界面
    public boolean resultShown = false;
    /**
     * Passed to StyleEffectEngine.applyStyle for both first captures and restyles.
     */
    public ImageStyleEffector.IStyleImageCallback styleCallback;

    @Override
    public final IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public final void onCreate() {
        super.onCreate();

        // 创建前台服务通知
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            SystemCompat.doNothing();
            NotificationChannel channel = SystemCompatHelper.createNotificationChannel(getString(R.string.app_name));
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }
        }

        // 截屏
        windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        ScreenCaptureHelper helper = new ScreenCaptureHelper();
        helper.service = this;
        helper.projectionManager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        WindowManager captureWindowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // Real metrics include the system bars, so capture frames cover the whole physical screen,
        // while screenWidth and screenHeight below use the app-area metrics.
        DisplayMetrics realMetrics = new DisplayMetrics();
        captureWindowManager.getDefaultDisplay().getRealMetrics(realMetrics);
        helper.captureWidth = realMetrics.widthPixels;
        helper.captureHeight = realMetrics.heightPixels;
        helper.captureDensityDpi = realMetrics.densityDpi;
        // The callback holds the helper so it can release the display and reader when projection
        // ends.
        helper.projectionCallback = new ProjectionStopCallback(helper);
        captureHelper = helper;

        // 启动悬浮球
        mainHandler = new Handler(Looper.getMainLooper());

        // These app-area sizes bound the button's snapping in FloatTouchListener.
        DisplayMetrics displayMetrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(displayMetrics);
        screenWidth = displayMetrics.widthPixels;
        screenHeight = displayMetrics.heightPixels;

        LayoutInflater inflater = LayoutInflater.from(this);
        floatingButton = inflater.inflate(R.layout.floating_button, null);

        // Android O and later need TYPE_APPLICATION_OVERLAY for overlays; older versions use
        // TYPE_PHONE.
        int windowType = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ?
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY :
                WindowManager.LayoutParams.TYPE_PHONE;

        buttonLayoutParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                windowType,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT
        );
        // With START|TOP gravity, x and y are offsets from the top-left; for example x is 880 on a
        // 1080 px wide screen.
        buttonLayoutParams.gravity = Gravity.START | Gravity.TOP;
        buttonLayoutParams.x = screenWidth - 200;
        buttonLayoutParams.y = 320;

        windowManager.addView(floatingButton, buttonLayoutParams);

        windowManager.updateViewLayout(floatingButton, buttonLayoutParams);

        floatingButton.setOnTouchListener(new FloatTouchListener(this, buttonLayoutParams, floatingButton));

        styleCallback = new ImageStyleEffector.IStyleImageCallback() {

            @Override
            public void onImageStyle(String path) {
                // The callback can arrive off the main thread, so every view change is posted to
                // the main handler.
                mainHandler.post(() -> {
                    // Action 5 falls to the default case, which hides the spinner.
                    mainHandler.post(new ServiceActionRunnable(FloatingWindowService.this, 5));
                    // Cleared before decoding, so a failed decode still lets the next tap start a
                    // job.
                    processing = false;
                    Bitmap result = BitmapLoader.decodeFromPath(path);

                    if (result != null) {
                        sourceBitmap = result;
                        styledImagePath = path;

                        // On a restyle the overlay is already open, so only the image and the
                        // style name change.
                        if (resultShown && styledResultView != null) {
                            ((ImageView) styledResultView.findViewById(R.id.styledImageView))
                                    .setImageBitmap(result);
                            TextView styleNameView = styledResultView.findViewById(R.id.tx_effect_style_name);
                            // Style names are built lazily before currentStyle is used to index
                            // them.
                            if (StyleEffectEngine.styleNameIds == null) {
                                StyleEffectEngine.initStyleNames();
                            }
                            styleNameView.setText(AppGlobals.app.getString(StyleEffectEngine.styleNameIds[StyleEffectEngine.currentStyle]));
                        } else {
                            styledResultView = LayoutInflater.from(FloatingWindowService.this)
                                    .inflate(R.layout.styled_image_result, null);

                            int windowType = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ?
                                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY :
                                    WindowManager.LayoutParams.TYPE_PHONE;

                            DisplayMetrics metrics = new DisplayMetrics();
                            windowManager.getDefaultDisplay().getRealMetrics(metrics);

                            // The overlay is sized to the real screen, system bars included, and
                            // placed at the origin.
                            resultLayoutParams = new WindowManager.LayoutParams(
                                    metrics.widthPixels,
                                    metrics.heightPixels,
                                    windowType,
                                    WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS |
                                            WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION |
                                            WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS |
                                            WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS |
                                            WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
                                            WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                                    PixelFormat.TRANSLUCENT
                            );
                            resultLayoutParams.gravity = Gravity.START | Gravity.TOP;
                            resultLayoutParams.x = 0;
                            resultLayoutParams.y = 0;

                            ImageView imageView = styledResultView.findViewById(R.id.styledImageView);
                            ImageButton btnDownload = styledResultView.findViewById(R.id.btnDownload);
                            ImageButton btnRandom = styledResultView.findViewById(R.id.btnRandom);
                            ImageButton btnApply = styledResultView.findViewById(R.id.btnApply);
                            TextView styleNameView = styledResultView.findViewById(R.id.tx_effect_style_name);
                            if (StyleEffectEngine.styleNameIds == null) {
                                StyleEffectEngine.initStyleNames();
                            }
                            styleNameView.setText(AppGlobals.app.getString(StyleEffectEngine.styleNameIds[StyleEffectEngine.currentStyle]));

                            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                            imageView.setImageBitmap(result);

                            // Ids map to ButtonClickListener actions: 0 save, 1 next style, 2 save
                            // and apply, 3 close on image tap.
                            btnDownload.setOnClickListener(new ButtonClickListener(FloatingWindowService.this, 0));
                            btnRandom.setOnClickListener(new ButtonClickListener(FloatingWindowService.this, 1));
                            btnApply.setOnClickListener(new ButtonClickListener(FloatingWindowService.this, 2));
                            imageView.setOnClickListener(new ButtonClickListener(FloatingWindowService.this, 3));

                            windowManager.addView(styledResultView, resultLayoutParams);
                            // Marks the overlay as open so later results update it instead of
                            // adding a second window.
                            resultShown = true;

                        }

                    } else {
                        showTip(R.string.effect_tips_failed_process);
                    }
                });
            }
        };
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // Overlays are removed before the capture resources are released.
        if (floatingButton != null) windowManager.removeView(floatingButton);
        if (styledResultView != null) windowManager.removeView(styledResultView);

        if (loadingView != null && loadingView.getParent() != null) {
            ((ViewGroup) loadingView.getParent()).removeView(loadingView);
        }

        Log.d("ScreenCaptureHelper", "service-onDestroy()");
        // 释放截屏资源
        ScreenCaptureHelper helper = captureHelper;
        // Release order: virtual display, then projection, then image reader.
        if (helper != null) {
            VirtualDisplay virtualDisplay = helper.virtualDisplay;
            if (virtualDisplay != null) {
                virtualDisplay.release();
                helper.virtualDisplay = null;
            }
            Log.d("ScreenCaptureHelper", "MediaProjection stop - release()");
            MediaProjection mediaProjection = helper.mediaProjection;
            if (mediaProjection != null) {
                // Unregistering first keeps ProjectionStopCallback.onStop from running during
                // destroy and stopping the service a second time.
                mediaProjection.unregisterCallback(helper.projectionCallback);
                helper.mediaProjection.stop();
                helper.mediaProjection = null;
            }
            ImageReader imageReader = helper.imageReader;
            if (imageReader != null) {
                imageReader.close();
                helper.imageReader = null;
            }
        }
    }

    /**
     * On API 34 and later, the service stops itself without the media-projection foreground
     * permission. Otherwise it goes foreground, creates the projection from the intent extras, and
     * asks to be restarted if it is killed.
     */
    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        // 检查权限
        if (Build.VERSION.SDK_INT >= 34
                && checkSelfPermission("android.permission.FOREGROUND_SERVICE_MEDIA_PROJECTION")
                != PackageManager.PERMISSION_GRANTED) {
            Log.e("FloatingWindowService", "Missing FOREGROUND_SERVICE_MEDIA_PROJECTION permission");
            stopSelf();
            return START_NOT_STICKY;
        }

        // 创建前台服务通知
        Notification notification = new NotificationCompat.Builder(this, "NorteMex")
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.floating_service_running))
                .setSmallIcon(R.drawable.ic_animate_logo)
                .setOngoing(true)
                .build();

        // startForeground uses id 1; any exception here stops the service and asks for no restart.
        try {
            // 启动前台服务
            startForeground(1, notification);

            // A null intent or missing extras leaves the service running with no projection; a tap
            // then sends the user to NorteMexActivity to grant it.
            if (intent != null) {
                // A missing result code defaults to 0, which is not RESULT_OK, so no projection is
                // made.
                int resultCode = intent.getIntExtra("media_projection_result_code", 0);
                Intent data = intent.getParcelableExtra("media_projection_data");

                if (resultCode == Activity.RESULT_OK && data != null) {
                    ScreenCaptureHelper helper = captureHelper;
                    // This comes after startForeground, which newer Android versions require
                    // before a projection can be obtained.
                    MediaProjection mediaProjection = helper.projectionManager.getMediaProjection(resultCode, data);
                    helper.mediaProjection = mediaProjection;
                    if (mediaProjection == null) {
                        Log.e("ScreenCaptureHelper", "startProjection: mediaProjection is null");
                        return START_STICKY;
                    }
                    // A null handler delivers onStop on the calling thread's looper.
                    mediaProjection.registerCallback(helper.projectionCallback, null);
                    Log.d("ScreenCaptureHelper", "MediaProjection started");
                    return START_STICKY;
                }
            }

            // A sticky restart delivers a null intent, so the service runs again without a
            // projection until the user grants it.
            return START_STICKY;
        } catch (Exception e) {
            Log.e("FloatingWindowService", "Failed to start foreground service: " + e.getMessage());
            stopSelf();
            return START_NOT_STICKY;
        }
    }

    /**
     * Needs a styled result and an export allowance: either unlimited export, or a reward that can
     * be consumed. Only then does it save on a new thread.
     */
    public final void saveStyledImage(boolean bSaveToAlbum) {
        if (sourceBitmap == null) {
            showTip(R.string.effect_tips_no_img_to_save);
            return;
        }

        // Short-circuiting means a reward is consumed only when there is no unlimited entitlement.
        if (!Entitlement.hasUnlimitedExport(this) && !AdRewardHelper.consumeExportReward(this)) {
            showTip(R.string.gate_quota_exhausted);
            return;
        }

        new Thread(new ImageSaveTask(this, bSaveToAlbum)).start();
    }

    /**
     * Posted to the main handler because most callers run on worker threads.
     */
    public final void showTip(int strID) {
        mainHandler.post(new ResultUiTask(this, strID, 0));
    }
}
