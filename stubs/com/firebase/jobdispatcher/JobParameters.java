// Stand-in for firebase-jobdispatcher's JobParameters (com.firebase:firebase-jobdispatcher is not
// served): the scheduled job a JobService is handed.
package com.firebase.jobdispatcher;

public interface JobParameters {
}
