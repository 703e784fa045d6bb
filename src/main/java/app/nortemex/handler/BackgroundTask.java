/*
 * Runs one of five small UI jobs chosen by kind, with three untyped slots whose meaning depends on
 * that kind. Kind 0 decodes base64 text from the web page and passes the bytes to the activity to
 * save as a file. Kinds 1 to 3 ask a RewardedAdGateway to load a banner into a given LinearLayout.
 * Any other kind hides and empties a FrameLayout and then runs a callback. The caller must put
 * objects of the types each branch casts to into target, argument and unused, or run throws
 * ClassCastException.
 */
package app.nortemex.handler;

import android.util.Base64;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentActivity;

import com.brarorio.nortemex.R;
import com.brarorio.nortemex.activity.BaseActivity;
import com.brarorio.nortemex.activity.NorteMexActivity;
import com.brarorio.nortemex.activity.PaintOnlineWebviewActivity;

import app.ad.RewardedAdGateway;
import app.core.DebugLogger;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Built on one thread and handed to runOnUiThread or similar, so run touches views only on the
 * thread that executes it.
 */
public final class BackgroundTask implements Runnable {
    
    /**
     * Selects the branch in run; values other than 0 to 3 all fall to the default branch.
     */
    public final int kind;
    
    /**
     * Slot contents per kind: 0 is bridge, base64 text, file name; 1 to 3 are gateway, activity,
     * banner container; default is callback, flag, container.
     */
    public final Object target;
    public final Object argument;
    public final Object unused;
    
    public BackgroundTask(Object target, Object argument, Object unused, int kind) {
        this.kind = kind;
        this.target = target;
        this.argument = argument;
        this.unused = unused;
    }

    /**
     * Fixes kind at 4, which reaches the default branch, and stores the flag in argument, the
     * container in unused and the callback in target, the layout that branch reads back.
     */
    public BackgroundTask(AtomicBoolean flag, FrameLayout container, Runnable onClosed) {
        this.kind = 4;
        this.argument = flag;
        this.unused = container;
        this.target = onClosed;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                // 解码网页传来的 base64 内容并保存为文件，解码失败时提示保存失败。
                SnapshotBridge bridge = (SnapshotBridge) target;
                String base64 = (String) argument;
                String fileName = (String) unused;
                byte[] bytes;
                try {
                    // Base64.decode throws IllegalArgumentException on malformed input; the catch
                    // breaks out of the switch, so saveImageFile is never reached with partial
                    // data.
                    bytes = Base64.decode(base64, Base64.DEFAULT);
                } catch (Exception e) {
                    DebugLogger.INSTANCE.logException("BOARD", "下载内容 base64 解码失败", e);
                    bridge.activity.showToast(R.string.paint_online_save_failed);
                    break;
                }
                bridge.activity.saveImageFile(PaintOnlineWebviewActivity.sanitizeFileName(fileName), bytes);
                break;
            case 1:
                RewardedAdGateway gateway = (RewardedAdGateway) target;
                BaseActivity baseActivity = (BaseActivity) argument;
                LinearLayout bannerContainer = (LinearLayout) unused;
                // Cases 1 to 3 differ only in the activity type cast to, the banner id string and
                // the trailing float, which is 6.4 here and 12.8 in case 3.
                gateway.loadBanner(baseActivity, bannerContainer, "YOUR_BANNER_AD_ID_1", 6.4f);
                break;
            case 2:
                RewardedAdGateway gateway2 = (RewardedAdGateway) target;
                androidx.fragment.app.FragmentActivity settingActivity = (androidx.fragment.app.FragmentActivity) argument;
                LinearLayout bannerContainer2 = (LinearLayout) unused;
                gateway2.loadBanner(settingActivity, bannerContainer2, "YOUR_BANNER_AD_ID_2", 6.4f);
                break;
            case 3:
                RewardedAdGateway gateway3 = (RewardedAdGateway) target;
                NorteMexActivity onlineActivity = (NorteMexActivity) argument;
                LinearLayout bannerContainer3 = (LinearLayout) unused;
                gateway3.loadBanner(onlineActivity, bannerContainer3, "YOUR_BANNER_AD_ID_2", 12.8f);
                break;
            default:
                // 只执行一次：隐藏并清空容器后回调。
                AtomicBoolean state = (AtomicBoolean) argument;
                FrameLayout container = (FrameLayout) unused;
                Runnable onAdClosed = (Runnable) target;
                // compareAndSet flips the shared flag from false to true once, so if several tasks
                // share one AtomicBoolean, only the first to run hides the container and fires the
                // callback; the rest do nothing.
                if (state.compareAndSet(false, true)) {
                    container.setVisibility(View.GONE);
                    container.removeAllViews();
                    onAdClosed.run();
                }
                break;
        }
    }
}
