package bramevio.trueme.ui.contact;

import android.util.Log;

import bramevio.trueme.database.model.LogItem;

import holder.LogItemViewHolder;

import callback.DecryptCallback2;

/**
 * Like DecryptTextCallback, but with no position check. The text always goes to the holder this
 * listener was created with.
 */
class HistoryActivity$HistoryAdapter$DecryptTextListener implements DecryptCallback2 {
    final HistoryActivity.HistoryAdapter this$1;
    final LogItemViewHolder val$holder;
    final LogItem val$item;

    HistoryActivity$HistoryAdapter$DecryptTextListener(HistoryActivity.HistoryAdapter historyAdapter, LogItemViewHolder logItemViewHolder, LogItem logItem) {
        this.this$1 = historyAdapter;
        this.val$holder = logItemViewHolder;
        this.val$item = logItem;
    }

    @Override
    public void onFailed(int errCode, String message) {
        // Failure is only logged; the row is left as it was.
        Log.e(HistoryActivity.TAG9, "decryptCryptoText onFailed: error = " + errCode + ", reason = " + message);
    }

    @Override
    public void onText(String text) {
        this.this$1.this$0.runOnUiThread(new HistoryActivity$HistoryAdapter$DecryptTextListener$DecryptedTextApplier(this, text));
    }
}
