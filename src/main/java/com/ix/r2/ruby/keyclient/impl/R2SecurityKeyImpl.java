/*
 * Drives a secure element through the key client in two phases. Binding runs `init` or
 * `initWithHostKey`: the element's mode state picks either a fresh set-up chain (service key, then
 * host key, then user key pair, with a mode check after each write) or a re-bind that compares or
 * rewrites the stored host key. Every later operation needs a session. `initSession` reads the
 * element's public key and runs `establishSession`. `computeSessionKey` turns two ECDH results
 * into an AES session key, an IV and a MAC key. An HMAC check on the element's reply then accepts
 * the session. Each operation sends the 4-byte handle plus an AES-CTR payload that starts with
 * four 0xAA bytes. The reply must decrypt to four 0x55 bytes. The session is then cleared and the
 * handle closed, so the next call builds a new session.
 */
package com.ix.r2.ruby.keyclient.impl;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.ix.r2.ruby.keyclient.cmd.CmdManager;
import com.ix.r2.ruby.keyclient.cmd.CmdProcessor;
import com.ix.r2.ruby.keyclient.cmd.CmdResultCode;
import com.ix.r2.ruby.keyclient.cmd.SEState;
import com.ix.r2.ruby.keyclient.interfaces.ECCryptoProvider;
import com.ix.r2.ruby.keyclient.interfaces.KeyClient;
import com.ix.r2.ruby.keyclient.interfaces.KeyClientHostKeyCryptoProvider;
import com.ix.r2.ruby.keyclient.interfaces.R2SecurityKey;
import com.ix.r2.ruby.keyclient.interfaces.SecurityKey;
import com.ix.r2.ruby.keyclient.security.impl.SimpleECCryptoCallback;
import com.ix.r2.ruby.keyclient.util.DataUtil;
import com.ix.r2.ruby.keyclient.util.LogUtils;
import com.ix.sdk.key.KeyProxyManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Security;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.spongycastle.crypto.digests.SHA256Digest;
import org.spongycastle.crypto.macs.HMac;
import org.spongycastle.crypto.params.KeyParameter;
import org.spongycastle.jce.provider.BouncyCastleProvider;

public class R2SecurityKeyImpl extends SecurityKeyImpl implements R2SecurityKey {

    /**
     * Log tag that every message in this class uses; it is built from the project's shared prefix
     * plus the class name.
     */
    private static final String TAG = LogUtils.getTagPrefix() + "R2SecurityKeyImpl";

    static {
        // Runs once when the class loads. It inserts the Bouncy Castle provider at position 1, so
        // the JCA `Cipher` and `MessageDigest` lookups below try it before the platform providers.
        Security.insertProviderAt(new BouncyCastleProvider(), 1);
    }

    /**
     * Failure codes 1 to 10 that the `deriveSharedSecret` paths pass as the `error` argument of
     * `onDataNotAvailable`. The other operations report `KeyClient.Reason` values instead, so
     * callers of `deriveSharedSecret` must read these small numbers separately.
     */
    private static final int CONSTANT_DERIVESHAREDSECRET_FAIL_INVALID_PUBLIC_KEY = 1;
    private static final int CONSTANT_DERIVESHAREDSECRET_FAIL_DISCONNECT = 2;
    private static final int CONSTANT_DERIVESHAREDSECRET_FAIL_INVALID_SESSION_KEY = 3;
    private static final int CONSTANT_DERIVESHAREDSECRET_FAIL_INVALID_SESSION_IV = 4;
    private static final int CONSTANT_DERIVESHAREDSECRET_FAIL_INVALID_SESSION_HANDLE = 5;
    private static final int CONSTANT_DERIVESHAREDSECRET_FAIL_ENCRYPTION = 6;
    private static final int CONSTANT_DERIVESHAREDSECRET_FAIL_CMD = 7;
    private static final int CONSTANT_DERIVESHAREDSECRET_FAIL_DECRYPTION = 8;
    private static final int CONSTANT_DERIVESHAREDSECRET_FAIL_PREAMBLE_ERROR = 9;
    private static final int CONSTANT_DERIVESHAREDSECRET_FAIL_CLOSE_HANDLE_CMD = 10;

    /**
     * Hands the client to the base class. Every element command below goes through the inherited
     * `mKeyClient`.
     */
    public R2SecurityKeyImpl(KeyClient client) {
        super(client);
    }

