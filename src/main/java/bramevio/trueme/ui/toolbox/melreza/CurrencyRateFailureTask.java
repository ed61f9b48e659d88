/*
 * Runs on the UI thread after a failed rate request, ending the pending sync and optionally
 * showing a failure toast.
 */
package bramevio.trueme.ui.toolbox.melreza;

import com.fiziico.r2.R;

class CurrencyRateFailureTask implements Runnable {
    final CurrencyRateCallback callback;

    CurrencyRateFailureTask(CurrencyRateCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        MelreZaCurrencyRateActivity.SyncCallback syncCallback = callback.syncCallback;
        if (syncCallback != null) {
            syncCallback.onComplete();
            // The toast appears only when a sync callback was supplied and the flag is set.
            if (callback.showToast) {
                callback.activity.showMessageById(R.string.toast_refresh_d2_wallet_stores_fail, false);
            }
        }
    }
}
