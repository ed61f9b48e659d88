/*
 * Stores credit transfer records in the SQLite table r9_ttoken_transfer_history and maps its rows
 * to and from CreditItem. The static methods take an open database and create, drop or widen the
 * table. The instance methods use the handle fetched once in the constructor to query, insert,
 * update and delete rows. Writes go through toContentValues and reads through cursorToItem, so the
 * column names and positions in createTable, those two helpers and the ALTER methods must stay in
 * step. Each public method checks that the database is non-null and open, then catches and prints
 * SQLExceptions instead of throwing; instance methods lock the DAO and static ones lock the class.
 */
package app.database.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import app.util.DebugLog;

import bramevio.trueme.database.model.CreditItem;

import java.util.ArrayList;
import java.util.List;

public class CreditDao {
    // Database fields
    private SQLiteDatabase database;

    /**
     * Fetches the handle once. If it is null, or is closed later, every instance method logs an
     * error and returns its empty result: null, false, or no change.
     */
    public CreditDao(Context context) {
        DebugLog.logInfo("CreditDAO", "LogDAO(): getDatabase");
        this.database = RubyDatabaseHelper.getDatabase(context);
    }

    /**
     * Returns true only if the ALTER ran. If the table already has a comment column, SQLite
     * rejects the duplicate name, and the caught SQLException gives false.
     */
    public synchronized static boolean addCommentColumn(SQLiteDatabase db) {
        boolean success = false;
        if ((db == null) || (!db.isOpen())) {
            DebugLog.logError("CreditDAO", "addCommentToTable: db is null or closed");
        } else {
            DebugLog.logDebug("CreditDAO", "addCommentToTable()");
            try {
                db.execSQL("ALTER TABLE r9_ttoken_transfer_history ADD COLUMN comment TEXT");
                success = true;
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        return success;
    }

    /**
     * Follows the same pattern as addCommentColumn for extra: it returns false when db is null or
     * closed, or when the ALTER fails, for example because the column already exists.
     */
    public synchronized static boolean addExtraColumn(SQLiteDatabase db) {
        boolean success = false;
        if ((db == null) || (!db.isOpen())) {
            DebugLog.logError("CreditDAO", "addExtraToTable: db is null or closed");
        } else {
            DebugLog.logDebug("CreditDAO", "addExtraToTable()");
            try {
                db.execSQL("ALTER TABLE r9_ttoken_transfer_history ADD COLUMN extra TEXT");
                success = true;
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        return success;
    }

    /**
     * Builds 20 columns, _id plus 19 data columns, in the order cursorToItem reads them. There is
     * no IF NOT EXISTS, so calling this on an existing table throws inside execSQL and returns
     * false.
     */
    public synchronized static boolean createTable(SQLiteDatabase db) {
        boolean success = false;
        DebugLog.logDebug("CreditDAO", "createTable()");
        if ((db == null) || (!db.isOpen())) {
            DebugLog.logError("CreditDAO", "db is null or closed");
        } else {
            try {
                db.execSQL("CREATE TABLE r9_ttoken_transfer_history (_id INTEGER PRIMARY KEY AUTOINCREMENT, qrcodeID TEXT, senderID TEXT NOT NULL, senderToken TEXT, senderEMail TEXT NOT NULL, credits REAL NOT NULL, type TEXT NOT NULL, status TEXT NOT NULL, createdAt INTEGER NOT NULL, transferExpiry INTEGER NOT NULL, senderExpiredAt INTEGER NOT NULL, senderCredits INTEGER, updateAt INTEGER, receiverID TEXT, receiverToken TEXT, receiverEMail TEXT, receiverExpiredAt INTEGER, receiverCredits INTEGER, extra TEXT, comment TEXT)");
                success = true;
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        return success;
    }

    /**
     * Because of IF EXISTS, dropping a missing table still succeeds. A true result means the
     * statement ran, not that a table was removed.
     */
    public synchronized static boolean deleteTable(SQLiteDatabase db) {
        boolean success = false;
        DebugLog.logDebug("CreditDAO", "deleteTable()");
        if ((db == null) || (!db.isOpen())) {
            DebugLog.logError("CreditDAO", "db is null or closed");
        } else {
            try {
                db.execSQL("DROP TABLE IF EXISTS r9_ttoken_transfer_history");
                success = true;
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        return success;
    }

    /**
     * Leaves out _id, so an insert gets a fresh AUTOINCREMENT id and an update never rewrites a
     * row's id. Numeric fields are always boxed into non-null values. senderID, senderEMail, type
     * and status are NOT NULL in the schema, so a null getter result there makes the write fail.
     */
    private ContentValues toContentValues(CreditItem item) {
        ContentValues values = new ContentValues();
        values.put("qrcodeID", item.getQrcodeID());
        values.put("senderID", item.getSenderID());
        values.put("senderToken", item.getSenderToken());
        values.put("senderEMail", item.getSenderEMail());
        values.put("credits", Double.valueOf(item.getCredits()));
        values.put("type", item.getType());
        values.put("status", item.getStatus());
        values.put("createdAt", Long.valueOf(item.getCreatedAt()));
        values.put("transferExpiry", Long.valueOf(item.getTransferExpiry()));
        values.put("senderExpiredAt", Long.valueOf(item.getSenderExpiredAt()));
        values.put("senderCredits", Integer.valueOf(item.getSenderCredits()));
        values.put("updateAt", Long.valueOf(item.getUpdateAt()));
        values.put("receiverID", item.getReceiverID());
        values.put("receiverToken", item.getReceiverToken());
        values.put("receiverEMail", item.getReceiverEMail());
        values.put("receiverExpiredAt", Long.valueOf(item.getReceiverExpiredAt()));
        values.put("receiverCredits", Integer.valueOf(item.getReceiverCredits()));
        values.put("extra", item.getExtra());
        values.put("comment", item.getComment());
        return values;
    }

    /**
     * Columns are read by position 0..19, which relies on the query projection being null (all
     * columns in table order). On a table built by createTable that order matches; on an older
     * table upgraded by ALTER, extra and comment are appended at the end, so addExtraColumn must
     * run before addCommentColumn to keep extra at 18 and comment at 19.
     */
    private CreditItem cursorToItem(Cursor cursor) {
        CreditItem item = new CreditItem();
        item.setId(cursor.getLong(0));
        item.setQrcodeID(cursor.getString(1));
        item.setSenderID(cursor.getString(2));
        item.setSenderToken(cursor.getString(3));
        item.setSenderEMail(cursor.getString(4));
        item.setCredits(cursor.getDouble(5));
        item.setType(cursor.getString(6));
        item.setStatus(cursor.getString(7));
        item.setCreatedAt(cursor.getLong(8));
        item.setTransferExpiry(cursor.getLong(9));
        item.setSenderExpiredAt(cursor.getLong(10));
        item.setSenderCredits(cursor.getInt(11));
        item.setUpdateAt(cursor.getLong(12));
        item.setReceiverID(cursor.getString(13));
        item.setReceiverToken(cursor.getString(14));
        item.setReceiverEMail(cursor.getString(15));
        item.setReceiverExpiredAt(cursor.getLong(16));
        item.setReceiverCredits(cursor.getInt(17));
        item.setExtra(cursor.getString(18));
        item.setComment(cursor.getString(19));
        return item;
    }

    /**
     * Deletes every row whose extra contains the X Point text anywhere. SQLite LIKE ignores ASCII
     * case, so other casings match too. A delete that removes zero rows only logs a warning.
     */
    public synchronized void deleteAllXPointTransactions() {
        DebugLog.logDebugIfEnabled("CreditDAO", "deleteAlleXPointTransaction()");
        if ((this.database == null) || (!this.database.isOpen())) {
            DebugLog.logError("CreditDAO", "db is null or closed");
        } else {
            try {
                String whereClause = "extra" + " LIKE ?";
                String[] whereArgs = new String[1];
                whereArgs[0] = ("%" + "X Point" + "%");
                if (this.database.delete("r9_ttoken_transfer_history", whereClause, whereArgs) > 0) {
                    DebugLog.logDebugIfEnabled("CreditDAO", "deleteAlleXPointTransaction success");
                } else {
                    DebugLog.logWarn("CreditDAO", "deleteAlleXPointTransaction fail");
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * createdBefore is put into the SQL as a long literal, while the LIKE pattern is bound as an
     * argument. The number of deleted rows is not checked.
     */
    public synchronized void deleteXPointTransactionsByExpired(long createdBefore) {
        DebugLog.logDebug("CreditDAO", "deleteXPointTransactionByExpired()");
        if ((this.database == null) || (!this.database.isOpen())) {
            DebugLog.logError("CreditDAO", "db is null or closed");
        } else {
            try {
                String[] whereArgs = new String[1];
                whereArgs[0] = ("%" + "X Point" + "%");
                // Removes X Point rows whose createdAt is strictly below createdBefore. For example,
                // 1000 deletes createdAt 999 but keeps 1000. Rows with a NULL extra never match
                // LIKE.
                String whereClause = "createdAt<" + createdBefore + " AND " + "extra" + " LIKE ?";
                this.database.delete("r9_ttoken_transfer_history", whereClause, whereArgs);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns null when no row has this id, when the database is unavailable, or on an
     * SQLException. Since _id is the primary key, at most one row matches and the ordering makes
     * no difference.
     */
    public synchronized CreditItem getById(long id) {

        DebugLog.logDebugFormatIfEnabled("CreditDAO", "get(): id = %d", id);
        CreditItem item = null;
        if ((this.database == null) || (!this.database.isOpen())) {
            DebugLog.logError("CreditDAO", "db is null or closed");
        } else {
            Cursor cursor = null;
            try {
                String whereClause = "_id=" + id;
                cursor = this.database.query("r9_ttoken_transfer_history", null, whereClause, null, null, null, "createdAt DESC", null);
                if (cursor.moveToFirst()) {
                    item = cursorToItem(cursor);
                }
            } catch (SQLException e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return item;
    }

    /**
     * Returns null only when the database is unavailable. If a query error occurs, it returns
     * whatever rows were read before the error, which may be an empty list. Items come oldest
     * first by createdAt.
     */
    public synchronized List getAll() {
        DebugLog.logDebug("CreditDAO", "getAll()");
        if ((this.database == null) || (!this.database.isOpen())) {
            DebugLog.logError("CreditDAO", "db is null or closed");
            return null;
        }
        ArrayList itemList = new ArrayList();
        Cursor cursor = null;
        try {
            String orderBy = "createdAt ASC";
            cursor = this.database.query("r9_ttoken_transfer_history", null, null, null, null, null, orderBy, null);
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
    }

    /**
     * qrcodeID has no unique constraint, so several rows can match; moveToFirst under createdAt
     * DESC picks the newest. String.valueOf turns a null argument into the text "null", which only
     * matches rows storing that text.
     */
    public synchronized CreditItem getByQrcodeId(String qrcodeId) {
        CreditItem item = null;

        if ((this.database == null) || (!this.database.isOpen())) {
            DebugLog.logError("CreditDAO", "db is null or closed");
        } else {
            Cursor cursor = null;
            try {
                String whereClause = "qrcodeID=?";
                String[] whereArgs = new String[]{String.valueOf(qrcodeId)};
                cursor = this.database.query("r9_ttoken_transfer_history", null, whereClause, whereArgs, null, null, "createdAt DESC", null);
                if (cursor.moveToFirst()) {
                    item = cursorToItem(cursor);
                }
            } catch (SQLException e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

        }
        return item;
    }

    /**
     * Tries qrcodeID first, then _id, then insert. Example: an item with an unseen qrcodeID and id
     * 5, where row 5 exists, overwrites all of row 5's columns, including its qrcodeID. The same
     * item with id 0 finds no row, because AUTOINCREMENT ids start at 1, so it is inserted.
     */
    public synchronized boolean insertOrUpdate(CreditItem item) {
        boolean success = false;

        if ((this.database == null) || (!this.database.isOpen())) {
            DebugLog.logError("CreditDAO", "db is null or closed");
            return false;
        } else {
            if (item == null) {
                DebugLog.logError("CreditDAO", "item should not be null");
                return false;
            }
            else {
                try {
                // getByQrcodeId and getById are synchronized on this same object; Java monitors
                // are reentrant, so calling them here does not block.
                CreditItem itemByQrcode = getByQrcodeId(item.getQrcodeID());
                if (itemByQrcode != null) {
                    // Updates every row sharing this qrcodeID, not just the newest one returned by
                    // getByQrcodeId. success is set even if zero rows change.
                    String whereClause = "qrcodeID=?";
                    String[] whereArgs = new String[]{String.valueOf(item.getQrcodeID())};
                    this.database.update("r9_ttoken_transfer_history", toContentValues(item), whereClause, whereArgs);
                    success = true;
                } else {
                    // Reached only when no row has the item's qrcodeID, so an update by _id can
                    // change that row's qrcodeID to the new value.
                    CreditItem creditItemById = getById(item.getId());
                    if (creditItemById != null) {
                        String whereClause = "_id=\"" + item.getId() + "\"";
                        this.database.update("r9_ttoken_transfer_history", toContentValues(item), whereClause, null);
                        success = true;
                    }
                }
                } catch (SQLException e) {
                    e.printStackTrace();
                }

            }
        }
        // Not found by QR code or id (or the update failed): insert as a new row
        if (!success) {
            success = (insert(item) != null);
        }
        return success;
    }

    /**
     * Returns the same item with its id set from SQLiteDatabase.insert, which returns -1 when the
     * row cannot be written. So a non-null result alone does not show that a row was stored.
     * Returns null only when the database is unavailable or item is null.
     */
    public synchronized CreditItem insert(CreditItem item) {
        CreditItem result = null;
        DebugLog.logDebug("CreditDAO", "insert()");
        if ((this.database == null) || (!this.database.isOpen())) {
            DebugLog.logError("CreditDAO", "db is null or closed");
        } else {
            if (item == null) {
                DebugLog.logError("CreditDAO", "item should not be null");
            }
            else {
                try {
                // A failed insert leaves the item's previous id unchanged if it throws, or sets it
                // to -1 if it returns.
                item.setId(this.database.insert("r9_ttoken_transfer_history", null, toContentValues(item)));
                } catch (SQLException e) {
                    e.printStackTrace();
                }
                result = item;
            }
        }
        return result;
    }

    /**
     * Writes the whole list inside one transaction so the rows commit together. The return value
     * reflects only the last item. An empty list logs a message and returns false without touching
     * the table. A null list also returns false.
     */
    public synchronized boolean insertAll(List itemList) {
        boolean success = false;
        DebugLog.logDebug("CreditDAO", "insertOnly()");
        if ((this.database == null) || (!this.database.isOpen())) {
            DebugLog.logError("CreditDAO", "insertOnly: db is null or closed");
        } else if (itemList == null) {
            DebugLog.logError("CreditDAO", "insertOnly: itemList should not be null");
        } else if (itemList.size() > 0) {
            DebugLog.logDebugFormat("CreditDAO", "insertOnly: count = %d", itemList.size());
            try {
                this.database.beginTransaction();
                for (int i = 0; i < itemList.size(); i++) {
                    CreditItem item = (CreditItem) itemList.get(i);
                    try {
                        // insertOrUpdate already falls back to insert internally, so its false
                        // means both the update path and its own insert produced no item.
                        success = insertOrUpdate(item);
                        if (!success) {
                            // Makes a second insert attempt for the same item. It is reached only
                            // when insertOrUpdate returned false.
                            CreditItem insertedCreditItem = insert(item);
                            if (insertedCreditItem != null) {
                                success = true;
                            }
                        }
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                }
                // The transaction is marked successful even when some items failed, because
                // per-item SQLExceptions are caught inside the loop and do not reach here.
                this.database.setTransactionSuccessful();
                this.database.endTransaction();
                return success;
            } catch (SQLException e) {
                e.printStackTrace();
                return false;
            }
        } else {
            DebugLog.logDebug("CreditDAO", "insertOrUpdate: itemList is empty");
        }
        return success;
    }
}
