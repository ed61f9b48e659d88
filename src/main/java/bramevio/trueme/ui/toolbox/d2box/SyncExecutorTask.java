/*
 * First step of syncAllInBackground, run on its one-thread executor: fetches transactions from the
 * server. SyncDoneForwarder then queues fetchTask on the same executor and shuts it down.
 */
package bramevio.trueme.ui.toolbox.d2box;

import app.util.DebugLog;

import java.util.concurrent.ExecutorService;

class SyncExecutorTask implements Runnable {
    final InfoCenterTransactionActivity activity;
    final boolean userRefresh;
    final InfoCenterTransactionActivity.SyncDoneCallback syncDoneCallback;
    final ExecutorService executor;
    final Runnable fetchTask;
    SyncExecutorTask(InfoCenterTransactionActivity activity, boolean userRefresh, InfoCenterTransactionActivity.SyncDoneCallback callback, ExecutorService executor, Runnable fetchTask){
        this.activity = activity;
        this.userRefresh = userRefresh;
        this.syncDoneCallback = callback;
        this.executor = executor;
        this.fetchTask = fetchTask;
    }
    @Override
    public void run() {
        DebugLog.logDebug(InfoCenterTransactionActivity.TAG, "runExecutor: run getR2BoxTransactionFromServer");
        // SyncDoneForwarder takes the outer callback's place here; the outer callback is reached
        // only through fetchTask.
        activity.fetchR2BoxTransactionFromServer(userRefresh, false, true, new SyncDoneForwarder(this));
    }
}
