package app.ui.dialogs;

public interface LinkAddedListener {
    /**
     * Single-method callback receiving one link string.
     */
    void onAdded(String link);
}
