/*
 * Receives the answer to one user-info lookup made by fetchR2UserInfo and routes it to the right
 * invite-code field. fieldIndex, fixed at construction, names that field (1 or 2). A success casts
 * the result and posts a ColorUpdateRunnable, holding this callback and the response, to the
 * activity's UI thread. A failure greys the field only when the error code is 15104; any other
 * failure leaves the colour alone.
 */
package bramevio.trueme.ui.toolbox.melreza;

import android.graphics.Color;

import bramevio.trueme.cloud.ruby.Callback;
import bramevio.trueme.cloud.ruby.model.RestfulError;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.GetR2UserInfo;

import com.google.gson.Gson;

import util.AppLogger;

class ShareAccountUserInfoCallback implements Callback.DefaultCallback {
    final MelreZaShareAccountActivity activity;
    final int fieldIndex;

    ShareAccountUserInfoCallback(MelreZaShareAccountActivity activity, int fieldIndex) {
        this.activity = activity;
        this.fieldIndex = fieldIndex;
    }

    public void onR2UserInfoSucceeded(GetR2UserInfo response) {
        AppLogger.logDebug(MelreZaShareAccountActivity.TAG, "getR2UserInfo: onSucceeded()");
        AppLogger.logDebugIfEnabled(MelreZaShareAccountActivity.TAG, "getR2UserInfo = " + new Gson().toJson(response));

        activity.runOnUiThread(new ColorUpdateRunnable(this, response));
    }

    @Override
    public void onFailed(RestfulError error) {
        AppLogger.logDebug(MelreZaShareAccountActivity.TAG, "getR2UserInfo: onFailed()");

        if (error != null && error.getErrorCode() == 15104) {
            if (fieldIndex == 1) activity.inviteCodeEdit1.setTextColor(Color.GRAY);
            if (fieldIndex == 2) activity.inviteCodeEdit2.setTextColor(Color.GRAY);
        }
    }

    @Override
    public void onSucceeded(Object result) {
        // A result of any other type throws ClassCastException here.
        onR2UserInfoSucceeded((GetR2UserInfo) result);
    }
}
