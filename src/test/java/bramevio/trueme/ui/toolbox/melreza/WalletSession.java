package bramevio.trueme.ui.toolbox.melreza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import androidkeystore.AndroidKeyStoreStandIn;

import bramevio.trueme.cloud.ruby.Callback;
import bramevio.trueme.cloud.ruby.RestfulApiConstants;
import bramevio.trueme.cloud.ruby.RubyCloudApi;
import bramevio.trueme.cloud.ruby.model.DoRegistrationResponse;
import bramevio.trueme.cloud.ruby.model.Entrance;
import bramevio.trueme.cloud.ruby.model.RegistrationResponseV2;
import bramevio.trueme.cloud.ruby.model.RestfulError;
import bramevio.trueme.model.ApplicationContextHelper;
import bramevio.trueme.model.SharedPrefManager;
import bramevio.trueme.model.models.ContactShortcut;
import bramevio.trueme.model.models.ExpiredTimeInfo;

import com.ix.r2.ruby.keyclient.KeyClientManager;
import com.ix.sdk.key.KeyAttacher;
import com.ix.sdk.key.KeyProxyManager;
import com.ix.sdk.key.R2KeyProxy;
import com.ix.sdk.key.SerializedKeyProxy;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import javax.crypto.KeyGenerator;

import keyproxy.HostKeyInfoProvider;
import keyproxy.KeyProxy;

import localserver.LocalServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import r2keycard.R2KeyCard;
import r2keycard.ShadowR2KeyCardGatt;

/**
 * Test helper for the wallet jobs: the server stand-in on localhost, the app's server setting pointed at it, and
 * an account registered through the app's own cloud client, as the setup screens leave it.
 */
final class WalletSession {
    final LocalServer server;
    final String email;
    final DoRegistrationResponse account;

    private WalletSession(LocalServer server, String email, DoRegistrationResponse account) {
        this.server = server;
        this.email = email;
        this.account = account;
    }

    private static final String CARD = "00:11:22:33:44:55";
    private static final String SERVICE_KEY = "04"
            + "79be667ef9dcbbac55a06295ce870b07029bfcdb2dce28d959f2815b16f81798"
            + "483ada7726a3c4655da4fbfc0e1108a8fd17b448a68554199c47d08ffb10d4b8";

    /**
     * The key card the app unlocks at start (KeyAttacher.performLaunch after the pairing of the setup); every
     * screen sends the user back to the start without it.
     */
    private static void unlockTheCard(String email) throws Exception {
        System.setProperty("javax.net.ssl.trustStoreType", "JKS");
        Context context = RuntimeEnvironment.getApplication();
        AndroidKeyStoreStandIn.install();
        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        generator.init(new KeyGenParameterSpec.Builder("HostKey", KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_CBC).setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE).build());
        generator.generateKey();
        KeyProxyManager.getInstance().setAccount(email);
        AtomicReference<String> saved = new AtomicReference<>();
        KeyProxyManager.getInstance().setHostKeyCryptoProvider(new HostKeyInfoProvider() {
            @Override
            public String getHostKeyInfo(Context c) {
                return saved.get();
            }

            @Override
            public void setHostKeyInfo(Context c, String info) {
                saved.set(info);
            }
        });
        ShadowR2KeyCardGatt.attach(context, CARD, new R2KeyCard("IX R2 card"));
        R2KeyProxy card = new R2KeyProxy(email, CARD, KeyProxy.KeyProxyType.R2_KEY, false) { };
        AtomicInteger result = new AtomicInteger();
        AtomicReference<KeyProxy.ProtectedAppData> paired = new AtomicReference<>();
        KeyAttacher.performOOBE(context, card, new SerializedKeyProxy.Builder().setName(email).setKeyString(SERVICE_KEY).build(),
                new KeyAttacher.KeyAttachListener() {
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
        result.set(0);
        KeyAttacher.performLaunch(context, card, paired.get(), new KeyAttacher.LaunchCallback() {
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
        assertEquals(-1, result.get());
        assertTrue(KeyProxyManager.getInstance().isActiveKeyProxyLogin());
    }

    private static void waitFor(AtomicInteger result) throws InterruptedException {
        for (int i = 0; i < 6000 && result.get() == 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    static WalletSession register(String email) throws Exception {
        unlockTheCard(email);
        LocalServer server = LocalServer.start();
        Context context = RuntimeEnvironment.getApplication();
        ApplicationContextHelper.getInstance().setContext(context);
        // each test runs in a new application: the app's settings singleton must read this one's settings
        java.lang.reflect.Field prefs = SharedPrefManager.class.getDeclaredField("sInstance");
        prefs.setAccessible(true);
        prefs.set(null, null);
        context.getSharedPreferences(RestfulApiConstants.PREFS_SERVER, Context.MODE_PRIVATE).edit()
                .putString(RestfulApiConstants.KEY_SERVER_URL, server.baseUrl()).commit();
        RubyCloudApi api = RubyCloudApi.getInstance();
        api.reset();
        Answer<Entrance> entrance = new Answer<>();
        api.getEntrance(email, null, entrance);
        assertNotNull(entrance.await().value);
        api.init();
        Answer<RegistrationResponseV2> request = new Answer<>();
        api.accountRequestRegistration(false, email, "device-token", "email", request);
        assertNull(request.await().error);
        Answer<DoRegistrationResponse> registration = new Answer<>();
        api.accountDoRegisterR2Key(request.value.token, "04a1b2", null, "card-1", "04c3d4",
                "tuple", "trace", "portal-password", registration);
        assertNull(registration.await().error);
        api.setAccessToken(registration.value);
        // what the end of the setup stores: the signed-up contact (the wallet's owner) and the licence expiry
        DoRegistrationResponse r = registration.value;
        SharedPrefManager.getInstance().saveSignUpContact(new ContactShortcut(2, r.uid, r.domainId,
                email.substring(0, email.indexOf('@')), email, email, "", "04a1b2", true, "android", "1"));
        SharedPrefManager.getInstance().saveAccountExpiredDate(new ExpiredTimeInfo(r.licenseExpiry));
        return new WalletSession(server, email, registration.value);
    }

    void stop() {
        KeyClientManager.getKeyClientInstance().disconnect();
        settle();
        KeyProxyManager.getInstance().setActiveKeyProxy(null);
        KeyProxyManager.getInstance().accountKey = null;
        server.stop();
    }

    /** Opens a screen with the intent the app would send, and lets its server calls answer. */
    static <T extends Activity> T open(Class<T> screen, Intent intent) {
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        settle();
        return activity;
    }

    /** Lets the main looper run what is due, while the stand-in answers on its own threads. */
    static void settle() {
        for (int i = 0; i < 20; i++) {
            ShadowLooper.idleMainLooper();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** Collects one callback's answer. */
    static final class Answer<T> implements Callback.DefaultCallback<T> {
        T value;
        RestfulError error;
        boolean done;

        @Override
        public void onSucceeded(T o) {
            value = o;
            done = true;
        }

        @Override
        public void onFailed(RestfulError reason) {
            error = reason;
            done = true;
        }

        Answer<T> await() throws InterruptedException {
            for (int i = 0; i < 500 && !done; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            assertTrue("no answer", done);
            return this;
        }
    }
}
