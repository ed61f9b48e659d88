/*
 * Runs socket signaling for one room, keyed by a transaction id, over an
 * NFCSocketIOSignalingClient. The first four-argument getInstance call fixes the room, the caller
 * flag and the subscription delegate. connect() then subscribes the room's service and
 * service-status channels and opens the socket. The client reports back through onConnected,
 * onDisconnect and subscriptionMessageReceived, which passes incoming messages to the delegate
 * together with the caller flag. The sendNoSolveZa* methods build a command message, serialize it
 * with Gson and publish it on the service channel, except the moderator alive message, which goes
 * to the status channel; each of them needs a signed-up contact in SharedPrefManager and returns
 * with only a warning without one.
 */
package bramevio.trueme.model;

import android.content.Context;
import android.util.Log;

import bramevio.trueme.model.listeners.nfc.NFCSignalingClientConnectionCallback;
import bramevio.trueme.model.listeners.nfc.NFCSignalingClientStateChangeDelegate;
import bramevio.trueme.model.listeners.nfc.NFCSignalingClientSubscriptionDelegate;
import bramevio.trueme.model.models.ContactShortcut;
import bramevio.trueme.model.models.NoSolveZaKickoutParticipantMsg;
import bramevio.trueme.model.models.NoSolveZaRenewChannelTokenMsg;
import bramevio.trueme.model.models.NoSolveZaRequestCurrentChannelTokenMsg;
import bramevio.trueme.model.models.NoSolveZaResponseCurrentChannelTokenMsg;
import bramevio.trueme.model.models.NoSolveZaSignalMessage;
import bramevio.trueme.model.models.NoSolveZaUserItem;
import bramevio.trueme.model.models.NoSolveZaUserJoinedMsg;
import bramevio.trueme.model.models.NoSolveZaUserListUpdatedMsg;
import bramevio.trueme.model.models.NoSolveZaWhoIsJoinedUserMsg;
import bramevio.trueme.model.models.voip.VoipSignalingData;

import com.google.gson.Gson;

import util.AppLogger;

import java.util.ArrayList;
import java.util.List;

public class NFCSignalingManager implements NFCSignalingClientStateChangeDelegate {
    private static final String TAG = AppLogger.getTagPrefix() + "NFCSignalingManager";

    private enum SIGNAL_STATE {
        none,
        CALLER_offerCreated,
        CALLER_waitOfferAck,
        CALLER_waitForAnswer
    }

    private static NFCSignalingManager sInstance;
    /**
     * Boxed: onDisconnect unboxes it, so it must be non-null by then. It is passed unchanged to
     * the delegate with every incoming message.
     */
    private Boolean isCaller;
    private Context mContext;
    private NFCSocketIOSignalingClient signalingClient;
    /**
     * Room key: both subscribed channel names and each message's transactionId come from it. For
     * example, "t9" gives "t9_ninjaservice" and "t9_ninjaservicestatus".
     */
    private String roomInfoTransactionId;
    private SIGNAL_STATE signalCallerState = SIGNAL_STATE.none;
    private final List<VoipSignalingData> signalingQueue = new ArrayList<>();
    private NFCSignalingClientSubscriptionDelegate subscriptionDelegate;
    /**
     * Non-null once connect() has run; it also serves as the guard that blocks a second connect().
     */
    private NFCSignalingClientConnectionCallback.DefaultCallback connectCallback;
    /**
     * Set by onConnected and never cleared in this class, so it records whether a connection ever
     * succeeded rather than the current link; isConnected() asks the client instead.
     */
    private boolean connected;

    private NFCSignalingManager(Context context, String roomInfoTransactionId, Boolean isCaller, NFCSignalingClientSubscriptionDelegate delegate) {
        if (context == null) {
            AppLogger.logError(TAG, "NFCSignalingManager(): context should not be null");
            // exception: check CONTEXT
            throw new RuntimeException("context should not be null");
        }

        this.mContext = context.getApplicationContext();
        this.roomInfoTransactionId = roomInfoTransactionId;
        this.isCaller = isCaller;
        this.subscriptionDelegate = delegate;

        // The client gets this manager as its state-change delegate, which is how onConnected,
        // onDisconnect and subscriptionMessageReceived are reached.
        this.signalingClient = new NFCSocketIOSignalingClient(roomInfoTransactionId, this);
    }

    /**
     * Returns null until a four-argument getInstance overload has created the instance, and again
     * after clearInstance.
     */
    public static NFCSignalingManager getInstance() {
        if (null != sInstance) {
            return sInstance;
        }

        return null;
    }

