/*
 * Turns a download started inside the WebView into a system DownloadManager request saved under
 * the app's external files Downloads directory. The file name is guessed from the URL,
 * Content-Disposition and MIME type, then passed through the activity's sanitizer. A toast reports
 * success once the request is queued; a missing service or any exception gives the failure toast
 * instead.
 */
package app.nortemex.handler;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;

import com.brarorio.nortemex.R;
import com.brarorio.nortemex.activity.PaintOnlineWebviewActivity;

import app.core.DebugLogger;

/**
 * 把 WebView 发起的下载交给系统下载管理器，并提示保存结果。
 */
public final class DownloadHandler implements DownloadListener {

    public final PaintOnlineWebviewActivity activity;

    public DownloadHandler(PaintOnlineWebviewActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
        // 转交系统下载管理器，文件保存到应用外部文件目录下的 Downloads。
        try {
            DownloadManager manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
            // getSystemService can return null for this service; the method shows the failure
            // toast and queues nothing.
            if (manager == null) {
                activity.showToast(R.string.paint_online_save_failed);
                return;
            }
            // URLUtil.guessFileName falls back to the URL and MIME type when Content-Disposition
            // has no name; sanitizing afterwards keeps the result usable as a path segment.
            String fileName = PaintOnlineWebviewActivity.sanitizeFileName(
                    URLUtil.guessFileName(url, contentDisposition, mimeType));
            // DownloadManager.Request throws IllegalArgumentException for URLs that are not http
            // or https, for example data: or blob: links, which the catch turns into the failure
            // toast.
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
            request.setDestinationInExternalFilesDir(activity, Environment.DIRECTORY_DOWNLOADS, fileName);
            request.allowScanningByMediaScanner();
            // Keeps the system notification visible while downloading and after it completes.
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            manager.enqueue(request);
            // Shown once the request is queued, before the file has been fetched, so it does not
            // mean the download finished.
            activity.showToast(R.string.paint_online_saved_to_download);
        } catch (Exception e) {
            DebugLogger.INSTANCE.logException("BOARD", "系统下载任务创建失败: " + url, e);
            activity.showToast(R.string.paint_online_save_failed);
        }
    }

}
