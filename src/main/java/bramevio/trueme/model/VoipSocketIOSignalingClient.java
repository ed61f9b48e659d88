/*
 * Implements the signaling client on a Socket.IO socket. publish emits an event named after the
 * channel, and subscribe adds a listener for that event that forwards its first argument as a
 * string to the state-change delegate. The constructor builds one socket for the signaling UUID,
 * which it sends in the connection query, and wires the connect, disconnect, error and timeout
 * events to the delegate. A disconnect, connect error or timeout tears the socket down and nulls
 * it. After that every method logs and returns, so another connection needs a new instance.
 */
package bramevio.trueme.model;

import android.text.TextUtils;

import bramevio.trueme.model.listeners.voip.VoipSignalingClient;
import bramevio.trueme.model.listeners.voip.VoipSignalingClientStateChangeDelegate;
import bramevio.trueme.model.models.DomainEntrance;

import util.AppLogger;

import java.net.URLEncoder;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

public class VoipSocketIOSignalingClient implements VoipSignalingClient {
    private final static String TAG = AppLogger.getTagPrefix() + "VoipSocketIOSignalingClient";

    /**
     * Null when construction failed or after cleanupSocketConnection; each public method checks
     * for this.
     */
    private Socket mSocket;
    private VoipSignalingClientStateChangeDelegate mStateChangeDelegate;

    /**
     * Ten seconds, passed to the socket as its connection timeout.
     */
    private long SOCKET_CONNECTION_TIMEOUT_MS = 10000;

