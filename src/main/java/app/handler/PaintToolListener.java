/*
 * Connects the brush panel to the activity and the native renderer. applyBrush sends the chosen
 * brush's texture, rotation flag, width and output type to the renderer, decoding the texture
 * bitmap only when the brush resource id changes. It then copies those values into the activity's
 * brushConfig, turns off background erasing and refreshes the brush label. showColorPicker sets up
 * the shared color dialog for paint color and shows it under the tag that CancelRestoreListener
 * checks on cancel.
 */
package app.handler;

import android.content.res.Resources;
import android.graphics.BitmapFactory;

import android.view.Gravity;
import androidx.fragment.app.FragmentManager;

import com.brarorio.nortemex.NorteMexNative;
import com.brarorio.nortemex.R;
import com.brarorio.nortemex.activity.NorteMexActivity;
import com.brarorio.nortemex.paint.BrushInfoConfig;
import com.brarorio.nortemex.paint.BrushRes;
import com.brarorio.nortemex.widget.WhiteboardTextureView;
import com.brarorio.nortemex.widget.BrushListener;
import com.brarorio.nortemex.widget.dialog.ColorDialogFragment;
import kotlin.jvm.internal.Intrinsics;

public final class PaintToolListener implements BrushListener {
    public final NorteMexActivity activity;

    public PaintToolListener(NorteMexActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void applyBrush(BrushInfoConfig brushInfoConfig) {
        BrushRes brushRes = brushInfoConfig.res;
        // With no brush resource, rotation defaults to true.
        boolean rotate = brushRes != null ? brushRes.isRotate() : true;
        NorteMexActivity activity = this.activity;
        Resources resources = activity.getResources();
        BrushRes brushRes2 = activity.brushConfig.res;
        String currentId = brushRes2 != null ? brushRes2.getId() : null;
        BrushRes brushRes3 = brushInfoConfig.res;
        // 笔刷资源未变化时不重新加载纹理
        BrushRes textureRes;
        // The comparison is against brushConfig while it still holds the previous brush, so it
        // must run before brushConfig.res is overwritten below. Two null resources count as equal,
        // so no texture is decoded then.
        if (Intrinsics.areEqual(currentId, brushRes3 != null ? brushRes3.getId() : null)) {
            textureRes = null;
        } else {
            textureRes = brushInfoConfig.res;
        }

        // A null bitmap is sent when the texture is unchanged; width and output type are sent on
        // every call.
        NorteMexNative.glSetPaintTexture(textureRes != null ? BitmapFactory.decodeResource(resources, textureRes.getResBrush()) : null, rotate, brushInfoConfig.brushWidth, brushInfoConfig.outType);
        activity.brushConfig.res = brushInfoConfig.res;
        activity.brushConfig.brushWidth = brushInfoConfig.brushWidth;
        activity.brushConfig.outType = brushInfoConfig.outType;
        WhiteboardTextureView whiteboardTextureView = activity.whiteboardView;
        if (whiteboardTextureView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("white_view");
            throw null;
        }
        // If whiteboardView was never set, this throws after brushConfig has already been updated.
        whiteboardTextureView.setBgEraserActive(false);
        activity.updateBrushLabel();
    }

    @Override
    public void showColorPicker() {
        NorteMexActivity activity = this.activity;
        ColorDialogFragment colorDialog = activity.colorDialog();
        // applyAllVisible is cleared here and set again two lines below, so it ends true, while
        // whiteboardBgVisible ends false.
        colorDialog.applyAllVisible = false;
        colorDialog.whiteboardBgVisible = false;
        activity.colorDialog().applyAllVisible = true;
        // The picker opens on the brush's current color and is anchored to the bottom of the
        // screen.
        activity.colorDialog().defaultColor = activity.brushConfig.currColorInt;
        activity.colorDialog().gravity = Gravity.BOTTOM;
        String string = activity.getResources().getString(R.string.color_pick_paint);
        ColorDialogFragment colorDialog2 = activity.colorDialog();
        FragmentManager supportFragmentManager = activity.getSupportFragmentManager();
        colorDialog2.title = string;
        colorDialog2.show(supportFragmentManager, "color_paint");
    }
}
