/*
 * Runs asynchronous key-server workflows over a KeyServerProxy and passes each step on to caller
 * callbacks. There is a queued attach-and-decrypt launch, an attach-and-decrypt that hands back a
 * task for ECDSA signing of plan data, and first-time and repeat OOBE setup. Each flow attaches
 * the proxy first and sets up channel protection before it decrypts or encrypts. Launch requests
 * share a static queue whose head is the running task, and requests for the same proxy join that
 * task's callback list instead of attaching again. The OOBE flows keep no state of their own;
 * their results come back only through the callbacks.
 */
package com.ix.r2.ruby.keyclient;

import android.content.Context;
import android.os.Bundle;

import com.ix.r2.ruby.keyclient.impl.EIMKeyServerProxy;
import com.ix.r2.ruby.keyclient.interfaces.ECCryptoProvider;
import com.ix.r2.ruby.keyclient.interfaces.KeyClientHostKeyCryptoProvider;
import com.ix.r2.ruby.keyclient.interfaces.KeyServerProxy;
import com.ix.r2.ruby.keyclient.interfaces.SecurityKey;
import com.ix.r2.ruby.keyclient.interfaces.TrioKeyKeyServerProxy;
import com.ix.r2.ruby.keyclient.security.impl.NativeECCryptoProvider;
import com.ix.r2.ruby.keyclient.security.impl.SimpleECCryptoCallback;
import com.ix.r2.ruby.keyclient.util.DataUtil;
import com.ix.r2.ruby.keyclient.util.LogUtils;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedList;

public class KeyServerProxyHelper {
    static final String TAG = "KeyServerProxyHelper";
    public static final String TEST_KEYSERVER_URL = "http://192.168.1.33:3000";


    /**
     * Shared proxy returned by getKeyServerProxy(false), so every caller asking for a non-client
     * key gets this one instance.
     */
    private static EIMKeyServerProxy keyServerProxyInstance = new EIMKeyServerProxy();
    /**
     * Launch tasks, where the peeked head is the task in progress. It is popped when its decrypt
     * finishes or fails, its attach times out or the proxy detaches; an empty queue lets the next
     * launchEntry start a fresh attach.
     */
    private static LinkedList<LaunchTask> launchQueue = new LinkedList<>();
    /**
     * Sign tasks; performAttachAndSign pushes each new task to the head, so the peek in
     * launchAndSign returns that task.
     */
    private static LinkedList<LaunchAndSignTask> launchAndSignQueue = new LinkedList<>();

    /**
     * Receives progress and outcome of performKeyServerOOBE and performKeyServerReOOBE.
     * onKeyServerOOBEFail gets error.getError() as the response for proxy errors, and 0 for a
     * detach or a missing host-key provider.
     */
    public interface KeyServerOOBECallback {
        void onAttaching();

        void onAttached();

        void onKeyServerOOBEDone(Bundle bundle);

        void onKeyServerOOBEFail(KeyServerProxy.Error error, int response);
    }

