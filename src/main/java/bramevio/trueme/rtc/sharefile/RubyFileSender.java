/*
 * Sends a list of files to one or more receivers over a single websocket channel, using JSON text
 * control messages and binary frames of at most 1024 bytes. After connecting it announces its own
 * account and waits up to 30 seconds until it has seen as many distinct "onConnected"
 * announcements as there are receivers, then sends start_share. From there the library's
 * onFrameSent callback drives each step: a sent control message triggers the next one
 * (start_share, start_file, chunks, end_file, then the next file or end_share), and each sent
 * binary frame triggers reading and sending the next chunk. mCurrentIndex, the open
 * RandomAccessFile and the byte and progress counters are state shared by these steps. A websocket
 * error, the connect timeout or terminate goes through onShareError, which notifies the listener
 * and releases the connection.
 */
package bramevio.trueme.rtc.sharefile;

import android.content.Context;
import android.util.Log;

import bramevio.trueme.model.SharedPrefManager;

import com.neovisionaries.ws.client.WebSocket;
import com.neovisionaries.ws.client.WebSocketException;
import com.neovisionaries.ws.client.WebSocketFactory;
import com.neovisionaries.ws.client.WebSocketFrame;
import com.neovisionaries.ws.client.WebSocketState;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import thread.MainThreadHolder;
import websocket.SocketEventAdapter;

import org.json.JSONException;
import org.json.JSONObject;

public class RubyFileSender extends RubySocketBase {
    private static final String TAG = "#_ShareFileSender";

