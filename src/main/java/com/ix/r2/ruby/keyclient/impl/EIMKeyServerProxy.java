/*
 * Connects this device to a key server for one account and protects the key material it exchanges.
 * attach checks TCP reachability on a background thread, fetches the server's session public key,
 * then opens a socket.io connection; losing that connection detaches and notifies the registered
 * detach callbacks. ECDH between the server key and either a host private key or an ephemeral
 * private key yields two secrets, which AES-CTR uses to wrap and unwrap data as hex strings
 * prefixed by a random IV. Session creation, restore, encrypt and decrypt go through KeyServerApi
 * and turn the server's error text into Error codes, clearing state on failure. The account key
 * lives in the IxKeyManager singleton, and the secrets stay null until attach and the setup calls
 * have run.
 */
package com.ix.r2.ruby.keyclient.impl;

import android.content.Context;
import android.os.BaseBundle;
import android.os.Bundle;
import android.text.TextUtils;

import com.ix.r2.ruby.keyclient.cloud.Callback;
import com.ix.r2.ruby.keyclient.cloud.KeyServerApi;
import com.ix.r2.ruby.keyclient.cloud.model.DecryptedKeyServerData;
import com.ix.r2.ruby.keyclient.cloud.model.EncryptedKeyServerData;
import com.ix.r2.ruby.keyclient.cloud.model.KeyServerPublicKey;
import com.ix.r2.ruby.keyclient.cloud.model.Session;
import com.ix.r2.ruby.keyclient.cloud.model.SessionData;
import com.ix.r2.ruby.keyclient.interfaces.ECCryptoProvider;
import com.ix.r2.ruby.keyclient.interfaces.KeyServerProxy;
import com.ix.r2.ruby.keyclient.security.impl.NativeECCryptoProvider;
import com.ix.r2.ruby.keyclient.util.DataUtil;
import com.ix.r2.ruby.keyclient.util.LogUtils;
import com.ix.sdk.key.IxKeyManager;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import util.Logger2;

import io.socket.client.IO;

import org.json.JSONObject;
import org.spongycastle.jce.interfaces.ECPublicKey;

import io.socket.emitter.Emitter;

/**
 * Key-server proxy whose per-account state (attach and login flags, server session key, account
 * public key, both ECDH secrets) is cleared together by detach, while the socket is managed
 * separately by closeSocket.
 */
public class EIMKeyServerProxy extends BaseKeyServerProxy {
    private static final String TAG = "EIMKeyServerProxy";
    /**
     * Connect timeout in milliseconds that testConnectKeyServer passes to Socket.connect, so a
     * background attach can block its executor thread for up to 4 seconds on an unreachable host.
     */
    private static final int TEST_CONNECT_KEY_SERVER_TIMEOUT_MILL_SECONDS = 4000; //ms
    /**
     * Server error text compared with equals in attach and createSession; only this exact string
     * selects an AD-forbidden code, and other text falls to the generic failure.
     */
    private static final String FAIL_AD_FORBIDDEN = "AD Forbidden";

    /**
     * Exact server messages that createSession's onFailed maps to specific
     * CREATE_SESSION_API_FAIL_* codes; case or wording differences fall through to
     * CREATE_SESSION_API_FAIL.
     */
    private static final String CREATE_SESSION_FAIL_UNABLE_TO_SAVE = "Unable to save";
    private static final String CREATE_SESSION_FAIL_SIGNATURE_VALIDATION_ERROR = "Key validation error";
    private static final String CREATE_SESSION_FAIL_KEY_SS_DECRYPT_ERROR = "Shared-secret protected key validation error";
    private static final String CREATE_SESSION_FAIL_GET_KEY_STORE = "You forgot to save keys";

    /**
     * Exact server messages that restoreSession's onFailed maps to specific restore codes, with
     * the same exact-match rule as above.
     */
    private static final String RESTORE_SESSION_FAIL_SIGNATURE_VALIDATION_ERROR = "Key validation error";
    private static final String RESTORE_SESSION_FAIL_GET_KEY_STORE = "You forgot to save keys";

    private static final String ATTACH_FAIL_AD_FORBIDDEN = FAIL_AD_FORBIDDEN;


    /**
     * Single worker thread, so overlapping attach calls run their reachability checks and key
     * fetches one after another, off the caller's thread.
     */
    private ScheduledExecutorService mExecutorService = Executors.newScheduledThreadPool(1);
    /**
     * Created once in the constructor; attach points it at the key server URL, and every later API
     * call uses that URL.
     */
    private KeyServerApi keyServerApi;

    /**
     * Account public key of the prepared account key tuple
     */
    private String mAccountPublicKey;

    /**
     * Server session public key
     */
    private String sessionPublicKey;

    /**
     * ECDH secret
     */
    private byte[] channelSecret;

    /**
     * ECDH secret ephemeral
     */
    private byte[] ephemeralChannelSecret;

    /**
     * socket.io client opened after a successful attach; closeSocket is the only place that sets
     * it back to null.
     */
    private io.socket.client.Socket mSocket;

    /**
     * mIsAttached is set by onAttached and read by setupSocketConnection and releaseSocket;
     * mIsLogin is set when encrypt or decrypt succeeds; detach clears both.
     */
    private boolean mIsAttached, mIsLogin;

