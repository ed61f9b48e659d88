package bramevio.trueme;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import androidkeystore.AndroidKeyStoreStandIn;
import bramevio.trueme.fcm.MyFirebaseMessagingService;
import bramevio.trueme.ui.main.MainActivity;
import bramevio.trueme.ui.main.SplashActivity;
import com.google.firebase.messaging.RemoteMessage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import localserver.LocalServer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import r2keycard.R2KeyCard;
import r2keycard.ShadowR2KeyCardGatt;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * The start command (README "Start"): runs the app as a phone would, from App and the launcher activity,
 * against the server stand-in on localhost, and follows the app's own navigation. For each screen it reaches
 * it prints the texts it shows and saves a PNG under target/screens/. Not a test: run it with
 * {@code mvn -B -o test -Dtest=StartRun -Dsurefire.failIfNoSpecifiedTests=false}.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi", shadows = {ShadowR2KeyCardGatt.class, ShadowR2KeyCardGatt.Advertising.class})
public class StartRun {
    private static final File SCREENS = Phone.SCREENS;

    private static final String EMAIL = "new.user@example.com";

    private int screenNo;
    private MyFirebaseMessagingService pushService;
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    private int serviceStarts;
    private ListView tappedList;

    @Test
    public void run() throws Exception {
        LocalOnlyNetwork.install();
        PlayServices.install(); // the phone has Google Play services, which hands out the push token
        SCREENS.mkdirs();
        ShadowLog.stream = new PrintStream(new FileOutputStream(new File(SCREENS, "log.txt")), true); // the app's log
        LocalServer server = LocalServer.start();
        System.out.println("server stand-in at " + server.baseUrl());
        Application app = RuntimeEnvironment.getApplication();
        // the app's one server setting points every fixed REST host at the stand-in
        app.getSharedPreferences("ruby_cloud_server", Context.MODE_PRIVATE).edit()
                .putString("server_url", server.baseUrl()).commit();
        // the phone has Bluetooth LE, as the setup asks
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        // the phone's key store, and the user's R2 key card in Bluetooth reach
        AndroidKeyStoreStandIn.install();
        ShadowR2KeyCardGatt.attach(app, "00:11:22:33:44:55", new R2KeyCard("IX-R2-card"));
        // the user allows what the app asks for
        String[] asked = app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
        shadowOf(app).grantPermissions(asked);

        Activity activity = Robolectric.buildActivity(SplashActivity.class).setup().get();
        String lastShown = "";
        int repeats = 0;
        for (int step = 0; step < 30 && activity != null; step++) {
            settle();
            String shown = show(activity);
            repeats = shown.equals(lastShown) ? repeats + 1 : 0;
            if (repeats == 2) {
                System.out.println("== the start stops here: the screen does not change any more");
                break;
            }
            lastShown = shown;
            if (activity instanceof MainActivity && !activity.isFinishing() && top(activity) == activity.getWindow().getDecorView()) {
                showTabs(activity); // the main screen with nothing over it: the user looks at each tab, and the start ends
                break;
            }
            boolean busy = deliverPushes(server) | runServices(app);
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next == null || next.getComponent() == null) {
                act(activity); // or wait: the app may be busy with the card or the server
                continue;
            }
            Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            activity = Robolectric.buildActivity(cls, next).setup().get();
        }
        server.stop();
    }

    /**
     * Acts as the push service (FCM): hands each message the server stand-in queued for the new account to the
     * app's messaging service, with the data fields the server sends (msgfrom, msgto, msgid, msgcode, msgtype, msgdata).
     */
    private boolean deliverPushes(LocalServer server) {
        boolean any = false;
        for (Map<String, Object> push : server.state().takePushes(EMAIL)) {
            System.out.println("  [push arrives: " + push + "]");
            RemoteMessage.Builder message = new RemoteMessage.Builder(push.get("to") + "@fcm.googleapis.com");
            for (String key : new String[] {"from", "to", "id", "code", "type", "data"}) {
                message.addData("msg" + key, String.valueOf(push.get(key)));
            }
            if (pushService == null) {
                pushService = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
            }
            pushService.onMessageReceived(message.build());
            any = true;
        }
        return any;
    }

    /** Runs the app's services that the app started, as the phone would (one instance a service). */
    private boolean runServices(Application app) throws Exception {
        boolean any = false;
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            if (started.getComponent() == null || !started.getComponent().getPackageName().equals(app.getPackageName())) {
                continue;
            }
            Class<? extends Service> cls = Class.forName(started.getComponent().getClassName()).asSubclass(Service.class);
            ServiceController<? extends Service> service = services.get(cls);
            if (service == null) {
                service = Robolectric.buildService(cls, started).create();
                services.put(cls, service);
            }
            System.out.println("  [service " + cls.getSimpleName() + ": " + started.getAction() + "]");
            service.withIntent(started).startCommand(0, ++serviceStarts);
            any = true;
        }
        return any;
    }

    /** Lets the main looper run what is due now and a little later, as the screen would on a phone. */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 10; i++) {
            Thread.sleep(200); // the app's requests to the server stand-in run on their own threads
            ShadowLooper.idleMainLooper();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
    }

    /** What a user does on the screen: check a box that asks for it, then press the screen's forward button. */
    private boolean act(Activity activity) {
        View root = top(activity);
        CompoundButton box = find(root, CompoundButton.class);
        if (box != null && !box.isChecked()) {
            System.out.println("  [user checks " + box.getText() + "]");
            box.setChecked(true);
        }
        EditText field = find(root, EditText.class);
        if (field != null && field.isEnabled() && field.getText().length() == 0) {
            String name = activity.getResources().getResourceEntryName(field.getId()).toLowerCase();
            String typed = name.contains("mail") ? EMAIL : "123456";
            System.out.println("  [user types " + typed + "]");
            field.setText(typed);
        }
        ListView list = find(root, ListView.class);
        if (list != null && list != tappedList && list.getCount() > 0) {
            tappedList = list;
            System.out.println("  [user taps " + list.getItemAtPosition(0) + "]");
            list.performItemClick(list.getAdapter().getView(0, null, list), 0, list.getItemIdAtPosition(0));
            return true;
        }
        for (String name : new String[] {"next_button", "positive_button", "sign_up", "action_button", "skip_button", "confirm", "confirm_button"}) {
            int id = activity.getResources().getIdentifier(name, "id", activity.getPackageName());
            View button = id == 0 ? null : root.findViewById(id);
            if (button != null && button.isShown() && button.isEnabled()) {
                System.out.println("  [user presses " + name + "]");
                button.performClick();
                return true;
            }
        }
        return false;
    }

    /** The main screen's three tabs (contacts, its file tab, account), each pressed as a user would and shown. */
    private void showTabs(Activity activity) throws Exception {
        for (String name : new String[] {"telephony", "file", "account_license"}) {
            View tab = activity.findViewById(activity.getResources().getIdentifier(name, "id", activity.getPackageName()));
            System.out.println("  [user presses the " + name + " tab]");
            tab.performClick();
            settle();
            show(activity, "-" + name);
        }
    }

    /** The window the user sees on top: a dialog of this activity that shows, else the activity's. */
    private static View top(Activity activity) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        Context owner = dialog == null ? null : dialog.getContext();
        while (owner instanceof ContextWrapper && !(owner instanceof Activity)) {
            owner = ((ContextWrapper) owner).getBaseContext();
        }
        return owner == activity && dialog.isShowing() ? dialog.getWindow().getDecorView() : activity.getWindow().getDecorView();
    }

    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view) && view.isShown()) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Prints the screen's texts, saves its PNG and returns the texts. */
    private String show(Activity activity) throws Exception {
        return show(activity, "");
    }

    private String show(Activity activity, String label) throws Exception {
        String name = String.format("%02d-%s%s", ++screenNo, activity.getClass().getSimpleName(), label);
        System.out.println("== screen " + name + (activity.isFinishing() ? " (finishing)" : ""));
        View root = top(activity);
        StringBuilder texts = new StringBuilder(activity.getClass().getName());
        printTexts(root, texts);
        System.out.print(texts.substring(activity.getClass().getName().length()));
        System.out.println();
        String toast = ShadowToast.getTextOfLatestToast();
        if (toast != null) {
            System.out.println("  toast: " + toast);
            ShadowToast.reset();
        }
        System.out.println("  saved " + Phone.screenshot(root, name));
        return texts.toString();
    }

    private static void printTexts(View view, StringBuilder out) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            CharSequence shown = text.getText();
            if (shown.length() == 0 && view instanceof EditText && text.getHint() != null) {
                shown = "(" + text.getHint() + ")";
            }
            if (shown.length() > 0) {
                out.append("\n  ").append(view.getClass().getSimpleName()).append(": ").append(shown);
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i), out);
            }
        }
    }
}
