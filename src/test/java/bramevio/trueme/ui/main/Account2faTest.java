/*
 * Covers the second-factor flow with a signed-in Phone and a running VoipService. The server
 * raises a 2FA request, and its pushes are fed through the Firebase messaging service into
 * VoipService. The resulting notification is tapped, and approving on Account2faActivity must
 * change the request's status on the server. A second test builds a card-signed payment request by
 * hand and checks which button LandingPageActivity shows. The service controller is created after
 * the phone starts and destroyed before it stops.
 */
package bramevio.trueme.ui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;
import bramevio.trueme.Phone;
import bramevio.trueme.cloud.ruby.Authenication.ConfirmResponse;
import bramevio.trueme.cloud.ruby.Authenication.Voip2faMessage;
import bramevio.trueme.fcm.MyFirebaseMessagingService;
import bramevio.trueme.model.CasperAgentManager;
import bramevio.trueme.model.SharedPrefManager;
import bramevio.trueme.service.VoipService;
import com.fiziico.r2.R;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import java.util.Map;
import org.json.JSONObject;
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

/** A web service's second-factor request, opened from its notification on the 2FA screen and approved there. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowR2KeyCardGatt.class)
public class Account2faTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private Phone phone;
    /**
     * Kept so that each delivered push can be handed to this one service instance through
     * startCommand.
     */
    private ServiceController<VoipService> voip;

    @Before
    public void signedInWithTheVoipServiceRunning() throws Exception {
        phone = Phone.start("alice@example.org", 30);
        voip = Phone.startVoipService(app);
    }

    @After
    public void stop() throws Exception {
        // The service is destroyed before the phone stops, the reverse of the order they were
        // started in.
        voip.destroy();
        phone.stop();
    }

    @Test
    public void theNotificationOpensTheRequestAndItsApproveReachesTheServerSigned() throws Exception {
        // The returned id is used afterwards to look the request's status up on the server.
        String login = phone.server.state().request2fa(phone.email, "Web Login");
        deliverPushes();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The test finds the notification under the hash code of the service name it requested,
        // and polls because delivery is asynchronous.
        Phone.waitFor(() -> shadowOf(manager).getNotification("Web Login".hashCode()) != null);
        Notification notification = shadowOf(manager).getNotification("Web Login".hashCode());
        assertNotNull("no 2FA notification", notification);
        notification.contentIntent.send(); // the user taps the notification

        // Sending the PendingIntent records the started activity on the application shadow, which
        // the test reads back and builds as the screen.
        Intent page = shadowOf(app).getNextStartedActivity();
        assertEquals(Account2faActivity.class.getName(), page.getComponent().getClassName());
        Account2faActivity screen = Robolectric.buildActivity(Account2faActivity.class, page).setup().get();
        assertEquals("Web Login", ((TextView) screen.findViewById(R.id.service)).getText().toString());
        screen.findViewById(R.id.approve_button).performClick();
        // Approving closes the screen at once, but the server learns of it later, so the status is
        // polled below.
        assertTrue(screen.isFinishing());
        // Waits only until the status leaves pending, then requires it to be approved rather than
        // any other outcome.
        Phone.waitFor(() -> !"pending".equals(phone.server.state().authStatus(login)));
        assertEquals("approved", phone.server.state().authStatus(login));
    }

    /** A commodity payment with three options that needs the card: once the card is ready its page still offers approve, not submit. */
    @Test
    public void aCommodityPaymentWithThreeOptionsKeepsItsApproveButtonOnceTheCardIsReady() throws Exception {
        // The JSON is nested as strings: the item is the payload's msg, the payload is put into
        // typeData as a string, and typeData into ext as a string. Each layer is serialized with
        // toString before it goes into the next one.
        String item = "{\"category\":\"R2 Premium\",\"type\":\"premium_ticket\",\"quantity\":1,"
                + "\"price\":{\"value\":\"990\",\"exp\":1},\"pictures_url\":{\"small\":\"\"}}";
        // Three options plus requireCardSignature set to true are the two conditions this test is
        // about.
        JSONObject payload = new JSONObject().put("authId", "pay-1").put("msg", item).put("service", "R2 Box")
                .put("options", "[\"Pay\",\"Decline\",\"Later\"]").put("challenge", "00").put("requireCardSignature", true);
        JSONObject typeData = new JSONObject().put("notifiName", "requestSign").put("payload", payload.toString());
        JSONObject message = new JSONObject().put("cmd", "ext_ruby_2fa_approve_request")
                .put("ext", new JSONObject().put("type", "2fa").put("typeData", typeData.toString()).toString());
        // The parsed message is wrapped in a ConfirmResponse and serialized with Gson into the
        // string the page receives as its confirm_response extra.
        String payment = new Gson().toJson(new ConfirmResponse(Voip2faMessage.fromMessageStringToObj(message)));

        LandingPageActivity page = phone.open(LandingPageActivity.class, new Intent()
                .putExtra("landing_page_state", 0).putExtra("service_name", "R2 Box").putExtra("confirm_response", payment));
        // With the card ready, the approve button must stay visible and the submit button hidden.
        assertEquals(View.VISIBLE, page.findViewById(R.id.approve_button).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.submit_button).getVisibility());
    }

    /** The server's pushes for this phone arrive through Firebase, which hands them to the VoIP service. */
    private void deliverPushes() {
        // The server keeps pushes per SIP account, so the phone's own VoIP account selects the
        // messages meant for it.
        String sip = SharedPrefManager.getInstance().loadVoipAccount();
        MyFirebaseMessagingService firebase = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        // Each push taken for this account becomes one Firebase message and then one VoipService
        // start command.
        for (Map<String, Object> push : phone.server.state().takePushes(sip)) {
            RemoteMessage.Builder message = new RemoteMessage.Builder("sender@fcm.googleapis.com");
            // Each of the six push fields is copied under a key with a "msg" prefix; for example,
            // "from" becomes "msgfrom".
            for (String key : new String[] {"from", "to", "id", "code", "type", "data"}) {
                message.addData("msg" + key, (String) push.get(key));
            }
            firebase.onMessageReceived(message.build());
            // Robolectric only records a started service, so the intent the Firebase service
            // started is replayed into the VoipService controller with flags 0 and start id 2.
            voip.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        }
    }
}
