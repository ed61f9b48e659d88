/*
 * Recovers the raw file key of an IX file for the current user. getRawKeyFromFile reads the
 * header's secret tuples and picks the one whose stored public key matches the user's key. It then
 * asks the active key proxy for an ECIES decrypt using that tuple's temporary public key, passing
 * this instance as the callback. onECDHSharedSecretReady uses the returned shared secret as an AES
 * key to decrypt the tuple's encrypted key in CTR mode, and hands back the raw key together with
 * the header's raw vector. State is held in fields between the request and the callback, and
 * getRawKeyFromFile clears it first with reset().
 */
package app.crypto2;

import android.os.Bundle;
import android.util.Log;

import com.ix.r2.ruby.keyclient.interfaces.ECCryptoCallback;
import com.ix.r2.ruby.keyclient.util.DataUtil;

import app.util.DebugLog;

import app.hex.HexFormatter;

import app.files.EncryptedTuple;
import callback.RawKeyCallback;
import com.ix.sdk.key.KeyProxyManager;
import crypto.CryptoFile;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * This Helper helps to retrieve the rawKey from the header of the input file.
 * 
 */
public class RawKeyHelper implements ECCryptoCallback {

    private static final String TAG = "#_RawKeyHelper";
    /**
     * These fields carry the request into the decrypt callback, which reads selfTuple, cryptoFile,
     * sourcePath and callback.
     */
    private String sourcePath;
    private CryptoFile cryptoFile;
    private EncryptedTuple selfTuple;
    private RawKeyCallback callback;

    private void reset() {
        sourcePath = null;
        cryptoFile = null;
        selfTuple = null;
        callback = null;
    }

    /**
     * Get an instance of RawKeyHelper
     * 
     * @return an instance of RawKeyHelper
     */
    public static RawKeyHelper create() {
        return new RawKeyHelper();
    }

    /**
     * Get the raw key for decryption, iv for decryption from the input file
     * 
     * @param selfUid uid of self
     * @param selfPublicKey public key of self
     * @param sourcePath the path of IX file
     * @param callback the callback to be notified when the operation is
     *            completed
     */
    public synchronized void getRawKeyFromFile(String selfUid, String selfPublicKey,
            String sourcePath, RawKeyCallback callback) {
        // Clearing first drops any state left from an earlier call on the same instance, so a
        // stale selfTuple cannot satisfy the check below.
        reset();
        this.sourcePath = sourcePath;

        this.callback = callback;

        try {
            cryptoFile = new CryptoFile(sourcePath, "r");

            if (cryptoFile.isIxFile()) {
                List<EncryptedTuple> tupleArray = cryptoFile.getHeader().getSecretTuples();

                for (EncryptedTuple tuple : tupleArray) {
                    DebugLog.logDebugFormatIfEnabled(TAG,
                            "getRawKeyFromFile: tuple uid = %s, mSelfPublicKey = %s", tuple.id,
                            HexFormatter.toHexString(tuple.selfPublicKey));

                    // The match is exact string equality between the hex form of the tuple's key
                    // and selfPublicKey, so the letter case must agree with
                    // DataUtil.bytesToHexString. The first matching tuple wins.
                    if (DataUtil.bytesToHexString(tuple.selfPublicKey).equals(selfPublicKey)) {
                        DebugLog.logInfoIfEnabled(TAG, "find self tuple id = "
                                + tuple.id + ", self public key = " + HexFormatter.toHexString(tuple.selfPublicKey));
                        selfTuple = tuple;
                        break;
                    }
                }

                // unable to find tuple belongs to the client
                if (null == selfTuple) {
                    DebugLog.logWarnIfEnabled(TAG, "can't find self-tuple");
                    // Code 4 means no tuple carries the user's public key.
                    this.callback.onFailed(4,
                            "can't find self-tuple");
                    reset();
                    return;
                }

                // parse data and perform necessary operation
                Bundle param = new Bundle();
                // The tuple's temporary public key is the input to the decrypt request, whose
                // answer is the shared secret for this tuple.
                param.putByteArray("DATA_PUBLIC_KEY",
                        selfTuple.tempPublicKey);

                // A missing proxy and a missing EC provider both report code 10.
                if (KeyProxyManager.getInstance().getActiveKeyProxy() != null) {
                    if (KeyProxyManager.getInstance().getActiveKeyProxy()
                            .getECCryptoProvider() != null) {
                        KeyProxyManager.getInstance().getActiveKeyProxy()
                                .getECCryptoProvider()
                                .processCryptoData(
                                        "TAG_ECIES_DECRYPT",
                                        param, this);
                    } else {
                        DebugLog.logErrorIfEnabled(TAG,
                                "getRawKeyFromFile: activeKeyProxy.ECCryptoProvider should not be null");
                        this.callback
                                .onFailed(
                                        10,
                                        "activeKeyProxy.ECCryptoProvider should not be null");
                        reset();
                    }
                } else {
                    DebugLog.logErrorIfEnabled(TAG,
                            "getRawKeyFromFile: activeKeyProxy should not be null");
                    this.callback.onFailed(10,
                            "activeKeyProxy should not be null");
                    reset();
                }

            } else {
                // Code 5 for a file that opens but is not an IX file.
                this.callback.onFailed(5,
                        "not ix file");
                reset();
            }

            // The null check is needed because the failure branches above have already cleared
            // cryptoFile through reset().
            if (cryptoFile != null) {
                cryptoFile.close();
            }

        } catch (IOException e) {
            DebugLog.logInfoIfEnabled(TAG, Log.getStackTraceString(e));
            // Open and read failures report code 6 with the exception message.
            this.callback.onFailed(6,
                    e.getMessage());
            reset();
        }
    }

