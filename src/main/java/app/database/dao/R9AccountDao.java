/*
 * Keeps account records in one SQLite table and converts them to and from AccountItem objects.
 * Each instance takes its database from RubyDatabaseHelper in the constructor, while the static
 * createTable and deleteTable act on whatever database they are handed. Writes build their values
 * with toContentValues, or with a variant that leaves out the two auto-delete columns, and reads
 * go through cursorToAccountItem, which depends on the column order that createTable declares.
 * Several insert paths first count rows for the uid that match, or do not match, a given type
 * value and insert only when that count is zero, so the type column decides which rows may share a
 * uid. Each public instance method is synchronized on the DAO and returns false, null or nothing
 * when the database is null or closed.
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
 * R9AccountDAO
 */
public class R9AccountDao {

    private static final String TAG = "R9AccountDAO";

    /**
     * Every statement and query in the class names this table, so renaming it here moves the
     * static create and drop methods and all instance queries together.
     */
    private static final String TABLE_NAME = "R9Account";

    /**
     * Set once in the constructor and never reassigned; each public method tests it for null and
     * for being open before use, so a closed database makes calls return early instead of
     * throwing.
     */
    private SQLiteDatabase database;

    /**
     * Each constant carries its SQL column name, which toString returns, and every statement is
     * built from those strings. The constants follow the same order as createTable, but
     * createTable lists each column explicitly, so reordering the enum alone does not change the
     * table layout.
     */
    private enum AccountColumns {
        ID_COLUMN ("_id"),
        TYPE_COLUMN ("type"),
        UID_COLUMN ("uid"),
        DOMAIN_ID_COLUMN ("domainId"),
        USERNAME_COLUMN ("username"),
        SIP_ACCOUNT_COLUMN ("sipAccount"),
        EMAIL_COLUMN ("email"),
        PHOTO_COLUMN ("photo"),
        PUBLIC_KEY_COLUMN ("publicKey"),
        KEY_VALID_COLUMN ("keyValid"),
        R9_PHOTO_BIT_MAP_STRING ("photo_bitmap_string"),
        LAST_LOG_CREATED_TIME ("last_log_create_time"),
        LAST_LOG_TIMESTAMP_JSON_STRING ("last_log_item_json_string"),
        LAST_HISTORY_READ_TIME("last_history_read_time"),
        LAST_MSG_RECEIVE_TIME("last_msg_recevie_read_time"),
        LAST_MISS_CALL_TIME("last_miss_call_time"),
        APP_PLATFORM("app_platform"),
        APP_VERSION("app_version"),
        /**
         * cursorToAccountItem looks up this column and those below it by literal name strings
         * rather than through these constants, so changing one of these strings also means
         * changing the matching literal there.
         */
        ALIAS_NAME("alias_name"),
        NOTE_AUTO_DELETE_MSG("auto_delete_msg_timestamp"),
        NOTE_AUTO_DELETE_MSG_ENABLE("auto_delete_msg_enable"),
        R9_SUPPORT_TYPE("r9_supporter_type"),
        ACCOUNT_HEAD_INDEX("account_head_index"),
        RR2_FILE_PATH("rr2_file_path"),
        TWITTER_DATA("twitter_data"),
        RR2_FAN_COUNTS("rr2_fan_counts"),
        RR2_GROUP_NAME("v2_group_name")
        ;

        private final String name;

