/*
 * Holds one shared, lazily created manager that loads stored web items into an in-memory list and
 * fetches each item's thumbnail image in index order. initWebPageList reads all items from WebDAO
 * on the HttpWorkerHandler thread. syncThumbnails then starts a chain: each step downloads one
 * thumbnail to a temporary file, decodes it, writes the bitmap back to the list entry and the
 * database, and moves to the next index. Registered listeners are told through the message handler
 * whenever a thumbnail file was processed. init must run before initWebPageList or syncThumbnails,
 * because both use the DAO it creates.
 */
package bramevio.trueme.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import app.database.dao.WebDAO;
import util.AppLogger;
import app.util.HttpWorkerHandler;

import bramevio.trueme.database.model.WebItem;
import bramevio.trueme.model.listeners.OnWebPageCallback;
import bramevio.trueme.model.models.WebPageInfo;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.io.FilenameUtils;

/**
 * Keeps the list of stored web pages and downloads their thumbnails one after another.
 */
public class WebPageManager {

    /**
     * Callback for code that wants to refresh its thumbnails. It is invoked from MsgHandler on the
     * looper thread where the manager was built.
     */
    public interface WebPageListener {
        void onUpdateThumbnail();
    }

    private static final String TAG = AppLogger.getTagPrefix() + WebPageManager.class.getSimpleName();
    /**
     * Message codes for MsgHandler. For generate messages, arg1 carries the list index to process.
     */
    private static final int MSG_GENERATE_THUMBNAIL = 1;
    private static final int MSG_UPDATE_THUMBNAIL = 2;

    /**
     * Created on the first getInstance call and kept for the life of the process.
     */
    private static WebPageManager sInstance;

    /**
     * A Handler built with the no-argument constructor, so it is bound to the looper of the thread
     * that constructed the manager.
     */
    private MsgHandler mHandler;
    private Context mContext;
    private WebDAO mWebDAO;
    /**
     * Shared between the caller's thread and the worker thread. A thumbnail chain reads entries
     * from it by index.
     */
    private final List<WebPageInfo> mWebPageList =
            Collections.synchronizedList(new ArrayList<WebPageInfo>());
    /**
     * Duplicates are kept out by registerWebPageListener.
     */
    private final List<WebPageListener> mWebPageListeners =
            Collections.synchronizedList(new ArrayList<WebPageListener>());

    /**
     * Ends with a separator, so a thumbnail filename can be appended directly to form a full path.
     */
    private String mDownloadFolderName;


    /**
     * Returns null for an empty path or a missing file. It also returns null when BitmapFactory
     * cannot decode the file.
     */
    private Bitmap getBitmapFromFile(String filePath){
        Bitmap bitmap = null;

        if (TextUtils.isEmpty(filePath)) {
            AppLogger.logError(TAG, "getBitmapFromFile(): filePath is empty");
            return bitmap;
        }

        AppLogger.logDebugFormatIfEnabled(TAG, "getBitmapFromFile: filePath = %s", filePath);
        File imgFile = new File(filePath);
        if (imgFile.exists()) {
            bitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
        }

        return bitmap;
    }

    /**
     * Keeps the application context, not the caller's context, and fails fast on null. The
     * download folder becomes "<filesDir>/.download/".
     */
    private WebPageManager(Context context){
        if (context == null) {
            AppLogger.logError(TAG, "WebPageManager(): context should not be null");
            throw new RuntimeException("context should not be null");
        }

        mContext = context.getApplicationContext();
        mHandler = new MsgHandler(this);
        File file = mContext.getFilesDir();
        final String slash = File.separator;
        mDownloadFolderName = file.getAbsolutePath() + slash + ".download" + slash;
        AppLogger.logDebugFormatIfEnabled(TAG, "WebPageManager(): download folder = %s", mDownloadFolderName);
    }

