/*
 * Robolectric tests that drive the contact chat screen, HistoryActivity, from end to end. Each
 * case starts a Phone, adds contacts and opens the chat through open(). It then presses the
 * screen's views and checks what the screen handed on: service intents taken off the shadow queue
 * by nextSent, dialogs found in the fragment manager, log items fetched through RubyLogManager, or
 * pushes the test server recorded. The phone field, the static VoipService controller and
 * SecureFileManager's singleton are shared state; they are reset before each case and released
 * after it. Cases that need a running VoipService call mainScreenAndVoipService before opening the
 * chat.
 */
package bramevio.trueme.ui.contact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import app.calllog.HistoryPickerFragment;
import app.files.FileManager;
import bramevio.trueme.Phone;
import bramevio.trueme.cloud.ruby.model.enterprise.R2BackUpList;
import bramevio.trueme.database.model.LogItem;
import bramevio.trueme.model.Constants;
import bramevio.trueme.model.RubyLogManager;
import bramevio.trueme.model.SecureFileManager;
import bramevio.trueme.model.SendMessageManager;
import bramevio.trueme.model.SharedPrefManager;
import bramevio.trueme.model.listeners.OnRubyLogCallback;
import bramevio.trueme.model.listeners.R2Callback;
import bramevio.trueme.model.models.ContactShortcut;
import bramevio.trueme.model.models.VoipMessageInfo;
import bramevio.trueme.newfile.ContactPickerActivity;
import bramevio.trueme.service.VoipService;
import bramevio.trueme.ui.main.MainActivity;
import bramevio.trueme.ui.widget.MessageDialogFragment;

import com.fiziico.r2.R;

import holder.LogItemViewHolder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import r2keycard.ShadowR2KeyCardGatt;

