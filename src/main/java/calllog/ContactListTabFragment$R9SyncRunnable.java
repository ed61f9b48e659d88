package calllog;

import java.util.concurrent.ExecutorService;

import app.util.DebugLog;

/**
 * Runs the R9 supporter sync, then queues nextTask on the same executor once it reports done, on
 * success or failure.
 */
class ContactListTabFragment$R9SyncRunnable implements Runnable {
   final ContactListTabFragment this$0;
   final ExecutorService val$executor;
   final Runnable val$nextTask;

   ContactListTabFragment$R9SyncRunnable(ContactListTabFragment fragment, ExecutorService executor, Runnable nextTask) {
      this.this$0 = fragment;
      this.val$executor = executor;
      this.val$nextTask = nextTask;
   }

   @Override
   public void run() {
      DebugLog.logDebug(ContactListTabFragment.TAG, "synContactFragment: run syncR9SupportFromServer");
      this.this$0.syncR9Supporters(false, true, new ContactListTabFragment$R9SyncRunnable$R9SyncDoneCallback(this));
   }
}
