/*
 * Robolectric tests of the key SDK's manager and attacher with no card present, plus one scripted
 * proxy class. They cover restoring a card proxy from its hex record, parsing protected app data,
 * and login and pairing on a card that is not attached. They also cover signing with an installed
 * account key, a launch against a closed port, OOBE and re-OOBE, and detach reporting. Every test
 * works on the KeyProxyManager singleton, whose active proxy and account key the @After resets.
 * Outcome, discover and the trust store setting are package-level so the other key tests here
 * reuse them.
 */
package com.ix.sdk.key;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.ix.r2.ruby.keyclient.impl.DummyCryptoProviderAccess;
import com.ix.r2.ruby.keyclient.security.PrivateKeyHolder;
import com.ix.r2.ruby.keyclient.security.impl.NativeECCryptoProvider;
import com.ix.r2.ruby.keyclient.util.DataUtil;

import bramevio.trueme.Phone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.net.ServerSocket;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import keyproxy.KeyProxy;
import sdkutil.HexUtil;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class KeyProxyManagerTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * The key SDK puts SpongyCastle first among the security providers, as on a phone. On the host
     * JVM its PKCS12 key store can't read the JVM's trust store, which every HTTP client loads, so
     * the trust store is read as the JKS type that the JVM's own provider serves.
     */
    static void trustStoreReadableWithSpongyCastleFirst() {
        System.setProperty("javax.net.ssl.trustStoreType", "JKS");
    }

    static {
        // A static initializer runs when the class loads, before any test, so the property is set
        // before the first HTTP client reads the trust store.
        trustStoreReadableWithSpongyCastleFirst();
    }

    @After
    public void clearManager() {
        // Clears the singleton's state so an active proxy or account key from one test never
        // reaches the next.
        KeyProxyManager.getInstance().setActiveKeyProxy(null);
        KeyProxyManager.getInstance().accountKey = null;
    }

    private static R2KeyProxy cardProxy() {
        // A card proxy for a BLE address; in this class no card is attached there, so login and
        // pairing on it fail.
        return new R2KeyProxy("user@example.org", "00:11:22:33:44:55", KeyProxy.KeyProxyType.R2_KEY, false);
    }

    /** The end of an OOBE or a launch, as the key tests of this package wait for it. */
    static final class Outcome implements KeyAttacher.KeyAttachListener, KeyAttacher.LaunchCallback {
        /** -1 when done, else the error. */
        final AtomicInteger result = new AtomicInteger();
        /**
         * Volatile so that values set on a callback thread are seen by the test thread waiting in
         * await.
         */
        volatile KeyProxy.KeyDataBlob blob;
        volatile KeyProxy.ProtectedAppData data;

        @Override
        public void onAttaching() {
        }

        @Override
        public void onAttached() {
        }

        @Override
        public void onOOBEDone(KeyProxy.BindInfo bindInfo, KeyProxy.KeyDataBlob keyDataBlob, KeyProxy.ProtectedAppData data) {
            blob = keyDataBlob;
            this.data = data;
            // The blob and data are written before result, so once await sees -1 both are visible.
            result.set(-1);
        }

        @Override
        public void onOOBEFail(int error) {
            result.set(error);
        }

        @Override
        public void onLaunchDone() {
            result.set(-1);
        }

        @Override
        public void onLaunchFail(int error) {
            result.set(error);
        }

        /** Waits for the end: -1 when done, else the error. */
        int await() {
            // Blocks while result is still 0, so a callback must set a nonzero value for the wait
            // to end.
            Phone.waitFor(() -> result.get() != 0);
            return result.get();
        }
    }

    /** The first key proxy of the type that discovery finds, as the pairing screen finds it. */
    static KeyProxy discover(KeyProxy.KeyProxyType type) {
        // Holds the found proxy across the callback and the waiting thread.
        AtomicReference<KeyProxy> found = new AtomicReference<>();
        KeyProxyManager.getInstance().startDiscovery(type, new KeyProxy.DiscoveryCallback() {
            @Override
            public void onDiscoverStart() {
            }

            @Override
            public void onDiscovered(KeyProxy keyProxy) {
                // Each proxy discovered replaces the one held before; the wait ends as soon as any
                // is held.
                found.set(keyProxy);
            }

            @Override
            public void onDiscoverFinished() {
            }
        });
        Phone.waitFor(() -> found.get() != null);
        // Discovery of the type is stopped before returning so it does not keep running into later
        // steps.
        KeyProxyManager.getInstance().stopDiscovery(type);
        return found.get();
    }

    /** The key client listeners' events: the mode of the last failure and of the detaches, and their count. */
    private static final class ClientEvents implements KeyAttacher.KeyClientListener {
        final AtomicReference<String> failMode = new AtomicReference<>();
        final AtomicReference<String> detachedMode = new AtomicReference<>();
        /**
         * Counts every detach event, so a repeated report would show as more than 1.
         */
        final AtomicInteger detaches = new AtomicInteger();

        @Override
        public void onKeyProxyAttaching(String mode, KeyProxy keyProxy) {
        }

        @Override
        public void onKeyProxyAttached(String mode, KeyProxy keyProxy) {
        }

        @Override
        public void onKeyProxyLogin(String mode, KeyProxy keyProxy) {
        }

        @Override
        public void onKeyProxyDetached(String mode, KeyProxy keyProxy) {
            detachedMode.set(mode);
            detaches.incrementAndGet();
        }

        @Override
        public void onKeyProxyFail(String mode, KeyProxy keyProxy, int error) {
            failMode.set(mode);
        }
    }

    /** A key device item keeps its key proxy as hex; the manager gives back the same card. */
    @Test
    public void savedKeyProxyRecordRestoresTheCard() {
        // Builds the same record a saved key device item holds: type, account name and BLE
        // address, turned into hex.
        String hex = new SerializedKeyProxy2.SerializedKeyProxyBuilder()
                .setType(KeyProxy.KeyProxyType.R2_KEY)
                .setAccountName("user@example.org")
                .setBleAddress("00:11:22:33:44:55")
                .build().toHexString();

        KeyProxy restored = KeyProxyManager.getInstance().getKeyProxyFromHexString(hex);

        assertEquals(KeyProxy.KeyProxyType.R2_KEY, restored.getType());
        assertEquals("user@example.org", restored.getName());
        assertEquals("00:11:22:33:44:55", ((R2KeyProxy) restored).getBleAddress());
        // A hex string that is not a valid record yields null rather than an exception.
        assertNull(KeyProxyManager.getInstance().getKeyProxyFromHexString("00ff"));
    }

    @Test
    public void protectedAppDataSurvivesItsHexForm() {
        // The tuple holds JSON text, which must come back unchanged after the hex round trip.
        AccountKeyInfo info = new AccountKeyInfo.AccountKeyInfoBuilder()
                .setAccountKeyPublic("04abcd").setKeyTuple("{\"tuple\":1}").build();

        KeyProxy.ProtectedAppData parsed =
                KeyProxyManager.getInstance().parseProtectedAppData(HexUtil.toHexString(info));

        assertEquals("04abcd", parsed.getAccountKeyPublic());
        assertEquals("{\"tuple\":1}", ((AccountKeyInfo) parsed).getKeyTuple());
    }

    /** Login state: nothing is logged in without an active key; a card that is not attached can't log in or pair. */
    @Test
    public void loginStateFollowsTheActiveKeyProxy() {
        KeyProxyManager manager = KeyProxyManager.getInstance();
        // These three start false because @After left no active proxy.
        assertFalse(manager.isActiveKeyProxyLogin());
        assertFalse(manager.isLoggedIn());
        assertFalse(manager.isActiveKeyProxyAttached());

        R2KeyProxy card = cardProxy();
        AtomicInteger loginError = new AtomicInteger();
        card.login(new AccountKeyInfo.AccountKeyInfoBuilder().setKeyTuple("{}").build(),
                new KeyProxy.LoginResultCallback() {
                    @Override
                    public void onLoginSuccess() {
                    }

                    @Override
                    public void onLoginFail(int error) {
                        loginError.set(error);
                    }
                });
        // The assertion right after login shows the failure callback ran before login returned.
        assertEquals(1003, loginError.get());

        manager.setActiveKeyProxy(card);
        // Making the unattached card active is not enough for the active proxy to count as logged
        // in.
        assertFalse(manager.isActiveKeyProxyLogin());

        AtomicInteger pairError = new AtomicInteger();
        KeyProxy.PairListener pairListener = new KeyProxy.PairListener() {
            @Override
            public void onPairSuccess(KeyProxy.KeyDataBlob keyDataBlob, KeyProxy.ProtectedAppData data) {
            }

            @Override
            public void onPairFail(int error) {
                pairError.set(error);
            }
        };
        // A fresh unattached card fails pairing with the same 1003, again before the call returns.
        manager.pairKeyProxy(context, cardProxy(), new SerializedKeyProxy.Builder().build(), pairListener);
        assertEquals(1003, pairError.get());
    }

    /** Signing through the key proxy uses the account key; without one the signer is told so. */
    @Test
    public void signByAccountKeyGivesADerSignatureOfTheText() throws Exception {
        AtomicReference<String> signature = new AtomicReference<>();
        // Starts at -1 so that a value of 1 can only come from onFailed.
        AtomicInteger failure = new AtomicInteger(-1);
        KeyAttacher.SignCallback callback = new KeyAttacher.SignCallback() {
            @Override
            public void onSucceeded(String signed) {
                signature.set(signed);
            }

            @Override
            public void onFailed(int error) {
                failure.set(error);
            }
        };
        R2KeyProxy card = cardProxy();
        KeyAttacher.signByAccountKey(context, card, "challenge", KeyProxy.SignatureFormat.DER_FORMAT, callback);
        // With no account key installed, signing fails at once with 1.
        assertEquals(1, failure.get());

        PrivateKeyHolder pair = NativeECCryptoProvider.getECCKeyPair();
        // Installs a fresh EC key pair as the manager's account key, with its public key as hex,
        // as a login would.
        KeyProxyManager.getInstance().accountKey =
                DummyCryptoProviderAccess.of(pair.getPrivateBytes(), DataUtil.bytesToHexString(pair.getPublicBytes()));
        KeyAttacher.signByAccountKey(context, card, "challenge", KeyProxy.SignatureFormat.DER_FORMAT, callback);

        assertNotNull(signature.get());
        // Rebuilds the public key from its raw point bytes on secp256k1, through the SpongyCastle
        // provider registered as "SC".
        PublicKey publicKey = KeyFactory.getInstance("EC", "SC")
                .generatePublic(new org.spongycastle.jce.spec.ECPublicKeySpec(
                        org.spongycastle.jce.ECNamedCurveTable.getParameterSpec("secp256k1").getCurve()
                                .decodePoint(pair.getPublicBytes()),
                        org.spongycastle.jce.ECNamedCurveTable.getParameterSpec("secp256k1")));
        Signature verifier = Signature.getInstance("SHA256withECDSA", "SC");
        verifier.initVerify(publicKey);
        verifier.update("challenge".getBytes("UTF-8"));
        // The callback's string is hex of a DER ECDSA signature over the UTF-8 text, hashed with
        // SHA-256.
        assertTrue(verifier.verify(DataUtil.hexStringToBytes(signature.get())));
    }

    /**
     * Unlock with the key server: a server that can't be reached fails the launch with its
     * attach error in the key server's range (6000 + 103), and the key client listeners hear it
     * in launch mode; nothing is logged in.
     */
    @Test
    public void launchOnAnUnreachableKeyServerFailsInTheKeyServerRange() throws Exception {
        int closedPort;
        // Binding port 0 takes a free port, and closing the socket leaves nothing listening on it.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        KeyProxyManager manager = KeyProxyManager.getInstance();
        manager.setAccount("user@example.org");
        // With the key server enabled at that address, discovery yields a KEY_SERVER proxy.
        manager.enableKeyServer(true, "http://localhost:" + closedPort);
        KeyProxy keyServer = discover(KeyProxy.KeyProxyType.KEY_SERVER);
        assertEquals(KeyProxy.KeyProxyType.KEY_SERVER, keyServer.getType());

        ClientEvents events = new ClientEvents();
        KeyAttacher.addKeyClientListener(events);
        Outcome launch = new Outcome();
        // The finally step removes the listener and disables the key server even when an assertion
        // fails, so later tests start without them.
        try {
            KeyAttacher.performLaunch(context, keyServer,
                    new AccountKeyInfo.AccountKeyInfoBuilder().setKeyTuple("{}").build(), launch);
            assertEquals(6103, launch.await());
        } finally {
            KeyAttacher.removeKeyClientListener(events);
            manager.enableKeyServer(false, null);
        }
        // The failure reached the key client listeners tagged with launch mode.
        assertEquals(KeyAttacher.MODE_LAUNCH, events.failMode.get());
        assertFalse(manager.isActiveKeyProxyLogin());
    }

    /** A key proxy that attaches at once and answers binding with the given results. */
    private static final class AnsweringKeyProxy implements KeyProxy {
        /**
         * Decides both the bind answer and isLogin.
         */
        final boolean bindSucceeds;
        /**
         * Records which bind method the attacher called.
         */
        String boundWith;
        final java.util.List<DetachListener> detachListeners = new java.util.ArrayList<>();

        AnsweringKeyProxy(boolean bindSucceeds) {
            this.bindSucceeds = bindSucceeds;
        }

        @Override
        public void attach(Context context, String serialNumber, AttachListener listener) {
            // Both callbacks fire before attach returns, so the attacher goes on within the same
            // call.
            listener.onAttaching();
            listener.onAttached();
        }

        private void answer(BindInfo bindInfo, ProtectedAppData data, BindResultCallback callback) {
            if (!bindSucceeds) {
                // A failed bind reports 5020 and never reaches the protect step.
                callback.onBindFail(5020);
                return;
            }
            // The lambda serves as the key data blob whose toHexString gives "blob".
            callback.onBindSuccess(bindInfo, () -> "blob");
            // The data passed on a re-bind is reported as is; a first bind makes new data with
            // public key "04new".
            callback.onProtectSuccess(data != null ? data
                    : new AccountKeyInfo.AccountKeyInfoBuilder().setAccountKeyPublic("04new").build());
        }

        @Override
        public void bindAndProtect(BindInfo bindInfo, BindResultCallback callback) {
            boundWith = "bindAndProtect";
            answer(bindInfo, null, callback);
        }

        @Override
        public void reBind(BindInfo bindInfo, ProtectedAppData data, BindResultCallback callback) {
            boundWith = "reBind";
            answer(bindInfo, data, callback);
        }

        @Override
        public boolean isAttached() {
            return true;
        }

        @Override
        public boolean isLogin() {
            return bindSucceeds;
        }

        @Override
        public void detach() {
        }

        @Override
        public void registerDetachCallback(DetachListener listener) {
            detachListeners.add(listener);
        }

        @Override
        public void unregisterDetachCallback(DetachListener listener) {
            detachListeners.remove(listener);
        }

        void leaveRange() {
            // Iterates over a copy, so a listener that unregisters inside onDetached cannot break
            // the loop.
            for (DetachListener l : new java.util.ArrayList<>(detachListeners)) {
                l.onDetached();
            }
        }

        @Override
        public com.ix.r2.ruby.keyclient.interfaces.KeyServerProxy getServerProxy() {
            return null;
        }

        @Override
        public void login(ProtectedAppData data, LoginResultCallback callback) {
            callback.onLoginSuccess();
        }

        @Override
        public com.ix.r2.ruby.keyclient.interfaces.ECCryptoProvider getECCryptoProvider() {
            return null;
        }

        @Override
        public KeyProxyType getType() {
            return KeyProxyType.R2_KEY;
        }

        @Override
        public String getName() {
            return "card";
        }
    }

    /**
     * OOBE binds a new key and reports the bind info, the key record and the protected data
     * together, making the key active when none is logged in; re-OOBE binds again with the stored
     * data; a failed bind ends in onOOBEFail.
     */
    @Test
    public void oobeReportsTheBindingOnceTheDataIsProtected() {
        Outcome listener = new Outcome();
        AnsweringKeyProxy card = new AnsweringKeyProxy(true);
        // The proxy answers at once, so the outcome is set by the time performOOBE returns and no
        // await is needed.
        KeyAttacher.performOOBE(context, card, new SerializedKeyProxy.Builder().build(), listener);
        assertEquals("bindAndProtect", card.boundWith);
        assertEquals("04new", listener.data.getAccountKeyPublic());
        assertEquals("blob", listener.blob.toHexString());
        // No key was logged in before, so the OOBE makes this card the active proxy.
        assertTrue(KeyProxyManager.getInstance().isActiveKeyProxyLogin());

        AnsweringKeyProxy spare = new AnsweringKeyProxy(true);
        AccountKeyInfo stored = new AccountKeyInfo.AccountKeyInfoBuilder().setAccountKeyPublic("04old").build();
        KeyAttacher.performReOOBE(context, spare, new SerializedKeyProxy.Builder().build(), stored, listener);
        assertEquals("reBind", spare.boundWith);
        assertEquals("04old", listener.data.getAccountKeyPublic());
        // A key is already logged in, so the re-OOBE leaves the first card active.
        assertEquals(card, KeyProxyManager.getInstance().getActiveKeyProxy());

        // The listener is reused; the failed bind overwrites its earlier -1 with 5020.
        KeyAttacher.performOOBE(context, new AnsweringKeyProxy(false), new SerializedKeyProxy.Builder().build(), listener);
        assertEquals(5020, listener.result.get());
    }

    /** A launched key that goes away is reported detached, in launch mode, to the key client listeners. */
    @Test
    public void aLaunchedKeyThatDetachesIsReportedOnce() {
        ClientEvents events = new ClientEvents();
        AnsweringKeyProxy card = new AnsweringKeyProxy(true);
        Outcome launch = new Outcome();
        KeyAttacher.addKeyClientListener(events);
        try {
            KeyAttacher.performLaunch(context, card, new AccountKeyInfo.AccountKeyInfoBuilder().build(), launch);
            // The launch has finished before performLaunch returns.
            assertEquals(-1, launch.result.get());
            assertEquals(card, KeyProxyManager.getInstance().getActiveKeyProxy());
            card.leaveRange();
            // The second detach checks that a repeat is not reported again; the count below must
            // stay 1.
            card.leaveRange();
        } finally {
            KeyAttacher.removeKeyClientListener(events);
        }
        assertEquals(KeyAttacher.MODE_LAUNCH, events.detachedMode.get());
        assertEquals(1, events.detaches.get());
    }
}
