/*
 * Error screen for a failed secure-element command reported by the key client. onCreate and
 * onNewIntent both pass the extra_se_error_reason extra to updateErrorDetails, which combines it
 * with the key client's last command, last SE error and last error code into a summary line and
 * picks the text for the underlined hint link. The shared CasperAgentManager flag
 * mbHasKeyClientFatalError ties the screen to the rest of the app: retry and exit clear it, and
 * onResume closes the screen whenever it is already clear. A rooted device state also closes it,
 * checked at creation and on every resume.
 */
package bramevio.trueme.ui.main;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.transition.Fade;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import util.AppLogger;

import bramevio.trueme.model.CasperAgentManager;
import bramevio.trueme.ui.widget.GenericDialogFragment;

import com.fiziico.r2.R;
import com.ix.r2.ruby.keyclient.KeyClientManager;
import com.ix.r2.ruby.keyclient.cmd.CmdResultCode;

public class SecureElementErrorActivity extends AppCompatActivity implements View.OnClickListener, GenericDialogFragment.GenericDialogListener {
    private static final String logTag = AppLogger.getTagPrefix() + "SecureElementErrorActivity";

    private Button retryButton;
    private Button exitButton;
    /**
     * Holds the hint dialog currently shown, or null; showDialog and hideDialog keep it in step
     * with what is on screen.
     */
    private GenericDialogFragment dialogFragment = null;
    /**
     * Set by every updateErrorDetails call and read when the hint link is tapped, so the dialog
     * shows the hint for the latest reason.
     */
    private String hintDescription;

    /**
     * Builds but does not show a dialog whose content is passed entirely as arguments: a title,
     * the given description, an OK confirm button and no cancel button. The activity registers
     * itself as the listener, so the confirm press arrives in onClickConfirmButton.
     */
    private GenericDialogFragment createHintDialog(Context context, String descriptionText) {
        AppLogger.logDebug(logTag, "getHintDialog()");

        GenericDialogFragment dialogFragment = new GenericDialogFragment();
        dialogFragment.setListener(this);

        Bundle arguments = new Bundle();
        arguments.putString("dialog_tag", "keyclient_error_detail_hint");
        arguments.putBoolean("support_description", true);
        arguments.putBoolean("support_cancel_button", false);
        arguments.putString("title_text", context.getString(R.string.key_error_hint_dialog_title));
        arguments.putString("description_text", descriptionText);
        arguments.putString("confirm_button_text", context.getString(R.string.ok));

        dialogFragment.setArguments(arguments);

        return dialogFragment;
    }

    /**
     * dismissAllowingStateLoss lets the dialog close even after the activity's state has been
     * saved, and clearing the field makes a second call a no-op.
     */
    private void hideDialog() {
        AppLogger.logDebug(logTag, "hideDialog()");

        if (dialogFragment != null) {
            dialogFragment.dismissAllowingStateLoss();
            dialogFragment = null;
        }
    }

    private void showDialog(GenericDialogFragment dialogFragment) {
        AppLogger.logDebug(logTag, "showDialog()");

        if (dialogFragment == null) {
            AppLogger.logError(logTag, "showDialog: dialogFragment should not be null");
            return;
        }

        // Any dialog already shown is dismissed first, so at most one hint dialog is tracked at a
        // time. The qualified name is needed because the parameter shadows the field.
        if (SecureElementErrorActivity.this.dialogFragment != null) {
            hideDialog();
        }

        SecureElementErrorActivity.this.dialogFragment = dialogFragment;
        dialogFragment.show(getSupportFragmentManager(), null);
    }

