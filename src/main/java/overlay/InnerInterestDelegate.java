package overlay;

/**
 * Holder of the entity that a clip frame's handles act for (see ObjectCropView.onHandleTap).
 */
public interface InnerInterestDelegate {
}
