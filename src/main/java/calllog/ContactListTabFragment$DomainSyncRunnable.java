package calllog;

import java.util.concurrent.ExecutorService;

import app.util.DebugLog;

/**
 * Runs the domain-contact sync, then queues nextTask on the same executor once it reports done, on
 * success or failure.
 */
class ContactListTabFragment$DomainSyncRunnable implements Runnable {
   final ContactListTabFragment this$0;
   final ExecutorService val$executor;
   final Runnable val$nextTask;

   ContactListTabFragment$DomainSyncRunnable(ContactListTabFragment fragment, ExecutorService executor, Runnable nextTask) {
      this.this$0 = fragment;
      this.val$executor = executor;
      this.val$nextTask = nextTask;
   }

   @Override
   public void run() {
      DebugLog.logDebug(ContactListTabFragment.TAG, "synContactFragment: run syncDomainContactFromServer");
      this.this$0.syncDomainContacts(false, true, new ContactListTabFragment$DomainSyncRunnable$DomainSyncDoneCallback(this));
   }
}
