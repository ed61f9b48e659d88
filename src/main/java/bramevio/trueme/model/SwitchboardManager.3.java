package bramevio.trueme.model;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Log;
import bramevio.trueme.cloud.ruby.model.rr2.BulletinInfo;
import bramevio.trueme.database.model.CreditItem;
import bramevio.trueme.database.model.LogItem;
import bramevio.trueme.database.model.R2BoxTransactionItem;
import bramevio.trueme.model.listeners.OnContactToJsonFileCallback;
import bramevio.trueme.model.listeners.OnRubyAccountListener;
import bramevio.trueme.model.listeners.OnRubyCloudListener;
import bramevio.trueme.model.listeners.OnRubyLogCallback;
import bramevio.trueme.model.models.ContactShortcut;
import bramevio.trueme.model.models.CreditTransferItem;
import bramevio.trueme.model.models.VoipCallEvent;
import app.database.dao.AccountDao;
import app.database.dao.CreditDao;
import dao.R9AccountDao;
import app.database.dao.Rr2AccountDao;
import app.files.FileManager;
import app.files.FileUtils;
import app.notification.NotificationHelper;
import app.util.BackgroundExecutor;
import app.util.DebugLog;
import app.util.GsonDeserializer;
import callback.DecryptCallback;
import cryptocallback.EncryptFileCallback;
import cryptocallback.EncryptTextCallback;
import crypto.FileCryptoManager;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.ix.r2.ruby.keyclient.util.DataUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Holds the in-memory contact list with lookup maps keyed by uid, RR2 uid, SIP account and mail,
 * plus image, bulletin and credit caches; it listens for cloud and account events.
 */
public class SwitchboardManager implements OnRubyCloudListener, OnRubyAccountListener {

    private static final String TAG = DebugLog.getTagPrefix() + "SwitchboardManager";

    /**
     * Besides holding the contacts, this list is the lock used when the contact list and its
     * lookup maps are changed together.
     */
    private final List<ContactShortcut> mContactList = new ArrayList<>();
    private Map<String, ContactShortcut> mContactUidMap = new HashMap<>();
    private Map<String, ContactShortcut> mContactRR2UidMap = new HashMap<>();
    private Map<String, ContactShortcut> mContactSipAccountMap = new HashMap<>();
    private Map<String, ContactShortcut> mContactMailMap = new HashMap<>();

    private Map<String, Bitmap> mContactListRR2HeadImageMap = new HashMap<>();
    private Map<String, Bitmap> mRR2HeadImageMap = new HashMap<>();
    private Map<String, Bitmap> mRR2TicketImageMap = new HashMap<>();
    private Map<String, ArrayList<BulletinInfo>> mContactListRR2BulletinMap = new HashMap<>();

    private final List<CreditItem> mCreditItemList = new ArrayList<>();
    private final List<R2BoxTransactionItem> mR2BoxTransactionItemList = new ArrayList<>();

    private MsgHandler mHandler;
    private ContactShortcut mCallStateContact;
    private int mCallingState = 0;

    private VoipCallEvent mVoipCallEvent;

    private AccountDao mAccountDAO;
    private Rr2AccountDao mRR2AccountDAO;
    private R9AccountDao mR9AccountDAO;
    private CreditDao mCreditDAO;
    private Context mContext;

