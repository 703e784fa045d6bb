/*
 * A single Runnable whose type picks one job and whose target is cast to the class that job needs.
 * The jobs are clearing the unknown drafts folder, a repeating autosave, closing the drafts
 * loading dialog, refreshing the online-board screen, reusing or removing cached banner ads,
 * timing out a rewarded video, and polling a board page for changes. Each type must be paired with
 * its target class, or the cast throws ClassCastException. Type 1 and the default type post this
 * same instance again, so one object drives a repeating loop.
 */
package com.brarorio.nortemex.data

import app.ad.DislikeCallback
import app.ad.ExpressAdCallback
import app.ad.NativeExpressLoadListener
import app.ad.RewardedAdCallback
import app.ad.RewardedAdGateway
import android.app.Activity
import android.content.Context
import android.net.ConnectivityManager
import android.util.Log
import android.view.View
import com.brarorio.nortemex.activity.NorteMexActivity
import com.brarorio.nortemex.activity.PaintDraftActivity
import com.brarorio.nortemex.activity.PaintOnlineActivity
import com.brarorio.nortemex.widget.dialog.LoadingDialogFragment
import app.nortemex.handler.DraftCallback
import publish.BoardSnapshotUploader
import publish.SnapshotCallback
import java.io.File

class TaskRunnable(val type: Int, val target: Any) : Runnable {

    /**
     * The manager argument is not used; this only builds a type 0 job for the context.
     */
    constructor(manager: PaintOnlineManager, context: Context) : this(0, context)

