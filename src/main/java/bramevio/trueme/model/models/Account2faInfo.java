/*
 * Builds the Intents and the PendingIntent that carry a two-factor sign-in request between
 * notifications, NotificationService and Account2faActivity. Two overload families exist: the
 * ConfirmResponse family stores a service name and the response serialized to JSON, while the
 * ApproveRequest family stores a type string and the ApproveRequest object itself. The action
 * string tells the receiver what the user chose: landing page, approve, reject or dismiss. The
 * string constants are the shared contract between these builders and the code that reads the
 * extras, so sender and reader must use the same keys.
 */
package bramevio.trueme.model.models;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import bramevio.trueme.cloud.ruby.Authenication.ApproveRequest;
import bramevio.trueme.cloud.ruby.Authenication.ConfirmResponse;
import bramevio.trueme.service.NotificationService;
import bramevio.trueme.ui.main.Account2faActivity;

import util.AppLogger;

public class Account2faInfo {
    private static final String TAG = AppLogger.getTagPrefix() + "Account2faInfo";

    /**
     * Extra keys; a PendingIntent built earlier keeps the old key strings, so renaming one stops
     * readers from finding extras in requests created before the change.
     */
    public static final String EXTRA_SECURE_FILE_PATH = "secure_file_name";
    public static final String EXTRA_NOTIFICATION_ID = "notificationId";
    public static final String EXTRA_RUBY_2FA_TYPE = "type";
    public static final String EXTRA_SENDER_NAME = "sender_name";
    public static final String EXTRA_SERVICE_NAME = "service_name";


    /**
     * Action values naming the user's choice; distinct choices need distinct values, or a receiver
     * cannot tell them apart.
     */
    public static final String EXTRA_CONFIRM_RESPONSE = "confirm_response";
    public static final String ACTION_RECEIVE_CONFIRM_LANDING_PAGE = "action_receive_confirm_landing_page";
    public static final String ACTION_RECEIVE_CONFIRM_LANDING_PAGE_APPROVE = "action_receive_confirm_landing_page_approve";
    public static final String ACTION_RECEIVE_CONFIRM_LANDING_PAGE_REJECT = "action_receive_confirm_landing_page_reject";
    public static final String ACTION_RECEIVE_CONFIRM_AUTO_APPROVE = "action_receive_confirm_auto_approve";
    public static final String ACTION_RECEIVE_CONFIRM_DISMISS = "action_receive_confirm_dismiss";
    public static final String ACTION_RECEIVE_CONFIRM_APPROVE_V2 = "action_receive_confirm_approve_v2";
    public static final String ACTION_RECEIVE_CONFIRM_REJECT_V2 = "action_receive_confirm_reject_v2";



    public static final String ACCOUNT_2FA_DENY = "ext_ruby_2fa_deny";
    public static final String ACCOUNT_2FA_APPROVE_REQUEST = "ext_ruby_2fa_approve_request";
    public static final String EXTRA_APPROVE_REQ = "approveReq";
    public static final String ACTION_RECEIVE_DENY_DISMISS = "action_receive_deny_dismiss";

    /**
     * Values expected in the type extra; the ApproveRequest builders pass type through without
     * checking it against these.
     */
    public static final String RUBY_2FA_TYPE_ADMIN_LOGIN = "Admin Login";
    public static final String RUBY_2FA_TYPE_OPENVPN = "OpenVPN";
    public static final String RUBY_2FA_TYPE_R2_DROP = "R2Drop Login";
    public static final String RUBY_2FA_TYPE_WEB_SDK = "Web SDK";
    public static final String RUBY_2FA_TYPE_WEB_PORTAL_LOGIN = "Web Portal Login";



