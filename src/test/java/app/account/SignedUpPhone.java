package app.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import androidkeystore.AndroidKeyStoreStandIn;
import bramevio.trueme.cloud.ruby.Callback;
import bramevio.trueme.cloud.ruby.RubyCloudApi;
import bramevio.trueme.cloud.ruby.model.DoRegistrationResponse;
import bramevio.trueme.cloud.ruby.model.Entrance;
import bramevio.trueme.cloud.ruby.model.RestfulError;
import bramevio.trueme.cloud.ruby.model.TokenRegistrationResponse;
import bramevio.trueme.model.SharedPrefManager;
import bramevio.trueme.model.models.ContactShortcut;
import bramevio.trueme.model.models.RubyCloudInfo;
import com.ix.r2.ruby.keyclient.KeyClientManager;
import com.ix.sdk.key.IxKeyManager;
import com.ix.sdk.key.KeyAttacher;
import com.ix.sdk.key.KeyProxyManager;
import com.ix.sdk.key.SerializedKeyProxy;
import com.ix.sdk.key.SerializedKeyProxy2;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import javax.crypto.KeyGenerator;

import keyproxy.HostKeyInfoProvider;
import keyproxy.KeyProxy;
import localserver.LocalServer;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import r2keycard.R2KeyCard;
import r2keycard.ShadowR2KeyCardGatt;

/**
 * Test harness of the toolbox jobs: the phone as the setup leaves it. The app's server setting points at the
 * server stand-in, the account is signed up there through RubyCloudApi, and the key card (stand-in, tests
 * run with @Config(shadows = ShadowR2KeyCardGatt.class)) is paired and logged in, so screens open behind
 * the key-login gate. The licence stays as the server holds it (none until a test's own call sets it).
 */
public final class SignedUpPhone {
    public static final String EMAIL = "owner@example.org";
    private static final String CARD = "00:11:22:33:44:55";
    private static final String SERVICE_KEY = "04"
            + "79be667ef9dcbbac55a06295ce870b07029bfcdb2dce28d959f2815b16f81798"
            + "483ada7726a3c4655da4fbfc0e1108a8fd17b448a68554199c47d08ffb10d4b8";

    public final Application app = RuntimeEnvironment.getApplication();
    public final LocalServer server = LocalServer.start();
    public DoRegistrationResponse account;

    static {
        System.setProperty("javax.net.ssl.trustStoreType", "JKS");
    }

    /** Collects one callback's answer. */
    static final class Answer<T> implements Callback.DefaultCallback<T> {
        volatile T value;
        volatile RestfulError error;
        volatile boolean done;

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

        T await() {
            waitFor(() -> done);
            assertTrue("no answer", done);
            return value;
        }
    }

    public static SignedUpPhone signUpAndPairCard() throws Exception {
        SignedUpPhone phone = new SignedUpPhone();
        phone.signUp();
        phone.pairCard();
        return phone;
    }

    private void signUp() {
        app.getSharedPreferences("ruby_cloud_server", Context.MODE_PRIVATE).edit()
                .putString("server_url", server.baseUrl()).commit();
        RubyCloudApi.getInstance().reset();
        Answer<Entrance> entrance = new Answer<>();
        RubyCloudApi.getInstance().getEntrance(EMAIL, null, entrance);
        entrance.await();
        RubyCloudApi.getInstance().init();
        // signed up by the invitation's user token, as SignUpEmailFragment does
        String userToken = server.state().createUserToken(EMAIL);
        Answer<TokenRegistrationResponse> request = new Answer<>();
        RubyCloudApi.getInstance().accountTokenRequestRegistration(userToken, "device-token", "email", request);
        Answer<DoRegistrationResponse> registration = new Answer<>();
        RubyCloudApi.getInstance().accountDoRegisterR2Key(request.await().token, "04a1b2", null, "card-1", "04c3d4",
                "tuple", "trace", "portal-password", registration);
        account = registration.await();
        RubyCloudApi.getInstance().setAccessToken(account);
        RubyCloudInfo info = new RubyCloudInfo();
        info.setUid(account.uid);
        info.setEmail(EMAIL);
        info.setSipAccount(server.state().account(EMAIL).sipAccount);
        info.setDomainId(account.domainId);
        SharedPrefManager.getInstance().saveRubyCloudInfo(info);
        // as RubyCloudManager.saveSignUpContactInfo keeps the signed-up account
        SharedPrefManager.getInstance().saveSignUpContact(new ContactShortcut(2, account.uid, account.domainId, "owner",
                info.getSipAccount(), EMAIL, "", "04a1b2", true, "android", "1"));
        SharedPrefManager.getInstance().saveSignUpContactUserToken(userToken);
    }

    private void pairCard() throws Exception {
        AndroidKeyStoreStandIn.install();
        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        generator.init(new KeyGenParameterSpec.Builder("HostKey",
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE).build());
        generator.generateKey();
        KeyProxyManager.getInstance().setAccount(EMAIL);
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
        ShadowR2KeyCardGatt.attach(app, CARD, new R2KeyCard("IX R2 card"));
        KeyProxy proxy = KeyProxyManager.getInstance().getKeyProxyFromHexString(new SerializedKeyProxy2.SerializedKeyProxyBuilder()
                .setType(KeyProxy.KeyProxyType.R2_KEY).setAccountName(EMAIL).setBleAddress(CARD).build().toHexString());
        AtomicInteger result = new AtomicInteger();
        KeyAttacher.performOOBE(app, proxy, new SerializedKeyProxy.Builder().setName(EMAIL).setKeyString(SERVICE_KEY).build(),
                new KeyAttacher.KeyAttachListener() {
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
        waitFor(() -> result.get() != 0);
        assertEquals(-1, result.get());
        assertTrue(KeyProxyManager.getInstance().isActiveKeyProxyLogin());
    }

    /** Opens a screen with the Intent its caller builds, and lets its server calls come back. */
    public <T extends Activity> T open(Class<T> screen, Intent intent) {
        T activity = Robolectric.buildActivity(screen, intent.setClass(app, screen)).setup().get();
        settle();
        return activity;
    }

    /** Runs the main looper, with time passing, until the condition holds (or a minute went by). */
    public static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 6000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /** Lets what the screen posted and its server answers run. */
    public static void settle() {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /** Detaches the card and leaves the key manager as a new start finds it (its host key provider is set once). */
    public void close() throws Exception {
        server.stop();
        KeyClientManager.getKeyClientInstance().disconnect();
        settle();
        KeyProxyManager.getInstance().setActiveKeyProxy(null);
        KeyProxyManager.getInstance().accountKey = null;
        Field hostKey = IxKeyManager.class.getDeclaredField("hostKeyCryptoProvider");
        hostKey.setAccessible(true);
        hostKey.set(KeyProxyManager.getInstance(), null);
    }
}
