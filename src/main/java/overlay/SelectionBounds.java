package overlay;

/**
 * Rectangle an entity reports for clipping or hit checks, in container pixels.
 */
public final class SelectionBounds {
    public final float left, top, width, height;

    public SelectionBounds(float left, float top, float width, float height) {
        this.left = left;
        this.top = top;
        this.width = width;
        this.height = height;
    }
}
