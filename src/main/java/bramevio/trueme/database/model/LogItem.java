/*
 * Holds one log entry: a numeric id, a type and subtype string, the target, sender and receiver
 * ids, times, read state, content and optional message, transfer and file fields. Items come from
 * the constructors or from getLogItemFromJson. Each constructor fills every field it is not given
 * with an empty string, "-1" or zero. Items are written out either by LogItemToJsonObject, which
 * uses the same key constants as the parser, or by the hand-built getLogItemJsonString. equals and
 * hashCode use only the id, and the two static flag sets for in-memory pending and reload state
 * depend on that.
 */
package bramevio.trueme.database.model;

import android.text.TextUtils;

import util.AppLogger;
import util.FileUtils;
import app.util.JsonHelper;

import java.io.File;
import java.io.Serializable;
import java.util.HashSet;
import java.util.List;

import org.json.JSONObject;

/**
 * All four constructors set every String field to a non-null value, so the methods below call
 * equalsIgnoreCase and isEmpty on them without null checks. Only a setter given null can break
 * that.
 */
public class LogItem implements Serializable {
    private static final String TAG = "LogItem";

    /**
     * getLogItemFromJson and LogItemToJsonObject both use these keys. getLogItemJsonString writes
     * the same names as literal text, so renaming a key means changing that string as well.
     */
    private static final String TYPE = "type";
    private static final String SUBTYPE = "subtype";
    private static final String TARGET_ID = "targetId";
    private static final String SENDER_ID = "senderId";
    private static final String RECEIVE_ID = "receiveId";
    private static final String CREATED = "created";
    private static final String READ_STATE = "read_state";
    private static final String CONTENT = "content";
    private static final String FILE_PATH = "file_path";
    private static final String MISSCALL_TIME = "misscall_time";
    private static final String CREDIT_TRANSFER_ID = "creditTransferId";
    private static final String MESSAGE_ID = "messageId";
    private static final String GROUP_NAME = "groupName";
    private static final String AUTO_DELETE_MSG_TIMESTAMP = "autoDeleteMsgTimestamp";
    private static final String REPLIED_MESSAGE_ID = "repliedMessageId";
    private static final String HASH_FILE_CHECK_SUM = "checksum";
    private static final String COIN_NAME = "coin_name";
    private static final String X3_FILE_HASH = "x3_file_hash";

    /**
     * Default for targetId, senderId and receiverId in the no-argument constructor and in the copy
     * constructor's reset step.
     */
    public static final String UNSPECIFIED_UID = "-1";

    /**
     * Stays 0 until setId or the copy constructor changes it. It is the only value equals and
     * hashCode look at.
     */
    private long id;
    private String type;
    private String subtype;
    private String targetId;
    private String senderId;
    private String receiverId;
    private long created;
    /**
     * Starts at -1 in the no-argument constructor. isManualCallOperation treats the values 7 and 8
     * as a match.
     */
    private int readStatus;
    private String content;
    private String filePath;
    private long missCallTime;
    private String creditTransferId;
    private String messageId;
    private String groupName;
    /**
     * Stays 0 unless a setter, the copy constructor or a non-empty JSON value sets it.
     */
    private long autoDeleteMsgTimestamp;
    private String repliedMessageId;
    private String checksum;
    private String coin_name;
    private String x3_file_hash;

    /**
     * LOG_SUB_TYPE_CALL_IN = "call in";
     */
    public static final String LOG_SUB_TYPE_CALL_IN = "call in";
    /**
     * LOG_SUB_TYPE_CALL_OUT = "call out";
     */
    public static final String LOG_SUB_TYPE_CALL_OUT = "call out";
    /**
     * LOG_SUB_TYPE_FILE_SEND = "file send";
     */
    public static final String LOG_SUB_TYPE_FILE_SEND = "file send";
    /**
     * LOG_SUB_TYPE_FILE_SENT = "file sent";
     */
    public static final String LOG_SUB_TYPE_FILE_SENT = "file sent";
    /**
     * LOG_SUB_TYPE_FILE_RECEIVING = "file receiving";
     */
    public static final String LOG_SUB_TYPE_FILE_RECEIVING = "file receiving";
    /**
     * LOG_SUB_TYPE_FILE_RECEIVED = "file received";
     */
    public static final String LOG_SUB_TYPE_FILE_RECEIVED = "file received";
    /**
     * LOG_SUB_TYPE_DECRYPTED_TEXT_SENT = "decrypted text sent";
     */
    public static final String LOG_SUB_TYPE_DECRYPTED_TEXT_SENT = "decrypted text sent";
    /**
     * LOG_SUB_TYPE_DECRYPTED_TEXT_RECEIVED = "decrypted text received";
     */
    public static final String LOG_SUB_TYPE_DECRYPTED_TEXT_RECEIVED = "decrypted text received";
    /**
     * LOG_SUB_TYPE_TEXT_SENT = "text_sent";
     */
    public static final String LOG_SUB_TYPE_TEXT_SENT = "text_sent";
    /**
     * LOG_SUB_TYPE_TEXT_RECEIVED = "text_received";
     */
    public static final String LOG_SUB_TYPE_TEXT_RECEIVED = "text_received";

