/*
 * Receives the result of a currency-rate request, stores any non-empty rate list in shared
 * preferences, then hands control to the UI thread through a success or failure task that ends the
 * sync.
 */
package bramevio.trueme.ui.toolbox.melreza;

import bramevio.trueme.cloud.ruby.Callback;
import bramevio.trueme.cloud.ruby.model.GetCurrencyRateResp;
import bramevio.trueme.cloud.ruby.model.RestfulError;
import bramevio.trueme.model.SharedPrefManager;

import com.google.gson.Gson;

import util.AppLogger;

class CurrencyRateCallback implements Callback.DefaultCallback {
    final MelreZaCurrencyRateActivity activity;
    final MelreZaCurrencyRateActivity.SyncCallback syncCallback;
    final boolean showToast;

    CurrencyRateCallback(MelreZaCurrencyRateActivity activity, MelreZaCurrencyRateActivity.SyncCallback syncCallback, boolean showToast) {
        this.activity = activity;
        this.syncCallback = syncCallback;
        this.showToast = showToast;
    }

    public void handleSuccess(GetCurrencyRateResp res) {
        AppLogger.logDebug(MelreZaCurrencyRateActivity.TAG, "getCurrencyRate: onSucceeded()");
        AppLogger.logDebugIfEnabled(MelreZaCurrencyRateActivity.TAG, "getCurrencyRate: res = " + new Gson().toJson(res));
        // A null response or an empty list leaves the stored rates untouched, so the screen keeps
        // showing the previous list.
        if (!(res == null || res.currency_list == null || res.currency_list.length <= 0)) {
            SharedPrefManager.getInstance().saveMelreZaCurrencyRateList(res.currency_list);
        }
        // Posted even when nothing was saved, so the sync callback still completes.
        this.activity.runOnUiThread(new CurrencyRateSuccessTask(this));
    }

    @Override
    public void onSucceeded(Object rsp) {
        handleSuccess((GetCurrencyRateResp) rsp);
    }

    @Override
    public void onFailed(RestfulError error) {
        AppLogger.logError(MelreZaCurrencyRateActivity.TAG, "syncMelreZaHistoryFromServer: onFailed()");
        // Stored rates stay as they were; only the completion and the optional toast run.
        this.activity.runOnUiThread(new CurrencyRateFailureTask(this));
    }
}
