package drivesync;

/**
 * Handed to the Drive helper with a restore request; it declares no events of its own.
 */
public interface RestoreCallback {
}
