/*
 * Describes a client for a key device reached over Bluetooth LE: discover devices, connect, bind
 * the key to this host, and log in. Each long-running step reports through its own callback
 * interface. It extends KeyServerProxy, so one object answers both the key-server operations and
 * these device operations. Failures arrive as KeyClient.Reason ints, and the last error, SE
 * command and SE error can be read back afterwards through the getLast methods.
 */
package com.ix.r2.ruby.keyclient.interfaces;

import android.content.Context;
import android.os.Bundle;

import com.ix.ebadgesdk.ValleTroBleManager;
import com.ix.r2.ruby.keyclient.impl.AccountKeySecretTuple;

public interface KeyClient extends KeyServerProxy {

    /**
     * startDiscovery takes a listener directly, while registerDiscoveryCallback sets one without
     * starting; unregisterDiscoveryCallback takes no argument, unlike the connect callback, which
     * is removed by reference.
     */
    interface DiscoveryCallback
    {
        void onDiscovered(KeyDevice key);
        void onDiscoverStart();
        void onDiscoverFinished();
    }

    interface ConnectCallback
    {
        void onConnected();
        void onDisconnected();
        /**
         * reason carries a KeyClient.Reason int.
         */
        void onConnectFail(int reason);
    }

    interface ResetBindCallback
    {
        void onResetBindSuccess();
    }

    /**
     * Codes are grouped by range: 0-3 general, 10-16 connection and transport, 20-34 binding,
     * 40-57 login, 61-62 local crypto; SUCCESS is the only zero value. Callers compare these as
     * plain ints, so a new code must not reuse an existing value and should sit inside its group's
     * range.
     */
    interface Reason
    {
        int SUCCESS = 0;
        int FAIL_INVALID_ARGUMENT = 1;
        int FAIL_GENERIC_SE_COMMAND = 2;
        int FAIL_GENERIC_ERROR = 3;
        int FAIL_BIND = 20;
        int FAIL_BIND_DISCONNECT = 21;
        int FAIL_BIND_BOND_TIMEOUT = 22;
        int FAIL_BIND_INCORRECT_OTP = 23;
        int FAIL_BIND_INCORRECT_STATE = 24;
        int FAIL_BIND_INCORRECT_DATA = 25;
        int FAIL_BIND_GET_MODE_STATE = 26;
        int FAIL_BIND_LOCAL_HOST_KEY_GET = 27;
        int FAIL_BIND_GET_HOST_KEY = 28;
        int FAIL_BIND_SERVICE_KEY_SET = 29;
        int FAIL_BIND_HOST_KEY_WRITE = 30;
        int FAIL_BIND_GEN_USER_KEY = 31;
        int FAIL_GEN_USER_KEY_RESERVE = 32;
        int FAIL_BIND_NULL_SERVICE_CREDENTIAL = 33;
        int FAIL_BIND_MODE_STATE_CHANGE= 34;

        int FAIL_BLE_CONNECTION = 10;
        int FAIL_SERVICE_DISCOVER = 11;
        int FAIL_READ_CHARACTERISTICS = 12;
        int FAIL_WRITE_CHARACTERISTICS = 13;
        int FAIL_DISCONNECT = 14;
        int FAIL_CANCEL_CONNECT = 15;
        int FAIL_VALLETRO = 16;

        int FAIL_LOGIN = 40;
        int FAIL_LOGIN_DISCONNECT = 41;
        int FAIL_LOGIN_INCORRECT_STATE = 42;
        int FAIL_LOGIN_INCORRECT_DATA = 43;
        int FAIL_LOGIN_GET_USER_PUBLIC_KEY = 44;
        int FAIL_LOGIN_GET_SE_PUBLIC_KEY = 45;
        int FAIL_LOGIN_GET_HOST_PUBLIC_KEY = 46;
        int FAIL_LOGIN_ESTABLISH_SESSION = 47;
        int FAIL_LOGIN_ESTABLISH_SESSION_NOT_SUPPORT = 48;
        int FAIL_NO_HOST_KEY_PROVIDER = 49;
        int FAIL_LOGIN_DERIVE_SHARED_SECRET = 50;
        int FAIL_LOGIN_ENCRYPT_ECDH_ACCOUNT_KEY = 51;
        int FAIL_LOGIN_ENCRYPT_ACCOUNT_KEY = 52;
        int FAIL_HOST_PUBLIC_KEY_MISMATCHED = 53;
        int FAIL_LOGIN_MODE_STATE_CHANGE = 54;
        int FAIL_LOGIN_PREAMBLE_CHECK_ERROR = 55;
        int FAIL_LOGIN_MACTAG_CHECK_ERROR = 56;
        int FAIL_LOGIN_AUTHENTIC_R2_KEY_CHECK = 57;

        int FAIL_LOCAL_CRYPTO_AES = 61;
        int FAIL_LOCAL_CRYPTO_DERIVE_FULL_SHARED_SECRET = 62;

    }

