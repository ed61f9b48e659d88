/*
 * Implements the Bundle-based KeyServerProxy calls by reading named entries from the input Bundle,
 * checking each one, session-protecting the sensitive ones, and then passing the results to
 * package-private abstract overloads that a subclass supplies. A failed check logs, reports one
 * Error code to the callback when the callback is non-null, and returns before the abstract
 * overload runs, so the subclass only sees complete input. Session protection is also left to
 * abstract methods, and restoreSession must set up the ephemeral secret before it uses the
 * ephemeral protect. initSession records the account before passing the remaining arguments to the
 * subclass.
 */
package com.ix.r2.ruby.keyclient.impl;

import android.os.Bundle;

import com.ix.r2.ruby.keyclient.interfaces.KeyServerProxy;
import com.ix.r2.ruby.keyclient.util.LogUtils;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Base class for keyServerProxy.
 * Validates bundle input and session-protects it before handing it to the
 * concrete implementation.
 */
public abstract class BaseKeyServerProxy implements KeyServerProxy {
    private static final String TAG = "KeyServerProxy";

    /**
     * Holds each registered callback at most once. This class only adds and removes entries, and
     * subclasses can reach the protected list.
     */
    protected ArrayList<DetachCallback> mDetachCallbacks = new ArrayList<DetachCallback>();

    /**
     * Set by initSession(String, Bundle) just before the subclass hook runs, so the hook can read
     * it.
     */
    protected String mAccount;

    /**
     * Receives the account, host public key, protected host private key, protected signature and
     * non-zero timestamp, after createSession(Bundle, ...) has checked all of them.
     */
    abstract void createSession(
            String account,
            String keyPublic,
            String keyPrivate,
            String signature,
            long timestamp,
            SessionCreateCallback callback);
    abstract void encrypt(
            String account,
            String accountKeyTuple,
            EncryptCallback callback);
    abstract void decrypt(
            String account,
            String encAccountKeyTuple,
            DecryptCallback callback);

    abstract void restoreSession(
            String account,
            String keyPublic,
            String signature,
            String timestamp,
            SessionRestoreCallback callback);

    abstract void initSession(Bundle initArgs);

    /**
     * Must run before ephemeralSessionProtect in restoreSession, which protects the signature with
     * the secret set up here.
     */
    protected abstract void setupEphemeralSecret(String privateKeyEphemeral);

    /**
     * Callers here treat a null return from either sessionProtect overload as failure and stop
     * with an error on the callback.
     */
    abstract String sessionProtect(String input);

    abstract String sessionProtect(byte[] input);

    abstract String revertSessionProtect(String input);

    abstract String ephemeralSessionProtect(String input);

    abstract String revertEphemeralSessionProtect(String input);

    abstract byte[] revertEphemeralSessionProtectToByteArray(String input);

    @Override
    public void initSession(String account, Bundle initArgs) {
        mAccount = account;
        initSession(initArgs);
    }

    @Override
    public void registerDetachCallback(DetachCallback callback) {
        // A null callback or one already in the list is ignored, so registering twice doesn't add
        // a second entry.
        if (callback != null && !mDetachCallbacks.contains(callback)) {
            LogUtils.d(TAG, "registerDetachCallback: " + callback);
            mDetachCallbacks.add(callback);
        }
    }

    @Override
    public void unRegisterDetachCallback(DetachCallback callback) {
        // Removing a callback that was never registered leaves the list unchanged.
        if (callback != null) {
            LogUtils.d(TAG, "unRegisterDetachCallback: " + callback);
            mDetachCallbacks.remove(callback);
        }
    }

