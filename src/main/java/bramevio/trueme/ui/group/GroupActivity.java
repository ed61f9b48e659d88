/*
 * Runs one screen for creating, renaming or viewing a contact group, with the mode taken from the
 * "extra_group_action" intent extra. onCreate wires the views, reads the extras into groupItem,
 * members and groupName, and then shapes the UI for the chosen mode. Save validates the trimmed
 * name and hands the group to GroupManager. Delete asks for confirmation, removes the group
 * locally and then from the cloud. The activity listens to GroupManager between onStart and
 * onStop; when a list update arrives after this screen changed something, it finishes and returns
 * the members. Validation messages travel through a Handler that holds the activity only weakly.
 */
package bramevio.trueme.ui.group;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import bramevio.trueme.cloud.ruby.Callback;
import bramevio.trueme.cloud.ruby.RubyCloudApi;
import bramevio.trueme.cloud.ruby.model.RestfulError;
import bramevio.trueme.cloud.ruby.model.d2.s3p2p.DeleteGroupResp;
import bramevio.trueme.database.model.GroupItem;
import bramevio.trueme.model.GroupManager;
import bramevio.trueme.model.SharedPrefManager;
import bramevio.trueme.model.SwitchboardManager;
import bramevio.trueme.model.listeners.OnGroupListener;
import bramevio.trueme.model.models.HDWalletInfo;
import bramevio.trueme.ui.widget.BasePinCodeActivity;
import bramevio.trueme.ui.widget.MessageDialogFragment;

import com.fiziico.r2.R;
import com.google.gson.Gson;

import app.util.DebugLog;
import app.util.FabricEvents;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * Acts as its own text watcher, click, editor-action, group and dialog listener, so every callback
 * runs on this one instance and shares its fields.
 */
