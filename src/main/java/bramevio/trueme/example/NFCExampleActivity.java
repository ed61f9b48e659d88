/*
 * Gates a go button on a member count typed into one field, and on click obtains the record-audio
 * runtime permission before replacing base_container with a NoSolveZaFragment whose arguments come
 * from both fields and the intent extras. Both EditTexts report edits to this activity, and
 * onTextChanged enables the button only for a single-digit count from 2 to 9 while the shared
 * expired flag is false. checkAccountExpiry sets that flag, first from locally stored data and
 * then from a server refresh, and shows an expiry dialog. Three listener and dialog-builder pairs
 * handle leaving the page, a denied permission and an expired account.
 */
package bramevio.trueme.example;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import bramevio.trueme.cloud.ruby.Callback;
import bramevio.trueme.cloud.ruby.model.RestfulError;
import bramevio.trueme.database.model.GroupItem;
import bramevio.trueme.model.ApplicationContextHelper;
import bramevio.trueme.model.RubyCloudManager;
import bramevio.trueme.model.SharedPrefManager;
import bramevio.trueme.model.models.ExpiredTimeInfo;
import bramevio.trueme.ui.widget.BasePinCodeActivity;
import bramevio.trueme.ui.widget.GenericDialogFragment;

import app.solveza.NoSolveZaFragment;
import app.util.DebugLog;
import app.util.WalletUtils;

import com.fiziico.r2.R;
import com.google.gson.Gson;

import java.util.List;

import app.keyserver.PermissionHelper;

/**
 * Screen where the user enters a member count and an alias name, then, once RECORD_AUDIO is
 * granted, opens NoSolveZaFragment in base_container. When the launching intent carries group
 * data, that fragment is opened directly from onCreate.
 */
