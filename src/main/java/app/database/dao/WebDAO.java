/*
 * Stores saved web entries in the SQLite table Web: title, url, thumbnail and an optional
 * thumbnail string. Static methods create and drop the table on a database the caller passes in,
 * while instance methods work through the database obtained in the constructor. Reads either list
 * every row ordered by title ignoring case or fetch one row by _id, and update rewrites the row
 * matched by the item's _id. cursorToItem converts rows by column position, so reads depend on the
 * column order in createTable.
 */
package app.database.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import app.util.DebugLog;

import bramevio.trueme.database.model.WebItem;

import java.util.ArrayList;
import java.util.List;

public class WebDAO {
    /**
     * Fetched once in the constructor. Each instance method checks that it is non-null and open
     * before use.
     */
    private SQLiteDatabase db;

    // constructor
    public WebDAO(Context context) {
        DebugLog.logInfo("WebDAO", "WebDAO(): getDatabase");
        db = RubyDatabaseHelper.getDatabase(context);
    }

    // database
    // create table
    public synchronized static boolean createTable(SQLiteDatabase db) {
        DebugLog.logDebug("WebDAO", "createTable()");
        boolean result = false;
        if (db != null && db.isOpen()) {
            try {
                String sql = "CREATE TABLE "
                        + "Web"
                        + " ("
                        + "_id"
                        + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + "title"
                        + " TEXT NOT NULL, "
                        + "url"
                        + " TEXT NOT NULL, "
                        + "thumbnail"
                        + " TEXT NOT NULL, "
                        + "thumbnail_bitmap_string"
                        + " TEXT"
                        + ")";

                db.execSQL(sql);
                result = true;
            } catch (SQLException e) {
                e.printStackTrace();
            }
        } else {
            DebugLog.logError("WebDAO", "db is null or closed");
        }
        return result;
    }

    /**
     * IF EXISTS lets this return true even when the table is absent.
     */
    public synchronized static boolean deleteTable(SQLiteDatabase db) {
        DebugLog.logDebug("WebDAO", "deleteTable()");
        boolean result = false;
        if (db != null && db.isOpen()) {
            // drop table
            try {
                String sql = "DROP TABLE IF EXISTS "
                        + "Web";
                db.execSQL(sql);
                result = true;
            } catch (SQLException e) {
                e.printStackTrace();
            }
        } else {
            DebugLog.logError("WebDAO", "db is null or closed");
        }
        return result;
    }

    // utility
    private ContentValues toContentValues(WebItem item) {
        ContentValues data = new ContentValues();
        data.put("title", item.getTitle());
        data.put("url", item.getUrl());
        data.put("thumbnail", item.getThumbnail());
        data.put("thumbnail_bitmap_string",
                item.getThumbnailBitmapString());
        return data;
    }

    private WebItem cursorToItem(Cursor cursor) {
        WebItem item = new WebItem();
        item.setId(cursor.getLong(0));
        item.setTitle(cursor.getString(1));
        item.setUrl(cursor.getString(2));
        item.setThumbnail(cursor.getString(
                3));
        item.setThumbnailBitmapString(cursor.getString(
                4));
        return item;
    }

    /**
     * COLLATE NOCASE orders ASCII letters regardless of case, so "apple" comes before "Banana".
     * Returns an empty list for an empty table and null when the database is unusable.
     */
    public synchronized List getAll() {
        DebugLog.logDebug("WebDAO", "getAll()");
        List itemList = null;
        if (db != null && db.isOpen()) {
            itemList = new ArrayList();
            Cursor cursor = null;
            try {
                // order by
                String orderBy =
                        "title"
                                + " COLLATE NOCASE"
                                + " ASC";

                // perform query
                cursor = db.query(
                        "Web", null, null, null, null, null,
                        orderBy,
                        null);

                // convert to list
                while (cursor.moveToNext()) {
                    WebItem item = cursorToItem(cursor);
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
            DebugLog.logError("WebDAO", "db is null or closed");
        }
        return itemList;
    }

    public synchronized WebItem getById(long id) {
        DebugLog.logDebugFormatIfEnabled("WebDAO", "get(): id = %d", id);
        WebItem item = null;
        if (db != null && db.isOpen()) {
            Cursor cursor = null;
            try {
                // The long id is concatenated directly into the SQL. Because _id is the primary
                // key, at most one row matches, and the ordering does not affect which row is
                // returned.
                String selection = "_id" + "=" + id;
                // order by
                String orderBy =
                        "title"
                                + " COLLATE NOCASE"
                                + " ASC";

                // perform query
                cursor = db.query(
                        "Web", null, selection, null, null,
                        null, orderBy, null);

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
            DebugLog.logError("WebDAO", "db is null or closed");
        }
        return item;
    }

    /**
     * Matches the row by the item's _id. Returns false, without inserting, when no row has that
     * id, and also for a null item or an unusable database.
     */
    public synchronized boolean update(WebItem item) {
        DebugLog.logDebug("WebDAO", "update()");
        boolean result = false;
        if (db != null && db.isOpen()) {
            // item assertion
            if (item == null) {
                DebugLog.logError("WebDAO", "item should not be null");
                return result;
            }

            try {
                String whereClause = "_id"
                        + "="
                        + item.getId();
                int affectedRow = db.update("Web",
                        toContentValues(item), whereClause, null);
                if (affectedRow > 0) {
                    result = true;
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
        } else {
            DebugLog.logError("WebDAO", "db is null or closed");
        }
        return result;
    }
}