    /**
     * Bundle keys for bind data; the note after each key names the device variant that uses it.
     */
    String BIND_DATA_USER_KEY = "BIND_DATA_USER_KEY";                       //ValleTro Other
    String BIND_DATA_USER_KEY_RESERVED = "BIND_DATA_USER_KEY_RESERVED";     //ValleTro Other
    String BIND_DATA_PLAIN_USER_KEY_PAIR = "BIND_DATA_PLAIN_USER_KEY_PAIR"; //ValleTro Other  - R2,
    String BIND_DATA_ENCRYPTED_USER_KEY_PAIR = "BIND_DATA_ENCRYPTED_USER_KEY_PAIR";    // R2
    String BIND_DATA_HOST_KEY = "BIND_DATA_HOST_KEY";                       //String ValleTro
    String BIND_DATA_SERVICE_KEY = "BIND_DATA_SERVICE_KEY";                 //String ValleTro
    String BIND_DATA_SE_KEY = "BIND_DATA_SE_KEY";                           //ValleTro Other
    String BIND_DATA_SE_STATE = "BIND_DATA_SE_STATE";                       //String ValleTro

    /**
     * Bundle keys for the loginInfo passed to secureLogin; the IX account key has both a
     * single-value key and a tuple key.
     */
    String LOGIN_DATA_CHECK_R2_AUTH = "LOGIN_DATA_CHECK_R2_AUTH";
    String LOGIN_DATA_CHECK_R2_AUTH_DATA = "LOGIN_DATA_CHECK_R2_AUTH_DATA";
    String LOGIN_DATA_HOST_KEY = "LOGIN_DATA_HOST_KEY";
    String LOGIN_DATA_IX_ACCOUNT_KEY = "LOGIN_DATA_IX_ACCOUNT_KEY";
    String LOGIN_DATA_IX_ACCOUNT_KEY_TUPLE = "LOGIN_DATA_IX_ACCOUNT_KEY_TUPLE";
    String LOGIN_DATA_SE_PUBLIC_KEY = "LOGIN_DATA_SE_PUBLIC_KEY";

    /**
     * Binding is split across two calls with separate callbacks: requestBindInfo delivers a
     * Bundle, and secureBind yields the host key as a String on success. Both report failure as a
     * Reason int through onBindFail.
     */
    interface RequestBindInfoCallback {
        void onRequestSuccess(Bundle info);
        void onBindFail(int reason);
    }

    interface SecureBindCallback {
        void onBindSuccess(String hostKey);
        void onBindFail(int reason);
    }

    interface SecureLoginCallback {
        /**
         * The new-setup path hands back an AccountKeySecretTuple, while a plain success carries no
         * data.
         */
        void onNewSetup(AccountKeySecretTuple tuple);
        void onLoginSuccess();
        void onLoginFail(int reason);
    }


    /**
     * connect accepts either this wrapper or its String key; getDeviceObject returns Object, so
     * callers must cast it to the type the implementation stores.
     */
    interface KeyDevice {
        String getKey();
        Object getDeviceObject();
        String getName();
    }

    boolean resetBind(ResetBindCallback cb);

    void requestBindInfo(KeyClient.RequestBindInfoCallback cb);

    void secureBind(Bundle bindInputData, KeyClient.SecureBindCallback cb);

    void registerDiscoveryCallback(DiscoveryCallback cb);
    boolean startDiscovery(DiscoveryCallback cb);
    boolean stopDiscovery();
    void unregisterDiscoveryCallback();

    void registerConnectCallback(ConnectCallback cb);
    void unregisterConnectCallback(ConnectCallback cb);
    /**
     * Two overloads: one locates the device by its String key, and the other takes a discovered
     * KeyDevice.
     */
    boolean connect(Context context, String key, ConnectCallback cb);
    boolean connect(Context context, KeyDevice key, ConnectCallback cb);
    /**
     * Stopping is reported through OnSwitchKeyCallback, whose own note warns against calling
     * connect from inside it.
     */
    void stopConnect(OnSwitchKeyCallback cb);
    boolean disconnect();
    boolean isConnected();

    boolean secureLogin(Bundle loginInfo, SecureLoginCallback cb);
    /**
     * Redeclared from KeyServerProxy; the annotation only marks the override.
     */
    @Override
    boolean isLogin();

    /**
     * Polling accessors for the most recent failure, SE command and SE error, useful when a
     * callback delivered only a Reason.
     */
    int getLastError();
    int getLastSECmd();
    int getLastSEError();

    SecurityKey getSecurityKey();

    ValleTroBleManager getValleTroManager();
    /**
     * The host-key provider is set and read through the pair of methods below.
     */
    ECCryptoProvider getCachedECCryptoProvider();

    // Update crypto provider for generating host key
    void setHostKeyCryptoProvider(KeyClientHostKeyCryptoProvider provider);

    // Get cached crypto provider
    KeyClientHostKeyCryptoProvider getHostKeyCryptoProvider();


}
