package bramevio.trueme.ui.setup;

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
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;

import bramevio.trueme.cloud.ruby.Callback;
import bramevio.trueme.cloud.ruby.RubyCloudApi;
import bramevio.trueme.cloud.ruby.model.CheckReOobePinResponse;
import bramevio.trueme.cloud.ruby.model.RestfulError;
import bramevio.trueme.model.SharedPrefManager;
import bramevio.trueme.ui.widget.BaseAppCompatActivity;
import bramevio.trueme.ui.widget.GenericDialogFragment;

import util.AppLogger;
import app.util.FabricEvents;
import app.util.WalletUtils;

import com.fiziico.r2.R;
import com.google.gson.Gson;

/**
 * Verifies a PIN against the token passed as "token_value". On a pass it returns that token, and
 * on back it returns an empty one. Both results use RESULT_OK, so only a non-empty token_value
 * marks success.
 */
public class ReOobePinActivity extends BaseAppCompatActivity implements View.OnClickListener, TextView.OnEditorActionListener, TextWatcher {
    private static final String TAG = AppLogger.getTagPrefix() + "ReOobePinActivity";

    private EditText pinInput;
    private TextView reminderText;
    private Button verifyButton;

    /**
     * Keeps one checkReOobePin request in flight. Cleared just before the call and set again in
     * both the success and failure callbacks.
     */
    private boolean canSubmit = true;

    private GenericDialogFragment.DialogListener dialogListener = new GenericDialogFragment.DialogListener() {
        @Override
        public void onCancelButton(String tag) {
            AppLogger.logDebug(TAG, "DeleteDialog: onCancelButton()");
            hideDialog();
        }

        @Override
        public void onCancelDialog(String tag) {
            AppLogger.logDebug(TAG, "DeleteDialog: onCancelDialog()");
        }

        @Override
        public void onClickConfirmButton(String tag) {
            AppLogger.logDebug(TAG, "DeleteDialog: onClickConfirmButton()");
            setResult(RESULT_OK);
            finish();
            hideDialog();

        }

        @Override
        public void onClickConfirmButton(String tag, String pinCode) {
            onClickConfirmButton(tag);
        }
    };

    @Override
    protected void onKeyReady2(Boolean clearProfile) {
    }

