/*
 * Runs a screen that asks R2DropManager to create a chat room, shows the room's share URL, and
 * turns a stored 2FA payload into a contact before opening the conversation screen. onCreate sets
 * up the views and starts room creation. The network callbacks and checkPendingR2Drop post codes
 * to MessageHandler, which switches the hint text and the share, retry and next buttons. The room
 * ID and the payload are kept in SharedPrefManager, which createChatRoom, checkPendingR2Drop and
 * deleteChatRoom all read or clear. When the switchboard reports a contact list change and the
 * added contact has a uid, R2DropHistoryActivity is opened. Otherwise onDestroy deletes the room
 * and the contact.
 */
package bramevio.trueme.ui.contact;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import bramevio.trueme.cloud.ruby.Callback.DefaultCallback;
import bramevio.trueme.cloud.ruby.Callback.NormalCallback;
import bramevio.trueme.cloud.ruby.model.RestfulError;
import bramevio.trueme.model.R2DropManager;
import bramevio.trueme.model.SharedPrefManager;
import bramevio.trueme.model.SwitchboardManager;
import bramevio.trueme.model.listeners.OnSwitchboardListener;
import bramevio.trueme.model.models.ContactShortcut;
import bramevio.trueme.model.models.R2Drop2faPayLoadInfo;
import bramevio.trueme.model.models.R2DropCreateChatRoom;
import bramevio.trueme.ui.toolbox.QRCodeReaderActivity;
import bramevio.trueme.ui.widget.BasePinCodeActivity;
import bramevio.trueme.ui.widget.MessageDialogFragment;

import com.fiziico.r2.R;

import app.contact.CurrentActivityTracker;
import app.progress.LostFoundDialogPresenter;
import app.util.DebugLog;
import app.util.FabricEvents;
import app.util.WalletUtils;
import broadcast.LocalBroadcastHelper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Implements OnSwitchboardListener so that a contact list update can move the user on to the
 * conversation once the drop contact exists.
 */
