/*
 * Lets the user drag the floating button window and tells a drag from a tap. On press it records
 * the window and pointer positions, and each move places the window at the start position plus the
 * pointer offset. On release, a dragged window snaps to the nearer side edge. An undragged press
 * under 500 ms starts a capture when a media projection exists, and a longer one opens
 * NorteMexActivity.
 */
package com.brarorio.nortemex.floatview;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.brarorio.nortemex.R;
import com.brarorio.nortemex.activity.NorteMexActivity;

public final class DragTouchListener implements View.OnTouchListener {

    public final FloatingWindowService service;
    public final WindowManager.LayoutParams params;
    public final View view;

    /**
     * Becomes true once the pointer has strayed more than 10 px on either axis since the press,
     * and decides on release between snapping and tap handling.
     */
    public boolean moved;
    public int startX;
    public int startY;
    public float downRawX;
    public float downRawY;
    public long downTime;

    public DragTouchListener(FloatingWindowService service, WindowManager.LayoutParams params, View view) {
        this.service = service;
        this.params = params;
        this.view = view;
        this.moved = false;
    }

    @Override
    public final boolean onTouch(View v, MotionEvent event) {
        int action = event.getAction();
        FloatingWindowService s = service;
        WindowManager.LayoutParams p = params;
        View targetView = view;
        switch (action) {
            case MotionEvent.ACTION_DOWN: {
                // Offsets are measured from these saved values rather than from the previous move,
                // so each update is absolute and truncation does not add up.
                startX = p.x;
                startY = p.y;
                downRawX = event.getRawX();
                downRawY = event.getRawY();
                downTime = System.currentTimeMillis();
                moved = false;
                return true;
            }
            case MotionEvent.ACTION_MOVE: {
                float f = event.getRawX() - downRawX;
                float dy = event.getRawY() - downRawY;
                if (Math.abs(f) > 10.0f || Math.abs(dy) > 10.0f) {
                    moved = true;
                }
                // The window follows even below the 10 px threshold; for example, startX 100 and a
                // pointer offset of 25.7 give p.x 125.
                p.x = startX + (int) f;
                p.y = startY + (int) dy;
                s.windowManager.updateViewLayout(targetView, p);
                return true;
            }
            case MotionEvent.ACTION_UP: {
                if (moved) {
                    int width = s.floatButtonView.getWidth();
                    int height = s.floatButtonView.getHeight();
                    // A view not yet measured reports 0, so 56 px is used as its size.
                    if (width <= 0) width = 56;
                    if (height <= 0) height = 56;

                    // 松手后吸附到左右边缘, 并限制在屏幕上下范围内
                    if (p.x + (width / 2) < (s.screenWidth / 2)) {
                        p.x = 0;
                    } else {
                        p.x = s.screenWidth - width;
                    }
                    if (p.y < 0) {
                        p.y = 0;
                    } else {
                        if (p.y + height > s.screenHeight) {
                            p.y = s.screenHeight - height;
                        }
                    }
                    s.windowManager.updateViewLayout(targetView, p);
                    moved = false;
                    return true;
                } else {
                    long duration = System.currentTimeMillis() - downTime;
                    if (duration < 500L) {
                        if (!s.processing && !s.processing) {
                            // With a projection, processing is set first, the loading overlay
                            // (action 3) is posted to the main thread and the capture (action 0)
                            // runs on a new thread. Without one, the hint is shown and the app is
                            // opened in a new task, as a service context requires.
                            if (s.projectionHelper.mediaProjection != null) {
                                s.processing = true;
                                if (s.floatButtonView != null) {
                                    s.mainHandler.post(new ServiceActionTask(s, 3));
                                }
                                new Thread(new ServiceActionTask(s, 0)).start();
                            } else {
                                s.showMessage(R.string.effect_tips_grant_screenshot);
                                Intent intent = new Intent(s, NorteMexActivity.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                s.startActivity(intent);
                            }
                        }
                    } else {
                        int flags = FloatingWindowService.NO_FLAGS;
                        Intent intent = new Intent(s, NorteMexActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        s.startActivity(intent);
                    }
                    return true;
                }
            }
            default: return false;
        }
    }
}
