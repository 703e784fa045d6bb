/*
 * Enumerates four export targets: still image, GIF, live photo and MP4.
 */
package com.brarorio.nortemex.processor;

public enum ExportFormat {
    IMAGE,
    GIF,
    LIVE_PHOTO,
    MP4
}
