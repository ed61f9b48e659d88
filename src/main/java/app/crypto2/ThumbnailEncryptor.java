/*
 * Encrypts an in-memory thumbnail stream to a file with AES in CTR mode, using a fresh random key
 * and IV, and leaves a zero-filled header area at the front of the file. Each of the three public
 * entry points gathers the recipient public keys: the domain key if one is stored, then the
 * signed-up contact's own key. It then hands them to encryptForKeys. That method writes the
 * ciphertext and sends one ECIES request per key to the active key provider, with this object as
 * the callback. Each successful onECDHSharedSecretReady wraps the AES key for the next recipient
 * in list order. When the tuple count reaches the key count, the hash, IV and tuples are written
 * into the header and the optional callback is told. All run state sits in instance fields shared
 * by the entry point and the later callbacks.
 */
package app.crypto2;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import bramevio.trueme.model.SharedPrefManager;
import bramevio.trueme.model.models.DomainKeyItem;

import app.files.EncryptedTuple;

import com.ix.r2.ruby.keyclient.interfaces.ECCryptoCallback;
import com.ix.r2.ruby.keyclient.util.DataUtil;
import com.ix.sdk.key.KeyProxyManager;

import util.AppLogger;

import crypto.CryptoFile;
import crypto.CryptoUtils;

import callback.EncryptCallback2;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.io.IOUtils;

/**
 * Of the callback methods, only onECDHSharedSecretReady does any work; the other three are empty.
 */
public class ThumbnailEncryptor implements ECCryptoCallback {
    private byte[] mOwnPublicKey = null;
    private File mEncryptedFile = null;
    /**
     * Number of keys requested in this run; the header is written only when mCurrentChainIndex
     * reaches this value.
     */
    private int mTupleChainLength = 0;
    /**
     * MD5 of the source bytes, or a zero-filled 32-byte array in encryptStreamWithCallback; it can
     * stay null if hashing returns null.
     */
    private byte[] mHeaderHash = null;
    private byte[] mIV = null;
    private byte[] mAesKey = null;
    /**
     * EncryptedTuple objects in recipient order, written together into the header.
     */
    private List mTuples = null;
    private ByteArrayInputStream mSourceStream = null;
    private String mTargetPath = null;
    /**
     * Parallel to mRecipientIds: the entries at the same index belong to one recipient.
     */
    private List mPublicKeys = null;
    private List mRecipientIds = null;
    private EncryptCallback2 mCallback = null;
    /**
     * Counts successful ECDH results so far and serves as the index into the two recipient lists.
     */
    private int mCurrentChainIndex = 0;
    /**
     * Size of the reserved header region in bytes; the ciphertext starts at this file offset.
     */
    private final static int TAG_ENCRYPT_DATA_OFFSET = 10556;

    public static ThumbnailEncryptor newInstance(){
        return new ThumbnailEncryptor();
    }
    /**
     * Clears per-run state but keeps mCallback and mOwnPublicKey, so onFailed can still be called
     * after a reset.
     */
    private void reset(){
        this.mCurrentChainIndex = 0;
        this.mEncryptedFile = null;
        this.mTupleChainLength = 0;
        this.mHeaderHash = null;
        this.mIV = null;
        this.mAesKey = null;
        this.mTuples = null;
        this.mSourceStream = null;
        this.mTargetPath = null;
        this.mPublicKeys = null;
        this.mRecipientIds = null;
    }

