/*
 * Handles the positive button of the update dialog by dismissing it, making sure the quiet update
 * notification channel exists, and asking for notification permission on API 33+. It then shows an
 * ongoing notification at 0% and starts a MultiActionRunnable on a new thread with the download
 * URL and the target APK file. The permission request is not awaited, so the download starts
 * whether or not it is granted.
 */
package update

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.DialogInterface
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import com.brarorio.nortemex.R
import com.brarorio.nortemex.data.MultiActionRunnable
import com.brarorio.nortemex.home.HomeActivity
import java.io.File

internal class DownloadClickListener(
    private val activity: HomeActivity,
    private val versionName: String,
    private val downloadUrl: String,
) : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
        val handler = UpdateNotifier.mainHandler
        val ctx: Context = activity.applicationContext
        // Ensure the low-importance update channel exists (O+).
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // The channel is created only when missing, so repeated clicks reuse the existing one.
            if (nm.getNotificationChannel(UpdateNotifier.CHANNEL_ID) == null) {
                val ch = NotificationChannel(
                    UpdateNotifier.CHANNEL_ID,
                    ctx.getString(R.string.update_channel_name),
                    NotificationManager.IMPORTANCE_MIN
                )
                // The badge, sound and vibration are all turned off so repeated progress updates
                // stay quiet.
                ch.setShowBadge(false)
                ch.setSound(null, null)
                ch.enableVibration(false)
                nm.createNotificationChannel(ch)
            }
        }
        // POST_NOTIFICATIONS (API 33+) — ask so download progress is visible.
        if (android.os.Build.VERSION.SDK_INT >= 33 &&
            ContextCompat.checkSelfPermission(activity, Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED
        ) {
            // Any exception from the request is swallowed, so the download below still starts.
            runCatching {
                activity.requestPermissions(
                    arrayOf(Manifest.permission.POST_NOTIFICATIONS),
                    81
                )
            }
        }
        // Falls back to app-internal storage when external storage is unavailable and the call
        // returns null.
        val dir = ctx.getExternalFilesDir(android.os.Environment.DIRECTORY_DOWNLOADS) ?: ctx.filesDir
        // A versionName of "2.1" gives "nortemex-2.1-update.apk"; an empty one gives
        // "nortemex-update.apk".
        val out = File(dir, "nortemex-${if (versionName.isNotEmpty()) "$versionName-" else ""}update.apk")
        UpdateNotifier.showNotification(ctx, ctx.getString(R.string.update_notify_downloading), true, 0)
        Thread(MultiActionRunnable(downloadUrl, out, ctx, 10)).start()
    }
}
