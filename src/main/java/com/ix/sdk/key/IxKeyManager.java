/*
 * Keeps one shared instance that holds the key proxies and the host key. Its constructor makes
 * sure an AES key named "HostKey" exists in the Android keystore. Hex strings are turned back into
 * key data blobs with Java deserialization. Each blob is then resolved by its type into a key
 * server proxy or a cached R2 or spare-key proxy, which callers can mark as active. Discovery,
 * host-key crypto setup and pairing are handed to the key client manager and KeyAttacher, and
 * pairing needs the active proxy to report a login first. An account name and the account key's EC
 * key pair can be packed into a Bundle and cleared again.
 */
package com.ix.sdk.key;

import android.content.Context;
import android.os.Bundle;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.text.TextUtils;
import android.webkit.URLUtil;

import com.ix.r2.ruby.keyclient.KeyClientManager;
import com.ix.r2.ruby.keyclient.impl.DummyCryptoProvider;
import com.ix.r2.ruby.keyclient.interfaces.ECCryptoProvider;
import com.ix.r2.ruby.keyclient.interfaces.KeyClient;
import com.ix.r2.ruby.keyclient.interfaces.KeyClientHostKeyCryptoProvider;
import com.ix.r2.ruby.keyclient.security.impl.NativeECCryptoProvider;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import keyproxy.HostKeyInfoProvider;
import keyproxy.KeyProxy;
import sdkutil.HexUtil;
import util.Logger2;

public class IxKeyManager {

    /**
     * Proxy for the key server. initKeyServerProxy and enableKeyServer replace or drop it, and it
     * is the only proxy startDiscovery reports for KEY_SERVER.
     */
    private KeyProxy keyServerProxy = null;
    /**
     * This field and r2SpareKeyProxy are cached proxies for regular and spare R2 keys. Each is
     * built on its first resolve and afterwards refreshed through reuse instead of being rebuilt.
     */
    private KeyProxy r2KeyProxy = null;
    private KeyProxy r2SpareKeyProxy = null;

    /**
     * Proxy whose login and attach state the isActive methods report. It is set only through
     * setActiveKeyProxy, and pairKeyProxy refuses to run while it is absent or not logged in.
     */
    private KeyProxy activeKeyProxy = null;
    /**
     * Read by initAccountKeyTuple. Its EC provider must be a NativeECCryptoProvider, because it is
     * cast to that type.
     */
    public DummyCryptoProvider accountKey = null;
    private String account = null;
    /**
     * Holds the Account, AccountKeyPublicKey and AccountKeyPrivateKey strings after a successful
     * initAccountKeyTuple. It is null before that and after deinitAccountKeyTuple.
     */
    public Bundle accountBundle = null;
    private static IxKeyManager instance = null;
    /**
     * Built at most once, by setHostKeyCryptoProvider; later calls to that method leave it
     * unchanged.
     */
    private KeyClientHostKeyCryptoProvider hostKeyCryptoProvider;
    private String hostKeyInfo;

    /**
     * Any exception while preparing the keystore host key is logged and swallowed, so construction
     * still completes when the keystore cannot be used.
     */
    protected IxKeyManager() {
        try {
            initHostKey();
        } catch (Exception e) {
            Logger2.error("KeyProxyManager", "initHostKeyKeyStore exception: " +
                    e.toString());
        }
    }

    /**
     * Creates the shared instance on the first call and hands back that same object on every later
     * call.
     */
    public static IxKeyManager getInstance() {

        if (instance == null) {

            instance = new KeyProxyManager();
        }

        return instance;
    }

