/*
 * Keeps account records in one SQLite table, RR2Account, and maps them to and from AccountItem
 * objects. toContentValues turns an item into a row for insert and update, and cursorToAccountItem
 * turns a query row back into an item. The table's rows are split by the value 11 in the type
 * column: some methods act only on type 11 rows, some only on the others, and some on every row
 * that shares a uid. Each instance method first checks that the shared database handle is open,
 * and reports failure by returning false, null or nothing rather than throwing.
 */
package app.database.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import app.util.DebugLog;

import bramevio.trueme.database.model.AccountItem;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

public class Rr2AccountDao {

    /**
     * Handle taken once in the constructor and used by every instance method; all of those methods
     * are synchronized on this instance, so calls through one DAO run one at a time.
     */
    private SQLiteDatabase database;

    public Rr2AccountDao(Context context) {
        DebugLog.logInfo("RR2AccountDAO", "AccountDAO(): getDatabase");
        database = RubyDatabaseHelper.getDatabase(context);
    }

    /**
     * Static and synchronized on the class, so it does not share a lock with the instance methods.
     * Returns true only when the CREATE statement runs without an SQLException; it fails if the
     * table already exists because the statement has no IF NOT EXISTS.
     */
    public synchronized static boolean createTable(SQLiteDatabase db) {
        DebugLog.logDebug("RR2AccountDAO", "createTable()");
        if (db == null || !db.isOpen()) {
            DebugLog.logError("RR2AccountDAO", "db is null or closed");
            return false;
        }

        boolean result = false;
        try {
            // Column order matters: cursorToAccountItem reads _id through app_version (positions 0
            // to 17) by index, so new columns must be added after app_version. The ten columns
            // from type to keyValid are NOT NULL, so an item with a null in any of them cannot be
            // inserted.
            db.execSQL("CREATE TABLE RR2Account (_id INTEGER PRIMARY KEY AUTOINCREMENT, type INTEGER NOT NULL, uid TEXT NOT NULL, "
                    + "domainId TEXT NOT NULL, username TEXT NOT NULL, sipAccount TEXT NOT NULL, email TEXT NOT NULL, "
                    + "photo TEXT NOT NULL, publicKey TEXT NOT NULL, keyValid INTEGER NOT NULL, photo_bitmap_string TEXT,"
                    + "last_log_create_time INTEGER, last_log_item_json_string TEXT,last_history_read_time INTEGER,"
                    + "last_msg_recevie_read_time INTEGER,last_miss_call_time INTEGER,app_platform TEXT,app_version TEXT,"
                    + "alias_name TEXT,auto_delete_msg_timestamp INTEGER,auto_delete_msg_enable INTEGER,"
                    + "r9_supporter_type INTEGER,account_head_index INTEGER,rr2_file_path TEXT,twitter_data TEXT,"
                    + "rr2_fan_counts INTEGER,v2_group_name TEXT)");
            result = true;
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Drops the table with IF EXISTS, so it returns true even when there was no table to drop.
     */
    public synchronized static boolean deleteTable(SQLiteDatabase db) {
        DebugLog.logDebug("RR2AccountDAO", "deleteTable()");
        if (db == null || !db.isOpen()) {
            DebugLog.logError("RR2AccountDAO", "db is null or closed");
            return false;
        }

        boolean result = false;
        try {
            db.execSQL("DROP TABLE IF EXISTS RR2Account");
            result = true;
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return result;
    }


    /**
     * Fills every column except _id, so the same values serve both inserts (where SQLite assigns
     * _id) and updates (where _id stays as it is).
     */
    private ContentValues toContentValues(AccountItem item) {
        ContentValues values = new ContentValues();

        values.put("type", item.getType());
        values.put("uid", item.getUid());
        values.put("domainId", item.getDomainId());
        values.put("username", item.getUsername());
        values.put("sipAccount", item.getSipAccount());
        values.put("email", item.getEmail());
        values.put("photo", item.getPhoto());
        values.put("publicKey", item.getPublicKey());
        // The boolean is stored as 1 or 0; cursorToAccountItem reads it back by comparing with 1.
        values.put("keyValid", item.isKeyValid() ? 1 : 0);
        values.put("photo_bitmap_string", item.getPhotoBitmapString());
        values.put("last_log_create_time", item.getLastLogCreated());
        values.put("last_log_item_json_string", item.getLastLagItemJsonString());
        values.put("last_history_read_time", item.getLastHistoryReadTime());
        values.put("last_msg_recevie_read_time", item.getLastMsgReceiveTime());
        values.put("last_miss_call_time", item.getmMissCallTime());
        values.put("app_platform", item.getAppPlatform());
        values.put("app_version", item.getAppVersion());
        values.put("alias_name", item.getAliasName());
        values.put("auto_delete_msg_timestamp", item.getAutoDeleteMsgTimestamp());
        values.put("auto_delete_msg_enable", item.getAutoDeleteMsgEnable());
        values.put("r9_supporter_type", item.getR9SupportType());
        values.put("account_head_index", item.getAccountHeadIndex());
        values.put("rr2_file_path", item.getRR2FilePath());
        values.put("twitter_data", item.getTwitterData());
        values.put("rr2_fan_counts", item.getFanCounts());
        values.put("v2_group_name", item.getGroupName());

        return values;
    }

    /**
     * Expects the cursor to be on a row of a query that selected all columns in table order, as
     * the null projection in the query methods does.
     */
    private AccountItem cursorToAccountItem(Cursor c) {
        AccountItem item = new AccountItem();

        item.setId(c.getLong(0));
        item.setType(c.getInt(1));
        item.setUid(c.getString(2));
        item.setDomainId(c.getString(3));
        item.setUsername(c.getString(4));
        item.setSipAccount(c.getString(5));
        item.setEmail(c.getString(6));
        item.setPhoto(c.getString(7));
        item.setPublicKey(c.getString(8));
        item.setKeyValid(c.getInt(9) == 1);
        item.setPhotoBitmapString(c.getString(10));
        item.setLastLogCreated(c.getLong(11));
        item.setLastLagItemJsonString(c.getString(12));
        item.setLastHistoryReadTime(c.getLong(13));
        item.setLastMsgReceiveTime(c.getLong(14));
        item.setmMissCallTime(c.getLong(15));
        item.setAppPlatform(c.getString(16));
        item.setAppVersion(c.getString(17));
        // From here on, columns are found by name instead of position, so these reads don't depend
        // on where the columns sit.
        item.setAliasName(c.getString(c.getColumnIndex("alias_name")));
        item.setAutoDeleteMsgTimestamp(c.getLong(c.getColumnIndex("auto_delete_msg_timestamp")));
        // Any stored value other than 1, including NULL read as 0, becomes false.
        item.setAutoDeleteMsgEnable(c.getInt(c.getColumnIndex("auto_delete_msg_enable")) == 1);
        item.setR9SupportType(c.getInt(c.getColumnIndex("r9_supporter_type")));
        item.setAccountHeadIndex(c.getInt(c.getColumnIndex("account_head_index")));
        item.setRR2FilePath(c.getString(c.getColumnIndex("rr2_file_path")));
        item.setTwitterData(c.getString(c.getColumnIndex("twitter_data")));
        item.setFanCounts(c.getInt(c.getColumnIndex("rr2_fan_counts")));
        item.setGroupName(c.getString(c.getColumnIndex("v2_group_name")));
        return item;
    }

    /**
     * Removes only the rows for this uid whose type is not 11; type 11 rows are left for
     * deleteRr2ByUid.
     */
    public synchronized boolean deleteByUid(String uid) {
        DebugLog.logInfoFormatIfEnabled("RR2AccountDAO", "delete(): uid = %s", new Object[]{uid});

        if (database == null || !database.isOpen()) {
            DebugLog.logError("RR2AccountDAO", "db is null or closed");
            return false;
        }

        boolean ret = false;
        try {
            String where = "type!=11 AND uid=?";
            // delete returns the number of rows removed, so true means at least one matching row
            // existed. A null uid becomes the text "null" through String.valueOf and matches only
            // that literal.
            ret = database.delete("RR2Account", where, new String[]{String.valueOf(uid)}) <= 0 ? false : true;

            DebugLog.logInfoIfEnabled("RR2AccountDAO", "delete(): ret = " + ret);
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return ret;
    }

    public synchronized void deleteAll() {
        DebugLog.logWarn("RR2AccountDAO", "deleteAll()");

        if (database == null || !database.isOpen()) {
            DebugLog.logError("RR2AccountDAO", "db is null or closed");
            return;
        }

        try {
            // A null where clause removes every row regardless of type; the count is not returned.
            database.delete("RR2Account", null, null);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }


    /**
     * The counterpart of deleteByUid: removes only type 11 rows for this uid.
     */
    public synchronized boolean deleteRr2ByUid(String uid) {
        DebugLog.logInfoFormatIfEnabled("RR2AccountDAO", "deleteRR2(): uid = %s", new Object[]{uid});
        if (database == null || !database.isOpen()) {
            DebugLog.logError("RR2AccountDAO", "db is null or closed");
            return false;
        }

        boolean result = false;
        try {
            String where = "type=11 AND uid=?";
            result = database.delete("RR2Account", where, new String[]{String.valueOf(uid)}) <= 0 ? false : true;
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Matches the uid in any type. When several rows share it, no ordering is given, so whichever
     * row the query returns first is the one built.
     */
    public synchronized AccountItem getByUid(String uid) {
        if (database == null || !database.isOpen()) {
            DebugLog.logError("RR2AccountDAO", "db is null or closed");
            return null;
        }

        Cursor c = null;
        AccountItem item = null;
        try {
            String where = "uid=?";
            // The null projection selects every column in table order, which the positional reads
            // in cursorToAccountItem rely on.
            c = database.query("RR2Account", null, where, new String[]{String.valueOf(uid)}, null, null, null, null);
            if (c.moveToFirst()) {
                item = cursorToAccountItem(c);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            // Closed in finally so the cursor is released even when the query or row mapping
            // throws.
            if (c != null) {
                c.close();
            }
        }

        return item;
    }

    /**
     * Returns null when the database is unavailable, but an empty list when the table simply has
     * no rows or the query fails.
     */
    public synchronized List getAll() {
        DebugLog.logDebug("RR2AccountDAO", "getAll()");
        if (database == null || !database.isOpen()) {
            DebugLog.logError("RR2AccountDAO", "db is null or closed");
            return null;
        }

        List list = new ArrayList();
        Cursor c = null;
        try {
            // Sorted by username ignoring case, so "alice" comes before "Bob".
            c = database.query("RR2Account", null, null, null, null, null, "username COLLATE NOCASE ASC", null);
            while (c.moveToNext()) {
                list.add(cursorToAccountItem(c));
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return list;
    }

    /**
     * Same as getAll but limited to rows whose type is 11.
     */
    public synchronized List getAllByTypeValid() {
        DebugLog.logDebug("RR2AccountDAO", "getAllByTypeValid()");
        if (database == null || !database.isOpen()) {
            DebugLog.logError("RR2AccountDAO", "db is null or closed");
            return null;
        }

        List list = new ArrayList();
        Cursor c = null;
        try {
            c = database
                    .query("RR2Account", null, "type=11", null, null, null, "username COLLATE NOCASE ASC", null);
            while (c.moveToNext()) {
                list.add(cursorToAccountItem(c));
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return list;
    }

    /**
     * The item passed in is changed in place: its id is set to the new row id and the same object
     * is returned.
     */
    public synchronized AccountItem insertAccount(AccountItem item) {
        DebugLog.logDebug("RR2AccountDAO", "insert()");
        DebugLog.logDebug("RR2AccountDAO", "insert(), item = " + new Gson().toJson(item));
        if (database == null || !database.isOpen()) {
            DebugLog.logError("RR2AccountDAO", "db is null or closed");
            return null;
        }

        if (item == null) {
            DebugLog.logError("RR2AccountDAO", "item should not be null");
            return null;
        }

        try {
            // SQLiteDatabase.insert returns -1 instead of throwing when the row is rejected, for
            // example by a NOT NULL column; that value is stored as the id and the item is still
            // returned.
            long id = database.insert("RR2Account", null, toContentValues(item));
            item.setId(id);
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return item;
    }

    /**
     * First tries to update every row whose uid matches, whatever its type, and falls back to an
     * insert only when no row was changed.
     */
    public synchronized boolean insertOrUpdate(AccountItem item) {
        DebugLog.logDebug("RR2AccountDAO", "insertOrUpdate()");
        if (database == null || !database.isOpen()) {
            DebugLog.logError("RR2AccountDAO", "db is null or closed");
            return false;
        }

        if (item == null) {
            DebugLog.logError("RR2AccountDAO", "item should not be null");
            return false;
        }

        boolean ret = false;
        try {
            String where = "uid=?";
            ret = database.update("RR2Account", toContentValues(item), where, new String[]{String.valueOf(item.getUid())}) > 0 ? true : false;

            DebugLog.logDebugIfEnabled("RR2AccountDAO", "insertOrUpdate: ret = " + ret);
        } catch (SQLException e) {
            e.printStackTrace();
        }

        // Nothing updated: insert unless a row with this uid exists under a type other than 11
        if (!ret) {
            // The call into insertWithOutType takes the same lock this thread already holds; Java
            // monitors are re-entrant, so the nested synchronized call does not block.
            if (insertWithOutType(item, 11) != null) {
                ret = true;
            }
        }

        return ret;
    }

    /**
     * Writes only type 11 rows: it updates the type 11 row for this uid or, failing that, inserts
     * a new one.
     */
    public synchronized boolean insertOrUpdateByRr2Uid(AccountItem item) {
        DebugLog.logDebug("RR2AccountDAO", "insertOrUpdateByRR2Uid()");
        if (database == null || !database.isOpen()) {
            DebugLog.logError("RR2AccountDAO", "db is null or closed");
            return false;
        }

        if (item == null) {
            DebugLog.logError("RR2AccountDAO", "item should not be null");
            return false;
        }

        // Items whose isTypeApprove() is true are never written here, and the method reports false
        // for them.
        if (item.isTypeApprove()) {
            return false;
        }

        boolean ret = false;
        try {
            String where = "type=11 AND uid=?";
            ret = database.update("RR2Account", toContentValues(item), where, new String[]{String.valueOf(item.getUid())}) > 0;

            DebugLog.logDebugFormatIfEnabled("RR2AccountDAO", "insertOrUpdateByRR2Uid: updated = %b, type = %d, uid = %s", ret, item.getType(),
                    item.getUid());
        } catch (SQLException e) {
            e.printStackTrace();
        }

        if (!ret) {
            // The insert does not check for rows of other types with the same uid, so afterward a
            // uid can have both a type 11 row and a row of another type.
            if (insertAccount(item) != null) {
                ret = true;
            }
        }

        return ret;
    }

    /**
     * Inserts the item only when no row with its uid has a type other than the given one. For
     * example, with type 11 and an existing row for uid "a" of type 3, the count is 1 and null is
     * returned without inserting.
     */
    public synchronized AccountItem insertWithOutType(AccountItem item, int type) {
        DebugLog.logDebug("RR2AccountDAO", "insertWithOutType()");
        if (database == null || !database.isOpen()) {
            DebugLog.logError("RR2AccountDAO", "db is null or closed");
            return null;
        }

        if (item == null) {
            DebugLog.logError("RR2AccountDAO", "item should not be null");
            return null;
        }

        try {
            // The type is an int joined into the SQL text, while the uid goes through a bound
            // argument.
            String where = "type!=" + type + " AND uid=?";
            Cursor cursor = database.query("RR2Account", null, where, new String[]{String.valueOf(item.getUid())}, null, null, null, null);
            int count = cursor.getCount();
            // The cursor is only used for its row count, so it is closed before any insert.
            cursor.close();
            if (count > 0) {
                DebugLog.logDebugIfEnabled("RR2AccountDAO", "insertWithOutType: not insert");
                return null;
            }

            long id = database.insert("RR2Account", null, toContentValues(item));
            DebugLog.logDebugFormatIfEnabled("RR2AccountDAO", "insertWithOutType: insert = %s, %d", item.getUsername(), item.getR9SupportType());
            item.setId(id);
        } catch (SQLException e) {
            e.printStackTrace();
        }

        // Also returns the item, not null, when an SQLException was caught after the existence
        // check.
        return item;
    }

    /**
     * Overwrites all columns except _id on every row with this uid, of any type; true means at
     * least one row changed.
     */
    public synchronized boolean update(AccountItem item) {
        DebugLog.logDebug("RR2AccountDAO", "update()");
        if (database == null || !database.isOpen()) {
            DebugLog.logError("RR2AccountDAO", "db is null or closed");
            return false;
        }

        if (item == null) {
            DebugLog.logError("RR2AccountDAO", "item should not be null");
            return false;
        }

        boolean ret = false;
        try {
            String where = "uid=?";
            ret = database.update("RR2Account", toContentValues(item), where, new String[]{String.valueOf(item.getUid())}) > 0 ? true : false;
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * Targets a single row by the primary key stored in the item, so the uid itself can be changed
     * by this method. An item whose id was never set matches only a row with that id value, if one
     * exists.
     */
    public synchronized boolean updateById(AccountItem item) {
        DebugLog.logDebug("RR2AccountDAO", "update()");
        if (database == null || !database.isOpen()) {
            DebugLog.logError("RR2AccountDAO", "db is null or closed");
            return false;
        }

        if (item == null) {
            DebugLog.logError("RR2AccountDAO", "item should not be null");
            return false;
        }

        boolean ret = false;
        try {
            String where = "_id=" + item.getId();
            ret = database.update("RR2Account", toContentValues(item), where, null) > 0 ? true : false;
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return ret;
    }
}
