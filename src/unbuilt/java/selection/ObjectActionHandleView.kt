/*
 * Draws a selection frame over an object's preview bitmap, with an icon at three corners, and
 * turns touches into handle actions. hitTest sorts a touch into a square zone of half-size
 * handleRadius, centred on a corner of the preview rectangle, which is inset from each edge by
 * handleMargin. onActionUp acts only on the top-right (delete) zone. It removes the checked list
 * item, detaches the activity's current selection, recycles the bitmaps of the matching entity and
 * its animation actions, then resets the list selection to 0. The icon bitmaps load on the first
 * draw and are reused after that.
 */
package selection

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.drawable.BitmapDrawable
import com.brarorio.nortemex.R
import com.brarorio.nortemex.`object`.DetectObjectInfo
import com.brarorio.nortemex.`object`.ObjectActionInfo
import com.brarorio.nortemex.widget.ObjectAnimateMenu
import com.brarorio.nortemex.widget.ObjectImageListView
import events.InterestEventDelegate
import app.nortemex.handler.ToolActionDelegate

class ObjectActionHandleView(selectionOwner: ImageObjectView, context: Context) :
    BaseEntityView(selectionOwner, context) {

    val owner: ImageObjectView = selectionOwner

    private val borderPaint = Paint(Paint.ANTI_ALIAS_FLAG)

    /**
     * Distance from each view edge to the preview rectangle; every handle is centred on a corner
     * of that rectangle.
     */
    private var handleMargin = 0f

    private var deleteIcon: Bitmap? = null
    private var zoomIcon: Bitmap? = null
    private var checkIcon: Bitmap? = null

    /**
     * Half the dp30 dimension, truncated to an int; if dp30 resolves to 90 px, handleRadius is 45
     * and each handle zone and icon spans 90 px.
     */
    private var handleRadius = 0

    init {
        handleRadius = resources.getDimension(R.dimen.dp30).toInt() / 2
        handleMargin = ImageObjectView.getHandleMargin(selectionOwner)

        borderPaint.color = Color.BLACK
        borderPaint.strokeWidth = resources.getDimension(R.dimen.dp2)
        borderPaint.style = Paint.Style.STROKE
    }

    /**
     * Acts only when the release lands in the top-right zone (the one hitTest reports as 4),
     * owner.selectionMode is non-zero, and it equals the selectionMode of the delegate's target.
     */
    override fun onActionUp(x: Float, y: Float) {
        var action = 0
        if (x > (width - handleMargin) - handleRadius && x < (width - handleMargin) + handleRadius &&
            y > handleMargin - handleRadius && y < handleMargin + handleRadius
        ) {
            action = owner.selectionMode
        }

        if (action != 0) {
            delegate?.let {
                // The delegate must be an InterestEventDelegate whose target is an
                // ImageObjectView, and the callback must be an ObjectImageListView; any other type
                // makes these casts throw.
                val holder = (it as InterestEventDelegate).target as ImageObjectView
                if (action == holder.selectionMode) {
                    holder.selectionCallback?.let { callback ->
                        val listView = callback as ObjectImageListView

                        // Remove the checked item from the list
                        val adapter = listView.adapter
                        val items = adapter.items
                        val data: DetectObjectInfo? =
                            if (adapter.checkedPosition < items.size && adapter.checkedPosition >= 0) {
                                items.removeAt(adapter.checkedPosition) as DetectObjectInfo
                            } else {
                                null
                            }

                        val toolDelegate = listView.actionDelegate
                        if (toolDelegate != null && data != null) {
                            val target = (toolDelegate as ToolActionDelegate).activity

                            // The selection is released before it is detached from entitiesView,
                            // and currentSelection is then cleared so the activity no longer
                            // refers to it.
                            target.currentSelection?.let { selection ->
                                selection.release()
                                val drawParent = target.entitiesView
                                drawParent.removeView(selection)
                            }

                            target.currentSelection = null
                            val id = data.imgFilePath
                            // entityMap is keyed by imgFilePath; each of the entity's bitmaps is
                            // recycled only if not already recycled, then set to null.
                            val tune: ImageObjectView? = target.entityMap.remove(id) as ImageObjectView?
                            tune?.let { tuner ->
                                if (tuner.objectBitmap != null && !tuner.objectBitmap!!.isRecycled) {
                                    tuner.objectBitmap!!.recycle()
                                    tuner.objectBitmap = null
                                }

                                if (tuner.maskBitmap != null && !tuner.maskBitmap!!.isRecycled) {
                                    tuner.maskBitmap!!.recycle()
                                    tuner.maskBitmap = null
                                }
                            }

                            // Reset object animation data
                            val objAnimLayer = target.object_animate_menu_container
                            val objAnimMenu = objAnimLayer as ObjectAnimateMenu

                            val actions = objAnimMenu.actions
                            val removeId = data.id

                            // Removing through the iterator lets the list shrink while it is
                            // walked; every action whose id matches is dropped and its bitmap
                            // recycled, not just the first.
                            val iterator = actions.iterator()
                            while (iterator.hasNext()) {
                                val actionInfo = iterator.next() as ObjectActionInfo
                                if (actionInfo.id == removeId) {
                                    iterator.remove()
                                    val bMapAnim = actionInfo.objBitmap
                                    // Recycle object action bitmap
                                    if (bMapAnim != null && !bMapAnim.isRecycled) {
                                        actionInfo.objBitmap!!.recycle()
                                    }
                                }
                            }
                            objAnimMenu.release()
                        }

                        listView.adapter.setSelectedPosition(0)
                    }
                }
            }
        }
    }

    var delegate: ToolActionDelegate2? = null

    fun setInnerInterestEventDelegate(delegate: ToolActionDelegate2?) {
        this.delegate = delegate
    }

    /**
     * Zones are tested in order: delete 4 (top-right), scale 2 (bottom-right), perspective 1
     * (top-left), then drag 3 (the interior inside the handle bands); anything else returns 0.
     * Example with width 200, height 150, handleMargin 20 and handleRadius 15: delete needs x in
     * (165, 195) and y in (5, 35), and drag needs x in (35, 165) and y in (35, 115).
     */
    override fun hitTest(x: Float, y: Float): Int {
        var action = 0

        // Deletion
        if (x > (width - handleMargin) - handleRadius && x < (width - handleMargin) + handleRadius &&
            y > handleMargin - handleRadius && y < handleMargin + handleRadius
        ) {
            action = 4
        }

        // Scale
        else if (x > width - handleMargin - handleRadius && y > height - handleMargin - handleRadius &&
            x < width - handleMargin + handleRadius && y < height - handleMargin + handleRadius
        ) {
            action = 2
        }

        // Resize with perspective
        else if (x > handleMargin - handleRadius && y > handleMargin - handleRadius &&
            x < handleMargin + handleRadius && y < handleMargin + handleRadius
        ) {
            action = 1
        }

        // Dragging
        else if (x > handleMargin + handleRadius && y > handleMargin + handleRadius &&
            x < width - (handleMargin + handleRadius) && y < height - (handleMargin + handleRadius)
        ) {
            action = 3
        }

        return action
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        // right/bottom of preview bitmap
        val w = width - handleMargin
        val h = height - handleMargin

        // Lazy load delete, zoom and check icon for first time
        if (deleteIcon == null) {
            // Each drawable must be a BitmapDrawable or the cast throws; the bitmap is kept so
            // later draws skip the lookup.
            val iconDrawable = context.resources.getDrawable(R.drawable.animate_object_clip_delete)
            deleteIcon = (iconDrawable as BitmapDrawable).bitmap
        }

        if (zoomIcon == null) {
            val iconDrawable = context.resources.getDrawable(R.drawable.animate_object_clip_zoom)
            zoomIcon = (iconDrawable as BitmapDrawable).bitmap
        }

        if (checkIcon == null) {
            val iconDrawable = context.resources.getDrawable(R.drawable.animate_object_clip_check)
            checkIcon = (iconDrawable as BitmapDrawable).bitmap
        }

        ImageObjectView.getPreviewBitmap(owner)?.let {
            canvas.save()
            val toDraw = RectF(
                handleMargin,
                handleMargin,
                w,
                h
            )
            canvas.drawBitmap(it, null, toDraw, null)
            canvas.restore()
        }

        // Rect border top, left, bottom, right
        val hMargin = handleMargin * 2f
        val vMargin = handleMargin * 2f
        // canvasW and canvasH are the preview's size, so handleMargin + canvasW equals w and the
        // four lines trace the preview's edges.
        val canvasW = width.toFloat() - hMargin
        val canvasH = height.toFloat() - vMargin

        canvas.drawLine(
            handleMargin,
            handleMargin,
            handleMargin + canvasW,
            handleMargin,
            borderPaint
        )
        canvas.drawLine(
            handleMargin,
            handleMargin + canvasH,
            handleMargin + canvasW,
            handleMargin + canvasH,
            borderPaint
        )
        canvas.drawLine(
            handleMargin,
            handleMargin,
            handleMargin,
            handleMargin + canvasH,
            borderPaint
        )
        canvas.drawLine(
            handleMargin + canvasW,
            handleMargin,
            handleMargin + canvasW,
            handleMargin + canvasH,
            borderPaint
        )

        // Draw handle icons
        val uiWidth = width.toFloat()
        val uiHeight = height.toFloat()

        // Adding handleMargin back gives x = width - handleMargin, so the delete and zoom icons
        // sit on the same centres hitTest uses for zones 4 and 2.
        val rectLeft = uiWidth - handleMargin * 2f
        val rectTop = uiHeight - handleMargin * 2f

        deleteIcon?.let {
            val rectRight = rectLeft + handleMargin

            val iconArea = RectF(
                rectRight - handleRadius, handleMargin - handleRadius,
                rectRight + handleRadius, handleMargin + handleRadius
            )
            canvas.drawBitmap(deleteIcon!!, null, iconArea, null)
        }

        zoomIcon?.let {
            val rectRight = rectLeft + handleMargin
            val rectBot = rectTop + handleMargin

            val iconArea = RectF(
                rectRight - handleRadius, rectBot - handleRadius,
                rectRight + handleRadius, rectBot + handleRadius
            )
            canvas.drawBitmap(zoomIcon!!, null, iconArea, null)
        }

        checkIcon?.let {
            // The check icon covers the top-left zone, which hitTest reports as 1.
            val iconArea = RectF(
                handleMargin - handleRadius, handleMargin - handleRadius,
                handleMargin + handleRadius, handleMargin + handleRadius
            )
            canvas.drawBitmap(checkIcon!!, null, iconArea, null)
        }
    }
}
