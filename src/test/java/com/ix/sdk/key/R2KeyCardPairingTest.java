package com.ix.sdk.key;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Looper;

import com.ix.r2.ruby.keyclient.KeyClientManager;
import com.ix.r2.ruby.keyclient.interfaces.KeyServerProxy;

import android.os.Bundle;

import com.ix.r2.ruby.keyclient.interfaces.ECCryptoProvider;
import com.ix.r2.ruby.keyclient.security.impl.SimpleECCryptoCallback;

import org.junit.After;
import org.spongycastle.asn1.sec.SECNamedCurves;
import org.spongycastle.asn1.x9.X9ECParameters;
import org.spongycastle.crypto.params.ECDomainParameters;
import org.spongycastle.crypto.params.ECPublicKeyParameters;
import org.spongycastle.crypto.signers.ECDSASigner;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import bramevio.trueme.Phone;
import keyproxy.KeyProxy;
import r2keycard.R2KeyCard;
import r2keycard.ShadowR2KeyCardGatt;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = {ShadowR2KeyCardGatt.class, ShadowR2KeyCardGatt.Advertising.class})
public class R2KeyCardPairingTest {
    private static final String ADDRESS = "00:11:22:33:44:55";
    private final Context context = RuntimeEnvironment.getApplication();

    static {
        KeyProxyManagerTest.trustStoreReadableWithSpongyCastleFirst();
    }

    @After
    public void detachCard() throws InterruptedException {
        KeyClientManager.getKeyClientInstance().disconnect();
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        KeyProxyManager.getInstance().setActiveKeyProxy(null);
        KeyProxyManager.getInstance().accountKey = null;
    }

    private static SerializedKeyProxy.Builder bindInfo() {
        return new SerializedKeyProxy.Builder().setName("user@example.org").setKeyString(Phone.SERVICE_KEY);
    }

    /** The phone's host key, and the card attached over BLE: the proxy the pairing screen makes for it. */
    private R2KeyProxy attach(R2KeyCard card) throws Exception {
        Phone.hostKey("user@example.org");
        ShadowR2KeyCardGatt.attach(context, ADDRESS, card);
        return new R2KeyProxy("user@example.org", ADDRESS, KeyProxy.KeyProxyType.R2_KEY, false);
    }

    /** OOBE of a new card: attach over BLE, bind the host and service keys, the first login. */
    private KeyProxy.ProtectedAppData pair(R2KeyProxy proxy) {
        KeyProxyManagerTest.Outcome oobe = new KeyProxyManagerTest.Outcome();
        KeyAttacher.performOOBE(context, proxy, bindInfo().build(), oobe);
        assertEquals(-1, oobe.await());
        return oobe.data;
    }

    /** Unlock at launch: attach the card again and log in with the paired account key data. */
    private int launch(R2KeyProxy proxy, KeyProxy.ProtectedAppData data) {
        KeyProxyManagerTest.Outcome launch = new KeyProxyManagerTest.Outcome();
        KeyAttacher.performLaunch(context, proxy, data, launch);
        return launch.await();
    }

    /**
     * Pairing a discovered card puts the account key under the card's user key; unlocking at
     * launch opens a session with the card and has it derive the secret that decrypts the account
     * key again.
     */
    @Test
    public void pairedCardUnlocksTheAccountKey() throws Exception {
        attach(new R2KeyCard("IX R2 card"));
        R2KeyProxy proxy = (R2KeyProxy) KeyProxyManagerTest.discover(KeyProxy.KeyProxyType.R2_KEY);
        assertEquals(ADDRESS, proxy.getBleAddress());

        KeyProxy.ProtectedAppData paired = pair(proxy);

        assertNotNull(paired);
        assertTrue(KeyClientManager.getKeyClientInstance().isLogin());
        detachCard();
        assertEquals(-1, launch(proxy, paired));
        assertTrue(KeyProxyManager.getInstance().isActiveKeyProxyLogin());
    }

    /**
     * Pairing the card again from the same phone, with the stored account key data, keeps the
     * card's user key, so that data still unlocks.
     */
    @Test
    public void repairingWithTheStoredDataKeepsTheAccountKey() throws Exception {
        R2KeyProxy proxy = attach(new R2KeyCard("IX R2 card"));
        KeyProxy.ProtectedAppData paired = pair(proxy);
        detachCard();

        KeyProxyManagerTest.Outcome reOobe = new KeyProxyManagerTest.Outcome();
        KeyAttacher.performReOOBE(context, proxy, bindInfo().setUrl("http://localhost/").build(), paired, reOobe);
        assertEquals(-1, reOobe.await());
        detachCard();
        assertEquals(-1, launch(proxy, paired));
    }

    /**
     * The key backup's signature comes from the card: a session with it signs the digest with the
     * card's user key.
     */
    @Test
    public void cardSignsWithItsUserKey() throws Exception {
        R2KeyCard card = new R2KeyCard("IX R2 card");
        R2KeyProxy proxy = attach(card);
        pair(proxy);
        byte[] digest = MessageDigest.getInstance("SHA-256").digest("backup".getBytes(StandardCharsets.UTF_8));
        Bundle args = new Bundle();
        args.putByteArray(ECCryptoProvider.DATA_SIGN_DIGEST_DATA, digest);
        AtomicReference<byte[]> signature = new AtomicReference<>();
        AtomicInteger result = new AtomicInteger();
        proxy.getECCryptoProvider().processCryptoData(ECCryptoProvider.TAG_ECDSA_SE_SIGN, args, new SimpleECCryptoCallback() {
            @Override
            public void onECDSASignatureReady(int status, byte[] rs) {
                signature.set(rs);
                result.set(status == 0 ? -1 : status);
            }
        });
        Phone.waitFor(() -> result.get() != 0);

        assertEquals(-1, result.get());
        X9ECParameters curve = SECNamedCurves.getByName("secp256k1");
        ECDSASigner verifier = new ECDSASigner();
        verifier.init(false, new ECPublicKeyParameters(curve.getCurve().decodePoint(card.getUserPublicKey()),
                new ECDomainParameters(curve.getCurve(), curve.getG(), curve.getN(), curve.getH())));
        assertTrue(verifier.verifySignature(digest, new BigInteger(1, Arrays.copyOfRange(signature.get(), 0, 32)),
                new BigInteger(1, Arrays.copyOfRange(signature.get(), 32, 64))));
    }

    /** Another card, though bound to the same phone, can't open an account key paired with the first. */
    @Test
    public void anotherCardCannotUnlockTheAccountKey() throws Exception {
        R2KeyProxy proxy = attach(new R2KeyCard("IX R2 card"));
        KeyProxy.ProtectedAppData paired = pair(proxy);
        detachCard();

        ShadowR2KeyCardGatt.attach(context, ADDRESS, new R2KeyCard("IX R2 other card"));
        pair(proxy);
        detachCard();

        assertEquals(5000 + KeyServerProxy.Error.DECRYPT_DERIVE_SHARED_SECRET_FAIL.getError(), launch(proxy, paired));
    }
}
