package update

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.core.app.NotificationCompat
import com.brarorio.nortemex.R
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient

internal object UpdateNotifier {
    const val NOTIF_ID = 23041
    const val CHANNEL_ID = "nortemex_update"
    private const val AUTO_DISMISS_MS = 5000L

    val mainHandler = Handler(Looper.getMainLooper())

    val httpClient: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(0, TimeUnit.MILLISECONDS)
        .callTimeout(0, TimeUnit.MILLISECONDS)
        .build()

    @Volatile var shown = false

    /**
     * Posts the update status notification; [progress] in 0..100 shows a progress bar.
     * Finished (non-ongoing) notifications are cancelled after [AUTO_DISMISS_MS].
     */
    fun showNotification(ctx: Context, text: String, ongoing: Boolean, progress: Int) {
        val icon = if (ongoing) android.R.drawable.stat_sys_download else android.R.drawable.stat_sys_download_done
        try {
            val builder = NotificationCompat.Builder(ctx, CHANNEL_ID)
                .setSmallIcon(icon)
                .setContentTitle(ctx.getString(R.string.update_title))
                .setContentText(text)
                .setOngoing(ongoing)
                .setSilent(true)
            if (progress in 0..100) {
                builder.setProgress(100, progress, false)
            }
            val notification: Notification = builder
                .setAutoCancel(!ongoing)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .build()
            val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            nm.notify(NOTIF_ID, notification)
            if (!ongoing) {
                mainHandler.postDelayed({ nm.cancel(NOTIF_ID) }, AUTO_DISMISS_MS)
            }
        } catch (t: Throwable) {
            t.printStackTrace()
        }
    }
}
