/*
 * Receives the outcome of one download. A failure is reported to the manager. On finish, the log
 * item takes the message id and the manager is told the file is done. The SHA-256 of the target
 * file is then taken, the download path is saved in shared preferences against the sender's
 * x3_file_hash, and the sender's permissions are requested with a PermissionsCallback that carries
 * the checksum. Progress is only logged.
 */
package bramevio.trueme.model;

import android.text.TextUtils;

import app.util.DebugLog;

import bramevio.trueme.cloud.ruby.RubyCloudApi;
import bramevio.trueme.database.model.LogItem;

import util.FileUtils;

import java.util.HashMap;
import java.util.Map;

class FileDownloadCallback implements ShareFileServiceManager.DownloadCallback {

    final DownloadRunnable runnable;
    final ShareFileServiceManager.DownloadInfo downloadInfo;

    FileDownloadCallback(
            DownloadRunnable runnable,
            ShareFileServiceManager.DownloadInfo downloadInfo) {
        this.runnable = runnable;
        this.downloadInfo = downloadInfo;
    }

    @Override
    public void onDownloadFail() {
        DebugLog.logError("ShareFileServiceManager", "onDownloadFail, url=" + runnable.callback.downloadUrl);
        DownloadLogCallback callback = runnable.callback;
        callback.manager.onDownloadFileFail(callback.context, callback.sender, runnable.logItem);
    }


    @Override
    public void onDownloadFinish(final String file_path) {
        // Save permission
        DebugLog.logDebug("ShareFileServiceManager", "handleShareFile(download), onDownloadFinish: file_path=" + file_path);

        DebugLog.logDebug("ShareFileServiceManager", "onDownloadFinish, url=" + runnable.callback.downloadUrl);

        LogItem logItem = runnable.logItem;

        // A null or empty messageId leaves the log item's existing id as it is.
        if (!TextUtils.isEmpty(runnable.callback.messageId)) {
            DebugLog.logDebugIfEnabled("ShareFileServiceManager", "onDownloadFinish, messageId=" + runnable.callback.messageId);
            logItem.setMessageId(runnable.callback.messageId);
        }

        DownloadLogCallback callbackData = runnable.callback;
        // Both the finish report and the checksum use downloadInfo.mTargetPath, while the
        // preference entry below is keyed by the file_path argument.
        callbackData.manager.onDownloadFileFinish(callbackData.context, callbackData.sender, downloadInfo.mTargetPath, logItem);

        String checksum = FileUtils.sha256Checksum(downloadInfo.mTargetPath);
        // A one-entry map: the key is the downloaded path and the value is the hash that came with
        // the message.
        Map<String, String> value = new HashMap<>();
        value.put(file_path, callbackData.x3_file_hash);
        SharedPrefManager.getInstance().saveStringMapToSharedPreferences(value, "pref_x3_hash_owner", "key_file_x3_hash_owner_file_path_list");

        RubyCloudApi.getInstance().getPermissions(callbackData.senderEmail, new PermissionsCallback(this, checksum));
    }

    @Override
    public void onDownloadProgress(final int progress) {
        DebugLog.logDebug("ShareFileServiceManager", "onDownloadProgress, progress = " + progress);
    }
}
