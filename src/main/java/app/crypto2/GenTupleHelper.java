/*
 * Handles the reply to one ECDH step from the key client. A successful reply becomes an
 * EncryptedTuple built from the stored uid, peer public key, ephemeral public key, own public key
 * and shared secret.
 */
package app.crypto2;

import android.util.Log;

import com.ix.r2.ruby.keyclient.interfaces.ECCryptoCallback;
import com.ix.r2.ruby.keyclient.util.DataUtil;

import app.files.EncryptedTuple;
import crypto.CryptoUtils;

import java.util.Objects;

public class GenTupleHelper implements ECCryptoCallback
{
    /**
     * Passed to generateEcSecretTuple where EncryptHelper passes the AES key.
     */
    private byte[] ownPublicKey;
    private byte[] peerPublicKey;
    private String uid;

    public static GenTupleHelper create()
    {
        return new GenTupleHelper();
    }

    /**
     * Part of the callback interface; only ECDH replies are acted on, so the other three callbacks
     * are empty.
     */
    @Override
    public void onPublicKeyReady(int statusCode, byte[] publicKey)
    {

    }

    @Override
    public void onECDHSharedSecretReady(int statusCode, byte[] ephemeralPublicKey, byte[] sharedSecret)
    {
        if(statusCode == 0)
        {
            Log.i("#_GenTupleHelper", "onECDHSharedSecretReady: status code= "+statusCode
                    +", ephemeralPublicKey= "+DataUtil.bytesToHexString(ephemeralPublicKey)
                    +", secret length= "+sharedSecret.length);

            EncryptedTuple tuple = CryptoUtils.generateEcSecretTuple(uid, peerPublicKey, ephemeralPublicKey, ownPublicKey, sharedSecret);
            Objects.requireNonNull(tuple);
            //nothing receives the tuple, so this path always ends in a NullPointerException
            throw null;
        }
        else
        {
            // A non-zero status skips tuple building and logs the code.
            Log.w("#_GenTupleHelper", "status code = "+statusCode);
            String message = "status code = "+statusCode;
            throw null;
        }
    }

    @Override
    public void onECDSASignatureReady(int statusCode, byte[] signatureBytes)
    {

    }

    @Override
    public void onECDSAVerify(int statusCode, boolean result)
    {

    }
}
