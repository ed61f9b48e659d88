/*
 * Rewrites the header of an existing IX file in place, with one secret tuple per reader, using a
 * single instance as the callback for all of its key requests. rewriteHeader stores the raw key,
 * vector and output file in fields. It builds parallel uid and public key lists: the domain key if
 * present, then the signed-up user, then matched recipients. It then sends one ECIES encrypt
 * request per key, with this instance as the callback. Each onECDHSharedSecretReady takes the next
 * uid and key by currentIndex and adds a tuple. When the count reaches tupleCount, the file's
 * existing header hash is read, the new header is written, and the callback receives the file
 * path. Every terminal outcome inside the callback calls reset().
 */
package app.crypto2;

import android.content.Context;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;

import bramevio.trueme.model.SharedPrefManager;
import bramevio.trueme.model.SwitchboardManager;
import bramevio.trueme.model.models.ContactShortcut;
import bramevio.trueme.model.models.DomainKeyItem;

import com.ix.r2.ruby.keyclient.interfaces.ECCryptoCallback;
import com.ix.r2.ruby.keyclient.util.DataUtil;

import app.util.DebugLog;

import app.crypto2.callback.RewriteHeaderCallback;
import com.ix.sdk.key.KeyProxyManager;
import crypto.CryptoFile;
import crypto.CryptoUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Assists the app to re-generate the header of an IX file
 * 
 */
public class HeaderRewriter implements ECCryptoCallback {

    private static final String TAG = "#_RewriteHeader";

    /**
     * Set at the start of each rewriteHeader call and used for every later outcome; reset() clears
     * it.
     */
    private RewriteHeaderCallback callback;

    private File outputFile;
    private byte[] rawKey;
    private byte[] vector;

    /**
     * uids and publicKeys are parallel lists: entry i of each belongs to the same reader. tuples
     * gathers one wrapped key per successful answer.
     */
    private List uids;
    private List publicKeys;
    private List tuples;

    /**
     * currentIndex counts handled answers, not requests, so the n-th answer is paired with the
     * n-th uid and key. tupleCount is the number of requests sent.
     */
    private int currentIndex;
    private int tupleCount;

    /**
     * Create an instance of HeaderRewriter
     * 
     * @return an instance of HeaderRewriter
     */
    public static HeaderRewriter create() {
        return new HeaderRewriter();
    }

    /**
     * Returns the instance to its empty state so a later rewriteHeader starts fresh.
     */
    private void reset() {
        callback = null;
        outputFile = null;
        rawKey = null;
        vector = null;
        uids = null;
        publicKeys = null;
        tuples = null;
        currentIndex = 0;
        tupleCount = 0;
    }

