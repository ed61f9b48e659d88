/*
 * Shows a folder's files as a three-column staggered grid and sends the action bar's buttons to
 * the import, delete, camera and scan screens, after checking storage and camera permissions. A
 * FileListView controller is set through newInstance or setController and is asked to load files.
 * onFilesLoaded takes a file list, fetches quota info for files that have an owner hash, stores
 * it, and rebinds FileItemAdapter, which badges rows that have such info. Imports come in through
 * the media chooser's activity result (1003) or the document picker's onFileOpened, and both pass
 * the chosen paths to controller.importFiles. setActionBarView must be called before the view
 * exists, and one ExoPlayer is built and attached to the controller.
 */
package app.filelist;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import app.contact.actions.ContactPairListener;
import callback.DecryptCallback;
import app.filechooser.FileChooser;
import app.files.FileManager;
import app.keyserver.PermissionHelper;
import app.keyserver.SafHelper;
import app.listener.FileFragmentListener;
import app.util.BackgroundExecutor;
import app.util.DebugLog;
import app.util.FabricEvents;
import app.util.WalletUtils;

import bramevio.trueme.cloud.ruby.Callback;
import bramevio.trueme.cloud.ruby.RubyCloudApi;
import bramevio.trueme.cloud.ruby.model.RestfulError;
import bramevio.trueme.cloud.ruby.model.d2.s3p2p.GetFileInfoResp;
import bramevio.trueme.cloud.ruby.model.d2.s3p2p.S3P2PFileInfo;
import bramevio.trueme.cloud.ruby.model.d2.s3p2p.X3FileQuota;
import bramevio.trueme.model.ApplicationContextHelper;
import bramevio.trueme.model.Constants;
import bramevio.trueme.model.SharedPrefManager;
import bramevio.trueme.model.SwitchboardManager;
import bramevio.trueme.model.listeners.OnImportFileCallback;
import bramevio.trueme.newfile.FileModeActivity;
import bramevio.trueme.ui.contact.CameraActivity;
import bramevio.trueme.ui.widget.BaseFragment;

import com.fiziico.r2.R;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.trackselection.AdaptiveVideoTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.ui.SimpleExoPlayerView;
import com.google.android.exoplayer2.upstream.DefaultAllocator;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.gson.Gson;

import crypto.FileCryptoManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Shows the files of a folder in a grid.
 */

