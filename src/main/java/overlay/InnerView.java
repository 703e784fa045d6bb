package overlay;

import android.content.Context;
import android.view.View;

/**
 * The drawn content of an entity (frame, handles, sticker image). It fills its entity, so its
 * coordinates are the entity's local coordinates.
 */
public abstract class InnerView extends View {
    public final RangeSelectable entity;

    public InnerView(RangeSelectable entity, Context context) {
        super(context);
        this.entity = entity;
    }

    /** A tap (down and up without a drag) at x, y. */
    public abstract void onHandleTap(float x, float y);

    /** Which part of the frame lies at x, y: 2 is the zoom handle; see the subclasses for the rest. */
    public abstract int hitTest(float x, float y);
}
