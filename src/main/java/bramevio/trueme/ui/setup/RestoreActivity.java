/*
 * Runs the account restore flow on top of SetupBaseManagerActivity and carries an optional restore
 * key from the launching intent into the setup fragments. onCreate reads extra_restore_account_key
 * before super.onCreate, so restoreKey and fragmentArgs are ready while the base class sets up.
 * Positive-button tags move the flow from pairing to the email fragment, then to congratulations,
 * where a completed OOBE sends the user to the main screen; failure tags close the activity. Back
 * detaches any active key proxy before finishing.
 */
package bramevio.trueme.ui.setup;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;

import app.keydevice.SignUpEmailFragment;
import util.AppLogger;
import bramevio.trueme.model.CasperAgentManager;
import bramevio.trueme.model.RubyCloudManager;
import bramevio.trueme.model.SharedPrefManager;

import com.ix.sdk.key.KeyProxyManager;

import keyproxy.KeyProxy;

public class RestoreActivity extends SetupBaseManagerActivity {
    private static final String TAG = AppLogger.getTagPrefix() + "RestoreActivity";

    /**
     * Always holds the restore key entry, possibly null, and is handed to the email account
     * fragment in onSetupReady.
     */
    private Bundle fragmentArgs;
    private String restoreKey;


    @Override
    protected SignUpEmailFragment createScanCardFragment()
    {
        final SignUpEmailFragment signUpEmailFragment = new SignUpEmailFragment();
        signUpEmailFragment.setEmailRegisterListener(this);
        // The key is attached only when non-empty; otherwise the fragment gets no arguments.
        if (!TextUtils.isEmpty(restoreKey)) {
            AppLogger.logDebug(TAG, "getSignUpEmailFragment: KeyDeviceJsonString is not empty. RESTORE_ACCOUNT_KEY");
            final Bundle args = new Bundle();
            args.putString("extra_restore_account_key", restoreKey);
            signUpEmailFragment.setArguments(args);
        }

        return signUpEmailFragment;
    }

    @Override
    protected void onKeyReady(Boolean clearProfile)
    {
    }

    @Override
    protected void onSetupReady() {
        Fragment fragment = createEmailAccountFragment();
        fragment.setArguments(fragmentArgs);
        setContentFragment(fragment, false, false);
    }

    @Override
    public void onPositiveButton(String tag) {
        AppLogger.logDebugFormat(TAG, "onClickPositiveButton(): tag = %s", tag);
        switch (tag) {
            case "tag_email_success":
                setContentFragment(createCongratulationFragment(), true, true);
                break;

            case "tag_congratulation": {
                // The congratulation step completes only once OOBE is done; otherwise it logs and
                // stays on the page.
                boolean authenticated = rubyCloudManager.isOOBECompleted();
                if (authenticated) {
                    setResult(RESULT_OK);

                    final CasperAgentManager deviceManager = CasperAgentManager.getInstance();
                    deviceManager.gotoMainActivity(this, true, null);

                    SharedPrefManager sharedPrefManager = SharedPrefManager.getInstance(this);
                    // Requests a profile refresh only when no profile is cached locally.
                    if (sharedPrefManager.loadUserProfile() == null) {
                        AppLogger.logDebug(TAG, "onClickPositiveButton: TAG_CONGRATULATION, updateLatestAccountProfile()");
                        RubyCloudManager.getInstance().updateLatestAccountProfile();
                    }

                    finish();
                } else {
                    AppLogger.logErrorFormat(TAG, "Congratulation fail, Authenticated = %b", authenticated);
                }
                break;
            }

            case "tag_pair_success":
                setContentFragment(createScanCardFragment(), true, true);
                break;

            // Any failure or disconnect ends the restore flow.
            case "tag_email_failure":
            case "tag_pair_failure":
            case "tag_key_server_register_failure":
            case "tag_disconnected":
                finish();
                break;

            default:
                break;
        }
    }

    @Override
    public void onNegativeButton(String tag) {
        AppLogger.logDebugFormat(TAG, "onClickNegativeButton(): tag = %s", tag);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        AppLogger.logDebugFormat(TAG, "onActivityResult(): requestCode = %d, resultCode = %d", requestCode, resultCode);

        switch (requestCode) {
            // For request 1000, success is passed on only when OOBE is complete; otherwise the
            // activity stays open.
            case 1000:
                AppLogger.logDebugFormat(TAG, "onActivityResult: Setup result code = %d", resultCode);
                if (resultCode == RESULT_OK) {
                    boolean authenticated = rubyCloudManager.isOOBECompleted();
                    if (authenticated) {
                        AppLogger.logDebug(TAG, "onActivityResult: Paired and Authenticated");
                        setResult(RESULT_OK);
                        finish();
                    }
                }
                break;

            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    public void onBackPressed() {
        AppLogger.logDebug(TAG, "onBackPressed()");
        AppLogger.logDebugFormatIfEnabled(TAG, "onBackPressed: fragmentCount = %d", fragmentManager.getBackStackEntryCount());

        // Resets the pairing flag and detaches the active key proxy, if one is attached, before
        // the screen closes.
        devicePaired = false;
        if (KeyProxyManager.getInstance().isActiveKeyProxyAttached()) {
            KeyProxy keyProxy = KeyProxyManager.getInstance().getActiveKeyProxy();
            if (keyProxy != null) {
                AppLogger.logDebug(TAG, "onBackPressed: activeKeyProxy.detach()");
                keyProxy.detach();
            } else {
                AppLogger.logWarn(TAG, "onBackPressed: activeKeyProxy is null");
            }
        }

        finish();
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppLogger.logDebug(TAG, "onCreate()");

        // Created before the intent check, so fragmentArgs is set whenever an intent is present.
        fragmentArgs = new Bundle();
        Intent getExtraIntent = getIntent();
        if (getExtraIntent != null) {
            restoreKey = getExtraIntent.getStringExtra("extra_restore_account_key");
            AppLogger.logDebugFormatIfEnabled(TAG, "keyDeviceJsonString = %s", restoreKey);
            fragmentArgs.putString("extra_restore_account_key", restoreKey);
        } else {
            AppLogger.logError(TAG, "getIntent should not null");
            finish();
            return;
        }

        super.onCreate(savedInstanceState);
    }
}
