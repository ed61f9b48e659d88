/*
 * Keeps the app's contacts, call state and several cached lookups in memory. Contact rows are read
 * from three DAOs (plain, RR2 and R9 support) into mContactList and four lookup maps. Every write
 * path changes the database on BackgroundExecutor, then either reloads everything through
 * loadContactListByDB or patches one entry through syncContactListCache; both end in
 * initContactList and a listener notification. The VoIP layer drives calls through the onNotify*
 * methods, which move mCallingState between the values named by getStringByCallingStateId, keep
 * the current call log, run a one-second duration tick on MsgHandler and report finished calls to
 * VoipCallEventManager. File, group and import lookups read string maps from SharedPrefManager on
 * every call, and init registers the cloud and account listeners that deinit removes.
 */
package bramevio.trueme.model;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.widget.Toast;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import bramevio.trueme.cloud.ruby.model.rr2.BulletinInfo;
import bramevio.trueme.database.model.CreditItem;
import bramevio.trueme.database.model.LogItem;
import bramevio.trueme.database.model.R2BoxAuthItem;
import bramevio.trueme.database.model.R2BoxTransactionItem;
import bramevio.trueme.database.model.V2TreeNodeItem;
import bramevio.trueme.model.listeners.OnPremiumListener;
import bramevio.trueme.model.listeners.OnRubyAccountListener;
import bramevio.trueme.model.listeners.OnRubyCloudListener;
import bramevio.trueme.model.listeners.OnRubyLogCallback;
import bramevio.trueme.model.listeners.OnSwitchboardListener;
import bramevio.trueme.model.models.ContactShortcut;
import bramevio.trueme.model.models.VoipCallEvent;
import bramevio.trueme.service.NotificationReceiver;
import bramevio.trueme.service.VoipCall;
import bramevio.trueme.ui.call.ContactDialingActivity;
import bramevio.trueme.ui.call.ContactIncomingActivity;
import bramevio.trueme.ui.contact.ContactActivity;
import bramevio.trueme.ui.contact.HistoryActivity;
import bramevio.trueme.ui.widget.MessageDialogFragment;
import app.filelist.FileItem;
import com.fiziico.r2.R;
import com.google.gson.Gson;
import app.contact.actions.ContactShortcutListener;
import app.database.dao.AccountDao;
import app.database.dao.R9AccountDao;
import app.database.dao.CreditDao;
import app.database.dao.InfoCenterDao;
import app.database.dao.R2BoxTransactionDAO;
import app.database.dao.Rr2AccountDao;
import app.database.dao.V2TreeNodeDAO;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import app.notification.NotificationHelper;
import app.contact.CurrentActivityTracker;
import util.AppLogger;
import util.FileUtils;
import android.app.NotificationManager;
import android.util.Log;
import app.util.BackgroundExecutor;
import app.util.DebugLog;
import app.util.JsonHelper;
import app.util.WalletUtils;
import bramevio.trueme.cloud.ruby.model.PhoneCallHistory;
import bramevio.trueme.cloud.ruby.model.RestfulError;
import bramevio.trueme.database.model.AccountItem;
import bramevio.trueme.model.listeners.OnAddContactRequestCallback;
import bramevio.trueme.model.listeners.OnContactToJsonFileCallback;
import bramevio.trueme.model.listeners.OnRubyAccountCallback;
import bramevio.trueme.model.listeners.R2Callback;
import bramevio.trueme.model.models.CreditTransferItem;
import bramevio.trueme.model.models.VoipMessageInfo;
import bramevio.trueme.service.VoipService;
import java.io.File;
import java.io.FileInputStream;
import org.json.JSONObject;
import app.files.FileManager;
import app.util.GsonDeserializer;
import callback.DecryptCallback;
import callback.EncryptCallback2;
import callback.EncryptCallback3;
import crypto.FileCryptoManager;
import com.google.gson.GsonBuilder;
import com.ix.r2.ruby.keyclient.util.DataUtil;
import java.io.ByteArrayInputStream;
import java.util.Iterator;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import bramevio.trueme.cloud.ruby.model.d2.s3p2p.S3P2PFileInfo;
import bramevio.trueme.cloud.ruby.model.d2.s3p2p.X3FileQuota;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import bramevio.trueme.cloud.ruby.Callback.NormalCallback;
import bramevio.trueme.cloud.ruby.Callback.V2TreeNodeCallBack;
import app.util.FabricEvents;
import bramevio.trueme.model.models.HDWalletInfo;
import android.app.AlarmManager;
import android.os.Build;
import bramevio.trueme.model.models.VoipRubyRegistrationCommand;
import app.util.NotificationIdHelper;
import com.ix.sdk.key.KeyProxyManager;
import java.util.concurrent.TimeUnit;
import android.app.Activity;
import android.app.KeyguardManager;
import android.graphics.BitmapFactory;
import bramevio.trueme.cloud.ruby.RubyCloudApi;
import bramevio.trueme.cloud.ruby.model.GetAccountAvatarIndexResp;
import app.calllog.ContactMenuDialog;
import app.calllog.ContactMenuFragment;
import app.calllog.ContactPickerFragment;
import app.calllog.D2MenuPickerFragment;
import app.calllog.HistoryGroupMenuFragment;
import app.calllog.HistoryPickerFragment;
import app.calllog.ImportPickerFragment;
import app.calllog.LongPressTransmitPickerFragment;
import app.contact.actions.ContactActionListener;
import app.contact.actions.ContactCallbacks;
import app.contact.actions.ContactPairListener;
import app.contact.actions.ContactToggleListener;
import app.contact.actions.GroupActionListener;
import app.contact.actions.HistoryPickerListener;
import app.account.RechargePickerFragment;
import app.account.RemoveKeyPickerFragment;
import app.callback.RechargeCallback;
import app.callback.RemoveKeyCallback;
import app.keyserver.PermissionHelper;

/**
 * Registered with RubyCloudManager and RubyAccountManager in init, so the cloud contact sync
 * callback and the add-account request, approve and reject callbacks below arrive here until
 * deinit unregisters them.
 */
public class SwitchboardManager implements OnRubyCloudListener, OnRubyAccountListener {
    private static final String TAG = AppLogger.getTagPrefix() + SwitchboardManager.class.getSimpleName();

    /**
     * Lazily created singleton. getInstance(Context) creates it under a class lock with a second
     * null check, and getInstance() delegates there with the application context when it is still
     * null.
     */
    private static SwitchboardManager sInstance = null;

    /**
     * Listeners for contact list, calling state, web portal and secure file events. Notification
     * loops hold the list's own monitor, which is the lock Collections.synchronizedList uses for
     * its single calls, so a registration from another thread cannot interleave with a running
     * loop.
     */
    private final List<OnSwitchboardListener> mOnSwitchboardListeners = Collections.synchronizedList(new ArrayList<>());
    /**
     * Listeners for the premium caches; each is told after its matching load method has filled its
     * list on the background thread.
     */
    private final List<OnPremiumListener>     mOnPremiumListeners     = Collections.synchronizedList(new ArrayList<>());

    // Database
    private Context         mContext;
    /**
     * Drives the call duration tick; MSG_GET_CALL_CURRENT_TIME_MILLIS is the only message it
     * handles.
     */
    private MsgHandler      mHandler;
    /**
     * Each contact lives in one of three tables chosen by type: RR2 contacts in mRR2AccountDAO, R9
     * support contacts in mR9AccountDAO, everything else in mAccountDAO. Most read and write paths
     * test RR2 before R9; deleteContact tests R9 first.
     */
    private AccountDao      mAccountDAO;
    private Rr2AccountDao   mRR2AccountDAO;
    private R9AccountDao     mR9AccountDAO;
    private CreditDao       mCreditDAO;
    private R2BoxTransactionDAO mR2BoxTransactionDAO;
    private InfoCenterDao   mInfoCenterDAO;
    private V2TreeNodeDAO   mV2TreeNodeDAO;

    private SharedPrefManager mSharedPrefManager;

    /**
     * Message id for the duration tick; it is re-posted every 1000 ms while mbCallDurationStart is
     * true and removed by setCallDurationStart and deinit.
     */
    private static final int MSG_GET_CALL_CURRENT_TIME_MILLIS          = 1;

    /**
     * Holds the manager only through a WeakReference, so a queued message does not keep the
     * singleton reachable; when the reference is cleared the message is logged and dropped. Built
     * without an explicit Looper, it delivers on the looper of the thread that constructed the
     * manager.
     */
    private static class MsgHandler extends Handler {
        private WeakReference mWeakReference;

        MsgHandler(SwitchboardManager manager) {
            mWeakReference = new WeakReference(manager);
        }

        @Override
        public void handleMessage(Message msg) {
            SwitchboardManager manager = (SwitchboardManager) mWeakReference.get();
            if (null != manager && null != msg) {
                AppLogger.logDebugFormat(TAG, "MsgHandler: msg = %d", msg.what);
                switch (msg.what) {
                    case MSG_GET_CALL_CURRENT_TIME_MILLIS:
                        manager.onGetCallCurrentTimeMillis();
                        break;
                    default:
                        break;
                }
            } else {
                AppLogger.logWarn(TAG, "MsgHandler: SwitchboardManager or msg is null");
            }
        }
    }

    /**
     * Ordered contact cache in which each entry's shortcut equals its index. It is rebuilt only
     * through initContactList, which refills the uid, RR2 uid, sip account and mail maps in the
     * same pass, so list and maps describe the same contacts after each rebuild.
     */
    private final List<ContactShortcut>                 mContactList                = new ArrayList<>();
    /**
     * Non-RR2 contacts by uid. RR2 contacts go only into mContactRR2UidMap, so
     * getContactFromMap(String) never returns an RR2 contact.
     */
    private Map<String, ContactShortcut>                mContactUidMap              = new HashMap<>();
    private Map<String, ContactShortcut>                mContactRR2UidMap           = new HashMap<>();
    /**
     * Filled only for non-RR2 contacts with a non-empty sip account; a later contact with the same
     * sip account overwrites an earlier one. mContactMailMap follows the same rule, keyed by the
     * exact email string.
     */
    private Map<String, ContactShortcut>                mContactSipAccountMap       = new HashMap<>();
    private Map<String, ContactShortcut>                mContactMailMap             = new HashMap<>();
    /**
     * Bitmap caches keyed by contact uid, except mPPGTicketImageMap, which
     * syncContactPPGTicketImageFromUidMap keys by file path. The *FromSharePref getters swap in a
     * fresh decode from preferences. clearContactData(true) clears the head and RR2 ticket maps
     * but leaves mPPGTicketImageMap.
     */
    private Map<String, Bitmap>                         mContactListRR2HeadImageMap = new HashMap<>();
    private Map<String, Bitmap>                         mRR2HeadImageMap            = new HashMap<>();
    private Map<String, Bitmap>                         mRR2TicketImageMap          = new HashMap<>();
    private Map<String, Bitmap>                         mPPGTicketImageMap          = new HashMap<>();
    /**
     * RR2 bulletins by RR2 uid, kept in memory only; setContactListRR2BulletinMap writes it and
     * clearContactData(true) or clearRR2BulletinMap empties it.
     */
    private Map<String, ArrayList<BulletinInfo>>        mContactListRR2BulletinMap  = new HashMap<>();

    /**
     * Premium caches. Each load method clears its list on the calling thread and refills it on
     * BackgroundExecutor, so a reader in between sees an empty list. clearContactData also empties
     * the credit and R2Box transaction lists on every contact rebuild.
     */
    private final List<CreditItem>                      mCreditItemList                 = new ArrayList<>();
    private final List<R2BoxTransactionItem>             mR2BoxTransactionItemList      = new ArrayList<>();
    private final List<R2BoxAuthItem>                    mInfoCenterList                 = new ArrayList<>();
    /**
     * One cache per V2 tree level: 1 root, 2 purple, 3 blue, 4 green, 5 white, the same numbering
     * used by getV2TreeNodeDAOList and loadV2TreeNodeDAOList.
     */
    private final List<V2TreeNodeItem>                  mV2TreeNodeItemRootList         = new ArrayList<>();
    private final List<V2TreeNodeItem>                  mV2TreeNodeItemLevelListPurple  = new ArrayList<>();
    private final List<V2TreeNodeItem>                  mV2TreeNodeItemLevelListBlue    = new ArrayList<>();
    private final List<V2TreeNodeItem>                  mV2TreeNodeItemLevelListGreen   = new ArrayList<>();
    private final List<V2TreeNodeItem>                  mV2TreeNodeItemLevelListWhite   = new ArrayList<>();
    /**
     * Root nodes with a negative parentId, filled by loadInvitedV2TreeNodeDAOList and handed out
     * as the same object by getInvitedV2TreeNodeDAOList.
     */
    private final List<V2TreeNodeItem>                  mV2TreeNodeIteminvitedList      = new ArrayList<>();
    /**
     * Owned copy of the batch download selection; setBatchDownloadList replaces its contents and
     * getBatchDownloadList returns this same list.
     */
    private final List<FileItem> itemsToBatchDownload                                   = new ArrayList<>();

    // calling
    private ContactShortcut mCallStateContact;
    /**
     * Log of the call in progress. It is set when the log manager posts the incoming or outgoing
     * call log, marked "answered" in onNotifyCallAnswered, finalized and nulled in
     * onNotifyCallEnded. updateEndCallLog treats null as no log written yet.
     */
    private LogItem         mCallLogItem;
    /**
     * 0 none, 1 call, 2 ring, 3 talk, as named by getStringByCallingStateId. setCallingState
     * changes it and notifies listeners; init and getCallingState write it directly without
     * notifying.
     */
    private int             mCallingState                           = 0;
    /**
     * Event for the current call, created when an incoming or outgoing call starts with both
     * contacts known and cleared by clearVoipCallEvent at call end.
     */
    private VoipCallEvent   mVoipCallEvent;
    private String          mEndCallReason;
    /**
     * Each setter for these also makes the contact mCallStateContact; resetContactInfo clears all
     * four together.
     */
    private ContactShortcut mTalkContact;
    private ContactShortcut mRingContact;
    private ContactShortcut mMakeCallContact;

    /**
     * Only stored here and read back through isEditContact.
     */
    private boolean         mbEditContactMode                       = false;

    /**
     * Set by toggleSpeakerOn and toggleMute during a call; when the state leaves talk,
     * setCallingState restores the snapshot below only for the flags that are set.
     */
    private boolean         mbToggleSpeakerOn                       = false;
    private boolean         mbToggleMute                            = false;

    // control button
    private boolean mbSpeakerphoneOn                                = false;
    /**
     * Speaker and mute values captured when the call enters talk state; they are the values
     * restored when it leaves.
     */
    private boolean mbMicrophoneMute                                = false;

    // start call or stop call
    private boolean mbCallDurationStart                             = false;
    /**
     * mCallDuration is whole seconds since mCallStartTimeMillis, refreshed only by the tick, so it
     * can trail the real elapsed time by up to a second.
     */
    private long    mCallDuration                                   = 0;
    private long    mCallStartTimeMillis                            = 0;

    // Contact Shortcut
    private ContactShortcut mDeleteContact;

    // dialog
    private DialogFragment      mDialogFragment;
    /**
     * mDialogFragment holds the menu or picker shown by the show* methods, this field the delete
     * confirmation; hideDialog dismisses both.
     */
    private MessageDialogFragment mMessageDialogFragment;

    /**
     * Receives ContactPickerFragment actions; showContactMakeCallDialog attaches it. Every action
     * logs and returns on a null contact.
     */
    private ContactShortcutListener mOnContactPickerListener    = new ContactShortcutListener() {
        @Override
        public void onCallContact(ContactShortcut contactShortcut) {
            AppLogger.logDebug(TAG, "OnContactPickerListener: onCallContact()");
            if (contactShortcut == null) {
                AppLogger.logError(TAG, "OnContactPickerListener: onCallContact, contact should not be null");
                return;
            }

            // Fake mode is a preference flag; while it is set, calling shows the account-expired
            // toast instead of opening the dialing screen.
            if (isFakeMode()) {
                Toast.makeText(mContext, mContext.getString(R.string.account_expired_message), Toast.LENGTH_LONG).show();
            } else {
                showDialingActivity(contactShortcut);
            }
        }

        // Deletion takes two steps: the contact is parked in mDeleteContact and a confirmation
        // dialog is shown; only its confirm button deletes, through mMessageDialogListener.
        // Without a live FragmentActivity nothing is stored and no dialog appears.
        public void onDeleteContact(ContactShortcut contactShortcut) {
            AppLogger.logDebug(TAG, "OnContactPickerListener: onDeleteContact()");
            if (contactShortcut == null) {
                AppLogger.logError(TAG, "OnContactPickerListener: onDeleteContact, contact should not be null");
                return;
            }

            // The cast assumes the tracked activity is a FragmentActivity, as in the other dialog
            // methods of this class.
            FragmentActivity activity = (FragmentActivity) CurrentActivityTracker.getInstance().getActivity();
            if (activity != null && !activity.isFinishing()) {
                mDeleteContact = contactShortcut;
                mMessageDialogFragment = getDeleteContactDialogFragment(activity);
                mMessageDialogFragment.show(activity.getSupportFragmentManager(), null);
            } else {
                AppLogger.logWarn(TAG, "activity is null or finishing");
            }
        }

        @Override
        public void onEditContact(ContactShortcut contactShortcut) {
            AppLogger.logDebug(TAG, "OnContactPickerListener: onEditContact()");
            if (contactShortcut == null) {
                AppLogger.logError(TAG, "OnContactPickerListener: onEditContact, contact should not be null");
                return;
            }

            FragmentActivity activity = (FragmentActivity) CurrentActivityTracker.getInstance().getActivity();
            if (activity != null && !activity.isFinishing()) {
                ContactActivity.startEditContact(activity, contactShortcut);
            } else {
                AppLogger.logWarn(TAG, "activity is null or finishing");
            }
        }

        @Override
        public void onRequestJoinFriend(ContactShortcut contactShortcut) {
            AppLogger.logDebug(TAG, "OnContactPickerListener: onRequestJoinFriend()");
            if (contactShortcut == null) {
                AppLogger.logError(TAG, "OnContactPickerListener: onSendSecureFile, contact should not be null");
                return;
            }

            // A contact without a sip account cannot receive the join request, so only the
            // deactivated-receiver toast is shown. RequestJoinFriend repeats this flow for callers
            // outside the picker.
            if (TextUtils.isEmpty(contactShortcut.getSipAccount())) {
                AppLogger.logError(TAG, "OnContactPickerListener: onSendSecureFile, contact should not be sip account");
                Toast.makeText(mContext, mContext.getString(R.string.receiver_is_deactivated), Toast.LENGTH_LONG).show();
                return;
            }

            Toast.makeText(mContext, mContext.getString(R.string.contact_picker_request_join_friend), Toast.LENGTH_LONG).show();
            RubyAccountManager.getInstance(mContext).sendAddVoipCommand(1,
                    contactShortcut.getUsername(), contactShortcut.getSipAccount(), contactShortcut.getEmail());
        }

        // Opens HistoryActivity for the contact with its uid as "HistoryActivity.TargetID"; the
        // uid, name and sip values read just before are only logged.
        @Override
        public void onSendSecureMessage(ContactShortcut contactShortcut) {
            AppLogger.logDebug(TAG, "OnContactPickerListener: onSendSecureFile()");
            if (contactShortcut == null) {
                AppLogger.logError(TAG, "OnContactPickerListener: onSendSecureFile, contact should not be null");
                return;
            }

            if (TextUtils.isEmpty(contactShortcut.getSipAccount())) {
                AppLogger.logError(TAG, "OnContactPickerListener: onSendSecureFile, contact should not be sip account");
                Toast.makeText(mContext, mContext.getString(R.string.receiver_is_deactivated), Toast.LENGTH_LONG).show();
                return;
            }

            FragmentActivity activity = (FragmentActivity) CurrentActivityTracker.getInstance().getActivity();
            if (activity != null && !activity.isFinishing()) {
                String uid = contactShortcut.getUid();
                String userName = contactShortcut.getUsername();
                String sipAccount = contactShortcut.getSipAccount();
                AppLogger.logDebugFormatIfEnabled(TAG, "uid = %s, user name = %s, sip account = %s", uid, userName, sipAccount);

                Intent intent = new Intent(activity, HistoryActivity.class);
                intent.putExtra("HistoryActivity.TargetID", contactShortcut.getUid());
                activity.startActivity(intent);
            } else {
                AppLogger.logWarn(TAG, "activity is null or finishing");
            }
        }
    };

    /**
     * When no instance exists yet, this forwards to the context-taking overload with the
     * application context, so the no-argument form also creates the singleton.
     */
    public static SwitchboardManager getInstance() {
        if (null == sInstance) {
            return getInstance(ApplicationContextHelper.getInstance().getContext());
        }

        return sInstance;
    }

    /**
     * The argument is only checked for null; the stored context comes from
     * ApplicationContextHelper whatever was passed. The DAOs built here are built again by init.
     */
    private SwitchboardManager(Context context) {
        if (null == context) {
            String msg = "context should not be null";
            AppLogger.logError(TAG, "SwitchboardManager(): " + msg);
            throw new RuntimeException(msg);
        }

        mContext = ApplicationContextHelper.getInstance().getContext();

        mHandler = new MsgHandler(this);

        mAccountDAO = new AccountDao(mContext);
        mRR2AccountDAO = new Rr2AccountDao(mContext);
        mR9AccountDAO = new R9AccountDao(mContext);
        mCreditDAO = new CreditDao(mContext);
        mR2BoxTransactionDAO = new R2BoxTransactionDAO(mContext);
        mInfoCenterDAO = new InfoCenterDao(mContext);
        mV2TreeNodeDAO = new V2TreeNodeDAO(mContext);
        mSharedPrefManager = SharedPrefManager.getInstance(mContext);
    }

