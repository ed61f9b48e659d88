/*
 * Builds and posts the app's Android notifications: wallet, transfer and voucher results,
 * two-factor and add-account prompts, call and service status, and warnings. Most public static
 * show methods follow one path. They return early unless RubyCloudManager reports isOOBECompleted,
 * send refresh broadcasts and pick a title and body from string resources by action or status.
 * They then build a NotificationCompat builder, attach a content intent that opens a screen only
 * when no call is active, make sure the target channel exists, and notify. Builder factories such
 * as buildServiceNotification and buildAddAccountNotification return builders that the set and add
 * methods fill with text, actions and intents before a caller posts them. A lazily created
 * singleton holds the application context and a NotificationManager whose main channel is ensured
 * at construction; its instance methods post call, service and warning notifications under the
 * fixed ids declared at the top.
 */
package app.notification;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.net.Uri;
import android.provider.Settings;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import app.util.DebugLog;
import util.FileUtils;
import app.util.NotificationIdHelper;

import bramevio.trueme.cloud.ruby.Authenication.ApproveRequest;
import bramevio.trueme.cloud.ruby.Authenication.ConfirmResponse;
import bramevio.trueme.cloud.ruby.model.Auth52reject;
import bramevio.trueme.database.model.LogItem;
import bramevio.trueme.example.NFCLandingPageActivity;
import bramevio.trueme.model.ApplicationContextHelper;
import bramevio.trueme.model.PinCodeManager;
import bramevio.trueme.model.RubyCloudManager;
import bramevio.trueme.model.RubyLogManager;
import bramevio.trueme.model.SharedPrefManager;
import bramevio.trueme.model.SwitchboardManager;
import bramevio.trueme.model.listeners.OnRubyLogCallback;
import bramevio.trueme.model.models.Account2faInfo;
import bramevio.trueme.model.models.ContactShortcut;
import bramevio.trueme.model.models.VoipAddAccountCommand;
import bramevio.trueme.service.IncomingCallService;
import bramevio.trueme.service.NotificationService;
import bramevio.trueme.service.VoipCall;
import bramevio.trueme.service.VoipService;
import bramevio.trueme.ui.call.ContactDialingActivity;
import bramevio.trueme.ui.call.ContactIncomingActivity;
import bramevio.trueme.ui.contact.HistoryActivity;
import bramevio.trueme.ui.contact.R2DropHistoryActivity;
import bramevio.trueme.ui.contact.RR2HistoryActivity;
import bramevio.trueme.ui.main.MainActivity;
import bramevio.trueme.ui.main.SplashActivity;
import bramevio.trueme.ui.rr2.RR2ContactActivity;
import bramevio.trueme.ui.toolbox.d2box.InfoCenterTransactionActivity;
import bramevio.trueme.ui.toolbox.melreza.MelreZaCoinHistoryActivity;

import com.fiziico.r2.R;
import com.google.gson.Gson;

import com.ix.sdk.key.KeyProxyManager;

import java.util.List;

import org.json.JSONObject;

/**
 * Mixes two styles of use. Static methods fetch their own NotificationManager from the context
 * they are given or from ApplicationContextHelper. Instance methods rely on the singleton's stored
 * context and manager, so they need getInstance to have run first.
 */
public class NotificationHelper {
    /**
     * Built once from DebugLog's prefix plus the simple class name, so every log line from this
     * class carries the same tag.
     */
    private static final String logTag = DebugLog.getTagPrefix() + NotificationHelper.class.getSimpleName();
    /**
     * Set on the first call to either getInstance overload and returned unchanged afterwards;
     * nothing in this class resets it.
     */
    private static NotificationHelper instance;
    /**
     * Always the application context, because the constructor unwraps whatever context it is
     * given, so the long-lived singleton does not keep an Activity alive.
     */
    private Context context;
    /**
     * Comes from the constructor after setHighPriorityR2Channel has run, so the main channel
     * exists on Oreo and later before notifyWithId, the cancel methods or
     * showBackupRestoreNotificationOnR2 use this manager.
     */
    private NotificationManager notificationManager;

    /**
     * Base of a run of consecutive ids: service 4096, alert 4097, endCallRequestId 4098, dialing
     * 4099, incoming 4100, call 4101, permission 4102 and credit 4103. Reposting under one of
     * these ids replaces the notification already shown with it. The fields are public and not
     * final, so assigning one at run time moves only that value, because the others were computed
     * once at class load.
     */
    public static int serviceNotificationId = 4096;
    public static int alertNotificationId = serviceNotificationId + 1;
    /**
     * Used as the request code of the end-call PendingIntent in addEndCallAction, not as a
     * notification id, so every end-call action shares one PendingIntent.
     */
    public static int endCallRequestId = alertNotificationId + 1;
    public static int dialingNotificationId = endCallRequestId + 1;
    public static int incomingNotificationId = dialingNotificationId + 1;
    /**
     * Shared by every call-screen notification below (dialing, incoming, no-permission, auto-login
     * failure), so at most one of them is visible and each new one replaces the previous.
     */
    public static int callNotificationId = incomingNotificationId + 1;
    public static int permissionNotificationId = callNotificationId + 1;
    /**
     * Only showCreditTransferFailed posts under this id, so a newer failure notice replaces an
     * older one instead of stacking.
     */
    public static int creditNotificationId = permissionNotificationId + 1;

    /**
     * Private, so the only way to create the singleton is through getInstance. A null context is
     * logged and turned into a RuntimeException rather than failing later inside getSystemService.
     */
    private NotificationHelper(Context context) {
        if (context == null) {
            DebugLog.logError(logTag, "NotificationHelper(): context should not be null");
            throw new RuntimeException("context should not be null");
        }
        // Keeps the application context rather than the caller's context; this matters because the
        // object lives as long as the static instance field.
        this.context = context.getApplicationContext();
        // On Oreo and later this removes the legacy main channel and creates the versioned
        // high-importance, badge-showing one if it is missing. Notifications posted through
        // notifyWithId with that channel id therefore have a channel to land in.
        notificationManager = setHighPriorityR2Channel((NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /**
     * Adds an approve button that fires a broadcast built by Account2faInfo.getApproveIntent. The
     * request code is uid.hashCode(), so a null uid throws NullPointerException. With
     * FLAG_UPDATE_CURRENT, a second call for the same uid and an equal intent updates the extras
     * of the existing PendingIntent instead of creating a new one.
     */
    public static void addApproveAction(Context context, NotificationCompat.Builder builder, String uid, ApproveRequest approveRequest) {
        DebugLog.logDebug(logTag, "addApproveAction()");
        int requestId = uid.hashCode();
        PendingIntent approvePendingIntent = PendingIntent.getBroadcast(context, requestId,
                Account2faInfo.getApproveIntent(requestId, uid, approveRequest),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE | Intent.FILL_IN_DATA);
        NotificationCompat.Action.Builder approve = new NotificationCompat.Action.Builder(R.drawable.ic_check_circle_black_24dp, context.getString(R.string.notification_action_approve) , approvePendingIntent);
        builder.addAction(approve.build());
    }

    /**
     * Builds the same broadcast as addApproveAction, with the same uid-derived request code, but
     * shows a different icon and a fixed label that is not a string resource. Calling both for one
     * uid therefore leaves the two buttons sharing one PendingIntent whenever their intents
     * compare equal.
     */
    public static void addAutoApproveAction(Context context, NotificationCompat.Builder builder, String uid, ApproveRequest approveRequest) {
        DebugLog.logDebug(logTag, "addAutoApproveAction()");

        int requestId = uid.hashCode();
        PendingIntent approvePendingIntent = PendingIntent.getBroadcast(context, requestId,
                Account2faInfo.getApproveIntent(requestId, uid, approveRequest),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE | Intent.FILL_IN_DATA);
        NotificationCompat.Action.Builder approve = new NotificationCompat.Action.Builder(R.drawable.ic_highlight_off_black_24dp, "AUTOMATICALLY APPROVED", approvePendingIntent);
        builder.addAction(approve.build());
    }

    /**
     * Does nothing before OOBE completes. Afterwards it reposts the service notification through
     * the background branch of updateServiceNotification, passing -1 as its second argument.
     */
    public static void updateServiceNotificationIfOobe() {
        RubyCloudManager rubyCloudManager = RubyCloudManager.getInstance();
        if (rubyCloudManager.isOOBECompleted()) {
            NotificationHelper.updateServiceNotification(false, -1);
        }
    }

    /**
     * Reopens the call screen that matches SwitchboardManager's calling state. State 0 opens
     * nothing, 1 and 2 open the dialing screen for the current calling contact, 3 opens the
     * incoming screen, and any other value falls through to default and opens nothing.
     */
    public static void launchActivityByCallStatus() {
        DebugLog.logDebug(logTag, "launchActivityByCallStatus()");
        int callState = SwitchboardManager.getInstance().getCallingState();
        switch (callState) {
            case 0:
                // launch nothing
                DebugLog.logDebug(logTag, "launchActivityByCallStatus  : CallStatus.STATE_NONE ");
                break;
            // States 1 and 2 fall through to the same branch, so both reopen the dialing screen
            // with the contact SwitchboardManager reports as the current call peer.
            case 1:
            case 2:
                // launch dialing activity
                DebugLog.logDebugIfEnabled(logTag, "launchActivityByCallStatus  : CallStatus.STATE_RING");
                ContactShortcut contactShortcut = SwitchboardManager.getInstance().getCallingContact();
                SwitchboardManager.getInstance().showDialingActivity(contactShortcut);
                break;
            // The contact variable declared in the case above is reused here, since switch cases
            // share one scope; it is reassigned before use, so no value leaks from the earlier
            // case.
            case 3:
                DebugLog.logDebug(logTag, "launchActivityByCallStatus  : CallStatus.TALK");
                // launch ContactIncomingActivity activity
                contactShortcut = SwitchboardManager.getInstance().getCallingContact();
                SwitchboardManager.getInstance().showIncomingActivity(contactShortcut);
                break;
            default:
                break;
        }
    }

    /**
     * Same as updateServiceNotificationIfOobe, but takes the foreground path through the singleton's
     * manager.
     */
    public static void updateServiceNotificationWithAlert() {
        // Passing true makes buildServiceNotification set a badge count of 1 and alert-once on the
        // builder. The builder's own channel id is then used as posted, because the foreground
        // branch does not override it.
        RubyCloudManager rubyCloudManager = RubyCloudManager.getInstance();
        if (rubyCloudManager.isOOBECompleted()) {
            NotificationHelper.updateServiceNotification(true, -1);
        }
    }

    /**
     * Announces a redeem update for a type-2 item. redeemCounts and the serial range fill the
     * body; the counts, transactionId and payload arguments take no part in the text.
     */
    public static void showTicketRedeemUpdated(String type2Name, String fromSerial, String toSerial, String transactionId,
                                                   String payload, int counts, int redeemCounts) {
        String logTitle = "showTicketRedeemUpdated()";
        DebugLog.logDebug(logTag, logTitle);
        RubyCloudManager rubyCloudManager = RubyCloudManager.getInstance();
        if (!rubyCloudManager.isOOBECompleted()) {
            DebugLog.logWarn(logTag, logTitle.replace("()", "") + ": not OOBE completed");
            return;
        }
        // The static show methods read the context from ApplicationContextHelper rather than from
        // the singleton, so they work even if getInstance has never been called.
        Context context = ApplicationContextHelper.getInstance().getContext();

        // Four refresh broadcasts go out before any notification is built, so listening screens
        // update even if building or posting later fails.
        Intent intentNFC = new Intent("premium_exchange");
        Intent intentShare = new Intent("premium_share");
        Intent intentD2Box = new Intent("premium_d2box");
        Intent broadcastIntent = new Intent("d2BoxTransaction");
        context.sendBroadcast(intentNFC);
        context.sendBroadcast(intentShare);
        context.sendBroadcast(intentD2Box);
        context.sendBroadcast(broadcastIntent);

        String messageTitle = context.getString(R.string.notification_title_type_2_redeem_updated, type2Name);
        // The serial range is joined with a hyphen. For example, fromSerial "A001" and toSerial
        // "A010" give "A001-A010" as the second format argument, after redeemCounts.
        String messageBody = context.getString(R.string.notification_message_type_2_redeem_updated, redeemCounts, fromSerial + "-" + toSerial);

        // Set Notification & Channel
        String channelID = "NOTIFY_CHANNEL_ID_PREMIUM";
        String channelName = "NOTIFY_CHANNEL_NAME_PREMIUM";

        // Set notification
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelID)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.img_launcher))
                .setSmallIcon(R.drawable.ic_ix_r2)
                .setContentTitle(messageTitle)
                .setContentText(messageBody)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(messageBody))
                .setVisibility(NotificationCompat.PRIORITY_HIGH)
                .setOngoing(false)
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setDefaults(16)
                .setWhen(System.currentTimeMillis());

