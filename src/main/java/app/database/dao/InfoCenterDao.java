/*
 * Keeps R2BoxAuthItem records in the r2_info_center_history SQLite table. Lookups use the uuid,
 * and direct updates use the autoincrement _id. The layout matches GroupDao: static createTable
 * and dropTable for a given database, one shared handle from RubyDatabaseHelper, and mappers that
 * work by fixed column position. Writes by uuid go through updateByUuid, which falls back to
 * insert when no row changes; insertOnly runs that path for a whole list inside one transaction.
 */
package app.database.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import app.util.DebugLog;

import bramevio.trueme.database.model.R2BoxAuthItem;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

public class InfoCenterDao {

    private static final String TAG = "InfoCenterDAO";

    private SQLiteDatabase database;

    public InfoCenterDao(Context context) {
        DebugLog.logInfo(TAG, "R2BoxTransactionDAO(): getDatabase");
        database = RubyDatabaseHelper.getDatabase(context);
    }

    /**
     * The statement has no IF NOT EXISTS, so a second call throws and returns false. The eleven
     * columns, from _id at 0 to extra at 10, set the positions cursorToItem reads.
     */
    public synchronized static boolean createTable(SQLiteDatabase db) {
        DebugLog.logDebug(TAG, "createTable()");
        if (db != null && db.isOpen()) {
            boolean ret = false;
            try {
                db.execSQL(
                    "CREATE TABLE r2_info_center_history (" +
                        "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                        "createdAt INTEGER NOT NULL, " +
                        "uuid TEXT NOT NULL, " +
                        "receiver_email TEXT, " +
                        "sender_email TEXT NOT NULL, " +
                        "status TEXT NOT NULL, " +
                        "expiredAt INTEGER NOT NULL, " +
                        "role TEXT NOT NULL, " +
                        "updateAt INTEGER, " +
                        "service_type TEXT NOT NULL, " +
                        "extra TEXT" +
                    ")"
                );
                ret = true;
            } catch (SQLException e) {
                e.printStackTrace();
            }
            return ret;
        } else {
            DebugLog.logError(TAG,"db is null or closed");
            return false;
        }
    }

    public synchronized static boolean dropTable(SQLiteDatabase db) {
        DebugLog.logDebug(TAG,"deleteTable()");
        if (db != null && db.isOpen()) {
            boolean ret = false;
            try {
                db.execSQL("DROP TABLE IF EXISTS r2_info_center_history");
                ret = true;
            } catch (SQLException e) {
                e.printStackTrace();
            }
            return ret;
        } else {
            DebugLog.logError(TAG,"db is null or closed");
            return false;
        }
    }

    /**
     * _id is not written, so an update keeps the row's key and an insert gets a new one.
     */
    private ContentValues toContentValues(R2BoxAuthItem item) {
        ContentValues values = new ContentValues();
        values.put("createdAt", item.getCreatedAt());
        values.put("uuid", item.getUuid());
        values.put("receiver_email", item.getReceiverEMail());
        values.put("sender_email", item.getSenderEMail());
        values.put("status", item.getStatus());
        values.put("expiredAt", item.getExpiredAt());
        values.put("role", item.getRole());
        values.put("updateAt", item.getUpdatedAt());
        values.put("service_type", item.getServiceType());
        values.put("extra", item.getExtra());
        return values;
    }

    /**
     * Reads columns by position in createTable order. The three time fields use getInt, so they
     * round-trip only within the int range.
     */
    private R2BoxAuthItem cursorToItem(Cursor cursor) {
        R2BoxAuthItem item = new R2BoxAuthItem();
        item.setId(cursor.getLong(0));
        item.setCreatedAt(cursor.getInt(1));
        item.setUUId(cursor.getString(2));
        item.setReceiverEMail(cursor.getString(3));
        item.setSenderEMail(cursor.getString(4));
        item.setStatus(cursor.getString(5));
        item.setExpiredAt(cursor.getInt(6));
        item.setRole(cursor.getString(7));
        item.setUpdateAt(cursor.getInt(8));
        item.setServiceType(cursor.getString(9));
        item.setExtra(cursor.getString(10));
        return item;
    }

