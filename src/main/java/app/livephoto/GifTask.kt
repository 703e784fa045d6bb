/*
 * Small task dispatched by action. Actions 0 and 1 both call readCustomInput, and action 2 runs
 * generation on the calling thread. Any other action returns the instance unchanged.
 */
package app.livephoto

import app.core.DebugLogger
import app.core.DispatchTask
import com.brarorio.nortemex.R
import com.brarorio.nortemex.gif.GifFactoryActivity
import com.brarorio.nortemex.processor.ProcessResult

/**
 * 按 action 分发：0/1=读取自定义输入；2=生成结果（出错时给出通用失败结果）并回主线程处理；其余=返回传入对象。
 */
internal class GifTask(private val action: Int, private val instance: Any?) : () -> Any? {

    override fun invoke(): Any? {
        when (action) {
            0 -> {
                val activity = instance as GifFactoryActivity
                activity.readCustomInput()
                return Unit
            }
            1 -> {
                val activity = instance as GifFactoryActivity
                activity.readCustomInput()
                return Unit
            }
            2 -> {
                val activity = instance as GifFactoryActivity
                // Any Throwable, errors included, is logged and turned into a failed ProcessResult
                // with the generic message, so the dispatch below happens on every path.
                val result = try {
                    // 卡片模式与其他模式分别生成
                    if (activity.galleryMode == "card") GifFactoryActivity.generateCard(activity) else GifFactoryActivity.generateCaptions(activity)
                } catch (fault: Throwable) {
                    DebugLogger.writeLog("GifFactory", "work 线程异常 ${fault.javaClass.simpleName}: ${fault.message}")
                    ProcessResult(false, null, activity.getString(R.string.gf_fail_generic))
                }
                // Handling the result touches views, so it is posted to the main thread through
                // runOnUiThread.
                activity.runOnUiThread(DispatchTask(17, result, activity))
                return Unit
            }
            else -> return instance
        }
    }
}
