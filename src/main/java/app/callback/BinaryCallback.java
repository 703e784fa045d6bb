/*
 * Function type that takes two arguments and returns one result.
 */
package app.callback;

/** Binary callback. */
public interface BinaryCallback extends kotlin.Function<Object> {
    Object invoke(Object left, Object right);
}
