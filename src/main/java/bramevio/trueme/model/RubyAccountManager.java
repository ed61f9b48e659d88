/*
 * Manages the exchange of add-contact commands between this account and other accounts. It builds
 * VoipAddAccountCommand objects from the stored sign-up contact, serialises them with Gson and
 * hands them to VoipService for sending. Incoming commands are handled by type, by showing
 * notifications and calling the registered listeners. Taps on the approve, reject and dismiss
 * notification actions come back as broadcasts to an internal receiver that init() registers; that
 * receiver checks key login and pin state before acting and cancels the notification in every
 * branch. A single process-wide instance holds the application context, a notification manager
 * configured through a high-priority channel helper, and a synchronized listener list shared by
 * all callbacks.
 */
package bramevio.trueme.model;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import bramevio.trueme.cloud.ruby.Callback;
import bramevio.trueme.cloud.ruby.model.Key;
import bramevio.trueme.cloud.ruby.model.RestfulError;
import bramevio.trueme.database.model.V2TreeNodeItem;
import bramevio.trueme.model.listeners.OnRubyAccountListener;
import bramevio.trueme.model.models.ContactShortcut;
import bramevio.trueme.model.models.VoipAddAccountCommand;
import bramevio.trueme.service.VoipService;

import broadcast.LocalBroadcastHelper;

import com.fiziico.r2.R;
import com.google.gson.Gson;
import com.ix.sdk.key.IxKeyManager;

import app.notification.NotificationHelper;

import util.AppLogger;
import app.util.FabricEvents;
import app.util.GsonDeserializer;
import app.util.NotificationIdHelper;
import app.util.WalletUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Singleton; init() must be called before the notification action broadcasts can be handled,
 * because until then no receiver is registered for the three action strings.
 */
public class RubyAccountManager {

    private static final String TAG = AppLogger.getTagPrefix() + "RubyAccountManager";

    /**
     * Created lazily by getInstance and never cleared, so a context passed on any later call is
     * ignored.
     */
    private static RubyAccountManager sInstance;

    /**
     * Always the application context, so the singleton never keeps an activity or service alive.
     */
    private Context mContext;

    /**
     * Replaced in the constructor by the value returned from
     * NotificationHelper.setHighPriorityR2Channel; every notify and cancel in this class goes
     * through it.
     */
    private NotificationManager mNotificationManager;

    /**
     *  Ruby Account Action:
     *  Add Account Request
     *  Add Account Approve
     *  Add Account Reject
     */

    public static final String EXTRA_ADD_ACCOUNT_COMMAND = "add_account_command";

    /**
     * receive add account request
     */
    // action: approve
    public static final String ACTION_RECEIVE_ADD_APPROVE = "action_receive_add_approve";
    // action: reject
    public static final String ACTION_RECEIVE_ADD_REJECT = "action_receive_add_reject";
    // action: dismiss
    public static final String ACTION_RECEIVE_ADD_DISMISS = "action_receive_add_dismiss";

    /**
     * Read by the receiver with a default of -1 when absent, and hideReceiveAddAccountNotification
     * treats -1 as nothing to cancel.
     */
    public static final String EXTRA_NOTIFICATION_ID = "notificationId";


    /**
     * Collections.synchronizedList makes single add, remove and contains calls atomic, but
     * iteration still needs the list's own lock, which is why every loop over it sits inside
     * synchronized (mOnRubyAccountListeners).
     */
    private final List<OnRubyAccountListener> mOnRubyAccountListeners =
            Collections.synchronizedList(new ArrayList<OnRubyAccountListener>());

    private int mNotificationId = 2001;

    /**
     * The first call creates the instance with the given context, and later calls return the same
     * object whatever they pass; a null context on that first call makes the constructor throw.
     */
    public static RubyAccountManager getInstance(Context context) {
        if(sInstance == null) {
            synchronized (RubyAccountManager.class) {
                sInstance = new RubyAccountManager(context);
            }
        }
        return sInstance;
    }

