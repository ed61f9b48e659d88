/*
 * Moves encrypted files between contacts in both directions. To send, sendSecureFileV2 checks that
 * the file is an IX file, records a send log, builds a header for the receiver's uid, uploads the
 * file, and then asks VoipService to pass the download URL to the receiver. To receive, a URL is
 * downloaded into a per-type secret folder, and each stage is reported as a notification. One
 * lazily created instance is tied to the application context. init() must run before anything that
 * touches mSocketConnectionManager, and blocking work goes to BackgroundExecutor, with download
 * outcomes returning through MsgHandler.
 */
package bramevio.trueme.model;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;

import bramevio.trueme.cloud.ruby.model.d2.s3p2p.S3P2PFileInfo;
import bramevio.trueme.cloud.ruby.model.d2.s3p2p.X3FileQuota;
import bramevio.trueme.cloud.ruby.sharefile.ShareFileApi;
import bramevio.trueme.cloud.ruby.sharefile.ShareFilePayload;
import bramevio.trueme.cloud.ruby.sharefile.ShareFileReceiver;
import bramevio.trueme.database.model.GroupItem;
import bramevio.trueme.database.model.LogItem;
import bramevio.trueme.model.listeners.OnP2PCreateChannelCallback;
import bramevio.trueme.model.listeners.OnRubyLogCallback;
import bramevio.trueme.model.listeners.OnSecretFileCallback;
import bramevio.trueme.model.models.ContactShortcut;
import bramevio.trueme.model.models.DomainEntrance;
import bramevio.trueme.model.models.P2PWebsocketChannelCommand;
import bramevio.trueme.model.models.SecureFileInfo;
import bramevio.trueme.model.models.VoipMessageInfo;
import bramevio.trueme.newfile.viewer.FileViewerActivity;
import bramevio.trueme.rtc.sharefile.RubyFileListener;
import bramevio.trueme.rtc.sharefile.RubySocketBase;
import bramevio.trueme.rtc.sharefile.SocketConnectionManager;
import bramevio.trueme.service.VoipService;
import bramevio.trueme.ui.contact.HistoryActivity;

import app.files.FileManager;
import util.FileUtils;
import app.notification.NotificationHelper;
import util.AppLogger;
import app.util.BackgroundExecutor;
import app.util.GsonDeserializer;
import app.util.NotificationIdHelper;
import app.util.WalletUtils;

import com.fiziico.r2.R;
import com.google.gson.Gson;

import crypto.CryptoFile;
import crypto.FileCryptoManager;

import broadcast.LocalBroadcastHelper;

import callback.DecryptCallback;
import app.crypto2.callback.HeaderPreparedCallback;
import app.crypto2.callback.RewriteHeaderCallback;

