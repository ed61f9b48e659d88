/*
 * Records chat, file, call, credit and secure-file events as LogItem rows, and reads, updates and
 * deletes those rows through a LogDao while telling registered OnRubyLogListener objects about
 * changes. The public add methods check their arguments, fill a LogMessageInfo with fixed type and
 * subtype strings, and pass it down through overloaded private addLog helpers to
 * addLog(LogMessageInfo, boolean, OnRubyLogCallback). That final method derives the target id and
 * read status from the subtype, builds the LogItem and writes it inside a task given to
 * BackgroundExecutor. The query, update and delete methods also run their DAO calls in executor
 * tasks and report through OnRubyLogCallback or OnRubyUnReadListener. One lazily created instance
 * holds the application context, the DAO and the shared listener list.
 */
package bramevio.trueme.model;

import android.content.Context;
import android.text.TextUtils;

import bramevio.trueme.cloud.ruby.Callback;
import bramevio.trueme.database.model.GroupItem;
import bramevio.trueme.database.model.LogItem;
import bramevio.trueme.model.listeners.OnRubyLogCallback;
import bramevio.trueme.model.listeners.OnRubyLogListener;
import bramevio.trueme.model.listeners.OnRubyUnReadListener;
import bramevio.trueme.model.models.ContactShortcut;
import bramevio.trueme.model.models.LogMessageInfo;

import util.AppLogger;
import app.util.BackgroundExecutor;
import app.util.FabricEvents;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import app.database.dao.LogDao;

public class RubyLogManager {

    private static final String TAG = AppLogger.getTagPrefix() + RubyLogManager.class.getSimpleName();

    /**
     * Wrapped with Collections.synchronizedList so add, remove and contains take the list's lock.
     * The notify methods iterate inside synchronized (mOnRubyLogListeners), because the wrapper
     * only guards single calls and not iteration.
     */
    private final List<OnRubyLogListener> mOnRubyLogListeners = Collections.synchronizedList(new ArrayList<>());

    /**
     * Set by whichever getInstance overload runs first. Every later call returns this same object
     * and ignores any context passed in.
     */
    private static RubyLogManager sInstance;

    /**
     * Holds the application context rather than the caller's context, so the process-wide
     * singleton keeps no reference to a shorter-lived component.
     */
    private Context mContext;
    /**
     * Created once in the constructor and shared by every background task below; all database
     * reads and writes in this class go through it.
     */
    private LogDao mLogDAO;

    /**
     * A null context is logged and then turned into a RuntimeException, so the first getInstance
     * call must get a usable context or no instance is created.
     */
    private RubyLogManager(Context context) {
        if(context == null) {
            AppLogger.logError(TAG, "RubyLogManager(): context should not be null");
            throw new RuntimeException("context should not be null");
        }
        mContext = context.getApplicationContext();
        mLogDAO = new LogDao(mContext);
    }

    /**
     * Only the first call's context matters; after sInstance is set, the argument is not read. A
     * null context on that first call throws from the constructor.
     */
    public static RubyLogManager getInstance(Context context) {
        if (sInstance == null) {
            synchronized (RubyLogManager.class) {
                sInstance = new RubyLogManager(context);
            }
        }

        return sInstance;
    }

    /**
     * Same lazy creation as the other overload, but the context comes from
     * ApplicationContextHelper. Either overload can create the shared instance, and both return it
     * from then on.
     */
    public static RubyLogManager getInstance() {
        if (sInstance == null) {
            synchronized (RubyLogManager.class) {
                ApplicationContextHelper applicationContextHelper = ApplicationContextHelper.getInstance();
                sInstance = new RubyLogManager(applicationContextHelper.getContext());
            }
        }

        return sInstance;
    }

    /**
     * Only writes a log line; no fields are touched. Calling it is not needed before any other
     * method works.
     */
    public void init() {
        AppLogger.logInfo(TAG, "init()");
    }

    /**
     * Like init, only logs; bFactoryReset appears in the log text and nowhere else, and listeners
     * and the DAO stay as they were.
     */
    public void deinit(boolean bFactoryReset) {
        AppLogger.logInfoFormat(TAG, "deinit(): bFactoryReset = %b", bFactoryReset);
    }

    /**
     * A listener already in the list is not added twice, so registering the same object again
     * still gives one callback per event.
     */
    public void registerRubyLogListener(OnRubyLogListener listener) {
        AppLogger.logDebug(TAG, "registerRubyLogListener()");
        if (!mOnRubyLogListeners.contains(listener)) {
            mOnRubyLogListeners.add(listener);
        }
    }

    /**
     * Removing a listener that was never registered is a no-op, because List.remove just returns
     * false.
     */
    public void unregisterRubyLogListener(OnRubyLogListener listener) {
        AppLogger.logDebug(TAG, "unregisterRubyLogListener()");
        mOnRubyLogListeners.remove(listener);
    }

    /**
     * Formats the millisecond time as an ISO date followed by 24-hour hour:minute in the device
     * locale; %<tR reuses the same Date argument as %tF instead of taking a second one.
     */
    private String getLocaleCreatedDatetime(long mill_ts) {
        return String.format(Locale.getDefault(), "%tF %<tR", new Date(mill_ts));
    }

    /************* add process *******************/
    public void addReceiveTextLog(final boolean bDecrypted, final boolean autoDelete,
                                  final String messageId, final String replyMsg,
                                  final ContactShortcut senderContact, final ContactShortcut receiverContact,
                                  final String content, final GroupItem groupItem, final OnRubyLogCallback callback) {
        // Reaches the final addLog through the overload that carries messageId and replyMsg, so a
        // caller-supplied id is kept and no UUID is generated when it is non-empty.
        AppLogger.logDebugIfEnabled(TAG, "addReceiveTextLog()");

        // Both contacts and non-empty content are required here; when this check fails nothing is
        // logged to the database and the callback is never called.
        if (senderContact == null || receiverContact == null || TextUtils.isEmpty(content)) {
            AppLogger.logWarn(TAG, "argument is invalid");
            return;
        }

        // bDecrypted only changes the subtype: "decrypted text received" or "text_received". Both
        // map to the sender's uid as target with read status left at 0 in the final addLog.
        addLog(messageId, replyMsg, autoDelete, bDecrypted ? "text" : "text",
                bDecrypted ? "decrypted text received" : "text_received", 0, "", content,
                senderContact, receiverContact, groupItem, callback);

        // The analytics event fires once the log has been handed to addLog, not after the database
        // write finishes.
        FabricEvents.receiveTextEvent();
    }

    public void addSendTextLog(final boolean bDecrypted, final String replyMsg,
                               final boolean autoDelete, final ContactShortcut senderContact,
                               final ContactShortcut receiverContact, final String content,
                               final GroupItem groupItem, final boolean bNeedAddDatabase,
                               final OnRubyLogCallback callback) {
        // Only content is checked here; null contacts still reach the final addLog, which rejects
        // them there without calling the callback.
        AppLogger.logDebugFormat(TAG, "addSendTextLog(): bNeedAddDatabase = %b", bNeedAddDatabase);

        if (TextUtils.isEmpty(content)) {
            AppLogger.logWarn(TAG, "addSendTextLog: argument is invalid");
            return;
        }

        final String setReplyMsg;
        final String setSubtype;
        final GroupItem setGroupItem;
        // The decrypted path drops the reply id and the group, so the later group-id rewrite of
        // targetId cannot apply to decrypted sends and no group name is stored.
        if (bDecrypted) {
            setReplyMsg = "";
            setSubtype = "decrypted text sent";
            setGroupItem = null;
        } else {
            setReplyMsg = replyMsg;
            setSubtype = "text_sent";
            setGroupItem = groupItem;
        }
        // Goes through the only overload that forwards bNeedAddDatabase; with false the LogItem is
        // built and passed to the callback but never written and no listener is told.
        addLog(setReplyMsg, autoDelete, bDecrypted ? "text" : "text",
                setSubtype, 0, "",
                content, senderContact, receiverContact, setGroupItem, bNeedAddDatabase, callback);

        FabricEvents.sendTextEvent();
    }

    public void addReceiveRR2TextLog(final int messageId, boolean bReadStatus, final String replyMsg,
                                     final boolean autoDelete, final ContactShortcut senderContact,
                                     final ContactShortcut receiverContact, final String content,
                                     final GroupItem groupItem, boolean bNeedAddDatabase, final OnRubyLogCallback callback) {
        AppLogger.logDebugFormat(TAG, "addReceiveRR2TextLog(): bNeedAddDatabase = %b", bNeedAddDatabase);

        if (TextUtils.isEmpty(content)) {
            AppLogger.logWarn(TAG, "addReceiveRR2TextLog: argument is invalid");
            return;
        }

        // Built by hand instead of through a helper because the int messageId must become the
        // string key used by the insert-or-update in the final addLog.
        LogMessageInfo info = new LogMessageInfo();
        info.x3_file_hash = "";
        info.coin_name = "";
        // String.valueOf turns the numeric id into the message id, e.g. 42 becomes "42"; a
        // non-empty value means no random UUID replaces it, so a later log with 42 matches this
        // row.
        info.messageId = String.valueOf(messageId);
        info.replyMsg = replyMsg;
        info.autoDelete = autoDelete;
        info.type = "text";
        // "rr2_text_received" sets upsert in the final addLog and makes the receiver's uid the
        // target, unlike "text_received", which targets the sender.
        info.subType = "rr2_text_received";
        info.missCallTime = 0;
        info.filePath = "";
        info.content = content;
        info.creditTransferId = "";
        info.creditStatus = 0;
        info.senderContact = senderContact;
        info.receiverContact = receiverContact;
        info.groupItem = groupItem;
        // The database flag comes from the caller here, unlike the credit and secure-file methods,
        // which always pass true.
        addLog(info, bNeedAddDatabase, callback);

        FabricEvents.sendTextEvent();
    }

