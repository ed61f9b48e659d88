/*
 * Runs on the UI thread once RR2DecryptTextCallback finds the row still holds its item, stores the
 * decrypted text on the holder, shows the row and rebinds it.
 */
package bramevio.trueme.ui.contact;

import android.view.View;

class RR2SetTextRunnable implements Runnable {
    final RR2DecryptTextCallback callback;
    final String text;

    RR2SetTextRunnable(RR2DecryptTextCallback callback, String text) {
        this.callback = callback;
        this.text = text;
    }

    @Override
    public void run() {
        callback.holder.plainText = text;
        callback.holder.rootView.setVisibility(View.VISIBLE);

        callback.adapter.bindCreditLog(callback.adapter.context, callback.holder, callback.item);
    }
}
