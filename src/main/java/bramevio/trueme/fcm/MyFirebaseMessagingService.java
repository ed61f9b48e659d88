/*
 * Forwards incoming Firebase Cloud Messaging data messages to VoipService and records refreshed
 * tokens. onMessageReceived picks an intent action from the payload's "msgcode": "wakeup" becomes
 * voip_fcm_wakeup, "offer" becomes voip_fcm_offer, and anything else becomes voip_fcm_push. It
 * then copies the msg* fields into extras. onNewToken saves the token to the "voip" preferences
 * and, once setup is complete, starts VoipService with voip_fcm_token_update.
 */
package bramevio.trueme.fcm;

import android.content.Intent;
import android.content.SharedPreferences;

import bramevio.trueme.model.RubyCloudManager;
import bramevio.trueme.service.VoipService;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import util.AppLogger;

import java.util.Map;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    private final static String TAG =
            AppLogger.getTagPrefix() + "MyFirebaseMessagingService";
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        final String methodType = "onMessageReceived: ";

        // A null message is logged and dropped, so nothing is started.
        if (remoteMessage == null) {
            AppLogger.logError(TAG, methodType + "remoteMessage should not be null");
            return;
        }
        // The notification part is only logged. Only the data payload can start the service.
        if (remoteMessage.getNotification() != null) {
            AppLogger.logDebugIfEnabled(TAG, methodType + "remoteMessage, notification body = "
                    + remoteMessage.getNotification().getBody());
        }
        Map<String, String> json = remoteMessage.getData();
        // A message with an empty data map starts nothing, even if it has a notification.
        if (json.size() > 0) {
            AppLogger.logDebugIfEnabled(TAG, methodType + "remoteMessage data payload = " + json);
            String msgcode = json.get("msgcode");
            AppLogger.logDebugIfEnabled(TAG, methodType + "remoteMessage msgcode = " + msgcode);
            Intent intent;
            // The string literals come first in the equals calls, so a payload with no "msgcode"
            // key (null) falls through to voip_fcm_push instead of throwing.
            if ("wakeup".equals(msgcode)) {
                AppLogger.logWarnIfEnabled(TAG, methodType + "FCM_MSG_CODE_WAKEUP: no need handle \"wakeup\" after R2 iOS is built by XCode11 with iOS13 SDK, it should handle \"offer\"");
                intent = new Intent("voip_fcm_wakeup");
            } else if ("offer".equals(msgcode)) {
                intent = new Intent("voip_fcm_offer");
            } else {
                intent = new Intent("voip_fcm_push");
            }
            // Map.get returns null for a missing key, so any of these extras can be null in the
            // intent VoipService receives.
            intent.putExtra("from", json.get("msgfrom"));
            intent.putExtra("to", json.get("msgto"));
            intent.putExtra("id", json.get("msgid"));
            // "code" holds the raw msgcode, so the service can still tell codes apart inside the
            // generic voip_fcm_push action.
            intent.putExtra("code", msgcode);
            intent.putExtra("data", json.get("msgdata"));
            intent.putExtra("type", json.get("msgtype"));
            intent.setClass(this, VoipService.class);
            startService(intent);
        }
    }

    @Override
    public void onNewToken(String refreshedToken) {
        // The superclass is called first; after that this method does the same save-then-notify
        // steps as the legacy token-refresh service.
        super.onNewToken(refreshedToken);
        String methodType = "";
        AppLogger.logDebugIfEnabled(TAG, methodType + "Refreshed FCM Token: " + refreshedToken);
        SharedPreferences.Editor editor = getSharedPreferences("voip",
                MODE_PRIVATE).edit();
        editor.putString("fcmtoken", refreshedToken);
        editor.apply();

        // The token is saved either way, but VoipService is only told about it after out-of-box
        // setup has completed.
        boolean isOOBECompleted = RubyCloudManager.getInstance(this).isOOBECompleted();
        if (isOOBECompleted) {
            Intent intent = new Intent("voip_fcm_token_update");
            intent.setClass(this, VoipService.class);
            startService(intent);
        } else {
            AppLogger.logWarn(TAG, methodType + "fcm, you are probably doing your first time using");
        }
    }
}
