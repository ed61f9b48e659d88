/*
 * Screen for an NFC join invite. onCreate reads the encrypted invite, sender and transaction from
 * the launching intent, shows the sender's name, and starts decrypting the invite to get a role
 * name that becomes the alias hint. Approve, submit and the keyboard's Next action all go through
 * requestAudioPermission, which needs RECORD_AUDIO before gotoNFCExampleActivity asks RubyCloudApi
 * for the channel's status. A "valid" status saves the invite and alias and opens
 * NFCExampleActivity; any other status or a failure deletes the stored invite and shows a dialog.
 * The canRequestPermission flag is shared by requestAudioPermission and both dialog listeners and
 * gates repeat requests.
 */
package bramevio.trueme.example;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import bramevio.trueme.cloud.ruby.Callback;
import bramevio.trueme.cloud.ruby.RubyCloudApi;
import bramevio.trueme.cloud.ruby.model.GetConCallChannelListResponse;
import bramevio.trueme.cloud.ruby.model.RestfulError;
import bramevio.trueme.model.ApplicationContextHelper;
import bramevio.trueme.model.SharedPrefManager;
import bramevio.trueme.model.SwitchboardManager;
import bramevio.trueme.model.models.ContactShortcut;
import bramevio.trueme.model.models.NoSolveZaVoiceRoomInfo;
import bramevio.trueme.ui.widget.BaseAppCompatActivity;
import bramevio.trueme.ui.widget.MessageDialogFragment;

import callback.DecryptCallback2;
import com.fiziico.r2.R;
import crypto.FileCryptoManager;
import app.keyserver.PermissionHelper;
import app.contact.CurrentActivityTracker;
import util.AppLogger;
import app.util.NotificationIdHelper;

import com.google.gson.Gson;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * The activity is its own listener for the alias field's text and editor actions and for every
 * button's clicks, so onCreate wires them all to this.
 */
public class NFCLandingPageActivity extends BaseAppCompatActivity implements TextWatcher, View.OnClickListener, TextView.OnEditorActionListener {

    private static final String TAG = AppLogger.getTagPrefix() + "NFCLandingPageActivity";

    /**
     * Holds the activity weakly, so queued messages do not keep a finished activity reachable.
     * handleMessage only logs: it drops a message when the activity has been collected or is
     * finishing, and otherwise records msg.what.
     */
    private static class MessageHandler extends Handler {

        /**
         * The reference is raw, so handleMessage casts the result of get() back to the activity
         * type.
         */
        private WeakReference activityRef;

        MessageHandler(NFCLandingPageActivity activity)  {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            NFCLandingPageActivity activity = (NFCLandingPageActivity)activityRef.get();

            if (null== activity || null== msg) {
                AppLogger.logWarn(TAG, "MsgHandler: activity or msg is null");
            } else {

                if (activity.isFinishing()) {
                    AppLogger.logWarnFormat(TAG, "MsgHandler: activity is null or activity is finishing, msg = %d", msg.what);
                    return;
                }

                AppLogger.logDebugFormat(TAG, "MsgHandler: msg = %d", msg.what);

            }
        }
    }

    private ImageView iconImage;
    private TextView summaryText;
    private TextView inviteRoleName;
    private TextView inviteFrom;


    private TextView messageText;
    private View cardStatusPanel;
    private TextView cardStatusText;
    private ProgressBar progressBar;
    private Spinner twoFactorSpinner;

    private View buttonPanel;
    private Button rejectButton;
    private Button approveButton;
    private Button dismissButton;
    private Button submitButton;

    private View spinnerPanel;
    private Spinner optionsSpinner;
    private Button noAuthButton;
    private Button authButton;

    private EditText aliasNameInput;

    private String pendingText = "";
    private String pendingFrom = "";
    private String pendingTransaction = "";
    private int callType = 0;
    private boolean canRequestPermission = true;
    private String encryptText = "";
    private String from = "";
    private String transaction = "";
    private String aliasName = "";

    private MessageHandler messageHandler;

