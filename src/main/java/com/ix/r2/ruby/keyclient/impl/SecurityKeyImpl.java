/*
 * Adapts the SecurityKey interface onto CmdManager commands sent to a secure element (SE) over the
 * held KeyClient. Hex-string arguments become bytes, and SE responses become hex strings again.
 * Each SE operation follows one path: check the connection, build a
 * CmdProcessor.CmdResultCallback, issue one CmdManager call, then map the response code to
 * onDataReady or onWriteDone, or to a failure on the caller's callback. Several getters keep the
 * SE's answers in protected fields, so later calls skip the SE until clearCache runs.
 * Key-generation and key-write operations add a second step: they confirm the SE's mode state
 * through CmdManager.checkSEModeState before reporting success.
 */
package com.ix.r2.ruby.keyclient.impl;

import com.ix.r2.ruby.keyclient.cmd.CmdManager;
import com.ix.r2.ruby.keyclient.cmd.CmdProcessor;
import com.ix.r2.ruby.keyclient.cmd.CmdResultCode;
import com.ix.r2.ruby.keyclient.cmd.SEState;
import com.ix.r2.ruby.keyclient.interfaces.KeyClient;
import com.ix.r2.ruby.keyclient.interfaces.SecurityKey;
import com.ix.r2.ruby.keyclient.util.DataUtil;
import com.ix.r2.ruby.keyclient.util.LogUtils;

import java.security.Security;

import org.spongycastle.jce.provider.BouncyCastleProvider;

/**
 * @brief Class that implements the <code>SecurityKey</code> interface
 * 
 * The implementation facilitates the SE operations triggered by the user through the caller application
 *
 * @see SecurityKey
 * 
 */
public class SecurityKeyImpl implements SecurityKey {

    /**
     * Assigned in the static block, after the provider is registered. It joins the LogUtils tag
     * prefix to a fixed suffix, and every log call in this class uses it.
     */
    private static final String TAG;

    /**
     * The channel to the SE, set once by the constructor. Every SE operation calls isConnected on
     * it before doing anything else and hands it to the CmdManager call. clearCache,
     * setSEPublicKey and the early return from a caching getter never touch it.
     */
    protected KeyClient mKeyClient;

    /**
     * Values read from the SE, held as hex strings. Each is filled on the first successful read,
     * and only clearCache sets them all back to null; setUserKeyPair drops mUserPublicKey. The
     * public keys are stored with a leading "04" that the SE does not send.
     */
    protected String mSEVersion = null;
    protected String mSEPublicKey = null;
    protected String mSEServicePublicKey = null;
    protected String mUserPublicKey = null;
    protected String mHostPublicKey = null;

    /**
     * Session-related values. clearCache resets them along with the read cache and sets
     * mSessionInit back to false; none of the operations in this class write them.
     */
    protected String mEphemeralPublicKey = null;
    protected String mEphemeralData = null;
    protected String mMACTag = null;
    protected String mMACKey = null;
    protected String mHandle = null;
    protected String mSessionKey = null;
    protected String mSessionIV = null;
    protected boolean mSessionInit = false;

    static{
        // insertProviderAt with position 1 makes the provider the most preferred JCA provider for
        // the whole process, ahead of the platform ones. If a provider with the same name is
        // already installed, the call returns -1 and the order is left unchanged. The block runs
        // once when the class loads, so every instance sees the provider in place.
        Security.insertProviderAt(new BouncyCastleProvider(),1);
        TAG = LogUtils.getTagPrefix() + "R2SecurityKeyImpl";
    }

    /**
     * Class constructor
     * 
     * @param keyClient keyClient object which facilitates the communication
     *        with the SE
     */
    public SecurityKeyImpl(KeyClient keyClient) {
        // Stored as given; the operations that use it call isConnected on it, so it must be
        // non-null by then.
        this.mKeyClient = keyClient;
    }

    /**
     * Forwards the expected state, callback and retry flag unchanged to CmdManager, which reports
     * the outcome through the callback's Pass or Fail. isRetry is unboxed here, so a null Boolean
     * throws before any command is sent.
     */
    public void checkSEModeState(final String expectedState, final SEStateCheckCallback callback, Boolean isRetry) {

        CmdManager.checkSEModeState(mKeyClient, expectedState, callback, isRetry.booleanValue());
    }

    public void clearCache() {

        // Resets every cached SE value and session field. The next call to any caching getter then
        // goes to the SE again instead of answering from memory. Nothing is sent to the SE, and
        // the connection is not touched.
        LogUtils.d(TAG, "clearCache");

        this.mSEVersion = null;
        this.mSEPublicKey = null;
        this.mSEServicePublicKey = null;
        this.mUserPublicKey = null;
        this.mHostPublicKey = null;

        this.mEphemeralPublicKey = null;
        this.mEphemeralData = null;
        this.mMACTag = null;
        this.mMACKey = null;
        this.mHandle = null;
        this.mSessionKey = null;
        this.mSessionIV = null;
        this.mSessionInit = false;
    }