public class NFCExampleActivity extends BasePinCodeActivity
        implements TextWatcher, View.OnClickListener,
        TextView.OnEditorActionListener {

    /**
     * Starts disabled in onCreate; only onTextChanged changes its enabled state and background.
     */
    private Button goButton;

    /**
     * Holds the member count as text; gotoNFCJoinChannel and onTextChanged parse it with
     * Integer.valueOf.
     */
    private EditText membersInput;

    private EditText aliasNameInput;

    /**
     * Written by checkAccountExpiry and read by onTextChanged, so a value that changes after the
     * server reply takes effect on the button only at the next text edit.
     */
    private boolean expired = false;

    /**
     * Filled in onCreate from the default alias string resource. gotoNFCJoinChannel falls back to
     * it when the alias field is empty.
     */
    private String defaultAliasName = "";

    /**
     * Both cancel paths only hide the dialog and leave the user on the page; confirm hides it and
     * then closes the activity.
     */
    private GenericDialogFragment.GenericDialogListener mExitDialogListener =
            new GenericDialogFragment.GenericDialogListener() {
                @Override
                public void onCancelDialog(@Nullable String dialogTag) {
                    hideDialog();
                }

                @Override
                public void onCancelButton(@Nullable String dialogTag) {
                    hideDialog();
                }

                @Override
                public void onClickConfirmButton(@Nullable String dialogTag) {
                    DebugLog.logDebug("NFCExampleActivity", "ExitDialogListener: onClickConfirmButton()");
                    hideDialog();

                    // Skips finish() when the activity is already closing, for example after a
                    // second confirm.
                    if (isFinishing()) {
                        return;
                    }

                    finish();
                }

                // The result string is ignored; it behaves exactly like the one-argument confirm.
                @Override
                public void onClickConfirmButton(@Nullable String dialogTag, @Nullable String result) {
                    onClickConfirmButton(dialogTag);
                }

            };

    /**
     * Returns null when context is null, so showDialog can receive null.
     */
    @Nullable
    private GenericDialogFragment getExitDialogFragment(@Nullable Context context) {
        DebugLog.logDebug("NFCExampleActivity", "getExitDialogFragment()");

        if (context == null) {
            DebugLog.logError("NFCExampleActivity", "context should not be");
            return null;
        }

        // The listener is attached before the arguments, and the arguments enable both the
        // description and a cancel button, so the user gets OK to leave or Cancel to stay.
        GenericDialogFragment genericDialogFragment = new GenericDialogFragment();
        genericDialogFragment.setListener(mExitDialogListener);

        Bundle arguments = new Bundle();

        arguments.putBoolean("support_description", true);
        arguments.putBoolean("support_cancel_button", true);
        arguments.putString(
                "title_text", context.getString(R.string.dialog_title_leave_chat_room_page));
        arguments.putString(
                "description_text",
                context.getString(R.string.dialog_message_exit_r2_drop_creation_page));
        arguments.putString(
                "confirm_button_text", context.getString(R.string.ok));
        arguments.putString(
                "cancel_button_text", context.getString(R.string.cancel));

        genericDialogFragment.setArguments(arguments);

        return genericDialogFragment;
    }

    /**
     * Confirm opens the app's details page in system settings through
     * startInstalledAppDetailsActivity, where RECORD_AUDIO can be granted by hand, then hides the
     * dialog.
     */
    @Nullable
    private GenericDialogFragment.GenericDialogListener mDenyDialogListener =
            new GenericDialogFragment.GenericDialogListener() {
                @Override
                public void onCancelDialog(@Nullable String dialogTag) {
                    hideDialog();
                }

                @Override
                public void onCancelButton(@Nullable String dialogTag) {
                    hideDialog();
                }

                @Override
                public void onClickConfirmButton(String dialogTag) {
                    DebugLog.logDebug("NFCExampleActivity", "ExitDialogListener: onClickConfirmButton()");
                    startInstalledAppDetailsActivity();
                    hideDialog();
                }

                @Override
                public void onClickConfirmButton(@Nullable String dialogTag, @Nullable String result) {
                    onClickConfirmButton(dialogTag);
                }
            };

    /**
     * Same null-context rule as getExitDialogFragment; here the context is the application context
     * captured in requestRecordAudioPermission.
     */
    @Nullable
    private GenericDialogFragment getDenyDialogFragment(@Nullable Context context) {
        DebugLog.logDebug("NFCExampleActivity", "getDenyDialogFragment()");

        if (context == null) {
            DebugLog.logError("NFCExampleActivity", "context should not be");
            return null;
        }

        GenericDialogFragment genericDialogFragment = new GenericDialogFragment();
        genericDialogFragment.setListener(mDenyDialogListener);

        Bundle arguments = new Bundle();

        arguments.putBoolean("support_description", true);
        arguments.putBoolean("support_cancel_button", true);
        arguments.putString(
                "title_text", context.getString(R.string.grant_dangerous_permissions));
        arguments.putString(
                "description_text",
                context.getString(R.string.grant_dangerous_permissions_audio));
        arguments.putString(
                "confirm_button_text", context.getString(R.string.button_settings));
        arguments.putString(
                "cancel_button_text", context.getString(R.string.cancel));

        genericDialogFragment.setArguments(arguments);

        return genericDialogFragment;
    }

    /**
     * Every button and cancel path only hides the dialog; the page stays open, and the expired
     * flag keeps the go button disabled.
     */
    @Nullable
    private GenericDialogFragment.GenericDialogListener mExpiredDialogListener =
            new GenericDialogFragment.GenericDialogListener() {
                @Override
                public void onCancelDialog(@Nullable String dialogTag) {
                    hideDialog();
                }

                @Override
                public void onCancelButton(@Nullable String dialogTag) {
                    hideDialog();
                }

                @Override
                public void onClickConfirmButton(@Nullable String dialogTag) {
                    DebugLog.logDebug("NFCExampleActivity", "mExpiredDialogListener: onClickConfirmButton()");
                    hideDialog();
                }

                @Override
                public void onClickConfirmButton(@Nullable String dialogTag, @Nullable String result) {
                    onClickConfirmButton(dialogTag);
                }

            };

    /**
     * Unlike the other two builders it has no null check, so context must be non-null; both
     * callers pass getApplicationContext(). support_cancel_button is false, so only the OK button
     * is offered.
     */
    @NonNull
    private GenericDialogFragment getExpiredFragment(@Nullable Context context) {
        DebugLog.logDebug("NFCExampleActivity", "getExpiredFragment()");

        GenericDialogFragment genericDialogFragment = new GenericDialogFragment();
        genericDialogFragment.setListener(mExpiredDialogListener);

        Bundle arguments = new Bundle();

        arguments.putString("dialog_tag", "TAG_EXPIRED_DIALOG");
        arguments.putBoolean("support_description", true);
        arguments.putBoolean("support_cancel_button", false);
        arguments.putString(
                "title_text",
                context.getString(R.string.dialog_title_no_r2_point_and_create_no_free_coffee_room_fail));
        arguments.putString(
                "description_text",
                context.getString(R.string.dialog_message_no_r2_point_and_create_no_free_coffee_room_fail));
        arguments.putString("confirm_button_text", context.getString(R.string.ok));
        arguments.putString("cancel_button_text", context.getString(R.string.cancel));

        genericDialogFragment.setArguments(arguments);

        return genericDialogFragment;
    }

    /**
     * Builds the fragment arguments from the intent's encrypt text, then, only if both the group
     * name and its JSON are present, decodes the group and prefills both fields from it. The
     * fragment is opened only when the member field is non-empty after that step, and input focus
     * is reset in either case.
     */
    private void gotoNFCJoinChannel() {
        DebugLog.logDebug("NFCExampleActivity", "gotoNFCJoinChannel()");

        Intent intent = getIntent();
        if (intent != null) {
            String nfcText = intent.getStringExtra("NFCJoinChannelAudioFragment.Encrypt.Text");
            String r2GroupName = intent.getStringExtra("NFCJoinChannelAudioFragment.R2Group.Name");
            String r2GroupGson = intent.getStringExtra("NFCJoinChannelAudioFragment.R2Group.Gson");

            NoSolveZaFragment nfcFragment = new NoSolveZaFragment();

            Bundle bundle = new Bundle();
            bundle.putString("NFCJoinChannelAudioFragment.Encrypt.Text", nfcText);

            if ((!TextUtils.isEmpty(r2GroupName)) && (!TextUtils.isEmpty(r2GroupGson))) {
                DebugLog.logDebugIfEnabled("NFCExampleActivity", "mR2GroupName = " + r2GroupName);
                GroupItem transferGroup = new Gson().fromJson(r2GroupGson, GroupItem.class);
                // The count is one more than the length of the group's member array, so an array
                // of 3 entries puts "4" in the field.
                membersInput.setText(String.valueOf(transferGroup.getAllMemberStringArray().length + 1));
                aliasNameInput.setText(r2GroupName);

                bundle.putString("NFCJoinChannelAudioFragment.R2Group.Name", r2GroupName);
                bundle.putString("NFCJoinChannelAudioFragment.R2Group.Gson", r2GroupGson);
            }

            // With an empty count no fragment is created or shown; only resetInputFocus below
            // runs.
            if (!TextUtils.isEmpty(membersInput.getText().toString())) {
                bundle.putInt("NFCJoinChannelAudioFragment.Members.Text", Integer.valueOf(membersInput.getText().toString()));

                if (!TextUtils.isEmpty(aliasNameInput.getText().toString())) {
                    bundle.putString("NFCJoinChannelAudioFragment.AliasName.Text", aliasNameInput.getText().toString());
                } else {
                    // An empty alias field falls back to the string resource loaded in onCreate.
                    bundle.putString("NFCJoinChannelAudioFragment.AliasName.Text", defaultAliasName);
                }

                nfcFragment.setArguments(bundle);

                // replace() without a back-stack entry, so onBackPressed later finds the fragment
                // attached and asks for confirmation before leaving.
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.base_container, nfcFragment)
                        .commit();
            }

            resetInputFocus();
        }
    }

    /**
     * Makes both fields unfocusable so they cannot take typing while the fragment is shown;
     * nothing in this activity makes them focusable again. Then it hides the soft keyboard using
     * each unfocused field's window token.
     */
    private void resetInputFocus() {
        membersInput.setFocusable(false);
        aliasNameInput.setFocusable(false);

        if (!membersInput.isFocused()) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(membersInput.getWindowToken(), 0);
        }

        if (!aliasNameInput.isFocused()) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(aliasNameInput.getWindowToken(), 0);
        }
    }

    /**
     * Applies the locally stored expiry first so the flag is set immediately, then asks the server
     * for a fresh value. On failure it falls back to the stored info captured here; on success it
     * reloads the stored info and shows the expiry dialog when that info reports expired.
     */
    private void checkAccountExpiry() {

        // Get locate expired date
        ExpiredTimeInfo expiredTimeInfo = SharedPrefManager.getInstance(this).loadAccountExpiredDate();

        if (expiredTimeInfo != null) {
            expired = expiredTimeInfo.isExpired(true);

            TextView membersTitle = findViewById(R.id.members_title);
        }

        // try get the latest one from server, if it is network issue, locate one will be used.
        RubyCloudManager.getInstance().updateLatestExpireTimeFromServer(new Callback.DefaultCallback() {
            @Override
            public void onFailed(RestfulError error) {
                // The expiredTimeInfo read here is the one loaded before the request, not a fresh
                // one.
                if ((expiredTimeInfo != null) && (expiredTimeInfo.isExpired(true))) {
                    showDialog(getExpiredFragment(getApplicationContext()));
                }
            }

            @Override
            public void onSucceeded(Object result) {
                // Re-reads SharedPrefManager after the server call instead of using the result
                // object, and this local hides the outer variable of the same name.
                ExpiredTimeInfo expiredTimeInfo = SharedPrefManager.getInstance().loadAccountExpiredDate();
                if (expiredTimeInfo != null) {
                    expired = expiredTimeInfo.isExpired(true);

                    TextView membersTitle = findViewById(R.id.members_title);

                    if ((expired) || (expiredTimeInfo.isExpired(true))) {
                        showDialog(getExpiredFragment(getApplicationContext()));
                    }
                }

            }
        });
    }

    /**
     * The granted list is ignored; only the single RECORD_AUDIO permission is requested.
     */
    private void onPermissionGranted(List<String> permissionsList) {
        gotoNFCJoinChannel();
    }

    /**
     * A null context yields a null dialog, which is passed on to showDialog unchanged.
     */
    private void onPermissionDenied(@Nullable final Context context, List<String> permissionsList) {
        showDialog(getDenyDialogFragment(context));
    }

    /**
     * Repeats part of onTextChanged's check: a count longer than one character, or an empty one,
     * stops here without any permission request. If RECORD_AUDIO is already held the fragment
     * opens at once; otherwise the runtime request's callbacks decide between opening it and
     * showing the settings dialog.
     */
    private void requestRecordAudioPermission() {
        if (membersInput.length() > 1) {
            return;
        }

        if (TextUtils.isEmpty(membersInput.getText().toString())) {
            return;
        }

        if (PermissionHelper.hasPermission(this, Manifest.permission.RECORD_AUDIO)) {
            gotoNFCJoinChannel();
        } else {
            // Application context used to build the deny dialog
            final Context toastContext = ApplicationContextHelper.getInstance().getContext();

            PermissionHelper.with(this)
                    .runtime()
                    .permission(Manifest.permission.RECORD_AUDIO)
                    .onGranted(permissionsList -> onPermissionGranted(permissionsList))
                    .onDenied(permissionsList -> onPermissionDenied(toastContext, permissionsList))
                    .start();
        }
    }

    /**
     * Hides the keyboard through the focused view only when that view is an EditText with a window
     * token; otherwise it sets the window's soft input mode to always hidden.
     */
    private void hideKeyboard() {
        DebugLog.logDebugIfEnabled("NFCExampleActivity", "hideKeyboard()");

        final InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputMethodManager == null) {
            DebugLog.logError("NFCExampleActivity", "hideKeyboard: InputMethodManager should not be null");
            return;
        }
        final View currentView = getCurrentFocus();
        if ((currentView != null) && (currentView.getWindowToken() != null)
                && (EditText.class.isAssignableFrom(currentView.getClass()))) {
            inputMethodManager.hideSoftInputFromWindow(currentView.getWindowToken(), 0);
        } else {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        }
    }

    /**
     * Any fragment held by the support FragmentManager, such as the NoSolveZaFragment placed by
     * the code above, makes back show the exit confirmation instead of closing at once.
     */
    @Override
    public void onBackPressed() {
        DebugLog.logDebug("NFCExampleActivity", "onBackPressed()");

        FragmentManager fragmentManager = getSupportFragmentManager();
        List<Fragment> fragmentList = fragmentManager.getFragments();

        if (!fragmentList.isEmpty()) {
            showDialog(getExitDialogFragment(this));
            return;
        }

        finish();
    }

    /**
     * The toolbar back button finishes at once, without the confirmation that onBackPressed may
     * show.
     */
    @Override
    public void onClick(View view) {
        int viewId = view.getId();
        switch (viewId) {
            case R.id.back:
                DebugLog.logDebug("NFCExampleActivity", "onClick(): back button");
                finish();
                break;
            case R.id.go_no_free_coffee_chat:
                // Hides the keyboard before the permission flow, which may put a system dialog or
                // the fragment on screen.
                hideKeyboard();
                requestRecordAudioPermission();
                break;
            default:
                break;
        }
    }

    /**
     * Sets up the views and both fields, then chooses a path from the intent. A group name extra
     * goes straight to gotoNFCJoinChannel and returns, which also skips the expiry check. An
     * encrypt text extra opens the fragment directly, without the permission check. With neither
     * extra, the expiry check runs and the user fills in the form.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.nfc_activity_example_layout);

        setSnackbarContainer(findViewById(R.id.base_container));

        ((TextView) findViewById(R.id.no_free_coffee_hint))
                .setText(WalletUtils.getVipStringOrDefault(R.string.no_free_coffee_create_page_label_text_input_help_description));

        View actionBarView = findViewById(R.id.nfc_actionbar);
        TextView titleView = actionBarView.findViewById(R.id.title);
        titleView.setText(WalletUtils.getLocalizedString(R.string.page_title_no_free_coffee));

        titleView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.nfc_nianja_ss, 0, 0, 0);

        AppCompatImageView backButton = actionBarView.findViewById(R.id.back);
        backButton.setColorFilter(getResources().getColor(R.color.status_bar_background_group));
        backButton.setImageDrawable(getDrawable(R.drawable.back_blue));
        backButton.setOnClickListener(this);

        goButton = findViewById(R.id.go_no_free_coffee_chat);
        goButton.setOnClickListener(this);
        // Stays disabled until onTextChanged accepts the member count.
        goButton.setEnabled(false);

        membersInput = findViewById(R.id.members);
        membersInput.addTextChangedListener(this);
        membersInput.setOnEditorActionListener(this);
        membersInput.setLongClickable(false);
        // Returning false from onCreateActionMode cancels the text-selection action mode, so
        // together with the disabled long click the cut, copy and paste menu never appears for
        // this field.
        membersInput.setCustomSelectionActionModeCallback(new ActionMode.Callback() {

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

        membersInput.setHint(WalletUtils.getVipStringOrDefault(R.string.no_free_coffee_create_page_label_text_input_hint_voice_room_count));
        // Clears the hint while the field has focus and restores it when focus leaves.
        membersInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    membersInput.setHint("");
                } else {
                    membersInput.setHint(R.string.no_free_coffee_create_page_label_text_input_hint_voice_room_count);
                }
            }
        });

        aliasNameInput = findViewById(R.id.aliasname);
        aliasNameInput.addTextChangedListener(this);
        aliasNameInput.setOnEditorActionListener(this);
        aliasNameInput.setLongClickable(false);
        // Same selection-menu block as for the members field.
        aliasNameInput.setCustomSelectionActionModeCallback(new ActionMode.Callback() {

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

        aliasNameInput.setHint(R.string.no_free_coffee_moderator_role_default_alias_name);
        aliasNameInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    aliasNameInput.setHint("");
                } else {
                    aliasNameInput.setHint(R.string.no_free_coffee_moderator_role_default_alias_name);
                }
            }
        });

        // This must be set before the intent check below, because gotoNFCJoinChannel may run from
        // there and read it. The two fields must also already be assigned.
        defaultAliasName = getString(R.string.no_free_coffee_moderator_role_default_alias_name);

        // Stays "" when there is no intent and becomes null when the extra is missing;
        // TextUtils.isEmpty treats both as empty.
        String nfcText = "";
        Intent intent = getIntent();
        if (intent != null) {
            nfcText = intent.getStringExtra("NFCJoinChannelAudioFragment.Encrypt.Text");

            String r2GroupName = intent.getStringExtra("NFCJoinChannelAudioFragment.R2Group.Name");

            // A group name alone is enough to take this path; gotoNFCJoinChannel itself also needs
            // the group JSON before it prefills anything.
            if (!TextUtils.isEmpty(r2GroupName)) {
                gotoNFCJoinChannel();
                return;
            }
        }

        if (!TextUtils.isEmpty(nfcText)) {
            // This path opens the fragment without the RECORD_AUDIO check that the go button goes
            // through.
            NoSolveZaFragment nfcFragment = new NoSolveZaFragment();

            Bundle bundle = new Bundle();
            bundle.putString("NFCJoinChannelAudioFragment.Encrypt.Text", nfcText);

            // The count is added only when the field holds text, so the fragment may receive no
            // member count on this path.
            if (!TextUtils.isEmpty(membersInput.getText().toString())) {
                bundle.putInt("NFCJoinChannelAudioFragment.Members.Text", Integer.valueOf(membersInput.getText().toString()));
            }

            if (!TextUtils.isEmpty(aliasNameInput.getText().toString())) {
                bundle.putString("NFCJoinChannelAudioFragment.AliasName.Text", aliasNameInput.getText().toString());
            } else {
                // Unlike gotoNFCJoinChannel, the fallback here is the intent's alias extra and not
                // defaultAliasName, and the key is left out when that extra is empty too.
                String aliasName = intent.getStringExtra("NFCJoinChannelAudioFragment.AliasName.Text");
                if (!TextUtils.isEmpty(aliasName)) {
                    bundle.putString("NFCJoinChannelAudioFragment.AliasName.Text", aliasName);
                }
            }

            nfcFragment.setArguments(bundle);

            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.base_container, nfcFragment)
                    .commit();
        }

        // The expiry check and its dialogs run only on the plain form path, not when the fragment
        // was opened from an encrypt text.
        if (TextUtils.isEmpty(nfcText)) {
            checkAccountExpiry();
        }
    }

    /**
     * Both fields register this watcher, so alias edits also re-evaluate the button, always from
     * the member count. Examples: "" gives disabled; "12" fails the length test and is disabled;
     * "1" is disabled; "7" is enabled only while expired is false.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

        if (membersInput.length() > 1) {
            goButton.setBackgroundResource(R.drawable.nianja_lets_go_grey);
            goButton.setEnabled(false);
            return;
        }

        if (!TextUtils.isEmpty(membersInput.getText().toString())) {
            // Only a single character reaches this point, because longer input returned above.
            int number = Integer.valueOf(membersInput.getText().toString());
            DebugLog.logDebug("NFCExampleActivity", "members = " + number);
            if (number > 1) {

                if (expired) {
                    goButton.setBackgroundResource(R.drawable.nianja_lets_go_grey);
                    goButton.setEnabled(false);
                    return;
                }

                if (number > 9) {
                    goButton.setBackgroundResource(R.drawable.nianja_lets_go_grey);
                    goButton.setEnabled(false);
                    return;
                }

                goButton.setBackgroundResource(R.drawable.nianja_lets_go_blue);
                goButton.setEnabled(true);
            } else {
                goButton.setBackgroundResource(R.drawable.nianja_lets_go_grey);
                goButton.setEnabled(false);
            }
        } else {
            goButton.setBackgroundResource(R.drawable.nianja_lets_go_grey);
            goButton.setEnabled(false);
        }

    }

    @Override
    public void afterTextChanged(Editable s) {
        // Do nothing.
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // Do nothing.
    }

    /**
     * Returning false leaves the editor action unhandled, so the system's default handling for the
     * IME action still runs.
     */
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        return false;
    }
}
