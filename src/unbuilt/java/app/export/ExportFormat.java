/*
 * Lists the export output kinds passed to the reward gate.
 */
package app.export;

public enum ExportFormat{ PNG,GIF,HEIC,LIVE_PHOTO,MP4,STILL_IMAGE }