public class FileGridFragment extends BaseFragment implements SafHelper.ResultListener, DriveSyncListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    private static final String TAG = DebugLog.getTagPrefix() + "FileGridFragment";

    /**
     * Modes come from the "extra_file_mode" argument. Mode 0 shows no checkboxes. Modes 1 and 2
     * both count as multi-select in isMultiSelectMode, so both show checkboxes and send row taps
     * to the checkbox.
     */
    private static final int MODE_BROWSE = 0;

    private static final int MODE_MULTI_SELECT = 1;

    private static final int MODE_SELECT = 2;

    /**
     * Values of the "extra_file_select_mode" argument. With 0, each row's checkbox mirrors its
     * item's selected flag. With any other value, only the row at selectedPosition is checked, and
     * SELECT_MODE_SINGLE (1) also moves that position on each checkbox tap.
     */
    private static final int SELECT_MODE_SINGLE = 1;

    private static final int SELECT_MODE_DEFAULT = 0;
    /**
     * The fragment listener
     */
    private FileFragmentListener fileFragmentListener;
    /**
     * Media file picker
     */
    private FileChooser mediaPicker;
    /**
     * The SAF helper for file importing
     */
    private SafHelper documentPicker;
    /**
     * The controller
     */
    private FileListView controller;

    /**
     * Set to this in onCreate. It is the host fragment for the media chooser and supplies the
     * activity used to read its results.
     */
    private Fragment fragment;
    /**
     * The view adapter
     */
    private FileItemAdapter fileAdapter;
    /**
     * The current mode (browse, select or multi-select)
     */
    private int mode = MODE_BROWSE;
    /**
     * The select mode for single or multiple
     */
    private int selectMode = SELECT_MODE_DEFAULT;
    /**
     * The main views
     */
    private TextView hintText;
    private ImageView hintImage;
    private RecyclerView recyclerView;

    /**
     * Supplied by setActionBarView before the view is created. If it is still null,
     * initActionbarViews leaves pathText null and updatePath then does nothing.
     */
    private View actionbarView;
    private TextView pathText;
    /**
     * The exoplayer
     */
    private SimpleExoPlayerView playerView;
    /**
     * Built by initPlayer only while null and released in onDestroyView. The controller receives
     * it through attachPlayer, and setMode calls controller.releasePlayer on every valid mode
     * change.
     */
    private SimpleExoPlayer player;

    public FileGridFragment() {

    }

    /**
     * Wires the path label and the four buttons. All buttons share actionClickListener, which
     * tells them apart by view id.
     */
    private void initActionbarViews() {
        if (actionbarView == null) {
            DebugLog.logWarn(TAG, "actionbar view is null");
            return;
        }

        pathText = (TextView) actionbarView.findViewById(R.id.file_list_path);

        actionbarView.findViewById(R.id.add_img).setOnClickListener(actionClickListener);

        actionbarView.findViewById(R.id.delete_file_img).setOnClickListener(actionClickListener);

        actionbarView.findViewById(R.id.camera_img).setOnClickListener(actionClickListener);

        actionbarView.findViewById(R.id.button_decrypt_share).setOnClickListener(actionClickListener);
    }

    /**
     * The bandwidth meter feeds adaptive video track selection, so the selector can choose tracks
     * by measured bandwidth. The player is bound to playerView, so onViewCreated must look that
     * view up before calling this.
     */
    private void initPlayer() {
        Log.i(TAG, "initPlayer");
        DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
        AdaptiveVideoTrackSelection.Factory videoTrackSelectionFactory = new AdaptiveVideoTrackSelection.Factory(bandwidthMeter);
        DefaultTrackSelector trackSelector = new DefaultTrackSelector(videoTrackSelectionFactory);
        // The allocator hands out 64 * 1024 = 65536-byte segments. The served ExoPlayer refuses a
        // max buffer (100 * 40 ms) below the min buffer (50 * 300 ms), so its default buffer
        // durations stand.
        DefaultLoadControl loadControl = new DefaultLoadControl.Builder().setAllocator(new DefaultAllocator(true, 64 * 1024)).build();
        player = ExoPlayerFactory.newSimpleInstance(getActivity(), trackSelector, loadControl);
        playerView.setPlayer(player);
    }

    /**
     * Every button is ignored unless the activity is alive and the switchboard's calling state is
     * 0. Add and delete first ask for manage-storage access. If that fails, they fall back to a
     * group permission request with codes 1104 and 1105, and onRequestPermissionsResult handles
     * the outcome.
     */
    private View.OnClickListener actionClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            Activity activity = getActivity();
            if (activity != null && !activity.isFinishing()) {
                if (SwitchboardManager.getInstance(activity).getCallingState() != 0) {
                    DebugLog.logWarn(TAG, "onClick: Only click in the idle mode.");
                    return;
                }
            } else {
                DebugLog.logWarn(TAG, "onClick: activity is null or finishing");
                return;
            }

            switch (v.getId()) {
                case R.id.add_img:
                    DebugLog.logDebug(TAG, "onClick: add icon");

                    PermissionHelper.getInstance().requestManageExternalStoragePermission(getActivity(), Constants.READ_WRITE_PERMISSIONS_LIST, 1104, new Callback.NormalCallback() {
                        @Override
                        public void onFail() {
                            PermissionHelper.getInstance().requestGroupPermission(getActivity(), Constants.READ_WRITE_PERMISSIONS_LIST, 1104);
                        }

                        @Override
                        public void onSucceeded() {
                            // From Android 13 (TIRAMISU), the document picker opens for any MIME
                            // type and its result comes back in onFileOpened. Older versions use
                            // the media chooser, whose result arrives in onActivityResult with
                            // code 1003.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                                documentPicker.openFile("*/*");
                            } else {
                                mediaPicker.showFileChooserFromFragment(fragment, getString(R.string.picker_choose_media_files), FileChooser.getMediaMimeTypes());
                            }
                        }
                    });
                    break;
                case R.id.delete_file_img:
                    PermissionHelper.getInstance().requestManageExternalStoragePermission(getActivity(), Constants.READ_WRITE_PERMISSIONS_LIST, 1105, new Callback.NormalCallback() {
                        @Override
                        public void onFail() {
                            PermissionHelper.getInstance().requestGroupPermission(getActivity(), Constants.READ_WRITE_PERMISSIONS_LIST, 1105);
                        }

                        @Override
                        public void onSucceeded() {
                            // Mode 12 opens FileModeActivity for the delete button.
                            // onRequestPermissionsResult builds the same intent for code 1105 once
                            // the grant comes through.
                            Intent i = new Intent(getActivity(), FileModeActivity.class);
                            i.putExtra("extra_file_mode", 12);
                            startActivity(i);
                        }
                    });
                    break;
                case R.id.camera_img:
                    // With camera permission, CameraActivity opens at once and its return (code
                    // 1008) refreshes the list. Otherwise the grant is requested with code 1106,
                    // and onRequestPermissionsResult opens the camera if every permission is then
                    // held.
                    if(checkSinglePermissionGranted(Manifest.permission.CAMERA)){
                        Intent cameraIntent = new Intent(getActivity(), CameraActivity.class);
                        startActivityForResult(cameraIntent, 1008);
                    } else {
                        requestSinglePermission(Manifest.permission.CAMERA, 1106);
                        break;
                    }
                    break;
                case R.id.button_decrypt_share:
                    DebugLog.logDebug(TAG, "onClick: button_decrypt_share");

                    // The intent is built from the application context, not the fragment's
                    // activity. Its extras ask FileModeActivity for mode 22, dialog tag 31 and the
                    // x3 mode flag.
                    Context context = ApplicationContextHelper.getInstance().getContext();

                    Intent scanIntent = new Intent(context, FileModeActivity.class);
                    scanIntent.putExtra("extra_file_mode", 22);
                    scanIntent.putExtra("extra_file_dialog_tag", 31);
                    scanIntent.putExtra("extra_x3_mode", true);
                    startActivity(scanIntent);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * onReject decrypts the given file to a plain file, then shares that file. The share passes
     * both the decrypted path and the original path it was decrypted from. onAccept only logs.
     */
    private ContactPairListener fileActionListener = new ContactPairListener() {
        @Override
        public void onReject(final String contactWalletAddress, String filePath) {
            DebugLog.logDebugIfEnabled(TAG, "onDecryptToGoogleDriveClick, path = " + filePath);
            final String path = filePath;

            FileCryptoManager.getInstance().decryptToFile(filePath, new DecryptCallback() {

                @Override
                public void onDecrypted(String decryptedFilePath) {
                    DebugLog.logDebugIfEnabled(TAG, "onDecryptToGoogleDriveClick: onDecrypted(), path = " + decryptedFilePath);

                    // Sharing runs on the background executor, not on the decrypt callback's
                    // thread. getActivity and getString are read at that later point.
                    BackgroundExecutor.getInstance().execute(new Runnable() {
                        @Override
                        public void run() {
                            FileManager.getInstance().shareCacheFile(getActivity(), getString(R.string.picker_share_media_files),
                                    decryptedFilePath, path);
                        }
                    });
                }

                @Override
                public void onDecrypted(byte[] decryptedFileBytes) {

                }

                @Override
                public void onFailed(int errorCode, String errorMessage) {

                }

            });
        }

        @Override
        public void onAccept(final String contactWalletAddress, String filePath) {
            DebugLog.logDebugIfEnabled(TAG, "onTransmitInSecretFileClick, path = " + filePath);

        }
    };

    /**
     * Creates a new instance with its controller.
     *
     * @param context context for the controller.
     * @param path    file path.
     * @return the new instance.
     */
    public static FileGridFragment newInstance(Context context, String path) {
        // The presenter is given the fragment itself as its view, so each holds the other. A
        // fragment made with the no-argument constructor has no controller until setController is
        // called. Without one, onViewCreated returns before loading files or building the player.
        FileGridFragment instance = new FileGridFragment();

        instance.setController(new FileListPresenter(context, instance, path));
        return instance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        DebugLog.logInfo(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        fragment = this;
        mediaPicker = new FileChooser();
        // Registered here and unregistered in onDestroy, so the registration spans the fragment's
        // whole life, not only the life of its view.
        SwitchboardManager.getInstance(getActivity()).registerOnSwitchboardListener(this);
        // The SAF helper reports back to this fragment's onFileOpened and onFileCreated.
        documentPicker = new SafHelper(this);
        documentPicker.setListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.file_grid_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Missing arguments keep mode 0 and select mode 0. A bundle without these keys gives the
        // same defaults.
        Bundle args = getArguments();
        if (args != null) {
            mode = args.getInt("extra_file_mode", MODE_BROWSE);
            selectMode = args.getInt("extra_file_select_mode", SELECT_MODE_DEFAULT);
            DebugLog.logDebugFormat(TAG, "onViewCreated: mMode = %d", mode);
        }

        initActionbarViews();
        hintText = (TextView) view.findViewById(R.id.file_list_hint);
        hintImage = (ImageView) view.findViewById(R.id.file_list_hint_img);
        recyclerView = (RecyclerView) view.findViewById(R.id.file_list_recycler_view);

        // Uses three vertical spans. The gap strategy lets the manager move items between spans to
        // close gaps left by rows of different heights.
        StaggeredGridLayoutManager layoutManager = new StaggeredGridLayoutManager(3, StaggeredGridLayoutManager.VERTICAL);
        layoutManager.setGapStrategy(StaggeredGridLayoutManager.GAP_HANDLING_MOVE_ITEMS_BETWEEN_SPANS);
        recyclerView.setLayoutManager(layoutManager);

        fileAdapter = new FileItemAdapter(getActivity());
        recyclerView.setAdapter(fileAdapter);
        // Keeps up to three off-screen rows bound, so scrolling back a short way reuses them
        // without binding again.
        recyclerView.setItemViewCacheSize(3);

        // Falls back to getController only when the field is null. If there is still no
        // controller, loading, the player and the mode setup below are all skipped.
        if (controller == null) {
            controller = getController();
        }
        if (controller == null) {
            return;
        }

        // Loading starts before the player exists. The player is attached right after, and setMode
        // at the end rebinds the grid for the mode taken from the arguments.
        controller.loadFiles(0, "");

        playerView = (SimpleExoPlayerView) view.findViewById(R.id.player_view);
        playerView.requestFocus();

        if (player == null) {
            initPlayer();
        }

        controller.attachPlayer(player, playerView);
        setMode(mode);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The controller is destroyed and the player released together with the view. The
        // switchboard registration made in onCreate stays until onDestroy.
        if (controller != null) {
            controller.destroy();
        }

        if (player != null) {
            player.release();
        }
        DebugLog.logInfo(TAG, "onDestroyView");
    }

    @Override
    public void onDestroy() {
        DebugLog.logInfo(TAG, "onDestroy");
        super.onDestroy();
        SwitchboardManager.getInstance(getActivity()).unregisterOnSwitchboardListener(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        DebugLog.logDebugFormat(TAG, "onActivityResult: requestCode = %d, resultCode = %d", requestCode, resultCode);

        // Code 1003 is the media chooser's result and 1008 the return from CameraActivity. Any
        // other code, including 500 from a connection resolution, goes to the superclass.
        switch (requestCode) {
            case 1003:

                if (mediaPicker != null && controller != null) {
                    // The chooser decides whether the result is usable. When it returns false,
                    // nothing is imported and no toast is shown.
                    if (mediaPicker.onActivityResult(fragment.getActivity(), requestCode, resultCode, data)) {
                        List<String> paths = mediaPicker.getSelectedFilePaths();
                        if (paths != null && paths.size() > 0) {
                            DebugLog.logWarnFormat(TAG, "selected files: count = %d", paths.size());

                            FabricEvents.importImageEvent();
                            // The size callbacks post their toasts to the UI thread and skip them
                            // if the fragment no longer has an activity. The encrypted-file
                            // callback does nothing here.
                            controller.importFiles(paths, "", new OnImportFileCallback() {
                                @Override
                                public void onFileOverSize(final String fileName) {
                                    DebugLog.logDebug(TAG, "onActivityResult() onFileOverSize");

                                    Activity activity = getActivity();
                                    if (activity != null) {
                                        activity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                showToast(getString(R.string.import_over_size_file, fileName));
                                            }
                                        });
                                    }

                                }

                                @Override
                                public void onTotalOverSize(final int totalMb) {
                                    DebugLog.logDebug(TAG, "onActivityResult() onTotalOverSize: " + totalMb);
                                    Activity activity = getActivity();
                                    if (activity != null) {
                                        activity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                showToast(getString(R.string.import_amount_over_size, totalMb));
                                            }
                                        });
                                    }
                                }

                                @Override
                                public void onEncryptedFile(String encryptedPath) {

                                }
                            });
                        } else {
                            // A usable result with a null or empty path list shows the no-file
                            // toast instead of importing.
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
                }
                break;
            case 1008:
                DebugLog.logWarn(TAG, "onActivityResult result BACK_FROM_CAMERA");
                if (controller != null){
                    controller.refreshList();
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    public void onNotifyWebPortal() {
        // Refreshes on the UI thread. Nothing happens while the fragment is detached from its
        // activity.
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    controller.refreshList();
                }
            });
        }
    }

    @Override
    public void onPause() {
        controller.dismissDialog();
        super.onPause();
    }

    @Override
    public void onResume() {
        DebugLog.logInfo(TAG, "onResume()");
        super.onResume();
        // Paired with the unregistering in onPause.
        controller.onRegisterReceiver();

        // The root view is made focusable in touch mode and given focus so its key listener
        // receives the back key.
        View v = getView();
        if (v != null) {
            v.setFocusableInTouchMode(true);
            v.requestFocus();
            v.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {

                    // Only the key-down half of back is handled. Outside edit mode it pops this
                    // fragment manager's back stack, or finishes the activity when the stack is
                    // empty. In edit mode nothing happens here, yet the event is still consumed by
                    // returning true.
                    if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
                        DebugLog.logInfo(TAG, "onKey KEYCODE_BACK: ACTION_DOWN");
                        if (!controller.isEditMode()) {
                            if (getFragmentManager().getBackStackEntryCount() != 0) {
                                getFragmentManager().popBackStack();
                            } else {
                                Activity activity = getActivity();
                                if (activity != null && !activity.isFinishing()) {
                                    getActivity().finish();
                                } else {
                                    DebugLog.logError(TAG, "onResume: activity is null or finishing");
                                }
                            }
                        }
                        return true;
                    } else {
                        return false;
                    }
                }
            });
        }

        // Any selection is cleared on every resume.
        controller.clearSelection();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        DebugLog.logDebugFormat(TAG, "requestCode = %d", requestCode);
        Context context = ApplicationContextHelper.getInstance().getContext();
        Activity activity = getActivity();
        List<String> targetPermissions = Collections.synchronizedList(new ArrayList<String>());

        for (int index = 0; index < permissions.length; index++) {
            int permissionResult = ContextCompat.checkSelfPermission(context, permissions[index]);
            if (permissionResult != PackageManager.PERMISSION_GRANTED) {
                targetPermissions.add(permissions[index]);
            }
        }

        // Codes match the requests in actionClickListener: 1104 import, 1105 delete, 1106 camera.
        // An empty list means every requested permission is held. For 1104 a full grant shows the
        // media chooser.
        switch (requestCode) {
            case 1104:
                if (targetPermissions.size() == 0) {
                    // Permission granted for all.
                    DebugLog.logDebug(TAG, "No any permission need grant");
                    mediaPicker.showFileChooserFromFragment(fragment, getString(R.string.picker_choose_media_files), FileChooser.getMediaMimeTypes());
                } else {
                    DebugLog.logWarnFormat(TAG, "some permissions need grant. count = %d", targetPermissions.size());
                    openAppSettings();
                    if (activity != null && !activity.isFinishing()) {
                        getActivity().finish();
                    } else {
                        DebugLog.logError(TAG, "onRequestPermissionsResult: activity is null or finishing");
                    }
                }
                break;
            case 1105:
                if (targetPermissions.size() == 0) {
                    // Permission granted for all.
                    DebugLog.logDebug(TAG, "No any permission need grant");
                    Intent i = new Intent(getActivity(), FileModeActivity.class);
                    i.putExtra("extra_file_mode", 12);
                    startActivity(i);
                } else {
                    DebugLog.logWarnFormat(TAG, "some permissions need grant. count = %d", targetPermissions.size());
                    openAppSettings();
                    if (activity != null && !activity.isFinishing()) {
                        getActivity().finish();
                    } else {
                        DebugLog.logError(TAG, "onRequestPermissionsResult: activity is null or finishing");
                    }
                }
                break;
            case 1106:
                if (targetPermissions.size() == 0) {
                    // Permission granted for all.
                    DebugLog.logDebug(TAG, "No any permission need grant");
                    Intent cameraIntent = new Intent(getActivity(), CameraActivity.class);
                    startActivityForResult(cameraIntent, 1008);
                } else {
                    DebugLog.logWarnFormat(TAG, "some permissions need grant. count = %d", targetPermissions.size());
                    openAppSettings();
                    if (activity != null && !activity.isFinishing()) {
                        getActivity().finish();
                    } else {
                        DebugLog.logError(TAG, "onRequestPermissionsResult: activity is null or finishing");
                    }
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    /**
     * Must be set before onViewCreated, as newInstance does.
     */
    public void setController(FileListView controller) {
        this.controller = controller;
    }

    /**
     * @return the controller.
     */
    public FileListView getController() {
        return controller;
    }

    /**
     * Values other than 0, 1 and 2 are ignored and leave the mode unchanged. A valid mode calls
     * controller.releasePlayer and rebinds every row, so checkboxes appear or disappear. The
     * controller must already be set.
     */
    public void setMode(int toMode) {
        DebugLog.logDebugFormat(TAG, "setMode(): mode = %d", toMode);

        if (toMode == MODE_BROWSE || toMode == MODE_SELECT || toMode == MODE_MULTI_SELECT) {
            mode = toMode;
            controller.releasePlayer();
            refreshGrid();
        }

    }

    /**
     * Receives the forwarded onFileSelected calls. Without a listener, those calls are only
     * logged.
     */
    public void setOnFileFragmentListener(FileFragmentListener fragmentListener) {
        DebugLog.logDebug(TAG, "setOnFileFragmentListener()");
        fileFragmentListener = fragmentListener;
    }

    /**
     * Only logs; no listener is told.
     */
    @Override
    public void onOneFileSelected(boolean oneSelected) {
        DebugLog.logDebugFormat(TAG, "onOneFileSelected(): oneSelected = %b", oneSelected);
    }

    @Override
    public void onFileSelected(boolean fileSelected) {
        DebugLog.logDebugFormat(TAG, "onFileSelected: fileSelected = %b", fileSelected);
        if (fileFragmentListener != null) {
            fileFragmentListener.onFileSelected(fileSelected);
        }
    }

    /**
     * True for mode 1 and for mode 2. Rows then show checkboxes, and a tap on a row clicks its
     * checkbox.
     */
    public boolean isMultiSelectMode() {
        return (mode == MODE_MULTI_SELECT || mode == MODE_SELECT);
    }

    /**
     * Does nothing before onViewCreated has built the adapter. setMode admits only the three modes
     * tested here, so the rebind runs for any mode it sets.
     */
    private void refreshGrid() {
        if (fileAdapter == null) {
            DebugLog.logWarn(TAG, "updateUIMode: FileItemAdapter is null");
            return;
        }

        if (mode == MODE_BROWSE || mode == MODE_MULTI_SELECT || mode == MODE_SELECT) {
            fileAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Needs the views looked up in onViewCreated. An empty list shows the hint text and image and
     * hides the grid; otherwise the grid shows and the hint hides.
     */
    public void setEmptyState(boolean empty) {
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

    @Override
    public void onConnected(Bundle bundle) {
        DebugLog.logInfo(TAG, "onConnected");
    }

    @Override
    public void onConnectionUnresolvable(ConnectionResult connectionResult) {
        // Shows Play services' own error dialog for the result's error code, with request code 0.
        GooglePlayServicesUtil.getErrorDialog(connectionResult.getErrorCode(), getActivity(), 0).show();
    }

    /**
     * Starts the resolution flow with request code 500. Its result reaches onActivityResult, which
     * passes that code to the superclass.
     */
    @Override
    public void onConnectionResolved(ConnectionResult connectionResult) {
        Activity activity = getActivity();
        if (activity != null && !activity.isFinishing()) {
            try {
                connectionResult.startResolutionForResult(getActivity(), 500);
            } catch (IntentSender.SendIntentException e) {
                e.printStackTrace();
            }
        } else {
            DebugLog.logWarn(TAG, "showGoogleUserDialog(): activity is null or finishing");
        }
    }

    @Override
    public void onConnectionSuspended(int i) {
        DebugLog.logInfo(TAG, "onConnectionSuspended: return int = " + i);
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        DebugLog.logInfo(TAG, "onConnectionFailed");
    }

    /**
     * Keeps its own list, replaced through setItems. Binding hands type 2 and 3 items to the
     * controller and draws the rest from icon resources. selectedPosition carries the
     * single-select choice across rebinds.
     */
    private class FileItemAdapter extends RecyclerView.Adapter {

        private List items;

        private int thumbnailSize;
        private Context context;

        public FileItemAdapter(Context context) {
            this.context = context;
            items = new ArrayList();
            // Passed 3, the same count as the grid's spans. The result is used as both width and
            // height of every thumbnail.
            thumbnailSize = WalletUtils.getScreenWidthDivided(context, 3);
        }

        @Override
        public FileItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(context)
                    .inflate(R.layout.tab_grid_item, parent, false);

            return new FileItemViewHolder(view);
        }

        /**
         * Holders are reused across positions, so every part of the view is set again each time.
         * Size, padding and scale type come first, then image, badge, checkbox visibility and
         * state, and new click listeners that capture this item and position.
         */
        public void bindViewHolder(final FileItemViewHolder holder, int position) {
            final FileItem item = (FileItem) items.get(position);
            final int type = item.getType();
            DebugLog.logInfo(TAG, "onBindViewHolder: " + position);

            holder.fileImage.getLayoutParams().height = thumbnailSize;
            holder.fileImage.getLayoutParams().width = thumbnailSize;
            holder.fileImage.setPadding(0, 0, 0, 0);
            holder.fileImage.setScaleType(ImageView.ScaleType.CENTER_CROP);

            // Type 2 hides the play icon and clears the old image before the controller binds it,
            // so a reused holder does not show the previous row's picture in the meantime. Type 3
            // clears the image and goes to controller.onMenuAction. Any other type shows the
            // item's icon resource.
            if (type == 2) {
                holder.playIcon.setVisibility(View.INVISIBLE);
                holder.fileImage.setImageDrawable(null);
                controller.bindViewHolder(holder, item, position);
            } else if (type == 3) {
                holder.fileImage.setImageDrawable(null);
                controller.onMenuAction(holder, item, position);
            } else {
                holder.fileImage.setImageResource(item.getIconResource());
            }
            DebugLog.logInfo(TAG, "onBindViewHolder: getFilePath = " + WalletUtils.getFileName(item.getPath()));

            DebugLog.logInfo(TAG, "onBindViewHolder: extractFileName = " + WalletUtils.stripNumberSuffix(WalletUtils.getFileName(item.getPath())));
            // The badge is shown when file info is found by the file name prefix, and hidden
            // otherwise. The quota lookup below can only turn it back on, so a hit in either
            // lookup shows the badge.
            S3P2PFileInfo s3P2PFileInfo = SwitchboardManager.getInstance().getX3FileInfoByFileNamePrefix(WalletUtils.getFileName(item.getPath()));
            if(s3P2PFileInfo != null) {
                holder.x3Badge.setVisibility(View.VISIBLE);
                holder.x3Badge.setColorFilter(this.context.getResources().getColor(R.color.red), PorterDuff.Mode.SRC_IN);
                DebugLog.logInfo(TAG, "onBindViewHolder: s3P2PFileInfo = " + new Gson().toJson(s3P2PFileInfo));
            } else {
                holder.x3Badge.setVisibility(View.GONE);
            }

            String x3FileHash = SwitchboardManager.getInstance().getX3FileOwnerLinkToParentHash(item.getPath());
            // Looks the quota up by file name first. If that finds nothing, it falls back to the
            // owner link hash of the full path.
            X3FileQuota x3FileQuota = SwitchboardManager.getInstance().getX3FileInfoByPath(WalletUtils.getFileName(item.getPath()));
            if (x3FileQuota == null) {
                x3FileQuota = SwitchboardManager.getInstance().getX3FileInfo(x3FileHash);
            }
            if(x3FileQuota != null){
                holder.x3Badge.setVisibility(View.VISIBLE);
                holder.x3Badge.setColorFilter(this.context.getResources().getColor(R.color.red), PorterDuff.Mode.SRC_IN);
                DebugLog.logInfo(TAG, "onBindViewHolder: x3FileQuota = " + new Gson().toJson(x3FileQuota));
            }

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Type 0 items ignore taps. In multi-select modes a tap clicks the checkbox,
                    // so row and checkbox selection go through one path. Otherwise the controller
                    // opens the item and receives the hosting activity's simple class name.
                    if (type != 0) {
                        if (isMultiSelectMode()) {
                            // Follow the checkbox logic
                            holder.checkBox.performClick();
                        } else {
                            controller.openItem(item, position, getActivity().getClass().getSimpleName());
                        }
                    }
                }
            });

            if (isMultiSelectMode()) {
                holder.checkboxContainer.setVisibility(View.VISIBLE);
            } else {
                holder.checkboxContainer.setVisibility(View.GONE);
            }

            // Select mode 0 mirrors the item's own flag. Any other select mode checks only the row
            // at selectedPosition, so rebinding a formerly chosen row clears its check.
            if (selectMode == SELECT_MODE_DEFAULT) {
                holder.checkBox.setChecked(item.isSelected());
            } else {
                if (selectedPosition == position) {
                    holder.checkBox.setChecked(true);
                } else {
                    holder.checkBox.setChecked(false);
                }
            }

            holder.checkBox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    // item.isSelected is read after controller.selectItem, so it reflects whatever
                    // that call left. In single mode a selected item rebinds the previously chosen
                    // row, which then unchecks because it no longer matches. For example, with row
                    // 2 chosen, tapping row 5 rebinds row 2 and sets selectedPosition to 5. A
                    // deselect sets it to -1.
                    controller.selectItem(item);
                    if (selectMode == SELECT_MODE_SINGLE) {
                        if (item.isSelected()) {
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

        public void recycleViewHolder(FileItemViewHolder holder) {
            DebugLog.logInfo(TAG, "onViewRecycled");
        }

        /**
         * Copies the given items into the adapter's own list. Callers still call
         * notifyDataSetChanged to redraw.
         */
        public void setItems(List items) {
            this.items.clear();
            this.items.addAll(items);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
            bindViewHolder((FileItemViewHolder) viewHolder, i);
        }

        @Override
        public void onViewRecycled(RecyclerView.ViewHolder holder) {
            recycleViewHolder((FileItemViewHolder) holder);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        /**
         * -1 means no row is chosen in single select mode.
         */
        private int selectedPosition = -1;

    }

    @Override
    public void onFileOpened(final Uri uri) {
        // Feeds the SAF Uri through the media chooser as a successful result with code 1003, so
        // path extraction and import match onActivityResult. When the chooser returns false, the
        // Uri is ignored.
        if (mediaPicker.onActivityResultUri(fragment.getActivity(), 1003, Activity.RESULT_OK, uri)) {
            List<String> paths = mediaPicker.getSelectedFilePaths();
            if (paths.size() > 0) {
                DebugLog.logWarnFormat(TAG, "selected files: count = %d", paths.size());

                FabricEvents.importImageEvent();
                controller.importFiles(paths, "", new OnImportFileCallback() {
                    @Override
                    public void onFileOverSize(final String fileName) {
                        DebugLog.logDebug(TAG, "onFilesSelected() onFileOverSize");
                        getActivity().runOnUiThread(() -> showOverSizeFileToast(fileName));

                    }

                    @Override
                    public void onTotalOverSize(final int totalMb) {
                        DebugLog.logDebug(TAG, "onFilesSelected() onTotalOverSize: " + totalMb);
                        getActivity().runOnUiThread(() -> showTotalOverSizeToast(totalMb));
                    }

                    @Override
                    public void onEncryptedFile(String encryptedPath) {
                        //For x3 do nothing.
                    }

                    private void showOverSizeFileToast(String fileName) {
                        showToast(getString(R.string.import_over_size_file, fileName));
                    }

                    private void showTotalOverSizeToast(int totalMb) {
                        showToast(getString(R.string.import_amount_over_size, totalMb));
                    }

                });
            } else {
                DebugLog.logWarn(TAG, "selected files is empty");
                getActivity().runOnUiThread(this::showNoFileToast);
            }
        }
    }

    @Override
    public void onFileCreated(Uri uri) {
    }

    /**
     * Shows the list at once, then asks the cloud API for quota info on every item whose path has
     * an owner hash. The success and failure callbacks both set the same list again and redraw, so
     * rows are rebound after the response whether or not it carried data.
     */
    @Override
    public void onFilesLoaded(final List fileItemList) {
        if (fileAdapter == null) {
            DebugLog.logWarn(TAG, "updateUIMode: FileItemAdapter is null");
            return;
        }

        if (fileItemList == null) {
            DebugLog.logWarn(TAG, "updateUIMode: fileItemList is null");
            return;
        }

        // Items with an empty or null owner hash are left out. The request is still sent if none
        // remain.
        List<String> childHashes = new ArrayList<String>();
        for (int i = 0; i < fileItemList.size(); i++) {
            FileItem fileItem = (FileItem) fileItemList.get(i);
            String hash = SwitchboardManager.getInstance().getX3FileOwnerHash(fileItem.getPath());
            if (!TextUtils.isEmpty(hash)) {
                childHashes.add(hash);
                DebugLog.logInfo(TAG, "displayFolderContents: hash= " + hash);
                DebugLog.logInfo(TAG, "displayFolderContents: fileItem.getFilePath()= " + WalletUtils.stripNumberSuffix(fileItem.getPath()));
            }
        }
        RubyCloudApi.getInstance().getFileInfos(childHashes, new Callback.DefaultCallback<GetFileInfoResp>() {
            @Override
            public void onSucceeded(final GetFileInfoResp res) {
                DebugLog.logDebug(TAG, "getFileInfos()");
                DebugLog.logDebugFormatIfEnabled(TAG, "getFileInfos(),  res = %s", new Gson().toJson(res));
                X3FileQuota[] files = res.files;
                if (files != null && files.length > 0) {
                    // Each quota is saved as a one-entry map from its fileSha1 to its JSON form,
                    // under the same preferences name and key for every file.
                    for (X3FileQuota file: files) {
                        Map<String, String> map = new HashMap<>();
                        map.put(file.fileSha1, new Gson().toJson(file));
                        SharedPrefManager.getInstance().saveStringMapToSharedPreferences(map, "pref_x3_hash_file_info", "key_file_x3_info_list");
                    }
                }
                // Resetting here means rows are bound again after the quota entries above are
                // saved.
                fileAdapter.setItems(fileItemList);
                fileAdapter.notifyDataSetChanged();
            }

            @Override
            public void onFailed(RestfulError error) {
                fileAdapter.setItems(fileItemList);
                fileAdapter.notifyDataSetChanged();
                if(error != null) {
                    String errorMessage = error.getMessage();
                    if (!TextUtils.isEmpty(errorMessage)) {
                        DebugLog.logError(TAG, "getFileInfo.onFailed: errorMessage = " + errorMessage);
                    }
                }
            }
        });
        // The grid does not wait for the network call. The empty state follows the list itself,
        // not the response.
        DebugLog.logInfo(TAG, "displayFolderContents: size= " + fileItemList.size());

        fileAdapter.setItems(fileItemList);
        fileAdapter.notifyDataSetChanged();

        setEmptyState(fileItemList.isEmpty());
    }

    /**
     * Empty and "/" hide the label, so the root folder shows no path; "/Photos", for example, is
     * shown as given. Nothing happens if there was no action bar view to find the label in.
     */
    @Override
    public void updatePath(String path) {
        if (pathText == null) {
            return;
        }

        DebugLog.logDebugFormatIfEnabled(TAG, "updateText(): path = %s", path);
        pathText.setText(path);

        if (TextUtils.isEmpty(path) || TextUtils.equals(path, "/")) {
            pathText.setVisibility(View.GONE);
        } else {
            pathText.setVisibility(View.VISIBLE);
        }
    }

    private void showNoFileToast() {
        showToastFromResource(R.string.file_no_exist);
    }

    /**
     * Must be called before the view is created, because onViewCreated reads this view through
     * initActionbarViews. Null is rejected with a RuntimeException.
     */
    public void setActionBarView(View view) {
        DebugLog.logDebug(TAG, "setActionbarView()");
        if (view == null) {
            DebugLog.logError(TAG, "actionbarView should not be null");
            throw new RuntimeException("actionbarView should not be null");
        }

        actionbarView = view;
    }

    /**
     * Looks up the row's views once per holder, so binding does not search the layout again.
     * x3Badge is the badge that bindViewHolder shows and hides.
     */
    public static class FileItemViewHolder extends RecyclerView.ViewHolder {
        ImageView fileImage;
        ImageView playIcon;
        TextView fileNameText;
        TextView fileSizeText;
        RelativeLayout checkboxContainer;
        CheckBox checkBox;
        ImageView x3Badge;

        public FileItemViewHolder(View itemView) {
            super(itemView);

            playIcon = (ImageView) itemView.findViewById(R.id.play_icon);
            fileImage = (ImageView) itemView.findViewById(R.id.fileImage);
            x3Badge = (ImageView)itemView.findViewById(R.id.file_item_x3);

            fileNameText = (TextView) itemView.findViewById(R.id.fileNameText);
            fileSizeText = (TextView) itemView.findViewById(R.id.fileSizeText);

            checkboxContainer = (RelativeLayout) itemView.findViewById(R.id.file_item_checkbox_container);
            checkBox = (CheckBox) itemView.findViewById(R.id.file_item_checkbox);
        }
    }
}
