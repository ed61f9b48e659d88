package bramevio.trueme.ui.crop;

import android.graphics.Bitmap;

/**
 * Holds the bitmap of the last finished crop.
 */
public final class CropResultActivity {
    public static Bitmap croppedBitmap;

    private CropResultActivity() {
    }
}
