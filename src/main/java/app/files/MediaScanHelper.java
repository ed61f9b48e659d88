package app.files;

import android.content.Context;
import android.media.MediaScannerConnection;

/**
 * Asks the media scanner to look at a path again, so that the gallery and other apps see a file
 * or folder that was added or removed.
 */
public class MediaScanHelper {
    private final Context context;
    private final String path;
    private final String mimeType;

    public MediaScanHelper(Context context, String path, String mimeType) {
        this.context = context;
        this.path = path;
        this.mimeType = mimeType;
    }

    public void scan() {
        MediaScannerConnection.scanFile(context, new String[]{path}, new String[]{mimeType}, null);
    }
}
