/*
 * Turns touches on the floating button into drags, taps and long presses. On down it records the
 * window position and the raw touch point. On move it places the window at that position plus the
 * raw offset, and marks a drag once either axis passes 10 px. On up, a drag snaps to the nearer
 * side edge and is clamped vertically. Otherwise a release within 500 ms starts capture and
 * styling, and a longer press opens NorteMexActivity. The service's processing flag keeps taps
 * from overlapping a running job.
 */
package com.brarorio.nortemex.floatview;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.brarorio.nortemex.R;
import com.brarorio.nortemex.activity.NorteMexActivity;

public final class FloatTouchListener implements View.OnTouchListener {
    /**
     * Window position and raw finger position at ACTION_DOWN; each move is measured from these,
     * not from the previous event.
     */
    public int startX, startY;
    public float touchDownRawX, touchDownRawY;
    public long touchDownTime;

    public boolean dragging;
    public final FloatingWindowService service;

    public final WindowManager.LayoutParams layoutParams;
    public final View touchedView;

    public FloatTouchListener(FloatingWindowService service, WindowManager.LayoutParams layoutParams, View touchedView) {
        this.service = service;
        this.layoutParams = layoutParams;
        this.touchedView = touchedView;
        dragging = false;
    }

    @Override
    public final boolean onTouch(View v, MotionEvent event) {
        WindowManager.LayoutParams currParams = layoutParams;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                startX = currParams.x;
                startY = currParams.y;

                touchDownRawX = event.getRawX();
                touchDownRawY = event.getRawY();

                touchDownTime = System.currentTimeMillis();
                dragging = false;
                return true;

            case MotionEvent.ACTION_MOVE:
                float dx = event.getRawX() - touchDownRawX;
                float dy = event.getRawY() - touchDownRawY;

                // Below 10 px on both axes the gesture still counts as a tap on release, even
                // though the window follows the finger.
                if (Math.abs(dx) > 10 || Math.abs(dy) > 10) {
                    dragging = true;
                }

                // Example: start x 880 and finger moved 40 px left gives x 840.
                currParams.x = startX + (int) dx;
                currParams.y = startY + (int) dy;
                service.windowManager.updateViewLayout(touchedView, currParams);
                return true;

            case MotionEvent.ACTION_UP:
                // 拖动
                if (dragging) {
                    // 获取悬浮球宽高
                    int floatingWidth = service.floatingButton.getWidth();
                    // The button may not be measured yet, in which case getWidth and getHeight
                    // return 0.
                    int floatingHeight = service.floatingButton.getHeight();

                    // 兜底处理（防止宽高为0）
                    if (floatingWidth <= 0) floatingWidth = 56;
                    if (floatingHeight <= 0) floatingHeight = 56;

                    // 判断吸附左还是右
                    if (currParams.x + floatingWidth / 2 < service.screenWidth / 2) {
                        // Example on a 1080 px wide screen with a 56 px button: x 500 has its
                        // centre at 528, left of 540, so it snaps to 0; x 600 has its centre at
                        // 628 and snaps to 1024.
                        currParams.x = 0;
                    } else {
                        currParams.x = service.screenWidth - floatingWidth;
                    }

                    // 限制Y坐标在屏幕范围内
                    if (currParams.y < 0) {
                        currParams.y = 0;
                    } else if (currParams.y + floatingHeight > service.screenHeight) {
                        currParams.y = service.screenHeight - floatingHeight;
                    }

                    service.windowManager.updateViewLayout(touchedView, currParams);

                    dragging = false;
                    return true;
                }

                // Drags have already returned, so only non-drag releases reach this timing check.
                long clickDuration = System.currentTimeMillis() - touchDownTime;
                if (clickDuration < 500) {
                    // 正在处理中，直接返回
                    if (service.processing) {
                        // A capture or restyle is already running, so the tap is ignored.
                        return true;
                    }

                    // Without a projection, the user is sent to grant screen capture, and
                    // processing stays false.
                    if (service.captureHelper.mediaProjection == null) {
                        service.showTip(R.string.effect_tips_grant_screenshot);
                        // 跳转到 Activity 授权界面
                        Intent requestIntent = new Intent(service, NorteMexActivity.class);
                        requestIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        service.startActivity(requestIntent);
                        return true;
                    }

                    // Set before any work starts so that taps during the capture hit the early
                    // return above.
                    service.processing = true;

                    if (service.floatingButton != null) {
                        // Action 3 shows the spinner on the main thread, and action 0 does the
                        // blocking capture on a new thread.
                        service.mainHandler.post(new ServiceActionRunnable(service, 3));
                    }

                    // 开始执行截图并处理
                    new Thread(new ServiceActionRunnable(service, 0)).start();
                    return true;
                }

                // 直接进入到APP内部
                Intent intent = new Intent(service, NorteMexActivity.class);
                // A press of 500 ms or more opens the app.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                service.startActivity(intent);
                return true;

            default:
                return false;
        }
    }
}
