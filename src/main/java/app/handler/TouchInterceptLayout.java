package app.handler;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * FrameLayout that never handles touch events itself.
 */
public final class TouchInterceptLayout extends FrameLayout {
    /**
     * Returning false for ACTION_DOWN means this view gets no further events of that gesture.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(event, "event");
        // Not consumed: the event is left to other views.
        return false;
    }

    public TouchInterceptLayout(Context context) {
        super(context);
    }
}
