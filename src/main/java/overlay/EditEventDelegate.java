package overlay;

/**
 * Receiver of sticker edits (delete handle); the object list implements it.
 */
public interface EditEventDelegate {
}
