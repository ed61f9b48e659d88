/*
 * Runs key-server enrollment for one registration. It reads a JSON registration command and a
 * regenerate flag from the fragment arguments, then checks the domain entrance and the
 * certificate. It then runs a first-time OOBE or a ReOOBE against a discovered key server through
 * KeyProxyManager and KeyAttacher. When the attach completes, onKeyServerPerformDone stores the
 * account key as the activated key device and registers it with the Ruby cloud; when regenerating,
 * it first deletes the older R2 keys. Results are posted as UiHandler messages, which call the
 * OobeRegisterListener; uiMode and uiFailReason hold the screen state that updateUI renders.
 */
package app.keydevice;

import android.app.Activity;
import android.graphics.drawable.AnimationDrawable;
import android.os.BaseBundle;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import app.keyclient.HostKeyCryptoProviderImpl;
import app.keyserver.KeyServerUpdateKeyHelper;
import app.util.DebugLog;
import app.util.GsonDeserializer;

import bramevio.trueme.cloud.ruby.model.AuthOP;
import bramevio.trueme.cloud.ruby.model.RestfulError;
import bramevio.trueme.model.ApplicationContextHelper;
import bramevio.trueme.model.KeyDeviceManager;
import bramevio.trueme.model.RubyCloudManager;
import bramevio.trueme.model.SharedPrefManager;
import bramevio.trueme.model.listeners.OnRubyCloudCallback;
import bramevio.trueme.model.models.DomainEntrance;
import bramevio.trueme.model.models.KeyDeviceInfo;
import bramevio.trueme.model.models.KeyDeviceItem;
import bramevio.trueme.model.models.KeyServerCertificate;
import bramevio.trueme.model.models.KeyServerKeyInfo;
import bramevio.trueme.model.models.RubyCloudInfo;
import bramevio.trueme.model.models.UserKeyItem;
import bramevio.trueme.model.models.VoipRubyRegistrationCommand;
import bramevio.trueme.model.models.fail.FailReasonInfo;
import bramevio.trueme.ui.widget.BaseFragment;

import com.fiziico.r2.R;
import com.ix.sdk.key.AccountKeyInfo;
import com.ix.sdk.key.KeyAttacher;
import com.ix.sdk.key.KeyProxyManager;
import com.ix.sdk.key.SerializedKeyProxy;

import java.lang.ref.WeakReference;

import keyproxy.KeyProxy;

import org.json.JSONObject;

import app.listener.OobeRegisterListener;

public class KeyServerFragment extends BaseFragment {

    static final String TAG = DebugLog.getTagPrefix() + "KeyServerFragment";

    /**
     * When true, startKeyServerSession always runs a fresh OOBE instead of a ReOOBE, and a
     * successful registration first deletes the R2 keys held by the Ruby cloud. It is set only
     * from the fragment arguments in onViewCreated.
     */
    private boolean regenerateAccountKey = false;

    /**
     * Message codes posted to UiHandler. Their values 9 to 11 do not overlap the UI_MODE_ values,
     * and handleMessage switches on these codes, not on the modes.
     */
    private static final int UI_MODE_MSG_UI_INIT = 9;
    private static final int UI_MODE_MSG_REGISTER_SUCCESS = 10;
    private static final int UI_MODE_MSG_REGISTER_FAIL = 11;

    /**
     * Modes stored in uiMode. updateUI hides the progress bar in INIT, shows it while processing
     * and only logs in FAIL.
     */
    private static final int UI_MODE_INIT = 0;
    private static final int UI_MODE_REGISTER_IS_PROCESSING = 1;
    private static final int UI_MODE_REGISTER_FAIL = 3;

    /**
     * Current screen state, written by applyUiMode and read by updateUI. uiFailReason holds the
     * reason passed with the last mode change, which is 0 when setUiMode was used.
     */
    private int uiMode = UI_MODE_INIT;
    private int uiFailReason = 0;

    /**
     * Parsed in onViewCreated before startKeyServerSession runs. Its certificate supplies the
     * email, timestamp and signature, and its softKey tuple string decides between OOBE and
     * ReOOBE.
     */
    private VoipRubyRegistrationCommand registrationCommand;

    /**
     * Assigned in onCreateView, which runs before onViewCreated and onStart, the two lifecycle
     * callbacks that call updateUI.
     */
    private ProgressBar progressBar;

    /**
     * Receives the final success or failure. While it is null, gotoRegisterSuccessPage and
     * gotoRegisterFailPage only log.
     */
    private OobeRegisterListener registerListener;

    /**
     * Created in onCreate; onDestroy drops every message still queued on it.
     */
    private UiHandler uiHandler;

    /**
     * Set by the first onDiscovered of a discovery round so that later discoveries in the same
     * round are ignored. It is cleared on onDiscoverFinished and before each new discovery.
     */
    boolean keyServerDiscovered = false;

    /**
     * Guards the onOOBEDone and onOOBEFail callbacks of one performOOBE so that only the first of
     * them acts. It is reset just before performOOBE is called.
     */
    boolean oobeCompleted = false;

    /**
     * Same guard for the callbacks of performReOOBE.
     */
    boolean reOobeCompleted = false;

    // Count of R2 keys handled while clearing them from the Ruby server
    private int clearedKeyCount = 0;

