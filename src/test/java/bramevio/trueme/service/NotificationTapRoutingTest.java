/*
 * Checks under Robolectric where taps on the app's notifications lead. Each test takes the intent
 * a posted notification's content intent saves, or builds one with an action, and hands it to the
 * service it names through a ServiceController. It then reads the next activity the application
 * was asked to start. The service notification and the main-screen action go through
 * NotificationService; the call notice shown without permissions goes through IncomingCallService,
 * which must also stop itself.
 */
package bramevio.trueme.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import app.notification.NotificationHelper;
import bramevio.trueme.ui.main.MainActivity;
import bramevio.trueme.ui.main.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

/**
 * A tap on the service notification goes to NotificationService, which opens the screen its
 * action names.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationTapRoutingTest {

    /**
     * Runs the service's create and one start command with the tap as its intent, then returns the
     * next started activity, or null when none was started.
     */
    private static Intent deliver(Intent tap) {
        ServiceController<NotificationService> controller = Robolectric.buildService(NotificationService.class, tap);
        controller.create().startCommand(0, 1);
        // Idling runs anything the service posted to the main looper, so an activity start posted
        // there is counted before the check.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void serviceNotificationTapOpensTheSplashScreen() {
        Application app = RuntimeEnvironment.getApplication();
        NotificationHelper.getInstance(app).notifyServiceOnlineOnR2Service(app);

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The shadow keeps posted notifications by id; null here means nothing was posted under
        // the helper's service notification id.
        Notification posted = shadowOf(manager).getNotification(NotificationHelper.serviceNotificationId);
        assertNotNull(posted);
        // getSavedIntent gives back the intent the pending intent wraps, so the tap can be
        // replayed without sending the PendingIntent.
        Intent tap = shadowOf(posted.contentIntent).getSavedIntent();
        assertEquals(NotificationService.class.getName(), tap.getComponent().getClassName());

        Intent opened = deliver(tap);
        assertEquals(SplashActivity.class.getName(), opened.getComponent().getClassName());
        // Masking with FLAG_ACTIVITY_CLEAR_TOP gives 0 only when that bit is unset in the started
        // intent.
        assertEquals(0, opened.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);   // the tap asks for no clear-top
    }

    @Test
    public void mainScreenActionOpensMainAndUnknownActionsOpenNothing() {
        Context app = RuntimeEnvironment.getApplication();
        Intent main = new Intent("com.fiziico.trueme.start_main_activity_from_service").setClass(app, NotificationService.class);
        assertEquals(MainActivity.class.getName(), deliver(main).getComponent().getClassName());

        // With an action the service does not route, no activity is started and deliver returns
        // null.
        Intent other = new Intent("com.fiziico.trueme.something_else").setClass(app, NotificationService.class);
        assertNull(deliver(other));
    }

    /** A tap on the call notice shown without permissions opens the main screen, and the service it went through stops. */
    @Test
    public void callNoticeTapOpensTheMainScreenAndTheServiceStops() {
        Application app = RuntimeEnvironment.getApplication();
        NotificationHelper.getInstance(app).showContactIncomingNotifWithNoPerms();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent tap = shadowOf(shadowOf(manager).getNotification(NotificationHelper.callNotificationId).contentIntent).getSavedIntent();
        ServiceController<IncomingCallService> controller = Robolectric.buildService(IncomingCallService.class, tap);
        controller.create().startCommand(0, 1);

        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // isStoppedBySelf is true once the service has called stopSelf on itself.
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
    }
}
