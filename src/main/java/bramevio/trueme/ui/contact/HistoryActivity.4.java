package bramevio.trueme.ui.contact;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;

import adapter.LogItemViewHolder;
import broadcast.LocalBroadcastHelper;
import app.filechooser.FileChooser;
import app.progress.LostFoundDialogFragment;
import app.progress.LostFoundDialogPresenter;
import lifecycle.ActivityEventManager;
import app.filelist.VideoPlayerWrapper;
import app.notification.NotificationHelper;
import util.AppLogger;
import util.FileUtils;
import app.voice.PlayerCallback;
import app.voice.VoicePlayer;
import app.voice.VoiceRecorder;

import bramevio.trueme.cloud.ruby.Callback;
import bramevio.trueme.database.model.LogItem;
import bramevio.trueme.model.RubyLogManager;
import bramevio.trueme.model.SharedPrefManager;
import bramevio.trueme.model.SwitchboardManager;
import bramevio.trueme.model.X3Manager;
import bramevio.trueme.model.listeners.OnHistoryActivityUpdateListener;
import bramevio.trueme.model.listeners.OnRubyLogCallback;
import bramevio.trueme.model.listeners.OnRubyLogListener;
import bramevio.trueme.model.models.ContactShortcut;
import bramevio.trueme.model.models.R2SwapNFTTransferItem;
import bramevio.trueme.newfile.viewer.FileViewerActivity;
import bramevio.trueme.ui.main.SplashActivity;
import bramevio.trueme.ui.widget.BasePinCodeActivity;

import com.fiziico.r2.R;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ui.SimpleExoPlayerView;
import com.google.gson.Gson;
import com.ix.sdk.key.KeyProxyManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * History screen for one contact, behind the PIN check of BasePinCodeActivity. It plays voice
 * items in place, opens other files in FileViewerActivity and handles the secure-file request
 * buttons.
 */
