/*
 * Passes the outcome of the info center server call back to the activity. Both outcomes are posted
 * to the UI thread, where SyncFailureRunnable or SyncSuccessRunnable runs the done callback and
 * possibly a toast.
 */
package bramevio.trueme.ui.toolbox.d2box;

import bramevio.trueme.cloud.ruby.model.RestfulError;
import bramevio.trueme.model.listeners.OnRubyCloudCallback;

import app.util.DebugLog;

class SyncCallback implements OnRubyCloudCallback {
    final InfoCenterTransactionActivity.SyncDoneCallback syncDoneCallback;
    /**
     * Holds bUserRefresh as passed by fetchInfoCenterFromServer.
     */
    final boolean showToast;
    final InfoCenterTransactionActivity activity;
    SyncCallback(InfoCenterTransactionActivity activity, final InfoCenterTransactionActivity.SyncDoneCallback callback, boolean showToast){
        this.activity = activity;
        this.syncDoneCallback = callback;
        this.showToast = showToast;
    }
    @Override
    public void onFailed(final RestfulError error) {
        DebugLog.logError(InfoCenterTransactionActivity.TAG, "syncRubyCloudInfoCenter: onFailed()");
        // The runnable reads this object's fields later, on the UI thread.
        activity.runOnUiThread(new SyncFailureRunnable(this));
    }

    @Override
    public void onSucceeded() {
        DebugLog.logDebug(InfoCenterTransactionActivity.TAG, "syncRubyCloudInfoCenter: onSucceeded()");
        activity.runOnUiThread(new SyncSuccessRunnable(this));
    }
}