    /**
     * Hashes the data but sets no callback, so a finished or failed run notifies no one.
     */
    public synchronized void encryptStream(Context context,
                                     final ByteArrayInputStream sourceFile,
                                     final String targetFile) {
        this.mCallback = null;
        this.mCurrentChainIndex = 0;
        this.mSourceStream = sourceFile;
        this.mTargetPath = targetFile;

        try {
            // Reads the whole stream to hash it. The reset then rewinds the ByteArrayInputStream
            // to its mark (the start, unless mark was called) so that writeEncryptedFile can read
            // the same bytes again.
            byte[] fileBytes = IOUtils.toByteArray(sourceFile);

            sourceFile.reset();
            mHeaderHash = CryptoUtils.md5Hash(fileBytes);
            if (null == mHeaderHash) {

                Log.d("#_ThumbnailEncrypt", "doEncryptInputStream: mHeaderHash = null");

            } else {
                AppLogger.logDebug("#_ThumbnailEncrypt",
                        "doEncryptInputStream: mHeaderHash = " + Arrays.toString(mHeaderHash) + " / " + mHeaderHash.length);
            }
        } catch (Exception e) {
            // A hashing failure is only logged and encryption still goes ahead.
            e.printStackTrace();
            AppLogger.logWarn("#_ThumbnailEncrypt", "failed to read file for hash");
        }

        mPublicKeys = new ArrayList();
        mRecipientIds = new ArrayList();

        // The domain key is added first, so it gets index 0 and its tuple comes first. With a
        // domain key there are two recipients and two ECIES requests; without one there is only
        // the own key.
        DomainKeyItem domainKeyItem = SharedPrefManager.getInstance(context).getDomainKey();

        if (null != domainKeyItem) {
            String recipientId = domainKeyItem.getUID();
            byte[] publicKey = DataUtil.hexStringToBytes(domainKeyItem.getPublicKey());

            mRecipientIds.add(recipientId);
            mPublicKeys.add(publicKey);
        } else {
            AppLogger.logWarn("#_ThumbnailEncrypt", "Domain key not available");
        }

        mOwnPublicKey = DataUtil.hexStringToBytes(SharedPrefManager.getInstance(context).loadSignUpContact().getPublicKey());

        mRecipientIds.add(SharedPrefManager.getInstance(context).loadSignUpContact().getUid());
        mPublicKeys.add(mOwnPublicKey);

        encryptForKeys(mSourceStream, mPublicKeys);
    }

    /**
     * Same flow as encryptStream, but it skips hashing and reports through the given callback.
     */
    public synchronized void encryptStreamWithCallback(Context context,
                                              final ByteArrayInputStream sourceFile,
                                              final String targetFile,
                                              EncryptCallback2 callback) {
        this.mCallback = callback;
        this.mCurrentChainIndex = 0;
        this.mSourceStream = sourceFile;
        this.mTargetPath = targetFile;

        mHeaderHash = new byte[32];
        mPublicKeys = new ArrayList();
        mRecipientIds = new ArrayList();

        DomainKeyItem domainKeyItem = SharedPrefManager.getInstance(context).getDomainKey();


        if (null != domainKeyItem) {
            String recipientId = domainKeyItem.getUID();
            byte[] publicKey = DataUtil.hexStringToBytes(domainKeyItem.getPublicKey());

            mRecipientIds.add(recipientId);
            mPublicKeys.add(publicKey);
        } else {
            AppLogger.logWarn("#_ThumbnailEncrypt", "Domain key not available");
        }

        mOwnPublicKey = DataUtil.hexStringToBytes(SharedPrefManager.getInstance(context).loadSignUpContact().getPublicKey());

        mRecipientIds.add(SharedPrefManager.getInstance(context).loadSignUpContact().getUid());
        mPublicKeys.add(mOwnPublicKey);

        encryptForKeys(mSourceStream, mPublicKeys);
    }