    @Override
    public void createSession(Bundle input, SessionCreateCallback callback) {
        // The checks run in a fixed order and stop at the first failure, so the caller gets the
        // error for the earliest missing or invalid entry only.
        String account = input.getString("INPUT_EMAIL_ACCOUNT");
        if (account == null) {
            LogUtils.e(TAG, "createSession, invalid email");
            if (callback != null) {
                callback.onSessionCreateFail(Error.INVALID_PARAMETER);
            }
            return;
        }

        String hostPublicKey = input.getString("INIT_INPUT_HOST_KEY_PUBLIC");
        if (hostPublicKey == null) {
            LogUtils.e(TAG, "createSession, invalid host public key");
            if (callback != null) {
                callback.onSessionCreateFail(Error.INVALID_PARAMETER);
            }
            return;
        }

        byte[] hostPrivateKey = input.getByteArray("INIT_INPUT_HOST_KEY_PRIVATE");
        if (hostPrivateKey == null) {
            LogUtils.e(TAG, "createSession, invalid host private key");
            if (callback != null) {
                callback.onSessionCreateFail(Error.INVALID_PARAMETER);
            }
            return;
        }

        // A 33-byte key carries a leading byte; keep the trailing 32 bytes
        if (hostPrivateKey.length == 33){
            LogUtils.e(TAG, "createSession, key length=" + hostPrivateKey.length);
            hostPrivateKey = Arrays.copyOfRange(hostPrivateKey, 1, 33);
        }

        // Only 32 bytes pass. A 33-byte key is trimmed to 32 above and passes, while 31 or 34
        // bytes fail with HOST_KEY_INIT_FAIL.
        if (hostPrivateKey.length != 32) {
            LogUtils.e(TAG, "createSession fail due to invalid private key length: " + hostPrivateKey.length);
            if (callback != null) {
                callback.onSessionCreateFail(Error.HOST_KEY_INIT_FAIL);
            }
            return;
        }
        // The byte[] overload protects the raw key bytes, while the signature below goes through
        // the String overload.
        String hostPrivateKeyProtected = sessionProtect(hostPrivateKey);
        if (hostPrivateKeyProtected == null) {
            LogUtils.e(TAG, "createSession fail due to session protect of host key");
            if (callback != null) {
                callback.onSessionCreateFail(Error.CREATE_SESSION_SESSION_PROTECT_FAIL);
            }
            return;
        }

        String serviceSignatureSessionProtected = null;
        String serviceSignature = input.getString("INIT_INPUT_SIGNATURE");
        if (serviceSignature == null) {
            LogUtils.e(TAG, "createSession, invalid signature");
            if (callback != null) {
                callback.onSessionCreateFail(Error.NO_SERVICE_SIGNATURE);
            }
            return;
        } else {
            serviceSignatureSessionProtected = sessionProtect(serviceSignature);
            if (serviceSignatureSessionProtected == null) {
                LogUtils.e(TAG, "createSession fail due to session protect of signature");
                if (callback != null) {
                    callback.onSessionCreateFail(Error.CREATE_SESSION_SESSION_PROTECT_FAIL);
                }
                return;
            }
        }

        // Bundle.getLong returns 0 when the key is absent, so a missing timestamp and an explicit
        // 0 are both rejected.
        long timestamp = input.getLong("INIT_INPUT_TIMESTAMP");
        if (timestamp == 0) {
            LogUtils.e(TAG, "createSession, invalid timestamp");
            if (callback != null) {
                callback.onSessionCreateFail(Error.NO_SERVICE_SIGNATURE_TIMESTAMP);
            }
            return;
        }
        // Only the private key and signature are protected. The account, public key and timestamp
        // go to the subclass as read.
        createSession(account, hostPublicKey, hostPrivateKeyProtected, serviceSignatureSessionProtected, timestamp, callback);
    }

