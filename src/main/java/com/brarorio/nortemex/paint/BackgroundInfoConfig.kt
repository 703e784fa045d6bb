/*
 * Mutable background state whose defaults give an opaque white color fill, while the image path
 * must be passed.
 */
package com.brarorio.nortemex.paint

import android.graphics.Color
import background.BackgroundType

data class BackgroundInfoConfig(
    var currColorInt: Int = Color.WHITE,
    var currImgPath: String?,
    var currType: BackgroundType = BackgroundType.ColorFill,
    var bgAlpha: Float = 1f){
}
