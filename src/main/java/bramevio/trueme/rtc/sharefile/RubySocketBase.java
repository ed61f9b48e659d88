/*
 * Holds the connection, peer contact and listener state shared by file-sharing endpoints, and
 * declares the step callbacks each endpoint implements. The constructor resolves the peer's
 * contact; a subclass must assign mWebSocketAdapter before calling initWebSocket, which connects
 * to the server URL followed by the own account name, using the "sharefile" subprotocol. release
 * closes the socket and drops references, and abort goes through the subclass's terminate.
 */
package bramevio.trueme.rtc.sharefile;

import android.content.Context;
import android.util.Log;

import bramevio.trueme.database.model.LogItem;
import bramevio.trueme.model.SharedPrefManager;
import bramevio.trueme.model.SwitchboardManager;
import bramevio.trueme.model.models.ContactShortcut;

import com.neovisionaries.ws.client.WebSocket;
import com.neovisionaries.ws.client.WebSocketFactory;

import java.io.IOException;

import websocket.SocketEventAdapter;

import org.json.JSONException;

public abstract class RubySocketBase {
    private static final String TAG = "#_ShareFileP2P";
    /**
     * Values stored in mType by subclasses to tell a sender from a receiver.
     */
    public static final int TYPE_SEND = 1;
    public static final int TYPE_RECEIVE = 2;
    protected Context mContext;
    protected String mServerUrl;
    protected SocketEventAdapter mWebSocketAdapter;
    protected WebSocket mWebSocket;
    protected WebSocketFactory mWebSocketFactory;
    protected RubyFileListener mRubyFileListener;
    protected int mSocketId;
    protected int mType;

    /**
     * Set by subclasses when a share starts; used as the base for progress throttling.
     */
    protected long mInitTimeStamp;
    protected long mUpdatedTimeStamp;

    protected String mPeerAccount;

    /**
     * Stays null when no contact is found, and the uid and username getters then throw.
     */
    protected ContactShortcut mPeerAccountContact;

    protected LogItem mLogItem;

    public RubySocketBase(Context context, String contactSipAccount, String serverUrl, int socketId,
                          WebSocketFactory factory, RubyFileListener listener) {
        mContext = context;
        mPeerAccount = contactSipAccount;
        mServerUrl = serverUrl;
        mSocketId = socketId;
        mWebSocketFactory = factory;
        mRubyFileListener = listener;

        ContactShortcut contactShortcut;
        // When the peer is the signed-up user's own account, that stored contact is used;
        // otherwise it is looked up in the switchboard map.
        if (contactSipAccount.equals(SharedPrefManager.getInstance(context).loadSignUpContact().getSipAccount())) {
            contactShortcut = SharedPrefManager.getInstance(context).loadSignUpContact();
        } else {
            contactShortcut = SwitchboardManager
                    .getInstance(context)
                    .getContactBySipAccountFromMap(contactSipAccount);
        }
        // Returning here still leaves the endpoint usable for transfer, since the connection
        // fields are already assigned.
        if (contactShortcut == null) {
            Log.e(TAG, "RubySocketBase() contactShortcut is null ");
            return;
        }

        // A new instance built from every field, so later changes to the looked-up contact do not
        // affect this endpoint.
        mPeerAccountContact = new ContactShortcut(
                contactShortcut.getType(), contactShortcut.getUid(), contactShortcut.getDomainId(),
                contactShortcut.getUsername(), contactShortcut.getSipAccount(), contactShortcut.getEmail(),
                contactShortcut.getPhoto(), contactShortcut.getPublicKey(), contactShortcut.isKeyValid(),
                contactShortcut.getAppPlatform(), contactShortcut.getAppVersion()
        );
    }

    /**
     * Any exception from terminate is swallowed, so abort never throws.
     */
    public void abort() {
        try {
            terminate("user abort");
        } catch (Exception ex) {
        }
    }

    public String getPeerAccountUid() {
        return mPeerAccountContact.getUid();
    }

    public String getPeerAccountUserName() {
        return mPeerAccountContact.getUsername();
    }

    protected void initWebSocket() {
        String name = SharedPrefManager.getInstance(mContext).loadVoipAccount();
        try {
            // serverUrl is used as a prefix, so it must end where the account name can follow
            // directly.
            mWebSocket = mWebSocketFactory.createSocket(mServerUrl + name);
            mWebSocket.addProtocol("sharefile");
            // mWebSocketAdapter must already be set by the subclass, or a null listener is added.
            mWebSocket.addListener(mWebSocketAdapter);
            // Returns at once; connection results arrive later through the adapter's callbacks.
            mWebSocket.connectAsynchronously();
            Log.i(TAG, "[p2pws]create websocket and connect to " + mServerUrl + name);
        } catch (IOException e) {
            Log.w(TAG, "[p2pws]initWebSocket error: " + Log.getStackTraceString(e));
        }
    }

    protected abstract void onFileEnded() throws IOException, JSONException;

    protected abstract void onFileStarted(String filename, long size) throws JSONException;

    protected abstract void onShareEnded() throws JSONException;

    protected abstract void onShareError(String filename, String error) throws IOException;

    protected abstract void onShareStarted(int fileNumber) throws JSONException;

    protected void release(String reason) {
        // Close code 1000 is a normal closure; the zero delay asks the library not to wait for the
        // server's close frame.
        if (mWebSocket != null) {
            mWebSocket.disconnect(1000, reason, 0L);
        }
        // Dropping these references means getContext and getPeerAccount return null afterwards.
        mContext = null;
        mPeerAccount = null;
        mServerUrl = null;
        mWebSocketAdapter = null;
        mWebSocket = null;
        mWebSocketFactory = null;
        mRubyFileListener = null;
        mLogItem = null;
    }

    protected abstract void terminate(String reason) throws IOException;

    public Context getContext() {
        return mContext;
    }

    public long getInitTimeStamp() {
        return mInitTimeStamp;
    }

    public LogItem getLogItem() {
        return mLogItem;
    }

    public String getPeerAccount() {
        return mPeerAccount;
    }

    public int getSocketId() {
        return mSocketId;
    }

    public int getType() {
        return mType;
    }

    public void setLogItem(LogItem logItem) {
        this.mLogItem = logItem;
    }
}
