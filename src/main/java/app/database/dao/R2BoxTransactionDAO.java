/*
 * Stores transfer-history records in the SQLite table r2_box_transaction_history and maps its rows
 * to and from R2BoxTransactionItem objects. Static methods create, extend and drop the table on a
 * database handle passed in by the caller. Instance methods use the handle fetched once in the
 * constructor and go through toContentValues for writes and toItem for reads. insertOrUpdate
 * updates by uId and falls back to insert, and insertOnly runs that path for a whole list inside
 * one transaction. Each method catches SQLException, logs it and returns null or false rather than
 * throwing.
 */
package app.database.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import app.util.DebugLog;

import bramevio.trueme.database.model.R2BoxTransactionItem;

import java.util.ArrayList;
import java.util.List;

public class R2BoxTransactionDAO {
    /**
     * Set only in the constructor; each instance method checks it is non-null and open before use,
     * so a closed handle makes the calls return null or false.
     */
    private SQLiteDatabase db;

    public R2BoxTransactionDAO(Context context) {
        DebugLog.logInfo("R2BoxTransactionDAO", "R2BoxTransactionDAO(): getDatabase");
        this.db = RubyDatabaseHelper.getDatabase(context);
    }

    /**
     * Reads columns by position, relying on a null projection returning them in table order: _id,
     * createdAt, items, receiverEMail, senderEMail, status, transactionID, type, updateAt, uId,
     * extra, transaction_type. On a table extended by ALTER, indices 10 and 11 line up only if
     * extra was added before transaction_type.
     */
    private R2BoxTransactionItem toItem(Cursor c) {
        R2BoxTransactionItem item = new R2BoxTransactionItem();
        item.setId(c.getLong(0));
        item.setCreatedAt(c.getLong(1));
        item.setItems(c.getString(2));
        item.setReceiverEMail(c.getString(3));
        item.setSenderEMail(c.getString(4));
        item.setStatus(c.getString(5));
        item.setTransactionId(c.getString(6));
        item.setType(c.getString(7));
        item.setUpdateAt(c.getLong(8));
        item.setUId(c.getString(9));
        item.setExtra(c.getString(10));
        item.setTransactionType(c.getString(11));
        return item;
    }

    /**
     * _id is left out so SQLite assigns it on insert and an update never rewrites it.
     */
    private ContentValues toContentValues(R2BoxTransactionItem item) {
        ContentValues values = new ContentValues();
        values.put("createdAt", Long.valueOf(item.getCreatedAt()));
        values.put("items", item.getItems());
        values.put("receiverEMail", item.getReceiverEMail());
        values.put("senderEMail", item.getSenderEMail());
        values.put("status", item.getStatus());
        values.put("transactionID", item.getTransactionID());
        values.put("type", item.getType());
        values.put("updateAt", Long.valueOf(item.getUpdatedAt()));
        values.put("uId", item.getUId());
        values.put("extra", item.getExtra());
        values.put("transaction_type", item.getTransactionType());
        return values;
    }