    /**
     * Runs the task at the head of launchQueue. If the proxy is already attached it goes straight
     * to decrypt; otherwise it attaches, sets up channel protection and then decrypts. The task
     * leaves the queue on any end state but stays while only onAttaching has fired, so launchEntry
     * can keep adding callbacks.
     */
    private static void launch(Context context) {
        LaunchTask launchTask = launchQueue.peek();
        if (launchTask == null) {
            LogUtils.e(TAG, "launch peek null");
            return;
        }

        KeyServerProxy proxy = launchTask.proxy;
        Bundle bundle = launchTask.bundle;
        int launchIndex = launchTask.launchIndex;

        // The array has room for two callbacks; toArray hands back a larger one when more have
        // joined. It is refilled before each event, so a callback appended through launchEntry
        // while the task runs is reached too.
        KeyServerLaunchCallback[] callbacks = new KeyServerLaunchCallback[2];
        launchTask.launchCallbacks.toArray(callbacks);

        // An attached proxy needs no attach or channel setup, so the bundle goes straight to
        // decrypt.
        if (proxy.isAttached()) {
            LogUtils.e(TAG, "launch, already attached");
            proxy.decrypt(bundle, new KeyServerProxy.DecryptCallback() {
                @Override
                public void onDecryptDone(Bundle bundle) {
                    LogUtils.d(TAG, "launch [decrypt] done");

                    // Popping before the callbacks run means a callback that calls launchEntry
                    // again finds an empty queue and starts a fresh task, rather than joining this
                    // finished one.
                    launchQueue.pop();
                    if (callbacks != null) {
                        for (KeyServerLaunchCallback callback : launchTask.launchCallbacks.toArray(callbacks))
                            if (callback != null)
                                callback.onLaunchDone(bundle);
                    }
                }

                @Override
                public void onDecryptFail(KeyServerProxy.Error error) {
                    LogUtils.e(TAG, "launch [decrypt] error: " + error);

                    launchQueue.pop();
                    // A failed decrypt detaches the proxy, so the next launch takes the full
                    // attach path instead of the already-attached shortcut.
                    proxy.detach();

                    if (callbacks != null) {
                        for (KeyServerLaunchCallback callback : launchTask.launchCallbacks.toArray(callbacks))
                            if (callback != null)
                                callback.onLaunchFail(launchIndex, error, error.getError());
                    }
                }
            });

            return;
        }

        proxy.attach(context, bundle, new KeyServerProxy.AttachCallback() {
            @Override
            public void onAttachTimeout(KeyServerProxy.Error error) {
                LogUtils.e(TAG, "launch [onAttachTimeout]: " + error);

                // An attach timeout pops the task without calling detach.
                launchQueue.pop();
                if (callbacks != null) {
                    for (KeyServerLaunchCallback callback : launchTask.launchCallbacks.toArray(callbacks))
                        if (callback != null)
                            callback.onLaunchFail(launchIndex, error, error.getError());
                }
            }

            @Override
            public void onAttached() {
                LogUtils.d(TAG, "launch [attach] done");
                if (callbacks != null) {
                    for (KeyServerLaunchCallback callback : launchTask.launchCallbacks.toArray(callbacks))
                        if (callback != null)
                            callback.onAttached();
                }

                // Channel protection is set up on the same bundle before decrypt, in the same
                // order the other flows use.
                proxy.setupChannelProtection(bundle);

                proxy.decrypt(bundle, new KeyServerProxy.DecryptCallback() {
                    @Override
                    public void onDecryptDone(Bundle bundle) {
                        launchQueue.pop();
                        LogUtils.d(TAG, "launch [decrypt] done");

                        if (callbacks != null) {
                            for (KeyServerLaunchCallback callback : launchTask.launchCallbacks.toArray(callbacks))
                                if (callback != null)
                                    callback.onLaunchDone(bundle);
                        }
                    }

                    @Override
                    public void onDecryptFail(KeyServerProxy.Error error) {
                        LogUtils.e(TAG, "launch [decrypt] error: " + error);
                        launchQueue.pop();
                        proxy.detach();

                        if (callbacks != null) {
                            for (KeyServerLaunchCallback callback : launchTask.launchCallbacks.toArray(callbacks))
                                if (callback != null)
                                    callback.onLaunchFail(launchIndex, error, error.getError());
                        }
                    }
                });
            }

            @Override
            public void onAttaching() {
                // No pop here: the attach is still running, so the task must stay at the head for
                // later callers to join it.
                LogUtils.d(TAG, "launch [onAttaching]");

                if (callbacks != null) {
                    for (KeyServerLaunchCallback callback : launchTask.launchCallbacks.toArray(callbacks))
                        if (callback != null)
                            callback.onAttaching();
                }
            }

            @Override
            public void onDetached() {
                LogUtils.e(TAG, "launch [onDetached]");

                // A detach ends the task, and callbacks get onDetached rather than onLaunchFail.
                launchQueue.pop();
                if (callbacks != null) {
                    for (KeyServerLaunchCallback callback : launchTask.launchCallbacks.toArray(callbacks))
                        if (callback != null)
                            callback.onDetached();
                }
            }
        });
    }

