package com.ix.sdk.key;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import com.ix.r2.ruby.keyclient.KeyClientManager;
import com.ix.r2.ruby.keyclient.interfaces.KeyClient;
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

import javax.crypto.KeyGenerator;

import androidkeystore.AndroidKeyStoreStandIn;
import keyproxy.HostKeyInfoProvider;
import keyproxy.KeyProxy;
import r2keycard.R2KeyCard;
import r2keycard.ShadowR2KeyCardGatt;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = {ShadowR2KeyCardGatt.class, ShadowR2KeyCardGatt.Advertising.class})
public class R2KeyCardPairingTest {
    private static final String ADDRESS = "00:11:22:33:44:55";
    private static final String SERVICE_KEY = "04"
            + "79be667ef9dcbbac55a06295ce870b07029bfcdb2dce28d959f2815b16f81798"
            + "483ada7726a3c4655da4fbfc0e1108a8fd17b448a68554199c47d08ffb10d4b8";
    private final Context context = RuntimeEnvironment.getApplication();

    static {
        KeyProxyManagerTest.trustStoreReadableWithSpongyCastleFirst();
    }

    private static void hostKey() throws Exception {
        AndroidKeyStoreStandIn.install();
        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        generator.init(new KeyGenParameterSpec.Builder("HostKey",
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .build());
        generator.generateKey();
        KeyProxyManager.getInstance().setAccount("user@example.org");
        AtomicReference<String> saved = new AtomicReference<>();
        KeyProxyManager.getInstance().setHostKeyCryptoProvider(new HostKeyInfoProvider() {
            @Override
            public String getHostKeyInfo(Context context) {
                return saved.get();
            }

            @Override
            public void setHostKeyInfo(Context context, String info) {
                saved.set(info);
            }
        });
    }

    private static void waitFor(AtomicInteger result) throws InterruptedException {
        for (int i = 0; i < 6000 && result.get() == 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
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

    /** OOBE of a new card: attach over BLE, bind the host and service keys, the first login. */
    private KeyProxy.ProtectedAppData pair(R2KeyProxy proxy) throws InterruptedException {
        SerializedKeyProxy bindInfo = new SerializedKeyProxy.Builder()
                .setName("user@example.org").setKeyString(SERVICE_KEY).build();
        AtomicInteger result = new AtomicInteger();
        AtomicReference<KeyProxy.ProtectedAppData> paired = new AtomicReference<>();
        KeyAttacher.performOOBE(context, proxy, bindInfo, new KeyAttacher.KeyAttachListener() {
            @Override
            public void onAttaching() {
            }

            @Override
            public void onAttached() {
            }

            @Override
            public void onOOBEDone(KeyProxy.BindInfo info, KeyProxy.KeyDataBlob blob, KeyProxy.ProtectedAppData data) {
                paired.set(data);
                result.set(-1);
            }

            @Override
            public void onOOBEFail(int error) {
                result.set(error);
            }
        });
        waitFor(result);
        assertEquals(-1, result.get());
        return paired.get();
    }

    /** The card as the pairing screen finds it: a BLE scan for cards named IX... */
    private static R2KeyProxy discover() throws InterruptedException {
        AtomicReference<KeyProxy> found = new AtomicReference<>();
        AtomicInteger result = new AtomicInteger();
        KeyProxyManager.getInstance().startDiscovery(KeyProxy.KeyProxyType.R2_KEY, new KeyProxy.DiscoveryCallback() {
            @Override
            public void onDiscoverStart() {
            }

            @Override
            public void onDiscovered(KeyProxy keyProxy) {
                found.set(keyProxy);
                result.set(-1);
            }

            @Override
            public void onDiscoverFinished() {
            }
        });
        waitFor(result);
        KeyProxyManager.getInstance().stopDiscovery(KeyProxy.KeyProxyType.R2_KEY);
        return (R2KeyProxy) found.get();
    }

    /** Unlock at launch: attach the card again and log in with the paired account key data. */
    private int launch(R2KeyProxy proxy, KeyProxy.ProtectedAppData data) throws InterruptedException {
        AtomicInteger result = new AtomicInteger();
        KeyAttacher.performLaunch(context, proxy, data, new KeyAttacher.LaunchCallback() {
            @Override
            public void onAttaching() {
            }

            @Override
            public void onAttached() {
            }

            @Override
            public void onLaunchDone() {
                result.set(-1);
            }

            @Override
            public void onLaunchFail(int error) {
                result.set(error);
            }
        });
        waitFor(result);
        return result.get();
    }

    /**
     * Pairing a discovered card puts the account key under the card's user key; unlocking at
     * launch opens a session with the card and has it derive the secret that decrypts the account
     * key again.
     */
    @Test
    public void pairedCardUnlocksTheAccountKey() throws Exception {
        hostKey();
        ShadowR2KeyCardGatt.attach(context, ADDRESS, new R2KeyCard("IX R2 card"));
        R2KeyProxy proxy = discover();
        assertEquals(ADDRESS, proxy.getBleAddress());

        KeyProxy.ProtectedAppData paired = pair(proxy);

        assertNotNull(paired);
        assertTrue(((KeyClient) KeyClientManager.getKeyClientInstance()).isLogin());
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
        hostKey();
        ShadowR2KeyCardGatt.attach(context, ADDRESS, new R2KeyCard("IX R2 card"));
        R2KeyProxy proxy = new R2KeyProxy("user@example.org", ADDRESS, KeyProxy.KeyProxyType.R2_KEY, false);
        KeyProxy.ProtectedAppData paired = pair(proxy);
        detachCard();

        SerializedKeyProxy bindInfo = new SerializedKeyProxy.Builder().setName("user@example.org")
                .setKeyString(SERVICE_KEY).setUrl("http://localhost/").build();
        AtomicInteger result = new AtomicInteger();
        KeyAttacher.performReOOBE(context, proxy, bindInfo, paired, new KeyAttacher.KeyAttachListener() {
            @Override
            public void onAttaching() {
            }

            @Override
            public void onAttached() {
            }

            @Override
            public void onOOBEDone(KeyProxy.BindInfo info, KeyProxy.KeyDataBlob blob, KeyProxy.ProtectedAppData data) {
                result.set(-1);
            }

            @Override
            public void onOOBEFail(int error) {
                result.set(error);
            }
        });
        waitFor(result);
        assertEquals(-1, result.get());
        detachCard();
        assertEquals(-1, launch(proxy, paired));
    }

    /**
     * The key backup's signature comes from the card: a session with it signs the digest with the
     * card's user key.
     */
    @Test
    public void cardSignsWithItsUserKey() throws Exception {
        hostKey();
        R2KeyCard card = new R2KeyCard("IX R2 card");
        ShadowR2KeyCardGatt.attach(context, ADDRESS, card);
        R2KeyProxy proxy = new R2KeyProxy("user@example.org", ADDRESS, KeyProxy.KeyProxyType.R2_KEY, false);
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
        waitFor(result);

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
        hostKey();
        ShadowR2KeyCardGatt.attach(context, ADDRESS, new R2KeyCard("IX R2 card"));
        R2KeyProxy proxy = new R2KeyProxy("user@example.org", ADDRESS, KeyProxy.KeyProxyType.R2_KEY, false);
        KeyProxy.ProtectedAppData paired = pair(proxy);
        detachCard();

        ShadowR2KeyCardGatt.attach(context, ADDRESS, new R2KeyCard("IX R2 other card"));
        pair(proxy);
        detachCard();

        assertEquals(5000 + KeyServerProxy.Error.DECRYPT_DERIVE_SHARED_SECRET_FAIL.getError(), launch(proxy, paired));
    }
}
