package bramevio.trueme.ui.contact;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;
import bramevio.trueme.database.model.GroupItem;
import bramevio.trueme.database.model.LogItem;
import bramevio.trueme.model.RubyLogManager;
import bramevio.trueme.model.SharedPrefManager;
import bramevio.trueme.model.SwitchboardManager;
import bramevio.trueme.model.X3Manager;
import bramevio.trueme.model.listeners.OnHistoryActivityUpdateListener;
import bramevio.trueme.model.listeners.OnRubyLogCallback;
import bramevio.trueme.model.listeners.OnRubyLogListener;
import bramevio.trueme.model.models.ContactShortcut;
import bramevio.trueme.model.models.CreditTransferItem;
import bramevio.trueme.model.models.ExpiredTimeInfo;
import bramevio.trueme.ui.widget.BasePinCodeActivity;
import broadcast.LocalBroadcastHelper;
import callback.DecryptCallback2;
import com.fiziico.r2.R;
import com.google.gson.Gson;
import crypto.FileCryptoManager;
import app.filechooser.FileChooser;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import app.progress.LostFoundDialogPresenter;
import app.util.DebugLog;
import app.voice.StatusListener;
import app.voice.VoicePlayer;
import app.voice.VoiceRecorder;

public class HistoryActivity extends BasePinCodeActivity implements View.OnClickListener, View.OnTouchListener, OnHistoryActivityUpdateListener, OnRubyLogListener {

    static final String TAG9 = DebugLog.getTagPrefix() + "HistoryActivity";

    private Context context;
    ListView listView;

    /**
     * Live list shared with the adapter and handed out by getLogItems(); only mutate it on the UI
     * thread and follow each change with adapter.notifyDataSetChanged().
     */
    final private List logItems;
    private ContactHistoryAdapter adapter;
    /**
     * 1 means a one-to-one chat keyed by contact; 2 means a group chat keyed by groupItem and
     * loaded from startTime onward.
     */
    private int mode;
    private int selectedPosition;
    private String targetId;
    private OnRubyLogCallback logCallback;
    private long startTime;
    private ContactShortcut contact;
    private GroupItem groupItem;
    private ImageView micIcon;
    private boolean isReplyPanelOpen;
    private boolean isPlaying;
    private int playingPosition;
    private VoicePlayer audioPlayer;
    private long autoDeleteTimestamp;

    private LostFoundDialogPresenter actionDispatcher;
    private FileChooser mediaFilePicker;

    private StatusListener statusListener;
    private boolean autoDeleteMsgEnable;

    private LinearLayout layout;
    private VoiceRecorder voiceRecorder;
    private ContactShortcut shortcut;
    private Rect outRect;
    private String pendingMsg;
    TextView summaryView;
    private CreditTransferItem creditTransferItem;

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        DebugLog.logDebugFormat(TAG9, "requestCode = %d", requestCode);

        // Denial is decided by asking the system again for each permission, not by reading
        // grantResults; an empty permissions array counts as fully granted.
        List<String> permissionsDenied = Collections.synchronizedList(new ArrayList<String>());
        for (int i = 0, count = permissions.length; i < count; ++i) {
            int status = ContextCompat.checkSelfPermission(this, permissions[i]);
            if (status != PackageManager.PERMISSION_GRANTED) {
                permissionsDenied.add(permissions[i]);
            }
        }

        String TAG = TAG9;

