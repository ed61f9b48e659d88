/*
 * Receives files over a WebSocket and writes them to local storage. The server sends text messages
 * in JSON: start_share announces how many files will come, start_file and end_file frame each
 * file, and end_share or error close the session. Binary messages between start_file and end_file
 * are appended to a temporary file in the app's ".download" folder. On end_file the temporary file
 * is renamed into a per-peer folder picked from the file's MIME type. Each step is reported
 * through the RubyFileListener, and release deletes partial or unfinished results.
 */
package bramevio.trueme.rtc.sharefile;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import util.FileUtils;
import util.AppLogger;

import bramevio.trueme.model.SharedPrefManager;

import com.neovisionaries.ws.client.WebSocket;
import com.neovisionaries.ws.client.WebSocketException;
import com.neovisionaries.ws.client.WebSocketFactory;
import com.neovisionaries.ws.client.WebSocketFrame;
import com.neovisionaries.ws.client.WebSocketState;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import websocket.SocketEventAdapter;

import org.json.JSONException;
import org.json.JSONObject;

public class RubyFileReceiver extends RubySocketBase {
    private static final String TAG = "#_RubyFileReceiver";
    private String mUidFolderPath;
    /**
     * Number of files announced by start_share; compared with mRecieveFileCount to detect the last
     * file of a share.
     */
    private int mRecieveFileSize = 0;
    /**
     * Files finished so far in the current share, whether they were kept or discarded; reset to 0
     * together with mRecieveFileSize once the two match.
     */
    private int mRecieveFileCount = 0;

    /**
     * Release reason for a normal end of share; release keeps the target file only for this
     * reason.
     */
    private static final String SHARE_FILE_END = "onShareEnded";

    private File mFile;
    private long mFileSize;
    /**
     * Bytes of the current file received so far. It is reset to 0 on start_file before the temp
     * file is opened, so the write position starts at the beginning.
     */
    private long mCurrentSize;
    /**
     * Last progress percentage passed to onProgress; a new value is reported only if it is higher.
     */
    private int mCurrentProgress;
    private String mFileName;
    private String mTargetPath;
    private String mTempPath;
    private RandomAccessFile mAccessFile;

    /**
     * Static monitor, so onFileStarted is serialized across all receiver instances and not only
     * within one.
     */
    private static String lockFileStart = "onFileStartLock";

    private static final int STATE_SEND_FILE = 0;
    private static final int STATE_SEND_VIDEO = 1;