public class GroupActivity extends BasePinCodeActivity implements
        TextWatcher, View.OnClickListener, TextView.OnEditorActionListener,
        OnGroupListener,
        MessageDialogFragment.DialogListener {

    private static final String TAG = DebugLog.getTagPrefix() + "GroupActivity";
    private TextView titleView;
    private EditText nameEditText;
    private LinearLayout buttonPanel;
    private Button deleteButton;
    private Button saveButton;
    private Button cancelButton;
    private ProgressBar progressBar;
    // 4: create a new group, 5: edit a group, 6: show group info
    private int actionMode;
    private GroupItem groupItem;
    /**
     * Member email strings. In create mode they come from "extra_members_mail_list"; in the other
     * modes they come from the parsed group item.
     */
    private String[] members;
    /**
     * Set to true only by updateGroup once validation passes, or by deleteGroup. Until then
     * onNotifyGroupListUpdated ignores list updates caused elsewhere.
     */
    private boolean groupChanged = false;
    private String groupName = "";
    private MessageHandler messageHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        DebugLog.logDebug(TAG, "onCreate()");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_group);
        setSnackbarContainer(findViewById(R.id.base_container));
        // The handler must exist before any save attempt can post a toast. initViews and
        // readIntentExtras must both run before setupUiForMode, which uses the view fields,
        // actionMode and groupName.
        messageHandler = new MessageHandler(this);
        initViews();
        readIntentExtras();
        setupUiForMode();
    }

    @Override
    public void onDestroy() {
        DebugLog.logDebug(TAG, "onDestroy()");
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        DebugLog.logDebug(TAG, "onStart()");
        // Registration is paired with unregistering in onStop, so group updates are received only
        // while the screen is started.
        GroupManager.getInstance(this).registerOnGroupListener(this);
        super.onStart();
    }

    @Override
    protected void onStop() {
        DebugLog.logDebug(TAG, "onStop()");
        GroupManager.getInstance(this).unregisterOnGroupListener(this);
        super.onStop();
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void afterTextChanged(Editable editable) {
        // Re-checks the save button after every edit of the name field.
        updateSaveButton();
    }

    @Override
    public void onCancelButton(String tag) {
        DebugLog.logDebug(TAG, "onCancelButton()");
        hideDialog();
    }

    @Override
    public void onCancelDialog(String tag) {
        DebugLog.logDebug(TAG, "onCancelDialog()");
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Returns RESULT_OK carrying the group's members under "selected_mail_list". In create
            // mode, before any save, groupItem is null, so the extra is left out.
            case R.id.back: {
                DebugLog.logDebug(TAG, "onClick(): back button");
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                intent.putExtras(bundle);
                if (groupItem != null)
                    intent.putExtra("selected_mail_list", groupItem.getAllMemberStringArray());
                setResult(Activity.RESULT_OK, intent);
                finish();
                break;
            }
            case R.id.cancel_button:
                DebugLog.logDebug(TAG, "onClick(): cancel_button");
                finishAndReturnToContactList();
                break;
            case R.id.delete_button:
                DebugLog.logDebug(TAG, "onClick(): delete button");
                showDialog(createDeleteContactDialog(this));
                break;
            case R.id.save_button:
                DebugLog.logDebug(TAG, "onClick(): save button");
                // Swaps the buttons for the progress bar before saving. If validation fails,
                // showToast calls showButtonPanel(true) to bring the buttons back.
                showButtonPanel(false);
                updateGroup();
                break;
        }
    }

    @Override
    public void onClickConfirmButton(String tag) {
        onClickConfirmButton(tag, null);
    }

    @Override
    public void onClickConfirmButton(String tag, String inputText) {
        DebugLog.logDebugFormat(TAG, "onClickConfirmButton(): tag = %s", tag);
        // The dialog tag picks the action; any unknown tag is ignored.
        switch (tag) {
            case "send_account_invitation_mail_dialog":
                hideDialog();
                break;
            case "delete_contact_dialog":
                // Confirming deletion records an analytics event, switches to progress, deletes
                // the group and closes the dialog.
                FabricEvents.contactRemoveEvent();
                showButtonPanel(false);
                deleteGroup();
                hideDialog();
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onEditorAction(TextView view, int actionId, KeyEvent keyEvent) {
        // Masking with IME_MASK_ACTION strips the flag bits, so only the action id itself is
        // compared.
        switch (actionId & EditorInfo.IME_MASK_ACTION) {
            case EditorInfo.IME_ACTION_NEXT:
                DebugLog.logDebug(TAG, "onEditorAction(): IME_ACTION_NEXT");
                InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                // Pressing Next in the name field saves through performClick when save is enabled;
                // otherwise it just hides the keyboard.
                if (view == nameEditText) {
                    DebugLog.logDebug(TAG, "view is Name Text");
                    if (saveButton != null) {
                        if (saveButton.isEnabled()) {
                            DebugLog.logDebug(TAG, "SaveButton: performClick");
                            saveButton.performClick();
                        } else {
                            DebugLog.logWarn(TAG, "SaveButton is disable ");
                            inputMethodManager.hideSoftInputFromWindow(nameEditText.getWindowToken(), 0);
                        }
                    }
                }
                break;
            case EditorInfo.IME_ACTION_DONE:
                DebugLog.logDebug(TAG, "PhoneNumber: onEditorAction(): IME_ACTION_DONE");
                if (saveButton != null) {
                    if (saveButton.isEnabled()) {
                        DebugLog.logDebug(TAG, "SaveButton: performClick");
                    } else {
                        DebugLog.logWarn(TAG, "SaveButton is disable ");
                    }
                }
                break;
        }
        // Returning false lets the default editor handling run as well.
        return false;
    }

    @Override
    public void onNotifyGroupListUpdated() {
        DebugLog.logDebug(TAG, "onNotifyGroupListUpdated()");
        if (!groupChanged) {
            DebugLog.logWarn(TAG, "No need update group list");
            return;
        }
        // Drops any pending validation toast so it is not shown as the screen finishes.
        messageHandler.removeMessages(MessageHandler.MSG_SHOW_TOAST);
        finishAndReturnToContactList();
    }

    private void initViews() {
        View backButton = findViewById(R.id.back);
        backButton.setOnClickListener(this);

        titleView = (TextView) findViewById(R.id.title);
        nameEditText = (EditText) findViewById(R.id.name);
        nameEditText.addTextChangedListener(this);
        nameEditText.setOnEditorActionListener(this);

        buttonPanel = (LinearLayout) findViewById(R.id.button_panel);
        deleteButton = (Button) findViewById(R.id.delete_button);
        deleteButton.setOnClickListener(this);
        cancelButton = (Button) findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener(this);
        saveButton = (Button) findViewById(R.id.save_button);
        saveButton.setOnClickListener(this);

        progressBar = (ProgressBar) findViewById(R.id.progress);
        Drawable drawable = progressBar.getIndeterminateDrawable();
        // Applies the color filter with SRC_IN, so the color replaces the spinner's own colors
        // while keeping its shape.
        drawable.setColorFilter(0xffff0000, PorterDuff.Mode.SRC_IN);
    }

    private void finishAndReturnToContactList() {
        DebugLog.logDebug(TAG, "finishAndGotoContactList()");
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        intent.putExtras(bundle);
        if (groupItem != null)
            intent.putExtra("selected_mail_list", groupItem.getAllMemberStringArray());
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    private void readIntentExtras() {
        Intent intent = getIntent();
        if (null != intent) {
            // When the extra is missing, the mode defaults to 4 (create).
            actionMode = intent.getIntExtra("extra_group_action", 4);

            if (actionMode == 5) {
                String jsonString = intent.getStringExtra("extra_group_item");
                // In modes 5 and 6 the group is rebuilt from the JSON in "extra_group_item", which
                // startEditGroup writes with GroupItemToJsonString.
                groupItem = new GroupItem(jsonString);
                members = groupItem.getAllMemberStringArray();
                groupName = groupItem.getGroupName();
            } else if (actionMode == 6) {
                String jsonString = intent.getStringExtra("extra_group_item");
                groupItem = new GroupItem(jsonString);
                members = groupItem.getAllMemberStringArray();
                groupName = groupItem.getGroupName();
            } else {
                // In create mode there is no group item yet; the members come straight from the
                // string-array extra.
                members = intent.getStringArrayExtra("extra_members_mail_list");
            }
        } else {
            DebugLog.logError(TAG, "intent is null");
        }
    }

    /**
     * Launches the screen in edit mode (5) with the group serialized to JSON; readIntentExtras
     * parses it back.
     */
    public static void startEditGroup(Context context, GroupItem groupItem) {
        Intent intent = new Intent(context, GroupActivity.class);
        intent.putExtra("extra_group_item", groupItem.GroupItemToJsonString());
        intent.putExtra("extra_group_action", 5);
        context.startActivity(intent);
    }

    private void showToast(String message) {
        String toastMessage = message;
        // A null or empty message falls back to the generic check-network string.
        if (TextUtils.isEmpty(toastMessage)) {
            DebugLog.logDebug(TAG, "onShowToast: toastMessage is empty. use default string");
            toastMessage = getString(R.string.oobe_email_sign_up_check_network);
        }
        // Brings the buttons back, undoing the progress state that was set when the save began.
        showButtonPanel(true);
        showMessage(toastMessage, true);
    }

    private void setupUiForMode() {
        switch (actionMode) {
            // Create mode hides delete, since no group exists yet.
            case 4:
                titleView.setText(R.string.group_create_new_group);
                deleteButton.setVisibility(View.GONE);
                break;
            // Edit mode hides cancel, pre-fills the current name and shows the buttons.
            case 5:
                titleView.setText(R.string.group_edit_group_name);
                cancelButton.setVisibility(View.GONE);
                restoreGroupName();
                showButtonPanel(true);
                break;
            // View mode hides cancel and delete and disables both the name field and save, so
            // nothing can be changed.
            case 6:
                titleView.setText(R.string.group_edit_group_name);
                cancelButton.setVisibility(View.GONE);
                deleteButton.setVisibility(View.GONE);
                saveButton.setEnabled(false);
                nameEditText.setEnabled(false);
                restoreGroupName();
                break;
        }
    }

    private void updateImeOptions(boolean dataReady) {
        nameEditText.setImeOptions(dataReady ? EditorInfo.IME_ACTION_NEXT : EditorInfo.IME_ACTION_DONE);
    }

    private void restoreGroupName() {
        String name = groupName;
        nameEditText.setText(name);
        if (!TextUtils.isEmpty(name)) {
            // Moves the cursor to the end of the pre-filled name.
            nameEditText.setSelection(nameEditText.getText().toString().length());
        }
        if (!TextUtils.isEmpty(name)) {
            deleteButton.setEnabled(true);
        }
    }

    private void showButtonPanel(boolean show) {
        DebugLog.logDebugFormat(TAG, "showButtonPanel(): enabled = %b", show);
        if (2 == actionMode) {
            DebugLog.logDebug(TAG, "showButtonPanel: Add mode");
            nameEditText.setEnabled(show);
            updateImeOptions(show);
        } else if (0 == actionMode) {
            DebugLog.logDebug(TAG, "showButtonPanel: Edit mode.");
            nameEditText.setEnabled(true);
        }
        updateSaveButton();
        // Exactly one of the button panel and the progress bar is visible: show=true shows the
        // buttons, show=false shows progress.
        if (show) {
            buttonPanel.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
        } else {
            buttonPanel.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    private void updateGroup() {
        DebugLog.logDebug(TAG, "updateGroup()");
        GroupManager groupManager = GroupManager.getInstance(this);
        // The name is stored trimmed, so "  Team " becomes "Team".
        groupName = nameEditText.getText().toString().trim();
        if (TextUtils.isEmpty(groupName)) {
            messageHandler.sendMessage(messageHandler.obtainMessage(MessageHandler.MSG_SHOW_TOAST, getString(R.string.group_name_is_invalid)));
            return;
        }
        // Rejects a name that GroupManager already maps to a group. Keeping the current name can't
        // reach this point, because updateSaveButton disables save for it.
        if (null != groupManager.getGroupByNameFromMap(groupName)) {
            messageHandler.sendMessage(messageHandler.obtainMessage(MessageHandler.MSG_SHOW_TOAST, getString(R.string.group_name_add_or_update_fail_by_exist)));
            return;
        }
        // Set before addOrUpdateGroup so that the group-list notification this save leads to
        // finishes the screen.
        groupChanged = true;
        if (5 == actionMode) {
            groupItem.setGroupName(groupName);
        } else if (6 == actionMode) {
            groupItem.setGroupName(groupName);
        } else {
            // A new group gets a random UUID id, and its members are stored as Arrays.toString,
            // e.g. {"a@x","b@y"} becomes "[a@x, b@y]".
            String groupId = UUID.randomUUID().toString();
            String membersString = Arrays.toString(members);
            groupItem = new GroupItem(groupId, groupName, membersString);
            List<String> list = Arrays.asList(members);
            Gson json = new Gson();
            String resposeBody = json.toJson(list);
        }
        groupManager.addOrUpdateGroup(true, groupItem, null);

        SharedPrefManager sharedPrefManager = SharedPrefManager.getInstance();
        // The stored wallet info is read as JSON. The contact and group backup to S3 runs only
        // when it parses to an object that reports a V2 address; missing info gives null from Gson
        // and skips the backup.
        String walletInfoJson = sharedPrefManager.getMelreZaInfo();
        Gson gson = new Gson();
        HDWalletInfo walletInfo = gson.fromJson(walletInfoJson, HDWalletInfo.class);
        if (walletInfo != null && walletInfo.hasV2Address()) {
            SwitchboardManager.getInstance().backUpContactAndGroupToS3File();
        }
    }

    private void deleteGroup() {
        DebugLog.logDebug(TAG, "deleteGroup()");
        // In create mode before any save there is no group to delete.
        if (null == groupItem) {
            DebugLog.logError(TAG, "mContactShortcut is null");
            return;
        }
        groupChanged = true;
        // The group is removed locally and the user is told first; the cloud removal follows
        // without waiting.
        GroupManager.getInstance(this).deleteGroup(groupItem, null);
        showMessageById(R.string.toast_group_deleted, true);
        deleteGroupFromCloud(groupItem);
    }

    private MessageDialogFragment createDeleteContactDialog(Context context) {
        DebugLog.logDebug(TAG, "getDeleteContactDialogFragment()");

        MessageDialogFragment dialog = new MessageDialogFragment();
        dialog.setListener(this);

        Bundle args = new Bundle();

        // Dialog tag name
        args.putString("dialog_tag", "delete_contact_dialog");

        // Dialog description
        args.putBoolean("support_description", true);

        // Dialog button
        args.putBoolean("support_cancel_button", true);
        args.putString("title_text", context.getString(R.string.delete_group_dialog_title));
        args.putString("description_text", context.getString(R.string.delete_group_dialog_message));
        args.putString("confirm_button_text", context.getString(R.string.ok));
        args.putString("cancel_button_text", context.getString(R.string.cancel));

        dialog.setArguments(args);

        return dialog;
    }

    private void deleteGroupFromCloud(GroupItem item) {
        // The cloud delete is sent only when the switchboard holds a non-empty hash array for this
        // group id. Both callbacks only log, so a failure is not retried.
        if (SwitchboardManager.getInstance().getHashArrayByX3Group(item.getGroupId()).length != 0) {
            RubyCloudApi.getInstance().deleteGroup("", item.getGroupId(), item.getGroupName(), new Callback.DefaultCallback<DeleteGroupResp>() {
                @Override
                public void onSucceeded(DeleteGroupResp value) {
                    DebugLog.logDebug(TAG, "deleteGroup()");

                    Gson json = new Gson();
                    String responseBodyInfo = json.toJson(value);
                    DebugLog.logDebugIfEnabled(TAG, "deleteGroup: onSucceeded = " + responseBodyInfo);
                }

                @Override
                public void onFailed(RestfulError error) {
                    DebugLog.logDebug(TAG, "deleteGroup: onFailed");
                }
            });
        }
    }

    private void updateSaveButton() {
        String name = nameEditText.getText().toString().trim();
        boolean enabled;
        if (null != groupItem) {
            // Save is enabled only for a non-empty trimmed name that differs from the current one.
            // For group "Team", typing "Team " trims to "Team" and stays disabled, while "Team2"
            // enables it.
            enabled = !TextUtils.isEmpty(name) && !TextUtils.equals(name, groupItem.getGroupName());
        } else {
            enabled = !TextUtils.isEmpty(name);
        }
        enabled = enabled && !TextUtils.isEmpty(name);
        DebugLog.logDebugFormatIfEnabled(TAG, "updateButton() enabled: %b", enabled);
        saveButton.setEnabled(enabled);

        // View mode keeps save disabled whatever the name is.
        if (actionMode == 6) {
            saveButton.setEnabled(false);
        }
    }

    /**
     * Static and holding the activity through a WeakReference, so queued messages don't keep a
     * destroyed activity alive.
     */
    private static class MessageHandler extends Handler {

        static final int MSG_SHOW_TOAST = 1;
        private WeakReference activityRef;

        MessageHandler(GroupActivity activity) {
            activityRef = new WeakReference(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            GroupActivity activity = (GroupActivity) activityRef.get();
            // Messages that arrive after the activity was collected or while it is finishing are
            // dropped.
            if (activity == null || msg == null) {
                DebugLog.logWarn(TAG, "MsgHandler: activity or msg is null");
                return;
            }
            if (activity.isFinishing()) {
                DebugLog.logWarnFormat(TAG, "MsgHandler: activity is finishing, msg = %d", msg.what);
                return;
            }
            DebugLog.logDebugFormat(TAG, "MsgHandler: msg = %d", msg.what);

            switch (msg.what) {
                case MSG_SHOW_TOAST:

                    // obj carries the message string that updateGroup supplied through
                    // obtainMessage.
                    activity.showToast((String) msg.obj);
                    break;
            }
        }
    }

}
