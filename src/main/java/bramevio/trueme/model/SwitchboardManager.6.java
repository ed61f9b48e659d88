package bramevio.trueme.model;

import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.text.TextUtils;
import bramevio.trueme.cloud.ruby.Callback.NormalCallback;
import bramevio.trueme.cloud.ruby.Callback.V2TreeNodeCallBack;
import bramevio.trueme.cloud.ruby.model.RestfulError;
import bramevio.trueme.database.model.AccountItem;
import bramevio.trueme.database.model.LogItem;
import bramevio.trueme.database.model.V2TreeNodeItem;
import bramevio.trueme.model.listeners.OnRubyAccountCallback;
import bramevio.trueme.model.listeners.OnRubyAccountListener;
import bramevio.trueme.model.listeners.OnRubyCloudListener;
import bramevio.trueme.model.listeners.OnSwitchboardListener;
import bramevio.trueme.model.models.ContactShortcut;
import bramevio.trueme.model.models.HDWalletInfo;
import bramevio.trueme.model.models.VoipCallEvent;
import bramevio.trueme.service.VoipCall;

import com.fiziico.r2.R;
import com.google.gson.Gson;

import app.database.dao.AccountDao;
import app.database.dao.V2TreeNodeDAO;
import app.notification.NotificationHelper;
import app.util.BackgroundExecutor;
import app.util.DebugLog;
import app.util.WalletUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SwitchboardManager implements OnRubyCloudListener, OnRubyAccountListener {
    private static final String TAG = DebugLog.getTagPrefix() + "SwitchboardManager";

    private AccountDao mAccountDAO;
    private V2TreeNodeDAO mV2TreeNodeDAO;

    private SharedPrefManager mSharedPrefManager;

    private LogItem mCallLogItem;

    /**
     * Listeners may register from other threads, so every iteration must hold this list's lock.
     */
    private final List<OnSwitchboardListener> mOnSwitchboardListeners = Collections.synchronizedList(new ArrayList<OnSwitchboardListener>());

    /**
     * These are per-level caches: level 1 root, 2 purple, 3 blue, 4 green, 5 white. They are
     * cleared on the caller's thread and filled on the background executor.
     */
    private final List<V2TreeNodeItem> mV2TreeNodeItemRootList = new ArrayList<>();
    private final List<V2TreeNodeItem> mV2TreeNodeItemLevelListPurple = new ArrayList<>();
    private final List<V2TreeNodeItem> mV2TreeNodeItemLevelListBlue = new ArrayList<>();
    private final List<V2TreeNodeItem> mV2TreeNodeItemLevelListGreen = new ArrayList<>();
    private final List<V2TreeNodeItem> mV2TreeNodeItemLevelListWhite = new ArrayList<>();

    private Context mContext;

    /**
     * Reads the valid accounts off the main thread and wraps each one in a ContactShortcut, in DAO
     * order.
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

                // Stays null, not an empty array, when the DAO returns null or no accounts.
                // initContactList receives that null.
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

    public void loadV2TreeNodeDAOList(final int level, final V2TreeNodeCallBack callback) {
        DebugLog.logDebug(TAG, "loadV2TreeNodeDAOList(), level = " + level);

        // The level's cache is cleared on the calling thread before the background read. While the
        // read runs the list is empty, and if the read returns no rows it stays empty.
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
                            // The callback receives the cached list itself, not a copy. A later
                            // load of the same level clears and refills that same object.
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
                            // A level outside 1..5 that has rows calls onFail. The update
                            // notification below still fires for it.
                            callback.onFail();
                        }
                        onNotifyUpdateV2TreeNodeList();
                        return;
                    }
                }
                // Reached when the DAO returns null or no rows for the level.
                callback.onFail();
            }
        });
    }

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
                // Cloud failure and not-found only log. No local contact is touched.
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
                            // An existing contact keeps its local display name instead of the name
                            // the server returned.
                            responseContact.setUsername(existedContact.getUsername());
                            updateContact(responseContact, true);
                        }

                        NotificationHelper.updateServiceNotificationIfOobe();

                        // new Handler() binds to the Looper of the thread running this callback,
                        // so that thread must have one. The backup runs 2000 ms later, and only if
                        // the stored wallet info parses and has a V2 address.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                String walletInfoJsonStr = SharedPrefManager.getInstance().getMelreZaInfo();
                                // Gson returns null for a null stored string, and the check below
                                // covers that case.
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

    @Override
    public void onAddAccountApproveAckFail(String accountUsername, String accountMail) {
        DebugLog.logInfo(TAG, "onAddAccountApproveAckFail()");
        // Iterating a synchronizedList needs a manual lock on the list. Without it, a listener
        // added or removed during the loop could cause a ConcurrentModificationException.
        synchronized (mOnSwitchboardListeners) {
            for (OnSwitchboardListener listener : mOnSwitchboardListeners) {
                listener.onNotifyAddAccountApproveFail();
            }
        }
    }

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
                // A rejected request keeps the contact locally as type 3 rather than deleting it.
                existedContact.setType(3);
                DebugLog.logDebug(TAG, "update contact");
                updateContact(existedContact, false);
            }
        }
    }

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
                            // Type is forced to 6 whatever the server returned, for both new and
                            // existing contacts.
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
                // Type is set to 3 before deleting, so the deleted object carries that type.
                existedContact.setType(3);
                DebugLog.logDebug(TAG, "delete contact");
                deleteContact(existedContact);

                NotificationHelper.updateServiceNotificationIfOobe();
            }

        }
    }

    /**
     * The voip account is the from number when this side is the caller, otherwise the to number.
     * An empty account or incomplete OOBE stops the call before any state changes.
     */
    public void onNotifyCallAnswered(VoipCall call, boolean bCaller) {
        DebugLog.logDebugFormat(TAG, "onNotifyCallAnswered(): bCaller = %b", bCaller);

        if (call == null) {
            DebugLog.logError(TAG, "onNotifyCallAnswered: call should not be null");
            stopVoipCall();
            return;
        }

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

        ContactShortcut contactWithVoipAccount = new ContactShortcut(
                1,
                "-1",
                "0",
                WalletUtils.getVoipWithoutDomain2(voipAccount),
                voipAccount,
                "", "", "",
                true, "", "");

        // Contact info is reset first so the previous call's contact cannot remain next to the new
        // one.
        resetContactInfo();
        if (bCaller) {
            setMakeCallContact(contactWithVoipAccount);
        } else {
            setRingContact(contactWithVoipAccount);

            AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
            // Communication audio mode is set only on the receiving side here.
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        }
        setCallingState(3);

        if (mCallLogItem != null) {
            // Only unread status 0 moves to 1. Other read statuses are kept.
            if (mCallLogItem.getReadStatus() == 0) {
                mCallLogItem.setReadStatus(1);
            }

            mCallLogItem.setContent("answered");
            RubyLogManager.getInstance(mContext).updateLogItem(mCallLogItem, null);
        }

        ContactShortcut maybeCallContact;
        if (bCaller) {
            maybeCallContact = getContactByMailFromMap(call.getFromNumber());
        } else {
            maybeCallContact = getContactByMailFromMap(call.getToNumber());
        }
        NotificationHelper.getInstance().onNotifyCallAnsweredOnR2Service2(bCaller, maybeCallContact);

        showIncomingActivity(getCallingContact());
    }

    /**
     * A null call or empty account returns without resetting audio mode, calling state or the log
     * item.
     */
    public void onNotifyCallEnded(VoipCall call, boolean bCaller) {
        DebugLog.logDebugFormat(TAG, "onNotifyCallEnded(): bCaller = %b", bCaller);

        if (call == null) {
            DebugLog.logError(TAG, "onNotifyCallEnded: call should not be null");
            return;
        }

        String voipAccount = bCaller ? call.getFromNumber() : call.getToNumber();
        if (TextUtils.isEmpty(voipAccount)) {
            DebugLog.logError(TAG, "voipAccount should not be empty");
            return;
        }
        DebugLog.logSensitiveFormat(TAG, "onCallEnded: voipAccount = %s", voipAccount);

        AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        // Audio mode returns to normal before the log and state handling below.
        audioManager.setMode(AudioManager.MODE_NORMAL);

        clearVoipCallEvent();

        ContactShortcut contactWithVoipAccount = new ContactShortcut(
                1,
                "-1",
                "0",
                WalletUtils.getVoipWithoutDomain2(voipAccount),
                voipAccount,
                "", "", "",
                true, "", "");

        // This lookup is used only for logging.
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
                mCallLogItem.setContent(String.valueOf(getCallDuration()));
                RubyLogManager.getInstance(mContext).updateLogItem(mCallLogItem, null);
            } else {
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
                    // With state 14 no miss-call time is saved, but the log is still attached to
                    // the contact below.
                    if (call.getState() != 14) {
                        DebugLog.logDebugIfEnabled(TAG, "call.getResult() != END_NETWORK_ERROR");
                        if (call.getState() != 11 && call.getState() != 9
                                && call.getState() != 19 && call.getState() != 14) {
                            DebugLog.logDebugIfEnabled(TAG, "NOT END_R2_DISCONNECT || END_RING_TIMEOUT");
                            // Takes the log item's own creation time, converts it from
                            // milliseconds to seconds and adds the same 10 s, so a creation time
                            // of 5,000,000 ms saves 5,010.
                            SharedPrefManager.getInstance(mContext).saveLastMissCallCreateTime(mCallLogItem.getCreatedDatetime() / 1000 + 10);
                        } else {
                            DebugLog.logDebugIfEnabled(TAG, "END_R2_DISCONNECT || END_RING_TIMEOUT");
                            long lastMissCallTimeInMs = System.currentTimeMillis() / 1000 + 10;
                            SharedPrefManager.getInstance(mContext).saveLastMissCallCreateTime(lastMissCallTimeInMs);
                        }
                    }
                    // Only this fallback branch attaches the log to the contact. The answered
                    // branch and states 12, 13 and 21 only update the stored log.
                    setLastLogToContact(mCallLogItem);
                }
            }
            DebugLog.logDebug(TAG, "Set CallLogItem as null");
            // The item is cleared in every branch, so a repeated ended event cannot update or
            // attach the same log again.
            mCallLogItem = null;
        }

        int endReason = getVoipCallEndReason(call);
        DebugLog.logErrorFormat(TAG, "onCallEnded(): endReason = %d", endReason);
        setEndCallReason(VoipCallEvent.getEndReasonString(mContext, endReason, contactWithVoipAccount));
        setCallingState(0);
        resetContactInfo();
        hideDialog();

        NotificationHelper.updateServiceNotificationIfOobe();

        // Any exception from abandoning audio focus is ignored so the end event below is still
        // dispatched.
        try {
            audioManager.abandonAudioFocus(null);
        } catch (Exception e) {
            // nothing
        }

        // When the end reason is -1, no call event is dispatched. The state, contact info, dialog
        // and notification have already been reset above, so that cleanup still happens.
        if (endReason == -1) {
            return;
        }

        // The defaults pair the to number with callFrom and the from number with callTo. If the
        // sign-up contact matches neither side, the event is "call_outgoing" with these raw
        // numbers and both contacts null.
        String callFrom = call.getToNumber();
        String callTo = call.getFromNumber();
        String voipEvent = "call_outgoing";
        ContactShortcut fromContact = null;
        ContactShortcut toContact = null;

        ContactShortcut loginContact = mSharedPrefManager.loadSignUpContact();
        if (loginContact != null) {
            if (loginContact.getSipAccount().equals(call.getToNumber())) {
                callFrom = loginContact.getUsername();

                // If no contact has this SIP account, callTo stays the raw number and toContact is
                // null.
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
                // Only a match on the from number marks the event as incoming.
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
}
