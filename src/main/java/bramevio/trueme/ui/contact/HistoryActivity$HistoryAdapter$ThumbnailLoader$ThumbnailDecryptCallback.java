package bramevio.trueme.ui.contact;

import android.graphics.Bitmap;

import util.FileUtils;

import util.AppLogger;

import callback.DecryptCallback;

/**
 * Receives the cached thumbnail file decrypted into memory.
 */
class HistoryActivity$HistoryAdapter$ThumbnailLoader$ThumbnailDecryptCallback implements DecryptCallback {
    final HistoryActivity$HistoryAdapter$ThumbnailLoader this$2;

    HistoryActivity$HistoryAdapter$ThumbnailLoader$ThumbnailDecryptCallback(HistoryActivity$HistoryAdapter$ThumbnailLoader thumbnailLoader) {
        this.this$2 = thumbnailLoader;
    }

    @Override
    public void onDecrypted(String s) {
        // Only the byte variant is expected from decryptFileWithKey here, so this one is just
        // logged.
        AppLogger.logInfo(HistoryActivity.TAG9, "onDecrypted onComplete: should not be called!");
    }

    @Override
    public void onFailed(int error2, String s) {
        // Failure only logs; the row keeps its placeholder.
        AppLogger.logWarn(HistoryActivity.TAG9, "decryptFile onFailure: " + s);
    }

    @Override
    public void onDecrypted(byte[] decryptedBytes) {
        AppLogger.logInfo(HistoryActivity.TAG9, "onDecrypted to buffer onComplete");
        AppLogger.logInfo(HistoryActivity.TAG9, "thumbnail decrypted position : " + this.this$2.val$position);
        // Null bytes end the load without posting any UI update.
        if (decryptedBytes != null) {
            // Decoding runs off the UI thread. The result may be null and is checked by the
            // attacher.
            Bitmap bitmap = FileUtils.decodeBitmap(decryptedBytes);
            this.this$2.this$1.this$0.runOnUiThread(new HistoryActivity$HistoryAdapter$ThumbnailLoader$ThumbnailDecryptCallback$ThumbnailDecryptedAttacher(this, bitmap));
        }
    }
}