    @Override
    public void closeSession(final String sMac, final SecurityKeyWriteCallback callback) {

        LogUtils.d(TAG, "closeSession");

        // The connection is checked before the MAC is parsed, so a disconnected client fails with
        // FAIL_DISCONNECT without any command being built.
        if (!mKeyClient.isConnected()) {
            LogUtils.e(TAG, "closeSession, KeyClient not connected");
            if (callback != null) {
                callback.onWriteFail(KeyClient.Reason.FAIL_DISCONNECT);
            }
            return;
        }

        // The MAC arrives as hex and is sent as raw bytes, for example "a1b2" becomes two bytes.
        // Nothing is checked here about its length.
        byte[] mac = DataUtil.hexStringToBytes(sMac);
        CmdProcessor.CmdResultCallback cb = new CmdProcessor.CmdResultCallback() {

            @Override
            public void onSuccess(int respCode, byte[] data) {

                // Closing the session leaves the cached keys and session fields as they are; only
                // clearCache resets those.
                if (respCode == CmdResultCode.SUCCESS) {

                    if (callback != null) {
                        callback.onWriteDone();
                    }
                }
                else {
                    LogUtils.e(TAG, "closeSession error, status = " + CmdResultCode.printResultCode(respCode));
                    if (callback != null) {
                        // In the write callbacks, onWriteFail carries either a KeyClient.Reason
                        // constant or the SE's raw response code, so the caller must be ready for
                        // both kinds of value in the same parameter.
                        callback.onWriteFail(respCode);
                    }
                }
            }
        };
        CmdManager.handleClose(mKeyClient, mac, cb);
    }

    @Override
    public void deriveSharedSecretInternal(final String sHostPublicKey, final SecurityKeyDataCallback callback) {

        LogUtils.d(TAG, "deriveSharedSecretInternal");

        if (!mKeyClient.isConnected()) {
            LogUtils.e(TAG, "deriveSharedSecretInternal, KeyClient not connected");
            if (callback != null) {
                // The second argument is the SE response code. It is 0 here because no command was
                // sent.
                callback.onDataNotAvailable(KeyClient.Reason.FAIL_DISCONNECT, 0);
            }
            return;
        }

        // The host key is converted to bytes exactly as given. Unlike setServicePublicKey, no
        // leading prefix is trimmed, so the caller must supply the form the SE expects.
        byte[] hexKey = DataUtil.hexStringToBytes(sHostPublicKey);
        CmdProcessor.CmdResultCallback cb = new CmdProcessor.CmdResultCallback() {

            @Override
            public void onSuccess(int respCode, byte[] data) {
                LogUtils.d(TAG, "deriveSharedSecretInternal done: status = " + CmdResultCode.printResultCode(respCode));

                if (respCode == CmdResultCode.SUCCESS) {

                    if (callback != null) {
                        // The derived secret goes straight to the caller as hex and is not kept in
                        // any field of this object.
                        callback.onDataReady(DataUtil.bytesToHexString(data));
                    }
                }
                else {
                    LogUtils.e(TAG, "deriveSharedSecret error, status = " + CmdResultCode.printResultCode(respCode));
                    if (callback != null) {
                        // Data callbacks on failure get a generic reason plus the SE response
                        // code, so the caller can still tell which SE status caused the failure.
                        callback.onDataNotAvailable(KeyClient.Reason.FAIL_GENERIC_SE_COMMAND, respCode);
                    }
                }
            }
        };

        CmdManager.deriveSharedSecret(mKeyClient, hexKey, cb);
    }

    @Override
    public void establishSession(final SecurityKeyDataCallback callback) {

        LogUtils.d(TAG, "establishSession");

        if (!mKeyClient.isConnected()) {
            LogUtils.e(TAG, "establishSession, KeyClient not connected");
            if (callback != null) {
                callback.onDataNotAvailable(KeyClient.Reason.FAIL_DISCONNECT, 0);
            }
            return;
        }

        CmdProcessor.CmdResultCallback cb = new CmdProcessor.CmdResultCallback() {

            @Override
            public void onSuccess(int respCode, byte[] data) {
                LogUtils.d(TAG, "establishSession done: status = " + CmdResultCode.printResultCode(respCode));

                if (respCode == CmdResultCode.SUCCESS) {
                    // The returned bytes are handed back as hex only. mEphemeralData and the other
                    // session fields are not filled from this result.
                    String sEphemeralData = DataUtil.bytesToHexString(data);

                    if (callback != null) {
                        callback.onDataReady(sEphemeralData);
                    }
                }
                else {
                    LogUtils.e(TAG, "establishSession error, status = " + CmdResultCode.printResultCode(respCode));
                    if (callback != null) {
                        callback.onDataNotAvailable(KeyClient.Reason.FAIL_GENERIC_SE_COMMAND, respCode);
                    }
                }
            }
        };

        CmdManager.establishSession(mKeyClient, cb);
    }

