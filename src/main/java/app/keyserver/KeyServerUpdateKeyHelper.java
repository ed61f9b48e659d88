/*
 * Backs up the account key from an activated card to a key server, as a chain of asynchronous
 * steps that all report to one OnBackupKeyToKeyServerCallback. checkNeedBackupKeyToKeyServer is
 * the entry point: it validates state, sets the running flag and prepares the account key tuple.
 * startBackupKeyToKeyServer then signs uid+timestamp on the card, SignatureCallback fetches a key
 * server certificate, and CertificateCallback calls processBackupKey, which detaches the card.
 * CardDetachListener and DelayedReattachTask then call startKeyServerOOBE, DiscoverListener and
 * OOBEListener run discovery and OOBE, and updateSoftKeyToAPIServer uploads the result and stores
 * it locally. The wrapper callback built in checkNeedBackupKeyToKeyServer releases the tuple and
 * clears running on the final Done or Fail.
 */
package app.keyserver;

import android.os.Bundle;
import android.text.TextUtils;

import bramevio.trueme.cloud.ruby.model.AuthOpAppendKeyServerKey;
import bramevio.trueme.cloud.ruby.model.RestfulError;
import bramevio.trueme.model.ApplicationContextHelper;
import bramevio.trueme.model.ConstantsFailReason;
import bramevio.trueme.model.KeyDeviceManager;
import bramevio.trueme.model.RubyCloudManager;
import bramevio.trueme.model.SharedPrefManager;
import bramevio.trueme.model.listeners.OnBackupKeyToKeyServerCallback;
import bramevio.trueme.model.listeners.OnRubyCloudCallback;
import bramevio.trueme.model.models.ContactShortcut;
import bramevio.trueme.model.models.DomainEntrance;
import bramevio.trueme.model.models.KeyDeviceInfo;
import bramevio.trueme.model.models.KeyDeviceItem;

import com.google.protobuf.InvalidProtocolBufferException;
import com.ix.sdk.key.AccountKeyInfo;
import com.ix.sdk.key.IxKeyManager;
import com.ix.sdk.key.KeyProxyProtocolBuffers;

import app.keyclient.HostKeyCryptoProviderImpl;
import app.util.DebugLog;
import app.util.WalletUtils;
import keyproxy.KeyProxy;
import sdkutil.HexUtil;
import util.Logger2;

import java.security.MessageDigest;

import org.json.JSONObject;

public class KeyServerUpdateKeyHelper {
    /**
     * Shared with the listener classes of this package, so the whole chain logs under one tag.
     */
    static final String TAG = DebugLog.getTagPrefix() + "KeyServerUpdateKeyHelper";

    /**
     * A plain field, read and written without locking. It is true from the moment every check in
     * checkNeedBackupKeyToKeyServer has passed until the wrapper forwards an outcome.
     */
    private boolean running = false;

    private static KeyServerUpdateKeyHelper instance;

    private KeyServerUpdateKeyHelper() {
    }

    /**
     * Returns the one shared helper and creates it on the first call.
     */
    public static KeyServerUpdateKeyHelper getInstance() {
        if (instance == null) {
            synchronized (KeyServerUpdateKeyHelper.class) {
                instance = new KeyServerUpdateKeyHelper();
            }
        }
        return instance;
    }

    /**
     * Third step, run 3000 ms after the card reported its detach. It installs a new
     * HostKeyCryptoProviderImpl, points IxKeyManager at the key server URL with the certificate's
     * email as the account, and then discovers KEY_SERVER proxies. It never calls the callback
     * itself, so success and failure reach it only through DiscoverListener and OOBEListener.
     */
    final void startKeyServerOOBE(final String keyServerURL, final String email, final long timestamp, final String signature, final OnBackupKeyToKeyServerCallback callback) {
        DebugLog.logDebug(TAG, "onActiveR2CardKeyProxyDetached()");
        DebugLog.logDebugIfEnabled(TAG, "onActiveR2CardKeyProxyDetached: keyServerURL = " + keyServerURL);
        DebugLog.logDebugIfEnabled(TAG, "onActiveR2CardKeyProxyDetached: email = " + email);
        DebugLog.logDebugIfEnabled(TAG, "onActiveR2CardKeyProxyDetached: timestamp = " + timestamp);
        DebugLog.logDebugIfEnabled(TAG, "onActiveR2CardKeyProxyDetached: signature = " + signature);

        // Set before enableKeyServer and startDiscovery, so the provider is in place before any
        // discovery event arrives.
        HostKeyCryptoProviderImpl impl = new HostKeyCryptoProviderImpl();
        IxKeyManager.getInstance().setHostKeyCryptoProvider(impl);

        IxKeyManager.getInstance().enableKeyServer(true, keyServerURL);
        IxKeyManager.getInstance().setAccount(email);
        IxKeyManager.getInstance().startDiscovery(KeyProxy.KeyProxyType.KEY_SERVER,  new DiscoverListener(this, email, timestamp, signature, keyServerURL, callback));
    }