    /**
     * The empty "token_value" is how a caller tells a back press from a verified PIN.
     */
    @Override
    public void onBackPressed() {
        AppLogger.logDebug(TAG, "onBackPressed()");

        Intent returnIntent = new Intent();
        String resultData = "";
        returnIntent.putExtra("token_value", resultData);
        setResult(RESULT_OK, returnIntent);
        finish();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back:
                onBackPressed();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppLogger.logDebug(TAG, "onCreate()");
        super.onCreate(savedInstanceState);

        setContentView(R.layout.reoobe_pin_signup_fragment);

        // A missing intent or an empty token finishes at once, before any view is wired, so later
        // code may assume tokenValue is non-empty.
        Intent intent = getIntent();
        if (intent != null) {
            final String tokenValue = intent.getStringExtra("token_value");
            if (TextUtils.isEmpty(tokenValue)) {
                finishIfAlive();
            } else {
                canSubmit = true;

                final View actionBarView = findViewById(R.id.actionbar);
                TextView actionBarTitleView = (TextView) actionBarView.findViewById(R.id.title);
                actionBarTitleView.setText(R.string.oobe_page_title_pin_code_verification);

                AppCompatImageView backIconView = (AppCompatImageView) actionBarView.findViewById(R.id.back);
                backIconView.setColorFilter(getResources().getColor(R.color.red));
                backIconView.setOnClickListener(this);

                reminderText = (TextView) findViewById(R.id.reoobe_pin_reminder);

                pinInput = (EditText) findViewById(R.id.reoobe_pin);
                pinInput.setEnabled(true);
                pinInput.addTextChangedListener(this);
                pinInput.setOnEditorActionListener(this);
                // Long-click is disabled and the selection action mode is refused
                // (onCreateActionMode returns false), so the PIN field offers no copy, cut or
                // paste menu.
                pinInput.setLongClickable(false);
                pinInput.setCustomSelectionActionModeCallback(new ActionMode.Callback() {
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

                verifyButton = (Button) findViewById(R.id.button_verify);
                verifyButton.setBackground(getResources().getDrawable(R.drawable.button_casper_light_blue));
                // Starts disabled; onTextChanged enables it only while the trimmed input is
                // non-empty.
                verifyButton.setEnabled(false);
                verifyButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Trimmed before both the request and the save, so the stored password
                        // matches what was verified.
                        final String pin = pinInput.getText().toString().trim();
                        if (!WalletUtils.isNetworkAvailable(getApplicationContext())) {
                            showMessageById(R.string.toast_message_check_network_error, false);
                        } else if (TextUtils.isEmpty(pin)) {
                            // nothing to verify
                        } else if (!canSubmit) {
                            // do nothing
                        } else {
                            // Set before the asynchronous call so taps during the request fall
                            // into the !canSubmit branch.
                            canSubmit = false;
                            RubyCloudApi.getInstance().checkReOobePin(tokenValue, pin, new Callback.DefaultCallback() {
                                public void onCheckSucceeded(final CheckReOobePinResponse response) {
                                    AppLogger.logDebug(TAG, "checkReOobePin: onSucceeded()");
                                    AppLogger.logDebugIfEnabled(TAG, "checkReOobePin = " + new Gson().toJson(response));

                                    canSubmit = true;

                                    // The reminder text and finish() must run on the UI thread.
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (response != null && !response.pass) {
                                                // Example: max_try 5 and tries 3 give "2 tries
                                                // left". Once tries reaches max_try, the lock event
                                                // fires and the max-retry text is shown.
                                                final int remainTries = response.max_try - response.tries;
                                                if (remainTries > 0) {
                                                    reminderText.setText(getString(R.string.label_pin_code_verification_error_message_availabe_try, remainTries));
                                                } else {
                                                    FabricEvents.oobePinLockedEvent();
                                                    reminderText.setText(getString(R.string.label_pin_code_verification_error_message_max_retry));
                                                }
                                            } else {
                                                // The verified PIN is stored before the token is
                                                // returned to the caller.
                                                SharedPrefManager.getInstance().saveR2PortalPassword(pin);

                                                FabricEvents.oobePinSuccessEvent();
                                                Intent returnIntent = new Intent();
                                                returnIntent.putExtra("token_value", tokenValue);
                                                setResult(RESULT_OK, returnIntent);
                                                finish();
                                            }
                                        }
                                    });
                                }

                                @Override
                                public void onFailed(final RestfulError restfulError) {
                                    AppLogger.logDebug(TAG, "checkReOobePin: onFailed()");

                                    canSubmit = true;

                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // 13723 shows the max-retry text and logs the lock
                                            // event, and 10 shows the network text. Any other
                                            // code, or a null error with an empty code, gets the
                                            // generic message with the code filled in.
                                            String errorCode = "";
                                            String errorText = "";

                                            if (restfulError != null) {
                                                if (restfulError.getErrorCode() == RestfulError.CHECK_REOOBE_PIN_MAX_RETRY) {
                                                    FabricEvents.oobePinLockedEvent();
                                                    errorText = getString(R.string.label_pin_code_verification_error_message_max_retry);
                                                }
                                                if (restfulError.getErrorCode() == RestfulError.CODE_NETWORK_ERROR) {
                                                    errorText = getString(R.string.toast_message_check_network_error);
                                                }
                                                errorCode = String.valueOf(restfulError.getErrorCode());
                                            }

                                            if (TextUtils.isEmpty(errorText)) {
                                                errorText = getString(R.string.label_pin_code_verification_error_message, errorCode);
                                            }

                                            reminderText.setText(errorText);
                                        }
                                    });
                                }

                                // Casts the result; a result of any other type throws
                                // ClassCastException.
                                @Override
                                public void onSucceeded(Object result) {
                                    onCheckSucceeded((CheckReOobePinResponse) result);
                                }
                            });
                        }
                    }
                });
            }
        } else {
            finishIfAlive();
        }
    }

    @Override
    protected void onDestroy() {
        AppLogger.logDebug(TAG, "onDestroy()");
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        AppLogger.logDebug(TAG, "onResume()");
        super.onResume();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence text, int start, int before, int count) {
        if (!TextUtils.isEmpty(pinInput.getText().toString().trim())) {
            verifyButton.setEnabled(true);
        } else {
            verifyButton.setEnabled(false);
        }
    }

    @Override
    public void afterTextChanged(Editable editable) {
    }

    /**
     * Returning false leaves the editor action to default handling.
     */
    @Override
    public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
        return false;
    }
}
