/*
 * Reports the start of a key-server backup, a success flag, or a failing response code.
 */
package bramevio.trueme.model.listeners;

public interface OnBackupKeyToKeyServerCallback {
    void onBackupKeyToKeyServerStart();
    void onBackupKeyToKeyServerDone(boolean isSuccessful);
    void onBackupKeyToKeyServerFail(int responseCode);
}
