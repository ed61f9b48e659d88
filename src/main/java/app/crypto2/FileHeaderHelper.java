/*
 * Builds the header bytes for an IX file that is already encrypted, wrapping the file's raw key
 * once for each reader. Both methods check their inputs and open the file to confirm it is an IX
 * file. They then build two parallel lists of receiver uids and public key bytes, starting with
 * the signed-up user and followed by each recipient matched against the valid contact list. For
 * every public key, an ECIES encrypt request goes to the active key proxy's EC crypto provider,
 * and each successful callback turns the returned ephemeral key and shared secret into a secret
 * tuple. When the callback for the last index arrives, the file's header hash, the vector and the
 * collected tuples are formatted into a header and handed to the caller. prepareS3FileHeader
 * differs in how it matches recipients and in falling back to the user's own contact when there
 * are no valid contacts.
 */
package app.crypto2;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import bramevio.trueme.model.SharedPrefManager;
import bramevio.trueme.model.SwitchboardManager;
import bramevio.trueme.model.models.ContactShortcut;

import com.ix.r2.ruby.keyclient.interfaces.ECCryptoProvider;
import com.ix.r2.ruby.keyclient.security.impl.SimpleECCryptoCallback;
import com.ix.r2.ruby.keyclient.util.DataUtil;

import app.util.DebugLog;

import app.files.EncryptedTuple;
import app.crypto2.callback.HeaderPreparedCallback;
import keyproxy.KeyProxy;
import com.ix.sdk.key.KeyProxyManager;
import crypto.CryptoFile;
import crypto.CryptoUtils;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

/**
 * Helps to prepare for the header of an IX file
 * 
 */
public abstract class FileHeaderHelper {

    /**
     * Shared by both methods for all log output.
     */
    private static final String TAG = "PrepareHeaderHelper";

