/*
 * Carries an activity, a prompt and an export format into a Runnable so a style workshop result
 * step can be posted; run() calls one static handler with all three.
 */
package com.brarorio.nortemex.home;

import com.brarorio.nortemex.processor.ExportFormat;

/** Delivers a finished style result to the style workshop, picked by {@code which}. */
public final class StyleWorkshopTaskRunnable implements Runnable {
    public final int which;
    public final StyleWorkshopActivity activity;
    public final String prompt;
    public final ExportFormat request;

    public StyleWorkshopTaskRunnable(StyleWorkshopActivity activity, String prompt, ExportFormat request, int which) {
        this.which = which;
        this.activity = activity;
        this.prompt = prompt;
        this.request = request;
    }

    @Override
    public final void run() {
        // which 0 calls saveOutputToGalleryResult; any other value calls reportComplete on the
        // executeRandomApply inner class. Both receive the same three fields in the same order.
        switch (this.which) {
            case 0:
                StyleWorkshopActivity.saveOutputToGalleryResult(this.activity, this.prompt, this.request);
                return;
            default:
                StyleWorkshopActivity$executeRandomApply$1$1.reportComplete(this.activity, this.prompt, this.request);
                return;
        }
    }
}
