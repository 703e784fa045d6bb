package app.callback;

/**
 * Declares no methods of its own; only kotlin.Function's members apply.
 */
public interface ResultCallback extends kotlin.Function<Object> {}
