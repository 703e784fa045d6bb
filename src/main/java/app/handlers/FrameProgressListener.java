/*
 * The actions the online board actions dialog reports to its listener: open, pin, copy and delete.
 */
package app.handlers;

public interface FrameProgressListener {
    void onOpen(String filePath);

    void onPin(String filePath, long boardId, boolean pinned);

    void onCopy(String filePath);

    void onDelete(long boardId);
}
