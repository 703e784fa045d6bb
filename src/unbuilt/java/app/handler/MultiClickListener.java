package app.handler;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Toast;

import com.brarorio.nortemex.R;
import com.brarorio.nortemex.activity.MagicSettingActivity;
import com.brarorio.nortemex.gif.GifFactoryActivity;
import com.brarorio.nortemex.gif.GifWorksActivity;
import com.brarorio.nortemex.data.OnlineBoardItem;
import app.gallery.StorageUtils;
import app.ui.DraftAdapter;
import app.ui.HeroViewHolder;
import app.ui.OnItemActionListener;
import livephoto.GifFolderEntry;
import preview.PreviewItem;
import preview.PreviewStatus;

import java.io.File;

/**
 * Multi-branch OnClickListener, dispatching on {@link #kind}:
 * <ul>
 * <li>kind 0 — open an email compose screen to the given address.</li>
 * <li>kind 1 — if the item is completed, pass it to the adapter's callback.</li>
 * <li>kind 2 — open the online board item through the holder's listener.</li>
 * <li>kind 3 — set the GIF factory action and refresh the chips.</li>
 * <li>kind 4 — delete a GIF works folder and reload the list.</li>
 * <li>any other kind — save a GIF to the gallery.</li>
 * </ul>
 */
public final class MultiClickListener implements View.OnClickListener {

    public final int kind;
    public final Object first;
    public final Object second;

    /**
     * first and second are cast per kind, so their types must match the table above or onClick
     * throws ClassCastException.
     */
    public MultiClickListener(int kind, Object first, Object second) {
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
                int i = MagicSettingActivity.zeroCode;
                activity.getClass();
                Intent intent = new Intent("android.intent.action.SENDTO", Uri.parse("mailto:" + email));
                intent.putExtra("android.intent.extra.SUBJECT", activity.getString(R.string.app_name));
                try {
                    activity.startActivity(intent);
                } catch (ActivityNotFoundException unused) {
                    // 0 is Toast.LENGTH_SHORT, as in the other toasts here.
                    Toast.makeText(activity, R.string.about_contact_us_email, 0).show();
                }
            }
            case 1 -> {
                // Only a completed item fires the adapter's callback.
                DraftAdapter adapter = (DraftAdapter) second;
                PreviewItem item = (PreviewItem) first;
                // Items in any other status are ignored without feedback.
                if (item.status == PreviewStatus.COMPLETED) {
                    ((j5.l_2) adapter.host).invoke(item);
                }
            }
            case 2 -> {
                // Hand the clicked item to the listener, if both are present.
                HeroViewHolder vh = (HeroViewHolder) first;
                OnlineBoardItem info = (OnlineBoardItem) second;
                // The listener is read at click time, so one cleared after binding is skipped.
                Object listener = vh.listenerRef.c;
                if (listener != null && info != null) {
                    ((OnItemActionListener) listener).onOpen(info);
                }
            }
            case 3 -> {
                // Set the action and refresh the chips.
                GifFactoryActivity activity = (GifFactoryActivity) first;
                String a = (String) second;
                int i = GifFactoryActivity.ZERO;
                k5.g.e("this$0", activity);
                k5.g.e("$name", a);
                activity.action = a;
                activity.refreshActionChips();
            }
            case 4 -> {
                // Delete the folder, reload the list and confirm with a toast.
                GifFolderEntry folder = (GifFolderEntry) first;
                GifWorksActivity activity = (GifWorksActivity) second;
                int i = GifWorksActivity.zeroCode;
                // The folder is removed before the reload so the refreshed list no longer contains
                // it.
                h5.k_2.m0(folder.dir);
                activity.reloadWorks();
                String deleted = activity.getString(R.string.gf_works_deleted);
                k5.g.d("getString(...)", deleted);
                Toast.makeText(activity, deleted, 0).show();
            }
            default -> {
                // Copy the GIF to a timestamped file in the DCIM folder and add it to the gallery;
                // the toast reports success or failure.
                GifWorksActivity activity = (GifWorksActivity) first;
                File f = (File) second;
                int i = GifWorksActivity.zeroCode;
                k5.g.e("$f", f);
                // Stays the failure message unless the copy and the media scan both finish; any
                // Throwable from them only changes the toast and is not rethrown.
                int message = R.string.gf_save_fail;
                try {
                    // The millisecond timestamp gives each save its own file name.
                    File out = new File(StorageUtils.getDcimPath(activity), "GifFactory_" + System.currentTimeMillis() + ".gif");
                    h5.k_2.l0(f, out);
                    StorageUtils.scanMediaFile(activity, out);
                    message = R.string.gf_saved;
                } catch (Throwable ignore) {
                }
                String s = activity.getString(message);
                k5.g.d("getString(...)", s);
                Toast.makeText(activity, s, 0).show();
            }
        }
    }
}
