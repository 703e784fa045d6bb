/*
 * Function type that takes four arguments and returns one result.
 */
package app.callback;

/** Quad callback. */
public interface QuadCallback extends kotlin.Function<Object> {
    Object invoke(Object first, Object second, Object third, Object fourth);
}
