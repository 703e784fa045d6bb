/*
 * Callback for one upload step. A true result bumps the shared ok counter, then uploadNext is
 * always called for the next card, with i passed through unchanged.
 */
package app.livephoto

import com.brarorio.nortemex.gif.GifFactoryActivity
import java.io.File
import kotlin.jvm.internal.Ref

/**
 * 成功时计数，然后继续处理下一个文件。
 */
internal class CountingBooleanCallback(private val activity: GifFactoryActivity, private val mimeType: String, private val cards: List<File>, private val ok: Ref.IntRef, private val i: Ref.IntRef) : (Boolean) -> Unit {

    override fun invoke(p1: Boolean) {
        if (p1) ok.element++
        GifFactoryActivity.uploadNext(activity, mimeType, cards, i, ok)
    }
}
