/*
 * Result of writing contacts to a JSON file: the path, a failure, or a missing file.
 */
package bramevio.trueme.model.listeners;

public interface OnContactToJsonFileCallback {
    void onSucceeded(String path);
    void onFailed();
    void onFileNotExist();
}
