package bramevio.trueme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import bramevio.trueme.ui.widget.MessageDialogFragment;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.Camera;
import android.media.MediaFormat;
import android.os.Looper;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import holder.LogItemViewHolder;
import androidx.recyclerview.widget.RecyclerView;
import com.fiziico.r2.R;

import androidkeystore.AndroidKeyStoreStandIn;
import app.database.dao.RubyDatabaseHelper;
import app.files.FileManager;
import bramevio.trueme.cloud.ruby.Callback;
import bramevio.trueme.cloud.ruby.RubyCloudApi;
import bramevio.trueme.cloud.ruby.model.RestfulError;
import bramevio.trueme.cloud.ruby.model.TokenRegistrationResponse;
import bramevio.trueme.model.ApplicationContextHelper;
import bramevio.trueme.model.CasperAgentManager;
import bramevio.trueme.model.GroupManager;
import bramevio.trueme.model.KeyDeviceManager;
import bramevio.trueme.model.PinCodeManager;
import bramevio.trueme.model.RR2Manager;
import bramevio.trueme.model.RubyCloudManager;
import bramevio.trueme.model.RubyLogManager;
import bramevio.trueme.model.SharedPrefManager;
import bramevio.trueme.model.SwitchboardManager;
import bramevio.trueme.model.listeners.OnContactToJsonFileCallback;
import bramevio.trueme.model.listeners.OnRubyCloudCallback;
import bramevio.trueme.model.models.ContactShortcut;
import callback.EncryptCallback2;
import callback.EncryptCallback3;
import com.ix.r2.ruby.keyclient.util.DataUtil;
import crypto.FileCryptoManager;
import bramevio.trueme.model.models.KeyDeviceInfo;
import bramevio.trueme.model.models.KeyDeviceItem;
import bramevio.trueme.model.models.VoipRubyRegistrationCommand;
import bramevio.trueme.service.VoipService;
import bramevio.trueme.ui.contact.HistoryActivity;
import bramevio.trueme.ui.toolbox.QRCodeReaderActivity;
import cn.bingoogolapple.qrcode.core.QRCodeView;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ix.r2.ruby.keyclient.KeyClientManager;
import com.ix.r2.ruby.keyclient.impl.AccountKeySecretTuple;
import com.ix.sdk.key.AccountKeyInfo;
import com.ix.sdk.key.IxKeyManager;
import com.ix.sdk.key.KeyAttacher;
import com.ix.sdk.key.KeyProxyManager;
import com.ix.sdk.key.R2KeyProxy;
import com.ix.sdk.key.SerializedKeyProxy;
import drivesync.GoogleDriveManager;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.crypto.KeyGenerator;

import keyproxy.HostKeyInfoProvider;
import keyproxy.KeyProxy;
import lifecycle.ActivityEventManager;
import localserver.LocalServer;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaCodecList;
import r2keycard.R2KeyCard;
import r2keycard.ShadowR2KeyCardGatt;

/**
 * The one test harness of the job tests: a phone past the app's gates (tests run with
 * @Config(shadows = ShadowR2KeyCardGatt.class)). The app's server setting points at the server stand-in, the
 * account is signed up by e-mail through RubyCloudManager and its registration push as the setup does, the R2
 * card stand-in is paired and logged in as DevicePairFragment pairs it, and the licence the server holds is read
 * by the app's own expiry update.
 */
public final class Phone {
    private static final String CARD = "00:11:22:33:44:55";
    /** The service key a card is bound with at pairing. */
    public static final String SERVICE_KEY = "04"
            + "79be667ef9dcbbac55a06295ce870b07029bfcdb2dce28d959f2815b16f81798"
            + "483ada7726a3c4655da4fbfc0e1108a8fd17b448a68554199c47d08ffb10d4b8";

    public final Application app = RuntimeEnvironment.getApplication();
    public final LocalServer server;
    public final String email;

    private Phone(LocalServer server, String email) {
        this.server = server;
        this.email = email;
    }

    /** Collects one RubyCloudApi callback's answer. */
    public static final class Answer<T> implements Callback.DefaultCallback<T> {
        public volatile T value;
        public volatile RestfulError error;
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

