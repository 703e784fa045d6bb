package util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import background.BackgroundConfigStore
import background.BackgroundType
import kotlin.math.abs
import kotlin.math.ln
import kotlin.math.sqrt

/** Small helpers of the drawing board. */
object Closeables {

    /**
     * Arc length from 0 to [t] of a quadratic Bezier whose squared speed is a*u^2 + b*u + c,
     * i.e. the integral of sqrt(a*u^2 + b*u + c) over [0, t].
     */
    @JvmStatic
    fun bezierLength(t: Double, a: Double, b: Double, c: Double): Double {
        if (a > 1e-9) {
            val sa = sqrt(a)
            val sc = sqrt(c)
            val st = sqrt(maxOf(0.0, a * t * t + b * t + c))
            val head = ((2 * a * t + b) * st - b * sc) / (4 * a)
            val num = 2 * a * t + b + 2 * sa * st
            val den = b + 2 * sa * sc
            if (num > 0 && den > 0) {
                val result = head + (4 * a * c - b * b) / (8 * a * sa) * ln(num / den)
                if (result.isFinite()) return result
            }
            return simpson(t, a, b, c)
        }
        // a == 0 means a straight segment at constant speed (b is 0 then as well).
        return if (abs(b) < 1e-9) t * sqrt(maxOf(0.0, c)) else simpson(t, a, b, c)
    }

    private fun simpson(t: Double, a: Double, b: Double, c: Double): Double {
        val n = 32
        val h = t / n
        var sum = 0.0
        for (i in 0..n) {
            val u = i * h
            val f = sqrt(maxOf(0.0, a * u * u + b * u + c))
            sum += f * when (i) {
                0, n -> 1.0
                else -> if (i % 2 == 1) 4.0 else 2.0
            }
        }
        return sum * h / 3
    }

    /**
     * The stored background picture for the renderer's start, or null when the board background is
     * a colour or the picture can't be read. The path may be a plain file path or a file/content URI.
     */
    @JvmStatic
    fun loadBackground(context: Context): Bitmap? {
        val config = BackgroundConfigStore.config
        val path = config.currImgPath
        if (config.currType != BackgroundType.ImageCenter || path.isNullOrEmpty()) return null
        return try {
            if (path.contains("://")) {
                context.contentResolver.openInputStream(Uri.parse(path))?.use { BitmapFactory.decodeStream(it) }
            } else {
                BitmapFactory.decodeFile(path)
            }
        } catch (e: Exception) {
            null
        }
    }
}
