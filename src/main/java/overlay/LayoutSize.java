/*
 * Immutable width and height pair that the item views measure themselves to.
 */
package overlay;

public final class LayoutSize {
    public final float width, height;

    public LayoutSize(float w, float h) {
        this.width = w;
        this.height = h;
    }
}
