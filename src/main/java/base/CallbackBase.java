package base;

/** Marker base of the app.callback.* function interfaces (the role of kotlin.Function). */
public interface CallbackBase extends kotlin.Function<Object> {
}
