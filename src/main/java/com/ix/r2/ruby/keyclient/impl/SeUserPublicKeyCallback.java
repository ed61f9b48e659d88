package com.ix.r2.ruby.keyclient.impl;

import android.os.Bundle;

import com.ix.r2.ruby.keyclient.interfaces.KeyClient;
import com.ix.r2.ruby.keyclient.interfaces.SecurityKey;
import com.ix.r2.ruby.keyclient.util.DataUtil;
import com.ix.r2.ruby.keyclient.util.LogUtils;

/**
 * Second login step: reads the SE user public key and starts the ECIES encryption with it.
 */
class SeUserPublicKeyCallback implements SecurityKey.SecurityKeyDataCallback
{
    /**
     * Instantiates a new User public key callback.
     *
     * @param parent            the parent
     * @param publicFileKeyBytes the public file key bytes
     */
    SeUserPublicKeyCallback(PublicKeyReadyCallback parent, byte[] publicFileKeyBytes)
    {
        this.parent = parent;
        this.publicFileKeyBytes = publicFileKeyBytes;
    }

    /**
     * Action on error.
     */
    @Override
    public void onDataNotAvailable(int errorCode, int reasonCode)
    {
        LogUtils.e(BLEKeyClientImpl.TAG, "encryptAccountKey() getUserPublicKey error: " + errorCode);
        // Login fails with FAIL_LOGIN_GET_USER_PUBLIC_KEY when the user key cannot be read.
        parent.client.onLoginFail(KeyClient.Reason.FAIL_LOGIN_GET_USER_PUBLIC_KEY);
    }

    /**
     * Action upon user public key.
     * @param publicKeyUser user public key
     */
    @Override
    public void onDataReady(String publicKeyUser)
    {
        // The hex key goes in as bytes. The hex string is also passed on, because the next step
        // needs it again.
        Bundle inputBundle = new Bundle();
        inputBundle.putByteArray("DATA_PUBLIC_KEY_UNCOMPRESSED", DataUtil.hexStringToBytes(publicKeyUser));
        parent.accountKey.getECCryptoProvider().processCryptoData("TAG_ECIES_ENCRYPT",
                inputBundle, new EcdhSecretCallback(this, publicKeyUser));
    }

    final byte[] publicFileKeyBytes;
    final PublicKeyReadyCallback parent;
}