    /**
     * Create file header
     * 
     * @param context context used to call
     * @param sourcePath the path of encrypted IX file
     * @param bytes_RawKey the raw key for file encryption
     * @param recipientIdList A list of contacts, for transferring the raw key.
     *            This list may not include the sender's uid if the sender
     *            doesn't need to access the file.
     * @param bytes_Vector the "VI" for file encryption
     * @param callback the callback to be notified when the operation is
     *            completed
     */
    public static void prepareFileHeader(Context context, String sourcePath, byte[] bytes_RawKey,
            List recipientIdList, byte[] bytes_Vector, final HeaderPreparedCallback callback) {
        // recipientIdList is dereferenced here before any check, so a null list throws instead of
        // reaching onFailed.
        DebugLog.logInfo(TAG, "prepareFileHeader, sourcePath= " + sourcePath + ", id list = "
                + recipientIdList.size());

        // Each null input ends with onFailed(3) before the file is opened, so a caller gets one
        // failure report and nothing else.
        if (null == bytes_RawKey) {
            DebugLog.logError(TAG, "raw key is null");
            callback.onFailed(3);
            return;
        }
        if (null == bytes_Vector) {
            DebugLog.logError(TAG, "vector is null");
            callback.onFailed(3);
            return;
        }
        if (null == sourcePath) {
            DebugLog.logError(TAG, "sourcePath is null");
            callback.onFailed(3);
            return;
        }
        // Only FileNotFoundException is caught here. It is reported as code 5, the same code used
        // for a file that opens but is not an IX file.
        try {
            // get a list of key chain
            final CryptoFile senderObject = new CryptoFile(sourcePath, "r");
            // senderObject stays referenced by the callbacks, because the last one reads its
            // header hash again when it builds the header.
            if (!senderObject.isIxFile()) {
                DebugLog.logError(TAG, "Not IX file: " + sourcePath);
                callback.onFailed(5);
                return;
            }

            senderObject.getHeader().getHeaderHash();

            // create key for each user and assemble the key chain
            final ArrayList<byte[]> arr_ReceiverPublicKeyBytes = new ArrayList<byte[]>();
            final ArrayList<String> arr_ReceiverUid = new ArrayList<String>();

            final ArrayList<EncryptedTuple> secretTupleList = new ArrayList<EncryptedTuple>();

            // The signed-up user always takes chain index 0. This lets the sender read the file
            // even when recipientIdList leaves out its own uid, as the parameter note allows.
            final ContactShortcut thisContact = SharedPrefManager.getInstance(context)
                    .loadSignUpContact();

            // -------------------------- add personal key to the list ---//
            arr_ReceiverUid.add(thisContact.getUid());
            arr_ReceiverPublicKeyBytes.add(DataUtil.hexStringToBytes(thisContact.getPublicKey()));
            // -----------------------------------------------------------//

            // search through all contacts and find the match of each id
            final List<ContactShortcut> validContactList = SwitchboardManager.getInstance(context)
                    .getValidContactList();
            // Each recipient id must match at least one valid contact. The inner loop does not
            // stop at the first hit, so a uid present twice in the contact list is added twice. An
            // id repeated in recipientIdList is also added once per occurrence.
            for (String id : (List<String>) recipientIdList) {
                boolean foundTargetContact = false;
                for (ContactShortcut contact : validContactList) {
                    if (id.equals(contact.getUid())) {
                        Log.i(TAG, "find target contact: id= " + id);
                        arr_ReceiverUid.add(contact.getUid());
                        arr_ReceiverPublicKeyBytes.add(DataUtil.hexStringToBytes(contact
                                .getPublicKey()));
                        foundTargetContact = true;
                    }
                }

                // One unmatched id aborts the whole call with code 7 before any key request is
                // sent, so no partial header is ever produced.
                if (!foundTargetContact) {
                    DebugLog.logError(TAG, "no match found for uid=" + id);
                    if (callback != null) {
                        callback.onFailed(7);
                    }
                    return;
                }
            }

            // The proxy is looked up only after the chain is complete. Without one, the call fails
            // with code 10 and no request is made.
            final KeyProxy activeKeyProxy = KeyProxyManager.getInstance()
                    .getActiveKeyProxy();
            if (activeKeyProxy == null) {
                DebugLog.logError(TAG, "activeKeyProxy is null");
                if (callback != null) {
                    callback.onFailed(10);
                }
                return;
            }

            // request key service to process receiver keys one by one
            // remember to use the final variable!
            int currentChainIndex = 0;
            // The chain length is fixed here and captured by every callback. With self plus
            // recipients ["a","b"] it is 3, so the indices are 0, 1 and 2.
            final int mTupleChainLength = arr_ReceiverPublicKeyBytes.size();

            // One request is issued per public key, in list order. The loop returns without
            // waiting, so results arrive only through the callbacks.
            for (final byte[] bytes_ReceiverPublicKey : arr_ReceiverPublicKeyBytes) {
                Bundle params = new Bundle();
                params.putByteArray("DATA_PUBLIC_KEY",
                        bytes_ReceiverPublicKey);
                ECCryptoProvider ecCryptoProvider = activeKeyProxy.getECCryptoProvider();
                // chainIndex is a final copy of the loop counter, taken before the increment at
                // the bottom. This lets each anonymous callback know which uid and key its request
                // was for.
                final int chainIndex = currentChainIndex;

                ecCryptoProvider.processCryptoData(
                        "TAG_ECIES_ENCRYPT", params,
                        new SimpleECCryptoCallback() {

                            @Override
                            public void onECDHSharedSecretReady(int status,
                                    byte[] bytes_EphemeralPublicKey, byte[] bytes_Secret) {
                                // status 0 means success
                                if (0 == status) {

                                    // The uid and key are fetched by the captured index, not by
                                    // the order in which answers arrive, so each tuple pairs the
                                    // right reader with its own shared secret.
                                    String receiverUid = arr_ReceiverUid.get(chainIndex);
                                    byte[] publicKey = arr_ReceiverPublicKeyBytes.get(chainIndex);

                                    // Tuples are appended in arrival order, so the header's tuple
                                    // order follows the order in which the provider answers. When
                                    // it answers in request order, the sender's tuple is first.
                                    secretTupleList.add(CryptoUtils.generateEcSecretTuple(
                                            receiverUid, publicKey, bytes_EphemeralPublicKey,
                                            bytes_RawKey, bytes_Secret));

                                    // These debug lines print tuple 0 whichever callback is
                                    // running; that is the sender's tuple when answers come in
                                    // request order.
                                    DebugLog
                                            .logDebugIfEnabled(
                                                    TAG,
                                                    "prepareFileHeader: onECDHSharedSecretReady: senderObject mTempPublicKey = "
                                                            + DataUtil
                                                                    .bytesToHexString(secretTupleList
                                                                            .get(0).tempPublicKey));
                                    DebugLog
                                            .logDebugIfEnabled(
                                                    TAG,
                                                    "prepareFileHeader: onECDHSharedSecretReady: senderObject mEncryptedKey = "
                                                            + DataUtil
                                                                    .bytesToHexString(secretTupleList
                                                                            .get(0).encryptedKey));
                                    DebugLog
                                            .logDebugIfEnabled(
                                                    TAG,
                                                    "prepareFileHeader: onECDHSharedSecretReady: senderObject mVector = "
                                                            + DataUtil
                                                                    .bytesToHexString(secretTupleList
                                                                            .get(0).vector));

                                    // the receiver tuple exists only from the second callback on
                                    if (secretTupleList.size() > 1) {
                                        DebugLog
                                                .logDebugIfEnabled(
                                                        TAG,
                                                        "prepareFileHeader: onECDHSharedSecretReady: receiverObject mTempPublicKey = "
                                                                + DataUtil
                                                                        .bytesToHexString(secretTupleList
                                                                                .get(1).tempPublicKey));
                                        DebugLog
                                                .logDebugIfEnabled(
                                                        TAG,
                                                        "prepareFileHeader: onECDHSharedSecretReady: receiverObject mEncryptedKey = "
                                                                + DataUtil
                                                                        .bytesToHexString(secretTupleList
                                                                                .get(1).encryptedKey));
                                        DebugLog
                                                .logDebugIfEnabled(
                                                        TAG,
                                                        "prepareFileHeader: onECDHSharedSecretReady: receiverObject mVector = "
                                                                + DataUtil
                                                                        .bytesToHexString(secretTupleList
                                                                                .get(1).vector));
                                    }

                                    // Completion is keyed to the last index, not to the list size.
                                    // The code expects every earlier request to have added its
                                    // tuple by the time index mTupleChainLength - 1 answers. For
                                    // example, with a length of 3, the callback holding chainIndex
                                    // 2 formats the header.
                                    if (chainIndex == mTupleChainLength - 1) {
                                        // if it is the last tuple, generate header
                                        byte[] bytes_Header = CryptoUtils.formatFileHeaderWithHash(
                                                senderObject.getHeader().getHeaderHash(),
                                                bytes_Vector, secretTupleList);

                                        if (callback != null) {
                                            callback.onHeaderPrepared(bytes_Header);
                                        }
                                    } else if (chainIndex < mTupleChainLength - 1) {
                                        // return
                                        DebugLog.logInfo(TAG, "return for current= " + chainIndex
                                                + ", total= " + mTupleChainLength);
                                    } else {
                                        // Reports code 2 for an index past the end. chainIndex
                                        // from the loop always stays below the chain length, so
                                        // the loop above never produces this case.
                                        DebugLog.logWarn(TAG, "mTupleChainLength = "
                                                + mTupleChainLength + ", mCurrentChainIndex ="
                                                + chainIndex);
                                        if (callback != null) {
                                            callback.onFailed(2);
                                        }
                                    }

                                } else {
                                    // A non-zero status reports code 1 for that request only. The
                                    // other requests are not cancelled and still run their own
                                    // callbacks.
                                    DebugLog.logError(TAG, "status code = " + status);
                                    if (callback != null) {
                                        callback.onFailed(1);
                                    }
                                }

                            }
                        });

                ++currentChainIndex;
            }
        } catch (FileNotFoundException e) {
            // Reached when the CryptoFile constructor cannot open sourcePath.
            DebugLog.logError(TAG, "file not found: " + sourcePath);
            callback.onFailed(5);
            return;
        }

    }

