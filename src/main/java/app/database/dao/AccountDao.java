/*
 * Stores account records in the SQLite table Account and converts them to and from AccountItem
 * objects. Static methods take a database handle from the caller. They create or drop the table,
 * widen it with ALTER TABLE ADD COLUMN, or bulk-delete rows by type or r9_supporter_type. Instance
 * methods use the handle fetched in the constructor: writes turn an item into ContentValues
 * through toContentValues or toContentValuesWithoutAutoDelete, and reads turn each cursor row back
 * into an item through cursorToItem. The insert-or-update methods first try an update keyed on
 * uid, sometimes also on type, and when nothing changed they fall back to an insert guarded by an
 * existence query, so one uid can end up on several rows of different types. Every public method
 * first checks that its handle is non-null and open, and catches SQLException itself, printing the
 * stack trace rather than passing it on.
 */
package app.database.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import app.util.DebugLog;

import bramevio.trueme.database.model.AccountItem;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

/**
 * Static methods work on a database passed in and synchronize on the AccountDao class object.
 * Instance methods use the stored handle and synchronize on the instance. The two groups therefore
 * hold different locks and don't exclude each other.
 */
public class AccountDao {

    private static final String TAG = "AccountDAO";

    /**
     * Handle used by every instance method. Each one checks that it is non-null and open before
     * touching it, and otherwise logs an error and returns null, false or nothing.
     */
    private SQLiteDatabase database;

    public AccountDao(final Context pContext) {
        DebugLog.logInfo(TAG, "AccountDAO(): getDatabase");
        // The handle is fetched once per AccountDao and kept; no method in this class closes it.
        database = RubyDatabaseHelper.getDatabase(pContext);
    }

    /**
     * Creates the Account table with every column the class reads and writes, including the ones
     * the add*Column methods append. Returns true only when execSQL finished without SQLException;
     * a null or closed handle returns false without trying.
     */
    public static synchronized boolean createTable(final SQLiteDatabase pDatabase) {
        DebugLog.logDebug(TAG, "createTable()");

        if (pDatabase != null && pDatabase.isOpen()) {
            boolean ret = false;

            try {
                // There is no IF NOT EXISTS clause, so on a database that already has Account this
                // throws SQLException. That exception is caught, and the method returns false with
                // the existing table untouched.
                String sql = "CREATE TABLE Account (_id INTEGER PRIMARY KEY AUTOINCREMENT, type INTEGER NOT NULL, uid TEXT NOT NULL, domainId TEXT NOT NULL, username TEXT NOT NULL, sipAccount TEXT NOT NULL, email TEXT NOT NULL, photo TEXT NOT NULL, publicKey TEXT NOT NULL, keyValid INTEGER NOT NULL, photo_bitmap_string TEXT,last_log_create_time INTEGER, last_log_item_json_string TEXT,last_history_read_time INTEGER,last_msg_recevie_read_time INTEGER,last_miss_call_time INTEGER,app_platform TEXT,app_version TEXT,alias_name TEXT,auto_delete_msg_timestamp INTEGER,auto_delete_msg_enable INTEGER,r9_supporter_type INTEGER,account_head_index INTEGER,rr2_file_path TEXT,twitter_data TEXT,rr2_fan_counts INTEGER,v2_group_name TEXT)";

                pDatabase.execSQL(sql);
                ret = true;
            } catch (SQLException e) {
                e.printStackTrace();
            }

            return ret;
        } else {
            DebugLog.logError(TAG, "db is null or closed");
            return false;
        }
    }

    /**
     * Appends twitter_data to tables that lack it. This and every other add*Column method names a
     * column that createTable already declares. On a table created by createTable, the ALTER
     * therefore fails with a duplicate-column SQLException and the method returns false; true
     * means the column was really added.
     */
    public static synchronized boolean addTwitterDataColumn(final SQLiteDatabase pDatabase) {
        if (pDatabase != null && pDatabase.isOpen()) {
            // This local TAG shadows the field with the same text and is scoped to the if branch,
            // so the log in the else branch uses the field.
            final String TAG = "AccountDAO";
            DebugLog.logDebug(TAG, "addTwitterDataToTable()");
            boolean ret = false;
            try {
                String sql = "ALTER TABLE Account ADD COLUMN twitter_data TEXT";
                pDatabase.execSQL(sql);
                ret = true;
            } catch (final SQLException e) {
                e.printStackTrace();
            }

            return ret;
        } else {
            DebugLog.logError(TAG, "addTwitterDataToTable: db is null or closed");
            return false;
        }
    }

