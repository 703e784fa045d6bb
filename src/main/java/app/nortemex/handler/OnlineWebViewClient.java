/*
 * Reacts to page load and load-error callbacks for the online board WebView. On a clean finish it
 * hides the error mask, updates status and banner, reports usage, injects three JavaScript
 * snippets, and schedules a snapshot on the activity's BoardSnapshotUploader. Both error overloads
 * handle only failures of the page itself, set the activity's loaded flag, show the error mask and
 * report a failed use. onPageFinished still runs after such an error, so it reads the flag to keep
 * the mask instead of clearing it. The retry button in ToolbarClickListener resets the flag before
 * loading again.
 */
package app.nortemex.handler;

import android.os.Handler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.brarorio.nortemex.activity.PaintOnlineWebviewActivity;

import publish.BoardSnapshotUploader;

import com.brarorio.nortemex.data.TaskRunnable;

/**
 * WebView 页面生命周期回调处理器，通知 Activity 更新界面状态并安排快照任务。
 */
public final class OnlineWebViewClient extends WebViewClient {

    public final PaintOnlineWebviewActivity activity;

    public OnlineWebViewClient(PaintOnlineWebviewActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        // 页面加载结束：记录当前地址；此前加载出错则保持错误遮罩。
        activity.boardUrl = view.getUrl();
        // The loaded flag is set only by the error callbacks here and cleared by retry, so true
        // means the last load failed; injection and snapshot scheduling are skipped.
        if (activity.loaded) {
            activity.setErrorVisible(true);
            return;
        }
        activity.setErrorVisible(false);
        activity.updateStatusAndBanner();
        PaintOnlineWebviewActivity.reportBoardUsage(activity, true);

        // JS 垫片：拦截带 download 属性的链接点击，把 data:/blob: 内容以 base64 交给 MP_BOARD.saveFile()。
        view.evaluateJavascript("(function(){  if (window.__mpBoardShim) return; window.__mpBoardShim = true;  var kept = {}, keptKeys = [];  var origCreate = URL.createObjectURL;  URL.createObjectURL = function(obj){    var u = origCreate.call(URL, obj);    try {      kept[u] = obj; keptKeys.push(u);      while (keptKeys.length > 8) { delete kept[keptKeys.shift()]; }    } catch (e) {}    return u;  };  var origClick = HTMLAnchorElement.prototype.click;  function readBlob(blob, name){    var fr = new FileReader();    fr.onloadend = function(){      var d = '' + fr.result, k = d.indexOf(',');      if (k > 0 && window.MP_BOARD) window.MP_BOARD.saveFile(name, d.substring(k + 1));    };    fr.readAsDataURL(blob);  }  function take(anchor){    try {      if (!anchor.hasAttribute('download')) return false;      var href = anchor.getAttribute('href') || '';      var name = anchor.getAttribute('download') || 'board.svg';      if (href.indexOf('data:') === 0) {        var i = href.indexOf(',');        if (i > 0 && window.MP_BOARD) window.MP_BOARD.saveFile(name, href.substring(i + 1));        return true;      }      if (href.indexOf('blob:') !== 0) return false;      if (kept[href]) { readBlob(kept[href], name); return true; }      var xhr = new XMLHttpRequest();      xhr.open('GET', href, true); xhr.responseType = 'blob';      xhr.onload = function(){ readBlob(xhr.response, name); };      xhr.send();      return true;    } catch (e) { return false; }  }  HTMLAnchorElement.prototype.click = function(){    if (take(this)) return; return origClick.apply(this, arguments);  };  var origDispatch = EventTarget.prototype.dispatchEvent;  EventTarget.prototype.dispatchEvent = function(evt){    try {      if (evt && evt.type === 'click' && this instanceof HTMLAnchorElement && take(this)) return true;    } catch (e) {}    return origDispatch.apply(this, arguments);  };})();",
                null);

        // 白板工具栏定制：隐藏图标位于 download/ 或 zoom/ 下的工具，并阻止切换到这些工具。
        view.evaluateJavascript("(function(){  if (window.__mpBoardUi) return; window.__mpBoardUi = true;  var BLOCK_RE = /\\/(download|zoom)\\/[^\\/]+\\.(svg|png)$/i;  function iconSrc(li){    var imgs = li.getElementsByClassName ? li.getElementsByClassName('tool-icon') : null;    var img = imgs && imgs[0];    return img ? (img.getAttribute('src') || '') : '';  }  function blockedByName(name){    var t = window.Tools && Tools.list && name ? Tools.list[name] : null;    return !!t && BLOCK_RE.test(t.icon || '');  }  function apply(){    var box = document.getElementById('tools');    if (!box) return;    var items = box.getElementsByClassName('tool');    var first = null;    for (var i = 0; i < items.length; i++) {      var li = items[i], src = iconSrc(li), hide = !!src && BLOCK_RE.test(src);      var want = hide ? 'none' : '';      if (li.style.display !== want) li.style.display = want;      if (!hide && src) first = first || li;    }    var cur = window.Tools && Tools.curTool;    if (first && !cur) first.click();  }  if (window.Tools && typeof Tools.change === 'function') {    var origChange = Tools.change;    Tools.change = function (name) {      if (blockedByName(name)) return;      return origChange.apply(Tools, arguments);    };  }  var box = document.getElementById('tools');  if (box && window.MutationObserver) {    new MutationObserver(function(){ apply(); }).observe(box, { childList: true, subtree: true });  }  apply();  setTimeout(apply, 300);  setTimeout(apply, 1500);  window.addEventListener('pageshow', apply);})();",
                null);

        // 挂接 Tools.messageHooks：每收到一条消息累加 MP_SNAP_DIRTY；Tools 未就绪时 500ms 后再试一次。
        view.evaluateJavascript("(function(){  if (window.MP_SNAP_HOOKED) return;  function tryHook(){    try {      if (!window.Tools || !Tools.messageHooks) return false;      Tools.messageHooks.push(function(){ window.MP_SNAP_DIRTY = (window.MP_SNAP_DIRTY||0) + 1; });      window.MP_SNAP_HOOKED = true;      return true;    } catch (e) { return false; }  }  if (!tryHook()) setTimeout(tryHook, 500);})();",
                null);

        // 未停止时重置计数，并在 1 秒后执行快照任务。
        BoardSnapshotUploader uploader = activity.webBridge;
        // webBridge may be null; then no snapshot is scheduled.
        if (uploader != null) {
            Runnable task = uploader.snapshotTask;
            Handler handler = uploader.handler;
            if (!uploader.stopped) {
                uploader.lastCount = 0;
                // Removing the pending task first keeps at most one snapshot queued when pages
                // finish in quick succession.
                handler.removeCallbacks(task);
                handler.postDelayed(task, 1000L);
            }
        }
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        super.onReceivedError(view, request, error);
        // Subresource failures such as one image or script are ignored; only a failure of the main
        // document shows the mask.
        if (request == null || !request.isForMainFrame()) {
            return;
        }
        // 主框架加载失败：展示错误遮罩。
        activity.loaded = true;
        activity.setErrorVisible(true);
        PaintOnlineWebviewActivity.reportBoardUsage(activity, false);
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        super.onReceivedError(view, errorCode, description, failingUrl);
        // 仅当失败 URL 即当前页时才出遮罩。
        String currentUrl = view.getUrl();
        if (failingUrl != null && failingUrl.equals(currentUrl)) {
            activity.loaded = true;
            activity.setErrorVisible(true);
            PaintOnlineWebviewActivity.reportBoardUsage(activity, false);
        }
    }
}
