package calllog;

/**
 * Queues the next step on the shared executor once the R9 sync finishes.
 */
class ContactListTabFragment$R9SyncRunnable$R9SyncDoneCallback implements ContactListTabFragment.SyncCallback {
   final ContactListTabFragment$R9SyncRunnable this$1;

   ContactListTabFragment$R9SyncRunnable$R9SyncDoneCallback(ContactListTabFragment$R9SyncRunnable runnable) {
      this.this$1 = runnable;
   }

   @Override
   public void onSyncDone() {
      this.this$1.val$executor.execute(this.this$1.val$nextTask);
   }
}
