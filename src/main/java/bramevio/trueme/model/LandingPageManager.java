/*
 * Handles the account supervisor's domain admin notification actions and the landing page's
 * approve and reject taps. A single process-wide instance is created by the first getInstance
 * call. It registers one broadcast receiver for the four domain admin actions on the application
 * context. onReceive reads the notification id and message extras and routes each action to a
 * domain* method, which may open LandingPageActivity and then cancel the notification. Approve and
 * reject taps on a type 0 landing page are turned into broadcasts that Account2faInfo builds.
 */
package bramevio.trueme.model;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import bramevio.trueme.model.models.Account2faInfo;
import bramevio.trueme.model.models.LandingPage2FAParam;
import bramevio.trueme.model.models.LandingPageParam;
import bramevio.trueme.ui.main.LandingPageActivity;

import util.AppLogger;
import app.util.FabricEvents;

import app.notification.NotificationHelper;

public class LandingPageManager {
    private static final String TAG = AppLogger.getTagPrefix() + "LandingPageManager";

    /***************************************************
     For ACCOUNT_SUPERVISOR_NOTIFICATION
     ***************************************************/
    public static final String ACTION_DOMAIN_ADMIN_DISMISS = "trio_action_domain_admin_dismiss";
    /**
     * The four action strings make up the receiver's IntentFilter in init(), so a broadcast must
     * carry one of them exactly to reach onReceive.
     */
    public static final String ACTION_DOMAIN_ADMIN_APPROVE = "trio_action_domain_admin_approve";
    public static final String ACTION_DOMAIN_ADMIN_REJECT = "trio_action_domain_admin_reject";
    public static final String ACTION_DOMAIN_ADMIN_LANDING_PAGE = "trio_action_domain_admin_landing_page";
    /**
     * Read with a default of -1, so a broadcast without this extra passes -1 to the cancel calls.
     */
    public static final String EXTRA_NOTIFICATION_ID = "notificationId";
    /**
     * Optional: a missing extra reaches domainApprove and domainLandingPage as null.
     */
    public static final String EXTRA_DOMAIN_ADMIN_MESSAGE = "domain_admin_message";

    private static LandingPageManager sInstance;
    private Context mContext;
    /**
     * Guards init() so the receiver is registered at most once per instance.
     */
    private boolean mbRegisterReceiver = false;

    private LandingPageManager(Context context) {
        if (context == null) {
            AppLogger.logError(TAG, "NotificationHelper(): context should not be null");
            // exception: check CONTEXT
            throw new RuntimeException("context should not be null");
        }

        // The application context is kept so the long-lived singleton holds no Activity; the
        // receiver is also registered on this context.
        this.mContext = context.getApplicationContext();
        // Instance field initializers run before the constructor body, so mBroadcastReceiver is
        // already built when init() registers it.
        init();
    }

    /**
     * Reached only from landingPageOnclickApprove for type 0. It records the analytics event, then
     * broadcasts the intent Account2faInfo builds from the notification id, 2FA type and confirm
     * response.
     */
    private void approve2fa(LandingPage2FAParam param) {
        AppLogger.logDebug(TAG, "approve2fa()");

        FabricEvents.landingPageApprove2faEvent();
        Intent intent = Account2faInfo.getApprove2faActivityIntent(param.getNotificationId(),
                param.get2FAType(), param.getconfirmResponse());
        mContext.sendBroadcast(intent);
    }

    /**
     * Only the first call's context matters; later calls return the existing instance and ignore
     * the argument. A null context on that first call makes the constructor throw.
     */
    public static LandingPageManager getInstance(Context context) {
        if (sInstance == null) {
            synchronized (LandingPageManager.class) {
                sInstance = new LandingPageManager(context);
            }
        }
        return sInstance;
    }

    /**
     * Unlike approve2fa, it first clears the stored 2FA payload in SharedPrefManager, then
     * broadcasts the reject intent.
     */
    private void reject2fa(LandingPage2FAParam param) {
        AppLogger.logDebug(TAG, "reject2fa()");

        SharedPrefManager.getInstance().clear2faPayLoad();
        FabricEvents.landingPageApprove2faEvent();
        Intent intent = Account2faInfo.getReject2faActivityIntent(param.getNotificationId(),
                param.get2FAType(), param.getconfirmResponse());
        mContext.sendBroadcast(intent);
    }

