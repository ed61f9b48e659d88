/*
 * Keeps an in-memory cache of group rows from GroupDao, as a list plus maps keyed by name and by
 * id, and keeps it in step with database writes. Each add, restore and delete writes through
 * GroupDao on BackgroundExecutor. It then queues a reload that replaces the list and rebuilds both
 * maps, notifies registered OnGroupListener objects, and answers the optional callback. The export
 * methods write the groups to one encrypted file, and decryptFileToGroup reads that file back. The
 * cache stays empty until init has queued a reload and that reload has run.
 */
package bramevio.trueme.model;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import bramevio.trueme.database.model.GroupItem;
import bramevio.trueme.model.listeners.OnContactToJsonFileCallback;
import bramevio.trueme.model.listeners.OnGroupListener;
import bramevio.trueme.model.listeners.R2Callback;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import callback.DecryptCallback;
import callback.EncryptCallback2;
import crypto.FileCryptoManager;
import app.database.dao.GroupDao;
import app.files.FileManager;
import app.util.BackgroundExecutor;
import app.util.DebugLog;
import app.util.GsonDeserializer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GroupManager {
    private static final String TAG = DebugLog.getTagPrefix() + "GroupManager";

    /**
     * This class is singleton.
     */
    private Context              mContext;
    /**
     * Created lazily by getInstance and then reused; deinit clears the cached contents but leaves
     * this reference set.
     */
    private static GroupManager  sInstance;

    /**
     * Iteration in notifyUpdateGroupList locks this list, as a synchronized list needs for
     * traversal, while add and remove lock it themselves.
     */
    private final List<OnGroupListener> mOnGroupListeners = Collections.synchronizedList(
            new ArrayList<OnGroupListener>());
    /**
     * Both maps are filled only by initGroupMapInBGThread from mGroupList. If two groups share a
     * name or an id, the later one in the list wins.
     */
    private Map<String, GroupItem> mGroupNameMap = new HashMap<>();
    private Map<String, GroupItem> mGroupIdMap = new HashMap<>();
    /**
     * Each reload and each export replace this list with a fresh GroupDao.getAll result. The
     * exports also remove My Team rows from it, so until the next reload the list can lack a group
     * that the maps still hold.
     */
    private List<GroupItem>      mGroupList = new ArrayList<>();

    /**
     * A null context fails here at once, and only the application context is stored.
     */
    private GroupManager(Context context) {
        if (context == null) {
            DebugLog.logError(TAG, "GroupManager(): context should not be null");
            throw new RuntimeException("context should not be null");
        }

        mContext = context.getApplicationContext();
    }

    /**
     * edit picks insertOrUpdateByEdit, otherwise insertOrUpdateMyTeam. The callback succeeds
     * whenever the DAO returns a non-null list, even an empty one.
     */
    private void addGroups(final boolean edit, final List<GroupItem> groupList,
                           final R2Callback.DefaultCallback callback) {
        DebugLog.logDebug(TAG, "addGroups()");

        // The DAO write, reload and notification all run inside the executor task, so the caller
        // returns at once and the callback fires from that task.
        BackgroundExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                GroupDao groupDao = new GroupDao(mContext);
                List<GroupItem> numberInsertedGroupList = null;
                if (edit) {
                    numberInsertedGroupList = groupDao.insertOrUpdateByEdit(groupList);
                } else {
                    numberInsertedGroupList = groupDao.insertOrUpdateMyTeam(groupList);
                }

                // The reload is queued as a separate task, so notifyUpdateGroupList below can
                // reach listeners before mGroupList and the maps show this write.
                loadGroupListFromDB();
                notifyUpdateGroupList();
                if (callback != null) {
                    if (numberInsertedGroupList != null) {
                        callback.onSucceeded(null);
                    }
                    else {
                        // A null list from the DAO is reported as DELETE_GROUP_FAIL, the same code
                        // that restore and delete use.
                        callback.onFailed(Constants.FAIL_REASON.DELETE_GROUP_FAIL, null);
                    }
                }
            }
        });
    }

    /**
     * Returns the singleton instance; the given context is not used, the application context is.
     */
    public static GroupManager getInstance(Context context) {
        // Built on the first call; every later call returns that same instance.
        if (sInstance == null) {
            synchronized (GroupManager.class) {
                sInstance = new GroupManager(ApplicationContextHelper.getInstance().getContext());
            }
        }
        return sInstance;
    }

    /**
     * Synchronized on this, the same monitor the two map getters use, so a lookup waits until the
     * rebuild is done. The maps are filled from a copy of whichever list mGroupList pointed to
     * when the copy was taken.
     */
    private synchronized void initGroupMapInBGThread() {
        DebugLog.logDebug(TAG, "initGroupMapInBGThread()");
        mGroupNameMap.clear();
        mGroupIdMap.clear();
        List<GroupItem> tmpList = new ArrayList<>();
        tmpList.addAll(mGroupList);
        for (int i = 0; i < tmpList.size(); i++) {
            GroupItem groupItem = tmpList.get(i);
            mGroupNameMap.put(groupItem.getGroupName(), groupItem);
            mGroupIdMap.put(groupItem.getGroupId(), groupItem);
        }
    }

    /**
     * Runs asynchronously: the list is swapped for a fresh getAll result and the maps are then
     * rebuilt from it.
     */
    private void loadGroupListFromDB() {
        DebugLog.logDebug(TAG, "loadGroupListFromDB()");
        BackgroundExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                GroupDao groupDao = new GroupDao(mContext);
                mGroupList = groupDao.getAll();
                initGroupMapInBGThread();
            }
        });
    }

    /**
     * Listeners run on the calling thread, which for every write path here is an executor task.
     */
    private void notifyUpdateGroupList() {
        synchronized (mOnGroupListeners) {
            for (OnGroupListener groupListener : mOnGroupListeners) {
                groupListener.onNotifyGroupListUpdated();
            }
        }
    }

    private void restoreGroups(final List<GroupItem> groupList, final R2Callback.DefaultCallback callback) {
        DebugLog.logDebug(TAG, "restoreGroups()");

        BackgroundExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                GroupDao groupDao = new GroupDao(mContext);
                // Success here depends on the boolean from saveAll, unlike addGroups, which only
                // checks for a non-null list.
                boolean isRestored = groupDao.saveAll(groupList);
                loadGroupListFromDB();
                notifyUpdateGroupList();
                if (callback != null) {
                    if (isRestored) {
                        callback.onSucceeded(null);
                    }
                    else {
                        callback.onFailed(Constants.FAIL_REASON.DELETE_GROUP_FAIL, null);
                    }
                }
            }
        });
    }

    /**
     * Wraps the single item in a list so it takes the same background write path as a batch.
     */
    public void addOrUpdateGroup(final boolean edit, final GroupItem groupItem,
                                 final R2Callback.DefaultCallback callback) {
        DebugLog.logDebug(TAG, "addOrUpdateGroup()");
        List<GroupItem> groupItemList = new ArrayList<>();
        groupItemList.add(groupItem);
        addGroups(edit, groupItemList, callback);
    }

    public void decryptFileToGroup(final OnContactToJsonFileCallback callback) {
        DebugLog.logDebug(TAG, "decryptFileToGroup() ");

        // This is the path both export methods write to, so it reads back what either of them
        // produced.
        String groupFilePath = FileManager.getGroupsFilePath(mContext);

        File groupFile = new File(groupFilePath);
        // A missing file is reported only through onFileNotExist; neither onFailed nor onSucceeded
        // is called.
        if (!groupFile.exists()) {
            DebugLog.logDebug(TAG, "groupFile is not exist ");
            callback.onFileNotExist();
            return;
        }

        FileCryptoManager fileCryptoManager = FileCryptoManager.getInstance(mContext);
        fileCryptoManager.decryptFileWithKey(FileManager.getGroupsFilePath(mContext), new DecryptCallback() {
            @Override
            public void onFailed(int errorCode, String errorMessage) {
                callback.onFailed();
            }

            @Override
            public void onDecrypted(String filePath) {
                // Only the byte-array overload carries the result; this path-based overload just
                // logs.
                DebugLog.logError(TAG, "decryptFile onComplete, should NOT be called");
            }

            @Override
            public void onDecrypted(byte[] data) {
                DebugLog.logInfo(TAG, "decryptFileToBuffer onComplete");
                // The bytes are decoded with the platform default charset, which matches the plain
                // getBytes call used on export.
                String groupJsonString = new String(data);
                // The payload is a JSON array of strings, each holding one serialized group, so an
                // array of two strings yields two GroupItem objects.
                String[] groupJsonArray = GsonDeserializer.fromJson2(groupJsonString, String[].class);
                boolean insertR2RFByQR = false;

                for (String groupJson : groupJsonArray) {
                    GroupItem groupItem = new GroupItem(groupJson);
                    String groupItemId = groupItem.getGroupId();
                    String groupItemName = groupItem.getGroupName();

                    DebugLog.logDebugIfEnabled(TAG, "groupItem.getGroupId() = " + groupItem.getGroupId());
                    DebugLog.logDebugIfEnabled(TAG, "groupItem.getGroupName() = " + groupItem.getGroupName());

                    // Ids without RR2 are restored one at a time with no callback, so their
                    // results are not checked before onSucceeded.
                    if (!groupItemId.contains("RR2")) {
                        restoreAndUpdateGroup(groupItem, null);
                    }
                    else {
                        insertR2RFByQR = true;
                        // The text after the marker is the uid: the id _RR2 Fan_u42 splits into an
                        // empty string and u42, so u42 is passed on. Ids containing RR2 without
                        // this marker only set the flag.
                        if (groupItemId.contains("_RR2 Fan_")) {
                            String rr2Uid = groupItemId.split("_RR2 Fan_")[1];
                            DebugLog.logDebugIfEnabled(TAG, "groupItem.split() = " + groupItemId.split("_RR2 Fan_")[1]);
                            RR2Manager.getInstance().insertOrUpdateByRR2Uid(
                                    rr2Uid,
                                    "",
                                    groupItemName,
                                    0,
                                    false
                            );
                        }
                    }
                }
                // This runs once after the loop, not once per item, whenever any id contained RR2,
                // even if none carried the _RR2 Fan_ marker.
                if (insertR2RFByQR) {
                    RR2Manager.getInstance().kycRR2AvatarFanSubscribed(true);
                    ApplicationContextHelper.getInstance().getContext().sendBroadcast(new Intent("nfc_update_contact_list"));
                }
                // This is reported as soon as the loop has queued its restores, before those
                // background writes finish.
                callback.onSucceeded(groupFilePath);
            }
        });
    }

    /**
     * Listeners and cached data are cleared but sInstance stays, so init must run again before
     * lookups return anything.
     */
    public void deinit() {
        DebugLog.logInfo(TAG, "deinit()");
        mOnGroupListeners.clear();
        mGroupNameMap.clear();
        mGroupIdMap.clear();
        mGroupList.clear();
    }

    public void deleteGroup(final GroupItem groupItem, final R2Callback.DefaultCallback callback) {
        DebugLog.logDebug(TAG, "deleteGroup()");
        // The My Team visibility flag is switched off before the delete is queued and stays off
        // even if the delete fails.
        if (groupItem.getGroupId().equalsIgnoreCase("_My Team")) {
            SharedPrefManager.getInstance().setMyTeamGroupShow(false);
        }
        BackgroundExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                GroupDao groupDao = new GroupDao(mContext);
                boolean result = groupDao.deleteByGroupId(groupItem.getGroupId());
                loadGroupListFromDB();
                notifyUpdateGroupList();
                if (callback != null) {
                    if (result) {
                        callback.onSucceeded(null);
                    }
                    else {
                        callback.onFailed(Constants.FAIL_REASON.DELETE_GROUP_FAIL, null);
                    }
                }
            }
        });
    }

    public void encryptGroupToFile(final OnContactToJsonFileCallback callback) {
        DebugLog.logDebug(TAG, "encryptGroupToFile() ");
        synchronized (mGroupList) {
            BackgroundExecutor.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    GroupDao groupDao = new GroupDao(mContext);
                    // The fresh DAO list becomes the cache itself, so the My Team removal below
                    // edits the cached list, not a copy.
                    mGroupList = groupDao.getAll();

                    //Exclude "My Team" from the exported group list
                    List<GroupItem> myTeamItem = new ArrayList<>();
                    for (GroupItem item : mGroupList) {
                        // Names are compared ignoring case, so a group named My Team in any casing
                        // is left out of the export.
                        if (item.getGroupName().equalsIgnoreCase("My Team")) {
                            myTeamItem.add(item);
                        }
                    }

                    mGroupList.removeAll(myTeamItem);

                    List<GroupItem> groupList = new ArrayList<>();
                    groupList.addAll(mGroupList);

                    // An empty list is only logged; the export still encrypts and writes an empty
                    // JSON array.
                    if (groupList.size() == 0) {
                        DebugLog.logError(TAG, "encryptGroupToFile, groupDAO.getAll() = 0");
                    }
                    int groupListSize = groupList.size();
                    String groupItemJsonStringList[] = new String[groupListSize];
                    for (int i = 0; i < groupListSize; i++) {
                        // Each group becomes its own JSON string, and Gson then encodes the string
                        // array, so the file holds a JSON array of strings rather than nested
                        // objects.
                        groupItemJsonStringList[i] = groupList.get(i).GroupItemToJsonString();
                    }

                    Gson gson = new GsonBuilder().create();
                    byte[] groupListBytes = gson.toJson(groupItemJsonStringList).getBytes();

                    String encryptionFilePath = FileManager.getGroupsFilePath(mContext);
                    FileCryptoManager fileCryptoManager = FileCryptoManager.getInstance(mContext);

                    fileCryptoManager.encryptStreamWithCallback(new ByteArrayInputStream(groupListBytes), encryptionFilePath, new EncryptCallback2() {
                        @Override
                        public void onAllFileEncrypted(String encryptedPath) {
                            DebugLog.logInfoIfEnabled(TAG, "onAllFileEncrypted to " + encryptedPath);
                            // The caller receives the path the encryptor reports; per-file
                            // onEncryptedFile events are ignored.
                            callback.onSucceeded(encryptedPath);
                        }

                        @Override
                        public void onFailed(int errorCode, String errorMessage, String filePath) {
                            Log.w(TAG, "Encrypt onFailed: error= " + errorCode + ", " + errorMessage);
                            callback.onFailed();
                        }

                        @Override
                        public void onEncryptedFile(String filePath) {

                        }
                    });
                }
            });
        }
    }

    /**
     * Follows the same steps as encryptGroupToFile and writes to the same path. It differs only in
     * building each entry with GroupItemToJsonObject().toString() and encrypting through
     * encryptStream instead of encryptStreamWithCallback.
     */
    public void encryptGroupToS3File(final OnContactToJsonFileCallback callback) {
        DebugLog.logDebug(TAG, "encryptGroupToS3File() ");
        synchronized (mGroupList) {
            BackgroundExecutor.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    GroupDao groupDao = new GroupDao(mContext);
                    mGroupList = groupDao.getAll();

                    //Exclude "My Team" from the exported group list
                    List<GroupItem> myTeamItem = new ArrayList<>();
                    for (GroupItem item : mGroupList) {
                        if (item.getGroupName().equalsIgnoreCase("My Team")) {
                            myTeamItem.add(item);
                        }
                    }

                    mGroupList.removeAll(myTeamItem);

                    List<GroupItem> groupList = new ArrayList<>();
                    groupList.addAll(mGroupList);

                    if (groupList.size() == 0) {
                        DebugLog.logError(TAG, "encryptGroupToFile, groupDAO.getAll() = 0");
                    }
                    int groupListSize = groupList.size();
                    String groupItemJsonObjectList[] = new String[groupListSize];
                    for (int i = 0; i < groupListSize; i++) {
                        groupItemJsonObjectList[i] = groupList.get(i).GroupItemToJsonObject().toString();
                    }

                    Gson gson = new GsonBuilder().create();
                    byte[] groupListBytes = gson.toJson(groupItemJsonObjectList).getBytes();

                    String encryptionFilePath = FileManager.getGroupsFilePath(mContext);
                    FileCryptoManager fileCryptoManager = FileCryptoManager.getInstance(mContext);

                    fileCryptoManager.encryptStream(new ByteArrayInputStream(groupListBytes), encryptionFilePath, new EncryptCallback2() {
                        @Override
                        public void onAllFileEncrypted(String encryptedPath) {
                            DebugLog.logInfoIfEnabled(TAG, "onAllFileEncrypted to " + encryptedPath);
                            callback.onSucceeded(encryptedPath);
                        }

                        @Override
                        public void onFailed(int errorCode, String errorMessage, String filePath) {
                            Log.w(TAG, "Encrypt onFailed: error= " + errorCode + ", " + errorMessage);
                            callback.onFailed();
                        }

                        @Override
                        public void onEncryptedFile(String filePath) {

                        }
                    });
                }
            });
        }
    }

    /**
     * Returns null for a null or empty id as well as for an unknown one. Being synchronized, it
     * waits for any map rebuild in progress.
     */
    public synchronized GroupItem getGroupByIdFromMap(final String uid) {
        DebugLog.logDebug(TAG, "getGroupByNameFromMap()");
        if (TextUtils.isEmpty(uid)) {
            DebugLog.logWarn(TAG, "name is empty");
            return null;
        }
        return mGroupIdMap.get(uid);
    }

    /**
     * Keys are exact group names, so this lookup is case-sensitive, unlike the My Team checks
     * elsewhere.
     */
    public synchronized GroupItem getGroupByNameFromMap(final String groupName) {
        DebugLog.logDebug(TAG, "getGroupByNameFromMap()");

        if (TextUtils.isEmpty(groupName)) {
            DebugLog.logWarn(TAG, "name is empty");
            return null;
        }

        return mGroupNameMap.get(groupName);
    }

    /**
     * Queues the first reload; both lookups return null until it has finished.
     */
    public void init() {
        DebugLog.logInfo(TAG, "init()");
        loadGroupListFromDB();
    }

    public void registerOnGroupListener(OnGroupListener groupListener) {
        DebugLog.logDebug(TAG, "registerOnGroupListener()");
        // The contains check keeps at most one registration per listener, so each listener is told
        // once per update.
        if (!mOnGroupListeners.contains(groupListener)) {
            mOnGroupListeners.add(groupListener);
        }
    }

    /**
     * Saves the item on the calling thread first. restoreGroups then saves it again in the
     * background, and the callback reports that second result.
     */
    public void restoreAndUpdateGroup(final GroupItem groupItem, final R2Callback.DefaultCallback callback) {
        DebugLog.logDebug(TAG, "restoreAndUpdateGroup()");

        List<GroupItem> groupItemList = new ArrayList<>();
        groupItemList.add(groupItem);

        new GroupDao(mContext).saveAll(groupItemList);

        restoreGroups(groupItemList, callback);
    }

    public void unregisterOnGroupListener(OnGroupListener groupListener) {
        DebugLog.logDebug(TAG, "unregisterOnGroupListener()");
        mOnGroupListeners.remove(groupListener);
    }

    /**
     * Returns the live cached list, not a copy. Each reload and export swap the list out, so a
     * reference kept by the caller goes stale.
     */
    public List<GroupItem> getContactList() {
        return mGroupList;
    }
}
