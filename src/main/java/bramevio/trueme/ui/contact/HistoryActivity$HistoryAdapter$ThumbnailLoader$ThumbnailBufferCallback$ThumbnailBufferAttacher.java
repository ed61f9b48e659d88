package bramevio.trueme.ui.contact;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import bramevio.trueme.database.model.LogItem;

import util.AppLogger;

import com.fiziico.r2.R;

/**
 * Shows a thumbnail just generated from the full file. Unlike the cached path, it does not check
 * the row's position, clear holder.loading or show the play icon.
 */
class HistoryActivity$HistoryAdapter$ThumbnailLoader$ThumbnailBufferCallback$ThumbnailBufferAttacher implements Runnable {
    final HistoryActivity$HistoryAdapter$ThumbnailLoader$ThumbnailBufferCallback this$3;
    final Bitmap val$bitmap;

    HistoryActivity$HistoryAdapter$ThumbnailLoader$ThumbnailBufferCallback$ThumbnailBufferAttacher(HistoryActivity$HistoryAdapter$ThumbnailLoader$ThumbnailBufferCallback thumbnailBufferCallback, Bitmap bitmap) {
        this.this$3 = thumbnailBufferCallback;
        this.val$bitmap = bitmap;
    }

    @Override
    public void run() {
        HistoryActivity$HistoryAdapter$ThumbnailLoader loader = this.this$3.this$2;
        AppLogger.logInfo(HistoryActivity.TAG9, "thumbnail attached position : " + loader.val$position);
        // Null or recycled bitmaps draw nothing.
        if (this.val$bitmap != null && !this.val$bitmap.isRecycled()) {
            // Encrypted items keep the mosaic on top, with the thumbnail as background.
            if (loader.val$encrypted) {
                loader.val$imageView.setImageResource(R.drawable.mosaic);
                loader.val$imageView.setBackground(new BitmapDrawable(this.this$3.this$2.this$1.this$0.getResources(), this.val$bitmap));
            } else {
                loader.val$imageView.setImageBitmap(this.val$bitmap);
            }
            Animation anim = new AlphaAnimation(0.0f, 1.0f);
            anim.setDuration(500);
            loader.val$imageView.startAnimation(anim);
        }
        // Runs whether or not a bitmap was shown.
        LogItem.needReload(loader.val$reloadItem, false);
    }
}
