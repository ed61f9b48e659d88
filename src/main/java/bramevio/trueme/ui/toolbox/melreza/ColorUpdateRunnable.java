/*
 * Sets the text colour of one invite-code field after a user-info lookup: the themed colour for an
 * active account, or grey when the response marks it disabled. callback.fieldIndex picks the field
 * (1 or 2), and any other value changes nothing.
 */
package bramevio.trueme.ui.toolbox.melreza;

import android.graphics.Color;

import bramevio.trueme.cloud.ruby.model.d2.r2d2.GetR2UserInfo;

import com.fiziico.r2.R;

class ColorUpdateRunnable implements Runnable {
    final ShareAccountUserInfoCallback callback;
    final GetR2UserInfo info;

    ColorUpdateRunnable(ShareAccountUserInfoCallback callback, GetR2UserInfo info) {
        this.callback = callback;
        this.info = info;
    }

    @Override
    public void run() {
        if (callback.fieldIndex == 1) {
            callback.activity.inviteCodeEdit1.setTextColor(callback.activity.getResources().getColor(R.color.status_bar_background_group));

            // Set after the themed colour, so a disabled account always ends grey.
            if (info.disable) {
                callback.activity.inviteCodeEdit1.setTextColor(Color.GRAY);
            }
        }

        if (callback.fieldIndex == 2) {
            callback.activity.inviteCodeEdit2.setTextColor(callback.activity.getResources().getColor(R.color.status_bar_background_group));

            if (info.disable) {
                callback.activity.inviteCodeEdit2.setTextColor(Color.GRAY);
            }
        }
    }
}