    public void addSendRR2TextLog(final int messageId, boolean bReadStatus, final String replyMsg,
                                  final boolean autoDelete, final ContactShortcut senderContact,
                                  final ContactShortcut receiverContact, final String content,
                                  final GroupItem groupItem, final boolean bNeedAddDatabase,
                                  final OnRubyLogCallback callback) {
        AppLogger.logDebugFormat(TAG, "addSendRR2TextLog(): bNeedAddDatabase = %b", bNeedAddDatabase);

        if (TextUtils.isEmpty(content)) {
            AppLogger.logWarn(TAG, "addSendRR2TextLog: argument is invalid");
            return;
        }

        // Same field layout as addReceiveRR2TextLog; only the subtype differs, which in the final
        // addLog also sets read status 2 while keeping the upsert.
        LogMessageInfo info = new LogMessageInfo();
        info.x3_file_hash = "";
        info.coin_name = "";
        info.messageId = String.valueOf(messageId);
        info.replyMsg = replyMsg;
        info.autoDelete = autoDelete;
        info.type = "text";
        info.subType = "rr2_text_sent";
        info.missCallTime = 0;
        info.filePath = "";
        info.content = content;
        info.creditTransferId = "";
        info.creditStatus = 0;
        info.senderContact = senderContact;
        info.receiverContact = receiverContact;
        info.groupItem = groupItem;
        // With bNeedAddDatabase false the callback still gets the built LogItem, including its
        // message id, without a database write.
        addLog(info, bNeedAddDatabase, callback);

        FabricEvents.sendTextEvent();
    }

    public void addReceiveFileStartLog(final String filehash, final boolean autoDelete,
                                       final ContactShortcut senderContact, final ContactShortcut receiverContact,
                                       final String filePath, final GroupItem groupItem, final OnRubyLogCallback callback) {
        // No content check: a file-start entry is stored with empty content and only the path and
        // hash.
        AppLogger.logDebugIfEnabled(TAG, "addReceiveFileStartLog()");

        if (senderContact == null || receiverContact == null) {
            AppLogger.logWarn(TAG, "argument is invalid");
            return;
        }

        // The filehash goes into the x3_file_hash slot, so when it is non-empty the final addLog
        // stores it directly and skips the SwitchboardManager lookup by path.
        addLog(filehash, autoDelete, "file", "file receiving", 0,
                filePath, "", senderContact, receiverContact, groupItem, callback);
    }


    public void addReceiveFileLog(final boolean autoDelete, final ContactShortcut senderContact,
                                  final ContactShortcut receiverContact, final String filePath,
                                  final OnRubyLogCallback callback) {
        // Requires both contacts and a non-empty path; the path is also what FabricEvents
        // receives.
        AppLogger.logDebugIfEnabled(TAG, "addReceiveFileLog()");

        if (senderContact == null || receiverContact == null || TextUtils.isEmpty(filePath)) {
            AppLogger.logWarn(TAG, "argument is invalid");
            return;
        }

        // The helper used here takes the auto-delete flag from
        // receiverContact.getAutoDeleteMsgEnable(); the autoDelete argument of this method is not
        // passed on.
        addLog("file", "file received", 0,
                filePath, "",
                senderContact, receiverContact, callback);

        FabricEvents.receiveFileEvent(filePath);
    }

    public void addSendFileLog(final ContactShortcut senderContact, final ContactShortcut receiverContact,
                               final String filePath, final OnRubyLogCallback callback) {
        // Same checks as addReceiveFileLog; subtype "file send" later sets read status 4 with the
        // receiver's uid as target.
        AppLogger.logDebugIfEnabled(TAG, "addSendFileLog()");

        if (senderContact == null || receiverContact == null || TextUtils.isEmpty(filePath)) {
            AppLogger.logWarn(TAG, "argument is invalid");
            return;
        }

        // No group is passed, so the group rewrite in the final addLog never applies here and read
        // status stays 4.
        addLog("file", "file send", 0,
                filePath, "",
                senderContact, receiverContact, callback);

        FabricEvents.sendFileEvent(filePath);
    }

    public void addSendFileLog(final ContactShortcut senderContact, final ContactShortcut receiverContact,
                               final String filePath, final GroupItem groupItem,
                               final OnRubyLogCallback callback) {
        // Passes an empty hash and autoDelete false; the empty hash makes the final addLog try
        // SwitchboardManager.getX3FileOwnerHash(filePath) instead.
        addSendFileLog("", false, senderContact, receiverContact, filePath, groupItem, callback);
    }

    public void addSendFileLog(String s3_filehash, boolean autoDelete, final ContactShortcut senderContact,
                               final ContactShortcut receiverContact,
                               final String filePath, final GroupItem groupItem,
                               final OnRubyLogCallback callback) {
        AppLogger.logDebugIfEnabled(TAG, "addSendFileLog()");

        if (senderContact == null || receiverContact == null || TextUtils.isEmpty(filePath)) {
            AppLogger.logWarn(TAG, "argument is invalid");
            return;
        }

        // Carries the group, so when both contacts share an e-mail address the final addLog
        // targets the group id and changes read status from 4 to 2.
        addLog(s3_filehash, autoDelete, "file", "file send", 0,
                filePath, "",
                senderContact, receiverContact, groupItem, callback);

        FabricEvents.sendFileEvent(filePath);
    }

    public void addSendWarningMsgLog(final ContactShortcut senderContact, final ContactShortcut receiverContact,
                                     final String content, final OnRubyLogCallback callback) {
        // Warnings sent store the text as content with no file path; the auto-delete flag is read
        // from the receiver contact by the helper.
        AppLogger.logDebugIfEnabled(TAG, "addSendWarningMsgLog()");

        if (senderContact == null || receiverContact == null || TextUtils.isEmpty(content)) {
            AppLogger.logWarn(TAG, "argument is invalid");
            return;
        }

        // "warning_sent" later maps to the receiver's uid as target and read status 2.
        addLog("warning", "warning_sent", 0,
                "", content,
                senderContact, receiverContact, callback);

        FabricEvents.sendWarningMsgEvent();
    }

    public void addReceiveSWarningMsgLog(final boolean autoDelete, final ContactShortcut senderContact,
                                         final ContactShortcut receiverContact, final String content,
                                         final OnRubyLogCallback callback) {
        // Unlike the sent warning, the caller's autoDelete is used, through the overload that
        // takes an explicit flag.
        AppLogger.logDebugIfEnabled(TAG, "addReceiveSWarningMsgLog()");

        if (senderContact == null || receiverContact == null || TextUtils.isEmpty(content)) {
            AppLogger.logWarn(TAG, "argument is invalid");
            return;
        }

        // "warning_received" later targets the sender's uid with read status 0.
        addLog(autoDelete, "warning", "warning_received", 0,
                "", content,
                senderContact, receiverContact, callback);

        FabricEvents.receiveWarningMsgEvent();
    }

    public void addSendShareContactLog(final boolean autoDelete, final ContactShortcut senderContact,
                                       final ContactShortcut receiverContact, final String content,
                                       final OnRubyLogCallback callback) {
        // Shared contact data travels as the content string; empty content is rejected before
        // anything is built.
        AppLogger.logDebugIfEnabled(TAG, "addSendShareContactLog()");

        if (senderContact == null || receiverContact == null || TextUtils.isEmpty(content)) {
            AppLogger.logWarn(TAG, "argument is invalid");
            return;
        }

        // "contact_sent" targets the receiver with read status 2 in the final addLog.
        addLog(autoDelete, "contact", "contact_sent", 0,
                "", content,
                senderContact, receiverContact, callback);

        FabricEvents.sendShareContactEvent();
    }

    public void addReceiveShareContactLog(final boolean autoDelete, final ContactShortcut senderContact,
                                          final ContactShortcut receiverContact, final String content,
                                          final OnRubyLogCallback callback) {
        // Same validation as the sent variant; only the subtype and analytics event differ.
        AppLogger.logDebugIfEnabled(TAG, "addReceiveShareContactLog()");

        if (senderContact == null || receiverContact == null || TextUtils.isEmpty(content)) {
            AppLogger.logWarn(TAG, "argument is invalid");
            return;
        }

        // "contact_received" targets the sender with read status 0, the same case as
        // "warning_received".
        addLog(autoDelete, "contact", "contact_received", 0,
                "", content,
                senderContact, receiverContact, callback);

        FabricEvents.receiveShareContactEvent();
    }

    public void addReceiveR2SwapNFTLog(String coin_name, final boolean autoDelete, final ContactShortcut senderContact,
                                       final ContactShortcut receiverContact, final String content,
                                       final String credit_transfer_id, int credit_status, final OnRubyLogCallback callback) {

        // No argument checks here: empty content is stored as "", and null contacts are dropped by
        // the final addLog without calling back.
        LogMessageInfo info = new LogMessageInfo();
        info.x3_file_hash = "";
        info.coin_name = coin_name;
        info.messageId = "";
        info.replyMsg = "";
        info.autoDelete = autoDelete;
        info.type = "credits";
        // "r2 swap nft received" uses the received-side credit mapping: credit_status 1 or any
        // value other than 2 gives read status 0, and 2 gives 102.
        info.subType = "r2 swap nft received";
        info.missCallTime = 0;
        info.filePath = "";
        info.content = content;
        info.creditTransferId = credit_transfer_id;
        info.creditStatus = credit_status;
        info.senderContact = senderContact;
        info.receiverContact = receiverContact;
        info.groupItem = null;
        // Credit entries always request a database write and keep groupItem null, so the group
        // rewrite never applies.
        addLog(info, true, callback);

    }

