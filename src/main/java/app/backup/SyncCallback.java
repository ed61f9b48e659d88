/*
 * Reports the result of a sync, as success with a path or as an error code.
 */
package app.backup;

public interface SyncCallback {
    void onSuccess(int type, String path);
    void onError(int type, int error, String message);
}
