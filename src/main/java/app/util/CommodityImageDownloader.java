/*
 * Downloads one picture per URL in the background and stores each as Base64 on the matching
 * R2BoxContent entry. It then replaces the saved commodity list with the updated array.
 * doInBackground fills the array given to the constructor, and onPostExecute hands it to
 * saveToPrefs when the work is done. saveToPrefs clears and rewrites the stored list, then calls
 * the optional done callback.
 */
package app.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import bramevio.trueme.cloud.ruby.model.R2BoxContent;
import bramevio.trueme.model.SharedPrefManager;
import bramevio.trueme.ui.toolbox.d2box.D2BoxTicketsActivity;

import java.io.InputStream;
import java.net.URL;

//async task
    public class CommodityImageDownloader extends AsyncTask<String, Void, R2BoxContent[]> {

        private static final String TAG = DebugLog.getTagPrefix() +"ConvertImageBitmapJsonToR2BoxContextTask";
        private R2BoxContent[] contents;
        D2BoxTicketsActivity.DoneCallback doneCallback;
        private boolean small2fa;

        public CommodityImageDownloader(boolean small2fa, R2BoxContent[] result, D2BoxTicketsActivity.DoneCallback doneCallback) {
            contents = result;
            this.doneCallback = doneCallback;
            this.small2fa = small2fa;
        }

        /**
         * URLs and contents are matched by index, so the array needs at least as many entries as
         * there are URLs; for example, three URLs update contents[0] to contents[2] and leave
         * later entries as they were.
         */
        protected R2BoxContent[] doInBackground(String... pictureUrls) {
            DebugLog.logDebug(TAG, "doInBackground()");

            for(int i = 0; i < pictureUrls.length; i++) {
                String pictureUrl = pictureUrls[i];
                Bitmap bitmap = null;

                DebugLog.logDebugIfEnabled(TAG, "doInBackground: "+ pictureUrls[i]);
                // A failed download is logged and leaves bitmap null; the loop still encodes that
                // null and goes on to the next URL.
                try {
                    InputStream in = new URL(pictureUrl).openStream();
                    bitmap = BitmapFactory.decodeStream(in);
                } catch (Exception e) {
                    DebugLog.logError(TAG, e.getMessage());
                    e.printStackTrace();
                }

                R2BoxContent.PictureUrlBitmapJson bitmapJson = new R2BoxContent.PictureUrlBitmapJson();
                // The flag picks which field gets the encoded image; the other field stays unset
                // on the fresh PictureUrlBitmapJson.
                if (small2fa) {
                    bitmapJson.small_2fa = WalletUtils.encodeBitmapToBase64(bitmap);
                }
                else {
                    bitmapJson.small = WalletUtils.encodeBitmapToBase64(bitmap);
                }
                contents[i].pictureUrlBitmapJson = bitmapJson;
            }
            return contents;
        }

        protected void onPostExecute(R2BoxContent[] result) {
            saveToPrefs(result);
        }

        protected void saveToPrefs(final R2BoxContent[] contents) {
            SharedPrefManager.getInstance().clearR2BoxCommodityList();
            SharedPrefManager.getInstance().saveR2BoxCommodityList(contents);
            if (doneCallback != null)
                doneCallback.onDone();
        }
    }
