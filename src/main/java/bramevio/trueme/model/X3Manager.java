/*
 * Keeps a single shared instance that links the X3 shared-file features to the cloud API, shared
 * preferences and local ".link" placeholder files. Thin wrappers around RubyCloudApi hand each
 * result to the caller's callback and then log any failure message. getS3p2pFileList rebuilds the
 * stored per-hash and per-account maps from the server listing, creates link files under secret
 * folders and broadcasts "action_update_file_list". downloadBatch keeps only the files that target
 * the signed-up user and downloads them one at a time, where each download's callback starts the
 * next one. The rest re-encrypts a content key for a new owner, deletes removed copies, works out
 * "fail" hashes through SwitchboardManager lookups and shows one tracked message dialog at a time.
 */
package bramevio.trueme.model;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import androidx.fragment.app.FragmentActivity;

import bramevio.trueme.cloud.ruby.Callback;
import bramevio.trueme.cloud.ruby.RubyCloudApi;
import bramevio.trueme.cloud.ruby.model.RestfulError;
import bramevio.trueme.cloud.ruby.model.d2.s3p2p.BatchDownloadResp;
import bramevio.trueme.cloud.ruby.model.d2.s3p2p.GetFileInfoResp;
import bramevio.trueme.cloud.ruby.model.d2.s3p2p.S3P2PFileInfo;
import bramevio.trueme.cloud.ruby.model.d2.s3p2p.S3P2PListAllResp;
import bramevio.trueme.cloud.ruby.model.d2.s3p2p.X3FileQuota;
import bramevio.trueme.cloud.ruby.model.d2.s3p2p.X3SecretTuple;
import bramevio.trueme.cloud.ruby.model.enterprise.R2BackUpList;
import bramevio.trueme.model.models.ContactShortcut;
import bramevio.trueme.ui.contact.RR2HistoryActivity;
import bramevio.trueme.ui.rr2.RR2ContactActivity;
import bramevio.trueme.ui.widget.MessageDialogFragment;
import bramevio.trueme.ui.widget.MessageDialogFragment.DialogListener;

import app.filelist.FileItem;
import util.AppLogger;
import app.util.BackgroundExecutor;
import app.util.WalletUtils;
import util.FileUtils;
import app.contact.CurrentActivityTracker;
import crypto.FileCryptoManager;
import app.crypto2.TextDecryptHelper;
import callback.DecryptCallback2;
import callback.EncryptCallback3;
import broadcast.LocalBroadcastHelper;

