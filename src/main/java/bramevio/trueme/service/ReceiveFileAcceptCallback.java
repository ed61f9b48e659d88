/*
 * Takes the first log item from a log lookup, finds that item's file under the app's files
 * directory, and picks a folder for the secure copy. Type 2 files go to secretFiles/mediaFiles.
 * Other files go to secretFiles/documentsFiles, where a counter is added to the name until it no
 * longer clashes with an existing file. The copy itself is queued as a SaveSecureFileTask on the
 * background executor, together with a notification id taken from the contact's email. Only
 * onLogList does any work.
 */
package bramevio.trueme.service;

import android.text.TextUtils;

import bramevio.trueme.database.model.LogItem;
import bramevio.trueme.model.listeners.OnRubyLogCallback;
import bramevio.trueme.model.models.ContactShortcut;

import app.util.BackgroundExecutor;
import app.util.DebugLog;
import app.util.NotificationIdHelper;
import app.util.WalletUtils;

import java.io.File;
import java.util.List;

class ReceiveFileAcceptCallback
        implements OnRubyLogCallback
{

    /**
     * Source of the notification id, and passed on to the log entry and the notification.
     */
    final ContactShortcut contact;

    final boolean forceSave;

    final VoipService service;

    /**
     * Stored from the databaseContact argument and passed on to the log entry.
     */
    final ContactShortcut senderContact;

    /**
     * When non-empty, the final log callbacks use it to tag the updated log item.
     */
    final String transferId;

    ReceiveFileAcceptCallback(VoipService service, ContactShortcut contact, boolean forceSave, ContactShortcut databaseContact, String transferId)
    {
        this.service = service;
        this.contact = contact;
        this.forceSave = forceSave;
        this.senderContact = databaseContact;
        this.transferId = transferId;
    }

    @Override
    public void onDeleteLog(LogItem logitem)
    {
    }

    @Override
    public void onLogList(List loglist)
    {
        // An empty list stops here and nothing is copied.
        if(loglist.size() == 0)
        {
            DebugLog.logError(VoipService.logTag, "receiveStoreFileAccept: getAllLogsByMessageId, logList is empty");
            return;
        }
        LogItem logItem = (LogItem)loglist.get(0);
        String directory = LogItem.getLogItemFileAbsolutePath(service.getFilesDir().getPath(), logItem);
        // The file must already exist at the path built from the log item; otherwise nothing is
        // queued.
        File images = new File(directory);
        if(!images.exists())
        {
            DebugLog.logError(VoipService.logTag, "receiveStoreFileAccept, senderFile is not exist");
            return;
        }
        String saveToSecurePath = "";
        String filename = "";
        if(WalletUtils.getFileTypeFromPath(logItem.getFilePath()) == 2)
        {
        saveToSecurePath = new StringBuilder().append(service.getFilesDir().getPath()).append(File.separator).append("secretFiles").append(File.separator).append("mediaFiles").append(File.separator).toString();
        filename = WalletUtils.getFileName(images.getAbsolutePath());
        } else
        {
        saveToSecurePath = new StringBuilder().append(service.getFilesDir().getPath()).append(File.separator).append("secretFiles").append(File.separator).append("documentsFiles").append(File.separator).toString();
        filename = WalletUtils.getFileName(images.getAbsolutePath());
        // Only this documents branch checks for existing names; media files keep their original
        // name.
        int i = 1;
            // Append a counter to the name until no file with that name exists
            File temp = new File(saveToSecurePath, filename);
            while(temp.exists())
            {
                String fileExtension = WalletUtils.getFileExtension(filename);
                if(TextUtils.isEmpty(fileExtension))
                {
                filename = filename + "(" + i + ")";
                } else
                {
                    // Splitting on the extension keeps the part before it. If getFileExtension
                    // gives ".pdf", a taken "a.pdf" becomes "a(1).pdf". If that is taken too, the
                    // next pass works on the new name and gives "a(1)(2).pdf".
                    String as[] = filename.split(fileExtension);
                    
                    filename = as[0] + "(" + i + ")" + fileExtension;
                }
                i++;
                
                temp = new File(saveToSecurePath, filename);
            }
        }
        DebugLog.logDebugFormatIfEnabled(VoipService.logTag, "receiveStoreFileAccept, accept saveToSecurePath = %s, filename = %s", new Object[] {
                saveToSecurePath, filename
        });
        // Either empty value stops the work before anything is queued.
        if(TextUtils.isEmpty(saveToSecurePath))
        {
            DebugLog.logError(VoipService.logTag, "receiveStoreFileAccept, saveToSecurePath is empty");
            return;
        }
        if(TextUtils.isEmpty(filename))
        {
            DebugLog.logError(VoipService.logTag, "receiveStoreFileAccept, filename is empty");
            return;
        } else{
        int notificationId = NotificationIdHelper.getNotificationId(contact.getEmail());

        // The copy runs off the calling thread, and this callback is passed along so the task can
        // reach the service, the contacts and the transfer id.
        BackgroundExecutor.getInstance().execute(new SaveSecureFileTask(this, images, saveToSecurePath, filename, logItem, directory, notificationId));
        }
    }

    @Override
    public void onPostLog(LogItem logitem)
    {
    }
}
