package app.callback;

import base.CallbackBase;

/**
 * Declares no methods of its own; only CallbackBase's members apply.
 */
public interface Callback0 extends CallbackBase {}