    /**
     * Encrypts `data` with AES in CTR mode and no padding. The hex key and IV are decoded first:
     * the 64-hex session key gives 32 bytes (AES-256) and the 32-hex IV gives 16 bytes. The output
     * is exactly as long as the input, so a 68-byte plaintext yields 68 bytes. Each call builds a
     * new `Cipher`, so the counter always starts from the IV. Any JCA failure is logged and
     * returns null, and callers must check for that.
     */
    @SuppressWarnings("SameParameterValue")
    private static byte[] AESEncrypt(String keyHex, String ivHex, byte[] data) {
        SecretKeySpec key = new SecretKeySpec(DataUtil.hexStringToBytes(keyHex), "AES");
        try {
            Cipher c = Cipher.getInstance("AES/CTR/NoPadding");
            c.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(DataUtil.hexStringToBytes(ivHex)));
            return c.doFinal(data);
        } catch (NoSuchAlgorithmException
                | NoSuchPaddingException
                | InvalidKeyException
                | IllegalBlockSizeException
                | BadPaddingException
                | InvalidAlgorithmParameterException e) {
            Log.e(TAG, "AESEncrypt exception:" + e.toString());
            return null;
        }
    }

    /**
     * Reverses `AESEncrypt` with the same key and IV. CTR produces the same keystream in both
     * directions, so a reply encrypted under the session key and IV decrypts byte for byte. Any
     * JCA failure is logged and returns null instead of throwing.
     */
    @SuppressWarnings("SameParameterValue")
    private static byte[] AESDecrypt(String keyHex, String ivHex, byte[] data) {
        SecretKeySpec key = new SecretKeySpec(DataUtil.hexStringToBytes(keyHex), "AES");
        try {
            Cipher c = Cipher.getInstance("AES/CTR/NoPadding");
            c.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(DataUtil.hexStringToBytes(ivHex)));
            return c.doFinal(data);
        } catch (NoSuchAlgorithmException
                | NoSuchPaddingException
                | InvalidKeyException
                | IllegalBlockSizeException
                | BadPaddingException
                | InvalidAlgorithmParameterException e) {
            Log.e(TAG, "AESDecrypt exception:" + e.toString());
            return null;
        }
    }

    /**
     * Hands the expected mode-state string and the ignore flag straight to `CmdManager` on this
     * instance's client. The result arrives through the callback's `Pass` or `Fail`.
     */
    @Override
    public void checkSEModeState(String state,
                                 SecurityKey.SEStateCheckCallback callback, Boolean ignore_sw) {
        CmdManager.checkSEModeState(mKeyClient, state, callback, ignore_sw);
    }

    /**
     * Called by computeSessionKey
     */
    interface SessionComputeCallback {
        /**
         * Result of computeSessionKey operation
         *
         * @param success True on success
         * @param error   Error code
         */
        void onSessionComputed(boolean success, int error);
    }

    /**
     * Drops the session flag and session material so the next operation runs `initSession` again.
     * `mHandle` and `mMACKey` are left alone. That is why the `handleClose` calls made after
     * `clearSession` in the operations below still send the handle of the session that just ended.
     */
    private void clearSession() {
        LogUtils.d(TAG, "clearSession");
        mSessionInit = false;
        mEphemeralPublicKey = null;
        mEphemeralData = null;
        mMACTag = null;
        mSessionKey = null;
        mSessionIV = null;
    }

    /**
     * Called by initSession
     */
    interface SessionInitCallback {
        /**
         * Result of initSession operation
         *
         * @param success True when data ready
         * @param error   Error code
         */
        void onSessionInit(boolean success, int error);
    }

    /**
     * Inits a session
     *
     * @param callback SessionInitCallback
     */
    private void initSession(final SessionInitCallback callback) {
        // Returns success with error 0 when a session is already flagged, without talking to the
        // element. `initSession` never sets `mSessionInit` itself. The callers set it after a
        // successful callback, so a failed MAC check leaves the flag false even though key fields
        // were written.
        if (mSessionInit) {
            LogUtils.d(TAG, "initSession already init");
            if (callback != null) {
                callback.onSessionInit(true, 0);
            }
            return;
        }

        // The element's own public key is fetched first because `computeSessionKey` needs it as
        // the second ECDH peer. If it cannot be read, the init fails with error 45 and
        // `establishSession` is never sent.
        getSEPublicKey(new SecurityKey.SecurityKeyDataCallback() {
            @Override
            public void onDataNotAvailable(int error, int status) {
                LogUtils.e(TAG, "initSession getSEPublicKey error");
                callback.onSessionInit(false, 45);
            }

            @Override
            public void onDataReady(final String sePublicKey) {
                // Handles the `establishSession` reply. On success the reply bytes (the parameter
                // named `ignore`) are sliced as follows: bytes 0–63 hold the 64-byte ephemeral
                // point, 64–95 the 32 ephemeral data bytes, 96–111 a 16-byte MAC tag, and 112–115
                // the 4-byte handle. That makes 116 bytes in all.
                CmdProcessor.CmdResultCallback callback_establish = new CmdProcessor.CmdResultCallback() {
                    @Override
                    public void onSuccess(int resultCode, byte[] ignore) {
                        LogUtils.d(TAG, "establishSession done: status = "
                                + CmdResultCode.printResultCode(resultCode));

                        if (resultCode == CmdResultCode.SUCCESS) {
                            String strSessionData = DataUtil.bytesToHexString(ignore);
                            LogUtils.d(TAG, "initSession, sessionData: " + strSessionData);

                            // The 64 raw coordinate bytes become 128 hex characters. The "04"
                            // prefix gives the 130-character uncompressed form that
                            // `computeSessionKey` passes as `DATA_PUBLIC_KEY_UNCOMPRESSED`.
                            mEphemeralPublicKey = "04" + DataUtil.bytesToHexString(
                                    Arrays.copyOfRange(ignore, 0, 64));
                            mEphemeralData = DataUtil.bytesToHexString(
                                    Arrays.copyOfRange(ignore, 64, 96));
                            mMACTag = DataUtil.bytesToHexString(
                                    Arrays.copyOfRange(ignore, 96, 112));
                            // The 4-byte handle becomes 8 hex characters. It is placed at the
                            // start of every later command payload and sent again to
                            // `handleClose`.
                            mHandle = DataUtil.bytesToHexString(
                                    Arrays.copyOfRange(ignore, 112, 116));

                            // Derives `mSessionKey`, `mSessionIV` and `mMACKey` from the ephemeral
                            // point and the element key. The MAC check that follows depends on
                            // `mMACKey` written by this call.
                            computeSessionKey(mEphemeralPublicKey, sePublicKey,
                                    new R2SecurityKeyImpl.SessionComputeCallback() {
                                        @Override
                                        public void onSessionComputed(boolean success, int error) {
                                            if (success) {
                                                // Checks the element's tag. HMAC-SHA256 keyed with
                                                // the 32-byte `mMACKey` runs over the 32 ephemeral
                                                // data bytes. The 32-byte result is cut to its first
                                                // 16 bytes (32 hex characters) to match the 16-byte
                                                // tag. Both strings come from `bytesToHexString`, so
                                                // their letter case matches.
                                                HMac hMac = new HMac(new SHA256Digest());
                                                byte[] digest = new byte[hMac.getMacSize()];
                                                hMac.init(new KeyParameter(
                                                        DataUtil.hexStringToBytes(mMACKey)));
                                                hMac.update(DataUtil.hexStringToBytes(
                                                        mEphemeralData), 0, 32);
                                                hMac.doFinal(digest, 0);
                                                String hex = DataUtil.bytesToHexString(digest);
                                                hex = hex.substring(0, 32);

                                                // A missing or different tag fails with error 56.
                                                // The derived key fields stay set, but
                                                // `mSessionInit` stays false because the callers set
                                                // it only on success.
                                                if (mMACTag == null || !mMACTag.equals(hex)) {
                                                    LogUtils.e(TAG,
                                                            "initSession, MAC tag verified un-match");
                                                    //noinspection ConstantConditions
                                                    if (callback != null) {
                                                        callback.onSessionInit(false, 56);
                                                    }
                                                } else {
                                                    //noinspection ConstantConditions
                                                    if (callback != null) {
                                                        callback.onSessionInit(true, 0);
                                                    }
                                                }
                                            } else {
                                                //noinspection ConstantConditions
                                                if (callback != null) {
                                                    // Passes on the error from `computeSessionKey`: 62
                                                    // for a key-derivation failure or 49 when no host
                                                    // key provider is registered.
                                                    callback.onSessionInit(false, error);
                                                }
                                            }
                                        }
                                    });
                        } else {
                            LogUtils.e(TAG, "establishSession error, status = "
                                    + CmdResultCode.printResultCode(resultCode));
                            // For result code 26113 the mode state is read once more, only to log
                            // it. The init still fails: with 42 if the state could be read, or 48
                            // if not. Any other status fails with 47.
                            if (resultCode == 26113) {
                                LogUtils.e(TAG, "establishSession error, get mode state again");
                                getSEModeState(new SecurityKey.SecurityKeyDataCallback() {
                                    @Override
                                    public void onDataReady(String state) {
                                        LogUtils.e(TAG, "mode state = " + SEState.printState(state));
                                        //noinspection ConstantConditions
                                        callback.onSessionInit(false, 42);
                                    }

                                    @Override
                                    public void onDataNotAvailable(int error, int status) {
                                        LogUtils.e(TAG, "establishSession: cannot get mode state");
                                        //noinspection ConstantConditions
                                        callback.onSessionInit(false, 48);
                                    }
                                });
                            } else {
                                //noinspection ConstantConditions
                                callback.onSessionInit(false, 47);
                            }
                        }
                    }
                };
                // Sent only from inside the `getSEPublicKey` success path, so `sePublicKey` is
                // always known when the reply arrives.
                CmdManager.establishSession(mKeyClient, callback_establish);
            }
        });
    }

    /**
     * Gets the host-key crypto provider from the `KeyProxyManager` singleton and also installs it
     * on `mKeyClient`. It then runs two chained ECDH computations through `processCryptoData` with
     * "TAG_ECIES_DECRYPT_FULL". The first, against the ephemeral point, uses the third callback
     * argument as `ze`. The second, against the element key, uses its third argument as `zs`.
     * Three SHA-256 hashes over counter || ze || zs || label then fill the session fields before
     * the callback reports success.
     */
    protected void computeSessionKey(final String ephemeralPublicKey,
                                     final String sePublicKey,
                                     final R2SecurityKeyImpl.SessionComputeCallback callback) {
        KeyClientHostKeyCryptoProvider hKeyCryptoProviderGcm
                = (KeyClientHostKeyCryptoProvider) KeyProxyManager.getInstance().getHostKeyCryptoProvider();

        if (hKeyCryptoProviderGcm != null) {
            mKeyClient.setHostKeyCryptoProvider(hKeyCryptoProviderGcm);
            // The ECDH work below runs through the provider returned for a null argument. The
            // logged public key is that provider's host key.
            final ECCryptoProvider eccp = hKeyCryptoProviderGcm.getECCryptoProvider(null);
            LogUtils.d(TAG, "host key init : " + eccp.getPublicKey());

            // Create the data used for a single operation eg. ephemeralPublicKey
            Bundle param = new Bundle();
            // The peer point goes in as raw bytes decoded from the 130-character hex string, so it
            // includes the leading 0x04 byte.
            param.putByteArray("DATA_PUBLIC_KEY_UNCOMPRESSED",
                    DataUtil.hexStringToBytes(ephemeralPublicKey));

            // calculate ze
            eccp.processCryptoData("TAG_ECIES_DECRYPT_FULL", param,
                    new SimpleECCryptoCallback() {
                        @Override
                        public void onECDHSharedSecretReady(int errorcode,
                                                            byte[] shared_secret_raw,
                                                            byte[] full_shared_secret_ze) {
                            // ze
                            if (errorcode == ECCryptoProvider.STATUS_OK) {
                                // A new `Bundle` shadows the outer one, so the second ECDH
                                // computation sees only the element key.
                                Bundle param = new Bundle();
                                param.putByteArray("DATA_PUBLIC_KEY_UNCOMPRESSED",
                                        DataUtil.hexStringToBytes(sePublicKey));

                                // calculate zs
                                eccp.processCryptoData("TAG_ECIES_DECRYPT_FULL",
                                        param, new SimpleECCryptoCallback() {
                                            @Override
                                            public void onECDHSharedSecretReady(int errorcode,
                                                                                byte[] shared_secret_raw,
                                                                                byte[] shared_secret_zs) {
                                                // zs
                                                if (errorcode == ECCryptoProvider.STATUS_OK) {
                                                    // One buffer builds all three hash inputs and is
                                                    // reset between them, so each input holds only its
                                                    // own counter, the two secrets and the label.
                                                    ByteArrayOutputStream arrays
                                                            = new ByteArrayOutputStream();
                                                    try {
                                                        // for session key
                                                        arrays.write(0);
                                                        arrays.write(0);
                                                        arrays.write(0);
                                                        arrays.write(1);
                                                        arrays.write(full_shared_secret_ze);
                                                        arrays.write(shared_secret_zs);
                                                        // A fixed ASCII label closes every hash input. It is
                                                        // encoded as UTF-8, which gives one byte per
                                                        // character here.
                                                        arrays.write("KVECDH256AES256IXRBYMOBWK000001"
                                                                .getBytes("UTF8"));

                                                        MessageDigest digest = MessageDigest
                                                                .getInstance("SHA-256");
                                                        digest.update(arrays.toByteArray());
                                                        byte[] hash = digest.digest();
                                                        // All 32 hash bytes become 64 hex characters, which
                                                        // `AESEncrypt` and `AESDecrypt` decode into an
                                                        // AES-256 key.
                                                        mSessionKey = DataUtil.bytesToHexString(hash);
                                                        arrays.reset();

                                                        // for session IV
                                                        arrays.write(0);
                                                        arrays.write(0);
                                                        arrays.write(0);
                                                        arrays.write(2);
                                                        arrays.write(full_shared_secret_ze);
                                                        arrays.write(shared_secret_zs);
                                                        arrays.write("KVECDH256AES256IXRBYMOBWK000001"
                                                                .getBytes("UTF8"));

                                                        digest = MessageDigest.getInstance("SHA-256");
                                                        digest.update(arrays.toByteArray());
                                                        hash = digest.digest();
                                                        mSessionIV = DataUtil.bytesToHexString(hash);
                                                        // Keeps the first 16 bytes (32 hex characters) of
                                                        // the counter-2 hash. That is one AES block, the
                                                        // size `IvParameterSpec` needs for CTR mode.
                                                        mSessionIV = mSessionIV.substring(0, 32);
                                                        arrays.reset();

                                                        // for MAC key
                                                        arrays.write(0);
                                                        arrays.write(0);
                                                        arrays.write(0);
                                                        arrays.write(3);
                                                        arrays.write(full_shared_secret_ze);
                                                        arrays.write(shared_secret_zs);
                                                        arrays.write("KVECDH256AES256IXRBYMOBWK000001"
                                                                .getBytes("UTF8"));

                                                        digest = MessageDigest.getInstance("SHA-256");
                                                        digest.update(arrays.toByteArray());
                                                        byte[] hash2 = digest.digest();

                                                        // second half of the IV hash + first half of the third hash
                                                        mMACKey = DataUtil.bytesToHexString(hash);
                                                        mMACKey = mMACKey.substring(32, 64)
                                                                + DataUtil.bytesToHexString(hash2).substring(0, 32);

                                                        // Success is reported only after `mSessionKey`,
                                                        // `mSessionIV` and `mMACKey` have all been written,
                                                        // because the HMAC check in `initSession` reads
                                                        // `mMACKey` at once.
                                                        if (callback != null) {
                                                            callback.onSessionComputed(true, 0);
                                                        }

                                                    } catch (Exception e) {
                                                        LogUtils.e(TAG, "computeSessionKey exception: " + e.toString());
                                                        //noinspection ConstantConditions
                                                        if (callback != null) {
                                                            callback.onSessionComputed(false, 62);
                                                        }
                                                    }
                                                } else {
                                                    LogUtils.e(TAG, "zs compute error");
                                                    //noinspection ConstantConditions
                                                    if (callback != null) {
                                                        callback.onSessionComputed(false, 62);
                                                    }
                                                }
                                            }
                                        });
                            } else {
                                LogUtils.e(TAG, "ze compute error");
                                //noinspection ConstantConditions
                                if (callback != null) {
                                    callback.onSessionComputed(false, 62);
                                }
                            }
                        }
                    });

        } else {
            // Without a registered host key provider no key can be derived; the session fails with
            // error 49 and `mKeyClient` keeps its current provider.
            LogUtils.w(TAG, "computeSessionKey: no hostKeyProvider");
            //noinspection ConstantConditions
            if (callback != null) {
                callback.onSessionComputed(false, 49);
            }
        }
    }

    /**
     * Reads the mode state first. State "0000" leads to the full set-up chain, which uses
     * `servicePublicKey`, `hostPublicKey` and `userKeyPair`. Any other state leads to
     * `initSEFromNonInitState`, which uses `hostPublicKey`, `reserveUserKey` and
     * `serviceCredential`. Each branch ignores the arguments of the other. If the state cannot be
     * read, the init fails with `FAIL_BIND_GET_MODE_STATE`.
     */
    @Override
    public void init(final String servicePublicKey, final String hostPublicKey,
                     final String userKeyPair, final boolean reserveUserKey,
                     final String serviceCredential,
                     final SecurityKey.SecurityKeyInitCallback callback) {
        LogUtils.d(TAG, "init");

        getSEModeState(new SecurityKey.SecurityKeyDataCallback() {
            @Override
            public void onDataReady(String state) {
                LogUtils.d(TAG, "mode state = " + SEState.printState(state));
                if ("0000".equals(state)) {
                    initSEFromInit(servicePublicKey, hostPublicKey, userKeyPair, callback);
                } else {
                    initSEFromNonInitState(hostPublicKey, reserveUserKey, serviceCredential,
                            callback);
                }
            }

            @Override
            public void onDataNotAvailable(int error, int status) {
                LogUtils.e(TAG, "init: cannot get mode state");
                //noinspection ConstantConditions
                if (callback != null) {
                    callback.onInitFail(KeyClient.Reason.FAIL_BIND_GET_MODE_STATE);
                }
            }
        });
    }

    /**
     * Branches on the same mode state as `init` but passes null for the service key, user key pair
     * and service credential. In state "0000" this skips `setServicePublicKey` and has the element
     * generate the user key pair. In other states, a reserve request with a different host key
     * fails with `FAIL_BIND_NULL_SERVICE_CREDENTIAL`.
     */
    @Override
    public void initWithHostKey(final String hostPublicKey, final boolean reserveUserKey,
                                final SecurityKey.SecurityKeyInitCallback callback) {
        LogUtils.d(TAG, "initWithHostKey");

        getSEModeState(new SecurityKey.SecurityKeyDataCallback() {
            @Override
            public void onDataReady(String state) {
                LogUtils.d(TAG, "mode state = " + SEState.printState(state));
                if ("0000".equals(state)) {
                    initSEFromInit(null, hostPublicKey, null, callback);
                } else {
                    initSEFromNonInitState(hostPublicKey, reserveUserKey, null, callback);
                }
            }

            @Override
            public void onDataNotAvailable(int error, int status) {
                LogUtils.e(TAG, "initWithHostKey: cannot get mode state");
                //noinspection ConstantConditions
                if (callback != null) {
                    callback.onInitFail(KeyClient.Reason.FAIL_BIND_GET_MODE_STATE);
                }
            }
        });
    }

    /**
     * Fails at once with `FAIL_DISCONNECT` when the client is not connected. Without a session, it
     * builds one and then requires mode "0300" (logged as the move to AUTH) before
     * `genRandKeyInternal` runs. With a session already flagged, it calls `genRandKeyInternal`
     * directly and skips that mode check.
     */
    @Override
    public void genRandKey(final int length, final SecurityKey.SecurityKeyDataCallback callback) {
        if (!mKeyClient.isConnected()) {
            LogUtils.e(TAG, "genRandKey, KeyClient not connected");
            //noinspection ConstantConditions
            if (callback != null) {
                callback.onDataNotAvailable(KeyClient.Reason.FAIL_DISCONNECT, 0);
            }
        } else {
            if (!mSessionInit) {
                R2SecurityKeyImpl.SessionInitCallback sessionInitCallback =
                        new R2SecurityKeyImpl.SessionInitCallback() {
                            @Override
                            public void onSessionInit(boolean success, int error) {
                                if (success) {
                                    // Marked here because `initSession` does not set the flag.
                                    // From this point a repeated call would skip `initSession`
                                    // until `clearSession` runs.
                                    mSessionInit = true;
                                    CmdManager.checkSEModeState(
                                            mKeyClient, "0300", new SecurityKey.SEStateCheckCallback() {
                                                @Override
                                                public void Pass() {
                                                    LogUtils.d(TAG, "genRandKey, state transit to AUTH");
                                                    genRandKeyInternal(length, callback);
                                                }

                                                @Override
                                                public void Fail(String state) {
                                                    // Clearing on a failed mode check means the next
                                                    // call builds a new session and does not reuse keys
                                                    // the element may no longer accept.
                                                    clearSession();
                                                    LogUtils.e(TAG,
                                                            "genRandKey, state FAIL transit to AUTH, state = "
                                                                    + SEState.printState(state));
                                                    //noinspection ConstantConditions
                                                    if (callback != null) {
                                                        callback.onDataNotAvailable(KeyClient.Reason.FAIL_LOGIN_MODE_STATE_CHANGE, 0);
                                                    }
                                                }
                                            });
                                } else {
                                    LogUtils.e(TAG, "genRandKey, initSession fail: " + error);
                                    //noinspection ConstantConditions
                                    if (callback != null) {
                                        callback.onDataNotAvailable(error, 0);
                                    }
                                }
                            }
                        };
                initSession(sessionInitCallback);
            } else {
                genRandKeyInternal(length, callback);
            }
        }
    }

    /**
     * Returns false and invokes no callback when the session key, IV or handle is missing.
     * Otherwise it sends `genRandKey` with the requested length and the 4-byte handle, and returns
     * true before the reply arrives.
     */
    private boolean genRandKeyInternal(final int length,
                                       final SecurityKey.SecurityKeyDataCallback callback) {
        if (mSessionKey == null) {
            LogUtils.e(TAG, "mSessionKey null");
            return false;
        }
        if (mSessionIV == null) {
            LogUtils.e(TAG, "mSessionIV null");
            return false;
        }
        if (mHandle == null) {
            LogUtils.e(TAG, "mHandle null");
            return false;
        }

        CmdManager.genRandKey(mKeyClient, length, DataUtil.hexStringToBytes(mHandle),
                new CmdProcessor.CmdResultCallback() {
                    @Override
                    public void onSuccess(int code, byte[] outputData) {
                        if (code == CmdResultCode.SUCCESS) {
                            // The reply decrypts to four 0x55 bytes followed by the random bytes.
                            // Any other preamble fails with `FAIL_LOGIN_PREAMBLE_CHECK_ERROR`. On
                            // that path the session is not cleared and the handle is not closed.
                            byte[] decrypt_data
                                    = AESDecrypt(mSessionKey, mSessionIV, outputData);

                            for (int i = 0; i < 4; ++i) {
                                if (decrypt_data[i] != (byte) 0x55) {
                                    LogUtils.e(TAG, "genRandKey decrypted preamble check error");
                                    //noinspection ConstantConditions
                                    callback.onDataNotAvailable(KeyClient.Reason.FAIL_LOGIN_PREAMBLE_CHECK_ERROR, 0);
                                    return;
                                }
                            }

                            // Cleared before the close so the next operation starts a new session.
                            // The close still works because `clearSession` leaves `mHandle`
                            // intact.
                            clearSession();

                            if (callback != null) {
                                // The random bytes are handed over only after the handle is
                                // closed. For example, a length of 16 returns decrypted bytes 4–19
                                // as 32 hex characters. A failed close returns
                                // `FAIL_GENERIC_SE_COMMAND` with the close status instead.
                                CmdManager.handleClose(mKeyClient,
                                        DataUtil.hexStringToBytes(mHandle),
                                        new CmdProcessor.CmdResultCallback() {
                                            @Override
                                            public void onSuccess(int code, byte[] outputData) {
                                                if (code == CmdResultCode.SUCCESS) {
                                                    LogUtils.d(TAG, "handleClose done");
                                                    callback.onDataReady(
                                                            DataUtil.bytesToHexString(
                                                                    Arrays.copyOfRange(
                                                                            decrypt_data, 4, 4 + length)));
                                                } else {
                                                    LogUtils.e(TAG,
                                                            "handleClose error, status = "
                                                                    + CmdResultCode.printResultCode(
                                                                    code));
                                                    callback.onDataNotAvailable(KeyClient.Reason.FAIL_GENERIC_SE_COMMAND, code);
                                                }
                                            }
                                        });
                            }
                        } else {
                            // A failed command clears the session and reports the element status
                            // as the second argument. No close is sent on this path.
                            LogUtils.e(TAG, "genRandKey error, status = "
                                    + CmdResultCode.printResultCode(code));
                            clearSession();
                            //noinspection ConstantConditions
                            if (callback != null) {
                                callback.onDataNotAvailable(KeyClient.Reason.FAIL_GENERIC_SE_COMMAND, code);
                            }
                        }
                    }
                });
        return true;
    }

    /**
     * Validates the input first. A null key or one that is not 130 hex characters (a 65-byte
     * uncompressed point) gives code 1, and a disconnected client gives code 2. It then builds a
     * session and checks mode "0300" as `genRandKey` does. Session and mode failures report the
     * `initSession` error or `FAIL_LOGIN_MODE_STATE_CHANGE` rather than the small codes.
     */
    @Override
    public void deriveSharedSecret(final String other_public_key,
                                   final SecurityKey.SecurityKeyDataCallback callback) {
        if (other_public_key == null) {
            LogUtils.e(TAG, "deriveSharedSecret, other_public_key null");
            //noinspection ConstantConditions
            if (callback != null) {
                callback.onDataNotAvailable(CONSTANT_DERIVESHAREDSECRET_FAIL_INVALID_PUBLIC_KEY, 0);
            }
        } else if (other_public_key.length() != 130) {
            LogUtils.e(TAG, "deriveSharedSecret, other_public_key length incorrect");
            //noinspection ConstantConditions
            if (callback != null) {
                callback.onDataNotAvailable(CONSTANT_DERIVESHAREDSECRET_FAIL_INVALID_PUBLIC_KEY, 0);
            }
        } else if (!mKeyClient.isConnected()) {
            LogUtils.e(TAG, "deriveSharedSecret, KeyClient not connected");
            //noinspection ConstantConditions
            if (callback != null) {
                callback.onDataNotAvailable(CONSTANT_DERIVESHAREDSECRET_FAIL_DISCONNECT, 0);
            }
        } else if (!mSessionInit) {
            R2SecurityKeyImpl.SessionInitCallback sessionInitCallback =
                    new R2SecurityKeyImpl.SessionInitCallback() {
                        @Override
                        public void onSessionInit(boolean success, int error) {
                            if (success) {
                                // Flag set by the caller because `initSession` leaves it
                                // unchanged. The mode check then guards the first use of the new
                                // session.
                                mSessionInit = true;
                                CmdManager.checkSEModeState(
                                        mKeyClient, "0300", new SecurityKey.SEStateCheckCallback() {
                                            @Override
                                            public void Pass() {
                                                LogUtils.d(TAG,
                                                        "deriveSharedSecret, state transit to AUTH");
                                                deriveSharedSecretImpl(other_public_key, callback);
                                            }

                                            @Override
                                            public void Fail(String state) {
                                                LogUtils.e(TAG,
                                                        "deriveSharedSecret, state FAIL transit to AUTH, state = "
                                                                + SEState.printState(state));
                                                //noinspection ConstantConditions
                                                if (callback != null) {
                                                    callback.onDataNotAvailable(KeyClient.Reason.FAIL_LOGIN_MODE_STATE_CHANGE, 0);
                                                }
                                            }
                                        });
                            } else {
                                LogUtils.e(TAG,
                                        "deriveSharedSecret, initSession fail, error=" + error);
                                //noinspection ConstantConditions
                                if (callback != null) {
                                    callback.onDataNotAvailable(error, 0);
                                }
                            }
                        }
                    };
            initSession(sessionInitCallback);
        } else {
            deriveSharedSecretImpl(other_public_key, callback);
        }
    }

    /**
     * Unlike the other internal helpers, this one reports missing session material through the
     * callback: code 3 for the key, 4 for the IV and 5 for the handle. It then builds, sends and
     * decodes the shared-secret command.
     */
    private void deriveSharedSecretImpl(String other_public_key,
                                        final SecurityKey.SecurityKeyDataCallback callback) {
        if (mSessionKey == null) {
            LogUtils.e(TAG, "mSessionKey null");
            if (callback != null) {
                callback.onDataNotAvailable(CONSTANT_DERIVESHAREDSECRET_FAIL_INVALID_SESSION_KEY, 0);
            }
            return;
        }
        if (mSessionIV == null) {
            LogUtils.e(TAG, "mSessionIV null");
            if (callback != null) {
                callback.onDataNotAvailable(CONSTANT_DERIVESHAREDSECRET_FAIL_INVALID_SESSION_IV, 0);
            }
            return;
        }
        if (mHandle == null) {
            LogUtils.e(TAG, "mHandle null");
            if (callback != null) {
                callback.onDataNotAvailable(CONSTANT_DERIVESHAREDSECRET_FAIL_INVALID_SESSION_HANDLE, 0);
            }
            return;
        }

        // The command payload is the handle followed by the ciphertext; the plaintext is four 0xAA
        // bytes followed by the peer point's coordinates. For a 130-character key: dropping two
        // hex characters leaves 128, which is 64 bytes. The plaintext is then 68 bytes, the
        // ciphertext 68 and the payload 4 + 68 = 72 bytes.
        ByteArrayOutputStream outputStreamHandle_Encrypt = new ByteArrayOutputStream();
        ByteArrayOutputStream outputStream_AESEncrypt = new ByteArrayOutputStream();
        try {
            outputStreamHandle_Encrypt.write(DataUtil.hexStringToBytes(mHandle));

            outputStream_AESEncrypt.write((byte) 0xaa);
            outputStream_AESEncrypt.write((byte) 0xaa);
            outputStream_AESEncrypt.write((byte) 0xaa);
            outputStream_AESEncrypt.write((byte) 0xaa);
            // public key without the leading 04
            outputStream_AESEncrypt.write(DataUtil.hexStringToBytes(other_public_key.substring(2)));

            // A null ciphertext gives code 6. The catch below reports the same code when writing
            // to the buffers or decoding the hex throws.
            byte[] encrypt_data
                    = AESEncrypt(mSessionKey, mSessionIV, outputStream_AESEncrypt.toByteArray());
            if (encrypt_data == null) {
                if (callback != null) {
                    callback.onDataNotAvailable(CONSTANT_DERIVESHAREDSECRET_FAIL_ENCRYPTION, 0);
                }
                return;
            }

            outputStreamHandle_Encrypt.write(encrypt_data);
        } catch (Exception e) {
            LogUtils.e(TAG, "deriveSharedSecretImpl encryption exception: " + e.toString());
            if (callback != null) {
                callback.onDataNotAvailable(CONSTANT_DERIVESHAREDSECRET_FAIL_ENCRYPTION, 0);
            }
            return;
        }

        // The connection is checked again just before sending. `deriveSharedSecret` may have
        // checked it before the asynchronous session set-up, and the link can drop in between.
        if (!mKeyClient.isConnected()) {
            LogUtils.e(TAG, "deriveSharedSecret, KeyClient not connected");
            if (callback != null) {
                callback.onDataNotAvailable(CONSTANT_DERIVESHAREDSECRET_FAIL_DISCONNECT, 0);
            }
            return;
        }

        // The reply decrypts to four 0x55 bytes and then the secret. A wrong preamble gives code
        // 9, a failed command gives code 7 with the status, and a failed close gives code 10 with
        // the close status. On success, decrypted bytes 4–35 are returned: a 32-byte secret as 64
        // hex characters.
        CmdManager.deriveSharedSecret(mKeyClient, outputStreamHandle_Encrypt.toByteArray(),
                new CmdProcessor.CmdResultCallback() {
                    @Override
                    public void onSuccess(int code, byte[] outputData) {
                        if (code == CmdResultCode.SUCCESS) {
                            String strSecret = DataUtil.bytesToHexString(outputData);
                            LogUtils.sd(TAG, "deriveSharedSecret: " + strSecret);
                            byte[] decrypt_data = AESDecrypt(mSessionKey, mSessionIV,
                                    DataUtil.hexStringToBytes(strSecret));

                            // Cleared before the preamble check, so a bad reply also forces a new
                            // session on the next call, while `mHandle` stays available for the
                            // close below.
                            clearSession();

                            for (int i = 0; i < 4; ++i) {
                                if (decrypt_data[i] != (byte) 0x55) {
                                    LogUtils.e(TAG, "decrypted preamble check error");
                                    callback.onDataNotAvailable(
                                            CONSTANT_DERIVESHAREDSECRET_FAIL_PREAMBLE_ERROR, 0);
                                    return;
                                }
                            }

                            CmdManager.handleClose(mKeyClient,
                                    DataUtil.hexStringToBytes(mHandle),
                                    new CmdProcessor.CmdResultCallback() {
                                        @Override
                                        public void onSuccess(int code, byte[] outputData) {
                                            if (code == CmdResultCode.SUCCESS) {
                                                LogUtils.d(TAG, "handleClose done");
                                                callback.onDataReady(
                                                        DataUtil.bytesToHexString(
                                                                Arrays.copyOfRange(decrypt_data, 4, 36)));
                                            } else {
                                                LogUtils.e(TAG,
                                                        "handleClose error, status = "
                                                                + CmdResultCode.printResultCode(code));
                                                callback.onDataNotAvailable(
                                                        CONSTANT_DERIVESHAREDSECRET_FAIL_CLOSE_HANDLE_CMD, code);
                                            }
                                        }
                                    });
                        } else {
                            LogUtils.e(TAG, "deriveSharedSecret error, status = "
                                    + CmdResultCode.printResultCode(code));
                            clearSession();
                            callback.onDataNotAvailable(CONSTANT_DERIVESHAREDSECRET_FAIL_CMD, code);
                        }
                    }
                });
    }

    /**
     * Returns false only for a null digest, and then invokes no callback. In every other case it
     * returns true, meaning the callback has been or will be invoked, even when the session is
     * still being built. This path has no mode "0300" check: after `initSession` succeeds it goes
     * straight to `signImpl`.
     */
    @Override
    public boolean sign(final String digest, final SecurityKey.SecurityKeyDataCallback callback) {
        boolean resultPrepare = false;

        if (digest == null) {
            LogUtils.e(TAG, "sign, digest null");
        } else if (!mKeyClient.isConnected()) {
            LogUtils.e(TAG, "sign, KeyClient not connected");
            //noinspection ConstantConditions
            if (callback != null) {
                callback.onDataNotAvailable(KeyClient.Reason.FAIL_DISCONNECT, 0);
            }
            resultPrepare = true;
        } else if (!mSessionInit) {
            R2SecurityKeyImpl.SessionInitCallback sessionInitCallback =
                    new R2SecurityKeyImpl.SessionInitCallback() {
                        @Override
                        public void onSessionInit(boolean success, int error) {
                            if (success) {
                                mSessionInit = true;
                                // A false result from `signImpl` (session material missing, or a
                                // digest that is not 64 hex characters) is reported as
                                // `FAIL_INVALID_ARGUMENT`.
                                boolean validSign = signImpl(digest, callback);
                                if (!validSign) {
                                    //noinspection ConstantConditions
                                    if (callback != null) {
                                        callback.onDataNotAvailable(KeyClient.Reason.FAIL_INVALID_ARGUMENT, 0);
                                    }
                                }
                            } else {
                                LogUtils.e(TAG, "deriveSharedSecret, initSession fail: " + error);
                                //noinspection ConstantConditions
                                if (callback != null) {
                                    callback.onDataNotAvailable(error, 0);
                                }
                            }
                        }
                    };
            initSession(sessionInitCallback);
            resultPrepare = true;
        } else {
            // The same mapping as in the session callback, used when a session is already flagged.
            boolean validSign = signImpl(digest, callback);
            if (!validSign) {
                //noinspection ConstantConditions
                if (callback != null) {
                    callback.onDataNotAvailable(KeyClient.Reason.FAIL_INVALID_ARGUMENT, 0);
                }
            }
            resultPrepare = true;
        }
        return resultPrepare;
    }

    /**
     * Requires the session key, IV and handle, and a digest of exactly 64 hex characters (32
     * bytes, the size of a SHA-256 digest). If any is missing it returns false without a callback.
     * Otherwise it encrypts the preamble plus digest, sends the sign command with the handle in
     * front, and returns true before the reply arrives.
     */
    private boolean signImpl(String digest, final SecurityKey.SecurityKeyDataCallback callback) {
        if (mSessionKey == null) {
            LogUtils.e(TAG, "mSessionKey null");
            return false;
        }
        if (mSessionIV == null) {
            LogUtils.e(TAG, "mSessionIV null");
            return false;
        }
        if (mHandle == null) {
            LogUtils.e(TAG, "mHandle null");
            return false;
        }
        if (digest == null || digest.length() != 64) {
            LogUtils.e(TAG, "digest null, or digest length incorrect");
            return false;
        }

        // Payload layout: 4-byte handle, then AES(0xAA ×4 || 32 digest bytes). That is 4 + 36 = 40
        // bytes for a 64-character digest.
        ByteArrayOutputStream outputStreamHandle_Encrypt = new ByteArrayOutputStream();
        ByteArrayOutputStream outputStream_AESEncrypt = new ByteArrayOutputStream();
        try {
            outputStreamHandle_Encrypt.write(DataUtil.hexStringToBytes(mHandle));

            outputStream_AESEncrypt.write((byte) 0xaa);
            outputStream_AESEncrypt.write((byte) 0xaa);
            outputStream_AESEncrypt.write((byte) 0xaa);
            outputStream_AESEncrypt.write((byte) 0xaa);
            outputStream_AESEncrypt.write(DataUtil.hexStringToBytes(digest));

            byte[] encrypt_data
                    = AESEncrypt(mSessionKey, mSessionIV, outputStream_AESEncrypt.toByteArray());
            // The local AES failure is reported through the callback, and the method returns true
            // so `sign` does not add a second `FAIL_INVALID_ARGUMENT` report.
            if (encrypt_data == null) {
                //noinspection ConstantConditions
                if (callback != null) {
                    callback.onDataNotAvailable(KeyClient.Reason.FAIL_LOCAL_CRYPTO_AES, 0);
                }
                return true;
            }

            outputStreamHandle_Encrypt.write(encrypt_data);

            CmdManager.sign(mKeyClient, outputStreamHandle_Encrypt.toByteArray(),
                    new CmdProcessor.CmdResultCallback() {
                        @Override
                        public void onSuccess(int code, byte[] outputData) {
                            // The reply decrypts to four 0x55 bytes followed by the signature.
                            // After a successful close, bytes 4–67 are returned: 64 bytes, or 128
                            // hex characters.
                            if (code == CmdResultCode.SUCCESS) {
                                String strSignature = DataUtil.bytesToHexString(outputData);
                                byte[] decrypt_data = AESDecrypt(mSessionKey, mSessionIV,
                                        DataUtil.hexStringToBytes(strSignature));

                                // Cleared before the preamble check so any reply, good or bad,
                                // ends this session. `mHandle` stays set for the close.
                                clearSession();

                                for (int i = 0; i < 4; ++i) {
                                    if (decrypt_data[i] != (byte) 0x55) {
                                        LogUtils.e(TAG, "decrypted preamble check error");
                                        //noinspection ConstantConditions
                                        callback.onDataNotAvailable(KeyClient.Reason.FAIL_LOGIN_PREAMBLE_CHECK_ERROR, 0);
                                        return;
                                    }
                                }
                                // handle close
                                CmdManager.handleClose(mKeyClient,
                                        DataUtil.hexStringToBytes(mHandle),
                                        new CmdProcessor.CmdResultCallback() {
                                            @Override
                                            public void onSuccess(int code,
                                                                  byte[] outputData) {
                                                if (code == CmdResultCode.SUCCESS) {
                                                    LogUtils.d(TAG, "handleClose done");
                                                    callback.onDataReady(
                                                            DataUtil.bytesToHexString(
                                                                    Arrays.copyOfRange(
                                                                            decrypt_data, 4,
                                                                            68)));
                                                } else {
                                                    LogUtils.e(TAG,
                                                            "handleClose error, status = "
                                                                    + CmdResultCode.printResultCode(
                                                                    code));
                                                    callback.onDataNotAvailable(KeyClient.Reason.FAIL_GENERIC_SE_COMMAND, code);
                                                }
                                            }
                                        });
                            } else {
                                LogUtils.e(TAG,
                                        "sign error, status = " + CmdResultCode.printResultCode(code));
                                // A failed sign command clears the session and reports the element
                                // status. The handle is not closed.
                                clearSession();
                                //noinspection ConstantConditions
                                callback.onDataNotAvailable(KeyClient.Reason.FAIL_GENERIC_SE_COMMAND, code);
                            }
                        }
                    });
        } catch (Exception e) {
            LogUtils.e(TAG, "prepare data exception: " + e.toString());
            //noinspection ConstantConditions
            if (callback != null) {
                callback.onDataNotAvailable(KeyClient.Reason.FAIL_GENERIC_ERROR, 0);
            }
            return false;
        }

        return true;
    }

    /**
     * Same gate as `genRandKey`: `FAIL_DISCONNECT` when disconnected, otherwise `initSession` and
     * a mode "0300" check before `readDataInternal`. With a session already flagged it reads at
     * once. The method always returns true, so completion is known only from the callback.
     */
    @Override
    public boolean readData(final int page,
                            final SecurityKey.SecurityKeyDataCallback callback) {
        boolean resultPrepare = false;

        if (!mKeyClient.isConnected()) {
            LogUtils.e(TAG, "writeData, KeyClient not connected");
            //noinspection ConstantConditions
            if (callback != null) {
                callback.onDataNotAvailable(KeyClient.Reason.FAIL_DISCONNECT, 0);
            }
            resultPrepare = true;
        } else if (!mSessionInit) {
            R2SecurityKeyImpl.SessionInitCallback sessionInitCallback =
                    new R2SecurityKeyImpl.SessionInitCallback() {
                        @Override
                        public void onSessionInit(boolean success, int error) {
                            if (success) {
                                // Flag set here because `initSession` does not set it; a mode
                                // mismatch below clears it again through `clearSession`.
                                mSessionInit = true;
                                CmdManager.checkSEModeState(
                                        mKeyClient, "0300", new SecurityKey.SEStateCheckCallback() {
                                            @Override
                                            public void Pass() {
                                                LogUtils.d(TAG, "readData, state transit to AUTH");
                                                readDataInternal(page, callback);
                                            }

                                            @Override
                                            public void Fail(String state) {
                                                clearSession();
                                                LogUtils.e(TAG,
                                                        "readData, state FAIL transit to AUTH, state = "
                                                                + SEState.printState(state));
                                                //noinspection ConstantConditions
                                                if (callback != null) {
                                                    callback.onDataNotAvailable(KeyClient.Reason.FAIL_LOGIN_MODE_STATE_CHANGE, 0);
                                                }
                                            }
                                        });
                            } else {
                                LogUtils.e(TAG, "writeData, initSession fail: " + error);
                                //noinspection ConstantConditions
                                if (callback != null) {
                                    callback.onDataNotAvailable(error, 0);
                                }
                            }
                        }
                    };
            initSession(sessionInitCallback);
            resultPrepare = true;
        } else {
            readDataInternal(page, callback);
            resultPrepare = true;
        }
        return resultPrepare;
    }

    /**
     * Requires the session key, IV and handle, and returns false without a callback if any is
     * missing. The request sends the page number and the 4-byte handle in the clear. Only the
     * reply is protected: it decrypts to four 0x55 bytes followed by the page.
     */
    private boolean readDataInternal(final int page,
                                     final SecurityKey.SecurityKeyDataCallback callback) {
        if (mSessionKey == null) {
            LogUtils.e(TAG, "mSessionKey null");
            return false;
        }
        if (mSessionIV == null) {
            LogUtils.e(TAG, "mSessionIV null");
            return false;
        }
        if (mHandle == null) {
            LogUtils.e(TAG, "mHandle null");
            return false;
        }

        ByteArrayOutputStream outputStreamHandle = new ByteArrayOutputStream();
        try {
            // `write(byte[])` declares `IOException` through `OutputStream`, so this catch is what
            // lets the handle be copied into the request buffer.
            outputStreamHandle.write(DataUtil.hexStringToBytes(mHandle));
        } catch (IOException e) {
            LogUtils.e(TAG, "readDataInternal exception: " + e.toString());
            //noinspection ConstantConditions
            callback.onDataNotAvailable(KeyClient.Reason.FAIL_GENERIC_ERROR, 0);
            return true;
        }

        CmdManager.readData(mKeyClient, page, outputStreamHandle.toByteArray(),
                new CmdProcessor.CmdResultCallback() {
                    @Override
                    public void onSuccess(int code, byte[] outputData) {
                        if (code == CmdResultCode.SUCCESS) {
                            byte[] decrypt_data = AESDecrypt(mSessionKey, mSessionIV, outputData);

                            // Cleared before the preamble check, as in the other operations, so
                            // the next read builds a new session whatever this reply holds.
                            clearSession();

                            for (int i = 0; i < 4; ++i) {
                                if (decrypt_data[i] != (byte) 0x55) {
                                    LogUtils.e(TAG, "decrypted preamble check error");
                                    //noinspection ConstantConditions
                                    callback.onDataNotAvailable(KeyClient.Reason.FAIL_LOGIN_PREAMBLE_CHECK_ERROR, 0);
                                    return;
                                }
                            }

                            // handle close
                            CmdManager.handleClose(mKeyClient,
                                    DataUtil.hexStringToBytes(mHandle),
                                    new CmdProcessor.CmdResultCallback() {
                                        @Override
                                        public void onSuccess(int code,
                                                              byte[] outputData) {
                                            if (code == CmdResultCode.SUCCESS) {
                                                LogUtils.d(TAG, "handleClose done");
                                                // After the close, decrypted bytes 4–259 are
                                                // returned: a 256-byte page as 512 hex characters.
                                                callback.onDataReady(
                                                        DataUtil.bytesToHexString(
                                                                Arrays.copyOfRange(
                                                                        decrypt_data, 4,
                                                                        256 + 4)));
                                            } else {
                                                LogUtils.e(TAG,
                                                        "handleClose error, status = "
                                                                + CmdResultCode.printResultCode(
                                                                code));
                                                callback.onDataNotAvailable(KeyClient.Reason.FAIL_GENERIC_SE_COMMAND, code);
                                            }
                                        }
                                    });
                        } else {
                            // A failed read command clears the session and passes on the element
                            // status. No close is sent.
                            LogUtils.e(TAG, "readData error, status = "
                                    + CmdResultCode.printResultCode(code));
                            clearSession();
                            //noinspection ConstantConditions
                            if (callback != null) {
                                callback.onDataNotAvailable(KeyClient.Reason.FAIL_GENERIC_SE_COMMAND, code);
                            }
                        }
                    }
                });

        return true;
    }

    /**
     * Returns false and invokes no callback when `data` is null. Otherwise it returns true and
     * reports through `onWriteDone` or `onWriteFail`, after the same connection, session and mode
     * "0300" gating as `readData`.
     */
    @Override
    public boolean writeData(final int page,
                             final byte[] data,
                             final SecurityKey.SecurityKeyWriteCallback callback) {
        boolean resultPrepare = false;

        if (data == null) {
            LogUtils.e(TAG, "writeData, data null");
        } else if (!mKeyClient.isConnected()) {
            LogUtils.e(TAG, "writeData, KeyClient not connected");
            //noinspection ConstantConditions
            if (callback != null) {
                callback.onWriteFail(KeyClient.Reason.FAIL_DISCONNECT);
            }
            resultPrepare = true;
        } else if (!mSessionInit) {
            R2SecurityKeyImpl.SessionInitCallback sessionInitCallback =
                    new R2SecurityKeyImpl.SessionInitCallback() {
                        @Override
                        public void onSessionInit(boolean success, int error) {
                            if (success) {
                                // Set here because `initSession` never sets the flag;
                                // `clearSession` in the `Fail` branch below resets it.
                                mSessionInit = true;
                                CmdManager.checkSEModeState(
                                        mKeyClient, "0300", new SecurityKey.SEStateCheckCallback() {
                                            @Override
                                            public void Pass() {
                                                LogUtils.d(TAG,
                                                        "writeData, state transit to AUTH");
                                                writeDataImpl(page, data, callback);
                                            }

                                            @Override
                                            public void Fail(String state) {
                                                clearSession();
                                                LogUtils.e(TAG,
                                                        "writeData, state FAIL transit to AUTH, state = "
                                                                + SEState.printState(state));
                                                //noinspection ConstantConditions
                                                if (callback != null) {
                                                    callback.onWriteFail(KeyClient.Reason.FAIL_LOGIN_MODE_STATE_CHANGE);
                                                }
                                            }
                                        });
                            } else {
                                LogUtils.e(TAG, "writeData, initSession fail: " + error);
                                //noinspection ConstantConditions
                                if (callback != null) {
                                    callback.onWriteFail(error);
                                }
                            }
                        }
                    };
            initSession(sessionInitCallback);
            resultPrepare = true;
        } else {
            writeDataImpl(page, data, callback);
            resultPrepare = true;
        }
        return resultPrepare;
    }

    /**
     * Requires the session key, IV and handle, and returns false without a callback if any is
     * missing. The payload is the handle followed by AES(four 0xAA bytes, written here as 170, ||
     * data). For example, 16 data bytes give a 20-byte ciphertext and a 24-byte payload. Once the
     * command is sent, or a failure has been reported, it returns true.
     */
    private boolean writeDataImpl(final int page,
                                  final byte[] data,
                                  final SecurityKey.SecurityKeyWriteCallback callback) {
        if (mSessionKey == null) {
            LogUtils.e(TAG, "mSessionKey null");
            return false;
        }
        if (mSessionIV == null) {
            LogUtils.e(TAG, "mSessionIV null");
            return false;
        }
        if (mHandle == null) {
            LogUtils.e(TAG, "mHandle null");
            return false;
        }

        ByteArrayOutputStream outputStreamHandle = new ByteArrayOutputStream();
        ByteArrayOutputStream outputStreamPlainData = new ByteArrayOutputStream();
        try {
            outputStreamHandle.write(DataUtil.hexStringToBytes(mHandle));

            outputStreamPlainData.write((byte) 170);
            outputStreamPlainData.write((byte) 170);
            outputStreamPlainData.write((byte) 170);
            outputStreamPlainData.write((byte) 170);
            outputStreamPlainData.write(data);

            byte[] encrypt_data = AESEncrypt(mSessionKey, mSessionIV,
                    outputStreamPlainData.toByteArray());
            // A local encryption failure is reported as `FAIL_LOCAL_CRYPTO_AES` and still returns
            // true, because the callback has already been told.
            if (encrypt_data == null) {
                //noinspection ConstantConditions
                if (callback != null) {
                    callback.onWriteFail(KeyClient.Reason.FAIL_LOCAL_CRYPTO_AES);
                }
                return true;
            }

            outputStreamHandle.write(encrypt_data);

            CmdManager.writeData(mKeyClient, page, outputStreamHandle.toByteArray(),
                    new CmdProcessor.CmdResultCallback() {
                        @Override
                        public void onSuccess(int code, byte[] outputData) {
                            // Cleared on every reply, before the status is read, so a write never
                            // reuses its session. The reply is not decrypted or checked for a
                            // preamble.
                            clearSession();

                            // A successful write ends with `onWriteDone` only after the handle is
                            // closed. A failed close passes its raw status code to `onWriteFail`,
                            // not a `KeyClient.Reason` value.
                            if (code == CmdResultCode.SUCCESS) {
                                // handle close
                                CmdManager.handleClose(mKeyClient,
                                        DataUtil.hexStringToBytes(mHandle),
                                        new CmdProcessor.CmdResultCallback() {
                                            @Override
                                            public void onSuccess(int code, byte[] outputData) {
                                                if (code == CmdResultCode.SUCCESS) {
                                                    LogUtils.d(TAG, "handleClose done");
                                                    //noinspection ConstantConditions
                                                    callback.onWriteDone();
                                                } else {
                                                    LogUtils.e(
                                                            TAG, "handleClose error, status = " + CmdResultCode
                                                                    .printResultCode(code));
                                                    //noinspection ConstantConditions
                                                    callback.onWriteFail(code);
                                                }
                                            }
                                        });
                            } else {
                                LogUtils.e(TAG, "writeData error, status = "
                                        + CmdResultCode.printResultCode(code));
                                //noinspection ConstantConditions
                                if (callback != null) {
                                    callback.onWriteFail(KeyClient.Reason.FAIL_GENERIC_SE_COMMAND);
                                }
                            }
                        }
                    });
        } catch (Exception e) {
            // A failure while building the payload is reported as `FAIL_GENERIC_ERROR`; the method
            // still returns true.
            LogUtils.e(TAG, "prepare data exception: " + e.toString());
            //noinspection ConstantConditions
            if (callback != null) {
                callback.onWriteFail(KeyClient.Reason.FAIL_GENERIC_ERROR);
            }
        }
        return true;
    }

    /**
     * Used when the element is already past mode "0000". It reads the stored host key first; a
     * read failure gives `FAIL_BIND_GET_HOST_KEY`. In reserve mode a matching key finishes at
     * once, and a different key means writing the new host key and then running
     * `genUserKeyPairReserve` with the credential. Outside reserve mode it always writes the host
     * key and then generates a new user key pair.
     */
    private void initSEFromNonInitState(final String hostPublicKey, final boolean reserveUserKey,
                                        final String serviceCredential,
                                        final SecurityKey.SecurityKeyInitCallback callback) {
        LogUtils.d(TAG, "initSEFromNonInitState");

        getSEHostPublicKey(new SecurityKey.SecurityKeyDataCallback() {
            @Override
            public void onDataReady(String strGetHostSEPublicKey) {
                if (reserveUserKey) {
                    // The key read back carries the 04 prefix; the bind data sends it without.
                    if (strGetHostSEPublicKey.equals(hostPublicKey)
                            || strGetHostSEPublicKey.equals("04" + hostPublicKey)) {
                        LogUtils.d(TAG, "Reserve user key, host key matched!!, init done");
                        //noinspection ConstantConditions
                        if (callback != null) {
                            callback.onInitDone();
                        }
                    } else {
                        // Rebinding to another host key in reserve mode needs the credential.
                        // Without it the init stops before anything is written to the element.
                        if (serviceCredential == null) {
                            LogUtils.e(TAG, "serviceCredential null");
                            //noinspection ConstantConditions
                            if (callback != null) {
                                callback.onInitFail(KeyClient.Reason.FAIL_BIND_NULL_SERVICE_CREDENTIAL);
                            }
                            return;
                        }

                        LogUtils.d(TAG, "Reserve user key, host key mis-matched!!");

                        // The new host key is written first and the user key pair is regenerated
                        // only on success. A failed write gives `FAIL_BIND_HOST_KEY_WRITE`, and a
                        // failed generation gives `FAIL_GEN_USER_KEY_RESERVE`.
                        setSEHostPublicKey(hostPublicKey, new SecurityKey.SecurityKeyWriteCallback() {

                            @Override
                            public void onWriteDone() {
                                genUserKeyPairReserve(serviceCredential,
                                        new SecurityKey.SecurityKeyDataCallback() {

                                            @Override
                                            public void onDataReady(String data) {
                                                LogUtils.d(TAG, "genUserKeyPairReserve done: public key = " + data);
                                                //noinspection ConstantConditions
                                                if (callback != null) {
                                                    callback.onInitDone();
                                                }
                                            }

                                            @Override
                                            public void onDataNotAvailable(int error, int status) {
                                                LogUtils.e(TAG, "genUserKeyPairReserve error");
                                                //noinspection ConstantConditions
                                                if (callback != null) {
                                                    callback.onInitFail(KeyClient.Reason.FAIL_GEN_USER_KEY_RESERVE);
                                                }
                                            }
                                        });
                            }

                            @Override
                            public void onWriteFail(int error) {
                                LogUtils.e(TAG, "setSEHostPublicKey error");
                                //noinspection ConstantConditions
                                if (callback != null) {
                                    callback.onInitFail(KeyClient.Reason.FAIL_BIND_HOST_KEY_WRITE);
                                }
                            }
                        });
                    }
                } else {
                    // Without reserve mode the host key is replaced unconditionally and a new user
                    // key pair follows, so any key pair already on the element is not kept.
                    setSEHostPublicKey(hostPublicKey, new SecurityKey.SecurityKeyWriteCallback() {

                        @Override
                        public void onWriteDone() {
                            // The generated public key is not used here; only success or failure
                            // reaches the init callback (`FAIL_BIND_GEN_USER_KEY` on failure).
                            genUserKeyPair(new SecurityKey.SecurityKeyDataCallback() {
                                @Override
                                public void onDataNotAvailable(int error, int status) {
                                    LogUtils.e(TAG, "error gen user key pair");
                                    //noinspection ConstantConditions
                                    if (callback != null) {
                                        callback.onInitFail(KeyClient.Reason.FAIL_BIND_GEN_USER_KEY);
                                    }
                                }

                                @Override
                                public void onDataReady(String publickKey) {
                                    //noinspection ConstantConditions
                                    if (callback != null) {
                                        callback.onInitDone();
                                    }
                                }
                            });
                        }

                        @Override
                        public void onWriteFail(int error) {
                            LogUtils.e(TAG, "error set host key");
                            //noinspection ConstantConditions
                            if (callback != null) {
                                callback.onInitFail(KeyClient.Reason.FAIL_BIND_HOST_KEY_WRITE);
                            }
                        }
                    });
                }
            }

            @Override
            public void onDataNotAvailable(int error, int status) {
                LogUtils.e(TAG, "error get host public key");
                //noinspection ConstantConditions
                if (callback != null) {
                    callback.onInitFail(KeyClient.Reason.FAIL_BIND_GET_HOST_KEY);
                }
            }
        });
    }

    /**
     * Last step of the fresh set-up chain. A null `userKeyPair` has the element generate one;
     * otherwise the given hex pair is sent with `setUserKeyPair`. Either way the element must then
     * report mode "0200", or the init fails with `FAIL_BIND_MODE_STATE_CHANGE`.
     */
    private void initSEUserKeyPair(final String userKeyPair,
                                   final SecurityKey.SecurityKeyInitCallback callback) {
        LogUtils.d(TAG, "initSEUserKeyPair");

        if (userKeyPair == null) {
            CmdManager.genUserKeyPair(mKeyClient, new CmdProcessor.CmdResultCallback() {
                @Override
                public void onSuccess(int code, byte[] outputData) {
                    if (code == CmdResultCode.SUCCESS) {
                        CmdManager.checkSEModeState(
                                mKeyClient, "0200", new SecurityKey.SEStateCheckCallback() {
                                    @Override
                                    public void Pass() {
                                        // The generated public key comes back as raw coordinates.
                                        // It is stored with the "04" prefix only after the mode
                                        // check passes, so a failed check leaves `mUserPublicKey`
                                        // unchanged.
                                        mUserPublicKey = "04" + DataUtil.bytesToHexString(outputData);
                                        LogUtils.d(TAG, "genUserKeyPair done: public key = " + mUserPublicKey);
                                        //noinspection ConstantConditions
                                        if (callback != null) {
                                            callback.onInitDone();
                                        }
                                    }

                                    @Override
                                    public void Fail(String state) {
                                        LogUtils.e(TAG, "genUserKeyPair, state = "
                                                + SEState.printState(state));
                                        //noinspection ConstantConditions
                                        if (callback != null) {
                                            callback.onInitFail(KeyClient.Reason.FAIL_BIND_MODE_STATE_CHANGE);
                                        }
                                    }
                                });
                    } else {
                        LogUtils.e(TAG, "genUserKeyPair error, status = "
                                + CmdResultCode.printResultCode(code));
                        //noinspection ConstantConditions
                        if (callback != null) {
                            callback.onInitFail(KeyClient.Reason.FAIL_BIND_GEN_USER_KEY);
                        }
                    }
                }
            });
        } else {
            CmdManager.setUserKeyPair(mKeyClient, DataUtil.hexStringToBytes(userKeyPair),
                    new CmdProcessor.CmdResultCallback() {
                        @Override
                        public void onSuccess(int code, byte[] outputData) {
                            if (code == CmdResultCode.SUCCESS) {
                                // An imported pair returns no public key here, so `mUserPublicKey`
                                // is cleared rather than left holding a previous value.
                                mUserPublicKey = null;
                                CmdManager.checkSEModeState(
                                        mKeyClient, "0200", new SecurityKey.SEStateCheckCallback() {
                                            @Override
                                            public void Pass() {
                                                //noinspection ConstantConditions
                                                if (callback != null) {
                                                    callback.onInitDone();
                                                }
                                            }

                                            @Override
                                            public void Fail(String state) {
                                                LogUtils.e(TAG, "genUserKeyPair, state = "
                                                        + SEState.printState(state));
                                                //noinspection ConstantConditions
                                                if (callback != null) {
                                                    callback.onInitFail(KeyClient.Reason.FAIL_BIND_MODE_STATE_CHANGE);
                                                }
                                            }
                                        });
                            } else {
                                LogUtils.e(TAG, "setUserKeyPair error, status = "
                                        + CmdResultCode.printResultCode(code));
                                //noinspection ConstantConditions
                                if (callback != null) {
                                    callback.onInitFail(KeyClient.Reason.FAIL_BIND_GEN_USER_KEY);
                                }
                            }
                        }
                    });
        }
    }

    /**
     * Writes the host public key and requires mode "0100" before moving on to the user key pair. A
     * write failure gives `FAIL_BIND_HOST_KEY_WRITE`, and a wrong state gives
     * `FAIL_BIND_MODE_STATE_CHANGE`.
     */
    private void initSEHostPublicKey(String hostPublicKey, final String userKeyPair,
                                     final SecurityKey.SecurityKeyInitCallback callback) {
        LogUtils.d(TAG, "initSEHostPublicKey");

        CmdManager.setHostPublicKey(mKeyClient,
                DataUtil.hexStringToBytes(hostPublicKey), new CmdProcessor.CmdResultCallback() {
                    @Override
                    public void onSuccess(int code, byte[] outputData) {
                        LogUtils.d(TAG, "setHostPublicKey status = "
                                + CmdResultCode.printResultCode(code));
                        if (code == CmdResultCode.SUCCESS) {
                            CmdManager.checkSEModeState(
                                    mKeyClient, "0100", new SecurityKey.SEStateCheckCallback() {
                                        @Override
                                        public void Pass() {
                                            initSEUserKeyPair(userKeyPair, callback);
                                        }

                                        @Override
                                        public void Fail(String state) {
                                            LogUtils.e(TAG, "setHostPublicKey, state = "
                                                    + SEState.printState(state));
                                            //noinspection ConstantConditions
                                            if (callback != null) {
                                                callback.onInitFail(KeyClient.Reason.FAIL_BIND_MODE_STATE_CHANGE);
                                            }
                                        }
                                    });
                        } else {
                            LogUtils.e(TAG, "setHostPublicKey fail");
                            //noinspection ConstantConditions
                            if (callback != null) {
                                callback.onInitFail(KeyClient.Reason.FAIL_BIND_HOST_KEY_WRITE);
                            }
                        }
                    }
                });
    }

    /**
     * First step of the fresh set-up chain, used only in mode "0000". The service key is optional:
     * `TextUtils.isEmpty` treats both null and "" as absent and goes straight to the host key
     * step. When a key is given, it must be stored before the host key, and a failure gives
     * `FAIL_BIND_SERVICE_KEY_SET`.
     */
    private void initSEFromInit(final String servicePublicKey, final String hostPublicKey,
                                final String userKeyPair,
                                final SecurityKey.SecurityKeyInitCallback callback) {
        LogUtils.d(TAG, "initSEFromInit()");

        if (!TextUtils.isEmpty(servicePublicKey)) {
            String finalServicePublicKey = servicePublicKey;
            // A 130-character key carries the leading "04". Dropping two characters leaves 128
            // hex, which is 64 bytes. Keys of any other length are sent unchanged.
            if (servicePublicKey.length() == 130) { // with 04
                LogUtils.w(TAG, "initSEFromInit: need remove prefix");
                finalServicePublicKey = servicePublicKey.substring(2);
                LogUtils.sw(TAG, "initSEFromInit: ori servicePublicKey = %s", servicePublicKey);
                LogUtils.sw(TAG, "initSEFromInit: final servicePublicKey = %s",
                        finalServicePublicKey);
            } else {
                LogUtils.d(TAG, "initSEFromInit: no need remove prefix");
                LogUtils.sd(TAG, "initSEFromInit: ori servicePublicKey = %s", servicePublicKey);
            }

            CmdManager.setServicePublicKey(mKeyClient,
                    DataUtil.hexStringToBytes(finalServicePublicKey),
                    new CmdProcessor.CmdResultCallback() {
                        @Override
                        public void onSuccess(int code, byte[] outputData) {
                            if (code == CmdResultCode.SUCCESS) {
                                // Only a successful service-key write continues the chain, so the
                                // host key and user key pair are never set on top of a failed
                                // service-key write.
                                initSEHostPublicKey(hostPublicKey, userKeyPair, callback);
                            } else {
                                LogUtils.e(TAG, "setServicePublicKey error, status = "
                                        + CmdResultCode.printResultCode(code));
                                //noinspection ConstantConditions
                                if (callback != null) {
                                    callback.onInitFail(KeyClient.Reason.FAIL_BIND_SERVICE_KEY_SET);
                                }
                            }
                        }
                    });
        } else {
            LogUtils.e(TAG, "initSEFromInit - null service key");
            // With no service key the chain starts at the host key, which is the path
            // `initWithHostKey` always takes.
            initSEHostPublicKey(hostPublicKey, userKeyPair, callback);
        }
    }
}
