/*
 * Routes each touch to a TouchEventListener using three flags: penActive while a one-finger stroke
 * is live, panMode once a second finger lands, and panRebase after a finger lifts mid-pan. Every
 * point is mapped through the inverse of the matrix last given to syncMatrix, so it must be called
 * whenever the board's transform changes. panMode outlives the gesture, so later one-finger
 * touches pan until cancelPan.
 */
package com.brarorio.nortemex.widget

import android.content.Context
import android.graphics.Matrix
import android.graphics.PointF
import android.graphics.RectF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

/**
 * Transparent layer over the board that sorts touches: one finger draws (PEN), a second finger
 * switches to pan mode (WINDOW), which stays on until cancelPan. Pen points are mapped back
 * through the board's zoom/pan matrix so they are in unscaled canvas pixels.
 */
class TouchView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    /**
     * Set by a second finger and cleared only by cancelPan.
     */
    var panMode = false
        private set

    /**
     * Fires only on a real change: true when a second finger starts panning, false from cancelPan.
     */
    var onPanModeChanged: ((Boolean) -> Unit)? = null

    private var mTouchEvent: TouchEventListener? = null
    private var mHandleTouchListener: Any? = null
    /**
     * When false, extra fingers are ignored and a stroke just continues with the first pointer.
     */
    private var enableMultiPoints = true
    private val inverseMatrix = Matrix()
    private val canvasRect = RectF()
    private val curPoint = PointF()
    private var penActive = false
    /**
     * Makes the next pan move start afresh with a WINDOW down after a finger lifts.
     */
    private var panRebase = false

    fun setMTouchEvent(listener: TouchEventListener?) {
        mTouchEvent = listener
    }

    fun setMHandleTouchListener(listener: Any?) {
        mHandleTouchListener = listener
    }

    fun setEnableMultiPoints(enabled: Boolean) {
        enableMultiPoints = enabled
    }

    /** Takes the board's current transform; touches are mapped through its inverse. */
    fun syncMatrix(matrix: Matrix, initRect: RectF) {
        // Android leaves the target untouched when inversion fails (for example at zero scale), so
        // the inverse is reset to identity instead of keeping a stale one.
        if (!matrix.invert(inverseMatrix)) inverseMatrix.reset()
        canvasRect.set(initRect)
    }

    fun cancelPan() {
        if (panMode) {
            panMode = false
            onPanModeChanged?.invoke(false)
        }
    }

    /**
     * Reads only the first pointer. Returns the shared curPoint, which the next event overwrites,
     * so a listener must copy it to keep it. Example: board scaled 2× and shifted 100 px right,
     * touch x 300 maps to 100.
     */
    private fun mapPoint(event: MotionEvent): PointF {
        val pts = floatArrayOf(event.x, event.y)
        inverseMatrix.mapPoints(pts)
        curPoint.set(pts[0], pts[1])
        return curPoint
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // With no listener the down is not consumed, so this view gets nothing more of the
        // gesture.
        val listener = mTouchEvent ?: return false
        val point = mapPoint(event)
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                if (panMode) {
                    listener.down(TouchMode.WINDOW, point, event, this)
                } else {
                    penActive = true
                    listener.down(TouchMode.PEN, point, event, this)
                }
            }
            MotionEvent.ACTION_POINTER_DOWN -> {
                if (enableMultiPoints) {
                    // A stroke already begun is withdrawn, not finished, when a second finger
                    // lands.
                    if (penActive) {
                        penActive = false
                        listener.cancelPen(point, event, this)
                    }
                    if (!panMode) {
                        panMode = true
                        onPanModeChanged?.invoke(true)
                    }
                    // Sent for every extra finger, so the listener can re-anchor the pan.
                    listener.down(TouchMode.WINDOW, point, event, this)
                }
            }
            MotionEvent.ACTION_MOVE -> {
                if (panMode) {
                    // After a finger left, the first pointer may be another finger: start afresh.
                    if (panRebase) {
                        panRebase = false
                        listener.down(TouchMode.WINDOW, point, event, this)
                    } else {
                        listener.move(TouchMode.WINDOW, point, event, this)
                    }
                } else if (penActive) {
                    listener.move(TouchMode.PEN, point, event, this)
                }
            }
            MotionEvent.ACTION_POINTER_UP -> {
                if (panMode) panRebase = true
            }
            MotionEvent.ACTION_UP -> {
                if (panMode) {
                    panRebase = false
                    listener.up(TouchMode.WINDOW, point, event, this)
                } else if (penActive) {
                    penActive = false
                    listener.up(TouchMode.PEN, point, event, this)
                }
            }
            // Pan mode stays on after a cancel; only the gesture is closed.
            MotionEvent.ACTION_CANCEL -> {
                if (penActive) {
                    penActive = false
                    listener.cancelPen(point, event, this)
                } else if (panMode) {
                    listener.up(TouchMode.WINDOW, point, event, this)
                }
            }
        }
        // Once a listener exists every event is consumed, even ones that send nothing.
        return true
    }
}