        /** Waits for the answer: its value, or on a failure its error. */
        public Answer<T> await() {
            waitFor(() -> done);
            assertTrue("no answer", done);
            return this;
        }
    }

    /** A new phone: the app's singletons and open database of an earlier test go. */
    private static void forget(Application app) throws Exception {
        for (Class<?> cls : new Class<?>[]{RubyCloudManager.class, KeyDeviceManager.class, SharedPrefManager.class,
                SwitchboardManager.class, RubyLogManager.class, GroupManager.class, PinCodeManager.class}) {
            Field field = cls.getDeclaredField("sInstance");
            field.setAccessible(true);
            field.set(null, null);
        }
        for (Class<?> cls : new Class<?>[]{RubyDatabaseHelper.class, ActivityEventManager.class, IxKeyManager.class,
                FileManager.class, GoogleDriveManager.class}) {
            Field field = cls.getDeclaredField("instance");
            field.setAccessible(true);
            field.set(null, null);
        }
        ApplicationContextHelper.getInstance().setContext(app);
    }

    /** Signs up {@code email} and pairs a card; the licence runs for {@code licenceDays} more days (negative: ran out). */
    public static Phone start(String email, int licenceDays) throws Exception {
        forget(RuntimeEnvironment.getApplication());
        return start(serve(), email, licenceDays);
    }

    /** The app signed up again, as {@code email} on this phone's server: another phone, whose side of a job comes after this one's. */
    public Phone otherPhone(String email) throws Exception {
        leave();
        forget(app);
        RubyCloudApi.getInstance().reset();
        return start(server, email, 30);
    }

    private static Phone start(LocalServer server, String email, int licenceDays) throws Exception {
        System.setProperty("javax.net.ssl.trustStoreType", "JKS");
        Application app = RuntimeEnvironment.getApplication();
        Phone phone = new Phone(server, email);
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

        AtomicInteger result = new AtomicInteger();
        RubyCloudManager.getInstance().requestAccountRegistrationByEmail(true, false, email, "device-token", "",
                done(result));
        waitFor(() -> result.get() != 0);
        String sip = RubyCloudManager.getInstance().getRubyCloudInfo().getSipAccount();
        for (Map<String, Object> push : phone.server.state().takePushes(sip)) {
            // what VoipService hands on when the e-mail's registration message arrives
            RubyCloudManager.getInstance().onReceiveExtMessageRubyRegistration(new VoipRubyRegistrationCommand(
                    (String) push.get("token"), (String) push.get("challenge"), "", "", "", "trace", "r2"));
        }
        phone.pairCard();
        phone.server.state().setLicenseExpiry(email, System.currentTimeMillis() + licenceDays * 86400000L);
        result.set(0);
        RubyCloudManager.getInstance().updateLatestExpireTimeFromServer(new Callback.DefaultCallback<Object>() {
            @Override
            public void onSucceeded(Object o) {
                result.set(-1);
            }

            @Override
            public void onFailed(RestfulError reason) {
                result.set(1);
            }
        });
        waitFor(() -> result.get() != 0);
        return phone;
    }

    /** Starts the server stand-in and points the app's server setting at it. */
    public static LocalServer serve() {
        Application app = RuntimeEnvironment.getApplication();
        ApplicationContextHelper.getInstance().setContext(app);
        LocalServer server = LocalServer.start();
        app.getSharedPreferences("ruby_cloud_server", Context.MODE_PRIVATE).edit()
                .putString("server_url", server.baseUrl()).commit();
        RubyCloudApi.getInstance().reset();
        return server;
    }

    /**
     * The host key as the app makes it when it starts: its AES key in the key store, the key SDK's account, and
     * the host key info the SDK saves, which the returned reference holds.
     */
    public static AtomicReference<String> hostKey(String account) throws Exception {
        AndroidKeyStoreStandIn.install();
        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        generator.init(new KeyGenParameterSpec.Builder("HostKey",
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE).build());
        generator.generateKey();
        KeyProxyManager.getInstance().setAccount(account);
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
        return saved;
    }

