/*
 * Drives a hardware key through a key client chosen by key type: it binds the key, logs in with
 * stored protected data, and relays detach events. bindAndProtect and reBind both ask the key
 * client for bind info first. secureBindWith then sends the host public key and service data to
 * secureBind, and BindCallback and SecureLoginListener finish the flow on the executor. Login
 * installs the host private key for channel protection before it decrypts the stored key tuple.
 * Failures report numeric codes, and codes from the key client are shifted by 5000.
 */
package com.ix.sdk.key;

import android.os.Bundle;

import com.ix.r2.ruby.keyclient.KeyClientManager;
import com.ix.r2.ruby.keyclient.impl.AccountKeySecretTuple;
import com.ix.r2.ruby.keyclient.interfaces.ECCryptoProvider;
import com.ix.r2.ruby.keyclient.interfaces.KeyClient;
import com.ix.r2.ruby.keyclient.interfaces.KeyClientHostKeyCryptoProvider;
import com.ix.r2.ruby.keyclient.interfaces.KeyServerProxy;
import com.ix.r2.ruby.keyclient.security.impl.NativeECCryptoProvider;

import java.util.ArrayList;

import keyproxy.KeyProxy;
import util.Logger2;

public class R2KeyProxy extends BaseKeyProxy {
    /**
     * Fixes the key type for the object's life. Only R2_KEY and R2_SPARE_KEY are accepted; any
     * other type throws before the crypto provider or detach callback is set up.
     */
    protected R2KeyProxy(String name, String address, KeyProxy.KeyProxyType type, boolean registerDetachCallback) {
        Logger2.debug("R2KeyProxy", "R2KeyProxy(): bRegisterDetachCallback = %b", registerDetachCallback);
        this.accountName = name;
        this.bleAddress = address;
        this.keyType = type;

        if (this.keyType == KeyProxy.KeyProxyType.R2_KEY) {
            this.serverProxy = KeyClientManager.getKeyClientInstance();
        } else if (this.keyType == KeyProxy.KeyProxyType.R2_SPARE_KEY) {
            this.serverProxy = KeyClientManager.getKeyClientInstance(KeyClientManager.TYPE_SPARE_KEY_CLIENT);
        } else {
            Logger2.error("R2KeyProxy", "R2KeyProxy: not compatible type:" + type);
            throw new RuntimeException("R2KeyProxy constructor invalid type");
        }

        KeyProxyManager keyProxyManager = KeyProxyManager.getInstance();

        // The host key provider is optional here; with none, the client is left unconfigured. If
        // it is still absent at bind or login time, those calls report code 2.
        KeyClientHostKeyCryptoProvider hostKeyCryptoProvider = (KeyClientHostKeyCryptoProvider) keyProxyManager.getHostKeyCryptoProvider();
        if (hostKeyCryptoProvider != null) {
            ((KeyClient) this.serverProxy).setHostKeyCryptoProvider(hostKeyCryptoProvider);
        }

        // Created once per instance and only stored here; it reaches the key client through
        // registerDetachCallback.
        detachCallback = new KeyServerProxy.DetachCallback() {
            @Override
            public void onDetached() {
                Logger2.info("R2KeyProxy", "R2KeyProxy: notify onDetached: callback list size = " + detachCallbacks.size());

                // Iterates a snapshot, so a listener that adds or removes listeners inside
                // onDetached does not change this loop.
                ArrayList<KeyProxy.DetachListener> list = new ArrayList<>();
                list.addAll(detachCallbacks);

                for (KeyProxy.DetachListener callback : list) {
                    Logger2.info("R2KeyProxy", "R2KeyProxy: notify onDetached: " + callback.toString());
                    callback.onDetached();
                }
            }
        };

        // Registration can be deferred: registerDetachCallback may be called later and registers
        // at most once.
        if (registerDetachCallback) {
            registerDetachCallback();
        }
    }

