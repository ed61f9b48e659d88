/*
 * Runs the setup flow as one activity whose pages are fragments swapped into a single container by
 * setContentFragment. onCreate prepares the layout and fragment manager before it calls the
 * onSetupReady hook. The pages built here register this activity as their listener, so their
 * callbacks pick the next step. A location permission check leads to the pairing page, and pairing
 * leads to a success or failure page. Registration by key server shows its own page, while
 * registration by card or a failed registration returns to the pairing page. A finished pairing or
 * registration starts the VoIP service, chains two cloud syncs, may invite VIP accounts and saves
 * preload images before it shows the congratulation page; the devicePaired and pairFailed flags
 * then decide whether a key proxy detach shows the disconnected page.
 */
package bramevio.trueme.ui.setup;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import bramevio.trueme.cloud.ruby.Callback;
import bramevio.trueme.cloud.ruby.RubyCloudApi;
import bramevio.trueme.cloud.ruby.model.RestfulError;
import bramevio.trueme.cloud.ruby.model.SendPushToOOBEAccountResponse;
import bramevio.trueme.model.ApplicationContextHelper;
import bramevio.trueme.model.CasperAgentManager;
import bramevio.trueme.model.Constants;
import bramevio.trueme.model.KeyDeviceManager;
import bramevio.trueme.model.RR2Manager;
import bramevio.trueme.model.RubyCloudManager;
import bramevio.trueme.model.SharedPrefManager;
import bramevio.trueme.model.SwitchboardManager;
import bramevio.trueme.model.VipManager;
import bramevio.trueme.model.listeners.OnRubyCloudCallback;
import bramevio.trueme.model.listeners.OnStoreFileCallback;
import bramevio.trueme.model.models.KeyDeviceItem;
import bramevio.trueme.model.models.VoipRubyRegistrationCommand;
import bramevio.trueme.model.models.fail.FailReasonInfo;
import bramevio.trueme.ui.contact.AddCreditOrContactQRCodeReaderActivity;
import bramevio.trueme.ui.widget.BaseAppCompatActivity;
import bramevio.trueme.ui.widget.BaseFragment;
import bramevio.trueme.ui.widget.MessageFragment;

import app.filelist.FileListPresenter;
import app.keydevice.DevicePairFragment;
import app.keydevice.KeyServerFragment;
import app.keydevice.RubyCloudStorageFragment;
import app.keydevice.SignUpEmailFragment;
import keyproxy.KeyProxy;
import app.keyserver.KeyServerUpdateKeyHelper;
import app.listener.DevicePairListener;
import app.listener.KeyProxyListener;
import app.listener.OobeRegisterListener;
import util.AppLogger;
import app.util.FabricEvents;
import app.util.WalletUtils;

import com.fiziico.r2.R;
import com.google.gson.Gson;
import com.ix.r2.ruby.keyclient.KeyClientManager;
import com.ix.r2.ruby.keyclient.cmd.CmdResultCode;
import com.ix.sdk.key.KeyProxyManager;

import java.io.File;
import java.util.Collections;
import java.util.List;

/**
 * The class is abstract and implements four listener interfaces, so each fragment created below
 * can call back into it. Here onSetupReady is empty and the message-page button handlers only log,
 * so this class itself does nothing when a message page button is pressed.
 */
public abstract class SetupBaseManagerActivity extends BaseAppCompatActivity implements MessageFragment.ButtonListener, DevicePairListener, KeyProxyListener, OobeRegisterListener {

    /**
     * The log text says SetupBaseActivity rather than the class name, so search the logs for that
     * string.
     */
    private static final String TAG = AppLogger.getTagPrefix() + "SetupBaseActivity";

    /**
     * Assigned in onCreate. A setContentFragment call made before then hits a null reference
     * inside its try block, so the page change is only logged.
     */
    protected FragmentManager fragmentManager;

    /**
     * This is set by onDevicePaired and by the preload-image callbacks. Together with pairFailed
     * it decides whether a detach shows the disconnected page.
     */
    protected boolean devicePaired = false;
    /**
     * Overwritten on each createScanCardFragment call, so it holds the most recently created
     * instance.
     */
    protected SignUpEmailFragment scanCardFragment;
    /**
     * Assigned only in onRegisterFail. Whenever it is non-null, createEmailAccountFragment
     * serializes it to JSON into the pairing page arguments.
     */
    protected FailReasonInfo failReasonInfo;
    /**
     * Starts empty and takes the user token in onRegisterByCard and onRegisterFail. It then
     * reaches the pairing page under extra_email_account, and a null token is passed through as
     * null.
     */
    protected String emailAccount = "";
    /**
     * Obtained with this activity in onCreate; the methods below call
     * RubyCloudManager.getInstance() without an argument instead.
     */
    protected RubyCloudManager rubyCloudManager;
    protected RubyCloudStorageFragment oobeState;
    /**
     * This class only ever sets this to true, in onDevicePairFailed and
     * onRegisterFail. Once set, onKeyProxyDetached no longer shows the disconnected
     * page.
     */
    protected boolean pairFailed = false;