    public void addSendR2SwapNFTLog(String coin_name, final boolean autoDelete, final ContactShortcut senderContact,
                                    final ContactShortcut receiverContact, final String content,
                                    final String credit_transfer_id, int credit_status, final OnRubyLogCallback callback) {
        // Unlike the receive variant, empty content is rejected here before a LogMessageInfo is
        // built.
        AppLogger.logDebugIfEnabled(TAG, "addSendR2SwapNFTLog()");

        if (TextUtils.isEmpty(content)) {
            AppLogger.logWarn(TAG, "argument is invalid");
            return;
        }

        LogMessageInfo info = new LogMessageInfo();
        info.x3_file_hash = "";
        info.coin_name = coin_name;
        info.messageId = "";
        info.replyMsg = "";
        info.autoDelete = autoDelete;
        info.type = "credits";
        // "r2 swap nft sent" uses the sent-side mapping: credit_status 1 gives 0, 2 gives 102, and
        // anything else, e.g. 0 or 3, gives 2; target is the receiver's uid.
        info.subType = "r2 swap nft sent";
        info.missCallTime = 0;
        info.filePath = "";
        info.content = content;
        info.creditTransferId = credit_transfer_id;
        info.creditStatus = credit_status;
        info.senderContact = senderContact;
        info.receiverContact = receiverContact;
        info.groupItem = null;
        addLog(info, true, callback);
    }

    public void addReceiveX3ShareLog(String coin_name, boolean autoDelete, ContactShortcut senderContact,
                                     ContactShortcut receiverContact, String content,
                                     String credit_transfer_id, int credit_status, OnRubyLogCallback callback) {

        // No validation in this method; the final addLog still rejects missing contacts.
        LogMessageInfo info = new LogMessageInfo();
        info.x3_file_hash = "";
        info.coin_name = coin_name;
        info.messageId = "";
        info.replyMsg = "";
        info.autoDelete = autoDelete;
        info.type = "credits";
        // "x3 share received" is not one of the switch cases, so the default branch applies:
        // targetId "-1" and read status -1.
        info.subType = "x3 share received";
        info.missCallTime = 0;
        info.filePath = "";
        info.content = content;
        info.creditTransferId = credit_transfer_id;
        info.creditStatus = credit_status;
        info.senderContact = senderContact;
        info.receiverContact = receiverContact;
        info.groupItem = null;
        addLog(info, true, callback);

    }

    public void addSendX3ShareLog(String coin_name, final boolean autoDelete, final ContactShortcut senderContact,
                                  final ContactShortcut receiverContact, final String content,
                                  final String credit_transfer_id, int credit_status, final OnRubyLogCallback callback) {
        // Empty content is rejected here; the remaining fields mirror addReceiveX3ShareLog apart
        // from the subtype.
        AppLogger.logDebugIfEnabled(TAG, "addSendX3ShareLog()");

        if (TextUtils.isEmpty(content)) {
            AppLogger.logWarn(TAG, "argument is invalid");
            return;
        }

        LogMessageInfo info = new LogMessageInfo();
        info.x3_file_hash = "";
        info.coin_name = coin_name;
        info.messageId = "";
        info.replyMsg = "";
        info.autoDelete = autoDelete;
        info.type = "credits";
        // "x3 share sent" shares the sent-side credit mapping, e.g. credit_status 2 gives read
        // status 102 and target = receiver's uid.
        info.subType = "x3 share sent";
        info.missCallTime = 0;
        info.filePath = "";
        info.content = content;
        info.creditTransferId = credit_transfer_id;
        info.creditStatus = credit_status;
        info.senderContact = senderContact;
        info.receiverContact = receiverContact;
        info.groupItem = null;
        addLog(info, true, callback);
    }

    public void addReceiveR2BoxPremiumLog(final boolean autoDelete, final ContactShortcut senderContact,
                                   final ContactShortcut receiverContact, final String content,
                                   final String credit_transfer_id, int credit_status, final OnRubyLogCallback callback) {

        // No coin name is set, so setCoinName is skipped in the final addLog because the empty
        // check fails.
        LogMessageInfo info = new LogMessageInfo();
        info.x3_file_hash = "";
        info.coin_name = "";
        info.messageId = "";
        info.replyMsg = "";
        info.autoDelete = autoDelete;
        info.type = "credits";
        // Received-side credit mapping: status 2 gives 102, every other status gives 0, with the
        // sender's uid as target.
        info.subType = "r2 box premium received";
        info.missCallTime = 0;
        info.filePath = "";
        info.content = content;
        info.creditTransferId = credit_transfer_id;
        info.creditStatus = credit_status;
        info.senderContact = senderContact;
        info.receiverContact = receiverContact;
        info.groupItem = null;
        addLog(info, true, callback);

    }

    public void addSendR2BoxPremiumMsgLog(final boolean autoDelete, final ContactShortcut senderContact,
                                          final ContactShortcut receiverContact, final String content,
                                          final String credit_transfer_id, int credit_status, final OnRubyLogCallback callback) {
        // Content must be non-empty; the other credit fields are stored as passed.
        AppLogger.logDebugIfEnabled(TAG, "addSendR2BoxPremiumMsgLog()");

        if (TextUtils.isEmpty(content)) {
            AppLogger.logWarn(TAG, "argument is invalid");
            return;
        }

        LogMessageInfo info = new LogMessageInfo();
        info.x3_file_hash = "";
        info.coin_name = "";
        info.messageId = "";
        info.replyMsg = "";
        info.autoDelete = autoDelete;
        info.type = "credits";
        // Sent-side mapping with the receiver as target, same as the other credit sends.
        info.subType = "r2 box premium sent";
        info.missCallTime = 0;
        info.filePath = "";
        info.content = content;
        info.creditTransferId = credit_transfer_id;
        info.creditStatus = credit_status;
        info.senderContact = senderContact;
        info.receiverContact = receiverContact;
        info.groupItem = null;
        addLog(info, true, callback);
    }

    public void addReceiveStoreSecureFileMsgLog(final String x3_file_hash, final boolean autoDelete,
                                                final ContactShortcut senderContact,
                                                final ContactShortcut receiverContact, final String content,
                                                final String credit_transfer_id, int credit_status,
                                                final OnRubyLogCallback callback) {
        // The explicit x3_file_hash here is stored as given; only when it is empty does the final
        // addLog fall back to looking one up by path, and the path is empty here.
        LogMessageInfo info = new LogMessageInfo();
        info.x3_file_hash = x3_file_hash;
        info.coin_name = "";
        info.messageId = "";
        info.replyMsg = "";
        info.autoDelete = autoDelete;
        info.type = "request_store_secure_file";
        // For this subtype the read status is 111 for credit_status 1, 112 for 2, and stays 0 for
        // any other value; target is the sender's uid.
        info.subType = "request_store_secure_file_received";
        info.missCallTime = 0;
        info.filePath = "";
        info.content = content;
        info.creditTransferId = credit_transfer_id;
        info.creditStatus = credit_status;
        info.senderContact = senderContact;
        info.receiverContact = receiverContact;
        info.groupItem = null;
        addLog(info, true, callback);
    }

    public void addRequestStoreSecureFileMsgLog(final String x3_file_hash, final boolean autoDelete,
                                                final ContactShortcut senderContact,
                                                final ContactShortcut receiverContact, final String content,
                                                final String credit_transfer_id, int credit_status,
                                                final OnRubyLogCallback callback) {
        // Same layout as the received request; the subtype sends the target to the receiver's uid
        // instead.
        LogMessageInfo info = new LogMessageInfo();
        info.x3_file_hash = x3_file_hash;
        info.coin_name = "";
        info.messageId = "";
        info.replyMsg = "";
        info.autoDelete = autoDelete;
        info.type = "request_store_secure_file";
        // The credit_status mapping to 111 or 112 is the same as for the received request.
        info.subType = "request_store_secure_file_send";
        info.missCallTime = 0;
        info.filePath = "";
        info.content = content;
        info.creditTransferId = credit_transfer_id;
        info.creditStatus = credit_status;
        info.senderContact = senderContact;
        info.receiverContact = receiverContact;
        info.groupItem = null;
        addLog(info, true, callback);
    }

    public void addReceiveR9SupportLog(final boolean autoDelete,
                                       final String messageId, final String replyMsg,
                                       final ContactShortcut senderContact, final ContactShortcut receiverContact,
                                       final String content, final GroupItem groupItem,
                                       final OnRubyLogCallback callback) {
        // Content is not checked here, so an empty body is stored as "".
        AppLogger.logDebugIfEnabled(TAG, "addReceiveR9SupportLog()");

        if (senderContact == null || receiverContact == null) {
            AppLogger.logWarn(TAG, "argument is invalid");
            return;
        }
        // Stored with type "text"; the subtype maps to the sender's uid as target with read status
        // left at 0.
        addLog(messageId, replyMsg, autoDelete, "text",
                "r9 supporter credit transfer request received", 0, "", content,
                senderContact, receiverContact, groupItem, callback);

        FabricEvents.receiveTextEvent();
    }

    public void addSendR9SupportLog(final boolean autoDelete,
                                    final String messageId, final String replyMsg,
                                    final ContactShortcut senderContact, final ContactShortcut receiverContact,
                                    final String content, final GroupItem groupItem,
                                    final OnRubyLogCallback callback) {
        // Same checks as the received variant.
        AppLogger.logDebugIfEnabled(TAG, "addSendR9SupportLog()");

        if (senderContact == null || receiverContact == null) {
            AppLogger.logWarn(TAG, "argument is invalid");
            return;
        }
        // The sent subtype targets the receiver's uid with read status 2.
        addLog(messageId, replyMsg, autoDelete, "text",
                "r9 supporter credit transfer request sent", 0, "", content,
                senderContact, receiverContact, groupItem, callback);

        // This reports receiveTextEvent, the same analytics call as the received variant.
        FabricEvents.receiveTextEvent();
    }

