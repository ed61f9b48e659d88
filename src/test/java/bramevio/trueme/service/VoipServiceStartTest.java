/*
 * Drives the VoIP service through Robolectric the way the app's manager starts it, and checks two
 * things in one test. First, starting it posts a foreground notification under the service
 * notification id. Second, a data push handed to the messaging service becomes a second start of
 * the same service, and that start sends a history-closing broadcast. The shadow application
 * records started services and sent broadcasts, so each step reads the next queued intent instead
 * of calling the service directly.
 */
package bramevio.trueme.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import app.notification.NotificationHelper;
import bramevio.trueme.fcm.MyFirebaseMessagingService;
import bramevio.trueme.model.CasperAgentManager;
import bramevio.trueme.model.SharedPrefManager;
import bramevio.trueme.model.models.RubyCloudInfo;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

/**
 * The VoIP service as the app starts it (CasperAgentManager.startVoipService): it goes to the
 * foreground with the service notification, and runs an ext_ command that reaches it as a push.
 */
@RunWith(RobolectricTestRunner.class)
public class VoipServiceStartTest {

    @Test
    public void startedServiceGoesForegroundAndRunsAPushedExtCommand() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowApplication shadowApp = shadowOf(app);
        // a signed-up account (OOBE done) with its VoIP account
        RubyCloudInfo info = new RubyCloudInfo();
        // Both values are saved before startVoipService runs, so the manager and the service find
        // the account in shared preferences.
        info.setUid("b0b-uid");
        SharedPrefManager.getInstance(app).saveRubyCloudInfo(info);
        SharedPrefManager.getInstance(app).saveVoipAccount("sip-bob");

        CasperAgentManager.getInstance().startVoipService(app);
        // Under Robolectric, startVoipService only queues the intent on the shadow application.
        // Nothing runs until the controller below builds the service from that same intent.
        Intent start = shadowApp.getNextStartedService();
        assertEquals(VoipService.class.getName(), start.getComponent().getClassName());
        ServiceController<VoipService> controller = Robolectric.buildService(VoipService.class, start);
        // The foreground notification is checked only after onStartCommand has run with start id
        // 1.
        controller.create().startCommand(0, 1);
        assertNotNull(shadowOf(controller.get()).getLastForegroundNotification());
        assertEquals(NotificationHelper.serviceNotificationId, shadowOf(controller.get()).getLastForegroundNotificationId());

        // the account's own web portal closes an R2Drop room: the command comes as an FCM data push
        MyFirebaseMessagingService fcm = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        // onMessageReceived is called directly on a built service instance, so no real messaging
        // transport is involved. Both msgfrom and msgto name the VoIP account saved above.
        fcm.onMessageReceived(new RemoteMessage.Builder("sender@fcm.googleapis.com")
                .addData("msgfrom", "sip-bob").addData("msgto", "sip-bob").addData("msgcode", "msg")
                .addData("msgtype", "req").addData("msgid", "3f0c1a2e-0000-4000-8000-000000000002")
                .addData("msgdata", "{\"cmd\":\"ext_r2drop_not_found\"}").build());
        // The push leaves another started-service intent, which is delivered to the already
        // created service with start id 2. The main looper is then idled so that work posted to
        // it, such as the broadcast, runs before the check.
        controller.withIntent(shadowApp.getNextStartedService()).startCommand(0, 2);
        shadowOf(Looper.getMainLooper()).idle();

        boolean closed = false;
        // Any one broadcast with the action is enough, because |= keeps the flag true once a match
        // is seen.
        for (Intent sent : shadowApp.getBroadcastIntents()) {
            closed |= "finish_r2_drop_history".equals(sent.getAction());
        }
        assertTrue(closed);
    }
}
