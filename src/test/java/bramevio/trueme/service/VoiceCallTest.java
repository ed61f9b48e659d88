package bramevio.trueme.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import androidkeystore.AndroidKeyStoreStandIn;
import bramevio.trueme.cloud.ruby.RubyCloudApi;
import bramevio.trueme.cloud.ruby.model.Entrance;
import bramevio.trueme.fcm.MyFirebaseMessagingService;
import bramevio.trueme.model.CasperAgentManager;
import bramevio.trueme.model.SharedPrefManager;
import bramevio.trueme.model.models.ContactShortcut;
import bramevio.trueme.model.models.DomainEntrance;
import bramevio.trueme.model.models.RubyCloudInfo;
import bramevio.trueme.ui.call.ContactDialingActivity;

import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ix.r2.ruby.keyclient.KeyClientManager;
import com.ix.sdk.key.KeyAttacher;
import com.ix.sdk.key.KeyProxyManager;
import com.ix.sdk.key.R2KeyProxy;
import com.ix.sdk.key.SerializedKeyProxy;

import keyproxy.HostKeyInfoProvider;
import keyproxy.KeyProxy;
import localserver.LocalServer;
import r2keycard.R2KeyCard;
import r2keycard.ShadowR2KeyCardGatt;
import signaling.SignalingRelay;

import io.socket.client.IO;
import io.socket.client.Socket;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import javax.crypto.KeyGenerator;

