/*
 * Starts a card upload run. Fresh index and success counters, both at zero, are shared through
 * uploadNext with CountingBooleanCallback for the rest of the run.
 */
package app.livephoto

import com.brarorio.nortemex.gif.GifFactoryActivity
import java.io.File
import kotlin.jvm.internal.Ref

/**
 * 以新的计数器从头开始依次调用 uploadNext。
 */
internal class GifWorkAction(private val activity: GifFactoryActivity, private val cards: List<File>, private val mimeType: String) : () -> Unit {

    override fun invoke() {
        val i = Ref.IntRef()
        val ok = Ref.IntRef()
        GifFactoryActivity.uploadNext(activity, mimeType, cards, i, ok)
    }
}
