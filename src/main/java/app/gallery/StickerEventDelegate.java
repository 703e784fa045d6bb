package app.gallery;

import overlay.InnerInterestDelegate;
import overlay.StickerInnerInterestDelegate;

/**
 * Keeps the entity whose handle view it is given to, so a handle tap can find its owner again.
 */
public final class StickerEventDelegate implements InnerInterestDelegate, StickerInnerInterestDelegate {
    public final Object owner;

    public StickerEventDelegate(Object owner) {
        this.owner = owner;
    }
}
