package bramevio.trueme.model;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;
import app.database.dao.AccountDao;
import app.database.dao.AccountDao2;
import app.database.dao.Rr2AccountDao;
import app.util.BackgroundExecutor;
import app.util.DebugLog;
import app.util.JsonHelper;
import app.util.WalletUtils;
import bramevio.trueme.cloud.ruby.model.PhoneCallHistory;
import bramevio.trueme.cloud.ruby.model.RestfulError;
import bramevio.trueme.database.model.AccountItem;
import bramevio.trueme.database.model.LogItem;
import bramevio.trueme.model.listeners.OnAddContactRequestCallback;
import bramevio.trueme.model.listeners.OnContactToJsonFileCallback;
import bramevio.trueme.model.listeners.OnPremiumListener;
import bramevio.trueme.model.listeners.OnRubyAccountCallback;
import bramevio.trueme.model.listeners.OnRubyAccountListener;
import bramevio.trueme.model.listeners.OnRubyCloudListener;
import bramevio.trueme.model.listeners.OnRubyLogCallback;
import bramevio.trueme.model.listeners.R2Callback;
import bramevio.trueme.model.models.ContactShortcut;
import bramevio.trueme.model.models.CreditTransferItem;
import bramevio.trueme.model.models.VoipCallEvent;
import bramevio.trueme.model.models.VoipMessageInfo;
import bramevio.trueme.service.VoipService;

import com.fiziico.r2.R;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

/**
 * Coordinates contacts, call logs, credit transfers and backups between the local DAOs, the Ruby
 * managers and VoipService. Also keeps an in-memory contact cache.
 */
public class SwitchboardManager implements OnRubyCloudListener, OnRubyAccountListener {
    private final static String TAG = DebugLog.getTagPrefix() + "SwitchboardManager";

    /**
     * Guarded by synchronizing on the list itself, as syncContactListCache does.
     */
    private final List<ContactShortcut> mContactList = new ArrayList<>();
    private Context mContext;
    private AccountDao mAccountDAO;
    private Rr2AccountDao mRR2AccountDAO;
    private AccountDao2 mR9AccountDAO;
    /**
     * A synchronized list still needs its own lock held while iterating, as done below.
     */
    private final List<OnPremiumListener> mOnPremiumListeners = Collections.synchronizedList(new ArrayList<OnPremiumListener>());


    private void onNotifyUpdateV2TreeNodeList() {
        // Held for the whole iteration so concurrent add or remove cannot break the loop.
        synchronized (mOnPremiumListeners) {
            for (OnPremiumListener listener : mOnPremiumListeners) {
            }
        }
    }