    /**
     * Maps a deserialized blob to a proxy by its type. KEY_SERVER goes through initKeyServerProxy,
     * using the blob's extra value as the URL. R2_KEY and R2_SPARE_KEY each use their own cached
     * R2KeyProxy. A null blob or an unknown type gives null. A blob that is not a
     * SerializedKeyProxy2 makes the cast throw.
     */
    private KeyProxy resolveKeyProxy(KeyProxy.KeyDataBlob serializedKeyProxy) {
        if (serializedKeyProxy == null) {
            Logger2.error("KeyProxyManager", "getKeyProxy: serializedKeyProxy null");
            return null;
        }

        KeyProxy keyProxy;

        SerializedKeyProxy2 serializedKeyProxy2 = (SerializedKeyProxy2) serializedKeyProxy;

        KeyProxy.KeyProxyType type = serializedKeyProxy2.getType();

        if (type == KeyProxy.KeyProxyType.KEY_SERVER) {
            keyProxy = initKeyServerProxy(serializedKeyProxy2.getExtra());
        } else if (type == KeyProxy.KeyProxyType.R2_KEY) {
            // Only the first blob of this type supplies the account name and BLE address for the
            // constructor. Later blobs reach the cached proxy only through reuse.
            if (r2KeyProxy == null) {
                r2KeyProxy = new R2KeyProxy(serializedKeyProxy2.getAccountName(), serializedKeyProxy2.getBleAddress(),
                        serializedKeyProxy2.getType(), true);
            }
            keyProxy =
                    ((R2KeyProxy) r2KeyProxy).reuse(serializedKeyProxy2);
        } else if (type == KeyProxy.KeyProxyType.R2_SPARE_KEY) {
            if (r2SpareKeyProxy == null) {
                r2SpareKeyProxy = new R2KeyProxy(serializedKeyProxy2.getAccountName(), serializedKeyProxy2.getBleAddress(),
                        serializedKeyProxy2.getType(), true);
            }
            keyProxy =
                    ((R2KeyProxy) this.r2SpareKeyProxy).reuse(serializedKeyProxy2);
        } else {
            keyProxy = null;
            Logger2.error("KeyProxyManager", "getKeyProxy: invalid type = " + type);
        }

        return keyProxy;
    }

    public void setActiveKeyProxy(KeyProxy keyProxy) {
        this.activeKeyProxy = keyProxy;
    }

    public KeyProxy getActiveKeyProxy() {

        return this.activeKeyProxy;
    }

    /**
     * Returns false, with a warning, when no active proxy has been set.
     */
    public boolean isActiveKeyProxyLogin() {
        boolean isLogin = false;

        if (activeKeyProxy != null) {
            isLogin = activeKeyProxy.isLogin();
        } else {
            Logger2.warn("KeyProxyManager", "isActiveKeyProxyLogin, no active key proxy exist");
        }

        return isLogin;
    }

    /**
     * Like the login check, this gives false when there is no active proxy.
     */
    public boolean isActiveKeyProxyAttached() {
        boolean isAttached = false;

        if (activeKeyProxy != null) {
            isAttached = activeKeyProxy.isAttached();
        } else {
            Logger2.warn("KeyProxyManager", "isActiveKeyProxyAttached, no active key proxy exist");
        }

        return isAttached;
    }

