/*
 * Draws each stroke as an anti-aliased, round-capped polyline in its own color and width onto an
 * ARGB_8888 copy, leaving the source bitmap unchanged.
 */
package com.brarorio.nortemex.home

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import com.brarorio.nortemex.paint.BrushInfoConfig

/**
 * 在源图的可变副本上叠加笔迹预览：把每条笔迹画进图里并返回新图。
 */
object StrokePreviewRenderer {

    fun render(source: Bitmap, strokes: List<BrushInfoConfig>): Bitmap {
        val out = source.copy(Bitmap.Config.ARGB_8888, true)
        val canvas = Canvas(out)
        val pen = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeCap = Paint.Cap.ROUND
            strokeJoin = Paint.Join.ROUND
        }
        for (stroke in strokes) {
            val pts = stroke.points ?: continue
            val count = stroke.vertexCount
            // Points are flat x,y pairs, so count vertices need 2×count floats; for example, count
            // 3 reads pts[0..5]. Strokes with fewer than two vertices or too few floats are
            // skipped.
            if (count < 2 || pts.size < count * 2) continue
            pen.color = stroke.currColorInt
            // Widths of 0.5 or less fall back to 2 pixels.
            pen.strokeWidth = if (stroke.brushWidth > 0.5f) stroke.brushWidth else 2f
            val path = Path().apply {
                moveTo(pts[0], pts[1])
                for (i in 1 until count) {
                    lineTo(pts[i * 2], pts[i * 2 + 1])
                }
            }
            canvas.drawPath(path, pen)
        }
        return out
    }
}