    /**
     * Sends one delete request to the Ruby cloud for each R2 key in the cached cloud info. It
     * calls onRegisterListener.onSucceeded once every entry is accounted for. Missing cloud info
     * is the only case that calls onFailed, and it passes a null error. A failed delete counts the
     * same as a successful one, so the caller still sees success.
     */
    private void clearR2KeyFromRubyServer(final OnRubyCloudCallback onRegisterListener) {

        DebugLog.logDebug(TAG, "clearR2KeyFromRubyServer()");

        // The key list comes from the locally cached cloud info, not from a fresh server query.
        final RubyCloudInfo rubyInfo = RubyCloudManager.getInstance().getRubyCloudInfo();

        if (rubyInfo == null) {
            DebugLog.logError(TAG, "clearR2KeyFromRubyServer: rubyInfo should not be null");
            onRegisterListener.onFailed(null);
            return;
        }

        // A null or empty array means nothing to remove, so success is reported at once and the
        // counter is not touched.
        final UserKeyItem[] r2KeyArray = rubyInfo.getR2KeyArray();

        if (r2KeyArray == null) {

            DebugLog.logWarn(TAG, "clearR2KeyFromRubyServer: r2KeyArray is null");
            onRegisterListener.onSucceeded();
            return;

        } else if (r2KeyArray.length == 0) {

            DebugLog.logDebug(TAG, "clearR2KeyFromRubyServer: r2KeyArray is empty");
            onRegisterListener.onSucceeded();
            return;

        } else {
            DebugLog.logWarnFormat(TAG, "clearR2KeyFromRubyServer: r2KeyArray length = %d", r2KeyArray.length);
        }

        // Completion rule: the counter reaches count exactly once, and only that step calls
        // onSucceeded. Example: three keys where the second has an empty public key. The second is
        // counted at once, and the other two deletes bring the counter to 2 and then 3 when their
        // callbacks return. If every entry is skipped, success is reported inside the loop at the
        // last entry.
        clearedKeyCount = 0;
        final int count = r2KeyArray.length;

        for (int i = 0; i < count; i++) {

            // An entry with no usable public key cannot be deleted, so it counts as done right
            // away.
            if (r2KeyArray[i] == null || r2KeyArray[i].accountTuple == null || TextUtils.isEmpty(r2KeyArray[i].accountTuple.mR2UserKeyPublicKey)) {
                clearedKeyCount++;
                if (clearedKeyCount == count) {

                    DebugLog.logDebug(TAG, "clearR2KeyFromRubyServer: finish");
                    onRegisterListener.onSucceeded();
                }

            } else {

                DebugLog.logDebugFormatIfEnabled(TAG, "clearR2KeyFromRubyServer: removed device name = %s, user key = %s", r2KeyArray[i].name, r2KeyArray[i].accountTuple.mR2UserKeyPublicKey);

                // Builds a delete operation for this one key. Each request gets its own callback,
                // and each callback updates the shared counter.
                AuthOP authOP = new AuthOP(AuthOP.OP_DEL, r2KeyArray[i]);

                RubyCloudManager.getInstance().updateR2UserKeysToServer(null, authOP, new OnRubyCloudCallback() {

                    @Override
                    public void onSucceeded() {

                        DebugLog.logDebug(TAG, "clearR2KeyFromRubyServer: removed device, updateR2UserKeysToServer.onSucceeded()");

                        // The success and failure callbacks apply the same count-and-check step,
                        // so the order in which responses arrive does not matter.
                        clearedKeyCount++;
                        if (clearedKeyCount == count) {

                            DebugLog.logDebug(TAG, "clearR2KeyFromRubyServer: finish");
                            onRegisterListener.onSucceeded();
                        }
                    }

                    @Override
                    public void onFailed(RestfulError restfulError) {

                        DebugLog.logError(TAG, "clearR2KeyFromRubyServer: removed device, updateR2UserKeysToServer.onFailed()");

                        // A failed delete still advances the counter so the clearing can finish.
                        // The RestfulError is dropped here.
                        clearedKeyCount++;
                        if (clearedKeyCount == count) {

                            DebugLog.logDebug(TAG, "clearR2KeyFromRubyServer: finish");
                            onRegisterListener.onSucceeded();
                        }
                    }
                });
            }
        }
    }

    /**
     * Passes a failure to the listener together with the registration command and the saved
     * sign-up user token. When the token is empty, the given reason is replaced by a new
     * FailReasonInfo(100). When the reason is null, FailReasonInfo(100) is used as well.
     */
    private void gotoRegisterFailPage(FailReasonInfo failReason) {

        DebugLog.logError(TAG, "gotoKeyServerRegisterFailPage()");

        if (failReason != null) {
            DebugLog.logErrorFormat(TAG, "gotoKeyServerRegisterFailPage: fail reason = %d", failReason.getConstantsFailReason());
        }

        if (registerListener == null) {
            DebugLog.logError(TAG, "gotoKeyServerRegisterFailPage: listener should not be null");

        } else {

            // The token is read at the moment of failure, so it reflects whatever the sign-up flow
            // last saved.
            String userTokenString = SharedPrefManager.getInstance().loadSignUpContactUserToken();

            if (TextUtils.isEmpty(userTokenString)) {
                DebugLog.logError(TAG, "gotoKeyServerRegisterFailPage: userTokenString should not be empty");
                FailReasonInfo failReasonInfo = new FailReasonInfo(100);
                registerListener.onRegisterFail(registrationCommand, userTokenString, failReasonInfo);

            } else {

                if (failReason != null) {
                    registerListener.onRegisterFail(registrationCommand, userTokenString, failReason);

                } else {

                    FailReasonInfo failReasonInfo = new FailReasonInfo(100);
                    registerListener.onRegisterFail(registrationCommand, userTokenString, failReasonInfo);
                }
            }
        }
    }

    /**
     * Reached only from UiHandler on UI_MODE_MSG_REGISTER_SUCCESS.
     */
    private void gotoRegisterSuccessPage() {

        DebugLog.logDebug(TAG, "gotoKeyServerRegisterSuccessPage()");

        if (registerListener == null) {
            DebugLog.logError(TAG, "gotoKeyServerRegisterSuccessPage: listener should not be null");

        } else {
            registerListener.onRegisterSuccess();
        }
    }

