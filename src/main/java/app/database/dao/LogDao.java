/*
 * Stores and fetches LogItem records in a single SQLite table named Log, and holds the static
 * statements that create, drop and widen that table. Writes go through toContentValues, which maps
 * each item field to a column by name. Reads go through readLogItem, which selects every column
 * and picks values by fixed position from LOG_COLUMN. Because of that split, the table's column
 * order must match those positions, whether the table was built by createTable or by the chain of
 * add...Column upgrades. Each method checks that the shared handle is non-null and open, and on an
 * SQLException it prints the trace and carries on rather than throwing.
 */
package app.database.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import app.util.DebugLog;

import bramevio.trueme.database.model.LogItem;

import java.util.ArrayList;
import java.util.List;

public class LogDao {

    private static final String TAG = "LogDAO";

    /**
     * Handle taken once in the constructor and shared by all instance methods; nothing here
     * reopens it, so once it is closed every call logs an error and returns null, false or
     * nothing.
     */
    private SQLiteDatabase database;

    /**
     * Instance methods are synchronized on this object, while the static table methods lock the
     * class, so the two groups do not exclude each other.
     */
    public LogDao(Context context) {
        DebugLog.logInfo(TAG, "LogDAO(): getDatabase");
        database = RubyDatabaseHelper.getDatabase(context);
    }

    /**
     * Maps an item to column values by column name, so the order of the puts does not matter.
     * Every column except _id is included, which lets SQLite assign _id on insert and keeps update
     * from changing it. A null in any of the first ten fields, which createTable declares NOT
     * NULL, makes an insert or update on a table built there fail.
     */
    private ContentValues toContentValues(LogItem item) {
        DebugLog.logDebugIfEnabled(TAG, "getContentValues() = " + item.getLogItemJsonString());
        ContentValues contentValues = new ContentValues();
        contentValues.put("type", item.getType());
        contentValues.put("subtype", item.getSubtype());
        contentValues.put("targetId", item.getTargetId());
        contentValues.put("senderId", item.getSenderId());
        contentValues.put("receiverId", item.getReceiverId());
        contentValues.put("created", item.getCreatedDatetime());
        contentValues.put("read_status", item.getReadStatus());
        contentValues.put("content", item.getContent());
        contentValues.put("filepath", item.getFilePath());
        contentValues.put("miss_call_time", item.getMissCallTime());

        // The key must keep the column spelling credi_Transfer_id used by createTable,
        // addTransferCreditColumns and getAllLogsByTransactionId.
        contentValues.put("credi_Transfer_id", item.getCreditTransferId());
        contentValues.put("message_id", item.getMessageId());
        contentValues.put("groupName", item.getGroupName());

        contentValues.put("auto_delete_msg_timestamp", item.getAutoDeleteMsgTimestamp());
        contentValues.put("replied_message_id", item.getReplidMessageId());
        contentValues.put("checksum", item.getChecksum());
        contentValues.put("coin_name", item.getCoinName());
        contentValues.put("x3_file_hash", item.getX3FileHash());

        return contentValues;
    }