    /**
     * Reused for every read, so its length caps each binary frame at 1024 bytes.
     */
    private byte[] mBuffer;
    private List<File> mFiles;
    private RandomAccessFile mAccessFile;
    private int mCurrentIndex;
    private List<String> mReceivers;
    /**
     * Distinct announcement texts seen so far; readiness is reached when their count equals the
     * number of receivers.
     */
    private List<String> mConnectedPeers;
    /**
     * Last percentage passed to onProgress; a new value is reported only when it is higher than
     * this.
     */
    private int mCurrentProgress;
    /**
     * Set once every receiver has announced itself; the timeout runnable reports an error only
     * while it is still false.
     */
    private boolean isReady;
    /**
     * Bytes of the current file sent so far; the numerator of the progress percentage.
     */
    private long mSendingSize;
    /**
     * Posted 30 seconds after connecting and cancelled when all receivers are present; if it fires
     * first, the error names the file at mCurrentIndex, which is 0 at that point unless
     * onShareStarted has run.
     */
    private Runnable mTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            if (!isReady) {
                try {
                    onShareError(mFiles.get(mCurrentIndex).getName(), "peers connected timeout");
                } catch (IOException e) {
                    Log.i(TAG, Log.getStackTraceString(e));
                }
            }
        }
    };

    public RubyFileSender(Context context, List<String> receivers, List<File> files, String serverUrl, int socketId,
                          WebSocketFactory factory, RubyFileListener listener) {
        // The base class resolves a contact for the first receiver only, so the receivers list
        // must not be empty or get(0) throws.
        super(context, receivers.get(0), serverUrl, socketId, factory, listener);
        mBuffer = new byte[1024];
        isReady = false;
        mType = TYPE_SEND;
        mReceivers = receivers;
        // Copied so that later changes to the caller's list do not shift indices during the
        // transfer.
        mFiles = new ArrayList<>(files);
        mConnectedPeers = new ArrayList<>();

        mWebSocketAdapter = new SocketEventAdapter() {

            @Override
            public void onConnected(WebSocket websocket, Map<String, List<String>> headers) throws Exception {
                Log.i(TAG, "[p2pws]websocket connected");
                // Announces this endpoint as "<own account> onConnected", the same form the text
                // handler counts for peers.
                websocket.sendText(SharedPrefManager.getInstance(mContext).loadVoipAccount() + " onConnected");
                mRubyFileListener.onConnected(RubyFileSender.this, mServerUrl);
                MainThreadHolder.getHandler().postDelayed(mTimeoutRunnable, 30000L);
            }

            @Override
            public void onTextMessage(WebSocket websocket, String text) throws Exception {
                Log.i(TAG, "[p2pws]websocket got TextMessage:[" + text + "]");
                // Any text containing "onConnected" counts; deduplicating by exact text means a
                // peer that repeats its announcement is counted once.
                if (text.contains("onConnected")) {
                    if (!mConnectedPeers.contains(text)) {
                        mConnectedPeers.add(text);
                    }
                    // With two receivers, the second distinct announcement makes the size 2 and
                    // starts the share; the check is for equality, so reaching the count triggers
                    // start once.
                    if (mConnectedPeers.size() == mReceivers.size()) {
                        isReady = true;
                        MainThreadHolder.getHandler().removeCallbacks(mTimeoutRunnable);
                        Log.i(TAG, "all receivers are on the same p2p channel, ready to start the transfer");
                        onShareStarted(mFiles.size());
                    }
                }
            }

            @Override
            public void onError(WebSocket websocket, WebSocketException cause) throws Exception {
                Log.i(TAG, "[p2pws]websocket onError: cause = [" + cause + "]");
                // A transport error aborts the whole share, reported against the file at the
                // current index.
                onShareError(mFiles.get(mCurrentIndex).getName(), "connection error");
            }

            @Override
            public void onDisconnected(WebSocket websocket, WebSocketFrame serverCloseFrame,
                                       WebSocketFrame clientCloseFrame, boolean closedByServer) throws Exception {
                Log.i(TAG, "[p2pws]websocket disconnected");
            }

            @Override
            public void onConnectError(WebSocket websocket, WebSocketException exception) throws Exception {
                Log.w(TAG, "[p2pws]websocket connect error: [" + exception + "]");
            }

            @Override
            public void onStateChanged(WebSocket websocket, WebSocketState newState) throws Exception {
                Log.i(TAG, "[p2pws]websocket state changed: [" + newState + "]");
            }

            // each sent frame drives the next step of the transfer
            @Override
            public void onFrameSent(WebSocket websocket, WebSocketFrame frame) throws Exception {
                // Opcode 1 is a text frame and 2 a binary frame; control messages are matched by
                // substring of their JSON payload.
                switch (frame.getOpcode()) {
                    case 1:
                        String text = frame.getPayloadText();
                        // start_share has gone out, so announce the file at index 0, which
                        // onShareStarted just set.
                        if (text.contains("start_share")) {
                            File current = mFiles.get(mCurrentIndex);
                            onFileStarted(current.getName(), current.length());
                        } else if (text.contains("start_file")) {
                            // The receivers have the file header, so open the file and send its
                            // first chunk.
                            startSendFile();
                        } else if (text.contains("end_file")) {
                            // end_file has gone out; move to the next file or finish the share.
                            onNextFile();
                        } else if (text.contains("end_share")) {
                            mRubyFileListener.onFinished(RubyFileSender.this, mFiles.get(mCurrentIndex).getName(),
                                    mFiles.get(mCurrentIndex).getPath());
                            release("onShareEnded");
                        }
                        break;
                    case 2:
                        // A chunk has left the socket, so read and send the next one; this paces
                        // file reading to the socket's sending.
                        onNextBuffer();
                        break;
                }
            }

            @Override
            public void onFrameUnsent(WebSocket websocket, WebSocketFrame frame) throws Exception {
                Log.i(TAG, "[p2pws]websocket onFrameUnsent: ");
            }

            @Override
            public void onBinaryMessage(WebSocket websocket, byte[] binary) throws Exception {
            }
        };

        initWebSocket();
    }

    /**
     * Reads the next chunk of the current file and sends it; at end of file it reports 100 percent
     * and sends end_file.
     */
    private void onNextBuffer() {
        try {
            int read = mAccessFile.read(mBuffer);
            // For an empty file the first read already returns -1, so the progress division by
            // size below is never reached.
            if (read == -1) {
                Log.i(TAG, "[p2pws]on the end of file");
                mRubyFileListener.onProgress(this, mFiles.get(mCurrentIndex).getName(), 100);
                onFileEnded();
            } else {
                mSendingSize += read;
                // A fresh array is needed because mBuffer is overwritten by the next read and the
                // final chunk may be shorter than the buffer.
                byte[] data = new byte[read];
                System.arraycopy(mBuffer, 0, data, 0, read);
                mWebSocket.sendBinary(data);

                long size = mFiles.get(mCurrentIndex).length();
                int progress;
                // For a 5000-byte file after three full chunks: 3072 * 100 / 5000 = 61 percent.
                progress = (int) (mSendingSize * 100 / size);
                long timeNow = System.currentTimeMillis();
                // Progress is reported only when it has grown, the share started more than 3 s
                // ago, and at least 1 s has passed since the last report.
                if (progress > mCurrentProgress
                        && timeNow - mInitTimeStamp > 3000L
                        && timeNow >= mUpdatedTimeStamp + 1000) {
                    mUpdatedTimeStamp = timeNow;
                    mCurrentProgress = progress;
                    mRubyFileListener.onProgress(this, mFiles.get(mCurrentIndex).getName(), mCurrentProgress);
                }
            }
        } catch (IOException | JSONException e) {
            Log.w(TAG, "[p2pws] send file error, " + Log.getStackTraceString(e));
        }
    }

    /**
     * Advances to the next file; once the index reaches the list size it sends end_share instead
     * of another start_file.
     */
    private void onNextFile() throws JSONException {
        mCurrentIndex++;
        Log.i(TAG, "onNextFile: index=" + mCurrentIndex + ", mFiles.size()= " + mFiles.size());
        if (mCurrentIndex == mFiles.size()) {
            Log.i(TAG, "[p2pws]all file sent");
            onShareEnded();
        } else {
            Log.i(TAG, "[p2pws]onNextFile: index " + mCurrentIndex);
            File file = mFiles.get(mCurrentIndex);
            onFileStarted(file.getName(), file.length());
        }
    }

    /**
     * Resumes the file at mCurrentIndex from a byte offset; fileName and fileSize are only logged,
     * and mSendingSize is left as it is.
     */
    private void startSendAtPosition(String fileName, long fileSize, long position) {
        if (mCurrentIndex >= mFiles.size()) {
            Log.w(TAG, "index out of bounds, return");
            return;
        }
        File file = mFiles.get(mCurrentIndex);
        Log.i(TAG, "sending current = "
                + file.getName()
                + ", fileName = " + fileName
                + ", fileSize = " + fileSize
                + ", position = " + position);
        try {
            mAccessFile = new RandomAccessFile(file, "r");
            mAccessFile.seek(position);
            onNextBuffer();
        } catch (IOException e) {
            Log.w(TAG, Log.getStackTraceString(e));
        }
    }

    /**
     * Opens the file at mCurrentIndex from offset 0 and starts the chunk loop.
     */
    private void startSendFile() {
        if (mCurrentIndex >= mFiles.size()) {
            Log.w(TAG, "index out of bounds, return");
            return;
        }
        File file = mFiles.get(mCurrentIndex);
        Log.i(TAG, "[p2pws]sendFile: " + file.getAbsolutePath());
        try {
            mAccessFile = new RandomAccessFile(file, "r");
            onNextBuffer();
        } catch (IOException e) {
            Log.w(TAG, Log.getStackTraceString(e));
        }
    }

    public int getCurrentIndex() {
        return mCurrentIndex;
    }

    public List<File> getFiles() {
        return mFiles;
    }

    @Override
    protected void onFileEnded() throws IOException, JSONException {
        Log.i(TAG, "[p2pws]onFileEnded: mCurrentIndex = " + mCurrentIndex + ", File Size = " + mFiles.size());
        if (mCurrentIndex >= mFiles.size()) {
            Log.w(TAG, "[p2pws]index out of bounds, return");
            return;
        }
        // Closed before end_file goes out, so a finished file is never left open.
        if (mAccessFile != null) {
            mAccessFile.close();
            mAccessFile = null;
        }

        JSONObject jsonObject = new JSONObject();
        jsonObject.put("cmd", "shareFile");
        jsonObject.put("status", "end_file");
        jsonObject.put("fileName", mFiles.get(mCurrentIndex).getName());
        mWebSocket.sendText(jsonObject.toString());
        mRubyFileListener.onFinished(this, mFiles.get(mCurrentIndex).getName(), mFiles.get(mCurrentIndex).getPath());
        Log.i(TAG, "[p2pws]sendEndFileText: " + jsonObject.toString());
        Log.w(TAG, "p2p_relay send end:" + mFiles.get(mCurrentIndex).getName()
                + ", sent:" + mFiles.get(mCurrentIndex).length());
    }

    @Override
    protected void onFileStarted(String fileName, long fileSize) throws JSONException {
        Log.i(TAG, "[p2pws]onFileStarted: mCurrentIndex = " + mCurrentIndex + ", mFiles Size = " + mFiles.size());
        if (mCurrentIndex >= mFiles.size()) {
            Log.w(TAG, "index out of bounds, return");
            return;
        }

        // Files whose absolute path contains the app's files directory plus "/thumbnails/" are
        // announced with a "%thumbnail%" prefix on their name.
        String dir = mContext.getFilesDir().getAbsoluteFile() + "/thumbnails/";
        String mFullNameSave = mFiles.get(mCurrentIndex).getAbsolutePath();

        JSONObject jsonObject = new JSONObject();
        jsonObject.put("cmd", "shareFile");
        jsonObject.put("status", "start_file");
        if (mFullNameSave.contains(dir)) {
            jsonObject.put("fileName", "%thumbnail%" + mFiles.get(mCurrentIndex).getName());
        } else {
            jsonObject.put("fileName", mFiles.get(mCurrentIndex).getName());
        }
        // The size announced is the file's length at this moment, read again from the file system.
        jsonObject.put("fileSize", mFiles.get(mCurrentIndex).length());
        mWebSocket.sendText(jsonObject.toString());
        Log.i(TAG, "[p2pws]sendStartFileText: " + jsonObject.toString());
        // Resetting mUpdatedTimeStamp to 0 lets the one-second gap be met at once for the new
        // file.
        mSendingSize = 0;
        mUpdatedTimeStamp = 0;
        mRubyFileListener.onInit(this, fileName, fileSize);
        Log.w(TAG, "p2p_relay send start:" + mFiles.get(mCurrentIndex).getName());
    }

    @Override
    protected void onShareEnded() throws JSONException {
        // Its send callback notifies the listener and releases the connection.
        Log.i(TAG, "[p2pws]onShareEnded");
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("cmd", "shareFile");
        jsonObject.put("status", "end_share");
        mWebSocket.sendText(jsonObject.toString());
        Log.i(TAG, "[p2pws]sendEndShareText: " + jsonObject.toString());
    }

    @Override
    protected void onShareError(String fileName, String reason) throws IOException {
        Log.w(TAG, "[p2pws]onShareError: reasons= " + reason);
        Log.w(TAG, "p2p_relay disconnect by error:" + reason);
        // Closed first so an aborted transfer leaves no open file handle.
        if (mAccessFile != null) {
            mAccessFile.close();
            mAccessFile = null;
        }
        mRubyFileListener.onError(this, fileName, reason);
        release(reason);
    }

    @Override
    protected void onShareStarted(int fileNumber) throws JSONException {
        Log.i(TAG, "[p2pws]onShareStarted");
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("cmd", "shareFile");
        jsonObject.put("status", "start_share");
        // The fileNumber argument is not used; the count is taken from mFiles, which the caller
        // also passes.
        jsonObject.put("fileNumber", mFiles.size());
        String jsonString = jsonObject.toString();
        mWebSocket.sendText(jsonString);
        Log.i(TAG, "[p2pws]sendStartShareText: " + jsonString);
        // These values are set after start_share is queued; the first file is announced only when
        // that frame's send callback fires.
        mCurrentIndex = 0;
        mCurrentProgress = 0;
        // Marks the start of the share; progress is not reported during the first 3 s after it.
        mInitTimeStamp = System.currentTimeMillis();
        mUpdatedTimeStamp = mInitTimeStamp;
    }

    @Override
    protected void release(String reason) {
        Log.i(TAG, "[p2pws]release: reason= " + reason);
        // After this the sender cannot be reused: the socket, listener and file list are all null.
        super.release(reason);
        mFiles = null;
        mReceivers = null;
        mConnectedPeers = null;
    }

    @Override
    protected void terminate(String reason) throws IOException {
        Log.i(TAG, "[p2pws]terminate reason= " + reason);
        // onShareError needs mFiles still set, since it names the file at the current index.
        if (mAccessFile != null) {
            mAccessFile.close();
            mAccessFile = null;
        }
        onShareError(mFiles.get(mCurrentIndex).getName(), reason);
        release(reason);
    }
}