    /** Called once OOBE or ReOOBE with the Key Server is done, registers the new key */
    final void onKeyServerPerformDone(String keyServerURL, KeyProxy discoveredKeyProxy, KeyProxy.BindInfo keyServerBindInfo, KeyProxy.KeyDataBlob keyDataBlob, KeyProxy.ProtectedAppData meshServerProtectedAppData) {

        // discoveredKeyProxy must not be null: getName is called for this log before any other
        // check.
        DebugLog.logDebugFormat(TAG, "onKeyServerPerformDone: discoveredKeyProxy name = %s, mbRegenerateAccountKey = %b", discoveredKeyProxy.getName(), regenerateAccountKey);

        // A result that arrives after the activity is gone is dropped, and no listener is
        // notified.
        if (isActivityUnavailable()) {
            DebugLog.logDebug(TAG, "onKeyServerPerformDone: activity is null or finishing");
            return;
        }

        // Re-reads the email from the certificate that startKeyServerSession already checked. An
        // empty email ends in fail reason 21.
        KeyServerCertificate keyServerCertificate = new KeyServerCertificate(registrationCommand.certificate);
        String certEmail = keyServerCertificate.getEmail();

        if (TextUtils.isEmpty(certEmail)) {
            DebugLog.logError(TAG, "onKeyServerPerformDone: email should not be empty");
            applyUiMode(UI_MODE_REGISTER_FAIL, 21);
            return;
        } else {

            // Precondition: the SDK must return an AccountKeyInfo as the protected app data, or
            // this cast throws ClassCastException. Its account name serves as the account public
            // key, and its key tuple goes onto the device item and into the saved OOBE data.
            AccountKeyInfo keyProxyProtectedAppData = (AccountKeyInfo) meshServerProtectedAppData;

            String keyServerAccountKeyPublicKey = keyProxyProtectedAppData.getAccountName();
            String keyServerAccountKeyTupleString = keyProxyProtectedAppData.getKeyTuple();

            DebugLog.logDebugFormatIfEnabled(TAG, "onKeyServerPerformDone: keyserver_accountKeyPublicKey = %s", keyServerAccountKeyPublicKey);
            DebugLog.logDebugFormatIfEnabled(TAG, "onKeyServerPerformDone: keyserver_encryptedAccountKeyTupleString = %s", keyServerAccountKeyTupleString);

            // Pack protected app data to hex string
            String keyServerProtectedAppDataHexString = KeyServerUpdateKeyHelper.getInstance().encodeProtectedAppData(meshServerProtectedAppData);

            // Cache it to KeyDeviceInfo in KeyDeviceManager
            KeyDeviceInfo meshKeyDeviceInfo = KeyDeviceManager.getInstance().getKeyDeviceInfo();
            // The account key is written to the shared KeyDeviceInfo before registration, so later
            // calls to getKeyDeviceInfo already see it.
            meshKeyDeviceInfo.accountKeyPublicKey = keyServerAccountKeyPublicKey;

            // The key server becomes the activated device under the fixed name "key_server". Its
            // userKey equals the account key, and the protected data and the key blob are both
            // kept on it as hex.
            KeyDeviceItem androidKeyServerKeyDevice = new KeyDeviceItem("key_server", null, null);
            androidKeyServerKeyDevice.userKey = keyServerAccountKeyPublicKey; // userKey == accountKey

            androidKeyServerKeyDevice.tupleString = keyServerAccountKeyTupleString; // Set to KeyDeviceItem
            androidKeyServerKeyDevice.setProtectedAppDataToHexString(keyProxyProtectedAppData); // Set to KeyDeviceItem
            androidKeyServerKeyDevice.setSerializedKeyProxyToHexString(keyDataBlob); // Set to KeyDeviceItem

            // Both updates happen before the cloud call, so they stay in place even when
            // registerForKeyServer fails.
            KeyDeviceManager.getInstance().setKeyDeviceInfo(meshKeyDeviceInfo); // Update KeyDeviceInfo
            KeyDeviceManager.getInstance().setActivatedKeyDevice(androidKeyServerKeyDevice); // Set activated key device

            // Register for key server
            KeyServerKeyInfo keyServerKeyInfo = new KeyServerKeyInfo();
            // Registration payload: the certificate email, the account public key, and the
            // hex-encoded protected app data in accountKeyTumple.
            keyServerKeyInfo.eMailAccount = certEmail;
            keyServerKeyInfo.accountKeyPublicKey = keyServerAccountKeyPublicKey;
            keyServerKeyInfo.accountKeyTumple = keyServerProtectedAppDataHexString;

            // On success the stored device is read again from KeyDeviceManager. On failure, a
            // FailReasonInfo(100) carrying the RestfulError goes to the fail page through the
            // handler.
            RubyCloudManager.getInstance().registerForKeyServer(true, keyServerKeyInfo, new OnRubyCloudCallback() {

                @Override
                public void onSucceeded() {

                    DebugLog.logDebug(TAG, "onKeyServerPerformDone: registerForKeyServer.onSucceeded()");

                    final KeyDeviceInfo meshKeyDeviceInfo = KeyDeviceManager.getInstance().getKeyDeviceInfo();

                    // A missing KeyDeviceInfo or activated device at this point ends in fail
                    // reason 21 instead of success.
                    if (meshKeyDeviceInfo != null && meshKeyDeviceInfo.activatedKeyDevice != null) {

                        try {

                            // Saves the key server URL and key tuple as a JSON string of the form
                            // {"url":...,"data":...}. A JSON error is only logged, and the flow
                            // continues to success.
                            JSONObject oobeDataObject = new JSONObject();
                            oobeDataObject.put("url", keyServerURL);
                            oobeDataObject.put("data", keyServerAccountKeyTupleString);

                            SharedPrefManager.getInstance().saveKeyServerOOBEData(oobeDataObject.toString());

                        } catch (Exception e) {
                            DebugLog.logError(TAG, "onKeyServerPerformDone: oobeDataObject exception: " + e.toString());
                        }

                        // Normal path: mark the activated device as R2-verified, store it again,
                        // remember its name as the last selected device, then post the success
                        // message.
                        if (!regenerateAccountKey) {

                            final KeyDeviceInfo meshKeyDeviceInfo2 = KeyDeviceManager.getInstance().getKeyDeviceInfo();
                            if (meshKeyDeviceInfo2 != null && meshKeyDeviceInfo2.activatedKeyDevice != null) {

                                meshKeyDeviceInfo2.activatedKeyDevice.bR2KeyVerified = true;
                                KeyDeviceManager.getInstance().setActivatedKeyDevice(meshKeyDeviceInfo2.activatedKeyDevice);
                                SharedPrefManager.getInstance().setLastSelectedDeviceName(meshKeyDeviceInfo2.activatedKeyDevice.getName());

                                uiHandler.sendEmptyMessage(UI_MODE_MSG_REGISTER_SUCCESS);

                            } else {

                                DebugLog.logError(TAG, "onKeyServerPerformDone: onKeyServerPerformDone: register.clearR2KeyFromRubyServer.onSucceeded, activatedKeyDevice should not be null");
                                applyUiMode(UI_MODE_REGISTER_FAIL, 21);
                            }

                        } else {

                            // Regenerate path: the old R2 keys are removed first, and the device
                            // is marked verified only after that finishes.
                            // clearR2KeyFromRubyServer fails only when cloud info is missing, so
                            // onFailed here receives a null error and sets UI reason 102.
                            DebugLog.logWarn(TAG, "onKeyServerPerformDone: register.onSucceeded, change account key, need remove older R2 keys from Ruby Server");

                            // Must remove older R2 keys relate with older account key from Ruby Server
                            clearR2KeyFromRubyServer(new OnRubyCloudCallback() {

                                @Override
                                public void onSucceeded() {

                                    DebugLog.logDebug(TAG, "onKeyServerPerformDone: register.clearR2KeyFromRubyServer.onSucceeded()");

                                    // Updates the device object held by the KeyDeviceInfo read in
                                    // the enclosing onSucceeded, then stores it again.
                                    meshKeyDeviceInfo.activatedKeyDevice.bR2KeyVerified = true;

                                    KeyDeviceManager.getInstance().setActivatedKeyDevice(meshKeyDeviceInfo.activatedKeyDevice);
                                    SharedPrefManager.getInstance().setLastSelectedDeviceName(meshKeyDeviceInfo.activatedKeyDevice.getName());

                                    uiHandler.sendEmptyMessage(UI_MODE_MSG_REGISTER_SUCCESS);
                                }

                                @Override
                                public void onFailed(RestfulError restfulError) {

                                    FailReasonInfo failReason = new FailReasonInfo(100);
                                    failReason.setRestfulError(restfulError);
                                    failReason.setUIFailReason(102);

                                    DebugLog.logError(TAG, "onKeyServerPerformDone: register.clearR2KeyFromRubyServer.onFailed: errorCode = " + failReason.getRestfulErrorCode() + ", errorMessage = " + failReason.getRestfulErrorMessage());
                                    uiHandler.sendMessage(uiHandler.obtainMessage(UI_MODE_MSG_REGISTER_FAIL, failReason));
                                }
                            });
                        }

                    } else {

                        DebugLog.logError(TAG, "onKeyServerPerformDone: register.clearR2KeyFromRubyServer.onSucceeded, activatedKeyDevice should not be null");
                        applyUiMode(UI_MODE_REGISTER_FAIL, 21);
                    }
                }

                @Override
                public void onFailed(final RestfulError restfulError) {

                    // Server rejection of the registration. The error code and message travel
                    // inside the FailReasonInfo to the listener; no UI reason is set on this path.
                    FailReasonInfo failReason = new FailReasonInfo(100);
                    failReason.setRestfulError(restfulError);

                    DebugLog.logError(TAG, "onKeyServerKeyReadyToRegister: registerForKeyServer.onFailed: errorCode = " + failReason.getRestfulErrorCode() + ", errorMessage = " + failReason.getRestfulErrorMessage());
                    uiHandler.sendMessage(uiHandler.obtainMessage(UI_MODE_MSG_REGISTER_FAIL, failReason));
                }
            });
        }
    }