    /**
     * The send is attempted even when not connected; the log is the only effect of that check, and
     * what happens to the message then is up to the client.
     */
    private void publish(String channel, String message) {
        AppLogger.logDebug(TAG, "publish()");

        if (!isConnected()) {
            AppLogger.logErrorFormat(TAG, "publish: signaling client (websocket) is not connected yet, channel: %s", channel);
        }

        this.signalingClient.publish(channel, message);
    }

    private void subscribe(String channel) {
        AppLogger.logDebugFormatIfEnabled(TAG, "subscribe(): channel = %s", channel);
        signalingClient.subscribe(channel);
    }

    public void close() {
        AppLogger.logDebug(TAG, "close()");
        this.signalingClient.close();
    }

    /**
     * A second call while a callback is held is ignored with an error log. After
     * unregisterConnectCallbacke clears the callback, a new call subscribes the two channels again
     * and reconnects.
     */
    public void connect(NFCSignalingClientConnectionCallback.DefaultCallback callback) {
        AppLogger.logDebug(TAG, "connect()");

        if (this.connectCallback != null) {
            AppLogger.logError(TAG, "connect: this function should not be called twice");
            return;
        }

        this.connectCallback = callback;

        // subscribe NFC channels
        // add the default channel here, if you need to add another channel
        // pls call the subscribe function again
        subscribe(this.roomInfoTransactionId + "_ninjaservice");
        // Both channels are handed to the client before the socket is opened below.
        subscribe(this.roomInfoTransactionId + "_ninjaservicestatus");

        // connect socketio server (NFC signaling server)
        signalingClient.connect();
    }

    /**
     * Asks the client for its live state, unlike the connected field.
     */
    public boolean isConnected() {
        return signalingClient.isConnected();
    }

    // ===================================================================================================================
    // NFCSignalingClientStateChangeDelegate
    // ===================================================================================================================

    @Override
    public void onConnected() {
        AppLogger.logDebug(TAG, "NFCSignalingClientStateChangeDelegate: onConnected()");
        this.connected = true;

        if (this.connectCallback != null) {
            // onSucceeded receives null, so no result data is passed to the caller.
            this.connectCallback.onSucceeded(null);
        }
    }

    @Override
    public void onDisconnect() {
        AppLogger.logWarn(TAG, "VoipSignalingClientStateChangeDelegate: onDisconnect()");

        // Only a caller's signal state is reset; isCaller must be non-null here or unboxing
        // throws.
        if (this.isCaller) {
            this.signalCallerState = SIGNAL_STATE.none;
        }
        // A connect error also arrives here: before any connect it is the connect's failure.
        if (this.connectCallback != null && !this.connected) {
            // Because connected is never cleared, a disconnect after a successful connect does not
            // report failure; onFailed receives null for both arguments.
            this.connectCallback.onFailed(null, null);
        }
    }

    /**
     * Publishes to the status channel of the given transaction id, which need not be this
     * instance's room; sendNoSolveZaModeratorAliveMsg passes its own room id.
     */
    public void sendModeratorAliveSignalMessageToR2SignalingServer(String transactionId, String message) {
        AppLogger.logDebug(TAG, "sendModeratorAliveSignalMessageToR2SignalingServer()");

        this.publish(transactionId + "_ninjaservicestatus", message);
    }

    /**
     * Sends cmd_kick_out_participant from "Moderator", carrying a user item built from the Agora
     * uid and the other ids passed in. The signed-up contact is loaded only as a gate, and none of
     * its fields go into the message.
     */
    public void sendNoSolveZaKickoutParticipantMsg(long agoraJoinedUid, String userRoleName, String userRoleAliasName, String webUserUid, String webUrlString, String r2UserUid) {
        ContactShortcut thisUser = SharedPrefManager.getInstance().loadSignUpContact();

        if (null == thisUser) {
            Log.w(TAG, "NPE handle");
            return;
        }

        NoSolveZaUserItem.UserItem u = new NoSolveZaUserItem.UserItem();
        NoSolveZaSignalMessage d = new NoSolveZaSignalMessage();
        NoSolveZaKickoutParticipantMsg.CmdJsonString s = new NoSolveZaKickoutParticipantMsg.CmdJsonString();

        d.cmd = "cmd_kick_out_participant";
        d.transactionId = roomInfoTransactionId;
        d.from = "Moderator";

        u.bUserNeedSpendPoints = true;
        u.userRoleName = userRoleName;
        u.userRoleAliasName = userRoleAliasName;
        u.agoraJoinedUid = agoraJoinedUid;
        u.webUserUid = webUserUid;
        u.webUrlString = webUrlString;
        u.r2UserUid = r2UserUid;

        // add u to s
        s.userItem = u;

        // add s into d
        d.cmdJsonString = new Gson().toJson(s); // convert Java-Object to String

        // The payload was serialized first and stored as a string, so the outer JSON holds it as
        // an escaped string value rather than a nested object, e.g.
        // "cmdJsonString":"{\"userItem\":{...}}". Readers must parse it twice.
        String json = new Gson().toJson(d); // convert Java-Object to String

        String transactionId = roomInfoTransactionId;
        this.sendSignalMessageToR2SignalingServer(
                transactionId,
                "sendNoSolveZaKickoutParticipantMsg",
                json);
    }

