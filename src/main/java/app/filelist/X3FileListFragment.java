/*
 * Shows the files delivered by a FileListPresenter in a RecyclerView and lets the user select or
 * open them, import documents, or download X3 files. Rows are filtered and sorted against X3
 * metadata from SwitchboardManager. newInstance pairs the fragment with its presenter, and
 * setActionBarView must come before onViewCreated so the action-bar buttons get wired.
 * onViewCreated reads the mode arguments, builds the adapter and asks the presenter to load files,
 * which come back through onFilesLoaded. The shared `mode` field decides which rows survive the
 * filter, how each row is drawn and what every tap does, while the "x3_file_list_update" broadcast
 * refreshes the server-side list behind an optional progress dialog.
 */
package app.filelist;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import broadcast.LocalBroadcastHelper;
import app.drive.DriveShareHelper;
import app.filechooser.FileChooser;
import app.keyserver.PermissionHelper;
import app.listener.FileFragmentListener;
import app.progress.LostFoundDialogFragment;
import app.progress.LostFoundDialogPresenter;
import app.secretfile.SecretFileActionListener;
import app.util.BackgroundExecutor;
import app.util.DebugLog;
import app.util.FabricEvents;
import app.util.WalletUtils;

import bramevio.trueme.cloud.ruby.Callback;
import bramevio.trueme.cloud.ruby.model.Profile;
import bramevio.trueme.cloud.ruby.model.d2.s3p2p.S3P2PFileInfo;
import bramevio.trueme.cloud.ruby.model.d2.s3p2p.X3FileQuota;
import bramevio.trueme.model.ApplicationContextHelper;
import bramevio.trueme.model.Constants;
import bramevio.trueme.model.ShareFileServiceManager;
import bramevio.trueme.model.SharedPrefManager;
import bramevio.trueme.model.SwitchboardManager;
import bramevio.trueme.model.X3Manager;
import bramevio.trueme.model.listeners.OnImportFileCallback;
import bramevio.trueme.model.models.ContactShortcut;
import bramevio.trueme.newfile.FileModeActivity;
import bramevio.trueme.ui.toolbox.AboutX3FileInfoActivity;
import bramevio.trueme.ui.widget.BaseFragment;
import bramevio.trueme.ui.widget.MessageDialogFragment;

import com.fiziico.r2.R;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.gson.Gson;

import crypto.FileCryptoManager;
import callback.DecryptCallback;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Lists the X3 files and lets the user select, download or import them.
 */

