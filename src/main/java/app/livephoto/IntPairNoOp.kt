package app.livephoto

/** 不做任何处理的 (Int, Int) 回调。 */
internal object IntPairNoOp {
    /**
     * Ignores both Int arguments; one shared instance serves every caller.
     */
    val instance: (Int, Int) -> Unit = { _, _ -> }
}
