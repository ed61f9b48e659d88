package bramevio.trueme.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;

import app.notification.NotificationHelper;
import bramevio.trueme.Phone;
import bramevio.trueme.fcm.MyFirebaseMessagingService;
import bramevio.trueme.cloud.ruby.model.Entrance;
import bramevio.trueme.model.CasperAgentManager;
import bramevio.trueme.model.RubyCloudManager;
import bramevio.trueme.model.SharedPrefManager;
import bramevio.trueme.model.SwitchboardManager;
import bramevio.trueme.model.models.ContactShortcut;
import bramevio.trueme.model.models.DomainEntrance;
import bramevio.trueme.ui.call.ContactDialingActivity;
import bramevio.trueme.ui.call.ContactIncomingActivity;

import com.fiziico.r2.R;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.socket.client.IO;
import io.socket.client.Socket;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import r2keycard.ShadowR2KeyCardGatt;

/**
 * A voice call between this phone and another through the signalling stand-in, with the app's VoIP
 * service as the app starts it, answered and carried to its end on either side: the other phone is
 * played on the call's relay room with the channels and data the app's own signalling uses, and the
 * media engine's stand-in connects once both descriptions and a remote candidate are in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowR2KeyCardGatt.class)
public class TwoPhonesTest {
    private static final String SDP = "v=0\r\no=- 1 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\nm=audio 9 UDP/TLS/RTP/SAVPF 111\r\n"
            + "a=rtpmap:111 opus/48000/2\r\n";
    private static final String CANDIDATE = "{\"sdp\":\"candidate:1 1 udp 2122260223 127.0.0.1 9 typ host\",\"sdpMid\":\"0\",\"sdpMLineIndex\":0}";
    private Phone phone;
    private ServiceController<VoipService> voip;
    private Socket otherPhone;
    /** what the app sent on each channel of the call's room */
    private final Map<String, String> heard = new ConcurrentHashMap<>();

    @After
    public void stop() throws Exception {
        if (otherPhone != null) otherPhone.close();
        if (voip != null) voip.destroy();
        if (phone != null) phone.stop();
    }

    /** Starts the VoIP service as the app does once signed in, with the domain's entrance (its signalling host) the splash screen fetches. */
    static ServiceController<VoipService> startVoip(Phone phone) {
        Phone.Answer<Entrance> entrance = new Phone.Answer<>();
        RubyCloudManager.getInstance().getDomainEntrance(entrance);
        assertNotNull(entrance.await().value);
        ShadowApplication app = shadowOf(phone.app);
        while (app.getNextStartedService() != null) {
            // what the sign-up started before
        }
        CasperAgentManager.getInstance().startVoipService(phone.app);
        ServiceController<VoipService> voip = Robolectric.buildService(VoipService.class, app.getNextStartedService());
        voip.create().startCommand(0, 1);
        return voip;
    }

    /** Hands the service the next command the app started it with, which must have this action. */
    static void deliver(Phone phone, ServiceController<VoipService> voip, String action) {
        Intent next;
        do {
            next = shadowOf(phone.app).getNextStartedService();
        } while (next != null && !action.equals(next.getAction()));
        assertEquals(action, next == null ? null : next.getAction());
        voip.withIntent(next).startCommand(0, 3);
    }

    /** The other phone joins the call's room on the relay and records what the app sends there. */
    private void otherPhoneJoins(String callId, String... channels) {
        IO.Options options = new IO.Options();
        options.forceNew = true;
        options.transports = new String[]{"websocket"};
        options.query = "signalingUUID=" + callId;
        otherPhone = IO.socket(java.net.URI.create(phone.server.baseUrl()), options);
        for (String channel : channels) {
            otherPhone.on(callId + "_" + channel, args -> heard.put(channel, String.valueOf(args[0])));
        }
        otherPhone.connect();
        Phone.waitFor(otherPhone::connected);
        assertTrue(otherPhone.connected());
    }

    private static String desc(String json) {
        return JsonParser.parseString(json).getAsJsonObject().get("desc").getAsString();
    }

    /** A call from {@code caller} comes in: its offer as a push, the app acks it on the call's room. Returns the call id. */
    private String rings(String caller) {
        String callId = UUID.randomUUID().toString();
        otherPhoneJoins(callId, "offerack", "answer", "calleeicedcandidate", "calleebye");
        // the phone's ringtone, as the media player finds it
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(phone.app, Settings.System.DEFAULT_RINGTONE_URI),
                new ShadowMediaPlayer.MediaInfo(30000, 0));
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onMessageReceived(
                new RemoteMessage.Builder("sender@fcm.googleapis.com").addData("msgfrom", caller)
                        .addData("msgto", SharedPrefManager.getInstance().loadVoipAccount()).addData("msgid", callId)
                        .addData("msgcode", "offer").addData("msgtype", "req")
                        .addData("msgdata", "{\"desc\":\"" + SDP.replace("\r\n", "\\r\\n") + "\"}").build());
        deliver(phone, voip, "voip_fcm_offer");
        Phone.waitFor(() -> heard.containsKey("offerack"));
        assertTrue(heard.containsKey("offerack"));
        return callId;
    }

    /**
     * Alice (a contact) calls: her offer comes as a push, the phone rings with the call notification,
     * whose screen answers; the engine connects, the screen shows the talking controls, and its
     * hang-up ends the call with a bye to Alice.
     */
    @Test
    public void theCalleeAnswersOnTheIncomingScreenTalksAndHangsUp() throws Exception {
        phone = Phone.start("bob@example.org", 30);
        ContactShortcut alice = phone.addFriend("Alice");
        voip = startVoip(phone);
        String callId = rings(alice.getSipAccount());
        Phone.settle();

        // no draw-over permission: the call notification's full-screen intent opens the screen over the locked phone
        shadowOf((KeyguardManager) phone.app.getSystemService(Context.KEYGUARD_SERVICE)).setKeyguardLocked(true);
        NotificationManager notifications = (NotificationManager) phone.app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification ringing = shadowOf(notifications).getNotification(NotificationHelper.callNotificationId);
        ContactIncomingActivity screen = Robolectric.buildActivity(ContactIncomingActivity.class,
                shadowOf(ringing.fullScreenIntent).getSavedIntent()).setup().get();
        assertEquals(2, SwitchboardManager.getInstance().getCallingState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.confirm_button).getVisibility());

        screen.findViewById(R.id.confirm_button).performClick();
        deliver(phone, voip, "voip_answer");
        Phone.waitFor(() -> heard.containsKey("answer") && heard.containsKey("calleeicedcandidate"));
        assertTrue(desc(heard.get("answer")).startsWith("v=0"));
        otherPhone.emit(callId + "_callericedcandidate", CANDIDATE);
        Phone.waitFor(() -> SwitchboardManager.getInstance().getCallingState() == 3);
        Phone.settle();
        assertEquals(3, SwitchboardManager.getInstance().getCallingState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.talking_button_container).getVisibility());
        assertTrue(screen.findViewById(R.id.mute_button).isEnabled());

        screen.findViewById(R.id.hang_up_phone_button).performClick();
        deliver(phone, voip, "voip_endcall");
        Phone.waitFor(() -> heard.containsKey("calleebye"));
        assertEquals(1000, JsonParser.parseString(heard.get("calleebye")).getAsJsonObject().get("reason").getAsInt());
        assertNull(voip.get().phoneCore.getForegroundCall());
        assertTrue(screen.isFinishing());
    }

    /** A caller who is not among the contacts never rings: the service ends the call and a bye goes back. */
    @Test
    public void aCallFromSomeoneNotInTheContactsIsEndedUnrung() throws Exception {
        phone = Phone.start("bob@example.org", 30);
        voip = startVoip(phone);
        rings("sip-Mallory");
        Phone.settle();
        deliver(phone, voip, "voip_endcall");
        Phone.waitFor(() -> heard.containsKey("calleebye"));
        assertTrue(heard.containsKey("calleebye"));
        assertNull(voip.get().phoneCore.getForegroundCall());
        NotificationManager notifications = (NotificationManager) phone.app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNull(shadowOf(notifications).getNotification(NotificationHelper.callNotificationId));
        assertEquals(0, SwitchboardManager.getInstance().getCallingState());
    }

    /** Alice's phone calls Bob while the domain's signalling host does not answer: the call ends, it does not hang. */
    @Test
    public void aCallWhoseSignallingHostCannotBeReachedEnds() throws Exception {
        phone = Phone.start("alice@example.org", 30);
        ContactShortcut bob = phone.addFriend("Bob");
        voip = startVoip(phone);
        int closedPort;
        try (java.net.ServerSocket free = new java.net.ServerSocket(0)) {
            closedPort = free.getLocalPort();
        }
        JsonObject entrance = new Gson().toJsonTree(SharedPrefManager.getInstance().loadDomainEntrance()).getAsJsonObject();
        entrance.addProperty("mNinjaSignaling", "http://127.0.0.1:" + closedPort);
        SharedPrefManager.getInstance().saveDomainEntrance(new Gson().fromJson(entrance, DomainEntrance.class));
        Robolectric.buildActivity(ContactDialingActivity.class,
                new Intent(phone.app, ContactDialingActivity.class).putExtra("extra_contact_shortcut", new Gson().toJson(bob))).setup();
        deliver(phone, voip, "voip_dial");
        assertNotNull(voip.get().phoneCore.getForegroundCall());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));   // the service starts the call after a pause
        Phone.waitFor(() -> voip.get().phoneCore.getForegroundCall() == null);
        assertNull(voip.get().phoneCore.getForegroundCall());
    }

    /**
     * Alice's phone calls Bob from the dialing screen and sends the offer as a push; Bob's phone
     * acks, answers and sends its candidate; the call connects, and Bob's bye ends it on Alice's side.
     */
    @Test
    public void theCallerIsAnsweredTalksAndIsHungUpOn() throws Exception {
        phone = Phone.start("alice@example.org", 30);
        ContactShortcut bob = phone.addFriend("Bob");
        voip = startVoip(phone);
        ContactDialingActivity screen = Robolectric.buildActivity(ContactDialingActivity.class,
                new Intent(phone.app, ContactDialingActivity.class).putExtra("extra_contact_shortcut", new Gson().toJson(bob)))
                .setup().get();
        deliver(phone, voip, "voip_dial");
        String callId = voip.get().phoneCore.getForegroundCall().getCallId().toString();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));   // the service starts the call after a pause
        // the offer goes to Bob as a push, its description carrying the call's ephemeral key
        List<Map<String, Object>> pushes = new ArrayList<>();
        Phone.waitFor(() -> pushes.addAll(phone.server.state().takePushes(bob.getSipAccount())));
        assertEquals(1, pushes.size());
        assertEquals("\"offer\"", String.valueOf(pushes.get(0).get("code")));
        assertTrue(String.valueOf(pushes.get(0).get("data")).contains("a=ix_ephemeral_pub_key:"));
        otherPhoneJoins(callId, "answerack", "callericedcandidate", "callerbye");

        otherPhone.emit(callId + "_offerack", "{\"message\":\"start ringing\",\"bContact\":\"true\"}");
        otherPhone.emit(callId + "_answer", "{\"desc\":\"" + SDP.replace("\r\n", "\\r\\n") + "\"}");
        Phone.waitFor(() -> heard.containsKey("answerack") && heard.containsKey("callericedcandidate"));
        assertTrue(heard.containsKey("answerack"));
        otherPhone.emit(callId + "_calleeicedcandidate", CANDIDATE);
        Phone.waitFor(() -> SwitchboardManager.getInstance().getCallingState() == 3);
        assertEquals(3, SwitchboardManager.getInstance().getCallingState());

        otherPhone.emit(callId + "_calleebye", "{\"reason\":1000}");
        Phone.waitFor(() -> voip.get().phoneCore.getForegroundCall() == null);
        Phone.settle();
        assertNull(voip.get().phoneCore.getForegroundCall());
        assertEquals(0, SwitchboardManager.getInstance().getCallingState());
        assertTrue(screen.isFinishing());
    }
}