    @Override
    public void onPublicKeyReady(int status, byte[] publicKey) {

    }

    @Override
    public void onECDHSharedSecretReady(int status,
            byte[] ephemeralPublicKey, byte[] secret) {
        // status 0 means success
        if (0 == status) {
            DebugLog.logInfoIfEnabled(TAG,
                    "onECDHSharedSecretReady: status code= " + status
                            + ", ephemeralPublicKey= "
                            + DataUtil.bytesToHexString(ephemeralPublicKey)
                            + ", secret length= " + secret.length);

            // The shared secret is used directly as the AES key, so it must be 16, 24 or 32 bytes.
            // Otherwise init throws InvalidKeyException, which is reported as code 6.
            SecretKeySpec secretKey = new SecretKeySpec(secret, "AES");

            try {
                // CTR mode with no padding gives output the same length as the input, so a 32-byte
                // encryptedKey yields a 32-byte raw key. The IV is the tuple's own vector and must
                // be 16 bytes.
                Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
                cipher.init(Cipher.DECRYPT_MODE, secretKey,
                        new IvParameterSpec(selfTuple.vector));
                byte[] rawKey = cipher.doFinal(selfTuple.encryptedKey);

                DebugLog.logDebugIfEnabled(TAG,
                        "getRawKeyFromFile: rawKey length = "
                                + rawKey.length);

                // Returns the source path, the decrypted key and the header's raw vector together.
                callback.onRawKey(sourcePath, rawKey,
                        cryptoFile.getHeader().getRawVector());
            } catch (NoSuchAlgorithmException | NoSuchPaddingException
                    | InvalidKeyException | IllegalBlockSizeException
                    | BadPaddingException | InvalidAlgorithmParameterException e) {
                DebugLog.logWarnIfEnabled(TAG, Log.getStackTraceString(e));
                callback.onFailed(6,
                        "exceptions happened");
            }

        } else {
            DebugLog.logWarnIfEnabled(TAG, "status code = " + status);
            // Code 1 for a non-zero status from the key service.
            callback.onFailed(1, "status code = "
                    + status);
        }
    }

    @Override
    public void onECDSASignatureReady(int status, byte[] signature) {
    }

    @Override
    public void onECDSAVerify(int status, boolean veriResult) {
    }
}
