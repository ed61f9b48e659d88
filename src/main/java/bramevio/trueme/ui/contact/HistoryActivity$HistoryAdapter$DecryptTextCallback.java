package bramevio.trueme.ui.contact;

import android.util.Log;

import bramevio.trueme.database.model.LogItem;

import holder.LogItemViewHolder;

import callback.DecryptCallback2;

/**
 * Decrypt callback tied to one list position. The text is applied only if that position still
 * holds the same item.
 */
class HistoryActivity$HistoryAdapter$DecryptTextCallback implements DecryptCallback2 {
    final HistoryActivity.HistoryAdapter this$1;
    final LogItemViewHolder val$holder;
    final LogItem val$item;
    final int val$position;

    HistoryActivity$HistoryAdapter$DecryptTextCallback(HistoryActivity.HistoryAdapter historyAdapter, int i, LogItem logItem, LogItemViewHolder logItemViewHolder) {
        this.this$1 = historyAdapter;
        this.val$position = i;
        this.val$item = logItem;
        this.val$holder = logItemViewHolder;
    }

    @Override
    public void onFailed(int errCode, String message) {
        // Failure is only logged, so the row keeps whatever it showed before.
        Log.e(HistoryActivity.TAG9, "decryptCryptoText onFailed: error = " + errCode + ", reason = " + message);
    }

    @Override
    public void onText(String text) {
        // The list row may have been reused for another item while decrypting
        if (((LogItem) this.this$1.this$0.listView.getItemAtPosition(this.val$position)).equals(this.val$item)) {
            // View changes go through runOnUiThread, which runs them at once if already on the UI
            // thread.
            this.this$1.this$0.runOnUiThread(new HistoryActivity$HistoryAdapter$DecryptTextCallback$DecryptedTextUpdater(this, text));
        } else {
            Log.w(HistoryActivity.TAG9, " position not valid, do nothing");
        }
    }
}
