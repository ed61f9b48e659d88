/*
 * Wraps one socket.io socket as a publish/subscribe signalling channel. The constructor builds the
 * socket and wires the connect and failure listeners, and connect opens it. subscribe maps a topic
 * to an event listener that forwards the first payload to the delegate, and publish emits a
 * message under the topic name. When the server drops or refuses the connection, all listeners are
 * removed and the socket reference is discarded. After that, isConnected is false and connect,
 * close, subscribe and publish only log and return.
 */
package bramevio.trueme.model;

import android.text.TextUtils;

import bramevio.trueme.model.listeners.nfc.NFCSignalingClient;
import bramevio.trueme.model.listeners.nfc.NFCSignalingClientStateChangeDelegate;
import bramevio.trueme.model.models.DomainEntrance;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import util.AppLogger;

import java.net.URLEncoder;

/**
 * The group conference's socket.io signalling client: one socket for the room, each topic an event
 * name on it. The room's transaction id goes in the query, as the 1:1 call client sends its
 * signalling UUID; the server URL is the same entrance setting.
 */
public class NFCSocketIOSignalingClient implements NFCSignalingClient {
    private final static String TAG = AppLogger.getTagPrefix() + "NFCSocketIOSignalingClient";
    /**
     * Passed to options.timeout as the limit for one connection attempt, in milliseconds.
     */
    private static final long SOCKET_CONNECTION_TIMEOUT_MS = 10000;

    /**
     * Null when construction threw or after cleanupSocketConnection; every method checks for this.
     */
    private Socket mSocket;
    private final NFCSignalingClientStateChangeDelegate mStateChangeDelegate;

    private final Emitter.Listener onServerConnect = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            AppLogger.logDebug(TAG, "Socket.onServerConnect()");
            if (mStateChangeDelegate != null)
                mStateChangeDelegate.onConnected();
        }
    };

    // disconnect, connect error and timeout all drop the socket and reach the manager as
    // onDisconnect
    private final Emitter.Listener onServerGone = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            // When present, args[0] is the reason or error object that socket.io passes with the
            // event.
            AppLogger.logWarn(TAG, "Socket.onServerGone(): " + (args != null && args.length > 0 ? args[0] : ""));
            // The socket is dropped before the delegate is told, so isConnected already returns
            // false inside onDisconnect.
            cleanupSocketConnection();
            if (mStateChangeDelegate != null)
                mStateChangeDelegate.onDisconnect();
        }
    };

    /**
     * Any exception while building the options or the socket, including encoding the transaction
     * id, is logged and leaves mSocket null. No connection is opened until connect() is called.
     */
    public NFCSocketIOSignalingClient(String roomInfoTransactionId, NFCSignalingClientStateChangeDelegate delegate) {
        mStateChangeDelegate = delegate;
        try {
            IO.Options options = new IO.Options();
            options.forceNew = false;
            // Lets socket.io retry on its own after a drop. Only the listeners decide what the
            // delegate sees.
            options.reconnection = true;
            options.timeout = SOCKET_CONNECTION_TIMEOUT_MS;
            // WebSocket only, so socket.io does not start with HTTP long-polling.
            options.transports = new String[]{"websocket"};
            // The id is URL-encoded so characters such as & or = in it cannot split the query
            // string.
            options.query = "signalingUUID=" + URLEncoder.encode(roomInfoTransactionId, "UTF-8");

            String url = "https://signaling.example";
            DomainEntrance domainEntrance = SharedPrefManager.getInstance().loadDomainEntrance();
            // The saved entrance URL replaces the default only when it is set and non-empty.
            if (domainEntrance != null && !TextUtils.isEmpty(domainEntrance.getNinjaSignalingURL())) {
                url = domainEntrance.getNinjaSignalingURL();
            }
            mSocket = IO.socket(url, options);
            // Listeners are registered before connect() can be called, so the first connect or
            // error event is not missed.
            mSocket.on(Socket.EVENT_CONNECT, onServerConnect);
            mSocket.on(Socket.EVENT_DISCONNECT, onServerGone);
            mSocket.on(Socket.EVENT_CONNECT_ERROR, onServerGone);
        } catch (Exception e) {
            AppLogger.logErrorFormat(TAG, "NFCSocketIOSignalingClient init exception, roomInfoTransactionId = %s", roomInfoTransactionId);
            e.printStackTrace();
        }
    }

    private void cleanupSocketConnection() {
        if (mSocket != null) {
            // off() runs before disconnect(), so the disconnect event that this triggers finds no
            // listener and does not re-enter onServerGone.
            mSocket.off();
            mSocket.disconnect();
        }
        mSocket = null;
    }

    @Override
    public void connect() {
        if (mSocket == null) {
            AppLogger.logWarn(TAG, "connect: Socket should not be null");
            return;
        }
        // The call returns at once. The outcome arrives later through onServerConnect or
        // onServerGone.
        mSocket.connect();
    }

    @Override
    public boolean isConnected() {
        return mSocket != null && mSocket.connected();
    }

    @Override
    public void close() {
        if (mSocket == null) {
            AppLogger.logWarn(TAG, "close: Socket should not be null");
            return;
        }
        // Only disconnects. Unlike cleanupSocketConnection, it neither removes listeners nor
        // clears mSocket.
        mSocket.disconnect();
    }

    @Override
    public void subscribe(final String topic) {
        if (mSocket == null) {
            AppLogger.logWarn(TAG, "subscribe: Socket should not be null");
            return;
        }
        // Each call adds another listener, so subscribing twice to one topic delivers each message
        // to the delegate twice. All topic listeners are lost when the server goes away.
        mSocket.on(topic, new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                if (args == null || args.length == 0) {
                    AppLogger.logWarnFormat(TAG, "onServerChannelReceived: topic = %s, message array should not be empty", topic);
                    return;
                }
                if (mStateChangeDelegate != null) {
                    // Only the first event argument is forwarded, converted to text with toString.
                    mStateChangeDelegate.subscriptionMessageReceived(topic, args[0].toString());
                }
            }
        });
    }

    @Override
    public void publish(String topic, String message) {
        if (mSocket == null) {
            AppLogger.logWarn(TAG, "publish: Socket should not be null");
            return;
        }
        // No acknowledgement is requested, so delivery is never reported back.
        mSocket.emit(topic, message);
    }
}
