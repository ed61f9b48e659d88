/*
 * Puts a decrypted stored thumbnail into a list row on the UI thread, posted by
 * ThumbnailDecryptCallback. The row view may have been reused for another position while
 * decryption ran, so the holder's last position is compared with the loader's, and on a mismatch
 * the bitmap is dropped. On a match the bitmap is shown, either directly or behind the mosaic
 * image, then faded in over 500 ms, and the item's reload flag is cleared.
 */
package bramevio.trueme.ui.contact;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import bramevio.trueme.database.model.LogItem;

import com.fiziico.r2.R;

import util.AppLogger;

class ThumbnailAttachRunnable implements Runnable {
    final ThumbnailDecryptCallback callback;
    final Bitmap bitmap;

    ThumbnailAttachRunnable(ThumbnailDecryptCallback callback, Bitmap bitmap) {
        this.callback = callback;
        this.bitmap = bitmap;
    }

    @Override
    public void run() {
        /* check position again, in case of view recycled */
        final R2DropHistoryActivity.LogAdapter.ViewHolder holder =
                (R2DropHistoryActivity.LogAdapter.ViewHolder) callback.loader.itemView.getTag();

        // A null tag or a different last position means the view now serves another row, so
        // nothing changes and the reload flag stays set.
        if (holder != null && holder.lastPosition == callback.loader.position) {
            /* set thumbnail image */
            AppLogger.logInfo(R2DropHistoryActivity.TAG, "thumbnail attached position : " + callback.loader.position);

            if (bitmap != null && !bitmap.isRecycled()) {
                if (callback.loader.useMosaic) {
                    callback.loader.imageView.setImageResource(R.drawable.mosaic);
                    BitmapDrawable drawable = new BitmapDrawable(callback.loader.adapter.activity.getResources(), bitmap);
                    callback.loader.imageView.setBackground(drawable);
                } else {
                    callback.loader.imageView.setImageBitmap(bitmap);
                }

                Animation fadeAnim = new AlphaAnimation(0.0f, 1.0f);
                fadeAnim.setDuration(500L);
                callback.loader.imageView.startAnimation(fadeAnim);
                holder.imageMissing = false;
            }

            // This runs whether or not a usable bitmap arrived, so the overlay can appear over an
            // empty image.
            if (callback.loader.logType == 3)
                callback.loader.overlayView.setVisibility(View.VISIBLE);

            LogItem.needReload(callback.loader.reloadItem, false);
        } else {
            AppLogger.logDebug(R2DropHistoryActivity.TAG, "out of scope, abandon");
        }
    }
}
