// Stand-in for the legacy Google Play services Drive event service (play-services-drive is not
// served): a plain started Service that Drive completion events are handed to. Only what the app
// calls.
package com.google.android.gms.drive.events;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class DriveEventService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /** A Drive upload tracked by the app has finished. */
    public void onCompletion(CompletionEvent event) {
        event.dismiss();
    }
}