    public RubyFileReceiver(Context context, String url, String userId, int socketTimeout, WebSocketFactory webSocketFactory,
                            RubyFileListener listener) {
        super(context, url, userId, socketTimeout, webSocketFactory, listener);
        mType = 2;

        // Binary frames carry file content and text frames carry JSON control messages.
        mWebSocketAdapter = new SocketEventAdapter() {
            @Override
            public void onBinaryMessage(WebSocket websocket, byte[] binary) throws Exception {
                if (null != mAccessFile) {
                    mAccessFile.write(binary);
                }

                long currentTime = System.currentTimeMillis();
                mCurrentSize += binary.length;
                // Percentage of the announced size, e.g. 5,242,880 of 10,485,760 bytes gives 50.
                int newProgress = (int)(mCurrentSize * 100 / mFileSize);

                // Progress is throttled: it must rise, more than 3 seconds must have passed since
                // onShareStarted, and at least 1 second must have passed since the last report.
                if (newProgress > mCurrentProgress && currentTime - mInitTimeStamp > 3 * 1000 && currentTime >= mUpdatedTimeStamp + 1000) {
                    mUpdatedTimeStamp = currentTime;

                    mCurrentProgress = newProgress;
                    mRubyFileListener.onProgress(RubyFileReceiver.this, mFileName, mCurrentProgress);
                }
            }

            @Override
            public void onConnectError(WebSocket websocket, WebSocketException cause) throws Exception {
                Log.i(TAG, "onConnectError: cause = [" + cause + "]");
            }

            @Override
            public void onConnected(WebSocket websocket, Map<String, List<String>> headers) throws Exception {
                Log.i(TAG, "onConnected: ");
                // Identifies this client to the server by sending the stored VoIP account followed
                // by " onConnected".
                String data = SharedPrefManager.getInstance(mContext).loadVoipAccount() + " onConnected";
                websocket.sendText(data);
                mRubyFileListener.onConnected(RubyFileReceiver.this, mServerUrl);
            }

            @Override
            public void onDisconnected(WebSocket websocket, WebSocketFrame serverCloseFrame,
                                       WebSocketFrame clientCloseFrame, boolean closedByServer) throws Exception {
                Log.i(TAG, "onDisconnected: ");
            }

            @Override
            public void onError(WebSocket websocket, WebSocketException cause) throws Exception {
                Log.i(TAG, "onError: cause = [" + cause + "]");
                onShareError(mFileName, "connection error");
            }

            @Override
            public void onFrameSent(WebSocket websocket, WebSocketFrame frame) throws Exception {
                Log.i(TAG, "onFrameSent: frame size= " + frame.getPayloadLength());
            }

            @Override
            public void onFrameUnsent(WebSocket websocket, WebSocketFrame frame) throws Exception {
                Log.i(TAG, "onFrameUnsent: ");
            }

            @Override
            public void onStateChanged(WebSocket websocket, WebSocketState newState) throws Exception {
                Log.i(TAG, "onStateChanged: newState = [" + newState + "]");
            }

            @Override
            public void onTextMessage(WebSocket websocket, String text) throws Exception {
                AppLogger.logInfoIfEnabled(TAG, "onTextMessage: text = [" + text + "]");
                JSONObject statusObj = new JSONObject(text);
                String status = statusObj.optString("status");
                String fileName;
                switch (status) {
                    case "start_file":
                        fileName = statusObj.optString("fileName");
                        long fileSize = statusObj.optLong("fileSize");
                        // Must run before onFileStarted, which seeks the new temp file to
                        // mCurrentSize.
                        mCurrentSize = 0;
                        onFileStarted(fileName, fileSize);
                        mCurrentProgress = 0;
                        // A zero timestamp lets the first progress report of the new file depend
                        // only on the 3-second delay since the share started.
                        mUpdatedTimeStamp = 0;
                        break;

                    case "end_file":
                        onFileEnded();
                        break;

                    case "start_share":
                        int fileNumber = statusObj.optInt("fileNumber");
                        onShareStarted(fileNumber);
                        break;

                    case "end_share":
                        onShareEnded();
                        break;

                    case "error":
                        fileName = statusObj.optString("fileName");
                        String reason = statusObj.optString("reason");
                        onShareError(fileName, reason);
                        break;

                    default:
                        break;
                }
                // Checked after the switch for every text message, whatever its status, by a plain
                // substring match on the raw text.
                if (text.contains("PEER_CONNECTION_BREAK")) {
                    onShareError(mFileName, "PEER_CONNECTION_BREAK");
                }
            }
        };

        initWebSocket();
    }


    /**
     * Sends a shareFileAck JSON message with status start_file_position that tells the server the
     * byte offset for a named file.
     */
    private void ackFilePositionText(String fileName, long fileSize, long position) throws JSONException {
        AppLogger.logInfoIfEnabled(TAG, "ackFilePositionText: fileName = " + fileName + ", fileSize = " + fileSize + ", position = " + position);
        JSONObject value = new JSONObject();
        value.put("cmd", "shareFileAck");
        value.put("status", "start_file_position");
        value.put("fileName", fileName);
        value.put("fileSize", fileSize);
        value.put("position", position);
        mWebSocket.sendText(value.toString());
    }

    // Appends "(n)" to the file name until no file exists at the path
    private String getValidPath(String path) {
        Log.i(TAG, "getValidPath()");
        File file = new File(path);
        String fileName = file.getName();
        // The extension is the text after the last dot, e.g. "photo.jpg" gives "jpg". The split
        // below uses "." + ext as a regular expression, so "photo.jpg" yields justName "photo".
        String ext = fileName.split("\\.")[fileName.split("\\.").length - 1];
        String[] nameParts = fileName.split("." + ext);
        String justName = nameParts.length > 0 ? nameParts[nameParts.length - 1] : "";
        int length = 0;
        String parent = "";
        String[] pathArray = path.split("/");
        // Rebuilds the parent directory from the path segments, starting at index 1 so the empty
        // segment before the leading "/" is skipped.
        for (int i = 1; i < pathArray.length - 1; i++) {
            parent += "/" + pathArray[i];
        }
        AppLogger.logInfoIfEnabled(TAG, "path = " + parent
                + ", originalName = " + fileName
                + ", extension = " + ext
                + ", justName = " + justName);
        // For "/d/photo.jpg", if that file exists, "/d/photo(1).jpg" is tried next, then
        // "/d/photo(2).jpg", and so on.
        while (file.exists()) {
            length++;
            fileName = justName + "(" + length + ")" + "." + ext;
            path = parent + "/" + fileName;
            AppLogger.logInfoIfEnabled(TAG, "validPath: " + path);

            file = new File(path);
        }
        // Side effect: the chosen name becomes the current file name, which onFileStarted later
        // uses for the temp path and the listener callbacks.
        mFileName = fileName;
        return path;
    }


