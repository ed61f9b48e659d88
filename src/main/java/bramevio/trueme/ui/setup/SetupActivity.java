/*
 * Runs the first-run setup flow on top of SetupBaseManagerActivity. onCreate clears stored
 * key-device data, closes the activity if the phone lacks Bluetooth LE or a default adapter, then
 * initializes the host key and asks for the recording permission group. After the base class calls
 * onSetupReady, content fragments are swapped one step at a time: sign-in, then card scan, then
 * (through a message tagged tag_ruby_cloud_storage_prompt) cloud storage, then optional enterprise
 * contact sync, then a congratulation page. Fragment callbacks and MessageFragment button tags
 * choose each next step. The inherited devicePaired flag and rubyCloudManager.isOOBECompleted()
 * together decide, on back, key-proxy detach and destroy, whether to open the main activity or
 * tear down the active key proxy and VoIP service.
 */
package bramevio.trueme.ui.setup;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import app.keyclient.HostKeyCryptoProviderImpl;
import app.keydevice.EnterpriseUserFragment;
import app.keydevice.RubyCloudStorageFragment;
import app.keydevice.SignInFragment;
import app.keyserver.KeyServerUpdateKeyHelper;
import app.notification.NotificationHelper;
import app.util.DebugLog;

import bramevio.trueme.model.CasperAgentManager;
import bramevio.trueme.model.Constants;
import bramevio.trueme.model.KeyDeviceManager;
import bramevio.trueme.model.RubyCloudManager;
import bramevio.trueme.model.SharedPrefManager;
import bramevio.trueme.ui.widget.MessageFragment;

import com.fiziico.r2.R;
import com.ix.r2.ruby.keyclient.KeyClientManager;
import com.ix.sdk.key.KeyProxyManager;

import keyproxy.KeyProxy;
import keyproxy.KeyProxy.KeyProxyType;

import listener.ContactSyncListener;
import listener.FailureListener;
import listener.SetupListener;

