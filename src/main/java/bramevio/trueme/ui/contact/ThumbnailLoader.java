/*
 * A Runnable that finds the thumbnail for one list row. If an encrypted thumbnail already exists
 * in the thumbnails folder, it is decrypted into a buffer for ThumbnailDecryptCallback. Otherwise,
 * unless the file type from the path is 3, the original file is decrypted and
 * ThumbnailBufferCallback builds a thumbnail, stores it at the same path and shows it. The views
 * and position captured here let the UI-thread attach step check that the row was not recycled in
 * the meantime.
 */
package bramevio.trueme.ui.contact;

import android.view.View;
import android.widget.ImageView;

import bramevio.trueme.database.model.LogItem;

import util.AppLogger;
import app.util.WalletUtils;

import java.io.File;

import app.files.FileManager;

import crypto.FileCryptoManager;

class ThumbnailLoader implements Runnable {
    /**
     * This is the row index when the task was created, and it is later compared with the holder's
     * last position.
     */
    final int position;
    final int logType;
    final View itemView;
    final boolean useMosaic;
    final LogItem item;
    final LogItem reloadItem;
    final ImageView imageView;
    final ImageView overlayView;
    final R2DropHistoryActivity.LogAdapter adapter;

    ThumbnailLoader(R2DropHistoryActivity.LogAdapter adapter, LogItem item, int position, View itemView, boolean useMosaic,
                    ImageView imageView, int logType, ImageView overlayView, LogItem reloadItem) {
        this.adapter = adapter;
        this.item = item;
        this.position = position;
        this.itemView = itemView;
        this.useMosaic = useMosaic;
        this.imageView = imageView;
        this.logType = logType;
        this.overlayView = overlayView;
        this.reloadItem = reloadItem;
    }

    @Override
    public void run() {
        // The path is the folder path joined directly to the item file's name, with no separator
        // added here. That same path receives any thumbnail built from the original.
        String thumbnailName = FileManager.getThumbnailsFolderPath(adapter.context);
        thumbnailName += WalletUtils.getFileName(item.getFilePath());
        File thumbnailFile = new File(thumbnailName);

        /* if thumbnail exists in thumbnail folder, decrypt it */
        if (thumbnailFile.exists()) {
            AppLogger.logInfo(R2DropHistoryActivity.TAG, "thumbnail found position : " + position);
            FileCryptoManager.getInstance(adapter.context).decryptFileWithKey(thumbnailName, new ThumbnailDecryptCallback(this));
        }
        // when thumbnail not found, decrypt the original file to create one
        else if (WalletUtils.getFileTypeFromPath(item.getFilePath()) != 3) {
            AppLogger.logInfoIfEnabled(R2DropHistoryActivity.TAG, "thumbnail not existed, something wrong! " +
                    WalletUtils.getFileName(item.getFilePath()));
            final String absolutePath = LogItem.getLogItemFileAbsolutePath(adapter.activity.getFilesDir().getPath(), item);
            FileCryptoManager.getInstance(adapter.context).decryptFileWithKey(absolutePath, new ThumbnailBufferCallback(this, thumbnailName));
        }
    }
}