    /**
     * Builds the alive message by hand rather than with Gson, addressed to everyone ("to" empty,
     * "toAll" true), and sends it on the status channel. With uid u1 and room t9 it yields
     * {"email":"...","uid":"u1","from":"Moderator","to":[],"toAll":true,"transactionId":"t9"}.
     */
    public void sendNoSolveZaModeratorAliveMsg() {
        ContactShortcut thisUser = SharedPrefManager.getInstance().loadSignUpContact();

        if (null == thisUser) {
            Log.w(TAG, "NPE handle");

            return;
        }

        // Values are inserted as they are, without escaping, so the result is valid JSON only
        // while none of them contains a quote or backslash.
        String messageJsonString = "{" +
                "\"email\":\"" + thisUser.getSipAccount() + "\"," + "" +
                "\"uid\":\"" + thisUser.getUid() + "\"," + "" +
                "\"from\":\"Moderator\"," + "" +
                "\"to\":[]," + "" +
                "\"toAll\":true," + "" +
                "\"transactionId\":\"" + roomInfoTransactionId + "\"" +
                "}";

        this.sendModeratorAliveSignalMessageToR2SignalingServer(roomInfoTransactionId, messageJsonString);
    }

    /**
     * Announces a new channel token from "Moderator"; the payload holds only newToken.
     */
    public void sendNoSolveZaRenewChannelTokenMsg(String newToken) {
        ContactShortcut thisUser = SharedPrefManager.getInstance().loadSignUpContact();

        if (null == thisUser) {
            Log.w(TAG, "NPE handle");
            return;
        }

        NoSolveZaRenewChannelTokenMsg.CmdJsonString s = new NoSolveZaRenewChannelTokenMsg.CmdJsonString();
        NoSolveZaSignalMessage d = new NoSolveZaSignalMessage();

        d.cmd = "cmd_renew_channel_token";
        d.transactionId = roomInfoTransactionId;
        d.from = "Moderator";

        s.newToken = newToken;

        // add s into d
        d.cmdJsonString = new Gson().toJson(s); // convert Java-Object to String

        String json = new Gson().toJson(d); // convert Java-Object to String

        String transactionId = roomInfoTransactionId;
        this.sendSignalMessageToR2SignalingServer(
                transactionId,
                "sendNoSolveZaRenewChannelTokenMsg",
                json);
    }

    /**
     * The from argument serves both as the message sender and as the user item's role name. The r2
     * uid comes from the signed-up contact, so the request describes the local user.
     */
    public void sendNoSolveZaRequestCurrentChannelTokenMsg(String currentToken, String from, String userRoleAliasName) {
        ContactShortcut thisUser = SharedPrefManager.getInstance().loadSignUpContact();

        if (null == thisUser) {
            Log.w(TAG, "NPE handle");
            return;
        }

        NoSolveZaUserItem.UserItem u = new NoSolveZaUserItem.UserItem();
        NoSolveZaSignalMessage d = new NoSolveZaSignalMessage();
        NoSolveZaRequestCurrentChannelTokenMsg.CmdJsonString s = new NoSolveZaRequestCurrentChannelTokenMsg.CmdJsonString();

        d.cmd = "cmd_request_current_channel_token";
        d.transactionId = roomInfoTransactionId;
        d.from = from;

        u.bUserNeedSpendPoints = true;

        u.r2UserUid = thisUser.getUid();
        u.userRoleName = from;
        u.userRoleAliasName = userRoleAliasName;

        s.currentToken = currentToken;
        s.userItem = u;

        // add s into d
        d.cmdJsonString = new Gson().toJson(s); // convert Java-Object to String

        String json = new Gson().toJson(d); // convert Java-Object to String

        String transactionId = roomInfoTransactionId;
        this.sendSignalMessageToR2SignalingServer(
                transactionId,
                "sendNoSolveZaRequestCurrentChannelTokenMsg",
                json);
    }