    /**
     * Only logs the call; the notification id and message are not used here.
     */
    public void domainApprove(int notificationId, String messageString) {
        AppLogger.logDebug(TAG, "domainApprove()");
    }

    public void domainDismiss(int notificationId) {
        AppLogger.logDebug(TAG, "domainDismiss()");
        NotificationHelper.getInstance(mContext).cancelChannelNotification(notificationId);
    }

    /**
     * Opens the landing page in state 1 with the supervisor message, then removes the notification
     * the action came from.
     */
    public void domainLandingPage(int notificationId, String messageString) {
        AppLogger.logDebug(TAG, "domainLandingPage(): LandingPageActivity");

        // for LandingPageActivity
        Intent intent = new Intent(mContext, LandingPageActivity.class);
        intent.putExtra("account_supervisor_message", messageString);
        intent.putExtra("landing_page_state", 1);
        // Required because mContext is the application context, not an Activity, and Android
        // refuses to start an activity from such a context without a new task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);

        NotificationHelper.getInstance(mContext).cancelChannelNotification(notificationId);
    }

    public void domainReject(int notificationId) {
        AppLogger.logDebug(TAG, "domainReject()");
        NotificationHelper.getInstance(mContext).cancelChannelNotification(notificationId);
    }

    /**
     * Public and also run by the constructor; a second call returns at the flag check, so the
     * receiver is never registered twice by one instance.
     */
    public void init() {
        AppLogger.logDebug(TAG, "init()");
        if (true == mbRegisterReceiver) {
            return;
        }

        mbRegisterReceiver = true;

        IntentFilter intentFilter = new IntentFilter();

        // for LandingPage - Account Supervisor's Domain Admin

        intentFilter.addAction(ACTION_DOMAIN_ADMIN_DISMISS);
        intentFilter.addAction(ACTION_DOMAIN_ADMIN_APPROVE);
        intentFilter.addAction(ACTION_DOMAIN_ADMIN_REJECT);
        intentFilter.addAction(ACTION_DOMAIN_ADMIN_LANDING_PAGE);



        // On API 33 and up the receiver is registered as not exported, so only broadcasts from
        // within this app reach it; older releases take no such flag.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            mContext.registerReceiver(mBroadcastReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            mContext.registerReceiver(mBroadcastReceiver, intentFilter);
        }
    }

    /**
     * Only type 0 is handled, and such a param must be a LandingPage2FAParam or the cast throws;
     * any other type is ignored.
     */
    public void landingPageOnclickApprove(LandingPageParam param) {
        AppLogger.logDebug(TAG, "landingPageOnclickApprove()");
        if (param.getType() == 0) {
            approve2fa((LandingPage2FAParam)param);
        }
    }

    /**
     * Same type check and cast as the approve path, routed to reject2fa.
     */
    public void landingPageOnclickReject(LandingPageParam param) {
        AppLogger.logDebug(TAG, "landingPageOnclickReject()");
        if (param.getType() == 0) {
            reject2fa((LandingPage2FAParam)param);
        }
    }

    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Without an action there is nothing to route, and a switch on a null String would
            // throw.
            if ((null == intent) || (null == intent.getAction())) {
                AppLogger.logDebugIfEnabled(TAG, "onReceive: action = intent is null");
                return;
            }
            String action = intent.getAction();
            AppLogger.logDebugFormatIfEnabled(TAG, "onReceive: action = %s", action);

            int notificationId = intent.getIntExtra(EXTRA_NOTIFICATION_ID, -1);

            String message = intent.getStringExtra(EXTRA_DOMAIN_ADMIN_MESSAGE);
            AppLogger.logDebugFormat(TAG, "notificationId = %d", notificationId);

            switch (action) {
                case ACTION_DOMAIN_ADMIN_APPROVE:
                    domainApprove(notificationId, message);
                    break;
                case ACTION_DOMAIN_ADMIN_LANDING_PAGE:
                    domainLandingPage(notificationId, message);
                    break;
                case ACTION_DOMAIN_ADMIN_REJECT:
                    domainReject(notificationId);
                    break;
                case ACTION_DOMAIN_ADMIN_DISMISS:
                    domainDismiss(notificationId);
                    break;
                default:
                    // do nothing for UNKNOWN action
                    break;
            }
        }
    };
}
