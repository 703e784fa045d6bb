package overlay;

/**
 * Receiver of a clip frame's check-handle tap (ObjectItemView.rangeEventDelegate).
 */
public interface OverlayCallback {
}
