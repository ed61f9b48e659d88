/*
 * Runs on the UI thread after a successful store request: it calls the sync listener, which
 * rebuilds the list from the newly stored data, and shows a success toast only if a listener
 * exists and showToast is set.
 */
package bramevio.trueme.ui.toolbox.melreza;

import com.fiziico.r2.R;

class SyncSuccessTask implements Runnable {

    final StoreSyncCallback callback;

    SyncSuccessTask(StoreSyncCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        MelreZaStoreHistoryActivity.SyncDoneListener syncDoneListener = this.callback.syncDoneListener;
        if (syncDoneListener != null) {
            syncDoneListener.onSyncDone();
            if (this.callback.showToast) {
                this.callback.activity.showMessageById(R.string.toast_refresh_d2_wallet_stores_success, false);
            }
        }
    }
}
