/*
 * Shows a web page in a WebViewFragment and lets the user close it, step back or forward in its
 * history, or edit the login it uses. onCreate reads the page address from the launching intent,
 * seeds the fragment's username and password from SharedPrefManager and installs the fragment. The
 * account dialog in onClick replaces those two fields, then resets the fragment's authenticator
 * and reloads the page. onDestroy writes the fields back to preferences, so the fragment's
 * username and password carry the credentials between these three steps and across launches.
 */
package bramevio.trueme.ui.toolbox;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.FragmentManager;

import app.account.WebViewFragment;
import util.AppLogger;
import app.util.FabricEvents;

import bramevio.trueme.model.SharedPrefManager;
import bramevio.trueme.ui.widget.BasePinCodeActivity;

import com.fiziico.r2.R;

public class WebViewActivity extends BasePinCodeActivity
        implements View.OnClickListener {

    private static final String TAG = AppLogger.getTagPrefix() + "WebViewActivity";

    private FragmentManager fragmentManager;
    /**
     * Null until onCreate runs with a non-null intent; when the intent is missing the activity
     * finishes without creating it, which is why every click branch and onDestroy check it first.
     */
    private WebViewFragment webMailFragment;

    private WebViewFragment createWebMailFragment() {
        return new WebViewFragment();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_close:
                AppLogger.logDebug(TAG,"onClick: close button");
                // The result is set before finish so the caller receives RESULT_OK when this
                // screen closes.
                this.setResult(RESULT_OK);
                FabricEvents.webMailOutEvent();
                finish();
                break;

            case R.id.btn_go_back:
                AppLogger.logDebug(TAG,"onClick: go back button");
                if (webMailFragment != null) {
                    webMailFragment.goBack();
                }
                break;

            case R.id.btn_go_forward:
                AppLogger.logDebug(TAG,"onClick: go forward button");
                if (webMailFragment != null) {
                    webMailFragment.goForward();
                }
                break;

            case R.id.btnAccountSetting:
                AppLogger.logDebug(TAG,"onClick: account button");
                if (this.webMailFragment != null) {
                    // A new dialog is built on each tap, prefilled with the fragment's current
                    // credentials; a null field leaves its text box as the layout defines it.
                    final Dialog dialog = new Dialog(this);
                    dialog.setContentView(R.layout.dialog_username_password);
                    if (this.webMailFragment.username != null) {
                        ((EditText) dialog.findViewById(R.id.editTextUsername)).setText(this.webMailFragment.username);
                    }
                    if (this.webMailFragment.password != null) {
                        ((EditText) dialog.findViewById(R.id.editTextPassword)).setText(this.webMailFragment.password);
                    }
                    Button confirm = (Button) dialog.findViewById(R.id.buttonConfirm);
                    Button cancel = (Button) dialog.findViewById(R.id.buttonCancel);
                    confirm.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {
                            // Both boxes are copied even when left empty, so an empty string
                            // replaces the previous value and is what onDestroy later saves.
                            WebViewActivity.this.webMailFragment.username = ((EditText) dialog.findViewById(R.id.editTextUsername)).getText().toString();
                            WebViewActivity.this.webMailFragment.password = ((EditText) dialog.findViewById(R.id.editTextPassword)).getText().toString();
                            dialog.dismiss();
                            // The authenticator is reset before the reload is requested, so the
                            // reload runs after the new credentials are in place.
                            WebViewActivity.this.webMailFragment.resetAuthenticator();
                            WebViewActivity.this.webMailFragment.reload();
                        }
                    });
                    cancel.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {
                            dialog.dismiss();
                        }
                    });
                    dialog.show();
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppLogger.logDebug(TAG, "onCreate()");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);
        setSnackbarContainer(this.findViewById(R.id.base_container));
        findViewById(R.id.btn_close).setOnClickListener(this);
        findViewById(R.id.btn_go_back).setOnClickListener(this);
        findViewById(R.id.btn_go_forward).setOnClickListener(this);
        findViewById(R.id.btnAccountSetting).setOnClickListener(this);

        // The URL goes into the arguments only when it is non-empty; otherwise the fragment
        // receives an empty bundle.
        Bundle bundle = new Bundle();
        Intent intent = this.getIntent();
        if (intent != null) {
            String url = intent.getStringExtra("extra_webpage_url");
            AppLogger.logDebugFormatIfEnabled(TAG, "onCreate(): url = %s", url);
            if (!TextUtils.isEmpty(url)) {
                bundle.putString("extra_webpage_url", url);
            }
            this.fragmentManager = getSupportFragmentManager();
            this.webMailFragment = createWebMailFragment();
            // Credentials and arguments are set on the fragment before setContentFragment shows
            // it.
            this.webMailFragment.username = SharedPrefManager.getInstance(this).loadWebMailUsername();
            this.webMailFragment.password = SharedPrefManager.getInstance(this).loadWebMailPassword();
            this.webMailFragment.setArguments(bundle);
            setContentFragment(this.webMailFragment, false);
        } else {
            // Without an intent there is no URL to load, so the activity closes and
            // webMailFragment stays null.
            AppLogger.logError(TAG, "getIntent is null");
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        AppLogger.logDebug(TAG, "onDestroy()");
        // Runs on every destroy, so whatever credentials the dialog last confirmed are the ones
        // loaded by the next onCreate.
        if (this.webMailFragment != null) {
            SharedPrefManager.getInstance(this).saveWebMailUsername(this.webMailFragment.username);
            SharedPrefManager.getInstance(this).saveWebMailPassword(this.webMailFragment.password);
        }
        super.onDestroy();
    }
}
