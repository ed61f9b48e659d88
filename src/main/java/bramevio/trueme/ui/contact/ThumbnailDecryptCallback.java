package bramevio.trueme.ui.contact;

import android.graphics.Bitmap;

import util.AppLogger;

import util.FileUtils;

import callback.DecryptCallback;

/**
 * Callback for decrypting a thumbnail file that already exists. Only the buffer variant delivers
 * data here.
 */
class ThumbnailDecryptCallback implements DecryptCallback {
    final ThumbnailLoader loader;

    ThumbnailDecryptCallback(ThumbnailLoader loader) {
        this.loader = loader;
    }

    /**
     * Called when decrypt is complete.
     *
     * @param filePath file's path which has been decrypted
     */
    @Override
    public void onDecrypted(String filePath) {
        AppLogger.logInfo(R2DropHistoryActivity.TAG, "onDecrypted onComplete: should not be called!");
    }

    /**
     * The callback function when any exception occurred.
     *
     * @param error  error code
     * @param reason reason for this error
     */
    @Override
    public void onFailed(int error, String reason) {
        // Failure is only logged. Nothing is attached and the reload flag is left unchanged.
        AppLogger.logWarn(R2DropHistoryActivity.TAG, "decryptFile onFailure: " + reason);
    }

    /**
     * Called when need to decrypt to a stream buffer.
     *
     * @param buffer the buffer of decrypted data
     */
    @Override
    public void onDecrypted(byte[] buffer) {
        AppLogger.logInfo(R2DropHistoryActivity.TAG, "onDecrypted to buffer onComplete");
        AppLogger.logInfo(R2DropHistoryActivity.TAG, "thumbnail decrypted position : " + loader.position);

        // A null buffer ends here and nothing is posted.
        if (buffer != null) {
            final Bitmap bitmap = FileUtils.decodeBitmap(buffer);
            // Decoding runs on the callback's thread. Only the view update is posted. The bitmap
            // may be null, which the runnable checks.
            loader.adapter.activity.runOnUiThread(new ThumbnailAttachRunnable(this, bitmap));
        }
    }
}
