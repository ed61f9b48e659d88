package bramevio.trueme.fcm;

import android.util.Log;

import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;

public class MyJobService extends JobService {
    @Override
    public boolean onStartJob(final JobParameters jobParameters) {
        Log.d("MyJobService", "Performing long running task in scheduled job");
        // To indicate that the job has completed its work, jobFinished() should be called
        // with the JobParameters and whether the job needs to be rescheduled.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        return false;
    }
}