    @Override
    public void restoreSession(Bundle input, SessionRestoreCallback callback) {
        String email = input.getString("INPUT_EMAIL_ACCOUNT");
        if (email == null) {
            LogUtils.e(TAG, "restoreSession, invalid email");
            if (callback != null) {
                callback.onSessionRestoreFail(Error.INVALID_PARAMETER);
            }
            return;
        }

        String keyPublic = input.getString("INIT_INPUT_EPHEMERAL_PUBLIC_KEY");
        if (keyPublic == null) {
            LogUtils.e(TAG, "restoreSession, invalid ephemeral public key");
            if (callback != null) {
                callback.onSessionRestoreFail(Error.INVALID_PARAMETER);
            }
            return;
        }

        String signature = input.getString("INIT_INPUT_SIGNATURE");
        if (signature == null) {
            LogUtils.e(TAG, "restoreSession, invalid signature");
            if (callback != null) {
                callback.onSessionRestoreFail(Error.INVALID_PARAMETER);
            }
            return;
        }

        String keyPrivate = input.getString("INIT_INPUT_EPHEMERAL_PRIVATE_KEY");
        if (keyPrivate == null) {
            LogUtils.e(TAG, "restoreSession, invalid ephemeral private key");
            if (callback != null) {
                callback.onSessionRestoreFail(Error.INVALID_PARAMETER);
            }
            return;
        }

        // The ephemeral secret must be in place before ephemeralSessionProtect below, which uses
        // it to protect the signature.
        setupEphemeralSecret(keyPrivate);

        String serviceSignatureSessionProtected = ephemeralSessionProtect(signature);
        if (serviceSignatureSessionProtected == null) {
            LogUtils.e(TAG, "restoreSession fail due to session protect of signature");
            if (callback != null) {
                callback.onSessionRestoreFail(Error.CREATE_SESSION_SESSION_PROTECT_FAIL);
            }
            return;
        }

        // Here the timestamp is read as a String, unlike createSession, which reads a long, so
        // null is the missing case.
        String timestamp = input.getString("INIT_INPUT_TIMESTAMP");
        if (timestamp == null) {
            LogUtils.e(TAG, "restoreSession, invalid timestamp");
            if (callback != null) {
                callback.onSessionRestoreFail(Error.INVALID_PARAMETER);
            }
            return;
        }
        // The ephemeral private key is not forwarded. It reaches the subclass only through
        // setupEphemeralSecret.
        restoreSession(email, keyPublic, serviceSignatureSessionProtected, timestamp, callback);
    }

    @Override
    public void encrypt(Bundle input, EncryptCallback callback) {
        String account = input.getString("INPUT_EMAIL_ACCOUNT");
        if (account == null) {
            LogUtils.e(TAG, "encrypt, invalid email");
            if (callback != null) {
                callback.onEncryptFail(Error.INVALID_PARAMETER);
            }
            return;
        }

        String accountKeyTuple = input.getString("INPUT_ACCOUNT_KEY_TUPLE");
        // Logs only whether the tuple is present, never its value.
        LogUtils.d(TAG, "encrypt, accountKeyTuple=" + (accountKeyTuple == null ? "null" : "<redacted>"));
        if (accountKeyTuple == null) {
            LogUtils.e(TAG, "encrypt, invalid account key tuple");
            if (callback != null) {
                callback.onEncryptFail(Error.INVALID_PARAMETER);
            }
            return;
        }

        String accountKeyTupleProtected = sessionProtect(accountKeyTuple);
        if (accountKeyTupleProtected == null) {
            LogUtils.e(TAG, "encrypt fail due to session protect of account key tuple");
            if (callback != null) {
                // A protect failure here is reported as INVALID_PARAMETER, not as the
                // protect-specific code that createSession uses.
                callback.onEncryptFail(Error.INVALID_PARAMETER);
            }
            return;
        }
        encrypt(account, accountKeyTupleProtected, callback);
    }

    @Override
    public void decrypt(Bundle input, DecryptCallback callback) {
        LogUtils.d(TAG, "decrypt()");
        String account = input.getString("INPUT_EMAIL_ACCOUNT");
        if (account == null) {
            LogUtils.e(TAG, "[decrypt] invalid email");
            if (callback != null) {
                callback.onDecryptFail(Error.INVALID_PARAMETER);
            }
            return;
        }

        String encAccountKeyTuple = input.getString("INPUT_ENC_ACCOUNT_KEY_TUPLE");
        if (encAccountKeyTuple == null) {
            LogUtils.e(TAG, "[decrypt] invalid account key tuple");
            if (callback != null) {
                callback.onDecryptFail(Error.INVALID_PARAMETER);
            }
            return;
        }
        // The encrypted tuple goes to the subclass as received, with no session protect step.
        decrypt(account, encAccountKeyTuple, callback);
    }
}
