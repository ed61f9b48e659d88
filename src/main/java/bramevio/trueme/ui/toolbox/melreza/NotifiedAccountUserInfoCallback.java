/*
 * Receives the result of one account's user-info lookup and remembers which field slot asked for
 * it. A success logs the response and posts a ColorUpdateTask to the activity's UI thread to
 * recolour that slot. A failure with code 15104 greys the slot's field; any other failure leaves
 * the grey set before the request.
 */
package bramevio.trueme.ui.toolbox.melreza;

import android.graphics.Color;

import bramevio.trueme.cloud.ruby.Callback;
import bramevio.trueme.cloud.ruby.model.RestfulError;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.GetR2UserInfo;

import com.google.gson.Gson;

import util.AppLogger;

class NotifiedAccountUserInfoCallback implements Callback.DefaultCallback<GetR2UserInfo> {

    final MelreZaNotifiedAccountActivity activity;
    final int accountSlot;

    NotifiedAccountUserInfoCallback(MelreZaNotifiedAccountActivity activity, int slot) {
        this.activity = activity;
        accountSlot = slot;
    }

    @Override
    public void onSucceeded(GetR2UserInfo response) {
        AppLogger.logDebug(MelreZaNotifiedAccountActivity.TAG, "getR2UserInfo: onSucceeded()");
        AppLogger.logDebugIfEnabled(MelreZaNotifiedAccountActivity.TAG, "getR2UserInfo = " + new Gson().toJson(response));
        // The recolouring is posted with runOnUiThread because it changes views on the activity.
        this.activity.runOnUiThread(new ColorUpdateTask(this, response));
    }

    @Override
    public void onFailed(RestfulError error) {
        AppLogger.logDebug(MelreZaNotifiedAccountActivity.TAG, "getR2UserInfo: onFailed()");
        // on error 15104, grey out the affected field
        if ((error != null) && (error.getErrorCode() == 15104)) {
            if (accountSlot == 1)
                activity.inviteCodeInput1.setTextColor(Color.GRAY);
            if (accountSlot == 2)
                activity.inviteCodeInput2.setTextColor(Color.GRAY);
        }
    }
}
