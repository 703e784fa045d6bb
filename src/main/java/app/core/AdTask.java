/*
 * Runs one of several unrelated jobs chosen by kind, and casts target and payload to whatever that
 * kind expects. Kind 0 copies a named asset into the model folder, and kind 1 deletes the
 * files/unknown workspace folder. Kind 3 decodes a base64 snapshot and hands it to a background
 * save. Any other kind installs a freshly loaded batch of express ads into a container. A
 * constructor call whose argument types don't match the kind fails with ClassCastException only
 * when run executes.
 */
package app.core;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.util.Base64;
import android.util.Log;
import android.widget.LinearLayout;

import com.bytedance.sdk.openadsdk.TTNativeExpressAd;
import com.brarorio.nortemex.data.PaintDraftManager;
import com.brarorio.nortemex.data.PaintOnlineManager;

import app.ad.AdBatch;
import app.ad.ContainerHider;
import app.ad.NativeExpressLoadListener;
import app.ad.RewardedAdGateway;
import app.handlers.SaveResultRunnable;
import app.nortemex.handler.SnapshotBridge;
import publish.BoardSnapshotUploader;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class AdTask implements Runnable {
   private final int kind;
   private final Object payload;

   private Object target;

   /**
    * Only kinds whose payload is a String fit this constructor, which are 0 and 3 in run.
    */
   public AdTask(Object target, String payload, int kind) {
      this.kind = kind;
      this.target = target;
      this.payload = payload;
   }

   public AdTask(int kind, Object target, Object payload) {
      this.kind = kind;
      this.target = target;
      this.payload = payload;
   }

   @Override
   public final void run() {
      int idx;
      switch(this.kind) {
         case 0:
            Activity activity = (Activity)((AdTask)this).target;
            String model = (String)((AdTask)this).payload;
            StorageUtil.copyAssetToModels(activity, model);
            return;
         case 1:
            // For this kind the payload is the Context and the target is the draft manager, the
            // reverse of kind 0's order.
            File workspaceDir = new File(((Context)((AdTask)this).payload).getFilesDir() + File.separator + "unknown");
            if (workspaceDir.exists() && workspaceDir.isDirectory()) {
               ((PaintDraftManager)((AdTask)this).target).deleteDirectory(workspaceDir);
            }
            return;
         case 3:
            // With no uploader attached the snapshot is dropped without logging.
            BoardSnapshotUploader uploader = ((SnapshotBridge)((AdTask)this).target).activity.webBridge;
            if (uploader == null) {
               return;
            }

            String b64 = (String)((AdTask)this).payload;
            // The pending flag and the timeout callback are cleared before any validation, so even
            // a rejected snapshot ends the wait.
            uploader.snapshotPending = false;
            uploader.handler.removeCallbacks(uploader.timeoutTask);
            // An empty or null result, or an uploader already stopped, is logged with its length
            // (null when absent) and discarded.
            if (uploader.stopped || b64 == null || b64.length() == 0) {
               DebugLogger.INSTANCE.writeLog("BoardSnapshotSync", "抓帧回传空/已停机，丢弃 len=" + (b64 != null ? b64.length() : null));
               return;
            }

            String boardName = uploader.source.state.boardUrl;
            if (boardName == null) {
               return;
            }

            String boardToken = null;
            // Only online, non-anonymous board URLs give a token: the last path segment, kept only
            // if PATH_PATTERN matches all of it; for example the path /boards/abc gives abc, and a
            // path without a slash is used whole.
            if (PaintOnlineManager.isOnlineBoardUrl(boardName) && !PaintOnlineManager.isAnonymousBoardUrl(boardName)) {
               String urlPath = Uri.parse(boardName).getPath();
               if (urlPath != null) {
                  String normalizedPath = kotlin.text.StringsKt.substringAfterLast(urlPath, '/', urlPath);
                  boardToken = BoardSnapshotUploader.PATH_PATTERN.pattern.matcher(normalizedPath).matches() ? normalizedPath : null;
               }
            }

            if (boardToken == null) {
               return;
            }

            byte[] pngBytes = null;
            try {
               // Flag 0 is Base64.DEFAULT; malformed input throws IllegalArgumentException, which
               // is swallowed so the snapshot is dropped.
               pngBytes = Base64.decode(b64, 0);
            } catch (Exception ignored) {
            }

            if (pngBytes == null) {
               return;
            }

            // The close-save flag is read and then reset, so it applies to this one upload only.
            boolean isCloseSave = uploader.flag;
            uploader.flag = false;
            BoardSnapshotUploader.executor.execute(new SaveResultRunnable(uploader, boardToken, pngBytes, isCloseSave));
            return;
         default:
            // In this case the payload is the load listener that carries the load context, and the
            // target is the list of loaded ads.
            NativeExpressLoadListener state = (NativeExpressLoadListener)((AdTask)this).payload;
            RewardedAdGateway controller = state.controller;
            WeakReference activityRef = state.activityRef;
            LinearLayout container = state.container;
            String slot = state.slot;
            float widthDp = state.widthDp;
            List ads = (List)((AdTask)this).target;
            Activity host = (Activity)activityRef.get();
            // If the activity is gone or finishing, the ads are destroyed at the end of this case
            // instead of being shown.
            if (host != null && !host.isFinishing()) {
               String batchKey = slot + "@" + widthDp;
               ArrayList views = new ArrayList(ads.size());
               // views and flags start with one null and one FALSE per ad, at the same index as
               // the ad in adList.
               ArrayList flags = new ArrayList(ads.size());

               for (int i = 0; i < ads.size(); i++) {
                  views.add(null);
                  flags.add(Boolean.FALSE);
               }

               // The batch and the maps hold this copy, so later changes to the caller's list
               // don't reach them.
               ArrayList adList = new ArrayList(ads);
               AdBatch batch = new AdBatch(batchKey, adList, views, flags);
               AdBatch oldBatch;
               // The old batch is unregistered and the new one registered under one lock on
               // loadingLayouts.
               synchronized(controller.loadingLayouts) {
                  oldBatch = (AdBatch)controller.batchByKey.put(batchKey, batch);
                  // When the key already held a different batch, every other layout still using it
                  // is removed from all four layout maps and hidden on the main thread; the
                  // current container is skipped because it is registered again below.
                  if (oldBatch != null && oldBatch != batch) {
                     Iterator iterator = controller.batchByLayout.entrySet().iterator();
                     while (iterator.hasNext()) {
                        Map.Entry entry = (Map.Entry)iterator.next();
                        if (entry.getValue() == oldBatch && entry.getKey() != container) {
                           LinearLayout staleLayout = (LinearLayout)entry.getKey();
                           // Removing through the iterator keeps the entrySet walk valid while
                           // entries are dropped.
                           iterator.remove();
                           controller.loadingLayouts.remove(staleLayout);
                           controller.viewsByLayout.remove(staleLayout);
                           controller.indexByLayout.remove(staleLayout);
                           controller.mainHandler.post(new ContainerHider(staleLayout, 0));
                        }
                     }
                  }

                  controller.batchByLayout.put(container, batch);
                  controller.loadingLayouts.put(container, adList);
                  controller.viewsByLayout.put(container, views);
                  // The index starts at -1, below any valid ad position.
                  controller.indexByLayout.put(container, -1);
               }

               // The replaced batch's ads are destroyed outside the lock, after the maps no longer
               // point to them.
               if (oldBatch != null && oldBatch != batch) {
                  RewardedAdGateway.destroyExpressAds(oldBatch.ads);
               }

               for(int i = 0; i < adList.size(); ++i) {
                  TTNativeExpressAd ad = (TTNativeExpressAd)adList.get(i);
                  if (ad != null) {
                     // Null entries are skipped but keep their index, so each bound ad keeps its
                     // position in the list; binding happens before render is called.
                     controller.bindExpressAd(activityRef, container, slot, widthDp, ad, i);

                     try {
                        ad.render();
                     } catch (Throwable renderError) {
                        Log.e("RewardedAdGateway", "横幅广告渲染调用异常", renderError);
                     }
                  }
               }

               return;
            }

            RewardedAdGateway.destroyExpressAds(ads);
            return;
      }
   }

}
