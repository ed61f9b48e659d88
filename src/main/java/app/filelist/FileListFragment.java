/*
 * Shows the files of one folder in a RecyclerView and runs the action-bar commands for them: add
 * files through a chooser, open a file-mode screen, or start a decrypt-and-share flow. A presenter
 * created in newInstance loads the files and calls back into onFilesLoaded, updatePath and
 * onFileSelected, while this fragment forwards clicks, selection and lifecycle events to it. The
 * mode field (0 browse, 1 or 2 selection) decides whether rows show a check control.
 * setActionBarView must be called before onViewCreated, which binds the views, builds the adapter,
 * loads the files and applies the mode. onCreate registers with SwitchboardManager and onDestroy
 * unregisters.
 */
package app.filelist;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.drive.DriveShareHelper;
import app.secretfile.SecretFileActionListener;
import callback.DecryptCallback;
import app.filechooser.FileChooser;
import app.keyserver.PermissionHelper;
import app.listener.FileFragmentListener;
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
import bramevio.trueme.model.SharedPrefManager;
import bramevio.trueme.model.SwitchboardManager;
import bramevio.trueme.model.listeners.OnImportFileCallback;
import bramevio.trueme.newfile.FileModeActivity;
import bramevio.trueme.ui.widget.BaseFragment;
import com.fiziico.r2.R;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.gson.Gson;
import crypto.FileCryptoManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Besides its own lifecycle methods, the fragment receives presenter and sync callbacks through
 * the overridden listener methods below, so the presenter never touches the views directly.
 */
public class FileListFragment extends BaseFragment implements DriveSyncListener,GoogleApiClient.ConnectionCallbacks,GoogleApiClient.OnConnectionFailedListener{
    private static final String TAG = DebugLog.getTagPrefix() + "FileListFragment";
    /**
     * Created in onCreate, so it is null before then; onActivityResult checks this before handing
     * it a result.
     */
    private FileChooser filePicker;
    /**
     * Only 0, 1 and 2 are meaningful: isSelectionMode treats 1 and 2 as selection and anything
     * else as browsing. onViewCreated can store an out-of-range value from the arguments, because
     * it bypasses setMode's range check.
     */
    private int mode = 0;
    /**
     * Read from the arguments in onViewCreated. A non-zero value makes the adapter draw the
     * checked mark from selectedPosition instead of from the item, and 1 also makes check-box taps
     * record that position.
     */
    private int selectMode = 0;
    private FileFragmentListener fileFragmentListener;
    /**
     * Set only through setPresenter, which newInstance calls. A fragment built any other way has
     * no presenter, and onViewCreated then stops before loading files.
     */
    private FileListView presenter;
    /**
     * Found in the action-bar view, so it stays null when no action-bar view was set; updatePath
     * then does nothing.
     */
    private TextView pathText;
    private TextView hintText;
    private ImageView hintImage;
    private RecyclerView recyclerView;
    private FileItemAdapter adapter;
    private View actionbarView;
    /**
     * When true, rows use the radio-button layout and all selection goes through radioButton; when
     * false, it goes through checkBox. The adapter reads it both when creating holders and when
     * binding them.
     */
    private boolean multiSelect = false;
    /**
     * Set to this in onCreate and passed to the file chooser, so that the chooser's result comes
     * back to this fragment's onActivityResult.
     */
    private Fragment fragment;

    /**
     * The fragment itself is passed to the presenter as its view, so the presenter's callbacks
     * land on the overridden methods of this same instance.
     */
    public static FileListFragment newInstance(Context context, String path) {
        FileListFragment fragment = new FileListFragment();
        fragment.setPresenter(new FileListPresenter(context, fragment,path));
        return fragment;
    }

    public FileListView getPresenter() {
        return presenter;
    }

