package bramevio.trueme.ui.contact;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import bramevio.trueme.database.model.LogItem;

import com.fiziico.r2.R;

import util.AppLogger;

/**
 * Shows a thumbnail that was just built from the original file, only if the row view still belongs
 * to the loader's position. This path does not touch the overlay or imageMissing.
 */
class RR2ThumbnailBufferAttachRunnable implements Runnable {
    final RR2ThumbnailBufferCallback callback;
    final Bitmap bitmap;

    RR2ThumbnailBufferAttachRunnable(RR2ThumbnailBufferCallback callback, Bitmap bitmap) {
        this.callback = callback;
        this.bitmap = bitmap;
    }

    @Override
    public void run() {
        // The row view may have been recycled for another position while the thumbnail was built.
        // Then the bitmap is dropped and the reload flag is left set.
        final RR2HistoryActivity.RR2LogAdapter.ViewHolder holder = (RR2HistoryActivity.RR2LogAdapter.ViewHolder) callback.loader.itemView.getTag();
        if (holder == null || holder.boundPosition != callback.loader.position) {
            return;
        }

        /* set thumbnail image */
        AppLogger.logInfo(RR2HistoryActivity.TAG, "thumbnail attached position : " + callback.loader.position);

        // A null or recycled bitmap is skipped, but the reload flag below is still cleared.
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
        }

        LogItem.needReload(callback.loader.reloadItem, false);
    }
}
