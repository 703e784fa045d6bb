/*
 * Runs one of two apply steps for a StyleWorkshopActivity and hands each the same captured text
 * and ExportFormat, with the step chosen by the id set at construction.
 */
package com.brarorio.nortemex.home;

import com.brarorio.nortemex.processor.ExportFormat;

public final class StyleWorkshopApplyRunnable implements Runnable {
    public final int id;
    public final StyleWorkshopActivity activity;
    public final String text;
    public final ExportFormat format;

    public StyleWorkshopApplyRunnable(StyleWorkshopActivity styleWorkshopActivity, String str, ExportFormat exportFormat, int id) {
        this.id = id;
        this.activity = styleWorkshopActivity;
        this.text = str;
        this.format = exportFormat;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Id 0 calls the static executeSlotApply$lambda37$lambda36; any other id calls runApply on
        // StyleWorkshopActivity$executeRandomApply$1$1. Both get identical arguments, so only the
        // id decides the path.
        switch (this.id) {
            case 0:
                StyleWorkshopActivity.executeSlotApply$lambda37$lambda36(this.activity, this.text, this.format);
                return;
            default:
                StyleWorkshopActivity$executeRandomApply$1$1.runApply(this.activity, this.text, this.format);
                return;
        }
    }
}
