package overlay;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.brarorio.nortemex.R;

/**
 * Dashed outline shown over the selected entity. It lives in the activity's selection container
 * and copies the entity's position, size, scale and rotation on every update().
 */
public final class SelectionView extends View {
    public final RangeSelectable entity;
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public SelectionView(RangeSelectable entity, Context context) {
        super(context);
        this.entity = entity;
        float stroke = getResources().getDimension(R.dimen.dp1);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(stroke);
        paint.setColor(0xFF2196F3);
        paint.setPathEffect(new DashPathEffect(new float[]{stroke * 6, stroke * 4}, 0));
    }

    public void update() {
        int w = entity.getWidth() > 0 ? entity.getWidth() : entity.getMeasuredWidth();
        int h = entity.getHeight() > 0 ? entity.getHeight() : entity.getMeasuredHeight();
        LayoutSize size = entity.getLayoutSize();
        if (w == 0 && size != null) {
            w = (int) size.width;
            h = (int) size.height;
        }
        if (getLayoutParams() == null || getLayoutParams().width != w || getLayoutParams().height != h) {
            setLayoutParams(new FrameLayout.LayoutParams(w, h));
        }
        // The parent lays this view out at 0,0 like the entities view does its children.
        setX(entity.getX());
        setY(entity.getY());
        setScaleX(entity.getScaleX());
        setScaleY(entity.getScaleY());
        setRotation(entity.getRotation());
        setVisibility(entity.getVisibility());
        invalidate();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Outlines are placed in the parent's pixels like the entities, so the container must
        // cover the same area as EntitiesView (it is added with wrap_content).
        if (getParent() instanceof View) {
            View parent = (View) getParent();
            ViewGroup.LayoutParams lp = parent.getLayoutParams();
            if (lp != null && (lp.width != ViewGroup.LayoutParams.MATCH_PARENT || lp.height != ViewGroup.LayoutParams.MATCH_PARENT)) {
                lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
                lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
                parent.setLayoutParams(lp);
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float half = paint.getStrokeWidth() / 2f;
        canvas.drawRect(half, half, getWidth() - half, getHeight() - half, paint);
    }
}
