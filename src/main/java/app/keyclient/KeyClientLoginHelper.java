/*
 * Drives automatic sign-in to a paired key device or a key server and reports each outcome through
 * LoginCallback events. autoLogin can refresh the domain entrance first, then
 * selectNewKeyDeviceIfNoKeyServer picks the last selected paired device and hands it to
 * connectNewKeyDevice. connectNewKeyDevice checks prerequisites and launches the key client
 * through KeyAttacher. Several of its failures fall back to connectNewKeyDeviceRetry, which runs
 * the same steps but never retries again. All of this runs on a shared singleton, which also holds
 * a list of registered callbacks that autoLogin fans events out to, and a main-looper handler
 * whose timeout messages only log.
 */
package app.keyclient;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import bramevio.trueme.cloud.ruby.Callback.AutoLoginRetryCallback;
import bramevio.trueme.cloud.ruby.Callback.DefaultCallback;
import bramevio.trueme.cloud.ruby.Callback.ProtectDataCallBack;
import bramevio.trueme.cloud.ruby.model.Entrance;
import bramevio.trueme.cloud.ruby.model.RestfulError;
import bramevio.trueme.model.ApplicationContextHelper;
import bramevio.trueme.model.KeyDeviceManager;
import bramevio.trueme.model.RubyCloudManager;
import bramevio.trueme.model.SharedPrefManager;
import bramevio.trueme.model.models.ContactShortcut;
import bramevio.trueme.model.models.DomainEntrance;
import bramevio.trueme.model.models.KeyDeviceItem;

import util.AppLogger;
import app.util.WalletUtils;

import com.ix.sdk.key.KeyAttacher;
import com.ix.sdk.key.KeyAttacher.LaunchCallback;
import com.ix.sdk.key.KeyProxyManager;

