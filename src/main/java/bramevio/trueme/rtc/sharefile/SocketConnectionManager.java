/*
 * Keeps one shared manager that creates file sender and receiver sockets over a single WebSocket
 * factory, gives each a new id, and passes their transfer events on to registered listeners. A
 * socket joins the tracked list only when its onConnected callback reaches the internal listener,
 * and leaves it on onError or onFinished. So getSocketById and terminateAllSockets see only
 * connected transfers that have not yet failed or finished. A sender built with its own listener
 * never gets the internal listener, so this class neither tracks it nor relays its events.
 */
package bramevio.trueme.rtc.sharefile;

import android.content.Context;
import android.util.Log;


import com.neovisionaries.ws.client.WebSocketFactory;

import app.util.DebugLog;

import java.io.File;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLContext;

public class SocketConnectionManager {
    private static final String TAG = "#_ShareFileSktConMgr";
    private static SocketConnectionManager sInstance;
    private Context mContext;
    /**
     * Sockets that have reported onConnected and not yet onError or onFinished. A repeated
     * onConnected does not add a second entry.
     */
    private List<RubySocketBase> mRubySockets;
    private List<RubyFileListener> mRubyFileListenerList;
    private WebSocketFactory mWebSocketFactory;
    private int mCurrentId;
    /**
     * Given to every receiver, and to senders created without a listener. Each callback first
     * updates mRubySockets, then forwards the event to every registered listener in the order they
     * were added.
     */
    private RubyFileListener mRubyFileListener = new RubyFileListener() {
        @Override
        public void onConnected(RubySocketBase base, String url) {
            DebugLog.logInfoIfEnabled(TAG, "onConnected: " + base.getPeerAccount() + ", url= " + url);
            if (!mRubySockets.contains(base)) {
                mRubySockets.add(base);
            }

            if (mRubyFileListenerList != null) {
                for (RubyFileListener l : mRubyFileListenerList) {
                    l.onConnected(base, url);
                }
            }
        }

        @Override
        public void onInit(RubySocketBase base, String fileName, long fileSize) {
            DebugLog.logInfoIfEnabled(TAG, "onInit: from= " + base.getPeerAccount() + ", fileName= " + fileName
                    + ", fileSize= " + fileSize);
            if (mRubyFileListenerList != null) {
                for (RubyFileListener l : mRubyFileListenerList) {
                    l.onInit(base, fileName, fileSize);
                }
            }
        }

        @Override
        public void onError(RubySocketBase base, String fileName, String reason) {
            DebugLog.logWarn(TAG, " reason= " + reason);
            DebugLog.logWarnIfEnabled(TAG, "onError: from= " + base.getPeerAccount());
            // The socket is removed before listeners are told, so a listener that calls
            // getSocketById for it already gets null. onFinished does the same.
            mRubySockets.remove(base);
            if (mRubyFileListenerList != null) {
                for (RubyFileListener l : mRubyFileListenerList) {
                    l.onError(base, fileName, reason);
                }
            }
        }

        @Override
        public void onProgress(RubySocketBase base, String fileName, int progress) {
            DebugLog.logDebugIfEnabled(TAG, "onProgress: from= " + base.getPeerAccount() + ", progress= " + progress);
            if (mRubyFileListenerList != null) {
                for (RubyFileListener l : mRubyFileListenerList) {
                    l.onProgress(base, fileName, progress);
                }
            }
        }

        @Override
        public void onFinished(RubySocketBase base, String fileName, String filePath) {
            DebugLog.logInfoIfEnabled(TAG, "onFinished: from= " + base.getPeerAccount() + ", path= " + filePath);
            mRubySockets.remove(base);
            if (mRubyFileListenerList != null) {
                for (RubyFileListener l : mRubyFileListenerList) {
                    l.onFinished(base, fileName, filePath);
                }
            }
        }
    };

    private SocketConnectionManager(Context context) {
        mContext = context;
        mWebSocketFactory = new WebSocketFactory();
        mRubySockets = new ArrayList<>();
        mRubyFileListenerList = new ArrayList<>();
        SSLContext sslContext = null;
        try {
            sslContext = SSLContext.getDefault();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        mWebSocketFactory.setSSLContext(sslContext);
        // Starts at 0, so the first id handed out is 1.
        mCurrentId = 0;
    }

    /**
     * Creates the manager lazily. Only the context from the first call is kept; contexts passed
     * later are ignored.
     */
    public static SocketConnectionManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new SocketConnectionManager(context);
        }
        return sInstance;
    }

    /**
     * A listener added twice is ignored, so each listener gets one callback per event.
     */
    public void addListener(RubyFileListener l) {
        if (!mRubyFileListenerList.contains(l)) {
            mRubyFileListenerList.add(l);
        }
    }

    public void removeListener(RubyFileListener l) {
        mRubyFileListenerList.remove(l);
    }

    /**
     * Linear search over tracked sockets only. It returns null for a socket that has not connected
     * yet, or that has already finished or failed.
     */
    public RubySocketBase getSocketById(int socketId) {
        DebugLog.logInfoIfEnabled(TAG, "getSocketById: " + socketId);
        for (RubySocketBase s : mRubySockets) {
            if (socketId == s.getSocketId()) {
                return s;
            }
        }
        return null;
    }

    public RubySocketBase initRubyFileReceiver(String url, String saveDir) {
        // Receivers always get the internal listener, so their events reach every registered
        // listener.
        return new RubyFileReceiver(mContext, url, saveDir, getSocketId(), mWebSocketFactory, mRubyFileListener);
    }

    public RubySocketBase newRubyFileSender(List<String> filePath, List<File> files, String url, RubyFileListener l) {
        // With no caller listener, the internal one is used. Otherwise the caller's listener takes
        // its place entirely.
        if (l == null) {
            return new RubyFileSender(mContext, filePath, files, url, getSocketId(), mWebSocketFactory, mRubyFileListener);
        } else {
            return new RubyFileSender(mContext, filePath, files, url, getSocketId(), mWebSocketFactory, l);
        }
    }

    /**
     * Ids run 1, 2, … up to 1500. Example: with mCurrentId at 1499 the call returns 1500. The next
     * call sees 1500, resets to 1001 and returns 1002. After that, ids cycle through 1002..1500.
     */
    private int getSocketId() {
        if (mCurrentId >= 1500) {
            mCurrentId = 1001;
        }
        return ++mCurrentId;
    }

    public void terminateAllSockets(String reason) {
        Log.i(TAG, "terminateAllSockets: " + reason);
        // Only tracked sockets are terminated. An IOException from one socket is logged and the
        // loop goes on to the rest.
        for (RubySocketBase base : mRubySockets) {
            try {
                base.terminate(reason);
            } catch (IOException e) {
                Log.w(TAG, Log.getStackTraceString(e));
            }
        }
    }
}
