package bramevio.trueme.ui.contact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaFormat;
import android.os.Looper;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import app.database.dao.RubyDatabaseHelper;
import bramevio.trueme.cloud.ruby.Callback;
import bramevio.trueme.cloud.ruby.RubyCloudApi;
import bramevio.trueme.model.ApplicationContextHelper;
import bramevio.trueme.model.GroupManager;
import bramevio.trueme.model.KeyDeviceManager;
import bramevio.trueme.model.PinCodeManager;
import bramevio.trueme.model.RubyLogManager;
import bramevio.trueme.model.RubyCloudManager;
import bramevio.trueme.model.SharedPrefManager;
import bramevio.trueme.model.SwitchboardManager;
import bramevio.trueme.model.models.ContactShortcut;
import bramevio.trueme.model.listeners.OnRubyCloudCallback;
import com.ix.r2.ruby.keyclient.impl.AccountKeySecretTuple;
import bramevio.trueme.model.models.KeyDeviceInfo;
import bramevio.trueme.model.models.KeyDeviceItem;
import bramevio.trueme.model.models.VoipRubyRegistrationCommand;

import com.ix.r2.ruby.keyclient.KeyClientManager;
import com.ix.sdk.key.AccountKeyInfo;
import com.ix.sdk.key.IxKeyManager;
import com.ix.sdk.key.KeyAttacher;
import com.ix.sdk.key.KeyProxyManager;
import com.ix.sdk.key.R2KeyProxy;
import com.ix.sdk.key.SerializedKeyProxy;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import javax.crypto.KeyGenerator;

import androidkeystore.AndroidKeyStoreStandIn;
import keyproxy.HostKeyInfoProvider;
import keyproxy.KeyProxy;
import lifecycle.ActivityEventManager;
import localserver.LocalServer;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodecList;
import r2keycard.R2KeyCard;
import r2keycard.ShadowR2KeyCardGatt;

/**
 * A phone past the app's gates, for the chat part's job tests (their @Config names ShadowR2KeyCardGatt):
 * the server stand-in, an account signed up by e-mail through RubyCloudManager as the setup does, an R2
 * card stand-in paired and logged in as DevicePairFragment pairs it, and a licence the server holds,
 * read by the app's own expiry update.
 */
public final class SignedInPhone {
    private static final String SERVICE_KEY = "04"
            + "79be667ef9dcbbac55a06295ce870b07029bfcdb2dce28d959f2815b16f81798"
            + "483ada7726a3c4655da4fbfc0e1108a8fd17b448a68554199c47d08ffb10d4b8";

    public final LocalServer server;
    public final String email;
    public final Application app;

    private SignedInPhone(LocalServer server, String email, Application app) {
        this.server = server;
        this.email = email;
        this.app = app;
    }

    /** A new phone: the app's singletons and open database of an earlier test go. */
    private static void forget(Application app) throws Exception {
        for (Class<?> cls : new Class<?>[]{RubyCloudManager.class, KeyDeviceManager.class, SharedPrefManager.class,
                SwitchboardManager.class, RubyLogManager.class, GroupManager.class, PinCodeManager.class}) {
            Field field = cls.getDeclaredField("sInstance");
            field.setAccessible(true);
            field.set(null, null);
        }
        for (Class<?> cls : new Class<?>[]{RubyDatabaseHelper.class, ActivityEventManager.class, IxKeyManager.class}) {
            Field field = cls.getDeclaredField("instance");
            field.setAccessible(true);
            field.set(null, null);
        }
        ApplicationContextHelper.getInstance().setContext(app);
    }

