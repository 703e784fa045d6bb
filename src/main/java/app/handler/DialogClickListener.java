/*
 * Handles a dialog button click by kind: it clears the whiteboard, saves a draft and finishes,
 * finishes without saving, or dismisses the dialog and runs a confirm callback. Every branch
 * dismisses the dialog. The which argument is never read, so the listener acts the same for any
 * button it is attached to.
 */
package app.handler;

import android.content.DialogInterface;

import com.brarorio.nortemex.NorteMexNative;
import com.brarorio.nortemex.activity.NorteMexActivity;
import com.brarorio.nortemex.widget.WhiteboardTextureView;
import com.brarorio.nortemex.data.AppGlobals;
import app.core.ConfirmCallback;
import kotlin.jvm.internal.Intrinsics;

/**
 * 对话框按钮点击监听器
 */
public final class DialogClickListener implements DialogInterface.OnClickListener {
    /**
     * Kind 0 clears the canvas, 1 saves a draft and exits, 2 exits without saving. For these kinds
     * target must be a NorteMexActivity; for any other kind it must be a Dismissable, or the
     * cast fails.
     */
    public final int kind;
    /**
     * No type is checked at construction; onClick casts this per kind, so a mismatch only fails at
     * click time.
     */
    public final Object target;

    public DialogClickListener(int kind, Object activity) {
        this.kind = kind;
        this.target = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (this.kind) {
            case 0:
                {
                    NorteMexActivity activity = (NorteMexActivity) target;
                    // 清空画布所有数据，重置背景为白色，清除背景图片记录
                    WhiteboardTextureView whiteboardTextureView = activity.whiteboardView;
                    if (whiteboardTextureView == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("white_view");
                        throw null;
                    }
                    // Stroke data is cleared first; then the native background is reset to opaque
                    // white, with all four channels at 1.0.
                    whiteboardTextureView.glClearDataAll();
                    dialog.dismiss();
                    NorteMexNative.glSetBackgroundColor(1.0f, 1.0f, 1.0f, 1.0f);
                    // The stored background image path is dropped, so backgroundConfig no longer
                    // names an image after the reset.
                    activity.backgroundConfig.setCurrImgPath(null);
                    // lastDraftId is replaced with the current time in milliseconds, so the
                    // cleared canvas no longer carries the previous draft's id.
                    AppGlobals.lastDraftId = System.currentTimeMillis();
                    return;
                }
            case 1:
                {
                    NorteMexActivity activity = (NorteMexActivity) target;
                    // 保存草稿后退出
                    activity.saveDraft();
                    dialog.dismiss();
                    activity.finish();
                    return;
                }
            case 2:
                {
                    NorteMexActivity activity = (NorteMexActivity) target;
                    // 不保存直接退出
                    dialog.dismiss();
                    activity.finish();
                    return;
                }
            default:
                {
                    // 关闭对话框并触发回调
                    ConfirmCallback nextAction = (ConfirmCallback) target;
                    dialog.dismiss();
                    // The callback runs after dismiss, so the dialog is already closed when it
                    // executes.
                    nextAction.onConfirm();
                    return;
                }
        }
    }
}
