package app.callback;

import base.CallbackBase;

/** Unary transform callback. */
public interface UnaryCallback extends CallbackBase {
    /**
     * Takes one value and returns a result; implementers define what is returned.
     */
    Object invoke(Object value);
}