    public static final String LOG_SUB_TYPE_CONTACT_SENT = "contact_sent";
    public static final String LOG_SUB_TYPE_CONTACT_RECEIVED = "contact_received";

    public static final String LOG_SUB_TYPE_WARNING_SENT = "warning_sent";
    public static final String LOG_SUB_TYPE_WARNING_RECEIVED = "warning_received";
    /**
     * The credit lookup helpers below match candidates against these string values, ignoring case,
     * not against the constant names. Changing a value therefore changes which stored items they
     * find.
     */
    public static final String LOG_SUB_TYPE_CREDITS_SEND = "credits received";
    public static final String LOG_SUB_TYPE_CREDITS_RECEIVED = "credits sent";
    public static final String LOG_SUB_TYPE_R2_BOX_PREMIUM_TRANSFER_REQUEST_SENT = "r2 box premium sent";
    public static final String LOG_SUB_TYPE_R2_BOX_PREMIUM_TRANSFER_REQUEST_RECEIVED = "r2 box premium received";
    public static final String LOG_SUB_TYPE_R2_SWAP_NFT_TRANSFER_REQUEST_SENT = "r2 swap nft sent";
    public static final String LOG_SUB_TYPE_R2_SWAP_NFT_TRANSFER_REQUEST_RECEIVED = "r2 swap nft received";
    public static final String LOG_SUB_TYPE_R9_SUPPORTER_CREDIT_TRANSFER_REQUEST_SENT = "r9 supporter credit transfer request sent";
    public static final String LOG_SUB_TYPE_R9_SUPPORTER_CREDIT_TRANSFER_REQUEST_RECEIVED = "r9 supporter credit transfer request received";

    public static final String LOG_SUB_TYPE_RR2_TEXT_SENT = "rr2_text_sent";
    public static final String LOG_SUB_TYPE_RR2_TEXT_RECEIVED = "rr2_text_received";

    public static final String LOG_SUB_TYPE_X3_SHARE_TRANSFER_REQUEST_SENT = "x3 share sent";
    public static final String LOG_SUB_TYPE_X3_SHARE_TRANSFER_REQUEST_RECEIVED = "x3 share received";

    public static final String LOG_SUB_TYPE_SEND_MEDIA_REPLY = "media_reply_send";
    public static final String LOG_SUB_TYPE_CREDITS_RECEIVE_MEDIA_REPLY = "media_reply_received";

    public static final String LOG_SUB_TYPE_REQUEST_STORE_SECURE_FILE_SEND = "request_store_secure_file_send";
    public static final String LOG_SUB_TYPE_REQUEST_STORE_SECURE_FILE_RECEIVED = "request_store_secure_file_received";

    /**
     * The LOG_RUBY_TYPE_ values are compared with the type field. getLogItemJsonString checks
     * LOG_RUBY_TYPE_CALL with case-sensitive equals, while subtype checks elsewhere ignore case.
     */
    public static final String LOG_RUBY_TYPE_REQUEST_STORE_SECURE_FILE = "request_store_secure_file";

    public static final String LOG_RUBY_TYPE_MESSAGES_RECEIVED_ACK = "received_ack";
    public static final String LOG_RUBY_TYPE_MESSAGES_RECEIVED_IMAGE_ACK = "received_image_ack";
    public static final String LOG_SUB_TYPE_MESSAGES_RECEIVED_ACK_SENT = "received_ack_sent";

