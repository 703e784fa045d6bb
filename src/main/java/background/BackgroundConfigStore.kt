package background

import android.graphics.Color
import com.brarorio.nortemex.paint.BackgroundInfoConfig

/**
 * The board background shared by the board, drafts and the screens that hand it a picture: one
 * instance, changed in place.
 */
object BackgroundConfigStore {
    @JvmField
    val config: BackgroundInfoConfig = BackgroundInfoConfig(Color.WHITE, null, BackgroundType.ColorFill, 1f)

    /** Copies [info] into the shared config. */
    @JvmStatic
    fun save(info: BackgroundInfoConfig) {
        config.currColorInt = info.currColorInt
        config.currImgPath = info.currImgPath
        config.currType = info.currType
        config.bgAlpha = info.bgAlpha
    }
}