    /**
     * Create file header for S3 files
     * 
     * @param context context used to call
     * @param sourcePath the path of encrypted IX file
     * @param bytes_RawKey the raw key for file encryption
     * @param recipientIdList A list of contacts, for transferring the raw key.
     *            This list may not include the sender's uid if the sender
     *            doesn't need to access the file.
     * @param bytes_Vector the "VI" for file encryption
     * @param callback the callback to be notified when the operation is
     *            completed
     */
    public static void prepareS3FileHeader(Context context, String sourcePath, byte[] bytes_RawKey,
            List recipientIdList, byte[] bytes_Vector, final HeaderPreparedCallback callback) {
        // Uses the same validation, chain building and per-key encryption as prepareFileHeader.
        // Only the recipient matching and the fallback for an empty contact list below differ.
        DebugLog.logInfo(TAG, "prepareS3FileHeader, sourcePath= " + sourcePath + ", id list = "
                + recipientIdList.size());

        // Null inputs report code 3 before the file is opened, as in prepareFileHeader.
        if (null == bytes_RawKey) {
            DebugLog.logError(TAG, "raw key is null");
            callback.onFailed(3);
            return;
        }
        if (null == bytes_Vector) {
            DebugLog.logError(TAG, "vector is null");
            callback.onFailed(3);
            return;
        }
        if (null == sourcePath) {
            DebugLog.logError(TAG, "sourcePath is null");
            callback.onFailed(3);
            return;
        }
        try {
            // get a list of key chain
            final CryptoFile senderObject = new CryptoFile(sourcePath, "r");
            if (!senderObject.isIxFile()) {
                DebugLog.logError(TAG, "Not IX file: " + sourcePath);
                callback.onFailed(5);
                return;
            }

            senderObject.getHeader().getHeaderHash();

            // create key for each user and assemble the key chain
            final ArrayList<byte[]> arr_ReceiverPublicKeyBytes = new ArrayList<byte[]>();
            final ArrayList<String> arr_ReceiverUid = new ArrayList<String>();

            final ArrayList<EncryptedTuple> secretTupleList = new ArrayList<EncryptedTuple>();

            // The signed-up user is again index 0 of the chain.
            final ContactShortcut thisContact = SharedPrefManager.getInstance(context)
                    .loadSignUpContact();

            // -------------------------- add personal key to the list ---//
            arr_ReceiverUid.add(thisContact.getUid());
            arr_ReceiverPublicKeyBytes.add(DataUtil.hexStringToBytes(thisContact.getPublicKey()));
            // -----------------------------------------------------------//

            // search through all contacts and find the match of each id
            final List<ContactShortcut> validContactList = SwitchboardManager.getInstance(context)
                    .getValidContactList();
            // With no valid contacts, the signed-up contact itself is added to the list, so the
            // matching loop below still has an entry to compare.
            if (validContactList.isEmpty()) {
                validContactList.add(thisContact);
            }

            for (String id : (List<String>) recipientIdList) {
                boolean foundTargetContact = false;
                for (ContactShortcut contact : validContactList) {
                    // A recipient id equal to the user's own uid matches every contact in the
                    // list, so each contact's uid and key is appended. For example, with the
                    // fallback list holding only the user and recipientIdList [self], the user
                    // ends up at index 0 and again at index 1, giving a length of 2. Any other id
                    // matches only contacts with that uid.
                    if (id.equals(contact.getUid()) || id.equals(thisContact.getUid())) {
                        Log.i(TAG, "find target contact: id= " + id);
                        arr_ReceiverUid.add(contact.getUid());
                        arr_ReceiverPublicKeyBytes.add(DataUtil.hexStringToBytes(contact
                                .getPublicKey()));
                        foundTargetContact = true;
                    }
                }

                // An id matching no contact aborts with code 7 before any request is sent.
                if (!foundTargetContact) {
                    DebugLog.logError(TAG, "no match found for uid=" + id);
                    if (callback != null) {
                        callback.onFailed(7);
                    }
                    return;
                }
            }

            final KeyProxy activeKeyProxy = KeyProxyManager.getInstance()
                    .getActiveKeyProxy();
            if (activeKeyProxy == null) {
                DebugLog.logError(TAG, "activeKeyProxy is null");
                if (callback != null) {
                    callback.onFailed(10);
                }
                return;
            }

            // request key service to process receiver keys one by one
            // remember to use the final variable!
            int currentChainIndex = 0;
            // Fixed before any request, like in prepareFileHeader; every callback compares its
            // captured index against it.
            final int mTupleChainLength = arr_ReceiverPublicKeyBytes.size();

            DebugLog.logDebugIfEnabled(TAG, "mTupleChainLength, mReceiverKeyList ="
                    + arr_ReceiverPublicKeyBytes.size());

            for (final byte[] bytes_ReceiverPublicKey : arr_ReceiverPublicKeyBytes) {
                Bundle params = new Bundle();
                params.putByteArray("DATA_PUBLIC_KEY",
                        bytes_ReceiverPublicKey);
                ECCryptoProvider ecCryptoProvider = activeKeyProxy.getECCryptoProvider();
                final int chainIndex = currentChainIndex;

                // Each request gets its own callback instance holding its final chainIndex, and
                // tuples are added in the order the answers arrive.
                ecCryptoProvider.processCryptoData(
                        "TAG_ECIES_ENCRYPT", params,
                        new SimpleECCryptoCallback() {

                            @Override
                            public void onECDHSharedSecretReady(int status,
                                    byte[] bytes_EphemeralPublicKey, byte[] bytes_Secret) {
                                // status 0 means success
                                if (0 == status) {

                                    // The lookup uses the captured index, so uid, key and secret
                                    // belong to the same reader.
                                    String receiverUid = arr_ReceiverUid.get(chainIndex);
                                    byte[] publicKey = arr_ReceiverPublicKeyBytes.get(chainIndex);

                                    secretTupleList.add(CryptoUtils.generateEcSecretTuple(
                                            receiverUid, publicKey, bytes_EphemeralPublicKey,
                                            bytes_RawKey, bytes_Secret));

                                    // The header is built when the last index answers, from the
                                    // tuples in the list at that moment. A chain with a single
                                    // entry builds it on the first callback.
                                    if (chainIndex == mTupleChainLength - 1) {
                                        // if it is the last tuple, generate header
                                        byte[] bytes_Header = CryptoUtils.formatFileHeaderWithHash(
                                                senderObject.getHeader().getHeaderHash(),
                                                bytes_Vector, secretTupleList);

                                        if (callback != null) {
                                            DebugLog.logDebugIfEnabled(TAG,
                                                    "mTupleChainLength, mSecretTupleList ="
                                                            + secretTupleList.size());
                                            // The header goes to the caller only when a callback
                                            // was supplied; the bytes are not kept anywhere else.
                                            callback.onHeaderPrepared(bytes_Header);
                                        }
                                    } else if (chainIndex < mTupleChainLength - 1) {
                                        // return
                                        DebugLog.logInfo(TAG, "return for current= " + chainIndex
                                                + ", total= " + mTupleChainLength);
                                    } else {
                                        // Code 2 covers an index beyond the chain; indices from
                                        // the loop always stay below the chain length.
                                        DebugLog.logWarn(TAG, "mTupleChainLength = "
                                                + mTupleChainLength + ", mCurrentChainIndex ="
                                                + chainIndex);
                                        if (callback != null) {
                                            callback.onFailed(2);
                                        }
                                    }

                                } else {
                                    // A failed status reports code 1 for that request, and the
                                    // other requests are left running.
                                    DebugLog.logError(TAG, "status code = " + status);
                                    if (callback != null) {
                                        callback.onFailed(1);
                                    }
                                }

                            }
                        });

                ++currentChainIndex;
            }
        } catch (FileNotFoundException e) {
            // Reached when sourcePath cannot be opened, and reported with the same code 5 as a
            // non-IX file.
            DebugLog.logError(TAG, "file not found: " + sourcePath);
            callback.onFailed(5);
            return;
        }

    }
}
