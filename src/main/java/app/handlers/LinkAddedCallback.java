/*
 * A one-method callback that receives a single added link as text.
 */
package app.handlers;

public interface LinkAddedCallback {
    void onAdded(String link);
}
