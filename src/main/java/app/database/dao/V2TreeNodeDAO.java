/*
 * Persists tree nodes in the SQLite table v2_bfs_tree_node. Static methods create, drop and extend
 * the table on a database the caller passes in, while instance methods use the database fetched
 * once in the constructor. Writes flatten a V2TreeNodeItem into ContentValues through
 * toContentValues, and reads rebuild items through cursorToItem, which picks values by column
 * position. That makes the column order set by createTable and the ALTER TABLE helpers part of the
 * read contract. Lookups by level, by parent and by uuid serve reads, and update, insert and
 * insertOrUpdateAll form an upsert path keyed on uuid.
 */
package app.database.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import app.util.DebugLog;

import bramevio.trueme.database.model.V2TreeNodeItem;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

public class V2TreeNodeDAO {
    /**
     * Set once by the constructor. Every instance method re-checks that it is non-null and open
     * before using it, and returns false or null otherwise.
     */
    private SQLiteDatabase db;

    // constructor
    public V2TreeNodeDAO(Context context) {
        DebugLog.logInfo("V2TreeNodeDAO", "R2BoxTransactionDAO(): getDatabase");
        db = RubyDatabaseHelper.getDatabase(context);
    }

    // database
    public synchronized static boolean addCodeColumn(SQLiteDatabase db){
        boolean result = false;
        if (db != null && db.isOpen()) {
            DebugLog.logDebug("V2TreeNodeDAO", "addCodeToTable()");
            try {
                String sql = "ALTER TABLE "
                        + "v2_bfs_tree_node"
                        + " ADD COLUMN " + "code"
                        + " TEXT";
                db.execSQL(sql);
                result = true;
            } catch (SQLException e) {
                e.printStackTrace();
            }
        } else {
            DebugLog.logError("V2TreeNodeDAO", "addCodeToTable: db is null or " +
                    "closed");
        }
        return result;
    }

    /**
     * Same pattern as addCodeColumn, for the nullable counts column, which cursorToItem reads at
     * position 24. A second run fails on the duplicate column and returns false.
     */
    public synchronized static boolean addCountsColumn(SQLiteDatabase db){
        boolean result = false;
        if (db != null && db.isOpen()) {
            DebugLog.logDebug("V2TreeNodeDAO", "addCountsToTable()");
            try {
                String sql = "ALTER TABLE "
                        + "v2_bfs_tree_node"
                        + " ADD COLUMN " + "counts"
                        + " TEXT";
                db.execSQL(sql);
                result = true;
            } catch (SQLException e) {
                e.printStackTrace();
            }
        } else {
            DebugLog.logError("V2TreeNodeDAO", "addCountsToTable: db is null or " +
                    "closed");
        }
        return result;
    }
    /**
     * Builds the full schema in one statement, including code and counts, so a table made here
     * needs neither ALTER TABLE helper. The declaration order fixes the positions cursorToItem
     * reads: _id is 0, child_oobe_counts is 1, and so on through counts at 24. Returns false when
     * the table already exists, because plain CREATE TABLE raises an error that is caught here.
     */
    public synchronized static boolean createTable(SQLiteDatabase db) {
        DebugLog.logDebug("V2TreeNodeDAO", "createTable()");
        boolean result = false;
        if (db != null && db.isOpen()) {
            try {
                String sql = "CREATE TABLE "
                        + "v2_bfs_tree_node"
                        + " ("
                        + "_id"
                        + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + "child_oobe_counts"
                        + " TEXT NOT NULL, "
                        + "children_id"
                        + " TEXT NOT NULL, "

                        + "coin_name"
                        + " TEXT NOT NULL, "
                        + "createdAt"
                        + " TEXT NOT NULL, "

                        + "currency_equivalent"
                        + " TEXT NOT NULL, "
                        + "disable"
                        + " TEXT NOT NULL, "

                        + "email"
                        + " TEXT NOT NULL, "
                        + "extra"
                        + " TEXT NOT NULL, "

                        + "height"
                        + " TEXT NOT NULL, "
                        + "id"
                        + " TEXT NOT NULL, "

                        + " is_root_node"
                        + " TEXT NOT NULL, "
                        + "level"
                        + " TEXT NOT NULL, "

                        + "oobed"
                        + " TEXT NOT NULL, "
                        + "ordinal"
                        + " TEXT NOT NULL, "

                        + "parent_id"
                        + " TEXT NOT NULL, "
                        + "quota"
                        + " TEXT NOT NULL, "

                        + "quota_used"
                        + " TEXT NOT NULL, "
                        + "r9_account_uuid"
                        + " TEXT NOT NULL, "

                        + "tree_id"
                        + " TEXT NOT NULL, "

                        + "updatedAt"
                        + " TEXT NOT NULL, "
                        + "uuid"
                        + " TEXT NOT NULL, "

                        + "wallet_address"
                        + " TEXT NOT NULL, "

                        + "code"
                        + " TEXT NOT NULL, "

                        + "counts"
                        + " TEXT"
                        + ")";

                db.execSQL(sql);
                result = true;
            } catch (SQLException e) {
                e.printStackTrace();
            }
        } else {
            DebugLog.logError("V2TreeNodeDAO", "db is null or closed");
        }
        return result;
    }

