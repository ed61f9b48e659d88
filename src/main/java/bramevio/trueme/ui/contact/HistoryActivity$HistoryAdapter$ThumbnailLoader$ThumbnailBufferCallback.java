package bramevio.trueme.ui.contact;

import android.graphics.Bitmap;

import util.FileUtils;

import util.AppLogger;

import crypto.FileCryptoManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import callback.DecryptCallback;

/**
 * Used when no cached thumbnail exists. It builds one from the decrypted original file, stores it
 * and then shows it.
 */
class HistoryActivity$HistoryAdapter$ThumbnailLoader$ThumbnailBufferCallback implements DecryptCallback {
    final HistoryActivity$HistoryAdapter$ThumbnailLoader this$2;
    final String val$thumbnailPath;

    HistoryActivity$HistoryAdapter$ThumbnailLoader$ThumbnailBufferCallback(HistoryActivity$HistoryAdapter$ThumbnailLoader thumbnailLoader, String str) {
        this.this$2 = thumbnailLoader;
        this.val$thumbnailPath = str;
    }

    /**
     * Only the byte variant is acted on.
     */
    @Override
    public void onDecrypted(String s) {
    }

    @Override
    public void onFailed(int error2, String s) {
        // On failure nothing is stored, so the next load takes this slow path again.
        AppLogger.logError(HistoryActivity.TAG9, "decryptFileToBuffer onFailed: " + s);
    }

    @Override
    public void onDecrypted(byte[] decryptedBytes) {
        if (decryptedBytes != null) {
            Bitmap bitmap = FileUtils.decodeSquareBitmap512(decryptedBytes);
            // If decoding yields null, nothing is stored or shown.
            if (bitmap != null) {
                // Store the generated thumbnail so later loads find it
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // JPEG at quality 70 is what gets stored. The uncompressed bitmap is what gets
                // displayed.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 70, baos);
                // Stored at the same path ThumbnailLoader checks first, so later loads take the
                // cached route.
                FileCryptoManager.getInstance(this.this$2.this$1.context).storeStream(new ByteArrayInputStream(baos.toByteArray()), this.val$thumbnailPath);
                this.this$2.this$1.this$0.runOnUiThread(new HistoryActivity$HistoryAdapter$ThumbnailLoader$ThumbnailBufferCallback$ThumbnailBufferAttacher(this, bitmap));
            }
        }
    }
}