    /**
     * Reads the current cursor row by position rather than by name, so it depends on the query
     * selecting all columns (a null projection) in table order, as every query here does. Column 0
     * is then _id and column 18 is x3_file_hash.
     */
    private LogItem readLogItem(Cursor cursor) {
        LogItem item = new LogItem();
        item.setId(cursor.getLong(LOG_COLUMN.ID));
        item.setType(cursor.getString(LOG_COLUMN.TYPE));
        item.setSubtype(cursor.getString(LOG_COLUMN.SUBTYPE));
        item.setTargetId(cursor.getString(LOG_COLUMN.TARGET_ID));
        item.setSenderId(cursor.getString(LOG_COLUMN.SENDER_ID));
        item.setReceiverId(cursor.getString(LOG_COLUMN.RECEIVER_ID));
        // created is stored as an INTEGER and read back as a long, the same value that the
        // time-based queries and deletes compare against.
        item.setCreatedDatetime(cursor.getLong(LOG_COLUMN.CREATED));
        item.setReadStatus(cursor.getInt(LOG_COLUMN.READ_STATUS));
        item.setContent(cursor.getString(LOG_COLUMN.CONTENT));
        item.setFilePath(cursor.getString(LOG_COLUMN.FILE_PATH));
        item.setMissCallTime(cursor.getLong(LOG_COLUMN.MISS_CALL_TIME));

        item.setCreditTransferId(cursor.getString(LOG_COLUMN.CREDIT_TRANSFER_ID));
        item.setMessageId(cursor.getString(LOG_COLUMN.MESSAGE_ID));
        item.setGroupName(cursor.getString(LOG_COLUMN.GROUP_NAME));
        item.setAutoDeleteMsgTimestamp(cursor.getLong(LOG_COLUMN.AUTO_DELETE_MSG_TIMESTAMP));
        item.setRepliedMessageId(cursor.getString(LOG_COLUMN.REPLIED_MESSAGE_ID));
        item.setChecksum(cursor.getString(LOG_COLUMN.CHECKSUM));
        item.setCoinName(cursor.getString(LOG_COLUMN.COIN_NAME));
        item.setX3FileHash(cursor.getString(LOG_COLUMN.X3FILEHASH));

        return item;
    }

    /**
     * Builds the full current schema in one statement, so a fresh table has all nineteen columns
     * and needs none of the add...Column methods. If a Log table already exists, the CREATE
     * throws, the exception is printed and false comes back. The method returns true only when
     * execSQL completes.
     */
    public static synchronized boolean createTable(SQLiteDatabase db) {

        String TABLE_CREATE =
                "CREATE TABLE Log (" +
                        "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                        "type TEXT NOT NULL, " +
                        "subtype TEXT NOT NULL, " +
                        "targetId TEXT NOT NULL, " +
                        "senderId TEXT NOT NULL, " +
                        "receiverId TEXT NOT NULL, " +
                        "created INTEGER NOT NULL, " +
                        "read_status INTEGER NOT NULL, " +
                        "content TEXT NOT NULL, " +
                        "filepath TEXT NOT NULL, " +
                        "miss_call_time TEXT NOT NULL, " +
                        "credi_Transfer_id TEXT, " +
                        "message_id TEXT, " +
                        "groupName TEXT, " +
                        "auto_delete_msg_timestamp INTEGER, " +
                        "replied_message_id TEXT, " +
                        "checksum TEXT, " +
                        "coin_name TEXT, " +
                        "x3_file_hash TEXT" +
                        ")";

        DebugLog.logDebug(TAG, "createTable()");

        boolean isSuccess = false;
        // A null or closed handle skips the statement and returns false.
        if (db != null && db.isOpen()) {
            try {
                db.execSQL(TABLE_CREATE);
                isSuccess = true;
            } catch (SQLException e) {
                e.printStackTrace();
            }
        } else {
            DebugLog.logError(TAG, "db is null or closed");
        }
        return isSuccess;
    }

    /**
     * IF EXISTS makes dropping a missing table succeed, so false here means only a null or closed
     * handle or an SQL error.
     */
    public static synchronized boolean deleteTable(SQLiteDatabase db) {
        DebugLog.logDebug(TAG, "deleteTable()");

        boolean isSuccess = false;
        if (db != null && db.isOpen()) {
            try {
                String TABLE_DELETE = "DROP TABLE IF EXISTS Log";
                db.execSQL(TABLE_DELETE);
                isSuccess = true;
            } catch (SQLException e) {
                e.printStackTrace();
            }
        } else {
            DebugLog.logError(TAG, "db is null or closed");
        }

        return isSuccess;
    }

    /**
     * Adds two columns with separate statements that are not wrapped in a transaction here, so a
     * failure of the second does not undo the first within this method. If message_id already
     * exists, for example, credi_Transfer_id stays added and false is returned. On a table from
     * createTable the first statement fails at once, because that table already has both columns.
     */
    public static synchronized boolean addTransferCreditColumns(SQLiteDatabase db) {
        DebugLog.logDebug(TAG, "updateTableTransferCredit()");

        boolean isSuccess = false;
        if (db != null && db.isOpen()) {
            try {
                String alter_table1 = "ALTER TABLE Log ADD COLUMN credi_Transfer_id TEXT";
                String alter_table2 = "ALTER TABLE Log ADD COLUMN message_id TEXT";
                db.execSQL(alter_table1);
                db.execSQL(alter_table2);
                isSuccess = true;
            } catch (SQLException e) {
                e.printStackTrace();
            }
        } else {
            DebugLog.logError(TAG, "db is null or closed");
        }

        return isSuccess;

    }