import org.json.JSONObject;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class SecureFileManager {
    private static final String TAG = "#_ShareFileP2P";

    private static final String ACTION_RECEIVE_FILE_APPROVE = "action_receive_file_approve";
    /**
     * Message codes understood by MsgHandler. START runs startDownloadFile, and SUCCESS and FAIL
     * report its outcome, each carrying the SecureFileInfo as msg.obj.
     */
    private static final int MSG_FILE_DOWNLOAD_START = 1;
    private static final int MSG_FILE_DOWNLOAD_SUCCESS = 2;
    private static final int MSG_FILE_DOWNLOAD_FAIL = 3;
    /**
     * Kinds passed to showReceiveSecureFileNotification. Only the three RECEIVE values set any
     * text there; the SEND values are used only to produce log names in getStringByTypeId.
     */
    private static final int TYPE_SEND_START = 1;
    private static final int TYPE_SEND_SUCCESS = 2;
    private static final int TYPE_SEND_FAIL = 3;
    private static final int TYPE_RECEIVE_START = 11;
    private static final int TYPE_RECEIVE_SUCCESS = 12;
    private static final int TYPE_RECEIVE_FAIL = 13;
    /**
     * Extra key that carries a SecureFileInfo serialized by Gson through the approve and reject
     * PendingIntents. mBroadcastReceiver turns it back into an object with GsonDeserializer.
     */
    private static final String EXTRA_SECURE_FILE_INFO_JSON = "extra_secure_file_info_json";
    /**
     * Extensions consulted by getSecretFolderName. Matching uses String.equals through
     * Arrays.asList().contains, so it is case-sensitive: "PDF" is not found and falls to the
     * default documents folder, which happens to be the same folder.
     */
    private static final String[] SUPPORT_DOCUMENT_FILE_TYPE = new String[] {"pdf", "doc", "docx", "ppt",
            "pptx", "xls", "xlsx"};
    private static final String[] SUPPORT_IMAGE_FILE_TYPE = new String[] {"jpg", "jpeg", "png"};
    private static final String[] SUPPORT_PASSWORD_FILE_TYPE = new String[] {"pwd"};
    private static final String ACTION_RECEIVE_FILE_REJECT = "action_receive_file_reject";
    /**
     * Broadcast action that aborts a running socket transfer; its socket id travels in
     * EXTRA_CANCEL_FILE_ID and is read with -1 as the default.
     */
    private static final String ACTION_CANCEL_FILE = "action_cancel_file";
    private static final String EXTRA_CANCEL_FILE_ID = "extra_cancel_file_id";
    /**
     * Lazily created single instance returned by getInstance().
     */
    private static SecureFileManager sInstance = null;

    /**
     * Last notification id handed out by getNotificationId(), which keeps returned values between
     * 1001 and 1499.
     */
    private int mNotificationId = 1001;
    /**
     * Holds the application context from the constructor, so the singleton keeps no Activity
     * alive.
     */
    Context mContext;

    private NotificationManager mNotificationManager;
    private NotificationCompat.Builder mBuilder;
    /**
     * Created in the constructor with a reference back to this manager; download results are
     * posted to it from the background thread.
     */
    private MsgHandler mHandler;
    /**
     * Download folder path, ending in a separator so a file name can be appended directly. It
     * holds only the ".tmp" files written by startDownloadFile.
     */
    private String mDownloadFolderName;
    /**
     * Root of the secret folders, ending in a separator; getSecretFolderName appends
     * "documentsFiles", "mediaFiles" or "passwordFiles" to it.
     */
    private String mSecretFolderName;
    /**
     * Set by init() and cleared by deinit(), so the receiver is registered at most once across
     * repeated init() calls.
     */
    private boolean mbRegisterReceiver = false;
    /**
     * Stays null until init() assigns it. deinit(), initRubyFileSender and the cancel branch of
     * mBroadcastReceiver all dereference it.
     */
    private SocketConnectionManager mSocketConnectionManager;
    /**
     * Keyed byte arrays that other callers store and fetch through putFileDataInByteArrayMap and
     * getFileDataFromByteArrayMap. init() and deinit() both empty it.
     */
    private Map<String, byte[]> mFileDataByteArrayMap = new HashMap<>();

    /**
     * Shared listener added to SocketConnectionManager in init() and removed in deinit(). Every
     * callback except onError returns at once for sockets whose getType() is 1, so only the
     * remaining sockets produce logs, thumbnails and notifications here.
     */
    private RubyFileListener mRubyFileListener = new RubyFileListener() {

        @Override
        public void onConnected(RubySocketBase socket, String url){
            if (socket.getType() == 1) {
                return;
            }
            AppLogger.logInfoIfEnabled(TAG, "onConnected: " + socket.getPeerAccount() + ", url= " + url);
        }

        @Override
        public void onInit(RubySocketBase socket, String fileName, long fileSize){
            if (socket.getType() == 1) return;
            AppLogger.logInfoIfEnabled(TAG, "onInit: peer= " + socket.getPeerAccount()
                    + ", fileName= " + fileName + ", fileSize= " + fileSize);
        }

        @Override
        public void onProgress(RubySocketBase socket, String fileName, int progress){
            if (socket.getType() == 1) return;
            AppLogger.logInfoIfEnabled(TAG, "onProgress: peer= " + socket.getPeerAccount()
                    + ", progress= " + progress);
        }

        @Override
        public void onFinished(RubySocketBase socket, String fileName, String path){
            if (socket.getType() == 1) return;
            AppLogger.logInfoIfEnabled(TAG, "onFinished: peer= " + socket.getPeerAccount()
                    + ", fileName= " + fileName + ", path= " + path);
            // The MIME type and the two per-sender folders are computed up front because the video
            // branch below decides what to do by which folder the finished path lies in.
            String mimeType = FileUtils.getFileMimeTypeFromPath(path);
            String secretFilePath = FileUtils.getSecretFolderPath(mContext, socket.getPeerAccountUid(), "mediaFiles");
            String ThuumbnailPath = FileUtils.getThumbnailFolderPath(mContext, socket.getPeerAccountUid());
            // Drops the notification keyed by this socket's id. Sockets use their id as the
            // notification id, and a sender's notification uses an id derived from the email.
            mNotificationManager.cancel(socket.getSocketId());
            // Looks up the sender by peer account. Without a contact there is nothing to log
            // against, so the finished file gets no log and no notification.
            ContactShortcut senderContact = SwitchboardManager.getInstance(mContext).getContactByMailFromMap(socket.getPeerAccount());
            if (null == senderContact) {
                AppLogger.logError(TAG, "onFinished: senderContact is null ");
                return;
            }
            // Derived from the sender's email, so each sender owns one notification slot. The slot
            // is cleared here and reposted either by onPostLog below or by the own-account branch.
            int notificationId = NotificationIdHelper.getNotificationId(senderContact.getEmail());
            // cancel notification
            NotificationCompat.Builder notificationBuilder = NotificationHelper.
                    buildServiceNotification(mContext, false, false);
            NotificationHelper.setWebPortalContent(mContext, notificationBuilder, notificationId);
            mNotificationManager.cancel(notificationId);

            // Runs when RubyLogManager has stored the receive log. It marks the log as the
            // contact's last one and reposts the sender's notification so that tapping it opens
            // HistoryActivity for that log's target.
            OnRubyLogCallback logCallback = new OnRubyLogCallback() {

                @Override
                public void onLogList(List<LogItem> logList) {
                    //do nothing
                }

                @Override
                public void onPostLog(LogItem logItem) {
                    AppLogger.logInfo(TAG, "RubyLogManager: addReceiveFileLog");
                    SwitchboardManager.getInstance(mContext).setLastLogToContact(logItem);
                    Intent switchIntent = new Intent(mContext, HistoryActivity.class);
                    switchIntent.putExtra("HistoryActivity.TargetID", logItem.getTargetId());
                    // The request code is the per-sender notification id, so different senders get
                    // separate PendingIntents. FLAG_UPDATE_CURRENT refreshes the extras of an
                    // existing one, and FLAG_IMMUTABLE is required on newer Android releases.
                    PendingIntent resultPendingIntent  = PendingIntent.getActivity(mContext, notificationId, switchIntent,
                            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                    notificationBuilder.setContentIntent(resultPendingIntent);
                    mNotificationManager.notify(notificationId, notificationBuilder.build());
                }

                @Override
                public void onDeleteLog(LogItem logItem) {
                    //do nothing
                }
            };

            // Video files are handled only by location. A path inside the sender's mediaFiles
            // secret folder creates a receive log, a path inside the sender's thumbnail folder
            // only updates the log already attached to the socket, and any other video path does
            // nothing. Every video case returns before createThumbnail.
            if (mimeType.contains("video")) {
                if (path.contains(secretFilePath)) {
                    ContactShortcut selfContact = SharedPrefManager.getInstance(mContext).loadSignUpContact();
                    RubyLogManager.getInstance(mContext).addReceiveFileLog(senderContact.getAutoDeleteMsgEnable(), senderContact,
                            selfContact, path, logCallback);
                } else if (path.contains(ThuumbnailPath)) {
                    RubyLogManager.getInstance(mContext).updateLogItem(socket.getLogItem(), null);
                }
                return;
            }

            // Only image files get a thumbnail, because createThumbnail checks the file type
            // itself and returns for anything else.
            createThumbnail(fileName, path);
            ContactShortcut selfContact = SharedPrefManager.getInstance(mContext).loadSignUpContact();
            // If the peer is this device's own account, no receive log is written. The
            // notification built with web portal content is posted directly and the switchboard is
            // told to notify the web portal.
            if (socket.getPeerAccount().equalsIgnoreCase(selfContact.getSipAccount())){
                mNotificationManager.notify(notificationId, notificationBuilder.build());
                SwitchboardManager.getInstance(mContext).onNotifyWebPortal();
                return;
            }
            // The sender's auto-delete setting is passed along so that the receive log follows the
            // sender's policy.
            RubyLogManager.getInstance(mContext).addReceiveFileLog(senderContact.getAutoDeleteMsgEnable(), senderContact,
                    selfContact, path, logCallback);
        }

        @Override
        public void onError(RubySocketBase socket, String peerAccount, String msg){
            AppLogger.logWarn(TAG, "onError: from= " + socket.getPeerAccount() + ", reason= " + msg);
            mNotificationManager.cancel(socket.getSocketId());
        }
    };

    /**
     * Private so that instances come only from getInstance(). A null context throws at once,
     * because every later step needs the application context.
     */
    private SecureFileManager(Context context) {
        if (null == context) {
            AppLogger.logError(TAG, "SecureFileManager(): context should not be null");
            throw new RuntimeException("context should not be null");
        }

        mContext = context.getApplicationContext();
        mHandler = new MsgHandler(this);
        mNotificationManager =
                (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // The manager is replaced by the helper's return value, which is the instance used for
        // every later notify and cancel.
        mNotificationManager = NotificationHelper.setHighPriorityR2Channel(mNotificationManager);
        mBuilder = new NotificationCompat.Builder(mContext)
                .setSmallIcon(R.drawable.ic_perm_identity_black_48dp)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT);

        // Android 8 and later require a channel; this is the same channel id given to the builders
        // in showReceiveSecureFileNotification.
        mBuilder.setChannelId("NOTIFY_CHANNEL_ID_R2_V309");

        File file = mContext.getFilesDir();
        // Both folder paths live under the app's private files directory; the folders themselves
        // are created on demand, not here.
        mSecretFolderName = file.getAbsolutePath() + File.separator + "secretFiles"
                + File.separator;
        mDownloadFolderName = file.getAbsolutePath() + File.separator + ".download" + File.separator;
    }

    /**
     * Records the outgoing file in RubyLogManager. filePath must start with getFilesDir();
     * otherwise callback.onError() runs and no log is written. On success the stored LogItem
     * becomes the contact's last log before callback.onSuccess receives it.
     */
    private void addRubyLog(String x3fileFashId, boolean disposable, ContactShortcut contact, String filePath, GroupItem peerGroup,final LogItemAddedCallback callback){

        ContactShortcut selfContact = SharedPrefManager.getInstance(mContext).loadSignUpContact();
        String parentDir = mContext.getFilesDir().getPath();
        if (filePath.startsWith(parentDir)){
            // Stores the path relative to the files directory; the +1 also drops the separator.
            // For example, "<files>/secretFiles/documentsFiles/a.pdf" becomes
            // "secretFiles/documentsFiles/a.pdf".
            filePath = filePath.substring(parentDir.length() +1);
            RubyLogManager.getInstance(mContext).addSendFileLog(x3fileFashId, disposable, selfContact, contact, filePath, peerGroup, new OnRubyLogCallback() {
                @Override
                public void onLogList(List<LogItem> logList) {
                    //do nothing
                }

                @Override
                public void onPostLog(LogItem logItem) {
                    SwitchboardManager.getInstance(mContext).setLastLogToContact(logItem);
                    if (callback != null) {
                        callback.onSuccess(logItem);
                    }
                }

                @Override
                public void onDeleteLog(LogItem logItem) {
                    //do nothing
                }
            });
        }
        else {
            AppLogger.logError(TAG, "addRubyLog(), Not absolute file path");
            if (callback != null){
                callback.onError();
            }
        }
    }

    /**
     * Marks a file as shared with a target (a contact uid or a group id) by creating an empty
     * "<fileName>.link" file in that target's secret folder. Only media, documents and office MIME
     * types get a marker; anything else returns silently.
     */
    final void createLink(String filePath, String targetUid) {
        String fileName = FileUtils.getFileNameFromPath(filePath);
        String mimeType = FileUtils.getFileMimeType(filePath);
        String what = FileUtils.getFolderNameForMimeType(mimeType);

        // The folder name chosen for the MIME type doubles as the subfolder name in the target's
        // secret folder, for example "mediaFiles" for an image.
        if (what.equals("mediaFiles") || what.equals("documentsFiles") || mimeType.contains("office")){
            String receiverFolder = FileUtils.getSecretFolderPath(mContext, targetUid, what);
            File fileReceiver = new File(receiverFolder);
            // mkdirs runs only when the folder is missing or is not a directory; its result is
            // logged and not checked.
            if (!(fileReceiver.exists() && fileReceiver.isDirectory())) {
                AppLogger.logDebugIfEnabled(TAG, "create receiverFolder= " + fileReceiver.mkdirs());
            }
            String targetPath = receiverFolder + "/" + fileName +".link";
            AppLogger.logDebugIfEnabled(TAG, "targetPath= " + targetPath);
            try {
                File file = new File(targetPath);
                // createNewFile returns false when the marker already exists, so repeated calls
                // leave a single marker. The reload broadcast below is sent either way, and is
                // skipped only when an IOException is thrown.
                AppLogger.logInfoIfEnabled(TAG, "create file: " + targetPath + ", result = " + file.createNewFile());
                String action = "action_history_reload";
                Intent intent = new Intent(action);
                LocalBroadcastHelper.getInstance(mContext).sendBroadcast(intent);
            } catch (IOException e) {
                Log.e(TAG, "create link file exception: " + Log.getStackTraceString(e));
            }
        }
    }

    /**
     * Asks ShareFileApi for a channel to one receiver's SIP account, on behalf of the signed-in
     * account. The request runs on a new thread and both outcomes are delivered on the main
     * thread. onNext passes the whole channel-id array to the callback.
     */
    private void createP2PChannel(ContactShortcut receiverContact, final OnP2PCreateChannelCallback callback) {
        String[] sipAccount = new String[1];
        ContactShortcut senderContact = SharedPrefManager.getInstance(mContext).loadSignUpContact();
        sipAccount[0] = receiverContact.getSipAccount();
        ShareFileReceiver receiver = new ShareFileReceiver(sipAccount);
        // The payload wraps a ShareFileReceiver that holds exactly one SIP account, the
        // receiver's.
        ShareFilePayload shareFilePayload = new ShareFilePayload(true, 1, "ShareFile", receiver);
        DomainEntrance domainEntrance = SharedPrefManager.getInstance(mContext).loadDomainEntrance();
        ShareFileApi.createChannel(senderContact.getSipAccount(), shareFilePayload, domainEntrance)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<String[]>() {
                    @Override
                    public void onCompleted() {
                        AppLogger.logInfo(TAG, "create p2p channel completed");
                    }

                    @Override
                    public void onError(Throwable e) {
                        AppLogger.logWarn(TAG, "create p2p channel error, " + Log.getStackTraceString(e));
                        callback.onFailed();
                    }

                    @Override
                    public void onNext(String[] channels) {
                        AppLogger.logInfo(TAG, "create p2p channel, channel id: " + channels[0]);
                        callback.onSucceeded(channels);
                    }
                });
    }

    /**
     * Builds an encrypted JPEG thumbnail for an image file. The whole source file is decrypted
     * into memory, cropped and scaled by decodeSquareBitmap512, compressed at quality 70, and
     * stored under the thumbnails folder using fileName, not the source path's name. Null
     * arguments and non-image files return early.
     */
    private void createThumbnail(@NonNull String fileName, @NonNull final String filePath) {
        AppLogger.logDebug(TAG, "createThumbnail()");
        if (null == fileName) {
            AppLogger.logError(TAG, "fileName is null");
            return;
        }

        if (null == filePath) {
            AppLogger.logError(TAG, "path is null");
            return;
        }

        // 2 is the image file type
        if (2 != WalletUtils.getFileTypeFromPath(filePath)) {
            AppLogger.logWarn(TAG, "file is not image type");
            return;
        }

        final String thumbnailFilePath = FileManager.getThumbnailsFolderPath(mContext) + fileName;
        AppLogger.logDebugIfEnabled(TAG, "generate thumbnail from " + filePath + " to " + thumbnailFilePath);

        // Only the byte[] overload of onDecrypted does any work; the String overload only logs an
        // error.
        FileCryptoManager.getInstance(mContext).decryptFileWithKey(filePath, new DecryptCallback() {
            @Override
            public void onDecrypted(String fileName) {
                AppLogger.logError(TAG, "decryptFile onComplete, should NOT be called");
            }

            @Override
            public void onFailed(int error, String msg) {
                AppLogger.logWarn(TAG, "decryptFile onFailure: " + msg);
            }

            @Override
            public void onDecrypted(byte[] data) {
                AppLogger.logInfo(TAG, "decryptFileToBuffer onComplete");
                if (data != null) {
                    Bitmap bitmap = FileUtils.decodeSquareBitmap512(data);
                    if (null == bitmap) {
                        Log.w(TAG, "create bitmap failed, return");
                        return;
                    }

                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 70, stream);
                    byte[] thumbnailData = stream.toByteArray();
                    FileCryptoManager.getInstance(mContext).storeStream(new ByteArrayInputStream(thumbnailData), thumbnailFilePath);
                }
            }
        });
    }

    /**
     * Encrypt secret file and send it with rubySocketSender.
     * @param secureFileInfo File information.
     */
    private void encryptSecretFile(@NonNull final SecureFileInfo secureFileInfo,
                                   @NonNull final ContactShortcut receiverContact,
                                   @NonNull final String[] channelIds,
                                   @NonNull final OnSecretFileCallback encryptCallBack) {

        // Sends an already encrypted secret file to one receiver over the channels in channelIds.
        // The header is rewritten for the receiver uid, and the result is passed to
        // initRubyFileSender. Null callback returns silently; other missing inputs report
        // onFailed(null).
        AppLogger.logInfo(TAG, "encryptSecretFile()");
        if (null == encryptCallBack) {
            AppLogger.logError(TAG, "encryptSecretFile(), callback is null");
            return;
        }

        if (null == receiverContact) {
            AppLogger.logError(TAG, "encryptSecretFile(), receiverContact is null");
            encryptCallBack.onFailed(null);
            return;
        }

        if (null == secureFileInfo) {
            AppLogger.logError(TAG, "encryptSecretFile(), secureFileInfo is null");
            encryptCallBack.onFailed(null);
            return;
        }

        if (TextUtils.isEmpty(secureFileInfo.getSecureFilePath())) {
            AppLogger.logError(TAG, "encryptSecretFile(), file path should not be empty");
            encryptCallBack.onFailed(null);
            return;
        }

        List<String> receiverIdList = new ArrayList<>();
        receiverIdList.add(secureFileInfo.getUid());
        // The header is rewritten for a single uid taken from secureFileInfo, and the SIP account
        // used for delivery comes from receiverContact.
        FileCryptoManager.getInstance(mContext).rewriteFileHeader(secureFileInfo.getSecureFilePath(), receiverIdList, new RewriteHeaderCallback() {
            @Override
            public void onFailed(int error, String msg) {
                AppLogger.logErrorFormat(TAG, "FileCryptoManager: rewriteFileHeader: onFailure(): reason = %s", msg);
                encryptCallBack.onFailed(null);
                Toast.makeText(mContext, "rewriteFileHeader fail", Toast.LENGTH_LONG).show();
            }

            @Override
            public void onRewriteHeader(final String filePath) {
                if (filePath != null) {
                    final ArrayList<String> sipAccountList = new ArrayList<>();
                    sipAccountList.add(receiverContact.getSipAccount());
                    final ArrayList<File> fileReaderList = new ArrayList<>();
                    fileReaderList.add(new File(filePath));
                    String type = FileUtils.getFileMimeTypeFromPath(secureFileInfo.getSecureFilePath());
                    // A video is sent together with its thumbnail. The thumbnail, found in the
                    // thumbnails folder under the video's file name, gets its own header rewrite,
                    // and both files go to initRubyFileSender as one list: the video first, then
                    // the thumbnail.
                    if (type.contains("video"))
                    {
                        AppLogger.logInfo(TAG, "encryptSecretFile() STATE_SEND_VIDEO");
                        String thumbnailPath = FileManager.getThumbnailsFolderPath(mContext) +
                                WalletUtils.getFileName(secureFileInfo.getSecureFilePath());
                        FileCryptoManager.getInstance(mContext).rewriteFileHeader(thumbnailPath, receiverIdList, new RewriteHeaderCallback() {
                            @Override
                            public void onFailed(int error, String msg) {
                                AppLogger.logErrorFormat(TAG, "FileCryptoManager: rewriteFileHeader: onFailure(): reason = %s", msg);
                                encryptCallBack.onFailed(null);
                                Toast.makeText(mContext, "rewriteFileHeader fail", Toast.LENGTH_LONG).show();
                            }

                            @Override
                            public void onRewriteHeader(String thumbnailFilePath) {
                                if (thumbnailFilePath != null) {
                                    ArrayList<File> filesWithThumbnail = new ArrayList<>(fileReaderList);
                                    filesWithThumbnail.add(new File(thumbnailFilePath));
                                    initRubyFileSender(channelIds, sipAccountList, filesWithThumbnail, encryptCallBack);
                                }
                            }
                        });
                    } else {
                        AppLogger.logInfo(TAG, "encryptSecretFile() STATE_SEND_FILE");
                        initRubyFileSender(channelIds, sipAccountList, fileReaderList, encryptCallBack);
                    }
                }
                else{
                    encryptCallBack.onFailed(null);
                }
            }
        });
    }

    /**
     * Double-checked creation under the class lock. The first call builds the manager from
     * ApplicationContextHelper's context, and later calls return the same object.
     */
    public static SecureFileManager getInstance() {
        if (null == sInstance) {
            synchronized (SecureFileManager.class) {
                if (null == sInstance) {
                    sInstance = new SecureFileManager(ApplicationContextHelper.getInstance().getContext());
                }
            }
        }
        return sInstance;
    }

    /**
     * Maps a file extension to its secret subfolder. For example, "png" gives mSecretFolderName +
     * "mediaFiles/", "pwd" gives "passwordFiles/", and "txt" or null falls through to
     * "documentsFiles/".
     */
    private String getSecretFolderName(String type) {
        String secretFolderName;
        if (Arrays.asList(SUPPORT_DOCUMENT_FILE_TYPE).contains(type)) {
            secretFolderName = mSecretFolderName + "documentsFiles" +
                    File.separator;
        }
        else if (Arrays.asList(SUPPORT_IMAGE_FILE_TYPE).contains(type)) {
            secretFolderName = mSecretFolderName + "mediaFiles" +
                    File.separator;
        }
        else if (Arrays.asList(SUPPORT_PASSWORD_FILE_TYPE).contains(type)) {
            secretFolderName = mSecretFolderName + "passwordFiles" +
                    File.separator;
        }
        else {
            // unknown file types go to the documents folder
            secretFolderName = mSecretFolderName + "documentsFiles" +
                    File.separator;
        }

        AppLogger.logDebugFormat(TAG, "getSecretFolderName(): fileExtensionName = %s", type);
        AppLogger.logDebugFormatIfEnabled(TAG, "getSecretFolderName(): secretFolderName = %s", secretFolderName);
        return secretFolderName;
    }

    /**
     * -1 means the SecureFileInfo carries no notification, so there is nothing to cancel.
     */
    private void hideReceiveSecureFileNotification(int notificationId) {
        if (-1 == notificationId) {
            return;
        }

        AppLogger.logDebugFormat(TAG, "hideReceiveSecureFileNotification(): notificationId = %d",
                notificationId);

        mNotificationManager.cancel(notificationId);
    }

    /**
     * Creates one RubyFileSender per channel id through mSocketConnectionManager, so init() must
     * have run first. Each sender gets the whole SIP account list and file list, and each sender's
     * listener reports to the same callback.
     */
    private void initRubyFileSender(@NonNull final String[] channelIds, final ArrayList<String> sipAccountList, final ArrayList<File> fileList, final OnSecretFileCallback callback) {

        if (null == callback) {
            AppLogger.logError(TAG, "initRubyFileSender(), callback is null");
            return;
        }
        if (null == channelIds) {
            AppLogger.logError(TAG, "initRubyFileSender(), channelIds is null");
            callback.onFailed(null);
            return;
        }
        if (null == sipAccountList) {
            AppLogger.logError(TAG, "initRubyFileSender(), accountList is null");
            callback.onFailed(null);
            return;
        }
        if (null == fileList) {
            AppLogger.logError(TAG, "initRubyFileSender(), fileList is null");
            callback.onFailed(null);
            return;
        }
        AppLogger.logInfo(TAG, "initRubyFileSender() fileList size = " + fileList.size());
        String url = null;
        // Falls back to a fixed signaling host when no DomainEntrance has been saved.
        DomainEntrance domainEntrance = SharedPrefManager.getInstance(mContext).loadDomainEntrance();
        if (null == domainEntrance) {
            AppLogger.logInfo(TAG, "initRubyFileSender() domainEntrance is null");
            url = "wss://signaling.fileshare.example";
        }
        else {
            url = domainEntrance.getEntranceSignaling();
        }

        for (String channelId : channelIds) {
            // The URL ends in "client_id=" with no value appended. For channel "c1" it becomes
            // "<signaling>/v1/channel/c1/ws?client_id=".
            String wsUrl = url + "/v1/channel/" + channelId + "/ws?client_id=";
            mSocketConnectionManager.newRubyFileSender(sipAccountList, fileList, wsUrl, new RubyFileListener() {
                @Override
                public void onConnected(RubySocketBase socket, String url) {
                    AppLogger.logInfo(TAG, "sendSecureFile()->initRubyFileSender() onConnected, inform receivers");
                    // Each connected sender announces every channel id, not only its own. With two
                    // channels and one account, both connections together start four service
                    // intents.
                    sendReceiverChannelId(sipAccountList, channelIds);
                }

                @Override
                public void onInit(RubySocketBase socket, String fileName, long fileSize) {

                }

                @Override
                public void onProgress(RubySocketBase socket, String fileName, int progress) {

                }

                @Override
                public void onFinished(RubySocketBase socket, String fileName, String path){
                    // Fires once per sender that finishes, so with several channel ids the
                    // callback can succeed more than once.
                    callback.onSucceeded(null);
                }

                @Override
                public void onError(RubySocketBase socket, String peerAccount, String msg){
                    callback.onFailed(new Error("initRubyFileSender Fail, " + msg));
                    AppLogger.logError(TAG, "sendSecureFile()->initRubyFileSender() onFailed=" + msg);
                    Toast.makeText(mContext, "initRubyFileSender fail: " + msg, Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    /**
     * Runs on the handler thread for MSG_FILE_DOWNLOAD_FAIL and shows the failure notification.
     */
    private void onFileDownloadFail(SecureFileInfo secureFileInfo) {
        AppLogger.logDebug(TAG, "onFileDownloadFail()");
        if (null == secureFileInfo) {
            AppLogger.logDebug(TAG, "secureFileInfo should not be null");
            return;
        }

        showReceiveSecureFileNotification(secureFileInfo, TYPE_RECEIVE_FAIL);
    }

    /**
     * Runs on the handler thread for MSG_FILE_DOWNLOAD_START, from receiveSecureFile or from the
     * approve action, and begins the background download.
     */
    private void onFileDownloadStart(SecureFileInfo secureFileInfo) {
        AppLogger.logDebug(TAG, "onFileDownloadStart()");
        if (null == secureFileInfo) {
            AppLogger.logDebug(TAG, "secureFileInfo should not be null");
            return;
        }

        startDownloadFile(secureFileInfo);
    }

    /**
     * Runs on the handler thread after a download. For jpg, jpeg or png it decrypts the stored
     * file and writes a thumbnail the same way createThumbnail does, using the secure file name.
     * It then posts the success notification and broadcasts "action_update_file_list" so file
     * lists reload.
     */
    private void onFileDownloadSuccess(SecureFileInfo secureFileInfo) {
        AppLogger.logDebug(TAG, "onFileDownloadSuccess()");
        if (null == secureFileInfo) {
            AppLogger.logDebug(TAG, "secureFileInfo should not be null");
            return;
        }

        if (Arrays.asList(SUPPORT_IMAGE_FILE_TYPE).contains(secureFileInfo.getSecureFileExtensionName())) {
            final String secureFilePath = secureFileInfo.getSecureFilePath();
            // getSecureFilePath at this point is the final path chosen by startDownloadFile, which
            // may carry a "(n)" suffix, while the thumbnail is named after the plain secure file
            // name.
            final String thumbnailFilePath = FileManager.getThumbnailsFolderPath(mContext) + secureFileInfo.getSecureFileName();
            AppLogger.logDebugIfEnabled(TAG, "generate thumbnail from " + secureFilePath + " to " + thumbnailFilePath);

            FileCryptoManager.getInstance(mContext).decryptFileWithKey(secureFilePath, new DecryptCallback() {
                @Override
                public void onDecrypted(String fileName) {
                    AppLogger.logError(TAG, "decryptFile onComplete, should NOT be called");
                }

                @Override
                public void onFailed(int error, String msg) {
                    AppLogger.logWarn(TAG, "decryptFile onFailure: " + msg);
                }

                @Override
                public void onDecrypted(byte[] data) {
                    AppLogger.logInfo(TAG, "decryptFileToBuffer onComplete");
                    if (data != null) {
                        Bitmap bitmap = FileUtils.decodeSquareBitmap512(data);
                        if (null == bitmap) {
                            Log.w(TAG, "create bitmap failed, return");
                            return;
                        }
                        ByteArrayOutputStream stream = new ByteArrayOutputStream();
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 70, stream);
                        byte[] thumbnailData = stream.toByteArray();
                        FileCryptoManager.getInstance(mContext).storeStream(new ByteArrayInputStream(thumbnailData), thumbnailFilePath);
                    }
                }
            });
        }
        showReceiveSecureFileNotification(secureFileInfo, TYPE_RECEIVE_SUCCESS);
        AppLogger.logInfo(TAG, "send broadcast intent to update new file list");
        String action = "action_update_file_list";
        Intent intent = new Intent(action);
        LocalBroadcastHelper.getInstance(mContext).sendBroadcast(intent);
    }

    /**
     * Builds an encrypted file header for one receiver uid and passes the FileCryptoManager result
     * through unchanged, logging only on the way. sendSecureFileV2 hands the header to upload().
     */
    final void prepareFileHeader(String path, String uid, @NonNull final HeaderPreparedCallback callback){
        List<String> receiverIdList = new ArrayList<>();
        receiverIdList.add(uid);
        FileCryptoManager.getInstance(mContext).prepareFileHeader(path, receiverIdList, new HeaderPreparedCallback() {
            @Override
            public void onFailed(int error) {
                AppLogger.logError(TAG, "FileCryptoManager: prepareFileHeader: onFailure(): error:" + error);
                callback.onFailed(error);
            }

            @Override
            public void onHeaderPrepared(byte[] header) {
                AppLogger.logDebug(TAG, "FileCryptoManager: onHeaderPrepared ok");
                callback.onHeaderPrepared(header);
            }
        });
    }

    /**
     * Same single-receiver wrapper as prepareFileHeader, but it calls prepareS3FileHeader;
     * uploadS3 uses it before uploadP2PService.
     */
    private void prepareS3FileHeader(String path, String uid,@NonNull final HeaderPreparedCallback callback){
        List<String> receiverIdList = new ArrayList<>();
        receiverIdList.add(uid);
        FileCryptoManager.getInstance(mContext).prepareS3FileHeader(path, receiverIdList, new HeaderPreparedCallback() {
            @Override
            public void onFailed(int error) {
                AppLogger.logError(TAG, "prepareS3FileHeader: prepareFileHeader: onFailure(): error:" + error);
                callback.onFailed(error);
            }

            @Override
            public void onHeaderPrepared(byte[] header) {
                AppLogger.logDebug(TAG, "prepareS3FileHeader: onHeaderPrepared ok");
                callback.onHeaderPrepared(header);
            }
        });
    }

    /**
     * Single-receiver wrapper around FileCryptoManager.rewriteFileHeader. The callback receives
     * the path of the rewritten file, which may differ from the input path.
     */
    private void rewriteHeader(String path, String uid,@NonNull final RewriteHeaderCallback callback){
        List<String> receiverIdList = new ArrayList<>();
        receiverIdList.add(uid);
        FileCryptoManager.getInstance(mContext).rewriteFileHeader(path, receiverIdList, new RewriteHeaderCallback() {
            @Override
            public void onFailed(int error, String msg) {
                AppLogger.logErrorFormat(TAG, "FileCryptoManager: rewriteFileHeader: onFailure(): reason = %s", msg);
                callback.onFailed(error, msg);
            }

            @Override
            public void onRewriteHeader(String path) {
                AppLogger.logDebug(TAG, "FileCryptoManager: rewriteFileHeader ok, temp = " + path);
                callback.onRewriteHeader(path);
            }
        });
    }

    /**
     * Tells each recipient which WebSocket channels to join. VoipService is started once per
     * channel and account pair, with a JSON P2PWebsocketChannelCommand in the extras; for example,
     * two channels and three accounts start six intents.
     */
    private void sendReceiverChannelId(ArrayList<String> sipAccountList, String[] channelIds) {
        AppLogger.logDebug(TAG, "sendReceiverChannelId() ");
        if (null == sipAccountList) {
            AppLogger.logError(TAG, "sendReceiverChannelId() sipAccountList is null");
            return;
        }
        if (null == channelIds) {
            AppLogger.logWarn(TAG, "sendReceiverChannelId() channelIds is null");
            return;
        }

        for (String channelId : channelIds) {
            P2PWebsocketChannelCommand p2PWebsocketChannelCommand = new P2PWebsocketChannelCommand(channelId);
            for(String sipAccount : sipAccountList) {
                Intent intent = new Intent("web_socket_channel");
                intent.putExtra("account", sipAccount);
                intent.putExtra("web_socket_channel", new Gson().toJson(p2PWebsocketChannelCommand));
                intent.setClass(mContext, VoipService.class);
                mContext.startService(intent);
            }
        }

        AppLogger.logDebug(TAG, "sendReceiverChannelId() End");
    }

    /**
     * Posts or replaces the notification for one incoming file. The sender is looked up by SIP
     * account, and without a contact nothing is shown. The id comes from the sender's email, so an
     * older notification from the same sender is cancelled first and a new one takes its slot.
     */
    private void showReceiveSecureFileNotification(@NonNull SecureFileInfo secureFileInfo, int type) {

        AppLogger.logDebugFormat(TAG, "showReceiveSecureFileNotification(): type = %s",
                getStringByTypeId(type));
        if (null == secureFileInfo) {
            AppLogger.logError(TAG, "secureFileInfo should not be null");
            return;
        }
        AppLogger.logDebugFormatIfEnabled(TAG, "uid = %s, user name = %s, sip account = %s",
                secureFileInfo.getUid(), secureFileInfo.getUserName(), secureFileInfo.getSipAccount());

        String senderUserName = secureFileInfo.getUserName();
        ContactShortcut senderContact = SwitchboardManager.getInstance(mContext).getContactBySipAccountFromMap(secureFileInfo.getSipAccount());
        if (null == senderContact) {
            AppLogger.logError(TAG, "senderContact should not be null");
            return;
        }
        int notificationId = NotificationIdHelper.getNotificationId(senderContact.getEmail());
        mNotificationManager.cancel(notificationId);
        String senderfileName = secureFileInfo.getSecureFileName();
        AppLogger.logDebugFormatIfEnabled(TAG, "senderUserName = %s, senderFileName = %s",
                senderUserName, senderfileName);

        // An empty sender name is replaced by the localized unknown-user string before it is
        // formatted into the message.
        if (TextUtils.isEmpty(senderUserName)) {
            senderUserName = mContext.getString(R.string.unknown_user);
        }

        String title = mContext.getString(R.string.notification_secure_file_title);
        String messageText;

        NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext)
                .setSmallIcon(R.drawable.ic_perm_identity_black_48dp)
                .setContentTitle(title)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setAutoCancel(true)
                .setChannelId("NOTIFY_CHANNEL_ID_R2_V309");

        switch (type) {
            case TYPE_RECEIVE_START:

                // The approve and reject broadcasts are limited to this package by setPackage.
                // Both carry the whole SecureFileInfo as JSON, so the receiver can act without any
                // other state.
                Intent approveIntent = new Intent();
                approveIntent.setAction(ACTION_RECEIVE_FILE_APPROVE);
                approveIntent.setPackage(mContext.getPackageName());
                approveIntent.putExtra(EXTRA_SECURE_FILE_INFO_JSON, new Gson().toJson(secureFileInfo));

                // Approve and reject share the request code but have different actions, so Android
                // keeps them as separate PendingIntents. FLAG_CANCEL_CURRENT replaces any earlier
                // PendingIntent with the same action and code.
                PendingIntent approvePendingIntent = PendingIntent.getBroadcast(mContext,
                        notificationId, approveIntent, PendingIntent.FLAG_CANCEL_CURRENT
                                | 0x2);
                NotificationCompat.Action.Builder approveAction =
                        new NotificationCompat.Action.Builder(R.drawable.ic_check_circle_black_24dp,
                                mContext.getString(R.string.notification_action_approve),
                                approvePendingIntent);

                Intent rejectIntent = new Intent();
                rejectIntent.setAction(ACTION_RECEIVE_FILE_REJECT);
                rejectIntent.setPackage(mContext.getPackageName());
                rejectIntent.putExtra(EXTRA_SECURE_FILE_INFO_JSON, new Gson().toJson(secureFileInfo));
                PendingIntent rejectPendingIntent = PendingIntent.getBroadcast(mContext,
                        notificationId, rejectIntent, PendingIntent.FLAG_CANCEL_CURRENT
                                | 0x2);
                NotificationCompat.Action.Builder rejectAction =
                        new NotificationCompat.Action.Builder(R.drawable.ic_highlight_off_black_24dp,
                                mContext.getString(R.string.notification_action_reject),
                                rejectPendingIntent);

                builder.addAction(approveAction.build());
                builder.addAction(rejectAction.build());
                // Turns off the auto-cancel set on the builder above, so tapping the body does not
                // dismiss a notification that is still waiting for approve or reject.
                builder.setAutoCancel(false);
                builder.setDefaults(NotificationCompat.DEFAULT_LIGHTS);
                builder.setContentText(mContext.getString(R.string.ruby_notification_received));
                messageText = mContext.getString(R.string.notification_receive_secure_file_text_start,
                        senderUserName, senderfileName);
                builder.setStyle(new NotificationCompat.BigTextStyle().bigText(messageText));
                break;
            case TYPE_RECEIVE_SUCCESS:

                builder.setDefaults(21);
                builder.setContentText(mContext.getString(R.string.ruby_notification_received));
                messageText = mContext.getString(R.string.notification_receive_secure_file_text_success, senderUserName, senderfileName);
                builder.setStyle(new NotificationCompat.BigTextStyle().bigText(messageText));

                AppLogger.logDebug(TAG, "launch FileViewerActivity activity");
                AppLogger.logDebugFormatIfEnabled(TAG, "file path = %s",
                        secureFileInfo.getSecureFilePath());
                // Tapping the success notification opens FileViewerActivity on the saved path,
                // with the watermark flag set.
                Intent mainIntent = new Intent(mContext, FileViewerActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("file_original_path", secureFileInfo.getSecureFilePath());
                mainIntent.putExtras(bundle);
                mainIntent.putExtra("file_watermark", true);
                PendingIntent pendingIntent = PendingIntent.getActivity(mContext,
                        notificationId, mainIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                builder.setContentIntent(pendingIntent);
                break;
            case TYPE_RECEIVE_FAIL:
                builder.setDefaults(21);
                builder.setContentText(mContext.getString(R.string.ruby_notification_received_fail));
                messageText = mContext.getString(R.string.notification_receive_secure_file_text_fail, senderUserName, senderfileName);
                builder.setStyle(new NotificationCompat.BigTextStyle().bigText(messageText));
                break;
            // Any other type still posts a notification, one with only the title and no text.
            default:
                break;
        }
        mNotificationManager.notify(notificationId, builder.build());
    }

    /**
     * Downloads the file at secureFileInfo's URL on BackgroundExecutor. It writes to a ".tmp" file
     * in the download folder and then moves it into the secret folder for its extension. The
     * outcome comes back to the handler as SUCCESS when a final path was set, or FAIL after an
     * exception.
     */
    private void startDownloadFile(final SecureFileInfo secureFileInfo) {

        AppLogger.logDebug(TAG, "startDownloadFile()");
        if (null == secureFileInfo) {
            AppLogger.logError(TAG, "secureFileInfo should not be null");
            return;
        }

        AppLogger.logDebugFormatIfEnabled(TAG, "startDownloadFile(): notificationId = %d, uid = %s",
                secureFileInfo.getNotificationId(), secureFileInfo.getUid());
        AppLogger.logDebugFormatIfEnabled(TAG, "startDownloadFile(): downloadUrl = %s, filename = %s",
                secureFileInfo.getDownloadUrl(), secureFileInfo.getSecureFileName());
        AppLogger.logDebugFormatIfEnabled(TAG, "startDownloadFile(): baseName = %s, extensionName = %s, fileName = %s",
                secureFileInfo.getDownloadBaseName(), secureFileInfo.getDownloadExtensionName(),
                secureFileInfo.getDownloadFileName());

        BackgroundExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {

                String outputFilePath = "";
                int count = 0;
                InputStream input = null;
                FileOutputStream output = null;
                String outputFilePathTmp = "";

                try {
                    // The connection is used only to read the content length; the bytes are read
                    // from a separate url.openStream() below.
                    URL url = new URL(secureFileInfo.getDownloadUrl());
                    URLConnection connection = url.openConnection();
                    connection.connect();
                    // this will be useful so that you can show a typical 0-100% progress bar
                    int lengthOfFile = connection.getContentLength();

                    AppLogger.logDebugFormatIfEnabled(TAG, "startDownloadFile: lengthOfFile = %d", lengthOfFile);

                    // downlod the file
                    input = new BufferedInputStream(url.openStream(), 8192);

                    File file = new File(mDownloadFolderName);
                    if (!file.exists()) {
                        AppLogger.logDebug(TAG, "create download folder");
                        file.mkdirs();
                    }

                    String secretFileFolderName =
                            getSecretFolderName(secureFileInfo.getSecureFileExtensionName());

                    // The temp path uses the download folder, and the final path is then replaced
                    // with the secret folder path. For "a.jpg" the temp file is
                    // "<download>/a.jpg.tmp" and the target is "<secret>/mediaFiles/a.jpg".
                    outputFilePath = mDownloadFolderName + secureFileInfo.getSecureFileName();
                    outputFilePathTmp = outputFilePath + ".tmp";
                    outputFilePath = secretFileFolderName + secureFileInfo.getSecureFileName();
                    secureFileInfo.setSecureFilePath(outputFilePath);
                    AppLogger.logDebugFormatIfEnabled(TAG, "startDownloadFile: outputFilePath = %s, outputFilePathTmp = %s",
                            outputFilePath, outputFilePathTmp);
                    // Rejects names that resolve outside their folder, such as "../x.jpg", by
                    // throwing before anything is written; the catch then reports failure.
                    if (!isInsideFolder(mDownloadFolderName, outputFilePathTmp)
                            || !isInsideFolder(secretFileFolderName, outputFilePath)) {
                        throw new IOException("invalid file name");
                    }

                    // Output stream
                    output = new FileOutputStream(outputFilePathTmp);

                    byte data[] = new byte[1024];

                    long total = 0;
                    int progress = 0;
                    while ((count = input.read(data)) != -1) {
                        total += count;
                        // Percentage of the reported length, logged whenever it is a multiple of
                        // 10; for example, 5120 of 10240 bytes gives 50.
                        progress = (int) (total * 100 / lengthOfFile);
                        if (0 == progress %  10) {
                            AppLogger.logDebugFormatIfEnabled(TAG, "startDownloadFile: progress = %d", progress);
                        }

                        // writing data to file
                        output.write(data, 0, count);
                    }

                    // flushing output
                    output.flush();

                    int index = 0;
                    File originalFile = new File(outputFilePath);
                    File tmpFile = new File(outputFilePathTmp);
                    // Keeps existing files by adding a counter: if "photo.jpg" exists, it tries
                    // "photo(1).jpg", then "photo(2).jpg", and so on until a free name is found.
                    while (originalFile.exists()) {
                        index++;
                        outputFilePath = secretFileFolderName +
                                secureFileInfo.getSecureFileBaseName() + "(" + index + ")" +
                                "." + secureFileInfo.getSecureFileExtensionName();
                        originalFile = new File(outputFilePath);
                        AppLogger.logWarn(TAG, "file exists, Rename it");
                        AppLogger.logWarnFormatIfEnabled(TAG, "new file path = %s", outputFilePath);
                    }
                    // The renamed path is checked again, because the base name and extension are
                    // read separately from the name checked earlier.
                    if (!isInsideFolder(secretFileFolderName, outputFilePath)) {
                        throw new IOException("invalid file name");
                    }
                    secureFileInfo.setSecureFilePath(outputFilePath);

                    if (tmpFile.renameTo(originalFile)) {
                        AppLogger.logInfo(TAG, "rename temp and move file successfully");
                    }
                } catch (Exception e) {
                    // A null path is what makes the code after the finally block post
                    // MSG_FILE_DOWNLOAD_FAIL instead of SUCCESS.
                    outputFilePath = null;

                    AppLogger.logError("Error: %s", e.getMessage());
                } finally {

                    // Removes the temp file whenever it is still there, which happens after an
                    // exception or a failed rename.
                    if (!TextUtils.isEmpty(outputFilePathTmp)) {
                        File tmpFile = new File(outputFilePathTmp);
                        if (tmpFile.exists()) {
                            AppLogger.logDebug(TAG, "Temp file exists, remove it");
                            tmpFile.delete();
                        }
                    } else {
                        AppLogger.logWarn(TAG, "outputFilePathTmp is null");
                    }

                    if (null != output) {
                        try {
                            output.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                    if (null != input) {
                        try {
                            input.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
                AppLogger.logDebugFormatIfEnabled(TAG, "targetFilePath = %s", outputFilePath);

                if (!TextUtils.isEmpty(outputFilePath)) {
                    mHandler.sendMessage(mHandler.obtainMessage(MSG_FILE_DOWNLOAD_SUCCESS, secureFileInfo));
                } else {
                    mHandler.sendMessage(mHandler.obtainMessage(MSG_FILE_DOWNLOAD_FAIL, secureFileInfo));
                }
            }
        });
    }

    /**
     * Canonical paths resolve ".." and links before the comparison. Adding the separator makes
     * "/x/secret/a" match "/x/secret" but not "/x/secretOther/a", and the folder itself never
     * counts as inside.
     */
    private static boolean isInsideFolder(String folder, String path) throws IOException {
        String base = new File(folder).getCanonicalPath();
        String target = new File(path).getCanonicalPath();
        return target.startsWith(base + File.separator);
    }

    /**
     * Clears the in-memory pending mark, sets the read status and persists the item. The send path
     * passes 3 on each failure and 2 just before the download command goes to VoipService.
     */
    final void updateLogStatus(LogItem logItem, int status){
        LogItem.setInMemoryPending(logItem, false);
        logItem.setReadStatus(status);
        RubyLogManager.getInstance(mContext).updateLogItem(logItem, null);
    }

    /**
     * Uploads filePath with its header to the share-file service for one receiver uid;
     * ShareFileServiceManager invokes the callback with the download URL.
     */
    final void upload(String receiveUid, String filePath, byte[] p2pFileHeader, final ShareFileServiceManager.UploadCallback callback) {
        ShareFileServiceManager.getInstance().upload(mContext, filePath, p2pFileHeader, receiveUid, callback); // upload to share_file_service
    }

    /**
     * Same delegation as upload() but through uploadS3, with private_only passed first; uploadS3
     * always passes true.
     */
    private void uploadP2PService(boolean private_only,String receiveUid, String filePath, byte[] p2pFileHeader, final ShareFileServiceManager.UploadCallback callback){
        ShareFileServiceManager.getInstance().uploadS3(private_only, mContext, filePath, p2pFileHeader, receiveUid, callback); //upload to s3 p2p
    }

    /**
     * Group upload: hands the group id, privacy flag, header and recipient emails to uploadS3p2p.
     */
    private void uploadS3P2PService(String groupId,boolean private_only,String filePath, byte[] p2pFileHeader, String[] email_list,
                                    final ShareFileServiceManager.UploadCallback callback){

        ShareFileServiceManager.getInstance().uploadS3p2p(groupId,private_only, filePath, p2pFileHeader, email_list,callback);

    }

    /**
     * Nulling each value only replaces values of existing keys, which is not a structural change,
     * so the keySet loop does not throw; clear() then removes the entries.
     */
    public void clearFileDataByteArrayMap() {
        AppLogger.logDebug(TAG, "clearFileDataByteArrayMap()");
        for (String key : mFileDataByteArrayMap.keySet()) {
            mFileDataByteArrayMap.put(key, null);
        }
        mFileDataByteArrayMap.clear();
    }

    /**
     * Undoes init(). The flag is cleared before unregistering, and an exception from unregistering
     * is only printed. All queued handler messages are dropped, so download outcomes still in the
     * queue are lost, and the shared socket listener is removed. mSocketConnectionManager is
     * dereferenced, so init() must have run.
     */
    public void deinit() {

        AppLogger.logDebug(TAG, "SecureFileManager deinit");
        if (mbRegisterReceiver) {
            mbRegisterReceiver = false;
            try {
                LocalBroadcastHelper.getInstance(mContext).unregisterReceiver(mBroadcastReceiver);
            }catch (Exception e){
                e.printStackTrace();
            }
        }

        mHandler.removeCallbacksAndMessages(null);
        mSocketConnectionManager.removeListener(mRubyFileListener);
        clearFileDataByteArrayMap();
    }

    /**
     * Returns null for an empty key and for a key that was never stored or has been cleared.
     */
    public byte[] getFileDataFromByteArrayMap(String key) {
        AppLogger.logDebugFormat(TAG, "getFileDataFromByteArrayMap(): key = %s", key);
        if (TextUtils.isEmpty(key)) {
            AppLogger.logError(TAG, "key should not be empty");
            return null;
        }

        return mFileDataByteArrayMap.get(key);
    }

    /**
     * Empties the byte-array map, registers the approve, reject and cancel receiver once, and
     * attaches the shared socket listener. On Android 13 and later, a receiver registered at
     * runtime must state whether it is exported. RECEIVER_NOT_EXPORTED limits it to broadcasts
     * from this app, matching the setPackage calls on the notification intents.
     */
    public void init() {

        AppLogger.logDebug(TAG, "SecureFileManager init");
        clearFileDataByteArrayMap();
        if (!mbRegisterReceiver) {
            mbRegisterReceiver = true;
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(ACTION_RECEIVE_FILE_APPROVE);
            intentFilter.addAction(ACTION_RECEIVE_FILE_REJECT);
            intentFilter.addAction(ACTION_CANCEL_FILE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                mContext.registerReceiver(mBroadcastReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                mContext.registerReceiver(mBroadcastReceiver, intentFilter);
            }
        }
        mSocketConnectionManager = SocketConnectionManager.getInstance(mContext);
        mSocketConnectionManager.addListener(mRubyFileListener);
    }

    /**
     * Empty keys and null data are ignored with an error log. An existing key is overwritten.
     */
    public void putFileDataInByteArrayMap(String key, byte[] data) {
        AppLogger.logDebugFormatIfEnabled(TAG, "putFileDataByteArrayMap(): key = %s", key);
        if (TextUtils.isEmpty(key)) {
            AppLogger.logError(TAG, "key should not be empty");
            return;
        }

        if (null == data) {
            AppLogger.logError(TAG, "data should not null");
            return;
        }

        mFileDataByteArrayMap.put(key, data);
    }

    /**
     * Starts receiving a file at url from senderUid and returns false only when url is empty.
     * Otherwise it returns true at once; the download runs afterwards, and its result appears only
     * as a notification. The receive log is written before the download begins.
     */
    public boolean receiveSecureFile(@NonNull String senderUid, String url, String filename) {
        boolean ret = false;
        if (TextUtils.isEmpty(url)) {
            AppLogger.logWarn(TAG, "receiveSecureFile: argument is empty");
            return ret;
        }

        AppLogger.logDebugFormatIfEnabled(TAG, "uid = %s, url = %s, filename = %s",
                senderUid, url, filename);

        ret = true;
        ContactShortcut senderContact =
                SwitchboardManager.getInstance(mContext).getContactFromMap(senderUid);
        // An unknown sender gets a placeholder contact carrying the uid and the localized
        // unknown-user name, so logging and notification can still go ahead.
        if (null == senderContact) {
            AppLogger.logError(TAG, "senderContact does not exist in Map");
            senderContact = new ContactShortcut(0, senderUid, "0", mContext.getString(R.string.unknown_user), "", "", "",
                    "", true, "", "");
        }

        SecureFileInfo secureFileInfo = new SecureFileInfo(senderUid,
                senderContact.getUsername(), senderContact.getSipAccount());
        // The incoming filename is stored as the initial path; the folder and name below are read
        // back through SecureFileInfo's getters.
        secureFileInfo.setSecureFilePath(filename);
        secureFileInfo.setDownloadUrl(url);
        secureFileInfo.setNotificationId(getNotificationId());
        AppLogger.logDebugFormatIfEnabled(TAG, "notificationId = %d, uid = %s, user name = %s, " +
                        "url = %s, file name = %s", secureFileInfo.getNotificationId(),
                secureFileInfo.getUid(), secureFileInfo.getUserName(), secureFileInfo.getDownloadUrl(),
                secureFileInfo.getSecureFileName());

        String fileFolder = getSecretFolderName(secureFileInfo.getSecureFileExtensionName());
        File file = new File(fileFolder + secureFileInfo.getSecureFileName());

        int index = 0;
        File originalFile = file;
        String filePath = fileFolder + secureFileInfo.getSecureFileName();
        // Same "(n)" renaming as startDownloadFile. The log records this path, while
        // startDownloadFile later picks its own free name in the same folder.
        while (originalFile.exists()) {
            index++;
            filePath = fileFolder + secureFileInfo.getSecureFileBaseName() + "(" + index + ")" +
                    "." + secureFileInfo.getSecureFileExtensionName();
            originalFile = new File(filePath);
            AppLogger.logWarn(TAG, "file exists");
            AppLogger.logWarnFormatIfEnabled(TAG, "new file path = %s", filePath);
        }
        secureFileInfo.setSecureFilePath(filePath);

        AppLogger.logInfo(TAG, "RubyLogManager: addReceiveFileLog");
        ContactShortcut selfContact = SharedPrefManager.getInstance(mContext).loadSignUpContact();
        RubyLogManager.getInstance(mContext).addReceiveFileLog(senderContact.getAutoDeleteMsgEnable(), senderContact,
                selfContact, secureFileInfo.getSecureFilePath(), null);

        // Downloads start without waiting for the approve action; the handler runs
        // startDownloadFile straight away.
        mHandler.sendMessage(mHandler.obtainMessage(MSG_FILE_DOWNLOAD_START, secureFileInfo));
        return ret;
    }

    /**
     * Convenience entry for sending to a single contact with no group. The hash is looked up by
     * file-name prefix, and link_to_sha1 is preferred over fileSha1 when present; with no match
     * the hash stays null.
     */
    public boolean sendSecureFileV2(final ContactShortcut receiverContact, @NonNull final String filePath, final OnSecretFileCallback callback){
        VoipMessageInfo voipMessageInfo = new VoipMessageInfo();
        voipMessageInfo.receiverContact = receiverContact;
        voipMessageInfo.filePath = filePath;
        voipMessageInfo.mPeerGroup = null;

        S3P2PFileInfo s3P2pFileInfo = SwitchboardManager.getInstance().getX3FileInfoByFileNamePrefix(WalletUtils.getFileName(filePath));
        if (s3P2pFileInfo != null){
            if (!TextUtils.isEmpty(s3P2pFileInfo.link_to_sha1)){
                voipMessageInfo.fileHash = s3P2pFileInfo.link_to_sha1;
            }
            else {
                voipMessageInfo.fileHash = s3P2pFileInfo.fileSha1;
            }
            AppLogger.logDebug(TAG, "sendSecureFileV2: fileHash = " + voipMessageInfo.fileHash);
        }
        return sendSecureFileV2(voipMessageInfo, receiverContact, callback);
    }

    /**
     * Uploads one file for one receiver on BackgroundExecutor. It builds an S3 header for the
     * receiver uid and uploads it with private_only set to true. Every failure gives the callback
     * an Error, and success gives it the download URL; a null callback is allowed.
     */
    public void uploadS3(final ContactShortcut receiverContact, final String filePath,  byte[] data, final bramevio.trueme.cloud.ruby.Callback.P2PServiceCallback callback) {
        BackgroundExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                prepareS3FileHeader(filePath, receiverContact.getUid(), new HeaderPreparedCallback() {
                    @Override
                    public void onFailed(int error) {
                        if (callback != null){
                            callback.onFailed(new Error("onFailed"));
                        }
                    }

                    @Override
                    public void onHeaderPrepared(byte[] P2pFileHeader) {
                        // Upload file to p2p Service
                        uploadP2PService(true,receiverContact.getUid(), filePath, P2pFileHeader, new ShareFileServiceManager.UploadCallback() {
                            @Override
                            public void onUploadFail() {
                                AppLogger.logError(TAG, "sendSecureFile() onUploadFail");
                                if (callback != null){
                                    callback.onFailed(new Error("onUploadFail"));
                                }
                            }

                            @Override
                            public void onUploadFinish(final String downloadURL, String x3FileHash) {
                                AppLogger.logDebugIfEnabled(TAG, "onUploadFinish. downloadURL = " + downloadURL);
                                if (callback != null){
                                    callback.onSucceeded(downloadURL);
                                }}});}});
            }
        });
    }

    /**
     * Group upload on BackgroundExecutor. Each email is mapped to a contact uid through the
     * switchboard's map, so three emails give three uids in the header. The file is uploaded with
     * the group id and the original email list, and the callback reports the download URL or an
     * Error.
     */
    public void uploadS3p2p( String groupId,boolean private_only,
                                    String filePath, String[] email_list, final bramevio.trueme.cloud.ruby.Callback.P2PServiceCallback callback) {
        BackgroundExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                List<String> receiverIdList = new ArrayList<>();
                for (String email : email_list) {
                    ContactShortcut receiverContact = SwitchboardManager.getInstance().getContactByMailFromMap(email);
                    receiverIdList.add(receiverContact.getUid());
                }
                AppLogger.logDebugIfEnabled(TAG, "uploadS3p2p: receiverIdList = " + receiverIdList.size());
                AppLogger.logDebugIfEnabled(TAG, "uploadS3p2p: email_list = " + email_list.length);
                AppLogger.logDebugIfEnabled(TAG, "uploadS3p2p: groupId = " + groupId);
                AppLogger.logDebugIfEnabled(TAG, "uploadS3p2p: filePath = " + filePath);
                FileCryptoManager.getInstance(mContext).prepareS3FileHeader(filePath, receiverIdList, new HeaderPreparedCallback() {
                    @Override
                    public void onFailed(int error) {
                        if (callback != null){
                            callback.onFailed(new Error("onFailed"));
                        }
                    }

                    @Override
                    public void onHeaderPrepared(byte[] P2pFileHeader) {
                        uploadS3P2PService(groupId,private_only, filePath, P2pFileHeader, email_list, new ShareFileServiceManager.UploadCallback() {
                            @Override
                            public void onUploadFail() {
                                AppLogger.logError(TAG, "uploadS3p2p: onUploadFail");
                                if (callback != null){
                                    callback.onFailed(new Error("onUploadFail"));
                                }
                            }

                            @Override
                            public void onUploadFinish(final String downloadURL, String x3FileHash) {
                                AppLogger.logDebugIfEnabled(TAG, "uploadS3p2p: onUploadFinish, downloadURL = " + downloadURL);

                                if (callback != null){
                                    callback.onSucceeded(downloadURL);
                                }}});}});
            }
        });
    }
    /**
     * Main send path. The synchronous checks return false and call onFailed; true means only that
     * the send was accepted. After that, the log is added, the receiver is linked, the file is
     * checked against the block list, the header is prepared, the file is uploaded, and the
     * download command is sent. Each later failure sets log status 3 and calls onFailed.
     */
    public boolean sendSecureFileV2(@NonNull VoipMessageInfo voipMessageInfo, final ContactShortcut receiverContact, final OnSecretFileCallback callback){
        AppLogger.logDebug(TAG, "sendSecureFileV2()");

        boolean bSentForSupporter = voipMessageInfo.bSentForSupporter;
        boolean autoDelete = voipMessageInfo.autoDelete;
        String filePath = voipMessageInfo.filePath;
        GroupItem peerGroup = voipMessageInfo.mPeerGroup;
        String x3fileFashId = voipMessageInfo.fileHash;

        if(receiverContact == null) {
            AppLogger.logError(TAG, "sendSecureFileV2: receiverContact should not be null");
            if (callback != null){
                callback.onFailed(new Error("receiverContact should not be null"));
            }
            return false;
        }
        if (TextUtils.isEmpty(filePath)) {
            AppLogger.logError(TAG, "sendSecureFileV2: filePath should not be empty");
            if (callback != null){
                callback.onFailed(new Error("filePath should not be empty"));
            }
            return false;
        }

        File testFile = new File(filePath);
        if(!testFile.exists()) {
            AppLogger.logErrorFormatIfEnabled(TAG, "sendSecureFileV2: file NOT EXISTED = %s", filePath);
            if (callback != null){
                callback.onFailed(new Error("file NOT EXISTED"));
            }
            return false;
        }

        //check if file is ix file
        try{
            // Opens the file read-only just to check that it is an IX file; a failure to open or
            // parse counts as a failed send.
            CryptoFile cryptoFile = new CryptoFile(filePath, "r");
            if (!cryptoFile.isIxFile()){
                AppLogger.logError(TAG, "sendSecureFileV2: file is not IX file");
                AppLogger.logErrorFormatIfEnabled(TAG, "file = %s", filePath);
                if (callback != null){
                    callback.onFailed(new Error("file is not IX file"));
                }
                return false;
            }
        }
        catch (Exception e){
            AppLogger.logErrorFormat(TAG, "sendSecureFileV2: exception = " , e.toString());
            if (callback != null){
                callback.onFailed(new Error("CryptoFile exception"));
            }
            return false;
        }

        FileUtils.getFileMimeTypeFromPath(filePath);
        AppLogger.logInfoFormatIfEnabled(TAG, "sendSecureFileV2: to:%s, file:%s", receiverContact.getSipAccount() , filePath);
        AppLogger.logInfoFormatIfEnabled(TAG, "sendSecureFileV2: to:%s, public key:%s", receiverContact.getSipAccount(), receiverContact.getPublicKey());

        // Everything after this point runs once RubyLogManager has stored the send log, so the log
        // exists before any upload.
        addRubyLog(x3fileFashId, autoDelete, receiverContact, filePath, peerGroup, new LogItemAddedCallback() {
            @Override
            public void onSuccess(LogItem logItem) {
                ContactShortcut selfContact = SharedPrefManager.getInstance().loadSignUpContact();
                if (selfContact == null){
                    AppLogger.logError(TAG, "sendSecureFileV2: selfContact should not be null");
                    if (callback != null){
                        callback.onFailed(new Error("sendSecureFileV2: selfContact should not be null"));
                    }
                    return;
                }


                // A group file addressed to one's own account needs no upload. It is linked under
                // the group id, registered in SendMessageManager's group map and reported as
                // succeeded.
                if(peerGroup != null && receiverContact.getUid().equals(selfContact.getUid())) {
                    createLink(filePath, peerGroup.getGroupId());
                    SendMessageManager.getInstance().addGroupItemMap(logItem);
                    if (callback != null){
                        callback.onSucceeded(logItem);
                    }
                    return;
                }
                createLink(filePath, receiverContact.getUid());
                // The log is held as pending in memory until updateLogStatus clears the mark with
                // status 2 or 3.
                LogItem.setInMemoryPending(logItem, true);

                try{
                    CryptoFile cryptoFile = new CryptoFile(filePath, "r");

                    if (cryptoFile.isIxFile()) {
                        String encrypted_file_key = Base64.encodeToString(cryptoFile.getHeader().getEncryptedFileKey(), Base64.DEFAULT);

                        BackgroundExecutor.getInstance().execute(new Runnable() {
                            @Override
                            public void run() {

                                // The checksum and quota lookup run on the background thread
                                // because hashing reads the whole file.
                                String checksum = FileUtils.sha256Checksum(filePath);
                                X3FileQuota x3FileQuota = SwitchboardManager.getInstance().getX3FileInfo(logItem.getX3FileHash());
                                if (x3FileQuota != null){
                                    AppLogger.logInfo(TAG, "sendSecureFileV2: x3FileQuota = " + new Gson().toJson(x3FileQuota));
                                }
                                // A checksum on the block list stops the send unless the quota
                                // entry exists with decryptOut set. With decryptOut true the block
                                // list is never consulted, and with no quota entry a listed
                                // checksum fails with status 3.
                                if ((x3FileQuota == null || !x3FileQuota.decryptOut)
                                        && SharedPrefManager.getInstance().isR2FiletBlockList(checksum)){
                                    AppLogger.logDebugIfEnabled(TAG, "sendSecureFileV2, isR2FiletBlockList: checksum =" + checksum);
                                    updateLogStatus(logItem, 3);
                                    if (callback != null){
                                        callback.onFailed(new Error("sendSecureFileV2: isR2FiletBlockList, checkSum is not empty"));
                                    }
                                    return;
                                }

                                prepareFileHeader(filePath, receiverContact.getUid(), new HeaderPreparedCallback() {
                                    @Override
                                    public void onFailed(int error) {
                                        AppLogger.logError(TAG, "sendSecureFile() prepareFileHeader onFailed");
                                        updateLogStatus(logItem, 3);
                                        if (callback != null){
                                            callback.onFailed(new Error("prepareFileHeader onFailed"));
                                        }
                                    }

                                    @Override
                                    public void onHeaderPrepared(final byte[] p2pFileHeader) {
                                        upload(receiverContact.getUid(), filePath, p2pFileHeader, new ShareFileServiceManager.UploadCallback() {
                                            @Override
                                            public void onUploadFail() {
                                                AppLogger.logError(TAG, "sendSecureFile() onUploadFail");
                                                updateLogStatus(logItem, 3);
                                                if (callback != null){
                                                    callback.onFailed(new Error("onUploadFail"));
                                                }
                                            }

                                            @Override
                                            public void onUploadFinish(final String downloadURL, String x3FileHash) {
                                                AppLogger.logDebugIfEnabled(TAG, "onUploadFinish. downloadURL = " + downloadURL);
                                                // Re-reads the receiver's logs and sends the command
                                                // only if the log with the same messageId, compared
                                                // ignoring case, is still there, so a log deleted
                                                // during the upload is not announced.
                                                RubyLogManager.getInstance().getAllLogsByTargetId(receiverContact.getUid(), new OnRubyLogCallback() {
                                                    @Override
                                                    public void onLogList(List<LogItem> logList) {
                                                        if (logList.isEmpty()){
                                                            AppLogger.logWarn(TAG, "getAllLogsByTargetId: logList.isEmpty()");
                                                            if (callback != null){
                                                                callback.onFailed(new Error("getAllLogsByTargetId Fail"));
                                                            }
                                                            return;
                                                        }

                                                        boolean isFoundLog = false;
                                                        for(LogItem item : logList){
                                                            if (item.getMessageId().equalsIgnoreCase(logItem.getMessageId())){
                                                                isFoundLog = true;
                                                                // Download command for the receiver. If a put
                                                                // throws, the exception is only logged and the
                                                                // command is sent with whatever was filled in before
                                                                // it.
                                                                JSONObject params = new JSONObject();
                                                                try {
                                                                    params.put("url", downloadURL);
                                                                    params.put("cmd", "p2p_fileservice");
                                                                    params.put("inputString", logItem.getFileName());
                                                                    params.put("messageDataCat2", voipMessageInfo.messageDataCat2);
                                                                    params.put("messageDataBatchId", voipMessageInfo.messageDataBatchId);
                                                                    params.put("groupName", logItem.getGroupName());
                                                                    params.put("messageId", logItem.getMessageId());
                                                                    params.put("x3_file_hash", logItem.getX3FileHash());
                                                                    params.put("bAutoDeleteLogPolicyEnabled", autoDelete);
                                                                    // Sets the supporter flag when the caller asked for
                                                                    // it or when the receiver is an R9 support contact.
                                                                    if (bSentForSupporter || receiverContact.isTypeR9Support()) {
                                                                        params.put("bSentForSupporter", true);
                                                                    }
                                                                } catch (Exception e) {
                                                                    AppLogger.logError(TAG, "onUploadFinish. exception = " + e.toString());
                                                                }

                                                                AppLogger.logDebugIfEnabled(TAG, "sendSecureFileV2: item = " + new Gson().toJson(logItem));

                                                                //send file voip message
                                                                updateLogStatus(logItem, 2);
                                                                String log = new Gson().toJson(logItem);
                                                                Intent intent = new Intent("shared_file_download");
                                                                intent.putExtra("account", receiverContact.getSipAccount());
                                                                intent.putExtra("shared_file_download", params.toString());
                                                                intent.putExtra("log_item", log);
                                                                intent.putExtra("groupName", logItem.getGroupName());
                                                                intent.setClass(mContext, VoipService.class);
                                                                mContext.startService(intent);
                                                                if (callback != null){
                                                                    callback.onSucceeded(logItem);
                                                                }
                                                                break;
                                                            }
                                                        }//end of for loop
                                                        if ( !isFoundLog){
                                                            AppLogger.logWarn(TAG, "getAllLogsByTargetId: logItem isMiss, do not send Voip Command");
                                                            if (callback != null){
                                                                callback.onFailed(new Error("getAllLogsByTargetId Fail"));
                                                            }
                                                        }
                                                    }
                                                    @Override
                                                    public void onPostLog(LogItem logItem) {/*do nothing*/}

                                                    @Override
                                                    public void onDeleteLog(LogItem logItem) {
                                                        callback.onFailed(new Error("getAllLogsByTargetId Fail"));
                                                    }
                                                });
                                            }
                                        });
                                    }
                                });
                            }
                        });//end of BackgroundExecutor
                    }
                }
                catch (Exception e){
                    AppLogger.logError(TAG, Log.getStackTraceString(e));
                    updateLogStatus(logItem, 3);
                    if (callback != null){
                        callback.onFailed(new Error("exception" + e.toString()));
                    }
                }
            }

            @Override
            public void onError() {
                AppLogger.logError(TAG, "sendSecureFile() addLog onError");
                if (callback != null){
                    callback.onFailed(new Error("sendSecureFile() addLog onError"));
                }
            }
        });
        return true;
    }

    /**
     * Advances the counter and wraps it. After 1499 the next call resets to 1001 and returns that,
     * so the values cycle through 1001 to 1499 and 1002 follows 1001.
     */
    private int getNotificationId() {
        ++mNotificationId;
        if (mNotificationId >= 1500) {
            mNotificationId = 1001;
        }

        return mNotificationId;
    }

    /**
     * Log-only name for a notification type; an unknown id gives an empty string.
     */
    private String getStringByTypeId(int id) {
        String description = "";
        switch (id) {
            case TYPE_SEND_START:
                description = "TYPE_SEND_START";
                break;
            case TYPE_SEND_SUCCESS:
                description = "TYPE_SEND_SUCCESS";
                break;
            case TYPE_SEND_FAIL:
                description = "TYPE_SEND_FAIL";
                break;
            case TYPE_RECEIVE_START:
                description = "TYPE_RECEIVE_START";
                break;
            case TYPE_RECEIVE_SUCCESS:
                description = "TYPE_RECEIVE_SUCCESS";
                break;
            case TYPE_RECEIVE_FAIL:
                description = "TYPE_RECEIVE_FAIL";
                break;
            default:
                break;
        }

        return description;
    }

    //--------------------------------------receiver side start-------------------------------

    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        // Handles the notification actions registered in init(). Approve deserializes the
        // SecureFileInfo, hides its notification and posts MSG_FILE_DOWNLOAD_START. Reject only
        // hides the notification, so no download starts. Cancel aborts the socket with the given
        // id, if one exists, and does nothing when the id is missing (-1) or unknown.
        @Override
        public void onReceive(Context context, Intent intent) {
            if (null == intent || null == intent.getAction()) {
                return;
            }

            if (ACTION_RECEIVE_FILE_APPROVE.equals(intent.getAction())) {
                AppLogger.logDebug(TAG, "Receive File Approve!");
                String secureFileInfoJson = intent.getStringExtra(EXTRA_SECURE_FILE_INFO_JSON);
                SecureFileInfo secureFileInfo =
                        GsonDeserializer.fromJson2(secureFileInfoJson, SecureFileInfo.class);
                if (null == secureFileInfo) {
                    AppLogger.logError(TAG, "secureFileInfo should not be null");
                    return;
                }
                AppLogger.logDebugFormat(TAG,
                        "Receive File Approve: notificationId = %d", secureFileInfo.getNotificationId());
                hideReceiveSecureFileNotification(secureFileInfo.getNotificationId());
                mHandler.sendMessage(mHandler.obtainMessage(MSG_FILE_DOWNLOAD_START, secureFileInfo));
            }
            else if (ACTION_RECEIVE_FILE_REJECT.equals(intent.getAction())) {
                AppLogger.logDebug(TAG, "Receive File Reject!");
                String secureFileInfoJson = intent.getStringExtra(EXTRA_SECURE_FILE_INFO_JSON);
                SecureFileInfo secureFileInfo =
                        GsonDeserializer.fromJson2(secureFileInfoJson, SecureFileInfo.class);
                if (null == secureFileInfo) {
                    AppLogger.logError(TAG, "secureFileInfo should not be null");
                    return;
                }
                AppLogger.logDebugFormat(TAG,
                        "Receive File Reject: notificationId = %d", secureFileInfo.getNotificationId());
                hideReceiveSecureFileNotification(secureFileInfo.getNotificationId());
            }
            else if (ACTION_CANCEL_FILE.equals(intent.getAction())) {
                AppLogger.logDebug(TAG, "Cancel File");
                int id = intent.getIntExtra(EXTRA_CANCEL_FILE_ID, -1);
                RubySocketBase socketBase = mSocketConnectionManager.getSocketById(id);
                if (socketBase != null) {
                    socketBase.abort();
                }
            }
        }
    };

    /**
     * Delivers download stages to the manager on the Looper of the thread that created it, which
     * is the thread that first called getInstance(). A weak reference keeps queued messages from
     * holding the manager alive; if it has been collected, or msg is null, the message is dropped.
     * Unknown codes are ignored.
     */
    private static class MsgHandler extends Handler {
        private WeakReference mWeakReference;

        MsgHandler(SecureFileManager secureFileManager) {
            mWeakReference = new WeakReference(secureFileManager);
        }

        @Override
        public void handleMessage(Message msg) {
            SecureFileManager secureFileManager = (SecureFileManager) mWeakReference.get();
            if (null == secureFileManager || null == msg) {
                AppLogger.logWarn(TAG, "MsgHandler: SecureFileManager or msg is null");
                return;
            }

            AppLogger.logDebugFormat(TAG, "MsgHandler: msg = %d", msg.what);
            switch (msg.what) {
                case MSG_FILE_DOWNLOAD_START:
                    secureFileManager.onFileDownloadStart((SecureFileInfo) msg.obj);
                    break;
                case MSG_FILE_DOWNLOAD_SUCCESS:
                    secureFileManager.onFileDownloadSuccess((SecureFileInfo) msg.obj);
                    break;
                case MSG_FILE_DOWNLOAD_FAIL:
                    secureFileManager.onFileDownloadFail((SecureFileInfo) msg.obj);
                    break;
            }
        }
    }


    //--------------------------------------receiver side ends-------------------------------

    private void logEventSendFail(LogItem logItem, String filePath) {
    }

/**
 * Result of addRubyLog. onSuccess carries the stored LogItem, and onError means the path was not
 * under the app's files directory.
 */
interface LogItemAddedCallback {
        void onSuccess(LogItem logItem);
        void onError();
    }
}