    /**
     * The permission-denied dialog listener.
     */
    private MessageDialogFragment.DialogListener permissionDenyListener = new MessageDialogFragment.DialogListener() {

        @Override
        public void onClickConfirmButton(String whichButton, String tag) {
            // The two-argument form passes whichButton on as the tag, so both confirm paths behave
            // the same.
            onClickConfirmButton(whichButton);
        }

        @Override
        public void onCancelButton(String tag) {
            canRequestPermission = true;
            hideDialog();
            finish();
        }

        @Override
        public void onClickConfirmButton(String tag) {
            AppLogger.logDebug(TAG, "HideDialogListener: onClickConfirmButton()");
            canRequestPermission = true;
            // Confirm calls startInstalledAppDetailsActivity and keeps the activity open. Cancel
            // and dismiss finish it.
            startInstalledAppDetailsActivity();
            hideDialog();
        }

        @Override
        public void onCancelDialog(String tag) {
            canRequestPermission = true;
            hideDialog();
            finish();
        }

    };

    /**
     * The exit dialog listener.
     */
    private MessageDialogFragment.DialogListener exitDialogListener = new MessageDialogFragment.DialogListener() {

        @Override
        public void onClickConfirmButton(String whichButton, String tag) {
            onClickConfirmButton(whichButton);
        }

        @Override
        public void onCancelButton(String tag) {
            hideDialog();
        }

        @Override
        public void onClickConfirmButton(String tag) {
            AppLogger.logDebug(TAG, "ExitDialogListener: onClickConfirmButton()");
            // Resetting the flag here lets requestAudioPermission run again if the activity is
            // somehow kept.
            canRequestPermission = true;
            hideDialog();
            finish();
        }

        @Override
        public void onCancelDialog(String tag) {
            hideDialog();
        }

    };
     /**
      * Decrypts the invite with the signed-up user's uid and public key. The callback runs
      * asynchronously, so onCreate returns before the hint is filled.
      */
     private void decryptText(String encryptText)
    {
        AppLogger.logDebug(TAG, "decryptEncryptText() = " + encryptText);

        // The stored sign-up contact provides both key inputs, so it must already be saved when
        // this screen opens.
        ContactShortcut signUpUser = SharedPrefManager.getInstance().loadSignUpContact();

        // The decrypted text is JSON for NoSolveZaVoiceRoomInfo. Its participantUserRoleName
        // becomes both the input hint and the fallback alias. On onFailed, neither the hint nor
        // aliasName changes.
        FileCryptoManager.getInstance().decryptText(encryptText, signUpUser.getUid(), signUpUser.getPublicKey(), new DecryptCallback2() {
            @Override
            public void onText(String text) {

                AppLogger.logDebug(TAG, "decryptEncryptText onText = " + text);
                Gson gson = new Gson();
                // Gson maps the decrypted JSON onto the room-info model; participantUserRoleName
                // is the only field read.
                NoSolveZaVoiceRoomInfo room_info = gson.fromJson(text, NoSolveZaVoiceRoomInfo.class);
                // The hint and aliasName are written on the UI thread. gotoNFCExampleActivity
                // returns early while the hint is empty.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        aliasNameInput.setHint(room_info.participantUserRoleName);
                        aliasName = room_info.participantUserRoleName;
                    }
                });

            }

