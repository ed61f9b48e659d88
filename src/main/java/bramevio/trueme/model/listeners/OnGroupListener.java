/*
 * Single-method listener notified after the group list is updated.
 */
package bramevio.trueme.model.listeners;

public interface OnGroupListener {
    void onNotifyGroupListUpdated();
}
