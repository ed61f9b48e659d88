/*
 * Runnable that recolours one account field on the activity after a user-info lookup succeeds. It
 * picks the field from the callback's slot: slot 1 is the first field, slot 2 the second, and any
 * other slot changes nothing.
 */
package bramevio.trueme.ui.toolbox.melreza;

import android.graphics.Color;

import bramevio.trueme.cloud.ruby.model.d2.r2d2.GetR2UserInfo;

import com.fiziico.r2.R;

class ColorUpdateTask implements Runnable {

    final GetR2UserInfo userInfo;
    final NotifiedAccountUserInfoCallback callback;

    ColorUpdateTask(NotifiedAccountUserInfoCallback c, GetR2UserInfo r) {
        callback = c;
        userInfo = r;
    }

    @Override
    public void run() {
        // The field first gets the status-bar group colour, then is turned grey only when the
        // looked-up user is disabled, so an enabled user always ends with the group colour.
        if (callback.accountSlot == 1) {
            callback.activity.inviteCodeInput1.setTextColor(callback.activity.getResources().getColor(R.color.status_bar_background_group));
            if (userInfo.disable)
                callback.activity.inviteCodeInput1.setTextColor(Color.GRAY);
        }
        if (callback.accountSlot == 2) {
            callback.activity.inviteCodeInput2.setTextColor(callback.activity.getResources().getColor(R.color.status_bar_background_group));
            if (userInfo.disable)
                callback.activity.inviteCodeInput2.setTextColor(Color.GRAY);
        }
    }
}
