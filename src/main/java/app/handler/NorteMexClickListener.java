/*
 * Dispatches clicks for the drawing screen: each instance carries a mode number fixed at
 * construction, and onClick switches on it to act on the shared NorteMexActivity. Most tool
 * buttons just forward the clicked view to onToolClick. Other modes open the GIF settings dialog
 * behind a storage permission check, toggle the floating screenshot service, leave pan or animate
 * modes, clear the board, or switch colour range selection. Range selection keeps its circle in
 * the activity's pendingEntity, so the same view is reused across toggles instead of being
 * rebuilt.
 */
package app.handler;

import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import app.core.ActionHolder;
import app.core.ConfirmDialog;
import app.core.StorageUtil;
import app.util.AppHelper;

import com.brarorio.nortemex.R;
import com.brarorio.nortemex.activity.NorteMexActivity;
import com.brarorio.nortemex.data.AppGlobals;
import com.brarorio.nortemex.floatview.FloatingWindowService;
import com.brarorio.nortemex.widget.WhiteboardTextureView;
import com.brarorio.nortemex.widget.dialog.GifSettingsDialogFragment;

import overlay.CirclePoint;
import overlay.LayoutSize;
import overlay.RangeCircleSelectView;
import overlay.RangeSelectable;

/**
 * mode is fixed at construction, so each button needs its own instance; activity is the screen
 * whose fields every branch reads and writes.
 */
public final class NorteMexClickListener implements View.OnClickListener {
    public final int mode;
    public final NorteMexActivity activity;

    public NorteMexClickListener(NorteMexActivity norteMexActivity, int i) {
        this.mode = i;
        this.activity = norteMexActivity;
    }

