/*
 * Reads the intent that opened a file viewer and routes its extras to the view, either as a
 * document or as an image. parseIntent acts only on intents with no action and passes their extras
 * to loadFromBundle; VIEW intents fall through untouched. loadFromBundle first looks for in-memory
 * bytes by map key, and otherwise resolves a file path and chooses the view method from that
 * file's MIME type. onDestroy removes the temporary folder on a background executor.
 */
package app.viewer;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import bramevio.trueme.model.SecureFileManager;

import app.files.FileManager;
import util.FileUtils;
import app.util.BackgroundExecutor;
import app.util.DebugLog;

import java.io.File;
import java.lang.ref.WeakReference;

public class FileViewerPresenter implements Presenter {

    protected Context context;
    protected FileViewerView view;
    private Handler handler;
    private WeakReference viewRef;

    public FileViewerPresenter(Context context, FileViewerView view) {
        this.context = context;
        this.view = view;
        // The Handler is bound to the main looper, so any work posted to it runs on the UI thread.
        handler = new Handler(this.context.getMainLooper());
        viewRef = new WeakReference<>(this.view);
    }

    /**
     * Every failure path here only logs, so in those cases the view receives no call at all.
     */
    private void loadFromBundle(Bundle sourceBundle) {
        DebugLog.logDebug("#_FileViewerPresenter", "innerSourceBundle()");

        String type = null;
        if (sourceBundle != null) {
            // A map key means the data is held in memory rather than in a file
            String mapKey = sourceBundle.getString("extra_data_byte_array_map_key");
            // A missing or empty key falls through to the file-path branch.
            if (!TextUtils.isEmpty(mapKey)) {
                DebugLog.logDebugFormatIfEnabled("#_FileViewerPresenter", "innerSourceBundle: mapKey = %s", mapKey);

                // Only the presence of the bytes is checked; the view is handed the bundle, not
                // the bytes.
                byte[] dataBytes = SecureFileManager.getInstance().getFileDataFromByteArrayMap(mapKey);
                if (dataBytes != null) {
                    DebugLog.logDebug("#_FileViewerPresenter", "innerSourceBundle: Read data byte array from map");
                    view.loadDocument(sourceBundle);
                } else {
                    DebugLog.logError("#_FileViewerPresenter", "innerSourceBundle: data byte array should not be null");
                }

            } else {
                String path;
                String linkPath = sourceBundle.getString("file_original_path");
                // A null result from this lookup ends in the error branch below.
                path = FileUtils.getLinkFilePath(context, linkPath);

                // The index defaults to -1 when absent and is used only in the log line.
                int page =  sourceBundle.getInt("file_photo_index", -1);
                if (path != null) {
                    File file = new File(path);
                    // The result is dereferenced with contains below, so this must not return null
                    // for a resolved path.
                    type = FileUtils.getFileMimeType(file);
                    DebugLog.logInfoIfEnabled("#_FileViewerPresenter", "innerSourceBundle path = " + path + ", photo index = " + page + ", type = " + type);

                    // The checks are substring matches. For example, application/pdf goes to
                    // loadDocument, image/png or video/quicktime go to loadImage, and text/plain
                    // is only logged.
                    if (type.contains("pdf")) {
                        DebugLog.logDebug("#_FileViewerPresenter", "innerSourceBundle: Read PDF file");
                        view.loadDocument(sourceBundle);

                    } else if (type.contains("folder") || type.contains("image")
                            || type.contains("mp4") || type.contains("quicktime")
                            || type.contains("x-mpegURL")){
                        DebugLog.logDebug("#_FileViewerPresenter", "innerSourceBundle: Read image file");
                        view.loadImage(sourceBundle);

                    } else {
                        DebugLog.logError("#_FileViewerPresenter", "innerSourceBundle: not supported file format");
                    }
                } else {
                    DebugLog.logError("#_FileViewerPresenter", "innerSourceBundle: originalPath should not be null");
                }
            }
        } else {
            DebugLog.logError("#_FileViewerPresenter", "innerSourceBundle: bundle should not be null");
        }
    }

    @Override
    public void parseIntent(Intent intent) {
        DebugLog.logDebug("#_FileViewerPresenter", "parseIntent()");

        if (intent != null) {
            String action = intent.getAction();
            String type = intent.getType();
            Uri uri = intent.getData();
            String scheme = intent.getScheme();

            DebugLog.logInfoIfEnabled("#_FileViewerPresenter", "action= " + action + ", type= " + type +
                    ", uri= " + uri + ", scheme= " + scheme);

            // Without an action the data comes in the extras
            if (action == null) {
                // The extras may be null, which loadFromBundle logs as an error and then ignores.
                Bundle sourceBundle = intent.getExtras();
                loadFromBundle(sourceBundle);

            } else if (action.equals(Intent.ACTION_VIEW)) {
                // External VIEW intents are not handled
            }

        } else {
            DebugLog.logError("#_FileViewerPresenter", "parseIntent: intent should not be null");
        }
    }

    @Override
    public void onDestroy() {
        DebugLog.logDebug("#_FileViewerPresenter", "onDestroy()");

        // Deletion runs off the calling thread, and the context stays referenced by this task
        // until it has run.
        BackgroundExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                FileManager.getInstance(context).removeTempFolder();
            }
        });
    }
}
