/*
 * Handles taps on a draft row according to the action fixed at construction. Action 0 shows a
 * confirmation dialog. Action 1 duplicates the draft at the front of the shared draft list,
 * together with its json file and thumbnail. Any other value removes the draft at the row's
 * position and deletes it. The duplicate and delete paths both end by asking the activity to
 * refresh its list, and every path does nothing when the holder has no activity.
 */
package paint.ui;

import android.view.View;

import com.brarorio.nortemex.R;
import com.brarorio.nortemex.activity.PaintDraftActivity;
import com.brarorio.nortemex.data.PaintDraftInfo;
import com.brarorio.nortemex.data.PaintDraftManager;

import java.io.File;

import app.core.ConfirmDialog;
import app.nortemex.handler.DraftDeleteListener;

public final class PaintDraftClickListener implements View.OnClickListener {
    public final PaintDraftViewHolder holder;
    public final int position;
    public final int action;

    public PaintDraftClickListener(PaintDraftViewHolder viewHolder, int position, int action) {
        this.action = action;
        this.holder = viewHolder;
        this.position = position;
    }

    @Override
    public final void onClick(View v) {
        switch (this.action) {
            case 0: {
                // Ask for confirmation before applying the draft
                DraftListener au = this.holder.activity;
                if (au != null) {
                    PaintDraftActivity paintDraftActivity = (PaintDraftActivity)au;
                    // The dialog gets the apply-tips text and a DraftDeleteListener bound to this
                    // row's position; what follows a choice is up to that listener.
                    ConfirmDialog.showConfirm(paintDraftActivity, paintDraftActivity.getString(R.string.paint_draft_apply_tips), new DraftDeleteListener(paintDraftActivity, this.position));
                }
                return;
            }
            case 1: {
                // Duplicate the draft, its json file and its thumbnail
                DraftListener au = this.holder.activity;
                if (au != null) {
                    PaintDraftActivity paintDraftActivity = (PaintDraftActivity)au;
                    PaintDraftManager paintDraftManager = PaintDraftManager.INSTANCE;
                    // Requires position to be a valid index into drafts, since this read is not
                    // range checked.
                    PaintDraftInfo paintDraftInfo = (PaintDraftInfo)paintDraftManager.drafts.get(this.position);
                    PaintDraftInfo paintDraftInfo2 = new PaintDraftInfo(paintDraftInfo);
                    // Inserting at index 0 moves every existing draft, the source included, one
                    // place later. Positions held by other row listeners are off by one until the
                    // refresh at the end of this branch.
                    paintDraftManager.drafts.add(0, paintDraftInfo2);
                    try {
                        // Draft json lives at filesDir/<accountId>/paint_draft_<updateTime>.json.
                        // The source path is built from the original's account and time, and the
                        // target from the copy's.
                        String string2 = paintDraftActivity.getFilesDir() + File.separator + paintDraftInfo.accountId;
                        String string = paintDraftActivity.getFilesDir() + File.separator + paintDraftInfo2.accountId;
                        String string3 = "paint_draft_" + paintDraftInfo.updateTime + ".json";
                        // When the source json is missing, nothing is copied here.
                        if (new File(string2, string3).exists()) {
                            String string4 = string2 + File.separator + string3;
                            String string5 = string + File.separator + "paint_draft_" + paintDraftInfo2.updateTime + ".json";
                            if (!new File(string).exists()) {
                                new File(string).mkdirs();
                            }
                            PaintDraftManager.copyFile(string4, string5);
                        }
                        if (new File(paintDraftInfo.thumbImagePath).exists()) {
                            String string6 = paintDraftActivity.getFilesDir() + File.separator + paintDraftInfo2.accountId + File.separator + "thumb";
                            if (!new File(string6).exists()) {
                                new File(string6).mkdirs();
                            }
                            // The thumbnail copy is named from the current millisecond time. If
                            // the copy fails, the duplicate keeps the thumbnail path it was
                            // constructed with.
                            String string7 = string6 + File.separator + System.currentTimeMillis() + ".png";
                            if (PaintDraftManager.copyFile(paintDraftInfo.thumbImagePath, string7)) {
                                paintDraftInfo2.thumbImagePath = string7;
                            }
                        }
                        // The copied json is rewritten from the copy, so it keeps its own id, time and
                        // thumbnail and deleting it leaves the original's files alone.
                        File copyJson = new File(string, "paint_draft_" + paintDraftInfo2.updateTime + ".json");
                        if (copyJson.exists()) {
                            try (java.io.FileOutputStream out = new java.io.FileOutputStream(copyJson)) {
                                out.write(new com.google.gson.Gson().toJson(paintDraftInfo2).getBytes());
                            }
                        }
                    }
                    catch (Exception e) {
                        // Any file error is only printed: the duplicate stays in the list and the
                        // refresh below still runs.
                        e.printStackTrace();
                    }
                    paintDraftActivity.refreshDraftList();
                }
                return;
            }
        }
        // Reached for every action other than 0 and 1.
        DraftListener au = this.holder.activity;
        if (au != null) {
            PaintDraftActivity paintDraftActivity = (PaintDraftActivity)au;
            int n = this.position;
            PaintDraftManager paintDraftManager = PaintDraftManager.INSTANCE;
            // An out-of-range position skips the removal but still refreshes. The entry that is
            // removed is the one handed to deleteDraft.
            if (n >= 0 && n < paintDraftManager.drafts.size()) {
                PaintDraftManager.deleteDraft(paintDraftActivity, (PaintDraftInfo)paintDraftManager.drafts.remove(n));
            }
            paintDraftActivity.refreshDraftList();
        }
    }
}