    /**
     * Second step, called by CertificateCallback with the certificate's email, timestamp and
     * signature. At this later point it checks again that the OOBE is complete and that the active
     * proxy exists, is logged in and is not a key server. It then detaches that proxy. The flow
     * goes on only when the proxy reports the detach to CardDetachListener.
     */
    final void processBackupKey(final String keyServerURL, final String email, final long timestamp, final String signature, final OnBackupKeyToKeyServerCallback callback) {
        DebugLog.logDebug(TAG, "onBackupKeyProcessing()");

        if(!RubyCloudManager.getInstance().isOOBECompleted()) {
            DebugLog.logWarn(TAG, "onBackupKeyProcessing: No Authentication");
            callback.onBackupKeyToKeyServerFail(ConstantsFailReason.R2_AUTH_NOT_COMPLETED);
            return;
        }


        final KeyProxy link = IxKeyManager.getInstance().getActiveKeyProxy();
        if(link == null) {
            DebugLog.logError(TAG, "onBackupKeyProcessing: activeR2CardKeyProxy should not be null");

            callback.onBackupKeyToKeyServerFail(ConstantsFailReason.ACTIVATED_KEY_DEVICE_INVALID);
            return;
        }
        if(!link.isLogin()) {
            DebugLog.logError(TAG, "onBackupKeyProcessing: activeR2CardKeyProxy should be login");

            callback.onBackupKeyToKeyServerFail(ConstantsFailReason.KEY_SERVER_BACKUP_ACTIVATED_KEY_DEVICE_NOT_LOGIN);
            return;
        }
        // Only a proxy that is not a key server, the card, may be detached here. A key server that
        // is already active counts as an invalid device.
        if(link.getType() == KeyProxy.KeyProxyType.KEY_SERVER) {
            DebugLog.logError(TAG, "onBackupKeyProcessing: activeR2CardKeyProxy type is invalid");

            callback.onBackupKeyToKeyServerFail(ConstantsFailReason.ACTIVATED_KEY_DEVICE_INVALID);
            return;
        }

        // Registered before detach() is called, so the detach event has a listener when it is
        // reported.
        CardDetachListener detachListener = new CardDetachListener(this, link, keyServerURL, email, timestamp, signature, callback);
        link.registerDetachCallback(detachListener);
        link.detach();
    }



