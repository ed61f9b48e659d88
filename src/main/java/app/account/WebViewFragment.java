/*
 * Shows a web page in a WebView and catches links to documents so they can be fetched into memory
 * and opened in the app's own viewer. When a link is followed, CustomWebViewClient starts a HEAD
 * request through MimeTypeDetectTask. If the reported type is in its list and FileUtils.isIxfFile
 * accepts the URL's extension, FileDownloadTask GETs the body into a byte array and viewFile
 * stores it in SecureFileManager under a fixed key, starting FileViewerActivity for pdf. Both
 * requests reuse the WebView's User-Agent and send Basic credentials only to the start page's
 * origin. Toasts are queued through MessageHandler as what 1 with the kind in arg1, and stored
 * bytes are cleared before each new file, when the viewer returns and in onDestroy.
 */
package app.account;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.HttpAuthHandler;
import android.webkit.JsResult;
import android.webkit.MimeTypeMap;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import bramevio.trueme.model.SecureFileManager;
import bramevio.trueme.newfile.viewer.FileViewerActivity;
import bramevio.trueme.ui.widget.BaseFragment;

import util.FileUtils;
import app.util.DebugLog;

import com.fiziico.r2.R;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class WebViewFragment extends BaseFragment {

    private static final String TAG = DebugLog.getTagPrefix() + "WebViewFragment";

    /**
     * Start page address, read from the "extra_webpage_url" argument in onCreate; it drives the
     * first load, reload, and the origin checks that decide where credentials are sent.
     */
    private String url;
    /**
     * Credentials used for the Basic header on the start page's origin and for WebView HTTP auth
     * challenges on its host; they start empty rather than null, so the null check in
     * onReceivedHttpAuthRequest only matters if a caller assigns null.
     */
    public String username = "";
    public String password = "";

    private WebView webView;
    /**
     * Created in FileDownloadTask.onPreExecute and dismissed in its onPostExecute or in onDestroy;
     * null while no download runs.
     */
    private ProgressDialog progressDialog;

    /**
     * Created in onCreate, before any task can post a toast request to it.
     */
    private MessageHandler handler;
    /**
     * Files directory plus ".download" and a trailing separator, so viewFile can append a file
     * name directly to build its map key.
     */
    private String downloadFolder;
    private Context context;
    /**
     * Copied from WebSettings in onCreateView so the HEAD and GET requests identify themselves the
     * same way the WebView does.
     */
    private String userAgent;

    /**
     * Static handler holding the fragment through a weak reference
     */
    private static class MessageHandler extends Handler {

        /**
         * Held weakly so a queued message does not keep a destroyed fragment alive; when get()
         * returns null the message is ignored.
         */
        private WeakReference activityRef;

        MessageHandler(WebViewFragment fragment) {
            super();
            activityRef = new WeakReference(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            WebViewFragment fragment = (WebViewFragment) activityRef.get();
            if ((null == fragment) || (null == msg)) {
                DebugLog.logWarn(TAG, "MsgHandler: fragment or msg is null");
                return;
            }

            // Toasts need a live activity, so messages that arrive while isActivityUnavailable
            // reports true are dropped.
            if (fragment.isActivityUnavailable()) {
                DebugLog.logWarnFormat(TAG, "MsgHandler: activity is null or activity is finishing, msg = %d", msg.what);
                return;
            }

            DebugLog.logDebugFormat(TAG, "MsgHandler: msg = %d", msg.what);
            // Only what 1 is handled; showMessage then picks the toast from arg1.
            switch (msg.what) {
                // show message
                case 1:
                    fragment.showMessage(msg);
                    break;
            }
        }
    }

    /**
     * Clear temp secret file byte array
     */
    private void clearTempSecretFiles() {
        // Called before storing a new file, when the viewer returns and in onDestroy, so
        // downloaded bytes are not kept past their viewing.
        DebugLog.logDebug(TAG, "clearTempSecretFileByteArray()");
        // clear temp secret file byte array
        SecureFileManager.getInstance().clearFileDataByteArrayMap();

    }

    private void destroyWebView() {
        DebugLog.logDebug(TAG, "clearWebViewResource");
        if (webView == null) {
            return;
        }
        webView.removeAllViews();
        ((ViewGroup) webView.getParent()).removeView(webView);
        webView.setTag(null);
        webView.clearHistory();
        webView.destroy();
        webView = null;
    }

    /**
     * Joins username and password with a colon, encodes the result as UTF-8 and Base64, and
     * prefixes "Basic "; for example "a" and "b" become "a:b", whose Base64 starts "YTpi". If
     * encoding throws, an empty string is returned, and callers still add it as the header value.
     */
    private String buildAuthorizationHeader() {
        String authorization;
        try {
            authorization = username + ":" + password;
            authorization = "Basic " + Base64.encodeToString(authorization.getBytes("UTF-8"), Base64.DEFAULT);
        } catch (Exception e) {
            authorization = "";
        }
        return authorization;
    }

    /**
     * Parses url again on each call; an empty or malformed value gives null, which makes both
     * origin checks fail, so no credentials go out.
     */
    private URL startPageUrl() {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        try {
            return new URL(url);
        } catch (MalformedURLException e) {
            return null;
        }
    }

    /**
     * Two URLs have the same origin when protocol and host match, ignoring case, and so does the
     * effective port. A missing port (-1) is replaced by the protocol default, so an https start
     * page without a port matches the same host with port 443. http and https on one host do not
     * match.
     */
    private boolean isStartPageOrigin(URL target) {
        URL start = startPageUrl();
        if (start == null || target == null) {
            return false;
        }
        int startPort = start.getPort() == -1 ? start.getDefaultPort() : start.getPort();
        int targetPort = target.getPort() == -1 ? target.getDefaultPort() : target.getPort();
        return start.getProtocol().equalsIgnoreCase(target.getProtocol())
                && start.getHost().equalsIgnoreCase(target.getHost())
                && startPort == targetPort;
    }

    private View.OnKeyListener keyListener = new View.OnKeyListener() {

        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            // Only key-down is handled; the matching key-up falls through and returns false.
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                DebugLog.logDebug(TAG, "WebView KeyListener(): DOWN");
                WebView webView = (WebView) v;
                switch (keyCode) {
                    // Set WebView to allow Back key to return to previous page
                    case KeyEvent.KEYCODE_BACK:
                        // With no history left the event is not consumed, so Back reaches the
                        // activity.
                        if (webView.canGoBack()) {
                            webView.goBack();
                            return true;
                        }
                        break;
                }
            }
            return false;
        }
    };

    private View.OnLongClickListener longClickListener = new View.OnLongClickListener() {

        @Override
        public boolean onLongClick(View v) {
            // Consume the long click without further action
            DebugLog.logDebug(TAG, "WebView LongClickListener() trigger, just consume it without further action");
            // Returning true marks the long press as consumed, so the WebView's own long-press
            // handling does not run.
            return true;
        }
    };

    /**
     * Sends a HEAD request for a clicked URL in the background and hands its Content-Type to the
     * callback on the main thread.
     */
    private class MimeTypeDetectTask extends AsyncTask<String, Integer, String> {
        private String detectedUrl;
        private MimeTypeCallback callback;

        public MimeTypeDetectTask(MimeTypeCallback callback) {
            this.callback = callback;
        }

        @Override
        protected String doInBackground(String... params) {
            detectedUrl = params[0];
            // Stays "x" when anything fails; that matches no case in the caller's switch, so
            // nothing happens.
            String mimeType = "x";
            try {
                URL url = new URL(detectedUrl);
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestProperty("User-Agent", userAgent);
                // Credentials go only to the start page's origin, so a link to another host or
                // port never gets the Authorization header.
                if (isStartPageOrigin(url)) {
                    String encodedAuthorization = buildAuthorizationHeader();
                    urlConnection.addRequestProperty("Authorization", encodedAuthorization);
                }
                //set timeout to 30s
                urlConnection.setConnectTimeout(30000);
                urlConnection.setReadTimeout(30000);
                urlConnection.setRequestMethod("HEAD");
                urlConnection.connect();
                mimeType = urlConnection.getContentType();
            } catch (Exception e) {
            }
            return mimeType;
        }

        @Override
        protected void onPostExecute(String mimeType) {
            // A null Content-Type from the server is not passed on, so the caller's switch never
            // sees null.
            if(callback != null && mimeType != null) {
                callback.onMimeTypeDetected(detectedUrl, mimeType);
            }
        }
    }

    public interface MimeTypeCallback {
        void onMimeTypeDetected(String url, String mimeType);
    }

    private class CustomWebChromeClient extends WebChromeClient {

        @Override
        public boolean onJsConfirm(WebView view, String url,
                                   String message, final JsResult result) {
            // Every JavaScript confirm() is accepted at once with no dialog shown, and returning
            // true tells the WebView it was handled.
            result.confirm();
            return true;
        }

        @Override
        public void onCloseWindow(WebView window) {
            // A page asking to close its window makes the WebView step back in its history
            // instead.
            window.goBack();
        }
    }

    private class CustomWebViewClient extends WebViewClient {

        @Override
        public void onLoadResource(WebView view, String url) {
            DebugLog.logDebugIfEnabled(TAG, "WebViewClient: onLoadResource, url  " + url);
        }

        @Override
        public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler,
                                              String host, String realm) {

            DebugLog.logInfo(TAG, "WebViewClient: onReceivedHttpAuthRequest ");

            // The challenge is answered only when its host equals the start page's host, ignoring
            // case. Any other host, a missing start page or null credentials cancels it. Protocol
            // and port are not compared here.
            URL start = startPageUrl();
            if ((username == null) || (password == null)
                    || (start == null) || !start.getHost().equalsIgnoreCase(host)) {
                handler.cancel();
            } else {
                handler.proceed(username, password);
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            DebugLog.logDebugIfEnabled(TAG, "WebViewClient: url " + url);
            // The HEAD check runs next to the normal page load; its callback fires later on the
            // main thread and only decides whether the file is also downloaded.
            MimeTypeDetectTask mimetypeTask = new MimeTypeDetectTask(new MimeTypeCallback() {
                @Override
                public void onMimeTypeDetected(String url, String mimeType) {

                    // The extension comes from the URL, not from the type; for example, a link
                    // ending in report.PDF yields "pdf".
                    String extension = MimeTypeMap.getFileExtensionFromUrl(url).toLowerCase();
                    DebugLog.logDebugFormatIfEnabled(TAG, "WebViewClient: detect resource mimeType = %s, extension = %s", mimeType, extension);
                    // Types outside this list fall to default and do nothing. Listed types still
                    // need an extension that FileUtils.isIxfFile accepts; otherwise the "not
                    // supported" toast (arg1 2) is queued.
                    switch (mimeType) {
                        case "image/jpeg":
                        case "image/png":
                        case "image/gif":
                        case "application/pdf":
                        case "application/vnd.ms-powerpoint":
                        case "application/vnd.openxmlformats-officedocument.presentationml.presentation":
                        case "application/vnd.openxmlformats-officedocument.presentationml.template":
                        case "application/vnd.openxmlformats-officedocument.presentationml.slideshow":
                        case "application/msword":
                        case "application/vnd.openxmlformats-officedocument.wordprocessingml.document":
                        case "application/vnd.openxmlformats-officedocument.wordprocessingml.template":
                        case "application/vnd.ms-excel":
                        case "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet":
                        case "application/vnd.openxmlformats-officedocument.spreadsheetml.template":
                        case "text/plain":
                        case "text/csv":
                        case "image/tiff":
                        case "application/octet-stream":
                        case "application/x-download":
                            if (FileUtils.isIxfFile(extension)) {
                                DebugLog.logInfo(TAG, "WebViewClient: start downloading file");
                                FileDownloadTask fileDownloadTask = new FileDownloadTask();
                                fileDownloadTask.execute(url);
                            } else {
                                DebugLog.logError(TAG, "WebViewClient: not supported file format");
                                // show "file not supported" message
                                handler.sendMessage(handler.obtainMessage(1, 2, 0));
                            }
                            break;
                        default:
                            break;
                    }
                }
            });
            mimetypeTask.execute(url);

            // The default result is returned, so the navigation itself is never cancelled here.
            return super.shouldOverrideUrlLoading(view, url);
        }
    }

    /**
     * GETs the file into memory, checks its extension and hands the bytes to viewFile. A dialog
     * is shown for the whole run.
     */
    class FileDownloadTask extends AsyncTask<String, Integer, Boolean> {

        @Override
        protected void onPreExecute() {
            DebugLog.logDebug(TAG, "DownloadFileFromURL: onPreExecute()");

            // The dialog stays up for the whole download and the viewFile call, until
            // onPostExecute dismisses it.
            progressDialog = ProgressDialog.show(getActivity(), null, getString(R.string.web_mail_download_file_from_url));
        }

        @Override
        protected Boolean doInBackground(String... f_url) {

            DebugLog.logDebug(TAG, "DownloadFileFromURL: doInBackground()");

            // A missing or empty URL fails at once, which shows the "download failed" toast.
            if (f_url == null || TextUtils.isEmpty(f_url[0])) {
                DebugLog.logError(TAG, "doInBackground: argument should not be null");
                return false;
            }

            // Set to false by any exception in the try block; onPostExecute turns false into the
            // "download failed" toast.
            boolean download = true;

            long totalRead = 0;
            int progress = 0;
            int lastProgress = 0;

            BufferedInputStream is = null;
            ByteArrayOutputStream fos = null;

            try {
                URL url = new URL(f_url[0]);
                DebugLog.logDebugFormatIfEnabled(TAG, "doInBackground: url = %s", url.toString());

                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestProperty("User-Agent", userAgent);
                if (isStartPageOrigin(url)) {
                    String encodedAuthorization = buildAuthorizationHeader();
                    urlConnection.addRequestProperty("Authorization", encodedAuthorization);
                }
                //set timeout to 30s
                urlConnection.setConnectTimeout(30000);
                urlConnection.setReadTimeout(30000);
                urlConnection.setRequestMethod("GET");
                urlConnection.connect();

                // this will be useful so that you can show a tipical 0-100% progress bar
                int lengthOfFile = urlConnection.getContentLength();
                DebugLog.logDebugFormatIfEnabled(TAG, "download: lengthOfFile = %d", lengthOfFile);

                // The content type is only logged; acceptance depends on the extension of the URL
                // path alone.
                String contentType = urlConnection.getContentType().toLowerCase();
                String extension = MimeTypeMap.getFileExtensionFromUrl(url.getPath()).toLowerCase();
                DebugLog.logDebugFormatIfEnabled(TAG, "download: content Type = %s, extension = %s", contentType, extension);

                // A rejected extension is thrown as an exception, so it is reported through the
                // catch as a failed download (arg1 3), not with the "not supported" toast.
                if (!FileUtils.isIxfFile(extension)) {
                    DebugLog.logError(TAG, "download cannot support the content type");
                    throw new Exception("CONTENT_TYPE_NOT_SUPPORT");
                }

                // download the file
                is = new BufferedInputStream(urlConnection.getInputStream(), 8192);

                // Output stream
                fos = new ByteArrayOutputStream();
                byte buffer[] = new byte[4096];

                DebugLog.logDebug(TAG, "download: progress start");
                // A length of zero or less means the server gave no Content-Length, so no
                // percentages are published.
                if (lengthOfFile > 0) {
                    // Notify progress 0%
                    publishProgress(0);
                }

                int len = 0;
                while ((len = is.read(buffer)) != -1) {
                    totalRead += len;
                    // Percent of bytes read so far; with a length of 8192 and two reads of 4096
                    // bytes, progress goes 50 and then 100.
                    progress = (int) (totalRead * 100L / lengthOfFile);
                    fos.write(buffer, 0, len);

                    // Notify only when percentage has been updated
                    if (progress > lastProgress) {
                        if (lengthOfFile > 0) {
                            publishProgress(progress);
                        } else {
                            DebugLog.logDebugFormat(TAG, "download: progress %d", progress);
                        }
                        lastProgress = progress;
                    }
                }
                DebugLog.logDebug(TAG, "download: progress completed");
                if (lengthOfFile > 0) {
                    // Notify progress 100%
                    publishProgress(100);
                }

                // View file
                byte[] fileData = fos.toByteArray();
                viewFile(fileData, extension);

            } catch (Exception e) {
                download = false;
                DebugLog.logError("doInBackground: Exception: ", e.getMessage());
            } finally {
                // Both streams are closed whether the download succeeded or failed; close errors
                // are only printed.
                if (null != is) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                if (null != fos) {
                    try {
                        fos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            return download;
        }

        protected void onProgressUpdate(Integer... progress) {

            // Values are clamped to the range 0 to 100 before logging; no progress bar is updated,
            // only the log line.
            if (progress[0] < 0) {
                progress[0] = 0;
            } else if (progress[0] >= 100) {
                progress[0] = 100;
            }

            DebugLog.logDebugFormat(TAG, "DownloadFileFromURL: onProgressUpdate(): progress %d", progress[0]);
        }

        @Override
        protected void onPostExecute(Boolean retDownload) {

            DebugLog.logDebugFormat(TAG, "DownloadFileFromURL: onPostExecute(): retDownload = %b", retDownload);

            // The field is cleared so onDestroy does not dismiss the same dialog again.
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }

            if (!retDownload) {
                // show "download failed" message
                handler.sendMessage(handler.obtainMessage(1, 3, 0));
            }
        }
    }


    private void showMessage(Message msg) {
        if (msg == null) {
            return;
        }

        // arg1 picks the toast; arg2 is read only for case 1, where it fills the percentage in the
        // progress text.
        switch (msg.arg1) {
            // download progress
            case 1:
                showToast(getString(R.string.lostfound_progress_text, Integer.valueOf(msg.arg2)));
                break;

            // content type not supported
            case 2:
                showToastFromResource(R.string.web_mail_file_not_supported);
                break;

            // download failed
            case 3:
                showToastFromResource(R.string.web_mail_download_file_from_url_fail);
                break;

            // file viewed
            case 4:
                showToastFromResource(R.string.pdf_opened_file);
                break;

            default:
                break;
        }
    }

    private void viewFile(byte[] fileData, String fileType) {
        DebugLog.logDebugFormat(TAG, "viewFile(): fileType = %s", fileType);

        Activity activity = getActivity();
        // With no live activity no viewer can start, so the bytes are dropped without being
        // stored.
        if ((null == activity) || activity.isFinishing()) {
            DebugLog.logDebug(TAG, "viewFile: activity is null or finishing");
            return;
        }

        // Null data is reported with the same "download failed" toast the task uses.
        if (fileData == null) {
            DebugLog.logError(TAG, "viewFile: fileData should not be null");
            handler.sendMessage(handler.obtainMessage(1, 3, 0));
            return;
        }

        Intent intent = null;

        // clear older temp secret file
        clearTempSecretFiles();

        // Fixed name plus extension; for a pdf this gives downloadFolder followed by
        // "WebViewSecretFileName.pdf". The path serves as a key into SecureFileManager's map.
        String tempSecretFilePath = downloadFolder + "WebViewSecretFileName" + "." + fileType;
        DebugLog.logDebugFormatIfEnabled(TAG, "viewFile: tempSecretFilePath = %s", tempSecretFilePath);

        // put file data in byte array map
        SecureFileManager.getInstance().putFileDataInByteArrayMap(tempSecretFilePath, fileData);

        // Only pdf opens a viewer; other accepted extensions are stored, but no activity is
        // started.
        if (fileType.equals("pdf")) {
            DebugLog.logInfo(TAG, "viewFile: Use FileViewerActivity to open pdf data byte array");

            // The viewer receives only the map key, not the bytes, and the "file_watermark" flag
            // is set to true.
            intent = new Intent(context, FileViewerActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("extra_data_byte_array_map_key", tempSecretFilePath);
            intent.putExtra("file_watermark", true);
            intent.putExtras(bundle);
            // Request code 1008 lets onActivityResult clear the stored bytes when the viewer
            // returns.
            startActivityForResult(intent, 1008);
        }

    }

    public void goBack() {

        // Requires a live WebView, so this is valid only between onCreateView and onDestroy.
        webView.goBack();
    }

    public void goForward() {

        webView.goForward();
    }

    public void reload() {

        // Loads the start page from url again, not the page now shown.
        webView.loadUrl(url);
    }

    public void resetAuthenticator() {
        // Reset the default java.net.Authenticator to null
        Authenticator.setDefault(null);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        DebugLog.logDebugFormat(TAG, "onActivityResult: requestCode = %d, resultCode = %d", requestCode, resultCode);

        // Both viewer request codes clear the stored bytes; any other code goes to the base class.
        switch (requestCode) {
            // FileViewerActivity
            case 1008:
                DebugLog.logWarn(TAG, "back from FileViewerActivity and delete older temp secret file");
                clearTempSecretFiles();
                break;
            // PolarisViewerActivity
            case 1009:
                DebugLog.logWarn(TAG, "back from PolarisViewerActivity and delete older temp secret file");
                clearTempSecretFiles();
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {

        DebugLog.logDebug(TAG, "onCreate()");
        super.onCreate(savedInstanceState);

        handler = new MessageHandler(this);

        // getActivity() must be non-null here, since the files directory and application context
        // both come from it.
        String storagePath = getActivity().getFilesDir().getAbsolutePath();
        // For example, a files directory F gives F + "/.download/" on a system whose separator is
        // "/".
        downloadFolder = storagePath + File.separator + ".download" + File.separator;
        DebugLog.logDebugFormatIfEnabled(TAG, "onCreate(): mDownloadFolderName = %s", downloadFolder);

        context = getActivity().getApplicationContext();

        Bundle bundle = getArguments();
        // Without arguments url stays null, the page is not loaded in onCreateView, and every
        // origin check fails.
        if (bundle != null) {
            url = bundle.getString("extra_webpage_url");
            DebugLog.logDebugFormat(TAG, "onCreate(): url = %s", url);
        } else {
            DebugLog.logError(TAG, "onCreate: arguments should not be null");
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.fragment_web_view, container, false);
        webView = (WebView) view.findViewById(R.id.webview);

        // Get the app's webView settings
        WebSettings webSettings = webView.getSettings();

        // Enable JavaScript
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setJavaScriptEnabled(true);

        // Enable zoom
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);

        // Wide viewport and overview mode together make a page start zoomed out to fit the screen
        // width.
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);
        // Do not support multiple windows
        webSettings.setSupportMultipleWindows(false);
        // Read after the settings are applied, so it is the agent string the WebView itself sends.
        userAgent = webSettings.getUserAgentString();
        DebugLog.logDebugIfEnabled(TAG, "WebView User-Agent: " + userAgent);

        // Add key listener (to capture Back key)
        webView.setOnKeyListener(keyListener);
        // Key listener and clients are attached before the first load, so the initial page already
        // goes through CustomWebViewClient.
        webView.setWebViewClient(new CustomWebViewClient());

        webView.setWebChromeClient(new CustomWebChromeClient());

        // Consume long click events

        webView.setLongClickable(true);
        webView.setOnLongClickListener(longClickListener);

        // An empty or missing url leaves the WebView blank.
        if (!TextUtils.isEmpty(url)) {
            webView.loadUrl(url);
        }
        return view;
    }

    @Override
    public void onDestroy() {
        DebugLog.logDebug(TAG, "onDestroy()");

        // Pending toast messages are removed before teardown so none are handled after the
        // fragment is gone.
        handler.removeCallbacksAndMessages(null);

        if (progressDialog != null) {
            // Covers a download still running when the fragment is destroyed.
            progressDialog.dismiss();
        }

        // The WebView is destroyed before the stored bytes are cleared, and super.onDestroy runs
        // last.
        destroyWebView();
        clearTempSecretFiles();

        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        DebugLog.logDebug(TAG, "onDestroyView()");

        super.onDestroyView();

        // Runs on every view teardown, so the process-wide default Authenticator is reset even
        // when the fragment outlives its view.
        resetAuthenticator();
    }

}
