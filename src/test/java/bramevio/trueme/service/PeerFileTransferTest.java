package bramevio.trueme.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import app.util.NotificationIdHelper;

import bramevio.trueme.Phone;
import bramevio.trueme.cloud.ruby.sharefile.ShareFileApi;
import bramevio.trueme.cloud.ruby.sharefile.ShareFilePayload;
import bramevio.trueme.cloud.ruby.sharefile.ShareFileReceiver;
import bramevio.trueme.fcm.MyFirebaseMessagingService;
import bramevio.trueme.model.SecureFileManager;
import bramevio.trueme.model.SharedPrefManager;
import bramevio.trueme.model.models.ContactShortcut;
import bramevio.trueme.model.models.P2PWebsocketChannelCommand;
import bramevio.trueme.rtc.sharefile.RubyFileListener;
import bramevio.trueme.rtc.sharefile.RubySocketBase;
import bramevio.trueme.rtc.sharefile.SocketConnectionManager;

import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import r2keycard.ShadowR2KeyCardGatt;
import util.FileUtils;

/**
 * Secure peer-to-peer file transfer (rtc/sharefile) between two sessions on the signalling stand-in:
 * the sending session is the app's own RubyFileSender on a share channel, the receiving one is what
 * the app's VoIP service starts when a push names that channel. (The share sockets' manager,
 * SecureFileManager and the share channel client keep the first Application and server they see, so
 * each case starts them anew.)
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowR2KeyCardGatt.class)
public class PeerFileTransferTest {
    private Phone phone;
    private ServiceController<VoipService> voip;
    private ContactShortcut alice;
    private String bob;
    private String signaling;
    private String channel;

    @Before
    public void forgetTheShareManagers() throws Exception {
        for (Field field : new Field[]{SocketConnectionManager.class.getDeclaredField("sInstance"),
                SecureFileManager.class.getDeclaredField("sInstance"), ShareFileApi.class.getDeclaredField("sRetrofit")}) {
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    @After
    public void stop() throws Exception {
        if (voip != null) voip.destroy();
        if (phone != null) phone.stop();
    }

    /** Bob's phone, with Alice as a friend and its VoIP service up, and the share channel Alice's phone opens for Bob. */
    private void aliceOpensAShareChannelToBob() throws Exception {
        phone = Phone.start("bob@example.org", 30);
        alice = phone.addFriend("Alice");
        voip = TwoPhonesTest.startVoip(phone);
        bob = SharedPrefManager.getInstance().loadVoipAccount();
        signaling = SharedPrefManager.getInstance().loadDomainEntrance().getEntranceSignaling();
        channel = ShareFileApi.createChannel(alice.getSipAccount(), new ShareFilePayload(true, 1, "ShareFile",
                new ShareFileReceiver(new String[]{bob})), SharedPrefManager.getInstance().loadDomainEntrance()).toBlocking().first()[0];
    }

    /** Alice's push naming the channel, as Bob's phone's messaging service gets it and hands it to the VoIP service. */
    private void aliceTellsBobTheChannel() {
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onMessageReceived(
                new RemoteMessage.Builder("sender@fcm.googleapis.com").addData("msgfrom", alice.getSipAccount())
                        .addData("msgto", bob).addData("msgid", UUID.randomUUID().toString()).addData("msgcode", "msg")
                        .addData("msgtype", "req").addData("msgdata", new Gson().toJson(new P2PWebsocketChannelCommand(channel))).build());
        TwoPhonesTest.deliver(phone, voip, "voip_fcm_push");
    }

    /**
     * Alice's phone opens a share channel on the signalling host and its file sender joins it, then
     * tells Bob the channel in a push; Bob's phone joins the channel as receiver, the file comes
     * over the relay into Alice's secret folder on Bob's phone, and its notification opens the chat.
     */
    @Test
    public void aFileComesPeerToPeerOverTheShareChannelAPushNames() throws Exception {
        aliceOpensAShareChannelToBob();

        // Alice's file sender, as her phone's SecureFileManager starts one on the channel
        byte[] content = new byte[5000];
        new Random(7).nextBytes(content);
        File sent = new File(phone.app.getCacheDir(), "minutes.pdf");
        Files.write(sent.toPath(), content);
        Map<String, String> sender = new ConcurrentHashMap<>();
        SocketConnectionManager.getInstance(phone.app).newRubyFileSender(Collections.singletonList(bob),
                Collections.singletonList(sent), signaling + "/v1/channel/" + channel + "/ws?client_id=", new RubyFileListener() {
                    @Override
                    public void onConnected(RubySocketBase socket, String url) {
                        sender.put("connected", url);
                    }

                    @Override
                    public void onInit(RubySocketBase socket, String fileName, long fileSize) {
                    }

                    @Override
                    public void onError(RubySocketBase socket, String fileName, String reason) {
                        sender.put("error", reason);
                    }

                    @Override
                    public void onProgress(RubySocketBase socket, String fileName, int progress) {
                    }

                    @Override
                    public void onFinished(RubySocketBase socket, String fileName, String filePath) {
                        sender.put("finished", fileName);
                    }
                });
        Phone.waitFor(() -> sender.containsKey("connected"));

        aliceTellsBobTheChannel();
        File received = new File(FileUtils.getSecretFolderPath(phone.app, alice.getUid(), "documentsFiles"), "minutes.pdf");
        Phone.waitFor(() -> sender.containsKey("finished") && received.exists());
        assertNull(sender.get("error"));
        assertArrayEquals(content, Files.readAllBytes(received.toPath()));
        // the received-file log is stored, then its notification opens the chat with Alice
        NotificationManager notifications = (NotificationManager) phone.app.getSystemService(Context.NOTIFICATION_SERVICE);
        int id = NotificationIdHelper.getNotificationId(alice.getEmail());
        Phone.waitFor(() -> shadowOf(notifications).getNotification(id) != null);
        Notification shown = shadowOf(notifications).getNotification(id);
        assertNotNull(shown);
        assertEquals(alice.getUid(), shadowOf(shown.contentIntent).getSavedIntent().getStringExtra("HistoryActivity.TargetID"));
    }

    /** Bob's phone cannot open the temp file of a file that comes (a folder holds its name): the share ends with an error. */
    @Test
    public void aFileWhoseTempFileCannotBeOpenedEndsTheShareWithAnError() throws Exception {
        aliceOpensAShareChannelToBob();
        assertTrue(new File(phone.app.getFilesDir(), ".download/minutes.pdf.temp").mkdirs());
        // what the share sockets report, by socket type (1 sends, 2 receives)
        Map<String, String> seen = new ConcurrentHashMap<>();
        SocketConnectionManager.getInstance(phone.app).addListener(new RubyFileListener() {
            @Override
            public void onConnected(RubySocketBase socket, String url) {
                seen.put(socket.getType() + " connected", url);
            }

            @Override
            public void onInit(RubySocketBase socket, String fileName, long fileSize) {
            }

            @Override
            public void onError(RubySocketBase socket, String fileName, String reason) {
                seen.put(socket.getType() + " error", String.valueOf(fileName));
            }

            @Override
            public void onProgress(RubySocketBase socket, String fileName, int progress) {
            }

            @Override
            public void onFinished(RubySocketBase socket, String fileName, String filePath) {
                seen.put(socket.getType() + " finished", fileName);
            }
        });
        File sent = new File(phone.app.getCacheDir(), "minutes.pdf");
        Files.write(sent.toPath(), new byte[5000]);
        SocketConnectionManager.getInstance(phone.app).newRubyFileSender(Collections.singletonList(bob),
                Collections.singletonList(sent), signaling + "/v1/channel/" + channel + "/ws?client_id=", null);
        Phone.waitFor(() -> seen.containsKey("1 connected"));

        aliceTellsBobTheChannel();
        Phone.waitFor(() -> seen.containsKey("2 error") || seen.containsKey("1 finished") || seen.containsKey("1 error"));
        Phone.settle();
        assertEquals("minutes.pdf", seen.get("2 error"));
        assertNull(seen.get("2 finished"));
    }
}