    /**
     * Builds an action-only Intent with no target component, so the caller must set the class or
     * package before sending it. The response is stored as its JSON text. If that text is empty,
     * the extra is left out and only an error is logged, so a reader using getStringExtra gets
     * null and must handle it. A null confirmResponse throws NullPointerException here.
     */
    public static Intent getLandingPage2faActivityIntent(final int notificationId, final String serviceName, final ConfirmResponse confirmResponse) {
        AppLogger.logDebug(TAG, "getApprove2faActivityIntent()");
        Intent intent = new Intent();
        intent.setAction(ACTION_RECEIVE_CONFIRM_LANDING_PAGE);
        intent.putExtra(EXTRA_NOTIFICATION_ID, notificationId);
        intent.putExtra(EXTRA_SERVICE_NAME, serviceName);
        String confirmResponseJsonString = confirmResponse.confirmResponceToJsonString();
        if(!TextUtils.isEmpty(confirmResponseJsonString)) {
            intent.putExtra(EXTRA_CONFIRM_RESPONSE, confirmResponseJsonString);
        } else {
            AppLogger.logError(TAG, "getApprove2faActivityIntent: confirmResponseJsonString should not be empty");
        }
        return intent;
    }
    /**
     * Same layout as the landing-page builder but with the landing-page reject action, so the
     * receiver can tell that the user declined from the landing page.
     */
    public static Intent getReject2faActivityIntent(final int notificationId, final String serviceName, final ConfirmResponse confirmResponse) {
        AppLogger.logDebug(TAG, "getApprove2faActivityIntent()");
        Intent intent = new Intent();
        intent.setAction(ACTION_RECEIVE_CONFIRM_LANDING_PAGE_REJECT);
        intent.putExtra(EXTRA_NOTIFICATION_ID, notificationId);
        intent.putExtra(EXTRA_SERVICE_NAME, serviceName);
        String confirmResponseJsonString = confirmResponse.confirmResponceToJsonString();
        if(!TextUtils.isEmpty(confirmResponseJsonString)) {
            intent.putExtra(EXTRA_CONFIRM_RESPONSE, confirmResponseJsonString);
        } else {
            AppLogger.logError(TAG, "getApprove2faActivityIntent: confirmResponseJsonString should not be empty");
        }
        return intent;
    }
    /**
     * ConfirmResponse form of approve. It shares its action with the ApproveRequest overload
     * below, so a receiver of ACTION_RECEIVE_CONFIRM_APPROVE_V2 must check which of
     * EXTRA_CONFIRM_RESPONSE or EXTRA_APPROVE_REQ is present.
     */
    public static Intent getApproveIntent(final int notificationId, final String serviceName, final ConfirmResponse confirmResponse) {
        AppLogger.logDebug(TAG, "getApproveIntent(): ConfirmResponse");
        Intent intent = new Intent();
        intent.setAction(ACTION_RECEIVE_CONFIRM_APPROVE_V2);
        intent.putExtra(EXTRA_NOTIFICATION_ID, notificationId);
        intent.putExtra(EXTRA_SERVICE_NAME, serviceName);
        String confirmResponseJsonString = confirmResponse.confirmResponceToJsonString();
        if(!TextUtils.isEmpty(confirmResponseJsonString)) {
            intent.putExtra(EXTRA_CONFIRM_RESPONSE, confirmResponseJsonString);
        } else {
            AppLogger.logError(TAG, "getApproveIntent: confirmResponseJsonString should not be empty");
        }
        return intent;
    }

    /**
     * Stores approveReq as an extra object rather than as JSON, and puts the type under
     * EXTRA_RUBY_2FA_TYPE instead of a service name.
     */
    public static Intent getApproveIntent(final int notificationId, final String type, final ApproveRequest approveReq) {
        AppLogger.logDebug(TAG, "getApproveIntent(): ApproveRequest");
        Intent intent = new Intent();
        intent.setAction(ACTION_RECEIVE_CONFIRM_APPROVE_V2);
        intent.putExtra(EXTRA_NOTIFICATION_ID, notificationId);
        intent.putExtra(EXTRA_RUBY_2FA_TYPE, type);
        intent.putExtra(EXTRA_APPROVE_REQ, approveReq);
        return intent;
    }

