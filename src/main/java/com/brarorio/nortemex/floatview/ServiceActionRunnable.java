/*
 * Runs one step of the capture-and-style flow, chosen by an action code, either on a new thread or
 * through the main handler. Code 0 captures and styles the screen, and 1 moves to the next style
 * and restyles the stored screenshot; both block and run on worker threads. Code 2 reports a
 * failed capture. Code 3 shows the loading spinner on the button, 4 posts 3 to the main thread,
 * and any other code hides the spinner. Worker steps post the view steps back through mainHandler,
 * since views may only be changed on the main thread.
 */
package com.brarorio.nortemex.floatview;

import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.brarorio.nortemex.R;

public final class ServiceActionRunnable implements Runnable {
    public final int actionCode;
    public final FloatingWindowService service;

    public ServiceActionRunnable(FloatingWindowService service, int actionCode) {
        this.actionCode = actionCode;
        this.service = service;
    }

    @Override
    public final void run() {
        switch (actionCode) {
            case 0:
                // Blocks for at least the retry sleeps, which is why this code runs on its own
                // thread.
                Bitmap screenshot = service.captureHelper.captureScreen();
                service.screenshotBitmap = screenshot;

                if (screenshot == null) {
                    // Code 2 on the main thread hides the spinner, shows a tip and clears
                    // processing.
                    service.mainHandler.post(new ServiceActionRunnable(service, 2));
                    break;
                }

                // Cleared before styling; the style callback sets it again on success.
                service.styledImagePath = null;
                // The engine gets the style index plus 100, for example style 5 is sent as 105.
                int currentStyle = com.brarorio.nortemex.processor.StyleEffectEngine.currentStyle + 100;
                com.brarorio.nortemex.processor.StyleEffectEngine.applyStyle(screenshot, currentStyle, service.styleCallback);
                break;
            case 1:
                // Restyling reuses the stored frame, and captures again only when none exists.
                if (service.screenshotBitmap == null) {
                    Bitmap reCaptured = service.captureHelper.captureScreen();
                    if (reCaptured != null) {
                        service.screenshotBitmap = reCaptured;
                    } else {
                        // No style callback will come, so processing must be cleared here.
                        service.showTip(R.string.effect_tips_failed_screenshot);
                        service.processing = false;
                        return;
                    }
                }

                // Code 4 posts code 3, so the spinner is shown on the main thread.
                service.mainHandler.post(new ServiceActionRunnable(service, 4));

                // 切换下一个风格
                com.brarorio.nortemex.processor.StyleEffectEngine.currentStyle =
                        (com.brarorio.nortemex.processor.StyleEffectEngine.currentStyle + 1) % 349;

                // currentStyle wraps modulo 349, so 348 goes to 0, and the engine then receives
                // 100.
                int nextStyle = com.brarorio.nortemex.processor.StyleEffectEngine.currentStyle + 100;

                com.brarorio.nortemex.processor.StyleEffectEngine.applyStyle(service.screenshotBitmap, nextStyle, service.styleCallback);

                break;
            case 2:
                service.mainHandler.post(new ServiceActionRunnable(service, 5));

                service.showTip(R.string.effect_tips_failed_grant_screenshot_again);

                service.processing = false;
                break;
            case 3:
                // The loading view is inflated once and reused for later jobs.
                if (service.loadingView == null) {
                    LayoutInflater inflater = LayoutInflater.from(service);
                    service.loadingView = inflater.inflate(R.layout.floating_loading, null);
                    service.progressBar = (ProgressBar) service.loadingView.findViewById(R.id.progressBar);
                }

                // 添加到悬浮按钮中
                if (service.loadingView.getParent() == null && service.floatingButton instanceof FrameLayout) {
                    // It is attached only when unattached and the button's root is a FrameLayout;
                    // otherwise only visibility changes below.
                    FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.WRAP_CONTENT,
                            FrameLayout.LayoutParams.WRAP_CONTENT
                    );
                    layoutParams.gravity = android.view.Gravity.CENTER;
                    ((FrameLayout) service.floatingButton).addView(service.loadingView, layoutParams);
                }

                if (service.loadingView != null) {
                    service.loadingView.setVisibility(View.VISIBLE);
                }

                if (service.progressBar != null) {
                    service.progressBar.setVisibility(View.VISIBLE);
                }
                break;
            case 4:
                if (service.floatingButton != null) {
                    service.mainHandler.post(new ServiceActionRunnable(service, 3));
                }
                break;
            default:
                if (service.loadingView != null) {
                    service.loadingView.setVisibility(View.GONE);
                }
                if (service.progressBar != null) {
                    service.progressBar.setVisibility(View.GONE);
                }
                break;
        }
    }
}