    /**
     * ALTER TABLE ADD COLUMN appends at the end, so this must run after addTransferCreditColumns
     * for groupName to land at index 13 as LOG_COLUMN expects. A column that already exists makes
     * SQLite throw, which is caught and reported as false.
     */
    public static synchronized boolean addGroupNameColumn(SQLiteDatabase db) {
        DebugLog.logDebug(TAG, "updateTableGroupName()");

        boolean isSuccess = false;
        if (db != null && db.isOpen()) {
            try {
                String alter_table1 = "ALTER TABLE Log ADD COLUMN groupName TEXT";
                db.execSQL(alter_table1);
                isSuccess = true;
            } catch (SQLException e) {
                e.printStackTrace();
            }
        } else {
            DebugLog.logError(TAG, "db is null or closed");
        }

        return isSuccess;

    }

    /**
     * Appends the column at index 14; readLogItem reads it back with getLong.
     */
    public static synchronized boolean addAutoDeleteMsgTimestampColumn(SQLiteDatabase db) {
        DebugLog.logDebug(TAG, "updateTableAutoDeleteMsgTimestamp()");

        boolean isSuccess = false;
        if (db != null && db.isOpen()) {
            try {
                String alter_table1 = "ALTER TABLE Log ADD COLUMN auto_delete_msg_timestamp INTEGER";
                db.execSQL(alter_table1);
                isSuccess = true;
            } catch (SQLException e) {
                e.printStackTrace();
            }
        } else {
            DebugLog.logError(TAG, "db is null or closed");
        }

        return isSuccess;

    }

    /**
     * Appends replied_message_id at index 15, so it depends on the four earlier columns already
     * being present.
     */
    public static synchronized boolean addRepliedMessageIdColumn(SQLiteDatabase db) {
        DebugLog.logDebug(TAG, "updateRepliedMessageID()");

        boolean isSuccess = false;
        if (db != null && db.isOpen()) {
            try {
                String alter_table1 = "ALTER TABLE Log ADD COLUMN replied_message_id TEXT";
                db.execSQL(alter_table1);
                isSuccess = true;
            } catch (SQLException e) {
                e.printStackTrace();
            }
        } else {
            DebugLog.logError(TAG, "db is null or closed");
        }
        return isSuccess;
    }

    /**
     * Appends checksum at index 16, the column that getAllLogsByCheckSum and getAllLogsByCheckSums
     * filter on.
     */
    public static synchronized boolean addChecksumColumn(SQLiteDatabase db) {
        DebugLog.logDebug(TAG, "updateCheckSum()");

        boolean isSuccess = false;
        if (db != null && db.isOpen()) {
            try {
                String alter_table1 = "ALTER TABLE Log ADD COLUMN checksum TEXT";
                db.execSQL(alter_table1);
                isSuccess = true;
            } catch (SQLException e) {
                e.printStackTrace();
            }
        } else {
            DebugLog.logError(TAG, "db is null or closed");
        }

        return isSuccess;

    }

    /**
     * Appends coin_name at index 17, after the checksum column.
     */
    public static synchronized boolean addCoinNameColumn(SQLiteDatabase db) {
        DebugLog.logDebug(TAG, "updateCoinName()");

        boolean isSuccess = false;
        if (db != null && db.isOpen()) {
            try {
                String alter_table1 = "ALTER TABLE Log ADD COLUMN coin_name TEXT";
                db.execSQL(alter_table1);
                isSuccess = true;
            } catch (SQLException e) {
                e.printStackTrace();
            }
        } else {
            DebugLog.logError(TAG, "db is null or closed");
        }

        return isSuccess;

    }

