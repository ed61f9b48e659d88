// Stand-in for firebase-jobdispatcher's JobService (com.firebase:firebase-jobdispatcher is not
// served): a Service whose scheduled work arrives through onStartJob / onStopJob. Only what the
// app calls.
package com.firebase.jobdispatcher;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class JobService extends Service {

    /** Runs the job; true while work goes on after the return. */
    public abstract boolean onStartJob(JobParameters job);

    /** The job is stopped early; true to have it run again. */
    public abstract boolean onStopJob(JobParameters job);

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
