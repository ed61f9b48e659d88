/*
 * Provides the host key crypto provider for the key client library. initHostKey creates an AES key
 * in the Android keystore under the alias "HostKey" if no key has that alias yet.
 * getECCryptoProvider makes sure KeyProxyManager holds a host-key provider, then restores an EC
 * crypto provider from host key info kept in shared preferences. The restored provider sits in a
 * static field shared by all instances, so after the first success later calls return it at once
 * without reading the context or preferences.
 */
package app.keyclient;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import bramevio.trueme.model.SharedPrefManager;

import com.ix.r2.ruby.keyclient.interfaces.ECCryptoProvider;
import com.ix.r2.ruby.keyclient.interfaces.KeyClientHostKeyCryptoProvider;
import com.ix.r2.ruby.keyclient.security.impl.NativeECCryptoProvider;
import com.ix.sdk.key.KeyProxyManager;

import util.AppLogger;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

public class HostKeyCryptoProviderImpl implements KeyClientHostKeyCryptoProvider {
    private static final String logTag = AppLogger.getTagPrefix() + HostKeyCryptoProviderImpl.class.getSimpleName();

    /**
     * Stays null until restoreHostKeyCryptoProvider succeeds, so a failed or skipped attempt is
     * simply tried again on the next getECCryptoProvider call.
     */
    private static ECCryptoProvider cachedProvider = null;

    public HostKeyCryptoProviderImpl() {
        AppLogger.logDebug(logTag, "HostKeyCryptoProviderImpl()");
    }

    /**
     * The AndroidKeyStore must be loaded, here with a null parameter, before any lookup. getKey
     * returns null when no entry has the alias, which initHostKey reads as "not created yet".
     */
    private static SecretKey loadKey(String alias) throws IOException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, CertificateException {

        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        ks.load(null);

        return (SecretKey) ks.getKey(alias, null);
    }

    /**
     * Repeated calls do nothing once the key exists, so an existing key is never replaced.
     */
    public static void initHostKey() throws IOException, InvalidAlgorithmParameterException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException {
        String aesKeyId = "HostKey";
        SecretKey key = loadKey(aesKeyId);

        if (key != null) {
            AppLogger.logDebug(logTag, "Host key already init");
            return;
        }

        KeyGenerator keyGenerator = KeyGenerator.getInstance("AES", "AndroidKeyStore");


        // The key may only encrypt and decrypt in CBC mode with no padding, so callers must pass
        // input whose length is a multiple of the 16-byte AES block.
        KeyGenParameterSpec spec = new KeyGenParameterSpec.Builder(aesKeyId,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT).setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .build();
        keyGenerator.init(spec);
        // generateKey stores the key in the keystore under the alias, and later code loads it back
        // by alias, so the returned object is not used here.
        key = keyGenerator.generateKey();

        AppLogger.logDebug(logTag, "Host key init done");
    }

    /**
     * Returns null when the context is null or the restore throws, and the caller must handle
     * that.
     */
    @Override
    public ECCryptoProvider getECCryptoProvider(Context context) {
        if (cachedProvider != null)
            return cachedProvider;

        if (context == null) {
            AppLogger.logError(logTag, "context null, no one in UI create the instance");
            return null;
        }

        String hostKeyInfo= SharedPrefManager.getInstance(context).loadHostKeyInfo();

        // Reuses the provider already registered with KeyProxyManager if there is one. Otherwise
        // it builds a new instance, saves the loaded info back through setHostKeyInfo, and
        // registers it. Either way the manager holds a provider before the restore runs.
        KeyClientHostKeyCryptoProvider hostKeyProvider = (KeyClientHostKeyCryptoProvider) KeyProxyManager.getInstance().getHostKeyCryptoProvider();
        if (hostKeyProvider != null) {
            KeyProxyManager.getInstance().setHostKeyCryptoProvider(hostKeyProvider);
        } else {
            AppLogger.logInfo(logTag, "getECCryptoProvider: new hostKeyProvider");
            hostKeyProvider = new HostKeyCryptoProviderImpl();
            hostKeyProvider.setHostKeyInfo(context, hostKeyInfo);
            KeyProxyManager.getInstance().setHostKeyCryptoProvider(hostKeyProvider);
        }

        try {
            // Any exception is logged and swallowed, which leaves cachedProvider null so the
            // method returns null.
            cachedProvider = NativeECCryptoProvider.restoreHostKeyCryptoProvider(context, hostKeyProvider, hostKeyInfo);
        } catch (Exception e) {
            AppLogger.logError(logTag, "getECCryptoProvider exception: " + e.toString());
        }

        return cachedProvider;
    }

    @Override
    public String getHostKeyInfo(Context context) {
        String hostKeyInfo= SharedPrefManager.getInstance(context).loadHostKeyInfo();
        return hostKeyInfo;
    }

    @Override
    public void setHostKeyInfo(Context context, String info) {
        SharedPrefManager.getInstance(context).saveHostKeyInfo(info);
    }
}
