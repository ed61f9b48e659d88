package bramevio.trueme.ui.contact;

import android.util.Log;

import bramevio.trueme.database.model.LogItem;

import callback.DecryptCallback2;

/**
 * Receives decrypted text for one list row. It keeps the position, item and holder that were
 * captured when the decryption started.
 */
class DecryptTextCallback implements DecryptCallback2 {
    final int position;
    final LogItem item;
    final R2DropHistoryActivity.LogAdapter.ViewHolder holder;
    final R2DropHistoryActivity.LogAdapter adapter;

    DecryptTextCallback(R2DropHistoryActivity.LogAdapter adapter, int position, LogItem item,
                        R2DropHistoryActivity.LogAdapter.ViewHolder holder) {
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
        Log.e(R2DropHistoryActivity.TAG, "decryptCryptoText onFailed: error = " + error + ", reason = " + reason);
    }

    /**
     * Decrypted text stream.
     *
     * @param text decrypted text
     */
    @Override
    public void onText(String text) {
        /* check the position!!! if position not exactly same, do nothing */
        if (((LogItem) adapter.activity.mLogListView.getItemAtPosition(position)).equals(item)) {
            // Reached only when the list still shows the same item at the captured position, so
            // the text never lands in a holder now showing another row. Views are touched only on
            // the UI thread.
            adapter.activity.runOnUiThread(new SetTextRunnable(this, text));
        } else {
            Log.w(R2DropHistoryActivity.TAG, " position not valid, do nothing");
        }
    }
}
