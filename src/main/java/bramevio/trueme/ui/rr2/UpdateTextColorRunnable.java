/*
 * Runs on the UI thread after a successful user-info lookup. It recolors the callback's slot
 * field: first to the status bar group color, then to gray when the response's disable flag is
 * true.
 */
package bramevio.trueme.ui.rr2;

import android.graphics.Color;

import bramevio.trueme.cloud.ruby.model.d2.r2d2.GetR2UserInfo;

import com.fiziico.r2.R;

class UpdateTextColorRunnable implements Runnable {

    final R2UserInfoCallback callback;
    final GetR2UserInfo info;

    UpdateTextColorRunnable(R2UserInfoCallback callback, GetR2UserInfo info) {
        this.callback = callback;
        this.info = info;
    }

    @Override
    public void run() {
        if (callback.slot == 1) {
            callback.activity.firstEmailField.setTextColor(callback.activity.getResources().getColor(R.color.status_bar_background_group));
            // Setting the normal color first means a field grayed earlier goes back to normal when
            // disable is false.
            if (info.disable) {
                callback.activity.firstEmailField.setTextColor(Color.GRAY);
            }
        }
        if (callback.slot == 2) {
            callback.activity.secondEmailField.setTextColor(callback.activity.getResources().getColor(R.color.status_bar_background_group));
            if (info.disable) {
                callback.activity.secondEmailField.setTextColor(Color.GRAY);
            }
        }
    }

}