    /**
     * Redraws every row, because the check state and visibility of each row are recomputed in
     * bindFileItem.
     */
    @Override
    public void onFileSelected(boolean fileSelected) {
        DebugLog.logDebugFormat(TAG, "onFileSelected: fileSelected = %b", fileSelected);
        if (fileFragmentListener != null) {
            fileFragmentListener.onFileSelected(fileSelected);
        }
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onOneFileSelected(boolean oneSelected) {
        DebugLog.logDebugFormat(TAG, "onOneFileSelected(): oneSelected = %b", oneSelected);

    }

    /**
     * Example: "" or "/" hides the path label, while "/docs" shows it. The text is set even when
     * the label ends up hidden.
     */
    @Override
    public void updatePath(String path) {
        if (pathText == null) {
            return;
        }
        DebugLog.logDebugFormatIfEnabled(TAG, "updateText(): path = %s", path);
        pathText.setText(path);
        boolean isRoot = TextUtils.isEmpty(path) || TextUtils.equals(path, "/");
        pathText.setVisibility(isRoot ? View.GONE : View.VISIBLE);
    }

    /**
     * Fails fast on null because bindActionbarViews needs this view to find the path label and the
     * three action buttons.
     */
    public void setActionBarView(View actionbarView) {
        DebugLog.logDebug(TAG, "setActionbarView()");
        if (actionbarView == null) {
            DebugLog.logError(TAG, "actionbarView should not be null");
            throw new RuntimeException("actionbarView should not be null");
        }
        this.actionbarView = actionbarView;
    }

    @Override
    public void onConnectionUnresolvable(ConnectionResult result) {
        // Shows the Play services error dialog for the result's code on the host activity, using
        // request code 0.
        GooglePlayServicesUtil.getErrorDialog(result.getErrorCode(), getActivity(), 0).show();
    }

    @Override
    public void onConnectionResolved(ConnectionResult result) {
        // Starting a resolution needs a live activity, so a detached or finishing fragment only
        // logs and returns.
        Activity activity = getActivity();
        if (activity == null || activity.isFinishing()) {
            DebugLog.logWarn(TAG, "showGoogleUserDialog(): activity is null or finishing");
            return;
        }
        try {
            // Starts the resolution from the activity with request code 500. A send failure is
            // only printed.
            result.startResolutionForResult(getActivity(), 500);
        } catch (IntentSender.SendIntentException e) {
            e.printStackTrace();
        }
    }

    /**
     * All three buttons share actionClickListener, which tells them apart by view id.
     */
    private void bindActionbarViews() {
        if (actionbarView == null) {
            DebugLog.logWarn(TAG, "actionbar view is null");
            return;
        }
        pathText = (TextView)actionbarView.findViewById(R.id.file_list_path);

        actionbarView.findViewById(R.id.add_img).setOnClickListener(actionClickListener);
        actionbarView.findViewById(R.id.delete_file_img).setOnClickListener(actionClickListener);
        actionbarView.findViewById(R.id.button_decrypt_share).setOnClickListener(actionClickListener);
    }

    /**
     * Every action first checks for a live activity and a calling state of 0, so no action starts
     * while another calling state is active.
     */
    private View.OnClickListener actionClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final Activity activity = getActivity();
            if (activity == null || activity.isFinishing()) {
                DebugLog.logWarn(TAG, "onClick: activity is null or finishing");
                return;
            }
            SwitchboardManager manager = SwitchboardManager.getInstance(activity);
            int currentState = manager.getCallingState();
            // 0 is the idle calling state
            if (currentState != 0) {
                DebugLog.logWarn(TAG, "onClick: Only click in the idle mode.");
                return;
            }

            int id = v.getId();
            if (id == R.id.add_img) {
                DebugLog.logDebug(TAG, "onClick: add icon");
                // Request code 1104 ties this to onRequestPermissionsResult. On success the
                // chooser opens right away; on failure the permissions are requested again, and
                // the result handler opens the chooser if everything is then granted.
                PermissionHelper.getInstance().requestGroupPermission(getActivity(), Constants.READ_WRITE_PERMISSIONS_LIST, 1104,
                        new Callback.NormalCallback() {
                            @Override
                            public void onSucceeded() {
                                SharedPrefManager prefManager = SharedPrefManager.getInstance(getContext());
                                Profile profile = prefManager.loadUserProfile();

                                String licensePolaris = profile == null ? "" : profile.getLicenses().polaris;
                                licensePolaris.isEmpty();
                                // Limits the chooser to document MIME types. onActivityResult
                                // hands only request code 1003 to the chooser.
                                filePicker.showFileChooserFromFragment(fragment, getString(R.string.picker_choose_document_files),FileChooser.getDocumentMimeTypes());

                            }

                            @Override
                            public void onFail() {
                                PermissionHelper.getInstance().requestPermissions(getActivity(), Constants.READ_WRITE_PERMISSIONS_LIST, 1104);
                            }
                        });
            } else if (id == R.id.delete_file_img) {
                DebugLog.logDebug(TAG, "onClick: delete file icon");
                // Request code 1105 links this request to the matching case in
                // onRequestPermissionsResult.
                PermissionHelper.getInstance().requestGroupPermission(getActivity(), Constants.READ_WRITE_PERMISSIONS_LIST, 1105,
                        new Callback.NormalCallback() {
                            @Override
                            public void onSucceeded() {
                                Intent intent = new Intent(FileListFragment.this.getActivity(), FileModeActivity.class);
                                // The two tab checks run in order, so if both were true the X3
                                // value 24 would overwrite 11. If neither is true, no mode extra
                                // is added.
                                if (FileFragment.isDocumentTabSelected()) {
                                    intent.putExtra("extra_file_mode", 11);
                                }

                                if (FileFragment.isX3TabSelected()) {
                                    intent.putExtra("extra_file_mode", 24);
                                }
                                startActivity(intent);
                            }

                            @Override
                            public void onFail() {
                                PermissionHelper.getInstance().requestPermissions(getActivity(), Constants.READ_WRITE_PERMISSIONS_LIST, 1105);

                            }
                        });
            } else if (id == R.id.button_decrypt_share) {
                DebugLog.logDebug(TAG, "onClick: button_decrypt_share");
                // This action asks for no storage permission and builds its intent from the
                // application context rather than from the activity.
                Context context = ApplicationContextHelper.getInstance().getContext();
                Intent intent = new Intent(context, FileModeActivity.class);
                intent.putExtra("extra_file_mode", 21);
                intent.putExtra("extra_file_dialog_tag", 31);
                intent.putExtra("extra_x3_mode", true);
                startActivity(intent);
            }
        }
    };

    /**
     * Each callback only logs the path, except the Drive one, which decrypts the file and then
     * shares the decrypted copy.
     */
    private SecretFileActionListener secretFileListener = new SecretFileActionListener() {
        @Override
        public void onTransmitInSecretFileClick(String name, String path) {
            DebugLog.logVerbose(TAG, "onTransmitInSecretFileClick, path = " + path);
        }

        @Override
        public void onDecryptToGoogleDriveClick(String name, final String path) {
            DebugLog.logVerbose(TAG, "onDecryptToGoogleDriveClick, path = " + path);
            FileCryptoManager.getInstance().decryptFile(path, new DecryptCallback() {
                @Override
                public void onDecrypted(byte[] data) {

                }

                @Override
                public void onFailed(int code, String message) {

                }

                @Override
                public void onDecrypted(final String decryptedPath) {
                    DebugLog.logVerbose(TAG, "onDecryptToGoogleDriveClick: onDecrypted(), path = " + decryptedPath);
                    // Runs prepare and then shareFile off the calling thread, always in that
                    // order. Both the decrypted copy's path and the original encrypted path are
                    // passed to the share.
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

    public void setOnFileFragmentListener(FileFragmentListener fileFragmentListener) {
        DebugLog.logDebug(TAG, "setOnFileFragmentListener()");
        this.fileFragmentListener = fileFragmentListener;
    }

    /**
     * The hint views and the list are never visible together. The hint views must already be bound
     * by onViewCreated, since they are used without null checks.
     */
    public void setEmptyHintVisible(boolean isEmpty) {
        if (isEmpty) {
            hintText.setVisibility(View.VISIBLE);
            hintImage.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);

        }else {
            hintText.setVisibility(View.GONE);
            hintImage.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Does nothing until onViewCreated has built the adapter, and ignores a null list. An empty
     * list still replaces the contents and shows the hint.
     */
    @Override
    public void onFilesLoaded(List files) {
        if (adapter == null) {
            DebugLog.logWarn(TAG, "updateUIMode: FileItemAdapter is null");
            return;
        }
        if (files == null) {
            DebugLog.logWarn(TAG, "updateUIMode: fileItemList is null");
            return;
        }

        DebugLog.logInfo(TAG, "displayFolderContents: size= " + files.size());
        // The raw list is copied into the adapter's own list, so later changes to the caller's
        // list do not show until the next load.
        adapter.setItems(files);
        adapter.notifyDataSetChanged();
        setEmptyHintVisible(files.isEmpty());
    }

    /**
     * A full redraw is enough because bindFileItem reads the mode through isSelectionMode each
     * time it binds a row. Any other mode value leaves the list as it is.
     */
    private void updateUIMode() {
        if (adapter == null) {
            DebugLog.logWarn(TAG, "updateUIMode: FileItemAdapter is null");
            return;
        }

        RecyclerView.Adapter adapter = this.adapter;
        switch (mode) {
            case 0:
            case 1:
            case 2:
                adapter.notifyDataSetChanged();
                break;

            default:
                break;
        }
    }

    /**
     * Any value other than 0, 1 or 2 is ignored entirely, with no state change and no player
     * release. A valid value stores the mode, releases the presenter's player and then redraws the
     * rows.
     */
    public void setMode(int mode) {
        DebugLog.logDebugFormat(TAG, "setMode(): mode = %d", mode);
        switch (mode) {
            case 0:
            case 1:
            case 2:
                this.mode = mode;
                presenter.releasePlayer();
                updateUIMode();
                break;

            default:
                break;
        }
    }

    public void setPresenter(FileListView presenter) {
        this.presenter = presenter;
    }

    private boolean isSelectionMode() {
        switch (mode) {
            case 1:
            case 2:
                return true;

            case 0:
            default:
                return false;
        }
    }

    /**
     * Only request code 1003 is handled here; every other code goes to the superclass. The chooser
     * parses the result first, and a failed parse ends the method silently.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        DebugLog.logDebugFormat(TAG, "onActivityResult: requestCode = %d, resultCode = %d", requestCode, resultCode);
        if (requestCode != 1003) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }

        if (filePicker == null || presenter == null) {
            return;
        }

        boolean success = filePicker.onActivityResult(fragment.getActivity(), requestCode, resultCode, data);
        if (!success) {
            return;
        }

        List<String> imagePaths = filePicker.getSelectedFilePaths();
        // A null or empty selection shows a toast on the UI thread instead of importing anything.
        if (imagePaths == null || imagePaths.size() <= 0) {
            DebugLog.logWarn(TAG, "selected files is empty");

            if (getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showToastFromResource(R.string.file_no_exist);
                    }
                });
            }
            return;
        }
        DebugLog.logWarnFormat(TAG, "selected files: count = %d", imagePaths.size());
        FabricEvents.importDocEvent();
        // The import gets the selected paths and an empty string. Size errors come back per file
        // or as a total count, and are shown as toasts through runOnUiThread so they work whatever
        // thread the presenter calls back on. onEncryptedFile takes no action.
        presenter.importFiles(imagePaths, "", new OnImportFileCallback() {
            @Override
            public void onEncryptedFile(String imagePath) {

            }

            @Override
            public void onFileOverSize(String fileName) {
                DebugLog.logDebug(TAG, "onActivityResult() onFileOverSize");
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showToast(getString(R.string.import_over_size_file, fileName));
                        }
                    });
                }
            }

            @Override
            public void onTotalOverSize(int fileCount) {
                DebugLog.logDebug(TAG, "onActivityResult() onTotalOverSize: " + fileCount);
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showToast(getString(R.string.import_amount_over_size, fileCount));
                        }
                    });
                }
            }
        });
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        DebugLog.logInfo(TAG, "onConnected");

    }

    @Override
    public void onConnectionSuspended(int i) {
        DebugLog.logInfo(TAG, "onConnectionSuspended: return int = " + i );
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        DebugLog.logInfo(TAG, "onConnectionFailed");
    }

    /**
     * The fragment stores itself in fragment before anything can open the chooser. The Switchboard
     * registration here is paired with the unregistration in onDestroy.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        DebugLog.logInfo(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        fragment = this;

        filePicker = new FileChooser();
        SwitchboardManager.getInstance(getActivity()).registerOnSwitchboardListener(this);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflates without attaching, because the fragment manager adds the returned view to the
        // container.
        return inflater.inflate(R.layout.file_list_fragment, container, false);
    }

    @Override
    public void onDestroy() {
        DebugLog.logInfo(TAG, "onDestroy");
        super.onDestroy();
        // Unregisters after super.onDestroy, looking up the manager again through getActivity as
        // onCreate did.
        SwitchboardManager.getInstance(getActivity()).unregisterOnSwitchboardListener(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The presenter is released with the view but the field keeps the object.
        if (presenter != null) {
            presenter.destroy();
        }
        DebugLog.logInfo(TAG, "onDestroyView");
    }


    @Override
    public void onNotifyWebPortal() {
        // A detached fragment skips the refresh. Otherwise the refresh is posted to the UI thread,
        // since this notification can arrive on another thread.
        if (getActivity() == null) {
            return;
        }
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                presenter.refreshList();
            }
        });
    }

    @Override
    public void onPause() {
        // Closes any open presenter dialog before the fragment leaves the foreground.
        presenter.dismissDialog();
        super.onPause();
    }

    /**
     * Instead of reading grantResults, each requested permission is checked again against the
     * application context, and the ones still missing are collected. With none missing, the
     * original action runs again; with any missing, app settings open and the activity finishes.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        DebugLog.logDebugFormat(TAG, "requestCode = %d", requestCode);
        Context ac = ApplicationContextHelper.getInstance().getContext();
        final Activity activity = getActivity();
        List<String> permissionArrays = Collections.synchronizedList(new ArrayList<>());

        for (String permission : permissions) {
            int permissionState = ContextCompat.checkSelfPermission(ac,permission);
            if (permissionState != PackageManager.PERMISSION_GRANTED) {
                permissionArrays.add(permission);
            }
        }

        switch (requestCode) {
            case 1104:
                if (permissionArrays.size() == 0) {
                    DebugLog.logDebug(TAG, "No any permission need grant");

                    SharedPrefManager prefManager = SharedPrefManager.getInstance(getContext());
                    Profile profile = prefManager.loadUserProfile();

                    String licensePolaris = profile == null ? "" : profile.getLicenses().polaris;
                    licensePolaris.isEmpty();
                    // Repeats the add-button success path, opening the same document chooser.
                    filePicker.showFileChooserFromFragment(fragment, getString(R.string.picker_choose_document_files),FileChooser.getDocumentMimeTypes());

                }else {
                    DebugLog.logWarnFormat(TAG, "some permissions need grant. count = %d", permissionArrays.size());
                    // App settings open even if the activity is already gone; only the finish call
                    // is skipped in that case.
                    openAppSettings();
                    if (activity == null || activity.isFinishing()) {
                        DebugLog.logError(TAG, "onRequestPermissionsResult: activity is null or finishing");
                        return;
                    }
                    getActivity().finish();
                }
                break;
            case 1105:
                if (permissionArrays.size() == 0) {
                    DebugLog.logDebug(TAG, "No any permission need grant");
                    Intent intent = new Intent(FileListFragment.this.getActivity(), FileModeActivity.class);
                    // Unlike the click path, this always uses mode 11, whichever tab is selected.
                    intent.putExtra("extra_file_mode", 11);
                    startActivity(intent);
                }else {
                    DebugLog.logWarnFormat(TAG, "some permissions need grant. count = %d", permissionArrays.size());
                    openAppSettings();
                    if (activity == null || activity.isFinishing()) {
                        DebugLog.logError(TAG, "onRequestPermissionsResult: activity is null or finishing");
                        return;
                    }
                    getActivity().finish();
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    @Override
    public void onResume() {
        DebugLog.logInfo(TAG, "onResume()");
        super.onResume();
        // Paired with the unregistering in onPause.
        presenter.onRegisterReceiver();
        View v = getView();
        if (v != null) {
            // The root view must be focusable in touch mode and hold focus, or it would never get
            // the back key.
            v.setFocusableInTouchMode(true);
            v.requestFocus();
            v.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // Back presses are always consumed on ACTION_DOWN. In edit mode nothing
                    // further happens here; outside it, the fragment back stack is popped if it
                    // has entries, otherwise the activity finishes. Other keys and the back
                    // ACTION_UP return false.
                    if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
                        DebugLog.logInfo(TAG, "onKey KEYCODE_BACK: ACTION_DOWN");
                        if (!presenter.isEditMode()) {
                            if(getFragmentManager().getBackStackEntryCount() != 0){
                                getFragmentManager().popBackStack();
                            }else {
                                Activity activity = getActivity();
                                if (activity != null && !activity.isFinishing()) {
                                    getActivity().finish();
                                }else {
                                    DebugLog.logError(TAG, "onResume: activity is null or finishing");
                                }
                            }
                        }
                        return true;
                    }
                    return false;
                }
            });
        }

        // Each resume starts with no selection.
        presenter.clearSelection();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Bundle arguments = getArguments();
        if (arguments != null) {
            // Mode and selectMode are read before the views are bound and before setMode runs at
            // the end of this method.
            mode = arguments.getInt("extra_file_mode", 0);
            selectMode = arguments.getInt("extra_file_select_mode", 0);
            DebugLog.logDebugFormat(TAG, "onViewCreated: mMode = %d", mode);
        }
        // Finds the path label and wires the action buttons, which works only if setActionBarView
        // has already been called.
        bindActionbarViews();
        hintText = (TextView)view.findViewById(R.id.file_list_hint);

        hintImage = (ImageView)view.findViewById(R.id.file_list_hint_img);
        recyclerView = (RecyclerView)view.findViewById(R.id.file_list_recycler_view);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        // The adapter is created here, so onFilesLoaded and updateUIMode do nothing before this
        // point.
        adapter = new FileItemAdapter(getActivity());
        recyclerView.setAdapter(adapter);
        if (presenter == null) {
            presenter = getPresenter();
        }
        if (presenter == null) {
            return;
        }
        // Starts loading with 1 and an empty string, then applies the mode, which for 0 to 2 also
        // redraws the rows.
        presenter.loadFiles(1,"");
        setMode(mode);
    }


    /**
     * Holds its own copy of the items. selectedPosition tracks the one checked row when single
     * selection is in use.
     */
    private class FileItemAdapter extends RecyclerView.Adapter {

        private List<FileItem> fileItems;
        private Context context;
        // position of the single checked item, -1 when none
        private int selectedPosition = -1;

        public FileItemAdapter(Context c){
            context = c;
            fileItems =  new ArrayList<FileItem>();
        }

        @NonNull
        @Override
        public FileItemViewHolder onCreateViewHolder( @NonNull ViewGroup parent, int viewType) {
            // The layout is chosen when a holder is created, so holders that already exist keep
            // their layout if multiSelect changes. viewType is not used.
            if (multiSelect) {
                View v = LayoutInflater.from(context).inflate(R.layout.tab_item_radio_button, parent, false);
                return new FileItemViewHolder(v);
            }else {
                View v = LayoutInflater.from(context).inflate(R.layout.tab_item, parent, false);
                return new FileItemViewHolder(v);
            }

        }

        /**
         * Only replaces the data; the caller must notify, as onFilesLoaded does.
         */
        public void setItems(List<FileItem> storageItems) {
            fileItems.clear();
            fileItems.addAll(storageItems);
        }

        @Override
        public int getItemCount() {
            return fileItems.size();
        }


        public void bindFileItem(@NonNull FileItemViewHolder holder, final int position) {
            final FileItem item = fileItems.get(position);
            DebugLog.logInfo(TAG, "onBindViewHolder: " + position);
            // Type 2 items get a fixed logo first; the presenter then binds the rest, which may
            // replace it.
            if (item.getType() == 2) {
                holder.thumbnail.setImageResource(R.drawable.ixf_logo_large);
                presenter.bindViewHolder(holder, item, position);
            }else {
                holder.thumbnail.setImageResource(item.getThumbnailResource());
            }

            holder.nameText.setText(WalletUtils.getX3FileName(item.getDisplayName()));

            // The icon is hidden when this lookup fails, but the second lookup below can show it
            // again. So the icon is visible when either lookup finds data.
            S3P2PFileInfo s3P2PFileInfo = SwitchboardManager.getInstance().getX3FileInfoByFileNamePrefix(WalletUtils.getFileName(item.getPath()));
            if (s3P2PFileInfo != null) {
                holder.x3Icon.setVisibility(View.VISIBLE);
                holder.x3Icon.setColorFilter(context.getResources().getColor(R.color.red), android.graphics.PorterDuff.Mode.SRC_IN);
                DebugLog.logInfo(TAG, "onBindViewHolder: s3P2PFileInfo = " + new Gson().toJson(s3P2PFileInfo));
            }else {
                holder.x3Icon.setVisibility(View.GONE);
            }

            String reposPeerParentLink = SwitchboardManager.getInstance().getX3FileOwnerLinkToParentHash(item.getPath());
            // Looks up by the path's file name first, then by the owner link hash of the full
            // path.
            X3FileQuota x3FileQuota = SwitchboardManager.getInstance().getX3FileInfoByPath(WalletUtils.getFileName(item.getPath()));
            if (x3FileQuota == null)
                x3FileQuota = SwitchboardManager.getInstance().getX3FileInfo(reposPeerParentLink);

            if (x3FileQuota != null) {
                holder.x3Icon.setVisibility(View.VISIBLE);
                holder.x3Icon.setColorFilter(context.getResources().getColor(R.color.red), android.graphics.PorterDuff.Mode.SRC_IN);
                DebugLog.logInfo(TAG, "onBindViewHolder: x3FileQuota = " + new Gson().toJson(x3FileQuota));
            }

            // Directories show "--" instead of a size.
            if(!item.isDirectory()){
                holder.sizeText.setText(item.getSizeText());
            }else {
                holder.sizeText.setText("--");
            }

            // Captures item and position at bind time. A full redraw rebinds every row, which
            // refreshes both.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Type 0 items always go to openItem, even in selection mode, so they can
                    // never be checked by tapping the row.
                    if (item.getType() == 0) {
                        presenter.openItem(item, position, getActivity().getClass().getSimpleName());
                    } else {
                        // In selection mode a row tap is routed through performClick on the row's
                        // check control, so it runs the same listener as tapping that control
                        // directly.
                        if (isSelectionMode()) {
                            if (multiSelect) {
                                holder.radioButton.performClick();
                            }else {
                                holder.checkBox.performClick();
                            }
                        } else {
                            presenter.openItem(item, position, getActivity().getClass().getSimpleName());
                        }
                    }
                }
            });

            // The container forwards taps to the visible control so that the whole area toggles
            // selection.
            holder.checkboxContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (multiSelect) {
                        holder.radioButton.performClick();
                    }else {
                        holder.checkBox.performClick();
                    }
                }
            });
            // The check area shows only in modes 1 and 2.
            if (isSelectionMode()) {
                holder.checkboxContainer.setVisibility(View.VISIBLE);
            } else {
                holder.checkboxContainer.setVisibility(View.GONE);
            }

            // Holders are reused, so every branch sets the checked state explicitly. With
            // selectMode non-zero, or with multiSelect, only the row at selectedPosition is
            // checked; otherwise the box mirrors item.isSelected().
            if (selectMode != 0) {
                if (selectedPosition == position) {
                    if (multiSelect) {
                        holder.radioButton.setChecked(true);
                    }else {
                        holder.checkBox.setChecked(true);
                    }
                }
                else {
                    if (multiSelect) {
                        holder.radioButton.setChecked(false);
                    }else {
                        holder.checkBox.setChecked(false);
                    }

                }

            }else {
                if (multiSelect) {
                    if (selectedPosition == position) {
                        if (multiSelect) {
                            holder.radioButton.setChecked(true);
                        }else {
                            holder.checkBox.setChecked(true);
                        }
                    }
                    else {
                        if (multiSelect) {
                            holder.radioButton.setChecked(false);
                        }else {
                            holder.checkBox.setChecked(false);
                        }

                    }

                }else {
                    holder.checkBox.setChecked(item.isSelected());
                }

            }
            if (multiSelect) {
                // Releases the player, then lets the presenter toggle the item.
                holder.radioButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (multiSelect) {
                            presenter.releasePlayer();
                        }
                        presenter.selectItem(item);

                        // Example: with selectedPosition 2, selecting row 5 redraws row 2 so its
                        // mark clears, then sets selectedPosition to 5. Deselecting resets it to
                        // -1.
                        if (selectMode == 1 || multiSelect) {
                            if (item.isSelected()) {
                                if (selectedPosition >= 0) {
                                    notifyItemChanged(selectedPosition);
                                }
                                selectedPosition = position;
                            }else {
                                selectedPosition = -1;
                            }

                        }

                    }
                });
            }else {
                holder.checkBox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // selectedPosition is updated only when selectMode is 1; for other values
                        // only the presenter's selection changes.
                        presenter.selectItem(item);

                        if (selectMode == 1) {
                            if (item.isSelected()) {
                                if (selectedPosition >= 0) {
                                    notifyItemChanged(selectedPosition);
                                }
                                selectedPosition = position;
                            }else {
                                selectedPosition = -1;
                            }

                        }
                    }
                });
            }

        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            // Every holder comes from onCreateViewHolder, so this cast always holds.
            bindFileItem((FileItemViewHolder) holder, position);
        }
    }

    /**
     * Finds each child view once when the holder is created, so binding does no view lookups.
     */
    private static class FileItemViewHolder extends RecyclerView.ViewHolder {
        ImageView thumbnail;
        TextView nameText;
        TextView sizeText;
        ImageView x3Icon;
        RelativeLayout checkboxContainer;
        CheckBox checkBox;
        RadioButton radioButton;

        public FileItemViewHolder(View v) {
            super(v);
            thumbnail = (ImageView)v.findViewById(R.id.fileImage);
            nameText = (TextView)v.findViewById(R.id.fileNameText);
            sizeText = (TextView)v.findViewById(R.id.fileSizeText);
            x3Icon = (ImageView) v.findViewById(R.id.file_item_x3);
            checkboxContainer = (RelativeLayout)v.findViewById(R.id.file_item_checkbox_container);
            checkBox = (CheckBox)v.findViewById(R.id.file_item_checkbox);
            radioButton = (RadioButton)v.findViewById(R.id.file_item_radio_button);
        }
    }

}
