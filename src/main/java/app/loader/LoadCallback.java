package app.loader;

/**
 * Interface for receiving event notifications.
 */
public interface LoadCallback {
    /**
     * Called when an event occurs.
     * @param eventType The type of event.
     * @param eventData Optional event data.
     */
    void onEvent(int eventType, Object eventData);

    /**
     * Called when an asset cannot be opened because it is stored compressed.
     */
    void onFileCompressed();
}
