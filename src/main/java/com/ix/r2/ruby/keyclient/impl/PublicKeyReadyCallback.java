package com.ix.r2.ruby.keyclient.impl;

import com.ix.r2.ruby.keyclient.interfaces.ECCryptoProvider;
import com.ix.r2.ruby.keyclient.interfaces.KeyClient;
import com.ix.r2.ruby.keyclient.security.impl.SimpleECCryptoCallback;

/**
 * First step of the login chain. Holds the client, the account key provider and the temp private
 * key, which later steps reach through their parent links.
 */
class PublicKeyReadyCallback extends SimpleECCryptoCallback
{
    /**
     * Instantiates a new Public key ready callback.
     *
     * @param client          the client
     * @param accountKey      the account key
     * @param fileTempPrivKey the file temp priv key
     */
    PublicKeyReadyCallback(BLEKeyClientImpl client, DummyCryptoProvider accountKey, String fileTempPrivKey)
    {
        this.client = client;
        this.accountKey = accountKey;
        this.fileTempPrivateKey = fileTempPrivKey;
    }

    /**
     * Passes the public key on to the next step, which fetches the SE user public key.
     */
    @Override
    public void onPublicKeyReady(int error, byte[] publicKey)
    {
        if (error != ECCryptoProvider.STATUS_OK)
        {
            client.onLoginFail(KeyClient.Reason.FAIL_LOGIN_ENCRYPT_ACCOUNT_KEY);
            return;
        }
        client.mSecurityKey.getSEUserPublicKey(new SeUserPublicKeyCallback(this, publicKey));
    }

    final BLEKeyClientImpl client;
    final DummyCryptoProvider accountKey;
    final String fileTempPrivateKey;
}