    private void pairCard() throws Exception {
        hostKey(email);
        ShadowR2KeyCardGatt.attach(app, CARD, new R2KeyCard("IX-R2-card"));
        // the proxy the card's BLE discovery hands to DevicePairFragment
        Constructor<R2KeyProxy> discovered = R2KeyProxy.class.getDeclaredConstructor(
                String.class, String.class, KeyProxy.KeyProxyType.class, boolean.class);
        discovered.setAccessible(true);
        R2KeyProxy proxy = discovered.newInstance(email, CARD, KeyProxy.KeyProxyType.R2_KEY, false);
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
                keyDeviceInfo.activatedKeyDevice = new KeyDeviceItem("IX-R2-card", CARD, blob, data);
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
        waitFor(() -> result.get() != 0);
        assertEquals(-1, result.get());
        assertTrue(KeyProxyManager.getInstance().isActiveKeyProxyLogin());
    }

    /** As DevicePairFragment's onRequestBindOK keeps the card once the server took its keys. */
    public static void cardVerified() {
        KeyDeviceItem card = KeyDeviceManager.getInstance().getKeyDeviceInfo().activatedKeyDevice;
        card.bR2KeyVerified = true;
        KeyDeviceManager.getInstance().appendPairedKeyDevice(card);
    }

    private static OnRubyCloudCallback done(AtomicInteger result) {
        return new OnRubyCloudCallback() {
            @Override
            public void onSucceeded() {
                result.set(-1);
            }

            @Override
            public void onFailed(RestfulError error) {
                result.set(error == null ? 1 : error.getErrorCode());
            }
        };
    }

    /** Opens a screen with the Intent its caller builds, and lets its server calls come back. */
    public <T extends Activity> T open(Class<T> screen, Intent intent) {
        T activity = Robolectric.buildActivity(screen, intent.setClass(app, screen)).setup().get();
        settle();
        return activity;
    }

    /** Starts the VoIP service as the app's start does (CasperAgentManager), and creates it. */
    public static ServiceController<VoipService> startVoipService(Application app) {
        CasperAgentManager.getInstance().startVoipService(app);
        return Robolectric.buildService(VoipService.class, shadowOf(app).getNextStartedService()).create();
    }

    /** Runs the main looper until the condition holds, or a minute went by. */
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