    /**
     * Regenerate the header for an IX file
     * 
     * @param context context used to call
     * @param sourcePath the path of IX file
     * @param bytes_RawKey the raw key of the file
     * @param recipientIds uids of the recipients
     * @param bytes_Vector the "VI" of the file
     * @param callback the callback to be notified when the operation is
     *            completed
     */
    public synchronized void rewriteHeader(Context context, String sourcePath,
            byte[] bytes_RawKey, List recipientIds, byte[] bytes_Vector,
            RewriteHeaderCallback callback) {
        Log.i(TAG, "doRewriteHeader, sourcePath= " + sourcePath
                + ", id list = " + recipientIds.size());

        // Stored before validation so the early failures below can report through it.
        this.callback = callback;

        if (null == bytes_RawKey) {
            Log.w(TAG, "raw key is null");
            // Null inputs report code 3 with a message naming the missing value.
            this.callback.onFailed(3,
                    "raw key is null");
            return;
        }

        if (null == bytes_Vector) {
            Log.w(TAG, "vector is null");
            this.callback.onFailed(3,
                    "vector is null");
            return;
        }

        if (null == sourcePath) {
            Log.w(TAG, "sourcePath is null");
            this.callback.onFailed(3,
                    "sourcePath is null");
            return;
        }

        // Only the path is kept here; the file is opened once the last tuple is ready.
        outputFile = new File(sourcePath);

        rawKey = bytes_RawKey;
        vector = bytes_Vector;

        // create key for each user and assemble the key chain
        publicKeys = new ArrayList();
        uids = new ArrayList();
        tuples = new ArrayList();

        // ------------- add the public key and uid of domain user ------------//
        DomainKeyItem domainKeyItem = SharedPrefManager.getInstance(context).getDomainKey();
        if (domainKeyItem != null) {
            uids.add(domainKeyItem.getUID());
            publicKeys.add(DataUtil.hexStringToBytes(domainKeyItem.getPublicKey()));
        } else {
            DebugLog.logWarn(TAG, "Domain key not available");
        }
        // -------------------------------------------------------------------//

        // ------------------------- add personal key to the list ------------//
        ContactShortcut thisContact = SharedPrefManager.getInstance(context)
                .loadSignUpContact();
        uids.add(thisContact.getUid());
        publicKeys.add(DataUtil.hexStringToBytes(thisContact.getPublicKey()));
        // ------------------------------------------------------------------//

        // search through all contacts and find the match of each id
        List<ContactShortcut> validContactList = SwitchboardManager
                .getInstance(context).getValidContactList();
        // An id with no matching contact is skipped without failing, and the rewrite goes on with
        // the readers found. Every matching contact is added, so duplicates in either list give
        // duplicate tuples.
        for (String id : (List<String>) recipientIds) {
            for (ContactShortcut contact : validContactList) {
                if (id.equals(contact.getUid())) {
                    Log.i(TAG, "find target contact: id= " + id);
                    uids.add(contact.getUid());
                    publicKeys.add(DataUtil.hexStringToBytes(contact
                            .getPublicKey()));
                }
            }
        }

        currentIndex = 0;
        // For example, a domain key, self and two matched recipients give a tupleCount of 4, and
        // the header is written on the fourth successful answer.
        tupleCount = publicKeys.size();

        // request key service to process receiver keys one by one
        for (byte[] publicKey : (List<byte[]>) publicKeys) {
            Bundle params = new Bundle();
            params.putByteArray("DATA_PUBLIC_KEY",
                    publicKey);
            // The same instance is the callback for every request. Progress is therefore tracked
            // in fields rather than captured per request.
            KeyProxyManager.getInstance()
                    .getActiveKeyProxy()
                    .getECCryptoProvider()
                    .processCryptoData("TAG_ECIES_ENCRYPT",
                                    params, this);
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
            Log.i(TAG,
                    "onECDHSharedSecretReady: status code= " + status
                            + ", ephemeralPublicKey= "
                            + DataUtil.bytesToHexString(ephemeralPublicKey)
                            + ", secret length= " + secret.length);

            // The answer is paired with the entry at currentIndex, so the n-th answer to arrive
            // takes the n-th uid and key.
            String currentUid = (String) uids.get(currentIndex);
            byte[] currentPublicKey = (byte[]) publicKeys
                    .get(currentIndex);

            // Advanced before the checks below, so they compare the number of handled answers with
            // tupleCount.
            ++currentIndex;

            // add new secret tuple
            tuples.add(CryptoUtils.generateEcSecretTuple(currentUid,
                    currentPublicKey, ephemeralPublicKey, rawKey, secret));

            if (currentIndex == tupleCount) {
                // if it is the last tuple, generate header

                CryptoFile cryptFile;
                // The existing header hash is read first and passed into the new header, so the
                // hash carries over while the tuples change.
                try {
                    cryptFile = new CryptoFile(outputFile, "r");
                    Log.i(TAG,
                            "onECDHSharedSecretReady: processing CryptoFile to get header hash");
                    if (cryptFile.isIxFile()) {
                        final byte[] headerHash = cryptFile.getHeader().getHeaderHash();
                        String sign = Base64.encodeToString(headerHash, Base64.DEFAULT);
                        Log.d(TAG, "onECDHSharedSecretReady: bytes_HeaderHash = " + sign);
                        Log.i(TAG, "onECDHSharedSecretReady: write file header");
                        // A second handle opened in "rws" mode performs the write with the
                        // preserved hash, the stored vector and all collected tuples.
                        cryptFile = new CryptoFile(outputFile, "rws");
                        cryptFile.writeFileHeader(headerHash, vector, tuples);
                        cryptFile.close();
                    } else {
                        Log.w(TAG,
                                "onECDHSharedSecretReady: CryptoFile isIXFile()=false");
                        // A file that is no longer an IX file reports code 9, the same code as a
                        // write failure.
                        this.callback
                                .onFailed(
                                        9,
                                        "CryptoFile isIXFile()=false");
                        reset();
                        return;
                    }
                } catch (IOException e) {
                    Log.w(TAG, Log.getStackTraceString(e));
                    this.callback.onFailed(
                            9,
                            "write header failed");
                    reset();
                    return;
                }

                // all work done
                this.callback.onRewriteHeader(outputFile.getAbsolutePath());
                reset();
            } else if (currentIndex < tupleCount) {
                // return
                Log.i(TAG, "return for current= " + currentIndex
                        + ", total= " + tupleCount);
            } else {
                // Reports code 2 once currentIndex has moved past tupleCount.
                String errInfo = "mTupleChainLength = " + tupleCount + ", mCurrentChainIndex ="
                        + currentIndex;
                Log.w(TAG, errInfo);
                this.callback.onFailed(2, errInfo);
                reset();
            }
        } else {
            Log.w(TAG, "status code = " + status);
            // A failed status ends the rewrite with code 1 and clears all state.
            this.callback.onFailed(1, "status code = " + status);
            reset();
        }
    }

    @Override
    public void onECDSASignatureReady(int status, byte[] signature) {
    }

    @Override
    public void onECDSAVerify(int status, boolean veriResult) {
    }
}