public class SetupActivity extends SetupBaseManagerActivity
        implements SetupListener, FailureListener, ContactSyncListener
{
    private static final String TAG = DebugLog.getTagPrefix() + SetupActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        DebugLog.logDebug(TAG, "onCreate()");
        super.onCreate(savedInstanceState);
        // Clears any key device and activated proxy left from an earlier run so setup starts
        // empty; this runs before the capability checks, so it happens even when the activity then
        // closes.
        KeyDeviceManager.getInstance(SetupActivity.this).clearKeyDeviceInfo();
        KeyDeviceManager.getInstance(SetupActivity.this).clearActivatedKeyProxy();

        // Now R2 Only support Bluetooth LE devices...
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            final String message = "this device does not support Bluetooth Low Energy radio feature";
            DebugLog.logError(TAG, message);
            Toast.makeText(this, getString(R.string.oobe_ble_is_not_supported), Toast.LENGTH_LONG).show();
            // finish() does not end this method, so the return is what skips the adapter lookup
            // and host key init on a closing activity.
            finish();
            return;
        }

        // Default Bluetooth Adapter should not be null value
        final BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if(bluetoothAdapter == null) {
            final String message = "default bluetooth adapter should not null";
            DebugLog.logError(TAG, message);
            Toast.makeText(this, getString(R.string.oobe_get_bluetooth_adapter_fail), Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        // init host key
        try {
            // A host key failure is only logged; setup goes on to the permission request
            // regardless.
            HostKeyCryptoProviderImpl.initHostKey();
        } catch (Exception e) {
            DebugLog.logError(TAG, "host key init exception: " + e.toString());
        }

        String[] permissionArray = Constants.PHONE_RECORD_PERMISSIONS_LIST;
        // Permissions are requested with code 1100 only when checkSelfGroupPermission reports
        // false; onActivityResult repeats the same request for code 1099.
        if (!this.checkSelfGroupPermission(permissionArray)) {
            this.requestGroupPermissionAndStart(permissionArray, 1100);
        }
    }

    @Override
    public void onDestroy() {
        DebugLog.logDebug(TAG, "onDestroy()");
        // Unless pairing and OOBE are both done, destroying the activity detaches the active key
        // proxy and stops the VoIP service, the same cleanup the last back step does; a finished
        // setup leaves both running.
        if (!(devicePaired && rubyCloudManager.isOOBECompleted())) {
            KeyProxy activeKeyProxy = KeyProxyManager.getInstance().getActiveKeyProxy();
            if (activeKeyProxy != null) {
                DebugLog.logDebug(TAG, "onDestroy: activeKeyProxy.detach()");
                activeKeyProxy.detach();
            } else {
                DebugLog.logWarn(TAG, "onDestroy: activeKeyProxy is null");
            }
            DebugLog.logDebug(TAG, "onDestroy: Stop Voip Service");
            CasperAgentManager.getInstance().stopVoipService(this);
        }

        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every return to the foreground, not just the first start.
        RubyCloudManager.getInstance().checkVersionLevelInfoFromServer();
    }

    @Override
    public void onBackPressed() {
        DebugLog.logDebug(TAG, "onBackPressed()");
        int fragmentCount = fragmentManager.getBackStackEntryCount();
        DebugLog.logDebugFormatIfEnabled(TAG, "onBackPressed: fragmentCount = %d", fragmentCount);
        // Three outcomes: finished setup goes to the main activity with RESULT_OK; more than two
        // back-stack entries takes a normal back step; otherwise discovery, the key client, the
        // key proxy and VoIP are torn down before the default back. For example, with 3 entries
        // back pops to 2, and the next back takes the teardown branch.
        if (devicePaired && rubyCloudManager.isOOBECompleted()) {
            DebugLog.logDebug(TAG, "onBackPressed: Paired and Authenticated");
            setResult(Activity.RESULT_OK);
            CasperAgentManager.getInstance().gotoMainActivity(this, true, null);
            NotificationHelper.updateServiceNotificationIfOobe();
            finish();
        } else if (fragmentCount > 2) { // not in first 3 fragments
            DebugLog.logDebug(TAG, "onBackPressed: fragmentCount > 2");
            super.onBackPressed();
        } else {
            // Clearing devicePaired makes later checks in onDestroy and onKeyProxyDetached treat
            // the device as unpaired.
            devicePaired = false;
            KeyProxyManager.getInstance().stopDiscovery(KeyProxyType.R2_KEY);
            if (KeyClientManager.getKeyClientInstance().isConnected()) {
                DebugLog.logWarn(TAG, "onBackPressed: disconnect KeyClient");
                KeyClientManager.getKeyClientInstance().disconnect();
            }
            KeyProxy activeKeyProxy = KeyProxyManager.getInstance().getActiveKeyProxy();
            if (activeKeyProxy != null) {
                DebugLog.logDebug(TAG, "onBackPressed: activeKeyProxy.detach()");
                activeKeyProxy.detach();
            } else {
                DebugLog.logWarn(TAG, "onBackPressed: activeKeyProxy is null");
            }
            DebugLog.logDebug(TAG, "onBackPressed: Stop Voip Service");
            CasperAgentManager.getInstance().stopVoipService(this);
            super.onBackPressed();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        DebugLog.logDebugFormat(TAG, "onActivityResult(): requestCode = %d, resultCode = %d", requestCode, resultCode);
        // Routes results by request code: scan and 1016 results reach the inherited
        // scanCardFragment only on RESULT_OK with data, 1001 reaches the storage fragment only
        // while it says it is handling a result, and unknown codes go to the base class.
        switch(requestCode) {
            case REQUEST_CODE_SCAN_QRCODE: {
                if (resultCode == RESULT_OK && data != null) {
                    DebugLog.logInfo(TAG, "onActivityResult: REQUEST_ADD_USER_TOKEN_QRCODE");
                    if (null != scanCardFragment)
                        scanCardFragment.onActivityResult(requestCode, resultCode, data);
                }
                break;
            }

            case 1016: {
                if (resultCode == RESULT_OK && data != null) {
                    DebugLog.logInfo(TAG, "onActivityResult: REQUEST_FREEMIUM_TOKEN");
                    if (null != scanCardFragment)
                        scanCardFragment.onActivityResult(requestCode, resultCode, data);
                }
                break;
            }

            case 1099: {
                DebugLog.logDebugFormat(TAG, "onActivityResult: SYSTEM_ALERT_WINDOW_PERMISSIONS_REQUEST, result code = %d", resultCode);
                // Request record permissions for VOIP Call again
                String[] permissionArray = Constants.PHONE_RECORD_PERMISSIONS_LIST;
                // Whatever the 1099 result was, the recording permission group is checked again
                // and requested with 1100 if checkSelfGroupPermission still reports false.
                if (!this.checkSelfGroupPermission(permissionArray)) {
                    DebugLog.logWarn(TAG, "onActivityResult: SYSTEM_ALERT_WINDOW_PERMISSIONS_REQUEST, need request permissions for VOIP Call");
                    this.requestGroupPermissionAndStart(permissionArray, 1100);
                }
                break;
            }

            case 1000: {
                DebugLog.logDebugFormat(TAG, "onActivityResult: Setup result code = %d", resultCode);
                // The activity closes only when the child reported OK and pairing plus OOBE are
                // both done; otherwise it stays on its current fragment.
                if (resultCode == RESULT_OK && devicePaired && rubyCloudManager.isOOBECompleted()) {
                    DebugLog.logDebug(TAG, "Paired and Authenticated");
                    setResult(Activity.RESULT_OK);
                    finish();
                }
                break;
            }

            case 1001: {
                DebugLog.logDebugFormat(TAG, "onActivityResult: Google API Connect: result code = %d", resultCode);
                // oobeState is only set by createCloudStoragePromptFragment, so it is null until
                // the storage prompt has been created.
                if((null != oobeState) && oobeState.isHandlingActivityResult()) {
                    DebugLog.logDebug(TAG, "RubyCloudStorageFragment: need handle activity result");
                    oobeState.onActivityResult(requestCode, resultCode, data);
                }
                break;
            }

            default: {
                super.onActivityResult(requestCode, resultCode, data);
                break;
            }
        }
    }

    /**
     * Builds the page shown after a storage error; its one button is tagged
     * tag_ruby_cloud_storage_failure, which onPositiveButton treats as continuing setup as if
     * storage had finished.
     */
    private MessageFragment createCloudStorageFailureFragment() {
        MessageFragment messageFragment = new MessageFragment();
        messageFragment.setListener(this);

        Bundle args = new Bundle();
        args.putInt("title_res_id", R.string.oobe_ruby_cloud_storage_prompt_title);
        args.putInt("summary_res_id", R.string.oobe_ruby_cloud_storage_failure_description);

        args.putInt("image_res_id", R.drawable.ic_pairing_failed_2);
        args.putInt("positive_button_res_id", R.string.button_skip);

        args.putString("tag", "tag_ruby_cloud_storage_failure");
        messageFragment.setArguments(args);
        return messageFragment;
    }

    private RubyCloudStorageFragment createCloudStoragePromptFragment() {
        // Kept in the inherited oobeState field as well as returned, so onActivityResult can
        // forward request code 1001 to it.
        oobeState = new RubyCloudStorageFragment();
        oobeState.setListener(this);
        return oobeState;
    }

    private SignInFragment createAccountSetupFragment() {
        SignInFragment signInFragment = new SignInFragment();
        signInFragment.setListener(this);
        return signInFragment;
    }

    private EnterpriseUserFragment createEnterpriseSetupFragment() {
        EnterpriseUserFragment enterpriseUserFragment = new EnterpriseUserFragment();
        enterpriseUserFragment.setListener(this);
        return enterpriseUserFragment;
    }


    /**
     * Shared next step after the storage prompt whether it succeeded, failed or was declined:
     * enterprise users go to contact sync, all others straight to the congratulation page.
     */
    private void proceedAfterCloudStorageSetup() {
        final RubyCloudManager rubyCloudManager = RubyCloudManager.getInstance(this);

        boolean bEnterpriseUser = rubyCloudManager.isEnterpriseUser();
        DebugLog.logDebugFormat(TAG, "onRubyCouldStorageSetupCompleted(): bEnterpriseUser = %b", bEnterpriseUser);
        if(bEnterpriseUser)
            this.setContentFragment(this.createEnterpriseSetupFragment(), true, true);
        else
            this.setContentFragment(this.createCongratulationFragment(), true, true);
    }

    @Override
    protected void onSetupReady() {
        // Sign-in is the first content page once the base class reports it is ready.
        this.setContentFragment(this.createAccountSetupFragment(), false, false);
    }

    @Override
    protected void onKeyReady(Boolean useDebugKey) {

    }

    @Override
    public void onKeyProxyDetached(String mode, KeyProxy keyProxy) {
        // While a key server key update is running, detach events are logged and ignored.
        if (KeyServerUpdateKeyHelper.getInstance().isRunning()) {
            DebugLog.logWarnFormat(TAG, "onKeyProxyDetached: backup key to key server, mode = %s, keyProxy name = %s",
                    mode, keyProxy.getName());
            return;
        }
        DebugLog.logWarnFormat(TAG, "onKeyProxyDetached: mode = %s, keyProxy name = %s", mode, keyProxy.getName());
        // Only the OOBE and REOOBE modes are handled; any other mode returns without changing the
        // screen.
        if (!mode.equals("Perform_Mode_OOBE") && !mode.equals("Perform_Mode_REOOBE")) {
            DebugLog.logWarn(TAG, "onKeyProxyDetached: mode is invalid");
            return;
        }
        // if device is paired and OOBE completed
        if (devicePaired) {
            // Paired with OOBE done goes to the main activity; paired but not done shows the
            // disconnected page unless pairFailed is set; an unpaired device gets no reaction.
            if (rubyCloudManager.isOOBECompleted()) {
                DebugLog.logDebug(TAG, "Paired and Authenticated");
                CasperAgentManager.getInstance().gotoMainActivity(this, true, null);
                finish();
            } else {
                // if pair failed, do not go into this fragment
                if (!pairFailed) {
                    // The fragment swap is posted with runOnUiThread, which runs it at once if
                    // already on the UI thread and queues it otherwise.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            setContentFragment(createDisconnectedFragment(), true, true);
                        }
                    });
                }
            }
        }
    }

    @Override
    public void onSignedIn() {
        DebugLog.logDebug(TAG, "onSignedIn()");
        // A successful sign-in moves on to card scanning.
        this.setContentFragment(this.createScanCardFragment(), true, false);
    }

    @Override
    public void onActionConfirmed() {
        DebugLog.logDebug(TAG, "onRubyCloudStorageEnableSuccess()");
        // Storage success and the storage-failure button both lead through
        // proceedAfterCloudStorageSetup.
        this.proceedAfterCloudStorageSetup();
    }

    @Override
    public void onStorageError(int failureCode, int rubyErrorCode) {
        DebugLog.logDebugFormat(TAG, "onRubyCloudStorageEnableFailed(): failureCode = %d, errorCode = %d",
                failureCode, rubyErrorCode);
        // The failure codes are only logged; the user sees the generic storage failure page.
        this.setContentFragment(this.createCloudStorageFailureFragment(), true, true);
    }

    @Override
    public void onContactSyncSucceeded() {
        DebugLog.logDebug(TAG, "onEnterpriseUserSyncSuccess()");
        // Contact sync success ends the enterprise branch on the congratulation page.
        this.setContentFragment(this.createCongratulationFragment(), true, true);
    }

    @Override
    public void onContactSyncFailed(int failureCode, int rubyErrorCode) {
        DebugLog.logDebugFormat(TAG, "onEnterpriseUserSyncFailed(): failureCode = %d, errorCode = %d",
                failureCode, rubyErrorCode);
    }

    @Override
    public void onPositiveButton(final String tag) {
        DebugLog.logDebugFormat(TAG, "onClickPositiveButton(): tag = %s", tag);
        // Maps the tag of the MessageFragment whose positive button was pressed to the next step;
        // unknown tags are ignored.
        switch(tag) {
            case "tag_ruby_cloud_storage_prompt": {
                final Fragment fragmentStorageSetup = this.createCloudStoragePromptFragment();
                this.setContentFragment(fragmentStorageSetup, true, true);
                break;
            }

            case "tag_ruby_cloud_storage_failure": {
                this.proceedAfterCloudStorageSetup();
                break;
            }

            case "tag_email_success": {
                this.setContentFragment(this.createCongratulationFragment(), true, true);
                break;
            }
            case "tag_email_failure": {
                this.finish();
                break;
            }

            // Disconnected, key server registration failure and pair failure all end setup by
            // finishing the activity.
            case "tag_disconnected":
            case "tag_key_server_register_failure":
            case "tag_pair_failure": {
                this.finish();
                break;
            }

            case "tag_pair_success": {
                this.setContentFragment(this.createCongratulationFragment(), true, true);
                break;
            }
            case "tag_congratulation": {
                // Setup is left only if paired and OOBE is complete; otherwise the error is logged
                // and the page stays.
                boolean authenticated = rubyCloudManager.isOOBECompleted();
                if (devicePaired && authenticated) {
                    final SharedPrefManager sharedPrefManager = SharedPrefManager.getInstance(this);
                    // For example, 12345 ms is stored as 12 s, because integer division drops the
                    // remainder.
                    long curTimeStamp = System.currentTimeMillis();
                    // convert timestamp from milliseconds to seconds
                    sharedPrefManager.saveLastMissCallCreateTime(curTimeStamp / 1000);
                    setResult(Activity.RESULT_OK);
                    CasperAgentManager.getInstance().gotoMainActivity(this, true, null);
                    // The account profile is fetched only when none is stored yet.
                    if (SharedPrefManager.getInstance().loadUserProfile() == null) {
                        DebugLog.logDebug(TAG, "onClickPositiveButton: TAG_CONGRATULATION, updateLatestAccountProfile()");
                        RubyCloudManager.getInstance().updateLatestAccountProfile();
                    }
                    finish();
                } else {
                    DebugLog.logErrorFormat(TAG,"Congratulation fail: Paired = %b, Authenticated = %b", devicePaired, authenticated);
                }
                break;
            }
            default: {
                break;
            }
        }
    }

    @Override
    public void onNegativeButton(final String tag) {
        DebugLog.logDebugFormat(TAG, "onClickNegativeButton(): tag = %s", tag);
        // Only the storage prompt has a negative action, and declining storage continues exactly
        // like a finished storage step.
        if(tag.equals("tag_ruby_cloud_storage_prompt"))
            this.proceedAfterCloudStorageSetup();
        else
            DebugLog.logWarn(TAG, "onClickNegativeButton: no handle this tag");
    }
}
