/*
 * Receives the server's store list for MelreZaStoreHistoryActivity, replaces the store list kept
 * in SharedPrefManager with it, and posts SyncSuccessTask or SyncFailTask to the activity's UI
 * thread. It holds the activity, the listener and the toast flag, which those tasks read back.
 */
package bramevio.trueme.ui.toolbox.melreza;

import bramevio.trueme.cloud.ruby.Callback;
import bramevio.trueme.cloud.ruby.model.RestfulError;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.GetStoreResponse;
import bramevio.trueme.model.SharedPrefManager;

import com.google.gson.Gson;

import app.util.DebugLog;

class StoreSyncCallback implements Callback.DefaultCallback<GetStoreResponse> {

    final boolean showToast;
    final MelreZaStoreHistoryActivity.SyncDoneListener syncDoneListener;
    final MelreZaStoreHistoryActivity activity;

    StoreSyncCallback(MelreZaStoreHistoryActivity activity,
                      MelreZaStoreHistoryActivity.SyncDoneListener syncDoneListener, boolean showToast) {
        this.activity = activity;
        this.syncDoneListener = syncDoneListener;
        this.showToast = showToast;
    }

    @Override
    public void onSucceeded(GetStoreResponse res) {
        DebugLog.logDebug(MelreZaStoreHistoryActivity.LOG_TAG, "syncMelreZaHistoryFromServer: onSucceeded()");
        DebugLog.logDebugIfEnabled(MelreZaStoreHistoryActivity.LOG_TAG, "syncMelreZaHistoryFromServer: res = " + new Gson().toJson(res));

        // 把原本儲存在SreadPreference的remove掉
        SharedPrefManager.getInstance().clearMelreZaStoreList();
        // A null or empty response leaves the stored list cleared, so the rebuild that follows
        // shows the empty view.
        if (res != null && res.stores != null && res.stores.length > 0) {
            // 把得到的新資料儲存起來
            SharedPrefManager.getInstance().saveMelreZaStoreList(res.stores);
        }
        this.activity.runOnUiThread(new SyncSuccessTask(this));
    }

    @Override
    public void onFailed(RestfulError err) {
        DebugLog.logError(MelreZaStoreHistoryActivity.LOG_TAG, "syncMelreZaHistoryFromServer: onFailed()");
        // The stored list is left untouched, so the listener's rebuild redraws the previous
        // stores.
        this.activity.runOnUiThread(new SyncFailTask(this));
    }
}
