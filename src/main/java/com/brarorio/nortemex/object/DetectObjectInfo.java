package com.brarorio.nortemex.object;

/**
 * One object found on the whiteboard (or added as a sticker): its bounding box in view pixels and
 * the PNG the renderer cut out for it. Built by the native detection/clip calls and by the app.
 * An id of 0 with an empty path is the list's "plus" placeholder.
 */
public class DetectObjectInfo {
    public int id;
    public int x;
    public int y;
    public int width;
    public int height;
    public String imgFilePath;

    public DetectObjectInfo(int id, int x, int y, int width, int height, String imgFilePath) {
        this.id = id;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.imgFilePath = imgFilePath;
    }
}
