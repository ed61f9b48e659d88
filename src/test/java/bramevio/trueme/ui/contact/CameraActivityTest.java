package bramevio.trueme.ui.contact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.provider.MediaStore;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import app.calllog.HistoryPickerFragment;
import bramevio.trueme.Phone;
import bramevio.trueme.model.models.ContactShortcut;
import bramevio.trueme.service.VoipService;
import bramevio.trueme.ui.main.MainActivity;

import com.fiziico.r2.R;

import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import r2keycard.ShadowR2KeyCardGatt;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowR2KeyCardGatt.class)
public class CameraActivityTest {
    private Phone phone;

    @After
    public void tearDown() throws Exception {
        if (phone != null) {
            phone.stop();
        }
    }

    /** The chat's picker, then "camera": the photo the camera app hands back is uploaded and its link sent to the contact. */
    @Test
    public void aTakenPhotoIsUploadedAndSentToTheContact() throws Exception {
        phone = Phone.start("me@example.org", 30);
        ContactShortcut friend = phone.addFriend("Friend");
        // the main screen, which lays out the app's folders and starts VoipService, then the contact's chat
        phone.open(MainActivity.class, new Intent());
        Intent service;
        do {
            service = shadowOf(phone.app).getNextStartedService();
        } while (!VoipService.class.getName().equals(service.getComponent().getClassName()));
        Robolectric.buildService(VoipService.class, service).create();
        HistoryActivity history = phone.open(HistoryActivity.class, phone.chatWith(friend));
        history.findViewById(R.id.buttonFile).performClick();
        Phone.settle();
        HistoryPickerFragment picker = null;
        for (Fragment f : history.getSupportFragmentManager().getFragments()) {
            if (f instanceof HistoryPickerFragment) {
                picker = (HistoryPickerFragment) f;
            }
        }
        ListView rows = picker.getDialog().findViewById(R.id.picker_list);
        int camera = 0;
        while (rows.getAdapter().getItemId(camera) != 2) {
            camera++;
        }
        while (shadowOf(phone.app).getNextStartedActivity() != null) {
            // what the chat opened before
        }
        rows.performItemClick(null, camera, 2);
        Intent start = shadowOf(phone.app).getNextStartedActivity();
        assertEquals(CameraActivity.class.getName(), start.getComponent().getClassName());

        CameraActivity screen = phone.open(CameraActivity.class, start);
        ShadowActivity.IntentForResult capture = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        Bitmap photo = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.BLUE);
        while (shadowOf(phone.app).getNextStartedService() != null) {
            // the services started before
        }
        shadowOf(screen).receiveResult(capture.intent, Activity.RESULT_OK, new Intent().putExtra("data", photo));

        AtomicReference<Intent> sent = new AtomicReference<>();
        Phone.waitFor(() -> {
            for (Intent next; sent.get() == null && (next = shadowOf(phone.app).getNextStartedService()) != null; ) {
                sent.set("shared_file_download".equals(next.getAction()) ? next : null);
            }
            return sent.get() != null;
        });
        assertNotNull(sent.get());
        assertEquals(friend.getSipAccount(), sent.get().getStringExtra("account"));
        JSONObject message = new JSONObject(sent.get().getStringExtra("shared_file_download"));
        assertEquals("p2p_fileservice", message.getString("cmd"));
        assertTrue(message.getString("url"), message.getString("url").startsWith(phone.server.baseUrl()));
        assertTrue(message.getString("inputString").endsWith(".jpg"));
        assertTrue(screen.isFinishing());
    }
}
