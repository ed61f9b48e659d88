/*
 * Runs on the UI thread after a successful rate request, ending the pending sync and optionally
 * showing a success toast.
 */
package bramevio.trueme.ui.toolbox.melreza;

import com.fiziico.r2.R;

class CurrencyRateSuccessTask implements Runnable {
    final CurrencyRateCallback callback;

    CurrencyRateSuccessTask(CurrencyRateCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
      MelreZaCurrencyRateActivity.SyncCallback syncCallback = callback.syncCallback;
      if (syncCallback != null) {
          syncCallback.onComplete();
        // Skipped when the sync callback is null, since the check above encloses it.
        if (callback.showToast) {
            callback.activity.showMessageById(R.string.toast_refresh_d2_wallet_stores_success, false);
        }
    }
  }
}
