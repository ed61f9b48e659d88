/*
 * Packs one form-data download with its batch position into a Runnable. Its run method starts the
 * download through ShareFileServiceManager and hands itself to a new DownloadFormDataCallback,
 * which reads fileKey, fileInfo, index and count back from these fields once the download ends.
 */
package bramevio.trueme.newfile;

import android.util.Log;

import bramevio.trueme.cloud.ruby.model.d2.s3p2p.S3P2PFileInfo;
import bramevio.trueme.model.ShareFileServiceManager;

import app.util.DebugLog;
import app.util.WalletUtils;

class DownloadFormDataRunnable implements Runnable {
    final FileModeActivity activity;
    final int count;
    final S3P2PFileInfo fileInfo;
    final String fileKey;
    final String filePath;
    final String formName;
    /**
     * Zero-based position of this download among count downloads; the callback compares it with
     * count - 1.
     */
    final int index;
    final String ownerEmail;

    DownloadFormDataRunnable(FileModeActivity fileModeActivity, String filePath, String ownerEmail, String fileKey, String formName, S3P2PFileInfo s3p2PFileInfo, int index, int count) {
        this.activity = fileModeActivity;
        this.filePath = filePath;
        this.ownerEmail = ownerEmail;
        this.fileKey = fileKey;
        this.formName = formName;
        this.fileInfo = s3p2PFileInfo;
        this.index = index;
        this.count = count;
    }

    public void run() {
        try {
            // Only the file name part of filePath is passed on, not the whole path.
            ShareFileServiceManager.getInstance().downloadS3p2pFormData(WalletUtils.getFileName(this.filePath), this.ownerEmail, this.fileKey, this.formName, new DownloadFormDataCallback(this));
        } catch (Exception e) {
            // Exceptions raised while starting the download are logged with their stack trace and
            // not rethrown.
            DebugLog.logError(FileModeActivity.TAG, Log.getStackTraceString(e));
        }
    }
}