    @Override
    public void genUserKeyPair(final SecurityKeyDataCallback callback) {

        LogUtils.d(TAG, "genUserKeyPair");

        if (!mKeyClient.isConnected()) {
            LogUtils.e(TAG, "genUserKeyPair, KeyClient not connected");
            if (callback != null) {
                callback.onDataNotAvailable(KeyClient.Reason.FAIL_DISCONNECT, 0);
            }
            return;
        }

        CmdProcessor.CmdResultCallback cb = new CmdProcessor.CmdResultCallback() {

            @Override
            public void onSuccess(int respCode, final byte[] data) {

                // A successful generate is not reported at once. The SE's mode state is checked
                // first, and the key only reaches the caller if that check passes.
                if (respCode == CmdResultCode.SUCCESS) {

                    // The inner callback captures the outer response bytes, which is why data is
                    // declared final. The key is built from them only inside Pass.
                    SEStateCheckCallback cb = new SEStateCheckCallback() {
                        @Override
                        public void Fail(String currentState) {
                            LogUtils.e(TAG, "genUserKeyPair error, state = " + SEState.printState(currentState));
                            if (callback != null) {
                                // On a state mismatch the freshly generated key is neither cached
                                // nor returned. The SE code slot is 0 because the command itself
                                // succeeded.
                                callback.onDataNotAvailable(KeyClient.Reason.FAIL_BIND_MODE_STATE_CHANGE, 0);
                            }
                            return;
                        }

                        @Override
                        public void Pass() {
                            // Prefix example: if the SE returns 64 bytes, they become 128 hex
                            // characters, and the cached string is 130 characters starting with
                            // "04". This overwrites any earlier cached user key.
                            mUserPublicKey = "04" + DataUtil.bytesToHexString(data);
                            LogUtils.d(TAG, "genUserKeyPair done: public key = " + mUserPublicKey);

                            if (callback != null) {
                                callback.onDataReady(mUserPublicKey);
                            }

                        }

                    };

                    // The three-argument CmdManager overload is used, with the expected state
                    // passed as a literal. Pass and Fail above decide which callback the caller
                    // sees.
                    CmdManager.checkSEModeState(mKeyClient, "0200", cb);
                }
                else {
                    LogUtils.e(TAG, "genUserKeyPair error, status = " + CmdResultCode.printResultCode(respCode));
                    if (callback != null) {
                        callback.onDataNotAvailable(KeyClient.Reason.FAIL_GENERIC_SE_COMMAND, respCode);
                    }
                }
            }
        };

        // The command goes out only after the callback chain is built, so the response always
        // finds both steps ready.
        CmdManager.genUserKeyPair(mKeyClient, cb);
    }

    @Override
    public void genUserKeyPairReserve(String hexCredential, final SecurityKeyDataCallback callback) {

        LogUtils.d(TAG, "genUserKeyPairReserve");

        // A null credential is rejected as an invalid argument before the connectivity check, so
        // no command is sent even when connected.
        if (hexCredential == null) {
            if (callback != null) {
                LogUtils.e(TAG, "server credential null");
                callback.onDataNotAvailable(KeyClient.Reason.FAIL_INVALID_ARGUMENT, 0);
            }
            return;
        }

        if (!mKeyClient.isConnected()) {
            LogUtils.e(TAG, "genUserKeyPairReserve, KeyClient not connected");
            if (callback != null) {
                callback.onDataNotAvailable(KeyClient.Reason.FAIL_DISCONNECT, 0);
            }
            return;
        }

        // Unlike the other hex arguments, the credential is checked for null first. It is
        // converted once, and the bytes are sent unchanged.
        final byte[] cred = DataUtil.hexStringToBytes(hexCredential);
        CmdProcessor.CmdResultCallback cb = new CmdProcessor.CmdResultCallback() {

            @Override
            public void onSuccess(int respCode, final byte[] data) {
                if (respCode == CmdResultCode.SUCCESS) {

                    SEStateCheckCallback cb = new SEStateCheckCallback() {
                        @Override
                        public void Fail(String currentState) {
                            LogUtils.e(TAG, "genUserKeyPairReserve error, state = " + SEState.printState(currentState));
                            if (callback != null) {
                                callback.onDataNotAvailable(KeyClient.Reason.FAIL_BIND_MODE_STATE_CHANGE, 0);
                            }
                            return;
                        }

                        @Override
                        public void Pass() {

                            String sPublicKey = DataUtil.bytesToHexString(data);
                            // Same caching rule as genUserKeyPair: the key is stored with its "04"
                            // prefix only after the state check passes. A later getSEUserPublicKey
                            // then answers from this field.
                            mUserPublicKey = "04" + sPublicKey;
                            LogUtils.d(TAG, "genUserKeyPairReserve done: public key = " + mUserPublicKey);

                            if (callback != null) {
                                callback.onDataReady(mUserPublicKey);
                            }

                        }

                    };

                    // Both user-key generation paths require the same expected mode state before
                    // reporting success.
                    CmdManager.checkSEModeState(mKeyClient, "0200", cb);
                }
                else {
                    LogUtils.e(TAG, "genUserKeyPairReserve error, status = " + CmdResultCode.printResultCode(respCode));
                    if (callback != null) {
                        callback.onDataNotAvailable(KeyClient.Reason.FAIL_GENERIC_SE_COMMAND, respCode);
                    }
                }
            }
        };

        CmdManager.genUserKeyPairReserve(mKeyClient, cred, cb);
    }