    @Override
    protected void onFileEnded() throws IOException {
        Log.d(TAG, "onFileEnded()");
        if (mAccessFile != null) {
            mAccessFile.close();
            mAccessFile = null;
        }
        // A size mismatch means the transfer was incomplete. The file is still counted as done,
        // but it is not moved and any file already at the target path is deleted.
        if (mFile.length() != mFileSize) {
            File targetFile = new File(mTargetPath);
            AppLogger.logDebugIfEnabled(TAG, "onFileEnded() targetFile path = " + mTargetPath);
            if (targetFile.exists()) {
                boolean result = targetFile.delete();
                Log.d(TAG, "onFileEnded() targetFile delete = " + result);
            }

            mRecieveFileCount++;
            // After the last announced file, the per-share counters and the file name are cleared.
            if (mRecieveFileCount == mRecieveFileSize) {
                mRecieveFileCount = 0;
                mRecieveFileSize = 0;
                mFileName = null;
            }
            Log.w(TAG, "onFileEnded() mFileSize is different");
            return;
        }

        if (TextUtils.isEmpty(mUidFolderPath)) {
            Log.e(TAG, "onFileEnded() mUidFolderPath should not be empty");
            return;
        }

        if (mFile != null) {
            File mUidFolder = new File(mUidFolderPath);
            AppLogger.logDebugIfEnabled(TAG, "onFileEnded() mUidFolderPath = " + mUidFolderPath);
            if (!mUidFolder.exists() || !mUidFolder.isDirectory()) {
                Log.d(TAG, "onFileEnded() create mUidFolder result= " + mUidFolder.mkdirs());
            }
            AppLogger.logWarnIfEnabled(TAG, "onFileEnded() p2p_relay receive end:"+mFileName+", received:"+mFile.length());
            // The rename moves the finished temp file into the per-peer folder under the name
            // chosen in onFileStarted; its result is only logged.
            boolean result = mFile.renameTo(new File(mTargetPath));
            AppLogger.logInfoIfEnabled(TAG, "onFileEnded() onFileEnded: rename temp file: " + mFile.getAbsolutePath()
                            + ", to file: " + mTargetPath
                            + ", result: " + result);
            // The listener is notified whether or not the rename succeeded.
            mRubyFileListener.onFinished(this, mFileName, mTargetPath);

            mRecieveFileCount++;
            if (mRecieveFileCount == mRecieveFileSize) {
                mRecieveFileCount = 0;
                mRecieveFileSize = 0;
                mFileName = null;
            }
        }
    }

