/*
 * Once the fragment reports the domain contact sync as done, this hands the runnable's next task
 * to its executor.
 */
package calllog;

class DomainSyncDoneCallback implements ContactListTabFragment.SyncCallback {
   final DomainSyncRunnable syncRunnable;

   DomainSyncDoneCallback(DomainSyncRunnable runnable) {
      this.syncRunnable = runnable;
   }

   @Override
   public void onSyncDone() {
      this.syncRunnable.executor.execute(this.syncRunnable.nextTask);
   }
}
