/*
 * Runs the flow that pairs a key device with the user's account. It scans for nearby key proxies,
 * lets the user pick one and connects to it through a KeyClient. It then either sets up an account
 * key on the device (first-time setup, regenerate or re-setup) or registers the device as a spare
 * or restored key with the cloud service. Control moves from UI clicks and discovery callbacks
 * into chains of asynchronous SDK and cloud callbacks, which mostly post codes to MsgHandler so
 * that results are handled on the main thread. Those messages are dropped once the fragment or its
 * activity is gone. mMode, fixed in onCreate, chooses the flow, and mState records the progress
 * stage that shapes the layout. mbListenerCalled makes sure only one outcome reaches
 * DevicePairListener. The normal order is onStart, startDiscovery, onItemClick, confirm, a delayed
 * onConfirmCompleted, connect, and then the mode-specific branch of onRequestBindOK.
 */
package app.keydevice;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.UnderlineSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import bramevio.trueme.cloud.ruby.Callback.DefaultCallback;
import bramevio.trueme.cloud.ruby.RubyCloudApi;
import bramevio.trueme.cloud.ruby.model.AuthOP;
import bramevio.trueme.cloud.ruby.model.MyCardPairResponse;
import bramevio.trueme.cloud.ruby.model.MyCardPairStatusResponse;
import bramevio.trueme.cloud.ruby.model.RestfulError;
import bramevio.trueme.cloud.ruby.model.ServiceCredential;
import bramevio.trueme.model.ApplicationContextHelper;
import bramevio.trueme.model.CasperAgentManager;
import bramevio.trueme.model.KeyDeviceManager;
import bramevio.trueme.model.RubyCloudManager;
import bramevio.trueme.model.SharedPrefManager;
import bramevio.trueme.model.listeners.OnRubyCloudCallback;
import bramevio.trueme.model.models.KeyDeviceInfo;
import bramevio.trueme.model.models.KeyDeviceItem;
import bramevio.trueme.model.models.RubyCloudInfo;
import bramevio.trueme.model.models.UserKeyItem;
import bramevio.trueme.model.models.fail.FailReasonInfo;
import bramevio.trueme.ui.widget.BaseFragment;
import bramevio.trueme.ui.widget.MessageDialogFragment;

import com.fiziico.r2.R;
import com.google.gson.Gson;
import com.ix.r2.ruby.keyclient.KeyClientManager;
import com.ix.r2.ruby.keyclient.impl.AccountKeySecretTuple;
import com.ix.r2.ruby.keyclient.interfaces.KeyClient;
import com.ix.sdk.key.AccountKeyInfo;
import com.ix.sdk.key.KeyAttacher;
import com.ix.sdk.key.KeyProxyManager;
import com.ix.sdk.key.KeyServerKeyProxy;
import com.ix.sdk.key.R2KeyProxy;
import com.ix.sdk.key.SerializedKeyProxy;

import app.keyclient.HostKeyCryptoProviderImpl;
import app.keyclient.KeyClientBindingHelper;
import app.util.DebugLog;
import app.util.FabricEvents;
import app.util.GsonDeserializer;
import app.util.WalletUtils;

import valletro.ValleTroHelper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.StringTokenizer;

import keyproxy.KeyProxy;
import app.listener.DevicePairListener;

/**
 * The fragment listens to its own list, its buttons and its MessageDialogFragment dialogs, so all
 * user input arrives through the overrides below. The outcome of pairing leaves only through
 * DevicePairListener.
 */
