package bramevio.trueme.ui.contact;

import android.view.View;
import android.widget.ImageView;

import bramevio.trueme.database.model.LogItem;

import app.files.FileManager;

import util.AppLogger;

import app.util.WalletUtils;

import crypto.FileCryptoManager;

import java.io.File;

/**
 * Picks a thumbnail source for one row: the cached thumbnail file, a generated video thumbnail, or
 * the decrypted original file.
 */
class HistoryActivity$HistoryAdapter$ThumbnailLoader implements Runnable {
    final HistoryActivity.HistoryAdapter this$1;
    final boolean val$encrypted;
    final int val$fileType;
    final ImageView val$imageView;
    final LogItem val$item;
    final ImageView val$playIcon;
    final int val$position;
    final LogItem val$reloadItem;
    final View val$view;

    /**
     * reloadItem is kept apart from item; it is the one whose reload flag the attachers set to
     * false.
     */
    HistoryActivity$HistoryAdapter$ThumbnailLoader(HistoryActivity.HistoryAdapter historyAdapter, LogItem logItem, int i, View view, boolean z, ImageView imageView, int i2, ImageView imageView2, LogItem logItem2) {
        this.this$1 = historyAdapter;
        this.val$item = logItem;
        this.val$position = i;
        this.val$view = view;
        this.val$encrypted = z;
        this.val$imageView = imageView;
        this.val$fileType = i2;
        this.val$playIcon = imageView2;
        this.val$reloadItem = logItem2;
    }

    @Override
    public void run() {
        // The cache path is the thumbnails folder path with the getFileName2 result appended
        // directly.
        String thumbnailPath = FileManager.getThumbnailsFolderPath(this.this$1.context) + WalletUtils.getFileName2(this.val$item.getFilePath());
        if (new File(thumbnailPath).exists()) {
            AppLogger.logInfo(HistoryActivity.TAG9, "thumbnail found position : " + this.val$position);
            FileCryptoManager.getInstance(this.this$1.context).decryptFileWithKey(thumbnailPath, new HistoryActivity$HistoryAdapter$ThumbnailLoader$ThumbnailDecryptCallback(this));
        } else if (WalletUtils.getFileTypeFromPath(this.val$item.getFilePath()) == 3) {
            this.this$1.createVideoThumbnail(this.val$imageView, this.val$item.getFilePath(), thumbnailPath);
        } else {
            AppLogger.logInfoIfEnabled(HistoryActivity.TAG9, "thumbnail not existed, something wrong! " + WalletUtils.getFileName2(this.val$item.getFilePath()));
            // Fallback: decrypts the whole original file to build the thumbnail, which costs more
            // than reading the cache.
            FileCryptoManager.getInstance(this.this$1.context).decryptFileWithKey(LogItem.getLogItemFileAbsolutePath(this.this$1.this$0.getFilesDir().getPath(), this.val$item), new HistoryActivity$HistoryAdapter$ThumbnailLoader$ThumbnailBufferCallback(this, thumbnailPath));
        }
    }
}
