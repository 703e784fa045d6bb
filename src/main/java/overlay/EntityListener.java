package overlay;

/**
 * Events of the overlay entities (stickers, clip frame, range circle). EntitiesView fires them in
 * this order during a touch on an entity: onEntitySelected (if it was not selected) and
 * onEntityStateChanged on down; onEntityMoved when a drag starts; onEntityScaled for each drag
 * step the entity reports; onEntityFlipped when the drag ends. A long press without moving asks
 * for onEntityEditRequested.
 */
public interface EntityListener {
    void onEntityScaled(String path, RangeSelectable entity, EntityState state, float delta);

    void onEntityFlipped(String path, RangeSelectable entity, EntityState state, boolean moved);

    void onEntityStateChanged(RangeSelectable entity, EntityState state);

    void onEntityMoved(String path, RangeSelectable entity, EntityState state);

    boolean onEntitySelected(RangeSelectable entity);

    boolean onEntityEditRequested(RangeSelectable entity);
}