    /** Signs up {@code email} and pairs a card; the licence runs for {@code licenceDays} more days (negative: ran out). */
    public static SignedInPhone start(Application app, String email, int licenceDays) throws Exception {
        System.setProperty("javax.net.ssl.trustStoreType", "JKS");
        forget(app);
        LocalServer server = LocalServer.start();
        app.getSharedPreferences("ruby_cloud_server", Context.MODE_PRIVATE).edit()
                .putString("server_url", server.baseUrl()).commit();
        RubyCloudApi.getInstance().reset();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(app).grantPermissions(app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        // the phone's AAC codecs, which the voice notes use
        for (boolean encoder : new boolean[]{false, true}) {
            ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder()
                    .setName(encoder ? "OMX.google.aac.encoder" : "OMX.google.aac.decoder").setIsEncoder(encoder)
                    .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setIsEncoder(encoder)
                            .setMediaFormat(MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 16000, 1)).build())
                    .build());
        }
        SignedInPhone phone = new SignedInPhone(server, email, app);

        AtomicInteger result = new AtomicInteger();
        RubyCloudManager.getInstance().requestAccountRegistrationByEmail(true, false, email, "device-token", "",
                done(result));
        waitFor(result);
        String sip = RubyCloudManager.getInstance().getRubyCloudInfo().getSipAccount();
        for (Map<String, Object> push : server.state().takePushes(sip)) {
            // what VoipService hands on when the e-mail's registration message arrives
            RubyCloudManager.getInstance().onReceiveExtMessageRubyRegistration(new VoipRubyRegistrationCommand(
                    (String) push.get("token"), (String) push.get("challenge"), "", "", "", "trace", "r2"));
        }
        phone.pairCard();
        server.state().setLicenseExpiry(email, System.currentTimeMillis() + licenceDays * 86400000L);
        result.set(0);
        RubyCloudManager.getInstance().updateLatestExpireTimeFromServer(new Callback.DefaultCallback<Object>() {
            @Override
            public void onSucceeded(Object o) {
                result.set(-1);
            }

            @Override
            public void onFailed(bramevio.trueme.cloud.ruby.model.RestfulError reason) {
                result.set(1);
            }
        });
        waitFor(result);
        return phone;
    }

    private void pairCard() throws Exception {
        AndroidKeyStoreStandIn.install();
        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        generator.init(new KeyGenParameterSpec.Builder("HostKey",
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE).build());
        generator.generateKey();
        KeyProxyManager.getInstance().setAccount(email);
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
        String address = "00:11:22:33:44:55";
        ShadowR2KeyCardGatt.attach(app, address, new R2KeyCard("IX R2 card"));
        // the proxy the card's BLE discovery hands to DevicePairFragment
        Constructor<R2KeyProxy> discovered = R2KeyProxy.class.getDeclaredConstructor(
                String.class, String.class, KeyProxy.KeyProxyType.class, boolean.class);
        discovered.setAccessible(true);
        R2KeyProxy proxy = discovered.newInstance(email, address, KeyProxy.KeyProxyType.R2_KEY, false);
        SerializedKeyProxy bindInfo = new SerializedKeyProxy.Builder().setName(email).setKeyString(SERVICE_KEY).build();
        AtomicInteger result = new AtomicInteger();
        KeyAttacher.performOOBE(app, proxy, bindInfo, new KeyAttacher.KeyAttachListener() {
            @Override
            public void onAttaching() {
            }

            @Override
            public void onAttached() {
            }

            @Override
            public void onOOBEDone(KeyProxy.BindInfo info, KeyProxy.KeyDataBlob blob, KeyProxy.ProtectedAppData data) {
                // as DevicePairFragment's onOOBEDone registers the new card
                KeyDeviceInfo keyDeviceInfo = new KeyDeviceInfo();
                keyDeviceInfo.activatedKeyDevice = new KeyDeviceItem("IX R2 card", address, blob, data);
                String tuple = ((AccountKeyInfo) data).getKeyTuple();
                keyDeviceInfo.accountKeyPublicKey = data.getAccountKeyPublic();
                keyDeviceInfo.activatedKeyDevice.userKey = AccountKeySecretTuple.getAccountKeySecretTuple(tuple).mR2UserKeyPublicKey;
                keyDeviceInfo.activatedKeyDevice.tupleString = tuple;
                KeyDeviceManager.getInstance().setKeyDeviceInfo(keyDeviceInfo);
                KeyDeviceManager.getInstance().appendPairedKeyDevice(keyDeviceInfo.activatedKeyDevice);
                RubyCloudManager.getInstance().registerForR2Key(true, keyDeviceInfo, done(result));
            }

            @Override
            public void onOOBEFail(int error) {
                result.set(error);
            }
        });
        waitFor(result);
        assertEquals(-1, result.get());
        assertTrue(KeyProxyManager.getInstance().isActiveKeyProxyLogin());
    }

    private static OnRubyCloudCallback done(AtomicInteger result) {
        return new OnRubyCloudCallback() {
            @Override
            public void onSucceeded() {
                result.set(-1);
            }

            @Override
            public void onFailed(bramevio.trueme.cloud.ruby.model.RestfulError error) {
                result.set(error == null ? 1 : error.getErrorCode());
            }
        };
    }

    /** Runs the main looper until {@code result} is set (-1 = done) or a minute passes. */
    public static void waitFor(AtomicInteger result) throws InterruptedException {
        for (int i = 0; i < 6000 && result.get() == 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** Lets the main looper and the app's worker threads run for about {@code ms}. */
    public static void settle(int ms) throws InterruptedException {
        for (int i = 0; i < ms / 10; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** A friend on a current app version, saved as an approved contact as the contact sync saves one. */
    public ContactShortcut addFriend(String name) throws Exception {
        ContactShortcut friend = new ContactShortcut(ContactShortcut.TYPE_ADD_APPROVE, name + "-uid", "0", name,
                "sip-" + name, name.toLowerCase() + "@example.org", "", SERVICE_KEY, true, "android", "3.0-300-1");
        AtomicInteger result = new AtomicInteger();
        SwitchboardManager.getInstance().insertOrUpdate(friend, new Callback.NormalCallback() {
            @Override
            public void onSucceeded() {
                result.set(-1);
            }

            @Override
            public void onFail() {
                result.set(1);
            }
        });
        waitFor(result);
        assertEquals(-1, result.get());
        return friend;
    }

    /** Another phone signs up {@code email} on the server with its own account key, through the endpoints the app uses. */
    public void otherPhoneSignsUp(String email) throws Exception {
        JsonObject started = post("api/accounts/registration/email", "{\"email\":\"" + email + "\"}");
        post("api/accounts/registration", "{\"token\":\"" + started.get("token").getAsString() + "\",\"key\":\"" + SERVICE_KEY + "\"}");
        server.state().setLicenseExpiry(email, System.currentTimeMillis() + 30 * 86400000L);
    }

    private JsonObject post(String path, String body) throws Exception {
        HttpURLConnection http = (HttpURLConnection) new URL(server.baseUrl() + path).openConnection();
        http.setRequestMethod("POST");
        http.setDoOutput(true);
        http.setRequestProperty("Content-Type", "application/json");
        http.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        try (InputStream in = http.getInputStream()) {
            return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }

    /** The intent the contact list builds when the user taps a contact's row. */
    public Intent chatWith(ContactShortcut contact) {
        return new Intent(app, HistoryActivity.class).putExtra("HistoryActivity.TargetID", contact.getUid());
    }

    public void stop() throws Exception {
        KeyClientManager.getKeyClientInstance().disconnect();
        settle(100);
        KeyProxyManager.getInstance().setActiveKeyProxy(null);
        KeyProxyManager.getInstance().accountKey = null;
        server.stop();
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        store.deleteEntry("HostKey");
        forget(app);
    }

    public boolean licenceOk() {
        return !SharedPrefManager.getInstance().loadAccountExpiredDate().isExpired(true);
    }
}
