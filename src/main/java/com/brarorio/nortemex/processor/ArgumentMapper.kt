/*
 * Maps a frame index to frame bytes. Kinds 0 and 1 decode the RGBA frame from the path at that
 * index in a list of style outputs. Any other kind asks a callback for RGBA bytes and passes them
 * to MotionPhotoBuilder.flattenAlpha only when they are long enough. The callback constructor
 * always selects kind 2, while the path-list constructor takes the kind from its caller.
 */
package com.brarorio.nortemex.processor

import app.livephoto.MotionPhotoBuilder

/**
 * 按帧序号取帧数据的 (index)->ByteArray? 映射：kind 0/1 从风格输出文件解码 RGBA，
 * 其余从上游回调取 RGBA，长度足够时交给 MotionPhotoBuilder 处理。
 */
class ArgumentMapper private constructor(
    private val kind: Int,
    private val source: Any,
    private val width: Int,
    private val height: Int
) : Function1<Any?, Any?> {

    constructor(width: Int, height: Int, frameSource: (Int) -> Any?) : this(2, frameSource, width, height)

    constructor(paths: List<String>, width: Int, height: Int, kind: Int) : this(kind, paths, width, height)

    override fun invoke(p1: Any?): Any? {
        // A non-Number argument fails this cast, and for kinds 0 and 1 an index outside the path
        // list throws rather than returning null.
        val index = (p1 as Number).toInt()
        return when (kind) {
            0 -> {
                val paths = source as List<String>
                val idx = index
                run {
                    RandomStyleExporter.decodeRgbaFrame(paths[idx], width, height)
                }
            }
            1 -> {
                val paths = source as List<String>
                val idx = index
                run {
                    // Masking with 0x7ffe clears the lowest bit and caps each side at 32766, so a
                    // 1081x721 frame is decoded as 1080x720.
                    RandomStyleExporter.decodeRgbaFrame(paths[idx], width and 0x7ffe, height and 0x7ffe)
                }
            }
            else -> {
                val callback = source as (Int) -> Any?
                val idx = index
                // The check below needs four bytes per pixel, so a 4x2 frame needs at least 32
                // bytes; a shorter or null array yields null.
                val rgba = callback.invoke(idx) as ByteArray?
                if (rgba == null || rgba.size < width * height * 4) null
                else MotionPhotoBuilder.flattenAlpha(rgba)
            }
        }
    }
}