public class R2DropActivity extends BasePinCodeActivity
        implements View.OnClickListener , OnSwitchboardListener {
    private final static String LOG_TAG = DebugLog.getTagPrefix() + "R2DropActivity";

    private LostFoundDialogPresenter fragmentHelper;
    /**
     * These four fields stay empty until the createChatRoom success callback fills them from the
     * first clientInfos entry. addContactBy2FA refuses to continue while any of the user ID, room
     * ID or email is empty.
     */
    private String clientUserId = "";
    private String roomId = "";
    private String shareUrl = "";
    private String userEmail = "";
    /**
     * Set only after addR2DropContact reports success. While it is null, onNotifyUpdateContactList
     * returns early and deleteR2DropContact does nothing.
     */
    private ContactShortcut r2DropContact;
    private Context context;
    private MessageHandler messageHandler;
    private TextView hintView;
    private TextView channelView;
    private Button shareButton;
    private Button retryButton;
    private Button nextButton;
    private SwitchboardManager switchboardManager;
    /**
     * Set true by startR2DropConversation so that onDestroy keeps the room and contact for the
     * conversation screen instead of deleting them.
     */
    private boolean navigatingToConversation = false;

    /**
     * Both registrations in onCreate filter on "finish_r2_drop_finish" alone, so only the first
     * branch ever finishes the activity.
     */
    private BroadcastReceiver finishReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("finish_r2_drop_finish")) {
                R2DropActivity.this.finish();
            } else if (action.equals("finish_r2_drop_start")) {
                // nothing to do when a drop starts
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        DebugLog.logDebug(LOG_TAG, "onCreate()");
        super.onCreate(savedInstanceState);
        messageHandler = new MessageHandler(this);

        // On API 33 and above the system registerReceiver needs an explicit export flag. Below
        // that a local broadcast helper is used. onDestroy repeats the same version check so the
        // receiver is unregistered from the same place it was registered.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(finishReceiver, new IntentFilter("finish_r2_drop_finish"),Context.RECEIVER_EXPORTED);
        }
        else {
            LocalBroadcastHelper.getInstance(this).registerReceiver(finishReceiver, new IntentFilter("finish_r2_drop_finish"));
        }

        // Once registered, onNotifyUpdateContactList can fire at any time. The listener is removed
        // in onDestroy, and earlier in onNotifyUpdateContactList just before navigating.
        switchboardManager = SwitchboardManager.getInstance(this);
        switchboardManager.registerOnSwitchboardListener(this);

        this.fragmentHelper = new LostFoundDialogPresenter();
        this.fragmentHelper.setFragmentManager(getSupportFragmentManager());

        setContentView(R.layout.activity_r2_drop);
        setSnackbarContainer(this.findViewById(R.id.base_container));
        context = this;

        TextView titleTextView = (TextView) findViewById(R.id.title);
        titleTextView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.r2_drop_chat,0,0,0);
        View backHandle = findViewById(R.id.back);
        backHandle.setOnClickListener(this);
        titleTextView.setText(R.string.page_title_r2_drop_creation);
        View toolbar = findViewById((R.id.actionbar));
        AppCompatImageView backImage = (AppCompatImageView) toolbar.findViewById(R.id.back);
        backImage.setColorFilter(context.getResources().getColor(R.color.status_bar_background_group));
        backImage.setImageDrawable(getDrawable(R.drawable.back_blue));
        hintView = (TextView) findViewById(R.id.r2_drop_hint);
        channelView = (TextView) findViewById(R.id.r2_drop_channel);
        shareButton = (Button) findViewById(R.id.share_button);
        retryButton = (Button) findViewById(R.id.retry_button);
        nextButton = (Button) findViewById(R.id.next_button);
        shareButton.setBackgroundColor(getResources().getColor(R.color.status_bar_background_group));
        retryButton.setBackgroundColor(getResources().getColor(R.color.status_bar_background_group));
        nextButton.setBackgroundColor(getResources().getColor(R.color.status_bar_background_group));

        // Starting state: share is disabled and retry and next are hidden until MessageHandler
        // applies one of the showR2Drop* or showOnlyRetry layouts.
        shareButton.setEnabled(false);
        retryButton.setVisibility(android.view.View.GONE);
        nextButton.setVisibility(android.view.View.GONE);
        nextButton.setEnabled(false);

        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // shareUrl stays empty until room creation succeeds, so an early tap sends
                // nothing.
                if (!TextUtils.isEmpty(shareUrl)) {
                    Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
                    sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareUrl);
                    sendIntent.setType("text/plain");
                    sendIntent.putExtra(Intent.EXTRA_TITLE, getString(R.string.r2_drop_url_share_by_other_app));
                    startActivity(Intent.createChooser(sendIntent, null));
                }
            }
        });

        // Retry builds a brand new room. createChatRoom clears the stored room ID and payload
        // before it makes the request.
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                createChatRoom(false);
            }
        });

        // createChatRoom clears the stored room ID and payload. Unless its success callback has
        // already saved a new ID, the checkPendingR2Drop call in the following onResume finds both
        // empty and posts a second START message.
        createChatRoom(false);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        DebugLog.logDebugFormat(LOG_TAG, "onActivityResult: requestCode = %d, resultCode = %d",
                requestCode, resultCode);

        // 1010 is the request code used to launch QRCodeReaderActivity from
        // onRequestPermissionsResult. A successful result is only logged.
        if (requestCode == 1010) {
            if (resultCode == RESULT_OK && data != null) {
                DebugLog.logInfo(LOG_TAG, "onActivityResult: REQUEST_LICENSE_QRCODE");
            }
        }
    }

    @Override
    public void onBackPressed() {
        DebugLog.logDebug(LOG_TAG, "onBackPressed()");
        // super is not called, so Back never closes the screen directly. Leaving always goes
        // through the exit dialog, whose confirm button finishes the activity.
        showDialog(createExitDialog(this));
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back: {
                showDialog(createExitDialog(this));
            }
            break;
            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        DebugLog.logDebug(LOG_TAG, "onDestroy()");
        switchboardManager.unregisterOnSwitchboardListener(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            unregisterReceiver(finishReceiver);
        } else {
            LocalBroadcastHelper.getInstance(context).unregisterReceiver(finishReceiver);
        }
        // After a handoff to the conversation, the room and contact are kept and the flag is
        // reset. In every other case the server room, the stored IDs and the local drop contact
        // are removed.
        if (navigatingToConversation) {
            navigatingToConversation = false;
        } else {
            deleteChatRoom();
            deleteR2DropContact(r2DropContact);
        }
        super.onDestroy();
    }

    @Override
    public void onNotifyUpdateContactList() {
        DebugLog.logDebug(LOG_TAG, "onNotifyUpdateContactList()");

        // Contact list updates can arrive before the drop contact has been added. Those updates
        // are ignored here.
        if (r2DropContact == null) {
            DebugLog.logDebug(LOG_TAG, "onNotifyUpdateContactList: mR2DropContact is empty");
            return;
        }

        // The uid is the userID taken from the 2FA payload in addContactBy2FA. The listener is
        // removed first so that later list updates cannot launch the conversation a second time.
        // An empty uid posts EXIT, which shows the retry layout.
        if (!TextUtils.isEmpty(r2DropContact.getUid())) {
            switchboardManager.unregisterOnSwitchboardListener(this);
            startR2DropConversation(r2DropContact);
        } else {
            messageHandler.sendEmptyMessage(MessageHandler.MESSAGE_CREATE_CHATROOM_EXIT);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        DebugLog.logDebugFormat(LOG_TAG, "requestCode = %d", requestCode);

        // Checks the current permission state of each requested permission instead of reading
        // grantResults. Any permission that is still denied is collected.
        List<String> needPermissionList = Collections.synchronizedList(new ArrayList<String>());
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
               needPermissionList.add(permission);
            }
        }
        switch (requestCode) {
            // If every permission in request 1106 is granted, the QR reader opens with request
            // code 1010. Otherwise the user is sent to the app settings and this screen finishes,
            // and onDestroy then deletes the room and contact.
            case 1106: {
                if (needPermissionList.size() == 0) {
                    DebugLog.logDebug(LOG_TAG, "No any permission need grant");
                    FabricEvents.accountQrCodeEvent();
                    startActivityForResult(new Intent(context, QRCodeReaderActivity.class), 1010);
                } else {
                    DebugLog.logWarnFormat(LOG_TAG, "some permissions need grant. count = %d", needPermissionList.size());
                    startInstalledAppDetailsActivity();
                    finish();
                }
            }
            break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    @Override
    protected void onResume() {
        DebugLog.logDebug(LOG_TAG, "onResume()");
        super.onResume();
        // Runs on every resume, so a payload or room ID saved while the activity was in the
        // background is acted on when it returns.
        checkPendingR2Drop();
    }

    /**
     * Each failed check posts EXIT, which shows the retry layout. The checks run in order:
     * activity finishing, empty name or email, the email matching the signed-up user's own email,
     * then email format.
     */
    private void addContact(String userID, String userDisplayName, String email, String publickey) {
        DebugLog.logDebug(LOG_TAG, "addContact()");

        if (this.isFinishing()) {
            DebugLog.logError(LOG_TAG, "updateContact: activity is finishing");
            messageHandler.sendEmptyMessage(MessageHandler.MESSAGE_CREATE_CHATROOM_EXIT);
            return;
        }

        DebugLog.logDebugFormatIfEnabled(LOG_TAG, "addContact: user name = %s, email = %s", userDisplayName, email);
        if (TextUtils.isEmpty(userDisplayName) || TextUtils.isEmpty(email)) {
            DebugLog.logError(LOG_TAG, "addContact: username and email should not be null");
            messageHandler.sendEmptyMessage(MessageHandler.MESSAGE_CREATE_CHATROOM_EXIT);
            return;
        }

        DebugLog.logInfo(LOG_TAG, "addContact: Add contact");
        ContactShortcut signUpContact = SharedPrefManager.getInstance(this).loadSignUpContact();
        if (signUpContact != null) {
            String signUpContactMail = signUpContact.getEmail();
            // Stops the user from adding their own signed-up email as the drop contact.
            if (signUpContactMail != null && signUpContactMail.equals(email)) {
                DebugLog.logError(LOG_TAG, "Failed to add yourself");
                messageHandler.sendEmptyMessage(MessageHandler.MESSAGE_CREATE_CHATROOM_EXIT);
                return;
            }
        }

        if (!WalletUtils.isValidEmail(email)) {
            DebugLog.logError(LOG_TAG, "addContact: email invalid");
            messageHandler.sendEmptyMessage(MessageHandler.MESSAGE_CREATE_CHATROOM_EXIT);
            return;
        }

        // The stored display name is the fixed notification string resource. The userDisplayName
        // argument is only checked for emptiness above.
        final ContactShortcut contact = new ContactShortcut(
                9,
                userID,
                "0",
                getString(R.string.notification_r2_drop_user_display_name),
                email,
                email,
                "",
                publickey,
                true,
                "android",
                WalletUtils.getAppVersionName());

        SwitchboardManager.getInstance(this).addR2DropContact(contact, new NormalCallback() {
            @Override
            public void onFail() {
                messageHandler.sendEmptyMessage(MessageHandler.MESSAGE_CREATE_CHATROOM_EXIT);
            }

            @Override
            public void onSucceeded() {
                // Storing the contact only on success lets onNotifyUpdateContactList and onDestroy
                // treat null as "no contact was added".
                r2DropContact = contact;
            }
        });
    }

    /**
     * A stored payload takes priority and is posted with RECEIVED_PAYLOAD. Without a payload, a
     * stored room ID posts EXISTED_CHATROOM, which shows the share layout. With neither, START is
     * posted.
     */
    private void checkPendingR2Drop() {
        String payLoad2FAString = SharedPrefManager.getInstance().load2faPayLoad();
        String roomID = SharedPrefManager.getInstance().loadR2DropRoomID();

        if (TextUtils.isEmpty(payLoad2FAString)) {
            if (TextUtils.isEmpty(roomID)) {
                messageHandler.sendEmptyMessage(MessageHandler.MESSAGE_CREATE_CHATROOM_START);
            } else {
                messageHandler.sendEmptyMessage(MessageHandler.MESSAGE_EXISTED_CHATROOM);
            }
        } else {
            // obtainMessage(what, obj) carries the payload string in msg.obj, and the handler
            // casts it back to String.
            messageHandler.sendMessage(messageHandler.obtainMessage(MessageHandler.MESSAGE_RECEIVED_PAYLOAD, payLoad2FAString));
        }
    }

    /**
     * Only the user ID and public key come from the payload. The room ID and email come from
     * fields that createChatRoom fills, so if no room was created in this activity instance the
     * method posts EXIT.
     */
    private void addContactBy2FA(String payLoad2faString) {
        DebugLog.logDebug(LOG_TAG, "addContactBy2FA()");
        R2Drop2faPayLoadInfo r2Drop2faPayLoadInfo = new R2Drop2faPayLoadInfo(payLoad2faString);
        String mUserID = r2Drop2faPayLoadInfo.mUserID;

        String mRoomID = roomId;
        String mUserEmail = userEmail;
        String mUserPublicKey = r2Drop2faPayLoadInfo.mPublickey;
        if (TextUtils.isEmpty(clientUserId) || TextUtils.isEmpty(mRoomID) || TextUtils.isEmpty(mUserEmail)) {
            DebugLog.logError(LOG_TAG, "addContactBy2FA: mUserID, mRoomID, mUserEmail is empty");
            messageHandler.sendEmptyMessage(MessageHandler.MESSAGE_CREATE_CHATROOM_EXIT);
            return;
        }

        String mUserDisplayName = WalletUtils.getLocalPart(mUserEmail);
        addContact(mUserID, mUserDisplayName, mUserEmail, mUserPublicKey);
    }

    /**
     * The stored room ID and payload are cleared first so checkPendingR2Drop cannot act on a
     * previous drop. START then shows the in-progress layout while the request is running.
     */
    private void createChatRoom(final boolean forceExit) {
        DebugLog.logDebugIfEnabled(LOG_TAG, "createR2dropChatRoom()");

        SharedPrefManager.getInstance().clearR2DropRoomID();
        SharedPrefManager.getInstance().clear2faPayLoad();
        messageHandler.sendEmptyMessage(MessageHandler.MESSAGE_CREATE_CHATROOM_START);
        FabricEvents.r2dropCreateEvent();
        R2DropManager.getInstance().createR2dropChatRoom(1, new DefaultCallback() {
            @Override
            public void onSucceeded(Object object) {
                R2DropCreateChatRoom r2DropCreateChatRoom = (R2DropCreateChatRoom) object;
                DebugLog.logDebugFormatIfEnabled(LOG_TAG, "createR2dropChatRoom: onSucceeded(), userID = %s, URL = %s",
                        r2DropCreateChatRoom.clientInfos[0].userID, r2DropCreateChatRoom.clientInfos[0].URL);
                // Only clientInfos[0] is read. The fields are set before the room ID is saved and
                // SHARE is posted, so a payload handled afterwards finds them filled.
                clientUserId = r2DropCreateChatRoom.clientInfos[0].userID;
                roomId = r2DropCreateChatRoom.roomID;
                shareUrl = r2DropCreateChatRoom.clientInfos[0].URL;
                userEmail = r2DropCreateChatRoom.clientInfos[0].userEmail;

                // Saving the room ID lets checkPendingR2Drop restore the share layout on resume
                // and lets deleteChatRoom find the room to remove.
                SharedPrefManager.getInstance().saveR2DropRoomID(r2DropCreateChatRoom.roomID);
                messageHandler.sendMessage(messageHandler.obtainMessage(MessageHandler.MESSAGE_CREATE_CHATROOM_SHARE, r2DropCreateChatRoom.clientInfos[0].URL));
            }

            @Override
            public void onFailed(RestfulError restfulError) {
                String errorMessage = restfulError.getMessage();
                DebugLog.logError(LOG_TAG, "createR2dropChatRoom.onFailed(), error = " + errorMessage);
                // A failed request shows the retry layout with retry enabled.
                messageHandler.sendEmptyMessage(MessageHandler.MESSAGE_CREATE_CHATROOM_FAILED);
            }
        });
    }

    private void deleteChatRoom() {
        DebugLog.logDebug(LOG_TAG, "deleteR2dropChatRoom()");

        // With no stored room ID, nothing is sent to the server. Otherwise the stored ID and
        // payload are cleared before the delete request, whatever its outcome. A failure is only
        // logged.
        String roomID = SharedPrefManager.getInstance().loadR2DropRoomID();
        if (!TextUtils.isEmpty(roomID)) {
            SharedPrefManager.getInstance().clearR2DropRoomID();
            SharedPrefManager.getInstance().clear2faPayLoad();
            R2DropManager.getInstance().deleteR2dropChatRoom(roomID, new DefaultCallback() {
                @Override
                public void onSucceeded(Object object) {
                    DebugLog.logDebugIfEnabled(LOG_TAG, "deleteR2dropChatRoom: onSucceeded()");
                }

                @Override
                public void onFailed(RestfulError restfulError) {
                    String errorMessage = restfulError.getMessage();
                    DebugLog.logError(LOG_TAG, "deleteR2dropChatRoom.onFailed(), error = " + errorMessage);
                }
            });
        }
    }

    private void deleteR2DropContact(ContactShortcut mR2DropContact) {
        DebugLog.logDebug(LOG_TAG, "deleteR2dropContact():");
        if (mR2DropContact == null) {
            DebugLog.logDebug(LOG_TAG, "deleteR2dropContact: mR2DropContact is empty");
            return;
        }

        // Removes the contact through SwitchboardManager, the same manager that added it in
        // addContact.
        SwitchboardManager.getInstance(this).deleteContact(mR2DropContact);
    }

    /**
     * Returns null when the context is null or the tracked current activity is missing or
     * finishing. Callers pass the result straight to showDialog.
     */
    private MessageDialogFragment createExitDialog(Context context) {
        DebugLog.logDebug(LOG_TAG, "getSendFileDialogFragment()");

        if (context == null) {
            DebugLog.logError(LOG_TAG, "context should not be");
            return null;
        }

        // The check uses whichever activity CurrentActivityTracker reports, which may not be this
        // one. A missing or finishing activity means no dialog is built.
        Activity currentActivity = (FragmentActivity) CurrentActivityTracker.getInstance().getActivity();
        if (currentActivity == null || currentActivity.isFinishing()) {
            DebugLog.logWarn(LOG_TAG, "activity is null or finishing");
            return null;
        }

        MessageDialogFragment dialog = new MessageDialogFragment();
        // The confirm button finishes this activity and the cancel button only hides the dialog.
        dialog.setListener(this.dialogListener);
        Bundle bundle = new Bundle();
        // These argument keys turn on the description text and the cancel button in
        // MessageDialogFragment and set its title, message and button labels.
        bundle.putBoolean("support_description", true);
        bundle.putBoolean("support_cancel_button", true);
        bundle.putString("title_text", context.getString(R.string.dialog_title_exit_r2_drop_creation_page));
        bundle.putString("description_text", context.getString(R.string.dialog_message_exit_r2_drop_creation_page));
        bundle.putString("confirm_button_text", context.getString(R.string.ok));
        bundle.putString("cancel_button_text", context.getString(R.string.cancel));
        dialog.setArguments(bundle);

        return dialog;
    }

    private MessageDialogFragment.DialogListener dialogListener = new MessageDialogFragment.DialogListener() {
        @Override
        public void onClickConfirmButton(String dialogTag) {
            DebugLog.logDebug(LOG_TAG, "DeleteDialog: onClickConfirmButton()");
            // Because this finishes the activity, onDestroy deletes the room and contact unless a
            // conversation was already opened.
            setResult(RESULT_OK);
            R2DropActivity.this.finish();
            R2DropActivity.this.hideDialog();
        }

        @Override
        public void onClickConfirmButton(String tag, String data) {
            // The two-argument confirm ignores data and behaves exactly like the one-argument
            // confirm.
            onClickConfirmButton(tag);
        }

        @Override
        public void onCancelButton(String tag) {
            DebugLog.logDebug(LOG_TAG, "DeleteDialog: onCancelButton()");
            R2DropActivity.this.hideDialog();
        }

        // Dismissing the dialog without pressing a button only logs, and does not call hideDialog.
        @Override
        public void onCancelDialog(String tag) {
            DebugLog.logDebug(LOG_TAG, "DeleteDialog: onCancelDialog()");
        }
    };

    /**
     * The channel view shows the share URL after SHARE, a failure text after EXIT or FAILED, and
     * nothing after START.
     */
    private void setHintAndChannel(String tipMessage, String channelNumber) {
        hintView.setText(tipMessage);
        channelView.setText(channelNumber);
    }

    /**
     * In-progress layout: retry is shown but disabled, and share and next are hidden, so nothing
     * can be tapped until creation ends.
     */
    private void showOnlyRetry() {
        DebugLog.logDebug(LOG_TAG, "showOnlyRetry()");
        shareButton.setVisibility(android.view.View.GONE);
        retryButton.setVisibility(android.view.View.VISIBLE);
        retryButton.setEnabled(false);
        nextButton.setVisibility(android.view.View.GONE);
    }

    /**
     * Failure layout: share is visible but disabled and retry is enabled.
     */
    private void showR2DropRetry() {
        DebugLog.logDebug(LOG_TAG, "showR2DropRetry()");
        shareButton.setVisibility(android.view.View.VISIBLE);
        shareButton.setEnabled(false);
        retryButton.setVisibility(android.view.View.VISIBLE);
        retryButton.setEnabled(true);
        nextButton.setVisibility(android.view.View.GONE);
    }

    /**
     * Success layout: share is enabled and retry is hidden. Next is visible but stays disabled.
     */
    private void showR2DropShare() {
        DebugLog.logDebug(LOG_TAG, "showR2DropShare()");
        shareButton.setVisibility(android.view.View.VISIBLE);
        shareButton.setEnabled(true);
        retryButton.setVisibility(android.view.View.GONE);
        nextButton.setVisibility(android.view.View.VISIBLE);
        nextButton.setEnabled(false);
    }

    private void startR2DropConversation(ContactShortcut contactShortcut) {
        DebugLog.logDebug(LOG_TAG, "startR2DropConversation()");
        // The flag is set before the launch so that if this activity is destroyed afterwards, its
        // onDestroy skips deleting the room and contact.
        navigatingToConversation = true;

        Intent intent = new Intent(this.context, R2DropHistoryActivity.class);
        // R2DropHistoryActivity reads these extras: mode 1, the contact's uid as the target, and
        // the whole contact as a JSON string.
        intent.putExtra("R2DropHistoryActivity.Mode", 1);
        intent.putExtra("R2DropHistoryActivity.TargetID", contactShortcut.getUid());
        intent.putExtra("R2DropHistoryActivity.R2DropContact", contactShortcut.getContactShortcutJsonString());
        context.startActivity(intent);
    }

    /**
     * Created in onCreate, so messages are handled on the main thread. The static class with a
     * weak reference keeps queued messages from holding the activity after it is gone.
     */
    private static class MessageHandler extends Handler {
        /**
         * These codes are posted by createChatRoom, checkPendingR2Drop, addContact and
         * onNotifyUpdateContactList, and each selects one UI state or action in handleMessage.
         */
        private static final int MESSAGE_CREATE_CHATROOM_START = 0;
        private static final int MESSAGE_CREATE_CHATROOM_SHARE = 1;
        private static final int MESSAGE_CREATE_CHATROOM_FAILED = 2;
        private static final int MESSAGE_CREATE_CHATROOM_FINISHED = 3;
        private static final int MESSAGE_CREATE_CHATROOM_EXIT = 4;
        private static final int MESSAGE_RECEIVED_PAYLOAD = 6;
        private static final int MESSAGE_EXISTED_CHATROOM = 7;

        private WeakReference activityRef;

        MessageHandler(R2DropActivity activity) {
            activityRef = new WeakReference(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            R2DropActivity activity = (R2DropActivity) activityRef.get();
            if (activity == null || msg == null) {
                DebugLog.logWarn(LOG_TAG, "MsgHandler: activity or msg is null");
                return;
            }

            // Messages that arrive while the activity is finishing are dropped, so views are not
            // updated during teardown.
            if (activity.isFinishing()) {
                DebugLog.logWarnFormat(LOG_TAG, "MsgHandler: activity is null or activity is finishing, msg = %d", msg.what);
                return;
            }

            DebugLog.logDebugFormat(LOG_TAG, "MsgHandler: msg = %d", msg.what);
            switch (msg.what) {
                case MESSAGE_CREATE_CHATROOM_START: {
                    activity.setHintAndChannel(activity.getString(R.string.page_descrption_r2_drop_creation_start), "");
                    activity.showOnlyRetry();
                }
                break;
                case MESSAGE_CREATE_CHATROOM_SHARE: {
                    // A SHARE message without a URL is ignored and the current layout stays.
                    if (msg.obj != null) {
                        activity.setHintAndChannel(activity.getString(R.string.page_descrption_r2_drop_create_room_url_success), (String) msg.obj);
                        activity.showR2DropShare();
                    }
                }
                break;

                // EXIT, used for contact failures, and FAILED, used for room failures, show the
                // same retry text and layout.
                case MESSAGE_CREATE_CHATROOM_EXIT:
                case MESSAGE_CREATE_CHATROOM_FAILED: {
                    activity.setHintAndChannel(activity.getString(R.string.lostfound_retry), activity.getString(R.string.page_descrption_r2_drop_create_room_url_fail));
                    activity.showR2DropRetry();
                }
                break;

                // The hint and channel are not changed here, so they keep their previous text
                // while the share layout is shown.
                case MESSAGE_CREATE_CHATROOM_FINISHED:
                case MESSAGE_EXISTED_CHATROOM: {
                    activity.showR2DropShare();
                }
                break;

                case MESSAGE_RECEIVED_PAYLOAD: {
                    if (msg.obj != null) {
                        // The payload is handled on the main thread. A message without an obj is
                        // ignored.
                        activity.addContactBy2FA((String) msg.obj);
                    }
                }
                break;
            }
        }


    }
}
