/*
 * Runs one step of the capture-and-style flow of FloatingWindowService, picked by action code.
 * Codes 0 and 1 are started on new threads: 0 captures the screen and applies the current style,
 * and 1 applies the next style, capturing first if no screenshot is kept. Codes 2 to 5 touch views
 * and are posted to mainHandler. Code 2 handles a failed capture, 3 shows the loading overlay, 4
 * re-posts 3, and 5 or higher hides the overlay. Styled results go to styleCallback.
 */
package com.brarorio.nortemex.floatview;

import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.brarorio.nortemex.R;
import com.brarorio.nortemex.processor.StyleEffects;

public final class ServiceActionTask implements Runnable {

    public final int action;
    public final FloatingWindowService service;

    public ServiceActionTask(FloatingWindowService service, int action) {
        this.action = action;
        this.service = service;
    }

    @Override
    public final void run() {
        int i = action;
        FloatingWindowService s = service;
        switch (i) {
            case 0: {
                // 截取屏幕
                Bitmap screenshot = s.projectionHelper.captureScreen();
                // Stored even when null, so a later next-style action captures again.
                s.screenshotBitmap = screenshot;

                if (screenshot == null) {
                    s.mainHandler.post(new ServiceActionTask(s, 2));
                    return;
                }
                
                // 对截取的图片进行艺术风格化处理
                s.currentImagePath = null;
                // Style ids are offset by 100, and this action reapplies currentStyle without
                // advancing it.
                StyleEffects.applyStyle(screenshot, StyleEffects.currentStyle + 100, s.styleCallback);
                break;
            }
            case 1: {
                // 如果没有截屏图片，先截屏
                if (s.screenshotBitmap == null) {
                    Bitmap screenshot = s.projectionHelper.captureScreen();
                    // The click set processing before starting this thread, so it is reset here.
                    if (screenshot == null) {
                        s.showMessage( R.string.effect_tips_failed_screenshot);
                        s.processing = false;
                        return;
                    }
                    s.screenshotBitmap = screenshot;
                }

                // 显示加载动画
                s.mainHandler.post(new ServiceActionTask(s, 4));
                s.processing = true;
                
                // 切换到下一个风格(在349种风格中循环)
                StyleEffects.currentStyle = (StyleEffects.currentStyle + 1) % 349;
                StyleEffects.applyStyle(s.screenshotBitmap, 100 + StyleEffects.currentStyle, s.styleCallback);
                break;
            }
            case 2: {
                int flags = FloatingWindowService.NO_FLAGS;
                // Action 5 falls to the default branch and hides the loading overlay before
                // processing is cleared.
                s.mainHandler.post(new ServiceActionTask(s, 5));
                s.showMessage( R.string.effect_tips_failed_grant_screenshot_again);
                s.processing = false;
                break;
            }
            case 3: {
                // 显示加载动画
                if (s.loadingView == null) {
                    // The overlay is inflated once with no parent and reused; later runs only
                    // change its visibility.
                    s.loadingView = LayoutInflater.from(s).inflate(R.layout.floating_loading, (ViewGroup) null);
                    s.progressBar = s.loadingView.findViewById(R.id.progressBar);
                }
                // Adding a view that already has a parent throws IllegalStateException. So the
                // overlay is attached only when it is detached, and only when the button view is a
                // FrameLayout.
                boolean addNeeded = s.loadingView.getParent() == null;
                if (addNeeded && s.floatButtonView instanceof FrameLayout) {
                    FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT
                    );
                    layoutParams.gravity = Gravity.CENTER;
                    ((FrameLayout) s.floatButtonView).addView(s.loadingView, layoutParams);
                }
                if (s.loadingView != null) {
                    s.loadingView.setVisibility(View.VISIBLE);
                }
                if (s.progressBar != null) {
                    s.progressBar.setVisibility(View.VISIBLE);
                }
                break;
            }
            case 4: {
                int flags = FloatingWindowService.NO_FLAGS;
                View floatButtonView = s.floatButtonView;
                if (floatButtonView != null) {
                    // Action 4 only hands off to action 3 with another post, and does nothing
                    // without a button view.
                    s.mainHandler.post(new ServiceActionTask(s, 3));
                    break;
                } else {
                    return;
                }
            }
            default: {
                // 隐藏加载动画
                View loading = s.loadingView;
                if (loading != null) {
                    loading.setVisibility(View.GONE);
                }
                ProgressBar pb = s.progressBar;
                if (pb != null) {
                    pb.setVisibility(View.GONE);
                }
            }
        }
    }
}