    /**
     * First step. The activated key device must be a card with a non-empty userKey, which is later
     * sent with the signature to fetch the certificate. As in checkNeedBackupKeyToKeyServer, a
     * missing permission ends with Done(false), not a failure.
     */
    private void startBackupKeyToKeyServer(final OnBackupKeyToKeyServerCallback callback) {
        DebugLog.logDebug(TAG, "startBackupKeyToKeyServer()");

        // The card and userKey checks below use KeyDeviceManager's stored record, not the live
        // proxy that checkNeedBackupKeyToKeyServer checked.
        KeyDeviceItem activatedKeyDevice = KeyDeviceManager.getInstance().getActivatedKeyDevice();
        if(activatedKeyDevice == null || !activatedKeyDevice.isCardType()) {
            DebugLog.logError(TAG, "startBackupKeyToKeyServer: activatedKeyDevice should be r2 card");

            callback.onBackupKeyToKeyServerFail(ConstantsFailReason.ACTIVATED_KEY_DEVICE_INVALID);
            return;
        }
        if(TextUtils.isEmpty(activatedKeyDevice.userKey) ) {
            DebugLog.logError(TAG, "startBackupKeyToKeyServer: activatedKeyDevice userKey should be empty");
            callback.onBackupKeyToKeyServerFail(ConstantsFailReason.KEY_SERVER_BACKUP_ACTIVATED_KEY_DEVICE_NOT_LOGIN);
            return;
        }


        // The permission and URL are read again here, not passed in, and each case ends the same
        // way as in checkNeedBackupKeyToKeyServer.
        DomainEntrance domainEntrance = SharedPrefManager.getInstance().loadDomainEntrance();
        if(domainEntrance == null) {
            DebugLog.logError(TAG, "startBackupKeyToKeyServer: domainEntrance should not be null");
            callback.onBackupKeyToKeyServerFail(ConstantsFailReason.DOMAIN_ENTRANCE_INVALID);
            return;
        }

        // 1. check keyServer URL
        if(!domainEntrance.hasKeyServerAccessPermission()) {
            DebugLog.logDebug(TAG, "startBackupKeyToKeyServer: no key server permission, return");
            callback.onBackupKeyToKeyServerDone(false);
            return;
        }
        final String keyServerURL = domainEntrance.getKeyServerURL();
        if(TextUtils.isEmpty(keyServerURL)) {
            DebugLog.logError(TAG, "startBackupKeyToKeyServer: keyServerURL should not be empty");

            callback.onBackupKeyToKeyServerFail(ConstantsFailReason.KEY_SERVER_URL_NOT_FOUND);
            return;
        }

        DebugLog.logDebugFormat(TAG, "startBackupKeyToKeyServer: keyServerURL = %s", keyServerURL);





        // 2. backup to key server
        final long timestamp = System.currentTimeMillis() / 1000;
        // The timestamp is in whole seconds. For example, uid "u1" and timestamp 42 give the
        // plaintext "u1+42". The bundle carries those bytes and their 32-byte SHA-256 digest, and
        // the same uid and timestamp are later sent with the signature in the certificate request.
        final ContactShortcut signUpContact = SharedPrefManager.getInstance().loadSignUpContact();
        final String uid = signUpContact.getUid();
        final String plaintext = uid + "+" + timestamp;

        Bundle args = new Bundle();
        args.putByteArray("DATA_SIGN_PLAN_DATA", plaintext.getBytes());
        byte[] digestToSign = null;
        // Every Java platform must provide SHA-256, so this branch reports the sign failure
        // only on an unexpected error.
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(plaintext.getBytes());
            digestToSign = digest.digest();
            args.putByteArray("DATA_SIGN_DIGEST_DATA", digestToSign);
        } catch (Exception e) {
            DebugLog.logError(TAG, "startBackupKeyToKeyServer: sign exception, e = " + e.toString());
            callback.onBackupKeyToKeyServerFail(ConstantsFailReason.KEY_SERVER_SIGN_FAIL_BEFORE_GET_KEYSERVER_CERTIFICATE);
            return;
        }

