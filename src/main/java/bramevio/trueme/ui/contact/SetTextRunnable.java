/*
 * Runs on the UI thread once DecryptTextCallback finds the row still holds its item, stores the
 * decrypted text on the holder, shows its parent view and rebinds it.
 */
package bramevio.trueme.ui.contact;

import android.view.View;

class SetTextRunnable implements Runnable {
    final DecryptTextCallback callback;
    final String text;

    SetTextRunnable(DecryptTextCallback callback, String text) {
        this.callback = callback;
        this.text = text;
    }

    @Override
    public void run() {
        callback.holder.maskedText = text;
        callback.holder.parent.setVisibility(View.VISIBLE);

        callback.adapter.bindCreditAndWarningText(callback.adapter.context, callback.holder, callback.item);
    }
}
