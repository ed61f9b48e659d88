package calllog;

/**
 * Hands the next step to the shared single-thread executor, so the steps run strictly one after
 * another.
 */
class ContactListTabFragment$DomainSyncRunnable$DomainSyncDoneCallback implements ContactListTabFragment.SyncCallback {
   final ContactListTabFragment$DomainSyncRunnable this$1;

   ContactListTabFragment$DomainSyncRunnable$DomainSyncDoneCallback(ContactListTabFragment$DomainSyncRunnable runnable) {
      this.this$1 = runnable;
   }

   @Override
   public void onSyncDone() {
      this.this$1.val$executor.execute(this.this$1.val$nextTask);
   }
}
