/*
 * Turns touch input into smoothed brush strokes drawn by a native GL renderer, and lets the canvas
 * be panned and pinch-zoomed. A registered TouchView sends down, move, up and cancel events tagged
 * with a touch mode. In pen mode, each move becomes a quadratic Bezier segment that is resampled
 * at a spacing tied to brush width, converted to GL coordinates and drawn at once; up then commits
 * the stroke to a history deque. In window mode, moves update a matrix whose scale is clamped to
 * 1..MAX_ZOOM and whose placement is kept inside the view bounds; the matrix is applied with
 * setTransform and mirrored to the touch view. init must run first, because it wires the touch
 * listener and a surface listener that starts the native renderer and replays history when the
 * surface appears.
 */
package com.brarorio.nortemex.widget

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.PointF
import android.graphics.RectF
import android.graphics.SurfaceTexture
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.Surface
import android.view.TextureView
import android.view.ViewConfiguration
import com.brarorio.nortemex.NorteMexNative
import com.brarorio.nortemex.paint.BrushInfoConfig
import gl.GlCoordUtils
import overlay.CirclePoint
import stroke.BrushStroke
import util.Closeables
import java.util.ArrayDeque
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.pow
import kotlin.math.sqrt

/**
 * The nullable context is forced non-null with !!, so constructing with a null context throws
 * NullPointerException.
 */
