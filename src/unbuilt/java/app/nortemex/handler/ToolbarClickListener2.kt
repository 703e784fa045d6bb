/*
 * Handles toolbar taps for NorteMexActivity, with one listener instance per action code, and runs
 * every branch inside activity.run so that bare names refer to the activity's members. The codes
 * cover the GIF export dialog, the screenshot floating window, back navigation, tool selection,
 * pan and transform reset, leaving animate mode, and clearing the canvas with or without
 * confirmation. Any other code toggles the circular color-range selector. The selector view is
 * kept in brushTextureView across toggles, and colorRangeSelected, the selector item's background
 * and whiteboard zoom are kept in step.
 */
package app.nortemex.handler

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.media.projection.MediaProjectionManager
import android.provider.Settings
import android.view.View
import android.widget.TextView
import android.widget.Toast
import app.core.ActionHolder
import app.core.ConfirmDialog
import app.core.StorageUtil
import app.util.AppHelper
import com.brarorio.nortemex.R
import com.brarorio.nortemex.activity.NorteMexActivity
import com.brarorio.nortemex.data.AppGlobals
import com.brarorio.nortemex.floatview.FloatingWindowService
import com.brarorio.nortemex.widget.dialog.GifSettingsDialogFragment
import com.brarorio.nortemex.widget.components.RangeCircleSelectView
import selection.EntitySize
import selection.Point

