/*
 * Recovers a key or a message that was wrapped for this device with ECIES. Both public entry
 * methods build an EncryptedTuple from hex input. decryptEncryptedKey takes it from separate
 * arguments, and decryptTextJson picks the tuple in a JSON envelope whose PublicKey matches the
 * caller's key. Each then asks the active KeyProxy's EC provider for an ECIES decrypt, with this
 * object as the callback. The result arrives in onECDHSharedSecretReady, which uses the shared
 * secret as an AES-CTR key to unwrap the encrypted key. It either returns that key as text or
 * hands it to decryptContent, and because state sits in fields between request and reply, one
 * instance handles one decryption at a time.
 */
package app.crypto2;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import app.files.EncryptedTuple;
import app.notification.BytesFormatter;
import app.util.DebugLog;

import callback.DecryptCallback2;

import com.ix.r2.ruby.keyclient.interfaces.ECCryptoCallback;
import com.ix.r2.ruby.keyclient.util.DataUtil;
import com.ix.sdk.key.KeyProxyManager;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

import keyproxy.KeyProxy;

public class TextDecryptHelper implements ECCryptoCallback {
    private DecryptCallback2 callback;
    /**
     * Built by the entry methods and read back in the callback: its vector is the IV for
     * unwrapping and its encryptedKey is the wrapped key.
     */
    private EncryptedTuple secretTuple;
    private String selfUid;
    private String selfPublicKey;
    /**
     * Hex IV and hex ciphertext of the message; an empty cipherHex tells the callback to return
     * the unwrapped key itself instead of decrypting content.
     */
    private String contentIv = null;
    private String cipherHex = null;

    /**
     * Drops per-request state after a failure or after decryptContent finishes; contentIv and
     * cipherHex are not touched here because both entry methods overwrite them before each
     * request.
     */
    private void clearState() {
        selfUid = null;
        selfPublicKey = null;
        callback = null;
        secretTuple = null;
    }

    public static TextDecryptHelper create() {
        return new TextDecryptHelper();
    }

    /**
     * Unwraps a single encrypted key given as hex parts, with AESContentIV serving as the tuple's
     * IV for the unwrap; on success the key bytes reach callback.onText as text. Failures go to
     * onFailed with code 4 when no tuple exists and code 10 when no key proxy is active.
     */
    public void decryptEncryptedKey(String encryptedKeyHexString, String receiverId, String receiverPublicKey, String tempPubKey, String AESContentIV, DecryptCallback2 callback) {
        Log.i("#_TextDecryptHelper", "decryptEncryptedKeyHexString");
        DebugLog.logDebugIfEnabled("#_TextDecryptHelper", "decryptEncryptedKeyHexString: encryptedKeyHexString = " + encryptedKeyHexString);
        DebugLog.logDebugIfEnabled("#_TextDecryptHelper", "decryptEncryptedKeyHexString: selfUid = " + receiverId);
        DebugLog.logDebugIfEnabled("#_TextDecryptHelper", "decryptEncryptedKeyHexString: selfPublicKey = " + receiverPublicKey);
        DebugLog.logDebugIfEnabled("#_TextDecryptHelper", "decryptEncryptedKeyHexString: ephemeralPublicKey = " + tempPubKey);
        DebugLog.logDebugIfEnabled("#_TextDecryptHelper", "decryptEncryptedKeyHexString: aESContentIV = " + AESContentIV);
        selfUid = receiverId;
        selfPublicKey = receiverPublicKey;
        //parse hex string to get encrypted-tuple
        try {
            contentIv = AESContentIV;
            // An empty cipherHex makes onECDHSharedSecretReady hand back the unwrapped key instead
            // of calling decryptContent.
            cipherHex = "";
            secretTuple = new EncryptedTuple("Not used field", DataUtil.hexStringToBytes(selfPublicKey), DataUtil.hexStringToBytes(tempPubKey), DataUtil.hexStringToBytes(encryptedKeyHexString), DataUtil.hexStringToBytes(AESContentIV));
        } catch (Exception e) {
            // A parse failure is only logged; the secretTuple check below decides whether to go
            // on.
            Log.e("#_TextDecryptHelper", "decryptEncryptedKeyHexString exception:" + e.toString());
        }
// end parse hex string
        this.callback = callback;
        if (secretTuple == null) {
            Log.w("#_TextDecryptHelper", "can't find self-tuple");
            this.callback.onFailed(4, "can't find self-tuple");
            clearState();
        } else {
// send public key to do decryption
            final Bundle keyBundle = new Bundle();
            // Only the sender's ephemeral public key goes to the provider; the wrapped key and IV
            // stay in secretTuple until the callback.
            keyBundle.putByteArray("DATA_PUBLIC_KEY", secretTuple.tempPublicKey);
//Bind the data to a key
            KeyProxy key;
            key = KeyProxyManager.getInstance().getActiveKeyProxy();
            if (key != null) {
                // Passing this makes onECDHSharedSecretReady the continuation; this method does
                // nothing further after the request.
                key.getECCryptoProvider().processCryptoData("TAG_ECIES_DECRYPT", keyBundle, this);
            } else {
                this.callback.onFailed(10, "activeKeyProxy should not be null");
                clearState();
            }
        }
    }


