/*
 * Stores group records in the BroadcastGroup SQLite table, where each row holds a groupId, a
 * groupName and a members string under an autoincrement _id. The static createTable and dropTable
 * act on whatever database they are handed, so they can run before any instance exists. Instances
 * use the shared handle from RubyDatabaseHelper. toContentValues and cursorToItem are the only
 * mapping points between GroupItem and a row. The three insertOrUpdate variants share one loop:
 * look up each item by groupId, update the row if found, otherwise insert, all inside one
 * transaction. saveAll wraps the plain variant with one retry.
 */
package app.database.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;

import app.util.DebugLog;
import app.util.FabricEvents;

import bramevio.trueme.database.model.GroupItem;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

public class GroupDao {

    private static final String TAG = DebugLog.getTagPrefix() + "GroupDAO";

    /**
     * Set once in the constructor and never replaced. Each instance method checks that it is
     * non-null and open first, and logs an error and returns false or null otherwise rather than
     * throwing.
     */
    private SQLiteDatabase database;

    public GroupDao(Context context) {
        DebugLog.logInfo(TAG, "ChannelDAO(): getDatabase");
        database = RubyDatabaseHelper.getDatabase(context);
    }

    /**
     * The statement has no IF NOT EXISTS, so a second call throws SQLException, which is caught
     * and turns into a false return. The column order here fixes the positions 0 to 3 that
     * cursorToItem reads.
     */
    public synchronized static boolean createTable(SQLiteDatabase db) {
        DebugLog.logDebug(TAG, "createTable()");
        if (db != null && db.isOpen()) {
            boolean ret = false;
            try {
                db.execSQL(
                    "CREATE TABLE BroadcastGroup (" +
                        "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                        "groupId TEXT NOT NULL, " +
                        "groupName TEXT NOT NULL, " +
                        "allMembersJsonString TEXT" +
                    ")"
                );
                ret = true;
            } catch (SQLException e) {
                e.printStackTrace();
            }
            return ret;
        } else {
            DebugLog.logError(TAG, "createTable: db is null or closed");
            return false;
        }
    }

    /**
     * IF EXISTS lets the drop succeed on a missing table, so true means the statement ran, not
     * that a table was removed.
     */
    public synchronized static boolean dropTable(SQLiteDatabase db) {
        DebugLog.logDebug(TAG, "deleteTable()");
        if (db != null && db.isOpen()) {
            boolean ret = false;
            try {
                db.execSQL("DROP TABLE IF EXISTS BroadcastGroup");
                ret = true;
            } catch (SQLException e) {
                e.printStackTrace();
            }
            return ret;
        } else {
            DebugLog.logError(TAG, "deleteTable: db is null or closed");
            return false;
        }
    }

    /**
     * _id is left out, so an insert gets a new autoincrement key and an update keeps the row's
     * existing key.
     */
    private ContentValues toContentValues(GroupItem item) {
        ContentValues values = new ContentValues();
        values.put("groupId", item.getGroupId());
        values.put("groupName", item.getGroupName());
        values.put("allMembersJsonString", item.getAllMembersString());
        return values;
    }

    /**
     * Reads by position in createTable order: 0 _id, 1 groupId, 2 groupName, 3
     * allMembersJsonString. The queries pass null columns to get all of them in that order; any
     * other column list would fill the wrong fields.
     */
    private GroupItem cursorToItem(Cursor cursor) {
        GroupItem item = new GroupItem();
        item.setId(cursor.getLong(0));
        item.setGroupId(cursor.getString(1));
        item.setGroupName(cursor.getString(2));
        item.setAllMembersString(cursor.getString(3));
        return item;
    }

