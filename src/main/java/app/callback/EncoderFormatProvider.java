package app.callback;

/** A no-argument callback (the role of kotlin Function0); ClickDispatcher kind 5 and DispatchTask 5/7 invoke it. */
public interface EncoderFormatProvider extends kotlin.jvm.functions.Function0<Object> {
    @Override
    Object invoke();
}