    public static synchronized boolean addRr2FilePathColumn(final SQLiteDatabase pDatabase) {
        if (pDatabase != null && pDatabase.isOpen()) {
            final String TAG = "AccountDAO";
            DebugLog.logDebug(TAG, "addRR2FilePathToTable()");
            boolean ret = false;
            try {
                String sql = "ALTER TABLE Account ADD COLUMN rr2_file_path TEXT";
                pDatabase.execSQL(sql);
                ret = true;
            } catch (final SQLException e) {
                e.printStackTrace();
            }

            return ret;
        } else {
            DebugLog.logError(TAG, "addRR2FilePathToTable: db is null or closed");
            return false;
        }
    }

    public static synchronized boolean addFanCountsColumn(final SQLiteDatabase pDatabase) {
        if (pDatabase != null && pDatabase.isOpen()) {
            final String TAG = "AccountDAO";
            DebugLog.logDebug(TAG, "addFanCountsToTable()");
            boolean ret = false;
            try {
                String sql = "ALTER TABLE Account ADD COLUMN rr2_fan_counts TEXT";
                pDatabase.execSQL(sql);
                ret = true;
            } catch (final SQLException e) {
                e.printStackTrace();
            }

            return ret;
        } else {
            DebugLog.logError(TAG, "addFanCountsToTable: db is null or closed");
            return false;
        }
    }

    public static synchronized boolean addR9SupporterTypeColumn(final SQLiteDatabase pDatabase) {
        if (pDatabase != null && pDatabase.isOpen()) {
            final String TAG = "AccountDAO";
            DebugLog.logDebug(TAG, "addR9SupportTypeToTable()");
            boolean ret = false;
            try {
                String sql = "ALTER TABLE Account ADD COLUMN r9_supporter_type INTEGER";
                pDatabase.execSQL(sql);

                ret = true;
            } catch (final SQLException e) {
                e.printStackTrace();
            }

            return ret;
        } else {
            DebugLog.logError(TAG, "addR9SupportTypeToTable: db is null or closed");
            return false;
        }
    }

    public static synchronized boolean addMissCallTimeColumn(final SQLiteDatabase pDatabase){
        if (pDatabase != null && pDatabase.isOpen()){
            final String TAG = "AccountDAO";
            DebugLog.logDebug(TAG, "addMissCallColumnToTable()");
            boolean ret = false;
            try{
                String sql = "ALTER TABLE Account ADD COLUMN last_miss_call_time INTEGER";
                pDatabase.execSQL(sql);
                ret = true;
            } catch(final SQLException e) {
                e.printStackTrace();
            }
            return ret;
        } else{
            DebugLog.logError(TAG, "addMissCallColumnToTable: db is null or closed");
            return false;
        }
    }

    public static synchronized boolean addAppPlatformColumn(final SQLiteDatabase pDatabase) {
        if (pDatabase != null && pDatabase.isOpen()) {
            final String TAG = "AccountDAO";
            DebugLog.logDebug(TAG, "addAppPlatformToTable()");
            boolean ret = false;
            try {
                String sql = "ALTER TABLE Account ADD COLUMN app_platform TEXT";
                pDatabase.execSQL(sql);
                ret = true;
            } catch (final SQLException e) {
                e.printStackTrace();
            }

            return ret;
        } else {
            DebugLog.logError(TAG, "addAppPlatformToTable: db is null or closed");
            return false;
        }
    }

    public static synchronized boolean addAppVersionColumn(final SQLiteDatabase pDatabase) {
        if (pDatabase != null && pDatabase.isOpen()) {
            final String TAG = "AccountDAO";
            DebugLog.logDebug(TAG, "addAppVersionToTable()");
            boolean ret = false;
            try {
                String sql = "ALTER TABLE Account ADD COLUMN app_version TEXT";
                pDatabase.execSQL(sql);
                ret = true;
            } catch (final SQLException e) {
                e.printStackTrace();
            }

            return ret;
        } else {
            DebugLog.logError(TAG, "addAppVersionToTable: db is null or closed");
            return false;
        }
    }

    public static synchronized boolean addAliasNameColumn(final SQLiteDatabase pDatabase){
        if (pDatabase != null && pDatabase.isOpen()){
            final String TAG = "AccountDAO";
            DebugLog.logDebug(TAG, "addAliasNameToTable()");
            boolean ret = false;
            try{
                String sql = "ALTER TABLE Account ADD COLUMN alias_name TEXT";
                pDatabase.execSQL(sql);
                ret = true;
            } catch (final SQLException e) {
                e.printStackTrace();
            }
            return ret;
        } else {
            DebugLog.logError(TAG, "addAliasNameToTable: db is null or closed");
            return false;
        }
    }

