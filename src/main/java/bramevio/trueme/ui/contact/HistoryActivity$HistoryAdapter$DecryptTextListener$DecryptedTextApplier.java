package bramevio.trueme.ui.contact;

import android.view.View;

/**
 * UI-thread step that writes decrypted text into the holder's text state and rebinds the row.
 */
class HistoryActivity$HistoryAdapter$DecryptTextListener$DecryptedTextApplier implements Runnable {
    final HistoryActivity$HistoryAdapter$DecryptTextListener this$2;
    final String val$text;

    HistoryActivity$HistoryAdapter$DecryptTextListener$DecryptedTextApplier(HistoryActivity$HistoryAdapter$DecryptTextListener decryptTextListener, String str) {
        this.this$2 = decryptTextListener;
        this.val$text = str;
    }

    @Override
    public void run() {
        // Written before bindLogItem so the rebind uses the new text.
        this.this$2.val$holder.textState.text = this.val$text;
        this.this$2.val$holder.contentView.setVisibility(View.VISIBLE);
        this.this$2.this$1.bindLogItem(this.this$2.this$1.context, this.this$2.val$holder, this.this$2.val$item);
    }
}
