package badgemodel;

import android.graphics.Bitmap;
import android.graphics.Color;

/** A one-bit image kept in a numbered buffer of the badge: rows of pixels, eight to a byte. */
public class ImageBuffer {
    public final int id;
    public final int width;
    public final int height;
    public final byte[] pixels;

    public ImageBuffer(int id, int width, int height, byte[] pixels) {
        this.id = id;
        this.width = width;
        this.height = height;
        this.pixels = pixels;
    }

    /** Dark pixels are set bits; with invert, light pixels are. */
    public static ImageBuffer fromBitmap(int id, Bitmap bitmap, boolean invert) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int rowBytes = (width + 7) / 8;
        byte[] pixels = new byte[rowBytes * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int c = bitmap.getPixel(x, y);
                boolean dark = Color.red(c) + Color.green(c) + Color.blue(c) < 3 * 128;
                if (dark != invert) {
                    pixels[y * rowBytes + x / 8] |= (byte) (0x80 >> (x % 8));
                }
            }
        }
        return new ImageBuffer(id, width, height, pixels);
    }
}