        /**
         * Stores the column text; name() still returns the constant identifier, which is why the
         * code always uses toString() to get the SQL name.
         */
        AccountColumns(String s) {
            name = s;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    /**
     * The DAO holds on to whatever database the helper returns here, and every later instance call
     * checks that reference again.
     */
    public R9AccountDao(Context c) {
        DebugLog.logInfo(TAG, "AccountDAO(): getDatabase");
        database = RubyDatabaseHelper.getDatabase(c);
    }

    /**
     * Static and synchronized on the class, so it does not lock against instance methods, which
     * lock on their own DAO object. It returns true only when execSQL finishes without an
     * SQLException. Because the statement has no IF NOT EXISTS, calling it when the table already
     * exists raises an error and returns false.
     */
    public static synchronized boolean createTable(SQLiteDatabase db) {
        DebugLog.logDebug(TAG, "createTable()");
        boolean rst = false;
        if (db != null && db.isOpen()) {
            try {
                // The trailing numbers are the cursor positions that cursorToAccountItem reads by
                // index for the first eighteen columns.
                String col1 = AccountColumns.ID_COLUMN.toString();      //0
                String col2 = AccountColumns.TYPE_COLUMN.toString();    //1
                String col3 = AccountColumns.UID_COLUMN.toString();     //2
                String col4 = AccountColumns.DOMAIN_ID_COLUMN.toString();      //3
                String col5 = AccountColumns.USERNAME_COLUMN.toString();       //4
                String col6 = AccountColumns.SIP_ACCOUNT_COLUMN.toString();    //5
                String col7 = AccountColumns.EMAIL_COLUMN.toString();          //6
                String col8 = AccountColumns.PHOTO_COLUMN.toString();          //7
                String col9 = AccountColumns.PUBLIC_KEY_COLUMN.toString();     //8
                String col10 = AccountColumns.KEY_VALID_COLUMN.toString();      //9
                String col11 = AccountColumns.R9_PHOTO_BIT_MAP_STRING.toString();  //10
                String col12 = AccountColumns.LAST_LOG_CREATED_TIME.toString(); //11
                String col13 = AccountColumns.LAST_LOG_TIMESTAMP_JSON_STRING.toString();//12
                String col14 = AccountColumns.LAST_HISTORY_READ_TIME.toString();//13
                String col15 = AccountColumns.LAST_MSG_RECEIVE_TIME.toString();//14
                String col16 = AccountColumns.LAST_MISS_CALL_TIME.toString();//15
                String col17 = AccountColumns.APP_PLATFORM.toString();//16
                String col18 = AccountColumns.APP_VERSION.toString();//17
                String col19 = AccountColumns.ALIAS_NAME.toString();//18
                String col20 = AccountColumns.NOTE_AUTO_DELETE_MSG.toString();//19
                String col21 = AccountColumns.NOTE_AUTO_DELETE_MSG_ENABLE.toString();//20
                String col22 = AccountColumns.R9_SUPPORT_TYPE.toString();//21
                String col23 = AccountColumns.ACCOUNT_HEAD_INDEX.toString();//22
                String col24 = AccountColumns.RR2_FILE_PATH.toString();//23
                String col25 = AccountColumns.TWITTER_DATA.toString();//24
                String col26 = AccountColumns.RR2_FAN_COUNTS.toString();//25
                String col27 = AccountColumns.RR2_GROUP_NAME.toString();//26
                // The nine columns after _id are NOT NULL, so an item with a null value in any of
                // them cannot be stored; SQLiteDatabase.insert reports that as -1 rather than
                // throwing. AUTOINCREMENT means an _id is never handed out twice, even after rows
                // are deleted.
                String cmd = "CREATE TABLE " + TABLE_NAME +
                        " (" +
                        col1 + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                        col2 + " INTEGER NOT NULL, " +         //type
                        col3 + " TEXT NOT NULL, " +            //uid
                        col4 + " TEXT NOT NULL, " +            //domainId
                        col5 + " TEXT NOT NULL, " +            //username
                        col6 + " TEXT NOT NULL, " +            //sipAccount
                        col7 + " TEXT NOT NULL, " +            //email
                        col8 + " TEXT NOT NULL, " +            //photo
                        col9 + " TEXT NOT NULL, " +            //publicKey
                        col10 + " INTEGER NOT NULL, " +        //keyValid
                        col11 + " TEXT," +                   //R9Photo
                        col12 + " INTEGER, " +
                        col13 + " TEXT," +
                        col14 + " INTEGER," +
                        col15 + " INTEGER," +
                        col16 + " INTEGER," +
                        col17 + " TEXT," +
                        col18 + " TEXT," +
                        col19 + " TEXT," +
                        col20 + " INTEGER," +
                        col21 + " INTEGER," +
                        col22 + " INTEGER," +
                        col23 + " INTEGER," +
                        col24 + " TEXT," +
                        col25 + " TEXT," +
                        col26 + " INTEGER," +
                        col27 + " TEXT" +
                        ")";
                db.execSQL(cmd);
                rst = true;
            } catch (SQLException e) {
                e.printStackTrace();
                rst = false;
            }
        } else {
            rst = false;
            DebugLog.logError(TAG, "db is null or closed");
        }
        return rst;
    }

    public static synchronized boolean deleteTable(SQLiteDatabase db) {
        DebugLog.logDebug(TAG, "deleteTable()");
        boolean rst = false;
        if (db != null && db.isOpen()) {
            try {
                // IF EXISTS lets the drop succeed when the table is missing, so deleteTable
                // returns true in that case as well.
                String cmd = "DROP TABLE IF EXISTS " + TABLE_NAME;
                db.execSQL(cmd);
                rst = true;
            } catch (SQLException e) {
                e.printStackTrace();
                rst = false;
            }
        } else {
            rst = false;
            DebugLog.logError(TAG, "db is null or closed");
        }
        return rst;
    }

    /**
     * Fills every column except _id. Inserts therefore get a fresh id from the table, and updates
     * through these values never change a row's id.
     */
    private ContentValues toContentValues(final AccountItem item) {
        ContentValues val = new ContentValues();
        val.put(AccountColumns.TYPE_COLUMN.toString(), item.getType());
        val.put(AccountColumns.UID_COLUMN.toString(), item.getUid());
        val.put(AccountColumns.DOMAIN_ID_COLUMN.toString(), item.getDomainId());
        val.put(AccountColumns.USERNAME_COLUMN.toString(), item.getUsername());
        val.put(AccountColumns.SIP_ACCOUNT_COLUMN.toString(), item.getSipAccount());
        val.put(AccountColumns.EMAIL_COLUMN.toString(), item.getEmail());
        val.put(AccountColumns.PHOTO_COLUMN.toString(), item.getPhoto());
        val.put(AccountColumns.PUBLIC_KEY_COLUMN.toString(), item.getPublicKey());
        // The boolean is stored as 1 or 0; cursorToAccountItem treats only the value 1 as true.
        int isKeyValid = item.isKeyValid()? 1 : 0;
        val.put(AccountColumns.KEY_VALID_COLUMN.toString(), isKeyValid);
        val.put(AccountColumns.R9_PHOTO_BIT_MAP_STRING.toString(), item.getPhotoBitmapString());
        val.put(AccountColumns.LAST_LOG_CREATED_TIME.toString(), item.getLastLogCreated());
        val.put(AccountColumns.LAST_LOG_TIMESTAMP_JSON_STRING.toString(), item.getLastLagItemJsonString());
        val.put(AccountColumns.LAST_HISTORY_READ_TIME.toString(), item.getLastHistoryReadTime());
        val.put(AccountColumns.LAST_MSG_RECEIVE_TIME.toString(), item.getLastMsgReceiveTime());
        val.put(AccountColumns.LAST_MISS_CALL_TIME.toString(), item.getmMissCallTime());
        val.put(AccountColumns.APP_PLATFORM.toString(), item.getAppPlatform());
        val.put(AccountColumns.APP_VERSION.toString(), item.getAppVersion());
        val.put(AccountColumns.ALIAS_NAME.toString(), item.getAliasName());
        // These two auto-delete columns are the only ones the variant below leaves out.
        val.put(AccountColumns.NOTE_AUTO_DELETE_MSG.toString(), item.getAutoDeleteMsgTimestamp());
        val.put(AccountColumns.NOTE_AUTO_DELETE_MSG_ENABLE.toString(), item.getAutoDeleteMsgEnable());
        val.put(AccountColumns.R9_SUPPORT_TYPE.toString(), item.getR9SupportType());
        val.put(AccountColumns.ACCOUNT_HEAD_INDEX.toString(), item.getAccountHeadIndex());
        val.put(AccountColumns.RR2_FILE_PATH.toString(), item.getRR2FilePath());
        val.put(AccountColumns.TWITTER_DATA.toString(), item.getTwitterData());
        val.put(AccountColumns.RR2_FAN_COUNTS.toString(), item.getFanCounts());
        val.put(AccountColumns.RR2_GROUP_NAME.toString(), item.getGroupName());
        return val;
    }

    /**
     * Identical to toContentValues except that it omits the auto-delete timestamp and enable
     * columns. An update made with these values therefore keeps whatever auto-delete settings the
     * row already has. Only insertOrUpdateOnlyType uses it.
     */
    private ContentValues toContentValuesWithoutAutoDelete(final AccountItem item) {
        ContentValues val = new ContentValues();
        val.put(AccountColumns.TYPE_COLUMN.toString(), item.getType());
        val.put(AccountColumns.UID_COLUMN.toString(), item.getUid());
        val.put(AccountColumns.DOMAIN_ID_COLUMN.toString(), item.getDomainId());
        val.put(AccountColumns.USERNAME_COLUMN.toString(), item.getUsername());
        val.put(AccountColumns.SIP_ACCOUNT_COLUMN.toString(), item.getSipAccount());
        val.put(AccountColumns.EMAIL_COLUMN.toString(), item.getEmail());
        val.put(AccountColumns.PHOTO_COLUMN.toString(), item.getPhoto());
        val.put(AccountColumns.PUBLIC_KEY_COLUMN.toString(), item.getPublicKey());
        int isKeyValid = item.isKeyValid() ? 1 : 0;
        val.put(AccountColumns.KEY_VALID_COLUMN.toString(), isKeyValid);
        val.put(AccountColumns.R9_PHOTO_BIT_MAP_STRING.toString(), item.getPhotoBitmapString());
        val.put(AccountColumns.LAST_LOG_CREATED_TIME.toString(), item.getLastLogCreated());
        val.put(AccountColumns.LAST_LOG_TIMESTAMP_JSON_STRING.toString(), item.getLastLagItemJsonString());
        val.put(AccountColumns.LAST_HISTORY_READ_TIME.toString(), item.getLastHistoryReadTime());
        val.put(AccountColumns.LAST_MSG_RECEIVE_TIME.toString(), item.getLastMsgReceiveTime());
        val.put(AccountColumns.LAST_MISS_CALL_TIME.toString(), item.getmMissCallTime());
        val.put(AccountColumns.APP_PLATFORM.toString(), item.getAppPlatform());
        val.put(AccountColumns.APP_VERSION.toString(), item.getAppVersion());
        val.put(AccountColumns.ALIAS_NAME.toString(), item.getAliasName());
        val.put(AccountColumns.R9_SUPPORT_TYPE.toString(), item.getR9SupportType());
        val.put(AccountColumns.ACCOUNT_HEAD_INDEX.toString(), item.getAccountHeadIndex());
        val.put(AccountColumns.RR2_FILE_PATH.toString(), item.getRR2FilePath());
        val.put(AccountColumns.TWITTER_DATA.toString(), item.getTwitterData());
        val.put(AccountColumns.RR2_FAN_COUNTS.toString(), item.getFanCounts());
        val.put(AccountColumns.RR2_GROUP_NAME.toString(), item.getGroupName());

        return val;
    }

    /**
     * Maps one row of a query that selects every column. Indices 0 to 17 follow the column order
     * of the CREATE TABLE in createTable, so reordering or inserting columns there shifts every
     * positional read here.
     */
    private AccountItem cursorToAccountItem(final Cursor c) {
        AccountItem item = new AccountItem();
        // Index reads are correct only because every query in this class passes a null projection,
        // which selects all columns in table order.
        item.setId(c.getLong(0));
        item.setType(c.getInt(1));
        item.setUid(c.getString(2));
        item.setDomainId(c.getString(3));
        item.setUsername(c.getString(4));
        item.setSipAccount(c.getString(5));
        item.setEmail(c.getString(6));
        item.setPhoto(c.getString(7));
        item.setPublicKey(c.getString(8));
        // Any stored value other than 1, including 0, comes back as false.
        item.setKeyValid((c.getInt(9) == 1));
        item.setPhotoBitmapString(c.getString(10));
        item.setLastLogCreated(c.getLong(11));
        item.setLastLagItemJsonString(c.getString(12));
        item.setLastHistoryReadTime(c.getLong(13));
        item.setLastMsgReceiveTime(c.getLong(14));
        item.setmMissCallTime(c.getLong(15));
        item.setAppPlatform(c.getString(16));
        item.setAppVersion(c.getString(17));
        // From here on, columns are looked up by name, so their position in the table does not
        // matter for these reads.
        item.setAliasName(c.getString(c.getColumnIndex("alias_name")));
        item.setAutoDeleteMsgTimestamp(c.getLong(c.getColumnIndex("auto_delete_msg_timestamp")));
        item.setAutoDeleteMsgEnable((c.getInt(c.getColumnIndex("auto_delete_msg_enable")) == 1 ));
        item.setR9SupportType(c.getInt(c.getColumnIndex("r9_supporter_type")));
        item.setAccountHeadIndex(c.getInt(c.getColumnIndex("account_head_index")));

        item.setRR2FilePath(c.getString(c.getColumnIndex("rr2_file_path")));
        item.setTwitterData(c.getString(c.getColumnIndex("twitter_data")));
        item.setFanCounts(c.getInt(c.getColumnIndex("rr2_fan_counts")));

        item.setGroupName(c.getString(c.getColumnIndex("v2_group_name")));
        return item;
    }

    /**
     * Returns true when at least one row was removed, and false when nothing matched, the database
     * is unavailable or the delete threw.
     */
    public synchronized boolean deleteByUid(String uid) {
        DebugLog.logInfoFormatIfEnabled(TAG, "delete(): uid = %s", uid);
        if (database == null || !database.isOpen()) {
            DebugLog.logError(TAG, "db is null or closed");
            return false;
        }
        boolean rst = false;
        try {
            String uidColumn = AccountColumns.UID_COLUMN.toString();
            // Rows of type 11 are kept; only deleteAll and deleteTable remove them.
            String where = "type!=11 AND " + uidColumn + "=?";
            // String.valueOf turns a null uid into the text "null", so a null argument matches
            // only a row whose uid is literally that string; the same holds for every uid lookup
            // below.
            rst = (0 < database.delete(TABLE_NAME, where, new String[]{String.valueOf(uid)}));
            DebugLog.logInfoIfEnabled(TAG, "delete(): ret = " + rst);
        } catch (SQLException e) {
            e.printStackTrace();
            rst = false;
        }
        return rst;
    }

    /**
     * Removes every row regardless of type and reports nothing to the caller; an SQLException is
     * only printed.
     */
    public synchronized void deleteAll() {
        DebugLog.logWarn(TAG, "deleteAll()");
        if (database == null || !database.isOpen()) {
            DebugLog.logError(TAG, "db is null or closed");
            return;
        }
        try {
            database.delete(TABLE_NAME, null, null);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Filters on uid alone, so when several rows share a uid, which the insert paths below allow
     * for different types, the row returned is whichever one the query yields first, with no order
     * imposed. It returns null for no match, an unavailable database or an error.
     */
    public synchronized AccountItem getByUid(String uid) {
        if (database == null || !database.isOpen()) {
            DebugLog.logError(TAG, "db is null or closed");
            return null;
        }
        AccountItem item = null;
        Cursor c = null;
        try {
            String uidColumn = AccountColumns.UID_COLUMN.toString();
            String where = uidColumn + "=?";
            c = database.query(TABLE_NAME, null, where, new String[]{String.valueOf(uid)}, null, null, null, null);
            // moveToFirst is false for an empty result, which leaves item as null.
            if (c.moveToFirst()) {
                item = cursorToAccountItem(c);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return item;
    }

    /**
     * Returns null only when the database is unavailable. If there are no rows it returns an empty
     * list, and if an SQLException interrupts the read it returns whatever was collected so far.
     * Unlike getAllByDomainId, this includes rows of type 11.
     */
    public synchronized List getAll() {
        DebugLog.logDebug(TAG, "getAll()");
        if (database == null || !database.isOpen()) {
            DebugLog.logError(TAG, "db is null or closed");
            return null;
        }
        List itemList = new ArrayList();
        Cursor c = null;
        try {
            // NOCASE folds only ASCII letters, so "alice" sorts before "Bob", but non-ASCII
            // letters keep their case-sensitive order.
            String cOrderBy = AccountColumns.USERNAME_COLUMN.toString() + " COLLATE NOCASE ASC";
            c = database.query(TABLE_NAME, null, null, null, null, null, cOrderBy, null);
            while (c.moveToNext()) {
                AccountItem item = cursorToAccountItem(c);
                itemList.add(item);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return itemList;
    }

    /**
     * With bSame true, it returns rows in the given domain; with false, it returns rows in every
     * other domain. Both cases leave out type 11. For example, domainId "d1" with bSame false
     * builds "type!=11 AND domainId!=?" bound to "d1".
     */
    public synchronized List getAllByDomainId(String domainId, boolean bSame) {
        DebugLog.logDebugFormatIfEnabled(TAG, "getAllByDomainId(): domainId = %s, bSame = %b", domainId, bSame);
        if (database == null || !database.isOpen()) {
            DebugLog.logError(TAG, "db is null or closed");
            return null;
        }

        List itemList = new ArrayList();
        Cursor c = null;
        try {
            String domainIdColumn = AccountColumns.DOMAIN_ID_COLUMN.toString();
            String where = "type!=11 AND " + domainIdColumn + ((bSame)? "=?" : "!=?");
            String cOrderBy = AccountColumns.USERNAME_COLUMN.toString() + " COLLATE NOCASE ASC";
            c = database.query(TABLE_NAME, null, where, new String[]{String.valueOf(domainId)}, null, null, cOrderBy, null);
            while (c.moveToNext()) {
                AccountItem item = cursorToAccountItem(c);
                itemList.add(item);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return itemList;
    }

    /**
     * Selects only rows whose type is 10, sorted the same way as getAll. Results, null handling
     * and error handling follow getAll.
     */
    public synchronized List getAllByTypeValid() {
        DebugLog.logDebug(TAG, "getAllByTypeValid()");
        if (database == null || !database.isOpen()) {
            DebugLog.logError(TAG, "db is null or closed");
            return null;
        }

        List itemList = new ArrayList();
        Cursor c = null;
        try {
            String typeColumn = AccountColumns.TYPE_COLUMN.toString();
            // The type value is part of the SQL text rather than a bound argument, since it is a
            // constant.
            String where = typeColumn + "=" + "10";
            String cOrderBy = AccountColumns.USERNAME_COLUMN.toString() + " COLLATE NOCASE ASC";
            c = database.query(TABLE_NAME, null, where, null, null, null, cOrderBy, null);
            while (c.moveToNext()) {
                AccountItem item = cursorToAccountItem(c);
                itemList.add(item);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return itemList;
    }

    /**
     * Inserts without checking for an existing uid, so repeated calls add duplicate rows. The item
     * is returned even when the insert failed, and in that case its id is -1.
     */
    public synchronized AccountItem insertAccount(final AccountItem item) {
        DebugLog.logDebug(TAG, "insert()");
        // The whole item is serialized to JSON for the log before the null and database checks
        // run.
        DebugLog.logDebug(TAG, "insert(), item = " + (new Gson()).toJson(item) );
        if (database == null || !database.isOpen()) {
            DebugLog.logError(TAG, "db is null or closed");
            return null;
        }
        if (item == null) {
            DebugLog.logError(TAG, "item should not be null");
            return null;
        }

        try {
            long _id = database.insert(TABLE_NAME, null, toContentValues(item));
            // The new row id is written back into the caller's item object, so later updateById
            // calls can address this row.
            item.setId(_id);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return item;
    }

    /**
     * Inserts only when no row with this uid has type filterType, and returns null when such a row
     * exists. For example, with filterType 0 and uid "u1", an existing row of type 10 for "u1"
     * does not block the insert, so "u1" ends up with two rows.
     */
    public synchronized AccountItem insertOnlyType(final AccountItem item, final int filterType) {
        DebugLog.logDebug(TAG, "insertOnlyType()");
        if (database == null || !database.isOpen()) {
            DebugLog.logError(TAG, "db is null or closed");
            return null;
        }
        if (item == null) {
            DebugLog.logError(TAG, "item should not be null");
            return null;
        }

        try {
            String typeColumn = AccountColumns.TYPE_COLUMN.toString();
            String uidColumn = AccountColumns.UID_COLUMN.toString();
            // filterType goes into the SQL as an integer literal, while the uid is bound as an
            // argument.
            String where = typeColumn + "=" + (filterType) + " AND " + uidColumn + "=?";
            Cursor cursor = database.query(TABLE_NAME, null, where, new String[]{String.valueOf(item.getUid())}, null, null, null, null);
            if (cursor.getCount() <= 0) {
                long _id = database.insert(TABLE_NAME, null, toContentValues(item));
                item.setId(_id);
            } else {
                return null;
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return item;
    }

    /*
     * Updates the rows with the item's uid; if none was updated, inserts the item
     * unless a row with this uid and a type other than 11 already exists.
     */
    public synchronized boolean insertOrUpdate(final AccountItem item) {
        DebugLog.logDebug(TAG, "insertOrUpdate()");
        if (database == null || !database.isOpen()) {
            DebugLog.logError(TAG, "db is null or closed");
            return false;
        }
        if (item == null) {
            DebugLog.logError(TAG, "item should not be null");
            return false;
        }

        boolean rst = false;
        try {
            String uidColumn = AccountColumns.UID_COLUMN.toString();
            String where = uidColumn + "=?";
            // This update matches every row with the uid, type 11 rows included, and overwrites
            // the auto-delete columns as well.
            rst = (0 < database.update(TABLE_NAME, toContentValues(item), where, new String[]{String.valueOf(item.getUid())}));
            DebugLog.logDebugIfEnabled(TAG, "insertOrUpdate: ret = " + rst);
        } catch (SQLException e) {
            e.printStackTrace();
            rst = false;
        }

        boolean insert = true;

        // If no row was updated, no row carried this uid unless the update threw, so the type
        // check in insertWithoutType normally finds nothing and the item is inserted.
        if (!rst) {
            insert = insertWithoutType(item, 11) != null;
        }

        // The result is true when the update changed rows, or else when insertWithoutType returned
        // the item.
        if (!rst) {
            rst = insert;
        }
        return rst;
    }

    /**
     * Writes a batch inside one transaction so that all items are committed together. The nested
     * calls are synchronized on the same DAO and use the same database, so the lock is re-entered
     * and their writes join this transaction.
     */
    public synchronized void insertOrUpdateByUidOnlyType(final List itemList, int filterType) {
        DebugLog.logDebug(TAG, "insertOrUpdateByUidOnlyType()");

        if (database == null || !database.isOpen()) {
            DebugLog.logError(TAG, "insertOrUpdateByUidOnlyType: db is null or closed");
            return;
        }

        if (itemList == null) {
            DebugLog.logError(TAG, "insertOrUpdateByUidOnlyType: itemList should not be null");
            return;
        }
        // An empty list does nothing beyond a debug log and opens no transaction.
        if (0 < itemList.size()) {
            DebugLog.logDebugFormat(TAG, "insertOrUpdateByUidOnlyType: count = %d", itemList.size());
            try {
                AccountItem item;
                database.beginTransaction();
                int count = itemList.size();

                for (int i = 0; i < count; ++i) {
                    // Each element must be an AccountItem; anything else throws
                    // ClassCastException, which this catch does not handle.
                    item = (AccountItem) (itemList.get(i));
                    // Items with a group name are written to all rows with their uid; updateByUid
                    // falls back to an insert unless a type 0 row exists. The rest touch only rows
                    // of filterType.
                    if(!TextUtils.isEmpty(item.getGroupName())){
                        updateByUid(item);
                    }else{
                        insertOrUpdateOnlyType(item, filterType);
                    }
                }
                // Marking the transaction successful before ending it is what makes endTransaction
                // commit rather than roll back.
                database.setTransactionSuccessful();
                database.endTransaction();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        } else {
            DebugLog.logDebug(TAG, "insertOrUpdateByUidOnlyType: itemList is empty");
        }
    }

    /**
     * Updates rows with this uid and filterType without touching their auto-delete columns. If
     * none was updated, it inserts the item with all columns through insertOnlyType.
     */
    public synchronized boolean insertOrUpdateOnlyType(final AccountItem item, final int filterType) {
        boolean rst = false;
        if (database == null || !database.isOpen()) {
            DebugLog.logError(TAG, "db is null or closed");
            return false;
        }

        if (item == null) {
            DebugLog.logError(TAG, "item should not be null");
            return false;
        }

        try {
            String typeColumn = AccountColumns.TYPE_COLUMN.toString();
            String uidColumn = AccountColumns.UID_COLUMN.toString();
            // The same where clause and arguments serve both the query and the update, so the
            // update can only touch rows the query counted.
            String where = typeColumn + "=" + (filterType) + " AND " + uidColumn + "=?";
            String[] whereArgs = new String[]{String.valueOf(item.getUid())};

            Cursor cursor = database.query(TABLE_NAME, null, where, whereArgs, null, null, null, null);
            // The update is attempted only when a row of filterType with this uid exists.
            // Otherwise rst stays false and control falls through to the insert below.
            if (cursor.getCount() > 0) {
                rst = 0 < database.update(TABLE_NAME, toContentValuesWithoutAutoDelete(item), where, whereArgs);
            }

            if (rst) {
                DebugLog.logDebugFormatIfEnabled(TAG, "insertOrUpdateByUidOnlyType: updated = %s, sup = %d, type = %d", item.getUsername(), item.getR9SupportType(), item.getType());
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }

        if (!rst) {
            DebugLog.logDebugFormatIfEnabled(TAG, "insertOrUpdateByUidOnlyType: insertOnlyType = %s, sup = %d, type = %d", item.getUsername(), item.getR9SupportType(), item.getType());
            // If the update threw after a matching row was found, insertOnlyType sees that row
            // and declines, so the method returns false.
            rst = insertOnlyType(item, filterType) != null;
        }
        return rst;
    }

    /**
     * The inverse of insertOnlyType: inserts unless a row with this uid has a type other than
     * filterType. Rows of filterType alone never block, so another row with the same uid can be
     * added beside them.
     */
    public synchronized AccountItem insertWithoutType(final AccountItem item, final int filterType) {
        DebugLog.logDebug(TAG, "insertWithOutType()");
        if (database == null || !database.isOpen()) {
            DebugLog.logError(TAG, "db is null or closed");
            return null;
        }
        if (item == null) {
            DebugLog.logError(TAG, "item should not be null");
            return null;
        }

        try {
            String typeColumn = AccountColumns.TYPE_COLUMN.toString();
            String uidColumn = AccountColumns.UID_COLUMN.toString();
            // For example, with filterType 11, rows of type 11 for the uid are not counted, so the
            // item is inserted; a single row of type 0 for the uid is counted and stops the
            // insert.
            String where = typeColumn + "!=" + (filterType) + " AND " + uidColumn + "=?";
            Cursor cursor = database.query(TABLE_NAME, null, where, new String[]{String.valueOf(item.getUid())}, null, null, null, null);
            if (cursor.getCount() <= 0) {
                long _id = database.insert(TABLE_NAME, null, toContentValues(item));
                DebugLog.logDebugFormatIfEnabled(TAG, "insertWithOutType: insert = %s, %d", item.getUsername(), item.getR9SupportType());
                // Returns the item with its id set, and that id is -1 when SQLite refused the row.
                item.setId(_id);
            } else {
                DebugLog.logDebugIfEnabled(TAG, "insertWithOutType: not insert");
                return null;
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return item;
    }

    /**
     * Unlike updateByUid, this never inserts; it returns false when no row has the uid.
     */
    public synchronized boolean update(final AccountItem item) {
        DebugLog.logDebug(TAG, "update()");
        if (database == null || !database.isOpen()) {
            DebugLog.logError(TAG, "db is null or closed");
            return false;
        }

        if (item == null) {
            DebugLog.logError(TAG, "item should not be null");
            return false;
        }

        boolean rst = false;
        try {
            String uidColumn = AccountColumns.UID_COLUMN.toString();
            String where = uidColumn + "=?";
            // Writes all columns, auto-delete settings included, to every row carrying the uid,
            // whatever its type.
            rst = (0 < database.update(TABLE_NAME, toContentValues(item), where, new String[]{String.valueOf(item.getUid())}));
        } catch (SQLException e) {
            e.printStackTrace();
            rst = false;
        }
        return rst;
    }

    /**
     * Addresses exactly one row by its primary key, so the item's id must come from an earlier
     * read or insert. An id of 0 or -1 matches nothing, because AUTOINCREMENT ids start at 1, and
     * the method then returns false.
     */
    public synchronized boolean updateById(final AccountItem item) {
        DebugLog.logDebug(TAG, "update()");
        if (database == null || !database.isOpen()) {
            DebugLog.logError(TAG, "db is null or closed");
            return false;
        }

        if (item == null) {
            DebugLog.logError(TAG, "item should not be null");
            return false;
        }

        boolean rst = false;
        try {
            String idColumn = AccountColumns.ID_COLUMN.toString();
            // The id is a long, so it is concatenated as a number instead of being bound as an
            // argument.
            String where = idColumn + "=" + item.getId();
            rst = (0 < database.update(TABLE_NAME, toContentValues(item), where, null));
        } catch (SQLException e) {
            e.printStackTrace();
            rst = false;
        }
        return rst;
    }

    public synchronized boolean updateByUid(final AccountItem item) {
        DebugLog.logDebug(TAG, "updateByUid()");
        if (database == null || !database.isOpen()) {
            DebugLog.logError(TAG, "db is null or closed");
            return false;
        }
        if (item == null) {
            DebugLog.logError(TAG, "item should not be null");
            return false;
        }
        DebugLog.logDebugIfEnabled(TAG, "updateByUid item = " + (new Gson()).toJson(item) );
        boolean rst = false;
        try {
            String uidColumn = AccountColumns.UID_COLUMN.toString();
            String where = uidColumn + "=?";
            // Like update, this writes all columns to every row with the uid, whatever its type.
            rst = (0 < database.update(TABLE_NAME, toContentValues(item), where, new String[]{String.valueOf(item.getUid())}));
        } catch (SQLException e) {
            e.printStackTrace();
            rst = false;
        }

        boolean insertOK = true;
        if (!rst) {
            // If no row was updated, it falls back to insertOnlyType with type 0, which inserts
            // unless a type 0 row already holds this uid.
            insertOK = (insertOnlyType(item, 0) != null)? true : false;
        }
        if (!rst) {
            // The final result is true when rows were updated, or else when the fallback insert
            // returned the item.
            rst = insertOK;
        }
        return rst;
    }
}
