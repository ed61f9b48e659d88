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

import filelist.FileItem;

import com.fiziico.r2.R;
import com.google.gson.Gson;

import app.contact.actions.ContactShortcutListener;

import app.database.dao.AccountDao;
import app.database.dao.AccountDao2;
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

public class SwitchboardManager implements OnRubyCloudListener, OnRubyAccountListener {
    private static final String TAG = AppLogger.getTagPrefix() + SwitchboardManager.class.getSimpleName();

    private static SwitchboardManager sInstance = null;

    /**
     * Both listener lists are synchronized wrappers, and every loop over them locks the list
     * itself.
     */
    private final List<OnSwitchboardListener> mOnSwitchboardListeners = Collections.synchronizedList(new ArrayList<>());
    private final List<OnPremiumListener>     mOnPremiumListeners     = Collections.synchronizedList(new ArrayList<>());

    // Database
    private Context         mContext;
    private MsgHandler      mHandler;
    private AccountDao      mAccountDAO;
    private Rr2AccountDao   mRR2AccountDAO;
    private AccountDao2     mR9AccountDAO;
    private CreditDao       mCreditDAO;
    private R2BoxTransactionDAO mR2BoxTransactionDAO;
    private InfoCenterDao   mInfoCenterDAO;
    private V2TreeNodeDAO   mV2TreeNodeDAO;

    private SharedPrefManager mSharedPrefManager;

    private static final int MSG_GET_CALL_CURRENT_TIME_MILLIS          = 1;