    /**
     * Same as encryptStream, but it also reports completion or failure through encryptCallback.
     */
    public synchronized void encryptStreamHashed(Context context,
                                              final ByteArrayInputStream sourceFile,
                                              final String targetFile,
                                              final EncryptCallback2 encryptCallback
                                              ) {
        this.mCallback = encryptCallback;
        this.mCurrentChainIndex = 0;
        this.mSourceStream = sourceFile;
        this.mTargetPath = targetFile;

        try {
            byte[] fileBytes = IOUtils.toByteArray(sourceFile);

            sourceFile.reset();
            mHeaderHash = CryptoUtils.md5Hash(fileBytes);
            if (null == mHeaderHash) {

                Log.d("#_ThumbnailEncrypt", "doEncryptInputStream: mHeaderHash = null");

            } else {
                AppLogger.logDebug("#_ThumbnailEncrypt",
                        "doEncryptInputStream: mHeaderHash = " + Arrays.toString(mHeaderHash) + " / " + mHeaderHash.length);
            }
        } catch (Exception e) {
            e.printStackTrace();
            AppLogger.logWarn("#_ThumbnailEncrypt", "failed to read file for hash");
        }

        mPublicKeys = new ArrayList();
        mRecipientIds = new ArrayList();

        DomainKeyItem domainKeyItem = SharedPrefManager.getInstance(context).getDomainKey();

        if (null != domainKeyItem) {
            String recipientId = domainKeyItem.getUID();
            byte[] publicKey = DataUtil.hexStringToBytes(domainKeyItem.getPublicKey());

            mRecipientIds.add(recipientId);
            mPublicKeys.add(publicKey);
        } else {
            AppLogger.logWarn("#_ThumbnailEncrypt", "Domain key not available");
        }

        mOwnPublicKey = DataUtil.hexStringToBytes(SharedPrefManager.getInstance(context).loadSignUpContact().getPublicKey());

        mRecipientIds.add(SharedPrefManager.getInstance(context).loadSignUpContact().getUid());
        mPublicKeys.add(mOwnPublicKey);

        encryptForKeys(mSourceStream, mPublicKeys);
    }

    /**
     * The key and IV must exist before writeEncryptedFile runs, since it encrypts with them. The
     * chain length and tuple list are set before any request is sent, so they are ready whenever a
     * callback arrives.
     */
    private void encryptForKeys(ByteArrayInputStream sourceFile,
                                final List targetKeys) {
        AppLogger.logInfoIfEnabled("#_ThumbnailEncrypt",
                "createEncryptedFile: sourceFile= " + sourceFile.toString() + ", target keys size= " + targetKeys.size());
        mAesKey = CryptoUtils.generateAesKey();
        mIV = CryptoUtils.generateIv();
        mEncryptedFile = writeEncryptedFile();
        mTupleChainLength = targetKeys.size();
        mTuples = new ArrayList();

        // One request per key, in list order. The callback matches results to recipients only by
        // counting, so it depends on results coming back in request order.
        for (final Object key : targetKeys) {
            Bundle params = new Bundle();
            params.putByteArray("DATA_PUBLIC_KEY", (byte[]) key);
            AppLogger.logInfo("#_ThumbnailEncrypt", "compute ECDH public key= " + key.toString());
            KeyProxyManager.getInstance().getActiveKeyProxy().getECCryptoProvider().processCryptoData("TAG_ECIES_ENCRYPT", params, this);
        }
    }

    /**
     * Returns the File even when writing failed, because exceptions are only logged here.
     */
    private File writeEncryptedFile() {
        AppLogger.logInfo("#_ThumbnailEncrypt", "encryptFile: origin= " + "inputStream" + " , output= " + this.mTargetPath);
        File encryptedFile = new File(this.mTargetPath);
        int bytesRead;
        byte[] data = new byte[8192];

        try {
            FileOutputStream fos = new FileOutputStream(encryptedFile);
            // reserve room for the header, written once every key tuple is ready
            fos.write(new byte[TAG_ENCRYPT_DATA_OFFSET], 0, TAG_ENCRYPT_DATA_OFFSET);
            // CTR with no padding keeps the ciphertext the same length as the plaintext. For
            // example, a 20000-byte thumbnail gives a file of 10556 + 20000 = 30556 bytes.
            Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
            SecretKeySpec keySpec = new SecretKeySpec(this.mAesKey, "AES");
            cipher.init(Cipher.ENCRYPT_MODE, keySpec, new IvParameterSpec(this.mIV));
            // read returns -1 at the end of the stream, which ends the loop.
            while ((bytesRead = this.mSourceStream.read(data)) > 0) {
                byte[] encryptedBytes = cipher.update(data, 0, bytesRead);
                // update can return null when it has no output for this chunk.
                if (encryptedBytes != null) {
                    fos.write(encryptedBytes, 0, encryptedBytes.length);
                }
            }

            byte[] finalEncryptedBytes = cipher.doFinal();
            fos.write(finalEncryptedBytes, 0, finalEncryptedBytes.length);
            fos.flush();
            fos.close();
            // Closes the caller's stream once it is fully consumed.
            this.mSourceStream.close();

        } catch (NoSuchAlgorithmException | NoSuchPaddingException | IOException | IllegalBlockSizeException
                | BadPaddingException | InvalidKeyException | InvalidAlgorithmParameterException ex) {
            Log.w("#_ThumbnailEncrypt", Log.getStackTraceString(ex));
        }

        return encryptedFile;

    }

