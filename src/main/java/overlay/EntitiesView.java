/*
 * Picks the owning entity on each down by hit-testing children from the top in their own rotated
 * and scaled coordinates, and keeps it in target until up or cancel; events with no target are
 * declined. The handle code in mode, the touchSlop threshold, the pinched flag and downTime then
 * decide, at lift-off, between drag, handle resize-and-turn, tap and long press. touchState holds
 * the down position and the starting scale and rotation that handle gestures are measured from.
 * When scaleDetector is set, it is fed the gesture's events, and onScale scales the target. Scale
 * from either path is clamped to 0.2–10 and copied into currentScale.
 */
package overlay;

import android.content.Context;
import android.graphics.Matrix;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.brarorio.nortemex.widget.BrushListener;

/**
 * Layer holding the overlay entities. It takes a touch only when it lands on an entity (other
 * touches fall through to the board below) and turns it into: select, drag (onDrag), resize and
 * turn with the zoom handle (hitTest code 2), pinch to scale, tap (InnerView.onHandleTap) and long
 * press (edit request). Events go to each entity's EntityListener.
 */
public final class EntitiesView extends FrameLayout implements ScaleGestureDetector.OnScaleGestureListener {
    /**
     * Last scale applied by the handle or a pinch; not reset between gestures.
     */
    public float currentScale = 1f;
    /**
     * Optional; every use is null-checked, so without it pinching does nothing.
     */
    public ScaleGestureDetector scaleDetector;
    /**
     * Public and may be nulled; then drags and handle gestures are skipped, while taps and long
     * presses still work.
     */
    public TouchState touchState = new TouchState();
    public BrushListener listener;
    private RangeSelectable target;
    /**
     * Code from InnerView.hitTest at the down point; 2 is the zoom handle and any other value
     * drags.
     */
    private int mode;
    /**
     * Set once the finger passes touchSlop; from then the lift ends a drag, not a tap.
     */
    private boolean dragging;
    /**
     * Set by any extra-finger event and cleared only on the next down.
     */
    private boolean pinched;
    private long downTime;
    private final int touchSlop;
    /**
     * Scratch buffer shared by toLocal calls, so each result is overwritten by the next call.
     */
    private final float[] point = new float[2];

    public EntitiesView(Context context) {
        super(context);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Children are placed by their centres in the parent's pixels, so the layer covers it.
        ViewGroup.LayoutParams lp = getLayoutParams();
        if (lp != null && (lp.width != ViewGroup.LayoutParams.MATCH_PARENT || lp.height != ViewGroup.LayoutParams.MATCH_PARENT)) {
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
            setLayoutParams(lp);
        }
    }

    /** Maps x, y into child's local coordinates (scale, rotation and translation undone). */
    private float[] toLocal(View child, float x, float y) {
        // getMatrix works relative to the child's left and top, so that offset comes off first.
        // Example: with no transform, (150, 80) on a child at left 100, top 50 gives (50, 30).
        point[0] = x - child.getLeft();
        point[1] = y - child.getTop();
        Matrix inverse = new Matrix();
        // If the matrix cannot be inverted (zero scale), the point is only offset.
        if (child.getMatrix().invert(inverse)) {
            inverse.mapPoints(point);
        }
        return point;
    }

    /** Topmost visible entity under x, y. */
    private RangeSelectable findEntity(float x, float y) {
        // The last child draws on top, so overlapping entities resolve to the visible one.
        for (int i = getChildCount() - 1; i >= 0; i--) {
            View child = getChildAt(i);
            if (!(child instanceof RangeSelectable) || child.getVisibility() != View.VISIBLE) continue;
            float[] p = toLocal(child, x, y);
            // Tested in local coordinates, so a rotated entity is hit only inside its turned
            // rectangle.
            if (p[0] >= 0 && p[1] >= 0 && p[0] < child.getWidth() && p[1] < child.getHeight()) {
                return (RangeSelectable) child;
            }
        }
        return null;
    }

    private EntityState stateOf(RangeSelectable e) {
        // Copies the centre, so later moves do not alter a state already handed out.
        return new EntityState(new CirclePoint(e.center.x, e.center.y), e.getScale());
    }

