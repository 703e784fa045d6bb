/*
 * Holds one process-wide single-thread executor, so the tasks submitted to it run one at a time in
 * submission order.
 */
package com.brarorio.nortemex.processor;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class WorkerExecutorHolder {
    public static final ExecutorService executor = Executors.newSingleThreadExecutor(new NamedThreadFactory(1));
}