    /**
     * Like launch, but for the head of launchAndSignQueue: it always takes the attach path and
     * reports index 0 on failure. Callbacks are read from the array filled once at the start, so
     * callbacks appended later are not reached. On decrypt success each callback receives the task
     * itself, through which it can sign or reject.
     */
    private static void launchAndSign(Context context) {
        LaunchAndSignTask launchTask = launchAndSignQueue.peek();
        if (launchTask == null) {
            LogUtils.e(TAG, "launchAndSign peek null");
            return;
        }

        KeyServerProxy proxy = launchTask.proxy;
        Bundle bundle = launchTask.bundle;

        // Filled once here. With the single callback from the constructor, toArray sets slot 1 to
        // null, and the null checks below skip it.
        KeyServerKeyDiscoverAndLaunchCallback[] callbacks = new KeyServerKeyDiscoverAndLaunchCallback[2];
        launchTask.launchCallbacks.toArray(callbacks);

        proxy.attach(context, bundle, new KeyServerProxy.AttachCallback() {
            @Override
            public void onAttachTimeout(KeyServerProxy.Error error) {
                LogUtils.e(TAG, "launchAndSign [onAttachTimeout]: " + error);

                // As in launch, an attach timeout reports failure without detaching.
                if (callbacks != null) {
                    for (KeyServerKeyDiscoverAndLaunchCallback callback : callbacks)
                        if (callback != null)
                            callback.onLaunchFail(0, error, error.getError());
                }
            }

            @Override
            public void onAttached() {
                LogUtils.d(TAG, "launchAndSign [attach] done");

                if (callbacks != null) {
                    for (KeyServerKeyDiscoverAndLaunchCallback callback : callbacks)
                        if (callback != null)
                            callback.onAttached();
                }

                proxy.setupChannelProtection(bundle);
                proxy.decrypt(bundle, new KeyServerProxy.DecryptCallback() {
                    @Override
                    public void onDecryptDone(Bundle bundle) {
                        LogUtils.d(TAG, "launchAndSign [decrypt] done");

                        // Every callback receives the same task object, and any of them may sign
                        // or reject through it.
                        if (callbacks != null) {
                            for (KeyServerKeyDiscoverAndLaunchCallback callback : callbacks)
                                if (callback != null)
                                    callback.onLaunchDone(launchTask);
                        }
                    }

                    @Override
                    public void onDecryptFail(KeyServerProxy.Error error) {
                        LogUtils.e(TAG, "launchAndSign [decrypt] error: " + error);
                        // Detaching on a decrypt failure matches launch, so a later attach starts
                        // from a detached proxy.
                        proxy.detach();

                        if (callbacks != null) {
                            for (KeyServerKeyDiscoverAndLaunchCallback callback : callbacks)
                                if (callback != null)
                                    callback.onLaunchFail(0, error, error.getError());
                        }
                    }
                });
            }

            @Override
            public void onAttaching() {
                LogUtils.d(TAG, "launchAndSign [onAttaching]");

                if (callbacks != null) {
                    for (KeyServerKeyDiscoverAndLaunchCallback callback : callbacks)
                        if (callback != null)
                            callback.onAttaching();
                }
            }

            @Override
            public void onDetached() {
                LogUtils.e(TAG, "launchAndSign [onDetached]");

                if (callbacks != null) {
                    for (KeyServerKeyDiscoverAndLaunchCallback callback : callbacks)
                        if (callback != null)
                            callback.onDetached();
                }
            }
        });
    }

    /**
     * Returns the key-client instance from KeyClientManager for client keys, and otherwise the
     * shared static EIMKeyServerProxy.
     */
    public static KeyServerProxy getKeyServerProxy(boolean isClientKey) {
        if (isClientKey)
            return KeyClientManager.getKeyClientInstance();

        return keyServerProxyInstance;
    }

    /**
     * Fetches the key-client instance registered under TYPE_SPARE_KEY_CLIENT.
     */
    public static KeyServerProxy getSpareKeyKeyServerProxy() {
        return KeyClientManager.getKeyClientInstance(KeyClientManager.TYPE_SPARE_KEY_CLIENT);
    }

