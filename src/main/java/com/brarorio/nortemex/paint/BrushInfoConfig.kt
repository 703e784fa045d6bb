package com.brarorio.nortemex.paint

import android.graphics.Bitmap

/**
 * One brush state: texture resource, width, colour and output type (0 pen, 1 eraser). A stored
 * stroke carries its GL points (x, y pairs) and vertexCount; the exports also fill brushBmp and
 * isRotate on copies before handing them to the renderer.
 */
data class BrushInfoConfig(
    @JvmField var res: BrushRes? = null,
    @JvmField var brushWidth: Float = 15f,
    @JvmField var currColorInt: Int = -0x1000000,
    @JvmField var outType: Int = 0,
    @JvmField var points: FloatArray? = null,
    @JvmField var vertexCount: Int = 0,
    @Transient @JvmField var brushBmp: Bitmap? = null,
    @JvmField var isRotate: Boolean = true
)
