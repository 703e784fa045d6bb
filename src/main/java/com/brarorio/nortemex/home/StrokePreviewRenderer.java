package com.brarorio.nortemex.home;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import androidx.annotation.NonNull;

import com.brarorio.nortemex.paint.BrushInfoConfig;

import java.util.List;

/**
 * Renders {@link BrushInfoConfig} strokes onto a copy of a source {@link Bitmap}.
 *
 * <h3>Drawing model</h3>
 * Single-stroke polyline: one {@link Path} per stroke, one {@link Paint}({@code STROKE}) reused
 * across strokes (only {@code .setColor} / {@code .setStrokeWidth} change between calls).
 * Stroke colour comes from {@link BrushInfoConfig#currColorInt}.
 */
public final class StrokePreviewRenderer {

    public static final StrokePreviewRenderer INSTANCE = new StrokePreviewRenderer();

    private StrokePreviewRenderer() {}

    /**
     * Draw the given {@code strokes} on top of a copy of {@code source}, returning a new
     * mutable {@link Bitmap} with the same dimensions as {@code source}.
     *
     * @param source  Background bitmap to copy and draw strokes onto.  Not mutated.
     * @param strokes Ordered list of strokes to replay.  An empty list returns a plain copy.
     * @return A new, mutable bitmap with strokes rendered; same size as {@code source}.
     */
    @NonNull
    public final Bitmap render(@NonNull Bitmap source, @NonNull List<BrushInfoConfig> strokes) {
        // Canvas needs a mutable bitmap, so the strokes are drawn on an ARGB_8888 copy and source
        // stays unchanged.
        Bitmap result = source.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(result);

        // One Paint serves every stroke, so each stroke must set its own colour and width before
        // drawing.
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);

        for (BrushInfoConfig stroke : strokes) {
            float[] points = stroke.points;
            // Points are interleaved x,y pairs: 3 vertices need at least 6 floats. Floats beyond
            // vertexCount * 2 are ignored, and fewer than 2 vertices cannot form a line.
            if (points == null || stroke.vertexCount < 2 || points.length < stroke.vertexCount * 2) {
                continue; // defensive: skip malformed stroke
            }
            paint.setColor(stroke.currColorInt);
            // fall back to a 2px stroke for tiny or unset widths
            paint.setStrokeWidth(stroke.brushWidth > 0.5f ? stroke.brushWidth : 2f);

            // A fresh Path per stroke keeps the strokes from joining into one line.
            Path path = new Path();
            path.moveTo(points[0], points[1]);
            // Vertex 0 was the moveTo, so the loop starts at 1. Vertex 2, for example, reads
            // points[4] and points[5].
            for (int i = 1; i < stroke.vertexCount; i++) {
                path.lineTo(points[i * 2], points[i * 2 + 1]);
            }
            canvas.drawPath(path, paint);
        }

        return result;
    }
}