    /**
     * Used as the request code for the QR reader; the same 1014 value is also placed in the
     * intent's extra_qrcode_action.
     */
    static final int REQUEST_CODE_SCAN_QRCODE = 1014;

    /**
     * Called as the last step of onCreate, after fragmentManager and rubyCloudManager are set, so
     * an override can already show its first page through setContentFragment.
     */
    protected void onSetupReady() {
    }

    /**
     * Because super is not called, the back key neither pops the fragment back stack nor finishes
     * the activity. Leaving setup goes through exitSetup or through the denial paths in
     * onRequestPermissionsResult.
     */
    @Override
    public void onBackPressed() {
        AppLogger.logDebug(TAG, "onBackPressed()");
    }

    // 來自 QR Code
    @Override
    public void onScanQrCode() {
        // If camera permission is already held, the reader opens at once. Otherwise the request
        // goes out with code 1103, and onRequestPermissionsResult opens the reader once nothing is
        // left ungranted.
        AppLogger.logDebug(TAG, "gotoQRCodeReader()");
        // 相機權限
        if (checkSelfSinglePermission(Manifest.permission.CAMERA)) {
            openQRCodeReader();
        } else {
            requestPermissionAndStart(Manifest.permission.CAMERA, 1103);
        }
    }

    /**
     * The intent is built with the application context from the helper, but it is started from
     * this activity, so the result returns here under REQUEST_CODE_SCAN_QRCODE.
     */
    private void openQRCodeReader() {
        Context context = ApplicationContextHelper.getInstance().getContext();
        FabricEvents.accountQrCodeEvent();
        Intent intent = new Intent(context, AddCreditOrContactQRCodeReaderActivity.class);
        intent.putExtra("extra_qrcode_action", 1014);
        startActivityForResult(intent, REQUEST_CODE_SCAN_QRCODE);
    }

    // 來自 VIP Invites
    @Override
    public void onVipClick() {
        // Starts FreemiumOobeActivity for a result under request code 1016.
        AppLogger.logDebug(TAG, "onVipInvitesButtonClick()");
        Context context = ApplicationContextHelper.getInstance().getContext();
        startActivityForResult(new Intent(context, FreemiumOobeActivity.class), 1016);
    }

    /**
     * Despite its name, this returns a new DevicePairFragment on each call. The fragment carries
     * the stored email account and, after a failed registration, the fail reason as JSON. It is
     * reached from requestBluetoothPermission and from the granted branches for codes 1114 and
     * 1115.
     */
    protected BaseFragment createEmailAccountFragment() {
        DevicePairFragment devicePairFragment = new DevicePairFragment();
        devicePairFragment.setDevicePairListener(this);
        Bundle devicePairBundle = new Bundle();
        devicePairBundle.putString("extra_email_account", emailAccount);
        // failReasonInfo is non-null only after onRegisterFail, so a first pairing attempt sends
        // no fail reason key.
        if (failReasonInfo != null) {
            devicePairBundle.putString("extra_fail_reason_info_json_string_when_register_key_server", new Gson().toJson(failReasonInfo));
        }
        devicePairFragment.setArguments(devicePairBundle);
        return devicePairFragment;
    }

    /**
     * The tag string in each message page's bundle comes back in onPositiveButton and
     * onNegativeButton, which is how a handler can tell the success, failure, congratulation and
     * disconnected pages apart.
     */
    protected MessageFragment createPairSuccessFragment() {
        MessageFragment messageFragment = new MessageFragment();
        messageFragment.setListener(this);
        Bundle bundle = new Bundle();
        bundle.putInt("title_res_id", R.string.oobe_otp_success_title);
        bundle.putInt("summary_res_id", R.string.oobe_otp_success_description);
        bundle.putInt("image_res_id", R.drawable.ic_oobe_successful);
        bundle.putInt("positive_button_res_id", R.string.button_next);
        bundle.putString("tag", "tag_pair_success");
        messageFragment.setArguments(bundle);
        return messageFragment;
    }

    /**
     * Unlike the other message pages, this one sets the summary id to -1 and carries its text in
     * extra_error_string, which onDevicePairFailed builds with prepareDetailError.
     */
    protected MessageFragment createPairFailureFragment(String errorString) {
        MessageFragment messageFragment = new MessageFragment();
        messageFragment.setListener(this);
        Bundle bundle = new Bundle();
        bundle.putInt("title_res_id", R.string.oobe_otp_failure_title);
        bundle.putInt("summary_res_id", -1);
        bundle.putInt("image_res_id", R.drawable.ic_pairing_failed_2);
        bundle.putInt("positive_button_res_id", R.string.button_exit);
        bundle.putString("tag", "tag_pair_failure");
        bundle.putString("extra_error_string", errorString);
        messageFragment.setArguments(bundle);
        return messageFragment;
    }

