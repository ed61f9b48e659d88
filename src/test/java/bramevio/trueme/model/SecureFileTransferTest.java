/*
 * Sends an encrypted vault file from Alice to Bob through the test server's file slots, then
 * receives it back. The setup signs Alice in and signs Bob up on the server, saves Bob as an
 * approved contact with a fixed public key, fetches the domain entrance, rebuilds the file
 * manager's folders and starts the VoIP service. The first test sends a note, downloads the slot
 * from the URL in the hand-off message, and checks that its header holds a key entry for exactly
 * the two accounts. It then replays that message as Bob's push and checks that the received copy
 * matches the slot byte for byte and decrypts to the note. The second test shows that a plain file
 * and a missing path are both refused at once, leave no log and start no service.
 */
package bramevio.trueme.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import app.files.EncryptedTuple;
import bramevio.trueme.Phone;
import app.files.FileManager;
import bramevio.trueme.cloud.ruby.Callback;
import bramevio.trueme.cloud.ruby.model.Entrance;
import bramevio.trueme.cloud.ruby.model.RestfulError;
import bramevio.trueme.database.model.LogItem;
import bramevio.trueme.fcm.MyFirebaseMessagingService;
import bramevio.trueme.model.listeners.OnRubyLogCallback;
import bramevio.trueme.model.listeners.OnSecretFileCallback;
import bramevio.trueme.model.models.ContactShortcut;
import bramevio.trueme.service.VoipService;
import callback.DecryptCallback;
import crypto.CryptoFile;
import crypto.FileCryptoManager;
import com.ix.r2.ruby.keyclient.util.DataUtil;

import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import localserver.State;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import r2keycard.ShadowR2KeyCardGatt;