    /**
     * Holds the manager only weakly, so queued messages do not keep it alive. If it has been
     * collected, the message is logged and dropped. The no-argument Handler constructor binds to
     * the Looper of the constructing thread, so the first instance must be created on a thread
     * that has one.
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

    private final List<ContactShortcut>                 mContactList                = new ArrayList<>();
    private Map<String, ContactShortcut>                mContactUidMap              = new HashMap<>();
    private Map<String, ContactShortcut>                mContactRR2UidMap           = new HashMap<>();
    private Map<String, ContactShortcut>                mContactSipAccountMap       = new HashMap<>();
    private Map<String, ContactShortcut>                mContactMailMap             = new HashMap<>();
    private Map<String, Bitmap>                         mContactListRR2HeadImageMap = new HashMap<>();
    private Map<String, Bitmap>                         mRR2HeadImageMap            = new HashMap<>();
    private Map<String, Bitmap>                         mRR2TicketImageMap          = new HashMap<>();
    private Map<String, Bitmap>                         mPPGTicketImageMap          = new HashMap<>();
    private Map<String, ArrayList<BulletinInfo>>        mContactListRR2BulletinMap  = new HashMap<>();

    private final List<CreditItem>                      mCreditItemList                 = new ArrayList<>();
    private final List<R2BoxTransactionItem>             mR2BoxTransactionItemList      = new ArrayList<>();
    private final List<R2BoxAuthItem>                    mInfoCenterList                 = new ArrayList<>();
    private final List<V2TreeNodeItem>                  mV2TreeNodeItemRootList         = new ArrayList<>();
    private final List<V2TreeNodeItem>                  mV2TreeNodeItemLevelListPurple  = new ArrayList<>();
    private final List<V2TreeNodeItem>                  mV2TreeNodeItemLevelListBlue    = new ArrayList<>();
    private final List<V2TreeNodeItem>                  mV2TreeNodeItemLevelListGreen   = new ArrayList<>();
    private final List<V2TreeNodeItem>                  mV2TreeNodeItemLevelListWhite   = new ArrayList<>();
    private final List<V2TreeNodeItem>                  mV2TreeNodeIteminvitedList      = new ArrayList<>();
    private final List<FileItem> itemsToBatchDownload                                   = new ArrayList<>();

    // calling
    private ContactShortcut mCallStateContact;
    private LogItem         mCallLogItem;
    private int             mCallingState                           = 0;
    private VoipCallEvent   mVoipCallEvent;
    private String          mEndCallReason;
    private ContactShortcut mTalkContact;
    private ContactShortcut mRingContact;
    private ContactShortcut mMakeCallContact;

    private boolean         mbEditContactMode                       = false;

    private boolean         mbToggleSpeakerOn                       = false;
    private boolean         mbToggleMute                            = false;

    // control button
    private boolean mbSpeakerphoneOn                                = false;
    private boolean mbMicrophoneMute                                = false;

    // start call or stop call
    private boolean mbCallDurationStart                             = false;
    private long    mCallDuration                                   = 0;
    private long    mCallStartTimeMillis                            = 0;

    // Contact Shortcut
    private ContactShortcut mDeleteContact;

    // dialog
    private DialogFragment      mDialogFragment;
    private MessageDialogFragment mMessageDialogFragment;

    private ContactShortcutListener mOnContactPickerListener    = new ContactShortcutListener() {
        @Override
        public void onCallContact(ContactShortcut contactShortcut) {
            AppLogger.logDebug(TAG, "OnContactPickerListener: onCallContact()");
            if (contactShortcut == null) {
                AppLogger.logError(TAG, "OnContactPickerListener: onCallContact, contact should not be null");
                return;
            }

            // In fake mode, a toast replaces dialing and no dialing activity starts.
            if (isFakeMode()) {
                Toast.makeText(mContext, mContext.getString(R.string.account_expired_message), Toast.LENGTH_LONG).show();
            } else {
                showDialingActivity(contactShortcut);
            }
        }

        @Override
        public void onDeleteContact(ContactShortcut contactShortcut) {
            AppLogger.logDebug(TAG, "OnContactPickerListener: onDeleteContact()");
            if (contactShortcut == null) {
                AppLogger.logError(TAG, "OnContactPickerListener: onDeleteContact, contact should not be null");
                return;
            }

            // The tracked activity is cast directly, so it must be a FragmentActivity or this
            // throws ClassCastException.
            FragmentActivity activity = (FragmentActivity) CurrentActivityTracker.getInstance().getActivity();
            if (activity != null && !activity.isFinishing()) {
                // mDeleteContact must be set before the dialog shows, because the confirm callback
                // deletes whatever it holds at that moment.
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

            // Contacts without a SIP account get a toast and no command is sent.
            if (TextUtils.isEmpty(contactShortcut.getSipAccount())) {
                AppLogger.logError(TAG, "OnContactPickerListener: onSendSecureFile, contact should not be sip account");
                Toast.makeText(mContext, mContext.getString(R.string.receiver_is_deactivated), Toast.LENGTH_LONG).show();
                return;
            }

            Toast.makeText(mContext, mContext.getString(R.string.contact_picker_request_join_friend), Toast.LENGTH_LONG).show();
            RubyAccountManager.getInstance(mContext).sendAddVoipCommand(1,
                    contactShortcut.getUsername(), contactShortcut.getSipAccount(), contactShortcut.getEmail());
        }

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
                // The target is passed by uid under the key "HistoryActivity.TargetID", which
                // HistoryActivity must read with the same string.
                intent.putExtra("HistoryActivity.TargetID", contactShortcut.getUid());
                activity.startActivity(intent);
            } else {
                AppLogger.logWarn(TAG, "activity is null or finishing");
            }
        }
    };

    /**
     * Builds the instance on first use from the helper's context through getInstance(Context).
     */
    public static SwitchboardManager getInstance() {
        if (null == sInstance) {
            return getInstance(ApplicationContextHelper.getInstance().getContext());
        }

        return sInstance;
    }

