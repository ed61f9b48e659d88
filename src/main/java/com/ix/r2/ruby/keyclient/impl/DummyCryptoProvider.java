/*
 * Holds one NativeECCryptoProvider whose kind depends on which constructor runs, and exposes it
 * through getECCryptoProvider until reset releases it and leaves the field null.
 */
package com.ix.r2.ruby.keyclient.impl;

import com.ix.r2.ruby.keyclient.interfaces.ECCryptoProvider;
import com.ix.r2.ruby.keyclient.interfaces.KeyClient;
import com.ix.r2.ruby.keyclient.security.impl.NativeECCryptoProvider;
import com.ix.r2.ruby.keyclient.util.DataUtil;
import com.ix.r2.ruby.keyclient.util.LogUtils;

public class DummyCryptoProvider {
    private static final String TAG = LogUtils.getTagPrefix() + "DummyCryptoProvider";

    private NativeECCryptoProvider mECCProvider;
    private KeyClient mKeyClient;

    protected DummyCryptoProvider() {
        if (this.mECCProvider == null) {
            this.mECCProvider = new NativeECCryptoProvider();
        }
    }

    protected DummyCryptoProvider(KeyClient keyClient) {
        if (this.mECCProvider == null) {
            this.mECCProvider = new NativeECCryptoProvider(keyClient);
        }
    }

    /**
     * A null hostID or hostKeyPrivate leaves no provider, so getECCryptoProvider then returns
     * null. The private key arrives as hex text and is turned into bytes first.
     */
    protected DummyCryptoProvider(byte[] hostID, String hostKeyPrivate) {
        if (hostID == null || hostKeyPrivate == null) {
            return;
        }

        if (this.mECCProvider == null) {
            this.mECCProvider = new NativeECCryptoProvider(NativeECCryptoProvider.INSTANCE_TYPE_FILE_KEY, hostID, DataUtil.hexStringToBytes(hostKeyPrivate));
        }
    }

    protected DummyCryptoProvider(KeyClient keyClient, String regID,
                                         String keyPublic) {
        // Only this constructor stores the KeyClient, so getKeyClient returns null for objects
        // built any other way.
        mKeyClient = keyClient;
        // Without both regID and keyPublic, it falls back to the KeyClient-only provider instead
        // of the file-key one.
        if (regID == null || keyPublic == null) {
            if (this.mECCProvider == null) {
                this.mECCProvider = new NativeECCryptoProvider(keyClient);
            }

            return;
        }

        if (this.mECCProvider == null) {
            this.mECCProvider = new NativeECCryptoProvider(keyClient, NativeECCryptoProvider.INSTANCE_TYPE_FILE_KEY, regID, keyPublic);
        }
    }

    public ECCryptoProvider getECCryptoProvider() {
        return mECCProvider;
    }

    public void reset() {
        if (mECCProvider != null) {
            // After reset the getter returns null, and a second reset does nothing.
            mECCProvider.reset();
            mECCProvider = null;
        }
    }

    public KeyClient getKeyClient() {
        return mKeyClient;
    }
}