class ToolbarClickListener2(
        private val activity: NorteMexActivity,
        private val action: Int
) : View.OnClickListener {

    override fun onClick(v: View?) {
        activity.run {
            when (action) {
                0 -> {
                    // Without write permission the dialog is not shown and request code 3 is asked
                    // for instead; with it, the dialog's choice goes to a new CanvasEventHandler,
                    // whose onModeSelected checks the permission again.
                    if (checkSelfPermission(StorageUtil.getWritePermission()) == PackageManager.PERMISSION_GRANTED) {
                        // 显示 GIF 设置对话框
                        GifSettingsDialogFragment().apply {
                            callback = CanvasEventHandler(activity)
                            show(supportFragmentManager, "GifSettingsDialogFragment")
                        }
                    } else {
                        StorageUtil.requestStoragePermission(activity, 3)
                    }
                }
                1 -> {
                    run {
                        // A running screenshot is marked stopped, and the float-view label and
                        // icon are reset, before the overlay and service checks below.
                        if (screenshotRunning) {
                            (findViewById<TextView>(R.id.tv_float_view) as TextView).run {
                                setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.edit_screenshot, 0, 0)
                                setText(R.string.app_edit_screen)
                            }
                            screenshotRunning = false
                        }
                        // There are three outcomes: without overlay permission a confirm dialog is
                        // shown, a running floating service is stopped, and otherwise a
                        // screen-capture intent is started with request code 2002 after the
                        // permission tips are shown.
                        if (!Settings.canDrawOverlays(activity)) {
                            val message = getString(R.string.dialog_before_request_screenshot_persmission)
                            val actionHolder = ActionHolder(1, this)
                            ConfirmDialog.showConfirm(this, message, ConfirmDialogClickListener(3, actionHolder))
                        } else if (AppHelper.isFloatingServiceRunning(this)) {
                            stopService(Intent(this, FloatingWindowService::class.java))
                            // Duration 0 is Toast.LENGTH_SHORT.
                            Toast.makeText(this, R.string.floating_service_had_stopped, 0).show()
                        } else {
                            val mediaProjectionManager = getSystemService(Context.MEDIA_PROJECTION_SERVICE)
                            // If the media projection service is unavailable, nothing happens.
                            if (mediaProjectionManager != null) {
                                showPermissionInstructions(R.layout.tips_permission_screenshot)
                                val intent = (mediaProjectionManager as MediaProjectionManager).createScreenCaptureIntent()
                                startActivityForResult(intent, 2002)
                            }
                        }
                    }
                }
                2 -> {
                    onBackPressed()
                }
                3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 18, 19, 20, 21, 22 -> {
                    // These codes need a non-null view, because v!! throws on null.
                    onToolClicked(v!!)
                }
                13 -> {
                    // Code 13 also resets the pan and zoom transform, whereas code 15 only leaves
                    // pan mode.
                    whiteboardView.exitPanMode()
                    whiteboardView.resetTransform()
                }
                14 -> {
                    exitAnimateMode()
                }
                15 -> {
                    whiteboardView.exitPanMode()
                }
                16 -> {
                    // Code 16 only asks for confirmation, while code 17 clears all data at once
                    // and starts a new draft id from the current time.
                    val dialogTip = activity.resources.getString(R.string.dialog_clear_all)
                    ConfirmDialog.showConfirm(activity, dialogTip, ConfirmDialogClickListener(0, activity))
                }
                17 -> {
                    whiteboardView.glClearDataAll()
                    AppGlobals.lastDraftId = System.currentTimeMillis()
                }
                else -> {
                    if (animateModeActive) {
                        animateObjectIcon.performClick()
                    }
                    // This flips range selection: while it is on, whiteboard zoom is disabled and
                    // the selector item shows its selected background.
                    if (colorRangeSelected) {
                        colorRangeSelected = false
                        selectRangeView.background = null
                        whiteboardView.setZoomEnabled(true)
                    } else {
                        colorRangeSelected = true
                        selectRangeView.setBackgroundResource(R.drawable.range_select_item_selected)
                        whiteboardView.setZoomEnabled(false)
                    }
                    if (colorRangeSelected) {
                        // A selector is created or reused only when the current selection is not
                        // already a RangeCircleSelectView, but addEntity below runs in both cases.
                        if (currentSelection == null || currentSelection !is RangeCircleSelectView) {
                            // brushTextureView is created once and reused. A new one is centered
                            // in the container, dp180 square, with entityId -1. An existing one is
                            // reset and re-added to the container if it was removed.
                            val rangeEntity = brushTextureView
                            if (rangeEntity == null) {
                                val defaultSize = resources.getDimension(R.dimen.dp180)
                                // For example, a 1080x1920 container centers the new selector at
                                // (540.0, 960.0).
                                val center = Point(activityContainer.measuredWidth / 2.0, activityContainer.measuredHeight / 2.0)
                                val defaultEntitySize = EntitySize(defaultSize, defaultSize)
                                val rangeView = RangeCircleSelectView(activity, center).apply {
                                    entityId = -1
                                    rotation = 0.0f
                                    scale = 1.0f
                                    movableBoxRect = defaultEntitySize
                                    update()
                                }
                                brushTextureView = rangeView
                                rangeView.setDelegate(activity)
                                entitiesView.addView(brushTextureView)
                            } else {
                                rangeEntity.reset()
                                if (rangeEntity.parent == null) {
                                    entitiesView.addView(rangeEntity)
                                }
                            }
                        }
                        addEntity(brushTextureView)
                        val preferences: SharedPreferences = activity.getSharedPreferences("app_sys_Preferences", Context.MODE_PRIVATE)
                        // The range tip is shown on the first five activations: counts 0 through 4
                        // show it and store the count plus one, so from 5 on it stays hidden; the
                        // count lives in app_sys_Preferences.
                        val tipsCount = preferences.getInt("range_long_press_tips_count", 0)
                        if (tipsCount < 5) {
                            Toast.makeText(activity, R.string.tips_edit_color_in_range, Toast.LENGTH_LONG).show()
                            preferences.edit().putInt("range_long_press_tips_count", tipsCount + 1).apply()
                        }
                    } else {
                        // Turning range selection off removes the view only if it is the current
                        // selection, and brushTextureView still holds it for the next toggle.
                        val selection = currentSelection
                        if (selection != null && selection is RangeCircleSelectView) {
                            selection.reset()
                            entitiesView.removeView(selection)
                            currentSelection = null
                        }
                    }
                }
            }
        }
    }
}