    override fun run() {
        when (type) {
            0 -> {
                // 清理 unknown 目录
                val folder = File("${(target as Context).filesDir}${File.separator}unknown")
                // deleteRecursively empties the folder but leaves the folder itself.
                if (folder.exists() && folder.isDirectory) PaintOnlineManager.deleteRecursively(folder)
            }
            1 -> {
                // 绘制自动保存
                val a = target as NorteMexActivity
                // Saves only when the stroke count differs from the count stored on the previous
                // run. The new count is stored either way, and the job runs again after
                // autoSaveDelayMillis.
                if (a.unused != a.whiteboardView.penList.size) {
                    a.saveDraft()
                }
                a.unused = a.whiteboardView.penList.size
                a.mainHandler?.postDelayed(this, a.autoSaveDelayMillis)
            }
            2 -> {
                // 关闭加载框并刷新草稿列表
                val callback = target as DraftCallback
                val host = callback.payload as PaintDraftActivity
                // Does nothing once the activity is finishing or destroyed, so no dialog or list
                // is touched on a dead window.
                if (!host.isFinishing && !host.isDestroyed) {
                    try {
                        (callback.target as LoadingDialogFragment).dismissAllowingStateLoss()
                        val activity = callback.payload as PaintDraftActivity
                        val b = PaintDraftActivity.DEFAULT_MODE
                        activity.refreshDraftList()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
            3 -> {
                // 在线画板页：隐藏骨架屏、刷新列表，并按网络状态显示离线提示
                val activity = target as PaintOnlineActivity
                if (!activity.isFinishing && !activity.isDestroyed) {
                    activity.skeletonView.visibility = View.GONE
                    PaintOnlineActivity.updateBoardList(activity)
                    val offlineBar = activity.offlineBar
                    var visibility = View.GONE
                    try {
                        // The offline bar shows when there is no ConnectivityManager or no
                        // connected active network.
                        val manager = activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
                        if (manager != null) {
                            val info = manager.activeNetworkInfo
                            if (info == null || !info.isConnected) visibility = View.VISIBLE
                        } else {
                            visibility = View.VISIBLE
                        }
                    } catch (e: Exception) {
                        // 取不到网络状态时不显示离线提示
                    }
                    offlineBar.visibility = visibility
                }
            }
            4 -> {
                // 横幅广告：缓存素材池可用时先复用，再交给网关处理
                val cb = target as NativeExpressLoadListener
                val g = cb.controller
                val activityRef = cb.activityRef
                val container = cb.container
                val slotId = cb.slot
                val widthDp = cb.widthDp
                val activity = activityRef.get() as Activity?
                if (activity != null && !activity.isFinishing) {
                    // Batches are cached per slot and width, so ads loaded at one width are never
                    // reused at another.
                    val key = "$slotId@$widthDp"
                    val cachedBatch = synchronized(g.loadingLayouts) {
                        // A batch older than 3000000 ms, empty, or fully shown is removed from the
                        // cache and its ads are destroyed, all inside the lock. The === check
                        // counts only this exact batch as already bound to a layout.
                        var batch = g.batchByKey[key]
                        // 过期、为空或已无未展示素材的批次作废
                        if (batch != null && (System.currentTimeMillis() - batch.createdAt > 3000000L
                                || batch.ads.isEmpty() || !batch.hasUnconsumed())) {
                            g.batchByKey.remove(key)
                            RewardedAdGateway.destroyExpressAds(batch.ads)
                            batch = null
                        }
                        // 已绑定在某个布局上的批次不再复用
                        if (batch != null && g.batchByLayout.values.any { it === batch }) null else batch
                    }
                    // On reuse, the batch is registered for this container in all three maps under
                    // one lock, each non-null ad is bound with its index, and the first view not
                    // marked consumed is shown.
                    if (cachedBatch != null) {
                        Log.d("RewardedAdGateway", "横幅无填充，复用缓存素材池 $key（age=${(System.currentTimeMillis() - cachedBatch.createdAt) / 1000L}s）")
                        synchronized(g.loadingLayouts) {
                            g.loadingLayouts[container] = cachedBatch.ads
                            g.viewsByLayout[container] = cachedBatch.views
                            g.batchByLayout[container] = cachedBatch
                        }
                        var i = 0
                        while (i < cachedBatch.ads.size) {
                            val ad = cachedBatch.ads[i]
                            if (ad != null) g.bindExpressAd(activityRef, container, slotId, widthDp, ad, i)
                            i++
                        }
                        // Height is the screen width in pixels divided by widthDp, rounded by
                        // adding 0.5 and truncating, with a minimum of 1. Example: 1080 px and
                        // widthDp 360 give 3.0 + 0.5, so 3.
                        if (widthDp > 6.4100003f) container.layoutParams?.let { lp ->
                            lp.height = maxOf(((activity.resources.displayMetrics.widthPixels / widthDp) + 0.5f).toInt(), 1)
                            container.layoutParams = lp
                        }
                        val first = cachedBatch.views.indices.firstOrNull {
                            cachedBatch.views[it] != null && cachedBatch.consumed[it] != true
                        } ?: -1
                        if (first >= 0) g.switchToCached(container, first)
                        g.scheduleTimeout(activity, container, slotId, widthDp)
                        return
                    }
                    // The timeout is scheduled on the no-cache path as well as on the reuse path
                    // above.
                    g.scheduleTimeout(activity, container, slotId, widthDp)
                }
            }
            5 -> {
                // 移除单条横幅广告及其记录
                val cb = target as ExpressAdCallback
                val g = cb.controller
                val container = cb.container
                val closed = cb.expressAd
                val (list, views, batch) = synchronized(g.loadingLayouts) {
                    Triple(g.loadingLayouts[container], g.viewsByLayout[container], g.batchByLayout[container])
                }
                if (list != null && views != null) {
                    val index = list.indexOf(closed)
                    // views, consumed and the ad list stay aligned by index, so the same index is
                    // removed from each, with the ad list last because the index came from it.
                    if (index >= 0) {
                        if (index < views.size) views.removeAt(index)
                        if (batch != null && index < batch.consumed.size) batch.consumed.removeAt(index)
                        list.removeAt(index)
                        val cur = g.indexByLayout[container]
                        // Keeps the current index in range. Example: three ads, current index 2,
                        // one closed leaves size 2, so the index becomes 1; closing the last ad
                        // sets -1.
                        if (cur != null && cur >= list.size) g.indexByLayout[container] = if (list.isEmpty()) -1 else list.size - 1
                        RewardedAdGateway.destroyExpressAd(closed)
                    }
                }
            }
            6 -> {
                // 消除广告：清空容器并销毁
                val cb = target as DislikeCallback
                cb.container.visibility = View.GONE; cb.container.removeAllViews()
                val ads = synchronized(cb.controller.loadingLayouts) {
                    val removed = cb.controller.loadingLayouts.remove(cb.container)
                    // The batch is also removed from batchByKey, so the reuse path of type 4
                    // cannot hand these destroyed ads to another container.
                    val b = cb.controller.batchByLayout.remove(cb.container)
                    if (b != null) cb.controller.batchByKey.remove(b.key)
                    removed
                }
                cb.controller.viewsByLayout.remove(cb.container); cb.controller.indexByLayout.remove(cb.container)
                cb.controller.cancelTimeout(cb.container)
                RewardedAdGateway.destroyExpressAds(ads)
            }
            7 -> {
                // 激励视频加载超时：按无广告处理
                Log.d("RewardedAdGateway", "激励视频加载超时，按无广告处理")
                (target as RewardedAdCallback).deliver(0, false)
            }
            else -> {
                // 每秒检查画板快照是否有改动
                val uploader = target as BoardSnapshotUploader
                if (!uploader.stopped) {
                    // The job posts itself again every 1000 ms until stopped is set, even while
                    // paused. It asks the page for its dirty flag only when resumed and no
                    // snapshot is pending, and the expression yields 0 when the flag is unset.
                    if (uploader.resumed && !uploader.snapshotPending) {
                        uploader.webView.evaluateJavascript("window.MP_SNAP_DIRTY||0", SnapshotCallback(uploader, false) as android.webkit.ValueCallback<String>)
                    }
                    uploader.handler.postDelayed(this, 1000L)
                }
            }
        }
    }
}
