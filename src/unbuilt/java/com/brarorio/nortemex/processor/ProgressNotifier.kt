/*
 * Runnable that reports progress as finished by passing the frame list size as both current and
 * total; both kind branches make the same call, so kind does not change what is reported.
 */
package com.brarorio.nortemex.processor

/**
 * 进度回调的 Runnable 包装：以帧总数作为当前进度与总进度通知监听器。
 */
class ProgressNotifier(
    private val listener: EffectProgressListener,
    private val expandedFrames: List<ByteArray>,
    private val kind: Int
) : Runnable {
    override fun run() {
        if (kind == 0) {
            listener.onProgress(expandedFrames.size, expandedFrames.size)
        } else {
            listener.onProgress(expandedFrames.size, expandedFrames.size)
        }
    }
}
