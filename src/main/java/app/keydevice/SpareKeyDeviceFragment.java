/*
 * Lists nearby IX-named key devices found by KeyProxyManager discovery and lets the user select
 * one. In normal mode the selection is paired as the activated account key; in spare and restore
 * modes it is paired as a spare key. Confirm posts a delayed message that checks the device's pair
 * status with RubyCloudApi, connects the KeyClient and requests bind info. Normal mode then goes
 * through activateOOBE, which re-attaches an existing account key or runs a fresh OOBE and
 * registers it. Spare modes pair the proxy and add it to the server key list through
 * BindPairCallback. Library and cloud callbacks post messages to MessageHandler, and each route
 * ends in a DevicePairListener call on the host.
 */
package app.keydevice;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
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

import bramevio.trueme.cloud.ruby.Callback;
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
import bramevio.trueme.ui.widget.BaseFragment;
import bramevio.trueme.ui.widget.MessageDialogFragment;

import app.util.DebugLog;
import app.util.FabricEvents;
import app.util.GsonDeserializer;
import app.util.WalletUtils;
import app.keyclient.HostKeyCryptoProviderImpl;
import app.keyclient.KeyClientBindingHelper;
import valletro.ValleTroHelper;
import app.listener.DevicePairListener;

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

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.StringTokenizer;

import keyproxy.KeyProxy;

/**
 * This fragment handles the device scanning list and lets the user pick a KeyDevice to pair.
 *
 * <p>NORMAL mode :
 * user selects a KeyDevice that becomes the activated key and is registered to Ruby server.
 *
 * <p>SPARE_KEY mode :
 * user selects a KeyDevice to register to Ruby server as a spare key.
 *
 * <p>RESTORE_ACCOUNT_KEY mode :
 * only paired KeyDevices that are not verified yet are listed.
 */
