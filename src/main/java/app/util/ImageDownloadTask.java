/*
 * Downloads a single image in the background and shows it in the ImageView given to the
 * constructor. doInBackground fetches and decodes the URL, and onPostExecute passes the result to
 * setBitmap, which keeps it in the public field and displays it.
 */
package app.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;

//async task
public class ImageDownloadTask extends AsyncTask<String, Void, Bitmap> {
    private static final String TAG = DebugLog.getTagPrefix() +"DownloadImageTask";
    public ImageView imageView;
    public Bitmap bitmap;

    public ImageDownloadTask(ImageView imageView) {
        this.imageView = imageView;
    }

    protected Bitmap doInBackground(String... pictureUrls) {
        DebugLog.logDebug(TAG, "doInBackground : " +pictureUrls);
        // Only the first URL is used, and any further arguments are ignored.
        String pictureUrl = pictureUrls[0];
        Bitmap bitmap = null;
        try {
            InputStream in = new URL(pictureUrl).openStream();
            bitmap = BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            DebugLog.logError(TAG, e.getMessage());
            e.printStackTrace();
        }
        return bitmap;
    }

    protected void onPostExecute(Bitmap bitmap) {
        setBitmap(bitmap);
    }

    protected void setBitmap(Bitmap image) {
        bitmap = image;
        imageView.setImageBitmap(image);
    }


}