    /**
     * Dismiss for the ConfirmResponse family, with the same empty-JSON handling as the other
     * ConfirmResponse builders.
     */
    public static Intent getConfirmDismissIntent(final int notificationId, final String serviceName, final ConfirmResponse confirmResponse) {
        AppLogger.logDebug(TAG, "getConfirmDismissIntent()");
        Intent intent = new Intent();
        intent.setAction(ACTION_RECEIVE_CONFIRM_DISMISS);
        intent.putExtra(EXTRA_NOTIFICATION_ID, notificationId);
        intent.putExtra(EXTRA_SERVICE_NAME, serviceName);
        String confirmResponseJsonString = confirmResponse.confirmResponceToJsonString();
        if(!TextUtils.isEmpty(confirmResponseJsonString)) {
            intent.putExtra(EXTRA_CONFIRM_RESPONSE, confirmResponseJsonString);
        } else {
            AppLogger.logError(TAG, "getConfirmDismissIntent: confirmResponseJsonString should not be empty");
        }
        return intent;
    }


    /**
     * Dismiss for the ApproveRequest family. It shares ACTION_RECEIVE_CONFIRM_DISMISS with the
     * overload above, so the receiver tells the two apart by which extra is set.
     */
    public static Intent getConfirmDismissIntent(final int notificationId, final String type, final ApproveRequest approveReq) {
        Intent intent = new Intent();
        intent.setAction(ACTION_RECEIVE_CONFIRM_DISMISS);
        intent.putExtra(EXTRA_NOTIFICATION_ID, notificationId);
        intent.putExtra(EXTRA_RUBY_2FA_TYPE, type);
        intent.putExtra(EXTRA_APPROVE_REQ, approveReq);
        return intent;
    }

    /**
     * Uses the landing-page approve action rather than the V2 approve action, so the two intents
     * carry the same extras but different actions.
     */
    public static Intent getApprove2faActivityIntent(final int notificationId, final String serviceName, final ConfirmResponse confirmResponse) {
        AppLogger.logDebug(TAG, "getApprove2faActivityIntent()");
        Intent intent = new Intent();
        intent.setAction(ACTION_RECEIVE_CONFIRM_LANDING_PAGE_APPROVE);
        intent.putExtra(EXTRA_NOTIFICATION_ID, notificationId);
        intent.putExtra(EXTRA_SERVICE_NAME, serviceName);
        String confirmResponseJsonString = confirmResponse.confirmResponceToJsonString();
        if(!TextUtils.isEmpty(confirmResponseJsonString)) {
            intent.putExtra(EXTRA_CONFIRM_RESPONSE, confirmResponseJsonString);
        } else {
            AppLogger.logError(TAG, "getApprove2faActivityIntent: confirmResponseJsonString should not be empty");
        }
        return intent;
    }

    /**
     * Unlike the ConfirmResponse overload of the same name, this one sets the plain landing-page
     * action.
     */
    public static Intent getApprove2faActivityIntent(final int notificationId, final String type, final ApproveRequest approveReq) {
        Intent intent = new Intent();
        intent.setAction(ACTION_RECEIVE_CONFIRM_LANDING_PAGE);
        intent.putExtra(EXTRA_NOTIFICATION_ID, notificationId);
        intent.putExtra(EXTRA_RUBY_2FA_TYPE, type);
        intent.putExtra(EXTRA_APPROVE_REQ, approveReq);
        return intent;
    }

    /**
     * Reject for the ConfirmResponse family, built like getApproveIntent but with the V2 reject
     * action.
     */
    public static Intent getRejectIntent(final int notificationId, final String serviceName, final ConfirmResponse confirmResponse) {
        AppLogger.logDebug(TAG, "getRejectIntent()");
        Intent intent = new Intent();
        intent.setAction(ACTION_RECEIVE_CONFIRM_REJECT_V2);
        intent.putExtra(EXTRA_NOTIFICATION_ID, notificationId);
        intent.putExtra(EXTRA_SERVICE_NAME, serviceName);
        String confirmResponseJsonString = confirmResponse.confirmResponceToJsonString();
        if(!TextUtils.isEmpty(confirmResponseJsonString)) {
            intent.putExtra(EXTRA_CONFIRM_RESPONSE, confirmResponseJsonString);
        } else {
            AppLogger.logError(TAG, "getApprove2faActivityIntent: confirmResponseJsonString should not be empty");
        }
        return intent;
    }

