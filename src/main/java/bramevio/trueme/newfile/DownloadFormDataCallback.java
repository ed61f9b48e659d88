/*
 * Handles the result of one form-data download started by DownloadFormDataRunnable, reading that
 * runnable's fields for the key, file info and batch position. When the download finishes, it
 * removes the file key from one stored string map and records the downloaded path against the file
 * info's link_to_sha1 in another. The callback whose index is count - 1 then sends a local and a
 * system-wide broadcast. A failed download is only logged, and progress is ignored.
 */
package bramevio.trueme.newfile;

import android.content.Context;
import android.content.Intent;

import bramevio.trueme.model.ApplicationContextHelper;
import bramevio.trueme.model.ShareFileServiceManager;
import bramevio.trueme.model.SharedPrefManager;

import app.util.DebugLog;

import broadcast.LocalBroadcastHelper;

import java.util.HashMap;
import java.util.Map;

class DownloadFormDataCallback implements ShareFileServiceManager.DownloadCallback {
    final DownloadFormDataRunnable downloadFormDataRunnable;

    DownloadFormDataCallback(DownloadFormDataRunnable downloadFormDataRunnable) {
        this.downloadFormDataRunnable = downloadFormDataRunnable;
    }

    public void onDownloadFail() {
        DebugLog.logError(FileModeActivity.TAG, "downloadS3p2pFormData: onDownloadFail()");
    }

    public void onDownloadFinish(String path) {
        DebugLog.logDebugIfEnabled(FileModeActivity.TAG, "downloadS3p2pFormData: onDownloadFinish(), file_path = " + path);
        try {
            Map<String, String> hashInfoToDelete = new HashMap<>();
            // An empty value is enough here, because the delete call is given this map for its
            // key.
            hashInfoToDelete.put(this.downloadFormDataRunnable.fileKey, "");
            Map<String, String> ownerFilePaths = new HashMap<>();
            ownerFilePaths.put(path, this.downloadFormDataRunnable.fileInfo.link_to_sha1);

            // The delete runs before the save. An exception in either one is printed and
            // swallowed, so the broadcast check below still runs.
            SharedPrefManager.getInstance().deleteStringMapToSharedPreferences(hashInfoToDelete, "pref_x3_hash_file_info", "key_file_x3_hash_info_list_all");
            SharedPrefManager.getInstance().saveStringMapToSharedPreferences(ownerFilePaths, "pref_x3_hash_owner", "key_file_x3_hash_owner_file_path_list");

        } catch (Exception e) {
            e.printStackTrace();
        }
        // Only the last item of the batch broadcasts. For example, with count 3 only index 2
        // passes this test, and indices 0 and 1 skip it.
        if (this.downloadFormDataRunnable.index == this.downloadFormDataRunnable.count - 1) {
            Context context = ApplicationContextHelper.getInstance().getContext();
            LocalBroadcastHelper.getInstance(context).sendBroadcast(new Intent("action_update_file_list"));
            context.sendBroadcast(new Intent("x3_file_list_update"));
        }
    }

    public void onDownloadProgress(int progress) {
    }
}
