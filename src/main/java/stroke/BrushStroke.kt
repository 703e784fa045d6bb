package stroke

import android.graphics.PointF
import com.brarorio.nortemex.paint.BrushInfoConfig

/**
 * A pen stroke. While drawing, WhiteboardTextureView reuses one instance for the smoothing state
 * and collects the GL points; snapshot() stores a finished stroke with its own copy of the brush
 * and the points, which glDrawData replays.
 */
class BrushStroke {
    @Transient @JvmField var touchSlop: Int = 0
    @Transient @JvmField val startPoint = PointF()
    @Transient @JvmField val downPoint = PointF()
    @Transient @JvmField val endPoint = PointF()
    @Transient @JvmField val controlPoint = PointF()
    @Transient @JvmField val lastPoint = PointF()
    @Transient @JvmField val currentPoint = PointF()
    @Transient @JvmField var moved: Boolean = false
    @Transient @JvmField val segmentPoints = ArrayList<Float>()
    @Transient @JvmField val points = ArrayList<Float>()
    @JvmField var brushConfig: BrushInfoConfig? = null

    /** Same as brushConfig; the export code names it so. */
    val brushInfo: BrushInfoConfig?
        get() = brushConfig

    /** A stored stroke: a copy of [config] holding this stroke's points. */
    fun snapshot(config: BrushInfoConfig): BrushStroke {
        val stroke = BrushStroke()
        // A config replayed without live points (drawStrokes) keeps the points it carries.
        if (points.isEmpty()) {
            stroke.brushConfig = config.copy()
        } else {
            val data = points.toFloatArray()
            stroke.brushConfig = config.copy(points = data, vertexCount = data.size / 2)
        }
        return stroke
    }
}
