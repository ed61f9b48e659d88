/*
 * Turns a broadcast that carries a JSON-serialized ContactShortcut into an incoming-call screen.
 * createIntent builds such a broadcast. onReceive parses the contact, falls back to
 * SwitchboardManager's calling contact when parsing yields null, and prefers the matching entry
 * from SwitchboardManager's map. gotoContactIncomingActivity then starts ContactIncomingActivity
 * directly, except on Android 10 and newer without overlay permission while the calling state is
 * not 3; in that case it posts an ongoing full-screen call notification that opens the activity.
 */
package bramevio.trueme.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import app.notification.NotificationHelper;
import app.util.DebugLog;
import util.FileUtils;
import app.util.GsonDeserializer;

import bramevio.trueme.model.SwitchboardManager;
import bramevio.trueme.model.models.ContactShortcut;
import bramevio.trueme.ui.call.ContactIncomingActivity;

import com.fiziico.r2.R;
import com.google.gson.Gson;

public class NotificationReceiver extends BroadcastReceiver {

    /**
     * Extra key for the lock-screen flag; onReceive reads it with a default of true.
     */
    private static String lockScreenKey = "lockScreenKey";

    /**
     * The Gson JSON goes under extra_contact_shortcut, the key onReceive reads and later forwards
     * to ContactIncomingActivity. A Boolean argument resolves to the Serializable overload of
     * putExtra, so a null isLockScreen is stored as a null extra and reads back as the default
     * true.
     */
    public static Intent createIntent(Context context, Boolean isLockScreen, ContactShortcut contactShortcut) {
        Intent intent = new Intent(context, NotificationReceiver.class);
        intent.putExtra("extra_contact_shortcut",
                new Gson().toJson(contactShortcut));
        intent.putExtra(lockScreenKey, isLockScreen);
        return intent;
    }

    /**
     * Resolved contact handed to gotoContactIncomingActivity. It is only assigned when a contact
     * could be parsed or taken from SwitchboardManager.
     */
    private ContactShortcut mContactShortcut;

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i("#_NotificationReceiver", "onReceive()");

        if (intent != null) {
            String contactJson = intent.getStringExtra("extra_contact_shortcut");
            // A missing extra skips contact lookup entirely. A present but unparsable one still
            // gets a second chance through SwitchboardManager's calling contact before the map
            // lookup.
            if (contactJson != null) {
                DebugLog.logDebugFormatIfEnabled("#_NotificationReceiver", "onReceive(): contactJson = %s", contactJson);
                // 解析 ContactShortcut 當參數
                ContactShortcut contact = GsonDeserializer.fromJson2(contactJson, ContactShortcut.class);

                // 有必要才從 SwitchboardManager 取得撥號人的聯絡人資料，並且判斷 contact 的狀態
                if (contact == null) {
                    DebugLog.logError("#_NotificationReceiver", "Get calling contact from SwitchboardManager");
                    contact = SwitchboardManager.getInstance(context).getCallingContact();
                }
                if (contact != null) {
                    // 從 Map 裡找 ContactShortcut 物件
                    mContactShortcut = SwitchboardManager.getInstance(context).getContactFromMap(contact);
                    // The map entry takes precedence over the deserialized extra; the extra is
                    // used as is only when getContactFromMap finds no match.
                    if (mContactShortcut != null) {
                        DebugLog.logInfoFormatIfEnabled("#_NotificationReceiver",
                                "onReceive(): mContactShortcut is in map: uid = %s, name = %s, sip account = %s",
                                mContactShortcut.getUid(), mContactShortcut.getUsername(), mContactShortcut.getSipAccount());
                    } else {
                        DebugLog.logInfo("#_NotificationReceiver", "onReceive(): mContactShortcut is not in map. use extra contact");
                        mContactShortcut = contact;
                    }
                } else {
                    DebugLog.logError("#_NotificationReceiver", "onReceive(): contact is null");
                }
            } else {
                DebugLog.logError("#_NotificationReceiver", "onReceive(): contactJson is null");
            }
        } else {
            DebugLog.logError("#_NotificationReceiver", "onReceive is null");
        }

