/*
 * Secret-file result: the resulting LogItem on success, or an Error on failure.
 */
package bramevio.trueme.model.listeners;

import bramevio.trueme.database.model.LogItem;

public interface OnSecretFileCallback {
    void onSucceeded(LogItem log);

    void onFailed(Error error);
}
