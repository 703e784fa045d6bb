package app.callback;

/**
 * Declares no methods of its own; only kotlin.Function's members apply.
 */
public interface CompletionCallback extends kotlin.Function<Object> {}