    /** Waits until the app starts the given screen; returns the Intent it started it with. */
    public static Intent waitForStart(Class<? extends Activity> screen) {
        Intent[] found = new Intent[1];
        waitFor(() -> {
            for (Intent next; found[0] == null && (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
                if (next.getComponent() != null && next.getComponent().getClassName().equals(screen.getName())) {
                    found[0] = next;
                }
            }
            return found[0] != null;
        });
        assertNotNull(screen.getSimpleName() + " not started", found[0]);
        return found[0];
    }

    /** The text as the contact's phone seals a chat message: encrypted for the contact and for this phone. */
    public static String sealedBy(ContactShortcut contact, String text) {
        ContactShortcut self = SharedPrefManager.getInstance().loadSignUpContact();
        AtomicReference<String> sealed = new AtomicReference<>();
        FileCryptoManager.getInstance().encryptTextWithKeys(text, Arrays.asList(contact.getUid(), self.getUid()),
                Arrays.asList(DataUtil.hexStringToBytes(contact.getPublicKey()), DataUtil.hexStringToBytes(self.getPublicKey())),
                new EncryptCallback3() {
                    @Override
                    public void onTextEncrypted(String cipherText, String ephemeralPublicKey, String contentIv, String encryptedKey) {
                        sealed.set(cipherText);
                    }

                    @Override
                    public void onFailed(int errorCode, String errorMessage) {
                    }
                });
        waitFor(() -> sealed.get() != null);
        return sealed.get();
    }

    /** The message dialog the screen shows, or null. */
    public static MessageDialogFragment dialogOf(FragmentActivity screen) {
        for (Fragment f : screen.getSupportFragmentManager().getFragments()) {
            if (f instanceof MessageDialogFragment) return (MessageDialogFragment) f;
        }
        return null;
    }

    /** The QR reader's camera sees a preview frame (NV21) showing the QR code of the text. */
    public static void showToCamera(QRCodeReaderActivity reader, String text) throws Exception {
        int side = 320;
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
        byte[] frame = new byte[side * side * 3 / 2];
        for (int y = 0; y < side; y++) {
            for (int x = 0; x < side; x++) {
                frame[y * side + x] = (byte) (code.get(x, y) ? 0 : 255);
            }
        }
        Field opened = QRCodeView.class.getDeclaredField("camera");
        opened.setAccessible(true);
        Camera camera = (Camera) opened.get(reader.findViewById(R.id.zbarview));
        Camera.Parameters parameters = camera.getParameters();
        parameters.setPreviewSize(side, side);
        camera.setParameters(parameters);
        shadowOf(camera).invokePreviewCallback(frame);
    }

    /** The QR reader that {@code screen} started for a result sees the code of {@code text}; its answer goes back to the screen. */
    public void scan(Activity screen, String text) throws Exception {
        ShadowActivity.IntentForResult toCamera = shadowOf(screen).getNextStartedActivityForResult();
        QRCodeReaderActivity reader = open(QRCodeReaderActivity.class, toCamera.intent);
        showToCamera(reader, text);
        shadowOf(screen).receiveResult(toCamera.intent, shadowOf(reader).getResultCode(), shadowOf(reader).getResultIntent());
        settle();
    }

    /** Where the screens' PNGs go (the start command's and any test's). */
    public static final File SCREENS = new File("target/screens");

    /** Saves what the window {@code root} draws (Robolectric's native graphics) as target/screens/{@code name}.png. */
    public static File screenshot(View root, String name) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        root.draw(new Canvas(bitmap));
        SCREENS.mkdirs();
        File png = new File(SCREENS, name + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return png;
    }

    /** Stores {@code content} at {@code path}, encrypted as the app encrypts a file it keeps in its vault. */
    public static void storeEncrypted(Application app, byte[] content, String path) {
        AtomicInteger stored = new AtomicInteger();
        FileCryptoManager.getInstance(app).encryptStream(new ByteArrayInputStream(content), path, new EncryptCallback2() {
            @Override
            public void onEncryptedFile(String outputFileName) {
            }

            @Override
            public void onAllFileEncrypted(String path) {
                stored.set(-1);
            }

            @Override
            public void onFailed(int error, String reason, String extra) {
                stored.set(error);
            }
        });
        waitFor(() -> stored.get() != 0);
        assertEquals(-1, stored.get());
    }

    /** The row of the contact named {@code name} on the main screen's contacts tab, laid out on a 360x640 screen, or null. */
    public static View contactRow(Activity main, String name) {
        RecyclerView list = main.findViewById(R.id.contact_recycler_view);
        list.measure(View.MeasureSpec.makeMeasureSpec(360, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(640, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 360, 640);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView shown = list.getChildAt(i).findViewById(R.id.contact_name);
            if (shown != null && name.contentEquals(shown.getText())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /** Waits for the first row of the chat that {@code which} picks, as the chat lays its rows out on a 360x640 screen. */
    public static LogItemViewHolder chatRow(HistoryActivity history, Predicate<LogItemViewHolder> which) {
        ListView log = history.findViewById(R.id.logList);
        LogItemViewHolder[] row = new LogItemViewHolder[1];
        waitFor(() -> {
            log.measure(View.MeasureSpec.makeMeasureSpec(360, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(640, View.MeasureSpec.EXACTLY));
            log.layout(0, 0, 360, 640);
            for (int i = 0; i < log.getChildCount() && row[0] == null; i++) {
                Object tag = log.getChildAt(i).getTag();
                if (tag instanceof LogItemViewHolder && which.test((LogItemViewHolder) tag)) {
                    row[0] = (LogItemViewHolder) tag;
                }
            }
            return row[0] != null;
        });
        assertNotNull("no such row in the chat", row[0]);
        return row[0];
    }

    /** Lets what the screens posted (two seconds of the main looper's time) and the server's answers run. */
    public static void settle() {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /** Gives the account an invitation user token, kept as SignUpEmailFragment keeps the one it signed up by. */
    public String addUserToken() {
        String token = server.state().createUserToken(email);
        Answer<TokenRegistrationResponse> bound = new Answer<>();
        RubyCloudApi.getInstance().accountTokenRequestRegistration(token, "device-token", "android", bound);
        assertNotNull(bound.await().value);
        SharedPrefManager.getInstance().saveSignUpContactUserToken(token);
        return token;
    }

    /** A friend on a current app version, saved as an approved contact as the contact sync saves one. */
    public ContactShortcut addFriend(String name) {
        ContactShortcut friend = new ContactShortcut(ContactShortcut.TYPE_ADD_APPROVE, name + "-uid", "0", name,
                name.toLowerCase() + "@example.org", name.toLowerCase() + "@example.org", "", SERVICE_KEY, true, "android", "3.0-300-1");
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
        waitFor(() -> result.get() != 0);
        assertEquals(-1, result.get());
        return friend;
    }

    /**
     * The vendor makes the account a creator (the server stand-in's test-only call); with the main screen open, the
     * contacts' backup and restore, as the toolbox runs them, read the role from the kyc status as the app does.
     */
    public void becomeCreator() {
        server.state().makeCreator(email);
        int files = server.state().fileNames(email).size();
        SwitchboardManager.getInstance().backUpContactAndGroupToS3File();
        waitFor(() -> server.state().fileNames(email).size() == files + 2);
        SwitchboardManager.getInstance().decryptFileToContact(new OnContactToJsonFileCallback() {
            @Override
            public void onSucceeded(String path) {
            }

            @Override
            public void onFailed() {
            }

            @Override
            public void onFileNotExist() {
            }
        });
        waitFor(() -> RR2Manager.getInstance().isSelfRR2RoleRestored());
        assertTrue("no creator", RR2Manager.getInstance().isSelfRR2RoleRestored());
    }

    /** Another phone signs up {@code email} on the server with its own account key, through the endpoints the app uses. */
    public void otherPhoneSignsUp(String email) throws Exception {
        JsonObject started = post(server, "api/accounts/registration/email", "{\"email\":\"" + email + "\"}");
        post(server, "api/accounts/registration", "{\"token\":\"" + started.get("token").getAsString() + "\",\"key\":\"" + SERVICE_KEY + "\"}");
        server.state().setLicenseExpiry(email, System.currentTimeMillis() + 30 * 86400000L);
    }

    /** A plain request to the server stand-in, as another phone or a sender makes it: the answer's JSON. */
    public static JsonObject post(LocalServer server, String path, String body) throws Exception {
        return send(server, "POST", path, body);
    }

    /** The same, by another method; a GET has no body. */
    public static JsonObject send(LocalServer server, String method, String path, String body) throws Exception {
        HttpURLConnection http = (HttpURLConnection) new URL(server.baseUrl() + path).openConnection();
        http.setRequestMethod(method);
        if (body != null) {
            http.setDoOutput(true);
            http.setRequestProperty("Content-Type", "application/json");
            http.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = http.getInputStream()) {
            return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }

    /** The intent the contact list builds when the user taps a contact's row. */
    public Intent chatWith(ContactShortcut contact) {
        return new Intent(app, HistoryActivity.class).putExtra("HistoryActivity.TargetID", contact.getUid());
    }

    public boolean licenceOk() {
        return !SharedPrefManager.getInstance().loadAccountExpiredDate().isExpired(true);
    }

    /** Detaches the card, stops the server and leaves the app's singletons as a new start finds them. */
    public void stop() throws Exception {
        leave();
        server.stop();
        forget(app);
    }

    /** Detaches the card and drops the account's keys. */
    private void leave() throws Exception {
        KeyClientManager.getKeyClientInstance().disconnect();
        settle();
        KeyProxyManager.getInstance().setActiveKeyProxy(null);
        KeyProxyManager.getInstance().accountKey = null;
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        store.deleteEntry("HostKey");
    }
}