public class HistoryActivity extends BasePinCodeActivity
        implements View.OnClickListener, View.OnTouchListener, OnHistoryActivityUpdateListener, OnRubyLogListener {

    static final String TAG = AppLogger.getTagPrefix() + "HistoryActivity";

    private int duration;
    private LogItem agreeLogItem;

    private BroadcastReceiver broadcastReceiver;

    RelativeLayout replyHintContainer;
    TextView replyHintText;
    ListView listView;
    ImageView replyHintFile;
    ImageView replyHintImage;
    ImageView replyHintCancel;

    private LostFoundDialogPresenter actionDispatcher;
    private LostFoundDialogPresenter agreeRequest;
    private LostFoundDialogPresenter bottomSheetPresenter;

    private VideoPlayerWrapper playbackHelper;
    private SimpleExoPlayer player;
    private SimpleExoPlayerView playerView;

    private Handler handler;
    private int mode;
    private final List<LogItem> logItems;

    private int selectedItemIndex;
    private FileChooser mediaPicker;

    private HistoryAdapter historyAdapter;

    private R2SwapNFTTransferItem swapNftItem;
    private String contactUid;

    private VoiceRecorder voiceRecorder;
    private VoicePlayer voicePlayer;
    private boolean isListScrolling;
    private String replyText;

    private LinearLayout voicePanel;
    TextView voiceWarning;
    private ImageView voiceDelete;
    private ImageView voiceSend;
    private ImageView voiceRecord;
    private ImageView voiceRecorded;
    private ImageView voicePause;

    private AnimationDrawable animation;

    private ContactShortcut shortcut;
    Handler uiHandler;
    private boolean isReplyPanelOpen;
    private boolean isPlaying;
    private int playingItemIndex;
    private boolean isDirtyData;
    private int dimensionPx;
    private Context context;
    private Activity activity;
    boolean isFirstLoad;
    private ContactShortcut contactShortcut;
    RelativeLayout headerLayout;

    private AbsListView.OnScrollListener scrollListener;

    private AdapterView.OnItemClickListener itemClickListener;

    private LostFoundDialogFragment.ActionListener sendCallback;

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
            if (!TextUtils.isEmpty(replyText)) {
                setVoiceMode(1);
            }

            // Both branches pause the current clip before starting the new one. When a clip was
            // already playing, the value returned by playOrReplay becomes the new playing state;
            // otherwise the state is set to true outright.
            if (isPlaying) {
                Log.i(TAG, "stop now playing");
                voicePlayer.pause();
                isPlaying = voicePlayer.playOrReplay(filePath, new PlayerCallback() {
                    @Override
                    public void onStop() {
                        Log.i(TAG, "onPlayerStop");
                        isPlaying = false;
                        playingItemIndex = -1;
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
                    public void onStart() {
                        Log.i(TAG, "onPlayerStart");
                    }

                    @Override
                    public void onError(int playbackState, String message) {
                        // An error resets the same state as a normal stop but sends no opened ack.
                        Log.w(TAG, "onPlayerError: error = " + playbackState + ", reason = " + message);
                        isPlaying = false;
                        playingItemIndex = -1;
                        resetAnimation();
                    }
                }, isPlaying);
            } else {
                voicePlayer.pause();
                voicePlayer.playOrReplay(filePath, new PlayerCallback() {
                    @Override
                    public void onStop() {
                        Log.i(TAG, "onPlayerStop");
                        isPlaying = false;
                        playingItemIndex = -1;
                        resetAnimation();

                        if ((item.getSubtype().equalsIgnoreCase("file received")) && (!item.getCreditTransferId().equalsIgnoreCase("received_image_ack")) && (fileType == 4)) {
                            sendOpenedAck(item.getMessageId());
                            item.setCreditTransferId("received_image_ack");
                            RubyLogManager.getInstance().updateLogItemByMessageId(item, null);
                        }
                    }

                    @Override
                    public void onStart() {
                        Log.i(TAG, "onPlayerStart");
                    }

                    @Override
                    public void onError(int playbackState, String message) {
                        Log.w(TAG, "onPlayerError: error = " + playbackState + ", reason = " + message);
                        isPlaying = false;
                        playingItemIndex = -1;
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
            VoicePlayer currentPlayer = voicePlayer;
            if (currentPlayer != null) {
                currentPlayer.pause();
                voicePlayer.stop();
                isPlaying = false;
            }

            Intent intent = new Intent(HistoryActivity.this, FileViewerActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("file_original_path", filePath);
            bundle.putString("file_uid_from_history", contactUid);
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
                        NotificationHelper.getInstance(context).cancelUserNotification(contactShortcut.getEmail());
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

                    selectedItemIndex = i;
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
                        NotificationHelper.getInstance(context).cancelUserNotification(contactShortcut.getEmail());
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

                    selectedItemIndex = i;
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
                                    agreeRequest.dismiss();
                                    agreeRequest.show(7, 34, item.getLogItemJsonString(), sendCallback);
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

        bottomSheetPresenter = new LostFoundDialogPresenter();
        bottomSheetPresenter.setFragmentManager(getSupportFragmentManager());

        // FLAG_SECURE keeps the window out of screenshots and off non-secure displays.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);

        // A reload refreshes the list and then the X3 file list of the signed-up contact. On
        // success the group X3 button is shown or hidden; on failure it keeps its current
        // visibility.
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent != null) {
                    String action = intent.getAction();
                    if (action != null) {
                        if (action.equals("action_history_reload")) {
                            AppLogger.logInfo(TAG, "onReceive: action_history_reload");
                            // The adapter can still be null here, because the first reload is sent
                            // before the adapter is created.
                            if (historyAdapter != null) {
                                historyAdapter.notifyDataSetChanged();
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
        if (Build.VERSION.SDK_INT >= 33) {
            context.registerReceiver(broadcastReceiver,
                    new IntentFilter("action_history_reload"),
                    Context.RECEIVER_EXPORTED);
        } else {
            LocalBroadcastHelper.getInstance(context).registerReceiver(
                    broadcastReceiver,
                    new IntentFilter("action_history_reload")
            );
        }

        LocalBroadcastHelper.getInstance(context).sendBroadcast(new Intent("action_history_reload"));
        // Every findViewById call below needs this layout, so nothing that looks up views may move
        // above this line.
        setContentView(R.layout.activity_history);
        setSnackbarContainer(this.findViewById(R.id.base_container));

        voicePanel = (LinearLayout) this.findViewById(R.id.layout_voice_panel);
        voicePanel.setOnClickListener(this);
        voicePanel.setVisibility(View.GONE);
        isReplyPanelOpen = false;
        isDirtyData = false;
        isFirstLoad = false;

        voiceWarning = (TextView) findViewById(R.id.voice_waring);
        voiceWarning.setVisibility(View.VISIBLE);

        voiceDelete = (ImageView) this.findViewById(R.id.image_voice_mail_cancel);
        voiceDelete.setOnClickListener(this);
        voiceDelete.setVisibility(View.GONE);

        voiceSend = (ImageView) this.findViewById(R.id.image_voice_mail_send);
        voiceSend.setOnClickListener(this);
        voiceSend.setVisibility(View.GONE);

        voiceRecord = (ImageView) this.findViewById(R.id.image_voice_record);
        voiceRecord.setOnTouchListener(this);
        voiceRecord.setVisibility(View.VISIBLE);

        voiceRecorded = (ImageView) this.findViewById(R.id.image_voice_recorded);
        voiceRecorded.setOnClickListener(this);
        voiceRecorded.setVisibility(View.GONE);

        voicePause = (ImageView) this.findViewById(R.id.image_voice_pause);
        voicePause.setOnClickListener(this);
        voicePause.setVisibility(View.GONE);

        // The pause image's drawable must be an AnimationDrawable in the layout, or this cast
        // throws.
        animation = (AnimationDrawable) voicePause.getDrawable();

        historyAdapter = new HistoryAdapter(this);
        listView = (ListView) findViewById(R.id.logList);
        listView.setAdapter(historyAdapter);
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
        voicePlayer = new VoicePlayer(getBaseContext());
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
}
