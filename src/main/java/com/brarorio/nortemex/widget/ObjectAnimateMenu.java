/*
 * Records object gestures as animation actions and turns them into a GIF preview. The entity
 * listener callbacks build each action. A move starts one with the object's centre point, and each
 * scale appends another centre point. A flip finalizes the action with the object's id, bitmap,
 * image path and any option cards toggled through toggleAction, then appends it to actions.
 * showGifPreview takes any pending action, reads GIF settings from shared preferences, fills a
 * GifPreviewDialogFragment, shows it and starts the native track render. The activity field must
 * be set from outside before a preview can open.
 */
package com.brarorio.nortemex.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.brarorio.nortemex.NorteMexNative;
import com.brarorio.nortemex.R;
import com.brarorio.nortemex.activity.NorteMexActivity;
import com.brarorio.nortemex.object.ObjectActionInfo;
import com.brarorio.nortemex.widget.dialog.GifPreviewDialogFragment;

import app.core.StorageUtil;
import app.reward.Entitlement;
import app.reward.ImageFormat;
import app.reward.RewardGate;
import overlay.EntityListener;
import overlay.EntityState;
import overlay.RangeSelectable;
import overlay.StickerItemView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

import pl.droidsonroids.gif.GifDrawable;

public class ObjectAnimateMenu extends RelativeLayout implements EntityListener {

    public static final int DEFAULT_STATE = 0;
    public final ArrayList<ObjectActionInfo> actions = new ArrayList<>(10);
    /**
     * Keyed by option name, so each name holds at most one chosen action value. A second action
     * under the same name replaces the first.
     */
    public final HashMap<String, Integer> selectedOptions = new HashMap<>();
    public final String actionTitle = "rotate";
    public final String actionSubtitle = "flip";
    public final String actionHint = "squeeze";
    /**
     * Lets resetCardBackgrounds, resetSelection and toggleAction stop or start the animation of a
     * card, found by its view id.
     */
    public final HashMap<Integer, GifDrawable> gifByViewId = new HashMap<>();
    /**
     * Holds the action being built between a move and a flip. It is null when no gesture is in
     * progress.
     */
    public ObjectActionInfo currentAction;
    public RangeSelectable selectedTarget;
    /**
     * The entity point from the last state change. showGifPreview uses it for the synthetic action
     * made from selected options alone.
     */
    public float originX;
    public float originY;
    public NorteMexActivity activity;

