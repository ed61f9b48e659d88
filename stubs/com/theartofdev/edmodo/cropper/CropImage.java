// Stand-in for CropImage of the edmodo image cropper (not served), with the members that the app's
// code calls: the oval cut of a bitmap, and the result of the cropper's own crop activity.
package com.theartofdev.edmodo.cropper;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;

public final class CropImage {

    /** Request code under which the cropper's own crop activity is started. */
    public static final int CROP_IMAGE_ACTIVITY_REQUEST_CODE = 203;

    /** Extra under which a crop activity returns its cropped bitmap. */
    public static final String CROP_IMAGE_EXTRA_RESULT = "CROP_IMAGE_EXTRA_RESULT";

    private CropImage() {
    }

    /** The bitmap cut to the oval that fits it, transparent outside. */
    public static Bitmap toOvalBitmap(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        canvas.drawOval(new RectF(0, 0, width, height), paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, 0, 0, paint);
        return output;
    }

    /** The crop result that a crop activity returned in its intent. */
    public static CropImageView.CropResult getActivityResult(Intent data) {
        if (data == null) {
            return new CropImageView.CropResult(null, new IllegalStateException("No crop result"));
        }
        Bitmap bitmap = data.getParcelableExtra(CROP_IMAGE_EXTRA_RESULT);
        return new CropImageView.CropResult(bitmap, bitmap == null ? new IllegalStateException("No crop result") : null);
    }
}