    @Override
    public void getSEFwVersion(final SecurityKeyDataCallback callback) {

        LogUtils.d(TAG, "getSEFwVersion");

        // The cache is used only when a callback exists. With a null callback, a cached version
        // does not stop a fresh read, and that read overwrites mSEVersion.
        if (mSEVersion != null && callback != null) {
            callback.onDataReady(mSEVersion);
            return;
        }

        if (!mKeyClient.isConnected()) {
            LogUtils.e(TAG, "getSEFwVersion, KeyClient not connected");
            if (callback != null) {
                callback.onDataNotAvailable(KeyClient.Reason.FAIL_DISCONNECT, 0);
            }
            return;
        }

        CmdProcessor.CmdResultCallback cb = new CmdProcessor.CmdResultCallback() {

            @Override
            public void onSuccess(int respCode, byte[] data) {

                LogUtils.d(TAG, "getSEFwVersion done: status = " + CmdResultCode.printResultCode(respCode));

                if (respCode == CmdResultCode.SUCCESS) {

                    // The version is kept as a plain hex string without any prefix, so later calls
                    // return the same text until clearCache.
                    mSEVersion = DataUtil.bytesToHexString(data);
                    LogUtils.d(TAG, "SE FW version: " + mSEVersion);

                    if (callback != null) {
                        callback.onDataReady(mSEVersion);
                    }
                }
                else {
                    LogUtils.e(TAG, "getFwVersion error, status = " + CmdResultCode.printResultCode(respCode));
                    if (callback != null) {
                        callback.onDataNotAvailable(KeyClient.Reason.FAIL_GENERIC_SE_COMMAND, respCode);
                    }

                }
            }
        };

        CmdManager.getFwVersion(mKeyClient, cb);
    }

    @Override
    public void getSEHostPublicKey(final SecurityKeyDataCallback callback) {

        LogUtils.d(TAG, "getSEHostPublicKey");

        // Same cache rule as the version getter: a cached value is returned only to a non-null
        // callback.
        if (mHostPublicKey != null && callback != null) {
            callback.onDataReady(mHostPublicKey);
            return;
        }

        if (!mKeyClient.isConnected()) {
            LogUtils.e(TAG, "getSEHostPublicKey, KeyClient not connected");
            if (callback != null) {
                callback.onDataNotAvailable(KeyClient.Reason.FAIL_DISCONNECT, 0);
            }
            return;
        }

        CmdProcessor.CmdResultCallback cb = new CmdProcessor.CmdResultCallback() {

            @Override
            public void onSuccess(int respCode, byte[] data) {
                if (respCode == CmdResultCode.SUCCESS) {

                    // This field is filled only by this read. setSEHostPublicKey does not update
                    // it, so after a write this getter can return the earlier cached value until
                    // clearCache runs.
                    mHostPublicKey = "04" + DataUtil.bytesToHexString(data);
                    LogUtils.d(TAG, "Host public key = " + mHostPublicKey);

                    if (callback != null) {
                        callback.onDataReady(mHostPublicKey);
                    }
                }
                else {
                    LogUtils.e(TAG, "getHostPublicKey error, status = " + CmdResultCode.printResultCode(respCode));
                    if (callback != null) {
                        callback.onDataNotAvailable(KeyClient.Reason.FAIL_GENERIC_SE_COMMAND, respCode);
                    }
                }
            }
        };

        CmdManager.getHostPublicKey(mKeyClient, cb);
    }

    @Override
    public void getSEModeState(final SecurityKeyDataCallback callback) {

        LogUtils.d(TAG, "getSEModeState");

        // The mode state is never cached. Every call queries the SE, so the result reflects its
        // current state.
        if (!mKeyClient.isConnected()) {
            LogUtils.e(TAG, "getSEModeState, KeyClient not connected");
            if (callback != null) {
                callback.onDataNotAvailable(KeyClient.Reason.FAIL_DISCONNECT, 0);
            }
            return;
        }

        CmdProcessor.CmdResultCallback cb = new CmdProcessor.CmdResultCallback() {

            @Override
            public void onSuccess(int respCode, byte[] data) {

                LogUtils.d(TAG, "getSEModeState done: status = " + CmdResultCode.printResultCode(respCode));

                if (respCode == CmdResultCode.SUCCESS) {

                    if (callback != null) {
                        // The raw state bytes are returned as hex, in the same form that
                        // checkSEModeState is given as its expected value.
                        callback.onDataReady(DataUtil.bytesToHexString(data));
                    }

                }
                else {
                    LogUtils.e(TAG, "getSEModeState error, status = " + CmdResultCode.printResultCode(respCode));
                    if (callback != null) {
                        callback.onDataNotAvailable(KeyClient.Reason.FAIL_GENERIC_SE_COMMAND, respCode);
                    }
                }
            }
        };

        CmdManager.getSEModeState(mKeyClient, cb);
    }

