/*
 * Checks how MyFirebaseMessagingService turns FCM data pushes into VoipService start intents, and
 * that a push parked in SharedPrefManager reaches VoipService again once SplashActivity opens.
 * push() builds messages that differ only in msgcode, so each assertion isolates how one code maps
 * to an action. Started services are read from Robolectric's ShadowApplication queue, which
 * returns each recorded start once, so the second test drains that queue to get past starts it
 * does not care about.
 */
package bramevio.trueme.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import bramevio.trueme.Phone;
import bramevio.trueme.model.SharedPrefManager;
import bramevio.trueme.ui.main.SplashActivity;

import bramevio.trueme.service.VoipService;

import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;

import java.util.ArrayList;
import java.util.List;

import r2keycard.ShadowR2KeyCardGatt;

/** FCM data pushes become VoipService intents; the msgcode picks the action. A parked push comes back at the next start. */
@RunWith(RobolectricTestRunner.class)
public class PushMessageRoutingTest {

    /**
     * A null msgcode leaves the key out entirely, which tests the route taken when no code is
     * present.
     */
    private static RemoteMessage push(String msgcode) {
        RemoteMessage.Builder b = new RemoteMessage.Builder("sender@fcm.googleapis.com")
                .addData("msgfrom", "alice@example").addData("msgto", "bob@example")
                .addData("msgid", "3f0c1a2e-0000-4000-8000-000000000001")
                .addData("msgdata", "{\"desc\":\"v=0\"}").addData("msgtype", "req");
        if (msgcode != null) {
            b.addData("msgcode", msgcode);
        }
        return b.build();
    }

    @Test
    public void dataPushesStartTheVoipServiceWithTheirFields() {
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());

        service.onMessageReceived(push("offer"));
        // getNextStartedService returns the oldest recorded start not yet read, so each
        // onMessageReceived is checked against its own intent, in order.
        Intent offer = app.getNextStartedService();
        assertEquals("voip_fcm_offer", offer.getAction());
        assertEquals(VoipService.class.getName(), offer.getComponent().getClassName());
        // The extras are renamed copies of the data fields: msgfrom becomes from, msgto becomes
        // to, msgcode becomes code and msgdata becomes data, all passed through unchanged.
        assertEquals("alice@example", offer.getStringExtra("from"));
        assertEquals("bob@example", offer.getStringExtra("to"));
        assertEquals("offer", offer.getStringExtra("code"));
        assertEquals("{\"desc\":\"v=0\"}", offer.getStringExtra("data"));

        service.onMessageReceived(push("wakeup"));
        assertEquals("voip_fcm_wakeup", app.getNextStartedService().getAction());
        service.onMessageReceived(push("msg"));
        assertEquals("voip_fcm_push", app.getNextStartedService().getAction());
        // A push with no msgcode takes the same voip_fcm_push action as the msg code.
        service.onMessageReceived(push(null));
        assertEquals("voip_fcm_push", app.getNextStartedService().getAction());

        // a notification-only message (no data) starts nothing
        service.onMessageReceived(new RemoteMessage.Builder("sender@fcm.googleapis.com").build());
        // Because every earlier push was read off the queue one by one, null here shows that each
        // of them started exactly one service and this message started none.
        assertNull(app.getNextStartedService());
    }

    /**
     * A message VoipService parked while its sender was being added (SharedPrefManager's push
     * messages) goes back to the service from the splash screen, at the next start, as the ext
     * message it was.
     */
    @Test
    @Config(shadows = ShadowR2KeyCardGatt.class)
    public void theSplashScreenHandsAParkedPushBackToTheServiceAsItCame() throws Exception {
        // Signing up through Phone.start itself starts services, and those fill the queue before
        // the test's own steps.
        Phone phone = Phone.start("bob@example.org", 30);
        try {
            JSONObject parked = new JSONObject().put("cmd", "ext_credit_transfer_request").put("from", "carol@example.org")
                    .put("data", "{\"expiredAccount\":\"\"}");
            // savePushMessage reports whether it stored the message. The same JSONObject is the
            // exact content expected back later.
            assertTrue(SharedPrefManager.getInstance().savePushMessage(parked));
            ShadowApplication app = shadowOf(phone.app);
            // The loop body is empty on purpose: it only drains the sign-up's starts, so that only
            // starts caused by SplashActivity are inspected.
            while (app.getNextStartedService() != null) {
                // what the sign-up started
            }
            phone.open(SplashActivity.class, new Intent(Intent.ACTION_MAIN));
            List<Intent> started = new ArrayList<>();
            Phone.waitFor(() -> {
                // Each poll drains everything started since the last poll and keeps only
                // voip_service_on_ext intents, so other services the splash starts are ignored.
                for (Intent next; (next = app.getNextStartedService()) != null; ) {
                    if ("voip_service_on_ext".equals(next.getAction())) started.add(next);
                }
                return !started.isEmpty();
            });
            // A size of exactly one means the parked message was handed back once, not once for
            // every poll.
            assertEquals(1, started.size());
            // The extra is parsed and printed again through JSONObject, so both sides are compared
            // in the same serialised form.
            assertEquals(parked.toString(), new JSONObject(started.get(0).getStringExtra("send_text")).toString());
        } finally {
            phone.stop();
        }
    }
}