    /**
     * Deletes every row with this groupId and returns true if at least one went. No match and a
     * caught SQLException both give false.
     */
    public synchronized boolean deleteByGroupId(String groupId) {
        DebugLog.logInfoFormatIfEnabled(TAG, "delete(): groupId = %s", groupId);
        if (database != null && database.isOpen()) {
            boolean result = false;
            try {
                String where = "groupId=?";
                // String.valueOf turns a null groupId into the text null, so the bind argument
                // itself is never null.
                String[] whereArgs = {String.valueOf(groupId)};
                int affectedRows = database.delete("BroadcastGroup", where, whereArgs);
                if (affectedRows > 0) {
                    result = true;
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
            return result;
        } else {
            DebugLog.logError(TAG, "delete: db is null or closed");
            return false;
        }
    }

    /**
     * Returns the first matching row. The query has no order, so with duplicate groupIds SQLite
     * decides which row comes back. No match and a caught error both give null.
     */
    public synchronized GroupItem getByGroupId(String groupId) {
        DebugLog.logDebugFormatIfEnabled(TAG,"get(): groupId = %s", groupId);
        if (database != null && database.isOpen()) {
            GroupItem groupItem = null;
            Cursor cursor = null;
            try {
                String where = "groupId=?";
                String[] whereArgs = {String.valueOf(groupId)};
                cursor = database.query("BroadcastGroup", null, where, whereArgs, null, null, null, null);
                if (cursor.moveToFirst()) {
                    groupItem = cursorToItem(cursor);
                }
            } catch (SQLException e) {
                e.printStackTrace();
            } finally {
                // Closing in finally releases the cursor even when reading or mapping throws.
                if (cursor != null) {
                    cursor.close();
                }
            }
            return groupItem;
        } else {
            DebugLog.logError(TAG, "get: db is null or closed");
            return null;
        }
    }

    /**
     * Sorts by name ignoring letter case, so Alpha, beta, Gamma come out in that order. An empty
     * table gives an empty list. A query error gives whatever rows were read before it. Only a
     * null or closed database gives null.
     */
    public synchronized List getAll() {
        DebugLog.logDebug(TAG,"getAll()");
        if (database != null && database.isOpen()) {
            List itemList = new ArrayList();
            Cursor cursor = null;
            try {
                cursor = database.query("BroadcastGroup", null, null, null, null, null, "groupName COLLATE NOCASE ASC", null);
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
            DebugLog.logError(TAG, "getAll: db is null or closed");
            return null;
        }
    }

    /**
     * Returns the same list object; items that were inserted now carry their new _id. A null list
     * gives null, and an empty list comes back unchanged without touching the database. Each
     * item's SQLException is caught, so one failing item does not stop the rest. The transaction
     * is still marked successful afterwards.
     */
    public synchronized List insertOrUpdate(List itemList) {
        DebugLog.logDebug(TAG,"insertOrUpdate()");
        if (database != null && database.isOpen()) {
            if (itemList == null) {
                DebugLog.logError(TAG,"insertOrUpdate: itemList should not be null");
                return null;
            } else if (itemList.size() > 0) {
                DebugLog.logDebugFormat(TAG,"insertOrUpdate: count = %d", itemList.size());
                try {
                    // getByGroupId is called inside this transaction on the same thread. The
                    // synchronized lock is reentrant, so that nested call does not block.
                    database.beginTransaction();
                    for (int i = 0, size = itemList.size(); i < size; i++) {
                        GroupItem item = (GroupItem) itemList.get(i);
                        try {
                            // A found row takes the incoming name and members. On this path the
                            // incoming item's own id is left as it was.
                            GroupItem groupItem = getByGroupId(item.getGroupId());
                            if (groupItem != null) {
                                groupItem.setGroupId(item.getGroupId());
                                groupItem.setGroupName(item.getGroupName());
                                groupItem.setAllMembersString(item.getAllMembersString());
                                DebugLog.logInfoFormatIfEnabled(TAG,"insertOrUpdate(): groupItem = %s", new Gson().toJson(groupItem));
                                String where = "groupId=?";
                                String[] whereArgs = {String.valueOf(item.getGroupId())};
                                // The where clause matches by groupId, so every row with that id
                                // is rewritten. continue skips the insert only when at least one
                                // row changed.
                                int updateCount = database.update("BroadcastGroup", toContentValues(groupItem), where, whereArgs);
                                if (updateCount > 0) {
                                    continue;
                                }
                            }
                        } catch (SQLException e) {
                            e.printStackTrace();
                        }
                        // Nothing was updated, so the item is inserted as a new row
                        try {
                            // createGroupEvent runs before the insert, and createGroupSuccessEvent
                            // only if insert returns without throwing. SQLiteDatabase.insert
                            // reports a failed write as -1 rather than an exception, so that value
                            // would then be set as the item's id.
                            FabricEvents.createGroupEvent();
                            itemList.set(i, item);
                            item.setId(database.insert("BroadcastGroup", null, toContentValues(item)));
                            FabricEvents.createGroupSuccessEvent();
                        } catch (SQLException e) {
                            e.printStackTrace();
                        }
                    }
                    // Committing here keeps every write that succeeded, even when some items hit
                    // caught errors in the loop.
                    database.setTransactionSuccessful();
                    database.endTransaction();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            } else {
                DebugLog.logDebug(TAG,"insertOrUpdate: itemList is empty");
            }
            return itemList;
        } else {
            DebugLog.logError(TAG, "insertOrUpdate: db is null or closed");
            return null;
        }
    }

    /**
     * Uses the same lookup, update or insert loop as insertOrUpdate, with one difference on
     * update. A stored row whose groupId equals _My Team, ignoring case, is saved with the name My
     * Team whatever name was passed in. New rows are inserted with the incoming name as given, so
     * the fixed name applies only once the row already exists.
     */
    public synchronized List insertOrUpdateByEdit(List itemList) {
        DebugLog.logDebug(TAG,"insertOrUpdateByEdit()");
        if (database != null && database.isOpen()) {
            if (itemList == null) {
                DebugLog.logError(TAG,"insertOrUpdateByEdit: itemList should not be null");
                return null;
            } else if (itemList.size() > 0) {
                DebugLog.logDebugFormat(TAG,"insertOrUpdateByEdit: count = %d", itemList.size());
                try {
                    database.beginTransaction();
                    for (int i = 0, size = itemList.size(); i < size; i++) {
                        GroupItem item = (GroupItem) itemList.get(i);
                        try {
                            GroupItem groupItem = getByGroupId(item.getGroupId());
                            if (groupItem != null) {
                                groupItem.setAllMembersString(item.getAllMembersString());
                                groupItem.setGroupName(item.getGroupName());
                                // The "_My Team" group always keeps the name "My Team"
                                if (groupItem.getGroupId().equalsIgnoreCase("_My Team")) {
                                    groupItem.setGroupName("My Team");
                                }
                                DebugLog.logInfoFormatIfEnabled(TAG,"insertOrUpdateByEdit(): update groupItem = %s", new Gson().toJson(groupItem));
                                String where = "groupId=?";
                                String[] whereArgs = {String.valueOf(item.getGroupId())};
                                int updateCount = database.update("BroadcastGroup", toContentValues(groupItem), where, whereArgs);
                                if (updateCount > 0) {
                                    continue;
                                }
                            }
                        } catch (SQLException e) {
                            e.printStackTrace();
                        }
                        try {
                            FabricEvents.createGroupEvent();
                            item = (GroupItem) itemList.get(i);
                            DebugLog.logInfoFormatIfEnabled(TAG,"insertOrUpdateByEdit(): insert groupItem = %s", new Gson().toJson(item));
                            item.setId(database.insert("BroadcastGroup", null, toContentValues(item)));
                            FabricEvents.createGroupSuccessEvent();
                        } catch (SQLException e) {
                            e.printStackTrace();
                        }
                    }
                    database.setTransactionSuccessful();
                    database.endTransaction();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            } else {
                DebugLog.logDebug(TAG,"insertOrUpdateByEdit: itemList is empty");
            }
            return itemList;
        } else {
            DebugLog.logError(TAG, "insertOrUpdateByEdit: db is null or closed");
            return null;
        }
    }

    /**
     * Upserts groups and merges members for rows whose stored name equals My Team, ignoring case.
     * Rows with any other name are found but rewritten with their own stored values, so their name
     * and members stay the same. Groups not found are inserted exactly as passed in.
     */
    public synchronized List insertOrUpdateMyTeam(List itemList) {
        DebugLog.logDebug(TAG,"insertOrUpdateMyTeam()");
        if (database != null && database.isOpen()) {
            if (itemList == null) {
                DebugLog.logError(TAG,"insertOrUpdateMyTeam: itemList should not be null");
                return null;
            } else if (itemList.size() > 0) {
                DebugLog.logDebugFormat(TAG,"insertOrUpdateMyTeam: count = %d", itemList.size());
                try {
                    database.beginTransaction();
                    for (int i = 0, s = itemList.size(); i < s; i++) {
                        GroupItem item = (GroupItem) itemList.get(i);
                        try {
                            GroupItem dbItem = getByGroupId(item.getGroupId());
                            if (dbItem != null) {
                                if (dbItem.getGroupName().equalsIgnoreCase("My Team")) {
                                    // Incoming members come first, followed by the stored ones.
                                    // For example, stored [a, b] and incoming [b, c] give b, c, a,
                                    // b.
                                    ArrayList dbMemberArr = new ArrayList(Arrays.asList(dbItem.getAllMemberStringArray()));
                                    List localMemberArr = new ArrayList(Arrays.asList(item.getAllMemberStringArray()));
                                    localMemberArr = new ArrayList(Arrays.asList(item.getAllMemberStringArray()));
                                    localMemberArr.addAll(dbMemberArr);
                                    // Stream.distinct needs API 24 (N) and keeps the first
                                    // occurrence in list order, so the example becomes b, c, a.
                                    // Below API 24 the incoming members simply replace the stored
                                    // ones.
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                        List mergedMemberList = (List) localMemberArr.stream().distinct().collect(Collectors.toList());
                                        String[] mergedMemberArr = new String[mergedMemberList.size()];
                                        mergedMemberArr = (String[]) mergedMemberList.toArray(mergedMemberArr);
                                        // Arrays.toString writes the merged members as [b, c, a],
                                        // with a comma and a space between entries. That text
                                        // becomes the members string of a new GroupItem built from
                                        // the stored id and name.
                                        String mergedMembersString = Arrays.toString(mergedMemberArr);
                                        dbItem = new GroupItem(dbItem.getGroupId(), dbItem.getGroupName(), mergedMembersString);
                                    } else {
                                        dbItem.setAllMembersString(item.getAllMembersString());
                                    }
                                }

                                DebugLog.logInfoFormatIfEnabled(TAG,"insertOrUpdateMyTeam(): groupItem = %s", new Gson().toJson(dbItem));
                                String where = "groupId=?";
                                String[] whereArgs = {String.valueOf(item.getGroupId())};
                                // item and dbItem carry the same groupId, since the lookup matched
                                // on it. So this rewrites exactly the row that was read.
                                int updateCount = database.update("BroadcastGroup", toContentValues(dbItem), where, whereArgs);
                                if (updateCount > 0) {
                                    continue;
                                }
                            }
                        } catch (SQLException e) {
                            e.printStackTrace();
                        }
                        try {
                            FabricEvents.createGroupEvent();
                            item = (GroupItem) itemList.get(i);
                            item.setId(database.insert("BroadcastGroup", null, toContentValues(item)));
                            FabricEvents.createGroupSuccessEvent();
                        } catch (SQLException e) {
                            e.printStackTrace();
                        }
                    }
                    database.setTransactionSuccessful();
                    database.endTransaction();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            } else {
                DebugLog.logDebug(TAG,"insertOrUpdateMyTeam: itemList is empty");
            }
            return itemList;
        } else {
            DebugLog.logError(TAG, "insertOrUpdateMyTeam: db is null or closed");
            return null;
        }
    }

    /**
     * A null list gives false without touching the database. Otherwise true means insertOrUpdate
     * returned a non-null list, not that each row was written, since per-item errors are caught
     * inside it.
     */
    public synchronized boolean saveAll(List itemList) {
        DebugLog.logDebug(TAG,"updateByUid()");
        if (database != null && database.isOpen()) {
            if (itemList == null) {
                DebugLog.logError(TAG,"item should not be null");
                return false;
            }

            boolean result = false;
            try {
                List ret = insertOrUpdate(itemList);
                if (ret != null) {
                    result = true;
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }

            // If the first attempt failed, try once more
            if (!result) {
                result = insertOrUpdate(itemList) != null;
            }

            return result;
        } else {
            DebugLog.logError(TAG,"db is null or closed");
            return false;
        }
    }

}
