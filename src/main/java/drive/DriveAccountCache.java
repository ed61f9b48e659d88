package drive;

import android.util.Log;

import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;

import app.filelist.GoogleDriveHelper;
import bramevio.trueme.model.ApplicationContextHelper;

/**
 * The Google account that Drive backup and restore use.
 */
public class DriveAccountCache {

    private static final String TAG = "DriveAccountCache";

    /**
     * Clears the default Google account of the Drive client and disconnects it, so that the next
     * backup or restore asks for an account again. Nothing is cleared when the client is not connected.
     */
    public static void clear() {
        GoogleDriveHelper.getInstance(ApplicationContextHelper.getInstance().getContext())
                .clientClearAndDisconnect(new ResultCallback<Status>() {
                    @Override
                    public void onResult(Status status) {
                        Log.i(TAG, "clear: " + status);
                    }
                });
    }
}