    /**
     * One queued launch: the proxy and bundle to attach and decrypt with, the index reported back
     * in onLaunchFail, and every callback that asked for this launch. The list starts with the
     * creator's callback and grows as launchEntry joins later requests for the same proxy.
     */
    static class LaunchTask {
        KeyServerProxy proxy;
        Bundle bundle;
        int launchIndex;
        ArrayList<KeyServerLaunchCallback> launchCallbacks = new ArrayList<>();

        public LaunchTask(int launchIndex, KeyServerProxy proxy, Bundle bundle, KeyServerLaunchCallback launchCallback) {
            this.launchIndex = launchIndex;
            this.proxy = proxy;
            this.bundle = bundle;
            launchCallbacks.add(launchCallback);
        }

        public void appendLauchCallback(KeyServerLaunchCallback launchCallback) {
            launchCallbacks.add(launchCallback);
        }
    }

    /**
     * Events from a queued launch; onLaunchFail carries the task's launchIndex, the proxy error
     * and error.getError().
     */
    public interface KeyServerLaunchCallback {
        void onAttaching();

        void onAttached();

        void onLaunchDone(Bundle bundle);

        void onLaunchFail(int index, KeyServerProxy.Error error, int attachError);

        void onDetached();
    }

    /**
     * Starts a launch when none is queued; otherwise it joins the running task if that task uses
     * the same proxy instance, compared by reference. A request for another proxy while a task
     * runs is not queued and its callback is not stored, and the method returns true in every
     * case. Example: proxy A, then A again, share one attach and both callbacks get onLaunchDone,
     * while a call with proxy B in between gets no events from this class.
     */
    public static boolean launchEntry(int launchIndex, Context context, KeyServerProxy proxy, Bundle bundle, KeyServerLaunchCallback callback) {
        LaunchTask launchTask = launchQueue.peek();
        if (launchTask == null) {
            launchTask = new LaunchTask(launchIndex, proxy, bundle, callback);

            // The queue is empty here, so push makes this task the head that launch peeks.
            launchQueue.push(launchTask);

            launch(context);
        } else {
            if (launchTask.proxy == proxy) {
                launchTask.appendLauchCallback(callback);
            }
        }

        return true;
    }

    /**
     * Attach-and-decrypt request handed to callbacks in onLaunchDone. The receiver either signs
     * plan data through performUserKeySign or calls reject to detach the proxy.
     */
    public static class LaunchAndSignTask {
        KeyServerProxy proxy;
        Bundle bundle;
        ArrayList<KeyServerKeyDiscoverAndLaunchCallback> launchCallbacks = new ArrayList<>();

        public LaunchAndSignTask(KeyServerProxy proxy, Bundle bundle, KeyServerKeyDiscoverAndLaunchCallback launchCallback) {
            this.proxy = proxy;
            this.bundle = bundle;
            launchCallbacks.add(launchCallback);
        }

        public void appendLauchCallback(KeyServerKeyDiscoverAndLaunchCallback launchCallback) {
            launchCallbacks.add(launchCallback);
        }

