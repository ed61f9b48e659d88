package app.filelist;

import com.google.android.gms.common.ConnectionResult;

import java.util.List;

/**
 * Receives Drive connection, sync-state, error and loaded-file updates.
 */
public interface DriveSyncListener {
    void onConnectionChanged(boolean connected);
    void onConnectionUnresolvable(ConnectionResult result);
    void onConnectionResolved(ConnectionResult result);
    void onError(String msg);
    void onFilesLoaded(List files);
    void onSyncStateChanged(boolean isSyncing);
}
