/*
 * Starts the fragment's R9 supporter sync. The next task is submitted to the executor only once
 * that sync reports done, so the two run in sequence.
 */
package calllog;

import java.util.concurrent.ExecutorService;

import app.util.DebugLog;

class R9SyncRunnable implements Runnable {
   final ContactListTabFragment fragment;
   final ExecutorService executor;
   final Runnable nextTask;

   R9SyncRunnable(ContactListTabFragment fragment, ExecutorService executor, Runnable nextTask) {
      this.fragment = fragment;
      this.executor = executor;
      this.nextTask = nextTask;
   }

   @Override
   public void run() {
      DebugLog.logDebug(ContactListTabFragment.TAG, "synContactFragment: run syncR9SupportFromServer");
      // The callback reads executor and nextTask from this runnable.
      this.fragment.syncR9Supporters(false, true, new R9SyncDoneCallback(this));
   }
}
