package com.brarorio.nortemex.processor;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Executor for converting images to strokes.
 */
public abstract class StrokeExecutors {

    // Single thread; its thread is a daemon.
    public static final ExecutorService converterExecutor =
            Executors.newSingleThreadExecutor(new NamedThreadFactory(1));
}