    /**
     * Reject for the ApproveRequest family; carries type and approveReq without serialization.
     */
    public static Intent getRejectIntent(final int notificationId, final String type, final ApproveRequest approveReq) {
        Intent intent = new Intent();
        intent.setAction(ACTION_RECEIVE_CONFIRM_REJECT_V2);
        intent.putExtra(EXTRA_NOTIFICATION_ID, notificationId);
        intent.putExtra(EXTRA_RUBY_2FA_TYPE, type);
        intent.putExtra(EXTRA_APPROVE_REQ, approveReq);
        return intent;
    }


    /**
     * Carries only the notification id and the type, so the receiver of the deny-dismiss action
     * has no request data beyond those two.
     */
    public static Intent getDenyDismissIntent(final int notificationId, final String type) {
        Intent intent = new Intent();
        intent.setAction(ACTION_RECEIVE_DENY_DISMISS);
        intent.putExtra(EXTRA_NOTIFICATION_ID, notificationId);
        intent.putExtra(EXTRA_RUBY_2FA_TYPE, type);
        return intent;
    }

    /**
     * Explicit Intent for Account2faActivity. CLEAR_TOP finishes any activities above an existing
     * instance, and SINGLE_TOP then hands this Intent to that instance through onNewIntent instead
     * of creating a new one. A second request therefore replaces the first on screen rather than
     * stacking.
     */
    public static Intent get2faActivityIntent(Context context, final int notificationId, final String type, final ApproveRequest approveReq) {
        AppLogger.logDebug(TAG, "get2faActivityIntent(), Account2faActivity");
        Intent intent = new Intent(context, Account2faActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra(EXTRA_NOTIFICATION_ID, notificationId);
        intent.putExtra(EXTRA_RUBY_2FA_TYPE, type);
        intent.putExtra(EXTRA_APPROVE_REQ, approveReq);
        return intent;
    }


    /**
     * Starts NotificationService first, then returns a PendingIntent aimed at that service. The
     * request code is notificationId, so notifications 5 and 7 get separate PendingIntents. A
     * second call for 5 matches the first, and FLAG_UPDATE_CURRENT replaces its extras with the
     * new ones. FLAG_IMMUTABLE stops whoever holds the PendingIntent from changing those extras.
     */
    public static PendingIntent get2faActivityPendingIntent(Context context, final int notificationId, final String serviceName, final ConfirmResponse confirmResponse) {
        AppLogger.logDebug(TAG, "get2faActivityPendingIntent(), launch2FA");
        context.startService(new Intent(context, NotificationService.class));
        Intent intent = new Intent("com.fiziico.trueme.start_landing_page_activity_from_service");
        intent.putExtra("landing_page_state", 0);
        intent.putExtra(Account2faInfo.EXTRA_NOTIFICATION_ID, notificationId);
        intent.putExtra(Account2faInfo.EXTRA_SERVICE_NAME, serviceName);

        String confirmResponseJsonString = confirmResponse.confirmResponceToJsonString();
        if(!TextUtils.isEmpty(confirmResponseJsonString)) {
            intent.putExtra(Account2faInfo.EXTRA_CONFIRM_RESPONSE, confirmResponseJsonString);
        } else {
            AppLogger.logError(TAG, "get2faActivityPendingIntent: confirmResponseJsonString should not be empty");
        }

        // the landing page is delivered through NotificationService
        intent.setClass(context, NotificationService.class);
        // When fired, this calls startService with the Intent, so NotificationService receives it
        // in onStartCommand with its action and extras.
        return PendingIntent.getService(context, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE | 0x2);
    }

}
