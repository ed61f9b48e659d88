package bramevio.trueme.ui.contact;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import bramevio.trueme.database.model.LogItem;
import bramevio.trueme.model.RubyLogManager;
import bramevio.trueme.model.SharedPrefManager;
import bramevio.trueme.model.SwitchboardManager;
import bramevio.trueme.model.listeners.OnHistoryActivityUpdateListener;
import bramevio.trueme.model.listeners.OnRubyLogCallback;
import bramevio.trueme.model.listeners.OnRubyLogListener;
import bramevio.trueme.model.models.ContactShortcut;
import bramevio.trueme.model.models.CreditTransferItem;
import bramevio.trueme.newfile.viewer.FileViewerActivity;
import bramevio.trueme.service.VoipService;
import bramevio.trueme.ui.widget.BasePinCodeActivity;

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
import app.util.DebugLog;
import app.util.JsonHelper;
import app.util.WalletUtils;

import app.voice.PlayerCallback;
import app.voice.VoicePlayer;
import app.notification.NotificationHelper;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import k1.LogItemViewHolder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * History screen for one contact or group target: lists its log items, opens attached files and
 * answers secure store requests. The list in logItems is replaced wholesale on the UI thread
 * whenever a new log list arrives.
 */
public class HistoryActivity extends BasePinCodeActivity implements View.OnClickListener, View.OnTouchListener,
        OnHistoryActivityUpdateListener, OnRubyLogListener {
    static final String TAG9 = DebugLog.getTagPrefix() + "HistoryActivity";
    ListView listView;
    private final List<LogItem> logItems;
    private int mode;
    private String targetId;
    private OnRubyLogCallback logCallback;
    private boolean hasMore;
    private boolean isPlaying;
    private boolean canProcess;
    private boolean autoDeleteEnabled;
    private long autoDeleteTimestamp;
    private long startTime;
    private boolean isReplyPanelOpen;
    private LinearLayout contentLayout;
    private String replyText;
    private EditText inputEditText;
    private VoicePlayer audioPlayer;
    private SimpleExoPlayerView playerView;
    private SimpleExoPlayer player;
    private Context context;
    private Activity activity;
    private CreditTransferItem creditTransferItem;
    private String highlightText;
    private boolean isR9Support;
    ImageView replyHintImage;
    private int itemCount;
    private Handler handler;
    private int playingPosition;
    private ContactHistoryAdapter adapter;
    private int selectedPosition;

    private ContactShortcut contactShortcut;
    private ContactShortcut shortcut;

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
            setVoiceMode2(0);
            b = true;
        } else {
            b = false;
        }
        return b;
    }

    private void initPlayer() {
        Log.i(TAG9, "initPlayer");
        DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
        AdaptiveVideoTrackSelection.Factory videoTrackSelectionFactory =
                new AdaptiveVideoTrackSelection.Factory(bandwidthMeter);
        DefaultTrackSelector trackSelector = new DefaultTrackSelector(videoTrackSelectionFactory);
        // The allocator hands out 65536-byte segments; the remaining arguments tune how much media
        // is buffered before and during playback.
        DefaultLoadControl loadControl = new DefaultLoadControl(
                new DefaultAllocator(true, 65536), 15000, 4000, 2500L, 3500L);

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
            NotificationHelper.getInstance(context).cancelUserNotification(contactShortcut.getEmail());
        }
        int index = position - 1;
        if (isFinishing()) {
            DebugLog.logWarn(TAG9, "activity is finishing");
            return null;
        }
        if (index >= 0 && index < logItems.size()) {
            // Recorded before the later checks, so the selection moves even if the item is then
            // rejected.
            selectedPosition = index;
            LogItem item = logItems.get(index);
            if (item == null) {
                DebugLog.logErrorFormat(TAG9, "item is null", index);
                return null;
            }
            final SwitchboardManager switchboard = SwitchboardManager.getInstance(this);
            // calling state 0 is idle
            if (switchboard.getCallingState() != 0) {
                DebugLog.logWarn(TAG9, "only work in idle mode");
                return null;
            }
            ContactShortcut target = switchboard.getContactFromMap(item.getTargetId());
            // mode 2 is group mode
            if (mode != 2 && target == null) {
                DebugLog.logError(TAG9, "target contact should not be null");
                return null;
            }
            DebugLog.logDebugFormatIfEnabled(TAG9, "target contact uid = %s", item.getTargetId());
            // With checkMode false every group item is rejected; with checkMode true a group item
            // passes even without a contact in the map.
            if (!checkMode && mode == 2) {
                DebugLog.logWarn(TAG9, "getValidatedLogItem: mMode == MODE_GROUP");
                return null;
            }
            return item;
        }
        DebugLog.logError(TAG9, "position is invalid");
        return null;
    }

    /**
     * The log list is ignored; arrival of the list only triggers the dialog.
     */
    private void onLogListReady(List<LogItem> logList) {
        showDialog2(createGroupNfcDialog(getApplicationContext()));
    }

    private void onLogListReadyWithContext(final Context context, List<LogItem> logList) {
        showDialog2(createDenyDialog(context));
    }

    /**
     * Both image views are hidden first, so every early return leaves them hidden. Images get a
     * mosaic overlay and load asynchronously through the adapter; PDFs and other files show a
     * fixed icon and the file name.
     */
    private void loadRepliedMsgImage(final ImageView repliedMsgImageView, final ImageView repliedMsgSecretMarkImageView,
                                     final View imageContainer, final LogItem logItem,
                                     final LogItemViewHolder holder, final int position) {
        DebugLog.logDebugIfEnabled(TAG9, "loadRepliedMsgImageView()");
        repliedMsgImageView.setVisibility(View.GONE);
        repliedMsgSecretMarkImageView.setVisibility(View.GONE);

        if (TextUtils.isEmpty(logItem.getFilePath())) {
            DebugLog.logDebug(TAG9, "loadRepliedMsgImageView: filePath is empty");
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
                        adapter.loadImageBitmap2(repliedMsgSecretMarkImageView, imageContainer,
                                repliedMsgSecretMarkImageView, logItem, position, holder);
                    }
                    repliedMsgSecretMarkImageView.setVisibility(View.VISIBLE);
                } else {
                    if (fileType == 2) {
                        repliedMsgSecretMarkImageView.setImageResource(R.drawable.mosaic);
                        repliedMsgSecretMarkImageView.setBackgroundColor(
                                getResources().getColor(android.R.color.transparent));
                        adapter.loadImageBitmap2(repliedMsgSecretMarkImageView, imageContainer,
                                repliedMsgSecretMarkImageView, logItem, position, holder);
                    }
                    repliedMsgSecretMarkImageView.setVisibility(View.VISIBLE);
                }
            } else {
                // A missing file marks both the item and the holder for reload and hides the
                // overlay until the file exists.
                repliedMsgSecretMarkImageView.setImageBitmap(null);
                LogItem.needReload(logItem, true);
                holder.reloadNeeded = true;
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
            DebugLog.logError(TAG9, "LogItem should not be null");
        }
    }

    /**
     * A null list leaves the current items untouched. Nothing is shown once the activity is
     * finishing.
     */
    private void displayLogList(final List<LogItem> logList) {
        DebugLog.logDebug(TAG9, "onGetLogList()");
        if (logList == null) {
            DebugLog.logWarn(TAG9, "logList is null");
            return;
        }
        DebugLog.logInfo(TAG9, "onGetLogList: logList size = " + logList.size());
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
                            DebugLog.logDebug(TAG9, "onGetLogList: mAutoDeleteMsgTimestamp = " + autoDeleteTimestamp);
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
                    DebugLog.logDebug(TAG9, "onGetLogList: readAndSendMessageAck()");
                    readAndSendMessageAck2(targetId);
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
     * Lets other classes route a finished log list into the private handler.
     */
    public static void forwardLogListReady(HistoryActivity activity, List<LogItem> logList) {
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
     * Same as forwardLogListReady, but the dialog is built with the given context.
     */
    public static void forwardLogListReadyWithContext(HistoryActivity activity, Context context,
                                                      List<LogItem> logList) {
        activity.onLogListReadyWithContext(context, logList);
    }

    private void openFile2(final LogItem logItem) {
        final String filePath = LogItem.getLogItemFileAbsolutePath(getFilesDir().getPath(), logItem);
        DebugLog.logDebugIfEnabled(TAG9, "openFile() filePath: " + filePath);
        if (TextUtils.isEmpty(filePath)) {
            DebugLog.logError(TAG9, "filePath should not be null");
            return;
        }
        DebugLog.logDebugFormatIfEnabled(TAG9, "filePath = %s", filePath);
        if (!new File(filePath).exists()) {
            DebugLog.logError(TAG9, "filePath does not exist");
            showMessageById(R.string.file_no_exist, true);
            return;
        }
        // file type 4 is audio, 2 image, 3 video, 5 and 6 unsupported documents
        final int fileType = WalletUtils.getFileTypeFromPath(filePath);
        // Audio toggles in place instead of opening the viewer. A reply text switches the voice
        // mode to 1 first.
        if (fileType == 4) {
            if (!TextUtils.isEmpty(replyText)) {
                setVoiceMode2(1);
            }
            if (isPlaying) {
                Log.i(TAG9, "stop now playing");
                audioPlayer.pause();
                // While already playing, the player decides whether to stop or restart and its
                // result becomes the new playing state.
                isPlaying = audioPlayer.playOrReplay(filePath, new PlayerCallback() {
                    @Override
                    public void onStop() {
                        Log.i(TAG9, "onPlayerStop");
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
                        Log.i(TAG9, "onPlayerStart");
                    }

                    @Override
                    public void onError(int error, String reason) {
                        Log.w(TAG9, "onPlayerError: error = " + error + ", reason = " + reason);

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
                        Log.i(TAG9, "onPlayerStop");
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
                        Log.i(TAG9, "onPlayerStart");
                    }

                    @Override
                    public void onError(int error, String reason) {
                        Log.w(TAG9, "onPlayerError: error = " + error + ", reason = " + reason);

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
                    DebugLog.logWarn(TAG9, "openFile: logItem is null");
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

                    DebugLog.logWarnIfEnabled(TAG9, "image file = " + item.getFilePath());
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
    private void acceptStoreFile2(final String logItemJsonString) {
        DebugLog.logDebug(TAG9, "acceptStoreFile()");
        DebugLog.logDebugIfEnabled(TAG9, "acceptStoreFile, logItemJsonString = " + logItemJsonString);
        final ContactShortcut selfContact = SharedPrefManager.getInstance(this).loadSignUpContact();
        if (selfContact == null) {
            Log.e(TAG9, "acceptStoreFile: selfContact is null");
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
                                    Log.w(TAG9, Log.getStackTraceString(jsonException));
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
        openFile2(logItem);
    }

}
