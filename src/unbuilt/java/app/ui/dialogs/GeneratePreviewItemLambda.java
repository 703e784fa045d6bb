/*
 * The invoke method casts its argument to PreviewItem and passes it to g.e under the label "item".
 * It then returns x4.f_2.c. All action values run the same call.
 */
package app.ui.dialogs;

import app.preview.PreviewItem;

import com.brarorio.nortemex.widget.dialog.GeneratePreviewDialogFragment;

import j5.l_2;

import k5.g;
import k5.h_2;

public final class GeneratePreviewItemLambda extends h_2 implements l_2 {
    public final int action;
    public final GeneratePreviewDialogFragment book;

    public GeneratePreviewItemLambda(GeneratePreviewDialogFragment generatePreviewDialogFragment, int action) {
        super(1);
        this.action = action;
        this.book = generatePreviewDialogFragment;
    }

    @Override
    public final Object invoke(Object obj) {
        switch (this.action) {
            case 0:
                // The cast throws ClassCastException when obj is not a PreviewItem.
                g.e("item", (PreviewItem) obj);
                break;
            case 1:
                g.e("item", (PreviewItem) obj);
                break;
            default:
                g.e("item", (PreviewItem) obj);
                break;
        }
        return x4.f_2.c;
    }
}
