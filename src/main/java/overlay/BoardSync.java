package overlay;

/**
 * EntityState sent while a sticker is dragged: a copy of its centre at that moment and its scale.
 */
public final class BoardSync extends EntityState {
    public BoardSync(CirclePoint center, float scale) {
        super(new CirclePoint(center.x, center.y), scale);
    }
}
