/*
 * Handles the channel-list reply that NfcOkClickListener requests, acting on that listener's
 * adapter and message. A failure shows the join-fail dialog. On success, only the first entry's
 * status is checked: "valid", in any letter case, opens the NFC example screen; anything else
 * shows the expire dialog.
 */
package bramevio.trueme.ui.widget;

import bramevio.trueme.cloud.ruby.Callback;
import bramevio.trueme.cloud.ruby.model.GetConCallChannelListResponse;
import bramevio.trueme.cloud.ruby.model.RestfulError;
import bramevio.trueme.model.SharedPrefManager;

import util.AppLogger;

import com.google.gson.Gson;

class ConCallChannelCallback implements Callback.DefaultCallback<GetConCallChannelListResponse> {
    final NfcOkClickListener listener;

    ConCallChannelCallback(NfcOkClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onFailed(RestfulError error) {
        AppLogger.logDebug(ContactRecyclerViewAdapter.TAG, "getConCallChannelList: onFailed");
        listener.adapter.showDialog(listener.adapter.createJoinFailDialog(listener.adapter.mContext, listener.message));
    }

    @Override
    public void onSucceeded(GetConCallChannelListResponse object) {
        AppLogger.logDebug(ContactRecyclerViewAdapter.TAG, "getConCallChannelList()");
        AppLogger.logDebugIfEnabled(ContactRecyclerViewAdapter.TAG,"getConCallChannelList: onSucceeded = " + new Gson().toJson(object));

        if (object.list[0].status.equalsIgnoreCase("valid")) {
            listener.adapter.openNfcExample(listener.message);
        } else {
            listener.adapter.showDialog(listener.adapter.createExpireDialog(listener.adapter.mContext, listener.message));
            // Deletion is keyed by the transaction echoed in the reply; the encrypt text argument
            // is left empty.
            SharedPrefManager.getInstance().deleteNFCEncryptText("", object.list[0].transaction);
        }
    }
}