    /**
     * Builds the confirmation dialog used by onDeleteContact: title, description and OK and Cancel
     * labels come from string resources, and the argument flags switch on the description and the
     * cancel button. The attached listener deletes whatever mDeleteContact holds when confirm is
     * pressed.
     */
    private MessageDialogFragment getDeleteContactDialogFragment(Context context) {
        AppLogger.logDebug(TAG, "getDeleteContactDialogFragment()");

        MessageDialogFragment fragment = new MessageDialogFragment();
        fragment.setListener(mMessageDialogListener);

        Bundle args = new Bundle();
        args.putBoolean("support_description", true);
        args.putBoolean("support_cancel_button", true);
        args.putString("title_text", context.getString(R.string.delete_contact_dialog_title));
        args.putString("description_text", context.getString(R.string.delete_contact_dialog_message));
        args.putString("confirm_button_text", context.getString(R.string.ok));
        args.putString("cancel_button_text", context.getString(R.string.cancel));
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Cancel dismisses without deleting; cancelling by back press or outside touch only logs and
     * leaves mDeleteContact set. Confirm deletes mDeleteContact, then dismisses.
     */
    private MessageDialogFragment.DialogListener mMessageDialogListener = new MessageDialogFragment.DialogListener() {
        @Override
        public void onCancelButton(String tag) {
            AppLogger.logDebug(TAG, "onCancelButton()");

            hideDialog();
        }

        @Override
        public void onCancelDialog(String tag) {
            AppLogger.logDebug(TAG, "onCancelDialog()");
        }

        @Override
        public void onClickConfirmButton(String tag) {
            // The one-argument confirm delegates to the two-argument form with a null message, so
            // both confirm paths delete.
            onClickConfirmButton(tag, null);
        }

        @Override
        public void onClickConfirmButton(String tag, String message) {
            deleteContact(mDeleteContact);
            hideDialog();
        }
    };

    /**
     * Tells each switchboard listener to send a secure file to the contact, while holding the
     * listener list lock.
     */
    private void notifySendSecureFile(ContactShortcut contactShortcut) {
        synchronized (mOnSwitchboardListeners) {
            for (OnSwitchboardListener l : mOnSwitchboardListeners) {
                l.onSendSecureFile(contactShortcut);
            }
        }
    }

    /**
     * Wraps NotificationReceiver's intent in a broadcast PendingIntent for scheduleNotification.
     * Request code 0 with FLAG_UPDATE_CURRENT means a later call whose intent compares equal
     * reuses the same PendingIntent and replaces its extras. FLAG_IMMUTABLE stops the receiving
     * side from altering the intent.
     */
    private PendingIntent getReceiver(boolean isAnswer, ContactShortcut contactShortcut) {
        return PendingIntent.getBroadcast(mContext, 0,
                NotificationReceiver.createIntent(mContext, isAnswer, contactShortcut),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Maps the VoipCall state to the end reason code that onNotifyCallEnded passes to
     * VoipCallEvent. Some states share a code: 10 and 17 both give 4. Any unlisted state, such as
     * 19, and a null call give -1, which makes onNotifyCallEnded stop before raising an end event.
     * Example: state 12 yields 13.
     */
    private int getVoipCallEndReason(VoipCall call) {
        if (null == call) {
            AppLogger.logError(TAG, "getVoipCallEndReason(): call should not be null");
            return -1;
        }

        int endReason = call.getState();
        AppLogger.logWarnFormat(TAG, "getVoipCallEndReason(): endReason = %d", endReason);
        switch (endReason) {
            case 5:
                return 6;
            case 6:
                return 3;
            case 7:
                return 5;
            case 8:
                return 7;
            case 9:
                return 8;
            case 10:
                return 4;
            case 11:
                return 9;
            case 12:
                return 13;
            case 13:
                return 14;
            case 14:
                return 0;
            case 15:
                return 1;
            case 16:
                return 2;
            case 17:
                return 4;
            case 18:
                return 11;
            case 20:
                return 17;
            case 21:
                return 18;

            default:
                break;
        }

        return -1;
    }

    /**
     * Tells premium listeners the R2Box transaction cache changed; loadR2BoxTransactionDAOList
     * calls it after filling the list.
     */
    private void onNotifyUpdateR2BoxTransactionList() {
        synchronized (mOnPremiumListeners) {
            for (OnPremiumListener l : mOnPremiumListeners) {
                l.onNotifyUpdateR2BoxTransactionList();
            }
        }
    }

    private void onNotifyUpdateInfoCenterList() {
        synchronized (mOnPremiumListeners) {
            for (OnPremiumListener l : mOnPremiumListeners) {
                l.onNotifyUpdateInfoCenterList();
            }
        }
    }

    /**
     * Recomputes the duration, then re-posts the tick one second out while the flag is on.
     * Example: start at 10000 ms and a tick at 13500 ms gives (13500 - 10000) / 1000 = 3 s. The
     * value is updated before the flag check, so a tick still queued when the flag turns off
     * refreshes it once more.
     */
    private void onGetCallCurrentTimeMillis() {
        mCallDuration = (System.currentTimeMillis() - mCallStartTimeMillis) / 1000;

        if (mbCallDurationStart) {
            mHandler.removeMessages(MSG_GET_CALL_CURRENT_TIME_MILLIS);
            mHandler.sendEmptyMessageDelayed(MSG_GET_CALL_CURRENT_TIME_MILLIS, 1000);
        }
    }

    /**
     * Asks the log manager for an outgoing call log. Once posted, that log becomes the contact's
     * last log and mCallLogItem, and voice-call audio focus is requested; a denied request or an
     * exception while requesting it does not stop the call.
     */
    private void addOutcallLog(final ContactShortcut outSideContact, ContactShortcut targetContact, final boolean isRR2) {
        AppLogger.logInfo(TAG, "RubyLogManager: addOutgoingCallLog");

        // add outgoing call log
        RubyLogManager.getInstance(mContext).addOutgoingCallLog(isRR2, outSideContact, targetContact, new OnRubyLogCallback() {
            @Override
            public void onPostLog(LogItem log) {
                AppLogger.logInfo(TAG, "RubyLogManager: addOutgoingCallLog");

                if (null == log) {
                    AppLogger.logError(TAG, "logItem should not be null");
                    return;
                }

                setLastLogToContact(log);

                mCallLogItem = log;

                try {
                    AppLogger.logDebug(TAG, "addOutcallLog: requestAudioFocus");
                    AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
                    // With a null listener the app gets no callback when focus is later lost;
                    // focus is given back with abandonAudioFocus in onNotifyCallEnded.
                    int result = audioManager.requestAudioFocus(null, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN);
                    if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                        AppLogger.logDebug(TAG, "addOutcallLog: requestAudioFocus success");
                    } else {
                        AppLogger.logError(TAG, "addOutcallLog: requestAudioFocus failed");
                    }
                } catch (Exception e) {

                }
            }

            @Override
            public void onLogList(List<LogItem> list) {

            }

            @Override
            public void onDeleteLog(LogItem logItem) {

            }
        });
    }

    /**
     * Starts the incoming call screen as a new task from a non-activity context, or falls back to
     * a notification; used by showIncomingActivity when no live activity is on top.
     */
    private void gotoContactIncomingActivity(ContactShortcut contactShortcut, int callingState) {
        String TAG = SwitchboardManager.TAG;
        AppLogger.logDebug(TAG, "gotoContactIncomingActivity())");

        // On Android 10 and later, outside talk state (3), the screen is launched only when the
        // overlay permission is granted; otherwise the old call notification is cleared and a new
        // one shown. In talk state or on older versions the activity is always started.
        if (FileUtils.isAndroidQOrLater() && callingState != 3) {
            AppLogger.logDebug(TAG, "gotoContactIncomingActivity: isAndroid10OrNewer");
            if (Settings.canDrawOverlays(mContext)) {
                AppLogger.logDebug(TAG, "gotoContactIncomingActivity: Show Activity");
                Intent intent = new Intent(mContext, ContactIncomingActivity.class);
                // The contact travels to the activity as Gson JSON under "extra_contact_shortcut",
                // so the activity works on a deserialized copy.
                String mContactShortcutStr = new Gson().toJson(contactShortcut);
                intent.putExtra("extra_contact_shortcut", mContactShortcutStr);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(intent);
            } else {
                AppLogger.logDebug(TAG, "gotoContactIncomingActivity: Show Notification");
                clearIncomingCallNotification();

                // The notification gets both the call's contact and the cached contact with the
                // same email; the cached one is null when that email is not in the contact list.
                ContactShortcut contactShortcutOriginal = SwitchboardManager.getInstance(mContext).getContactByMailFromMap(contactShortcut.getEmail());
                NotificationHelper.getInstance().showContactIncomingOnR2Call(contactShortcut, contactShortcutOriginal);
            }
        } else {
            AppLogger.logDebug(TAG, "gotoContactIncomingActivity: Show Activity");
            Intent intent = new Intent(mContext, ContactIncomingActivity.class);
            String mContactShortcutStr = new Gson().toJson(contactShortcut);
            intent.putExtra("extra_contact_shortcut", mContactShortcutStr);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(intent);
        }

    }

    /**
     * Fallback for showDialingActivity when no live activity exists; it does nothing before OOBE
     * is complete. On Android 10 and later outside talk state the dialing screen is offered only
     * as a notification; otherwise ContactDialingActivity is started in a new task.
     */
    private void gotoContactDialingActivity(ContactShortcut contactShortcut) {
        String TAG = SwitchboardManager.TAG;
        AppLogger.logDebug(TAG, "gotoContactDialingActivity()");

        if (!RubyCloudManager.getInstance().isOOBECompleted()) {
            AppLogger.logWarn(TAG, "gotoContactDialingActivity: not OOBE completed");
            return;
        }

        int callingState = SwitchboardManager.getInstance().getCallingState();
        AppLogger.logDebug(TAG, "showIncomingActivity: callingState = " + callingState);

        if (FileUtils.isAndroidQOrLater() && callingState != 3) {
            AppLogger.logDebug(TAG, "gotoContactDialingActivity: Show Notification");
            ContactShortcut contactShortcutOriginal = SwitchboardManager.getInstance(mContext).getContactByMailFromMap(contactShortcut.getEmail());
            NotificationHelper.getInstance().showContactDialingOnR2Call(contactShortcut, contactShortcutOriginal);
        } else {
            AppLogger.logDebug(TAG, "gotoContactDialingActivity: Show Activity");
            Intent intent = new Intent(mContext, ContactDialingActivity.class);
            String mContactShortcutStr = new Gson().toJson(contactShortcut);
            intent.putExtra("extra_contact_shortcut", mContactShortcutStr);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(intent);
        }
    }

    /**
     * Replaces the contact cache with the given array under the contact list lock, then notifies
     * listeners. A null array leaves an empty cache.
     */
    private void initContactList(ContactShortcut[] contactShortcuts, bramevio.trueme.cloud.ruby.Callback.NormalCallback normalCallback) {
        AppLogger.logDebug(TAG, "initContactList()");
        synchronized(mContactList){
            // Clears the list and lookup maps, and also the credit and R2Box transaction caches,
            // but not the image and bulletin caches. Callers passing mContactList's own contents
            // snapshot it into an array first, because this clear runs before the array is read.
            clearContactData(false);
            if (contactShortcuts != null) {
                List<ContactShortcut> tempContactList = Collections.synchronizedList(new ArrayList<>());
                tempContactList.addAll(Arrays.asList(contactShortcuts));

                int contactNum = tempContactList.size();
                for (int i = 0 ; i < contactNum; i++ ) {
                    ContactShortcut contact = tempContactList.get(i);

                    if (contact != null) {
                        AppLogger.logDebugFormat(TAG, "initContactList: user name = %s, email = %s, type = %d", contact.getUsername(), contact.getEmail(), contact.getType());
                        // The shortcut is the position in mContactList and null entries are
                        // skipped, so positions stay dense. Example: input [A, null, B] gives A
                        // shortcut 0 and B shortcut 1.
                        contact.setShortcut(mContactList.size());
                        mContactList.add(contact);
                        // Non-RR2 contacts are indexed by uid, sip account and email; RR2 contacts
                        // only by uid in their own map, so sip and mail lookups never find them.
                        if(contact.isTypeRR2()){
                            mContactRR2UidMap.put(contact.getUid(), contact);
                        }else{
                            mContactUidMap.put(contact.getUid(), contact);
                            if (!TextUtils.isEmpty(contact.getSipAccount())) {
                                mContactSipAccountMap.put(contact.getSipAccount(), contact);
                            }
                            if (!TextUtils.isEmpty(contact.getEmail())) {
                                mContactMailMap.put(contact.getEmail(),contact);
                            }
                        }
                    } else {
                        AppLogger.logWarn(TAG, "initContactList: tempContactList: contact is null");
                    }
                }

                // The callback fires only for a non-null array. loadR2DropContactList passes null
                // when its table is empty, so its callback then never runs, although listeners are
                // still notified.
                if (normalCallback != null)
                    normalCallback.onSucceeded();
            }

            notifyUpdateContactList();
        }
    }

    /**
     * Iterates over a copy of the listener list, so a listener may register or unregister from
     * inside onNotifyUpdateContactList without disturbing the loop.
     */
    private void notifyUpdateContactList() {
        synchronized (mOnSwitchboardListeners) {
            for (OnSwitchboardListener l : new ArrayList<>(mOnSwitchboardListeners)) {
                l.onNotifyUpdateContactList();
            }
        }
    }



    private void onNotifyUpdateV2TreeNodeList() {
        synchronized (mOnPremiumListeners) {
            for (OnPremiumListener listener : mOnPremiumListeners) {
            }
        }
    }

    /**
     * Sends the contact a text asking for an upgrade: true picks the make-call wording, false the
     * incoming-call wording. Send results are only logged.
     */
    private void sendUpdateR2AppWarningText(ContactShortcut contact, boolean bHistoryFollower) {
        String msg;
        DebugLog.logDebug(TAG, "sendUpdateR2AppWarningText()");
        List<ContactShortcut> mTargetContactList = Collections.synchronizedList(new ArrayList<ContactShortcut>());
        mTargetContactList.add(contact);
        if (bHistoryFollower) {
            msg = mContext.getString(R.string.history_make_call_warning_upgrade);
        } else {
            msg = mContext.getString(R.string.history_incoming_call_warning_upgrade);
        }

        VoipMessageInfo voipMessageInfo = new VoipMessageInfo();
        voipMessageInfo.targetContactList = mTargetContactList;
        voipMessageInfo.inputString = msg;
        // The warning is sent without adding the recipient to the database.
        voipMessageInfo.bNeedAddContactsToDatabase = false;

        SendMessageManager.getInstance().sendTextMsg(voipMessageInfo, new R2Callback.DefaultCallback() {
            @Override
            public void onFailed(Constants.FAIL_REASON reason, Object data) {
                DebugLog.logError(TAG, "sendUpdateR2AppWarningText: onFailed");
            }

            @Override
            public void onStart() {
                DebugLog.logDebug(TAG, "sendUpdateR2AppWarningText: onStart");
            }

            @Override
            public void onSucceeded(Object responseObject) {
                DebugLog.logDebug(TAG, "sendUpdateR2AppWarningText: onSucceeded");

            }
        });
    }

    /**
     * Ends the call through VoipService without an end_reason extra; stopVoipCall(int) is the
     * variant that passes one.
     */
    private void stopVoipCall() {
        DebugLog.logDebug(TAG, "stopVoipCall");
        final Intent intent = new Intent("voip_endcall");
        intent.setClass(this.mContext, VoipService.class);
        this.mContext.startService(intent);
    }

    /**
     * Swaps one cached entry for the given contact and rebuilds the lookup maps from the list,
     * without touching the database. updateContact and updateContactLastReadTime use it when no
     * full reload is requested.
     */
    private void syncContactListCache(final ContactShortcut contact) {
        if (contact == null) {

            DebugLog.logError(TAG, "syncContactListCache should not be null");
            return;

        }
        DebugLog.logDebug(TAG, "syncContactListCache()");
        String contactUid = contact.getUid();
        // Only the first entry with the same uid and the same type is replaced; a contact not yet
        // cached is not added.
        synchronized (mContactList) {
            // update account in mContactList
            for (int i = 0, len = mContactList.size(); i < len; i++) {
                ContactShortcut person = mContactList.get(i);
                if (person == null) {
                    continue;
                }
                String uid = person.getUid();
                if (!TextUtils.isEmpty(contactUid) && contactUid.equals(uid)
                        && person.getType() == contact.getType()) {
                    // The read time never moves backwards: if the cached entry's time is later, it
                    // is copied onto the new contact. Example: cached 500 and incoming 300 leave
                    // 500.
                    if (contact.getLastHistoryReadTime() < person.getLastHistoryReadTime()) {
                        contact.setLastHistoryReadTime(person.getLastHistoryReadTime());
                    }
                    TextUtils.isEmpty(person.getLastLagItemJsonString());

                    mContactList.set(i, contact);
                    break;
                }
            }

            // Rebuilds from the snapshot taken by toArray, which is needed because initContactList
            // clears mContactList before reading its array. An empty cache passes null, which
            // clears and notifies without a callback.
            initContactList(mContactList.size() > 0 ? mContactList.toArray(new ContactShortcut[mContactList.size()]) : null, null);
        }

    }

    /**
     * Public form of the picker's join request: a contact with a sip account gets a toast and an
     * add command through RubyAccountManager, one without only the deactivated-receiver toast.
     */
    public void RequestJoinFriend(final ContactShortcut contact) {
        DebugLog.logDebug(TAG, "OnContactPickerListener: onRequestJoinFriend()");
        if (contact == null) {
            DebugLog.logError(TAG, "contact should not be null");
            return;
        }
        if (TextUtils.isEmpty(contact.getSipAccount())) {
            DebugLog.logError(TAG, "contact should not be sip account");
            Toast.makeText(mContext, mContext.getString(R.string.receiver_is_deactivated), Toast.LENGTH_LONG).show();
            return;
        }

        Toast.makeText(mContext, mContext.getString(R.string.contact_picker_request_join_friend), Toast.LENGTH_LONG).show();
        RubyAccountManager.getInstance(mContext).sendAddVoipCommand(1, contact.getUsername(), contact.getSipAccount(), contact.getEmail());
    }

    /**
     * Inserts a new row on BackgroundExecutor and then reloads the whole cache. A null contact
     * returns without calling the listener.
     */
    public void addContact(final ContactShortcut contact, final OnAddContactRequestCallback onRequestListener) {
        DebugLog.logDebug(TAG, "addContact()");
        if (contact == null) {
            DebugLog.logError(TAG, "contact should not be null");
            return;
        }
        final String addUid = contact.getUid();
        BackgroundExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                DebugLog.logDebugFormat(TAG, "addUid = %s", addUid);
                DebugLog.logDebugFormat(TAG, "addEmail = %s", contact.getEmail());
                DebugLog.logDebugFormat(TAG, "addDomainId = %s", contact.getDomainId());
                AccountItem accountItem = new AccountItem(contact);
                // The table is picked by type: RR2 first, then R9 support, else the plain account
                // table.
                if (contact.isTypeRR2()) {
                    mRR2AccountDAO.insertAccount(accountItem);
                } else if (contact.isTypeR9Support()) {
                    mR9AccountDAO.insertAccount(accountItem);
                } else {
                    mAccountDAO.insertAccount(accountItem);
                }
                // The callback runs on the background thread right after the insert, before the
                // reload finishes; inviteVipContact sends its add request from here.
                if (onRequestListener != null) {
                    onRequestListener.onInviteContact(contact);
                }
                loadContactListByDB();
            }
        });
    }

    /**
     * Turns each missed-call record into a miss-call log, with the caller resolved from the cache
     * when possible and the signed-up contact as receiver.
     */
    public void addMissCallLogItemtoDB(final PhoneCallHistory[] RecordList, boolean bNotifyCallEvent) {
        for (int i = 0; i < RecordList.length; i++) {
            PhoneCallHistory record = RecordList[i];
            final String caller = record.caller;
            final long created_at_millis = record.createdAt;
            // The last record's createdAt serves as the watermark for every record; reading it
            // inside the loop means an empty array never indexes position -1.
            final long mLastSyncTime = RecordList[RecordList.length - 1].createdAt;

            final String sipAccount = WalletUtils.getVoipWithoutDomain(caller);
            // Placeholder built from the caller's account, used as sender when no cached contact
            // matches.
            final ContactShortcut contact = new ContactShortcut(1, "-1", "0", sipAccount, caller, "", "", "", true, created_at_millis, "", "");

            // Lookup falls back from uid to sip account to email; see
            // getContactFromMap(ContactShortcut).
            ContactShortcut imMapContact = SwitchboardManager.getInstance(mContext).getContactFromMap(contact);
            if (imMapContact != null) {
                DebugLog.logInfoFormat(TAG, "In Map: user name = %s, sip account = %s", imMapContact.getUsername(), imMapContact.getSipAccount());
            } else {
                DebugLog.logInfoFormat(TAG, "No in Map: user name = %s, sip account = %s", contact.getUsername(), contact.getSipAccount());
            }
            final ContactShortcut senderContact = (imMapContact == null) ? contact : imMapContact;
            final ContactShortcut receiverContact = SharedPrefManager.getInstance(this.mContext).loadSignUpContact();
            DebugLog.logDebugIfEnabled(TAG, "RubyLogManager: addMissCallLog");
            DebugLog.logErrorIfEnabled(TAG, "RubyLogManager: LastMissCallTime:" + senderContact.getmLastMissCallTime());

            RubyLogManager.getInstance(mContext).addMissCallLog(senderContact, receiverContact, created_at_millis, new OnRubyLogCallback() {
                @Override
                public void onLogList(List<LogItem> data) {
                }

                @Override
                public void onPostLog(final LogItem logItem) {
                    DebugLog.logErrorIfEnabled(TAG, "RubyLogManager: onPostLog");
                    SharedPrefManager.getInstance(mContext).cleanUserProfile();

                    if (logItem == null) {
                        DebugLog.logError(TAG, "logItem should not be null");
                        return;
                    }
                    setLastLogToContact(logItem);
                    try {
                        DebugLog.logError(TAG, "requestAudioFocus");
                        AudioManager am = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
                        int result = am.requestAudioFocus(null, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN);
                        if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                            DebugLog.logError(TAG, "requestAudioFocus OK");
                        }

                    } catch (Exception ignored) {

                    }
                    // Every posted log saves the same watermark, 10 added to the last record's
                    // createdAt. Example: createdAt values 100 and 250 both end with 260 saved.
                    SharedPrefManager.getInstance(mContext).saveLastMissCallCreateTime(mLastSyncTime + 10L);

                }

                @Override
                public void onDeleteLog(LogItem logItem) {

                }
            });
            // With bNotifyCallEvent, each record also raises an incoming call event with end
            // reason 8, whether or not its log has been posted yet.
            if (bNotifyCallEvent) {
                VoipCallEvent voipCallEvent = new VoipCallEvent(senderContact.getEmail(), receiverContact.getEmail(), "call_incoming",
                        8, senderContact, receiverContact);
                VoipCallEventManager.getInstance(mContext).onReceiveVoipCallEvent(voipCallEvent);
            }
        }
    }

    /**
     * Stores a contact in the plain account table only, whatever its type, then rebuilds the cache
     * through loadR2DropContactList, which reports to callback.
     */
    public void addR2DropContact(final ContactShortcut contact, final bramevio.trueme.cloud.ruby.Callback.NormalCallback callback) {
        DebugLog.logDebug(TAG, "addR2DropContact()");
        if (contact == null) {
            DebugLog.logError(TAG, "contact should not be null");
            return;
        }
        final String addUid = contact.getUid();
        BackgroundExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                DebugLog.logDebugFormat(TAG, "addUid = %s", addUid);
                DebugLog.logDebugFormat(TAG, "addEmail = %s", contact.getEmail());
                DebugLog.logDebugFormat(TAG, "addDomainId = %s", contact.getDomainId());
                AccountItem accountItem = new AccountItem(contact);
                // Type 0 is passed to the DAO unchanged; the rebuild runs in the same background
                // task right after.
                mAccountDAO.insertIfAbsentForType(accountItem, 0);
                loadR2DropContactList(callback);
            }
        });
	}

    /**
     * Writes a sent-credit log for the transfer; once the log manager posts it, the log becomes
     * the target's last log and a push payload is handed to VoipService.
     */
    public void addTransferItemLogAndSendPush(final ContactShortcut senderContact, final ContactShortcut targetContact, final String cryptoText, final CreditTransferItem transferItem) {
        DebugLog.logDebug(TAG, "addTransferItemLogAndSendPush()");

        // Both flags are read from the target before the log call, so the log and the push use the
        // same values.
        final boolean bAutoDeleteLogPolicyEnabled = targetContact.getAutoDeleteMsgEnable();
        final boolean bR9SupportTypeSent = targetContact.isTypeR9Support();
        RubyLogManager.getInstance().addSendCreditMsgLog(transferItem.coin_name, bAutoDeleteLogPolicyEnabled, senderContact, targetContact, cryptoText, transferItem.id, transferItem.status,
                new OnRubyLogCallback() {

                    @Override
                    public void onLogList(List<LogItem> data) {
                    }

                    @Override
                    public void onPostLog(LogItem logItem) {
                        DebugLog.logDebug(TAG, "send transfer credit: logItem.id = " + logItem.getId());
                        SwitchboardManager.getInstance().setLastLogToContact(logItem);
                        // The push carries the ciphertext in "text", the plain item JSON in
                        // "inputString", the log's message id, status, coin and transfer id, and
                        // the auto-delete flag. bSentForSupporter is added, as true, only for R9
                        // support targets.
                        JSONObject pushObject = new JSONObject();
                        JsonHelper.putObject(pushObject, "cmd", "ext_r2_credit_transfer");
                        JsonHelper.putObject(pushObject, "text", cryptoText);
                        JsonHelper.putObject(pushObject, "from", senderContact.getSipAccount());
                        JsonHelper.putObject(pushObject, "inputString", transferItem.creditItemToJsonString());
                        JsonHelper.putObject(pushObject, "messageId", logItem.getMessageId());
                        JsonHelper.putInt(pushObject, "creditStatus", transferItem.status);
                        JsonHelper.putObject(pushObject, "coin_name", transferItem.coin_name);
                        JsonHelper.putObject(pushObject, "creditTransferId", transferItem.id);
                        JsonHelper.putBoolean(pushObject, "bAutoDeleteLogPolicyEnabled", bAutoDeleteLogPolicyEnabled);
                        if (bR9SupportTypeSent) {
                            JsonHelper.putBoolean(pushObject, "bSentForSupporter", true);
                        }

                        // VoipService gets the target's sip account, the payload and the log item
                        // JSON in one intent.
                        final Intent intent = new Intent("voip_send_credit_transfer");
                        intent.putExtra("account", targetContact.getSipAccount());
                        intent.putExtra("send_text", pushObject.toString());
                        intent.putExtra("log_item", logItem.LogItemToJsonString());
                        intent.setClass(mContext, VoipService.class);
                        mContext.startService(intent);

                    }

                    @Override
                    public void onDeleteLog(LogItem logItem) {
                    }
                });

    }

    /**
     * Adds an unknown sender as a contact: the account is resolved through addRubyAccount and then
     * saved by insertOrUpdate, whose outcome is passed on to callback.
     */
    public void autoAddContact(final String senderAcount, final bramevio.trueme.cloud.ruby.Callback.NormalCallback callback) {
        DebugLog.logDebugIfEnabled(TAG, "autoAddContact: from = " + senderAcount);
        // Without a signed-up contact the method returns without calling the callback; every other
        // failure path ends in callback.onFail.
        ContactShortcut selfContact = SharedPrefManager.getInstance().loadSignUpContact();
        if (selfContact == null) {
            DebugLog.logError(TAG, "receive text: selfContact is null");
            return;
        }
        // The sender is known only by its account string, so that string fills the username, sip
        // account and email slots of a type 2 placeholder.
        ContactShortcut senderContact = new ContactShortcut(2, "", "0", senderAcount, senderAcount, senderAcount, "", "", false, "", "");
        RubyCloudManager.getInstance().addRubyAccount(senderContact, new OnRubyAccountCallback() {

            @Override
            public void onSucceeded(ContactShortcut newSenderContact) {
                DebugLog.logInfo(TAG, "autoAddContact: addRubyAccount: onSucceeded()");
                if (newSenderContact != null) {
                    SwitchboardManager.getInstance().insertOrUpdate(newSenderContact, new bramevio.trueme.cloud.ruby.Callback.NormalCallback() {

                        @Override
                        public void onSucceeded() {
                            callback.onSucceeded();
                        }

                        @Override
                        public void onFail() {
                            DebugLog.logWarn(TAG, "autoAddContact: addOrUpdateContact: onFail()");
                            callback.onFail();
                        }
                    });
                } else {
                    DebugLog.logError(TAG, "contact is null");
                    callback.onFail();
                }
            }

            @Override
            public void onNotFound() {
                DebugLog.logWarn(TAG, "autoAddContact: addRubyAccount: onNotFound()");
                callback.onFail();
            }

            @Override
            public void onFailed(RestfulError error) {
                DebugLog.logError(TAG, "autoAddContact: addRubyAccount: onFailed()");
                callback.onFail();
            }
        });
    }

    /**
     * Same flow as autoAddContact for an R9 support sender: a type 10 placeholder named by the
     * push username with R9 support type 1. On success the uid is removed from the R9 support
     * blacklist before insertOrUpdate stores it, and callback receives that outcome directly.
     */
    public void autoAddR9Contact(final String senderAcount, final String senderPushUsername, final bramevio.trueme.cloud.ruby.Callback.NormalCallback callback) {
        DebugLog.logDebugFormat(TAG, "autoAddR9Contact: from = %s, username = %s", senderAcount, senderPushUsername);
        ContactShortcut selfContact = SharedPrefManager.getInstance().loadSignUpContact();
        if (selfContact == null) {
            DebugLog.logError(TAG, "receive text: selfContact is null");
            return;
        }
        ContactShortcut senderContact = new ContactShortcut(10, "", "0", senderPushUsername, senderAcount, senderAcount, "", "",
                false, "", "");
        senderContact.setR9SupportType(1);
        RubyCloudManager.getInstance().addRubyAccount(senderContact, new OnRubyAccountCallback() {

            @Override
            public void onSucceeded(ContactShortcut newSenderContact) {
                DebugLog.logInfo(TAG, "autoAddR9Contact: addRubyAccount: onSucceeded()");
                if (newSenderContact != null) {
                    DebugLog.logDebugIfEnabled(TAG, "autoAddR9Contact: newSenderContact = " + newSenderContact.getR9SupportType());
                    SharedPrefManager.getInstance().deleteR9SupportBlackList(newSenderContact.getUid());
                    SwitchboardManager.getInstance().insertOrUpdate(newSenderContact, callback);
                } else {
                    DebugLog.logError(TAG, "contact is null");
                    callback.onFail();
                }
            }

            @Override
            public void onNotFound() {
                DebugLog.logWarn(TAG, "autoAddR9Contact: addRubyAccount: onNotFound()");
                callback.onFail();
            }

            @Override
            public void onFailed(RestfulError error) {
                DebugLog.logError(TAG, "autoAddR9Contact: addRubyAccount: onFailed()");
                callback.onFail();
            }
        });
    }

    /**
     * Backs up contacts, then groups, in a chain: the contact list is encrypted to the accounts
     * file, read into memory and uploaded; only after that upload succeeds are the groups
     * encrypted and uploaded the same way. Each failure only logs and ends the chain, so a failed
     * contact upload skips the group backup.
     */
    public void backUpContactAndGroupToS3File() {
        Log.d(TAG, "backUpContactAndGroupToS3File()");

        getInstance().encryptContactToS3File(new OnContactToJsonFileCallback() {

            @Override
            public void onSucceeded(final String path) {
                DebugLog.logDebug(TAG, "backUpContactAndGroupToS3File: encryptContactToS3File success");

                File f = new File(path);
                // The whole encrypted file is read into memory; its length is cast to int for the
                // buffer size.
                int size = (int) f.length();
                final byte[] bytes = new byte[size];
                try {
                    FileInputStream file = new FileInputStream(f);
                    file.read(bytes);
                    file.close();

                    ContactShortcut selfContact = SharedPrefManager.getInstance().loadSignUpContact();
                    SecureFileManager.getInstance().uploadS3(selfContact, path, bytes, new bramevio.trueme.cloud.ruby.Callback.P2PServiceCallback() {

                        @Override
                        public void onSucceeded(String filename) {
                            DebugLog.logDebug(TAG, "backUpContactAndGroupToS3File, encryptContactToS3File, uploadS3(): success");
                            // once the contacts are uploaded, back up the groups as well
                            GroupManager.getInstance(mContext).encryptGroupToS3File(new OnContactToJsonFileCallback() {

                                @Override
                                public void onSucceeded(String filepath) {
                                    File f = new File(filepath);
                                    int size = (int) f.length();
                                    byte[] bytes = new byte[size];
                                    try {
                                        FileInputStream file = new FileInputStream(f);
                                        file.read(bytes);
                                        file.close();
                                        ContactShortcut selfContact = SharedPrefManager.getInstance().loadSignUpContact();
                                        SecureFileManager.getInstance().uploadS3(selfContact, filepath, bytes, new bramevio.trueme.cloud.ruby.Callback.P2PServiceCallback() {

                                            @Override
                                            public void onSucceeded(String filename) {
                                                DebugLog.logDebug(TAG, "backUpContactAndGroupToS3File, encryptGroupToS3File, uploadS3(): success");
                                            }

                                            @Override
                                            public void onFailed(Error e) {
                                                DebugLog.logError(TAG, "backUpContactAndGroupToS3File, encryptGroupToS3File, uploadS3: onFail");
                                            }

                                        });
                                    } catch (Exception ex) {
                                        DebugLog.logError(TAG, "backUpContactAndGroupToS3File, encryptGroupToS3File: Exception: " + ex);
                                    }

                                }

                                @Override
                                public void onFailed() {
                                    DebugLog.logError(TAG, "backUpContactAndGroupToS3File, encryptContactToFile: onFailed() ");
                                }

                                @Override
                                public void onFileNotExist() {
                                    DebugLog.logError(TAG, "backUpContactAndGroupToS3File, encryptContactToFile() file not exist ");
                                }
                            });
                        }

                        @Override
                        public void onFailed(Error e) {
                            DebugLog.logError(TAG, "backUpContactAndGroupToS3File, encryptContactToS3File, uploadS3(): onFailed");
                        }

                    });
                } catch (Exception e) {
                    DebugLog.logError(TAG, "backUpContactAndGroupToS3File: Exception: " + e);
                }

            }

            @Override
            public void onFailed() {
                DebugLog.logError(TAG, "backUpContactAndGroupToS3File: encryptContactToFile failed");
            }

            @Override
            public void onFileNotExist() {
                Log.e(TAG, "backUpContactAndGroupToS3File encryptContactToFile() file not exist ");
            }

        });
    }

    /**
     * NotificationManager.cancelAll removes every notification this app has posted, and unlike
     * clearNotificationWithId it does not wait for OOBE.
     */
    public void clearAllNotification() {
        DebugLog.logDebug(TAG, "clearAllNotification()");

        NotificationManager manager = (NotificationManager) this.mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancelAll();
    }


    /**
     * Empties the contact list and its four lookup maps, plus the credit and R2Box transaction
     * caches, under the contact list lock. all = true also drops the bulletin, head image and RR2
     * ticket bitmaps; the PPG ticket map is not cleared here.
     */
    public void clearContactData(boolean all) {
        DebugLog.logInfo(TAG, "clearContactData(), all = " + all);
        synchronized (mContactList) {
            mContactList.clear();
            mContactUidMap.clear();
            mContactRR2UidMap.clear();
            mContactSipAccountMap.clear();
            mContactMailMap.clear();

            mCreditItemList.clear();
            mR2BoxTransactionItemList.clear();
            if (all) {
                mContactListRR2BulletinMap.clear();
                mContactListRR2HeadImageMap.clear();

                mRR2HeadImageMap.clear();
                mRR2TicketImageMap.clear();
            }
        }
    }

    /**
     * Both clear helpers go through clearNotificationWithId, so they do nothing before OOBE is
     * complete.
     */
    public void clearIncomingCallNotification() {
        DebugLog.logDebug(TAG, "clearIncomingCallNotification()");
        SwitchboardManager.getInstance().clearNotificationWithId(NotificationHelper.callNotificationId);
    }

    public void clearNeedCallPermissionNotification() {
        DebugLog.logDebug(TAG, "clearIncomingCallNotification()");
        SwitchboardManager.getInstance().clearNotificationWithId(NotificationHelper.permissionNotificationId);
    }

    /**
     * Cancels one notification by id, but only after OOBE is complete; earlier calls do nothing.
     */
    public void clearNotificationWithId(final int notificationId) {
        DebugLog.logDebug(TAG, "clearNotificationWithId()");
        if (!RubyCloudManager.getInstance().isOOBECompleted()) {
            DebugLog.logWarn(TAG, "clearNotificationWithId: not OOBE completed");
            return;
        }

        NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(notificationId);
    }

    /**
     * Memory only; bulletins are not persisted by this class.
     */
    public void clearRR2BulletinMap() {
        mContactListRR2BulletinMap.clear();
    }

    /**
     * Drops the pending call event; onNotifyCallEnded calls it before finishing the call log.
     */
    public void clearVoipCallEvent() {
        DebugLog.logDebug(TAG, "clearVoipCallEvent()");
        mVoipCallEvent = null;
    }

    /**
     * Decrypt data file to buffer.
     */
    public void decryptFileToContact(final OnContactToJsonFileCallback callback) {
        // Restores contacts from the encrypted accounts file: each contact already cached is
        // updated, each new one is added, and an empty file wipes every contact table. Afterwards
        // RR2Manager.kycRR2AvatarFanSubscribed(true) runs and onSucceeded receives the accounts
        // file path.
        DebugLog.logDebug(TAG, "decryptFileToContact() ");

        String accountFile = FileManager.getAccountsFilePath(mContext);
        File tempFile = new File(accountFile);

        // A missing accounts file is reported through onFileNotExist and no decryption starts.
        if (!tempFile.exists()) {
            DebugLog.logDebug(TAG, "accountFile is not exist ");
            callback.onFileNotExist();
            return;
        }

        synchronized (mContactList) {
            FileCryptoManager.getInstance(mContext).decryptFileWithKey(
                    FileManager.getAccountsFilePath(mContext),
                    new DecryptCallback() {
                        @Override
                        public void onDecrypted(String encryptedText) {
                            // Only the byte-buffer callback carries data; the string variant just
                            // logs.
                            DebugLog.logError(TAG, "decryptFile onComplete, should NOT be called");
                        }

                        @Override
                        public void onFailed(int cryptoError, String errString) {
                            callback.onFailed();
                        }

                        @Override
                        public void onDecrypted(byte[] buffer) {
                            DebugLog.logInfo(TAG, "decryptFileToBuffer onComplete");

                            String jsonContactFromFile = new String(buffer);
                            // The file holds a JSON array of strings, each string one contact's
                            // own JSON, the double encoding written by encryptContactToFile.
                            String[] contactStrArray = GsonDeserializer.fromJson(jsonContactFromFile, String[].class);
                            List<ContactShortcut> currentContactList = mContactList;
                            for (String contactStr : contactStrArray) {
                                DebugLog.logInfo(TAG, "decryptFileToBuffer contact string = " + contactStr);
                                ContactShortcut contact = ContactShortcut.getContactShortcutFromJson(contactStr);
                                if (contact != null) {
                                    // Restored contacts start with no last log and zero read and
                                    // unread times, and are taken off the team, import, R9 support
                                    // and RR2 blacklists.
                                    contact.setLastLagItemJsonString("");
                                    contact.setLastHistoryReadTime(0);
                                    contact.setLastHistoryUnReadTime(0);
                                    SharedPrefManager.getInstance().deleteMyTeamBlackList(contact.getEmail());
                                    SharedPrefManager.getInstance().deleteImportBlackList(contact.getEmail());
                                    SharedPrefManager.getInstance().deleteR9SupportBlackList(contact.getUid());
                                    SharedPrefManager.getInstance().deleteRR2BlackList(contact.getUid());
                                    // Team, import and R9 support contacts also get an
                                    // email-to-name entry in the import edit map, which
                                    // getImportListEdited reads.
                                    if (contact.isMyTeam() || contact.isTypeImport() || contact.isTypeR9Support()) {
                                        Map<String, String> emailToNameMap = new HashMap<>();
                                        emailToNameMap.put(contact.getEmail(), contact.getUsername());
                                        SharedPrefManager.getInstance().saveStringMapToSharedPreferences(emailToNameMap,
                                                "pref_contacts_import", "key_edit_import_list");
                                    }

                                    boolean isContactExist = false;
                                    // Matching is by uid against the live cache. An RR2 entry with
                                    // a different type is skipped, so an RR2 contact and a plain
                                    // contact sharing a uid stay separate. A match keeps the
                                    // cached last log JSON and updates with a full reload.
                                    for (final ContactShortcut contactShortcut : currentContactList) {
                                        if (contactShortcut.getUid().equals(contact.getUid())) {
                                            if (contactShortcut.isTypeRR2() && (contactShortcut.getType() != contact.getType())) {
                                                continue;
                                            }

                                            contact.setLastLagItemJsonString(contactShortcut.getLastLagItemJsonString());
                                            updateContact(contact, true);
                                            isContactExist = true;
                                            break;
                                        }
                                    }

                                    // A new contact first goes through deleteContactLastLog, then
                                    // addContact inserts it.
                                    if (!isContactExist) {
                                        DebugLog.logInfo(TAG, "decryptFileToBuffer addContact = " + contact.getUsername());
                                        DebugLog.logInfo(TAG, "decryptFileToBuffer addContact.getType = " + contact.getType());

                                        getInstance().deleteContactLastLog(contact);
                                        addContact(contact, null);
                                    }
                                }
                            }

                            // An empty array means the backup holds no contacts, so all three
                            // contact tables are wiped.
                            if (contactStrArray.length == 0) {
                                DebugLog.logError(TAG, "decryptFileToBuffer: accounts.txt is empty, deleteAllContact");
                                deleteAllContact();
                            }

                            RR2Manager.getInstance().kycRR2AvatarFanSubscribed(true);
                            callback.onSucceeded(accountFile);
                        }
                    }
            );
        }
    }

    /**
     * Reverses init: unregisters from the cloud and account managers and drops every queued
     * handler message, which also ends the duration tick loop.
     */
    public void deinit() {
        DebugLog.logDebug(TAG, "deinit()");
        RubyCloudManager.getInstance(mContext).unregisterRubyCloudListener(this);
        RubyAccountManager.getInstance(mContext).unregisterOnRubyAccountListener(this);
        mHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Wipes all three contact tables on the background thread, then reloads, which leaves an empty
     * cache and notifies listeners.
     */
    public void deleteAllContact() {
        DebugLog.logDebug(TAG, "deleteAllContact()");
        BackgroundExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                mAccountDAO.deleteAll();
                mR9AccountDAO.deleteAll();
                mRR2AccountDAO.deleteAll();
                loadContactListByDB();
            }
        });
    }

    /**
     * Completion is reported through onDeleteLog(null) on the background thread; a null callback
     * is allowed.
     */
    public void deleteAllXPointTransaction(final OnRubyLogCallback callback) {
        DebugLog.logDebugIfEnabled(TAG, "deleteAllXPointTransaction()");
        BackgroundExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                mCreditDAO.deleteAllXPointTransactions();
                if (callback != null) {
                    callback.onDeleteLog(null);
                }
            }
        });
    }

    /**
     * Removes a contact from its table, from the cache and from the log store. A null contact is
     * ignored.
     */
    public void deleteContact(final ContactShortcut contact) {
        DebugLog.logDebug(TAG, "deleteContact()");
        if (contact == null) {
            DebugLog.logError(TAG, "contact should not be null");
            return;
        }

        final String deleteUid = contact.getUid();
        DebugLog.logDebugFormatIfEnabled(TAG, "deleteContact: deleteUid = %s", deleteUid);
        // The table delete runs on the calling thread, before the cache update below; here R9
        // support is tested before RR2.
        if (contact.isTypeR9Support()) {
            boolean bRet = mR9AccountDAO.deleteByUid(deleteUid);
            if (!bRet) {
                DebugLog.logError(TAG, "mR9AccountDAO deleteContact: delete fail");
            }
        } else if (contact.isTypeRR2()) {
            boolean bRet = mRR2AccountDAO.deleteByUid(deleteUid);
            if (!bRet) {
                DebugLog.logError(TAG, "mRR2AccountDAO deleteContact: delete fail");
            }
        } else {

            boolean bRet = mAccountDAO.deleteByUid(deleteUid);
            if (!bRet) {
                DebugLog.logError(TAG, "mAccountDAO deleteContact: delete fail");
            }
        }

        BackgroundExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                synchronized (mContactList) {
                    FileUtils.deleteUserFiles(mContext, contact);
                    // Only non-RR2 entries are candidates, and only the first whose uid equals
                    // deleteUid is removed; deleteRR2Contact handles RR2 entries.
                    Iterator<ContactShortcut> iterator = mContactList.iterator();
                    while (iterator.hasNext()) {
                        final ContactShortcut contact = iterator.next();
                        if (contact != null) {
                            if (contact.isTypeRR2()) {
                                continue;
                            }

                            if (!TextUtils.isEmpty(deleteUid)) {
                                if (deleteUid.equals(contact.getUid())) {
                                    iterator.remove();
                                    break;
                                }
                            }
                        }
                    }

                    // Positions are renumbered after the removal and the list is rebuilt from a
                    // snapshot; initContactList notifies listeners and the call after the lock
                    // notifies them once more.
                    int size = mContactList.size();
                    for (int i = 0; i < size; i++) {
                        final ContactShortcut contact = mContactList.get(i);
                        contact.setShortcut(i);
                        mContactList.set(i, contact);
                    }

                    ContactShortcut[] contactArray = null;
                    if (mContactList.size() > 0) {
                        contactArray = mContactList.toArray(new ContactShortcut[mContactList.size()]);
                    }

                    initContactList(contactArray, null);
                }

                notifyUpdateContactList();
            }
        });

        // Every stored log whose target is this uid is deleted too; the callback ignores all
        // results.
        RubyLogManager.getInstance(mContext).deleteAllLogsByTargetId(deleteUid, new OnRubyLogCallback() {
            @Override
            public void onLogList(List<LogItem> logItemList) {

            }

            @Override
            public void onPostLog(LogItem logItem) {

            }

            @Override
            public void onDeleteLog(LogItem logItem) {

            }
        });
    }

    /**
     * Clears the last log JSON and time on the object and saves without a full reload, so the
     * cached entry with the same uid and type is replaced by this object.
     */
    public void deleteContactLastLog(final ContactShortcut contact) {

        if (contact == null) {
            DebugLog.logError(TAG, "deleteContactLastLog() contact is null");
            return;
        }

        DebugLog.logDebugIfEnabled(TAG, "deleteContactLastLog() contact: " + contact.getEmail());
        contact.setLastLagItemJsonString("");
        contact.setLastLogCreated(0L);
        updateContact(contact, false);
    }

    /**
     * RR2 counterpart of deleteContact, except that the table delete also runs on the background
     * thread inside the contact list lock, and logs are not deleted.
     */
    public void deleteRR2Contact(final ContactShortcut deleteContact) {
        DebugLog.logDebug(TAG, "deleteRR2Contact()");
        if (deleteContact == null) {
            DebugLog.logError(TAG, "contact should not be null");
            return;
        }

        final String deleteUid = deleteContact.getUid();
        BackgroundExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                synchronized (mContactList) {
                    DebugLog.logDebugFormatIfEnabled(TAG, "deleteRR2 = %s", deleteUid);
                    boolean bRet = mRR2AccountDAO.deleteRr2ByUid(deleteUid);

                    if (!bRet) {
                        DebugLog.logError(TAG, "delete fail");
                    }

                    FileUtils.deleteUserFiles(mContext, deleteContact);
                    Iterator<ContactShortcut> iterator = mContactList.iterator();
                    while (iterator.hasNext()) {
                        final ContactShortcut contact = iterator.next();
                        if (contact != null) {
                            if (!contact.isTypeRR2()) {
                                continue;
                            }

                            if (!TextUtils.isEmpty(deleteUid)) {
                                if (deleteUid.equals(contact.getUid())) {
                                    iterator.remove();
                                    break;
                                }
                            }
                        }
                    }

                    int size = mContactList.size();
                    for (int i = 0; i < size; i++) {
                        final ContactShortcut contact = mContactList.get(i);
                        contact.setShortcut(i);
                        mContactList.set(i, contact);
                    }

                    ContactShortcut[] contactArray = null;
                    if (mContactList.size() > 0) {
                        contactArray = mContactList.toArray(new ContactShortcut[mContactList.size()]);
                    }

                    initContactList(contactArray, null);
                }

                notifyUpdateContactList();
            }
        });
    }

    /**
     * A timestamp of 0 is rejected without calling the callback; otherwise the DAO deletes by that
     * timestamp on BackgroundExecutor and onDeleteLog(null) signals completion.
     */
    public void deleteXPointTransactionByExpired(final long timestamp, final OnRubyLogCallback callback) {
        if (timestamp == 0) {
            DebugLog.logError(TAG, "deleteXPointTransactionByExpired: expiredTime is 0L");
            return;
        }

        DebugLog.logDebugFormatIfEnabled(TAG, "deleteXPointTransactionByExpired(): expiredTime = %s", timestamp);
        BackgroundExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                mCreditDAO.deleteXPointTransactionsByExpired(timestamp);
                if (callback != null) {
                    callback.onDeleteLog(null);
                }
            }
        });
    }

    /**
     * Serializes the cached contacts and encrypts them into the accounts file; the callback gets
     * the output name on success and onFailed otherwise.
     */
    public void encryptContactToFile(final OnContactToJsonFileCallback callback) {
        DebugLog.logDebug(TAG, "encryptContactToFile() ");

        int size = mContactList.size();
        String[] contactStringArray = new String[size];
        for (int i = 0; i < size; ++i) {
            contactStringArray[i] = mContactList.get(i).getContactShortcutJsonString();
        }

        // Each contact becomes its own JSON string, then the array of strings is encoded again;
        // decryptFileToContact reverses both steps.
        String jsonListString = new GsonBuilder().create().toJson(contactStringArray);
        final byte[] data = jsonListString.getBytes();

        String accountFile = FileManager.getAccountsFilePath(mContext);
        FileCryptoManager.getInstance(mContext).encryptStream(new ByteArrayInputStream(data),
                accountFile,
                new EncryptCallback2() {
                    @Override
                    public void onEncryptedFile(String outputFileName) {
                    }

                    @Override
                    public void onAllFileEncrypted(String encryptedFileNameWithoutExtension) {
                        DebugLog.logInfoIfEnabled(TAG, "onAllFileEncrypted to " + encryptedFileNameWithoutExtension);
                        // The name passed on is the one reported by the crypto layer, without
                        // extension.
                        callback.onSucceeded(encryptedFileNameWithoutExtension);
                    }

                    @Override
                    public void onFailed(int cryptoError, String errString, String extraErrString) {
                        Log.w(TAG, "Encrypt onFailed: error= " + cryptoError + ", " + errString);
                        callback.onFailed();
                    }
                }
        );
    }

    /**
     * Encrypt the contact list to the accounts file for S3 upload.
     */
    public void encryptContactToS3File(final OnContactToJsonFileCallback callback) {
        // Same serialization and target file as encryptContactToFile, built with a default Gson;
        // backUpContactAndGroupToS3File opens the reported name and uploads it.
        DebugLog.logDebug(TAG, "encryptContactToFile() ");

        int size = mContactList.size();
        String[] contactStringArray = new String[size + 1];

        Gson gson = new Gson();

        int i = 0;
        DebugLog.logDebugFormatIfEnabled(TAG, "encryptContactToFile: contactSize = %d", size);
        for (ContactShortcut contact : mContactList) {
            contactStringArray[i++] = contact.getContactShortcutJsonString();
        }

        String jsonListString = gson.toJson(contactStringArray);
        final byte[] data = jsonListString.getBytes();

        String accountFile = FileManager.getAccountsFilePath(mContext);
        FileCryptoManager.getInstance(mContext).encryptStream(new ByteArrayInputStream(data),
                accountFile,
                new EncryptCallback2() {
                    @Override
                    public void onEncryptedFile(String outputFileName) {
                    }

                    @Override
                    public void onAllFileEncrypted(String encryptedFileNameWithoutExtension) {
                        DebugLog.logInfoIfEnabled(TAG, "onAllFileEncrypted to " + encryptedFileNameWithoutExtension);
                        callback.onSucceeded(encryptedFileNameWithoutExtension);
                    }

                    @Override
                    public void onFailed(int cryptoError, String errString, String extraErrString) {
                        Log.w(TAG, "Encrypt onFailed: error= " + cryptoError + ", " + errString);
                        callback.onFailed();
                    }
                }
        );
    }

    /**
     * Encrypts a credit transfer item and, on success, logs and pushes it through
     * addTransferItemLogAndSendPush.
     */
    public void encryptTransferItemAndAddLog(final CreditTransferItem transferItem, final ContactShortcut contactShortcut) {
        DebugLog.logDebug(TAG, "encryptTransferItemAndAddLog()");
        final List<String> uidList = new ArrayList<>();
        final List<byte[]> publicKeyBytes = new ArrayList<>();

        final String transferItemString = transferItem.creditItemToJsonString();
        final ContactShortcut selfContact = SharedPrefManager.getInstance().loadSignUpContact();
        // Index i of uidList pairs with index i of publicKeyBytes: entry 0 is the signed-up user,
        // entry 1 the recipient, so the text is encrypted for both. Public keys are stored as hex
        // and converted to bytes here.
        uidList.add(selfContact.getUid());
        publicKeyBytes.add(DataUtil.hexStringToBytes(selfContact.getPublicKey()));

        uidList.add(contactShortcut.getUid());
        publicKeyBytes.add(DataUtil.hexStringToBytes(contactShortcut.getPublicKey()));

        FileCryptoManager.getInstance().encryptTextWithKeys(transferItemString, uidList, publicKeyBytes,
                new EncryptCallback3() {
                    // Failure only logs; no log entry or push is created.
                    @Override
                    public void onFailed(int errorCode, String errorMessage) {
                        DebugLog.logWarn(TAG, "onFailed: error = " + errorCode + ", reason = " + errorMessage);
                    }

                    @Override
                    public void onTextEncrypted(String encryptStr, String ephemeralPublicKey, String contentIv, String encryptedKey) {
                        addTransferItemLogAndSendPush(selfContact, contactShortcut, encryptStr, transferItem);
                    }
                });
    }

    /**
     * Returns whichever of the make, ring or talk contacts was set last, or null after
     * resetContactInfo.
     */
    public ContactShortcut getCallingContact() {
        DebugLog.logDebugFormat(TAG, "getCallingContact(): current call state = %s", getStringByCallingStateId(mCallingState));
        return mCallStateContact;
    }

    /**
     * NFCCallStatusManager can force talk state: when it reports 3, mCallingState is overwritten
     * directly, without setCallingState, so listeners are not told and the duration tick is not
     * started.
     */
    public int getCallingState() {
        if (NFCCallStatusManager.getInstance().getCallingState() == 3) {
            mCallingState = 3;
        }

        return mCallingState;
    }

    /**
     * Scans the cache for an email equal to alias ignoring case and returns that contact's alias
     * name, or its username when the alias name is empty; with no match the input comes back
     * unchanged. Example: a matched contact with empty alias name and username U yields U.
     */
    public String getContactAliasName(String alias) {
        synchronized (mContactList) {
            if (mContactList != null && mContactList.size() > 0) {
                for (int i = 0; i < mContactList.size(); i++) {
                    ContactShortcut contactItem = mContactList.get(i);
                    if (contactItem != null) {
                        if (contactItem.getEmail().equalsIgnoreCase(alias)) {
                            if (!TextUtils.isEmpty(contactItem.getAliasName())) {
                                return contactItem.getAliasName();
                            }
                            return contactItem.getUsername();
                        }
                    }
                }
            }
        }

        return alias;
    }

    /**
     * Exact, case-sensitive lookup of non-RR2 contacts by email; an empty email gives null. The
     * method locks on the manager object, a different lock from the one the contact list rebuilds
     * use.
     */
    public synchronized ContactShortcut getContactByMailFromMap(String mail) {
        DebugLog.logDebug(TAG, "getContactByMailFromMap()");
        if (TextUtils.isEmpty(mail)) {
            DebugLog.logWarn(TAG, "sipAccount is empty");
            return null;
        }

        ContactShortcut contact = mContactMailMap.get(mail);
        DebugLog.logInfoFormatIfEnabled(TAG, "mail = %s, bExistInMap = %b", mail, contact != null);
        return contact;
    }

    /**
     * Exact lookup of non-RR2 contacts by sip account; an empty account gives null.
     */
    public synchronized ContactShortcut getContactBySipAccountFromMap(String sipAccount) {
        DebugLog.logDebug(TAG, "getContactBySipAccountFromMap()");
        if (TextUtils.isEmpty(sipAccount)) {
            DebugLog.logWarn(TAG, "sipAccount is empty");
            return null;
        }

        return mContactSipAccountMap.get(sipAccount);
    }

    /**
     * Non-RR2 contacts only; RR2 uids are looked up through getRR2ContactFromMap.
     */
    public ContactShortcut getContactFromMap(String uid) {
        return mContactUidMap.get(uid);
    }

    /**
     * Returns the stored list itself, or null when the uid has none.
     */
    public ArrayList<BulletinInfo> getContactListRR2BulletinMap(String rr2Uid) {
        return mContactListRR2BulletinMap.get(rr2Uid);
    }