    /**
     * Final step shared by both bind paths. It fetches the host public key, fills the bind bundle,
     * and starts secureBind. Without a public key it reports code 2 and never calls the key
     * client.
     */
    private void secureBindWith(SerializedKeyProxy bindInfo, KeyProxy.ProtectedAppData protectedAppData, KeyProxy.BindResultCallback callback) {
        Bundle bindData = new Bundle();
        KeyClientHostKeyCryptoProvider hostKeyCryptoProvider = (KeyClientHostKeyCryptoProvider) KeyProxyManager.getInstance().getHostKeyCryptoProvider();
        String hostPublicKey = null;
        if (hostKeyCryptoProvider != null) {
            ECCryptoProvider ecProvider = hostKeyCryptoProvider.getECCryptoProvider(null);
            if (ecProvider != null) {
                hostPublicKey = ecProvider.getPublicKey();
            } else {
                Logger2.error("R2KeyProxy", "afterBindInfoRequest, ECCryptoProvider null");
            }
        } else {
            Logger2.error("R2KeyProxy", "afterBindInfoRequest, HostKeyCryptoProviderHook null");
        }

        if (hostPublicKey == null) {
            Logger2.error("R2KeyProxy", "afterBindInfoRequest, hostKeyPublicKey null");
            if (callback != null) {
                callback.onBindFail(2);
            }
            return;
        }

        // A 130-character key carries a 2-character prefix that is dropped; a 128-character key is sent as is
        if (hostPublicKey.length() == 130) {
            bindData.putString("BIND_DATA_HOST_KEY", hostPublicKey.substring(2));
        } else if (hostPublicKey.length() == 128) {
            bindData.putString("BIND_DATA_HOST_KEY", hostPublicKey);
        }
        // reBind has already checked both values for null; the key string becomes the service key
        // and the URL goes into the reserved user-key slot.
        bindData.putString("BIND_DATA_SERVICE_KEY", bindInfo.getKeyString());
        bindData.putString("BIND_DATA_USER_KEY_RESERVED", bindInfo.getUrl());
        ((KeyClient) this.serverProxy).secureBind(bindData, new BindCallback(this, callback, protectedAppData));
    }

    /**
     * Rebinds a key for an account that already has protected data. The checks run in a fixed
     * order, each with its own code: not attached 1003, missing bind info or protected data 1,
     * missing service key 2002, missing URL 2003. Only when all pass is bind info requested.
     */
    @Override
    public void reBind(final KeyProxy.BindInfo bindInfo, final KeyProxy.ProtectedAppData protectedAppData, final KeyProxy.BindResultCallback callback) {
        if (!isAttached()) {
            Logger2.error("R2KeyProxy", "reBind not attached");
            if (callback != null) {
                callback.onBindFail(1003);
            }
            return;
        }

        if (bindInfo == null) {
            Logger2.error("R2KeyProxy", "reBind no HostClientBindInfo");
            if (callback != null) {
                callback.onBindFail(1);
            }
            return;
        }

        if (protectedAppData == null) {
            Logger2.error("R2KeyProxy", "reBind no ProtectedAppData");
            if (callback != null) {
                callback.onBindFail(1);
            }
            return;
        }

        // The bind info must be a SerializedKeyProxy; any other implementation throws
        // ClassCastException instead of reaching the callback.
        final SerializedKeyProxy serializedKey = (SerializedKeyProxy) bindInfo;
        if (serializedKey.getKeyString() == null) {
            Logger2.error("R2KeyProxy", "reBind no service public key");
            if (callback != null) {
                callback.onBindFail(2002);
            }
            return;
        }

        if (serializedKey.getUrl() == null) {
            Logger2.error("R2KeyProxy", "reBind no service credential");
            if (callback != null) {
                callback.onBindFail(2003);
            }
            return;
        }

        ((KeyClient) this.serverProxy).requestBindInfo(new KeyClient.RequestBindInfoCallback() {
            @Override
            public void onRequestSuccess(Bundle data) {
                // The SE state is only logged. 0000 and 0200 get a message, while any other or
                // missing value passes silently and the bind goes on.
                String seState = data.getString("BIND_DATA_SE_STATE", null);
                if (seState != null && "0000".equals(seState)) {
                    Logger2.info("R2KeyProxy", "SE is in INIT state");
                } else if (seState != null && "0200".equals(seState)) {
                    Logger2.info("R2KeyProxy", "SE is in NORMAL state");
                }

                if (protectedAppData != null) {
                    // Checks that the key now reached holds the same user key as the stored tuple.
                    // A missing key on either side, or a mismatch, reports code 4 and skips the
                    // bind.
                    AccountKeySecretTuple tuple = AccountKeySecretTuple.getAccountKeySecretTuple(((AccountKeyInfo) protectedAppData).getKeyTuple());
                    String inputUserPublicKey = data.getString("BIND_DATA_USER_KEY");
                    if (inputUserPublicKey == null) {
                        Logger2.error("R2KeyProxy", "no valid se user public key info");
                        if (callback != null) {
                            callback.onBindFail(4);
                        }
                        return;
                    }

                    String bindUserPublicKey = tuple.mR2UserKeyPublicKey;
                    if (bindUserPublicKey == null) {
                        Logger2.error("R2KeyProxy", "no valid user public key info from tuple");
                        if (callback != null) {
                            callback.onBindFail(4);
                        }
                        return;
                    }

                    // Case is ignored, so keys that differ only in letter case, such as ab12 and
                    // AB12, match.
                    if (!inputUserPublicKey.equalsIgnoreCase(bindUserPublicKey)) {
                        Logger2.error("R2KeyProxy", "origin bind se user key=" + tuple.mR2UserKeyPublicKey);
                        Logger2.error("R2KeyProxy", "target bind se user key=" + inputUserPublicKey);
                        Logger2.error("R2KeyProxy", "unmatched se user key");
                        if (callback != null) {
                            callback.onBindFail(4);
                        }
                        return;
                    }
                }

                secureBindWith(serializedKey, protectedAppData, callback);
            }

            @Override
            public void onBindFail(int error) {
                // Failure to get bind info is reported as a bind failure with the 5000 offset, so
                // 12 becomes 5012.
                Logger2.error("R2KeyProxy", "bindAndProtect [onBindFail] error: " + error);
                if (callback != null) {
                    callback.onBindFail(error + 5000);
                }
            }
        });
    }