    /**
     * Changes the mode without a fail reason, so uiFailReason becomes 0.
     */
    private void setUiMode(int newUiMode) {

        applyUiMode(newUiMode, 0);
    }

    /**
     * Records the new mode and reason, then schedules the matching UI work on UiHandler. For the
     * refresh modes, any queued UI_MODE_MSG_UI_INIT is removed first, so only one refresh is
     * pending. The fail mode posts a failure message: for example,
     * applyUiMode(UI_MODE_REGISTER_FAIL, 103) leads to gotoRegisterFailPage with
     * FailReasonInfo(100) and UI reason 103. When the activity is unavailable, nothing changes,
     * not even uiMode.
     */
    final void applyUiMode(int newUIMode, int failReason) {

        DebugLog.logDebugFormat(TAG, "setUIMode: uiMode = %d, uiFailReason = %d", newUIMode, failReason);

        if (isActivityUnavailable()) {
            DebugLog.logDebug(TAG, "setUIMode: activity is null or finishing");
            return;
        }

        uiMode = newUIMode;
        uiFailReason = failReason;

        switch(newUIMode) {

            case UI_MODE_INIT:
                DebugLog.logDebugIfEnabled(TAG, "setUIMode: INIT");
                // UI
                uiHandler.removeMessages(UI_MODE_MSG_UI_INIT);
                uiHandler.sendEmptyMessage(UI_MODE_MSG_UI_INIT);
                break;

            case UI_MODE_REGISTER_IS_PROCESSING:
                DebugLog.logDebugIfEnabled(TAG, "setUIMode: REGISTER_IS_PROCESSING");
                // UI
                uiHandler.removeMessages(UI_MODE_MSG_UI_INIT);
                uiHandler.sendEmptyMessage(UI_MODE_MSG_UI_INIT);
                break;

            case UI_MODE_REGISTER_FAIL:
                DebugLog.logError(TAG, "setUIMode: REGISTER_FAIL");

                FailReasonInfo failReasonInfo = new FailReasonInfo(100);
                failReasonInfo.setUIFailReason(failReason);

                DebugLog.logErrorFormat(TAG, "setUIMode: REGISTER_FAIL, UIFailReason = %d", failReasonInfo.getUIFailReason());

                // UI
                uiHandler.sendMessage(uiHandler.obtainMessage(UI_MODE_MSG_REGISTER_FAIL, failReasonInfo));
                break;

            // Unknown modes are handled like a refresh; updateUI has no case for them and changes
            // nothing.
            default:
                // UI
                uiHandler.removeMessages(UI_MODE_MSG_UI_INIT);
                uiHandler.sendEmptyMessage(UI_MODE_MSG_UI_INIT);
                break;
        }
    }