    /**
     * Builds the failure text from the failure code plus three values read from the key client
     * instance when the call is made: the last command, the status word and the last error. The
     * result is the title prefix, a detail text chosen by the switch, and a bracketed suffix of
     * codes.
     */
    private String prepareDetailError(int failureCode) {
        AppLogger.logErrorFormat(TAG, "prepareDetailError: failureCode = %d", failureCode);
        // Formatted in hex without leading zeros, so a last command of 0x0a appears as 0xa.
        String commandHex = Integer.toHexString(KeyClientManager.getKeyClientInstance().getLastSECmd());
        String prefixError = getString(R.string.key_error_detail_bind_msg_title);
        String detailError = "";
        // an SE error of 4 is reported as a command timeout
        int errorSw = KeyClientManager.getKeyClientInstance().getLastSEError();
        int lastError = KeyClientManager.getKeyClientInstance().getLastError();
        // The switch maps failure codes to detail texts. Codes 11, 12 and 13 give a bind timeout
        // or Bluetooth error text, and 20 gives a bind timeout or bind authentication text. Codes
        // 50 and 56 give a login timeout or authentication text, and 42 gives a login timeout or
        // mode text. In each of these pairs, a status word of 4 picks the timeout text.
        switch (failureCode) {
            case 12:
            case 13:
                if (errorSw == 4) {
                    detailError = getString(R.string.key_error_detail_bind_msg_command_timeout);
                } else {
                    detailError = getString(R.string.key_error_detail_bind_msg_command_bt_error);
                }
                break;
            case 50:
            case 56:
                if (errorSw == 4) {
                    detailError = getString(R.string.key_error_detail_login_msg_command_timeout);
                } else {
                    detailError =  getString(R.string.key_error_detail_login_msg_authentication_failure);
                }
                break;
            case 11:
                if (errorSw == 4) {
                    detailError = getString(R.string.key_error_detail_bind_msg_command_timeout);
                } else {
                    detailError = getString(R.string.key_error_detail_bind_msg_command_bt_error);
                }
                break;
            case 20:
                if (errorSw == 4) {
                    detailError = getString(R.string.key_error_detail_bind_msg_command_timeout);
                } else {
                    detailError = getString(R.string.key_error_detail_bind_msg_authentication_failure);
                }
                break;
            case 42:
                if (errorSw == 4) {
                    detailError = getString(R.string.key_error_detail_login_msg_command_timeout);
                } else {
                    detailError = getString(R.string.key_error_detail_login_msg_mode_incorrect);
                }
                break;
            case 22:
            case 23:
                // These two codes ignore the status word. For example, failureCode 22 with a
                // SUCCESS status word, last command 0x2b and lastError 3 gives prefix + OTP text +
                // " - 22 (0x2b, NA, 3)".
                detailError = getString(R.string.key_error_detail_msg_otp_incorrect_timeout);
                break;
            case 57:
                detailError = getString(R.string.key_error_detail_login_msg_authentication_failure);
                break;
            // An unlisted code leaves the detail empty unless the status word is 4, so the result
            // can be only the prefix followed by the code suffix.
            default:
                if (errorSw == 4) {
                    detailError = getString(R.string.key_error_detail_bind_msg_command_timeout);
                }
                break;
        }
        String fullDetailError;
        // Any status word other than SUCCESS is printed in hex; SUCCESS prints "NA" instead.
        // Integer.toHexString treats negatives as unsigned, so a negative status word other than
        // SUCCESS prints eight digits (-1 gives "ffffffff"). lastError is appended only when it is
        // non-zero. For example, failureCode 12, status word 4, last command 0x1a and lastError 0
        // give prefix + timeout text + " - 12 (0x1a, 0x4)".
        if (errorSw != CmdResultCode.SUCCESS) {
            String errorHex = Integer.toHexString(errorSw);
            if (lastError == 0) {
                fullDetailError = prefixError + detailError
                        + " - " + failureCode + " (0x" + commandHex + ", 0x" + errorHex + ")";
            } else {
                fullDetailError = prefixError + detailError
                        + " - " + failureCode + " (0x" + commandHex + ", 0x" + errorHex + ", " + lastError + ")";
            }
        } else {
            if (lastError != 0) {
                fullDetailError = prefixError + detailError
                        + " - " + failureCode + " (0x" + commandHex + ", " + "NA" + ", " + lastError + ")";
            } else {
                fullDetailError = prefixError + detailError
                        + " - " + failureCode + " (0x" + commandHex + ", " + "NA" + ")";
            }
        }
        return fullDetailError;
    }

    @Override
    public void onDevicePairFailed(int failureCode, int errorCode) {
        // errorCode is only logged, and the shown text comes from failureCode and the key client
        // state. pairFailed is set before the page change, and the failure page replaces the
        // current top entry because both flags are true.
        AppLogger.logErrorFormat(TAG, "onDevicePairFailed(): failureCode = %d, errorCode = %d", failureCode, errorCode);
        pairFailed = true;
        String errorString = prepareDetailError(failureCode);
        setContentFragment(createPairFailureFragment(errorString), true, true);
    }

    /**
     * Registers this activity as the email register listener, so the new page reports its
     * registration choices to onRegisterByKeyServer, onRegisterByCard and the register result
     * callbacks.
     */
    protected SignUpEmailFragment createScanCardFragment() {
        scanCardFragment = new SignUpEmailFragment();
        scanCardFragment.setEmailRegisterListener(this);
        return scanCardFragment;
    }

