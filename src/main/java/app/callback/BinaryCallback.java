package app.callback;

import base.CallbackBase;

/** Binary callback. */
public interface BinaryCallback extends CallbackBase {
    /**
     * Combines two values into one result; argument order may matter to implementers.
     */
    Object invoke(Object left, Object right);
}
