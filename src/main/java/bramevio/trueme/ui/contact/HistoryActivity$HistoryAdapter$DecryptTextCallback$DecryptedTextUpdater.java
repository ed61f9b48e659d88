package bramevio.trueme.ui.contact;

import android.view.View;

import util.AppLogger;

/**
 * Runs on the UI thread to put the decrypted text into the row holder and redraw the row.
 */
class HistoryActivity$HistoryAdapter$DecryptTextCallback$DecryptedTextUpdater implements Runnable {
    final HistoryActivity$HistoryAdapter$DecryptTextCallback this$2;
    final String val$text;

    HistoryActivity$HistoryAdapter$DecryptTextCallback$DecryptedTextUpdater(HistoryActivity$HistoryAdapter$DecryptTextCallback decryptTextCallback, String str) {
        this.this$2 = decryptTextCallback;
        this.val$text = str;
    }

    @Override
    public void run() {
        // Stored on the holder before bindLogItem runs, so the rebind sees the new text.
        this.this$2.val$holder.decryptedText = this.val$text;
        AppLogger.logDebugIfEnabled(HistoryActivity.TAG9, "itemTag.decryptMessage updated");
        this.this$2.val$holder.contentView.setVisibility(View.VISIBLE);
        this.this$2.this$1.bindLogItem(this.this$2.this$1.context, this.this$2.val$holder, this.this$2.val$item);
    }
}