class WhiteboardTextureView @JvmOverloads constructor(
    context: Context?,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : TextureView(context!!, attrs, defStyleAttr) {

    /**
     * Committed strokes. push adds at the head, so the newest stroke is first and
     * descendingIterator yields strokes oldest first; penList exposes the same deque.
     */
    var mDraPenArrayDeque = ArrayDeque<BrushStroke>()
    /**
     * Strokes removed by undo, newest at head; redo pops from here, and only glClearDataAll
     * empties it.
     */
    private var mBackArrayDeque = ArrayDeque<BrushStroke>()
    /**
     * Brush for new strokes: up snapshots with it, drawStrokes borrows its res and width, and
     * drawBrushInfoConfig sends it again after a flush.
     */
    private var mCurrBrushConfig: BrushInfoConfig? = null
    /**
     * The stroke being drawn, reused across strokes: down resets its anchor points, move appends
     * GL coordinates to points, and up or cancelPen clears them.
     */
    private var mCurrDrawPen: BrushStroke = BrushStroke()
    private var mTouchView: TouchView? = null
    private var mTouchEvent: TouchEventListener? = null

    /**
     * Position of the primary pointer at the previous window event; move deltas are measured
     * against it.
     */
    private val mBgLastPos = PointF()
    /**
     * Pan/zoom transform set on the view with setTransform; setMatrix only adds translation and
     * equal x/y scale to it.
     */
    private val mBgMatrix = Matrix()
    private val mBoundRectF = RectF()
    /**
     * Untransformed view size, used to turn stored GL coordinates back into pixels and passed to
     * syncMatrix.
     */
    private val mInitRectF = RectF()

    /**
     * Pointer distance at the previous pinch event; 0 means no baseline, which makes move use a
     * scale of 1.
     */
    private var mLastDist = 0f

    /** Whether the touch view is currently in pan mode. */
    fun isPanMode(): Boolean = mTouchView?.panMode == true

    /** Called when pan mode toggles. */
    var onPanModeChanged: ((Boolean) -> Unit)? = null

    /** Called when canvas transform state changes (non-identity = true). */
    var onTransformChanged: ((Boolean) -> Unit)? = null

    /** When true, finished eraser strokes are synced to the background. */
    var bgEraserActive = false

    companion object {
        /**
         * Upper limit for the absolute zoom in setMatrix; the lower limit of 1 is fixed in that
         * method.
         */
        private const val MAX_ZOOM = 6f
    }

    /**
     * Stores the touch view, syncs it with the current matrix, installs the listener that routes
     * each mode, and relays pan mode changes.
     */
    private fun registerTouchView(view: TouchView) {
        mTouchView = view
        mTouchView?.syncMatrix(mBgMatrix, mInitRectF)

        mTouchEvent = object : TouchEventListener {
            override fun down(type: TouchMode, coordinate: PointF, event: MotionEvent, mTouchView: TouchView) {
                when (type) {
                    TouchMode.PEN -> {
                        val pen = mCurrDrawPen
                        // The slop is read from ViewConfiguration once and kept on the reused
                        // stroke object.
                        if (pen.touchSlop == 0) {
                            pen.touchSlop = ViewConfiguration.get(this@WhiteboardTextureView.context).scaledTouchSlop
                        }
                        // All anchors start at the touch so the first move's curve begins here;
                        // moved=false lets up tell a tap from a drag.
                        pen.startPoint.set(coordinate.x, coordinate.y)
                        pen.downPoint.set(coordinate.x, coordinate.y)
                        pen.endPoint.set(coordinate.x, coordinate.y)
                        pen.controlPoint.set(coordinate.x, coordinate.y)
                        pen.lastPoint.set(coordinate.x, coordinate.y)
                        pen.moved = false
                    }
                    TouchMode.WINDOW -> {
                        // Records the baseline for the first move; with one pointer mLastDist is
                        // 0, so that move only translates.
                        mBgLastPos.set(event.x, event.y)
                        mLastDist = if (event.pointerCount >= 2) distance(event) else 0f
                    }
                    else -> {}
                }
            }

            override fun move(type: TouchMode, coordinate: PointF, event: MotionEvent, view: TouchView) {
                when (type) {
                    TouchMode.PEN -> {
                        val pen = mCurrDrawPen
                        val lastPoint = pen.lastPoint
                        val endPoint = pen.endPoint
                        var controlPoint = pen.controlPoint
                        val currentPoint = pen.currentPoint
                        val segmentPoints = pen.segmentPoints
                        val startPoint = pen.startPoint
                        // Distance is measured from startPoint, which becomes the end of each
                        // drawn segment, so the slop also filters small moves between segments,
                        // not only at the start.
                        val moveDistance = sqrt(
                            (startPoint.y * 1.0 - coordinate.y * 1.0).pow(2.0) +
                                (startPoint.x * 1.0 - coordinate.x * 1.0).pow(2.0)
                        ).toFloat()
                        // Ignore movements within the touch slop
                        if (!(moveDistance < pen.touchSlop)) {
                            pen.moved = true
                            currentPoint.set(coordinate.x, coordinate.y)
                            if (!startPoint.equals(currentPoint.x, currentPoint.y)) {
                                // Quadratic Bezier from the start point to the midpoint of the last two touch points
                                endPoint.set(
                                    PointF(
                                        (lastPoint.x + currentPoint.x) * 0.5f,
                                        (lastPoint.y + currentPoint.y) * 0.5f
                                    )
                                )
                                // The last raw touch is the control point. Example: last (0,0) and
                                // current (10,4) give end (5,2) and control (0,0), so consecutive
                                // segments join at midpoints of the touch samples.
                                controlPoint.set(lastPoint)
                                // A null brushConfig on the stroke falls back to width 15 in the
                                // sample count below.
                                val brushWidth = pen.brushConfig?.brushWidth
                                // A control point on the chord midpoint makes the curve a straight
                                // line. It is then replaced by startPoint in the local variable
                                // only, which gives zero speed at t=0; pen.controlPoint still
                                // holds lastPoint.
                                val isMidX = abs((startPoint.x + endPoint.x) / 2.0 - controlPoint.x) < 0.0001
                                val isMidY = abs((startPoint.y + endPoint.y) / 2.0 - controlPoint.y) < 0.0001
                                if (isMidX && isMidY) {
                                    controlPoint = startPoint
                                }
                                // Coefficients of the squared speed A*t^2 + B*t + C
                                val ax = startPoint.x - controlPoint.x * 2 + endPoint.x
                                val ay = startPoint.y - controlPoint.y * 2 + endPoint.y
                                val bx = controlPoint.x * 2 - startPoint.x * 2
                                val by = controlPoint.y * 2 - 2 * startPoint.y
                                // With a = start - 2*control + end and b = 2*(control - start),
                                // the derivative is b + 2*a*t, whose squared length is 4|a|^2 t^2
                                // + 4(a·b) t + |b|^2; these are those three coefficients.
                                val coefB = (4 * (ay * by + ax * bx)).toDouble()
                                val coefA = ((ay * ay + ax * ax) * 4).toDouble()
                                val coefC = (by * by + bx * bx).toDouble()
                                // Called with u = 1 here and with smaller u in the loop; the loop
                                // treats its result as the arc length from 0 to u, so this is the
                                // full segment length.
                                val length = Closeables.bezierLength(1.0, coefA, coefB, coefC)
                                // Samples are taken 5 per brush width of length, with at least 1.
                                // Example: width 10 and length 40 px give ceil(20) = 20 samples,
                                // about 2 px apart.
                                val count = max(1.0, ceil(5 / (brushWidth ?: 15f) * length)).toInt()
                                // Resample the curve at roughly even arc-length steps
                                val curvePoints = ArrayList<PointF>()
                                // t runs from 0 to (count-1)/count and leaves out t=1; the end
                                // point is drawn as t=0 of the next segment, because startPoint
                                // moves to endPoint.
                                for (index in 0 until count) {
                                    val t = index * 1.0 / count
                                    val targetLength = t * length
                                    var u = t
                                    var previous = 0.0
                                    // Newton iteration on arclength(u) = targetLength, with the
                                    // speed as the derivative. It starts at u=t and stops when the
                                    // step is under 0.0001, when the speed is near zero, or when
                                    // previous equals u.
                                    while (true) {
                                        var speedSquared = coefB * u + u.pow(2.0) * coefA + coefC
                                        // Rounding can push the quadratic slightly below zero;
                                        // clamping keeps sqrt from returning NaN.
                                        if (speedSquared < 0.0) {
                                            speedSquared = 0.0
                                        }
                                        val speed = sqrt(speedSquared)
                                        if (speed < 0.0001) {
                                            break
                                        }
                                        val next =
                                            u - (Closeables.bezierLength(u, coefA, coefB, coefC) - targetLength) / speed
                                        if (abs(u - next) < 0.0001 || previous == u) {
                                            u = next
                                            break
                                        }
                                        previous = next
                                        u = previous
                                    }
                                    // Evaluates the Bezier at u in Bernstein form: (1-u)^2*start +
                                    // 2(1-u)u*control + u^2*end.
                                    val inverse = 1 - u
                                    val inverseSquared = inverse * inverse
                                    val mixed = 2 * inverse * u
                                    val uSquared = u * u
                                    val x = endPoint.x * uSquared + (controlPoint.x * mixed + startPoint.x * inverseSquared)
                                    val y = uSquared * endPoint.y + (controlPoint.y * mixed + startPoint.y * inverseSquared)
                                    curvePoints.add(PointF(x.toFloat(), y.toFloat()))
                                }
                                // Convert view pixels to GL coordinates
                                for (point in curvePoints) {
                                    // Maps pixels to -1..1 with y flipped. Example: on a 1000 px
                                    // wide view, x=250 gives -0.5; y=0 gives 1 on any height.
                                    val glPoint = floatArrayOf(
                                        GlCoordUtils.normalize(point.x / width * 2.0f - 1.0f),
                                        GlCoordUtils.normalize(1.0f - point.y / height * 2.0f)
                                    )
                                    segmentPoints.add(glPoint[0])
                                    segmentPoints.add(glPoint[1])
                                }
                                // New samples go into pen.points for the later commit and are
                                // drawn at once. This segment's end then becomes the next start,
                                // and the raw touch becomes the next control.
                                if (segmentPoints.size != 0) {
                                    pen.points.addAll(segmentPoints)
                                    val data = segmentPoints.toFloatArray()
                                    NorteMexNative.glDrawPaint(data, data.size / 2, 0f)
                                    segmentPoints.clear()
                                    startPoint.set(endPoint)
                                    lastPoint.set(coordinate.x, coordinate.y)
                                }
                            }
                        }
                    }
                    TouchMode.WINDOW -> {
                        val dx = event.x - mBgLastPos.x
                        val dy = event.y - mBgLastPos.y
                        val inMultiTouch = event.pointerCount >= 2 && mLastDist > 0
                        // Scale is the ratio of pinch distances since the last event, applied
                        // about the midpoint of the first two pointers. Example: 200 px to 220 px
                        // gives 1.1.
                        val scale = if (inMultiTouch) distance(event) / mLastDist else 1f
                        val cx = if (inMultiTouch) (event.getX(0) + event.getX(1)) / 2f else event.x
                        val cy = if (inMultiTouch) (event.getY(0) + event.getY(1)) / 2f else event.y

                        setMatrix(dx, dy, scale, cx, cy)

                        mBgLastPos.set(event.x, event.y)
                        // Baselines are refreshed on every event, so each move applies only the
                        // change since the previous one.
                        mLastDist = if (event.pointerCount >= 2) distance(event) else 0f
                    }
                    else -> {}
                }
            }

            override fun up(type: TouchMode, coordinate: PointF, event: MotionEvent, view: TouchView) {
                when (type) {
                    TouchMode.PEN -> {
                        val pen = mCurrDrawPen
                        val points = pen.points
                        // A tap without movement is drawn as a single point
                        if (!pen.moved) {
                            val glPoint = floatArrayOf(
                                GlCoordUtils.normalize(coordinate.x / width * 2.0f - 1.0f),
                                GlCoordUtils.normalize(1.0f - coordinate.y / height * 2.0f)
                            )
                            // The tap point is added to pen.points, so the check below commits it
                            // as a one-point stroke.
                            points.add(glPoint[0])
                            points.add(glPoint[1])
                            val data = points.toFloatArray()
                            NorteMexNative.glDrawPaint(data, data.size / 2, 45.0f)
                        }
                        // Commits the stroke unless the background eraser is active and the brush
                        // is an eraser (outType 1). In that case the erase is synced into the
                        // background instead, and no undo entry is made. Either way the working
                        // points are cleared.
                        if (mCurrDrawPen.points.isNotEmpty()) {
                            val isEraser = mCurrBrushConfig?.outType == 1
                            if (!bgEraserActive || !isEraser) {
                                // With no current brush config, no snapshot is pushed but the
                                // points are still cleared, so the stroke is not kept.
                                mCurrBrushConfig?.let {
                                    mDraPenArrayDeque.push(mCurrDrawPen.snapshot(it))
                                    mIWhiteboardStatus?.hasPen(true, false)
                                }
                                mCurrDrawPen.points.clear()
                                mCurrDrawPen.brushConfig = null
                            } else if (bgEraserActive && isEraser) {
                                NorteMexNative.glSyncBgAfterErase()
                                mCurrDrawPen.points.clear()
                                mCurrDrawPen.brushConfig = null
                            }
                        }
                        // This check runs even when the stroke had no points.
                        if (bgEraserActive) {
                            val cur = mCurrBrushConfig
                            if (cur != null && cur.outType == 1) {
                                NorteMexNative.glSyncBgAfterErase()
                            }
                        }
                    }
                    TouchMode.WINDOW -> {
                        // Drops the pinch baseline when the gesture ends.
                        mLastDist = 0f
                    }
                    else -> {}
                }

                // Sync touch rectangle after any interaction
                mTouchView?.syncMatrix(mBgMatrix, mInitRectF)
            }

            // Drops the in-progress stroke, which was already drawn segment by segment, then
            // repaints: an empty history clears the native canvas, otherwise every committed
            // stroke is replayed.
            override fun cancelPen(coordinate: PointF, event: MotionEvent, view: TouchView) {
                mCurrDrawPen.points.clear()
                mCurrDrawPen.brushConfig = null
                if (mDraPenArrayDeque.isEmpty()) {
                    NorteMexNative.glClearAllData()
                } else {
                    drawAllData()
                }
            }
        }
        mTouchView?.setMTouchEvent(mTouchEvent)
        // onPanModeChanged is read when the event fires, so it can be assigned after registration.
        mTouchView?.onPanModeChanged = { mode -> onPanModeChanged?.invoke(mode) }
    }

    /**
     * Reads pointers 0 and 1 only; callers check pointerCount >= 2 first.
     */
    private fun distance(e: MotionEvent): Float {
        val x = e.getX(0) - e.getX(1)
        val y = (e.getY(0) - e.getY(1)).toDouble()
        return sqrt(y * y + x * x).toFloat()
    }

    /**
     * Scale comes from MSCALE_X, which holds because only uniform scale is applied. A 0 maps to 1
     * to keep the division in setMatrix finite.
     */
    private fun currentScale(): Float {
        val v = FloatArray(9)
        mBgMatrix.getValues(v)
        return if (v[Matrix.MSCALE_X] == 0f) 1f else v[Matrix.MSCALE_X]
    }

    /**
     * Applies one gesture step, clamping the absolute scale to 1..MAX_ZOOM and turning it back
     * into a relative factor. Example: scale 5 with factor 1.5 would be 7.5, is clamped to 6, so
     * 1.2 is applied.
     */
    private fun setMatrix(dx: Float, dy: Float, scaleFactor: Float, cx: Float, cy: Float) {
        val currentScale = currentScale()
        var newScale = (currentScale * scaleFactor)
        if (newScale < 1f) newScale = 1f
        else if (newScale > MAX_ZOOM) newScale = MAX_ZOOM
        val correctedScale = newScale / currentScale

        // Translate first, then scale about the pivot, then clamp, so the clamp sees the final
        // placement.
        mBgMatrix.postTranslate(dx, dy)
        mBgMatrix.postScale(correctedScale, correctedScale, cx, cy)
        clampToBounds()

        // Pushes the matrix to the TextureView, to the touch view, and to onTransformChanged,
        // which gets true when the matrix is not identity.
        setTransform(mBgMatrix)
        invalidate()

        mTouchView?.syncMatrix(mBgMatrix, mInitRectF)
        onTransformChanged?.invoke(!mBgMatrix.isIdentity)
    }

    private fun updateBoundRectF() {
        // Fills the initial rectangle if onSizeChanged has not run yet.
        if (mInitRectF.isEmpty) {
            mInitRectF.set(0f, 0f, width.toFloat(), height.toFloat())
        }
        mBoundRectF.set(0f, 0f, width.toFloat(), height.toFloat())
        mBgMatrix.mapRect(mBoundRectF)
    }

    /**
     * Shifts the matrix so the scaled content covers the whole view. Scale is at least 1, so the
     * mapped rect is at least view-sized and at most one edge per axis can sit inside. Example:
     * left at 30 gives dx = -30.
     */
    private fun clampToBounds() {
        updateBoundRectF()
        var dx = 0f
        var dy = 0f
        if (mBoundRectF.left > 0) dx = -mBoundRectF.left
        if (mBoundRectF.right < width) dx = width - mBoundRectF.right
        if (mBoundRectF.top > 0) dy = -mBoundRectF.top
        if (mBoundRectF.bottom < height) dy = height - mBoundRectF.bottom
        if (dx != 0f || dy != 0f) {
            mBgMatrix.postTranslate(dx, dy)
        }
    }

    fun isTransformed(): Boolean = !mBgMatrix.isIdentity

    /** Enables or disables multi-touch pan/zoom; disabling also leaves pan mode and resets the transform. */
    fun setZoomEnabled(enabled: Boolean) {
        mTouchView?.setEnableMultiPoints(enabled)
        if (!enabled) {
            mTouchView?.cancelPan()
            resetTransform()
        }
    }

    fun exitPanMode() {
        mTouchView?.cancelPan()
    }

    /** Resets the canvas transform to identity. */
    fun resetTransform() {
        // Does nothing, and fires no callback, when the matrix is already identity.
        if (!mBgMatrix.isIdentity) {
            mBgMatrix.reset()
            setTransform(mBgMatrix)
            invalidate()
            mTouchView?.syncMatrix(mBgMatrix, mInitRectF)
            onTransformChanged?.invoke(false)
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // Uses the measured size; updateBoundRectF fills the same rect only if this has not run.
        mInitRectF.set(0f, 0f, measuredWidth.toFloat(), measuredHeight.toFloat())
    }

    /**
     * Installs the touch listener, brush and status listener, then the surface listener that
     * starts the native renderer.
     */
    fun init(touchView: TouchView, iStatus: IWhiteboardStatus, currBrushConfig: BrushInfoConfig) {
        registerTouchView(touchView)
        setBrushInfoConfig(currBrushConfig)
        iStatus.also { this.mIWhiteboardStatus = it }

        val vm = this
        surfaceTextureListener = object : SurfaceTextureListener {
            override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
                // The native renderer is given even dimensions
                val updateWidth = if (width % 2 != 0) width - 1 else width
                // Example: a 1081 x 2001 surface is passed as 1080 x 2000.
                val updateHeight = if (height % 2 != 0) height - 1 else height

                // Starts the native renderer on a new Surface with the background from
                // Closeables.loadBackground and the initial brush's decoded texture, width and
                // rotation flag (false when res is null).
                NorteMexNative.init(
                    context.packageName,
                    updateWidth,
                    updateHeight,
                    Surface(surface),
                    Closeables.loadBackground(context),
                    currBrushConfig.res?.let { BitmapFactory.decodeResource(vm.resources, it.resBrush) },
                    currBrushConfig.brushWidth,
                    currBrushConfig.res?.isRotate ?: false,
                    {
                        // The callback reads the brush passed to init, not mCurrBrushConfig, so
                        // later setBrushInfoConfig calls do not change it. Channels are scaled to
                        // 0..1, so 255 becomes 1.0.
                        val colorInt = currBrushConfig.currColorInt
                        NorteMexNative.glPaintColor(
                            Color.alpha(colorInt) * 1.0f / 255.0f,
                            Color.red(colorInt) * 1.0f / 255.0f,
                            Color.green(colorInt) * 1.0f / 255.0f,
                            Color.blue(colorInt) * 1.0f / 255.0f
                        )
                    }
                )
                // Replays any committed strokes onto the new surface.
                drawAllData()
            }

            override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {}
            // Tears down native state; returning true tells TextureView to release the
            // SurfaceTexture itself.
            override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
                NorteMexNative.onDestroy()
                return true
            }
            override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {}
        }
    }

    val penList: ArrayDeque<BrushStroke>
        get() = mDraPenArrayDeque

    /**
     * Replaces the history in the given order, where head means newest. Nothing is drawn, and the
     * status listener is not told.
     */
    fun reloadPenList(penList: List<BrushStroke>) {
        mDraPenArrayDeque.clear()
        mDraPenArrayDeque.addAll(penList)
    }

    /**
     * Moves the newest undone stroke back and draws only that stroke on top, with flush, instead
     * of replaying everything.
     */
    fun redo() {
        if (mBackArrayDeque.isNotEmpty()) {
            mBackArrayDeque.pop()?.let {
                mDraPenArrayDeque.push(it)
                it.brushConfig?.let { brushConfig: BrushInfoConfig ->
                    drawBrushInfoConfig(brushConfig, false, true)
                }
            }
        }
        mIWhiteboardStatus?.hasPen(mDraPenArrayDeque.isNotEmpty(), mBackArrayDeque.isNotEmpty())
    }

    /**
     * Moves the newest stroke to the redo deque, then removes it from the canvas by replaying the
     * remaining strokes, or by clearing when none remain.
     */
    fun undo() {
        if (mDraPenArrayDeque.isNotEmpty()) {
            mBackArrayDeque.push(mDraPenArrayDeque.pop())
            if (mDraPenArrayDeque.isEmpty()) {
                NorteMexNative.glClearAllData()
            } else {
                drawAllData()
            }
        }
        mIWhiteboardStatus?.hasPen(mDraPenArrayDeque.isNotEmpty(), mBackArrayDeque.isNotEmpty())
    }

    /**
     * Empties both histories and the native canvas, and reports that there is nothing to undo or
     * redo.
     */
    fun glClearDataAll() {
        mBackArrayDeque.clear()
        mDraPenArrayDeque.clear()
        NorteMexNative.glClearAllData()
        mIWhiteboardStatus?.hasPen(false, false)
    }

    /**
     * Replays strokes oldest first. The first drawn stroke gets canDrawAll=true, and flush is set
     * when index reaches size-1. Strokes without a brushConfig are skipped and not counted.
     */
    fun drawAllData() {
        if (mDraPenArrayDeque.isNotEmpty()) {
            val it = (mDraPenArrayDeque.descendingIterator())
            var firstFrame = true
            var index = 0
            while (it.hasNext()) {
                val drawPen = it.next()
                drawPen?.let {
                    drawPen.brushConfig?.let {
                        drawBrushInfoConfig(it, firstFrame, index == mDraPenArrayDeque.size - 1)
                        firstFrame = false
                        ++index
                    }
                }
            }
        }
    }

    /**
     * Same replay, but each stroke draws from a copy set to colorInt, so stored colors stay
     * unchanged.
     */
    fun drawPreviewAllData(colorInt: Int) {
        if (mDraPenArrayDeque.isNotEmpty()) {
            val it = (mDraPenArrayDeque.descendingIterator())
            var firstFrame = true
            var index = 0
            while (it.hasNext()) {
                val drawPen = it.next()
                drawPen?.let {
                    drawPen.brushConfig?.let {
                        val brushInfoConfig = it.copy()
                        brushInfoConfig.currColorInt = colorInt
                        drawBrushInfoConfig(brushInfoConfig, firstFrame, index == mDraPenArrayDeque.size - 1)
                        firstFrame = false
                        ++index
                    }
                }
            }
        }
    }

    fun setBrushInfoConfig(currBrushConfig: BrushInfoConfig) {
        mCurrBrushConfig = currBrushConfig
    }

    /**
     * Set by init; told whether there are strokes to undo and to redo.
     */
    private var mIWhiteboardStatus: IWhiteboardStatus? = null

    /**
     * Adds a stroke from the given config. res falls back to the current brush, and width is taken
     * from the current brush (3 if none) and capped at 15, so 20 becomes 15. The config's own
     * width is overwritten.
     */
    fun drawStrokes(config: BrushInfoConfig, canDrawAll: Boolean, flush: Boolean) {
        if (config.res == null) {
            mCurrBrushConfig?.let {
                config.res = (it.res)
            }
        }
        config.brushWidth = mCurrBrushConfig?.brushWidth ?: 3f
        config.brushWidth = if (config.brushWidth > 15) 15f else config.brushWidth
        // The snapshot is built from mCurrDrawPen with this config and pushed as the newest
        // stroke.
        mDraPenArrayDeque.push(mCurrDrawPen.snapshot(config))
        drawBrushInfoConfig(config, canDrawAll, flush)
    }

    /**
     * Draws the given strokes in iterator order, head first, without adding them to history; every
     * stroke is drawn with flush.
     */
    fun drawStrokes(strokes: ArrayDeque<BrushStroke>) {
        val it = (strokes.iterator())
        while (it.hasNext()) {
            val drawPen = it.next()
            drawPen.brushConfig?.let {
                drawBrushInfoConfig(it, false, true)
            }
        }
    }

    /**
     * Preview: strokes with any point inside the circle draw from a copy set to colorInt, and the
     * others draw unchanged; stored configs are not modified.
     */
    fun drawPreviewRangeData(colorInt: Int, center: CirclePoint, radius: Float) {
        if (mDraPenArrayDeque.isNotEmpty()) {
            val it = (mDraPenArrayDeque.descendingIterator())
            var firstFrame = true
            var index = 0
            while (it.hasNext()) {
                val drawPen = it.next()
                drawPen?.let {
                    drawPen.brushConfig?.let {
                        var brushInfoConfig = it.copy()
                        var isInCircle = false
                        // points!! throws if a stored config has no points.
                        val points = it.points!!
                        for (i in 0 until points.size step 2) {
                            val x = points[i]
                            val y = points[i + 1]

                            // convert float to px
                            val floatToPx = Pair(
                                (x + 1) / 2.0f * mInitRectF.width(),
                                (1 - y) / 2.0f * mInitRectF.height()
                            )

                            // Stored points are GL -1..1 and are mapped back with the
                            // untransformed view size, so x=0 maps to half the width and y=1 to
                            // the top. The first hit ends the scan.
                            if (isPointInCircle(
                                    floatToPx.first,
                                    floatToPx.second,
                                    center.x,
                                    center.y,
                                    radius
                                )
                            ) {
                                isInCircle = true
                                break
                            }
                        }
                        if (isInCircle) {
                            brushInfoConfig.currColorInt = colorInt
                        }
                        drawBrushInfoConfig(brushInfoConfig, firstFrame, index == mDraPenArrayDeque.size - 1)
                        firstFrame = false
                        ++index
                    }
                }
            }
        }
    }

    /**
     * Like drawPreviewRangeData, but sets currColorInt on the stored config, so the recolor stays
     * in history and in later replays.
     */
    fun updateDrawRange(colorInt: Int, center: CirclePoint, radius: Float) {
        if (mDraPenArrayDeque.isNotEmpty()) {
            val it = (mDraPenArrayDeque.descendingIterator())
            var firstFrame = true
            var index = 0
            while (it.hasNext()) {
                val drawPen = it.next()
                drawPen?.let {
                    drawPen.brushConfig?.let {
                        val points = it.points!!
                        for (i in 0 until points.size step 2) {
                            val x = points[i]
                            val y = points[i + 1]

                            // convert float to px
                            val floatToPx = Pair(
                                (x + 1) / 2.0f * mInitRectF.width(),
                                (1 - y) / 2.0f * mInitRectF.height()
                            )
                            if (isPointInCircle(
                                    floatToPx.first,
                                    floatToPx.second,
                                    center.x,
                                    center.y,
                                    radius
                                )
                            ) {
                                it.currColorInt = colorInt
                                break
                            }
                        }
                        drawBrushInfoConfig(it, firstFrame, index == mDraPenArrayDeque.size - 1)
                        firstFrame = false
                        ++index
                    }
                }
            }
        }
    }

    /**
     * Sets every stored stroke to colorInt and replays; unlike drawPreviewAllData, the change is
     * kept.
     */
    fun updateAndDrawAllData(colorInt: Int) {
        if (mDraPenArrayDeque.isNotEmpty()) {
            val it = (mDraPenArrayDeque.descendingIterator())
            var firstFrame = true
            var index = 0
            while (it.hasNext()) {
                val drawPen = it.next()
                drawPen?.let {
                    drawPen.brushConfig?.let {
                        it.currColorInt = colorInt
                        drawBrushInfoConfig(it, firstFrame, index == mDraPenArrayDeque.size - 1)
                        firstFrame = false
                        ++index
                    }
                }
            }
        }
    }

    /**
     * Compares squared distances, so no sqrt is needed, and the boundary counts as inside.
     * Example: center (100,100), radius 10 and point (106,108) give 36+64=100 ≤ 100, so the point
     * is inside.
     */
    private fun isPointInCircle(
        x: Float,
        y: Float,
        circleX: Double,
        circleY: Double,
        circleRadius: Float
    ): Boolean {
        return ((x - circleX) * (x - circleX) + (y - circleY) * (y - circleY)) <= (circleRadius * circleRadius)
    }

    /**
     * Sends one stroke's points, texture, width, outType and 0..1 color to glDrawData. A missing
     * res means no texture and a rotation flag of true, unlike init, which uses false. The texture
     * is decoded from resources on every call.
     */
    private fun drawBrushInfoConfig(
        brushInfoConfig: BrushInfoConfig,
        canDrawAll: Boolean,
        flush: Boolean
    ) {
        val alpha = Color.alpha(brushInfoConfig.currColorInt) * 1.0f / 255.0f
        val red = Color.red(brushInfoConfig.currColorInt) * 1.0f / 255.0f
        val green = Color.green(brushInfoConfig.currColorInt) * 1.0f / 255.0f
        val blue = Color.blue(brushInfoConfig.currColorInt) * 1.0f / 255.0f
        val isRotate = brushInfoConfig.res?.isRotate ?: true
        NorteMexNative.glDrawData(
            brushInfoConfig.points,
            brushInfoConfig.vertexCount,
            brushInfoConfig.res?.let { BitmapFactory.decodeResource(resources, it.resBrush) },
            brushInfoConfig.brushWidth,
            brushInfoConfig.outType,
            isRotate,
            alpha,
            red,
            green,
            blue,
            canDrawAll,
            flush
        )
        // After a flush, the current brush is sent again with no points and 0 vertices, so the
        // last settings glDrawData receives are the live brush's rather than the replayed
        // stroke's.
        if (flush) {
            mCurrBrushConfig?.also {
                val currAlpha = Color.alpha(it.currColorInt) * 1.0f / 255.0f
                val currRed = Color.red(it.currColorInt) * 1.0f / 255.0f
                val currGreen = Color.green(it.currColorInt) * 1.0f / 255.0f
                val currBlue = Color.blue(it.currColorInt) * 1.0f / 255.0f
                val currIsRotate = it.res?.isRotate ?: true
                NorteMexNative.glDrawData(
                    null,
                    0,
                    it.res?.let { res -> BitmapFactory.decodeResource(resources, res.resBrush) },
                    it.brushWidth,
                    it.outType,
                    currIsRotate,
                    currAlpha,
                    currRed,
                    currGreen,
                    currBlue,
                    false,
                    flush
                )
            }
        }
    }

    /**
     * Receives whether strokes exist to undo and to redo; called after undo, redo, clear and each
     * committed stroke.
     */
    interface IWhiteboardStatus {
        fun hasPen(hasPen: Boolean, hasBackPen: Boolean)
    }
}
