package app.callback;

import base.CallbackBase;

/**
 * Declares no methods of its own; only CallbackBase's members apply.
 */
public interface ValueCallback2 extends CallbackBase {}
