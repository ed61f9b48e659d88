package bramevio.trueme.ui.contact;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;
import app.contact.actions.GroupActionListener;
import app.contact.actions.HistoryPickerListener;
import app.filechooser.FileChooser;
import app.filelist.FileItem;
import app.filelist.VideoPlayerWrapper;
import app.files.FileManager;
import app.keyserver.PermissionHelper;
import app.notification.NotificationHelper;
import app.progress.ContactChatDataLoader;
import app.progress.LostFoundDialogFragment;
import app.progress.LostFoundDialogPresenter;
import app.util.BackgroundExecutor;
import app.util.ByteLengthLimitWatcher;
import app.util.DebugLog;
import app.util.FabricEvents;
import app.util.ImageDownloadTask;
import app.util.JsonHelper;
import app.util.WalletUtils;
import app.voice.PlayerCallback;
import app.voice.StatusListener;
import app.voice.VoicePlayer;
import app.voice.VoiceRecorder;
import bramevio.trueme.cloud.ruby.Callback;
import bramevio.trueme.cloud.ruby.RubyCloudApi;
import bramevio.trueme.cloud.ruby.model.CheckExistResponse;
import bramevio.trueme.cloud.ruby.model.R2BoxContent;
import bramevio.trueme.cloud.ruby.model.RestfulError;
import bramevio.trueme.cloud.ruby.model.d2.GetMelreZaAddressCreatePermissionResp;
import bramevio.trueme.cloud.ruby.model.d2.GetMelreZaAddressResp;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.R2TZSwapCancelV2Resp;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.R2TZSwapReceiverConfirmV2Resp;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.SwapV2Detail;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.TransferPremiumTicketConfirmResp;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.TransferR2CommodityTicketConfirmResp;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.TransferR2PremiumCancelResp;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.TransferR2TTokenCancelResp;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.TransferR2TTokenConfirmResp;
import bramevio.trueme.database.model.GroupItem;
import bramevio.trueme.database.model.LogItem;
import bramevio.trueme.example.NFCExampleActivity;
import bramevio.trueme.model.ApplicationContextHelper;
import bramevio.trueme.model.Constants;
import bramevio.trueme.model.GroupManager;
import bramevio.trueme.model.P2PBackUpManager;
import bramevio.trueme.model.RubyLogManager;
import bramevio.trueme.model.SendMessageManager;
import bramevio.trueme.model.SharedPrefManager;
import bramevio.trueme.model.SwitchboardManager;
import bramevio.trueme.model.X3Manager;
import bramevio.trueme.model.listeners.OnHistoryActivityUpdateListener;
import bramevio.trueme.model.listeners.OnImportFileCallback;
import bramevio.trueme.model.listeners.OnRubyLogCallback;
import bramevio.trueme.model.listeners.OnRubyLogListener;
import bramevio.trueme.model.listeners.R2Callback;
import bramevio.trueme.model.models.ContactShortcut;
import bramevio.trueme.model.models.CreditDialogExraInfo;
import bramevio.trueme.model.models.CreditTransferItem;
import bramevio.trueme.model.models.ExpiredTimeInfo;
import bramevio.trueme.model.models.HDWalletInfo;
import bramevio.trueme.model.models.R2BoxPremiumTransferItem;
import bramevio.trueme.model.models.R2SwapNFTTransferItem;
import bramevio.trueme.model.models.VoipMessageInfo;
import bramevio.trueme.model.models.WarningMsg;
import bramevio.trueme.model.models.history.receive.CallInMsg;
import bramevio.trueme.model.models.history.send.CallOutMsg;
import bramevio.trueme.newfile.ContactPickerActivity;
import bramevio.trueme.newfile.FileModeActivity;
import bramevio.trueme.newfile.viewer.FileViewerActivity;
import bramevio.trueme.service.VoipService;
import bramevio.trueme.ui.group.GroupActivity;
import bramevio.trueme.ui.main.MainActivity;
import bramevio.trueme.ui.main.SplashActivity;
import bramevio.trueme.ui.toolbox.d2box.D2BoxTicketsActivity;
import bramevio.trueme.ui.toolbox.d2box.PremiumActivity;
import bramevio.trueme.ui.toolbox.d2box.R2SwapNFTPaymentActivity;
import bramevio.trueme.ui.toolbox.d2box.R2SwapTransferNFTActivity;
import bramevio.trueme.ui.toolbox.melreza.TransferCoinActivity;
import bramevio.trueme.ui.widget.BasePinCodeActivity;
import bramevio.trueme.ui.widget.MessageDialogFragment;
import broadcast.LocalBroadcastHelper;
import callback.DecryptCallback;
import callback.DecryptCallback2;
import callback.EncryptCallback3;
import com.fiziico.r2.R;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.trackselection.AdaptiveVideoTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.ui.SimpleExoPlayerView;
import com.google.android.exoplayer2.upstream.DefaultAllocator;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.gson.Gson;
import com.ix.r2.ruby.keyclient.util.DataUtil;
import com.ix.sdk.key.KeyProxyManager;
import crypto.CryptoUtils;
import crypto.FileCryptoManager;
import holder.LogItemViewHolder;
import holder.RepliedItemHolder;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import lifecycle.ActivityEventManager;
import org.json.JSONException;
import org.json.JSONObject;
import util.AppLogger;
import util.FileUtils;

/**
 * This activity is its own click and touch listener, so every view registered with it shares one
 * onClick and one onTouch entry point and must be told apart by view.
 * <p>
 * Chat history screen for one contact or one group. With mode 1 the contact in contactShortcut is
 * the target and extras carry it; any other mode sends groupItem instead, so groupItem must be set
 * then. Modes 2 and 3 also skip the contact-only actions: picking a contact, sending credit and
 * sharing premium.
 * <p>
 * History screen for one contact or group target: lists its log items, opens attached files and
 * answers secure store requests. The list in logItems is replaced wholesale on the UI thread
 * whenever a new log list arrives.
 * <p>
 * History screen for one contact, behind the PIN check of BasePinCodeActivity. It plays voice
 * items in place, opens other files in FileViewerActivity and handles the secure-file request
 * buttons.
 * <p>
 * Contact history screen that answers incoming transfer offers (credit, premium ticket, commodity
 * ticket, NFT swap) and sends the matching acks and logs back through VoipService.
 * <p>
 * Chat history screen for a single contact or a group. It sends text, credit transfers and swap
 * NFT transfers, and handles taps on secure-file log entries.
 * <p>
 * Shows the message and transfer history with one contact, and handles reply hints, highlighting
 * and encrypted transfers.
 * <p>
 * Chat history screen for a single contact or a group, with a voice-note recorder and player and
 * the dialogs used from it.
 * <p>
 * Shows the history entries and implements the click, touch, history-update and log listeners. The
 * expanded entry is tracked by lastCreatedDatetime.
 * <p>
 * Activity holding the history list for one contact. Through the interfaces it implements, it also
 * takes clicks, touches, history update callbacks and log events.
 * <p>
 * Shows the message history for one target as a list of typed rows. Updates arrive through the
 * listener interfaces it implements.
 */
public class HistoryActivity extends BasePinCodeActivity implements
        View.OnClickListener, View.OnTouchListener, OnHistoryActivityUpdateListener, OnRubyLogListener {


    /**
     * The prefix comes from a method call, so this is set when the class loads rather than folded
     * in as a compile-time constant. It has no access modifier, so other classes in this package
     * can log under it.
     */
    static final String TAG = DebugLog.getTagPrefix() + "HistoryActivity";
    private CreditTransferItem creditTransferItem;
    private LogItem logItem;
    private LogItem highlightedLogItem;
    private FileChooser mediaPicker;
    private LostFoundDialogFragment bottomSheet;
    private SimpleExoPlayerView playerView;
    /**
     * Fields with no access modifier, like this one, can be read and written by any class in this
     * package, not only by this activity.
     */
    RelativeLayout replyHintContainer;
    private SimpleExoPlayer player;
    ImageView replyHintCancel;
    private VideoPlayerWrapper playbackHelper;
    ImageView replyHintImage;
    ImageView replyHintFile;
    private Rect bounds;
    TextView replyHintText;
    private Animation anim;
    RelativeLayout replyPanel;
    private VoicePlayer audioPlayer;
    private VoiceRecorder voiceRecorder;
    private Runnable hideRunnable;
    Handler uiHandler;
    private AnimationDrawable loadingAnimation;
    private LinearLayout contentLayout;
    private ImageView micIcon;
    TextView summaryView;
    private LinearLayout backgroundLayout;
    private ImageView playingIcon;
    private ImageView cancelIcon;
    private ImageView deleteIconView;
    private ImageView replyIconView;
    private ImageView actionIconView;
    private ContactShortcut shortcut;
    private GroupItem groupItem;
    private Context context;
    private long startTime;
    private Activity activity;
    ListView listView;
    private EditText inputEditText;
    private ContactShortcut targetShortcut;
    private LogItemViewHolder clickedItemTag;
    private Handler handler;
    private BroadcastReceiver receiver;
    private ProgressDialog downloadNotificationDialog;
    private R2SwapNFTTransferItem swapNftItem;
    private R2BoxPremiumTransferItem premiumTransferItem;
    private int itemCount;
    private boolean isDecrypted;
    private boolean isClicked;
    private boolean isMoved;
    private String lastMessage;
    private long lastClickTime;
    private boolean isFirstLoad;
    int width;
    int height;
    private String pendingText;
    private String selectedFilePath;
    private PlayerCallback previewPlayerCallback;
    private LostFoundDialogFragment.ActionListener logCallback2;
    private LostFoundDialogFragment.ActionListener sheetActionListener;
    private ImageView playButton;
    private int dimensionPx;
    private final int pageSize = 500;
    /**
     * 1 selects the contact target; other values select the group target and are also tested for 2
     * and 3.
     */
    private int mode = 1;
    private String targetId;
    private final List<LogItem> logItems = Collections.synchronizedList(new ArrayList<>());
    int selectedPosition = -1;
    /**
     * Cutoff for the auto-delete dialog. Logs created after it count as survivors when the
     * contact's last-log preview is rolled back, and it is passed as-is to
     * autoDeleteLogsByTargetId.
     */
    private long autoDeleteTimestamp = 0L;
    /**
     * Empty means no kept recording. The picker actions read this to choose voice mode 0 or 1.
     */
    private String recordedPath = "";
    private int selectedCount = 0;
    private boolean isReplyPanelOpen = false;
    private boolean isPlaying = false;
    private String animatedFilePath = "";
    /**
     * Guard against submitting a wallet or ticket action twice. It is cleared when a submit starts
     * in logRequest, and dialogs 29/30 and 45/46 set it back.
     */
    private boolean canProcess = true;
    /**
     * Recorder results. A non-empty path is saved to the recorded list and puts the voice panel in
     * mode 1. A failure drops any kept path.
     */
    private StatusListener recordCallback = new StatusListener() {
        @Override
        public void onStatus(String path) {
            DebugLog.logDebugIfEnabled(TAG, "VoiceRecorder onCompleted, voice recorded and encrypted, path = " + path);
            if (!TextUtils.isEmpty(path)) {
                SharedPrefManager.getInstance().saveRecordedList(path);
                recordedPath = path;
                // recordedPath was just set from a non-empty path, so this check always passes
                // here.
                if (!TextUtils.isEmpty(recordedPath)) {
                    setVoiceMode(VOICE_STATE_RECORDED);
                }
            }
        }

        @Override
        public void onFailed(int error, String reason) {
            Log.w(TAG, "onFailure error = " + error + ", reason = " + reason);
            recordedPath = "";
            // Error 4 is the only failure shown to the user, as the too-short message. 80 is
            // Gravity.BOTTOM, so the toast sits at the bottom with no offset.
            if (error == 4) {
                showToast(getString(R.string.voice_msg_too_short), 80, 0, 0, false);
            }
        }
    };

    /**
     * Playback callback for the kept recording. Once it stops, the panel returns to mode 1 so the
     * clip can still be sent or replayed.
     */
    private PlayerCallback recordingPlayerCallback = new PlayerCallback() {
        @Override
        public void onStop() {
            Log.i(TAG, "onPlayerStop");
            isPlaying = false;
            playingPosition = -1;
            resetAnimation();
            if (!TextUtils.isEmpty(recordedPath)) {
                setVoiceMode(VOICE_STATE_RECORDED);
            }
        }

        @Override
        public void onComplete() {
            Log.i(TAG, "onPlayerStart");
            // The view changes are posted to the UI thread because this callback is not assumed to
            // run on it.
            runOnUiThread(() -> {
                playButton.setVisibility(View.GONE);
                playingIcon.setVisibility(View.VISIBLE);

                // The clip being played is the one just recorded, so its length comes from the
                // recorder.
                updateVoicePosition(voiceRecorder.getDuration(), false);
            });
        }

        @Override
        public void onError(int error, String reason) {
            Log.w(TAG, "onPlayerError: error = " + error + ", reason = " + reason);
            isPlaying = false;
            playingPosition = -1;
            resetAnimation();
        }
    };

    /**
     * Playback callback used when the voice panel is not involved. Unlike
     * recordingPlayerCallback, stopping leaves the voice mode untouched.
     */
    private PlayerCallback plainPlayerCallback = new PlayerCallback() {
        @Override
        public void onStop() {
            Log.i(TAG, "onPlayerStop");
            isPlaying = false;
            playingPosition = -1;
            resetAnimation();
        }

        @Override
        public void onComplete() {
            Log.i(TAG, "onPlayerStart");
        }

        @Override
        public void onError(int error, String reason) {
            Log.w(TAG, "onPlayerError: error = " + error + ", reason = " + reason);
            isPlaying = false;
            playingPosition = -1;
            resetAnimation();
        }
    };
    /**
     * Request code 1011 lets onActivityResult tell a return from the group screen apart. Action 5
     * is the group-info action it is opened with.
     */
    private GroupActionListener groupActionListener = new GroupActionListener() {
        @Override
        public void onEditGroupName() {
            Intent intent = new Intent(HistoryActivity.this.context, GroupActivity.class);
            intent.putExtra("extra_group_item", groupItem.GroupItemToJsonString());
            intent.putExtra("extra_group_action", 5);
            startActivityForResult(intent, REQUEST_CODE_PICK_GROUP_MEMBERS);
        }

        @Override
        public void onEditGroupMembers() {
            gotoEditGroupMember();
        }
    };

    /**
     * Attachment actions. Each one first stops any playback and puts the voice panel back to mode
     * 1 if a recording is kept, or 0 if not, so audio never keeps playing behind the next screen.
     */
    private HistoryPickerListener pickerListener = new HistoryPickerListener() {
        @Override
        public void onImportGallery() {
            Log.i(TAG, "OnHistoryPickerListener onImportClick");
            if (audioPlayer != null) {
                audioPlayer.pause();
                audioPlayer.stop();
                if (TextUtils.isEmpty(recordedPath)) {
                    setVoiceMode(VOICE_STATE_INIT);
                } else {
                    setVoiceMode(VOICE_STATE_RECORDED);
                }
            }
            // If the storage permission helper reports failure, the normal runtime request runs
            // with the same code 1104. The chooser opens only after success.
            PermissionHelper.getInstance().requestManageExternalStoragePermission(
                    activity, Constants.READ_WRITE_PERMISSIONS_LIST,
                    1104,
                    new Callback.NormalCallback() {
                        @Override
                        public void onFail() {
                            requestGroupPermissionAndStart(Constants.READ_WRITE_PERMISSIONS_LIST,
                                    1104);
                        }

                        @Override
                        public void onSucceeded() {
                            mediaPicker.showFileChooser(HistoryActivity.this.context,
                                    getString(R.string.picker_choose_media_files),
                                    FileChooser.getMediaMimeTypes(),
                                    true);
                        }
                    });
        }

        @Override
        public void onPickContact() {
            Log.i(TAG, "OnHistoryPickerListener onContactClick");
            if (audioPlayer != null) {
                audioPlayer.pause();
                audioPlayer.stop();
                if (TextUtils.isEmpty(recordedPath)) {
                    setVoiceMode(VOICE_STATE_INIT);
                } else {
                    setVoiceMode(VOICE_STATE_RECORDED);
                }
            }
            if (mode != 2 && mode != 3) {
                Intent intent = new Intent(HistoryActivity.this, ContactPickerActivity.class);
                startActivityForResult(intent, REQUEST_CODE_PICK_CONTACT);
            }
        }

        @Override
        public void onPickGallery() {
            Log.i(TAG, "OnHistoryPickerListener onGalleryClick");
            if (audioPlayer != null) {
                audioPlayer.pause();
                audioPlayer.stop();
                if (TextUtils.isEmpty(recordedPath)) {
                    setVoiceMode(VOICE_STATE_INIT);
                } else {
                    setVoiceMode(VOICE_STATE_RECORDED);
                }
            }
            Intent intent = new Intent(HistoryActivity.this.context, FileModeActivity.class);
            intent.putExtra("extra_file_mode", FileModeActivity.FILE_MODE_SEND_MEDIA);
            intent.putExtra("extra_auto_delete_msg_mode", autoDeleteEnabled);
            if (mode == 1) {
                // Contact mode sends the shortcut as Gson JSON. Otherwise the group item goes as
                // its own JSON string.
                intent.putExtra("extra_contact_shortcut", new Gson().toJson(contactShortcut));
            } else {
                intent.putExtra("extra_group_item", groupItem.GroupItemToJsonString());
            }
            startActivity(intent);
        }

        @Override
        public void onPickX3Document() {
            Log.i(TAG, "OnHistoryPickerListener onX3GalleryClick");
            if (audioPlayer != null) {
                audioPlayer.pause();
                audioPlayer.stop();
                if (TextUtils.isEmpty(recordedPath)) {
                    setVoiceMode(VOICE_STATE_INIT);
                } else {
                    setVoiceMode(VOICE_STATE_RECORDED);
                }
            }
            Intent intent = new Intent(HistoryActivity.this.context, FileModeActivity.class);
            // This gallery exists only for a contact. In any other mode the click does nothing.
            if (mode == 1) {
                intent.putExtra("extra_file_mode", FileModeActivity.FILE_MODE_X3_TO_GROUP_X3_DOCUMENT);
                intent.putExtra("extra_auto_delete_msg_mode", autoDeleteEnabled);
                intent.putExtra("extra_contact_shortcut", new Gson().toJson(contactShortcut));
                intent.putExtra("extra_x3_mode", true);
                startActivity(intent);
            }
        }

        @Override
        public void onPickDocument() {
            Log.i(TAG, "OnHistoryPickerListener onDocumentClick");
            if (audioPlayer != null) {
                audioPlayer.pause();
                audioPlayer.stop();
                if (TextUtils.isEmpty(recordedPath)) {
                    setVoiceMode(VOICE_STATE_INIT);
                } else {
                    setVoiceMode(VOICE_STATE_RECORDED);
                }
            }
            Intent intent = new Intent(HistoryActivity.this.context, FileModeActivity.class);
            intent.putExtra("extra_file_mode", FileModeActivity.FILE_MODE_SEND_DOCUMENT);
            intent.putExtra("extra_auto_delete_msg_mode", autoDeleteEnabled);
            if (mode == 1) {
                intent.putExtra("extra_contact_shortcut", new Gson().toJson(contactShortcut));
            } else {
                intent.putExtra("extra_group_item", groupItem.GroupItemToJsonString());
            }
            startActivity(intent);
        }

        @Override
        public void onPickCamera() {
            Log.i(TAG, "OnHistoryPickerListener onCameraClick");
            if (audioPlayer != null) {
                audioPlayer.pause();
                audioPlayer.stop();
                if (TextUtils.isEmpty(recordedPath)) {
                    setVoiceMode(VOICE_STATE_INIT);
                } else {
                    setVoiceMode(VOICE_STATE_RECORDED);
                }
            }
            if (checkSelfSinglePermission("android.permission.CAMERA")) {
                Intent intent = new Intent(HistoryActivity.this.context, CameraActivity.class);
                // The auto-delete flag is passed only for a contact. A group camera launch gets
                // the group item alone.
                if (mode == 1) {
                    intent.putExtra("extra_contact_shortcut", new Gson().toJson(contactShortcut));
                    intent.putExtra("extra_auto_delete_msg_mode", autoDeleteEnabled);
                } else {
                    intent.putExtra("extra_group_item", groupItem.GroupItemToJsonString());
                }
                startActivity(intent);
            } else {
                // Without the camera permission, the permission is requested under code 1106 and
                // the camera is not opened in this call.
                requestPermissionAndStart("android.permission.CAMERA", 1106);
            }
        }

        @Override
        public void onTransferCredits() {
            Log.i(TAG, "OnHistoryPickerListener onTransferCreditClick");
            if (audioPlayer != null) {
                audioPlayer.pause();
                audioPlayer.stop();
                if (TextUtils.isEmpty(recordedPath)) {
                    setVoiceMode(VOICE_STATE_INIT);
                } else {
                    setVoiceMode(VOICE_STATE_RECORDED);
                }
            }
            if (mode != 2 && mode != 3) {
                Intent intent = new Intent(HistoryActivity.this.context, TransferCoinActivity.class);
                intent.putExtra("extra_received_account", contactShortcut.getSipAccount());
                intent.putExtra("auto_delete_msg", autoDeleteEnabled);
                // The extra is written only when true, so the receiver must treat a missing extra
                // as false.
                if (isR9Support) {
                    intent.putExtra("sent_for_r9_support", isR9Support);
                }
                HistoryActivity.this.context.startActivity(intent);
            }
        }

        @Override
        public void onPickR2Ticket() {
            Log.i(TAG, "OnHistoryPickerListener onSharePremiumClick");
            if (audioPlayer != null) {
                audioPlayer.pause();
                audioPlayer.stop();
                if (TextUtils.isEmpty(recordedPath)) {
                    setVoiceMode(VOICE_STATE_INIT);
                } else {
                    setVoiceMode(VOICE_STATE_RECORDED);
                }
            }
            if (mode != 2 && mode != 3) {
                Set<String> commodityStringSet = SharedPrefManager.getInstance()
                        .loadR2BoxCommodityList();

                // With no cached commodity list and no cached content list, PremiumActivity opens
                // with a placeholder "R2 Premium" entry at zero counts. If either list has
                // entries, the tickets screen opens instead.
                if (commodityStringSet == null || commodityStringSet.isEmpty()) {
                    Set<String> stringSet = SharedPrefManager.getInstance()
                            .loadR2BoxContentList();
                    if (stringSet == null || stringSet.isEmpty()) {
                        R2BoxContent r2BoxContent = new R2BoxContent();
                        r2BoxContent.category = "R2 Premium";
                        r2BoxContent.counts = 0;
                        r2BoxContent.sub_counts = 0;
                        Intent intent = new Intent(HistoryActivity.this.context, PremiumActivity.class);
                        intent.putExtra("PremiumActivity.R2BoxContent", new Gson().toJson(r2BoxContent));
                        intent.putExtra("PremiumActivity.R2Box.Share.Contact", new Gson().toJson(contactShortcut));
                        HistoryActivity.this.context.startActivity(intent);
                    } else {
                        Intent intent = new Intent(HistoryActivity.this.context, D2BoxTicketsActivity.class);
                        intent.putExtra("D2BoxTicketsActivity.Share.Contact", new Gson().toJson(contactShortcut));
                        HistoryActivity.this.context.startActivity(intent);
                    }
                } else {
                    Intent intent = new Intent(HistoryActivity.this.context, D2BoxTicketsActivity.class);
                    intent.putExtra("D2BoxTicketsActivity.Share.Contact", new Gson().toJson(contactShortcut));
                    HistoryActivity.this.context.startActivity(intent);
                }
            }
        }
    };
    private String highlightText = "";
    String pendingMessage = "";
    private ContactShortcut contactShortcut;
    private String allMembersString = "";
    private int lastState = 0;
    int voiceMode = 0;
    private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                             int totalItemCount) {
        }
    };
    private int playingPosition = -1;
    private boolean decryptedMode = false;
    boolean isEditMode = false;
    private String filterText = "";
    private LogItemViewHolder logItemViewHolder;
    private boolean isR9Support = false;
    /**
     * The position is logged minus one. A tap only closes the keyboard and the reply panel.
     */
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView parent, View view, int position, long id) {
            DebugLog.logDebugFormat(TAG, "LogListItemClick: position = %d, id = %d", position - 1, id);
            hideSoftInputIfFocused();
            hideReplyPanel();
        }
    };
    private boolean dirty = false;
    private boolean isLoading = false;
    private Long lastCreatedDatetime = 0L;
    /**
     * Confirmation of the auto-delete setting for this chat. It ends by leaving the screen for
     * MainActivity.
     */
    private MessageDialogFragment.DialogListener autoDeleteDialogListener = new MessageDialogFragment.DialogListener() {
        @Override
        public void onCancelButton(String tag) {
            DebugLog.logDebug(TAG, "AutoDeleteDialog: onCancelButton()");
            hideDialog();
        }

        @Override
        public void onCancelDialog(String tag) {
            DebugLog.logDebug(TAG, "AutoDeleteDialog: onCancelDialog()");
        }

        @Override
        public void onClickConfirmButton(String tag) {
            DebugLog.logDebug(TAG, "AutoDeleteDialog: onClickConfirmButton()");
            if (logItems != null) {
                // With no logs loaded there is nothing to keep, so the contact's stored files are
                // removed first.
                if (contactShortcut != null && logItems.isEmpty()) {
                    DebugLog.logDebug(TAG, "AutoDeleteDialog: deleteTargetFile()");
                    FileUtils.deleteUserFiles(context, contactShortcut);
                }

                // The loop keeps overwriting, so the last match in list order wins. Logs that
                // carry their own auto-delete timestamp, "received_ack_sent" entries and logs at
                // or before the cutoff never qualify.
                LogItem lastLogNotDeleted = null;
                for (LogItem log : logItems) {
                    if (log.getAutoDeleteMsgTimestamp() == 0L
                            && !log.getSubtype().equalsIgnoreCase("received_ack_sent")
                            && log.getCreatedDatetime() > autoDeleteTimestamp) {
                        DebugLog.logDebug(TAG, "AutoDeleteDialog: lastLogNotDeleted = " + log.getLogItemJsonString());
                        lastLogNotDeleted = log;
                    }
                }
                // If a log survives and auto-delete is off, the contact's last-log preview is
                // rolled back to it. Otherwise the preview is cleared and every log for the target
                // is deleted.
                if (lastLogNotDeleted != null && !autoDeleteEnabled) {
                    SwitchboardManager.getInstance(context).rollBackContactLastLog(lastLogNotDeleted, contactShortcut);
                } else {
                    SwitchboardManager.getInstance(context).deleteContactLastLog(contactShortcut);
                    RubyLogManager.getInstance(HistoryActivity.this).deleteAllLogsByTargetId(targetId, logCallback);
                }
            }
            // Runs after either branch, and also when logItems is null.
            RubyLogManager.getInstance(HistoryActivity.this).autoDeleteLogsByTargetId(targetId, autoDeleteTimestamp, logCallback);

            hideDialog();

            // Playback is stopped before finishing so no audio outlives the screen.
            if (isPlaying) {
                Log.i(TAG, "stop now playing");
                audioPlayer.stop();
                playingPosition = -1;
                isPlaying = false;
                resetAnimation();
            }

            if (isReplyPanelOpen) {
                hideReplyPanel();
            }
            setResult(Activity.RESULT_OK);
            finish();
            // CLEAR_TOP with MainActivity brings back the existing main screen and drops
            // activities above it, instead of returning to a stale stack.
            Intent intent = new Intent(context, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }

        @Override
        public void onClickConfirmButton(String tag, String text) {
            onClickConfirmButton(tag);
        }
    };
    /**
     * Deletes every log for targetId. The reloaded list arrives through logCallback.onLogList.
     */
    private MessageDialogFragment.DialogListener deleteAllListener = new MessageDialogFragment.DialogListener() {
        @Override
        public void onCancelButton(String tag) {
            DebugLog.logDebug(TAG, "DeleteDialog: onCancelButton()");
            hideDialog();
        }

        @Override
        public void onCancelDialog(String tag) {
            DebugLog.logDebug(TAG, "DeleteDialog: onCancelDialog()");
        }

        @Override
        public void onClickConfirmButton(String tag) {
            DebugLog.logDebug(TAG, "DeleteDialog: onClickConfirmButton()");
            RubyLogManager.getInstance(HistoryActivity.this).deleteAllLogsByTargetId(targetId, logCallback);
            hideDialog();
        }

        @Override
        public void onClickConfirmButton(String tag, String text) {
            onClickConfirmButton(tag);
        }
    };
    private MessageDialogFragment.DialogListener dialogListener = new MessageDialogFragment.DialogListener() {
        @Override
        public void onCancelButton(String tag) {
            DebugLog.logDebug(TAG, "HideDialog: onCancelButton()");
            hideDialog();
        }

        @Override
        public void onCancelDialog(String tag) {
            DebugLog.logDebug(TAG, "HideDialog: onCancelDialog()");
            hideDialog();
        }

        @Override
        public void onClickConfirmButton(String tag) {
            DebugLog.logDebug(TAG, "HideDialog: onClickConfirmButton()");
            // Hidden before dispatch. Tags other than the two discard tags only close the dialog.
            hideDialog();
            switch (tag) {
                case "TAG_DISCARD_TRANSACTION_DIALOG":
                    cancelCreditTransfer();
                    break;
                case "TAG_DISCARD_R2_PREMIUM_TRANSACTION_DIALOG":
                    cancelR2PremiumTransfer();
                    break;
            }
        }

        @Override
        public void onClickConfirmButton(String tag, String input) {
            onClickConfirmButton(tag);
        }
    };
    /**
     * After confirmation, the contact's account is looked up by email. A hit updates and saves the
     * avatar index, and the not-expired dialog is shown only while the account has not expired.
     */
    private MessageDialogFragment.DialogListener r9SupportDialogListener = new MessageDialogFragment.DialogListener() {
        @Override
        public void onCancelButton(String tag) {
            DebugLog.logDebug(TAG, "mR9SupportDialogListener: onCancelButton()");
            hideDialog();
        }

        @Override
        public void onCancelDialog(String tag) {
            DebugLog.logDebug(TAG, "mR9SupportDialogListener: onCancelDialog()");
            hideDialog();
        }

        @Override
        public void onClickConfirmButton(String tag) {
            DebugLog.logDebug(TAG, "mR9SupportDialogListener: onClickConfirmButton()");
            hideDialog();
            RubyCloudApi.getInstance().checkExist(contactShortcut.getEmail(), new Callback.CheckExistCallback() {
                @Override
                public void onSucceeded(CheckExistResponse response) {
                    DebugLog.logDebug(TAG, "mR9SupportDialogListener: checkExist: onSucceeded()");
                    DebugLog.logDebugIfEnabled(TAG, "mR9SupportDialogListener: checkExist = " + new Gson().toJson(response));
                    // A response without an account or email changes nothing and shows nothing.
                    if (response.account == null || TextUtils.isEmpty(response.account.mEmail)) {
                        DebugLog.logWarn(TAG, "account is null or email is empty");
                        return;
                    }
                    contactShortcut.setAccountHeadIndex(response.avatar_idx);
                    SwitchboardManager.getInstance().updateContact(contactShortcut, true);
                    if (!response.expired) {
                        DebugLog.logWarn(TAG, "account not expired");
                        showDialog(getR9SupportNotExpiredDialogFragment2(context));
                    }
                }

                @Override
                public void onFailed(RestfulError error) {
                    DebugLog.logError(TAG, "mR9SupportDialogListener: checkExist: onFailed()");
                    // Failure formats 622 into the message and not-found formats 621, so the two
                    // cases can be told apart.
                    showMessage(getString(R.string.toast_message_r9_supporter_check_contact_expiry_fail, 622), true);
                    if (error != null) {
                        DebugLog.logError(TAG, "mR9SupportDialogListener: checkExist, error =" + error.getMessage());
                    }
                }

                @Override
                public void onNotFound() {
                    DebugLog.logWarn(TAG, "mR9SupportDialogListener: checkExist: onNotFound()");
                    showMessage(getString(R.string.toast_message_r9_supporter_check_contact_expiry_fail, 621), true);
                }
            });
        }

        @Override
        public void onClickConfirmButton(String tag, String input) {
            onClickConfirmButton(tag);
        }
    };
    /**
     * Chat dialogs are handled by the separate ChatDialogListener class, which is given this
     * activity.
     */
    private MessageDialogFragment.DialogListener chatDialogListener = new ChatDialogListener(this);
    private MessageDialogFragment.DialogListener cancelListener = new MessageDialogFragment.DialogListener() {
        @Override
        public void onCancelButton(String tag) {
            hideDialog();
        }

        @Override
        public void onCancelDialog(String tag) {
            hideDialog();
        }

        @Override
        public void onClickConfirmButton(String tag) {
            DebugLog.logDebug(TAG, "mDenyDialogListener: onClickConfirmButton()");
            startInstalledAppDetailsActivity();
            hideDialog();
        }

        @Override
        public void onClickConfirmButton(String tag, String input) {
            onClickConfirmButton(tag);
        }
    };
    private boolean hasMore = false;
    private boolean autoDeleteEnabled = false;
    /**
     * Shown when the group has lost members. Cancel deletes the group locally and leaves the
     * screen. Confirm opens member editing.
     */
    private MessageDialogFragment.DialogListener confirmListener = new MessageDialogFragment.DialogListener() {
        @Override
        public void onCancelButton(String tag) {
            DebugLog.logDebug(TAG, "GroupMemberDeletedDialog: onCancelButton()");
            GroupManager.getInstance(context).deleteGroup(groupItem, null);
            showMessageById(R.string.toast_group_deleted, true);
            hideDialog();
            finish();
        }

        // Backing out neither deletes the group nor hides the dialog.
        @Override
        public void onCancelDialog(String tag) {
            DebugLog.logDebug(TAG, "GroupMemberDeletedDialog: onCancelDialog()");
        }

        @Override
        public void onClickConfirmButton(String tag) {
            DebugLog.logDebug(TAG, "GroupMemberDeletedDialog: onClickConfirmButton()");
            gotoEditGroupMember();
            hideDialog();
        }

        @Override
        public void onClickConfirmButton(String tag, String input) {
            onClickConfirmButton(tag);
        }
    };
    /**
     * Only list results are used. Post and delete notices are ignored here because the refreshed
     * list follows through onLogList.
     */
    private OnRubyLogCallback logCallback = new OnRubyLogCallback() {
        @Override
        public void onPostLog(LogItem logItem) {
        }

        @Override
        public void onDeleteLog(LogItem logItem) {
        }

        @Override
        public void onLogList(List logItems) {
            displayLogList(logItems);
        }
    };
    private LostFoundDialogPresenter actionDispatcher;
    /**
     * Handles type-5 wallet and ticket dialogs. Ids 28, 41 and 44 submit work, and the network
     * check comes before the canProcess guard, so a tap while offline closes the dialog without
     * locking further submits.
     */
    private LostFoundDialogFragment.ActionListener logRequest = new LostFoundDialogFragment.ActionListener() {
        @Override
        public void onConfirm(int dialogType, int dialogId, String content) {
            if (dialogType == 5) {
                switch (dialogId) {
                    case 28:
                        if (!WalletUtils.isNetworkAvailable(HistoryActivity.this)) {
                            showMessageById(R.string.oobe_email_sign_up_check_network, true);
                            actionDispatcher.dismissDialog();
                            return;
                        }
                        if (!canProcess) {
                            return;
                        }
                        // Cleared before the request so a second tap on 28, 41 or 44 returns
                        // without acting.
                        canProcess = false;
                        respondToCreditTransfer(true);
                        actionDispatcher.dismissDialog();
                        // Once the accept is sent, dialog 28 is swapped for dialog 31, which only
                        // closes.
                        actionDispatcher.showDialog(5, 31, null, HistoryActivity.this.logRequest);
                        break;
                    case 29:
                    case 30:
                        canProcess = true;
                        actionDispatcher.dismissDialog();
                        break;
                    case 31:
                        actionDispatcher.dismissDialog();
                        break;
                    case 41:
                        if (!WalletUtils.isNetworkAvailable(HistoryActivity.this)) {
                            showMessageById(R.string.oobe_email_sign_up_check_network, true);
                            actionDispatcher.dismissDialog();
                            return;
                        }
                        if (!canProcess) {
                            return;
                        }
                        canProcess = false;
                        // Same account lookup as r9SupportDialogListener. canProcess stays false
                        // after it, and only dialogs 29/30 and 45/46 here set it back.
                        RubyCloudApi.getInstance().checkExist(contactShortcut.getEmail(), new Callback.CheckExistCallback() {
                            @Override
                            public void onSucceeded(CheckExistResponse response) {
                                DebugLog.logDebug(TAG, "mR9SupportDialogListener: checkExist: onSucceeded()");
                                DebugLog.logDebugIfEnabled(TAG, "mR9SupportDialogListener: checkExist = " + new Gson().toJson(response));
                                if (response.account == null || TextUtils.isEmpty(response.account.mEmail)) {
                                    DebugLog.logWarn(TAG, "account is null or email is empty");
                                    return;
                                }
                                contactShortcut.setAccountHeadIndex(response.avatar_idx);
                                SwitchboardManager.getInstance().updateContact(contactShortcut, true);
                                if (!response.expired) {
                                    DebugLog.logWarn(TAG, "account not expired");
                                    showDialog(getR9SupportNotExpiredDialogFragment2(context));
                                }
                            }

                            @Override
                            public void onFailed(RestfulError error) {
                                DebugLog.logError(TAG, "mR9SupportDialogListener: checkExist: onFailed()");
                                showMessage(getString(R.string.toast_message_r9_supporter_check_contact_expiry_fail, 622), true);
                                if (error != null) {
                                    DebugLog.logError(TAG, "mR9SupportDialogListener: checkExist, error =" + error.getMessage());
                                }
                            }

                            @Override
                            public void onNotFound() {
                                DebugLog.logWarn(TAG, "mR9SupportDialogListener: checkExist: onNotFound()");
                                showMessage(getString(R.string.toast_message_r9_supporter_check_contact_expiry_fail, 621), true);
                            }
                        });
                        actionDispatcher.dismissDialog();
                        break;
                    case 44:
                        DebugLog.logDebug(TAG, "DIALOG_STATUS_R2_BOX_PREMIUM_REDEEM");
                        if (!WalletUtils.isNetworkAvailable(HistoryActivity.this)) {
                            showMessageById(R.string.oobe_email_sign_up_check_network, true);
                            actionDispatcher.dismissDialog();
                            return;
                        }
                        if (!canProcess) {
                            return;
                        }
                        canProcess = false;
                        // A premium item with a non-empty category goes the commodity way.
                        // Anything else, including a null item, uses the premium ticket call. This
                        // dialog is not dismissed here.
                        if (premiumTransferItem != null
                                && !TextUtils.isEmpty(premiumTransferItem.r2PremiumCategory)) {
                            confirmR2CommodityTicket();
                        } else {
                            confirmR2PremiumTicket();
                        }
                        break;
                    case 45:
                    case 46:
                        canProcess = true;
                        actionDispatcher.dismissDialog();
                        break;
                    default:
                        break;
                }
            }
        }

        @Override
        public void onCancel(int dialogType, int dialogId) {
            if (dialogType == 5) {
                switch (dialogId) {
                    case 28:
                    case 29:
                    case 30:
                    case 31:
                    case 41:
                    case 44:
                    case 45:
                    case 46:
                        actionDispatcher.dismissDialog();
                        break;
                    default:
                        break;
                }
            }
        }

        @Override
        public void onPick(int dialogType, int position, int item) {
        }
    };
    private LostFoundDialogPresenter agreeRequest;
    /**
     * Handles the type-7 agree dialog (id 34). Both network and content are required. Empty
     * content returns without dismissing, so the dialog stays open.
     */
    private LostFoundDialogFragment.ActionListener sendCallback = new LostFoundDialogFragment.ActionListener() {
        @Override
        public void onConfirm(int dialogType, int dialogId, String content) {
            if (dialogType == 7 && dialogId == 34) {
                if (!WalletUtils.isNetworkAvailable(HistoryActivity.this)) {
                    showMessageById(R.string.oobe_email_sign_up_check_network, true);
                    agreeRequest.dismissDialog();
                    return;
                }
                if (TextUtils.isEmpty(content)) {
                    DebugLog.logError(TAG, "agreeLogItem is empty");
                    return;
                }
                // A copy of the agreed request is updated, marked read status 115 and taken off the
                // in-memory pending state before storing, so the held item itself is not changed.
                LogItem agreeLogItem = new LogItem(HistoryActivity.this.agreeLogItem);
                agreeLogItem.setReadStatus(115);
                LogItem.setInMemoryPending(agreeLogItem, false);
                RubyLogManager.getInstance(HistoryActivity.this).updateLogItem(agreeLogItem, null);
                acceptStoreFile(content);
                agreeRequest.dismissDialog();
            }
        }

        @Override
        public void onCancel(int dialogType, int dialogId) {
            if (dialogType == 7) {
                switch (dialogId) {
                    case 34:
                        agreeRequest.dismissDialog();
                        break;
                    case 35:
                        agreeRequest.dismissDialog();
                        break;
                }
            }
        }

        @Override
        public void onPick(int dialogType, int position, int item) {
        }
    };
    private LostFoundDialogPresenter bottomSheetC;
    /**
     * Handles the type-7 download dialog (id 33). The file path comes from a copy of logItem.
     * Empty content leaves the dialog open.
     */
    private LostFoundDialogFragment.ActionListener downloadCallback = new LostFoundDialogFragment.ActionListener() {
        @Override
        public void onConfirm(int dialogType, int dialogId, String content) {
            if (dialogType == 7 && dialogId == 33) {
                if (!WalletUtils.isNetworkAvailable(HistoryActivity.this)) {
                    showMessageById(R.string.oobe_email_sign_up_check_network, true);
                    bottomSheetC.dismissDialog();
                    return;
                }
                if (TextUtils.isEmpty(content)) {
                    DebugLog.logError(TAG, "agreeLogItem is empty");
                    return;
                }
                LogItem downloadLogItem = new LogItem(logItem);
                bottomSheetC.dismissDialog();
                requestStoreFile(content, downloadLogItem.getFilePath());
            }
        }

        @Override
        public void onCancel(int dialogType, int dialogId) {
            bottomSheetC.dismissDialog();
        }

        @Override
        public void onPick(int dialogType, int position, int item) {
        }
    };
    private MessageDialogFragment.DialogListener cannotDecryptDialogListener = new MessageDialogFragment.DialogListener() {
        @Override
        public void onCancelButton(String tag) {
            DebugLog.logDebug(TAG, "DeleteDialog: onCancelButton()");
            hideDialog();
        }

        @Override
        public void onCancelDialog(String tag) {
            // Backing out leaves this dialog showing. Only the buttons close it.
            DebugLog.logDebug(TAG, "DeleteDialog: onCancelDialog()");
        }

        @Override
        public void onClickConfirmButton(String tag) {
            DebugLog.logDebug(TAG, "mCannotDecryptOutDialogListener: onClickConfirmButton()");
            hideDialog();
        }

        @Override
        public void onClickConfirmButton(String tag, String text) {
            onClickConfirmButton(tag);
        }
    };
    /**
     * Progress dialog that cannot be dismissed by backing out or tapping outside it, because it is
     * re-shown. Only the buttons hide it.
     */
    private MessageDialogFragment.DialogListener progressDialogListener = new MessageDialogFragment.DialogListener() {
        @Override
        public void onCancelButton(String tag) {
            DebugLog.logDebug(TAG, "mProgressDialogListener: onCancelButton()");
            hideDialog();
        }

        @Override
        public void onCancelDialog(String tag) {
            DebugLog.logDebug(TAG, "mProgressDialogListener: onCancelDialog()");
            // keep showing progress dialog
            showDialog(getProgressDialogFragment(context, true));
        }

        @Override
        public void onClickConfirmButton(String tag) {
            DebugLog.logDebug(TAG, "mProgressDialogListener: onClickConfirmButton()");
            hideDialog();
        }

        @Override
        public void onClickConfirmButton(String tag, String text) {
            onClickConfirmButton(tag);
        }
    };

    /**
     * Returns true only when the search field had focus and was dismissed. The typed text is also
     * cleared, so the search does not persist after closing.
     */
    private boolean hideSearchKeyboard() {
        boolean b = true;
        if (inputEditText.isFocused()) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(listView.getWindowToken(), 0);
            inputEditText.clearFocus();
            inputEditText.getText().clear();
            b = true;
        } else {
            b = false;
        }
        return b;
    }

    /**
     * Returns true only when the reply panel was open; closing it also drops voice mode back to 0.
     */
    private boolean hideReplyPanel() {
        boolean b = true;
        if (isReplyPanelOpen) {
            isReplyPanelOpen = false;
            contentLayout.setVisibility(View.GONE);
            setVoiceMode(VOICE_STATE_INIT);
            b = true;
        } else {
            b = false;
        }
        return b;
    }

    private void initPlayer() {
        Log.i(TAG, "initPlayer");
        DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
        AdaptiveVideoTrackSelection.Factory videoTrackSelectionFactory =
                new AdaptiveVideoTrackSelection.Factory(bandwidthMeter);
        DefaultTrackSelector trackSelector = new DefaultTrackSelector(videoTrackSelectionFactory);
        // The allocator hands out 65536-byte segments. The served ExoPlayer refuses the old buffer
        // times (a maximum of 4000 ms below the 15000 ms minimum), so its defaults stand.
        DefaultLoadControl loadControl = new DefaultLoadControl.Builder()
                .setAllocator(new DefaultAllocator(true, 65536)).build();

        player = ExoPlayerFactory.newSimpleInstance(this, trackSelector, loadControl);
        playerView.setPlayer(player);
    }


    /**
     * Clicked positions are one greater than their index in logItems: position 1 maps to index 0,
     * and position 0 or anything past size() yields null. Returns null when the activity is
     * finishing, the item is missing, a call is not idle, or a non-group item has no known
     * contact.
     */
    private LogItem getValidatedLogItem(int position, boolean checkMode) {
        // The notification is cancelled before any check, so it is dismissed even when no item is
        // returned.
        if (contactShortcut != null) {
            NotificationHelper.getInstance(context).cancelUserNotificationOnR2(contactShortcut.getEmail());
        }
        int index = position - 1;
        if (isFinishing()) {
            DebugLog.logWarn(TAG, "activity is finishing");
            return null;
        }
        if (index >= 0 && index < logItems.size()) {
            // Recorded before the later checks, so the selection moves even if the item is then
            // rejected.
            selectedPosition = index;
            LogItem item = logItems.get(index);
            if (item == null) {
                DebugLog.logErrorFormat(TAG, "item is null", index);
                return null;
            }
            final SwitchboardManager switchboard = SwitchboardManager.getInstance(this);
            // calling state 0 is idle
            if (switchboard.getCallingState() != 0) {
                DebugLog.logWarn(TAG, "only work in idle mode");
                return null;
            }
            ContactShortcut target = switchboard.getContactFromMap(item.getTargetId());
            // mode 2 is group mode
            if (mode != 2 && target == null) {
                DebugLog.logError(TAG, "target contact should not be null");
                return null;
            }
            DebugLog.logDebugFormatIfEnabled(TAG, "target contact uid = %s", item.getTargetId());
            // With checkMode false every group item is rejected; with checkMode true a group item
            // passes even without a contact in the map.
            if (!checkMode && mode == 2) {
                DebugLog.logWarn(TAG, "getValidatedLogItem: mMode == MODE_GROUP");
                return null;
            }
            return item;
        }
        DebugLog.logError(TAG, "position is invalid");
        return null;
    }

    /**
     * Recording was allowed for a group conference: the list of granted permissions is ignored,
     * the conference dialog follows.
     */
    private void onLogListReady(List<String> logList) {
        showDialog(createGroupNfcDialog(getApplicationContext()));
    }

    private void onLogListReadyWithContext(final Context context, List<String> logList) {
        showDialog(createDenyDialog(context));
    }

    /**
     * Both image views are hidden first, so every early return leaves them hidden. Images get a
     * mosaic overlay and load asynchronously through the adapter; PDFs and other files show a
     * fixed icon and the file name.
     */
    private void loadRepliedMsgImage(final ImageView repliedMsgImageView, final ImageView repliedMsgSecretMarkImageView,
                                     final View imageContainer, final LogItem logItem,
                                     final LogItemViewHolder holder, final int position) {
        DebugLog.logDebugIfEnabled(TAG, "loadRepliedMsgImageView()");
        repliedMsgImageView.setVisibility(View.GONE);
        repliedMsgSecretMarkImageView.setVisibility(View.GONE);

        if (TextUtils.isEmpty(logItem.getFilePath())) {
            DebugLog.logDebug(TAG, "loadRepliedMsgImageView: filePath is empty");
            return;
        }

        // file type 2 is an image, 1 is a pdf
        final int fileType = WalletUtils.getFileTypeFromPath(logItem.getFilePath());
        if (fileType == 2) {
            if (holder.nameText != null) {
                holder.nameText.setText(R.string.reply_message_name_image_type);
            }
            String imageFilePath = LogItem.getLogItemFileAbsolutePath(getFilesDir().getPath(), logItem);
            File imageFile = new File(imageFilePath);
            // Rebinding is posted to the UI thread because this method may be reached from another
            // thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    adapter.bindLogItem(context, holder, logItem);
                }
            });
            if (imageFile.exists()) {
                if (holder.boundPosition == position && !LogItem.isReloadNeeded(logItem)) {
                    if (fileType == 2) {
                        repliedMsgSecretMarkImageView.setImageResource(R.drawable.mosaic);
                        repliedMsgSecretMarkImageView.setBackgroundColor(
                                getResources().getColor(android.R.color.transparent));
                        adapter.loadImageBitmap(repliedMsgSecretMarkImageView, imageContainer,
                                repliedMsgSecretMarkImageView, logItem, position, holder);
                    }
                    repliedMsgSecretMarkImageView.setVisibility(View.VISIBLE);
                } else {
                    if (fileType == 2) {
                        repliedMsgSecretMarkImageView.setImageResource(R.drawable.mosaic);
                        repliedMsgSecretMarkImageView.setBackgroundColor(
                                getResources().getColor(android.R.color.transparent));
                        adapter.loadImageBitmap(repliedMsgSecretMarkImageView, imageContainer,
                                repliedMsgSecretMarkImageView, logItem, position, holder);
                    }
                    repliedMsgSecretMarkImageView.setVisibility(View.VISIBLE);
                }
            } else {
                // A missing file marks both the item and the holder for reload and hides the
                // overlay until the file exists.
                repliedMsgSecretMarkImageView.setImageBitmap(null);
                LogItem.needReload(logItem, true);
                holder.needsReload = true;
                if (fileType == 2) {
                    repliedMsgSecretMarkImageView.setImageResource(R.drawable.mosaic);
                    repliedMsgSecretMarkImageView.setBackgroundColor(
                            getResources().getColor(android.R.color.transparent));
                }
                repliedMsgSecretMarkImageView.setVisibility(View.GONE);
            }
        } else if (fileType == 1) {
            holder.nameText.setText(logItem.getFileName());
            repliedMsgImageView.setVisibility(View.VISIBLE);
            repliedMsgImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_pdf));
        } else {
            holder.nameText.setText(logItem.getFileName());
            repliedMsgImageView.setVisibility(View.VISIBLE);
            repliedMsgImageView.setImageDrawable(getResources().getDrawable(R.drawable.ixf_logo_small));
        }
    }

    /**
     * Logs are fetched only when the item belongs to the current target. Unicast fetches the whole
     * history; other modes fetch only entries from startTime onward.
     */
    private void loadLogsForTarget(LogItem logItem) {
        if (targetId != null && logItem.getTargetId().equals(targetId)) {
            // mode 1 is unicast
            if (mode == 1) {
                RubyLogManager.getInstance(this).getAllLogsByTargetId(targetId, logCallback);
            } else {
                RubyLogManager.getInstance(this).getAllLogsByTargetIdAndTime(targetId, startTime, logCallback);
            }
        } else {
            DebugLog.logError(TAG, "LogItem should not be null");
        }
    }

    /**
     * A null list leaves the current items untouched. Nothing is shown once the activity is
     * finishing.
     */
    private void displayLogList(final List<LogItem> logList) {
        DebugLog.logDebug(TAG, "onGetLogList()");
        if (logList == null) {
            DebugLog.logWarn(TAG, "logList is null");
            return;
        }
        DebugLog.logInfo(TAG, "onGetLogList: logList size = " + logList.size());
        if (isFinishing()) {
            return;
        }
        // runOnUiThread runs at once when already on the UI thread, otherwise it queues, so the
        // hasMore check below may run before or after this block.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                logItems.clear();
                logItems.addAll(logList);
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                boolean existUnread = false;
                for (LogItem item : logItems) {
                    // Acknowledgement entries take no part in the auto-delete or unread checks.
                    if (!item.getSubtype().equalsIgnoreCase("received_ack_sent")) {
                        if (item.getAutoDeleteMsgTimestamp() > 0) {
                            // The last matching item in list order wins, and the value kept is its
                            // creation time, not its auto-delete timestamp.
                            autoDeleteTimestamp = item.getCreatedDatetime();
                            DebugLog.logDebug(TAG, "onGetLogList: mAutoDeleteMsgTimestamp = " + autoDeleteTimestamp);
                        }
                        // Incoming calls never count as unread messages.
                        if (!item.getSubtype().equalsIgnoreCase("call in")) {
                            if (item.getReadStatus() == 0) {
                                existUnread = true;
                            }
                        }
                    }
                }
                if (existUnread) {
                    DebugLog.logDebug(TAG, "onGetLogList: readAndSendMessageAck()");
                    readAndSendMessageAck(targetId);
                    // Cleared after acknowledging unread messages, so the bulk mark-as-read below
                    // is skipped when this runs first.
                    hasMore = false;
                }
            }
        });
        if (hasMore) {
            hasMore = false;
            RubyLogManager.getInstance(this).updateAllLogsAsReadByTargetId(targetId, null);
        }
    }

    /**
     * The granted branch of the group conference's RECORD_AUDIO request.
     */
    public static void onNfcPermissionGranted(HistoryActivity activity, List<String> logList) {
        activity.onLogListReady(logList);
    }

    /**
     * Posted through the handler so the message shows on the handler's thread. Type 1 reports one
     * oversize file, type 2 too many files; any other type shows nothing.
     */
    private void showImportError(final int errorType, final String fileName, final int fileCount) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                switch (errorType) {
                    case 1:
                        showMessage(getString(R.string.import_over_size_file, fileName), true);
                        break;
                    case 2:
                        showMessage(getString(R.string.import_amount_over_size, fileCount), true);
                        break;
                }
            }
        });
    }

    /**
     * The denied branch of the same request: the deny dialog, built with the given context.
     */
    public static void onNfcPermissionDenied(HistoryActivity activity, Context context,
                                                      List<String> logList) {
        activity.onLogListReadyWithContext(context, logList);
    }

    private void openFile(final LogItem logItem) {
        final String filePath = LogItem.getLogItemFileAbsolutePath(getFilesDir().getPath(), logItem);
        DebugLog.logDebugIfEnabled(TAG, "openFile() filePath: " + filePath);
        if (TextUtils.isEmpty(filePath)) {
            DebugLog.logError(TAG, "filePath should not be null");
            return;
        }
        DebugLog.logDebugFormatIfEnabled(TAG, "filePath = %s", filePath);
        if (!new File(filePath).exists()) {
            DebugLog.logError(TAG, "filePath does not exist");
            showMessageById(R.string.file_no_exist, true);
            return;
        }
        // file type 4 is audio, 2 image, 3 video, 5 and 6 unsupported documents
        final int fileType = WalletUtils.getFileTypeFromPath(filePath);
        // Audio toggles in place instead of opening the viewer. A reply text switches the voice
        // mode to 1 first.
        if (fileType == 4) {
            if (!TextUtils.isEmpty(recordedPath)) {
                setVoiceMode(VOICE_STATE_RECORDED);
            }
            if (isPlaying) {
                Log.i(TAG, "stop now playing");
                audioPlayer.pause();
                // While already playing, the player decides whether to stop or restart and its
                // result becomes the new playing state.
                isPlaying = audioPlayer.playOrReplay(filePath, new PlayerCallback() {
                    @Override
                    public void onStop() {
                        Log.i(TAG, "onPlayerStop");
                        isPlaying = false;
                        playingPosition = -1;
                        resetAnimation();
                        // The opened ack is sent once: the item's credit transfer id is then set
                        // to a marker, so later stops find it set and skip the ack.
                        if (logItem.getSubtype().equalsIgnoreCase("file received") &&
                                !logItem.getCreditTransferId().equalsIgnoreCase("received_image_ack")) {
                            if (fileType == 4) {
                                sendOpenedAck(logItem.getMessageId());
                                logItem.setCreditTransferId("received_image_ack");
                                RubyLogManager.getInstance().updateLogItemByMessageId(logItem, null);
                            }
                        }

                    }

                    @Override
                    public void onComplete() {
                        Log.i(TAG, "onPlayerStart");
                    }

                    @Override
                    public void onError(int error, String reason) {
                        Log.w(TAG, "onPlayerError: error = " + error + ", reason = " + reason);

                        isPlaying = false;
                        playingPosition = -1;
                        resetAnimation();
                    }
                }, isPlaying);
            } else {
                audioPlayer.pause();
                audioPlayer.playOrReplay(filePath, new PlayerCallback() {
                    @Override
                    public void onStop() {
                        Log.i(TAG, "onPlayerStop");
                        isPlaying = false;
                        playingPosition = -1;
                        resetAnimation();
                        if (logItem.getSubtype().equalsIgnoreCase("file received") &&
                                !logItem.getCreditTransferId().equalsIgnoreCase("received_image_ack")) {
                            if (fileType == 4) {
                                sendOpenedAck(logItem.getMessageId());
                                logItem.setCreditTransferId("received_image_ack");
                                RubyLogManager.getInstance().updateLogItemByMessageId(logItem, null);
                            }
                        }
                    }

                    @Override
                    public void onComplete() {
                        Log.i(TAG, "onPlayerStart");
                    }

                    @Override
                    public void onError(int error, String reason) {
                        Log.w(TAG, "onPlayerError: error = " + error + ", reason = " + reason);

                        isPlaying = false;
                        playingPosition = -1;
                        resetAnimation();
                    }
                }, false);
                // Set right away rather than from a callback, so a second tap sees playback as
                // running.
                isPlaying = true;
            }
        } else if (fileType == 6 || fileType == 5) {
            showMessageById(R.string.toast_message_click_unsupported_document_file, true);
        } else {
            // Only images and videos send the opened ack here; audio sends it when playback stops.
            if (logItem.getSubtype().equalsIgnoreCase("file received") &&
                    !logItem.getCreditTransferId().equalsIgnoreCase("received_image_ack")) {
                if (fileType == 2 || fileType == 3) {
                    sendOpenedAck(logItem.getMessageId());
                    logItem.setCreditTransferId("received_image_ack");
                    RubyLogManager.getInstance().updateLogItemByMessageId(logItem, null);
                }
            }
            // A copy is sorted, so the adapter's list keeps its own order.
            List<LogItem> fileList = Collections.synchronizedList(new ArrayList<LogItem>());
            ArrayList<String> filePathList = new ArrayList<>();
            ArrayList<String> logItemList = new ArrayList<>();

            fileList.addAll(logItems);
            Collections.sort(fileList, new Comparator<LogItem>() {

                @Override
                public int compare(LogItem logItem, LogItem t1) {
                    // Oldest first, so the viewer can page through files in the order they were
                    // created.
                    return Long.compare(logItem.getCreatedDatetime(), t1.getCreatedDatetime());
                }
            });
            for (LogItem item : fileList) {
                if (item == null) {
                    DebugLog.logWarn(TAG, "openFile: logItem is null");
                    continue;
                }
                int fileT = WalletUtils.getFileTypeFromPath(item.getFilePath());
                // Only images and videos go to the viewer; secure store request entries are
                // skipped even when they hold one.
                boolean isEntered = fileT == 2 || fileT == 3;
                if (isEntered && !item.getSubtype().equalsIgnoreCase("request_store_secure_file_received") &&
                        !item.getSubtype().equalsIgnoreCase("request_store_secure_file_send")) {

                    String tempPath = LogItem.getLogItemFileAbsolutePath(getFilesDir().getPath(), item);
                    // filePathList and logItemList are filled together, so both hold the same
                    // items at the same indices.
                    filePathList.add(tempPath);

                    String fileLog = new Gson().toJson(item);
                    logItemList.add(fileLog);

                    DebugLog.logWarnIfEnabled(TAG, "image file = " + item.getFilePath());
                }
            }
            // Audio is stopped before the viewer opens so the two do not play together.
            if (audioPlayer != null) {
                audioPlayer.pause();
                audioPlayer.stop();
                isPlaying = false;
            }
            Intent intent = new Intent(HistoryActivity.this, FileViewerActivity.class);
            Bundle extras = new Bundle();
            extras.putString("file_original_path", filePath);
            extras.putString("file_uid_from_history", targetId);
            extras.putStringArrayList("file_LIST_from_history", filePathList);
            extras.putStringArrayList("log_LIST_from_history", logItemList);
            intent.putExtras(extras);
            intent.putExtra("file_watermark", true);
            startActivity(intent);
        }
    }

    /**
     * Accepts a secure store request: records an accepted entry first, then sends the reply
     * command. Without a signed-up own contact nothing is recorded or sent.
     */
    private void acceptStoreFile(final String logItemJsonString) {
        DebugLog.logDebug(TAG, "acceptStoreFile()");
        DebugLog.logDebugIfEnabled(TAG, "acceptStoreFile, logItemJsonString = " + logItemJsonString);
        final ContactShortcut selfContact = SharedPrefManager.getInstance(this).loadSignUpContact();
        if (selfContact == null) {
            Log.e(TAG, "acceptStoreFile: selfContact is null");
            return;
        }
        final LogItem item = LogItem.getLogItemFromJson(logItemJsonString);
        // store request status 2 is accepted
        RubyLogManager.getInstance(this)
                .addRequestStoreSecureFileMsgLog(item.getX3FileHash(), autoDeleteEnabled, selfContact, contactShortcut, "", item.getCreditTransferId(),
                        2,
                        new OnRubyLogCallback() {

                            @Override
                            public void onPostLog(LogItem renewedLogItem) {
                                // set origin file path into accepted request_secure_store
                                renewedLogItem.setFilePath(item.getFilePath());
                                // The new entry is stored as no longer pending before the reply
                                // goes out.
                                LogItem.setInMemoryPending(renewedLogItem, false);
                                RubyLogManager.getInstance().updateLogItem(renewedLogItem, null);

                                JSONObject object = new JSONObject();
                                try {
                                    object.put("cmd", "ext_secure_file_request_store");
                                    object.put("text", item.getFileName());
                                    object.put("from", selfContact.getSipAccount());
                                    object.put("filePath", item.getFilePath());
                                    object.put("inputString", item.getFileName());
                                    // The reply carries the new entry's message id, while
                                    // securefileMessageId refers back to the request through the
                                    // original item's credit transfer id.
                                    JsonHelper.putObject(object, "messageId", renewedLogItem.getMessageId());
                                    object.put("securefileMessageId", item.getCreditTransferId());
                                    object.put("storeRequestStatus", 2);
                                    object.put("bAutoDeleteLogPolicyEnabled", autoDeleteEnabled);
                                    // Flagged for supporters when either this screen or the
                                    // contact supports R9.
                                    if (isR9Support || contactShortcut.isTypeR9Support()) {
                                        object.put("bSentForSupporter", Boolean.valueOf(true));
                                    }
                                    Intent serviceIntent = new Intent("voip_send_text");
                                    serviceIntent.putExtra("account", contactShortcut.getSipAccount());
                                    serviceIntent.putExtra("send_text", object.toString());
                                    serviceIntent.putExtra("log_item", logItemJsonString);
                                    serviceIntent.setClass(HistoryActivity.this, VoipService.class);
                                    startService(serviceIntent);
                                } catch (JSONException jsonException) {
                                    Log.w(TAG, Log.getStackTraceString(jsonException));
                                }
                            }

                            @Override
                            public void onDeleteLog(LogItem logItem) {
                            }

                            @Override
                            public void onLogList(List logList) {
                            }
                        });
    }

    private void onLogItemClick(LogItem logItem) {
        openFile(logItem);
    }

    private int duration;
    private LogItem agreeLogItem;


    private int selectedItemIndex;
    private boolean isListScrolling;

    private int playingItemIndex;
    private boolean isDirtyData;
    RelativeLayout headerLayout;

    /**
     * Opens the file behind a log item. A blank path only logs and returns; a path whose file is
     * gone shows a message. Type 4 plays through voicePlayer, types 5 and 6 are refused with a
     * message, and every other type goes to FileViewerActivity.
     */
    private void openSingleFile(LogItem item, LogItemViewHolder holder) {
        AppLogger.logVerbose(TAG, "openSingleFile()");
        String filePath = LogItem.getLogItemFileAbsolutePath(getFilesDir().getPath(), item);
        if (TextUtils.isEmpty(filePath)) {
            AppLogger.logError(TAG, "filePath should not be null");
            return;
        } else {
            AppLogger.logDebugFormatIfEnabled(TAG, "filePath = %s", filePath);
        }

        File file = new File(filePath);
        boolean isExist = file.exists();
        if (!isExist) {
            AppLogger.logError(TAG, "filePath does not exist");
            showMessageById(R.string.file_no_exist, true);
            return;
        }

        int fileType = FileUtils.getFileTypeFromPath(filePath);
        if (fileType == 4) {
            if (!TextUtils.isEmpty(recordedPath)) {
                setVoiceMode(VOICE_STATE_RECORDED);
            }

            // Both branches pause the current clip before starting the new one. When a clip was
            // already playing, the value returned by playOrReplay becomes the new playing state;
            // otherwise the state is set to true outright.
            if (isPlaying) {
                Log.i(TAG, "stop now playing");
                audioPlayer.pause();
                isPlaying = audioPlayer.playOrReplay(filePath, new PlayerCallback() {
                    @Override
                    public void onStop() {
                        Log.i(TAG, "onPlayerStop");
                        isPlaying = false;
                        playingPosition = -1;
                        resetAnimation();

                        // The opened ack is sent only once per received file: after sending, the
                        // item is marked "received_image_ack" and saved, so later stops of the
                        // same clip skip this block.
                        if ((item.getSubtype().equalsIgnoreCase("file received")) && (!item.getCreditTransferId().equalsIgnoreCase("received_image_ack")) && (fileType == 4)) {
                            sendOpenedAck(item.getMessageId());
                            item.setCreditTransferId("received_image_ack");
                            RubyLogManager.getInstance().updateLogItemByMessageId(item, null);
                        }
                    }

                    @Override
                    public void onComplete() {
                        Log.i(TAG, "onPlayerStart");
                    }

                    @Override
                    public void onError(int playbackState, String message) {
                        // An error resets the same state as a normal stop but sends no opened ack.
                        Log.w(TAG, "onPlayerError: error = " + playbackState + ", reason = " + message);
                        isPlaying = false;
                        playingPosition = -1;
                        resetAnimation();
                    }
                }, isPlaying);
            } else {
                audioPlayer.pause();
                audioPlayer.playOrReplay(filePath, new PlayerCallback() {
                    @Override
                    public void onStop() {
                        Log.i(TAG, "onPlayerStop");
                        isPlaying = false;
                        playingPosition = -1;
                        resetAnimation();

                        if ((item.getSubtype().equalsIgnoreCase("file received")) && (!item.getCreditTransferId().equalsIgnoreCase("received_image_ack")) && (fileType == 4)) {
                            sendOpenedAck(item.getMessageId());
                            item.setCreditTransferId("received_image_ack");
                            RubyLogManager.getInstance().updateLogItemByMessageId(item, null);
                        }
                    }

                    @Override
                    public void onComplete() {
                        Log.i(TAG, "onPlayerStart");
                    }

                    @Override
                    public void onError(int playbackState, String message) {
                        Log.w(TAG, "onPlayerError: error = " + playbackState + ", reason = " + message);
                        isPlaying = false;
                        playingPosition = -1;
                        resetAnimation();
                    }
                }, false);
                isPlaying = true;
            }

        } else if (fileType == 6 || fileType == 5) {
            showMessageById(R.string.toast_message_click_unsupported_document_file, true);
        } else {
            // The viewer lists get an entry only when the item's own file path is type 1, 2 or 3;
            // for any other type both lists go out empty. An entry's path and its Gson JSON sit at
            // the same index.
            List<LogItem> list = Collections.synchronizedList(new ArrayList<>());
            ArrayList<String> filePathList = new ArrayList<>();
            ArrayList<String> logItemList = new ArrayList<>();
            list.addAll(logItems);
            Collections.sort(list, (o1, o2) -> Long.compare(o1.getCreatedDatetime(), o2.getCreatedDatetime()));
            int type = FileUtils.getFileTypeFromPath(item.getFilePath());
            if (type == 2 || type == 1 || type == 3) {
                filePathList.add(LogItem.getLogItemFileAbsolutePath(getFilesDir().getPath(), item));
                Gson gson = new Gson();
                String json = gson.toJson(item);
                logItemList.add(json);
                AppLogger.logWarnIfEnabled(TAG, "image file = " + item.getFilePath());
            }

            // Voice playback stops before the viewer opens, so audio does not keep going behind
            // it.
            VoicePlayer currentPlayer = audioPlayer;
            if (currentPlayer != null) {
                currentPlayer.pause();
                audioPlayer.stop();
                isPlaying = false;
            }

            Intent intent = new Intent(HistoryActivity.this, FileViewerActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("file_original_path", filePath);
            bundle.putString("file_uid_from_history", targetId);
            bundle.putStringArrayList("file_LIST_from_history", filePathList);
            bundle.putStringArrayList("log_LIST_from_history", logItemList);
            intent.putExtras(bundle);
            intent.putExtra("file_watermark", true);
            startActivity(intent);
        }
    }

    private void openLogItem(LogItem item, LogItemViewHolder holder) {
        openSingleFile(item, holder);
    }

    /**
     * Runs only while the app is in the foreground. The ack is sent after every log of the target
     * is marked read, from onLogList; the delete and post callbacks are ignored.
     */
    private void readAndSendMessageAck(String targetUid) {
        AppLogger.logDebug(TAG, "readAndSendMessageAck()");
        if (!ActivityEventManager.getInstance().isInForeground()) {
            return;
        }

        RubyLogManager.getInstance(HistoryActivity.this).updateAllLogsAsReadByTargetId(targetUid, new OnRubyLogCallback() {

            @Override
            public void onLogList(List<LogItem> logItems) {
                sendMessageAck();
            }

            @Override
            public void onDeleteLog(LogItem item) {

            }

            @Override
            public void onPostLog(LogItem logItem) {

            }
        });
    }

    /**
     * Sets up the cancel and agree buttons, but only for "request_store_secure_file_received"
     * rows; other rows leave the buttons untouched.
     */
    private void receiveStoreSecureFileOnClick(LogItemViewHolder holder, LogItem item, int position) {
        AppLogger.logDebug(TAG, "receiveStoreSecureFileOnClick()");
        if (!item.getSubtype().equalsIgnoreCase("request_store_secure_file_received")) {
            AppLogger.logDebug(TAG, "receiveStoreSecureFileOnClick, not store secure file");
            return;
        }

        View cancelButton = holder.cancelButton;
        if (cancelButton != null) {
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (contactShortcut != null) {
                        NotificationHelper.getInstance(context).cancelUserNotificationOnR2(contactShortcut.getEmail());
                    }

                    // The adapter position is one ahead of the logItems index, so position 1 maps
                    // to logItems[0]. Position 0 gives -1 and is rejected below.
                    int i = position - 1;
                    AppLogger.logDebugFormat(TAG, "onClick: position = %d", i);

                    if (isFinishing()) {
                        AppLogger.logWarn(TAG, "activity is finishing");
                        return;
                    }

                    if (i < 0 || i >= logItems.size()) {
                        AppLogger.logError(TAG, "position is invalid");
                        return;
                    }

                    selectedPosition = i;
                    LogItem clickedItem = logItems.get(i);
                    if (clickedItem == null) {
                        AppLogger.logErrorFormat(TAG, "item is null", i);
                        return;
                    }

                    SwitchboardManager switchboardManager = SwitchboardManager.getInstance(HistoryActivity.this);
                    int callingState = switchboardManager.getCallingState();
                    // Calling state 0 is the only state in which these buttons act.
                    if (callingState != 0) {
                        AppLogger.logWarn(TAG, "only work in idle mode");
                        return;
                    }

                    ContactShortcut contact = switchboardManager.getContactFromMap(clickedItem.getTargetId());
                    // A missing contact is tolerated only in mode 2.
                    if (mode != 2 && contact == null) {
                        AppLogger.logError(TAG, "target contact should not be null");
                        return;
                    }

                    AppLogger.logDebugFormatIfEnabled(TAG, "target contact uid = %s", clickedItem.getTargetId());
                    // The image check and the linked-item lookup use the row's bound item; the
                    // subtype switch uses the item at position - 1.
                    int fileType = FileUtils.getFileTypeFromPath(item.getFilePath());
                    if (fileType != 2) {
                        AppLogger.logWarn(TAG, "receiveStoreSecureFileOnClick: file is not image");
                        return;
                    }

                    LogItem logItem;
                    switch (clickedItem.getSubtype()) {
                        case "request_store_secure_file_received":
                            logItem = item.getCreditTransferIdIsMessageIdLogItem(item, logItems);
                            if (logItem != null) {
                                openLogItem(logItem, holder);
                            } else {
                                AppLogger.logError(TAG, "receiveStoreSecureFileOnClick: logItemIsMessageId is null");
                            }

                            break;

                        default:
                            break;
                    }
                }
            });
        }

        View agreeButton = holder.agreeButton;
        if (agreeButton != null) {
            agreeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (contactShortcut != null) {
                        NotificationHelper.getInstance(context).cancelUserNotificationOnR2(contactShortcut.getEmail());
                    }

                    int i = position - 1;
                    AppLogger.logDebugFormat(TAG, "onClick: position = %d", i);

                    if (isFinishing()) {
                        AppLogger.logWarn(TAG, "activity is finishing");
                        return;
                    }

                    if (i < 0 || i >= logItems.size()) {
                        AppLogger.logError(TAG, "position is invalid");
                        return;
                    }

                    selectedPosition = i;
                    LogItem clickedItem = logItems.get(i);
                    if (clickedItem == null) {
                        AppLogger.logErrorFormat(TAG, "item is null", i);
                        return;
                    }

                    SwitchboardManager switchboardManager = SwitchboardManager.getInstance(HistoryActivity.this);
                    int callingState = switchboardManager.getCallingState();
                    if (callingState != 0) {
                        AppLogger.logWarn(TAG, "only work in idle mode");
                        return;
                    }

                    ContactShortcut contact = switchboardManager.getContactFromMap(clickedItem.getTargetId());
                    if (mode != 2 && contact == null) {
                        AppLogger.logError(TAG, "target contact should not be null");
                        return;
                    }

                    AppLogger.logDebugFormatIfEnabled(TAG, "target contact uid = %s", clickedItem.getTargetId());

                    LogItem logItem;
                    switch (clickedItem.getSubtype()) {
                        case "request_store_secure_file_received":
                            // The agree dialog opens only for read status 111, and only when a
                            // linked item is found through the credit transfer id.
                            if (item.getReadStatus() == 111) {
                                // Stored before the dialog opens, so the item is already recorded
                                // by the time sendCallback runs.
                                agreeLogItem = item;
                                logItem = item.getCreditTransferIdIsMessageIdLogItem(item, logItems);
                                if (logItem != null) {
                                    // Dismissing first leaves at most one agree dialog on screen.
                                    agreeRequest.dismissDialog();
                                    agreeRequest.showDialog(7, 34, item.getLogItemJsonString(), sendCallback);
                                }
                            }

                            break;

                        default:
                            break;
                    }
                }
            });
        }
    }

    /**
     * Builds the screen. Both guards finish the activity before any view or receiver is set up, so
     * every later step can rely on a logged-in key client and on no call being active.
     */
    private void init() {
        AppLogger.logDebug(TAG, "init()");
        if (!KeyProxyManager.getInstance().isActiveKeyProxyLogin()) {
            AppLogger.logError(TAG, "onCreate: KeyClient is not login yet");
            Intent intent = new Intent(getApplicationContext(), SplashActivity.class);
            // CLEAR_TOP returns to an existing SplashActivity instance instead of stacking a new
            // one.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);

            // finish current activity
            finish();
            return;
        }

        // Calling states 1, 2 and 3 close this screen; only the idle state 0 lets it open.
        if (SwitchboardManager.getInstance(HistoryActivity.this).getCallingState() == 3 || SwitchboardManager.getInstance(HistoryActivity.this).getCallingState() == 2 || SwitchboardManager.getInstance(HistoryActivity.this).getCallingState() == 1) {
            AppLogger.logError(TAG, "in talking state, finished HistoryActivity");
            finish();
            return;
        }

        context = this;
        activity = this;

        mediaPicker = new FileChooser();

        // Both handlers post to the main thread.
        handler = new Handler(context.getMainLooper());
        uiHandler = new Handler(Looper.getMainLooper());
        actionDispatcher = new LostFoundDialogPresenter();
        actionDispatcher.setFragmentManager(getSupportFragmentManager());

        agreeRequest = new LostFoundDialogPresenter();
        agreeRequest.setFragmentManager(getSupportFragmentManager());

        bottomSheetC = new LostFoundDialogPresenter();
        bottomSheetC.setFragmentManager(getSupportFragmentManager());

        // FLAG_SECURE keeps the window out of screenshots and off non-secure displays.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);

        // A reload refreshes the list and then the X3 file list of the signed-up contact. On
        // success the group X3 button is shown or hidden; on failure it keeps its current
        // visibility.
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent != null) {
                    String action = intent.getAction();
                    if (action != null) {
                        if (action.equals("action_history_reload")) {
                            AppLogger.logInfo(TAG, "onReceive: action_history_reload");
                            // The adapter can still be null here, because the first reload is sent
                            // before the adapter is created.
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }

                            ContactShortcut shortcut = SharedPrefManager.getInstance().loadSignUpContact();
                            if (shortcut != null) {
                                X3Manager.getInstance().getS3p2pFileList("HistoryActivity",
                                        "",
                                        false,
                                        shortcut.getEmail(),
                                        new Callback.NormalCallback() {
                                            @Override
                                            public void onSucceeded() {
                                                if (contactShortcut != null) {
                                                    boolean hashX3Group = SwitchboardManager.getInstance().isContainHashX3Group(contactShortcut.getEmail());
                                                    boolean isShowX3 = X3Manager.getInstance().showX3(hashX3Group);
                                                    AppCompatImageView groupX3 = findViewById(R.id.buttonGroupX3);
                                                    if (isShowX3) {
                                                        groupX3.setVisibility(View.VISIBLE);
                                                    } else {
                                                        groupX3.setVisibility(View.GONE);
                                                    }
                                                }
                                            }

                                            @Override
                                            public void onFail() {

                                            }
                                        }
                                );
                            }
                        }
                    }
                }
            }
        };

        // From API 33 the receiver is registered on the context with RECEIVER_EXPORTED; below that
        // it goes through LocalBroadcastHelper. The initial reload below always goes through
        // LocalBroadcastHelper, whichever path registered the receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver,
                    new IntentFilter("action_history_reload"),
                    Context.RECEIVER_EXPORTED);
        } else {
            LocalBroadcastHelper.getInstance(context).registerReceiver(
                    receiver,
                    new IntentFilter("action_history_reload")
            );
        }

        LocalBroadcastHelper.getInstance(context).sendBroadcast(new Intent("action_history_reload"));
        // Every findViewById call below needs this layout, so nothing that looks up views may move
        // above this line.
        setContentView(R.layout.activity_history);
        setSnackbarContainer(this.findViewById(R.id.base_container));

        contentLayout = (LinearLayout) this.findViewById(R.id.layout_voice_panel);
        contentLayout.setOnClickListener(this);
        contentLayout.setVisibility(View.GONE);
        isReplyPanelOpen = false;
        dirty = false;
        isFirstLoad = false;

        summaryView = (TextView) findViewById(R.id.voice_waring);
        summaryView.setVisibility(View.VISIBLE);

        cancelIcon = (ImageView) this.findViewById(R.id.image_voice_mail_cancel);
        cancelIcon.setOnClickListener(this);
        cancelIcon.setVisibility(View.GONE);

        deleteIconView = (ImageView) this.findViewById(R.id.image_voice_mail_send);
        deleteIconView.setOnClickListener(this);
        deleteIconView.setVisibility(View.GONE);

        micIcon = (ImageView) this.findViewById(R.id.image_voice_record);
        micIcon.setOnTouchListener(this);
        micIcon.setVisibility(View.VISIBLE);

        playButton = (ImageView) this.findViewById(R.id.image_voice_recorded);
        playButton.setOnClickListener(this);
        playButton.setVisibility(View.GONE);

        playingIcon = (ImageView) this.findViewById(R.id.image_voice_pause);
        playingIcon.setOnClickListener(this);
        playingIcon.setVisibility(View.GONE);

        // The pause image's drawable must be an AnimationDrawable in the layout, or this cast
        // throws.
        loadingAnimation = (AnimationDrawable) playingIcon.getDrawable();

        adapter = new HistoryAdapter(this);
        listView = (ListView) findViewById(R.id.logList);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(itemClickListener);
        listView.setOnScrollListener(scrollListener);
        // Returning false lets the list still scroll and handle clicks. A touch down only closes
        // the keyboard and the reply panel.
        listView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    hideSearchKeyboard();
                    hideReplyPanel();
                }
                return false;
            }
        });

        // TRANSCRIPT_MODE_NORMAL scrolls to the newest row on a data change only when the list is
        // already at the bottom.
        listView.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);

        playerView = (SimpleExoPlayerView) findViewById(R.id.player_view);
        playerView.requestFocus();
        // The player is created first so the helper below receives a non-null player.
        if (player == null) {
            initPlayer();
        }

        if (playbackHelper == null) {
            playbackHelper = new VideoPlayerWrapper(HistoryActivity.this, player, playerView);
        }

        voiceRecorder = new VoiceRecorder(getBaseContext());
        audioPlayer = new VoicePlayer(getBaseContext());
        // 78 dp in pixels, truncated by the int cast: at a density of 2.0 this gives 156, at 2.75
        // it gives 214.
        dimensionPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                78, context.getResources().getDisplayMetrics());

        replyHintContainer = (RelativeLayout) findViewById(R.id.replyHintContainer);
        replyHintCancel = (ImageView) findViewById(R.id.replyHintCancel);
        replyHintImage = (ImageView) findViewById(R.id.replyHintImage);
        replyHintFile = (ImageView) findViewById(R.id.replyHintFile);
        replyHintText = (TextView) findViewById(R.id.replyHintText);
        headerLayout = (RelativeLayout) findViewById(R.id.replyHintFileContainer);
    }
    private int r9SupportType;
    private long mActivityCreateTime;
    private String contactPublicKey;
    private String address;
    private int mMode;
    private boolean r9SupportMakeCall;
    private boolean mMoreMessageRemaining;
    private boolean isAutoDeleteMsgEnable;
    private boolean isR9SupporterChatting;
    private long mLastLogTime;
    private int stateCode;
    private boolean pendingFlag;


    // Asks the peer to store a secure file
    private void requestStoreFile(final String imgText, final String filePath) {
        AppLogger.logDebug(TAG, "requestStoreFile()");
        final ContactShortcut selfContact = SharedPrefManager.getInstance(this).loadSignUpContact();
        if (selfContact == null) {
            Log.e(TAG, "requestStoreFile: selfContact is null");
            return;
        }

        // The two lists are filled in step, so index i of the UID list belongs to index i of the
        // key list. Self comes first and the contact second, so the text is encrypted for both
        // keys.
        final List<String> recipientUidList = new ArrayList<>();
        final List<byte[]> recipientKeyList = new ArrayList<>();

        recipientUidList.add(selfContact.getUid());
        recipientKeyList.add(DataUtil.hexStringToBytes(selfContact.getPublicKey()));

        recipientUidList.add(contactShortcut.getUid());
        recipientKeyList.add(DataUtil.hexStringToBytes(contactShortcut.getPublicKey()));

        final LogItem fileLogItem = LogItem.getLogItemFromJson(imgText);
        AppLogger.logDebugIfEnabled(TAG, "requestStoreFile: fileLogItem = " + new Gson().toJson(fileLogItem));

        // Encryption is asynchronous. On failure only a warning is logged, and no log entry is
        // created and nothing is sent.
        FileCryptoManager.getInstance(this).encryptTextWithKeys(filePath, recipientUidList, recipientKeyList, new EncryptCallback3() {
            @Override
            public void onFailed(int error, String message) {
                Log.w(TAG, "onFailed: error = " + error + ", reason = " + message);
            }

            @Override
            public void onTextEncrypted(final String text, String uid, String publicKey, String mdc) {
                AppLogger.logDebug(TAG, "sendMessageAck: onTextEncrypted()");
                // The log entry is written first and the message is sent only from onPostLog. This
                // way the new entry's message ID becomes both messageId and storeRequestId in the
                // payload, while securefileMessageId keeps the ID of the original file message
                // parsed from imgText.
                RubyLogManager.getInstance(HistoryActivity.this).addRequestStoreSecureFileMsgLog(fileLogItem.getX3FileHash(), autoDeleteEnabled, selfContact, contactShortcut, text, fileLogItem.getMessageId(), 1, new OnRubyLogCallback() {
                    @Override
                    public void onPostLog(LogItem logItem) {
                        // The file path is attached and the in-memory pending flag is cleared
                        // before the update, so the stored entry carries the local path.
                        logItem.setFilePath(filePath);
                        LogItem.setInMemoryPending(logItem, false);
                        RubyLogManager.getInstance().updateLogItem(logItem, null);
                        JSONObject result = new JSONObject();
                        try {
                            result.put("cmd", "ext_secure_file_request_store");
                            result.put("text", text);
                            result.put("inputString", fileLogItem.getFileName());
                            JsonHelper.putObject(result, "messageId", logItem.getMessageId());
                            result.put("from", selfContact.getSipAccount());
                            result.put("filePath", filePath);
                            result.put("securefileMessageId", fileLogItem.getMessageId());
                            result.put("storeRequestId", logItem.getMessageId());
                            result.put("storeRequestStatus", 1);
                            result.put("bAutoDeleteLogPolicyEnabled", autoDeleteEnabled);
                            // The flag is added only when chatting with a support contact;
                            // otherwise the key is absent from the payload.
                            if (isR9Support || contactShortcut.isTypeR9Support()) {
                                result.put("bSentForSupporter", true);
                            }

                            // The payload goes to VoipService as a "voip_send_text" action
                            // addressed to the contact's SIP account.
                            Intent intent = new Intent("voip_send_text");
                            intent.putExtra("account", contactShortcut.getSipAccount());
                            intent.putExtra("send_text", result.toString());
                            intent.setClass(HistoryActivity.this, VoipService.class);
                            startService(intent);
                        } catch (JSONException e) {
                            Log.w(TAG, Log.getStackTraceString(e));
                        }
                    }
                    @Override
                    public void onDeleteLog(LogItem logItem) {  }
                    @Override
                    public void onLogList(List logItems) {}
                });
            }
        });
    }

    /**
     * Sets up the screen for the target in the intent, and runs again when a new intent arrives.
     * The guards run in order: call state, key proxy login, then the sign-up contact. Each one
     * finishes the activity and returns before the intent is read.
     */
    private void reset(Intent intent) {
        AppLogger.logDebug(TAG, "reset()");

        // Any of calling states 1, 2 or 3 closes this screen and hands over to the call-status
        // launcher.
        if (SwitchboardManager.getInstance().getCallingState() == 3
                || SwitchboardManager.getInstance().getCallingState() == 2
                || SwitchboardManager.getInstance().getCallingState() == 1) {
            AppLogger.logError(TAG, "in talking state, finished HistoryActivity");
            finish();
            NotificationHelper.launchActivityByCallStatus();
            return;
        }

        if (!KeyProxyManager.getInstance().isActiveKeyProxyLogin()) {
            AppLogger.logError(TAG, "KeyClient is not login yet");
            finish();
            return;
        }

        // not login yet, return
        if (SharedPrefManager.getInstance(this).loadSignUpContact() == null) {
            AppLogger.logError(TAG, "self contact is null, not login yet");
            finish();
            return;
        }

        // Keeps the previous target so the code below can tell whether this call switches to
        // another conversation.
        String originID = targetId;
        AppLogger.logDebugIfEnabled(TAG, "reset: originID = " + originID);

        // A null intent keeps the previous target, mode and support fields. A missing mode extra
        // defaults to 1.
        if (intent != null) {
            targetId = intent.getStringExtra("HistoryActivity.TargetID");
            mode = intent.getIntExtra("HistoryActivity.Mode", 1);
            r9SupportType = intent.getIntExtra("HistoryActivity.R9Support.Type", 0);
            r9SupportMakeCall = intent.getBooleanExtra("HistoryActivity.R9Support.Make.Call", false);

            // Only mode 3 reads a contact from the intent. The mode-3 block below uses this
            // shortcut as the peer.
            if (mode == 3) {
                String dropContact = intent.getStringExtra("HistoryActivity.R2DropContact");
                shortcut = ContactShortcut.getContactShortcutFromJson(dropContact);
                contactPublicKey = shortcut.getPublicKey();
                address = shortcut.getEmail();
            }
        }
        // Covers both a null and an empty target ID.
        if (TextUtils.isEmpty(targetId)) {
            showMessageById(R.string.history_peer_not_found, true);
            finish();
            return;
        }

        // The log listener is registered only after the target has been validated.
        RubyLogManager.getInstance(this).registerRubyLogListener(this);

        AppLogger.logDebug(TAG, "reset: mTargetID = " + targetId);

        // Paging restarts for the target: no last log time, and more messages assumed to remain.
        mLastLogTime = 0;
        hasMore = true;

        inputEditText = (EditText) findViewById(R.id.history_edit_text);
        inputEditText.setBackgroundResource(R.drawable.history_edit_text_bottom_line);

        // Keyboard, reply panel, dialog and audio are torn down only when the target changes.
        // Reopening the same target leaves them as they are.
        if (!targetId.equals(originID)) {
            hideSearchKeyboard();
            hideReplyPanel();

            SwitchboardManager.getInstance(this).hideDialog();

            if (audioPlayer != null) {
                audioPlayer.stop();
                resetAnimation();
            }
        }

        inputEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    hideReplyPanel();
                }
            }
        });

        inputEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            // In mode 1 the button shows the call icon only while the field is empty. Any text, or
            // any other mode, shows the send icon.
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (inputEditText.getText().length() == 0) {
                    if (mode == 1) {
                        ImageView callSendButton = (ImageView) findViewById(R.id.buttonCallSend);
                        callSendButton.setImageResource(R.drawable.button_call);
                    } else {
                        ImageView callSendButton = (ImageView) findViewById(R.id.buttonCallSend);
                        callSendButton.setImageResource(R.drawable.button_send);
                    }
                } else {
                    ImageView callSendButton = (ImageView) findViewById(R.id.buttonCallSend);
                    callSendButton.setImageResource(R.drawable.button_send);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        inputEditText.addTextChangedListener(new ByteLengthLimitWatcher(500));
        View actionBarHistory = findViewById(R.id.actionbar_history);
        // The screen cannot work without the action bar, so it closes here.
        if (actionBarHistory == null) {
            AppLogger.logError(TAG, "actionbar_history is null");
            finish();
            return;
        }

        TextView t = (TextView) actionBarHistory.findViewById(R.id.title);
        t.setTextColor(this.getColor(R.color.white));
        t.setOnClickListener(this);

        actionBarHistory.findViewById(R.id.back).setOnClickListener(this);
        actionBarHistory.findViewById(R.id.title).setOnClickListener(this);
        actionBarHistory.findViewById(R.id.buttonFile).setOnClickListener(this);
        actionBarHistory.findViewById(R.id.buttonSwap).setOnClickListener(this);
        actionBarHistory.findViewById(R.id.fire_off).setVisibility(View.GONE);
        actionBarHistory.findViewById(R.id.fire_on).setVisibility(View.GONE);

        AppCompatImageView groupEdit = (AppCompatImageView) actionBarHistory.findViewById(R.id.buttonGroupEdit);
        groupEdit.setVisibility(View.GONE);
        AppCompatImageView groupNFC = (AppCompatImageView) actionBarHistory.findViewById(R.id.buttonGroupNFC);
        AppCompatImageView groupIcon = (AppCompatImageView) actionBarHistory.findViewById(R.id.buttonGroupX3);
        AppCompatImageView back = (AppCompatImageView) actionBarHistory.findViewById(R.id.back);

        // Modes 2 and 3 get the group colour and the blue back arrow. Outside them, the swap
        // button is shown only when X3 is not supported.
        if (mode == 2 || mode == 3) {
            back.setColorFilter(context.getResources().getColor(R.color.status_bar_background_group));
            back.setImageDrawable(getDrawable(R.drawable.back_blue));
        } else {
            if (!SharedPrefManager.getInstance().isX3Support()) {
                actionBarHistory.findViewById(R.id.buttonSwap).setVisibility(View.VISIBLE);
            }
            back.setColorFilter(getResources().getColor(R.color.status_bar_background_group));
        }
        View historyButtons = findViewById(R.id.historyButtons);

        if (historyButtons != null) {
            historyButtons.findViewById(R.id.buttonVoice).setOnClickListener(this);
            ImageView callSendButton = (ImageView) historyButtons.findViewById(R.id.buttonCallSend);
            callSendButton.setOnClickListener(this);

            if (inputEditText != null) {
                if (inputEditText.getText().length() == 0) {
                    callSendButton.setImageResource(R.drawable.button_call);
                } else {
                    callSendButton.setImageResource(R.drawable.button_send);
                }
            }

            // Modes 2 and 3 override the icon chosen above and always show send.
            if (mode == 2 || mode == 3) {
                callSendButton.setImageResource(R.drawable.button_send);
                historyButtons.setBackgroundColor(getResources().getColor(R.color.status_bar_background_group));
            } else {
                historyButtons.setBackgroundColor(getResources().getColor(R.color.holo_red_dark));
            }

            backgroundLayout = (LinearLayout) findViewById(R.id.callSendLayout);
            modeIcon = (ImageView) findViewById(R.id.decrypted_mode);
            modeIcon.setOnClickListener(this);
            modeIcon.bringToFront();

            // Decrypted mode is switched off on every reset. Its icon is visible only outside
            // modes 2 and 3.
            this.decryptedMode = false;
            if (mode == 2 || mode == 3) {
                backgroundLayout.setBackgroundColor(getResources().getColor(R.color.status_bar_background_group));
                modeIcon.setVisibility(View.INVISIBLE);
            } else {
                backgroundLayout.setBackgroundColor(getColor(R.color.holo_red_dark));
                modeIcon.setImageResource(R.drawable.encrypted_mode);
                modeIcon.setVisibility(View.VISIBLE);
            }
        }

        // A missing contact shows a message and calls finish(), but no return follows, so the log
        // query below still runs.
        if (mode == 1) {
            groupItem = null;
            contactShortcut = SwitchboardManager.getInstance(this).getContactFromMap(targetId);

            if (contactShortcut != null) {
                AppLogger.logDebugFormat(TAG, "reset: contact app platform = %s, app version = %s", contactShortcut.getAppPlatform(), contactShortcut.getAppVersion());

                X3Manager.getInstance().showX3(true);

                // The group icon is made visible only when the contact's email is in a hash X3
                // group. Its click listener is attached either way.
                if(SwitchboardManager.getInstance().isContainHashX3Group(contactShortcut.getEmail())) {
                    groupIcon.setVisibility(View.VISIBLE);
                }

                groupIcon.setOnClickListener(this);

                P2PBackUpManager.getInstance().initP2PBackUpList(contactShortcut.getEmail());
                t.setText(contactShortcut.getUsername());

                cancelUserNotification();

                actionBarHistory.findViewById(R.id.fire_on).setOnClickListener(this);
                actionBarHistory.findViewById(R.id.fire_off).setOnClickListener(this);

                // The same flag picks the fire_on or fire_off icon and is sent as
                // bAutoDeleteLogPolicyEnabled in store requests.
                autoDeleteEnabled = SwitchboardManager.getInstance().isContactAutoDelete(contactShortcut);

                AppLogger.logDebugIfEnabled(TAG, "reset: mAutoDeleteMsgEnable = " + autoDeleteEnabled);

                if (autoDeleteEnabled) {
                    actionBarHistory.findViewById(R.id.fire_off).setVisibility(View.GONE);
                    actionBarHistory.findViewById(R.id.fire_on).setVisibility(View.VISIBLE);
                } else {
                    actionBarHistory.findViewById(R.id.fire_on).setVisibility(View.GONE);
                    actionBarHistory.findViewById(R.id.fire_off).setVisibility(View.VISIBLE);
                }

                if (contactShortcut.isTypeR9Support()) {
                    // change action bar color
                    t.setTextColor(this.getResources().getColor(R.color.status_bar_background_group));
                    isR9Support = true;
                } else {
                    isR9Support = false;
                }
            } else {
                showMessageById(R.string.history_peer_not_found, true);
                finish();
            }

            // Logs load asynchronously. The selection is logList.size(), one past the last index;
            // for example, 20 logs select position 20. It is posted to the list so it runs after
            // the adapter has laid out the rows. Focus is requested only if a child exists at that
            // index.
            RubyLogManager.getInstance(this).getAllLogsByTargetId(targetId, new OnRubyLogCallback() {
                @Override
                public void onLogList(final List logList) {
                    displayLogList(logList);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (adapter != null) {
                                final int selection = logList.size();
                                listView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        AppLogger.logDebugIfEnabled(TAG, "reset: setSelection = " + selection);
                                        listView.setSelection(selection);

                                        View childAt = listView.getChildAt(selection);
                                        if (childAt != null) {
                                            AppLogger.logDebugIfEnabled(TAG, "reset: requestFocus = " + selection);
                                            childAt.requestFocus();
                                        }
                                    }
                                });
                            }
                        }
                    });
                }

                @Override
                public void onPostLog(LogItem logItem) {

                }

                @Override
                public void onDeleteLog(LogItem logItem) {

                }
            });

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    adapter.notifyDataSetChanged();
                }
            });
        }

        if (mode == 2) {
            groupEdit.setOnClickListener(this);
            groupEdit.setVisibility(View.VISIBLE);

            contactShortcut = null;
            // The creation time is refreshed on every group reset, not only in onCreate.
            startTime = System.currentTimeMillis();

            AppLogger.logDebug(TAG, "reset: new intent mActivityCreateTime = " + startTime);

            groupItem = null;
            groupItem = GroupManager.getInstance(this).getGroupByIdFromMap(targetId);

            if (groupItem != null) {
                for (ContactShortcut contact : groupItem.getMemberContactList()) {
                    P2PBackUpManager.getInstance().initP2PBackUpList(contact.getEmail());
                }

                // The title shows the group name with its member count, for example "Team(5)" for
                // five members.
                t.setText(groupItem.getGroupName() + "(" + groupItem.getAllMemberStringArray().length + ")");

                groupEdit.setVisibility(View.VISIBLE);
                Arrays.toString(groupItem.getAllMemberStringArray());

                groupNFC.setVisibility(View.VISIBLE);
                groupNFC.setOnClickListener(this);

                HDWalletInfo hdWallet = new Gson().fromJson(SharedPrefManager.getInstance().getMelreZaInfo(), HDWalletInfo.class);

                // NFC is hidden when the group has more than 8 members, or when the stored wallet
                // info parses and has a V2 address.
                if (groupItem.getAllMemberStringArray().length > 8 || (hdWallet != null && hdWallet.hasV2Address()))
                    groupNFC.setVisibility(View.GONE);
            } else {
                showMessageById(R.string.history_group_not_found, true);
                finish();

            }

        }
        // Mode 3 uses the contact decoded from the intent, not the switchboard map.
        if (mode == 3) {
            groupItem = null;
            contactShortcut = shortcut;

            if (contactShortcut != null) {
                AppLogger.logDebugFormat(TAG, "onCreate: contact app platform = %s, app version = %s", contactShortcut.getAppPlatform(), contactShortcut.getAppVersion());

                t.setText(contactShortcut.getUsername());

                cancelUserNotification();
            } else {
                showMessageById(R.string.history_peer_not_found, true);
                finish();
            }
        }

        // Clears any reply hint, filter and highlight on the UI thread. highlightText is cleared
        // only when an item was highlighted.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (replyHintContainer != null) {
                    replyHintContainer.setVisibility(View.GONE);
                    filterText = "";
                    if (highlightedLogItem != null) {
                        highlightText = "";
                    }
                    highlightedLogItem = null;
                    if (replyHintText != null) {
                        replyHintText.setText("");
                    }
                    adapter.notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * Cancels the pending credit transfer and marks its log item as cancelled.
     */
    private void cancelCreditTransfer() {
        showDialog(getProgressDialogFragment(context, false));
        // Uses creditTransferItem and logItem as set on the activity, so both must be non-null
        // when this runs.
        RubyCloudApi.getInstance().transferR2TTokenCancel(creditTransferItem.id, new Callback.DefaultCallback<TransferR2TTokenCancelResp>() {
            @Override
            public void onSucceeded(TransferR2TTokenCancelResp response) {
                AppLogger.logDebug(TAG, "transferR2TTokenCancel, onSucceeded");
                AppLogger.logDebugIfEnabled(TAG, "transferR2TTokenCancel = " + new Gson().toJson(response));

                // A copy of the log item is written with read status 104. This happens on both
                // success and failure.
                LogItem logItem = new LogItem(HistoryActivity.this.logItem);
                logItem.setReadStatus(104);
                RubyLogManager.getInstance(HistoryActivity.this).updateLogItem(logItem, null);

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hideDialog();
                    }
                });
            }

            @Override
            public void onFailed(RestfulError error) {
                AppLogger.logError(TAG, "responseTransferCredit, onFailed");

                LogItem logItem = new LogItem(HistoryActivity.this.logItem);
                logItem.setReadStatus(104);
                RubyLogManager.getInstance(HistoryActivity.this).updateLogItem(logItem, null);

                RestfulError.safeLog(error);
                // A quota error gets the generic failure dialog with the quota message. Every
                // other error goes through the presenter's dialog with logRequest.
                if (RestfulError.isV2QuotaExceeding(error)) {
                    actionDispatcher.dismissDialog();
                    showDialog(getGenericFailDialog(error, getString(R.string.xcoin_name), getString(R.string.dialog_message_v2_quota)));
                } else {
                    actionDispatcher.dismissDialog();
                    actionDispatcher.showDialog(5, 30, null, logRequest);
                }

                // The progress dialog is hidden on the UI thread in both outcomes.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hideDialog();
                    }
                });
            }
        });
    }

    private String lastSentMessageId;

    /**
     * Cancels the premium ticket transfer. The log item is set to read status 104 on success and
     * on failure alike, so it leaves the pending state whatever the server answers.
     */
    private void cancelR2PremiumTransfer(){

        showDialog(getProgressDialogFragment(context, false));

        RubyCloudApi.getInstance().transferR2PremiumTicketCancel(premiumTransferItem.r2PremiumTransferTransactionId,
                new Callback.DefaultCallback<TransferR2PremiumCancelResp>() {
                    @Override
                    public void onSucceeded(TransferR2PremiumCancelResp resp) {


                        DebugLog.logDebug(TAG, "transferR2TTokenCancel, onSucceeded");
                        DebugLog.logDebugIfEnabled(TAG, "transferR2TTokenCancel = " + new Gson().toJson(resp));

                        // A copy is updated and stored. The logItem field itself keeps its old
                        // status.
                        LogItem updatedItem = new LogItem(logItem);
                        updatedItem.setReadStatus(104);
                        RubyLogManager.getInstance(HistoryActivity.this).updateLogItem(updatedItem, null);

                        // The dialog is hidden through runOnUiThread so this works whichever
                        // thread delivers the callback.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                hideDialog();
                            }
                        });
                    }

                    @Override
                    public void onFailed(RestfulError error) {

                        DebugLog.logError(TAG, "responseTransferCredit, onFailed");

                        LogItem updatedItem = new LogItem(logItem);
                        updatedItem.setReadStatus(104);
                        RubyLogManager.getInstance(HistoryActivity.this).updateLogItem(updatedItem, null);

                        RestfulError.safeLog(error);

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                hideDialog();
                            }
                        });
                    }
                });
    }

    /**
     * Sends "accept" when isAccepted is true and "rejected" otherwise. These are the exact strings
     * passed to transferR2TTokenConfirm.
     */
    private void respondToCreditTransfer(boolean isAccepted) {

        String action = "rejected";

        if(isAccepted){
            action = "accept";
        }
        RubyCloudApi.getInstance().transferR2TTokenConfirm(action,
                creditTransferItem.id,
                new Callback.DefaultCallback<TransferR2TTokenConfirmResp>() {
                    @Override
                    public void onSucceeded(TransferR2TTokenConfirmResp resp) {

                        DebugLog.logDebug(TAG, "responseTransferCredit, onSucceeded");
                        DebugLog.logDebugIfEnabled(TAG, "responseTransferCredit = " + new Gson().toJson(resp));

                        final SharedPrefManager prefManager = SharedPrefManager.getInstance(HistoryActivity.this);
                        // Loaded before the wallet request, so the nested callback updates this
                        // same object's credit point.
                        final ExpiredTimeInfo expiredTimeInfo = prefManager.loadAccountExpiredDate();

                        // Read status 102 and item status 2 are set after any successful confirm,
                        // for an accept or a reject.
                        LogItem updatedItem = new LogItem(logItem);
                        updatedItem.setReadStatus(102);
                        RubyLogManager.getInstance(HistoryActivity.this).updateLogItem(updatedItem, null);

                        creditTransferItem.status = 2;
                        encryptTransferItemAndAddLog(creditTransferItem);

                        // The wallet is refetched after the confirm so the cached wallet info and
                        // credit point match the new balance before the result dialog opens.
                        RubyCloudApi.getInstance().getMelreZaAddress(new Callback.DefaultCallback<GetMelreZaAddressResp>() {
                            @Override
                            public void onSucceeded(GetMelreZaAddressResp res) {
                                DebugLog.logDebug(TAG, "responseTransferCredit: getMelreZaAddress.onSucceeded()");
                                DebugLog.logDebugIfEnabled(TAG, "responseTransferCredit: getMelreZaAddress, res = " + new Gson().toJson(res));
                                if (null == res) {
                                    return;
                                }

                                HDWalletInfo hdWalletInfo = new HDWalletInfo();
                                hdWalletInfo.setUIMode(res.bind_mode, res.email, res.addresses);

                                SharedPrefManager.getInstance().setMelreZaInfo(hdWalletInfo);
                                // The cast drops the fraction, e.g. a balance of 12.9 becomes 12.
                                expiredTimeInfo.setCreditPoint((long) hdWalletInfo.getUSDTBalance());

                                // Stays empty when the response has no received_counts value, so
                                // dialog 29 is then shown with an empty amount.
                                String balance = "";
                                TransferR2TTokenConfirmResp.ReceivedCounts receivedCounts =
                                        resp.received_counts;
                                // The amount arrives as a decimal string plus an exponent, e.g.
                                // value "1500000" with exp 6 gives 1.5.
                                if (null != receivedCounts && !TextUtils.isEmpty(receivedCounts.value)) {
                                    // received amount is value / 10^exp
                                    double useManValue = Double.valueOf(resp.received_counts.value);
                                    double afterExp = Double.valueOf(Double.valueOf(useManValue)/Math.pow(10, resp.received_counts.exp));

                                    double initCount = 0.0;
                                    initCount += afterExp;
                                    balance = WalletUtils.formatAmount(creditTransferItem.coin_name, initCount);
                                    // Only the "X Point" coin name, compared without case, gets
                                    // the localized coin label. Every other coin is labelled USDT.
                                    if("X Point".equalsIgnoreCase(creditTransferItem.coin_name)) {
                                        balance = balance + " " + getString(R.string.xcoin_name);
                                    }else{
                                        balance = balance + " USDT";
                                    }
                                }

                                // Reached only after both the confirm and the wallet refresh
                                // succeed.
                                actionDispatcher.dismissDialog();
                                actionDispatcher.showDialog(
                                        5,
                                        29,
                                        balance, logRequest);
                            }

                            @Override
                            public void onFailed(RestfulError error) {
                                DebugLog.logError(TAG, "responseTransferCredit: getR2WalletBalanceResp" +
                                        ".onFailed(), error = " + error.getMessage());

                                // A quota error is shown through the generic fail dialog with the
                                // quota message instead of dialog 9.
                                if(RestfulError.isV2QuotaExceeding(error)){
                                    actionDispatcher.dismissDialog();
                                    showDialog(getGenericFailDialog(error, getString(R.string.xcoin_name),  getString(R.string.dialog_message_v2_quota)));
                                }else {
                                    // A failed wallet refresh, after a successful confirm, lands
                                    // on the same dialog 30 as a failed confirm.
                                    actionDispatcher.dismissDialog();
                                    actionDispatcher.showDialog(
                                        5,
                                        30,
                                        null, logRequest);
                                }
                            }
                        });
                    }

                    @Override
                    public void onFailed(RestfulError error) {

                        DebugLog.logError(TAG, "responseTransferCredit, onFailed");

                        RestfulError.safeLog(error);

                        if(RestfulError.isV2QuotaExceeding(error)){
                            actionDispatcher.dismissDialog();
                            showDialog(getGenericFailDialog(error, getString(R.string.xcoin_name),  getString(R.string.dialog_message_v2_quota)));
                        }else {
                            actionDispatcher.dismissDialog();
                            actionDispatcher.showDialog(
                                5,
                                30,
                                null, logRequest);
                        }
                    }
                });
    }

    /**
     * Confirms a commodity ticket held in premiumTransferItem, sending its commodity_list_id and
     * transaction id. It does nothing when no item is set.
     */
    private void confirmR2CommodityTicket() {
        DebugLog.logDebug(TAG, "responseTransferR2BoxCommodity()");
        if (null == premiumTransferItem) {
            return;
        }

        String session_key = premiumTransferItem.r2PremiumTransferTransactionId;
        int commodity_list_id = premiumTransferItem.commodity_list_id;
        RubyCloudApi.getInstance().transferR2CommodityTicketConfirm(commodity_list_id, session_key, new Callback.DefaultCallback<TransferR2CommodityTicketConfirmResp>() {
            @Override
            public void onSucceeded(TransferR2CommodityTicketConfirmResp res) {
                DebugLog.logDebug(TAG, "transferR2CommodityTicketConfirm: onSucceeded()");
                DebugLog.logDebugIfEnabled(TAG, "transferR2CommodityTicketConfirm = " + new Gson().toJson(res));

                LogItem updatedItem = new LogItem(logItem);
                updatedItem.setReadStatus(102);
                RubyLogManager.getInstance(HistoryActivity.this).updateLogItem(updatedItem, null);

                actionDispatcher.dismissDialog();
                // The item is serialized for the dialog before its status is set to 2, so the
                // dialog JSON still carries the old status.
                actionDispatcher.showDialog(5,
                        45, new Gson().toJson(premiumTransferItem),
                        logRequest);

                // Status 2 is set before sendBoxPremiumTransfer so the peer receives the confirmed
                // state.
                premiumTransferItem.status = 2;
                sendBoxPremiumTransfer(premiumTransferItem);

                // The "premium_d2box" broadcast tells receivers that the premium box contents
                // changed.
                Intent selectIntent = new Intent("premium_d2box");
                sendBroadcast(selectIntent);
            }

            @Override
            public void onFailed(RestfulError error) {
                DebugLog.logError(TAG, "transferR2PremiumTicketConfirm: onFailed()");

                RestfulError.safeLog(error);
                // The error code is copied onto the item before it is serialized, so the failure
                // dialog can read it.
                if (error != null) {
                    premiumTransferItem.errorCode = error.getErrorCode();
                }

                actionDispatcher.dismissDialog();
                actionDispatcher.showDialog(5,
                        46, new Gson().toJson(premiumTransferItem),
                        logRequest);
            }
        });
    }

    /**
     * Accepts a premium ticket transfer, then refreshes the wallet create permission if it is not
     * already cached as granted.
     */
    private void confirmR2PremiumTicket() {
        DebugLog.logDebug(TAG, "responseTransferR2BoxPremium()");
        if (null == premiumTransferItem) {
            return;
        }

        String session_key = premiumTransferItem.r2PremiumTransferTransactionId;
        // Always sends "accept". This path has no reject branch.
        RubyCloudApi.getInstance().transferR2PremiumTicketConfirm(session_key, "accept",false, new Callback.DefaultCallback<TransferPremiumTicketConfirmResp>() {
            @Override
            public void onSucceeded(TransferPremiumTicketConfirmResp res) {
                DebugLog.logDebug(TAG, "transferR2PremiumTicketConfirm: onSucceeded()");
                DebugLog.logDebugIfEnabled(TAG, "transferR2PremiumTicketConfirm = " + new Gson().toJson(res));

                LogItem updatedItem = new LogItem(logItem);
                updatedItem.setReadStatus(102);
                RubyLogManager.getInstance(HistoryActivity.this).updateLogItem(updatedItem, null);

                actionDispatcher.dismissDialog();
                actionDispatcher.showDialog(5,
                        45, new Gson().toJson(premiumTransferItem),
                        logRequest);

                premiumTransferItem.status = 2;
                sendBoxPremiumTransfer(premiumTransferItem);

                Intent selectIntent = new Intent("premium_d2box");
                sendBroadcast(selectIntent);

                // The permission request only runs while the cached flag is false. A failure is
                // only logged and the cached roles stay as they were.
                if (!SharedPrefManager.getInstance().isMelreZaHasCreatePerm()) {
                    RubyCloudApi.getInstance().getMelreZaAddressCreatePermission(new Callback.DefaultCallback<GetMelreZaAddressCreatePermissionResp>() {
                        @Override
                        public void onSucceeded(GetMelreZaAddressCreatePermissionResp res) {
                            DebugLog.logDebug(TAG, "getMelreZaAddressCreatePermission.onSucceeded()");
                            DebugLog.logDebugIfEnabled(TAG, "getMelreZaAddressCreatePermission = " + new Gson().toJson(res));

                            // A null response leaves all three cached values unchanged.
                            if (null != res) {
                                SharedPrefManager.getInstance().setMelreZaCreatePerm(res.create_permission);
                                SharedPrefManager.getInstance().setPremiumRole(res.ever_month_redeem);
                                SharedPrefManager.getInstance().setRR2Role(res.is_RR2);
                            }
                        }

                        @Override
                        public void onFailed(RestfulError error) {
                            if (null != error) {
                                String errorMessage = error.getMessage();
                                if (!TextUtils.isEmpty(errorMessage)) {
                                    DebugLog.logError(TAG, "getMelreZaAddressCreatePermission.onFailed: errorMessage = " + errorMessage);
                                }
                            }
                        }
                    });
                }
            }

            @Override
            public void onFailed(RestfulError error) {
                DebugLog.logError(TAG, "transferR2PremiumTicketConfirm: onFailed()");

                RestfulError.safeLog(error);
                if (error != null) {
                    premiumTransferItem.errorCode = error.getErrorCode();
                }

                actionDispatcher.dismissDialog();
                actionDispatcher.showDialog(5,
                        46, new Gson().toJson(premiumTransferItem),
                        logRequest);
            }
        });
    }

    /**
     * Confirms an NFT swap using the stored wallet device token and the swap's transaction id. It
     * does nothing when no swap item is set.
     */
    private void confirmR2SwapNft() {
        DebugLog.logDebug(TAG, "responseTransferR2SwapNFT()");
        if (null == swapNftItem) {
            return;
        }

        String session_key = swapNftItem.r2PremiumTransferTransactionId;
        int commodity_list_id = swapNftItem.commodity_list_id;
        String device_token = SharedPrefManager.getInstance().getHTTP_HD_MelreZaDeviceToken();
        RubyCloudApi.getInstance().transferR2SwapNFTConfirmV2(device_token, session_key, new Callback.DefaultCallback<R2TZSwapReceiverConfirmV2Resp>() {
            @Override
            public void onSucceeded(R2TZSwapReceiverConfirmV2Resp res) {
                DebugLog.logDebug(TAG, "transferR2SwapNFTConfirmV2: onSucceeded()");
                DebugLog.logDebugIfEnabled(TAG, "transferR2SwapNFTConfirmV2 = " + new Gson().toJson(res));

                LogItem updatedItem = new LogItem(logItem);
                // Swaps use read status 104 rather than the 102 the ticket confirms use, and both
                // outcomes set it.
                updatedItem.setReadStatus(104);
                RubyLogManager.getInstance(HistoryActivity.this).updateLogItem(updatedItem, null);

                swapNftItem.status = 2;
                sendSwapNftTransfer(swapNftItem);

                Intent selectIntent = new Intent("premium_d2box");
                sendBroadcast(selectIntent);
            }

            @Override
            public void onFailed(RestfulError error) {
                DebugLog.logError(TAG, "transferR2SwapNFTConfirmV2: onFailed()");

                RestfulError.safeLog(error);
                if (error != null) {
                    // The expired-swap dialog is shown only when an error object is present. The
                    // log status is updated in every failure.
                    swapNftItem.errorCode = error.getErrorCode();
                    showDialog(
                            getGenericFailDialog(null, getString(R.string.label_text_r2_swap),
                                    getString(R.string.ruby_log_d2_box_r2_swap_expired)));
                }

                LogItem updatedItem = new LogItem(logItem);
                updatedItem.setReadStatus(104);

                RubyLogManager.getInstance(HistoryActivity.this).updateLogItem(updatedItem, null);
            }
        });
    }

    /**
     * Sends an "opened" ack for messageId to the contact. The payload is our own sign-up contact
     * JSON, encrypted for both ourselves and the contact.
     */
    private void sendOpenedAck(final String messageId) {
        DebugLog.logDebug(TAG, "sendImageMessageAck: messageId = " + messageId);

        ContactShortcut myContact = SharedPrefManager.getInstance(this).loadSignUpContact();
        final String text = myContact.getContactShortcutJsonString();
        // The uids and publicKeyList entries pair up by index, so each uid must be added together
        // with its own key.
        List<String> uids = new ArrayList<>();
        List<byte[]> publicKeyList = new ArrayList<>();
        uids.add(myContact.getUid());
        publicKeyList.add(DataUtil.hexStringToBytes(myContact.getPublicKey()));
        uids.add(contactShortcut.getUid());
        publicKeyList.add(DataUtil.hexStringToBytes(contactShortcut.getPublicKey()));

        // When encryption fails, the failure is only logged and no ack is sent.
        FileCryptoManager.getInstance(this).encryptTextWithKeys(text, uids, publicKeyList, new EncryptCallback3() {
            @Override
            public void onTextEncrypted(String encrypted, String key1, String key2, String iv) {
                DebugLog.logDebug(TAG, "sendImageMessageAck: onTextEncrypted()");

                JSONObject json = new JSONObject();
                try {
                    json.put("cmd", "ext_messages_opened_ack");
                    json.put("text", encrypted);
                    json.put("inputString", "Opened Ack");
                    JsonHelper.putObject(json, "messageId", messageId);
                    // "from" is our own SIP account, and the intent's "account" extra is the
                    // recipient's.
                    json.put("from", myContact.getSipAccount());

                    // bSentForSupporter is added only when isR9Support is set, and it is left out
                    // otherwise.
                    if(isR9Support){
                        json.put("bSentForSupporter", true);
                    }

                    Intent serviceIntent = new Intent("voip_send_text");
                    serviceIntent.putExtra("account",
                            contactShortcut.getSipAccount());
                    serviceIntent.putExtra("send_text", json.toString());
                    serviceIntent.setClass(HistoryActivity.this, VoipService.class);
                    startService(serviceIntent);
                } catch (JSONException e) {
                    Log.w(TAG, Log.getStackTraceString(e));
                }
            }

            @Override
            public void onFailed(int i, String s) {
                Log.w(TAG, "onFailed: error = " + i + ", reason = " + s);
            }
        });
    }

    /**
     * Stores the outgoing premium transfer in the log first. The push is sent only from onPostLog,
     * so it carries the stored item's messageId.
     */
    private void addR2BoxPremiumTransferLogAndPush(ContactShortcut srcContactShortcut, ContactShortcut dstContactShortcut,
                                                   final String text, final R2BoxPremiumTransferItem tranferItem) {
        DebugLog.logDebug(TAG, "addTransferR2BoxPremiumItemLogAndSendPush()");

        // The auto-delete setting is taken from the destination contact and is passed to both the
        // log and the push payload.
        RubyLogManager.getInstance().addSendR2BoxPremiumMsgLog(
                dstContactShortcut.getAutoDeleteMsgEnable(),
                srcContactShortcut,
                dstContactShortcut,
                text,
                tranferItem.r2PremiumTransferTransactionId,
                tranferItem.status,
                new OnRubyLogCallback() {
                    // Only onPostLog acts on the stored log. The other callbacks are intentionally
                    // empty.
                    @Override
                    public void onDeleteLog(LogItem logItem) {

                    }

                    @Override
                    public void onLogList(List<LogItem> logItemList) {

                    }

                    @Override
                    public void onPostLog(LogItem logItem) {
                        DebugLog.logDebug(TAG, "send transfer credit: logItem.id = " + logItem.getId());
                        SwitchboardManager.getInstance().setLastLogToContact(logItem);

                        JSONObject json = new JSONObject();
                        JsonHelper.putObject(json, "cmd", "ext_d2_box_r2_premium_transfer");
                        JsonHelper.putObject(json,"text", text);
                        // The whole item goes out as JSON in inputString, and its status and
                        // transaction id are also sent as separate fields.
                        JsonHelper.putObject(json,"inputString",  new Gson().toJson(tranferItem));
                        JsonHelper.putObject(json,"messageId",  logItem.getMessageId());
                        JsonHelper.putObject(json,"from", srcContactShortcut.getSipAccount());
                        JsonHelper.putInt(json, "r2PremiumTransferStatus", tranferItem.status);
                        JsonHelper.putObject(json,"r2PremiumTransferTransactionId", tranferItem.r2PremiumTransferTransactionId);

                        JsonHelper.putBoolean(json,
                                "bAutoDeleteLogPolicyEnabled",
                                dstContactShortcut
                                .getAutoDeleteMsgEnable());

                        if(dstContactShortcut.isTypeR9Support()){
                            JsonHelper.putBoolean(json, "bSentForSupporter", true);
                        }

                        Intent serviceIntent = new Intent("voip_send_r2_box_premium_transfer");
                        serviceIntent.putExtra("account",
                                dstContactShortcut.getSipAccount());
                        serviceIntent.putExtra("send_text", json.toString());
                        // The stored log item goes along with the intent so the service has the
                        // same record the push refers to.
                        serviceIntent.putExtra("log_item", logItem.LogItemToJsonString());
                        serviceIntent.setClass(getApplicationContext(), VoipService.class);
                        startService(serviceIntent);
                    }
                });
    }
    private ImageView modeIcon;


    private Animation animation;

    /**
     * Encrypts the signed-up user's contact card for two recipients, the user and this contact.
     * The finished acknowledgement is then handed to VoipService to be sent.
     */
    private void sendMessageAck() {
        AppLogger.logDebug(TAG, "sendMessageAck()");
        ContactShortcut signUpContact = SharedPrefManager.getInstance(this).loadSignUpContact();
        String json = signUpContact.getContactShortcutJsonString();
        List<String> targetUids = new ArrayList<>();
        List<byte[]> targetUserPublicKeys = new ArrayList<>();

        // targetUids and targetUserPublicKeys are parallel lists, so a uid and its public key must
        // be added at the same index. The user goes first, then the contact.
        targetUids.add(signUpContact.getUid());
        targetUserPublicKeys.add(DataUtil.hexStringToBytes(signUpContact.getPublicKey()));

        targetUids.add(contactShortcut.getUid());
        targetUserPublicKeys.add(DataUtil.hexStringToBytes(contactShortcut.getPublicKey()));

        FileCryptoManager.getInstance(this).encryptTextWithKeys(json, targetUids, targetUserPublicKeys, new EncryptCallback3() {
            @Override
            public void onFailed(int err, String reason) {
                Log.w(TAG, "onFailed: error = " + err + ", reason = " + reason);
            }

            @Override
            public void onTextEncrypted(String encryptedText, String hashValue, String keyValue, String ivValue) {
                // This runs in the encryption callback. Nothing is sent if encryption fails,
                // because onFailed only logs.
                AppLogger.logDebug(TAG, "sendMessageAck: onTextEncrypted()");

                JSONObject json = new JSONObject();
                try {
                    json.put("cmd", "ext_messages_received_ack");
                    json.put("text", encryptedText);
                    json.put("inputString", "Received Ack");

                    JsonHelper.putObject(json, "messageId", "messageId");
                    json.put("from", signUpContact.getSipAccount());

                    if (isR9Support) {
                        json.put("bSentForSupporter", true);
                    }

                    Intent serviceIntent = new Intent("voip_send_text");
                    serviceIntent.putExtra("account", contactShortcut.getSipAccount());
                    serviceIntent.putExtra("send_text", json.toString());
                    serviceIntent.setClass(HistoryActivity.this, VoipService.class);
                    startService(serviceIntent);
                } catch (JSONException e) {
                    Log.w(TAG, Log.getStackTraceString(e));
                }
            }
        });
    }



    /**
     * Stores the swap NFT log first and sends the push only from onPostLog. That way the outgoing
     * message carries the messageId of the stored log.
     */
    private void addTransferR2SwapNFTItemLogAndSendPush(final ContactShortcut mine, final ContactShortcut targetC, final String msg, final R2SwapNFTTransferItem transferItem) {
        AppLogger.logDebug(TAG, "addTransferR2SwapNFTItemLogAndSendPush()");

        OnRubyLogCallback logCallback = new OnRubyLogCallback() {
            @Override
            public void onLogList(List logItems) {

            }

            @Override
            public void onPostLog(LogItem logItem) {
                AppLogger.logDebug(TAG, "send transfer credit: logItem.id = " + logItem.getId());

                // The new log is recorded as the contact's last log before the push is sent.
                SwitchboardManager.getInstance().setLastLogToContact(logItem);

                JSONObject json = new JSONObject();
                JsonHelper.putObject(json, "cmd", "ext_d2_box_r2_swap_nft_confirmed");
                JsonHelper.putObject(json, "text", msg);

                Gson gson = new Gson();
                // The whole transfer item goes into inputString as Gson JSON. Status and
                // transaction id are also sent as separate fields.
                JsonHelper.putObject(json, "inputString", gson.toJson(transferItem));
                JsonHelper.putObject(json, "messageId", logItem.getMessageId());
                JsonHelper.putObject(json, "from", mine.getSipAccount());

                JsonHelper.putInt(json, "r2PremiumTransferStatus", transferItem.status);
                JsonHelper.putObject(json, "r2PremiumTransferTransactionId", transferItem.r2PremiumTransferTransactionId);

                JsonHelper.putBoolean(json, "bAutoDeleteLogPolicyEnabled", targetC.getAutoDeleteMsgEnable());

                if (targetC.isTypeR9Support()) {
                    JsonHelper.putBoolean(json, "bSentForSupporter", true);
                }

                Intent serviceIntent = new Intent("voip_send_r2_box_premium_transfer");
                serviceIntent.putExtra("account", targetC.getSipAccount());
                serviceIntent.putExtra("send_text", json.toString());
                // The stored log travels with the intent as JSON, so the service has the log item
                // that belongs to this message.
                serviceIntent.putExtra("log_item", logItem.LogItemToJsonString());
                serviceIntent.setClass(getApplicationContext(), VoipService.class);
                startService(serviceIntent);
            }

            @Override
            public void onDeleteLog(LogItem logItem) {
                //Do nothing here
            }
        };

        RubyLogManager.getInstance().addSendR2SwapNFTLog(transferItem.coin_name, targetC.getAutoDeleteMsgEnable(), mine, targetC, msg, transferItem.r2PremiumTransferTransactionId, transferItem.status, logCallback);
    }

    /**
     * Wires the file and accept buttons for one row. This only happens for logs with subtype
     * "request_store_secure_file_send" (compared case-insensitively). Rows of any other subtype
     * keep whatever listeners they already had.
     */
    private void sendStoreSecureFileOnClick(final LogItemViewHolder holder, final LogItem logItem, final int position) {
        AppLogger.logDebug(TAG, "receiveStoreSecureFileOnClick()");

        String subType= logItem.getSubtype();
        if (!subType.equalsIgnoreCase("request_store_secure_file_send")) {
            AppLogger.logDebug(TAG, "receiveStoreSecureFileOnClick, not store secure file");
            return;
        }

        if (holder.fileView != null) {
            holder.fileView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The item is looked up again by position when tapped, not when the listener
                    // is bound. If the lookup returns null, the tap is ignored.
                    LogItem item = getValidatedLogItem(position, false);
                    if (item == null) {
                        AppLogger.logError(TAG, "getValidatedLogItem is null");
                        return;
                    }

                    // The type comes from the log captured at bind time. Only type 2, which the
                    // code treats as media, opens anything.
                    int type = WalletUtils.getFileTypeFromPath(logItem.getFilePath());
                    if (type != 2) {                  // media files only
                        return;
                    }

                    String itemSubType = item.getSubtype();
                    switch (itemSubType) {
                        case "request_store_secure_file_send":
                            // Finds the media log among logItems through the
                            // credit-transfer-id/message-id link. Nothing opens if there is no
                            // match.
                            LogItem media_log_item = logItem.getCreditTransferIdIsMessageIdLogItem(logItem, logItems);
                            if (media_log_item != null) {
                                openLogItem(media_log_item, holder);
                            }
                            break;

                        default:

                            break;
                    }
                }
            });
        }



        if (holder.acceptView != null) {
            holder.acceptView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    LogItem item = getValidatedLogItem(position, false);
                    if (item == null) {
                        AppLogger.logError(TAG, "getValidatedLogItem is null");
                        return;
                    }

                    // Accepting is ignored in mode 2, which the log message calls group mode.
                    if (mode == 2) {
                        AppLogger.logWarn(TAG, "getValidatedLogItem: mMode == MODE_GROUP");
                        return;
                    }

                    String itemSubType = item.getSubtype();
                    switch (itemSubType) {
                        case "request_store_secure_file_send":
                            // Read status 113 or 114 ends the tap with no action. Only status 112
                            // goes on to build the paths.
                            if (logItem.getReadStatus() == 113) {
                                return;
                            } else if (logItem.getReadStatus() == 114) {
                                return;
                            } else if (logItem.getReadStatus() == 112) {
                                String logItemFileAbsolutePath = LogItem.getLogItemFileAbsolutePath(getFilesDir().getPath(), logItem);
                                AppLogger.logDebugFormatIfEnabled(TAG, "accept path = %s", logItemFileAbsolutePath);

                                String fileName = WalletUtils.getFileName(logItemFileAbsolutePath);
                                AppLogger.logDebugFormatIfEnabled(TAG, "accept fileName = %s", fileName);

                                File sourceFile = new File(logItemFileAbsolutePath);

                                String saveToSecurePath = "";
                                int type = WalletUtils.getFileTypeFromPath(logItem.getFilePath());
                                // Type 2 goes under secretFiles/mediaFiles and every other type
                                // under secretFiles/documentsFiles. Both sit inside the app files
                                // directory and keep the source file name.
                                if (type == 2) {                  // media file
                                    saveToSecurePath = getFilesDir().getPath() + File.separator + "secretFiles" + File.separator + "mediaFiles" + File.separator + fileName;
                                } else {
                                    saveToSecurePath = getFilesDir().getPath() + File.separator + "secretFiles" + File.separator + "documentsFiles" + File.separator + fileName;
                                }

                                AppLogger.logDebugFormatIfEnabled(TAG, "accept saveToSecurePath = %s", saveToSecurePath);
                                if (TextUtils.isEmpty(saveToSecurePath)) {
                                    AppLogger.logError(TAG, "saveToSecurePath is empty");
                                }
                            }
                            break;

                        default:
                            break;
                    }
                }
            });
        }
    }






    /**
     * Does nothing when no animation exists. Otherwise it marks nothing as playing: the position
     * becomes -1 and the path becomes empty.
     */
    private void resetAnimation() {
        if (animation == null)
            return;

        playingPosition = -1;
        animatedFilePath = "";
        animation.reset();
        animation.cancel();
    }


    private void sendTextOrCall() {
        AppLogger.logDebug(TAG, "sendTextOrCall()");
        // The same button sends or calls. Non-empty input is sent as text, and an empty box starts
        // a call to the contact instead.
        String inputString = this.inputEditText.getText().toString();
        if (inputString.length() > 0) {
            // The box is cleared before the send starts. The input is already captured in
            // inputString, so a failed send does not restore the text.
            this.inputEditText.getText().clear();
            sendText(getTargetContactList(), inputString, 0);
            return;
        }
        if (contactShortcut == null) {
            return;
        }
        Log.i(TAG, "buttonCallSend clicked, call contact=" + contactShortcut.getEmail());

        // The call is blocked only if an expiry record exists and reports expired. With no record,
        // the call goes ahead.
        ExpiredTimeInfo expiredTimeInfo = SharedPrefManager.getInstance().loadAccountExpiredDate();
        if (expiredTimeInfo != null) {
            boolean expired = expiredTimeInfo.isExpired(true);
            if (expired) {
                showDialog(createExpiredR2CallDialog(this));
                return;
            }
        }

        SwitchboardManager.getInstance(this).showContactMakeCallDialog(contactShortcut, true);
    }

    /**
     * Cancels the pending swap NFT transfer on the server. Does nothing when no swap item is set.
     */
    private void cancelTransferR2SwapNFT() {
        AppLogger.logDebug(TAG, "cancelTransferR2SwapNFT()");

        if (swapNftItem == null) {
            return;
        }

        String transferTransactionId = swapNftItem.r2PremiumTransferTransactionId;

        RubyCloudApi.getInstance().transferR2SwapNFTCancelV2(transferTransactionId, new Callback.DefaultCallback() {
            @Override
            public void onSucceeded(Object resp) {
                handleCancelResponse((R2TZSwapCancelV2Resp) resp);
            }

            private void handleCancelResponse(R2TZSwapCancelV2Resp transferResp) {
                AppLogger.logDebug(TAG, "transferR2SwapNFTCancelV2: onSucceeded()");

                Gson gson = new Gson();
                AppLogger.logDebugIfEnabled(TAG, "transferR2SwapNFTCancelV2 = " + gson.toJson(transferResp));

                // The log is updated through a copy of logItem with read status 104. The field
                // itself is not modified, and no completion callback is passed.
                LogItem newLogItem = new LogItem(logItem);
                newLogItem.setReadStatus(104);

                RubyLogManager.getInstance(HistoryActivity.this).updateLogItem(newLogItem, null);
            }

            @Override
            public void onFailed(RestfulError mError) {
                AppLogger.logError(TAG, "transferR2SwapNFTCancelV2: onFailed()");
                RestfulError.safeLog(mError);
                // The error code is stored and a dialog shown only when an error object is
                // present. A null error is just logged.
                if (mError != null) {
                    swapNftItem.errorCode = mError.getErrorCode();
                    showDialog(getGenericFailDialog(mError, getString(R.string.dialog_title_r2_swap), getString(R.string.dialog_message_r2_swap_fail, mError.getErrorCode())));
                }
            }
        });
    }


    private void sendText(List targetContactList, String inputString, int peerChatType) {
        AppLogger.logDebug(TAG, "sentText(), mReplyMsgID = " + filterText);

        // Round-tripping groupItem through Gson gives the message its own group object, separate
        // from the field. A null groupItem stays null.
        Gson gson = new Gson();
        String jsonString = gson.toJson(groupItem);
        GroupItem group = gson.fromJson(jsonString, GroupItem.class);

        VoipMessageInfo msgInfo = new VoipMessageInfo();
        msgInfo.autoDelete = autoDeleteEnabled;
        msgInfo.bSentForSupporter = isR9Support;
        msgInfo.decryptedMsg = decryptedMode;
        // filterText holds the id of the message being replied to. An empty value means this is
        // not a reply.
        msgInfo.replyMsg = filterText;
        msgInfo.r2Drop = false;
        msgInfo.inputString = inputString;
        msgInfo.targetContactList = targetContactList;
        msgInfo.mPeerGroup = group;
        msgInfo.bNeedAddContactsToDatabase = true;

        SendMessageManager.getInstance().sendTextMsg(msgInfo, new R2Callback.DefaultCallback() {
            @Override
            public void onFailed(Constants.FAIL_REASON reason, Object obj) {
                AppLogger.logError(TAG, "sentText: onFailed");

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        // Reply state is reset only when the reply container exists. Without it,
                        // filterText and the highlight are kept.
                        if (replyHintContainer != null) {
                            replyHintContainer.setVisibility(View.GONE);

                            filterText = "";

                            if (highlightedLogItem != null) {
                                highlightText = "";
                            }

                            highlightedLogItem = null;

                            if (replyHintText != null) {
                                replyHintText.setText("");
                            }

                            adapter.notifyDataSetChanged();
                        }
                    }
                });
            }

            @Override
            public void onStart() {
                AppLogger.logDebug(TAG, "sentText: onStart");
            }

            @Override
            public void onSucceeded(Object obj) {
                AppLogger.logDebug(TAG, "sentText: onSucceeded");

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (replyHintContainer != null) {

                            // After a successful reply the screen switches back to encrypted mode,
                            // with the mode icon left visible.
                            if (!TextUtils.isEmpty(filterText)) {
                                setDecryptedMsgMode(false, true);
                            }

                            replyHintContainer.setVisibility(View.GONE);

                            filterText = "";

                            if (highlightedLogItem != null) {
                                highlightText = "";
                            }

                            highlightedLogItem = null;

                            if (replyHintText != null) {
                                replyHintText.setText("");
                            }


                        }
                    }
                });
            }
        });
    }

    private void cancelUserNotification() {
        Log.i(TAG, "cancelUserNotification");

        if (contactShortcut != null) {
            NotificationHelper.getInstance(context).cancelUserNotificationOnR2(contactShortcut.getEmail());
        }
    }

    /**
     * The views and the decryptedMode field change on the UI thread. Callers on other threads see
     * the new field value only after the runnable has run.
     */
    private void setDecryptedMsgMode(final boolean decryptedMode, final boolean btn) {
        AppLogger.logDebug(TAG, "setDecryptedMsgMode()");

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (decryptedMode) {
                    modeIcon.setVisibility(View.VISIBLE);
                    backgroundLayout.setBackgroundColor(getColor(R.color.gray));
                    modeIcon.setImageResource(R.drawable.decrypted_mode);

                    HistoryActivity.this.decryptedMode = true;
                } else {
                    // btn keeps the icon visible in encrypted mode. Otherwise the icon is hidden
                    // but still takes up its space.
                    if (btn) {
                        modeIcon.setVisibility(View.VISIBLE);
                    } else {
                        modeIcon.setVisibility(View.INVISIBLE);
                    }

                    backgroundLayout.setBackgroundColor(getColor(R.color.holo_red_dark));
                    modeIcon.setImageResource(R.drawable.encrypted_mode);

                    HistoryActivity.this.decryptedMode = false;
                }
            }
        });
    }

    private void encryptTransferItemAndAddLog(final CreditTransferItem transferItem) {
        AppLogger.logDebug(TAG, "encryptTransferItemAndAddLog()");

        // The copy holds only id, credit, qrcode, status and coin name. Only these fields end up
        // in the encrypted JSON and in inputString.
        final CreditTransferItem onBoardCopy = new CreditTransferItem(transferItem.id, transferItem.credit, transferItem.qrcode, transferItem.status);
        onBoardCopy.setCoinName(transferItem.coin_name);

        List<String> targetUids = new ArrayList<>();
        List<byte[]> targetUserPublicKeys = new ArrayList<>();
        final String json = onBoardCopy.creditItemToJsonString();
        final ContactShortcut signUpContact = SharedPrefManager.getInstance(this).loadSignUpContact();

        // Nothing is encrypted or sent without both the signed-up user and the contact. The method
        // returns silently.
        if (signUpContact == null || contactShortcut == null) {
            Log.w(TAG, "NPE handle");
            return;
        }

        // Same recipient order as sendMessageAck: user first, then contact, with each uid and key
        // added at the same index.
        targetUids.add(signUpContact.getUid());
        targetUserPublicKeys.add(DataUtil.hexStringToBytes(signUpContact.getPublicKey()));

        targetUids.add(contactShortcut.getUid());
        targetUserPublicKeys.add(DataUtil.hexStringToBytes(contactShortcut.getPublicKey()));

        FileCryptoManager.getInstance(this).encryptTextWithKeys(json, targetUids, targetUserPublicKeys,
                new EncryptCallback3() {
                    @Override
                    public void onFailed(int err, String reason) {
                        Log.w(TAG, "onFailed: error = " + err + ", reason = " + reason);
                    }

                    @Override
                    public void onTextEncrypted(final String encryptedText, String hashValue, String keyValue, String ivValue) {
                        // The message is sent only after the log is stored, so it carries the
                        // stored log's messageId.
                        OnRubyLogCallback callback = new OnRubyLogCallback() {
                            @Override
                            public void onLogList(List logItems) {

                            }

                            @Override
                            public void onPostLog(final LogItem logItem) {
                                AppLogger.logDebug(TAG, "send transfer credit: logItem.id = " + logItem.getId());

                                SwitchboardManager.getInstance(HistoryActivity.this).setLastLogToContact(logItem);

                                JSONObject message = new JSONObject();
                                JsonHelper.putObject(message, "cmd", "ext_r2_credit_transfer");
                                JsonHelper.putObject(message, "text", encryptedText);
                                // inputString carries the plain JSON of the copy, and text carries
                                // its encrypted form.
                                JsonHelper.putObject(message, "inputString", json);
                                JsonHelper.putObject(message, "messageId", logItem.getMessageId());
                                JsonHelper.putObject(message, "from", signUpContact.getSipAccount());

                                JsonHelper.putInt(message, "creditStatus", transferItem.status);
                                JsonHelper.putObject(message, "coin_name", transferItem.coin_name);
                                JsonHelper.putObject(message, "creditTransferId", transferItem.id);

                                JsonHelper.putBoolean(message, "bAutoDeleteLogPolicyEnabled", autoDeleteEnabled);

                                // The supporter flag is set if either this screen or the contact
                                // is marked as R9 support.
                                if (isR9Support || contactShortcut.isTypeR9Support()) {
                                    JsonHelper.putBoolean(message, "bSentForSupporter", true);
                                }

                                Intent serviceIntent = new Intent("voip_send_credit_transfer");
                                serviceIntent.putExtra("account", contactShortcut.getSipAccount());
                                serviceIntent.putExtra("send_text", message.toString());
                                serviceIntent.putExtra("log_item", logItem.LogItemToJsonString());
                                serviceIntent.setClass(HistoryActivity.this, VoipService.class);
                                startService(serviceIntent);

                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (adapter != null) {
                                            // The count is read before notifyDataSetChanged. The
                                            // posted scroll runs after that refresh and uses this
                                            // earlier value.
                                            final int count = adapter.getCount();

                                            // scroll to last line
                                            listView.post(new Runnable() {
                                                @Override
                                                public void run() {

                                                    AppLogger.logDebugIfEnabled(TAG, "addTransferItemLogAndSendPush: setSelection = " + count);
                                                    listView.setSelection(count);
                                                    View v = listView.getChildAt(count);
                                                    if (v != null) {
                                                        AppLogger.logDebugIfEnabled(TAG, "addTransferItemLogAndSendPush: requestFocus = " + count);
                                                        v.requestFocus();
                                                    }
                                                }
                                            });

                                            adapter.notifyDataSetChanged();
                                        }
                                    }
                                });
                            }

                            @Override
                            public void onDeleteLog(LogItem logItem) {
                                //Do nothing here
                            }
                        };

                        // The encrypted text is stored as the log message. The push above is sent
                        // only once this call reports onPostLog.
                        RubyLogManager.getInstance(HistoryActivity.this).addSendCreditMsgLog(
                                transferItem.coin_name,
                                autoDeleteEnabled,
                                signUpContact,              // mine
                                contactShortcut,            // targetContact
                                encryptedText,
                                transferItem.id,
                                transferItem.status,
                                callback
                        );
                    }
                });
    }
    private String pendingReplyId;

    /**
     * Stamps the current time as the contact's last history read time and stores it through the
     * switchboard. It only logs a warning when contactShortcut is null.
     */
    private void markContactRead() {
        if (contactShortcut == null) {
            AppLogger.logWarn(TAG, "setLastHistoryReadTime() mPeerContact is null");
            return;
        }
        AppLogger.logDebug(TAG,"setLastHistoryReadTime()");
        contactShortcut.setLastHistoryReadTime(System.currentTimeMillis());
        SwitchboardManager.getInstance(HistoryActivity.this).updateContactLastReadTime(contactShortcut,false);
    }

    /**
     * Sends a box premium transfer to the current contact. The item is serialised to JSON with
     * Gson, encrypted, then logged and pushed.
     */
    private void sendBoxPremiumTransfer(R2BoxPremiumTransferItem item) {
        AppLogger.logDebug(TAG,"encryptTransferR2BoxPremiumItemAndAddLog()");
        // receiverContact is only checked for presence. The transfer is dropped unless the peer is
        // found in the switchboard map by email.
        ContactShortcut receiverContact = SwitchboardManager.getInstance().getContactByMailFromMap(contactShortcut.getEmail());
        if (receiverContact == null) {
            Log.e(TAG, "receive text: receiverContact is null");
            return;
        }
        List<String> uidList = new ArrayList<>();
        List<byte[]> pubkList = new ArrayList<>();
        String jsonStr = new Gson().toJson(item);

        ContactShortcut signUpContact = SharedPrefManager.getInstance().loadSignUpContact();
        if (signUpContact == null || contactShortcut == null) {
            Log.w(TAG, "NPE handle");
            return;
        }
        uidList.add(signUpContact.getUid());
        pubkList.add(DataUtil.hexStringToBytes(signUpContact.getPublicKey()));

        // uidList and pubkList are parallel: the uid at each index pairs with the key at the same
        // index, sender at 0 and peer at 1. Keep both adds together and in this order.
        uidList.add(contactShortcut.getUid());
        pubkList.add(DataUtil.hexStringToBytes(contactShortcut.getPublicKey()));
        // The payload is encrypted to both the own sign-up key and the peer key, so each side can
        // decrypt it. The log entry and push are only produced on success; onFailed only logs, so
        // a failed encryption leaves no trace in the history.
        FileCryptoManager.getInstance().encryptTextWithKeys(jsonStr, uidList, pubkList, new EncryptCallback3() {
            @Override
            public void onFailed(int error, String reason) {
                Log.w(TAG, "onFailed: error = " + error + ", reason = " + reason);
            }


            @Override
            public void onTextEncrypted(String encryptedText, String senderUid, String receiverUid, String messageId) {
                addR2BoxPremiumTransferLogAndPush(signUpContact, contactShortcut, encryptedText, item);
            }
        });
    }

    /**
     * Wires the long press and click on a row's replied-message border. The long press prepares
     * the reply hint; the click opens a file or jumps to the replied message. index re-reads the
     * row through getValidatedLogItem at event time, while logItem is the one captured at bind
     * time. Nothing is wired when the container is null.
     */
    private void setRepliedBorderListeners(final int position, final LogItem logItem, final LogItemViewHolder holder, final int index, final View selectedView, final Handler mHandler, final Runnable mHighlightRunnable) {
        if (holder.replied.repliedBorderContainer != null) {
            holder.replied.repliedBorderContainer.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    AppLogger.logDebugFormat(TAG, "repliedBorderContainer.onLongClick: position = %d", index);
                    LogItem log = getValidatedLogItem(index, false);
                    if (log == null) {
                        AppLogger.logError(TAG, "getValidatedLogItem is null");
                        return false;
                    }
                    String subType = log.getSubtype();
                    // The subtype must be non-null, because a switch on a null String throws
                    // NullPointerException. Subtypes not listed do nothing, but the press is still
                    // consumed.
                    switch (subType) {
                        case "file send":
                        case "file received":
                            replyHintImage.setVisibility(View.INVISIBLE);
                            if (replyHintContainer != null) {
                                replyHintContainer.setVisibility(View.VISIBLE);
                            }
                            if (headerLayout != null) {
                                headerLayout.setVisibility(View.VISIBLE);
                            }
                            // The hint text is only filled when the item has a non-empty message
                            // id.
                            filterText = log.getMessageId();
                            if (!TextUtils.isEmpty(filterText)) {
                                if (replyHintText != null) {
                                    replyHintText.setText(holder.subtypeText.getText());
                                    highlightedLogItem = logItem;
                                }
                            }
                            if (replyHintFile != null) {
                                replyHintFile.setVisibility(View.INVISIBLE);
                            }
                            loadRepliedMsgImage(replyHintFile, replyHintImage, selectedView, logItem, holder, index);

                            break;
                        case "text_sent":
                        case "text_received":
                            setDecryptedMsgMode(false, false);
                            if (replyHintImage != null) {
                                replyHintImage.setVisibility(View.INVISIBLE);
                            }
                            if (replyHintFile != null) {
                                replyHintFile.setVisibility(View.INVISIBLE);
                            }
                            if (replyHintContainer != null) {
                                replyHintContainer.setVisibility(View.VISIBLE);
                            }
                            if (headerLayout != null) {
                                headerLayout.setVisibility(View.GONE);
                            }
                            filterText = log.getMessageId();
                            if (!TextUtils.isEmpty(filterText)) {
                                if (replyHintText != null) {
                                    // When the row is decrypted and replies to another message,
                                    // the hint shows the replied-to message instead of this one.
                                    // For a file, the hint shows the image label or the file name;
                                    // otherwise it shows the replied text. filterText and
                                    // highlightedLogItem then point to that message.
                                    if (holder.isDecrypt){
                                        LogItem repliedLogItem = logItem.getRepliedMessageIdLogItem(logItems);
                                        if (repliedLogItem != null) {
                                            if (replyHintFile != null) {
                                                replyHintFile.setVisibility(View.GONE);
                                            }
                                            holder.subtypeText.setText(holder.replyPlainText);
                                            int fileType = WalletUtils.getFileTypeFromPath(repliedLogItem.getFilePath());

                                            if (!TextUtils.isEmpty(repliedLogItem.getFilePath())) {
                                                if (headerLayout != null) {
                                                    headerLayout.setVisibility(View.VISIBLE);
                                                }
                                                // 2 is the image file type
                                                if (fileType == 2){
                                                    replyHintText.setText(R.string.reply_message_name_image_type);
                                                } else {
                                                    replyHintText.setText(repliedLogItem.getFileName());
                                                }
                                            } else {
                                                replyHintText.setText(holder.replyPlainText);
                                            }
                                            loadRepliedMsgImage(replyHintFile, replyHintImage, selectedView, repliedLogItem, holder, index);
                                            filterText = repliedLogItem.getMessageId();
                                            if (!TextUtils.isEmpty(filterText)) {
                                                if (replyHintText != null) {
                                                    highlightedLogItem = repliedLogItem;
                                                }
                                            }
                                        } else {
                                            // The row names a replied message that is not among
                                            // the loaded logItems, so the hint is hidden and
                                            // filterText is cleared.
                                            if (!TextUtils.isEmpty(logItem.getReplidMessageId())) {
                                                if (replyHintContainer != null) {
                                                    replyHintContainer.setVisibility(View.GONE);
                                                    filterText = "";
                                                    replyHintText.setText("");
                                                }
                                            } else {
                                                filterText = logItem.getMessageId();
                                                replyHintText.setText(holder.plainText);
                                                highlightedLogItem = logItem;
                                            }
                                        }
                                    } else {
                                        replyHintText.setText(holder.plainText);
                                        highlightedLogItem = logItem;
                                    }
                                }
                                AppLogger.logDebugIfEnabled(TAG, "repliedBorderContainer: replyHintText = " + replyHintText.getText().toString());
                                // The refresh only runs when a message id was found. An item with
                                // an empty id leaves the list unrefreshed.
                                adapter.notifyDataSetChanged();
                            }
                            break;
                    }
                    // Returning true consumes the long press, so Android does not also deliver the
                    // click listener registered below for the same touch.
                    return true;
                }
            });
            holder.replied.repliedBorderContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppLogger.logDebugFormat(TAG, "repliedBorderContainer.onClick: position = %d", index);
                    LogItem item = getValidatedLogItem(index, false);
                    if (item == null) {
                        AppLogger.logError(TAG, "getValidatedLogItem is null");
                        return;
                    }
                    String subType = item.getSubtype();
                    switch (subType) {
                        case "file send":
                        case "file sent":
                            String mimeType = FileUtils.getFileMimeType(item.getFilePath());
                            // For images and PDFs, the linked copy under targetId must exist
                            // before the item opens. If it is missing, a message is shown and
                            // nothing opens. Other MIME types open without this check.
                            if (mimeType.contains("image") || mimeType.contains("pdf")) {
                                String linkFilePath = FileUtils.createLinkFilePath(getBaseContext(), item.getFilePath(), targetId);
                                File file = new File(linkFilePath);
                                if (!file.exists()) {
                                    AppLogger.logWarn(TAG, "logBorderContainer: linkFile does not exist");
                                    showMessageById(R.string.file_no_exist, true);
                                    break;
                                }
                            }
                            onLogItemClick(logItem);
                            break;
                        case "file receiving":
                            AppLogger.logWarn(TAG, "LOG_SUB_TYPE_FILE_RECEIVING");
                            AppLogger.logWarnIfEnabled(TAG, "LOG_SUB_TYPE_FILE_RECEIVING onclick, path=" + item.getFilePath());
                            break;
                        case "text_sent":
                        case "text_received":
                            // The row and holder are kept for later use. The reply border click
                            // listener clears them again.
                            HistoryActivity.this.logItem = logItem;
                            clickedItemTag = holder;
                            AppLogger.logDebugIfEnabled(TAG, "mClickedItemTag.isDecrypt = " + clickedItemTag.isDecrypt);

                            if (clickedItemTag.isDecrypt) {

                                if (!TextUtils.isEmpty(logItem.getReplidMessageId())) {
                                    AppLogger.logDebugIfEnabled(TAG, "repliedBorderContainer: getRepliedMessageId() = " + logItem.getReplidMessageId());
                                    // The replied message is matched by case-insensitive message
                                    // id. highlightText marks it for the adapter.
                                    for (int i = 0; i < logItems.size(); i++) {
                                        if (logItems.get(i).getMessageId().equalsIgnoreCase(logItem.getReplidMessageId())) {
                                            AppLogger.logDebugIfEnabled(TAG, "repliedBorderContainer: smoothScrollToPosition = " + i);
                                            highlightText = logItem.getReplidMessageId();
                                            AppLogger.logDebugIfEnabled(TAG, "repliedBorderContainer: mRepliedLogItemMessageId = " + highlightText);
                                            adapter.notifyDataSetChanged();
                                            final int finalI = i;
                                            // Selection is posted so it runs after the
                                            // notifyDataSetChanged above has been handled by the
                                            // list.
                                            listView.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    AppLogger.logDebugIfEnabled(TAG, "repliedBorderContainer: setSelection = " + finalI);
                                                    listView.setSelection(finalI);
                                                    View view = listView.getChildAt(finalI);
                                                    if (view != null) {
                                                        AppLogger.logDebugIfEnabled(TAG, "repliedBorderContainer: requestFocus = " + finalI);
                                                        view.requestFocus();
                                                    }
                                                }
                                            });
                                        }
                                    }
                                } else {
                                    highlightText = "";
                                    // The callback is removed before posting, so at most one
                                    // pending highlight run is queued.
                                    mHandler.removeCallbacks(mHighlightRunnable);
                                    mHandler.post(mHighlightRunnable);
                                }
                            } else { // isDecrypt false
                                // For an undecrypted row, the highlight keeps its previous value
                                // when there is no replied id, and the highlight runnable runs
                                // either way.
                                if (!TextUtils.isEmpty(logItem.getReplidMessageId())) {
                                    highlightText = logItem.getReplidMessageId();
                                }
                                mHandler.removeCallbacks(mHighlightRunnable);
                                mHandler.post(mHighlightRunnable);
                            }

                            break;
                        case "file received":
                            onLogItemClick(logItem);
                            break;
                    }
                }
            });
        }
    }

    /**
     * Sends a swap NFT transfer the same way as sendBoxPremiumTransfer; only the log and push step
     * differs.
     */
    private void sendSwapNftTransfer(R2SwapNFTTransferItem item) {
        AppLogger.logDebug(TAG,"encryptTransferR2SwapNFTItemAndAddLog()");
        ContactShortcut receiverContact = SwitchboardManager.getInstance().getContactByMailFromMap(contactShortcut.getEmail());
        if (receiverContact == null) {
            Log.e(TAG, "receive text: receiverContact is null");
            return;
        }
        List<String> uidList = new ArrayList<>();
        List<byte[]> pubkList = new ArrayList<>();
        String jsonStr = new Gson().toJson(item);

        ContactShortcut signUpContact = SharedPrefManager.getInstance().loadSignUpContact();
        if (signUpContact == null || contactShortcut == null) {
            Log.w(TAG, "NPE handle");
            return;
        }
        // The sender goes first, then the peer, so both lists line up index by index.
        uidList.add(signUpContact.getUid());
        pubkList.add(DataUtil.hexStringToBytes(signUpContact.getPublicKey()));

        uidList.add(contactShortcut.getUid());
        pubkList.add(DataUtil.hexStringToBytes(contactShortcut.getPublicKey()));
        FileCryptoManager.getInstance().encryptTextWithKeys(jsonStr, uidList, pubkList, new EncryptCallback3() {
            @Override
            public void onFailed(int error, String reason) {
                Log.w(TAG, "onFailed: error = " + error + ", reason = " + reason);
            }

            @Override
            public void onTextEncrypted(String encryptedText, String senderUid, String receiverUid, String messageId) {
                addTransferR2SwapNFTItemLogAndSendPush(signUpContact, contactShortcut, encryptedText, item);
            }
        });
    }

    /**
     * Wires the reply border of a row. A click cancels the shown reply and restores the row; a
     * long press starts a reply to this message. Nothing is wired when the container is null.
     */
    private void setReplyBorderListeners(final LogItem logItem, final LogItemViewHolder holder, final int index) {
        if (holder.replied.replyBorderContainer != null) {
            holder.replied.replyBorderContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppLogger.logDebugFormat(TAG, "replyBorderContainer.onClick: position = %d", index);
                    LogItem item = getValidatedLogItem(index, false);
                    if (item == null) {
                        AppLogger.logError(TAG, "getValidatedLogItem is null");
                        return;
                    }
                    String subType = item.getSubtype();
                    switch (subType) {
                        case "text_sent":
                        case "text_received":
                            // Closing the reply puts the row back to its plain text at full
                            // opacity. It also clears the highlight and the clicked-row state set
                            // by the replied border click.
                            holder.replied.replyBorderContainer.setVisibility(View.GONE);
                            holder.subtypeText.setText(holder.plainText);
                            holder.subtypeText.setAlpha(1.0f);
                            highlightText = "";

                            clickedItemTag = null;
                            HistoryActivity.this.logItem = null;
                            lastCreatedDatetime = 0L;
                            break;
                    }
                    // The list is refreshed for any valid row, whatever its subtype.
                    adapter.notifyDataSetChanged();
                }
            });
            holder.replied.replyBorderContainer.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    AppLogger.logDebugFormat(TAG, "replyBorderContainer.onLongClick: position = %d", index);
                    LogItem item = getValidatedLogItem(index, false);
                    if (item == null) {
                        AppLogger.logError(TAG, "getValidatedLogItem is null");
                        return false;
                    }
                    String subType = item.getSubtype();
                    switch (subType) {
                        case "text_sent":
                        case "text_received":
                            replyHintImage.setVisibility(View.INVISIBLE);
                            replyHintFile.setVisibility(View.INVISIBLE);
                            setDecryptedMsgMode(false, false);
                            if (replyHintContainer != null) {
                                replyHintContainer.setVisibility(View.VISIBLE);
                            }
                            if (headerLayout != null) {
                                headerLayout.setVisibility(View.GONE);
                            }
                            // A long press on the reply border always targets this row's own
                            // message, not the one it replies to.
                            filterText = item.getMessageId();
                            if (!TextUtils.isEmpty(filterText)) {
                                if (replyHintText != null) {
                                    replyHintText.setText(holder.plainText);
                                    HistoryActivity.this.highlightedLogItem = logItem;
                                }
                            }
                            adapter.notifyDataSetChanged();
                            break;
                    }
                    return true;
                }
            });
        }
    }

    /**
     * Builds the confirmation dialog for leaving the chat page. It returns null when context is
     * null, so callers must check. The description says that all logs are deleted when
     * autoDeleteEnabled is set, and some logs otherwise.
     */
    private MessageDialogFragment createAutoDeleteLogDialog(Context context) {
        AppLogger.logDebug(TAG,"getAutoDeleteLogDialogFragment()");
        if (context == null) {
            AppLogger.logError(TAG, "context should not be");
            return null;
        }

        MessageDialogFragment dialog = new MessageDialogFragment();
        // The listener is taken from the field at build time. Assigning autoDeleteDialogListener
        // later does not reach a dialog already built.
        dialog.setListener(autoDeleteDialogListener);

        Bundle bundle = new Bundle();
        bundle.putBoolean("support_description", true);
        bundle.putBoolean("support_cancel_button", true);
        bundle.putString("title_text", context.getString(R.string.dialog_title_leave_chat_room_page));

        if (autoDeleteEnabled) {
            bundle.putString("description_text", context.getString(R.string.dialog_message_leave_chat_room_page_and_delete_all_logs));
        } else {
            bundle.putString("description_text", context.getString(R.string.dialog_message_leave_chat_room_page_and_delete_some_logs));
        }

        bundle.putString("confirm_button_text", context.getString(R.string.ok));
        bundle.putString("cancel_button_text", context.getString(R.string.cancel));
        dialog.setArguments(bundle);

        return dialog;
    }
    private String lastText;
    private ContactChatDataLoader.OnDataLoadedListener actionRequestListener;

    /**
     * Attaches the tap handler for a log row's border. What happens on tap depends on the item's
     * subtype. Text taps hand off to the given runnable through the handler, and other types open
     * files, dialogs or activities.
     */
    private void bindLogBorderClick(final LogItem boundItem, final LogItemViewHolder tag, final int position, final View view, final Handler handler,
                                    final Runnable runnable) {
        // Call log entries get no border click listener at all. The method returns before the
        // listener is attached.
        if (boundItem.getSubtype().equalsIgnoreCase("call in")
                || boundItem.getSubtype().equalsIgnoreCase("call out")) {
            return;
        }

        final View logBorderContainer = tag.borderContainer;

        // A holder without a border view gets no listener.
        if (logBorderContainer != null) {
            logBorderContainer.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    // A tap first cancels the user notification for this contact's email, even
                    // when the tap is later rejected.
                    if (contactShortcut != null) {
                        NotificationHelper notificationHelper = NotificationHelper.getInstance(context);
                        notificationHelper.cancelUserNotificationOnR2(contactShortcut.getEmail());
                    }
                    // The bound position is one higher than the index into logItems, so one is
                    // subtracted first. Position 0 becomes -1 and is rejected by the range check
                    // below.
                    final int realPosition = position - 1;
                    AppLogger.logDebugFormat(TAG, "logBorderContainer.onClick: position = %d", realPosition);

                    if (isFinishing()) {
                        AppLogger.logWarn(TAG, "activity is finishing");
                        return;
                    }

                    if (realPosition < 0 || realPosition >= logItems.size()) {
                        AppLogger.logError(TAG, "position is invalid");
                        return;
                    }

                    selectedPosition = realPosition;
                    // The item is read from the current list when the click happens, but the
                    // switch below acts on boundItem, which was captured at bind time. The contact
                    // check and the trailing animation step use item.
                    final LogItem item = logItems.get(realPosition);

                    if (item == null) {
                        AppLogger.logErrorFormat(TAG, "item is null", realPosition);
                        return;
                    }

                    SwitchboardManager switchManager = SwitchboardManager.getInstance(HistoryActivity.this);
                    // Nothing on the border acts unless the switchboard's calling state is 0.
                    if (switchManager.getCallingState() != 0) {
                        AppLogger.logWarn(TAG, "only work in idle mode");
                        return;
                    }
                    ContactShortcut contact = switchManager.getContactFromMap(item.getTargetId());

                    // A missing contact is tolerated only in mode 2. Every other mode stops here.
                    if (mode != 2 && contact == null) {
                        AppLogger.logError(TAG, "target contact should not be null");
                        return;
                    }

                    AppLogger.logDebugFormatIfEnabled(TAG, "target contact uid = %s", item.getTargetId());
                    AppLogger.logDebugFormatIfEnabled(TAG, "logBorderContainer.onClick: item.getSubtype() = %s",
                            item.getSubtype());

                    // The coin label stays "USDT" unless the transfer's coin_name is "X Point" in
                    // any case.
                    String coinName = "USDT";
                    // A switch on a String throws NullPointerException when the subtype is null.
                    switch (item.getSubtype()) {
                        case "file receiving":
                            AppLogger.logWarn(TAG, "LOG_SUB_TYPE_FILE_RECEIVING");
                            //If receiving file progressing. Do nothing
                            AppLogger.logWarnIfEnabled(TAG, "LOG_SUB_TYPE_FILE_RECEIVING onclick, path=" + item.getFilePath());
                            break;
                        case "x3 share sent":
                        case "decrypted text received":
                        case "x3 share received":
                        case "decrypted text sent":
                            // The four x3 and decrypted-text subtypes share this one branch.
                            if (mode == 1
                                    && tag.plainText.equalsIgnoreCase(getString(R.string.ruby_log_x3_share_transfer_is_confirmed_by_sender))) {
                                AppLogger.logInfo(TAG, "LOG_SUB_TYPE_X3_SHARE onclick");
                                Intent fileModeIntent = new Intent(context, FileModeActivity.class);
                                // The group-list mode is passed together with the contact as JSON.
                                // This branch runs only in mode 1 and only when the row text
                                // matches the sender-confirmed string.
                                fileModeIntent.putExtra("extra_file_mode", FileModeActivity.FILE_MODE_SHOW_GROUP_LIST_X3_DOCUMENT);
                                fileModeIntent.putExtra("extra_contact_shortcut", new Gson().toJson(contactShortcut));
                                startActivity(fileModeIntent);
                            }
                            break;
                        case "file send":
                        case "file sent": {
                            String mineType = FileUtils.getFileMimeType(item.getFilePath());
                            // Only image and pdf files need their link file to exist. Other sent
                            // files go straight to onLogItemClick.
                            if (mineType.contains("image") || mineType.contains("pdf")) {

                                File linkFile = new File(FileUtils.createLinkFilePath(getBaseContext(),
                                        item.getFilePath(), targetId));
                                if (!linkFile.exists()) {
                                    AppLogger.logWarn(TAG, "logBorderContainer: linkFile does not exist");
                                    showMessageById(R.string.file_no_exist, true);
                                    // This break leaves the switch, so onLogItemClick is skipped.
                                    // The audio and refresh step after the switch still runs.
                                    break;
                                }
                            }
                            onLogItemClick(boundItem);
                            break;
                        }
                        // Received files open without the link-file check that sent images and
                        // pdfs go through.
                        case "file received":
                            onLogItemClick(boundItem);
                            break;
                        case "r2 box premium sent": {
                            premiumTransferItem = new Gson().fromJson(tag.plainText, R2BoxPremiumTransferItem.class);
                            logItem = boundItem;
                            // Any dialog the dispatcher has open is dismissed first. The discard
                            // dialog below is shown by the activity, not the dispatcher.
                            actionDispatcher.dismissDialog();

                            LogItem pairedLogItem = boundItem.getReceivedCreditTransferIdIsLogItem(boundItem, logItems);
                            // The discard dialog appears only when no paired log item is found and
                            // the read status is not 104.
                            if (pairedLogItem == null && boundItem.getReadStatus() != 104) {
                                // show dialog to discard old transactions
                                showDialog(createDiscardR2PremiumTransactionDialog(getApplicationContext()));
                            }
                            break;
                        }
                        case "text_sent":
                        case "text_received":
                            // Text items that carry a replied-message id do nothing here. Removing
                            // the runnable before posting it means quick repeated taps leave only
                            // one run queued.
                            if (TextUtils.isEmpty(boundItem.getReplidMessageId())) {
                                logItem = boundItem;
                                clickedItemTag = tag;
                                handler.removeCallbacks(runnable);
                                handler.post(runnable);
                            }
                            break;
                        case "r2 box premium received":
                            premiumTransferItem = new Gson().fromJson(tag.plainText, R2BoxPremiumTransferItem.class);
                            // The dialog opens only for status 1 and a read status other than 102,
                            // 103 or 104. Any of those read statuses ends the click silently.
                            if (premiumTransferItem.status != 1 ||
                                    boundItem.getReadStatus() == 102 ||
                                    boundItem.getReadStatus() == 103 ||
                                    boundItem.getReadStatus() == 104) {
                                break;
                            }
                            premiumTransferItem.senderUsername = contactShortcut.getUsername();
                            logItem = boundItem;
                            actionDispatcher.dismissDialog();
                            actionDispatcher.showDialog(5, 44, new Gson().toJson(premiumTransferItem), logRequest);
                            break;
                        case "credits sent": {
                            // This uses the same gate as a received premium transfer: status 1,
                            // and read status not 102, 103 or 104.
                            creditTransferItem = new CreditTransferItem(tag.plainText);
                            if (creditTransferItem.status != 1 ||
                                    boundItem.getReadStatus() == 102 ||
                                    boundItem.getReadStatus() == 103 ||
                                    boundItem.getReadStatus() == 104) {
                                break;
                            }

                            logItem = boundItem;
                            if ("X Point".equalsIgnoreCase(creditTransferItem.coin_name)) {
                                coinName = getString(R.string.xcoin_name);
                            }

                            CreditDialogExraInfo extra = new CreditDialogExraInfo(
                                    WalletUtils.formatAmount(creditTransferItem.coin_name, creditTransferItem.credit)
                                            + " " + coinName,
                                    contactShortcut.getUsername());
                            actionDispatcher.dismissDialog();
                            actionDispatcher.showDialog(5, 28,
                                    extra.creditDialogExraInfoJsonObjectToJsonString(),
                                    logRequest);
                            break;
                        }
                        case "credits received": {
                            creditTransferItem = new CreditTransferItem(tag.plainText);
                            logItem = boundItem;
                            if ("X Point".equalsIgnoreCase(creditTransferItem.coin_name)) {
                                coinName = getString(R.string.xcoin_name);
                            }

                            new CreditDialogExraInfo(
                                    WalletUtils.formatAmount(creditTransferItem.coin_name, creditTransferItem.credit)
                                            + " " + coinName,
                                    contactShortcut.getUsername());
                            actionDispatcher.dismissDialog();
                            LogItem pairedLogItem = boundItem.getReceivedCreditTransferIdIsLogItem(boundItem, logItems);
                            // The discard dialog for credits uses the same rule: no paired item,
                            // and read status not 104.
                            if (pairedLogItem == null && boundItem.getReadStatus() != 104) {
                                // show dialog to discard old transactions
                                showDialog(createDiscardTransactionDialog(getApplicationContext()));
                            }
                            break;
                        }
                        case "r2 swap nft sent": {
                            swapNftItem = new Gson().fromJson(tag.plainText, R2SwapNFTTransferItem.class);
                            if (swapNftItem.status != 1) {
                                break;
                            }

                            // An expired read status shows the generic fail dialog instead of
                            // opening payment.
                            if (boundItem.getReadStatus() == 102 ||
                                    boundItem.getReadStatus() == 103 ||
                                    boundItem.getReadStatus() == 104) {
                                showDialog(getGenericFailDialog(null,
                                        getString(R.string.label_text_r2_swap),
                                        getString(R.string.ruby_log_d2_box_r2_swap_expired)));
                                break;
                            }

                            // Without a saved sign-up contact the sent swap stops with no message.
                            // The sender name comes from the owner's email here, but from the
                            // contact's username for received swaps.
                            ContactShortcut contactShortcutOwner = SharedPrefManager.getInstance(context).loadSignUpContact();
                            if (contactShortcutOwner == null) {
                                break;
                            }

                            swapNftItem.senderUsername = contactShortcutOwner.getEmail();
                            logItem = boundItem;
                            Intent payIntent = new Intent(context, R2SwapNFTPaymentActivity.class);
                            payIntent.putExtra("R2SwapNFTPaymentActivity.NFT", new Gson().toJson(swapNftItem));
                            payIntent.putExtra("R2SwapNFTPaymentActivity.Send", true);
                            // Request code 1033 marks the sent swap. The received swap uses 1034.
                            startActivityForResult(payIntent, REQUEST_CODE_PICK_R2SWAP_CONTACT);
                            break;
                        }
                        case "contact_sent": {
                            // Both contact cases parse the row text as a contact. A sent contact
                            // is opened for viewing, and a received one as an add request.
                            ContactShortcut sentContact = ContactShortcut.getContactShortcutFromJson(tag.plainText);

                            ContactActivity.startViewContact(context, sentContact);
                            break;
                        }
                        case "r2 swap nft received": {
                            swapNftItem = new Gson().fromJson(tag.plainText, R2SwapNFTTransferItem.class);
                            if (swapNftItem.status != 1) {
                                break;
                            }

                            if (boundItem.getReadStatus() == 102 ||
                                    boundItem.getReadStatus() == 103 ||
                                    boundItem.getReadStatus() == 104) {
                                showDialog(getGenericFailDialog(null,
                                        getString(R.string.label_text_r2_swap),
                                        getString(R.string.ruby_log_d2_box_r2_swap_expired)));
                                break;
                            }

                            swapNftItem.senderUsername = contactShortcut.getUsername();
                            logItem = boundItem;
                            // A sharing wallet cannot pay a received swap. By this point logItem
                            // has already been set to this item.
                            if (WalletUtils.isSharingWallet()) {
                                showDialog(getGenericFailDialog(null,
                                        getString(R.string.dialog_title_sharing_wallet),
                                        getString(R.string.dialog_message_sharing_wallet_not_owner)));
                                break;
                            }
                            Intent payIntent = new Intent(context, R2SwapNFTPaymentActivity.class);
                            payIntent.putExtra("R2SwapNFTPaymentActivity.NFT", new Gson().toJson(swapNftItem));
                            payIntent.putExtra("R2SwapNFTPaymentActivity.Send", false);
                            startActivityForResult(payIntent, REQUEST_CODE_PICK_R2SWAP_CONTACTACT_R2GOSTOPCALL);
                            break;
                        }
                        case "contact_received": {
                            ContactShortcut receivedContact = ContactShortcut.getContactShortcutFromJson(tag.plainText);

                            ContactActivity.startAddRequest(context, receivedContact);
                            break;
                        }
                        case "r9 supporter credit transfer request received":
                            // The supporter request dialog opens only while the read status is not
                            // 102, 103 or 104.
                            if (boundItem.getReadStatus() != 102 &&
                                    boundItem.getReadStatus() != 103 &&
                                    boundItem.getReadStatus() != 104) {
                                logItem = boundItem;
                                actionDispatcher.dismissDialog();
                                actionDispatcher.showDialog(5, 41, "", logRequest);
                            }
                            break;
                        default:
                            break;
                    }

                    // Text items skip the audio step and lastCreatedDatetime, but both branches
                    // refresh the adapter.
                    if (!item.getSubtype().equals("text_sent")
                            && !item.getSubtype().equals("text_received")) {
                        int audioFileType = WalletUtils.getFileTypeFromPath(item.getFilePath());
                        // file type 4 is audio: start the voice animation on the first audio item
                        if (audioFileType == 4 && isPlaying && playingPosition == -1) {
                            playingPosition = realPosition;
                            animatedFilePath = item.getFilePath();
                            // This view is the onClick parameter, which hides the outer row view,
                            // so the lookup searches only inside the clicked border container.
                            final ImageView imageDrawable = (ImageView) view.findViewById(R.id.logType);
                            animation = createVoiceAnimation();
                            imageDrawable.setAnimation(animation);
                        }
                        // The created time of the tapped non-text item is stored whatever its
                        // subtype.
                        lastCreatedDatetime = item.getCreatedDatetime();
                        adapter.notifyDataSetChanged();
                    } else {
                        AppLogger.logWarn(TAG, "LOG_SUB_TYPE_TEXT onclick");
                        adapter.notifyDataSetChanged();
                    }
                }
            });
        }
    }

    /**
     * Builds the confirm dialog for deleting all logs. It returns null when context is null, so
     * callers must check. The listener is whatever deleteAllListener holds at the moment of
     * creation.
     */
    private MessageDialogFragment createDeleteAllLogDialog(Context context) {
        AppLogger.logDebug(TAG, "getDeleteAllLogDialogFragment()");
        if (context == null) {
            AppLogger.logError(TAG, "context should not be");
            return null;
        }

        MessageDialogFragment alertDialogFragment = new MessageDialogFragment();
        alertDialogFragment.setListener(deleteAllListener);

        Bundle args = new Bundle();
        args.putBoolean("support_description", true);
        args.putBoolean("support_cancel_button", true);

        args.putString("title_text", context.getString(R.string.delete_all_logs_dialog_title));
        args.putString("description_text", context.getString(R.string.delete_all_logs_dialog_message));
        args.putString("confirm_button_text", context.getString(R.string.ok));
        args.putString("cancel_button_text", context.getString(R.string.cancel));

        alertDialogFragment.setArguments(args);
        return alertDialogFragment;
    }


    /**
     * Opens the message that this row replies to. Nothing happens when the replied item is not in
     * logItems or when getValidatedLogItem rejects the position. Before opening, highlightText is
     * cleared.
     */
    private void bindRepliedFileClick(final LogItem item, final LogItemViewHolder tag, final int position) {
        final View repliedFileView = tag.replied.repliedFileTypeIcon;
        if (repliedFileView != null) {
            repliedFileView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AppLogger.logDebugFormat(TAG, "repliedFileType.onClick: position = %d", position);
                    LogItem repliedItem = item.getRepliedMessageIdLogItem(logItems);
                    if (repliedItem != null) {
                        // The validated item is used only as a gate; the replied item is what gets
                        // opened.
                        LogItem validatedItem = getValidatedLogItem(position, false);
                        if (validatedItem == null) {
                            AppLogger.logError(TAG, "getValidatedLogItem is null");
                            return;
                        }
                        // Highlighting is reset so the opened message does not keep an earlier
                        // search highlight.
                        highlightText = "";
                        openLogItem(repliedItem, tag);
                    }
                }
            });
        }
    }

    /**
     * Builds the audio permission dialog, whose confirm button is labelled for settings. It
     * returns null on a null context, and it binds the cancelListener value present at creation.
     */
    final MessageDialogFragment createDenyDialog(Context context) {
        AppLogger.logDebug(TAG, "getDenyDialogFragment()");
        if (context == null) {
            AppLogger.logError(TAG, "context should not be");
            return null;
        }

        MessageDialogFragment alertDialogFragment = new MessageDialogFragment();
        alertDialogFragment.setListener(cancelListener);

        Bundle args = new Bundle();
        args.putBoolean("support_description", true);
        args.putBoolean("support_cancel_button", true);

        args.putString("title_text", context.getString(R.string.grant_dangerous_permissions));
        args.putString("description_text", context.getString(R.string.grant_dangerous_permissions_audio));
        args.putString("confirm_button_text", context.getString(R.string.button_settings));
        args.putString("cancel_button_text", context.getString(R.string.cancel));

        alertDialogFragment.setArguments(args);
        return alertDialogFragment;
    }


    /**
     * A reply to a photo or a file: the quote names what was replied to (an image when fileType
     * is 2, else the file's name) and the row shows its own text.
     */
    private void bindRepliedMediaItem(LogItem item, LogItemViewHolder holder, int position, int fileType) {
        LogItem repliedItem = item.getRepliedMessageIdLogItem(logItems);
        if (holder.replied != null && holder.replied.replySubtypeText != null && repliedItem != null) {
            holder.replied.replySubtypeText.setText(fileType == 2
                    ? getString(R.string.reply_message_name_image_type) : repliedItem.getFileName());
        }
        holder.subtypeText.setText(holder.plainText);
        holder.subtypeText.setAlpha(1.0f);
    }

    /**
     * This does the same as the replied-file handler, but for the replied image view.
     */
    private void bindRepliedImageClick(final LogItem item, final LogItemViewHolder tag, final int position) {
        final View repliedImageView = tag.replied.repliedImageTypeIcon;
        if (repliedImageView != null) {
            repliedImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AppLogger.logDebugFormat(TAG, "repliedImageType.onClick: position = %d", position);
                    LogItem repliedItem = item.getRepliedMessageIdLogItem(logItems);
                    if (repliedItem != null) {
                        LogItem validatedItem = getValidatedLogItem(position, false);
                        if (validatedItem == null) {
                            AppLogger.logError(TAG, "getValidatedLogItem is null");
                            return;
                        }
                        highlightText = "";
                        openLogItem(repliedItem, tag);
                    }
                }
            });
        }
    }

    /**
     * Identical to createDiscardTransactionDialog except for dialog_tag. The tag is the only thing
     * that tells the two apart once dialogListener receives them.
     */
    private MessageDialogFragment createDiscardR2PremiumTransactionDialog(Context context) {
        DebugLog.logDebug(TAG, "getDiscardR2PremiumTransactionFragment()");
        MessageDialogFragment messageDialogFragment = new MessageDialogFragment();
        messageDialogFragment.setListener(dialogListener);
        Bundle args = new Bundle();
        args.putString("dialog_tag", "TAG_DISCARD_R2_PREMIUM_TRANSACTION_DIALOG");
        args.putBoolean("support_description", true);
        args.putBoolean("support_cancel_button", true);
        args.putString("title_text", context.getString(R.string.dialog_title_discard_transaction));
        args.putString("description_text", context.getString(R.string.dialog_message_discard_transaction));
        args.putString("confirm_button_text", context.getString(R.string.ok));
        args.putString("cancel_button_text", context.getString(R.string.cancel));
        messageDialogFragment.setArguments(args);
        return messageDialogFragment;
    }

    /**
     * Cancelling the reply clears every piece of reply state and redraws the list. The logItem and
     * holder parameters are not used, and position is only logged.
     */
    private void bindReplyHintCancel(LogItem logItem, LogItemViewHolder holder, int position) {
        if (replyHintCancel != null) {
            replyHintCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    DebugLog.logDebugFormat(TAG, "replyHintCancel.onClick: position = %d", position);
                    HistoryActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (replyHintContainer != null) {
                                replyHintContainer.setVisibility(View.GONE);
                                filterText = "";
                                setDecryptedMsgMode(false, true);
                                // highlightText is cleared only while a highlighted item exists.
                                // This check must stay before highlightedLogItem is nulled on the
                                // next line, or highlightText would never be reset.
                                if (highlightedLogItem != null) {
                                    highlightText = "";
                                }
                                highlightedLogItem = null;
                                if (replyHintText != null)
                                    replyHintText.setText("");
                                adapter.notifyDataSetChanged();
                            }
                        }
                    });
                }
            });
        }
    }

    private MessageDialogFragment createDiscardTransactionDialog(Context context) {
        DebugLog.logDebug(TAG, "getDiscardTransactionFragment()");
        MessageDialogFragment messageDialogFragment = new MessageDialogFragment();
        messageDialogFragment.setListener(dialogListener);
        Bundle args = new Bundle();
        args.putString("dialog_tag", "TAG_DISCARD_TRANSACTION_DIALOG");
        args.putBoolean("support_description", true);
        args.putBoolean("support_cancel_button", true);
        args.putString("title_text", context.getString(R.string.dialog_title_discard_transaction));
        args.putString("description_text", context.getString(R.string.dialog_message_discard_transaction));
        args.putString("confirm_button_text", context.getString(R.string.ok));
        args.putString("cancel_button_text", context.getString(R.string.cancel));
        messageDialogFragment.setArguments(args);
        return messageDialogFragment;
    }

    /**
     * Tapping the hint bar scrolls the list to the message being replied to.
     */
    private void bindReplyHintContainer(LogItem logItem, LogItemViewHolder holder, int position, View convertView) {
        if (replyHintContainer != null) {
            replyHintContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    DebugLog.logDebugFormat(TAG, "replyHintContainer.onClick: position = %d", position);
                    // A click whose view is this row's replyHintCancel is ignored here, so
                    // cancelling does not also trigger a jump.
                    if (view == convertView.findViewById(R.id.replyHintCancel)) {
                        return;
                    }
                    if (highlightedLogItem != null) {
                        // Jump to the replied message in the list.
                        int i = 0;
                        // The loop does not stop at the first match. Each row whose id matches,
                        // ignoring case, posts its own selection. The posts run in order, so the
                        // last matching row is the one left selected.
                        for (i = 0; i < logItems.size(); i++) {
                            if (logItems.get(i).getMessageId().equalsIgnoreCase(highlightedLogItem.getMessageId())) {
                                DebugLog.logDebugIfEnabled(TAG, "replyHintContainer: smoothScrollToPosition = " + i);
                                highlightText = highlightedLogItem.getMessageId();
                                int index = i;
                                // Posted so the selection runs after the current click handling,
                                // and after the refresh requested just below. getChildAt indexes
                                // visible children, so it can return null, which is checked.
                                listView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        listView.setSelection(index);
                                        View v = listView.getChildAt(index);
                                        if (v != null) {
                                            v.requestFocus();
                                        }
                                    }
                                });
                                adapter.notifyDataSetChanged();
                            }
                        }
                    } else {
                        DebugLog.logWarn(TAG, "replyHintContainer: mLongClickedReplyLogItem is null");
                    }
                }
            });
        }
    }

    /**
     * Shares the tag "TAG_EXPIRED_DIALOG" with createExpiredRequestDownloadDialog. Neither shows a
     * cancel button, so the cancel text stored in the arguments is not displayed.
     */
    private MessageDialogFragment createExpiredR2CallDialog(Context context) {
        DebugLog.logDebug(TAG, "getExpiredR2CallFragment()");
        MessageDialogFragment messageDialogFragment = new MessageDialogFragment();
        messageDialogFragment.setListener(dialogListener);
        Bundle args = new Bundle();
        args.putString("dialog_tag", "TAG_EXPIRED_DIALOG");
        args.putBoolean("support_description", true);
        args.putBoolean("support_cancel_button", false);
        args.putString("title_text", context.getString(R.string.dialog_title_no_r2_point_and_make_call_fail));
        args.putString("description_text", context.getString(R.string.dialog_message_no_r2_point_and_make_call_fail));
        args.putString("confirm_button_text", context.getString(R.string.ok));
        args.putString("cancel_button_text", context.getString(R.string.cancel));
        messageDialogFragment.setArguments(args);
        return messageDialogFragment;
    }

    /**
     * Opens the replied-to item, not this row's item. The holder passed along is the one from the
     * row that last bound the listener.
     */
    private void bindReplyHintFile(LogItem logItem, LogItemViewHolder holder, int position) {
        if (replyHintFile != null) {
            replyHintFile.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    DebugLog.logDebugFormat(TAG, "replyHintFile.onClick: position = %d", position);
                    if (highlightedLogItem != null) {
                        openLogItem(highlightedLogItem, holder);
                    }
                }
            });
        }
    }

    private MessageDialogFragment createExpiredRequestDownloadDialog(Context context) {
        DebugLog.logDebug(TAG, "getExpiredRequestDownloadFragment()");
        MessageDialogFragment messageDialogFragment = new MessageDialogFragment();
        messageDialogFragment.setListener(dialogListener);
        Bundle args = new Bundle();
        args.putString("dialog_tag", "TAG_EXPIRED_DIALOG");
        args.putBoolean("support_description", true);
        args.putBoolean("support_cancel_button", false);
        args.putString("title_text", context.getString(R.string.dialog_title_no_r2_point_and_request_save_file_to_r2_folder_fail));
        args.putString("description_text", context.getString(R.string.dialog_message_no_r2_point_and_request_save_file_to_r2_folder_fail));
        args.putString("confirm_button_text", context.getString(R.string.ok));
        args.putString("cancel_button_text", context.getString(R.string.cancel));
        messageDialogFragment.setArguments(args);
        return messageDialogFragment;
    }

    /**
     * Same as the file preview: the image preview also opens the replied-to item.
     */
    private void bindReplyHintImage(LogItem logItem, LogItemViewHolder holder, int position) {
        if (replyHintImage != null) {
            replyHintImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    DebugLog.logDebugFormat(TAG, "replyHintImage.onClick: position = %d", position);
                    if (highlightedLogItem != null) {
                        openLogItem(highlightedLogItem, holder);
                    }
                }
            });
        }
    }

    /**
     * Returns null when context is null, so callers must handle a missing dialog. groupItem must
     * already be set. Deleted count at or above the member count picks the all-removed message;
     * for example 3 of 3 gives all-removed and 1 of 3 gives some-removed. Unlike the other
     * dialogs, no dialog_tag is set.
     */
    private MessageDialogFragment createGroupMemberDeletedDialog(Context context) {
        DebugLog.logDebug(TAG, "getGroupMemberDeletedDialogFragment()");
        if (context == null) {
            DebugLog.logError(TAG, "context should not be");
            return null;
        }

        MessageDialogFragment messageDialogFragment = new MessageDialogFragment();
        messageDialogFragment.setListener(confirmListener);
        int memberNumber = groupItem.getMemberNumber();
        int numberOfMemberDeleted = groupItem.getNumberOfMemberDeleted();
        Bundle args = new Bundle();
        args.putBoolean("support_description", true);
        args.putBoolean("support_cancel_button", true);
        args.putString("title_text", context.getString(R.string.group_warning_dialog_title));
        if (numberOfMemberDeleted >= memberNumber) {
            args.putString("description_text", context.getString(R.string.group_all_members_removed_dialog_message));
        } else {
            args.putString("description_text", context.getString(R.string.group_some_members_removed_dialog_message));
        }
        args.putString("confirm_button_text", context.getString(R.string.dialog_button_edit_group_member));
        args.putString("cancel_button_text", context.getString(R.string.dialog_button_delete_group));
        messageDialogFragment.setArguments(args);
        return messageDialogFragment;
    }

    /**
     * Rebinds the download button for this row. The item is re-read by position and must pass
     * validation before anything happens. The subtype comes from that re-read item, while the file
     * path, read status and the item handed to the dialog come from the logItem captured when the
     * row was bound.
     */
    private void bindDownloadButton(LogItem logItem, LogItemViewHolder holder, int position) {
        if (holder.downloadButton != null) {
            holder.downloadButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    DebugLog.logDebugFormat(TAG, "downloadButton.onClick: position = %d", position);
                    LogItem item = getValidatedLogItem(position, false);
                    if (item == null) {
                        DebugLog.logError(TAG, "getValidatedLogItem is null");
                        return;
                    }

                    // Tapping while the file is still arriving, or when its read status is 5, does
                    // nothing. This guard only applies when the row has a fileProgress view;
                    // without one the tap falls through to the subtype switch.
                    if (null != holder.fileProgress
                            && (logItem.getReadStatus() == 5
                            || "file receiving".equals(logItem.getSubtype()))) {
                        DebugLog.logDebug(TAG, "downloadButton.onClick, receiving or receives fail");
                        return;
                    }

                    // Only "file received" rows react. Every other subtype, including "file send",
                    // ignores the tap.
                    switch (item.getSubtype()) {
                        case "file received":
                            // for this file type, check whether the account has expired first
                            if (WalletUtils.getFileTypeFromPath(logItem.getFilePath()) != 4) {
                                ExpiredTimeInfo expiredTimeInfo = SharedPrefManager.getInstance().loadAccountExpiredDate();
                                // A missing expiry record counts as not expired, so the confirm
                                // dialog is shown.
                                if (expiredTimeInfo != null && expiredTimeInfo.isExpired(true)) {
                                    showDialog(createExpiredRequestDownloadDialog(getApplicationContext()));
                                } else {
                                    // Stores the row's item in the field before the confirm dialog
                                    // opens. The field keeps the last item a download was
                                    // confirmed for until the next tap replaces it.
                                    HistoryActivity.this.logItem = logItem;
                                    bottomSheetC.showDialog(7, 33, logItem.getLogItemJsonString(), downloadCallback);
                                }
                            }
                            break;
                        default:
                            break;
                    }
                }
            });
        }
    }

    /**
     * The member count is formatted into the message, so a group of 4 members shows 4. groupItem
     * must be non-null.
     */
    private MessageDialogFragment createGroupNfcDialog(Context context) {
        DebugLog.logDebug(TAG, "getGroupNFCFragment()");
        int count = groupItem.getAllMemberStringArray().length;
        MessageDialogFragment messageDialogFragment = new MessageDialogFragment();
        messageDialogFragment.setListener(chatDialogListener);
        Bundle args = new Bundle();
        args.putBoolean("support_description", true);
        args.putBoolean("support_cancel_button", true);
        args.putString("title_text", context.getString(R.string.dialog_title_r2_group_start_new_nfc_confirm));
        args.putString("description_text", context.getString(R.string.dialog_message_r2_group_start_new_nfc_confirm, count));
        args.putString("confirm_button_text", context.getString(R.string.ok));
        args.putString("cancel_button_text", context.getString(R.string.cancel));
        messageDialogFragment.setArguments(args);
        return messageDialogFragment;
    }

    /**
     * Long-pressing a row turns it into the reply target shown in the hint bar. Returning false
     * leaves the long press unconsumed. That happens only for an invalid position or a file of
     * type 4. Every other case returns true, even unknown subtypes that change nothing.
     */
    private void bindLogBorderLongClick(LogItem logItem, LogItemViewHolder holder, int position, View convertView) {
        if (holder.borderContainer != null) {
            holder.borderContainer.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    DebugLog.logDebugFormat(TAG, "logBorderContainer.onLongClick: position = %d", position);
                    LogItem item = getValidatedLogItem(position, false);
                    if (item == null) {
                        DebugLog.logError(TAG, "getValidatedLogItem is null");
                        return false;
                    }

                    switch (item.getSubtype()) {
                        case "file send":
                        case "file received": {
                            int mFileType = WalletUtils.getFileTypeFromPath(logItem.getFilePath());
                            if (mFileType == 4) {
                                return false;
                            }

                            // Decrypted-message mode is switched off for any non-type-4 file. This
                            // happens even when the read-status check below then refuses to show
                            // the hint bar.
                            setDecryptedMsgMode(false, false);

                            // Items with read status 3, or still pending in memory, cannot become
                            // a reply target.
                            if (logItem.getReadStatus() != 3 && !LogItem.isInMemoryPending(logItem)) {
                                if (replyHintContainer != null)
                                    replyHintContainer.setVisibility(View.VISIBLE);
                                if (headerLayout != null)
                                    headerLayout.setVisibility(View.VISIBLE);

                                // set message id
                                filterText = item.getMessageId();
                                // The item is highlighted only when it has a non-empty message id
                                // and the hint text view exists. filterText is overwritten either
                                // way.
                                if (!(TextUtils.isEmpty(filterText)) && replyHintText != null)
                                    highlightedLogItem = logItem;

                                // For type 2 files, a fixed label replaces the file name in the
                                // hint.
                                if (mFileType == 2)
                                    replyHintText.setText(R.string.reply_message_name_image_type);
                                else
                                    replyHintText.setText(logItem.getFileName());

                                // load image file
                                loadRepliedMsgImage(replyHintFile, replyHintImage, convertView, logItem, holder, position);
                            }
                            break;
                        }
                        // Text replies hide the file and image previews and the header. File
                        // replies show the header instead.
                        case "text_sent":
                        case "text_received": {
                            setDecryptedMsgMode(false, false);

                            if (replyHintImage != null)
                                replyHintImage.setVisibility(View.GONE);
                            if (replyHintFile != null)
                                replyHintFile.setVisibility(View.GONE);

                            if (replyHintContainer != null)
                                replyHintContainer.setVisibility(View.VISIBLE);
                            if (headerLayout != null)
                                headerLayout.setVisibility(View.GONE);

                            // set message id
                            filterText = item.getMessageId();
                            if (!(TextUtils.isEmpty(filterText))) {
                                if (replyHintText != null) {
                                    replyHintText.setText(holder.plainText);
                                    highlightedLogItem = logItem;
                                }
                                DebugLog.logDebugIfEnabled(TAG, "logBorderContainer: replyHintText = " + replyHintText.getText().toString());

                                // The list is refreshed here only when a message id was set. The
                                // file branch never refreshes the list.
                                adapter.notifyDataSetChanged();
                            }
                            break;
                        }
                        default:
                            break;
                    }
                    return true;
                }
            });
        }
    }

    /**
     * Any mode value other than this one is treated as group mode by getTargetContactList.
     */
    private final static int CONTACT_MODE              = 1;

    /**
     * Request codes passed to startActivityForResult; they must stay distinct so the returned
     * results can be told apart.
     */
    private static final int REQUEST_ADD_GROUP_MEMBER   = 1012;
    private static final int REQUEST_NFC_JOIN_GROUP     = 1021;

    /**
     * Voice states used by setVoiceMode; lastState is only ever reset to VOICE_STATE_INIT here.
     */
    private static final int VOICE_STATE_INIT     = 0;
    private static final int VOICE_STATE_RECORDED = 1;
    private static final int VOICE_STATE_HIDE     = 2;
    private static final int VOICE_STATE_PLAY     = 3;
    private static final int VOICE_STATE_PAUSE    = 4;

    /**
     * The parameter shadows the field. The posted runnable reads the field, not the parameter, so
     * two calls made before it runs both apply the latest state.
     */
    private void setVoiceMode(final int voiceMode) {
        DebugLog.logDebugFormat(TAG, "setVoiceMode(): mode = %d", voiceMode);
        this.voiceMode = voiceMode;
        // All view changes run on the UI thread, so this may be called from recorder or player
        // callbacks.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                switch (HistoryActivity.this.voiceMode) {
                    case VOICE_STATE_RECORDED: // recorded
                        HistoryActivity.this.micIcon.setVisibility(View.GONE);
                        playButton.setVisibility(View.VISIBLE);
                        playingIcon.setVisibility(View.GONE);
                        playButton.setImageResource(R.drawable.ic_mic_5);

                        if (uiHandler != null) {
                            uiHandler.removeCallbacks(hideRunnable);
                            isFirstLoad = false;
                        }

                        if (voiceRecorder != null) {
                            int duration = voiceRecorder.getDuration();
                            int hour = duration / 3600;
                            if (hour >= 1) {
                                // A duration of 3725 gives "01:02:05"; the hour part appears only
                                // once the duration reaches 3600.
                                pendingMessage = String.format("%02d:%02d:%02d", hour, duration / 60 % 60, duration % 60);
                            } else {
                                // Below 3600, only two fields are shown, e.g. 125 gives "02:05".
                                pendingMessage = String.format("%02d:%02d", duration / 60 % 60, duration % 60);
                            }
                            HistoryActivity.this.summaryView.setText(pendingMessage);
                        }

                        cancelIcon.setVisibility(View.VISIBLE);
                        deleteIconView.setVisibility(View.VISIBLE);

                        // Once a recording is done, lastState goes back to the initial state.
                        lastState = VOICE_STATE_INIT;
                        loadingAnimation.stop();
                        resetAnimation();
                        break;
                    case VOICE_STATE_HIDE: // hide
                        micIcon.setVisibility(View.GONE);
                        cancelIcon.setVisibility(View.VISIBLE);
                        deleteIconView.setVisibility(View.VISIBLE);

                        if (uiHandler != null) {
                            uiHandler.removeCallbacks(hideRunnable);
                            isFirstLoad = false;
                        }

                        if (!TextUtils.isEmpty(recordedPath)) {
                            audioPlayer.pause();
                            audioPlayer.replayAfterStop(recordedPath, recordingPlayerCallback, isPlaying);
                        }

                        // This is the only state that starts the loading animation; every other
                        // state stops it.
                        loadingAnimation.start();
                        resetAnimation();
                        break;
                    case VOICE_STATE_PLAY: // play
                        micIcon.setVisibility(View.GONE);
                        playButton.setVisibility(View.VISIBLE);
                        playingIcon.setVisibility(View.GONE);
                        playButton.setImageResource(R.drawable.ic_mic_5);
                        cancelIcon.setVisibility(View.VISIBLE);
                        deleteIconView.setVisibility(View.VISIBLE);

                        if (!TextUtils.isEmpty(recordedPath)) {
                            audioPlayer.pause();
                            // Passing true only cancels the elapsed-time runnable; nothing is
                            // rescheduled.
                            updateVoicePosition(voiceRecorder.getDuration(), true);
                        }
                        loadingAnimation.stop();
                        resetAnimation();
                        break;
                    case VOICE_STATE_INIT: // init
                        // Recordings listed in preferences are deleted before that list is
                        // cleared. Reversing this order would lose the paths and leave the files
                        // behind.
                        Set<String> recordedSet = SharedPrefManager.getInstance().loadRecordedList();
                        if (recordedSet != null && !recordedSet.isEmpty()) {
                            String[] recordedStringList = recordedSet.toArray(
                                    new String[recordedSet.size()]);

                            for (int i = 0; i < recordedStringList.length; i++) {
                                // Each delete is caught on its own, so one bad path does not stop
                                // the rest from being removed.
                                try {
                                    if (!TextUtils.isEmpty(recordedStringList[i])) {
                                        new File(recordedStringList[i]).delete();
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        // recordedPath is emptied, so the HIDE and PLAY states skip the player
                        // until a new recording sets it.
                        voiceRecorder.stopRecording(true);
                        recordedPath = "";
                        SharedPrefManager.getInstance().cleanRecordedList();
                        // falls through: the init state also resets the voice views
                    case VOICE_STATE_PAUSE:
                        micIcon.setImageResource(R.drawable.ic_mic);
                        micIcon.setVisibility(View.VISIBLE);
                        playButton.setVisibility(View.GONE);
                        playingIcon.setVisibility(View.GONE);
                        summaryView.setText(R.string.voice_waring_text);
                        cancelIcon.setVisibility(View.INVISIBLE);
                        deleteIconView.setVisibility(View.INVISIBLE);

                        if (uiHandler != null) {
                            uiHandler.removeCallbacks(hideRunnable);
                            isFirstLoad = false;
                        }

                        // Both INIT and PAUSE end here with playback stopped and the mic shown
                        // again.
                        isPlaying = false;
                        audioPlayer.stop();
                        lastState = VOICE_STATE_INIT;
                        loadingAnimation.stop();
                        resetAnimation();
                        break;
                    default:
                        break;
                }
            }
        });
    }

    /**
     * The dialog has no cancel button, so only the confirm action reaches dialogListener.
     */
    private MessageDialogFragment getNFCExpiredFragment(Context context){
        DebugLog.logDebug(TAG, "getNFCExpiredFragment()");
        MessageDialogFragment messageDialogFragment = new MessageDialogFragment();

        messageDialogFragment.setListener(dialogListener);

        Bundle mNFCExpiredParams = new Bundle();
        mNFCExpiredParams.putString("dialog_tag", "TAG_EXPIRED_DIALOG");
        mNFCExpiredParams.putBoolean("support_description", true);
        mNFCExpiredParams.putBoolean("support_cancel_button", false);

        mNFCExpiredParams.putString("title_text",context.getString(R.string.dialog_title_no_r2_point_and_create_no_free_coffee_room_fail));
        mNFCExpiredParams.putString("description_text",context.getString(R.string.dialog_message_no_r2_point_and_create_no_free_coffee_room_fail));
        mNFCExpiredParams.putString("confirm_button_text", context.getString(R.string.ok));
        mNFCExpiredParams.putString("cancel_button_text", context.getString(R.string.cancel));

        messageDialogFragment.setArguments(mNFCExpiredParams);

        return messageDialogFragment;
    }

    /**
     * Encrypts the text for two recipients, the signed-in user and this contact. It then records a
     * share-contact log and hands the payload to VoipService.
     */
    private void shareContact(final String inputString) {
        List<String> uidList = new ArrayList<>();
        List<byte[]> publicKeyList = new ArrayList<>();
        final ContactShortcut signUpContact = SharedPrefManager.getInstance(this).loadSignUpContact();
        // uidList and publicKeyList are parallel: the key at each index belongs to the uid at the
        // same index. The signed-in user comes first.
        uidList.add(signUpContact.getUid());
        publicKeyList.add(DataUtil.hexStringToBytes(signUpContact.getPublicKey()));

        uidList.add(contactShortcut.getUid());
        publicKeyList.add(DataUtil.hexStringToBytes(contactShortcut.getPublicKey()));

        FileCryptoManager.getInstance(this).encryptTextWithKeys(inputString, uidList, publicKeyList, new EncryptCallback3() {
            @Override
            public void onFailed(int error, String message) {
                // On failure, nothing is logged to history and nothing is sent.
                Log.w(TAG, "onFailed: error = " + error + ", reason = " + message);
            }

            @Override
            public void onTextEncrypted(final String text, String uidstring, String fingerPrint, String digestAlg) {
                RubyLogManager.getInstance(HistoryActivity.this).addSendShareContactLog(autoDeleteEnabled,
                        signUpContact, contactShortcut, text, new OnRubyLogCallback() {
                            @Override
                            public void onLogList(List logItems) {

                            }

                            @Override
                            public void onPostLog(LogItem logItem) {
                                // The service is started only after the log item exists, because
                                // the serialized log item travels with the intent.
                                SwitchboardManager.getInstance(context).setLastLogToContact(logItem);
                                JSONObject json = new JSONObject();
                                DebugLog.logDebugIfEnabled(TAG, "send text: logItem.id = " + logItem.getId());
                                Gson gson = new Gson();
                                String logItemString = gson.toJson(logItem);

                                try {
                                    json.put("cmd", "ext_share_contact");
                                    json.put("text", text);
                                    json.put("inputString", inputString);
                                    json.put("from", signUpContact.getSipAccount());
                                    json.put("bAutoDeleteLogPolicyEnabled", autoDeleteEnabled);

                                    // This flag is added only when either side supports R9;
                                    // otherwise the key is absent.
                                    if(isR9Support || contactShortcut.isTypeR9Support()) {
                                        json.put("bSentForSupporter", true);
                                    }

                                    Intent intent = new Intent("voip_send_share_contact");
                                    intent.putExtra("account", contactShortcut.getSipAccount());
                                    intent.putExtra("send_text", json.toString());
                                    intent.putExtra("log_item", logItemString);
                                    intent.setClass(HistoryActivity.this, VoipService.class);
                                    startService(intent);
                                } catch (JSONException e) {
                                    // A JSON error leaves the log item in place, but the service
                                    // is never started.
                                    Log.w(TAG, Log.getStackTraceString(e));
                                }
                            }

                            @Override
                            public void onDeleteLog(LogItem logItem) {

                            }
                        });
            }
        });
    }

    /**
     * Returns null when context is null, so callers must check the result.
     */
    private MessageDialogFragment getProgressDialogFragment(Context context, boolean withOK) {
        DebugLog.logDebug(TAG, "getProgressDialogFragment()");
        if (context == null) {
            DebugLog.logError(TAG, "context should not be");
            return null;
        }
        MessageDialogFragment messageDialogFragment = new MessageDialogFragment();
        // With withOK, the dialog shows loading progress and reports to dialogListener. Without
        // it, the dialog has no progress and reports to progressDialogListener.
        if(withOK){
            messageDialogFragment.setListener(dialogListener);
        }else{
            messageDialogFragment.setListener(progressDialogListener);
        }
        Bundle mProgressParams = new Bundle();
        mProgressParams.putBoolean("support_description", true);
        mProgressParams.putBoolean("support_cancel_button", true);
        mProgressParams.putBoolean("support_loading_progress", withOK);

        mProgressParams.putString("title_text",context.getString(R.string.progress_import_files_title));
        mProgressParams.putString("description_text",context.getString(R.string.progress_import_files_description));
        mProgressParams.putString("confirm_button_text", context.getString(R.string.ok));
        mProgressParams.putString("cancel_button_text", context.getString(R.string.cancel));

        messageDialogFragment.setArguments(mProgressParams);

        return messageDialogFragment;
    }

    /**
     * isFirstLoad records whether the elapsed-time runnable is scheduled. uiHandler must be
     * non-null here, unlike in setVoiceMode, where it is checked.
     */
    private void updateVoicePosition(final int duration, boolean stopped) {
        if (stopped) {
            uiHandler.removeCallbacks(hideRunnable);
            isFirstLoad = false;
        } else {
            // Start the elapsed-time updates right away
            hideRunnable = new ElapsedTimerTask(this, duration);
            isFirstLoad = true;
            uiHandler.postDelayed(hideRunnable, 0);
        }
    }

    /**
     * Returns null when context is null. The dialog shows only a confirm button.
     */
    private MessageDialogFragment getR9SupportNotExpiredDialogFragment2(Context context){
        DebugLog.logDebug(TAG, "getR9SupportNotExpiredDialogFragment()");
        if (context == null) {
            DebugLog.logError(TAG, "context should not be");
            return null;
        }
        MessageDialogFragment messageDialogFragment = new MessageDialogFragment();
        messageDialogFragment.setListener(dialogListener);
        Bundle mParams = new Bundle();
        mParams.putBoolean("support_description", true);
        mParams.putBoolean("support_cancel_button", false);

        mParams.putString("title_text",context.getString(R.string.dialog_title_r9_supporter_non_expired_contact));
        mParams.putString("description_text",context.getString(R.string.dialog_message_r9_supporter_non_expired_contact));
        mParams.putString("confirm_button_text", context.getString(R.string.ok));
        mParams.putString("cancel_button_text", context.getString(R.string.cancel));

        messageDialogFragment.setArguments(mParams);
        return messageDialogFragment;
    }

    /**
     * Fades from full to 30% opacity over 500 ms after a 500 ms delay. It repeats forever, so it
     * keeps running until cleared or cancelled.
     */
    private Animation createVoiceAnimation() {
        DebugLog.logDebug(TAG, "voiceAnimation() mVoicePlayingPosition = " + playingPosition);
        Animation animation = new AlphaAnimation(1.0f, 0.3f);
        animation.setInterpolator(new DecelerateInterpolator());
        animation.setDuration(500L);
        animation.setStartOffset(500L);
        animation.setRepeatCount(Animation.INFINITE);

        return animation;
    }

    private List<ContactShortcut> getTargetContactList() {
        DebugLog.logDebug(TAG, "getTargetContactList()");
        List<ContactShortcut> contactShortcutList = new ArrayList<>();
        // Contact mode yields a one-element list. Group mode needs a non-null groupItem.
        if (mode == HistoryActivity.CONTACT_MODE) {
            contactShortcutList.add(contactShortcut);
        } else {
            contactShortcutList = groupItem.getMemberContactList();
            // Add the login contact to list.
            contactShortcutList.add(0, SharedPrefManager.getInstance(this).loadSignUpContact());
        }

        return contactShortcutList;
    }

    private void gotoEditGroupMember(){
        Log.i(TAG, "gotoEditGroupMember");
        final SharedPrefManager pref = SharedPrefManager.getInstance(this);
        ContactShortcut myContact = pref.loadSignUpContact();

        // The title shows the group name with the member count, for example "Team(4)". It changes
        // only when allMembersString is non-empty.
        if(groupItem != null && ! TextUtils.isEmpty(allMembersString)) {
            groupItem.setAllMembersString(allMembersString);

            View ll = findViewById(R.id.actionbar_history);
            TextView tv = (TextView)ll.findViewById(R.id.title);
            tv.setText(groupItem.getGroupName() + "(" + groupItem.getMemberNumber() +")");
            tv.setTextColor(getResources().getColor(R.color.white));
        }

        Intent intent = new Intent(context, ContactPickerActivity.class);
        // An empty string is sent when no sign-up contact is stored.
        intent.putExtra("my_email", myContact != null ? myContact.getEmail() : "");
        intent.putExtra("extra_multi_mode", true);
        // groupItem is used without a null check here, so it must be set before this method is
        // called.
        intent.putExtra("extra_group_item", groupItem.GroupItemToJsonString());

        startActivityForResult(intent, REQUEST_ADD_GROUP_MEMBER);
    }

    final void gotoNfcJoinChannel(){
        // Does nothing when there is no group or its name is empty.
        if(groupItem != null && !TextUtils.isEmpty(groupItem.getGroupName())) {
            Intent intent = new Intent(getApplicationContext(), NFCExampleActivity.class);
            intent.putExtra("NFCJoinChannelAudioFragment.R2Group.Name",groupItem.getGroupName());
            intent.putExtra("NFCJoinChannelAudioFragment.R2Group.Gson",new Gson().toJson(groupItem));

            startActivityForResult(intent, REQUEST_NFC_JOIN_GROUP);
        }
    }

    /**
     * Returns true only when the input had focus and the keyboard was hidden. The list view's
     * token is used because both views share the window.
     */
    private boolean hideSoftInputIfFocused() {
        if (this.inputEditText.isFocused()) {
            InputMethodManager mImm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            mImm.hideSoftInputFromWindow(listView.getWindowToken(), 0);
            this.inputEditText.clearFocus();
            return true;
        }
        return false;
    }

    /**
     * These codes route results in onActivityResult. They must stay distinct from each other and
     * from the permission request codes 1109 and 1112 used below.
     */
    private static final int REQUEST_CODE_PICK_CONTACT = 1002;
    private static final int REQUEST_CODE_PICK_FILE = 1003;
    private static final int REQUEST_CODE_PICK_GROUP_MEMBERS = 1011;
    private static final int REQUEST_CODE_PICK_GROUP_MEMBERS_MAIL = 1012;
    private static final int REQUEST_CODE_PICK_R2SWAP_CONTACT = 1033;
    private static final int REQUEST_CODE_PICK_R2SWAP_CONTACTACT_R2GOSTOPCALL = 1034;
    private VideoPlayerWrapper videoPlayerWrapper;
    TextView titleText;
    private ImageView iconView;
    private HistoryAdapter adapter;
    private ContactShortcut currentContact;
    private ProgressDialog progressDialog;
    private long pendingDeleteTime;
    int currentVoicePosition;
    private boolean needsRefresh;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        AppLogger.logDebugFormat(TAG, "onActivityResult(): requestCode = %d, resultCode = %d", requestCode, resultCode);
        switch (requestCode) {
            case REQUEST_CODE_PICK_CONTACT:
                if (resultCode == Activity.RESULT_OK && data != null) {
                    AppLogger.logInfo(TAG, "onActivityResult: contact picked");
                    String sipAccount = data.getStringExtra("selected_sip_account");
                    // The picker returns the chosen SIP account. The contact is looked up in the
                    // in-memory map and shared as its JSON string.
                    shareContact(SwitchboardManager.getInstance(context).getContactBySipAccountFromMap(sipAccount)
                            .getContactShortcutJsonString());
                }
                break;
            case REQUEST_CODE_PICK_R2SWAP_CONTACT:
                if (resultCode == Activity.RESULT_OK && data != null) {
                    data.getStringExtra("selected_sip_account");
                    // A pending swap item is required. Without one the result is dropped.
                    if (swapNftItem == null) {
                        return;
                    }
                    cancelTransferR2SwapNFT();
                }
                break;

            case REQUEST_CODE_PICK_R2SWAP_CONTACTACT_R2GOSTOPCALL:
                if (resultCode == Activity.RESULT_OK && data != null) {
                    data.getStringExtra("selected_sip_account");
                    if (swapNftItem == null) {
                        return;
                    }
                    confirmR2SwapNft();
                }
                break;

            case REQUEST_CODE_PICK_GROUP_MEMBERS:
                // This runs whatever the result code is. The group is reloaded by targetId, and if
                // it no longer exists the screen is closed.
                GroupItem tmpGroupItem = GroupManager.getInstance(this).getGroupByIdFromMap(targetId);
                if (tmpGroupItem != null) {
                    // keep the members of the current group on the reloaded one
                    String members = Arrays.toString(groupItem.getAllMemberStringArray());
                    groupItem = tmpGroupItem;
                    groupItem.setAllMembersString(members);

                    TextView textView = findViewById(R.id.actionbar_history).findViewById(R.id.title);
                    // The title shows name and count, for example a group "Team" with 3 members
                    // gives "Team(3)".
                    textView.setText(groupItem.getGroupName()+"("+groupItem.getMemberNumber()+")");
                } else {
                    finish();
                }
                break;

            case REQUEST_CODE_PICK_GROUP_MEMBERS_MAIL:
                if (resultCode == Activity.RESULT_OK && data != null) {
                    String[] tempMembersMail = data.getStringArrayExtra("selected_mail_list");
                    // for save DateBase
                    String[] membersMail = data.getStringArrayExtra("save_db_selected_mail_list");
                    Gson gson2 = new Gson();
                    GroupItem storedGroupItem = GroupManager.getInstance(context).getGroupByIdFromMap(groupItem.getGroupId());
                    String strTmp = gson2.toJson(storedGroupItem);
                    Gson gson = new Gson();
                    // Serialising the stored group and parsing it back gives a separate copy.
                    // Member changes made below then never touch the instance held in the
                    // manager's map.
                    groupItem = gson.fromJson(strTmp, GroupItem.class);

                    // By default the saved list comes from the stored group. A list chosen for
                    // saving replaces it, in Arrays.toString form, for example {"m1", "m2"} gives
                    // "[m1, m2]".
                    allMembersString = Arrays.toString(groupItem.getAllMemberStringArray());
                    if (membersMail != null) {
                        allMembersString = Arrays.toString(membersMail);
                        groupItem.setAllMembersString(allMembersString);
                    }
                    AppLogger.logDebugIfEnabled(TAG, "membersMail = " + allMembersString);

                    View actionBar = findViewById(R.id.actionbar_history);
                    TextView textView = actionBar.findViewById(R.id.title);

                    // Temporary members go onto the copy only. The title is drawn in the
                    // temp_group color while they are in use.
                    if (tempMembersMail != null) {
                        String tempMembers = Arrays.toString(tempMembersMail);
                        AppLogger.logDebugIfEnabled(TAG, "tempMembersMail = " + tempMembers);
                        if (!TextUtils.isEmpty(tempMembers)) {
                            groupItem.setAllMembersString(tempMembers);
                            textView.setTextColor(getColor(R.color.temp_group));
                        } else {
                            textView.setTextColor(getColor(R.color.white));
                        }
                    } else {
                        textView.setTextColor(getColor(R.color.white));
                    }

                    // The count comes from the member array now on the copy, so with temporary
                    // members it counts those.
                    String titleStr = groupItem.getGroupName() + "(" + groupItem.getAllMemberStringArray().length + ")";
                    textView.setText(titleStr);
                    AppCompatImageView nftButton = actionBar.findViewById(R.id.buttonGroupNFC);
                    // The NFC button reacts to clicks only while the group has at least one
                    // member.
                    if (groupItem.getAllMemberStringArray().length > 0) {
                        nftButton.setOnClickListener(this);
                    } else {
                        nftButton.setOnClickListener(null);
                    }
                }
                break;

            case REQUEST_CODE_PICK_FILE:
                // Importing needs the signed-up contact, whose uid names the secret folder the
                // files are stored in.
                ContactShortcut user = SharedPrefManager.getInstance(context).loadSignUpContact();
                if (user == null) {
                    return;
                }
                // The picker must exist and accept this result. Otherwise nothing is imported.
                if (mediaPicker == null || !mediaPicker.onActivityResult(context, requestCode, resultCode, data)) {
                    break;
                }

                final List<String> selectedFiles = mediaPicker.getSelectedFilePaths();
                // An empty selection shows a message and starts no import.
                if (selectedFiles == null || selectedFiles.size() <= 0) {
                    AppLogger.logWarn(TAG, "selected files is empty");
                    showMessageById(R.string.file_no_exist, true);
                    return;
                }

                AppLogger.logInfoFormat(TAG, "onActivityResult: selected files: count = %d", selectedFiles.size());

                FabricEvents.importImageEvent();

                progressDialog = ProgressDialog.show(context,
                        context.getString(R.string.progress_import_files_title),
                        context.getString(R.string.progress_import_files_description));
                AppLogger.logInfo(TAG, "onActivityResult: onImportFilesPicked size= " + selectedFiles.size());
                // Storing and encrypting the files runs on the background executor. The progress
                // dialog is dismissed on the UI thread once storeFiles returns.
                BackgroundExecutor.getInstance().execute(new Runnable() {
                    @Override
                    public void run() {
                        FileManager.getInstance(context).storeFiles(selectedFiles,
                                FileUtils.getSecretFolderPath(context, user.getUid(), "mediaFiles") + "/",
                                new OnImportFileCallback() {
                                    @Override
                                    public void onEncryptedFile(String path) {
                                        AppLogger.logDebugIfEnabled(TAG, "onActivityResult: onEncryptedFile path: " + path);
                                        List<ContactShortcut> targetContactList = getTargetContactList();
                                        Gson gson = new Gson();
                                        // The group is copied through Gson so the message carries
                                        // a snapshot of the group at send time, not the live
                                        // field.
                                        GroupItem peerGroup = gson.fromJson(gson.toJson(groupItem), GroupItem.class);
                                        VoipMessageInfo info = new VoipMessageInfo();
                                        info.bSentForSupporter = isR9Support;
                                        info.autoDelete = autoDeleteEnabled;
                                        info.targetContactList = targetContactList;
                                        info.filePath = path;
                                        info.mPeerGroup = peerGroup;
                                        SendMessageManager.getInstance().sendSecureFileMsg(info, new R2Callback.DefaultCallback() {
                                            @Override
                                            public void onFailed(Constants.FAIL_REASON reason, Object object) {
                                                AppLogger.logError(TAG, "onActivityResult: " +
                                                        "sendSecureFileMsg onFailed(), reason = " + reason);
                                            }

                                            @Override
                                            public void onStart() {
                                                AppLogger.logDebug(TAG, "onActivityResult: " +
                                                        "sendSecureFileMsg onStart()");
                                            }

                                            @Override
                                            public void onSucceeded(Object object) {
                                                AppLogger.logDebug(TAG, "onActivityResult: " +
                                                        "sendSecureFileMsg onSucceeded()");
                                                // Adapter changes must happen on the UI thread, and
                                                // this callback can arrive off it.
                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        adapter.notifyDataSetChanged();
                                                    }
                                                });
                                            }
                                        });
                                    }

                                    @Override
                                    public void onFileOverSize(String filePath) {
                                        AppLogger.logDebug(TAG, "onActivityResult: onFileOverSize");
                                        // A single oversized file reports its path, and an
                                        // overflowing total reports the index of the file where it
                                        // stopped.
                                        showImportError(1, filePath, 1);
                                    }

                                    @Override
                                    public void onTotalOverSize(int fileIndex) {
                                        AppLogger.logDebug(TAG, "onActivityResult: onTotalOverSize: " + fileIndex);
                                        showImportError(2, null, fileIndex);
                                    }
                                });
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The field is read again here on the UI thread, so it is checked
                                // before dismissing.
                                if (progressDialog == null) {
                                    AppLogger.logWarn(TAG, "onImportFilesPicked " +
                                            "progressDialog is null");
                                    return;
                                }
                                progressDialog.dismiss();
                            }
                        });
                    }
                });
                break;
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        AppLogger.logDebug(TAG, "onBackPressed()");

        // Leaving is allowed only when no delete time is pending and auto-delete is off. Otherwise
        // the auto-delete dialog is shown and the screen stays.
        if (autoDeleteTimestamp <= 0 && !autoDeleteEnabled) {

        } else {
            showDialog(createAutoDeleteLogDialog(this));
            return;
        }

        // Playback is stopped before leaving. playingPosition -1 marks that nothing is playing.
        if (isPlaying) {
            Log.i(TAG, "stop now playing");
            audioPlayer.stop();
            playingPosition = -1;
            isPlaying = false;
            resetAnimation();
        }

        // The first back press closes an open reply panel. Only the next one leaves. CLEAR_TOP
        // reuses a MainActivity already in the task and removes the activities above it.
        if (isReplyPanelOpen) {
            hideReplyPanel();
        } else {
            Intent intent = new Intent(this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title:
            case R.id.back:
                // This is the same leave guard as in onBackPressed, shared by the title and back
                // buttons.
                if (autoDeleteTimestamp <= 0 && !autoDeleteEnabled) {

                } else {
                    showDialog(createAutoDeleteLogDialog(this));
                    return;
                }

                Intent intent = new Intent(context, MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                break;

            case R.id.fire_off:
            case R.id.fire_on:
                View actionBar = findViewById(R.id.actionbar_history);
                // This toggles auto-delete and swaps which fire icon is visible.
                if (autoDeleteEnabled) {
                    autoDeleteEnabled = false;
                    actionBar.findViewById(R.id.fire_off).setVisibility(View.VISIBLE);
                    actionBar.findViewById(R.id.fire_on).setVisibility(View.GONE);
                } else {
                    FabricEvents.fireassTurnOnEvent();

                    autoDeleteEnabled = true;
                    actionBar.findViewById(R.id.fire_on).setVisibility(View.VISIBLE);
                    actionBar.findViewById(R.id.fire_off).setVisibility(View.GONE);
                    // The toast is centered and raised 200 pixels.
                    showToast(getResources().getString(R.string.toast_message_delete_string_after_leave_page),
                            Gravity.CENTER, 0, -200, false);
                }

                // The setting is persisted only when there is a contact, not for a group.
                if (contactShortcut != null) {
                    contactShortcut.setAutoDeleteMsgEnable(autoDeleteEnabled);
                    SwitchboardManager.getInstance().updateContact(contactShortcut, true);
                }
                adapter.notifyDataSetChanged();
                // Logs are reloaded after the change. Mode 1 loads all logs for the target, other
                // modes only those from startTime on.
                if (targetId != null) {
                    if (mode == 1) {
                        RubyLogManager.getInstance(this).getAllLogsByTargetId(targetId, logCallback);
                    } else {
                        RubyLogManager.getInstance(this).getAllLogsByTargetIdAndTime(
                                targetId, startTime, logCallback);
                    }
                }
                break;

            case R.id.buttonFile:
                SwitchboardManager.getInstance(this).showHistoryPickerDialog(pickerListener, mode);
                break;

            case R.id.buttonGroupEdit:
                SwitchboardManager.getInstance(this).showHistoryGroupMenuDialog(groupActionListener);
                break;

            case R.id.buttonCallSend:

                Log.i(TAG, "onbuttonCallSendClicked");
                hideReplyPanel();

                // With empty input in mode 1, the permissions in PHONE_RECORD_PERMISSIONS_LIST are
                // needed first. If they are missing they are requested with code 1112, and
                // sendTextOrCall is not called from here.
                if (inputEditText.getText().length() == 0) {
                    if (mode == 1) {
                        if (checkSelfGroupPermission(Constants.PHONE_RECORD_PERMISSIONS_LIST)) {
                            sendTextOrCall();
                        } else {
                            requestGroupPermissionAndStart(Constants.PHONE_RECORD_PERMISSIONS_LIST, 1112);
                        }
                        break;
                    }
                }
                sendTextOrCall();

                break;

            case R.id.decrypted_mode:
                // Switching into decrypted mode also hides the reply hint.
                if (decryptedMode) {
                    backgroundLayout.setBackgroundColor(getColor(R.color.holo_red_dark));
                    modeIcon.setImageResource(R.drawable.encrypted_mode);
                    decryptedMode = false;
                } else {
                    backgroundLayout.setBackgroundColor(getColor(R.color.gray));
                    modeIcon.setImageResource(R.drawable.decrypted_mode);
                    decryptedMode = true;
                    replyHintContainer.setVisibility(View.GONE);
                }
                break;

            case R.id.image_voice_recorded:
                setVoiceMode(VOICE_STATE_HIDE);
                break;

            case R.id.image_voice_pause:
                setVoiceMode(VOICE_STATE_PLAY);
                break;

            case R.id.image_voice_mail_send:
                // dirty is set while a kept recording is being sent and cleared when the send
                // succeeds or fails, so taps on send while a voice message is outstanding are ignored.
                if (dirty) {
                    return;
                }
                dirty = !TextUtils.isEmpty(recordedPath);
                setVoiceMode(VOICE_STATE_PAUSE);

                if (!TextUtils.isEmpty(recordedPath)) {
                    List<ContactShortcut> targetContactList = getTargetContactList();
                    Gson gson = new Gson();
                    GroupItem peerGroup = gson.fromJson(gson.toJson(groupItem), GroupItem.class);
                    VoipMessageInfo info = new VoipMessageInfo();
                    info.autoDelete = autoDeleteEnabled;
                    info.targetContactList = targetContactList;
                    info.filePath = recordedPath;
                    info.mPeerGroup = peerGroup;
                    SendMessageManager.getInstance().sendSecureFileMsg(info, new R2Callback.DefaultCallback() {
                        @Override
                        public void onFailed(Constants.FAIL_REASON reason, Object object) {
                            AppLogger.logError(TAG, "VoiceRecorder onCompleted, sendSelectedFiles: " +
                                    "sendSecureFileMsg onFailed(), reason = " + reason);
                            dirty = false;
                        }

                        @Override
                        public void onStart() {
                            AppLogger.logDebug(TAG, "VoiceRecorder onCompleted, sendSelectedFiles: " +
                                    "sendSecureFileMsg onStart()");
                        }

                        @Override
                        public void onSucceeded(Object object) {
                            AppLogger.logDebug(TAG, "VoiceRecorder onCompleted, sendSelectedFiles: " +
                                    "sendSecureFileMsg onSucceeded()");
                            // After a successful send the recorded path is dropped from
                            // preferences and the recorder returns to mode 0.
                            SharedPrefManager.getInstance().deleteRecordedPath(recordedPath);
                            setVoiceMode(VOICE_STATE_INIT);
                            dirty = false;
                        }
                    });
                }
                break;

            case R.id.delete_button:
                showDialog(createDeleteAllLogDialog(this));
                break;

            case R.id.buttonSwap:
                // This assigns the intent local declared under the back case rather than declaring
                // a new one, because all cases of a switch share one scope.
                intent = new Intent(this, R2SwapTransferNFTActivity.class);
                intent.putExtra("extra_received_contact", new Gson().toJson(contactShortcut));
                startActivity(intent);
                break;

            case R.id.buttonGroupX3:
                // This needs a contact and a network connection, and only acts in mode 1.
                if (contactShortcut == null) {
                    AppLogger.logError(TAG, "mPeerContact is null");
                    return;
                }

                if (!WalletUtils.isNetworkAvailable(getApplicationContext())) {
                    showMessageById(R.string.toast_message_check_network_error, false);
                    return;
                }
                if (mode == 1) {
                    Intent intent2 = new Intent(context, FileModeActivity.class);
                    intent2.putExtra("extra_file_mode", FileModeActivity.FILE_MODE_SHOW_GROUP_LIST_X3_DOCUMENT);
                    intent2.putExtra("extra_contact_shortcut", new Gson().toJson(contactShortcut));
                    startActivity(intent2);
                }
                break;

            case R.id.buttonGroupNFC:
                // The event is logged before the checks, so it is counted even when the call is
                // aborted below.
                FabricEvents.nfcCallCreateByR2GroupEvent();

                if (groupItem == null) {
                    AppLogger.logError(TAG, "mPeerGroup is null");
                    return;
                }

                if (!WalletUtils.isNetworkAvailable(getApplicationContext())) {
                    showMessageById(R.string.toast_message_check_network_error, false);
                    return;
                }

                ExpiredTimeInfo expiredTimeInfo = SharedPrefManager.getInstance().loadAccountExpiredDate();
                // An expired account gets the expiry dialog instead of the call setup.
                if (expiredTimeInfo != null && expiredTimeInfo.isExpired(true)) {
                    showDialog(getNFCExpiredFragment(getApplicationContext()));
                    return;
                }

                // Group NFC needs RECORD_AUDIO. Without it a runtime request is made, and the
                // dialog follows from the granted callback.
                if (PermissionHelper.hasPermission(getApplicationContext(), Manifest.permission.RECORD_AUDIO)) {
                    showDialog(createGroupNfcDialog(getApplicationContext()));
                } else {
                    final Context appContext = ApplicationContextHelper.getInstance().getContext();
                    PermissionHelper.with(getApplicationContext())
                            .runtime()
                            .permission(Manifest.permission.RECORD_AUDIO)
                            .onGranted(grantResults -> onNfcPermissionGranted(this, grantResults))
                            .onDenied(deniedPermissions -> onNfcPermissionDenied(this, appContext, deniedPermissions))
                            .start();
                }
                break;

            case R.id.image_voice_mail_cancel:
                setVoiceMode(VOICE_STATE_INIT);
                break;

            case R.id.buttonVoice:
                // The voice mode is reset before the panel is toggled. Without the permission a
                // request with code 1109 is made instead.
                setVoiceMode(VOICE_STATE_INIT);
                if (checkSelfSinglePermission(Manifest.permission.RECORD_AUDIO)) {
                    // This toggles the reply panel, hiding the soft keyboard when the panel opens.
                    if (isReplyPanelOpen) {
                        isReplyPanelOpen = false;
                        contentLayout.setVisibility(View.GONE);
                        Log.i(TAG, "buttonVoice clicked, hide mic button");
                    } else {
                        hideSoftInputIfFocused();
                        contentLayout.setVisibility(View.VISIBLE);
                        Log.i(TAG, "buttonVoice clicked, show mic button");
                        isReplyPanelOpen = true;
                    }
                } else {
                    requestPermissionAndStart(Manifest.permission.RECORD_AUDIO, 1109);
                }
                break;

            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppLogger.logDebug(TAG, "onCreate()");
        super.onCreate(savedInstanceState);
        init();
        // reset reads the launching intent, and onNewIntent calls it again when this instance is
        // reused.
        reset(getIntent());

        // When loading is flagged and fake mode is off, the dialing screen for the contact opens
        // right away.
        if (isLoading) {
            if (!SharedPrefManager.getInstance().loadIsFakeMode()) {
                SwitchboardManager.getInstance().showDialingActivity(contactShortcut);
            }
        }

    }

    @Override
    protected void onDestroy() {
        AppLogger.logDebug(TAG, "onDestroy()");
        // The log listener is removed first so no update reaches a screen being destroyed.
        RubyLogManager.getInstance(this).unregisterRubyLogListener(this);
        super.onDestroy();
        cancelUserNotification();
        // This writes the member list saved in allMembersString back onto the group, so a
        // temporary member selection does not stay on it after the screen closes.
        if (groupItem != null && !TextUtils.isEmpty(allMembersString)) {
            groupItem.setAllMembersString(allMembersString);
        }

        if (audioPlayer != null) {
            audioPlayer.release();
        }

        // Recorded entries kept in preferences are cleared when the screen goes away.
        SharedPrefManager.getInstance().cleanRecordedList();

        playerView = null;
        if (player != null) player.release();
        if (progressDialog != null) {
            progressDialog.dismiss();
        }

        if (receiver != null) {
            // Unregistering can throw, and the exception is only printed so the rest of teardown
            // still completes.
            try {
                LocalBroadcastHelper.getInstance(context).unregisterReceiver(receiver);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        AppLogger.logDebug(TAG, "onNewIntent()");
        reset(intent);
    }

    @Override
    public void onNotifyHistoryUpdate() {
        AppLogger.logDebug(TAG, "onNotifyHistoryUpdate");
    }

    @Override
    public void onPause() {
        AppLogger.logDebug(TAG, "onPause()");
        // The contact is marked read on every pause, before the superclass pause runs.
        markContactRead();
        super.onPause();
    }

    private boolean autoDeleteMsgEnable;

    private Rect outRect;
    private String pendingMsg;

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        DebugLog.logDebugFormat(TAG, "requestCode = %d", requestCode);

        // Denial is decided by asking the system again for each permission, not by reading
        // grantResults; an empty permissions array counts as fully granted.
        List<String> permissionsDenied = Collections.synchronizedList(new ArrayList<String>());
        for (int i = 0, count = permissions.length; i < count; ++i) {
            int status = ContextCompat.checkSelfPermission(this, permissions[i]);
            if (status != PackageManager.PERMISSION_GRANTED) {
                permissionsDenied.add(permissions[i]);
            }
        }

        // Each request code follows the same rule: if anything is still denied, open the app's
        // settings page and close this screen.
        if (requestCode == 1104) {
            if (permissionsDenied.size() == 0) {
                DebugLog.logDebug(TAG, "No any permission need grant");
                mediaPicker.showFileChooser(context, getString(R.string.picker_choose_media_files), FileChooser.getMediaMimeTypes(), true);
            }
            else {
                DebugLog.logWarnFormat(TAG, "some permissions need grant. count = %d", permissionsDenied.size());
                startInstalledAppDetailsActivity();
                finish();
            }
        } else if (requestCode == 1110) {
            if (permissionsDenied.size() == 0) {
                DebugLog.logDebug(TAG, "No any permission need grant");
                // selectedPosition must have been set through setSelectedPosition() before this
                // request; the null check only covers a null entry, not an index outside the list.
                LogItem item = logItems.get(selectedPosition);
                if (item == null) {
                    DebugLog.logErrorFormat(TAG, "item is null", selectedPosition);
                    return;
                }

                SwitchboardManager SM = SwitchboardManager.getInstance(this);
                int callingState = SM.getCallingState();
                // A call is only offered while the switchboard is idle (state 0); otherwise the
                // grant is ignored.
                if ( callingState != 0)
                {
                    DebugLog.logWarn(TAG, "only work in idle mode");
                    return;
                }
                ContactShortcut contact = SM.getContactFromMap(item.getTargetId());
                // In group mode the dialog is reached even when the contact map has no entry for
                // the target.
                if (mode == 2 || contact != null) {
                    DebugLog.logDebugFormatIfEnabled(TAG, "target contact uid = %s", item.getTargetId());
                    SharedPrefManager prefManager = SharedPrefManager.getInstance();
                    ExpiredTimeInfo accountExpiredTimeInfo = prefManager.loadAccountExpiredDate();
                    // An expired account gets the expired-call dialog instead of the call dialog.
                    if (accountExpiredTimeInfo != null && accountExpiredTimeInfo.isExpired(true)) {//show expired r2 call dialog
                        showDialog(createExpiredR2CallDialog(this));
                    } else {
                        SM.showContactMakeCallDialog(contact,true);
                    }
                } else {
                    DebugLog.logError(TAG, "target contact should not be null");
                }

            } else {
                DebugLog.logWarnFormat(TAG, "some permissions need grant. count = %d", permissionsDenied.size());
                startInstalledAppDetailsActivity();
                finish();
            }
        } else if(requestCode == 1109){
            if (permissionsDenied.size() == 0) {
                DebugLog.logDebug(TAG, "No any permission need grant");
                // Granting the microphone toggles the voice reply panel; the keyboard is hidden
                // only when the panel opens.
                if (isReplyPanelOpen) {
                    isReplyPanelOpen = false;
                    contentLayout.setVisibility(View.GONE);
                    Log.i(TAG, "buttonVoice clicked, hide mic button");
                } else {
                    hideSoftInputIfFocused();
                    contentLayout.setVisibility(View.VISIBLE);
                    Log.i(TAG, "buttonVoice clicked, show mic button");
                    isReplyPanelOpen = true;
                }
            } else {
                DebugLog.logWarnFormat(TAG, "some permissions need grant. count = %d", permissionsDenied.size());
                startInstalledAppDetailsActivity();
                finish();
            }
        } else if(requestCode == 1106){
            if (permissionsDenied.size() == 0) {
                DebugLog.logDebug(TAG, "No any permission need grant");
                Intent intent = new Intent(context, CameraActivity.class);
                // The camera screen takes the contact as Gson JSON in one-to-one mode and the
                // group as JSON otherwise.
                if(mode == 1)
                {
                    intent.putExtra("extra_contact_shortcut", new Gson().toJson(contactShortcut));
                } else {
                    intent.putExtra("extra_group_item", groupItem.GroupItemToJsonString());
                }
                startActivity(intent);
            } else {
                DebugLog.logWarnFormat(TAG, "some permissions need grant. count = %d", permissionsDenied.size());
                startInstalledAppDetailsActivity();
                finish();
            }
        } else if (requestCode == 1112) {
            if (permissionsDenied.size() == 0) {
                // All necessary permissions are granted
                DebugLog.logDebug(TAG, "No any permission need grant");
                sendTextOrCall();
            }
            else {
                DebugLog.logWarnFormat(TAG, "some permissions need grant. count = %d", permissionsDenied.size());
                startInstalledAppDetailsActivity();
                finish();
            }
        }
        else {
            // Request codes not handled here go to the base activity.
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onResume() {
        DebugLog.logDebug(TAG, "onResume()");
        super.onResume();
        if (contactShortcut != null) {
            // Re-read on every resume so the fire icon follows an auto-delete setting changed
            // elsewhere.
            autoDeleteEnabled = SwitchboardManager.getInstance().isContactAutoDelete(contactShortcut);
            DebugLog.logDebugIfEnabled(TAG, "onResume: mAutoDeleteMsgEnable = " + autoDeleteEnabled);
            View actionbarView = findViewById(R.id.actionbar_history);
            if (autoDeleteEnabled) {
                actionbarView.findViewById(R.id.fire_off).setVisibility(View.GONE);
                actionbarView.findViewById(R.id.fire_on).setVisibility(View.VISIBLE);
            } else {
                actionbarView.findViewById(R.id.fire_on).setVisibility(View.GONE);
                actionbarView.findViewById(R.id.fire_off).setVisibility(View.VISIBLE);
            }
        }

        if(contactShortcut!=null)
        {
            X3Manager.getInstance().showX3(true);
            if (SwitchboardManager.getInstance().isContainHashX3Group(contactShortcut.getEmail())) {
                AppCompatImageView imageViewScan = (AppCompatImageView) findViewById(R.id.buttonGroupX3);
                imageViewScan.setVisibility(View.VISIBLE);
            }
        }
        markContactRead();
        // Reloads the whole log set: everything for a contact, or only logs from startTime onward
        // for a group.
        if(targetId != null)
        {
            if(mode == 1) {
                RubyLogManager.getInstance(this).getAllLogsByTargetId(targetId, logCallback);
            }
            else
            {
                RubyLogManager.getInstance(this).getAllLogsByTargetIdAndTime(targetId, startTime, logCallback);
            }
        }
    }

    @Override
    public void onRubyLogDeleted(LogItem logItem) {
        DebugLog.logDebug(TAG, "onRubyLogDeleted()");
        // Deletions for another conversation are ignored, apart from the error log.
        if(targetId != null && logItem.getTargetId().equals(targetId)) {
            if(mode == 1) {
                RubyLogManager.getInstance(this).getAllLogsByTargetId(targetId, logCallback);
            }
            else
            {
                RubyLogManager.getInstance(this).getAllLogsByTargetIdAndTime(targetId, startTime, logCallback);
            }
        }
        else{
            DebugLog.logError(TAG, "LogItem should not be null");
        }
    }

    @Override
    public void onRubyLogMultipleChanged() {
        DebugLog.logDebug(TAG, "onRubyLogMultipleChanged()");

        runOnUiThread(new Runnable() {
            public void run() {
                if(adapter!=null) {
                    // The item count is taken before notifyDataSetChanged(); the posted runnable
                    // runs later, after the list has laid out, so the selection lands on the end
                    // of the list.
                    final int count = adapter.getCount();
                    listView.post(new Runnable() {
                        @Override
                        public void run() {
                            DebugLog.logDebugIfEnabled(TAG, "onRubyLogMultipleChanged: setSelection = " + count);
                            listView.setSelection(count);
                            View view = listView.getChildAt(count);
                            if (view != null) {
                                DebugLog.logDebugIfEnabled(TAG, "onRubyLogMultipleChanged: requestFocus = " + count);
                                view.requestFocus();
                            }
                        }
                    });
                    adapter.notifyDataSetChanged();
                }
            }
        });
        // The reload runs in the calling thread, not inside the UI runnable above.
        if(targetId != null) {
            if(mode == 1) {
                RubyLogManager.getInstance(this).getAllLogsByTargetId(targetId, logCallback);
            }
            else
            {
                RubyLogManager.getInstance(this).getAllLogsByTargetIdAndTime(targetId, startTime, logCallback);
            }
        }
        else{
            DebugLog.logError(TAG, "LogItem should not be null");
        }
    }

    @Override
    public void onRubyLogPosted(final LogItem logItem, boolean isNewItem) { // true -> new item, false -> update item
        DebugLog.logDebug(TAG, "onRubyLogPosted()");

        // Items for this conversation are either appended (new) or merged into an existing row
        // (update); other targets only matter for received_ack_sent.
        if(targetId != null && logItem.getTargetId().equals(targetId)) {
            if(isNewItem)
            {
                // logItems and the adapter are only touched on the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        DebugLog.logDebug(TAG, "onRubyLogPosted(), new item");
                        DebugLog.logDebugFormatIfEnabled(TAG, "onRubyLogPosted(), new item = %s", logItem.getSubtype());
                        DebugLog.logDebugIfEnabled(TAG, "onRubyLogPosted(), new item logItem.id = " + logItem.getId());
                        boolean requestAck = false;
                        // An ack-sent item triggers a full reload instead of being appended.
                        if (logItem.getSubtype().equalsIgnoreCase("received_ack_sent")) {
                            loadLogsForTarget(logItem);
                        } else {
                            logItems.add(logItem);
                            if (logItem.getAutoDeleteMsgTimestamp() > 0) {
                                // The created time is stored, not the item's auto-delete
                                // timestamp; the latter only acts as the flag.
                                autoDeleteTimestamp = logItem.getCreatedDatetime();
                                DebugLog.logDebug(TAG, "onRubyLogPosted: mAutoDeleteMsgTimestamp = " + autoDeleteTimestamp);
                            }
                            // Unread items ask for an ack unless they are call records.
                            if (logItem.getReadStatus() == 0 && !logItem.getSubtype().equalsIgnoreCase("call in") && !logItem.getSubtype().equalsIgnoreCase("call out")) {
                                requestAck = true;
                                DebugLog.logDebug(TAG, "onRubyLogPosted: readAndSendMessageAck");

                            }
                            if(logItem.getSubtype().equalsIgnoreCase("decrypted text received"))
                            {
                                ContactShortcut r2WalletContact = SharedPrefManager.getInstance().loadSignUpContact();
                                // The content is passed through the crypto manager with the
                                // signed-up contact's uid and public key; only a result matching
                                // the sender-confirmed transfer text broadcasts a history reload.
                                // Failures are ignored.
                                FileCryptoManager.getInstance().decryptText(logItem.getContent(), r2WalletContact.getUid(), r2WalletContact.getPublicKey(), new DecryptCallback2() {
                                    @Override
                                    public void onText(String text) {
                                        if (!TextUtils.isEmpty(text)) {
                                            if(text.equalsIgnoreCase(getString(R.string.ruby_log_x3_share_transfer_is_confirmed_by_sender))) {
                                                DebugLog.logDebug(TAG, "onRubyLogPosted: getS3p2pList");
                                                LocalBroadcastHelper.getInstance(context).sendBroadcast(new Intent("action_history_reload"));
                                            }
                                        }
                                    }

                                    @Override
                                    public void onFailed(int cancel, String message) {
                                    }
                                });


                            }

                            // These received subtypes always ask for an ack, whatever their read
                            // status.
                            if (logItem.getSubtype().equalsIgnoreCase("r2 swap nft received")
                                || logItem.getSubtype().equalsIgnoreCase("r2 box premium received")
                                || logItem.getSubtype().equalsIgnoreCase("credits sent")
                                || logItem.getSubtype().equalsIgnoreCase("request_store_secure_file_received"))
                            {
                                requestAck = true;
                                DebugLog.logDebug(TAG, "onRubyLogPosted: readAndSendMessageAck");
                            }

                            // These sent subtypes ack only with read status 101; this branch takes
                            // priority over requestAck, so readAndSendMessageAck runs at most
                            // once per item.
                            if ((logItem.getSubtype().equalsIgnoreCase("r2 swap nft sent")
                                || logItem.getSubtype().equalsIgnoreCase("x3 share sent")
                                || logItem.getSubtype().equalsIgnoreCase("r2 box premium sent")
                                || logItem.getSubtype().equalsIgnoreCase("credits received")
                                || logItem.getSubtype().equalsIgnoreCase("request_store_secure_file_send")
                                )
                                && logItem.getReadStatus() == 101) {
                                DebugLog.logDebug(TAG, "onRubyLogPosted: readAndSendMessageAck");
                                readAndSendMessageAck(targetId);
                            } else {
                                if (requestAck) {
                                    readAndSendMessageAck(targetId);
                                }
                            }
                            final int count = adapter.getCount();
                            listView.post(new Runnable() {
                                @Override
                                public void run() {
                                    DebugLog.logDebugIfEnabled(TAG, "onRubyLogPosted: setSelection = " + count);
                                    listView.setSelection(count);
                                    View view = listView.getChildAt(count);
                                    if (view != null) {
                                        DebugLog.logDebugIfEnabled(TAG, "onRubyLogPosted: requestFocus = " + count);
                                        view.requestFocus();
                                    }
                                }
                            });
                            adapter.notifyDataSetChanged();
                        }
                    }
                });
            }
            else{
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        DebugLog.logDebug(TAG, "onRubyLogPosted(), update item");
                        DebugLog.logDebugFormatIfEnabled(TAG, "onRubyLogPosted(), update item = %s", logItem.getSubtype());
                        DebugLog.logDebugIfEnabled(TAG, "onRubyLogPosted(), update item logItem.id = " + logItem.getId());

                        if (logItem.getAutoDeleteMsgTimestamp() > 0) {
                            autoDeleteTimestamp = logItem.getCreatedDatetime();
                            DebugLog.logDebug(TAG, "onRubyLogPosted: mAutoDeleteMsgTimestamp = " + autoDeleteTimestamp);
                        }
                        // Matches by id and stops at the first hit. If nothing matches, no row
                        // changes, but the list still scrolls to the end and refreshes.
                        Iterator logItemsIterator = logItems.iterator();
                        while(logItemsIterator.hasNext()) {
                            LogItem it = (LogItem) logItemsIterator.next();
                            if (it.getId() == logItem.getId()) {
                                // Only subtype, file path, content, read status and credit
                                // transfer id are copied; other fields keep their old values.
                                it.setSubtype(logItem.getSubtype());

                                it.setFilePath(logItem.getFilePath());
                                if (!TextUtils.isEmpty(it.getFilePath())) {
                                    DebugLog.logDebugFormat(TAG, "onRubyLogPosted(), it.filePath = %s", it.getFilePath());
                                }
                                if (!TextUtils.isEmpty(logItem.getFilePath())) {
                                    DebugLog.logDebugFormat(TAG, "onRubyLogPosted(), theItem.filePath = %s", logItem.getFilePath());
                                }

                                it.setContent(logItem.getContent());
                                it.setReadStatus(logItem.getReadStatus());
                                it.setCreditTransferId(logItem.getCreditTransferId());
                                break;
                            }
                        }
                        final int count = adapter.getCount();
                        listView.post(new Runnable() {
                            @Override
                            public void run() {
                                DebugLog.logDebugIfEnabled(TAG, "onRubyLogPosted: setSelection = " + count);
                                listView.setSelection(count);
                                View view = listView.getChildAt(count);
                                if (view != null) {
                                    DebugLog.logDebugIfEnabled(TAG, "onRubyLogPosted: requestFocus = " + count);
                                    view.requestFocus();
                                }
                            }
                        });
                        adapter.notifyDataSetChanged();
                    }
                });
            }
        }
        else{
            DebugLog.logWarn(TAG, "LogItem is other target");
            if (logItem.getSubtype().equalsIgnoreCase("received_ack_sent")) {
                // Insertion index is the number of items created strictly earlier, which keeps an
                // ascending list in order. For example, times 10, 20, 30 and a new 25 give index
                // 2. An item with the same time goes before the existing one.
                int groupLogIndex = 0;

                Iterator itr = logItems.iterator();
                while(itr.hasNext()) {
                    LogItem groupLog = (LogItem)itr.next();
                    if(logItem.getCreatedDatetime() > groupLog.getCreatedDatetime()) {
                        groupLogIndex++;
                    }
                }
                // The index is worked out off the UI thread but used inside the runnable; changing
                // the list in between would shift it.
                final int insertIndex = groupLogIndex;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        logItems.add(insertIndex, logItem);
                        final int count = adapter.getCount();
                        listView.post(new Runnable() {
                            @Override
                            public void run() {
                                DebugLog.logDebugIfEnabled(TAG, "onRubyLogPosted: setSelection = " + count);
                                listView.setSelection(count);
                                View view = listView.getChildAt(count);
                                if (view != null) {
                                    DebugLog.logDebugIfEnabled(TAG, "onRubyLogPosted: requestFocus = " + count);
                                    view.requestFocus();
                                }
                            }
                        });
                        adapter.notifyDataSetChanged();
                    }
                });
            }
        }
    }

    @Override
    public void onStart() {
        DebugLog.logDebug(TAG, "onStart()");
        super.onStart();
        if(mode == 1) {
            // One-off callbacks that only show the list; deletes and posts are handled through the
            // listener methods above.
            RubyLogManager.getInstance(this).getAllLogsByTargetId(targetId, new OnRubyLogCallback() {
                @Override
                public void onLogList(final List logList) {
                    displayLogList(logList);
                }

                @Override
                public void onDeleteLog(LogItem logItem) {

                }

                @Override
                public void onPostLog(LogItem logItem) {

                }
            });
        }
        else
        {
            RubyLogManager.getInstance(this).getAllLogsByTargetIdAndTime(targetId, startTime, new OnRubyLogCallback() {
                @Override
                public void onLogList(final List logList) {
                    displayLogList(logList);
                }

                @Override
                public void onDeleteLog(LogItem logItem) {

                }

                @Override
                public void onPostLog(LogItem logItem) {

                }
            });
        }
        // Runs right away, before the loaded list may have arrived.
        adapter.notifyDataSetChanged();
        if(mode==2) {
            int numberOfMemberDeleted = groupItem.getNumberOfMemberDeleted();
            int groupMemberNumber = groupItem.getMemberNumber();
            // Any deleted member shows the notice; if every member is deleted, the title shows a
            // member count of (0).
            if(numberOfMemberDeleted > 0) {
                showDialog(createGroupMemberDeletedDialog(context));
            }
            if(groupMemberNumber == numberOfMemberDeleted){
                View actionbarView = findViewById(R.id.actionbar_history);
                TextView title = (TextView) actionbarView.findViewById(R.id.title);
                title.setText(groupItem.getGroupName() + "(0)");
            }
        }
    }

    @Override
    public void onStop() {
        DebugLog.logDebug(TAG, "onStop()");
        super.onStop();

        // Uses the same true flag as the cancel and drag-out paths, so a recording still in
        // progress when the screen stops goes the same way.
        voiceRecorder.stopRecording(true);
        if (isPlaying) {
            Log.i(TAG, "stop now playing");
            audioPlayer.stop();
            // -1 marks that nothing is playing.
            playingPosition = -1;
            isPlaying = false;
            resetAnimation();
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int id = v.getId();
        int action = event.getAction();
        if (id == R.id.image_voice_record) {
            if (action == MotionEvent.ACTION_DOWN) {
                Log.i(TAG, "ACTION_DOWN");
                // Holds the button's bounds in parent coordinates, taken at press time, so a
                // release can be checked against them.
                outRect = new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());

                if (isPlaying) {
                    Log.i(TAG, "stop now playing");
                    audioPlayer.stop();
                    isPlaying = false;
                }

                Vibrator vibrator = (Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE);
                // 40 ms haptic cue that recording has started.
                vibrator.vibrate(40);
                micIcon.setImageResource(R.drawable.ic_mic_2);
                // Voice notes are written under the app's private files directory.
                String path = getFilesDir().getPath() + "/secretFiles/voiceFiles/";
                voiceRecorder.startRecording(path, recordCallback);
                return true;
            } else if (action == MotionEvent.ACTION_UP) {
                Log.i(TAG, "ACTION_UP");

                // Event coordinates are relative to the view, so the view's left and top are added
                // to compare in the parent space of outRect. Letting go outside the button takes
                // the cancel path; letting go inside takes the other path.
                if (outRect != null && !outRect.contains(v.getLeft() + (int) event.getX(), v.getTop() + (int) event.getY())) {
                    voiceRecorder.stopRecording(true);
                } else {
                    voiceRecorder.stopRecording(false);
                }
                micIcon.setImageResource(R.drawable.ic_mic);
                summaryView.setTextColor(getResources().getColor(R.color.white));
                return true;
            } else if (action == MotionEvent.ACTION_CANCEL) {
                Log.i(TAG, "ACTION_CANCEL");
                voiceRecorder.stopRecording(true);
                micIcon.setImageResource(R.drawable.ic_mic);
                summaryView.setTextColor(getResources().getColor(R.color.white));
                return true;
            } else if (action == MotionEvent.ACTION_MOVE) {
                // Only visual feedback while dragging; the decision is made on ACTION_UP.
                if (outRect != null && !outRect.contains(v.getLeft() + (int) event.getX(), v.getTop() + (int) event.getY())) {
                    micIcon.setImageResource(R.drawable.ic_mic);
                    summaryView.setTextColor(getResources().getColor(R.color.white));
                } else {
                    micIcon.setImageResource(R.drawable.ic_mic_2);
                }
            }
        }
        // Other views and unhandled actions are not consumed.
        return false;
    }

    /**
     * Returns the live list, not a copy.
     */
    public List<LogItem> getLogItems() {
        return logItems;
    }

    public void setSelectedPosition(int position) {
        this.selectedPosition = position;
    }

    public int getChatType() {
        return mode;
    }

    public ContactShortcut getContact() {
        return contactShortcut;
    }
    /**
     * Returns true after showing the expired-account dialog, so the caller should not go on.
     * Missing expiry info counts as not expired.
     */
    public boolean redirectIfExpired() {
        ExpiredTimeInfo expiredTimeInfo = SharedPrefManager.getInstance().loadAccountExpiredDate();
        if (expiredTimeInfo != null && (expiredTimeInfo.isExpired(true))) {

            showDialog(createExpiredR2CallDialog(this));

            return true;
        }

        return false;
    }

    @Override
    public void onNotifyPinCodeWillCheck() {
        DebugLog.logDebug(TAG, "onAppToBackground()");
        // Audio is paused and stopped before the PIN check so playback does not continue behind
        // the PIN screen. The voice mode goes back to 1 while replyMessageId is set and to 0
        // otherwise.
        if (audioPlayer != null) {
            audioPlayer.pause();
            audioPlayer.stop();
            if (TextUtils.isEmpty(recordedPath)) {
                setVoiceMode(VOICE_STATE_INIT);
            } else {
                setVoiceMode(VOICE_STATE_RECORDED);
            }
        }
    }
    private String contactId;
    private long timestamp;
    private String messageId;
    private String transferId;

    /**
     * Each id selects the layout inflated in getView and the binding branch that fills it. Ids
     * must be distinct and below ITEM_VIEW_TYPE_COUNT, because ListView only recycles views
     * between positions of the same type.
     */
    private static final int ITEM_VIEW_TYPE_CALL_IN = 0;
    private static final int ITEM_VIEW_TYPE_CALL_OUT = 1;
    private static final int ITEM_VIEW_TYPE_SEND_MEDIA = 2;
    private static final int ITEM_VIEW_TYPE_RECEIVE_MEDIA = 3;
    private static final int ITEM_VIEW_TYPE_SEND_FILE = 4;
    private static final int ITEM_VIEW_TYPE_RECEIVE_FILE = 5;
    private static final int ITEM_VIEW_TYPE_RECEIVE_VOICE = 6;
    private static final int ITEM_VIEW_TYPE_SEND_VOICE = 7;
    private static final int ITEM_VIEW_TYPE_SEND_TEXT = 8;
    private static final int ITEM_VIEW_TYPE_RECEIVE_TEXT = 9;
    private static final int ITEM_VIEW_TYPE_HEADER = 10;
    private static final int ITEM_VIEW_TYPE_SEND_CONTACT = 11;
    private static final int ITEM_VIEW_TYPE_RECEIVE_CONTACT = 12;
    private static final int ITEM_VIEW_TYPE_SEND_NOTICE_TEXT = 13;
    private static final int ITEM_VIEW_TYPE_RECEIVE_NOTICE_TEXT = 14;
    private static final int ITEM_VIEW_TYPE_SEND_CREDIT = 15;
    private static final int ITEM_VIEW_TYPE_RECEIVE_CREDIT = 16;
    private static final int ITEM_VIEW_TYPE_DIVIDER = 17;
    private static final int ITEM_VIEW_TYPE_HAVE_READ_ACK = 18;
    private static final int ITEM_VIEW_TYPE_SEND_STORE_SECURE_REQUEST = 19;
    private static final int ITEM_VIEW_TYPE_RECEIVED_STORE_SECURE_REQUEST = 20;
    private static final int ITEM_VIEW_TYPE_SEND_MEDIA_REPLY = 21;
    private static final int ITEM_VIEW_TYPE_RECEIVE_MEDIA_REPLY = 22;
    private static final int ITEM_VIEW_TYPE_SEND_TEXT_REPLY = 23;
    private static final int ITEM_VIEW_TYPE_RECEIVE_TEXT_REPLY = 24;
    private static final int ITEM_VIEW_TYPE_SEND_DECRYPT_SECRET_MESSAGE = 26;
    private static final int ITEM_VIEW_TYPE_RECEIVE_DECRYPT_SECRET_MESSAGE = 27;
    private static final int ITEM_VIEW_TYPE_SEND_R9_SUPPORT_TEXT = 28;
    private static final int ITEM_VIEW_TYPE_RECEIVE_R9_SUPPORT_TEXT = 29;
    private static final int ITEM_VIEW_TYPE_SEND_BOX_PREMIUM_TEXT = 30;
    private static final int ITEM_VIEW_TYPE_RECEIVE_BOX_PREMIUM_TEXT = 31;
    private static final int ITEM_VIEW_TYPE_SEND_BOX_NFT_SWAP_TEXT = 32;
    private static final int ITEM_VIEW_TYPE_RECEIVE_BOX_NFT_SWAP_TEXT = 33;
    private static final int ITEM_VIEW_TYPE_SEND_X3_SHARE_TEXT = 34;
    private static final int ITEM_VIEW_TYPE_RECEIVE_X3_SHARE_TEXT = 35;

    /**
     * ListView requires every value returned by getItemViewType to be below this count. It must
     * therefore stay above the highest id, which is 35. Id 25 is never assigned but is still
     * counted.
     */
    private static final int ITEM_VIEW_TYPE_COUNT = 36;
    private String contactName;
    private String pendingReplyText;



    /**
     * List adapter for history entries. Its runnable toggles the entry held in logItem and
     * clickedItemTag between collapsed and expanded.
     */
    class HistoryAdapter extends BaseAdapter {
        Context context;
        private Runnable runnable;
        private Handler handler;
        public HistoryAdapter(Context context) {
            // A null context leaves handler and runnable unset, so this adapter cannot toggle
            // rows.
            if (context == null) {
                DebugLog.logError(TAG, "LogAdapter(): argument should not be null");
                return;
            }

            this.context = context;

            handler = new Handler();
            runnable = new Runnable() {
                @Override
                public void run() {
                    DebugLog.logWarn(TAG, "mDecryptRunable: run");
                    // lastCreatedDatetime marks the one expanded entry by its timestamp, and 0
                    // means none is marked. Clicking the marked entry again clears the mark.
                    // Clicking another entry moves the mark to it, using the missed-call time when
                    // that is non-zero and the creation time otherwise.
                    if (lastCreatedDatetime.longValue() == logItem.getCreatedDatetime()) {
                        lastCreatedDatetime = 0L;
                    } else {
                        if (logItem.getMissCallTime() != 0) {
                            DebugLog.logDebugIfEnabled(TAG, "MissCallTime!=0");
                            lastCreatedDatetime = logItem.getMissCallTime();
                        } else {
                            lastCreatedDatetime = logItem.getCreatedDatetime();
                        }
                    }
                    if (clickedItemTag.expanded) {
                        // Reply entries show their text in replyViews, so only entries without a
                        // replied id swap between the cipher preview and the plaintext here.
                        if (TextUtils.isEmpty(logItem.getReplidMessageId())) {
                            clickedItemTag.subtypeText.setText(clickedItemTag.cipherPreview);
                        }
                        if (clickedItemTag.logTypeIcon != null) {
                            clickedItemTag.logTypeIcon.setSelected(false);
                        }
                        clickedItemTag.expanded = false;

                        if (clickedItemTag.replied.repliedImageTypeIcon != null) {
                            clickedItemTag.replied.repliedImageTypeIcon.setVisibility(View.GONE);
                        }
                        if (clickedItemTag.replied.repliedFileTypeIcon != null) {
                            clickedItemTag.replied.repliedFileTypeIcon.setVisibility(View.GONE);
                        }
                    } else {
                        if (TextUtils.isEmpty(logItem.getReplidMessageId())) {
                            clickedItemTag.subtypeText.setText(clickedItemTag.plainText);
                        }
                        if (clickedItemTag.logTypeIcon != null) {
                            clickedItemTag.logTypeIcon.setSelected(true);
                        }
                        clickedItemTag.expanded = true;

                        if (clickedItemTag.replied.repliedImageTypeIcon != null) {
                            clickedItemTag.replied.repliedImageTypeIcon.setVisibility(View.VISIBLE);
                        }
                        if (clickedItemTag.replied.repliedFileTypeIcon != null) {
                            clickedItemTag.replied.repliedFileTypeIcon.setVisibility(View.VISIBLE);
                        }
                    }
                    // Rebinding every row makes the other rows compare against the new mark, so
                    // rows that no longer match are redrawn collapsed.
                    notifyDataSetChanged();
                }
            };
        }

        final void createVideoThumbnail(final ImageView thumbImg, final String filePath, final String dstFilePath) {
            Log.i(TAG, "createVideoThumbnail");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    playbackHelper.enqueue(filePath, new VideoPlayerWrapper.BitmapCallback() {
                        @Override
                        public void onFrameCaptured(Bitmap bitmap) {
                            DebugLog.logInfoIfEnabled(TAG, "video onBitmap: filePath= " + filePath);
                            if (bitmap == null) {
                                Log.w(TAG, "video onBitmap failed, return");
                                return;
                            }

                            // The frame is cropped to a centered square and stored as JPEG at
                            // quality 70 through FileCryptoManager at dstFilePath. The same bitmap
                            // is then shown directly. A null frame leaves both the file and the
                            // view unchanged.
                            bitmap = FileUtils.createCenterSquareBitmap(bitmap);
                            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 70, outputStream);
                            FileCryptoManager.getInstance(context).storeStream(
                                    new ByteArrayInputStream(outputStream.toByteArray()), dstFilePath);
                            thumbImg.setImageBitmap(bitmap);
                        }
                    });
                }
            });
        }

        private void decryptTextContentSafely(LogItemViewHolder tag, LogItem message, int position) {
            try {
                decryptTextContent(tag, message, position);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        private void bindTextItem(LogItem message, LogItemViewHolder tag, int position, int mode) {
            String schemeName = "";
            String cipherText = message.getContent();
            try {
                // Content is a JSON object whose "Cipher" field holds hex text. If the content is
                // not JSON, the parse throws before cipherText is reassigned, so schemeName stays
                // empty.
                JSONObject jsonObject = new JSONObject(cipherText);
                cipherText = jsonObject.optString("Cipher");
                schemeName = formatCipherPreview(cipherText);
            } catch (Exception ex) {
            }

            // Empty content shows a fixed placeholder and skips decryption.
            if (message.getContent().isEmpty()) {
                tag.replied.replySubtypeText.setText(R.string.history_text_no_message);
            } else {
                tag.cipherPreview = schemeName;

                // Decryption failures are logged and swallowed, so one bad entry does not stop the
                // list from binding.
                decryptTextContentSafely(tag, message, position);

                // A row counts as expanded only while its creation time equals
                // lastCreatedDatetime. The field is a Long and must be set before binding, because
                // longValue() cannot unbox null.
                if (lastCreatedDatetime.longValue() == message.getCreatedDatetime()) {
                    if (tag.subtypeText != null) {
                        tag.subtypeText.setAlpha(0.5f);
                    }

                    tag.replied.repliedImageTypeIcon.setSelected(true);

                    tag.replied.replySubtypeText.setText(tag.plainText);
                    tag.replied.replySubtypeText.setMinWidth(0);

                    if (tag.replied.replyBorderContainer != null) {
                        tag.replied.replyBorderContainer.setVisibility(View.VISIBLE);
                    }

                    tag.expanded = true;

                    if (!TextUtils.isEmpty(message.getFilePath())) {
                        // Mode 2 shows the secondary indicator, while mode 1 and any other value
                        // show the selected one. The indicators change only for entries that carry
                        // a file path.
                        if (mode == 2) {
                            tag.replied.repliedImageTypeIcon.setVisibility(View.INVISIBLE);
                            tag.replied.repliedFileTypeIcon.setVisibility(View.VISIBLE);
                        } else if (mode == 1) {
                            tag.replied.repliedImageTypeIcon.setVisibility(View.VISIBLE);
                            tag.replied.repliedFileTypeIcon.setVisibility(View.INVISIBLE);
                        } else {
                            tag.replied.repliedImageTypeIcon.setVisibility(View.VISIBLE);
                            tag.replied.repliedFileTypeIcon.setVisibility(View.INVISIBLE);
                        }
                    }

                } else {
                    tag.subtypeText.setText(schemeName);
                    tag.subtypeText.setAlpha(1f);
                    tag.replied.repliedImageTypeIcon.setSelected(false);
                    tag.subtypeText.setMinWidth(dimensionPx);
                    tag.expanded = false;

                    tag.replied.repliedFileTypeIcon.setVisibility(View.GONE);

                    tag.replied.repliedImageTypeIcon.setVisibility(View.GONE);
                }
            }
        }

        private void bindPlainTextItem(LogItem message, LogItemViewHolder tag, int position) {
            String schemeName = "";
            String cipherText = message.getContent();
            try {
                JSONObject jsonObject = new JSONObject(cipherText);
                cipherText = jsonObject.optString("Cipher");
                schemeName = formatCipherPreview(cipherText);
            } catch (Exception ex) {
            }

            if (message.getContent().isEmpty()) {
                tag.subtypeText.setText(R.string.history_text_no_message);
            } else {
                tag.cipherPreview = schemeName;

                decryptTextContentSafely(tag, message, position);

                if (lastCreatedDatetime.longValue() == message.getCreatedDatetime()) {
                    tag.logTypeIcon.setSelected(true);
                    tag.subtypeText.setText(tag.plainText);
                    tag.subtypeText.setMinWidth(0);
                    // Expanded plaintext may grow up to twice dimensionPx. The collapsed preview
                    // is pinned to exactly dimensionPx + 100.
                    tag.subtypeText.setMaxWidth(dimensionPx * 2);
                    tag.expanded = true;
                    // highlightText is cleared whenever an entry is bound expanded.
                    highlightText = "";
                } else {
                    tag.subtypeText.setText(schemeName);
                    tag.logTypeIcon.setSelected(false);
                    tag.subtypeText.setMinWidth(dimensionPx + 100);
                    tag.subtypeText.setMaxWidth(dimensionPx + 100);
                    tag.expanded = false;
                }
            }
        }

        private void decryptReplyTextContentSafely(LogItemViewHolder tag, LogItem message, int position) {
            try {
                decryptReplyTextContent(tag, message, position);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        private void bindReplyTextItem(final LogItem message, final LogItemViewHolder tag, int position) {
            DebugLog.logDebug(TAG, "decryptReplyLogTextItemCipher() position: " + position);
            // Without a replied id there is no quoted part to show, so this method leaves the row
            // untouched.
            if (TextUtils.isEmpty(message.getReplidMessageId())) {
                DebugLog.logWarn(TAG, "decryptReplyLogTextItemCipher() getReplidMessageId is empty: " + position);
                return;
            }

            String schemeName = "";
            String cipherText = message.getContent();
            try {
                JSONObject jsonObject = new JSONObject(cipherText);
                cipherText = jsonObject.optString("Cipher");
                schemeName = formatCipherPreview(cipherText);
            } catch (Exception ex) {
            }

            if (message.getContent().isEmpty()) {
                tag.replied.replySubtypeText.setText(R.string.history_text_no_message);
            } else {
                tag.cipherPreview = schemeName;

                decryptTextContentSafely(tag, message, position);

                if (lastCreatedDatetime.longValue() == message.getCreatedDatetime()) {
                    tag.logTypeIcon.setSelected(true);
                    tag.replied.replySubtypeText.setText(tag.plainText);
                    tag.replied.replySubtypeText.setMinWidth(0);
                    tag.expanded = true;

                    tag.replied.replyBorderContainer.setVisibility(View.VISIBLE);
                } else {

                    tag.subtypeText.setText(schemeName);

                    tag.logTypeIcon.setSelected(false);
                    tag.subtypeText.setMinWidth(dimensionPx);
                    tag.expanded = false;
                }
            }

            // The quoted entry is looked up among the entries held in logItems.
            LogItem repliedLogItem = message.getRepliedMessageIdLogItem(logItems);
            if (repliedLogItem != null) {
                String replySchemaName = "";
                String replyCipherText = repliedLogItem.getContent();
                try {
                    JSONObject jsonObject = new JSONObject(replyCipherText);
                    replyCipherText = jsonObject.optString("Cipher");
                    replySchemaName = formatCipherPreview(replyCipherText);
                } catch (Exception ex) {
                }

                if (repliedLogItem.getContent().isEmpty()) {
                    tag.subtypeText.setText(R.string.history_text_no_message);
                } else {

                    tag.replyCipherPreview = replySchemaName;

                    // The quoted entry is decrypted into the reply fields of the same holder.
                    // These are kept apart from the entry's own plaintext.
                    decryptReplyTextContentSafely(tag, repliedLogItem, position);

                    // This runs on the UI thread and rechecks both the mark and tag.expanded, so a
                    // row collapsed in the meantime keeps its collapsed look. The quoted text is
                    // shown at half alpha.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            if (lastCreatedDatetime.longValue() == message.getCreatedDatetime()) {
                                if (tag.expanded) {
                                    tag.logTypeIcon.setSelected(true);

                                    tag.subtypeText.setText(tag.replyPlainText);
                                    tag.subtypeText.setMinWidth(0);

                                    tag.subtypeText.setAlpha(0.5f);
                                    tag.replied.replyBorderContainer.setVisibility(View.VISIBLE);
                                }
                            } else {
                                tag.logTypeIcon.setSelected(false);
                            }
                        }
                    });

                }
            } else {
                // When the quoted entry is no longer in logItems, an expanded row shows the
                // deleted-reply notice instead of a quote.
                if (tag.expanded) {
                    tag.subtypeText.setText(R.string.error_reply_message_is_deleted);
                } else {
                    tag.subtypeText.setText(tag.cipherPreview);
                    tag.subtypeText.setAlpha(1f);
                }
            }
        }

        private void decryptReplyTextContent(LogItemViewHolder tag, LogItem message, int position) {
            Log.i(TAG, "decryptReplyTextContent(B): position = " + position);
            Log.i(TAG, "decryptReplyTextContent(B): prepare to decrypt, position = " + position);
            String cipherContent = message.getContent();
            // Both decrypt paths use the uid and public key of the signed-up account. The result
            // arrives through the listener, not as a return value, and any exception thrown here
            // reaches the Safely wrapper.
            ContactShortcut shortcut = SharedPrefManager.getInstance(HistoryActivity.this).loadSignUpContact();
            DecryptTextListener listener = new DecryptTextListener(this, tag, message);
            FileCryptoManager.getInstance(context).decryptText(cipherContent, shortcut.getUid(),
                    shortcut.getPublicKey(), listener);
            Log.i(TAG, "decryptReplyTextContent(B): position = " + position);
        }

        private void decryptTextContent(final LogItemViewHolder tag, final LogItem message, final int position) {
            Log.i(TAG, "decryptTextContent(B): prepare to decrypt, position = " + position);
            String cipherContent = message.getContent();
            ContactShortcut shortcut = SharedPrefManager.getInstance(HistoryActivity.this).loadSignUpContact();
            DecryptTextCallback cb = new DecryptTextCallback(this, position, message, tag);
            FileCryptoManager.getInstance(context).decryptText(cipherContent, shortcut.getUid(),
                    shortcut.getPublicKey(), cb);
            Log.i(TAG, "decryptTextContent(B): position = " + position);
        }

        private void bindSelectedTextItem(LogItem message, LogItemViewHolder tag, int position) {
            String cipherText = message.getContent();
            try {
                JSONObject jsonObject = new JSONObject(cipherText);
                cipherText = jsonObject.optString("Cipher");
                formatCipherPreview(cipherText);
            } catch (Exception ex) {
            }

            if (message.getContent().isEmpty()) {
                tag.subtypeText.setText(R.string.history_text_no_message);
            } else {
                decryptTextContentSafely(tag, message, position);

                // This item is always bound expanded, whatever lastCreatedDatetime holds.
                tag.expanded = true;
                // Copying the plaintext into cipherPreview means that collapsing this row later
                // through the click runnable still shows plaintext, not the hex preview.
                tag.cipherPreview = tag.plainText;

                tag.logTypeIcon.setSelected(true);
                tag.subtypeText.setText(tag.plainText);
                tag.subtypeText.setMinWidth(dimensionPx);
            }
        }

        // Pads short ciphers by repeating their own characters, then shows the first 9 hex chars as bytes.
        private String formatCipherPreview(String cipherText) {
            String cipherPreview = "";

            int previewCipherLength = 9;
            int cipherTextLength = cipherText.length();
            if ((cipherTextLength < previewCipherLength) && (cipherTextLength > 0)) {
                // Each pass appends the character at index i, so a short cipher repeats itself
                // until it is 9 long: "abc" becomes "abcabcabc", and "12345" becomes "123451234".
                for (int i = 0; i < previewCipherLength; i++) {
                    if (cipherText.length() < previewCipherLength) {
                        cipherText = cipherText + cipherText.charAt(i);
                    } else {
                        break;
                    }
                }
            }

            // An empty cipher is not padded, so this substring throws. Every call to this method
            // sits in a try that swallows the exception. Ciphers of 9 or more characters are cut
            // to their first 9.
            String previewCipherText = cipherText.substring(0, previewCipherLength);
            byte[] cipherBytes = DataUtil.hexStringToBytes(previewCipherText);
            for (byte b : cipherBytes) {
                cipherPreview += String.format("%02X", b);
            }
            cipherPreview += "..";

            return cipherPreview;
        }

        private void loadImageBitmap(final ImageView imageView, final View progressBar,
                                      final ImageView videoIcon, final LogItem message,
                                      final int position, LogItemViewHolder tag) {
            DebugLog.logInfoFormat(TAG, "loadImageBitmap() position: " + position);

            int fileType = WalletUtils.getFileTypeFromPath(message.getFilePath());
            boolean isFileSend = false;
            // Only these file-transfer subtypes with file type 2 count as a sent file. This
            // decides whether a missing file gets the mosaic placeholder.
            if ((message.getSubtype().equalsIgnoreCase("file send")
                    || message.getSubtype().equalsIgnoreCase("request_store_secure_file_send")
                    || message.getSubtype().equalsIgnoreCase("request_store_secure_file_received")
                    || message.getSubtype().equalsIgnoreCase("file sent"))
                    || message.getSubtype().equalsIgnoreCase("file received")
                    || message.getSubtype().equalsIgnoreCase("file receiving")) {
                if (fileType == 2) {
                    isFileSend = true;
                }
            }
            // Clearing the image and hiding the video icon first keeps a recycled row from showing
            // the previous entry's picture.
            imageView.setImageResource(0);
            if (videoIcon != null) {
                videoIcon.setVisibility(View.INVISIBLE);
            }

            String imageFilePath = LogItem.getLogItemFileAbsolutePath(getFilesDir().getPath(), message);
            File file = new File(imageFilePath);
            if (!file.exists()) {
                DebugLog.logWarn(TAG, "loadImageBitmap() FilePath not exist, position: " + position);
                // A missing file hands the entry to LogItem.needReload and marks the holder, so
                // the row records that no image is present.
                LogItem.needReload(message, false);

                imageView.setImageBitmap(null);
                tag.needsReload = true;
                if (isFileSend) {
                    imageView.setImageResource(R.drawable.mosaic);
                    imageView.setBackgroundColor(getResources().getColor(android.R.color.transparent));
                }
                return;
            }

            // Loading runs on the background executor to keep file reads off the UI thread.
            BackgroundExecutor.getInstance().execute(new ThumbnailLoader(this, message, position, progressBar, isFileSend, imageView, fileType, videoIcon, message));
        }

        private void bindCommodityPicture(LogItemViewHolder tag, final R2BoxPremiumTransferItem item) {
            // A cached small picture from the stored commodity list is preferred over a download.
            // Only entries with a category are checked, and the first one whose commodity_list_id
            // matches and that has a small picture is used.
            final Set commoditySet = SharedPrefManager.getInstance().loadR2BoxCommodityList();
            if (null != commoditySet && !commoditySet.isEmpty()) {
                String[] commodityDetailList = (String[]) commoditySet.toArray(new String[commoditySet.size()]);
                for (int i=0; i<commodityDetailList.length; i++) {
                    R2BoxContent info = new Gson().fromJson(commodityDetailList[i], R2BoxContent.class);
                    if (!TextUtils.isEmpty(info.category)) {
                        if (info.commodity_list_id == item.commodity_list_id)  {
                            if (null != info.pictureUrlBitmapJson && !TextUtils.isEmpty(info.pictureUrlBitmapJson.small)) {
                                tag.logTypeIcon.setImageBitmap(WalletUtils.decodeBase64Bitmap(info.pictureUrlBitmapJson.small));
                                return;
                            }
                        }
                    }
                }
            }
            // With no cached match, the small picture URL is fetched. If that URL is empty, the
            // icon is left as it was.
            if (!TextUtils.isEmpty(item.picture_url_small)) new ImageDownloadTask(tag.logTypeIcon).execute(new String[]{item.picture_url_small});
        }

        /**
         * Sets the row's views from the log item's subtype, its JSON payload in holder.plainText
         * and its read status. It writes only the views each branch names, so any view not written
         * here keeps whatever the holder already showed. In this method, context means the
         * parameter and this.context means the adapter's field. getString, getDrawable and
         * getResources resolve to the enclosing activity.
         */
        final void bindLogItem(Context context, LogItemViewHolder holder, LogItem logItem) {
            String subtype = logItem.getSubtype();

            // Java's switch on a String matches by equals, so subtypes must match exactly, with
            // the same case and spacing. A null subtype throws NullPointerException before any
            // case runs.
            switch (subtype) {
                case "x3 share sent": {
                    // jsonData must hold a JSON object. Gson returns null for null or empty input,
                    // and the status read just below requires a parsed item.
                    R2SwapNFTTransferItem r2SwapNFTTransferItem = new Gson().fromJson(holder.plainText, R2SwapNFTTransferItem.class);
                    // The item is serialized again for the log. The output shows only fields Gson
                    // mapped and, by default, leaves out null ones.
                    DebugLog.logDebugIfEnabled(TAG, "LOG_SUB_TYPE_X3_SHARE_TRANSFER_REQUEST_SENT: r2SwapNFTTransferItem = " + new Gson().toJson(r2SwapNFTTransferItem));
                    // The badge is hidden first so that only the status 2 branch leaves it
                    // visible. A status other than 1 or 2 changes nothing beyond this.
                    holder.logStatusIcon.setVisibility(View.INVISIBLE);
                    if (r2SwapNFTTransferItem.status == 2) {
                        holder.logStatusIcon.setVisibility(View.VISIBLE);
                        // Rows with a source describe what was sent. Rows without one fall back to
                        // the coin amount, and only when a premium category is present. Otherwise
                        // only the badge is set.
                        if (r2SwapNFTTransferItem.source != null) {
                            holder.borderContainer.setBackground(getDrawable(R.drawable.button_enabled_casper_yellow));
                            holder.logTypeIcon.setImageDrawable(getDrawable(R.drawable.s2));
                            holder.premiumTypeText.setText(getString(R.string.label_text_r2_swap));
                            holder.premiumTypeText.setBackground(null);

                            // Within this block the checks run in order and each later one
                            // overwrites the earlier ones. A non-empty rr2Uid replaces the month
                            // or week label with the item's own name and "x <counts>". For
                            // example, subtype "week", rr2Uid set, name "Gold" and counts 3 give
                            // "Gold x 3".
                            if (!TextUtils.isEmpty(r2SwapNFTTransferItem.source.r2premiumSubType)) {
                                String swapTicketName = "";
                                String swapTicketCoount = "";
                                if ("month".equalsIgnoreCase(r2SwapNFTTransferItem.source.r2premiumSubType)) {
                                    swapTicketName = getString(R.string.label_text_r2_swap_selected_ticket);
                                    swapTicketCoount = getString(R.string.cell_text_d2_box_r2_premium_transfer_ticket_mount_counts, r2SwapNFTTransferItem.source.counts);
                                }
                                if ("week".equalsIgnoreCase(r2SwapNFTTransferItem.source.r2premiumSubType)) {
                                    swapTicketName = getString(R.string.label_text_r2_swap_selected_ticket);
                                    swapTicketCoount = getString(R.string.cell_text_d2_box_r2_premium_transfer_voucher_week_counts, r2SwapNFTTransferItem.source.counts);
                                }
                                if (!TextUtils.isEmpty(r2SwapNFTTransferItem.source.rr2Uid)) {
                                    swapTicketName = r2SwapNFTTransferItem.source.name;
                                    swapTicketCoount = "x " + String.valueOf(r2SwapNFTTransferItem.source.counts);
                                }
                                holder.borderContainerText.setText(swapTicketName + " " + swapTicketCoount);
                            } else if (!TextUtils.isEmpty(r2SwapNFTTransferItem.source.rr2Uid)) {
                                String swapTicketName = r2SwapNFTTransferItem.source.name;
                                String swapTicketCoount = "x " + String.valueOf(r2SwapNFTTransferItem.source.counts);
                                holder.borderContainerText.setText(swapTicketName + " " + swapTicketCoount);
                            } else {
                                SwapV2Detail source = r2SwapNFTTransferItem.source;
                                // Detail reads "<formatted swap price> <currency unit>", with both
                                // parts derived from source.layer2.
                                holder.borderContainerText.setText(WalletUtils.formatAmount(source.layer2, WalletUtils.getBalanceValue(source.swapPrice)) + " " + WalletUtils.getCurrencyUnit(r2SwapNFTTransferItem.source.layer2));
                            }
                        } else if (!TextUtils.isEmpty(r2SwapNFTTransferItem.r2PremiumCategory)) {
                            holder.borderContainer.setBackground(getDrawable(R.drawable.button_enabled_casper_yellow));
                            holder.logTypeIcon.setImageDrawable(getDrawable(R.drawable.s2));
                            holder.premiumTypeText.setText(getString(R.string.label_text_r2_swap));
                            holder.premiumTypeText.setBackground(null);
                            // The amount formatted here is r2PremiumCounts with coin_name as its
                            // unit, not the swap price used for source rows.
                            holder.borderContainerText.setText(WalletUtils.formatAmount(r2SwapNFTTransferItem.coin_name, r2SwapNFTTransferItem.r2PremiumCounts) + " " + WalletUtils.getCurrencyUnit(r2SwapNFTTransferItem.coin_name));
                        }
                    } else if (r2SwapNFTTransferItem.status == 1) {
                        if (r2SwapNFTTransferItem.source != null) {
                            holder.premiumTypeText.setText(getString(R.string.label_text_r2_swap));
                            // Status 1 rows mark the title with a black background. Read statuses
                            // 102 and 104 clear it below.
                            holder.premiumTypeText.setBackground(getDrawable(R.drawable.square_black));

                            if (!TextUtils.isEmpty(r2SwapNFTTransferItem.source.r2premiumSubType)) {
                                String swapTicketName = "";
                                String swapTicketCoount = "";
                                if ("month".equalsIgnoreCase(r2SwapNFTTransferItem.source.r2premiumSubType)) {
                                    swapTicketName = getString(R.string.label_text_r2_swap_selected_ticket);
                                    swapTicketCoount = getString(R.string.cell_text_d2_box_r2_premium_transfer_ticket_mount_counts, r2SwapNFTTransferItem.source.counts);
                                }
                                if ("week".equalsIgnoreCase(r2SwapNFTTransferItem.source.r2premiumSubType)) {
                                    swapTicketName = getString(R.string.label_text_r2_swap_selected_ticket);
                                    swapTicketCoount = getString(R.string.cell_text_d2_box_r2_premium_transfer_voucher_week_counts, r2SwapNFTTransferItem.source.counts);
                                }
                                if (!TextUtils.isEmpty(r2SwapNFTTransferItem.source.rr2Uid)) {
                                    swapTicketName = r2SwapNFTTransferItem.source.name;
                                    swapTicketCoount = "x " + String.valueOf(r2SwapNFTTransferItem.source.counts);
                                }
                                holder.borderContainerText.setText(swapTicketName + " " + swapTicketCoount);
                            } else if (!TextUtils.isEmpty(r2SwapNFTTransferItem.source.rr2Uid)) {
                                String swapTicketName = r2SwapNFTTransferItem.source.name;
                                String swapTicketCoount = "x " + String.valueOf(r2SwapNFTTransferItem.source.counts);
                                holder.borderContainerText.setText(swapTicketName + " " + swapTicketCoount);
                            } else {
                                SwapV2Detail source = r2SwapNFTTransferItem.source;
                                holder.borderContainerText.setText(WalletUtils.formatAmount(source.layer2, WalletUtils.getBalanceValue(source.swapPrice)) + " " + WalletUtils.getCurrencyUnit(r2SwapNFTTransferItem.source.layer2));
                            }
                            holder.logTypeIcon.setImageDrawable(getDrawable(R.drawable.s1));
                        } else if (!TextUtils.isEmpty(r2SwapNFTTransferItem.r2PremiumCategory)) {
                            holder.premiumTypeText.setText(getString(R.string.label_text_r2_swap));
                            holder.premiumTypeText.setBackground(getDrawable(R.drawable.square_black));
                            holder.borderContainerText.setText(WalletUtils.formatAmount(r2SwapNFTTransferItem.coin_name, r2SwapNFTTransferItem.r2PremiumCounts) + " " + WalletUtils.getCurrencyUnit(r2SwapNFTTransferItem.coin_name));
                            holder.logTypeIcon.setImageDrawable(getDrawable(R.drawable.s1));
                        }
                        // This must stay after the content blocks, because it overrides the title
                        // background they set and grays both texts.
                        int readStatus = logItem.getReadStatus();
                        if (readStatus == 102 || readStatus == 104) {
                            holder.borderContainerText.setTextColor(getResources().getColor(R.color.gray1_5));
                            holder.premiumTypeText.setTextColor(getResources().getColor(R.color.gray1_5));
                            holder.premiumTypeText.setBackground(null);
                        }
                    }
                    break;
                }
                case "warning_sent": {
                    WarningMsg warningMsg = WarningMsg.getWarningMsgFromJson(holder.plainText);
                    // Sent warnings pass true and an empty timestamp string. Received warnings
                    // pass false and the message's own timestamp.
                    holder.borderContainerText.setText(warningMsg.getWarnigString(context, true, ""));
                    break;
                }
                case "request_store_secure_file_received": {
                    String filename = "";
                    // The file name is shown only when the file type is not 2. For type 2,
                    // filename stays "" and the format string receives an empty argument.
                    if (WalletUtils.getFileTypeFromPath(logItem.getFilePath()) != 2) {
                        filename = logItem.getFileName();
                        holder.logTypeIcon.setBackground(null);
                        holder.logTypeIcon.setImageDrawable(getResources().getDrawable(R.drawable.ixf_logo_small_gray));
                    }
                    // These checks are independent ifs. A read status other than 111, 112, 114 or
                    // 115 leaves the text and icon as the holder had them, unless the lookup below
                    // overrides them.
                    if (logItem.getReadStatus() == 111) {
                        holder.borderContainerText.setText(this.context.getString(R.string.history_request_store_secure_file_wait_for_receiver_approve, filename));
                        holder.borderContainerText.setTextColor(getResources().getColor(R.color.cyan));
                        holder.storeIcon.setImageResource(R.drawable.secure_file_2fa_download_blue);
                    }
                    if (logItem.getReadStatus() == 112) {
                        holder.borderContainerText.setText(this.context.getString(R.string.history_request_store_secure_file_receiver_approved_download_complete, filename));
                        holder.borderContainerText.setTextColor(getResources().getColor(R.color.gray3));
                        holder.storeIcon.setImageResource(R.drawable.secure_file_2fa_download_gray);
                    }
                    // Status 115 reuses the waiting text from 111, but in gray3 rather than cyan.
                    if (logItem.getReadStatus() == 115) {
                        holder.borderContainerText.setText(this.context.getString(R.string.history_request_store_secure_file_wait_for_receiver_approve, filename));
                        holder.borderContainerText.setTextColor(getResources().getColor(R.color.gray3));
                        holder.storeIcon.setImageResource(R.drawable.secure_file_2fa_download_blue);
                    }
                    if (logItem.getReadStatus() == 114) {
                        holder.borderContainerText.setText(this.context.getString(R.string.history_file_request_save_received_expired));
                        holder.borderContainerText.setTextColor(getResources().getColor(R.color.gray3));
                        holder.storeIcon.setImageResource(R.drawable.secure_file_2fa_download_warrning);
                    }
                    // This check comes after every read-status check, so a null result overrides
                    // their text and icon tint with the expired message and the gray logo. The
                    // icon image set above is left in place.
                    if (logItem.getCreditTransferIdIsMessageIdLogItem(logItem, logItems) == null) {
                        holder.borderContainerText.setTextColor(getResources().getColor(R.color.gray3));
                        holder.borderContainerText.setText(this.context.getString(R.string.history_file_request_save_received_expired));
                        holder.logTypeIcon.setBackground(null);
                        holder.logTypeIcon.setImageDrawable(getResources().getDrawable(R.drawable.ixf_logo_small_gray));
                    }
                    // The footer is made visible for every file-request row, whatever branch ran
                    // above.
                    holder.footerView.setVisibility(View.VISIBLE);
                    break;
                }
                case "r2 box premium sent": {
                    R2BoxPremiumTransferItem r2BoxPremiumTransferItem = new Gson().fromJson(holder.plainText, R2BoxPremiumTransferItem.class);
                    // The transfer id is copied into the log item only while it is empty. The item
                    // is changed in place, so a later binding of the same object skips this
                    // branch. The manager call writes the change back through RubyLogManager.
                    if (TextUtils.isEmpty(logItem.getCreditTransferId())) {
                        logItem.setCreditTransferId(r2BoxPremiumTransferItem.r2PremiumTransferTransactionId);
                        RubyLogManager.getInstance(HistoryActivity.this).updateLogItem(logItem, null);
                    }
                    holder.logStatusIcon.setVisibility(View.INVISIBLE);
                    if (r2BoxPremiumTransferItem.status == 2) {
                        holder.logStatusIcon.setVisibility(View.VISIBLE);

                        // Category rows take their avatar from bindCommodityPicture and skip the
                        // type-based chain below entirely.
                        if (!TextUtils.isEmpty(r2BoxPremiumTransferItem.r2PremiumCategory)) {
                            bindCommodityPicture(holder, r2BoxPremiumTransferItem);

                            // A commodity name looked up by commodity_list_id wins. Otherwise the
                            // title is "<category> <type>", e.g. "food coupon".
                            String r2BoxCommodityTitle = WalletUtils.getR2BoxCommodityName(r2BoxPremiumTransferItem.commodity_list_id);
                            if (TextUtils.isEmpty(r2BoxCommodityTitle))
                                holder.premiumTypeText.setText(r2BoxPremiumTransferItem.r2PremiumCategory + " " + r2BoxPremiumTransferItem.r2PremiumType);
                            else
                                holder.premiumTypeText.setText(r2BoxCommodityTitle);

                            // Detail is "<counts> <subtype>", e.g. 2 and "month" give "2 month".
                            holder.borderContainerText.setText(r2BoxPremiumTransferItem.r2PremiumCounts + " " + r2BoxPremiumTransferItem.r2PremiumSubtype);
                        } else {
                            holder.logTypeIcon.setImageDrawable(getDrawable(R.drawable.p_1));
                            // Scale belongs to the view, not the drawable, so it persists until
                            // set again. Setting 1.0 here undoes the 0.8 or 0.7 left by an rr2 or
                            // X3 image bound earlier.
                            holder.logTypeIcon.setScaleX(1.0f);
                            holder.logTypeIcon.setScaleY(1.0f);

                            if (!TextUtils.isEmpty(r2BoxPremiumTransferItem.rr2_uid)) {
                                holder.logTypeIcon.setImageDrawable(getDrawable(R.drawable.rr2_qrcode_role));
                                holder.logTypeIcon.setScaleX(.8f);
                                holder.logTypeIcon.setScaleY(.8f);
                                holder.logTypeIcon.setColorFilter(getResources().getColor(R.color.white));
                                holder.premiumTypeText.setText(r2BoxPremiumTransferItem.rr2_store_name);

                                if (!TextUtils.isEmpty(r2BoxPremiumTransferItem.rr2_store_name)) {
                                    Context appContext = ApplicationContextHelper.getInstance().getContext();
                                    if (!TextUtils.isEmpty(r2BoxPremiumTransferItem.r2PremiumType) && r2BoxPremiumTransferItem.r2PremiumType.equalsIgnoreCase("ppg")) {
                                        // The path is built from the stored type and subtype as
                                        // they are. For example, uid "abc" and subtype "month"
                                        // give <rr2 folder>abc/ppg-month.png. Because the check
                                        // above ignores case, a stored type of "PPG" yields
                                        // "PPG-month.png" in the path.
                                        String filePath = FileManager.getRr2FolderPath(appContext) + r2BoxPremiumTransferItem.rr2_uid + "/" + r2BoxPremiumTransferItem.r2PremiumType + "-" + r2BoxPremiumTransferItem.r2PremiumSubtype + ".png";
                                        // PPG ticket images are looked up by full file path. Other
                                        // rr2 tickets are looked up by uid alone, as below.
                                        Bitmap bitmap = SwitchboardManager.getInstance().getPPGTicketImageFromUidMap(filePath);
                                        if (bitmap != null) {
                                            holder.logTypeIcon.setImageBitmap(bitmap);
                                            holder.logTypeIcon.setImageBitmap(bitmap);
                                            // Setting this filter replaces the white tint put on
                                            // the placeholder above, so the bitmap is drawn with
                                            // its own colors.
                                            holder.logTypeIcon.setColorFilter(appContext.getColor(R.color.transparent), PorterDuff.Mode.SRC_ATOP);
                                        } else {
                                            holder.logTypeIcon.setImageResource(R.drawable.rr2_qrcode_role);
                                            holder.logTypeIcon.setImageResource(R.drawable.rr2_qrcode_role);
                                            // When no image is found, the placeholder is set again
                                            // and tinted white with SRC_ATOP, which paints its
                                            // opaque pixels white.
                                            holder.logTypeIcon.setColorFilter(appContext.getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
                                        }
                                    } else {
                                        Bitmap bitmap = SwitchboardManager.getInstance().getRR2TicketImageFromUidMap(r2BoxPremiumTransferItem.rr2_uid);
                                        if (bitmap != null) {
                                            holder.logTypeIcon.setImageBitmap(bitmap);
                                            holder.logTypeIcon.setImageBitmap(bitmap);
                                            holder.logTypeIcon.setColorFilter(appContext.getColor(R.color.transparent), PorterDuff.Mode.SRC_ATOP);
                                        } else {
                                            holder.logTypeIcon.setImageResource(R.drawable.rr2_qrcode_role);
                                            holder.logTypeIcon.setImageResource(R.drawable.rr2_qrcode_role);
                                            holder.logTypeIcon.setColorFilter(appContext.getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
                                        }
                                    }
                                }
                            }
                            // This chain runs for every non-category row, including rr2 rows, so
                            // it always rewrites the detail text. Only the X3 branch also replaces
                            // the avatar and title set above. r2PremiumType must be non-null here,
                            // since it is not checked for emptiness first.
                            if (r2BoxPremiumTransferItem.r2PremiumType.equalsIgnoreCase("premium_ticket"))
                                holder.borderContainerText.setText(getString(R.string.cell_text_d2_box_r2_premium_transfer_ticket_mount_counts, r2BoxPremiumTransferItem.r2PremiumCounts));
                            else if (r2BoxPremiumTransferItem.r2PremiumType.equalsIgnoreCase("promotion_ticket"))
                                holder.borderContainerText.setText(getString(R.string.cell_text_d2_box_r2_premium_transfer_voucher_week_counts, r2BoxPremiumTransferItem.r2PremiumCounts));
                            else if (r2BoxPremiumTransferItem.r2PremiumType.equalsIgnoreCase("x3")) {
                                holder.logTypeIcon.setImageDrawable(getDrawable(R.drawable.x3_n));
                                holder.logTypeIcon.setScaleX(0.7f);
                                holder.logTypeIcon.setScaleY(0.7f);
                                holder.premiumTypeText.setText("X3 Service");

                                // Unlike the swap rows, this compares case-sensitively. A subtype
                                // that is neither "month" nor "week" leaves the detail text as the
                                // holder already had it.
                                if (r2BoxPremiumTransferItem.r2PremiumSubtype.equals("month")) {
                                    holder.borderContainerText.setText(getString(R.string.cell_text_d2_box_r2_premium_transfer_ticket_mount_counts, r2BoxPremiumTransferItem.r2PremiumCounts));
                                }

                                if (r2BoxPremiumTransferItem.r2PremiumSubtype.equals("week")) {
                                    holder.borderContainerText.setText(getString(R.string.cell_text_d2_box_r2_premium_transfer_voucher_week_counts, r2BoxPremiumTransferItem.r2PremiumCounts));
                                }
                            } else
                                holder.borderContainerText.setText(r2BoxPremiumTransferItem.r2PremiumCounts + " " + r2BoxPremiumTransferItem.r2PremiumType);
                        }
                    } else if (r2BoxPremiumTransferItem.status == 1) {
                        if (!TextUtils.isEmpty(r2BoxPremiumTransferItem.r2PremiumCategory)) {
                            bindCommodityPicture(holder, r2BoxPremiumTransferItem);

                            String r2BoxCommodityTitle = WalletUtils.getR2BoxCommodityName(r2BoxPremiumTransferItem.commodity_list_id);
                            if (TextUtils.isEmpty(r2BoxCommodityTitle))
                                holder.premiumTypeText.setText(r2BoxPremiumTransferItem.r2PremiumCategory + " " + r2BoxPremiumTransferItem.r2PremiumType);
                            else
                                holder.premiumTypeText.setText(r2BoxCommodityTitle);

                            holder.borderContainerText.setText(r2BoxPremiumTransferItem.r2PremiumCounts + " " + r2BoxPremiumTransferItem.r2PremiumSubtype);
                        } else {
                            holder.logTypeIcon.setImageDrawable(getDrawable(R.drawable.p_1));
                            holder.logTypeIcon.setScaleX(1.0f);
                            holder.logTypeIcon.setScaleY(1.0f);

                            if (!TextUtils.isEmpty(r2BoxPremiumTransferItem.rr2_uid)) {
                                holder.logTypeIcon.setImageDrawable(getDrawable(R.drawable.rr2_qrcode_role));
                                holder.logTypeIcon.setScaleX(.8f);
                                holder.logTypeIcon.setScaleY(.8f);
                                holder.logTypeIcon.setColorFilter(getResources().getColor(R.color.white));
                                holder.premiumTypeText.setText(r2BoxPremiumTransferItem.rr2_store_name);

                                if (!TextUtils.isEmpty(r2BoxPremiumTransferItem.rr2_store_name)) {
                                    Context appContext = ApplicationContextHelper.getInstance().getContext();
                                    if (!TextUtils.isEmpty(r2BoxPremiumTransferItem.r2PremiumType) && r2BoxPremiumTransferItem.r2PremiumType.equalsIgnoreCase("ppg")) {
                                        String filePath = FileManager.getRr2FolderPath(appContext) + r2BoxPremiumTransferItem.rr2_uid + "/" + r2BoxPremiumTransferItem.r2PremiumType + "-" + r2BoxPremiumTransferItem.r2PremiumSubtype + ".png";
                                        Bitmap bitmap = SwitchboardManager.getInstance().getPPGTicketImageFromUidMap(filePath);
                                        if (bitmap != null) {
                                            holder.logTypeIcon.setImageBitmap(bitmap);
                                            holder.logTypeIcon.setImageBitmap(bitmap);
                                            holder.logTypeIcon.setColorFilter(appContext.getColor(R.color.transparent), PorterDuff.Mode.SRC_ATOP);
                                        } else {
                                            holder.logTypeIcon.setImageResource(R.drawable.rr2_qrcode_role);
                                            holder.logTypeIcon.setImageResource(R.drawable.rr2_qrcode_role);
                                            holder.logTypeIcon.setColorFilter(appContext.getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
                                        }
                                    } else {
                                        Bitmap bitmap = SwitchboardManager.getInstance().getRR2TicketImageFromUidMap(r2BoxPremiumTransferItem.rr2_uid);
                                        if (bitmap != null) {
                                            holder.logTypeIcon.setImageBitmap(bitmap);
                                            holder.logTypeIcon.setImageBitmap(bitmap);
                                            holder.logTypeIcon.setColorFilter(appContext.getColor(R.color.transparent), PorterDuff.Mode.SRC_ATOP);
                                        } else {
                                            holder.logTypeIcon.setImageResource(R.drawable.rr2_qrcode_role);
                                            holder.logTypeIcon.setImageResource(R.drawable.rr2_qrcode_role);
                                            holder.logTypeIcon.setColorFilter(appContext.getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
                                        }
                                    }
                                }
                            }
                            if (r2BoxPremiumTransferItem.r2PremiumType.equalsIgnoreCase("premium_ticket"))
                                holder.borderContainerText.setText(getString(R.string.cell_text_d2_box_r2_premium_transfer_ticket_mount_counts, r2BoxPremiumTransferItem.r2PremiumCounts));
                            else if (r2BoxPremiumTransferItem.r2PremiumType.equalsIgnoreCase("promotion_ticket"))
                                holder.borderContainerText.setText(getString(R.string.cell_text_d2_box_r2_premium_transfer_voucher_week_counts, r2BoxPremiumTransferItem.r2PremiumCounts));
                            else if (r2BoxPremiumTransferItem.r2PremiumType.equalsIgnoreCase("x3")) {
                                holder.logTypeIcon.setImageDrawable(getDrawable(R.drawable.x3_n));
                                holder.logTypeIcon.setScaleX(0.7f);
                                holder.logTypeIcon.setScaleY(0.7f);
                                holder.premiumTypeText.setText("X3 Service");

                                if (r2BoxPremiumTransferItem.r2PremiumSubtype.equals("month")) {
                                    holder.borderContainerText.setText(getString(R.string.cell_text_d2_box_r2_premium_transfer_ticket_mount_counts, r2BoxPremiumTransferItem.r2PremiumCounts));
                                }

                                if (r2BoxPremiumTransferItem.r2PremiumSubtype.equals("week")) {
                                    holder.borderContainerText.setText(getString(R.string.cell_text_d2_box_r2_premium_transfer_voucher_week_counts, r2BoxPremiumTransferItem.r2PremiumCounts));
                                }
                            } else
                                holder.borderContainerText.setText(r2BoxPremiumTransferItem.r2PremiumCounts + " " + r2BoxPremiumTransferItem.r2PremiumType);

                            // Read status 104 replaces whatever avatar was chosen above with the
                            // cancelled logo at 0.6 scale. It applies only to non-category rows,
                            // because category rows never reach this block.
                            if (logItem.getReadStatus() == 104) {
                                holder.logTypeIcon.setScaleX(.6f);
                                holder.logTypeIcon.setScaleY(.6f);
                                holder.logTypeIcon.setImageResource(R.drawable.v2wallet_qr_logo_cancelled);
                            }
                        }
                    }
                    break;
                }
                case "r2 box premium received": {
                    // The received case parses the same payload type as the sent case and
                    // backfills the transfer id the same way.
                    R2BoxPremiumTransferItem r2BoxPremiumTransferItem = new Gson().fromJson(holder.plainText, R2BoxPremiumTransferItem.class);
                    DebugLog.logDebugIfEnabled(TAG, "r2BoxPremiumTransferItem = " + new Gson().toJson(r2BoxPremiumTransferItem));
                    if (TextUtils.isEmpty(logItem.getCreditTransferId())) {
                        logItem.setCreditTransferId(r2BoxPremiumTransferItem.r2PremiumTransferTransactionId);
                        RubyLogManager.getInstance(HistoryActivity.this).updateLogItem(logItem, null);
                    }
                    // Order matters in this branch. The type chain sets the detail first. A
                    // non-empty category then overwrites the title and detail. A non-empty rr2_uid
                    // then overwrites the avatar and title last. The colors and badge set at the
                    // end apply to every path.
                    if (r2BoxPremiumTransferItem.status == 2) {
                        holder.logTypeIcon.setImageDrawable(getDrawable(R.drawable.p_1));
                        holder.logTypeIcon.setScaleX(1.0f);
                        holder.logTypeIcon.setScaleY(1.0f);

                        if (r2BoxPremiumTransferItem.r2PremiumType.equalsIgnoreCase("premium_ticket"))
                            holder.borderContainerText.setText(getString(R.string.cell_text_d2_box_r2_premium_transfer_ticket_mount_counts, r2BoxPremiumTransferItem.r2PremiumCounts));
                        else if (r2BoxPremiumTransferItem.r2PremiumType.equalsIgnoreCase("promotion_ticket"))
                            holder.borderContainerText.setText(getString(R.string.cell_text_d2_box_r2_premium_transfer_voucher_week_counts, r2BoxPremiumTransferItem.r2PremiumCounts));
                        else if (r2BoxPremiumTransferItem.r2PremiumType.equalsIgnoreCase("x3")) {
                            holder.logTypeIcon.setImageDrawable(getDrawable(R.drawable.x3_n));
                            holder.logTypeIcon.setScaleX(0.7f);
                            holder.logTypeIcon.setScaleY(0.7f);
                            holder.premiumTypeText.setText("X3 Service");

                            if (r2BoxPremiumTransferItem.r2PremiumSubtype.equals("month")) {
                                holder.borderContainerText.setText(getString(R.string.cell_text_d2_box_r2_premium_transfer_ticket_mount_counts, r2BoxPremiumTransferItem.r2PremiumCounts));
                            }

                            if (r2BoxPremiumTransferItem.r2PremiumSubtype.equals("week")) {
                                holder.borderContainerText.setText(getString(R.string.cell_text_d2_box_r2_premium_transfer_voucher_week_counts, r2BoxPremiumTransferItem.r2PremiumCounts));
                            }
                        } else
                            holder.borderContainerText.setText(r2BoxPremiumTransferItem.r2PremiumCounts + " " + r2BoxPremiumTransferItem.r2PremiumType);

                        if (!TextUtils.isEmpty(r2BoxPremiumTransferItem.r2PremiumCategory)) {
                            bindCommodityPicture(holder, r2BoxPremiumTransferItem);

                            String r2BoxCommodityTitle = WalletUtils.getR2BoxCommodityName(r2BoxPremiumTransferItem.commodity_list_id);
                            if (TextUtils.isEmpty(r2BoxCommodityTitle))
                                holder.premiumTypeText.setText(r2BoxPremiumTransferItem.r2PremiumCategory + " " + r2BoxPremiumTransferItem.r2PremiumType);
                            else
                                holder.premiumTypeText.setText(r2BoxCommodityTitle);

                            holder.borderContainerText.setText(r2BoxPremiumTransferItem.r2PremiumCounts + " " + r2BoxPremiumTransferItem.r2PremiumSubtype);
                            // The grayscale filter goes on whatever drawable bindCommodityPicture
                            // just set, so it must come after that call.
                            WalletUtils.setGrayscaleFilter(holder.logTypeIcon.getDrawable());
                        }
                        // This runs after the category block, so a row with both a category and an
                        // rr2_uid ends with the rr2 avatar and store-name title.
                        if (!TextUtils.isEmpty(r2BoxPremiumTransferItem.rr2_uid)) {
                            holder.logTypeIcon.setImageDrawable(getDrawable(R.drawable.rr2_qrcode_role));
                            holder.logTypeIcon.setScaleX(.8f);
                            holder.logTypeIcon.setScaleY(.8f);
                            holder.logTypeIcon.setColorFilter(getResources().getColor(R.color.white));
                            holder.premiumTypeText.setText(r2BoxPremiumTransferItem.rr2_store_name);

                            if (!TextUtils.isEmpty(r2BoxPremiumTransferItem.rr2_store_name)) {
                                Context appContext = ApplicationContextHelper.getInstance().getContext();
                                if (!TextUtils.isEmpty(r2BoxPremiumTransferItem.r2PremiumType) && r2BoxPremiumTransferItem.r2PremiumType.equalsIgnoreCase("ppg")) {
                                    String filePath = FileManager.getRr2FolderPath(appContext) + r2BoxPremiumTransferItem.rr2_uid + "/" + r2BoxPremiumTransferItem.r2PremiumType + "-" + r2BoxPremiumTransferItem.r2PremiumSubtype + ".png";
                                    Bitmap ticketBitmap = SwitchboardManager.getInstance().getPPGTicketImageFromUidMap(filePath);
                                    if (ticketBitmap != null) {
                                        // In this branch the grayscale result is what gets shown.
                                        // The looked-up bitmap itself is not set on the view.
                                        Bitmap bitmap = WalletUtils.toGrayscaleBitmap(ticketBitmap);
                                        holder.logTypeIcon.setImageBitmap(bitmap);
                                        holder.logTypeIcon.setImageBitmap(bitmap);
                                        holder.logTypeIcon.setColorFilter(appContext.getColor(R.color.transparent), PorterDuff.Mode.SRC_ATOP);
                                    } else {
                                        holder.logTypeIcon.setImageResource(R.drawable.rr2_qrcode_role);
                                        holder.logTypeIcon.setImageResource(R.drawable.rr2_qrcode_role);
                                        holder.logTypeIcon.setColorFilter(appContext.getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
                                    }
                                } else {
                                    Bitmap ticketBitmap = SwitchboardManager.getInstance().getRR2TicketImageFromUidMap(r2BoxPremiumTransferItem.rr2_uid);
                                    if (ticketBitmap != null) {
                                        Bitmap bitmap = WalletUtils.toGrayscaleBitmap(ticketBitmap);
                                        holder.logTypeIcon.setImageBitmap(bitmap);
                                        holder.logTypeIcon.setImageBitmap(bitmap);
                                        holder.logTypeIcon.setColorFilter(appContext.getColor(R.color.transparent), PorterDuff.Mode.SRC_ATOP);
                                    } else {
                                        holder.logTypeIcon.setImageResource(R.drawable.rr2_qrcode_role);
                                        holder.logTypeIcon.setImageResource(R.drawable.rr2_qrcode_role);
                                        holder.logTypeIcon.setColorFilter(appContext.getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
                                    }
                                }
                            }
                        }

                        // These colors apply after every path above, so they hold for all status 2
                        // received rows.
                        holder.borderContainerText.setTextColor(getResources().getColor(R.color.gray1_5));
                        holder.premiumTypeText.setTextColor(getResources().getColor(R.color.gray3));
                        holder.logStatusIcon.setVisibility(View.VISIBLE);
                    } else if (r2BoxPremiumTransferItem.status == 1) {
                        // Status 1 rows hide the badge. Status 2 rows show it at the end of their
                        // branch.
                        holder.logStatusIcon.setVisibility(View.INVISIBLE);
                        if (r2BoxPremiumTransferItem.r2PremiumType.equalsIgnoreCase("premium_ticket")) {
                            holder.borderContainerText.setText(getString(R.string.cell_text_d2_box_r2_premium_transfer_ticket_mount_counts, r2BoxPremiumTransferItem.r2PremiumCounts));
                            holder.logTypeIcon.setImageDrawable(getDrawable(R.drawable.p_1));
                            holder.logTypeIcon.setScaleX(1.0f);
                            holder.logTypeIcon.setScaleY(1.0f);
                        } else if (r2BoxPremiumTransferItem.r2PremiumType.equalsIgnoreCase("promotion_ticket")) {
                            holder.borderContainerText.setText(getString(R.string.cell_text_d2_box_r2_premium_transfer_voucher_week_counts, r2BoxPremiumTransferItem.r2PremiumCounts));
                            holder.logTypeIcon.setImageDrawable(getDrawable(R.drawable.p_1));
                            holder.logTypeIcon.setScaleX(1.0f);
                            holder.logTypeIcon.setScaleY(1.0f);
                        } else if (r2BoxPremiumTransferItem.r2PremiumType.equalsIgnoreCase("x3")) {
                            holder.logTypeIcon.setImageDrawable(getDrawable(R.drawable.x3_n));
                            holder.logTypeIcon.setScaleX(0.7f);
                            holder.logTypeIcon.setScaleY(0.7f);
                            holder.premiumTypeText.setText("X3 Service");

                            if (r2BoxPremiumTransferItem.r2PremiumSubtype.equals("month")) {
                                holder.borderContainerText.setText(getString(R.string.cell_text_d2_box_r2_premium_transfer_ticket_mount_counts, r2BoxPremiumTransferItem.r2PremiumCounts));
                            }

                            if (r2BoxPremiumTransferItem.r2PremiumSubtype.equals("week")) {
                                holder.borderContainerText.setText(getString(R.string.cell_text_d2_box_r2_premium_transfer_voucher_week_counts, r2BoxPremiumTransferItem.r2PremiumCounts));
                            }
                        } else {
                            holder.logTypeIcon.setImageDrawable(getDrawable(R.drawable.p_1));
                            holder.logTypeIcon.setScaleX(1.0f);
                            holder.logTypeIcon.setScaleY(1.0f);
                            holder.borderContainerText.setText(r2BoxPremiumTransferItem.r2PremiumCounts + " " + r2BoxPremiumTransferItem.r2PremiumType);
                        }

                        // As in the status 2 branch, category and then rr2_uid overwrite the title
                        // and avatar picked by type just above.
                        if (!TextUtils.isEmpty(r2BoxPremiumTransferItem.r2PremiumCategory)) {
                            bindCommodityPicture(holder, r2BoxPremiumTransferItem);

                            String r2BoxCommodityTitle = WalletUtils.getR2BoxCommodityName(r2BoxPremiumTransferItem.commodity_list_id);
                            if (TextUtils.isEmpty(r2BoxCommodityTitle))
                                holder.premiumTypeText.setText(r2BoxPremiumTransferItem.r2PremiumCategory + " " + r2BoxPremiumTransferItem.r2PremiumType);
                            else
                                holder.premiumTypeText.setText(r2BoxCommodityTitle);

                            holder.borderContainerText.setText(r2BoxPremiumTransferItem.r2PremiumCounts + " " + r2BoxPremiumTransferItem.r2PremiumSubtype);
                        }
                        if (!TextUtils.isEmpty(r2BoxPremiumTransferItem.rr2_uid)) {
                            holder.logTypeIcon.setImageDrawable(getDrawable(R.drawable.rr2_qrcode_role));
                            holder.logTypeIcon.setScaleX(.8f);
                            holder.logTypeIcon.setScaleY(.8f);
                            holder.logTypeIcon.setColorFilter(getResources().getColor(R.color.white));
                            holder.premiumTypeText.setText(r2BoxPremiumTransferItem.rr2_store_name);

                            if (!TextUtils.isEmpty(r2BoxPremiumTransferItem.rr2_store_name)) {
                                Context appContext = ApplicationContextHelper.getInstance().getContext();
                                if (!TextUtils.isEmpty(r2BoxPremiumTransferItem.r2PremiumType) && r2BoxPremiumTransferItem.r2PremiumType.equalsIgnoreCase("ppg")) {
                                    String filePath = FileManager.getRr2FolderPath(appContext) + r2BoxPremiumTransferItem.rr2_uid + "/" + r2BoxPremiumTransferItem.r2PremiumType + "-" + r2BoxPremiumTransferItem.r2PremiumSubtype + ".png";
                                    Bitmap bitmap = SwitchboardManager.getInstance().getPPGTicketImageFromUidMap(filePath);
                                    if (bitmap != null) {
                                        // Unlike status 2, the ticket image is shown in color
                                        // here. Grayscale is applied only in the read status 102
                                        // branch below.
                                        holder.logTypeIcon.setImageBitmap(bitmap);
                                        holder.logTypeIcon.setImageBitmap(bitmap);
                                        holder.logTypeIcon.setColorFilter(appContext.getColor(R.color.transparent), PorterDuff.Mode.SRC_ATOP);
                                    } else {
                                        holder.logTypeIcon.setImageResource(R.drawable.rr2_qrcode_role);
                                        holder.logTypeIcon.setImageResource(R.drawable.rr2_qrcode_role);
                                        holder.logTypeIcon.setColorFilter(appContext.getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
                                    }
                                } else {
                                    Bitmap bitmap = SwitchboardManager.getInstance().getRR2TicketImageFromUidMap(r2BoxPremiumTransferItem.rr2_uid);
                                    if (bitmap != null) {
                                        holder.logTypeIcon.setImageBitmap(bitmap);
                                        holder.logTypeIcon.setImageBitmap(bitmap);
                                        holder.logTypeIcon.setColorFilter(appContext.getColor(R.color.transparent), PorterDuff.Mode.SRC_ATOP);
                                    } else {
                                        holder.logTypeIcon.setImageResource(R.drawable.rr2_qrcode_role);
                                        holder.logTypeIcon.setImageResource(R.drawable.rr2_qrcode_role);
                                        holder.logTypeIcon.setColorFilter(appContext.getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
                                    }
                                }
                            }
                        }

                        // The read status is checked after the content is bound, so it can restyle
                        // or replace what was set above.
                        int readStatus = logItem.getReadStatus();
                        if (readStatus == 0 || readStatus == 1 || readStatus == 101) {
                            holder.premiumTypeText.setTextColor(getResources().getColor(R.color.status_bar_background_group));
                            holder.borderContainerText.setTextColor(getResources().getColor(R.color.status_bar_background_group));
                        } else if (readStatus == 102) {
                            // For category rows, this grays the drawable already bound. Other rows
                            // restart from p_3, then rr2 and X3 overrides follow in that order, so
                            // an X3 item ends with x3_used.
                            if (!TextUtils.isEmpty(r2BoxPremiumTransferItem.r2PremiumCategory)) {
                                WalletUtils.setGrayscaleFilter(holder.logTypeIcon.getDrawable());
                            } else {
                                holder.logTypeIcon.setImageDrawable(getDrawable(R.drawable.p_3));
                                holder.logTypeIcon.setScaleX(1.0f);
                                holder.logTypeIcon.setScaleY(1.0f);

                                if (!TextUtils.isEmpty(r2BoxPremiumTransferItem.rr2_uid)) {
                                    holder.logTypeIcon.setImageDrawable(getDrawable(R.drawable.rr2_qrcode_role));
                                    holder.logTypeIcon.setScaleX(.8f);
                                    holder.logTypeIcon.setScaleY(.8f);
                                    // The placeholder tint here is gray1_5. The fallback below,
                                    // used when no ticket image is found, tints it white again.
                                    holder.logTypeIcon.setColorFilter(getResources().getColor(R.color.gray1_5));
                                    holder.premiumTypeText.setText(r2BoxPremiumTransferItem.rr2_store_name);

                                    if (!TextUtils.isEmpty(r2BoxPremiumTransferItem.rr2_store_name)) {
                                        Context appContext = ApplicationContextHelper.getInstance().getContext();
                                        if (!TextUtils.isEmpty(r2BoxPremiumTransferItem.r2PremiumType) && r2BoxPremiumTransferItem.r2PremiumType.equalsIgnoreCase("ppg")) {
                                            String filePath = FileManager.getRr2FolderPath(appContext) + r2BoxPremiumTransferItem.rr2_uid + "/" + r2BoxPremiumTransferItem.r2PremiumType + "-" + r2BoxPremiumTransferItem.r2PremiumSubtype + ".png";
                                            Bitmap ticketBitmap = SwitchboardManager.getInstance().getPPGTicketImageFromUidMap(filePath);
                                            if (ticketBitmap != null) {
                                                Bitmap bitmap = WalletUtils.toGrayscaleBitmap(ticketBitmap);
                                                holder.logTypeIcon.setImageBitmap(bitmap);
                                                holder.logTypeIcon.setImageBitmap(bitmap);
                                                holder.logTypeIcon.setColorFilter(appContext.getColor(R.color.transparent), PorterDuff.Mode.SRC_ATOP);
                                            } else {
                                                holder.logTypeIcon.setImageResource(R.drawable.rr2_qrcode_role);
                                                holder.logTypeIcon.setImageResource(R.drawable.rr2_qrcode_role);
                                                holder.logTypeIcon.setColorFilter(appContext.getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
                                            }
                                        } else {
                                            Bitmap ticketBitmap = SwitchboardManager.getInstance().getRR2TicketImageFromUidMap(r2BoxPremiumTransferItem.rr2_uid);
                                            if (ticketBitmap != null) {
                                                Bitmap bitmap = WalletUtils.toGrayscaleBitmap(ticketBitmap);
                                                holder.logTypeIcon.setImageBitmap(bitmap);
                                                holder.logTypeIcon.setImageBitmap(bitmap);
                                                holder.logTypeIcon.setColorFilter(appContext.getColor(R.color.transparent), PorterDuff.Mode.SRC_ATOP);
                                            } else {
                                                holder.logTypeIcon.setImageResource(R.drawable.rr2_qrcode_role);
                                                holder.logTypeIcon.setImageResource(R.drawable.rr2_qrcode_role);
                                                holder.logTypeIcon.setColorFilter(appContext.getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
                                            }
                                        }
                                    }
                                }
                                // This is checked last, so for X3 items it overrides the avatar
                                // and title set for rr2 rows.
                                if (!TextUtils.isEmpty(r2BoxPremiumTransferItem.r2PremiumType) && r2BoxPremiumTransferItem.r2PremiumType.equalsIgnoreCase("x3")) {
                                    holder.logTypeIcon.setImageDrawable(getDrawable(R.drawable.x3_used));
                                    holder.logTypeIcon.setScaleX(0.7f);
                                    holder.logTypeIcon.setScaleY(0.7f);
                                    holder.premiumTypeText.setText("X3 Service");

                                    if (r2BoxPremiumTransferItem.r2PremiumSubtype.equals("month")) {
                                        holder.borderContainerText.setText(getString(R.string.cell_text_d2_box_r2_premium_transfer_ticket_mount_counts, r2BoxPremiumTransferItem.r2PremiumCounts));
                                    }

                                    if (r2BoxPremiumTransferItem.r2PremiumSubtype.equals("week")) {
                                        holder.borderContainerText.setText(getString(R.string.cell_text_d2_box_r2_premium_transfer_voucher_week_counts, r2BoxPremiumTransferItem.r2PremiumCounts));
                                    }
                                }
                            }
                            holder.premiumTypeText.setTextColor(getResources().getColor(R.color.gray3));
                            holder.borderContainerText.setTextColor(getResources().getColor(R.color.gray1_5));
                        } else if (readStatus == 104) {
                            holder.logTypeIcon.setImageDrawable(getDrawable(R.drawable.p_3));
                            holder.premiumTypeText.setTextColor(getResources().getColor(R.color.gray3));
                            holder.borderContainerText.setTextColor(getResources().getColor(R.color.gray1_5));
                        }
                    }
                    break;
                }
                case "credits sent": {
                    CreditTransferItem creditTransferItem = new CreditTransferItem(holder.plainText);
                    // This uses the same one-time backfill as the premium rows, taking the id from
                    // the parsed credit transfer.
                    if (TextUtils.isEmpty(logItem.getCreditTransferId())) {
                        logItem.setCreditTransferId(creditTransferItem.id);
                        RubyLogManager.getInstance(HistoryActivity.this).updateLogItem(logItem, null);
                    }
                    // The avatar defaults to the tether image and switches to the X coin logo only
                    // for "X Point" transfers.
                    if (creditTransferItem.status == 2) {
                        holder.logTypeIcon.setImageDrawable(getDrawable(R.drawable.tether_2));
                        // contactShortcut must be set before any credit row is bound, because
                        // getUsername is called on it directly. The format arguments are the
                        // username, then the formatted amount.
                        String statusTitle = this.context.getString(R.string.history_transfer_credits_received_receiver_accept, contactShortcut.getUsername(), WalletUtils.formatAmount(creditTransferItem.coin_name, creditTransferItem.credit));
                        holder.borderContainerText.setTextColor(getResources().getColor(R.color.gray3));
                        // The match ignores case, so "x point" also qualifies. The replace runs on
                        // the finished sentence, so every literal "USDT" in it changes, including
                        // one inside the username or the formatted amount.
                        if ("X Point".equalsIgnoreCase(creditTransferItem.coin_name)) {
                            statusTitle = statusTitle.replace("USDT", getString(R.string.xcoin_name));
                            holder.logTypeIcon.setImageResource(R.drawable.xcoin_logo);
                        }
                        holder.borderContainerText.setText(statusTitle);
                    } else if (creditTransferItem.status == 1) {
                        String statusTitle = this.context.getString(R.string.history_transfer_credits_received_wait_for_receiver_approve, contactShortcut.getUsername(), WalletUtils.formatAmount(creditTransferItem.coin_name, creditTransferItem.credit));
                        holder.logTypeIcon.setImageDrawable(getDrawable(R.drawable.tether_1));
                        // The text is swapped the same way as in the status 2 branch. Here the
                        // green logo is used.
                        if ("X Point".equalsIgnoreCase(creditTransferItem.coin_name)) {
                            statusTitle = statusTitle.replace("USDT", getString(R.string.xcoin_name));
                            holder.logTypeIcon.setImageResource(R.drawable.xcoin_logo_green);
                        }
                        holder.borderContainerText.setText(statusTitle);
                        // Read statuses 0, 1 and 101 get the cyan text color. Status 102 gets
                        // gray3, and 104 swaps the avatar for the cancelled logo while keeping the
                        // text color.
                        int readStatus = logItem.getReadStatus();
                        if (readStatus == 0 || readStatus == 1 || readStatus == 101) {
                            holder.borderContainerText.setTextColor(getResources().getColor(R.color.text_color_cyan_dark_blue));
                        } else if (readStatus == 102) {
                            holder.borderContainerText.setTextColor(getResources().getColor(R.color.gray3));
                        } else if (readStatus == 104) {
                            holder.logTypeIcon.setImageResource(R.drawable.v2wallet_qr_logo_cancelled);
                        }
                    }
                    break;
                }
                case "warning_received": {
                    WarningMsg warningMsg = WarningMsg.getWarningMsgFromJson(holder.plainText);
                    holder.borderContainerText.setText(warningMsg.getWarnigString(context, false, warningMsg.getTimestampString()));
                    break;
                }
                case "request_store_secure_file_send": {
                    String filename = "";
                    if (WalletUtils.getFileTypeFromPath(logItem.getFilePath()) != 2) {
                        filename = logItem.getFileName();
                        holder.logTypeIcon.setBackground(null);
                        holder.logTypeIcon.setImageDrawable(getResources().getDrawable(R.drawable.ixf_logo_small_gray));
                    }
                    // The sent side uses white text for every state, unlike the gray and cyan used
                    // for received rows.
                    if (logItem.getReadStatus() == 111) {
                        holder.borderContainerText.setText(this.context.getString(R.string.history_request_store_secure_file_wait_for_receiver_approve, filename));
                        holder.borderContainerText.setTextColor(getResources().getColor(R.color.white));
                        holder.storeIcon.setImageResource(R.drawable.secure_file_2fa_download_blue);
                    }
                    if (logItem.getReadStatus() == 112) {
                        holder.borderContainerText.setText(this.context.getString(R.string.history_message_store_secure_file_receiver_approve, filename));
                        holder.borderContainerText.setTextColor(getResources().getColor(R.color.white));
                        holder.storeIcon.setImageResource(R.drawable.secure_file_2fa_download_white);
                    }
                    if (logItem.getReadStatus() == 114) {
                        holder.borderContainerText.setText(this.context.getString(R.string.history_file_request_save_received_expired));
                        holder.borderContainerText.setTextColor(getResources().getColor(R.color.white));
                        holder.storeIcon.setImageResource(R.drawable.secure_file_2fa_download_warrning);
                    }
                    // As in the received case, this runs last and overrides the text chosen for
                    // read statuses 111, 112 and 114.
                    if (logItem.getCreditTransferIdIsMessageIdLogItem(logItem, logItems) == null) {
                        holder.borderContainerText.setTextColor(getResources().getColor(R.color.white));
                        holder.borderContainerText.setText(this.context.getString(R.string.history_file_request_save_received_expired));
                        holder.logTypeIcon.setBackground(null);
                        holder.logTypeIcon.setImageDrawable(getResources().getDrawable(R.drawable.ixf_logo_small_gray));
                    }
                    holder.footerView.setVisibility(View.VISIBLE);
                    break;
                }
                case "credits received": {
                    CreditTransferItem creditTransferItem = new CreditTransferItem(holder.plainText);
                    if (TextUtils.isEmpty(logItem.getCreditTransferId())) {
                        logItem.setCreditTransferId(creditTransferItem.id);
                        RubyLogManager.getInstance(HistoryActivity.this).updateLogItem(logItem, null);
                    }
                    if (creditTransferItem.status == 2) {
                        holder.logTypeIcon.setImageDrawable(getDrawable(R.drawable.tether_2));
                        String statusTitle = this.context.getString(R.string.history_transfer_credits_sent_receiver_accept, contactShortcut.getUsername());
                        // The same text swap as the sent case. This string takes only the
                        // username, so no amount is shown for status 2 received credits.
                        if ("X Point".equalsIgnoreCase(creditTransferItem.coin_name)) {
                            statusTitle = statusTitle.replace("USDT", getString(R.string.xcoin_name));
                            holder.logTypeIcon.setImageResource(R.drawable.xcoin_logo);
                        }
                        holder.borderContainerText.setText(statusTitle);
                    } else if (creditTransferItem.status == 1) {
                        holder.logTypeIcon.setImageDrawable(getDrawable(R.drawable.tether_1));
                        // The argument order differs from the sent case: the formatted amount
                        // comes first, then the username.
                        String statusTitle = this.context.getString(R.string.history_transfer_credits_sent_wait_for_receiver_approve, WalletUtils.formatAmount(creditTransferItem.coin_name, creditTransferItem.credit), contactShortcut.getUsername());
                        if ("X Point".equalsIgnoreCase(creditTransferItem.coin_name)) {
                            statusTitle = statusTitle.replace("USDT", getString(R.string.xcoin_name));
                            holder.logTypeIcon.setImageResource(R.drawable.xcoin_logo_green);
                        }
                        holder.borderContainerText.setText(statusTitle);
                        // Only status 104 changes a pending received credit row. Other read
                        // statuses keep the tether or X coin logo.
                        if (logItem.getReadStatus() == 104) {
                            holder.logTypeIcon.setImageResource(R.drawable.v2wallet_qr_logo_cancelled);
                        }
                    }
                    break;
                }
                case "r2 swap nft sent": {
                    // This payload format is shared with the X3 share rows. Sent rows render
                    // source, and received rows render dest.
                    R2SwapNFTTransferItem r2SwapNFTTransferItem = new Gson().fromJson(holder.plainText, R2SwapNFTTransferItem.class);
                    DebugLog.logDebugIfEnabled(TAG, "send r2SwapNFTTransferItem = " + new Gson().toJson(r2SwapNFTTransferItem));
                    holder.logStatusIcon.setVisibility(View.INVISIBLE);
                    if (r2SwapNFTTransferItem.status == 2) {
                        holder.logStatusIcon.setVisibility(View.VISIBLE);
                        if (r2SwapNFTTransferItem.source != null) {
                            holder.borderContainer.setBackground(getDrawable(R.drawable.button_enabled_casper_yellow));
                            holder.logTypeIcon.setImageDrawable(getDrawable(R.drawable.s2));
                            holder.premiumTypeText.setText(getString(R.string.label_text_r2_swap));
                            holder.premiumTypeText.setBackground(null);

                            if (!TextUtils.isEmpty(r2SwapNFTTransferItem.source.r2premiumSubType)) {
                                String swapTicketName = "";
                                String swapTicketCoount = "";
                                if ("month".equalsIgnoreCase(r2SwapNFTTransferItem.source.r2premiumSubType)) {
                                    swapTicketName = getString(R.string.label_text_r2_swap_selected_ticket);
                                    swapTicketCoount = getString(R.string.cell_text_d2_box_r2_premium_transfer_ticket_mount_counts, r2SwapNFTTransferItem.source.counts);
                                }
                                if ("week".equalsIgnoreCase(r2SwapNFTTransferItem.source.r2premiumSubType)) {
                                    swapTicketName = getString(R.string.label_text_r2_swap_selected_ticket);
                                    swapTicketCoount = getString(R.string.cell_text_d2_box_r2_premium_transfer_voucher_week_counts, r2SwapNFTTransferItem.source.counts);
                                }
                                if (!TextUtils.isEmpty(r2SwapNFTTransferItem.source.rr2Uid)) {
                                    swapTicketName = r2SwapNFTTransferItem.source.name;
                                    swapTicketCoount = "x " + String.valueOf(r2SwapNFTTransferItem.source.counts);
                                }

                                // This runs after the rr2Uid override, so an X3-tagged item is
                                // always titled "X3 Service". It still keeps whichever count text
                                // was built above, e.g. "X3 Service x 3". tag_x3 must be non-null
                                // whenever source or dest is present, because equalsIgnoreCase is
                                // called on it directly.
                                if (r2SwapNFTTransferItem.source != null && r2SwapNFTTransferItem.source.tag_x3.equalsIgnoreCase("true")) {
                                    swapTicketName = "X3 Service";
                                }

                                // A dest tagged X3 also renames the row, even though every count
                                // shown here comes from source.
                                if (r2SwapNFTTransferItem.dest != null && r2SwapNFTTransferItem.dest.tag_x3.equalsIgnoreCase("true")) {
                                    swapTicketName = "X3 Service";
                                }

                                holder.borderContainerText.setText(swapTicketName + " " + swapTicketCoount);
                            } else if (!TextUtils.isEmpty(r2SwapNFTTransferItem.source.rr2Uid)) {
                                String swapTicketName = r2SwapNFTTransferItem.source.name;
                                String swapTicketCoount = "x " + String.valueOf(r2SwapNFTTransferItem.source.counts);
                                holder.borderContainerText.setText(swapTicketName + " " + swapTicketCoount);
                            } else {
                                SwapV2Detail source = r2SwapNFTTransferItem.source;
                                holder.borderContainerText.setText(WalletUtils.formatAmount(source.layer2, WalletUtils.getBalanceValue(source.swapPrice)) + " " + WalletUtils.getCurrencyUnit(r2SwapNFTTransferItem.source.layer2));
                            }
                        } else if (!TextUtils.isEmpty(r2SwapNFTTransferItem.r2PremiumCategory)) {
                            holder.borderContainer.setBackground(getDrawable(R.drawable.button_enabled_casper_yellow));
                            holder.logTypeIcon.setImageDrawable(getDrawable(R.drawable.s2));
                            holder.premiumTypeText.setText(getString(R.string.label_text_r2_swap));
                            holder.premiumTypeText.setBackground(null);
                            holder.borderContainerText.setText(WalletUtils.formatAmount(r2SwapNFTTransferItem.coin_name, r2SwapNFTTransferItem.r2PremiumCounts) + " " + WalletUtils.getCurrencyUnit(r2SwapNFTTransferItem.coin_name));
                        }
                    } else if (r2SwapNFTTransferItem.status == 1) {
                        if (r2SwapNFTTransferItem.source != null) {
                            holder.premiumTypeText.setText(getString(R.string.label_text_r2_swap));
                            holder.premiumTypeText.setBackground(getDrawable(R.drawable.square_black));

                            if (!TextUtils.isEmpty(r2SwapNFTTransferItem.source.r2premiumSubType)) {
                                String swapTicketName = "";
                                String swapTicketCoount = "";
                                if ("month".equalsIgnoreCase(r2SwapNFTTransferItem.source.r2premiumSubType)) {
                                    swapTicketName = getString(R.string.label_text_r2_swap_selected_ticket);
                                    swapTicketCoount = getString(R.string.cell_text_d2_box_r2_premium_transfer_ticket_mount_counts, r2SwapNFTTransferItem.source.counts);
                                }
                                if ("week".equalsIgnoreCase(r2SwapNFTTransferItem.source.r2premiumSubType)) {
                                    swapTicketName = getString(R.string.label_text_r2_swap_selected_ticket);
                                    swapTicketCoount = getString(R.string.cell_text_d2_box_r2_premium_transfer_voucher_week_counts, r2SwapNFTTransferItem.source.counts);
                                }
                                if (!TextUtils.isEmpty(r2SwapNFTTransferItem.source.rr2Uid)) {
                                    swapTicketName = r2SwapNFTTransferItem.source.name;
                                    swapTicketCoount = "x " + String.valueOf(r2SwapNFTTransferItem.source.counts);
                                }
                                if (r2SwapNFTTransferItem.source != null && r2SwapNFTTransferItem.source.tag_x3.equalsIgnoreCase("true")) {
                                    swapTicketName = "X3 Service";
                                }

                                if (r2SwapNFTTransferItem.dest != null && r2SwapNFTTransferItem.dest.tag_x3.equalsIgnoreCase("true")) {
                                    swapTicketName = "X3 Service";
                                }

                                holder.borderContainerText.setText(swapTicketName + " " + swapTicketCoount);
                            } else if (!TextUtils.isEmpty(r2SwapNFTTransferItem.source.rr2Uid)) {
                                String swapTicketName = r2SwapNFTTransferItem.source.name;
                                String swapTicketCoount = "x " + String.valueOf(r2SwapNFTTransferItem.source.counts);
                                holder.borderContainerText.setText(swapTicketName + " " + swapTicketCoount);
                            } else {
                                SwapV2Detail source = r2SwapNFTTransferItem.source;
                                holder.borderContainerText.setText(WalletUtils.formatAmount(source.layer2, WalletUtils.getBalanceValue(source.swapPrice)) + " " + WalletUtils.getCurrencyUnit(r2SwapNFTTransferItem.source.layer2));
                            }
                            holder.logTypeIcon.setImageDrawable(getDrawable(R.drawable.s1));
                        } else if (!TextUtils.isEmpty(r2SwapNFTTransferItem.r2PremiumCategory)) {
                            holder.premiumTypeText.setText(getString(R.string.label_text_r2_swap));
                            holder.premiumTypeText.setBackground(getDrawable(R.drawable.square_black));
                            holder.borderContainerText.setText(WalletUtils.formatAmount(r2SwapNFTTransferItem.coin_name, r2SwapNFTTransferItem.r2PremiumCounts) + " " + WalletUtils.getCurrencyUnit(r2SwapNFTTransferItem.coin_name));
                            holder.logTypeIcon.setImageDrawable(getDrawable(R.drawable.s1));
                        }
                        int readStatus = logItem.getReadStatus();
                        if (readStatus == 102 || readStatus == 104) {
                            holder.borderContainerText.setTextColor(getResources().getColor(R.color.gray1_5));
                            holder.premiumTypeText.setTextColor(getResources().getColor(R.color.gray1_5));
                            holder.premiumTypeText.setBackground(null);
                        }
                    }
                    break;
                }
                case "x3 share received": {
                    R2SwapNFTTransferItem r2SwapNFTTransferItem = new Gson().fromJson(holder.plainText, R2SwapNFTTransferItem.class);
                    DebugLog.logDebugIfEnabled(TAG, "LOG_SUB_TYPE_X3_SHARE_TRANSFER_REQUEST_RECEIVED = " + new Gson().toJson(r2SwapNFTTransferItem));
                    // Received rows render dest rather than source.
                    if (r2SwapNFTTransferItem.status == 2) {
                        // p_1 stays as the avatar only when neither dest nor a premium category is
                        // present. Both branches below replace it with s3.
                        holder.logTypeIcon.setImageDrawable(getDrawable(R.drawable.p_1));

                        if (r2SwapNFTTransferItem.dest != null) {
                            holder.logTypeIcon.setImageDrawable(getDrawable(R.drawable.s3));
                            holder.borderContainer.setBackground(getDrawable(R.drawable.ticket_receiver));
                            holder.premiumTypeText.setText(getString(R.string.label_text_r2_swap));
                            holder.premiumTypeText.setBackground(null);

                            if (!TextUtils.isEmpty(r2SwapNFTTransferItem.dest.r2premiumSubType)) {
                                String swapTicketName = "";
                                String swapTicketCoount = "";
                                if ("month".equalsIgnoreCase(r2SwapNFTTransferItem.dest.r2premiumSubType)) {
                                    swapTicketName = getString(R.string.label_text_r2_swap_selected_ticket);
                                    swapTicketCoount = getString(R.string.cell_text_d2_box_r2_premium_transfer_ticket_mount_counts, r2SwapNFTTransferItem.dest.counts);
                                }
                                if ("week".equalsIgnoreCase(r2SwapNFTTransferItem.dest.r2premiumSubType)) {
                                    swapTicketName = getString(R.string.label_text_r2_swap_selected_ticket);
                                    swapTicketCoount = getString(R.string.cell_text_d2_box_r2_premium_transfer_voucher_week_counts, r2SwapNFTTransferItem.dest.counts);
                                }
                                if (!TextUtils.isEmpty(r2SwapNFTTransferItem.dest.rr2Uid)) {
                                    swapTicketName = r2SwapNFTTransferItem.dest.name;
                                    swapTicketCoount = "x " + String.valueOf(r2SwapNFTTransferItem.dest.counts);
                                }

                                holder.borderContainerText.setText(swapTicketName + " " + swapTicketCoount);
                            } else if (!TextUtils.isEmpty(r2SwapNFTTransferItem.dest.rr2Uid)) {
                                String swapTicketName = r2SwapNFTTransferItem.dest.name;
                                String swapTicketCoount = "x " + String.valueOf(r2SwapNFTTransferItem.dest.counts);
                                holder.borderContainerText.setText(swapTicketName + " " + swapTicketCoount);
                            } else {
                                SwapV2Detail dest = r2SwapNFTTransferItem.dest;
                                holder.borderContainerText.setText(WalletUtils.formatAmount(dest.layer2, WalletUtils.getBalanceValue(dest.swapPrice)) + " " + WalletUtils.getCurrencyUnit(r2SwapNFTTransferItem.dest.layer2));
                            }

                            // This grays the s3 drawable set at the start of this branch.
                            WalletUtils.setGrayscaleFilter(holder.logTypeIcon.getDrawable());
                        } else if (!TextUtils.isEmpty(r2SwapNFTTransferItem.r2PremiumCategory)) {
                            holder.logTypeIcon.setImageDrawable(getDrawable(R.drawable.s3));
                            holder.borderContainer.setBackground(getDrawable(R.drawable.ticket_receiver));
                            holder.premiumTypeText.setText(getString(R.string.label_text_r2_swap));
                            holder.premiumTypeText.setBackground(null);

                            holder.borderContainerText.setText(WalletUtils.formatAmount(r2SwapNFTTransferItem.coin_name, r2SwapNFTTransferItem.r2PremiumCounts) + " " + WalletUtils.getCurrencyUnit(r2SwapNFTTransferItem.coin_name));
                            WalletUtils.setGrayscaleFilter(holder.logTypeIcon.getDrawable());
                        }

                        holder.borderContainerText.setTextColor(getResources().getColor(R.color.white));
                        holder.premiumTypeText.setTextColor(getResources().getColor(R.color.white));
                        holder.logStatusIcon.setVisibility(View.VISIBLE);
                    } else if (r2SwapNFTTransferItem.status == 1) {
                        holder.logStatusIcon.setVisibility(View.INVISIBLE);

                        // s1 is the default avatar for every status 1 received row. The read
                        // status 102 branch below may set it again or gray it.
                        holder.logTypeIcon.setImageDrawable(getDrawable(R.drawable.s1));
                        if (r2SwapNFTTransferItem.dest != null) {
                            // Pending received rows use the ticket_sneder button background.
                            // Completed ones use ticket_receiver.
                            holder.borderContainer.setBackground(getDrawable(R.drawable.ticket_sneder));
                            holder.premiumTypeText.setText(getString(R.string.label_text_r2_swap));
                            holder.premiumTypeText.setBackground(getDrawable(R.drawable.square_yellow_small));

                            if (!TextUtils.isEmpty(r2SwapNFTTransferItem.dest.r2premiumSubType)) {
                                String swapTicketName = "";
                                String swapTicketCoount = "";
                                if ("month".equalsIgnoreCase(r2SwapNFTTransferItem.dest.r2premiumSubType)) {
                                    swapTicketName = getString(R.string.label_text_r2_swap_selected_ticket);
                                    swapTicketCoount = getString(R.string.cell_text_d2_box_r2_premium_transfer_ticket_mount_counts, r2SwapNFTTransferItem.dest.counts);
                                }
                                if ("week".equalsIgnoreCase(r2SwapNFTTransferItem.dest.r2premiumSubType)) {
                                    swapTicketName = getString(R.string.label_text_r2_swap_selected_ticket);
                                    swapTicketCoount = getString(R.string.cell_text_d2_box_r2_premium_transfer_voucher_week_counts, r2SwapNFTTransferItem.dest.counts);
                                }
                                if (!TextUtils.isEmpty(r2SwapNFTTransferItem.dest.rr2Uid)) {
                                    swapTicketName = r2SwapNFTTransferItem.dest.name;
                                    swapTicketCoount = "x " + String.valueOf(r2SwapNFTTransferItem.dest.counts);
                                }

                                holder.borderContainerText.setText(swapTicketName + " " + swapTicketCoount);
                            } else if (!TextUtils.isEmpty(r2SwapNFTTransferItem.dest.rr2Uid)) {
                                String swapTicketName = r2SwapNFTTransferItem.dest.name;
                                String swapTicketCoount = "x " + String.valueOf(r2SwapNFTTransferItem.dest.counts);
                                holder.borderContainerText.setText(swapTicketName + " " + swapTicketCoount);
                            } else {
                                SwapV2Detail dest = r2SwapNFTTransferItem.dest;
                                holder.borderContainerText.setText(WalletUtils.formatAmount(dest.layer2, WalletUtils.getBalanceValue(dest.swapPrice)) + " " + WalletUtils.getCurrencyUnit(r2SwapNFTTransferItem.dest.layer2));
                            }
                        } else if (!TextUtils.isEmpty(r2SwapNFTTransferItem.r2PremiumCategory)) {
                            holder.borderContainer.setBackground(getDrawable(R.drawable.ticket_sneder));
                            holder.premiumTypeText.setText(getString(R.string.label_text_r2_swap));
                            holder.premiumTypeText.setBackground(getDrawable(R.drawable.square_yellow_small));

                            holder.borderContainerText.setText(WalletUtils.formatAmount(r2SwapNFTTransferItem.coin_name, r2SwapNFTTransferItem.r2PremiumCounts) + " " + WalletUtils.getCurrencyUnit(r2SwapNFTTransferItem.coin_name));
                        }

                        // Read statuses 0, 1 and 101 and status 102 all use white text. Status 102
                        // also restores the black title background, while 104 clears it and grays
                        // the text.
                        int readStatus = logItem.getReadStatus();
                        if (readStatus == 0 || readStatus == 1 || readStatus == 101) {
                            holder.premiumTypeText.setTextColor(getResources().getColor(R.color.white));
                            holder.borderContainerText.setTextColor(getResources().getColor(R.color.white));
                        } else if (readStatus == 102) {
                            // With a category, the current drawable is grayed in place. Otherwise
                            // s1 is set again, which drops any filter left on the view's previous
                            // drawable.
                            if (!TextUtils.isEmpty(r2SwapNFTTransferItem.r2PremiumCategory)) {
                                WalletUtils.setGrayscaleFilter(holder.logTypeIcon.getDrawable());
                            } else {
                                holder.logTypeIcon.setImageDrawable(getDrawable(R.drawable.s1));
                            }
                            holder.premiumTypeText.setBackground(getDrawable(R.drawable.square_black));
                            holder.premiumTypeText.setTextColor(getResources().getColor(R.color.white));
                            holder.borderContainerText.setTextColor(getResources().getColor(R.color.white));
                        } else if (readStatus == 104) {
                            holder.borderContainerText.setTextColor(getResources().getColor(R.color.gray1_5));
                            holder.premiumTypeText.setTextColor(getResources().getColor(R.color.gray1_5));
                            holder.premiumTypeText.setBackground(null);
                        }
                    }
                    break;
                }
                case "r2 swap nft received": {
                    R2SwapNFTTransferItem r2SwapNFTTransferItem = new Gson().fromJson(holder.plainText, R2SwapNFTTransferItem.class);
                    DebugLog.logDebugIfEnabled(TAG, "received r2SwapNFTTransferItem = " + new Gson().toJson(r2SwapNFTTransferItem));
                    if (r2SwapNFTTransferItem.status == 2) {
                        holder.logTypeIcon.setImageDrawable(getDrawable(R.drawable.p_1));

                        if (r2SwapNFTTransferItem.dest != null) {
                            holder.logTypeIcon.setImageDrawable(getDrawable(R.drawable.s3));
                            holder.borderContainer.setBackground(getDrawable(R.drawable.ticket_receiver));
                            holder.premiumTypeText.setText(getString(R.string.label_text_r2_swap));
                            holder.premiumTypeText.setBackground(null);

                            if (!TextUtils.isEmpty(r2SwapNFTTransferItem.dest.r2premiumSubType)) {
                                String swapTicketName = "";
                                String swapTicketCoount = "";
                                if ("month".equalsIgnoreCase(r2SwapNFTTransferItem.dest.r2premiumSubType)) {
                                    swapTicketName = getString(R.string.label_text_r2_swap_selected_ticket);
                                    swapTicketCoount = getString(R.string.cell_text_d2_box_r2_premium_transfer_ticket_mount_counts, r2SwapNFTTransferItem.dest.counts);
                                }
                                if ("week".equalsIgnoreCase(r2SwapNFTTransferItem.dest.r2premiumSubType)) {
                                    swapTicketName = getString(R.string.label_text_r2_swap_selected_ticket);
                                    swapTicketCoount = getString(R.string.cell_text_d2_box_r2_premium_transfer_voucher_week_counts, r2SwapNFTTransferItem.dest.counts);
                                }
                                if (!TextUtils.isEmpty(r2SwapNFTTransferItem.dest.rr2Uid)) {
                                    swapTicketName = r2SwapNFTTransferItem.dest.name;
                                    swapTicketCoount = "x " + String.valueOf(r2SwapNFTTransferItem.dest.counts);
                                }

                                // Both sides are checked, so either tag renames the row. The count
                                // text still comes from dest.
                                if (r2SwapNFTTransferItem.source != null && r2SwapNFTTransferItem.source.tag_x3.equalsIgnoreCase("true")) {
                                    swapTicketName = "X3 Service";
                                }

                                if (r2SwapNFTTransferItem.dest != null && r2SwapNFTTransferItem.dest.tag_x3.equalsIgnoreCase("true")) {
                                    swapTicketName = "X3 Service";
                                }

                                holder.borderContainerText.setText(swapTicketName + " " + swapTicketCoount);
                            } else if (!TextUtils.isEmpty(r2SwapNFTTransferItem.dest.rr2Uid)) {
                                String swapTicketName = r2SwapNFTTransferItem.dest.name;
                                String swapTicketCoount = "x " + String.valueOf(r2SwapNFTTransferItem.dest.counts);
                                holder.borderContainerText.setText(swapTicketName + " " + swapTicketCoount);
                            } else {
                                SwapV2Detail dest = r2SwapNFTTransferItem.dest;
                                holder.borderContainerText.setText(WalletUtils.formatAmount(dest.layer2, WalletUtils.getBalanceValue(dest.swapPrice)) + " " + WalletUtils.getCurrencyUnit(r2SwapNFTTransferItem.dest.layer2));
                            }

                            WalletUtils.setGrayscaleFilter(holder.logTypeIcon.getDrawable());
                        } else if (!TextUtils.isEmpty(r2SwapNFTTransferItem.r2PremiumCategory)) {
                            holder.logTypeIcon.setImageDrawable(getDrawable(R.drawable.s3));
                            holder.borderContainer.setBackground(getDrawable(R.drawable.ticket_receiver));
                            holder.premiumTypeText.setText(getString(R.string.label_text_r2_swap));
                            holder.premiumTypeText.setBackground(null);

                            holder.borderContainerText.setText(WalletUtils.formatAmount(r2SwapNFTTransferItem.coin_name, r2SwapNFTTransferItem.r2PremiumCounts) + " " + WalletUtils.getCurrencyUnit(r2SwapNFTTransferItem.coin_name));
                            WalletUtils.setGrayscaleFilter(holder.logTypeIcon.getDrawable());
                        }

                        holder.borderContainerText.setTextColor(getResources().getColor(R.color.white));
                        holder.premiumTypeText.setTextColor(getResources().getColor(R.color.white));
                        holder.logStatusIcon.setVisibility(View.VISIBLE);
                    } else if (r2SwapNFTTransferItem.status == 1) {
                        holder.logStatusIcon.setVisibility(View.INVISIBLE);

                        holder.logTypeIcon.setImageDrawable(getDrawable(R.drawable.s1));
                        if (r2SwapNFTTransferItem.dest != null) {
                            holder.borderContainer.setBackground(getDrawable(R.drawable.ticket_sneder));
                            holder.premiumTypeText.setText(getString(R.string.label_text_r2_swap));
                            holder.premiumTypeText.setBackground(getDrawable(R.drawable.square_yellow_small));

                            if (!TextUtils.isEmpty(r2SwapNFTTransferItem.dest.r2premiumSubType)) {
                                String swapTicketName = "";
                                String swapTicketCoount = "";
                                if ("month".equalsIgnoreCase(r2SwapNFTTransferItem.dest.r2premiumSubType)) {
                                    swapTicketName = getString(R.string.label_text_r2_swap_selected_ticket);
                                    swapTicketCoount = getString(R.string.cell_text_d2_box_r2_premium_transfer_ticket_mount_counts, r2SwapNFTTransferItem.dest.counts);
                                }
                                if ("week".equalsIgnoreCase(r2SwapNFTTransferItem.dest.r2premiumSubType)) {
                                    swapTicketName = getString(R.string.label_text_r2_swap_selected_ticket);
                                    swapTicketCoount = getString(R.string.cell_text_d2_box_r2_premium_transfer_voucher_week_counts, r2SwapNFTTransferItem.dest.counts);
                                }
                                if (!TextUtils.isEmpty(r2SwapNFTTransferItem.dest.rr2Uid)) {
                                    swapTicketName = r2SwapNFTTransferItem.dest.name;
                                    swapTicketCoount = "x " + String.valueOf(r2SwapNFTTransferItem.dest.counts);
                                }

                                if (r2SwapNFTTransferItem.source != null && r2SwapNFTTransferItem.source.tag_x3.equalsIgnoreCase("true")) {
                                    swapTicketName = "X3 Service";
                                }

                                if (r2SwapNFTTransferItem.dest != null && r2SwapNFTTransferItem.dest.tag_x3.equalsIgnoreCase("true")) {
                                    swapTicketName = "X3 Service";
                                }

                                holder.borderContainerText.setText(swapTicketName + " " + swapTicketCoount);
                            } else if (!TextUtils.isEmpty(r2SwapNFTTransferItem.dest.rr2Uid)) {
                                String swapTicketName = r2SwapNFTTransferItem.dest.name;
                                String swapTicketCoount = "x " + String.valueOf(r2SwapNFTTransferItem.dest.counts);
                                holder.borderContainerText.setText(swapTicketName + " " + swapTicketCoount);
                            } else {
                                SwapV2Detail dest = r2SwapNFTTransferItem.dest;
                                holder.borderContainerText.setText(WalletUtils.formatAmount(dest.layer2, WalletUtils.getBalanceValue(dest.swapPrice)) + " " + WalletUtils.getCurrencyUnit(r2SwapNFTTransferItem.dest.layer2));
                            }
                        } else if (!TextUtils.isEmpty(r2SwapNFTTransferItem.r2PremiumCategory)) {
                            holder.borderContainer.setBackground(getDrawable(R.drawable.ticket_sneder));
                            holder.premiumTypeText.setText(getString(R.string.label_text_r2_swap));
                            holder.premiumTypeText.setBackground(getDrawable(R.drawable.square_yellow_small));

                            holder.borderContainerText.setText(WalletUtils.formatAmount(r2SwapNFTTransferItem.coin_name, r2SwapNFTTransferItem.r2PremiumCounts) + " " + WalletUtils.getCurrencyUnit(r2SwapNFTTransferItem.coin_name));
                        }

                        // This follows the same read-status styling as the X3 share received rows.
                        int readStatus = logItem.getReadStatus();
                        if (readStatus == 0 || readStatus == 1 || readStatus == 101) {
                            holder.premiumTypeText.setTextColor(getResources().getColor(R.color.white));
                            holder.borderContainerText.setTextColor(getResources().getColor(R.color.white));
                        } else if (readStatus == 102) {
                            if (!TextUtils.isEmpty(r2SwapNFTTransferItem.r2PremiumCategory)) {
                                WalletUtils.setGrayscaleFilter(holder.logTypeIcon.getDrawable());
                            } else {
                                holder.logTypeIcon.setImageDrawable(getDrawable(R.drawable.s1));
                            }
                            holder.premiumTypeText.setBackground(getDrawable(R.drawable.square_black));
                            holder.premiumTypeText.setTextColor(getResources().getColor(R.color.white));
                            holder.borderContainerText.setTextColor(getResources().getColor(R.color.white));
                        } else if (readStatus == 104) {
                            holder.borderContainerText.setTextColor(getResources().getColor(R.color.gray1_5));
                            holder.premiumTypeText.setTextColor(getResources().getColor(R.color.gray1_5));
                            holder.premiumTypeText.setBackground(null);
                        }
                    }
                    break;
                }
                // This subtype only recolors the detail text, and only for read status 102.
                // Everything else on the row is left as the holder had it.
                case "r9 supporter credit transfer request received":
                    DebugLog.logDebugIfEnabled(TAG, "setUI(), LOG_SUB_TYPE_R9_SUPPORTER_CREDIT_TRANSFER_REQUEST_RECEIVED");
                    if (logItem.getReadStatus() == 102) {
                        holder.borderContainerText.setTextColor(getResources().getColor(R.color.gray3));
                    }
                    break;
                // Any other subtype leaves the holder unchanged.
                default:
                    break;
            }
        }
        @Override
        public int getCount() {
            // Position 0 is taken by the header/empty view.
            return logItems.size() + 1;
        }

        /**
         * Maps each row to a view type. The adapter contract needs every non-negative result below
         * getViewTypeCount(), so with values reaching 35 that count must be at least 36, and any
         * new type must stay within it.
         */
        @Override
        public int getItemViewType(int position) {
            // Header row: mode 1 selects the header type, any other mode the divider.
            if (position == 0) {
                if (mode == 1) {
                    return ITEM_VIEW_TYPE_HEADER;
                }
                return ITEM_VIEW_TYPE_DIVIDER;
            }
            final LogItem item = getItem(position);
            String subtype = item.getSubtype();
            // A String switch throws NullPointerException if getSubtype() returns null. It also
            // matches case-sensitively, unlike the reply checks below.
            switch (subtype) {
                case "text_sent":
                    // A null or empty reply id means a plain message. Otherwise the replied item
                    // is looked up in logItems.
                    if (TextUtils.isEmpty(item.getReplidMessageId())) {
                        return ITEM_VIEW_TYPE_SEND_TEXT;
                    } else {
                        LogItem repliedLogItem = item.getRepliedMessageIdLogItem(logItems);
                        // A reply whose target is not found in logItems gets the generic reply
                        // type.
                        if (repliedLogItem != null && (
                                repliedLogItem.getSubtype().equalsIgnoreCase("file send") ||
                                        repliedLogItem.getSubtype().equalsIgnoreCase("file received"))) {
                            return ITEM_VIEW_TYPE_SEND_MEDIA_REPLY;
                        } else {
                            return ITEM_VIEW_TYPE_SEND_TEXT_REPLY;
                        }
                    }
                case "call in":
                    return ITEM_VIEW_TYPE_CALL_IN;
                case "text_received":
                    if (TextUtils.isEmpty(item.getReplidMessageId())) {
                        return ITEM_VIEW_TYPE_RECEIVE_TEXT;
                    } else {
                        LogItem repliedLogItem = item.getRepliedMessageIdLogItem(logItems);
                        if (repliedLogItem != null && (
                                repliedLogItem.getSubtype().equalsIgnoreCase("file send") ||
                                        repliedLogItem.getSubtype().equalsIgnoreCase("file received"))) {
                            return ITEM_VIEW_TYPE_RECEIVE_MEDIA_REPLY;
                        } else {
                            return ITEM_VIEW_TYPE_RECEIVE_TEXT_REPLY;
                        }
                    }
                case "call out":
                    return ITEM_VIEW_TYPE_CALL_OUT;
                case "file sent":
                case "file send": {
                    // Only file types 2 and 4 have their own layouts. Every other value, including
                    // unrecognised ones, uses the generic file row.
                    int fileType = WalletUtils.getFileTypeFromPath(item.getFilePath());
                    if (fileType == 2) {
                        return ITEM_VIEW_TYPE_SEND_MEDIA;
                    }
                    if (fileType == 4) {
                        return ITEM_VIEW_TYPE_SEND_VOICE;
                    }
                    return ITEM_VIEW_TYPE_SEND_FILE;
                }
                case "file received":
                case "file receiving": {
                    int fileType = WalletUtils.getFileTypeFromPath(item.getFilePath());
                    if (fileType == 2) {
                        return ITEM_VIEW_TYPE_RECEIVE_MEDIA;
                    }
                    if (fileType == 4) {
                        return ITEM_VIEW_TYPE_RECEIVE_VOICE;
                    }
                    return ITEM_VIEW_TYPE_RECEIVE_FILE;
                }
                case "warning_sent":
                    return ITEM_VIEW_TYPE_SEND_NOTICE_TEXT;
                case "warning_received":
                    return ITEM_VIEW_TYPE_RECEIVE_NOTICE_TEXT;
                case "contact_sent":
                    return ITEM_VIEW_TYPE_SEND_CONTACT;
                case "contact_received":
                    return ITEM_VIEW_TYPE_RECEIVE_CONTACT;
                // Sent credits take the receive-credit row, and received credits the send-credit row.
                case "credits sent":
                    return ITEM_VIEW_TYPE_RECEIVE_CREDIT;
                case "credits received":
                    return ITEM_VIEW_TYPE_SEND_CREDIT;
                case "received_ack_sent":
                    return ITEM_VIEW_TYPE_HAVE_READ_ACK;
                case "request_store_secure_file_send":
                    return ITEM_VIEW_TYPE_SEND_STORE_SECURE_REQUEST;
                case "request_store_secure_file_received":
                    return ITEM_VIEW_TYPE_RECEIVED_STORE_SECURE_REQUEST;
                case "decrypted text sent":
                    return ITEM_VIEW_TYPE_SEND_DECRYPT_SECRET_MESSAGE;
                case "decrypted text received":
                    return ITEM_VIEW_TYPE_RECEIVE_DECRYPT_SECRET_MESSAGE;
                case "r9 supporter credit transfer request sent":
                    return ITEM_VIEW_TYPE_SEND_R9_SUPPORT_TEXT;
                case "r9 supporter credit transfer request received":
                    return ITEM_VIEW_TYPE_RECEIVE_R9_SUPPORT_TEXT;
                case "r2 box premium sent":
                    return ITEM_VIEW_TYPE_SEND_BOX_PREMIUM_TEXT;
                case "r2 box premium received":
                    return ITEM_VIEW_TYPE_RECEIVE_BOX_PREMIUM_TEXT;
                case "r2 swap nft sent":
                    return ITEM_VIEW_TYPE_SEND_BOX_NFT_SWAP_TEXT;
                case "r2 swap nft received":
                    return ITEM_VIEW_TYPE_RECEIVE_BOX_NFT_SWAP_TEXT;
                case "x3 share sent":
                    return ITEM_VIEW_TYPE_SEND_X3_SHARE_TEXT;
                case "x3 share received":
                    return ITEM_VIEW_TYPE_RECEIVE_X3_SHARE_TEXT;
                default:
                    break;
            }
            // Unknown subtypes return -1, Adapter.IGNORE_ITEM_VIEW_TYPE, so their rows are never
            // recycled.
            return Adapter.IGNORE_ITEM_VIEW_TYPE;
        }

        @Override
        public int getViewTypeCount() {
            return ITEM_VIEW_TYPE_COUNT;
        }

        @Override
        public LogItem getItem(int i) {
            // Position 0 is the header row, so positions are shifted by one against logItems:
            // position 1 is logItems[0] and position logItems.size() is the last item. Position 0,
            // and any position past the list, returns null. The binding code below treats null as
            // nothing to bind.
            if (i < 1 || i > logItems.size()) {
                return null;
            }
            return logItems.get(i - 1);
        }

        @Override
        public long getItemId(int i) {
            // The id is the position itself, so it changes whenever items are inserted above.
            return i;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View currContentView = convertView;
            boolean needCreateLogItem = true;
            final LogItem item = getItem(position);
            final int viewType = getItemViewType(position);

            LogItemViewHolder tag = null;
            // A null item, such as the header, or an item with no message id always gets a freshly
            // inflated view.
            if (currContentView != null) {
                tag = (LogItemViewHolder) currContentView.getTag();
                // a recycled view is reused only when it already shows the same message
                needCreateLogItem = tag == null || item == null || TextUtils.isEmpty(item.getMessageId()) || !tag.messageId.equalsIgnoreCase(item.getMessageId());
            }
            // Types 0 and 1 take their view from CallInMsg or CallOutMsg, built from the incoming
            // convertView. The switch below has no case for them, so when a new holder is needed
            // it is attached to that helper's view.
            if (viewType == ITEM_VIEW_TYPE_CALL_IN) {
                CallInMsg callIn = new CallInMsg(HistoryActivity.this, convertView, item, position);
                currContentView = callIn.getConvertView();
            } else if (viewType == ITEM_VIEW_TYPE_CALL_OUT) {
                CallOutMsg callOut = new CallOutMsg(HistoryActivity.this, convertView, item, position);
                currContentView = callOut.getConvertView();
            }

            if (needCreateLogItem) {
                switch (viewType) {
                    case ITEM_VIEW_TYPE_SEND_TEXT:
                        currContentView = View.inflate(this.context, R.layout.list_item_history_send_text, null);
                        break;
                    case ITEM_VIEW_TYPE_SEND_R9_SUPPORT_TEXT:
                        currContentView = View.inflate(this.context, R.layout.list_item_history_r9_support_send_text, null);
                        break;
                    case ITEM_VIEW_TYPE_SEND_MEDIA:
                        currContentView = View.inflate(this.context, R.layout.list_item_history_send_media, null);
                        break;
                    case ITEM_VIEW_TYPE_RECEIVE_TEXT:
                        currContentView = View.inflate(this.context, R.layout.list_item_history_receive_text, null);
                        break;
                    case ITEM_VIEW_TYPE_RECEIVE_R9_SUPPORT_TEXT:
                        currContentView = View.inflate(this.context, R.layout.list_item_history_r9_support_receive_text, null);
                        break;
                    case ITEM_VIEW_TYPE_RECEIVE_MEDIA:
                        currContentView = View.inflate(this.context, R.layout.list_item_history_recieve_media, null);
                        break;
                    case ITEM_VIEW_TYPE_SEND_FILE:
                        currContentView = View.inflate(this.context, R.layout.list_item_history_send_file, null);
                        break;
                    case ITEM_VIEW_TYPE_RECEIVE_FILE:
                        currContentView = View.inflate(this.context, R.layout.list_item_history_recieve_file, null);
                        break;
                    case ITEM_VIEW_TYPE_RECEIVE_VOICE:
                        currContentView = View.inflate(this.context, R.layout.list_item_history_voice_in, null);
                        break;
                    case ITEM_VIEW_TYPE_SEND_VOICE:
                        currContentView =
                                View.inflate(this.context, R.layout.list_item_history_voice_out, null);
                        break;
                    case ITEM_VIEW_TYPE_HEADER:
                        // The header layout depends on whether auto delete is enabled.
                        if (autoDeleteEnabled) {
                            currContentView = View.inflate(this.context, R.layout.list_item_history_auto_delete_header, null);
                        } else {
                            currContentView = View.inflate(this.context, R.layout.list_item_history_header, null);
                        }
                        break;
                    case ITEM_VIEW_TYPE_RECEIVE_CONTACT:
                        currContentView = View.inflate(this.context, R.layout.list_item_history_receive_contact, null);
                        break;
                    case ITEM_VIEW_TYPE_SEND_CONTACT:
                        currContentView = View.inflate(this.context, R.layout.list_item_history_send_contact, null);
                        break;
                    // Notice rows use the plain text layouts and differ only in their binding,
                    // which adds the warning icon.
                    case ITEM_VIEW_TYPE_SEND_NOTICE_TEXT:
                        currContentView = View.inflate(this.context, R.layout.list_item_history_send_text, null);
                        break;
                    case ITEM_VIEW_TYPE_RECEIVE_NOTICE_TEXT:
                        currContentView = View.inflate(this.context, R.layout.list_item_history_receive_text, null);
                        break;
                    case ITEM_VIEW_TYPE_RECEIVE_CREDIT:
                        currContentView = View.inflate(this.context, R.layout.list_item_history_receive_credit, null);
                        break;
                    case ITEM_VIEW_TYPE_SEND_CREDIT:
                        currContentView = View.inflate(this.context, R.layout.list_item_history_send_credit, null);
                        break;
                    case ITEM_VIEW_TYPE_DIVIDER:
                        // The divider returns straight away, with no view holder, tag, timestamps
                        // or click handlers.
                        return View.inflate(this.context, R.layout.list_item_history_line_divider, null);
                    case ITEM_VIEW_TYPE_HAVE_READ_ACK:
                        currContentView = View.inflate(this.context, R.layout.list_item_have_read_message_ack, null);
                        break;
                    case ITEM_VIEW_TYPE_SEND_STORE_SECURE_REQUEST:
                        currContentView = View.inflate(this.context, R.layout.list_item_history_send_store_secure_request, null);
                        break;
                    case ITEM_VIEW_TYPE_RECEIVED_STORE_SECURE_REQUEST:
                        currContentView = View.inflate(this.context, R.layout.list_item_history_recieve_store_secure_request, null);
                        break;
                    case ITEM_VIEW_TYPE_SEND_MEDIA_REPLY:
                        currContentView = View.inflate(this.context, R.layout.list_item_history_send_file_reply, null);
                        break;
                    case ITEM_VIEW_TYPE_RECEIVE_MEDIA_REPLY:
                        currContentView = View.inflate(this.context, R.layout.list_item_history_receive_file_reply, null);
                        break;
                    case ITEM_VIEW_TYPE_SEND_TEXT_REPLY:
                        currContentView = View.inflate(this.context, R.layout.list_item_history_send_text_reply, null);
                        break;
                    case ITEM_VIEW_TYPE_RECEIVE_TEXT_REPLY:
                        currContentView = View.inflate(this.context, R.layout.list_item_history_receive_text_reply, null);
                        break;
                    case ITEM_VIEW_TYPE_SEND_DECRYPT_SECRET_MESSAGE:
                        currContentView = View.inflate(this.context, R.layout.list_item_history_send_decrypt_text, null);
                        break;
                    case ITEM_VIEW_TYPE_RECEIVE_DECRYPT_SECRET_MESSAGE:
                        currContentView = View.inflate(this.context, R.layout.list_item_history_receive_decrypt_text, null);
                        break;
                    case ITEM_VIEW_TYPE_SEND_BOX_PREMIUM_TEXT:
                        currContentView = View.inflate(this.context, R.layout.list_item_history_r2_box_premium_send_text, null);
                        break;
                    case ITEM_VIEW_TYPE_SEND_BOX_NFT_SWAP_TEXT:
                        currContentView = View.inflate(this.context, R.layout.list_item_history_r2_swap_nft_send_text, null);
                        break;
                    case ITEM_VIEW_TYPE_RECEIVE_BOX_NFT_SWAP_TEXT:
                        currContentView = View.inflate(this.context, R.layout.list_item_history_r2_swap_nft_receive_text, null);
                        break;
                    case ITEM_VIEW_TYPE_RECEIVE_BOX_PREMIUM_TEXT:
                        currContentView = View.inflate(this.context, R.layout.list_item_history_r2_box_premium_receive_text, null);
                        break;
                    case ITEM_VIEW_TYPE_SEND_X3_SHARE_TEXT:
                        currContentView = View.inflate(this.context, R.layout.list_item_history_send_x3_share_text, null);
                        break;
                    case ITEM_VIEW_TYPE_RECEIVE_X3_SHARE_TEXT:
                        currContentView = View.inflate(this.context, R.layout.list_item_history_receive_x3_share_text, null);
                        break;
                }
                tag = new LogItemViewHolder();

                tag.borderContainer = (RelativeLayout) currContentView.findViewById(R.id.BorderContainer);
                tag.borderContainerText = (TextView) currContentView.findViewById(R.id.BorderContainerTextView);
                tag.logTypeIcon = (ImageView) currContentView.findViewById(R.id.logType);
                tag.downloadButton = (ImageView) currContentView.findViewById(R.id.downloadButton);
                tag.subtypeText = (TextView) currContentView.findViewById(R.id.logSubtype);
                tag.groupNameText = (TextView) currContentView.findViewById(R.id.logGroupName);
                tag.createdDateText = (TextView) currContentView.findViewById(R.id.logCreatedDate);
                tag.createdTimeText = (TextView) currContentView.findViewById(R.id.logCreatedTime);
                tag.sendProgress = (ProgressBar) currContentView.findViewById(R.id.sendProgress);
                tag.receiveProgress = (ProgressBar) currContentView.findViewById(R.id.receiveProgress);
                tag.sentFailText = (TextView) currContentView.findViewById(R.id.sentFail);
                tag.readAckIcon = (ImageView) currContentView.findViewById(R.id.read_ack);
                tag.receiveFailText = (TextView) currContentView.findViewById(R.id.receiveFail);
                tag.rootView = currContentView;
                // No real position is -1, so the first bind of a fresh holder always loads its
                // icons, thumbnails and file names instead of skipping them as already bound.
                tag.boundPosition = -1;

                tag.premiumTypeText = (TextView) currContentView.findViewById(R.id.logPremiumTypeText);
                tag.storeIcon = (ImageView) currContentView.findViewById(R.id.store);
                tag.logStatusIcon = (ImageView) currContentView.findViewById(R.id.logStatus);
                tag.footerView = currContentView.findViewById(R.id.footer);
                tag.agreeButton = currContentView.findViewById(R.id.agree_button);
                tag.cancelButton = currContentView.findViewById(R.id.cancel_button);

                tag.replied = new RepliedItemHolder();
                tag.replied.repliedBorderContainer = (RelativeLayout) currContentView.findViewById(R.id.repliedBorderContainer);
                tag.replied.replySubtypeText = (TextView) currContentView.findViewById(R.id.replylogSubtype);
                tag.replied.repliedFileTypeIcon = (ImageView) currContentView.findViewById(R.id.repliedFileType);
                tag.replied.repliedImageTypeIcon = (ImageView) currContentView.findViewById(R.id.repliedImageType);
                tag.replied.replyBorderContainer = (RelativeLayout) currContentView.findViewById(R.id.replyBorderContainer);
                tag.replied.stretchLengthText = (TextView) currContentView.findViewById(R.id.stretchLength);
                // The message id is recorded only when the item has one. The reuse check above
                // compares a recycled view's holder against the next item by this id.
                if (!(item == null || TextUtils.isEmpty(item.getMessageId()))) {
                    tag.messageId = item.getMessageId();
                }
                currContentView.setTag(tag);
            }
            // The header is inflated again on every call. It never reuses a recycled view, and its
            // layout always follows the current autoDeleteEnabled and TTL.
            if (viewType == ITEM_VIEW_TYPE_HEADER) {
                if (autoDeleteEnabled) {
                    currContentView = View.inflate(this.context, R.layout.list_item_history_auto_delete_header, null);
                } else {
                    currContentView = View.inflate(this.context, R.layout.list_item_history_header, null);
                    // The stored TTL is in seconds, and 0 leaves the layout's own text. A day or
                    // more shows whole days, so 90000 gives "1 day". Under a day it shows h:m:s,
                    // so 3725 gives "01:02:05". Under an hour it shows m:s, so 125 gives "02:05".
                    // Hours never exceed 23 here because whole days were caught first.
                    int ttl = SharedPrefManager.getInstance().loadP2PTTL(); //seconds
                    if (ttl != 0) {
                        int day = ttl / 86400;
                        String timeTextual;
                        if (day >= 1) {
                            timeTextual = String.format("%01d day", day);
                        } else {
                            int hour = ttl / 3600;
                            if (hour >= 1) {
                                int minute = (ttl / 60) % 60;
                                int second = ttl % 60;
                                timeTextual = String.format("%02d:%02d:%02d", hour, minute, second);
                            } else {
                                int minute = (ttl / 60) % 60;
                                int second = ttl % 60;
                                timeTextual = String.format("%02d:%02d", minute, second);
                            }
                        }
                        ((TextView) currContentView.findViewById(R.id.BorderContainerTextView))
                                .setText(HistoryActivity.this
                                        .getString(R.string.history_log_delete_with_time_string, timeTextual));
                    }
                }
            }
            if (!(tag == null || item == null)) {
                final LogItemViewHolder viewHolder = tag;

                viewHolder.position = position;
                DebugLog.logDebug(TAG, "tag.position = " + position);

                int fileType;
                switch (viewType) {
                    case ITEM_VIEW_TYPE_SEND_MEDIA:
                        viewHolder.playIcon = (ImageView) currContentView.findViewById(R.id.play_icon);
                        String linkFile =
                                FileUtils.createLinkFilePath(getBaseContext(), item.getFilePath(), targetId);

                        // The thumbnail is loaded only when the link file exists. Otherwise the
                        // icon is cleared and the holder is flagged, so a later bind retries.
                        if (new File(linkFile).exists()) {
                            if (!(viewHolder.logTypeIcon == null || viewHolder.boundPosition == position)) {//if position is different, then bitmap has not been loaded yet, so use mosaic first
                                viewHolder.logTypeIcon.setImageResource(R.drawable.mosaic);
                                viewHolder.logTypeIcon.setBackgroundColor(getResources().getColor(android.R.color.transparent));
                                loadImageBitmap(viewHolder.logTypeIcon, currContentView, viewHolder.playIcon, item, position, viewHolder);
                            }
                            // needsReload is set by an earlier bind that found no file. A row
                            // already bound at this same position therefore still loads its bitmap
                            // once the file exists.
                            if (!(viewHolder.logTypeIcon == null || !viewHolder.needsReload)) {
                                DebugLog.logDebug(TAG, "LOG_TYPE_SEND_MEDIA: bitmap is null");
                                loadImageBitmap(viewHolder.logTypeIcon, currContentView, viewHolder.playIcon, item, position, viewHolder);
                            }
                        } else {
                            DebugLog.logInfoFormat(TAG, "LOG_TYPE_SEND_MEDIA: linkFile. not exists() position = %d", position);
                            viewHolder.logTypeIcon.setImageBitmap(null);
                            viewHolder.needsReload = true;
                        }
                        if (!TextUtils.isEmpty(item.getGroupName())) {
                            viewHolder.borderContainer.setBackground(getResources().getDrawable(R.drawable.bubble_right_group));
                            viewHolder.groupNameText.setText(item.getGroupName());
                            viewHolder.groupNameText.setVisibility(View.VISIBLE);
                            break;
                        }
                        viewHolder.borderContainer.setBackground(getResources().getDrawable(R.drawable.bubble_right));
                        viewHolder.groupNameText.setVisibility(View.INVISIBLE);
                        break;
                    case ITEM_VIEW_TYPE_RECEIVE_MEDIA:
                        viewHolder.playIcon = (ImageView) currContentView.findViewById(R.id.play_icon);
                        fileType = WalletUtils.getFileTypeFromPath(item.getFilePath());

                        boolean isSecure;
                        // Only a received or still-receiving item of file type 2 counts as secure.
                        // Those show the mosaic while loading and whenever the file is missing.
                        // Other types keep whatever icon the loader sets.
                        if ((item.getSubtype().equalsIgnoreCase("file received") || item.getSubtype().equalsIgnoreCase("file receiving")) && fileType == 2) {
                            isSecure = true;
                        } else {
                            isSecure = false;
                        }

                        String secureFile = LogItem.getLogItemFileAbsolutePath(getFilesDir().getPath(), item);
                        if (new File(secureFile).exists()) {
                            // Unlike send media, a row already bound at this position is loaded
                            // again when LogItem.isReloadNeeded reports the item.
                            if (!(viewHolder.logTypeIcon == null || (viewHolder.boundPosition == position && !LogItem.isReloadNeeded(item)))) {//if position is different, then bitmap has not been loaded yet, so use mosaic first
                                if (isSecure) {
                                    viewHolder.logTypeIcon.setImageResource(R.drawable.mosaic);
                                    viewHolder.logTypeIcon.setBackgroundColor(getResources().getColor(android.R.color.transparent));
                                }
                                loadImageBitmap(viewHolder.logTypeIcon, currContentView, viewHolder.playIcon, item, position, viewHolder);
                            }
                        } else {
                            viewHolder.logTypeIcon.setImageBitmap(null);
                            // Both the item and the holder are marked, so the next bind reloads
                            // even if this view stays at the same position.
                            LogItem.needReload(item, true);
                            viewHolder.needsReload = true;
                            if (isSecure) {
                                viewHolder.logTypeIcon.setImageResource(R.drawable.mosaic);
                                viewHolder.logTypeIcon.setBackgroundColor(getResources().getColor(android.R.color.transparent));
                            }
                        }
                        if (!TextUtils.isEmpty(item.getGroupName())) {
                            viewHolder.borderContainer.setBackground(getResources().getDrawable(R.drawable.bubble_left_group));
                            viewHolder.groupNameText.setText(item.getGroupName());
                            viewHolder.groupNameText.setVisibility(View.VISIBLE);
                            break;
                        }
                        viewHolder.borderContainer.setBackground(getResources().getDrawable(R.drawable.bubble_left));
                        viewHolder.groupNameText.setVisibility(View.INVISIBLE);
                        break;
                    case ITEM_VIEW_TYPE_RECEIVE_FILE:
                        if (!(viewHolder.logTypeIcon == null || viewHolder.boundPosition == position)) {
                            viewHolder.logTypeIcon.setImageResource(new FileItem(new File(item.getFilePath())).getThumbnailResource());
                        }
                        if (!(viewHolder.subtypeText == null || viewHolder.boundPosition == position)) {
                            viewHolder.subtypeText.setText(WalletUtils.getFileName(item.getFilePath()));
                        }

                        if (!TextUtils.isEmpty(item.getGroupName())) {
                            viewHolder.borderContainer.setBackground(getResources().getDrawable(R.drawable.bubble_left_group));
                            if (TextUtils.isEmpty(item.getReplidMessageId())) {
                                viewHolder.subtypeText.setTextColor(getResources().getColor(R.color.white));
                            }
                            viewHolder.groupNameText.setText(item.getGroupName());
                            viewHolder.groupNameText.setVisibility(View.VISIBLE);
                            break;
                        }
                        viewHolder.borderContainer.setBackground(getResources().getDrawable(R.drawable.bubble_left));
                        viewHolder.groupNameText.setVisibility(View.INVISIBLE);
                        break;
                    case ITEM_VIEW_TYPE_SEND_FILE:
                        if (!(viewHolder.logTypeIcon == null || viewHolder.boundPosition == position)) {
                            viewHolder.logTypeIcon.setImageResource(new FileItem(new File(item.getFilePath())).getThumbnailResource());
                        }
                        if (!(viewHolder.subtypeText == null || viewHolder.boundPosition == position)) {
                            viewHolder.subtypeText.setText(WalletUtils.getFileName(item.getFilePath()));
                        }

                        if (!TextUtils.isEmpty(item.getGroupName())) {
                            viewHolder.borderContainer.setBackground(getResources().getDrawable(R.drawable.bubble_right_group));
                            viewHolder.groupNameText.setText(item.getGroupName());
                            viewHolder.groupNameText.setVisibility(View.VISIBLE);
                            break;
                        }
                        viewHolder.borderContainer.setBackground(getResources().getDrawable(R.drawable.bubble_right));
                        viewHolder.groupNameText.setVisibility(View.INVISIBLE);
                        break;
                    case ITEM_VIEW_TYPE_SEND_TEXT:
                    case ITEM_VIEW_TYPE_SEND_TEXT_REPLY:
                        if (!TextUtils.isEmpty(item.getReplidMessageId())) {
                            if (viewHolder.logTypeIcon != null) {
                                viewHolder.logTypeIcon.setImageDrawable(getResources().getDrawable(R.drawable.reply_w));
                            }
                            // Reply rows show their text on a single ellipsized line.
                            viewHolder.subtypeText.setEllipsize(TextUtils.TruncateAt.END);
                            viewHolder.subtypeText.setSingleLine(true);
                        } else {
                            viewHolder.logTypeIcon.setImageDrawable(getDrawable(R.drawable.ic_lock_unlock_white));
                        }
                        if (viewHolder.replied.stretchLengthText != null) {
                            viewHolder.replied.stretchLengthText.setVisibility(View.GONE);
                        }
                        if (!TextUtils.isEmpty(item.getReplidMessageId())) {
                            bindReplyTextItem(item, viewHolder, position);
                            // Only the row whose message matches the activity's selected logItem
                            // toggles the reply border. The border belongs to clickedItemTag, the
                            // holder that was clicked, which need not be this view's holder.
                            // Collapsing it also clears highlightText.
                            if (viewHolder.replied.replyBorderContainer != null && HistoryActivity.this.logItem != null && HistoryActivity.this.logItem.getMessageId().equalsIgnoreCase(item.getMessageId())) {
                                if (HistoryActivity.this.clickedItemTag == null) {
                                    DebugLog.logError(TAG, "LOG_TYPE_SEND_TEXT, mClickedItemTag is null");
                                } else if (HistoryActivity.this.clickedItemTag.expanded) {
                                    HistoryActivity.this.clickedItemTag.replied.replyBorderContainer.setVisibility(View.VISIBLE);
                                    if (viewType == ITEM_VIEW_TYPE_SEND_TEXT_REPLY) {
                                        viewHolder.replied.stretchLengthText.setVisibility(View.VISIBLE);
                                    }
                                } else {
                                    HistoryActivity.this.clickedItemTag.replied.replyBorderContainer.setVisibility(View.GONE);
                                    highlightText = "";
                                }
                            }
                            viewHolder.borderContainer.setBackground(getResources().getDrawable(R.drawable.bubble_right));
                            viewHolder.groupNameText.setVisibility(View.INVISIBLE);
                            break;
                        }
                        if (!TextUtils.isEmpty(item.getGroupName())) {
                            viewHolder.borderContainer.setBackground(getResources().getDrawable(R.drawable.bubble_right_group));
                            viewHolder.groupNameText.setText(item.getGroupName());
                            viewHolder.groupNameText.setVisibility(View.VISIBLE);
                        } else {
                            viewHolder.borderContainer.setBackground(getResources().getDrawable(R.drawable.bubble_right));
                            viewHolder.groupNameText.setVisibility(View.INVISIBLE);
                        }
                        bindPlainTextItem(item, viewHolder, position);
                        currContentView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                hideSoftInputIfFocused();
                                hideReplyPanel();
                            }
                        });
                        break;
                    case ITEM_VIEW_TYPE_RECEIVE_TEXT:
                    case ITEM_VIEW_TYPE_RECEIVE_TEXT_REPLY:
                        if (!TextUtils.isEmpty(item.getReplidMessageId())) {
                            if (viewHolder.logTypeIcon != null) {
                                viewHolder.logTypeIcon.setImageDrawable(getResources().getDrawable(R.drawable.reply_g));
                            }
                            viewHolder.subtypeText.setEllipsize(TextUtils.TruncateAt.END);
                            viewHolder.subtypeText.setSingleLine(true);
                        } else {
                            viewHolder.logTypeIcon.setImageDrawable(getDrawable(R.drawable.ic_lock_unlock_black));
                        }
                        if (viewHolder.replied.stretchLengthText != null) {
                            viewHolder.replied.stretchLengthText.setVisibility(View.GONE);
                        }
                        if (!TextUtils.isEmpty(item.getReplidMessageId())) {
                            bindReplyTextItem(item, viewHolder, position);
                            if (viewHolder.replied.replyBorderContainer != null) {
                                if (HistoryActivity.this.logItem != null && HistoryActivity.this.logItem.getMessageId().equalsIgnoreCase(item.getMessageId())) {
                                    if (HistoryActivity.this.clickedItemTag == null) {
                                        DebugLog.logErrorFormat(TAG, "LOG_TYPE_RECEIVE_TEXT, position = %d, replyBorderContainer is null", position);
                                    } else if (HistoryActivity.this.clickedItemTag.expanded) {
                                        HistoryActivity.this.clickedItemTag.replied.replyBorderContainer.setVisibility(View.VISIBLE);
                                        if (viewType == ITEM_VIEW_TYPE_RECEIVE_TEXT_REPLY) {
                                            viewHolder.replied.stretchLengthText.setVisibility(View.VISIBLE);
                                        }
                                    } else {
                                        HistoryActivity.this.clickedItemTag.replied.replyBorderContainer.setVisibility(View.GONE);
                                        highlightText = "";
                                    }
                                }
                            } else {
                                DebugLog.logError(TAG, "LOG_TYPE_RECEIVE_TEXT, replyBorderContainer is null");
                            }
                            viewHolder.borderContainer.setBackground(getResources().getDrawable(R.drawable.bubble_left));
                            viewHolder.groupNameText.setVisibility(View.INVISIBLE);
                            break;
                        }
                        // Group bubbles use white text and a white lock icon. Plain bubbles set
                        // gray3 text and a black icon, so a reused view does not keep the group
                        // colours.
                        if (!TextUtils.isEmpty(item.getGroupName())) {
                            viewHolder.borderContainer.setBackground(getResources().getDrawable(R.drawable.bubble_left_group));
                            viewHolder.logTypeIcon.setImageDrawable(getDrawable(R.drawable.ic_lock_unlock_white));
                            if (TextUtils.isEmpty(item.getReplidMessageId())) {
                                viewHolder.subtypeText.setTextColor(getResources().getColor(R.color.white));
                            }
                            viewHolder.groupNameText.setText(item.getGroupName());
                            viewHolder.groupNameText.setVisibility(View.VISIBLE);
                        } else {
                            viewHolder.borderContainer.setBackground(getResources().getDrawable(R.drawable.bubble_left));
                            viewHolder.logTypeIcon.setImageDrawable(getDrawable(R.drawable.ic_lock_unlock_black));
                            viewHolder.groupNameText.setVisibility(View.INVISIBLE);
                            viewHolder.subtypeText.setTextColor(getResources().getColor(R.color.gray3));
                        }
                        bindPlainTextItem(item, viewHolder, position);
                        currContentView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                hideSoftInputIfFocused();
                                hideReplyPanel();
                            }
                        });
                        break;
                    case ITEM_VIEW_TYPE_RECEIVE_VOICE:
                        try {
                            // "00:00" is set first, so a failed duration read still shows a zero
                            // duration.
                            viewHolder.subtypeText.setText("00:00");
                            String audioDuration = WalletUtils.formatDurationTime(CryptoUtils.getAudioDuration(LogItem.getLogItemFileAbsolutePath(getFilesDir().getPath(), item)));
                            viewHolder.subtypeText.setText(audioDuration);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        // animatedFilePath must not be null here, and empty means nothing is
                        // animating. When it matches this item's file, the voice animation is
                        // created again on this row's icon. playingPosition is stored as an index
                        // into logItems, which is the position minus the header.
                        if (!(HistoryActivity.this.animatedFilePath.equals("") || !HistoryActivity.this.animatedFilePath.equals(item.getFilePath()))) {
                            HistoryActivity.this.resetAnimation();
                            HistoryActivity.this.playingPosition = position - 1;
                            HistoryActivity.this.animatedFilePath = item.getFilePath();
                            HistoryActivity.this.animation = HistoryActivity.this.createVoiceAnimation();
                            viewHolder.logTypeIcon.setAnimation(HistoryActivity.this.animation);
                        }
                        if (!TextUtils.isEmpty(item.getGroupName())) {
                            viewHolder.borderContainer.setBackground(getResources().getDrawable(R.drawable.bubble_left_group));
                            viewHolder.subtypeText.setTextColor(getResources().getColor(R.color.white));
                            viewHolder.logTypeIcon.setImageDrawable(getResources().getDrawable(R.drawable.msg_left_group));
                            viewHolder.groupNameText.setText(item.getGroupName());
                            viewHolder.groupNameText.setVisibility(View.VISIBLE);
                            break;
                        }
                        viewHolder.borderContainer.setBackground(getResources().getDrawable(R.drawable.bubble_left));
                        viewHolder.groupNameText.setVisibility(View.INVISIBLE);
                        viewHolder.logTypeIcon.setImageDrawable(getResources().getDrawable(R.drawable.msg_left));
                        viewHolder.subtypeText.setTextColor(getResources().getColor(R.color.gray3));
                        break;
                    case ITEM_VIEW_TYPE_SEND_VOICE:
                        try {
                            String audioDuration = WalletUtils.formatDurationTime(CryptoUtils.getAudioDuration(LogItem.getLogItemFileAbsolutePath(getFilesDir().getPath(), item)));
                            viewHolder.subtypeText.setText(audioDuration);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        if (!(HistoryActivity.this.animatedFilePath.equals("") || !HistoryActivity.this.animatedFilePath.equals(item.getFilePath()))) {
                            HistoryActivity.this.resetAnimation();
                            HistoryActivity.this.playingPosition = position - 1;
                            HistoryActivity.this.animatedFilePath = item.getFilePath();
                            HistoryActivity.this.animation = HistoryActivity.this.createVoiceAnimation();
                            viewHolder.logTypeIcon.setAnimation(HistoryActivity.this.animation);
                        }
                        if (!TextUtils.isEmpty(item.getGroupName())) {
                            viewHolder.borderContainer.setBackground(getResources().getDrawable(R.drawable.bubble_right_group));
                            viewHolder.groupNameText.setText(item.getGroupName());
                            viewHolder.groupNameText.setVisibility(View.VISIBLE);
                            viewHolder.logTypeIcon.setImageDrawable(getResources().getDrawable(R.drawable.msg_right_group));
                            break;
                        }
                        viewHolder.borderContainer.setBackground(getResources().getDrawable(R.drawable.bubble_right));
                        viewHolder.groupNameText.setVisibility(View.INVISIBLE);
                        viewHolder.logTypeIcon.setImageDrawable(getResources().getDrawable(R.drawable.msg_right));
                        break;
                    case ITEM_VIEW_TYPE_SEND_CONTACT:
                        decryptTextContentSafely(viewHolder, item, position);
                        break;
                    case ITEM_VIEW_TYPE_RECEIVE_CONTACT:
                        decryptTextContentSafely(viewHolder, item, position);
                        break;
                    case ITEM_VIEW_TYPE_SEND_NOTICE_TEXT:
                        decryptTextContentSafely(viewHolder, item, position);
                        viewHolder.logTypeIcon.setImageDrawable(getDrawable(R.drawable.icon_warning_r));
                        break;
                    case ITEM_VIEW_TYPE_RECEIVE_NOTICE_TEXT:
                        // An upgrade reminder shows a fixed localized string instead of the
                        // decrypted content.
                        if (WarningMsg.isRemindUpgrade(item.getContent())) {
                            viewHolder.subtypeText.setText(this.context.getString(R.string.history_warning_upgrade));
                        } else {
                            decryptTextContentSafely(viewHolder, item, position);
                        }
                        viewHolder.logTypeIcon.setImageDrawable(getDrawable(R.drawable.icon_warning_r));
                        break;
                    case ITEM_VIEW_TYPE_SEND_CREDIT:
                        decryptTextContentSafely(viewHolder, item, position);
                        break;
                    case ITEM_VIEW_TYPE_RECEIVE_CREDIT:
                        decryptTextContentSafely(viewHolder, item, position);
                        break;
                    case ITEM_VIEW_TYPE_HAVE_READ_ACK:
                        // This finds the id of the last "received_ack_sent" item in list order.
                        // Only that ack row is shown, and never at position 1, the first row under
                        // the header. The whole list is scanned on every bind of an ack row.
                        long lastId = 0;
                        for (LogItem logItem : HistoryActivity.this.logItems) {
                            if (logItem.getSubtype().equalsIgnoreCase("received_ack_sent")) {
                                lastId = logItem.getId();
                            }
                        }

                        viewHolder.borderContainer.setVisibility(View.GONE);
                        if (item.getId() == lastId && position > 1) {
                            viewHolder.borderContainer.setVisibility(View.VISIBLE);
                        }
                        break;
                    case ITEM_VIEW_TYPE_SEND_STORE_SECURE_REQUEST:
                    case ITEM_VIEW_TYPE_RECEIVED_STORE_SECURE_REQUEST:
                        viewHolder.playIcon = (ImageView) currContentView.findViewById(R.id.play_icon);
                        String secureFilePath = LogItem.getLogItemFileAbsolutePath(HistoryActivity.this.getFilesDir().getPath(), item);
                        fileType = WalletUtils.getFileTypeFromPath(secureFilePath);
                        File file = new File(secureFilePath);

                        // getView runs on the UI thread, where Activity.runOnUiThread executes the
                        // runnable at once. The row is therefore made visible and bindLogItem has
                        // run before the file checks below.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                viewHolder.rootView.setVisibility(View.VISIBLE);
                                HistoryAdapter adapter = HistoryAdapter.this;
                                adapter.bindLogItem(adapter.context, viewHolder, item);
                            }
                        });

                        if (file.exists()) {
                            if (!(viewHolder.logTypeIcon == null || (viewHolder.boundPosition == position && !LogItem.isReloadNeeded(item)))) {//if position is different, then bitmap has not been loaded yet, so use mosaic first
                                if (fileType == 2) {
                                    // When getCreditTransferIdIsMessageIdLogItem finds a related
                                    // item in logItems, the image loads behind the mosaic.
                                    // Otherwise a small gray logo is shown and both the item and
                                    // the holder are flagged, so a later bind tries again.
                                    if (item.getCreditTransferIdIsMessageIdLogItem(item, HistoryActivity.this.logItems) != null) {
                                        viewHolder.logTypeIcon.setImageResource(R.drawable.mosaic);
                                        viewHolder.logTypeIcon.setBackgroundColor(getResources().getColor(android.R.color.transparent));
                                        loadImageBitmap(viewHolder.logTypeIcon, currContentView, viewHolder.playIcon, item, position, viewHolder);
                                    } else {
                                        viewHolder.logTypeIcon.setImageBitmap(null);
                                        viewHolder.logTypeIcon.setImageDrawable(getResources().getDrawable(R.drawable.ixf_logo_small_gray));
                                        LogItem.needReload(item, true);
                                        viewHolder.needsReload = true;
                                    }
                                }
                                viewHolder.playIcon.setVisibility(View.VISIBLE);
                            }
                        } else {
                            DebugLog.logDebugIfEnabled(TAG, "STORE_SECURE_FILE: file is not yet ready");
                            viewHolder.logTypeIcon.setImageBitmap(null);
                            LogItem.needReload(item, true);
                            viewHolder.needsReload = true;
                            if (fileType == 2) {
                                viewHolder.logTypeIcon.setImageResource(R.drawable.mosaic);
                                viewHolder.logTypeIcon.setBackgroundColor(getResources().getColor(android.R.color.transparent));
                            }
                        }
                        break;
                    case ITEM_VIEW_TYPE_SEND_MEDIA_REPLY:
                    case ITEM_VIEW_TYPE_RECEIVE_MEDIA_REPLY:
                        // If the replied-to item is no longer in logItems, the row shows a deleted
                        // notice at half opacity while the reply is expanded. Otherwise it falls
                        // back to its original text.
                        LogItem repLogItem = item.getRepliedMessageIdLogItem(logItems);
                        if (repLogItem != null) {
                            loadRepliedMsgImage(viewHolder.replied.repliedFileTypeIcon, viewHolder.replied.repliedImageTypeIcon, currContentView, repLogItem, viewHolder, position);
                            bindRepliedMediaItem(item, viewHolder, position, WalletUtils.getFileTypeFromPath(repLogItem.getFilePath()));
                        } else if (viewHolder.expanded) {
                            viewHolder.subtypeText.setText(R.string.error_reply_message_is_deleted);
                            viewHolder.subtypeText.setAlpha(0.5f);
                        } else {
                            viewHolder.subtypeText.setText(viewHolder.plainText);
                            viewHolder.subtypeText.setAlpha(1.0f);
                        }
                        break;
                    case ITEM_VIEW_TYPE_SEND_DECRYPT_SECRET_MESSAGE:
                        viewHolder.borderContainer.setBackground(getResources().getDrawable(R.drawable.bubble_right));
                        viewHolder.groupNameText.setVisibility(View.INVISIBLE);
                        bindSelectedTextItem(item, viewHolder, position);
                        currContentView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                hideSoftInputIfFocused();
                                hideReplyPanel();
                            }
                        });
                        break;
                    case ITEM_VIEW_TYPE_RECEIVE_DECRYPT_SECRET_MESSAGE:
                        viewHolder.borderContainer.setBackground(getResources().getDrawable(R.drawable.bubble_left));
                        viewHolder.groupNameText.setVisibility(View.INVISIBLE);
                        bindSelectedTextItem(item, viewHolder, position);
                        currContentView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                hideSoftInputIfFocused();
                                hideReplyPanel();
                            }
                        });
                        break;
                    case ITEM_VIEW_TYPE_SEND_R9_SUPPORT_TEXT:
                        viewHolder.borderContainer.setBackground(getResources().getDrawable(R.drawable.bubble_right));
                        viewHolder.groupNameText.setVisibility(View.INVISIBLE);
                        currContentView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                hideSoftInputIfFocused();
                                hideReplyPanel();
                            }
                        });
                        break;
                    case ITEM_VIEW_TYPE_RECEIVE_R9_SUPPORT_TEXT:
                        viewHolder.borderContainer.setBackground(getResources().getDrawable(R.drawable.bubble_left));
                        viewHolder.groupNameText.setVisibility(View.INVISIBLE);
                        // Read statuses 102, 103 and 104 gray out the text.
                        if (item.getReadStatus() == 102 || item.getReadStatus() == 103 || item.getReadStatus() == 104) {
                            viewHolder.subtypeText.setTextColor(Color.GRAY);
                        }
                        currContentView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                hideSoftInputIfFocused();
                                hideReplyPanel();
                            }
                        });
                        break;
                    case ITEM_VIEW_TYPE_SEND_BOX_PREMIUM_TEXT:
                    case ITEM_VIEW_TYPE_SEND_BOX_NFT_SWAP_TEXT:
                        viewHolder.groupNameText.setVisibility(View.INVISIBLE);
                        decryptTextContentSafely(viewHolder, item, position);
                        currContentView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                hideSoftInputIfFocused();
                                hideReplyPanel();
                            }
                        });
                        break;
                    case ITEM_VIEW_TYPE_RECEIVE_BOX_PREMIUM_TEXT:
                        viewHolder.groupNameText.setVisibility(View.INVISIBLE);
                        if (item.getReadStatus() == 102 || item.getReadStatus() == 103 || item.getReadStatus() == 104) {
                            viewHolder.subtypeText.setTextColor(Color.GRAY);
                        }
                        decryptTextContentSafely(viewHolder, item, position);
                        currContentView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                hideSoftInputIfFocused();
                                hideReplyPanel();
                            }
                        });
                        break;
                    case ITEM_VIEW_TYPE_RECEIVE_BOX_NFT_SWAP_TEXT:
                        viewHolder.groupNameText.setVisibility(View.INVISIBLE);
                        decryptTextContentSafely(viewHolder, item, position);
                        currContentView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                hideSoftInputIfFocused();
                                hideReplyPanel();
                            }
                        });
                        break;
                    case ITEM_VIEW_TYPE_SEND_X3_SHARE_TEXT:
                        viewHolder.groupNameText.setVisibility(View.INVISIBLE);
                        bindSelectedTextItem(item, viewHolder, position);
                        currContentView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                hideSoftInputIfFocused();
                                hideReplyPanel();
                            }
                        });
                        break;
                    case ITEM_VIEW_TYPE_RECEIVE_X3_SHARE_TEXT:
                        viewHolder.groupNameText.setVisibility(View.INVISIBLE);
                        bindSelectedTextItem(item, viewHolder, position);
                        currContentView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                hideSoftInputIfFocused();
                                hideReplyPanel();
                            }
                        });
                        break;
                    default:
                        break;
                }
                if (viewHolder.createdDateText != null) {
                    long createdDatetime;
                    // A non-zero missed-call time is in seconds and is scaled to milliseconds to
                    // match getCreatedDatetime. For example, 90 becomes 90000.
                    if (item.getMissCallTime() != 0L) {
                        createdDatetime = item.getMissCallTime() * 1000L;
                    } else {
                        createdDatetime = item.getCreatedDatetime();
                    }
                    viewHolder.createdDateText.setText(WalletUtils.formatDateOrToday(createdDatetime, this.context));
                }
                // The time uses the same source rule as the date above: missed-call time when set,
                // otherwise the creation time.
                if (viewHolder.createdTimeText != null) {
                    long createdDatetime;
                    if (item.getMissCallTime() != 0L) {
                        createdDatetime = item.getMissCallTime() * 1000L;
                    } else {
                        createdDatetime = item.getCreatedDatetime();
                    }
                    viewHolder.createdTimeText.setText(WalletUtils.formatTimeHourMinute(createdDatetime));
                }
                // Only "file send" items set the read-ack icon. It is grey while the credit
                // transfer id is "received_image_ack", and blue otherwise.
                if (viewHolder.readAckIcon != null && "file send".equals(item.getSubtype())) {
                    if (item.getCreditTransferId().equalsIgnoreCase("received_image_ack")) {
                        viewHolder.readAckIcon.setImageResource(R.drawable.msg_ack_grey);
                    } else {
                        viewHolder.readAckIcon.setImageResource(R.drawable.msg_ack_blue);
                    }
                }
                // Receive failure shows for read status 5. It also shows for an item still marked
                // "file receiving" that is no longer pending in memory.
                if (viewHolder.receiveFailText != null) {
                    if (item.getReadStatus() == 5) {
                        viewHolder.receiveFailText.setVisibility(View.VISIBLE);
                    } else if ("file receiving".equals(item.getSubtype()) && !LogItem.isInMemoryPending(item)) {
                        viewHolder.receiveFailText.setVisibility(View.VISIBLE);
                    } else {
                        viewHolder.receiveFailText.setVisibility(View.INVISIBLE);
                    }
                }
                if (viewHolder.sentFailText != null) {
                    if (LogItem.isInMemoryPending(item)) {
                        viewHolder.sentFailText.setVisibility(View.INVISIBLE);
                    } else if (item.getReadStatus() == 3) {
                        if (viewHolder.sendProgress != null) {
                            viewHolder.sendProgress.setVisibility(View.VISIBLE);
                        }
                    } else if (item.getReadStatus() != 2) {
                        viewHolder.sentFailText.setVisibility(View.INVISIBLE);
                    } else {
                        viewHolder.sentFailText.setVisibility(View.INVISIBLE);
                    }
                }
                // This runs after the failure-text block, so it decides the final spinner state.
                // An item pending in memory shows the spinner. Read statuses 2, 3 and 4 hide it,
                // and any other status leaves it as the view had it.
                if (viewHolder.sendProgress != null) {
                    if (LogItem.isInMemoryPending(item)) {
                        viewHolder.sendProgress.setVisibility(View.VISIBLE);
                    } else if (item.getReadStatus() == 3) {
                        viewHolder.sendProgress.setVisibility(View.INVISIBLE);
                    } else if (item.getReadStatus() == 2) {
                        viewHolder.sendProgress.setVisibility(View.INVISIBLE);
                    } else if (item.getReadStatus() == 4) {
                        viewHolder.sendProgress.setVisibility(View.INVISIBLE);
                    }
                }
                // The receive spinner shows only while a "file receiving" item is still pending in
                // memory.
                if (viewHolder.receiveProgress != null) {
                    if ("file receiving".equals(item.getSubtype()) && LogItem.isInMemoryPending(item)) {
                        viewHolder.receiveProgress.setVisibility(View.VISIBLE);
                    } else {
                        viewHolder.receiveProgress.setVisibility(View.INVISIBLE);
                    }

                }
                // This is stored only after the type-specific binding. The position checks above
                // therefore compare against the position this view showed last time. A view
                // rebound to the same position skips reloading its bitmap and file name.
                viewHolder.boundPosition = position;
                // This replaces any click listener the switch above set on the same view. All of
                // them hide the soft keyboard and the reply panel.
                currContentView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        hideSoftInputIfFocused();
                        hideReplyPanel();
                    }
                });

                bindLogBorderLongClick(item, viewHolder, position, currContentView);
                bindLogBorderClick(item, viewHolder, position, currContentView, this.handler, this.runnable);

                // In mode 2 only the long-click and border-click handlers above are bound. The
                // download, reply-hint, store-request and replied-item handlers are skipped.
                if (HistoryActivity.this.mode != 2) {
                    bindDownloadButton(item, viewHolder, position);
                    bindReplyHintContainer(item, viewHolder, position, currContentView);
                    bindReplyHintImage(item, viewHolder, position);
                    bindReplyHintFile(item, viewHolder, position);
                    bindReplyHintCancel(item, viewHolder, position);

                    // Store requests get a click handler by direction. Sent requests use
                    // sendStoreSecureFileOnClick and received ones use
                    // receiveStoreSecureFileOnClick.
                    if (item.getSubtype().equalsIgnoreCase("request_store_secure_file_send")) {
                        sendStoreSecureFileOnClick(viewHolder, item, position);
                    }
                    if (item.getSubtype().equalsIgnoreCase("request_store_secure_file_received")) {
                        receiveStoreSecureFileOnClick(viewHolder, item, position);
                    }

                    bindRepliedImageClick(item, viewHolder, position);
                    bindRepliedFileClick(item, viewHolder, position);

                    setReplyBorderListeners(item, viewHolder, position);
                    setRepliedBorderListeners(viewType, item, viewHolder, position, currContentView, this.handler, this.runnable);
                }

                // A message with its own auto-delete timestamp gets a red time, except ack rows.
                // Otherwise, items created at or before the activity's autoDeleteTimestamp are red
                // and the rest are gray at 70% opacity.
                if (item.getAutoDeleteMsgTimestamp() > 0) {
                    if (!item.getSubtype().equalsIgnoreCase("received_ack_sent")) {
                        DebugLog.logDebug(TAG, "position = " + position + " getAutoDeleteMsgTimestamp = " + item.getAutoDeleteMsgTimestamp());
                        viewHolder.createdDateText.setTextColor(Color.RED);
                        viewHolder.createdTimeText.setTextColor(Color.RED);
                    }
                } else if (autoDeleteTimestamp >= item.getCreatedDatetime()) {
                    DebugLog.logDebug(TAG, "position = " + position + " mAutoDeleteMsgTimestamp = " + autoDeleteTimestamp);
                    if (!(viewHolder.createdDateText == null || viewHolder.createdTimeText == null)) {
                        viewHolder.createdDateText.setTextColor(Color.RED);
                        viewHolder.createdTimeText.setTextColor(Color.RED);
                    }
                } else if (!(viewHolder.createdDateText == null || viewHolder.createdTimeText == null)) {
                    viewHolder.createdDateText.setTextColor(Color.GRAY);
                    viewHolder.createdDateText.setAlpha(0.7f);
                    viewHolder.createdTimeText.setTextColor(Color.GRAY);
                    viewHolder.createdTimeText.setAlpha(0.7f);
                }
                // This runs after the colour rules above, so a highlighted message's time always
                // ends up white. highlightText holds a message id, compared case-insensitively.
                if (!TextUtils.isEmpty(HistoryActivity.this.highlightText)) {
                    if (item.getMessageId().equalsIgnoreCase(HistoryActivity.this.highlightText) && !(viewHolder.createdDateText == null || viewHolder.createdTimeText == null)) {
                        viewHolder.createdDateText.setTextColor(Color.WHITE);
                        viewHolder.createdTimeText.setTextColor(Color.WHITE);
                    }
                }
                // While the reply hint is visible, the item being replied to gets the same white
                // time as a highlighted one.
                if (HistoryActivity.this.replyHintContainer.getVisibility() == View.VISIBLE &&
                        HistoryActivity.this.highlightedLogItem != null) {
                    if (item.getMessageId().equalsIgnoreCase(HistoryActivity.this.highlightedLogItem.getMessageId()) && !(viewHolder.createdDateText == null || viewHolder.createdTimeText == null)) {
                        viewHolder.createdDateText.setTextColor(Color.WHITE);
                        viewHolder.createdTimeText.setTextColor(Color.WHITE);
                    }
                }
                // Reply expansion is kept on the holder. When expanded, the reply border shows,
                // plus both replied icons for media replies. When collapsed, these are hidden, and
                // plain "text_sent" or "text_received" rows get their original text back at full
                // opacity.
                if (viewHolder.expanded) {
                    if (!TextUtils.isEmpty(item.getReplidMessageId())) {
                        if (!(viewHolder.replied.replyBorderContainer == null)) {
                            viewHolder.replied.replyBorderContainer.setVisibility(View.VISIBLE);
                        }
                        if (viewType == ITEM_VIEW_TYPE_SEND_MEDIA_REPLY || viewType == ITEM_VIEW_TYPE_RECEIVE_MEDIA_REPLY) {
                            viewHolder.replied.repliedImageTypeIcon.setVisibility(View.VISIBLE);
                            viewHolder.replied.repliedFileTypeIcon.setVisibility(View.VISIBLE);
                        }
                    }
                } else {
                    if (!TextUtils.isEmpty(item.getReplidMessageId())) {
                        if (viewHolder.replied.repliedImageTypeIcon != null) {
                            viewHolder.replied.repliedImageTypeIcon.setVisibility(View.GONE);
                        }
                        if (viewHolder.replied.repliedFileTypeIcon != null) {
                            viewHolder.replied.repliedFileTypeIcon.setVisibility(View.GONE);
                        }
                    }
                    if (item.getSubtype().equalsIgnoreCase("text_sent") || item.getSubtype().equalsIgnoreCase("text_received")) {
                        if (viewHolder.subtypeText != null) {
                            viewHolder.subtypeText.setText(viewHolder.plainText);
                            viewHolder.subtypeText.setAlpha(1.0f);
                        }
                    }
                    if (!(viewHolder.replied.replyBorderContainer == null)) {
                        viewHolder.replied.replyBorderContainer.setVisibility(View.GONE);
                    }
                }
            }
            return currContentView;
        }

        /** Set once per adapter: the activity it belongs to, as the nested callbacks reach it. */
        final HistoryActivity activity = HistoryActivity.this;

        /**
         * Decrypt callback tied to one list position. The text is applied only if that position still
         * holds the same item.
         */
        static class DecryptTextCallback implements DecryptCallback2 {
            final HistoryActivity.HistoryAdapter adapter;
            final LogItemViewHolder holder;
            final LogItem item;
            final int position;

            DecryptTextCallback(HistoryActivity.HistoryAdapter historyAdapter, int position, LogItem logItem, LogItemViewHolder logItemViewHolder) {
                this.adapter = historyAdapter;
                this.position = position;
                this.item = logItem;
                this.holder = logItemViewHolder;
            }

            @Override
            public void onFailed(int errCode, String message) {
                // Failure is only logged, so the row keeps whatever it showed before.
                Log.e(HistoryActivity.TAG, "decryptCryptoText onFailed: error = " + errCode + ", reason = " + message);
            }

            @Override
            public void onText(String text) {
                // The list row may have been reused for another item while decrypting
                if (((LogItem) this.adapter.activity.listView.getItemAtPosition(this.position)).equals(this.item)) {
                    // View changes go through runOnUiThread, which runs them at once if already on the UI
                    // thread.
                    this.adapter.activity.runOnUiThread(new DecryptedTextUpdater(this, text));
                } else {
                    Log.w(HistoryActivity.TAG, " position not valid, do nothing");
                }
            }

            /**
             * Runs on the UI thread to put the decrypted text into the row holder and redraw the row.
             */
            static class DecryptedTextUpdater implements Runnable {
                final DecryptTextCallback callback;
                final String text;

                DecryptedTextUpdater(DecryptTextCallback decryptTextCallback, String text) {
                    this.callback = decryptTextCallback;
                    this.text = text;
                }

                @Override
                public void run() {
                    // Stored on the holder before bindLogItem runs, so the rebind sees the new text.
                    this.callback.holder.plainText = this.text;
                    AppLogger.logDebugIfEnabled(HistoryActivity.TAG, "itemTag.decryptMessage updated");
                    this.callback.holder.subtypeText.setVisibility(View.VISIBLE);
                    this.callback.adapter.bindLogItem(this.callback.adapter.context, this.callback.holder, this.callback.item);
                }
            }
        }

        /**
         * Like DecryptTextCallback, but with no position check. The text always goes to the holder this
         * listener was created with.
         */
        static class DecryptTextListener implements DecryptCallback2 {
            final HistoryActivity.HistoryAdapter adapter;
            final LogItemViewHolder holder;
            final LogItem item;

            DecryptTextListener(HistoryActivity.HistoryAdapter historyAdapter, LogItemViewHolder logItemViewHolder, LogItem logItem) {
                this.adapter = historyAdapter;
                this.holder = logItemViewHolder;
                this.item = logItem;
            }

            @Override
            public void onFailed(int errCode, String message) {
                // Failure is only logged; the row is left as it was.
                Log.e(HistoryActivity.TAG, "decryptCryptoText onFailed: error = " + errCode + ", reason = " + message);
            }

            @Override
            public void onText(String text) {
                this.adapter.activity.runOnUiThread(new DecryptedTextApplier(this, text));
            }

            /**
             * UI-thread step that writes decrypted text into the holder's text state and rebinds the row.
             */
            static class DecryptedTextApplier implements Runnable {
                final DecryptTextListener listener;
                final String text;

                DecryptedTextApplier(DecryptTextListener decryptTextListener, String text) {
                    this.listener = decryptTextListener;
                    this.text = text;
                }

                @Override
                public void run() {
                    // Written before bindLogItem so the rebind uses the new text.
                    this.listener.holder.plainText = this.text;
                    this.listener.holder.subtypeText.setVisibility(View.VISIBLE);
                    this.listener.adapter.bindLogItem(this.listener.adapter.context, this.listener.holder, this.listener.item);
                }
            }
        }

        /**
         * Picks a thumbnail source for one row: the cached thumbnail file, a generated video thumbnail, or
         * the decrypted original file.
         */
        static class ThumbnailLoader implements Runnable {
            final HistoryActivity.HistoryAdapter adapter;
            final boolean encrypted;
            final int fileType;
            final ImageView imageView;
            final LogItem item;
            final ImageView playIcon;
            final int position;
            final LogItem reloadItem;
            final View view;

            /**
             * reloadItem is kept apart from item; it is the one whose reload flag the attachers set to
             * false.
             */
            ThumbnailLoader(HistoryActivity.HistoryAdapter historyAdapter, LogItem logItem, int position, View view, boolean encrypted, ImageView imageView, int fileType, ImageView playIcon, LogItem reloadItem) {
                this.adapter = historyAdapter;
                this.item = logItem;
                this.position = position;
                this.view = view;
                this.encrypted = encrypted;
                this.imageView = imageView;
                this.fileType = fileType;
                this.playIcon = playIcon;
                this.reloadItem = reloadItem;
            }

            @Override
            public void run() {
                // The cache path is the thumbnails folder path with the getFileName result appended
                // directly.
                String thumbnailPath = FileManager.getThumbnailsFolderPath(this.adapter.context) + WalletUtils.getFileName(this.item.getFilePath());
                if (new File(thumbnailPath).exists()) {
                    AppLogger.logInfo(HistoryActivity.TAG, "thumbnail found position : " + this.position);
                    FileCryptoManager.getInstance(this.adapter.context).decryptFileWithKey(thumbnailPath, new ThumbnailDecryptCallback(this));
                } else if (WalletUtils.getFileTypeFromPath(this.item.getFilePath()) == 3) {
                    this.adapter.createVideoThumbnail(this.imageView, this.item.getFilePath(), thumbnailPath);
                } else {
                    AppLogger.logInfoIfEnabled(HistoryActivity.TAG, "thumbnail not existed, something wrong! " + WalletUtils.getFileName(this.item.getFilePath()));
                    // Fallback: decrypts the whole original file to build the thumbnail, which costs more
                    // than reading the cache.
                    FileCryptoManager.getInstance(this.adapter.context).decryptFileWithKey(LogItem.getLogItemFileAbsolutePath(this.adapter.activity.getFilesDir().getPath(), this.item), new ThumbnailBufferCallback(this, thumbnailPath));
                }
            }

            /**
             * Used when no cached thumbnail exists. It builds one from the decrypted original file, stores it
             * and then shows it.
             */
            static class ThumbnailBufferCallback implements DecryptCallback {
                final ThumbnailLoader loader;
                final String thumbnailPath;

                ThumbnailBufferCallback(ThumbnailLoader thumbnailLoader, String thumbnailPath) {
                    this.loader = thumbnailLoader;
                    this.thumbnailPath = thumbnailPath;
                }

                /**
                 * Only the byte variant is acted on.
                 */
                @Override
                public void onDecrypted(String s) {
                }

                @Override
                public void onFailed(int errorCode, String s) {
                    // On failure nothing is stored, so the next load takes this slow path again.
                    AppLogger.logError(HistoryActivity.TAG, "decryptFileToBuffer onFailed: " + s);
                }

                @Override
                public void onDecrypted(byte[] decryptedBytes) {
                    if (decryptedBytes != null) {
                        Bitmap bitmap = FileUtils.decodeSquareBitmap512(decryptedBytes);
                        // If decoding yields null, nothing is stored or shown.
                        if (bitmap != null) {
                            // Store the generated thumbnail so later loads find it
                            ByteArrayOutputStream baos = new ByteArrayOutputStream();
                            // JPEG at quality 70 is what gets stored. The uncompressed bitmap is what gets
                            // displayed.
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 70, baos);
                            // Stored at the same path ThumbnailLoader checks first, so later loads take the
                            // cached route.
                            FileCryptoManager.getInstance(this.loader.adapter.context).storeStream(new ByteArrayInputStream(baos.toByteArray()), this.thumbnailPath);
                            this.loader.adapter.activity.runOnUiThread(new ThumbnailBufferAttacher(this, bitmap));
                        }
                    }
                }

                /**
                 * Shows a thumbnail just generated from the full file. Unlike the cached path, it does not check
                 * the row's position, clear holder.loading or show the play icon.
                 */
                static class ThumbnailBufferAttacher implements Runnable {
                    final ThumbnailBufferCallback callback;
                    final Bitmap bitmap;

                    ThumbnailBufferAttacher(ThumbnailBufferCallback thumbnailBufferCallback, Bitmap bitmap) {
                        this.callback = thumbnailBufferCallback;
                        this.bitmap = bitmap;
                    }

                    @Override
                    public void run() {
                        ThumbnailLoader loader = this.callback.loader;
                        AppLogger.logInfo(HistoryActivity.TAG, "thumbnail attached position : " + loader.position);
                        // Null or recycled bitmaps draw nothing.
                        if (this.bitmap != null && !this.bitmap.isRecycled()) {
                            // Encrypted items keep the mosaic on top, with the thumbnail as background.
                            if (loader.encrypted) {
                                loader.imageView.setImageResource(R.drawable.mosaic);
                                loader.imageView.setBackground(new BitmapDrawable(this.callback.loader.adapter.activity.getResources(), this.bitmap));
                            } else {
                                loader.imageView.setImageBitmap(this.bitmap);
                            }
                            Animation anim = new AlphaAnimation(0.0f, 1.0f);
                            anim.setDuration(500);
                            loader.imageView.startAnimation(anim);
                        }
                        // Runs whether or not a bitmap was shown.
                        LogItem.needReload(loader.reloadItem, false);
                    }
                }
            }

            /**
             * Receives the cached thumbnail file decrypted into memory.
             */
            static class ThumbnailDecryptCallback implements DecryptCallback {
                final ThumbnailLoader loader;

                ThumbnailDecryptCallback(ThumbnailLoader thumbnailLoader) {
                    this.loader = thumbnailLoader;
                }

                @Override
                public void onDecrypted(String s) {
                    // Only the byte variant is expected from decryptFileWithKey here, so this one is just
                    // logged.
                    AppLogger.logInfo(HistoryActivity.TAG, "onDecrypted onComplete: should not be called!");
                }

                @Override
                public void onFailed(int errorCode, String s) {
                    // Failure only logs; the row keeps its placeholder.
                    AppLogger.logWarn(HistoryActivity.TAG, "decryptFile onFailure: " + s);
                }

                @Override
                public void onDecrypted(byte[] decryptedBytes) {
                    AppLogger.logInfo(HistoryActivity.TAG, "onDecrypted to buffer onComplete");
                    AppLogger.logInfo(HistoryActivity.TAG, "thumbnail decrypted position : " + this.loader.position);
                    // Null bytes end the load without posting any UI update.
                    if (decryptedBytes != null) {
                        // Decoding runs off the UI thread. The result may be null and is checked by the
                        // attacher.
                        Bitmap bitmap = FileUtils.decodeBitmap(decryptedBytes);
                        this.loader.adapter.activity.runOnUiThread(new ThumbnailDecryptedAttacher(this, bitmap));
                    }
                }

                /**
                 * Shows a decrypted cached thumbnail, but only if the row view still belongs to the requested
                 * position.
                 */
                static class ThumbnailDecryptedAttacher implements Runnable {
                    final ThumbnailDecryptCallback callback;
                    final Bitmap bitmap;

                    ThumbnailDecryptedAttacher(ThumbnailDecryptCallback thumbnailDecryptCallback, Bitmap bitmap) {
                        this.callback = thumbnailDecryptCallback;
                        this.bitmap = bitmap;
                    }

                    @Override
                    public void run() {
                        ThumbnailLoader loader = this.callback.loader;
                        LogItemViewHolder holder = (LogItemViewHolder) loader.view.getTag();
                        // The row view now shows another position, so the thumbnail is dropped
                        if (holder == null || holder.position != loader.position) {
                            AppLogger.logDebug(HistoryActivity.TAG, "out of scope, abandon");
                            return;
                        }
                        AppLogger.logInfo(HistoryActivity.TAG, "thumbnail attached position : " + loader.position);
                        // A null or recycled bitmap is skipped: nothing is drawn and holder.loading is left
                        // unchanged.
                        if (this.bitmap != null && !this.bitmap.isRecycled()) {
                            // Encrypted items keep the mosaic image on top, with the real thumbnail set as the
                            // background.
                            if (loader.encrypted) {
                                loader.imageView.setImageResource(R.drawable.mosaic);
                                loader.imageView.setBackground(new BitmapDrawable(this.callback.loader.adapter.activity.getResources(), this.bitmap));
                            } else {
                                loader.imageView.setImageBitmap(this.bitmap);
                            }
                            // Fades the image in over 500 ms.
                            Animation anim = new AlphaAnimation(0.0f, 1.0f);
                            anim.setDuration(500);
                            loader.imageView.startAnimation(anim);
                            holder.loading = false;
                        }
                        // Type 3 is the type ThumbnailLoader sends to createVideoThumbnail. The play icon appears
                        // even when the bitmap was unusable.
                        if (loader.fileType == 3 && loader.playIcon != null) {
                            loader.playIcon.setVisibility(View.VISIBLE);
                        }
                        // Reached on every path past the position check, including a skipped bitmap.
                        LogItem.needReload(loader.reloadItem, false);
                    }
                }
            }
        }
    }

    static class ElapsedTimerTask implements Runnable {
        final HistoryActivity activity;
        final int targetSeconds;

        ElapsedTimerTask(HistoryActivity historyActivity, int targetSeconds) {
            this.activity = historyActivity;
            this.targetSeconds = targetSeconds;
        }

        @Override
        public void run() {
            // Reschedules every second only while isFirstLoad is true. Once false, the label updates
            // one last time and the loop ends.
            if (this.activity.isFirstLoad) {
                this.activity.uiHandler.postDelayed(this, 1000);
                // Stops counting at targetSeconds, so the remaining time never goes below zero.
                if (this.activity.lastState < this.targetSeconds) {
                    this.activity.lastState = this.activity.lastState + 1;
                }
            }
            this.activity.runOnUiThread(new TimerTextUpdater(this));
        }

        static class TimerTextUpdater implements Runnable {
            final ElapsedTimerTask task;

            TimerTextUpdater(ElapsedTimerTask elapsedTimerTask) {
                this.task = elapsedTimerTask;
            }

            @Override
            public void run() {
                // Remaining seconds: 3725 shows 01:02:05, 125 shows 02:05.
                int timeLeft = this.task.targetSeconds - this.task.activity.lastState;
                int hour = timeLeft / 3600;
                // Hours appear only from 3600 seconds up; % 60 drops whole hours from the minutes.
                if (hour >= 1) {
                    this.task.activity.pendingMessage = String.format("%02d:%02d:%02d", new Object[]{Integer.valueOf(hour), Integer.valueOf((timeLeft / 60) % 60), Integer.valueOf(timeLeft % 60)});
                } else {
                    this.task.activity.pendingMessage = String.format("%02d:%02d", new Object[]{Integer.valueOf((timeLeft / 60) % 60), Integer.valueOf(timeLeft % 60)});
                }
                this.task.activity.summaryView.setText(this.task.activity.pendingMessage);
            }
        }
    }

    /**
     * Confirming joins the channel only with network access and the RECORD_AUDIO permission,
     * requesting the permission at runtime if it is missing.
     */
    static class ChatDialogListener implements MessageDialogFragment.DialogListener {
        final HistoryActivity activity;

        ChatDialogListener(HistoryActivity historyActivity) {
            this.activity = historyActivity;
        }

        /**
         * The granted list is not inspected.
         */
        private void onRecordAudioGranted(List permissions) {
            this.activity.gotoNfcJoinChannel();
        }

        private void showRecordAudioDeniedDialog(Context c, List permissions) {
            this.activity.showDialog(this.activity.createDenyDialog(c));
        }

        @Override
        public void onCancelButton(String message) {
            AppLogger.logDebug(HistoryActivity.TAG, "GroupMemberDeletedDialog: onCancelButton()");
            this.activity.hideDialog();
        }

        @Override
        public void onCancelDialog(String message) {
            // Dismissing the dialog only logs; unlike the cancel button, it does not call hideDialog.
            AppLogger.logDebug(HistoryActivity.TAG, "GroupMemberDeletedDialog: onCancelDialog()");
        }

        @Override
        public void onClickConfirmButton(String message) {
            AppLogger.logDebug(HistoryActivity.TAG, "GroupMemberDeletedDialog: onClickConfirmButton()");
            this.activity.hideDialog();
            // Network is checked first, so no permission prompt appears while offline.
            if (!WalletUtils.isNetworkAvailable(this.activity.getApplicationContext())) {
                this.activity.showMessageById(R.string.toast_message_check_network_error, false);
            } else if (PermissionHelper.hasPermission(this.activity.getApplicationContext(), "android.permission.RECORD_AUDIO")) {
                this.activity.gotoNfcJoinChannel();
            } else {
                // Captured here because the deny dialog is built later, inside the denial callback.
                final Context context = ApplicationContextHelper.getInstance().getContext();
                PermissionHelper.request(this.activity.getApplicationContext()).runtime().permission("android.permission.RECORD_AUDIO")
                        .onGranted(permissions -> onRecordAudioGranted(permissions))
                        .onDenied(permissions -> showRecordAudioDeniedDialog(context, permissions)).start();
            }
        }

        /**
         * The extra argument is ignored.
         */
        @Override
        public void onClickConfirmButton(String message, String extra) {
            onClickConfirmButton(message);
        }
    }
}