    @Override
    public void getSEPublicKey(final SecurityKeyDataCallback callback) {

        LogUtils.d(TAG, "getSEPublicKey");

        // Unlike the other getters, a cached value is logged even with a null callback, and the
        // call then falls through and reads from the SE again.
        if (mSEPublicKey != null) {
            LogUtils.d(TAG, "SE public key = " + mSEPublicKey);

            if (callback != null) {
                callback.onDataReady(mSEPublicKey);
                return;
            }
        }

        if (!mKeyClient.isConnected()) {
            LogUtils.e(TAG, "getSEPublicKey, KeyClient not connected");
            if (callback != null) {
                callback.onDataNotAvailable(KeyClient.Reason.FAIL_DISCONNECT, 0);
            }
            return;
        }

        CmdProcessor.CmdResultCallback cb = new CmdProcessor.CmdResultCallback() {

            @Override
            public void onSuccess(int respCode, byte[] data) {

                LogUtils.d(TAG, "getSEPublicKey done: status = " + CmdResultCode.printResultCode(respCode));

                if (respCode == CmdResultCode.SUCCESS) {

                    // Here the SE's reply gets the "04" prefix. A value set through setSEPublicKey
                    // is stored exactly as passed, so the two sources can differ in form.
                    mSEPublicKey = "04" + DataUtil.bytesToHexString(data);
                    LogUtils.d(TAG, "SE public key = " + mSEPublicKey);

                    if (callback != null) {
                        callback.onDataReady(mSEPublicKey);
                    }
                }
                else {
                    LogUtils.e(TAG, "getSEPublicKey error, status = " + CmdResultCode.printResultCode(respCode));
                    if (callback != null) {
                        callback.onDataNotAvailable(KeyClient.Reason.FAIL_GENERIC_SE_COMMAND, respCode);
                    }
                }
            }
        };

        CmdManager.getSEPublicKey(mKeyClient, cb);
    }

    @Override
    public void getSEUserPublicKey(final SecurityKeyDataCallback callback) {

        LogUtils.d(TAG, "getSEUserPublicKey");

        // Cache hits come from genUserKeyPair, genUserKeyPairReserve or an earlier read.
        // setUserKeyPair clears the field, which forces this path to query the SE.
        if (mUserPublicKey != null && callback != null) {
            callback.onDataReady(mUserPublicKey);
            return;
        }

        if (!mKeyClient.isConnected()) {
            LogUtils.e(TAG, "getSEUserPublicKey, KeyClient not connected");
            if (callback != null) {
                callback.onDataNotAvailable(KeyClient.Reason.FAIL_DISCONNECT, 0);
            }
            return;
        }

        CmdProcessor.CmdResultCallback cb = new CmdProcessor.CmdResultCallback() {

            @Override
            public void onSuccess(int respCode, byte[] data) {

                LogUtils.d(TAG, "getUserPublicKey done: status = " + CmdResultCode.printResultCode(respCode));

                if (respCode == CmdResultCode.SUCCESS) {

                    // Overwrites the cache with the SE's current user key, prefixed the same way
                    // as the generation paths.
                    mUserPublicKey = "04" + DataUtil.bytesToHexString(data);
                    LogUtils.d(TAG, "User public key = " + mUserPublicKey);

                    if (callback != null) {
                        callback.onDataReady(mUserPublicKey);
                    }
                }
                else {
                    LogUtils.e(TAG, "getUserPublicKey error, status = " + CmdResultCode.printResultCode(respCode));
                    if (callback != null) {
                        callback.onDataNotAvailable(KeyClient.Reason.FAIL_GENERIC_SE_COMMAND, respCode);
                    }
                }
            }
        };

        CmdManager.getUserPublicKey(mKeyClient, cb);
    }

