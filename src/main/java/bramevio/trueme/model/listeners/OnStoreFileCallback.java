/*
 * File-store result: a file type code with the File, or an error message.
 */
package bramevio.trueme.model.listeners;

import java.io.File;

public interface OnStoreFileCallback {
    void onSucceeded(int fileType, File file);

    void onFailed(String errorMessage);
}
