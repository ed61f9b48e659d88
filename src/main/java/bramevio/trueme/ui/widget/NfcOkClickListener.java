/*
 * Handles taps on an invitation's OK button. It ignores a null message and shows the expire dialog
 * when the message has no transaction. Otherwise it asks the cloud API for that one transaction's
 * channel, and ConCallChannelCallback handles the reply.
 */
package bramevio.trueme.ui.widget;

import android.text.TextUtils;
import android.view.View;

import bramevio.trueme.cloud.ruby.RubyCloudApi;
import bramevio.trueme.model.models.NFCEncryptMessage;

import recycler.ItemViewHolder;

import com.fiziico.r2.R;

class NfcOkClickListener implements View.OnClickListener {
    final ContactRecyclerViewAdapter adapter;
    final NFCEncryptMessage message;
    final ItemViewHolder holder;

    NfcOkClickListener(ContactRecyclerViewAdapter adapter, NFCEncryptMessage message, ItemViewHolder holder) {
        this.adapter = adapter;
        this.message = message;
        this.holder = holder;
    }

    @Override
    public void onClick(View view) {
        if (message == null)
            return;
        if (TextUtils.isEmpty(message.transaction)) {
            adapter.showDialog(adapter.createExpireDialog(adapter.mContext, message));
            return;
        }
        // Clears the button's listener before sending, so further taps on this bound row start no
        // second lookup.
        holder.setOnClickListener(R.id.nfc_ok_button, null);

        String[] transaction = new String[1];
        transaction[0] = message.transaction;
        RubyCloudApi.getInstance().getConCallChannelList(transaction, new ConCallChannelCallback(this));
    }
}
