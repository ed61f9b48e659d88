/*
 * Backs up app files to Drive and restores the newest backup, each job an AsyncTask reporting to a
 * TaskListener. Upload creates DriveItems under a temporary folder in list order, so parents exist
 * before children, then deletes the old backup folder and renames the temporary one in its place.
 * Download picks the newest backup root, lists every file tagged with the marker app property,
 * links parents by Drive id, keeps the root's subtree, sorts parents first, maps items to local
 * paths and writes the files. The singleton keeps the last task of each kind so cancelTasks can
 * stop them.
 */
package drivesync;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.http.FileContent;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.FileList;
import com.google.gson.Gson;

import app.util.DebugLog;
import bramevio.trueme.cloud.ruby.RestfulApiConstants;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GoogleDriveManager {

    private static final String TAG = DebugLog.getTagPrefix() + "GoogleDriveManager";

    /**
     * Drive query templates: the first matches any non-trashed item with the given app property
     * key and value, the second also requires a name, and the third matches folders by name alone,
     * with no app property check.
     */
    private static final String SEARCH_QUERY_APP_PROP = "trashed = false and appProperties has { key='%s' and value='%s' }";
    private static final String SEARCH_QUERY_NAME_APP_PROP = "trashed = false and name = '%s' and appProperties has { key='%s' and value='%s' }";
    private static final String SEARCH_QUERY_NAME_FOLDER = "trashed = false and mimeType = 'application/vnd.google-apps.folder' and name = '%s'";
    /**
     * Key and value of the app property that uploadItem stamps on each item it creates and that
     * both download queries require.
     */
    private static final String QUERY_KEY_IX_SECURITY = "ix-security";
    private static final String QUERY_VALUE_IX_SECURITY = "i6Xjc69B8tsXL3yr";
    /**
     * Page size for every list request; the download listings follow nextPageToken across pages,
     * while deleteFolderByName and renameFolder read only the first page.
     */
    private static final int GOOGLE_SEARCH_SIZE_UPPER_BOUND = 10;
    /**
     * Download lists files in ascending modifiedTime order; sortByRank later reorders them, and
     * its stable sort keeps this order only among equal ranks.
     */
    private static final String GOOGLE_SEARCH_SORTING_PARAM = "modifiedTime";
    /**
     * Pause in milliseconds after each list page and after each file transfer, so a backup of 8
     * files spends at least 8 × 125 ms = 1 s sleeping on top of the requests.
     */
    private static final long THREAD_SLEEP_INTERVAL = 125L;

    /**
     * Upload writes into the TEMP folder and renames it to the plain name only after every item is
     * created, so an upload that stops early leaves the previous backup folder in place.
     */
    private static final String BACKUP_ROOT_FOLDER_NAME = "IX_R2";
    private static final String BACKUP_ROOT_FOLDER_NAME_TEMP = "IX_R2_TEMP";
    /**
     * Local backup directory under the app's files dir; every restored path must resolve inside
     * it, and the uploaded files are read from it.
     */
    private static final String BACKUP_DIR_NAME = "secretFiles";
    private static final String FILE_NAME_ACCOUNTS = "accounts.txt";
    private static final String FILE_NAME_GROUPS = "groups.txt";
    /**
     * Drive folder names that restore into differently named local directories, as mapped by
     * folderName.
     */
    private static final String FILE_NAME_GALLERY = "GALLERY";
    private static final String FILE_NAME_DOCUMENTS = "DOCUMENT";
    private static final String DIR_NAME_GALLERY = "mediaFiles";
    private static final String DIR_NAME_DOCUMENTS = "documentsFiles";

    // result codes of the tasks
    private static final int DOWNLOAD_SUCCESS = 0;
    /**
     * Reported to onFailed with the exception text whenever either task throws anything other than
     * UserRecoverableAuthIOException; codes 3 and 4 reach onFailed with empty text, and code 2
     * reaches no callback.
     */
    private static final int TASK_FAILED_EXCEPTION = 1;
    private static final int DOWNLOAD_CANCELED = 2;
    private static final int DOWNLOAD_NO_ROOT_FOLDER = 3;
    private static final int DOWNLOAD_NOTHING_FOUND = 4;


    private static GoogleDriveManager instance = null;

    private GoogleAccountCredential credential;

    private Context context;
    /**
     * Last started task of each kind; starting a new one replaces the reference without stopping
     * the earlier task, so cancelTasks reaches only the latest.
     */
    DownloadTask downloadTask;
    UploadTask uploadTask;

    private GoogleDriveManager(Context context, GoogleAccountCredential credential) {
        this.context = context;
        this.credential = credential;
    }

    /**
     * Context and credential are taken only on the first call. Later arguments are ignored;
     * setCredential replaces the stored credential. The tasks use the credential passed to
     * startUpload or startDownload.
     */
    public static GoogleDriveManager getInstance(Context context, GoogleAccountCredential credential) {
        if (instance == null) {
            instance = new GoogleDriveManager(context, credential);
        }
        return instance;
    }

    /**
     * cancel(false) does not interrupt a running transfer; the tasks check isCancelled between
     * items, so cancellation takes effect before the next file or item.
     */
    public void cancelTasks(){
        if(uploadTask != null)
            uploadTask.cancel(false);

        if(downloadTask != null)
            downloadTask.cancel(false);
    }

    public void setCredential(GoogleAccountCredential credential){
        DebugLog.logDebug(TAG, "setCredential()");
        // A null credential is only logged and is still stored.
        if(credential == null) DebugLog.logDebug(TAG, "setCredential(): credential should not be null");
        this.credential = credential;
    }

    /**
     * Builds a fresh UploadTask with the given credential; execute must be called on the main
     * thread, where onPreExecute calls listener.onStart before the work moves to a worker thread.
     */
    public void startUpload( GoogleAccountCredential credential, TaskListener listener) {
        uploadTask = new UploadTask(credential, this.context, listener);
        uploadTask.execute(0);
    }

    /**
     * Builds a fresh DownloadTask with the given credential and replaces the stored reference,
     * under the same main-thread rule as startUpload.
     */
    public void startDownload( GoogleAccountCredential credential, TaskListener listener) {
        downloadTask = new DownloadTask(credential, this.context, listener);
        downloadTask.execute();
    }

    /**
     * Restores the backup. doInBackground runs downloadAll on a worker thread, so onSuccess,
     * onFailed, onProgress and onAuthRequired are called off the main thread, while onStart runs
     * on it. items holds the working set of one run, and every helper below reads or changes it.
     */
    private class DownloadTask extends AsyncTask<Void, Void, String> {

        private Drive driveService = null;
        private Exception error = null;
        private Context context = null;
        private ArrayList<DriveItem> items = null;

        private TaskListener listener;

        DownloadTask( GoogleAccountCredential credential, Context context, TaskListener taskListener) {
            HttpTransport transport = AndroidHttp.newCompatibleTransport();
            JacksonFactory jsonFactory = JacksonFactory.getDefaultInstance();


            // The root URL is whatever getServerUrl returns for the library's default Drive URL.
            // If building throws, driveService stays null, and the first Drive call in
            // doInBackground throws a NullPointerException, which is reported through onFailed
            // with code 1.
            try {
                driveService = new Drive.Builder(transport, jsonFactory, credential)
                        .setRootUrl(RestfulApiConstants.getServerUrl(Drive.DEFAULT_ROOT_URL))
                        .setApplicationName("IX security")
                        .build();
            } catch (Exception e) {
                DebugLog.logError(TAG, "DownloadTask Exception = " + e.toString());
            }

            this.context = context;
            this.listener = taskListener;
        }

        // helper functions
        private void rankAncestors(DriveItem i) {
            // Adds one to the item and to each ancestor reached through parentFile, so once all
            // items are ranked each rank is one plus the item's number of descendants. For
            // example, a root holding folder A with two files gives the files 1, A 3 and the root
            // 4. Each parent must still be in items, which holds after removeOutsideRoot.
            i.rank++;
            if (i.parentFile == null) return;
            rankAncestors(findItemById(i.parentFile.getId()));
        }

        /**
         * Files keep their Drive name, the two known folder names map to their local directory
         * names, and other folders keep their name; for example, a folder named GALLERY under the
         * root restores to secretFiles/mediaFiles.
         */
        private String folderName(DriveItem item) {
            if (!item.folder) return item.name;
            switch (item.name) {
                case FILE_NAME_GALLERY:
                    return DIR_NAME_GALLERY;
                case FILE_NAME_DOCUMENTS:
                    return DIR_NAME_DOCUMENTS;
                default:
                    return item.name;
            }
        }
        // end of helper functions

        /**
         * Downloads the latest backup folder into local storage.
         *
         * @return one of the task result codes
         * @throws IOException
         */
        private int downloadAll() throws IOException {
            AndroidHttp.newCompatibleTransport();
            JacksonFactory.getDefaultInstance();

            // First thing's first, find the file named IX_R2. We'll use this as our root
            // element.
            com.google.api.services.drive.model.File rootFolder = findRootFolder();
            // Without a backup root nothing is listed, and the task fails with code 3.
            if (rootFolder == null) {
                return DOWNLOAD_NO_ROOT_FOLDER;
            }

            ArrayList<DriveItem> tempItems = new ArrayList<>();
            // This query matches items of every tagged backup folder, older ones included, and
            // does not filter by type; removeOutsideRoot later drops what is not under the chosen
            // root.
            String appProp = String.format(SEARCH_QUERY_APP_PROP,
                    QUERY_KEY_IX_SECURITY, QUERY_VALUE_IX_SECURITY);


            String pageToken = null;
            do {
                // Requests only the fields DriveItem and the parent linking need; the loop ends
                // when a page comes back without a nextPageToken.
                FileList result = driveService.files().list()
                        .setQ(appProp)
                        .setSpaces("drive")
                        .setPageToken(pageToken)
                        .setPageSize(GOOGLE_SEARCH_SIZE_UPPER_BOUND)
                        .setOrderBy(GOOGLE_SEARCH_SORTING_PARAM)
                        .setFields("nextPageToken, files(id, name, mimeType, parents, appProperties)")
                        .execute();

                List<com.google.api.services.drive.model.File> searchItems = result.getFiles();

                if (searchItems != null) {
                    for (com.google.api.services.drive.model.File file : searchItems) {
                        // converting each to a custom struct
                        DriveItem driveItem = new DriveItem(file);
                        tempItems.add(driveItem);
                        DebugLog.logInfo(TAG, String.format("%s (%s)\n", file.getName(), file.getId()));
                    }
                }
                pageToken = result.getNextPageToken();

                try {
                    Thread.sleep(THREAD_SLEEP_INTERVAL);
                } catch (Exception e) {
                    DebugLog.logError(TAG, "Thread sleep:" + e.toString());
                }
            } while (pageToken != null);


            // Early out if there is nothing to download.
            if (tempItems.size() == 1) {
                // Exactly one match ends the run with code 4. With zero matches the run continues,
                // finds no files and returns success.
                return DOWNLOAD_NOTHING_FOUND;
            }
            // Stored in the field because the helpers below work on items rather than taking a
            // list.
            items = tempItems;


            // Establish the parent relationships, drop items outside the root folder and
            // sort the items so that parents come before their children.
            linkParents();
            // Must follow linkParents, which sets the parent links this climbs.
            removeOutsideRoot(rootFolder);
            // Must follow the filtering, because rankAncestors looks each parent up in items and
            // needs it to be present.
            sortByRank();
            for (final DriveItem item : items) {
                DebugLog.logInfoIfEnabled(TAG, String.format("%s (%s,%s,%s) %d\n", item.name, item.driveId, item.parentDriveId, item.parentFile == null, item.rank));
            }

            // Next, we resolve the local-path equivalent of each
            // drive path, then create directories and download the files we need.
            resolveLocalPaths();
            for (final DriveItem item : items) {
                if (item.folder) {
                    File localDir = new File(item.localPath);
                    if (!localDir.exists()) {
                        // mkdir creates one level only, which works because parents come first. A
                        // failed mkdir is only logged, and the files inside that folder then fail
                        // when they are opened for writing.
                        if (localDir.mkdir()) {
                            DebugLog.logInfoIfEnabled(TAG, "create local folder:" + item.localPath);
                        } else {
                            DebugLog.logInfoIfEnabled(TAG, "false create local folder:" + item.localPath);

                        }
                    }
                }
            }

            // finally, we can start downloading the files and writing them.
            int numOfItemsToDownload = 0;
            // Only files are counted, so the progress ratio reaches 1.0 on the last file.
            for (final DriveItem item : items) {
                if (!item.folder) {
                    numOfItemsToDownload++;
                }
            }

            // download each wanted file
            int downloaded = 0;
            for (final DriveItem item : items) {
                if (!item.folder) {
                    // Cancellation is checked before each file; files already written stay on
                    // disk, and the run ends with code 2 and no listener callback.
                    if (isCancelled())
                        return DOWNLOAD_CANCELED;
                    downloadFile(item);
                    downloaded++;
                    try {
                        Thread.sleep(THREAD_SLEEP_INTERVAL);
                    } catch (Exception e) {
                        DebugLog.logError(TAG, "Thread sleep:" + e.toString());
                    }

                    // For example, 4 files report 0.25, 0.5, 0.75 and then 1.0.
                    float ratio = (float) (downloaded) / (float) (numOfItemsToDownload);
                    listener.onProgress(ratio);
                }
            }

            return DOWNLOAD_SUCCESS; // success.
        }

        /**
         * Errors are printed and rethrown, so the download ends as failed.
         */
        private void downloadFile(DriveItem item) throws IOException {

            try {
                DebugLog.logInfoIfEnabled(TAG, "Save item " + item.localPath + " started");
                // Opening the stream creates the local file or truncates it, replacing any earlier
                // copy.
                FileOutputStream opStream = new FileOutputStream(item.localPath);
                // Fetches the file content rather than its metadata and streams it straight into
                // the local file.
                driveService.files().get(item.driveId).executeMediaAndDownloadTo(opStream);
                opStream.close();
                DebugLog.logInfoIfEnabled(TAG, "Save item " + item.localPath + " finished");
            } catch (Exception e) {
                e.printStackTrace();
                // Wrapping keeps the declared IOException signature; doInBackground then reports
                // it with code 1, or through onAuthRequired when it is a
                // UserRecoverableAuthIOException.
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }

        }

        /**
         * Climbs each item's parent links to its topmost ancestor and drops the item unless that
         * ancestor is the chosen root, matched by Drive id. It iterates over a copy because
         * removing from items while iterating it would throw ConcurrentModificationException; the
         * parent fields of removed items stay set, so later climbs still work.
         */
        private void removeOutsideRoot(com.google.api.services.drive.model.File rootFolder) {
            ArrayList<DriveItem> workingSet = new ArrayList<>();
            workingSet.addAll(items);
            for (DriveItem item : workingSet) {
                DriveItem temp = item;
                while (temp.parent != null) {
                    temp = temp.parent;
                }

                if (!temp.driveFile.getId().equals(rootFolder.getId())) { // if the top-level parent of the item is not the rootFolder, remove it
                    DebugLog.logInfoIfEnabled(TAG, "filter out item " + item.driveId + ", DriveParentId: " + item.parentDriveId + ", name " + item.name);
                    items.remove(item);
                }
            }
        }

        /**
         * Lists every non-trashed item named IX_R2 that carries the marker app property, across
         * all pages, and returns the one with the greatest modifiedTime, or null when there is
         * none. For example, times 100, 300 and 200 select the second. On a tie the earlier-listed
         * item wins, since only a strictly greater time replaces it.
         */
        private com.google.api.services.drive.model.File findRootFolder() throws IOException {
            ArrayList<com.google.api.services.drive.model.File> tempItems = new ArrayList<>();

            String appProp = String.format(SEARCH_QUERY_NAME_APP_PROP,
                    BACKUP_ROOT_FOLDER_NAME, QUERY_KEY_IX_SECURITY, QUERY_VALUE_IX_SECURITY);
            String pageToken = null;
            do {
                FileList result = driveService.files().list()
                        .setQ(appProp)
                        .setSpaces("drive")
                        .setPageToken(pageToken)
                        .setPageSize(GOOGLE_SEARCH_SIZE_UPPER_BOUND)
                        .setFields("nextPageToken, files(id, name, mimeType, parents, appProperties, modifiedTime)")
                        .execute();

                List<com.google.api.services.drive.model.File> searchItems = result.getFiles();

                if (searchItems != null) {
                    for (com.google.api.services.drive.model.File file : searchItems) {
                        tempItems.add(file);
                        // modifiedTime is among the requested fields because this log line and the
                        // selection below read it.
                        DebugLog.logInfoIfEnabled(TAG, String.format("%s (%s)\n", file.getName(), file.getModifiedTime().toString()));
                    }
                }
                pageToken = result.getNextPageToken();

                try {
                    Thread.sleep(THREAD_SLEEP_INTERVAL);
                } catch (Exception e) {
                    DebugLog.logError(TAG, "Thread sleep:" + e.toString());
                }

            } while (pageToken != null);

            if (tempItems.size() == 0)
                return null;

            com.google.api.services.drive.model.File latest = tempItems.get(0);
            if (tempItems.size() == 1) {
                if (latest == null)
                    return null;
            } else {
                for (com.google.api.services.drive.model.File f : tempItems) {
                    if (f.getModifiedTime().getValue() > latest.getModifiedTime().getValue()) {
                        latest = f;
                    }
                }
            }

            DebugLog.logInfoIfEnabled(TAG, String.format("Root folder ID %s\n", latest.getId()));
            return latest;
        }

        /**
         * findItemById and findItemByDriveId both search items linearly on driveId and return the
         * first match or null, so ranking all items costs about n × depth × n comparisons.
         */
        private DriveItem findItemById(String id) {
            for (DriveItem i : items) {
                if (i.driveId.equals(id)) return i;
            }
            return null;
        }

        private DriveItem findItemByDriveId(String id) {
            for (DriveItem i : items) {
                if (i.driveId.equals(id)) return i;
            }
            return null;
        }

        /**
         * Points each item at the listed item whose Drive id equals its first parent id. Items
         * whose parent was not returned by the query, such as the backup root, get a null parent
         * and parentFile and count as top-level.
         */
        private void linkParents() {
            // find items in items with the given item's parent id and link them
            for (final DriveItem item : items) {
                DebugLog.logInfoIfEnabled(TAG, "item " + item.driveId + ", DriveParentId: " + item.parentDriveId + " DriveParents " + item.driveFile.getParents().toString());
                item.parent = findItemByDriveId(item.parentDriveId);
                if (item.parent != null) {
                    item.parentFile = item.parent.driveFile;
                } else item.parentFile = null;
                DebugLog.logInfoIfEnabled(TAG, "set item " + item.driveId + " DriveParent " + item.parentDriveId);
            }
        }

        /**
         * Gives a top-level item the backup directory itself, and every other item its parent's
         * path plus folderName. For example, a file named ../x under the root canonicalises to the
         * files dir itself, outside secretFiles, so it gets a null path and is skipped.
         */
        private void resolveLocalPaths() {
            File baseDir = new File(context.getFilesDir().getAbsolutePath() + "/" + BACKUP_DIR_NAME);
            ArrayList<DriveItem> outside = new ArrayList<>();
            for (final DriveItem item : items) {
                if (item.parentFile == null) {
                    item.localPath = context.getFilesDir().getAbsolutePath() + "/" + BACKUP_DIR_NAME;
                } else {
                    // Because items are sorted parents first, the parent's localPath is already
                    // resolved unless the parent was itself skipped.
                    DriveItem parentItem = findItemById(item.parentDriveId);
                    String path = null;
                    if (parentItem != null && parentItem.localPath != null) {
                        path = String.format("%s/%s", parentItem.localPath, folderName(item));
                    }
                    if (path == null || !isInsideDir(baseDir, new File(path))) {
                        DebugLog.logInfoIfEnabled(TAG, "skip item " + item.driveId + ", name " + item.name);
                        item.localPath = null;
                        outside.add(item);
                        continue;
                    }
                    item.localPath = path;
                }
                DebugLog.logInfoIfEnabled(TAG, "set item " + item.driveId + " fileURL " + item.localPath);
            }
            // Removal waits until after the loop, since removing while iterating items would throw
            // ConcurrentModificationException; descendants of a skipped item were skipped too,
            // because their parent's path was null.
            items.removeAll(outside);
        }

        /**
         * Compares canonical paths, so .. segments and symlinks are resolved first. The appended
         * separator stops a sibling such as secretFilesX from matching, and it means the directory
         * itself does not count as inside; any IOException counts as outside.
         */
        private boolean isInsideDir(File dir, File f) {
            try {
                String base = dir.getCanonicalPath() + File.separator;
                return f.getCanonicalPath().startsWith(base);
            } catch (IOException e) {
                return false;
            }
        }

        /**
         * Ranks every item, then sorts items in place by descending rank. This puts each ancestor
         * before its descendants, because an ancestor's rank is greater than every descendant's.
         * The return value is the same list that was sorted.
         */
        private ArrayList sortByRank() {
            // get the ranks
            for (final DriveItem item : items) {
                rankAncestors(item);
            }

            Collections.sort(items, new Comparator<DriveItem>() {
                public int compareByRank(DriveItem i1, DriveItem i2) {
                    // Subtraction cannot overflow because ranks are bounded by the item count.
                    return i2.rank - i1.rank;
                }

                @Override
                public int compare(DriveItem i1, DriveItem i2) {
                    return compareByRank(i1, i2);
                }
            });
            return items;
        }

        /**
         * Maps the code from downloadAll to listener calls: success calls onSuccess, cancellation
         * calls nothing, and codes 3 and 4 call onFailed with empty text.
         * UserRecoverableAuthIOException is caught before Exception because it is an IOException
         * subclass and must reach onAuthRequired rather than onFailed.
         */
        @Override
        protected String doInBackground(Void... params) {
            try {
                int result = downloadAll();

                switch (result) {
                    case DOWNLOAD_SUCCESS:
                        DebugLog.logInfo(TAG, "download doInBackground finished");

                        listener.onSuccess();
                        return "";

                    case DOWNLOAD_CANCELED:
                        return "";

                    default:
                        listener.onFailed(result, "");
                        break;
                }

            } catch (UserRecoverableAuthIOException e) {
                e.printStackTrace();
                DebugLog.logError(TAG, e.toString());
                listener.onAuthRequired(e);

                return e.toString();
            } catch (Exception e) {
                this.error = e;
                // cancel(true) marks the task cancelled, so AsyncTask calls onCancelled instead of
                // onPostExecute when doInBackground returns.
                cancel(true);

                DebugLog.logError(TAG, e.toString());
                listener.onFailed(TASK_FAILED_EXCEPTION, e.toString());

                return e.toString();
            }

            return "";
        }

        @Override
        protected void onPreExecute() {
            // Runs on the main thread before the background work starts.
            listener.onStart();
        }

        @Override
        protected void onPostExecute(String result) {
            onDownloadDone(result);
        }

        /**
         * Runs on the main thread after a run that was not cancelled and releases the item list.
         */
        protected void onDownloadDone(String result) {
            if (items != null) {
                items.clear();
            }
            DebugLog.logInfo(TAG, "download task finished:");
        }

        @Override
        protected void onCancelled() {
            // Runs instead of onDownloadDone when the task was cancelled, including the failure
            // path that calls cancel(true).
            if (items != null) {
                items.clear();
            }
            DebugLog.logInfo(TAG, "upload task canceled");
        }
    }

    /**
     * Builds a local-only DriveItem under parent, named by name for a file or by customFolderName
     * for a folder, with its path canonicalised; it returns null if canonicalising throws. The
     * parent must already have a localPath, since new File with a null path throws
     * NullPointerException.
     */
    private DriveItem createItem(String name, DriveItem parent, boolean folder, String customFolderName) {
        File parentPath = new File(parent.localPath);
        File f;
        if (folder) {
            f = new File(parentPath, customFolderName);
        } else {
            f = new File(parentPath, name);
        }
        try {
            return new DriveItem(name, folder, f.getCanonicalPath(), parent);
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Builds the backup on Drive. doInBackground runs uploadAll on a worker thread and reports
     * through the listener from there. items is a raw list of DriveItems in upload order, and that
     * order matters because uploadItem finds each parent's driveFile through it.
     */
    private class UploadTask extends AsyncTask<Integer, Void, String>  {

        private Drive driveService = null;
        private ArrayList items;
        private Context context = null;

        private TaskListener listener;

        UploadTask( GoogleAccountCredential credential, Context context, TaskListener taskListener) {
            AndroidHttp.newCompatibleTransport();
            JacksonFactory.getDefaultInstance();
            try {
                // credential must be non-null: getScope on null throws inside this try, which
                // leaves driveService null, and the run later fails with code 1.
                DebugLog.logDebugIfEnabled(TAG, "UploadTask credential: " + credential.getScope());
                DebugLog.logDebugIfEnabled(TAG, "UploadTask credential: " + new Gson().toJson(credential.getSelectedAccount()));

                driveService = new Drive.Builder(new NetHttpTransport(),
                        new GsonFactory(), credential)
                        .setRootUrl(RestfulApiConstants.getServerUrl(Drive.DEFAULT_ROOT_URL))
                        .setApplicationName("IX security")
                        .build();
            } catch (Exception e) {
                DebugLog.logError(TAG, "UploadTask Exception = " + e.toString());
            }
            this.context = context;
            this.listener = taskListener;
        }

        /**
         * Deletes the first non-trashed folder with this name, found in one page of results
         * whatever its app properties are; delete removes it permanently rather than moving it to
         * the trash. It does nothing when no folder matches and always returns true.
         */
        private boolean deleteFolderByName(String name) throws IOException {
            String appProp = String.format(SEARCH_QUERY_NAME_FOLDER, name);
            FileList files =
                    driveService
                            .files()
                            .list()
                            .setQ(appProp)
                            .setSpaces("drive")
                            .setPageSize(GOOGLE_SEARCH_SIZE_UPPER_BOUND)
                            .setFields("files(id)")
                            .execute();

            List<com.google.api.services.drive.model.File> folders = files.getFiles();
            if (folders.size() != 0) {
                // Only the first match is deleted; any other folders with the same name remain.
                String fileId = folders.get(0).getId();
                driveService.files().delete(fileId).execute();
            }
            return true;
        }

        // helper function for upload methods
        private DriveItem findItemByPath(ArrayList<DriveItem> itemlist, String url) {
            // Exact string match on localPath, so parentPath must be the same string as the
            // parent's localPath, which the DriveItem constructor copies. Returns the first match,
            // or null for a null list.
            if (itemlist == null) return null;

            for (DriveItem item : itemlist) {
                if (item.localPath.equals(url)) {
                    return item;
                }
            }
            return null;
        }

        /**
         * Returns Drive ids from the direct parent upward, so the first element is always the
         * direct parent; for accounts.txt under the root, the list holds only the root folder's
         * id. The walk stops at the root, whose parentFile is null.
         */
        private List collectParentIds(DriveItem newItem) {
            // Walks up through our own list of items: each item's parentPath leads to the
            // parent item, whose parentFile id is collected, until there is no more parent.
            List result = new ArrayList();
            com.google.api.services.drive.model.File parentFile = newItem.parentFile;

            while (parentFile != null) {
                result.add(newItem.parentFile.getId());
                // get next parent
                newItem = findItemByPath(items, newItem.parentPath);
                if (newItem == null) break;
                parentFile = newItem.parentFile;
            }

            return result;
        }

        /**
         * Renames the most recently created Drive folder found with the given name.
         *
         * @param folderName current folder name
         * @param newFolderName new folder name
         * @return always true
         * @throws IOException
         */
        private boolean renameFolder(String folderName, String newFolderName) throws IOException {
            String appProp = String.format(SEARCH_QUERY_NAME_FOLDER, folderName);
            // Only the first page is read, newest first by createdTime; older folders with the
            // same name are left as they are. The update sends a File holding only the new name,
            // so the other metadata and the contents stay unchanged.
            FileList result = driveService.files().list()
                    .setQ(appProp)
                    .setSpaces("drive")
                    .setOrderBy("createdTime desc")
                    .setPageSize(GOOGLE_SEARCH_SIZE_UPPER_BOUND)
                    .setFields("files(id)")
                    .execute();

            List<com.google.api.services.drive.model.File> files = result.getFiles();
            if (files.size() != 0) {
                String fileId = files.get(0).getId();

                com.google.api.services.drive.model.File newFile = new com.google.api.services.drive.model.File();
                newFile.setName(newFolderName);

                Drive.Files.Update upd = driveService.files().update(fileId, newFile);
                upd.setFields("name");
                upd.execute();
            }
            return true;
        }


        /**
         * Uploads the local secretFiles into a temporary Drive folder,
         * then replaces the IX_R2 folder with it.
         * @return false if the task was cancelled
         * @throws IOException
         */
        private boolean uploadAll() throws IOException {
            // Rebuilt on each run; the root goes first and the files after it, so uploadItem meets
            // a parent before its children.
            items = new ArrayList(); // list of all items to upload

            String root_secretFiles = context.getFilesDir().getAbsolutePath() + "/" + BACKUP_DIR_NAME;
            String root_cacheDir = context.getCacheDir().getAbsolutePath();

            // 1. create root IX_R2_TEMP
            DriveItem root = new DriveItem(BACKUP_ROOT_FOLDER_NAME_TEMP, true, root_secretFiles, null);
            // The root's localPath is the local backup directory, which gives the children their
            // paths; its null parentPath makes uploadItem create it as a top-level Drive folder
            // named IX_R2_TEMP.
            items.add(root);


            // 2. create accounts.txt
            items.add(createItem(FILE_NAME_ACCOUNTS, root, false, null));
            DebugLog.logDebug(TAG, "FILE_NAME_ACCOUNTS");

            // 3. create groups.txt
            items.add(createItem(FILE_NAME_GROUPS, root, false, null));
            DebugLog.logDebug(TAG, "FILE_NAME_GROUPS");



            // 4. iterate items
            int uploaded = 0;
            // Uploads in list order. Cancellation is checked before each item, and it deletes the
            // partial TEMP folder and returns false, so doInBackground skips onSuccess. An
            // exception from uploadItem leaves the TEMP folder on Drive.
            for (final DriveItem item : (ArrayList<DriveItem>) items) {
                if (isCancelled()) // task cancelled, delete TEMP
                {
                    deleteFolderByName(BACKUP_ROOT_FOLDER_NAME_TEMP);
                    return false;
                }
                uploadItem(item);
                uploaded++;
                try {
                    Thread.sleep(THREAD_SLEEP_INTERVAL);
                } catch (Exception e) {
                    DebugLog.logError(TAG, "Thread sleep:" + e.toString());
                }

                // Progress counts folders and files alike; with the root and two files it reports
                // 1/3, 2/3 and then 1.0.
                float ratio = (float) (uploaded) / (float) (items.size());
                listener.onProgress(ratio);
            }

            // 5. rename cloud IX_R2_TEMP to IX_R2
            if (uploaded == items.size()) {
                // The old folder is deleted before the rename, so between the two calls no folder
                // has the backup name; if the rename throws, only the TEMP folder is left and a
                // later download finds no root.
                deleteFolderByName(BACKUP_ROOT_FOLDER_NAME);
                renameFolder(BACKUP_ROOT_FOLDER_NAME_TEMP, BACKUP_ROOT_FOLDER_NAME);
            } else {
                deleteFolderByName(BACKUP_ROOT_FOLDER_NAME_TEMP);
            }

            return true;
        }

        /**
         * Creates one Drive entry for the item and stores the returned File in item.driveFile,
         * which later children read as their parent. Files upload the local file's bytes, and
         * folders get the folder MIME type. If the parent item is not in items, the item is
         * skipped with only a log line. Returns true in every case that does not throw.
         */
        private boolean uploadItem(DriveItem item) throws IOException {

            com.google.api.services.drive.model.File file = new com.google.api.services.drive.model.File();

            file.setName(item.name);
            Map appProperties = new HashMap();
            // Every created item carries this marker, which is what the download queries select
            // on.
            appProperties.put(QUERY_KEY_IX_SECURITY, QUERY_VALUE_IX_SECURITY);

            File f;
            FileContent mediaContent;

            DebugLog.logInfoIfEnabled(TAG, "upload: name " + item.name + " started");

            // items with a parent are created inside their parent's Drive folder
            if (!TextUtils.isEmpty(item.parentPath)) {
                DebugLog.logInfoIfEnabled(TAG, "upload: GoogleDriveItem = " + new Gson().toJson(item));

                // The parent's driveFile was set when the parent was uploaded earlier in the loop.
                DriveItem driveParent = findItemByPath(items, item.parentPath);
                // does this item have a DriveParent?
                if (driveParent != null) {

                    // Set the parent's Drive file on the item, and set the
                    // File object's parent field to match.
                    item.parentFile = driveParent.driveFile;

                    List collectedParents = collectParentIds(item);

                    // Only the direct parent, the first collected id, is set on the new entry.
                    file.setParents(Collections.singletonList((String) collectedParents.get(0)));

                    file.setAppProperties(appProperties);
                    DebugLog.logInfoIfEnabled(TAG, "upload: parent ids." + collectedParents.toString());

                    // create item at drive with parents and filled DriveFile field
                    if (item.folder) {
                        file.setMimeType("application/vnd.google-apps.folder");
                        // Asks for id and parents back, because child entries and the log line
                        // read them.
                        item.driveFile = driveService.files().create(file).setFields("id, parents").execute();
                        DebugLog.logInfoIfEnabled(TAG, "upload: Folder ID: " + item.driveFile.getId() + ",parents: " + item.driveFile.getParents().toString());

                    } else {
                        f = new File(item.localPath);
                        mediaContent = new FileContent(null, f);
                        item.driveFile = driveService.files().create(file, mediaContent).setFields("id, parents").execute();
                        DebugLog.logInfoIfEnabled(TAG, "upload: File ID: " + item.driveFile.getId() + ",parents: " + item.driveFile.getParents().toString());
                    }

                } else {
                    DebugLog.logError(TAG, "upload: ERROR. Can't find driveParent");
                }

            }

            // root item -> create folder branch
            else {
                DebugLog.logInfo(TAG, "upload: ROOT");
                DebugLog.logInfoIfEnabled(TAG, "upload: ROOT GoogleDriveItem = " + new Gson().toJson(item));

                try {
                    file.setAppProperties(appProperties);
                    file.setMimeType("application/vnd.google-apps.folder");

                    // With no parents field, Drive creates the folder at the top of the user's My
                    // Drive.
                    item.driveFile = driveService.files().create(file).setFields("id").execute();

                    if (item.driveFile == null) {
                        DebugLog.logError(TAG, "upload: ROOT create driveFile is null ");
                    } else
                        DebugLog.logInfoIfEnabled(TAG, "upload: ROOT Folder ID: " + item.driveFile.getId());
                } catch (GoogleJsonResponseException e) {
                    // GoogleJsonResponseException is already an IOException, so it is rethrown
                    // unchanged after the server's error details are logged; other exceptions are
                    // wrapped.
                    DebugLog.logError(TAG, "upload: unable to create folder: " + e.getDetails());
                    throw e;
                } catch (Exception e) {
                    DebugLog.logError(TAG, "upload: unable to create folder: " + e.toString());
                    throw e instanceof IOException ? (IOException) e : new IOException(e);
                }
            }

            DebugLog.logInfoIfEnabled(TAG, "upload: name " + item.name + " finished");
            return true;
        }


        /**
         * onSuccess runs only when uploadAll returns true, so a cancelled upload reports nothing.
         * Auth problems go to onAuthRequired, and every other exception goes to onFailed with code
         * 1.
         */
        @Override
        protected String doInBackground(Integer... params) {
            try {
                if (uploadAll()) {
                    DebugLog.logInfo(TAG,"upload doInBackground end");
                    listener.onSuccess();
                }
            } catch (UserRecoverableAuthIOException e) {
                e.printStackTrace();
                DebugLog.logError(TAG, "doInBackground: UserRecoverableAuthIOException = " + e.toString());
                listener.onAuthRequired(e);
                return e.toString();
            } catch (Exception e) {
                // Marking the task cancelled makes AsyncTask call onCancelled rather than
                // onPostExecute, so finishUpload is skipped on failure.
                cancel(true);
                DebugLog.logError(TAG, "doInBackground: Exception = " + e.toString());
                listener.onFailed(TASK_FAILED_EXCEPTION, e.toString());
                return e.toString();
            }
            return "";
        }

        protected void onPreExecute() {
            listener.onStart();
        }

        protected void onPostExecute(String result) {
            finishUpload(result);
        }

        /**
         * Releases the item list after a run that was not cancelled.
         */
        protected void finishUpload(String result) {
            if (items != null) {
                items.clear();
            }
            DebugLog.logInfo(TAG, "upload task done");
        }

        protected void onCancelled() {
            if (items != null) {
                items.clear();
            }
            DebugLog.logInfo(TAG,"upload task canceled");
        }
    }
}