    /**
     * Despite its name, this checks location permissions. Android 10 and later need the
     * fine-plus-background list under code 1115, and earlier versions need the coarse list under
     * code 1114. When they are already held, the pairing page at once replaces the current top
     * entry; otherwise onRequestPermissionsResult continues the flow.
     */
    public void requestBluetoothPermission() {
        AppLogger.logDebug(TAG, "requestBluetoothPermission()");
        if (WalletUtils.isAndroidQOrLater()) {
            if (checkSelfGroupPermission(Constants.FINE_AND_BACKGROUND_LOCATION_PERMISSIONS_LIST)) {
                AppLogger.logDebug(TAG, "requestBluetoothPermission:already get permission");
                setContentFragment(createEmailAccountFragment(), true, true);
            } else {
                AppLogger.logWarn(TAG, "requestBluetoothPermission:requesting permission");
                requestGroupPermissionAndStart(Constants.FINE_AND_BACKGROUND_LOCATION_PERMISSIONS_LIST, 1115);
            }
        } else {
            if (checkSelfGroupPermission(Constants.COARSE_LOCATION_PERMISSIONS_LIST)) {
                AppLogger.logDebug(TAG, "requestBluetoothPermission:not android 10 user, already get permission");
                setContentFragment(createEmailAccountFragment(), true, true);
            } else {
                AppLogger.logWarn(TAG, "requestBluetoothPermission:not android 10 user, requesting permission");
                requestGroupPermissionAndStart(Constants.COARSE_LOCATION_PERMISSIONS_LIST, 1114);
            }
        }
    }


    /**
     * A null fragment or a finishing activity makes this return without a change. Any exception
     * from the fragment manager, such as committing after the state is saved, is logged and
     * swallowed, so the page simply stays as it was. With back stack [A] showing A, a call (B,
     * true, true) pops A's entry and leaves [B], while (B, true, false) leaves [A, B].
     */
    protected void setContentFragment(Fragment fragment, boolean bAddToBackStack, boolean bPopBackStackImmediate) {
        AppLogger.logDebugFormatIfEnabled(TAG, "setContentFragment(): bAddToBackStack = %b, bPopBackStackImmediate = %b", bAddToBackStack, bPopBackStackImmediate);
        if (fragment == null) {
            AppLogger.logError(TAG, "setContentFragment(): fragment should not be null");
            return;
        }
        if (isFinishing()) {
            AppLogger.logWarn(TAG, "setContentFragment(): activity is finishing");
            return;
        }

        try {
            // Popping first makes the new page take the place of the current top entry instead of
            // stacking on it. onDevicePaired passes false so the success page stays above the
            // pairing page.
            if (bPopBackStackImmediate) {
                // Runs synchronously, and it does nothing when the back stack is empty.
                fragmentManager.popBackStackImmediate();
            }
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            // The container is the same view passed to setSnackbarContainer in onCreate.
            fragmentTransaction.replace(R.id.content, fragment);
            if (bAddToBackStack) {
                fragmentTransaction.addToBackStack(null);
            }
            // commit is asynchronous, so the new fragment is attached on a later main-thread pass,
            // not before this method returns.
            fragmentTransaction.commit();
        } catch (Exception e) {
            AppLogger.logError(TAG, "setContentFragment(): Exception");
            e.printStackTrace();
        }
    }

    /**
     * Here both button handlers only log the tag.
     */
    @Override
    public void onPositiveButton(@NonNull String tag) {
        AppLogger.logDebugFormat(TAG, "onClickPositiveButton(): tag = %s", tag);
    }

    @Override
    public void onNegativeButton(@NonNull String tag) {
        AppLogger.logDebugFormat(TAG, "onClickNegativeButton(): tag = %s", tag);
    }

    /**
     * Shown only from the preload-image callbacks after a pairing or registration completes.
     */
    protected MessageFragment createCongratulationFragment() {
        MessageFragment messageFragment = new MessageFragment();
        messageFragment.setListener(this);
        Bundle bundle = new Bundle();
        bundle.putInt("title_res_id", R.string.oobe_congratulation_title);
        bundle.putInt("summary_res_id", R.string.oobe_congratulation_description);
        bundle.putInt("image_res_id", R.drawable.ic_oobe_successful);
        bundle.putInt("positive_button_res_id", R.string.button_complete);
        bundle.putString("tag", "tag_congratulation");
        messageFragment.setArguments(bundle);
        return messageFragment;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        AppLogger.logDebug(TAG, "onCreate()");
        // setContentView must come before findViewById, or the snackbar container lookup finds
        // nothing. fragmentManager is assigned before onSetupReady so the hook can navigate.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setup);
        setSnackbarContainer(findViewById(R.id.content));
        rubyCloudManager = RubyCloudManager.getInstance(this);
        fragmentManager = getSupportFragmentManager();

        onSetupReady();
    }