    /**
     * Logs in with stored protected data. A null BLE address or null protected data throws. Not
     * being attached reports 1003 through the callback, and a missing host private key reports 2.
     */
    @Override
    public void login(final KeyProxy.ProtectedAppData protectedAppData, final KeyProxy.LoginResultCallback loginCallback) {
        if (bleAddress == null) {
            throw new RuntimeException("login, mKeyBleAddress is null");
        }

        if (protectedAppData == null) {
            throw new RuntimeException("login, protectedAppData is null");
        }

        if (!isAttached()) {
            Logger2.error("R2KeyProxy", "login not attached");
            if (loginCallback != null) {
                loginCallback.onLoginFail(1003);
            }
            return;
        }

        KeyProxyManager keyProxyManager = KeyProxyManager.getInstance();
        KeyClientHostKeyCryptoProvider hostKeyCryptoProvider = (KeyClientHostKeyCryptoProvider) keyProxyManager.getHostKeyCryptoProvider();
        byte[] hostPrivateKey = null;
        if (hostKeyCryptoProvider != null) {
            ECCryptoProvider ecProvider = hostKeyCryptoProvider.getECCryptoProvider(null);
            if (ecProvider != null) {
                // The provider is cast to NativeECCryptoProvider to read the raw private key
                // bytes; any other provider type throws ClassCastException here.
                hostPrivateKey = ((NativeECCryptoProvider) ecProvider).getPrivateByteArray();
            } else {
                Logger2.error("R2KeyProxy", "login, ECCryptoProvider null");
            }
        } else {
            Logger2.error("R2KeyProxy", "login, HostKeyCryptoProviderHook null");
        }

        if (hostPrivateKey == null) {
            Logger2.error("R2KeyProxy", "login, hostKeyPrivateKey null");
            if (loginCallback != null) {
                loginCallback.onLoginFail(2);
            }
            return;
        }

        final Bundle initSetupBundle = new Bundle();
        initSetupBundle.putByteArray("INIT_INPUT_HOST_KEY_PRIVATE", hostPrivateKey);
        // Called before decrypt, so the key client already holds the host private key when the
        // decrypt request is made.
        serverProxy.setupChannelProtection(initSetupBundle);

        Bundle inputData = new Bundle();
        // The account name comes from the manager, not from accountName. The protected data must
        // be an AccountKeyInfo whose tuple is decrypted.
        inputData.putString("INPUT_EMAIL_ACCOUNT", KeyProxyManager.getInstance().getAccount());
        inputData.putString("INPUT_ENC_ACCOUNT_KEY_TUPLE", ((AccountKeyInfo) protectedAppData).getKeyTuple());
        serverProxy.decrypt(inputData, new KeyServerProxy.DecryptCallback() {
            @Override
            public void onDecryptDone(Bundle resultBundle) {
                Logger2.info("R2KeyProxy", "login [decrypt] onDecryptDone");
                if (loginCallback != null) {
                    loginCallback.onLoginSuccess();
                }
            }

            @Override
            public void onDecryptFail(KeyServerProxy.Error error) {
                Logger2.error("R2KeyProxy", "launch [decrypt] error: " + error);
                // Detaches the key client before reporting the shifted code, so key-client error 3
                // reaches the caller as 5003.
                serverProxy.detach();
                if (loginCallback != null) {
                    loginCallback.onLoginFail(error.getError() + 5000);
                }
            }
        });
    }

