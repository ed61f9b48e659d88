/*
 * Encrypts text for a list of recipients and packs the result as a JSON envelope that
 * TextDecryptHelper reads. encryptText encrypts the text under a fresh AES-CTR key and IV, while
 * encryptTextWithKey treats the text's bytes as the key to wrap. Both then send one ECIES encrypt
 * request per public key to the active KeyProxy, with this object as the callback. Each
 * onECDHSharedSecretReady call wraps the content key for the next recipient in list order, and
 * once all have answered, the first two tuples become SenderTuple and ReceiverTuple. Fields carry
 * state across callbacks, so one instance serves one encryption at a time.
 */
package app.crypto2;

import android.os.Bundle;
import android.util.Log;

import app.files.EncryptedTuple;
import app.notification.BytesFormatter;
import app.util.DebugLog;

import callback.EncryptCallback3;

import com.ix.r2.ruby.keyclient.security.impl.SimpleECCryptoCallback;
import com.ix.r2.ruby.keyclient.util.DataUtil;
import com.ix.sdk.key.KeyProxyManager;

import crypto.CryptoUtils;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

import keyproxy.KeyProxy;

public class TextEncryptHelper extends SimpleECCryptoCallback {
    private EncryptCallback3 callback;
    /**
     * Position of the next reply; replies are matched to uids and publicKeys by order alone, so
     * they must arrive in the order requested.
     */
    private int currentIndex;
    private List uids;
    private List tuples;
    private List publicKeys;
    /**
     * Number of requests sent, taken from recvPublicKeys.size().
     */
    private int chainLength;
    private byte[] contentKey;
    private byte[] contentIv;
    /**
     * Stays null on the encryptTextWithKey path, which makes the callback choose
     * generateEcSecretTuple.
     */
    private byte[] cipherText;

    public static TextEncryptHelper create() {
        return new TextEncryptHelper();
    }

    /**
     * Called on every final outcome; currentIndex and chainLength are left alone because the entry
     * methods set them again.
     */
    private void reset() {
        callback = null;
        contentKey = null;
        contentIv = null;
        tuples = null;
        uids = null;
        publicKeys = null;
        cipherText = null;
    }