        // A null intent, a missing extra or no resolvable contact leaves nothing to show, so only
        // a warning is logged.
        if (mContactShortcut != null) {
            // 從 Intent 裡取出 lockScreenKey
            boolean bIsLockScreen = intent.getBooleanExtra(lockScreenKey, true);

            if (bIsLockScreen) {
                // Move to ContactIncomingActivity
                gotoContactIncomingActivity(context, mContactShortcut);
            } else {
                gotoContactIncomingActivity(context, mContactShortcut);
            }
        } else {
            DebugLog.logWarn("#_NotificationReceiver", "mContactShortcut is null");
        }
    }

    /**
     * A direct activity start is the default. Only Android 10 or newer combined with a calling
     * state other than 3 goes through the overlay check, which then decides between the activity
     * and a notification.
     */
    private void gotoContactIncomingActivity(Context context, ContactShortcut contactShortcut) {
        DebugLog.logDebug("#_NotificationReceiver", "gotoContactIncomingActivity()");
        int callingState = SwitchboardManager.getInstance().getCallingState();

        if (FileUtils.isAndroid10OrNewer() && callingState != 3) {
            DebugLog.logDebug("#_NotificationReceiver", "gotoContactIncomingActivity: isAndroid10OrNewer");
            // Holding the overlay permission exempts the app from the background activity start
            // limits introduced in Android 10, so the screen can be opened straight from the
            // receiver.
            if (Settings.canDrawOverlays(context)) {
                DebugLog.logDebug("#_NotificationReceiver", "gotoContactIncomingActivity: Show Activity");
                Intent intentViewContactIncomingActivity = new Intent(context, ContactIncomingActivity.class);
                intentViewContactIncomingActivity.putExtra("extra_contact_shortcut",
                        new Gson().toJson(contactShortcut));
                intentViewContactIncomingActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intentViewContactIncomingActivity);
            } else {
                // Without overlay permission the call is surfaced through a notification with a
                // full-screen intent, which the system shows as an alert or launches itself.
                DebugLog.logDebug("#_NotificationReceiver", "gotoContactIncomingActivity: Show Notification");
                // The previous incoming-call notification is cleared before the new one is posted
                // under the shared callNotificationId.
                SwitchboardManager.getInstance().clearIncomingCallNotification();
                SwitchboardManager switchboardManager = SwitchboardManager.getInstance(context);
                // The title name comes from the map entry found by email. The alias is used when
                // non-empty, otherwise the username: alias "" with username "lee" gives "lee".
                ContactShortcut contactShortcutFromMap = switchboardManager.getContactByMailFromMap(contactShortcut.getEmail());

                String callerName;
                if (TextUtils.isEmpty(contactShortcutFromMap.getAliasName())) {
                    callerName = contactShortcutFromMap.getUsername();
                } else {
                    callerName = contactShortcutFromMap.getAliasName();
                }

                Intent intentViewContactIncomingActivity = new Intent(context, ContactIncomingActivity.class);
                intentViewContactIncomingActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intentViewContactIncomingActivity.putExtra("extra_contact_shortcut",
                        new Gson().toJson(contactShortcut));
                // With request code 0 and FLAG_UPDATE_CURRENT, a later call replaces the extras of
                // the existing PendingIntent instead of creating another. FLAG_IMMUTABLE satisfies
                // the mutability flag that Android 12 and newer require.
                PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intentViewContactIncomingActivity,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

                String contentTitle = context.getString(R.string.voip_notification_message_incoming_call_from, callerName);
                String contentText = context.getString(R.string.contact_picker_call_contact);

                // Ongoing, public on the lock screen, maximum priority, the CALL category and a
                // high-priority full-screen intent together make this behave as an incoming-call
                // alert that cannot be swiped away.
                NotificationCompat.Builder notificationBuilder = new
                        NotificationCompat.Builder(context, "NOTIFY_CHANNEL_ID_R2_CALL_V309")
                        .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.img_launcher))
                        .setSmallIcon(R.drawable.ic_ix_r2)
                        .setContentTitle(contentTitle)
                        .setContentText(contentText)
                        .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                        .setOngoing(true)
                        .setPriority(NotificationCompat.PRIORITY_MAX)
                        .setFullScreenIntent(pendingIntent, true)
                        .setCategory(NotificationCompat.CATEGORY_CALL)
                        .setWhen(System.currentTimeMillis());
                NotificationManager notificationManager =
                        (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                // The notification is posted through whatever setHighPriorityR2CallChannel returns
                // for this manager.
                NotificationHelper.setHighPriorityR2CallChannel(notificationManager)
                        .notify(NotificationHelper.callNotificationId, notificationBuilder.build());
            }
        } else {
            // Below Android 10, or when the calling state is 3, the activity starts directly.
            // NEW_TASK is needed because a receiver context is not an activity.
            DebugLog.logDebug("#_NotificationReceiver", "gotoContactIncomingActivity: Show Activity");
            Intent intentViewContactIncomingActivity = new Intent(context, ContactIncomingActivity.class);
            intentViewContactIncomingActivity.putExtra("extra_contact_shortcut",
                    new Gson().toJson(contactShortcut));
            intentViewContactIncomingActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intentViewContactIncomingActivity);
        }
    }
}