    /**
     * 要求權限結果
     *
     * @param requestCode  要求權限碼
     * @param permissions  權限名稱列表
     * @param grantResults 授予權限結果
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // Permissions are checked again through ContextCompat instead of grantResults, so the list
        // holds every requested permission that is still not granted when the result arrives.
        final List<String> permissionNeedGrantList =
                Collections.synchronizedList(new java.util.ArrayList<>());
        // If permissions is empty, the list stays empty and each case below takes its granted
        // branch.
        for (int i = 0, length = permissions.length; i < length; i++) {
            if (ContextCompat.checkSelfPermission(this, permissions[i])
                    != PackageManager.PERMISSION_GRANTED) {
                permissionNeedGrantList.add(permissions[i]);
            }
        }
        // 1103 is the camera request from onScanQrCode. 1114 asks for coarse location and
        // 1115 for fine plus background location from requestBluetoothPermission. Any other
        // request code is ignored.
        switch (requestCode) {
            case 1103:
                // If anything is still ungranted, the app calls startInstalledAppDetailsActivity
                // and then finishes this activity, which ends setup.
                if (permissionNeedGrantList.size() == 0) {
                    AppLogger.logDebug(TAG, "No any permission need grant");
                    openQRCodeReader();
                } else {
                    AppLogger.logWarnFormat(TAG, "some permissions need grant. count = %d", permissionNeedGrantList.size());
                    startInstalledAppDetailsActivity();
                    finish();
                }
                break;
            case 1114:
                if (permissionNeedGrantList.size() == 0) {
                    AppLogger.logDebug(TAG, "No any permission need grant");
                    // Unlike the already-granted path in requestBluetoothPermission, this path
                    // also calls enableGPS and enableBluetoothAdapter before showing the pairing
                    // page.
                    enableGPS();
                    enableBluetoothAdapter();
                    setContentFragment(createEmailAccountFragment(), true, true);
                } else {
                    AppLogger.logWarnFormat(TAG, "some permissions need grant. count = %d", permissionNeedGrantList.size());
                    startInstalledAppDetailsActivity();
                    finish();
                }
                break;
            case 1115:
                if (permissionNeedGrantList.size() == 0) {
                    AppLogger.logDebug(TAG, "No any permission need grant");
                    enableGPS();
                    enableBluetoothAdapter();
                    setContentFragment(createEmailAccountFragment(), true, true);
                } else {
                    AppLogger.logWarnFormat(TAG, "some permissions need grant. count = %d", permissionNeedGrantList.size());
                    startInstalledAppDetailsActivity();
                    finish();
                }
                break;
        }
    }

    /**
     * Only calls super; it adds nothing to the start sequence.
     */
    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    public void onDevicePaired() {
        AppLogger.logDebug(TAG, "onDevicePaired()");
        // The flag is set before the page change, so a detach while the success page is up shows
        // the disconnected page unless pairFailed is already true.
        devicePaired = true;
        setContentFragment(createPairSuccessFragment(), true, false);
    }

    @Override
    public void onDeviceExitButtonClick() {
        AppLogger.logWarn(TAG, "onDeviceExitButtonClick()");
        // Both exit callbacks end in exitSetup, so exiting from the pairing page or from another
        // page tears down the same way.
        exitSetup();
    }

    @Override
    public void onExitClick() {
        AppLogger.logWarn(TAG, "onExitButtonClick()");
        exitSetup();
    }