    private void sendUpdateR2AppWarningText(ContactShortcut contact, boolean bHistoryFollower) {
        String msg;
        DebugLog.logDebug(TAG, "sendUpdateR2AppWarningText()");
        // A one-element target list, because sendTextMsg takes a list of recipients.
        List<ContactShortcut> mTargetContactList = Collections.synchronizedList(new ArrayList<ContactShortcut>());
        mTargetContactList.add(contact);
        // True selects the outgoing-call upgrade warning, and false the incoming-call one.
        if (bHistoryFollower) {
            msg = mContext.getString(R.string.history_make_call_warning_upgrade);
        } else {
            msg = mContext.getString(R.string.history_incoming_call_warning_upgrade);
        }

        VoipMessageInfo voipMessageInfo = new VoipMessageInfo();
        voipMessageInfo.targetContactList = mTargetContactList;
        voipMessageInfo.inputString = msg;
        // The recipient is not added to the contact database by this send.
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

    private void stopVoipCall() {
        DebugLog.logDebug(TAG, "stopVoipCall");
        // An explicit intent with action "voip_endcall" is delivered to VoipService. startService
        // starts the service if it is not running.
        final Intent intent = new Intent("voip_endcall");
        intent.setClass(this.mContext, VoipService.class);
        this.mContext.startService(intent);
    }

    private void syncContactListCache(final ContactShortcut contact) {
        // A null contact is only logged, and the cache is left untouched.
        if (contact == null) {

            DebugLog.logError(TAG, "syncContactListCache should not be null");
            return;

        }
        DebugLog.logDebug(TAG, "syncContactListCache()");
        String contactUid = contact.getUid();
        synchronized (mContactList) {
            // update account in mContactList
            for (int i = 0, len = mContactList.size(); i < len; i++) {
                ContactShortcut person = mContactList.get(i);
                if (person == null) {
                    continue;
                }
                String uid = person.getUid();
                // A match needs a non-empty uid and the same type. The same uid with a different
                // type counts as a separate entry. Only the first match is replaced, because of
                // the break below.
                if (!TextUtils.isEmpty(contactUid) && contactUid.equals(uid)
                        && person.getType() == contact.getType()) {
                    // Keeps the later of the two read times, so replacing the cached entry never
                    // moves the read time backwards. For example, cached 500 and incoming 300
                    // gives incoming 500.
                    if (contact.getLastHistoryReadTime() < person.getLastHistoryReadTime()) {
                        contact.setLastHistoryReadTime(person.getLastHistoryReadTime());
                    }
                    TextUtils.isEmpty(person.getLastLagItemJsonString());

                    mContactList.set(i, contact);
                    break;
                }
            }

            // Runs whether or not a match was found, still under the list lock. An empty cache is
            // passed as null rather than as an empty array.
            initContactList(mContactList.size() > 0 ? mContactList.toArray(new ContactShortcut[mContactList.size()]) : null, null);
        }

    }

    public void RequestJoinFriend(final ContactShortcut contact) {
        DebugLog.logDebug(TAG, "OnContactPickerListener: onRequestJoinFriend()");
        if (contact == null) {
            DebugLog.logError(TAG, "contact should not be null");
            return;
        }
        // Without a SIP account the user sees the deactivated toast, and no command is sent.
        if (TextUtils.isEmpty(contact.getSipAccount())) {
            DebugLog.logError(TAG, "contact should not be sip account");
            Toast.makeText(mContext, mContext.getString(R.string.receiver_is_deactivated), Toast.LENGTH_LONG).show();
            return;
        }

        Toast.makeText(mContext, mContext.getString(R.string.contact_picker_request_join_friend), Toast.LENGTH_LONG).show();
        RubyAccountManager.getInstance(mContext).sendAddVoipCommand(1, contact.getUsername(), contact.getSipAccount(), contact.getEmail());
    }

    public void addContact(final ContactShortcut contact, final OnAddContactRequestCallback onRequestListener) {
        DebugLog.logDebug(TAG, "addContact()");
        if (contact == null) {
            DebugLog.logError(TAG, "contact should not be null");
            return;
        }
        // The uid is captured here for logging. The insert and reload run off the caller's thread.
        final String addUid = contact.getUid();
        BackgroundExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                DebugLog.logDebugFormat(TAG, "addUid = %s", addUid);
                DebugLog.logDebugFormat(TAG, "addEmail = %s", contact.getEmail());
                DebugLog.logDebugFormat(TAG, "addDomainId = %s", contact.getDomainId());
                AccountItem accountItem = new AccountItem(contact);
                // RR2 is checked before R9 support, so a contact that reports both goes to the RR2
                // DAO. Anything else goes to the default DAO.
                if (contact.isTypeRR2()) {
                    mRR2AccountDAO.insertAccount(accountItem);
                } else if (contact.isTypeR9Support()) {
                    mR9AccountDAO.insertAccount(accountItem);
                } else {
                    mAccountDAO.insertAccount(accountItem);
                }
                // The listener is called on the background thread, after the insert and before the
                // cache reload.
                if (onRequestListener != null) {
                    onRequestListener.onInviteContact(contact);
                }
                // Reloads from the database so the cache includes the row just inserted.
                loadContactListByDB();
            }
        });
    }

    /**
     * Posts one missed-call log per record and can raise one incoming-call event per record.
     */
    public void addMissCallLogItemtoDB(final PhoneCallHistory[] RecordList, boolean bNotifyCallEvent) {
        for (int i = 0; i < RecordList.length; i++) {
            PhoneCallHistory record = RecordList[i];
            final String caller = record.caller;
            final long created_at_millis = record.createdAt;
            // Every iteration reads the last element, so each posted log saves the same sync mark,
            // whatever record it came from. An empty array never enters the loop, so this index
            // cannot go out of bounds. A null array throws at the loop's length check.
            final long mLastSyncTime = RecordList[RecordList.length - 1].createdAt;

            final String sipAccount = WalletUtils.getVoipWithoutDomain2(caller);
            // A probe contact built from the caller's SIP account without its domain. If the map
            // knows this contact, the mapped one is used as the sender instead.
            final ContactShortcut contact = new ContactShortcut(1, "-1", "0", sipAccount, caller, "", "", "", true, created_at_millis, "", "");

            ContactShortcut imMapContact = SwitchboardManager.getInstance(mContext).getContactFromMap(contact);
            if (imMapContact != null) {
                DebugLog.logInfoFormat(TAG, "In Map: user name = %s, sip account = %s", imMapContact.getUsername(), imMapContact.getSipAccount());
            } else {
                DebugLog.logInfoFormat(TAG, "No in Map: user name = %s, sip account = %s", contact.getUsername(), contact.getSipAccount());
            }
            final ContactShortcut senderContact = (imMapContact == null) ? contact : imMapContact;
            // The receiver of every missed call is the signed-up user.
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
                    // The profile is cleared before the null check, so a null logItem still clears
                    // it.
                    SharedPrefManager.getInstance(mContext).cleanUserProfile();

                    if (logItem == null) {
                        DebugLog.logError(TAG, "logItem should not be null");
                        return;
                    }
                    setLastLogToContact(logItem);
                    try {
                        DebugLog.logError(TAG, "requestAudioFocus");
                        AudioManager am = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
                        // Voice-call focus is requested with no change listener. Any exception is
                        // swallowed so that the sync mark below is still saved.
                        int result = am.requestAudioFocus(null, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN);
                        if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                            DebugLog.logError(TAG, "requestAudioFocus OK");
                        }

                    } catch (Exception ignored) {

                    }
                    // Stores the last record's createdAt plus 10. For example, a last createdAt of
                    // 1700000000000 is saved as 1700000000010. It runs once per successfully
                    // posted log, always with the same value.
                    SharedPrefManager.getInstance(mContext).saveLastMissCallCreateTime(mLastSyncTime + 10L);

                }

                @Override
                public void onDeleteLog(LogItem logItem) {

                }
            });
            // Fires once per record when requested, independent of whether the log post succeeds.
            if (bNotifyCallEvent) {
                VoipCallEvent voipCallEvent = new VoipCallEvent(senderContact.getEmail(), receiverContact.getEmail(), "call_incoming",
                        8, senderContact, receiverContact);
                VoipCallEventManager.getInstance(mContext).onReceiveVoipCallEvent(voipCallEvent);
            }
        }
    }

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
                // Unlike addContact, this always writes to mAccountDAO with an insert-if-absent,
                // whatever the contact's type.
                mAccountDAO.insertIfAbsentForType(accountItem, 0);
                loadR2DropContactList(callback);
            }
        });
	}

    public void addTransferItemLogAndSendPush(final ContactShortcut senderContact, final ContactShortcut targetContact, final String cryptoText, final CreditTransferItem transferItem) {
        DebugLog.logDebug(TAG, "addTransferItemLogAndSendPush()");

        // Both flags are read now, so the callback uses the target's settings as of this call.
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
                        // The contact's last log is updated before the push is sent to
                        // VoipService.
                        SwitchboardManager.getInstance().setLastLogToContact(logItem);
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
                        // The key is present only for R9 support targets. For other targets it is
                        // left out, not set to false.
                        if (bR9SupportTypeSent) {
                            JsonHelper.putBoolean(pushObject, "bSentForSupporter", true);
                        }

                        // The push JSON, target account and serialized log go to VoipService as
                        // one start command.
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

    public void autoAddContact(final String senderAcount, final bramevio.trueme.cloud.ruby.Callback.NormalCallback callback) {
        DebugLog.logDebugIfEnabled(TAG, "autoAddContact: from = " + senderAcount);
        ContactShortcut selfContact = SharedPrefManager.getInstance().loadSignUpContact();
        // With no stored signed-up contact this returns without calling the callback.
        if (selfContact == null) {
            DebugLog.logError(TAG, "receive text: selfContact is null");
            return;
        }
        // The sender account fills three of the constructor's string fields.
        ContactShortcut senderContact = new ContactShortcut(2, "", "0", senderAcount, senderAcount, senderAcount, "", "", false, "", "");
        RubyCloudManager.getInstance().addRubyAccount(senderContact, new OnRubyAccountCallback() {

            @Override
            public void onSucceeded(ContactShortcut newSenderContact) {
                DebugLog.logInfo(TAG, "autoAddContact: addRubyAccount: onSucceeded()");
                if (newSenderContact != null) {
                    // Wraps the callback so a failed insert is logged before being reported.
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

    public void autoAddR9Contact(final String senderAcount, final String senderPushUsername, final bramevio.trueme.cloud.ruby.Callback.NormalCallback callback) {
        DebugLog.logDebugFormat(TAG, "autoAddR9Contact: from = %s, username = %s", senderAcount, senderPushUsername);
        ContactShortcut selfContact = SharedPrefManager.getInstance().loadSignUpContact();
        if (selfContact == null) {
            DebugLog.logError(TAG, "receive text: selfContact is null");
            return;
        }
        // The push username and account fill different fields here, unlike autoAddContact.
        ContactShortcut senderContact = new ContactShortcut(10, "", "0", senderPushUsername, senderAcount, senderAcount, "", "",
                false, "", "");
        senderContact.setR9SupportType(1);
        RubyCloudManager.getInstance().addRubyAccount(senderContact, new OnRubyAccountCallback() {

            @Override
            public void onSucceeded(ContactShortcut newSenderContact) {
                DebugLog.logInfo(TAG, "autoAddR9Contact: addRubyAccount: onSucceeded()");
                if (newSenderContact != null) {
                    DebugLog.logDebugIfEnabled(TAG, "autoAddR9Contact: newSenderContact = " + newSenderContact.getR9SupportType());
                    // The uid is removed from the R9 support black list before the contact is
                    // stored.
                    SharedPrefManager.getInstance().deleteR9SupportBlackList(newSenderContact.getUid());
                    // The caller's callback is passed through directly, so it receives
                    // insertOrUpdate's result.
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

    public void backUpContactAndGroupToS3File() {
        Log.d(TAG, "backUpContactAndGroupToS3File()");

        // Contacts are uploaded first. Groups are encrypted and uploaded only after the contact
        // upload succeeds, and a group failure leaves the contact upload in place.
        getInstance().encryptContactToS3File(new OnContactToJsonFileCallback() {

            @Override
            public void onSucceeded(final String path) {
                DebugLog.logDebug(TAG, "backUpContactAndGroupToS3File: encryptContactToS3File success");

                File f = new File(path);
                // The whole file is read into one in-memory buffer sized from its length.
                int size = (int) f.length();
                final byte[] bytes = new byte[size];
                try {
                    FileInputStream file = new FileInputStream(f);
                    file.read(bytes);
                    file.close();

                    // Uploads are made on behalf of the signed-up contact.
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

    public void clearAllNotification() {
        DebugLog.logDebug(TAG, "clearAllNotification()");

        NotificationManager manager = (NotificationManager) this.mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancels every notification this app has posted.
        manager.cancelAll();
    }

}