        // Each request code follows the same rule: if anything is still denied, open the app's
        // settings page and close this screen.
        if (requestCode == 1104) {
            if (permissionsDenied.size() == 0) {
                DebugLog.logDebug(TAG, "No any permission need grant");
                mediaFilePicker.showFileChooser2(context, getString(R.string.picker_choose_media_files), FileChooser.getMediaMimeTypes2(), true);
            }
            else {
                DebugLog.logWarnFormat(TAG, "some permissions need grant. count = %d", permissionsDenied.size());
                startInstalledAppDetailsActivity2();
                finish();
            }
        } else if (requestCode == 1110) {
            if (permissionsDenied.size() == 0) {
                DebugLog.logDebug(TAG, "No any permission need grant");
                // selectedPosition must have been set through setSelectedPosition() before this
                // request; the null check only covers a null entry, not an index outside the list.
                LogItem item = (LogItem) logItems.get(selectedPosition);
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
                        showDialog2(createExpiredR2CallDialog(this));
                    } else {
                        SM.showContactMakeCallDialog(contact,true);
                    }
                } else {
                    DebugLog.logError(TAG, "target contact should not be null");
                }

            } else {
                DebugLog.logWarnFormat(TAG, "some permissions need grant. count = %d", permissionsDenied.size());
                startInstalledAppDetailsActivity2();
                finish();
            }
        } else if(requestCode == 1109){
            if (permissionsDenied.size() == 0) {
                DebugLog.logDebug(TAG, "No any permission need grant");
                // Granting the microphone toggles the voice reply panel; the keyboard is hidden
                // only when the panel opens.
                if (isReplyPanelOpen) {
                    isReplyPanelOpen = false;
                    layout.setVisibility(View.GONE);
                    Log.i(TAG, "buttonVoice clicked, hide mic button");
                } else {
                    hideSoftInputIfFocused();
                    layout.setVisibility(View.VISIBLE);
                    Log.i(TAG, "buttonVoice clicked, show mic button");
                    isReplyPanelOpen = true;
                }
            } else {
                DebugLog.logWarnFormat(TAG, "some permissions need grant. count = %d", permissionsDenied.size());
                startInstalledAppDetailsActivity2();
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
                    intent.putExtra("extra_contact_shortcut", new Gson().toJson(contact));
                } else {
                    intent.putExtra("extra_group_item", groupItem.GroupItemToJsonString());
                }
                startActivity(intent);
            } else {
                DebugLog.logWarnFormat(TAG, "some permissions need grant. count = %d", permissionsDenied.size());
                startInstalledAppDetailsActivity2();
                finish();
            }
        } else if (requestCode == 1112) {
            if (permissionsDenied.size() == 0) {
                // All necessary permissions are granted
                DebugLog.logDebug(TAG9, "No any permission need grant");
                continueAfterPermissionsGranted();
            }
            else {
                DebugLog.logWarnFormat(TAG9, "some permissions need grant. count = %d", permissionsDenied.size());
                startInstalledAppDetailsActivity2();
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
        DebugLog.logDebug(TAG9, "onResume()");
        super.onResume();
        if (contact != null) {
            // Re-read on every resume so the fire icon follows an auto-delete setting changed
            // elsewhere.
            autoDeleteMsgEnable = SwitchboardManager.getInstance().isContactAutoDelete(contact);
            DebugLog.logDebugIfEnabled(TAG9, "onResume: mAutoDeleteMsgEnable = " + autoDeleteMsgEnable);
            View actionbarView = findViewById(R.id.actionbar_history);
            if (autoDeleteMsgEnable) {
                actionbarView.findViewById(R.id.fire_off).setVisibility(View.GONE);
                actionbarView.findViewById(R.id.fire_on).setVisibility(View.VISIBLE);
            } else {
                actionbarView.findViewById(R.id.fire_on).setVisibility(View.GONE);
                actionbarView.findViewById(R.id.fire_off).setVisibility(View.VISIBLE);
            }
        }

        if(contact!=null)
        {
            X3Manager.getInstance().showX3(true);
            if (SwitchboardManager.getInstance().isContainHashX3Group(contact.getEmail())) {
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
        String TAG = TAG9;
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
        String TAG = TAG9;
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
                            DebugLog.logDebugIfEnabled(TAG9, "onRubyLogMultipleChanged: setSelection = " + count);
                            listView.setSelection(count);
                            View view = listView.getChildAt(count);
                            if (view != null) {
                                DebugLog.logDebugIfEnabled(TAG9, "onRubyLogMultipleChanged: requestFocus = " + count);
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
        String TAG = TAG9;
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
                        DebugLog.logDebug(TAG9, "onRubyLogPosted(), new item");
                        DebugLog.logDebugFormatIfEnabled(TAG9, "onRubyLogPosted(), new item = %s", logItem.getSubtype());
                        DebugLog.logDebugIfEnabled(TAG9, "onRubyLogPosted(), new item logItem.id = " + logItem.getId());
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
                                DebugLog.logDebug(TAG9, "onRubyLogPosted: mAutoDeleteMsgTimestamp = " + autoDeleteTimestamp);
                            }
                            // Unread items ask for an ack unless they are call records.
                            if (logItem.getReadStatus() == 0 && !logItem.getSubtype().equalsIgnoreCase("call in") && !logItem.getSubtype().equalsIgnoreCase("call out")) {
                                requestAck = true;
                                DebugLog.logDebug(TAG9, "onRubyLogPosted: readAndSendMessageAck");

                            }
                            if(logItem.getSubtype().equalsIgnoreCase("decrypted text received"))
                            {
                                ContactShortcut r2WalletContact = SharedPrefManager.getInstance().loadSignUpContact();
                                // The content is passed through the crypto manager with the
                                // signed-up contact's uid and public key; only a result matching
                                // the sender-confirmed transfer text broadcasts a history reload.
                                // Failures are ignored.
                                FileCryptoManager.getInstance().encryptFile(logItem.getContent(), r2WalletContact.getUid(), r2WalletContact.getPublicKey(), new DecryptCallback2() {
                                    @Override
                                    public void onText(String text) {
                                        if (!TextUtils.isEmpty(text)) {
                                            if(text.equalsIgnoreCase(getString(R.string.ruby_log_x3_share_transfer_is_confirmed_by_sender))) {
                                                DebugLog.logDebug(TAG9, "onRubyLogPosted: getS3p2pList");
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
                                DebugLog.logDebug(TAG9, "onRubyLogPosted: readAndSendMessageAck");
                            }

                            // These sent subtypes ack only with read status 101; this branch takes
                            // priority over requestAck, so readAndSendMessageAck2 runs at most
                            // once per item.
                            if ((logItem.getSubtype().equalsIgnoreCase("r2 swap nft sent")
                                || logItem.getSubtype().equalsIgnoreCase("x3 share sent")
                                || logItem.getSubtype().equalsIgnoreCase("r2 box premium sent")
                                || logItem.getSubtype().equalsIgnoreCase("credits received")
                                || logItem.getSubtype().equalsIgnoreCase("request_store_secure_file_send")
                                )
                                && logItem.getReadStatus() == 101) {
                                DebugLog.logDebug(TAG9, "onRubyLogPosted: readAndSendMessageAck");
                                readAndSendMessageAck2(targetId);
                            } else {
                                if (requestAck) {
                                    readAndSendMessageAck2(targetId);
                                }
                            }
                            final int count = adapter.getCount();
                            listView.post(new Runnable() {
                                @Override
                                public void run() {
                                    DebugLog.logDebugIfEnabled(TAG9, "onRubyLogPosted: setSelection = " + count);
                                    listView.setSelection(count);
                                    View view = listView.getChildAt(count);
                                    if (view != null) {
                                        DebugLog.logDebugIfEnabled(TAG9, "onRubyLogPosted: requestFocus = " + count);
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
                        DebugLog.logDebug(TAG9, "onRubyLogPosted(), update item");
                        DebugLog.logDebugFormatIfEnabled(TAG9, "onRubyLogPosted(), update item = %s", logItem.getSubtype());
                        DebugLog.logDebugIfEnabled(TAG9, "onRubyLogPosted(), update item logItem.id = " + logItem.getId());

                        if (logItem.getAutoDeleteMsgTimestamp() > 0) {
                            autoDeleteTimestamp = logItem.getCreatedDatetime();
                            DebugLog.logDebug(TAG9, "onRubyLogPosted: mAutoDeleteMsgTimestamp = " + autoDeleteTimestamp);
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
                                    DebugLog.logDebugFormat(TAG9, "onRubyLogPosted(), it.filePath = %s", it.getFilePath());
                                }
                                if (!TextUtils.isEmpty(logItem.getFilePath())) {
                                    DebugLog.logDebugFormat(TAG9, "onRubyLogPosted(), theItem.filePath = %s", logItem.getFilePath());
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
                                DebugLog.logDebugIfEnabled(TAG9, "onRubyLogPosted: setSelection = " + count);
                                listView.setSelection(count);
                                View view = listView.getChildAt(count);
                                if (view != null) {
                                    DebugLog.logDebugIfEnabled(TAG9, "onRubyLogPosted: requestFocus = " + count);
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
                                DebugLog.logDebugIfEnabled(TAG9, "onRubyLogPosted: setSelection = " + count);
                                listView.setSelection(count);
                                View view = listView.getChildAt(count);
                                if (view != null) {
                                    DebugLog.logDebugIfEnabled(TAG9, "onRubyLogPosted: requestFocus = " + count);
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
        DebugLog.logDebug(TAG9, "onStart()");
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
                showDialog2(createGroupMemberDeletedDialog(context));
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
        String TAG = TAG9;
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
        String TAG = TAG9;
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

                Vibrator v2 = (Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE);
                // 40 ms haptic cue that recording has started.
                v2.vibrate(40);
                micIcon.setImageResource(R.drawable.ic_mic_2);
                // Voice notes are written under the app's private files directory.
                String path = getFilesDir().getPath() + "/secretFiles/voiceFiles/";
                voiceRecorder.startRecording(path, statusListener);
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
    public List getLogItems() {
        return logItems;
    }

    public void setSelectedPosition(int position) {
        this.selectedPosition = position;
    }

    public int getChatType() {
        return mode;
    }

    public ContactShortcut getContact() {
        return contact;
    }
}
