/*
 * Receives the ECIES result in the login chain and finishes the login. On success it asks the
 * client to AES-encrypt the file key with the returned cipher bytes. It stores the resulting
 * ciphertext, IV and ephemeral key on the client, marks the client logged in, and hands the tuple
 * to the registered login callbacks on the client's executor. parent.parent reaches the
 * PublicKeyReadyCallback that holds the client and the temporary private key.
 */
package com.ix.r2.ruby.keyclient.impl;

import com.ix.r2.ruby.keyclient.interfaces.ECCryptoProvider;
import com.ix.r2.ruby.keyclient.interfaces.KeyClient;
import com.ix.r2.ruby.keyclient.security.impl.SimpleECCryptoCallback;
import com.ix.r2.ruby.keyclient.util.DataUtil;
import com.ix.r2.ruby.keyclient.util.LogUtils;

class EcdhSecretCallback extends SimpleECCryptoCallback
{
    /**
     * Instantiates a new ECDH secret callback.
     *
     * @param parent     the parent
     * @param userPublicKey the user public key
     */
    EcdhSecretCallback(SeUserPublicKeyCallback parent, String userPublicKey)
    {
        this.parent = parent;
        // The user public key is kept as hex and decoded again below for AESEncrypt.
        this.userPublicKey = userPublicKey;
    }

    @Override
    public void onECDHSharedSecretReady(int error, byte[] encryptedAccountKeyCipherBytes,
                                         byte[] EIVCipherBytes)
    {
        // Any nonzero status ends the login with FAIL_LOGIN_ENCRYPT_ECDH_ACCOUNT_KEY; a null
        // tuple from AESEncrypt ends it with FAIL_LOGIN_ENCRYPT_ACCOUNT_KEY.
        if (error != ECCryptoProvider.STATUS_OK)
        {
            LogUtils.e(BLEKeyClientImpl.TAG, "encryptFileKey(): onECDHSharedSecretReady STATUS is not OK");
            parent.parent.client.onLoginFail(KeyClient.Reason.FAIL_LOGIN_ENCRYPT_ECDH_ACCOUNT_KEY);
            return;
        }
        // Combines the public file key from the first step, the temporary private key, the user
        // key and the two arrays from the ECIES step. The result is one tuple.
        AccountKeySecretTuple tuple = parent.parent.client.AESEncrypt(
                parent.publicFileKeyBytes, parent.parent.fileTempPrivateKey,
                DataUtil.hexStringToBytes(userPublicKey), encryptedAccountKeyCipherBytes, EIVCipherBytes);

        if (tuple != null)
        {
            // The client's copies are set before the login flags change, so code that sees
            // mIsLogin true also finds these values filled.
            parent.parent.client.mFileKeyCipher = tuple.mEncryptedAccountKey;
            parent.parent.client.mFileKeyCipherIV = tuple.mVector;
            parent.parent.client.mFileKeyEphemeralPublicKey = tuple.mEphemeralPublicKey;

            parent.parent.client.mIsLogging = false;
            parent.parent.client.mIsLogin = true;
            // Notification runs on the executor, not on this callback's thread. The flags above
            // are already set when listeners run.
            parent.parent.client.mExecutorService.execute(new NewSetupNotifier(this, tuple));
        }
        else
        {
            parent.parent.client.onLoginFail(KeyClient.Reason.FAIL_LOGIN_ENCRYPT_ACCOUNT_KEY);
        }
    }

    final String userPublicKey;
    final SeUserPublicKeyCallback parent;
}