import com.fiziico.r2.R;
import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class X3Manager {

    /**
     * Log tag with AppLogger's shared prefix, so every log line from this class can be filtered by
     * one string.
     */
    private static final String TAG = AppLogger.getTagPrefix() + "X3Manager";

    /**
     * The first call, made while sInstance is null, builds the instance from this context; later
     * calls return the stored instance and ignore their argument. A null context on that first
     * call makes the constructor throw.
     */
    public static X3Manager getInstance(Context context) {

        if (X3Manager.sInstance == null) {
            synchronized (X3Manager.class) {
                X3Manager.sInstance = new X3Manager(context);
            }
        }

        return X3Manager.sInstance;
    }

    /**
     * Returns the existing instance if there is one; otherwise falls back to
     * ApplicationContextHelper's context to build it, so callers without a Context can still get
     * the singleton.
     */
    public static X3Manager getInstance() {

        if (X3Manager.sInstance != null) {
            return X3Manager.sInstance;
        }

        return X3Manager.getInstance(ApplicationContextHelper.getInstance().getContext());
    }

    /**
     * Only the application context is kept, so the long-lived singleton never holds on to an
     * Activity. A null context is logged and then rejected with a RuntimeException, so no instance
     * exists without a context.
     */
    private X3Manager(Context context) {

        if (context != null) {
            mContext = context.getApplicationContext();
        } else {
            String msg = "context should not be null";
            AppLogger.logError(TAG, "X3Manager(): " + msg);
            throw new RuntimeException(msg);
        }
    }

    /**
     * True only when both flags are on: the stored X3 support flag and the caller's feature
     * switch. For example, support true with the switch false gives false.
     */
    public boolean showX3(boolean isFeatureSwitchOn) {
        return SharedPrefManager.getInstance().isX3Support() && isFeatureSwitchOn;
    }

    /**
     * Does nothing for a null contact or for a missing or finishing parent activity. Other
     * contacts open RR2ContactActivity with action code 8. The signed-up user's own contact opens
     * RR2HistoryActivity in mode 1, with its uid as the target.
     */
    public void gotoRR2ContactActivity(ContactShortcut contact, Activity parentActivity) {

        if (contact == null) {
            return;
        }

        if (parentActivity == null || parentActivity.isFinishing()) {
            return;
        }

        String bearerToken = "";

        if (!contact.isSelfContact()) {
            Intent intent = new Intent(parentActivity, RR2ContactActivity.class);
            // Only this branch adds FLAG_ACTIVITY_NEW_TASK; the history activity is started in the
            // parent's task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("bearer_token", bearerToken);
            // The contact travels as a Gson JSON string, so the receiving activity must
            // deserialize it back into ContactShortcut.
            intent.putExtra("extra_contact_shortcut", new Gson().toJson(contact));
            intent.putExtra("extra_contact_action", 8);
            parentActivity.startActivity(intent);
        } else {
            Intent intent = new Intent(parentActivity, RR2HistoryActivity.class);
            intent.putExtra("R2DropHistoryActivity.Mode", 1);
            intent.putExtra("RR2HistoryActivity.TargetID", contact.getUid());
            // The same contact is passed as JSON under the history activity's own extra key.
            intent.putExtra("RR2HistoryActivity.R2DropContact", new Gson().toJson(contact));

            parentActivity.startActivity(intent);
        }
    }

    /**
     * Wraps the single hash in a one-element list, because the cloud call accepts only a list. The
     * callback may be null; the response is then only logged.
     */
    public void getFileInfo(String fileHash, final Callback.DefaultCallback<GetFileInfoResp> callback) {

        List<String> fileShaList = new ArrayList<>();
        fileShaList.add(fileHash);
        RubyCloudApi.getInstance().getFileInfos(fileShaList, new Callback.DefaultCallback<GetFileInfoResp>() {

            @Override
            public void onFailed(RestfulError restfulError) {
                // The caller hears of the failure before it is logged, so a throwing callback
                // skips the log line.
                if (callback != null) {
                    callback.onFailed(restfulError);
                }

                if (restfulError != null) {

                    String errorMessage = restfulError.getMessage();
                    if (!TextUtils.isEmpty(errorMessage)) {
                        AppLogger.logError(TAG, "getFileInfos.onFailed: errorMessage = " + errorMessage);
                    }
                }
            }

            @Override
            public void onSucceeded(GetFileInfoResp getFileInfoResp) {
                AppLogger.logDebug(TAG, "getFileInfos()");
                // The full response is serialized only when debug formatting is enabled; otherwise
                // the Gson call's result is ignored by the logger.
                AppLogger.logDebugFormatIfEnabled(
                        TAG,
                        "getFileInfos(),  res = %s",
                        new Gson().toJson(getFileInfoResp)
                );

                if (callback != null) {
                    callback.onSucceeded(getFileInfoResp);
                }
            }
        });

    }

    /**
     * Same request as getFileInfo but for many hashes. A null or empty list makes no network call
     * and reports success with a null response, so callers' onSucceeded must accept null.
     */
    public void getX3FileInfos(List<String> fileShaList, final Callback.DefaultCallback<GetFileInfoResp> callback) {

        if (fileShaList != null && !fileShaList.isEmpty()) {
            RubyCloudApi.getInstance().getFileInfos(fileShaList, new Callback.DefaultCallback<GetFileInfoResp>() {

                @Override
                public void onFailed(RestfulError restfulError) {
                    if (callback != null) {
                        callback.onFailed(restfulError);
                    }

                    if (restfulError != null) {

                        String errorMessage = restfulError.getMessage();
                        if (!TextUtils.isEmpty(errorMessage)) {
                            AppLogger.logError(TAG, "getFileInfo.onFailed: errorMessage = " + errorMessage);
                        }
                    }
                }

                @Override
                public void onSucceeded(GetFileInfoResp getFileInfoResp) {
                    AppLogger.logDebug(TAG, "getFileInfo()");
                    AppLogger.logDebugFormatIfEnabled(
                            TAG,
                            "getFileInfo(),  res = %s",
                            new Gson().toJson(getFileInfoResp)
                    );

                    if (callback != null) {
                        callback.onSucceeded(getFileInfoResp);
                    }
                }
            });
        } else {
            if (callback != null) {
                callback.onSucceeded(null);
            }
        }
    }

    /**
     * Passes groupId and email straight to the cloud batch-download call. As in the other
     * wrappers, the callback is told of success or failure first, and any non-empty error message
     * is logged after that.
     */
    public void batchDownload(String groupId, String email, final Callback.DefaultCallback<BatchDownloadResp> callback) {
        AppLogger.logDebugFormatIfEnabled(TAG, "batchDownload: email = %s, groupId = %s", email, groupId);
        RubyCloudApi.getInstance().batchDownload(groupId, email, new Callback.DefaultCallback<BatchDownloadResp>() {

            @Override
            public void onFailed(RestfulError restfulError) {
                if (callback != null) {
                    callback.onFailed(restfulError);
                }

                if (restfulError != null) {

                    String errorMessage = restfulError.getMessage();
                    if (!TextUtils.isEmpty(errorMessage)) {
                        AppLogger.logError(TAG, "batchDownload.onFailed: errorMessage = " + errorMessage);
                    }
                }
            }

            @Override
            public void onSucceeded(BatchDownloadResp batchDownloadResp) {
                AppLogger.logDebug(TAG, "batchDownload()");
                AppLogger.logDebugFormatIfEnabled(
                        TAG,
                        "batchDownload(),  res = %s",
                        new Gson().toJson(batchDownloadResp)
                );

                if (callback != null) {
                    callback.onSucceeded(batchDownloadResp);
                }
            }
        });
    }

    /**
     * Returns without calling the callback when no signed-up contact is stored. Two requests start
     * independently: the owner-hash file-info query only fills a cache, while the list-all query
     * decides what the callback receives. Which of the two finishes first is not fixed.
     */
    public void getS3p2pFileList(final String tag, String scope, boolean isPossiblyShared, String pattern, final Callback.NormalCallback callback) {
        ContactShortcut contact = WalletUtils.loadSignUpContactOrNull();
        if (null == contact) {
            return;
        }

        // Owner hashes come from SwitchboardManager; when there are none, the info query is
        // skipped and only the list request runs.
        List<String> fileShaList = SwitchboardManager.getInstance().getX3FileOwnerHash();
        if (null != fileShaList && !fileShaList.isEmpty()) {
            RubyCloudApi.getInstance().getFileInfos(fileShaList, new Callback.DefaultCallback<GetFileInfoResp>() {

                @Override
                public void onFailed(RestfulError restfulError) {
                    // Failures of this cache-only query are logged and nothing else; the callback
                    // is not told.
                    if (restfulError != null) {

                        String errorMessage = restfulError.getMessage();
                        if (!TextUtils.isEmpty(errorMessage)) {
                            AppLogger.logError(TAG, "getFileInfos.onFailed: errorMessage = " + errorMessage);
                        }
                    }
                }

                @Override
                public void onSucceeded(GetFileInfoResp getFileInfoResp) {
                    AppLogger.logDebug(TAG, "getFileInfos(getS3p2pFileList)");
                    AppLogger.logDebugFormatIfEnabled(
                            TAG,
                            "getFileInfos(getS3p2pFileList),  res = %s",
                            new Gson().toJson(getFileInfoResp)
                    );

                    if (getFileInfoResp != null) {
                        X3FileQuota[] files = getFileInfoResp.files;
                        if (files != null && files.length > 0) {
                            if (files != null && files.length > 0) {
                                // Each quota is saved under its fileSha1 in
                                // "key_file_x3_info_list", with one separate save call per file
                                // rather than one batch.
                                for (X3FileQuota fileInfo : files) {
                                    Map<String, String> x3HashFileInfoStorage = new HashMap<String, String>();
                                    x3HashFileInfoStorage.put(fileInfo.fileSha1, new Gson().toJson(fileInfo));
                                    SharedPrefManager.getInstance().saveStringMapToSharedPreferences(
                                            x3HashFileInfoStorage,
                                            "pref_x3_hash_file_info",
                                            "key_file_x3_info_list"
                                    );
                                }
                            }
                        }
                    }
                }
            });
        }

        // The list request is scoped to the domain part of the signed-up user's email.
        String domain = WalletUtils.getDomainFromEmail(contact.getEmail());
        RubyCloudApi.getInstance().getS3p2pFileList(domain, scope, isPossiblyShared, pattern, new Callback.DefaultCallback<S3P2PListAllResp>() {
            @Override
            public void onSucceeded(S3P2PListAllResp s3p2pListAllResp) {
                AppLogger.logDebug(TAG, "getS3p2pFileList(" + tag + ")");
                AppLogger.logDebugFormatIfEnabled(
                        TAG,
                        "getS3p2pFileList(),  res = %s",
                        new Gson().toJson(s3p2pListAllResp)
                );

                Context context = ApplicationContextHelper.getInstance().getContext();

                // A missing fileInfos array means nothing is shared. Both the account-to-hashes
                // map and the all-hash info map are cleared before success is reported, so stale
                // entries do not survive.
                if (s3p2pListAllResp.fileInfos == null) {
                    SharedPrefManager.getInstance().clearStringArrayMapFromSharedPreferences(
                            "pref_x3_group_info",
                            "key_file_x3_group_info_list"
                    );
                    SharedPrefManager.getInstance().clearStringMapFromSharedPreferences(
                            "pref_x3_hash_file_info",
                            "key_file_x3_hash_info_list_all"
                    );

                    if (callback != null) {
                        callback.onSucceeded();
                    }
                    return;
                }

                // x3HashInfoStorage maps fileSha1 to the file info as JSON. x3GroupInfoMap maps an
                // account email to the array of hashes exchanged with it. Both are built fresh and
                // written as a whole after the loop.
                Map<String, String> x3HashInfoStorage = new HashMap<String, String>();
                Map<String, String[]> x3GroupInfoMap = new HashMap<String, String[]>();
                for (S3P2PFileInfo fileInfo : s3p2pListAllResp.fileInfos) {

                    String fileSha1 = fileInfo.fileSha1;

                    // Files the user owns are grouped under the user's own email, loaded again
                    // from the wallet for each owned file.
                    if (fileInfo.isOwner) {
                        String owner = WalletUtils.loadSignUpContactOrNull().getEmail();
                        if (x3GroupInfoMap.containsKey(owner)) {
                            String[] myHashAfter = x3GroupInfoMap.get(owner);
                            // Arrays grow by copying into one slot more. For example, ["a"] plus
                            // hash "b" becomes ["a","b"], at a cost linear in the existing length.
                            int shaFirst = myHashAfter.length;
                            String[] myHashEnd = new String[shaFirst + 1];
                            System.arraycopy(myHashAfter, 0, myHashEnd, 0, shaFirst);

                            myHashEnd[shaFirst] = fileSha1;

                            x3GroupInfoMap.put(owner, myHashEnd);
                        } else {
                            // An empty owner email is skipped instead of being stored as a key.
                            if (!TextUtils.isEmpty(owner)) {
                                String[] shaBefore = {fileSha1};
                                x3GroupInfoMap.put(owner, shaBefore);
                            }
                        }
                    }

                    // For each target, a target equal to the user's own email means the file was
                    // shared to the user. It is then grouped under the sender (fileInfo.owner).
                    // For example, owner bob with targets [me, carol] adds the hash under bob and
                    // under carol.
                    if (fileInfo.target_emails != null) {
                        for (String target : fileInfo.target_emails) {

                            String account = target;
                            boolean isTargetMySelf = false;
                            // The email match ignores case, so "Me@x" and "me@x" count as the same
                            // user.
                            if (account.equalsIgnoreCase(contact.getEmail())) {

                                isTargetMySelf = true;
                                account = fileInfo.owner;
                            }

                            if (x3GroupInfoMap.containsKey(account)) {
                                String[] myHashBefore = x3GroupInfoMap.get(account);
                                int shaFirst = myHashBefore.length;
                                String[] myHashEnd = new String[shaFirst + 1];
                                System.arraycopy(myHashBefore, 0, myHashEnd, 0, shaFirst);

                                myHashEnd[shaFirst] = fileSha1;

                                x3GroupInfoMap.put(account, myHashEnd);

                            } else {
                                if (!TextUtils.isEmpty(account)) {
                                    String[] hashBefore = {fileSha1};
                                    x3GroupInfoMap.put(account, hashBefore);
                                }
                            }

                            // Put once per target, but the key is the hash, so each file still
                            // ends up as one entry holding its latest JSON.
                            x3HashInfoStorage.put(fileInfo.fileSha1, new Gson().toJson(fileInfo));

                            // For files shared to the user, a link file is made in the user's own
                            // x3Files folder and also in the per-peer folder named "<uid>-<owner
                            // email>". That way the file appears both in the general list and in
                            // the list for that sender.
                            if (isTargetMySelf) {
                                String filePath = FileUtils.getSecretFolderPath(context, contact.getUid(), "x3Files");
                                String uid = account;
                                String mySecretFolder = contact.getUid() + "-" + uid;
                                String targetFolderPath = FileUtils.getSecretFolderPath(context, mySecretFolder, "x3Files");

                                try {
                                    File targetFolder = new File(filePath);
                                    // File.mkdir creates only the last directory level, so this
                                    // depends on the parent of the secret folder already existing.
                                    if (!targetFolder.exists()) {
                                        targetFolder.mkdir();
                                    }

                                    // Link names follow "<sha1>>s3p2p_<fileName>.link", so the
                                    // hash is recoverable from the name. The isInFolder check
                                    // stops a server-supplied fileName holding "../" from placing
                                    // the file outside the folder.
                                    String fileName = filePath + "/" + fileInfo.fileSha1 + ">s3p2p_" + fileInfo.fileName + ".link";
                                    File shortcutFile = new File(fileName);
                                    if (isInFolder(filePath, shortcutFile)) {
                                        // createNewFile returns false without error when the link
                                        // already exists, so repeated listings keep existing
                                        // links.
                                        shortcutFile.createNewFile();
                                    }


                                    File targetX3FoldeFile = new File(targetFolderPath);
                                    if (!targetX3FoldeFile.exists()) {
                                        targetX3FoldeFile.mkdir();
                                    }

                                    String fileName2 = targetFolderPath + "/" + fileInfo.fileSha1 + ">s3p2p_" + fileInfo.fileName + ".link";
                                    File shortcutFile2 = new File(fileName2);
                                    if (isInFolder(targetFolderPath, shortcutFile2)) {
                                        shortcutFile2.createNewFile();
                                    }

                                } catch (IOException e) {
                                    AppLogger.logError(TAG, Log.getStackTraceString(e));
                                }

                                // In this branch the list-update broadcast goes out for every
                                // matching target, whether or not a new link was created.
                                Intent intent = new Intent("action_update_file_list");
                                LocalBroadcastHelper.getInstance(context).sendBroadcast(intent);
                            } else {

                                // For files the user sent, the link goes only into the
                                // "<uid>-<target email>" folder. This branch does not create that
                                // folder; when it is absent, createNewFile throws IOException,
                                // which is caught and logged below.
                                String toUid = account;
                                String targetUid = contact.getUid() + "-" + toUid;
                                String targetFolderPath = FileUtils.getSecretFolderPath(context, targetUid, "x3Files");
                                try {
                                    String fileName = targetFolderPath + "/" + fileInfo.fileSha1 + ">s3p2p_" + fileInfo.fileName + ".link";
                                    File shortcutFile = new File(fileName);
                                    // The broadcast is sent only when a new link file was actually
                                    // created, which avoids refreshes for links that already
                                    // exist.
                                    if (isInFolder(targetFolderPath, shortcutFile) && shortcutFile.createNewFile()) {
                                        Intent intent = new Intent("action_update_file_list");
                                        LocalBroadcastHelper.getInstance(context).sendBroadcast(intent);
                                    }

                                } catch (IOException e) {
                                    AppLogger.logError(TAG, Log.getStackTraceString(e));
                                }
                            }
                        }
                    } else {
                        // Files with no target list get a link only in the user's own x3Files
                        // folder, and their info is still recorded by hash.
                        String filePath = FileUtils.getSecretFolderPath(context, contact.getUid(), "x3Files");

                        x3HashInfoStorage.put(fileInfo.fileSha1, new Gson().toJson(fileInfo));

                        try {
                            String fileName = filePath + "/" + fileInfo.fileSha1 + ">s3p2p_" + fileInfo.fileName + ".link";
                            File shortcutFile = new File(fileName);
                            if (isInFolder(filePath, shortcutFile) && shortcutFile.createNewFile()) {
                                Intent intent = new Intent("action_update_file_list");
                                LocalBroadcastHelper.getInstance(context).sendBroadcast(intent);
                            }

                        } catch (IOException e) {
                            AppLogger.logError(TAG, Log.getStackTraceString(e));
                        }
                    }
                }

                // A non-empty result is written through
                // saveAndRetainAllStringMapToSharedPreferences; an empty one clears the stored
                // all-hash map.
                if (!x3HashInfoStorage.isEmpty()) {
                    SharedPrefManager.getInstance().saveAndRetainAllStringMapToSharedPreferences(x3HashInfoStorage,
                            "pref_x3_hash_file_info",
                            "key_file_x3_hash_info_list_all"
                    );
                } else {
                    SharedPrefManager.getInstance().clearStringMapFromSharedPreferences(
                            "pref_x3_hash_file_info",
                            "key_file_x3_hash_info_list_all"
                    );
                }

                // The account-to-hashes map is replaced by this listing's result, or cleared when
                // no file produced an account entry.
                if (!x3GroupInfoMap.isEmpty()) {
                    SharedPrefManager.getInstance().saveStringArrayMapToSharedPreferences(
                            x3GroupInfoMap,
                            "pref_x3_group_info",
                            "key_file_x3_group_info_list"
                    );
                } else {
                    SharedPrefManager.getInstance().clearStringArrayMapFromSharedPreferences(
                            "pref_x3_group_info",
                            "key_file_x3_group_info_list"
                    );
                }

                if (callback != null) {
                    callback.onSucceeded();
                }
            }

            // Unlike the other wrappers, failure is reported through NormalCallback.onFail, which
            // carries no error object; the message reaches the log only.
            @Override
            public void onFailed(RestfulError restfulError) {
                if (callback != null) {
                    callback.onFail();
                }

                if (restfulError != null) {

                    String errorMessage = restfulError.getMessage();
                    if (!TextUtils.isEmpty(errorMessage)) {
                        AppLogger.logError(TAG, "getS3p2pFileList.onFailed: errorMessage = " + errorMessage);
                    }
                }
            }
        });
    }

    /**
     * Compares canonical paths, which resolve "..", "." and symlinks. A separator is appended to
     * the base so that "/d/x3Files2/f" does not count as inside "/d/x3Files". IOException from
     * canonicalization reaches the caller's catch block.
     */
    private static boolean isInFolder(String folderPath, File file) throws IOException {
        String base = new File(folderPath).getCanonicalPath();
        String target = file.getCanonicalPath();
        return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
    }

    /**
     * Reads the stored backup list, in which each entry is a JSON R2BackUpList, and returns the
     * distinct account emails whose domain equals the given one, ignoring case. An entry that
     * fails to parse or check is logged and skipped without stopping the loop. A null or empty
     * store gives an empty set.
     */
    public Set<String> getDomainPermissionsAccount(String domain) {

        Set<String> accountSet = new HashSet<>();

        Set<String> r2BackUpSet = SharedPrefManager.getInstance().loadR2BackUpList();

        if (r2BackUpSet == null || r2BackUpSet.isEmpty()) {
            return accountSet;
        }

        // Copying to an array fixes the iteration order for this call and keeps the loop
        // independent of the set returned by loadR2BackUpList.
        String[] backUpEntries = r2BackUpSet.toArray(new String[r2BackUpSet.size()]);
        for (int i = 0; i < backUpEntries.length; i++) {

            try {
                if (!TextUtils.isEmpty(backUpEntries[i])) {

                    R2BackUpList item = new Gson().fromJson(backUpEntries[i], R2BackUpList.class);

                    if (!TextUtils.isEmpty(item.account)) {
                        if (WalletUtils.getDomainFromEmail(item.account).equalsIgnoreCase(domain)) {
                            accountSet.add(item.account);
                        }
                    }
                }
            } catch (Exception e) {
                AppLogger.logError(TAG, "getDomainPermissionsAccount exception, " + e);
            }
        }

        return accountSet;
    }

    /**
     * Same domain filter as getDomainPermissionsAccount, but an entry must also carry a non-empty
     * public_key and account_id. The result holds each kept entry serialized back to JSON, so
     * equal entries collapse into one set element.
     */
    public Set<String> getDomainPermissionsR2BackUpList(String domain) {
        Set<String> accountSet = new HashSet<>();

        Set<String> r2BackUpSet = SharedPrefManager.getInstance().loadR2BackUpList();

        if (r2BackUpSet == null || r2BackUpSet.isEmpty()) {
            return accountSet;
        }

        String[] backUpEntries = r2BackUpSet.toArray(new String[r2BackUpSet.size()]);
        for (int i = 0; i < backUpEntries.length; i++) {
            try {
                if (!TextUtils.isEmpty(backUpEntries[i])) {

                    R2BackUpList item = new Gson().fromJson(backUpEntries[i], R2BackUpList.class);

                    // Unlike the account variant, item.account is not checked for emptiness here;
                    // any exception from the domain lookup falls into the per-entry catch.
                    if (!TextUtils.isEmpty(item.public_key) && !TextUtils.isEmpty(item.account_id)) {
                        if (WalletUtils.getDomainFromEmail(item.account).equalsIgnoreCase(domain)) {
                            accountSet.add(new Gson().toJson(item));
                        }
                    }
                }
            } catch (Exception e) {
                AppLogger.logError(TAG, "getDomainPermissionsR2BackUpList exception, " + e);
            }
        }

        return accountSet;
    }

    /**
     * Two asynchronous steps run in sequence. First the encrypted key is decrypted with the
     * caller's uid and private key; then the raw key is encrypted to the new owner's public key. A
     * failure at either step is only logged, so the callback is never called and a caller waiting
     * on it gets no answer.
     */
    public void decryptX3EncryptedKeyAndEncryptNewSecretTuple(final String new_owner_public_key, final String new_owner_uid,
                                                              String ephemeralPublicKey, String aesContentIV, String encryptedKey, String uid,
                                                              String privateKey, final Callback.X3SecretTupleCallBack callback
    ) {

        AppLogger.logDebug(TAG, "isX3SecretTuple: decryptX3EncryptedKey()");
        TextDecryptHelper.create().decryptEncryptedKey(ephemeralPublicKey, encryptedKey, aesContentIV,
                uid, privateKey, new DecryptCallback2() {
                    @Override
                    public void onFailed(int error, String reason) {
                        Log.e(TAG, "isX3SecretTuple: decryptX3EncryptedKey: decryptEncryptedKeyHexString onFailed: error = " + error + ", reason = " + reason);
                    }

                    @Override
                    public void onText(String rawKey) {
                        AppLogger.logDebugIfEnabled(TAG, "isX3SecretTuple: decryptX3EncryptedKey: rawKey decrypted");

                        // The raw key exists only inside this callback and is handed straight to
                        // encryptX3Key for the new owner's uid and public key.
                        FileCryptoManager.getInstance().encryptX3Key(rawKey, new_owner_uid, new_owner_public_key, new EncryptCallback3() {

                            @Override
                            public void onFailed(int error, String reason) {
                                Log.e(TAG, "isX3SecretTuple: decryptX3EncryptedKey: encryptText onFailed: error = " + error + ", reason = " + reason);
                            }

                            @Override
                            public void onTextEncrypted(String cryptoText, String ephemeralPublicKey, String aESContentIV, String encryptedKey) {

                                // The tuple records the new owner's public key and uid together
                                // with the fresh ephemeral key, IV and encrypted key from this
                                // encryption. cryptoText is logged but not stored in the tuple.
                                X3SecretTuple item = new X3SecretTuple();
                                item.selfPublicKey = new_owner_public_key;
                                item.uid = new_owner_uid;
                                item.ephemeralPublicKey = ephemeralPublicKey;
                                item.aesContentIV = aESContentIV;
                                item.encryptedKey = encryptedKey;

                                AppLogger.logDebugIfEnabled(TAG, "isX3SecretTuple: decryptX3EncryptedKey: cryptoText = " + cryptoText);
                                AppLogger.logDebugIfEnabled(TAG, "isX3SecretTuple: decryptX3EncryptedKey: new_owner_public_key = " + new_owner_public_key);
                                AppLogger.logDebugIfEnabled(TAG, "isX3SecretTuple: decryptX3EncryptedKey: new_owner_uid = " + new_owner_uid);
                                AppLogger.logDebugIfEnabled(TAG, "isX3SecretTuple: decryptX3EncryptedKey: ephemeralPublicKey = " + ephemeralPublicKey);
                                AppLogger.logDebugIfEnabled(TAG, "isX3SecretTuple: decryptX3EncryptedKey: aESContentIV = " + aESContentIV);
                                AppLogger.logDebugIfEnabled(TAG, "isX3SecretTuple: decryptX3EncryptedKey: encryptedKey = " + encryptedKey);

                                if (callback != null) {
                                    callback.onSucceeded(item);
                                }
                            }
                        });
                    }
                });
    }

    /**
     * Removes the traces of a copied file. Null input does nothing, and a hash SwitchboardManager
     * reports as primary is left alone. Otherwise the hash is removed from three preference maps,
     * the local copy and the owner-path file are deleted if present, and list-update broadcasts
     * are sent.
     */
    public void deleteRemoveCopyFile(final X3FileQuota quotaObj) {
        if (quotaObj == null) {
            return;
        }

        AppLogger.logDebugIfEnabled(TAG, "deleteRemoveCopyFile(), hashCode = " + quotaObj.fileSha1);

        if (SwitchboardManager.getInstance().isPrimaryX3FileInfoByHash(quotaObj.fileSha1)) {
            AppLogger.logDebugIfEnabled(TAG, "deleteRemoveCopyFile: isPrimaryX3FileInfoByHash = " + quotaObj.fileSha1);
            return;
        }

        // The owner path is looked up by hash. Its bare file name picks the user file directory,
        // and the full local copy path is that directory plus the name.
        String owner_file_path = SwitchboardManager.getInstance().getX3FileOwnerHashByHash(quotaObj.fileSha1);
        String owner_fileName = WalletUtils.getFileName(owner_file_path);
        String filePath = FileUtils.getUserFilePath(owner_fileName);
        filePath += "/" + owner_fileName;
        AppLogger.logDebugIfEnabled(TAG, "deleteRemoveCopyFile: filePath = " + filePath);
        AppLogger.logDebugIfEnabled(TAG, "deleteRemoveCopyFile: owner_file_path = " + owner_file_path);

        Map<String, String> x3HashFileInfoStorage = new HashMap<String, String>();
        // Each delete call gets a map whose key is the entry to drop; the value is left empty.
        x3HashFileInfoStorage.put(quotaObj.fileSha1, "");
        SharedPrefManager.getInstance().deleteStringMapToSharedPreferences(
                x3HashFileInfoStorage,
                "pref_x3_hash_file_info",
                "key_file_x3_hash_info_list_all"
        );

        Map<String, String> x3HashOwnerStorage = new HashMap<String, String>();
        // The owner-path map is keyed by local file path, not by hash, so the looked-up path is
        // the key to remove.
        x3HashOwnerStorage.put(owner_file_path, "");
        SharedPrefManager.getInstance().deleteStringMapToSharedPreferences(
                x3HashOwnerStorage,
                "pref_x3_hash_owner",
                "key_file_x3_hash_owner_file_path_list"
        );

        Map<String, String> x3HashInfoStorage = new HashMap<String, String>();
        x3HashInfoStorage.put(quotaObj.fileSha1, "");
        SharedPrefManager.getInstance().deleteStringMapToSharedPreferences(
                x3HashInfoStorage,
                "pref_x3_hash_file_info",
                "key_file_x3_info_list"
        );

        try {
            File file = new File(filePath);
            if (file.exists()) {
                AppLogger.logDebugFormatIfEnabled(TAG, "deleteRemoveCopyFile name = %s, file_hash = %s", file.getAbsolutePath(), quotaObj.fileSha1);
                // The boolean results of delete are ignored, so a file that could not be deleted
                // still leads to the broadcasts below.
                file.delete();
            }
            File ownerFile = new File(owner_file_path);
            if (ownerFile.exists()) {
                AppLogger.logDebugFormatIfEnabled(TAG, "deleteRemoveCopyFile name = %s, file_hash = %s", ownerFile.getAbsolutePath(), quotaObj.fileSha1);
                ownerFile.delete();
            }

            Context context = ApplicationContextHelper.getInstance().getContext();
            Intent intent = new Intent("action_update_file_list");
            LocalBroadcastHelper.getInstance(context).sendBroadcast(intent);

            // Besides the in-process local broadcast, a system broadcast "x3_file_list_update"
            // goes through the Context, reaching receivers registered outside
            // LocalBroadcastHelper.
            Intent intent2 = new Intent("x3_file_list_update");
            context.sendBroadcast(intent2);

        } catch (Exception e) {
            AppLogger.logError(TAG, "deleteRemoveCopyFile: Exception = " + e);
        }
    }

    /**
     * count is fixed at the list's size when the chain starts. The list is read again at each
     * step, so it should not change while the chain runs.
     */
    public void startSequentialDownload(List<String> filePathList, String x3_batch_id, Callback.NormalCallback callback) {
        downloadFilesSequentially(filePathList, 0, filePathList.size(), x3_batch_id, callback);
    }

    /**
     * Recursive chain: each step runs one download on the background executor, and the next index
     * starts only from that download's finish or fail callback, so at most one download is in
     * flight. For example, three paths run indexes 0, 1 and 2; index 3 reaches the end branch,
     * which broadcasts and reports success.
     */
    private void downloadFilesSequentially(final List<String> filePathList, final int currentIndex, final int count, final String x3_batch_id, final Callback.NormalCallback callback) {

        if (currentIndex >= count) {

            Context context = ApplicationContextHelper.getInstance().getContext();
            LocalBroadcastHelper.getInstance(context).sendBroadcast(new Intent("action_update_file_list"));


            Intent intent = new Intent("x3_file_list_update");
            context.sendBroadcast(intent);


            if (callback != null) {
                callback.onSucceeded();
            }
            return;
        }

        String filePath = filePathList.get(currentIndex);
        AppLogger.logDebugIfEnabled(TAG, "downloadBatch: filePath = " + filePath);
        // The file info is found by the path's file-name prefix. Without it the hash stays empty,
        // which ends the chain with onFail below.
        final S3P2PFileInfo mX3FileInfo = SwitchboardManager.getInstance().getX3FileInfoByFileNamePrefix(WalletUtils.getFileName(filePath), false);

        String hashCode = "";
        String mX3GroupId = "";
        if (mX3FileInfo != null) {
            hashCode = mX3FileInfo.fileSha1;
            mX3GroupId = mX3FileInfo.groupId;
        }

        // Group ids containing "__private__" are sent as empty, so such files are downloaded
        // without a group id.
        if (!TextUtils.isEmpty(mX3GroupId)) {
            if (mX3GroupId.contains("__private__")) {
                mX3GroupId = "";
            }
        }

        AppLogger.logDebugIfEnabled(TAG, "downloadBatch: hashCode = " + hashCode);
        AppLogger.logDebugIfEnabled(TAG, "downloadBatch: mX3GroupId = " + mX3GroupId);
        final String x3GroupId = mX3GroupId;
        final String hashCodeSha1 = hashCode;

        try {

            // An empty hash reports onFail and does not start the next index, so the remaining
            // files in the list are not attempted.
            if (!TextUtils.isEmpty(hashCodeSha1)) {
                BackgroundExecutor.getInstance().execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            ShareFileServiceManager.getInstance().downloadS3p2pFormData(WalletUtils.getFileName(filePath), x3GroupId, hashCodeSha1, x3_batch_id, new ShareFileServiceManager.DownloadCallback() {
                                @Override
                                public void onDownloadProgress(int progress) {

                                }

                                @Override
                                public void onDownloadFinish(String file_path) {
                                    AppLogger.logDebugFormatIfEnabled(TAG, "downloadBatch: downloadS3p2pFormData, onDownloadFinish(), currentIndex = %d, file_path = %s", currentIndex, file_path);
                                    try {
                                        // After a successful download, the hash is dropped from
                                        // the all-hash info map, and the downloaded path is mapped
                                        // to the file's link_to_sha1 in the owner map. An
                                        // exception here is printed and does not break the chain.
                                        Map<String, String> x3HashInfoStorage = new HashMap<String, String>();
                                        x3HashInfoStorage.put(hashCodeSha1, "");
                                        SharedPrefManager.getInstance().deleteStringMapToSharedPreferences(
                                                x3HashInfoStorage,
                                                "pref_x3_hash_file_info",
                                                "key_file_x3_hash_info_list_all"
                                        );
                                        Map<String, String> x3HashOwnerStorage = new HashMap<String, String>();
                                        x3HashOwnerStorage.put(file_path, mX3FileInfo.link_to_sha1);
                                        SharedPrefManager.getInstance().saveStringMapToSharedPreferences(
                                                x3HashOwnerStorage,
                                                "pref_x3_hash_owner",
                                                "key_file_x3_hash_owner_file_path_list"
                                        );
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                    // Success and failure both move on to the next index, so one
                                    // failed download does not stop the batch; the final callback
                                    // still reports success.
                                    downloadFilesSequentially(filePathList, currentIndex + 1, count, x3_batch_id, callback);
                                }

                                @Override
                                public void onDownloadFail() {
                                    AppLogger.logErrorFormat(TAG, "downloadBatch: downloadS3p2pFormData, onDownloadFail(), currentIndex = %d", currentIndex);
                                    downloadFilesSequentially(filePathList, currentIndex + 1, count, x3_batch_id, callback);
                                }
                            });
                        } catch (Exception e) {
                            // An exception while starting the download reports onFail and ends the
                            // chain, unlike a failure reported through the download callback.
                            AppLogger.logError(TAG, Log.getStackTraceString(e));
                            if (callback != null) {
                                callback.onFail();
                            }
                        }
                    }
                });
            } else {
                if (callback != null) {
                    callback.onFail();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (callback != null) {
                callback.onFail();
            }
        }
    }

    /**
     * Keeps only paths whose file info lists the signed-up user's email among its targets,
     * ignoring case. A path is added once per matching target, so an email listed twice adds it
     * twice. Nothing kept calls onFail directly, which needs a non-null callback, and the
     * sequential download starts otherwise.
     */
    public void downloadBatch(List<String> filePathList, String x3_batch_id, Callback.NormalCallback callback) {
        AppLogger.logDebugIfEnabled(TAG, "downloadBatch: x3_batch_id = " + x3_batch_id);

        List<String> newFilePathList = new ArrayList<String>();

        int count = filePathList.size();
        for (int i = 0; i < count; i++) {
            String filePath = filePathList.get(i);
            S3P2PFileInfo fileInfo = SwitchboardManager.getInstance().getX3FileInfoByFileNamePrefix(WalletUtils.getFileName(filePath), false);
            if (fileInfo != null && fileInfo.target_emails != null) {
                for (String uid : fileInfo.target_emails) {
                    // The signed-up contact is loaded again for every target, and the result is
                    // used without a null check.
                    if (uid.equalsIgnoreCase(WalletUtils.loadSignUpContactOrNull().getEmail())) {
                        newFilePathList.add(filePath);
                    }
                }
            }
        }

        if (newFilePathList.isEmpty()) {
            callback.onFail();
            return;
        }

        startSequentialDownload(newFilePathList, x3_batch_id, callback);
    }

    /**
     * Each item adds at most one hash. When neither lookup finds anything, the owner hash is added
     * as it stands, which can be empty. Otherwise the computed itemFailHash is added only if it is
     * non-empty. The same hash can appear more than once across items.
     */
    public List<String> getFailHashByFileItem(List<FileItem> fileItem, boolean isJwsEvn) {
        List<String> failHash = new ArrayList<>();
        for (int i = 0; i < fileItem.size(); i++) {
            // The item's path is used as the key for the owner-hash lookup and as the source of
            // the file name for the fallback lookup.
            String fileHash = fileItem.get(i).getPath();

            String x3_file_owner_hash = SwitchboardManager.getInstance().getX3FileOwnerHash(fileHash);
            String creatorFailHash = "";

            S3P2PFileInfo s3P2PFileInfo = null;
            // Lookup by owner hash comes first; when that finds nothing, the fallback below
            // matches on the file-name prefix.
            if (!TextUtils.isEmpty(x3_file_owner_hash)) {
                s3P2PFileInfo = SwitchboardManager.getInstance().getX3FileInfoByLinkToHash(x3_file_owner_hash);
            }

            if (s3P2PFileInfo == null) {
                s3P2PFileInfo = SwitchboardManager.getInstance().getX3FileInfoByFileNamePrefix(WalletUtils.getFileName(fileHash));
            }

            if (s3P2PFileInfo != null) {
                String creator_hash;
                // A creator hash counts only when link_to_sha1 is set and the file is not marked
                // decrypt_out.
                if (TextUtils.isEmpty(s3P2PFileInfo.link_to_sha1) || s3P2PFileInfo.decrypt_out) {
                    creator_hash = "";
                } else {
                    creator_hash = s3P2PFileInfo.link_to_sha1;
                }

                if (!TextUtils.isEmpty(creator_hash)) {
                    // 非我創建的
                    if (!SwitchboardManager.getInstance().isPrimaryX3FileInfoByHash(s3P2PFileInfo.fileSha1)) {
                        creatorFailHash = creator_hash;
                    }
                }

                // From here on the owner hash is the info's link_to_sha1, which replaces the
                // earlier value even when it is empty.
                x3_file_owner_hash = s3P2PFileInfo.link_to_sha1;
            }

            X3FileQuota quotaObj = SwitchboardManager.getInstance().getX3FileInfo(x3_file_owner_hash);
            String itemFailHash = "";
            // Example: link_to_sha1 "h" with decrypt_out false and a non-primary file sets
            // creatorFailHash to "h". A quota for "h" with decryptOut false and a non-primary hash
            // then sets itemFailHash to "h", which is added once.
            if (quotaObj != null && !quotaObj.decryptOut) {
                // 非我創建的
                if (!SwitchboardManager.getInstance().isPrimaryX3FileInfoByHash(quotaObj.fileSha1)) {
                    itemFailHash = !TextUtils.isEmpty(x3_file_owner_hash) ? x3_file_owner_hash : creatorFailHash;
                }
            } else {
                itemFailHash = creatorFailHash;
            }

            // Only in this environment does a quota marked removeCopy force the owner hash as the
            // item's result, overriding the value chosen above.
            if (isJwsEvn) {
                if (quotaObj != null && quotaObj.removeCopy) {
                    if (!TextUtils.isEmpty(x3_file_owner_hash)) {
                        itemFailHash = x3_file_owner_hash;
                    }
                }
            }

            // Both lookups came back empty, so the raw owner hash is the only thing to report for
            // this item.
            if (s3P2PFileInfo == null && quotaObj == null) {
                if (!TextUtils.isEmpty(x3_file_owner_hash)) {
                    failHash.add(x3_file_owner_hash);
                }
            }

            if (!TextUtils.isEmpty(itemFailHash)) {
                failHash.add(itemFailHash);
            }
        }

        AppLogger.logDebugIfEnabled(TAG, "getFailHashByFileItem: failHash = " + failHash);
        return failHash;
    }

    /**
     * Same rules as getFailHashByFileItem, except that removeCopy always applies.
     */
    public List<String> getFailHash(List<String> fileHash) {
        List<String> failHash = new ArrayList<>();
        for (int i = 0; i < fileHash.size(); i++) {
            // Each entry is both the key for the owner-hash lookup and the source of the file name
            // for the fallback lookup.
            String x3_file_owner_hash = SwitchboardManager.getInstance().getX3FileOwnerHash(fileHash.get(i));
            String creatorFailHash = "";

            S3P2PFileInfo s3P2PFileInfo = null;
            if (!TextUtils.isEmpty(x3_file_owner_hash)) {
                s3P2PFileInfo = SwitchboardManager.getInstance().getX3FileInfoByLinkToHash(x3_file_owner_hash);
            }

            if (s3P2PFileInfo == null) {
                s3P2PFileInfo = SwitchboardManager.getInstance().getX3FileInfoByFileNamePrefix(WalletUtils.getFileName(fileHash.get(i)));
            }

            if (s3P2PFileInfo != null) {
                String creator_hash = "";
                // Same creator-hash rule as getFailHashByFileItem: link_to_sha1 must be set and
                // decrypt_out false.
                if (!TextUtils.isEmpty(s3P2PFileInfo.link_to_sha1) && !s3P2PFileInfo.decrypt_out) {
                    creator_hash = s3P2PFileInfo.link_to_sha1;
                }

                if (!TextUtils.isEmpty(creator_hash)) {
                    // 非我創建的
                    if (!SwitchboardManager.getInstance().isPrimaryX3FileInfoByHash(s3P2PFileInfo.fileSha1)) {
                        creatorFailHash = creator_hash;
                    }
                }

                // From here on the owner hash is the info's link_to_sha1, even when that is empty.
                x3_file_owner_hash = s3P2PFileInfo.link_to_sha1;
            }

            X3FileQuota quotaObj = SwitchboardManager.getInstance().getX3FileInfo(x3_file_owner_hash);
            String itemFailHash = "";
            // A quota that is not decrypted out and not primary yields the owner hash, or the
            // creator hash when the owner hash is empty; otherwise the creator hash is used.
            if (quotaObj != null && !quotaObj.decryptOut) {
                // 非我創建的
                if (!SwitchboardManager.getInstance().isPrimaryX3FileInfoByHash(quotaObj.fileSha1)) {
                    itemFailHash = !TextUtils.isEmpty(x3_file_owner_hash) ? x3_file_owner_hash : creatorFailHash;
                }
            } else {
                itemFailHash = creatorFailHash;
            }

            // Without an environment flag, any quota marked removeCopy with a non-empty owner hash
            // forces that hash as the result.
            if (quotaObj != null && quotaObj.removeCopy) {
                if (!TextUtils.isEmpty(x3_file_owner_hash)) {
                    itemFailHash = x3_file_owner_hash;
                }
            }

            // Reached only when both lookups found nothing; the raw owner hash is reported if it
            // is non-empty.
            if (s3P2PFileInfo == null && quotaObj == null) {
                if (!TextUtils.isEmpty(x3_file_owner_hash)) {
                    failHash.add(x3_file_owner_hash);
                }
            }

            if (!TextUtils.isEmpty(itemFailHash)) {
                failHash.add(itemFailHash);
            }
        }

        AppLogger.logDebugIfEnabled(TAG, "getFailHash: failHash = " + failHash);
        return failHash;
    }

    /**
     * Every way of leaving the dialog, whether cancel, dismiss or confirm with or without input,
     * dismisses the tracked dialog. The input-text variant delegates to the plain confirm handler.
     */
    private DialogListener mHideDialogListener = new DialogListener() {

        @Override
        public void onCancelButton(String tag) {
            hideDialog();
        }

        @Override
        public void onCancelDialog(String tag) {
            hideDialog();
        }

        @Override
        public void onClickConfirmButton(String dialogTag) {

            AppLogger.logDebug(TAG, "mHideDialogListener: onClickConfirmButton()");
            hideDialog();
        }

        @Override
        public void onClickConfirmButton(String dialogTag, String inputText) {
            onClickConfirmButton(dialogTag);
        }
    };

    /**
     * The one dialog currently shown through showDialog, or null; it is cleared by hideDialog.
     */
    private MessageDialogFragment mMessageDialogFragment;

    /**
     * A null fragment is logged and ignored. An existing dialog is hidden first, so only one is
     * tracked at a time. The current activity must be a FragmentActivity for the cast that reaches
     * the fragment manager to succeed.
     */
    private void showDialog(MessageDialogFragment dialogFragment) {

        AppLogger.logDebug(TAG, "showDialog()");
        if (dialogFragment == null) {
            AppLogger.logError(TAG, "showDialog: dialogFragment should not be null");
            return;
        }

        if (mMessageDialogFragment != null) {
            hideDialog();
        }

        Activity currentActivity = CurrentActivityTracker.getInstance().getActivity();
        mMessageDialogFragment = dialogFragment;
        mMessageDialogFragment.show(((FragmentActivity) currentActivity).getSupportFragmentManager(), null);
    }

    private void hideDialog() {
        AppLogger.logDebug(TAG, "hideDialog()");
        if (mMessageDialogFragment != null) {
            // Allowing state loss lets the dismissal go through even after the activity has saved
            // its state, where a plain dismiss would throw.
            mMessageDialogFragment.dismissAllowingStateLoss();
            mMessageDialogFragment = null;
        }
    }

    /**
     * Builds a confirm-only message dialog wired to mHideDialogListener, with the given message as
     * its description. It returns null when no application context is available, which showDialog
     * then logs and ignores.
     */
    private MessageDialogFragment getDialogFragment(String message) {
        AppLogger.logDebug(TAG, "getDialogFragment()");
        Context context = ApplicationContextHelper.getInstance().getContext();
        if (context == null) {
            AppLogger.logError(TAG, "context should not be");
            return null;
        }
        MessageDialogFragment dialogFragment = new MessageDialogFragment();

        dialogFragment.setListener(mHideDialogListener);

        Bundle bundle = new Bundle();
        bundle.putBoolean("support_description", true);
        // The cancel button is turned off, although its label is still supplied in the bundle
        // below.
        bundle.putBoolean("support_cancel_button", false);
        bundle.putString("dialog_tag", "");
        bundle.putString("title_text", "Twitter Verify");
        bundle.putString("description_text", message);
        bundle.putString("confirm_button_text", context.getString(R.string.ok));
        bundle.putString("cancel_button_text", context.getString(R.string.cancel));

        dialogFragment.setArguments(bundle);

        return dialogFragment;
    }

    /**
     * The application context set in the constructor; the private constructor is the only place
     * that assigns it.
     */
    private Context mContext = null;
    /**
     * The shared instance created by getInstance; once set, it is never reset in this class.
     */
    private static X3Manager sInstance = null;
}