    /**
     * This does the same work as onRegisterSuccess, so a change to one probably
     * needs the same change in the other.
     */
    @Override
    public void onDevicePairedAndCongratulation() {
        AppLogger.logDebug(TAG, "onDevicePairedAndCongratulation()");
        // The VoIP service is started before any sync, and exitSetup stops it. The lines after
        // this run in order: cloud syncs, the VIP branch, clearing VIP state, then preload images.
        CasperAgentManager.getInstance().startVoipService(this);
        RR2Manager.getInstance().kycRR2AvatarFanSubscribed(false);

        // Both branches start the same domain contact sync, so domain contacts are requested once
        // the supporter sync reports back, whether it succeeded or failed. Neither sync changes
        // the page.
        OnRubyCloudCallback supporterSyncCallback = new OnRubyCloudCallback() {
            @Override
            public void onSucceeded() {
                AppLogger.logDebug(TAG, "syncR9SupportFromServer: syncRubyCloudAllR9Supporters onSucceeded()");
                OnRubyCloudCallback domainContactSyncCallback = new OnRubyCloudCallback() {
                    @Override
                    public void onSucceeded() {
                        AppLogger.logDebug(TAG, "syncDomainContactFromServer: syncRubyCloudAllDomainContacts onSucceeded()");
                    }

                    @Override
                    public void onFailed(RestfulError error) {
                        AppLogger.logError(TAG, "syncDomainContactFromServer: syncRubyCloudAllDomainContacts onFailed()");
                    }
                };
                RubyCloudManager.getInstance().syncRubyCloudAllDomainContacts(null,
                        false, domainContactSyncCallback);
            }

            @Override
            public void onFailed(RestfulError error) {
                AppLogger.logError(TAG, "syncR9SupportFromServer: syncRubyCloudAllR9Supporters onFailed()");
                OnRubyCloudCallback domainContactSyncCallback = new OnRubyCloudCallback() {
                    @Override
                    public void onSucceeded() {
                        AppLogger.logDebug(TAG, "syncDomainContactFromServer: syncRubyCloudAllDomainContacts onSucceeded()");
                    }

                    @Override
                    public void onFailed(RestfulError error) {
                        AppLogger.logError(TAG, "syncDomainContactFromServer: syncRubyCloudAllDomainContacts onFailed()");
                    }
                };
                RubyCloudManager.getInstance().syncRubyCloudAllDomainContacts(null,
                        false, domainContactSyncCallback);
            }
        };
        // The supporter sync is only started here; the domain contact sync is chained from its
        // callback instead of being started beside it.
        RubyCloudManager.getInstance().syncRubyCloudAllR9Supporters(null,
                false, supporterSyncCallback);

        // OOBE: add or invite VIP account
        if (VipManager.getInstance().oobe_vip_invite_code) {
            // This branch runs only when oobe_vip_invite_code is true. It invites both stored VIP
            // accounts, sets both expiry reminder settings to 0 and requests a push to the
            // account.
            SwitchboardManager.getInstance().inviteVipContact(VipManager.getInstance().oobe_vip_account_1);
            SwitchboardManager.getInstance().inviteVipContact(VipManager.getInstance().oobe_vip_account_2);
            // 預設不顯示到期詢問提醒Dialog
            SharedPrefManager.getInstance().setExpiredHightlightShow(0);
            SharedPrefManager.getInstance().setExpiredHintDialogShow(0);
            // send push notification to OOBE account
            Callback.DefaultCallback<SendPushToOOBEAccountResponse> sendPushToOOBEAccountDefaultCallback
                    = new Callback.DefaultCallback<SendPushToOOBEAccountResponse>() {
                @Override
                public void onSucceeded(SendPushToOOBEAccountResponse sendPushToOOBEAccountResponse) {
                    AppLogger.logDebug(TAG, "sendPushToOOBEAccount: onSucceeded()");
                    String jsonSendPushToOOBEAccount = new Gson().toJson(sendPushToOOBEAccountResponse);
                    AppLogger.logDebugIfEnabled(TAG, "sendPushToOOBEAccount = " + jsonSendPushToOOBEAccount);
                }

                @Override
                public void onFailed(RestfulError error) {
                    // A null error, or an error with an empty message, fails without any log line.
                    if (error != null) {
                        String errorMessage = error.getMessage();
                        if (!TextUtils.isEmpty(errorMessage)) {
                            AppLogger.logError(TAG, "sendPushToOOBEAccount: onFailed: errorMessage = " + errorMessage);
                        }
                    }
                }
            };
            RubyCloudApi.getInstance().sendPushToOOBEAccount(sendPushToOOBEAccountDefaultCallback);
        }
        // Called whether or not the invite branch ran.
        VipManager.getInstance().clearOobeVipState();

        // 預載圖
        if (!SharedPrefManager.getInstance().isPreloadImageFilesSaved()) {
            // Both callbacks do the same three things, so the congratulation page appears after
            // the save ends either way. Because the saved flag is set even on failure, the save is
            // not retried later. When the flag is already true, nothing in this method changes the
            // page or sets devicePaired.
            FileListPresenter.saveDefaultImageFile(getApplicationContext(),
                    0, new OnStoreFileCallback() {
                        @Override
                        public void onSucceeded(int requestCode, File file) {
                            devicePaired = true;
                            // The congratulation page replaces the current top entry because both
                            // flags are true.
                            setContentFragment(createCongratulationFragment(), true, true);
                            SharedPrefManager.getInstance().setPreloadImageFilesSaved(true);
                        }

                        @Override
                        public void onFailed(String error) {
                            devicePaired = true;
                            setContentFragment(createCongratulationFragment(), true, true);
                            SharedPrefManager.getInstance().setPreloadImageFilesSaved(true);
                        }
                    });
        }
    }

    @Override
    public void onRegisterFail(final VoipRubyRegistrationCommand voipRubyRegistrationCommand,
                                            final String userToken, final FailReasonInfo failReasonInfo) {
        AppLogger.logErrorFormat(TAG, "onOobeKeyServerRegisterFail(): userToken = %s, fail reason = %d", TextUtils.isEmpty(userToken) ? "empty" : "***", failReasonInfo.getConstantsFailReason());
        // The token is kept in emailAccount and the reason in the field, then the flow returns
        // through requestBluetoothPermission to a pairing page that carries both.
        pairFailed = true;
        this.failReasonInfo = failReasonInfo;
        AppLogger.logWarn(TAG, "onOobeKeyServerRegisterFail: goto OobeScanCard page");
        emailAccount = userToken;
        requestBluetoothPermission();
    }

