/*
 * Handles taps on the controls of the floating result window, with each instance bound to one
 * action code. Code 0 saves the current image, 1 starts the next style on a worker thread, and 2
 * saves, opens the app and removes the result view. Any other code only removes the result view.
 */
package com.brarorio.nortemex.floatview;

import android.view.View;

public final class ControlClickListener implements View.OnClickListener {

    public final int action;
    public final FloatingWindowService service;

    public ControlClickListener(FloatingWindowService service, int action) {
        this.action = action;
        this.service = service;
    }

    @Override
    public final void onClick(View it) {
        int i = action;
        FloatingWindowService s = service;
        switch (i) {
            case 0: {
                // download
                int flags = FloatingWindowService.NO_FLAGS;
                it.setClickable(true);
                s.saveCurrentImage(false);
                break;
            }
            case 1: {
                // next style
                int flags = FloatingWindowService.NO_FLAGS;
                it.setClickable(true);
                // processing is set before the thread starts, so further taps are ignored until it
                // is cleared again.
                if (!s.processing) {
                    s.processing = true;
                    new Thread(new ServiceActionTask(s, 1)).start();
                }
                break;
            }
            case 2: {
                // apply: save, open the app and close the result
                int flags = FloatingWindowService.NO_FLAGS;
                it.setClickable(true);
                s.saveCurrentImage(true);
                View view = s.styledResultView;
                // The null check means removal happens at most once per shown view;
                // styledResultView and resultShown are cleared together.
                if (view != null) {
                    s.windowManager.removeView(view);
                    s.styledResultView = null;
                    s.resultShown = false;
                }
                break;
            }
            default: {
                // tap on the image closes the result
                int flags = FloatingWindowService.NO_FLAGS;
                View styledView = s.styledResultView;
                if (styledView != null) {
                    s.windowManager.removeView(styledView);
                    s.styledResultView = null;
                    s.resultShown = false;
                }
            }
        }
    }
}