    public EIMKeyServerProxy(){
        keyServerApi = new KeyServerApi();
    }

    @Override
    public String getType() {
        // Fixed type string that names this proxy kind to callers.
        return "keyserver";
    }

    @Override
    public boolean isAttached() {
        return mIsAttached;
    }

    @Override
    public boolean isLogin() {
        return mIsLogin;
    }

    /**
     * Validates input synchronously, reports onAttaching, then queues the network work. Both
     * missing-input cases report through onAttachTimeout with INVALID_PARAMETER, even though no
     * timeout occurred.
     */
    @Override
    public void attach(final Context context,final Bundle data, final AttachCallback callback) {
        LogUtils.d(TAG, "attach");
        final String keyServerURL = data.getString("ATTACH_INPUT_KEY_SERVER_ADDRESS");
        if (keyServerURL == null) {
            LogUtils.e(TAG, "[attach], key server address null");
            if (callback != null) {
                callback.onAttachTimeout(Error.INVALID_PARAMETER);
            }
            return;
        }
        final String account = data.getString("INPUT_EMAIL_ACCOUNT");
        if (account != null) {
            // mAccount is set before any network step and is kept if the later steps fail, because
            // those failure paths do not call detach.
            mAccount = account;
        } else {
            LogUtils.e(TAG, "[attach], account null");
            if (callback != null) {
                callback.onAttachTimeout(Error.INVALID_PARAMETER);
            }
            return;
        }
        if (callback != null) {
            callback.onAttaching();
        }
        // The URL must be set before the task runs, because getSessionPublicKey inside it uses the
        // URL held by keyServerApi.
        keyServerApi.setKeyServerURL(keyServerURL);
        mExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                // The key request is made only if a plain TCP connect to the parsed host and port
                // succeeds within the timeout; otherwise the result is ATTACH_FAIL.
                if (testConnectKeyServer(keyServerURL)) {
                    keyServerApi.getSessionPublicKey(mAccount, new Callback.DefaultCallback<KeyServerPublicKey>() {
                        @Override
                        public void onSucceeded(KeyServerPublicKey serverPublicKey) {
                            LogUtils.d(TAG, "[attach], getSessionPublicKey ok: " + serverPublicKey.data.serverPublicKey);

                            // Stored before onAttached so that setupChannelProtection and
                            // setupEphemeralSecret, which return early while this is null, can run
                            // once the caller hears onAttached.
                            sessionPublicKey = serverPublicKey.data.serverPublicKey;
                            // Marks the proxy attached and opens the socket to the same URL before
                            // the caller is notified.
                            onAttached(keyServerURL);
                            if (callback != null) {
                                callback.onAttached();
                            }
                        }

                        @Override
                        public void onFailed(String errorMsg) {
                            LogUtils.e(TAG, "[attach], getSessionPublicKey fail: " + errorMsg);
                            // A null message and any unrecognised message both become ATTACH_FAIL;
                            // only the exact "AD Forbidden" text gives ATTACH_FAIL_AD_FORBIDDEN.
                            if (errorMsg == null) {
                                if (callback != null) {
                                    callback.onAttachTimeout(Error.ATTACH_FAIL);
                                }
                            } else if (FAIL_AD_FORBIDDEN.equals(errorMsg)) {
                                if (callback != null) {
                                    callback.onAttachTimeout(Error.ATTACH_FAIL_AD_FORBIDDEN);
                                }
                            } else {
                                if (callback != null) {
                                    callback.onAttachTimeout(Error.ATTACH_FAIL);
                                }
                            }
                        }
                    });
                } else {
                    if (callback != null) {
                        callback.onAttachTimeout(Error.ATTACH_FAIL);
                    }
                }
            }
        });
    }

    @Override
    public void cancelAttach() {
        // not implement
    }

    /**
     * Clears only fields; it neither closes the socket nor notifies detach callbacks, which
     * onDetach does around this call.
     */
    @Override
    public void detach() {
        LogUtils.d(TAG, "detach");
        mAccount = null;
        mIsAttached = false;
        mIsLogin = false;
        sessionPublicKey = null;
        mAccountPublicKey = null;
        channelSecret = null;
        ephemeralChannelSecret = null;
    }

    /**
     * Sends mAccountPublicKey, which prepareAccountKeyTuple sets during initSession; before that,
     * or after detach, the field is null.
     */
    @Override
    void createSession(String sas, String hostKey, String deviceId, String clientName, long expiry, final SessionCreateCallback callback) {
        LogUtils.d(TAG, "[createSession]");
        LogUtils.d(TAG, "[createSession] hostKeyPublicKey=" + hostKey);
        keyServerApi.createSession(sas, mAccountPublicKey, hostKey, deviceId, clientName, expiry, new Callback.DefaultCallback<Session>() {
            @Override
            public void onSucceeded(Session session) {
                if (callback != null) {
                    callback.onSessionCreated();
                }
            }

            @Override
            public void onFailed(String errorMsg) {
                LogUtils.e(TAG, "[createSession] failed: " + errorMsg);
                // State is cleared before the callback fires, so a caller reacting to the failure
                // already sees a detached proxy, and onOOBEFail may already have dropped the
                // account key.
                detach();
                onOOBEFail();
                // For example, "Unable to save" maps to CREATE_SESSION_API_FAIL_UNABLE_TO_SAVE,
                // while "unable to save" or a null message maps to CREATE_SESSION_API_FAIL.
                if (errorMsg == null) {
                    if (callback != null) {
                        callback.onSessionCreateFail(Error.CREATE_SESSION_API_FAIL);
                    }
                } else if (CREATE_SESSION_FAIL_UNABLE_TO_SAVE.equals(errorMsg)) {
                    if (callback != null) {
                        callback.onSessionCreateFail(Error.CREATE_SESSION_API_FAIL_UNABLE_TO_SAVE);
                    }
                } else if (CREATE_SESSION_FAIL_SIGNATURE_VALIDATION_ERROR.equals(errorMsg)) {
                    if (callback != null) {
                        callback.onSessionCreateFail(Error.CREATE_SESSION_API_FAIL_SIGNATURE_VALIDATION_ERROR);
                    }
                } else if (CREATE_SESSION_FAIL_KEY_SS_DECRYPT_ERROR.equals(errorMsg)) {
                    if (callback != null) {
                        callback.onSessionCreateFail(Error.CREATE_SESSION_API_FAIL_SS_DECRYPT_ERROR);
                    }
                } else if (CREATE_SESSION_FAIL_GET_KEY_STORE.equals(errorMsg)) {
                    if (callback != null) {
                        callback.onSessionCreateFail(Error.CREATE_SESSION_API_FAIL_GET_KEY_STORE);
                    }
                } else if (FAIL_AD_FORBIDDEN.equals(errorMsg)) {
                    if (callback != null) {
                        callback.onSessionCreateFail(Error.CREATE_SESSION_API_FAIL_AD_FORBIDDEN);
                    }
                } else {
                    if (callback != null) {
                        callback.onSessionCreateFail(Error.CREATE_SESSION_API_FAIL);
                    }
                }
            }
        });
    }

    /**
     * The server returns the host key pair wrapped with the ephemeral secret, so
     * setupEphemeralSecret must have run before the response arrives.
     */
    @Override
    void restoreSession(String sessionId, String sas, String deviceId, String name, final SessionRestoreCallback callback) {
        keyServerApi.restoreSession(sessionId, sas, deviceId, name, new Callback.DefaultCallback<SessionData>() {
            @Override
            public void onSucceeded(SessionData data) {
                LogUtils.d(TAG, "[restoreSession] success");
                // A reply that reports success but has no data or empty key fields is treated as a
                // failure and detaches the proxy.
                if (data == null || data.data == null ||
                        TextUtils.isEmpty(data.data.privateKey) ||
                        TextUtils.isEmpty(data.data.publicKey)) {

                    LogUtils.e(TAG, "[restoreSession] success, but privateKey and publicKey should not be empty");
                    detach();
                    if (callback != null) {
                        callback.onSessionRestoreFail(Error.RESTORE_SESSION_API_FAIL);
                    }
                } else {
                    // The private key is unwrapped to bytes, because its plaintext is hex, and the
                    // public key to text. If the ephemeral secret is missing, both come back null
                    // and are still put in the bundle.
                    byte[] hostKeyPrivateKey = revertEphemeralSessionProtectToByteArray(data.data.privateKey);
                    String publicKey = revertEphemeralSessionProtect(data.data.publicKey);
                    LogUtils.d(TAG, "[restoreSession] hostKey Public key=" + publicKey);
                    Bundle b = new Bundle();
                    b.putByteArray("OUTPUT_RESTORE_SESSION_HOST_KEY_PRIVATE", hostKeyPrivateKey);
                    b.putString("OUTPUT_RESTORE_SESSION_HOST_KEY_PUBLIC", publicKey);
                    if (callback != null) {
                        callback.onSessionRestored(b);
                    }
                }
            }

            @Override
            public void onFailed(String errorMsg) {
                LogUtils.e(TAG, "[restoreSession] failed: " + errorMsg);
                detach();
                if (errorMsg == null) {
                    if (callback != null) {
                        callback.onSessionRestoreFail(Error.RESTORE_SESSION_API_FAIL);
                    }
                } else if (RESTORE_SESSION_FAIL_SIGNATURE_VALIDATION_ERROR.equals(errorMsg)) {
                    if (callback != null) {
                        callback.onSessionRestoreFail(Error.RESTORE_SESSION_API_FAIL_SIGNATURE_VALIDATION_ERROR);
                    }
                } else if (RESTORE_SESSION_FAIL_GET_KEY_STORE.equals(errorMsg)) {
                    if (callback != null) {
                        callback.onSessionRestoreFail(Error.RESTORE_SESSION_API_FAIL_GET_KEY_STORE);
                    }
                } else {
                    if (callback != null) {
                        callback.onSessionRestoreFail(Error.RESTORE_SESSION_API_FAIL);
                    }
                }
            }
        });
    }

    /**
     * On success, marks login and returns the account public key prepared by initSession with the
     * server-encrypted tuple. On failure, detaches and may clear the account key via onOOBEFail.
     */
    @Override
    public void encrypt(String account, String plainText, final EncryptCallback callback) {
        keyServerApi.encrypt(account, plainText, new Callback.DefaultCallback<EncryptedKeyServerData>() {
            @Override
            public void onSucceeded(EncryptedKeyServerData result) {
                LogUtils.d(TAG, "[encrypt] output data =" + result.data.encrypted);
                mIsLogin = true;
                if (callback != null) {
                    Bundle bundle = new Bundle();
                    bundle.putString("OUTPUT_OOBE_ACCOUNT_KEY_PUBLIC", mAccountPublicKey);
                    bundle.putString("OUTPUT_OOBE_ACCOUNT_KEY_TUPLE", result.data.encrypted);
                    callback.onEncryptDone(bundle);
                }
            }

            @Override
            public void onFailed(String errorMsg) {
                LogUtils.e(TAG, "[encrypt] fail: " + errorMsg);
                detach();
                onOOBEFail();
                if (callback != null) {
                    callback.onEncryptFail(Error.ENCRYPT_API_FAIL);
                }
            }
        });
    }

    /**
     * The server's decrypted field is wrapped with channelSecret. Unwrapping gives the hex of the
     * plaintext, which is decoded to JSON holding the account key pair, and that pair becomes the
     * active account key.
     */
    @Override
    public void decrypt(String account, String encryptedData, final DecryptCallback callback) {
        LogUtils.d(TAG, "[decrypt]");

        keyServerApi.decrypt(account, encryptedData, new Callback.DefaultCallback<DecryptedKeyServerData>() {
            @Override
            public void onSucceeded(DecryptedKeyServerData result) {
                LogUtils.d(TAG, "[decrypt] onSucceeded");
                // All parsing sits inside this check, so with a null callback the result is
                // dropped and the account key in IxKeyManager is left unchanged.
                if (callback != null) {
                    Bundle b = new Bundle();
                    String revertData = revertSessionProtect(result.data.decrypted);
                    // Empty covers a missing channelSecret, a cipher exception (both return null)
                    // and an empty decrypted payload.
                    if (TextUtils.isEmpty(revertData)) {
                        LogUtils.e(TAG, "[decrypt] revertData is null");
                        callback.onDecryptFail(Error.DECRYPT_PARSE_FAIL);
                    } else {
                        // revertSessionProtect returns hex, so the bytes are restored and read as
                        // text in the platform default charset. For example, "7b7d" becomes the
                        // two bytes 0x7b 0x7d and then the text "{}".
                        byte[] revertDataBytes = DataUtil.hexStringToBytes(revertData);
                        String accountKeyTupleStart = new String(revertDataBytes);
                        JSONObject accountKeyTupleObject = null;
                        try {
                            accountKeyTupleObject = new JSONObject(accountKeyTupleStart);
                            String accountPublicKey = accountKeyTupleObject.getString("AccountKeyPublicKey");
                            LogUtils.d(TAG, "[decrypt] accountKeyPublicKey=" + accountPublicKey);
                            String accountKeyPrivate = accountKeyTupleObject.getString("AccountKeyPrivateKey");
                            // The JSON carries the private key as hex, while onDecryptDone takes
                            // raw bytes.
                            byte[] privateKey = DataUtil.hexStringToBytes(accountKeyPrivate);

                            // onDecryptDone installs the new key in IxKeyManager before it checks
                            // it, so a failed check still leaves that key in place.
                            boolean checkDecrypt = onDecryptDone(privateKey, accountPublicKey);
                            if (checkDecrypt) {
                                b.putString("OUTPUT_OOBE_ACCOUNT_KEY_PUBLIC", accountPublicKey);
                                mIsLogin = true;
                                callback.onDecryptDone(b);
                            } else {
                                LogUtils.e(TAG, "[decrypt] check provider fail");
                                callback.onDecryptFail(Error.DECRYPT_PARSE_FAIL);
                            }
                        } catch (Exception e) {
                            LogUtils.e(TAG, "[decrypt] accountKeyTupleObject parsing failed:" + e.toString());
                            if (callback != null) {
                                callback.onDecryptFail(Error.DECRYPT_PARSE_FAIL);
                            }
                        }
                    }
                }
            }

            @Override
            public void onFailed(String errorMsg) {
                LogUtils.e(TAG, "[decrypt] failed: " + errorMsg);
                // Unlike encrypt's failure path, this detaches without calling onOOBEFail, so the
                // current account key is kept.
                detach();
                if (callback != null) {
                    callback.onDecryptFail(Error.DECRYPT_API_FAIL);
                }
            }
        });
    }

    /**
     * The do/while(false) lets break skip the fallback. A backup bundle with all three fields sets
     * the account key from it. An invalid or absent backup keeps the existing key or creates a
     * default one. The tuple is then built and stored in the bundle.
     */
    @Override
    public void initSession(Bundle bundle) {
        do {
            // if has backup bundle, should init account key first
            BaseBundle backupBundle = IxKeyManager.getInstance().accountBundle;
            if (backupBundle != null) {
                LogUtils.w(TAG, "initSession: find backup bundle");
                // get account key info from backup bundle
                String backupAccount = backupBundle.getString("Account");
                String accountKeyPublicKey = backupBundle.getString("AccountKeyPublicKey");
                String accountKeyPrivateKey = backupBundle.getString("AccountKeyPrivateKey");
                if (TextUtils.isEmpty(backupAccount) ||
                        TextUtils.isEmpty(accountKeyPublicKey) ||
                        TextUtils.isEmpty(accountKeyPrivateKey)) {
                    LogUtils.e(TAG, "initSession: backup bundle invalid");
                } else {
                    // The backup holds the private key as hex, and the key constructor takes raw
                    // bytes.
                    byte[] privateKey = DataUtil.hexStringToBytes(accountKeyPrivateKey);
                    IxKeyManager.getInstance().accountKey = new DummyCryptoProvider(privateKey, accountKeyPublicKey);
                    LogUtils.e(TAG, "initSession: init AccountKey from Backup Bundle");
                    break;
                }
            }

            LogUtils.d(TAG, "initSession: not find backup bundle");
            // An existing account key is left in place, so calling this again without a backup
            // reuses the same key pair.
            if (IxKeyManager.getInstance().accountKey == null) {
                IxKeyManager.getInstance().accountKey = new DummyCryptoProvider();
            }
        } while (false);

        // Besides building the JSON, this sets mAccountPublicKey, which later feeds createSession
        // and encrypt's output. A null result leaves the bundle without INPUT_ACCOUNT_KEY_TUPLE.
        String accountKeyTuple = prepareAccountKeyTuple(bundle);
        if (accountKeyTuple != null) {
            bundle.putString("INPUT_ACCOUNT_KEY_TUPLE", accountKeyTuple);
        }
    }

    /**
     * Derives channelSecret by ECDH between the server session key from attach and the host
     * private key in the bundle. Every failure is only logged, so an earlier secret, or null,
     * stays in effect.
     */
    @Override
    public void setupChannelProtection(Bundle bundle) {
        if (sessionPublicKey == null) {
            LogUtils.e(TAG, "setupChannelProtection, sessionPublicKey null");
            return;
        }
        byte[] hostKeyPrivateKey = bundle.getByteArray("INIT_INPUT_HOST_KEY_PRIVATE");
        if (hostKeyPrivateKey == null) {
            LogUtils.e(TAG, "setupChannelProtection, hostKeyPrivateKey null");
            return;
        }
        try {
            ECPublicKey dHPubKey = DataUtil.generateECPublicKey(DataUtil.hexStringToBytes(sessionPublicKey));
            KeyAgreement agr = KeyAgreement.getInstance("ECDH", "SC");
            // The raw key bytes are turned into hex so they pass through the same
            // hexStringToSignPaddingBytes conversion that setupEphemeralSecret applies to its hex
            // key.
            agr.init(DataUtil.loadPrivateKey(DataUtil.hexStringToSignPaddingBytes(DataUtil.bytesToHexString(hostKeyPrivateKey))));
            agr.doPhase((dHPubKey), true);
            // The raw agreement output is used directly as the AES key by the protect and revert
            // methods, with no further derivation here.
            channelSecret = agr.generateSecret();
            LogUtils.d(TAG, "setupChannelProtection, channelSecret set");
        } catch (Exception e) {
            LogUtils.e(TAG, "setupChannelProtection, exception: " + e.toString());
        }
    }

    /**
     * Same ECDH as setupChannelProtection, but the private key arrives as hex text and the result
     * feeds only the ephemeral protect and revert methods.
     */
    @Override
    protected void setupEphemeralSecret(String ephemeralPrivateKey) {
        if (sessionPublicKey == null) {
            LogUtils.e(TAG, "computeEphemeralSecret, sessionPublicKey null");
            return;
        }
        try {
            ECPublicKey dHPubKey = DataUtil.generateECPublicKey(DataUtil.hexStringToBytes(sessionPublicKey));
            KeyAgreement agr = KeyAgreement.getInstance("ECDH", "SC");
            agr.init(DataUtil.loadPrivateKey(DataUtil.hexStringToSignPaddingBytes(ephemeralPrivateKey)));
            agr.doPhase((dHPubKey), true);
            ephemeralChannelSecret = agr.generateSecret();
            LogUtils.d(TAG, "computeEphemeralSecret, ephemeralSecret set");
        } catch (Exception e) {
            LogUtils.e(TAG, "computeEphemeralSecret, exception: " + e.toString());
        }
    }

    /**
     * Hex-encodes the bytes and encrypts that hex text. The output is 32 hex chars of IV followed
     * by the ciphertext hex. Because CTR adds no padding, 3 input bytes give 6 hex chars, 6 cipher
     * bytes, 12 hex chars, and 44 chars in total.
     */
    @Override
    String sessionProtect(byte[] data) {
        if (channelSecret == null) {
            LogUtils.e(TAG, "sessionProtect channel secret null");
            return null;
        }
        String hexString = DataUtil.bytesToHexString(data);
        try {
            Cipher c = Cipher.getInstance("AES/CTR/NoPadding");
            SecretKeySpec k = new SecretKeySpec(channelSecret, "AES");
            // A new random 16-byte IV is drawn on each call and sent in front of the ciphertext,
            // so the reverting side can read it from the first 32 hex chars.
            SecureRandom rd = new SecureRandom();
            byte[] ivBytes = new byte[16];
            rd.nextBytes(ivBytes);
            c.init(Cipher.ENCRYPT_MODE, k, new IvParameterSpec(ivBytes));
            byte[] sessionProtectData = c.doFinal(hexString.getBytes());
            StringBuilder hexResult = new StringBuilder();
            hexResult.append(DataUtil.bytesToHexString(ivBytes));
            hexResult.append(DataUtil.bytesToHexString(sessionProtectData));
            return hexResult.toString();
        } catch (Exception e) {
            LogUtils.e(TAG, "sessionProtect exception: " + e.toString());
            return null;
        }
    }

    /**
     * Same output format as the byte-array version, but it encrypts the string's default-charset
     * bytes directly, without hex-encoding first.
     */
    @Override
    String sessionProtect(String data) {
        if (channelSecret == null) {
            LogUtils.e(TAG, "sessionProtect channel secret null");
            return null;
        }
        try {
            Cipher c = Cipher.getInstance("AES/CTR/NoPadding");
            SecretKeySpec k = new SecretKeySpec(channelSecret, "AES");
            SecureRandom rd = new SecureRandom();
            byte[] ivBytes = new byte[16];
            rd.nextBytes(ivBytes);
            c.init(Cipher.ENCRYPT_MODE, k, new IvParameterSpec(ivBytes));
            byte[] sessionProtectData = c.doFinal(data.getBytes());
            StringBuilder hexResult = new StringBuilder();
            hexResult.append(DataUtil.bytesToHexString(ivBytes));
            hexResult.append(DataUtil.bytesToHexString(sessionProtectData));
            return hexResult.toString();
        } catch (Exception e) {
            LogUtils.e(TAG, "sessionProtect exception: " + e.toString());
            return null;
        }
    }

    /**
     * Same format as sessionProtect(String), keyed with the ephemeral secret instead of
     * channelSecret.
     */
    @Override
    public String ephemeralSessionProtect(String data) {
        if (ephemeralChannelSecret == null) {
            LogUtils.e(TAG, "ephemeralSessionProtect channel secret null");
            return null;
        }
        try {
            Cipher c = Cipher.getInstance("AES/CTR/NoPadding");
            SecretKeySpec k = new SecretKeySpec(ephemeralChannelSecret, "AES");
            SecureRandom rd = new SecureRandom();
            byte[] ivBytes = new byte[16];
            rd.nextBytes(ivBytes);
            c.init(Cipher.ENCRYPT_MODE, k, new IvParameterSpec(ivBytes));
            byte[] sessionProtectData = c.doFinal(data.getBytes());
            StringBuilder hexResult = new StringBuilder();
            hexResult.append(DataUtil.bytesToHexString(ivBytes));
            hexResult.append(DataUtil.bytesToHexString(sessionProtectData));
            return hexResult.toString();
        } catch (Exception e) {
            LogUtils.e(TAG, "ephemeralSessionProtect exception: " + e.toString());
            return null;
        }
    }

    /**
     * Splits off the 32-hex-char IV and decrypts the rest with channelSecret. It returns the
     * plaintext as hex, which decrypt then decodes. The substring calls sit outside the try, so
     * input shorter than 32 characters throws to the caller.
     */
    @Override
    String revertSessionProtect(String data) {
        if (channelSecret == null) {
            LogUtils.e(TAG, "revertSessionProtect channel secret null");
            return null;
        }
        String iv = data.substring(0, 32);
        String enc = data.substring(32);
        try {
            Cipher c = Cipher.getInstance("AES/CTR/NoPadding");
            SecretKeySpec k = new SecretKeySpec(channelSecret, "AES");
            c.init(Cipher.DECRYPT_MODE, k, new IvParameterSpec(DataUtil.hexStringToBytes(iv)));
            byte[] byteData = c.doFinal(DataUtil.hexStringToBytes(enc));
            return DataUtil.bytesToHexString(byteData);
        } catch (Exception e) {
            LogUtils.e(TAG, "revertSessionProtect exception: " + e.toString());
            return null;
        }
    }

    /**
     * Same split as revertSessionProtect, but it uses the ephemeral secret and returns the
     * plaintext as a default-charset string, as restoreSession needs for the host public key.
     */
    @Override
    public String revertEphemeralSessionProtect(String data) {
        if (ephemeralChannelSecret == null) {
            LogUtils.e(TAG, "revertEphemeralSessionProtect channel secret null");
            return null;
        }
        String iv = data.substring(0, 32);
        String enc = data.substring(32);
        try {
            Cipher c = Cipher.getInstance("AES/CTR/NoPadding");
            SecretKeySpec k = new SecretKeySpec(ephemeralChannelSecret, "AES");
            c.init(Cipher.DECRYPT_MODE, k, new IvParameterSpec(DataUtil.hexStringToBytes(iv)));
            byte[] byteData = c.doFinal(DataUtil.hexStringToBytes(enc));
            return new String(byteData);
        } catch (Exception e) {
            LogUtils.e(TAG, "revertEphemeralSessionProtect exception: " + e.toString());
            return null;
        }
    }

    /**
     * The plaintext is itself hex text, so it is decoded once more to raw bytes; restoreSession
     * uses this for the host private key.
     */
    @Override
    public byte[] revertEphemeralSessionProtectToByteArray(String data) {
        if (ephemeralChannelSecret == null) {
            LogUtils.e(TAG, "revertEphemeralSessionProtect channel secret null");
            return null;
        }
        String iv = data.substring(0, 32);
        String enc = data.substring(32);
        try {
            Cipher c = Cipher.getInstance("AES/CTR/NoPadding");
            SecretKeySpec k = new SecretKeySpec(ephemeralChannelSecret, "AES");
            c.init(Cipher.DECRYPT_MODE, k, new IvParameterSpec(DataUtil.hexStringToBytes(iv)));
            byte[] byteData = c.doFinal(DataUtil.hexStringToBytes(enc));
            return DataUtil.hexStringToBytes(new String(byteData));
        } catch (Exception e) {
            LogUtils.e(TAG, "revertEphemeralSessionProtect exception: " + e.toString());
            return null;
        }
    }

    @Override
    public void pairing(PairingCallback callback) {
        // not implement
    }

    /** The account key that the key server's decrypt restored, as for a key card. */
    @Override
    public ECCryptoProvider getECCryptoProvider() {
        // Null until initSession, a backup or decrypt installs an account key, or after onOOBEFail
        // has cleared it.
        if (IxKeyManager.getInstance().accountKey != null) {
            return IxKeyManager.getInstance().accountKey.getECCryptoProvider();
        }
        return null;
    }

    /**
     * Replaces the active account key and reports whether its native provider initialised. The
     * cast throws if the provider is some other type; decrypt catches that.
     */
    private boolean onDecryptDone(byte[] keyPrivateByte, String publicKeyString) {
        IxKeyManager.getInstance().accountKey = new DummyCryptoProvider(keyPrivateByte, publicKeyString);
        boolean ret = ((NativeECCryptoProvider) (IxKeyManager.getInstance().accountKey.getECCryptoProvider())).isInit();

        if (ret) {
            return true;
        } else {
            return false;
        }
    }

    private boolean testConnectKeyServer(String keyServerURL) {
        int port = 80;
        String addr = "";
        if (keyServerURL == null || keyServerURL.isEmpty()) {
            LogUtils.w(TAG, "testConnectKeyServer: keyServerURL should not be null or empty");
            return false;
        }
        String[] url = keyServerURL.split(":");

        if (url.length > 0) {
            if (url[0].toLowerCase().contains("https")) {
                port = 443;
            }
            addr = url[0];
        }
        if (url.length > 1) {
            // substring(2) drops the leading "//", and the split then keeps the host up to the
            // first '/'.
            addr = url[1].substring(2).split("/")[0];
        }
        if (url.length > 2) {
            // Only the segment after the last ':' is parsed, up to its first '/', so that part must
            // hold digits alone. It sits outside the try, so a NumberFormatException reaches the caller.
            port = Integer.parseInt(url[url.length - 1].split("/")[0]);
        }
        // create socket object
        try {
            // A plain TCP connect with no TLS or HTTP exchange, so success only shows that the
            // port accepted a connection within the timeout.
            Socket soc = new Socket();
            // start connection
            soc.connect(new InetSocketAddress(addr, port), TEST_CONNECT_KEY_SERVER_TIMEOUT_MILL_SECONDS);

            LogUtils.d(TAG, "testConnectKeyServer: result is success");
            soc.close();
            LogUtils.d(TAG, "testConnectKeyServer: soc is closed = " + soc.isClosed());
            return true;
        } catch (Exception e) {
            LogUtils.e(TAG, "testConnectKeyServer: exception:" + e.toString());
        }
        LogUtils.e(TAG, "testConnectKeyServer: result is fail");
        return false;
    }

    /**
     * A backup bundle takes priority and uses its own Account field rather than mAccount.
     * Otherwise the pair comes from the current account key's provider. Both paths set
     * mAccountPublicKey, and both return null on invalid input.
     */
    private String prepareAccountKeyTuple(Bundle bundle) {
        LogUtils.d(TAG, "prepareAccountKeyTuple()");
        // if has backup bundle, should use the bundle info directly
        BaseBundle backupBundle = IxKeyManager.getInstance().accountBundle;
        if (backupBundle != null) {
            LogUtils.w(TAG, "prepareAccountKeyTuple: find backup bundle");
            // get account key info from backup bundle
            String backupAccount = backupBundle.getString("Account");
            String accountKeyPublicKey = backupBundle.getString("AccountKeyPublicKey");
            String accountKeyPrivateKey = backupBundle.getString("AccountKeyPrivateKey");
            if (TextUtils.isEmpty(backupAccount) ||
                    TextUtils.isEmpty(accountKeyPublicKey) ||
                    TextUtils.isEmpty(accountKeyPrivateKey)) {
                LogUtils.e(TAG, "prepareAccountKeyTuple: backup bundle invalid");
                return null;
            }
            JSONObject accountKey = new JSONObject();
            try {
                mAccountPublicKey = accountKeyPublicKey;
                accountKey.put("Account", backupAccount);
                accountKey.put("AccountKeyPublicKey", accountKeyPublicKey);
                accountKey.put("AccountKeyPrivateKey", accountKeyPrivateKey);
            } catch (Exception e) {
                LogUtils.e(TAG, "prepareAccountKeyTuple: backup bundle, exception: " + e.toString());
                return null;
            }
            return accountKey.toString();
        }

        ECCryptoProvider ec;
        // initSession installs an account key before calling this, so a null here means the key
        // was cleared or this was reached by another path.
        DummyCryptoProvider tmpAccountKey = IxKeyManager.getInstance().accountKey;
        if (tmpAccountKey == null) {
            LogUtils.e(TAG, "prepareAccountKeyTuple: curAccountKey key null");
            return null;
        }
        if (bundle == null) {
            LogUtils.e(TAG, "prepareAccountKeyTuple: bundle null");
            return null;
        }


        ec = tmpAccountKey.getECCryptoProvider();
        if (ec == null) {
            Logger2.e(TAG, "prepareAccountKeyTuple: ECCryptoProvider is null");
            return null;
        }

        String accountPublicKey = ec.getPublicKey();
        // The private key string is available only through the native provider type, hence the
        // cast.
        String accountPrivateKey = ((NativeECCryptoProvider) ec).getPrivateString();
        JSONObject accountKey = new JSONObject();
        try {
            mAccountPublicKey = accountPublicKey;
            accountKey.put("Account", mAccount);
            accountKey.put("AccountKeyPublicKey", accountPublicKey);
            accountKey.put("AccountKeyPrivateKey", accountPrivateKey);
        } catch (Exception e) {
            LogUtils.e(TAG, "prepareAccountKeyTuple: exception: " + e.toString());
            return null;
        }

        return accountKey.toString();
    }

    /**
     * The flag must be set first, because setupSocketConnection aborts when the proxy is not
     * attached.
     */
    private void onAttached(String addr) {
        mIsAttached = true;
        setupSocketConnection(addr);
    }

    /**
     * Drops the account key only when IxKeyManager reports that the active key proxy is not logged
     * in, so a failed setup does not remove a key a logged-in proxy depends on.
     */
    private void onOOBEFail() {
        if (!IxKeyManager.getInstance().isActiveKeyProxyLogin()) {
            IxKeyManager.getInstance().accountKey = null;
        }
    }

    /**
     * Clears state, then notifies each registered callback. The loop runs over a copy, so
     * callbacks that add or remove registrations while being notified do not disturb it.
     */
    private void onDetach() {
        LogUtils.w(TAG, "onDetach()");
        detach();
        // notify disconnect to all registrants
        LogUtils.d(TAG, "notify onDetached: " + mDetachCallbacks.size());
        ArrayList<DetachCallback> tmpList = new ArrayList<DetachCallback>();
        tmpList.addAll(mDetachCallbacks);
        for (DetachCallback callback : tmpList) {
            LogUtils.d(TAG, "notify onDetached - " + callback.toString());
            callback.onDetached();
        }
    }

    /**
     * Each call builds a fresh websocket-only connection with a 10-second timeout and reconnection
     * turned off. A disconnect, connect error or timeout therefore goes straight to releaseSocket,
     * which detaches.
     */
    private void setupSocketConnection(String addr) {
        if (!mIsAttached) {
            LogUtils.d(TAG, "setupSocketConnection abort due to not attached any more");
            return;
        }

        final String[] transportProtocol = new String[]{"websocket"};
        IO.Options options = new IO.Options();
        options.forceNew = true;
        options.timeout = 10000L;
        options.transports = transportProtocol;
        options.reconnection = false;

        // Any previous socket is closed first so that only one connection is live and its
        // listeners are removed.
        closeSocket();
        try {
            mSocket = IO.socket(addr, options);
        } catch (Exception e) {
            LogUtils.e(TAG, "setupSocketConnection exception: " + e.toString());
            // If the client cannot be created, for example from an address it cannot parse, the
            // proxy detaches and notifies callbacks at once.
            onDetach();
            return;
        }

        if (mSocket != null) {
            // A successful connect is only logged; the attached state was already set before the
            // socket opened.
            mSocket.on("connect", new Emitter.Listener() {
                @Override
                public void call(Object... data) {
                    LogUtils.d(TAG, "setupSocketConnection EVENT_CONNECT");
                }
            }).on("disconnect", new Emitter.Listener() {
                @Override
                public void call(Object... data) {
                    LogUtils.e(TAG, "setupSocketConnection EVENT_DISCONNECT");
                    releaseSocket();
                }
            }).on("connect_error", new Emitter.Listener() {
                @Override
                public void call(Object... data) {
                    LogUtils.e(TAG, "setupSocketConnection EVENT_CONNECT_ERROR");
                    releaseSocket();
                }
            }).on("connect_timeout", new Emitter.Listener() {
                @Override
                public void call(Object... data) {
                    LogUtils.e(TAG, "setupSocketConnection: EVENT_CONNECT_TIMEOUT");
                    releaseSocket();
                }
            });
            mSocket.connect();
        }
    }

    /**
     * off() runs before disconnect so this socket's own disconnect listener does not fire
     * releaseSocket and detach during a deliberate close. Nothing happens when no socket exists.
     */
    private void closeSocket() {
        LogUtils.d(TAG, "closeSocket()");
        if (mSocket != null) {
            mSocket.off();
            mSocket.disconnect();
            mSocket.close();
            mSocket = null;
        }
    }

    /**
     * onDetach runs only while still attached. detach clears the flag, so repeated socket events
     * after one detach close the socket without notifying callbacks again.
     */
    private void releaseSocket() {
        LogUtils.d(TAG, "releaseSocket()");
        closeSocket();
        if (mIsAttached) {
            onDetach();
        }
    }
}
