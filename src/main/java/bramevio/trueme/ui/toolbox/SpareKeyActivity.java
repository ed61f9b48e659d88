/*
 * Runs the spare-key pairing flow on top of SetupBaseManagerActivity. onCreate builds pairing
 * arguments from the launching intent: key client type type_spare_key, the restore account key
 * JSON and the key name. onSetupReady attaches them to a SpareKeyDeviceFragment first page. The
 * spare key client is disconnected on pair success, pair failure, back press and destroy. finish
 * reports RESULT_OK only when devicePaired is true, otherwise RESULT_CANCELED.
 */
package bramevio.trueme.ui.toolbox;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import bramevio.trueme.model.Constants;
import bramevio.trueme.ui.setup.SetupBaseManagerActivity;
import bramevio.trueme.ui.widget.BaseFragment;
import bramevio.trueme.ui.widget.MessageFragment;

import com.fiziico.r2.R;
import com.ix.r2.ruby.keyclient.KeyClientManager;
import com.ix.r2.ruby.keyclient.interfaces.KeyClient;

import app.keydevice.SpareKeyDeviceFragment;
import app.util.DebugLog;
import app.util.WalletUtils;

public class SpareKeyActivity extends SetupBaseManagerActivity {
    private static final String logTag = DebugLog.getTagPrefix() + "SpareKeyActivity";

    /**
     * Null until onCreate assigns it, which happens just before super.onCreate is called.
     */
    private Bundle pairingArguments;

    @Override
    public void onDevicePairFailed(final int failureCode, final int errorCode) {
        DebugLog.logErrorFormat(logTag, "onDevicePairFailed(): failureCode = %d, errorCode = %d",
                failureCode, errorCode);
        // The spare key link is dropped before the base class handles the failure.
        disconnectSpareKey();

        super.onDevicePairFailed(failureCode, errorCode);
    }

    @Override
    protected MessageFragment createPairSuccessFragment() {
        final MessageFragment fragment = new MessageFragment();
        fragment.setListener(this);

        final Bundle arguments = new Bundle();
        arguments.putInt("title_res_id", R.string.spare_otp_success_title);
        arguments.putInt("summary_res_id", R.string.oobe_otp_success_description);
        arguments.putInt("image_res_id", R.drawable.ic_oobe_successful);
        arguments.putInt("positive_button_res_id",
                R.string.button_complete);
        // This tag is one of the cases in onPositiveButton, so the success page's complete button
        // finishes the activity.
        arguments.putString("tag", "tag_pair_success");

        fragment.setArguments(arguments);

        return fragment;
    }




    @Override
    protected void onSetupReady() {
        // The page is created with only extra_email_account. When pairingArguments exists it
        // replaces that bundle whole. The page is shown without adding to the back stack or
        // starting QR scanning.
        final BaseFragment firstPage = createEmailFragment();

        // the pairing arguments replace the ones set when the page was created
        if (pairingArguments != null) {
            firstPage.setArguments(pairingArguments);
        }

        final boolean addToBackStack = false;
        final boolean scanQRCode = false;
        setContentFragment(firstPage, addToBackStack, scanQRCode);
    }

    protected BaseFragment createEmailFragment() {
        final SpareKeyDeviceFragment deviceFragment = new SpareKeyDeviceFragment();
        deviceFragment.setHostListener(this);

        final Bundle arguments = new Bundle();
        arguments.putString("extra_email_account", emailAccount);

        deviceFragment.setArguments(arguments);

        return deviceFragment;
    }

    @Override
    public void onDevicePaired() {
        DebugLog.logDebug(logTag, "onDevicePaired()");
        // Disconnecting again later in onDestroy does nothing extra, because disconnectSpareKey
        // checks isConnected first.
        disconnectSpareKey();

        super.onDevicePaired();

    }


