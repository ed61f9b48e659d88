/*
 * Stores each refreshed Firebase Cloud Messaging token in the private "voip" preferences under
 * "fcmtoken". Once the out-of-box setup is done, it also starts VoipService with the
 * "voip_fcm_token_update" action.
 */
package bramevio.trueme.fcm;

import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import bramevio.trueme.model.RubyCloudManager;
import bramevio.trueme.service.VoipService;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import util.AppLogger;

public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService {

    @Override
    public void onTokenRefresh() {
        final String methodType = "#_MyFirebaseIIDService";
        // Get updated InstanceID token.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        AppLogger.logDebugIfEnabled(methodType, "Refreshed FCM Token: " + refreshedToken);
        // Insert your token on sharedPreferences

        SharedPreferences.Editor editor = getSharedPreferences("voip",
                MODE_PRIVATE).edit();
        // apply() writes in the background. The intent started below carries no token, so the
        // preference is the only place this code puts it.
        editor.putString("fcmtoken", refreshedToken);
        editor.apply();
        boolean isOOBECompleted = RubyCloudManager.getInstance(this).isOOBECompleted();
        // Before setup is finished, the token is only saved and no service is started.
        if (isOOBECompleted) {
            Intent intent = new Intent("voip_fcm_token_update");
            intent.setClass(this, VoipService.class);
            startService(intent);
        } else {
            Log.w(methodType, "fcm, you are probably doing your first time using");
        }

    }
}
