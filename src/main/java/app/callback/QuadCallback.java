package app.callback;

import base.CallbackBase;

/** Quad callback. */
public interface QuadCallback extends CallbackBase {
    /**
     * Takes four values in a fixed order and returns one result.
     */
    Object invoke(Object first, Object second, Object third, Object fourth);
}
