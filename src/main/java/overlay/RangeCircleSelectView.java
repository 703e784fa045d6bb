package overlay;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.view.View;

import com.brarorio.nortemex.R;

/**
 * Circle that picks the strokes to recolour ("colour in range"). Drag it over the strokes, resize
 * it with the handle on its rim, long-press it to choose the colour. The strokes touching the
 * circle (circleCenterPoint, circleRadius, in board pixels) are recoloured.
 */
public final class RangeCircleSelectView extends RangeSelectable {
    public int anchor;
    public LayoutSize layoutSize;

    public RangeCircleSelectView(Context context, CirclePoint point) {
        super(context, point);
    }

    @Override
    public LayoutSize getLayoutSize() {
        return layoutSize;
    }

    /** Margin between the view edge and the circle, room for the handle. */
    public float getInset() {
        return getResources().getDimension(R.dimen.dp8);
    }

    public float getCircleRadius() {
        float side = layoutSize != null ? Math.min(layoutSize.width, layoutSize.height) : Math.min(getWidth(), getHeight());
        return (side / 2f - getInset()) * getScale();
    }

    public CirclePoint getCircleCenterPoint() {
        return center;
    }

    public double getCenterY() {
        return center.y;
    }

    @Override
    public InnerView createInnerView() {
        return new CircleView(this, getContext());
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (layoutSize != null) {
            widthMeasureSpec = View.MeasureSpec.makeMeasureSpec((int) layoutSize.width, View.MeasureSpec.EXACTLY);
            heightMeasureSpec = View.MeasureSpec.makeMeasureSpec((int) layoutSize.height, View.MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /** Draws the dashed circle and its resize handle at the lower right of the rim. */
    static final class CircleView extends InnerView {
        final RangeCircleSelectView circle;
        final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        final Paint handlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        CircleView(RangeCircleSelectView circle, Context context) {
            super(circle, context);
            this.circle = circle;
            float stroke = getResources().getDimension(R.dimen.dp2);
            ringPaint.setStyle(Paint.Style.STROKE);
            ringPaint.setStrokeWidth(stroke);
            ringPaint.setColor(0xFFFF5722);
            ringPaint.setPathEffect(new DashPathEffect(new float[]{stroke * 4, stroke * 3}, 0));
            handlePaint.setStyle(Paint.Style.FILL);
            handlePaint.setColor(0xFFFF5722);
        }

        private float radius() {
            return Math.min(getWidth(), getHeight()) / 2f - circle.getInset();
        }

        private float[] handleCenter() {
            float r = radius();
            // 45 degrees down-right on the rim.
            float d = (float) (r / Math.sqrt(2));
            return new float[]{getWidth() / 2f + d, getHeight() / 2f + d};
        }

        @Override
        public void onHandleTap(float x, float y) {
            // Editing is a long press (EntityListener.onEntityEditRequested).
        }

        @Override
        public int hitTest(float x, float y) {
            float[] h = handleCenter();
            if (Math.hypot(x - h[0], y - h[1]) <= circle.getInset() * 2.5f) {
                return 2;
            }
            return Math.hypot(x - getWidth() / 2f, y - getHeight() / 2f) <= radius() ? 3 : 0;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius(), ringPaint);
            float[] h = handleCenter();
            canvas.drawCircle(h[0], h[1], circle.getInset(), handlePaint);
        }
    }
}