    /**
     * For callers without a context: on first use it falls back to the context held by
     * ApplicationContextHelper.
     */
    public static RubyAccountManager getInstance() {
        if(sInstance == null) {
            return getInstance(ApplicationContextHelper.getInstance().getContext());
        }

        return sInstance;
    }

    /**
     * Logs the error and then throws a RuntimeException on a null context instead of keeping a
     * manager that could not post notifications.
     */
    private RubyAccountManager(Context context) {
        if(context == null) {

            AppLogger.logError(TAG, "RubyAccountManager(): context should not be null");

            throw new RuntimeException("context should not be null");
        }

        mContext = context.getApplicationContext();

        mNotificationManager = (NotificationManager)mContext.getSystemService(Context.NOTIFICATION_SERVICE);

        // Must follow getSystemService, since the helper receives this manager and returns the one
        // kept for later notify and cancel calls.
        mNotificationManager = NotificationHelper.setHighPriorityR2Channel(mNotificationManager);
    }

    /**
     * Builds an approve command (type 2) with the target contact in the leading sender slots and
     * the local sign-up contact in the receiver slots, with the target's shortcut JSON attached.
     * It returns null when no sign-up contact is stored. addAccountRequest passes the result to
     * sendAddAccountApprove, which reads the sender fields back, so the reply is addressed to the
     * target.
     */
    public VoipAddAccountCommand getAddAccountCommand(ContactShortcut targetContact) {
        AppLogger.logInfo(TAG, "getAddAccountCommand()");

        ContactShortcut signUpContact =
                SharedPrefManager.getInstance().loadSignUpContact();
        // A null here also makes addAccountRequest abandon its auto-approve path without sending
        // anything.
        if(signUpContact == null) {
            AppLogger.logError(TAG, "getAddAccountCommand: signUpContact should not be null");
            return null;
        }
        return new VoipAddAccountCommand(
                2, // add approve
                targetContact.getUsername(),
                targetContact.getSipAccount(),
                targetContact.getEmail(),
                signUpContact.getUsername(),
                signUpContact.getSipAccount(),
                signUpContact.getEmail(),
                targetContact.getContactShortcutJsonString(),
                false);
    }

