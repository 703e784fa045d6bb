package overlay;

import android.content.Context;
import android.graphics.PointF;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Base of the movable overlay entities (sticker, clip frame, range circle). It is placed in
 * EntitiesView by its centre: the view is laid out at 0,0 and moved with setX/setY so that its
 * middle sits on center, and scaled/rotated around that middle. Its content is the InnerView that
 * createInnerView builds; it is created on first layout, after the owner has set its sizes.
 */
public abstract class RangeSelectable extends FrameLayout {
    /** Centre in EntitiesView pixels. */
    public final CirclePoint center;
    public InnerView innerView;
    public SelectionView selectionView;
    public EntityListener entityListener;
    /** Passed as the path argument of the listener's drag events. */
    public String entityKey;
    /** Finger position of the last drag step the entity took (see onDrag). */
    public float lastX, lastY;
    /** True once the current drag has moved the entity. */
    public boolean moved;
    public int primaryPointerId = -1;
    public int secondaryPointerId = -1;
    public PointF primaryTouchPoint;
    public PointF secondaryTouchPoint;
    public float lastTouchX, lastTouchY;
    public long lastTouchTime;

    public RangeSelectable(Context context, CirclePoint center) {
        super(context);
        this.center = center;
        this.entityKey = getClass().getSimpleName();
        setWillNotDraw(false);
    }

    public abstract InnerView createInnerView();

    /** Size the entity measures itself to; null until the owner sets it. */
    public LayoutSize getLayoutSize() {
        return null;
    }

    public void setDelegate(EntityListener listener) {
        this.entityListener = listener;
    }

    public float getScale() {
        return getScaleX();
    }

    public void setScale(float scale) {
        setScaleX(scale);
        setScaleY(scale);
    }

    /** Stickers may be turned with the zoom handle; the others only resize. */
    public boolean isRotatable() {
        return false;
    }

    public boolean isDraggable() {
        return true;
    }

    public final void ensureInnerView() {
        if (innerView == null) {
            innerView = createInnerView();
            addView(innerView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    /** Applies layoutSize: builds the content if needed, re-measures and re-places the entity. */
    public void updateLayout() {
        ensureInnerView();
        LayoutSize size = getLayoutSize();
        if (size != null) {
            ViewGroup.LayoutParams lp = getLayoutParams();
            if (lp == null) {
                setLayoutParams(new FrameLayout.LayoutParams((int) size.width, (int) size.height));
            } else {
                lp.width = (int) size.width;
                lp.height = (int) size.height;
                requestLayout();
            }
        }
        updatePosition();
    }

    /** Moves the view so that its middle sits on center. */
    public void updatePosition() {
        LayoutSize size = getLayoutSize();
        float w = size != null ? size.width : getWidth();
        float h = size != null ? size.height : getHeight();
        setX((float) (center.x - w / 2.0));
        setY((float) (center.y - h / 2.0));
        invalidateBounds();
    }

    /** Redraws the entity and moves its selection outline along. */
    public void invalidateBounds() {
        ensureInnerView();
        if (selectionView != null) {
            selectionView.update();
        }
        innerView.invalidate();
        invalidate();
    }

    /**
     * One drag step to finger position x, y (EntitiesView pixels). The base moves the centre by
     * the finger's travel since the last step.
     */
    public boolean onDrag(float x, float y) {
        center.x += x - lastX;
        center.y += y - lastY;
        lastX = x;
        lastY = y;
        moved = true;
        updatePosition();
        return true;
    }

    /** Bounds in EntitiesView pixels: the layout size around the centre, scaled. */
    public SelectionBounds getSelectionBounds() {
        LayoutSize size = getLayoutSize();
        float w = (size != null ? size.width : getWidth()) * getScale();
        float h = (size != null ? size.height : getHeight()) * getScale();
        return new SelectionBounds((float) (center.x - w / 2f), (float) (center.y - h / 2f), w, h);
    }

    public SelectionView createSelectionView() {
        return new SelectionView(this, getContext());
    }

    /** Drops the selection outline. */
    public void deselect() {
        SelectionView view = selectionView;
        selectionView = null;
        if (view != null && view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }

    /** Ends any touch in progress and drops the selection; the entity can be selected again. */
    public void release() {
        deselect();
        moved = false;
        primaryPointerId = -1;
        secondaryPointerId = -1;
        primaryTouchPoint = null;
        secondaryTouchPoint = null;
    }

    /** Release before the entity is thrown away. */
    public void recycle() {
        release();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        ensureInnerView();
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
