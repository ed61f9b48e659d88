package drivesync;

import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;

/**
 * Callbacks of the upload and download tasks. onStart runs in onPreExecute; the others are called
 * from doInBackground, off the main thread.
 */
public interface TaskListener {
    void onStart();

    /**
     * errorCode is one of the manager's task result codes.
     */
    void onFailed(int errorCode, String errorText);


    /**
     * Called when the task completed.
     */
    void onSuccess();

    /**
     * Called when the user has to authorize Drive access.
     *
     * @param e the exception carrying the authorization request
     */
    void onAuthRequired(UserRecoverableAuthIOException e);

    /**
     * progress is a fraction from 0 to 1.
     */
    void onProgress(float progress);


}