    /**
     * Registers the receiver only once per init/deinit cycle. RECEIVER_NOT_EXPORTED means
     * broadcasts from other apps are not delivered to it for these three actions.
     */
    public void init() {
        AppLogger.logDebug(TAG, "init()");

        if(!mbRegisterReceiver) {
            mbRegisterReceiver = true;

            IntentFilter filter = new IntentFilter();
            filter.addAction(ACTION_RECEIVE_ADD_APPROVE);
            filter.addAction(ACTION_RECEIVE_ADD_REJECT);
            filter.addAction(ACTION_RECEIVE_ADD_DISMISS);

            ContextCompat.registerReceiver(mContext, mBroadcastReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
        }
    }

    /**
     * Set by init() and cleared by deinit(), so each of their bodies runs at most once per cycle.
     */
    private boolean mbRegisterReceiver = false;

    /**
     * The flag is cleared before unregistering, and any exception from the unregister call is
     * caught and printed, so deinit() does not throw.
     */
    public void deinit() {
        AppLogger.logDebug(TAG, "deinit()");

        if(mbRegisterReceiver) {
            mbRegisterReceiver = false;

            try {
                LocalBroadcastHelper.getInstance(mContext).unregisterReceiver(mBroadcastReceiver);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Approve and reject share a gate: if the key proxy is not logged in or the pin code state is
     * 1, the notification is cancelled and nothing else happens. Otherwise the JSON command in
     * EXTRA_ADD_ACCOUNT_COMMAND is parsed and acted on. A missing extra or a failed parse is only
     * logged.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Intents without an action are dropped because none of the branches below could match
            // them.
            if(intent == null || intent.getAction() == null) {
                return;
            }

            String action = intent.getAction();
            AppLogger.logDebugFormatIfEnabled(TAG, "onReceive: action = %s", action);

            if(ACTION_RECEIVE_ADD_APPROVE.equals(action)) {
                AppLogger.logInfo(TAG, "Receive add approve!");

                // Falls back to -1 when the intent carries no id, which later skips the cancel.
                int notificationId = intent.getIntExtra(
                        EXTRA_NOTIFICATION_ID,
                        -1);
                AppLogger.logDebugFormat(TAG, "notificationId = %d", notificationId);

                // pin code state 1: the pin code still has to be entered
                if(!IxKeyManager.getInstance().isActiveKeyProxyLogin() || PinCodeManager.getInstance(context).getPingCodeState() == 1) {
                    AppLogger.logError(TAG, "ADD_APPROVE: Key Client Not Login or need pinCode");
                    hideReceiveAddAccountNotification(notificationId);
                    return;
                }

                AppLogger.logDebug(TAG, "ADD_APPROVE: Key Client Login");
                // The event is reported only after the login check passes, so taps that were
                // blocked are not counted.
                FabricEvents.contactApproveNotifyEvent();

                String addAccountCommandJsonString = intent.getStringExtra(
                        EXTRA_ADD_ACCOUNT_COMMAND);
                if(addAccountCommandJsonString != null) {
                    // If the parse yields null, the branch below logs it and sends no approve.
                    VoipAddAccountCommand addAccountCommand =
                            GsonDeserializer.fromJson2(
                                    addAccountCommandJsonString,
                                    VoipAddAccountCommand.class);
                    if(addAccountCommand != null) {
                        // Replies to the command's sender with an approve (type 2) through
                        // sendAddVoipCommand.
                        sendAddAccountApprove(addAccountCommand);
                    }
                    else {
                        AppLogger.logError(TAG, "add approve: addAccountCommand is null");
                    }
                }
                else {
                    AppLogger.logError(TAG, "add approve: addAccountCommandJsonString is null");
                }

                // Runs whether or not the command could be parsed, so the tapped notification is
                // removed either way.
                hideReceiveAddAccountNotification(notificationId);
            }
            else if(ACTION_RECEIVE_ADD_REJECT.equals(action)) {
                AppLogger.logInfo(TAG, "Receive add reject!");

                int notificationId = intent.getIntExtra(
                        EXTRA_NOTIFICATION_ID,
                        -1);
                AppLogger.logDebugFormat(TAG, "notificationId = %d", notificationId);

                // Same gate as approve: no reject is processed without key login and a pin code
                // state other than 1.
                if(!IxKeyManager.getInstance().isActiveKeyProxyLogin() || PinCodeManager.getInstance(context).getPingCodeState() == 1) {
                    AppLogger.logError(TAG, "ADD_REJECT: Key Client Not Login or need pinCode");
                    hideReceiveAddAccountNotification(notificationId);
                    return;
                }

                AppLogger.logDebug(TAG, "ADD_REJECT: Key Client Login");
                FabricEvents.contactRejectNotifyEvent();

                String addAccountCommandJsonString = intent.getStringExtra(
                        EXTRA_ADD_ACCOUNT_COMMAND);
                if(addAccountCommandJsonString != null) {
                    VoipAddAccountCommand addAccountCommand =
                            GsonDeserializer.fromJson2(
                                    addAccountCommandJsonString,
                                    VoipAddAccountCommand.class);
                    if(addAccountCommand != null) {
                        // Unlike approve, nothing is sent here; receiveAddAccountReject only
                        // informs local listeners of the command's sender.
                        receiveAddAccountReject(addAccountCommand);
                    }
                    else {
                        AppLogger.logError(TAG, "add reject: addAccountCommand is null");
                    }
                }
                else {
                    AppLogger.logError(TAG, "add reject: addAccountCommandJsonString is null");
                }

                hideReceiveAddAccountNotification(notificationId);
            }
            else if(ACTION_RECEIVE_ADD_DISMISS.equals(action)) {
                AppLogger.logInfo(TAG, "Receive add dismiss!");
                // Dismiss skips the login check because it only cancels the notification.
                int notificationId = intent.getIntExtra(
                        EXTRA_NOTIFICATION_ID,
                        -1);
                AppLogger.logDebugFormat(TAG, "notificationId = %d", notificationId);
                hideReceiveAddAccountNotification(notificationId);
            }
        }
    };

    /**
     * -1 is the value the receiver uses for a missing id, so it is never passed on to cancel.
     */
    public void hideReceiveAddAccountNotification(int notificationId) {
        if(notificationId == -1) {
            return;
        }

        AppLogger.logDebugFormat(TAG, "hideReceiveAddAccountNotification(): notificationId = %d", notificationId);
        mNotificationManager.cancel(notificationId);
    }

    /**
     * Builds and posts the notification for command types 1, 2 and 3. It uses the "invalid"
     * variants when the key proxy is not logged in and the regular variants otherwise. For types 4
     * and 5, and for any unknown type, the builder is left as buildAddAccountNotification returned
     * it and is still posted.
     */
    private void showReceiveAddAccountNotification(
            int type,
            int notificationId,
            VoipAddAccountCommand addAccountCommand) {
        AppLogger.logDebugFormat(TAG, "showReceiveAddAccountNotification(): type = %d, notificationId = %d", type, notificationId);

        NotificationCompat.Builder builder = null;
        // Looked up by sender email. A null result only switches the display name to the username
        // carried in the command, except in the logged-in approve branch, which receives this
        // shortcut as it is, possibly null.
        ContactShortcut contactShortcut = SwitchboardManager.getInstance(mContext).getContactByMailFromMap(addAccountCommand.getSenderEmail());

        String senderUsername;
        if (contactShortcut != null)
            senderUsername = contactShortcut.getUsername();
        else
            senderUsername = addAccountCommand.getSenderUsername();

        builder = NotificationHelper.buildAddAccountNotification(mContext, notificationId);

        if(!IxKeyManager.getInstance().isActiveKeyProxyLogin()) {
            AppLogger.logInfo(TAG ,"Identity is out of range");

            switch (type) {
                case 1: // add request
                    NotificationHelper.showAddAccountRequestInvalid(mContext, builder, notificationId, addAccountCommand, senderUsername);
                    break;
                case 2: // add approve
                    NotificationHelper.showAddAccountApproveInvalid(mContext, builder, notificationId, addAccountCommand, senderUsername);
                    break;
                case 4: // add request timeout
                case 5: // add reply timeout
                    addAccountCommand.getType();
                    break;
                case 3: // add reject
                    NotificationHelper.showAddAccountRejectInvalid(mContext, builder, notificationId, addAccountCommand, senderUsername);
                    break;
                default:
                    break;
            }
        }
        else {
            AppLogger.logInfo(TAG ,"Identity is in range" );

            switch (type) {
                case 1://add_request
                    NotificationHelper.setAddRequestAction(mContext, builder, notificationId, addAccountCommand, senderUsername);
                    break;
                case 2://add_approve
                    NotificationHelper.showAddAccountApproved(mContext, builder, notificationId, addAccountCommand, contactShortcut);
                    break;
                case 4: // add request timeout
                case 5: // add reply timeout
                    addAccountCommand.getType();
                    break;
                case 3://add_reject
                    NotificationHelper.showAddAccountRejected(mContext, builder, notificationId, addAccountCommand, senderUsername);
                    break;
                default:
                    break;
            }
        }

        // Posting again with the same id replaces the earlier notification, and the same id is
        // what hideReceiveAddAccountNotification later cancels.
        mNotificationManager.notify(notificationId, builder.build());
    }

    /**
     * Turns a received command into an approve reply, with the command's sender as the contact;
     * null input is logged and ignored.
     */
    public void sendAddAccountApprove(VoipAddAccountCommand addAccountCommand) {
        AppLogger.logDebug(TAG, "sendAddAccountApprove()");
        if(addAccountCommand == null) {
            AppLogger.logWarn(TAG, "addAccountCommand should not be null");
            return;
        }
        sendAddVoipCommand(
                2, // add approve
                addAccountCommand.getSenderUsername(),
                addAccountCommand.getSenderSipAccount(),
                addAccountCommand.getSenderEmail());
    }

    /**
     * Sets the VIP-invitation flag when the contact's username contains the check-prefix string
     * resource. contactUsername must be non-null here, because contains() runs before the
     * emptiness check in the overload.
     */
    public void sendAddVoipCommand(int type, String contactUsername, String contactSipAccount, String contactEmail) {
        String hidePrefix = ApplicationContextHelper.getInstance().getContext().getString(R.string.request_add_vip_invitation_firend_default_display_username_check_prefix);

        boolean isHide = contactUsername.contains(hidePrefix);
        sendAddVoipCommand(isHide, type, contactUsername, contactSipAccount, contactEmail);
    }


    /**
     * Builds a command from the stored sign-up contact (sender) to the given contact (receiver)
     * and starts VoipService with the action voip_send_command, the receiver's SIP account and the
     * command JSON. Empty contact fields or a missing sign-up contact end it with only a log
     * entry, and no result reaches the caller.
     */
    public void sendAddVoipCommand(
            boolean addVipInvitationAccount,
            int type,
            String contactUsername,
            String contactSipAccount,
            String contactEmail) {

            AppLogger.logDebugFormat(TAG, "sendAddVoipCommand(): type = %d", type);

            if(TextUtils.isEmpty(contactUsername)
                    || TextUtils.isEmpty(contactSipAccount)
                    || TextUtils.isEmpty(contactEmail)) {

                AppLogger.logError(TAG, "argument should not be empty");
                return;
            }

            ContactShortcut signUpContact = SharedPrefManager.getInstance(mContext).loadSignUpContact();

            if(signUpContact == null) {

                AppLogger.logError(TAG, "signUpContact should not be null");
                return;
            }

            AppLogger.logDebugFormatIfEnabled(TAG, "sendAddVoipCommand(): signUpContact.getUsername() = %s",
                    signUpContact.getUsername());

            // Forces the sender username to the part of the email before '@', compared without
            // case. If that part is 'ann', a username of 'Ann' stays as it is, while 'annie'
            // becomes 'ann'. An email without '@' yields the whole email.
            if(!signUpContact.getUsername().equalsIgnoreCase(signUpContact.getEmail().split("@")[0])) {
                signUpContact.setUsername(signUpContact.getEmail().split("@")[0]); //to use email as username...
            }

            // The sign-up contact's shortcut JSON is attached after passing through
            // WalletUtils.removeEmptyGsonKey with the key group_name.
            VoipAddAccountCommand addAccountCommand = new VoipAddAccountCommand(
                    type,
                    signUpContact.getUsername(),
                    signUpContact.getSipAccount(),
                    signUpContact.getEmail(),
                    contactUsername,
                    contactSipAccount,
                    contactEmail,
                    WalletUtils.removeEmptyGsonKey(signUpContact.getContactShortcutJsonString(), "group_name"),
                    false);

            if(addVipInvitationAccount) {
                addAccountCommand.setAddVipInvitationAccount(true);

                // If the stored tree node JSON parses to null, for example because nothing is
                // stored, the group name stays unset. Otherwise treeId, id, parentId and level are
                // joined with ':' after a fixed tag, so tree 3, id 7, parent 2 and level 1 give
                // 'v2org:3:7:2:1'.
                V2TreeNodeItem genV2TreeNodeItem = new Gson().fromJson(SharedPrefManager.getInstance().loadMyV2TreeNode(), V2TreeNodeItem.class);
                if(genV2TreeNodeItem != null) {
                    addAccountCommand.setGroupName("v2org" +
                            ":" + genV2TreeNodeItem.treeId +
                            ":" + genV2TreeNodeItem.id +
                            ":" + genV2TreeNodeItem.parentId +
                            ":" + genV2TreeNodeItem.level);
                }
            }

            String message = new Gson().toJson(addAccountCommand);
            AppLogger.logDebugFormatIfEnabled(TAG, "sendAddVoipCommand(): addAccountCommand = %s", message);

                // The account extra is the receiver's SIP account, meaning the contact the command
                // is addressed to.
                Intent intent = new Intent("voip_send_command");
                intent.putExtra("account", addAccountCommand.getReceiverSipAccount());
                intent.putExtra("send_command", message);
                intent.setClass(mContext, VoipService.class);
                mContext.startService(intent);
    }

    /**
     * Handles an incoming request (type 1). When the sender's email matches a known contact whose
     * isTypeValid() is true, the request is approved automatically: an approve is sent back and
     * that contact's keys are fetched, with callbacks that only log. Otherwise a request
     * notification is shown under an id derived from the sender's email, and listeners receive the
     * sender's name, email and group name.
     */
    private void addAccountRequest(VoipAddAccountCommand addAccountCommand) {
        AppLogger.logDebug(TAG, "addAccountRequest()");

        FabricEvents.contactInviteReceiveEvent();

        ContactShortcut contactShortcut = SwitchboardManager.getInstance().getContactByMailFromMap(addAccountCommand.getSenderEmail());
        if (contactShortcut != null && contactShortcut.isTypeValid()) {
            AppLogger.logDebug(TAG, "addAccountRequest: auto approve");
            VoipAddAccountCommand autoApproveCommand =
                    getAddAccountCommand(contactShortcut);

            if (autoApproveCommand == null) {
                AppLogger.logError(TAG, "addAccountRequest: autoApproveCommand should not be null");
                return;
            }
            RubyAccountManager.getInstance().sendAddAccountApprove(autoApproveCommand);

            ArrayList<ContactShortcut> contactShortcuts = new ArrayList<>();
            contactShortcuts.add(contactShortcut);

            // getUserKeys takes a list of groups, so the single contact is wrapped twice.
            ArrayList<ArrayList<ContactShortcut>> allGroupContacts = new ArrayList<>();
            allGroupContacts.add(contactShortcuts);

            RubyCloudManager.getInstance().getUserKeys(allGroupContacts, new Callback.GetKeysCallback() {
                @Override
                public void onSucceeded(Key[] keys) {
                    AppLogger.logDebug(TAG, "addAccountRequest: getUserKeys.onSucceeded()");
                }

                @Override
                public void onFailed(RestfulError restfulError) {
                    AppLogger.logError(TAG, "addAccountRequest: getUserKeys.onFailed()");
                }
            });
            return;
        }
        else {
            showReceiveAddAccountNotification(
                    1, // add request
                    NotificationIdHelper.getNotificationId(addAccountCommand.getSenderEmail()),
                    addAccountCommand);
            synchronized (mOnRubyAccountListeners) {
                for(OnRubyAccountListener listener : mOnRubyAccountListeners) {
                    listener.onAddAccountBeRequested(
                            addAccountCommand.getSenderUsername(),
                            addAccountCommand.getSenderEmail(),
                            addAccountCommand.getGroupName());
                }
            }
        }
    }

    /**
     * Local only: passes the sender of a command the user rejected to every listener, and sends
     * nothing.
     */
    public void receiveAddAccountReject(VoipAddAccountCommand addAccountCommand) {
        AppLogger.logDebug(TAG, "receiveAddAccountReject()");

        if(addAccountCommand == null) {
            AppLogger.logWarn(TAG, "contact should not be null");
            return;
        }

        synchronized (mOnRubyAccountListeners) {
            for(OnRubyAccountListener listener : mOnRubyAccountListeners) {
                listener.onAddAccountReject(
                        addAccountCommand.getSenderUsername(),
                        addAccountCommand.getSenderEmail());
            }
        }
    }

    /**
     * Entry point for an incoming command. For VIP invitations the sender username is wrapped in
     * the display string resource unless it already contains the check prefix, so a name that is
     * already wrapped is not wrapped again. Dispatch by type: 1 goes to addAccountRequest, 2 and 3
     * get a notification plus listener calls, and 7 and 8 get listener calls only. Types 4, 5 and
     * unknown types are only logged or ignored. The method returns false only for null input.
     */
    public boolean onReceiveExtMessageAddAccount(VoipAddAccountCommand addAccountCommand) {
        AppLogger.logDebug(TAG, "onReceiveExtMessageAddAccount()");

        if(addAccountCommand == null) {
            AppLogger.logError(TAG, "addAccountCommand should not be null");
            return false;
        }

        if(addAccountCommand.getAddVipInvitationAccount()) {
            Context context = ApplicationContextHelper.getInstance().getContext();
            if(!addAccountCommand.getSenderUsername().contains(context.getString(R.string.request_add_vip_invitation_firend_default_display_username_check_prefix))) {
                addAccountCommand.setSenderUsername((context.getString(R.string.request_add_vip_invitation_firend_default_display_username, addAccountCommand.getSenderUsername())));
            }
        }

        int type = addAccountCommand.getType();
        // Computed before the switch even though only types 2 and 3 use it.
        int notificationId = NotificationIdHelper.getNotificationId(addAccountCommand.getSenderEmail());

        switch(type) {
            case 1:
                AppLogger.logInfo(TAG, "onReceiveExtMessageAddAccount: ADD_REQUEST");
                addAccountRequest(addAccountCommand);
                break;
            case 2:
                AppLogger.logInfo(TAG, "onReceiveExtMessageAddAccount: ADD_APPROVE");
                showReceiveAddAccountNotification(2, notificationId, addAccountCommand);
                synchronized (mOnRubyAccountListeners) {
                    for(OnRubyAccountListener listener : mOnRubyAccountListeners) {
                        listener.onAddAccountApprove(addAccountCommand.getSenderUsername(), addAccountCommand.getSenderEmail());
                    }
                }
                break;
            case 3:
                AppLogger.logInfo(TAG, "onReceiveExtMessageAddAccount: ADD_REJECT");
                showReceiveAddAccountNotification(3, notificationId, addAccountCommand);
                synchronized (mOnRubyAccountListeners) {
                    for(OnRubyAccountListener listener : mOnRubyAccountListeners) {
                        listener.onAddAccountBeRejected(addAccountCommand.getSenderUsername(), addAccountCommand.getSenderEmail());
                    }
                }
                break;
            case 4:
                AppLogger.logInfo(TAG, "onReceiveExtMessageAddAccount: TYPE_ADD_REQUEST_TIMEOUT");
                break;
            case 5:
                AppLogger.logInfo(TAG, "onReceiveExtMessageAddAccount: TYPE_ADD_REPLY_TIMEOUT");
                break;
            case 7:
                AppLogger.logInfo(TAG, "onReceiveExtMessageAddAccount: TYPE_ADD_APPROVE_ACK_SUCCESS");
                synchronized (mOnRubyAccountListeners) {
                    for(OnRubyAccountListener listener : mOnRubyAccountListeners) {
                        // Reports through the same onAddAccountApprove callback as a received
                        // approve (type 2), but shows no notification.
                        listener.onAddAccountApprove(addAccountCommand.getSenderUsername(), addAccountCommand.getSenderEmail());
                    }
                }
                break;
            case 8:
                AppLogger.logInfo(TAG, "onReceiveExtMessageAddAccount: TYPE_ADD_APPROVE_ACK_FAIL");
                synchronized (mOnRubyAccountListeners) {
                    for(OnRubyAccountListener listener : mOnRubyAccountListeners) {
                        listener.onAddAccountApproveAckFail(addAccountCommand.getSenderUsername(), addAccountCommand.getSenderEmail());
                    }
                }
                break;
        }

        return true;
    }

    /**
     * A listener that is already in the list is not added again, so each registered listener is
     * called once per event.
     */
    public void registerOnRubyAccountListener(OnRubyAccountListener listener) {
        AppLogger.logDebug(TAG, "registerOnRubyAccountListener()");

        if(!mOnRubyAccountListeners.contains(listener)) {
            mOnRubyAccountListeners.add(listener);
        }
    }

    /**
     * Removing a listener that was never registered leaves the list unchanged.
     */
    public void unregisterOnRubyAccountListener(OnRubyAccountListener listener) {
        AppLogger.logDebug(TAG, "unregisterOnRubyAccountListener()");

        mOnRubyAccountListeners.remove(listener);
    }

}