    /**
     * For KEY_SERVER the result is reported synchronously: start, then the stored key server proxy
     * if enableKeyServer set one, then finished. The R2 types start a scan on the matching key
     * client, either the default one or the spare-key client. Unknown types still get
     * onDiscoverFinished, so callers are not left waiting for it.
     */
    public void startDiscovery(
            KeyProxy.KeyProxyType type,
            final KeyProxy.DiscoveryCallback callback
    ) {
        Logger2.debug("KeyProxyManager", "startDiscovery(): key proxy type = " + type);

        if (type == KeyProxy.KeyProxyType.KEY_SERVER) {
            callback.onDiscoverStart();
            KeyProxy keyProxy = this.keyServerProxy;
            if (keyProxy != null) {
                callback.onDiscovered(keyProxy);
            }
            callback.onDiscoverFinished();
        } else if (type == KeyProxy.KeyProxyType.R2_KEY) {
            KeyClientManager.getKeyClientInstance().startDiscovery(
                    new KeyClient.DiscoveryCallback() {
                        public void onDiscoverStart() {
                            callback.onDiscoverStart();
                        }

                        public void onDiscovered(KeyClient.KeyDevice key) {
                            // Each found device gets a fresh proxy built from its name and key,
                            // with false as the last argument. It is never stored in the cached
                            // fields that resolveKeyProxy fills.
                            KeyProxy keyProxy = new R2KeyProxy(key.getName(), key.getKey(),
                                    KeyProxy.KeyProxyType.R2_KEY, false);
                            Logger2.info("KeyProxyManager", "startDiscovery: KeyProxy.Type.R2_KEY, " +
                                    "new R2KeyProxy");
                            callback.onDiscovered(keyProxy);
                        }

                        public void onDiscoverFinished() {
                            callback.onDiscoverFinished();
                        }
                    }
            );
        } else if (type == KeyProxy.KeyProxyType.R2_SPARE_KEY) {
            KeyClientManager.getKeyClientInstance(KeyClientManager.TYPE_SPARE_KEY_CLIENT).startDiscovery(
                    new KeyClient.DiscoveryCallback() {
                        public void onDiscoverStart() {
                            callback.onDiscoverStart();
                        }

                        public void onDiscovered(KeyClient.KeyDevice key) {
                            KeyProxy keyProxy = new R2KeyProxy(key.getName(), key.getKey(),
                                    KeyProxy.KeyProxyType.R2_SPARE_KEY, false);
                            Logger2.info("KeyProxyManager", "startDiscovery: " +
                                    "KeyProxy.Type.R2_SPARE_KEY, new R2KeyProxy");
                            callback.onDiscovered(keyProxy);
                        }

                        public void onDiscoverFinished() {
                            callback.onDiscoverFinished();
                        }
                    }
            );
        } else {
            Logger2.error("KeyProxyManager", "startDiscovery: unknown type");
            callback.onDiscoverFinished();
        }
    }

    /**
     * KEY_SERVER discovery finishes synchronously, so only the two R2 types have a scan to stop.
     * Any other type is just logged.
     */
    public void stopDiscovery(KeyProxy.KeyProxyType type) {
        Logger2.debug("KeyProxyManager", "stopDiscovery(): key proxy type = " + type);

        if (type == KeyProxy.KeyProxyType.R2_KEY) {
            KeyClientManager.getKeyClientInstance().stopDiscovery();
        } else if (type == KeyProxy.KeyProxyType.R2_SPARE_KEY) {
            KeyClientManager.getKeyClientInstance(KeyClientManager.TYPE_SPARE_KEY_CLIENT).stopDiscovery();
        } else {
            Logger2.error("KeyProxyManager", "stopDiscovery: unknown type");
        }
    }

    /**
     * Returns null until setHostKeyCryptoProvider has been called.
     */
    public HostKeyInfoProvider getHostKeyCryptoProvider() {
        return hostKeyCryptoProvider;
    }

    /**
     * Wraps the given provider in a KeyClientHostKeyCryptoProvider and registers it with the
     * default key client. The wrapper forwards host-key info reads and writes and copes with a
     * null provider. Only the first call takes effect, so the first provider passed stays in use.
     */
    public void setHostKeyCryptoProvider(final HostKeyInfoProvider provider) {

        Logger2.debug("KeyProxyManager", "setHostKeyCryptoProvider()");
        if (hostKeyCryptoProvider != null) {
            Logger2.debug("KeyProxyManager", "setHostKeyCryptoProvider, do nothing");
            return;
        }

        hostKeyCryptoProvider = new KeyClientHostKeyCryptoProvider() {

            public void setHostKeyInfo(Context context, String keyInfo) {
                if (provider != null) {
                    provider.setHostKeyInfo(context, keyInfo);
                }
            }

            public String getHostKeyInfo(Context context) {
                if (provider != null) {
                    return provider.getHostKeyInfo(context);
                } else {
                    return null;
                }
            }

            // Restores the native EC provider from the wrapped provider's host-key info, or from
            // null when no provider was given, and passes this wrapper along. Any failure is
            // logged and returns null.
            @Override
            public ECCryptoProvider getECCryptoProvider(Context context) {
                Logger2.debug("KeyProxyManager", "getECCryptoProvider()");

                String keyInfo = null;
                if (provider != null) {
                    keyInfo = provider.getHostKeyInfo(context);
                }

                try {
                    return NativeECCryptoProvider.restoreHostKeyCryptoProvider(context, this, keyInfo);
                } catch (Exception e) {
                    Logger2.error("KeyProxyManager", "restoreHostKeyCryptoProvider exception: " +
                            e.toString());
                }

                return null;
            }
        };

        KeyClientManager.getKeyClientInstance().setHostKeyCryptoProvider(hostKeyCryptoProvider);
    }

