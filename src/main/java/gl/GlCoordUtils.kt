package gl

/** Helpers for GL normalised device coordinates. */
object GlCoordUtils {
    /** Keeps a coordinate inside the GL range [-1, 1]. */
    @JvmStatic
    fun normalize(value: Float): Float = value.coerceIn(-1f, 1f)
}