/**
 * A voice call between two accounts: the caller's app dials from the dialing screen, joins the
 * call's room on the signalling relay and sends its offer as a push through the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowR2KeyCardGatt.class, ShadowR2KeyCardGatt.Advertising.class})
public class VoiceCallTest {
    /** a valid secp256k1 point, as the service key and the callee's contact public key */
    private static final String BOB_KEY = "04"
            + "79be667ef9dcbbac55a06295ce870b07029bfcdb2dce28d959f2815b16f81798"
            + "483ada7726a3c4655da4fbfc0e1108a8fd17b448a68554199c47d08ffb10d4b8";
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowApplication shadowApp = shadowOf(app);
    private final SharedPrefManager prefs = SharedPrefManager.getInstance(app);
    private LocalServer server;
    private ServiceController<VoipService> voip;
    private String alice;
    private String bob;
    private String callId;
    private SignalingRelay relay;

    static {
        System.setProperty("javax.net.ssl.trustStoreType", "JKS");
    }

    @After
    public void stop() throws Exception {
        if (voip != null) voip.destroy();
        if (relay != null) relay.stop();
        if (server != null) server.stop();
        KeyClientManager.getKeyClientInstance().disconnect();
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        KeyProxyManager.getInstance().setActiveKeyProxy(null);
        KeyProxyManager.getInstance().accountKey = null;
    }

    private static void waitUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 6000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** Signs an e-mail up on the server stand-in, licensed for a year; returns its sip account. */
    private String signUp(String email) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + "api/accounts/registration/email?email=" + email).openConnection();
        c.setRequestMethod("POST");
        try (InputStream in = c.getInputStream()) {
            String sip = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject().get("sipAccount").getAsString();
            server.state().setLicenseExpiry(email, System.currentTimeMillis() + Duration.ofDays(365).toMillis());
            server.state().takePushes(sip);   // the sign-up's own push
            return sip;
        }
    }

    /** The caller's key card, paired and logged in, as after the splash screen's unlock. */
    private void pairCard() throws Exception {
        AndroidKeyStoreStandIn.install();
        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        generator.init(new KeyGenParameterSpec.Builder("HostKey", KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_CBC).setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE).build());
        generator.generateKey();
        KeyProxyManager.getInstance().setAccount("alice@example.org");
        AtomicReference<String> saved = new AtomicReference<>();
        KeyProxyManager.getInstance().setHostKeyCryptoProvider(new HostKeyInfoProvider() {
            @Override
            public String getHostKeyInfo(android.content.Context context) {
                return saved.get();
            }

            @Override
            public void setHostKeyInfo(android.content.Context context, String info) {
                saved.set(info);
            }
        });
        ShadowR2KeyCardGatt.attach(app, "00:11:22:33:44:55", new R2KeyCard("IX R2 card"));
        AtomicReference<KeyProxy> found = new AtomicReference<>();
        KeyProxyManager.getInstance().startDiscovery(KeyProxy.KeyProxyType.R2_KEY, new KeyProxy.DiscoveryCallback() {
            @Override
            public void onDiscoverStart() {
            }

            @Override
            public void onDiscovered(KeyProxy keyProxy) {
                found.set(keyProxy);
            }

            @Override
            public void onDiscoverFinished() {
            }
        });
        waitUntil(() -> found.get() != null);
        KeyProxyManager.getInstance().stopDiscovery(KeyProxy.KeyProxyType.R2_KEY);
        R2KeyProxy proxy = (R2KeyProxy) found.get();
        AtomicInteger result = new AtomicInteger();
        KeyAttacher.performOOBE(app, proxy, new SerializedKeyProxy.Builder().setName("alice@example.org").setKeyString(BOB_KEY).build(),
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
        waitUntil(() -> result.get() != 0);
        assertEquals(-1, result.get());
    }

    /** Alice's phone, its card unlocked, dials Bob from the dialing screen; returns the offer queued for Bob. */
    private Map<String, Object> dial() throws Exception {
        server = LocalServer.start();
        relay = SignalingRelay.start();
        alice = signUp("alice@example.org");
        bob = signUp("bob@example.org");
        app.getSharedPreferences("ruby_cloud_server", 0).edit().putString("server_url", server.baseUrl()).commit();
        RubyCloudApi.getInstance().reset();
        Entrance entrance = new Entrance();
        entrance.setting = entrance.new Setting();
        entrance.signaling = server.baseUrl();
        entrance.ninjasignaling = relay.url();
        prefs.saveDomainEntrance(new DomainEntrance(entrance));
        RubyCloudInfo info = new RubyCloudInfo();
        info.setUid("alice-uid");
        prefs.saveRubyCloudInfo(info);
        prefs.saveVoipAccount(alice);
        pairCard();
        CasperAgentManager.getInstance().startVoipService(app);
        voip = Robolectric.buildService(VoipService.class, shadowApp.getNextStartedService());
        voip.create().startCommand(0, 1);

        ContactShortcut contact = new ContactShortcut();
        contact.setUsername("Bob");
        contact.setSipAccount(bob);
        contact.setPublicKey(BOB_KEY);
        Robolectric.buildActivity(ContactDialingActivity.class, new Intent(app, ContactDialingActivity.class)
                .putExtra("extra_contact_shortcut", new Gson().toJson(contact))).create();
        Intent dial = shadowApp.getNextStartedService();
        assertEquals("voip_dial", dial.getAction());
        voip.withIntent(dial).startCommand(0, 2);
        callId = voip.get().phoneCore.getForegroundCall().getCallId().toString();

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        List<Map<String, Object>> pushes = new ArrayList<>();
        waitUntil(() -> pushes.addAll(server.state().takePushes(bob)));
        assertEquals(1, pushes.size());
        return pushes.get(0);
    }

    private static String text(Object json) {
        return JsonParser.parseString(String.valueOf(json)).getAsString();
    }

    @Test
    public void dialingSendsTheOfferAsAPushAndJoinsTheCallsRelayRoom() throws Exception {
        Map<String, Object> offer = dial();
        assertEquals(1, relay.roomSize(callId));
        assertEquals("offer", text(offer.get("code")));
        assertEquals(alice, offer.get("from"));
        assertEquals(callId, text(offer.get("id")));
        JsonObject data = JsonParser.parseString(text(offer.get("data"))).getAsJsonObject();
        assertTrue(data.get("desc").getAsString().contains("a=ix_ephemeral_pub_key:"));
        assertFalse(voip.get().phoneCore.getForegroundCall().isEnded());
    }

    /**
     * Bob's phone gets Alice's offer as an FCM push: it joins the call's relay room, acks the offer
     * there to the caller's side, and rings with the incoming call.
     */
    @Test
    public void offerPushRingsTheCalleeWhoAcksThroughTheRelay() throws Exception {
        Map<String, Object> offer = dial();
        List<String> acks = new CopyOnWriteArrayList<>();
        IO.Options options = new IO.Options();
        options.forceNew = true;
        options.transports = new String[]{"websocket"};
        options.query = "signalingUUID=" + callId;
        Socket callerSide = IO.socket(relay.url(), options);
        callerSide.on(callId + "_offerack", args -> acks.add(String.valueOf(args[0])));
        callerSide.connect();
        waitUntil(() -> relay.roomSize(callId) == 2);

        // the same app, now Bob's
        voip.destroy();
        prefs.saveVoipAccount(bob);
        ContactShortcut self = new ContactShortcut();
        self.setEmail("bob@example.org");
        self.setSipAccount(bob);
        prefs.saveSignUpContact(self);
        shadowApp.grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.RECORD_AUDIO);
        // the phone's ringtone, as the media player finds it
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Settings.System.DEFAULT_RINGTONE_URI),
                new ShadowMediaPlayer.MediaInfo(30000, 0));
        CasperAgentManager.getInstance().startVoipService(app);
        voip = Robolectric.buildService(VoipService.class, shadowApp.getNextStartedService());
        voip.create().startCommand(0, 1);
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onMessageReceived(
                new RemoteMessage.Builder("sender@fcm.googleapis.com").addData("msgfrom", alice).addData("msgto", bob)
                        .addData("msgid", callId).addData("msgcode", "offer").addData("msgtype", "req")
                        .addData("msgdata", text(offer.get("data"))).build());
        voip.withIntent(shadowApp.getNextStartedService()).startCommand(0, 2);
        waitUntil(() -> !acks.isEmpty());
        callerSide.close();

        assertEquals(1, acks.size());
        VoipCall ringing = voip.get().phoneCore.getForegroundCall();
        assertEquals(alice, ringing.getToNumber());
        assertEquals(1, ringing.getDirection());
    }
}
