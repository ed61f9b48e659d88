/*
 * Runs on the UI thread after a failed info center sync: calls the done callback and, when
 * showToast is set, shows toast_refresh_info_center_history_success; with a null callback it does
 * nothing.
 */
package bramevio.trueme.ui.toolbox.d2box;

import com.fiziico.r2.R;

class SyncFailureRunnable implements Runnable {
    final SyncCallback syncCallback;
    SyncFailureRunnable(SyncCallback syncCallback){
        this.syncCallback = syncCallback;
    }
    @Override
    public void run() {
        if (syncCallback.syncDoneCallback != null){
            syncCallback.syncDoneCallback.onSyncDone();
            if(syncCallback.showToast) {
                syncCallback.activity.showMessageById(R.string.toast_refresh_info_center_history_success, false);
            }
        }
    }
}
