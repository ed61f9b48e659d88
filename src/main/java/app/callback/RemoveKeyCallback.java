package app.callback;

/**
 * The key card picked in the remove-key picker, by its name.
 */
public interface RemoveKeyCallback {
    void onKeySelected(String keyName);
}