    /**
     * Public-key and ECDSA results are not used by this class.
     */
    @Override
    public void onPublicKeyReady(int statusCode, byte[] publicKey) {

    }

    @Override
    public void onECDSASignatureReady(int statusCode, byte[] signature) {

    }

    @Override
    public void onECDSAVerify(int statusCode, boolean result) {

    }

    /**
     * On success, publicKey holds the ephemeral key from the ECIES exchange and secret holds the
     * shared secret used to wrap the AES key for the recipient at mCurrentChainIndex.
     */
    @Override
    public void onECDHSharedSecretReady(int statusCode, byte[] publicKey, byte[] secret) {

        if (statusCode == 0) {
            AppLogger.logInfoIfEnabled("#_ThumbnailEncrypt", "onECDHSharedSecretReady: status code= " + statusCode + ", " +
                    "ephemeralPublicKey= " + DataUtil.bytesToHexString(publicKey) + ", secret length= " + secret.length);
            String recipientId = (String) this.mRecipientIds.get(this.mCurrentChainIndex);
            byte[] recipientPublicKey = (byte[]) this.mPublicKeys.get(this.mCurrentChainIndex);
            // Increments before the completion check, so for two recipients the second result
            // brings the index to 2 and equal to mTupleChainLength.
            this.mCurrentChainIndex++;
            // The tuple combines the recipient's id and public key with the ephemeral key and the
            // AES key protected under the shared secret.
            EncryptedTuple encryptedTuple = CryptoUtils.generateEcSecretTuple(recipientId, recipientPublicKey, publicKey, this.mAesKey, secret);
            this.mTuples.add(encryptedTuple);

            if (this.mCurrentChainIndex == this.mTupleChainLength) {
                try {
                    // Reopens the finished ciphertext file and writes the header into the region
                    // reserved at its start.
                    CryptoFile cryptoFile = new CryptoFile(this.mEncryptedFile, "rws");
                    cryptoFile.writeFileHeader(this.mHeaderHash, this.mIV, this.mTuples);
                    cryptoFile.close();
                } catch (IOException ix) {
                    Log.w("#_ThumbnailEncrypt", Log.getStackTraceString(ix));
                    reset();
                }
                Log.i("#_ThumbnailEncrypt", "file has been encrypted");

                if(null != mCallback){
                    mCallback.onAllFileEncrypted(mTargetPath);
                }
                reset();
            }else if (this.mCurrentChainIndex < this.mTupleChainLength) {
                AppLogger.logInfoIfEnabled("#_ThumbnailEncrypt", "return for current= " + this.mCurrentChainIndex + ", total= " + this.mTupleChainLength);
            } else {
                // The index has passed the expected count, so the run state is cleared.
                Log.w("#_ThumbnailEncrypt", "mTupleChainLength = " + this.mTupleChainLength + ", mCurrentChainIndex =" + this.mCurrentChainIndex);
                reset();
            }

        }else{
            // A non-zero status ends the run: state is cleared and failure is reported through the
            // callback, which reset leaves in place.
            Log.w("#_ThumbnailEncrypt", "status code = " + statusCode);
            reset();

            if(null != mCallback){
                mCallback.onFailed(0, "", null);
            }
        }
    }
}
