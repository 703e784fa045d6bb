/*
 * Handles taps on the styled-result overlay, choosing what to do from the action id fixed at
 * construction: 0 saves, 1 restyles on a worker thread, 2 saves and applies the image then closes
 * the overlay, and any other id closes the overlay without saving.
 */
package com.brarorio.nortemex.floatview;

import android.view.View;

public final class ButtonClickListener implements View.OnClickListener {
    public final int actionId;
    public final FloatingWindowService service;

    public ButtonClickListener(FloatingWindowService service, int actionId) {
        this.actionId = actionId;
        this.service = service;
    }

    @Override
    public final void onClick(View v) {
        switch (actionId) {
            case 0:
                v.setClickable(true);
                service.saveStyledImage(false);
                break;
            case 1:
                v.setClickable(true);
                // 防止叠加
                if (!service.processing) {
                    // Setting processing first makes a second tap do nothing until the restyle
                    // finishes; the style callback or a failed recapture clears it again.
                    service.processing = true;
                    // 切换下一个风格
                    new Thread(new ServiceActionRunnable(service, 1)).start();
                }
                break;
            case 2:
                v.setClickable(true);
                // saveStyledImage runs its own thread, so the overlay below is removed at once,
                // not after the save ends.
                service.saveStyledImage(true);

                // 删除预览窗口
                if (service.styledResultView != null) {
                    service.windowManager.removeView(service.styledResultView);
                    service.styledResultView = null;
                    // With resultShown false, the next styled result builds a new overlay instead
                    // of updating the removed one.
                    service.resultShown = false;
                }
                break;
            default:
                // 删除预览窗口，不保存任何操作，直接退出
                if (service.styledResultView != null) {
                    service.windowManager.removeView(service.styledResultView);
                    service.styledResultView = null;
                    service.resultShown = false;
                }
                break;
        }
    }
}
