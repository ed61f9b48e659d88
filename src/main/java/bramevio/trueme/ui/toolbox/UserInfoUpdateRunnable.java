/*
 * Runs on the UI thread and applies a user-info result to the field of the callback's slot. The
 * field first gets the accent color that marks an active account. It is then set back to gray when
 * the info is flagged as disabled.
 */
package bramevio.trueme.ui.toolbox;

import android.graphics.Color;

import bramevio.trueme.cloud.ruby.model.d2.r2d2.GetR2UserInfo;

import com.fiziico.r2.R;

class UserInfoUpdateRunnable implements Runnable {
    final GetR2UserInfo info;
    final R2UserInfoCallback callback;

    UserInfoUpdateRunnable(R2UserInfoCallback callback, GetR2UserInfo info) {
        this.callback = callback;
        this.info = info;
    }

    @Override
    public void run() {
        if (callback.slot == R2UserInfoCallback.SLOT_1) {
            callback.activity.inviteCodeEdit1.setTextColor(callback.activity.getResources().getColor(R.color.status_bar_background_group));
            // Setting gray after the accent color means a disabled account ends up gray, whatever
            // color came first.
            if (info.disable) {
                callback.activity.inviteCodeEdit1.setTextColor(Color.GRAY);
            }
        }

        if (callback.slot == R2UserInfoCallback.SLOT_2) {
            callback.activity.inviteCodeEdit2.setTextColor(callback.activity.getResources().getColor(R.color.status_bar_background_group));
            if (info.disable) {
                callback.activity.inviteCodeEdit2.setTextColor(Color.GRAY);
            }
        }
    }
}
