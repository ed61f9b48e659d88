/*
 * Opens app screens on behalf of other components by routing each recognized start action through
 * ServiceMessageHandler. Every action first drops pending messages of its own code and of code 1,
 * then posts its start message. When device owner authentication is absent the start message goes
 * at once; otherwise code 1, which broadcasts a cancel of the authentication screen, is posted
 * ahead of it. The handler holds the service weakly and maps each code to a start method. Codes 6,
 * 7, 8 and 9 are dropped while the calling state is not 0. Each start method copies selected
 * extras into a new-task intent for its activity.
 */
package bramevio.trueme.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;

import app.notification.NotificationHelper;
import app.util.DebugLog;

import bramevio.trueme.model.SharedPrefManager;
import bramevio.trueme.model.SwitchboardManager;
import bramevio.trueme.model.models.DomainEntrance;
import bramevio.trueme.newfile.viewer.FileViewerActivity;
import bramevio.trueme.ui.contact.HistoryActivity;
import bramevio.trueme.ui.main.LandingPageActivity;
import bramevio.trueme.ui.main.MainActivity;
import bramevio.trueme.ui.main.SplashActivity;
import bramevio.trueme.ui.toolbox.melreza.MelreZaCoinHistoryActivity;

import broadcast.LocalBroadcastHelper;

import lifecycle.ActivityEventManager;

import java.lang.ref.WeakReference;

public class NotificationService extends Service {

    /**
     * Static so the nested handler class can log with the same prefixed tag.
     */
    private static final String logTag = DebugLog.getTagPrefix() + NotificationService.class.getSimpleName();

    /**
     * Created in onCreate and emptied in onDestroy; all start requests share this one queue, which
     * is what lets repeats replace each other.
     */
    private ServiceMessageHandler handler;

    /**
     * Reloads the saved DomainEntrance on every call; a missing entrance is treated as 0, the same
     * as no device owner authentication.
     */
    private int getDeviceOwnerAuthentication() {
        DomainEntrance domainEntrance = SharedPrefManager.getInstance(getApplicationContext()).loadDomainEntrance();
        if (domainEntrance == null) {
            DebugLog.logWarn(logTag, "BaseActivity.getDeviceOwnerAuthenticationFromDomainEntrance: domainEntrance is null");
            return 0;
        }
        return domainEntrance.getDeviceOwnerAuthentication();
    }

    /**
     * Only an exact 0 takes the immediate path; any other value, negatives included, takes the
     * cancel-then-delay path.
     */
    private boolean isNoDeviceOwnerAuth() {
        return getDeviceOwnerAuthentication() == 0;
    }

    /**
     * Only sends a local in-process broadcast with the cancel action; dismissing the screen is
     * left to its listeners.
     */
    private void sendCancelAuthenticationBroadcast() {
        DebugLog.logDebug(logTag, "sendLocalBroadcastForCancelAuthenticationScreenByStartActivity()");
        Intent errStateIntent = new Intent("com.fiziico.trueme.cancel_authentication_screen_by_start_activity");
        LocalBroadcastHelper.getInstance(this).sendBroadcast(errStateIntent);
        DebugLog.logWarn(logTag, "sendLocalBroadcastForCancelAuthenticationScreenByStartActivity: sendLocalBroadcast, CANCEL_AUTHENTICATION_SCREEN");
    }

    /**
     * onCreate runs on the main thread, so the handler built here posts to the main looper.
     */
    @Override
    public void onCreate() {
        DebugLog.logDebug(logTag, "onCreate(): Service created");
        super.onCreate();
        handler = new ServiceMessageHandler(this);
    }