    public void addSendCreditMsgLog(final String coin_name, final boolean autoDelete,
                                    final ContactShortcut senderContact,
                                    final ContactShortcut receiverContact, final String content,
                                    final String credit_transfer_id, int credit_status, final OnRubyLogCallback callback) {
        // Content must be non-empty; contacts are checked only later in the final addLog.
        AppLogger.logDebugIfEnabled(TAG, "addSendCreditMsgLog()");

        if (TextUtils.isEmpty(content)) {
            AppLogger.logWarn(TAG, "argument is invalid");
            return;
        }

        LogMessageInfo info = new LogMessageInfo();
        info.x3_file_hash = "";
        info.coin_name = coin_name;
        info.messageId = "";
        info.replyMsg = "";
        info.autoDelete = autoDelete;
        info.type = "credits";
        // The subtype stored is "credits received", so the final addLog treats this entry with the
        // sent-side mapping: receiver's uid as target, credit_status 1 gives 0, 2 gives 102, any
        // other gives 2.
        info.subType = "credits received";
        info.missCallTime = 0;
        info.filePath = "";
        info.content = content;
        info.creditTransferId = credit_transfer_id;
        info.creditStatus = credit_status;
        info.senderContact = senderContact;
        info.receiverContact = receiverContact;
        info.groupItem = null;
        addLog(info, true, callback);
    }

    public void addReceiveCreditMsgLog(final String coin_name, boolean autoDelete, ContactShortcut senderContact,
                                       ContactShortcut receiverContact, String content,
                                       String credit_transfer_id, int credit_status,
                                       OnRubyLogCallback callback) {

        // No validation; null contacts are rejected later without a callback.
        LogMessageInfo info = new LogMessageInfo();
        info.x3_file_hash = "";
        info.coin_name = coin_name;
        info.messageId = "";
        info.replyMsg = "";
        info.autoDelete = autoDelete;
        info.type = "credits";
        // The subtype stored is "credits sent", which takes the received-side mapping: sender's
        // uid as target, credit_status 2 gives 102 and every other value gives 0.
        info.subType = "credits sent";
        info.missCallTime = 0;
        info.filePath = "";
        info.content = content;
        info.creditTransferId = credit_transfer_id;
        info.creditStatus = credit_status;
        info.senderContact = senderContact;
        info.receiverContact = receiverContact;
        info.groupItem = null;
        addLog(info, true, callback);

    }

    public void addMissCallLog(ContactShortcut senderContact, ContactShortcut receiverContact,
                               Long timestamp, OnRubyLogCallback callback) {
        // timestamp is a Long unboxed into the helper's long parameter, so it must not be null or
        // a NullPointerException is thrown before anything is queued.
        AppLogger.logDebugIfEnabled(TAG, "addIncomingCallLog()");

        if (senderContact == null || receiverContact == null) {
            AppLogger.logWarn(TAG, "argument is invalid");
            return;
        }
        // A non-zero timestamp later replaces the created time with timestamp * 1000; "call in"
        // targets the sender's uid with read status 0, and auto-delete comes from the receiver
        // contact.
        addLog("call", "call in", timestamp, senderContact, receiverContact, callback);
    }

    public void addOutgoingCallLog(final boolean autoDelete, final ContactShortcut senderContact,
                                   final ContactShortcut receiverContact, final OnRubyLogCallback callback) {
        AppLogger.logDebugIfEnabled(TAG, "addMakeCallLog()");

        if (senderContact == null || receiverContact == null) {
            AppLogger.logWarn(TAG, "argument is invalid");
            return;
        }

        // The logging below is done through the six-argument addLog overload, which builds its own
        // LogMessageInfo from the same values.
        LogMessageInfo logInfo = new LogMessageInfo();
        logInfo.autoDelete = autoDelete;
        logInfo.type = "call";
        logInfo.subType = "call out";
        logInfo.senderContact = senderContact;
        logInfo.receiverContact = receiverContact;
        // "call out" targets the receiver's uid with read status 2; missCallTime is 0, so the
        // created time stays the current time.
        addLog(autoDelete, "call",
                "call out", senderContact, receiverContact, callback);

        FabricEvents.sendVoipOutgoingEvent();
    }

    public void addIncomingCallLog(final boolean autoDelete, final ContactShortcut senderContact,
                                   final ContactShortcut receiverContact, final OnRubyLogCallback callback) {
        AppLogger.logDebugIfEnabled(TAG, "addIncomingCallLog()");

        if (senderContact == null || receiverContact == null) {
            AppLogger.logWarn(TAG, "argument is invalid");
            return;
        }

        // No miss-call time is passed, so the entry keeps the current time as created time, unlike
        // addMissCallLog.
        addLog(autoDelete, "call", "call in",
                senderContact, receiverContact, callback);

        FabricEvents.sendVoipIncomingEvent();
    }

    public void addReceiveMessageAckLog(final ContactShortcut senderContact, final ContactShortcut receiverContact,
                                        final String msg_id, final OnRubyLogCallback callback) {
        AppLogger.logDebugIfEnabled(TAG, "addReceiveMessageAckLog()");

        // The acknowledged message id is required because it becomes the entry's content.
        if (senderContact == null || receiverContact == null || TextUtils.isEmpty(msg_id)) {
            AppLogger.logWarn(TAG, "argument is invalid");
            return;
        }

        // msg_id is stored as content, not as message id, so the final addLog assigns a fresh
        // UUID; "received_ack_sent" targets the sender with read status 1.
        addLog("received_ack", "received_ack_sent", 0,
                "", msg_id,
                senderContact, receiverContact, callback);
    }

    /**
     * receiverContact is dereferenced for its auto-delete setting before the final null check, so
     * callers must have checked it; every public caller of this overload does.
     */
    private void addLog(final String type, final String subtype,
                        final long missCallTimestamp, final ContactShortcut senderContact,
                        final ContactShortcut receiverContact,
                        final OnRubyLogCallback callback) {

        LogMessageInfo info = new LogMessageInfo();
        info.x3_file_hash = "";
        info.coin_name = "";
        info.messageId = "";
        info.replyMsg = "";
        info.autoDelete = receiverContact.getAutoDeleteMsgEnable();
        info.type = type;
        info.subType = subtype;
        info.missCallTime = missCallTimestamp;
        info.filePath = "";
        info.content = "";
        info.creditTransferId = "";
        info.creditStatus = 0;
        info.senderContact = senderContact;
        info.receiverContact = receiverContact;
        info.groupItem = null;
        addLog(info, true, callback);
    }

    /**
     * Same as the overload above but forwards a file path and content; auto-delete still comes
     * from the receiver contact.
     */
    private void addLog(final String type, final String subtype,
                        final long missCallTimestamp, final String filePath,
                        final String content, final ContactShortcut senderContact,
                        final ContactShortcut receiverContact,
                        final OnRubyLogCallback callback) {

        LogMessageInfo info = new LogMessageInfo();
        info.x3_file_hash = "";
        info.coin_name = "";
        info.messageId = "";
        info.replyMsg = "";
        info.autoDelete = receiverContact.getAutoDeleteMsgEnable();
        info.type = type;
        info.subType = subtype;
        info.missCallTime = missCallTimestamp;
        info.filePath = filePath;
        info.content = content;
        info.creditTransferId = "";
        info.creditStatus = 0;
        info.senderContact = senderContact;
        info.receiverContact = receiverContact;
        info.groupItem = null;
        addLog(info, true, callback);
    }

    /**
     * Explicit auto-delete flag, empty file and content, no miss-call time; used for outgoing and
     * incoming call entries.
     */
    private void addLog(final boolean autoDelete, final String type, final String subtype,
                       final ContactShortcut senderContact,
                       final ContactShortcut receiverContact,
                       final OnRubyLogCallback callback) {

        LogMessageInfo info = new LogMessageInfo();
        info.x3_file_hash = "";
        info.coin_name = "";
        info.messageId = "";
        info.replyMsg = "";
        info.autoDelete = autoDelete;
        info.type = type;
        info.subType = subtype;
        info.missCallTime = 0;
        info.filePath = "";
        info.content = "";
        info.creditTransferId = "";
        info.creditStatus = 0;
        info.senderContact = senderContact;
        info.receiverContact = receiverContact;
        info.groupItem = null;
        addLog(info, true, callback);
    }

    /**
     * Explicit auto-delete flag with file path and content, for received warnings and shared
     * contacts.
     */
    private void addLog(final boolean autoDelete, final String type, final String subtype,
                       final long missCallTimestamp, final String filePath,
                       final String content, final ContactShortcut senderContact,
                       final ContactShortcut receiverContact,
                       final OnRubyLogCallback callback) {
        LogMessageInfo info = new LogMessageInfo();
        info.x3_file_hash = "";
        info.coin_name = "";
        info.messageId = "";
        info.replyMsg = "";
        info.autoDelete = autoDelete;
        info.type = type;
        info.subType = subtype;
        info.missCallTime = missCallTimestamp;
        info.filePath = filePath;
        info.content = content;
        info.creditTransferId = "";
        info.creditStatus = 0;
        info.senderContact = senderContact;
        info.receiverContact = receiverContact;
        info.groupItem = null;
        addLog(info, true, callback);
    }

