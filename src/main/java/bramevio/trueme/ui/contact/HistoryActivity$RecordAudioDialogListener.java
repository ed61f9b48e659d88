package bramevio.trueme.ui.contact;

import android.content.Context;

import bramevio.trueme.model.ApplicationContextHelper;
import bramevio.trueme.ui.widget.MessageDialogFragment;

import util.AppLogger;

import app.util.WalletUtils;

import com.fiziico.r2.R;

import app.keyserver.PermissionHelper;

import java.util.List;

/**
 * Confirming joins the channel only with network access and the RECORD_AUDIO permission,
 * requesting the permission at runtime if it is missing.
 */
class HistoryActivity$RecordAudioDialogListener implements MessageDialogFragment.DialogListener {
    final HistoryActivity this$0;

    HistoryActivity$RecordAudioDialogListener(HistoryActivity historyActivity) {
        this.this$0 = historyActivity;
    }

    /**
     * The granted list is not inspected.
     */
    private void onRecordAudioGranted(List permissions) {
        this.this$0.gotoNfcJoinChannel();
    }

    private void showRecordAudioDeniedDialog(Context c, List permissions) {
        this.this$0.showDialog2(this.this$0.createDenyDialog(c));
    }

    @Override
    public void onCancelButton(String message) {
        AppLogger.logDebug(HistoryActivity.TAG9, "GroupMemberDeletedDialog: onCancelButton()");
        this.this$0.hideDialog2();
    }

    @Override
    public void onCancelDialog(String message) {
        // Dismissing the dialog only logs; unlike the cancel button, it does not call hideDialog2.
        AppLogger.logDebug(HistoryActivity.TAG9, "GroupMemberDeletedDialog: onCancelDialog()");
    }

    @Override
    public void onClickConfirmButton(String message) {
        AppLogger.logDebug(HistoryActivity.TAG9, "GroupMemberDeletedDialog: onClickConfirmButton()");
        this.this$0.hideDialog2();
        // Network is checked first, so no permission prompt appears while offline.
        if (!WalletUtils.isNetworkAvailable2(this.this$0.getApplicationContext())) {
            this.this$0.showMessageById(R.string.toast_message_check_network_error, false);
        } else if (PermissionHelper.hasPermission(this.this$0.getApplicationContext(), "android.permission.RECORD_AUDIO")) {
            this.this$0.gotoNfcJoinChannel();
        } else {
            // Captured here because the deny dialog is built later, inside the denial callback.
            final Context context = ApplicationContextHelper.getInstance().getContext();
            PermissionHelper.request(this.this$0.getApplicationContext()).runtime().permission("android.permission.RECORD_AUDIO")
                    .onGranted(permissions -> onRecordAudioGranted(permissions))
                    .onDenied(permissions -> showRecordAudioDeniedDialog(context, permissions)).start();
        }
    }

    /**
     * The extra argument is ignored.
     */
    @Override
    public void onClickConfirmButton(String message, String extra) {
        onClickConfirmButton(message);
    }
}
