package bramevio.trueme.ui.contact;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import bramevio.trueme.database.model.LogItem;

import util.AppLogger;

import com.fiziico.r2.R;

import holder.LogItemViewHolder;

/**
 * Shows a decrypted cached thumbnail, but only if the row view still belongs to the requested
 * position.
 */
class HistoryActivity$HistoryAdapter$ThumbnailLoader$ThumbnailDecryptCallback$ThumbnailDecryptedAttacher implements Runnable {
    final HistoryActivity$HistoryAdapter$ThumbnailLoader$ThumbnailDecryptCallback this$3;
    final Bitmap val$bitmap;

    HistoryActivity$HistoryAdapter$ThumbnailLoader$ThumbnailDecryptCallback$ThumbnailDecryptedAttacher(HistoryActivity$HistoryAdapter$ThumbnailLoader$ThumbnailDecryptCallback thumbnailDecryptCallback, Bitmap bitmap) {
        this.this$3 = thumbnailDecryptCallback;
        this.val$bitmap = bitmap;
    }

    @Override
    public void run() {
        HistoryActivity$HistoryAdapter$ThumbnailLoader loader = this.this$3.this$2;
        LogItemViewHolder holder = (LogItemViewHolder) loader.val$view.getTag();
        // The row view now shows another position, so the thumbnail is dropped
        if (holder == null || holder.position != loader.val$position) {
            AppLogger.logDebug(HistoryActivity.TAG9, "out of scope, abandon");
            return;
        }
        AppLogger.logInfo(HistoryActivity.TAG9, "thumbnail attached position : " + loader.val$position);
        // A null or recycled bitmap is skipped: nothing is drawn and holder.loading is left
        // unchanged.
        if (this.val$bitmap != null && !this.val$bitmap.isRecycled()) {
            // Encrypted items keep the mosaic image on top, with the real thumbnail set as the
            // background.
            if (loader.val$encrypted) {
                loader.val$imageView.setImageResource(R.drawable.mosaic);
                loader.val$imageView.setBackground(new BitmapDrawable(this.this$3.this$2.this$1.this$0.getResources(), this.val$bitmap));
            } else {
                loader.val$imageView.setImageBitmap(this.val$bitmap);
            }
            // Fades the image in over 500 ms.
            Animation anim = new AlphaAnimation(0.0f, 1.0f);
            anim.setDuration(500);
            loader.val$imageView.startAnimation(anim);
            holder.loading = false;
        }
        // Type 3 is the type ThumbnailLoader sends to createVideoThumbnail. The play icon appears
        // even when the bitmap was unusable.
        if (loader.val$fileType == 3 && loader.val$playIcon != null) {
            loader.val$playIcon.setVisibility(View.VISIBLE);
        }
        // Reached on every path past the position check, including a skipped bitmap.
        LogItem.needReload(loader.val$reloadItem, false);
    }
}
