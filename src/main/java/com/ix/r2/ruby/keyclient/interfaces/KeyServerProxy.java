/*
 * Describes a client that talks to a key server. It sets up a session (initSession, createSession
 * or restoreSession), attaches with a Bundle of addresses, then encrypts, decrypts or pairs. Data
 * travels in Bundles keyed by the INPUT_, OUTPUT_ and INIT_ strings. Each asynchronous call
 * reports through its own callback, and failures come back as the Error enum rather than raw ints.
 * getType tells callers which kind of client they hold.
 */
package com.ix.r2.ruby.keyclient.interfaces;

import android.content.Context;
import android.os.Bundle;

import com.ix.r2.ruby.keyclient.impl.AccountKeySecretTuple;

public interface KeyServerProxy {

    /**
     * Values returned by getType; TYPE_HYBRID's string is the other two joined with an underscore:
     * "keyserver" + "_" + "key".
     */
    String TYPE_KEY = "key";
    String TYPE_KEY_SERVER = "keyserver";
    String TYPE_HYBRID = "keyserver_key";
    String OUTPUT_OOBE_ACCOUNT_KEY_TUPLE = "OUTPUT_OOBE_ACCOUNT_KEY_TUPLE";

    String INIT_INPUT_HOST_KEY_PRIVATE = "INIT_INPUT_HOST_KEY_PRIVATE";
    String INIT_INPUT_HOST_KEY_PUBLIC = "INIT_INPUT_HOST_KEY_PUBLIC";

    /**
     * Bundle keys for attach's param: a key-server address and a BLE address.
     */
    String ATTACH_INPUT_KEY_SERVER_ADDRESS = "ATTACH_INPUT_KEY_SERVER_ADDRESS";
    String ATTACH_INPUT_BLE_ADDRESS = "ATTACH_INPUT_BLE_ADDRESS";

    String INPUT_EMAIL_ACCOUNT = "INPUT_EMAIL_ACCOUNT";
    String INPUT_ACCOUNT_KEY_TUPLE = "INPUT_ACCOUNT_KEY_TUPLE";
    String OUTPUT_DEC_ACCOUNT_KEY_PRIVATE = "OUTPUT_DEC_ACCOUNT_KEY_PRIVATE";
    String OUTPUT_DEC_ACCOUNT_KEY_PUBLIC = "OUTPUT_DEC_ACCOUNT_KEY_PUBLIC";
    String INIT_INPUT_SIGNATURE = "INIT_INPUT_SIGNATURE";
    String INIT_INPUT_TIMESTAMP = "INIT_INPUT_TIMESTAMP";
    String INIT_INPUT_EPHEMERAL_PUBLIC_KEY = "INIT_INPUT_EPHEMERAL_PUBLIC_KEY";
    String INIT_INPUT_EPHEMERAL_PRIVATE_KEY = "INIT_INPUT_EPHEMERAL_PRIVATE_KEY";
    String OUTPUT_RESTORE_SESSION_HOST_KEY_PRIVATE = "OUTPUT_RESTORE_SESSION_HOST_KEY_PRIVATE";
    String OUTPUT_RESTORE_SESSION_HOST_KEY_PUBLIC = "OUTPUT_RESTORE_SESSION_HOST_KEY_PUBLIC";
    String INPUT_ENC_ACCOUNT_KEY_TUPLE = "INPUT_ENC_ACCOUNT_KEY_TUPLE";
    String INPUT_SIGN_PLAIN_DATA = "INPUT_SIGN_PLAIN_DATA";
    String OUTPUT_OOBE_ACCOUNT_KEY_PUBLIC = "OUTPUT_OOBE_ACCOUNT_KEY_PUBLIC";

    int DEFAULT_CODE = 0;

    /**
     * Codes group by cause: negative values for missing or invalid inputs, then ranges per
     * operation (attach 102-108, create session 110-116, restore 120-124, encrypt 130-132, decrypt
     * 140-142, sign 150, pairing 160-161, host-key init 170). getError exposes the int; for
     * example, ATTACH_TIMEOUT.getError() returns 104.
     */
    enum Error {
        INVALID_PARAMETER(-1),

        NO_ACCOUNT_KEY(-2),
        NO_SECURITY_KEY(-3),
        NO_SERVICE_SIGNATURE(-4),
        NO_SERVICE_SIGNATURE_TIMESTAMP(-5),

        ATTACH_IS_GOING(102),
        ATTACH_FAIL(103),
        ATTACH_TIMEOUT(104),
        DETACHED(105),
        ATTACH_FAIL_AD_FORBIDDEN(106),
        ATTACH_FAIL_PEOPLE_NUMBER_LIMIT_EXCEEDED(107),
        ATTACH_FAIL_KEY_SERVER_NO_PERMISSION(108),