public class DevicePairFragment extends BaseFragment implements
    AdapterView.OnItemClickListener,
    MessageDialogFragment.DialogListener,
    View.OnClickListener
{
    private final static String TAG = DebugLog.getTagPrefix()+"KeyDeviceFragment";

    // Message handling: list of message types we send to ourselves
    private static final int MSG_UI_UPDATE   = 1;
    /**
     * Each MSG_ code is a what-value for MsgHandler. Background callbacks post one of these
     * instead of touching views or the listener directly, and handleMessage maps each code to one
     * private method.
     */
    private static final int MSG_OOBE_DONE   = 2;
    private static final int MSG_CONFIRM_COMPLETED = 3;
    private static final int MSG_REQUEST_BIND_OK = 4;
    private static final int MSG_LOGIN_FAIL = 5;
    private static final int MSG_LOGIN_ERROR_CODE = 6;
    private static final int MSG_RESTORE_SUCCESS = 7;
    private static final int MSG_RESTORE_FAIL = 8;
    private static final int MSG_RESET_SUCCESS = 9;
    private static final int MSG_RESET_FAIL = 10;
    private static final int MSG_AFTER_RESET_RESTORE = 11;
    /**
     * These two local failure codes travel as arg1 of MSG_LOGIN_ERROR_CODE. onR2KeyError hands
     * them unchanged to DevicePairListener.onDevicePairFailed, alongside codes reported by the
     * SDK.
     */
    private static final int ERROR_CODE_NO_KEY_TUPLE_WHEN_LOGIN = 100;
    private static final int ERROR_CODE_NO_ACCOUNT_KEY_TUPLE_WHEN_OOBE = 101;

    /**
     * Public flow modes. onCreate picks one from the fragment arguments, and it does not change
     * afterwards. The mode decides which KeyClient is used, which proxy type is scanned for, which
     * devices the list keeps, and what onRequestBindOK does after binding.
     */
    public static final int MODE_OOBE                = 0;
    public static final int MODE_SPARE_KEY           = 1;
    public static final int MODE_RESTORE_ACCOUNT_KEY = 2;

    /**
     * Progress stages. setMode writes them into mState, never into mMode. updateUI and setMode
     * only compare these values against mState, so they share the int type with the mode constants
     * without being mixed with them.
     */
    private static final int MODE_REGENERATE_ACCOUNT_KEY_START = 6;
    private static final int MODE_REGENERATE_ACCOUNT_KEY_ALMOST_DONE = 7;
    private static final int MODE_REGENERATE_ACCOUNT_KEY_BLOCK_UI = 8;
    private static final int MODE_REGENERATE_ACCOUNT_KEY_BLOCK_UI_FOR_RESTORE = 9;
    private static final int MODE_REGENERATE_ACCOUNT_KEY_BLOCK_UI_FOR_RESET = 10;

    /**
     * Compared against the MODE_OOBE, MODE_SPARE_KEY and MODE_RESTORE_ACCOUNT_KEY constants only.
     */
    private int mMode = MODE_OOBE;
    /**
     * Starts at the START stage and moves through setMode. updateUI uses it to decide whether the
     * progress bar or the regenerate buttons are shown.
     */
    private int mState = MODE_REGENERATE_ACCOUNT_KEY_START;

    /**
     * The sign-up email read from the arguments. onAccountKeyExist and onAccountKeyNotExist stop
     * when it is empty, and it becomes the account name given to KeyProxyManager.
     */
    private String mGotEmail = "";
    /**
     * An empty string means that nothing is selected. updateUI enables the OK button only while
     * this is non-empty, and the adapter shows the check icon on the row whose BLE address equals
     * it.
     */
    private String mGotSelectedAddress = "";
    private String mGotSelectedDeviceName = "";
    /**
     * Set whenever an outcome has been handed to DevicePairListener, or when the user exits. It is
     * cleared by resetFlagAfterButtonClick and onConfirmButtonClick. While it is set, onStart does
     * not rescan and the outcome methods return early.
     */
    private boolean mbListenerCalled = false; // prevent callback multiple times
    /**
     * Written only by the discovery callbacks, and forced to false at the start of startDiscovery.
     * updateUI reads it to choose between the scanning and scanned titles and to enable or disable
     * the scan button.
     */
    private boolean mbDiscovering = false;
    /**
     * True from the confirm tap until a bind failure, a pair-status conflict or a new scan. While
     * it is true, list taps are ignored and updateUI hides the scan and OK buttons in favour of
     * the hint and progress bar.
     */
    private boolean mbConfirmButtonClicked = false;
    /**
     * A one-shot flag, set in onCreate only when a register-failure reason was passed in and
     * parsed. showToastBeforeStartDiscovery clears it the first time it runs.
     */
    private boolean mShowToastBeforeStartDiscovery = false;
    /**
     * The number of key entries clearR2KeyFromRubyServer has finished with, counting skipped
     * entries and both successful and failed deletes. The pass completes when it equals the array
     * length.
     */
    private int mClearCount = 0;
    /**
     * A non-null value here switches the fragment into restore mode. Its name is shown in the
     * title, and its hex-encoded proxy and protected data feed performLaunch before the restored
     * card is paired.
     */
    private KeyDeviceItem mRestoreKeyDeviceItem;
    /**
     * Parsed from an argument in onCreate. It is only read by showToastBeforeStartDiscovery, to
     * build an error text from its two reason values.
     */
    private FailReasonInfo mFailReasonInfoWhenRegisterServer;

    /**
     * View references are assigned in onCreateView. updateUI dereferences all of them, so it can
     * only run once the view exists; onStart and later handler messages meet that condition.
     */
    private LinearLayout mBtnLinearLayout;
    private Button mScanButton;
    private Button mOKButton;
    private ProxyAdapter mDevicesAdapter;
    private MsgHandler mMsgHandler;
    private DevicePairListener mOnDevicePairListener;
    private TextView mTitleTextView;
    private TextView mHintTextView;
    private TextView mVideoLinkTextView;
    private ProgressBar mProgressBar;

    /**
     * The spare-key client in spare and restore modes, and the default client otherwise. All
     * connect, disconnect and callback-unregister calls in this fragment go through it.
     */
    private KeyClient mKeyClient;
    /**
     * Set and cleared by setSelectedItem as the user toggles rows, and reset to null by
     * startDiscovery. onConfirmCompleted hands it to KeyDeviceManager, and later steps read it
     * back from there.
     */
    private KeyProxy mSelectedKeyProxy;

    public DevicePairFragment() {
    }

    /**
     * Stores the receiver of paired, failed and exit outcomes. A null listener is allowed: each
     * outcome method then only logs a warning.
     */
    public void setDevicePairListener(DevicePairListener listener) {
        mOnDevicePairListener = listener;
    }
    //******** override method group ********//

    @Override
    public void onClick(View v) {
        // Routes each button and the video link by view id to its handler. Ids not listed here are
        // ignored.
        switch (v.getId()) {
            case R.id.refresh:
                DebugLog.logDebug(TAG, "onClick: refresh");

                onRefreshButtonClick();
                break;
            case R.id.confirm:
                DebugLog.logDebug(TAG, "onClick: confirm");

                onConfirmButtonClick();
                break;
            case R.id.button_regenerate_key:
                DebugLog.logDebug(TAG, "onClick: button_regenerate_key");

                onRegenerateKeyButtonClick();
                break;
            case R.id.video_link:
                DebugLog.logDebug(TAG, "onClick: video_link");

                onVideoLinkClick();
                break;
            case R.id.exit:
                DebugLog.logDebug(TAG, "exit: button_regenerate_key");

                onExitButtonClick();
                break;
            default:
                break;
        }
    }

    /**
     * Chooses the flow before any view exists. It always starts from the START stage and OOBE
     * mode, then upgrades the mode from the arguments, and finally picks the KeyClient that
     * matches the mode.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        DebugLog.logDebug(TAG, "onCreate()");

        super.onCreate(savedInstanceState);

        // Both fields are reset even though they have initialisers, so every creation starts from
        // the same point.
        mState = MODE_REGENERATE_ACCOUNT_KEY_START;
        mMode = MODE_OOBE;
        // The handler is created on the main thread, so it is bound to the main looper, and every
        // posted message later runs there.
        mMsgHandler = new MsgHandler(this);
        mDevicesAdapter = new ProxyAdapter();

        Bundle bundle = getArguments();

        if(bundle != null) {
            // The client type defaults to an empty string. Only "type_spare_key" changes the mode,
            // and only when no restore item is present.
            String keyClientType = bundle.getString("extra_key_client_type", "");
            DebugLog.logDebugFormatIfEnabled(TAG, "onCreate: keyClientType = %s", keyClientType);

            String keyDeviceJsonString = bundle.getString("extra_restore_account_key");
            DebugLog.logDebugFormatIfEnabled(TAG, "onCreate: keyDeviceJsonString = %s", keyDeviceJsonString);

            mGotEmail = bundle.getString("extra_email_account");
            DebugLog.logDebugFormatIfEnabled(TAG, "onCreate: email = %s", mGotEmail);

            // A register-failure reason is optional. When the JSON parses into a FailReasonInfo,
            // the one-shot flag makes the next scan start also build the key-server error text.
            String failReasonInfoWhenRegisterKeySeverJsonString = bundle.getString("extra_fail_reason_info_json_string_when_register_key_server");

            if (!TextUtils.isEmpty(failReasonInfoWhenRegisterKeySeverJsonString)) {
                DebugLog.logDebugFormatIfEnabled(TAG, "onCreate: failReasonInfoWhenRegisterKeySeverJsonString = %s", failReasonInfoWhenRegisterKeySeverJsonString);

                mFailReasonInfoWhenRegisterServer = GsonDeserializer.fromJson(failReasonInfoWhenRegisterKeySeverJsonString, FailReasonInfo.class);

                if (mFailReasonInfoWhenRegisterServer != null) {
                    mShowToastBeforeStartDiscovery = true;
                }
            }
            // Restore wins over spare: if the restore JSON parses into an item, the spare-key type
            // argument is not checked at all.
            mRestoreKeyDeviceItem = GsonDeserializer.fromJson(keyDeviceJsonString, KeyDeviceItem.class);

            if (mRestoreKeyDeviceItem != null) {
                mMode = MODE_RESTORE_ACCOUNT_KEY;
            } else {
                if ("type_spare_key".equals(keyClientType)) {
                    mMode = MODE_SPARE_KEY;
                }
            }
        }

        DebugLog.logDebugFormat(TAG, "onCreate: mMode = %d", mMode);

        // Spare and restore modes both talk to the spare-key client. Later, onRequestBindOK checks
        // that same client type for its connection before pairing.
        if (mMode == MODE_SPARE_KEY || mMode == MODE_RESTORE_ACCOUNT_KEY) {
            mKeyClient = KeyClientManager.getKeyClientInstance(KeyClientManager.TYPE_SPARE_KEY_CLIENT);
        } else {
            mKeyClient = KeyClientManager.getKeyClientInstance();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates the device layout and wires the list and every button back to this fragment. No
        // state is read here, so the first updateUI happens in onStart.
        View v = inflater.inflate(R.layout.fragment_device, container, false);

        ListView listView = v.findViewById(R.id.devices);
        listView.setAdapter(mDevicesAdapter);
        listView.setOnItemClickListener(this);

        mBtnLinearLayout = v.findViewById(R.id.resetAccountKeyButtonContainer);
        mTitleTextView = v.findViewById(R.id.scan_title);
        mHintTextView = v.findViewById(R.id.bluetooth_connect_hint);

        mScanButton = v.findViewById(R.id.refresh);
        mScanButton.setOnClickListener(this);

        mOKButton = v.findViewById(R.id.confirm);
        mOKButton.setOnClickListener(this);

        Button regenerateKeyButton = v.findViewById(R.id.button_regenerate_key);
        regenerateKeyButton.setOnClickListener(this);

        Button exitButton = v.findViewById(R.id.exit);
        exitButton.setOnClickListener(this);

        mProgressBar = v.findViewById(R.id.progress);
        // The colour filter tints the indeterminate spinner opaque red (ARGB 0xffff0000),
        // replacing its drawn colour with SRC_IN.
        Drawable drawable = mProgressBar.getIndeterminateDrawable();
        drawable.setColorFilter(0xffff0000, PorterDuff.Mode.SRC_IN);

        mVideoLinkTextView = v.findViewById(R.id.video_link);

        // The underline spans the whole hint string, from 0 to its length, so the text reads as a
        // tappable link. Its click goes to onVideoLinkClick.
        final SpannableString spanString = new SpannableString(getString(R.string.oobe_otp_video_hint));
        spanString.setSpan(new UnderlineSpan(), 0, spanString.length(), 0);

        mVideoLinkTextView.setText(spanString);
        mVideoLinkTextView.setOnClickListener(this);

        return v;
    }

    @Override
    public void onDestroy() {
        DebugLog.logDebug(TAG, "onDestroy()");

        // Pending messages are removed first, so no queued update or outcome runs against a
        // fragment being destroyed. Discovery is then detached and stopped.
        mMsgHandler.removeCallbacksAndMessages(null);
        mKeyClient.unregisterDiscoveryCallback();
        stopDiscovery();

        super.onDestroy();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Once confirm has been tapped, the selection is frozen so the proxy being paired cannot
        // change underneath the connect chain.
        if(!mbConfirmButtonClicked) {
            setSelectedItem(position);

        } else {
            DebugLog.logWarn(TAG, "onItemClick: Already click confirm button");
        }
    }

    @Override
    public void onStart() {
        DebugLog.logDebug(TAG, "onStart()");
        super.onStart();

        // The current mode and stage are drawn before deciding whether to scan.
        this.updateUI();

        // If an outcome was already reported, or the user exited, returning to the screen does not
        // start a new scan.
        if(!mbListenerCalled) {
            // OOBE and restore modes rescan on every start. Spare mode rescans only if confirm was
            // not tapped, so a spare pairing in progress survives a trip to the background. Note
            // that startDiscovery itself clears the selection and the confirm flag.
            if (mMode == MODE_OOBE || mMode == MODE_RESTORE_ACCOUNT_KEY) {
                startDiscovery();

            } else {
                if(!mbConfirmButtonClicked) {
                    startDiscovery();
                }
            }

        } else {
            DebugLog.logWarn(TAG, "onStart: DevicePairListener is already callback");
        }
    }

    @Override
    public void onStop() {
        DebugLog.logDebug(TAG, "onStop()");

        // Scanning stops whenever the fragment leaves the screen. onStart decides whether it
        // begins again.
        stopDiscovery();

        super.onStop();
    }

    // Overrides for MessageDialogFragment.DialogListener interface
    @Override
    public void onCancelButton(String tag) {
        // Both dialogs built here have no cancel button, so this path only dismisses whatever
        // dialog is showing.
        DebugLog.logDebug(TAG, "onCancelButton()");
        hideDialog();
    }

    @Override
    public void onClickConfirmButton(String tag) {
        // The single-argument form forwards with a null comment, so both forms share one tag
        // switch.
        this.onClickConfirmButton(tag, null);
    }

    @Override
    public void onClickConfirmButton(String tag, String comment) {
        DebugLog.logDebug(TAG, "onClickConfirmButton()");

        // Only the pair-status dialogs use this tag, and confirming them just dismisses them. The
        // user is then back on the list, since the conflict path clears the confirm flag.
        switch (tag){
            case "TAG_MY_CARD_PAIR_STATUS":
                hideDialog();
                break;
            default:
                break;
        }
    }

    @Override
    public void onCancelDialog(String tag) {
        DebugLog.logDebug(TAG, "onCancelDialog()");
    }

    //******** override method group ********//

    //******** member method group ********//

    public void activateOOBE() {
        // Runs on the main thread through MSG_REQUEST_BIND_OK after an OOBE-mode device has bound.
        // It asks the cloud whether the activated card's pairing is valid for this email. A
        // conflict shows a dialog and re-enables the list; any other answer continues into
        // activateOOBEWithInfo.
        DebugLog.logDebug(TAG, "activateOOBE()");

        // Both cloud info and the activated device, set in onConfirmCompleted, are required. A
        // missing value ends the call after a log line, with no message posted and no UI change.
        final RubyCloudInfo rubyInfo = RubyCloudManager.getInstance(getContext()).getRubyCloudInfo();

        if (rubyInfo == null) {
            DebugLog.logError(TAG, "activateOOBE: RubyCloudInfo should not be null");
            return;
        }

        final KeyDeviceItem activatedKeyDeviceItem = KeyDeviceManager.getInstance().getActivatedKeyDevice();

        if (activatedKeyDeviceItem == null) {
            DebugLog.logError(TAG, "activateOOBE: activatedKeyDeviceItem should not be null");
            return;
        }

        if (TextUtils.isEmpty(activatedKeyDeviceItem.name)) {
            DebugLog.logError(TAG, "activateOOBE: activatedKeyDeviceItem name should not be empty");
            return;
        }

        RubyCloudApi.getInstance().processMyCardPairStatus(rubyInfo.getEmail(), activatedKeyDeviceItem.getName(), new DefaultCallback<MyCardPairStatusResponse>() {
            @Override
            public void onSucceeded(MyCardPairStatusResponse res) {
                DebugLog.logDebug(TAG, "processMyCardPairStatus: onSucceeded()");

                // The check only blocks when a response exists and is marked not valid. A null
                // response falls through and activation proceeds.
                if (res != null && !res.valid) {
                    showDialog(getMyCardPairStatusFragment(getContext(), activatedKeyDeviceItem.getName()));
                    // The confirm flag is cleared and a UI update is posted, so the buttons and
                    // list come back behind the dialog and the user can pick another device.
                    mbConfirmButtonClicked = false;
                    mMsgHandler.sendEmptyMessage(MSG_UI_UPDATE);
                    return;
                }

                activateOOBEWithInfo(activatedKeyDeviceItem, rubyInfo);
            }

            @Override
            public void onFailed(RestfulError restfulError) {
                DebugLog.logError(TAG, "processMyCardPairStatus: onFailed()");

                // A null error ends the call silently, without a dialog and without resetting the
                // confirm flag.
                if (restfulError == null) {
                    return;
                }

                // An invalid-account error does not count as a conflict: activation continues
                // exactly as it does on success.
                if (RestfulError.isInvalidAccount(restfulError)) {
                    activateOOBEWithInfo(activatedKeyDeviceItem, rubyInfo);
                    return;
                }

                // The error code is turned into text and shown in the pair-failure dialog.
                // Activation does not continue on this path.
                String errorCode = String.valueOf(restfulError.getErrorCode());

                if (!TextUtils.isEmpty(errorCode)) {
                    DebugLog.logError(TAG, "processMyCardPairStatus: onFailed, errorMessage = " + errorCode);
                    showDialog(getMyCardPairStatusFailFragment(getContext(), errorCode));
                }
            }
        });
    }

    /**
     * Looks in the account's stored key list for an entry whose name matches the activated device.
     * Entries without a name or user key are skipped. If an entry matches, its keys are copied
     * onto the device item and the existing-key path runs. If the list is non-empty but has no
     * match, the regenerate stage is shown. If the list is null or empty, a fresh account key is
     * set up.
     */
    private void activateOOBEWithInfo(KeyDeviceItem activatedKeyDeviceItem, RubyCloudInfo rubyInfo) {
        int r2KeyArraySize = 0;
        UserKeyItem[] r2KeyArray = rubyInfo.getR2KeyArray();

        if (r2KeyArray != null) {
            r2KeyArraySize = r2KeyArray.length;
        }
        DebugLog.logDebugFormatIfEnabled(TAG, "activateOOBE: sipAccount = %s", rubyInfo.getSipAccount());
        DebugLog.logDebugFormatIfEnabled(TAG, "activateOOBE: token = %s", rubyInfo.getToken());
        DebugLog.logDebugFormatIfEnabled(TAG, "activateOOBE: challenge = %s", rubyInfo.getChallenge());
        DebugLog.logDebugFormatIfEnabled(TAG, "activateOOBE: Account key count = %d", r2KeyArraySize);
        DebugLog.logDebugFormatIfEnabled(TAG, "activateOOBE: activated device name = %s", activatedKeyDeviceItem.name);

        String deviceName = null;
        String deviceUserKey = null;

        // For example, with entries {A, user key ""} and {B, "u"} and a device named B, entry A is
        // skipped by the empty-key check and entry B matches. deviceName becomes B and
        // deviceUserKey becomes "u".
        if (r2KeyArray != null
            && r2KeyArraySize > 0) {

            for (int i = 0; i < r2KeyArraySize; i++){

                if (!TextUtils.isEmpty(r2KeyArray[i].name)
                    && !TextUtils.isEmpty(r2KeyArray[i].userKey)) {
                    DebugLog.logDebugFormatIfEnabled(TAG, "activateOOBE: r2KeyArray[%d], device name = %s", i, r2KeyArray[i].name);
                    DebugLog.logDebugFormatIfEnabled(TAG, "activateOOBE: r2KeyArray[%d], device user key = %s", i, r2KeyArray[i].userKey);
                } else {
                    continue;
                }

                if(r2KeyArray[i].name.equals(activatedKeyDeviceItem.name)) {
                    // activated key device found in paired device list
                    DebugLog.logDebugFormatIfEnabled(TAG, "activateOOBE: found activated key in previous paired device list. device name = %s", r2KeyArray[i].name);

                    deviceName = r2KeyArray[i].name;
                    deviceUserKey = r2KeyArray[i].userKey;

                    // The matched entry's user key and tuple string are written onto the activated
                    // item and saved. onAccountKeyExist later reads its tuple from the matching
                    // UserKeyItem, not from this item.
                    activatedKeyDeviceItem.userKey = r2KeyArray[i].userKey;
                    activatedKeyDeviceItem.tupleString = r2KeyArray[i].tupleString;
                    KeyDeviceManager.getInstance().setActivatedKeyDevice(activatedKeyDeviceItem);
                    break;
                }
            }

            // A match needs both a name and a user key, which the skip rule above already
            // guarantees for any matched entry.
            if (!TextUtils.isEmpty(deviceName) && !TextUtils.isEmpty(deviceUserKey)) {

                // The existing-key path runs only in OOBE mode. In other modes this branch just
                // logs and leaves the stage untouched.
                if (mMode == MODE_OOBE) {
                    onAccountKeyExist(r2KeyArray);

                } else {
                    DebugLog.logError(TAG, "activateOOBE: mMode should be MODE_OOBE");
                }

            } else {
                // The account has keys but none belongs to this device. The ALMOST_DONE stage
                // stops scanning and shows the regenerate buttons, so the user decides.
                DebugLog.logError(TAG, "activateOOBE: Not found activated key from r2KeyArray");
                setMode(MODE_REGENERATE_ACCOUNT_KEY_ALMOST_DONE);
            }

        } else {
            // With no stored keys, a new account key is generated on the device straight away.
            DebugLog.logDebug(TAG, "activateOOBE: r2KeyArray is empty");

            onAccountKeyNotExist();
        }
    }

    /**
     * Deletes each stored key entry from the cloud, one OP_DEL request per entry that has a tuple
     * with a non-empty user public key. callback.onSucceeded fires once, when the completion count
     * reaches the array length. A null or empty array succeeds at once. Missing cloud info reports
     * failure with a null error.
     */
    private void clearR2KeyFromRubyServer(final OnRubyCloudCallback callback) {
        DebugLog.logDebug(TAG, "clearR2KeyFromRubyServer()");

        RubyCloudInfo rubyInfo = RubyCloudManager.getInstance().getRubyCloudInfo();

        if (rubyInfo == null) {
            DebugLog.logError(TAG, "clearR2KeyFromRubyServer: rubyInfo should not be null");
            callback.onFailed(null);
            return;
        }

        final UserKeyItem[] r2KeyArray = rubyInfo.getR2KeyArray();

        if (r2KeyArray == null) {
            DebugLog.logWarn(TAG, "clearR2KeyFromRubyServer: r2KeyArray is null");

            callback.onSucceeded();
        } else {
            int r2KeyArraySize = r2KeyArray.length;

            if (0 == r2KeyArraySize) {
                DebugLog.logDebug(TAG, "clearR2KeyFromRubyServer: r2KeyArray is empty");

                callback.onSucceeded();
            } else {
                DebugLog.logWarnFormat(TAG, "clearR2KeyFromRubyServer: r2KeyArray length = %d", r2KeyArraySize);
                // The counter restarts for this pass. Entries without a usable tuple are counted
                // synchronously in the loop, while the others are counted as their requests
                // return.
                mClearCount = 0;

                for (int i = 0; i < r2KeyArraySize; i++) {

                    // For example, with 3 entries where entry 2 has a null tuple, the loop adds 1
                    // for entry 2, and the two responses add the rest. Whichever response arrives
                    // last brings the count to 3 and finishes the pass.
                    if (r2KeyArray[i] != null) {
                        AccountKeySecretTuple accountKeySecretTuple = r2KeyArray[i].accountTuple;

                        if (accountKeySecretTuple != null
                            && !TextUtils.isEmpty(accountKeySecretTuple.mR2UserKeyPublicKey)) {
                            DebugLog.logDebugFormatIfEnabled(TAG, "clearR2KeyFromRubyServer: removed device name = %s, user key = %s", r2KeyArray[i].name, r2KeyArray[i].accountTuple.mR2UserKeyPublicKey);
                            // The delete operation carries the whole UserKeyItem. The name is
                            // captured separately so the success callback can drop the matching
                            // locally saved paired card.
                            final AuthOP authOP = new AuthOP(AuthOP.OP_DEL, r2KeyArray[i]);
                            final String keyName = r2KeyArray[i].name;

                            // A null first argument means no key is added; only the delete
                            // operation is sent.
                            RubyCloudManager.getInstance().updateR2UserKeysToServer(null, authOP, new OnRubyCloudCallback() {
                                @Override
                                public void onSucceeded() {
                                    DebugLog.logDebug(TAG, "clearR2KeyFromRubyServer: removed device, updateR2UserKeysToServer.onSucceeded()");
                                    // The local paired-card record is removed only when the server
                                    // delete succeeds.
                                    SharedPrefManager.getInstance().deleteMyPairedCard(keyName);
                                    mClearCount++;

                                    if (mClearCount == r2KeyArraySize) {
                                        DebugLog.logDebug(TAG, "clearR2KeyFromRubyServer: finish");
                                        callback.onSucceeded();
                                    }
                                }

                                @Override
                                public void onFailed(RestfulError restfulError) {
                                    DebugLog.logError(TAG, "clearR2KeyFromRubyServer: removed device, updateR2UserKeysToServer.onFailed()");
                                    // A failed delete still counts, and the pass still ends in
                                    // onSucceeded. A failure here therefore never reaches the
                                    // caller's onFailed.
                                    mClearCount++;

                                    if (mClearCount == r2KeyArraySize) {
                                        DebugLog.logDebug(TAG, "clearR2KeyFromRubyServer: finish");
                                        callback.onSucceeded();
                                    }
                                }
                            });
                            // Skips the synchronous count below, because this entry is counted in
                            // its response callback.
                            continue;
                        }
                    }
                    // Reached for null entries and entries without a usable public key, which are
                    // counted at once so the pass can still end.
                    mClearCount++;

                    if (mClearCount == r2KeyArraySize) {
                        DebugLog.logDebug(TAG, "clearR2KeyFromRubyServer: finish");
                        callback.onSucceeded();
                    }

                }

            }

        }

    }

    /**
     * Linear search for the stored key whose account tuple carries the given user public key. A
     * per-entry exception is logged and the search moves on. The result is null when nothing
     * matches, including when the key itself is null, because each equals call then throws inside
     * the try block.
     */
    private UserKeyItem getUserKeyItem(final UserKeyItem[] keys, String seUserPublicKey) {
        DebugLog.logDebug(TAG, "getUserKeyItem()");

        for (int i = 0; i < keys.length; i++) {
            try {
                AccountKeySecretTuple accountKeySecretTuple = keys[i].getAccountKeySecretTuple();

                if (accountKeySecretTuple != null) {

                    // The comparison is exact and case-sensitive on the string form of the key.
                    if (seUserPublicKey.equals(accountKeySecretTuple.mR2UserKeyPublicKey)) {
                        return keys[i];
                    } else {
                        DebugLog.logDebugIfEnabled(TAG, "getUserKeyItem: seUserPublicKey = " + seUserPublicKey +  " mR2UserKeyPublicKey = " + accountKeySecretTuple.mR2UserKeyPublicKey);
                    }

                }

            } catch (Exception e) {
                DebugLog.logError(TAG, "getUserKeyItem: AccountKeySecretTuple Error = " + e.toString());
            }

        }

        return null;
    }

    /**
     * Builds the pair-failure dialog for a cloud error, with the error code formatted into the
     * message. The shared tag makes onClickConfirmButton dismiss it.
     */
    private MessageDialogFragment getMyCardPairStatusFailFragment(Context context, String failReason) {
        DebugLog.logDebug(TAG, "getMyCardPairStatusFailFragment()");

        MessageDialogFragment messageDialogFragment = new MessageDialogFragment();
        messageDialogFragment.setListener(this);

        Bundle args = new Bundle();
        args.putString("dialog_tag", "TAG_MY_CARD_PAIR_STATUS");
        args.putBoolean("support_description", true);
        // Cancel is disabled, so the dialog has a single OK button, even though cancel text is
        // still supplied.
        args.putBoolean("support_cancel_button", false);
        args.putString("title_text", context.getString(R.string.dialog_title_pair_key_fail));
        args.putString("description_text", context.getString(R.string.dialog_message_pair_key_fail_by_resfult_failure, failReason));
        args.putString("confirm_button_text", context.getString(R.string.ok));
        args.putString("cancel_button_text", context.getString(R.string.cancel));

        messageDialogFragment.setArguments(args);

        return messageDialogFragment;
    }

    /**
     * Builds the dialog telling the user that this card is used by another person, with the device
     * name formatted into the message. It uses the same tag and single-button layout as the
     * failure dialog.
     */
    private MessageDialogFragment getMyCardPairStatusFragment(Context context, String deviceName) {
        DebugLog.logDebug(TAG, "getMyCardPairStatusFragment()");

        MessageDialogFragment messageDialogFragment = new MessageDialogFragment();
        messageDialogFragment.setListener(this);

        Bundle args = new Bundle();
        args.putString("dialog_tag", "TAG_MY_CARD_PAIR_STATUS");
        args.putBoolean("support_description", true);
        args.putBoolean("support_cancel_button", false);
        args.putString("title_text", context.getString(R.string.dialog_title_pair_key_fail));
        args.putString("description_text", context.getString(R.string.dialog_message_pair_key_fail_key_used_by_other_person, deviceName));
        args.putString("confirm_button_text", context.getString(R.string.ok));
        args.putString("cancel_button_text", context.getString(R.string.cancel));

        messageDialogFragment.setArguments(args);

        return messageDialogFragment;
    }

    /**
     * Final step after a reset or restore succeeds, reached through MSG_AFTER_RESET_RESTORE. Both
     * branches end in the BLOCK_UI_FOR_RESET stage. setMode turns that stage into MSG_OOBE_DONE,
     * which reports the congratulation outcome.
     */
    private void onAccountKeyActivated() {
        DebugLog.logDebug(TAG, "onAccountKeyActivated()");

        final KeyDeviceItem activatedKeyDeviceItem = KeyDeviceManager.getInstance().getActivatedKeyDevice();

        if (activatedKeyDeviceItem == null) {
            DebugLog.logError(TAG, "onAccountKeyActivated: activatedKeyDeviceItem should not be null");
            return;
        }

        // A V5 card first has its page 2 and then its page 1 info written. Each step moves on
        // whether it succeeds or fails, so the flow always ends by setting the final stage.
        if (activatedKeyDeviceItem.isV5Key()) {
            DebugLog.logDebug(TAG, "onAccountKeyActivated: activatedKeyDeviceItem is V5 card");
            // Page 2 is updated first, Page 1 follows after it
            updateV5Page2Info(activatedKeyDeviceItem);

        } else {
            DebugLog.logDebug(TAG, "onAccountKeyActivated: activatedKeyDeviceItem is R2 card");
            // Other cards skip the page writes and finish directly.
            setMode(MODE_REGENERATE_ACCOUNT_KEY_BLOCK_UI_FOR_RESET);
        }

    }

    /**
     * Re-setup path for a device whose key is already registered on the account. It reads the
     * device's public keys and matches the user key against the stored entries. With a match, it
     * fetches a service credential and re-runs setup with the stored account key data. It then
     * saves the resulting keys and registers them with the cloud, and the outcome arrives as
     * MSG_RESTORE_SUCCESS, MSG_RESTORE_FAIL or MSG_LOGIN_ERROR_CODE.
     */
    private void onAccountKeyExist(final UserKeyItem[] keys) {
        DebugLog.logDebug(TAG, "onAccountKeyExist()");

        Activity activity = getActivity();

        if (activity == null
            || activity.isFinishing()) {
            DebugLog.logError(TAG, "onAccountKeyExist: activity is null or finishing");
            return;
        }

        // Unlike onAccountKeyNotExist, an empty email here returns without posting any message or
        // changing the stage.
        if (mGotEmail.isEmpty()) {
            DebugLog.logWarn(TAG, "onAccountKeyExist: No SignUp Email");
            return;
        }

        // Blocks the UI (spinner, no buttons) before any asynchronous step starts.
        setMode(MODE_REGENERATE_ACCOUNT_KEY_BLOCK_UI);

        final KeyProxy selectedKeyProxy = KeyDeviceManager.getInstance().getSelectedPairKeyProxy();

        if (selectedKeyProxy == null) {
            DebugLog.logError(TAG, "onAccountKeyExist: selectedKeyProxy should not be null");
            return;
        }

        // The proxy saved at confirm time must be an R2KeyProxy; any other proxy type makes this
        // cast throw.
        final R2KeyProxy r2KeyProxy = (R2KeyProxy) selectedKeyProxy;

        // The detach callback is registered before the key client is used for the key reads and
        // setup below.
        r2KeyProxy.registerDetachCallback();
        final KeyClient keyClient = r2KeyProxy.getKeyClient();

        KeyClientBindingHelper.preparePublicKeys(keyClient, new KeyClientBindingHelper.PublicKeyCallback() {
            @Override
            public void onKeys(String userKeyPublicKey, String seKeyPublicKey) {
                DebugLog.logDebugFormatIfEnabled(TAG, "userKeyPublicKey = ", userKeyPublicKey);
                DebugLog.logDebugFormatIfEnabled(TAG, "seKeyPublicKey = ", seKeyPublicKey);

                // The stored entry that carries the device's current user public key supplies the
                // account public key and tuple used for re-setup.
                final UserKeyItem userKeyItem = getUserKeyItem(keys, userKeyPublicKey);

                // The device's user key no longer matches any stored entry. The regenerate stage
                // is offered instead of re-setup.
                if (userKeyItem == null) {
                    DebugLog.logError(TAG, "AccountKeyExist but your user public is changed!");
                    setMode(MODE_REGENERATE_ACCOUNT_KEY_ALMOST_DONE);
                } else {

                    KeyClientBindingHelper.prepareForServiceCredential(mKeyClient,
                        getActivity().getApplicationContext(), new KeyClientBindingHelper.CredentialCallback() {
                            @Override
                            public void onError() {
                                DebugLog.logError(TAG, "prepareForServiceCredential: NA. stop binding");
                                mMsgHandler.sendMessage(mMsgHandler.obtainMessage(MSG_LOGIN_ERROR_CODE, ERROR_CODE_NO_ACCOUNT_KEY_TUPLE_WHEN_OOBE, 0));
                            }

                            @Override
                            public void onCredential(ServiceCredential serviceCredential) {
                                DebugLog.logDebugIfEnabled(TAG, "service credential = " + serviceCredential.credential);
                                KeyProxyManager.getInstance().setAccount(mGotEmail);
                                // Create SerializedKeyProxy for KeyServer
                                final SerializedKeyProxy.Builder keyServerBuilder = new SerializedKeyProxy.Builder();
                                // The key-server proxy is named after the account just set, and it
                                // carries the credential's public key and the credential string as
                                // its URL.
                                keyServerBuilder.setName(KeyProxyManager.getInstance().getAccount());
                                keyServerBuilder.setKeyString(serviceCredential.publicKey);
                                keyServerBuilder.setUrl(serviceCredential.credential);

                                final SerializedKeyProxy keyServerKey = keyServerBuilder.build();
                                DebugLog.logDebugIfEnabled(TAG, "getAccount = " + keyServerKey.getName());

                                // A new crypto provider is installed on the manager before setup,
                                // and every setup path in this fragment does this.
                                final HostKeyCryptoProviderImpl hostKeyCryptoProvider = new HostKeyCryptoProviderImpl();
                                KeyProxyManager.getInstance().setHostKeyCryptoProvider(hostKeyCryptoProvider);
                                final AccountKeySecretTuple accountKeySecretTuple = userKeyItem.accountTuple;

                                // The stored account public key and tuple string are given back to
                                // the device so it re-creates the same account key, rather than a
                                // new one.
                                AccountKeyInfo.AccountKeyInfoBuilder builder = new AccountKeyInfo.AccountKeyInfoBuilder();

                                builder.setAccountKeyPublic(accountKeySecretTuple.mAccountKeyPublicKey);
                                builder.setKeyTuple(userKeyItem.tupleString);

                                final AccountKeyInfo accountKeyInfo = builder.build();

                                KeyAttacher.performReOOBE(ApplicationContextHelper.getInstance().getContext(), mSelectedKeyProxy, keyServerKey, accountKeyInfo, new KeyAttacher.KeyAttachListener() {
                                    @Override
                                    public void onAttached() {
                                        DebugLog.logDebug(TAG, "pairKeyProxy, onAttached");

                                    }

                                    @Override
                                    public void onAttaching() {
                                        DebugLog.logDebug(TAG, "pairKeyProxy, onAttaching");
                                    }

                                    @Override
                                    public void onOOBEDone(KeyProxy.BindInfo binderBindInfo, KeyProxy.KeyDataBlob rubyKeyDataBlob, KeyProxy.ProtectedAppData rubyKeyProtectedAppData) {
                                        DebugLog.logDebug(TAG, "pairKeyProxy, onOOBEDone");
                                        // The protected app data returned by setup is treated as
                                        // AccountKeyInfo. Its tuple string is the source of every
                                        // key saved below.
                                        AccountKeyInfo rubyPublicInfo = (AccountKeyInfo) rubyKeyProtectedAppData;
                                        String tupleString = rubyPublicInfo.getKeyTuple();

                                        // If the tuple cannot be parsed, the flow fails with error
                                        // code -1 through onR2KeyError.
                                        AccountKeySecretTuple accountKeySecretTuple = AccountKeySecretTuple.getAccountKeySecretTuple(tupleString);

                                        if (accountKeySecretTuple == null) {
                                            DebugLog.logError(TAG, "pairKeyProxy, onOOBEDone, accountKeySecretTuple should not be null");
                                            mMsgHandler.sendMessage(mMsgHandler.obtainMessage(MSG_LOGIN_ERROR_CODE, -1, 0));
                                            return;
                                        }

                                        final String accountKeyPublicKey = accountKeySecretTuple.mAccountKeyPublicKey;
                                        DebugLog.logDebugFormatIfEnabled(TAG, "accountKeyPublicKey = ", accountKeyPublicKey);

                                        // The manager's KeyDeviceInfo is updated in place: account
                                        // key, SE key, user key, tuple and the hex forms of both
                                        // blobs. It is then saved and the device is appended to
                                        // the paired list before the cloud call.
                                        KeyDeviceInfo keyDeviceInfo = KeyDeviceManager.getInstance().getKeyDeviceInfo();
                                        keyDeviceInfo.accountKeyPublicKey = accountKeyPublicKey;
                                        keyDeviceInfo.activatedKeyDevice.seKey = seKeyPublicKey;
                                        keyDeviceInfo.activatedKeyDevice.userKey = accountKeySecretTuple.mR2UserKeyPublicKey;
                                        keyDeviceInfo.activatedKeyDevice.tupleString = tupleString;
                                        keyDeviceInfo.activatedKeyDevice.setProtectedAppDataToHexString(rubyKeyProtectedAppData);
                                        keyDeviceInfo.activatedKeyDevice.setSerializedKeyProxyToHexString(rubyKeyDataBlob);
                                        KeyDeviceManager.getInstance().setKeyDeviceInfo(keyDeviceInfo);
                                        KeyDeviceManager.getInstance().appendPairedKeyDevice(keyDeviceInfo.activatedKeyDevice);

                                        // The first argument is true only in OOBE mode. The key
                                        // info saved above is what gets registered.
                                        RubyCloudManager.getInstance().registerForR2Key(mMode == MODE_OOBE, keyDeviceInfo, new OnRubyCloudCallback() {
                                            @Override
                                            public void onFailed(RestfulError restfulError) {
                                                DebugLog.logError(TAG, "onAccountKeyExist: secureLogin.onNewSetup: register.onFailed()");
                                                mMsgHandler.sendMessage(mMsgHandler.obtainMessage(MSG_RESTORE_FAIL, restfulError.getErrorCode(), 0));
                                            }

                                            @Override
                                            public void onSucceeded() {
                                                DebugLog.logDebug(TAG, "onAccountKeyExist: secureLogin.onLoginSuccess: register.onSucceeded()");
                                                // On success the stored info is read again, marked
                                                // verified and saved as both the device info and the
                                                // activated device. The device name is remembered as
                                                // the last selected one.
                                                KeyDeviceInfo keyDeviceInfo = KeyDeviceManager.getInstance().getKeyDeviceInfo();
                                                keyDeviceInfo.activatedKeyDevice.bR2KeyVerified = true;
                                                KeyDeviceManager.getInstance().setKeyDeviceInfo(keyDeviceInfo);
                                                KeyDeviceManager.getInstance().setActivatedKeyDevice(keyDeviceInfo.activatedKeyDevice);
                                                SharedPrefManager.getInstance().setLastSelectedDeviceName(keyDeviceInfo.activatedKeyDevice.getName());
                                                mMsgHandler.sendEmptyMessage(MSG_RESTORE_SUCCESS);
                                            }
                                        });
                                    }

                                    @Override
                                    public void onOOBEFail(int error) {
                                        DebugLog.logError(TAG, "pairKeyProxy, onOOBEFail, error: " + error);
                                        // The SDK's setup error code is forwarded unchanged as
                                        // arg1.
                                        mMsgHandler.sendMessage(mMsgHandler.obtainMessage(MSG_LOGIN_ERROR_CODE, error, 0));
                                    }
                                });

                            }
                        }
                    );
                }
            }

            // Reading the public keys failed, so the local code for "no key tuple when login" is
            // reported.
            @Override
            public void onFail() {
                DebugLog.logError(TAG, "onFail(), something wrong when checking SE keypair and User public key");
                mMsgHandler.sendMessage(mMsgHandler.obtainMessage(MSG_LOGIN_ERROR_CODE, ERROR_CODE_NO_KEY_TUPLE_WHEN_LOGIN, 0));
            }
        });

    }

    /**
     * Generates a fresh account key on the selected device. It runs setup against a key-server
     * proxy built from the email and a fixed key string, saves the returned keys and registers
     * them. It then clears every key entry listed in the cached cloud info and finally posts
     * MSG_RESET_SUCCESS. The regenerate button enters here directly.
     */
    private void onAccountKeyNotExist() {
        DebugLog.logDebug(TAG, "onAccountKeyNotExist()");

        Activity activity = getActivity();

        if (activity == null
            || activity.isFinishing()) {
            DebugLog.logError(TAG, "onAccountKeyNotExist: activity is null or finishing");
            return;
        }

        // An empty email fails at once with the fixed reason code 5 through MSG_RESET_FAIL.
        if (mGotEmail.isEmpty()) {
            DebugLog.logDebug(TAG, "onAccountKeyNotExist: No SignUp Email");
            mMsgHandler.sendMessage(mMsgHandler.obtainMessage(MSG_RESET_FAIL, 5, 0));
            return;
        }

        // The UI is blocked before the key-server proxy is built and setup begins.
        setMode(MODE_REGENERATE_ACCOUNT_KEY_BLOCK_UI);

        DebugLog.logDebugFormatIfEnabled(TAG, "onAccountKeyNotExist: sipAccount = %s", mGotEmail);
        // The account name must be set before setup. The same value is later read back by
        // onRequestBindOK.
        KeyProxyManager.getInstance().setAccount(mGotEmail);

        final SerializedKeyProxy.Builder keyServerBuilder = new SerializedKeyProxy.Builder();
        // The KeyServer public key is hard-coded here.
        keyServerBuilder.setName(mGotEmail);
        keyServerBuilder.setKeyString("04cca42378c55967515a992869ae2f48ec62ec30690c82e9486c54d07f65e61909e5e3df880c80078eacdd65eb548be9ef17f7f3e9350b0037bafc7c038b2d4185");

        final SerializedKeyProxy keyServerKey = keyServerBuilder.build();

        final HostKeyCryptoProviderImpl hostKeyCryptoProvider = new HostKeyCryptoProviderImpl();
        KeyProxyManager.getInstance().setHostKeyCryptoProvider(hostKeyCryptoProvider);

        final KeyProxy selectedKeyProxy = KeyDeviceManager.getInstance().getSelectedPairKeyProxy();

        if (selectedKeyProxy == null) {
            DebugLog.logError(TAG, "onAccountKeyNotExist: selectedKeyProxy should not be null");
            mMsgHandler.sendMessage(mMsgHandler.obtainMessage(MSG_RESET_FAIL, 5, 0));
            return;
        }

        // As in onAccountKeyExist, the saved proxy must be an R2KeyProxy.
        R2KeyProxy r2KeyProxy = (R2KeyProxy) selectedKeyProxy;

        r2KeyProxy.registerDetachCallback();
        KeyAttacher.performOOBE(getActivity().getApplicationContext(), r2KeyProxy, keyServerKey, new KeyAttacher.KeyAttachListener() {
            @Override
            public void onAttached() {
                DebugLog.logDebug(TAG, "onAccountKeyNotExist: pairKeyProxy, onAttached");
            }

            @Override
            public void onAttaching() {
                DebugLog.logDebug(TAG, "onAccountKeyNotExist: pairKeyProxy, onAttaching");
            }

            @Override
            public void onOOBEDone(KeyProxy.BindInfo binderBindInfo, final KeyProxy.KeyDataBlob rubyKeyDataBlob, final KeyProxy.ProtectedAppData rubyKeyProtectedAppData) {
                DebugLog.logDebug(TAG, "onAccountKeyNotExist: pairKeyProxy, onOOBEDone");

                // Setup results are written only if an activated device exists. Otherwise the
                // reset fails with code 5.
                final KeyDeviceInfo keyDeviceInfo = KeyDeviceManager.getInstance().getKeyDeviceInfo();

                if ( keyDeviceInfo != null
                    && keyDeviceInfo.activatedKeyDevice != null) {
                    AccountKeyInfo rubyPublicInfo = (AccountKeyInfo) rubyKeyProtectedAppData;
                    String tupleString = rubyPublicInfo.getKeyTuple();
                    final AccountKeySecretTuple accountKeySecretTuple = AccountKeySecretTuple.getAccountKeySecretTuple(tupleString);

                    if (accountKeySecretTuple == null) {
                        DebugLog.logDebug(TAG, "pairKeyProxy, onOOBEDone, accountKeySecretTuple should not be null");
                        mMsgHandler.sendMessage(mMsgHandler.obtainMessage(MSG_RESET_FAIL, 5, 0));
                        return;
                    }

                    // The account public key is taken from the protected data, while the user key
                    // and tuple come from the parsed tuple string.
                    final String accountKeyPublicKey = rubyKeyProtectedAppData.getAccountKeyPublic();
                    DebugLog.logDebugFormatIfEnabled(TAG, "accountKeyPublicKey = ", accountKeyPublicKey);
                    keyDeviceInfo.accountKeyPublicKey = accountKeyPublicKey;
                    keyDeviceInfo.activatedKeyDevice.userKey = accountKeySecretTuple.mR2UserKeyPublicKey;
                    keyDeviceInfo.activatedKeyDevice.tupleString = tupleString;
                    keyDeviceInfo.activatedKeyDevice.setProtectedAppDataToHexString(rubyKeyProtectedAppData);
                    keyDeviceInfo.activatedKeyDevice.setSerializedKeyProxyToHexString(rubyKeyDataBlob);
                    KeyDeviceManager.getInstance().setKeyDeviceInfo(keyDeviceInfo);
                    // The new device enters the local paired list before the cloud registration
                    // completes.
                    KeyDeviceManager.getInstance().appendPairedKeyDevice(keyDeviceInfo.activatedKeyDevice);

                    RubyCloudManager.getInstance().registerForR2Key(mMode == MODE_OOBE, keyDeviceInfo, new OnRubyCloudCallback() {
                        @Override
                        public void onFailed(RestfulError restfulError) {
                            DebugLog.logError(TAG, "onAccountKeyNotExist: register.onFailed()");
                            mMsgHandler.sendMessage(mMsgHandler.obtainMessage(MSG_RESET_FAIL, restfulError.getErrorCode(), 0));
                        }

                        @Override
                        public void onSucceeded() {
                            DebugLog.logDebug(TAG, "onAccountKeyNotExist: secureLogin.onNewSetup: register.onSucceeded()");
                            // Old key entries are cleared only after the new key is registered.
                            // Because the clearing pass always ends in onSucceeded when cloud info
                            // is present, this path then marks the key verified.
                            clearR2KeyFromRubyServer(new OnRubyCloudCallback() {
                                @Override
                                public void onFailed(RestfulError restfulError) {
                                    DebugLog.logError(TAG, "onAccountKeyNotExist: secureLogin.onNewSetup: clearR2KeyFromRubyServer.onFailed()");
                                    mMsgHandler.sendMessage(mMsgHandler.obtainMessage(MSG_RESET_FAIL, restfulError.getErrorCode(), 0));
                                }

                                @Override
                                public void onSucceeded() {
                                    DebugLog.logDebug(TAG, "onAccountKeyNotExist: secureLogin.onNewSetup: clearR2KeyFromRubyServer.onSucceeded()");
                                    // The verified flag is set on the stored info, which is then
                                    // saved both as device info and as the activated device.
                                    KeyDeviceInfo keyDeviceInfo = KeyDeviceManager.getInstance(getContext()).getKeyDeviceInfo();
                                    keyDeviceInfo.activatedKeyDevice.bR2KeyVerified = true;
                                    KeyDeviceManager.getInstance(getContext()).setKeyDeviceInfo(keyDeviceInfo);
                                    KeyDeviceManager.getInstance(getContext()).setActivatedKeyDevice(keyDeviceInfo.activatedKeyDevice);
                                    SharedPrefManager.getInstance().setLastSelectedDeviceName(keyDeviceInfo.activatedKeyDevice.getName());
                                    mMsgHandler.sendEmptyMessage(MSG_RESET_SUCCESS);
                                }
                            });
                        }
                    });

                } else {
                    DebugLog.logError(TAG, "onAccountKeyNotExist: secureLogin.onNewSetup: no connected device");
                    mMsgHandler.sendMessage(mMsgHandler.obtainMessage(MSG_RESET_FAIL, 5, 0));
                }

            }

            @Override
            public void onOOBEFail(int error) {
                DebugLog.logError(TAG, "onAccountKeyNotExist: pairKeyProxy, onOOBEFail, error: " + error);
                // Setup failures use the generic error message, not the reset-failure message.
                mMsgHandler.sendMessage(mMsgHandler.obtainMessage(MSG_LOGIN_ERROR_CODE, error, 0));
            }
        });

    }

    /**
     * Routes a reset failure. 401 returns to the START stage, which stops the VoIP service unless
     * in restore mode, and opens the account-disabled screen. An account-not-exist code opens that
     * screen. Any other code becomes MSG_LOGIN_FAIL after 500 ms, replacing a pending one so only
     * the latest code is reported.
     */
    private void onAccountKeyResetFail(int errorCode) {
        DebugLog.logErrorFormat(TAG, "onAccountKeyResetFail(): fail_reason = %d", errorCode);

        if (errorCode == 401) {
            setMode(MODE_REGENERATE_ACCOUNT_KEY_START);
            CasperAgentManager.getInstance().gotoAccountDisable();

        } else if (WalletUtils.isAccountNotExistError(errorCode)) {
            CasperAgentManager.getInstance().gotoAccountNotExist();
        } else {
            mMsgHandler.removeMessages(MSG_LOGIN_FAIL);
            mMsgHandler.sendMessageDelayed(mMsgHandler.obtainMessage(MSG_LOGIN_FAIL, errorCode, 0), 500);
        }
    }

    /**
     * Reset and restore success share the same next step, the post-activation message.
     */
    private void onAccountKeyResetSuccess() {
        DebugLog.logDebug(TAG, "onAccountKeyResetSuccess()");
        mMsgHandler.sendEmptyMessage(MSG_AFTER_RESET_RESTORE);
    }



    /**
     * Same routing as onAccountKeyResetFail, applied to failures from the re-setup registration.
     */
    private void onAccountKeyRestoreFail(int errorCode) {
        DebugLog.logErrorFormat(TAG, "onAccountKeyRestoreFail(): fail_reason = %d", errorCode);

        if (errorCode == 401) {
            setMode(MODE_REGENERATE_ACCOUNT_KEY_START);
            CasperAgentManager.getInstance().gotoAccountDisable();

        } else if (WalletUtils.isAccountNotExistError(errorCode)) {
            CasperAgentManager.getInstance().gotoAccountNotExist();
        } else {
            mMsgHandler.removeMessages(MSG_LOGIN_FAIL);
            mMsgHandler.sendMessageDelayed(mMsgHandler.obtainMessage(MSG_LOGIN_FAIL, errorCode, 0), 500);
        }
    }

    private void onAccountKeyRestoreSuccess() {
        DebugLog.logDebug(TAG, "onAccountKeyRestoreSuccess()");
        mMsgHandler.sendEmptyMessage(MSG_AFTER_RESET_RESTORE);
    }

    /**
     * Starts pairing the selected device. After the activity and network checks it stops scanning
     * and freezes the UI. It then schedules MSG_CONFIRM_COMPLETED one second later, and the
     * connect itself happens there.
     */
    private void onConfirmButtonClick() {
        DebugLog.logDebug(TAG, "onConfirmButtonClick()");

        // Both calls clear the outcome flag, so a new attempt can report again after an earlier
        // failure.
        resetFlagAfterButtonClick();
        mbListenerCalled = false;

        Activity activity = getActivity();

        if (activity == null
            || activity.isFinishing()) {
            DebugLog.logWarn(TAG, "onConfirmButtonClick: activity should not be null or finishing");
            return;
        }

        // Without network nothing changes beyond a toast, and the selection and scan stay as they
        // were.
        if (!WalletUtils.isNetworkAvailable(getContext())) {
            DebugLog.logWarn(TAG, "onConfirmButtonClick: network is not  available");
            showToastFromResource(R.string.oobe_email_sign_up_check_network);
            return;
        }

        // Scanning stops before the host activity check, so it stays stopped even on the
        // SpareKeyActivity branch.
        stopDiscovery();
        String parentName = activity.getClass().getSimpleName();

        // When hosted by SpareKeyActivity, only a toast is shown and no connect is scheduled.
        if (parentName.equals("SpareKeyActivity")) {
            DebugLog.logError(TAG, "onConfirmButtonClick: intent should not be from SpareKeyActivity");
            showToastFromResource(R.string.oobe_email_sign_up_check_network);

        } else {
            // Setting the flag and disabling refresh make updateUI swap the buttons for the hint
            // and spinner. The discovery callback is detached so late results cannot change the
            // list.
            mbConfirmButtonClicked = true;
            mScanButton.setEnabled(false);

            mKeyClient.unregisterDiscoveryCallback();
            updateUI();
            // Any earlier pending confirm is removed, so repeated taps within the delay still
            // produce one connect.
            mMsgHandler.removeMessages(MSG_CONFIRM_COMPLETED);
            mMsgHandler.sendEmptyMessageDelayed(MSG_CONFIRM_COMPLETED, 1000);
        }

    }

    /**
     * Runs one second after confirm, on the main thread. It rechecks the network, stores the
     * chosen device and proxy in KeyDeviceManager according to the mode, and connects the mode's
     * KeyClient to the selected address. The result arrives in mConnectCallback.
     */
    private void onConfirmCompleted() {
        DebugLog.logDebugFormat(TAG, "onConfirmCompleted(): mMode = %d", mMode);
        DebugLog.logDebugFormatIfEnabled(TAG, "onConfirmCompleted: device name = %s, address = %s", mGotSelectedDeviceName, mGotSelectedAddress);

        // check network again
        if (!WalletUtils.isNetworkAvailable(getContext())) {
            DebugLog.logWarn(TAG, "onConfirmCompleted: network is not available");
            showToastFromResource(R.string.toast_message_check_network_error);
            return;
        }

        // Nothing is selected, so the call returns and no connect is attempted.
        if (mSelectedKeyProxy == null) {
            DebugLog.logError(TAG, "onConfirmCompleted: mKeyProxy should not be null");
            return;
        }

        KeyDeviceItem keyDeviceItem = null;

        switch (mMode) {
            // OOBE and spare modes create a new activated item that holds only the name and
            // address. Later steps fill in its keys.
            case MODE_OOBE:
                KeyDeviceManager.getInstance().setActivatedKeyDevice(
                    new KeyDeviceItem(mGotSelectedDeviceName, mGotSelectedAddress, null, null));
                KeyDeviceManager.getInstance().setSelectedPairKeyProxy(mSelectedKeyProxy);
                break;
            case MODE_SPARE_KEY:
                FabricEvents.pairSpareKeyEvent();
                KeyDeviceManager.getInstance().setActivatedKeyDevice(
                    new KeyDeviceItem(mGotSelectedDeviceName, mGotSelectedAddress, null, null));
                KeyDeviceManager.getInstance().setSelectedPairKeyProxy(mSelectedKeyProxy);
                break;
            // Restore mode renames and readdresses the existing activated item, so that item must
            // already be present here.
            case MODE_RESTORE_ACCOUNT_KEY:
                keyDeviceItem = KeyDeviceManager.getInstance().getActivatedKeyDevice();

                // A key-server proxy is only logged in restore mode, and the connect below still
                // runs.
                if (mSelectedKeyProxy.getType() == KeyProxy.KeyProxyType.KEY_SERVER) {
                    DebugLog.logError(TAG, "onConfirmCompleted: SelectedKeyProxy type should not e KeyServer type");
                } else if (mSelectedKeyProxy.getType() == KeyProxy.KeyProxyType.R2_KEY) {
                    FabricEvents.pairSpareKeyEvent();
                    keyDeviceItem.name = mGotSelectedDeviceName;
                    keyDeviceItem.address = mGotSelectedAddress;
                    KeyDeviceManager.getInstance().setActivatedKeyDevice(keyDeviceItem);
                    KeyDeviceManager.getInstance().setSelectedPairKeyProxy(mSelectedKeyProxy);
                } else {
                    FabricEvents.pairSpareKeyEvent();
                    keyDeviceItem.name = mGotSelectedDeviceName;
                    keyDeviceItem.address = mGotSelectedAddress;
                    KeyDeviceManager.getInstance().setActivatedKeyDevice(keyDeviceItem);
                    KeyDeviceManager.getInstance().setSelectedPairKeyProxy(mSelectedKeyProxy);

                }
                break;
            default:
                break;
        }

        // This is where the connect chain begins: onConnected requests bind info, and a successful
        // bind leads to onRequestBindOK.
        mKeyClient.connect(getContext(), mGotSelectedAddress, mConnectCallback);
    }

    /**
     * Exits without reporting success or failure. The outcome flag is set first, so later
     * callbacks cannot report, and onStart will not rescan.
     */
    private void onExitButtonClick() {
        DebugLog.logWarn(TAG, "onExitButtonClick()");

        resetFlagAfterButtonClick();
        mbListenerCalled = true;

        mKeyClient.disconnect();

        if(mOnDevicePairListener != null) {
            mOnDevicePairListener.onDeviceExitButtonClick();

        } else {
            DebugLog.logWarn(TAG, "onExitButtonClick: mOnDevicePairListener is null");
        }
    }

    /**
     * Reports a failure with the given code, at most once per attempt, and disconnects the key
     * client before notifying the listener.
     */
    private void onLoginFail(int error) {
        DebugLog.logErrorFormat(TAG, "onLoginFail(): error = %d", error);

        if (mbListenerCalled) {
            DebugLog.logError(TAG, "onLoginFail: DevicePairListener is already callback, return to avoid switch to fail fragment twice");
            return;
        }

        mbListenerCalled = true;
        mKeyClient.disconnect();

        if(mOnDevicePairListener != null) {
            mOnDevicePairListener.onDevicePairFailed(error, 0);

        } else {
            DebugLog.logWarn(TAG, "onLoginFail: mOnDevicePairListener is null");
        }
    }

    /**
     * Bind succeeded in OOBE mode, so activation continues on the main thread.
     */
    private void onLoginResponse() {
        DebugLog.logDebug(TAG, "onLoginResponse()");

        activateOOBE();
    }

    /**
     * Reports the paired-and-congratulation outcome once. Unlike the other outcome methods it does
     * not call disconnect.
     */
    private void onOOBEDone() {
        DebugLog.logDebug(TAG, "onOOBEDone()");

        if (mbListenerCalled) {
            DebugLog.logError(TAG, "onOOBEDone: DevicePairListener is already callback, return to avoid switch to fail fragment twice");
            return;
        }

        mbListenerCalled = true;

        if(mOnDevicePairListener != null) {
            mOnDevicePairListener.onDevicePairedAndCongratulation();

        } else {
            DebugLog.logWarn(TAG, "onOOBEDone: mOnDevicePairListener is null");
        }
    }


    /**
     * Reports an SDK or local key error. The stage is reset to START before the outcome guard, so
     * the START side effects run even when an outcome was already reported.
     */
    private void onR2KeyError(int errorCode) {
        DebugLog.logErrorFormat(TAG, "onR2KeyError(): mode = %d, fail_reason = %d", mState, errorCode);
        setMode(MODE_REGENERATE_ACCOUNT_KEY_START);

        if (mbListenerCalled) {
            DebugLog.logError(TAG, "onR2KeyError: DevicePairListener is already callback, return to avoid switch to fail fragment twice");
            return;
        }

        mbListenerCalled = true;
        mKeyClient.disconnect();

        if(mOnDevicePairListener != null) {
            mOnDevicePairListener.onDevicePairFailed(errorCode, 0);

        } else {
            DebugLog.logWarn(TAG, "onR2KeyError: mOnDevicePairListener is null");
        }
    }

    /**
     * Clears the list and redraws before starting again, so stale devices disappear at once.
     * startDiscovery then resets the selection.
     */
    private void onRefreshButtonClick() {
        DebugLog.logDebug(TAG, "onRefreshButtonClick()");

        resetFlagAfterButtonClick();

        stopDiscovery();
        mDevicesAdapter.clearDevices();
        mDevicesAdapter.notifyDataSetChanged();
        updateUI();
        startDiscovery();
    }

    /**
     * Shown in the ALMOST_DONE stage. It skips the key lookup and goes straight to generating a
     * new account key.
     */
    private void onRegenerateKeyButtonClick() {
        DebugLog.logDebug(TAG, "onRegenerateKeyButtonClick()");

        resetFlagAfterButtonClick();
        onAccountKeyNotExist();
    }

    /**
     * Called from the bind callback once the device has answered. OOBE mode posts
     * MSG_REQUEST_BIND_OK so activation runs on the main thread. Spare and restore modes pair the
     * device here: spare mode pairs it directly, while restore mode first logs in with the
     * restoring card's saved data and then pairs. Each failure along the way posts MSG_LOGIN_FAIL
     * with arg1 0.
     */
    private void onRequestBindOK() {
        DebugLog.logDebugFormat(TAG, "onRequestBindOK(): mode = %d", mMode);

        Activity activity = getActivity();

        if (activity == null
            || activity.isFinishing()) {
            DebugLog.logWarn(TAG, "onRequestBindOK: activity is null or finishing");
            return;
        }

        Context context = ApplicationContextHelper.getInstance().getContext();

        if (context == null) {
            DebugLog.logError(TAG, "onRequestBindOK: applicationContext should not be null");
            return;
        }

        // Only spare and restore modes pair here, and both require the spare-key client to be
        // connected.
        if (mMode == MODE_SPARE_KEY
            || mMode == MODE_RESTORE_ACCOUNT_KEY) {

            if (KeyClientManager.getKeyClientInstance(KeyClientManager.TYPE_SPARE_KEY_CLIENT).isConnected()) {
                final KeyProxy selectedKeyProxy = KeyDeviceManager.getInstance().getSelectedPairKeyProxy();

                if (selectedKeyProxy == null) {
                    DebugLog.logError(TAG, "onRequestBindOK: selectedKeyProxy should not be null");
                    mMsgHandler.removeMessages(MSG_LOGIN_FAIL);
                    mMsgHandler.sendEmptyMessage(MSG_LOGIN_FAIL);
                    return;
                }

                // The account name comes from KeyProxyManager, set by an earlier setup, not from
                // the sign-up email argument.
                String accountEmail = KeyProxyManager.getInstance().getAccount();

                if (TextUtils.isEmpty(accountEmail)) {
                    DebugLog.logError(TAG, "onRequestBindOK: accountEmail should not be empty");
                    mMsgHandler.removeMessages(MSG_LOGIN_FAIL);
                    mMsgHandler.sendEmptyMessage(MSG_LOGIN_FAIL);
                    return;
                }
                // Create SerializedKeyProxy for Local account.
                SerializedKeyProxy.Builder localBuilder = new SerializedKeyProxy.Builder();
                localBuilder.setName(accountEmail);
                localBuilder.setKeyString("04cca42378c55967515a992869ae2f48ec62ec30690c82e9486c54d07f65e61909e5e3df880c80078eacdd65eb548be9ef17f7f3e9350b0037bafc7c038b2d4185");
                // A local proxy for the account, built from the account name and the same fixed
                // key string used for first-time setup.
                final SerializedKeyProxy serializedKeyProxy = localBuilder.build();

                // The detach callback is registered before either pairing route starts.
                final R2KeyProxy r2KeyProxy = (R2KeyProxy) selectedKeyProxy;
                r2KeyProxy.registerDetachCallback();

                // Shared by both routes. A launch failure in restore mode is routed into
                // onPairFail too, so both routes end the same way.
                final KeyProxy.PairListener pairListener = new KeyProxy.PairListener() {
                    @Override
                    public void onPairFail(int retCode) {
                        DebugLog.logError(TAG, "onRequestBindOK: pairKeyProxy.onPairFail(), error = " + retCode);
                        mMsgHandler.removeMessages(MSG_LOGIN_FAIL);
                        mMsgHandler.sendEmptyMessage(MSG_LOGIN_FAIL);
                    }

                    // Builds the new paired item from the proxy name, the selected address and the
                    // pairing blobs. It sends an add operation, plus a delete operation when a key
                    // is being replaced, in a single server update.
                    @Override
                    public void onPairSuccess(KeyProxy.KeyDataBlob keyDataBlob, KeyProxy.ProtectedAppData protectedAppData) {
                        DebugLog.logDebug(TAG, "onRequestBindOK: pairKeyProxy.onPairSuccess()");
                        final KeyDeviceItem keyDeviceItem = new KeyDeviceItem(
                            r2KeyProxy.getName(),
                            mGotSelectedAddress,
                            keyDataBlob,
                            protectedAppData);
                        // The key to replace comes from an optional argument and defaults to an
                        // empty name. A delete operation is added only if the manager finds a
                        // paired item for that name.
                        String removeKeyName = "";
                        Bundle bundle = getArguments();

                        if (bundle != null) {
                            removeKeyName = bundle.getString("extra_remove_key_name", "");
                        }
                        AuthOP authOPAdd = new AuthOP(AuthOP.OP_ADD, keyDeviceItem);
                        AuthOP authOPDel = null;
                        final KeyDeviceItem removedKeyDeviceItem = KeyDeviceManager.getInstance().getPairedKeyDeviceByName(removeKeyName);

                        if (removedKeyDeviceItem != null) {
                            DebugLog.logWarn(TAG, "onRequestBindOK: find the removed key");
                            authOPDel = new AuthOP(AuthOP.OP_DEL, removedKeyDeviceItem);
                        }

                        RubyCloudManager.getInstance().updateR2UserKeysToServer(authOPAdd, authOPDel, new OnRubyCloudCallback() {
                            @Override
                            public void onFailed(RestfulError restfulError) {
                                DebugLog.logError(TAG, "onRequestBindOK: updateUserKeys.onFailed(): error = " + restfulError);
                                mMsgHandler.removeMessages(MSG_LOGIN_FAIL);
                                mMsgHandler.sendEmptyMessage(MSG_LOGIN_FAIL);
                            }

                            @Override
                            public void onSucceeded() {
                                DebugLog.logDebug(TAG, "onRequestBindOK: updateUserKeys.onSucceeded()");

                                // After the server accepts the change, the replaced card's local
                                // record is dropped and the new card is saved. The new item is
                                // marked verified and appended to the paired list.
                                if (removedKeyDeviceItem != null) {
                                    SharedPrefManager.getInstance().deleteMyPairedCard(removedKeyDeviceItem.name);
                                }
                                MyCardPairResponse.Card card = new MyCardPairResponse.Card();
                                card.name = keyDeviceItem.getName();
                                SharedPrefManager.getInstance().saveMyPairedCard(card);
                                keyDeviceItem.bR2KeyVerified = true;
                                KeyDeviceManager.getInstance().appendPairedKeyDevice(keyDeviceItem);

                                // The return value of the removal is only used to log that the
                                // replaced device was removed.
                                if (KeyDeviceManager.getInstance().removePairedKeyDevice(removedKeyDeviceItem) != null) {
                                    if (removedKeyDeviceItem != null) {
                                        DebugLog.logWarnFormat(TAG, "onRequestBindOK: updateR2UserKeysToServer.onSucceeded: remove device name = %s success", removedKeyDeviceItem.getName());
                                    }
                                }
                                // In restore mode the active proxy from the login launch is
                                // detached before success is reported.
                                if (mMode == MODE_RESTORE_ACCOUNT_KEY) {
                                    // the restoring card's login is done with: the setup that follows pairs it again
                                    KeyProxyManager.getInstance().getActiveKeyProxy().detach();
                                }
                                // Reports the paired outcome and disconnects.
                                onSpareKeyUpdated();
                            }
                        });
                    }
                };
                // Spare mode pairs the new card directly against the local account proxy.
                if (mMode == MODE_SPARE_KEY) {
                    KeyProxyManager.getInstance().pairKeyProxy(context, r2KeyProxy, serializedKeyProxy, pairListener);
                    return;
                }
                // the restoring card first logs in as the key it was paired as, with the account key data it holds
                KeyAttacher.performLaunch(context, mRestoreKeyDeviceItem.getKeyProxyFromHexString(),
                        mRestoreKeyDeviceItem.getProtectedAppDataFromHexString(), new KeyAttacher.LaunchCallback() {
                    @Override
                    public void onAttaching() {
                    }

                    @Override
                    public void onAttached() {
                    }

                    // Pairing in restore mode starts only after the restoring card's launch
                    // completes.
                    @Override
                    public void onLaunchDone() {
                        KeyProxyManager.getInstance().pairKeyProxy(context, r2KeyProxy, serializedKeyProxy, pairListener);
                    }

                    @Override
                    public void onLaunchFail(int error) {
                        pairListener.onPairFail(error);
                    }
                });

            } else {
                // The spare-key client is not connected, so the attempt fails through
                // MSG_LOGIN_FAIL.
                DebugLog.logError(TAG, "mode is MODE_SPARE_KEY but spare key is NOT connected");
                mMsgHandler.removeMessages(MSG_LOGIN_FAIL);
                mMsgHandler.sendEmptyMessage(MSG_LOGIN_FAIL);
            }

        } else {
            // OOBE mode defers to the main thread through the handler, which then calls
            // activateOOBE.
            mMsgHandler.sendEmptyMessage(MSG_REQUEST_BIND_OK);
        }
    }

    /**
     * Reports the plain paired outcome once and disconnects the key client first.
     */
    private void onSpareKeyUpdated() {
        DebugLog.logDebug(TAG, "onSpareKeyUpdated()");

        if (mbListenerCalled) {
            DebugLog.logWarn(TAG, "onSpareKeyUpdated: DevicePairListener is already callback, return to avoid switch to fail fragment twice");
            return;
        }

        mbListenerCalled = true;
        mKeyClient.disconnect();

        if(mOnDevicePairListener != null) {
            mOnDevicePairListener.onDevicePaired();

        } else {
            DebugLog.logWarn(TAG, "onSpareKeyUpdated: mOnDevicePairListener is null");
        }
    }

    /**
     * Opens a fixed web address with ACTION_VIEW in whatever app handles it. Like the buttons, it
     * clears the outcome flag.
     */
    private void onVideoLinkClick() {
        DebugLog.logDebug(TAG, "onVideoLinkClick()");

        resetFlagAfterButtonClick();

        Activity activity = getActivity();

        if (activity == null
            || activity.isFinishing()) {
            DebugLog.logWarn(TAG, "onVideoLinkClick: activity should not be null or finishing");
            return;
        }

        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/watch?v=azz-dM7NiKY&feature=youtu.be"));
        activity.startActivity(i);
    }

    /**
     * Every button handler calls this, so a new user action can report a fresh outcome.
     */
    private void resetFlagAfterButtonClick() {
        DebugLog.logDebug(TAG, "resetFlagAfterButtonClick()");

        mbListenerCalled = false;
    }

    /**
     * Records a progress stage and runs its side effects. START stops the VoIP service except in
     * restore mode. BLOCK_UI_FOR_RESET posts MSG_OOBE_DONE and skips the redraw. ALMOST_DONE stops
     * scanning. The redraw is posted rather than called, because setMode is reached from SDK and
     * cloud callbacks and views must be touched on the main looper.
     */
    private void setMode(int mode) {
        DebugLog.logDebugFormat(TAG, "setMode(): mode = %d", mode);
        mState = mode;

        boolean bNeedUpdateUI = true;

        switch (mState) {
            case MODE_REGENERATE_ACCOUNT_KEY_START:

                if (mMode != MODE_RESTORE_ACCOUNT_KEY) {
                    DebugLog.logWarn(TAG, "setMode: Stop Voip Service");
                    CasperAgentManager.getInstance().stopVoipService(getActivity());
                }
                break;
            case MODE_REGENERATE_ACCOUNT_KEY_BLOCK_UI_FOR_RESET:
                mMsgHandler.sendEmptyMessage(MSG_OOBE_DONE);
                bNeedUpdateUI = false;
                break;
            // Scanning stops because the user now chooses between regenerating the key and
            // exiting.
            case MODE_REGENERATE_ACCOUNT_KEY_ALMOST_DONE:
                stopDiscovery();
                break;
            default:
                break;
        }

        DebugLog.logDebugFormat(TAG, "setMode: bNeedUpdateUI = %b", bNeedUpdateUI);

        if (bNeedUpdateUI) {
            mMsgHandler.sendEmptyMessage(MSG_UI_UPDATE);
        }
    }

    /**
     * Toggles the tapped row. Tapping the row that is already selected clears the name, address
     * and proxy, and tapping another row selects it. Key-server proxies are matched by URL and
     * other types by BLE address. For example, tapping a card with address "aa" sets the selection
     * to "aa", and tapping it again sets it back to "", which disables OK.
     */
    private void setSelectedItem(int position) {
        DebugLog.logDebugFormat(TAG, "setSelectedItem(): position = %d", position);

        int deviceCount = mDevicesAdapter.getCount();

        // Positions outside the adapter's range are only logged.
        if (position >= 0
            && position < deviceCount) {
            KeyProxy keyProxy = mDevicesAdapter.getItem(position);

            if (keyProxy == null) {
                DebugLog.logError(TAG, "setSelectedItem: proxy should not be null");
                return;
            }

            if (keyProxy.getType() == KeyProxy.KeyProxyType.KEY_SERVER) {
                KeyServerKeyProxy keyServerKeyProxy = (KeyServerKeyProxy) keyProxy;

                if (mGotSelectedAddress.equals(keyServerKeyProxy.getKeyServerUrl())) {
                    mGotSelectedAddress = "";
                    mGotSelectedDeviceName = "";
                    mSelectedKeyProxy = null;
                } else {
                    mGotSelectedAddress = keyServerKeyProxy.getKeyServerUrl();
                    mGotSelectedDeviceName = keyProxy.getName();
                    mSelectedKeyProxy = keyServerKeyProxy;
                }
            } else if (keyProxy.getType() == KeyProxy.KeyProxyType.R2_KEY) {
                R2KeyProxy r2KeyProxy = (R2KeyProxy) keyProxy;

                if (mGotSelectedAddress.equals(r2KeyProxy.getBleAddress())) {
                    mGotSelectedAddress = "";
                    mGotSelectedDeviceName = "";
                    mSelectedKeyProxy = null;
                } else {
                    mGotSelectedAddress = r2KeyProxy.getBleAddress();
                    mGotSelectedDeviceName = keyProxy.getName();
                    mSelectedKeyProxy = r2KeyProxy;
                }
            } else {
                // Proxy types other than key server and R2_KEY are handled as R2KeyProxy too,
                // which covers the spare-key type scanned in spare and restore modes.
                R2KeyProxy r2KeyProxy = (R2KeyProxy) keyProxy;

                if (mGotSelectedAddress.equals(r2KeyProxy.getBleAddress())) {
                    mGotSelectedAddress = "";
                    mGotSelectedDeviceName = "";
                    mSelectedKeyProxy = null;
                } else {
                    mGotSelectedAddress = r2KeyProxy.getBleAddress();
                    mGotSelectedDeviceName = keyProxy.getName();
                    mSelectedKeyProxy = r2KeyProxy;
                }
            }

            DebugLog.logDebugFormatIfEnabled(TAG, "setSelectedItem: bt device name = %s, address = %s", mGotSelectedDeviceName, mGotSelectedAddress);

            mDevicesAdapter.notifyDataSetChanged();
            updateUI();

        } else {
            DebugLog.logErrorFormat(TAG, "setSelectedItem: position is invalid. count = %d", deviceCount);
        }
    }
    /**
     * Called at every scan start. The first time, when a register-failure reason was passed in, it
     * builds the key-server error text from the constant reason and, if it differs, the UI reason.
     * That text is logged when there is no cloud info or the role is admin. Every call then
     * fetches the account's paired cards and shows the manager's summary of them as a toast.
     */
    private void showToastBeforeStartDiscovery() {
        DebugLog.logDebug(TAG, "showToastBeforeStartDiscovery()");

        if (mShowToastBeforeStartDiscovery) {
            mShowToastBeforeStartDiscovery = false;

            if (mFailReasonInfoWhenRegisterServer != null) {
                String registerKeySeverErrorString = getString(R.string.oobe_keyserver_error_msg_title)
                    + " (" + mFailReasonInfoWhenRegisterServer.getConstantsFailReason() + ")";

                // The UI reason is appended only when it differs from the constant reason, so the
                // same value is never shown twice.
                if (mFailReasonInfoWhenRegisterServer.getConstantsFailReason() != mFailReasonInfoWhenRegisterServer.getUIFailReason()) {
                    registerKeySeverErrorString += " (" + mFailReasonInfoWhenRegisterServer.getUIFailReason() + ")\n\n";
                }

                RubyCloudInfo rubyRegisterInfoInfo = RubyCloudManager.getInstance().getRubyCloudInfo();
                if (rubyRegisterInfoInfo == null
                    || rubyRegisterInfoInfo.isAdminRole()) {
                    DebugLog.logErrorFormat(TAG, "showToastBeforeStartDiscovery: admin does not show toast message, registerKeySeverErrorString = %s", registerKeySeverErrorString);
                }

            } else {
                DebugLog.logWarn(TAG, "showToastBeforeStartDiscovery: FailReasonInfoWhenRegisterKeySever should not be null");
            }
        }

        // Without cloud info there is no email to query, so the paired-card fetch is skipped.
        RubyCloudInfo rubyCloudInfo = RubyCloudManager.getInstance(getContext()).getRubyCloudInfo();

        if(rubyCloudInfo == null) {
            DebugLog.logError(TAG, "RubyCloudInfo should not be null");
            return;
        }

        RubyCloudApi.getInstance().getMyPairedCards(rubyCloudInfo.getEmail(), new DefaultCallback<MyCardPairResponse>() {
            @Override
            public void onSucceeded(MyCardPairResponse res) {
                DebugLog.logDebug(TAG, "getMyPairedCards: onSucceeded()");

                // A missing response or card list leaves the saved list untouched.
                if (res == null || res.cards == null) {
                    return;
                }

                DebugLog.logDebugIfEnabled(TAG, "getMyPairedCards: res = " + new Gson().toJson(res));
                KeyDeviceItem[] localPairedKeyDeviceList = KeyDeviceManager.getInstance().getPairedKeyDeviceList();
                ArrayList<String> localPairedKeyCardNameList = new ArrayList<>();

                if (localPairedKeyDeviceList != null) {

                    for (KeyDeviceItem pairedKeyDeviceItem : localPairedKeyDeviceList) {
                        localPairedKeyCardNameList.add(pairedKeyDeviceItem.name);
                    }
                }
                MyCardPairResponse.Card[] remoteCardList = res.cards;
                // The server's list replaces the saved paired-card list. The toast text is then
                // derived from it through KeyDeviceManager.
                SharedPrefManager.getInstance().updateMyPairedCardList(remoteCardList);
                String getMyPairedCardString = KeyDeviceManager.getInstance().getMyPairedCardString();

                if (!TextUtils.isEmpty(getMyPairedCardString)) {
                    showToast(getMyPairedCardString);
                }
            }

            @Override
            public void onFailed(RestfulError restfulError) {
                DebugLog.logError(TAG, "getMyPairedCards: onFailed()");

                // Failures are only logged, and only when the error carries a message.
                if (restfulError == null) {
                    return;
                }

                String errorMessage = restfulError.getMessage();

                if (TextUtils.isEmpty(errorMessage)) {
                    return;
                }

                DebugLog.logError(TAG, "getMyPairedCards: onFailed, errorMessage = " + errorMessage);
            }
        });

    }

    /**
     * Restarts scanning from a clean slate. It stops any running scan, empties the list, clears
     * the selection and confirm flag, and redraws. It then starts discovery for the proxy type
     * that matches the mode. Found devices are filtered by name prefix and mode before being added
     * on the UI thread.
     */
    private void startDiscovery() {
        DebugLog.logDebug(TAG, "startDiscovery()");

        // Only this fragment's own flag is checked, so a scan started elsewhere is not stopped
        // here.
        if (mbDiscovering) {
            DebugLog.logWarn(TAG, "startDiscovery: stop the previous scanning");
            stopDiscovery();
        }

        mDevicesAdapter.clearDevices();
        mDevicesAdapter.notifyDataSetChanged();

        mGotSelectedAddress = "";
        mGotSelectedDeviceName = "";
        mSelectedKeyProxy = null;
        // Clearing the confirm flag brings back the scan and OK buttons. This is how a failed
        // attempt returns to the list on the next scan.
        mbConfirmButtonClicked = false;
        mbDiscovering = false;
        updateUI();

        KeyProxy.KeyProxyType keyProxyType;

        // Spare and restore modes look for the spare-key proxy type, and OOBE mode for the R2_KEY
        // type.
        if (mMode == MODE_SPARE_KEY
            || mMode == MODE_RESTORE_ACCOUNT_KEY) {
            keyProxyType = KeyProxy.KeyProxyType.R2_SPARE_KEY;

        } else {
            keyProxyType = KeyProxy.KeyProxyType.R2_KEY;
        }

        showToastBeforeStartDiscovery();

        // Start and finish callbacks only flip mbDiscovering and post a redraw. Found proxies are
        // filtered and added through runOnUiThread.
        KeyProxyManager.getInstance().startDiscovery(keyProxyType, new KeyProxy.DiscoveryCallback() {
            @Override
            public void onDiscoverFinished() {
                DebugLog.logDebug(TAG, "startDiscovery: onDiscoverFinished()");

                mbDiscovering = false;
                mMsgHandler.sendEmptyMessage(MSG_UI_UPDATE);
            }

            @Override
            public void onDiscoverStart() {
                DebugLog.logDebug(TAG, "startDiscovery: onDiscoverStart()");

                mbDiscovering = true;
                mMsgHandler.sendEmptyMessage(MSG_UI_UPDATE);
            }

            @Override
            public void onDiscovered(final KeyProxy proxy) {
                DebugLog.logDebug(TAG, "startDiscovery: onDiscovered()");
                // Results that arrive after the activity has gone, or that carry a null proxy, are
                // dropped.
                final Activity activity = getActivity();

                if (activity == null
                    || activity.isFinishing()) {
                    DebugLog.logWarn(TAG, "startDiscovery: onDiscovered, activity is null or finishing, return");
                    return;
                }

                if (proxy == null) {
                    DebugLog.logWarn(TAG, "startDiscovery: onDiscovered, proxy should not be null");
                    return;
                }

                final String proxyName = proxy.getName();

                if (!TextUtils.isEmpty(proxyName)) {

                    // Only names starting with "IX" in any letter case are listed. For example,
                    // "ix card 2" becomes "IX CARD 2" and passes, while "Card IX" does not.
                    if (proxyName.toUpperCase().startsWith("IX")) {

                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                // The activity can finish between posting and running, so this is
                                // checked again on the UI thread.
                                if (activity.isFinishing()) {
                                    DebugLog.logWarn(TAG, "startDiscovery: onDiscovered, run, activity is finishing, return");
                                    return;
                                }
                                DebugLog.logDebugFormatIfEnabled(TAG, "startDiscovery: onDiscovered: device name = %s", proxyName);

                                // The local paired-list lookup by name decides whether restore and
                                // spare modes list this device.
                                KeyDeviceItem pairedKeyDeviceItem = KeyDeviceManager.getInstance().getPairedKeyDeviceByName(proxyName);

                                // OOBE lists every device that passes the name check. Restore
                                // lists only paired devices that are not yet verified. Spare lists
                                // any device except those that are paired and already verified.
                                switch (mMode) {
                                    case MODE_OOBE:
                                        mDevicesAdapter.addDevice(proxy);
                                        sortDevices();
                                        break;
                                    // A device not in the paired list cannot be restored, and a
                                    // verified one needs no restore.
                                    case MODE_RESTORE_ACCOUNT_KEY:

                                        if (pairedKeyDeviceItem == null) {
                                            DebugLog.logDebugFormatIfEnabled(TAG, "startDiscovery: onDiscovered: RESTORE_ACCOUNT_KEY: this device %s is not in paired device list", proxyName);
                                            return;
                                        }

                                        if (pairedKeyDeviceItem.bR2KeyVerified) {
                                            DebugLog.logDebugFormatIfEnabled(TAG, "startDiscovery: onDiscovered: RESTORE_ACCOUNT_KEY: this device %s already in verified key device list", proxyName);
                                            return;
                                        }

                                        mDevicesAdapter.addDevice(proxy);
                                        sortDevices();
                                        break;
                                    case MODE_SPARE_KEY:

                                        if (pairedKeyDeviceItem != null
                                            && pairedKeyDeviceItem.bR2KeyVerified) {
                                            DebugLog.logDebugFormatIfEnabled(TAG, "startDiscovery: onDiscovered: SPARE_KEY: this device %s already in verified key device list", proxyName);
                                            return;
                                        }

                                        mDevicesAdapter.addDevice(proxy);
                                        sortDevices();
                                        break;
                                    default:
                                        break;
                                }

                            }
                        });
                    }
                }
            }
        });

        // Redraws once more after discovery has been requested. The start callback triggers
        // another redraw when scanning actually begins.
        updateUI();
    }

    private void stopDiscovery() {
        DebugLog.logDebug(TAG, "stopDiscovery()");
        // The stop request always names the R2_KEY proxy type, whatever the current mode is.
        KeyProxyManager.getInstance().stopDiscovery(KeyProxy.KeyProxyType.R2_KEY);
    }

    /**
     * Sorts the live adapter list in place by name. String.compareTo is case-sensitive, so
     * uppercase letters sort before lowercase ones. Every stored proxy passed the non-empty name
     * check when it was added.
     */
    private void sortDevices() {
        Collections.sort(mDevicesAdapter.getDevices(), new Comparator<KeyProxy>() {
            @Override
            public int compare(KeyProxy o1, KeyProxy o2) {
                return o1.getName().compareTo(o2.getName());
            }
        });
        mDevicesAdapter.notifyDataSetChanged();
    }

    /**
     * Draws the screen in layers: first the stage (spinner or regenerate buttons), then the title
     * for the mode, then the scan and OK buttons, and finally the confirm-flag block. That block
     * runs last, so its visibility choices override the stage block. For example, in BLOCK_UI with
     * confirm not tapped, the scan and OK buttons end up visible and the spinner hidden.
     */
    private void updateUI() {
        DebugLog.logDebugFormat(TAG, "updateUI(): mode = %d", mMode);

        // BLOCK_UI falls through to BLOCK_UI_FOR_RESTORE, so both stages hide all buttons and show
        // the spinner.
        switch (mState) {
            case MODE_REGENERATE_ACCOUNT_KEY_BLOCK_UI:

                // do not break;
            case MODE_REGENERATE_ACCOUNT_KEY_BLOCK_UI_FOR_RESTORE:
                mBtnLinearLayout.setVisibility(View.GONE);
                mScanButton.setVisibility(View.GONE);
                mOKButton.setVisibility(View.GONE);
                mProgressBar.setVisibility(View.VISIBLE);
                break;
            case MODE_REGENERATE_ACCOUNT_KEY_ALMOST_DONE:
                mProgressBar.setVisibility(View.GONE);
                mBtnLinearLayout.setVisibility(View.VISIBLE);
                mHintTextView.setText(this.getString(R.string.oobe_email_regenerate_protected_key_description));
                mScanButton.setVisibility(View.GONE);
                mOKButton.setVisibility(View.GONE);
                break;
            default:
                break;
        }

        int titleStringId = R.string.device_scanned_title;
        String text = "";
        // Spare mode falls through to OOBE, so both show the generic scanning or scanned title.
        switch (mMode) {
            case MODE_SPARE_KEY:
                // do not break;
            case MODE_OOBE:
                text = mbDiscovering ? this.getString(R.string.device_scanning_title) : this.getString(titleStringId);

                mTitleTextView.setText(text);
                break;
            case MODE_RESTORE_ACCOUNT_KEY:

                // Restore mode names the card being restored in its title when one was passed in,
                // and otherwise uses the generic titles.
                if (mRestoreKeyDeviceItem != null) {

                    if (mbDiscovering) {
                        text = this.getString(R.string.oobe_restore_device_scanning_title, mRestoreKeyDeviceItem.name);

                    } else {
                        text = this.getString(R.string.oobe_restore_device_scanned_title, mRestoreKeyDeviceItem.name);
                    }
                } else {
                    text = mbDiscovering ? this.getString(R.string.device_scanning_title) : this.getString(titleStringId);
                }
                mTitleTextView.setText(text);
                break;
            default:
                break;
        }

        // Scan button
        if (mbDiscovering) {
            // While scanning, refresh is disabled. Its label reads "searching" unless confirm was
            // tapped, in which case the button is hidden below anyway.
            mScanButton.setEnabled(false);

            if (mbConfirmButtonClicked) {
                text = this.getString(R.string.refresh_devices);
            } else {
                text = this.getString(R.string.key_searching);
            }
        } else {
            mScanButton.setEnabled(true);
            text = this.getString(R.string.refresh_devices);
        }

        mScanButton.setText(text);

        // OK is enabled only while a device is selected.
        boolean bEnable = !TextUtils.isEmpty(mGotSelectedAddress);

        // OK button
        mOKButton.setEnabled(bEnable);

        if (mbConfirmButtonClicked) {
            mScanButton.setVisibility(View.GONE);
            mOKButton.setVisibility(View.GONE);
            mHintTextView.setVisibility(View.VISIBLE);
            mVideoLinkTextView.setVisibility(View.GONE);

            // A one-line hint is centred both ways. A longer hint keeps its layout gravity.
            if (mHintTextView.getLineCount() == 1) {
                mHintTextView.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
            }

            // In the ALMOST_DONE stage the spinner stays hidden even after confirm, because the
            // regenerate buttons are showing.
            if (mState == MODE_REGENERATE_ACCOUNT_KEY_ALMOST_DONE) {
                mProgressBar.setVisibility(View.GONE);

            } else {
                mProgressBar.setVisibility(View.VISIBLE);
            }

        } else {
            mScanButton.setVisibility(View.VISIBLE);
            mOKButton.setVisibility(View.VISIBLE);
            mHintTextView.setVisibility(View.GONE);
            mVideoLinkTextView.setVisibility(View.VISIBLE);
            mProgressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Writes page 1 info to a V5 card as the last step after page 2. Success and failure both set
     * the final stage, so the flow always continues to the outcome.
     */
    private void updateV5Page1Info(KeyDeviceItem activatedKeyDeviceItem) {
        DebugLog.logDebug(TAG, "updateV5Page1Info()");

        if (!activatedKeyDeviceItem.isV5Key()) {
            DebugLog.logDebug(TAG, "updateV5Page1Info: activatedKeyDeviceItem should be V5 card");
            return;
        }

        ValleTroHelper.getInstance().updatePage1Info(new ValleTroHelper.PageUpdateCallback() {
            @Override
            public void onFinished() {
                DebugLog.logDebug(TAG, "updateV5Page1Info: update page 1 info finished");
                setMode(MODE_REGENERATE_ACCOUNT_KEY_BLOCK_UI_FOR_RESET);
            }

            @Override
            public void onFail(int status) {
                DebugLog.logErrorFormat(TAG, "updateV5Page1Info: update page 1 info fail, currentState = %d", status);
                setMode(MODE_REGENERATE_ACCOUNT_KEY_BLOCK_UI_FOR_RESET);
            }
        });

    }

    /**
     * Writes page 2 info for the activated card. Either result moves on to page 1. A non-V5 card
     * returns here with no stage change.
     */
    private void updateV5Page2Info(final KeyDeviceItem activatedKeyDeviceItem) {
        DebugLog.logDebug(TAG, "updateV5Page2Info()");

        if (!activatedKeyDeviceItem.isV5Key()) {
            DebugLog.logDebug(TAG, "updateV5Page2Info: activatedKeyDeviceItem should be V5 card");
            return;
        }

        ValleTroHelper.getInstance().updatePage2Info(activatedKeyDeviceItem, new ValleTroHelper.PageUpdateCallback() {
            @Override
            public void onFinished() {
                DebugLog.logDebug(TAG, "updateV5Page2Info: updatePage2Info.onFinished");
                updateV5Page1Info(activatedKeyDeviceItem);
            }

            @Override
            public void onFail(int status) {
                DebugLog.logError(TAG, "updateV5Page2Info:, updatePage2Info.onFail: currentState = " + status);
                updateV5Page1Info(activatedKeyDeviceItem);
            }
        });

    }

    /**
     * Backs the device list with a raw ArrayList of KeyProxy. It rejects duplicates by equals and
     * exposes the live list so sortDevices can reorder it in place. Callers must call
     * notifyDataSetChanged after changing the list.
     */
    private class ProxyAdapter extends BaseAdapter {
        private ArrayList devices;

        public ProxyAdapter() {
            super();
            devices = new ArrayList();
        }

        public void addDevice(KeyProxy device) {

            // Duplicate detection uses KeyProxy.equals, so one proxy reported twice by discovery
            // appears only once.
            if(!devices.contains(device)) {
                devices.add(device);

            } else {
                DebugLog.logWarn(TAG, "ProxyAdapter: addDevice, proxy is already added");
            }
        }

        public void clearDevices() {
            devices.clear();
        }

        @Override
        public KeyProxy getItem(int i) { return ((KeyProxy) devices.get(i)); }

        /**
         * Returns the adapter's own list, not a copy, so sorting it changes what the list shows.
         */
        public ArrayList getDevices() {
            return this.devices;
        }

        @Override
        public int getCount() {
            return devices.size();
        }

        /**
         * Item ids are just positions, so they change when the list is sorted.
         */
        @Override
        public long getItemId(int i) {
            return i;
        }

        /**
         * Reuses row views with a ViewHolder. It shows the check icon on the row whose BLE address
         * equals the selection and shortens two-word names to the second word.
         */
        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {

            if (view == null) {
                view = View.inflate(getActivity(), R.layout.device_list_item, null);
                ViewHolder viewHolder = new ViewHolder();
                viewHolder.icon = (ImageView) view.findViewById(R.id.icon);
                viewHolder.nameView = (TextView) view.findViewById(R.id.name);
                view.setTag(viewHolder);
            }

            ViewHolder holder = (ViewHolder) view.getTag();

            if (holder != null) {
                String text = "";
                KeyProxy item = this.getItem(i);
                if (item != null) {
                    text = item.getName();
                    // Every listed item is cast to R2KeyProxy to read its BLE address for the
                    // selection check.
                    R2KeyProxy r2KeyProxy = (R2KeyProxy) item;

                    if (mGotSelectedAddress.equals(r2KeyProxy.getBleAddress())) {
                        holder.icon.setVisibility(View.VISIBLE);

                    } else {
                        holder.icon.setVisibility(View.INVISIBLE);
                    }
                } else {
                    holder.icon.setVisibility(View.INVISIBLE);
                }

                // A null or empty name shows as "Unknown Device".
                if (text == null || text.equals("")) {
                    text = "Unknown Device";
                }

                StringTokenizer st = new StringTokenizer(text, " ");

                // Only names of exactly two space-separated words are shortened. For example, "IX
                // 1234" shows "1234", while "IX card 12" has three tokens and is shown in full.
                if (st.countTokens() == 2) {
                    st.nextToken();
                    holder.nameView.setText(st.nextToken());

                } else {
                    holder.nameView.setText(text);
                }
            }

            return view;
        }

        // View lookup cache
        private class ViewHolder {
            TextView nameView;
            ImageView icon;
        }
    }

    /**
     * Handles the result of one connect attempt. Each callback unregisters itself first, so an
     * attempt yields a single outcome. Connect failures and disconnects become MSG_LOGIN_FAIL
     * after 500 ms. A connection requests bind info, and a successful bind moves on to
     * onRequestBindOK.
     */
    private KeyClient.ConnectCallback mConnectCallback = new KeyClient.ConnectCallback() {
        @Override
        public void onConnectFail(final int error) {
            DebugLog.logError(TAG, "KeyClient.ConnectCallback: onConnectFail, reason="+error);
            mKeyClient.unregisterConnectCallback(mConnectCallback);
            mMsgHandler.removeMessages(MSG_LOGIN_FAIL);
            // Any pending failure is replaced, so only the latest error code is reported.
            mMsgHandler.sendMessageDelayed(mMsgHandler.obtainMessage(MSG_LOGIN_FAIL, error, 0), 500);
        }

        @Override
        public void onConnected() {
            DebugLog.logDebug(TAG, "KeyClient.ConnectCallback: onConnected()");
            mKeyClient.unregisterConnectCallback(mConnectCallback);

            // Bind info is the first exchange with the connected device, and pairing starts only
            // after it succeeds.
            mKeyClient.requestBindInfo(new KeyClient.RequestBindInfoCallback() {
                @Override
                public void onBindFail(final int error) {
                    DebugLog.logErrorFormat(TAG, "KeyClient.ConnectCallback.onConnected, requestBindInfo.onBindFail(), reason = %d", error);
                    // The confirm flag is cleared and a redraw posted, so the list becomes usable
                    // while the failure is reported.
                    mbConfirmButtonClicked = false;
                    mMsgHandler.sendEmptyMessage(MSG_UI_UPDATE);
                    mMsgHandler.removeMessages(MSG_LOGIN_FAIL);
                    mMsgHandler.sendMessageDelayed(mMsgHandler.obtainMessage(MSG_LOGIN_FAIL, error, 0), 500);
                }

                @Override
                public void onRequestSuccess(Bundle data) {
                    DebugLog.logDebug(TAG, "KeyClient.ConnectCallback.onConnected, requestBindInfo.onRequestSuccess()");
                    // The SE state value is only logged. onRequestBindOK runs for any state,
                    // including a missing one.
                    String seState = data.getString("BIND_DATA_SE_STATE", null);

                    if ("0000".equals(seState)) {
                        DebugLog.logDebug(TAG, "SE is in INIT state");

                    } else if ("0200".equals(seState)) {
                        DebugLog.logDebug(TAG, "SE is in NORMAL state");
                    }
                    onRequestBindOK();
                }
            });
        }

        @Override
        public void onDisconnected() {
            // A disconnect during the attempt fails it with arg1 0, using the same delayed,
            // de-duplicated message as a connect failure.
            DebugLog.logWarn(TAG, "KeyClient.ConnectCallback: onDisconnected()");
            mKeyClient.unregisterConnectCallback(mConnectCallback);
            mMsgHandler.removeMessages(MSG_LOGIN_FAIL);
            mMsgHandler.sendEmptyMessageDelayed(MSG_LOGIN_FAIL, 500);
        }
    };

    /**
     * Delivers posted codes to the fragment on the main looper. It holds only a weak reference, so
     * queued messages do not keep the fragment alive.
     */
    private static class MsgHandler extends Handler {
        private WeakReference activityRef;

        MsgHandler(DevicePairFragment DevicePairFragment) {
            activityRef = new WeakReference(DevicePairFragment);
        }

        @Override
        public void handleMessage(Message msg) {
            // A collected fragment or a null message ends handling at once.
            DevicePairFragment activity = (DevicePairFragment)activityRef.get();

            if (activity == null
                || msg == null) {
                DebugLog.logWarn(TAG, "MsgHandler: fragment or msg is null");
                return;
            }

            // Messages are also dropped when isActivityUnavailable reports true, so no view update
            // or outcome runs without a usable activity.
            if (activity.isActivityUnavailable()) {
                DebugLog.logWarnFormat(TAG, "MsgHandler: activity is null or activity is finishing, msg = %d", msg.what);
                return;
            }

            DebugLog.logDebugFormat(TAG, "MsgHandler: msg = %d", msg.what);

            // Each code maps to exactly one fragment method. The arg1 of the failure codes carries
            // the error code to report.
            switch (msg.what) {
                case MSG_UI_UPDATE:
                    activity.updateUI();
                    break;
                case MSG_OOBE_DONE:
                    activity.onOOBEDone();
                    break;
                case MSG_CONFIRM_COMPLETED:
                    activity.onConfirmCompleted();
                    break;
                case MSG_REQUEST_BIND_OK:
                    activity.onLoginResponse();
                    break;
                case MSG_LOGIN_FAIL:
                    activity.onLoginFail(msg.arg1);
                    break;
                case MSG_LOGIN_ERROR_CODE:
                    activity.onR2KeyError(msg.arg1);
                    break;
                case MSG_RESTORE_SUCCESS:
                    activity.onAccountKeyRestoreSuccess();
                    break;
                case MSG_RESTORE_FAIL:
                    activity.onAccountKeyRestoreFail(msg.arg1);
                    break;
                case MSG_RESET_SUCCESS:
                    activity.onAccountKeyResetSuccess();
                    break;
                case MSG_RESET_FAIL:
                    activity.onAccountKeyResetFail(msg.arg1);
                    break;
                case MSG_AFTER_RESET_RESTORE:
                    activity.onAccountKeyActivated();
                    break;
                default:
                    break;
            }
        }
    }


    //******** member method group ********//
}
