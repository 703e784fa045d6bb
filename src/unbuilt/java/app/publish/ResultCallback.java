/*
 * Receives a review outcome: acceptance, the content hash, and any rejection reason.
 */
package app.publish;

public interface ResultCallback {
    void onResult(boolean accepted, String contentHash, String reason);
}