    //region listeners
    private Emitter.Listener onServerConnect = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            AppLogger.logDebug(TAG, "Socket.onServerConnect()");
            // The delegate's onConnected is what reports success to the connect callback held by
            // the signaling manager.
            if (mStateChangeDelegate != null)
                mStateChangeDelegate.onConnected();
        }
    };

    private Emitter.Listener onServerConnecting = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            AppLogger.logDebugIfEnabled(TAG, "Socket.onServerConnecting()");
        } //connecting
    };

    private Emitter.Listener onServerDisconnect = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            AppLogger.logWarn(TAG, "Socket.onServerDisconnect()");
            // Disconnect arguments are only logged, one line per argument, before teardown.
            if (args != null && args.length > 0) {
                for (int i = 0; i < args.length; i++) {
                    AppLogger.logDebugFormatIfEnabled(TAG, "Socket.onServerDisconnect: args[%d] = %s", i, args[i].toString());
                }
            }

            // Teardown comes before the delegate call, so by the time onDisconnect runs,
            // isConnected already reports false.
            cleanupSocketConnection();

            if (mStateChangeDelegate != null)
                mStateChangeDelegate.onDisconnect();
        }
    };

    private Emitter.Listener onServerConnectError = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            AppLogger.logError(TAG, "Socket.onServerConnectError()");
            if (args != null && args.length > 0) {
                for (int i = 0; i < args.length; i++) {
                    AppLogger.logErrorFormatIfEnabled(TAG, "Socket.onServerConnectError: args[%d] = %s", i, args[i].toString());
                }
            }

            // A connect error reaches the delegate through the same onDisconnect call as a real
            // disconnect.
            cleanupSocketConnection();

            if (mStateChangeDelegate != null)
                mStateChangeDelegate.onDisconnect();
        }
    };

    private Emitter.Listener onServerConnectTimeout = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            AppLogger.logError(TAG, "Socket.onServerConnectTimeout()");
            if (args != null && args.length > 0) {
                for (int i = 0; i < args.length; i++) {
                    AppLogger.logErrorFormatIfEnabled(TAG, "Socket.onServerConnectTimeout: args[%d] = %s", i, args[i].toString());
                }
            }

            // A connect timeout is handled exactly like a connect error: teardown, then
            // onDisconnect.
            cleanupSocketConnection();

            if (mStateChangeDelegate != null)
                mStateChangeDelegate.onDisconnect();
        }
    };
    //endregion

    //region private functions
    private void cleanupSocketConnection() {
        AppLogger.logWarn(TAG, "cleanupSocketConnection()");
        // off() with no arguments removes every listener, including the channel listeners added by
        // subscribe, before the disconnect. The socket is then dropped so it is not reused.
        if (mSocket != null) {
            mSocket.off();
            mSocket.disconnect();
        }
        mSocket = null;
    }
    //endregion

    //region public functions
    public VoipSocketIOSignalingClient(String signalingUUID, VoipSignalingClientStateChangeDelegate delegate) {
        mStateChangeDelegate = delegate;

        try {
            IO.Options options = new IO.Options();
            options.forceNew = false;
            options.reconnection = true;
            options.timeout = SOCKET_CONNECTION_TIMEOUT_MS;
            // Only the websocket transport is used, so no HTTP long-polling fallback is attempted.
            options.transports = new String[]{"websocket"};
            // The UUID is URL-encoded so characters such as & or = cannot break the query string;
            // encode declares a checked exception, which the surrounding try catches.
            options.query = "signalingUUID=" + URLEncoder.encode(signalingUUID, "UTF-8");

            // The signaling URL comes from the stored domain entrance when that has a non-empty
            // value, and from the fixed address otherwise.
            DomainEntrance domainEntrance = SharedPrefManager.getInstance().loadDomainEntrance();
            if (domainEntrance != null) {
                String ninjaSignalingURL = domainEntrance.getNinjaSignalingURL();
                if (!TextUtils.isEmpty(ninjaSignalingURL)) {
                    mSocket = IO.socket(ninjaSignalingURL, options);
                } else {
                    mSocket = IO.socket("https://signaling.example", options);
                }
            } else {
                mSocket = IO.socket("https://signaling.example", options);
            }

            // These handlers are registered once here; channel listeners are added later through
            // subscribe.
            mSocket.on("connect", onServerConnect);
            mSocket.on("connecting", onServerConnecting);
            mSocket.on("disconnect", onServerDisconnect);
            mSocket.on("connect_error", onServerConnectError);
            mSocket.on("connect_timeout", onServerConnectTimeout);

        } catch (Exception e) {
            // On failure the exception is only logged, and mSocket may be left null, which turns
            // every later call into a logged no-op.
            AppLogger.logErrorFormat(TAG, "VoipSocketIOSignalingClient init exception, signalingUUID = %s", signalingUUID);
            e.printStackTrace();
        }
    }

    @Override
    public void close() {
        AppLogger.logDebug(TAG, "close()");
        if (mSocket == null) {
            AppLogger.logWarn(TAG, "close: Socket should not be null");
            return;
        }

        // Unlike the event handlers, close keeps the socket object and its listeners.
        mSocket.disconnect();
    }

    @Override
    public void connect() {
        AppLogger.logDebug(TAG, "connect()");
        if (mSocket == null) {
            AppLogger.logWarn(TAG, "connect: Socket should not be null");
            return;
        }

        mSocket.connect();
    }

    @Override
    public boolean isConnected() {
        if (mSocket == null) {
            AppLogger.logWarn(TAG, "isConnected: Socket should not be null");
            return false;
        }

        return mSocket.connected();
    }

    @Override
    public void publish(String channel, String data) {
        AppLogger.logDebug(TAG, "publish()");
        if (mSocket == null) {
            AppLogger.logWarn(TAG, "publish: Socket should not be null");
            return;
        }

        // The channel name is the Socket.IO event name, and data is its single argument.
        mSocket.emit(channel, data);
    }

    @Override
    public void subscribe(String channel) {
        AppLogger.logDebugFormat(TAG, "subscribe(): channel = %s", channel);
        if (mSocket == null) {
            AppLogger.logWarn(TAG, "subscribe: Socket should not be null");
            return;
        }

        // Each call adds a new listener, so subscribing twice to one channel delivers each message
        // twice.
        mSocket.on(channel, new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                // Only the first argument is used; an empty or null argument list is logged and
                // dropped.
                int receivedMessageArrayLength = (args == null) ? 0 : args.length;
                if (receivedMessageArrayLength == 0) {
                    AppLogger.logWarnFormat(TAG, "onServerChannelReceived: channel = %s, message array should not be empty", channel);
                } else {
                    String message = args[0].toString();
                    AppLogger.logDebugFormatIfEnabled(TAG, "onServerChannelReceived: channel = %s, message = %s", channel, message);

                    if (mStateChangeDelegate != null) {
                        mStateChangeDelegate.subscriptionMessageReceived(channel, message);
                    } else {
                        AppLogger.logWarn(TAG, "onServerChannelReceived: mStateChangeDelegate should not be null");
                    }
                }
            }
        });
    }
    //endregion
}
