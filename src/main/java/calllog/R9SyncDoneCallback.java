/*
 * When the fragment reports the R9 supporter sync as done, this submits the runnable's next task
 * to its executor.
 */
package calllog;

class R9SyncDoneCallback implements ContactListTabFragment.SyncCallback {
   final R9SyncRunnable syncRunnable;

   R9SyncDoneCallback(R9SyncRunnable runnable) {
      this.syncRunnable = runnable;
   }

   @Override
   public void onSyncDone() {
      this.syncRunnable.executor.execute(this.syncRunnable.nextTask);
   }
}