    public static synchronized boolean addAutoDeleteMsgTimestampColumn(final SQLiteDatabase pDatabase){
        if (pDatabase != null && pDatabase.isOpen()){
            final String TAG = "AccountDAO";
            DebugLog.logDebug(TAG, "addAutoDeleteMsgTimestampToTable()");
            boolean ret = false;
            try{
                String sql = "ALTER TABLE Account ADD COLUMN auto_delete_msg_timestamp INTEGER";
                pDatabase.execSQL(sql);
                ret = true;
            } catch (final SQLException e) {
                e.printStackTrace();
            }
            return ret;
        } else {
            DebugLog.logError(TAG, "addAutoDeleteMsgTimestampToTable: db is null or closed");
            return false;
        }
    }

    public static synchronized boolean addAutoDeleteMsgEnableColumn(final SQLiteDatabase pDatabase){
        if (pDatabase != null && pDatabase.isOpen()){
            final String TAG = "AccountDAO";
            DebugLog.logDebug(TAG, "addAutoDeleteMsgEnableToTable()");
            boolean ret = false;
            try{
                String sql = "ALTER TABLE Account ADD COLUMN auto_delete_msg_enable INTEGER";
                pDatabase.execSQL(sql);
                ret = true;
            } catch (final SQLException e) {
                e.printStackTrace();
            }
            return ret;
        } else {
            DebugLog.logError(TAG, "addAutoDeleteMsgEnableToTable: db is null or closed");
            return false;
        }
    }

    public static synchronized boolean addAccountHeadIndexColumn(final SQLiteDatabase pDatabase){
        if (pDatabase != null && pDatabase.isOpen()){
            final String TAG = "AccountDAO";
            DebugLog.logDebug(TAG, "addAccountHeadIndexToTable()");
            boolean ret = false;
            try{
                String sql = "ALTER TABLE Account ADD COLUMN account_head_index INTEGER";
                pDatabase.execSQL(sql);
                ret = true;
            } catch (final SQLException e) {
                e.printStackTrace();
            }
            return ret;
        } else {
            DebugLog.logError(TAG, "addAccountHeadIndexToTable: db is null or closed");
            return false;
        }
    }

    public static synchronized boolean addGroupNameColumn(final SQLiteDatabase pDatabase) {
        if (pDatabase != null && pDatabase.isOpen()){
            final String TAG = "AccountDAO";
            DebugLog.logDebug(TAG, "addGroupNameToTable()");
            boolean ret = false;
            try{
                String sql = "ALTER TABLE Account ADD COLUMN v2_group_name TEXT";
                pDatabase.execSQL(sql);
                ret = true;
            } catch (final SQLException e) {
                e.printStackTrace();
            }
            return ret;
        } else {
            DebugLog.logError(TAG, "addGroupNameToTable: db is null or closed");
            return false;
        }
    }

    /**
     * Drops Account together with its rows. IF EXISTS makes a missing table a no-op, so the result
     * is true whenever the handle is usable and execSQL doesn't throw.
     */
    public static synchronized boolean deleteTable(final SQLiteDatabase pDatabase) {
        DebugLog.logDebug(TAG, "deleteTable()");

        if (pDatabase != null && pDatabase.isOpen()) {
            boolean ret = false;

            try {
                String sql = "DROP TABLE IF EXISTS Account";
                pDatabase.execSQL(sql);
                ret = true;
            } catch (SQLException e) {
                e.printStackTrace();
            }

            return ret;
        } else {
            DebugLog.logError(TAG, "db is null or closed");
            return false;
        }
    }

