package overlay;

/**
 * Plain holder for one gesture's pointer positions and its starting scale and rotation.
 */
public final class TouchState {
    public PollTask listener;
    public float lastX, lastY, downX, downY, startScale, startRotation;
}
