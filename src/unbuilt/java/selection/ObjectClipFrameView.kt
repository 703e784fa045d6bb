/*
 * Draws a clip frame inside a fixed 50 px inset: a dotted border of small squares, a check icon at
 * top-left and a zoom icon at bottom-right. After a clip is requested, a bar also runs clockwise
 * around the border, advancing on each draw. A release over the top-left corner sends the parent's
 * selection bounds, as an integer Rect, to the activity's list view for clipping. handleSize is
 * set only during onDraw, so the touch zones depend on a draw having happened. Both paints get
 * random colours at construction.
 */
package selection

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.BitmapDrawable
import com.brarorio.nortemex.R
import com.brarorio.nortemex.activity.NorteMexActivity
import events.InterestEventDelegate
import listener.ObjectClipListener
import java.util.Random

class ObjectClipFrameView(
    val parentView: FrameChainBuilder,
    context: Context
) : BaseEntityView(parentView, context) {
    private val borderPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var strokeWidth = 0f

    private val dashPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var dashWidth = 0f

    private var checkIcon: Bitmap? = null
    private var zoomIcon: Bitmap? = null

    private var checkSrc: Rect? = null
    private var zoomSrc: Rect? = null
    private var checkDst: RectF? = null

    /**
     * Fixed gap between the view edges and the framed rectangle; getInset returns it.
     */
    private val inset = 50F
    /**
     * Stays 1 until the first draw sets it to the dp30 dimension, so touch zones before that are 1
     * px squares.
     */
    private var handleSize = 1F

    /**
     * Set by onActionUp on a clip request; while true, each draw advances animProgress and calls
     * invalidate.
     */
    private var animating = false
    private var animProgress = 0F

    private fun getRandomColor(): Int {
        val rnd = Random()
        val red = rnd.nextInt(256)
        val green = rnd.nextInt(256)
        // Packs alpha 0xFF and three random 0-255 channels as ARGB; red 0x12, green 0x34 and blue
        // 0x56 give 0xFF123456.
        return rnd.nextInt(256) or (red shl 16 or 0xff000000.toInt() or (green shl 8))
    }

    private fun getRandomTransColor(): Int {
        val rnd = Random()
        val red = rnd.nextInt(256)
        val green = rnd.nextInt(256)
        // Same packing with alpha 0xF9 (249 of 255), so the running bar is almost opaque.
        return rnd.nextInt(256) or (red shl 16 or 0xf9000000.toInt() or (green shl 8))
    }

    init {
        borderPaint.color = getRandomColor()
        strokeWidth = resources.getDimension(R.dimen.dp3)
        borderPaint.strokeWidth = strokeWidth
        borderPaint.style = Paint.Style.STROKE

        dashPaint.color = getRandomTransColor()
        dashWidth = resources.getDimension(R.dimen.dp3)
        dashPaint.strokeWidth = dashWidth
        dashPaint.style = Paint.Style.STROKE
    }

    override fun onActionUp(x: Float, y: Float) {
        var action = 0
        // This covers everything above and left of the check icon's far corner, including the
        // inset, not only the icon.
        if (x < inset + handleSize && y < inset + handleSize) {
            action = parentView.actionId
        }

        if (action != 0) {
            interestDelegate?.let {
                // The clip runs only if the target has a clip listener and its actionId matches
                // parentView's; the casts throw for other types.
                val holder = (it as InterestEventDelegate).target as FrameChainBuilder
                val listener = holder.clipListener
                if (action == holder.actionId && listener != null) {
                    val bounds = holder.selectionBounds
                    // Float bounds are truncated, with right and bottom taken from width and
                    // height: left 10.7 and width 100.6 give left 10, right 111.
                    val rect = Rect(
                        bounds.left.toInt(),
                        bounds.top.toInt(),
                        (bounds.left + bounds.width).toInt(),
                        (bounds.top + bounds.height).toInt()
                    )
                    val callback = listener as ObjectClipListener
                    val target = callback.target as FrameChainBuilder

                    // NorteMexActivity to trigger object clipping
                    val activity = callback.payload as NorteMexActivity

                    (target.selectionView as ObjectClipFrameView).animating = true
                    // The selection view was flagged as animating just above, so its running bar
                    // appears on its next draw.
                    activity.object_image_list_view.clipObjects(rect)
                }
            }
        }
    }

    /**
     * Here w and h are the inner rectangle's right and bottom edges. Any point past the handleSize
     * square that ends there, inset included, is 2 (scale); all others are 3, so 0 never comes
     * back. Example: width 400, height 300 and handleSize 90 give scale for x > 260 and y > 160.
     */
    override fun hitTest(x: Float, y: Float): Int {
        var action = 0
        val w = width.toFloat() - inset * 1f
        val h = height - inset * 1f
        if (x > (w - handleSize) && y > (h - handleSize)) {
            action = 2
        } else {
            action = 3
        }
        return action
    }

    fun getInset() = inset

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        // width/height of inner rect
        val w = width.toFloat() - inset * 2f
        val h = height - inset * 2f

        handleSize = resources.getDimension(R.dimen.dp30)

        // Lazy initialize
        if (checkIcon == null) {
            checkIcon =
                (context.resources.getDrawable(R.drawable.animate_object_clip_check) as BitmapDrawable).bitmap
            val offset = resources.getDimension(R.dimen.dp7).toInt()
            // Crops dp7 from each side of the check bitmap; its destination is the top-left
            // handleSize square, fixed at the first draw.
            checkSrc = Rect(
                offset,
                offset,
                checkIcon!!.width - offset,
                checkIcon!!.height - offset
            )
            checkDst = RectF(inset, inset, inset + handleSize, inset + handleSize)
        }

        if (zoomIcon == null) {
            val offset = resources.getDimension(R.dimen.dp3).toInt()
            zoomIcon =
                (context.resources.getDrawable(R.drawable.animate_object_clip_zoom) as BitmapDrawable).bitmap
            zoomSrc = Rect(
                offset,
                offset,
                zoomIcon!!.width - offset,
                zoomIcon!!.height - offset
            )
        }

        // Draw check icon
        canvas.drawBitmap(checkIcon!!, checkSrc, checkDst!!, null)

        val right = w + inset
        val bottom = h + inset
        // The zoom icon fills the handleSize square whose bottom-right corner is the inner
        // rectangle's.
        val checkDst = RectF(
            right - handleSize, bottom - handleSize,
            right,
            bottom
        )
        canvas.drawBitmap(zoomIcon!!, zoomSrc, checkDst, null)

        // Draw border
        val xSep = w / 35f
        // Squares one stroke wide are spaced at a 35th of each side.
        val ySep = h / 35f

        val handleWidth = strokeWidth
        val handleHeight = strokeWidth
        var marginLeft = inset

        // top and bottom
        for (i in 0..35) {
            val rectLeft = inset + i * xSep
            val rectRight = rectLeft + handleWidth
            if (rectLeft > inset + handleSize && rectRight < inset + w) {
                canvas.drawRect(
                    marginLeft + i * xSep,
                    inset,
                    marginLeft + i * xSep + handleWidth,
                    inset + handleHeight,
                    borderPaint
                )
            }

            val bottomTop = inset + (h - handleHeight)
            val bottomBot = bottomTop + handleHeight

            if (rectLeft < right - handleSize) {
                canvas.drawRect(
                    marginLeft + i * xSep,
                    bottomTop,
                    marginLeft + i * xSep + handleWidth,
                    bottomBot,
                    borderPaint
                )
            }
        }

        // left and right
        for (i in 1..34) {
            val rectTop = inset + i * ySep
            val rectBot = rectTop + handleHeight
            if (rectTop > inset + handleSize && rectBot < inset + h) {
                canvas.drawRect(
                    inset,
                    inset + i * ySep,
                    inset + handleWidth,
                    inset + i * ySep + handleHeight,
                    borderPaint
                )
            }

            val rightLeft = inset + (w - handleWidth)
            val rightRight = rightLeft + handleWidth
            if (rectBot < bottom - handleSize) {
                canvas.drawRect(
                    rightLeft,
                    inset + i * ySep,
                    rightRight,
                    inset + i * ySep + handleHeight,
                    borderPaint
                )
            }
        }

        if (animating) {
            // Progress passes 1 after 67 steps (1.005) and wraps to 0, so one lap takes about 67
            // draws.
            animProgress += 0.015f
            if (animProgress > 1) {
                animProgress = 0f
            }

            val totalLen = (w + h) * 2f
            // p is the distance travelled clockwise from the top-left, and edges already passed
            // are drawn in full. With w 300 and h 200 (perimeter 1000), progress 0.45 gives p 450
            // and the right bar reaches inset + 150. Progress 0.65 gives p 650 and the bottom bar
            // starts at inset + 150.
            val p = animProgress * totalLen
            if (p < w) {
                // Top edge, left to right
                canvas.drawRect(inset, inset, inset + dashWidth + p, inset + dashWidth, dashPaint)
            } else if (p < (w + h)) {
                // Right edge, top to bottom
                canvas.drawRect(
                    inset,
                    inset,
                    inset + dashWidth + w,
                    inset + dashWidth,
                    dashPaint
                )
                canvas.drawRect(
                    inset + w - dashWidth,
                    inset,
                    inset + w - dashWidth + dashWidth,
                    inset + (p - w),
                    dashPaint
                )
            } else if (p < (w * 2f + h)) {
                // Bottom edge, right to left
                canvas.drawRect(
                    inset,
                    inset,
                    inset + dashWidth + w,
                    inset + dashWidth,
                    dashPaint
                )
                canvas.drawRect(
                    inset + w - dashWidth,
                    inset,
                    inset + w,
                    inset + h,
                    dashPaint
                )
                canvas.drawRect(
                    inset + ((w * 2f + h) - p),
                    inset + h - dashWidth,
                    inset + w,
                    inset + h,
                    dashPaint
                )
            } else {
                // Left edge, bottom to top
                canvas.drawRect(
                    inset,
                    inset,
                    inset + dashWidth + w,
                    inset + dashWidth,
                    dashPaint
                )
                canvas.drawRect(
                    inset + w - dashWidth,
                    inset,
                    inset + w,
                    inset + h,
                    dashPaint
                )
                canvas.drawRect(
                    inset,
                    inset + h - dashWidth,
                    inset + w,
                    inset + h,
                    dashPaint
                )
                // The left bar grows upward from the bottom, its top at inset + (totalLen - p -
                // dashWidth).
                canvas.drawRect(
                    inset,
                    inset + (totalLen - p - dashWidth),
                    inset + dashWidth,
                    inset + h,
                    dashPaint
                )
            }

            // Asks for another draw, which keeps the bar moving while animating stays true.
            invalidate()
        }
    }

    /**
     * Set through setInnerInterestEventDelegate; onActionUp casts it to InterestEventDelegate.
     */
    var interestDelegate: ActionHolder? = null

    fun setInnerInterestEventDelegate(delegate: ActionHolder?) {
        interestDelegate = delegate
    }
}