        /**
         * Signs planData with the ECDSA signer behind the proxy's ECCryptoProvider and returns the
         * user public key plus the hex DER signature. The bundle carries both the raw plan bytes
         * and their SHA-256 digest, and the proxy must be a TrioKeyKeyServerProxy for the
         * public-key lookup. Every failure path reports SIGN_FAIL with reason 0, and a null
         * signResult means results are dropped.
         */
        public void performUserKeySign(String planData, KeyServerUserKeySignResult signResult) {
            LogUtils.d(TAG, "performUserKeySign()");
            Bundle bundle = new Bundle();
            // The digest below uses the same getBytes conversion, so the raw data and its digest
            // describe the same bytes.
            bundle.putByteArray("DATA_SIGN_PLAN_DATA", planData.getBytes());

            try {
                //Data as digest for Signer
                MessageDigest md = MessageDigest.getInstance("SHA-256");
                md.update(planData.getBytes());
                byte[] digest = md.digest();
                bundle.putByteArray("DATA_SIGN_DIGEST_DATA", digest);

            } catch (Exception e) {
                // If the digest cannot be built, the sign request is never sent.
                LogUtils.e(TAG, "performUserKeySign, exception: " + e.toString());
                if (signResult != null)
                    signResult.onSignFail(KeyServerProxy.Error.SIGN_FAIL, 0);

                return;
            }

            proxy.getECCryptoProvider().processCryptoData("TAG_ECDSA_SE_SIGN",
                    bundle,
                    new SimpleECCryptoCallback() {
                        @Override
                        public void onECDSASignatureReady(int response, byte[] signature) {
                            // Any response other than STATUS_OK is reported as SIGN_FAIL with
                            // reason 0.
                            if (response == ECCryptoProvider.STATUS_OK) {
                                // The provider's raw signature is re-encoded as DER, and a null
                                // result counts as a sign failure.
                                byte[] derSignature = DataUtil.convertToDER(signature);
                                if (derSignature == null) {
                                    LogUtils.e(TAG, "launchAndSign convertToDER failed");

                                    if (signResult != null)
                                        signResult.onSignFail(KeyServerProxy.Error.SIGN_FAIL, 0);

                                    return;
                                }

                                // Hex text of the DER bytes is what onSigned delivers.
                                String derSignatureStr = DataUtil.bytesToHexString(derSignature);
                                LogUtils.d(TAG, "performUserKeySign [onSigned] =" + derSignatureStr);

                                // The cast needs the proxy to implement TrioKeyKeyServerProxy; the
                                // public key is fetched only after a successful signature.
                                TrioKeyKeyServerProxy trioKeyKeyServerProxy = (TrioKeyKeyServerProxy) proxy;

                                trioKeyKeyServerProxy.getUserPublicKey(new SecurityKey.SecurityKeyDataCallback() {
                                    @Override
                                    public void onDataNotAvailable(int error, int sw) {
                                        // The error and sw values are not passed on; the result
                                        // gets SIGN_FAIL with reason 0.
                                        LogUtils.e(TAG, "launchAndSign [onSignFail]");

                                        if (signResult != null)
                                            signResult.onSignFail(KeyServerProxy.Error.SIGN_FAIL, 0);

                                    }

                                    @Override
                                    public void onDataReady(String userPublicKey) {
                                        if (signResult != null)
                                            signResult.onSigned(userPublicKey, derSignatureStr);

                                    }
                                });
                            } else {
                                LogUtils.e(TAG, "launchAndSign [onSignFail]");

                                if (signResult != null)
                                    signResult.onSignFail(KeyServerProxy.Error.SIGN_FAIL, 0);

                            }
                        }
                    });
        }

        /**
         * Declines the launched task by detaching its proxy; no callback is invoked here.
         */
        public void reject() {
            LogUtils.d(TAG, "reject()");
            proxy.detach();
        }
    }

    /**
     * Events from performAttachAndSign. onLaunchDone hands over the task so the receiver can sign
     * or reject, and launchAndSign reports index 0 on both of its failure paths.
     */
    public interface KeyServerKeyDiscoverAndLaunchCallback {
        void onDetached();

        void onAttaching();

        void onAttached();

        void onDiscoverFinished();

        void onNoPairedKey();

        void onLaunchDone(LaunchAndSignTask signTask);

        void onLaunchFail(int index, KeyServerProxy.Error error, int attachError);
    }

    /**
     * Outcome of performUserKeySign: the user public key with the hex DER signature, or SIGN_FAIL
     * with reason 0.
     */
    public interface KeyServerUserKeySignResult {
        void onSigned(String userPublicKey, String derSignature);

        void onSignFail(KeyServerProxy.Error error, int reason);
    }

    /**
     * Unlike launchEntry, it makes no check for a task already running. push puts the new task at
     * the head, so the peek in launchAndSign returns this task and each call starts its own
     * attach.
     */
    public static void performAttachAndSign(Context context, KeyServerProxy proxy, String planData, Bundle bundle, KeyServerKeyDiscoverAndLaunchCallback launchAndSignCallback) {

        LaunchAndSignTask launchAndSignTask = new LaunchAndSignTask(proxy, bundle, launchAndSignCallback);
        launchAndSignQueue.push(launchAndSignTask);

        launchAndSign(context);
    }