    @Override
    protected synchronized void onFileStarted(String fileName, long fileSize){
        synchronized (lockFileStart){
            AppLogger.logInfoIfEnabled(TAG, "onFileStarted: fileName = " + fileName + ", fileSize = " + fileSize);
            // Keeps only the last path component of the name sent by the peer.
            fileName = new File(fileName).getName();
            String mimeType = FileUtils.getFileMimeType(fileName);
            mFileSize = fileSize;

            int sendFileState;
            // Video MIME types go to STATE_SEND_VIDEO; all other types use a folder derived from
            // the MIME type.
            if (mimeType.contains("video")) {
                sendFileState = STATE_SEND_VIDEO;
            } else {
                sendFileState = STATE_SEND_FILE;

                if(mimeType.contains("image")) {
                    // Images are stored under a timestamp name with the original extension
                    String ext = fileName.split("\\.")[fileName.split("\\.").length - 1];
                    fileName = new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date()) + "." + ext;
                }

            }


            String folderName;
            switch (sendFileState) {
                case STATE_SEND_VIDEO:
                    // Video file names containing "%thumbnail%" are treated as thumbnails.
                    if (fileName.contains("%thumbnail%"))
                        folderName = "thumbnails";
                    else folderName = "documentsFiles";
                    break;
                case STATE_SEND_FILE:
                default:
                    folderName = FileUtils.getFolderNameForMimeType(mimeType);
                    break;
            }

            if(sendFileState == STATE_SEND_VIDEO && fileName.contains("%thumbnail%")){
                mUidFolderPath = FileUtils.getThumbnailFolderPath(mContext,getPeerAccountUid());
                AppLogger.logDebugIfEnabled(TAG, "onFileStarted() mUidFolderPath = " + mUidFolderPath);

                // Thumbnail targets use mFileName as it stands at this point, with no
                // duplicate-name check.
                mTargetPath = mUidFolderPath + "/" + mFileName;

            }
            else{
                mUidFolderPath = FileUtils.getSecretFolderPath(mContext,getPeerAccountUid(), folderName);
                AppLogger.logDebugIfEnabled(TAG, "onFileStarted() mUidFolderPath = " + mUidFolderPath);

                // Other files get a target path that does not clash with an existing file, and
                // getValidPath also sets mFileName.
                mTargetPath = getValidPath(mUidFolderPath + "/" + fileName);
                AppLogger.logDebugIfEnabled(TAG, "onFileStarted() mTargetPath= " + mTargetPath);
            }


            mTempPath = mContext.getFilesDir().getAbsoluteFile() + "/.download";
            AppLogger.logDebugIfEnabled(TAG, "onFileStarted() download folder = " + mTempPath);
            File downloadFolder = new File(mTempPath);
            if (!downloadFolder.exists() || !downloadFolder.isDirectory()) {
                AppLogger.logErrorFormat(TAG, "onFileStarted() create download folder result = " + downloadFolder.mkdirs());
            }

            // The temp file is named after mFileName, with ".temp" appended below.
            mTempPath += "/" + mFileName;
            AppLogger.logDebugIfEnabled(TAG, "onFileStarted() mTempPath folder = " + mTempPath);
            mFile = new File(mTempPath + ".temp");
            try {
                // Mode "rws" makes each write reach storage synchronously, content and metadata
                // included, before write returns.
                mAccessFile = new RandomAccessFile(mFile, "rws");
                mAccessFile.seek(mCurrentSize);
                mRubyFileListener.onInit(RubyFileReceiver.this, mFileName, mFileSize);
            } catch (IOException e) {
                Log.w(TAG, Log.getStackTraceString(e));
                try {
                    // onShareError can itself throw IOException when closing the file, so it is
                    // wrapped in its own try block.
                    onShareError(mFileName, "temp file error");
                } catch (IOException closeError) {
                    Log.w(TAG, Log.getStackTraceString(closeError));
                }
            }
            Log.w(TAG, "onFileStarted() p2p_relay receive start:" + fileName);
        }


    }

    @Override
    protected void onShareEnded() {
        Log.i(TAG, "onShareEnded");

        // Passing SHARE_FILE_END tells release to keep a completed target file.
        release(SHARE_FILE_END);
    }

    @Override
    protected void onShareError(String fileName, String reason) throws IOException {
        Log.w(TAG, "onShareError: reasons= " + reason);
        Log.w(TAG, "p2p_relay disconnect by error:" + reason);
        if (mAccessFile != null) {
            mAccessFile.close();
            mAccessFile = null;
        }
        mRubyFileListener.onError(this, fileName, reason);
        release(reason);
    }

    @Override
    protected void onShareStarted(int fileSize) {
        Log.i(TAG, "onShareStarted: fileNumber = " + fileSize);
        mRecieveFileSize = fileSize;

        // Both timestamps start at now, so no progress is reported for the first 3 seconds of the
        // share.
        mInitTimeStamp = mUpdatedTimeStamp = System.currentTimeMillis();
    }

    @Override
    protected void release(String reason) {
        Log.i(TAG, "release: reason= " + reason);
        super.release(reason);

        if (mTargetPath != null) {
            File f = new File(mTargetPath);
            long resultReason = f.length();
            // The target file is deleted when the share did not end normally, or when its length
            // differs from the expected size. For example, after a normal end a 1,024-byte target
            // matching mFileSize 1,024 is kept.
            if(!reason.equals(SHARE_FILE_END)) {
                if (f.exists())
                    f.delete();
            }
            if(resultReason != mFileSize) {
                if (f.exists())
                    f.delete();
            }
        }
        // Deletes the file at mTempPath itself; the file written during transfer is at that path
        // plus ".temp".
        if (mTempPath != null) {
            File temp = new File(mTempPath);
            if (temp.exists()) {
                temp.delete();
            }
        }

        // Clears the per-file state so a later release or callback finds no paths to act on;
        // mFileSize and the counters are left as they are.
        mAccessFile = null;
        mFile = null;
        mFileName = null;
        mTargetPath = null;
        mTempPath = null;
    }

    @Override
    protected void terminate(String reason) throws IOException {
        Log.i(TAG, "terminate reason= " + reason);
        if (mAccessFile != null) {
            mAccessFile.close();
            mAccessFile = null;
        }
        onShareError(mFileName, reason);
        // By this point the per-file fields were cleared by the release inside onShareError, so
        // the file cleanup steps are skipped.
        release(reason);
    }
}