    /**
     * The context argument only serves the null check, which throws RuntimeException. Every DAO
     * and the prefs manager use the context from ApplicationContextHelper instead.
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
        mR9AccountDAO = new AccountDao2(mContext);
        mCreditDAO = new CreditDao(mContext);
        mR2BoxTransactionDAO = new R2BoxTransactionDAO(mContext);
        mInfoCenterDAO = new InfoCenterDao(mContext);
        mV2TreeNodeDAO = new V2TreeNodeDAO(mContext);
        mSharedPrefManager = SharedPrefManager.getInstance(mContext);
    }

    private MessageDialogFragment getDeleteContactDialogFragment(Context context) {
        AppLogger.logDebug(TAG, "getDeleteContactDialogFragment()");

        MessageDialogFragment fragment = new MessageDialogFragment();
        fragment.setListener(mMessageDialogListener);

        // The argument keys are plain strings, so a renamed key here is not caught at compile
        // time.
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
            // A confirm without a message takes the same path as one with a message.
            onClickConfirmButton(tag, null);
        }

        @Override
        public void onClickConfirmButton(String tag, String message) {
            // The contact is deleted before the dialog hides. Dismissing by cancel runs neither
            // the delete nor hideDialog.
            deleteContact(mDeleteContact);
            hideDialog();
        }
    };

    /**
     * Iterating a Collections.synchronizedList requires holding its lock. A listener that adds or
     * removes itself during the loop gets a ConcurrentModificationException.
     */
    private void notifySendSecureFile(ContactShortcut contactShortcut) {
        synchronized (mOnSwitchboardListeners) {
            for (OnSwitchboardListener l : mOnSwitchboardListeners) {
                l.onSendSecureFile(contactShortcut);
            }
        }
    }