            @Override
            public void onFailed(int error, String reason) {
                AppLogger.logError(TAG, "decryptEncryptText onFailed: error = " + error + ", reason = " + reason);
            }
        });
    }

    /**
     * Builds the dialog shown after RECORD_AUDIO is denied. Its confirm button is labelled as
     * settings and, through permissionDenyListener, opens the app details page.
     */
    private MessageDialogFragment createPermissionDialog(Context context) {
        AppLogger.logDebug(TAG, "getDenyDialogFragment()");

        // Returns null without a context. Callers pass the result straight to showDialog.
        if (null == context) {
            AppLogger.logError(TAG, "context should not be");
            return null;
        }

        MessageDialogFragment mdf = new MessageDialogFragment();
        mdf.setListener(permissionDenyListener);

        Bundle args = new Bundle();
        args.putBoolean("support_description", true);
        args.putBoolean("support_cancel_button", true);
        args.putString("title_text",
                context.getString(R.string.grant_dangerous_permissions));
        args.putString("description_text",
                context.getString(R.string.grant_dangerous_permissions_audio));
        args.putString("confirm_button_text",
                context.getString(R.string.button_settings));
        args.putString("cancel_button_text",
                context.getString(R.string.cancel));
        mdf.setArguments(args);
        return mdf;
    }
    /**
     * Shown when the channel status is not "valid". support_cancel_button is false, so only the OK
     * button appears even though a cancel label is set.
     */
    private MessageDialogFragment createExpireDialog(Context context) {
        AppLogger.logDebug(TAG, "getExpireDialogFragment()");

        if (null == context) {
            AppLogger.logError(TAG, "context should not be");
            return null;
        }

        MessageDialogFragment mdf = new MessageDialogFragment();
        mdf.setListener(exitDialogListener);

        Bundle args = new Bundle();
        args.putBoolean("support_description", true);
        args.putBoolean("support_cancel_button", false);
        args.putString("title_text",
                context.getString(R.string.dialog_title_join_room));
        args.putString("description_text",
                context.getString(R.string.dialog_message_join_room_expired));
        args.putString("confirm_button_text",
                context.getString(R.string.ok));
        args.putString("cancel_button_text",
                context.getString(R.string.cancel));
        mdf.setArguments(args);
        return mdf;
    }

    /**
     * Shown when the channel lookup fails. Its description string is formatted with a fixed
     * integer argument.
     */
    private MessageDialogFragment createJoinFailDialog(Context context) {

        AppLogger.logDebug(TAG, "getJoinFailDialogFragment()");

        if (null == context) {
            AppLogger.logError(TAG, "context should not be");
            return null;
        }

        MessageDialogFragment mdf = new MessageDialogFragment();
        mdf.setListener(exitDialogListener);

        Bundle args = new Bundle();
        args.putBoolean("support_description", true);
        args.putBoolean("support_cancel_button", false);
        args.putString("title_text",
                context.getString(R.string.dialog_title_join_room));
        //setup join agora channel error code
        args.putString("description_text",
                context.getString(R.string.dialog_message_join_agora_room_fail_and_leave_page, Integer.valueOf(621)));
        args.putString("confirm_button_text",
                context.getString(R.string.ok));
        args.putString("cancel_button_text",
                context.getString(R.string.cancel));
        mdf.setArguments(args);
        return mdf;
    }

    /**
     * Runs only when encryptText, transaction and the alias hint are all non-empty. It then checks
     * the invite's channel on the server before leaving for NFCExampleActivity.
     */
    private void gotoNFCExampleActivity() {
        AppLogger.logDebug(TAG, "gotoNFCExampleActivity(): mType = " + callType);
        if (TextUtils.isEmpty(encryptText)) {
            AppLogger.logError(TAG, "gotoNFCExampleActivity(): mEncryptText isEmpty");
            return;
        }
        if (TextUtils.isEmpty(transaction)) {
            AppLogger.logError(TAG, "gotoNFCExampleActivity(): mTransaction isEmpty");
            return;
        }
        // The hint is filled only after decryptText's onText runs on the UI thread, so an approve
        // before decryption finishes exits here.
        if (TextUtils.isEmpty(aliasNameInput.getHint().toString())) {
            AppLogger.logError(TAG, "gotoNFCExampleActivity(): getHint isEmpty");
            return;
        }

        // Exactly one transaction is sent, so the response's first list entry is the one the
        // callback reads.
        String[] transactions = new String[1];
        if(!TextUtils.isEmpty(transaction)) {
            // The notification id is derived from the transaction string, which clears the
            // invite's pending notification before the network call.
            int mNotificationId = NotificationIdHelper.getNotificationId(transaction);
            SwitchboardManager.getInstance().clearNotificationWithId(mNotificationId);
            transactions[0] = transaction;
        }

        // Dialogs built in the callback use the application-wide context from
        // ApplicationContextHelper, not this activity.
        final Context context = ApplicationContextHelper.getInstance().getContext();
        RubyCloudApi api = RubyCloudApi.getInstance();
        api.getConCallChannelList(transactions, new Callback.DefaultCallback() {
            public void handleChannelList(GetConCallChannelListResponse result) {
                AppLogger.logDebug(TAG, "getConCallChannelList()");

                AppLogger.logDebugIfEnabled(TAG, "getConCallChannelList: onSucceeded = " + new Gson().toJson(result));

                // Compared case-insensitively, so "VALID" or "Valid" also count as valid.
                if (result.list[0].status.equalsIgnoreCase ("valid")) {
                    // The invite is saved together with whatever the user typed, which may be
                    // empty, before the next screen opens.
                    SharedPrefManager.getInstance().saveNFCEncryptText(encryptText, aliasNameInput.getText().toString(), true);
                    Intent intent = new Intent(getApplicationContext(), NFCExampleActivity.class);
                    intent.putExtra("NFCJoinChannelAudioFragment.Encrypt.Text", encryptText);
                    // A typed alias wins. For an empty field with a decrypted role name of
                    // "Guest", the extra is "Guest".
                    if (!TextUtils.isEmpty(aliasNameInput.getText().toString())) {
                        intent.putExtra("NFCJoinChannelAudioFragment.AliasName.Text", aliasNameInput.getText().toString());
                    }
                    else {
                        intent.putExtra("NFCJoinChannelAudioFragment.AliasName.Text",  aliasName);
                    }
                    startActivity(intent);
                    // Finishing removes this invite page from the back stack behind
                    // NFCExampleActivity.
                    finish();
                }
                else {
                    // The page stays open behind the expire dialog. Only its OK button, through
                    // exitDialogListener, finishes it. The stored entry is deleted using the
                    // transaction echoed in the response.
                    showDialog(createExpireDialog(context));
                    SharedPrefManager.getInstance().deleteNFCEncryptText(encryptText, result.list[0].transaction);
                }
            }
            @Override
            public void onFailed(RestfulError error) {
                AppLogger.logDebug(TAG, "getConCallChannelList: onFailed");
                // Unlike the expired path, this deletes with an empty transaction and finishes
                // right after showing the join-fail dialog.
                SharedPrefManager.getInstance().deleteNFCEncryptText(encryptText, "");
                showDialog(createJoinFailDialog(context));
                finish();
            }

            @Override
            public void onSucceeded(Object result) {
                // The generic success result is cast to the channel-list response before it is
                // handled.
                handleChannelList((GetConCallChannelListResponse) result);
            }
        });
    }

    /**
     * Hides the soft keyboard only while the alias field is not focused, and returns whether a
     * hide was requested. It runs after every text change and for clicks on unhandled views.
     */
    private boolean hideKeyboard() {
        boolean hide = false;

        if (!aliasNameInput.isFocused()) {
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(aliasNameInput.getWindowToken(), 0);
            hide = true;
        }

        return hide;
    }

    /**
     * The granted list is ignored; any grant continues to the channel check.
     */
    private void onPermissionGranted(List<String> permissions) {
        gotoNFCExampleActivity();
    }

    /**
     * The context comes from requestAudioPermission's application context, and
     * createPermissionDialog returns null only when that is null.
     */
    private void onPermissionDenied(Context context, List<String> permissions) {
        showDialog(createPermissionDialog(context));
    }
    /**
     * The flag is cleared before the permission check, so repeated taps are ignored while a
     * request or dialog is pending. Only the two dialog listeners set it back to true.
     */
    private void requestAudioPermission()
    {
        if (false == canRequestPermission) {
            return;
        }

        canRequestPermission = false;

        // With RECORD_AUDIO already held, no prompt appears and the channel check starts at once.
        if (true == PermissionHelper.hasPermissions(this, Manifest.permission.RECORD_AUDIO)) {
            gotoNFCExampleActivity();
        }
        else {

            final Context context = ApplicationContextHelper.getInstance().getContext();

            // Runtime request through PermissionHelper: a grant continues to
            // gotoNFCExampleActivity, and a denial shows the settings dialog.
            PermissionHelper.with(this)
                    .request()
                    .permission(Manifest.permission.RECORD_AUDIO)
                    .onGranted(permissions -> onPermissionGranted((List) permissions))
                    .onDenied(permissions -> onPermissionDenied(context, (List) permissions))
                    .start();
        }
    }
    /**
     * Shared by the reject and dismiss buttons: the invite is deleted with an empty transaction
     * and the page closes.
     */
    private void onRejectButtonClick() {
        AppLogger.logDebug(TAG, "onRejectButtonClick()");
        // Delete the selected encrypt text from shared preference.
        SharedPrefManager.getInstance().deleteNFCEncryptText(encryptText, "");

        finish();

    }
    /**
     * Each edit of the alias field triggers hideKeyboard, which does nothing while the field keeps
     * focus.
     */
    @Override
    public void afterTextChanged(Editable s) {
        hideKeyboard();

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    /**
     * Back closes the page without deleting the stored invite, unlike reject and dismiss.
     */
    @Override
    public void onBackPressed() {
        AppLogger.logDebug(TAG, "onBackPressed()");
        finish();

    }

    /**
     * Clicks are ignored once finishing. Approve and submit share the permission path, reject and
     * dismiss share the delete path, the two auth buttons only log, and any other view hides the
     * keyboard.
     */
    @Override
    public void onClick(View view) {

        if (isFinishing()) {
            AppLogger.logWarn(TAG, "onClick: activity is finishing");
            return;
        }

        switch (view.getId()) {
            case R.id.reject_button:
                AppLogger.logDebug(TAG, "onClick: reject button");
                onRejectButtonClick();
                break;
            case R.id.approve_button:
                AppLogger.logDebug(TAG, "onClick: approve button");
                requestAudioPermission();
                break;
            case R.id.dismiss_button:
                AppLogger.logDebug(TAG, "onClick: dismiss button");
                onRejectButtonClick();
                break;
            case R.id.submit_button:
                AppLogger.logDebug(TAG, "onClick: submit button");
                requestAudioPermission();
                break;
            case R.id.no_auth_button:
                AppLogger.logDebug(TAG, "onClick: no auth button");
                break;
            case R.id.auth_button:
                AppLogger.logDebug(TAG, "onClick: auth button");
                break;
            default:
                hideKeyboard();
                break;
        }
    }

    /**
     * The order matters: the guards that finish the activity all run before setContentView. Each
     * returns early, so on those paths no views are inflated or listeners attached.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLogger.logDebug(TAG, "onCreate()");

        // new an message handler, and pass the reference of the activity
        messageHandler = new MessageHandler(this);

        RubyCloudApi api = RubyCloudApi.getInstance();

        // The shared API singleton is reset before this screen issues any request of its own.
        api.reset();

        SwitchboardManager switchboardManager = SwitchboardManager.getInstance(this);

        // 0 is the idle (STATE_NONE) calling state
        if (switchboardManager.getCallingState() != 0) {
            AppLogger.logWarn(TAG, "onCreate: CallStatus should not be STATE_NONE");
            finish();
            return;
        }

        CurrentActivityTracker activityTracker = CurrentActivityTracker.getInstance();
        // The page refuses to open while either of these tracked activities is active.
        if (true == activityTracker.isRootDetectedActive()) {
            AppLogger.logError(TAG, "onCreate: top activity is RootDetectedActivity");
            finish();
            return;
        }
        if (true == activityTracker.isR2AppExitActive()) {

            AppLogger.logError(TAG, "onCreate: top activity is R2AppExitActivity");
            finish();
            return;
        }

        setContentView(R.layout.nfc_activity_2fa);

        iconImage =  (ImageView) findViewById(R.id.icon);


        summaryText =  (TextView) findViewById(R.id.summary);

        inviteRoleName = (TextView) findViewById(R.id.nfc_invite_roleName);
        inviteFrom= (TextView) findViewById(R.id.nfc_invite_from);

        messageText =  (TextView) findViewById(R.id.msg);

        cardStatusPanel =  findViewById(R.id.card_status_panel);
        cardStatusText =  (TextView) findViewById(R.id.card_status);
        progressBar =  (ProgressBar) findViewById(R.id.progress);

        twoFactorSpinner =  (Spinner) findViewById(R.id.options_2fa);

        buttonPanel =  findViewById(R.id.button_panel);
        rejectButton =  (Button) findViewById(R.id.reject_button);
        rejectButton.setOnClickListener(this);
        approveButton =  (Button) findViewById(R.id.approve_button);
        approveButton.setOnClickListener(this);
        dismissButton =  (Button) findViewById(R.id.dismiss_button);
        dismissButton.setOnClickListener(this);
        submitButton =  (Button) findViewById(R.id.submit_button);
        submitButton.setOnClickListener(this);

        spinnerPanel =  findViewById(R.id.spinner_panel);
        optionsSpinner =  (Spinner) findViewById(R.id.options);

        noAuthButton =  (Button) findViewById(R.id.no_auth_button);
        noAuthButton.setOnClickListener(this);
        authButton =  (Button) findViewById(R.id.auth_button);
        authButton.setOnClickListener(this);

        aliasNameInput = (EditText) findViewById(R.id.nfc_aliasname);
        aliasNameInput.addTextChangedListener(this);
        aliasNameInput.setOnEditorActionListener(this);

        aliasNameInput.setLongClickable(false);
        // disable the copy/paste action mode on the alias field
        aliasNameInput.setCustomSelectionActionModeCallback(new ActionMode.Callback() {

            // Returning false cancels the selection action mode, so no copy or paste menu appears.
            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {

                return false;
            }



            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {

                return false;
            }



            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                return false;
            }



            @Override
            public void onDestroyActionMode(ActionMode mode) {

            }
        });

        Intent intent = getIntent();
        if (null != intent) {
            // Missing extras leave these fields null. The TextUtils.isEmpty checks in
            // gotoNFCExampleActivity treat null the same as empty.
            encryptText = intent.getStringExtra("NFCJoinChannelAudioFragment.Encrypt.Text");
            from = intent.getStringExtra("NFCJoinChannelAudioFragment.From");
            transaction = intent.getStringExtra("NFCJoinChannelAudioFragment.Transaction");
            // The sender is looked up by mail. A known contact shows its username; otherwise the
            // raw sender string is shown.
            ContactShortcut contact  = SwitchboardManager.getInstance(this).getContactByMailFromMap(from);
            if (contact != null) {
                inviteFrom.setText(contact.getUsername());
            }
            else {
                inviteFrom.setText(from);
            }

            // Decryption is started here, so the alias hint is filled in only once its callback
            // arrives.
            decryptText(encryptText);
        }

        AppLogger.logDebugIfEnabled(TAG, "onCreate: mEncryptText = " + encryptText);
        AppLogger.logDebugIfEnabled(TAG, "onCreate: mFrom = " + from);
        AppLogger.logDebugIfEnabled(TAG, "onCreate: mTransaction = " + transaction);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        AppLogger.logDebug(TAG, "onDestroy()");
    }

    /**
     * The keyboard's Next action acts like the approve button, and returning true consumes it.
     * Other actions fall through to the default handling.
     */
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        AppLogger.logDebugIfEnabled(TAG, "onEditorAction: actionId = " + actionId);

        if (actionId == EditorInfo.IME_ACTION_NEXT) {

            requestAudioPermission();
            return true;
        }

        return false;
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    protected void onPause() {
        super.onPause();

        AppLogger.logDebug(TAG, "onPause()");
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppLogger.logDebug(TAG, "onResume()");
    }

    @Override
    protected void onStart() {
        super.onStart();
        AppLogger.logDebug(TAG, "onStart()");
    }
    /**
     * Called by the base activity. It finishes the page whether bReady is true or false.
     */
    @Override
    protected void onKeyReady(Boolean bReady)
    {
        AppLogger.logDebug(TAG, "onKeyReady(): bReady = " + bReady);
        finish();
    }// of onKeyReady

}