//5

    @Nullable
    public Bitmap getRR2HeadImageFromUidMap(String pContactUid) {
        // Same map as getContactRR2HeadImageFromUidMap; memory only, null when not cached.
        return mContactListRR2HeadImageMap.get(pContactUid);
    }

    @Nullable
    public Bitmap getRR2HeadImageFromSharePref(String pContactUid) {
        // Delegates to getContactRR2HeadImageFromSharePref, which reloads the whole head image map
        // from preferences.
        return getContactRR2HeadImageFromSharePref(pContactUid);
    }



    @Nullable
    public Bitmap getPPGTicketImageFromUidMap(String pContactUid) {
        return mPPGTicketImageMap.get(pContactUid);
    }

    /**
     * Reloads the PPG ticket map from preferences and swaps it in before the lookup.
     * syncContactPPGTicketImageFromUidMap stores entries under file paths, so the key is expected
     * to be a path. An empty preference map or any exception falls back to the in-memory map.
     */
    @Nullable
    public Bitmap getPPGTicketImageFromSharePref(String pContactUid) {
        try {
            Map<String, String> btMap = SharedPrefManager.getInstance().
                    getMapFromSharedPreferences("pref_rr2_map", "rr2_type_2_ticket_map");
            if (btMap == null || btMap.isEmpty()) {
                return mPPGTicketImageMap.get(pContactUid);
            }
            Map<String, Bitmap> bitmapMap = new HashMap<>();
            for (Map.Entry<String, String> entry : btMap.entrySet()) {
                // Every entry is decoded on each call, and the decoded map replaces the cache
                // wholesale, so entries that exist only in memory are dropped.
                bitmapMap.put(entry.getKey(), FileUtils.decodeBase64Bitmap(entry.getValue()));
            }

            mPPGTicketImageMap = bitmapMap;

            return mPPGTicketImageMap.get(pContactUid);

        }catch (Exception e){
            DebugLog.logError(TAG, "getPPGTicketImageFromSharePref error ="+e.toString());
        }
        return mPPGTicketImageMap.get(pContactUid);
    }

    @Nullable
    public Bitmap getRR2TicketImageFromUidMap(String pContactUid) {
        return mRR2TicketImageMap.get(pContactUid);
    }

    /**
     * Same reload-and-swap as the PPG variant, on the RR2 ticket map keyed by uid.
     */
    @Nullable
    public Bitmap getRR2TicketImageFromSharePref(String pContactUid) {
        try {
            Map<String, String> btMap = SharedPrefManager.getInstance().
                    getMapFromSharedPreferences("pref_rr2_map", "rr2_ticket_map");
            if (btMap == null || btMap.isEmpty()) {
                return mRR2TicketImageMap.get(pContactUid);
            }
            Map<String, Bitmap> bitmapMap = new HashMap<>();
            for (Map.Entry<String, String> entry : btMap.entrySet()) {
                bitmapMap.put(entry.getKey(), FileUtils.decodeBase64Bitmap(entry.getValue()));
            }

            mRR2TicketImageMap = bitmapMap;

            return mRR2TicketImageMap.get(pContactUid);

        }catch (Exception e){
            DebugLog.logError(TAG, "getRR2TicketImageFromSharePref error ="+e.toString());
        }
        return mRR2TicketImageMap.get(pContactUid);
    }
    /**
     * Memory-only lookup in the RR2 head image map.
     */
    @Nullable
    public Bitmap getContactRR2HeadImageFromUidMap(String pContactUid) {
        return mContactListRR2HeadImageMap.get(pContactUid);
    }

    /**
     * Reload-and-swap on the head image map; this file only reads that preference key, while
     * syncContactRR2HeadImageFromUidMap fills memory alone.
     */
    @Nullable
    public Bitmap getContactRR2HeadImageFromSharePref(String pContactUid) {
        try {
            Map<String, String> btMap = SharedPrefManager.getInstance().
                    getMapFromSharedPreferences("pref_rr2_map", "rr2_head_contact_list_map");
            if (btMap == null || btMap.isEmpty()) {
                return mContactListRR2HeadImageMap.get(pContactUid);
            }
            Map<String, Bitmap> bitmapMap = new HashMap<>();
            for (Map.Entry<String, String> entry : btMap.entrySet()) {
                bitmapMap.put(entry.getKey(), FileUtils.decodeBase64Bitmap(entry.getValue()));
            }

            mContactListRR2HeadImageMap = bitmapMap;

            return mContactListRR2HeadImageMap.get(pContactUid);

        }catch (Exception e){
            DebugLog.logError(TAG, "getContactRR2HeadImageFromSharePref error ="+e.toString());
        }
        return mContactListRR2HeadImageMap.get(pContactUid);
    }

    /**
     * RR2 contacts by uid; non-RR2 contacts are never in this map.
     */
    public ContactShortcut getRR2ContactFromMap(String pRR2) {
        return mContactRR2UidMap.get(pRR2);
    }


    /**
     * Scans the owner map, whose values are file paths, and returns true when any path contains
     * pHash as a case-sensitive substring. An empty hash or a missing map gives false.
     */
    public boolean hasX3FileOwnerHash(String pHash) {

        if(TextUtils.isEmpty(pHash)){
            return false;
        }

        Map<String, String>  btMap = SharedPrefManager.getInstance().getStringMapFromSharedPreferences(
                "pref_x3_hash_owner",
                "key_file_x3_hash_owner_file_path_list");

        if(btMap != null){
            for (Map.Entry<String, String> entry : btMap.entrySet()) {
                String hash = entry.getKey().toString();
                String filePath = entry.getValue();

                if(filePath.contains(pHash)){
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Same test as hasX3FileOwnerHash, but returns the key of the first matching entry, or "" when
     * none or when pHash is empty.
     */
    public String getX3FileOwnerHashByHash(String pHash) {

        if(TextUtils.isEmpty(pHash)){
            return "";
        }

        Map<String, String>  btMap = SharedPrefManager.getInstance().getStringMapFromSharedPreferences(
                "pref_x3_hash_owner",
                "key_file_x3_hash_owner_file_path_list");

        if(btMap != null){
            for (Map.Entry<String, String> entry : btMap.entrySet()) {
                String hash = entry.getKey().toString();
                String filePath = entry.getValue();

                if(filePath.contains(pHash)){
                    return hash;
                }
            }
        }
        return "";
    }

    /**
     * Both the input and each key have their number suffix stripped; a key matches when its name
     * without extension is contained in the input's. The matching path value is returned, or ""
     * when none.
     */
    public String getX3FileOwnerLinkToParentHash(String pPath) {
        if(TextUtils.isEmpty(pPath)){
            return "";
        }

        String lPath = WalletUtils.stripNumberSuffix(pPath);//Keep Orignial pPath

        Map<String, String>  btMap = SharedPrefManager.getInstance().getStringMapFromSharedPreferences(
                "pref_x3_hash_owner",
                "key_file_x3_hash_owner_file_path_list");

        if(btMap != null){
            for (Map.Entry<String, String> entry : btMap.entrySet()) {
                String hash = entry.getKey().toString();
                String filePath = entry.getValue();

                hash = WalletUtils.stripNumberSuffix(hash);

                if(WalletUtils.getFileNameWithoutExtension(lPath).contains(WalletUtils.getFileNameWithoutExtension(hash))){
                    return filePath;
                }
            }
        }
        return "";
    }

    /**
     * Reads the separate timestamp map; a key matches when it contains the suffix-stripped path.
     * The value is parsed with Long.valueOf, so a non-numeric value throws NumberFormatException
     * to the caller. No match gives 0.
     */
    public long getX3FileOwnerTimeStamp(String pPath) {

        if(TextUtils.isEmpty(pPath)){
            return 0L;
        }
        String lPath = WalletUtils.stripNumberSuffix(pPath);//Keep Orignial pPath

        Map<String, String>  btMap = SharedPrefManager.getInstance().getStringMapFromSharedPreferences(
                "pref_x3_hash_owner",
                "key_file_x3_hash_owner_file_timestamp_list");

        if(btMap != null){
            for (Map.Entry<String, String> entry : btMap.entrySet()) {
                String hash = entry.getKey().toString();
                String timeStamp = entry.getValue();

                if(hash.contains(lPath)){
                    return Long.valueOf(timeStamp);
                }
            }
        }
        return 0L;
    }

    /**
     * Case-insensitive key lookup in the hash info map; only presence counts.
     */
    public boolean hasX3FileHash(String pHash) {

        if(TextUtils.isEmpty(pHash)){
            return false;
        }

        Map<String, String>  btMap = SharedPrefManager.getInstance().getStringMapFromSharedPreferences(
                "pref_x3_hash_file_info",
                "key_file_x3_hash_info_list_all");

        if(btMap != null){
            for (Map.Entry<String, String> entry : btMap.entrySet()) {
                String hash = entry.getKey().toString();
                String quota = entry.getValue();

                if(hash.equalsIgnoreCase(pHash)){
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Matches on the stored JSON text rather than the key: the first value containing the path's
     * name, suffix stripped and extension dropped, is parsed as X3FileQuota. Empty input or no
     * match gives null.
     */
    public X3FileQuota getX3FileInfoByPath(String pFileName) {
        if(TextUtils.isEmpty(pFileName)){
            return null;
        }
        String lPathName = WalletUtils.stripNumberSuffix(pFileName);
        Map<String, String>  btMap = SharedPrefManager.getInstance().getStringMapFromSharedPreferences("pref_x3_hash_file_info", "key_file_x3_info_list");

        if(btMap != null){
            for (Map.Entry<String, String> entry : btMap.entrySet()) {
                String fileName = entry.getKey().toString();
                String qouta = entry.getValue();
                DebugLog.logDebugFormatIfEnabled(TAG, "getX3FileInfoByPath: key = %s, value = %s", fileName, qouta);
                DebugLog.logDebugIfEnabled(TAG, "getX3FileInfoByPath: fileName = " + WalletUtils.getFileNameWithoutExtension(lPathName));

                if(qouta.contains(WalletUtils.getFileNameWithoutExtension(lPathName))){
                    return new Gson().fromJson(qouta, X3FileQuota.class);
                }
            }
        }
        return null;
    }

    /**
     * Unlike getX3FileInfoByPath, this matches on keys: the first key containing pFileName
     * unchanged has its value parsed.
     */
    public X3FileQuota getX3FileInfo(String pFileName) {
        if(TextUtils.isEmpty(pFileName)){
            return null;
        }
        Map<String, String>  btMap = SharedPrefManager.getInstance().getStringMapFromSharedPreferences("pref_x3_hash_file_info", "key_file_x3_info_list");

        if(btMap != null){
            for (Map.Entry<String, String> entry : btMap.entrySet()) {
                String fileName = entry.getKey().toString();
                String qouta = entry.getValue();

                if(fileName.contains(pFileName)){
                    X3FileQuota x3FileQuota = new Gson().fromJson(qouta, X3FileQuota.class);
                    DebugLog.logDebugIfEnabled(TAG, "getX3FileInfo: x3FileQuota = " + new Gson().toJson(x3FileQuota));
                    return x3FileQuota;
                }
            }
        }
        return null;
    }


    public String getX3P2PContactEmail(String text) {

        Pattern pattern = Pattern.compile("(.+)-(.+)-(.+@.+\\.ix)/(.+)>s3p2p_.+");

        Matcher matcher = pattern.matcher(text);

        if (matcher.find()) {
            String part1 = matcher.group(2);
            String part2 = matcher.group(3);
            DebugLog.logDebugIfEnabled(TAG,"getX3P2PContactEmail: Extracted String 1: " + part1);
            DebugLog.logDebugIfEnabled(TAG,"getX3P2PContactEmail: Extracted String 2: " + part2);
            return part1+"-"+part2;
        } else {
            System.out.println("No match found");
        }
        return "";
    }

    /**
     * Uses a pattern with one leading segment fewer and returns group 3, the text between the
     * slash and the marker. Groups are greedy, so when the marker appears twice group 3 runs up to
     * the last one that still leaves text after it. No match returns "".
     */
    public String getX3P2PHash(String text) {

        Pattern pattern = Pattern.compile("(.+)-(.+@.+\\.ix)/(.+)>s3p2p_.+");

        Matcher matcher = pattern.matcher(text);

        if (matcher.find()) {
            String part1 = matcher.group(2);
            String part2 = matcher.group(3);
            DebugLog.logDebugIfEnabled(TAG,"getX3P2PHash: Extracted String 1: " + part1);
            DebugLog.logDebugIfEnabled(TAG,"getX3P2PHash: Extracted String 2: " + part2);
            return part2;
        } else {
            System.out.println("No match found");
        }
        return "";
    }


    /**
     * Case-insensitive key lookup in the hash info map; the matching JSON is parsed into
     * S3P2PFileInfo, and no match gives null.
     */
    public S3P2PFileInfo getX3FileInfoByHash(String hash_sha1) {

        DebugLog.logDebugIfEnabled(TAG, "getX3FileInfoByHash: hash_sha1 = " + hash_sha1);
        S3P2PFileInfo s3P2PFileInfo = new S3P2PFileInfo();

        Map<String, String>  btMap = SharedPrefManager.getInstance().getStringMapFromSharedPreferences(
                "pref_x3_hash_file_info",
                "key_file_x3_hash_info_list_all");

        if(btMap != null){
            for (Map.Entry<String, String> entry : btMap.entrySet()) {
                String hash = entry.getKey().toString();
                String fileInfo = entry.getValue();

                if(!TextUtils.isEmpty(hash) && hash.equalsIgnoreCase(hash_sha1)){
                    s3P2PFileInfo = new Gson().fromJson(fileInfo, S3P2PFileInfo.class);
                    DebugLog.logDebugIfEnabled(TAG, "getX3FileInfoByHash: s3P2PFileInfo = " + new Gson().toJson(s3P2PFileInfo));
                    return s3P2PFileInfo;
                }
            }
        }
        return null;
    }

    /**
     * The text before the first ">s3p2p_" is matched case-insensitively against the hash keys; a
     * hit must also pass the group filter: isPrivate needs groupId "__private__", otherwise it
     * must differ from it. A failing hit keeps scanning. A name without the marker returns null
     * after a warning.
     */
    public S3P2PFileInfo getX3FileInfoByFileNamePrefix(String lFileName, boolean isPrivate) {

        S3P2PFileInfo s3P2PFileInfo = new S3P2PFileInfo();


        String lPathName = "";
        if(lFileName.contains(">s3p2p_")){

            String[] fileNames = lFileName.split(">s3p2p_");
            lPathName = fileNames[0];

            Map<String, String>  btMap = SharedPrefManager.getInstance().getStringMapFromSharedPreferences(
                    "pref_x3_hash_file_info",
                    "key_file_x3_hash_info_list_all");

            if(btMap != null){
                for (Map.Entry<String, String> entry : btMap.entrySet()) {
                    String hash = entry.getKey().toString();
                    String fileInfo = entry.getValue();

                    if(!TextUtils.isEmpty(hash) && hash.equalsIgnoreCase(lPathName)){
                        s3P2PFileInfo = new Gson().fromJson(fileInfo, S3P2PFileInfo.class);

                        if(isPrivate){
                            String groupId = s3P2PFileInfo.groupId;
                            if("__private__".equalsIgnoreCase(groupId)){
                                return s3P2PFileInfo;
                            }
                        }else {
                            if(!"__private__".equalsIgnoreCase(s3P2PFileInfo.groupId)){
                                return s3P2PFileInfo;
                            }
                        }
                    }
                }
            }
        }else {
            DebugLog.logWarn(TAG, "getX3FileInfo: hash_sha1 is = " + lFileName);
        }

        return null;
    }

    /**
     * Collects every non-empty value of the owner map, the file paths the other owner lookups
     * search, into a new list.
     */
    public List<String> getX3FileOwnerHash() {

        DebugLog.logDebugIfEnabled(TAG, "getX3FileOwnerHash()");
        List<String> hashList = new ArrayList<>();

        Map<String, String>  btMap = SharedPrefManager.getInstance().getStringMapFromSharedPreferences(
                "pref_x3_hash_owner", "key_file_x3_hash_owner_file_path_list");

        if(btMap != null){
            for (Map.Entry<String, String> entry : btMap.entrySet()) {
                String hash = entry.getKey().toString();
                String owner = entry.getValue();

                if(!TextUtils.isEmpty(owner)){
                    hashList.add(owner);
                }
            }
        }
        DebugLog.logDebugIfEnabled(TAG, "getX3FileOwnerHash: size = " + hashList.size());
        return hashList;
    }



    /**
     * Case-insensitive exact key match in the group map; no match gives a new empty array rather
     * than null.
     */
    public String[] getHashArrayByX3Group(String pEmail) {

        Map<String, String[]>  btMap = SharedPrefManager.getInstance().getStringArrayMapFromSharedPreferences(
                "pref_x3_group_info", "key_file_x3_group_info_list");

        if(btMap != null){
            for (Map.Entry<String, String[]> entry : btMap.entrySet()) {
                String email = entry.getKey().toString();
                String[] hashs = entry.getValue();

                if(!TextUtils.isEmpty(email) && email.equalsIgnoreCase(pEmail)){
                    DebugLog.logDebugFormatIfEnabled(TAG, "getHashArrayByX3Group: target_email = %s, value = %d", pEmail, hashs.length);
                    return hashs;
                }
            }
        }
        return new String[]{};
    }

    /**
     * Case-insensitive key lookup in the V2 tree code map; returns the stored value or "" when
     * absent.
     */
    public String getV2CodeListEdited(String pCode) {

        Map<String, String>  btMap = SharedPrefManager.getInstance().getStringMapFromSharedPreferences(
                "pref_v2_tree", "key_v2_tree_code_list");

        if(btMap != null){
            for (Map.Entry<String, String> entry : btMap.entrySet()) {
                String email = entry.getKey().toString();
                String hashs = entry.getValue();

                if(!TextUtils.isEmpty(email) && email.equalsIgnoreCase(pCode)){
                    return hashs;
                }
            }
        }
        return "";
    }



    /**
     * Reads the import edit map that decryptFileToContact fills with email-to-name entries; same
     * lookup rule, "" when absent.
     */
    public String getImportListEdited(String pEmail) {

        Map<String, String>  btMap = SharedPrefManager.getInstance().getStringMapFromSharedPreferences(
                "pref_contacts_import", "key_edit_import_list");

        if(btMap != null){
            for (Map.Entry<String, String> entry : btMap.entrySet()) {
                String email = entry.getKey().toString();
                String hashs = entry.getValue();

                if(!TextUtils.isEmpty(email) && email.equalsIgnoreCase(pEmail)){
                    return hashs;
                }
            }
        }
        return "";
    }


    /**
     * Returns the value stored for an email in the RR2 direct contact map, matched ignoring case,
     * or "" when absent.
     */
    public String getRR2DirectContact(String pEmail) {

        Map<String, String>  btMap = SharedPrefManager.getInstance().getStringMapFromSharedPreferences(
                "pref_rr2_content", "rr2_direct_contact");

        if(btMap != null){
            for (Map.Entry<String, String> entry : btMap.entrySet()) {
                String email = entry.getKey().toString();
                String RR2 = entry.getValue();

                if(!TextUtils.isEmpty(email) && email.equalsIgnoreCase(pEmail)){
                    return RR2;
                }
            }
        }
        return "";
    }



    /**
     * Returns the live cache for levels 1 to 5 and null for any other value.
     */
    public List<V2TreeNodeItem> getV2TreeNodeDAOList(int i) {
        if (i == 1) {
            return mV2TreeNodeItemRootList;
        }else if (i == 2) {
            return mV2TreeNodeItemLevelListPurple;
        }else if (i == 3) {
            return mV2TreeNodeItemLevelListBlue;
        }else if (i == 4) {
            return mV2TreeNodeItemLevelListGreen;
        }else if (i == 5) {
            return mV2TreeNodeItemLevelListWhite;
        }

        return null;
    }

    /**
     * Builds a new list from the live cache: a contact qualifies with a sip account, a public key
     * and isTypeValid, and its email equal to one of emails ignoring case. Each matching entry
     * adds the contact again, so [E, e] adds the same contact twice. Contacts missing sip or key
     * are only logged.
     */
    @NonNull
    public List<ContactShortcut> getValidContactListByEmailList(String[] emails) {
        List<ContactShortcut> list = Collections.synchronizedList(new ArrayList<>());
        List<ContactShortcut> contacts = Collections.synchronizedList(getContactList());
        int contactSize = contacts.size();
        for (int i = 0; i < contactSize; i++) {
            ContactShortcut contact = contacts.get(i);
            if (contact != null) {
                if (!TextUtils.isEmpty(contact.getSipAccount()) && !TextUtils.isEmpty(contact.getPublicKey())) {
                    if (contact.isTypeValid()) {
                        // Only add contacts whose email is in the list
                        for (String s : emails) {
                            if (s.equalsIgnoreCase(contact.getEmail())) {
                                list.add(contact);
                            }
                        }
                    }
                } else {
                    DebugLog.logWarnFormatIfEnabled(TAG, "contact %d is invalid. name is %s, but sip account or public key is empty", i, contact.getUsername());
                }
            } else {
                DebugLog.logWarnFormat(TAG, "contact %d is null", i);
            }
        }
        return list;
    }

    /**
     * Same qualifying rules as getValidContactListByEmailList, but keeps contacts whose email
     * matches none of emails, ignoring case; an empty array keeps every qualifying contact.
     */
    @NonNull
    public List<ContactShortcut> getValidContactListExclude(String[] emails) {
        List<ContactShortcut> list = Collections.synchronizedList(new ArrayList<>());
        List<ContactShortcut> contacts = Collections.synchronizedList(getContactList());
        int contactSize = contacts.size();
        for (int i = 0; i < contactSize; i++) {
            ContactShortcut contact = contacts.get(i);
            if (contact != null) {
                if (!TextUtils.isEmpty(contact.getSipAccount()) && !TextUtils.isEmpty(contact.getPublicKey())) {
                    if (contact.isTypeValid()) {
                        // Skip contacts whose email is in the list
                        boolean isExist = false;
                        String email = contact.getEmail();
                        for (String s : emails) {
                            if (email.equalsIgnoreCase(s)) {
                                isExist = true;
                            }
                        }

                        if (!isExist) {
                            list.add(contact);
                        }
                    }
                } else {
                    DebugLog.logWarnFormatIfEnabled(TAG, "contact %d is invalid. name is %s, but sip account or public key is empty", i, contact.getUsername());
                }
            } else {
                DebugLog.logWarnFormat(TAG, "contact %d is null", i);
            }
        }
        return list;
    }

    /**
     * All cached contacts with a sip account, a public key and a valid type, in cache order, in a
     * new list.
     */
    @NonNull
    public List<ContactShortcut> getValidContactList() {
        List<ContactShortcut> list = Collections.synchronizedList(new ArrayList<>());
        List<ContactShortcut> contacts = Collections.synchronizedList(getContactList());
        int contactSize = contacts.size();
        for (int i = 0; i < contactSize; i++) {
            ContactShortcut contact = contacts.get(i);
            if (contact != null) {
                if (!TextUtils.isEmpty(contact.getSipAccount()) && !TextUtils.isEmpty(contact.getPublicKey())) {
                    if (contact.isTypeValid()) {
                        list.add(contact);
                    }
                } else {
                    DebugLog.logWarnFormatIfEnabled(TAG, "contact %d is invalid. name is %s, but sip account or public key is empty", i, contact.getUsername());
                }
            } else {
                DebugLog.logWarnFormat(TAG, "contact %d is null", i);
            }
        }
        return list;
    }
    /**
     * True when some contact's read time is not after its unread time and not both are zero.
     * Example: read 100, unread 100 is unread; read 200, unread 150 is read; 0 and 0 is skipped.
     */
    public boolean hasUnReadContactFromMap() {
        synchronized (mContactList) {
            if (mContactList != null) {
                int size = mContactList.size();
                for (int i = 0; i < size; i++) {

                    ContactShortcut item = mContactList.get(i);
                    if ((item.getLastHistoryReadTime() <= item.getLastHistoryUnReadTime())
                        && (item.getLastHistoryReadTime() != 0 || item.getLastHistoryUnReadTime() != 0)) {
                        return true;
                    }
                }
            }
            return false;
        }

    }




	/**
	 * Dismisses the tracked picker and the delete confirmation and forgets both.
	 * dismissAllowingStateLoss does not throw when the activity has already saved its state.
	 */
	public void hideDialog() {
		if (null != mDialogFragment) {
			mDialogFragment.dismissAllowingStateLoss();
			mDialogFragment = null;
		}

		if (null != mMessageDialogFragment) {
			mMessageDialogFragment.dismissAllowingStateLoss();
			mMessageDialogFragment = null;
		}
	}



	/**
	 * Sets the calling state directly without notifying listeners, recreates all DAOs, registers
	 * with the cloud and account managers, then starts an asynchronous contact load.
	 */
	public void init(int callingState) {
		AppLogger.logInfoFormat(TAG, "init(): old state = %s, new state = %s",
			getStringByCallingStateId(mCallingState), getStringByCallingStateId(callingState));
		mCallingState = callingState;

		mAccountDAO = new AccountDao(mContext);
		mRR2AccountDAO = new Rr2AccountDao(mContext);
		mR9AccountDAO = new R9AccountDao(mContext);
		mCreditDAO = new CreditDao(mContext);
		mR2BoxTransactionDAO = new R2BoxTransactionDAO(mContext);
		mInfoCenterDAO = new InfoCenterDao(mContext);
		mV2TreeNodeDAO = new V2TreeNodeDAO(mContext);

		// 註冊RubyCloud監聽
		RubyCloudManager.getInstance(mContext).registerRubyCloudListener(this);

		// 註冊RubyAccount監聽
		RubyAccountManager.getInstance(mContext).registerOnRubyAccountListener(this);

		loadContactListByDB();
	}

	/**
	 * Adds or updates a contact while keeping local data: cached state found by email is merged in
	 * first, the stored row found by uid decides whether it was a server import, and the write
	 * runs on BackgroundExecutor before a reload that reports to callback.
	 */
	public void insertOrUpdate(ContactShortcut contact, final NormalCallback callback) {
		AppLogger.logDebug(TAG, "insertOrUpdate()");

		if (contact == null) {
			AppLogger.logError(TAG, "contact should not be null");
			return;
		}

		Context context = ApplicationContextHelper.getInstance().getContext();
		boolean isNeedSupportName;

		// An existing cached contact keeps its read and unread times, group name, auto-delete
		// settings and last log time; its last log JSON is kept only when non-empty.
		final ContactShortcut storeContact = SwitchboardManager.getInstance()
				.getContactByMailFromMap(contact.getEmail());

		if (storeContact == null) {
			isNeedSupportName = true;
			// A new R9 support contact gets its username wrapped in the auto-added supported user
			// string; other new contacts keep theirs.
			if (contact.isTypeR9Support()) {
				contact.setUsername(context.getString(
						R.string.auto_added_supported_user_default_display_username,
						contact.getUsername()));
				AppLogger.logDebugIfEnabled(TAG, "insertOrUpdate: addRubyAccount = " +
						contact.getUsername());
			} else {
				contact.setUsername(contact.getUsername());
				AppLogger.logDebugIfEnabled(TAG, "insertOrUpdate: addRubyAccount = " +
						contact.getUsername());
			}

		} else {
			isNeedSupportName = false;
			contact.setLastHistoryReadTime(storeContact.getLastHistoryReadTime());
			contact.setLastHistoryUnReadTime(storeContact.getLastHistoryUnReadTime());
			contact.setGroupName(storeContact.getGroupName());
			contact.setAutoDeleteMsgEnable(storeContact.getAutoDeleteMsgEnable());
			contact.setAutoDeleteMsgTimestamp(storeContact.getAutoDeleteMsgTimestamp());
			if (!TextUtils.isEmpty(storeContact.getLastLagItemJsonString()))
				contact.setLastLagItemJsonString(storeContact.getLastLagItemJsonString());
			contact.setLastLogCreated(storeContact.getLastLogCreated());
		}
		AppLogger.logDebugIfEnabled(TAG, "insertOrUpdate: isNeedSupportName = " + isNeedSupportName);

		// The stored row is read on the calling thread from the table chosen by type. A row of
		// type 0 marks a server import: the write keeps type 0 and the stored username.
		final AccountItem origin;
		String uid = contact.getUid();
		if (contact.isTypeRR2()) {
			origin = mRR2AccountDAO.getByUid(uid);
		} else if (contact.isTypeR9Support()) {
			origin = mR9AccountDAO.getByUid(uid);
		} else {
			origin = mAccountDAO.findByUid(uid);
		}
		final boolean isImportByServer = origin != null && origin.getType() == 0;
		AppLogger.logDebugIfEnabled(TAG, "insertOrUpdate: isImportByServer = " + isImportByServer);

		BackgroundExecutor.getInstance().execute(new Runnable() {
			
			@Override
			public void run() {
				AccountItem item = new AccountItem(contact);
				AppLogger.logDebugFormatIfEnabled(TAG, "insertOrUpdate: AccountItem = %s", new Gson().toJson(item));
				if (isImportByServer)
					item.setType(0);
				item.setUid(contact.getUid());
				item.setDomainId(contact.getDomainId());
				// 1.匯入帳號，如果原先本別已經有了就是按照原有暱稱
				// 2.原先沒有，就是使用傳過來的
				if (isImportByServer) {
					item.setUsername(origin.getUsername());
				} else {
					if (isNeedSupportName) {
						item.setUsername(contact.getUsername());
					} else {
						item.setUsername(contact.getUsername());
						// An existing contact with R9 support type 1 also keeps the stored
						// username instead of the incoming one.
						if (contact.getR9SupportType() == 1) {
							item.setUsername(origin.getUsername());
						}
					}
				}
				AppLogger.logDebugIfEnabled(TAG, "insertOrUpdate: AccountItem = " +
						new Gson().toJson(item));
				// Upserts into the table matching the type, then reloads with the callback.
				if (contact.isTypeRR2()) {
					mRR2AccountDAO.insertOrUpdate(item);
				} else if (contact.isTypeR9Support()) {
					mR9AccountDAO.insertOrUpdate(item);
				} else {
					mAccountDAO.insertOrUpdate(item);
				}
				loadContactListByDB(callback);
			}
		});
	}

	/**
	 * Upserts an RR2 contact keyed by its RR2 uid with the photo bitmap string blanked, then
	 * reloads with the callback.
	 */
	public void insertOrUpdateByRR2Uid(ContactShortcut contact, final NormalCallback callback) {
		AppLogger.logDebug(TAG, "insertOrUpdateByRR2Uid()");

		if (contact == null) {
			AppLogger.logError(TAG, "contact should not be null");
			return;
		}

		BackgroundExecutor.getInstance().execute(new Runnable() {

			@Override
			public void run() {
				AccountItem item = new AccountItem(contact);
				item.setUid(contact.getUid());
				item.setDomainId(contact.getDomainId());
				item.setUsername(contact.getUsername());
				item.setPhotoBitmapString("");
				mRR2AccountDAO.insertOrUpdateByRr2Uid(item);

				loadContactListByDB(callback);
			}
		});
	}

	/**
	 * Invites a contact by email: empty or invalid addresses, the user's own address and already
	 * cached emails are refused; otherwise the account is resolved and stored under an invitation
	 * display name.
	 */
	public void inviteVipContact(String email) {
		AppLogger.logDebug(TAG, "inviteVipContact()");
		AppLogger.logDebugFormatIfEnabled(TAG, "inviteVipContact: email = %s", email);

		String username = FileUtils.getLocalPart(email);
		if (TextUtils.isEmpty(username) || TextUtils.isEmpty(email)) {
			AppLogger.logError(TAG, "inviteVipContact: username and email should not be null");
			return;
		}
			AppLogger.logInfo(TAG, "inviteVipContact: Add contact");
			ContactShortcut signUpContact = SharedPrefManager.getInstance().loadSignUpContact();
			if (signUpContact != null) {
				String signUpEmail = signUpContact.getEmail();
				// Inviting the signed-up email itself is refused; the comparison is exact.
				if (signUpEmail != null && signUpEmail.equals(email)) {
					AppLogger.logError(TAG, "Failed to add yourself");
					return;
				}
			}

			
			// 下面這幾行是先在本地檢查聯絡人是否已經存在，已存在就不讓他再次申請
			boolean bExistInList = getInstance().getContactByMailFromMap(email) != null;
			if (bExistInList) {
				AppLogger.logDebugFormat(TAG, "bExistInList = %b", bExistInList);
				return;
			}

			boolean bEmailValid = FileUtils.isValidEmail(email);
			if (!bEmailValid) {
				AppLogger.logDebugFormat(TAG, "bEmailValid = %b", bEmailValid);
				return;
			}

			// For an address outside the user's own domain the full email becomes the display name
			// instead of its local part.
			if (!signUpContact.isSameDomain(email) && username.equalsIgnoreCase(
					FileUtils.getLocalPart(email))) {
				username = email;
			}
			Context context = ApplicationContextHelper.getInstance().getContext();
			// Type 1 placeholder; addRubyAccount resolves it and addContact stores it. The add
			// request goes out only if the resolved contact still has type 1.
			final ContactShortcut contact = new ContactShortcut(1, "-1", "0",
				context.getString(
					R.string.request_add_vip_invitation_firend_default_display_username, username),
				"", email, "", "", false,
				"" , "");
			RubyCloudManager.getInstance().addRubyAccount(contact, new OnRubyAccountCallback() {
				
				@Override
				public void onSucceeded(ContactShortcut contact) {
                    AppLogger.logInfo(TAG, "inviteVipContact: addRubyAccount: onSucceeded()");
					FabricEvents.logInviteVipContact();
					if (contact != null) {
						addContact(contact, new OnAddContactRequestCallback() {

							@Override
							public void onInviteContact(ContactShortcut contact) {
								if (contact.getType() == 1) {
									AppLogger.logDebug(TAG, "inviteVipContact: ADD_REQUEST");
									RubyAccountManager.getInstance().sendAddVoipCommand(true, 1,
											contact.getUsername(), contact.getSipAccount(), contact.getEmail());
								}
							}
						});
						
					} else {
						AppLogger.logError(TAG, "inviteVipContact: contact is null");
					}
				}
				
				@Override
				public void onNotFound() {
                    AppLogger.logWarn(TAG, "inviteVipContact: addRubyAccount: onNotFound()");
				}
				
				@Override
				public void onFailed(RestfulError error) {
                    AppLogger.logError(TAG, "inviteVipContact: addRubyAccount: onFailed()");
				}
			});
	}


	/**
	 * Reads the stored row synchronously from the table matching the type, so the answer reflects
	 * the database, not the cache. A null contact, empty uid or missing row all give false.
	 */
	public boolean isContactAutoDelete(ContactShortcut contact) {
		AppLogger.logDebug(TAG, "isContactAutoDelete()");

		if (contact == null) {
			AppLogger.logDebug(TAG, "isContactAutoDelete: contact is null");
			return false;
		}

		String updateUid = contact.getUid();
		if (TextUtils.isEmpty(updateUid)) {
			AppLogger.logError(TAG, "isContactAutoDelete: updateUid should not be empty");
			return false;
		}

		AccountItem item = null;
		if (contact.isTypeRR2()) {
			item = mRR2AccountDAO.getByUid(updateUid);
		} else if (contact.isTypeR9Support()) {
			item = mR9AccountDAO.getByUid(updateUid);
		} else {
			item = mAccountDAO.findByUid(updateUid);
		}

		if (item == null) {
			AppLogger.logDebug(TAG, "isContactAutoDelete: item is null");
			return false;
		}

		return item.getAutoDeleteMsgEnable();
	}


	/**
	 * Two-step test on the group map: a key containing target_email as a substring, and a hash in
	 * its list equal to hash ignoring case. A key that merely contains target_email inside a
	 * longer string also counts.
	 */
	public boolean isContainHashX3Group(String target_email, final String hash) {
		SharedPrefManager mgr = SharedPrefManager.getInstance();
		Map<String, String[]> map = mgr.getStringArrayMapFromSharedPreferences(
				"pref_x3_group_info",
				"key_file_x3_group_info_list");
		if (map != null) {
			for (Map.Entry<String, String[]> entry : map.entrySet()) {
				String key_email = entry.getKey().toString();
				String[] value_hash = entry.getValue();
				if (!TextUtils.isEmpty(key_email) && key_email.contains(target_email)) {
					AppLogger.logDebugFormatIfEnabled(TAG,
							"getContainHashX3Group: target_email = %s, value = %d",
							target_email, value_hash.length);
					for (String x3_hash : value_hash) {
						if (hash.equalsIgnoreCase(x3_hash)) {
							AppLogger.logDebugFormatIfEnabled(TAG,
									"getContainHashX3Group: hasX3FileHash target_email = %s, value = %d",
									target_email, value_hash.length);
							return true;
						}
					}
				}
			}
		}
		return false;
	}


	/**
	 * True when a group whose key contains da_bao lists a hash whose stored file info names the
	 * signed-up user's email among its targets, ignoring case. Each hash costs a full scan of the
	 * hash info map through getX3FileInfoByHash.
	 */
	public boolean isContainSharedHashX3Group(String da_bao) {
		SharedPrefManager mgr = SharedPrefManager.getInstance();
		Map<String, String[]> map = mgr.getStringArrayMapFromSharedPreferences(
				"pref_x3_group_info",
				"key_file_x3_group_info_list");
		if (map != null) {
			for (Map.Entry<String, String[]> entry : map.entrySet()) {
				String key_email = entry.getKey().toString();
				String[] value_hash = entry.getValue();
				if (!TextUtils.isEmpty(key_email) && key_email.contains(da_bao)) {
					if (value_hash != null && value_hash.length > 0) {
						for (String x3_hash : value_hash) {
							S3P2PFileInfo info = getX3FileInfoByHash(x3_hash);
							if (info != null && info.target_emails != null) {
								for (String email : info.target_emails) {
									// 这是发给我的包裹
									if (email.equalsIgnoreCase(FileUtils.loadSignUpContactOrNull().getEmail())) {
										AppLogger.logDebugFormatIfEnabled(TAG,
												"isContainSharedHashX3Group: email = %s, value = %d",
												email, value_hash.length);
										return true;
									}
								}
							}
						}
					}
				}
			}
		}
		return false;
	}


	/**
	 * Reads the fake-mode flag from preferences on every call; the contact picker uses it to block
	 * calls.
	 */
	public boolean isFakeMode() {
		return mSharedPrefManager.loadIsFakeMode();
	}

	
	/**
	 * Case-insensitive key lookup in the R9 support import list; only presence counts.
	 */
	public boolean isImportListR9Support(String email) {
		SharedPrefManager mgr = SharedPrefManager.getInstance();
		Map<String, String> map = mgr.getStringMapFromSharedPreferences(
				"pref_contacts_import",
				"key_r9_support_import_list");
		if (map != null) {
			for (Map.Entry<String, String> entry : map.entrySet()) {
				String key_email = entry.getKey().toString();
				String value_email = entry.getValue();
				if (!TextUtils.isEmpty(key_email) && key_email.equalsIgnoreCase(email)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Uses only the non-RR2 uid map. A log at least as new as the contact's last log counts as
	 * unread, equal timestamps included.
	 */
	public boolean isLastLogUnRead(LogItem logItem) {
		AppLogger.logDebug(TAG, "isLastLogUnRead()");

		ContactShortcut contact = getContactFromMap(logItem.getTargetId());
		if (contact == null) {
			AppLogger.logError(TAG, "isLastLogUnRead(): contact is null");
			return false;
		}

		if (logItem.getCreatedDatetime() >= contact.getLastLogCreated()) {
            AppLogger.logDebugIfEnabled(TAG, "logItem.getCreatedDatetime() > contact.getLastLogCreated()");
			return true;
		}

		return false;
	}


	/**
	 * Parses the stored info for the hash and compares its type with "primary" ignoring case; an
	 * unknown hash gives false.
	 */
	public boolean isPrimaryX3FileInfoByHash(String hash) {
		SharedPrefManager mgr = SharedPrefManager.getInstance();
		Map<String, String> map = mgr.getStringMapFromSharedPreferences(
				"pref_x3_hash_file_info",
				"key_file_x3_hash_info_list_all");
		if (map != null) {
			for (Map.Entry<String, String> entry : map.entrySet()) {
				String key_hash = entry.getKey().toString();
				String value_signed_hash_array_list_json_string = entry.getValue();

				if (!TextUtils.isEmpty(key_hash) && key_hash.equalsIgnoreCase(hash)) {
					Gson gson = new Gson();
					S3P2PFileInfo info = gson.fromJson(
							value_signed_hash_array_list_json_string, S3P2PFileInfo.class);

					String p2p_file_info_type = info.type;
					return "primary".equalsIgnoreCase(p2p_file_info_type);
				}

			}
		}
		return false;
	}


	/**
	 * Reload without a callback; listeners are still notified of the new list.
	 */
	public void loadContactListByDB() {
        loadContactListByDB(null);
    }


	/**
	 * Empties the cache at once on the calling thread, refills it from the database on
	 * BackgroundExecutor and calls callback.onSucceeded there, also for an empty table. A contact
	 * rebuild through clearContactData also empties this list.
	 */
	public void loadCreditDAOcreditItemList(final NormalCallback callback) {
		AppLogger.logDebug(TAG, "loadCreditHistoryList()");
		
		mCreditItemList.clear();
		BackgroundExecutor.getInstance().execute(new Runnable() {
			
			@Override
			public void run() {
				List<CreditItem> crefitItemList = mCreditDAO.getAll();
				int creditRowSize = 0;
				if (crefitItemList != null) {
					AppLogger.logDebugFormat(TAG,
						"loadCreditHistoryList: crefitItemList.size = %d",
						crefitItemList.size());
					creditRowSize = crefitItemList.size();
				}
				AppLogger.logDebugFormat(TAG,
					"loadCreditHistoryList: creditRowSize = %d", creditRowSize);
				if (creditRowSize > 0) {
					CreditItem[] creditItemArray = new CreditItem[creditRowSize];
					
					if (crefitItemList != null) {
						mCreditItemList.addAll(crefitItemList);
					}
				}
				callback.onSucceeded();
			}
		});
	}


	/**
	 * Same clear-then-refill pattern for the info center cache; premium listeners are told after
	 * the callback.
	 */
	public void loadInfoCenterDAOList(final NormalCallback callback) {
		AppLogger.logDebug(TAG, "loadInfoCenterDAOList()");

		mInfoCenterList.clear();
		BackgroundExecutor.getInstance().execute(new Runnable() {

			@Override
			public void run() {
				List<R2BoxAuthItem> itemList = mInfoCenterDAO.getAll();
				int itemRowSize = 0;
				if (itemList != null) {
					AppLogger.logDebugFormat(TAG,
							"loadInfoCenterDAOList: itemList.size = %d",
							itemList.size());
					itemRowSize = itemList.size();
				}
				AppLogger.logDebugFormat(TAG,
						"loadInfoCenterDAOList: itemRowSize = %d", itemRowSize);
				if (itemRowSize > 0) {
					R2BoxAuthItem[] infoItemArray = new R2BoxAuthItem[itemRowSize];

					if (itemList != null) {
						mInfoCenterList.addAll(itemList);
					}
				}
				callback.onSucceeded();
				onNotifyUpdateInfoCenterList();
			}
		});
	}

	/**
	 * Loads root nodes for my_level and keeps those with a negative parentId. A non-empty query
	 * result reports success even when no node passes, delivering an empty list; a null or empty
	 * result reports onFail. The callback runs on the background thread.
	 */
	public void loadInvitedV2TreeNodeDAOList(final int my_level, final V2TreeNodeCallBack callback) {
		AppLogger.logDebug(TAG, "loadInvitedV2TreeNodeDAOList(), level = " + my_level);

		mV2TreeNodeIteminvitedList.clear();
		BackgroundExecutor.getInstance().execute(new Runnable() {

			@Override
			public void run() {
				List<V2TreeNodeItem> itemList = mV2TreeNodeDAO.getAllRootNodes(my_level);
				if (itemList != null) {
					AppLogger.logDebugFormat(TAG,
							"loadInvitedV2TreeNodeDAOList: itemList.size = %d, level = %d",
							itemList.size(), my_level);
					if (itemList.size() > 0 && itemList != null) {
						for (V2TreeNodeItem item : itemList) {
							if (item.parentId < 0) {
								mV2TreeNodeIteminvitedList.add(item);
							}
						}
						callback.onSucceeded(mV2TreeNodeIteminvitedList);
						onNotifyUpdateV2TreeNodeList();
					} else {
						callback.onFail();
					}
				} else {
					callback.onFail();
				}
			}
		});
	}

	/**
	 * Same clear-then-refill pattern for R2Box transactions; premium listeners are told after the
	 * callback.
	 */
	public void loadR2BoxTransactionDAOList(final NormalCallback callback) {
		AppLogger.logDebug(TAG, "loadR2BoxTransactionDAOList()");

		mR2BoxTransactionItemList.clear();
		BackgroundExecutor.getInstance().execute(new Runnable() {

			@Override
			public void run() {
				List<R2BoxTransactionItem> itemList = mR2BoxTransactionDAO.getAll();
				int itemRowSize = 0;
				if (itemList != null) {
					AppLogger.logDebugFormat(TAG,
							"loadR2BoxTransactionDAOList: itemList.size = %d",
							itemList.size());
					itemRowSize = itemList.size();
				}
				AppLogger.logDebugFormat(TAG,
						"loadR2BoxTransactionDAOList: itemRowSize = %d", itemRowSize);
				if (itemRowSize > 0) {
					R2BoxTransactionItem[] r2BoxTransactionItemArray = new R2BoxTransactionItem[itemRowSize];

					if (itemList != null) {
						mR2BoxTransactionItemList.addAll(itemList);
					}
				}
				callback.onSucceeded();
				onNotifyUpdateR2BoxTransactionList();
			}
		});
	}


    /**
     * Rebuilds the contact cache from the plain account table only, so RR2 and R9 contacts drop
     * out of the cache until the next loadContactListByDB, and type 9 rows are not skipped here.
     */
    public void loadR2DropContactList(final NormalCallback callback) {
        DebugLog.logDebug(TAG, "loadR2DropContactList()");

        BackgroundExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                List<AccountItem> accountItemList = mAccountDAO.getAllByValidType();

                int accountSize = 0;
                if (accountItemList != null) {
                    DebugLog.logDebugFormatIfEnabled(TAG,
                            "loadR2DropContactList: accountItemList.size = %d", accountItemList.size());
                    accountSize = accountItemList.size();
                }
                DebugLog.logDebugFormatIfEnabled(TAG,
                        "loadR2DropContactList: accountSize = %d", accountSize);

                ContactShortcut[] contactShortcuts = null;
                if (accountSize > 0) {
                    contactShortcuts = new ContactShortcut[accountSize];
                    if (accountItemList != null) {
                        for (int i = 0, len = accountItemList.size(); i < len; i++) {
                            AccountItem accountItem = accountItemList.get(i);
                            contactShortcuts[i] = new ContactShortcut(accountItem);
                        }
                    }
                }

                initContactList(contactShortcuts, callback);
            }
        });
    }

    /**
     * Clears only the requested level on the calling thread, loads it in the background and hands
     * the same cached list object to onSucceeded. A level outside 1 to 5 clears nothing and
     * reports onFail; an empty or null result also reports onFail and leaves that level empty.
     */
    public void loadV2TreeNodeDAOList(final int level, final V2TreeNodeCallBack callback) {
        DebugLog.logDebug(TAG, "loadV2TreeNodeDAOList(), level = " + level);

        if (level == 1) {
            mV2TreeNodeItemRootList.clear();
        }
        if (level == 2) {
            mV2TreeNodeItemLevelListPurple.clear();
        }
        if (level == 3) {
            mV2TreeNodeItemLevelListBlue.clear();
        }
        if (level == 4) {
            mV2TreeNodeItemLevelListGreen.clear();
        }
        if (level == 5) {
            mV2TreeNodeItemLevelListWhite.clear();
        }

        BackgroundExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                List<V2TreeNodeItem> itemList = mV2TreeNodeDAO.getAllByLevel(level);

                int itemSize = 0;
                if (itemList != null) {
                    DebugLog.logDebugFormatIfEnabled(TAG,
                            "loadV2TreeNodeDAOList: itemList.size = %d, level = %d", itemList.size(), level);
                    itemSize = itemList.size();
                }

                if (itemSize > 0) {
                    V2TreeNodeItem[] itemShortcuts = new V2TreeNodeItem[itemSize];
                    if (itemList != null) {
                        if (level == 1) {
                            mV2TreeNodeItemRootList.addAll(itemList);
                            callback.onSucceeded(mV2TreeNodeItemRootList);
                        } else if (level == 2) {
                            mV2TreeNodeItemLevelListPurple.addAll(itemList);
                            callback.onSucceeded(mV2TreeNodeItemLevelListPurple);
                        } else if (level == 3) {
                            mV2TreeNodeItemLevelListBlue.addAll(itemList);
                            callback.onSucceeded(mV2TreeNodeItemLevelListBlue);
                        } else if (level == 4) {
                            mV2TreeNodeItemLevelListGreen.addAll(itemList);
                            callback.onSucceeded(mV2TreeNodeItemLevelListGreen);
                        } else if (level == 5) {
                            mV2TreeNodeItemLevelListWhite.addAll(itemList);
                            callback.onSucceeded(mV2TreeNodeItemLevelListWhite);
                        } else {
                            callback.onFail();
                        }
                        onNotifyUpdateV2TreeNodeList();
                        return;
                    }
                }
                callback.onFail();
            }
        });
    }

    /**
     * Runs on an approve callback from RubyAccountManager: the account is resolved through
     * addRubyAccount as type 2 and stored as new, or as an update that keeps the local username
     * when the email is already cached. Two seconds later a contact and group backup starts, but
     * only when the stored wallet info has a V2 address.
     */
    @Override
    public void onAddAccountApprove(String accountUsername, String accountMail) {
        DebugLog.logInfo(TAG, "onAddAccountApprove()");

        if (TextUtils.isEmpty(accountUsername) || TextUtils.isEmpty(accountMail)) {
            DebugLog.logWarn(TAG, "argument should not be null");
        } else {
            DebugLog.logSensitiveFormat(TAG,
                    "onAddAccountApprove: account username = %s, mail = %s", accountUsername, accountMail);

            // the contact to add
            final ContactShortcut contactToAdd = new ContactShortcut(
                    2,
                    "-1",
                    "0",
                    accountUsername,
                    "",
                    accountMail,
                    "", "",
                    false, "", "");

            // add account to cloud
            RubyCloudManager.getInstance().addRubyAccount(contactToAdd, new OnRubyAccountCallback () {
                @Override
                public void onFailed(RestfulError error) {
                    DebugLog.logError(TAG, "onAddAccountApprove: addRubyAccount: onFailed()");
                }

                @Override
                public void onNotFound() {
                    DebugLog.logWarn(TAG, "onAddAccountApprove: addRubyAccount: onNotFound()");
                }

                @Override
                public void onSucceeded(ContactShortcut responseContact) {
                    DebugLog.logInfo(TAG, "onAddAccountApprove: addRubyAccount: onSucceeded()");

                    if (responseContact != null) {
                        // add or update contact
                        ContactShortcut existedContact = getContactByMailFromMap(accountMail);
                        if (existedContact == null) {
                            DebugLog.logDebug(TAG, "add contact");
                            addContact(responseContact, null);
                        } else {
                            DebugLog.logDebug(TAG, "update contact");
                            responseContact.setUsername(existedContact.getUsername());
                            updateContact(responseContact, true);
                        }

                        NotificationHelper.updateServiceNotificationIfOobe();

                        // new Handler() binds to the looper of the thread running onSucceeded; the
                        // backup reads mContactList when the 2000 ms delay expires.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                String walletInfoJsonStr = SharedPrefManager.getInstance().getMelreZaInfo();
                                HDWalletInfo hdWalletInfo = new Gson().fromJson(walletInfoJsonStr, HDWalletInfo.class);

                                if (hdWalletInfo != null && hdWalletInfo.hasV2Address()) {
                                    SwitchboardManager.getInstance().backUpContactAndGroupToS3File();
                                }
                            }
                        }, 2000);
                    } else {
                        DebugLog.logError(TAG, "contact is null");
                    }
                }
            });
        }
    }

    /**
     * Only forwards the failure to switchboard listeners; no contact data changes.
     */
    @Override
    public void onAddAccountApproveAckFail(String accountUsername, String accountMail) {
        DebugLog.logInfo(TAG, "onAddAccountApproveAckFail()");
        synchronized (mOnSwitchboardListeners) {
            for (OnSwitchboardListener listener : mOnSwitchboardListeners) {
                listener.onNotifyAddAccountApproveFail();
            }
        }
    }

    /**
     * Marks the cached contact with type 3 and saves it without a full reload; an email not in the
     * cache is ignored.
     */
    @Override
    public void onAddAccountBeRejected(String accountUsername, String accountMail) {
        DebugLog.logInfo(TAG, "onAddAccountBeRejected()");

        if (TextUtils.isEmpty(accountUsername) || TextUtils.isEmpty(accountMail)) {
            DebugLog.logWarn(TAG, "argument should not be null");
        } else {
            DebugLog.logSensitiveFormat(TAG,
                    "onAddAccountBeRejected: account username = %s, mail = %s", accountUsername, accountMail);

            final ContactShortcut existedContact = getContactByMailFromMap(accountMail);
            if (existedContact != null) {
                existedContact.setType(3);
                DebugLog.logDebug(TAG, "update contact");
                updateContact(existedContact, false);
            }
        }
    }

    /**
     * Handles a request from another account: a type 6 placeholder is resolved through
     * addRubyAccount and stored as type 6, as new or as an update that keeps the local username.
     */
    @Override
    public void onAddAccountBeRequested(String accountUsername, String accountMail, String groupName) {
        DebugLog.logInfo(TAG, "onAddAccountBeRequested()");

        if (TextUtils.isEmpty(accountUsername) ||
                TextUtils.isEmpty(accountMail)) {
            DebugLog.logWarn(TAG, "argument should not be null");
        } else {
            DebugLog.logSensitiveFormat(TAG,
                    "onAddAccountBeRequested: account username = %s, mail = %s", accountUsername, accountMail);

            // the contact to add
            final ContactShortcut contactToAdd = new ContactShortcut(
                    6,
                    "-1",
                    "0",
                    accountUsername,
                    "",
                    accountMail,
                    "", "",
                    false, "", "");

            // The group name is attached only when the requester's username contains the
            // invitation prefix string.
            if (accountUsername.contains(ApplicationContextHelper.getInstance().getContext().getString(R.string.request_add_vip_invitation_firend_default_display_username_check_prefix))) {
                contactToAdd.setGroupName(groupName);
            }

            // add account to cloud
            RubyCloudManager.getInstance().addRubyAccount(contactToAdd, new OnRubyAccountCallback () {
                @Override
                public void onFailed(RestfulError error) {
                    DebugLog.logError(TAG, "onAddAccountBeRequested: addRubyAccount: onFailed()");
                }

                @Override
                public void onNotFound() {
                    DebugLog.logWarn(TAG, "onAddAccountBeRequested: addRubyAccount: onNotFound()");
                }

                @Override
                public void onSucceeded(ContactShortcut responseContact) {
                    DebugLog.logInfo(TAG, "onAddAccountBeRequested: addRubyAccount: onSucceeded()");
                    ContactShortcut signUpContactShortcut = SharedPrefManager.getInstance().loadSignUpContact();

                    if (responseContact != null) {
                        // contacts from another domain are shown by their mail
                        if (signUpContactShortcut != null && !signUpContactShortcut.isSameDomain(accountMail)) {
                            responseContact.setUsername(accountMail);
                            if (accountUsername.contains(mContext.getString(R.string.request_add_vip_invitation_firend_default_display_username_check_prefix))) {
                                responseContact.setUsername(mContext.getString(R.string.request_add_vip_invitation_firend_default_display_username, accountMail));
                            }
                        }

                        ContactShortcut existedContact = getContactByMailFromMap(accountMail);
                        if (existedContact == null) {
                            DebugLog.logDebug(TAG, "onAddAccountBeRequested add contact");
                            responseContact.setType(6);
                            addContact(responseContact, null);
                        } else {
                            DebugLog.logDebug(TAG, "onAddAccountBeRequested update contact");
                            responseContact.setUsername(existedContact.getUsername());
                            responseContact.setType(6);
                            updateContact(responseContact, true);
                        }
                    } else {
                        DebugLog.logError(TAG, "contact is null");
                    }
                }
            });
        }
    }

    /**
     * Sets type 3 on the cached object, then deletes the contact from its table, cache and logs,
     * and refreshes the service notification.
     */
    @Override
    public void onAddAccountReject(String accountUsername, String accountMail) {
        DebugLog.logInfo(TAG, "onAddAccountReject()");

        if (TextUtils.isEmpty(accountUsername) || TextUtils.isEmpty(accountMail)) {
            DebugLog.logWarn(TAG, "argument should not be null");
        } else {
            DebugLog.logSensitiveFormat(TAG,
                    "onAddAccountReject: account username = %s, mail = %s", accountUsername, accountMail);

            // delete the contact
            ContactShortcut existedContact = getContactByMailFromMap(accountMail);
            if (existedContact != null) {
                existedContact.setType(3);
                DebugLog.logDebug(TAG, "delete contact");
                deleteContact(existedContact);

                NotificationHelper.updateServiceNotificationIfOobe();
            }

        }
    }

    /**
     * Moves the call into talk state after validation; each failed check ends the call through
     * VoipService.
     */
    public void onNotifyCallAnswered(VoipCall call, boolean bCaller) {
        DebugLog.logDebugFormat(TAG, "onNotifyCallAnswered(): bCaller = %b", bCaller);

        if (call == null) {
            DebugLog.logError(TAG, "onNotifyCallAnswered: call should not be null");
            stopVoipCall();
            return;
        }

        // bCaller picks the from number, otherwise the to number; an empty one ends the call.
        String voipAccount = bCaller ? call.getFromNumber() : call.getToNumber();
        if (TextUtils.isEmpty(voipAccount)) {
            DebugLog.logError(TAG, "onCallAnswered: voipAccount should not be empty");
            stopVoipCall();
            return;
        }
        DebugLog.logSensitiveFormat(TAG, "onCallAnswered: voipAccount = %s", voipAccount);

        final boolean bOOBECompleted = RubyCloudManager.getInstance(mContext).isOOBECompleted();
        if (!bOOBECompleted) {
            DebugLog.logError(TAG, "onNotifyCallAnswered(): No Authentication.");
            stopVoipCall();
            return;
        }

        // Placeholder for the other side: the account without domain as username and the full
        // account as sip account; the setter below makes it the calling contact.
        ContactShortcut contactWithVoipAccount = new ContactShortcut(
                1,
                "-1",
                "0",
                WalletUtils.getVoipWithoutDomain(voipAccount),
                voipAccount,
                "", "", "",
                true, "", "");

        // Clearing first means no contact from a previous call survives into this one.
        resetContactInfo();
        if (bCaller) {
            setMakeCallContact(contactWithVoipAccount);
        } else {
            setRingContact(contactWithVoipAccount);

            // When bCaller is false the audio mode is switched here; onNotifyOutgoingCall does it
            // for outgoing calls.
            AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        }
        // Entering state 3 starts the duration tick and snapshots speaker and mute; see
        // setCallingState.
        setCallingState(3);

        // The log, if any, is marked read (status 0 becomes 1) and its content set to "answered";
        // onNotifyCallEnded later swaps that marker for the duration.
        if (mCallLogItem != null) {
            if (mCallLogItem.getReadStatus() == 0) {
                mCallLogItem.setReadStatus(1);
            }

            mCallLogItem.setContent("answered");
            RubyLogManager.getInstance(mContext).updateLogItem(mCallLogItem, null);
        }

        // The notification gets the cached contact whose email equals the same number; it is null
        // when none matches.
        ContactShortcut maybeCallContact;
        if (bCaller) {
            maybeCallContact = getContactByMailFromMap(call.getFromNumber());
        } else {
            maybeCallContact = getContactByMailFromMap(call.getToNumber());
        }
        NotificationHelper.getInstance().onNotifyCallAnsweredOnR2Service(bCaller, maybeCallContact);

        // getCallingContact returns the placeholder just stored, so the incoming screen receives
        // it rather than a cached contact.
        showIncomingActivity(getCallingContact());
    }

    /**
     * Finishes a call in a fixed order: audio back to MODE_NORMAL, pending event dropped, call log
     * finalized and released, end reason resolved, state set to 0, call contacts reset, dialogs
     * dismissed, audio focus abandoned. Only a known end reason goes on to work out the direction
     * and hand a VoipCallEvent to VoipCallEventManager.
     */
    public void onNotifyCallEnded(VoipCall call, boolean bCaller) {
        DebugLog.logDebugFormat(TAG, "onNotifyCallEnded(): bCaller = %b", bCaller);

        if (call == null) {
            DebugLog.logError(TAG, "onNotifyCallEnded: call should not be null");
            return;
        }

        // Same number choice as onNotifyCallAnswered: the from number when bCaller is true, the to
        // number otherwise.
        String voipAccount = bCaller ? call.getFromNumber() : call.getToNumber();
        if (TextUtils.isEmpty(voipAccount)) {
            DebugLog.logError(TAG, "voipAccount should not be empty");
            return;
        }
        DebugLog.logSensitiveFormat(TAG, "onCallEnded: voipAccount = %s", voipAccount);

        AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        audioManager.setMode(AudioManager.MODE_NORMAL);

        clearVoipCallEvent();

        ContactShortcut contactWithVoipAccount = new ContactShortcut(
                1,
                "-1",
                "0",
                WalletUtils.getVoipWithoutDomain(voipAccount),
                voipAccount,
                "", "", "",
                true, "", "");

        // The lookup result is only logged; the placeholder feeds the end reason text below.
        ContactShortcut contactDupWithName = getContactFromMap(contactWithVoipAccount);
        if (contactDupWithName != null) {
            DebugLog.logInfoFormatIfEnabled(TAG,
                    "In Map: user name = %s, sip account = %s", contactDupWithName.getUsername(), contactDupWithName.getSipAccount());
        } else {
            DebugLog.logInfoFormatIfEnabled(TAG,
                    "No in Map: user name = %s, sip account = %s", contactWithVoipAccount.getUsername(), contactWithVoipAccount.getSipAccount());
        }

        if (mCallLogItem != null) {
            if (mCallLogItem.getContent().equals("answered")) {
                // The content changes from "answered" to the duration in whole seconds as of the
                // last tick.
                mCallLogItem.setContent(String.valueOf(getCallDuration()));
                RubyLogManager.getInstance(mContext).updateLogItem(mCallLogItem, null);
            } else {
                // For a call never answered the state decides the log: 12 marks it 7 when the
                // subtype is "call in" and 8 otherwise; 13 and 21 both mark it 9. Each of these is
                // saved at once.
                if (call.getState() == 12) {
                    if ("call in".equalsIgnoreCase(mCallLogItem.getSubtype())) {
                        mCallLogItem.setReadStatus(7);

                        DebugLog.logDebugIfEnabled(TAG, "LogItem.LOG_SUB_TYPE_CALL_IN");

                        // creation time in seconds, 10 s ahead
                        long lastMissCallTimeInMs = System.currentTimeMillis() / 1000 + 10;
                        SharedPrefManager.getInstance(mContext).saveLastMissCallCreateTime(lastMissCallTimeInMs);
                    } else {
                        mCallLogItem.setReadStatus(8);
                    }
                    RubyLogManager.getInstance(mContext).updateLogItem(mCallLogItem, null);
                } else if (call.getState() == 13) {
                    mCallLogItem.setReadStatus(9);
                    RubyLogManager.getInstance(mContext).updateLogItem(mCallLogItem, null);
                } else if (call.getState() == 21) {
                    mCallLogItem.setReadStatus(9);
                    RubyLogManager.getInstance(mContext).updateLogItem(mCallLogItem, null);

                } else {
                    // Other states, except 14, move the missed-call watermark to 10 s past either
                    // the log's creation time or, for states 11, 9 and 19, the current time.
                    // Example: a log created at 50000 ms saves 60. The log then becomes the
                    // contact's last log without a status change.
                    if (call.getState() != 14) {
                        DebugLog.logDebugIfEnabled(TAG, "call.getResult() != END_NETWORK_ERROR");
                        if (call.getState() != 11 && call.getState() != 9
                                && call.getState() != 19 && call.getState() != 14) {
                            DebugLog.logDebugIfEnabled(TAG, "NOT END_R2_DISCONNECT || END_RING_TIMEOUT");
                            SharedPrefManager.getInstance(mContext).saveLastMissCallCreateTime(mCallLogItem.getCreatedDatetime() / 1000 + 10);
                        } else {
                            DebugLog.logDebugIfEnabled(TAG, "END_R2_DISCONNECT || END_RING_TIMEOUT");
                            long lastMissCallTimeInMs = System.currentTimeMillis() / 1000 + 10;
                            SharedPrefManager.getInstance(mContext).saveLastMissCallCreateTime(lastMissCallTimeInMs);
                        }
                    }
                    setLastLogToContact(mCallLogItem);
                }
            }
            DebugLog.logDebug(TAG, "Set CallLogItem as null");
            // Dropping the reference lets updateEndCallLog see that no log exists for the next
            // call.
            mCallLogItem = null;
        }

        int endReason = getVoipCallEndReason(call);
        DebugLog.logErrorFormat(TAG, "onCallEnded(): endReason = %d", endReason);
        setEndCallReason(VoipCallEvent.getEndReasonString(mContext, endReason, contactWithVoipAccount));
        // State 0 is set after the log used getCallDuration; it stops the tick loop, restores
        // toggled speaker or mute, and tells listeners.
        setCallingState(0);
        resetContactInfo();
        hideDialog();

        NotificationHelper.updateServiceNotificationIfOobe();

        try {
            audioManager.abandonAudioFocus(null);
        } catch (Exception e) {
            // nothing
        }

        // Unknown end states stop here, after all cleanup, so no end event is raised.
        if (endReason == -1) {
            return;
        }

        // Direction comes from the signed-up user's sip account: equal to the to number keeps
        // "call_outgoing" with the user as fromContact; equal to the from number flips to
        // "call_incoming" with the user as toContact. With no match or no signed-up contact the
        // raw numbers are reported with null contacts.
        String callFrom = call.getToNumber();
        String callTo = call.getFromNumber();
        String voipEvent = "call_outgoing";
        ContactShortcut fromContact = null;
        ContactShortcut toContact = null;

        ContactShortcut loginContact = mSharedPrefManager.loadSignUpContact();
        if (loginContact != null) {
            if (loginContact.getSipAccount().equals(call.getToNumber())) {
                callFrom = loginContact.getUsername();

                ContactShortcut contact = getContactBySipAccountFromMap(call.getFromNumber());
                if (contact != null) {
                    callTo = contact.getUsername();
                }
                fromContact = loginContact;
                toContact = contact;
            } else if (loginContact.getSipAccount().equals(call.getFromNumber())) {
                callTo = loginContact.getUsername();

                ContactShortcut contact = getContactBySipAccountFromMap(call.getToNumber());
                if (contact != null) {
                    callFrom = contact.getUsername();
                }
                voipEvent = "call_incoming";
                fromContact = contact;
                toContact = loginContact;
            }
        }

        DebugLog.logSensitiveFormat(TAG,
                "onCallEnded: callFrom = %s, callTo = %s, voipEvent = %s", callFrom, callTo, voipEvent);

        VoipCallEventManager.getInstance(mContext).onReceiveVoipCallEvent(
                new VoipCallEvent(callFrom, callTo,
                        voipEvent,
                        endReason,
                        fromContact,
                        toContact));
    }


    /**
     * Only logs; registration commands cause no state change here.
     */
    @Override
    public void onVoipRubyRegistrationCommandReceived(VoipRubyRegistrationCommand oVoipRubyRegistrationCommand) {
        DebugLog.logDebug(TAG, "onVoipRubyRegistrationCommandReceived()");

    }

    /**
     * Called when a talking call has ended.
     *
     * @param otherPartyAccount party's voip account
     * @param mode  make call or receive call
     */
    public void onNotifyEndCallByTalk(String otherPartyAccount, String mode) {

        // Records a call that ended during talk: "call_in" writes a non-missed incoming log and
        // raises event reason 12; "call_out" ends the VoIP call, writes an outgoing log and raises
        // reason 11. Any other mode does nothing beyond the lookup.
        DebugLog.logInfo(TAG, "onNotifyEndCallByTalk()");

        if(otherPartyAccount == null) {
            DebugLog.logError(TAG, "onNotifyEndCallByTalk: callFromAccount should not be null");
            return;
        }

        ContactShortcut noInMapCurrentShortcut = new ContactShortcut(
                1,
                "-1",
                "0",
                FileUtils.getVoipWithoutDomain(otherPartyAccount),  // username
                otherPartyAccount,
                "", "", "",
                true,
                "", ""
        );
        ContactShortcut inMapCurrentShortcut = getContactFromMap(noInMapCurrentShortcut);
        if(inMapCurrentShortcut != null) {
            DebugLog.logInfoFormatIfEnabled(TAG, "In Map: user name = %s, sip account = %s", inMapCurrentShortcut.getUsername(), inMapCurrentShortcut.getSipAccount());
        } else {
            DebugLog.logInfoFormatIfEnabled(TAG, "No in Map: user name = %s, sip account = %s", noInMapCurrentShortcut.getUsername(), noInMapCurrentShortcut.getSipAccount());
        }

        // The sender is the cached contact when found, otherwise the placeholder; the signed-up
        // user is the receiver.
        if(mode.equals("call_in")) {
            final ContactShortcut senderContact = (inMapCurrentShortcut != null) ? inMapCurrentShortcut : noInMapCurrentShortcut;
            NotificationIdHelper.getNotificationId(senderContact.getEmail());

            final ContactShortcut finalReceiverContact = mSharedPrefManager.loadSignUpContact();
            DebugLog.logInfo(TAG, "RubyLogManager: addIncomingCall end by talk Log");
            RubyLogManager.getInstance(mContext).addIncomingCallLog(false, senderContact, finalReceiverContact, new OnRubyLogCallback() {
                @Override
                public void onPostLog(LogItem logItem) {
                    DebugLog.logInfo(TAG, "RubyLogManager: addIncomingCall end by talk Log");
                    if(logItem == null) {
                        DebugLog.logError(TAG, "logItem should not be null");
                        return;
                    }

                    setLastLogToContact(logItem);

                    VoipCallEvent oCallEndEvent = new VoipCallEvent(
                            senderContact.getEmail(),
                            finalReceiverContact.getEmail(),
                            "call_incoming",
                            12,
                            senderContact,
                            finalReceiverContact
                    );
                    VoipCallEventManager.getInstance(mContext).onReceiveVoipCallEvent(oCallEndEvent);
                    // Unlike onNotifyCallEnded, the watermark here is the log's creation time in
                    // seconds with nothing added.
                    SharedPrefManager.getInstance(mContext).saveLastMissCallCreateTime(logItem.getCreatedDatetime()/1000L);
                }

                @Override
                public void onDeleteLog(LogItem logItem) { }

                @Override
                public void onLogList(List<LogItem> logItemList) { }
            });

        } else if(mode.equals("call_out")) {
            final ContactShortcut senderContact = mSharedPrefManager.loadSignUpContact();
            final ContactShortcut receiverContact = (inMapCurrentShortcut != null) ? inMapCurrentShortcut : noInMapCurrentShortcut;
            NotificationIdHelper.getNotificationId(receiverContact.getEmail());
            DebugLog.logInfo(TAG, "RubyLogManager: addOutgoingCall end by talk Log");
            // The VoIP call is ended before the outgoing log is requested.
            stopVoipCall();
            RubyLogManager.getInstance(mContext).addOutgoingCallLog(false, senderContact, receiverContact, new OnRubyLogCallback() {
                @Override
                public void onPostLog(LogItem logItem) {
                    if(logItem == null) {
                        DebugLog.logError(TAG, "logItem should not be null");
                        return;
                    }

                    setLastLogToContact(logItem);

                    VoipCallEvent oCallEvent = new VoipCallEvent(
                            senderContact.getEmail(),
                            receiverContact.getEmail(),
                            "call_outgoing",
                            11,
                            senderContact,
                            receiverContact
                    );
                    VoipCallEventManager.getInstance(mContext).onReceiveVoipCallEvent(oCallEvent);
                    SharedPrefManager.getInstance(mContext).saveLastMissCallCreateTime(logItem.getCreatedDatetime()/1000L);
                }
                @Override
                public void onDeleteLog(LogItem logItem) { }

                @Override
                public void onLogList(List<LogItem> logItemList) { }
            });
        }

    }

    /**
     * Called when a missed call was ended by a manual hangup.
     *
     * @param otherPartyAccount party's voip account
     * @param mode  make call or receive call
     */
    public void onNotifyEndMissCallByManuelHangup(String otherPartyAccount, String mode) {
        // Handles only "call_in": an incoming event with reason 15 is raised for the sender, with
        // no log written and no call ended. Other modes are ignored.
        DebugLog.logInfo(TAG, "onNotifyEndMissCallByManuelHangup()");

        if(otherPartyAccount == null) {
            DebugLog.logError(TAG, "onNotifyEndMissCallByManuelHangup: callFromAccount should not be null");
            return;
        }

        ContactShortcut noInMapCurrentShortcut = new ContactShortcut(
                1,
                "-1",
                "0",
                FileUtils.getVoipWithoutDomain(otherPartyAccount),  // username
                otherPartyAccount,
                "", "", "",
                true,
                "", ""
        );
        ContactShortcut inMapCurrentShortcut = getContactFromMap(noInMapCurrentShortcut);
        if(inMapCurrentShortcut != null) {
            DebugLog.logInfoFormatIfEnabled(TAG, "In Map: user name = %s, sip account = %s", inMapCurrentShortcut.getUsername(), inMapCurrentShortcut.getSipAccount());
        } else {
            DebugLog.logInfoFormatIfEnabled(TAG, "No in Map: user name = %s, sip account = %s", noInMapCurrentShortcut.getUsername(), noInMapCurrentShortcut.getSipAccount());
        }

        if(mode.equals("call_in")) {
            final ContactShortcut senderContact = (inMapCurrentShortcut != null) ? inMapCurrentShortcut : noInMapCurrentShortcut;
            final ContactShortcut finalReceiverContact = mSharedPrefManager.loadSignUpContact();
            DebugLog.logInfo(TAG, "RubyLogManager: addIncomingCall end by talk Log");

            VoipCallEvent oCallEndEvent = new VoipCallEvent(
                    senderContact.getEmail(),
                    finalReceiverContact.getEmail(),
                    "call_incoming",
                    15,
                    senderContact,
                    finalReceiverContact
            );
            VoipCallEventManager.getInstance(mContext).onReceiveVoipCallEvent(oCallEndEvent);
        }
    }

    /**
     * Called for an incoming call.
     *
     * @param call              currently incoming call
     * @param contactShortcut   if not get contactShortcut, get username from voip account
     * @param bHasOnCallRunning passed on to the incoming call log
     */
    public void onNotifyIncomingCall(VoipCall call, ContactShortcut contactShortcut, boolean bHasOnCallRunning) {
        // Validation failures (no call, empty to number, OOBE not complete) end the call through
        // VoipService before anything is logged. A valid call resolves the sender through the
        // lookup maps and only goes on when WalletUtils.isFromContact accepts the number.
        DebugLog.logInfo(TAG, "onNotifyIncomingCall()");

        if(call == null) {
            DebugLog.logError(TAG, "onNotifyIncomingCall: call should not be null");
            stopVoipCall();
            return;

        }

        // The caller's account is taken from the to number.
        String voipAccount = call.getToNumber();
        if(TextUtils.isEmpty(voipAccount)) {
            DebugLog.logError(TAG, "onNotifyIncomingCall: voipAccount should not be empty");
            stopVoipCall();
            return;
        }
        DebugLog.logDebugFormatIfEnabled(TAG, "onNotifyIncomingCall: voipAccount = %s", voipAccount);

        RubyCloudManager oRubyCloudManager = RubyCloudManager.getInstance(mContext);
        if(!oRubyCloudManager.isOOBECompleted()) {
            DebugLog.logError(TAG, "onNotifyIncomingCall: No Authentication.");
            stopVoipCall();
            return;
        }

        ContactShortcut currentShortcut = new ContactShortcut(
                1,
                "-1",
                "0",
                FileUtils.getVoipWithoutDomain(voipAccount),  // username
                voipAccount,
                "", "", "",
                true,
                "", ""
        );
        if(contactShortcut != null) {
            currentShortcut.setUsername(contactShortcut.getUsername()); // username from the given contact, sip account from the call
        }


        ContactShortcut existShortcut = getContactFromMap(currentShortcut);
        if(existShortcut != null) {
            DebugLog.logInfoFormatIfEnabled(TAG, "In Map: user name = %s, sip account = %s", existShortcut.getUsername(), existShortcut.getSipAccount());
        } else {
            DebugLog.logInfoFormatIfEnabled(TAG, "No in Map: user name = %s, sip account = %s", currentShortcut.getUsername(), currentShortcut.getSipAccount());
        }

        final ContactShortcut senderContact = (existShortcut != null) ? existShortcut : currentShortcut;
        final ContactShortcut receiverContact = mSharedPrefManager.loadSignUpContact();

        if (WalletUtils.isFromContact(call.getToNumber(), mContext)){
            final boolean bMissed = bHasOnCallRunning;

            // The incoming log is requested before the key proxy check, so a call rejected below
            // for a missing key login still gets a log entry once the log manager posts it.
            DebugLog.logInfo(TAG, "RubyLogManager: addIncomingCallLog");
            RubyLogManager.getInstance(mContext).addIncomingCallLog(bMissed, senderContact, receiverContact, new OnRubyLogCallback() {
                @Override
                public void onPostLog(LogItem logItem) {
                    DebugLog.logInfo(TAG, "RubyLogManager: addIncomingCallLog");
                    if (logItem == null) {
                        DebugLog.logError(TAG, "logItem should not be null");
                        return;
                    }

                    // mCallLogItem is set only inside this callback, whenever the log manager
                    // posts the log.
                    mCallLogItem = logItem;

                    try{
                        DebugLog.logError(TAG, "requestAudioFocus");
                        AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
                        int result = audioManager.requestAudioFocus(null, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN);
                        if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                            DebugLog.logError(TAG, "requestAudioFocus OK");
                        }
                    }catch (Exception e){}

                }
                @Override
                public void onDeleteLog(LogItem logItem) { }

                @Override
                public void onLogList(List<LogItem> logItemList) { }
            });

            // Without an active key proxy login the call ends with reason 9, a matching incoming
            // event is raised, and the ringing state is never entered.
            if(!KeyProxyManager.getInstance().isActiveKeyProxyLogin()) {
                DebugLog.logError(TAG, "CALL_INCOMING: Key Client is not Login");
                Intent oIntent = new Intent("voip_endcall");
                oIntent.setClass(mContext, VoipService.class);
                oIntent.putExtra("end_reason", 9);
                mContext.startService(oIntent);

                if (receiverContact != null) {
                    VoipCallEventManager.getInstance(mContext).onReceiveVoipCallEvent(
                            new VoipCallEvent(
                                    senderContact.getEmail(),  //from
                                    receiverContact.getEmail(),  //to
                                    "call_incoming",
                                    9,
                                    senderContact,
                                    receiverContact
                            )
                    );
                } else {
                    DebugLog.logError(TAG, "CALL_INCOMING: receiverContact should not be null");
                }

                return;
            } else if (receiverContact != null) {
                // The event is kept in mVoipCallEvent until the call ends; without a signed-up
                // contact none is created, but the call still rings.
                DebugLog.logDebug(TAG, "onNotifyIncomingCall: init VoipCallEvent");
                mVoipCallEvent = new VoipCallEvent(
                        senderContact.getEmail(),
                        receiverContact.getEmail(),
                        "call_incoming",
                        senderContact,
                        receiverContact
                );

            }
            // Stale call contacts are cleared, the sender becomes ring and calling contact, state
            // 2 is broadcast, then the incoming screen is shown for that contact.
            resetContactInfo();

            setRingContact(senderContact);
            setCallingState(2);
            showIncomingActivity(getCallingContact());


        } else {
            // Calls whose number does not pass isFromContact are stopped with reason 10 and are
            // never logged.
            DebugLog.logError(TAG, "onNotifyIncomingCall: message not from contactList or server.");
            stopVoipCall(10);

        }
    }

    /**
     * Called when making a call.
     *
     * @param call voip call
     * @param isTurnOnSpeaker passed on to the outgoing call log
     */
    public void onNotifyOutgoingCall(VoipCall call, boolean isTurnOnSpeaker) {
        // Only the from number is checked and looked up, through the sip map. A number not in the
        // cache leaves receiverContact null, so no call event is kept and the outgoing log is
        // requested with a null target.
        DebugLog.logInfo(TAG, "onNotifyOutgoingCall()");

        if(call == null) {
            DebugLog.logError(TAG, "onNotifyOutgoingCall: call should not be null");
            stopVoipCall();
            return;

        }

        String voipAccount = call.getFromNumber();
        if(TextUtils.isEmpty(voipAccount)) {
            DebugLog.logError(TAG, "onNotifyOutgoingCall: voipAccount should not be empty");
            stopVoipCall();
            return;
        }

        RubyCloudManager oRubyCloudManager = RubyCloudManager.getInstance(mContext);
        if(!oRubyCloudManager.isOOBECompleted()) {
            DebugLog.logError(TAG, "onNotifyOutgoingCall: No Authentication.");
            stopVoipCall();
            return;
        }

        // Audio switches to MODE_IN_COMMUNICATION before the log request; onNotifyCallEnded
        // returns it to MODE_NORMAL.
        AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);

        ContactShortcut senderContact = mSharedPrefManager.loadSignUpContact();
        ContactShortcut receiverContact = getContactBySipAccountFromMap(voipAccount);

        if (senderContact != null && receiverContact != null) {
            DebugLog.logDebug(TAG, "onNotifyOutgoingCall: init VoipCallEvent");
            mVoipCallEvent = new VoipCallEvent(
                    senderContact.getEmail(),
                    receiverContact.getEmail(),
                    "call_outgoing",
                    senderContact,
                    receiverContact
            );
        }

        // Once posted, this log becomes mCallLogItem for the call and the target's last log.
        addOutcallLog(senderContact, receiverContact, isTurnOnSpeaker);

        NotificationHelper.getInstance().notifyCallingOnR2Service(call);


    }

    /**
     * Fans the web portal event out to switchboard listeners under the list lock.
     */
    public void onNotifyWebPortal() {
        synchronized (mOnSwitchboardListeners) {
            for(OnSwitchboardListener oOnSwitchboardListener : mOnSwitchboardListeners) {
                oOnSwitchboardListener.onNotifyWebPortal();
            }

        }

    }

    /**
     * A full cloud contact sync is followed by a reload from the database, with listeners
     * notified.
     */
    @Override
    public void onSyncRubyCloudAllContacts() {
        DebugLog.logDebug(TAG, "onSyncRubyCloudAllContacts()");
        loadContactListByDB();

    }

    /**
     * Duplicate registrations are ignored.
     */
    public void registerOnSwitchboardListener(OnSwitchboardListener oOnSwitchboardListener) {
        DebugLog.logDebug(TAG, "registerOnSwitchboardListener()");

        if(!mOnSwitchboardListeners.contains(oOnSwitchboardListener)) {
            mOnSwitchboardListeners.add(oOnSwitchboardListener);
        }
    }



    /**
     * Removes the bitmap from memory only; the preference copy stays, so
     * getRR2TicketImageFromSharePref can bring it back.
     */
    public Bitmap removeRR2TicketImageFromUidMap(String uid) {
        return mRR2TicketImageMap.remove(uid);
    }

    


    /**
     * getCallingContact returns null until one of the call contact setters runs again.
     */
    public void resetContactInfo() {
        DebugLog.logDebug(TAG, "resetContactInfo()");
        mMakeCallContact = null;
        mRingContact = null;
        mTalkContact = null;
        mCallStateContact = null;
    }

    /**
     * Sets a peer's last log to the given one. With no log, the last log is cleared instead;
     * otherwise its JSON (when non-empty) and creation time are written even when older, unlike
     * setLastLogToContact, which only moves forward. The cache is patched without a full reload.
     */
    public void rollBackContactLastLog(LogItem logItem, ContactShortcut prevPeerContact) {
        DebugLog.logDebug(TAG, "rollBackContactLastLog()");

        if(prevPeerContact == null) {
            DebugLog.logError(TAG, "rollBackContactLastLog: peerContact is null");
            return;
        }

        if(logItem == null) {
            DebugLog.logDebug(TAG, "rollBackContactLastLog: logItem is null => deleteContactLastLog");
            deleteContactLastLog(prevPeerContact);
            return;
        }

        DebugLog.logDebugIfEnabled(TAG, "rollBackContactLastLog: contact = " + prevPeerContact.getEmail());
        DebugLog.logDebugIfEnabled(TAG, "rollBackContactLastLog: logItem.getLogItemJsonString =  " + logItem.getLogItemJsonString());
        DebugLog.logDebugIfEnabled(TAG, "rollBackContactLastLog: logItem.getCreatedDatetime = " + logItem.getCreatedDatetime());

        if(!TextUtils.isEmpty(logItem.getLogItemJsonString())) {
            prevPeerContact.setLastLagItemJsonString(logItem.getLogItemJsonString());
        }

        prevPeerContact.setLastLogCreated(logItem.getCreatedDatetime());
        updateContact(prevPeerContact, false);

    }



    /**
     * Fires the NotificationReceiver broadcast through an exact RTC_WAKEUP alarm; with delay 0 the
     * trigger time is now, so it goes off at once and may wake the device.
     */
    public void scheduleNotification(boolean bMissedCall, ContactShortcut oPeerContact) {

        long delay = 0;
        AlarmManager oAlarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        oAlarmManager.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(delay), getReceiver(bMissedCall, oPeerContact));

    }


    /**
     * Copies the given items into the owned list after clearing it.
     */
    public void setBatchDownloadList(List<FileItem> downloadList) {
        itemsToBatchDownload.clear();
        itemsToBatchDownload.addAll(downloadList);
    }
    /**
     * true resets the duration to 0, records the start time and queues the first tick one second
     * out; false only lowers the flag. The queued tick is not removed, so one more tick can still
     * recompute mCallDuration before the loop stops.
     */
    public void setCallDurationStart(boolean bStart) {
        DebugLog.logDebugFormat(TAG, "setCallDurationStart(): bStart = %b", bStart);

        mbCallDurationStart = bStart;

        if(mbCallDurationStart) {
            mCallDuration = 0L;

            mCallStartTimeMillis = System.currentTimeMillis();

            mHandler.removeMessages(MSG_GET_CALL_CURRENT_TIME_MILLIS);
            mHandler.sendEmptyMessageDelayed(MSG_GET_CALL_CURRENT_TIME_MILLIS, 1000L);
        }
    }

    /**
     * Ignores null and keeps the previous calling contact.
     */
    public void setCallingContact(ContactShortcut contactShortcut) {
        DebugLog.logDebugFormat(TAG, "setCallingContact(): current call state = %s", getStringByCallingStateId(mCallingState));
        if(contactShortcut == null) {
            DebugLog.logWarn(TAG, "contactShortcut should not be null");
            return;
        }
        mCallStateContact = contactShortcut;
        DebugLog.logDebugFormatIfEnabled(TAG, "setCallingContact(): name = %s, voip = %s", mCallStateContact.getUsername(), mCallStateContact.getSipAccount());
    }

    /**
     * Applies a new calling state: talk starts the duration and snapshots audio, every other state
     * stops the duration and undoes audio toggles, then all listeners are told.
     */
    public void setCallingState(int newState) {
        DebugLog.logInfoFormat(TAG, "setCallingState(): old state = %s, new state = %s", getStringByCallingStateId(mCallingState) , getStringByCallingStateId(newState));
        int prePhoneState = mCallingState;
        mCallingState = newState;

        AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        // state 3 is talking
        if(mCallingState == 3) {
            // Entering talk from another state starts a fresh duration; repeating state 3 keeps
            // the running one.
            if(prePhoneState != 3) {
                DebugLog.logDebug(TAG, "new date for call duration");
                setCallDurationStart(true);
            } else {
                DebugLog.logError(TAG, "date of call duration already exist");
            }
            // remember speaker and mute state so it can be rolled back when talking ends
            mbToggleSpeakerOn = false;
            mbToggleMute = false;
            mbSpeakerphoneOn = audioManager.isSpeakerphoneOn();
            mbMicrophoneMute = audioManager.isMicrophoneMute();

            DebugLog.logDebugFormat(TAG, "setCallingState: talking: speaker status = %b, mute status = %s", mbSpeakerphoneOn, mbMicrophoneMute);

        } else {
            setCallDurationStart(false);


            // Speaker and mute return to their talk-start values only if toggled during the call.
            // Example: speaker off when talk began, toggled on during the call, state 0 turns it
            // off again.
            if(mbToggleSpeakerOn) {
                DebugLog.logInfoFormat(TAG, "rollback speaker status = %b", mbSpeakerphoneOn);
                audioManager.setSpeakerphoneOn(mbSpeakerphoneOn);
                mbToggleSpeakerOn = false;
                mbSpeakerphoneOn = false;
            }

            if(mbToggleMute) {
                DebugLog.logInfoFormat(TAG, "rollback mute status = %b", mbMicrophoneMute);
                audioManager.setMicrophoneMute(mbMicrophoneMute);
                mbToggleMute = false;
                mbMicrophoneMute = false;
            }

        }

        // Listeners are told on every call, even when the state did not change.
        synchronized (mOnSwitchboardListeners) {
            for(OnSwitchboardListener onSwitchboardListener : mOnSwitchboardListeners) {
                onSwitchboardListener.onCallingStateChanged(mCallingState);
            }
        }
    }



    /**
     * Either branch leaves id mapped to the new list, under the map's own lock.
     */
    public void setContactListRR2BulletinMap(String id, ArrayList<BulletinInfo> bulletinInfoArrayList) {
        synchronized (mContactListRR2BulletinMap){
            if (mContactListRR2BulletinMap.get(id) != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    mContactListRR2BulletinMap.replace(id, bulletinInfoArrayList);
                } else {
                    mContactListRR2BulletinMap.remove(id);
                    mContactListRR2BulletinMap.put(id, bulletinInfoArrayList);
                }
            } else {
                mContactListRR2BulletinMap.put(id, bulletinInfoArrayList);
            }
        }
    }

    public void setEditContactMode(boolean bEditMode) {
        DebugLog.logDebugFormat(TAG, "setEditContactMode(): bEditMode = %b", bEditMode);
        mbEditContactMode = bEditMode;
    }

    // 修改記錄最後一筆紀錄的狀況
    public void setLastLogToContact(LogItem logItem) {
        // Short form that patches the cache through syncContactListCache instead of reloading the
        // database.
        setLastLogToContact(logItem, false);
    }

    /**
     * Stores the outgoing side's contact and makes it the calling contact; null is ignored and
     * leaves both unchanged.
     */
    public void setMakeCallContact(ContactShortcut contactShortcut) {
        DebugLog.logDebug(TAG, "setMakeCallContact()");
        if(contactShortcut == null) {
            DebugLog.logWarn(TAG, "contactShortcut should not be null");
            return;
        }
        DebugLog.logInfoFormatIfEnabled(TAG, "contactShortcut: uid = %s, user name = %s, sip account = %s", contactShortcut.getUid(), contactShortcut.getUsername(), contactShortcut.getSipAccount());
        mMakeCallContact = contactShortcut;
        setCallingContact(contactShortcut);

    }

    /**
     * Stores the ringing contact and makes it the calling contact; null is ignored.
     */
    public void setRingContact(ContactShortcut contactShortcut) {
        DebugLog.logDebug(TAG, "setRingContact()");
        if(contactShortcut == null) {
            DebugLog.logWarn(TAG, "contactShortcut should not be null");
            return;
        }
        DebugLog.logInfoFormatIfEnabled(TAG, "contactShortcut: uid = %s, user name = %s, sip account = %s", contactShortcut.getUid(), contactShortcut.getUsername(), contactShortcut.getSipAccount());
        mRingContact = contactShortcut;
        setCallingContact(contactShortcut);

    }

    /**
     * Stores the talking contact and makes it the calling contact; null is ignored.
     */
    public void setTalkContact(ContactShortcut contactShortcut) {
        DebugLog.logDebug(TAG, "setTalkContact()");
        if(contactShortcut == null) {
            DebugLog.logWarn(TAG, "contactShortcut should not be null");
            return;
        }
        DebugLog.logInfoFormatIfEnabled(TAG, "contactShortcut: uid = %s, user name = %s, sip account = %s", contactShortcut.getUid(), contactShortcut.getUsername(), contactShortcut.getSipAccount());
        mTalkContact = contactShortcut;
        setCallingContact(contactShortcut);

    }


    /**
     * After OOBE, shows the auto-login failure notification for the cached contact with that
     * email, which is null when the email is not cached.
     */
    public void showContactIncomingR2CallNotificationWithAutoLoginFail(String senderEmail) {
        DebugLog.logDebug(TAG, "showContactIncomingR2CallNotificationWithAutoLoginFail(), Show Notification");

        if (!RubyCloudManager.getInstance().isOOBECompleted()) {
            DebugLog.logWarn(TAG, "showContactIncomingR2CallNotificationWithAutoLoginFail: not OOBE completed");
            return;
        }

        ContactShortcut contact = SwitchboardManager.getInstance(mContext).getContactByMailFromMap(senderEmail);
        NotificationHelper.getInstance().showContactIncomingNotifWithAutoLoginFail(contact);
    }

    /**
     * The cached contact must exist, but the notification itself takes no contact.
     */
    public void showContactIncomingR2CallNotificationWithNoPerms(String senderEmail) {
        DebugLog.logDebug(TAG, "showContactIncomingR2CallNotificationWithNoPerms(), Show Notification");

        if (!RubyCloudManager.getInstance().isOOBECompleted()) {
            DebugLog.logWarn(TAG, "showContactIncomingR2CallNotificationWithNoPerms: not OOBE completed");
            return;
        }

        ContactShortcut contact = SwitchboardManager.getInstance().getContactByMailFromMap(senderEmail);
        if (contact == null) {
            DebugLog.logError(TAG, "showContactIncomingR2CallNotificationWithNoPerms: contact should not be null");
            return;
        }

        NotificationHelper.getInstance().showContactIncomingNotifWithNoPerms();
    }

    // //////////////////////////////////////////////////////////////////////
    // Public Methods
    // //////////////////////////////////////////////////////////////////////
    /**
     * This is used for opening the ContactMenuDialog
     *
     * @param actionListener the listener to catch the response from ContactMenuDialog
     */
    public void showContactListMenuDialog(ContactActionListener actionListener) {
        // Each show method here follows the same steps: take the tracked activity, cast it to
        // FragmentActivity, give up if it is missing or finishing, dismiss any tracked dialog,
        // then show the new one and keep it in mDialogFragment for hideDialog.
        FragmentActivity activity = (FragmentActivity) CurrentActivityTracker.getInstance().getActivity();
        if (activity == null || activity.isFinishing()) {
            DebugLog.logWarn(TAG, "activity is null or finishing");
            return;
        }

        hideDialog();

        mDialogFragment = new ContactMenuDialog();
        ((ContactMenuDialog) mDialogFragment).setListener(actionListener);
        mDialogFragment.show(activity.getSupportFragmentManager(), null);
    }

    /**
     * This is used for opening the ContactPickerFragment as a Dialog mode
     *
     * @param contact  the info for the contact to display inside the dialog
     * @param bCallOnly only display the function of Call button in this dialog if true. normal mode otherwise
     */
    public void showContactMakeCallDialog(ContactShortcut contact, boolean bCallOnly) {
        // The contact travels as Gson JSON under "extra_contact_shortcut" with the call-only flag;
        // picker actions come back through mOnContactPickerListener.
        DebugLog.logDebugFormat(TAG, "showContactMakeCallDialog(): bCallOnly = %b", bCallOnly);

        if (contact == null) {
            DebugLog.logError(TAG, "contact should not be null");
            return;
        }

        FragmentActivity activity = (FragmentActivity) CurrentActivityTracker.getInstance().getActivity();
        if (activity == null || activity.isFinishing()) {
            DebugLog.logWarn(TAG, "activity is null or finishing");
            return;
        }

        hideDialog();

        mDialogFragment = new ContactPickerFragment();
        Bundle bundle = new Bundle();
        String contactJason = new Gson().toJson(contact);
        bundle.putString("extra_contact_shortcut", contactJason);
        bundle.putBoolean("extra_call_only", bCallOnly);

        mDialogFragment.setArguments(bundle);
        ((ContactPickerFragment) mDialogFragment).setListener(mOnContactPickerListener);
        mDialogFragment.show(activity.getSupportFragmentManager(), null);
    }

    /**
     * This is used for opening the D2 PickerFragment as a Dialog mode
     *
     * @param callbacks the listener to catch the response from D2MenuPickerFragment
     */
    public void showD2MenuDialog(ContactCallbacks callbacks) {
        // Same flow, with the callbacks set on D2MenuPickerFragment.
        FragmentActivity activity = (FragmentActivity) CurrentActivityTracker.getInstance().getActivity();
        if (activity == null || activity.isFinishing()) {
            DebugLog.logWarn(TAG, "activity is null or finishing");
            return;
        }

        hideDialog();
        mDialogFragment = new D2MenuPickerFragment();
        ((D2MenuPickerFragment) mDialogFragment).setListener(callbacks);
        mDialogFragment.show(activity.getSupportFragmentManager(), null);
    }

    /**
     * This is used for dialing to the target receiver
     *
     * @param contact the info for the contact to dial to
     */
    public void showDialingActivity(final ContactShortcut contact) {
        // Checks run in order: record permission, contact, sip account, upgrade flag; any failure
        // stops before the avatar fetch and the launch.
        DebugLog.logDebug(TAG, "showDialingActivity()");

        // If the permission ban is set for this app, ask users to re-enable it.
        if (!PermissionHelper.getInstance().checkRecordPermissions()) {
            DebugLog.logError(TAG, "showDialingActivity: permission insufficient");
            NotificationHelper.getInstance().showContactDialingNotifWithNoPerms();
            return;
        }

        // The permission check runs first, so missing permission shows its notification even for a
        // null contact.
        if (contact == null) {
            DebugLog.logError(TAG, "showDialingActivity: contact should not be null");
            return;
        }

        String contactSipAccount = contact.getSipAccount();
        if (TextUtils.isEmpty(contactSipAccount)) {
            DebugLog.logError(TAG, "showDialingActivity: contact sipAccount should not be empty");

            Toast.makeText(mContext,
                mContext.getString(R.string.receiver_is_deactivated),
                Toast.LENGTH_LONG).show();
            return;
        }

        // Check if R2 app need upgrade
        if (contact.isNeedNotifyUpgradeR2App()) {
            // A peer flagged for upgrade is not dialed: a toast is shown and a warning text is
            // sent to it.
            DebugLog.logError(TAG, "showDialingActivity: contact R2 app need to upgrade");
            Toast.makeText(mContext,
                mContext.getString(R.string.dialog_message_make_call_r2_need_upgrade),
                Toast.LENGTH_LONG).show();

            sendUpdateR2AppWarningText(contact, true);

            return;
        }

        // The avatar index fetch runs alongside the launch; its result updates the contact with a
        // full reload, while the screen already received the JSON copy taken below.
        RubyCloudApi.getInstance().getAccountAvatarIndex(contact.getEmail(),
                new bramevio.trueme.cloud.ruby.Callback.DefaultCallback<GetAccountAvatarIndexResp>() {
                    @Override
                    public void onSucceeded(GetAccountAvatarIndexResp resp) {
                        DebugLog.logDebug(TAG, "getAccountAvatarIndex: onSucceeded()");
                        DebugLog.logDebugIfEnabled(TAG, "getAccountAvatarIndex, res = "
                                + new Gson().toJson(resp));
                        if (resp != null) {
                            contact.setAccountHeadIndex(resp.avatar_idx);
                            SwitchboardManager.getInstance().updateContact(contact, true);
                        }
                    }

                    @Override
                    public void onFailed(RestfulError error) {
                        DebugLog.logError(TAG, "getAccountAvatarIndex: onFailed()");
                    }
                });


        // A live top activity starts the dialing screen in its own task; otherwise
        // gotoContactDialingActivity handles the background case.
        Activity topActivity = CurrentActivityTracker.getInstance().getActivity();
        if (topActivity != null && !topActivity.isFinishing()) {
            Intent intent = new Intent(topActivity, ContactDialingActivity.class);
            String contactJason = new Gson().toJson(contact);
            intent.putExtra("extra_contact_shortcut", contactJason);
            topActivity.startActivity(intent);
        } else {
            DebugLog.logWarn(TAG, "showDialingActivity: topActivity is null. "
                    + "flag add new task to show dialing activity");
            gotoContactDialingActivity(contact);
        }
    }

    /**
     * This is used for showing the history group menu dialog
     *
     * @param actionListener the listener to catch the response from HistoryGroupMenuFragment
     */
    public void showHistoryGroupMenuDialog(GroupActionListener actionListener) {
        // Same flow, with the actions reported to GroupActionListener.
        FragmentActivity activity = (FragmentActivity) CurrentActivityTracker.getInstance().getActivity();
        if (activity == null || activity.isFinishing()) {
            DebugLog.logWarn(TAG, "activity is null or finishing");
            return;
        }

        hideDialog();
        mDialogFragment = new HistoryGroupMenuFragment();
        ((HistoryGroupMenuFragment) mDialogFragment).setListener(actionListener);
        mDialogFragment.show(activity.getSupportFragmentManager(), null);
    }

    /**
     * This is used for showing the historyPickerDialog
     *
     * @param listener the listener to catch the response from HistoryPickerDialog
     * @param mode     the mode of the HistoryPickerDialog in which the HistoryActivity operates in.
     */
    public void showHistoryPickerDialog(HistoryPickerListener listener, int mode) {
        // The mode is passed as "HistoryActivity.Mode".
        FragmentActivity activity = (FragmentActivity) CurrentActivityTracker.getInstance().getActivity();
        if (activity == null || activity.isFinishing()) {
            DebugLog.logWarn(TAG, "activity is null or finishing");
            return;
        }

        hideDialog();

        mDialogFragment = new HistoryPickerFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("HistoryActivity.Mode", mode);
        mDialogFragment.setArguments(bundle);
        ((HistoryPickerFragment) mDialogFragment).setListener(listener);
        mDialogFragment.show(activity.getSupportFragmentManager(), null);
    }

    /**
     * This is used for showing the Contact Incoming Activity
     *
     * @param contact  the info for the contact which is calling this app.
     * @return false if the Contact Incoming Activity is not shown directly.
     */
    public boolean showIncomingActivity(final ContactShortcut contact) {
        // Returns true when the screen was started from a live activity or the device is locked,
        // false when nothing was launched or the unlocked fallback was used.
        DebugLog.logDebug(TAG, "showIncomingActivity()");

        // Don't show the incoming activity before OOBE is completed.
        if (!RubyCloudManager.getInstance().isOOBECompleted()) {
            DebugLog.logWarn(TAG, "showIncomingActivity: not OOBE completed");
            return false;
        }

        if (contact == null) {
            DebugLog.logError(TAG, "showIncomingActivity: contact should not be null");
            return false;
        }

        int callingState = getInstance().getCallingState();
        DebugLog.logDebug(TAG, "showIncomingActivity: callingState = " + callingState);

        // Check if R2 app need upgrade
        if (contact.isNeedNotifyUpgradeR2App() && (callingState == 2)) {
            // An upgrade-flagged peer is rejected only while ringing (state 2): the call ends with
            // reason 16, a toast is shown and a warning text is sent.
            DebugLog.logError(TAG, "showIncomingActivity: contact R2 app need to upgrade");

            getInstance().stopVoipCall(16);

            Toast.makeText(mContext,
                mContext.getString(R.string.voip_end_incoming_call_r2_need_upgrade),
                Toast.LENGTH_LONG).show();

            sendUpdateR2AppWarningText(contact, false);

            return false;
        }

        // Same avatar refresh as showDialingActivity, running alongside the launch.
        RubyCloudApi.getInstance().getAccountAvatarIndex(contact.getEmail(),
                new bramevio.trueme.cloud.ruby.Callback.DefaultCallback<GetAccountAvatarIndexResp>() {
                    @Override
                    public void onSucceeded(GetAccountAvatarIndexResp resp) {
                        DebugLog.logDebug(TAG, "getAccountAvatarIndex: onSucceeded()");
                        DebugLog.logDebugIfEnabled(TAG, "getAccountAvatarIndex, res = "
                                + new Gson().toJson(resp));
                        if (resp != null) {
                            contact.setAccountHeadIndex(resp.avatar_idx);
                            SwitchboardManager.getInstance().updateContact(contact, true);
                        }
                    }

                    @Override
                    public void onFailed(RestfulError error) {
                        DebugLog.logError(TAG, "getAccountAvatarIndex: onFailed()");
                    }
                });



        // Try to show the Activity directly first
        Activity topActivity = CurrentActivityTracker.getInstance().getActivity();
        if (topActivity != null && !topActivity.isFinishing()) {
            Intent intent = new Intent(topActivity, ContactIncomingActivity.class);
            String contactJason = new Gson().toJson(contact);
            intent.putExtra("extra_contact_shortcut", contactJason);
            topActivity.startActivity(intent);
        } else {
            DebugLog.logWarn(TAG, "showIncomingActivity: topActivity is null. "
                    + "flag add new task to show incoming activity");

            // Both keyguard branches call gotoContactIncomingActivity; only the return value
            // differs, true when locked and false when not.
            KeyguardManager mKeyguardManager = (KeyguardManager) mContext.
                    getSystemService(Context.KEYGUARD_SERVICE);
            // The screen is locked.
            if (mKeyguardManager.inKeyguardRestrictedInputMode()) {
                gotoContactIncomingActivity(contact, callingState);
            } else {
                DebugLog.logDebug(TAG, "showIncomingActivity: show Notification");
                gotoContactIncomingActivity(contact, callingState);
                return false;
            }
        }

        return true;
    }

    /**
     * This is used for showing the LongPressTransmitPickerFragment as a dialog
     *
     * @param messageId  the id of the message which user picks to be displayed inside the dialog
     * @param path       the path passed to the dialog
     * @param actionListener the listener to catch the response from LongPressTransmitPickerFragment
     */
    public void showLongPressFileTransmitDialog(String messageId, String path, ContactPairListener actionListener) {
        // Path and message id reach the picker as "HistoryActivity.Path" and
        // "HistoryActivity.MessageId".
        FragmentActivity activity = (FragmentActivity) CurrentActivityTracker.getInstance().getActivity();
        if (activity == null || activity.isFinishing()) {
            DebugLog.logWarn(TAG, "activity is null or finishing");
            return;
        }

        hideDialog();

        mDialogFragment = new LongPressTransmitPickerFragment();
        Bundle bundle = new Bundle();
        bundle.putString("HistoryActivity.Path", path);
        bundle.putString("HistoryActivity.MessageId", messageId);
        mDialogFragment.setArguments(bundle);
        ((LongPressTransmitPickerFragment) mDialogFragment).setListener(actionListener);
        mDialogFragment.show(activity.getSupportFragmentManager(), null);
    }
    /**
     * This is used for showing  the new contact upon the account scanned
     *
     * @param actionListener the listener to catch the response from ContactMenuFragment
     */
    public void showNFCAddContactMenuDialog(ContactToggleListener actionListener) {
        // Same flow, with ContactMenuFragment reporting to the toggle listener.
        FragmentActivity activity = (FragmentActivity) CurrentActivityTracker.getInstance().getActivity();
        if (activity == null || activity.isFinishing()) {
            DebugLog.logWarn(TAG, "activity is null or finishing");
            return;
        }

        hideDialog();
        mDialogFragment = new ContactMenuFragment();
        ((ContactMenuFragment) mDialogFragment).setListener(actionListener);
        mDialogFragment.show(activity.getSupportFragmentManager(), null);
    }

    /**
     * This is used for showing the R2Drop history picker dialog
     *
     * @param actionListener the listener to catch the response from ImportPickerFragment
     * @param mode           the mode of the R2DropHistoryActivity in which it operates in.
     */
    public void showR2DropHistoryPickerDialog(HistoryPickerListener actionListener, int mode) {
        // The mode is passed as "R2DropHistoryActivity.Mode" to ImportPickerFragment.
        FragmentActivity activity = (FragmentActivity) CurrentActivityTracker.getInstance().getActivity();
        if (activity == null || activity.isFinishing()) {
            DebugLog.logWarn(TAG, "activity is null or finishing");
            return;
        }

        hideDialog();
        mDialogFragment = new ImportPickerFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("R2DropHistoryActivity.Mode", mode);
        mDialogFragment.setArguments(bundle);
        ((ImportPickerFragment) mDialogFragment).setListener(actionListener);
        mDialogFragment.show(activity.getSupportFragmentManager(), null);
    }

    /**
     * This is used for showing the top up dialog
     *
     * @param callback the callback of the PickerFragment
     */
    public void showRechargePickerDialog(RechargeCallback callback) {
        // Same flow, with the callback set on RechargePickerFragment.
        FragmentActivity activity = (FragmentActivity) CurrentActivityTracker.getInstance().getActivity();
        if (activity == null || activity.isFinishing()) {
            DebugLog.logWarn(TAG, "activity is null or finishing");
            return;
        }

        hideDialog();

        mDialogFragment = new RechargePickerFragment();
        ((RechargePickerFragment) mDialogFragment).setCallback(callback);
        mDialogFragment.show(activity.getSupportFragmentManager(), null);
    }

    /**
     * This is used for showing the rm key dialog
     *
     * @param removePickerType the rm key dialog type
     * @param callback    the callback from RemoveKeyPickerFragment
     */
    public void showRemoveKeyDialog(int removePickerType, RemoveKeyCallback callback) {
        // The picker type is passed as "remove_picker_type".
        FragmentActivity activity = (FragmentActivity) CurrentActivityTracker.getInstance().getActivity();
        if (activity == null || activity.isFinishing()) {
            DebugLog.logWarn(TAG, "activity is null or finishing");
            return;
        }

        hideDialog();
        mDialogFragment = new RemoveKeyPickerFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("remove_picker_type", removePickerType);
        mDialogFragment.setArguments(bundle);
        ((RemoveKeyPickerFragment) mDialogFragment).setListener(callback);
        mDialogFragment.show(activity.getSupportFragmentManager(), null);
    }

    /**
     * This is used for updating the mPPGTicketImageMap's information
     */
    public void syncContactPPGTicketImageFromUidMap(final String filePath) {
        // Decodes the file and caches the bitmap under the file path itself, replacing any earlier
        // one, then writes the whole map to preferences under rr2_type_2_ticket_map, where
        // getPPGTicketImageFromSharePref reads it. An empty path or an undecodable file changes
        // nothing.
        synchronized (mPPGTicketImageMap) {
            if (!TextUtils.isEmpty(filePath)) {
                Bitmap bitmap = BitmapFactory.decodeFile(filePath);
                if (bitmap != null) {
                    DebugLog.logDebugIfEnabled(TAG, "mPPGTicketImageMap = " + filePath);
                    if (mPPGTicketImageMap.get(filePath) != null) {
                        mPPGTicketImageMap.remove(filePath);
                    }
                    mPPGTicketImageMap.put(filePath, bitmap);

                    // Write "mPPGTicketImageMap" to shared preference.
                    new Thread() {
                        @Override
                        public void run() {
                            SharedPrefManager.getInstance().saveMapToSharedPreferences(mPPGTicketImageMap,
                                    "pref_rr2_map", "rr2_type_2_ticket_map");
                        }
                    }.run();
                }
            }
        }
    }

    /**
     * This is used for updating the mContactListRR2HeadImageMap's information
     *
     * @param contact
     *         the contact upon which the head image is updated with
     */
    public void syncContactRR2HeadImageFromUidMap(ContactShortcut contact) {
        // Caches a resized head image by uid in memory only; nothing is written to preferences. An
        // empty RR2 file path or a null bitmap changes nothing.
        synchronized (mContactListRR2HeadImageMap) {
            if (!TextUtils.isEmpty(contact.getRR2FilePath())) {
                Bitmap bitmap = RR2Manager.getInstance().resizeRR2FileBitmap(contact);
                if (bitmap != null) {
                    DebugLog.logDebugIfEnabled(TAG, "mContactListRR2HeadImageMap = "
                            + contact.getRR2FilePath());
                    if (mContactListRR2HeadImageMap.get(contact.getUid()) != null) {
                        mContactListRR2HeadImageMap.remove(contact.getUid());
                    }
                    mContactListRR2HeadImageMap.put(contact.getUid(), bitmap);
                }
            }
        }
    }

    /**
     * This is used for updating the mRR2TicketImageMap's information
     *
     * @param uid
     *         used to identify the contact
     * @param filePath
     *         the path of this ticket in local file system
     */
    public void syncContactRR2TicketImageFromUidMap(final String uid, final String filePath) {
        // Like the PPG variant but keyed by uid; the map is saved under rr2_ticket_map for
        // getRR2TicketImageFromSharePref.
        synchronized (mRR2TicketImageMap) {
            if (!TextUtils.isEmpty(filePath)) {
                Bitmap bitmap = BitmapFactory.decodeFile(filePath);
                if (bitmap != null) {
                    DebugLog.logDebugIfEnabled(TAG, "mRR2TicketImageMap = " + filePath);
                    if (mRR2TicketImageMap.get(uid) != null) {
                        mRR2TicketImageMap.remove(uid);
                    }
                    mRR2TicketImageMap.put(uid, bitmap);

                    // Write "mRR2TicketImageMap" to shared preference.
                    new Thread() {
                        @Override
                        public void run() {
                            SharedPrefManager.getInstance().saveMapToSharedPreferences(mRR2TicketImageMap,
                                    "pref_rr2_map", "rr2_ticket_map");
                        }
                    }.run();
                }
            }
        }
    }

    /**
     * This is used for toggling the mute
     *
     * @return the status of the result
     */
    public boolean toggleMute() {
        // Flips the system microphone mute and tells VoipService whether audio should be on.
        // Example: muted (true) becomes unmuted and enable=true is sent. The flag makes
        // setCallingState restore the talk-start mute state when the call leaves talk.
        mbToggleMute = true;
        AudioManager amgr = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        boolean oldMuteStatus = amgr.isMicrophoneMute();
        boolean newMuteStatus = !oldMuteStatus;
        DebugLog.logInfoFormat(TAG, "toggleMute(): new mute status = %b", newMuteStatus);
        amgr.setMicrophoneMute(newMuteStatus);

        // Audio is enabled when the microphone was muted before this toggle.
        Intent intent = new Intent("voip_set_audio_enable");
        intent.setClass(mContext, VoipService.class);
        intent.putExtra("enable", oldMuteStatus);
        mContext.startService(intent);

        return newMuteStatus;
    }

    /**
     * This is used for switching the speaker on and off
     *
     * @return the status of the result
     */
    public boolean toggleSpeakerOn() {
        // Flips the speakerphone and flags the change so setCallingState restores the talk-start
        // value later; VoipService is not involved.
        mbToggleSpeakerOn = true;
        AudioManager amgr = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        boolean newSpeakerOn = !amgr.isSpeakerphoneOn();
        DebugLog.logInfoFormat(TAG, "toggleSpeakerOn(): new speaker on = %b", newSpeakerOn);
        amgr.setSpeakerphoneOn(newSpeakerOn);
        return newSpeakerOn;
    }

    /**
     * This is used for removing the OnSwitchboardListener
     *
     * @param listener the listener to be unregistered.
     */
    public void unregisterOnSwitchboardListener(OnSwitchboardListener listener) {
        // Removing a listener that was never registered has no effect.
        DebugLog.logDebug(TAG, "unregisterOnSwitchboardListener()");
        mOnSwitchboardListeners.remove(listener);
    }

    /**
     * This is used for updating contact's information
     *
     * @param contact        the contact to be updated
     * @param bReloadDatabase  the flag used to indicate if it's necessary to reload all contact information from the database.
     *                       true means synchronized from the database; otherwise, false.
     */
    public void updateContact(final ContactShortcut contact, final boolean bReloadDatabase) {
        // Copies the in-memory contact onto its stored row on BackgroundExecutor, then refreshes
        // the cache. The contact must not be null; an empty uid returns early without any refresh.
        DebugLog.logDebugFormat(TAG, "updateContact(): bReloadDatabase = %b", bReloadDatabase);

        final String updateUid = contact.getUid();
        if (TextUtils.isEmpty(updateUid)) {
            DebugLog.logError(TAG, "updateContact: updateUid should not be empty");
            return;
        }

        // Update the contact in the background
        BackgroundExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                AccountItem accountItem = null;
                if (contact.isTypeRR2()) {
                    accountItem = mRR2AccountDAO.getByUid(updateUid);
                } else if (contact.isTypeR9Support()) {
                    accountItem = mR9AccountDAO.getByUid(updateUid);
                } else {
                    accountItem = mAccountDAO.findByUid(updateUid);
                }

                if (accountItem != null) {
                    accountItem.setType(contact.getType());
                    accountItem.setUid(contact.getUid());
                    accountItem.setDomainId(contact.getDomainId());
                    accountItem.setUsername(contact.getUsername());
                    accountItem.setSipAccount(contact.getSipAccount());
                    accountItem.setEmail(contact.getEmail());
                    accountItem.setPhoto(contact.getPhoto());
                    accountItem.setPublicKey(contact.getPublicKey());
                    accountItem.setKeyValid(contact.isKeyValid());
                    accountItem.setPhotoBitmapString(contact.getPictureBitmapJsonString());
                    accountItem.setAutoDeleteMsgTimestamp(contact.getAutoDeleteMsgTimestamp());
                    accountItem.setAutoDeleteMsgEnable(contact.getAutoDeleteMsgEnable());
                    // A non-zero miss call time wins over the last log time as the stored
                    // timestamp. Example: miss call 800 with last log 500 stores 800; miss call 0
                    // stores 500.
                    accountItem.setLastLogCreated(contact.getmLastMissCallTime() != 0 ?
                        contact.getmLastMissCallTime() : contact.getLastLogCreated());
                    accountItem.setLastLagItemJsonString(contact.getLastLagItemJsonString());
                    accountItem.setLastMsgReceiveTime(contact.getLastHistoryUnReadTime());
                    accountItem.setmMissCallTime(contact.getmLastMissCallTime());
                    accountItem.setAppPlatform(contact.getAppPlatform());
                    accountItem.setAppVersion(contact.getAppVersion());
                    accountItem.setAccountHeadIndex(contact.getAccountHeadIndex());
                    accountItem.setRR2FilePath(contact.getRR2FilePath());
                    accountItem.setTwitterData(contact.getTwitterData());
                    accountItem.setFanCounts(contact.getFanCounts());
                    accountItem.setGroupName(contact.getGroupName());
                    accountItem.setR9SupportType(contact.getR9SupportType());

                    // Keep the later last_history_read_time timestamp
                    if (contact.getLastHistoryReadTime() > accountItem.getLastHistoryReadTime()) {
                        accountItem.setLastHistoryReadTime(contact.getLastHistoryReadTime());
                    }

                    // The row is written back to the table it came from. A missing row is only
                    // logged, but the cache refresh below still runs with the caller's contact.
                    if (contact.isTypeRR2()) {
                        mRR2AccountDAO.update(accountItem);
                    } else if (contact.isTypeR9Support()) {
                        mR9AccountDAO.update(accountItem);
                    } else {
                        mAccountDAO.update(accountItem);
                    }
                } else {
                    DebugLog.logWarn(TAG, "updateContact: get item is null");
                }

                // true reloads every table; false replaces only the single cached entry with this
                // object.
                if (bReloadDatabase) {
                    loadContactListByDB();
                } else {
                    syncContactListCache(contact);
                }
            }
        });
    }


	/**
	 * 更新聯絡人最後讀取時間 (History Last Read Time)，而這邊需要考慮是否要重新加載聯絡人列表的快取資料
	 * <p>
	 * {@link SwitchboardManager#loadContactListByDB()}
	 * {@link SwitchboardManager#syncContactListCache(ContactShortcut)}
	 * <p>
	 */
	public void updateContactLastReadTime(ContactShortcut contact, boolean bReloadDatabase) {
		// Writes only the read time, and only forward, then refreshes the cache from the stored
		// row rather than the caller's object, so other unsaved changes on that object are not
		// cached. A missing row stops without any refresh. RR2 and R9 rows are saved by id, plain
		// rows with update.
		if (contact == null) {
			DebugLog.logError(TAG, "updateContactLastReadTime should not be null");
			return;
		}
		DebugLog.logDebugFormat(TAG, "updateContactLastReadTime(): bReloadDatabase = %b", bReloadDatabase);
		final String updateUid = contact.getUid();
		BackgroundExecutor.getInstance().execute(new Runnable() {
			@Override
			public void run() {
				AccountItem item;

				if (contact.isTypeRR2()) {
					item = mRR2AccountDAO.getByUid(updateUid);
				} else if (contact.isTypeR9Support()) {
					item = mR9AccountDAO.getByUid(updateUid);
				} else {
					item = mAccountDAO.findByUid(updateUid);
				}

				if (item == null) {
					DebugLog.logWarn(TAG, "get item is null");
					return;
				}

				DebugLog.logDebugFormatIfEnabled(TAG, "item.getAutoDeleteMsgEnable = %b", item.getAutoDeleteMsgEnable());

				if (contact.getLastHistoryReadTime() > item.getLastHistoryReadTime()) {
					item.setLastHistoryReadTime(contact.getLastHistoryReadTime());
				}

				if (contact.isTypeRR2()) {
					if (!mRR2AccountDAO.updateById(item)) {
						DebugLog.logWarn(TAG, "update item fail");
					}
				} else if (contact.isTypeR9Support()) {
					if (!mR9AccountDAO.updateById(item)) {
						DebugLog.logWarn(TAG, "update item fail");
					}
				} else {
					if (!mAccountDAO.update(item)) {
						DebugLog.logWarn(TAG, "update item fail");
					}
				}

				ContactShortcut updateContactShortcut = new ContactShortcut(item);
				if (!TextUtils.isEmpty(item.getLastLagItemJsonString())) {
					updateContactShortcut.setLastLagItemJsonString(item.getLastLagItemJsonString());
				}

				if (bReloadDatabase) {
					loadContactListByDB();
				} else {
					syncContactListCache(updateContactShortcut);
				}
			}
		});
	}

	/**
	 * Only for state 9: when no log exists for the current call, an outgoing log is added with its
	 * first flag false.
	 */
	public void updateEndCallLog(ContactShortcut fromContact, ContactShortcut targetContact, int call_state) {
		if (9 == call_state) {
			if (mCallLogItem == null) {
				addOutcallLog(fromContact, targetContact, false);
			}
		}
	}

	/**
	 * Saves the item on BackgroundExecutor; the in-memory info center list is not refreshed until
	 * loadInfoCenterDAOList runs.
	 */
	public void updateInfoCenterDAOItem(final R2BoxAuthItem item) {
		DebugLog.logDebug(TAG, "updateInfoCenterDAOItem()");
		BackgroundExecutor.getInstance().execute(new Runnable() {
			@Override
			public void run() {
				mInfoCenterDAO.update(item);
			}
		});
	}

	/**
	 * 指定 context 參數後，就屬於建立 singleton。
	 */
	public static SwitchboardManager getInstance(Context context) {
		// Only the first call's context matters; later calls return the same instance. The second
		// null check inside the class lock keeps two threads from both constructing it.
		if (sInstance == null) {
			synchronized (SwitchboardManager.class) {
				if (sInstance == null) {
					sInstance = new SwitchboardManager(context);
				}
			}
		}
		return sInstance;
	}

	/**
	 * Tries uid, then sip account, then email, each an exact key match in the non-RR2 maps; the
	 * first hit wins, so a uid match beats a different contact with the same sip account. Null
	 * input returns null.
	 */
	public ContactShortcut getContactFromMap(ContactShortcut contactShortcut) {
		if (contactShortcut == null) {
			DebugLog.logWarn(TAG, "contactShortcut is null");
			return null;
		}
		ContactShortcut accountMapItem = getContactFromMap(contactShortcut.getUid());

		if (accountMapItem == null) {
			DebugLog.logDebug(TAG, "check voip account map");
			accountMapItem = getContactBySipAccountFromMap(contactShortcut.getSipAccount());
		}

		if (accountMapItem == null) {
			DebugLog.logDebug(TAG, "check mail map");
			accountMapItem = getContactByMailFromMap(contactShortcut.getEmail());
		}

		return accountMapItem;
	}

	/**
	 * Filters the cached list for a level from 1 to 5 by exact parentId into a new list, empty
	 * when nothing matches, and returns null for any other level. Only the cache is read, so
	 * loadV2TreeNodeDAOList must have filled that level.
	 */
	public List<V2TreeNodeItem> getV2TreeNodeDAOList(int mLevel, int filterParent) {
		List<V2TreeNodeItem> filterList = new ArrayList<>();

		if (mLevel == 1) {
			for (V2TreeNodeItem v2TreeNodeItem : mV2TreeNodeItemRootList) {
				if (filterParent == v2TreeNodeItem.parentId) {
					filterList.add(v2TreeNodeItem);
				}
			}
		} else if (mLevel == 2) {
			for (V2TreeNodeItem v2TreeNodeItem : mV2TreeNodeItemLevelListPurple) {
				if (filterParent == v2TreeNodeItem.parentId) {
					DebugLog.logDebugFormatIfEnabled(TAG, "getV2TreeNodeDAOList: level = %d, parentId = %d, v2TreeNodeItem.parentId = %d", mLevel, filterParent, v2TreeNodeItem.getParentId());
					filterList.add(v2TreeNodeItem);
				}
			}
		} else if (mLevel == 3) {
			for (V2TreeNodeItem v2TreeNodeItem : mV2TreeNodeItemLevelListBlue) {
				if (filterParent == v2TreeNodeItem.parentId) {
					DebugLog.logDebugFormatIfEnabled(TAG, "getV2TreeNodeDAOList: level = %d, parentId = %d, v2TreeNodeItem.parentId = %d", mLevel, filterParent, v2TreeNodeItem.getParentId());
					filterList.add(v2TreeNodeItem);
				}
			}
		} else if (mLevel == 4) {
			for (V2TreeNodeItem v2TreeNodeItem : mV2TreeNodeItemLevelListGreen) {
				if (filterParent == v2TreeNodeItem.parentId) {
					DebugLog.logDebugFormatIfEnabled(TAG, "getV2TreeNodeDAOList: level = %d, parentId = %d, v2TreeNodeItem.parentId = %d", mLevel, filterParent, v2TreeNodeItem.getParentId());
					filterList.add(v2TreeNodeItem);
				}
			}
		} else if (mLevel == 5) {
			for (V2TreeNodeItem v2TreeNodeItem : mV2TreeNodeItemLevelListWhite) {
				if (filterParent == v2TreeNodeItem.parentId) {
					DebugLog.logDebugFormatIfEnabled(TAG, "getV2TreeNodeDAOList: level = %d, parentId = %d, v2TreeNodeItem.parentId = %d", mLevel, filterParent, v2TreeNodeItem.getParentId());
					filterList.add(v2TreeNodeItem);
				}
			}
		} else {
			return null;
		}

		return filterList;
	}

	/**
	 * 從資料庫加載聯絡人列表到記憶體
	 */
	public void loadContactListByDB(final bramevio.trueme.cloud.ruby.Callback.NormalCallback callback) {
		// Reads the three tables on BackgroundExecutor while holding the contact list lock, so no
		// other rebuild interleaves. Plain rows of type 9 are skipped, RR2 rows kept only if
		// isTypeRR2Contact, R9 rows only if isR9Support; the rest reach initContactList in table
		// order: plain, RR2, R9.
		DebugLog.logDebug(TAG, "loadContactListByDB()");
		BackgroundExecutor.getInstance().execute(new Runnable() {
			@Override
			public void run() {
				synchronized (mContactList) {
					List<ContactShortcut> updateContactShortcutList = new ArrayList<>();
					List<AccountItem> accountItemList = mAccountDAO.getAllByValidType();
					List<AccountItem> accountRR2ItemList = mRR2AccountDAO.getAllByTypeValid();
					List<AccountItem> accountR9ItemList = mR9AccountDAO.getAllByTypeValid();
					int accountSize = 0;
					if (accountItemList != null) {
						accountSize = accountItemList.size();
						DebugLog.logDebugFormat(TAG, "loadContactListByDB: getAllByTypeValid, accountItemList.size = %d", accountItemList.size());
					}
					if (accountRR2ItemList != null) {
						accountSize += accountRR2ItemList.size();
						DebugLog.logDebugFormat(TAG, "loadContactListByDB: getAllByTypeValid, accountRR2ItemList.size = %d", accountRR2ItemList.size());
					}
					if (accountR9ItemList != null) {
						accountSize += accountR9ItemList.size();
						DebugLog.logDebugFormat(TAG, "loadContactListByDB: getAllByTypeValid, accountR9ItemList.size = %d", accountR9ItemList.size());
					}
					DebugLog.logDebugFormat(TAG, "loadContactListByDB: getAllByTypeValid, accountSize = %d", accountSize);
					if (accountSize > 0) {
						if (accountItemList != null) {
							// 略過類型為 9 的帳號
							for (AccountItem item : accountItemList) {
								if (item.getType() == 9) {
									continue;
								}
								updateContactShortcutList.add(new ContactShortcut(item));
							}
						}
						if (accountRR2ItemList != null) {
							// 只加入 R2 聯絡人
							for (AccountItem item : accountRR2ItemList) {
								if (item.isTypeRR2Contact()) {
									updateContactShortcutList.add(new ContactShortcut(item));
								}
							}
						}
						if (accountR9ItemList != null) {
							// 只加入 R9 聯絡人
							for (AccountItem item : accountR9ItemList) {
								if (item.isR9Support()) {
									updateContactShortcutList.add(new ContactShortcut(item));
								}
							}
						}
					}
					// The array is sized to the raw row count; when rows were filtered out,
					// toArray leaves nulls at the end, which initContactList skips. Example: 5
					// rows with 2 filtered give 3 contacts and 2 trailing nulls. No rows give an
					// empty array, so the cache is cleared and the callback still fires.
					initContactList(updateContactShortcutList.toArray(new ContactShortcut[accountSize]), callback);
				}
			}
		});
	}

	/**
	 * 將通訊紀錄保存至對應聯絡人物件 {@link ContactShortcut}
	 *
	 * @param item            通訊紀錄
	 * @param bReloadDatabase 是否重新加載聯絡人列表的快取資料
	 */
	public void setLastLogToContact(LogItem item, boolean bReloadDatabase) {
		// Saves a log as the last log of its contact, reloading or patching the cache as
		// bReloadDatabase says.
		DebugLog.logDebug(TAG, "setLastLogToContact()");

		ContactShortcut contact = getContactFromMap(item.getTargetId());
		// RR2 text logs are matched in the RR2 uid map; every other subtype uses the non-RR2 uid
		// map, so a log whose contact is in neither is dropped after an error log.
		if (item.getSubtype().equalsIgnoreCase("rr2_text_sent") || item.getSubtype().equalsIgnoreCase("rr2_text_received")) {
			contact = getRR2ContactFromMap(item.getTargetId());
		}

		if (contact == null) {
			DebugLog.logError(TAG, "setLastLogToContact(): contact is null");
			return;
		}

		DebugLog.logDebugIfEnabled(TAG, "setLastLogToContact: getType = " + contact.getType());

		// A log at least as new as the contact's last one moves forward its miss call time if set,
		// auto-delete timestamp when enabled, created time, JSON when non-empty, and unread time
		// for received non-manual logs. An older log only sets the unread time. Example: last log
		// 1000; log 900 sets unread 900, log 1200 sets all.
		if (item.getCreatedDatetime() >= contact.getLastLogCreated()) {
			DebugLog.logWarn(TAG, "setLastLogToContact: logItem.getCreatedDatetime() > contact.getLastLogCreated()");
			if (item.getMissCallTime() != 0) {
				contact.setmLastMissCallTime(item.getMissCallTime());
			}
			if (contact.getAutoDeleteMsgEnable()) {
				contact.setAutoDeleteMsgTimestamp(item.getCreatedDatetime());
			}
			contact.setLastLogCreated(item.getCreatedDatetime());
			DebugLog.logDebugIfEnabled(TAG, "setLastLogToContact: logItem.getLogItemJsonString() = " + item.getLogItemJsonString());
			if (!TextUtils.isEmpty(item.getLogItemJsonString())) {
				contact.setLastLagItemJsonString(item.getLogItemJsonString());
			}
			if (item.isReceiveLogBySubType() && !item.isManualCallOperation()) {
				DebugLog.logDebugIfEnabled(TAG, "setLastLogToContact: contact.setLastHistoryUnReadTime()");
				contact.setLastHistoryUnReadTime(item.getCreatedDatetime());
			}
			updateContact(contact, bReloadDatabase);
		} else {
			if (item.isReceiveLogBySubType() && !item.isManualCallOperation()) {
				DebugLog.logDebugIfEnabled(TAG, "setLastLogToContact: contact.setLastHistoryUnReadTime()");
				contact.setLastHistoryUnReadTime(item.getCreatedDatetime());
			}
			updateContact(contact, bReloadDatabase);
		}

	}

	/**
	 * Ends the call through VoipService with an end_reason extra, such as 10 for incoming calls
	 * that fail isFromContact and 16 for ringing peers that need an upgrade.
	 */
	public void stopVoipCall(int endReason) {
		DebugLog.logDebug(TAG, "stopVoipCall");
		Intent intent = new Intent("voip_endcall");
		intent.putExtra("end_reason", endReason);
		intent.setClass(mContext, VoipService.class);
		mContext.startService(intent);
	}

	/**
	 * Same matching as getX3FileOwnerLinkToParentHash: number suffixes are stripped from the input
	 * and each key, and a key matches when its name without extension is contained in the input's.
	 * The first match's value is returned, or "" when none or the input is empty.
	 */
	public String getX3FileOwnerHash(String hash_name) {
		DebugLog.logDebugIfEnabled(TAG, "getX3FileOwnerHash: filePath = " + hash_name);
		if (TextUtils.isEmpty(hash_name)) {
			return "";
		}
		String value = "";
		hash_name = WalletUtils.stripNumberSuffix(hash_name);
		Map<String, String> filePathOwnerMap = SharedPrefManager.getInstance().getStringMapFromSharedPreferences("pref_x3_hash_owner", "key_file_x3_hash_owner_file_path_list");
		if (filePathOwnerMap != null) {
			for (Map.Entry<String, String> entry : filePathOwnerMap.entrySet()) {
				String key = entry.getKey().toString();
				value = entry.getValue();
				key = WalletUtils.stripNumberSuffix(key);
				if (WalletUtils.getFileNameWithoutExtension(hash_name).contains(WalletUtils.getFileNameWithoutExtension(key))) {
					DebugLog.logDebugIfEnabled(TAG, "getX3FileOwnerHash: value = " + value);
					return value;
				}
			}
		}
		return "";
	}

	/**
	 * True when any group key containing target_email as a substring has at least one hash; the
	 * two-argument overload also requires a given hash in that list.
	 */
	public boolean isContainHashX3Group(String target_email) {
		boolean isContain = false;
		Map<String, String[]> mapX3GroupInfoJson = SharedPrefManager.getInstance().getStringArrayMapFromSharedPreferences("pref_x3_group_info", "key_file_x3_group_info_list");
		if (mapX3GroupInfoJson != null) {
			for (Map.Entry<String, String[]> entry : mapX3GroupInfoJson.entrySet()) {
				String key = entry.getKey().toString();
				String[] value = entry.getValue();
				if (!TextUtils.isEmpty(key)) {
					if (key.contains(target_email)) {
						DebugLog.logDebugFormatIfEnabled(TAG, "getContainHashX3Group: target_email = %s, value = %d", target_email, value.length);
						if (value.length > 0) {
							isContain = true;
							break;
						}
					}
				}
			}
		}
		return isContain;
	}

	/**
	 * With the ">s3p2p_" marker, the part before the first marker is matched case-insensitively
	 * against the hash keys; without it, the name is searched as a substring of each stored JSON
	 * value. The first match is parsed and returned; no match gives null. This overload has no
	 * private-group filter.
	 */
	public S3P2PFileInfo getX3FileInfoByFileNamePrefix(String s3p2p_file_name_with_prefix) {
		DebugLog.logDebugIfEnabled(TAG, "getX3FileInfoByFileNamePrefix: s3p2p_file_name_with_prefix = " + s3p2p_file_name_with_prefix);
		if (TextUtils.isEmpty(s3p2p_file_name_with_prefix)) {
			return null;
		}

		S3P2PFileInfo s3p2pFileInfo = new S3P2PFileInfo();
		boolean isFindMatch = false;

		if (s3p2p_file_name_with_prefix.contains(">s3p2p_")) {
			String[] tmp = s3p2p_file_name_with_prefix.split(">s3p2p_");
			final String hash_sha1 = tmp[0];
			Map<String, String> filePathOwnerMap = SharedPrefManager.getInstance().getStringMapFromSharedPreferences("pref_x3_hash_file_info", "key_file_x3_hash_info_list_all");
			if (filePathOwnerMap != null) {
				for (Map.Entry<String, String> entry : filePathOwnerMap.entrySet()) {
					String key = entry.getKey().toString();
					String value = entry.getValue();
					if (!TextUtils.isEmpty(key)) {
						if (key.equalsIgnoreCase(hash_sha1)) {
							isFindMatch = true;
							S3P2PFileInfo newS3p2pFileInfo = new Gson().fromJson(value, S3P2PFileInfo.class);
							s3p2pFileInfo = newS3p2pFileInfo;
							DebugLog.logDebugIfEnabled(TAG, "getX3FileInfoByFileNamePrefix: p2p_file_name = " + s3p2pFileInfo.p2p_file_name);
							DebugLog.logDebugIfEnabled(TAG, "getX3FileInfoByFileNamePrefix: hash_sha1 = " + hash_sha1);
							break;
						}
					}
				}
			}
			if (isFindMatch) {
				return s3p2pFileInfo;
			}
		} else {
			Map<String, String> filePathOwnerMap = SharedPrefManager.getInstance().getStringMapFromSharedPreferences("pref_x3_hash_file_info", "key_file_x3_hash_info_list_all");
			if (filePathOwnerMap != null) {
				for (Map.Entry<String, String> entry : filePathOwnerMap.entrySet()) {
					String key = entry.getKey().toString();
					String value = entry.getValue();
					if (value.contains(s3p2p_file_name_with_prefix)) {
						isFindMatch = true;
						S3P2PFileInfo newS3p2pFileInfo = new Gson().fromJson(value, S3P2PFileInfo.class);
						s3p2pFileInfo = newS3p2pFileInfo;
						DebugLog.logDebugIfEnabled(TAG, "getX3FileInfoByFileNamePrefix: p2p_file_name = " + s3p2pFileInfo.p2p_file_name);
						DebugLog.logDebugIfEnabled(TAG, "getX3FileInfoByFileNamePrefix: hash_sha1 = " + s3p2pFileInfo.fileSha1);
						break;
					}
				}
			}
			if (isFindMatch) {
				return s3p2pFileInfo;
			}
		}
		return null;
	}

	public S3P2PFileInfo getX3FileInfoByLinkToHash(String mLinkToHash) {
		return null;
	}

	/**
	 * Readable names for the calling state values, used in log lines; values outside 0 to 3 give
	 * an empty string.
	 */
	public static String getStringByCallingStateId(int call_state) {
		switch (call_state) {
		case 0:
			return "STATE_NONE";
		case 1:
			return "STATE_CALL";
		case 2:
			return "STATE_RING";
		case 3:
			return "STATE_TALK";
		default:
			return "";
		}
	}

	private void setEndCallReason(String reason) {
		mEndCallReason = reason;
	}

	/**
	 * Returns the owned list itself, so later setBatchDownloadList calls change what an earlier
	 * caller holds.
	 */
	public List<FileItem> getBatchDownloadList() {
		return itemsToBatchDownload;
	}


	/**
	 * Whole seconds as of the last tick; not reset when the call ends, only when a new duration
	 * starts.
	 */
	public long getCallDuration() {
		return mCallDuration;
	}

	/**
	 * Returns the live cache, not a copy. Every change to it in this class happens while holding
	 * its monitor, so a caller can synchronize on it while iterating to avoid seeing a rebuild
	 * halfway.
	 */
	public List<ContactShortcut> getContactList() {
		return mContactList;
	}

	/**
	 * Live list filled by loadCreditDAOcreditItemList and emptied by clearContactData on every
	 * contact rebuild.
	 */
	public List<CreditItem> getCreditItemList() {
		return mCreditItemList;
	}

	public DialogFragment getDialog() {
		return mDialogFragment;
	}

	/**
	 * Text built in onNotifyCallEnded from the mapped end reason; it stays until the next call
	 * ends.
	 */
	public String getEndCallReason() {
		return mEndCallReason;
	}

	/**
	 * Live list, refilled only by loadInfoCenterDAOList; updateInfoCenterDAOItem does not touch
	 * it.
	 */
	public List<R2BoxAuthItem> getInfoCenterList() {
		return mInfoCenterList;
	}

	public List<V2TreeNodeItem> getInvitedV2TreeNodeDAOList() {
		return mV2TreeNodeIteminvitedList;
	}

	public ContactShortcut getMakeCallContact() {
		return mMakeCallContact;
	}

	/**
	 * Live list filled by loadR2BoxTransactionDAOList and emptied by clearContactData on every
	 * contact rebuild.
	 */
	public List<R2BoxTransactionItem> getR2BoxTransactionItemList() {
		return mR2BoxTransactionItemList;
	}

	public ContactShortcut getRingContact() {
		return mRingContact;
	}

	public ContactShortcut getTalkContact() {
		return mTalkContact;
	}

	/**
	 * Null between calls; set only when a call starts with both contacts known.
	 */
	public VoipCallEvent getVoipCallEvent() {
		return mVoipCallEvent;
	}

	/**
	 * 是否為編輯聯絡人模式
	 *
	 * @return 是：進入編輯模式
	 */
	public boolean isEditContact() {
		return mbEditContactMode;
	}

	public boolean isCallDurationStart() {
		return mbCallDurationStart;
	}
}
