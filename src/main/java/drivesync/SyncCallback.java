package drivesync;

/**
 * Handed to the Drive helper with a sync request; it declares no events of its own, and the
 * helper's sync events (app.backup.SyncCallback) do nothing unless an implementer overrides them.
 */
public interface SyncCallback extends app.backup.SyncCallback {
    @Override
    default void onSuccess(int type, String path) {
    }

    @Override
    default void onError(int type, int error, String message) {
    }
}