    /**
     * recvIds needs at least as many entries as recvPublicKeys, and list order fixes roles: index
     * 0 becomes SenderTuple and index 1 ReceiverTuple, so the envelope needs two keys. With an
     * empty key list no request is sent and the callback is never called.
     */
    public void encryptText(String text, List recvIds, List recvPublicKeys, EncryptCallback3 callback) {
        this.callback = callback;
        currentIndex = 0;
        uids = recvIds;
        publicKeys = recvPublicKeys;
        chainLength = recvPublicKeys.size();
        tuples = new ArrayList();

        contentKey = CryptoUtils.generateAesKey();
        contentIv = CryptoUtils.generateIv();

        try {
            Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
            SecretKeySpec keySpec = new SecretKeySpec(contentKey, "AES");
            cipher.init(Cipher.ENCRYPT_MODE, keySpec, new IvParameterSpec(contentIv));
            // CTR output is as long as the input, so 5 text bytes give 5 cipher bytes; getBytes
            // uses the platform default charset.
            cipherText = cipher.doFinal(text.getBytes());

            // Requests go out back to back without waiting; each result comes back through
            // onECDHSharedSecretReady.
            for (byte[] publicKey : (List<byte[]>) publicKeys) {
                Bundle keyBundle = new Bundle();
                keyBundle.putByteArray("DATA_PUBLIC_KEY", publicKey);
                //Bind the data to a key
                KeyProxy key = KeyProxyManager.getInstance().getActiveKeyProxy();
                key.getECCryptoProvider().processCryptoData("TAG_ECIES_ENCRYPT", keyBundle, this);
            }

        } catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException | IllegalBlockSizeException | BadPaddingException | InvalidAlgorithmParameterException e) {
            Log.w("#_TextEncryptHelper", Log.getStackTraceString(e));

            if(this.callback != null)
                this.callback.onFailed(6, "status code = " + e.getMessage());

            reset();
        }

    }

    /**
     * Wraps the text's own bytes as the content key and produces no ciphertext, so the receiver
     * gets those bytes back as text. Any exception while sending requests, including one from the
     * key proxy lookup, is reported as code 6.
     */
    public void encryptTextWithKey(String text, List recvIds, List recvPublicKeys, EncryptCallback3 callback) {
        this.callback = callback;
        currentIndex = 0;
        uids = recvIds;
        publicKeys = recvPublicKeys;
        chainLength = recvPublicKeys.size();
        tuples = new ArrayList();

        contentKey = BytesFormatter.textToBytes(text);
        contentIv = CryptoUtils.generateIv();

        try {
            for (byte[] publicKey : (List<byte[]>) publicKeys) {
                Bundle keyBundle = new Bundle();
                keyBundle.putByteArray("DATA_PUBLIC_KEY", publicKey);
                //Bind the data to a key
                KeyProxy key = KeyProxyManager.getInstance().getActiveKeyProxy();
                key.getECCryptoProvider().processCryptoData("TAG_ECIES_ENCRYPT", keyBundle, this);
            }



        } catch (Exception e) {
            Log.w("#_TextEncryptHelper", Log.getStackTraceString(e));

            if(this.callback != null)
                this.callback.onFailed(6, "status code = " + e.getMessage());

            reset();
        }

    }

    @Override
    public void onECDHSharedSecretReady(int status, byte[] tempPublicKey, byte[] commonSecret) {
        if (status == 0) {
            DebugLog.logInfo("#_TextEncryptHelper", "onECDHSharedSecretReady()");
            DebugLog.logInfoIfEnabled("#_TextEncryptHelper", "onECDHSharedSecretReady: status code= " + status
                    + ", ephemeralPublicKey size= " + tempPublicKey.length + ", = " + DataUtil.bytesToHexString(tempPublicKey)
                    + ", secret length= " + commonSecret.length);
            // This reply belongs to the recipient at currentIndex, which is then advanced for the
            // next one.
            String uid = (String) uids.get(currentIndex);
            byte[] publicKey = (byte[]) publicKeys.get(currentIndex);
            currentIndex++;
            EncryptedTuple et;
            // cipherText shows which entry method started the request: null means
            // encryptTextWithKey.
            if (cipherText == null) {
                et = CryptoUtils.generateEcSecretTuple(uid, publicKey, tempPublicKey, contentKey, commonSecret);

            } else {
                et = CryptoUtils.generateNewSecretTuple(uid, publicKey, tempPublicKey, contentKey, commonSecret);
            }
            tuples.add(et);
            // Only the last reply builds the envelope; earlier replies just store their tuple.
            if (currentIndex == chainLength) {
                final JSONObject jsonObject = new JSONObject();
                final JSONObject senderObject = new JSONObject();
                final JSONObject receiverObject = new JSONObject();
                try {
                    // Only tuples 0 and 1 are written. With a single key, tuples.get(1) throws and
                    // the catch below reports code 2; keys past the second are wrapped but left
                    // out of the JSON.
                    senderObject.put("PublicKey", DataUtil.bytesToHexString((byte[]) publicKeys.get(0)));
                    senderObject.put("EphemeralPubKey", DataUtil.bytesToHexString(((EncryptedTuple) tuples.get(0)).tempPublicKey));
                    senderObject.put("EncryptedContentKey", DataUtil.bytesToHexString(((EncryptedTuple) tuples.get(0)).encryptedKey));
                    senderObject.put("SessionIV", DataUtil.bytesToHexString(((EncryptedTuple) tuples.get(0)).vector));

                    receiverObject.put("PublicKey", DataUtil.bytesToHexString((byte[]) publicKeys.get(1)));
                    receiverObject.put("EphemeralPubKey", DataUtil.bytesToHexString(((EncryptedTuple) tuples.get(1)).tempPublicKey));
                    receiverObject.put("EncryptedContentKey", DataUtil.bytesToHexString(((EncryptedTuple) tuples.get(1)).encryptedKey));
                    receiverObject.put("SessionIV", DataUtil.bytesToHexString(((EncryptedTuple) tuples.get(1)).vector));

                    DebugLog.logDebugIfEnabled("#_TextEncryptHelper", "isX3SecretTuple: onECDHSharedSecretReady: receiverObject PublicKey = " + DataUtil.bytesToHexString((byte[]) publicKeys.get(1)));
                    DebugLog.logDebugIfEnabled("#_TextEncryptHelper", "isX3SecretTuple: onECDHSharedSecretReady: receiverObject mTempPublicKey = " + DataUtil.bytesToHexString(((EncryptedTuple) tuples.get(1)).tempPublicKey));
                    DebugLog.logDebugIfEnabled("#_TextEncryptHelper", "isX3SecretTuple: onECDHSharedSecretReady: receiverObject mEncryptedKey = " + DataUtil.bytesToHexString(((EncryptedTuple) tuples.get(1)).encryptedKey));
                    DebugLog.logDebugIfEnabled("#_TextEncryptHelper", "isX3SecretTuple: onECDHSharedSecretReady: receiverObject mVector = " + DataUtil.bytesToHexString(((EncryptedTuple) tuples.get(1)).vector));

                    // The two tuples are nested as JSON strings rather than objects, which is why
                    // TextDecryptHelper.decryptTextJson parses them a second time.
                    jsonObject.put("SenderTuple", senderObject.toString());
                    jsonObject.put("ReceiverTuple", receiverObject.toString());
                    jsonObject.put("Cipher", DataUtil.bytesToHexString(cipherText));
                    jsonObject.put("ContentIV", DataUtil.bytesToHexString(contentIv));

                } catch (Exception e) {
                    if(callback != null)
                        callback.onFailed(2, "JSON string created fail");

                    reset();
                    return;
                }

                // Besides the envelope, the receiver tuple's ephemeral key, IV and encrypted key
                // come back as hex, matching the tempPubKey, AESContentIV and
                // encryptedKeyHexString parameters of TextDecryptHelper.decryptEncryptedKey.
                if(callback != null)
                    callback.onTextEncrypted(jsonObject.toString(), DataUtil.bytesToHexString(((EncryptedTuple) tuples.get(1)).tempPublicKey),
                                                       DataUtil.bytesToHexString(((EncryptedTuple) tuples.get(1)).vector),
                                                       DataUtil.bytesToHexString(((EncryptedTuple) tuples.get(1)).encryptedKey));

                reset();

            } else if (currentIndex < chainLength) {
                DebugLog.logInfo("#_TextEncryptHelper", "return for current= " + currentIndex + ", total= " + chainLength);
            } else {

                // A reply beyond the number of requests sent is treated as an error with code 2.
                String error = "mTupleChainLength = " + chainLength + ", mCurrentChainIndex =" + currentIndex;

                DebugLog.logWarn("#_TextEncryptHelper", error);

                if(callback != null)
                    callback.onFailed(2, error);

                reset();
            }

        } else {
            // A failed ECDH status ends the whole chain with code 1 and resets state.
            Log.w("#_TextEncryptHelper", "status code = " + status);
            if(callback != null)
                callback.onFailed(1, "status code = " + status);

            reset();
        }
    }
}