    @Override
    public void getServicePublicKey(final SecurityKeyDataCallback callback) {

        LogUtils.d(TAG, "getServicePublicKey");

        if (mSEServicePublicKey != null && callback != null) {
            callback.onDataReady(mSEServicePublicKey);
            return;
        }

        if (!mKeyClient.isConnected()) {
            LogUtils.e(TAG, "getServicePublicKey, KeyClient not connected");
            if (callback != null) {
                callback.onDataNotAvailable(KeyClient.Reason.FAIL_DISCONNECT, 0);
            }
            return;
        }

        CmdProcessor.CmdResultCallback cb = new CmdProcessor.CmdResultCallback() {

            @Override
            public void onSuccess(int respCode, byte[] data) {

                if (respCode == CmdResultCode.SUCCESS) {

                    // Stored with the "04" prefix, so a cached key is 130 hex characters if the SE
                    // sends 64 bytes. setServicePublicKey accepts that form and trims it.
                    mSEServicePublicKey = "04" + DataUtil.bytesToHexString(data);
                    LogUtils.sd(TAG, "SE service public key (with prefix) = " + mSEServicePublicKey);

                    if (callback != null) {
                        callback.onDataReady(mSEServicePublicKey);
                    }
                }
                else if (respCode == CmdResultCode.MISSING_SERVICE_PUBLIC_KEY) {
                    LogUtils.e(TAG, "getServicePublicKey error, status = " + CmdResultCode.printResultCode(respCode));
                    if (callback != null) {
                        callback.onDataReady(null);
                    }
                }
                else {
                    LogUtils.e(TAG, "getServicePublicKey error, status = " + CmdResultCode.printResultCode(respCode));
                    if (callback != null) {
                        callback.onDataNotAvailable(KeyClient.Reason.FAIL_GENERIC_SE_COMMAND, respCode);
                    }
                }
            }
        };

        CmdManager.getServicePublicKey(mKeyClient, cb);
    }

    @Override
    public void readDataInternal(final int mode, final String sReference, final SecurityKeyDataCallback callback) {

        LogUtils.d(TAG, "readDataInternal");

        if (!mKeyClient.isConnected()) {
            LogUtils.e(TAG, "readDataInternal, KeyClient not connected");
            if (callback != null) {
                callback.onDataNotAvailable(KeyClient.Reason.FAIL_DISCONNECT, 0);
            }
            return;
        }

        // The reference is converted from hex, while the mode is passed through unchanged. Both go
        // to CmdManager.readData.
        byte[] reference = DataUtil.hexStringToBytes(sReference);
        CmdProcessor.CmdResultCallback cb = new CmdProcessor.CmdResultCallback() {

            @Override
            public void onSuccess(int respCode, byte[] data) {

                if (respCode == CmdResultCode.SUCCESS) {

                    if (callback != null) {
                        // The read data is returned as hex and is never cached, so every call
                        // reads from the SE.
                        callback.onDataReady(DataUtil.bytesToHexString(data));
                    }
                }
                else {
                    LogUtils.e(TAG, "readDataInternal error, status = " + CmdResultCode.printResultCode(respCode));
                    if (callback != null) {
                        callback.onDataNotAvailable(KeyClient.Reason.FAIL_GENERIC_SE_COMMAND, respCode);
                    }
                }
            }
        };

        CmdManager.readData(mKeyClient, mode, reference, cb);
    }

    @Override
    public void readPersoData(final int index, final SecurityKeyDataCallback callback) {

        LogUtils.d(TAG, "readPersoData");

        if (!mKeyClient.isConnected()) {
            LogUtils.e(TAG, "readPersoData, KeyClient not connected");
            if (callback != null) {
                callback.onDataNotAvailable(KeyClient.Reason.FAIL_DISCONNECT, 0);
            }
            return;
        }

        // The index is passed unchanged to CmdManager.readPersoData; no range check is made here.
        CmdProcessor.CmdResultCallback cb = new CmdProcessor.CmdResultCallback() {

            @Override
            public void onSuccess(int respCode, byte[] data) {

                if (respCode == CmdResultCode.SUCCESS) {

                    if (callback != null) {
                        callback.onDataReady(DataUtil.bytesToHexString(data));
                    }
                }
                else {
                    LogUtils.e(TAG, "readPersoData error, status = " + CmdResultCode.printResultCode(respCode));
                    if (callback != null) {
                        callback.onDataNotAvailable(KeyClient.Reason.FAIL_GENERIC_SE_COMMAND, respCode);
                    }
                }
            }
        };

        CmdManager.readPersoData(mKeyClient, index, cb);

    }

    @Override
    public void setSEHostPublicKey(final String sHostPublicKey, final SecurityKeyWriteCallback callback) {

        LogUtils.d(TAG, "setSEHostPublicKey");

        if (!mKeyClient.isConnected()) {
            LogUtils.e(TAG, "setSEHostPublicKey, KeyClient not connected");
            if (callback != null) {
                callback.onWriteFail(KeyClient.Reason.FAIL_DISCONNECT);
            }
            return;
        }

        // The key is sent as given, with no prefix trimming.
        byte[] hexKey = DataUtil.hexStringToBytes(sHostPublicKey);
        CmdProcessor.CmdResultCallback cb = new CmdProcessor.CmdResultCallback() {

            @Override
            public void onSuccess(int respCode, byte[] data) {

                LogUtils.d(TAG, "setHostPublicKey status = " + CmdResultCode.printResultCode(respCode));

                // A successful write does not refresh mHostPublicKey.
                if (respCode == CmdResultCode.SUCCESS) {

                    if (callback != null) {
                        callback.onWriteDone();
                    }
                }
                else {
                    LogUtils.e(TAG, "setHostPublicKey fail");
                    if (callback != null) {
                        callback.onWriteFail(respCode);
                    }
                }
            }
        };
        CmdManager.setHostPublicKey(mKeyClient, hexKey, cb);
    }