    /**
     * Use Android keystore to protect host key AES secret
     */
    private static void initHostKey() throws IOException, InvalidAlgorithmParameterException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException {

        // A key is generated only when no entry exists under the alias, so every later
        // construction reuses the same stored key.
        SecretKey secretKey = loadKeyFromKeyStore("HostKey");

        if (secretKey != null) {
            Logger2.debug("KeyProxyManager", "Host key already init");
        } else {
            KeyGenerator keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            // The key can encrypt and decrypt in CBC mode with no padding. Data handled with it
            // must therefore already be a whole number of 16-byte AES blocks.
            keyGenerator.init(new KeyGenParameterSpec.Builder("HostKey", KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .build());

            keyGenerator.generateKey();
            Logger2.debug("KeyProxyManager", "Host key init done");
        }
    }

    /**
     * Loads the Android keystore with a null parameter and returns the key stored under the alias.
     * It gives null when there is no such entry.
     */
    private static SecretKey loadKeyFromKeyStore(String key) throws IOException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, CertificateException {

        KeyStore clientKeyStore = KeyStore.getInstance("AndroidKeyStore");
        clientKeyStore.load(null);

        return (SecretKey) clientKeyStore.getKey(key, null);
    }

    /**
     * An empty or malformed URL returns null without changing the stored proxy. If the stored
     * proxy's address matches the URL ignoring case, for example when the two differ only in
     * letter case, that same instance is returned. Otherwise a new KeyServerKeyProxy replaces it.
     */
    private KeyProxy initKeyServerProxy(final String keyServerURL) {
        Logger2.debug("KeyProxyManager", "initKeyServerProxy()");

        if (TextUtils.isEmpty(keyServerURL)) {
            Logger2.error("KeyProxyManager", "initKeyServerProxy: keyServerURL should not be empty");
            return null;
        } else if (!URLUtil.isValidUrl(keyServerURL)) {
            Logger2.error("KeyProxyManager", "initKeyServerProxy: keyServerURL is not valid");
            return null;
        }

        KeyServerKeyProxy oriKeyServerProxy = (KeyServerKeyProxy) keyServerProxy;
        if (keyServerProxy != null) {
            KeyServerKeyProxy olderKeyServerProxy = oriKeyServerProxy;

            String oriKeyServerURL = oriKeyServerProxy.getKeyServerAddress();
            // An empty stored address leads to a renewal, just as a different address does.
            if (TextUtils.isEmpty(oriKeyServerURL)) {
                Logger2.error("KeyProxyManager", "initKeyServerProxy: oriKeyServerURL is empty, need " +
                        "renew");
            } else if (oriKeyServerURL.equalsIgnoreCase(keyServerURL)) {
                return oriKeyServerProxy;
            } else {
                Logger2.error("KeyProxyManager", "initKeyServerProxy: oriKeyServerURL is different, " +
                        "need renew");
                Logger2.errorFormat("KeyProxyManager", "initKeyServerProxy: ori keyServerURL = %s, new " +
                                "keyServerURL = %s",
                        oriKeyServerURL, keyServerURL);
            }

            Logger2.verbose("KeyProxyManager", "initKeyServerProxy: renew instance");
            // The new proxy is stored first, and only then is the old proxy's detach callback
            // unregistered.
            keyServerProxy = new KeyServerKeyProxy(keyServerURL, true);

            Logger2.warn("KeyProxyManager", "initKeyServerProxy: olderKeyServerProxy need unregister " +
                    "older " +
                    "DetachCallback");
            olderKeyServerProxy.unregisterDetachCallback();

        } else {
            Logger2.info("KeyProxyManager", "initKeyServerProxy: new instance");
            keyServerProxy = new KeyServerKeyProxy(keyServerURL, true);
        }

        return keyServerProxy;
    }

    /**
     * Disabling drops the stored proxy and unregisters its detach callback. Enabling checks the
     * URL and reuses or replaces the proxy through initKeyServerProxy.
     */
    public void enableKeyServer(boolean enable, String keyServerURL) {
        Logger2.debugFormat("KeyProxyManager", "enableKeyServer(): enable = %b, keyServerURL = %s",
                enable, keyServerURL);

        if (!enable) {
            Logger2.debug("KeyProxyManager", "enableKeyServer: disabled");
            KeyServerKeyProxy olderKeyServerProxy = (KeyServerKeyProxy) keyServerProxy;

            if (olderKeyServerProxy != null) {
                keyServerProxy = null;

                Logger2.warn("KeyProxyManager", "enableKeyServer: olderKeyServerProxy need " +
                        "unregister older DetachCallback");
                olderKeyServerProxy.unregisterDetachCallback();
            }
        } else {
            // An empty or invalid URL returns null here, which clears the stored key server proxy.
            this.keyServerProxy = initKeyServerProxy(keyServerURL);
        }

    }

    public void setAccount(String account) {
        this.account = account;
    }

    public String getAccount() {
        return this.account;
    }

    /**
     * Needs a non-empty account and an accountKey whose EC provider gives both a public key and a
     * private key string. Any missing piece logs an error and returns false, leaving the previous
     * bundle as it was.
     */
    public boolean initAccountKeyTuple() {
        Logger2.debug("KeyProxyManager", "initAccountKeyTupleForBackupToKeyServer()");

        if (TextUtils.isEmpty(this.account)) {
            Logger2.error("KeyProxyManager", "initAccountKeyTupleForBackupToKeyServer: account is " +
                    "empty");
            return false;
        }

        String publicKey = null;
        String privateKey = null;

        DummyCryptoProvider key = this.accountKey;
        if (key != null) {

            NativeECCryptoProvider ecCryptoProvider =
                    (NativeECCryptoProvider) key.getECCryptoProvider();
            if (ecCryptoProvider != null) {
                publicKey = ecCryptoProvider.getPublicKey();
                privateKey = ecCryptoProvider.getPrivateString();
            } else {
                Logger2.error("KeyProxyManager", "initAccountKeyTupleForBackupToKeyServer: " +
                        "ECCryptoProvider is null");
                return false;
            }
        } else {
            Logger2.error("KeyProxyManager", "initAccountKeyTupleForBackupToKeyServer: account key is " +
                    "null");
            return false;
        }

        if (!TextUtils.isEmpty(publicKey) && !TextUtils.isEmpty(privateKey)) {
            // The old bundle is emptied before it is replaced, so any caller still holding it
            // through the public field no longer sees the key strings.
            if (this.accountBundle != null) {
                this.accountBundle.clear();
            }
            this.accountBundle = new Bundle();
            this.accountBundle.putString("Account", this.account);
            this.accountBundle.putString("AccountKeyPublicKey", publicKey);
            this.accountBundle.putString("AccountKeyPrivateKey", privateKey);
        } else {
            Logger2.error("KeyProxyManager", "initAccountKeyTupleForBackupToKeyServer: KeyPair is null");
            return false;
        }

        return true;
    }

    /**
     * Logs and returns when no bundle exists. Otherwise it empties the bundle before dropping the
     * reference, so earlier holders are left with no key data.
     */
    public void deinitAccountKeyTuple() {
        Logger2.debug("KeyProxyManager", "deinitAccountKeyTupleForBackupToKeyServer()");

        if (this.accountBundle == null) {
            Logger2.warn("KeyProxyManager", "deinitAccountKeyTupleForBackupToKeyServer: no init " +
                    "before");
            return;
        }
        this.accountBundle.clear();
        this.accountBundle = null;
    }

    /**
     * Key server proxies are rejected with error 1. When the shared instance's active proxy is
     * missing or not logged in, the call fails with 1003. Otherwise it runs performOOBE and
     * reports success with the resulting key data blob and protected data.
     */
    public void pairKeyProxy(Context context, final KeyProxy keyProxy,
                              KeyProxy.BindInfo bindInfo, final KeyProxy.PairListener pairListener) {
        Logger2.debug("KeyProxyManager", "pairKeyProxy()");

        if(keyProxy.getType() == KeyProxy.KeyProxyType.KEY_SERVER) {
            Logger2.error("KeyProxyManager", "pairKeyProxy: only support R2 key proxy");
            pairListener.onPairFail(1);
            return;
        }

        if (!getInstance().isActiveKeyProxyLogin()) {
            Logger2.error("KeyProxyManager", "pairKeyProxy: no active key proxy login");
            pairListener.onPairFail(1003);
            return;
        }

        KeyAttacher.performOOBE(context, keyProxy, bindInfo, new KeyAttacher.KeyAttachListener() {

            @Override
            public void onAttaching() {
                Logger2.debug("KeyProxyManager", "pairKeyProxy: performOOBE.onAttaching");

            }

            @Override
            public void onAttached() {
                Logger2.debug("KeyProxyManager", "pairKeyProxy: performOOBE.onAttached");
            }

            /**
             * brief Callback when an OOBE provisioning procedure has been completed successfully.
             *
             */
            @Override
            public void onOOBEDone(KeyProxy.BindInfo bindInfo, KeyProxy.KeyDataBlob keyDataBlob, KeyProxy.ProtectedAppData pairedData)
            {
                Logger2.debug("KeyProxyManager", "pairKeyProxy: performOOBE.onOOBEDone");
                pairListener.onPairSuccess(keyDataBlob, pairedData);
            }

            /**
             * brief Callback when a OOBE provisioning procedure has failed.
             *
             * @param error The error code indicating the failure reason
             */
            @Override
            public void onOOBEFail(int error) {
                Logger2.error("KeyProxyManager", "pairKeyProxy: performOOBE.onOOBEFail, error: " +
                        error);
                // The proxy is detached before the failure is passed on, so the listener sees it
                // already detached.
                keyProxy.detach();
                pairListener.onPairFail(error);
            }
        });
    }

    /**
     * Decodes the hex string to bytes and reads one Java-serialized object, cast to
     * ProtectedAppData. Any failure while reading or casting is logged and gives null.
     */
    public KeyProxy.ProtectedAppData parseProtectedAppData(String data) {
        byte[] bytes = HexUtil.hexToBytes(data);
        ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
        KeyProxy.ProtectedAppData pad;

        try {
            ObjectInputStream ois = new ObjectInputStream(bais);
            pad = (KeyProxy.ProtectedAppData) ois.readObject();

        } catch (Exception e) {
            Logger2.error("KeyProxyManager", "toProtectedAppData exception:" + e.toString());
            return null;
        }

        return pad;
    }

    /**
     * Parse {@link KeyProxy.KeyDataBlob}
     */
    public KeyProxy getKeyProxyFromHexString(String hex) {
        // Empty or null input returns null straight away.
        if (TextUtils.isEmpty(hex)) {
            Logger2.error("KeyProxyManager", "getKeyProxyFromHexString: hexString should not be empty");
            return null;
        }

        // A failure while deserializing or casting leaves the blob null. resolveKeyProxy then logs
        // that and returns null.
        KeyProxy.KeyDataBlob keyDataBlob = null;
        try {
            byte[] bytes = HexUtil.hexToBytes(hex);
            ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
            ObjectInputStream objectInputStream = new ObjectInputStream(bais);
            keyDataBlob = (KeyProxy.KeyDataBlob) objectInputStream.readObject();
        } catch (Exception e) {
            Logger2.error("KeyProxyManager", "getKeyProxyFromHexString: exception, " + e.toString());
        }


        return resolveKeyProxy(keyDataBlob);
    }

    public String getHostKeyInfo2() {
        return this.hostKeyInfo;
    }
}