    /**
     * Deletes every row whose r9_supporter_type compares greater than 0, for example 1 or 5. Rows
     * holding 0 or NULL stay, because a comparison against NULL is never true. The delete count is
     * not returned, so callers can't tell whether anything was removed.
     */
    public static synchronized void deleteAllRr9(final SQLiteDatabase pDatabase) {
        DebugLog.logWarnIfEnabled(TAG, "deleteAllRR9()");

        if (pDatabase != null && pDatabase.isOpen()) {
            try {
                // SQLite reads the double-quoted "0" as a text literal, since no column has that
                // name. The INTEGER affinity of r9_supporter_type then turns it into the number 0
                // for the comparison.
                String whereClause = "r9_supporter_type>\"0\"";
                pDatabase.delete("Account", whereClause, null);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        } else {
            DebugLog.logError(TAG, "db is null or closed");
        }
    }

    public static synchronized void deleteAllRr2(final SQLiteDatabase pDatabase) {
        DebugLog.logWarnIfEnabled(TAG, "deleteAllRR2()");

        if (pDatabase != null && pDatabase.isOpen()) {
            try {
                // Removes every row of type 11, whatever its uid, and keeps rows of other types
                // with the same uid. Type 11 is also the type that deleteByUid and
                // getAllByDomainId skip.
                String whereClause = "type=\"11\"";
                pDatabase.delete("Account", whereClause, null);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        } else {
            DebugLog.logError(TAG, "db is null or closed");
        }
    }

    /**
     * Same mapping as toContentValues without auto_delete_msg_timestamp and
     * auto_delete_msg_enable, so an update built from it leaves those two columns as stored.
     * insertOrUpdateByType uses it only on its update path. _id is left out here too.
     */
    private ContentValues toContentValuesWithoutAutoDelete(final AccountItem pItem) {
        ContentValues values = new ContentValues();
        values.put("type", pItem.getType());
        values.put("uid", pItem.getUid());
        values.put("domainId", pItem.getDomainId());
        values.put("username", pItem.getUsername());
        values.put("sipAccount", pItem.getSipAccount());
        values.put("email", pItem.getEmail());
        values.put("photo", pItem.getPhoto());
        values.put("publicKey", pItem.getPublicKey());
        values.put("keyValid", pItem.isKeyValid() ? 1 : 0);
        values.put("photo_bitmap_string", pItem.getPhotoBitmapString());
        values.put("last_log_create_time", pItem.getLastLogCreated());
        values.put("last_log_item_json_string", pItem.getLastLagItemJsonString());
        values.put("last_history_read_time",pItem.getLastHistoryReadTime());
        values.put("last_msg_recevie_read_time",pItem.getLastMsgReceiveTime());
        values.put("last_miss_call_time",pItem.getmMissCallTime());
        values.put("app_platform", pItem.getAppPlatform());
        values.put("app_version", pItem.getAppVersion());
        values.put("alias_name", pItem.getAliasName());
        values.put("r9_supporter_type", pItem.getR9SupportType());
        values.put("account_head_index", pItem.getAccountHeadIndex());
        values.put("rr2_file_path", pItem.getRR2FilePath());
        values.put("twitter_data", pItem.getTwitterData());
        values.put("rr2_fan_counts", pItem.getFanCounts());
        values.put("v2_group_name", pItem.getGroupName());

        return values;
    }

    /**
     * Maps every stored field of the item except the id to its column. Leaving _id out lets
     * AUTOINCREMENT assign it on insert and leaves it unchanged on update. type is included, so an
     * update matched by uid also rewrites the row's type to pItem.getType(). keyValid is stored as
     * 1 or 0.
     */
    private ContentValues toContentValues(final AccountItem pItem) {
        ContentValues values = new ContentValues();
        values.put("type", pItem.getType());
        values.put("uid", pItem.getUid());
        values.put("domainId", pItem.getDomainId());
        values.put("username", pItem.getUsername());
        values.put("sipAccount", pItem.getSipAccount());
        values.put("email", pItem.getEmail());
        values.put("photo", pItem.getPhoto());
        values.put("publicKey", pItem.getPublicKey());
        values.put("keyValid", pItem.isKeyValid() ? 1 : 0);
        values.put("photo_bitmap_string", pItem.getPhotoBitmapString());
        values.put("last_log_create_time", pItem.getLastLogCreated());
        values.put("last_log_item_json_string", pItem.getLastLagItemJsonString());
        values.put("last_history_read_time",pItem.getLastHistoryReadTime());
        values.put("last_msg_recevie_read_time",pItem.getLastMsgReceiveTime());
        values.put("last_miss_call_time",pItem.getmMissCallTime());
        values.put("app_platform", pItem.getAppPlatform());
        values.put("app_version", pItem.getAppVersion());
        values.put("alias_name", pItem.getAliasName());
        values.put("auto_delete_msg_timestamp", pItem.getAutoDeleteMsgTimestamp());
        values.put("auto_delete_msg_enable", pItem.getAutoDeleteMsgEnable());
        values.put("r9_supporter_type", pItem.getR9SupportType());
        values.put("account_head_index", pItem.getAccountHeadIndex());
        values.put("rr2_file_path", pItem.getRR2FilePath());
        values.put("twitter_data", pItem.getTwitterData());
        values.put("rr2_fan_counts", pItem.getFanCounts());
        values.put("v2_group_name", pItem.getGroupName());

        return values;
    }

    /**
     * Expects a cursor from a query with a null projection, so columns arrive in table order.
     * Positions 0 to 17 follow the order in createTable.
     */
    private AccountItem cursorToItem(final Cursor pCursor) {
        AccountItem item = new AccountItem();
        item.setId(pCursor.getLong(0));
        item.setType(pCursor.getInt(1));
        item.setUid(pCursor.getString(2));
        item.setDomainId(pCursor.getString(3));
        item.setUsername(pCursor.getString(4));
        item.setSipAccount(pCursor.getString(5));
        item.setEmail(pCursor.getString(6));
        item.setPhoto(pCursor.getString(7));
        item.setPublicKey(pCursor.getString(8));
        // Only a stored 1 reads back as true; 0 or any other number gives false.
        item.setKeyValid(pCursor.getInt(9) == 1);
        item.setPhotoBitmapString(pCursor.getString(10));
        item.setLastLogCreated(pCursor.getLong(11));
        item.setLastLagItemJsonString(pCursor.getString(12));
        item.setLastHistoryReadTime(pCursor.getLong(13));
        item.setLastMsgReceiveTime(pCursor.getLong(14));
        item.setmMissCallTime(pCursor.getLong(15));
        item.setAppPlatform(pCursor.getString(16));
        item.setAppVersion(pCursor.getString(17));
        // From here on, columns are looked up by name, so their position in the table doesn't
        // matter. getColumnIndex returns -1 for a name the cursor doesn't have.
        item.setAliasName(pCursor.getString(pCursor.getColumnIndex("alias_name")));
        item.setAutoDeleteMsgTimestamp(pCursor.getLong(pCursor.getColumnIndex("auto_delete_msg_timestamp")));
        item.setAutoDeleteMsgEnable(pCursor.getInt(pCursor.getColumnIndex("auto_delete_msg_enable")) == 1);
        item.setR9SupportType(pCursor.getInt(pCursor.getColumnIndex("r9_supporter_type")));
        item.setAccountHeadIndex(pCursor.getInt(pCursor.getColumnIndex("account_head_index")));
        item.setRR2FilePath(pCursor.getString(pCursor.getColumnIndex("rr2_file_path")));
        item.setTwitterData(pCursor.getString(pCursor.getColumnIndex("twitter_data")));
        item.setFanCounts(pCursor.getInt(pCursor.getColumnIndex("rr2_fan_counts")));
        item.setGroupName(pCursor.getString(pCursor.getColumnIndex("v2_group_name")));

        return item;
    }

    /**
     * Inserts the item as a new row without checking for an existing uid, so calling it twice for
     * one uid gives two rows. Returns the same item with its id set, or null for a null item or an
     * unusable handle.
     */
    public synchronized AccountItem insertAccount(final AccountItem pItem) {
        DebugLog.logDebug(TAG, "insert()");
        DebugLog.logDebug(TAG, "insert(), item = " + new Gson().toJson(pItem));

        if (database != null && database.isOpen()) {
            if (pItem == null) {
                DebugLog.logError(TAG, "item should not be null");
                return null;
            } else {
                try {
                    // SQLiteDatabase.insert catches its own SQLException and returns -1, for
                    // example when a NOT NULL column such as username gets null. On that failure
                    // the item comes back with id -1 instead of going through the catch below.
                    pItem.setId(database.insert("Account", null, toContentValues(pItem)));
                } catch (SQLException e) {
                    e.printStackTrace();
                }
                return pItem;
            }
        } else {
            DebugLog.logError(TAG, "db is null or closed");
            return null;
        }
    }

    /**
     * Removes rows with this uid except those of type 11. A uid present on both a type-11 row and
     * a type-0 row keeps its type-11 row. Returns true when at least one row was deleted.
     */
    public synchronized boolean deleteByUid(final String pUid) {
        DebugLog.logInfoFormatIfEnabled(TAG, "delete(): uid = %s", pUid);

        if (database != null && database.isOpen()) {
            boolean ret = false;

            try {
                String whereClause = "type!=11 AND uid=?";

                // String.valueOf turns a null uid into the text "null", so a null argument matches
                // only rows whose uid is literally that text. The same applies to every uid or
                // domainId argument built this way below.
                int count = database.delete("Account", whereClause, new String[]{String.valueOf(pUid)});
                ret = (count > 0);
                DebugLog.logInfoIfEnabled(TAG, "delete(): ret = " + ret);
            } catch (SQLException e) {
                e.printStackTrace();
            }

            return ret;
        } else {
            DebugLog.logError(TAG, "db is null or closed");
            return false;
        }
    }

    /**
     * Updates every row with this uid, of any type, using the full mapping including the
     * auto-delete columns. Only when no row matched does it insert, through insertWithoutType with
     * 11 as the excluded type.
     */
    public synchronized boolean insertOrUpdate(final AccountItem pItem) {
        DebugLog.logDebug(TAG, "insertOrUpdate()");

        if (database != null && database.isOpen()) {
            if (pItem == null) {
                DebugLog.logError(TAG, "item should not be null");
                return false;
            } else {
                boolean ret = false;

                try {
                    String whereClause = "uid=?";
                    int count = database.update("Account", toContentValues(pItem), whereClause,
                            new String[]{String.valueOf(pItem.getUid())});
                    ret = (count > 0);
                    DebugLog.logDebugIfEnabled(TAG, "insertOrUpdate: ret = " + ret);
                } catch (SQLException e) {
                    e.printStackTrace();
                }


                if (ret == false) {
                    // The update has just matched no row for this uid, so the existence check
                    // inside insertWithoutType normally finds nothing and the insert goes ahead.
                    AccountItem item = insertWithoutType(pItem, 11);
                    if (item == null) {
                        ret = false;
                    } else {
                        ret = true;
                    }
                }

                return ret;
            }
        } else {
            DebugLog.logError(TAG, "db is null or closed");
            return false;
        }
    }

    /**
     * Inserts the item unless some row with the same uid has a type other than pType. Example:
     * with pType 11 and only a type-11 row for uid abc, the check finds nothing and a second abc
     * row is added. With a type-0 abc row present, it returns null and inserts nothing.
     */
    public synchronized AccountItem insertWithoutType(final AccountItem pItem, int pType) {
        DebugLog.logDebug(TAG, "insertWithOutType()");

        if (database != null && database.isOpen()) {
            if (pItem == null) {
                DebugLog.logError(TAG, "item should not be null");
                return null;
            } else {
                try {
                    // pType is an int written straight into the clause, while uid goes in as a
                    // bound argument.
                    String whereClause = "type!=" + pType + " AND uid=?";
                    Cursor cursor = database.query("Account",
                            null, whereClause, new String[]{String.valueOf(pItem.getUid())}, null, null, null, null);
                    // The query only decides whether a row exists; its rows are never read.
                    boolean exists = cursor.getCount() > 0;
                    cursor.close();
                    if (exists) {
                        DebugLog.logDebugIfEnabled(TAG, "insertWithOutType: not insert");
                        return null;
                    }
                    long rowId = database.insert("Account", null, toContentValues(pItem));
                    DebugLog.logDebugFormatIfEnabled(TAG, "insertWithOutType: insert = %s, %d", pItem.getUsername(), pItem.getR9SupportType());
                    // The item is returned with the new row id, or with -1 when insert failed, as
                    // in insertAccount.
                    pItem.setId(rowId);
                } catch (SQLException e) {
                    e.printStackTrace();
                }

                return pItem;
            }
        } else {
            DebugLog.logError(TAG, "db is null or closed");
            return null;
        }
    }

    /**
     * Does the inverse of the check in insertWithoutType: it inserts unless a row with exactly
     * onlyType and this uid exists. Example: onlyType 0 with only a type-11 row for uid abc finds
     * no match and adds a second abc row. Returns null when the row exists, the item is null or
     * the handle is unusable; otherwise it returns the item with its new id.
     */
    public synchronized AccountItem insertIfAbsentForType(final AccountItem pItem, int onlyType) {
        DebugLog.logDebug(TAG, "insertOnlyType()");

        if (database != null && database.isOpen()) {
            if (pItem == null) {
                DebugLog.logError(TAG, "item should not be null");
                return null;
            } else {
                try {
                    String whereClause = "type=" + onlyType + " AND uid=?";
                    Cursor cursor = database.query("Account",
                            null, whereClause, new String[]{String.valueOf(pItem.getUid())}, null, null, null, null);
                    boolean exists = cursor.getCount() > 0;
                    cursor.close();
                    if (exists) {
                        return null;
                    }
                    long rowId = database.insert("Account", null, toContentValues(pItem));
                    pItem.setId(rowId);
                } catch (SQLException e) {
                    e.printStackTrace();
                }

                return pItem;
            }
        } else {
            DebugLog.logError(TAG, "db is null or closed");
            return null;
        }
    }

    /**
     * Overwrites every row with this uid, across all types, using the full mapping, and never
     * inserts. Returns true when at least one row changed.
     */
    public synchronized boolean update(final AccountItem pItem) {
        DebugLog.logDebug(TAG, "update()");

        if (database != null && database.isOpen()) {
            if (pItem == null) {
                DebugLog.logError(TAG, "item should not be null");
                return false;
            } else {
                boolean ret = false;

                try {
                    String whereClause = "uid=?";
                    int count = database.update("Account", toContentValues(pItem), whereClause,
                            new String[]{String.valueOf(pItem.getUid())});
                    ret = (count > 0);
                } catch (SQLException e) {
                    e.printStackTrace();
                }

                return ret;
            }
        } else {
            DebugLog.logError(TAG, "db is null or closed");
            return false;
        }
    }

    /**
     * Like update, but falls back to an insert when no row matched.
     */
    public synchronized boolean updateByUid(final AccountItem pItem) {
        DebugLog.logDebug(TAG, "updateByUid()");

        if (database != null && database.isOpen()) {
            if (pItem == null) {
                DebugLog.logError(TAG, "item should not be null");
                return false;
            } else {
                // The item is serialized to JSON on every call, whether or not debug logging then
                // prints it.
                String json = new Gson().toJson(pItem);
                DebugLog.logDebugIfEnabled(TAG, "updateByUid item = " + json);

                boolean ret = false;

                try {
                    String whereClause = "uid=?";
                    int count = database.update("Account", toContentValues(pItem), whereClause,
                            new String[]{String.valueOf(pItem.getUid())});
                    ret = (count > 0);
                } catch (SQLException e) {
                    e.printStackTrace();
                }

                if (ret == false) {
                    // The fallback checks only for a type-0 row with this uid, and after an update
                    // that matched nothing no such row exists, so it normally inserts. The new
                    // row's type is pItem.getType(), not necessarily 0.
                    AccountItem item = insertIfAbsentForType(pItem, 0);
                    if (item == null) {
                        ret = false;
                    } else {
                        ret = true;
                    }
                }

                return ret;
            }
        } else {
            DebugLog.logError(TAG, "db is null or closed");
            return false;
        }
    }

    /**
     * Updates the row matched by onlyType and uid if one exists, and otherwise inserts through
     * insertIfAbsentForType. Unlike update and updateByUid, its update path leaves
     * auto_delete_msg_timestamp and auto_delete_msg_enable as stored.
     */
    public synchronized boolean insertOrUpdateByType(final AccountItem pItem, int onlyType) {
        if (database != null && database.isOpen()) {
            if (pItem == null) {
                DebugLog.logError(TAG, "item should not be null");
                return false;
            } else {
                boolean ret = false;
                boolean updatedRet = false;
                try {
                    // onlyType is written into the clause. The same clause and arguments serve
                    // both the existence query and the update, so both see the same rows.
                    String whereClause = "type=" + onlyType + " AND uid=?";
                    String[] whereArgs = new String[]{String.valueOf(pItem.getUid())};
                    Cursor cursor = database.query("Account",
                            null, whereClause, whereArgs, null, null, null, null);
                    boolean exists = cursor.getCount() > 0;
                    cursor.close();
                    if (exists) {
                        // The written values include type taken from the item. If pItem.getType()
                        // differs from onlyType, the row moves out of this type; the next call
                        // with the same onlyType won't find it and will insert a new row.
                        int updatedRows = database.update("Account", toContentValuesWithoutAutoDelete(pItem), whereClause, whereArgs);
                        updatedRet = (updatedRows > 0);
                    }

                    if(updatedRet) {
                        DebugLog.logDebugFormatIfEnabled(TAG, "insertOrUpdateByUidOnlyType: updated = %s, sup = %d, type = %d", pItem.getUsername(), pItem.getR9SupportType(), pItem.getType());
                    }
                } catch (SQLException e) {
                    e.printStackTrace();
                }

                if (updatedRet == false) {
                    DebugLog.logDebugFormatIfEnabled(TAG, "insertOrUpdateByUidOnlyType: insertOnlyType = %s, sup = %d, type = %d", pItem.getUsername(), pItem.getR9SupportType(), pItem.getType());
                    // Reached when no row matched or the query or update threw. If the row exists
                    // but the update changed nothing, insertIfAbsentForType finds that row and
                    // returns null, so the result is false.
                    ret = (insertIfAbsentForType(pItem, onlyType) != null);
                } else {
                    ret = updatedRet;
                }
                return ret;
            }
        } else {
            DebugLog.logError(TAG, "db is null or closed");
            return false;
        }
    }

    /**
     * Applies each item of a raw List inside one transaction, choosing between updateByUid and
     * insertOrUpdateByType for each item. Every element must be an AccountItem; any other object
     * makes the cast throw ClassCastException, which this method doesn't catch. A null list logs
     * an error, and an empty list only logs.
     */
    public synchronized void insertOrUpdateAll(final List pItemList, int onlyType){
        DebugLog.logDebug(TAG, "insertOrUpdateByUidOnlyType()");

        if (database != null && database.isOpen()) {
            if (pItemList == null) {
                DebugLog.logError(TAG, "insertOrUpdateByUidOnlyType: itemList should not be null");
                return;
            } else if(pItemList.size() > 0) {
                DebugLog.logDebugFormat(TAG, "insertOrUpdateByUidOnlyType: count = %d", pItemList.size());
                try {
                    // One transaction lets all row writes commit together. The nested calls
                    // synchronize on this same instance, and Java monitors are reentrant, so
                    // calling them while this method holds the lock doesn't block.
                    database.beginTransaction();
                    for (int i = 0, ei = pItemList.size(); i < ei; i++) {
                        AccountItem item = (AccountItem) pItemList.get(i);
                        // Items with a group name are matched by uid alone through updateByUid,
                        // which also overwrites the auto_delete_msg columns. Other items are
                        // matched by uid and onlyType, which leaves those columns as stored.
                        if(!TextUtils.isEmpty(item.getGroupName())) {
                            updateByUid(item);
                        } else {
                            insertOrUpdateByType(item, onlyType);
                        }

                    }
                    // Each nested call catches its own SQLException. One failed item therefore
                    // doesn't stop the loop, and the transaction still commits the items that
                    // succeeded.
                    database.setTransactionSuccessful();
                    database.endTransaction();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            } else {
                DebugLog.logDebug(TAG, "insertOrUpdateByUidOnlyType: itemList is empty");
            }
        } else {
            DebugLog.logError(TAG, "insertOrUpdateByUidOnlyType: db is null or closed");
        }
    }

    /**
     * A null where clause deletes every row of every type but keeps the table itself.
     */
    public synchronized void deleteAll() {
        DebugLog.logWarn(TAG, "deleteAll()");

        if (database != null && database.isOpen()) {
            try {
                database.delete("Account", null, null);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        } else {
            DebugLog.logError(TAG, "db is null or closed");
        }
    }

    /**
     * Returns the first row with this uid, or null when none matches. Several rows can share a uid
     * across types, and with no ORDER BY it is up to SQLite which one comes first.
     */
    public synchronized AccountItem findByUid(final String pUid) {
        if (database != null && database.isOpen()) {
            AccountItem ret = null;
            Cursor cursor = null;

            try {
                String whereClause = "uid=?";
                cursor = database.query("Account",
                        null, whereClause, new String[]{String.valueOf(pUid)}, null, null, null, null);
                if (cursor.moveToFirst()) {
                    ret = cursorToItem(cursor);
                }
            } catch (SQLException e) {
                e.printStackTrace();
            } finally {
                // Closed in finally so the cursor is released even after an exception.
                if (cursor != null) {
                    cursor.close();
                }
            }

            return ret;
        } else {
            DebugLog.logError(TAG, "db is null or closed");
            return null;
        }
    }

    /**
     * Returns every row, of all types, as AccountItems in a raw List. An empty table gives an
     * empty list and an unusable handle gives null, so callers must tell the two apart.
     */
    public synchronized List getAllAccounts() {
        DebugLog.logDebug(TAG, "getAll()");

        if (database != null && database.isOpen()) {
            List ret = new ArrayList();
            Cursor cursor = null;

            try {
                // NOCASE folds only ASCII letters, so "alice" and "Alice" sort together while
                // other letters sort by their codes.
                cursor = database.query("Account",
                        null, null, null, null, null,
                        "username COLLATE NOCASE ASC", null);
                while (cursor.moveToNext()) {
                    ret.add(cursorToItem(cursor));
                }
            } catch (SQLException e) {
                // On SQLException the rows read so far are still returned.
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

            return ret;
        } else {
            DebugLog.logError(TAG, "db is null or closed");
            return null;
        }
    }

    /**
     * Returns rows not of type 11, sorted like getAllAccounts, whose domainId equals pDomainId
     * when pbSameDomainId is true or differs from it when false. Example: pDomainId d1 with false
     * builds type!=11 AND domainId!=? and returns every non-11 row outside d1.
     */
    public synchronized List getAllByDomainId(final String pDomainId, boolean pbSameDomainId) {
        DebugLog.logDebugFormatIfEnabled(TAG, "getAllByDomainId(): domainId = %s, bSame = %b", pDomainId, pbSameDomainId);

        if (database != null && database.isOpen()) {
            List ret = new ArrayList();
            Cursor cursor = null;

            try {
                String whereClause = "type!=11 AND domainId" + (pbSameDomainId ? "=?" : "!=?");

                cursor = database.query("Account",
                        null, whereClause, new String[]{String.valueOf(pDomainId)}, null, null,
                        "username COLLATE NOCASE ASC", null);
                while (cursor.moveToNext()) {
                    ret.add(cursorToItem(cursor));
                }
            } catch (SQLException e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

            return ret;
        } else {
            DebugLog.logError(TAG, "db is null or closed");
            return null;
        }
    }


    /**
     * Returns only rows whose type is 0, 1, 2, 3, 6 or 9, sorted by username without regard to
     * case. Rows of any other type, type 11 included, are left out.
     */
    public synchronized List getAllByValidType() {
        DebugLog.logDebug(TAG, "getAllByTypeValid()");

        if (database != null && database.isOpen()) {
            List ret = new ArrayList();
            Cursor cursor = null;

            try {
                // This OR chain is the whole where clause and takes no arguments. Adding an AND
                // condition would need parentheses around the chain.
                String type = "type=0 OR type=9 OR type=2 OR type=1 OR type=3 OR type=6";


                cursor = database.query("Account",
                        null, type, null, null, null,
                        "username COLLATE NOCASE ASC", null);
                while (cursor.moveToNext()) {
                    ret.add(cursorToItem(cursor));
                }
            } catch (SQLException e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

            return ret;
        } else {
            DebugLog.logError(TAG, "db is null or closed");
            return null;
        }
    }
}
