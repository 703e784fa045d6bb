/*
 * Thin static helpers over notification channels, job scheduling, configuration and color APIs;
 * each method forwards to one platform call and none keeps state between calls.
 */
package app.compat;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.app.job.JobWorkItem;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.ColorSpace;
import android.os.IBinder;

import androidx.core.app.JobIntentService;

public abstract class SystemCompat {

    /**
     * Notifications must use the same id string to post to this channel.
     */
    public static NotificationChannel createDownloadChannel() {
        // The id and name are fixed, so every call builds a channel with the same id, which is the
        // id notifications must post with.
        return new NotificationChannel("111111", "channel_appdownloader", NotificationManager.IMPORTANCE_DEFAULT);
    }

    public static void disableBadge(NotificationChannel ch) {
        ch.setShowBadge(false);
    }

    public static void disableSound(NotificationChannel ch) {
        // A null sound Uri with null attributes leaves the channel without a sound.
        ch.setSound(null, null);
    }

    public static JobWorkItem createJobWorkItem(Intent intent) {
        return new JobWorkItem(intent);
    }

    public static void enqueueWork(JobScheduler scheduler, JobInfo job, JobWorkItem work) {
        // enqueue adds the work item to the job with this JobInfo's id, so repeated calls queue
        // several items instead of replacing earlier ones.
        scheduler.enqueue(job, work);
    }

    public static void doNothing() {
        return;
    }

    public static void setColorMode(Configuration config, int colorMode) {
        config.colorMode = colorMode;
    }

    public static ColorSpace getSrgbColorSpace() {
        return ColorSpace.get(ColorSpace.Named.SRGB);
    }

    /**
     * Component 0 is red for RGB color models such as sRGB; for a color in another model it is
     * that model's first component.
     */
    public static float getRed(Color color) {
        return color.getComponent(0);
    }

    public static float getGreen(Color color) {
        return color.getComponent(1);
    }

    public static float getBlue(Color color) {
        return color.getComponent(2);
    }
}
