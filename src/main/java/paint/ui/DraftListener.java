package paint.ui;

/**
 * Marks the screen that hosts the draft grid (PaintDraftActivity); the cell listeners cast it back.
 */
public interface DraftListener {
}
