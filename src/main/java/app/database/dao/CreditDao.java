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

    public CreditDao(Context paramContext) {
        DebugLog.logInfo("CreditDAO", "LogDAO(): getDatabase");
        // The handle is taken once here. If it is later closed, every method logs and returns its
        // default (null, false or nothing).
        this.database = RubyDatabaseHelper.getDatabase(paramContext);
    }

    /**
     * Static and synchronized, so it locks on the class, not on a CreditDao instance; it does not
     * serialize against the instance methods.
     */
    public synchronized static boolean addCommentColumn(SQLiteDatabase db) {
        boolean bool = false;
        if ((db == null) || (!db.isOpen())) {
            DebugLog.logError("CreditDAO", "addCommentToTable: db is null or closed");
        } else {
            DebugLog.logDebug("CreditDAO", "addCommentToTable()");
            try {
                // SQLite rejects adding a column that already exists; that error is caught here,
                // so running this twice returns false the second time without changing the table.
                db.execSQL("ALTER TABLE r9_ttoken_transfer_history ADD COLUMN comment TEXT");
                bool = true;
            } catch (SQLException localSQLException) {
                localSQLException.printStackTrace();
            }
        }
        return bool;
    }

    public synchronized static boolean addExtraColumn(SQLiteDatabase db) {
        boolean bool = false;
        if ((db == null) || (!db.isOpen())) {
            DebugLog.logError("CreditDAO", "addExtraToTable: db is null or closed");
        } else {
            DebugLog.logDebug("CreditDAO", "addExtraToTable()");
            try {
                db.execSQL("ALTER TABLE r9_ttoken_transfer_history ADD COLUMN extra TEXT");
                bool = true;
            } catch (SQLException localSQLException) {
                localSQLException.printStackTrace();
            }
        }
        return bool;
    }

    public synchronized static boolean createTable(SQLiteDatabase db) {
        boolean bool = false;
        DebugLog.logDebug("CreditDAO", "createTable()");
        if ((db == null) || (!db.isOpen())) {
            DebugLog.logError("CreditDAO", "db is null or closed");
        } else {
            try {
                // CREATE TABLE has no IF NOT EXISTS, so calling this when the table already exists
                // throws, is caught, and returns false. The column order here is the order
                // cursorToItem reads by index.
                db.execSQL("CREATE TABLE r9_ttoken_transfer_history (_id INTEGER PRIMARY KEY AUTOINCREMENT, qrcodeID TEXT, senderID TEXT NOT NULL, senderToken TEXT, senderEMail TEXT NOT NULL, credits REAL NOT NULL, type TEXT NOT NULL, status TEXT NOT NULL, createdAt INTEGER NOT NULL, transferExpiry INTEGER NOT NULL, senderExpiredAt INTEGER NOT NULL, senderCredits INTEGER, updateAt INTEGER, receiverID TEXT, receiverToken TEXT, receiverEMail TEXT, receiverExpiredAt INTEGER, receiverCredits INTEGER, extra TEXT, comment TEXT)");
                bool = true;
            } catch (SQLException localSQLException) {
                localSQLException.printStackTrace();
            }
        }
        return bool;
    }

    public synchronized static boolean deleteTable(SQLiteDatabase db) {
        boolean bool = false;
        DebugLog.logDebug("CreditDAO", "deleteTable()");
        if ((db == null) || (!db.isOpen())) {
            DebugLog.logError("CreditDAO", "db is null or closed");
        } else {
            try {
                db.execSQL("DROP TABLE IF EXISTS r9_ttoken_transfer_history");
                bool = true;
            } catch (SQLException localSQLException) {
                localSQLException.printStackTrace();
            }
        }
        return bool;
    }

    /**
     * _id is left out, so inserts get a new AUTOINCREMENT id and updates never change the id.
     * senderID, senderEMail, type and status are NOT NULL, so a null in any of them makes the
     * write fail.
     */
    private ContentValues toContentValues(CreditItem paramCreditItem) {
        ContentValues localContentValues = new ContentValues();
        localContentValues.put("qrcodeID", paramCreditItem.getQrcodeID());
        localContentValues.put("senderID", paramCreditItem.getSenderID());
        localContentValues.put("senderToken", paramCreditItem.getSenderToken());
        localContentValues.put("senderEMail", paramCreditItem.getSenderEMail());
        localContentValues.put("credits", Double.valueOf(paramCreditItem.getCredits()));
        localContentValues.put("type", paramCreditItem.getType());
        localContentValues.put("status", paramCreditItem.getStatus());
        localContentValues.put("createdAt", Long.valueOf(paramCreditItem.getCreatedAt()));
        localContentValues.put("transferExpiry", Long.valueOf(paramCreditItem.getTransferExpiry()));
        localContentValues.put("senderExpiredAt", Long.valueOf(paramCreditItem.getSenderExpiredAt()));
        localContentValues.put("senderCredits", Integer.valueOf(paramCreditItem.getSenderCredits()));
        localContentValues.put("updateAt", Long.valueOf(paramCreditItem.getUpdateAt()));
        localContentValues.put("receiverID", paramCreditItem.getReceiverID());
        localContentValues.put("receiverToken", paramCreditItem.getReceiverToken());
        localContentValues.put("receiverEMail", paramCreditItem.getReceiverEMail());
        localContentValues.put("receiverExpiredAt", Long.valueOf(paramCreditItem.getReceiverExpiredAt()));
        localContentValues.put("receiverCredits", Integer.valueOf(paramCreditItem.getReceiverCredits()));
        localContentValues.put("extra", paramCreditItem.getExtra());
        localContentValues.put("comment", paramCreditItem.getComment());
        return localContentValues;
    }

    /**
     * Columns are read by position 0..19, which relies on the query projection being null (all
     * columns in table order). On a table built by createTable that order matches; on an older
     * table upgraded by ALTER, extra and comment are appended at the end, so addExtraColumn must
     * run before addCommentColumn to keep extra at 18 and comment at 19.
     */
    private CreditItem cursorToItem(Cursor paramCursor) {
        CreditItem localCreditItem = new CreditItem();
        localCreditItem.setId(paramCursor.getLong(0));
        localCreditItem.setQrcodeID(paramCursor.getString(1));
        localCreditItem.setSenderID(paramCursor.getString(2));
        localCreditItem.setSenderToken(paramCursor.getString(3));
        localCreditItem.setSenderEMail(paramCursor.getString(4));
        localCreditItem.setCredits(paramCursor.getDouble(5));
        localCreditItem.setType(paramCursor.getString(6));
        localCreditItem.setStatus(paramCursor.getString(7));
        localCreditItem.setCreatedAt(paramCursor.getLong(8));
        localCreditItem.setTransferExpiry(paramCursor.getLong(9));
        localCreditItem.setSenderExpiredAt(paramCursor.getLong(10));
        localCreditItem.setSenderCredits(paramCursor.getInt(11));
        localCreditItem.setUpdateAt(paramCursor.getLong(12));
        localCreditItem.setReceiverID(paramCursor.getString(13));
        localCreditItem.setReceiverToken(paramCursor.getString(14));
        localCreditItem.setReceiverEMail(paramCursor.getString(15));
        localCreditItem.setReceiverExpiredAt(paramCursor.getLong(16));
        localCreditItem.setReceiverCredits(paramCursor.getInt(17));
        localCreditItem.setExtra(paramCursor.getString(18));
        localCreditItem.setComment(paramCursor.getString(19));
        return localCreditItem;
    }

    public synchronized void deleteAllXPointTransactions() {
        DebugLog.logDebugIfEnabled("CreditDAO", "deleteAlleXPointTransaction()");
        if ((this.database == null) || (!this.database.isOpen())) {
            DebugLog.logError("CreditDAO", "db is null or closed");
        } else {
            try {
                String whereClause = "extra" + " LIKE ?";
                String[] whereArgs = new String[1];
                // SQLite LIKE is case-insensitive for ASCII, so "x point" inside extra also
                // matches.
                whereArgs[0] = ("%" + "X Point" + "%");
                // delete returns the number of rows removed. A table with no X Point rows logs the
                // warning even though nothing failed.
                if (this.database.delete("r9_ttoken_transfer_history", whereClause, whereArgs) > 0) {
                    DebugLog.logDebugIfEnabled("CreditDAO", "deleteAlleXPointTransaction success");
                } else {
                    DebugLog.logWarn("CreditDAO", "deleteAlleXPointTransaction fail");
                }
            } catch (SQLException localSQLException) {
                localSQLException.printStackTrace();
            }
        }
    }

    public synchronized void deleteXPointTransactionsByExpired(long paramLong) {
        DebugLog.logDebug("CreditDAO", "deleteXPointTransactionByExpired()");
        if ((this.database == null) || (!this.database.isOpen())) {
            DebugLog.logError("CreditDAO", "db is null or closed");
        } else {
            try {
                String[] whereArgs = new String[1];
                whereArgs[0] = ("%" + "X Point" + "%");
                // Removes X Point rows whose createdAt is strictly below paramLong. For example,
                // 1000 deletes createdAt 999 but keeps 1000. Rows with a NULL extra never match
                // LIKE.
                String whereClause = "createdAt<" + paramLong + " AND " + "extra" + " LIKE ?";
                this.database.delete("r9_ttoken_transfer_history", whereClause, whereArgs);
            } catch (SQLException localSQLException) {
                localSQLException.printStackTrace();
            }
        }
    }

    public synchronized CreditItem getById(long paramLong) {

        DebugLog.logDebugFormatIfEnabled("CreditDAO", "get(): id = %d", paramLong);
        CreditItem localCreditItem = null;
        if ((this.database == null) || (!this.database.isOpen())) {
            DebugLog.logError("CreditDAO", "db is null or closed");
        } else {
            Object cursor = null;
            try {
                // _id is the primary key, so at most one row matches and the sort order has no
                // effect.
                String whereClause = "_id=" + paramLong;
                cursor = this.database.query("r9_ttoken_transfer_history", null, whereClause, null, null, null, "createdAt DESC", null);
                if (((Cursor) cursor).moveToFirst()) {
                    localCreditItem = cursorToItem((Cursor) cursor);
                }
            } catch (SQLException localSQLException) {
                localSQLException.printStackTrace();
            } finally {
                if (cursor != null) {
                    ((Cursor) cursor).close();
                }
            }
        }
        return localCreditItem;
    }

    /**
     * Returns null when the database is unavailable, but an empty list when the table has no rows.
     * If an exception occurs mid-read, the rows read so far are returned.
     */
    public synchronized List getAll() {
        DebugLog.logDebug("CreditDAO", "getAll()");
        if ((this.database == null) || (!this.database.isOpen())) {
            DebugLog.logError("CreditDAO", "db is null or closed");
            return null;
        }
        ArrayList localArrayList = new ArrayList();
        Object cursor = null;
        try {
            String orderBy = "createdAt ASC";
            cursor = this.database.query("r9_ttoken_transfer_history", null, null, null, null, null, orderBy, null);
            while (((Cursor) cursor).moveToNext()) {
                localArrayList.add(cursorToItem((Cursor) cursor));
            }
        } catch (SQLException localSQLException) {
            localSQLException.printStackTrace();
        } finally {
            if (cursor != null) {
                ((Cursor) cursor).close();
            }
        }

        return localArrayList;
    }

    public synchronized CreditItem getByQrcodeId(String paramString) {
        CreditItem localCreditItem = null;

        if ((this.database == null) || (!this.database.isOpen())) {
            DebugLog.logError("CreditDAO", "db is null or closed");
        } else {
            Object cursor = null;
            try {
                String whereClause = "qrcodeID=?";
                // String.valueOf(null) yields the text "null", so a null QR code matches rows
                // whose qrcodeID is that text, never rows where it is NULL.
                String[] whereArgs = new String[]{String.valueOf(paramString)};
                // If several rows share a qrcodeID, the one with the latest createdAt is returned.
                cursor = this.database.query("r9_ttoken_transfer_history", null, whereClause, whereArgs, null, null, "createdAt DESC", null);
                if (((Cursor) cursor).moveToFirst()) {
                    localCreditItem = cursorToItem((Cursor) cursor);
                }
            } catch (SQLException localSQLException) {
                localSQLException.printStackTrace();
            } finally {
                if (cursor != null) {
                    ((Cursor) cursor).close();
                }
            }

        }
        return localCreditItem;
    }

    /**
     * Matches first by qrcodeID, then by _id, and otherwise inserts. Returns false without
     * inserting when the database is unavailable or the item is null.
     */
    public synchronized boolean insertOrUpdate(CreditItem paramCreditItem) {
        boolean bool = false;

        if ((this.database == null) || (!this.database.isOpen())) {
            DebugLog.logError("CreditDAO", "db is null or closed");
            return false;
        } else {
            if (paramCreditItem == null) {
                DebugLog.logError("CreditDAO", "item should not be null");
                return false;
            }
            else {
                try {
                CreditItem localCreditItem = getByQrcodeId(paramCreditItem.getQrcodeID());
                if (localCreditItem != null) {
                    // Updates every row sharing this qrcodeID, not just the newest one returned by
                    // getByQrcodeId. bool is set even if zero rows change.
                    String whereClause = "qrcodeID=?";
                    String[] whereArgs = new String[]{String.valueOf(paramCreditItem.getQrcodeID())};
                    this.database.update("r9_ttoken_transfer_history", toContentValues(paramCreditItem), whereClause, whereArgs);
                    bool = true;
                } else {
                    CreditItem creditItemById = getById(paramCreditItem.getId());
                    if (creditItemById != null) {
                        String whereClause = "_id=\"" + paramCreditItem.getId() + "\"";
                        this.database.update("r9_ttoken_transfer_history", toContentValues(paramCreditItem), whereClause, null);
                        bool = true;
                    }
                }
                } catch (SQLException localSQLException) {
                    localSQLException.printStackTrace();
                }

            }
        }
        // Not found by QR code or id (or the update failed): insert as a new row
        if (!bool) {
            bool = (insert(paramCreditItem) != null);
        }
        return bool;
    }

    public synchronized CreditItem insert(CreditItem paramCreditItem) {
        CreditItem localCreditItem = null;
        DebugLog.logDebug("CreditDAO", "insert()");
        if ((this.database == null) || (!this.database.isOpen())) {
            DebugLog.logError("CreditDAO", "db is null or closed");
        } else {
            if (paramCreditItem == null) {
                DebugLog.logError("CreditDAO", "item should not be null");
            }
            else {
                try {
                // SQLiteDatabase.insert reports failure by returning -1 rather than throwing. In
                // that case the item's id becomes -1 and the item is still returned.
                paramCreditItem.setId(this.database.insert("r9_ttoken_transfer_history", null, toContentValues(paramCreditItem)));
                } catch (SQLException localSQLException) {
                    localSQLException.printStackTrace();
                }
                localCreditItem = paramCreditItem;
            }
        }
        return localCreditItem;
    }

    /**
     * Runs every item in one transaction. Calling insertOrUpdate from here is allowed because the
     * lock is reentrant. The result reflects only the last item: for [ok, fail] it returns false.
     * A null or empty list returns false.
     */
    public synchronized boolean insertAll(List paramList) {
        boolean bool = false;
        DebugLog.logDebug("CreditDAO", "insertOnly()");
        if ((this.database == null) || (!this.database.isOpen())) {
            DebugLog.logError("CreditDAO", "insertOnly: db is null or closed");
        } else if (paramList == null) {
            DebugLog.logError("CreditDAO", "insertOnly: itemList should not be null");
        } else if (paramList.size() > 0) {
            DebugLog.logDebugFormat("CreditDAO", "insertOnly: count = %d", paramList.size());
            try {
                this.database.beginTransaction();
                for (int i = 0; i < paramList.size(); i++) {
                    CreditItem localCreditItem = (CreditItem) paramList.get(i);
                    try {
                        bool = insertOrUpdate(localCreditItem);
                        if (!bool) {
                            CreditItem insertedCreditItem = insert(localCreditItem);
                            if (insertedCreditItem != null) {
                                bool = true;
                            }
                        }
                    } catch (SQLException localSQLException) {
                        localSQLException.printStackTrace();
                    }
                }
                // Marked successful even when individual items failed. Their exceptions are caught
                // per item, so the remaining rows are still committed.
                this.database.setTransactionSuccessful();
                this.database.endTransaction();
                return bool;
            } catch (SQLException localSQLException) {
                localSQLException.printStackTrace();
                return false;
            }
        } else {
            DebugLog.logDebug("CreditDAO", "insertOrUpdate: itemList is empty");
        }
        return bool;
    }
}
