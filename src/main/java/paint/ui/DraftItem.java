package paint.ui;

/**
 * One cell of the draft grid: the thumbnail path and the caption under it.
 */
public final class DraftItem {
    public final String imagePath;
    public final String title;

    public DraftItem(String imagePath, String title) {
        this.imagePath = imagePath;
        this.title = title;
    }
}
