/*
 * Handles the reply to a user-info request for one of the two trusted-account slots and recolors
 * that slot's field. On success it logs the result and posts a UserInfoUpdateRunnable to the UI
 * thread. On failure it grays the field only for one specific error code.
 */
package bramevio.trueme.ui.toolbox;

import android.graphics.Color;

import bramevio.trueme.cloud.ruby.Callback;
import bramevio.trueme.cloud.ruby.model.RestfulError;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.GetR2UserInfo;

import com.google.gson.Gson;

import util.AppLogger;

class R2UserInfoCallback implements Callback.DefaultCallback {

    final UserTokenVipRestoreActivity activity;
    /**
     * Selects the field to recolor. SLOT_1 means inviteCodeEdit1 and SLOT_2 means inviteCodeEdit2.
     * Any other value makes both this callback and its runnable leave every field untouched.
     */
    final int slot;

    static final int SLOT_1 = 1;
    static final int SLOT_2 = 2;

    R2UserInfoCallback(UserTokenVipRestoreActivity activity, int slot) {
        this.activity = activity;
        this.slot = slot;
    }

    @Override
    public void onSucceeded(Object result) {
        onUserInfoReceived((GetR2UserInfo) result);
    }

    public void onUserInfoReceived(final GetR2UserInfo info) {
        AppLogger.logDebug(UserTokenVipRestoreActivity.logTag, "getR2UserInfo: onSucceeded()");
        AppLogger.logDebugIfEnabled(UserTokenVipRestoreActivity.logTag, "getR2UserInfo = " + (new Gson().toJson(info)));

        // Logging runs on the thread that delivered the reply. The field change is posted to the
        // UI thread, and the runnable reads activity and slot back from this callback.
        activity.runOnUiThread(new UserInfoUpdateRunnable(this, info));
    }

    @Override
    public void onFailed(RestfulError error) {
        AppLogger.logDebug(UserTokenVipRestoreActivity.logTag, "getR2UserInfo: onFailed()");
        // Only error code 15104 grays the field. A null error or any other code leaves the current
        // color, which fetchR2UserInfo has already set to gray.
        if (error != null && error.getErrorCode() == 15104) {
            if (slot == SLOT_1)
                activity.inviteCodeEdit1.setTextColor(Color.GRAY);

            if (slot == SLOT_2)
                activity.inviteCodeEdit2.setTextColor(Color.GRAY);
        }
    }
}