    @Override
    public void onPositiveButton(@NonNull final String tag) {
        DebugLog.logDebugFormat(logTag, "onClickPositiveButton(): tag = %s", tag);

        // Each listed result-page tag closes the activity. Any other tag is ignored and leaves the
        // flow where it is.
        switch (tag) {
            case "tag_congratulation":
            case "tag_pair_success":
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
    public void finish() {
        DebugLog.logDebugFormat(logTag, "finish(): mPaired = %b", devicePaired);

        // devicePaired comes from the base class. A completed pairing therefore yields RESULT_OK,
        // and backing out before pairing yields RESULT_CANCELED.
        final int result = devicePaired ? RESULT_OK : RESULT_CANCELED;
        setResult(result);

        super.finish();
    }
    @Override
    public void onDeviceExitButtonClick() {
        DebugLog.logWarn(logTag, "onDeviceExitButtonClick()"); // do nothing
    }
    @Override
    public void onBackPressed() {
        DebugLog.logDebug(logTag, "onBackPressed()");

        // Back always ends the flow, rather than stepping back through pages, after dropping any
        // spare key connection.
        disconnectSpareKey();
        finish();
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        DebugLog.logDebug(logTag, "onCreate()");

        final Intent intent = getIntent();
        if (intent == null) {
            DebugLog.logError(logTag, "onCreate: getIntent return null, finish");
            finish();
            return;
        }

        // Android 10 and later checks the fine-plus-background location group, and earlier
        // versions check coarse location. Bluetooth and GPS are enabled only when the group is
        // already granted; otherwise this method does neither.
        if(WalletUtils.isAndroidQOrLater()) {
            final boolean isGranted = checkSelfGroupPermission(Constants.FINE_AND_BACKGROUND_LOCATION_PERMISSIONS_LIST);
            if (isGranted) {
                DebugLog.logDebug(logTag, "Oncreate : Android 10 user ,enableBTAdapter");
                enableBluetoothAdapter();
                enableGPS();
            }
        } else {
            final boolean isGranted = checkSelfGroupPermission(Constants.COARSE_LOCATION_PERMISSIONS_LIST);
            if (isGranted) {
                DebugLog.logDebug(logTag, "Oncreate : Not android 10 user ,enableBTAdapter");
                enableBluetoothAdapter();
                enableGPS();
            }
        }
        // The restore key JSON is logged only when it is present. It is stored in the arguments
        // even when it is null or empty.
        String keyDeviceJsonString = intent.getStringExtra("extra_restore_account_key");
        if(!TextUtils.isEmpty(keyDeviceJsonString)) {
            DebugLog.logDebugFormatIfEnabled(logTag, "onCreate: keyDeviceJsonString = %s", keyDeviceJsonString);
        }

        final Bundle pairArguments = new Bundle();
        final String name = intent.getStringExtra("extra_remove_key_name");


        pairArguments.putString("extra_key_client_type", "type_spare_key");

        pairArguments.putString("extra_restore_account_key", keyDeviceJsonString);
        pairArguments.putString("extra_remove_key_name", name);
        pairingArguments = pairArguments;
        // The base onCreate runs only after pairingArguments is assigned, so the arguments are in
        // place if setup starts from within it.
        super.onCreate(savedInstanceState);
    }

    private void disconnectSpareKey() {
        DebugLog.logDebug(logTag, "disconnectSpareKey()");
        final KeyClient spareKeyClient = KeyClientManager.getKeyClientInstance(KeyClientManager.TYPE_SPARE_KEY_CLIENT);
        // Uses the shared spare-key client instance from KeyClientManager and calls disconnect
        // only while it reports being connected.
        if (spareKeyClient.isConnected()) {
            DebugLog.logDebug(logTag, "disconnectSpareKey: spareKeyClient is connected");
            spareKeyClient.disconnect();
        } else {
            DebugLog.logDebug(logTag, "disconnectSpareKey: spareKeyClient is not connected");
        }
    }




    @Override
    public void onDestroy() {
        DebugLog.logDebug(logTag, "onDestroy()");

        disconnectSpareKey();

        super.onDestroy();
    }

    @Override
    public void onNegativeButton(@NonNull final String tag) {
        // Negative buttons are only logged and never close the flow.
        DebugLog.logDebugFormat(logTag, "onClickNegativeButton(): tag = %s", tag);
    }


}