    public static final String LOG_RUBY_TYPE_CONTACT = "contact";
    public static final String LOG_RUBY_TYPE_CREDITS = "credits";
    public static final String LOG_RUBY_TYPE_TEXT = "text";
    public static final String LOG_RUBY_TYPE_CALL = "call";
    public static final String LOG_RUBY_TYPE_WARNING = "warning";
    public static final String LOG_RUBY_TYPE_FILE = "file";

    /**
     * Both sets are static, so they are shared by every LogItem in the process. Membership uses
     * the id-based equals and hashCode, so every item whose id is still 0 counts as the same
     * entry.
     */
    private static HashSet<LogItem> pendingSet = new HashSet<>();
    private static HashSet<LogItem> pendingReloadSet = new HashSet<>();

    /**
     * True if an item with the same id was flagged with setInMemoryPending(item, true) and not yet
     * cleared.
     */
    public static boolean isInMemoryPending(LogItem item) {
        return pendingSet.contains(item);
    }

    /**
     * true adds the item and false removes it. Adding an id that is already present, or removing
     * one that is absent, leaves the set unchanged.
     */
    public static void setInMemoryPending(LogItem item, boolean flag) {
        if (flag)
            pendingSet.add(item);
        else
            pendingSet.remove(item);
    }

    public static boolean isReloadNeeded(LogItem item) {
        return pendingReloadSet.contains(item);
    }

    /**
     * Same add/remove pattern as setInMemoryPending, but on the separate reload set. An item can
     * be in both sets at once.
     */
    public static void needReload(LogItem item, boolean flag) {
        if (flag)
            pendingReloadSet.add(item);
        else
            pendingReloadSet.remove(item);
    }

    /**
     * Builds an empty item. Strings are "", the three ids are UNSPECIFIED_UID, the times are 0 and
     * readStatus is -1.
     */
    public LogItem() {
        this.id = 0;
        this.type = "";
        this.subtype = "";
        this.targetId = UNSPECIFIED_UID;
        this.senderId = UNSPECIFIED_UID;
        this.receiverId = UNSPECIFIED_UID;
        this.created = 0;
        this.readStatus = -1;
        this.content = "";
        this.filePath = "";
        this.missCallTime = 0;
        this.creditTransferId = "";
        this.messageId = "";
        this.groupName = "";
        this.autoDeleteMsgTimestamp = 0;
        this.repliedMessageId = "";
        this.checksum = "";
        this.coin_name = "";
        this.x3_file_hash = "";
    }

    /**
     * The caller supplies type, subtype, the three ids, creditTransferId, created, readState and
     * missCallTime. id stays 0, and content, filePath, messageId, groupName and the other optional
     * strings start as "".
     */
    public LogItem(String type, String subType, String targetId, String senderId, String receiverId, String creditTransferId, long created,
                   int readState, long missCallTime) {
        this.id = 0;
        this.content = "";
        this.filePath = "";
        this.messageId = "";
        this.autoDeleteMsgTimestamp = 0;
        this.repliedMessageId = "";
        this.checksum = "";
        this.coin_name = "";
        this.x3_file_hash = "";
        this.type = type;
        this.subtype = subType;
        this.targetId = targetId;
        this.senderId = senderId;
        this.receiverId = receiverId;
        this.created = created;
        this.readStatus = readState;
        this.missCallTime = missCallTime;
        this.creditTransferId = creditTransferId;
        this.groupName = "";
    }

    /**
     * Same as the nine-argument constructor except groupName comes from the caller instead of "".
     */
    public LogItem(String type, String subType, String targetId, String senderId, String receiverId, String creditTransferId, long created,
                   int readState, long missCallTime, String groupName) {
        this.id = 0;
        this.content = "";
        this.filePath = "";
        this.messageId = "";
        this.autoDeleteMsgTimestamp = 0;
        this.repliedMessageId = "";
        this.checksum = "";
        this.coin_name = "";
        this.x3_file_hash = "";
        this.type = type;
        this.subtype = subType;
        this.targetId = targetId;
        this.senderId = senderId;
        this.receiverId = receiverId;
        this.created = created;
        this.readStatus = readState;
        this.missCallTime = missCallTime;
        this.creditTransferId = creditTransferId;
        this.groupName = groupName;
    }

