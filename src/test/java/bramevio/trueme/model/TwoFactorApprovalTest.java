/*
 * Follows a second-factor login request from the test server to the phone and back. The server
 * queues pushes for the phone's SIP account. deliverPushes turns each push into a Firebase message
 * and runs the resulting service intent through the VoIP service, which posts a notification with
 * answer actions. tap fires the action with the chosen label, and the test polls the server until
 * the request is no longer "pending". The second half restarts the service, checks that exactly
 * one receiver still listens for the answer action, then rejects a second request.
 */
package bramevio.trueme.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import bramevio.trueme.Phone;
import com.fiziico.r2.R;
import bramevio.trueme.fcm.MyFirebaseMessagingService;
import bramevio.trueme.service.VoipService;

import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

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

/** A web service's second-factor request reaches the phone as a push, and the notification's answer reaches the server signed. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowR2KeyCardGatt.class)
public class TwoFactorApprovalTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private Phone phone;
    private ServiceController<VoipService> voip;

    @Before
    public void signedInWithTheVoipServiceRunning() throws Exception {
        phone = Phone.start("alice@example.org", 30);
        voip = Phone.startVoipService(app);
    }

    @After
    public void stop() throws Exception {
        voip.destroy();
        phone.stop();
    }

    /** The server's pushes for this phone arrive through Firebase, which hands them to the VoIP service. */
    private void deliverPushes() {
        // Pushes are taken for the SIP account the app stored at sign-in, which is the account the
        // server addresses.
        String sip = SharedPrefManager.getInstance().loadVoipAccount();
        MyFirebaseMessagingService firebase = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        // Each queued push is copied field by field into the data keys the push service reads:
        // from, to, id, code, type and data.
        for (Map<String, Object> push : phone.server.state().takePushes(sip)) {
            firebase.onMessageReceived(new RemoteMessage.Builder("sender@fcm.googleapis.com")
                    .addData("msgfrom", (String) push.get("from")).addData("msgto", (String) push.get("to"))
                    .addData("msgid", (String) push.get("id")).addData("msgcode", (String) push.get("code"))
                    .addData("msgtype", (String) push.get("type")).addData("msgdata", (String) push.get("data")).build());
            // Runs the service intent each push starts right away, so the pushes are handled in
            // order, one start per push.
            voip.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        }
    }

    /** Taps the action of the service's 2FA notification that has the given label. */
    private void tap(String service, String label) throws Exception {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The test expects the notification under the hash code of the service name, and waits
        // because it may be posted after the pushes are handled.
        Phone.waitFor(() -> shadowOf(manager).getNotification(service.hashCode()) != null);
        Notification notification = shadowOf(manager).getNotification(service.hashCode());
        assertNotNull("no 2FA notification", notification);
        // Action titles are compared without regard to case; the first match sends its pending
        // intent, and if no action matches the test fails.
        for (Notification.Action action : notification.actions) {
            if (label.equalsIgnoreCase(String.valueOf(action.title))) {
                action.actionIntent.send();
                return;
            }
        }
        throw new AssertionError("no " + label + " action");
    }

    @Test
    public void theCardSignsTheAnswerThatTheNotificationGives() throws Exception {
        // request2fa returns the id that authStatus is polled with until the request leaves
        // "pending".
        String login = phone.server.state().request2fa(phone.email, "Web Login");
        deliverPushes();
        tap("Web Login", app.getString(R.string.notification_action_approve));
        Phone.waitFor(() -> !"pending".equals(phone.server.state().authStatus(login)));
        assertEquals("approved", phone.server.state().authStatus(login));

        // the system restarts the VoIP service: the answers still go out once
        voip.destroy();
        voip = Phone.startVoipService(app);
        long listening = shadowOf(app).getRegisteredReceivers().stream()
                .filter(r -> r.getIntentFilter().hasAction("action_receive_confirm_reject_v2")).count();
        assertEquals(1, listening);

        // Sends a second request with the same service name, so its notification is looked up
        // under the same id.
        String payment = phone.server.state().request2fa(phone.email, "Web Login");
        deliverPushes();
        tap("Web Login", app.getString(R.string.notification_action_reject));
        Phone.waitFor(() -> !"pending".equals(phone.server.state().authStatus(payment)));
        assertEquals("rejected", phone.server.state().authStatus(payment));
    }
}
