package app.nortemex.handler;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Toast;

import com.brarorio.nortemex.R;
import com.brarorio.nortemex.activity.MagicSettingActivity;
import com.brarorio.nortemex.gif.GifWorksActivity;
import com.brarorio.nortemex.data.PaintOnlineInfo;
import app.core.StorageUtil;
import app.livephoto.CacheEntry;
import kotlin.io.FilesKt;
import paint.ui.ItemActionListener;
import paint.ui.OnlineSectionViewHolder;

import java.io.File;

/**
 * Multi-branch OnClickListener, dispatching on {@link #kind}:
 * <ul>
 * <li>kind 0 — open an email compose screen to the given address.</li>
 * <li>kind 2 — open the online board item through the holder's listener.</li>
 * <li>kind 4 — delete a GIF works folder and reload the list.</li>
 * <li>any other kind — save a GIF to the gallery.</li>
 * </ul>
 */
public final class ContactClickListener implements View.OnClickListener {

    public final int kind;
    public final Object first;
    public final Object second;

    /**
     * first and second are cast per kind, so their types must match the table above or onClick
     * throws ClassCastException.
     */
    public ContactClickListener(int kind, Object first, Object second) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    public void onClick(View view) {
        switch (kind) {
            case 0 -> {
                // Build an ACTION_SENDTO mailto intent; show a toast when no mail app exists.
                MagicSettingActivity activity = (MagicSettingActivity) first;
                String email = (String) second;
                activity.getClass();
                Intent intent = new Intent("android.intent.action.SENDTO", Uri.parse("mailto:" + email));
                intent.putExtra("android.intent.extra.SUBJECT", activity.getString(R.string.app_name));
                try {
                    activity.startActivity(intent);
                } catch (ActivityNotFoundException unused) {
                    Toast.makeText(activity, R.string.about_contact_us_email, Toast.LENGTH_SHORT).show();
                }
            }
            case 2 -> {
                // Hand the clicked item to the listener, if both are present.
                OnlineSectionViewHolder vh = (OnlineSectionViewHolder) first;
                PaintOnlineInfo info = (PaintOnlineInfo) second;
                // The listener is read at click time, so one cleared after binding is skipped.
                Object listener = vh.adapter.listener;
                if (listener != null && info != null) {
                    ((ItemActionListener) listener).onOpen(info);
                }
            }
            case 4 -> {
                // Delete the folder, reload the list and confirm with a toast.
                CacheEntry folder = (CacheEntry) first;
                GifWorksActivity activity = (GifWorksActivity) second;
                // The folder is removed before the reload so the refreshed list no longer contains
                // it.
                FilesKt.deleteRecursively(folder.dir);
                activity.loadGifWorks();
                String deleted = activity.getString(R.string.gf_works_deleted);
                Toast.makeText(activity, deleted, Toast.LENGTH_SHORT).show();
            }
            default -> {
                // Copy the GIF to a timestamped file in the DCIM folder and add it to the gallery;
                // the toast reports success or failure.
                GifWorksActivity activity = (GifWorksActivity) first;
                File f = (File) second;
                // Stays the failure message unless the copy and the media scan both finish; any
                // Throwable from them only changes the toast and is not rethrown.
                int message = R.string.gf_save_fail;
                try {
                    // The millisecond timestamp gives each save its own file name.
                    File out = new File(StorageUtil.getDcimPath(activity), "GifFactory_" + System.currentTimeMillis() + ".gif");
                    FilesKt.copyTo(f, out, false, 8192);
                    StorageUtil.scanFile(activity, out);
                    message = R.string.gf_saved;
                } catch (Throwable ignore) {
                }
                String s = activity.getString(message);
                Toast.makeText(activity, s, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
