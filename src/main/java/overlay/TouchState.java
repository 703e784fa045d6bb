/*
 * Plain mutable holder for a listener and six touch-related floats, with no behavior.
 */
package overlay;

public final class TouchState {
    public EntitiesView listener;
    public float lastX, lastY, downX, downY, startScale, startRotation;
}
