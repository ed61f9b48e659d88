package app.filelist;

import com.google.android.gms.common.ConnectionResult;

import java.util.List;

/**
 * Receives the file list's selection, path and loaded files, and its Drive connection results.
 */
public interface DriveSyncListener {
    void onOneFileSelected(boolean oneSelected);
    void onConnectionUnresolvable(ConnectionResult result);
    void onConnectionResolved(ConnectionResult result);
    void updatePath(String path);
    void onFilesLoaded(List files);
    void onFileSelected(boolean fileSelected);
}