    /**
     * First-time setup: attach, initSession with the account, channel protection, createSession,
     * then encrypt the bundle. The caller's bundle is reused at every step, and
     * onKeyServerOOBEDone receives the bundle returned by encrypt. Each failure ends the flow with
     * onKeyServerOOBEFail, and nothing further runs.
     */
    public static void performKeyServerOOBE(Context context,
                                            KeyServerProxy proxy,
                                            final String account,
                                            final Bundle bundle,
                                            final String accountKeyTuple,
                                            final KeyServerOOBECallback callback) {
        LogUtils.d(TAG, "performKeyServerOOBE");

        proxy.attach(context, bundle, new KeyServerProxy.AttachCallback() {
            @Override
            public void onAttachTimeout(KeyServerProxy.Error error) {
                LogUtils.e(TAG, "performKeyServerOOBE onAttachTimeout: " + error);
                if (callback != null)
                    callback.onKeyServerOOBEFail(error, error.getError());
            }

            @Override
            public void onAttached() {
                LogUtils.d(TAG, "performKeyServerOOBE [attach] done");
                if (callback != null)
                    callback.onAttached();

                // initSession and channel protection both run on the same bundle before
                // createSession.
                proxy.initSession(account, bundle);
                proxy.setupChannelProtection(bundle);

                proxy.createSession(bundle, new KeyServerProxy.SessionCreateCallback() {
                    @Override
                    public void onSessionCreateFail(KeyServerProxy.Error error) {
                        LogUtils.e(TAG, "performKeyServerOOBE [createSession] error: " + error);
                        if (callback != null)
                            callback.onKeyServerOOBEFail(error, error.getError());
                    }

                    @Override
                    public void onSessionCreated() {
                        LogUtils.d(TAG, "performKeyServerOOBE [createSession] done");

                        // The tuple goes in just before encrypt, so encrypt sees it under
                        // INPUT_ACCOUNT_KEY_TUPLE; a null tuple leaves the bundle as it is.
                        if (accountKeyTuple != null)
                            bundle.putString("INPUT_ACCOUNT_KEY_TUPLE", accountKeyTuple);

                        proxy.encrypt(bundle, new KeyServerProxy.EncryptCallback() {
                            @Override
                            public void onEncryptDone(Bundle bundle) {
                                LogUtils.d(TAG, "performKeyServerOOBE [encrypt] done");

                                if (callback != null)
                                    callback.onKeyServerOOBEDone(bundle);
                            }

                            @Override
                            public void onEncryptFail(KeyServerProxy.Error error) {
                                LogUtils.e(TAG, "performKeyServerOOBE [encrypt] error: " + error);
                                if (callback != null)
                                    callback.onKeyServerOOBEFail(error, error.getError());
                            }
                        });
                    }
                });
            }

            @Override
            public void onAttaching() {
                LogUtils.d(TAG, "performKeyServerOOBE [onAttaching]");
                if (callback != null)
                    callback.onAttaching();
            }

            @Override
            public void onDetached() {
                LogUtils.e(TAG, "performKeyServerOOBE onDetached");
                // A detach is reported as a failure with DETACHED and 0, so callers see one
                // failure path rather than a separate detach event.
                if (callback != null)
                    callback.onKeyServerOOBEFail(KeyServerProxy.Error.DETACHED, 0);
            }
        });
    }