    /**
     * Shown only from onKeyProxyDetached, and added on top of the current page rather than
     * replacing it.
     */
    protected MessageFragment createDisconnectedFragment() {
        MessageFragment messageFragment = new MessageFragment();
        messageFragment.setListener(this);
        Bundle bundle = new Bundle();
        bundle.putInt("title_res_id", R.string.oobe_disconnected_title);
        bundle.putInt("summary_res_id", R.string.oobe_disconnected_description);
        bundle.putInt("image_res_id", R.drawable.ic_pairing_failed_2);
        bundle.putInt("positive_button_res_id", R.string.button_exit);
        bundle.putString("tag", "tag_disconnected");
        messageFragment.setArguments(bundle);
        return messageFragment;
    }

    private void exitSetup() {
        AppLogger.logWarn(TAG, "finishByExitButtonClick()");
        // The active proxy is detached before the VoIP service stops and before finish. When no
        // proxy is active, only a warning is logged and the rest still runs.
        KeyProxy activeKeyProxy = KeyProxyManager.getInstance().getActiveKeyProxy();
        if (activeKeyProxy != null) {
            AppLogger.logWarn(TAG, "onExitButtonClick: activeKeyProxy.detach()");
            activeKeyProxy.detach();
        } else {
            AppLogger.logWarn(TAG, "onExitButtonClick: activeKeyProxy is null");
        }
        CasperAgentManager.getInstance().stopVoipService(SetupBaseManagerActivity.this);
        finish();
    }

    @Override
    public void onRegisterSuccess() {
        // Reached from the key server page. Like the paired-and-congratulation path, it sets
        // devicePaired only inside the preload callbacks, so it does not set the flag when the
        // preload images were already saved.
        AppLogger.logDebug(TAG, "onOobeKeyServerRegisterSuccess()");
        CasperAgentManager.getInstance().startVoipService(this);
        RR2Manager.getInstance().kycRR2AvatarFanSubscribed(false);

        OnRubyCloudCallback supporterSyncCallback = new OnRubyCloudCallback() {
            @Override
            public void onSucceeded() {
                AppLogger.logDebug(TAG, "syncR9SupportFromServer: syncRubyCloudAllR9Supporters onSucceeded()");
                OnRubyCloudCallback domainContactSyncCallback = new OnRubyCloudCallback() {
                    @Override
                    public void onSucceeded() {
                        AppLogger.logDebug(TAG, "syncDomainContactFromServer: syncRubyCloudAllDomainContacts onSucceeded()");
                    }

                    @Override
                    public void onFailed(RestfulError error) {
                        AppLogger.logError(TAG, "syncDomainContactFromServer: syncRubyCloudAllDomainContacts onFailed()");
                    }
                };
                // As in the pairing path, the domain contact sync starts from both outcomes of the
                // supporter sync.
                RubyCloudManager.getInstance().syncRubyCloudAllDomainContacts(null,
                        false, domainContactSyncCallback);
            }

            @Override
            public void onFailed(RestfulError error) {
                AppLogger.logError(TAG, "syncR9SupportFromServer: syncRubyCloudAllR9Supporters onFailed()");
                OnRubyCloudCallback domainContactSyncCallback = new OnRubyCloudCallback() {
                    @Override
                    public void onSucceeded() {
                        AppLogger.logDebug(TAG, "syncDomainContactFromServer: syncRubyCloudAllDomainContacts onSucceeded()");
                    }

                    @Override
                    public void onFailed(RestfulError error) {
                        AppLogger.logError(TAG, "syncDomainContactFromServer: syncRubyCloudAllDomainContacts onFailed()");
                    }
                };
                RubyCloudManager.getInstance().syncRubyCloudAllDomainContacts(null,
                        false, domainContactSyncCallback);
            }
        };
        RubyCloudManager.getInstance().syncRubyCloudAllR9Supporters(null,
                false, supporterSyncCallback);

        // OOBE: add or invite VIP account
        if (VipManager.getInstance().oobe_vip_invite_code) {
            // Runs only when oobe_vip_invite_code is true; both stored accounts are invited in
            // order.
            SwitchboardManager.getInstance().inviteVipContact(VipManager.getInstance().oobe_vip_account_1);
            SwitchboardManager.getInstance().inviteVipContact(VipManager.getInstance().oobe_vip_account_2);
            // 預設不顯示到期詢問提醒Dialog
            SharedPrefManager.getInstance().setExpiredHightlightShow(0);
            SharedPrefManager.getInstance().setExpiredHintDialogShow(0);
            // send push notification to OOBE account
            Callback.DefaultCallback<SendPushToOOBEAccountResponse> sendPushToOOBEAccountDefaultCallback
                    = new Callback.DefaultCallback<SendPushToOOBEAccountResponse>() {
                @Override
                public void onSucceeded(SendPushToOOBEAccountResponse sendPushToOOBEAccountResponse) {
                    AppLogger.logDebug(TAG, "sendPushToOOBEAccount: onSucceeded()");
                    String jsonSendPushToOOBEAccount = new Gson().toJson(sendPushToOOBEAccountResponse);
                    AppLogger.logDebugIfEnabled(TAG, "sendPushToOOBEAccount = " + jsonSendPushToOOBEAccount);
                }

                @Override
                public void onFailed(RestfulError error) {
                    if (error != null) {
                        String errorMessage = error.getMessage();
                        if (!TextUtils.isEmpty(errorMessage)) {
                            AppLogger.logError(TAG, "sendPushToOOBEAccount: onFailed: errorMessage = " + errorMessage);
                        }
                    }
                }
            };
            RubyCloudApi.getInstance().sendPushToOOBEAccount(sendPushToOOBEAccountDefaultCallback);
        }
        // Cleared after the invite branch whether or not it ran.
        VipManager.getInstance().clearOobeVipState();

        // 預載圖
        if (!SharedPrefManager.getInstance().isPreloadImageFilesSaved()) {
            // Request code 0 is passed through to onSucceeded. Both outcomes show the
            // congratulation page and mark the images saved.
            FileListPresenter.saveDefaultImageFile(getApplicationContext(), 0, new OnStoreFileCallback() {
                @Override
                public void onSucceeded(int requestCode, File file) {
                    devicePaired = true;
                    setContentFragment(createCongratulationFragment(), true, true);
                    SharedPrefManager.getInstance().setPreloadImageFilesSaved(true);
                }

                @Override
                public void onFailed(String error) {
                    devicePaired = true;
                    setContentFragment(createCongratulationFragment(), true, true);
                    SharedPrefManager.getInstance().setPreloadImageFilesSaved(true);
                }
            });
        }
    }