    /**
     * Keeps the group but fixes auto-delete to false, so no auto-delete timestamp is set on
     * entries built here.
     */
    private void addLog(final String type, final String subtype, final long missCallTimestamp,
                       final String filePath, final String content,
                       final ContactShortcut senderContact,
                       final ContactShortcut receiverContact,
                       final GroupItem groupItem,
                       final OnRubyLogCallback callback) {

        LogMessageInfo info = new LogMessageInfo();
        info.x3_file_hash = "";
        info.coin_name = "";
        info.messageId = "";
        info.replyMsg = "";
        info.autoDelete = false;
        info.type = type;
        info.subType = subtype;
        info.missCallTime = missCallTimestamp;
        info.filePath = filePath;
        info.content = content;
        info.creditTransferId = "";
        info.creditStatus = 0;
        info.senderContact = senderContact;
        info.receiverContact = receiverContact;
        info.groupItem = groupItem;
        addLog(info, true, callback);
    }

    /**
     * The only helper that forwards both a message id and a reply id; a non-empty message id is
     * kept instead of a generated UUID.
     */
    private void addLog(final String messageId, final String replyMessageId,
                        final boolean autoDelete, final String type, final String subtype,
                        final long missCallTimestamp, final String filePath,
                        final String content,
                        final ContactShortcut senderContact,
                        final ContactShortcut receiverContact,
                        final GroupItem groupItem,
                        final OnRubyLogCallback callback) {

        LogMessageInfo info = new LogMessageInfo();
        info.x3_file_hash = "";
        info.coin_name = "";
        info.messageId = messageId;
        info.replyMsg = replyMessageId;
        info.autoDelete = autoDelete;
        info.type = type;
        info.subType = subtype;
        info.missCallTime = missCallTimestamp;
        info.filePath = filePath;
        info.content = content;
        info.creditTransferId = "";
        info.creditStatus = 0;
        info.senderContact = senderContact;
        info.receiverContact = receiverContact;
        info.groupItem = groupItem;
        addLog(info, true, callback);
    }

    /**
     * Forwards an x3 hash so the final addLog can store it without the path lookup.
     */
    private void addLog(final String x3_file_hash,
                        final boolean autoDelete, final String type, final String subtype,
                        final long missCallTimestamp, final String filePath,
                        final String content,
                        final ContactShortcut senderContact,
                        final ContactShortcut receiverContact,
                        final GroupItem groupItem,
                        final OnRubyLogCallback callback) {

        LogMessageInfo info = new LogMessageInfo();
        info.x3_file_hash = x3_file_hash;
        info.coin_name = "";
        info.messageId = "";
        info.replyMsg = "";
        info.autoDelete = autoDelete;
        info.type = type;
        info.subType = subtype;
        info.missCallTime = missCallTimestamp;
        info.filePath = filePath;
        info.content = content;
        info.creditTransferId = "";
        info.creditStatus = 0;
        info.senderContact = senderContact;
        info.receiverContact = receiverContact;
        info.groupItem = groupItem;
        addLog(info, true, callback);
    }

    /**
     * The only helper that forwards bNeedAddDatabase instead of fixing it to true, and it leaves
     * messageId empty so a UUID is always generated.
     */
    private void addLog(final String replyMessageId, final boolean autoDelete, final String type,
                        final String subtype, final long missCallTimestamp, final String filePath,
                        final String content,
                        final ContactShortcut senderContact,
                        final ContactShortcut receiverContact,
                        final GroupItem groupItem, boolean bNeedAddDatabase,
                        final OnRubyLogCallback callback) {

        LogMessageInfo info = new LogMessageInfo();
        info.x3_file_hash = "";
        info.coin_name = "";
        info.messageId = "";
        info.replyMsg = replyMessageId;
        info.autoDelete = autoDelete;
        info.type = type;
        info.subType = subtype;
        info.missCallTime = missCallTimestamp;
        info.filePath = filePath;
        info.content = content;
        info.creditTransferId = "";
        info.creditStatus = 0;
        info.senderContact = senderContact;
        info.receiverContact = receiverContact;
        info.groupItem = groupItem;
        addLog(info, bNeedAddDatabase, callback);
    }

