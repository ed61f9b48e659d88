/*
 * Relays every broadcast it receives, unchanged, to in-process listeners by passing the same
 * intent to LocalBroadcastHelper after logging the arrival.
 */
package bramevio.trueme.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import broadcast.LocalBroadcastHelper;

public class AlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i("#_AlarmReceiver", "onReceive");
        LocalBroadcastHelper.getInstance(context).sendBroadcast(intent);
    }
}
