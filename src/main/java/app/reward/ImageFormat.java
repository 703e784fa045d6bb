/*
 * Six fixed format constants; their ordinals follow declaration order, from PNG first to
 * STILL_IMAGE last.
 */
package app.reward;

public enum ImageFormat {
    PNG, GIF, HEIC, LIVE_PHOTO, MP4, STILL_IMAGE
}