import keyproxy.KeyProxy;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class KeyClientLoginHelper {
    /**
     * Log tag built from the logger's shared prefix, so every message of this class can be
     * filtered together.
     */
    static final String TAG = AppLogger.getTagPrefix() + "KeyClientLoginHelper";

    /**
     * One attempt can raise onConnected once the key client attaches, then onSuccess when the
     * launch is done, or onFail for any failed check, regeneration or launch failure that is not
     * retried.
     */
    public interface LoginCallback {
        void onConnected();
        void onFail();
        void onSuccess();
    }

    /**
     * Created lazily by getInstance and then shared, so the registered callback list and the
     * handler are the same for every caller.
     */
    private static KeyClientLoginHelper instance;

    /**
     * Bound to the main looper in the constructor. It maps message codes 1 and 2 to the two
     * timeout hooks.
     */
    private MsgHandler handler;

    private Context context;

    /**
     * Raw list of LoginCallback objects. Every read and write of it goes through the
     * KeyClientLoginHelper.class lock, the same lock getInstance uses.
     */
    private ArrayList callbacks = new ArrayList();

    /**
     * Starts false and is read by isLoggedIn and isAutoLoginOngoing.
     */
    private boolean loggedIn = false;

    /**
     * Checks run in a fixed order: item, verification, sign-up contact and its email, then network
     * or Bluetooth, the tuple string, the domain entrance and key server permission. Launch comes
     * last. A missing or unverified item, contact or email, Bluetooth problem, tuple or entrance
     * ends in onFail. No network, no permission and a launch failure fall back to
     * connectNewKeyDeviceRetry. Regeneration failure and an empty key server URL also end in
     * onFail. Every retry is made with the flag false.
     */
    private void connectNewKeyDevice(boolean bConnectKeyServerFirst, KeyDeviceItem selectedKeyItem, final LoginCallback callback) {
        AppLogger.logDebug(TAG, "connectNewKeyDevice(): bConnectKeyServerFirst = " + bConnectKeyServerFirst);
        Context context = ApplicationContextHelper.getInstance().getContext();
        String lastSelectedDeviceName = SharedPrefManager.getInstance().getLastSelectedDeviceName();
        if (!TextUtils.isEmpty(lastSelectedDeviceName)) {
            AppLogger.logDebug(TAG, "connectNewKeyDevice, lastSelectedR2Card = " + lastSelectedDeviceName);
        }
        // The fallback target is looked up by the last selected device name, not taken from
        // selectedKeyItem. If no paired device has that name, this is null, and any fallback ends
        // in onFail at the retry's first check.
        final KeyDeviceItem keyDeviceItem = KeyDeviceManager.getInstance().getPairedKeyDeviceByName(lastSelectedDeviceName);
        // These two checks run before the activated device is set, so a null or unverified item
        // leaves the activated device unchanged.
        if (selectedKeyItem == null) {
            AppLogger.logError(TAG, "connectNewKeyDevice: selectedKeyItem should not be null");
            callback.onFail();
            return;
        }
        if (!selectedKeyItem.bR2KeyVerified) {
            AppLogger.logError(TAG, "connectNewKeyDevice: selectedKeyItem.bR2KeyVerified should be true");
            callback.onFail();
            return;
        }
        ContactShortcut signUpContact = SharedPrefManager.getInstance().loadSignUpContact();
        if (signUpContact == null) {
            AppLogger.logWarn(TAG, "connectNewKeyDevice: signUpContact should not be null");
            callback.onFail();
            return;
        }
        final String signUpContactEmail = signUpContact.getEmail();
        if (TextUtils.isEmpty(signUpContactEmail)) {
            AppLogger.logWarn(TAG, "connectNewKeyDevice: signUpContactEmail should not be empty");
            callback.onFail();
            return;
        }
        // The device is marked activated before the network and Bluetooth checks, so it stays
        // activated even when a later check fails.
        KeyDeviceManager.getInstance(context).setActivatedKeyDevice(selectedKeyItem);
        // Key server items need a network connection; every other item needs Bluetooth present and
        // switched on.
        if (selectedKeyItem.isKeyServerType()) {
            if (!WalletUtils.isNetworkAvailable(context)) {
                AppLogger.logError(TAG, "connectNewKeyDevice: KeyServerType, network error");
                // Whatever bConnectKeyServerFirst and isCardType are, each of the three branches
                // below makes the same retry call with the flag false and the same wrapper
                // callback.
                if (bConnectKeyServerFirst) {
                    if (selectedKeyItem.isCardType()) {
                        AppLogger.logError(TAG, "connectNewKeyDevice: KeyServerType, network error, need retry connect selected r2 card");
                        // The wrapper translates the retry callback into LoginCallback terms:
                        // onSucceeded is reported as onSuccess, the other two events pass through
                        // unchanged.
                        connectNewKeyDeviceRetry(false, keyDeviceItem, new AutoLoginRetryCallback() {
                            @Override
                            public void onFail() {
                                callback.onFail();
                            }

                            @Override
                            public void onConnected() {
                                callback.onConnected();
                            }

                            @Override
                            public void onSucceeded() {
                                callback.onSuccess();
                            }
                        });
                        return;
                    }
                    connectNewKeyDeviceRetry(false, keyDeviceItem, new AutoLoginRetryCallback() {
                        @Override
                        public void onFail() {
                            callback.onFail();
                        }

                        @Override
                        public void onConnected() {
                            callback.onConnected();
                        }

                        @Override
                        public void onSucceeded() {
                            callback.onSuccess();
                        }
                    });
                    return;
                }
                connectNewKeyDeviceRetry(false, keyDeviceItem, new AutoLoginRetryCallback() {
                    @Override
                    public void onFail() {
                        callback.onFail();
                    }

                    @Override
                    public void onConnected() {
                        callback.onConnected();
                    }

                    @Override
                    public void onSucceeded() {
                        callback.onSuccess();
                    }
                });
                return;
            }
        } else {
            // getDefaultAdapter returns null on hardware without Bluetooth, which is reported as a
            // failure here rather than retried.
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (bluetoothAdapter == null) {
                AppLogger.logError(TAG, "connectNewKeyDevice: CardType, btAdapter should not be null");
                callback.onFail();
                return;
            } else if (!bluetoothAdapter.isEnabled()) {
                AppLogger.logError(TAG, "connectNewKeyDevice: CardType, BT off");
                callback.onFail();
                return;
            }
        }
        AppLogger.logWarn(TAG, "connectNewKeyDevice: Key Client Not Login");
        // The two keys are read only so the regeneration path can log whether each is present. The
        // tuple string must be non-empty to go on.
        final String seKey = selectedKeyItem.seKey;
        final String userKey = selectedKeyItem.userKey;
        final String tupleString = selectedKeyItem.tupleString;
        if (TextUtils.isEmpty(tupleString)) {
            AppLogger.logError(TAG, "connectNewKeyDevice: accountKeyTupleString should not be empty");
            callback.onFail();
            return;
        }
        // The domain entrance loaded from shared preferences supplies both the key server
        // permission check and, later, the key server URL.
        final DomainEntrance domainEntrance = SharedPrefManager.getInstance().loadDomainEntrance();
        if (domainEntrance == null) {
            AppLogger.logError(TAG, "connectNewKeyDevice: domainEntrance should not be null");
            callback.onFail();
            return;
        }
        if (selectedKeyItem.isKeyServerType()) {
            AppLogger.logDebug(TAG, "connectNewKeyDevice: keyDeviceItem is key server type");
            // Without permission the fallback runs on the last selected device. If that device is
            // a card, the retry skips this permission check and can still succeed. If it is a key
            // server item, the retry reports onFail at the same check.
            if (!domainEntrance.hasKeyServerAccessPermission()) {
                AppLogger.logError(TAG, "connectNewKeyDevice: no KeyServer access permission");
                connectNewKeyDeviceRetry(false, keyDeviceItem, new AutoLoginRetryCallback() {
                    @Override
                    public void onFail() {
                        callback.onFail();
                    }

                    @Override
                    public void onConnected() {
                        callback.onConnected();
                    }

                    @Override
                    public void onSucceeded() {
                        callback.onSuccess();
                    }
                });
                return;
            }
        }
        // Both values are decoded from hex strings held on the item. When protected app data is
        // stored, the launch starts at once, without regeneration and without the KeyProxyManager
        // setup done on the regeneration path.
        KeyProxy keyProxy = selectedKeyItem.getKeyProxyFromHexString();
        KeyProxy.ProtectedAppData protectedAppData = selectedKeyItem.getProtectedAppDataFromHexString();
        if (protectedAppData != null) {
            // onAttaching only logs. onAttached reports onConnected. onLaunchDone starts a profile
            // update and then reports onSuccess. onLaunchFail falls back to the retry with the
            // last selected device.
            KeyAttacher.performLaunch(ApplicationContextHelper.getInstance().getContext(), keyProxy, protectedAppData, new LaunchCallback() {
                @Override
                public void onAttaching() {
                    AppLogger.logDebug(TAG, "connectNewKeyDevice: performLaunch.onAttaching");
                }

                @Override
                public void onAttached() {
                    AppLogger.logDebug(TAG, "connectNewKeyDevice: performLaunch.onAttached");
                    callback.onConnected();
                }

                @Override
                public void onLaunchDone() {
                    AppLogger.logDebug(TAG, "connectNewKeyDevice: performLaunch.onLaunchDone");
                    // The profile update is started before the caller hears onSuccess, so a
                    // success handler runs after that update has been requested.
                    RubyCloudManager.getInstance().updateLatestAccountProfile();
                    callback.onSuccess();
                }

                @Override
                public void onLaunchFail(int error) {
                    // The log names selectedKeyItem and its error code, but the retry that follows
                    // targets the last selected device.
                    AppLogger.logErrorFormat(TAG, "connectNewKeyDevice: performLaunch.onLaunchFail, selectedKeyItem name = %s, error = %d", selectedKeyItem.getName(), error);
                    KeyClientLoginHelper.this.connectNewKeyDeviceRetry(false, keyDeviceItem, new AutoLoginRetryCallback() {
                        @Override
                        public void onFail() {
                            callback.onFail();
                        }

                        @Override
                        public void onConnected() {
                            callback.onConnected();
                        }

                        @Override
                        public void onSucceeded() {
                            callback.onSuccess();
                        }
                    });
                }
            });
            return;
        }
        // Reached only when the item holds no protected app data: new data is requested, and the
        // launch waits for this callback.
        RubyCloudManager.getInstance().regenerateProtectDataByReOOBE(new ProtectDataCallBack() {
            @Override
            public void onSucceeded(final KeyProxy.ProtectedAppData protectedAppData) {
                // A null key proxy is noticed only after regeneration has finished. It is reported
                // as onFail, not retried.
                if (keyProxy == null) {
                    AppLogger.logError(TAG, "connectNewKeyDevice: keyProxy should not null");
                    callback.onFail();
                } else if (protectedAppData == null) {
                    AppLogger.logError(TAG, "connectNewKeyDevice: protectedAppData should not null");
                    callback.onFail();
                } else {
                    // Key material is never written to the log, only whether it is present.
                    AppLogger.logDebugFormatIfEnabled(TAG, "connectNewKeyDevice: seKey = %s", TextUtils.isEmpty(seKey) ? "empty" : "set");
                    AppLogger.logDebugFormatIfEnabled(TAG, "connectNewKeyDevice: userKey = %s", TextUtils.isEmpty(userKey) ? "empty" : "set");
                    AppLogger.logDebugFormatIfEnabled(TAG, "connectNewKeyDevice: accountKeyTupleString = %s", TextUtils.isEmpty(tupleString) ? "empty" : "set");
                    // KeyProxyManager is configured in order before the launch: host crypto
                    // provider, then the sign-up account, then the key server mode.
                    HostKeyCryptoProviderImpl hostKeyCryptoProviderImpl = new HostKeyCryptoProviderImpl();
                    KeyProxyManager.getInstance().setHostKeyCryptoProvider(hostKeyCryptoProviderImpl);
                    KeyProxyManager.getInstance().setAccount(signUpContactEmail);
                    String keyServerURL;
                    // Key server items enable the key server with the entrance URL. Card items
                    // disable it and pass a null URL. An empty URL ends in onFail rather than a
                    // retry.
                    if (selectedKeyItem.isKeyServerType()) {
                        AppLogger.logDebug(TAG, "connectNewKeyDevice: keyDeviceItem is key server type");
                        keyServerURL = domainEntrance.getKeyServerURL();
                        if (TextUtils.isEmpty(keyServerURL)) {
                            AppLogger.logError(TAG, "connectNewKeyDevice: keyServerURL should not be empty");
                            callback.onFail();
                            return;
                        }
                        AppLogger.logDebugFormat(TAG, "connectNewKeyDevice: keyServerURL = %s", keyServerURL);
                        KeyProxyManager.getInstance().enableKeyServer(true, keyServerURL);
                    } else {
                        AppLogger.logDebug(TAG, "connectNewKeyDevice: keyDeviceItem is card type");
                        KeyProxyManager.getInstance().enableKeyServer(false, null);
                    }
                    // This launch reports events the same way as the stored-data launch above,
                    // including the retry on onLaunchFail.
                    KeyAttacher.performLaunch(ApplicationContextHelper.getInstance().getContext(), keyProxy, protectedAppData, new LaunchCallback() {
                        @Override
                        public void onAttaching() {
                            AppLogger.logDebug(TAG, "connectNewKeyDevice: performLaunch.onAttaching");
                        }

                        @Override
                        public void onAttached() {
                            AppLogger.logDebug(TAG, "connectNewKeyDevice: performLaunch.onAttached");
                            callback.onConnected();
                        }

                        @Override
                        public void onLaunchDone() {
                            AppLogger.logDebug(TAG, "connectNewKeyDevice: performLaunch.onLaunchDone");
                            RubyCloudManager.getInstance().updateLatestAccountProfile();
                            callback.onSuccess();
                        }

                        @Override
                        public void onLaunchFail(int error) {
                            AppLogger.logErrorFormat(TAG, "connectNewKeyDevice: performLaunch.onLaunchFail, selectedKeyItem name = %s, error = %d", selectedKeyItem.getName(), error);
                            KeyClientLoginHelper.this.connectNewKeyDeviceRetry(false, keyDeviceItem, new AutoLoginRetryCallback() {
                                @Override
                                public void onFail() {
                                    callback.onFail();
                                }

                                @Override
                                public void onConnected() {
                                    callback.onConnected();
                                }

                                @Override
                                public void onSucceeded() {
                                    callback.onSuccess();
                                }
                            });
                        }
                    });
                }
            }

            // A regeneration failure is passed straight to the caller, with no retry.
            @Override
            public void onFail() {
                callback.onFail();
            }
        });
    }

    /**
     * Runs the same checks and launch steps as connectNewKeyDevice, but reports every failure as
     * onFail and never starts another attempt, so one auto login makes at most one retry. The
     * caller's callback gets onConnected, onSucceeded or onFail from here.
     */
    final void connectNewKeyDeviceRetry(boolean bConnectKeyServerFirst, KeyDeviceItem selectedKeyItem, AutoLoginRetryCallback callback) {
        AppLogger.logDebug(TAG, "connectNewKeyDeviceRetry(): bConnectKeyServerFirst = " + bConnectKeyServerFirst);
        Context context = ApplicationContextHelper.getInstance().getContext();
        // The last selected name is only logged here. The device used is the selectedKeyItem
        // argument.
        String lastSelectedDeviceName = SharedPrefManager.getInstance().getLastSelectedDeviceName();
        if (!TextUtils.isEmpty(lastSelectedDeviceName)) {
            AppLogger.logDebug(TAG, "connectNewKeyDeviceRetry, lastSelectedR2Card = " + lastSelectedDeviceName);
        }
        if (selectedKeyItem == null) {
            AppLogger.logError(TAG, "connectNewKeyDeviceRetry: selectedKeyItem should not be null");
            callback.onFail();
            return;
        }
        if (!selectedKeyItem.bR2KeyVerified) {
            AppLogger.logError(TAG, "connectNewKeyDeviceRetry: selectedKeyItem.bR2KeyVerified should be true");
            callback.onFail();
            return;
        }
        ContactShortcut signUpContact = SharedPrefManager.getInstance().loadSignUpContact();
        if (signUpContact == null) {
            AppLogger.logWarn(TAG, "connectNewKeyDeviceRetry: signUpContact should not be null");
            callback.onFail();
            return;
        }
        String signUpContactEmail = signUpContact.getEmail();
        if (TextUtils.isEmpty(signUpContactEmail)) {
            AppLogger.logWarn(TAG, "connectNewKeyDeviceRetry: signUpContactEmail should not be empty");
            callback.onFail();
            return;
        }
        KeyDeviceManager.getInstance(context).setActivatedKeyDevice(selectedKeyItem);
        KeyDeviceManager.getInstance().getPairedKeyDeviceList();
        if (selectedKeyItem.isKeyServerType()) {
            // Without network, each branch below reports onFail whatever the flag and card type
            // are.
            if (!WalletUtils.isNetworkAvailable(context)) {
                AppLogger.logError(TAG, "connectNewKeyDeviceRetry: KeyServerType, network error");
                if (bConnectKeyServerFirst) {
                    if (selectedKeyItem.isCardType()) {
                        AppLogger.logError(TAG, "connectNewKeyDeviceRetry: KeyServerType, network error, need retry connect selected r2 card");
                        callback.onFail();
                        return;
                    }
                    callback.onFail();
                    return;
                }
                callback.onFail();
                return;
            }
        } else {
            // Card-type items need a Bluetooth adapter that is present and switched on.
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (bluetoothAdapter == null) {
                AppLogger.logError(TAG, "connectNewKeyDeviceRetry: CardType, btAdapter should not be null");
                callback.onFail();
                return;
            } else if (!bluetoothAdapter.isEnabled()) {
                AppLogger.logError(TAG, "connectNewKeyDeviceRetry: CardType, BT off");
                callback.onFail();
                return;
            }
        }
        final String seKey = selectedKeyItem.seKey;
        final String userKey = selectedKeyItem.userKey;
        final String tupleString = selectedKeyItem.tupleString;
        // An empty tuple string ends the retry with onFail before the domain entrance is read.
        if (TextUtils.isEmpty(tupleString)) {
            AppLogger.logError(TAG, "connectNewKeyDeviceRetry: accountKeyTupleString should not be empty");
            callback.onFail();
            return;
        }
        final DomainEntrance domainEntrance = SharedPrefManager.getInstance().loadDomainEntrance();
        if (domainEntrance == null) {
            AppLogger.logError(TAG, "connectNewKeyDeviceRetry: domainEntrance should not be null");
            callback.onFail();
            return;
        }
        // Only key server items need the entrance permission here, so a card item without it still
        // goes on to launch.
        if (selectedKeyItem.isKeyServerType()) {
            AppLogger.logError(TAG, "connectNewKeyDeviceRetry: lastSelectR2Card is key server type");
            if (!domainEntrance.hasKeyServerAccessPermission()) {
                AppLogger.logError(TAG, "connectNewKeyDeviceRetry: no KeyServer access permission");
                callback.onFail();
                return;
            }
        }
        // With stored protected data the launch starts at once. A launch failure becomes onFail
        // instead of a further retry.
        KeyProxy keyProxy = selectedKeyItem.getKeyProxyFromHexString();
        KeyProxy.ProtectedAppData protectedAppData = selectedKeyItem.getProtectedAppDataFromHexString();
        if (protectedAppData != null) {
            KeyAttacher.performLaunch(ApplicationContextHelper.getInstance().getContext(), keyProxy, protectedAppData, new LaunchCallback() {
                @Override
                public void onAttaching() {
                    AppLogger.logDebug(TAG, "connectNewKeyDeviceRetry: performLaunch.onAttaching");
                }

                @Override
                public void onAttached() {
                    AppLogger.logDebug(TAG, "connectNewKeyDeviceRetry: performLaunch.onAttached");
                    callback.onConnected();
                }

                @Override
                public void onLaunchDone() {
                    AppLogger.logDebug(TAG, "connectNewKeyDeviceRetry: performLaunch.onLaunchDone");
                    // As in the first attempt, the profile update starts before onSucceeded is
                    // reported.
                    RubyCloudManager.getInstance().updateLatestAccountProfile();
                    callback.onSucceeded();
                }

                @Override
                public void onLaunchFail(int error) {
                    AppLogger.logErrorFormat(TAG, "connectNewKeyDeviceRetry: performLaunch.onLaunchFail, selectedKeyItem name = %s, error = %d", selectedKeyItem.getName(), error);
                    callback.onFail();
                }
            });
            return;
        }

        // The regeneration callback reaches the caller's callback through this final local.
        final AutoLoginRetryCallback autoLoginRetryCallback = callback;
        RubyCloudManager.getInstance().regenerateProtectDataByReOOBE(new ProtectDataCallBack() {
            @Override
            public void onSucceeded(final KeyProxy.ProtectedAppData protectedAppData) {
                // A null key proxy or null regenerated data is reported as onFail without
                // launching.
                if (keyProxy == null) {
                    AppLogger.logError(TAG, "connectNewKeyDeviceRetry: keyProxy should not null");
                    autoLoginRetryCallback.onFail();
                } else if (protectedAppData == null) {
                    AppLogger.logError(TAG, "connectNewKeyDeviceRetry: protectedAppData should not null");
                    autoLoginRetryCallback.onFail();
                } else {
                    // Key material is never written to the log, only whether it is present.
                    AppLogger.logDebugFormatIfEnabled(TAG, "connectNewKeyDeviceRetry: seKey = %s", TextUtils.isEmpty(seKey) ? "empty" : "set");
                    AppLogger.logDebugFormatIfEnabled(TAG, "connectNewKeyDeviceRetry: userKey = %s", TextUtils.isEmpty(userKey) ? "empty" : "set");
                    AppLogger.logDebugFormatIfEnabled(TAG, "connectNewKeyDeviceRetry: accountKeyTupleString = %s", TextUtils.isEmpty(tupleString) ? "empty" : "set");
                    // Same setup order as the first attempt: crypto provider, account, then key
                    // server mode with the entrance URL for key server items or null for cards.
                    HostKeyCryptoProviderImpl hostKeyCryptoProviderImpl = new HostKeyCryptoProviderImpl();
                    KeyProxyManager.getInstance().setHostKeyCryptoProvider(hostKeyCryptoProviderImpl);
                    KeyProxyManager.getInstance().setAccount(signUpContactEmail);
                    String keyServerURL;
                    if (selectedKeyItem.isKeyServerType()) {
                        AppLogger.logError(TAG, "connectNewKeyDeviceRetry: lastSelectR2Card is key server type");
                        keyServerURL = domainEntrance.getKeyServerURL();
                        if (TextUtils.isEmpty(keyServerURL)) {
                            AppLogger.logError(TAG, "connectNewKeyDeviceRetry: keyServerURL should not be empty");
                            autoLoginRetryCallback.onFail();
                            return;
                        }
                        AppLogger.logDebugFormat(TAG, "connectNewKeyDeviceRetry: keyServerURL = %s", keyServerURL);
                        KeyProxyManager.getInstance().enableKeyServer(true, keyServerURL);
                    } else {
                        AppLogger.logDebug(TAG, "connectNewKeyDeviceRetry: keyDeviceItem is card type");
                        KeyProxyManager.getInstance().enableKeyServer(false, null);
                    }
                    // Attach is reported as onConnected and launch done as onSucceeded after the
                    // profile update starts. A launch failure ends the retry with onFail.
                    KeyAttacher.performLaunch(ApplicationContextHelper.getInstance().getContext(), keyProxy, protectedAppData, new LaunchCallback() {
                        @Override
                        public void onAttaching() {
                            AppLogger.logDebug(TAG, "connectNewKeyDeviceRetry: performLaunch.onAttaching");
                        }

                        @Override
                        public void onAttached() {
                            AppLogger.logDebug(TAG, "connectNewKeyDeviceRetry: performLaunch.onAttached");
                            autoLoginRetryCallback.onConnected();
                        }

                        @Override
                        public void onLaunchDone() {
                            AppLogger.logDebug(TAG, "connectNewKeyDeviceRetry: performLaunch.onLaunchDone");
                            RubyCloudManager.getInstance().updateLatestAccountProfile();
                            autoLoginRetryCallback.onSucceeded();
                        }

                        @Override
                        public void onLaunchFail(int error) {
                            AppLogger.logErrorFormat(TAG, "connectNewKeyDeviceRetry: performLaunch.onLaunchFail, selectedKeyItem name = %s, error = %d", selectedKeyItem.getName(), error);
                            autoLoginRetryCallback.onFail();
                        }
                    });
                }
            }

            // Regeneration failure ends the retry with onFail.
            @Override
            public void onFail() {
                autoLoginRetryCallback.onFail();
            }
        });
    }

    /**
     * Creates the singleton on first use from the application context helper. The constructor
     * throws a RuntimeException if that context is null, so the first call fails until a context
     * is available.
     */
    public static KeyClientLoginHelper getInstance() {
        if (instance == null) {
            synchronized (KeyClientLoginHelper.class) {
                instance = new KeyClientLoginHelper(ApplicationContextHelper.getInstance().getContext());
            }
        }
        return instance;
    }

    /**
     * Keeps only the application context, so the long-lived singleton does not hold on to a
     * narrower context such as an Activity.
     */
    private KeyClientLoginHelper(Context context) {
        if (context == null) {
            AppLogger.logError(TAG, "KeyClientLoginHelper(): context should not be null");
            throw new RuntimeException("context should not be null");
        }
        this.context = context.getApplicationContext();
        // The handler runs on the main looper, so timeout messages are handled on the main thread
        // whatever thread posts them.
        this.handler = new MsgHandler(Looper.getMainLooper(), this);
        AppLogger.logDebug(TAG, "KeyClientLoginHelper: init MsgHandler");
    }

    // No helper callback is ever held, so a timeout is only logged.
    private void onAutoLoginKeyClientConnectTimeout(AutoLoginRetryCallback helperCallback) {
        AppLogger.logWarn(TAG, "onAutoLoginKeyClientConnectTimeout()");
        AppLogger.logError(TAG, "onAutoLoginKeyClientConnectTimeout: helperCallback should not be null");
    }

    /**
     * Hook for message code 2. Like the connect timeout hook, it only logs and does nothing with
     * its argument.
     */
    private void onAutoLoginKeyClientLoginTimeout(AutoLoginRetryCallback helperCallback) {
        AppLogger.logWarn(TAG, "onAutoLoginKeyClientLoginTimeout()");
        AppLogger.logError(TAG, "onAutoLoginKeyClientLoginTimeout: helperCallback should not be null");
    }

    /**
     * Needs a non-null, non-empty paired device list and a last selected name that matches one of
     * those devices. Otherwise it reports onFail. Example: with an empty last selected name,
     * keyDeviceItem stays null and the callback gets onFail. Key server items are passed on with
     * the flag true and other items with false. From here, selectedKeyItem and the fallback target
     * both come from the same last selected name.
     */
    private void selectNewKeyDeviceIfNoKeyServer(final LoginCallback callback) {
        Context context = ApplicationContextHelper.getInstance().getContext();
        KeyDeviceManager mgr = KeyDeviceManager.getInstance(context);
        // The list is read only to check that at least one device is paired. The chosen device
        // comes from the name lookup below.
        KeyDeviceItem[] pairedDeviceList = KeyDeviceManager.getInstance().getPairedKeyDeviceList();
        if (pairedDeviceList == null) {
            AppLogger.logError(TAG, "selectNewKeyDeviceIfNoKeyServer: pairedDeviceList should not be null");
            callback.onFail();
            return;
        } else if (pairedDeviceList.length == 0) {
            AppLogger.logError(TAG, "selectNewKeyDeviceIfNoKeyServer: pairedDeviceList should not be empty");
            callback.onFail();
            return;
        } else {
            KeyDeviceItem keyDeviceItem;
            String lastSelectedDeviceName = SharedPrefManager.getInstance().getLastSelectedDeviceName();
            if (!TextUtils.isEmpty(lastSelectedDeviceName)) {
                keyDeviceItem = mgr.getPairedKeyDeviceByName(lastSelectedDeviceName);
            } else {
                keyDeviceItem = null;
            }
            if (keyDeviceItem == null) {
                AppLogger.logError(TAG, "selectNewKeyDeviceIfNoKeyServer: lastKeyDevice should not be empty");
                callback.onFail();
                return;
            } else if (keyDeviceItem.isKeyServerType()) {
                AppLogger.logError(TAG, "selectNewKeyDeviceIfNoKeyServer: lastKeyDevice isKeyServerType");
                // The flag only picks which network-failure branch connectNewKeyDevice takes, and
                // all of those make the same retry call.
                connectNewKeyDevice(true, keyDeviceItem, callback);
                return;
            } else {
                connectNewKeyDevice(false, keyDeviceItem, callback);
                return;
            }
        }
    }

    /**
     * Does nothing and calls no callback when OOBE is not completed. With bGetDomainEntranceFirst,
     * the domain entrance is fetched first and the connection starts only after it loads. If that
     * fetch fails, the callback gets onFail.
     */
    public void autoLogin(boolean bGetDomainEntranceFirst, final LoginCallback loginCallback) {
        // Events from every later step reach both the caller and all registered callbacks through
        // the wrapper built below.
        AppLogger.logDebug(TAG, "autoLogin()");
        // Each event goes to the caller's callback, then to every registered auto login callback.
        final LoginCallback callback = new LoginCallback() {
            @Override
            public void onConnected() {
                loginCallback.onConnected();
                // The wrapper iterates over a snapshot of the registered callbacks. A callback
                // registered during delivery first hears the next event.
                for (Object registered : registeredCallbacks()) {
                    ((LoginCallback) registered).onConnected();
                }
            }

            @Override
            public void onFail() {
                loginCallback.onFail();
                for (Object registered : registeredCallbacks()) {
                    ((LoginCallback) registered).onFail();
                }
            }

            @Override
            public void onSuccess() {
                loginCallback.onSuccess();
                for (Object registered : registeredCallbacks()) {
                    ((LoginCallback) registered).onSuccess();
                }
            }
        };
        // Without completed OOBE neither callback is called, so a caller waiting on an outcome
        // hears nothing.
        if (!RubyCloudManager.getInstance().isOOBECompleted()) {
            AppLogger.logWarn(TAG, "autoLogin: OOBE is not Completed , return");
        } else if (bGetDomainEntranceFirst) {
            AppLogger.logDebug(TAG, "autoLogin: getDomainEntrance()");
            // The fetched entrance itself is not passed on. Device selection reads the domain
            // entrance from shared preferences, the same source connectNewKeyDevice loads.
            RubyCloudManager.getInstance().getDomainEntrance(new DefaultCallback() {
                public void onEntranceLoaded(Entrance entrance) {
                    AppLogger.logDebug(TAG, "autoLogin: getDomainEntrance.onSucceeded()");
                    KeyClientLoginHelper.this.selectNewKeyDeviceIfNoKeyServer(callback);
                }

                @Override
                public void onFailed(RestfulError error) {
                    AppLogger.logError(TAG, "autoLogin: getDomainEntrance.onFailed()");
                    callback.onFail();
                }

                // The generic success result is cast to Entrance and handled by onEntranceLoaded,
                // which starts device selection.
                @Override
                public void onSucceeded(Object result) {
                    onEntranceLoaded((Entrance) result);
                }
            });
        } else {
            selectNewKeyDeviceIfNoKeyServer(callback);
        }
    }

    /**
     * Returns the field as it stands, without locking.
     */
    public boolean isLoggedIn() {
        return this.loggedIn;
    }

    /** isLoggedIn under the name the call code uses. */
    public boolean isAutoLoginOngoing() {
        return isLoggedIn();
    }

    /**
     * ArrayList accepts duplicates, so a callback registered twice hears each event twice.
     */
    public void registerAutoLoginCallback(LoginCallback callback) {
        AppLogger.logDebug(TAG, "registerAutoLoginCallback()");
        synchronized (KeyClientLoginHelper.class) {
            this.callbacks.add(callback);
        }
    }

    /**
     * remove drops only the first matching entry, so a callback registered twice needs two calls
     * before it stops hearing events.
     */
    public void unregisterAutoLoginCallback(LoginCallback callback) {
        AppLogger.logDebug(TAG, "unregisterAutoLoginCallback()");
        synchronized (KeyClientLoginHelper.class) {
            this.callbacks.remove(callback);
        }
    }

    // A copy, because a registered callback may unregister itself while it is told of an event.
    private Object[] registeredCallbacks() {
        // toArray returns a new array under the class lock, so iteration happens outside the lock
        // on a fixed snapshot.
        synchronized (KeyClientLoginHelper.class) {
            return this.callbacks.toArray();
        }
    }

    /**
     * A static class with a weak reference, so queued messages do not keep the helper alive.
     */
    private static class MsgHandler extends Handler {
        private WeakReference helperRef;

        MsgHandler(Looper looper, KeyClientLoginHelper helper) {
            super(looper);
            this.helperRef = new WeakReference(helper);
        }

        @Override
        public void handleMessage(Message msg) {
            // If the helper has been collected or no message arrived, the message is logged and
            // dropped.
            KeyClientLoginHelper helper = (KeyClientLoginHelper) this.helperRef.get();
            if (helper == null || msg == null) {
                AppLogger.logWarn(KeyClientLoginHelper.TAG, "MsgHandler: KeyClientLoginHelper or msg is null");
                return;
            }
            AppLogger.logDebugFormat(KeyClientLoginHelper.TAG, "MsgHandler: msg = %d", msg.what);
            // Code 1 calls the connect timeout hook and code 2 the login timeout hook, each with a
            // null callback. Any other code is ignored.
            switch (msg.what) {
                case 1:
                    helper.onAutoLoginKeyClientConnectTimeout(null);
                    return;

                case 2:
                    helper.onAutoLoginKeyClientLoginTimeout(null);
                    return;

                default:
                    return;
            }
        }
    }
}
