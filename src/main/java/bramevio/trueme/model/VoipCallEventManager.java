/*
 * Shows a high-priority notification for each incoming VoIP call event that names a peer, and
 * clears it again when its dismiss action is pressed. onReceiveVoipCallEvent checks the event and
 * derives a notification id and target uid from whichever party is not the signed-up user. It then
 * builds a notification whose tap opens HistoryActivity for that uid and whose dismiss button
 * broadcasts back to this manager's own receiver. init must register that receiver before dismiss
 * presses can be handled, and deinit unregisters it. getNotificationId must run before the
 * notification is built, because it sets the shared mTargetUid field that the builder reads.
 */
package bramevio.trueme.model;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import bramevio.trueme.model.models.ContactShortcut;
import bramevio.trueme.model.models.VoipCallEvent;
import bramevio.trueme.ui.contact.HistoryActivity;

import app.notification.NotificationHelper;
import util.AppLogger;
import app.util.GsonDeserializer;
import app.util.NotificationIdHelper;

import com.fiziico.r2.R;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

public class VoipCallEventManager {
    private static final String TAG = AppLogger.getTagPrefix() + "VoipCallEventManager";

    /**
     * Used both by the dismiss Intent built in showReceiveVoipCallEventNotification and by the
     * IntentFilter in init; the two must match or dismiss presses never reach mBroadcastReceiver.
     */
    private static final String ACTION_VOIP_CALL_EVENT_DISMISS = "action_voip_call_dismiss";
    private static final String EXTRA_NOTIFICATION_ID = "notificationId";
    /**
     * Carries the whole VoipCallEvent as Gson JSON so the receiver can rebuild it and find its map
     * key.
     */
    private static final String EXTRA_VOIP_CALL_EVENT_JSON_STRING = "voip_call_event_json_string";

    /**
     * Created lazily by getInstance; later calls return the same object and ignore their Context
     * argument.
     */
    private static VoipCallEventManager sInstance;

    private Context mContext;
    private NotificationManager mNotificationManager;

    private int mNotificationId = 2501;
    private boolean mbRegisterReceiver = false;
    /**
     * Keyed by each event's notification request identifier; init and deinit clear it and the
     * dismiss receiver removes single entries.
     */
    private Map<String, VoipCallEvent> mVoipCallEventMap = new HashMap<String, VoipCallEvent>();
    /**
     * Uid of the other call party. getNotificationId writes it and the content intent reads it, so
     * both must run for the same event and in that order.
     */
    private String mTargetUid;

    /**
     * Handles only the dismiss action. It drops the event from the map when the JSON extra can be
     * parsed, then cancels the notification whether or not parsing worked.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && intent.getAction() != null) {
                String action = intent.getAction();
                AppLogger.logDebugFormatIfEnabled(TAG, "onReceive: action = %s", action);

                if (ACTION_VOIP_CALL_EVENT_DISMISS.equals(action)) {
                    AppLogger.logDebug(TAG, "Receive Voip Call Event Dismiss!");
                    // -1 when the extra is absent, which hideReceiveVoipCallEventNotification
                    // treats as nothing to cancel.
                    int notificationId = intent.getIntExtra(EXTRA_NOTIFICATION_ID, -1);
                    AppLogger.logDebugFormat(TAG, "notificationId = %d", notificationId);
                    String voipCallEventJsonString = intent.getStringExtra(EXTRA_VOIP_CALL_EVENT_JSON_STRING);
                    if (voipCallEventJsonString != null) {
                        VoipCallEvent voipCallEvent = GsonDeserializer.fromJson2(voipCallEventJsonString, VoipCallEvent.class);
                        if (voipCallEvent != null) {
                            String notificationRequestIdentifier = voipCallEvent.getNotificationRequestIdentifier();
                            mVoipCallEventMap.remove(notificationRequestIdentifier);
                            AppLogger.logDebug(TAG, "Voip Call Event Dismiss: voipCallEvent is removed from map");
                        } else {
                            AppLogger.logError(TAG, "Voip Call Event Dismiss: voipCallEvent is null");
                        }
                    } else {
                        AppLogger.logError(TAG, "Voip Call Event Dismiss: voipCallEventJsonString is null");
                    }

                    hideReceiveVoipCallEventNotification(notificationId);
                }
            }
        }
    };

    private VoipCallEventManager(Context context) {
        if (context == null) {
            AppLogger.logError(TAG, "VoipCallEventManager(): context should not be null");
            throw new RuntimeException("context should not be null");
        }
        // The application context is kept because this object lives in a static field and must not
        // hold on to a caller's activity.
        mContext = context.getApplicationContext();
        mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);

        // The manager returned by the helper replaces the system one for every later notify and
        // cancel call.
        mNotificationManager = NotificationHelper.setHighPriorityR2Channel(mNotificationManager);

    }

    /**
     * If the first call passes a null context, the constructor throws a RuntimeException.
     */
    public static VoipCallEventManager getInstance(Context context) {
        if (sInstance == null) {
            synchronized (VoipCallEventManager.class) {
                sInstance = new VoipCallEventManager(context);
            }
        }
        return sInstance;
    }