    /**
     * Later calls return the existing instance and ignore their context argument.
     */
    public static WebPageManager getInstance(Context context) {
        if (sInstance == null) {
            synchronized (WebPageManager.class) {
                sInstance = new WebPageManager(context);
            }
        }
        return sInstance;
    }

    /**
     * Processes a single list entry, then hands the next index to MsgHandler. Walking the whole
     * list this way forms a chain, so there is at most one download per step.
     */
    private void onGenerateThumbnail(final int itemIndex) {

        AppLogger.logDebug(TAG, "onGenerateThumbnail(): itemIndex = " + itemIndex);

        // An index past the end ends the chain. For example, with a three-item list, index 3 stops
        // here.
        if (itemIndex < 0 || itemIndex >= mWebPageList.size()) {
            AppLogger.logError(TAG, "itemIndex is invalid");
            return;
        }

        final WebPageInfo webPagInfo = mWebPageList.get(itemIndex);

        String thumpnailUrl = null;
        if (webPagInfo != null) {
            thumpnailUrl = webPagInfo.getThumbnailUrl();
        } else {
            AppLogger.logError(TAG, "webPagInfo is null");
        }

        // Items with no thumbnail URL are skipped at once. With items 0 to 2 and item 0 lacking a
        // URL, item 1 is processed next.
        if (TextUtils.isEmpty(thumpnailUrl)) {
            //find next item that needs thumbnail
            int queueNewIndex = itemIndex+1;
            if (queueNewIndex < 0 || queueNewIndex >= mWebPageList.size()) {
                AppLogger.logError(TAG, "thumbnail url is empty. itemIndex is invalid");
                return;
            }
            mHandler.removeMessages(MSG_GENERATE_THUMBNAIL);
            // handleMessage is called directly rather than through the queue. The next item
            // therefore runs right away on the current thread. removeMessages first drops any
            // queued generate request, so two chains do not overlap.
            mHandler.handleMessage(mHandler.obtainMessage(MSG_GENERATE_THUMBNAIL, queueNewIndex, -1));
            return;
        }

        // Network and file I/O run on the HttpWorkerHandler thread instead of the caller's thread.
        HttpWorkerHandler.getInstance().post(new Runnable() {
            @Override
            public void run() {
                InputStream input = null;
                OutputStream output = null;
                // Stays non-null until the downloaded file has been handled. The finally block and
                // the update check below both test it.
                String outputFilePath = mDownloadFolderName + webPagInfo.getThumbnailFilename();
                try {
                    String thumpnailUrl = webPagInfo.getThumbnailUrl();
                    AppLogger.logDebugIfEnabled(TAG, "thumbnail url: " + thumpnailUrl);
                    URL url = new URL(thumpnailUrl);
                    URLConnection connection = url.openConnection();
                    connection.connect();
                    // The content length is only logged. The copy loop reads until end of stream
                    // whatever this value is.
                    int lengthOfFile = connection.getContentLength();
                    AppLogger.logDebugFormatIfEnabled(TAG, "onGenerateThumbnail: lengthOfFile = %d",
                            lengthOfFile);

                    // download the file
                    input = new BufferedInputStream(url.openStream(),
                            8192);

                    // Creates the download folder on first use.
                    File dirFile = new File(mDownloadFolderName);
                    if (!dirFile.exists()) {
                        AppLogger.logDebug(TAG, "create download folder");
                        dirFile.mkdirs();
                    }
                    AppLogger.logDebugFormatIfEnabled(TAG, "onGenerateThumbnail:\noutputFilePath = %s",
                            outputFilePath);

                    output = new FileOutputStream(outputFilePath);

                    // Copies the stream to the temporary file in 1024-byte chunks.
                    byte data[] = new byte[1024];

                    int count;
                    while ((count = input.read(data)) != -1) {
                        output.write(data, 0, count);
                    }

                    // flushing output
                    output.flush();

                    // update the thumbnail and generate the next thumbnail
                    final File f = new File(outputFilePath);
                    if (f.exists()) {
                        AppLogger.logDebug(TAG, "output file exists");
                        // A decoded bitmap goes both to the in-memory entry and to the stored
                        // WebItem. This uses mWebDAO, so init must have run.
                        Bitmap bitmap = getBitmapFromFile(outputFilePath);
                        if (bitmap != null) {
                            webPagInfo.setThumbnailBitmap(bitmap);
                            WebItem webItem = mWebDAO.getById(webPagInfo.getId());
                            if (webItem != null) {
                                webItem.setThumbnailBitmap(bitmap);
                                mWebDAO.update(webItem);
                            } else {
                                AppLogger.logError(TAG, "web item is null");
                            }
                        } else {
                            AppLogger.logError(TAG, "bitmap is null");
                        }

                        // The file is deleted once it has been read. Nulling the path marks the
                        // step as processed, even when decoding failed.
                        f.delete();
                        outputFilePath = null;

                    } else {
                        AppLogger.logWarn(TAG, "output file does not exist");
                    }
                } catch (Exception e) {
                    AppLogger.logError("Error: ", e.getMessage());
                } finally {
                    // A non-empty path here means an exception stopped the work early. The partial
                    // file is then removed before the streams are closed.
                    if (!TextUtils.isEmpty(outputFilePath)) {
                        File file = new File(outputFilePath);
                        if (file.exists()) {
                            AppLogger.logDebug(TAG, "output file exists, remove it");
                            file.delete();
                        }
                    }
                    if (output != null) {
                        try {
                            output.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    if (input != null){
                        try {
                            input.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }

                // Listeners are told only when the file was processed. Failed downloads send no
                // update.
                if (TextUtils.isEmpty(outputFilePath)) {
                    // send message to refresh thumbnail in UI
                    mHandler.sendEmptyMessage(MSG_UPDATE_THUMBNAIL);
                }

                // The chain moves on whether this item succeeded or failed, and ends after the
                // last index.
                int queueNewIndex = itemIndex+1;
                if (queueNewIndex >= 0 && queueNewIndex < mWebPageList.size()) {
                    mHandler.removeMessages(MSG_GENERATE_THUMBNAIL);
                    mHandler.handleMessage(mHandler.obtainMessage(MSG_GENERATE_THUMBNAIL, queueNewIndex, -1));
                }
            }
        });
    }

    /**
     * Runs on the handler's looper thread via MSG_UPDATE_THUMBNAIL.
     */
    private void onUpdateThumbnail() {
        AppLogger.logDebug(TAG, "onUpdateThumbnail()");

        // Iterating a synchronizedList needs a lock on the list itself. The lock also keeps the
        // loop apart from concurrent register or unregister calls.
        synchronized (mWebPageListeners) {
            for (WebPageListener listener : mWebPageListeners) {
                listener.onUpdateThumbnail();
            }
        }
    }

    /**
     * Drops only the pending messages in this manager's handler queue.
     */
    public void deinit() {

        AppLogger.logDebug(TAG, "deinit()");
        mHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Must be called before initWebPageList or syncThumbnails, since both read mWebDAO.
     */
    public void init() {

        AppLogger.logDebug(TAG, "init()");
        mWebDAO = new WebDAO(mContext);
    }

    /**
     * Rebuilds the list from the database. The callback is invoked on the worker thread once every
     * item has been read.
     */
    public void initWebPageList(final OnWebPageCallback callback) {

        AppLogger.logDebug(TAG, "initWebPageList()");
        // Pending messages are cleared and the list emptied at once, on the caller's thread. The
        // list is refilled later on the worker thread.
        mHandler.removeCallbacksAndMessages(null);
        mWebPageList.clear();
        HttpWorkerHandler.getInstance().post(new Runnable() {
            @Override
            public void run() {
                List<WebItem> weblists = mWebDAO.getAll();

                if (weblists != null) {
                    int size = weblists.size();
                    for (int i = 0; i < size; i++) {
                        WebItem item = weblists.get(i);
                        if (item != null) {
                            String name = item.getTitle();
                            String url = item.getUrl();
                            String thumbnailUrl = item.getThumbnail();
                            Bitmap thumbnailBitmap = item.getThumbnailBitmap();
                            // Items with an empty title or URL are left out of the list, so list
                            // indexes need not match database positions.
                            if (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(url)) {
                                // Takes the last path segment of the URL. For example, "a/b/c.png"
                                // gives "c.png", which becomes the temporary file's name.
                                final String thumbnailName = FilenameUtils.getName(thumbnailUrl);
                                AppLogger.logDebugFormatIfEnabled(TAG,
                                        "weblists[%d]:\nname = %s\nurl = %s" +
                                                "\nthumbnailUrl = %s\nthumbnailName = %s",
                                        i, name, url,thumbnailUrl, thumbnailName);
                                // A thumbnail bitmap already stored in the database is copied onto
                                // the new entry.
                                WebPageInfo info = new WebPageInfo(item.getId(), name, url, thumbnailUrl,
                                        thumbnailName);

                                if (thumbnailBitmap != null) {
                                    info.setThumbnailBitmap(thumbnailBitmap);
                                }
                                mWebPageList.add(info);
                            } else {
                                AppLogger.logWarnFormat(TAG, "weblists[%d]: name or url is empty", i);
                            }
                        } else {
                            AppLogger.logWarnFormat(TAG, "weblists[%d]: item is null", i);
                        }
                    }
                } else {
                    AppLogger.logInfo(TAG, "Web List is empty");
                }

                if (callback != null) {
                    callback.onWebListUpdated();
                }
            }
        });
    }

    /**
     * Adds the listener only if it is not already registered.
     */
    public void registerWebPageListener(WebPageListener listener) {
        AppLogger.logDebug(TAG, "registerWebPageListener()");

        if (!mWebPageListeners.contains(listener)) {
            mWebPageListeners.add(listener);
        }
    }

    /**
     * Starts the thumbnail chain at index 0, replacing any pending generate request. It does
     * nothing when the list is empty.
     */
    public void syncThumbnails(){

        AppLogger.logDebug(TAG, "syncThumbnails()");

        if (mWebPageList.size() > 0) {
            mHandler.removeMessages(MSG_GENERATE_THUMBNAIL);
            mHandler.handleMessage(mHandler.obtainMessage(MSG_GENERATE_THUMBNAIL, 0, -1));
        }
    }

    public void unregisterWebPageListener(WebPageListener listener) {

        AppLogger.logDebug(TAG, "unregisterWebPageListener()");
        mWebPageListeners.remove(listener);
    }

    /**
     * Returns the live synchronized list, not a copy. Callers should lock on it while iterating.
     */
    public List<WebPageInfo> getWebPageList() {
        return mWebPageList;
    }

    /**
     * Routes messages to the manager. It holds the manager only through a weak reference.
     */
    private static class MsgHandler extends Handler {

        private WeakReference mWeakReference;

        MsgHandler(WebPageManager manager) {
            mWeakReference = new WeakReference(manager);
        }

        @Override
        public void handleMessage(Message msg) {

            // Once the manager has been collected, or the message is null, the message is ignored.
            WebPageManager mgr = (WebPageManager) mWeakReference.get();

            if (mgr == null || msg == null) {
                AppLogger.logWarn(TAG, "MsgHandler: manager or msg is null");
                return;
            }

            AppLogger.logDebugFormat(TAG, "MsgHandler: msg = %d", msg.what);

            switch (msg.what) {
                case MSG_GENERATE_THUMBNAIL:
                    mgr.onGenerateThumbnail(msg.arg1);
                    break;
                case MSG_UPDATE_THUMBNAIL:
                    mgr.onUpdateThumbnail();
                    break;
                default:
                    break;
            }
        }
    }
}
