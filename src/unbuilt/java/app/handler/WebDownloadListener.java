/*
 * Turns a WebView download request into a DownloadManager job. It guesses a file name from the
 * URL, Content-Disposition and MIME type, cleans it with sanitizeFileName, and saves into the
 * app's external Downloads folder. A toast reports success or failure; exceptions are caught,
 * logged with the URL, and shown as the failure toast.
 */
package app.handler;

import android.app.DownloadManager;
import android.net.Uri;
import android.os.Environment;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;

import app.gallery.AppLogger;

import com.brarorio.nortemex.R;
import com.brarorio.nortemex.activity.PaintOnlineWebviewActivity;

public final class WebDownloadListener implements DownloadListener {
    public final PaintOnlineWebviewActivity activity;

    public WebDownloadListener(PaintOnlineWebviewActivity paintOnlineWebviewActivity) {
        this.activity = paintOnlineWebviewActivity;
    }

    @Override
    public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
        int flag = PaintOnlineWebviewActivity.DEFAULT_FLAG;
        PaintOnlineWebviewActivity paintOnlineWebviewActivity = this.activity;
        try {
            DownloadManager downloadManager = (DownloadManager) paintOnlineWebviewActivity.getSystemService("download");
            if (downloadManager == null) {
                paintOnlineWebviewActivity.showToast(R.string.paint_online_save_failed);
                return;
            }
            String sanitizeFileName = PaintOnlineWebviewActivity.sanitizeFileName(URLUtil.guessFileName(url, contentDisposition, mimetype));
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
            // setDestinationInExternalFilesDir targets the app-specific external files directory,
            // not the shared public Downloads folder.
            request.setDestinationInExternalFilesDir(paintOnlineWebviewActivity, Environment.DIRECTORY_DOWNLOADS, sanitizeFileName);
            request.allowScanningByMediaScanner();
            // 1 is VISIBILITY_VISIBLE_NOTIFY_COMPLETED: the notification shows during and after
            // the download.
            request.setNotificationVisibility(1);
            downloadManager.enqueue(request);
            // The success toast means the job was queued, not that the file has finished
            // downloading.
            paintOnlineWebviewActivity.showToast(R.string.paint_online_saved_to_download);
        } catch (Exception e) {
            AppLogger.INSTANCE.f("BOARD", "系统下载任务创建失败: " + url, e);
            paintOnlineWebviewActivity.showToast(R.string.paint_online_save_failed);
        }
    }
}