public class X3FileListFragment extends BaseFragment
        implements DriveSyncListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    private static final String TAG = DebugLog.getTagPrefix() + "X3FileListFragment";

    /**
     * Set by newInstance or setPresenter. onViewCreated falls back to getPresenter(), which
     * returns this same field, and stops early if it is still null, so no files load without a
     * presenter.
     */
    private FileListPresenter presenter;

    private RecyclerView recyclerView;
    private FileItemAdapter adapter;
    private FileFragmentListener fileFragmentListener;
    /**
     * Created in onCreate. onActivityResult hands it the REQUEST_CODE_OPEN_FILE result and then
     * reads the chosen paths back from it.
     */
    private FileChooser filePicker;
    /**
     * Set to this in onCreate. The file chooser is shown from it, and onActivityResult reaches the
     * activity through it.
     */
    private Fragment parentFragment;
    /**
     * Built in onCreate and rebuilt by createProgressDialog wherever it may be null.
     * updateRechargeProgressDialog shows it; the broadcast callbacks and progressListener dismiss
     * it.
     */
    private LostFoundDialogPresenter progressDialog;

    /**
     * Holds one of the MODE_ constants. onViewCreated reads it from the arguments and setMode
     * validates it. It drives the filter in onFilesLoaded, the icons in bindItem and the outcome
     * of every row tap.
     */
    private int mode = MODE_NORMAL;
    /**
     * True for MODE_DOCUMENT and MODE_DOWNLOAD_X3_FILE_LIST_BY_GROUP. In that case rows use the
     * radio-button layout and each pick clears the presenter's selection first. It must be decided
     * before the adapter inflates holders, because onCreateViewHolder chooses the layout from it.
     */
    private boolean radioSelectMode = false;
    private TextView hintText;
    private ImageView hintImage;

    // actionbar
    private View actionbarView;
    private TextView filePathText;

    // use for select file to share (0: multiple, 1: single)
    private int selectMode = 0;
    private List selectedItems = new ArrayList();
    /**
     * Parsed from the JSON argument "extra_file_select_x3_p2p_contact". When present, it supplies
     * the second half of x3GroupId.
     */
    private ContactShortcut contactShortcut;
    /**
     * Built in onViewCreated as the self uid, a dash and the contact uid; for example, uids "a"
     * and "b" give "a-b". A non-empty value makes onViewCreated load the group list. The download
     * dialog later overwrites it with the downloaded file's groupId.
     */
    private String x3GroupId = "";

    /**
     * Registered on the activity in onCreate and unregistered in onDestroy. It handles only the
     * "x3_file_list_update" action. A boolean extra under the same name decides whether a progress
     * dialog covers the refresh.
     */
    private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case "x3_file_list_update":
                    // Without a signed-up contact there is no email to request the list for, so
                    // the broadcast is ignored.
                    ContactShortcut account = SharedPrefManager.getInstance().loadSignUpContact();
                    if (account == null)
                        return;
                    // A broadcast sent without this extra reads as false, so no dialog appears.
                    // This is the case for the one sent from onCreate and the one sent after a
                    // download.
                    boolean withProgressDialog = intent.getBooleanExtra("x3_file_list_update", false);
                    if (withProgressDialog) {
                        updateRechargeProgressDialog();
                    }

                    // Fetches the S3P2P file list for the account's email. The success and failure
                    // callbacks do the same thing: they close the progress dialog when one was
                    // shown. Neither callback touches the adapter.
                    X3Manager.getInstance().getS3p2pFileList("BROADCAST_X3_FILE_LIST_UPDATE", "", false, account.getEmail(), new Callback.NormalCallback() {
                        @Override
                        public void onFail() {
                            if (withProgressDialog) {
                                // progressDialog is rebuilt if it is missing, so dismissDialog
                                // always has a target inside this callback.
                                if (progressDialog == null) {
                                    createProgressDialog();
                                }
                                progressDialog.dismissDialog();

                            }
                        }

                        @Override
                        public void onSucceeded() {

                            if (withProgressDialog) {
                                if (progressDialog == null) {
                                    createProgressDialog();
                                }
                                progressDialog.dismissDialog();

                            }

                        }
                    });
            }
        }
    };

    /**
     * Creates the fragment and its presenter together. The presenter gets the context, this
     * fragment as its view, and the starting filePath. The mode and contact arrive separately
     * through the fragment's arguments.
     */
    public static X3FileListFragment newInstance(Context context, String filePath) {

        X3FileListFragment fragment = new X3FileListFragment();

        FileListPresenter myPresenter = new FileListPresenter(context, fragment, filePath);
        fragment.setPresenter(myPresenter);
        return fragment;
    }

    /**
     * Must be called before onViewCreated, where bindActionbarViews reads this view. A null
     * argument throws here instead of silently leaving the buttons unwired.
     */
    public void setActionBarView(View actionbarView) {
        DebugLog.logDebug(TAG, "setActionbarView()");

        if (actionbarView == null) {
            DebugLog.logError(TAG, "actionbarView should not be null");
            throw new RuntimeException("actionbarView should not be null");
        }

        this.actionbarView = actionbarView;
    }

    /**
     * Unknown values return before anything changes, so the current mode stays. A known mode is
     * stored, the presenter's selection is cleared and the rows are redrawn. This needs a non-null
     * presenter; onViewCreated only reaches its call after checking for one.
     */
    public void setMode(int mode) {
        DebugLog.logDebugFormat(TAG, "setMode(): mode = %d", mode);

        switch (mode) {
            case MODE_NORMAL:
            case MODE_ALBUM:
            case MODE_ALBUM_SEND_TO_CHAT:
            case MODE_DOCUMENT:
            case MODE_X3_P2P_LIST:
            case MODE_DOCUMENT_SEND_TO_CHAT:
            case MODE_DOWNLOAD_X3_FILE_LIST:
            case MODE_DOWNLOAD_X3_FILE_LIST_BY_GROUP:
            case MODE_DOWNLOAD_X3_FILE_LIST_BY_HASH:
            case MODE_DELETE_X3_FILE_LIST:
                break;

            default:
                return;
        }

        this.mode = mode;
        presenter.clearSelection();
        updateUIMode();
    }

    /**
     * The listener receives onFileSelected from onOneFileSelected. It stays null until a host sets
     * it, and the forwarding is skipped while it is null.
     */
    public void setOnFileFragmentListener(FileFragmentListener fileFragmentListener) {
        DebugLog.logDebug(TAG, "setOnFileFragmentListener()");
        this.fileFragmentListener = fileFragmentListener;

    }

    public void setPresenter(FileListPresenter myPresenter) {
        presenter = myPresenter;
    }

    /**
     * Swaps the hint text and image for the list. onFilesLoaded calls it with
     * fileItemList.isEmpty() after every load. The views it touches are bound in onViewCreated, so
     * it must not run before that.
     */
    public void showEmptyState(boolean empty) {

        if (empty) {
            hintText.setVisibility(View.VISIBLE);
            hintImage.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        } else {
            hintText.setVisibility(View.GONE);
            hintImage.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The presenter calls this when the selection changes. It forwards the flag to the host
     * listener, then redraws every row so the check marks match the presenter's selection.
     */
    @Override
    public void onOneFileSelected(boolean oneSelected) {
        DebugLog.logDebugFormat(TAG, "onFileSelected: fileSelected = %b", oneSelected);

        if (fileFragmentListener != null) {
            fileFragmentListener.onFileSelected(oneSelected);
        }

        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Shows the current folder path in the action bar. The path stays hidden when it is empty or
     * exactly "/"; for example, "/" hides it and "/Docs" shows it. Nothing happens when no
     * action-bar view was bound.
     */
    @Override
    public void updatePath(String path) {
        if (filePathText == null) {
            return;
        }

        DebugLog.logDebugIfEnabledFormat(TAG, "updateText(): path = %s", path);
        filePathText.setText(path);

        boolean visible = !TextUtils.isEmpty(path) && !TextUtils.equals(path, "/");
        filePathText.setVisibility(visible ? View.VISIBLE : View.GONE);

    }

    /**
     * Values of `mode`, matched against the "extra_file_mode" argument. setMode, updateUIMode,
     * isSelectMode and isItemActionable each switch over these constants.
     */
    private static final int MODE_NORMAL = 0;
    private static final int MODE_ALBUM = 1;
    private static final int MODE_ALBUM_SEND_TO_CHAT = 2;
    private static final int MODE_DOCUMENT = 23;
    private static final int MODE_X3_P2P_LIST = 24;
    private static final int MODE_DOWNLOAD_X3_FILE_LIST = 25;
    private static final int MODE_DOCUMENT_SEND_TO_CHAT = 26;
    private static final int MODE_DOWNLOAD_X3_FILE_LIST_BY_GROUP = 27;
    private static final int MODE_DELETE_X3_FILE_LIST = 28;
    private static final int MODE_DOWNLOAD_X3_FILE_LIST_BY_HASH = 29;
    /**
     * onActivityResult passes only this request code to filePicker. Every other code goes to the
     * superclass.
     */
    private static final int REQUEST_CODE_OPEN_FILE = 1003;

    /**
     * Shows Google Play services' own error dialog for the failure code. This path offers no
     * retry.
     */
    @Override
    public void onConnectionUnresolvable(ConnectionResult connectionResult) {
        GooglePlayServicesUtil.getErrorDialog(connectionResult.getErrorCode(), this.getActivity(), 0).show();
    }

    /**
     * Launches the resolution flow for the result with request code 500, but only while the
     * activity is alive. A failure to send the intent is only printed.
     */
    @Override
    public void onConnectionResolved(ConnectionResult connectionResult) {

        Activity activity = this.getActivity();
        if (activity == null || activity.isFinishing()) {
            DebugLog.logWarn(TAG, "showGoogleUserDialog(): activity is null or finishing");
            return;
        }
        try {
            connectionResult.startResolutionForResult(this.getActivity(), 500);
        } catch (IntentSender.SendIntentException e) {
            e.printStackTrace();
        }

    }

    /**
     * Receives the presenter's list and changes it in place. It first removes rows that the
     * current mode must hide, then sorts the rest newest first by X3 timestamp, then copies them
     * into the adapter. If this arrives before onViewCreated has built the adapter, the result is
     * dropped.
     */
    @Override
    public void onFilesLoaded(List fileItemList) {

        if (adapter == null) {
            DebugLog.logWarn(TAG, "updateUIMode: FileItemAdapter is null");
            return;
        }

        if (fileItemList == null) {
            DebugLog.logWarn(TAG, "updateUIMode: fileItemList is null");
            return;
        }

        DebugLog.logInfo(TAG, "displayFolderContents: size = " + fileItemList.size());

        // Items to drop are collected here and removed after the loop. Removing them from
        // fileItemList while iterating it with for-each would throw
        // ConcurrentModificationException.
        List removeItem = new ArrayList();

        switch (mode) {
            // Normal, P2P and delete modes hide zero-size entries for files the user does not own,
            // unless SwitchboardManager already holds that file's hash. Owned files and non-empty
            // items always stay.
            case MODE_NORMAL:
            case MODE_X3_P2P_LIST:
            case MODE_DELETE_X3_FILE_LIST:
                for (FileItem p : (List<FileItem>) fileItemList) {

                    // Only zero-size items are tested. The same size-0 condition gates the
                    // download dialog in bindItem.
                    if (p.size == 0) {
                        String path = p.getPath();

                        // Names containing ">s3p2p_" are matched against the metadata directly.
                        // Any other item is treated as a link, so its link target's file name is
                        // looked up instead.
                        if (!WalletUtils.getFileNameFromPath(p.getPath()).contains(">s3p2p_")) {
                            path = p.getLinkTarget();
                        }

                        S3P2PFileInfo s3p2fileInfo = SwitchboardManager.getInstance().getX3FileInfoByFileNamePrefix(WalletUtils.getFileNameFromPath(path));
                        if (s3p2fileInfo != null) {
                            if (!s3p2fileInfo.isOwner) {
                                if (!SwitchboardManager.getInstance().hasX3FileHash(s3p2fileInfo.fileSha1)) {
                                    removeItem.add(p);
                                }

                            }

                        }
                    }

                }
                break;
            // Document modes drop every item whose metadata marks the user as not the owner,
            // whatever its size. Items without metadata stay.
            case MODE_DOCUMENT:
            case MODE_DOCUMENT_SEND_TO_CHAT:
                for (FileItem p : (List<FileItem>) fileItemList) {
                    String path = WalletUtils.getFileNameFromPath(p.getPath());

                    if (!WalletUtils.getFileNameFromPath(p.getPath()).contains(">s3p2p_")) {
                        path = WalletUtils.getFileNameFromPath(p.getLinkTarget());
                    }

                    S3P2PFileInfo s3p2fileInfo = SwitchboardManager.getInstance().getX3FileInfoByFileNamePrefix(path);
                    if (s3p2fileInfo != null) {
                        if (!s3p2fileInfo.isOwner) {
                            removeItem.add(p);
                        }
                    }

                }

                break;
            // By-hash download mode drops non-owned items and items whose quota has removeCopy
            // set. An item matching both is added twice, which removeAll handles.
            case MODE_DOWNLOAD_X3_FILE_LIST_BY_HASH:
                for (FileItem p : (List<FileItem>) fileItemList) {

                    String path = WalletUtils.getFileNameFromPath(p.getPath());

                    if (!WalletUtils.getFileNameFromPath(p.getPath()).contains(">s3p2p_")) {
                        path = WalletUtils.getFileNameFromPath(p.getLinkTarget());
                    }

                    S3P2PFileInfo s3p2fileInfo = SwitchboardManager.getInstance().getX3FileInfoByFileNamePrefix(path);
                    if (s3p2fileInfo != null) {
                        if (!s3p2fileInfo.isOwner) {
                            removeItem.add(p);
                        }

                        X3FileQuota x3FileQuota = SwitchboardManager.getInstance().getX3FileInfo(s3p2fileInfo.fileSha1);
                        if(x3FileQuota != null){
                            if(x3FileQuota.removeCopy){
                                removeItem.add(p);
                            }
                        }

                    }

                }
                break;
            // Download modes keep a zero-size item with a known hash and group id only if
            // SwitchboardManager reports that group as holding that hash. The hash and group
            // lookups use the whole path, not just the file name, and an item missing either value
            // is kept.
            case MODE_DOWNLOAD_X3_FILE_LIST:
            case MODE_DOWNLOAD_X3_FILE_LIST_BY_GROUP:
                for (FileItem p : (List<FileItem>) fileItemList) {

                    if (p.size == 0) {

                        String path = p.getPath();
                        if (!WalletUtils.getFileNameFromPath(p.getPath()).contains(">s3p2p_")) {
                            path = p.getLinkTarget();
                        }

                        String hash = SwitchboardManager.getInstance().getX3P2PHash(path);
                        String groupID = SwitchboardManager.getInstance().getX3P2PContactEmail(path);
                        S3P2PFileInfo s3p2fileInfo = SwitchboardManager.getInstance().getX3FileInfoByFileNamePrefix(WalletUtils.getFileNameFromPath(path));
                        if (s3p2fileInfo != null) {
                            if ((!TextUtils.isEmpty(hash)) && (!TextUtils.isEmpty(groupID))) {
                                if (!SwitchboardManager.getInstance().isContainHashX3Group(groupID, hash)) {
                                    removeItem.add(p);
                                }
                            }

                        }
                    }

                }
                break;
            default:
                break;

        }

        // drop the items filtered out for the current mode
        fileItemList.removeAll(removeItem);

        // Each comparison looks up both items' metadata by their own file name, not their link
        // target. Items without metadata get timestamp 0 and sink to the end. For example,
        // timestamps 100 and 200 give Long.compare(200, 100) = 1, so the item at 200 sorts first.
        Collections.sort(fileItemList, new Comparator() {
            @Override
            public int compare(Object left, Object right) {
                FileItem leftFileItem = (FileItem) left;
                FileItem rightFileItem = (FileItem) right;
                S3P2PFileInfo leftFileInfo = SwitchboardManager.getInstance().getX3FileInfoByFileNamePrefix(WalletUtils.getFileNameFromPath(leftFileItem.getPath()));
                long leftTime = 0;
                if (leftFileInfo != null) {
                    leftTime = leftFileInfo.fileTimestamp;
                }

                S3P2PFileInfo rightFileInfo = SwitchboardManager.getInstance().getX3FileInfoByFileNamePrefix(WalletUtils.getFileNameFromPath(rightFileItem.getPath()));
                long rightTime = 0;
                if (rightFileInfo != null) {
                    rightTime = rightFileInfo.fileTimestamp;
                }

                // newest first
                return Long.compare(rightTime, leftTime);
            }
        });

        // Only logs the sorted order with formatted timestamps; the list is not changed here.
        for (FileItem f : (List<FileItem>) fileItemList) {
            S3P2PFileInfo getDateByFilePath = SwitchboardManager.getInstance().getX3FileInfoByFileNamePrefix(WalletUtils.getFileNameFromPath(f.getPath()));
            if (getDateByFilePath != null) {
                DebugLog.logInfoFormat(TAG, "displayFolderContents: filename = %s, time = %s", f.getDisplayName(), WalletUtils.formatTimestamp(getDateByFilePath.fileTimestamp));
            }

        }

        // In this mode the filtered, sorted list is handed to SwitchboardManager.
        // getBatchDownloadList reads it back from there later.
        if (mode == MODE_DOWNLOAD_X3_FILE_LIST) {
            SwitchboardManager.getInstance().setBatchDownloadList(fileItemList);
        }

        // setItems copies the entries into the adapter's own list, and notifyDataSetChanged must
        // follow it. Changes made to fileItemList after this do not reach the rows.
        adapter.setItems(fileItemList);
        adapter.notifyDataSetChanged();

        showEmptyState(fileItemList.isEmpty());

    }

    /**
     * Only logs. Selection changes reach the host through onOneFileSelected instead.
     */
    @Override
    public void onFileSelected(boolean fileSelected) {
        DebugLog.logDebugFormat(TAG, "onOneFileSelected(): oneSelected = %b", fileSelected);

    }

    /**
     * filePicker.onActivityResult decides whether the result belongs to it and carries files; only
     * then are the chosen paths imported through the presenter. The callback messages are posted
     * with runOnUiThread, so the toasts appear on the main thread whichever thread the presenter
     * calls back on.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        DebugLog.logDebugFormat(TAG, "onActivityResult: requestCode = %d, resultCode = %d", requestCode, resultCode);

        switch (requestCode) {
            case REQUEST_CODE_OPEN_FILE:
                if ((filePicker != null) && (presenter != null)
                        && filePicker.onActivityResult(parentFragment.getActivity(), requestCode, resultCode, data)) {

                    List filePaths = filePicker.getSelectedFilePaths();

                    if (filePaths != null && filePaths.size() > 0) {
                        DebugLog.logWarnFormat(TAG, "selected files: count = %d", filePaths.size());

                        FabricEvents.importDocEvent();

                        // Imports the selected paths with an empty second argument. Encrypted
                        // files get no reaction. An oversized file is reported by its path, and an
                        // oversized batch by the count the presenter supplies.
                        presenter.importFiles(filePaths, "", new OnImportFileCallback() {


                            @Override
                            public void onEncryptedFile(String path) {


                            }

                            @Override
                            public void onFileOverSize(String path) {
                                DebugLog.logDebug(TAG, "onActivityResult() onFileOverSize");

                                if (getActivity() != null) {
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            showToast(getString(R.string.import_over_size_file, path));
                                        }
                                    });
                                }
                            }

                            @Override
                            public void onTotalOverSize(int count) {
                                DebugLog.logDebug(TAG, "onActivityResult() onTotalOverSize: " + count);

                                if (getActivity() != null) {
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            showToast(getString(R.string.import_amount_over_size,count));

                                        }
                                    });
                                }
                            }
                        });


                    } else {
                        // A successful pick that produced no paths is reported to the user as a
                        // missing file.
                        DebugLog.logWarn(TAG, "selected files is empty");

                        if (getActivity() != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    showToastFromResource(R.string.file_no_exist);
                                }
                            });
                        }
                    }
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);

        }


    }

    /**
     * The GoogleApiClient callbacks in this group only log and change no state.
     */
    @Override
    public void onConnected(Bundle bundle) {
        DebugLog.logInfo(TAG, "onConnected");


    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        DebugLog.logInfo(TAG, "onConnectionFailed");

    }

    @Override
    public void onConnectionSuspended(int return_int) {
        DebugLog.logInfo(TAG, "onConnectionSuspended: return int = " + return_int);

    }

    /**
     * Registers this fragment with SwitchboardManager, builds the progress dialog and registers
     * updateReceiver on the activity. It then broadcasts "x3_file_list_update" so the server list
     * refreshes as soon as the fragment is created. The receiver is registered before the send so
     * this fragment's own receiver can pick the broadcast up.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        DebugLog.logInfo(TAG, "onCreate");
        super.onCreate(savedInstanceState);

        parentFragment = this;
        filePicker = new FileChooser();

        SwitchboardManager.getInstance(getActivity()).registerOnSwitchboardListener(this);
        progressDialog = new LostFoundDialogPresenter();
        progressDialog.setFragmentManager(getActivity().getSupportFragmentManager());
        if (getActivity() != null) {
            // From Android 13 registerReceiver takes an export flag, and apps targeting Android 14
            // must pass one for non-system actions. The flagged overload is therefore used on
            // Tiramisu and later, and the plain one below that.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                getActivity().registerReceiver(updateReceiver, new IntentFilter("x3_file_list_update"), Context.RECEIVER_EXPORTED);
            else  getActivity().registerReceiver(updateReceiver, new IntentFilter("x3_file_list_update"));
            // Sent without the boolean extra, so the receiver refreshes the list without showing a
            // progress dialog.
            Intent updateX3FlieListIntent = new Intent("x3_file_list_update");

            getActivity().sendBroadcast(updateX3FlieListIntent);

        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        return inflater.inflate(R.layout.file_list_fragment, container, false);
    }

    /**
     * Undoes both registrations from onCreate. The receiver must be unregistered on the same
     * activity it was registered on.
     */
    @Override
    public void onDestroy() {
        DebugLog.logInfo(TAG, "onDestroy");
        super.onDestroy();
        SwitchboardManager.getInstance(getActivity()).unregisterOnSwitchboardListener(this);
        if (getActivity() != null) {
            // the receiver was registered on the activity, not locally
            getActivity().unregisterReceiver(updateReceiver);
        }
    }

    /**
     * Destroys the presenter together with the view. The field still holds it afterwards.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if (presenter != null) {
            presenter.destroy();
        }

        DebugLog.logInfo(TAG, "onDestroyView");
    }

    /**
     * SwitchboardManager calls this listener method. runOnUiThread moves presenter.refreshList
     * onto the main thread, and the refresh is skipped when the fragment has no activity.
     */
    @Override
    public void onNotifyWebPortal() {

        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    presenter.refreshList();
                }
            });
        }

    }

    /**
     * Asks the presenter to close its dialogs before the fragment pauses.
     */
    @Override
    public void onPause() {
        presenter.dismissDialog();
        super.onPause();
    }

    /**
     * Recomputes the missing permissions with checkSelfPermission instead of reading grantResults.
     * If all are granted, 1104 opens the document chooser and 1105 opens FileModeActivity in mode
     * 11. If any is still missing, the app settings screen opens and the activity finishes. Other
     * codes go to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        DebugLog.logDebugFormat(TAG, "requestCode = %d", requestCode);
        Context applicationContext = ApplicationContextHelper.getInstance().getContext();
        Activity activity = getActivity();
        List<String> requestNeedsPermissions = Collections.synchronizedList(new ArrayList<String>());
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(applicationContext, permission) != PackageManager.PERMISSION_GRANTED) {
                requestNeedsPermissions.add(permission);
            }
        }
        // 1104: add a document, 1105: open the file mode screen
        switch (requestCode) {
            case 1104:

                // Does the same as the add-icon success path in itemClickListener, for the case
                // where that path had to ask for permissions first.
                if (requestNeedsPermissions.size() == 0) {
                    DebugLog.logDebug(TAG, "No any permission need grant");
                    Profile profile = SharedPrefManager.getInstance(getContext()).loadUserProfile();
                    String polaris = profile == null ? "" : profile.getLicenses().polaris;
                    polaris.isEmpty();

                    filePicker.showFileChooserFromFragment(parentFragment,
                            getString(R.string.picker_choose_document_files), FileChooser.getDocumentMimeTypes());
                }
                else {
                    DebugLog.logWarnFormat(TAG, "some permissions need grant. count = %d", requestNeedsPermissions.size());
                    // openAppSettings runs before finish, so the settings screen is launched while
                    // the activity is still alive.
                    openAppSettings();
                    if (activity == null || activity.isFinishing()) {
                        DebugLog.logError(TAG, "onRequestPermissionsResult: activity is null or finishing");
                    }
                    else {
                        getActivity().finish();
                    }
                }

                break;
            // Unlike the delete-icon success path, this path always uses mode 11, whichever tab is
            // selected.
            case 1105:
                if (requestNeedsPermissions.size() == 0) {
                    DebugLog.logDebug(TAG, "No any permission need grant");
                    Intent intentFileMode = new Intent(this.getActivity(), FileModeActivity.class);
                    intentFileMode.putExtra("extra_file_mode", 11);
                    startActivity(intentFileMode);
                }else {
                    DebugLog.logWarnFormat(TAG, "some permissions need grant. count = %d", requestNeedsPermissions.size());
                    openAppSettings();
                    if (activity == null || activity.isFinishing()) {
                        DebugLog.logError(TAG, "onRequestPermissionsResult: activity is null or finishing");
                    }
                    else {
                        getActivity().finish();
                    }
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }


    /**
     * Gives the root view focus in touch mode so its key listener receives key events, then lets
     * the presenter register its receivers. The listener is installed again on every resume.
     */
    @Override
    public void onResume() {
        DebugLog.logInfo(TAG, "onResume()");
        super.onResume();

        View view = getView();
        if (view != null) {
            view.setFocusableInTouchMode(true);
            view.requestFocus();
            view.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // Only the back key's down event is handled, and it is always consumed. Every
                    // other key and back's up event return false.
                    if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
                        DebugLog.logInfo(TAG, "onKey KEYCODE_BACK: ACTION_DOWN");

                        // In edit mode, back is consumed here but nothing happens. Outside it,
                        // back pops the fragment back stack, or finishes the activity when the
                        // stack is empty.
                        if (!presenter.isEditMode()) {
                            if (getFragmentManager().getBackStackEntryCount() != 0) {
                                getFragmentManager().popBackStack();
                            } else {
                                Activity activity = getActivity();
                                if (activity == null || activity.isFinishing()) {
                                    DebugLog.logError(TAG, "onResume: activity is null or finishing");
                                }
                                else {
                                    getActivity().finish();
                                }
                            }
                        }

                        return true;
                    }

                    return false;
                }
            });
        }

        presenter.onRegisterReceiver();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            // Missing keys fall back to MODE_NORMAL and select mode 0. With no arguments at all,
            // the mode stays at its field default, also MODE_NORMAL.
            mode = args.getInt("extra_file_mode", MODE_NORMAL);
            selectMode = args.getInt("extra_file_select_mode", 0);
            String contactStr = "";
            x3GroupId = "";
            switch (mode) {
                case MODE_DOCUMENT:
                // These two modes turn on radio selection and then fall through, so they also read
                // the contact below.
                case MODE_DOWNLOAD_X3_FILE_LIST_BY_GROUP:
                    radioSelectMode = true;
                    // fall through
                case MODE_NORMAL:
                case MODE_ALBUM:
                case MODE_ALBUM_SEND_TO_CHAT:
                case MODE_X3_P2P_LIST:
                case MODE_DOWNLOAD_X3_FILE_LIST:
                case MODE_DOCUMENT_SEND_TO_CHAT:
                case MODE_DELETE_X3_FILE_LIST:
                    // Gson returns null for a null string, so without this argument
                    // contactShortcut is null and x3GroupId stays empty.
                    contactStr = args.getString("extra_file_select_x3_p2p_contact");
                    contactShortcut = new Gson().fromJson(contactStr, ContactShortcut.class);
                    if (contactShortcut != null) {
                        x3GroupId = WalletUtils.getSelfContact().getUid() + "-" + contactShortcut.getUid();
                    }


                    break;

                // By-hash mode reads no contact, so the full list loads. It also turns radio
                // selection off.
                case MODE_DOWNLOAD_X3_FILE_LIST_BY_HASH:
                    radioSelectMode = false;
                    break;

                default:
                    break;

            }


            DebugLog.logDebugFormat(TAG, "onViewCreated: mMode = %d", mode);

            DebugLog.logDebug(TAG, "onViewCreated: mX3GroupId = " + x3GroupId);


        }

        // Needs setActionBarView to have run already; otherwise the path text and the three
        // buttons stay unbound.
        bindActionbarViews();


        // The views are looked up before the adapter is created, and radioSelectMode has already
        // been decided above, which is what onCreateViewHolder relies on.
        hintText = (TextView) view.findViewById(R.id.file_list_hint);
        hintImage = (ImageView) view.findViewById(R.id.file_list_hint_img);

        recyclerView = (RecyclerView) view.findViewById(R.id.file_list_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        adapter = new FileItemAdapter(getActivity());
        recyclerView.setAdapter(adapter);

        if (presenter == null) {
            presenter = getPresenter();
        }
        // With no presenter, nothing loads and setMode is never reached, so the list stays blank.
        if (presenter == null) {
            return;
        }
        presenter.setSortOrder(0);
        // 3: group file list, 2: file list
        if(!TextUtils.isEmpty(x3GroupId)){
            presenter.loadFiles(3, x3GroupId);
        }else{
            presenter.loadFiles(2, "");
        }
        // Runs last because setMode clears the presenter's selection and redraws through the
        // adapter, and both are created above.
        setMode(mode);
    }

    /**
     * A failed update closes the screen, as the file-mode screen does for the same dialog state.
     */
    private void handleUpdateFailure() {
        finishHostActivity();
    }

    /**
     * Dismisses any shown dialog, then shows type 4 in state 24 with progressListener attached.
     * That listener closes the dialog when its buttons report back.
     */
    private void updateRechargeProgressDialog() {
        DebugLog.logDebug(TAG, "updateRechargeProgressDialog()");

        if (progressDialog == null) {
            createProgressDialog();
        }
        progressDialog.dismissDialog();
        progressDialog.showDialog(4, 24, null, progressListener);
    }

    /**
     * Reacts only to type 4. Confirming in state 24 just dismisses. Confirming in state 25
     * dismisses and then closes the screen through handleUpdateFailure. Cancelling in state 24
     * dismisses. Other states and onPick do nothing.
     */
    private LostFoundDialogFragment.ActionListener progressListener = new LostFoundDialogFragment.ActionListener() {

        @Override
        public void onPick(int type, int state, int button) {

        }

        @Override
        public void onConfirm(int type, int state, String data) {
            if (type == 4) {
                switch (state) {

                    case 24:
                        progressDialog.dismissDialog();
                        break;
                    case 25:
                        progressDialog.dismissDialog();
                        handleUpdateFailure();
                        break;
                }
            }

        }

        @Override
        public void onCancel(int type, int state) {
            if (type == 4) {
                switch (state) {
                    case 24:
                        progressDialog.dismissDialog();
                        break;

                }
            }
        }
    };

    /**
     * All ten modes take the same path and simply redraw every row. A mode outside the list leaves
     * the rows as they are.
     */
    private void updateUIMode() {
        if (adapter == null) {
            DebugLog.logWarn(TAG, "updateUIMode: FileItemAdapter is null");
            return;
        }

        switch (mode) {
            case MODE_ALBUM:
            case MODE_ALBUM_SEND_TO_CHAT:
            case MODE_DOCUMENT:
            case MODE_DOCUMENT_SEND_TO_CHAT:
            case MODE_DOWNLOAD_X3_FILE_LIST_BY_GROUP:
            case MODE_DELETE_X3_FILE_LIST:
            case MODE_DOWNLOAD_X3_FILE_LIST_BY_HASH:
            case MODE_NORMAL:
            case MODE_X3_P2P_LIST:
            case MODE_DOWNLOAD_X3_FILE_LIST:
                adapter.notifyDataSetChanged();
                break;
        }
    }

    /**
     * Attached to the three action-bar buttons by bindActionbarViews. Clicks are ignored while the
     * activity is gone or finishing, or while the calling state is not 0.
     */
    private View.OnClickListener itemClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            Activity activity = getActivity();
            if (activity == null || activity.isFinishing()) {
                DebugLog.logWarn(TAG, "onClick: activity is null or finishing");
                return;
            }

            int state = SwitchboardManager.getInstance(activity).getCallingState();
            if (state != 0) {
                DebugLog.logWarn(TAG, "onClick: Only click in the idle mode.");
                return;
            }

            Intent intentFileMode = null;

            switch (v.getId()) {
                case R.id.add_img:

                    DebugLog.logDebug(TAG, "onClick: add icon");

                    // PermissionHelper is asked for storage access with request code 1104. On
                    // success the document chooser opens at once. On failure the runtime
                    // permission request is made instead, and its answer reaches
                    // onRequestPermissionsResult under the same code.
                    PermissionHelper.getInstance().requestManageExternalStoragePermission(getActivity(),Constants.READ_WRITE_PERMISSIONS_LIST,1104, new Callback.NormalCallback() {
                        @Override
                        public void onFail() {
                            requestGroupPermissions(Constants.READ_WRITE_PERMISSIONS_LIST,1104);
                        }

                        @Override
                        public void onSucceeded() {
                            Profile profile = SharedPrefManager.getInstance(getContext()).loadUserProfile();
                            String polaris = profile == null ? "" : profile.getLicenses().polaris;
                            polaris.isEmpty();

                            filePicker.showFileChooserFromFragment(parentFragment,
                                    getString(R.string.picker_choose_document_files),FileChooser.getDocumentMimeTypes());

                        }
                    });



                    break;

                case R.id.button_decrypt_share:

                    DebugLog.logDebug(TAG, "onClick: button_decrypt_share");

                    Context applicationContext = ApplicationContextHelper.getInstance().getContext();
                    // The application context only names the component here; the fragment's own
                    // startActivity launches it. Mode 23 is the same value as MODE_DOCUMENT.
                    intentFileMode = new Intent(applicationContext, FileModeActivity.class);
                    intentFileMode.putExtra("extra_file_mode", 23);
                    intentFileMode.putExtra("extra_file_dialog_tag", 31);
                    startActivity(intentFileMode);

                    break;
                case R.id.delete_file_img:
                    DebugLog.logDebug(TAG, "onClick: delete file icon");


                    // Follows the same permission flow as the add icon, with code 1105.
                    PermissionHelper.getInstance().requestManageExternalStoragePermission(getActivity(),Constants.READ_WRITE_PERMISSIONS_LIST,1105, new Callback.NormalCallback() {
                        @Override
                        public void onFail() {
                            requestGroupPermissions(Constants.READ_WRITE_PERMISSIONS_LIST,1105);

                        }

                        @Override
                        public void onSucceeded() {
                            // If neither tab check is true, the intent carries no mode. If both
                            // are true, 24 wins because it is written last.
                            Intent delIntent = new Intent(getActivity(), FileModeActivity.class);
                            if (FileFragment.isDocumentTabSelected())
                                delIntent.putExtra("extra_file_mode", 11);
                            if (FileFragment.isX3TabSelected())
                                delIntent.putExtra("extra_file_mode", 24);
                            startActivity(delIntent);
                        }
                    });


                    break;
                default:
                    break;
            }
        }


    };

    /**
     * The transmit action only logs. Decrypt-to-Drive decrypts the file first. Once a decrypted
     * path is reported, it shares that path through DriveShareHelper on a background thread,
     * passing the original path as well. The byte-array and failure callbacks do nothing.
     */
    private SecretFileActionListener secretFileActionListener = new SecretFileActionListener() {

        @Override
        public void onTransmitInSecretFileClick(String fileName, String path) {
            DebugLog.logDebugIfEnabled(TAG, "onTransmitInSecretFileClick, path = " + path);
        }

        @Override
        public void onDecryptToGoogleDriveClick(String fileName, String path) {
            DebugLog.logDebugIfEnabled(TAG, "onDecryptToGoogleDriveClick, path = " + path);
            FileCryptoManager.getInstance().decryptFile(path, new DecryptCallback() {
                @Override
                public void onDecrypted(byte[] data) {
                }

                @Override
                public void onFailed(int errorCode, String message) {
                }

                @Override
                public void onDecrypted(String decryptedPath) {
                    DebugLog.logDebugIfEnabled(TAG, "onDecryptToGoogleDriveClick: onDecrypted(), path = " + decryptedPath);
                    BackgroundExecutor.getInstance().execute(new Runnable() {
                        @Override
                        public void run() {
                            DriveShareHelper.prepare();
                            DriveShareHelper.shareFile(getActivity(), getString(R.string.picker_share_document_files),
                                    decryptedPath, path);
                        }
                    });
                }
            });
        }
    };

    /**
     * Decides whether a row shows its selection control, and whether a text tap may toggle it in
     * select modes. MODE_NORMAL and MODE_DOWNLOAD_X3_FILE_LIST never qualify. By-group mode
     * qualifies only for zero-size items, so an item of 2048 bytes there returns false.
     */
    private boolean isItemActionable(FileItem fileItem) {
        switch (mode) {
            case MODE_ALBUM:
            case MODE_ALBUM_SEND_TO_CHAT:
            case MODE_DOCUMENT:
            case MODE_X3_P2P_LIST:
            case MODE_DOCUMENT_SEND_TO_CHAT:
            case MODE_DELETE_X3_FILE_LIST:
            case MODE_DOWNLOAD_X3_FILE_LIST_BY_HASH:
                return true;
            case MODE_DOWNLOAD_X3_FILE_LIST_BY_GROUP:
                if (fileItem.size == 0) {
                    return true;
                }
                break;
        }

        return false;
    }

    /**
     * True for the eight modes where a text tap toggles selection instead of opening the file.
     * MODE_NORMAL and MODE_DOWNLOAD_X3_FILE_LIST return false.
     */
    private boolean isSelectMode() {
        switch (mode) {
            case MODE_ALBUM_SEND_TO_CHAT:
            case MODE_DOCUMENT_SEND_TO_CHAT:
            case MODE_DOWNLOAD_X3_FILE_LIST_BY_GROUP:
            case MODE_DELETE_X3_FILE_LIST:
            case MODE_X3_P2P_LIST:
            case MODE_DOCUMENT:
            case MODE_DOWNLOAD_X3_FILE_LIST_BY_HASH:
            case MODE_ALBUM:
                return true;
        }

        return false;
    }



    /**
     * Returns the list that onFilesLoaded stored in SwitchboardManager during
     * MODE_DOWNLOAD_X3_FILE_LIST.
     */
    public List getBatchDownloadList() {
        DebugLog.logDebugFormat(TAG, "geItemsToBatchDownload: size = %d", selectedItems.size());

        return SwitchboardManager.getInstance().getBatchDownloadList();
    }

    public FileListPresenter getPresenter() {
        return presenter;
    }

    /**
     * Looks up the path text and attaches itemClickListener to the add, delete and decrypt-share
     * buttons. It does nothing when no action-bar view was set.
     */
    private void bindActionbarViews() {
        if (actionbarView == null) {
            DebugLog.logWarn(TAG, "actionbar view is null");
            return;
        }

        filePathText = (TextView) actionbarView.findViewById(R.id.file_list_path);

        actionbarView.findViewById(R.id.add_img).setOnClickListener(itemClickListener);
        actionbarView.findViewById(R.id.delete_file_img).setOnClickListener(itemClickListener);
        actionbarView.findViewById(R.id.button_decrypt_share).setOnClickListener(itemClickListener);
    }

    /**
     * Keeps its own copy of the items and binds each FileItem according to the fragment's mode.
     * selectedPosition is the one checked row in single or radio selection, or -1 when no row is
     * checked.
     */
    private class FileItemAdapter extends RecyclerView.Adapter {
        private List items;
        private Context context;
        private int selectedPosition = -1;

        public FileItemAdapter(Context context) {
            this.context = context;
            items = new ArrayList<>();
        }

        /**
         * Holders are recycled, so each bind sets the text, colour, icons, listeners and check
         * state afresh for the row's current item. Every branch must reset what an earlier item
         * may have left behind.
         */
        public void bindItem(final FileItemViewHolder holder, final int position) {
            final FileItem fileItem = (FileItem) items.get(position);

            DebugLog.logInfo(TAG, "onBindViewHolder: " + position);

            // Type 2 items show the X3 logo, and the presenter binds extra state onto the holder.
            // Any other type uses the item's own icon.
            if (fileItem.getType() == 2) {
                holder.fileImage.setImageResource(R.drawable.ixf_logo_large);
                presenter.bindViewHolder(holder, fileItem, position);
            }
            else {
                holder.fileImage.setImageResource(fileItem.getIconResource());
            }


            DebugLog.logDebugIfEnabled(TAG, "FileItemAdapter: fileItem.getFilePath = " + fileItem.getPath());
            DebugLog.logDebugIfEnabled(TAG, "FileItemAdapter: fileItem.getLinkFilePath = " + fileItem.getLinkTarget());



            // The metadata lookup prefers the link target's file name when there is one, and
            // otherwise uses the item's own name. The result drives the size, colour, icons and
            // taps below.
            S3P2PFileInfo prefixFileInfo = SwitchboardManager.getInstance().getX3FileInfoByFileNamePrefix(WalletUtils.getFileNameFromPath(fileItem.getPath()));
            final S3P2PFileInfo s3P2PFileInfo = !TextUtils.isEmpty(fileItem.getLinkTarget())
                    ? SwitchboardManager.getInstance().getX3FileInfoByFileNamePrefix(WalletUtils.getFileNameFromPath(fileItem.getLinkTarget()))
                    : prefixFileInfo;



            DebugLog.logDebugIfEnabled(TAG, "FileItemAdapter: s3P2PFileInfo = " + new Gson().toJson(s3P2PFileInfo));

            String fileName = WalletUtils.getDisplayFileName(fileItem.getDisplayName());

            // Removes every ".link" occurrence from the display name; for example,
            // "report.pdf.link" shows as "report.pdf".
            String fixFileName = fileName.replace(".link", "");

            holder.fileNameText.setText(fixFileName);
            if (fileItem.isDirectory()) {
                holder.fileSizeText.setText("--");
            } else {
                // getSizeText is shown first, but the metadata size below overwrites it in every
                // case. Without metadata the row reads "0.00 MB".
                holder.fileSizeText.setText(fileItem.getSizeText());
                DecimalFormat df = new DecimalFormat("0.00");
                DecimalFormat dfMegabyte = new DecimalFormat("0.00");
                if (s3P2PFileInfo != null) {
                    // 1048576 is the number of bytes in one megabyte. For example, 3145728 bytes
                    // shows "3.00 MB". Below 1 MB the kilobyte line divides by 1024 instead, so
                    // 524288 bytes shows "512.00 KB".
                    String megabyteString = dfMegabyte.format((double) s3P2PFileInfo.fileSize / 1048576) + " MB";
                    holder.fileSizeText.setText(megabyteString);
                    double megabytes = (double) s3P2PFileInfo.fileSize / 1048576;
                    if (megabytes < 1) {
                        String kilobyteString = df.format((double) (s3P2PFileInfo.fileSize * (long) 1024) / 1048576) + " KB";
                        holder.fileSizeText.setText(kilobyteString);
                    }
                } else {
                    String megabyteString = dfMegabyte.format((double) 0 / 1048576) + " MB";
                    holder.fileSizeText.setText(megabyteString);
                }


            }
            // Non-empty items are white. Zero-size items are grey when owned or when there is no
            // metadata. Zero-size items owned by someone else get the group status-bar colour.
            if (s3P2PFileInfo != null) {

                if (s3P2PFileInfo.isOwner) {
                    if (fileItem.size == 0) {
                        holder.fileNameText.setTextColor(context.getResources().getColor(R.color.gray1_5));
                    } else {
                        holder.fileNameText.setTextColor(context.getResources().getColor(R.color.white));
                    }

                } else {
                    if (fileItem.size == 0) {
                        holder.fileNameText.setTextColor(context.getResources().getColor(R.color.status_bar_background_group));
                    } else {
                        holder.fileNameText.setTextColor(context.getResources().getColor(R.color.white));
                    }

                }

                // The primary file for a hash is underlined. The same check later decides whether
                // a text tap opens AboutX3FileInfoActivity.
                if (SwitchboardManager.getInstance().isPrimaryX3FileInfoByHash(s3P2PFileInfo.fileSha1)) {
                    // underline the primary file
                    SpannableString spanString = new SpannableString(fixFileName);
                    spanString.setSpan(new UnderlineSpan(), 0, spanString.length(), 0);
                    holder.fileNameText.setText(spanString);
                }
            } else {
                if (fileItem.size == 0) {
                    holder.fileNameText.setTextColor(context.getResources().getColor(R.color.gray1_5));
                } else {
                    holder.fileNameText.setTextColor(context.getResources().getColor(R.color.white));
                }
            }


            // A type 0 tap does nothing here. In select modes, an actionable row toggles through
            // its button. Otherwise, a primary-hash item opens the info screen with its hash and
            // the item as JSON. Any other item is opened by the presenter only in MODE_NORMAL and
            // only when its size is not zero.
            holder.textContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (fileItem.getType() == 0)
                        return;
                    if (isSelectMode()) {
                        if (!isItemActionable(fileItem)) {
                            return;
                        }
                        if (radioSelectMode) {
                            // performClick runs the button's own listener set further down, so the
                            // selection logic exists in one place for both the text and the
                            // button.
                            holder.radioButton.performClick();
                        } else {
                            holder.checkBox.performClick();
                        }
                    } else {

                        if (SwitchboardManager.getInstance().isPrimaryX3FileInfoByHash(s3P2PFileInfo.fileSha1)) {
                            Context context = ApplicationContextHelper.getInstance().getContext();
                            Intent intentFileInfo = new Intent(context, AboutX3FileInfoActivity.class);
                            intentFileInfo.putExtra("extra_x3_file_hash",s3P2PFileInfo.fileSha1);
                            intentFileInfo.putExtra("extra_x3_file_item", new Gson().toJson(fileItem));

                            startActivity(intentFileInfo);

                        } else {
                            if (fileItem.size == 0) {
                                return;
                            }

                            if (fileItem.getType() == 0) {
                                presenter.openItem(fileItem, position, getActivity().getClass().getSimpleName());
                            } else {
                                if (isSelectMode()) {
                                    return;
                                }

                                if (mode != MODE_NORMAL) {
                                    return;
                                }

                                if (fileItem.size == 0) {
                                    return;
                                }
                                presenter.openItem(fileItem, position, getActivity().getClass().getSimpleName());
                            }

                        }


                    }

                }
            });

            // Type 0 items open straight away. Any other item opens only in MODE_NORMAL, outside
            // select modes, and with a non-zero size.
            holder.imageContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (fileItem.getType() == 0) {
                        presenter.openItem(fileItem, position, getActivity().getClass().getSimpleName());
                    } else {
                        if (isSelectMode()) {
                            return;
                        }

                        if (mode != MODE_NORMAL) {
                            return;
                        }

                        if (fileItem.size == 0) {
                            return;
                        }
                        presenter.openItem(fileItem, position, getActivity().getClass().getSimpleName());
                    }
                }
            });

            // A tap anywhere in the checkbox area is forwarded to whichever selection button this
            // layout has.
            holder.checkboxContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (radioSelectMode) {
                        holder.radioButton.performClick();
                    } else {
                        holder.checkBox.performClick();
                    }
                }
            });


            // The whole X3 indicator block is skipped when the row layout has no info icon.
            if (holder.x3InfoIcon != null) {

                // In MODE_NORMAL all three indicators are hidden first, and only items with
                // metadata show the info icon. The dot is visible unless decrypt_out is set. If
                // the quota has removeCopy set, the dot hides and the remove icon shows.
                if (mode == MODE_NORMAL) {
                    if (holder.x3InfoIcon != null) {
                        holder.x3InfoIcon.setVisibility(View.GONE);
                    }
                    if (holder.x3InfoDot != null) {
                        holder.x3InfoDot.setVisibility(View.GONE);
                    }

                    if (holder.x3RemoveIcon != null) {
                        holder.x3RemoveIcon.setVisibility(View.GONE);
                    }

                    // This listener is set before the metadata check, so items without metadata
                    // keep it even though their icon stays hidden. For zero-size items it opens
                    // the download dialog.
                    holder.x3InfoIcon.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            if (fileItem.getType() == 0) {
                                return;
                            }

                            if (isSelectMode()) {
                                return;
                            }

                            if (mode == MODE_NORMAL) {
                                if (fileItem.size == 0) {
                                    showDialogFragment(createDownloadDialog(context, fileItem));
                                }
                            } else if (mode == MODE_DOWNLOAD_X3_FILE_LIST) {
                                if (fileItem.size == 0) {
                                    showDialogFragment(createDownloadDialog(context, fileItem));
                                }
                            }
                        }
                    });


                    if (s3P2PFileInfo != null) {
                        holder.x3InfoIcon.setVisibility(View.VISIBLE);
                        // A non-zero item has already been downloaded, so its tint and click
                        // listener are removed. A zero-size item is tinted white and keeps the
                        // download listener.
                        if (fileItem.size != 0) {
                            holder.x3InfoIcon.setColorFilter(null);
                            holder.x3InfoIcon.setOnClickListener(null);
                        } else {
                            holder.x3InfoIcon.setColorFilter(context.getResources().getColor(R.color.white), PorterDuff.Mode.SRC_IN);
                        }
                        if (holder.x3InfoDot != null) {
                            if (s3P2PFileInfo.decrypt_out) {
                                holder.x3InfoDot.setVisibility(View.INVISIBLE);
                            } else {
                                holder.x3InfoDot.setVisibility(View.VISIBLE);
                            }

                        }
                        if (holder.x3InfoDot != null) {
                            holder.x3InfoDot.setColorFilter(context.getResources().getColor(R.color.yellow_color), PorterDuff.Mode.SRC_IN);
                        }


                        X3FileQuota x3FileQuotaByShow = SwitchboardManager.getInstance().getX3FileInfo(s3P2PFileInfo.fileSha1);
                        if (x3FileQuotaByShow != null && x3FileQuotaByShow.removeCopy) {
                            if (holder.x3InfoDot != null) {
                                holder.x3InfoDot.setVisibility(View.INVISIBLE);
                            }
                            if (holder.x3RemoveIcon != null) {
                                holder.x3RemoveIcon.setVisibility(View.VISIBLE);
                            }
                        }

                    }


                } else if (mode == MODE_DOWNLOAD_X3_FILE_LIST) {


                    holder.x3InfoIcon.setVisibility(View.GONE);

                    if (holder.x3InfoDot != null) {
                        holder.x3InfoDot.setVisibility(View.GONE);
                    }
                    if (holder.x3RemoveIcon != null) {
                        holder.x3RemoveIcon.setVisibility(View.GONE);
                    }

                    if (s3P2PFileInfo != null) {

                        if (fileItem.size != 0) {
                            holder.x3InfoIcon.setColorFilter(null);
                        } else {
                            holder.x3InfoIcon.setColorFilter(context.getResources().getColor(R.color.white), PorterDuff.Mode.SRC_IN);
                            holder.x3InfoIcon.setOnClickListener(null);
                        }
                        if (holder.x3InfoDot != null) {
                            if (s3P2PFileInfo.decrypt_out) {
                                holder.x3InfoDot.setVisibility(View.INVISIBLE);
                            } else {
                                holder.x3InfoDot.setVisibility(View.VISIBLE);
                            }

                        }

                        if (holder.x3InfoDot != null) {
                            holder.x3InfoDot.setColorFilter(context.getResources().getColor(R.color.yellow_color), PorterDuff.Mode.SRC_IN);
                        }


                        X3FileQuota x3FileQuotaByShow = SwitchboardManager.getInstance().getX3FileInfo(s3P2PFileInfo.fileSha1);
                        if (x3FileQuotaByShow != null && x3FileQuotaByShow.removeCopy) {
                            if (holder.x3InfoDot != null) {
                                holder.x3InfoDot.setVisibility(View.INVISIBLE);
                            }
                            if (holder.x3RemoveIcon != null) {
                                holder.x3RemoveIcon.setVisibility(View.VISIBLE);
                            }
                        }


                        holder.textContainer.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (fileItem.getType() == 0) {
                                    return;
                                }

                                if (fileItem.size == 0) {
                                    showDialogFragment(createDownloadDialog(context, fileItem));
                                }
                            }
                        });
                    }
                } else {
                    holder.x3InfoIcon.setVisibility(View.GONE);

                    if (holder.x3InfoDot != null) {
                        holder.x3InfoDot.setVisibility(View.GONE);
                    }

                    if (holder.x3RemoveIcon != null) {
                        holder.x3RemoveIcon.setVisibility(View.GONE);
                    }

                    if (s3P2PFileInfo != null) {
                        if (fileItem.size != 0) {
                            holder.x3InfoIcon.setColorFilter(null);
                        } else {
                            holder.x3InfoIcon.setColorFilter(context.getResources().getColor(R.color.white), PorterDuff.Mode.SRC_IN);
                            holder.x3InfoIcon.setOnClickListener(null);
                        }

                        if (holder.x3InfoDot != null) {
                            if (s3P2PFileInfo.decrypt_out) {
                                holder.x3InfoDot.setVisibility(View.INVISIBLE);
                            } else {
                                holder.x3InfoDot.setVisibility(View.VISIBLE);
                            }

                        }
                        if (holder.x3InfoDot != null) {
                            holder.x3InfoDot.setColorFilter(context.getResources().getColor(R.color.yellow_color), PorterDuff.Mode.SRC_IN);
                        }


                        X3FileQuota x3FileQuotaByShow = SwitchboardManager.getInstance().getX3FileInfo(s3P2PFileInfo.fileSha1);
                        if (x3FileQuotaByShow != null && x3FileQuotaByShow.removeCopy) {
                            if (holder.x3InfoDot != null) {
                                holder.x3InfoDot.setVisibility(View.INVISIBLE);
                            }
                            if (holder.x3RemoveIcon != null) {
                                holder.x3RemoveIcon.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                }

            }


            // INVISIBLE rather than GONE keeps the control's space, so the row columns stay
            // aligned across rows.
            holder.checkboxContainer.setVisibility(isItemActionable(fileItem) ? View.VISIBLE : View.INVISIBLE);


            // If the select mode is not 0, or radio selection is on, a row is checked only when it
            // sits at selectedPosition. Otherwise, a multi-select checkbox mirrors the item's own
            // selected flag.
            if (selectMode != 0) {
                if (selectedPosition == position) {
                    if (radioSelectMode) {
                        holder.radioButton.setChecked(true);
                    } else {
                        holder.checkBox.setChecked(true);
                    }
                } else {
                    if (radioSelectMode) {
                        holder.radioButton.setChecked(false);
                    } else {
                        holder.checkBox.setChecked(false);
                    }
                }
            } else {
                if (radioSelectMode) {
                    if (selectedPosition == position) {
                        if (radioSelectMode) {
                            holder.radioButton.setChecked(true);
                        } else {
                            holder.checkBox.setChecked(true);
                        }

                    } else {
                        if (radioSelectMode) {
                            holder.radioButton.setChecked(false);
                        } else {
                            holder.checkBox.setChecked(false);
                        }

                    }
                } else {
                    holder.checkBox.setChecked(fileItem.isSelected());
                }

            }


            // The radio listener clears the presenter's selection before selecting, so at most one
            // item is selected. If the item ends up selected, the previous row is redrawn and the
            // position moves; for example, picking row 5 after row 2 redraws row 2 and sets
            // selectedPosition to 5. If the item ends up unselected, the position resets to -1.
            if (radioSelectMode) {
                holder.radioButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (radioSelectMode) {
                            presenter.clearSelection();
                        }
                        presenter.selectItem(fileItem);
                        if (selectMode == 1 || radioSelectMode) {
                            if (fileItem.isSelected()) {
                                if (selectedPosition >= 0) {
                                    notifyItemChanged(selectedPosition);
                                }
                                selectedPosition = position;
                            } else {

                                selectedPosition = -1;
                            }
                        }

                    }
                });
            } else {
                // Checkbox rows leave the selection set to the presenter. selectedPosition is
                // maintained only when selectMode is 1.
                holder.checkBox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        presenter.selectItem(fileItem);
                        if (selectMode == 1) {
                            if (fileItem.isSelected()) {
                                if (selectedPosition >= 0) {
                                    notifyItemChanged(selectedPosition);
                                }
                                selectedPosition = position;
                            } else {
                                selectedPosition = -1;
                            }
                        }
                    }
                });
            }
        }

        /**
         * The layout depends on radioSelectMode, not on viewType, so every row in one adapter uses
         * the same layout.
         */
        @Override
        public FileItemViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
            FileItemViewHolder genericFileViewHolder;
            if (radioSelectMode) {
                View item = LayoutInflater
                        .from(context)
                        .inflate(R.layout.tab_item_radio_button, parent, false);

                genericFileViewHolder = new FileItemViewHolder(item);
            } else {
                View item = LayoutInflater
                        .from(context)
                        .inflate(R.layout.tab_item, parent, false);

                genericFileViewHolder = new FileItemViewHolder(item);
            }

            return genericFileViewHolder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindItem((FileItemViewHolder) holder, position);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        /**
         * Copies the entries rather than keeping the caller's list. The caller must notify the
         * adapter afterwards.
         */
        public void setItems(List items) {
            this.items.clear();
            this.items.addAll(items);
        }

    }

    /**
     * Both confirm variants and the cancel button only close the dialog. Dismissing the dialog any
     * other way only logs.
     */
    private MessageDialogFragment.DialogListener deleteDialogListener = new MessageDialogFragment.DialogListener() {


        @Override
        public void onClickConfirmButton(String dialogTag, String value) {

            DebugLog.logDebug(TAG, "DeleteDialog: onClickConfirmButton()");
            hideDialog();
        }

        @Override
        public void onClickConfirmButton(String dialogTag) {

            DebugLog.logDebug(TAG, "DeleteDialog: onClickConfirmButton()");
            hideDialog();
        }

        @Override
        public void onCancelButton(String dialogTag) {
            DebugLog.logDebug(TAG, "DeleteDialog: onCancelButton()");
            hideDialog();
        }

        @Override
        public void onCancelDialog(String dialogTag) {
            DebugLog.logDebug(TAG, "DeleteDialog: onCancelDialog()");
        }
    };

    /**
     * createDownloadDialog stores the FileItem as JSON under "dialog_tag". The confirm handler
     * therefore receives that JSON as its value and decodes the item back from it. The input-text
     * variant delegates to the single-argument one.
     */
    private MessageDialogFragment.DialogListener downloadDialogListener = new MessageDialogFragment.DialogListener() {


        @Override
        public void onClickConfirmButton(String dialogTag, String inputText) {
            onClickConfirmButton(dialogTag);
        }

        // Closes the dialog and rebuilds the item. It then reads the hash, group and batch redis
        // key from the item's metadata and starts the download on a background thread. With no
        // known hash, it only closes the dialog.
        @Override
        public void onClickConfirmButton(String value) {
            DebugLog.logDebug(TAG, "DeleteDialog: onClickConfirmButton()");
            hideDialog();

            final FileItem downloadFileItem = new Gson().fromJson(value, FileItem.class);
            if (downloadFileItem == null) {
                return;
            }


            String hashCode = "";
            String redisKey = "";
            S3P2PFileInfo s3P2PFileInfo = SwitchboardManager.getInstance().getX3FileInfoByFileNamePrefix(WalletUtils.getFileNameFromPath(downloadFileItem.getPath()));

            if (s3P2PFileInfo != null) {
                hashCode = s3P2PFileInfo.fileSha1;
                // This overwrites the fragment-wide x3GroupId. A group id containing "__private__"
                // is then sent as empty.
                x3GroupId = s3P2PFileInfo.groupId;
                if (s3P2PFileInfo.x3_batch_status != null) {
                    redisKey = s3P2PFileInfo.x3_batch_status.redis_key;
                }


            }


            if (!TextUtils.isEmpty(x3GroupId)) {
                if (x3GroupId.contains("__private__")) {
                    x3GroupId = "";
                }
            }


            DebugLog.logDebugIfEnabled(TAG, "downloadS3p2pFormData: hashCode = " + hashCode);

            DebugLog.logDebugIfEnabled(TAG, "downloadS3p2pFormData: mX3GroupId = " + x3GroupId);

            try {

                // only download when the sha1 hash is known
                if (!TextUtils.isEmpty(hashCode)) {
                    Context context = ApplicationContextHelper.getInstance().getContext();
                    if (contactShortcut != null) {
                        contactShortcut.getEmail();
                    }
                    // Final copies are needed for the anonymous Runnable. They also freeze the
                    // values at this moment, so later changes to the x3GroupId field cannot affect
                    // a download that is already running.
                    String finalGroupId = x3GroupId;
                    String finalHashCode = hashCode;
                    String finalRedisKey = redisKey;
                    BackgroundExecutor.getInstance().execute(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                ShareFileServiceManager.getInstance().downloadS3p2pFormData(WalletUtils.getFileNameFromPath(downloadFileItem.getPath()), finalGroupId, finalHashCode, finalRedisKey, new ShareFileServiceManager.DownloadCallback() {
                                    // On success, the hash entry is removed from the hash info
                                    // preferences, and the downloaded path is saved against
                                    // link_to_sha1 in the owner preferences. Then
                                    // "action_update_file_list" goes out locally and
                                    // "x3_file_list_update" goes out system-wide without the
                                    // dialog extra.
                                    @Override
                                    public void onDownloadFinish(String file_path) {

                                        DebugLog.logDebugIfEnabled(TAG, "downloadS3p2pFormData: onDownloadFinish(), file_path = " + file_path);
                                        Map<String, String> deleteMap = new HashMap<>();
                                        deleteMap.put(finalHashCode, "");

                                        Map<String, String> saveMap = new HashMap<>();
                                        saveMap.put(file_path, s3P2PFileInfo.link_to_sha1);

                                        SharedPrefManager.getInstance().deleteStringMapToSharedPreferences(deleteMap,
                                                "pref_x3_hash_file_info", "key_file_x3_hash_info_list_all");


                                        SharedPrefManager.getInstance().saveStringMapToSharedPreferences(saveMap,
                                                "pref_x3_hash_owner",
                                                "key_file_x3_hash_owner_file_path_list");

                                        hideDialog();
                                        Intent intent = new Intent("action_update_file_list");
                                        LocalBroadcastHelper.getInstance(context).sendBroadcast(intent);


                                        Intent updateX3FlieListIntent = new Intent("x3_file_list_update");

                                        context.sendBroadcast(updateX3FlieListIntent);



                                    }

                                    @Override
                                    public void onDownloadFail() {
                                        // A failed download only closes the dialog, and progress
                                        // updates are ignored.
                                        DebugLog.logError(TAG, "downloadS3p2pFormData: onDownloadFail()");
                                        hideDialog();
                                    }

                                    @Override
                                    public void onDownloadProgress(int progress) {
                                    }
                                });
                            } catch (Exception ex) {
                                DebugLog.logError(TAG, Log.getStackTraceString(ex));
                            }
                        }
                    });

                } else {
                    hideDialog();

                }

            } catch (Exception e) {
                hideDialog();
                e.printStackTrace();
            }


        }

        @Override
        public void onCancelButton(String dialogTag) {
            DebugLog.logDebug(TAG, "DeleteDialog: onCancelButton()");
            hideDialog();
        }

        @Override
        public void onCancelDialog(String dialogTag) {
            DebugLog.logDebug(TAG, "DeleteDialog: onCancelDialog()");
        }
    };

    /**
     * Returns null when context is null; otherwise it builds a dialog with OK and cancel buttons.
     * The item JSON is stored as the dialog tag so the listener can recover the item. The message
     * depends on whether the file type can be opened.
     */
    private MessageDialogFragment createDownloadDialog(Context context, FileItem fileItem) {
        DebugLog.logDebug(TAG, "getDownloadX3FileDialogFragment()");

        if (context == null) {
            DebugLog.logError(TAG, "context should not be");
            return null;
        }

        MessageDialogFragment messageDialogFragment = new MessageDialogFragment();
        messageDialogFragment.setListener(downloadDialogListener);

        Bundle args = new Bundle();
        args.putString("dialog_tag", new Gson().toJson(fileItem));
        args.putBoolean("support_description", true);
        args.putBoolean("support_cancel_button", true);
        args.putBoolean("support_loading_progress", false);
        args.putString("title_text",
                context.getString(R.string.download_file_dialog_title));
        if (fileItem.isOpenable()) {
            args.putString("description_text",
                    context.getString(R.string.download_file_dialog_message));
        } else {
            args.putString("description_text",
                    context.getString(R.string.download_unsupported_file_dialog_message));
        }

        args.putString("confirm_button_text",
                context.getString(R.string.ok));
        args.putString("cancel_button_text",
                context.getString(R.string.cancel));

        messageDialogFragment.setArguments(args);
        return messageDialogFragment;

    }


    /**
     * Builds a fresh dialog presenter bound to the activity's support fragment manager, so it
     * needs an attached activity.
     */
    private void createProgressDialog() {

        progressDialog = new LostFoundDialogPresenter();
        progressDialog.setFragmentManager(getActivity().getSupportFragmentManager());

    }


    /**
     * Holds the row views by id. Any id missing from the inflated layout leaves its field null,
     * which is why bindItem null-checks the X3 icons.
     */
    private static class FileItemViewHolder extends RecyclerView.ViewHolder {
        ImageView fileImage;
        RadioButton radioButton;
        TextView fileNameText;
        TextView fileSizeText;
        ImageView x3InfoIcon;
        ImageView x3InfoDot;
        ImageView x3RemoveIcon;
        RelativeLayout textContainer;
        RelativeLayout imageContainer;
        RelativeLayout checkboxContainer;
        CheckBox checkBox;

        public FileItemViewHolder(View v) {
            super(v);
            fileImage = v.findViewById(R.id.fileImage);
            fileNameText = v.findViewById(R.id.fileNameText);
            fileSizeText = v.findViewById(R.id.fileSizeText);
            checkboxContainer = v.findViewById(R.id.file_item_checkbox_container);
            textContainer = v.findViewById(R.id.file_item_text_container);
            imageContainer = v.findViewById(R.id.imageContainer);
            checkBox = v.findViewById(R.id.file_item_checkbox);
            radioButton = v.findViewById(R.id.file_item_radio_button);
            x3InfoIcon = v.findViewById(R.id.x3_file_info);
            x3InfoDot = v.findViewById(R.id.x3_image_info_dot);
            x3RemoveIcon = v.findViewById(R.id.x3_image_info_remove);

        }
    }

}