    /**
     * First-time enrollment: points KeyProxyManager at the key server URL and account, discovers a
     * key server, and runs performOOBE with a SerializedKeyProxy built from the certificate
     * values. Nothing happens if the activity is gone or the app has already completed OOBE.
     * Success continues in onKeyServerPerformDone; an attach failure ends in fail reason 103.
     */
    private void startKeyServerOOBE(String keyServerURL, String email, long timestamp, String signature) {

        DebugLog.logDebug(TAG, "startKeyServerOOBE()");

        if (isActivityUnavailable()) {
            DebugLog.logDebug(TAG, "startKeyServerOOBE: activity is null or finishing");
            return;
        }

        if (RubyCloudManager.getInstance().isOOBECompleted()) {
            DebugLog.logWarn(TAG, "startKeyServerOOBE: app is OOBE completed");
            return;
        }

        // UI
        setUiMode(UI_MODE_REGISTER_IS_PROCESSING);

        DebugLog.logDebugIfEnabled(TAG, "startKeyServerOOBE: keyServerURL = " + keyServerURL);
        DebugLog.logDebugIfEnabled(TAG, "startKeyServerOOBE: email = " + email);
        DebugLog.logDebugIfEnabled(TAG, "startKeyServerOOBE: timestamp = " + timestamp);
        DebugLog.logDebugIfEnabled(TAG, "startKeyServerOOBE: signature = " + signature);

        // The crypto provider is installed on the KeyProxyManager singleton before the key server
        // is enabled and discovery starts.
        final HostKeyCryptoProviderImpl hostKeyCryptoProvider = new HostKeyCryptoProviderImpl();
        KeyProxyManager.getInstance().setHostKeyCryptoProvider(hostKeyCryptoProvider);

        KeyProxyManager.getInstance().enableKeyServer(true, keyServerURL);
        KeyProxyManager.getInstance().setAccount(email);

        // Reset so that the first onDiscovered of this run is accepted.
        keyServerDiscovered = false;

        KeyProxyManager.getInstance().startDiscovery(KeyProxy.KeyProxyType.KEY_SERVER, new KeyProxy.DiscoveryCallback() {

            @Override
            public void onDiscoverStart() {

                // Nothing to do
                DebugLog.logDebug(TAG, "startKeyServerOOBE: startDiscover, onDiscoverStart");
            }

            @Override
            public void onDiscovered(final KeyProxy discoveredKeyProxy) {

                DebugLog.logDebug(TAG, "startKeyServerOOBE: startDiscover, onDiscovered");

                // Only the first key server found in a discovery round is attached. The flag stays
                // set until onDiscoverFinished.
                if (keyServerDiscovered) {

                    // Ignore repeated discovery callbacks
                    DebugLog.logWarn(TAG, "startKeyServerOOBE: startDiscover, Key Server is already discovered before");
                    return;

                } else {
                    keyServerDiscovered = true;
                }

                final String keyServerName = discoveredKeyProxy.getName();

                DebugLog.logDebugFormat(TAG, "startKeyServerOOBE: startDiscover, onDiscovered, key server name = %s", keyServerName);

                // Certificate values map onto the proxy fields: the email becomes the name, the
                // certificate timestamp the timestamp, and the signature the id.
                SerializedKeyProxy.Builder keyProxyBuilder = new SerializedKeyProxy.Builder();

                keyProxyBuilder.setName(email); // Here is account
                keyProxyBuilder.setTimestamp(timestamp);
                keyProxyBuilder.setId(signature);

                SerializedKeyProxy serializedKeyProxy = keyProxyBuilder.build();

                // Reset right before attaching so that the done/fail guard covers this performOOBE
                // only.
                oobeCompleted = false;

                // The attach uses the application context, not the activity, so it does not depend
                // on this fragment's activity.
                KeyAttacher.performOOBE(ApplicationContextHelper.getInstance().getContext(), discoveredKeyProxy, serializedKeyProxy, new KeyAttacher.KeyAttachListener() {

                    @Override
                    public void onAttaching() {

                        DebugLog.logDebug(TAG, "startKeyServerOOBE: performOOBE, onAttaching");
                    }

                    @Override
                    public void onAttached() {

                        DebugLog.logDebug(TAG, "startKeyServerOOBE: performOOBE, onAttached");
                    }

                    @Override
                    public void onOOBEDone(KeyProxy.BindInfo bindInfo, KeyProxy.KeyDataBlob keyDataBlob, KeyProxy.ProtectedAppData protectedAppData) {

                        DebugLog.logDebug(TAG, "startKeyServerOOBE: performOOBE, onOOBEDone");

                        // Whichever of onOOBEDone or onOOBEFail arrives first wins; any later
                        // callback is logged and ignored.
                        if (oobeCompleted) {
                            DebugLog.logError(TAG, "startKeyServerOOBE: performOOBE, onOOBEDone, already completed before");
                            return;
                        }
                        oobeCompleted = true;

                        onKeyServerPerformDone(keyServerURL, discoveredKeyProxy, bindInfo, keyDataBlob, protectedAppData);
                    }

                    @Override
                    public void onOOBEFail(int errorType) {

                        DebugLog.logErrorFormat(TAG, "startKeyServerOOBE: performOOBE, onOOBEFail, error = %d", errorType);

                        if (oobeCompleted) {
                            DebugLog.logError(TAG, "startKeyServerOOBE: performOOBE, onOOBEFail, already completed before");
                            return;
                        }
                        // A failure also marks the attach as completed, so a later onOOBEDone
                        // cannot start a registration.
                        oobeCompleted = true;

                        // UI
                        applyUiMode(UI_MODE_REGISTER_FAIL, 103);
                    }
                });
            }

            @Override
            public void onDiscoverFinished() {

                DebugLog.logDebug(TAG, "startKeyServerOOBE: startDiscover, onDiscoverFinished");

                // Clearing the flag lets a later discovery round attach again.
                keyServerDiscovered = false;
            }
        });
    }

