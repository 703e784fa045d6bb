/*
 * Static factories that build WindowInsetsAnimation objects and their bounds by passing the
 * arguments straight to the constructors, with no checks or caching.
 */
package app.insets;

import android.graphics.Insets;
import android.view.WindowInsetsAnimation;
import android.view.animation.Interpolator;

/**
 * Small factories for WindowInsetsAnimation objects.
 */
public abstract class InsetsAnimationFactory {

    public static WindowInsetsAnimation createInsetsAnimation(int types, Interpolator interpolator, long durationMillis) {
        return new WindowInsetsAnimation(types, interpolator, durationMillis);
    }

    public static WindowInsetsAnimation.Bounds createBounds(Insets lowerBound, Insets upperBound) {
        // lowerBound and upperBound are the smallest and largest insets the animation moves
        // between.
        return new WindowInsetsAnimation.Bounds(lowerBound, upperBound);
    }

    public static void doNothing() {
        return;
    }
}
