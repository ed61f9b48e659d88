/*
 * Single-method listener notified when the web list is updated.
 */
package bramevio.trueme.model.listeners;

public interface OnWebPageCallback {
    void onWebListUpdated();
}