    /**
     * Answers a token request for the user described by the arguments. Unlike the request, the r2
     * uid is passed in rather than taken from the signed-up contact, and d.from is not assigned
     * here.
     */
    public void sendNoSolveZaResponseCurrentChannelTokenMsg(
            String currentToken,
            String userRoleName,
            String userRoleAliasName,
            String r2UserUid,
            String webUserUid,
            String webUrlString) {
        ContactShortcut thisUser = SharedPrefManager.getInstance().loadSignUpContact();

        if (null == thisUser) {
            Log.w(TAG, "NPE handle");
            return;
        }

        NoSolveZaUserItem.UserItem u = new NoSolveZaUserItem.UserItem();
        NoSolveZaSignalMessage d = new NoSolveZaSignalMessage();
        NoSolveZaResponseCurrentChannelTokenMsg.CmdJsonString s = new NoSolveZaResponseCurrentChannelTokenMsg.CmdJsonString();

        d.cmd = "cmd_response_current_channel_token";
        d.transactionId = roomInfoTransactionId;

        u.bUserNeedSpendPoints = true;

        u.r2UserUid = r2UserUid;
        u.webUserUid = webUserUid;

        u.userRoleName = userRoleName;
        u.userRoleAliasName = userRoleAliasName;

        u.webUrlString = webUrlString;

        s.currentToken = currentToken;
        s.userItem = u;

        // add s into d
        d.cmdJsonString = new Gson().toJson(s); // convert Java-Object to String

        String json = new Gson().toJson(d); // convert Java-Object to String

        String transactionId = roomInfoTransactionId;
        this.sendSignalMessageToR2SignalingServer(
                transactionId,
                "sendNoSolveZaResponseCurrentChannelTokenMsg",
                json);
    }

    /**
     * Announces the local user's Agora join with channel id, uid and elapsed value. It marks the
     * item as joined after invite and sets bResponseByWhoIsJoinedUserCmd to false. The r2 uid
     * comes from the signed-up contact, and from doubles as the role name.
     */
    public void sendNoSolveZaUserJoinedMsg(String agoraJoinedChannelId, long agoraJoinedUid, int agoraJoinedElapsed, String from, String userRoleAliasName) {
        ContactShortcut thisUser = SharedPrefManager.getInstance().loadSignUpContact();

        if (null == thisUser) {
            Log.w(TAG, "NPE handle");
            return;
        }

        NoSolveZaUserItem.UserItem u = new NoSolveZaUserItem.UserItem();
        NoSolveZaSignalMessage d = new NoSolveZaSignalMessage();
        NoSolveZaUserJoinedMsg.CmdJsonString s = new NoSolveZaUserJoinedMsg.CmdJsonString();

        d.cmd = "cmd_user_joined";
        d.transactionId = roomInfoTransactionId;
        d.from = from;

        s.bResponseByWhoIsJoinedUserCmd = false;

        u.bUserNeedSpendPoints = true;
        u.r2UserUid = thisUser.getUid();

        u.userRoleName = from;
        u.userRoleAliasName = userRoleAliasName;

        u.bAgoraJoinedAfterInvited = true;

        u.agoraJoinedUid = agoraJoinedUid;
        u.agoraJoinedChannelId = agoraJoinedChannelId;
        u.agoraJoinedElapsed = agoraJoinedElapsed;

        // add u into s
        s.userItem = u;

        // add s into d
        d.cmdJsonString = new Gson().toJson(s); // convert Java-Object to String

        String json = new Gson().toJson(d); // convert Java-Object to String

        String transactionId = roomInfoTransactionId;
        // This label, like the label in each send method, is only logged; the channel depends on
        // transactionId alone.
        this.sendSignalMessageToR2SignalingServer(
                transactionId,
                "sendNoSolveZaUserJoinedMsgs",
                json);
    }

    /**
     * userList must be non-null, since .length is read before anything else uses it; an empty
     * array sends nothing.
     */
    public void sendNoSolveZaUserListUpdatedMsg(NoSolveZaUserItem.UserItem[] userList, String from) {
        ContactShortcut thisUser = SharedPrefManager.getInstance().loadSignUpContact();

        if (null == thisUser) {
            AppLogger.logWarn(TAG, "NPE handle");
            return;
        }

        if (0 == userList.length) {
            AppLogger.logWarn(TAG, "userList is empty");
            return;
        }

        NoSolveZaSignalMessage d = new NoSolveZaSignalMessage();
        NoSolveZaUserListUpdatedMsg.CmdJsonString s = new NoSolveZaUserListUpdatedMsg.CmdJsonString();

        d.cmd = "cmd_user_list_updated";
        d.transactionId = roomInfoTransactionId;
        d.from = from;

        // add s into d
        s.userList = userList;
        d.cmdJsonString = new Gson().toJson(s); // convert Java-Object to String

        String json = new Gson().toJson(d); // convert Java-Object to String
        // Logs the whole serialized message, user list included, when debug logging is enabled.
        AppLogger.logDebugIfEnabled(TAG, "sendNoSolveZaUserListUpdatedMsg = " + json);

        String transactionId = roomInfoTransactionId;
        this.sendSignalMessageToR2SignalingServer(
                transactionId,
                "sendNoSolveZaUserListUpdatedMsg",
                json);
    }

