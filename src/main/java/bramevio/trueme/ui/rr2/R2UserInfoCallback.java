/*
 * Colors one trusted-account field from the result of a user-info lookup for its slot. On success
 * it logs the response and posts an UpdateTextColorRunnable to the activity's UI thread, which
 * picks the color from the response. On failure with error code 15104 it sets that slot's field to
 * gray directly.
 */
package bramevio.trueme.ui.rr2;

import android.graphics.Color;

import bramevio.trueme.cloud.ruby.Callback;
import bramevio.trueme.cloud.ruby.model.RestfulError;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.GetR2UserInfo;

import com.google.gson.Gson;

import util.AppLogger;

class R2UserInfoCallback implements Callback.DefaultCallback<GetR2UserInfo> {

    final RR2StaffSettingActivity activity;
    /**
     * 1 selects firstEmailField and 2 selects secondEmailField; any other value leaves both fields
     * untouched in both callbacks.
     */
    final int slot;

    R2UserInfoCallback(RR2StaffSettingActivity activity, int slot) {
        this.activity = activity;
        this.slot = slot;
    }

    @Override
    public void onSucceeded(GetR2UserInfo getR2UserInfo) {
        AppLogger.logDebug(RR2StaffSettingActivity.TAG, "getR2UserInfo: onSucceeded()");
        AppLogger.logDebugIfEnabled(RR2StaffSettingActivity.TAG, "getR2UserInfo = " + new Gson().toJson(getR2UserInfo));

        activity.runOnUiThread(new UpdateTextColorRunnable(this, getR2UserInfo));
    }

    @Override
    public void onFailed(RestfulError error) {
        AppLogger.logDebug(RR2StaffSettingActivity.TAG, "getR2UserInfo: onFailed()");
        // A null error or any other code changes nothing, so the field keeps the gray that
        // fetchR2UserInfo gave it before the request.
        if (error != null && error.getErrorCode() == 15104) {
            // 保持反灰
            if (slot == 1) activity.firstEmailField.setTextColor(Color.GRAY);
            if (slot == 2) activity.secondEmailField.setTextColor(Color.GRAY);
        }
    }

}
