/*
 * Saves the current drawing as the draft whose id is AppGlobals.lastDraftId and moves it to the
 * front of the manager's drafts list. It looks through drafts for that id. If it finds one, it
 * removes the old entry, writes a new PaintDraftInfo with the same id and then deletes the old
 * entry's files. Otherwise it writes a new draft under lastDraftId.
 */
package com.brarorio.nortemex.data;

import com.brarorio.nortemex.activity.NorteMexActivity;
import com.brarorio.nortemex.paint.BackgroundInfoConfig;
import com.brarorio.nortemex.paint.BrushInfoConfig;

import java.util.ArrayDeque;
import java.util.Iterator;

public final class DraftSaveTask implements Runnable {
    public final DraftManagerCallback callback;
    public final NorteMexActivity activity;
    public final String savePath;
    public final BrushInfoConfig brushInfo;
    public final BackgroundInfoConfig bgInfo;
    public final ArrayDeque penQueue;

    public DraftSaveTask(DraftManagerCallback draftManagerCallback, NorteMexActivity activity, String savePath, BrushInfoConfig brushInfoConfig, BackgroundInfoConfig backgroundInfoConfig, ArrayDeque arrayQueue) {
        this.callback = draftManagerCallback;
        this.activity = activity;
        this.savePath = savePath;
        this.brushInfo = brushInfoConfig;
        this.bgInfo = backgroundInfoConfig;
        this.penQueue = arrayQueue;
    }

    @Override
    public final void run() {
        PaintDraftInfo existingDraft;
        DraftManagerCallback draftManagerCallback = this.callback;
        PaintDraftManager paintDraftManager = draftManagerCallback.manager;
        Iterator it = paintDraftManager.drafts.iterator();
        while (true) {
            // Reset on every pass, so running off the end of the list leaves existingDraft null.
            existingDraft = null;
            if (!it.hasNext()) {
                break;
            }
            PaintDraftInfo candidate = (PaintDraftInfo) it.next();
            if (candidate.id == AppGlobals.lastDraftId) {
                existingDraft = candidate;
                break;
            }
        }
        PaintDraftInfo newDraft = new PaintDraftInfo();
        NorteMexActivity norteMexActivity = this.activity;
        String thumbPath = this.savePath;
        BrushInfoConfig brushInfoConfig = this.brushInfo;
        BackgroundInfoConfig backgroundInfoConfig = this.bgInfo;
        ArrayDeque arrayDeque = this.penQueue;
        if (existingDraft == null) {
            // The new draft takes lastDraftId in place of the creation-time id its constructor
            // set, so the next save finds it again.
            newDraft.id = AppGlobals.lastDraftId;
            PaintDraftManager.saveDraft(norteMexActivity, newDraft, thumbPath, brushInfoConfig, backgroundInfoConfig, arrayDeque);
        } else {
            paintDraftManager.drafts.remove(existingDraft);
            newDraft.id = existingDraft.id;
            // The new JSON is written before the old draft's files are deleted.
            PaintDraftManager.saveDraft(norteMexActivity, newDraft, thumbPath, brushInfoConfig, backgroundInfoConfig, arrayDeque);
            PaintDraftManager.deleteDraft(norteMexActivity, existingDraft);
        }
        // Index 0 keeps the most recently saved draft first.
        paintDraftManager.drafts.add(0, newDraft);
    }
}
