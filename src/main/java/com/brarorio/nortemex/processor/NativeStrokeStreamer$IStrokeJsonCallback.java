/*
 * Receives stroke JSON with done, loop and duration values, or an error message.
 */
package com.brarorio.nortemex.processor;

import androidx.annotation.NonNull;

public interface NativeStrokeStreamer$IStrokeJsonCallback {

    void onStrokeJson(@NonNull String strokeJson, boolean done, boolean loop, float duration);

    void onError(@NonNull String message);
}