    /**
     * Re-attaches to the key server using protected app data saved earlier, passed in as a hex
     * string. Otherwise it follows the same steps as startKeyServerOOBE. A parse failure and an
     * attach failure both end in fail reason 104.
     */
    private void startKeyServerREOOBE(final String keyServerURL, String email, long timestamp, String signature, String protectedAppDataHexString) {

        DebugLog.logDebug(TAG, "startKeyServerREOOBE()");

        if (isActivityUnavailable()) {
            DebugLog.logDebug(TAG, "startKeyServerREOOBE: activity is null or finishing");
            return;
        }

        if (RubyCloudManager.getInstance().isOOBECompleted()) {
            DebugLog.logWarn(TAG, "startKeyServerREOOBE: app is OOBE completed");
            return;
        }

        // UI
        setUiMode(UI_MODE_REGISTER_IS_PROCESSING);

        DebugLog.logDebugIfEnabled(TAG, "startKeyServerREOOBE: keyServerURL = " + keyServerURL);
        DebugLog.logDebugIfEnabled(TAG, "startKeyServerREOOBE: email = " + email);
        DebugLog.logDebugIfEnabled(TAG, "startKeyServerREOOBE: timestamp = " + timestamp);
        DebugLog.logDebugIfEnabled(TAG, "startKeyServerREOOBE: signature = " + signature);
        DebugLog.logDebugIfEnabled(TAG, "startKeyServerREOOBE: protoBufferDataHexString = " + protectedAppDataHexString);

        // Parse protected app data from hex string
        final KeyProxy.ProtectedAppData keyProxyProtectedAppData = KeyServerUpdateKeyHelper.getInstance().parseProtectedAppData(protectedAppDataHexString);

        // A hex string that KeyServerUpdateKeyHelper cannot parse yields null, and the flow stops
        // before any SDK setup.
        if (keyProxyProtectedAppData == null) {

            DebugLog.logError(TAG, "startKeyServerREOOBE: keyProxyProtectedAppData should not be null");
            applyUiMode(UI_MODE_REGISTER_FAIL, 104);

        } else {

            // Same setup order as the OOBE path: crypto provider, key server URL, account, then
            // discovery.
            final HostKeyCryptoProviderImpl hostKeyCryptoProvider = new HostKeyCryptoProviderImpl();
            KeyProxyManager.getInstance().setHostKeyCryptoProvider(hostKeyCryptoProvider);

            KeyProxyManager.getInstance().enableKeyServer(true, keyServerURL);
            KeyProxyManager.getInstance().setAccount(email);

            keyServerDiscovered = false;

            KeyProxyManager.getInstance().startDiscovery(KeyProxy.KeyProxyType.KEY_SERVER, new KeyProxy.DiscoveryCallback() {

                @Override
                public void onDiscoverStart() {

                    // Nothing to do
                    DebugLog.logDebug(TAG, "startKeyServerREOOBE: startDiscover, onDiscoverStart");
                }

                @Override
                public void onDiscovered(final KeyProxy discoveredKeyProxy) {

                    DebugLog.logDebug(TAG, "startKeyServerREOOBE: startDiscover, onDiscovered");

                    // Repeated discoveries in one round are ignored, as on the OOBE path.
                    if (keyServerDiscovered) {

                        // Ignore repeated discovery callbacks
                        DebugLog.logWarn(TAG, "startKeyServerREOOBE: startDiscover, Key Server is already discovered before");
                        return;

                    } else {
                        keyServerDiscovered = true;
                    }

                    final String keyServerName = discoveredKeyProxy.getName();

                    DebugLog.logDebugFormat(TAG, "startKeyServerREOOBE: startDiscover, onDiscovered, key server name = %s", keyServerName);

                    SerializedKeyProxy.Builder keyProxyBuilder = new SerializedKeyProxy.Builder();

                    keyProxyBuilder.setName(email); // Here is account
                    keyProxyBuilder.setTimestamp(timestamp);
                    keyProxyBuilder.setId(signature);

                    SerializedKeyProxy serializedKeyProxy = keyProxyBuilder.build();

                    // Reset just before performReOOBE so the guard below applies to this attach
                    // only.
                    reOobeCompleted = false;

                    // The parsed protected data is the extra input that distinguishes a ReOOBE
                    // from an OOBE.
                    KeyAttacher.performReOOBE(ApplicationContextHelper.getInstance().getContext(), discoveredKeyProxy, serializedKeyProxy, keyProxyProtectedAppData, new KeyAttacher.KeyAttachListener() {

                        @Override
                        public void onAttaching() {

                            DebugLog.logDebug(TAG, "startKeyServerREOOBE: performReOOBE, onAttaching");
                        }

                        @Override
                        public void onAttached() {

                            DebugLog.logDebug(TAG, "startKeyServerREOOBE: performReOOBE, onAttached");
                        }

                        @Override
                        public void onOOBEDone(KeyProxy.BindInfo bindInfo, KeyProxy.KeyDataBlob keyDataBlob, KeyProxy.ProtectedAppData protectedAppData) {

                            DebugLog.logDebug(TAG, "startKeyServerREOOBE: performReOOBE, onOOBEDone");

                            // Only the first of the done and fail callbacks acts; any later one
                            // returns after logging.
                            if (reOobeCompleted) {
                                DebugLog.logError(TAG, "startKeyServerOOBE: performReOOBE, onOOBEDone, already completed before");
                                return;
                            }
                            reOobeCompleted = true;

                            onKeyServerPerformDone(keyServerURL, discoveredKeyProxy, bindInfo, keyDataBlob, protectedAppData);
                        }

                        @Override
                        public void onOOBEFail(int errorType) {

                            DebugLog.logErrorFormat(TAG, "startKeyServerREOOBE: performReOOBE, onOOBEFail, error = %d", errorType);

                            if (reOobeCompleted) {
                                DebugLog.logError(TAG, "startKeyServerOOBE: performReOOBE, onOOBEDone, already completed before");
                                return;
                            }
                            reOobeCompleted = true;

                            // UI
                            applyUiMode(UI_MODE_REGISTER_FAIL, 104);
                        }
                    });
                }

                @Override
                public void onDiscoverFinished() {

                    DebugLog.logDebug(TAG, "startKeyServerREOOBE: startDiscover, onDiscoverFinished");

                    // Clearing the flag lets a later discovery round attach again.
                    keyServerDiscovered = false;
                }
            });
        }
    }