    /**
     * IF EXISTS lets dropping a missing table succeed, so the result is true whenever the database
     * is open and the statement runs.
     */
    public synchronized static boolean deleteTable(SQLiteDatabase db) {
        DebugLog.logDebug("V2TreeNodeDAO", "deleteTable()");
        boolean result = false;
        if (db != null && db.isOpen()) {
            // drop table
            try {
                String sql = "DROP TABLE IF EXISTS "
                        + "v2_bfs_tree_node";
                db.execSQL(sql);
                result = true;
            } catch (SQLException e) {
                e.printStackTrace();
            }
        } else {
            DebugLog.logError("V2TreeNodeDAO", "db is null or closed");
        }
        return result;
    }

    // utility
    private ContentValues toContentValues(V2TreeNodeItem item) {
        ContentValues data = new ContentValues();
        data.put("child_oobe_counts",
                item.getChildOobeCounts());
        // The child id array is stored as JSON text; for example {4, 7} becomes "[4,7]", which
        // cursorToItem decodes with Gson back into an int[].
        data.put("children_id",
                (new Gson().toJson(item.getChildrenId())));
        data.put("coin_name",
                item.getCoinName());
        data.put("createdAt",
                item.getCreatedAt());
        data.put("currency_equivalent",
                item.getCurrencyEquivalent());
        data.put("disable",
                item.isDisable());
        data.put("email",
                item.getEmail());
        data.put("extra",
                item.getExtra());
        data.put("height",
                item.getHeight());
        data.put("id",
                item.getId());
        data.put("is_root_node",
                item.isRootNode());
        data.put("level",
                String.valueOf(item.getLevel()));
        data.put("oobed",
                String.valueOf(item.isOobed()));
        data.put("ordinal",
                item.getOrdinal());
        data.put("parent_id",
                item.getParentId());
        data.put("quota",
                item.getQuota());
        data.put("quota_used",
                item.getQuotaUsed());
        data.put("r9_account_uuid",
                item.getR9AccountUuid());
        data.put("tree_id",
                item.getTreeId());
        data.put("updatedAt",
                item.getUpdatedAt());
        data.put("uuid",
                item.getUuid());
        data.put("wallet_address",
                item.getWallet_address());
        data.put("code",
                item.getCode());
        data.put("counts",
                item.getCounts());
        return data;
    }

