package drivesync;

/**
 * Handed to the Drive helper with a sync request; it declares no events of its own.
 */
public interface SyncCallback {
}
