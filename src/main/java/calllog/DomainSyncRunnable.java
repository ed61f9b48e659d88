/*
 * Starts the fragment's domain contact sync. The next task goes to the executor only after that
 * sync reports done, so the two run in order.
 */
package calllog;

import java.util.concurrent.ExecutorService;

import app.util.DebugLog;

class DomainSyncRunnable implements Runnable {
   final ContactListTabFragment fragment;
   final ExecutorService executor;
   final Runnable nextTask;

   DomainSyncRunnable(ContactListTabFragment fragment, ExecutorService executor, Runnable nextTask) {
      this.fragment = fragment;
      this.executor = executor;
      this.nextTask = nextTask;
   }

   @Override
   public void run() {
      DebugLog.logDebug(ContactListTabFragment.TAG, "synContactFragment: run syncDomainContactFromServer");
      // From here, nextTask runs only if the fragment calls onSyncDone on this callback.
      this.fragment.syncDomainContacts(false, true, new DomainSyncDoneCallback(this));
   }
}
