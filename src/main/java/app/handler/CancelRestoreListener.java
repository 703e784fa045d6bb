/*
 * Undoes a live color preview when the shared color dialog is cancelled, choosing the action by
 * the tag the dialog was shown with. The paint and range tags redraw all stored strokes. The
 * background tag either sends the color kept in backgroundConfig back to the native renderer, or
 * restores the saved background bitmap when the background is not a color fill. Any other tag does
 * nothing.
 */
package app.handler;

import android.content.DialogInterface;
import android.graphics.Color;

import com.brarorio.nortemex.NorteMexNative;
import com.brarorio.nortemex.activity.NorteMexActivity;
import com.brarorio.nortemex.widget.WhiteboardTextureView;
import background.BackgroundType;
import kotlin.jvm.internal.Intrinsics;

/**
 * 颜色选择器取消时恢复画面
 * <p>
 * 用户在颜色选择器中取消操作时，恢复之前的画面状态：
 * - 画笔颜色取消：重新绘制所有笔画（恢复之前的样式）
 * - 背景颜色取消：恢复之前的背景颜色或背景图片
 */
public final class CancelRestoreListener implements DialogInterface.OnCancelListener {
    public final NorteMexActivity activity;

    public CancelRestoreListener(NorteMexActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public final void onCancel(DialogInterface dialogInterface) {
        NorteMexActivity activity = this.activity;

        // The tag is the one given to show(); PaintToolListener shows the dialog as color_paint.
        if (Intrinsics.areEqual(activity.colorDialog().getTag(), "color_paint")) {
            // 画笔颜色取消：恢复之前的画笔样式
            // 重新绘制所有笔画，这会恢复原始的画笔颜色显示
            WhiteboardTextureView whiteboardTextureView = activity.whiteboardView;
            // whiteboardView is late-initialized, so a cancel that arrives before it is set throws
            // here instead of redrawing.
            if (whiteboardTextureView == null) {
                Intrinsics.throwUninitializedPropertyAccessException("white_view");
                throw null;
            }
            whiteboardTextureView.drawAllData();
            return;
        }

        if (Intrinsics.areEqual(activity.colorDialog().getTag(), "color_bg")) {
            // 背景颜色取消：恢复之前的背景
            if (activity.backgroundConfig.getCurrType() == BackgroundType.ColorFill) {
                // 当前是颜色填充背景，恢复之前的背景颜色
                int currColor = activity.backgroundConfig.getCurrColorInt();
                // Each channel is scaled from 0..255 to 0..1. For example, 0xFF336699 becomes
                // alpha 1.0, red 0.2, green 0.4 and blue 0.6.
                NorteMexNative.glSetBackgroundColor(
                    Color.alpha(currColor) * 1.0f / 255.0f,
                    Color.red(currColor) * 1.0f / 255.0f,
                    Color.green(currColor) * 1.0f / 255.0f,
                    Color.blue(currColor) * 1.0f / 255.0f
                );
                return;
            }
            // 非颜色填充背景，恢复背景图片
            NorteMexNative.glRestoreBackgroundBmp();
            return;
        }

        // The range tag gets the same redraw as the paint tag.
        if (Intrinsics.areEqual(activity.colorDialog().getTag(), "color_paint_range")) {
            // 范围颜色取消：重新绘制恢复原状态
            WhiteboardTextureView whiteboardTextureView2 = activity.whiteboardView;
            if (whiteboardTextureView2 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("white_view");
                throw null;
            }
            whiteboardTextureView2.drawAllData();
            return;
        }
    }
}
