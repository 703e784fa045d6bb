package overlay;

/**
 * Holder of the sticker that a sticker frame's handles act for (see StickerHandleView.onHandleTap).
 */
public interface StickerInnerInterestDelegate {
}
