package com.brarorio.nortemex.processor;

public abstract class StreamerDefaults {
    /**
     * A compile-time constant: reads are inlined and do not run the static block.
     */
    public static final int DEFAULT_MODE = 0;

    // Creates a lazy holder for the short-timeout client when the class loads; the holder is not kept.
    static {
        kotlin.LazyKt.lazy(LightClientProvider.INSTANCE);
    }
}