/**
 * Secure file transfer between two accounts through the server's file slots: Alice's phone sends a
 * file of its vault to Bob, and takes a file Bob's phone shares with her.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowR2KeyCardGatt.class)
public class SecureFileTransferTest {
    /**
     * Public key, as hex, given to Bob's contact entry; the slot header must later hold exactly
     * this string beside Bob's uid.
     */
    private static final String BOB_KEY = "04"
            + "79be667ef9dcbbac55a06295ce870b07029bfcdb2dce28d959f2815b16f81798"
            + "483ada7726a3c4655da4fbfc0e1108a8fd17b448a68554199c47d08ffb10d4b8";
    private final Application app = RuntimeEnvironment.getApplication();
    private Phone phone;
    private ContactShortcut bob;
    private ServiceController<VoipService> voip;

    @Before
    public void aliceWithBobAsContact() throws Exception {
        phone = Phone.start("alice@example.org", 30);
        phone.otherPhoneSignsUp("bob@example.org");
        State.Account account = phone.server.state().account("bob@example.org");
        // The contact carries the uid, SIP account and email that the server has just assigned to
        // Bob, so whatever the app sends to this contact reaches that server account.
        bob = new ContactShortcut(ContactShortcut.TYPE_ADD_APPROVE, account.uid, "0", "Bob", account.sipAccount,
                account.email, "", BOB_KEY, true, "android", "3.0-300-1");
        // The save answers through a callback: 0 means no answer yet, -1 means success and 1 means
        // failure; the wait below ends on either answer.
        AtomicInteger saved = new AtomicInteger();
        SwitchboardManager.getInstance().insertOrUpdate(bob, new Callback.NormalCallback() {
            @Override
            public void onSucceeded() {
                saved.set(-1);
            }

            @Override
            public void onFail() {
                saved.set(1);
            }
        });
        // Polls until the callback has set the counter to a non-zero value.
        Phone.waitFor(() -> saved.get() != 0);
        // as the splash screen fetches the domain's service URLs, MainActivity's onCreate lays out
        // the vault, and the app's start runs the VoIP service
        AtomicInteger entrance = new AtomicInteger();
        // The entrance fetch uses the same 0, -1, 1 counter pattern, so setup goes on only after
        // the fetch has answered.
        RubyCloudManager.getInstance().getDomainEntrance(new Callback.DefaultCallback<Entrance>() {
            @Override
            public void onSucceeded(Entrance e) {
                entrance.set(-1);
            }

            @Override
            public void onFailed(RestfulError error) {
                entrance.set(1);
            }
        });
        Phone.waitFor(() -> entrance.get() != 0);
        // Clears the file manager's static instance, so the getInstance(app) call below builds a
        // new manager before the folders are laid out.
        java.lang.reflect.Field files = FileManager.class.getDeclaredField("instance");
        files.setAccessible(true);
        files.set(null, null);   // each test's app has files of its own
        FileManager.getInstance(app).createAppFolders();
        // Keeps the service controller, because the push intent must be run through it later and
        // the service must be destroyed after the test.
        voip = Phone.startVoipService(app);
    }

    @After
    public void stop() throws Exception {
        voip.destroy();
        phone.stop();
    }

    /**
     * Reads the whole response body at a URL into memory and closes the stream; used to fetch the
     * slot named in the hand-off message.
     */
    private static byte[] get(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }

    @Test
    public void aVaultFileGoesToBobThroughAFileSlotAndBobsFileLandsInAlicesFolder() throws Exception {
        // a note in Alice's vault, encrypted by the app for herself
        String note = FileManager.getDocumentsFolderPath(app) + "note.txt";
        Phone.storeEncrypted(app, "meet at noon".getBytes(StandardCharsets.UTF_8), note);

        // what the chat's send-file action does
        AtomicReference<Object> sent = new AtomicReference<>();
        // The callback stores either the log item or the Error in one holder, so if the send fails
        // the assertion message below shows the error.
        SecureFileManager.getInstance().sendSecureFileV2(bob, note, new OnSecretFileCallback() {
            @Override
            public void onSucceeded(LogItem logItem) {
                sent.set(logItem);
            }

            @Override
            public void onFailed(Error error) {
                sent.set(error);
            }
        });
        Phone.waitFor(() -> sent.get() != null);
        assertTrue(String.valueOf(sent.get()), sent.get() instanceof LogItem);
        // The send passes its message on by starting a service with action "shared_file_download",
        // addressed to Bob's SIP account; the extra holds the JSON message with the command
        // "p2p_fileservice" and the slot's url.
        Intent handOn = shadowOf(app).getNextStartedService();
        assertEquals("shared_file_download", handOn.getAction());
        assertEquals(bob.getSipAccount(), handOn.getStringExtra("account"));
        JSONObject message = new JSONObject(handOn.getStringExtra("shared_file_download"));
        assertEquals("p2p_fileservice", message.getString("cmd"));

        // the slot holds the note under a header that lets Bob's key open it, beside Alice's own
        File copy = File.createTempFile("slot", ".txt");
        Files.write(copy.toPath(), get(message.getString("url")));
        CryptoFile slot = new CryptoFile(copy, "r");
        assertTrue(slot.isIxFile());
        Map<String, String> keys = new HashMap<>();
        // Maps each secret entry's id, trimmed, to the hex form of its public key. Map equality
        // then requires exactly Alice's and Bob's entries, so an extra or missing entry fails the
        // test.
        for (Object tuple : slot.getHeader().getSecretTuples()) {
            keys.put(((EncryptedTuple) tuple).id.trim(), DataUtil.bytesToHexString(((EncryptedTuple) tuple).selfPublicKey));
        }
        ContactShortcut alice = SharedPrefManager.getInstance().loadSignUpContact();
        assertEquals(Map.of(alice.getUid(), alice.getPublicKey(), bob.getUid(), BOB_KEY), keys);

        // Bob's phone shares the same slot back with Alice: his message reaches her phone as a push
        MyFirebaseMessagingService push = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        push.onMessageReceived(new RemoteMessage.Builder("sender@fcm.googleapis.com")
                .addData("msgfrom", bob.getSipAccount()).addData("msgto", SharedPrefManager.getInstance().loadVoipAccount())
                .addData("msgid", java.util.UUID.randomUUID().toString()).addData("msgcode", "msg").addData("msgtype", "req")
                .addData("msgdata", message.toString()).build());
        // The push starts the VoIP service by intent, but Robolectric only records that start, so
        // the intent is run by hand through the controller.
        voip.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        AtomicReference<LogItem> received = new AtomicReference<>();
        // Each poll asks the log store again for Bob's logs and records a log with subtype "file
        // received". Because the answer comes through the callback, an early poll can return false
        // before the list has arrived.
        Phone.waitFor(() -> {
            RubyLogManager.getInstance().getAllLogsByTargetId(bob.getUid(), new OnRubyLogCallback() {
                @Override
                public void onLogList(List<LogItem> logs) {
                    for (LogItem log : logs) {
                        if ("file received".equals(log.getSubtype())) received.set(log);
                    }
                }

                @Override
                public void onPostLog(LogItem logItem) {
                }

                @Override
                public void onDeleteLog(LogItem logItem) {
                }
            });
            return received.get() != null;
        });
        assertNotNull("no received-file log", received.get());
        // The log's file path is relative to the app's files directory. The byte match with the
        // slot copy shows the file is stored as downloaded, still encrypted.
        File landed = new File(app.getFilesDir(), received.get().getFilePath());
        assertArrayEquals(Files.readAllBytes(copy.toPath()), Files.readAllBytes(landed.toPath()));
        // and Alice's card opens it, as the file viewer does
        AtomicReference<String> opened = new AtomicReference<>();
        // Decryption answers through the byte callback or the failure callback. A failure is
        // stored with a "failed: " prefix, so the wait ends and the assertion shows the reason.
        FileCryptoManager.getInstance(app).decryptFileWithKey(landed.getPath(), new DecryptCallback() {
            @Override
            public void onDecrypted(String path) {
            }

            @Override
            public void onDecrypted(byte[] data) {
                opened.set(new String(data, StandardCharsets.UTF_8));
            }

            @Override
            public void onFailed(int error, String reason) {
                opened.set("failed: " + reason);
            }
        });
        Phone.waitFor(() -> opened.get() != null);
        assertEquals("meet at noon", opened.get());
    }

    @Test
    public void onlyAnEncryptedVaultFileIsSentAndNothingIsLoggedForTheOthers() throws Exception {
        // Writes the file into the documents folder without encrypting it; the loop's second path
        // adds ".gone", so it names no file.
        File plain = new File(FileManager.getDocumentsFolderPath(app), "plain.txt");
        Files.write(plain.toPath(), "not encrypted".getBytes(StandardCharsets.UTF_8));
        for (String path : new String[]{plain.getPath(), plain.getPath() + ".gone"}) {
            AtomicReference<Object> answer = new AtomicReference<>();
            // For both paths the call returns false, and the callback has already given an Error
            // by the time it returns, so no wait is needed before the asserts.
            boolean started = SecureFileManager.getInstance().sendSecureFileV2(bob, path, new OnSecretFileCallback() {
                @Override
                public void onSucceeded(LogItem logItem) {
                    answer.set(logItem);
                }

                @Override
                public void onFailed(Error error) {
                    answer.set(error);
                }
            });
            assertFalse(started);
            assertTrue(answer.get() instanceof Error);
        }
        // No log for Bob's uid and no started service show that neither refused send left any
        // trace.
        AtomicReference<List<LogItem>> logs = new AtomicReference<>();
        RubyLogManager.getInstance().getAllLogsByTargetId(bob.getUid(), new OnRubyLogCallback() {
            @Override
            public void onLogList(List<LogItem> list) {
                logs.set(list);
            }

            @Override
            public void onPostLog(LogItem logItem) {
            }

            @Override
            public void onDeleteLog(LogItem logItem) {
            }
        });
        Phone.waitFor(() -> logs.get() != null);
        assertTrue(logs.get().isEmpty());
        assertNull(shadowOf(app).getNextStartedService());
    }
}
