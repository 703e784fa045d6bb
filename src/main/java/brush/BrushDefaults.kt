package brush

import com.brarorio.nortemex.R
import com.brarorio.nortemex.paint.BrushInfoConfig
import com.brarorio.nortemex.paint.BrushRes

/**
 * The brush shared by the board, the brush dialog and drafts: one instance, changed in place.
 * Brush ids are the list positions as strings.
 */
object BrushDefaults {
    @JvmStatic
    fun getBrushList(): ArrayList<BrushRes> = arrayListOf(
        BrushRes("0", R.string.brush_name_pen, R.drawable.brush_icon_pen, R.drawable.brush_tex_pen, true),
        BrushRes("1", R.string.brush_name_round, R.drawable.brush_icon_round, R.drawable.brush_tex_round, true),
        BrushRes("2", R.string.brush_name_marker, R.drawable.brush_icon_marker, R.drawable.brush_tex_marker, false),
        BrushRes("3", R.string.brush_name_crayon, R.drawable.brush_icon_crayon, R.drawable.brush_tex_crayon, true)
    )

    @JvmField
    val config: BrushInfoConfig = BrushInfoConfig(res = getBrushList()[1])
}