    @Override
    public void onDestroy() {
        DebugLog.logDebug(logTag, "onDestroy(): Service destroyed");
        // Dropping all pending messages keeps delayed start messages from opening screens after
        // the service has been destroyed.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * START_NOT_STICKY is returned on every path, so the system does not recreate a killed service
     * only to deliver a null intent.
     */
    @Override
    public int onStartCommand(Intent serviceIntent, int flags, int startId) {
        DebugLog.logDebug(logTag, "onStartCommand(): Service Started");
        if (serviceIntent == null) {
            return Service.START_NOT_STICKY;
        }
        String action = serviceIntent.getAction();
        // Null or empty actions are ignored, and unknown non-empty actions match no case and do
        // nothing.
        if (TextUtils.isEmpty(action)) {
            return Service.START_NOT_STICKY;
        } else {
            DebugLog.logDebugFormat(logTag, "onStartCommand(): action = %s", action);
        }
        // With device owner authentication the authentication screen is cancelled first and the start is delayed
        switch (action) {
            case "com.fiziico.trueme.start_main_activity_from_service":
                DebugLog.logDebug(logTag, "onStartCommand: Service Started, START_MAIN_ACTIVITY_FROM_SERVICE");
                // Removing the pending start and cancel messages first collapses rapid repeat
                // requests into one start, which carries the latest intent.
                handler.removeMessages(1);
                handler.removeMessages(6);
                if (isNoDeviceOwnerAuth()) {
                    // The service intent travels as msg.obj so the start method can read its
                    // extras when the message is handled.
                    handler.sendMessage(handler.obtainMessage(6, serviceIntent));
                } else {
                    handler.sendEmptyMessage(1);
                    handler.sendMessageDelayed(handler.obtainMessage(6, serviceIntent), 100L);
                }
                break;// END: ACTION_START_MAIN_ACTIVITY

            case "com.fiziico.trueme.start_splash_activity_from_service":
                DebugLog.logDebug(logTag, "onStartCommand: START_SPLASH_ACTIVITY");

                // When the caller asks for this check, a background app skips the splash start
                // entirely. The break happens before removeMessages, so any pending splash message
                // stays queued.
                boolean needCheckAppOnBackground = serviceIntent.getBooleanExtra("extra_need_check_app_on_background", false);
                if (needCheckAppOnBackground) {
                    if (!ActivityEventManager.getInstance().isAppOnForeground()) {
                        DebugLog.logWarn(logTag, "onStartCommand: START_SPLASH_ACTIVITY: app is in background");
                        break;
                    }
                }

                handler.removeMessages(1);
                handler.removeMessages(2);
                if (isNoDeviceOwnerAuth()) {
                    handler.sendMessage(handler.obtainMessage(2, serviceIntent));
                } else {
                    handler.sendEmptyMessage(1);
                    handler.sendMessageDelayed(handler.obtainMessage(2, serviceIntent), 100L);
                }
                break;// END: ACTION_START_SPLASH_ACTIVITY_FROM_SERVICE

            case "com.fiziico.trueme.start_landing_page_activity_from_service":
                DebugLog.logDebug(logTag, "onStartCommand: Service Started, START_LANDING_PAGE_ACTIVITY_FROM_SERVICE");
                handler.removeMessages(1);
                handler.removeMessages(4);
                if (isNoDeviceOwnerAuth()) {
                    handler.sendMessage(handler.obtainMessage(4, serviceIntent));
                } else {
                    handler.sendEmptyMessage(1);
                    handler.sendMessageDelayed(handler.obtainMessage(4, serviceIntent), 100L);
                }
                break; // END: ACTION_START_LANDING_PAGE_ACTIVITY_FROM_SERVICE

            case "com.fiziico.trueme.start_channel_history_activity_from_service":
                DebugLog.logDebug(logTag, "onStartCommand: START_CHANNEL_HISTORY_ACTIVITY");
                handler.removeMessages(1);
                handler.removeMessages(3);
                if (isNoDeviceOwnerAuth()) {
                    handler.sendMessage(handler.obtainMessage(3, serviceIntent));
                } else {
                    handler.sendEmptyMessage(1);
                    handler.sendMessageDelayed(handler.obtainMessage(3, serviceIntent), 100L);
                }
                break; // END: ACTION_START_CHANNEL_HISTORY_ACTIVITY

            case "com.fiziico.trueme.start_promote_page_activity_from_service":
                DebugLog.logDebug(logTag, "onStartCommand: Service Started, ACTION_START_PROMOTE_PAGE_ACTIVITY_FROM_SERVICE");
                handler.removeMessages(1);
                handler.removeMessages(5);

                // Built by hand rather than with obtainMessage(5, intent), but with the same what
                // and obj; the one Message object serves both branches.
                Message handlerMessage = handler.obtainMessage();
                handlerMessage.what = 5;
                handlerMessage.obj = serviceIntent;

                if (isNoDeviceOwnerAuth()) {
                    handler.sendMessage(handlerMessage);
                } else {
                    handler.sendEmptyMessage(1);
                    handler.sendMessageDelayed(handlerMessage, 100L);
                }
                break; // END: ACTION_START_PROMOTE_PAGE_ACTIVITY_FROM_SERVICE

            case "com.fiziico.trueme.start_file_viewer_activity_from_service":
                DebugLog.logDebug(logTag, "onStartCommand: Service Started, START_FILE_VIEWER_ACTIVITY_FROM_SERVICE");
                handler.removeMessages(1);
                handler.removeMessages(7);
                if (isNoDeviceOwnerAuth()) {
                    handler.sendMessage(handler.obtainMessage(7, serviceIntent));
                } else {
                    handler.sendEmptyMessage(1);
                    handler.sendMessageDelayed(handler.obtainMessage(7, serviceIntent), 100L);
                }
                break; // END: ACTION_START_FILE_VIEWER_ACTIVITY

            case "com.fiziico.trueme.start_credit_history_activity_from_service":
                DebugLog.logDebug(logTag, "onStartCommand: Service Started, ACTION_START_CREDIT_HISTORY_ACTIVITY_FROM_SERVICE");
                handler.removeMessages(1);
                handler.removeMessages(9);
                if (isNoDeviceOwnerAuth()) {
                    handler.sendMessage(handler.obtainMessage(9, serviceIntent));
                } else {
                    handler.sendEmptyMessage(1);
                    handler.sendMessageDelayed(handler.obtainMessage(9, serviceIntent), 100L);
                }
                break; // END: ACTION_START_CREDIT_HISTORY_ACTIVITY

            case "com.fiziico.trueme.start_history_activity_from_service":
                DebugLog.logDebug(logTag, "onStartCommand: Service Started, START_HISTORY_ACTIVITY_FROM_SERVICE");
                handler.removeMessages(1);
                handler.removeMessages(8);
                if (isNoDeviceOwnerAuth()) {
                    handler.sendMessage(handler.obtainMessage(8, serviceIntent));
                } else {
                    handler.sendEmptyMessage(1);
                    handler.sendMessageDelayed(handler.obtainMessage(8, serviceIntent), 100L);
                }
                break; // END: ACTION_START_HISTORY_ACTIVITY
        }

        return Service.START_NOT_STICKY;
    }

    /**
     * Returning null means clients cannot bind; the service is used only through start commands.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Static with a weak reference, so queued and delayed messages do not keep a destroyed service
     * alive.
     */
    private static class ServiceMessageHandler extends Handler {

        /**
         * Raw WeakReference, so the value read back needs the cast to NotificationService.
         */
        private WeakReference serviceRef;

        ServiceMessageHandler(NotificationService service) {
            serviceRef = new WeakReference(service);
        }

        @Override
        public void handleMessage(Message msg) {
            NotificationService notificationService = (NotificationService) serviceRef.get();
            // A cleared reference means the service is gone, and the message is dropped.
            if (notificationService == null || msg == null) {
                DebugLog.logWarn(logTag, "MsgHandler: service or msg is null");
                return;
            }

            DebugLog.logDebugFormat(logTag, "MsgHandler: msg = %d", msg.what);

            switch (msg.what) {
                case 1:
                    notificationService.sendCancelAuthenticationBroadcast();
                    break; // END: CANCEL_AUTHENTICATION_SCREEN

                case 6:
                    // Codes 6, 7, 8 and 9 return early while SwitchboardManager reports a non-zero
                    // calling state; codes 2 and 4 start regardless of it.
                    if (SwitchboardManager.getInstance().getCallingState() != 0) {
                        DebugLog.logWarn(logTag, "in talking state, do not start activity");
                        return;
                    }
                    // msg.obj is the original service intent, and each start method checks it for
                    // null before use.
                    notificationService.startMainActivity((Intent) msg.obj);
                    break;// END: START_MAIN_ACTIVITY_FROM_SERVICE

                case 2:
                    notificationService.startSplashActivity((Intent) msg.obj);
                    break; // end: START_SPLASH_ACTIVITY

                case 7:
                    if (SwitchboardManager.getInstance().getCallingState() != 0) {
                        DebugLog.logWarn(logTag, "in talking state, do not start activity");
                        return;
                    }
                    notificationService.startFileViewerActivity((Intent) msg.obj);
                    break; // end: START_FILE_VIEWER_ACTIVITY_FROM_SERVICE

                case 9:
                    if (SwitchboardManager.getInstance().getCallingState() != 0) {
                        DebugLog.logWarn(logTag, "in talking state, do not start activity");
                        return;
                    }
                    notificationService.startCreditHistoryActivity((Intent) msg.obj);
                    break; // end: ACTION_START_CREDIT_HISTORY_ACTIVITY

                case 4:
                    notificationService.startLandingPageActivity((Intent) msg.obj);
                    break; // end: START_LANDING_PAGE_ACTIVITY

                case 8:
                    if (SwitchboardManager.getInstance().getCallingState() != 0) {
                        DebugLog.logWarn(logTag, "in talking state, do not start activity");
                        return;
                    }
                    notificationService.startHistoryActivity((Intent) msg.obj);
                    break; // end: START_HISTORY_ACTIVITY
            }
        }
    }

    /**
     * The service intent's extras are not read here; the intent is only checked for null before
     * MainActivity opens.
     */
    private void startMainActivity(Intent serviceIntent) {
        DebugLog.logDebug(logTag, "startMainActivity()");

        if (serviceIntent == null) {
            DebugLog.logError(logTag, "startMainActivity: serviceIntent should not be null");
            return;
        }

        // The application context has no task, so FLAG_ACTIVITY_NEW_TASK is required for this and
        // every other start in this class.
        Intent mainIntent = new Intent(getApplicationContext(), MainActivity.class);
        mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getApplicationContext().startActivity(mainIntent);
    }

    private void startSplashActivity(Intent serviceIntent) {
        DebugLog.logDebug(logTag, "startSplashActivity()");

        if (serviceIntent == null) {
            DebugLog.logError(logTag, "startSplashActivity: serviceIntent should not be null");
            return;
        }

        Intent splashIntent = new Intent(getApplicationContext(), SplashActivity.class);

        // CLEAR_TOP is added only when requested; NEW_TASK is set in both branches because the
        // start comes from a non-activity context.
        boolean needFlagActivityClearTop = serviceIntent.getBooleanExtra("extra_need_flag_activity_clear_top", false);
        DebugLog.logDebugFormat(logTag, "startSplashActivity: bNeedFlagActivityClearTop = %b", needFlagActivityClearTop);
        if (needFlagActivityClearTop) {
            splashIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            splashIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        } else {
            splashIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        getApplicationContext().startActivity(splashIntent);
    }

    private void startLandingPageActivity(Intent serviceIntent) {
        DebugLog.logDebug(logTag, "startLandingPageActivity()");

        if (serviceIntent == null) {
            DebugLog.logError(logTag, "startLandingPageActivity: serviceIntent should not be null");
            return;
        }

        Intent landingPageIntent = new Intent(getApplicationContext(), LandingPageActivity.class);
        // The state extra selects which extras are copied; when the extra is absent, -1 reaches
        // the default case and nothing is started.
        int landingPageType = serviceIntent.getIntExtra("landing_page_state", -1);
        DebugLog.logDebugFormatIfEnabled(logTag, "startLandingPageActivity: landingPageType = %d", landingPageType);
        switch (landingPageType) {
            // For state 0 the notification id defaults to 0, and a confirm response JSON is
            // required: an empty or missing string aborts the start.
            case 0:
                landingPageIntent.putExtra("landing_page_state", 0);
                int notificationId = serviceIntent.getIntExtra("notificationId", 0);
                String serviceName = serviceIntent.getStringExtra("service_name");
                String confirmResponseJsonString = serviceIntent.getStringExtra("confirm_response");
                if (TextUtils.isEmpty(confirmResponseJsonString)) {
                    DebugLog.logError(logTag, "startLandingPageActivity: confirmResponseJsonString should not be empty");
                    return;
                }
                landingPageIntent.putExtra("notificationId", notificationId);
                landingPageIntent.putExtra("service_name", serviceName);
                landingPageIntent.putExtra("confirm_response", confirmResponseJsonString);
                break; // end: CONFIRM_TYPE

            // States 1 and 2 both open the page as state 1. The source notification is cancelled
            // by its id first, with -1 passed when the id is absent.
            case 1:
            case 2:
                landingPageIntent.putExtra("landing_page_state", 1);
                String accountSupervisorMessage = serviceIntent.getStringExtra("account_supervisor_message");
                int id = serviceIntent.getIntExtra("notificationId", -1);
                NotificationHelper.getInstance(this).cancelChannelNotification(id);
                landingPageIntent.putExtra("account_supervisor_message", accountSupervisorMessage);
                break; // end: ACCOUNT_SUPERVISOR_TYPE

            // State 3 forwards its extras without checks, so any missing string is passed on as a
            // null extra.
            case 3:
                landingPageIntent.putExtra("landing_page_state", 3);
                landingPageIntent.putExtra("notificationId", serviceIntent.getIntExtra("notificationId", 0));
                landingPageIntent.putExtra("service_name", serviceIntent.getStringExtra("service_name"));
                landingPageIntent.putExtra("sender_name", serviceIntent.getStringExtra("sender_name"));
                landingPageIntent.putExtra("secure_file_name", serviceIntent.getStringExtra("secure_file_name"));
                break;

            // Any other value, including the -1 default, is logged and no activity is started.
            default:
                DebugLog.logError(logTag, "startLandingPageActivity: no handle this landingPageType");
                return;
        }

        landingPageIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        this.getApplicationContext().startActivity(landingPageIntent);
    }

    /**
     * Forwards the target id under the same key; a missing id is passed on as null.
     */
    private void startHistoryActivity(Intent serviceIntent) {
        DebugLog.logDebug(logTag, "startHistoryActivity()");

        if (serviceIntent == null) {
            DebugLog.logError(logTag, "startHistoryActivity: serviceIntent should not be null");
            return;
        }

        Intent historyIntent = new Intent(getApplicationContext(), HistoryActivity.class);
        String targetUid = serviceIntent.getStringExtra("HistoryActivity.TargetID");
        DebugLog.logDebugFormatIfEnabled(logTag, "startHistoryActivity: targetUid = %s", targetUid);
        historyIntent.putExtra("HistoryActivity.TargetID", targetUid);
        historyIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getApplicationContext().startActivity(historyIntent);
    }

    /**
     * Copies the file path and sets file_watermark to true whatever the caller sent.
     */
    private void startFileViewerActivity(Intent serviceIntent) {
        DebugLog.logDebug(logTag, "startFileViewerActivity()");

        if (serviceIntent == null) {
            DebugLog.logError(logTag, "startFileViewerActivity: serviceIntent should not be null");
            return;
        }

        Intent fileViewerIntent = new Intent(getApplicationContext(), FileViewerActivity.class);
        String fileOriginalPath = serviceIntent.getStringExtra("file_original_path");
        DebugLog.logDebugFormatIfEnabled(logTag, "startFileViewerActivity: fileOriginalPath = %s", fileOriginalPath);
        fileViewerIntent.putExtra("file_original_path", fileOriginalPath);
        fileViewerIntent.putExtra("file_watermark", true);// 是否有水印
        fileViewerIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getApplicationContext().startActivity(fileViewerIntent);
    }

    /**
     * Reads no extras. The intent is built with the service as its context but is started through
     * the application context.
     */
    private void startCreditHistoryActivity(Intent serviceIntent) {
        DebugLog.logDebug(logTag, "startCreditHistoryActivity()");

        if (serviceIntent == null) {
            DebugLog.logError(logTag, "startCreditHistoryActivity: serviceIntent should not be null");
            return;
        }

        Intent creditHistoryIntent = new Intent(this, MelreZaCoinHistoryActivity.class);
        creditHistoryIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getApplicationContext().startActivity(creditHistoryIntent);
    }
}