    /**
     * First resets every field to the no-argument defaults, then copies each field from logEntry,
     * including id. The copy is therefore equal to the source and has the same hash, and it finds
     * the same entries in the static sets.
     */
    public LogItem(LogItem logEntry) {
        this.id = 0;
        this.type = "";
        this.subtype = "";
        this.targetId = UNSPECIFIED_UID;
        this.senderId = UNSPECIFIED_UID;
        this.receiverId = UNSPECIFIED_UID;
        this.created = 0;
        this.readStatus = -1;
        this.content = "";
        this.filePath = "";
        this.missCallTime = 0;
        this.creditTransferId = "";
        this.messageId = "";
        this.groupName = "";
        this.autoDeleteMsgTimestamp = 0;
        this.repliedMessageId = "";
        this.checksum = "";
        this.coin_name = "";
        this.x3_file_hash = "";
        this.id = logEntry.id;
        this.type = logEntry.type;
        this.subtype = logEntry.subtype;
        this.targetId = logEntry.targetId;
        this.senderId = logEntry.senderId;
        this.receiverId = logEntry.receiverId;
        this.created = logEntry.created;
        this.readStatus = logEntry.readStatus;
        this.content = logEntry.content;
        this.filePath = logEntry.filePath;
        this.missCallTime = logEntry.missCallTime;
        this.creditTransferId = logEntry.creditTransferId;
        this.groupName = logEntry.groupName;
        this.autoDeleteMsgTimestamp = logEntry.autoDeleteMsgTimestamp;
        this.repliedMessageId = logEntry.repliedMessageId;
        this.checksum = logEntry.checksum;
        this.coin_name = logEntry.coin_name;
        this.x3_file_hash = logEntry.x3_file_hash;
    }

    /**
     * Compares only ids. Two items with different content but the same id are equal, and any two
     * unsaved items at id 0 are equal.
     */
    @Override
    public boolean equals(Object o) {
        return (o instanceof LogItem) && ((LogItem) o).getId() == getId();
    }

    private boolean isContentEmpty() {
        return TextUtils.isEmpty(this.content);
    }

    /**
     * True when the subtype is "call in" (ignoring case) and content is non-empty, or when
     * readStatus is 7 or 8. For example, subtype "CALL IN" with content "x" gives true. Subtype
     * "call out" with readStatus 3 gives false.
     */
    public boolean isManualCallOperation() {
        if (this.subtype.equalsIgnoreCase("call in") && !isContentEmpty())
            return true;
        else return 7 == this.readStatus || 8 == this.readStatus;
    }

    /**
     * Passes filePath to FileUtils.getFileName and returns its result unchanged.
     */
    public String getFileName() {
        return FileUtils.getFileName(this.filePath);
    }

    /**
     * Does not read this instance. It scans list in order and returns the first candidate whose
     * creditTransferId equals item's ignoring case and whose subtype equals
     * LOG_SUB_TYPE_CREDITS_RECEIVED. It returns null if there is no match or the list is empty.
     */
    public LogItem getReceivedCreditTransferIdIsLogItem(LogItem item, List<LogItem> list) {
        for (LogItem candidate : list)
            if (item.getCreditTransferId().equalsIgnoreCase(candidate.getCreditTransferId()) && candidate.getSubtype().equalsIgnoreCase(LOG_SUB_TYPE_CREDITS_RECEIVED))
                return candidate;
        return null;
    }

    /**
     * Same scan as getReceivedCreditTransferIdIsLogItem, but the subtype must match
     * LOG_SUB_TYPE_CREDITS_SEND instead.
     */
    public LogItem getSendCreditTransferIdIsLogItem(LogItem item, List<LogItem> list) {
        for (LogItem candidate : list)
            if (item.getCreditTransferId().equalsIgnoreCase(candidate.getCreditTransferId()) && candidate.getSubtype().equalsIgnoreCase(LOG_SUB_TYPE_CREDITS_SEND))
                return candidate;
        return null;
    }

    /**
     * Returns the first candidate whose messageId equals item's creditTransferId, ignoring case.
     * The candidate's subtype is not checked. It returns null if nothing matches.
     */
    public LogItem getCreditTransferIdIsMessageIdLogItem(LogItem item, List<LogItem> list) {
        for (LogItem candidate : list)
            if (item.getCreditTransferId().equalsIgnoreCase(candidate.getMessageId()))
                return candidate;
        return null;
    }