    /**
     * The contact list, all lookup maps and both credit lists are always cleared; all = false
     * keeps the bulletin and image caches so they survive a contact reload.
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

    public void clearIncomingCallNotification() {
        DebugLog.logDebug(TAG, "clearIncomingCallNotification()");
        SwitchboardManager.getInstance().clearNotificationWithId(NotificationHelper.callNotificationId);
    }

    public void clearNeedCallPermissionNotification() {
        DebugLog.logDebug(TAG, "clearIncomingCallNotification()");
        SwitchboardManager.getInstance().clearNotificationWithId(NotificationHelper.permissionNotificationId);
    }

    public void clearNotificationWithId(final int notificationId) {
        DebugLog.logDebug(TAG, "clearNotificationWithId()");
        // Until OOBE is completed, this returns without cancelling anything, so the notification
        // stays up.
        if (!RubyCloudManager.getInstance().isOOBECompleted()) {
            DebugLog.logWarn(TAG, "clearNotificationWithId: not OOBE completed");
            return;
        }

        NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(notificationId);
    }

    public void clearRR2BulletinMap() {
        mContactListRR2BulletinMap.clear();
    }

    public void clearVoipCallEvent() {
        DebugLog.logDebug(TAG, "clearVoipCallEvent()");
        mVoipCallEvent = null;
    }

    /**
     * Decrypt data file to buffer.
     */
    public void decryptFileToContact(final OnContactToJsonFileCallback callback) {
        DebugLog.logDebug(TAG, "decryptFileToContact() ");

        String accountFile = FileManager.getAccountsFilePath(mContext);
        File tempFile = new File(accountFile);

        if (!tempFile.exists()) {
            DebugLog.logDebug(TAG, "accountFile is not exist ");
            callback.onFileNotExist();
            return;
        }

        // The lock covers only the call that starts decryption; the result arrives through the
        // callback below.
        synchronized (mContactList) {
            FileCryptoManager.getInstance(mContext).decryptFileWithKey(
                    FileManager.getAccountsFilePath(mContext),
                    new DecryptCallback() {
                        @Override
                        public void onDecrypted(String encryptedText) {
                            // File decryption reports its result through the byte[] overload; this
                            // String overload only logs.
                            DebugLog.logError(TAG, "decryptFile onComplete, should NOT be called");
                        }

                        @Override
                        public void onFailed(int cryptoError, String errString) {
                            callback.onFailed();
                        }

                        @Override
                        public void onDecrypted(byte[] buffer) {
                            DebugLog.logInfo(TAG, "decryptFileToBuffer onComplete");

                            // Decoded with the platform default charset, the same one
                            // encryptContactToFile uses to encode.
                            String jsonContactFromFile = new String(buffer);
                            // The file is a JSON array of strings, each string itself one
                            // contact's JSON, as written by encryptContactToFile.
                            String[] contactStrArray = GsonDeserializer.fromJson(jsonContactFromFile, String[].class);
                            List<ContactShortcut> currentContactList = mContactList;
                            for (String contactStr : contactStrArray) {
                                DebugLog.logInfo(TAG, "decryptFileToBuffer contact string = " + contactStr);
                                ContactShortcut contact = ContactShortcut.getContactShortcutFromJson(contactStr);
                                if (contact != null) {
                                    // Last-log and history fields from the file are reset; a
                                    // matching in-memory contact supplies the last log string
                                    // again below.
                                    contact.setLastLagItemJsonString("");
                                    contact.setLastHistoryReadTime(0);
                                    contact.setLastHistoryUnReadTime(0);
                                    // Restoring a contact removes it from every blacklist: the two
                                    // email-keyed ones and the two uid-keyed ones.
                                    SharedPrefManager.getInstance().deleteMyTeamBlackList(contact.getEmail());
                                    SharedPrefManager.getInstance().deleteImportBlackList(contact.getEmail());
                                    SharedPrefManager.getInstance().deleteR9SupportBlackList(contact.getUid());
                                    SharedPrefManager.getInstance().deleteRR2BlackList(contact.getUid());
                                    // Only MyTeam, import and R9 support contacts are recorded as
                                    // email-to-name entries, one entry per save call.
                                    if (contact.isMyTeam() || contact.isTypeImport() || contact.isTypeR9Support()) {
                                        Map<String, String> emailToNameMap = new HashMap<>();
                                        emailToNameMap.put(contact.getEmail(), contact.getUsername());
                                        SharedPrefManager.getInstance().saveStringMapToSharedPreferences(emailToNameMap,
                                                "pref_contacts_import", "key_edit_import_list");
                                    }

                                    boolean isContactExist = false;
                                    // Matches by uid. An existing RR2 entry of a different type is
                                    // skipped, so the same uid can appear once as RR2 and once as
                                    // another type.
                                    for (final ContactShortcut contactShortcut : currentContactList) {
                                        if (contactShortcut.getUid().equals(contact.getUid())) {
                                            if (contactShortcut.isTypeRR2() && (contactShortcut.getType() != contact.getType())) {
                                                continue;
                                            }

                                            // Keeps the last log string already held in memory,
                                            // since the copy from the file was just cleared.
                                            contact.setLastLagItemJsonString(contactShortcut.getLastLagItemJsonString());
                                            updateContact(contact, true);
                                            isContactExist = true;
                                            break;
                                        }
                                    }

                                    if (!isContactExist) {
                                        DebugLog.logInfo(TAG, "decryptFileToBuffer addContact = " + contact.getUsername());
                                        DebugLog.logInfo(TAG, "decryptFileToBuffer addContact.getType = " + contact.getType());

                                        // A contact new to the list has its last log cleared and
                                        // saved before it is added.
                                        getInstance().deleteContactLastLog(contact);
                                        addContact(contact, null);
                                    }
                                }
                            }

                            // An empty array in the file clears all three account tables; the
                            // in-memory list is then reloaded from the now empty database.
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

    public void deinit() {
        DebugLog.logDebug(TAG, "deinit()");
        RubyCloudManager.getInstance(mContext).unregisterRubyCloudListener(this);
        RubyAccountManager.getInstance(mContext).unregisterOnRubyAccountListener(this);
        // Passing null removes every pending callback and message from the handler.
        mHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Runs on the background executor; the list is reloaded from the database afterwards so memory
     * matches the emptied tables.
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
     * The table is picked by type: R9 support, then RR2, otherwise the general account table. That
     * delete runs on the caller's thread; the list update runs in the background.
     */
    public void deleteContact(final ContactShortcut contact) {
        DebugLog.logDebug(TAG, "deleteContact()");
        if (contact == null) {
            DebugLog.logError(TAG, "contact should not be null");
            return;
        }

        final String deleteUid = contact.getUid();
        DebugLog.logDebugFormatIfEnabled(TAG, "deleteContact: deleteUid = %s", deleteUid);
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
                    Iterator<ContactShortcut> iterator = mContactList.iterator();
                    while (iterator.hasNext()) {
                        final ContactShortcut contact = iterator.next();
                        if (contact != null) {
                            // RR2 entries are skipped here, so only a non-RR2 entry with this uid
                            // is removed; deleteRR2Contact handles RR2. Only the first match is
                            // removed.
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

                    // Renumbers shortcut indices to stay 0..n-1 after the removal; removing B from
                    // [A=0, B=1, C=2] leaves A=0, C=1.
                    int size = mContactList.size();
                    for (int i = 0; i < size; i++) {
                        final ContactShortcut contact = mContactList.get(i);
                        contact.setShortcut(i);
                        mContactList.set(i, contact);
                    }

                    // An empty list is passed on as null, not as an empty array.
                    ContactShortcut[] contactArray = null;
                    if (mContactList.size() > 0) {
                        contactArray = mContactList.toArray(new ContactShortcut[mContactList.size()]);
                    }

                    initContactList(contactArray, null);
                }

                notifyUpdateContactList();
            }
        });

        // Logs for the uid are deleted whatever the result of the database delete; the callback
        // ignores every result.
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
     * Mirror of deleteContact for RR2 contacts, except that the database delete also runs in the
     * background under the list lock.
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
                            // Only RR2 entries are considered, so a non-RR2 contact sharing the
                            // uid is kept.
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

                    // Renumbers shortcut indices to stay 0..n-1 after the removal.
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

    public void deleteXPointTransactionByExpired(final long timestamp, final OnRubyLogCallback callback) {
        // A timestamp of 0 is rejected before any work, and the callback is not called in that
        // case.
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
     * Writes the same layout decryptFileToContact reads: two contacts give ["{...}","{...}"],
     * encoded with the platform default charset.
     */
    public void encryptContactToFile(final OnContactToJsonFileCallback callback) {
        DebugLog.logDebug(TAG, "encryptContactToFile() ");

        int size = mContactList.size();
        String[] contactStringArray = new String[size];
        for (int i = 0; i < size; ++i) {
            contactStringArray[i] = mContactList.get(i).getContactShortcutJsonString();
        }

        String jsonListString = new GsonBuilder().create().toJson(contactStringArray);
        final byte[] data = jsonListString.getBytes();

        String accountFile = FileManager.getAccountsFilePath(mContext);
        FileCryptoManager.getInstance(mContext).encryptStreamToFile(new ByteArrayInputStream(data),
                accountFile,
                new EncryptFileCallback() {
                    @Override
                    public void onEncryptedFile(String outputFileName) {
                    }

                    @Override
                    public void onAllFileEncrypted(String encryptedFileNameWithoutExtension) {
                        DebugLog.logInfoIfEnabled(TAG, "onAllFileEncrypted to " + encryptedFileNameWithoutExtension);
                        // The callback gets the name passed to onAllFileEncrypted, not
                        // accountFile.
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
                new EncryptFileCallback() {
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
     * Encrypts the transfer item for two recipients, self first and then the contact. The uid and
     * key lists are parallel: index 0 is self, index 1 the contact.
     */
    public void encryptTransferItemAndAddLog(final CreditTransferItem transferItem, final ContactShortcut contactShortcut) {
        DebugLog.logDebug(TAG, "encryptTransferItemAndAddLog()");
        final List<String> uidList = new ArrayList<>();
        final List<byte[]> publicKeyBytes = new ArrayList<>();

        final String transferItemString = transferItem.creditItemToJsonString();
        final ContactShortcut selfContact = SharedPrefManager.getInstance().loadSignUpContact();
        uidList.add(selfContact.getUid());
        // Public keys are stored as hex strings and converted to bytes for the crypto call.
        publicKeyBytes.add(DataUtil.hexStringToBytes(selfContact.getPublicKey()));

        uidList.add(contactShortcut.getUid());
        publicKeyBytes.add(DataUtil.hexStringToBytes(contactShortcut.getPublicKey()));

        FileCryptoManager.getInstance().encryptTextWithKeys(transferItemString, uidList, publicKeyBytes,
                new EncryptTextCallback() {
                    @Override
                    public void onFailed(int i, String s) {
                        // On failure only a warning is logged; no transfer log is added and no
                        // push is sent.
                        DebugLog.logWarn(TAG, "onFailed: error = " + i + ", reason = " + s);
                    }

                    @Override
                    public void onTextEncrypted(String encryptStr, String key1, String key2, String key3) {
                        // Only the encrypted text is used; the three extra values from the
                        // callback are ignored.
                        addTransferItemLogAndSendPush(selfContact, contactShortcut, encryptStr, transferItem);
                    }
                });
    }

    public ContactShortcut getCallingContact() {
        DebugLog.logDebugFormat(TAG, "getCallingContact(): current call state = %s", getStringByCallingStateId(mCallingState));
        return mCallStateContact;
    }

    public int getCallingState() {
        // When NFCCallStatusManager reports state 3, that state is copied into mCallingState and
        // kept, since nothing in this method resets it.
        if (NFCCallStatusManager.getInstance().getCallingState() == 3) {
            mCallingState = 3;
        }

        return mCallingState;
    }

    /**
     * Looks for the first contact whose email equals the argument, ignoring case. Returns its
     * alias name if set, else its username; with no match the argument is returned unchanged.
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
     * Locks this instance, not mContactList. Lookup is an exact HashMap match, so unlike
     * getContactAliasName the mail's case matters.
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

    public synchronized ContactShortcut getContactBySipAccountFromMap(String sipAccount) {
        DebugLog.logDebug(TAG, "getContactBySipAccountFromMap()");
        if (TextUtils.isEmpty(sipAccount)) {
            DebugLog.logWarn(TAG, "sipAccount is empty");
            return null;
        }

        // Returns null when no contact has this SIP account.
        return mContactSipAccountMap.get(sipAccount);
    }

    /**
     * Reads the uid map without any lock; returns null for an unknown uid.
     */
    public ContactShortcut getContactFromMap(String uid) {
        ContactShortcut introAccount = mContactUidMap.get(uid);
        return introAccount;
    }

    /**
     * Returns the list stored in the map itself, not a copy, or null when the RR2 uid has no
     * bulletins.
     */
    public ArrayList<BulletinInfo> getContactListRR2BulletinMap(String rr2Uid) {
        ArrayList<BulletinInfo> bulletinInfoList = mContactListRR2BulletinMap.get(rr2Uid);
        return bulletinInfoList;
    }
}