    private void updateErrorDetails(int error_reason) {
        TextView summaryView = (TextView) findViewById(R.id.summary);

        TextView hintView = (TextView) findViewById(R.id.hint);
        // The hint view is made clickable and underlined on each update, so it acts as a link that
        // onClick handles.
        hintView.setClickable(true);
        hintView.setOnClickListener(this);
        hintView.setPaintFlags(hintView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        hintView.setText(R.string.key_error_hint_link);

        // All three key client values are read from the singleton at the moment of the update.
        int lastSECmd = KeyClientManager.getKeyClientInstance().getLastSECmd();
        String lastSECmdHex = Integer.toHexString(lastSECmd);
        String message = getString(R.string.key_error_detail_login_msg_title);
        // Stays empty when no branch sets it, for example for reason 0 from a missing extra while
        // lastSEError is not 4.
        String whatHappenedMessage = "";
        String whatHappenedHint = getString(R.string.key_error_hint_default_description);
        int lastSEError = KeyClientManager.getKeyClientInstance().getLastSEError();
        int lastErrorCode = KeyClientManager.getKeyClientInstance().getLastError();

        // A last SE error of 4 is reported as a command timeout
        switch (error_reason) {
            case 22:
            case 23:
            {
                whatHappenedMessage = getString(R.string.key_error_detail_msg_otp_incorrect_timeout);
                break;
            }
            case 13:
            case 12:
            {
                if (lastSEError == 4) {
                    whatHappenedMessage = getString(R.string.key_error_detail_login_msg_command_timeout);
                } else {
                    whatHappenedMessage = getString(R.string.key_error_detail_login_msg_command_bt_error);
                }
                break;
            }
            case 42:
            {
                if (lastSEError == 4) {
                    whatHappenedMessage = getString(R.string.key_error_detail_login_msg_command_timeout);
                } else {
                    whatHappenedMessage = getString(R.string.key_error_detail_login_msg_mode_incorrect);
                    whatHappenedHint = getString(R.string.key_error_hint_incorrect_mode);
                }
                break;
            }
            case 50:
            case 56:
            {
                if (lastSEError == 4) {
                    whatHappenedMessage = getString(R.string.key_error_detail_login_msg_command_timeout);
                } else {
                    whatHappenedMessage = getString(R.string.key_error_detail_login_msg_authentication_failure);
                    whatHappenedHint = getString(R.string.key_error_hint_hack);
                }
                break;
            }
            case 57:
            {
                whatHappenedMessage = getString(R.string.key_error_detail_login_msg_authentication_failure);
                break;
            }
            default:
            {
                if (lastSEError == 4) {
                    whatHappenedMessage = getString(R.string.key_error_detail_login_msg_command_timeout);
                }
                break;
            }
        }

        // The format is title + message + " - " + reason, then in parentheses the command in hex,
        // the SE error in hex or NA, and the last error code only when it is nonzero. For example,
        // reason 12, command 26, SE error 4 (not SUCCESS) and code 0 give "... - 12 (0x1a, 0x4)".
        // A negative int prints as eight hex digits, so -1 becomes ffffffff.
        String messageCode;
        // No SE error code is shown for the success status word.
        if (lastSEError != CmdResultCode.SUCCESS) {
            String lastSEErrorHex = Integer.toHexString(lastSEError);
            if (lastErrorCode != 0) {
                messageCode = message + whatHappenedMessage + " - " + error_reason + " (0x" + lastSECmdHex + ", 0x" + lastSEErrorHex + ", " + lastErrorCode + ")";
            } else {
                messageCode = message + whatHappenedMessage + " - " + error_reason + " (0x" + lastSECmdHex + ", 0x" + lastSEErrorHex + ")";
            }
        } else {
            if (lastErrorCode != 0) {
                messageCode = message + whatHappenedMessage + " - " + error_reason + " (0x" + lastSECmdHex + ", NA, " + lastErrorCode + ")";
            } else {
                messageCode = message + whatHappenedMessage + " - " + error_reason + " (0x" + lastSECmdHex + ", NA)";
            }
        }

        summaryView.setText(messageCode);

        // hintDescription ends up as either the branch-specific hint or the default description.
        if (whatHappenedHint != null) {
            hintDescription = whatHappenedHint;
        } else {
            hintDescription = getString(R.string.key_error_hint_default_description);
        }
    }

    /**
     * Closes the screen when the agent reports ROOTED. The isFinishing check avoids calling finish
     * twice, for example when onResume has just finished the screen because the flag was clear.
     */
    protected void checkDeviceRooted() {
        CasperAgentManager.DEVICE_ROOT_STATE mbRootState = CasperAgentManager.getInstance().getDeviceRootState();
        if (mbRootState == CasperAgentManager.DEVICE_ROOT_STATE.ROOTED) {
            AppLogger.logError(logTag, "checkDeviceRooted: state is rooted. finish this activity");
            if (!isFinishing()) {
                finish();
            }
        }
    }

    /**
     * Without super, back leaves this screen in place.
     */
    @Override
    public void onBackPressed() {
        AppLogger.logDebug(logTag, "onBackPressed()");
    }

    @Override
    public void onCancelButton(String tag) {
        AppLogger.logDebug(logTag, "onCancelButton()");
    }

    @Override
    public void onCancelDialog(String tag) {
        AppLogger.logDebug(logTag, "onCancelDialog()");
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        // Both buttons clear the fatal-error flag before closing. Exit uses finishAffinity, which
        // also closes the activities below this one that share its affinity, while retry closes
        // only this screen.
        if (v.getId() == R.id.exit_button) {
            AppLogger.logDebug(logTag, "onClick: click exit button");
            CasperAgentManager.getInstance().mbHasKeyClientFatalError = false;
            getWindow().setExitTransition(new Fade());
            finishAffinity();
        } else if (v.getId() == R.id.retry_button) {
            AppLogger.logDebug(logTag, "onClick: click retry button");
            CasperAgentManager.getInstance().mbHasKeyClientFatalError = false;
            getWindow().setExitTransition(new Fade());
            finish();
        } else if (v.getId() == R.id.hint) {
            GenericDialogFragment dialogFragment = createHintDialog(this, hintDescription);
            showDialog(dialogFragment);
        }
    }

    /**
     * Delegates with a null extra, so both overloads end in hideDialog.
     */
    @Override
    public void onClickConfirmButton(String tag) {
        onClickConfirmButton(tag, null);
    }

    @Override
    public void onClickConfirmButton(String tag, String extra) {
        AppLogger.logDebugFormatIfEnabled(logTag, "onClickConfirmButton(): tag = %s", tag);

        hideDialog();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLogger.logDebug(logTag, "onCreate()");

        setContentView(R.layout.activity_secure_element_error);

        Intent intent = getIntent();
        // A missing extra gives 0, which falls to the default branch of updateErrorDetails.
        int error_reason = intent.getIntExtra("extra_se_error_reason", 0);

        AppLogger.logError(logTag, "onCreate() reason: " + error_reason);

        // Must come after setContentView, because updateErrorDetails looks up the summary and hint
        // views.
        updateErrorDetails(error_reason);

        retryButton = (Button) findViewById(R.id.retry_button);
        retryButton.setOnClickListener(this);
        exitButton = (Button) findViewById(R.id.exit_button);
        exitButton.setOnClickListener(this);

        // Runs after the views are set up; on a rooted device the activity finishes right away.
        checkDeviceRooted();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        AppLogger.logDebug(logTag, "onDestroy()");
    }

    @Override
    public void onNewIntent(Intent intent) {
        AppLogger.logError(logTag, "onNewIntent()");

        // Lets an already open instance refresh its summary and hint for a new reason without
        // being recreated.
        int error_reason = intent.getIntExtra("extra_se_error_reason", 0);
        AppLogger.logError(logTag, "onNewIntent() reason: " + error_reason);

        updateErrorDetails(error_reason);
    }

    @Override
    protected void onPause() {
        super.onPause();
        AppLogger.logDebug(logTag, "onPause()");
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppLogger.logDebug(logTag, "onResume()");

        // Once the shared flag is clear on resume, the screen closes itself, and the root check
        // still runs afterwards.
        if (!CasperAgentManager.getInstance().mbHasKeyClientFatalError) {
            AppLogger.logDebug(logTag, "finish() due to flag is clear");
            finish();
        }

        checkDeviceRooted();
    }

    @Override
    protected void onStart() {
        super.onStart();
        AppLogger.logDebug(logTag, "onStart()");
    }

    @Override
    protected void onStop() {
        super.onStop();
        AppLogger.logDebug(logTag, "onStop()");
    }
}
