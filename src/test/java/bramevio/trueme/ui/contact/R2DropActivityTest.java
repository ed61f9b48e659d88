package bramevio.trueme.ui.contact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.Adapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import app.files.FileManager;

import bramevio.trueme.Phone;
import bramevio.trueme.database.model.LogItem;
import bramevio.trueme.model.RubyLogManager;
import bramevio.trueme.model.SharedPrefManager;
import bramevio.trueme.model.SwitchboardManager;
import bramevio.trueme.model.listeners.OnSwitchboardListener;
import bramevio.trueme.model.models.ContactShortcut;
import bramevio.trueme.ui.main.MainActivity;

import com.fiziico.r2.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import r2keycard.ShadowR2KeyCardGatt;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowR2KeyCardGatt.class)
public class R2DropActivityTest {
    private static final String WEB_USER_KEY = "04"
            + "c6047f9441ed7d6d3045406e95c07cd85c778e4b8cef3ca7abac09b95c709ee5"
            + "1ae168fea63dc339a3c58419466ceaeef7f632653266d0e1236431a950cfe52a";
    private Phone phone;

    @After
    public void tearDown() throws Exception {
        if (phone != null) {
            phone.stop();
        }
    }

    /**
     * The web-user screen creates a room on the server and shares the web user's link; once the web user
     * signs in by it, the chat with them opens and a typed text goes to them encrypted.
     */
    @Test
    public void aWebUserGetsARoomLinkAndThenTheChat() throws Exception {
        phone = Phone.start("me@example.org", 30);
        // the Intent the contact list menu's web-user callback builds (the menu itself lists no such entry)
        ActivityController<R2DropActivity> controller = Robolectric.buildActivity(R2DropActivity.class,
                new Intent(phone.app, R2DropActivity.class)).setup();
        R2DropActivity drop = controller.get();
        Button share = drop.findViewById(R.id.share_button);
        Phone.waitFor(share::isEnabled);

        assertTrue(share.isEnabled());
        String link = ((TextView) drop.findViewById(R.id.r2_drop_channel)).getText().toString();
        String room = SharedPrefManager.getInstance().loadR2DropRoomID();
        assertTrue(link, link.startsWith(phone.server.baseUrl() + "r2drop/" + room + "/"));
        HttpURLConnection status = (HttpURLConnection) new URL(phone.server.baseUrl() + "r2drop/api/v1/rooms/" + room).openConnection();
        assertEquals(200, status.getResponseCode());
        share.performClick();
        Intent send = shadowOf(phone.app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(link, send.getStringExtra(Intent.EXTRA_TEXT));

        // The web user opens the link and signs in: the payload LandingPageActivity saves once that login is approved.
        String webUser = link.substring(link.lastIndexOf('/') + 1);
        SharedPrefManager.getInstance().save2faPayLoad(new JSONObject().put("RoomID", room).put("UserID", webUser)
                .put("Publickey", WEB_USER_KEY).toString());
        // a screen that listens after this one still hears of the contact list's update
        AtomicInteger heard = new AtomicInteger();
        SwitchboardManager.getInstance().registerOnSwitchboardListener(new OnSwitchboardListener() {
            @Override
            public void onNotifyUpdateContactList() {
                heard.incrementAndGet();
            }

            @Override
            public void onCallingStateChanged(int state) {
            }

            @Override
            public void onNotifyAddAccountApproveFail() {
            }

            @Override
            public void onNotifyUpdateCallHistoryList() {
            }

            @Override
            public void onNotifyWebPortal() {
            }

            @Override
            public void onSendSecureFile(ContactShortcut contactShortcut) {
            }
        });
        controller.pause().resume();
        AtomicReference<Intent> started = new AtomicReference<>();
        Phone.waitFor(() -> started.updateAndGet(i -> i != null ? i : shadowOf(phone.app).getNextStartedActivity()) != null);
        Intent chat = started.get();
        assertEquals(R2DropHistoryActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(webUser, chat.getStringExtra("R2DropHistoryActivity.TargetID"));
        Phone.waitFor(() -> heard.get() > 0);
        assertEquals(1, heard.get());

        R2DropHistoryActivity history = phone.open(R2DropHistoryActivity.class, chat);
        while (shadowOf(phone.app).getNextStartedService() != null) {
            // the services the screen started on its own
        }
        ((EditText) history.findViewById(R.id.history_edit_text)).setText("hello web user");
        history.findViewById(R.id.buttonCallSend).performClick();
        AtomicReference<Intent> sent = new AtomicReference<>();
        Phone.waitFor(() -> sent.updateAndGet(i -> i != null ? i : HistoryActivityTest.nextSent(phone)) != null);
        assertNotNull(sent.get());
        assertEquals("voip_send_text", sent.get().getAction());
        String webUserEmail = ContactShortcut.getContactShortcutFromJson(
                chat.getStringExtra("R2DropHistoryActivity.R2DropContact")).getEmail();
        assertEquals(webUserEmail, sent.get().getStringExtra("account"));
        assertFalse(new JSONObject(sent.get().getStringExtra("send_text")).getString("text").contains("hello web user"));
    }

    /**
     * A chat with two photos received, the second one's file gone: the first one's row is reused for the second while
     * the first one's thumbnail is still being built, and that thumbnail is not drawn into it.
     */
    @Test
    public void aThumbnailBuiltForARowReusedMeanwhileIsNotDrawnIntoIt() throws Exception {
        phone = Phone.start("me@example.org", 30);
        ContactShortcut friend = phone.addFriend("Friend");
        // the main screen lays out the app's folders
        phone.open(MainActivity.class, new Intent());
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        Phone.storeEncrypted(phone.app, jpeg.toByteArray(), FileManager.getMediaFolderPath(phone.app) + "photo.jpg");
        for (String name : new String[] {"photo.jpg", "gone.jpg"}) {
            RubyLogManager.getInstance().addReceiveFileLog(false, friend, SharedPrefManager.getInstance().loadSignUpContact(),
                    "secretFiles/mediaFiles/" + name, null);
        }
        R2DropHistoryActivity history = phone.open(R2DropHistoryActivity.class, new Intent()
                .putExtra("R2DropHistoryActivity.TargetID", friend.getUid())
                .putExtra("R2DropHistoryActivity.R2DropContact", friend.getContactShortcutJsonString()));
        ListView log = history.findViewById(R.id.logList);
        Adapter rows = log.getAdapter();
        Phone.waitFor(() -> rows.getCount() == 3);
        int photo = ((LogItem) rows.getItem(1)).getFilePath().endsWith("photo.jpg") ? 1 : 2;
        // a thumbnail kept when the screen laid out its rows, so the first one is built anew
        File kept = new File(FileManager.getThumbnailsFolderPath(phone.app) + "photo.jpg");
        kept.delete();

        View row = rows.getView(photo, null, log);
        rows.getView(3 - photo, row, log);
        Phone.waitFor(kept::exists);
        Phone.settle();

        ImageView image = row.findViewById(R.id.logType);
        assertFalse(image.getBackground() instanceof BitmapDrawable);
    }
}
