/*
 * Receives one style run's output path; applyStyle passes an empty string on failure.
 */
package com.brarorio.nortemex.processor;

public interface ImageStyleEffector$IStyleImageCallback {
    void onImageStyle(String path);
}
