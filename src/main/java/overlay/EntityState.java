package overlay;

/**
 * Snapshot of an entity handed to EntityListener: where its centre is and its scale.
 */
public class EntityState {
    public final CirclePoint point;
    public final float scale;

    public EntityState(CirclePoint point, float scale) {
        this.point = point;
        this.scale = scale;
    }
}