    /**
     * Reads by fixed column index rather than by name. This only lines up when the query returns
     * every column in createTable order, which is why the list queries and getByUuid pass a null
     * projection.
     */
    private V2TreeNodeItem cursorToItem(Cursor cursor) {
        V2TreeNodeItem item = new V2TreeNodeItem();
        item.setId(cursor.getLong(
                 0));
        item.setChildOobeCounts(cursor.getInt(
                1));
        Gson g = new Gson();
        // Gson returns null for a null input string, so childrenId may be null here.
        int[] childrenId =
                g.fromJson(cursor.getString(2),
                int[].class);
        item.setChildrenId(childrenId);
        item.setCoinName(cursor.getString(
                3));
        item.setCreatedAt(cursor.getString(
                4));
        item.setCurrencyEquivalent(cursor.getString(
                5));
        item.setDisable(Boolean.valueOf(cursor.getString(
                6)));
        item.setEmail(cursor.getString(
                7));
        item.setExtra(cursor.getString(
                8));
        item.setHeight(cursor.getInt(
                9));
        item.setId(cursor.getInt(
                10));
        item.setRootNode(Boolean.valueOf(cursor.getString(
                11)));
        // Integer.valueOf and Boolean.valueOf reverse the String.valueOf conversions in
        // toContentValues. Boolean.valueOf gives false for anything other than a case-insensitive
        // "true", including null.
        item.setLevel(Integer.valueOf(cursor.getString(
                12)));
        item.setOobed(Boolean.valueOf(cursor.getString(
                13)));
        item.setOrdinal(cursor.getInt(
                14));
        item.setParentId(cursor.getInt(
                15));
        item.setQuota(cursor.getInt(
                16));
        item.setQuotaUsed(cursor.getInt(
                17));
        item.setR9AccountUuid(cursor.getString(
                18));
        item.setTreeId(cursor.getInt(
                19));
        item.setUpdatedAt(cursor.getString(
                20));
        item.setUuid(cursor.getString(
                21));
        item.setWallet_address(cursor.getString(
                22));
        item.setCode(cursor.getString(
                23));
        item.setCounts(cursor.getInt(
                24));
        return item;
    }

