/*
 * Creates a web-user invite channel for a conference call and lets the user share the returned
 * link. onCreate reads a transaction string and an agent role number from the launching intent and
 * calls createRoomChannel, which asks RubyCloudApi for the channel and posts numbered messages to
 * MessageHandler. MessageHandler switches the status text and the share, retry and next buttons
 * between waiting, failed and ready states. A broadcast receiver closes the screen when a finish
 * or error action arrives. A separate contact path, entered through message 6, adds a contact and
 * opens the R2Drop history screen once SwitchboardManager reports a contact list update.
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

import bramevio.trueme.cloud.ruby.Callback.DefaultCallback;
import bramevio.trueme.cloud.ruby.Callback.NormalCallback;
import bramevio.trueme.cloud.ruby.RubyCloudApi;
import bramevio.trueme.cloud.ruby.model.RestfulError;
import bramevio.trueme.cloud.ruby.model.UpdateConCallChannelResponse;
import bramevio.trueme.model.Constants;
import bramevio.trueme.model.SharedPrefManager;
import bramevio.trueme.model.SwitchboardManager;
import bramevio.trueme.model.listeners.OnSwitchboardListener;
import bramevio.trueme.model.models.ContactShortcut;
import bramevio.trueme.model.models.NoSolveZaVoiceRoomInfo;
import bramevio.trueme.model.models.R2Drop2faPayLoadInfo;
import bramevio.trueme.ui.toolbox.QRCodeReaderActivity;
import bramevio.trueme.ui.widget.BasePinCodeActivity;
import bramevio.trueme.ui.widget.PinCodeDialog;

import com.fiziico.r2.R;
import com.google.gson.Gson;

import app.util.FabricEvents;
import app.util.DebugLog;
import app.util.WalletUtils;

import broadcast.LocalBroadcastHelper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.progress.LostFoundDialogPresenter;

public class NFCInviteWebUserActivity extends BasePinCodeActivity implements OnSwitchboardListener, View.OnClickListener {
    private static final String TAG = DebugLog.getTagPrefix() + "NFCInviteWebUserActivity";
    /**
     * Receives the numbered messages that drive the UI state: 0 waiting, 1 link ready, 2 and 4
     * failure, 3 and 7 share, 6 contact payload.
     */
    private MessageHandler handler;
    private Context context;
    private SwitchboardManager switchboardManager;
    private TextView hintText, channelText;
    private Button shareButton, retryButton, nextButton;
    private LostFoundDialogPresenter loadingDialog;
    /**
     * Set only after SwitchboardManager accepts the contact in addContact;
     * onNotifyUpdateContactList waits for this before opening the conversation.
     */
    private ContactShortcut r2DropContact;
    /**
     * The checks in addContactBy2FA read roomId, userId and userEmail, and each starts as an empty
     * string.
     */
    private String roomId = "";
    private String userId = "";
    /**
     * Filled from the first channel entry in the update response; the share button does nothing
     * while it is empty.
     */
    private String shareUrl = "";
    private String userEmail = "";
    /**
     * Set when the history screen is launched and cleared again in onDestroy.
     */
    private boolean conversationStarted = false;

    /**
     * Each rejection posts message 4, which shows the failure text and the retry button. Success
     * is not reported through the handler; it is only recorded in r2DropContact.
     */
    private void addContact(String uid, String displayName, String email, String pubKey) {
        final String fnTag = "addContact";
        DebugLog.logDebug(TAG, fnTag + "()");

        if (isFinishing()) {
            DebugLog.logError(TAG, "updateContact: activity is finishing");
            handler.sendEmptyMessage(4);
            return;
        }

        DebugLog.logDebugFormatIfEnabled(TAG, fnTag + ": user name = %s, email = %s", displayName, email);
        // displayName is only checked for emptiness here. The stored contact takes its display
        // name from a string resource instead.
        if (TextUtils.isEmpty(displayName) || TextUtils.isEmpty(email)) {
            DebugLog.logError(TAG, fnTag + ": username and email should not be null");
            handler.sendEmptyMessage(4);
            return;
        }

        DebugLog.logInfo(TAG, fnTag + ": Add contact");
        ContactShortcut currentUser = SharedPrefManager.getInstance(this).loadSignUpContact();
        // Rejects the signed-up user's own email with an exact, case-sensitive equals, so the user
        // cannot add themselves as a contact.
        if (currentUser != null) {
            String myEmail = currentUser.getEmail();
            if (myEmail != null && myEmail.equals(email)) {
                DebugLog.logError(TAG, "Failed to add yourself");

                handler.sendEmptyMessage(4);
                return;
            }
        }

        if (!WalletUtils.isValidEmail(email)) {
            DebugLog.logError(TAG, fnTag + ": email invalid");
            handler.sendEmptyMessage(4);
            return;
        }

        // Built as a type 9 contact, with the email passed as two separate fields and the platform
        // fixed to "android" with this app's version name.
        final ContactShortcut contact = new ContactShortcut(9,
                uid,
                "0",
                getString(R.string.notification_r2_drop_user_display_name),
                email,
                email,
                "",
                pubKey,
                true,
                "android",
                WalletUtils.getAppVersionName());
        SwitchboardManager.getInstance(this).addR2DropContact(contact,
                new NormalCallback() {
                    @Override
                    public void onSucceeded() {
                        // The later onNotifyUpdateContactList callback turns this field into the
                        // conversation launch.
                        r2DropContact = contact;
                    }

                    @Override
                    public void onFail() {
                        handler.sendEmptyMessage(4);
                    }
                });
    }
    /**
     * Reached from message 6 with the raw payload string. The user id and public key come from the
     * payload, but the email comes from the userEmail field.
     */
    private void addContactBy2FA(String payLoad) {
        final String fnTag = "addContactBy2FA";
        DebugLog.logDebug(TAG, fnTag + "()");

        R2Drop2faPayLoadInfo r2Drop2faPayLoad = new R2Drop2faPayLoadInfo(payLoad);
        // This local userId shadows the field of the same name; the emptiness check below tests
        // the field, not this value.
        String userId = r2Drop2faPayLoad.mUserID;
        if (TextUtils.isEmpty(roomId) || TextUtils.isEmpty(this.userId) || TextUtils.isEmpty(userEmail)) {
            DebugLog.logError(TAG, fnTag + ": mUserID, mRoomID, mUserEmail is empty");
            handler.sendEmptyMessage(4);
            return;
        }

        String username = WalletUtils.getLocalPart(userEmail);
        addContact(userId, username, userEmail, r2Drop2faPayLoad.mPublickey);
    }
    /**
     * Sends message 0 first so the screen shows the "creation start" text and a disabled retry
     * button while the request is pending. Both onCreate and the retry button call this method,
     * and each call sends a new request.
     */
    private void createRoomChannel(String transaction, int userRole) {
        DebugLog.logDebugIfEnabled(TAG, "createR2dropChatRoom()");
        handler.sendEmptyMessage(0);
        // The request timestamp is in whole seconds, for example 1700000000123 ms becomes
        // 1700000000.
        long ts = System.currentTimeMillis()/1000;
        // Defaults to "agent-o", so role 1 and any role outside 1 to 8 both send "agent-o".
        String userRoleAliasName[] = {"agent-o"};
        switch (userRole) {
            case 1: userRoleAliasName[0] = "agent-o"; break;
            case 2: userRoleAliasName[0] = "agent-k"; break;
            case 3: userRoleAliasName[0] = "agent-f"; break;
            case 4: userRoleAliasName[0] = "agent-j"; break;
            case 5: userRoleAliasName[0] = "agent-q"; break;
            case 6: userRoleAliasName[0] = "agent-c"; break;
            case 7: userRoleAliasName[0] = "agent-x"; break;
            case 8: userRoleAliasName[0] = "agent-z"; break;
            default: break;
        }

        // Requests an "invite-webuser" channel with the "moderator" role. The alias array has one
        // element, set by the switch above.
        RubyCloudApi.getInstance().updateConCallChannel(transaction, ts, "invite-webuser", "moderator", userRoleAliasName,
            new DefaultCallback() {
            public void handleUpdateResponse(UpdateConCallChannelResponse response) {
                DebugLog.logDebug(TAG, "updateConCallChannel: onSucceeded() = " + (new Gson()).toJson(response));
                // Only the first element of response.list is used, for the share URL, the alias
                // and the uid.
                shareUrl = response.list[0].url;

                Gson gson = new Gson();
                // Reads the stored NFC room JSON, writes the participant alias and web-user uid
                // returned by the server into it, and saves it back. Other code reading
                // saveNFCRoomInfo therefore sees this participant.
                String roomInfoJsonString = SharedPrefManager.getInstance().loadNFCRoomInfo();
                NoSolveZaVoiceRoomInfo noSolveZaVoiceRoomInfo = gson.fromJson(roomInfoJsonString, NoSolveZaVoiceRoomInfo.class);
                noSolveZaVoiceRoomInfo.participantUserRoleAliasName = response.list[0].alias;
                noSolveZaVoiceRoomInfo.participantWebUserUid = response.list[0].uid;
                SharedPrefManager.getInstance().saveNFCRoomInfo((new Gson()).toJson(noSolveZaVoiceRoomInfo));

                // Passes the URL as msg.obj. Case 1 of the handler ignores the message if obj is
                // null.
                Message msg = handler.obtainMessage(1, response.list[0].url);
                handler.sendMessage(msg);
            }
            @Override
            public void onSucceeded(Object object) {
                UpdateConCallChannelResponse response = (UpdateConCallChannelResponse) object;
                handleUpdateResponse(response);
            }
            @Override
            public void onFailed(RestfulError error) {
                DebugLog.logDebugIfEnabled(TAG, "updateConCallChannel: onFailed()");
                // Message 2 shares its handling with 4, showing the retry text and enabling the
                // retry button. The error text is only logged.
                handler.sendEmptyMessage(2);

                if (error != null) {
                    String errorMessage = error.getMessage();
                    if (!TextUtils.isEmpty(errorMessage)) {
                        DebugLog.logError(TAG, "updateConCallChannel: onFailed, errorMessage = " + errorMessage);
                    }
                }
            }
        });
    }

    /**
     * Static, and holds the activity through a WeakReference, so pending messages do not keep a
     * destroyed activity in memory. Messages that arrive after the activity has been collected, or
     * while it is finishing, are dropped.
     */
    private static class MessageHandler extends Handler {
        private WeakReference activityRef;

        MessageHandler(NFCInviteWebUserActivity activity) {
            activityRef = new WeakReference(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            NFCInviteWebUserActivity activity = (NFCInviteWebUserActivity) activityRef.get();

            if (activity == null || msg == null) {
                DebugLog.logWarn(TAG, "MsgHandler: activity or msg is null");
                return;
            }

            if (activity.isFinishing()) {
                DebugLog.logWarnFormat(TAG, "MsgHandler: activity is null or activity is finishing, msg = %d", msg.what);
                return;
            }

            DebugLog.logDebugFormat(TAG, "MsgHandler: msg = %d", msg.what);
            switch (msg.what) {
                case 0: {
                    activity.showStatus(activity.getString(R.string.page_descrption_r2_drop_creation_start), "");
                    // Retry is shown but disabled until the request resolves.
                    activity.showOnlyRetry();
                }
                break;

                case 1: {
                    if (msg.obj != null) {
                        String description = activity.getString(R.string.page_descrption_r2_drop_create_room_url_success);
                        activity.showStatus(description, (String) msg.obj);
                        activity.showR2DropShare();
                    }
                }
                break;

                case 2:
                case 4: {
                    String title = activity.getString(R.string.lostfound_retry);
                    String description = activity.getString(R.string.page_descrption_r2_drop_create_room_url_fail);
                    activity.showStatus(title, description);
                    activity.showR2DropRetry();
                }
                break;

                case 3:
                // Messages 3 and 7 go straight to the share state without changing the status
                // text.
                case 7: {
                    activity.showR2DropShare();
                }
                break;

                // Message 6 starts the contact path. Its payload must be a String in msg.obj,
                // because the cast below expects one.
                case 6: {
                    if (msg.obj != null) {
                        String message = (String) msg.obj;
                        activity.addContactBy2FA(message);
                    }
                }
                break;
            }
        }
    }

    private void showStatus(String title, String description) {
        hintText.setText(title);
        channelText.setText(description);
    }
    /**
     * Waiting state: only the retry button is visible, and it is disabled.
     */
    private void showOnlyRetry() {
        DebugLog.logDebug(TAG, "showOnlyRetry()");

        shareButton.setVisibility(View.GONE);

        retryButton.setVisibility(View.VISIBLE);
        retryButton.setEnabled(false);

        nextButton.setVisibility(View.GONE);
    }
    /**
     * Failed state: share stays visible but disabled, and retry becomes clickable and calls
     * createRoomChannel again.
     */
    private void showR2DropRetry() {
        DebugLog.logDebug(TAG, "showR2DropRetry()");

        shareButton.setVisibility(View.VISIBLE);
        shareButton.setEnabled(false);

        retryButton.setVisibility(View.VISIBLE);
        retryButton.setEnabled(true);

        nextButton.setVisibility(View.GONE);
    }
    /**
     * Ready state: share is enabled and retry is hidden. Next is shown but left disabled, and none
     * of these methods enables it.
     */
    private void showR2DropShare() {
        DebugLog.logDebug(TAG, "showR2DropShare()");

        shareButton.setVisibility(View.VISIBLE);
        shareButton.setEnabled(true);

        retryButton.setVisibility(View.GONE);

        nextButton.setVisibility(View.VISIBLE);
        nextButton.setEnabled(false);
    }

    /**
     * Opens R2DropHistoryActivity in mode 1 for this contact, passing its uid and its JSON form as
     * extras. The flag is set before launching.
     */
    private void startR2DropConversation(ContactShortcut contact) {
        DebugLog.logDebug(TAG, "startR2DropConversation()");

        conversationStarted = true;
        Intent intent = new Intent(context, R2DropHistoryActivity.class);
        intent.putExtra("R2DropHistoryActivity.Mode", 1);
        intent.putExtra("R2DropHistoryActivity.TargetID", contact.getUid());
        intent.putExtra("R2DropHistoryActivity.R2DropContact", contact.getContactShortcutJsonString());
        context.startActivity(intent);
    }

    /**
     * onCreate registers only the finish and error actions, so the empty "start" branch is not
     * reached through that filter. The error branch shows a message before closing the screen.
     */
    private BroadcastReceiver resultReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (action.equals("nfc_invite_web_user_finish")) {
                finish();
            }
            else if (action.equals("nfc_invite_web_user_start")) {

            }
            else if (action.equals("nfc_invite_web_user_error")) {
                showMessage("Invite web user fail, please retry", false);
                finish();
            }
        }
    };

    @Override
    public void onClick(View v) {
        // Uses the same result as onBackPressed and the dialog confirm, so the caller sees
        // RESULT_OK on every exit made through these handlers.
        if (v.getId() == R.id.back) {
            setResult(Activity.RESULT_OK);
            finish();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        final String fnTag = "onActivityResult";
        DebugLog.logDebugFormat(TAG, fnTag + ": requestCode = %d, resultCode = %d", requestCode, resultCode);

        // Request 1010 is the QR reader started from onRequestPermissionsResult. A successful
        // result with data is only logged here.
        if (requestCode == 1010 && resultCode == RESULT_OK) {
            if (data != null) {
                DebugLog.logInfo(TAG, fnTag + ": REQUEST_LICENSE_QRCODE");
            }
        }
    }

    /**
     * SwitchboardManager calls this after the contact list changes. It does nothing until
     * addContact has stored r2DropContact.
     */
    @Override
    public void onNotifyUpdateContactList() {
        String fnTag = "onNotifyUpdateContactList";
        DebugLog.logDebug(TAG, fnTag + "()");

        if (r2DropContact == null) {
            DebugLog.logDebug(TAG, fnTag + ": mR2DropContact is empty");
            return;
        }
        String contactId = this.r2DropContact.getUid();
        if (!TextUtils.isEmpty(contactId)) {
            // Unregisters before launching the conversation, so later list updates do not open the
            // history screen again.
            switchboardManager.unregisterOnSwitchboardListener(this);
            startR2DropConversation(r2DropContact);
        }
        else {
            // A stored contact without a uid counts as a failure and shows the retry state.
            handler.sendEmptyMessage(4);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        DebugLog.logDebugFormat(TAG,"requestCode = %d", requestCode);
        // Checks each requested permission again rather than trusting grantResults. Whatever is
        // still not granted is collected here.
        List<String> requestPermissions = (List<String>) Collections.synchronizedList(new ArrayList());

        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(this, permission) !=
                    PackageManager.PERMISSION_GRANTED)
                requestPermissions.add(permission);
        }

        switch (requestCode) {
            // For 1106: if every permission is granted, the QR reader opens with request code
            // 1010. Otherwise app details opens and this screen closes.
            case 1106: {
                if (requestPermissions.size() == 0) {
                    // granted all
                    DebugLog.logDebug(TAG, "No any permission need grant");
                    FabricEvents.accountQrCodeEvent();
                    Intent intent = new Intent(context, QRCodeReaderActivity.class);
                    startActivityForResult(intent, 1010);
                }
                else {
                    DebugLog.logWarnFormat(TAG, "some permissions need grant. count = %d", requestPermissions.size());
                    startInstalledAppDetailsActivity();
                    finish();
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
            break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        DebugLog.logDebug(TAG, "onCreate()");

        super.onCreate(savedInstanceState);
        // The handler is created first because createRoomChannel, called at the end of this
        // method, posts to it right away.
        this.handler = new MessageHandler(this);

        IntentFilter filter = new IntentFilter("nfc_invite_web_user_finish");
        filter.addAction("nfc_invite_web_user_error");
        // On API 33 and above the receiver is registered with the system as exported. Below that
        // it goes through LocalBroadcastHelper, and onDestroy has to undo it the same way.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(resultReceiver, filter, Context.RECEIVER_EXPORTED);
        }
        else {
            LocalBroadcastHelper.getInstance(this).registerReceiver(resultReceiver, filter);
        }

        this.switchboardManager = SwitchboardManager.getInstance(this);
        // Registered here and removed either in onNotifyUpdateContactList or in onDestroy.
        this.switchboardManager.registerOnSwitchboardListener(this);


        loadingDialog = new LostFoundDialogPresenter();

        loadingDialog.setFragmentManager(getSupportFragmentManager());

        setContentView(R.layout.activity_r2_drop);
        setSnackbarContainer(findViewById(R.id.base_container));
        this.context = this;

        TextView title = (TextView) findViewById(R.id.title);
        title.setCompoundDrawablesWithIntrinsicBounds(R.drawable.r2_drop_chat, 0, 0, 0);
        findViewById(R.id.back).setOnClickListener(this);
        title.setText("Invite Web User");

        AppCompatImageView mButtonBack = (AppCompatImageView) findViewById(R.id.actionbar).findViewById(R.id.back);
        mButtonBack.setColorFilter(context.getResources().getColor(R.color.status_bar_background_group));
        mButtonBack.setImageDrawable(getDrawable(R.drawable.back_blue));

        this.hintText = findViewById(R.id.r2_drop_hint);
        this.channelText = findViewById(R.id.r2_drop_channel);

        this.shareButton = findViewById(R.id.share_button);
        this.retryButton = findViewById(R.id.retry_button);
        this.nextButton = findViewById(R.id.next_button);

        this.shareButton.setBackgroundColor(getResources().getColor(R.color.status_bar_background_group));
        this.retryButton.setBackgroundColor(getResources().getColor(R.color.status_bar_background_group));
        this.nextButton.setBackgroundColor(getResources().getColor(R.color.status_bar_background_group));

        // Initial state before any request: share disabled, retry and next hidden.
        // createRoomChannel then moves the screen into the waiting state.
        this.shareButton.setEnabled(false);
        this.retryButton.setVisibility(View.GONE);

        this.nextButton.setVisibility(View.GONE);
        this.nextButton.setEnabled(false);

        this.shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!TextUtils.isEmpty(shareUrl)) {
                    Intent shareLinkIntent = new Intent(Intent.ACTION_SEND);
                    shareLinkIntent.putExtra(Intent.EXTRA_TEXT, shareUrl);
                    shareLinkIntent.setType("text/plain");
                    shareLinkIntent.putExtra(Intent.EXTRA_TITLE, getString(R.string.r2_drop_url_share_by_other_app));
                    startActivity(Intent.createChooser(shareLinkIntent, null));
                }
            }
        });

        Intent intent = getIntent();
        if (intent != null) {
            String transaction = intent.getStringExtra("NFCInviteWebUserActivity.Transaction");
            // The role defaults to 1 when the extra is missing. The same number both picks the
            // title suffix from Constants.USER_ROLE_NAME_LIST and selects the agent alias in
            // createRoomChannel.
            int userRole = intent.getIntExtra("NFCInviteWebUserActivity.Agent", 1);
            title.setText("Invite Web User " + Constants.USER_ROLE_NAME_LIST[userRole]);
            // Retry reuses the transaction and role captured from the launching intent.
            retryButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    createRoomChannel(transaction, userRole);
                }
            });
            // No request is made when the activity has no intent.
            createRoomChannel(transaction, userRole); // create meeting room
        }
    }

    @Override
    protected void onResume() {
        DebugLog.logDebug(TAG, "onResume()");
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        DebugLog.logDebug(TAG, "onDestroy()");
        // Removing the listener again is harmless if onNotifyUpdateContactList already did it, and
        // needed when it did not.
        this.switchboardManager.unregisterOnSwitchboardListener(this);

        // unregister the same way the receiver was registered in onCreate
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            unregisterReceiver(resultReceiver);
        }
        else {
            LocalBroadcastHelper.getInstance(context).unregisterReceiver(resultReceiver);
        }

        if (conversationStarted) {
            conversationStarted = false;
        }

        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        DebugLog.logDebug(TAG, "onBackPressed()");
        setResult(Activity.RESULT_OK);
        finish();
    }

    /**
     * Each confirm path sets RESULT_OK and closes the screen. The PIN variant ignores the entered
     * code and delegates to the tag-only method. Cancelling the dialog only logs.
     */
    private PinCodeDialog.DialogListener dialogListener =
            new PinCodeDialog.DialogListener() {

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
                public void onClickConfirmButton(String tag, String pinCode) {
                    onClickConfirmButton(tag);
                }

                @Override
                public void onClickConfirmButton(String tag) {
                    DebugLog.logDebug(TAG, "DeleteDialog: onClickConfirmButton()");

                    setResult(Activity.RESULT_OK);
                    finish();
                    hideDialog();
                }
            };
}
