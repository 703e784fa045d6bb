/*
 * Turns each stroke's brush data into render segments. It then passes them, with GIF settings read
 * from app_runtime_Preferences, to the native renderer, which writes the file at outputPath. A
 * stroke without brushInfo is skipped. Each segment is a copy that carries its own decoded brush
 * bitmap and rotate flag; the flag defaults to rotate when no brush resource is set.
 */
package app.livephoto

import android.content.Context
import android.graphics.BitmapFactory
import stroke.BrushStroke
import app.reward.Entitlement
import com.brarorio.nortemex.NorteMexNative
import com.brarorio.nortemex.gif.FrameProgressListener
import com.brarorio.nortemex.paint.BrushInfoConfig
import java.util.ArrayDeque
import app.nortemex.handler.ProgressCallback
import kotlin.math.max
import kotlin.math.min

/**
 * 把涂鸦笔迹逐帧渲染为一张 GIF（经 `NorteMexNative.glDrawDataList`）。
 */
object GifFrameBuilder {

    /**
     * 将涂鸦笔迹逐帧渲染为 GIF。
     *
     * @param outputPath     输出 GIF 路径
     * @param revePenStrokes 涂鸦笔迹
     * @param context        用于加载笔刷位图与读取 GIF 设置
     * @param listener       进度回调
     */
    @JvmStatic
    fun buildGifFrames(outputPath: String, revePenStrokes: ArrayDeque<BrushStroke>, context: Context, listener: ProgressCallback) {
        val list = ArrayList<BrushInfoConfig>()
        var action_index = 0
        for (action in revePenStrokes.asIterable()) {
            val brushdata = action.brushInfo
            if (brushdata != null) {
                // 顶点过多时拆成多段（最多 40 段），余下的顶点单独成段
                if (brushdata.vertexCount > 200) {
                    // Example: 9001 vertices gives min(45, 40) = 40 segments of 225 vertices. The
                    // leftover 9001 % 225 = 1 vertex becomes a forty-first segment.
                    val runcount = min((brushdata.vertexCount / 200), 40)
                    val cutnum = brushdata.vertexCount / runcount
                    for (index in 0 until runcount) {
                        val base = brushdata.copy()
                        // The points array holds two entries per vertex, so segment index covers
                        // entries index*cutnum*2 up to (index+1)*cutnum*2.
                        base.points = brushdata.points?.copyOfRange(index * cutnum * 2, (index + 1) * cutnum * 2)
                        base.vertexCount = cutnum
                        // Every segment decodes its own bitmap from the brush resource, even when
                        // several segments come from one stroke.
                        base.brushBmp = brushdata.res?.let { BitmapFactory.decodeResource(context.resources, it.resBrush) }
                        base.isRotate = brushdata.res?.isRotate ?: true
                        list.add(base)
                    }
                    if (brushdata.vertexCount % cutnum > 0) {
                        val base = brushdata.copy()
                        base.points = brushdata.points?.copyOfRange(runcount * cutnum * 2, brushdata.vertexCount * 2)
                        base.vertexCount = brushdata.vertexCount % cutnum
                        base.brushBmp = brushdata.res?.let { BitmapFactory.decodeResource(context.resources, it.resBrush) }
                        base.isRotate = brushdata.res?.isRotate ?: true
                        list.add(base)
                    }
                } else {
                    val base = brushdata.copy()
                    base.brushBmp = brushdata.res?.let { BitmapFactory.decodeResource(context.resources, it.resBrush) }
                    base.isRotate = brushdata.res?.isRotate ?: true
                    list.add(base)
                }
            }
            action_index++
        }
        // The listener receives the total segment count along with the caller's callback.
        val progressCallback = FrameProgressListener(listener, list.size)
        val quality = context.getSharedPreferences("app_runtime_Preferences", Context.MODE_PRIVATE).getInt("gif_quality", 2)// 质量
        val rate = context.getSharedPreferences("app_runtime_Preferences", Context.MODE_PRIVATE).getInt("gif_ratio", 4) // 比例
        // Without HD export, the ratio is raised to at least 4. A stored ratio of 2 gives 0.5 with
        // HD but 0.25 without; the default of 4 gives 0.25 either way.
        val sacle = 1f / (if (Entitlement.hasHdExport(context)) rate else max(rate, 4))
        // The default speed of 91 gives 200 - 182 = 18. A stored speed of 100 or more gives zero
        // or less, which is clamped to 1.
        val speedInt = 200 - (context.getSharedPreferences("app_runtime_Preferences", Context.MODE_PRIVATE).getInt("gif_speed", 91) * 2)// 速度
        val speed = if (speedInt <= 0) 1 else speedInt
        val isTransparent = context.getSharedPreferences("app_runtime_Preferences", Context.MODE_PRIVATE).getInt("gif_background", 0)// 背景
        val datas = list.toTypedArray()
        NorteMexNative.glDrawDataList(outputPath, quality, speed, sacle, isTransparent, datas, progressCallback)
    }
}
