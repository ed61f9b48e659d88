/*
 * Runs on the background executor and copies the received file into the secure folder under the
 * chosen name. On success it records the new path with the item's X3 hash in shared preferences,
 * then adds a log entry with status 2 and that hash. On failure it adds an entry with status 4 and
 * an empty hash. Each branch passes its own log callback, which then updates the item and posts
 * the notification.
 */
package bramevio.trueme.service;

import bramevio.trueme.database.model.LogItem;
import bramevio.trueme.model.RubyLogManager;
import bramevio.trueme.model.SharedPrefManager;

import app.files.FileManager;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

class SaveSecureFileTask
        implements Runnable
{

    final ReceiveFileAcceptCallback callback;

    final File file;

    final String fileName;

    final int notificationId;

    final LogItem item;

    /**
     * Path of the source file, which the log callbacks later set as the item's file path.
     */
    final String logItemPath;

    final String saveDir;

    SaveSecureFileTask(ReceiveFileAcceptCallback callback, File file, String saveDir, String fileName, LogItem item, String logItemPath, int notificationId)
    {
        this.callback = callback;
        this.file = file;
        this.saveDir = saveDir;
        this.fileName = fileName;
        this.item = item;
        this.logItemPath = logItemPath;
        this.notificationId = notificationId;
    }

    @Override
    public void run()
    {
        FileManager.prepare();
        if(FileManager.copyFileToPath(file, saveDir, fileName))
        {
            Map map = new HashMap();
            // The key joins the folder and the name directly, which gives a full path only because
            // saveDir already ends with a separator.
            map.put(saveDir + fileName, item.getX3FileHash());
            SharedPrefManager.getInstance().saveStringMapToSharedPreferences(map, "pref_x3_hash_owner", "key_file_x3_hash_owner_file_path_list");
            RubyLogManager.getInstance(callback.service).addReceiveStoreSecureFileMsgLog(item.getX3FileHash(), callback.forceSave, callback.contact, callback.senderContact, "", "", 2,  new SecureFileCopiedLogCallback(this));
        } else
        {
            // No hash is recorded in preferences on failure.
            RubyLogManager.getInstance(callback.service).addReceiveStoreSecureFileMsgLog("", callback.forceSave, callback.contact, callback.senderContact, "", "", 4, new SecureFileFailedLogCallback(this));
        }
    }
}