    public ObjectAnimateMenu(Context context, AttributeSet attrs) {
        super(context, attrs, 0);

        View.inflate(context, R.layout.menu_object_animate_controller, this);

        ImageView rotateClockwise = this.findViewById(R.id.iv_animate_type_rotate_1);
        ImageView rotateCounterClockwise = this.findViewById(R.id.iv_animate_type_rotate_2);
        ImageView flipLeftToRight = this.findViewById(R.id.iv_animate_type_flip_1);
        ImageView flipTopToBottom = this.findViewById(R.id.iv_animate_type_flip_2);
        ImageView scaleUp = this.findViewById(R.id.iv_animate_type_squeeze_1);
        ImageView scaleDown = this.findViewById(R.id.iv_animate_type_squeeze_2);
        ImageView preview = this.findViewById(R.id.iv_animate_preview);

        // If any GIF fails to load, the remaining ones are skipped, but the click listeners below
        // are still attached. The map then holds only the GIFs loaded before the failure.
        try {
            GifDrawable rotateClockwiseGif = new GifDrawable(context.getResources(), R.drawable.animate_rotate_1);
            rotateClockwise.setImageDrawable(rotateClockwiseGif);
            // Each GIF is stopped right after it is attached, so it shows a still frame until
            // toggleAction starts it.
            rotateClockwiseGif.stop();
            gifByViewId.put(rotateClockwise.getId(), rotateClockwiseGif);

            GifDrawable rotateCounterClockwiseGif = new GifDrawable(context.getResources(), R.drawable.animate_rotate_2);
            rotateCounterClockwise.setImageDrawable(rotateCounterClockwiseGif);
            rotateCounterClockwiseGif.stop();
            gifByViewId.put(rotateCounterClockwise.getId(), rotateCounterClockwiseGif);

            GifDrawable animateFlipGif1 = new GifDrawable(context.getResources(), R.drawable.animate_flip_1);
            flipLeftToRight.setImageDrawable(animateFlipGif1);
            animateFlipGif1.stop();
            gifByViewId.put(flipLeftToRight.getId(), animateFlipGif1);

            GifDrawable animateFlipGif2 = new GifDrawable(context.getResources(), R.drawable.animate_flip_2);
            flipTopToBottom.setImageDrawable(animateFlipGif2);
            animateFlipGif2.stop();
            gifByViewId.put(flipTopToBottom.getId(), animateFlipGif2);

            GifDrawable scaleUpGif = new GifDrawable(context.getResources(), R.drawable.animate_scale_up);
            scaleUp.setImageDrawable(scaleUpGif);
            scaleUpGif.stop();
            gifByViewId.put(scaleUp.getId(), scaleUpGif);

            GifDrawable scaleDownGif = new GifDrawable(context.getResources(), R.drawable.animate_scale_down);
            scaleDown.setImageDrawable(scaleDownGif);
            scaleDownGif.stop();
            gifByViewId.put(scaleDown.getId(), scaleDownGif);

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Each image and its text label get separate listeners with their own integer arguments.
        // The labels also receive the matching image view.
        rotateClockwise.setOnClickListener(new ObjectAnimateMenuClickListener(this, 0));
        this.findViewById(R.id.tv_animate_type_rotate_1).setOnClickListener(new ObjectAnimateMenuImageClickListener(this, rotateClockwise, 3));

        rotateCounterClockwise.setOnClickListener(new ObjectAnimateMenuClickListener(this, 6));
        this.findViewById(R.id.tv_animate_type_rotate_2).setOnClickListener(new ObjectAnimateMenuImageClickListener(this, rotateCounterClockwise, 4));

        flipLeftToRight.setOnClickListener(new ObjectAnimateMenuClickListener(this, 7));
        this.findViewById(R.id.tv_animate_type_flip_1).setOnClickListener(new ObjectAnimateMenuImageClickListener(this, flipLeftToRight, 5));

        flipTopToBottom.setOnClickListener(new ObjectAnimateMenuClickListener(this, 1));
        this.findViewById(R.id.tv_animate_type_flip_2).setOnClickListener(new ObjectAnimateMenuImageClickListener(this, flipTopToBottom, 0));

        scaleUp.setOnClickListener(new ObjectAnimateMenuClickListener(this, 2));
        this.findViewById(R.id.tv_animate_type_squeeze_1).setOnClickListener(new ObjectAnimateMenuImageClickListener(this, scaleUp, 1));

        scaleDown.setOnClickListener(new ObjectAnimateMenuClickListener(this, 3));
        this.findViewById(R.id.tv_animate_type_squeeze_2).setOnClickListener(new ObjectAnimateMenuImageClickListener(this, scaleDown, 2));

        preview.setOnClickListener(new ObjectAnimateMenuClickListener(this, 4));
        this.findViewById(R.id.tv_animate_preview).setOnClickListener(new ObjectAnimateMenuClickListener(this, 5));
    }

    @Override
    public final void onEntityStateChanged(RangeSelectable entity, EntityState event) {
        // Stores the entity and its point for use by showGifPreview when options are selected but
        // no gesture was recorded.
        this.originX = (float) event.point.x;
        this.originY = (float) event.point.y;
        selectedTarget = entity;
    }

    @Override
    public final void onEntityFlipped(String type, RangeSelectable entity, EntityState event, boolean direction) {
        // A flip with no preceding move, or on an entity that is not a StickerItemView, records
        // nothing.
        if (this.currentAction == null || !(entity instanceof StickerItemView)) {
            return;
        }
        this.currentAction.id = ((StickerItemView) entity).getObjectId();
        this.currentAction.objBitmap = ((StickerItemView) entity).getScaledBitmap();
        this.currentAction.objImagePath = ((StickerItemView) entity).getImagePath();
        float scale = event.scale;
        // Stores the centre of the scaled entity as an x, y pair. For example, x 100, width 80 and
        // scale 1.5 give a centre x of 100 + 60 = 160.
        this.currentAction.movedPoints.add(entity.getX() + ((entity.getWidth() * scale) / 2));
        this.currentAction.movedPoints.add(entity.getY() + ((entity.getHeight() * scale) / 2));

        // Toggled options are attached to the finished action and then cleared, so they apply to
        // one gesture only.
        if (this.selectedOptions.size() > 0) {
            for (int v : this.selectedOptions.values()) {
                this.currentAction.extraActions.add(v);
            }
            resetCardBackgrounds();
            this.selectedOptions.clear();
        }
        // Finalizes the action. A later scale does nothing until the next move creates a new one.
        this.actions.add(this.currentAction);
        this.currentAction = null;
    }

    @Override
    public final boolean onEntitySelected(RangeSelectable entity) {
        // Nothing to do here
        return false;
    }

    @Override
    public final void onEntityScaled(String type, RangeSelectable entity, EntityState event, float velocity) {
        if (this.currentAction == null) {
            return;
        }
        float scale = event.scale;
        this.currentAction.movedPoints.add(entity.getX() + ((entity.getWidth() * scale) / 2));
        this.currentAction.movedPoints.add(entity.getY() + ((entity.getHeight() * scale) / 2));
    }

    @Override
    public final void onEntityMoved(String type, RangeSelectable entity, EntityState event) {
        // Each move discards any unfinished action and starts a fresh one from the current centre.
        // An action therefore only holds points since the last move.
        this.currentAction = new ObjectActionInfo();
        float scale = event.scale;
        this.currentAction.movedPoints.add(entity.getX() + ((entity.getWidth() * scale) / 2));
        this.currentAction.movedPoints.add(entity.getY() + ((entity.getHeight() * scale) / 2));
    }

    @Override
    public final boolean onEntityEditRequested(RangeSelectable entity) {
        return false;
    }

    /**
     * Clears the highlight on every card in the container and stops its GIF. It does not touch
     * selectedOptions.
     */
    public final void resetCardBackgrounds() {
        ViewGroup parent = this.findViewById(R.id.object_animate_actions_menu_container);
        for (int i = 0; i < parent.getChildCount(); i++) {
            View card = parent.getChildAt(i);
            card.setBackgroundResource(0);
            if (this.gifByViewId.containsKey(card.getId())) {
                GifDrawable gif = this.gifByViewId.get(card.getId());
                gif.stop();
            }
        }
    }

    public final void clearActions() {
        for (ObjectActionInfo action : this.actions) {
            // Bitmaps that are null or already recycled are skipped. Recycling one twice is never
            // attempted here.
            if (action.objBitmap == null || action.objBitmap.isRecycled()) {
                continue;
            }
            action.objBitmap.recycle();
        }
        this.actions.clear();
        this.resetSelection();
    }

    public final void showGifPreview() {
        // Any action still in progress is added, so a gesture without a closing flip is still
        // included.
        if (this.currentAction != null) {
            this.actions.add(this.currentAction);
            this.currentAction = null;
        }

        ArrayList<ObjectActionInfo> actions = new ArrayList<>(this.actions.size());
        actions.addAll(this.actions);

        // Filter actions to render
        LinkedHashMap<Integer, ObjectActionInfo> tracks = new LinkedHashMap<>();
        // The LinkedHashMap keeps only the last action for each id, ordered by where that id first
        // appeared. For example, ids 3, 5, 3 give two entries: the second action with id 3, then
        // the one with id 5.
        for (ObjectActionInfo a : actions) {
            tracks.put(a.id, a);

        }

        ObjectActionInfo[] actionsToRender = tracks.values().toArray(new ObjectActionInfo[0]);

        // Nothing to render resets the selection on the UI thread and opens no preview. Otherwise
        // the reward-gated task runs only while the activity is alive.
        if (actionsToRender.length == 0) {
            // With nothing to render, the reset is posted to the UI thread and no dialog opens.
            if (this.activity != null) {
                this.activity.runOnUiThread(ObjectAnimateMenu.this::resetSelection);
            }
            return;
        } else {
            if (this.activity != null && !this.activity.isFinishing()) {


                // The deduplicated actions go only to this reward-gated task. Execution then
                // continues and builds the dialog from the full list.
                RewardGate.runIfRewarded(activity, ImageFormat.PNG,new ObjectTaskRunnable(0, this, actionsToRender));
            }
        }

        // Options chosen without a finishing flip become one extra action on the last entity. A
        // selected target that is not a StickerItemView ends the method without showing the
        // dialog.
        if (this.selectedOptions.size() > 0 && this.selectedTarget != null) {
            if (!(this.selectedTarget instanceof StickerItemView)) {
                return;
            }
            ObjectActionInfo i = new ObjectActionInfo();
            i.id = ((StickerItemView) this.selectedTarget).getObjectId();
            i.objBitmap = ((StickerItemView) this.selectedTarget).getScaledBitmap();
            i.objImagePath = ((StickerItemView) this.selectedTarget).getImagePath();

            // Adds eight identical (originX, originY) pairs, which is 16 floats, so the action has
            // enough points to count toward animationMode.
            for (int j = 0; j < 8; j++) {
                i.movedPoints.add(originX);
                i.movedPoints.add(originY);
            }
            for (int v : this.selectedOptions.values()) {
                i.extraActions.add(v);
            }
            actions.add(i);
        }

        int actionIndex = getContext().getSharedPreferences("app_runtime_Preferences", Context.MODE_PRIVATE).getInt("gif_quality", 2);
        float zoomRatio = getContext().getSharedPreferences("app_runtime_Preferences", Context.MODE_PRIVATE).getInt("gif_ratio", 4);
        float zoomScale;
        if (Entitlement.hasHdExport(getContext())) {
            zoomScale = 1.0f / zoomRatio;
        } else {
            // Without HD export the ratio is raised to at least 4. For example, a stored 2 gives a
            // scale of 0.25 instead of 0.5.
            zoomScale = 1.0f / Math.max((int) zoomRatio, 4);
        }

        int frameSpeedRatio = getContext().getSharedPreferences("app_runtime_Preferences", Context.MODE_PRIVATE).getInt("gif_speed", 91);
        // Stored speeds below 92 are raised to 92, including the default of 91. That gives
        // frameIndex = 200 - 184 = 16.
        frameSpeedRatio = (Math.max(frameSpeedRatio, 92));
        int frameIndex = 200 - 2 * frameSpeedRatio;
        // Speeds of 100 or more would give zero or a negative value, so frameIndex is held at 1.
        if (frameIndex <= 0) {
            frameIndex = 1;
        }

        int frameCount = getContext().getSharedPreferences("app_runtime_Preferences", Context.MODE_PRIVATE).getInt("gif_background", 0);

        ObjectActionInfo[] allActions = new ObjectActionInfo[actions.size()];
        int animationMode = 0;
        for (int a = 0; a < actions.size(); a++) {
            ObjectActionInfo action = actions.get(a);
            allActions[a] = action;
            if (action.objBitmap != null) {
                // Only actions with a bitmap and more than two point pairs count. For example, 10
                // floats give 5 pairs and add 5, while 4 floats give 2 pairs and add nothing.
                int actionCount = action.movedPoints.size() / 2;
                if (actionCount <= 2) {
                    continue;
                } else {
                    animationMode += actionCount;
                }
            }
        }

        // Set the GIF file path
        String fileName = System.currentTimeMillis() + ".gif";
        // The file name is the current millisecond time plus .gif, placed in the DCIM directory
        // from StorageUtil.
        String savedFilePath = StorageUtil.getDcimPath(getContext()) + (File.separator) + (fileName);

        GifPreviewDialogFragment gifPreviewDialogFragment = new GifPreviewDialogFragment();

        gifPreviewDialogFragment.filePath = savedFilePath;
        gifPreviewDialogFragment.actionIndex = actionIndex;
        gifPreviewDialogFragment.frameIndex = frameIndex;
        gifPreviewDialogFragment.frameCount = frameCount;
        gifPreviewDialogFragment.zoomScale = zoomScale;
        gifPreviewDialogFragment.actionInfos = allActions;
        gifPreviewDialogFragment.animationMode = animationMode;

        // The dialog and render are skipped if no activity is attached or it is finishing, because
        // showing requires its fragment manager.
        if (this.activity == null || this.activity.isFinishing()) {
            return;
        }

        gifPreviewDialogFragment.show(this.activity.getSupportFragmentManager(), "GifPreviewDialogFragment");
        // The native call reads its settings back from the dialog's fields and receives the dialog
        // itself as its final argument.
        NorteMexNative.glDrawObjectsTrack(savedFilePath, gifPreviewDialogFragment.actionIndex, gifPreviewDialogFragment.frameIndex, gifPreviewDialogFragment.zoomScale,
                gifPreviewDialogFragment.frameCount, gifPreviewDialogFragment.actionInfos, gifPreviewDialogFragment);
    }

    /**
     * Does what resetCardBackgrounds does, and also drops the pending action and every selected
     * option.
     */
    public final void resetSelection() {
        this.currentAction = null;
        this.selectedOptions.clear();

        ViewGroup parent = this.findViewById(R.id.object_animate_actions_menu_container);
        for (int i = 0; i < parent.getChildCount(); i++) {
            View card = parent.getChildAt(i);
            card.setBackgroundResource(0);
            if (this.gifByViewId.containsKey(card.getId())) {
                GifDrawable gif = this.gifByViewId.get(card.getId());
                gif.stop();
            }
        }
    }

    public final void toggleAction(View selectedCard, String name, int action) {
        // All cards are cleared first, so at most one card is highlighted after this call.
        this.resetCardBackgrounds();
        Object selectedActionName = this.selectedOptions.get(name);

        // Choosing the action already stored under this name toggles it off. The earlier reset has
        // already removed its highlight.
        if (selectedActionName != null && (Integer) selectedActionName == action) {
            this.selectedOptions.remove(name);
            return;
        }
        // Records the choice, highlights the card and starts its GIF if it has one.
        this.selectedOptions.put(name, action);
        selectedCard.setBackgroundResource(R.drawable.bg_act_card_selected);
        if (this.gifByViewId.containsKey(selectedCard.getId())) {
            GifDrawable gif = this.gifByViewId.get(selectedCard.getId());
            gif.start();
        }


    }
}