    /**
     * Fills the SE public key cache without contacting the SE, and works while disconnected. The
     * string is stored exactly as passed, so later getSEPublicKey calls with a callback return it
     * unchanged.
     */
    public void setSEPublicKey(String sSEPublicKey) {
        LogUtils.d(TAG, "setSEPublicKey");
        this.mSEPublicKey = sSEPublicKey;
    }

    @Override
    public void setServicePublicKey(String sServicePublicKey, final SecurityKeyWriteCallback callback) {

        LogUtils.d(TAG, "setServicePublicKey");

        if (!mKeyClient.isConnected()) {
            LogUtils.e(TAG, "setServicePublicKey, KeyClient not connected");
            if (callback != null) {
                callback.onWriteFail(KeyClient.Reason.FAIL_DISCONNECT);
            }
            return;
        }

        // a 130-character key carries the 04 prefix, which is trimmed before sending
        if (sServicePublicKey.length() == 130) {
            LogUtils.w(TAG, "setServicePublicKey: need remove prefix");

            String orgServicePubKey = sServicePublicKey;
            // Length example: a 130-character key loses its first two characters and leaves 128
            // hex characters, which is 64 bytes. Any other length is sent whole.
            sServicePublicKey = orgServicePubKey.substring(2);

            LogUtils.sw(TAG, "setServicePublicKey: ori servicePublicKey = %s", orgServicePubKey);
            LogUtils.sw(TAG, "setServicePublicKey: final servicePublicKey = %s", sServicePublicKey);

        }
        else {
            LogUtils.d(TAG, "setServicePublicKey: no need remove prefix");
            LogUtils.sd(TAG, "setServicePublicKey: ori servicePublicKey = %s", sServicePublicKey);
        }

        // This conversion happens after the trim, so only the shortened form reaches the SE.
        byte[] pubKey = DataUtil.hexStringToBytes(sServicePublicKey);

        CmdProcessor.CmdResultCallback cb = new CmdProcessor.CmdResultCallback() {

            @Override
            public void onSuccess(int respCode, byte[] data) {
                // The service key write, like the user-key operations, is reported as done only
                // after a mode-state check. It checks for a different expected state than those
                // operations do.
                if (respCode == CmdResultCode.SUCCESS) {

                    SEStateCheckCallback cb = new SEStateCheckCallback() {
                        @Override
                        public void Fail(String currentState) {
                            LogUtils.e(TAG, "setServicePublicKey, state = " + SEState.printState(currentState));
                            if (callback != null) {
                                callback.onWriteFail(KeyClient.Reason.FAIL_BIND_MODE_STATE_CHANGE);
                            }
                            return;
                        }

                        @Override
                        public void Pass() {
                            if (callback != null) {
                                callback.onWriteDone();
                            }

                        }

                    };
                    // mSEServicePublicKey is not updated after this write. A previously cached
                    // service key stays until clearCache runs.
                    CmdManager.checkSEModeState(mKeyClient, "0100", cb);

                }
                else {
                    LogUtils.e(TAG, "setServicePublicKey error, status = " + CmdResultCode.printResultCode(respCode));
                    if (callback != null) {
                        callback.onWriteFail(respCode);
                    }
                }
            }
        };

        CmdManager.setServicePublicKey(mKeyClient, pubKey, cb);
    }

    @Override
    public void setUserKeyPair(final String hexPrivateKey, final SecurityKeyWriteCallback callback) {

        LogUtils.d(TAG, "setUserKeyPair");

        if (!mKeyClient.isConnected()) {
            LogUtils.e(TAG, "setUserKeyPair, KeyClient not connected");
            if (callback != null) {
                callback.onWriteFail(KeyClient.Reason.FAIL_DISCONNECT);
            }
            return;
        }

        // The private key is converted from hex and sent as bytes. It is not stored in this
        // object.
        byte[] hexKey = DataUtil.hexStringToBytes(hexPrivateKey);
        CmdProcessor.CmdResultCallback cb = new CmdProcessor.CmdResultCallback() {

            @Override
            public void onSuccess(int respCode, byte[] data) {

                if (respCode == CmdResultCode.SUCCESS) {
                    // The cached user key is dropped as soon as the SE accepts the new key pair,
                    // before the state check. Whichever way that check ends, the next
                    // getSEUserPublicKey reads the new key from the SE.
                    mUserPublicKey = null;

                    SEStateCheckCallback cb = new SEStateCheckCallback() {
                        @Override
                        public void Fail(String currentState) {
                            LogUtils.e(TAG, "setUserKeyPair, state = " + SEState.printState(currentState));
                            if (callback != null) {
                                callback.onWriteFail(KeyClient.Reason.FAIL_BIND_MODE_STATE_CHANGE);
                            }
                            return;
                        }

                        @Override
                        public void Pass() {
                            if (callback != null) {
                                callback.onWriteDone();
                            }

                        }

                    };

                    // The same expected state as the user-key generation paths must hold before
                    // the write is reported as done.
                    CmdManager.checkSEModeState(mKeyClient, "0200", cb);
                }
                else {
                    LogUtils.e(TAG, "setUserKeyPair error, status = " + CmdResultCode.printResultCode(respCode));
                    if (callback != null) {
                        callback.onWriteFail(respCode);
                    }
                }
            }
        };
        CmdManager.setUserKeyPair(mKeyClient, hexKey, cb);
    }