    /**
     * First bind for a key that has no protected data yet. After the attach check (1003), it
     * requests bind info and binds with null protected data. The secure login that follows
     * therefore sends no key tuple: a plain login success is reported as failure 5000, and
     * protected data reaches the caller only through onNewSetup.
     */
    @Override
    public void bindAndProtect(final KeyProxy.BindInfo bindInfo, final KeyProxy.BindResultCallback callback) {
        Logger2.info("R2KeyProxy", "bindAndProtect");

        if (!isAttached()) {
            Logger2.error("R2KeyProxy", "bindAndProtect not attached");
            if (callback != null) {
                callback.onBindFail(1003);
            }
            return;
        }

        final SerializedKeyProxy serializedKey = (SerializedKeyProxy) bindInfo;

        ((KeyClient) this.serverProxy).requestBindInfo(new KeyClient.RequestBindInfoCallback() {
            @Override
            public void onRequestSuccess(Bundle data) {
                String seState = data.getString("BIND_DATA_SE_STATE", null);
                if (seState != null && "0000".equals(seState)) {
                    Logger2.info("R2KeyProxy", "SE is in INIT state");
                } else if (seState != null && "0200".equals(seState)) {
                    Logger2.info("R2KeyProxy", "SE is in NORMAL state");
                }

                secureBindWith(serializedKey, null, callback);
            }

            @Override
            public void onBindFail(int error) {
                Logger2.error("R2KeyProxy", "bindAndProtect [onBindFail] error: " + error);
                if (callback != null) {
                    callback.onBindFail(error + 5000);
                }
            }
        });
    }

    /**
     * Returns the account key's provider from the manager, not the host key provider used by bind
     * and login. Returns null while no account key is set.
     */
    @Override
    public ECCryptoProvider getECCryptoProvider() {
        KeyProxyManager keyProxyManager = KeyProxyManager.getInstance();
        if (keyProxyManager.accountKey != null) {
            return keyProxyManager.accountKey.getECCryptoProvider();
        }
        Logger2.error("R2KeyProxy", "getECCryptoProvider, mAccountKey is null");
        return null;
    }

    @Override
    public KeyProxy.KeyProxyType getType() {
        return this.keyType;
    }

    /**
     * The attach input carries only the BLE address, which is null if none was given.
     */
    @Override
    public Bundle buildAttachBundle() {
        Bundle bundle = new Bundle();
        bundle.putString("ATTACH_INPUT_BLE_ADDRESS", this.bleAddress);
        return bundle;
    }

    public String getBleAddress() {
        return bleAddress;
    }

    /** The key client that reaches this card. */
    public KeyClient getKeyClient() {
        return (KeyClient) serverProxy;
    }

    /**
     * The registered flag limits this to one registration per instance; nothing resets it,
     * including reuse. Returns quietly when there is no server proxy or no callback.
     */
    public void registerDetachCallback() {
        Logger2.info("R2KeyProxy", "registerDetachCallback()");
        if (this.serverProxy == null || detachCallback == null) {
            return;
        }

        if (registered) {
            Logger2.warn("R2KeyProxy", "registerDetachCallback: already register");
            return;
        }

        // The flag is set before registering, so a second call returns early even if this
        // registration threw.
        registered = true;
        serverProxy.registerDetachCallback(detachCallback);
    }

    /**
     * Points this instance at another stored key record. Name and address come from the blob and
     * detach listeners are dropped, while key type, key client and detach registration stay as
     * they were.
     */
    public R2KeyProxy reuse(SerializedKeyProxy2 serializedKeyProxy) {
        Logger2.info("R2KeyProxy", "reuse()");
        this.accountName = serializedKeyProxy.getAccountName();
        this.bleAddress = serializedKeyProxy.getBleAddress();
        this.detachCallbacks.clear();
        return this;
    }

    @Override
    public String getName() {
        return accountName;
    }

    /**
     * Package-private so BindCallback can copy them into the bound key record.
     */
    String accountName;
    String bleAddress;
    private KeyProxy.KeyProxyType keyType;
    private boolean registered = false;
}