    /**
     * An empty repliedMessageId skips the scan and returns null. Without that check, an empty id
     * would match any candidate whose messageId is also "". Otherwise it returns the first item
     * whose messageId equals repliedMessageId, ignoring case.
     */
    public LogItem getRepliedMessageIdLogItem(List<LogItem> list) {
        if (!TextUtils.isEmpty(this.repliedMessageId))
            for (LogItem candidate : list)
                if (candidate.getMessageId().equalsIgnoreCase(this.repliedMessageId))
                    return candidate;
        return null;
    }

    /**
     * True when subtype equals, ignoring case, one of ten listed receive-side subtypes. Any
     * subtype not listed here gives false.
     */
    public boolean isReceiveLogBySubType() {
        return (this.subtype.equalsIgnoreCase(LOG_SUB_TYPE_FILE_RECEIVED)) || (this.subtype.equalsIgnoreCase(LOG_SUB_TYPE_TEXT_RECEIVED)) || (this.subtype.equalsIgnoreCase(LOG_SUB_TYPE_CONTACT_RECEIVED)) || (this.subtype.equalsIgnoreCase(LOG_SUB_TYPE_WARNING_RECEIVED))
                || (this.subtype.equalsIgnoreCase(LOG_SUB_TYPE_CALL_IN)) || (this.subtype.equalsIgnoreCase(LOG_SUB_TYPE_CREDITS_RECEIVED)) || (this.subtype.equalsIgnoreCase(LOG_SUB_TYPE_R2_BOX_PREMIUM_TRANSFER_REQUEST_RECEIVED))
                || (this.subtype.equalsIgnoreCase(LOG_SUB_TYPE_R9_SUPPORTER_CREDIT_TRANSFER_REQUEST_RECEIVED)) || (this.subtype.equalsIgnoreCase(LOG_SUB_TYPE_RR2_TEXT_RECEIVED)) || (this.subtype.equalsIgnoreCase(LOG_SUB_TYPE_REQUEST_STORE_SECURE_FILE_RECEIVED));
    }

    /**
     * Returns a new item, or null on any parse failure. The failure is logged, and the caller must
     * check for null. id is never read from the JSON and stays 0.
     */
    public static LogItem getLogItemFromJson(String json) {
        LogItem item = null;
        try {
            item = new LogItem();
            JSONObject jsonObject = new JSONObject(json);
            item.type = jsonObject.optString(TYPE);
            item.subtype = jsonObject.optString(SUBTYPE);
            item.targetId = jsonObject.optString(TARGET_ID);
            item.senderId = jsonObject.optString(SENDER_ID);
            item.receiverId = jsonObject.optString(RECEIVE_ID);
            // created, read_state and misscall_time are required. A missing key makes optString
            // return "", parseLong throws, and the catch returns null. Both "1700" and 1700 parse,
            // because optString turns a JSON number into its text.
            item.created = Long.parseLong(jsonObject.optString(CREATED));
            item.readStatus = Integer.parseInt(jsonObject.optString(READ_STATE));
            item.filePath = jsonObject.optString(FILE_PATH);
            item.content = jsonObject.optString(CONTENT);
            item.missCallTime = Long.parseLong(jsonObject.optString(MISSCALL_TIME));
            item.creditTransferId = jsonObject.optString(CREDIT_TRANSFER_ID);
            item.messageId = jsonObject.optString(MESSAGE_ID);
            item.groupName = jsonObject.optString(GROUP_NAME);
            // These five keys are optional. When a key is missing or empty, the field keeps the
            // constructor default of 0 or "".
            if (!TextUtils.isEmpty(jsonObject.optString(AUTO_DELETE_MSG_TIMESTAMP)))
                item.autoDeleteMsgTimestamp = Long.parseLong(jsonObject.optString(AUTO_DELETE_MSG_TIMESTAMP));
            if (!TextUtils.isEmpty(jsonObject.optString(REPLIED_MESSAGE_ID)))
                item.repliedMessageId = jsonObject.optString(REPLIED_MESSAGE_ID);
            if (!TextUtils.isEmpty(jsonObject.optString(HASH_FILE_CHECK_SUM)))
                item.checksum = jsonObject.optString(HASH_FILE_CHECK_SUM);
            if (!TextUtils.isEmpty(jsonObject.optString(COIN_NAME)))
                item.coin_name = jsonObject.optString(COIN_NAME);
            if (!TextUtils.isEmpty(jsonObject.optString(X3_FILE_HASH)))
                item.x3_file_hash = jsonObject.optString(X3_FILE_HASH);
            if (item.targetId == null) {
                AppLogger.logError(TAG, "getLogItemFromJson parsing error");
                item = null;
            }
        } catch (Exception e) {
            AppLogger.logError(TAG, "getLogItemFromJson exception = " + e.toString());
            item = null;
        }
        return item;
    }