    /**
     * The request code is always 0 and FLAG_UPDATE_CURRENT is set. Intents equal under
     * Intent.filterEquals therefore share one PendingIntent, and the latest extras win.
     * FLAG_IMMUTABLE satisfies the mutability flag Android 12 requires.
     */
    private PendingIntent getReceiver(boolean isAnswer, ContactShortcut contactShortcut) {
        return PendingIntent.getBroadcast(mContext, 0,
                NotificationReceiver.buildIntent(mContext, isAnswer, contactShortcut),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Maps the state of an ended VoipCall to an end-reason code. Returns -1 when the call is null
     * or its state has no case here, such as 19 or anything below 5. For example, state 12 returns
     * 13. States 10 and 17 both return 4, so the reason cannot be mapped back to a single state.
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
     * Stores the elapsed call time in whole seconds, truncated by integer division, so 2500 ms
     * after mCallStartTimeMillis gives 2. While mbCallDurationStart is true, this re-arms itself
     * to run again one second later.
     */
    private void onGetCallCurrentTimeMillis() {
        mCallDuration = (System.currentTimeMillis() - mCallStartTimeMillis) / 1000;

        if (mbCallDurationStart) {
            // Removes any queued tick before posting the next one, so repeated calls still leave
            // only one pending message and the timer never runs twice per second.
            mHandler.removeMessages(MSG_GET_CALL_CURRENT_TIME_MILLIS);
            mHandler.sendEmptyMessageDelayed(MSG_GET_CALL_CURRENT_TIME_MILLIS, 1000);
        }
    }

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

                // This callback runs only for a non-null log. The log is attached to the contact
                // and kept as mCallLogItem before audio focus is requested.
                setLastLogToContact(log);

                mCallLogItem = log;

                try {
                    AppLogger.logDebug(TAG, "addOutcallLog: requestAudioFocus");
                    AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
                    // Audio focus is requested without a change listener. A refusal or an
                    // exception is only logged or ignored, and the call goes on either way.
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

    private void gotoContactIncomingActivity(ContactShortcut contactShortcut, int callingState) {
        String TAG = SwitchboardManager.TAG;
        AppLogger.logDebug(TAG, "gotoContactIncomingActivity())");

        // From Android 10 on, apps in the background cannot start activities unless they hold the
        // draw-over-apps permission. Without it, a notification is shown instead. State 3 skips
        // this check and always starts the activity.
        if (FileUtils.isAndroidQOrLater() && callingState != 3) {
            AppLogger.logDebug(TAG, "gotoContactIncomingActivity: isAndroid10OrNewer");
            if (Settings.canDrawOverlays(mContext)) {
                AppLogger.logDebug(TAG, "gotoContactIncomingActivity: Show Activity");
                Intent intent = new Intent(mContext, ContactIncomingActivity.class);
                // The contact travels as Gson JSON under "extra_contact_shortcut", so the
                // receiving activity must parse the same type.
                String mContactShortcutStr = new Gson().toJson(contactShortcut);
                intent.putExtra("extra_contact_shortcut", mContactShortcutStr);
                // FLAG_ACTIVITY_NEW_TASK is required when starting an activity from a non-activity
                // context.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(intent);
            } else {
                AppLogger.logDebug(TAG, "gotoContactIncomingActivity: Show Notification");
                clearIncomingCallNotification();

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

    private void gotoContactDialingActivity(ContactShortcut contactShortcut) {
        String TAG = SwitchboardManager.TAG;
        AppLogger.logDebug(TAG, "gotoContactDialingActivity()");

        // Nothing is shown until OOBE has completed.
        if (!RubyCloudManager.getInstance().isOOBECompleted()) {
            AppLogger.logWarn(TAG, "gotoContactDialingActivity: not OOBE completed");
            return;
        }

        int callingState = SwitchboardManager.getInstance().getCallingState();
        AppLogger.logDebug(TAG, "showIncomingActivity: callingState = " + callingState);

        // Unlike the incoming path, this always uses a notification on Android 10 and later when
        // the state is not 3. There is no overlay-permission check here.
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
     * Rebuilds the list and all lookup maps under the mContactList lock, after clearing the old
     * data first. The shortcut index is the position in mContactList, so skipped null entries
     * leave no gaps: [a, null, b] gives a=0 and b=1. On a duplicate key, the later contact
     * replaces the earlier one in the map, but both stay in the list.
     */
    private void initContactList(ContactShortcut[] contactShortcuts, bramevio.trueme.cloud.ruby.Callback.NormalCallback normalCallback) {
        AppLogger.logDebug(TAG, "initContactList()");
        synchronized(mContactList){
            clearContactData(false);
            if (contactShortcuts != null) {
                List<ContactShortcut> tempContactList = Collections.synchronizedList(new ArrayList<>());
                tempContactList.addAll(Arrays.asList(contactShortcuts));

                int contactNum = tempContactList.size();
                for (int i = 0 ; i < contactNum; i++ ) {
                    ContactShortcut contact = tempContactList.get(i);

                    if (contact != null) {
                        AppLogger.logDebugFormat(TAG, "initContactList: user name = %s, email = %s, type = %d", contact.getUsername(), contact.getEmail(), contact.getType());
                        contact.setShortcut(mContactList.size());
                        mContactList.add(contact);
                        // RR2 contacts are indexed by uid only. They never enter the SIP-account
                        // or mail maps, so lookups by mail do not find them.
                        if(contact.isTypeRR2()){
                            mContactRR2UidMap.put(contact.getUid(), contact);
                        }else{
                            mContactUidMap.put(contact.getUid(), contact);
                            // Empty SIP accounts and emails are not used as keys, so contacts
                            // without them are reachable only through the uid map.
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

                // The callback fires only for a non-null array. Listeners are notified in both
                // cases, including after a clear with a null array.
                if (normalCallback != null)
                    normalCallback.onSucceeded();
            }

            // Listeners run while mContactList is still locked. A listener that waits on another
            // thread needing that lock will block.
            notifyUpdateContactList();
        }
    }

    private void notifyUpdateContactList() {
        synchronized (mOnSwitchboardListeners) {
            for (OnSwitchboardListener l : mOnSwitchboardListeners) {
                l.onNotifyUpdateContactList();
            }
        }
    }
}
