package bramevio.trueme.ui.toolbox.d2box;

/**
 * Does not call the outer callback itself. The info center step calls it, and a null callback
 * stops the chain here.
 */
class SyncDoneForwarder implements InfoCenterTransactionActivity.SyncDoneCallback {
    final SyncExecutorTask syncExecutorTask;
    SyncDoneForwarder(SyncExecutorTask syncExecutorTask){
        this.syncExecutorTask = syncExecutorTask;
    }
    @Override
    public void onSyncDone() {
        // after the transaction sync, go on with the info center sync
        if (syncExecutorTask.syncDoneCallback != null){
            syncExecutorTask.executor.execute(syncExecutorTask.fetchTask);
        }
        syncExecutorTask.executor.shutdown();
    }
}