public class SpareKeyDeviceFragment extends BaseFragment implements AdapterView.OnItemClickListener,
                                                                   MessageDialogFragment.DialogListener,
                                                                   View.OnClickListener {
    static final String TAG = DebugLog.getTagPrefix() + "SpareKeyDeviceFragment";

    /**
     * Fixed in onCreate from the arguments: restore mode when extra_restore_account_key parses to
     * a KeyDeviceItem, spare mode when extra_key_client_type is type_spare_key, and normal mode
     * otherwise.
     */
    private static final int MODE_NORMAL = 0;
    private static final int MODE_SPARE_KEY = 1;
    private static final int MODE_RESTORE_ACCOUNT_KEY = 2;

    /*
     * Page State, for current UI
     */
    private static final int PAGE_STATE_UNKNOWN = 6;
    /**
     * Page states kept in pageState by setMode. updateUI hides the scan buttons for the regenerate
     * and account states, and in the activated state each updateUI call posts MSG_OOBE_DONE.
     */
    private static final int PAGE_STATE_REGENERATE_KEY = 7;
    private static final int PAGE_STATE_ACCOUNT_ALREADY_EXIST = 8;
    private static final int PAGE_STATE_ACCOUNT_NOT_EXIST = 9;
    private static final int PAGE_STATE_ACCOUNT_KEY_ACTIVATED = 10;

    /**
     * Codes handled by MessageHandler. The fail codes carry an error code in arg1, which reaches
     * the host through notifyExitResult or onR2KeyError, or selects a branch in the restore and
     * reset fail handlers.
     */
    private static final int MSG_OOBE_DONE = 0;
    private static final int MSG_CONFIRM_COMPLETED = 1;
    private static final int MSG_PUBLIC_KEY_RESPONSE = 2;
    private static final int MSG_CONNECTION_FAIL = 3;
    private static final int MSG_UPDATE_UI = 4;
    private static final int MSG_R2_KEY_ERROR = 21;
    private static final int MSG_ACCOUNT_KEY_RESTORE_SUCCESS = 31;
    private static final int MSG_ACCOUNT_KEY_RESTORE_FAIL = 32;
    private static final int MSG_ACCOUNT_KEY_RESET_SUCCESS = 33;
    private static final int MSG_ACCOUNT_KEY_RESET_FAIL = 34;
    private static final int MSG_ACCOUNT_KEY_ACTIVATED = 35;

    /**
     * Passed to the host's onDevicePairFailed when the user taps the exit button.
     */
    private static final int RESULT_USER_EXIT = 5;
    private static final int ERROR_NO_KEY_DEVICE = 5;
    /**
     * Failure codes sent with MSG_R2_KEY_ERROR when onAccountKeyExist can't prepare the public
     * keys or the service credential.
     */
    private static final int ERROR_SE_PUBLIC_KEY = 100;
    private static final int ERROR_SERVICE_CREDENTIAL = 101;

    /**
     * Index passed to KeyClientManager.getKeyClientInstance to get the client used in spare and
     * restore modes; onRequestBindOK checks the connection state of that same instance.
     */
    private static final int KEY_CLIENT_TYPE_SPARE_KEY = 2;

    /**
     * Tag given to both pair-status dialogs; onClickConfirmButton matches it to dismiss the dialog
     * and rescan.
     */
    private static final String FRAGMENT_TAG_MY_CARD_PAIR_STATUS = "TAG_MY_CARD_PAIR_STATUS";

    /**
     * One of the MODE_ constants and set only in onCreate; it is separate from pageState, which
     * setMode changes despite its name.
     */
    private int mode = MODE_NORMAL;
    private int pageState = PAGE_STATE_UNKNOWN;

    /**
     * Holds the discovered proxies. It is created in onCreate, before onCreateView binds it to the
     * list.
     */
    private DeviceListAdapter deviceAdapter;
    /**
     * Spare key client in spare and restore modes and the default client otherwise. It is chosen
     * once in onCreate and used for the connect on confirm and for discovery callback cleanup.
     */
    private KeyClient keyClient;
    private TextView titleView;
    private TextView hintView;
    private Button refreshButton;
    private Button confirmButton;
    private Button regenerateButton;
    private Button exitButton;
    private ProgressBar progressBar;
    private TextView videoLinkView;
    private LinearLayout resetContainer;

    /**
     * Proxy chosen in the list, or null when nothing is selected; setSelectedItem and
     * startDiscovery change it together with selectedAddress and selectedName.
     */
    private KeyProxy selectedProxy;
    /**
     * session state
     */
    String selectedAddress = "";
    private String selectedName = "";
    /**
     * Set by the discovery start and finish callbacks and read by updateUI for the title and the
     * refresh button.
     */
    private boolean scanning = false;
    /**
     * True from the confirm tap until a used-key result, a bind failure or a new scan. While true,
     * list taps are ignored and updateUI hides the scan buttons and shows progress.
     */
    private boolean confirmPending = false;
    /**
     * Receives every outcome. Each notify method checks it for null, so results are dropped if no
     * host has set it.
     */
    private DevicePairListener hostListener;

    /**
     * Email taken from extra_email_account. onAccountKeyExist and onAccountKeyNotExist stop early
     * when it is empty, and otherwise set it as the KeyProxyManager account.
     */
    private String signUpEmail = "";
    /**
     * Created in onCreate. Posting to it moves work from library and network callbacks onto the
     * thread that ran onCreate.
     */
    MessageHandler handler;

    /**
     * Completion counter for clearR2KeysFromServer. It is reset to zero at the start of each clear
     * and compared with the array length by every completion.
     */
    private int updatedItemCount = 0;

    /**
     * Uses the no-argument Handler constructor, so it is bound to the looper of the creating
     * thread, which is the main thread when built in onCreate; each fragment callback therefore
     * runs there. It keeps only a weak reference, so queued or delayed messages don't keep a
     * destroyed fragment reachable.
     */
    static class MessageHandler extends Handler {
        private WeakReference fragmentRef;

        /**
         * Constructor.
         *
         * @param fragment Associated fragment
         */
        MessageHandler(SpareKeyDeviceFragment fragment) {
            super();
            this.fragmentRef = new WeakReference(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            // Null once the fragment has been collected; the message is then dropped.
            SpareKeyDeviceFragment fragment = (SpareKeyDeviceFragment) fragmentRef.get();
            if (null == fragment || msg == null) {
                DebugLog.logWarn(TAG, "MsgHandler: fragment or msg is null");
                return;
            }

            // Messages that arrive after the host activity is gone are dropped instead of touching
            // views; this relies on isActivityUnavailable from BaseFragment.
            if (fragment.isActivityUnavailable()) {
                DebugLog.logWarnFormat(TAG, "MsgHandler: activity is null or activity is finishing, " +
                        "msg = %d", msg.what);
                return;
            }
            DebugLog.logDebugFormat(TAG, "MsgHandler: msg = %d", msg.what);

            // Codes without a case fall through to default and are ignored.
            switch (msg.what) {
                case MSG_OOBE_DONE: {
                    fragment.onOobeDone();
                    break;
                }

                case MSG_CONFIRM_COMPLETED: {
                    fragment.onConfirmCompleted();
                    break;
                }

                case MSG_PUBLIC_KEY_RESPONSE: {
                    fragment.onPublicKeyResponse();
                    break;
                }

                case MSG_CONNECTION_FAIL: {
                    // arg1 holds the error from a bind or connect failure, or 0 when the message
                    // was sent empty.
                    fragment.notifyExitResult(msg.arg1);
                    break;
                }

                case MSG_UPDATE_UI: {
                    fragment.updateUI();
                    break;
                }

                case MSG_R2_KEY_ERROR: {
                    fragment.onR2KeyError(msg.arg1);
                    break;
                }

                case MSG_ACCOUNT_KEY_RESTORE_SUCCESS: {
                    fragment.onAccountKeyRestoreSuccess();
                    break;
                }

                case MSG_ACCOUNT_KEY_RESTORE_FAIL: {
                    fragment.onAccountKeyRestoreFail(msg.arg1);
                    break;
                }

                case MSG_ACCOUNT_KEY_RESET_SUCCESS: {
                    fragment.onAccountKeyResetSuccess();
                    break;
                }

                case MSG_ACCOUNT_KEY_RESET_FAIL: {
                    fragment.onAccountKeyResetFail(msg.arg1);
                    break;
                }

                case MSG_ACCOUNT_KEY_ACTIVATED: {
                    fragment.onAccountKeyActivated();
                    break;
                }

                default:
                    break;
            }
        }
    }

    /**
     * Sets the listener that receives the results of this fragment.
     *
     * @param listener Call back for Host activity
     */
    public void setHostListener(DevicePairListener listener) {
        hostListener = listener;
    }

    /**
     * Reports a failure or the user's exit to the host, passing the given code and 0 as the second
     * argument.
     */
    private void notifyExitResult(final int result) {
        if (hostListener != null) {
            hostListener.onDevicePairFailed(result, 0);
        }
    }

    /**
     * Last step of the normal mode flow, reached when updateUI runs with
     * PAGE_STATE_ACCOUNT_KEY_ACTIVATED.
     */
    private void onOobeDone() {
        DebugLog.logDebug(TAG, "onOOBEDone()");
        if (hostListener != null) {
            hostListener.onDevicePairedAndCongratulation();
        }
    }

    /**
     * Resets pageState to unknown, which outside restore mode also stops the VoIP service, then
     * forwards the library or local error code to the host.
     */
    private void onR2KeyError(final int errorCode) {
        DebugLog.logErrorFormat(TAG, "onR2KeyError(): mode = %d, fail_reason = %d", pageState, errorCode);
        setMode(PAGE_STATE_UNKNOWN);
        if (hostListener != null) {
            hostListener.onDevicePairFailed(errorCode, 0);
        }
    }

    /**
     * Re-attaches an account key that the server already knows to the selected device. It fetches
     * the device's user and secure element public keys and finds the server entry whose tuple
     * holds the same user key. It then obtains a service credential, runs
     * KeyAttacher.performReOOBE with that entry's account tuple, stores the resulting key data and
     * registers it with the server. Success ends in MSG_ACCOUNT_KEY_RESTORE_SUCCESS; failures end
     * in MSG_R2_KEY_ERROR or MSG_ACCOUNT_KEY_RESTORE_FAIL.
     */
    private void onAccountKeyExist(final UserKeyItem[] r2KeyArray) {
        DebugLog.logDebug(TAG, "onAccountKeyExist()");
        final Activity activity = getActivity();
        if (null == activity || activity.isFinishing()) {
            DebugLog.logError(TAG, "onAccountKeyExist: activity is null or finishing");
            return;
        }

        // Without a sign-up email there is no account name for the key proxy, so nothing further
        // runs and the page stays as it is.
        if (signUpEmail.isEmpty()) {
            DebugLog.logDebug(TAG, "No SignUp Email");
            return;
        }

        // Switches to the progress state, which hides the scan buttons while the asynchronous
        // steps run.
        setMode(PAGE_STATE_ACCOUNT_ALREADY_EXIST);
        KeyDeviceManager.getInstance(getContext()).getActivatedKeyDevice();
        // Recorded by onConfirmCompleted from the user's choice; the cast below requires it to be
        // an R2KeyProxy.
        final KeyProxy selectedKeyProxy = KeyDeviceManager.getInstance().getSelectedPairKeyProxy();
        if (null == selectedKeyProxy) {
            DebugLog.logError(TAG, "onAccountKeyExist: selectedKeyProxy should not be null");
            return;
        }
        final R2KeyProxy selectedR2KeyProxy = (R2KeyProxy) selectedKeyProxy;
        selectedR2KeyProxy.registerDetachCallback();
        KeyClientBindingHelper.preparePublicKeys(selectedR2KeyProxy.getKeyClient(),
                new KeyClientBindingHelper.PublicKeyCallback() {
            @Override
            public void onKeys(final String userKeyPublicKey, final String secureElementKeyPublicKey) {

                DebugLog.logDebugFormatIfEnabled(TAG, "userKeyPublicKey = ", userKeyPublicKey);
                DebugLog.logDebugFormatIfEnabled(TAG, "seKeyPublicKey = ", secureElementKeyPublicKey);

                // A match means the device still holds the user key recorded on the server. No
                // match means the key on the device has changed, so the regenerate page is shown
                // instead of restoring.
                final UserKeyItem item = findUserKeyItem(r2KeyArray, userKeyPublicKey);
                if (null == item) {
                    DebugLog.logError(TAG, "AccountKeyExist but your user public is changed!");
                    setMode(PAGE_STATE_REGENERATE_KEY);
                    return;
                }

                KeyClientBindingHelper.prepareForServiceCredential(keyClient,
                        getActivity().getApplicationContext(), new KeyClientBindingHelper.CredentialCallback() {
                    @Override
                    public void onError() {
                        DebugLog.logError(TAG, "prepareForServiceCredential: NA. stop binding");
                        // A credential failure stops the binding and reports
                        // ERROR_SERVICE_CREDENTIAL to the host through onR2KeyError.
                        handler.sendMessage(handler.obtainMessage(MSG_R2_KEY_ERROR, ERROR_SERVICE_CREDENTIAL, 0));
                    }

                    @Override
                    public void onCredential(final ServiceCredential credential) {
                        DebugLog.logDebugIfEnabled(TAG, "service credential = "
                                + (credential.credential == null ? "null" : "<hidden>"));

                        // The account must be set before the builder reads it back as the proxy
                        // name.
                        KeyProxyManager.getInstance().setAccount(signUpEmail);

                        // Describes the server-side key from the credential: the account name, the
                        // credential's public key, and the credential value passed as the URL.
                        SerializedKeyProxy.Builder builder = new SerializedKeyProxy.Builder();
                        builder.setName(KeyProxyManager.getInstance().getAccount());
                        builder.setKeyString(credential.publicKey);
                        builder.setUrl(credential.credential);

                        SerializedKeyProxy keyProxyInfo = builder.build();

                        DebugLog.logDebugIfEnabled(TAG, "getAccount = " + keyProxyInfo.getName());
                        HostKeyCryptoProviderImpl hostKeyCryptoProvider = new HostKeyCryptoProviderImpl();
                        // The host crypto provider is installed on the manager before the attach
                        // starts.
                        KeyProxyManager.getInstance().setHostKeyCryptoProvider(hostKeyCryptoProvider);

                        /*
                         * In terms of AccountKeySecretTuple
                         */
                        AccountKeySecretTuple tuple = item.accountTuple;
                        // For re-OOBE the protected app data comes from the matched server entry:
                        // its account public key and its serialized tuple string.
                        AccountKeyInfo.AccountKeyInfoBuilder audBuilder = new AccountKeyInfo.AccountKeyInfoBuilder();
                        audBuilder.setAccountKeyPublic(tuple.mAccountKeyPublicKey);
                        audBuilder.setKeyTuple(item.tupleString);
                        AccountKeyInfo appData = audBuilder.build();

                        KeyAttacher.performReOOBE(ApplicationContextHelper.getInstance().getContext(),
                                selectedProxy, keyProxyInfo, appData, new KeyAttacher.KeyAttachListener() {
                            @Override
                            public void onAttached() {
                                DebugLog.logDebug(TAG, "pairKeyProxy, onAttached");
                            }

                            @Override
                            public void onAttaching() {
                                DebugLog.logDebug(TAG, "pairKeyProxy, onAttaching");
                            }

                            @Override
                            public void onOOBEDone(final KeyProxy.BindInfo bindInfo, final KeyProxy.KeyDataBlob serializedKeyProxyBlob,
                                                   final KeyProxy.ProtectedAppData protectedAppData) {
                                DebugLog.logDebug(TAG, "pairKeyProxy, onOOBEDone");

                                // The device returns the key tuple in its protected app data;
                                // parsing it gives the account public key and the device user key
                                // that are stored below.
                                String keyTuple = ((AccountKeyInfo) protectedAppData).getKeyTuple();
                                AccountKeySecretTuple accountKeySecretTuple = AccountKeySecretTuple.getAccountKeySecretTuple(keyTuple);
                                String accountKeyPublicKey = accountKeySecretTuple.mAccountKeyPublicKey;

                                DebugLog.logDebugFormatIfEnabled(TAG, "accountKeyPublicKey = ", accountKeyPublicKey);

                                // The shared KeyDeviceInfo is changed in place and written back,
                                // so the activated device now carries the secure element key, user
                                // key, tuple and both hex-encoded blobs.
                                KeyDeviceInfo keyDeviceInfo = KeyDeviceManager.getInstance().getKeyDeviceInfo();

                                keyDeviceInfo.accountKeyPublicKey = accountKeyPublicKey;
                                keyDeviceInfo.activatedKeyDevice.seKey = secureElementKeyPublicKey;
                                keyDeviceInfo.activatedKeyDevice.userKey = accountKeySecretTuple.mR2UserKeyPublicKey;
                                keyDeviceInfo.activatedKeyDevice.tupleString = keyTuple;
                                keyDeviceInfo.activatedKeyDevice.setProtectedAppDataToHexString(protectedAppData);
                                keyDeviceInfo.activatedKeyDevice.setSerializedKeyProxyToHexString(serializedKeyProxyBlob);  // KeyDataBlob

                                KeyDeviceManager.getInstance().setKeyDeviceInfo(keyDeviceInfo);
                                // Also adds the device to the paired list, which the spare and
                                // restore discovery filters look up by name.
                                KeyDeviceManager.getInstance().appendPairedKeyDevice(keyDeviceInfo.activatedKeyDevice);

                                // Normal mode registers as a new setup; any other mode registers
                                // as an existing one.
                                boolean isNewSetup = false;
                                if (mode == MODE_NORMAL) {
                                    isNewSetup = true;

                                } else {
                                    isNewSetup = false;
                                }

                                RubyCloudManager.getInstance().registerForR2Key(isNewSetup, keyDeviceInfo,
                                        new OnRubyCloudCallback() {
                                            @Override
                                            public void onSucceeded() {
                                                DebugLog.logInfo(TAG, "onAccountKeyExist: secureLogin.onLoginSuccess: register.onSucceeded()");

                                                KeyDeviceInfo keyDeviceInfo =
                                                        KeyDeviceManager.getInstance(getContext()).getKeyDeviceInfo();
                                                // The info is re-read from the manager, marked
                                                // verified, and saved both as key info and as the
                                                // activated device before success is posted.
                                                keyDeviceInfo.activatedKeyDevice.bR2KeyVerified = true;

                                                /*
                                                 * Update KeyDeviceManger and SharedPref.
                                                 */
                                                KeyDeviceManager.getInstance(getContext()).setKeyDeviceInfo(keyDeviceInfo);
                                                KeyDeviceManager.getInstance(getContext()).setActivatedKeyDevice(keyDeviceInfo.activatedKeyDevice);
                                                // Leads through onAccountKeyRestoreSuccess to
                                                // onAccountKeyActivated.
                                                handler.sendEmptyMessage(MSG_ACCOUNT_KEY_RESTORE_SUCCESS);

                                            }

                                            @Override
                                            public void onFailed(final RestfulError error) {
                                                DebugLog.logError(TAG, "onAccountKeyExist: secureLogin.onNewSetup: register.onFailed()");

                                                // The error code feeds onAccountKeyRestoreFail,
                                                // where 401 and 404 open account pages and any other
                                                // code restarts activateOOBE.
                                                handler.sendMessage(handler.obtainMessage(MSG_ACCOUNT_KEY_RESTORE_FAIL,
                                                        error.getErrorCode(), 0));
                                            }
                                        }
                                );
                            }

                            @Override
                            public void onOOBEFail(int failReason) {
                                DebugLog.logError(TAG, "pairKeyProxy, onOOBEFail, error: " + failReason);
                                // The OOBE fail reason reaches the host through onR2KeyError.
                                handler.sendMessage(handler.obtainMessage(MSG_R2_KEY_ERROR, failReason, 0));
                            }
                        });
                    }
                });
            }

            @Override
            public void onFail() {
                DebugLog.logError(TAG, "onFail(), something wrong when checking SE keypair and User public key");
                // Public key preparation failed, so the host receives ERROR_SE_PUBLIC_KEY.
                handler.sendMessage(handler.obtainMessage(MSG_R2_KEY_ERROR, ERROR_SE_PUBLIC_KEY, 0));
            }
        });
    }

    /**
     * Runs a first-time OOBE on the selected device, either when the server lists no account key
     * entries or when the user taps regenerate. After the device reports OOBE done, the new key
     * data is stored and registered with the server, as a new setup in normal mode. Every old key
     * entry is then deleted from the server through clearR2KeysFromServer, and the device is
     * marked verified. The outcome arrives as MSG_ACCOUNT_KEY_RESET_SUCCESS or
     * MSG_ACCOUNT_KEY_RESET_FAIL.
     */
    private void onAccountKeyNotExist() {
        DebugLog.logDebug(TAG, "onAccountKeyNotExist()");
        final Activity activity = getActivity();
        if (null == activity || activity.isFinishing()) {
            DebugLog.logError(TAG, "onAccountKeyNotExist: activity is null or finishing");
            return;
        }

        if (signUpEmail.isEmpty()) {
            DebugLog.logDebug(TAG, "No SignUp Email");
            return;
        }

        setMode(PAGE_STATE_ACCOUNT_ALREADY_EXIST);
        DebugLog.logDebugFormatIfEnabled(TAG, "onAccountKeyNotExist: sipAccount = %s", signUpEmail);

        // Sets the account before the attach, so the key proxy manager has the sign-up email as
        // its account.
        KeyProxyManager.getInstance().setAccount(signUpEmail);

        // The server-side proxy uses the email as its name and the constant key string below, with
        // no credential URL.
        SerializedKeyProxy.Builder builder = new SerializedKeyProxy.Builder();
        builder.setName(signUpEmail);
        builder.setKeyString("04cca461d3313cdd4f216ce5cf45ab2fea6eb5cecdd4c3633514977256d1991fe58311c404c94dc6ace9136769fde448d66c8e4b37798a509f4f9e6e70210aa496");
        SerializedKeyProxy keyProxyInfo = builder.build();
        HostKeyCryptoProviderImpl hostKeyCryptoProvider = new HostKeyCryptoProviderImpl();
        KeyProxyManager.getInstance().setHostKeyCryptoProvider(hostKeyCryptoProvider);

        // A missing selection is reported as ERROR_NO_KEY_DEVICE through the reset fail path. That
        // code is neither 401 nor 404, so activateOOBE runs again.
        final KeyProxy selectedKeyProxy = KeyDeviceManager.getInstance().getSelectedPairKeyProxy();
        if (null == selectedKeyProxy) {
            DebugLog.logError(TAG, "onAccountKeyNotExist: selectedKeyProxy should not be null");
            handler.sendMessage(handler.obtainMessage(MSG_ACCOUNT_KEY_RESET_FAIL,
                    ERROR_NO_KEY_DEVICE, 0));
            return;
        }

        final R2KeyProxy selectedR2KeyProxy = (R2KeyProxy) selectedKeyProxy;
        selectedR2KeyProxy.registerDetachCallback();
        // Unlike performReOOBE in onAccountKeyExist, no account app data is passed in; the key
        // tuple is read back from protectedAppData in onOOBEDone.
        KeyAttacher.performOOBE(getActivity().getApplicationContext(), selectedR2KeyProxy, keyProxyInfo,
                new KeyAttacher.KeyAttachListener() {
                    @Override
                    public void onAttached() {
                        DebugLog.logDebug(TAG, "pairKeyProxy, onAttached");
                    }

                    @Override
                    public void onAttaching() {
                        DebugLog.logDebug(TAG, "pairKeyProxy, onAttaching");
                    }

                    @Override
                    public void onOOBEDone(final KeyProxy.BindInfo bindInfo, final KeyProxy.KeyDataBlob serializedKeyProxyBlob,
                                           final KeyProxy.ProtectedAppData protectedAppData) {
                        DebugLog.logDebug(TAG, "pairKeyProxy, onOOBEDone");

                        // The OOBE result needs an activated device entry to hold it; in normal
                        // mode onConfirmCompleted sets that entry.
                        KeyDeviceInfo keyDeviceInfo =
                                KeyDeviceManager.getInstance(getContext()).getKeyDeviceInfo();
                        if(keyDeviceInfo == null || keyDeviceInfo.activatedKeyDevice == null) {
                            DebugLog.logError(TAG, "onAccountKeyNotExist: secureLogin.onNewSetup: no connected device");
                            handler.sendMessage(handler.obtainMessage(MSG_ACCOUNT_KEY_RESET_FAIL,
                                    ERROR_NO_KEY_DEVICE, 0));
                        }
                        else{
                            String keyTuple = ((AccountKeyInfo) protectedAppData).getKeyTuple();
                            AccountKeySecretTuple accountKeySecretTuple = AccountKeySecretTuple.getAccountKeySecretTuple(keyTuple);
                            // Here the account public key comes directly from protectedAppData and
                            // the user key from the parsed tuple; the secure element key keeps its
                            // earlier value.
                            keyDeviceInfo.accountKeyPublicKey = protectedAppData.getAccountKeyPublic();
                            keyDeviceInfo.activatedKeyDevice.userKey = accountKeySecretTuple.mR2UserKeyPublicKey;
                            keyDeviceInfo.activatedKeyDevice.tupleString = keyTuple;
                            keyDeviceInfo.activatedKeyDevice.setProtectedAppDataToHexString(protectedAppData);
                            keyDeviceInfo.activatedKeyDevice.setSerializedKeyProxyToHexString(serializedKeyProxyBlob);
                            KeyDeviceManager.getInstance().setKeyDeviceInfo(keyDeviceInfo);
                            KeyDeviceManager.getInstance().appendPairedKeyDevice(keyDeviceInfo.activatedKeyDevice);

                            boolean isNewSetup = false;
                            if (mode == MODE_NORMAL) {
                                isNewSetup = true;

                            } else {
                                isNewSetup = false;
                            }

                            RubyCloudManager.getInstance().registerForR2Key(isNewSetup, keyDeviceInfo,
                                    new OnRubyCloudCallback() {
                                        @Override
                                        public void onSucceeded() {
                                            DebugLog.logInfo(TAG, "onAccountKeyNotExist: secureLogin.onNewSetup: register.onSucceeded()");

                                            // clean up the list in the server
                                            clearR2KeysFromServer(new OnRubyCloudCallback() {
                                                @Override
                                                public void onSucceeded() {
                                                    DebugLog.logInfo(TAG, "onAccountKeyNotExist: " +
                                                            "secureLogin.onNewSetup: clearR2KeyFromRubyServer.onSucceeded()");

                                                    KeyDeviceInfo keyDeviceInfo =
                                                            KeyDeviceManager.getInstance(getContext()).getKeyDeviceInfo();
                                                    keyDeviceInfo.activatedKeyDevice.bR2KeyVerified = true;

                                                    /*
                                                     * Update KeyDeviceManager and SharedPref.
                                                     */
                                                    KeyDeviceManager.getInstance(getContext()).setKeyDeviceInfo(keyDeviceInfo);
                                                    KeyDeviceManager.getInstance(getContext()).setActivatedKeyDevice(keyDeviceInfo.activatedKeyDevice);
                                                    // Leads through onAccountKeyResetSuccess to
                                                    // onAccountKeyActivated.
                                                    handler.sendEmptyMessage(MSG_ACCOUNT_KEY_RESET_SUCCESS);

                                                }

                                                @Override
                                                public void onFailed(final RestfulError error) {
                                                    DebugLog.logError(TAG, "onAccountKeyNotExist: " +
                                                            "secureLogin.onNewSetup: clearR2KeyFromRubyServer.onFailed()");

                                                    // error is null when the Ruby cloud info is missing
                                                    handler.sendMessage(handler.obtainMessage(MSG_ACCOUNT_KEY_RESET_FAIL,
                                                            error != null ? error.getErrorCode() : 0, 0));  // show error_code
                                                }
                                            });
                                        }

                                        @Override
                                        public void onFailed(final RestfulError error) {
                                            DebugLog.logError(TAG, "onAccountKeyNotExist: register.onFailed()");

                                            handler.sendMessage(handler.obtainMessage(MSG_ACCOUNT_KEY_RESET_FAIL,
                                                    error.getErrorCode(), 0));  // show error_code
                                        }
                                    }
                            );
                        }
                    }

                    @Override
                    public void onOOBEFail(int failReason) {
                        DebugLog.logError(TAG, "pairKeyProxy, onOOBEFail, error: " + failReason);
                        handler.sendMessage(handler.obtainMessage(MSG_R2_KEY_ERROR, failReason, 0));
                    }
                });
    }


    /**
     * Deletes every server key entry listed in the cached RubyCloudInfo and calls cb once all
     * entries are accounted for. Entries with no tuple or an empty user key count as done without
     * a request. Each request increments updatedItemCount whether it succeeds or fails, and the
     * completion that makes the count equal the array length calls onSucceeded. For example, with
     * three entries where the first is null, the count reaches 1 in the loop and 3 after both
     * deletions return.
     */
    private void clearR2KeysFromServer(final OnRubyCloudCallback cb) {
        DebugLog.logDebug(TAG, "clearR2KeyFromRubyServer()");

        RubyCloudInfo rubyInfo = RubyCloudManager.getInstance().getRubyCloudInfo();
        if (null == rubyInfo) {
            DebugLog.logError(TAG, "clearR2KeyFromRubyServer: rubyInfo should not be null");
            // A null error tells the caller that the cloud info is missing; the reset path maps it
            // to code 0.
            cb.onFailed(null);
            return;
        }

        final UserKeyItem[] r2KeyArray = rubyInfo.getR2KeyArray();
        // No entries means there is nothing to delete, so success is reported at once.
        if (null == r2KeyArray) {
            DebugLog.logWarn(TAG, "clearR2KeyFromRubyServer: r2KeyArray is null");
            cb.onSucceeded();
            return;

        } else if (0 == r2KeyArray.length) {
            DebugLog.logDebug(TAG, "clearR2KeyFromRubyServer: r2KeyArray is empty");
            cb.onSucceeded();
            return;
        }

        DebugLog.logWarnFormat(TAG, "clearR2KeyFromRubyServer: r2KeyArray length = %d", r2KeyArray.length);

        updatedItemCount = 0;
        final int rem_cnt = r2KeyArray.length;

        for (int i = 0; i < rem_cnt; i++) {
            final UserKeyItem tempItem = r2KeyArray[i];
            // Entries with nothing to delete still count toward completion, so if the last entries
            // are all like this, the check here fires the callback.
            if ((null == tempItem) || (null == tempItem.accountTuple) ||
                    TextUtils.isEmpty(tempItem.accountTuple.mR2UserKeyPublicKey)) {
                updatedItemCount++;
                if (updatedItemCount == rem_cnt) {
                    DebugLog.logDebug(TAG, "clearR2KeyFromRubyServer: finish");
                    cb.onSucceeded();
                }
                continue;
            }

            DebugLog.logDebugFormatIfEnabled(TAG, "clearR2KeyFromRubyServer: removed device " +
                    "name = %s, user key = %s", r2KeyArray[i].name, r2KeyArray[i].accountTuple.mR2UserKeyPublicKey);

            // Each deletion is a separate request with no add part.
            final AuthOP removeUserKey = new AuthOP(AuthOP.OP_DEL, r2KeyArray[i]);
            final String deviceName = r2KeyArray[i].name;

            RubyCloudManager.getInstance().updateR2UserKeysToServer(null, removeUserKey,
                    new OnRubyCloudCallback() {
                        @Override
                        public void onSucceeded() {
                            DebugLog.logDebug(TAG, "clearR2KeyFromRubyServer: removed device, " +
                                    "updateR2UserKeysToServer.onSucceeded()");

                            // A successful deletion also removes that device, by name, from the
                            // locally saved paired cards.
                            SharedPrefManager.getInstance().deleteMyPairedCard(deviceName);

                            updatedItemCount++;
                            if (rem_cnt == updatedItemCount) {
                                DebugLog.logDebug(TAG, "clearR2KeyFromRubyServer: finish");
                                cb.onSucceeded();
                            }
                        }

                        @Override
                        public void onFailed(RestfulError error) {
                            DebugLog.logError(TAG, "clearR2KeyFromRubyServer: removed " +
                                    "device, updateR2UserKeysToServer.onFailed()");
                            /*
                             * A failed removal still counts as done.
                             */
                            updatedItemCount++;
                            if (rem_cnt == updatedItemCount) {
                                DebugLog.logDebug(TAG, "clearR2KeyFromRubyServer: finish");
                                cb.onSucceeded();
                            }
                        }
                    }
            );
        }
    }

    /**
     * Linear search for the server entry whose parsed tuple has the given user public key. Entries
     * whose tuple fails to parse are logged and skipped, and null is returned when none matches or
     * the array is empty.
     */
    private UserKeyItem findUserKeyItem(final UserKeyItem[] r2KeyArray, final String seUserPublicKey) {
        DebugLog.logDebug(TAG, "getUserKeyItem:()");

        for (int i = 0; i < r2KeyArray.length; i++) {
            try {
                final AccountKeySecretTuple tuple = r2KeyArray[i].getAccountKeySecretTuple();
                if(tuple != null) {
                    if (seUserPublicKey.equals(tuple.mR2UserKeyPublicKey)) {
                        return r2KeyArray[i];

                    } else {
                        DebugLog.logDebugIfEnabled(TAG, "getUserKeyItem: seUserPublicKey = " + seUserPublicKey +
                                " mR2UserKeyPublicKey = " + tuple.mR2UserKeyPublicKey);
                    }
                }
            }
            catch (Exception e) {
                DebugLog.logError(TAG, "getUserKeyItem: AccountKeySecretTuple Error = " + e.toString());
            }

        }

        return null;
    }

    /**
     * Last step of both restore and reset. V5 cards first refresh page 2 and then page 1 of their
     * data; both paths end in PAGE_STATE_ACCOUNT_KEY_ACTIVATED, which makes updateUI notify the
     * host.
     */
    private void onAccountKeyActivated() {
        DebugLog.logDebug(TAG, "onAccountKeyActivated()");

        KeyDeviceItem activatedKeyDeviceItem = KeyDeviceManager.getInstance().getActivatedKeyDevice();
        if (null == activatedKeyDeviceItem) {
            DebugLog.logError(TAG, "onAccountKeyActivated: activatedKeyDeviceItem should not be null");
            return;
        }

        if (activatedKeyDeviceItem.isV5Key()) {
            DebugLog.logDebug(TAG, "onAccountKeyActivated: activatedKeyDeviceItem is V5 card");
            updateV5Page2Info(activatedKeyDeviceItem);  // page 2, and then refresh page 1

        } else {
            DebugLog.logDebug(TAG, "onAccountKeyActivated: activatedKeyDeviceItem is R2 card");
            setMode(PAGE_STATE_ACCOUNT_KEY_ACTIVATED);
        }
    }

    /**
     * 401 and 404 are HTTP status codes from the register call and open the account disabled or
     * not-exist pages. Any other code re-runs activateOOBE through MSG_PUBLIC_KEY_RESPONSE.
     */
    private void onAccountKeyRestoreFail(final int faultCode) {
        DebugLog.logErrorFormat(TAG, "onAccountKeyRestoreFail(): fail_reason = %d", faultCode);

        switch (faultCode) {
            case 401: {
                // No Access Because Authorization Failure.
                setMode(PAGE_STATE_UNKNOWN);

                // goto account disable page
                CasperAgentManager.getInstance().gotoAccountDisable();
                break;
            }

            case 404: {
                setMode(PAGE_STATE_UNKNOWN);

                CasperAgentManager.getInstance().gotoAccountNotExist();
                break;
            }

            default: {
                handler.sendEmptyMessage(MSG_PUBLIC_KEY_RESPONSE);
                break;
            }
        }
    }

    /**
     * Restore and reset both converge on MSG_ACCOUNT_KEY_ACTIVATED.
     */
    private void onAccountKeyRestoreSuccess() {
        DebugLog.logInfo(TAG, "onAccountKeyRestoreSuccess()");
        handler.sendEmptyMessage(MSG_ACCOUNT_KEY_ACTIVATED);
    }

    /**
     * Same mapping as onAccountKeyRestoreFail. Code 0 from missing cloud info and
     * ERROR_NO_KEY_DEVICE both land in the default branch and re-run activateOOBE.
     */
    private void onAccountKeyResetFail(final int faultCode) {
        DebugLog.logErrorFormat(TAG, "onAccountKeyResetFail(): fail_reason = %d", faultCode);

        switch (faultCode) {
            case 401: {
                // No Access Because Authorization Failure.
                setMode(PAGE_STATE_UNKNOWN);
                // goto account disable page
                CasperAgentManager.getInstance().gotoAccountDisable();
                break;
            }

            case 404: {
                setMode(PAGE_STATE_UNKNOWN);
                CasperAgentManager.getInstance().gotoAccountNotExist();
                break;
            }

            default: {
                handler.sendEmptyMessage(MSG_PUBLIC_KEY_RESPONSE);
                break;
            }
        }
    }

    private void onAccountKeyResetSuccess() {
        DebugLog.logInfo(TAG, "onAccountKeyResetSuccess()");
        handler.sendEmptyMessage(MSG_ACCOUNT_KEY_ACTIVATED);
    }

    /**
     * Last success step of spare and restore pairing. BindUpdateCallback calls it directly for R2
     * cards, or after the spare V5 page updates.
     */
    final void onSpareKeyUpdated() {
        DebugLog.logDebug(TAG, "onSpareKeyUpdated()");
        if (hostListener != null) {
            hostListener.onDevicePaired();
        }
    }

    /**
     * Runs one second after the confirm tap. It checks the network and that a device and cloud
     * info exist, then asks the server whether the selected device is already paired to someone
     * else. If not, it records the selection for the current mode and connects the KeyClient,
     * whose connectCallback continues with bind info.
     */
    private void onConfirmCompleted() {
        DebugLog.logDebugFormat(TAG, "onConfirmCompleted(): mMode = %d", mode);
        DebugLog.logDebugFormatIfEnabled(TAG, "onConfirmCompleted: device name = %s, address = %s", selectedName, selectedAddress);

        if (!WalletUtils.isNetworkAvailable(getContext())) {
            /*
             * Show error message on UI.
             */
            DebugLog.logWarn(TAG, "onConfirmCompleted: network is not available");
            showToastFromResource(R.string.toast_message_check_network_error);
            return;
        }

        // Early returns here leave confirmPending true, so the scan buttons stay hidden until a
        // new scan starts.
        if (null == selectedProxy) {
            DebugLog.logDebug(TAG, "onConfirmCompleted(): mKeyProxy is null");
            return;
        }

        final RubyCloudInfo rubyCloudInfo = RubyCloudManager.getInstance(getContext()).getRubyCloudInfo();
        if (null == rubyCloudInfo) {
            DebugLog.logError(TAG, "RubyCloudInfo should not be null");
            return;
        }

        RubyCloudApi.getInstance().processMyCardPairStatus(rubyCloudInfo.getEmail(), selectedProxy.getName(),
                new Callback.DefaultCallback<MyCardPairStatusResponse>() {
                    @Override
                    public void onSucceeded(final MyCardPairStatusResponse res) {
                        DebugLog.logDebug(TAG, "processMyCardPairStatus: onSucceeded()");

                        Gson gson = new Gson();
                        DebugLog.logDebugIfEnabled(TAG, "processMyCardPairStatus: res = " + gson.toJson(res));

                        // valid == false means another person already uses the key. A null
                        // response is treated like a valid one and the flow continues.
                        if ((res != null) && (res.valid == false)) {
                            showDialogFragment(buildKeyUsedDialog(getContext(), selectedProxy.getName()));
                            confirmPending = false;
                            handler.sendEmptyMessage(MSG_UPDATE_UI);
                            return;

                        } else {
                            // Spare mode records only the proxy; the activated device stays
                            // unchanged.
                            if (mode == MODE_SPARE_KEY) {
                                FabricEvents.pairSpareKeyEvent();
                                KeyDeviceManager.getInstance().setSelectedPairKeyProxy(selectedProxy);

                            } else if (mode == MODE_RESTORE_ACCOUNT_KEY) {
                                KeyDeviceItem activatedKeyDeviceItem = KeyDeviceManager.getInstance().getActivatedKeyDevice();
                                // Key server proxies in restore mode record nothing here but still
                                // go on to connect. R2 proxies also save the renamed activated
                                // device, while other types change it only in memory.
                                if (selectedProxy.getType() != KeyProxy.KeyProxyType.KEY_SERVER) {
                                    if (selectedProxy.getType() == KeyProxy.KeyProxyType.R2_KEY) {
                                        FabricEvents.pairSpareKeyEvent();
                                        activatedKeyDeviceItem.name = selectedName;
                                        activatedKeyDeviceItem.address = selectedAddress;
                                        KeyDeviceManager.getInstance().setActivatedKeyDevice(activatedKeyDeviceItem);
                                        KeyDeviceManager.getInstance().setSelectedPairKeyProxy(selectedProxy);

                                    } else {
                                        FabricEvents.pairSpareKeyEvent();
                                        activatedKeyDeviceItem.name = selectedName;
                                        activatedKeyDeviceItem.address = selectedAddress;
                                        KeyDeviceManager.getInstance().setSelectedPairKeyProxy(selectedProxy);
                                    }
                                }

                            } else if (mode == MODE_NORMAL) {
                                // Normal mode makes the selection the new activated device, with
                                // no key data yet; activateOOBE later reads its name.
                                KeyDeviceManager.getInstance().setActivatedKeyDevice(
                                        new KeyDeviceItem(selectedName, selectedAddress, null, null));
                                KeyDeviceManager.getInstance().setSelectedPairKeyProxy(selectedProxy);
                            }

                            // get OOBE stage
                            keyClient.connect(getContext(), selectedAddress, connectCallback);
                        }
                    }

                    @Override
                    public void onFailed(final RestfulError error) {
                        DebugLog.logError(TAG, "processMyCardPairStatus: onFailed()");
                        // A null error or empty code shows nothing, leaving the page in its
                        // confirm-pending state.
                        if (error == null) {
                            return;
                        }
                        String errorMessage = String.valueOf(error.getErrorCode());
                        if (TextUtils.isEmpty(errorMessage)) {
                            return;
                        }
                        DebugLog.logError(TAG, "processMyCardPairStatus: onFailed, " +
                                "errorMessage = " + errorMessage);

                        showDialogFragment(buildPairFailDialog(getContext(), errorMessage));
                    }
                }
        );
    }

    /**
     * Continues after bind info succeeds. Spare and restore modes pair the selected R2 proxy
     * against a service proxy named after the KeyProxyManager account and hand the result to
     * BindPairCallback. Normal mode goes straight to activateOOBE through MSG_PUBLIC_KEY_RESPONSE.
     */
    private void onRequestBindOK() {
        DebugLog.logDebugFormat(TAG, "onRequestBindOK(): mode = %d", mode);
        final Activity activity = getActivity();
        if (null == activity || activity.isFinishing()) {
            DebugLog.logError(TAG, "onRequestBindOK: activity is null or finishing");
            return;
        }

        final Context context = ApplicationContextHelper.getInstance().getContext();
        if (null == context) {
            DebugLog.logError(TAG, "onRequestBindOK: applicationContext should not be null");
            return;
        }

        if ((mode == MODE_SPARE_KEY) ||
                (mode == MODE_RESTORE_ACCOUNT_KEY)) {
            /*
             * The spare key client must still be connected.
             */
            final KeyClient spareKeyClient = KeyClientManager.getKeyClientInstance(KEY_CLIENT_TYPE_SPARE_KEY);
            boolean isConnected = spareKeyClient.isConnected();
            if (isConnected) {
                final KeyProxy selectedKeyProxy = selectedProxy;
                if (null == selectedKeyProxy) {
                    DebugLog.logError(TAG, "onRequestBindOK: selectedKeyProxy should not be null");
                    return;
                }

                // An empty account can't name the service proxy, so the host gets a connection
                // fail with code 0. Removing first keeps only one such message queued.
                String accountEmail = KeyProxyManager.getInstance().getAccount();
                if (TextUtils.isEmpty(accountEmail)) {
                    DebugLog.logError(TAG, "onRequestBindOK: accountEmail should not be empty");
                    handler.removeMessages(MSG_CONNECTION_FAIL);
                    handler.sendEmptyMessage(MSG_CONNECTION_FAIL);
                    return;
                }

                SerializedKeyProxy.Builder serviceCredentialBuilder = new SerializedKeyProxy.Builder();
                serviceCredentialBuilder.setName(accountEmail);
                serviceCredentialBuilder.setKeyString("04cca461d3313cdd4f216ce5cf45ab2fea6eb5cecdd4c3633514977256d1991fe58311c404c94dc6ace9136769fde448d66c8e4b37798a509f4f9e6e70210aa496");
                final SerializedKeyProxy keyProxyInfo = serviceCredentialBuilder.build();

                // The cast requires the selected proxy in spare and restore modes to be an
                // R2KeyProxy.
                final R2KeyProxy selectedR2KeyProxy = (R2KeyProxy) selectedKeyProxy;
                selectedR2KeyProxy.registerDetachCallback();
                DebugLog.logDebugIfEnabled(TAG, "selectedR2KeyProxy = " + selectedR2KeyProxy.getName());

                // The pairing result goes to BindPairCallback, which updates the server key list.
                KeyProxyManager.getInstance().pairKeyProxy(context,
                        selectedR2KeyProxy, keyProxyInfo, new BindPairCallback(this, selectedR2KeyProxy));

            } else {
                DebugLog.logError(TAG, "onRequestBindOK: mode is MODE_SPARE_KEY but spare key is " +
                        "NOT connected");
                handler.sendEmptyMessage(MSG_CONNECTION_FAIL);
            }

        } else {
            DebugLog.logErrorFormat(TAG, "onRequestBindOK: mMode is invalid, mMode = %d", mode);
            handler.sendEmptyMessage(MSG_PUBLIC_KEY_RESPONSE);
        }
    }

    /**
     * Entry point for the account key flow; it is also the retry target of the restore and reset
     * fail handlers.
     */
    private void onPublicKeyResponse() {
        DebugLog.logDebug(TAG, "onPublicKeyResponse()");
        activateOOBE();
    }

    private final static int PRIMARY_CARD = 1;

    /**
     * Account key check for normal mode. It rechecks the pair status of the activated device, then
     * searches the cached server key entries for one with the same name. In normal mode a match
     * copies the entry's user key and tuple and restores through onAccountKeyExist. No match shows
     * the regenerate page; an empty or missing list starts a fresh OOBE through
     * onAccountKeyNotExist. For example, with entries IX A (empty user key) and IX B, and
     * activated name IX B, the first is skipped and the second matches.
     */
    public void activateOOBE() {
        final RubyCloudInfo rubyInfo = RubyCloudManager.getInstance(getContext()).getRubyCloudInfo();
        if (rubyInfo == null) {
            DebugLog.logError(TAG, "RubyCloudInfo should not be null");
            return;
        }
        final KeyDeviceItem activatedKeyDeviceItem = KeyDeviceManager.getInstance(getContext()).getActivatedKeyDevice();
        if (null == activatedKeyDeviceItem) {
            DebugLog.logError(TAG, "activateOOBE: activated key should not be null");
            return;
        }
        // The name is the lookup key both for the server status call and for the search in
        // r2KeyArray.
        if (TextUtils.isEmpty(activatedKeyDeviceItem.name)) {
            DebugLog.logError(TAG, "activateOOBE: activated device name should not be empty");
            return;
        }
        RubyCloudApi.getInstance().processMyCardPairStatus(rubyInfo.getEmail(), activatedKeyDeviceItem.getName(),
                new Callback.DefaultCallback<MyCardPairStatusResponse>() {

                    @Override
                    public void onSucceeded(MyCardPairStatusResponse res) {
                        DebugLog.logDebug(TAG, "processMyCardPairStatus: onSucceeded()");
                        if ((res != null) && (res.valid == false)) {
                            showDialogFragment(buildKeyUsedDialog(getContext(), activatedKeyDeviceItem.getName()));
                            confirmPending = false;
                            handler.sendEmptyMessage(MSG_UPDATE_UI);
                            return;

                        } else {
                            int myR2KeyCount = 0;
                            final UserKeyItem[] r2KeyArray = rubyInfo.getR2KeyArray();
                            if (null != r2KeyArray) {
                                myR2KeyCount = r2KeyArray.length;
                            }

                            DebugLog.logDebugFormatIfEnabled(TAG, "activateOOBE: sipAccount = %s", rubyInfo.getSipAccount());
                            DebugLog.logDebugFormatIfEnabled(TAG, "activateOOBE: token = %s",
                                    rubyInfo.getToken() == null ? "null" : "<hidden>");
                            DebugLog.logDebugFormatIfEnabled(TAG, "activateOOBE: challenge = %s", rubyInfo.getChallenge());
                            DebugLog.logDebugFormatIfEnabled(TAG, "activateOOBE: Account key count = %d", myR2KeyCount);
                            DebugLog.logDebugFormatIfEnabled(TAG, "activateOOBE: activated device name = %s", activatedKeyDeviceItem.name);

                            if ((null != r2KeyArray && (myR2KeyCount > 0))) {
                                for (int i = 0; i < myR2KeyCount; i++) {
                                    // Entries without a name or a user key can't be matched or
                                    // restored, so they are skipped.
                                    if (TextUtils.isEmpty(r2KeyArray[i].name) || TextUtils.isEmpty(r2KeyArray[i].userKey)) {
                                        continue;
                                    }

                                    DebugLog.logDebugFormatIfEnabled(TAG, "r2KeyArray[%d], device name = %s", i, r2KeyArray[i].name);
                                    DebugLog.logDebugFormatIfEnabled(TAG, "r2KeyArray[%d], device user key = %s", i, r2KeyArray[i].userKey);

                                    if (r2KeyArray[i].name.equals(activatedKeyDeviceItem.name)) {
                                        DebugLog.logInfoFormatIfEnabled(TAG, "found activated key in previous paired device list. device name = %s", r2KeyArray[i].name);

                                        // Outside normal mode, a match returns without further
                                        // action.
                                        if (mode == MODE_NORMAL) {
                                            activatedKeyDeviceItem.userKey = r2KeyArray[i].userKey;
                                            activatedKeyDeviceItem.tupleString = r2KeyArray[i].tupleString;
                                            KeyDeviceManager.getInstance(getContext()).setActivatedKeyDevice(activatedKeyDeviceItem);
                                            onAccountKeyExist(r2KeyArray);
                                        }
                                        return;
                                    }
                                }

                                DebugLog.logError(TAG, "Not found activated key from r2KeyArray");
                                // Entries exist but none belongs to this device, so the user is
                                // offered regeneration.
                                setMode(PAGE_STATE_REGENERATE_KEY);

                            } else {
                                DebugLog.logDebug(TAG, "r2KeyArray is empty");
                                onAccountKeyNotExist();
                            }
                        }
                    }

                    @Override
                    public void onFailed(RestfulError error) {
                        DebugLog.logError(TAG, "processMyCardPairStatus: onFailed()");
                        if (error == null) {
                            return;
                        }
                        String errorMessage = String.valueOf(error.getErrorCode());
                        if (TextUtils.isEmpty(errorMessage)) {
                            return;
                        }
                        DebugLog.logError(TAG, "processMyCardPairStatus: onFailed, " +
                                "errorMessage = " + errorMessage);

                        showDialogFragment(buildPairFailDialog(getContext(), errorMessage));
                    }
                }
        );
    }

    /**
     * Both pair-status dialogs share this tag, so confirming either one clears the list and starts
     * a fresh scan.
     */
    @Override
    public void onClickConfirmButton(final String tag, final String errorMessage) {
        DebugLog.logDebug(TAG, "onClickConfirmButton()");

        switch (tag) {
            case FRAGMENT_TAG_MY_CARD_PAIR_STATUS: {
                hideDialog();
                refreshDiscovery();
                break;
            }
        }
    }

    /**
     * Last step of the V5 activated card update. The page state becomes ACCOUNT_KEY_ACTIVATED
     * whether the page 1 update finishes or fails, so the host is notified either way.
     */
    private void updateV5Page1Info(final KeyDeviceItem activatedKeyDeviceItem) {
        DebugLog.logDebug(TAG, "updateV5Page1Info()");

        if (!activatedKeyDeviceItem.isV5Key()) {
            DebugLog.logDebug(TAG, "updateV5Page1Info: activatedKeyDeviceItem should be V5 card");
            return;
        }

        ValleTroHelper.getInstance().updatePage1Info(new ValleTroHelper.PageUpdateCallback() {
            @Override
            public void onFinished() {
                DebugLog.logDebug(TAG, "updateV5Page1Info: update page 1 info finished");

                setMode(PAGE_STATE_ACCOUNT_KEY_ACTIVATED);
            }

            @Override
            public void onFail(int currentState) {
                DebugLog.logErrorFormat(TAG, "updateV5Page1Info: update page 1 info fail, " +
                        "currentState = %d", currentState);

                setMode(PAGE_STATE_ACCOUNT_KEY_ACTIVATED);
            }
        });
    }

    /**
     * Updates page 2 first and then moves on to page 1 in both callbacks, whatever the page 2
     * result.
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
            public void onFail(int currentState) {
                DebugLog.logError(TAG, "updateV5Page2Info:, updatePage2Info.onFail: currentState = " + currentState);
                updateV5Page1Info(activatedKeyDeviceItem);
            }
        });
    }

    /**
     * Builds a one-button dialog that names the key. Its listener is this fragment, so confirming
     * leads to onClickConfirmButton and a new scan.
     */
    private MessageDialogFragment buildKeyUsedDialog(final Context context, final String keyName) {
        DebugLog.logDebug(TAG, "getMyCardPairStatusFragment()");

        /*
         * Key is used by other person case
         */
        MessageDialogFragment dialog = new MessageDialogFragment();
        dialog.setListener(this);

        Bundle args = new Bundle();
        args.putString("dialog_tag", FRAGMENT_TAG_MY_CARD_PAIR_STATUS);
        args.putBoolean("support_description", true);
        args.putBoolean("support_cancel_button", false);
        args.putString("title_text", context.getString(R.string.dialog_title_pair_key_fail));
        args.putString("description_text", context.getString(R.string.
                dialog_message_pair_key_fail_key_used_by_other_person, keyName));
        args.putString("confirm_button_text", context.getString(R.string.ok));
        args.putString("cancel_button_text", context.getString(R.string.cancel));
        dialog.setArguments(args);

        return dialog;
    }

    /**
     * Same layout as the used-key dialog, but the description carries the server error code.
     */
    private MessageDialogFragment buildPairFailDialog(final Context context, final String errorCode) {

        DebugLog.logDebug(TAG, "getMyCardPairStatusFailFragment()");

        MessageDialogFragment dialog = new MessageDialogFragment();
        dialog.setListener(this);

        Bundle args = new Bundle();
        args.putString("dialog_tag", FRAGMENT_TAG_MY_CARD_PAIR_STATUS);
        args.putBoolean("support_description", true);
        args.putBoolean("support_cancel_button", false);
        args.putString("title_text", context.getString(
                R.string.dialog_title_pair_key_fail));
        args.putString("description_text", context.getString(
                R.string.dialog_message_pair_key_fail_by_resfult_failure, errorCode));

        args.putString("confirm_button_text", context.getString(R.string.ok));
        args.putString("cancel_button_text", context.getString(R.string.cancel));
        dialog.setArguments(args);

        return dialog;
    }

    /**
     * Both dialogs are built without a cancel button; if this is called anyway, it hides the
     * dialog.
     */
    @Override
    public void onCancelButton(final String tag) {
        DebugLog.logDebug(TAG, "onCancelButton()");

        hideDialog();
    }

    @Override
    public void onCancelDialog(String tag) {
        DebugLog.logDebug(TAG, "onCancelDialog()");
    }

    /**
     * Forwards with a null message so both overloads share one switch.
     */
    @Override
    public void onClickConfirmButton(String tag) {
        onClickConfirmButton(tag, null);
    }

    /**
     * Resets mode and page state, creates the handler and adapter, and picks the mode from the
     * arguments; a restored device takes priority over the spare key type. The key client chosen
     * here is not reassigned later.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        DebugLog.logDebug(TAG, "onCreate()");
        super.onCreate(savedInstanceState);
        pageState = PAGE_STATE_UNKNOWN;
        mode = MODE_NORMAL;
        handler = new MessageHandler(this);
        deviceAdapter = new DeviceListAdapter();
        final Bundle arguments = getArguments();
        if (arguments != null) {
            String externalKeyClientType = arguments.getString("extra_key_client_type", "");
            DebugLog.logDebugFormatIfEnabled(TAG, "onCreate: keyClientType = %s", externalKeyClientType);
            String keyDeviceJsonString = arguments.getString("extra_restore_account_key");
            DebugLog.logDebugFormatIfEnabled(TAG, "onCreate: keyDeviceJsonString = %s", keyDeviceJsonString);
            String email = arguments.getString("extra_email_account");
            DebugLog.logDebugFormatIfEnabled(TAG, "onCreate: email = %s", email);
            signUpEmail = email;
            // A non-null result selects restore mode and also supplies the device name for the
            // restore titles in updateUI.
            restoredDevice = GsonDeserializer.fromJson(
                    keyDeviceJsonString, KeyDeviceItem.class);
            if (null != restoredDevice) {
                mode = MODE_RESTORE_ACCOUNT_KEY;
            } else if ("type_spare_key".equals(externalKeyClientType)) {
                mode = MODE_SPARE_KEY;
            }
        }

        DebugLog.logDebugFormat(TAG, "onCreate: mMode = %d", mode);
        if (mode == MODE_SPARE_KEY ||
                mode == MODE_RESTORE_ACCOUNT_KEY) {
            keyClient = KeyClientManager.getKeyClientInstance(KEY_CLIENT_TYPE_SPARE_KEY);

        } else {
            keyClient = KeyClientManager.getKeyClientInstance();
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        // Wires every button and the video link to onClick and the list to onItemClick.
        View rootView = inflater.inflate(R.layout.fragment_device, container, false);

        ListView listView = (ListView) rootView.findViewById(R.id.devices);
        listView.setAdapter(deviceAdapter);
        listView.setOnItemClickListener(this);
        resetContainer = (LinearLayout)rootView.findViewById(R.id.resetAccountKeyButtonContainer);
        titleView = (TextView) rootView.findViewById(R.id.scan_title);
        hintView = (TextView) rootView.findViewById(R.id.bluetooth_connect_hint);

        refreshButton = (Button) rootView.findViewById(R.id.refresh);
        refreshButton.setOnClickListener(this);

        confirmButton = (Button) rootView.findViewById(R.id.confirm);
        confirmButton.setOnClickListener(this);

        regenerateButton = (Button) rootView.findViewById(R.id.button_regenerate_key);
        regenerateButton.setOnClickListener(this);

        exitButton = (Button) rootView.findViewById(R.id.exit);
        exitButton.setOnClickListener(this);

        progressBar = (ProgressBar) rootView.findViewById(R.id.progress);
        // Tints the indeterminate spinner opaque red; 0xFFFF0000 is an ARGB value.
        progressBar.getIndeterminateDrawable().setColorFilter(0xFFFF0000, PorterDuff.Mode.SRC_IN);

        videoLinkView = (TextView) rootView.findViewById(R.id.video_link);

        SpannableString mSpannableString = new SpannableString(
                getString(R.string.oobe_otp_video_hint));
        // Underlines the whole hint text so the video link reads as tappable.
        mSpannableString.setSpan(new UnderlineSpan(), 0, mSpannableString.length(), 0);
        videoLinkView.setText(mSpannableString);
        videoLinkView.setOnClickListener(this);

        return rootView;
    }

    @Override
    public void onClick(final View v) {
        switch (v.getId()) {
            case R.id.exit: {
                DebugLog.logDebug(TAG, "onClick(): click exit button");
                notifyExitResult(RESULT_USER_EXIT);
                break;
            }

            case R.id.button_regenerate_key: {
                DebugLog.logDebug(TAG, "onClick(): click re-generate button");
                // Regenerate replaces the account key by running a fresh OOBE, which also deletes
                // the old server entries.
                onAccountKeyNotExist();
                break;
            }

            case R.id.video_link: {
                String videoUrl = "https://www.youtube.com/watch?v=azz-dM7NiKY&feature=youtu.be";
                // Opens the hint video in whichever app handles a view intent for the address.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(videoUrl));
                getActivity().startActivity(intent);
                break;
            }

            case R.id.refresh: {
                DebugLog.logDebug(TAG, "onClick: Refresh button");
                refreshDiscovery();
                break;
            }

            case R.id.confirm: {
                DebugLog.logDebug(TAG, "onClick: Confirm button");

                // Stop scanning if running
                stopDiscovery();

                // The network is checked here only when the hosting activity's class is named
                // SpareKeyActivity; onConfirmCompleted checks it again later in every case.
                if (getActivity().getClass().getSimpleName().equals("SpareKeyActivity")) {
                    if (!WalletUtils.isNetworkAvailable(getContext())) {
                        showToastFromResource(R.string.oobe_email_sign_up_check_network);
                        break;
                    }
                }

                // From here on, list taps are ignored and updateUI hides the scan buttons and
                // shows progress.
                confirmPending = true;

                refreshButton.setEnabled(false);

                // Unregister device discovery callback
                keyClient.unregisterDiscoveryCallback();

                // Update UI to indicate connection in progress
                updateUI();
                // Removing first means repeated taps within the second leave only one confirm
                // queued.
                handler.removeMessages(MSG_CONFIRM_COMPLETED);
                handler.sendEmptyMessageDelayed(MSG_CONFIRM_COMPLETED, 1000);
                break;
            }

            default:
                break;
        }
    }


    /**
     * Stops the scan and drops every queued message (a null token removes all), so no handler
     * callback reaches the destroyed fragment; then detaches the discovery callback.
     */
    @Override
    public void onDestroy() {
        DebugLog.logDebug(TAG, "onDestroy()");
        stopDiscovery();
        handler.removeCallbacksAndMessages(null);
        keyClient.unregisterDiscoveryCallback();
        super.onDestroy();
    }

    @Override
    public void onItemClick(final AdapterView parent, final View view, final int position, final long id) {
        // A tap during a pending confirm can't change the device being paired.
        if (!confirmPending) {
            setSelectedItem(position);

        } else {
            DebugLog.logWarn(TAG, "Already click confirm button");
        }
    }

    @Override
    public void onStart() {
        DebugLog.logDebug(TAG, "onStart()");
        super.onStart();

        // updateUI runs first so the views match the current state before discovery begins.
        updateUI();

        // In SPARE_KEY mode, no new scanning while a confirm is pending
        if ((mode == MODE_NORMAL) ||
                (mode == MODE_RESTORE_ACCOUNT_KEY)) {
            startDiscovery();

        } else {
            if (!confirmPending) {
                startDiscovery();
            }
        }
    }

    @Override
    public void onStop() {
        DebugLog.logDebug(TAG, "onStop()");

        stopDiscovery();
        super.onStop();
    }

    /**
     * Used by the refresh button and after a pair-status dialog; it clears the list and selection,
     * then starts a new scan.
     */
    private void refreshDiscovery() {
        /*
         * Refresh the device list
         */
        stopDiscovery();
        deviceAdapter.clearDevices();
        deviceAdapter.notifyDataSetChanged();
        updateUI();
        startDiscovery();
    }

    /**
     * Despite its name, this sets pageState, not mode. Entering PAGE_STATE_UNKNOWN stops the VoIP
     * service except in restore mode. The UI refresh is posted to the UI thread because the
     * callers include network and key library callbacks.
     */
    private void setMode(int state) {
        DebugLog.logDebugFormat(TAG, "setMode(): mode = %d", state);
        pageState = state;

        if (state == PAGE_STATE_UNKNOWN && mode != MODE_RESTORE_ACCOUNT_KEY) {
            DebugLog.logInfo(TAG, "Stop Voip Service");
            CasperAgentManager.getInstance().stopVoipService(getActivity());
        }

        // Update UI
        final Activity activity = getActivity();
        if (null == activity || activity.isFinishing()) {
            DebugLog.logError(TAG, "setMode: activity is null or finishing");
            return;
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateUI();
            }
        });
    }

    /**
     * Toggles the selection: tapping the selected row clears it, and tapping another row replaces
     * it. Key server proxies are identified by their URL and every other type by its BLE address;
     * both are kept in selectedAddress.
     */
    private void setSelectedItem(final int position) {
        DebugLog.logDebugFormat(TAG, "setSelectedItem(): position = %d", position);

        final int itemCount = deviceAdapter.getCount();
        if ((position < 0) || (position >= itemCount)) {
            DebugLog.logErrorFormat(TAG, "position is invalid. count = %d", itemCount);
            return;
        }

        final KeyProxy bp = deviceAdapter.getItem(position);
        if (null == bp) {
            DebugLog.logError(TAG, "proxy should not be null");
            return;
        }

        if (bp.getType() == KeyProxy.KeyProxyType.KEY_SERVER) {
            KeyServerKeyProxy proxy = (KeyServerKeyProxy) bp;
            if (selectedAddress.equals(proxy.getKeyServerUrl())) {
                // deselect if already selected
                selectedAddress = "";
                selectedName = "";
                selectedProxy = null;

            } else {
                // select otherwise
                selectedAddress = proxy.getKeyServerUrl();
                selectedName = bp.getName();
                selectedProxy = proxy;
            }

        } else if (bp.getType() == KeyProxy.KeyProxyType.R2_KEY){
            R2KeyProxy proxy = (R2KeyProxy) bp;
            if (selectedAddress.equals(proxy.getBleAddress())) {
                // deselect if already selected
                selectedAddress = "";
                selectedName = "";
                selectedProxy = null;

            } else {
                // select otherwise
                selectedAddress = proxy.getBleAddress();
                selectedName = bp.getName();
                selectedProxy = proxy;
            }

        } else {
            // Types other than key server and R2 key are also cast to R2KeyProxy, so any such type
            // must be one.
            R2KeyProxy proxy = (R2KeyProxy) bp;
            if (selectedAddress.equals(proxy.getBleAddress())) {
                // deselect if already selected
                selectedAddress = "";
                selectedName = "";
                selectedProxy = null;

            } else {
                // select otherwise
                selectedAddress = proxy.getBleAddress();
                selectedName = bp.getName();
                selectedProxy = proxy;
            }
        }

        DebugLog.logDebugFormatIfEnabled(TAG, "setSelectedItem: bt device name = %s, address = %s", selectedName, selectedAddress);
        // Redraws the rows so the check icon follows the new selection.
        deviceAdapter.notifyDataSetChanged();
        updateUI();
    }

    /**
     * Device to restore, parsed from the arguments in onCreate. Non-null means restore mode and
     * gives updateUI the name for the titles.
     */
    private KeyDeviceItem restoredDevice = null;

    /**
     * Shows the saved paired card names as a toast before each scan, if any are stored.
     */
    private void loadSavedPairedCard() {
        String pairedCardName = KeyDeviceManager.getInstance().getMyPairedCardString();
        if (!TextUtils.isEmpty(pairedCardName)) {
            showToast(pairedCardName);
        }
    }

    /**
     * Starts a fresh scan. It stops one already running, clears the list and selection, and resets
     * confirmPending and scanning. It then asks KeyProxyManager for spare key proxies in spare and
     * restore modes, or R2 key proxies otherwise. scanning becomes true only when onDiscoverStart
     * arrives.
     */
    private void startDiscovery() {
        DebugLog.logDebug(TAG, "startDiscovery()");

        // Stop scanning if running
        if (scanning) {
            DebugLog.logWarn(TAG, "startDiscovery: stop the previous scanning");
            stopDiscovery();
        }

        // Reset internal book keeping
        deviceAdapter.clearDevices();
        deviceAdapter.notifyDataSetChanged();
        selectedAddress = "";
        selectedName = "";
        selectedProxy = null;
        confirmPending = false;
        scanning = false;

        // Update UI
        updateUI();
        final KeyProxy.KeyProxyType deviceType;
        if ((mode == MODE_SPARE_KEY) ||
                (mode == MODE_RESTORE_ACCOUNT_KEY)) {
            deviceType = KeyProxy.KeyProxyType.R2_SPARE_KEY;

        } else {
            deviceType = KeyProxy.KeyProxyType.R2_KEY;
        }

        loadSavedPairedCard();
        KeyProxyManager.getInstance().startDiscovery(deviceType, new KeyProxy.DiscoveryCallback() {
            @Override
            public void onDiscoverStart() {
                DebugLog.logDebug(TAG, "startDiscovery: onDiscoverStart()");
                // Scan state changes arrive on a library callback, so the UI update goes through
                // the handler.
                scanning = true;
                handler.sendEmptyMessage(MSG_UPDATE_UI);
            }

            @Override
            public void onDiscovered(final KeyProxy proxy) {
                DebugLog.logDebug(TAG, "startDiscovery: onDiscovered()");
                final Activity activity = getActivity();
                if (null == activity || activity.isFinishing()) {
                    DebugLog.logWarn(TAG, "startDiscovery: onDiscovered, activity is null or " +
                            "finishing, return");
                    return;
                }

                if (null == proxy) {
                    DebugLog.logWarn(TAG, "startDiscovery: onDiscovered, proxy " +
                            "should not be null");
                    return;
                }

                final String deviceName = proxy.getName();
                if (TextUtils.isEmpty(deviceName)) {
                    return;
                }

                // Only names that begin with IX in any letter case are listed; for example, ix
                // 1234 passes and Key 1234 is dropped.
                if (!deviceName.toUpperCase().startsWith("IX")) {
                    return;
                }

                // Filtering and adapter changes run on the UI thread because the adapter backs the
                // ListView.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        // Checked again on the UI thread because the activity may have started
                        // finishing since the callback.
                        if (activity.isFinishing()) {
                            DebugLog.logWarn(TAG, "startDiscovery: onDiscovered, run, activity" +
                                    " is finishing, return");
                            return;
                        }

                        DebugLog.logDebugFormatIfEnabled(TAG, "startDiscovery: onDiscovered: device name = %s", deviceName);

                        KeyDeviceManager keyDeviceManager = KeyDeviceManager.getInstance();
                        final KeyDeviceItem pairedKeyDeviceItem =
                                keyDeviceManager.getPairedKeyDeviceByName(deviceName);

                        // Normal mode lists every IX device, spare mode hides devices already
                        // verified, and restore mode lists only devices that are paired but not
                        // yet verified.
                        if (mode == MODE_NORMAL) {
                            /*
                             * All ix devices are listed.
                             */
                            deviceAdapter.addDevice(proxy);
                            sortDeviceList();

                        } else if (mode == MODE_SPARE_KEY) {
                            if ((null != pairedKeyDeviceItem) && (pairedKeyDeviceItem.bR2KeyVerified)) {
                                DebugLog.logDebugFormatIfEnabled(TAG, "onDiscovered: SPARE_KEY: this device %s already in verified key device list", deviceName);
                                return;

                            } else {
                                deviceAdapter.addDevice(proxy);
                                sortDeviceList();
                            }

                        } else if (mode == MODE_RESTORE_ACCOUNT_KEY) {
                            if (null == pairedKeyDeviceItem) {
                                DebugLog.logDebugFormatIfEnabled(TAG, "onDiscovered: RESTORE_ACCOUNT_KEY: this device %s is not in paired device list", deviceName);
                                return;

                            } else if (pairedKeyDeviceItem.bR2KeyVerified) {
                                DebugLog.logDebugFormatIfEnabled(TAG, "onDiscovered: RESTORE_ACCOUNT_KEY: this device %s already in verified key device list", deviceName);
                                return;

                            } else {
                                deviceAdapter.addDevice(proxy);
                                sortDeviceList();
                            }
                        }
                    }
                });
            }

            @Override
            public void onDiscoverFinished() {
                DebugLog.logDebug(TAG, "startDiscovery: onDiscoverFinished()");
                // The scan has ended on its own or was stopped, so the refresh button is enabled
                // again.
                scanning = false;
                handler.sendEmptyMessage(MSG_UPDATE_UI);
            }
        });
        updateUI();
    }

    /**
     * Must use the same device type as startDiscovery; both derive it from mode, which changes
     * only in onCreate.
     */
    private void stopDiscovery() {
        DebugLog.logDebug(TAG, "stopDiscovery()");
        final KeyProxy.KeyProxyType deviceType;
        if ((mode == MODE_SPARE_KEY) ||
                (mode == MODE_RESTORE_ACCOUNT_KEY)) {
            deviceType = KeyProxy.KeyProxyType.R2_SPARE_KEY;

        } else {
            deviceType = KeyProxy.KeyProxyType.R2_KEY;
        }
        KeyProxyManager.getInstance().stopDiscovery(deviceType);
    }

    /**
     * Sort/re-order device list by device name.
     */
    private void sortDeviceList() {
        // Sorts the adapter's own list in place, so notifyDataSetChanged is needed to redraw.
        Collections.sort(deviceAdapter.getDevices(), new Comparator() {
            public int compare(Object b1, Object b2) {
                return compareByName((KeyProxy) b1, (KeyProxy) b2);
            }
        });
        deviceAdapter.notifyDataSetChanged();
    }

    /**
     * Plain String.compareTo, so the order is case-sensitive, with capitals before lowercase.
     * Names are non-empty because onDiscovered drops empty ones.
     */
    private int compareByName(KeyProxy b1, KeyProxy b2) {
        return b1.getName().compareTo(b2.getName());
    }

    /**
     * Uses the secondary ValleTroHelper instance for the spare card. Success and failure both detach
     * the proxy and notify the host.
     */
    private void updateSpareV5Page1Info(final KeyProxy selectedKeyProxy, final KeyDeviceItem spareKeyDeviceItem) {
        DebugLog.logDebug(TAG, "updateSpareV5Page1Info()");

        // A non-V5 item returns without detaching the proxy or notifying the host.
        if (!spareKeyDeviceItem.isV5Key()) {
            DebugLog.logDebug(TAG, "updateSpareV5Page1Info: spareKeyDeviceItem should be V5 card");
            return;
        }

        ValleTroHelper.getSecondaryInstance().updatePage1Info(new ValleTroHelper.PageUpdateCallback() {
            @Override
            public void onFinished() {
                DebugLog.logDebug(TAG, "updateSpareV5Page1Info: update page 1 info finished");

                // The proxy is detached before the host is notified, both on finish and on fail.
                selectedKeyProxy.detach();
                onSpareKeyUpdated();
            }

            @Override
            public void onFail(int currentState) {
                DebugLog.logErrorFormat(TAG, "updateSpareV5Page1Info: update page 1 info fail, currentState = %d", currentState);

                /*
                 * Treat as an error and continue.
                 */
                selectedKeyProxy.detach();
                onSpareKeyUpdated();
            }
        });
    }

    /**
     * Entry point for a spare V5 card after the server update. Page 2 is written first and page 1
     * follows whatever its result, using the secondary ValleTroHelper instance.
     */
    final void updateSpareV5Page2Info(final KeyProxy selectedKeyProxy, final KeyDeviceItem spareKeyDeviceItem) {
        DebugLog.logDebug(TAG, "updateSpareV5Page2Info()");

        if (!spareKeyDeviceItem.isV5Key()) {
            DebugLog.logDebug(TAG, "updateSpareV5Page2Info: spareKeyDeviceItem should be V5 card");
            return;
        }

        ValleTroHelper.getSecondaryInstance().updatePage2Info(spareKeyDeviceItem, new ValleTroHelper.PageUpdateCallback() {
            @Override
            public void onFinished() {
                DebugLog.logDebug(TAG, "updateSpareV5Page2Info: updatePage2Info.onFinished");
                updateSpareV5Page1Info(selectedKeyProxy, spareKeyDeviceItem);
            }

            @Override
            public void onFail(int currentState) {
                DebugLog.logError(TAG, "updateSpareV5Page2Info:, updatePage2Info.onFail: currentState = " + currentState);
                updateSpareV5Page1Info(selectedKeyProxy, spareKeyDeviceItem);
            }
        });
    }

    /**
     * Refreshes the views from pageState, mode, scanning, selectedAddress and confirmPending; it
     * touches views directly, so it must run on the UI thread. The page-state switch runs first,
     * and the later button and progress settings override it wherever both touch the same view.
     */
    private void updateUI() {
        DebugLog.logDebugFormat(TAG, "updateUI(): mode = %d", mode);

        switch (pageState) {
            case PAGE_STATE_REGENERATE_KEY: {
                // The regenerate page replaces the scan buttons with the reset container and stops
                // scanning.
                progressBar.setVisibility(View.GONE);
                resetContainer.setVisibility(View.VISIBLE);
                hintView.setText(getString(R.string.oobe_email_regenerate_protected_key_description));
                refreshButton.setVisibility(View.GONE);
                confirmButton.setVisibility(View.GONE);
                stopDiscovery();
                break;
            }

            case PAGE_STATE_ACCOUNT_ALREADY_EXIST:
            case PAGE_STATE_ACCOUNT_NOT_EXIST: {
                resetContainer.setVisibility(View.GONE);
                refreshButton.setVisibility(View.GONE);
                confirmButton.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
                break;
            }

            case PAGE_STATE_ACCOUNT_KEY_ACTIVATED: {
                // Posted on every updateUI call in this state, and each post leads to onOobeDone.
                handler.sendEmptyMessage(MSG_OOBE_DONE);
                break;
            }

            default:
                break;
        }

        // Title
        if (mode == MODE_NORMAL) {
            titleView.setText(scanning
                            ? R.string.device_scanning_title
                    : R.string.device_scanned_title);

        } else if (mode == MODE_RESTORE_ACCOUNT_KEY) {
            // Restore titles include the name of the restored device.
            if (restoredDevice != null) {
                titleView.setText(scanning
                                ? getString(R.string.oobe_restore_device_scanning_title, restoredDevice.name)
                                : getString(R.string.oobe_restore_device_scanned_title, restoredDevice.name));
            } else {
                titleView.setText(scanning
                                ? R.string.device_scanning_title
                        : R.string.device_scanned_title);
            }

        } else if (mode == MODE_SPARE_KEY) {
            titleView.setText(scanning
                        ? R.string.device_scanning_title
                        : R.string.device_scanned_title);
        }

        // Button: refresh
        if (scanning) {
            // Refresh is disabled while scanning; its label reads searching unless a confirm is
            // pending.
            refreshButton.setEnabled(false);

            if (confirmPending) {
                refreshButton.setText(getString(R.string.refresh_devices));

            } else {
                refreshButton.setText(getString(R.string.key_searching));
            }

        } else {
            refreshButton.setEnabled(true);
            refreshButton.setText(getString(R.string.refresh_devices));
        }

        // Button: confirm
        confirmButton.setEnabled(!TextUtils.isEmpty(selectedAddress));

        if (confirmPending) {
            refreshButton.setVisibility(View.GONE);
            confirmButton.setVisibility(View.GONE);

            hintView.setVisibility(View.VISIBLE);
            videoLinkView.setVisibility(View.GONE);

            // Centers the hint only when it fits on one line, as measured by the view's current
            // layout.
            if (1 == hintView.getLineCount()) {
                hintView.setGravity(Gravity.CENTER);
            }

        } else {
            refreshButton.setVisibility(View.VISIBLE);
            confirmButton.setVisibility(View.VISIBLE);
            hintView.setVisibility(View.GONE);
            videoLinkView.setVisibility(View.VISIBLE);
        }

        // Always: progress action bar
        if (confirmPending) {
            progressBar.setVisibility(View.VISIBLE);

        } else {
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Backs the device list with a raw ArrayList of KeyProxy that sortDeviceList sorts in place.
     */
    private class DeviceListAdapter extends BaseAdapter {

        private ArrayList devices;

        public DeviceListAdapter() {
            super();
            devices = new ArrayList();
        }

        /**
         * Skips a proxy that is already present by equals, so repeated discovery reports don't add
         * duplicate rows.
         */
        public void addDevice(KeyProxy device) {
            if (!devices.contains(device)) {
                devices.add(device);
            }
        }

        public void clearDevices() {
            devices.clear();
        }

        @Override
        public KeyProxy getItem(int position) {
            return (KeyProxy) devices.get(position);
        }

        public ArrayList getDevices() {
            return devices;
        }

        @Override
        public int getCount() {
            return devices.size();
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        /**
         * Reuses recycled rows through the view holder. Each row is cast to R2KeyProxy, shows the
         * check icon when its BLE address equals selectedAddress, and falls back to Unknown Device
         * when the name is missing.
         */
        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            DeviceViewHolder viewHolder;

            if (view == null) {
                view = View.inflate(getActivity(), R.layout.device_list_item, null);
                viewHolder = new DeviceViewHolder();
                viewHolder.icon = (ImageView) view.findViewById(R.id.icon);
                viewHolder.nameView = (TextView) view.findViewById(R.id.name);

                view.setTag(viewHolder);

            }
            // The holder is read back from the tag for both new and recycled views.
            viewHolder = (DeviceViewHolder) view.getTag();

            if (viewHolder != null) {
                // General device information
                R2KeyProxy bp = (R2KeyProxy) getItem(i);
                String name = "";
                if (null != bp) {
                    name = bp.getName();
                    if (selectedAddress.equals(bp.getBleAddress())) {
                        viewHolder.icon.setVisibility(View.VISIBLE);

                    } else {
                        viewHolder.icon.setVisibility(View.INVISIBLE);
                    }

                } else {
                    viewHolder.icon.setVisibility(View.INVISIBLE);
                }

                if ((null == name) || name.equals("")) {
                    name = "Unknown Device";
                }

                // Show only the second word of a two-word device name
                StringTokenizer st = new StringTokenizer(name, " ");
                // For example, IX 1234 shows 1234, while IX or IX Key A are shown whole.
                int token_count = st.countTokens();
                if (token_count == 2) {
                    st.nextToken();
                    viewHolder.nameView.setText(st.nextToken());

                } else {
                    viewHolder.nameView.setText(name);
                }
            }

            return view;
        }

        private class DeviceViewHolder {
            ImageView icon;
            TextView nameView;
        }
    }

    /**
     * Receives the pairKeyProxy result in spare and restore modes. On success it builds a
     * KeyDeviceItem for the new spare key and looks up a paired device named by
     * extra_remove_key_name to delete. It sends both changes to the server in one
     * updateR2UserKeysToServer call. On failure it detaches the proxy and reports a connection
     * fail.
     */
    class BindPairCallback implements KeyProxy.PairListener {
        final SpareKeyDeviceFragment fragment;
        final R2KeyProxy keyProxy;
        BindPairCallback(final SpareKeyDeviceFragment fragment, final R2KeyProxy keyProxy) {
            this.fragment = fragment;
            this.keyProxy = keyProxy;
        }

        @Override
        public void onPairFail(final int failReason) {
            DebugLog.logError(TAG, "onRequestBindOK: pairKeyProxy.onPairFail()");
            // The proxy is detached before the host hears of the failure.
            keyProxy.detach();
            fragment.handler.sendEmptyMessage(MSG_CONNECTION_FAIL);
        }

        @Override
        public void onPairSuccess(final KeyProxy.KeyDataBlob keyDataBlob,
                                  final KeyProxy.ProtectedAppData protectedAppData) {
            DebugLog.logDebug(TAG, "onRequestBindOK: pairKeyProxy.onPairSuccess()");

            final KeyDeviceItem spareKeyDeviceItem =
                    new KeyDeviceItem(keyProxy.getName(), fragment.selectedAddress, keyDataBlob, protectedAppData);

            String removeKeyName = "";
            final Bundle arguments = fragment.getArguments();
            if (arguments != null) {
                // An empty or unknown name gives no item to remove; removeUserKey then stays null
                // and only the add is sent.
                removeKeyName = arguments.getString("extra_remove_key_name", "");
            }

            KeyDeviceManager keyDeviceManager = KeyDeviceManager.getInstance();
            final KeyDeviceItem removeKeyDeviceItem =
                    keyDeviceManager.getPairedKeyDeviceByName(removeKeyName);
            DebugLog.logDebugIfEnabled(TAG, "onRequestBindOK: spareKeyDeviceItem = " + spareKeyDeviceItem.getName());
            DebugLog.logDebugIfEnabled(TAG, "onRequestBindOK: removeKeyName = " + removeKeyName);
            // The add is always sent; the delete only when a device to replace was found.
            final AuthOP addUserKey = new AuthOP(AuthOP.OP_ADD, spareKeyDeviceItem);

            AuthOP removeUserKey = null;
            if (null != removeKeyDeviceItem) {
                removeUserKey = new AuthOP(AuthOP.OP_DEL, removeKeyDeviceItem);
            }

            RubyCloudManager.getInstance().updateR2UserKeysToServer(addUserKey, removeUserKey,
                    new BindUpdateCallback(this, removeKeyDeviceItem, spareKeyDeviceItem));
        }

        /**
         * Finishes spare pairing once the server list is updated. The local saved cards and the
         * paired device list are brought in line with the server. Then the proxy is detached and
         * the host notified, after the V5 page updates for V5 cards.
         */
        class BindUpdateCallback implements OnRubyCloudCallback {
            final BindPairCallback pairCallback;
            final KeyDeviceItem removeKeyDeviceItem;
            final KeyDeviceItem spareKeyDeviceItem;
            BindUpdateCallback(final BindPairCallback pairCallback,
                               final KeyDeviceItem removeKeyDeviceItem,
                               final KeyDeviceItem spareKeyDeviceItem) {
                this.pairCallback = pairCallback;
                this.removeKeyDeviceItem = removeKeyDeviceItem;
                this.spareKeyDeviceItem = spareKeyDeviceItem;
            }

            @Override
            public void onFailed(RestfulError error) {
                DebugLog.logError(TAG, "onRequestBindOK: updateR2UserKeysToServer.onFailed()");
                pairCallback.keyProxy.detach();
                // Failure also detaches the proxy before reporting a connection fail.
                pairCallback.fragment.handler.sendEmptyMessage(MSG_CONNECTION_FAIL);
            }

            @Override
            public void onSucceeded() {
                DebugLog.logDebug(TAG, "onRequestBindOK: updateR2UserKeysToServer.onSucceeded()");
                if (null != removeKeyDeviceItem) {
                    // update MyPairedCard list
                    SharedPrefManager.getInstance().deleteMyPairedCard(removeKeyDeviceItem.name);
                }

                MyCardPairResponse.Card pairedCard = new MyCardPairResponse.Card();
                pairedCard.name = pairCallback.keyProxy.getName();
                // Records the new spare among the saved paired cards under its proxy name.
                SharedPrefManager.getInstance().saveMyPairedCard(pairedCard);
                // Marked verified before being appended, so later spare and restore scans hide
                // this device.
                spareKeyDeviceItem.bR2KeyVerified = true;
                KeyDeviceManager.getInstance().appendPairedKeyDevice(spareKeyDeviceItem);
                // Called even when removeKeyDeviceItem is null; the result check below only logs.
                final KeyDeviceItem result = KeyDeviceManager.getInstance().removePairedKeyDevice(
                        removeKeyDeviceItem);
                if ((null != result) && (null != removeKeyDeviceItem)) {
                    DebugLog.logWarnFormat(TAG, "onRequestBindOK: updateR2UserKeysToServer." +
                            "onSucceeded: remove device name = %s success", removeKeyDeviceItem.getName());
                }

                if (spareKeyDeviceItem.isV5Key()) {
                    DebugLog.logDebug(TAG, "onRequestBindOK: updateR2UserKeysToServer.onSucceeded: spareKeyDeviceItem is V5 card");
                    pairCallback.fragment.updateSpareV5Page2Info(pairCallback.keyProxy, spareKeyDeviceItem);

                } else {
                    DebugLog.logDebug(TAG, "onRequestBindOK: updateR2UserKeysToServer.onSucceeded: spareKeyDeviceItem is R2 card");
                    pairCallback.keyProxy.detach();
                    pairCallback.fragment.onSpareKeyUpdated();
                }
            }
        }
    }

    /**
     * Connection callback for the connect made in onConfirmCompleted; each outcome unregisters it
     * from keyClient before acting.
     */
    private KeyClient.ConnectCallback connectCallback =
            new KeyClient.ConnectCallback() {
                @Override
                public void onConnected() {
                    DebugLog.logDebug(TAG, "KeyClient.ConnectCallback: onConnected()");
                    // Clean up
                    keyClient.unregisterConnectCallback(connectCallback);
                    // Bind info is requested only after the connection is up.
                    keyClient.requestBindInfo(new KeyClient.RequestBindInfoCallback() {
                        @Override
                        public void onRequestSuccess(final Bundle bundle) {
                            // SE state values are only logged; bind continues to onRequestBindOK
                            // for any value, including a missing one.
                            String  seStates = bundle.getString("BIND_DATA_SE_STATE", null);
                            if (seStates != null && "0000".equals(seStates)) {
                                DebugLog.logDebug(TAG, "SE is in INIT state");
                            } else if (seStates != null && "0200".equals(seStates)) {
                                DebugLog.logDebug(TAG, "SE is in NORMAL state");
                            }
                            onRequestBindOK();
                        }

                        @Override
                        public void onBindFail(int error) {
                            // A bind failure ends the pending confirm and reports the error to the
                            // host half a second later.
                            confirmPending = false;
                            handler.sendEmptyMessage(MSG_UPDATE_UI);
                            DebugLog.logError(TAG, "onBindFail reason: " + error);

                            handler.removeMessages(MSG_CONNECTION_FAIL);
                            handler.sendMessageDelayed(handler.obtainMessage(MSG_CONNECTION_FAIL, error, 0), 500);
                        }
                    });
                }

                @Override
                public void onConnectFail(int errorCode) {
                    DebugLog.logError(TAG, "KeyClient.ConnectCallback: onConnectFail, " +
                            "reason=" + errorCode);
                    // Clean up
                    keyClient.unregisterConnectCallback(connectCallback);
                    // Any earlier queued fail message is replaced, so the host gets one report
                    // carrying this error code.
                    handler.removeMessages(MSG_CONNECTION_FAIL);
                    handler.sendMessageDelayed(handler.obtainMessage(MSG_CONNECTION_FAIL, errorCode, 0), 500);
                }

                @Override
                public void onDisconnected() {
                    DebugLog.logWarn(TAG, "KeyClient.ConnectCallback: onDisconnected()");
                    // Clean up
                    keyClient.unregisterConnectCallback(connectCallback);
                    handler.removeMessages(MSG_CONNECTION_FAIL);
                    // A disconnect reports a fail with code 0, since the message is sent empty.
                    handler.sendEmptyMessageDelayed(MSG_CONNECTION_FAIL, 500);
                }
            };

}