    /**
     * CREATE TABLE has no IF NOT EXISTS, so running it against an existing table throws, which is
     * caught and gives false. Rows need non-null createdAt, senderEMail, status, transactionID,
     * type and uId.
     */
    public static synchronized boolean createTable(SQLiteDatabase db) {
        boolean success;
        success = false;
        DebugLog.logDebug("R2BoxTransactionDAO", "createTable()");
        if (db == null || !db.isOpen()) {
            DebugLog.logError("R2BoxTransactionDAO", "db is null or closed");
        } else {
            try {
                db.execSQL("CREATE TABLE r2_box_transaction_history (_id INTEGER PRIMARY KEY AUTOINCREMENT, createdAt INTEGER NOT NULL, items TEXT, receiverEMail TEXT, senderEMail TEXT NOT NULL, status TEXT NOT NULL, transactionID TEXT NOT NULL, type TEXT NOT NULL, updateAt INTEGER, uId TEXT NOT NULL, extra TEXT, transaction_type TEXT)");
                success = true;
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        return success;
    }

    /**
     * SQLite rejects adding a column that already exists, so a repeat call returns false instead
     * of failing.
     */
    public static synchronized boolean addExtraColumn(SQLiteDatabase db) {
        boolean success;
        success = false;
        if (db == null || !db.isOpen()) {
            DebugLog.logError("R2BoxTransactionDAO", "addExtraToTable: db is null or closed");
        } else {
            DebugLog.logDebug("R2BoxTransactionDAO", "addExtraToTable()");
            try {
                db.execSQL("ALTER TABLE r2_box_transaction_history ADD COLUMN extra TEXT");
                success = true;
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        return success;
    }

    /**
     * Like addExtraColumn, a second call finds the column present and returns false.
     */
    public static synchronized boolean addTransactionTypeColumn(SQLiteDatabase db) {
        boolean success;
        success = false;
        if (db == null || !db.isOpen()) {
            DebugLog.logError("R2BoxTransactionDAO", "addTransactionTypeToTable: db is null or closed");
        } else {
            DebugLog.logDebug("R2BoxTransactionDAO", "addTransactionTypeToTable()");
            try {
                db.execSQL("ALTER TABLE r2_box_transaction_history ADD COLUMN transaction_type TEXT");
                success = true;
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        return success;
    }

    public static synchronized boolean dropTable(SQLiteDatabase db) {
        boolean success;
        success = false;
        DebugLog.logDebug("R2BoxTransactionDAO", "deleteTable()");
        if (db == null || !db.isOpen()) {
            DebugLog.logError("R2BoxTransactionDAO", "db is null or closed");
        } else {
            try {
                // IF EXISTS makes dropping a missing table succeed, so this returns true on any
                // open database.
                db.execSQL("DROP TABLE IF EXISTS r2_box_transaction_history");
                success = true;
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        return success;
    }

    /**
     * Returns the same object it was given, with its id set to the new row id.
     * SQLiteDatabase.insert reports a failed insert as -1 rather than throwing, so the item can
     * come back non-null with id -1.
     */
    public synchronized R2BoxTransactionItem insert(R2BoxTransactionItem item) {
        R2BoxTransactionItem insertedItem = null;
        synchronized (this) {
            DebugLog.logDebug("R2BoxTransactionDAO", "insert()");
            if (this.db == null || !this.db.isOpen()) {
                DebugLog.logError("R2BoxTransactionDAO", "db is null or closed");
            } else if (item == null) {
                DebugLog.logError("R2BoxTransactionDAO", "item should not be null");
            } else {
                try {
                    insertedItem = item;
                    insertedItem.setId(this.db.insert("r2_box_transaction_history", null, toContentValues(item)));
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        }
        return insertedItem;
    }

    public synchronized R2BoxTransactionItem getByUId(String uId) {
        Cursor c;
        R2BoxTransactionItem item;
        item = null;
        if (this.db == null || !this.db.isOpen()) {
            DebugLog.logError("R2BoxTransactionDAO", "db is null or closed");
        } else {
            c = null;
            try {
                String whereClause = "uId=?";
                // String.valueOf turns a null uId into the text "null", so the query then matches
                // rows storing that literal text.
                c = this.db.query("r2_box_transaction_history", null, whereClause, new String[]{String.valueOf(uId)}, null, null, "createdAt DESC", null);
                // The newest row by createdAt wins when several share a uId; no match leaves item
                // null.
                if (c.moveToFirst()) {
                    item = toItem(c);
                }
            } catch (SQLException e) {
                e.printStackTrace();
            } finally {
                if (c != null) {
                    c.close();
                }
            }
        }
        return item;
    }

    /**
     * Returns null only when the database is unusable; otherwise a list, empty if the table has no
     * rows, ordered oldest first.
     */
    public synchronized List getAll() {
        List list;
        Cursor c;
        list = null;
        synchronized (this) {
            DebugLog.logDebug("R2BoxTransactionDAO", "getAll()");
            if (this.db == null || !this.db.isOpen()) {
                DebugLog.logError("R2BoxTransactionDAO", "db is null or closed");
            } else {
                list = new ArrayList();
                c = null;
                try {
                    c = this.db.query("r2_box_transaction_history", null, null, null, null, null, "createdAt ASC", null);
                    while (c.moveToNext()) {
                        list.add(toItem(c));
                    }
                } catch (SQLException e) {
                    e.printStackTrace();
                } finally {
                    if (c != null) {
                        c.close();
                    }
                }
            }
        }
        return list;
    }

    public synchronized boolean insertOrUpdate(R2BoxTransactionItem item) {
        boolean success;
        success = false;
        if (this.db == null || !this.db.isOpen()) {
            DebugLog.logError("R2BoxTransactionDAO", "db is null or closed");
        } else if (item == null) {
            DebugLog.logError("R2BoxTransactionDAO", "item should not be null");
        } else {
            try {
                // This lookup only feeds the log; whether the row exists is decided by the update
                // count below.
                if (getByUId(item.getUId()) != null) {
                    DebugLog.logDebugIfEnabled("R2BoxTransactionDAO", "hadUID: uId = " + item.getUId());
                }
                String whereClause = "uId=?";
                // Rewrites every column on all rows with this uId, so two rows with uId "a" both
                // get the new values and success becomes true.
                if (this.db.update("r2_box_transaction_history", toContentValues(item), whereClause, new String[]{String.valueOf(item.getUId())}) > 0) {
                    success = true;
                }
                DebugLog.logDebugIfEnabled("R2BoxTransactionDAO", "hadUID: update = " + success);
            } catch (SQLException e) {
                e.printStackTrace();
            }
            // Zero rows updated means no row had this uId, so the item is inserted; insert returns
            // the non-null item for any non-null item on an open database.
            if (!success) {
                success = insert(item) != null;
            }
        }
        return success;
    }

    /**
     * Returns false for a null or empty list; otherwise the result reflects only the last item, so
     * for three items where the second fails and the third succeeds it returns true.
     */
    public synchronized boolean insertOnly(List<R2BoxTransactionItem> itemList) {
        boolean success = false;
        synchronized (this) {
            DebugLog.logDebug("R2BoxTransactionDAO", "insertOnly()");
            if (this.db == null || !this.db.isOpen()) {
                DebugLog.logError("R2BoxTransactionDAO", "insertOnly: db is null or closed");
            } else if (itemList == null) {
                DebugLog.logError("R2BoxTransactionDAO", "insertOnly: itemList should not be null");
            } else if (itemList.size() > 0) {
                DebugLog.logDebugFormat("R2BoxTransactionDAO", "insertOnly: count = %d", Integer.valueOf(itemList.size()));
                try {
                    // The calls below run on the same thread and handle, so their writes join this
                    // transaction and are committed together.
                    this.db.beginTransaction();
                    int count = itemList.size();
                    boolean lastItemSuccess = false;
                    for (int i = 0; i < count; i++) {
                        R2BoxTransactionItem item = itemList.get(i);
                        try {
                            // Synchronized methods can be re-entered by the thread already holding
                            // the lock, so calling insertOrUpdate here does not block.
                            lastItemSuccess = insertOrUpdate(item);
                            if (!lastItemSuccess) {
                                lastItemSuccess = insert(item) != null;
                            }
                        } catch (SQLException e) {
                            e.printStackTrace();
                        }
                    }
                    // Marking success before endTransaction commits every write made in the loop,
                    // including ones whose own call returned false.
                    this.db.setTransactionSuccessful();
                    this.db.endTransaction();
                    success = lastItemSuccess;
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            } else {
                DebugLog.logDebug("R2BoxTransactionDAO", "insertOrUpdate: itemList is empty");
            }
        }
        return success;
    }
}
