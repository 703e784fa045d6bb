package overlay;

/**
 * Mutable point in overlay (container) pixels: the centre of an entity or of the range circle.
 */
public class CirclePoint {
    public double x;
    public double y;

    public CirclePoint(double x, double y) {
        this.x = x;
        this.y = y;
    }
}
