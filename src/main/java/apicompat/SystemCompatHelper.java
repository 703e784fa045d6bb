package apicompat;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Build;

import androidx.annotation.RequiresApi;

import java.io.IOException;
import java.nio.file.CopyOption;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Calls that exist only from API 26 on, kept here so their callers load on older systems.
 */
@RequiresApi(Build.VERSION_CODES.O)
public final class SystemCompatHelper {
    /** Id of the floating window service's notification channel (FloatingWindowService posts to it). */
    public static final String CHANNEL_ID = "NorteMex";

    private SystemCompatHelper() {
    }

    public static NotificationChannel createNotificationChannel(String name) {
        return new NotificationChannel(CHANNEL_ID, name, NotificationManager.IMPORTANCE_LOW);
    }

    public static Path copyFile(Path source, Path target, CopyOption[] options) throws IOException {
        return Files.copy(source, target, options);
    }
}