    /**
     * Every add path ends here. It copies the fields out of messageInfo, derives targetId and
     * readStatus from the subtype, fills in the optional LogItem fields, and then writes and
     * notifies in one executor task.
     */
    private void addLog(LogMessageInfo messageInfo, final boolean bNeedAddDatabase,
                        final OnRubyLogCallback callback) {
        String coin_name = messageInfo.coin_name;
        String x3_file_hash = messageInfo.x3_file_hash;
        String messageId = messageInfo.messageId;
        String replyMsg = messageInfo.replyMsg;
        boolean autoDelete = messageInfo.autoDelete;
        String type = messageInfo.type;
        String subtype = messageInfo.subType;
        long missCallTimestamp = messageInfo.missCallTime;
        String filePath = messageInfo.filePath;
        String content = messageInfo.content;
        String credit_transfer_id = messageInfo.creditTransferId;
        int credit_status = messageInfo.creditStatus;
        ContactShortcut senderContact = messageInfo.senderContact;
        ContactShortcut receiverContact = messageInfo.receiverContact;
        GroupItem groupItem = messageInfo.groupItem;

        AppLogger.logDebugFormat(TAG, "addLog(): autoDelete = %b, bNeedAddDatabase = %b",
                autoDelete, bNeedAddDatabase);

        // A rejected call returns without logging to the database and without calling the
        // callback, so callers waiting on onPostLog get nothing.
        if (TextUtils.isEmpty(type) || TextUtils.isEmpty(subtype) || senderContact == null || receiverContact == null) {
            AppLogger.logWarn(TAG, "addLog: argument is invalid");
            return;
        }

        AppLogger.logDebugFormatIfEnabled(TAG, "addLog: sender name = %s, receiver name = %s",
                senderContact.getUsername(), receiverContact.getUsername());

        // Current time in milliseconds; it is the created time unless a miss-call time overrides
        // it, and it is also the auto-delete base time.
        long createdTimestamp = System.currentTimeMillis();
        // The formatted string is not stored anywhere; only createdTimestamp is used below.
        getLocaleCreatedDatetime(createdTimestamp);

        // Defaults kept by cases that do not assign them: "call in", "text_received" and similar
        // leave readStatus 0, and request_store_secure_file cases with other credit statuses also
        // keep 0.
        String targetId = "";
        int readStatus = 0;
        AppLogger.logDebug(TAG, "addLog: subType = " + subtype);
        // rr2 texts replace an existing entry with the same message id instead of adding a new one
        boolean upsert = false;
        // The general pattern is that outgoing subtypes target the receiver's uid and incoming
        // ones the sender's, so the conversation is keyed by the other party; "received_ack_sent",
        // "credits received" and the rr2 cases are exceptions.
        switch (subtype) {
            case "received_ack_sent":
                targetId = senderContact.getUid();
                readStatus = 1;
                break;

            case "call out":
                targetId = receiverContact.getUid();
                readStatus = 2;
                break;

            case "call in":
                targetId = senderContact.getUid();
                break;

            case "file send":
                targetId = receiverContact.getUid();
                readStatus = 4;
                break;

            case "x3 share sent":
            case "r2 box premium sent":
            case "credits received":
            case "r2 swap nft sent":
                targetId = receiverContact.getUid();
                // Sent-side credit mapping, traced: credit_status 1 gives 0, 2 gives 102, and 0 or
                // any other value falls through to 2.
                if (credit_status == 1) {
                    readStatus = 0;
                } else if (credit_status == 2) {
                    readStatus = 102;
                } else {
                    readStatus = 2;
                }
                break;

            case "r2 box premium received":
            case "credits sent":
            case "r2 swap nft received":
                targetId = senderContact.getUid();
                // Received-side mapping: only status 2 differs (102); both 1 and every other value
                // give 0.
                if (credit_status == 1) {
                    readStatus = 0;
                } else if (credit_status == 2) {
                    readStatus = 102;
                } else {
                    readStatus = 0;
                }
                break;

            case "r9 supporter credit transfer request sent":
                targetId = receiverContact.getUid();
                readStatus = 2;
                break;

            case "file received":
                targetId = senderContact.getUid();
                readStatus = 0;
                break;

            case "contact_sent":
                targetId = receiverContact.getUid();
                readStatus = 2;
                break;

            case "warning_received":
            case "contact_received":
                targetId = senderContact.getUid();
                readStatus = 0;
                break;

            case "request_store_secure_file_send":
                targetId = receiverContact.getUid();
                // credit_status values other than 1 and 2 skip both branches and leave readStatus
                // at its default 0.
                if (credit_status == 1) {
                    readStatus = 111;
                } else if (credit_status == 2) {
                    readStatus = 112;
                }
                break;

            case "request_store_secure_file_received":
                targetId = senderContact.getUid();
                if (credit_status == 1) {
                    readStatus = 111;
                } else if (credit_status == 2) {
                    readStatus = 112;
                }
                break;

            case "decrypted text sent":
            case "warning_sent":
                targetId = receiverContact.getUid();
                readStatus = 2;
                break;

            case "text_received":
            case "decrypted text received":
            case "r9 supporter credit transfer request received":
                targetId = senderContact.getUid();
                break;

            case "file receiving":
                targetId = senderContact.getUid();
                readStatus = 0;
                break;

            case "text_sent":
                targetId = receiverContact.getUid();
                readStatus = 2;
                break;

            // Targets the receiver's uid rather than the sender's, and readStatus stays 0.
            case "rr2_text_received":
                targetId = receiverContact.getUid();
                upsert = true;
                break;

            case "rr2_text_sent":
                targetId = receiverContact.getUid();
                readStatus = 2;
                upsert = true;
                break;

            // Subtypes with no case, e.g. "x3 share received", get targetId "-1" and readStatus -1
            // instead of being rejected.
            default:
                readStatus = -1;
                targetId = "-1";
                break;
        }

        // Both contacts must have non-null e-mails when a group is present. A matching e-mail
        // (case-insensitive) swaps the target for the group id, and a "file send" then moves from
        // 4 to 2, e.g. a group file send ends with targetId = group id and readStatus 2.
        if (groupItem != null && senderContact.getEmail().equalsIgnoreCase(receiverContact.getEmail())) {
            targetId = groupItem.getGroupId();
            if (subtype.equals("file send")) {
                readStatus = 2;
            }
        }

        // createdTimestamp is the current time here; the constructor also gets missCallTimestamp,
        // which is applied again through setMissCallTime below.
        final LogItem logItem =
                new LogItem(type, subtype, targetId,
                        senderContact.getUid(),
                        receiverContact.getUid(),
                        credit_transfer_id, createdTimestamp, readStatus, missCallTimestamp);
        // An empty message id gets a random UUID so every stored row has one; the rr2 paths always
        // pass a non-empty id, which lets their insert-or-update find an earlier row.
        if (TextUtils.isEmpty(messageId)) {
            logItem.setMessageId(UUID.randomUUID().toString());
        } else {
            logItem.setMessageId(messageId);
        }
        final String messageId_ = logItem.getMessageId();
        AppLogger.logDebug(TAG, "logItem.setMessageId = " + messageId_);
        // Null or empty content and path are stored as "", so stored rows never hold null in these
        // two fields from this path.
        logItem.setContent(!TextUtils.isEmpty(content) ? content : "");
        logItem.setFilePath(!TextUtils.isEmpty(filePath) ? filePath : "");

        logItem.setMissCallTime(missCallTimestamp);
        // A non-zero miss-call time becomes the created datetime scaled by 1000, the same factor
        // used to turn seconds into milliseconds, e.g. 5 becomes 5000; zero keeps the current
        // time.
        if (logItem.getMissCallTime() != 0) {
            logItem.setCreatedDatetime(missCallTimestamp * 1000);
        }
        if (groupItem != null) {
            logItem.setGroupName(groupItem.getGroupName());
        }
        // The creation time is recorded as the auto-delete timestamp; autoDeleteLogsByTargetId
        // later passes a timestamp to the DAO, which uses this stored value.
        if (autoDelete) {
            logItem.setAutoDeleteMsgTimestamp(createdTimestamp);
        }
        if (!TextUtils.isEmpty(replyMsg)) {
            logItem.setRepliedMessageId(replyMsg);
        }
        if (!TextUtils.isEmpty(coin_name)) {
            logItem.setCoinName(coin_name);
        }
        // Hash order: an explicit x3_file_hash wins; otherwise, if there is a path,
        // SwitchboardManager.getX3FileOwnerHash(filePath) is asked, and an empty answer leaves the
        // hash unset.
        if (!TextUtils.isEmpty(x3_file_hash)) {
            logItem.setX3FileHash(x3_file_hash);
            AppLogger.logDebugIfEnabled(TAG, "addLog: sendS3p2pFile, x3_file_hash = " + logItem.getX3FileHash());
        } else if (!TextUtils.isEmpty(filePath)) {
            String x3_file_hash_ = SwitchboardManager.getInstance().getX3FileOwnerHash(filePath);
            if (!TextUtils.isEmpty(x3_file_hash_)) {
                logItem.setX3FileHash(x3_file_hash_);
                AppLogger.logDebugIfEnabled(TAG, "addLog: sendS3p2pFile, x3_file_hash = " + logItem.getX3FileHash());
            }
        }
        // Copied into a final local so the anonymous Runnable can capture the switch result.
        final boolean insertOrUpdate = upsert;
        BackgroundExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                // With bNeedAddDatabase false the else branch only hands the unsaved logItem to
                // the callback; no listener is told.
                if (bNeedAddDatabase) {
                    LogItem addedLogItem;
                    // rr2 subtypes go through insertOrUpdateLogItem so a repeated message id
                    // updates the row; every other subtype always inserts a new row.
                    if (insertOrUpdate) {
                        addedLogItem = mLogDAO.insertOrUpdateLogItem(logItem);
                    } else {
                        addedLogItem = mLogDAO.insertLogItem(logItem);
                    }

                    // A null result from the DAO skips listener notification, but the callback
                    // below still runs with the local logItem.
                    if (addedLogItem != null) {
                        AppLogger.logDebugFormatIfEnabled(TAG, "addedLogItem: targetId = %s, subType = %s, readStatus = %d",
                                addedLogItem.getTargetId(), addedLogItem.getSubtype(), addedLogItem.getReadStatus());
                        // When CasperAgentManager reports one of the three history screens on top,
                        // listeners get this single item as new; otherwise notifyMultipleChanged
                        // queues a second executor task that sends a general change event.
                        if(CasperAgentManager.getInstance().isHistoryTopActivity() || CasperAgentManager.getInstance().isR2DropHistoryTopActivity() || CasperAgentManager.getInstance().isRR2HistoryTopActivity())
                            notifyRubyLogPostLog(addedLogItem, true);
                        else notifyMultipleChanged();
                    }

                    if(callback != null) {
                        // The callback receives logItem as built here, not addedLogItem returned
                        // by the DAO.
                        callback.onPostLog(logItem);
                    }
                } else if(callback != null) {
                    callback.onPostLog(logItem);
                }
            }
        });
    }

    /**
     * Listener callbacks run while the list lock is held, so a listener that registers or
     * unregisters from another thread waits until the loop ends; doing so from inside the callback
     * on this thread changes the list mid-iteration and makes the ArrayList iterator throw
     * ConcurrentModificationException.
     */
    private void notifyRubyLogPostLog(final LogItem item, final boolean bNewItem) {
        synchronized (mOnRubyLogListeners) {
            for (OnRubyLogListener listener : mOnRubyLogListeners) {
                listener.onRubyLogPosted(item, bNewItem);
            }
        }
    }

    /**
     * A null item is logged and ignored with no callback.
     */
    public void updateLogItem(final LogItem logItem, final OnRubyLogCallback callback) {
        AppLogger.logDebug(TAG, "updateLogItem()");

        if (logItem == null) {
            AppLogger.logError(TAG, "logItem should not be null");
            return;
        }

        // setLastLogToContact runs on the calling thread before the database update is queued, so
        // it happens even when the update later fails.
        SwitchboardManager switchboardManager = SwitchboardManager.getInstance(mContext);
        switchboardManager.setLastLogToContact(logItem);

        BackgroundExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                AppLogger.logDebugFormatIfEnabled(TAG, "updateLogItem: targetId = %s, subType = %s, readStatus = %d",
                        logItem.getTargetId(), logItem.getSubtype(), logItem.getReadStatus());
                // On a failed update the task returns: no listener event and no callback.
                if (!mLogDAO.updateLogItem(logItem)) {
                    AppLogger.logError(TAG, "updateLogItem: update fail");
                    return;
                }
                // bNewItem is false because this is an edit of an existing row.
                notifyRubyLogPostLog(logItem, false);

                if(callback != null) {
                    callback.onPostLog(logItem);
                }
            }
        });
    }

    /**
     * Same flow as updateLogItem but keyed on the message id through insertOrUpdateLogItem, so a
     * row is created when none matches and listeners still get bNewItem false.
     */
    public void updateLogItemByMessageId(final LogItem logItem, final OnRubyLogCallback callback) {
        AppLogger.logDebug(TAG, "updateLogItemByMessageId()");

        if (logItem == null) {
            AppLogger.logError(TAG, "logItem should not be null");
            return;
        }

        SwitchboardManager switchboardManager = SwitchboardManager.getInstance(mContext);
        switchboardManager.setLastLogToContact(logItem);

        BackgroundExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                AppLogger.logDebugFormatIfEnabled(TAG, "updateLogItemByMessageId: messageId = %s, subType = %s, readStatus = %d",
                        logItem.getMessageId(), logItem.getSubtype(), logItem.getReadStatus());
                // Only a null return from the DAO counts as failure; then neither listeners nor
                // the callback are called.
                if (mLogDAO.insertOrUpdateLogItem(logItem) == null) {
                    AppLogger.logError(TAG, "updateLogItemByMessageId: update fail");
                    return;
                }
                notifyRubyLogPostLog(logItem, false);

                if(callback != null) {
                    callback.onPostLog(logItem);
                }
            }
        });
    }

    /**
     * An empty targetId is logged and ignored without calling the callback.
     */
    public void updateAllLogsAsReadByTargetId(final String targetId, final OnRubyLogCallback callback) {

        if (TextUtils.isEmpty(targetId)) {
            AppLogger.logError(TAG, "updateAllLogsAsReadByTargetId: targetId empty");
            return;
        }
        AppLogger.logDebugFormat(TAG, "updateAllLogsAsReadByTargetId(): targetId = %s", targetId);
        BackgroundExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                List<LogItem> logList = mLogDAO.getAllLogsByTargetId(targetId);
                if (logList != null) {
                    AppLogger.logInfoFormat(TAG, "updateAllLogsAsReadByTargetId: logs count = %s", logList.size());
                    for (int i = 0, size = logList.size(); i < size; i++) {
                        // Only status 0 becomes 1; other values such as 2, 102 or -1 are left as
                        // they are, yet the whole list is written back.
                        if (logList.get(i).getReadStatus() == 0) {
                            logList.get(i).setReadStatus(1);
                        }
                        if (AppLogger.isDebugEnabled()) {
                            AppLogger.logDebugFormatIfEnabled(TAG, "updateAllLogsAsReadByTargetId: i = %d, getSubtype = %s, readStatus = %d",
                                    i, logList.get(i).getSubtype(), logList.get(i).getReadStatus());
                        }
                    }
                    mLogDAO.updateLogItems(logList);
                } else {
                    AppLogger.logWarn(TAG, "updateAllLogsAsReadByTargetId: logList is null");
                }

                // The callback receives the updated list, or null when the DAO returned null, so
                // callers must handle both.
                if(callback != null) {
                    callback.onLogList(logList);
                }
            }
        });
    }

    /**
     * Same marking rule as updateAllLogsAsReadByTargetId, but the rows are chosen by message id;
     * an empty id returns without a callback.
     */
    public void updateLogAsReadByMessageId(final String msgId, final OnRubyLogCallback callback) {
        if (TextUtils.isEmpty(msgId)) {
            AppLogger.logError(TAG, "updateLogAsReadByMessageId: msgId empty");
            return;
        }
        AppLogger.logDebugFormat(TAG, "updateLogAsReadByMessageId(): msgId = %s", msgId);
        BackgroundExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                List<LogItem> logList = mLogDAO.getAllLogsByMessageId(msgId);
                if (logList != null) {
                    AppLogger.logInfoFormat(TAG, "updateLogAsReadByMessageId: logs count = %s", logList.size());
                    for (int i = 0, size = logList.size(); i < size; i++) {
                        if (logList.get(i).getReadStatus() == 0) {
                            logList.get(i).setReadStatus(1);
                        }
                        if (AppLogger.isDebugEnabled()) {
                            AppLogger.logDebugFormatIfEnabled(TAG, "updateLogAsReadByMessageId: i = %d, getSubtype = %s, readStatus = %d",
                                    i, logList.get(i).getSubtype(), logList.get(i).getReadStatus());
                        }
                    }
                    // Every fetched row is written back, including rows whose status was not 0.
                    mLogDAO.updateLogItems(logList);
                } else {
                    AppLogger.logWarn(TAG, "updateLogAsReadByMessageId: logList is null");
                }

                // Runs with a null list too, after the warning is logged.
                if(callback != null) {
                    callback.onLogList(logList);
                }
            }
        });
    }

    /************* get all logs by TargetID process *******************/
    public void getAllLogsByTargetId(String targetId, OnRubyLogCallback callback) {
        // A null callback stops the call; targetId itself is not checked here and is passed to the
        // DAO as given.
        if(callback == null) {
            AppLogger.logError(TAG, "getAllLogsByTargetId: callback should not be null");
            return;
        }

        AppLogger.logDebugFormatIfEnabled(TAG, "getAllLogsByTargetId(): targetId = %s", targetId);
        BackgroundExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                List<LogItem> logList = mLogDAO.getAllLogsByTargetId(targetId);
                if (logList != null) {
                    AppLogger.logInfoFormat(TAG, "getAllLogsByTargetId: logs count = %s", logList.size());
                    if (AppLogger.isDebugEnabled()) {
                        for (int i = 0, size = logList.size(); i < size; i++) {
                            AppLogger.logDebugFormatIfEnabled(TAG, "getAllLogsByTargetId: i = %d, getSubtype = %s, readStatus = %d",
                                    i, logList.get(i).getSubtype(), logList.get(i).getReadStatus());
                        }
                    }
                    // Both branches call back exactly once, with the list or with null.
                    callback.onLogList(logList);
                } else {
                    AppLogger.logWarn(TAG, "getAllLogsByTargetId: logList is null");
                    callback.onLogList(null);
                }
            }
        });
    }

    /************* get all logs size by TargetID process *******************/
    public void getAllLogsSizeByTargetId(final String targetId, final OnRubyLogCallback callback) {
        // Despite the name, the full list is passed back and the caller takes its size; an empty
        // targetId or null callback returns silently.
        if (TextUtils.isEmpty(targetId) || callback == null) {
            AppLogger.logError(TAG, "getAllLogsSizeByTargetId: targetId or callback should not be null");
            return;
        }

        AppLogger.logDebugFormatIfEnabled(TAG, "getAllLogsSizeByTargetId(): targetId = %s", targetId);
        BackgroundExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                List<LogItem> logList = mLogDAO.getAllLogsByTargetId(targetId);
                if (logList != null) {
                    AppLogger.logInfoFormat(TAG, "getAllLogsSizeByTargetId: logs count = %s", logList.size());
                    if (AppLogger.isDebugEnabled()) {
                        for (int i = 0, size = logList.size(); i < size; i++) {
                            AppLogger.logDebugFormatIfEnabled(TAG, "getAllLogsSizeByTargetId: i = %d, getSubtype = %s, readStatus = %d",
                                    i, logList.get(i).getSubtype(), logList.get(i).getReadStatus());
                        }
                    }
                } else {
                    AppLogger.logWarn(TAG, "getAllLogsSizeByTargetId: logList is null");
                }
                // Called in both branches, so a null list reaches the callback.
                callback.onLogList(logList);
            }
        });
    }

    /**
     * time is forwarded unchanged to getAllLogsByTargetIdAndTime; no range check is made on it
     * here.
     */
    public void getAllLogsByTargetIdAndTime(final String targetId, final long time, final OnRubyLogCallback callback) {
        if (TextUtils.isEmpty(targetId) || callback == null) {
            AppLogger.logError(TAG, "getAllLogsByTargetIdAndTime: targetId or callback should not be null");
            return;
        }

        AppLogger.logDebugFormatIfEnabled(TAG, "getAllLogsByTargetIdAndTime(): targetId = %s", targetId);
        BackgroundExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                List<LogItem> logList = mLogDAO.getAllLogsByTargetIdAndTime(targetId, time);
                if (logList != null) {
                    AppLogger.logInfoFormat(TAG, "getAllLogsByTargetIdAndTime: logs count = %s", logList.size());
                    if (AppLogger.isDebugEnabled()) {
                        for (int i = 0, size = logList.size(); i < size; i++) {
                            AppLogger.logDebugFormatIfEnabled(TAG, "getAllLogsByTargetIdAndTime: i = %d, getSubtype = %s, readStatus = %d",
                                    i, logList.get(i).getSubtype(), logList.get(i).getReadStatus());
                        }
                    }
                } else {
                    AppLogger.logWarn(TAG, "getAllLogsByTargetIdAndTime: logList is null");
                }
                callback.onLogList(logList);
            }
        });
    }

    public void getAllLogsByCheckSum(final List<String> checksumList, final Callback.NormalCallback callback) {
        // checksumList must be non-null because size() is called on it; an empty list or null
        // callback returns without calling back.
        if (checksumList.size() == 0 || callback == null) {
            AppLogger.logError(TAG, "getAllLogsByCheckSum: checksum or callback should not be null");
            return;
        }

        BackgroundExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                List<LogItem> logList = mLogDAO.getAllLogsByCheckSums(checksumList);
                if (logList != null) {
                    AppLogger.logInfoFormat(TAG, "getAllLogsByCheckSum: logs count = %s", logList.size());
                    if (AppLogger.isDebugEnabled()) {
                        for (int i = 0, size = logList.size(); i < size; i++) {
                            AppLogger.logDebugFormatIfEnabled(TAG, "getAllLogsByCheckSum: i = %d, getSubtype = %s, readStatus = %d, getFilePath = %s",
                                    i, logList.get(i).getSubtype(), logList.get(i).getReadStatus(),
                                    logList.get(i).getFilePath());
                        }
                    }
                } else {
                    AppLogger.logWarn(TAG, "getAllLogsByCheckSum: logList is null");
                }

                // The outcome is inverted relative to a lookup: finding any matching log calls
                // onFail, and finding none calls onSucceeded.
                if(logList.size() > 0) {
                    callback.onFail();
                } else {
                    callback.onSucceeded();
                }
            }
        });
    }

    /************* get all logs by CheckSUM process *******************/
    public void getAllLogsByCheckSum(final String checksum, final OnRubyLogCallback callback) {
        // Single-checksum variant that returns the matching rows through onLogList instead of a
        // success or failure signal.
        if (TextUtils.isEmpty(checksum) || callback == null) {
            AppLogger.logError(TAG, "getAllLogsByCheckSum: checksum or callback should not be null");
            return;
        }

        AppLogger.logDebugFormatIfEnabled(TAG, "getAllLogsByCheckSum(): checksum = %s", checksum);
        BackgroundExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                List<LogItem> logList = mLogDAO.getAllLogsByCheckSum(checksum);
                if (logList != null) {
                    AppLogger.logInfoFormat(TAG, "getAllLogsByCheckSum: logs count = %s", logList.size());
                    if (AppLogger.isDebugEnabled()) {
                        for (int i = 0, size = logList.size(); i < size; i++) {
                            AppLogger.logDebugFormatIfEnabled(TAG, "getAllLogsByCheckSum: i = %d, getSubtype = %s, readStatus = %d, getFilePath = %s",
                                    i, logList.get(i).getSubtype(), logList.get(i).getReadStatus(),
                                    logList.get(i).getFilePath());
                        }
                    }
                } else {
                    AppLogger.logWarn(TAG, "getAllLogsByCheckSum: logList is null");
                }
                callback.onLogList(logList);
            }
        });
    }

    /************* get all logs by MessageID process *******************/
    public void getAllLogsByMessageId(final String messageId, final OnRubyLogCallback callback) {
        // Requires a non-empty id and a callback; the DAO result, possibly null, goes to
        // onLogList.
        if (TextUtils.isEmpty(messageId) || callback == null) {
            AppLogger.logError(TAG, "getAllLogsByMessageId: messageId or callback should not be null");
            return;
        }

        AppLogger.logDebugFormatIfEnabled(TAG, "getAllLogsByMessageId(): messageId = %s", messageId);
        BackgroundExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                List<LogItem> logList = mLogDAO.getAllLogsByMessageId(messageId);
                if (logList != null) {
                    AppLogger.logInfoFormat(TAG, "getAllLogsByMessageId: logs count = %s", logList.size());
                    if (AppLogger.isDebugEnabled()) {
                        for (int i = 0, size = logList.size(); i < size; i++) {
                            AppLogger.logDebugFormatIfEnabled(TAG, "getAllLogsByMessageId: i = %d, getSubtype = %s, readStatus = %d, getFilePath = %s",
                                    i, logList.get(i).getSubtype(), logList.get(i).getReadStatus(),
                                    logList.get(i).getFilePath());
                        }
                    }
                } else {
                    AppLogger.logWarn(TAG, "getAllLogsByMessageId: logList is null");
                }
                callback.onLogList(logList);
            }
        });
    }

    /************* get all logs by TransactionID process *******************/
    public void getAllLogsByTransactionId(final String transactionId, final OnRubyLogCallback callback) {
        // Same pattern keyed on the transaction id given to getAllLogsByTransactionId.
        if (TextUtils.isEmpty(transactionId) || callback == null) {
            AppLogger.logError(TAG, "getAllLogsByTransactionId: messageId or callback should not be null");
            return;
        }

        AppLogger.logDebugFormatIfEnabled(TAG, "getAllLogsByTransactionId(): transactionId = %s", transactionId);
        BackgroundExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                List<LogItem> logList = mLogDAO.getAllLogsByTransactionId(transactionId);
                if (logList != null) {
                    AppLogger.logInfoFormat(TAG, "getAllLogsByTransactionId: logs count = %s", logList.size());
                    if (AppLogger.isDebugEnabled()) {
                        for (int i = 0, size = logList.size(); i < size; i++) {
                            AppLogger.logDebugFormatIfEnabled(TAG, "getAllLogsByTransactionId: i = %d, getSubtype = %s, readStatus = %d, getFilePath = %s",
                                    i, logList.get(i).getSubtype(), logList.get(i).getReadStatus(),
                                    logList.get(i).getFilePath());
                        }
                    }
                } else {
                    AppLogger.logWarn(TAG, "getAllLogsByTransactionId: logList is null");
                }
                callback.onLogList(logList);
            }
        });
    }

    /************* delete previous messageack_sent log *******************/
    public void deletePreviousMessageAckByTargetId(final String targetId, final OnRubyLogCallback callback) {

        // Only targetId is required; a null callback is allowed and simply not called.
        if (TextUtils.isEmpty(targetId)) {
            AppLogger.logError(TAG, "deletePreviousMessageAckByTargetId: targetId or callback should not be null");
            return;
        }

        AppLogger.logDebugFormatIfEnabled(TAG, "deletePreviousMessageAckByTargetId(): targetId = %s", targetId);
        BackgroundExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                // The fetched list is only checked for null; the deletion itself goes through
                // deleteAllBySubtype for "received_ack_sent" and this target.
                List<LogItem> logList = mLogDAO.getAllLogsByTargetId(targetId);
                if (logList != null) {
                    AppLogger.logInfoFormat(TAG, "deletePreviousMessageAckByTargetId: logs count = %s", logList.size());
                    mLogDAO.deleteAllBySubtype("received_ack_sent", targetId);
                    // No listener event is sent after this delete, and when the list is null
                    // neither deletion nor callback happens.
                    if(callback != null) {
                        callback.onDeleteLog(null);
                    }
                } else {
                    AppLogger.logWarn(TAG, "deletePreviousMessageAckByTargetId: logList is null");
                }
            }
        });
    }

    /**
     * Calls back with the given item only when a stored row with the same message id exists and
     * the first such row's credit transfer id is not "received_image_ack" (case-insensitive);
     * every other outcome returns silently.
     */
    public void isNotImageMsgAckLogItemByMessageId(final LogItem logItem, final OnRubyLogCallback callback) {
        AppLogger.logDebug(TAG, "isNotImageMsgAckLogItemByMessageId()");

        if (logItem == null) {
            AppLogger.logError(TAG, "logItem should not be null");
            return;
        }

        BackgroundExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                AppLogger.logDebugFormatIfEnabled(TAG, "isNotImageMsgAckLogItemByMessageId: messageId = %s, subType = %s, readStatus = %d",
                        logItem.getMessageId(), logItem.getSubtype(), logItem.getReadStatus());

                List<LogItem> logList = mLogDAO.getAllLogsByMessageId(logItem.getMessageId());
                if (logList == null) {
                    AppLogger.logError(TAG, "isNotImageMsgAckLogItemByMessageId: update fail");
                    return;
                }

                if(logList.isEmpty()) {
                    return;
                }

                // Only the first row returned is checked; any later rows with the same message id
                // do not affect the result.
                if (logList.get(0).getCreditTransferId().equalsIgnoreCase("received_image_ack")) {
                    return;
                }

                AppLogger.logDebugIfEnabled(TAG, "isNotImageMsgAckLogItemByMessageId: update logItem");
                if(callback != null) {
                    // The callback gets the argument logItem, not the stored row that was checked.
                    callback.onPostLog(logItem);
                }
            }
        });
    }

    /**
     * Only an empty targetId is rejected; autoDeleteTimestamp is passed to the DAO without a
     * check.
     */
    public void autoDeleteLogsByTargetId(final String targetId, final long autoDeleteTimestamp, final OnRubyLogCallback callback) {
        if (TextUtils.isEmpty(targetId)) {
            AppLogger.logError(TAG, "deleteAllLogsByTargetId: targetId empty");
            return;
        }
        BackgroundExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                mLogDAO.autoDeleteByTargetId(targetId, autoDeleteTimestamp);
                // Called directly rather than through notifyMultipleChanged because this is
                // already inside an executor task; listeners are told even if nothing was deleted.
                notifyRubyLogMultipleChanged();
                if(callback != null) {
                    callback.onDeleteLog(null);
                }
            }
        });
    }

    /**
     * Removes every row for the target, then tells listeners and the optional callback.
     */
    public void deleteAllLogsByTargetId(final String targetId, final OnRubyLogCallback callback) {
        if (TextUtils.isEmpty(targetId)) {
            AppLogger.logError(TAG, "deleteAllLogsByTargetId: targetId empty");
            return;
        }
        BackgroundExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                mLogDAO.deleteAllByTargetId(targetId);
                notifyRubyLogMultipleChanged();
                if(callback != null) {
                    callback.onDeleteLog(null);
                }
            }
        });
    }

    public void deleteAllByExpired(final long expiredTime, final OnRubyLogCallback callback) {
        // Zero is rejected; any other value, including a negative one, is passed to the DAO.
        if (expiredTime == 0) {
            AppLogger.logError(TAG, "deleteAllByExpired: expiredTime is 0L");
            return;
        }

        BackgroundExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                // Unlike the target-id deletes, no listener event follows this one.
                mLogDAO.deleteAllByExpired(expiredTime);
                if(callback != null) {
                    callback.onDeleteLog(null);
                }
            }
        });
    }

    /**
     * Reports through exactly one of two methods: onRubyLogUnRead with the first row whose status
     * is 0, or onRubyLogAllRead when there is none, including when the list is null or empty.
     */
    public void checkAllLogsUnRead(final OnRubyUnReadListener callback) {
        if(callback == null) {
            AppLogger.logError(TAG, "getAllLogs: callback should not be null");
            return;
        }

        AppLogger.logDebug(TAG, "getAllLogs()");
        BackgroundExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                List<LogItem> logList = mLogDAO.queryAllLogs();
                if (logList != null) {
                    AppLogger.logInfoFormat(TAG, "getAllLogs: logs count = %s", logList.size());

                    for (int i = 0, size = logList.size(); i < size; i++) {
                        if(logList.get(i).getReadStatus() == 0) {
                            callback.onRubyLogUnRead(logList.get(i), true);
                            // Returning here is what keeps onRubyLogAllRead from also being
                            // called.
                            return;
                        }
                    }
                } else {
                    AppLogger.logWarn(TAG, "getAllLogs: logList is null");
                }

                callback.onRubyLogAllRead();
            }
        });
    }

    /**
     * Reads through mLogDAO.getAllLogs, a different DAO method from the queryAllLogs used by
     * checkAllLogsUnRead; the result, possibly null, goes to onLogList.
     */
    public void getAllLogs(final OnRubyLogCallback callback) {
        if(callback == null) {
            AppLogger.logError(TAG, "getAllLogs: callback should not be null");
            return;
        }

        AppLogger.logDebug(TAG, "getAllLogs()");
        BackgroundExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                List<LogItem> logList = mLogDAO.getAllLogs();
                if (logList != null) {
                    AppLogger.logInfoFormat(TAG, "getAllLogs: logs count = %s", logList.size());
                    if (AppLogger.isDebugEnabled()) {
                        for (int i = 0, size = logList.size(); i < size; i++) {
                            AppLogger.logDebugFormatIfEnabled(TAG, "getAllLogs: i = %d, getSubtype = %s, readStatus = %d",
                                    i, logList.get(i).getSubtype(), logList.get(i).getReadStatus());
                        }
                    }
                } else {
                    AppLogger.logWarn(TAG, "getAllLogs: logList is null");
                }
                callback.onLogList(logList);
            }
        });
    }

    /**
     * Runs on the caller's thread; the executor-based path is notifyMultipleChanged.
     */
    private void notifyRubyLogMultipleChanged() {
        synchronized (mOnRubyLogListeners) {
            for(OnRubyLogListener listener : mOnRubyLogListeners) {
                listener.onRubyLogMultipleChanged();
            }
        }
    }

    /**
     * Public entry point that queues the broadcast on BackgroundExecutor, so listeners are called
     * from that task and this method returns before they run.
     */
    public void notifyMultipleChanged() {
        AppLogger.logDebug(TAG, "notifyMultipleChanged())");

        BackgroundExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                AppLogger.logDebug(TAG, "notifyMultipleChanged: notifyRubyLogMultipleChanged");
                notifyRubyLogMultipleChanged();
            }
        });
    }
}