    /**
     * Decrypts a JSON envelope whose ReceiverTuple and SenderTuple fields are themselves JSON
     * strings, as TextEncryptHelper builds them. The caller's public key hex selects the tuple, so
     * either party can read the message; the match is exact string equality, so hex case must
     * agree.
     */
    public void decryptTextJson(String receivedJsonText, String receiverId, String receiverPublicKey, DecryptCallback2 callback) {
        Log.i("#_TextDecryptHelper", "decryptTextJson");
        selfUid = receiverId;
        selfPublicKey = receiverPublicKey;
        try {
// parse json string
            final JSONObject jsonObject;
            String sztempreceiverTuple = null;
            String szSenderTuple = null;
            jsonObject = new JSONObject(receivedJsonText);
            sztempreceiverTuple = jsonObject.optString("ReceiverTuple");
            szSenderTuple = jsonObject.optString("SenderTuple");
            // optString yields an empty string for a missing field, so an envelope without Cipher
            // behaves like decryptEncryptedKey and returns the unwrapped key.
            contentIv = jsonObject.optString("ContentIV");
            cipherHex = jsonObject.optString("Cipher");
            final JSONObject receiverObj = new JSONObject(sztempreceiverTuple);
            final JSONObject senderObj = new JSONObject(szSenderTuple);
            JSONObject targetTupleObject = null;
            final String receiverPublicKey1 = receiverObj.optString("PublicKey");
            // The receiver tuple is tried first, and the sender tuple only if that fails; if
            // neither matches, no tuple is built here.
            if (receiverPublicKey.equals(receiverPublicKey1)) {
                targetTupleObject = receiverObj;
                Log.i("#_TextDecryptHelper", "receiver matched");
            } else {
                final String senderPublicKey = senderObj.optString("PublicKey");
                if (receiverPublicKey.equals(senderPublicKey)) {
                    targetTupleObject = senderObj;
                    Log.i("#_TextDecryptHelper", "sender matched");
                }
            }
            if (targetTupleObject != null) {
                final String tempPubKey = targetTupleObject.optString("EphemeralPubKey");
                final String encryptedKey = targetTupleObject.optString("EncryptedContentKey");
                // SessionIV is the IV for unwrapping the content key, separate from ContentIV,
                // which decryptContent uses for the message itself.
                final String longIv = targetTupleObject.optString("SessionIV");
                secretTuple = new EncryptedTuple("Not used field", DataUtil.hexStringToBytes(receiverPublicKey), DataUtil.hexStringToBytes(tempPubKey), DataUtil.hexStringToBytes(encryptedKey), DataUtil.hexStringToBytes(longIv));
            }
        } catch (Exception e) {
            // Invalid JSON or invalid hex lands here and is only logged.
            Log.e("#_TextDecryptHelper", "decryptTextJson exception:" + e.toString());
        }
// end parse json string
        this.callback = callback;
        if (secretTuple == null) {
            Log.w("#_TextDecryptHelper", "can't find self-tuple");

            this.callback.onFailed(4, "can't find self-tuple");

            clearState();

        } else {
            // send public key to do decryption
            final Bundle keyBundle = new Bundle();
            keyBundle.putByteArray("DATA_PUBLIC_KEY", secretTuple.tempPublicKey);
            //Bind the data to a key
            KeyProxy key;
            key = KeyProxyManager.getInstance().getActiveKeyProxy();
            if (key != null) {
                key.getECCryptoProvider().processCryptoData("TAG_ECIES_DECRYPT", keyBundle, this);
            } else {
                this.callback.onFailed(10, "activeKeyProxy should not be null");
                clearState();
            }
        }
    }

