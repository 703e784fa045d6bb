/*
 * Forwards editor, picker, toolbar and overlay actions to the activity, holding only the activity
 * itself. Selecting a detected object reuses or builds an image view, keyed by the object's image
 * path in the activity's entity map, and then selects it. Choosing a brush pushes its texture to
 * the native renderer before copying its settings into the activity's brush info. The color picker
 * opens the activity's shared color dialog under the "color_paint" tag.
 */
package app.nortemex.handler

import android.graphics.BitmapFactory
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import com.brarorio.nortemex.NorteMexNative
import com.brarorio.nortemex.activity.NorteMexActivity
import com.brarorio.nortemex.`object`.DetectObjectInfo
import com.brarorio.nortemex.paint.BrushInfoConfig
import paintconfig.BrushDefaults

class ToolActionDelegate(private val activity: NorteMexActivity) :
    com.brarorio.nortemex.widget.EditorCallback,
    com.brarorio.nortemex.widget.PickerCallback,
    com.brarorio.nortemex.widget.ToolbarCallback,
    com.brarorio.nortemex.widget.OverlayCallback {

    override fun editDetectedObject(objectInfo: DetectObjectInfo) {
        val existingView: selection.ImageObjectView
        val currentSelection = activity.currentSelection
        // Resets the animation on the previously selected object's clip frame before switching the
        // selection.
        if (currentSelection != null && currentSelection is selection.ObjectSelection) {
            val old = currentSelection.clipFrame as selection.ObjectClipFrameView
            old.animating = false
            old.animProgress = 0.0f
        }
        app.core.DebugLogger.writeLog("ANIM", "doAction2EditAnimateObject: id=${objectInfo.id} img=${objectInfo.imgFilePath} rect=${objectInfo.x},${objectInfo.y} ${objectInfo.width}x${objectInfo.height}")
        val key = objectInfo.imgFilePath
        // Views are cached per image path, so editing the same object again reuses its view and
        // state.
        val existing = activity.entityMap[key] as selection.ImageObjectView?
        if (existing != null) {
            existingView = existing
        } else {
            val center = selection.Point(
                objectInfo.x + objectInfo.width / 2.0,
                objectInfo.y + objectInfo.height / 2.0
            )
            val newView = selection.ImageObjectView(activity, center)
            newView.activePointerId = -1
            newView.interactionState = -1
            newView.animationInfo = null
            newView.cachedBitmap = null
            newView.offsetX = 0.0f
            newView.offsetY = 0.0f
            newView.longPressStartTime = 0L
            newView.rotationHandleSide = 1
            newView.padding = newView.resources.getDimension(com.brarorio.nortemex.R.dimen.dp20)
            // The frame adds the padding on every side. Example: an object at x 100, y 40, sized
            // 200x100, with padding 20, has center 200,90 and frame 240x140, and is laid out from
            // 80,20 to 320,160.
            val frameSize = selection.EntitySize(objectInfo.width * 1.0f + newView.padding * 2.0f, objectInfo.height * 1.0f + newView.padding * 2.0f)
            newView.layoutSize = frameSize
            newView.initialize()
            newView.objectId = objectInfo.id
            newView.imagePath = key
            newView.editEventDelegate = activity.object_image_list_view
            newView.delegate = activity
            val params = ViewGroup.LayoutParams(newView.layoutSize.width.toInt(), newView.layoutSize.height.toInt())
            // A new view needs a non-null image path here; key!! throws otherwise.
            activity.entityMap[key!!] = newView
            // Measured exactly and laid out by hand at the frame size, centred on the object's
            // center.
            newView.measure(View.MeasureSpec.makeMeasureSpec(params.width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(params.height, View.MeasureSpec.EXACTLY))
            val halfW = params.width / 2
            val halfH = params.height / 2
            newView.layout((center.x - halfW).toInt(), (center.y - halfH).toInt(), (center.x + halfW).toInt(), (center.y + halfH).toInt())
            existingView = newView
        }
        app.core.DebugLogger.writeLog("ANIM", "doAction2EditAnimateObject: selectEntity before")
        activity.selectEntity(existingView)
        app.core.DebugLogger.writeLog("ANIM", "doAction2EditAnimateObject: done")
        val prefs = activity.getSharedPreferences("app_sys_Preferences", 0)
        val count = prefs.getInt("range_long_press_tips_count", 0)
        // The tip shows at most five times: counts 0 to 4 show it and store count+1, and from 5 on
        // it stays hidden.
        if (count < 5) {
            Toast.makeText(activity, com.brarorio.nortemex.R.string.object_detect_tips_move, Toast.LENGTH_LONG).show()
            activity.getSharedPreferences("app_sys_Preferences", 0).edit().putInt("range_long_press_tips_count", count + 1).apply()
        }
    }

        override fun applyBrush(info: BrushInfoConfig) {
            // A brush without a resource rotates by default.
            val rotate = info.res?.isRotate ?: true
            val res = BrushDefaults.getDefaultBrush()
            val resources = activity.resources
            val defaultResId = activity.brushInfo.res?.id
            val targetRes = info.res
            val targetResId = targetRes?.id
            // The texture is decoded only when the resource id differs from the current brush's
            // id. With the same id, both null included, a null bitmap is sent to
            // glSetPaintTexture.
            val selectedRes = if (defaultResId != targetResId) info.res else null
            val bitmap = if (selectedRes != null) BitmapFactory.decodeResource(resources, selectedRes.resBrush) else null
            NorteMexNative.glSetPaintTexture(bitmap, rotate, info.brushWidth, info.outType)
            // The copy happens after the comparison above, which needs the old resource id.
            val brushInfo = activity.brushInfo
            brushInfo.res = info.res
            brushInfo.brushWidth = info.brushWidth
            brushInfo.outType = info.outType
            activity.white_view.setBgEraserActive(false)
            activity.updateBrushLabel()
        }

    override fun showColorPicker() {
        val dialog = activity.getColorDialog()
        dialog.showApplyAll = false
        dialog.showWhiteboardBg = false
        activity.getColorDialog().showApplyAll = true
        activity.getColorDialog().initialColor = activity.brushInfo.currColorInt
        activity.getColorDialog().gravity = 80
        val colorDialog = activity.getColorDialog()
        val fm = activity.supportFragmentManager
        val title = activity.getResources().getString(com.brarorio.nortemex.R.string.color_pick_paint)
        colorDialog.title = title
        // The "color_paint" tag is what RestoreCanvasOnCancelListener checks in order to redraw
        // the canvas when this dialog is cancelled.
        colorDialog.show(fm, "color_paint")
    }
}