        // The cast keeps only the low 32 bits of the millisecond clock, so the id can be negative.
        // Two calls in the same millisecond get the same id, and the second replaces the first.
        int notificationId = (int) System.currentTimeMillis();
        Intent intent = new Intent(context, InfoCenterTransactionActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Calling state 0 is the only state in which the tap opens the target screen. During any
        // other state the tap goes to an empty intent, so a notification cannot pull the user out
        // of an active call.
        if (SwitchboardManager.getInstance().getCallingState() == 0) {
            PendingIntent pendingIntent = PendingIntent.getActivity(context, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            builder.setContentIntent(pendingIntent);
        } else {
            // An intent with no action or component, registered under request code 0. Every method
            // in this class that takes this branch shares this one PendingIntent.
            Intent emptyIntent = new Intent();
            PendingIntent pendingIntent = PendingIntent.getActivity(ApplicationContextHelper.getInstance().getContext(), 0, emptyIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            builder.setContentIntent(pendingIntent);
        }

        builder.setChannelId(channelID);
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Creates the channel only when getNotificationChannel returns null. Once a channel
        // exists, Android keeps its first importance and badge settings, so changing them here has
        // no effect on devices that already have the channel.
        notificationManager = setHighPriorityWithBadge(channelID, channelName, notificationManager);
        notificationManager.notify(notificationId, builder.build());
    }

    /**
     * Reports a cancelled token transfer. The wallet refresh broadcast is sent before the
     * notification is built, and the tap opens the coin history screen.
     */
    public static void showTokenTransferCancel(String actionName, String fromMail, String transactionId) {
        String logTitle = "showTokenTransferCancel()";
        DebugLog.logDebug(logTag, logTitle);
        RubyCloudManager rubyCloudManager = RubyCloudManager.getInstance();
        if (!rubyCloudManager.isOOBECompleted()) {
            DebugLog.logWarn(logTag, "showTTokenTransferCancel: not OOBE completed");
            return;
        }
        Context context = ApplicationContextHelper.getInstance().getContext();

        Intent intentNFC = new Intent("d2_wallet");
        context.sendBroadcast(intentNFC);

        String displayName = FileUtils.getContactDisplayName(fromMail);
        String messageTitle = context.getString(R.string.dialog_title_discard_transaction);
        // The body repeats the title text after the sender's display name. For example, name "Ann"
        // and title text "Transaction discarded" give "Ann Transaction discarded".
        String messageBody = displayName + " " + context.getString(R.string.dialog_title_discard_transaction);

        // Set Notification & Channel
        String channelID = "NOTIFY_CHANNEL_ID_D2_WALLET_V309";
        String channelName = "NOTIFY_CHANNEL_NAME_D2_WALLET_V309";

        // Set notification
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelID)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.img_launcher))
                .setSmallIcon(R.drawable.ic_ix_r2)
                .setContentTitle(messageTitle)
                .setContentText(messageBody)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(messageBody))
                .setVisibility(NotificationCompat.PRIORITY_HIGH)
                .setOngoing(false)
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setDefaults(16)
                .setWhen(System.currentTimeMillis());

        int notificationId = (int) System.currentTimeMillis();
        Intent intent = new Intent(context, MelreZaCoinHistoryActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (SwitchboardManager.getInstance().getCallingState() == 0) {
            PendingIntent pendingIntent = PendingIntent.getActivity(context, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            builder.setContentIntent(pendingIntent);
        } else {
            Intent emptyIntent = new Intent();
            PendingIntent pendingIntent = PendingIntent.getActivity(ApplicationContextHelper.getInstance().getContext(), 0, emptyIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            builder.setContentIntent(pendingIntent);
        }

        builder.setChannelId(channelID);
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager = setHighPriorityWithBadge(channelID, channelName, notificationManager);
        notificationManager.notify(notificationId, builder.build());
    }

    /**
     * Only a transfer action with status "returned" produces a notification. Every call that
     * passes the OOBE check still sends the wallet refresh broadcast first, whatever its action or
     * status.
     */
    public static void showTokenTransferSuccess(String action, String fromMail, String status, String transactionId,
                                                 double amount, String currency) {
        String logTitle = "showTokenTransferSuccess()";
        DebugLog.logDebug(logTag, logTitle);
        RubyCloudManager rubyCloudManager = RubyCloudManager.getInstance();
        if (!rubyCloudManager.isOOBECompleted()) {
            DebugLog.logWarn(logTag, "showTTokenTransferSuccess: not OOBE completed");
            return;
        }
        Context context = ApplicationContextHelper.getInstance().getContext();

        context.sendBroadcast(new Intent("d2_wallet"));

        FileUtils.getContactDisplayName(fromMail);
        // action must be non-null, since equals is called on it. Any action other than "transfer"
        // returns here, after the broadcast has already been sent.
        if (!action.equals("transfer")) {
            return;
        }
        // Case-insensitive, so "Returned" also matches. Any other status, such as a completed
        // transfer, posts nothing.
        if (status.equalsIgnoreCase("returned")) {
            String messageTitle = context.getString(R.string.notification_title_r2_ttoken_transfer_updated_by_transfer_return);
            // The currency test ignores case, so "x point" also qualifies. It then replaces every
            // occurrence of a fixed currency token in the title with the xcoin_name resource.
            if ("X Point".equalsIgnoreCase(currency)) {
                messageTitle = messageTitle.replace("USDT", context.getString(R.string.xcoin_name));
            }
            // formatAmountForCurrency turns the double amount into text for the given currency
            // before it is placed into the body format string.
            String messageBody = context.getString(R.string.notification_message_r2_ttoken_transfer_updated_by_transfer_return, FileUtils.formatAmountForCurrency(currency, amount));
            if ("X Point".equalsIgnoreCase(currency)) {
                messageBody = messageBody.replace("USDT", context.getString(R.string.xcoin_name));
            }

            // Set Notification & Channel
            String channelID = "NOTIFY_CHANNEL_ID_D2_WALLET_V309";
            String channelName = "NOTIFY_CHANNEL_NAME_D2_WALLET_V309";

            // Set notification
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelID)
                    .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.img_launcher))
                    .setSmallIcon(R.drawable.ic_ix_r2)
                    .setContentTitle(messageTitle)
                    .setContentText(messageBody)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(messageBody))
                    .setVisibility(NotificationCompat.PRIORITY_HIGH)
                    .setOngoing(false)
                    .setAutoCancel(true)
                    .setPriority(NotificationCompat.PRIORITY_MAX)
                    .setCategory(NotificationCompat.CATEGORY_CALL)
                    .setDefaults(16)
                    .setWhen(System.currentTimeMillis());

            int notificationId = (int) System.currentTimeMillis();
            Intent intent = new Intent(context, MelreZaCoinHistoryActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            if (SwitchboardManager.getInstance().getCallingState() == 0) {
                PendingIntent pendingIntent = PendingIntent.getActivity(context, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                builder.setContentIntent(pendingIntent);
            } else {
                Intent emptyIntent = new Intent();
                PendingIntent pendingIntent = PendingIntent.getActivity(ApplicationContextHelper.getInstance().getContext(), 0, emptyIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                builder.setContentIntent(pendingIntent);
            }

            builder.setChannelId(channelID);
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager = setHighPriorityWithBadge(channelID, channelName, notificationManager);
            notificationManager.notify(notificationId, builder.build());
        }
    }

    /**
     * Parses a JSON payload and maps commandName to a message. Any exception from parsing or
     * building is logged and no notification is posted.
     */
    public static void showV2WalletNotification(String commandName, String strJsonData) {
        String logTitle = "showV2WalletNotification()";
        DebugLog.logDebug(logTag, logTitle);
        RubyCloudManager rubyCloudManager = RubyCloudManager.getInstance();
        if (!rubyCloudManager.isOOBECompleted()) {
            DebugLog.logWarn(logTag, "showV2WalletNotification: not OOBE completed");
            return;
        }
        try {
            // A malformed string throws JSONException here. The catch at the bottom absorbs it, so
            // nothing is broadcast or posted.
            JSONObject jsonDataObject = new JSONObject(strJsonData);
            Context context = ApplicationContextHelper.getInstance().getContext();

            // Set notification
            String messageTitle = "";
            String messageBody = "";
            String coinName = "";
            String currency = "";
            String depositFrom = "";
            String depositTo = "";
            String transactionFeeFrom = "";
            String transactionFeeTo = "";
            int counts = 0;
            int timestamp = 0;

            // Switching on a null commandName throws NullPointerException, which the catch below
            // also absorbs. An unknown command leaves title and body as empty strings, and a
            // notification with no text is still posted.
            switch (commandName) {
                case "transaction_fee": {
                    coinName = jsonDataObject.optString("coin_name");
                    currency = jsonDataObject.optString("currency_equivalent");
                    transactionFeeFrom = jsonDataObject.optString("transaction_fee_from");
                    transactionFeeTo = jsonDataObject.optString("transaction_fee_receiver");
                    // optInt and optString never throw for missing keys; they return 0 and ""
                    // instead, so a payload without a key yields those values in the message.
                    counts = jsonDataObject.optInt("counts");
                    timestamp = jsonDataObject.optInt("timestamp");

                    messageTitle = context.getString(R.string.notification_title_xcoin_transaction_fee);
                    // counts is converted to a String before formatting, so the resource receives
                    // it as text rather than as a number.
                    messageBody = context.getString(R.string.notification_message_xcoin_transaction_fee, coinName, String.valueOf(counts), currency);
                }
                break;
                case "v2_deposit": {
                    coinName = jsonDataObject.optString("coin_name");
                    currency = jsonDataObject.optString("currency_equivalent");
                    depositFrom = jsonDataObject.optString("deposit_from");
                    depositTo = jsonDataObject.optString("deposit_to");
                    counts = jsonDataObject.optInt("counts");
                    timestamp = jsonDataObject.optInt("timestamp");

                    messageTitle = context.getString(R.string.notification_title_xcoin_deposit);
                    // The deposit message takes four arguments in this order: source, count as
                    // text, coin name, destination.
                    messageBody = context.getString(R.string.notification_message_xcoin_deposit, depositFrom, String.valueOf(counts), coinName, depositTo);
                }
                break;
            }

            // Set Notification & Channel
            String channelID = "NOTIFY_CHANNEL_ID_V2";
            String channelName = "NOTIFY_CHANNEL_NAME_V2";

            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelID)
                    .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.img_launcher))
                    .setSmallIcon(R.drawable.ic_ix_r2)
                    .setContentTitle(messageTitle)
                    .setContentText(messageBody)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(messageBody))
                    .setVisibility(NotificationCompat.PRIORITY_HIGH)
                    .setOngoing(false)
                    .setAutoCancel(true)
                    .setPriority(NotificationCompat.PRIORITY_MAX)
                    .setCategory(NotificationCompat.CATEGORY_CALL)
                    .setDefaults(16)
                    .setWhen(System.currentTimeMillis());

            int notificationId = (int) System.currentTimeMillis();
            Intent intent = new Intent(context, InfoCenterTransactionActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            if (SwitchboardManager.getInstance().getCallingState() == 0) {
                PendingIntent pendingIntent = PendingIntent.getActivity(context, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                builder.setContentIntent(pendingIntent);
            } else {
                Intent emptyIntent = new Intent();
                PendingIntent pendingIntent = PendingIntent.getActivity(ApplicationContextHelper.getInstance().getContext(), 0, emptyIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                builder.setContentIntent(pendingIntent);
            }

            builder.setChannelId(channelID);
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager = setHighPriorityWithBadge(channelID, channelName, notificationManager);
            notificationManager.notify(notificationId, builder.build());
        } catch (Exception e) {
            DebugLog.logError(logTag, "showV2WalletNotification exception, " + e);
        }
    }

    /**
     * Tells the user that a shared file was removed, titled with the recipient's name. The tap
     * opens MainActivity when no call is active.
     */
    public static void showS3p2pNotification(String toMail, String x3FileHash) {
        String logTitle = "showS3p2pNotification()";
        DebugLog.logDebug(logTag, logTitle);
        RubyCloudManager rubyCloudManager = RubyCloudManager.getInstance();
        if (!rubyCloudManager.isOOBECompleted()) {
            DebugLog.logWarn(logTag, "showX3RemoveCopy: not OOBE completed");
            return;
        }
        Context context = ApplicationContextHelper.getInstance().getContext();

        // Starts with the raw mail so the title still shows something when the contact map has no
        // entry for it.
        String toUserName = toMail;
        ContactShortcut contactShortcut = SwitchboardManager.getInstance().getContactByMailFromMap(toMail);
        if (null != contactShortcut) {
            toUserName = contactShortcut.getUsername();
        }

        // Resolves the stored value for the hash through SwitchboardManager, then lets FileUtils
        // reduce it to a file name for the body.
        String fileName = SwitchboardManager.getInstance().getX3FileOwnerHashByHash(x3FileHash);
        fileName = FileUtils.getFileName(fileName);

        String displayName = toUserName;
        String messageBody = context.getString(R.string.dialog_message_x3_file_deleted) + " " + fileName;

        // Set Notification & Channel
        String channelID = "NOTIFY_CHANNEL_ID_D2_WALLET_V309";
        String channelName = "NOTIFY_CHANNEL_NAME_D2_WALLET_V309";

        // Set notification
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelID)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.img_launcher))
                .setSmallIcon(R.drawable.ic_ix_r2)
                .setContentTitle(displayName)
                .setContentText(messageBody)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(messageBody))
                .setVisibility(NotificationCompat.PRIORITY_HIGH)
                .setOngoing(false)
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setDefaults(16)
                .setWhen(System.currentTimeMillis());

        int notificationId = (int) System.currentTimeMillis();
        Intent intent = new Intent(context, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (SwitchboardManager.getInstance().getCallingState() == 0) {
            PendingIntent pendingIntent = PendingIntent.getActivity(context, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            builder.setContentIntent(pendingIntent);
        } else {
            Intent emptyIntent = new Intent();
            PendingIntent pendingIntent = PendingIntent.getActivity(ApplicationContextHelper.getInstance().getContext(), 0, emptyIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            builder.setContentIntent(pendingIntent);
        }

        builder.setChannelId(channelID);
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager = setHighPriorityWithBadge(channelID, channelName, notificationManager);
        notificationManager.notify(notificationId, builder.build());
    }

    /**
     * Rebuilds the persistent service notification from scratch. The old one is cleared, a new
     * builder gets online or offline text, and the result is posted on one of two paths. Each path
     * uses a different manager and channel.
     */
    private static void updateServiceNotification(boolean foreground, int timeOutSecond) {
        Context context = ApplicationContextHelper.getInstance().getContext();
        // Clears the existing service notification before building a new one, so the rebuilt
        // notification does not merge with the old one's state.
        SwitchboardManager.getInstance().clearNotificationWithId(NotificationHelper.serviceNotificationId);
        NotificationCompat.Builder builder;

        // The same flag drives both the ongoing and the voip-calling parameters. A foreground
        // update therefore gets both the badge count and alert-once, and a background update gets
        // neither.
        builder = NotificationHelper.buildServiceNotification(context, foreground, foreground);

        // Text and tap intent follow KeyProxyManager's login state: an active login gives the
        // online text, anything else the offline text. Both branches point the tap at VoipService
        // through setServiceLaunchIntent.
        if (KeyProxyManager.getInstance().isActiveKeyProxyLogin()) {
            NotificationHelper.setOnlineContent(context, builder, NotificationHelper.serviceNotificationId);
        } else {
            NotificationHelper.setOfflineContent(context, builder, NotificationHelper.serviceNotificationId);
        }

        if (foreground) {
            // Posts through the singleton's manager and keeps the builder's channel from
            // buildServiceNotification, which the constructor has already ensured on Oreo and
            // later.
            NotificationHelper.getInstance(context).notifyWithId(NotificationHelper.serviceNotificationId, builder);
        } else {
            // The second parameter becomes the builder priority here. Both callers pass -1.
            builder.setPriority(timeOutSecond);
            builder.setChannelId("NOTIFY_CHANNEL_ID_R2_SERVICE_V309");
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Creates the service channel without a badge only if it does not exist. If
            // setLowPriorityChannelWithBadgeR2Service created it first, that badge setting stays.
            notificationManager = NotificationHelper.setLowPriorityNoBadgeChannelR2Service(notificationManager);
            notificationManager.notify(NotificationHelper.serviceNotificationId, builder.build());
        }
    }

    /**
     * Uses the service name both as uid and, through hashCode, as the request id handed to
     * Account2faInfo. Repeated confirms for one service therefore map to the same id, and a null
     * service name throws.
     */
    public static void setConfirm2faContentIntent(Context context, NotificationCompat.Builder builder, ConfirmResponse confirmResponse) {
        String uid = confirmResponse.getServiceName();
        int reqId = uid.hashCode();
        builder.setContentIntent(Account2faInfo.get2faActivityPendingIntent(context, reqId, uid, confirmResponse));
    }

    public static void setApprove2faContentIntent(Context context, NotificationCompat.Builder builder, String serviceName, ApproveRequest approveRequest) {
        int reqId = serviceName.hashCode();
        // The request code is the current time rather than reqId, so each call creates a fresh
        // PendingIntent instead of updating an earlier one for the same service.
        builder.setContentIntent(PendingIntent.getActivity(context,
                (int) System.currentTimeMillis(),
                Account2faInfo.get2faActivityIntent(context, reqId, serviceName, approveRequest),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE | Intent.FILL_IN_DATA));
    }

    /**
     * Posts a transfer-failed notice. Unlike most methods here, it uses the caller's context, a
     * fixed notification id and the credit channel helper.
     */
    public static void showCreditTransferFailed(Context context, String currency) {
        String logTitle = "showCreditTransferFailOnR2Credit()";
        DebugLog.logDebug(logTag, logTitle);
        RubyCloudManager rubyCloudManager = RubyCloudManager.getInstance();
        if (!rubyCloudManager.isOOBECompleted()) {
            DebugLog.logWarn(logTag, "showCreditTransferSuccess: not OOBE completed");
            return;
        }

        // The title reuses the QR page title string and swaps the currency token for the
        // xcoin_name resource only when currency is exactly "X Point"; this comparison is
        // case-sensitive.
        String messageTitle = context.getString(R.string.page_title_point_qr_code);
        if ("X Point".equals(currency)) {
            messageTitle = messageTitle.replace("USDT", context.getString(R.string.xcoin_name));
        }
        String messageBody = context.getString(R.string.dialog_message_fail_reason_transfer_credits_is_invalid);

        // Set Notification & Channel
        String channelID = "NOTIFY_CHANNEL_ID_R2_CREDIT_V309";
        String channelName = "NOTIFY_CHANNEL_NAME_R2_CREDIT_V309";

        // Set notification
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelID)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.img_launcher))
                .setSmallIcon(R.drawable.ic_ix_r2)
                .setContentTitle(messageTitle)
                .setContentText(messageBody)
                .setVisibility(NotificationCompat.PRIORITY_HIGH)
                .setOngoing(false)
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setDefaults(16)
                .setNumber(1)
                .setBadgeIconType(NotificationCompat.BADGE_ICON_SMALL)
                .setWhen(System.currentTimeMillis());

        // Sends the finish broadcast after the builder is ready but before posting, so a listening
        // QR screen can close around the time the notice appears.
        Intent finishIntent = new Intent("finish_transfer_credit_qr_code");
        context.sendBroadcast(finishIntent);

        // This value serves only as the PendingIntent request code; the notification itself is
        // posted under creditNotificationId.
        int notificationId = (int) System.currentTimeMillis();
        Intent intent = new Intent(context, MelreZaCoinHistoryActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (SwitchboardManager.getInstance().getCallingState() == 0) {
            PendingIntent pendingIntent = PendingIntent.getActivity(context, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            builder.setContentIntent(pendingIntent);
        } else {
            Intent emptyIntent = new Intent();
            PendingIntent pendingIntent = PendingIntent.getActivity(ApplicationContextHelper.getInstance().getContext(), 0, emptyIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            builder.setContentIntent(pendingIntent);
        }

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Deletes the legacy credit channel on every call, then creates channelID without a badge
        // if it is missing.
        notificationManager = setHighPriorityR2CreditChannel(channelID, channelName, notificationManager);
        notificationManager.notify(NotificationHelper.creditNotificationId, builder.build());
    }

    /**
     * Fills in a caller-supplied builder for an approved add-account request and does not post it.
     * The caller is expected to notify with the same id, so the dismiss broadcast's request code
     * matches that notification.
     */
    public static void showAddAccountApproved(Context context, NotificationCompat.Builder builder, int id, VoipAddAccountCommand vaac, ContactShortcut contactShortcut) {
        String messageBody = context.getString(R.string.notification_add_account_approve_key_valid, contactShortcut.getUsername());
        // createDismissIntent stores the id and the command as JSON, so a receiver can tell which
        // notification and request the dismiss belongs to.
        PendingIntent dismissPendingIntent = PendingIntent.getBroadcast(context, id, createDismissIntent(id, vaac), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE | Intent.FILL_IN_DATA);
        NotificationCompat.Action.Builder dismiss = new NotificationCompat.Action.Builder(R.drawable.ic_highlight_off_black_24dp, context.getString(R.string.notification_action_dismiss), dismissPendingIntent);
        builder.addAction(dismiss.build());
        builder.setDefaults(21);
        builder.setContentText(messageBody);
        builder.setStyle(new NotificationCompat.BigTextStyle().bigText(messageBody));

        // Outside a call the tap opens HistoryActivity for the contact's uid. During a call it
        // goes to the shared empty intent.
        if (SwitchboardManager.getInstance().getCallingState() == 0) {
            Intent intent = new Intent(context, HistoryActivity.class);
            intent.putExtra("HistoryActivity.TargetID", contactShortcut.getUid());
            PendingIntent pendingIntent = PendingIntent.getActivity(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            builder.setContentIntent(pendingIntent);
        } else {
            Intent emptyIntent = new Intent();
            PendingIntent pendingIntent = PendingIntent.getActivity(ApplicationContextHelper.getInstance().getContext(), 0, emptyIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            builder.setContentIntent(pendingIntent);
        }

        Uri uri = Settings.System.DEFAULT_NOTIFICATION_URI;
        // Plays the default notification sound on the ring stream, so its loudness follows the
        // ringer volume rather than the notification volume.
        builder.setSound(uri, AudioManager.STREAM_RING);
        builder.setContentTitle(context.getString(R.string.notification_title_from, contactShortcut.getUsername()));
        builder.setOngoing(false);
        builder.setAutoCancel(true);
        // Low priority keeps this result from heads-up display on older Android versions; channel
        // importance governs behaviour on Oreo and later.
        builder.setPriority(NotificationCompat.PRIORITY_LOW);
        builder.setVisibility(NotificationCompat.PRIORITY_HIGH);
    }

    /**
     * Like showAddAccountApproved but lighter: only the dismiss action, defaults and text are set,
     * with no content intent, sound or title change.
     */
    public static void showAddAccountRejected(Context context, NotificationCompat.Builder builder, int id, VoipAddAccountCommand vaac, String nickName) {
        String messageBody = context.getString(R.string.notification_add_account_reject_key_valid, nickName);
        PendingIntent dismissPendingIntent = PendingIntent.getBroadcast(context, id, createDismissIntent(id, vaac), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE | Intent.FILL_IN_DATA);
        NotificationCompat.Action.Builder dismiss = new NotificationCompat.Action.Builder(R.drawable.ic_highlight_off_black_24dp, context.getString(R.string.notification_action_dismiss), dismissPendingIntent);
        builder.addAction(dismiss.build());
        builder.setDefaults(21);
        builder.setContentText(messageBody);
        builder.setStyle(new NotificationCompat.BigTextStyle().bigText(messageBody));
    }

    /**
     * Adds the buttons and text for an incoming add-account request to a caller's builder.
     * PinCodeManager's state decides whether the user may answer from the notification or can only
     * dismiss it.
     */
    public static void setAddRequestAction(Context context, NotificationCompat.Builder builder, int notificationId, VoipAddAccountCommand vaac, String nickName) {
        String logTitle = "setAddRequestAction()";
        DebugLog.logDebug(logTag, logTitle);

        String messageBody;
        PinCodeManager pinCodeManager = PinCodeManager.getInstance(context);
        int pinCodeState = pinCodeManager.getPingCodeState();
        // State 1 gives only a dismiss button and sets no content intent. Any other state gives
        // approve and reject buttons and a tap that opens the contact tab.
        if (pinCodeState == 1) {
            PendingIntent dismissPendingIntent = PendingIntent.getBroadcast(context, notificationId, createDismissIntent(notificationId, vaac), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE | Intent.FILL_IN_DATA);
            NotificationCompat.Action.Builder dismiss = new NotificationCompat.Action.Builder(R.drawable.ic_highlight_off_black_24dp, context.getString(R.string.notification_action_dismiss), dismissPendingIntent);
            messageBody = context.getString(R.string.notification_add_account_request_key_valid, nickName);
            builder.addAction(dismiss.build());
        } else {
            DebugLog.logDebug(logTag, "setAddRequestAction: getApproveIntent");

            // Approve Action
            PendingIntent approvePendingIntent = PendingIntent.getBroadcast(context, notificationId, createApproveIntent(notificationId, vaac), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE | Intent.FILL_IN_DATA);
            NotificationCompat.Action.Builder approve = new NotificationCompat.Action.Builder(R.drawable.ic_check_circle_black_24dp, context.getString(R.string.notification_action_approve), approvePendingIntent);

            // Reject Action
            PendingIntent rejectPendingIntent = PendingIntent.getBroadcast(context, notificationId, createRejectIntent(notificationId, vaac), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE | Intent.FILL_IN_DATA);
            NotificationCompat.Action.Builder reject = new NotificationCompat.Action.Builder(R.drawable.ic_highlight_off_black_24dp, context.getString(R.string.notification_action_reject), rejectPendingIntent);

            messageBody = context.getString(R.string.notification_add_account_request_key_valid, nickName);
            builder.addAction(approve.build());
            builder.addAction(reject.build());

            // A time-based request code gives each request its own tap PendingIntent, so the
            // main-screen extra is not shared between requests.
            int requestCode = (int) System.currentTimeMillis();
            Intent intent = new Intent(context, MainActivity.class);
            // Tells MainActivity which tab to open; the flags bring an existing MainActivity to
            // the front instead of stacking a new one.
            intent.putExtra("extra_contact_gotoMainActivity", "TabContactList");
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            if (SwitchboardManager.getInstance().getCallingState() == 0) {
                PendingIntent pendingIntent = PendingIntent.getActivity(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                builder.setContentIntent(pendingIntent);
            } else {
                Intent emptyIntent = new Intent();
                PendingIntent pendingIntent = PendingIntent.getActivity(ApplicationContextHelper.getInstance().getContext(), 0, emptyIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                builder.setContentIntent(pendingIntent);
            }
        }
        // Applied in both branches: the message text is the same resource either way, and only the
        // actions differ.
        builder.setOngoing(false);
        builder.setAutoCancel(true);
        builder.setContentText(messageBody);
        builder.setStyle(new NotificationCompat.BigTextStyle().bigText(messageBody));
    }

    /**
     * Uses literal English strings rather than resources, so this text is not localised. The tap
     * starts VoipService through setServiceLaunchIntent.
     */
    public static void setBackupCompletedContent(Context context, NotificationCompat.Builder builder, int notificationId) {
        NotificationHelper.setServiceLaunchIntent(context, builder, notificationId);
        String notificationTitle = "Backup Process Completed";
        String notificationBody = "Your files have been synchronized to the cloud.";
        builder.setContentTitle(notificationTitle);
        builder.setContentText(notificationBody);
    }

    /**
     * The tap goes to the service launcher with notificationId as request code, so repeated
     * updates of one notification reuse one PendingIntent.
     */
    public static void setOnlineContent(Context context, NotificationCompat.Builder builder, int notificationId) {
        NotificationHelper.setServiceLaunchIntent(context, builder, notificationId);
        builder.setContentText(context.getString(R.string.notification_online));
    }

    public static void setOfflineContent(Context context, NotificationCompat.Builder builder, int notificationId) {
        NotificationHelper.setServiceLaunchIntent(context, builder, notificationId);
        builder.setContentText(context.getString(R.string.notification_offline));
    }

    /**
     * Adds a dismiss action and invalid-key approve text to the caller's builder. The three
     * invalid-key methods below differ only in the message resource and the defaults value.
     */
    public static void showAddAccountApproveInvalid(Context context, NotificationCompat.Builder builder, int id, VoipAddAccountCommand command, String toUserName) {
        String messageBody = context.getString(R.string.notification_add_account_approve_key_invalid, toUserName);
        PendingIntent dismissPendingIntent = PendingIntent.getBroadcast(context, id, createDismissIntent(id, command), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE | Intent.FILL_IN_DATA);
        NotificationCompat.Action.Builder dismiss = new NotificationCompat.Action.Builder(R.drawable.ic_highlight_off_black_24dp, context.getString(R.string.notification_action_dismiss), dismissPendingIntent);
        builder.addAction(dismiss.build());
        builder.setDefaults(21);
        builder.setContentText(messageBody);
        builder.setStyle(new NotificationCompat.BigTextStyle().bigText(messageBody));
    }

    public static void showAddAccountRejectInvalid(Context context, NotificationCompat.Builder builder, int id, VoipAddAccountCommand command, String toUserName) {
        String messageBody = context.getString(R.string.notification_add_account_reject_key_invalid, toUserName);
        PendingIntent dismissPendingIntent = PendingIntent.getBroadcast(context, id, createDismissIntent(id, command), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE | Intent.FILL_IN_DATA);
        NotificationCompat.Action.Builder dismiss = new NotificationCompat.Action.Builder(R.drawable.ic_highlight_off_black_24dp, context.getString(R.string.notification_action_dismiss), dismissPendingIntent);
        builder.addAction(dismiss.build());
        builder.setDefaults(21);
        builder.setContentText(messageBody);
        builder.setStyle(new NotificationCompat.BigTextStyle().bigText(messageBody));
    }

    /**
     * Unlike the other two invalid-key methods, this one sets DEFAULT_ALL, so sound, vibration and
     * lights all follow the system defaults.
     */
    public static void showAddAccountRequestInvalid(Context context, NotificationCompat.Builder builder, int id, VoipAddAccountCommand command, String toUserName) {
        String messageBody = context.getString(R.string.notification_add_account_request_key_invalid, toUserName);
        PendingIntent dismissPendingIntent = PendingIntent.getBroadcast(context, id, createDismissIntent(id, command), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE | Intent.FILL_IN_DATA);
        NotificationCompat.Action.Builder dismiss = new NotificationCompat.Action.Builder(R.drawable.ic_highlight_off_black_24dp, context.getString(R.string.notification_action_dismiss), dismissPendingIntent);
        builder.addAction(dismiss.build());
        builder.setDefaults(NotificationCompat.DEFAULT_ALL);
        builder.setContentText(messageBody);
        builder.setStyle(new NotificationCompat.BigTextStyle().bigText(messageBody));
    }

    /**
     * Fills a caller's builder for the web portal notice. The tap starts VoipService, the default
     * sound plays on the ring stream, and priority is set to maximum.
     */
    public static void setWebPortalContent(Context context, NotificationCompat.Builder builder, int notificationId) {
        NotificationHelper.setServiceLaunchIntent(context, builder, notificationId);
        builder.setContentTitle(context.getString(R.string.notification_web_protal_title));
        builder.setContentText(context.getString(R.string.notification_web_protal_content));
        builder.setOngoing(false);
        builder.setAutoCancel(true);
        Uri uri = Settings.System.DEFAULT_NOTIFICATION_URI;
        builder.setSound(uri, AudioManager.STREAM_RING);
        builder.setPriority(NotificationCompat.PRIORITY_MAX);
        builder.setVisibility(NotificationCompat.PRIORITY_HIGH);
    }

    /**
     * Removes the legacy main channel, then creates the versioned one with high importance and a
     * badge if it is absent. Below Oreo it only logs and returns the manager it was given.
     */
    public static NotificationManager setHighPriorityR2Channel(NotificationManager notificationManager) {
        String logTitle = "setHighPriorityR2Channel()";
        DebugLog.logDebug(logTag, logTitle);
        if (FileUtils.isAndroidOreoOrLater()) {
            notificationManager.deleteNotificationChannel("NOTIFY_CHANNEL_ID_R2");
            NotificationChannel channel = notificationManager.getNotificationChannel("NOTIFY_CHANNEL_ID_R2_V309");
            // Android keeps a channel's settings once it is created, so importance and badge are
            // set here only for a device that does not yet have the channel.
            if (channel == null) {
                NotificationChannel newChannel = NotificationChannelFactory.create("NOTIFY_CHANNEL_ID_R2_V309", "NOTIFY_CHANNEL_NAME_R2_V309", NotificationManager.IMPORTANCE_HIGH);
                newChannel.setShowBadge(true);
                notificationManager.createNotificationChannel(newChannel);
            } else if (!channel.canShowBadge()) {
                DebugLog.logDebug(logTag, "setHighPriorityChannelWithBadge: cannotShowBadge = " + channel.getId());
            }
        }
        return notificationManager;
    }

    /**
     * Same pattern for the call channel, created without a badge. All call-screen notifications in
     * this class are posted on it.
     */
    public static NotificationManager setHighPriorityR2CallChannel(NotificationManager notificationManager) {
        DebugLog.logDebug(logTag, "setHighPriorityR2CallChannel()");
        if (FileUtils.isAndroidOreoOrLater()) {
            notificationManager.deleteNotificationChannel("NOTIFY_CHANNEL_ID_R2_CALL");
            if (notificationManager.getNotificationChannel("NOTIFY_CHANNEL_ID_R2_CALL_V309") == null) {
                NotificationChannel channel = NotificationChannelFactory.create("NOTIFY_CHANNEL_ID_R2_CALL_V309", "NOTIFY_CHANNEL_NAME_R2_CALL_V309", NotificationManager.IMPORTANCE_HIGH);
                channel.setShowBadge(false);
                notificationManager.createNotificationChannel(channel);
            }
        }
        return notificationManager;
    }

    /**
     * The legacy id deleted here is fixed and does not depend on channelID. Callers pass the
     * versioned credit channel, which is then created without a badge if missing.
     */
    public static NotificationManager setHighPriorityR2CreditChannel(String channelID, String channelName, NotificationManager notificationManager) {
        DebugLog.logDebug(logTag, "setHighPriorityR2Credit()");
        if (FileUtils.isAndroidOreoOrLater()) {
            notificationManager.deleteNotificationChannel("NOTIFY_CHANNEL_ID_R2_CREDIT");
            if (notificationManager.getNotificationChannel(channelID) == null) {
                NotificationChannel channel = NotificationChannelFactory.create(channelID, channelName, NotificationManager.IMPORTANCE_HIGH);
                channel.setShowBadge(false);
                notificationManager.createNotificationChannel(channel);
            }
        }
        return notificationManager;
    }

    /**
     * Generic creator used by most show methods. The channel gets high importance and a badge, but
     * only when it does not exist yet.
     */
    public static NotificationManager setHighPriorityWithBadge(String channelID, String channelName, NotificationManager notificationManager) {
        DebugLog.logDebug(logTag, "setHighPriorityWithBadge()");
        if (FileUtils.isAndroidOreoOrLater() && notificationManager.getNotificationChannel(channelID) == null) {
            NotificationChannel channel = NotificationChannelFactory.create(channelID, channelName, NotificationManager.IMPORTANCE_HIGH);
            channel.setShowBadge(true);
            notificationManager.createNotificationChannel(channel);
        }
        return notificationManager;
    }

    /**
     * Same as setHighPriorityWithBadge except the badge is off. Only the root-detection notice in
     * this class uses it.
     */
    public static NotificationManager setHighPriorityWithNoBadge(String channelID, String channelName, NotificationManager notificationManager) {
        DebugLog.logDebug(logTag, "setHighPriorityWithNoBadge()");
        if (FileUtils.isAndroidOreoOrLater() && notificationManager.getNotificationChannel(channelID) == null) {
            NotificationChannel channel = NotificationChannelFactory.create(channelID, channelName, NotificationManager.IMPORTANCE_HIGH);
            channel.setShowBadge(false);
            notificationManager.createNotificationChannel(channel);
        }
        return notificationManager;
    }

    /**
     * Creates the service channel with low importance and a badge.
     * setLowPriorityNoBadgeChannelR2Service creates the same id without a badge, so whichever runs
     * first on a device decides the badge setting.
     */
    public static NotificationManager setLowPriorityChannelWithBadgeR2Service(NotificationManager notificationManager) {
        DebugLog.logDebug(logTag, "setLowPriorityChannelWithBadgeR2Service()");
        if (FileUtils.isAndroidOreoOrLater()) {
            notificationManager.deleteNotificationChannel("NOTIFY_CHANNEL_ID_R2_SERVICE");
            NotificationChannel channel = notificationManager.getNotificationChannel("NOTIFY_CHANNEL_ID_R2_SERVICE_V309");
            if (channel == null) {
                NotificationChannel newChannel = NotificationChannelFactory.create("NOTIFY_CHANNEL_ID_R2_SERVICE_V309", "NOTIFY_CHANNEL_NAME_R2_SERVICE_V309", NotificationManager.IMPORTANCE_LOW);
                newChannel.setShowBadge(true);
                notificationManager.createNotificationChannel(newChannel);
            } else if (!channel.canShowBadge()) {
                DebugLog.logDebug(logTag, "setLowPriorityChannelWithBadge: cannotShowBadge = " + channel.getId());
            }
        }
        return notificationManager;
    }

    /**
     * Does not delete the legacy service channel, unlike setLowPriorityChannelWithBadgeR2Service.
     * Its no-badge setting applies only if it is the first to create the channel.
     */
    public static NotificationManager setLowPriorityNoBadgeChannelR2Service(NotificationManager notificationManager) {
        DebugLog.logDebug(logTag, "setLowPriorityChannelWithNoBadgeOnR2Service()");
        if (FileUtils.isAndroidOreoOrLater() && notificationManager.getNotificationChannel("NOTIFY_CHANNEL_ID_R2_SERVICE_V309") == null) {
            NotificationChannel channel = NotificationChannelFactory.create("NOTIFY_CHANNEL_ID_R2_SERVICE_V309", "NOTIFY_CHANNEL_NAME_R2_SERVICE_V309", NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            notificationManager.createNotificationChannel(channel);
        }
        return notificationManager;
    }

    /**
     * The three create*Intent helpers build identical intents except for the action string. Each
     * carries the notification id and the command serialised to JSON with Gson, so the receiver
     * gets both without any shared state.
     */
    private static Intent createApproveIntent(int id, VoipAddAccountCommand command) {
        String logTitle = "getApproveIntent()";
        DebugLog.logDebug(logTag, logTitle + ": VoipAddAccountCommand");

        Intent intent = new Intent();
        intent.setAction("action_receive_add_approve");
        intent.putExtra("notificationId", id);
        // A new Gson instance per call is enough here; each one serialises the command's fields
        // into a JSON string extra.
        intent.putExtra("add_account_command", new Gson().toJson(command));
        return intent;
    }

    private static Intent createDismissIntent(int id, VoipAddAccountCommand command) {
        Intent intent = new Intent();
        intent.setAction("action_receive_add_dismiss");
        intent.putExtra("notificationId", id);
        intent.putExtra("add_account_command", new Gson().toJson(command));
        return intent;
    }

    private static Intent createRejectIntent(int id, VoipAddAccountCommand command) {
        Intent intent = new Intent();
        intent.setAction("action_receive_add_reject");
        intent.putExtra("notificationId", id);
        intent.putExtra("add_account_command", new Gson().toJson(command));
        return intent;
    }

    /**
     * Posts a credit transfer success. The transaction id serves as both request code and
     * notification id, so a repeated event for the same transaction replaces its notification.
     */
    public static void showCreditTransferSuccess(Context context, double transferCount, String transactionId, String currency) {
        String logTitle = "showCreditTransferSuccessOnR2Credit()";
        DebugLog.logDebug(logTag, logTitle);
        RubyCloudManager rubyCloudManager = RubyCloudManager.getInstance();
        if (!rubyCloudManager.isOOBECompleted()) {
            DebugLog.logWarn(logTag, "showCreditTransferSuccessOnR2Credit: not OOBE completed");
            return;
        }
        String messageBody = context.getString(R.string.notification_message_point_credit_transfer_success, transactionId);
        // The amount is formatted for the currency and placed into the title, while the body
        // carries the transaction id.
        String messageTitle = context.getString(R.string.notification_title_point_credit_transfer, FileUtils.formatAmountForCurrency(currency, transferCount));
        if ("X Point".equals(currency)) {
            messageTitle = messageTitle.replace("USDT", context.getString(R.string.xcoin_name));
        }

        // Set Notification and Channel
        String channelID = "NOTIFY_CHANNEL_ID_R2_CREDIT_V309";
        String channelName = "NOTIFY_CHANNEL_NAME_R2_CREDIT_V309";

        // Set notification
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelID)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.img_launcher))
                .setSmallIcon(R.drawable.ic_ix_r2)
                .setContentTitle(messageTitle)
                .setContentText(messageBody)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(messageBody))
                .setVisibility(NotificationCompat.PRIORITY_HIGH)
                .setOngoing(false)
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setDefaults(16)
                .setNumber(1)
                .setBadgeIconType(NotificationCompat.BADGE_ICON_SMALL)
                .setWhen(System.currentTimeMillis());

        Intent finishIntent = new Intent("finish_transfer_credit_qr_code");
        context.sendBroadcast(finishIntent);

        Intent intent = new Intent(context, MelreZaCoinHistoryActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (SwitchboardManager.getInstance().getCallingState() == 0) {
            // transactionId.hashCode() means a null transactionId throws here, or on the notify
            // call when a call is active.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, transactionId.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            builder.setContentIntent(pendingIntent);
        } else {
            Intent emptyIntent = new Intent();
            PendingIntent pendingIntent = PendingIntent.getActivity(ApplicationContextHelper.getInstance().getContext(), 0, emptyIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            builder.setContentIntent(pendingIntent);
        }

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager = setHighPriorityR2CreditChannel(channelID, channelName, notificationManager);
        notificationManager.notify(transactionId.hashCode(), builder.build());
    }

    /**
     * Maps the action to a title and body and posts on the wallet channel. Because action is
     * switched on directly, a null action throws NullPointerException, which is not caught.
     */
    public static void showMelreZaCreditTransferSuccess(String transactionId, String action, double transferCount, String currency) {
        String logTitle = "showMelreZaCreditTransferSuccessOnR2Credit()";
        DebugLog.logDebug(logTag, logTitle);
        RubyCloudManager rubyCloudManager = RubyCloudManager.getInstance();
        if (!rubyCloudManager.isOOBECompleted()) {
            DebugLog.logWarn(logTag, "showMelreZaCreditTransferSuccessOnR2Credit: not OOBE completed");
            return;
        }
        Context context = ApplicationContextHelper.getInstance().getContext();

        String messageBody = "";
        String messageTitle = "";
        // An action with no matching case leaves both strings empty, and the notification is still
        // posted without text.
        switch (action) {
            case "vip-init":
                messageTitle = context.getString(R.string.notification_title_point_transfer_updated_by_vip_init);
                // transferCount is a double passed straight into the format string, so the
                // resource's placeholder decides how it is shown.
                messageBody = context.getString(R.string.notification_message_point_transfer_updated_by_vip_init, transferCount);
                break;
            case "qrcode-init":
                messageTitle = context.getString(R.string.notification_title_point_transfer_updated_by_qrcode_init);
                messageBody = context.getString(R.string.notification_message_point_transfer_updated_by_qrcode_init, transferCount);
                break;
            case "r2d2":
                messageTitle = context.getString(R.string.notification_title_point_transfer_updated_by_r2d2);
                messageBody = context.getString(R.string.notification_message_point_transfer_updated_by_r2d2, transactionId, FileUtils.formatAmountForCurrency(currency, transferCount));
                if ("X Point".equalsIgnoreCase(currency)) {
                    messageBody = messageBody.replace("USDT", context.getString(R.string.xcoin_name));
                }
                break;
            case "vip-reward":
                messageTitle = context.getString(R.string.notification_title_point_transfer_updated_by_vip_reward);
                messageBody = context.getString(R.string.notification_message_point_transfer_updated_by_vip_reward, transferCount);
                break;
            case "r9console-transfer":
                messageTitle = context.getString(R.string.notification_title_point_transfer_updated_by_r9console);
                if ("X Point".equalsIgnoreCase(currency)) {
                    messageTitle = messageTitle.replace("USDT", context.getString(R.string.xcoin_name));
                }
                messageBody = context.getString(R.string.notification_message_point_transfer_updated_by_r9console, FileUtils.formatAmountForCurrency(currency, transferCount));
                if ("X Point".equalsIgnoreCase(currency)) {
                    messageBody = messageBody.replace("USDT", context.getString(R.string.xcoin_name));
                }
                break;
            // Matches the literal "transfer: returned", colon and space included, so a plain
            // "transfer" action does not reach this case.
            case "transfer: returned":
                messageTitle = context.getString(R.string.notification_title_point_transfer_updated_by_point_returned);
                if ("X Point".equalsIgnoreCase(currency)) {
                    messageTitle = messageTitle.replace("USDT", context.getString(R.string.xcoin_name));
                }
                messageBody = context.getString(R.string.notification_message_point_transfer_updated_by_point_returned, FileUtils.formatAmountForCurrency(currency, transferCount));
                if ("X Point".equalsIgnoreCase(currency)) {
                    messageBody = messageBody.replace("USDT", context.getString(R.string.xcoin_name));
                }
                break;
            default:
                break;
        }

        // Set Notification & Channel
        String channelID = "NOTIFY_CHANNEL_ID_D2_WALLET_V309";
        String channelName = "NOTIFY_CHANNEL_NAME_D2_WALLET_V309";

        // Set notification
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelID)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.img_launcher))
                .setSmallIcon(R.drawable.ic_ix_r2)
                .setContentTitle(messageTitle)
                .setContentText(messageBody)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(messageBody))
                .setVisibility(NotificationCompat.PRIORITY_HIGH)
                .setOngoing(false)
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setDefaults(16)
                .setWhen(System.currentTimeMillis());

        int notificationId = (int) System.currentTimeMillis();
        Intent intent = new Intent(context, MelreZaCoinHistoryActivity.class);
        // Uses NEW_TASK with CLEAR_TOP, while the other show methods use CLEAR_TOP with
        // SINGLE_TOP.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (SwitchboardManager.getInstance().getCallingState() == 0) {
            PendingIntent pendingIntent = PendingIntent.getActivity(context, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            builder.setContentIntent(pendingIntent);
        } else {
            Intent emptyIntent = new Intent();
            PendingIntent pendingIntent = PendingIntent.getActivity(ApplicationContextHelper.getInstance().getContext(), 0, emptyIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            builder.setContentIntent(pendingIntent);
        }

        builder.setChannelId(channelID);
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager = setHighPriorityWithBadge(channelID, channelName, notificationManager);
        notificationManager.notify(notificationId, builder.build());
    }

    /**
     * Handles premium and voucher transfer events. The four refresh broadcasts go out before the
     * action is checked, so they are sent even when no notification follows.
     */
    public static void showPremiumTransferSuccess(String action, String fromMail, String transactionId, String success, String r2PremiumType, int counts) {
        String logTitle = "showPremiumTransferSuccess()";
        DebugLog.logDebug(logTag, logTitle);
        RubyCloudManager rubyCloudManager = RubyCloudManager.getInstance();
        if (!rubyCloudManager.isOOBECompleted()) {
            DebugLog.logWarn(logTag, "showPremiumTransferSuccess: not OOBE completed");
            return;
        }
        Context context = ApplicationContextHelper.getInstance().getContext();

        Intent intentNFC = new Intent("premium_exchange");
        Intent intentShare = new Intent("premium_share");
        Intent intentD2Box = new Intent("premium_d2box");
        Intent broadcastIntent = new Intent("d2BoxTransaction");
        context.sendBroadcast(intentNFC);
        context.sendBroadcast(intentShare);
        context.sendBroadcast(intentD2Box);
        context.sendBroadcast(broadcastIntent);

        String fromUserName = FileUtils.getContactDisplayName(fromMail);
        String messageTitle;
        String messageBody;

        // The ticket/voucher choice compares r2PremiumType with "premium_ticket" ignoring case.
        // Under a done transfer, "promotion_ticket" gets the voucher scan text, and any other type
        // gets a text that includes the type name.
        switch (action) {
            case "transfer":
                // For "transfer", only "returned" and "done" post; any other value returns without
                // a notification.
                if (success.equalsIgnoreCase("returned")) {
                    if (r2PremiumType.equalsIgnoreCase("premium_ticket")) {
                        messageTitle = context.getString(R.string.notification_title_r2_premium_ticket_transfer_updated_by_transfer_return);
                        messageBody = context.getString(R.string.notification_message_r2_premium_ticket_transfer_updated_by_transfer_return, counts);
                    } else {
                        messageTitle = context.getString(R.string.notification_title_r2_premium_voucher_transfer_updated_by_transfer_return);
                        messageBody = context.getString(R.string.notification_message_r2_premium_voucher_transfer_updated_by_transfer_return, counts);
                    }
                } else if (success.equalsIgnoreCase("done")) {
                    if (r2PremiumType.equalsIgnoreCase("premium_ticket")) {
                        messageTitle = context.getString(R.string.notification_title_r2_premium_ticket_transfer_updated_by_scan);
                        messageBody = context.getString(R.string.notification_message_r2_premium_ticket_transfer_updated_by_scan, counts, fromUserName);
                    } else if (r2PremiumType.equalsIgnoreCase("promotion_ticket")) {
                        messageTitle = context.getString(R.string.notification_title_r2_premium_voucher_transfer_updated_by_scan);
                        messageBody = context.getString(R.string.notification_message_r2_premium_voucher_transfer_updated_by_scan, counts, fromUserName);
                    } else {
                        messageTitle = context.getString(R.string.notification_title_r2_premium_voucher_transfer_updated_by_scan);
                        // Any other premium type is inserted into the body, so for example a type
                        // "gold" with counts 2 produces a message naming "gold" along with the
                        // count and sender.
                        messageBody = context.getString(R.string.notification_message_type_2_transfer_updated_by_scan, counts, r2PremiumType, fromUserName);
                    }
                } else {
                    return;
                }
                break;
            case "r9console-ix-admin":
                if (r2PremiumType.equalsIgnoreCase("premium_ticket")) {
                    messageTitle = context.getString(R.string.notification_title_r2_premium_ticket_transfer_updated_by_ix_admin);
                    messageBody = context.getString(R.string.notification_message_r2_premium_ticket_transfer_updated_by_ix_admin, counts);
                } else {
                    messageTitle = context.getString(R.string.notification_title_r2_premium_voucher_transfer_updated_by_ix_admin);
                    messageBody = context.getString(R.string.notification_message_r2_premium_voucher_transfer_updated_by_ix_admin, counts);
                }
                break;
            // The domain-admin messages take the sender's display name before the count, the
            // reverse of the done-transfer order above.
            case "r9console-domain-admin":
                if (r2PremiumType.equalsIgnoreCase("premium_ticket")) {
                    messageTitle = context.getString(R.string.notification_title_r2_premium_ticket_transfer_updated_by_domain_admin);
                    messageBody = context.getString(R.string.notification_message_r2_premium_ticket_transfer_updated_by_domain_admin, fromUserName, counts);
                } else {
                    messageTitle = context.getString(R.string.notification_title_r2_premium_voucher_transfer_updated_by_domain_admin);
                    messageBody = context.getString(R.string.notification_message_r2_premium_voucher_transfer_updated_by_domain_admin, fromUserName, counts);
                }
                break;
            case "reward":
                messageTitle = context.getString(R.string.notification_title_r2_premium_voucher_transfer_updated_by_reward);
                messageBody = context.getString(R.string.notification_message_r2_premium_voucher_transfer_updated_by_reward, counts);
                break;
            case "cash-buy":
                messageTitle = context.getString(R.string.notification_title_r2_premium_ticket_transfer_updated_by_cash_buy);
                messageBody = context.getString(R.string.notification_message_r2_premium_ticket_transfer_updated_by_cash_buy, counts);
                break;
            // Unknown actions return here, after the broadcasts were sent.
            default:
                return;
        }

        // Set Notification & Channel
        String channelID = "NOTIFY_CHANNEL_ID_PREMIUM";
        String channelName = "NOTIFY_CHANNEL_NAME_PREMIUM";

        // Set notification
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelID)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.img_launcher))
                .setSmallIcon(R.drawable.ic_ix_r2)
                .setContentTitle(messageTitle)
                .setContentText(messageBody)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(messageBody))
                .setVisibility(NotificationCompat.PRIORITY_HIGH)
                .setOngoing(false)
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setDefaults(16)
                .setWhen(System.currentTimeMillis());

        int notificationId = (int) System.currentTimeMillis();
        Intent intent = new Intent(context, InfoCenterTransactionActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (SwitchboardManager.getInstance().getCallingState() == 0) {
            PendingIntent pendingIntent = PendingIntent.getActivity(context, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            builder.setContentIntent(pendingIntent);
        } else {
            Intent emptyIntent = new Intent();
            PendingIntent pendingIntent = PendingIntent.getActivity(ApplicationContextHelper.getInstance().getContext(), 0, emptyIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            builder.setContentIntent(pendingIntent);
        }

        builder.setChannelId(channelID);
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager = setHighPriorityWithBadge(channelID, channelName, notificationManager);
        notificationManager.notify(notificationId, builder.build());
    }

    /**
     * Two actions produce a notification, a deposit and a token withdraw; any other action posts
     * nothing. A status of "cb-aml" in either case replaces the normal body with the rejected
     * message.
     */
    public static void showCybavoTransferSuccess(String action, String transactionId, String status, String currency
            , double usdtBalance, double usdcBalance, String cbExServiceState, String walletAddress) {
        String logTitle = "showCybavoTransferSuccess()";
        DebugLog.logDebug(logTag, logTitle);
        RubyCloudManager rubyCloudManager = RubyCloudManager.getInstance();
        if (!rubyCloudManager.isOOBECompleted()) {
            DebugLog.logWarn(logTag, "showCybavoTransferSuccess: not OOBE completed");
            return;
        }
        Context context = ApplicationContextHelper.getInstance().getContext();
        String messageTitle;
        String messageBody;
        switch (action) {
            case "cybavocb-deposit":
                messageTitle = context.getString(R.string.notification_title_cybavocb_deposit);
                // The formatted amount and the currency code are joined with a space and passed as
                // one argument, followed by the wallet address.
                messageBody = context.getString(R.string.notification_message_cybavocb_deposit, FileUtils.formatUsdtAmount(currency, usdtBalance) + " " + currency, walletAddress);
                // isEmpty guards the comparison, so a null or empty status keeps the normal
                // deposit text.
                if (!TextUtils.isEmpty(status) && status.equalsIgnoreCase("cb-aml")) {
                    messageBody = context.getString(R.string.notification_message_cybavocb_deposit_rejected, FileUtils.formatUsdtAmount(currency, usdtBalance));
                }
                break;
            case "token-withdraw":
                messageTitle = context.getString(R.string.notification_title_cybavocb_withdraw);
                // The withdraw message formats usdcBalance, while the rejected message on the next
                // branch formats usdtBalance.
                messageBody = context.getString(R.string.notification_message_cybavocb_withdraw, FileUtils.formatUsdtAmount(currency, usdcBalance) + " " + currency);
                if (!TextUtils.isEmpty(status) && status.equalsIgnoreCase("cb-aml")) {
                    messageBody = context.getString(R.string.notification_message_cybavocb_deposit_rejected, FileUtils.formatUsdtAmount(currency, usdtBalance));
                }
                break;
            default:
                return;
        }

        // Set Notification & Channel
        String channelID = "NOTIFY_CHANNEL_ID_D2_WALLET_V309";
        String channelName = "NOTIFY_CHANNEL_NAME_D2_WALLET_V309";

        // Set notification
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelID)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.img_launcher))
                .setSmallIcon(R.drawable.ic_ix_r2)
                .setContentTitle(messageTitle)
                .setContentText(messageBody)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(messageBody))
                .setVisibility(NotificationCompat.PRIORITY_HIGH)
                .setOngoing(false)
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setDefaults(16)
                .setWhen(System.currentTimeMillis());

        int notificationId = (int) System.currentTimeMillis();
        Intent intent = new Intent(context, MelreZaCoinHistoryActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (SwitchboardManager.getInstance().getCallingState() == 0) {
            PendingIntent pendingIntent = PendingIntent.getActivity(context, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            builder.setContentIntent(pendingIntent);
        } else {
            Intent emptyIntent = new Intent();
            PendingIntent pendingIntent = PendingIntent.getActivity(ApplicationContextHelper.getInstance().getContext(), 0, emptyIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            builder.setContentIntent(pendingIntent);
        }

        builder.setChannelId(channelID);
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager = setHighPriorityWithBadge(channelID, channelName, notificationManager);
        notificationManager.notify(notificationId, builder.build());
    }

    /**
     * Reports commodity redeem and purchase events on the wallet channel; an unlisted action
     * returns without posting.
     */
    public static void showCommodityTransferSuccess(String peerAddress, String status, String action, double commodityPrice, int counts
            , String fiatCurrency, int commodityId) {
        String logTitle = "showCommodityTransferSuccess()";
        DebugLog.logDebug(logTag, logTitle);
        RubyCloudManager rubyCloudManager = RubyCloudManager.getInstance();
        if (!rubyCloudManager.isOOBECompleted()) {
            DebugLog.logWarn(logTag, "showCommodityTransferSuccess: not OOBE completed");
            return;
        }
        Context context = ApplicationContextHelper.getInstance().getContext();

        String displayName = FileUtils.getContactDisplayName(peerAddress);
        String messageTitle;
        String messageBody;

        // The name is looked up from commodityId before the switch, so every branch shares it.
        String commodityName = FileUtils.getR2BoxCommodityName(commodityId);
        switch (action) {
            case "redeem":
                messageTitle = context.getString(R.string.notification_title_commodity_redeem_updated);
                messageBody = context.getString(R.string.notification_message_commodity_redeem_updated, counts, commodityName);
                break;
            // Both buy actions share one branch. Status "returned", ignoring case, gives the
            // return message; any other status gives the purchase message.
            case "USDT-Buy":
            case "QRCode-Buy":
                if (status.equalsIgnoreCase("returned")) {
                    messageTitle = context.getString(R.string.notification_title_commodity_transfer_updated_by_redeem_return);
                    messageBody = context.getString(R.string.notification_message_commodity_transfer_updated_by_redeem_return, commodityPrice, commodityName);
                } else {
                    messageTitle = context.getString(R.string.notification_title_commodity_transfer_updated_by_usdt_buy);
                    // The purchase body takes the price formatted for fiatCurrency, then the
                    // currency code, the count and the commodity name.
                    messageBody = context.getString(R.string.notification_message_commodity_transfer_updated_by_usdt_buy, FileUtils.formatAmountForCurrency(fiatCurrency, commodityPrice), fiatCurrency, counts, commodityName);
                }
                break;
            default:
                return;
        }

        // Set Notification & Channel
        String channelID = "NOTIFY_CHANNEL_ID_D2_WALLET_V309";
        String channelName = "NOTIFY_CHANNEL_NAME_D2_WALLET_V309";

        // Set notification
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelID)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.img_launcher))
                .setSmallIcon(R.drawable.ic_ix_r2)
                .setContentTitle(messageTitle)
                .setContentText(messageBody)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(messageBody))
                .setVisibility(NotificationCompat.PRIORITY_HIGH)
                .setOngoing(false)
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setDefaults(16)
                .setWhen(System.currentTimeMillis());

        int notificationId = (int) System.currentTimeMillis();
        Intent intent = new Intent(context, InfoCenterTransactionActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (SwitchboardManager.getInstance().getCallingState() == 0) {
            PendingIntent pendingIntent = PendingIntent.getActivity(context, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            builder.setContentIntent(pendingIntent);
        } else {
            Intent emptyIntent = new Intent();
            PendingIntent pendingIntent = PendingIntent.getActivity(ApplicationContextHelper.getInstance().getContext(), 0, emptyIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            builder.setContentIntent(pendingIntent);
        }

        builder.setChannelId(channelID);
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager = setHighPriorityWithBadge(channelID, channelName, notificationManager);
        notificationManager.notify(notificationId, builder.build());
    }

    /**
     * Reports an approve or reject answer on a shared wallet. It posts only after OOBE, and only
     * when FileUtils says the signed-up contact is not the owner.
     */
    public static void showR2ApproveSuccess(String transactionId, Auth52reject rsp) {
        String logTitle = "showR2ApproveSuccess()";
        DebugLog.logDebug(logTag, logTitle);
        RubyCloudManager rubyCloudManager = RubyCloudManager.getInstance();
        if (!rubyCloudManager.isOOBECompleted()) {
            DebugLog.logWarn(logTag, "showR2ApproveSuccess: not OOBE completed");
            return;
        }
        boolean isSignUpContactNotOwner = FileUtils.isSignUpContactNotOwner();
        if (!isSignUpContactNotOwner) {
            DebugLog.logWarn(logTag, "showR2ApproveSuccess: not wallet share");
            return;
        }
        Context context = ApplicationContextHelper.getInstance().getContext();

        // An empty transactionId is replaced by the stored owner, and that value is then used as
        // the mail for the contact lookup and the display name.
        if (TextUtils.isEmpty(transactionId)) {
            transactionId = SharedPrefManager.getInstance().getMelreZaOwner();
        }
        ContactShortcut contactShortcut = SwitchboardManager.getInstance().getContactByMailFromMap(transactionId);
        String messageTitle = context.getString(R.string.notification_title_r2_approve_success);

        int messageID = R.string.notification_message_r2_approve_success;
        int resultMessageID;
        // "agree" ignoring case picks the approve text; anything else, including null, picks the
        // reject text. For example, "AGREE" gives approve and "deny" gives reject.
        if ("agree".equalsIgnoreCase(rsp.result)) {
            resultMessageID = R.string.notification_message_r2_approve_success;
        } else {
            resultMessageID = R.string.notification_message_r2_reject_success;
        }

        // without a result the approve message is kept
        if (TextUtils.isEmpty(rsp.result)) {
            DebugLog.logWarn(logTag, "showR2ApproveSuccess: no approve result");
        } else {
            messageID = resultMessageID;
        }

        String messageBody;
        // With no matching contact, FileUtils derives a display name from the mail value;
        // otherwise the contact's user name is used.
        if (contactShortcut == null) {
            messageBody = context.getString(messageID, FileUtils.getContactDisplayName(transactionId));
        } else {
            messageBody = context.getString(messageID, contactShortcut.getUsername());
        }

        // Set Notification & Channel
        String channelID = "NOTIFY_CHANNEL_ID_D2_WALLET_V309";
        String channelName = "NOTIFY_CHANNEL_NAME_D2_WALLET_V309";

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelID)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.img_launcher))
                .setSmallIcon(R.drawable.ic_ix_r2)
                .setContentTitle(messageTitle)
                .setContentText(messageBody)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(messageBody))
                .setVisibility(NotificationCompat.PRIORITY_HIGH)
                .setOngoing(false)
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setDefaults(16)
                .setWhen(System.currentTimeMillis());

        int notificationId = (int) System.currentTimeMillis();
        Intent intent = new Intent(context, MelreZaCoinHistoryActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (SwitchboardManager.getInstance().getCallingState() == 0) {
            PendingIntent pendingIntent = PendingIntent.getActivity(context, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            builder.setContentIntent(pendingIntent);
        } else {
            Intent emptyIntent = new Intent();
            PendingIntent pendingIntent = PendingIntent.getActivity(ApplicationContextHelper.getInstance().getContext(), 0, emptyIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            builder.setContentIntent(pendingIntent);
        }

        builder.setChannelId(channelID);
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager = setHighPriorityWithBadge(channelID, channelName, notificationManager);
        notificationManager.notify(notificationId, builder.build());
    }

    /**
     * Handles swap transfer results. It sends two refresh broadcasts, may mark the first stored
     * log of the transaction through RubyLogManager, and posts a notification for three of the
     * four known actions.
     */
    public static void showR2SwapTransferResult(String action, String fromMail, String toMail, String success,
                                                String payload, String transactionId, String currency) {
        String logTitle = "showR2SwapTransferResult()";
        DebugLog.logDebug(logTag, logTitle);
        RubyCloudManager rubyCloudManager = RubyCloudManager.getInstance();
        if (!rubyCloudManager.isOOBECompleted()) {
            DebugLog.logWarn(logTag, "showR2SwapTransferResult: not OOBE completed");
            return;
        }
        // isOwner is true when the signed-up contact's mail equals fromMail, ignoring case. It
        // decides whether a received item opens coin history or the transaction screen.
        boolean isOwner = SharedPrefManager.getInstance().loadSignUpContact().getEmail().equalsIgnoreCase(fromMail);
        Context context = ApplicationContextHelper.getInstance().getContext();
        Intent i = new Intent("premium_d2box");
        Intent broadcastIntent = new Intent("d2BoxTransaction");
        context.sendBroadcast(i);
        context.sendBroadcast(broadcastIntent);

        // The display name always comes from fromMail, even though the variable is named for the
        // receiver.
        String toUserName = FileUtils.getContactDisplayName(fromMail);
        Intent infoIntent;
        String messageTitle;
        String messageBody;
        switch (action) {
            case "receive-NFT":
                // A cancelled receive posts the sender-cancelled message and, in parallel, asks
                // RubyLogManager for all logs of the transaction so the first one can be updated.
                if ("cancel".equalsIgnoreCase(success)) {
                    infoIntent = new Intent(context, InfoCenterTransactionActivity.class);
                    messageTitle = context.getString(R.string.notification_title_r2_swap_nft_transfer_updated);
                    messageBody = context.getString(R.string.notification_message_r2_swap_nft_transfer_is_canceled_by_sender, toUserName);
                    // mark the first log of this transaction as done
                    RubyLogManager.getInstance().getAllLogsByTransactionId(transactionId, new OnRubyLogCallback() {
                        // Only onLogList does work. The notification below is posted without
                        // waiting for this callback, so the log update may finish before or after
                        // it.
                        @Override
                        public void onDeleteLog(LogItem item) {

                        }

                        @Override
                        public void onLogList(List logList) {
                            // An empty list is logged as an error and nothing is updated; the
                            // notification still goes out.
                            if (logList.size() == 0) {
                                DebugLog.logError(logTag, "showR2SwapTransferResult, getAllLogsByTransactionId logList is empty");
                                return;
                            }
                            LogItem r2SwapTransferTransactionId = (LogItem) logList.get(0);
                            DebugLog.logDebugIfEnabled(logTag, "showR2SwapTransferResult: r2PremiumTransferTransactionId = " + new Gson().toJson(r2SwapTransferTransactionId));
                            // Marks the first log of the transaction with read status 104 and
                            // saves it without a completion callback.
                            r2SwapTransferTransactionId.setReadStatus(104);
                            RubyLogManager.getInstance().updateLogItem(r2SwapTransferTransactionId, null);
                        }

                        @Override
                        public void onPostLog(LogItem log) {

                        }
                    });
                    break;
                }
                // The owner gets the coin-history screen and a message whose currency token
                // becomes xcoin_name when the currency is "X Point", ignoring case.
                if (isOwner) {
                    infoIntent = new Intent(context, MelreZaCoinHistoryActivity.class);
                    messageTitle = context.getString(R.string.notification_title_r2_swap_nft_transfer_updated);
                    messageBody = context.getString(R.string.notification_message_r2_swap_usdt_transfer_updated, toUserName);
                    if ("X Point".equalsIgnoreCase(currency)) {
                        messageBody = messageBody.replace("USDT", context.getString(R.string.xcoin_name));
                    }
                    break;
                }
                // Everyone else gets the transaction screen and the item-received message.
                infoIntent = new Intent(context, InfoCenterTransactionActivity.class);
                messageTitle = context.getString(R.string.notification_title_r2_swap_nft_transfer_updated);
                messageBody = context.getString(R.string.notification_message_r2_swap_nft_transfer_updated, toUserName);
                break;
            // Only updates the first log of the transaction; the return below means no
            // notification is posted for this action.
            case "receive-USDx":
                // mark the first log of this transaction as done
                RubyLogManager.getInstance().getAllLogsByTransactionId(transactionId, new OnRubyLogCallback() {
                    @Override
                    public void onDeleteLog(LogItem item) {

                    }

                    @Override
                    public void onLogList(List logList) {
                        if (logList.size() == 0) {
                            DebugLog.logError(logTag, "showR2SwapTransferResult, getAllLogsByTransactionId logList is empty");
                            return;
                        }
                        LogItem r2SwapTransferTransactionId = (LogItem) logList.get(0);
                        DebugLog.logDebugIfEnabled(logTag, "showR2SwapTransferResult: r2PremiumTransferTransactionId = " + new Gson().toJson(r2SwapTransferTransactionId));
                        r2SwapTransferTransactionId.setReadStatus(104);
                        RubyLogManager.getInstance().updateLogItem(r2SwapTransferTransactionId, null);
                    }

                    @Override
                    public void onPostLog(LogItem log) {

                    }
                });
                return;
            // Shows the same sender-cancelled message as a cancelled receive but skips the log
            // update.
            case "cancel-NFT":
                infoIntent = new Intent(context, InfoCenterTransactionActivity.class);
                messageTitle = context.getString(R.string.notification_title_r2_swap_nft_transfer_updated);
                messageBody = context.getString(R.string.notification_message_r2_swap_nft_transfer_is_canceled_by_sender, toUserName);
                break;
            default:
                return;
        }

        // Applied after the switch so every branch's target screen comes to the front instead of
        // stacking a copy.
        infoIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        String channelID = "NOTIFY_CHANNEL_ID_PREMIUM";
        String channelName = "NOTIFY_CHANNEL_NAME_PREMIUM";

        // Set notification
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelID)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.img_launcher))
                .setSmallIcon(R.drawable.ic_ix_r2)
                .setContentTitle(messageTitle)
                .setContentText(messageBody)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(messageBody))
                .setVisibility(NotificationCompat.PRIORITY_HIGH)
                .setOngoing(false)
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setDefaults(16)
                .setWhen(System.currentTimeMillis());

        int notificationId = (int) System.currentTimeMillis();
        if (SwitchboardManager.getInstance().getCallingState() == 0) {
            PendingIntent pendingIntent = PendingIntent.getActivity(context, notificationId, infoIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            builder.setContentIntent(pendingIntent);
        } else {
            Intent emptyIntent = new Intent();
            PendingIntent pendingIntent = PendingIntent.getActivity(ApplicationContextHelper.getInstance().getContext(), 0, emptyIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            builder.setContentIntent(pendingIntent);
        }

        builder.setChannelId(channelID);
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager = setHighPriorityWithBadge(channelID, channelName, notificationManager);
        notificationManager.notify(notificationId, builder.build());
    }

    /**
     * Reports an expired or completed multi-sign request on its own channel; other actions post
     * nothing.
     */
    public static void showAuth52MultiSignResult(String action, String sender, String result, String transactionId) {
        String logTitle = "showAuth52MultiSignResult()";
        DebugLog.logDebug(logTag, logTitle);
        RubyCloudManager rubyCloudManager = RubyCloudManager.getInstance();
        if (!rubyCloudManager.isOOBECompleted()) {
            DebugLog.logWarn(logTag, "showAuth52MultiSignResult: not OOBE completed");
            return;
        }
        boolean isOwner = SharedPrefManager.getInstance().loadSignUpContact().getEmail().equalsIgnoreCase(sender);
        Context context = ApplicationContextHelper.getInstance().getContext();

        // The sender's display name fills both the expired and the done message.
        String toUserName = FileUtils.getContactDisplayName(sender);
        String messageTitle;
        String messageBody;

        Intent infoIntent;
        switch (action) {
            case "expired":
                infoIntent = new Intent(context, InfoCenterTransactionActivity.class);
                messageTitle = context.getString(R.string.notification_title_auth52_multi_sign);
                messageBody = context.getString(R.string.notification_message_auth52_multi_sign_expired, toUserName);
                break;
            case "done":
                infoIntent = new Intent(context, InfoCenterTransactionActivity.class);
                messageTitle = context.getString(R.string.notification_title_auth52_multi_sign);
                messageBody = context.getString(R.string.notification_message_auth52_multi_sign_done, toUserName);
                break;
            default:
                return;
        }
        infoIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // A separate channel from the wallet and premium ones, created with a badge on first use.
        String channelID = "NOTIFY_CHANNEL_ID_MFA";
        String channelName = "NOTIFY_CHANNEL_NAME_MFA";

        // Set notification
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelID)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.img_launcher))
                .setSmallIcon(R.drawable.ic_ix_r2)
                .setContentTitle(messageTitle)
                .setContentText(messageBody)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(messageBody))
                .setVisibility(NotificationCompat.PRIORITY_HIGH)
                .setOngoing(false)
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setDefaults(16)
                .setWhen(System.currentTimeMillis());

        int notificationId = (int) System.currentTimeMillis();
        if (SwitchboardManager.getInstance().getCallingState() == 0) {
            PendingIntent pendingIntent = PendingIntent.getActivity(context, notificationId, infoIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            builder.setContentIntent(pendingIntent);
        } else {
            Intent emptyIntent = new Intent();
            PendingIntent pendingIntent = PendingIntent.getActivity(ApplicationContextHelper.getInstance().getContext(), 0, emptyIntent, 0);
            builder.setContentIntent(pendingIntent);
        }

        builder.setChannelId(channelID);
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager = setHighPriorityWithBadge(channelID, channelName, notificationManager);

        notificationManager.notify(notificationId, builder.build());
    }

    /**
     * Adds an end-call button that sends the voip_endcall action to VoipService. The fixed request
     * code means every end-call action shares one PendingIntent.
     */
    public static void addEndCallAction(Context context, NotificationCompat.Builder builder) {
        Intent endCallIntent = new Intent(context, VoipService.class);
        endCallIntent.setAction("voip_endcall");
        PendingIntent endCallPendingIntent = PendingIntent.getService(context, NotificationHelper.endCallRequestId, endCallIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Resources resources = context.getResources();
        NotificationCompat.Action.Builder endCall = new NotificationCompat.Action.Builder(R.drawable.icon_cancel_grey, resources.getString(R.string.voip_notification_call_end), endCallPendingIntent);
        builder.addAction(endCall.build());
    }

    /**
     * Mirrors addApproveAction with Account2faInfo's reject intent and the same uid-derived
     * request code; the two PendingIntents stay separate only if the intents differ in action,
     * data or component.
     */
    public static void addRejectAction(Context context, NotificationCompat.Builder builder, String uid, ApproveRequest approveRequest) {
        int requestId = uid.hashCode();
        PendingIntent rejectPendingIntent = PendingIntent.getBroadcast(context, requestId,
                Account2faInfo.getRejectIntent(requestId, uid, approveRequest),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE | Intent.FILL_IN_DATA);
        NotificationCompat.Action.Builder reject = new NotificationCompat.Action.Builder(R.drawable.ic_highlight_off_black_24dp, context.getString(R.string.notification_action_reject) , rejectPendingIntent);
        builder.addAction(reject.build());
    }

    /**
     * Same request-code scheme as the approve and reject actions, using Account2faInfo's
     * confirm-dismiss intent and the dismiss label.
     */
    public static void addDismissAction(Context context, NotificationCompat.Builder builder, String uid, ApproveRequest approveRequest) {
        int requestId = uid.hashCode();
        PendingIntent dismissPendingIntent = PendingIntent.getBroadcast(context, requestId,
                Account2faInfo.getConfirmDismissIntent(requestId, uid, approveRequest),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE | Intent.FILL_IN_DATA);
        NotificationCompat.Action.Builder dismiss = new NotificationCompat.Action.Builder(R.drawable.ic_highlight_off_black_24dp, context.getString(R.string.notification_action_dismiss) , dismissPendingIntent);
        builder.addAction(dismiss.build());
    }

    /**
     * The caller supplies both the request code and the button label, so this method needs no
     * string resource of its own.
     */
    public static void addDenyDismissAction(Context context, NotificationCompat.Builder builder, int id, String serviceName, String denyLabel) {
        PendingIntent dismissPendingIntent = PendingIntent.getBroadcast(context, id, Account2faInfo.getDenyDismissIntent(id, serviceName)
                , PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE | Intent.FILL_IN_DATA);

        NotificationCompat.Action.Builder dismiss = new NotificationCompat.Action.Builder(R.drawable.ic_highlight_off_black_24dp, denyLabel, dismissPendingIntent);
        builder.addAction(dismiss.build());
    }

    /**
     * Builds a reject button from a ConfirmResponse; the service name's hash is used as the
     * request code and passed into the intent. A null service name throws.
     */
    public static void addConfirmRejectAction(Context context, NotificationCompat.Builder builder, ConfirmResponse confirmResponse) {
        String serviceName = confirmResponse.getServiceName();
        int id = serviceName.hashCode();
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, id, Account2faInfo.getConfirmDismissIntent(id, serviceName, confirmResponse)
                , PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE | Intent.FILL_IN_DATA);

        NotificationCompat.Action.Builder action = new NotificationCompat.Action.Builder(R.drawable.ic_highlight_off_black_24dp, context.getString(R.string.notification_action_reject), pendingIntent);
        builder.addAction(action.build());
    }

    /**
     * Adds an unlock button whose broadcast intent comes from Account2faInfo's landing-page
     * helper, keyed by the service name's hash.
     */
    public static void addLandingPageUnlockAction(Context context, NotificationCompat.Builder builder, ConfirmResponse confirmResponse) {
        String serviceName = confirmResponse.getServiceName();
        int id = serviceName.hashCode();
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, id, Account2faInfo.getLandingPage2faActivityIntent(id, serviceName, confirmResponse)
                , PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE | Intent.FILL_IN_DATA);

        NotificationCompat.Action.Builder action = new NotificationCompat.Action.Builder(R.drawable.ic_check_circle_black_24dp, context.getString(R.string.notification_action_unlock), pendingIntent);
        builder.addAction(action.build());
    }

    /**
     * Like addLandingPageUnlockAction but for an ApproveRequest, with the intent taken from
     * getApprove2faActivityIntent.
     */
    public static void addUnlockAction(Context context, NotificationCompat.Builder builder, String serviceName, ApproveRequest approveRequest) {
        int id = serviceName.hashCode();
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, id, Account2faInfo.getApprove2faActivityIntent(id, serviceName, approveRequest)
                , PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE | Intent.FILL_IN_DATA);

        NotificationCompat.Action.Builder unlock = new NotificationCompat.Action.Builder(R.drawable.ic_check_circle_black_24dp, context.getString(R.string.notification_action_unlock), pendingIntent);
        builder.addAction(unlock.build());
    }

    /**
     * Returns an unposted builder for a two-factor prompt on the main channel. The caller adds
     * actions and a content intent, then notifies.
     */
    public static NotificationCompat.Builder buildTwoFactorNotification(Context context, String serviceName, boolean isExpired) {
        String title = context.getString(R.string.notification_ruby_2fa_title);

        // Uses the builder constructor without a channel id and sets the channel at the end of the
        // chain, which gives the same result on Oreo and later.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.img_launcher))
                .setSmallIcon(R.drawable.ic_ix_r2)
                .setContentTitle(title)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setAutoCancel(true)
                .setDefaults(NotificationCompat.DEFAULT_ALL)
                .setChannelId("NOTIFY_CHANNEL_ID_R2_V309");

        String message = getTwoFactorMessage(context, serviceName, isExpired);
        builder.setContentText(message);
        builder.setStyle(new NotificationCompat.BigTextStyle().bigText(message));
        return builder;
    }

    /**
     * The expired flag is checked first, so an expired request always gets the expired text
     * whatever the service name.
     */
    private static String getTwoFactorMessage(Context context, String serviceName, boolean isExpired) {
        if (isExpired) {
            return context.getString(R.string.account_expired_message);
        }
        String message;
        // A null serviceName with isExpired false throws NullPointerException from the string
        // switch. An unlisted name returns an empty message.
        switch (serviceName) {
            case "Web SDK":
                message = context.getString(R.string.notification_ruby_2fa_confirm_web_sdk_start);
                break;
            case "R2Drop Login":
                message = context.getString(R.string.notification_ruby_2fa_confirm_r2_drop_login_start);
                break;
            case "Admin Login":
                message = context.getString(R.string.notification_ruby_2fa_confirm_admin_login_start);
                break;
            case "OpenVPN":
                message = context.getString(R.string.notification_ruby_2fa_confirm_openvpn_start);
                break;
            case "Web Portal Login":
                message = context.getString(R.string.notification_ruby_2fa_confirm_web_portal_login_start);
                break;
            default:
                message = "";
                break;
        }
        return message;
    }

    /**
     * Returns an unposted add-account builder with empty text. setAddRequestAction or one of the
     * show/AddAccount methods then fills in the text, and some of them replace this content
     * intent.
     */
    public static NotificationCompat.Builder buildAddAccountNotification(Context context, int id) {
        String title = context.getString(R.string.notification_add_account_title);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.ic_perm_identity_black_48dp)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.img_launcher))
                .setContentTitle(title)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setAutoCancel(true)
                .setOngoing(false)
                .setWhen(System.currentTimeMillis())
                .setChannelId("NOTIFY_CHANNEL_ID_R2_V309");
        // Tapping starts VoipService with the launch action; the id is the request code, so each
        // add-account notification keeps its own PendingIntent.
        Intent intent = new Intent("voip_service_launch_app");
        intent.setClass(context, VoipService.class);
        builder.setContentIntent(PendingIntent.getService(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        builder.setContentText("");
        return builder;
    }

    /**
     * Builds the base service notification on the main channel. isOnGoing adds a badge count of 1
     * but does not call setOngoing, and isVoipCalling makes later updates with the same id stay
     * silent.
     */
    public static NotificationCompat.Builder buildServiceNotification(Context context, boolean isOnGoing, boolean isVoipCalling) {
        String title = context.getString(R.string.voip_notification_title);
        NotificationCompat.Builder builder;

        builder = new NotificationCompat.Builder(context)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.img_launcher))
                .setSmallIcon(R.drawable.ic_ix_r2)
                .setContentTitle(title)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setWhen(System.currentTimeMillis())
                .setChannelId("NOTIFY_CHANNEL_ID_R2_V309");

        if (isOnGoing) {
            builder.setNumber(1);
            builder.setBadgeIconType(NotificationCompat.BADGE_ICON_SMALL);
        }
        if (isVoipCalling) {
            // With alert-once, reposting the same id during a call updates the text without
            // sounding or vibrating again.
            builder.setOnlyAlertOnce(true);
        }
        return builder;
    }

    /**
     * Same base as buildServiceNotification with no optional flags. notifyServiceOnlineOnR2Service
     * moves it to the service channel.
     */
    public static NotificationCompat.Builder buildVoipNotification(Context context) {
        String title = context.getString(R.string.voip_notification_title);
        return new NotificationCompat.Builder(context)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.img_launcher))
                .setSmallIcon(R.drawable.ic_ix_r2)
                .setContentTitle(title)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setWhen(System.currentTimeMillis())
                .setChannelId("NOTIFY_CHANNEL_ID_R2_V309");
    }

    /**
     * Lazily creates the singleton from ApplicationContextHelper's context. The null check sits
     * outside the synchronized block, so callers on different threads can each construct an
     * instance before one is kept.
     */
    public static NotificationHelper getInstance() {
        if (instance == null) {
            synchronized (NotificationHelper.class) {
                instance = new NotificationHelper(ApplicationContextHelper.getInstance().getContext());
            }
        }
        return instance;
    }

    /**
     * The context is used only by the call that creates the instance; later calls ignore it and
     * return the existing object.
     */
    public static NotificationHelper getInstance(Context context) {
        if (instance == null) {
            synchronized (NotificationHelper.class) {
                instance = new NotificationHelper(context);
            }
        }
        return instance;
    }

    /**
     * Returns the contact's user name for a mail. A null context, a null mail or an unknown
     * contact each give an empty string, so callers never receive null.
     */
    private static String getUserName(Context context, String mail) {
        DebugLog.logDebug(logTag, "getUserName()");
        if (context != null && mail != null) {
            ContactShortcut contactShortcut = SwitchboardManager.getInstance(context).getContactByMailFromMap(mail);
            if (contactShortcut == null) {
                DebugLog.logWarn(logTag, "getUserName() contactShortcut is null");
                return "";
            }
            return contactShortcut.getUsername();
        }
        DebugLog.logWarn(logTag, "getUserName() parameter should not be null");
        return "";
    }

    /**
     * Tells the user an outgoing call needs permissions. No content intent is set, and the notice
     * is posted under the shared call id on the call channel.
     */
    public void showContactDialingNotifWithNoPerms() {
        String logTitle = "showContactDialingNotifWithNoPermsOnR2Call()";
        DebugLog.logDebug(logTag, logTitle + ", Show Notification");
        RubyCloudManager rubyCloudManager = RubyCloudManager.getInstance();
        if (!rubyCloudManager.isOOBECompleted()) {
            DebugLog.logWarn(logTag, "showContactDialingNotifWithNoPermsOnR2Call: not OOBE completed");
            return;
        }
        // These instance methods use the stored application context, so getInstance must have
        // created the singleton first.
        String messageTitle = context.getString(R.string.contact_picker_call_contact);
        String messageBody = context.getString(R.string.dialog_message_voip_no_permission);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "NOTIFY_CHANNEL_ID_R2_CALL_V309").setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.img_launcher))
                .setSmallIcon(R.drawable.ic_ix_r2)
                .setContentTitle(messageTitle)
                .setContentText(messageBody)
                .setVisibility(NotificationCompat.PRIORITY_HIGH)
                .setOngoing(true)
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setDefaults(16)
                .setNumber(1)
                .setBadgeIconType(NotificationCompat.BADGE_ICON_SMALL)
                .setWhen(System.currentTimeMillis());

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager = setHighPriorityR2CallChannel(notificationManager);

        // Uses the shared call id, so this notice replaces any dialing or incoming call
        // notification currently shown.
        notificationManager.notify(NotificationHelper.callNotificationId, builder.build());
    }

    /**
     * Shows an incoming call with a full-screen intent to ContactIncomingActivity. The title uses
     * the list contact's alias, or its user name when the alias is empty, while the activity
     * receives the other contact as JSON.
     */
    public void showContactIncomingOnR2Call(ContactShortcut contactShortcut, ContactShortcut listContactShortcut) {
        DebugLog.logDebug(logTag, "gotoContactIncomingActivityOnR2Call()");
        // An empty or null alias falls back to the user name, so the title always has a name as
        // long as the contact has one.
        String displayName = TextUtils.isEmpty(listContactShortcut.getAliasName()) ? listContactShortcut.getUsername() : listContactShortcut.getAliasName();

        Intent intent = new Intent(context, ContactIncomingActivity.class);
        intent.putExtra("extra_contact_shortcut", new Gson().toJson(contactShortcut));

        // Request code 0 is shared with the dialing method, but the target activities differ, so
        // the two PendingIntents stay separate.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        String callTime = context.getString(R.string.contact_picker_call_contact);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "NOTIFY_CHANNEL_ID_R2_CALL_V309").setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.img_launcher))
                .setSmallIcon(R.drawable.ic_ix_r2)
                .setContentTitle(context.getString(R.string.voip_notification_message_incoming_call_from, displayName))
                .setContentText(callTime)
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setNumber(1)
                .setBadgeIconType(NotificationCompat.BADGE_ICON_SMALL)
                .setWhen(System.currentTimeMillis());
        // With a full-screen intent, Android may open the incoming-call screen directly when the
        // device is locked, instead of only showing a heads-up.
        builder.setFullScreenIntent(pendingIntent, true);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager = setHighPriorityR2CallChannel(notificationManager);
        notificationManager.notify(NotificationHelper.callNotificationId, builder.build());
    }

    /**
     * Same construction as the incoming notification but for an outgoing call. It opens
     * ContactDialingActivity full screen and is marked ongoing.
     */
    public void showContactDialingOnR2Call(ContactShortcut contactShortcut, ContactShortcut listContactShortcut) {
        DebugLog.logDebug(logTag, "gotoContactDialingActivityOnR2Call()");
        String displayName = TextUtils.isEmpty(listContactShortcut.getAliasName()) ? listContactShortcut.getUsername() : listContactShortcut.getAliasName();

        Intent intent = new Intent(context, ContactDialingActivity.class);
        intent.putExtra("extra_contact_shortcut", new Gson().toJson(contactShortcut));

        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "NOTIFY_CHANNEL_ID_R2_CALL_V309").setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.img_launcher))
                .setSmallIcon(R.drawable.ic_ix_r2)
                .setContentTitle(context.getString(R.string.voip_notification_message_calling, displayName))
                .setContentText(context.getString(R.string.contact_picker_call_contact))
                .setVisibility(NotificationCompat.PRIORITY_HIGH)
                .setOngoing(true)
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setWhen(System.currentTimeMillis())
                .setNumber(1)
                .setBadgeIconType(NotificationCompat.BADGE_ICON_SMALL)
                .setFullScreenIntent(pendingIntent, true);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager = setHighPriorityR2CallChannel(notificationManager);
        notificationManager.notify(NotificationHelper.callNotificationId, builder.build());
    }

    /**
     * Posts a caller's builder after making sure the service channel exists without a badge. The
     * builder's own channel id and priority are left as the caller set them.
     */
    public void notifyOnR2Service(Context context, int id, NotificationCompat.Builder builder) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager = NotificationHelper.setLowPriorityNoBadgeChannelR2Service(notificationManager);
        notificationManager.notify(id, builder.build());
    }

    /**
     * Uses the manager from the constructor and does not create any channel, so the builder's
     * channel must already exist; only the main channel is guaranteed by construction.
     */
    public void notifyWithId(int id, NotificationCompat.Builder builder) {
        notificationManager.notify(id, builder.build());
    }

    /**
     * Forces low priority and the service channel on whatever builder it receives, so callers
     * cannot post a service notification at another priority through this path.
     */
    public void notifyServiceWithBadge(Context context, int id, NotificationCompat.Builder builder) {
        NotificationManager notificationManager = NotificationHelper.setLowPriorityChannelWithBadgeR2Service((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
        builder.setPriority(NotificationCompat.PRIORITY_LOW);
        builder.setChannelId("NOTIFY_CHANNEL_ID_R2_SERVICE_V309");
        notificationManager.notify(id, builder.build());
    }

    /**
     * The offline service notification opens SplashActivity with request code 0 and is posted
     * through notifyServiceWithBadge under serviceNotificationId, replacing any earlier service
     * notification.
     */
    public void notifyServiceOfflineOnR2Service(Context context) {
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, new Intent(context, SplashActivity.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder builder = NotificationHelper.buildServiceNotification(context, false, false).setContentIntent(pendingIntent);
        builder.setContentText(context.getString(R.string.notification_offline));
        NotificationHelper.getInstance().notifyServiceWithBadge(context, NotificationHelper.serviceNotificationId, builder);
    }

    /**
     * Starts NotificationService first, then posts the online notice whose tap sends a custom
     * action back to that service instead of opening an activity directly.
     */
    public void notifyServiceOnlineOnR2Service(Context context) {
        DebugLog.logDebug(logTag, "notifyServiceOnlineOnR2Service()");
        context.startService(new Intent(context, NotificationService.class));
        Intent intent = new Intent("com.fiziico.trueme.start_splash_activity_from_service");
        // False asks the receiving service not to add a clear-top flag when it opens the splash
        // screen; the receiver reads the flag under this extra name.
        intent.putExtra("extra_need_flag_activity_clear_top", false);
        intent.setClass(context, NotificationService.class);
        PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder builder = NotificationHelper.buildVoipNotification(context).setPriority(NotificationCompat.PRIORITY_LOW).setContentIntent(pendingIntent).setChannelId("NOTIFY_CHANNEL_ID_R2_SERVICE_V309");
        builder.setContentText(context.getString(R.string.notification_online));
        NotificationHelper.getInstance().notifyOnR2Service(context, NotificationHelper.serviceNotificationId, builder);
    }

    /**
     * Switches the service notification to talking state with an end-call button. The same talking
     * text is set for incoming and outgoing calls; with a null contact the text stays unset.
     */
    public void onNotifyCallAnsweredOnR2Service(boolean isIncoming, ContactShortcut contactShortcut) {
        DebugLog.logDebug(logTag, "onNotifyCallAnsweredOnR2Service()");
        NotificationCompat.Builder builder = NotificationHelper.buildServiceNotification(context, false, false);
        if (isIncoming) {
            if (contactShortcut != null) {
                NotificationHelper.setTalkingContent(context, builder, contactShortcut.getUsername(), NotificationHelper.serviceNotificationId);
            }
        } else if (contactShortcut != null) {
            NotificationHelper.setTalkingContent(context, builder, contactShortcut.getUsername(), NotificationHelper.serviceNotificationId);
        }
        // The end-call action is added even when no contact is known, so the user can always hang
        // up from the notification.
        NotificationHelper.addEndCallAction(context, builder);
        NotificationHelper.getInstance().notifyServiceWithBadge(context, NotificationHelper.serviceNotificationId, builder);
    }

    /**
     * Shows the calling state for a VoipCall, naming the caller through getUserName, which gives
     * an empty name for an unknown number, and adds the end-call button.
     */
    public void notifyCallingOnR2Service(VoipCall voipCall) {
        NotificationCompat.Builder builder = NotificationHelper.buildServiceNotification(context, false, false);
        NotificationHelper.setVoipCallingContent(context, builder, voipCall, NotificationHelper.serviceNotificationId);
        NotificationHelper.addEndCallAction(context, builder);
        NotificationHelper.getInstance().notifyServiceWithBadge(context, NotificationHelper.serviceNotificationId, builder);
    }

    public void cancelBackupRestoreNotificationOnR2() {
        DebugLog.logDebug(logTag, "cancelBackupRestoreNotificationOnR2()");
        // Id 11 matches the id used by showBackupRestoreNotificationOnR2, so this removes that
        // notice.
        notificationManager.cancel(11);
    }

    /**
     * Cancels through the singleton's manager; cancelling an id that is not showing has no effect.
     */
    public void cancelChannelNotification(int id) {
        DebugLog.logDebug(logTag, "cancelChannelNotification()");
        notificationManager.cancel(id);
    }

    /**
     * Posts a backup or restore termination notice under the fixed id 11, so a newer one replaces
     * the older and cancelBackupRestoreNotificationOnR2 removes it.
     */
    public void showBackupRestoreNotificationOnR2(int type) {
        DebugLog.logDebug(logTag, "showBackupRestoreNotificationOnR2()");
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setSound(Settings.System.DEFAULT_NOTIFICATION_URI, AudioManager.STREAM_RING);
        // 11 is a backup, any other value a restore
        if (type == 11) {
            builder.setContentTitle(context.getString(R.string.notification_google_backup_terminate_title));
        } else {
            builder.setContentTitle(context.getString(R.string.notification_google_restore_terminate_title));
        }
        builder.setContentText(context.getString(R.string.notification_google_backup_restore_terminate_message));
        builder.setOngoing(false);
        builder.setAutoCancel(true);
        builder.setSmallIcon(R.drawable.ic_ix_r2);
        builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.img_launcher));
        builder.setPriority(NotificationCompat.PRIORITY_MAX);
        // setVisibility returns the builder, so the channel id is set in the same chained call.
        builder.setVisibility(NotificationCompat.PRIORITY_HIGH).setChannelId("NOTIFY_CHANNEL_ID_R2_V309");
        notificationManager.notify(11, builder.build());
    }

    /**
     * Removes the persistent service notification, whichever path posted it, since both paths use
     * serviceNotificationId.
     */
    public void cancelServiceNotificationOnR2() {
        DebugLog.logDebug(logTag, "cancelServiceNotificationOnR2()");
        notificationManager.cancel(NotificationHelper.serviceNotificationId);
    }

    /**
     * Derives the id from the mail through NotificationIdHelper, so it cancels only a notification
     * posted under the same derived id. A null mail is logged and ignored.
     */
    public void cancelUserNotificationOnR2(String email) {
        DebugLog.logDebug(logTag, "cancelUserNotificationOnR2()");
        if (email == null) {
            DebugLog.logWarn(logTag, "cancelUserNotificationOnR2() email should not be null");
            return;
        }
        int notificationId = NotificationIdHelper.getNotificationId(email);
        notificationManager.cancel(notificationId);
    }

    /**
     * Routes the tap to VoipService and sets the talking text with the given user name.
     */
    public static void setTalkingContent(Context context, NotificationCompat.Builder builder, String toUserName, int notificationId) {
        NotificationHelper.setServiceLaunchIntent(context, builder, notificationId);
        builder.setContentText(context.getString(R.string.voip_notification_message_talking, toUserName));
    }

    /**
     * Looks up the caller's name from the call's from-number; an unknown number or null input
     * gives an empty name in the text.
     */
    public static void setVoipCallingContent(Context context, NotificationCompat.Builder builder, VoipCall voipCall, int notificationId) {
        NotificationHelper.setServiceLaunchIntent(context, builder, notificationId);
        builder.setContentText(context.getString(R.string.voip_notification_message_calling, getUserName(context, voipCall.getFromNumber())));
    }

    /**
     * Every service-style tap starts VoipService with the launch action. notificationId is the
     * request code, so FLAG_UPDATE_CURRENT updates the same PendingIntent each time one
     * notification is rebuilt.
     */
    public static void setServiceLaunchIntent(Context context, NotificationCompat.Builder builder, int notificationId) {
        Intent serviceLaunchIntent = new Intent("voip_service_launch_app");
        serviceLaunchIntent.setClass(context, VoipService.class);
        builder.setContentIntent(PendingIntent.getService(context, notificationId, serviceLaunchIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
    }

    /**
     * Fills a caller's builder for a new message log entry. The tap opens HistoryActivity for the
     * log's target when no call is active, with a time-based request code so each entry keeps its
     * own target.
     */
    public static void setLogHistoryContent(Context context, NotificationCompat.Builder builder, int notificationId, LogItem logItem, ContactShortcut contactShortcut) {
        Intent intent;
        int requestCode = (int) System.currentTimeMillis();
        intent = new Intent(context, HistoryActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("HistoryActivity.TargetID", logItem.getTargetId());
        if (SwitchboardManager.getInstance().getCallingState() == 0) {
            PendingIntent pendingIntent = PendingIntent.getActivity(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            builder.setContentIntent(pendingIntent);
        } else {
            Intent emptyIntent = new Intent();
            PendingIntent pendingIntent = PendingIntent.getActivity(ApplicationContextHelper.getInstance().getContext(), 0, emptyIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            builder.setContentIntent(pendingIntent);
        }

        Uri uri = Settings.System.DEFAULT_NOTIFICATION_URI;
        builder.setSound(uri, AudioManager.STREAM_RING);
        builder.setContentTitle(context.getString(R.string.notification_title_from, contactShortcut.getUsername()));
        // The subtype is compared ignoring case, so it must be non-null. "received_ack_sent" gives
        // the read-acknowledgement text, and anything else gives the generic received text.
        String bootMessage = logItem.getSubtype();
        if (bootMessage.equalsIgnoreCase("received_ack_sent")) {
            builder.setContentText(context.getString(R.string.history_log_have_read_message_ack));
        } else {
            builder.setContentText(context.getString(R.string.ruby_notification_received));
        }
        builder.setOngoing(false);
        builder.setAutoCancel(true);
        builder.setPriority(NotificationCompat.PRIORITY_MAX);
        builder.setVisibility(NotificationCompat.PRIORITY_HIGH);
        // A number of 1 with the small badge icon lets launchers that show counts add one for this
        // notification.
        builder.setNumber(1);
        builder.setBadgeIconType(NotificationCompat.BADGE_ICON_SMALL);
    }

    /**
     * Fills a caller's builder for an invitation that opens NFCLandingPageActivity. The encrypted
     * text, sender and code travel as extras under the keys that activity reads.
     */
    public static void setNoSolveZaInvitationContent(Context context, String encryptText, String invitationFrom, String invitationCode, ContactShortcut toContactShortcut, NotificationCompat.Builder builder) {
        String displayName = toContactShortcut.getUsername();
        String messageBody = context.getString(R.string.notification_description_no_free_coffee_invitation, displayName);
        builder.setContentTitle(context.getString(R.string.notification_title_no_free_coffee_invitation));
        builder.setContentText(messageBody);

        // A time-based request code keeps each invitation's extras in its own PendingIntent, so a
        // second invitation does not overwrite the first one's code.
        int requestCode = (int) System.currentTimeMillis();
        Intent intent = new Intent(context, NFCLandingPageActivity.class);

        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("NFCJoinChannelAudioFragment.Encrypt.Text", encryptText);
        intent.putExtra("NFCJoinChannelAudioFragment.From", invitationFrom);
        intent.putExtra("NFCJoinChannelAudioFragment.Transaction", invitationCode);
        builder.setAutoCancel(true);
        builder.setOngoing(false);

        if (SwitchboardManager.getInstance().getCallingState() == 0) {
            PendingIntent pendingIntent = PendingIntent.getActivity(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            builder.setContentIntent(pendingIntent);
        } else {
            Intent emptyIntent = new Intent();
            PendingIntent pendingIntent = PendingIntent.getActivity(ApplicationContextHelper.getInstance().getContext(), 0, emptyIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            builder.setContentIntent(pendingIntent);
        }
        builder.setStyle(new NotificationCompat.BigTextStyle().bigText(messageBody));
    }

    /**
     * Same as setLogHistoryContent except it opens R2DropHistoryActivity, sets no intent flags,
     * and uses the notification id as the request code, so entries sharing an id share one tap
     * target.
     */
    public static void setDropHistoryContent(Context context, NotificationCompat.Builder builder, int notificationId, LogItem logItem, ContactShortcut contactShortcut) {
        Intent intent;
        intent = new Intent(context, R2DropHistoryActivity.class);
        intent.putExtra("R2DropHistoryActivity.TargetID", logItem.getTargetId());
        if (SwitchboardManager.getInstance().getCallingState() == 0) {
            PendingIntent pendingIntent = PendingIntent.getActivity(context, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            builder.setContentIntent(pendingIntent);
        } else {
            Intent emptyIntent = new Intent();
            PendingIntent pendingIntent = PendingIntent.getActivity(ApplicationContextHelper.getInstance().getContext(), 0, emptyIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            builder.setContentIntent(pendingIntent);
        }

        Uri uri = Settings.System.DEFAULT_NOTIFICATION_URI;
        builder.setSound(uri, AudioManager.STREAM_RING);
        builder.setContentTitle(context.getString(R.string.notification_title_from, contactShortcut.getUsername()));
        String bootMessage = logItem.getSubtype();
        if (bootMessage.equalsIgnoreCase("received_ack_sent")) {
            builder.setContentText(context.getString(R.string.history_log_have_read_message_ack));
        } else {
            builder.setContentText(context.getString(R.string.ruby_notification_received));
        }
        builder.setOngoing(false);
        builder.setAutoCancel(true);
        builder.setPriority(NotificationCompat.PRIORITY_MAX);
        builder.setVisibility(NotificationCompat.PRIORITY_HIGH);
        builder.setNumber(1);
        builder.setBadgeIconType(NotificationCompat.BADGE_ICON_SMALL);
    }

    /**
     * Service-style content with the initialising text; the tap starts VoipService like the other
     * service states.
     */
    public static void setInitContent(Context context, NotificationCompat.Builder builder, int notificationId) {
        NotificationHelper.setServiceLaunchIntent(context, builder, notificationId);
        builder.setContentText(context.getString(R.string.notification_init));
    }

    /**
     * Posts the promotion notice on its own channel. timeOut is taken as seconds and becomes the
     * shown time after multiplying by 1000L.
     */
    public static void showKycStatusNotification(int timeOut) {
        String logTitle = "showRR2KycStatus()";
        DebugLog.logDebug(logTag, logTitle);
        RubyCloudManager rubyCloudManager = RubyCloudManager.getInstance();
        if (!rubyCloudManager.isOOBECompleted()) {
            DebugLog.logWarn(logTag, "showRR2KycStatus: not OOBE completed");
            return;
        }
        Context context = ApplicationContextHelper.getInstance().getContext();

        String messageTitle = context.getString(R.string.notification_title_rr2_promoted);
        String messageBody = context.getString(R.string.notification_message_rr2_promoted);

        // Set Notification & Channel
        String channelID = "NOTIFY_CHANNEL_ID_RR2";
        String channelName = "NOTIFY_CHANNEL_NAME_RR2";

        // The long literal keeps the multiplication from overflowing an int: 3000000 seconds times
        // 1000 is 3000000000, larger than an int can hold, but fits in a long.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelID)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.img_launcher))
                .setSmallIcon(R.drawable.ic_ix_r2)
                .setContentTitle(messageTitle)
                .setContentText(messageBody)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(messageBody))
                .setVisibility(NotificationCompat.PRIORITY_HIGH)
                .setOngoing(false)
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setDefaults(16)
                .setWhen(timeOut * 1000L);

        int notificationId = (int) System.currentTimeMillis();
        Intent intent = new Intent(context, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (SwitchboardManager.getInstance().getCallingState() == 0) {
            PendingIntent pendingIntent = PendingIntent.getActivity(context, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            builder.setContentIntent(pendingIntent);
        } else {
            Intent emptyIntent = new Intent();
            PendingIntent pendingIntent = PendingIntent.getActivity(ApplicationContextHelper.getInstance().getContext(), 0, emptyIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            builder.setContentIntent(pendingIntent);
        }

        builder.setChannelId(channelID);
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager = setHighPriorityWithBadge(channelID, channelName, notificationManager);
        notificationManager.notify(notificationId, builder.build());
    }

    /**
     * Shows a bulletin from a contact, with the command text as body and ttl as the shown time in
     * seconds. A null contact returns quietly after the OOBE check.
     */
    public static void showRR2Bulletin(ContactShortcut contactShortcut, String senderName, String command, int ttl) {
        String logTitle = "showRR2Bulletin()";
        DebugLog.logDebug(logTag, logTitle);
        RubyCloudManager rubyCloudManager = RubyCloudManager.getInstance();
        if (!rubyCloudManager.isOOBECompleted()) {
            DebugLog.logWarn(logTag, "showRR2Bulletin: not OOBE completed");
            return;
        }

        if (null == contactShortcut) {
            return;
        }
        Context context = ApplicationContextHelper.getInstance().getContext();

        String messageTitle = contactShortcut.getUsername();
        // The command string is shown as given, without a string resource or formatting.
        String messageBody = command;

        // Set Notification & Channel
        String channelID = "NOTIFY_CHANNEL_ID_RR2";
        String channelName = "NOTIFY_CHANNEL_NAME_RR2";

        // ttl is converted from seconds to milliseconds with a long multiply, for example 90
        // becomes 90000.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelID)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.img_launcher))
                .setSmallIcon(R.drawable.ic_ix_r2)
                .setContentTitle(messageTitle)
                .setContentText(messageBody)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(messageBody))
                .setVisibility(NotificationCompat.PRIORITY_HIGH)
                .setOngoing(false)
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setDefaults(16)
                .setWhen(ttl * 1000L);

        int notificationId = (int) System.currentTimeMillis();
        Intent intent;
        // Another contact opens RR2ContactActivity with the contact as JSON and action code 8. The
        // user's own contact opens RR2HistoryActivity for its uid.
        if (!contactShortcut.isSelfContact()) {
            intent = new Intent(context, RR2ContactActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("bearer_token", "");
            intent.putExtra("extra_contact_shortcut", new Gson().toJson(contactShortcut));
            intent.putExtra("extra_contact_action", 8);
        } else {
            intent = new Intent(context, RR2HistoryActivity.class);
            intent.putExtra("R2DropHistoryActivity.Mode", 1);
            intent.putExtra("RR2HistoryActivity.TargetID", contactShortcut.getUid());
            intent.putExtra("RR2HistoryActivity.R2DropContact", new Gson().toJson(contactShortcut));
        }
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (SwitchboardManager.getInstance().getCallingState() == 0) {
            PendingIntent pendingIntent = PendingIntent.getActivity(context, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            builder.setContentIntent(pendingIntent);
        } else {
            Intent emptyIntent = new Intent();
            PendingIntent pendingIntent = PendingIntent.getActivity(ApplicationContextHelper.getInstance().getContext(), 0, emptyIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            builder.setContentIntent(pendingIntent);
        }

        builder.setChannelId(channelID);
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager = setHighPriorityWithBadge(channelID, channelName, notificationManager);
        notificationManager.notify(notificationId, builder.build());
    }

    /**
     * Tells the user an incoming call arrived while the key was not logged in. The tap starts
     * IncomingCallService, and a null contact is logged and ignored.
     */
    public void showContactIncomingNotifWithAutoLoginFail(ContactShortcut contactShortcut) {
        if (contactShortcut == null) {
            DebugLog.logError(logTag, "showContactIncomingNotifWithAutoLoginFail: contact should not be null");
            return;
        }
        String displayName = TextUtils.isEmpty(contactShortcut.getAliasName()) ? contactShortcut.getUsername() : contactShortcut.getAliasName();
        Intent intent = new Intent(context, IncomingCallService.class);
        // This request code and intent match those in showContactIncomingNotifWithNoPerms, so both
        // notices share one PendingIntent.
        PendingIntent pendingIntent = PendingIntent.getService(context, 1099, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // The body is built from two resources: the caller's name and the end reason text fill the
        // incoming-call format.
        String incomingCallMessageBody = context.getString(R.string.voip_call_event_notification_body_incomming, displayName,
                context.getString(R.string.voip_end_reason_r2_key_is_not_login));

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "NOTIFY_CHANNEL_ID_R2_CALL_V309").setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.img_launcher))
                .setSmallIcon(R.drawable.ic_ix_r2)
                .setContentTitle(context.getString(R.string.voip_call_event_call_incoming))
                .setStyle(new NotificationCompat.BigTextStyle().bigText(incomingCallMessageBody))
                .setContentText(incomingCallMessageBody)
                .setVisibility(NotificationCompat.PRIORITY_HIGH)
                .setOngoing(false)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
                .setSound(Settings.System.DEFAULT_NOTIFICATION_URI, AudioManager.STREAM_RING)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setNumber(1)
                .setBadgeIconType(NotificationCompat.BADGE_ICON_SMALL)
                .setWhen(System.currentTimeMillis());

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager = setHighPriorityR2CallChannel(notificationManager);
        notificationManager.notify(NotificationHelper.callNotificationId, builder.build());
    }

    /**
     * Same shape as the auto-login notice but with the no-permission text and no contact name. It
     * replaces any call notification through the shared call id.
     */
    public void showContactIncomingNotifWithNoPerms() {
        String logTitle = "showContactIncomingNotifWithNoPermsOnR2Call()";
        DebugLog.logDebug(logTag, logTitle);
        Intent intent = new Intent(context, IncomingCallService.class);

        PendingIntent pendingIntent = PendingIntent.getService(context, 1099, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        String incomingCallMessageTitle = context.getString(R.string.voip_call_event_call_incoming);
        String incomingCallMessageBody = context.getString(R.string.dialog_message_voip_no_permission);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "NOTIFY_CHANNEL_ID_R2_CALL_V309").setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.img_launcher))
                .setSmallIcon(R.drawable.ic_ix_r2)
                .setContentTitle(incomingCallMessageTitle)
                .setContentText(incomingCallMessageBody)
                .setVisibility(NotificationCompat.PRIORITY_HIGH)
                .setOngoing(false)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
                .setSound(Settings.System.DEFAULT_NOTIFICATION_URI, AudioManager.STREAM_RING)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setNumber(1)
                .setBadgeIconType(NotificationCompat.BADGE_ICON_SMALL)
                .setWhen(System.currentTimeMillis());

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager = setHighPriorityR2CallChannel(notificationManager);
        notificationManager.notify(NotificationHelper.callNotificationId, builder.build());
    }

    /**
     * Warns about root detection on its own no-badge channel and records the time afterwards. The
     * id comes from a fixed key, so a repeat replaces the earlier warning.
     */
    public void showJailBreakNotification() {
        DebugLog.logDebug(logTag, "showJailBreakNotification()");
        int notificationId = NotificationIdHelper.getNotificationId("jailbreak");
        Context context = ApplicationContextHelper.getInstance().getContext();
        NotificationCompat.Builder builder = NotificationHelper.buildServiceNotification(context, false, false);
        NotificationHelper.setServiceLaunchIntent(context, builder, notificationId);
        builder.setAutoCancel(true);
        builder.setContentTitle(context.getString(R.string.notification_title_root_detection));
        builder.setContentText(context.getString(R.string.notification_message_root_detection));
        builder.setPriority(NotificationCompat.PRIORITY_HIGH);
        builder.setChannelId("NOTIFY_CHANNEL_ID_ROOT_DETECTED_V309");
        // The channel helper returns the manager it was given, so the channel check and notify run
        // in one expression.
        setHighPriorityWithNoBadge("NOTIFY_CHANNEL_ID_ROOT_DETECTED_V309", "NOTIFY_CHANNEL_NAME_ROOT_DETECTED_V309",
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(notificationId, builder.build());
        // The timestamp is saved only after notify has returned.
        SharedPrefManager.getInstance().saveJailBreakTimeStamp(System.currentTimeMillis());
    }

    /**
     * Shows a caller-supplied message whose full-screen intent opens this app's system settings
     * page, where permissions can be granted.
     */
    public void showNotifWithPerms(String title, String message) {
        String logTitle = "showNotifWithPerms()";
        DebugLog.logDebug(logTag, logTitle);
        RubyCloudManager rubyCloudManager = RubyCloudManager.getInstance();
        if (!rubyCloudManager.isOOBECompleted()) {
            DebugLog.logWarn(logTag, "showNotifWithPerms: not OOBE completed");
            return;
        }

        Intent permissionIntent = new Intent();
        permissionIntent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        permissionIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The "package:" scheme with the app's own package name is what makes the settings action
        // open this app's details page.
        permissionIntent.setData(Uri.parse("package:" + context.getPackageName()));
        // NEW_TASK is needed to start the settings activity from a notification; NO_HISTORY and
        // EXCLUDE_FROM_RECENTS keep that page off the back stack and out of recents.
        permissionIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        permissionIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        permissionIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        PendingIntent permissionPendingIntent = PendingIntent.getActivity(context, 0, permissionIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "NOTIFY_CHANNEL_ID_R2_CALL_V309").setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.img_launcher))
                .setSmallIcon(R.drawable.ic_ix_r2)
                .setContentTitle(title)
                .setContentText(message)
                .setVisibility(NotificationCompat.PRIORITY_HIGH)
                .setOngoing(false)
                .setAutoCancel(true)
                .setFullScreenIntent(permissionPendingIntent, true)
                .setSound(Settings.System.DEFAULT_NOTIFICATION_URI, AudioManager.STREAM_RING)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setDefaults(16)
                .setNumber(1)
                .setBadgeIconType(NotificationCompat.BADGE_ICON_SMALL)
                .setWhen(System.currentTimeMillis());

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager = setHighPriorityR2CallChannel(notificationManager);
        // Uses permissionNotificationId rather than the shared call id, so this notice does not
        // replace a call notification even though it is posted on the call channel.
        notificationManager.notify(NotificationHelper.permissionNotificationId, builder.build());
    }

}
