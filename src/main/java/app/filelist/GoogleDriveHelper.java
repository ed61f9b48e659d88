/*
 * Keeps one process-wide Google API client for Drive and the bookkeeping for restore and sync
 * runs. getClient lazily builds the client, and every connect, disconnect and account-clearing
 * method goes through it. restore and sync only store their callback and target and set a busy
 * flag. While that flag is set, a second call returns at once, until cancelRestore or cancelSync
 * clears it. Drive change events are only logged.
 */
package app.filelist;

import android.content.Context;
import android.util.Log;

import drivesync.RestoreCallback;
import app.backup.SyncCallback;

import app.util.DebugLog;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.events.ChangeEvent;
import com.google.android.gms.drive.events.ChangeListener;
import com.google.android.gms.plus.Plus;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class GoogleDriveHelper implements ChangeListener {
    /**
     * Later getInstance calls ignore their context and return this helper, which keeps the Context
     * from the first call.
     */
    private static GoogleDriveHelper instance;
    private GoogleApiClient client;
    private Context context;
    private String restoreId;
    private RestoreCallback restoreCallback;
    private String syncPath;
    private SyncCallback syncCallback;

    private byte[] buffer = new byte[4096];
    private List files = new ArrayList<>();

    private static final String TAG = "#_GoogleDriveHelper";
    /**
     * Busy flags set by restore and sync and cleared only by cancelRestore and cancelSync, so a
     * run must be cancelled before another can start.
     */
    private boolean restoring = false;
    private boolean syncing = false;

    private GoogleDriveHelper(Context context) {
        this.context = context;
    }

    public static GoogleDriveHelper getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleDriveHelper(context);
        }

        return instance;
    }

    public void cancelRestore() {
        Log.i(TAG, "cancelRestore: isRestoring from " + restoring + ", to false");
        restoring = false;
    }

    public void cancelSync() {
        syncing = false;
    }

    /**
     * Returns false and does nothing when callback is null or the client is not connected. true
     * only means the clear-account request was sent, and callback gets its Status later.
     */
    public boolean clientClearAndDisconnect(final ResultCallback callback) {
        DebugLog.logInfo(TAG, "clientClearAndDisconnect()");
        if (callback == null) {
            DebugLog.logError(TAG, "clientClearAndDisconnect(): callback should not be null");
            return false;
        }

        if (!getClient().isConnected()) {
            DebugLog.logWarn(TAG, "clientClearAndDisconnect(): Google Client is disconnected");
            return false;
        } else {
            DebugLog.logInfo(TAG, "clientClearAndDisconnect(): clear and reconnect");
            getClient().clearDefaultAccountAndReconnect().setResultCallback(new ResultCallback<Status>() {

                @Override
                public void onResult(Status status) {
                    DebugLog.logInfo(TAG, "clientClearAndDisconnect(): disconnect");
                    // Disconnect runs before the caller's callback, so the callback sees a
                    // disconnected client even though the clear call reconnected it.
                    getClient().disconnect();
                    callback.onResult(status);
                }
            });
            return true;
        }
    }

    /**
     * Same contract as clientClearAndDisconnect, but the client stays connected afterwards.
     */
    public boolean clientClearAndReconnect(final ResultCallback callback) {
        DebugLog.logInfo(TAG, "clientClearAndReconnect()");
        if (callback == null) {
            DebugLog.logError(TAG, "clientClearAndReconnect(): callback should not be null");
            return false;
        }

        if (!getClient().isConnected()) {
            DebugLog.logWarn(TAG, "clientClearAndReconnect(): Google Client is disconnected");
            return false;
        } else {
            DebugLog.logInfo(TAG, "clientClearAndReconnect(): clear and reconnect");
            // Here the Status is only passed on, so the client stays in the state the reconnect
            // left it.
            getClient().clearDefaultAccountAndReconnect().setResultCallback(new ResultCallback<Status>() {

                @Override
                public void onResult(Status status) {
                    callback.onResult(status);
                }
            });
            return true;
        }
    }

    /**
     * Both listeners are registered on the shared client before connect, so they receive this
     * connection's result. A null for either returns false with nothing registered.
     */
    public boolean clientConnect(final GoogleApiClient.ConnectionCallbacks connectionCallbacks,
                                  final GoogleApiClient.OnConnectionFailedListener onConnectionFailedListener) {
        DebugLog.logInfo(TAG, "clientConnect()");
        if (connectionCallbacks == null || onConnectionFailedListener == null) {
            DebugLog.logError(TAG, "clientConnect(): callback should not be null");
            return false;
        }

        getClient().registerConnectionCallbacks(connectionCallbacks);

        getClient().registerConnectionFailedListener(onConnectionFailedListener);

        DebugLog.logInfo(TAG, "clientConnect(): connect");
        getClient().connect();
        return true;
    }

    public boolean clientDisconnect() {
        DebugLog.logInfo(TAG, "clientDisconnect()");
        if (!getClient().isConnected()) {
            DebugLog.logWarn(TAG, "clientDisconnect(): Google Client is disconnected");
            return false;
        } else {
            DebugLog.logInfo(TAG, "clientDisconnect(): disconnect");
            getClient().disconnect();
            return true;
        }
    }

    /**
     * Built once on first use with the Drive file and app folder scopes, and reused by every other
     * method.
     */
    public GoogleApiClient getClient() {
        if (client == null) {
            client = new GoogleApiClient.Builder(context)
                    .addApi(Drive.API)
                    .addApi(Plus.API)
                    .addScope(Drive.SCOPE_FILE)
                    .addScope(Drive.SCOPE_APPFOLDER)
                    .build();
        }

        return client;
    }

    /**
     * Returns the field itself, so callers see and can change the helper's list.
     */
    public List getFiles() {
        return files;
    }

    public void restore(final GoogleApiClient client, RestoreCallback callback) {
        Log.i(TAG, "restore: is isRestoring: " + restoring);
        if (restoring) {
            Log.w(TAG, "in restore process, return");
            return;
        }

        // Nothing is downloaded here. The flag stays set until cancelRestore, so any further
        // restore call is ignored.
        restoring = true;
        this.restoreCallback = callback;
        this.restoreId = "";
    }

    public void sync(File syncPath, SyncCallback onSyncListener) {
        Log.i(TAG, "sync folder = " + syncPath + ", isSyncing = " + syncing);
        if (syncing) {
            Log.w(TAG, "in sync process, return");
            return;
        }

        syncing = true;
        this.syncCallback = onSyncListener;
        // Only the absolute path string is kept, so a relative File is resolved against the
        // working directory at this moment.
        this.syncPath = syncPath.getAbsolutePath();
    }

    @Override
    public void onChange(ChangeEvent changeEvent) {
        // Logs the item's encoded id, resource id, deletion and content-change flags and event
        // type. Nothing else reacts to the change.
        Log.i(TAG, "onChange: " + " drive id= " + changeEvent.getDriveId().encodeToString() +
                ", resource id= " + changeEvent.getDriveId().getResourceId() +
                ", deleted= " + changeEvent.hasBeenDeleted() +
                ", content changed= " + changeEvent.hasContentChanged() +
                ", type= " + changeEvent.getType());
    }
}