    /**
     * Repeat setup from a stored session: attach, restore the session, store the restored host
     * key, set up channel protection with the private host key, then decrypt the encrypted
     * account-key tuple. No new session is created. The decrypt result is returned with the input
     * encrypted tuple added.
     */
    public static void performKeyServerReOOBE(Context context,
                                              KeyServerProxy proxy,
                                              final String account,
                                              final Bundle bundle,
                                              final String encryptedAccountKeyTuple,
                                              final KeyServerOOBECallback callback) {
        LogUtils.d(TAG, "performKeyServerReOOBE");

        proxy.attach(context, bundle, new KeyServerProxy.AttachCallback() {
            @Override
            public void onAttachTimeout(KeyServerProxy.Error error) {
                LogUtils.e(TAG, "performReOOBE onAttachTimeout error: " + error);
                if (callback != null)
                    callback.onKeyServerOOBEFail(error, error.getError());
            }

            @Override
            public void onAttached() {
                if (callback != null)
                    callback.onAttached();

                proxy.restoreSession(bundle, new KeyServerProxy.SessionRestoreCallback() {
                    @Override
                    public void onSessionRestoreFail(KeyServerProxy.Error error) {
                        LogUtils.e(TAG, "performReOOBE restoreSession error: " + error);
                        if (callback != null)
                            callback.onKeyServerOOBEFail(error, error.getError());
                    }

                    @Override
                    public void onSessionRestored(Bundle restoredBundle) {
                        LogUtils.d(TAG, "performReOOBE restoreSession onSessionRestored");

                        String hostKeyPrivate = restoredBundle.getString("OUTPUT_RESTORE_SESSION_HOST_KEY_PRIVATE");
                        String hostKeyPublic = restoredBundle.getString("OUTPUT_RESTORE_SESSION_HOST_KEY_PUBLIC");
                        // The stored form joins the private key text with the public key text
                        // minus its first two characters; for example, private "ab" and public
                        // "xycd" give "abcd". hostKeyPublic must be non-null and at least two
                        // characters long, or substring throws.
                        NativeECCryptoProvider.HostKeyContainer hostKeyContainer = NativeECCryptoProvider.encryptHostKey(hostKeyPrivate + hostKeyPublic.substring(2));

                        // The provider comes from KeyClientManager's key-client instance, not from
                        // proxy itself.
                        KeyClientHostKeyCryptoProvider cryptoProvider = KeyClientManager.getKeyClientInstance()
                                .getHostKeyCryptoProvider();
                        if (cryptoProvider != null) {
                            cryptoProvider.setHostKeyInfo(context, hostKeyContainer.toString());
                        } else {
                            LogUtils.e(TAG, "performReOOBE [restoreSession] HostKeyCryptoProvider null");
                            if (callback != null)
                                callback.onKeyServerOOBEFail(KeyServerProxy.Error.HOST_KEY_INIT_FAIL, 0);

                            // Returning here skips channel protection and decrypt, so no further
                            // callback fires.
                            return;
                        }

                        // Channel protection is given the caller's bundle, which now carries the
                        // restored private host key.
                        bundle.putString("INIT_INPUT_HOST_KEY_PRIVATE", hostKeyPrivate);
                        proxy.setupChannelProtection(bundle);

                        // A separate bundle is used for decrypt, holding only the account and the
                        // encrypted tuple.
                        Bundle decryptBundle = new Bundle();
                        decryptBundle.putString("INPUT_EMAIL_ACCOUNT", account);
                        decryptBundle.putString("INPUT_ENC_ACCOUNT_KEY_TUPLE", encryptedAccountKeyTuple);

                        proxy.decrypt(decryptBundle, new KeyServerProxy.DecryptCallback() {
                            @Override
                            public void onDecryptDone(Bundle bundle) {
                                LogUtils.d(TAG, "performReOOBE [decrypt] done");

                                bundle.putString("OUTPUT_OOBE_ACCOUNT_KEY_PUBLIC", bundle.getString("OUTPUT_OOBE_ACCOUNT_KEY_PUBLIC"));
                                // The input encrypted tuple is put into the decrypt result, so the
                                // caller receives it under OUTPUT_OOBE_ACCOUNT_KEY_TUPLE.
                                bundle.putString("OUTPUT_OOBE_ACCOUNT_KEY_TUPLE", encryptedAccountKeyTuple);

                                if (callback != null)
                                    callback.onKeyServerOOBEDone(bundle);
                            }

                            @Override
                            public void onDecryptFail(KeyServerProxy.Error error) {
                                LogUtils.e(TAG, "performReOOBE [decrypt] error: " + error);
                                if (callback != null)
                                    callback.onKeyServerOOBEFail(error, error.getError());
                            }
                        });
                    }
                });

            }

            @Override
            public void onAttaching() {
                if (callback != null)
                    callback.onAttaching();
            }

            @Override
            public void onDetached() {
                // As in performKeyServerOOBE, a detach at any stage is reported as DETACHED with
                // reason 0.
                LogUtils.e(TAG, "performReOOBE onDetached");
                if (callback != null)
                    callback.onKeyServerOOBEFail(KeyServerProxy.Error.DETACHED, 0);
            }
        });
    }
}