    // command
    // get
    public synchronized List getAllByLevel(int level){
        DebugLog.logDebugFormatIfEnabled("V2TreeNodeDAO",
                "getAll(): level = %d", level);
        List itemList = null;
        if (db != null && db.isOpen()) {
            itemList = new ArrayList();
            Cursor cursor = null;
            try {
                // For level 2 this yields level="2". SQLite treats a double-quoted token that
                // names no column as a string literal, so it matches the text form that
                // toContentValues writes.
                String selection = "level"
                + "="
                + "\"" + level + "\"";

                // order by
                String orderBy =
                        "createdAt"
                                + " ASC";


                // perform query
                cursor = db.query(
                        "v2_bfs_tree_node",
                         null, selection, null, null, null,
                        orderBy, null);

                // convert to list
                while (cursor.moveToNext()) {
                    V2TreeNodeItem item = cursorToItem(cursor);
                    itemList.add(item);
                }

            } catch (SQLException e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        } else {
            itemList = null;
            DebugLog.logError("V2TreeNodeDAO", "db is null or closed");
        }
        return itemList;
    }

    /**
     * Selects nodes whose parent_id compares below "0", the rows this code treats as roots,
     * ordered by createdAt ascending. The level argument appears only in the log message and does
     * not filter the query. Empty and unusable-database results behave as in getAllByLevel.
     */
    public synchronized List getAllRootNodes(int level){
        DebugLog.logDebugFormatIfEnabled("V2TreeNodeDAO",
                "getAll(): level = %d", level);
        List itemList = null;
        if (db != null && db.isOpen()) {
            itemList = new ArrayList();
            Cursor cursor = null;
            try {

                String selection = "parent_id"
                        + "<"
                        + "\"" + "0" + "\"";


                // order by
                String orderBy =
                        "createdAt"
                                + " ASC";


                // perform query
                cursor = db.query(
                        "v2_bfs_tree_node",
                        null, selection, null, null, null,
                        orderBy, null);

                // convert to list
                while (cursor.moveToNext()) {
                    V2TreeNodeItem item = cursorToItem(cursor);
                    itemList.add(item);
                }

            } catch (SQLException e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        } else {
            itemList = null;
            DebugLog.logError("V2TreeNodeDAO", "db is null or closed");
        }
        return itemList;
    }



    /**
     * Looks up a node by uuid using a bound argument. If several rows share the uuid, the
     * descending createdAt order makes moveToFirst pick the one with the greatest createdAt text.
     * Returns null when no row matches, when the database is unusable, or when the query fails.
     */
    public synchronized V2TreeNodeItem getByUuid(String uuid) {
        V2TreeNodeItem item = null;
        if (db != null && db.isOpen()) {
            Cursor cursor = null;
            try {
                // select
                String selection = "uuid"
                        + "=?";
                String[] selectionArgs = new String[]{String.valueOf(uuid)};
                String orderBy =
                        "createdAt"
                                + " DESC";

                // perform query
                cursor = db.query(
                        "v2_bfs_tree_node",
                        null,
                        selection,
                        selectionArgs, null, null,
                        orderBy,
                        null);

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
        } else {
            DebugLog.logError("V2TreeNodeDAO", "db is null or closed");
        }
        return item;
    }

    // update
    public synchronized boolean update(V2TreeNodeItem item) {
        boolean result = false;
        if (db != null && db.isOpen()) {
            // item assertion
            if (item == null) {
                DebugLog.logError("V2TreeNodeDAO", "item should not be null");
                return result;
            }

            try {
                getByUuid(item.getUuid());

                String whereClause =
                        "uuid" + "=?";
                String[] whereArgs = new String[]{String.valueOf(item.getUuid())};
                int affectedRow = db.update(
                        "v2_bfs_tree_node",
                        toContentValues(item),
                        whereClause,
                        whereArgs);
                if (affectedRow > 0) {
                    result = true;
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }

            // nothing updated: fall back to insert
            if (!result) {
                // Reassigning item only changes the local reference; the caller's object is the
                // same one whose id insert set.
                item = insert(item);
                if (item != null) {
                    result = true;
                }
            }
        } else {
            DebugLog.logError("V2TreeNodeDAO", "db is null or closed");
        }
        return result;
    }

    // insert
    public synchronized V2TreeNodeItem insert(V2TreeNodeItem item) {
        DebugLog.logDebug("V2TreeNodeDAO", "insert()");
        if (db != null && db.isOpen()) {
            // item assertion
            if (item == null) {
                DebugLog.logError("V2TreeNodeDAO", "item should not be null");
                return null;
            }

            // content value
            try {

                long flightId =
                        db.insert(
                                "v2_bfs_tree_node",
                                null,
                                toContentValues(item));
                item.setId(flightId);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        } else {
            item = null;
            DebugLog.logError("V2TreeNodeDAO", "db is null or closed");
        }
        return item;
    }

    /**
     * Applies update, which itself falls back to insert, to each element inside one transaction so
     * the batch commits together. The list is raw and each element is cast to V2TreeNodeItem, so
     * any other element type throws ClassCastException. The return value reflects only the last
     * element's outcome. A null or empty list, or an unusable database, returns false.
     */
    public synchronized boolean insertOrUpdateAll(List itemList) {
        DebugLog.logDebug("V2TreeNodeDAO", "insertOnly()");
        boolean result = true;
        if (db != null && db.isOpen()) {
            // item assertion
            if (itemList == null) {
                DebugLog.logError("V2TreeNodeDAO", "insertOnly: itemList should" +
                        " not be null");
                result = false;
                return result;
            }

            if (itemList.size() > 0) {
                DebugLog.logDebugFormat("V2TreeNodeDAO", "insertOnly: count = " +
                                "%d",
                        itemList.size());
                try {
                    result = false;
                    // update and insert lock this same object, and Java monitors are reentrant, so
                    // calling them from inside this synchronized method does not block.
                    db.beginTransaction();
                    int count = itemList.size();
                    for (int i = 0; i < count; i++) {
                        V2TreeNodeItem item = (V2TreeNodeItem)itemList.get(i);
                        try {
                            result = update(item);
                            if (!result) {
                                item = insert(item);
                                if (item != null) {
                                    result = true;
                                }
                            }
                        } catch (SQLException e) {
                            e.printStackTrace();
                        }
                    }
                    // Marking success before endTransaction commits every write from the loop.
                    // Exceptions caught inside the loop do not stop the commit.
                    db.setTransactionSuccessful();
                    db.endTransaction();
                } catch (SQLException e) {
                    result = false;
                    e.printStackTrace();
                }
            } else {
                DebugLog.logDebug("V2TreeNodeDAO", "insertOrUpdate: itemList is " +
                        "empty");
                result = false;
            }
        } else {
            result = false;
            DebugLog.logError("V2TreeNodeDAO", "insertOnly: db is null or closed");
        }
        return result;
    }
}
