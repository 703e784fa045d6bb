/*
 * Holds a ready flag, a byte array and a message, each set once by the constructor; the array is
 * kept as passed, not copied.
 */
package com.brarorio.nortemex.processor;

public final class ProcessResult {

    public final boolean ready;
    public final byte[] data;
    public final String message;

    public ProcessResult(boolean ready, byte[] data, String message) {
        this.ready = ready;
        this.data = data;
        this.message = message;
    }
}