        CREATE_SESSION_SESSION_PROTECT_FAIL(110),
        CREATE_SESSION_API_FAIL(111),
        CREATE_SESSION_API_FAIL_UNABLE_TO_SAVE(112),
        CREATE_SESSION_API_FAIL_SIGNATURE_VALIDATION_ERROR(113),
        CREATE_SESSION_API_FAIL_SS_DECRYPT_ERROR(114),
        CREATE_SESSION_API_FAIL_GET_KEY_STORE(115),
        CREATE_SESSION_API_FAIL_AD_FORBIDDEN(116),

        RESTORE_SESSION_CREATE_EPHEMERAL_KEY_FAIL(120),
        RESTORE_SESSION_CREATE_OOBE_DATA_FAIL(121),
        RESTORE_SESSION_API_FAIL(122),
        RESTORE_SESSION_API_FAIL_SIGNATURE_VALIDATION_ERROR(123),
        RESTORE_SESSION_API_FAIL_GET_KEY_STORE(124),


        ENC_DERIVE_SHARED_SECRET_FAIL(130),
        ENC_FAIL(131),
        ENCRYPT_API_FAIL(132),

        DECRYPT_API_FAIL(140),
        DECRYPT_PARSE_FAIL(141),
        DECRYPT_DERIVE_SHARED_SECRET_FAIL(142),

        SIGN_FAIL(150),

        PAIRING(160),
        PAIRING_GET_USER_PUBLIC_KEY_FAIL(161),

        HOST_KEY_INIT_FAIL(170),
        ;

        /**
         * Set once in the constructor and not reassigned in this enum.
         */
        private int error;

        Error(int error) {
            this.error = error;
        }

        public int getError(){
            return error;
        }
    }


    interface SessionCreateCallback {
        void onSessionCreated();

        void onSessionCreateFail(Error error);
    }

    /**
     * Unlike creation, a successful restore hands back a Bundle holding the account-key tuple.
     */
    interface SessionRestoreCallback {
        void onSessionRestored(Bundle oobeAccountKeyTupleBundle);

        void onSessionRestoreFail(Error error);
    }

    interface EncryptCallback {
        void onEncryptDone(Bundle result);

        void onEncryptFail(Error error);
    }

    interface DetachCallback {
        void onDetached();
    }

    interface DecryptCallback {
        void onDecryptDone(Bundle result);

        void onDecryptFail(Error error);
    }

    /**
     * Of the attach events, only onAttachTimeout carries an Error value.
     */
    interface AttachCallback {
        void onAttaching();

        void onAttached();

        void onDetached();

        void onAttachTimeout(Error error);
    }

    /**
     * A pairing failure gives both an Error and a separate int code, so detail beyond the enum's
     * fixed set can be passed along.
     */
    interface PairingCallback {
        void onPairingDone(AccountKeySecretTuple accountKeySecretTuple);

        void onPairingFail(Error error, int code);
    }

    // get type of key client, ie. TYPE_KEY_SERVER, TYPE_KEY
    String getType();

    // init with key server address and keys
    void initSession(String identity, Bundle hostKeyInfo);

    // restore with key server address and keys
    void restoreSession(Bundle oobeAccountKeyParam, KeyServerProxy.SessionRestoreCallback cb);

    // attach key client to key server
    void attach(Context context, Bundle param, AttachCallback cb);

    // cancel attaching key client to key server
    void cancelAttach();

    //detach key client from key server
    void detach();

    //has been attached to server
    boolean isAttached();

    // sync up account key tuple
    void setupChannelProtection(Bundle oobeAccountKeyParam);

    // create key server session
    void createSession(Bundle oobeAccountKeyParam, SessionCreateCallback cb);

    void encrypt(Bundle oobeAccountKeyParam, EncryptCallback cb);

    void decrypt(Bundle oobeProtectAccountKeyParam, DecryptCallback cb);

    /**
     * Detach listeners are added and removed by reference, separately from the AttachCallback
     * given to attach.
     */
    void registerDetachCallback(DetachCallback dcb);

    void unRegisterDetachCallback(DetachCallback dcb);

    void pairing(KeyServerProxy.PairingCallback cb);

    boolean isLogin();

    /**
     * Each proxy exposes its own ECCryptoProvider; KeyClient also offers a cached one through
     * getCachedECCryptoProvider.
     */
    ECCryptoProvider getECCryptoProvider();

}
