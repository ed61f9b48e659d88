package bramevio.trueme.ui.contact;

import android.util.Log;

import bramevio.trueme.database.model.LogItem;

import callback.DecryptCallback2;

/**
 * Receives decrypted text for one list row. It keeps the position, item and holder that were
 * captured when the decryption started.
 */
class RR2DecryptTextCallback implements DecryptCallback2 {
    final int position;
    final LogItem item;
    final RR2HistoryActivity.RR2LogAdapter.ViewHolder holder;
    final RR2HistoryActivity.RR2LogAdapter adapter;

    RR2DecryptTextCallback(RR2HistoryActivity.RR2LogAdapter adapter, int position, LogItem item,
                           RR2HistoryActivity.RR2LogAdapter.ViewHolder holder) {
        this.adapter = adapter;
        this.position = position;
        this.item = item;
        this.holder = holder;
    }

    /**
     * Decrypt failed with a error code.
     *
     * @param error  error code
     * @param reason reason for this error
     */
    @Override
    public void onFailed(int error, String reason) {
        // Failure is only logged. The row stays hidden or keeps its old text.
        Log.e(RR2HistoryActivity.TAG, "decryptCryptoText onFailed: error = " + error + ", reason = " + reason);
    }

    /**
     * Decrypted text stream.
     *
     * @param text decrypted text
     */
    @Override
    public void onText(String text) {
        /* check the position!!! if position not exactly same, do nothing */
        if (((LogItem) adapter.activity.logList.getItemAtPosition(position)).equals(item)) {
            // Reached only when the list still shows the same item at the captured position, so
            // the text never lands in a holder now showing another row. Views are touched only on
            // the UI thread.
            adapter.activity.runOnUiThread(new RR2SetTextRunnable(this, text));
        } else {
            Log.w(RR2HistoryActivity.TAG, " position not valid, do nothing");
        }
    }
}