    /**
     * The command is serialized with Gson, so a null command is stored as the JSON text null. The
     * boolean travels beside it as extra_regenerate_account_key.
     */
    protected BaseFragment createOobeKeyServerRegisterFragment(VoipRubyRegistrationCommand command, boolean bRegenerateAccountKey) {
        KeyServerFragment keyServerFragment = new KeyServerFragment();
        keyServerFragment.setOobeKeyServerRegisterListener(this);
        Bundle bundle = new Bundle();
        String jsonVoipCommand = new Gson().toJson(command);
        bundle.putString("extra_voip_ruby_registration_json_string", jsonVoipCommand);
        bundle.putBoolean("extra_regenerate_account_key", bRegenerateAccountKey);
        keyServerFragment.setArguments(bundle);
        return keyServerFragment;
    }

    @Override
    public void onRegisterByKeyServer(VoipRubyRegistrationCommand command, boolean bRegenerateAccountKey) {
        AppLogger.logDebugFormat(TAG, "gotoOobeKeyServerRegisterPage(): bRegenerateAccountKey = %b", bRegenerateAccountKey);
        // With both flags false, the key server page replaces the current one without its own back
        // stack entry. A later call with bPopBackStackImmediate true therefore pops the most
        // recent earlier entry instead.
        setContentFragment(createOobeKeyServerRegisterFragment(command, bRegenerateAccountKey), false, false);
    }

    @Override
    public void onRegisterByCard(VoipRubyRegistrationCommand command, String userToken) {
        AppLogger.logDebug(TAG, "gotoOobeScanCardPage()");
        // Only the token is kept; the location permission check then leads to the pairing page.
        emailAccount = userToken;
        requestBluetoothPermission();
    }

    @Override
    public void onKeyProxyDetached(String mode, KeyProxy keyProxy) {
        // While KeyServerUpdateKeyHelper reports running, a detach is only logged and no page
        // changes.
        if (KeyServerUpdateKeyHelper.getInstance().isRunning()) {
            AppLogger.logWarnFormat(TAG, "onKeyProxyDetached: backup key to key server, mode = %s, keyProxy name = %s", mode, keyProxy.getName());
        } else {
            AppLogger.logWarnFormat(TAG, "onKeyProxyDetached: mode = %s, keyProxy name = %s", mode, keyProxy.getName());
            // the activated key device was detached: treat it as onKeyReady false
            boolean oobeCompleted = RubyCloudManager.getInstance().isOOBECompleted();
            // After OOBE is complete, detaching the activated key device, matched by non-empty
            // name, is handled as onKeyReady(false) and skips the disconnected page.
            if (oobeCompleted) {
                KeyDeviceItem activatedKeyDevice = KeyDeviceManager.getInstance().getActivatedKeyDevice();
                if (activatedKeyDevice != null
                        && !TextUtils.isEmpty(activatedKeyDevice.name)
                        && activatedKeyDevice.name.equals(keyProxy.getName())) {
                    AppLogger.logWarn(TAG, "onKeyProxyDetached: keyProxy is activated KeyDevice, call onKeyReady false");
                    onKeyReady(false);
                    return;
                }
            }
            // With mode Perform_Mode_OOBE, devicePaired true and pairFailed false, the
            // disconnected page is pushed above the current page. After onDevicePairFailed or
            // onRegisterFail, the same detach changes nothing, and any other mode is only logged.
            if (mode.equals("Perform_Mode_OOBE") || mode.equals("Perform_Mode_REOOBE")) {
                if (devicePaired && !pairFailed) {
                    setContentFragment(createDisconnectedFragment(), true, false);
                }
            } else {
                AppLogger.logWarn(TAG, "onKeyProxyDetached: mode is invalid");
            }
        }
    }
}