    @Override
    public void signInternal(final String sHash, final SecurityKeyDataCallback callback) {

        LogUtils.d(TAG, "signInternal");

        if (!mKeyClient.isConnected()) {
            LogUtils.e(TAG, "signInternal, KeyClient not connected");
            if (callback != null) {
                callback.onDataNotAvailable(KeyClient.Reason.FAIL_DISCONNECT, 0);
            }
            return;
        }

        // The hash is sent as bytes. Its length is not checked here, so the SE decides whether it
        // is acceptable.
        byte[] hash = DataUtil.hexStringToBytes(sHash);

        CmdProcessor.CmdResultCallback cb = new CmdProcessor.CmdResultCallback() {

            @Override
            public void onSuccess(int respCode, byte[] data) {
                if (respCode == CmdResultCode.SUCCESS) {

                    // The signature is returned as hex and never cached; every call signs again on
                    // the SE.
                    String sSignature = DataUtil.bytesToHexString(data);

                    if (callback != null) {
                        callback.onDataReady(sSignature);
                    }
                }
                else {
                    LogUtils.e(TAG, "signInternal error, status = " + CmdResultCode.printResultCode(respCode));
                    if (callback != null) {
                        callback.onDataNotAvailable(KeyClient.Reason.FAIL_GENERIC_SE_COMMAND, respCode);
                    }
                }
            }
        };

        CmdManager.sign(mKeyClient, hash, cb);
    }

    @Override
    public void writeDataInternal(final int nReference, final byte[] data, final SecurityKeyWriteCallback callback) {

        LogUtils.d(TAG, "writeDataInternal");

        if (!mKeyClient.isConnected()) {
            LogUtils.e(TAG, "writeDataInternal, KeyClient not connected");
            if (callback != null) {
                callback.onWriteFail(KeyClient.Reason.FAIL_DISCONNECT);
            }
            return;
        }

        // The inner onSuccess parameter named data hides the outer data argument. Inside this
        // callback, data is the SE's reply, not the bytes that were written.
        CmdProcessor.CmdResultCallback cb = new CmdProcessor.CmdResultCallback() {

            @Override
            public void onSuccess(int respCode, byte[] data) {
                if (respCode == CmdResultCode.SUCCESS) {

                    if (callback != null) {
                        callback.onWriteDone();
                    }
                }
                else {
                    LogUtils.e(TAG, "v error, status = " + CmdResultCode.printResultCode(respCode));
                    if (callback != null) {
                        callback.onWriteFail(respCode);
                    }
                }

            }
        };

        // The outer data array and the integer reference are passed unchanged. Unlike
        // writePersoData, a null array is not rejected here.
        CmdManager.writeData(mKeyClient, nReference, data, cb);

    }

    @Override
    public void writePersoData(final int index, final byte[] data, final SecurityKeyWriteCallback callback) {

        LogUtils.d(TAG, "writePersoData");

        // Null data is rejected as an invalid argument before the connectivity check, so no
        // command is sent.
        if (data == null) {
            LogUtils.e(TAG, "writePersoData, data null");
            if (callback != null) {
                callback.onWriteFail(KeyClient.Reason.FAIL_INVALID_ARGUMENT);
            }
            return;
        }

        if (!mKeyClient.isConnected()) {
            LogUtils.e(TAG, "writePersoData, KeyClient not connected");
            if (callback != null) {
                callback.onWriteFail(KeyClient.Reason.FAIL_DISCONNECT);
            }
            return;
        }

        CmdProcessor.CmdResultCallback cb = new CmdProcessor.CmdResultCallback() {

            // As in writeDataInternal, this data parameter is the SE's reply and hides the outer
            // array that was sent.
            @Override
            public void onSuccess(int respCode, byte[] data) {
                if (respCode == CmdResultCode.SUCCESS) {

                    if (callback != null) {
                        callback.onWriteDone();
                    }
                }
                else {
                    LogUtils.e(TAG, "writePersoData error, status = " + CmdResultCode.printResultCode(respCode));
                    if (callback != null) {
                        callback.onWriteFail(respCode);
                    }
                }

            }
        };

        // Runs only after both the null check and the connection check, so the SE never receives a
        // null array from this method.
        CmdManager.writePersoData(mKeyClient, index, data, cb);
    }

    /**
     * Convenience overload that always passes Boolean.TRUE as the retry flag, so its callers never
     * risk the null-unboxing case of the three-argument form.
     */
    public void checkSEModeState(final String expectedState, final SEStateCheckCallback callback) {
        checkSEModeState(expectedState, callback, Boolean.TRUE);
    }
}