    @Override
    public void onPublicKeyReady(int status, byte[] publicKey) {
        // Not implement yet
    }

    @Override
    public void onECDHSharedSecretReady(int status, byte[] tempPublicKey, byte[] commonSecret) {
        // Any non-zero status goes to onFailed with code 1.
        if (status == 0) {
            DebugLog.logInfo("#_TextDecryptHelper", "onECDHSharedSecretReady()");
            DebugLog.logInfoIfEnabled("#_TextDecryptHelper", "onECDHSharedSecretReady: status code= " + status + ", ephemeralPublicKey= " + DataUtil.bytesToHexString(tempPublicKey) + ", secret length= " + commonSecret.length);

            // The shared secret is used directly as the AES key, so it must be 16, 24 or 32 bytes
            // long; otherwise init throws InvalidKeyException, which is reported as code 6.
            final SecretKeySpec keySpec = new SecretKeySpec(commonSecret, "AES");
            try {
                // CTR needs no padding, so output length equals input length: 32 wrapped bytes
                // give 32 bytes back.
                final Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
                // Returns without calling the callback when the state has already been cleared.
                if (secretTuple == null) {
                    DebugLog.logError("#_TextDecryptHelper", "mSecretTuple = null");
                    return;
                }
                cipher.init(Cipher.DECRYPT_MODE, keySpec, new IvParameterSpec(secretTuple.vector));
                final byte[] decryptedData = cipher.doFinal(secretTuple.encryptedKey);

                // An empty or null cipherHex means only the key was asked for, so the text of the
                // unwrapped bytes is the result.
                if (TextUtils.isEmpty(cipherHex)) {
                    DebugLog.logDebugIfEnabled("#_TextDecryptHelper", "isX3SecretTuple: decrypt contect key");
                    final String content = BytesFormatter.bytesToText(decryptedData);
                    callback.onText(content);
                } else {
                    decryptContent(decryptedData);
                }

            } catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException | IllegalBlockSizeException | BadPaddingException | InvalidAlgorithmParameterException e) {
                Log.w("#_TextDecryptHelper", Log.getStackTraceString(e));
                callback.onFailed(6, "exceptions happened");
            }

        } else {
            Log.w("#_TextDecryptHelper", "status code = " + status);
            callback.onFailed(1, "status code = " + status);
        }
    }


    /**
     * Second stage: the unwrapped bytes are the AES key for the message, ContentIV is its counter
     * IV and Cipher is the hex ciphertext, again in CTR mode. Whether it succeeds or fails, state
     * is cleared afterwards, which the key-only path in the callback does not do.
     */
    private void decryptContent(byte[] contentKey) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
            SecretKeySpec keySpec = new SecretKeySpec(contentKey, "AES");
            cipher.init(Cipher.DECRYPT_MODE, keySpec, new IvParameterSpec(DataUtil.hexStringToBytes(contentIv)));
            byte[] data = cipher.doFinal(DataUtil.hexStringToBytes(cipherHex));

            // Decodes with the platform default charset, UTF-8 on Android, which matches
            // text.getBytes() in TextEncryptHelper.encryptText.
            String text = new String(data);

            callback.onText(text);

        } catch (NoSuchAlgorithmException | NoSuchPaddingException | IllegalBlockSizeException | BadPaddingException | InvalidKeyException | InvalidAlgorithmParameterException e) {
            Log.w("#_TextDecryptHelper", Log.getStackTraceString(e));
            callback.onFailed(6, "status code = " + e.getMessage());
        }
        clearState();
    }

    @Override
    public void onECDSASignatureReady(int status, byte[] signature) {

    }

    @Override
    public void onECDSAVerify(int status, boolean result) {

    }
}