    /**
     * Picks the party who is not the signed-up user. If the stored sign-up email equals the
     * caller's email, the call is outgoing and the callee's email and uid are used; otherwise the
     * caller's are used. For example, sign-up contact a@x receiving a call from b@x gets the id
     * derived from b@x and mTargetUid set to b's uid. Returns -1 when there is no sign-up contact,
     * no caller contact, or an outgoing call with no callee contact.
     */
    private int getNotificationId(VoipCallEvent voipCallEvent) {
        SharedPrefManager spManager = SharedPrefManager.getInstance(mContext);
        ContactShortcut signUpContact = spManager.loadSignUpContact();

        if (signUpContact != null && voipCallEvent.contactCallFrom != null) {
            if (signUpContact.getEmail().equals(voipCallEvent.contactCallFrom.getEmail())) {
                if (voipCallEvent.contactCallTo != null) {
                    mTargetUid = voipCallEvent.contactCallTo.getUid();
                    return NotificationIdHelper.getNotificationId(voipCallEvent.contactCallTo.getEmail());
                }
            } else {
                if (voipCallEvent.contactCallFrom != null) {
                    mTargetUid = voipCallEvent.contactCallFrom.getUid();
                    return NotificationIdHelper.getNotificationId(voipCallEvent.contactCallFrom.getEmail());
                }
            }
        }
        return -1;
    }

    private void hideReceiveVoipCallEventNotification(int notificationId) {
        // -1 is the sentinel returned by getNotificationId and also the default for a missing
        // dismiss extra.
        if (notificationId == -1) {
            return;
        }

        AppLogger.logDebugFormat(TAG, "hideReceiveVoipCallEventNotification(): notificationId = %d", notificationId);
        mNotificationManager.cancel(notificationId);
    }

