/*
 * Acts as a one-shot launcher. Each start command stores a permission request code, picked by
 * whether the overlay permission check passes, then opens MainActivity in a new task and stops
 * itself for that start id.
 */
package bramevio.trueme.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import app.keyserver.PermissionHelper;
import app.util.DebugLog;

import bramevio.trueme.model.ApplicationContextHelper;
import bramevio.trueme.model.SharedPrefManager;
import bramevio.trueme.ui.main.MainActivity;

public class IncomingCallService extends Service {
    private static final String logTag = IncomingCallService.class.getSimpleName();

    @Override
    public IBinder onBind(Intent intent) {
        DebugLog.logDebug(logTag, "onBind()");
        // TODO: Return the communication channel to the service.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        DebugLog.logDebug(logTag, "onCreate()");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent serviceIntent, int flags, int startId) {
        DebugLog.logDebug(logTag, "onStartCommand()");
        Context appContext = ApplicationContextHelper.getInstance().getContext();

        final int requestCode;
        // A failed overlay check gives 1099 and a passing one gives 1112; the code goes only into
        // shared preferences, not into the launch intent.
        if (!PermissionHelper.getInstance().checkOverlayPermission()) {
            requestCode = 1099;
        } else {
            requestCode = 1112;
        }
        DebugLog.logDebug(logTag, "onStartCommand: requestCode = " + requestCode);

        Intent startActivityIntent = new Intent(appContext, MainActivity.class);
        // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from the application
        // context rather than from an activity.
        startActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The code is saved before startActivity, so it is already stored when the activity
        // launches.
        SharedPrefManager.getInstance().setPermissionsRequestCode(requestCode);
        appContext.startActivity(startActivityIntent);
        // Stopping with this startId leaves the service running if a newer start command has
        // arrived since.
        stopSelf(startId);

        return super.onStartCommand(serviceIntent, flags, startId);
    }
}
