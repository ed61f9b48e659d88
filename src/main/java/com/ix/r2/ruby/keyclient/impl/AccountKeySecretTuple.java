/*
 * Holds one account-key record as five hex strings. It converts the record to and from a flat JSON
 * object keyed by the tag constants. The byte-array constructor hex-encodes raw values for
 * sending. getAccountTupleJsonString writes the five tagged fields, and getAccountKeySecretTuple
 * reads the same five tags back into a new instance.
 */
package com.ix.r2.ruby.keyclient.impl;

import com.ix.r2.ruby.keyclient.util.DataUtil;
import com.ix.r2.ruby.keyclient.util.LogUtils;

import org.json.JSONObject;

public class AccountKeySecretTuple {
    private static final String TAG = AccountKeySecretTuple.class.getSimpleName();
    public static final String R2KEY_TAG = "R2KeyPublicKey";
    public static final String ACCOUNT_KEY_PUBLIC_KEY_TAG = "AccountKeyPublicKey";
    public static final String EPHEKEY_TAG = "EphemeralPublicKey";
    public static final String ENCKEY_TAG = "EncryptedAccountKey";
    public static final String ENCIV_TAG = "EncryptedAccountKeyIV";
    /**
     * These three tags are not read or written by the methods in this class.
     */
    public static final String ACCOUNT_KEY_PRIVATE_KEY_TAG = "AccountKeyPrivateKey";
    public static final String ACCOUNT_TAG = "Account";
    public static final String KEYSERVER_URL_TAG = "KeyServerURL";

    public String mR2UserKeyPublicKey;
    public String mAccountKeyPublicKey;
    public String mEphemeralPublicKey;
    public String mEncryptedAccountKey;
    public String mVector;

    /**
     * Returns null instead of throwing whenever parsing fails. Malformed JSON makes the JSONObject
     * constructor throw, which is caught and logged below. Callers must null-check the result.
     */
    public static AccountKeySecretTuple getAccountKeySecretTuple(String jsonTuple) {
        AccountKeySecretTuple tuple = new AccountKeySecretTuple();
        try {
            JSONObject jsonObject = new JSONObject(jsonTuple);

            // Each value is read by its tag, so key order in the input does not matter. Extra keys
            // in the object are ignored.
            tuple.mR2UserKeyPublicKey = jsonObject.optString(R2KEY_TAG);
            tuple.mAccountKeyPublicKey = jsonObject.optString(ACCOUNT_KEY_PUBLIC_KEY_TAG);
            tuple.mEphemeralPublicKey = jsonObject.optString(EPHEKEY_TAG);
            tuple.mEncryptedAccountKey = jsonObject.optString(ENCKEY_TAG);
            tuple.mVector = jsonObject.optString(ENCIV_TAG);

            if (tuple.mR2UserKeyPublicKey == null ||
                tuple.mAccountKeyPublicKey == null ||
                tuple.mEphemeralPublicKey == null ||
                tuple.mEncryptedAccountKey == null ||
                tuple.mVector == null) {
                throw new Exception("getAccountKeySecretTuple parsing error");
            }

            return tuple;

        } catch (Exception e) {
            LogUtils.e(TAG, "getAccountKeySecretTuple exception = " + e.toString());
        }

        return null;
    }

    /**
     * The argument order differs from the field order: the account public key comes last. Swapping
     * two arrays at a call site would still compile.
     */
    public AccountKeySecretTuple(byte[] r2UserKeyPublicKey,
                                 byte[] ephemeralPublicKey,
                                 byte[] encryptedAccountKey,
                                 byte[] IV,
                                 byte[] publicAccountKey) {
        mR2UserKeyPublicKey = DataUtil.bytesToHexString(r2UserKeyPublicKey);
        mEphemeralPublicKey = DataUtil.bytesToHexString(ephemeralPublicKey);
        mEncryptedAccountKey = DataUtil.bytesToHexString(encryptedAccountKey);
        mVector = DataUtil.bytesToHexString(IV);
        mAccountKeyPublicKey = DataUtil.bytesToHexString(publicAccountKey);
    }

    /**
     * Builds the JSON by plain concatenation, with no escaping, so it relies on the fields holding
     * hex text. A null field is written as the quoted text "null". The output uses exactly the
     * five tags that getAccountKeySecretTuple reads back.
     */
    public String getAccountTupleJsonString() {
        return "{\""
                + R2KEY_TAG
                + "\":\""
                + mR2UserKeyPublicKey
                + "\",\""
                + ACCOUNT_KEY_PUBLIC_KEY_TAG
                + "\":\""
                + mAccountKeyPublicKey
                + "\",\""
                + EPHEKEY_TAG
                + "\":\""
                + mEphemeralPublicKey
                + "\",\""
                + ENCKEY_TAG
                + "\":\""
                + mEncryptedAccountKey
                + "\",\""
                + ENCIV_TAG
                + "\":\""
                + mVector
                + "\"}";
    }

    /**
     * Used by the parser; all fields stay null until it assigns them.
     */
    public AccountKeySecretTuple() {}

}
