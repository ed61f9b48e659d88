/*
 * Single-method listener notified when the history activity needs an update.
 */
package bramevio.trueme.model.listeners;

public interface OnHistoryActivityUpdateListener {
    void onNotifyHistoryUpdate();
}