    /**
     * A relative filePath is joined to folderPath. For example, "/base" and "img/a.jpg" give
     * "/base/img/a.jpg", while "/sd/a.jpg" is returned unchanged. An empty filePath gives
     * folderPath followed by the separator.
     */
    public static String getLogItemFileAbsolutePath(String folderPath, LogItem logItem) {
        String logItemFilePath = logItem.getFilePath();
        if (new File(logItemFilePath).isAbsolute()) {
            return logItemFilePath;
        }
        return folderPath + File.separator + logItemFilePath;
    }

    /**
     * Builds the JSON by concatenating field values into quoted strings, with every number quoted.
     * The call-type form includes content but leaves out creditTransferId, messageId, groupName
     * and the later fields. The other form leaves out content, so parsing it back gives content
     * "".
     */
    public String getLogItemJsonString() {
        AppLogger.logDebug(TAG, "getLogItemJsonString()");
        String s;
        if (this.type.equals(LOG_RUBY_TYPE_CALL))
            s = "{\"type\":\"" + this.type + "\",\"subtype\":\"" + this.subtype + "\",\"targetId\":\"" + this.targetId + "\",\"senderId\":\"" + this.senderId + "\",\"receiveId\":\"" + this.receiverId + "\",\"created\":\""
                    + this.created + "\",\"read_state\":\"" + this.readStatus + "\",\"misscall_time\":\"" + this.missCallTime + "\",\"file_path\":\"" + this.filePath + "\",\"content\":\"" + this.content + "\"}";
        else
            s = "{\"type\":\"" + this.type + "\",\"subtype\":\"" + this.subtype + "\",\"targetId\":\"" + this.targetId + "\",\"senderId\":\"" + this.senderId + "\",\"receiveId\":\"" + this.receiverId + "\",\"created\":\"" + this.created + "\",\"read_state\":\"" + this.readStatus + "\",\"misscall_time\":\""
                    + this.missCallTime + "\",\"file_path\":\"" + this.filePath + "\",\"creditTransferId\":\"" + this.creditTransferId + "\",\"messageId\":\"" + this.messageId + "\",\"groupName\":\"" + this.groupName + "\",\"autoDeleteMsgTimestamp\":\"" + this.autoDeleteMsgTimestamp + "\",\"repliedMessageId\":\"" + this.repliedMessageId + "\",\"checksum\":\"" + this.checksum + "\",\"coin_name\":\"" + this.coin_name + "\",\"x3_file_hash\":\"" + this.x3_file_hash + "\"}";
        return s;
    }

    /**
     * Returns null, after logging, whenever LogItemToJsonObject fails. Otherwise it returns the
     * compact text of the object.
     */
    public String LogItemToJsonString() {
        JSONObject jsonObject = LogItemToJsonObject();
        if (jsonObject == null) {
            AppLogger.logError(TAG, "LogItemToJsonString err: jsonObject is null");
            return null;
        } else
            return jsonObject.toString();
    }