    /**
     * Returns all rows with the smallest createdAt first. An empty table gives an empty list, and
     * a query error gives the rows read before it.
     */
    public synchronized List getAll() {
        DebugLog.logDebug(TAG,"getAll()");
        if (database != null && database.isOpen()) {
            List itemList = new ArrayList();
            Cursor cursor = null;
            try {
                cursor = database.query("r2_info_center_history", null, null, null, null, null, "createdAt ASC", null);
                while (cursor.moveToNext()) {
                    itemList.add(cursorToItem(cursor));
                }
            } catch (SQLException e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            return itemList;
        } else {
            DebugLog.logError(TAG,"db is null or closed");
            return null;
        }
    }

    /**
     * When several rows share a uuid, the createdAt DESC order makes this return the one with the
     * largest createdAt. Null means no match, a caught error, or a closed database.
     */
    public synchronized R2BoxAuthItem getByUuid(String uuid) {
        if (database != null && database.isOpen()) {
            R2BoxAuthItem authItem = null;
            Cursor cursor = null;
            try {
                String where = "uuid=?";
                String[] whereArgs = {String.valueOf(uuid)};
                cursor = database.query("r2_info_center_history", null, where, whereArgs, null, null, "createdAt DESC", null);
                if (cursor.moveToFirst()) {
                    authItem = cursorToItem(cursor);
                }
            } catch (SQLException e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            return authItem;
        } else {
            DebugLog.logError(TAG,"db is null or closed");
            return null;
        }
    }

    /**
     * Rewrites every row with a matching uuid; the getByUuid call only decides whether to log.
     * When nothing changes or the update throws, the item is inserted. insert returns the item
     * whenever the database is open, so that path yields true.
     */
    public synchronized boolean updateByUuid(R2BoxAuthItem item) {
        if (database != null && database.isOpen()) {
            if (item == null) {
                DebugLog.logError(TAG,"item should not be null");
                return false;
            }
            boolean result = false;
            try {
                R2BoxAuthItem tempAuthItem = getByUuid(item.getUuid());
                if (tempAuthItem != null) {
                    DebugLog.logDebugIfEnabled(TAG, "hadUUID: UUID = " + item.getUuid());
                }
                String where = "uuid=?";
                String[] whereArgs = {String.valueOf(item.getUuid())};
                int affectedRows = database.update("r2_info_center_history", toContentValues(item), where, whereArgs);
                if (affectedRows > 0) {
                    result = true;
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }

            //如果更新失敗，自動新增一筆
            if (!result) {
                result = insert(item) != null;
            }

            return result;
        } else {
            DebugLog.logError(TAG,"db is null or closed");
            return false;
        }
    }

    /**
     * Returns the same item with its id taken from SQLiteDatabase.insert, which gives -1 if the
     * row was not written. A caught exception leaves the old id in place. A null item gives null.
     */
    public synchronized R2BoxAuthItem insert(R2BoxAuthItem item) {
        DebugLog.logDebug(TAG,"insert()");
        if (database != null && database.isOpen()) {
            if (item == null) {
                DebugLog.logError(TAG,"item should not be null");
                return null;
            }
            try {
                item.setId(database.insert("r2_info_center_history", null, toContentValues(item)));
            } catch (SQLException e) {
                e.printStackTrace();
            }
            return item;
        } else {
            DebugLog.logError(TAG,"db is null or closed");
            return null;
        }
    }

    /**
     * Runs updateByUuid for each item inside one transaction and returns only the last item's
     * result. updateByUuid already inserts when nothing matched, and insert is tried once more if
     * the result is still false. A null list, an empty list, and an exception from the transaction
     * calls all give false.
     */
    public synchronized boolean insertOnly(List itemList) {
        DebugLog.logDebug(TAG,"insertOnly()");
        if (database != null && database.isOpen()) {
            if (itemList == null) {
                DebugLog.logError(TAG,"insertOnly: itemList should not be null");
                return false;
            } else if (itemList.size() > 0) {
                DebugLog.logDebugFormat(TAG,"insertOnly: count = %d", itemList.size());
                try {
                    database.beginTransaction();
                    boolean result = false;
                    for (int i = 0, size = itemList.size(); i < size; i++) {
                        R2BoxAuthItem item = (R2BoxAuthItem) itemList.get(i);
                        try {
                            result = updateByUuid(item);
                            if (!result) {
                                result = insert(item) != null;
                            }
                        } catch (SQLException e) {
                            e.printStackTrace();
                        }
                    }
                    database.setTransactionSuccessful();
                    database.endTransaction();
                    return result;
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            } else {
                DebugLog.logDebug(TAG,"insertOrUpdate: itemList is empty");
            }
            return false;
        } else {
            DebugLog.logError(TAG,"insertOnly: db is null or closed");
            return false;
        }
    }

    /**
     * Updates by primary key, with the numeric id written into the where clause. An id that
     * matches no row, such as -1 after a failed insert, returns false. Unlike updateByUuid, there
     * is no insert fallback.
     */
    public synchronized boolean update(R2BoxAuthItem item) {
        DebugLog.logDebug(TAG,"update()");
        DebugLog.logDebugIfEnabled(TAG, "update(), item = " + new Gson().toJson(item));
        if (database != null && database.isOpen()) {
            if (item == null) {
                DebugLog.logError(TAG,"item should not be null");
                return false;
            }
            boolean result = false;
            try {
                String where = "_id=" + item.getId();
                int affectedRows = database.update("r2_info_center_history", toContentValues(item), where, null);
                if (affectedRows > 0) {
                    result = true;
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
            return result;
        } else {
            DebugLog.logError(TAG,"db is null or closed");
            return false;
        }
    }

}