    /**
     * Appends x3_file_hash at index 18, the last position in LOG_COLUMN. Once all seven upgrade
     * methods have run in file order, an old table has the same columns in the same order as one
     * from createTable.
     */
    public static synchronized boolean addX3FileHashColumn(SQLiteDatabase db) {
        DebugLog.logDebug(TAG, "updateX3FileHash()");

        boolean isSuccess = false;
        if (db != null && db.isOpen()) {
            try {
                String alter_table1 = "ALTER TABLE Log ADD COLUMN x3_file_hash TEXT";
                db.execSQL(alter_table1);
                isSuccess = true;
            } catch (SQLException e) {
                e.printStackTrace();
            }
        } else {
            DebugLog.logError(TAG, "db is null or closed");
        }

        return isSuccess;

    }


    /**
     * Inserts a new row and writes the generated _id back into the same item object, which is then
     * returned. SQLiteDatabase.insert reports failure by returning -1 rather than throwing, so
     * after a failed insert the item comes back with id -1. Null is returned only for a null item
     * or an unusable handle.
     */
    public synchronized LogItem insertLogItem(LogItem item) {
        DebugLog.logDebug(TAG, "insert()");

        if (database != null && database.isOpen()) {
            if (item != null) {
                try {
                    // The ContentValues are built fresh for this call; the item itself changes
                    // only through setId.
                    long id = database.insert("Log", null, toContentValues(item));
                    item.setId(id);
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            } else {
                DebugLog.logError(TAG, "item should not be null");
                return null;
            }
        } else {
            DebugLog.logError(TAG, "db is null or closed");
            return null;
        }
        return item;
    }

    /**
     * Updates each item by its _id inside one transaction, so all successful writes are committed
     * together. A row that matches nothing is logged by id, and an SQLException for one item is
     * caught inside the loop, so the remaining items still run and the transaction is still marked
     * successful. Elements must be LogItem instances, or the cast throws.
     */
    public synchronized void updateLogItems(List itemList) {
        DebugLog.logDebug(TAG, "update()");

        if (database != null && database.isOpen()) {
            if (itemList == null) {
                DebugLog.logError(TAG, "itemList should not be null");
            } else if (itemList.size() > 0) {
                DebugLog.logDebugFormat(TAG, "update(): count = %d", itemList.size());
                try {
                    database.beginTransaction();
                    for (int i = 0, size = itemList.size(); i < size; i++) {
                        LogItem item = (LogItem) itemList.get(i);
                        try {
                            // The numeric id is concatenated into the clause, as in "_id=42", so
                            // no argument array is needed; a return of 0 means no row had that id.
                            if (database.update("Log", toContentValues(item), "_id=" + item.getId(), null) <= 0) {
                                DebugLog.logErrorFormat(TAG, "update: fail. id = %d", item.getId());
                            }
                        } catch (SQLException e) {
                            e.printStackTrace();
                        }
                    }
                    // Reached only when beginTransaction and the whole loop ran without an
                    // uncaught exception; per-item SQL errors were already absorbed above.
                    database.setTransactionSuccessful();
                    database.endTransaction();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            } else {
                DebugLog.logWarn(TAG, "itemList is empty");
            }
        } else {
            DebugLog.logError(TAG, "db is null or closed");
        }
    }

    /**
     * Returns true only when at least one row with the item's _id was changed; an id that matches
     * no row gives false without an error log.
     */
    public synchronized boolean updateLogItem(LogItem item) {
        DebugLog.logDebug(TAG, "update()");

        boolean isSuccess = false;
        if (database != null && database.isOpen()) {
            if (item != null) {
                try {
                    if (database.update("Log", toContentValues(item), "_id=" + item.getId(), null) > 0) {
                        isSuccess = true;
                    }
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            } else {
                DebugLog.logError(TAG, "item should not be null");
                return false;
            }
        } else {
            DebugLog.logError(TAG, "db is null or closed");
            return false;
        }
        return isSuccess;
    }

    /**
     * Updates by message_id first and inserts only when no row matched. Every row sharing the
     * message id is overwritten with all of the item's values, so two rows with message id "m1"
     * both end up identical apart from _id. On the update path the item's own id is left as it
     * was, not read back from the table.
     */
    public synchronized LogItem insertOrUpdateLogItem(LogItem item) {
        DebugLog.logDebug(TAG, "updateByMessageId()");

        boolean status = false;
        if (database != null && database.isOpen()) {
            if (item != null) {
                try {
                    String messageId = item.getMessageId();
                    String where = "message_id=?";
                    // String.valueOf turns a null message id into the text "null", so the clause
                    // then matches only rows storing that text and otherwise falls through to an
                    // insert.
                    if (database.update("Log", toContentValues(item), where, new String[]{String.valueOf(messageId)}) > 0) {
                        status = true;
                    }
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            } else {
                DebugLog.logError(TAG, "item should not be null");
                return null;
            }
        } else {
            DebugLog.logError(TAG, "db is null or closed");
            return null;
        }

        // A true status means existing rows were overwritten. Otherwise the item goes through
        // insertLogItem, whose result is passed back, including id -1 on a failed insert.
        if (status)
            return item;
        else {
            if (status == false) {
                item = insertLogItem(item);
                if (item != null)
                    return item;
                else
                    return null;
            }
            return null;
        }
    }

    /**
     * Removes every row for the target regardless of subtype or time; nothing reports how many
     * rows went or whether an SQL error occurred.
     */
    public synchronized void deleteAllByTargetId(String targetId) {
        DebugLog.logDebugFormatIfEnabled(TAG, "deleteAllByTargetId(): targetId = %s", targetId);

        if (database != null && database.isOpen()) {
            try {
                String where = "targetId=?";
                database.delete("Log", where, new String[]{String.valueOf(targetId)});
            } catch (SQLException e) {
                e.printStackTrace();
            }
        } else {
            DebugLog.logError(TAG, "db is null or closed");
        }
    }

    /**
     * Narrows the delete to rows matching both subtype and target; rows of the same subtype under
     * another target are kept.
     */
    public synchronized void deleteAllBySubtype(String subtype, String targetId) {
        DebugLog.logDebugIfEnabled(TAG, "deleteAllMessageAck():");

        if (database != null && database.isOpen()) {
            try {
                String where = "subtype=? AND targetId=?";
                database.delete("Log", where, new String[]{String.valueOf(subtype), String.valueOf(targetId)});
            } catch (SQLException e) {
                e.printStackTrace();
            }
        } else {
            DebugLog.logError(TAG, "db is null or closed");
        }
    }

    /**
     * Groups by targetId without an aggregate, so SQLite returns one row per distinct target,
     * ordered by created with the newest first. Unlike getAllLogs, the result therefore holds at
     * most one item per target.
     */
    public synchronized List queryAllLogs() {
        DebugLog.logDebug(TAG, "getAllGroupByTargetId()");

        if (database == null || !database.isOpen()) {
            DebugLog.logError(TAG, "db is null or closed");
            return null;
        }

        List list = new ArrayList();
        Cursor cursor = null;
        try {
            cursor = database.query("Log", null, null, null,
                    "targetId", null, "created DESC", null);
            // The cursor is closed in finally, so an exception mid-read still releases it, and
            // rows read before an SQLException stay in the returned list.
            while (cursor.moveToNext()) {
                LogItem item = readLogItem(cursor);
                list.add(item);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return list;
    }

    /**
     * Returns every row, oldest first by created. A null return means the handle was unusable,
     * while an empty list means the table had no rows or the query threw.
     */
    public synchronized List getAllLogs() {
        DebugLog.logDebug(TAG, "getAll()");

        if (database == null || !database.isOpen()) {
            DebugLog.logError(TAG, "db is null or closed");
            return null;
        }

        List list = new ArrayList();
        Cursor cursor = null;
        try {
            cursor = database.query("Log", null, null, null,
                    null, null, "created ASC", null);
            while (cursor.moveToNext()) {
                LogItem item = readLogItem(cursor);
                list.add(item);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return list;
    }

    /**
     * A null or empty targetId returns an empty list without querying, unlike the other filtered
     * queries, which pass String.valueOf of their argument.
     */
    public synchronized List getAllLogsByTargetId(String targetId) {
        DebugLog.logDebugIfEnabled(TAG, "getAll()");

        if (database == null || !database.isOpen()) {
            DebugLog.logError(TAG, "db is null or closed");
            return null;
        }

        List list = new ArrayList();
        Cursor cursor = null;
        if (!TextUtils.isEmpty(targetId)) {
            DebugLog.logDebugFormatIfEnabled(TAG, "getAll(): targetId = %s", targetId);
            try {
                String selection = "targetId=?";
                // targetId is passed as a bound argument, so its content is matched as a literal
                // value.
                cursor = database.query("Log", null, selection, new String[]{targetId},
                        null, null, "created ASC", null);
                while (cursor.moveToNext()) {
                    LogItem item = readLogItem(cursor);
                    list.add(item);
                }
            } catch (SQLException e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return list;
    }

    /**
     * Selects created strictly greater than lasttime, the complement of autoDeleteByTargetId.
     * With lasttime 1000, a row created at 1000 is deleted there and is not returned here.
     */
    public synchronized List getAllLogsByTargetIdAndTime(String targetId, long lasttime) {
        DebugLog.logDebugFormatIfEnabled(TAG, "getAll(): targetId = %s", targetId);

        if (database == null || !database.isOpen()) {
            DebugLog.logError(TAG, "db is null or closed");
            return null;
        }

        List list = new ArrayList();
        Cursor cursor = null;
        try {
            // lasttime is concatenated as a number while targetId stays bound. For targetId "t"
            // and lasttime 1000, the clause reads "created>1000 AND targetId=?" with "t" bound.
            String selection = "created>" + lasttime +
                    " AND " +
                    "targetId=?";
            cursor = database.query("Log", null, selection, new String[]{String.valueOf(targetId)},
                    null, null, "created ASC", null);
            while (cursor.moveToNext()) {
                LogItem item = readLogItem(cursor);
                list.add(item);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return list;
    }

    /**
     * Collects every row tied to one credit transfer id, oldest first; several rows can share the
     * same id.
     */
    public synchronized List getAllLogsByTransactionId(String transaction_id) {
        DebugLog.logDebugFormatIfEnabled(TAG, "getAllByTransactionId(): transactionId = %s", transaction_id);

        if (database == null || !database.isOpen()) {
            DebugLog.logError(TAG, "db is null or closed");
            return null;
        }

        List list = new ArrayList();
        Cursor cursor = null;
        try {
            String selection = "credi_Transfer_id=?";
            cursor = database.query("Log", null, selection, new String[]{String.valueOf(transaction_id)},
                    null, null, "created ASC", null);
            while (cursor.moveToNext()) {
                LogItem item = readLogItem(cursor);
                list.add(item);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return list;
    }

    /**
     * The table has no unique constraint on message_id, so more than one row can come back, all
     * oldest first.
     */
    public synchronized List getAllLogsByMessageId(String messageId) {
        DebugLog.logDebugFormatIfEnabled(TAG, "getAllByMessageId(): messageId = %s", messageId);

        if (database == null || !database.isOpen()) {
            DebugLog.logError(TAG, "db is null or closed");
            return null;
        }

        List list = new ArrayList();
        Cursor cursor = null;
        try {
            String selection = "message_id=?";
            cursor = database.query("Log", null, selection, new String[]{String.valueOf(messageId)},
                    null, null, "created ASC", null);
            while (cursor.moveToNext()) {
                LogItem item = readLogItem(cursor);
                list.add(item);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return list;
    }

    /**
     * Returns all rows whose checksum equals the argument, oldest first by created.
     */
    public synchronized List getAllLogsByCheckSum(String checksum) {
        DebugLog.logDebugFormatIfEnabled(TAG, "getAllByCheckSum(): checksum = %s", checksum);

        if (database == null || !database.isOpen()) {
            DebugLog.logError(TAG, "db is null or closed");
            return null;
        }

        List list = new ArrayList();
        Cursor cursor = null;
        try {
            String selection = "checksum=?";
            cursor = database.query("Log", null, selection, new String[]{String.valueOf(checksum)},
                    null, null, "created ASC", null);
            while (cursor.moveToNext()) {
                LogItem item = readLogItem(cursor);
                list.add(item);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return list;
    }

    /**
     * Runs one query per input item and appends the results in input order, each item's matches
     * oldest first. Results are not merged or de-duplicated, so an input list holding the same
     * checksum twice returns those rows twice. Elements must be LogItem instances.
     */
    public synchronized List getAllLogsByCheckSums(List item_list) {
        DebugLog.logDebugFormatIfEnabled(TAG, "getAllByCheckSum(): checksum = %s", item_list);

        if (database == null || !database.isOpen()) {
            DebugLog.logError(TAG, "db is null or closed");
            return null;
        }

        List list = new ArrayList();
        Cursor cursor = null;
        // size falls back to 0 for a null list, so the loop body never runs and an empty list is
        // returned.
        for (int i = 0, size = item_list != null ? item_list.size() : 0; i < size; i++) {
            LogItem item = (LogItem) item_list.get(i);
            DebugLog.logDebugFormatIfEnabled(TAG, "getAllByCheckSum(): checksum = %s", item.getChecksum());
            try {
                String selection = "checksum=?";
                cursor = database.query("Log", null, selection, new String[]{String.valueOf(item.getChecksum())},
                        null, null, "created ASC", null);
                while (cursor.moveToNext()) {
                    LogItem item_temp = readLogItem(cursor);
                    list.add(item_temp);
                }
            } catch (SQLException e) {
                e.printStackTrace();
            } finally {
                // The cursor is closed at the end of each pass, before the variable is reused for
                // the next item's query.
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return list;
    }

    /**
     * Deletes rows with created at or before lasttime, the exact counterpart of the strict
     * greater-than in getAllLogsByTargetIdAndTime.
     */
    public synchronized void autoDeleteByTargetId(String targetId, long lasttime) {
        DebugLog.logDebugFormatIfEnabled(TAG, "deleteAllByTargetId(): targetId = %s", targetId);

        if (database != null && database.isOpen()) {
            try {
                // With targetId "t" and lasttime 1000, rows of target "t" created at 1000 or
                // earlier are removed; other targets are untouched.
                String where = "created<=" + lasttime +
                        " AND " +
                        "targetId=?";
                database.delete("Log", where, new String[]{String.valueOf(targetId)});
            } catch (SQLException e) {
                e.printStackTrace();
            }
        } else {
            DebugLog.logError(TAG, "db is null or closed");
        }
    }

    /**
     * Deletes rows of any target created strictly before lasttime, except rows with the two
     * excluded subtypes, which are kept whatever their age. With lasttime 1000, a row created at
     * 999 is removed and one created at 1000 stays, whereas autoDeleteByTargetId removes 1000 as
     * well.
     */
    public synchronized void deleteAllByExpired(long lasttime) {
        DebugLog.logDebug(TAG, "deleteAllByExpired()");

        if (database != null && database.isOpen()) {
            try {
                String where = "created<" + lasttime +
                        " AND " +
                        "subtype!=\"rr2_text_sent\"" +
                        " AND " +
                        "subtype!=\"rr2_text_received\"";
                // The clause has no placeholders, so the argument array is null.
                database.delete("Log", where, null);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        } else {
            DebugLog.logError(TAG, "db is null or closed");
        }
    }

    /**
     * Column indexes of the Log table, in the order of its CREATE TABLE statement.
     **/
    private interface LOG_COLUMN {

        /**
         * Log table primary key
         **/
        int ID = 0;
        int TYPE = 1;
        int SUBTYPE = 2;
        int TARGET_ID = 3;
        int SENDER_ID = 4;
        int RECEIVER_ID = 5;
        int CREATED = 6;
        int READ_STATUS = 7;
        int CONTENT = 8;
        int FILE_PATH = 9;
        int MISS_CALL_TIME = 10;
        /**
         * Indexes 11 to 18 are also where the add...Column methods put these columns on an
         * upgraded table, since each ALTER TABLE ADD COLUMN appends at the end.
         */
        int CREDIT_TRANSFER_ID = 11;
        int MESSAGE_ID = 12;
        int GROUP_NAME = 13;
        int AUTO_DELETE_MSG_TIMESTAMP = 14;
        int REPLIED_MESSAGE_ID = 15;
        int CHECKSUM = 16;
        int COIN_NAME = 17;
        int X3FILEHASH = 18;

    }

}