    /**
     * Writes every field except id under the shared key constants. Any exception from JsonHelper
     * is logged and turns the whole result into null, not a partial object.
     */
    public JSONObject LogItemToJsonObject() {
        JSONObject jsonObject = new JSONObject();
        try {
            JsonHelper.putObject(jsonObject, TYPE, this.type);
            JsonHelper.putObject(jsonObject, SUBTYPE, this.subtype);
            JsonHelper.putObject(jsonObject, TARGET_ID, this.targetId);
            JsonHelper.putObject(jsonObject, SENDER_ID, this.senderId);
            JsonHelper.putObject(jsonObject, RECEIVE_ID, this.receiverId);
            // created, read_state, misscall_time and autoDeleteMsgTimestamp are stored as JSON
            // numbers. getLogItemFromJson still reads them through optString and parse.
            JsonHelper.putLong(jsonObject, CREATED, this.created);
            JsonHelper.putInt(jsonObject, READ_STATE, this.readStatus);
            JsonHelper.putLong(jsonObject, MISSCALL_TIME, this.missCallTime);
            JsonHelper.putObject(jsonObject, FILE_PATH, this.filePath);
            JsonHelper.putObject(jsonObject, CONTENT, this.content);
            JsonHelper.putObject(jsonObject, CREDIT_TRANSFER_ID, this.creditTransferId);
            JsonHelper.putObject(jsonObject, MESSAGE_ID, this.messageId);
            JsonHelper.putObject(jsonObject, GROUP_NAME, this.groupName);
            JsonHelper.putLong(jsonObject, AUTO_DELETE_MSG_TIMESTAMP, this.autoDeleteMsgTimestamp);
            JsonHelper.putObject(jsonObject, REPLIED_MESSAGE_ID, this.repliedMessageId);
            JsonHelper.putObject(jsonObject, HASH_FILE_CHECK_SUM, this.checksum);
            JsonHelper.putObject(jsonObject, COIN_NAME, this.coin_name);
            JsonHelper.putObject(jsonObject, X3_FILE_HASH, this.x3_file_hash);
        } catch (Exception e) {
            AppLogger.logError(TAG, "LogItemToJsonObject err: " + e.toString());
            return null;
        }
        return jsonObject;
    }

    public String getContent() {
        return this.content;
    }

    public long getCreatedDatetime() {
        return this.created;
    }

    public String getCreditTransferId() {
        return this.creditTransferId;
    }

    public String getFilePath() {
        return this.filePath;
    }

    public String getGroupName() {
        return this.groupName;
    }

    public long getId() {
        return this.id;
    }

    public long getAutoDeleteMsgTimestamp() {
        return this.autoDeleteMsgTimestamp;
    }

    public String getChecksum() {
        return this.checksum;
    }

    public String getCoinName() {
        return this.coin_name;
    }

    public String getX3FileHash() {
        return this.x3_file_hash;
    }

    public String getMessageId() {
        return this.messageId;
    }

    public long getMissCallTime() {
        return this.missCallTime;
    }

    public int getReadStatus() {
        return this.readStatus;
    }

    public String getReceiverId() {
        return this.receiverId;
    }

    /**
     * Returns repliedMessageId, which getRepliedMessageIdLogItem uses for its lookup.
     */
    public String getReplidMessageId() {
        return this.repliedMessageId;
    }

    public String getSenderId() {
        return this.senderId;
    }

    public String getSubtype() {
        return this.subtype;
    }

    public String getTargetId() {
        return this.targetId;
    }

    public String getType() {
        return this.type;
    }

    public void setAutoDeleteMsgTimestamp(long autoDeleteMsgTimestamp) {
        this.autoDeleteMsgTimestamp = autoDeleteMsgTimestamp;
    }

    public void setChecksum(String checksum) {
        this.checksum = checksum;
    }

    public void setCoinName(String coinName) {
        this.coin_name = coinName;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setCreatedDatetime(long created) {
        this.created = created;
    }

    public void setCreditTransferId(String creditTransferId) {
        this.creditTransferId = creditTransferId;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    /**
     * Changing id changes both equals and hashCode. An item already in the pending or reload set
     * is then no longer found by isInMemoryPending or isReloadNeeded, and removing it through its
     * new id fails.
     */
    public void setId(long id) {
        this.id = id;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public void setMissCallTime(long missCallTime) {
        this.missCallTime = missCallTime;
    }

    public void setReadStatus(int readStatus) {
        this.readStatus = readStatus;
    }

    public void setReceiverId(String receiverId) {
        this.receiverId = receiverId;
    }

    public void setRepliedMessageId(String repliedMessageId) {
        this.repliedMessageId = repliedMessageId;
    }

    public void setSenderId(String senderId) {
        this.senderId = senderId;
    }

    /**
     * Passing null here makes isReceiveLogBySubType, isManualCallOperation and the credit lookups
     * throw NullPointerException when they call equalsIgnoreCase on subtype.
     */
    public void setSubtype(String subtype) {
        this.subtype = subtype;
    }

    public void setTargetId(String targetId) {
        this.targetId = targetId;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setX3FileHash(String x3FileHash) {
        this.x3_file_hash = x3FileHash;
    }

    @Override
    public int hashCode() {
        // The long id is cast to int, which keeps its low 32 bits. For example, id 4294967297
        // hashes to 1, the same as id 1, but equals still tells the two apart.
        return (int) getId();
    }
}