/**
 * ShadowR2KeyCardGatt is installed as a Robolectric shadow, so calls on the class it shadows run
 * the shadow's code in every case here.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowR2KeyCardGatt.class)
public class HistoryActivityTest {
    /**
     * Set by the first line of each case. tearDown stops it only when it is non-null, so a case
     * that failed before Phone.start leaves nothing to stop.
     */
    Phone phone;
    /** The VoIP service a case started; its phone core is a singleton, so it ends with the case. */
    static ServiceController<VoipService> voip;

    /** SecureFileManager keeps the first Application it sees, and that one's files folder, so each case starts it anew. */
    @Before
    public void forgetSecureFileManager() throws Exception {
        Field field = SecureFileManager.class.getDeclaredField("sInstance");
        // setAccessible lets the reflective write through the field's access modifier. In
        // set(null, null) the first null is the absent receiver of a static field and the second
        // is the new value.
        field.setAccessible(true);
        field.set(null, null);
    }

    /**
     * The VoIP service is destroyed before the phone is stopped. The static field is nulled
     * because it outlives this test instance; otherwise a later case that never started the
     * service would destroy the old controller again.
     */
    @After
    public void tearDown() throws Exception {
        if (voip != null) {
            voip.destroy();
            voip = null;
        }
        if (phone != null) {
            phone.stop();
        }
    }

    /**
     * setup() runs the activity through create, start and resume with the intent phone.chatWith
     * built. The isFinishing check shows the screen did not close itself on opening. The queue is
     * drained at the end so that nextSent sees only intents caused by the case's own actions.
     */
    HistoryActivity open(ContactShortcut friend) throws Exception {
        HistoryActivity history = Robolectric.buildActivity(HistoryActivity.class, phone.chatWith(friend)).setup().get();
        Phone.settle();
        assertFalse(history.isFinishing());
        // Each getNextStartedService call removes one intent from the shadow's queue, so this
        // empty loop ends once the queue is empty.
        while (shadowOf(phone.app).getNextStartedService() != null) {
            // the services the screen started on its own
        }
        return history;
    }

    /**
     * Skips intents with no action and returns the first one that has an action. It does not wait:
     * if the queue runs dry it returns null, which the run-out-licence case relies on to show that
     * nothing with an action was started.
     */
    static Intent nextSent(Phone phone) {
        Intent sent;
        do {
            sent = shadowOf(phone.app).getNextStartedService();
        } while (sent != null && sent.getAction() == null);
        return sent;
    }

    /** A typed text goes to VoipService for the contact's SIP account, encrypted, and the box is cleared. */
    @Test
    public void aTypedTextIsSentEncryptedToTheContact() throws Exception {
        phone = Phone.start("me@example.org", 30);
        ContactShortcut friend = phone.addFriend("Friend");
        HistoryActivity history = open(friend);
        EditText input = history.findViewById(R.id.history_edit_text);
        input.setText("hello friend");

        history.findViewById(R.id.buttonCallSend).performClick();
        // The send runs through the main looper, so the case settles before reading the queue.
        Phone.settle();

        Intent sent = nextSent(phone);
        assertEquals("voip_send_text", sent.getAction());
        assertEquals(friend.getSipAccount(), sent.getStringExtra("account"));
        JSONObject message = new JSONObject(sent.getStringExtra("send_text"));
        assertEquals("ext_send_text", message.getString("cmd"));
        // Plain text missing from the message's "text" field is the only check of encryption made
        // here.
        assertFalse(message.getString("text").contains("hello friend"));
        // An empty box after the click shows the input was cleared once it was sent.
        assertEquals("", input.getText().toString());
    }

    /**
     * A licence that has run out: the call button shows the expiry dialog instead of the call picker, and the
     * download button of a received file shows it instead of the save sheet.
     */
    @Test
    public void aRunOutLicenceStopsCallsAndDownloads() throws Exception {
        // A second argument of -1 gives a phone whose licenceOk reports false; the next line
        // checks that precondition.
        phone = Phone.start("me@example.org", -1);
        assertFalse(phone.licenceOk());
        ContactShortcut friend = phone.addFriend("Friend");
        // Logged before open() so the received file's row is already in the chat when it loads.
        LogItem received = receivedFile(friend, "secretFiles/documentFiles/notes.pdf");
        HistoryActivity history = open(friend);

        history.findViewById(R.id.buttonCallSend).performClick();
        Phone.settle();
        assertEquals("TAG_EXPIRED_DIALOG", shownDialogTag(history));
        // Null here means no service intent with an action was started, so no call went out.
        assertNull(nextSent(phone));

        // The row is fetched while the first dialog is still shown.
        LogItemViewHolder row = Phone.chatRow(history, r -> received.getMessageId().equals(r.messageId));
        // Confirming closes the first dialog, and the null check after it proves that, so the tag
        // read after the download click can only come from that click.
        shownDialog(history).getDialog().findViewById(R.id.confirm_button).performClick();
        Phone.settle();
        assertNull(shownDialog(history));
        row.downloadButton.performClick();
        Phone.settle();
        assertEquals("TAG_EXPIRED_DIALOG", shownDialogTag(history));
    }

    /**
     * Walks all fragments and keeps the last MessageDialogFragment that is added. For example,
     * with fragments [picker, dialog A added, dialog B not added] it returns A; it returns null
     * when none is added.
     */
    private static MessageDialogFragment shownDialog(HistoryActivity history) {
        MessageDialogFragment shown = null;
        for (Fragment f : history.getSupportFragmentManager().getFragments()) {
            shown = f instanceof MessageDialogFragment && f.isAdded() ? (MessageDialogFragment) f : shown;
        }
        return shown;
    }

    private static String shownDialogTag(HistoryActivity history) {
        MessageDialogFragment shown = shownDialog(history);
        // The tag is read from the dialog's arguments under "dialog_tag"; with no dialog shown the
        // result is null.
        return shown == null ? null : shown.getArguments().getString("dialog_tag");
    }

    /** Waits for the next service intent with the given action. */
    static Intent nextSent(Phone phone, String action) {
        // Polls through Phone.waitFor. Each poll pulls intents off the queue and keeps one only if
        // its action matches; intents with other actions are discarded, not put back. The
        // AtomicReference carries the match out of the lambda.
        AtomicReference<Intent> sent = new AtomicReference<>();
        Phone.waitFor(() -> {
            // The loop condition tests for a match before pulling the next intent, so intents
            // behind the match stay queued. For example, with a queue of [no action,
            // "voip_send_text", X], the first pull clears the reference, the second matches, and X
            // is left for the next call.
            for (Intent next; sent.get() == null && (next = shadowOf(phone.app).getNextStartedService()) != null; ) {
                sent.set(action.equals(next.getAction()) ? next : null);
            }
            return sent.get() != null;
        });
        // The action is the assertion message, so a failed wait names the action that never came.
        assertNotNull(action, sent.get());
        return sent.get();
    }

    /** The picker's "contact" entry, a contact chosen in ContactPickerActivity: its card goes to the chat partner. */
    @Test
    public void aPickedContactIsSharedWithTheChatPartner() throws Exception {
        phone = Phone.start("me@example.org", 30);
        ContactShortcut friend = phone.addFriend("Friend");
        ContactShortcut other = phone.addFriend("Other");
        HistoryActivity history = open(friend);
        history.findViewById(R.id.buttonFile).performClick();
        Phone.settle();
        // The last HistoryPickerFragment in the fragment manager is taken as the menu the file
        // button opened.
        HistoryPickerFragment menu = null;
        for (Fragment f : history.getSupportFragmentManager().getFragments()) {
            menu = f instanceof HistoryPickerFragment ? (HistoryPickerFragment) f : menu;
        }
        ListView entries = menu.getDialog().findViewById(R.id.picker_list);
        int contact = 0;
        // Scans positions until it finds the entry whose item id is 5. performItemClick then
        // receives that position and the same id.
        while (entries.getAdapter().getItemId(contact) != 5) {
            contact++;
        }
        entries.performItemClick(null, contact, 5);
        // The pending request is kept so its intent can be passed back to receiveResult, which
        // matches the result to this request.
        ShadowActivity.IntentForResult pick = shadowOf(history).getNextStartedActivityForResult();

        ContactPickerActivity picker = phone.open(ContactPickerActivity.class, pick.intent);
        RecyclerView rows = picker.findViewById(R.id.contact_picker_recycler_view);
        // A RecyclerView creates no child rows until it is measured and laid out. A fixed 360 by
        // 640 pixel size gives getChildAt rows to search.
        rows.measure(View.MeasureSpec.makeMeasureSpec(360, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(640, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 360, 640);
        for (int i = 0; i < rows.getChildCount(); i++) {
            // contentEquals compares the text as a CharSequence, so it works whether the TextView
            // holds a String or a styled text.
            if ("Other".contentEquals(((TextView) rows.getChildAt(i).findViewById(R.id.target_text)).getText())) {
                rows.getChildAt(i).performClick();
            }
        }
        picker.findViewById(R.id.buttonSend).performClick();
        // Hands the picker's result code and intent back to the chat, as the system would when the
        // picker finishes.
        shadowOf(history).receiveResult(pick.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());

        Intent shared = nextSent(phone, "voip_send_share_contact");
        assertEquals(friend.getSipAccount(), shared.getStringExtra("account"));
        JSONObject message = new JSONObject(shared.getStringExtra("send_text"));
        assertEquals("ext_share_contact", message.getString("cmd"));
        // The shared card decodes back into a shortcut whose SIP account is that of the picked
        // contact, not the chat partner.
        assertEquals(other.getSipAccount(), ContactShortcut.getContactShortcutFromJson(message.getString("inputString")).getSipAccount());
        // The picked contact's email must not appear in the message's text field.
        assertFalse(message.getString("text").contains(other.getEmail()));
    }

    /** A long press on a sent message makes the next text a reply to it. */
    @Test
    public void aLongPressedMessageIsRepliedTo() throws Exception {
        phone = Phone.start("me@example.org", 30);
        HistoryActivity history = open(phone.addFriend("Friend"));
        EditText input = history.findViewById(R.id.history_edit_text);
        input.setText("first");
        history.findViewById(R.id.buttonCallSend).performClick();
        // The first message's id is read from the JSON sent to the service; the settle that
        // follows lets its row appear in the list.
        String first = new JSONObject(nextSent(phone, "voip_send_text").getStringExtra("send_text")).getString("messageId");
        Phone.settle();

        LogItemViewHolder row = Phone.chatRow(history, r -> first.equals(r.messageId));
        // performLongClick returns true only when a listener consumed the long press.
        assertTrue(row.borderContainer.performLongClick());
        assertEquals(View.VISIBLE, history.findViewById(R.id.replyHintContainer).getVisibility());
        input.setText("second");
        history.findViewById(R.id.buttonCallSend).performClick();

        JSONObject reply = new JSONObject(nextSent(phone, "voip_send_text").getStringExtra("send_text"));
        assertEquals(first, reply.getString("repliedMessageId"));
        // The reply gets its own new id while naming the first message's id as the one it replies
        // to.
        assertFalse(first.equals(reply.getString("messageId")));
    }

    /** Fire on, then leaving the chat and confirming: the chat's messages are deleted and the main screen comes back. */
    @Test
    public void leavingAnAutoDeleteChatDeletesItsMessages() throws Exception {
        phone = Phone.start("me@example.org", 30);
        ContactShortcut friend = phone.addFriend("Friend");
        HistoryActivity history = open(friend);
        history.findViewById(R.id.fire_off).performClick();
        ((EditText) history.findViewById(R.id.history_edit_text)).setText("burn after reading");
        history.findViewById(R.id.buttonCallSend).performClick();
        nextSent(phone, "voip_send_text");
        Phone.settle();
        // Exactly one log exists before leaving, so the empty list at the end shows a deletion.
        assertEquals(1, logsWith(friend).size());

        history.findViewById(R.id.back).performClick();
        Phone.settle();
        // Takes the last MessageDialogFragment whether or not it is added, as the confirmation the
        // back button opened.
        MessageDialogFragment confirm = null;
        for (Fragment f : history.getSupportFragmentManager().getFragments()) {
            confirm = f instanceof MessageDialogFragment ? (MessageDialogFragment) f : confirm;
        }
        // Activities started before are drained, so the only started activity read at the end is
        // the one that follows the confirmation.
        while (shadowOf(phone.app).getNextStartedActivity() != null) {
            // what the chat opened before
        }
        confirm.getDialog().findViewById(R.id.confirm_button).performClick();
        Phone.settle();

        assertTrue(logsWith(friend).isEmpty());
        assertTrue(history.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(phone.app).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * The log list arrives through a callback, so it is held in an AtomicReference and read once
     * waitFor sees it set. The post and delete callbacks are ignored.
     */
    private static List<LogItem> logsWith(ContactShortcut contact) {
        AtomicReference<List<LogItem>> logs = new AtomicReference<>();
        RubyLogManager.getInstance().getAllLogsByTargetId(contact.getUid(), new OnRubyLogCallback() {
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
        return logs.get();
    }

    /** The main screen as the app reaches it first: it lays out the app's folders and starts VoipService, which runs. */
    static void mainScreenAndVoipService(Phone phone) {
        // Started services are skipped until VoipService's intent comes up. create() runs only the
        // service's onCreate; each command is delivered later through startCommand. The controller
        // is kept in the static field so tearDown can destroy it.
        phone.open(MainActivity.class, new Intent());
        Intent service;
        do {
            service = shadowOf(phone.app).getNextStartedService();
        } while (!VoipService.class.getName().equals(service.getComponent().getClassName()));
        voip = Robolectric.buildService(VoipService.class, service).create();
    }

    /** A backup account of the domain, saved as a permissions answer lists it. */
    private static void permitBackupAccount(String account, String publicKey, String accountId) {
        // The R2BackUpList fields are set directly before it is saved through SharedPrefManager.
        R2BackUpList backup = new R2BackUpList();
        backup.account = account;
        backup.public_key = publicKey;
        backup.account_id = accountId;
        SharedPrefManager.getInstance().saveR2BackUpList(backup);
    }

    /** From the main screen, {@code text} typed and sent in the chat with {@code friend}, then handed to the running VoipService. */
    private void sendTypedTextThroughVoip(ContactShortcut friend, String text) throws Exception {
        // The service must be running before the chat opens. The text intent is then passed to the
        // service's onStartCommand with flags 0 and start id 2, so the service itself does the
        // sending.
        mainScreenAndVoipService(phone);
        HistoryActivity history = open(friend);
        ((EditText) history.findViewById(R.id.history_edit_text)).setText(text);
        history.findViewById(R.id.buttonCallSend).performClick();
        voip.withIntent(nextSent(phone, "voip_send_text")).startCommand(0, 2);
    }

    /** With a backup account the domain permits, a typed text's backup copy goes to that account; the contact gets the text once. */
    @Test
    public void aTypedTextsBackupCopyGoesToTheDomainsBackupAccount() throws Exception {
        phone = Phone.start("me@example.org", 30);
        ContactShortcut friend = phone.addFriend("Friend");
        String backupAccount = "backup@example.org";
        permitBackupAccount(backupAccount, friend.getPublicKey(), "backup-uid");
        sendTypedTextThroughVoip(friend, "hello friend");

        List<Map<String, Object>> backedUp = new ArrayList<>();
        List<Map<String, Object>> toFriend = new ArrayList<>();
        // takePushes is called on each poll and its results are accumulated, so pushes seen on an
        // earlier poll still count. The wait ends once both the backup account and the friend have
        // at least one.
        Phone.waitFor(() -> {
            backedUp.addAll(phone.server.state().takePushes(backupAccount));
            toFriend.addAll(phone.server.state().takePushes(friend.getSipAccount()));
            return !backedUp.isEmpty() && !toFriend.isEmpty();
        });
        Phone.settle();
        // After settling, the friend's pushes are taken once more so that a late second delivery
        // would be counted and fail the exactly-once check.
        toFriend.addAll(phone.server.state().takePushes(friend.getSipAccount()));
        assertEquals(1, backedUp.size());
        // The stored value's string form is expected to keep the JSON quotes around p2pbackup.
        assertEquals("\"p2pbackup\"", String.valueOf(backedUp.get(0).get("messageDataCat")));
        assertEquals(1, toFriend.size());
    }

    /** With two backup accounts the domain permits, a typed text's backup copy goes once to each of them. */
    @Test
    public void aTypedTextsBackupCopyGoesOnceToEachBackupAccount() throws Exception {
        phone = Phone.start("me@example.org", 30);
        ContactShortcut friend = phone.addFriend("Friend");
        ContactShortcut other = phone.addFriend("Other");
        String[] accounts = {"backup1@example.org", "backup2@example.org"};
        String[] keys = {friend.getPublicKey(), other.getPublicKey()};
        for (int i = 0; i < 2; i++) {
            // Each backup account gets its own key and uid, with the loop index as the uid's
            // suffix: "backup-uid0" and "backup-uid1".
            permitBackupAccount(accounts[i], keys[i], "backup-uid" + i);
        }
        sendTypedTextThroughVoip(friend, "hello friend");

        // The friend's push marks the send as done. After settling, each backup account must hold
        // exactly one push: not zero, and not a copy per account multiplied.
        Phone.waitFor(() -> !phone.server.state().takePushes(friend.getSipAccount()).isEmpty());
        Phone.settle();
        assertEquals(1, phone.server.state().takePushes(accounts[0]).size());
        assertEquals(1, phone.server.state().takePushes(accounts[1]).size());
    }

    /** The mic, held for more than a second and let go on it, records a voice note; "send" uploads it and sends its link. */
    @Test
    public void aHeldMicRecordsAVoiceNoteThatIsSent() throws Exception {
        phone = Phone.start("me@example.org", 30);
        ContactShortcut friend = phone.addFriend("Friend");
        mainScreenAndVoipService(phone);
        HistoryActivity history = open(friend);
        history.findViewById(R.id.buttonVoice).performClick();
        // The voice button reveals the mic view that recordVoiceNote presses.
        assertEquals(View.VISIBLE, history.findViewById(R.id.image_voice_record).getVisibility());
        View send = recordVoiceNote(history);
        // Services started while recording are drained, so the intent found next comes from the
        // send click.
        while (shadowOf(phone.app).getNextStartedService() != null) {
            // the services started before
        }
        send.performClick();

        Intent sent = nextSent(phone, "shared_file_download");
        assertEquals(friend.getSipAccount(), sent.getStringExtra("account"));
        JSONObject message = new JSONObject(sent.getStringExtra("shared_file_download"));
        // The link must point at the test server, and the file name carried in inputString must
        // end in .pcm; each value is its own assertion message.
        assertTrue(message.getString("url"), message.getString("url").startsWith(phone.server.baseUrl()));
        assertTrue(message.getString("inputString"), message.getString("inputString").endsWith(".pcm"));
    }

    /** A received photo: the chat shows it from the full file, and when opened again, from the thumbnail it kept. */
    @Test
    public void aReceivedPhotoShowsAgainFromItsKeptThumbnail() throws Exception {
        phone = Phone.start("me@example.org", 30);
        ContactShortcut friend = phone.addFriend("Friend");
        mainScreenAndVoipService(phone);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // A blank 64 by 64 bitmap compressed to JPEG at quality 90 gives real image bytes. They
        // are stored encrypted in the media folder under the name the log path refers to.
        Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        Phone.storeEncrypted(phone.app, jpeg.toByteArray(), FileManager.getMediaFolderPath(phone.app) + "photo.jpg");
        LogItem received = receivedFile(friend, "secretFiles/mediaFiles/photo.jpg");
        File kept = new File(FileManager.getThumbnailsFolderPath(phone.app) + "photo.jpg");
        // Two passes: on the first the row is drawn from the full file, on the second the
        // thumbnail kept from the first pass can be used. Each pass waits for the thumbnail file,
        // then finishes the screen and settles before reopening.
        for (int time = 0; time < 2; time++) {
            HistoryActivity history = open(friend);
            ImageView photo = Phone.chatRow(history, r -> received.getMessageId().equals(r.messageId)).logTypeIcon;
            Phone.waitFor(() -> photo.getBackground() instanceof BitmapDrawable);
            // The message names which pass failed.
            assertTrue("shown the " + (time == 0 ? "first" : "second") + " time", photo.getBackground() instanceof BitmapDrawable);
            Phone.waitFor(kept::exists);
            history.finish();
            Phone.settle();
        }
    }

    /** Two texts sent back to back, as the chat sends them: each send reports its end once. */
    @Test
    public void twoTextsSentBackToBackEachReportTheirEndOnce() throws Exception {
        phone = Phone.start("me@example.org", 30);
        ContactShortcut friend = phone.addFriend("Friend");
        // One counter per send. Success and failure both count as an end, so any result other than
        // exactly one end fails the case.
        AtomicInteger[] ends = {new AtomicInteger(), new AtomicInteger()};
        for (AtomicInteger end : ends) {
            VoipMessageInfo text = new VoipMessageInfo();
            text.inputString = "hello";
            text.targetContactList = Collections.singletonList(friend);
            text.bNeedAddContactsToDatabase = true;
            // Both sends are started at once, the second without waiting for the first to end.
            SendMessageManager.getInstance().sendTextMsg(text, new R2Callback.DefaultCallback() {
                @Override
                public void onStart() {
                }

                @Override
                public void onSucceeded(Object result) {
                    end.incrementAndGet();
                }

                @Override
                public void onFailed(Constants.FAIL_REASON failReason, Object result) {
                    end.incrementAndGet();
                }
            });
        }
        Phone.waitFor(() -> ends[0].get() > 0 && ends[1].get() > 0);
        // Settling after both counters are non-zero gives any duplicate callback time to arrive
        // before the exact-count checks.
        Phone.settle();
        assertEquals(1, ends[0].get());
        assertEquals(1, ends[1].get());
    }

    /** A file the friend sent, logged as SecureFileManager logs it on arrival; returns its log item. */
    private static LogItem receivedFile(ContactShortcut friend, String path) {
        AtomicReference<LogItem> received = new AtomicReference<>();
        // The friend is the sender and the signed-up contact the receiver. onPostLog delivers the
        // new item, which the wait below picks up.
        RubyLogManager.getInstance().addReceiveFileLog(false, friend, SharedPrefManager.getInstance().loadSignUpContact(),
                path, new OnRubyLogCallback() {
                    @Override
                    public void onLogList(List<LogItem> list) {
                    }

                    @Override
                    public void onPostLog(LogItem logItem) {
                        received.set(logItem);
                    }

                    @Override
                    public void onDeleteLog(LogItem logItem) {
                    }
                });
        Phone.waitFor(() -> received.get() != null);
        return received.get();
    }

    /** Holds the mic a second and a half and lets go on it, as a user records a voice note; returns "send" once shown. */
    private static View recordVoiceNote(HistoryActivity history) {
        View mic = history.findViewById(R.id.image_voice_record);
        // Laying out the mic at 100 by 100 gives it bounds, so a touch at (50, 50) falls inside
        // it.
        mic.layout(0, 0, 100, 100);
        // MotionEvent.obtain takes down time, event time, action, x, y and meta state; the press
        // starts at time 0.
        mic.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 50, 50, 0));
        // Besides the event times, 1.5 seconds of real clock time are let pass between the press
        // and the release.
        long held = System.currentTimeMillis() + 1500;
        Phone.waitFor(() -> System.currentTimeMillis() > held);
        // The release comes 1500 ms after the press, at the same point, so the finger lifts on the
        // mic rather than beside it.
        mic.dispatchTouchEvent(MotionEvent.obtain(0, 1500, MotionEvent.ACTION_UP, 50, 50, 0));
        View send = history.findViewById(R.id.image_voice_mail_send);
        Phone.waitFor(() -> send.getVisibility() == View.VISIBLE);
        return send;
    }

    /** A voice note whose upload fails, the server being out of reach, is not taken for sent: its recording is kept. */
    @Test
    public void aVoiceNoteWhoseUploadFailsIsKept() throws Exception {
        phone = Phone.start("me@example.org", 30);
        ContactShortcut friend = phone.addFriend("Friend");
        mainScreenAndVoipService(phone);
        HistoryActivity history = open(friend);
        history.findViewById(R.id.buttonVoice).performClick();
        View send = recordVoiceNote(history);
        // A snapshot of the recorded list, taken before the failed send, to compare against
        // afterwards.
        Set<String> kept = new HashSet<>(SharedPrefManager.getInstance().loadRecordedList());
        assertFalse(kept.isEmpty());
        // Stopping the server before the click is what makes the upload fail.
        phone.server.stop();
        send.performClick();
        // Waits until the chat holds a single log whose read status is 3.
        Phone.waitFor(() -> logsWith(friend).size() == 1 && logsWith(friend).get(0).getReadStatus() == 3);
        Phone.settle();
        // The recorded list must be unchanged and each recording must still be on disk after the
        // failure.
        assertEquals(kept, SharedPrefManager.getInstance().loadRecordedList());
        for (String path : kept) {
            assertTrue(path, new File(path).exists());
        }
    }

    /** After a voice note's upload fails, the next note the user records and sends is sent too. */
    @Test
    public void aNoteRecordedAfterAFailedVoiceSendIsSent() throws Exception {
        phone = Phone.start("me@example.org", 30);
        ContactShortcut friend = phone.addFriend("Friend");
        mainScreenAndVoipService(phone);
        HistoryActivity history = open(friend);
        history.findViewById(R.id.buttonVoice).performClick();
        // The server stays stopped for both notes. The case checks only that the second note is
        // logged, with the count going from 1 to 2.
        phone.server.stop();
        recordVoiceNote(history).performClick();
        Phone.waitFor(() -> logsWith(friend).size() == 1 && logsWith(friend).get(0).getReadStatus() == 3);
        Phone.settle();

        recordVoiceNote(history).performClick();
        Phone.waitFor(() -> logsWith(friend).size() == 2);
        assertEquals(2, logsWith(friend).size());
    }
}