        // Signs with the EC provider of the active proxy, the card checked in
        // checkNeedBackupKeyToKeyServer. The chain continues in SignatureCallback.
        IxKeyManager.getInstance().getActiveKeyProxy().getECCryptoProvider().processCryptoData("TAG_ECDSA_SE_SIGN", args, new SignatureCallback(this, callback, activatedKeyDevice, timestamp, uid, keyServerURL));
    }

    /**
     * Last step, called from OOBEListener.onOOBEDone. protectedAppData must be an AccountKeyInfo,
     * since it is cast without a check. Its public key and encrypted tuple are uploaded to the API
     * server as a hex protobuf. A key_server device item is appended and the URL plus tuple are
     * saved as JSON only after that upload succeeds and the public key matches the local key
     * device info.
     */
    final void updateSoftKeyToAPIServer(final String keyServerURL, final KeyProxy.BindInfo bindInfo, final KeyProxy.KeyDataBlob keyDataBlob, final KeyProxy.ProtectedAppData protectedAppData, final OnBackupKeyToKeyServerCallback callback) {
        DebugLog.logDebug(TAG, "updateSoftKeyToAPIServer()");

        AccountKeyInfo accountKeyInfo = (AccountKeyInfo) protectedAppData;
        final String keyserver_accountKeyPublicKey = accountKeyInfo.getAccountKeyPublic();
        final String keyserver_encryptedAccountKeyTupleString = accountKeyInfo.getKeyTuple();

        DebugLog.logDebugFormatIfEnabled(TAG, "updateSoftKeyToAPIServer: keyserver_accountKeyPublicKey = %s", keyserver_accountKeyPublicKey);
        DebugLog.logDebugFormatIfEnabled(TAG, "updateSoftKeyToAPIServer: keyserver_encryptedAccountKeyTupleString = %s", keyserver_encryptedAccountKeyTupleString);

        // backup oobe data to API Server
        final String protocolBufferDataHexString = encodeProtectedAppData(protectedAppData);


        // Wraps the output of encodeProtectedAppData, the same hex format that
        // parseProtectedAppData reads back.
        AuthOpAppendKeyServerKey keyServerKey = new AuthOpAppendKeyServerKey(protocolBufferDataHexString);
        // update to local
        final JSONObject oobeDataObject = new JSONObject();
        try {
            oobeDataObject.put("url", keyServerURL);
            oobeDataObject.put("data", keyserver_encryptedAccountKeyTupleString);
        } catch (Exception e) {
            DebugLog.logError(TAG, "updateSoftKeyToAPIServer: oobeDataObject exception: " + e.toString());

            callback.onBackupKeyToKeyServerFail(ConstantsFailReason.KEY_SERVER_BACKUP_SAVE_USER_KEY_TO_SHARE_PERF_FAIL);
            return;
        }

        // Runs asynchronously. Each branch of both methods below ends with exactly one Done or
        // Fail on the passed callback.
        RubyCloudManager.getInstance().updateUserKeyServerKey(keyServerKey, new OnRubyCloudCallback() {
            @Override
            public void onSucceeded() {
                DebugLog.logDebug(TAG, "updateSoftKeyToAPIServer: updateUserKeyServerKey.onSucceeded");
                KeyDeviceInfo keyDeviceInfo = KeyDeviceManager.getInstance().getKeyDeviceInfo();
                if(keyDeviceInfo == null) {
                    DebugLog.logError(TAG, "updateSoftKeyToAPIServer: updateUserKeyServerKey.onSucceeded, keyDeviceInfo should not be null");

                    callback.onBackupKeyToKeyServerFail(ConstantsFailReason.KEY_SERVER_BACKUP_FAIL);
                    return;
                }
                // The key server must hold the same account public key as the local key device
                // info. A mismatch fails the backup before anything is
                // stored.
                if(!keyserver_accountKeyPublicKey.equals(keyDeviceInfo.accountKeyPublicKey)) {
                    DebugLog.logError(TAG, "updateSoftKeyToAPIServer: updateUserKeyServerKey.onSucceeded, accountKeyPublicKey should be the same");

                    callback.onBackupKeyToKeyServerFail(ConstantsFailReason.KEY_SERVER_BACKUP_FAIL);
                    return;
                }
                // The new item uses the public key as its userKey, keeps the tuple, and stores the
                // protected data and key blob as hex strings. It is marked as verified.
                KeyDeviceItem bindedKeyServerItem = new KeyDeviceItem("key_server", null, null);
                bindedKeyServerItem.userKey = keyserver_accountKeyPublicKey;
                bindedKeyServerItem.tupleString = keyserver_encryptedAccountKeyTupleString;
                bindedKeyServerItem.setProtectedAppDataToHexString(protectedAppData);
                bindedKeyServerItem.setSerializedKeyProxyToHexString(keyDataBlob);
                bindedKeyServerItem.bR2KeyVerified = true;
                // Stores back the same info object read above, which this method does not change.
                KeyDeviceManager.getInstance().setKeyDeviceInfo(keyDeviceInfo);
                KeyDeviceManager.getInstance().appendPairedKeyDevice(bindedKeyServerItem);

                // Stored before the login check below, so even if that check fails, the next
                // checkNeedBackupKeyToKeyServer reports already backed up.
                SharedPrefManager.getInstance().saveKeyServerOOBEData(oobeDataObject.toString());

                // Checks whichever proxy is active after the OOBE. Done(true) is sent only if that
                // proxy is logged in; otherwise the backup fails even though its data has already
                // been stored.
                if(IxKeyManager.getInstance().isActiveKeyProxyLogin()) {
                    DebugLog.logDebug(TAG, "updateSoftKeyToAPIServer: updateUserKeyServerKey.onSucceeded. new ActiveKeyProxy is login");

                    callback.onBackupKeyToKeyServerDone(true);
                } else {
                    DebugLog.logError(TAG, "updateSoftKeyToAPIServer: updateUserKeyServerKey.onSucceeded. new  ActiveKeyProxy is not login");

                    callback.onBackupKeyToKeyServerFail(ConstantsFailReason.KEY_SERVER_BACKUP_FAIL);
                }
            }

            @Override
            public void onFailed(RestfulError error) {
                DebugLog.logDebugFormat(TAG, "updateSoftKeyToAPIServer: updateUserKeyServerKey.onFailed, error = %s", error.getMessage());

                callback.onBackupKeyToKeyServerFail(ConstantsFailReason.KEY_SERVER_BACKUP_UPDATE_USER_KEY_TO_SERVER_FAIL);
            }
        });
    }

    /**
     * Reverses encodeProtectedAppData: hex string to protobuf bytes to AccountKeyInfo. It returns
     * null for an empty string, for bytes that fail protobuf parsing, or for an empty public key
     * or tuple. Otherwise it returns an AccountKeyInfo with both fields set.
     */
    public KeyProxy.ProtectedAppData parseProtectedAppData(String protoBufferDataHexString) {
        KeyProxy.ProtectedAppData protectedAppData = null;
        if(TextUtils.isEmpty(protoBufferDataHexString)) {
            Logger2.logError(TAG, "getKeyProxyProtectedAppDataForKeyServerReOOBE: protoBufferDataHexString should not be empty");
            return null;
        }
        byte[] protoBufferDataByteArray = HexUtil.fromHexString(protoBufferDataHexString);
        try {
            KeyProxyProtocolBuffers.KeyProxyProtectedAppData keyProxyProtectedAppData =  KeyProxyProtocolBuffers.KeyProxyProtectedAppData.parseFrom(protoBufferDataByteArray);
            String keyServer_accountKeyPublicKey = keyProxyProtectedAppData.getApplicationUserKey();
            String keyServer_encryptedAccountKeyTupleString = keyProxyProtectedAppData.getProtectedData();
            if(TextUtils.isEmpty(keyServer_accountKeyPublicKey)) {
                Logger2.logError(TAG, "getKeyProxyProtectedAppDataForKeyServerReOOBE: keyServer_accountKeyPublicKey should not be empty");
                return null;
            }
            if(TextUtils.isEmpty(keyServer_encryptedAccountKeyTupleString)) {
                Logger2.logError(TAG, "getKeyProxyProtectedAppDataForKeyServerReOOBE: keyServer_encryptedAccountKeyTupleString should not be empty");
                return null;
            }
            Logger2.logDebug(TAG, "getKeyProxyProtectedAppDataForKeyServerReOOBE: keyServer_accountKeyPublicKey = " + keyServer_accountKeyPublicKey);
            Logger2.logDebug(TAG, "getKeyProxyProtectedAppDataForKeyServerReOOBE: keyServer_encryptedAccountKeyTupleString = " + keyServer_encryptedAccountKeyTupleString);
            AccountKeyInfo.AccountKeyInfoBuilder builder = new AccountKeyInfo.AccountKeyInfoBuilder();
            builder.setAccountKeyPublic(keyServer_accountKeyPublicKey);
            builder.setKeyTuple(keyServer_encryptedAccountKeyTupleString);
            protectedAppData = builder.build();
        } catch (InvalidProtocolBufferException e) {
            Logger2.logError(TAG, "getKeyProxyProtectedAppDataForKeyServerReOOBE: parseFrom exception: " + e.toString());
            return null;
        }

        return protectedAppData;
    }

    /**
     * Puts the public key into applicationUserKey and the tuple into protectedData of a
     * KeyProxyProtectedAppData message, then returns the serialized bytes as a hex string. The
     * argument must be an AccountKeyInfo.
     */
    public String encodeProtectedAppData(KeyProxy.ProtectedAppData protectedAppData) {

        String protoBufferDataHexString = null;

        AccountKeyInfo accountKeyInfo = (AccountKeyInfo) protectedAppData;
        final String keyServer_accountKeyPublicKey = accountKeyInfo.getAccountKeyPublic();
        final String keyServer_encryptedAccountKeyTupleString = accountKeyInfo.getKeyTuple();

        Logger2.logDebug(TAG, "getProtoBufferDataHexStringForKeyServerRegisterToServer: keyServer_accountKeyPublicKey = " + keyServer_accountKeyPublicKey);
        Logger2.logDebug(TAG, "getProtoBufferDataHexStringForKeyServerRegisterToServer: keyServer_encryptedAccountKeyTupleString = " + keyServer_encryptedAccountKeyTupleString);

        KeyProxyProtocolBuffers.KeyProxyProtectedAppData.ProtectedAppDataBuilder builder =  KeyProxyProtocolBuffers.KeyProxyProtectedAppData.newBuilder();
        KeyProxyProtocolBuffers.KeyProxyProtectedAppData keyProxyProtectedAppData =  builder.setApplicationUserKey(keyServer_accountKeyPublicKey).setProtectedData(keyServer_encryptedAccountKeyTupleString).build();
        byte[] protoBufferData = keyProxyProtectedAppData.toByteArray();
        protoBufferDataHexString = HexUtil.toHexString(protoBufferData);
        return protoBufferDataHexString;
    }

    /**
     * Public entry point. Each failed precondition calls Fail on the caller's callback directly
     * and leaves running unchanged. A missing permission and an existing backup both end with
     * Done(false). Once every check passes, it claims the busy flag, reports Start, prepares the
     * account key tuple and hands a wrapper callback to startBackupKeyToKeyServer.
     */
    public void checkNeedBackupKeyToKeyServer(final OnBackupKeyToKeyServerCallback callback) {
        DebugLog.logDebug(TAG, "checkNeedBackupKeyToKeyServer()");

        if(!RubyCloudManager.getInstance().isOOBECompleted()) {
            DebugLog.logWarn(TAG, "checkNeedBackupKeyToKeyServer: No Authentication");
            callback.onBackupKeyToKeyServerFail(ConstantsFailReason.R2_AUTH_NOT_COMPLETED);
            return;
        }


        ContactShortcut signUpContact = SharedPrefManager.getInstance().loadSignUpContact();
        if(signUpContact == null) {
            DebugLog.logWarn(TAG, "checkNeedBackupKeyToKeyServer: signUpContact should not be null");
            callback.onBackupKeyToKeyServerFail(ConstantsFailReason.SIGNUP_CONTACT_INVALID);
            return;
        }

        String signUpContactEmail = signUpContact.getEmail();
        if(TextUtils.isEmpty(signUpContactEmail)) {
            DebugLog.logWarn(TAG, "checkNeedBackupKeyToKeyServer: signUpContactEmail should not be empty");
            callback.onBackupKeyToKeyServerFail(ConstantsFailReason.SIGNUP_CONTACT_INVALID);
            return;
        }

        DomainEntrance domainEntrance = SharedPrefManager.getInstance().loadDomainEntrance();
        if(domainEntrance == null) {
            DebugLog.logError(TAG, "checkNeedBackupKeyToKeyServer: domainEntrance should not be null");
            callback.onBackupKeyToKeyServerFail(ConstantsFailReason.DOMAIN_ENTRANCE_INVALID);
            return;
        }

        // check need backup key
        if(!domainEntrance.hasKeyServerAccessPermission()) {
            DebugLog.logDebug(TAG, "checkNeedBackupKeyToKeyServer: no key server permission, return");
            callback.onBackupKeyToKeyServerDone(false);
            return;
        }

        String keyServerURL = domainEntrance.getKeyServerURL();
        if(TextUtils.isEmpty(keyServerURL)) {
            DebugLog.logError(TAG, "checkNeedBackupKeyToKeyServer: keyServerURL should not be empty");
            callback.onBackupKeyToKeyServerFail(ConstantsFailReason.KEY_SERVER_URL_NOT_FOUND);
            return;
        }

        // Any non-null load counts as already backed up; the content of the saved JSON is not
        // inspected.
        if(SharedPrefManager.getInstance().loadKeyServerOOBEData() != null) {
            DebugLog.logDebug(TAG, "checkNeedBackupKeyToKeyServer: already backup, return");
            callback.onBackupKeyToKeyServerDone(false);
            return;
        }


        // Checked before the active proxy, so an offline device fails with NETWORK_ERROR even if
        // the card state is also wrong.
        if(!WalletUtils.isNetworkAvailable(ApplicationContextHelper.getInstance().getContext())) {
            DebugLog.logError(TAG, "checkNeedBackupKeyToKeyServer: network error");

            callback.onBackupKeyToKeyServerFail(ConstantsFailReason.NETWORK_ERROR);
            return;
        }


        final KeyProxy link = IxKeyManager.getInstance().getActiveKeyProxy();
        if(link == null) {
            DebugLog.logError(TAG, "checkNeedBackupKeyToKeyServer: activeKeyProxy should not be null");

            callback.onBackupKeyToKeyServerFail(ConstantsFailReason.ACTIVATED_KEY_DEVICE_INVALID);
            return;
        }
        if(!link.isLogin()) {
            DebugLog.logError(TAG, "checkNeedBackupKeyToKeyServer: activeKeyProxy should be login");

            callback.onBackupKeyToKeyServerFail(ConstantsFailReason.KEY_SERVER_BACKUP_ACTIVATED_KEY_DEVICE_NOT_LOGIN);
            return;
        }
        // Same rule as in processBackupKey: a key server that is already active counts as an
        // invalid device.
        if(link.getType() == KeyProxy.KeyProxyType.KEY_SERVER) {
            DebugLog.logError(TAG, "checkNeedBackupKeyToKeyServer: activeKeyProxy should be r2 card");

            callback.onBackupKeyToKeyServerFail(ConstantsFailReason.ACTIVATED_KEY_DEVICE_INVALID);
            return;
        }
        // Busy guard. It is cleared only on init failure below or in the wrapper, so every later
        // step must end in exactly one Done or Fail of the wrapper. While it is set, further calls
        // fail with KEY_SERVER_BACKUP_IS_RUNNING.
        if(!running) {
            running = true;
        } else {
            DebugLog.logWarn(TAG, "checkNeedBackupKeyToKeyServer: already running");
            callback.onBackupKeyToKeyServerFail(ConstantsFailReason.KEY_SERVER_BACKUP_IS_RUNNING);
            return;
        }

        // Start goes to the caller's callback here. The wrapper's own Start is empty, and no later
        // step calls it.
        callback.onBackupKeyToKeyServerStart();
        DebugLog.logDebug(TAG, "checkNeedBackupKeyToKeyServer: startBackupKeyToKeyServer start");

        // Runs after running has been set. On failure, running is cleared here because the wrapper
        // that normally clears it has not been created yet.
        boolean prepareResult = IxKeyManager.getInstance().initAccountKeyTuple();
        if (!prepareResult) {
            DebugLog.logError(TAG, "checkNeedBackupKeyToKeyServer: prepare AccountKeyTuple fail");
            running = false;
            callback.onBackupKeyToKeyServerFail(ConstantsFailReason.KEY_SERVER_PREPARE_ACCOUNT_KEY_TUPLE_FAIL);
            return;
        }
        // Both outcomes of the wrapper release the tuple and clear running before forwarding, so
        // the caller sees the result only after cleanup.
        startBackupKeyToKeyServer(new OnBackupKeyToKeyServerCallback() {
            @Override
            public void onBackupKeyToKeyServerStart() {

            }

            @Override
            public void onBackupKeyToKeyServerDone(boolean needVerifyKey) {
                DebugLog.logDebug(TAG, "checkNeedBackupKeyToKeyServer: startBackupKeyToKeyServer done");
                IxKeyManager.getInstance().deinitAccountKeyTuple();
                running = false;
                callback.onBackupKeyToKeyServerDone(needVerifyKey);
            }

            @Override
            public void onBackupKeyToKeyServerFail(int constantsFailReason) {
                DebugLog.logError(TAG, "checkNeedBackupKeyToKeyServer: startBackupKeyToKeyServer fail, constantsFailReason = " + constantsFailReason);
                IxKeyManager.getInstance().deinitAccountKeyTuple();
                running = false;
                callback.onBackupKeyToKeyServerFail(constantsFailReason);
            }
        });

    }

    /**
     * True from the moment every check in checkNeedBackupKeyToKeyServer has passed until the
     * wrapper forwards Done or Fail.
     */
    public boolean isRunning() {
        return running;
    }

    /** isRunning under the name the activities and the call service use. */
    public boolean isBackingUpKey() {
        return isRunning();
    }

}
