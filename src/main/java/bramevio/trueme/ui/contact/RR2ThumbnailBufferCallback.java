package bramevio.trueme.ui.contact;

import android.graphics.Bitmap;

import util.AppLogger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import util.FileUtils;

import crypto.FileCryptoManager;

import callback.DecryptCallback;

/**
 * Used when no thumbnail file exists. It decrypts the original file, builds a square thumbnail,
 * saves it at thumbnailPath and shows it.
 */
class RR2ThumbnailBufferCallback implements DecryptCallback {
    final RR2ThumbnailLoader loader;
    final String thumbnailPath;

    RR2ThumbnailBufferCallback(RR2ThumbnailLoader loader, String thumbnailPath) {
        this.loader = loader;
        this.thumbnailPath = thumbnailPath;
    }

    /**
     * Called when decrypt is complete.
     *
     * @param filePath file's path which has been decrypted
     */
    @Override
    public void onDecrypted(String filePath) {
    }

    /**
     * The callback function when any exception occurred.
     *
     * @param error  error code
     * @param reason reason for this error
     */
    @Override
    public void onFailed(int error, String reason) {
        // Failure is only logged. No thumbnail is saved or shown.
        AppLogger.logError(RR2HistoryActivity.TAG, "decryptFileToBuffer onFailed: " + reason);
    }

    /**
     * Called when need to decrypt to a stream buffer.
     *
     * @param buffer the buffer of decrypted data
     */
    @Override
    public void onDecrypted(byte[] buffer) {
        // thumbnail not found: build one from the decrypted original file
        if (buffer != null) {
            // generate thumbnail
            final Bitmap bitmap = FileUtils.decodeSquareBitmap512(buffer);
            // Undecodable data stops here. Nothing is saved or shown, and the reload flag is
            // untouched.
            if (bitmap == null)
                return;

            // The thumbnail is re-encoded as JPEG at quality 70 before saving.
            ByteArrayOutputStream outStream = new ByteArrayOutputStream();

            // create and save a copy of thumbnail
            bitmap.compress(Bitmap.CompressFormat.JPEG, 70, outStream);
            // The path is the one RR2ThumbnailLoader checks, so later loads take the
            // existing-thumbnail branch instead of decrypting the original again.
            FileCryptoManager.getInstance(loader.adapter.context).storeStream(new ByteArrayInputStream(outStream.toByteArray()),
                    thumbnailPath);

            // attach to image
            loader.adapter.activity.runOnUiThread(new RR2ThumbnailBufferAttachRunnable(this, bitmap));
        }
    }
}