    /**
     * Asks about an Agora uid from "Moderator"; the payload carries only that uid.
     */
    public void sendNoSolveZaWhoIsJoinedUserMsg(long agoraJoinedUid) {
        ContactShortcut thisUser = SharedPrefManager.getInstance().loadSignUpContact();

        if (null == thisUser) {
            Log.w(TAG, "NPE handle");
            return;
        }

        NoSolveZaSignalMessage d = new NoSolveZaSignalMessage();
        NoSolveZaWhoIsJoinedUserMsg.CmdJsonString s = new NoSolveZaWhoIsJoinedUserMsg.CmdJsonString();

        d.cmd = "cmd_who_is_joined_user";
        d.transactionId = roomInfoTransactionId;
        d.from = "Moderator";

        s.agoraJoinedUid = agoraJoinedUid;
        d.cmdJsonString = new Gson().toJson(s); // convert Java-Object to String

        String json = new Gson().toJson(d); // convert Java-Object to String

        String transactionId = roomInfoTransactionId;
        this.sendSignalMessageToR2SignalingServer(
                transactionId,
                "sendNoSolveZaWhoIsJoinedUserMsg",
                json);
    }

    // ===================================================================================================================
    // NFCSignalingClient communicate with WebServer by SocketIO (web socket) for signaling messages
    // ===================================================================================================================

    public void sendSignalMessageToR2SignalingServer(String transactionId, String signalMessageCmd, String messageJsonString) {
        // Shared exit for the command messages: publishes on transactionId + "_ninjaservice", e.g.
        // "t9_ninjaservice". signalMessageCmd appears only in this log line.
        AppLogger.logDebug(TAG, "sendSignalMessageToR2SignalingServer: signalMessageCmd = " + signalMessageCmd);

        this.publish(transactionId + "_ninjaservice", messageJsonString);
    }

    // ===================================================================================================================
    // NFC Signaling Client Subscription Callback
    // ===================================================================================================================

    @Override
    public void subscriptionMessageReceived(String channelName, String message) {

        // Messages that arrive after unregisterSubscriptionDelegate, or when no delegate was given
        // at creation, are dropped without a log.
        if (null != this.subscriptionDelegate) {
            AppLogger.logDebugIfEnabled(TAG, "subscriptionMessageReceived()");

            this.subscriptionDelegate.subscriptionMessageReceived(this.isCaller, channelName, message);
        }
    }

    /**
     * Returns the existing instance unchanged if there is one, ignoring all three arguments.
     * Otherwise it creates the instance with the context from ApplicationContextHelper.
     */
    public static NFCSignalingManager getInstance(
            String roomInfoTransactionId,
            Boolean isCaller,
            NFCSignalingClientSubscriptionDelegate delegate) {
        if (null != sInstance) {
            return sInstance;
        }

        return NFCSignalingManager.getInstance(
                ApplicationContextHelper.getInstance().getContext(),
                roomInfoTransactionId,
                isCaller,
                delegate);
    }

    public static NFCSignalingManager getInstance(
            Context context,
            String roomInfoTransactionId,
            Boolean isCaller,
            NFCSignalingClientSubscriptionDelegate delegate) {

        // The first creation fixes room id, caller flag and delegate for the life of the instance;
        // a call for another room returns the old room's manager until clearInstance.
        if (sInstance == null) {
            synchronized (NFCSignalingManager.class) {
                sInstance = new NFCSignalingManager(context, roomInfoTransactionId, isCaller, delegate);
            }
        }
        return sInstance;
    }

    /**
     * Drops only the static reference; the client is not closed here, so close() comes first if
     * the connection is to end. The next getInstance then builds a new manager and client.
     */
    public void clearInstance() {
        sInstance = null;
    }

    /**
     * Clearing the callback also re-opens connect(), whose guard checks this field.
     */
    public void unregisterConnectCallbacke() {
        this.connectCallback = null;
    }

    public void unregisterSubscriptionDelegate() {
        this.subscriptionDelegate = null;
    }
}