    private void showReceiveVoipCallEventNotification(int notificationId, VoipCallEvent voipCallEvent) {
        AppLogger.logDebugFormatIfEnabled(TAG, "showReceiveVoipCallEventNotification(): notificationId = %d, callFrom = %s, callTo = %s, voipEvent = %s",
                notificationId, voipCallEvent.callFrom, voipCallEvent.callTo, voipCallEvent.voipEvent);
        // Title and body text come from the event itself, so their wording depends on the event's
        // fields.
        String notificationTitle = voipCallEvent.getNotificationContentTitle(mContext);
        String notificationBody = voipCallEvent.getNotificationContentBody(mContext);

        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(mContext)
                        .setSmallIcon(R.drawable.ic_perm_identity_black_48dp)
                        .setLargeIcon(BitmapFactory.decodeResource(mContext.getResources(), R.drawable.img_launcher))
                        .setContentTitle(notificationTitle)
                        .setPriority(NotificationCompat.PRIORITY_MAX)
                        .setAutoCancel(true)
                        .setChannelId("NOTIFY_CHANNEL_ID_R2_V309");

        // Tapping the notification opens the history for mTargetUid, the peer chosen in
        // getNotificationId.
        Intent contentIntent = new Intent(mContext, HistoryActivity.class);
        contentIntent.putExtra("HistoryActivity.TargetID", mTargetUid);

        // The request code is the per-peer notification id. Each peer therefore gets its own
        // PendingIntent, and FLAG_UPDATE_CURRENT refreshes the extras of an earlier one for the
        // same peer instead of creating a second.
        PendingIntent pi_contentIntent = PendingIntent.getActivity(mContext, notificationId, contentIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Dismiss button
        Intent dismissIntent = new Intent();
        dismissIntent.setAction(ACTION_VOIP_CALL_EVENT_DISMISS);
        // Limiting the broadcast to this package lets the receiver, registered as not exported on
        // newer Android versions, still get it.
        dismissIntent.setPackage(mContext.getPackageName());
        dismissIntent.putExtra(EXTRA_NOTIFICATION_ID, notificationId);

        Gson gson = new Gson();
        // The event is serialized in full so the receiver can read its notification request
        // identifier without any other lookup.
        String callEventJsonString = gson.toJson(voipCallEvent);
        dismissIntent.putExtra(EXTRA_VOIP_CALL_EVENT_JSON_STRING, callEventJsonString);
        PendingIntent pi_dismissIntent = PendingIntent.getBroadcast(mContext, notificationId, dismissIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE | 2);

        NotificationCompat.Action action = new NotificationCompat.Action.Builder(R.drawable.ic_highlight_off_black_24dp,
                mContext.getString(R.string.notification_action_dismiss), pi_dismissIntent)
                .build();
        builder.addAction(action);

        // DEFAULT_ALL adds the default sound, vibration and lights.
        builder.setDefaults(NotificationCompat.DEFAULT_ALL);
        builder.setContentIntent(pi_contentIntent);
        builder.setContentText(notificationBody);
        // BigTextStyle shows the full body when the notification is expanded, while the content
        // text is the collapsed one-line form.
        builder.setStyle(new NotificationCompat.BigTextStyle().bigText(notificationBody));

        Notification notification = builder.build();
        // Posting with the same id replaces an earlier notification for that peer, so each peer
        // shows at most one call notification at a time.
        mNotificationManager.notify(notificationId, notification);
    }

    public void deinit() {
        AppLogger.logDebug(TAG, "deinit()");
        // Unregisters only when init registered the receiver. The flag is cleared first, so a
        // failing unregister still leaves the manager ready for a fresh init.
        if (mbRegisterReceiver) {
            mbRegisterReceiver = false;

            try {
                // unregisterReceiver throws if the receiver is not registered, so the failure is
                // only logged.
                mContext.unregisterReceiver(mBroadcastReceiver);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        mVoipCallEventMap.clear();
    }

    public void init() {
        AppLogger.logDebug(TAG, "init()");
        // init starts with an empty map even when the receiver is already registered.
        mVoipCallEventMap.clear();

        // The flag prevents registering the same receiver twice when init is called more than
        // once.
        if (!mbRegisterReceiver) {
            mbRegisterReceiver = true;

            IntentFilter filter = new IntentFilter();
            filter.addAction(ACTION_VOIP_CALL_EVENT_DISMISS);

            // RECEIVER_NOT_EXPORTED, available from Android 13, limits delivery to broadcasts from
            // this app; older versions register without a flag.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
                mContext.registerReceiver(mBroadcastReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                mContext.registerReceiver(mBroadcastReceiver, filter);
            }
        }
    }

    /**
     * Returns true only when a notification was posted. Null events, events missing callFrom,
     * callTo or voipEvent, events with no resolvable peer, and end reason 13 all return false
     * without posting.
     */
    public boolean onReceiveVoipCallEvent(VoipCallEvent voipCallEvent) {
        if (voipCallEvent == null) {
            AppLogger.logError(TAG, "onReceiveVoipCallEvent: voipCallEvent should not be null");
            return false;
        }

        if (TextUtils.isEmpty(voipCallEvent.callFrom) ||
                TextUtils.isEmpty(voipCallEvent.callTo) ||
                TextUtils.isEmpty(voipCallEvent.voipEvent)
        ) {
            AppLogger.logError(TAG, "onReceiveVoipCallEvent: callFrom, callTo and voipEvent should not be empty");
            return false;
        }

        // Also sets mTargetUid as a side effect, which the notification built below relies on.
        int notificationId = getNotificationId(voipCallEvent);

        // Stored before the -1 check, so the caller's event object carries the id, or -1, even
        // when false is returned.
        voipCallEvent.notificationId = notificationId;

        if (notificationId == -1) {
            return false;
        }

        // End reason 13 is not shown as a notification
        if (voipCallEvent.voipEndReason == 13) {
            return false;
        }

        showReceiveVoipCallEventNotification(notificationId, voipCallEvent);
        return true;
    }


}