    /**
     * Checks its inputs in order and picks the attach mode, stopping at the first problem with
     * applyUiMode(UI_MODE_REGISTER_FAIL, reason). A missing domain entrance, URL, certificate,
     * email or signature gives reason 21; no key server permission gives 101. Example: with
     * regenerateAccountKey false, a non-empty softKey.tupleString runs ReOOBE, and a null softKey
     * or empty tuple runs OOBE. With regenerateAccountKey true, it always runs OOBE.
     */
    private void startKeyServerSession() {

        DebugLog.logDebugFormat(TAG, "startKeyServerSession: mbRegenerateAccountKey = %b", regenerateAccountKey);

        if (isActivityUnavailable()) {
            DebugLog.logDebug(TAG, "startKeyServerSession: activity is null or finishing");
            return;
        }

        if (RubyCloudManager.getInstance().isOOBECompleted()) {
            DebugLog.logWarn(TAG, "startKeyServerSession: app is OOBE completed");
            return;
        }

        // 1. Check domain entrance
        final DomainEntrance domainEntrance = SharedPrefManager.getInstance().loadDomainEntrance();

        if (domainEntrance == null) {

            DebugLog.logError(TAG, "startKeyServerSession: domainEntrance should not be null");
            applyUiMode(UI_MODE_REGISTER_FAIL, 21);

        } else if(!domainEntrance.hasKeyServerAccessPermission()){

            DebugLog.logError(TAG, "startKeyServerSession: no KeyServer access permission");
            applyUiMode(UI_MODE_REGISTER_FAIL, 101);

        } else {

            // 2. Get key server URL
            final String keyServerURL = domainEntrance.getKeyServerURL();

            if (TextUtils.isEmpty(keyServerURL)) {

                DebugLog.logError(TAG, "startKeyServerSession: keyServerURL should not be empty");
                applyUiMode(UI_MODE_REGISTER_FAIL, 21);

            } else {

                DebugLog.logDebugFormat(TAG, "startKeyServerSession: keyServerURL = %s", keyServerURL);

                // 3. Get and check certificate
                if (TextUtils.isEmpty(registrationCommand.certificate)) {

                    DebugLog.logError(TAG, "startKeyServerSession: certificate should not be empty");
                    applyUiMode(UI_MODE_REGISTER_FAIL, 21);

                } else {

                    final KeyServerCertificate keyServerCertificate = new KeyServerCertificate(registrationCommand.certificate);

                    String certEmail = keyServerCertificate.getEmail();
                    // The timestamp is not checked; only the email and signature must be
                    // non-empty.
                    long certTimestamp = keyServerCertificate.getTimestamp();
                    String certSignature = keyServerCertificate.getSignature();

                    if (TextUtils.isEmpty(certEmail)) {

                        DebugLog.logError(TAG, "startKeyServerSession: email should not be empty");
                        applyUiMode(UI_MODE_REGISTER_FAIL, 21);

                    } else if (TextUtils.isEmpty(certSignature)) {

                        DebugLog.logError(TAG, "startKeyServerSession: signature should not be empty");
                        applyUiMode(UI_MODE_REGISTER_FAIL, 21);

                    } else {

                        // 5. Check need regenerate account key or not
                        if (!regenerateAccountKey) {

                            // 6. Check need do OOBE to Key Server or ReOOBE to Key Server to register
                            // 6.1 Check protoBuffer data, if found, do ReOOBE to Key Server
                            String keyServerProtoBufferDataHexString = registrationCommand.softKey != null ? registrationCommand.softKey.tupleString : null;

                            if (!TextUtils.isEmpty(keyServerProtoBufferDataHexString)) {

                                DebugLog.logDebug(TAG, "startKeyServerSession: find keyServer protoBufferDataHexString, run ReOOBE");
                                startKeyServerREOOBE(keyServerURL, certEmail, certTimestamp, certSignature, keyServerProtoBufferDataHexString);

                            } else { // 6.2 If not found, do OOBE to Key Server to register

                                DebugLog.logDebug(TAG, "startKeyServerSession: not find keyServer protoBufferDataHexString, run OOBE");
                                startKeyServerOOBE(keyServerURL, certEmail, certTimestamp, certSignature);
                            }

                        } else {

                            DebugLog.logWarn(TAG, "startKeyServerSession: need regenerate account key for Key Server, run OOBE");
                            // Regenerating ignores any saved soft key, so a new account key comes
                            // from a fresh OOBE.
                            startKeyServerOOBE(keyServerURL, certEmail, certTimestamp, certSignature);
                        }
                    }
                }
            }
        }
    }

