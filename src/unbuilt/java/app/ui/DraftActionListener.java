/*
 * Click handler for one draft tile, built at bind time with the tile's position and an action
 * code: 0 asks for confirmation through a dialog, 1 duplicates the draft together with its saved
 * files, and any other code deletes it. Each branch works on the shared DraftStore list and calls
 * refreshDrafts on the draft activity so the grid shows the change. position indexes
 * DraftStore.drafts directly.
 */
package app.ui;

import android.view.View;

import com.brarorio.nortemex.R;
import com.brarorio.nortemex.activity.PaintDraftActivity;
import com.brarorio.nortemex.data.DraftStore;
import com.brarorio.nortemex.data.PaintDraftInfo;

import java.io.File;

import app.gallery.StorageUtils;
import app.handler.DraftDeleteClickListener;

public final class DraftActionListener implements View.OnClickListener {
    public final int action;

    public final DraftViewHolder holder;

    public final int position;

    public DraftActionListener(DraftViewHolder holder, int position, int action) {
        this.action = action;
        this.holder = holder;
        this.position = position;
    }

    public void onClick(View view) {
        switch (this.action) {
            case 0:
                ActionListener listener = this.holder.activity;
                // The holder's activity may be null; then the click does nothing.
                if (listener != null) {
                    PaintDraftActivity act = (PaintDraftActivity) listener;
                    StorageUtils.showConfirmDialog(
                            act,
                            act.getString(R.string.paint_draft_apply_tips),
                            new DraftDeleteClickListener(act, this.position)
                    );
                }
                return;
            case 1:
                listener = this.holder.activity;
                if (listener != null) {
                    PaintDraftActivity act = (PaintDraftActivity) listener;
                    DraftStore store = DraftStore.INSTANCE;
                    // The position is used without a range check here, so it must be a valid index
                    // into drafts.
                    PaintDraftInfo info = (PaintDraftInfo) store.drafts.get(this.position);
                    PaintDraftInfo copy = new PaintDraftInfo(info);
                    // The duplicate is inserted at the front before any file is copied, so it
                    // stays in the list even when the copies below fail, and every other draft's
                    // index shifts up by one.
                    store.drafts.add(0, copy);

                    try {
                        String srcAccountPath =
                                act.getFilesDir() + File.separator + info.accountId;
                        String dstAccountPath =
                                act.getFilesDir() + File.separator + copy.accountId;

                        // The data file is named after updateTime, e.g. updateTime 42 gives
                        // paint_draft_42.json; the duplicate gets the same scheme with its own
                        // updateTime in its own account folder.
                        String fileName = "paint_draft_" + info.updateTime + ".json";
                        File srcFile = new File(srcAccountPath, fileName);
                        if (srcFile.exists()) {
                            String src = srcAccountPath + File.separator + fileName;
                            String dst = dstAccountPath + File.separator + "paint_draft_" + copy.updateTime + ".json";
                            File dstDir = new File(dstAccountPath);
                            if (!dstDir.exists()) {
                                dstDir.mkdirs();
                            }
                            DraftStore.copyFile(src, dst);
                        }

                        File thumbFile = new File(info.thumbImagePath);
                        if (thumbFile.exists()) {
                            String thumbDirPath = act.getFilesDir() + File.separator + copy.accountId + File.separator + "thumb";
                            File thumbDir = new File(thumbDirPath);
                            if (!thumbDir.exists()) {
                                thumbDir.mkdirs();
                            }
                            // The thumbnail copy is named by the current time in milliseconds
                            // inside the account's thumb folder, and copy.thumbImagePath is
                            // switched to it only when copyFile reports success.
                            String dstThumb = thumbDirPath + File.separator + System.currentTimeMillis() + ".png";
                            if (DraftStore.copyFile(info.thumbImagePath, dstThumb)) {
                                copy.thumbImagePath = dstThumb;
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    act.refreshDrafts();
                }
                return;
            default:
                listener = this.holder.activity;
                if (listener != null) {
                    PaintDraftActivity act = (PaintDraftActivity) listener;
                    DraftStore store = DraftStore.INSTANCE;
                    int position = this.position;
                    // An out-of-range position skips the removal but still refreshes; the removed
                    // entry is handed to deleteDraft together with the activity.
                    if (position >= 0) {
                        if (position < store.drafts.size()) {
                            DraftStore.deleteDraft(act, (PaintDraftInfo) store.drafts.remove(position));
                        }
                    }
                    act.refreshDrafts();
                }
        }

    }
}
