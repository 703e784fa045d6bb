package app.callback;

/** Unary transform callback. */
public interface UnaryCallback extends kotlin.Function<Object> {
    /**
     * Takes one value and returns a result; implementers define what is returned.
     */
    Object invoke(Object value);
}