    /**
     * Renders uiMode by changing only the progress bar. The fail mode leaves the bar as it was and
     * just logs the reason.
     */
    private void updateUI() {

        DebugLog.logDebugFormatIfEnabled(TAG, "updateUI(): uiMode = %d", uiMode);

        Activity activity = getActivity();
        if (activity == null || activity.isFinishing()) {
            DebugLog.logDebug(TAG, "updateUI: activity is null or finishing");
            return;
        }

        switch (uiMode) {

            case UI_MODE_INIT:
                progressBar.setVisibility(View.GONE);
                break;

            case UI_MODE_REGISTER_IS_PROCESSING:
                progressBar.setVisibility(View.VISIBLE);
                break;

            case UI_MODE_REGISTER_FAIL:
                DebugLog.logErrorFormat(TAG, "updateUI: REGISTER_FAIL, uiFailReason = %d", uiFailReason);
                break;
        }
    }

    /**
     * Must be set before a result is posted. Without a listener, the success and fail pages only
     * log.
     */
    public void setOobeKeyServerRegisterListener(OobeRegisterListener l) {
        DebugLog.logDebugIfEnabled(TAG, "setOobeKeyServerRegisterListener(): add listener, " + l);
        registerListener = l;
    }

    /**
     * Creates uiHandler before onViewCreated can post to it. The no-argument Handler constructor
     * binds it to the looper of the thread running onCreate.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        DebugLog.logDebug(TAG, "onCreate()");

        super.onCreate(savedInstanceState);

        // UI Handle
        uiHandler = new UiHandler(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        DebugLog.logDebug(TAG, "onCreateView()");

        // Precondition: the key_server image must hold an AnimationDrawable, or the cast throws.
        // The animation starts at once and does not depend on uiMode.
        final View view = inflater.inflate(R.layout.fragment_keyserver, container, false);

        final ImageView keyServerImage = (ImageView) view.findViewById(R.id.key_server);
        final AnimationDrawable animationDrawable = (AnimationDrawable) keyServerImage.getDrawable();
        animationDrawable.start();

        progressBar = (ProgressBar) view.findViewById(R.id.sign_up_progress);

        return view;
    }

    /**
     * Clearing with null removes every pending message, so no success or fail message reaches the
     * listener after destruction.
     */
    @Override
    public void onDestroy() {

        DebugLog.logDebug(TAG, "onDestroy()");

        // Remove all UI threads callback when exit this context
        uiHandler.removeCallbacksAndMessages(null);

        super.onDestroy();
    }

    @Override
    public void onDestroyView() {

        DebugLog.logDebug(TAG, "onDestroyView()");

        super.onDestroyView();
    }

    @Override
    public void onStart() {

        DebugLog.logDebug(TAG, "onStart()");

        super.onStart();

        // Re-renders the current uiMode each time the fragment starts.
        updateUI();
    }

    @Override
    public void onStop() {

        DebugLog.logDebug(TAG, "onStop()");

        super.onStop();
    }

    /**
     * Reads the arguments and starts the session. Missing arguments or an empty JSON string fail
     * with reason 21 before any cloud or SDK work.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        DebugLog.logDebug(TAG, "onViewCreated()");

        super.onViewCreated(view, savedInstanceState);

        final BaseBundle bundle = getArguments();
        if (bundle == null) {
            DebugLog.logError(TAG, "onViewCreated: arguments should not be null");
            applyUiMode(UI_MODE_REGISTER_FAIL, 21);

        } else {

            final String voipRubyRegistrationCommandJsonString = bundle.getString("extra_voip_ruby_registration_json_string");
            // The regenerate flag defaults to false when the argument is absent.
            final boolean regenerateAccountKeyFromBundle = bundle.getBoolean("extra_regenerate_account_key", false);

            if (TextUtils.isEmpty(voipRubyRegistrationCommandJsonString)) {
                DebugLog.logError(TAG, "onViewCreated: voipRubyRegistrationCommandJsonString should not be empty");
                applyUiMode(UI_MODE_REGISTER_FAIL, 21);

            } else {

                // registrationCommand and regenerateAccountKey must be assigned before
                // startKeyServerSession, which reads both.
                this.registrationCommand = GsonDeserializer.fromJson(voipRubyRegistrationCommandJsonString, VoipRubyRegistrationCommand.class);
                this.regenerateAccountKey = regenerateAccountKeyFromBundle;

                updateUI();

                startKeyServerSession();
            }
        }
    }

    /** UI handler */
    private static class UiHandler extends Handler {

        /**
         * Held weakly so that queued messages do not keep the fragment alive; the raw
         * WeakReference is cast back in handleMessage.
         */
        private WeakReference fragment;

        UiHandler(KeyServerFragment fragment){
            this.fragment = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {

            // A message is dropped when the fragment has been collected or its activity is
            // unavailable.
            KeyServerFragment frag = (KeyServerFragment) fragment.get();

            if (frag == null || msg == null) {
                DebugLog.logWarn(TAG, "MsgHandler: fragment or msg is null");

            } else if (frag.isActivityUnavailable()) {
                DebugLog.logWarnFormat(TAG, "MsgHandler: activity is null or activity is finishing, msg = %d", msg.what);

            } else {

                DebugLog.logDebugFormat(TAG, "MsgHandler: msg = %d", msg.what);

                // Routes each code to a UI refresh, the success page or the fail page. For the
                // fail code, obj is cast to FailReasonInfo; a null obj is accepted, and
                // gotoRegisterFailPage then uses reason 100.
                switch (msg.what) {

                    case UI_MODE_MSG_UI_INIT:
                        frag.updateUI();
                        break;

                    case UI_MODE_MSG_REGISTER_SUCCESS:
                        frag.gotoRegisterSuccessPage();
                        break;

                    case UI_MODE_MSG_REGISTER_FAIL:

                        FailReasonInfo failReason = (FailReasonInfo) msg.obj;
                        frag.gotoRegisterFailPage(failReason);
                        break;
                }
            }
        }
    }
}