    @Override
    public final void onClick(View view) {
        int mode = this.mode;
        NorteMexActivity norteMexActivity = this.activity;
        switch (mode) {
            case 0: {
                // 0 is PackageManager.PERMISSION_GRANTED. Without the write permission, it asks
                // for it with request code 3, and the dialog is not shown on this click.
                if (norteMexActivity.checkSelfPermission(StorageUtil.getWritePermission()) == 0) {
                    GifSettingsDialogFragment gifSettingsDialogFragment = new GifSettingsDialogFragment();
                    // The dialog's callback is a CanvasActionHandler bound to this activity.
                    gifSettingsDialogFragment.callback = new CanvasActionHandler(norteMexActivity);
                    gifSettingsDialogFragment.show(norteMexActivity.getSupportFragmentManager(), "GifSettingsDialogFragment");
                    return;
                } else {
                    StorageUtil.requestStoragePermission(norteMexActivity, 3);
                    return;
                }
            }
            case 1: {
                // A running screenshot flag is cleared first, restoring the float button's icon
                // and label, before any of the checks below can return.
                if (norteMexActivity.screenshotRunning) {
                    View findViewById = norteMexActivity.findViewById(R.id.tv_float_view);
                    TextView textView = (TextView) findViewById;
                    textView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.edit_screenshot, 0, 0);
                    textView.setText(R.string.app_edit_screen);
                    norteMexActivity.screenshotRunning = false;
                }
                // Without overlay permission only a confirm dialog is shown, wired to a
                // DialogClickListener in mode 3 with an ActionHolder; the rest of this click is
                // skipped.
                if (!Settings.canDrawOverlays(norteMexActivity)) {
                    ConfirmDialog.INSTANCE.showConfirm(norteMexActivity, norteMexActivity.getString(R.string.dialog_before_request_screenshot_persmission), new DialogClickListener(3, new ActionHolder(1, norteMexActivity)));
                    return;
                }
                // The button toggles: if the floating service is already running, this click stops
                // it and reports that with a toast instead of starting capture.
                if (AppHelper.Companion.isFloatingServiceRunning(norteMexActivity)) {
                    norteMexActivity.stopService(new Intent(norteMexActivity, FloatingWindowService.class));
                    Toast.makeText(norteMexActivity, R.string.floating_service_had_stopped, Toast.LENGTH_SHORT).show();
                    return;
                }
                MediaProjectionManager mediaProjectionManager = (MediaProjectionManager) norteMexActivity.getSystemService("media_projection");
                // getSystemService may return null, in which case the click ends silently.
                // Otherwise the permission tips are shown and the screen-capture consent screen is
                // launched, with its result coming back under request code 2002.
                if (mediaProjectionManager != null) {
                    norteMexActivity.showPermissionInstructions(R.layout.tips_permission_screenshot);
                    norteMexActivity.startActivityForResult(mediaProjectionManager.createScreenCaptureIntent(), 2002);
                    return;
                }
                return;
            }
            case 2: {
                norteMexActivity.onBackPressed();
                return;
            }
            // Tool buttons pass the clicked view through unchanged; all these modes make the same
            // call, so the listener adds no tool identity of its own.
            case 3: {
                norteMexActivity.onToolClick(view);
                return;
            }
            case 4: {
                norteMexActivity.onToolClick(view);
                return;
            }
            case 5: {
                norteMexActivity.onToolClick(view);
                return;
            }
            case 6: {
                norteMexActivity.onToolClick(view);
                return;
            }
            case 7: {
                norteMexActivity.onToolClick(view);
                return;
            }
            case 8: {
                norteMexActivity.onToolClick(view);
                return;
            }
            case 9: {
                norteMexActivity.onToolClick(view);
                return;
            }
            case 10: {
                norteMexActivity.onToolClick(view);
                return;
            }
            case 11: {
                norteMexActivity.onToolClick(view);
                return;
            }
            case 12: {
                norteMexActivity.onToolClick(view);
                return;
            }
            case 13: {
                // Leaves pan mode and also resets the view transform, unlike mode 15, which only
                // leaves pan mode.
                WhiteboardTextureView whiteboardTextureView = norteMexActivity.whiteboardView;
                whiteboardTextureView.exitPanMode();
                WhiteboardTextureView whiteboardTextureView2 = norteMexActivity.whiteboardView;
                whiteboardTextureView2.resetTransform();
                return;
            }
            case 14: {
                norteMexActivity.exitObjectAnimateMode();
                return;
            }
            case 15: {
                WhiteboardTextureView whiteboardTextureView3 = norteMexActivity.whiteboardView;
                whiteboardTextureView3.exitPanMode();
                return;
            }
            case 16: {
                // Nothing is cleared here; the confirm dialog's click goes to a
                // DialogClickListener in mode 0 with this activity.
                String string = norteMexActivity.getResources().getString(R.string.dialog_clear_all);
                ConfirmDialog.INSTANCE.showConfirm(norteMexActivity, string, new DialogClickListener(0, norteMexActivity));
                return;
            }
            case 17: {
                WhiteboardTextureView whiteboardTextureView4 = norteMexActivity.whiteboardView;
                // Clears the board immediately, without confirmation, and stamps
                // AppGlobals.lastDraftId with the current time in milliseconds.
                whiteboardTextureView4.glClearDataAll();
                AppGlobals.lastDraftId = System.currentTimeMillis();
                return;
            }
            case 18: {
                norteMexActivity.onToolClick(view);
                return;
            }
            case 19: {
                norteMexActivity.onToolClick(view);
                return;
            }
            case 20: {
                norteMexActivity.onToolClick(view);
                return;
            }
            case 21: {
                norteMexActivity.onToolClick(view);
                return;
            }
            case 22: {
                norteMexActivity.onToolClick(view);
                return;
            }
            default: {
                // Any mode above 22 toggles colour range selection.
                // While animate mode is active, its icon is clicked before the range toggle,
                // reusing that icon's own click handling.
                if (norteMexActivity.animateModeActive) {
                    View view2 = norteMexActivity.animateObjectIcon;
                    view2.performClick();
                }
                // Flips colorRangeSelected. Whiteboard zoom is turned off while range selection is
                // on and back on when it ends, and the selectRangeView background shows the state.
                if (norteMexActivity.colorRangeSelected) {
                    norteMexActivity.colorRangeSelected = false;
                    View view3 = norteMexActivity.selectRangeView;
                    view3.setBackground(null);
                    WhiteboardTextureView whiteboardTextureView5 = norteMexActivity.whiteboardView;
                    whiteboardTextureView5.setZoomEnabled(true);
                } else {
                    norteMexActivity.colorRangeSelected = true;
                    View view4 = norteMexActivity.selectRangeView;
                    view4.setBackgroundResource(R.drawable.range_select_item_selected);
                    WhiteboardTextureView whiteboardTextureView6 = norteMexActivity.whiteboardView;
                    whiteboardTextureView6.setZoomEnabled(false);
                }
                if (norteMexActivity.colorRangeSelected) {
                    RangeSelectable rangeSelectable = norteMexActivity.selectedEntity;
                    // If a RangeCircleSelectView is already selected, setup is skipped, yet
                    // pendingEntity is still passed to selectEntity below.
                    if (rangeSelectable == null || !(rangeSelectable instanceof RangeCircleSelectView)) {
                        RangeSelectable rangeSelectable2 = norteMexActivity.pendingEntity;
                        if (rangeSelectable2 == null) {
                            // Create the range circle centered in the activity container
                            float dimension = norteMexActivity.getResources().getDimension(R.dimen.dp180);
                            View view5 = norteMexActivity.activityContainer;
                            // The centre comes from the container's measured size: 1080 by 1920
                            // gives (540.0, 960.0), and both values are 0 before the first measure
                            // pass.
                            double measuredWidth = view5.getMeasuredWidth() / 2.0d;
                            View view6 = norteMexActivity.activityContainer;
                            CirclePoint circlePoint = new CirclePoint(measuredWidth, view6.getMeasuredHeight() / 2.0d);
                            // The circle's layout box is square, dp180 on each side, converted to
                            // pixels by getDimension.
                            LayoutSize layoutSize = new LayoutSize(dimension, dimension);
                            RangeCircleSelectView rangeCircleSelectView = new RangeCircleSelectView(norteMexActivity, circlePoint);
                            // Initial state is set before updateLayout: anchor -1, no rotation,
                            // unit scale, then the layout size.
                            rangeCircleSelectView.anchor = -1;
                            rangeCircleSelectView.setRotation(0.0f);
                            rangeCircleSelectView.setScale(1.0f);
                            rangeCircleSelectView.layoutSize = layoutSize;
                            rangeCircleSelectView.updateLayout();
                            // Kept in pendingEntity so later toggles reuse this same view; the
                            // delegate is the activity, and the view is added to the entities
                            // overlay.
                            norteMexActivity.pendingEntity = rangeCircleSelectView;
                            rangeCircleSelectView.setDelegate(norteMexActivity);
                            ViewGroup viewGroup = norteMexActivity.entitiesView;
                            viewGroup.addView(norteMexActivity.pendingEntity);
                        } else {
                            rangeSelectable2.release();
                            // Turning range mode off removed it from the overlay, so it is added back.
                            if (rangeSelectable2.getParent() == null) {
                                norteMexActivity.entitiesView.addView(rangeSelectable2);
                            }
                        }
                    }
                    norteMexActivity.selectEntity(norteMexActivity.pendingEntity);
                    // The tip toast is capped at five showings by a counter in
                    // app_sys_Preferences: a stored 4 shows it and writes 5, after which it stays
                    // hidden.
                    int tipsCount = norteMexActivity.getSharedPreferences("app_sys_Preferences", Context.MODE_PRIVATE).getInt("range_long_press_tips_count", 0);
                    if (tipsCount < 5) {
                        Toast.makeText(norteMexActivity, R.string.tips_edit_color_in_range, Toast.LENGTH_LONG).show();
                        // apply() writes the incremented count asynchronously.
                        norteMexActivity.getSharedPreferences("app_sys_Preferences", Context.MODE_PRIVATE).edit().putInt("range_long_press_tips_count", tipsCount + 1).apply();
                        return;
                    }
                    return;
                }
                // Turning the range off removes a selected circle from the overlay and clears
                // selectedEntity, but pendingEntity still holds the circle for the next time it is
                // turned on.
                RangeSelectable rangeSelectable3 = norteMexActivity.selectedEntity;
                if (rangeSelectable3 != null && (rangeSelectable3 instanceof RangeCircleSelectView)) {
                    rangeSelectable3.release();
                    ViewGroup viewGroup2 = norteMexActivity.entitiesView;
                    viewGroup2.removeView(rangeSelectable3);
                    norteMexActivity.selectedEntity = null;
                }
                return;
            }
        }
    }
}