    /**
     * Taking every touch means onTouchEvent alone decides; returning false there on down lets the
     * gesture reach views below.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // The entities draw their own handles; touches are handled here, not by the children.
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        float x = ev.getX();
        float y = ev.getY();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                RangeSelectable e = findEntity(x, y);
                target = e;
                // No entity: target stays null, and returning false hands the gesture to the
                // board.
                if (e == null) return false;
                float[] local = toLocal(e, x, y);
                // innerView must exist before hitTest reads it.
                e.ensureInnerView();
                mode = e.innerView.hitTest(local[0], local[1]);
                dragging = false;
                pinched = false;
                downTime = ev.getEventTime();
                e.moved = false;
                e.lastX = x;
                e.lastY = y;
                e.lastTouchX = x;
                e.lastTouchY = y;
                e.lastTouchTime = System.currentTimeMillis();
                e.primaryPointerId = ev.getPointerId(0);
                if (touchState != null) {
                    touchState.downX = touchState.lastX = x;
                    touchState.downY = touchState.lastY = y;
                    touchState.startScale = e.getScale();
                    touchState.startRotation = e.getRotation();
                }
                EntityListener l = e.entityListener;
                if (l != null) {
                    // onEntitySelected fires only while the entity has no selection view;
                    // onEntityStateChanged fires on every down.
                    if (e.selectionView == null) {
                        l.onEntitySelected(e);
                    }
                    l.onEntityStateChanged(e, stateOf(e));
                }
                // The detector needs the down to follow a later pinch.
                if (scaleDetector != null) scaleDetector.onTouchEvent(ev);
                return true;
            }
            case MotionEvent.ACTION_MOVE: {
                RangeSelectable e = target;
                if (e == null) return false;
                if (scaleDetector != null) scaleDetector.onTouchEvent(ev);
                // With two or more fingers only the detector acts; drag and handle logic pause.
                if (ev.getPointerCount() > 1 || touchState == null) return true;
                float dx = x - touchState.downX;
                float dy = y - touchState.downY;
                if (!dragging) {
                    // Small jitter stays a tap or long press. Example: with a 16 px slop, a move
                    // of (9, 12) is 15 px and is ignored.
                    if (Math.hypot(dx, dy) < touchSlop) return true;
                    dragging = true;
                    // Handle gestures get no onEntityMoved or onEntityFlipped; only plain drags
                    // do.
                    if (mode != 2) {
                        EntityListener l = e.entityListener;
                        if (l != null) l.onEntityMoved(e.entityKey, e, stateOf(e));
                    }
                }
                if (mode == 2) {
                    // Zoom handle: the distance to the centre sets the scale, the angle the turn.
                    double cx = e.center.x, cy = e.center.y;
                    // Scale is measured from the down, not the last move, so it does not drift.
                    // Example: down 100 px from the centre at scale 1, now 250 px away, gives 2.5;
                    // 1500 px would give 15, clamped to 10.
                    double d0 = Math.hypot(touchState.downX - cx, touchState.downY - cy);
                    double d1 = Math.hypot(x - cx, y - cy);
                    // A down exactly on the centre gives d0 = 0; scale is then left alone rather
                    // than dividing by zero.
                    if (d0 > 0) {
                        float scale = (float) (touchState.startScale * d1 / d0);
                        e.setScale(Math.max(0.2f, Math.min(scale, 10f)));
                        currentScale = e.getScale();
                    }
                    if (e.isRotatable()) {
                        double a0 = Math.atan2(touchState.downY - cy, touchState.downX - cx);
                        double a1 = Math.atan2(y - cy, x - cx);
                        // Adds the angle swept around the centre since the down: from 0° to 90°
                        // turns the entity 90 degrees past its start.
                        e.setRotation((float) (touchState.startRotation + Math.toDegrees(a1 - a0)));
                    }
                    e.updatePosition();
                } else {
                    e.onDrag(x, y);
                }
                touchState.lastX = x;
                touchState.lastY = y;
                return true;
            }
            case MotionEvent.ACTION_UP: {
                RangeSelectable e = target;
                // Cleared first, so later events of this gesture are declined whatever follows.
                target = null;
                if (e == null) return false;
                if (scaleDetector != null) scaleDetector.onTouchEvent(ev);
                EntityListener l = e.entityListener;
                if (dragging) {
                    if (mode != 2 && l != null) l.onEntityFlipped(e.entityKey, e, stateOf(e), e.moved);
                } else if (pinched) {
                    // A multi-touch gesture is neither a tap nor a long press.
                } else if (ev.getEventTime() - downTime >= ViewConfiguration.getLongPressTimeout()) {
                    // Time is checked only at lift-off, so a long press is reported when the
                    // finger rises, not when the timeout passes.
                    if (l != null) l.onEntityEditRequested(e);
                } else {
                    // A short touch without drag or pinch goes to the inner view in local
                    // coordinates, so it can hit a handle.
                    float[] local = toLocal(e, x, y);
                    e.innerView.onHandleTap(local[0], local[1]);
                }
                e.primaryPointerId = -1;
                return true;
            }
            case MotionEvent.ACTION_CANCEL: {
                RangeSelectable e = target;
                target = null;
                // A cancelled drag is closed like an up, so onEntityFlipped still fires; a cancel
                // is never a tap or long press.
                if (e != null && dragging && mode != 2 && e.entityListener != null) {
                    e.entityListener.onEntityFlipped(e.entityKey, e, stateOf(e), e.moved);
                }
                return e != null;
            }
            default:
                // Covers extra fingers going down or up; any of them marks the gesture as a pinch.
                if (target != null && ev.getPointerCount() > 1) pinched = true;
                if (scaleDetector != null && target != null) scaleDetector.onTouchEvent(ev);
                return target != null;
        }
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        RangeSelectable e = target;
        if (e == null) return false;
        // Multiplies the current scale by each step's factor, so steps compound: from 1, factors
        // 1.5 then 1.2 give 1.8.
        float scale = Math.max(0.2f, Math.min(e.getScale() * detector.getScaleFactor(), 10f));
        e.setScale(scale);
        currentScale = scale;
        e.updatePosition();
        return true;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        // A pinch starts only while an entity owns the gesture.
        return target != null;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
    }
}
