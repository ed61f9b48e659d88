/*
 * Handles taps on the generate button of FreeInviteCodeFragment by checking, in order, network
 * availability, the fragment's submitAllowed flag, account expiry and storage permission. It
 * clears submitAllowed before showing any dialog, so only that dialog's handlers or a successful
 * request can re-allow a tap. It ends by showing the expired, generate-confirm or
 * permission-denied dialog built by the fragment, and the request itself starts only from the
 * confirm dialog's handler.
 */
package app.calllog;

import android.view.View;

import app.util.FabricEvents;
import app.util.WalletUtils;

import bramevio.trueme.model.SharedPrefManager;
import bramevio.trueme.model.models.ExpiredTimeInfo;
import bramevio.trueme.model.models.HDWalletInfo;

import com.fiziico.r2.R;
import com.google.gson.Gson;

import java.util.List;

import constants.PermissionConstants;
import app.keyserver.PermissionHelper;

    class GenerateClickListener implements View.OnClickListener
    {

        final FreeInviteCodeFragment fragment;

        GenerateClickListener(FreeInviteCodeFragment f){
            fragment = f;
        }

        /**
         * Both permission callbacks ignore the permission list and only pick which dialog to show.
         */
        private void showGenerateConfirm(List<String> grantedPermissions){
            fragment.showDialogFragment(fragment.buildGenerateConfirmDialog(fragment.getContext()));
        }

        private void showPermDenied(List<String> deniedPermissions){
            fragment.showDialogFragment(fragment.buildPermDenyDialog(fragment.getContext()));
        }

        @Override
        public void onClick(View v)
        {

            // The network check runs before the flag is touched, so an offline tap leaves
            // submitAllowed as it was.
            if (!WalletUtils.isNetworkAvailable(fragment.getContext())){
                fragment.showToastFromResource(R.string.toast_message_check_network_error);
                return;
            }

            if (!fragment.submitAllowed)
                return;

            fragment.submitAllowed = false;

            FabricEvents.inviteGenerateEvent();

            // Expiry is skipped only in V2 mode with a self USDT balance of at least 1000.
            // Example: 1500 in V2 mode skips it, while 999.99, or any balance outside V2 mode,
            // does not. Missing wallet JSON gives null and no skip.
            HDWalletInfo info = new Gson().fromJson(SharedPrefManager.getInstance().getMelreZaInfo(), HDWalletInfo.class);
            boolean bConditionReached = false;
            if (null != info)
            {
                double balance = info.getSelfUSDTBalance();
                if ((balance >= 1000) && SharedPrefManager.getInstance().isV2WalletNotD2())
                    bConditionReached = true;
            }


            ExpiredTimeInfo accountExpiredInfo = SharedPrefManager.getInstance().loadAccountExpiredDate();
            // Shows the expired dialog only when an expiry record exists, reports expired and the
            // balance rule above was not met; with no record the flow goes on to the permission
            // check.
            if (accountExpiredInfo != null
                    && accountExpiredInfo.isExpired(true)
                    && !bConditionReached) {
                fragment.showDialogFragment(fragment.buildExpiredDialog(fragment.getContext()));
            }
            else {
                // If the storage group is already granted, the confirm dialog shows at once.
                // Otherwise a runtime request for read and write storage shows the confirm dialog
                // on grant and the permission-denied dialog on denial.
                if (PermissionHelper.checkGroupPermissionsGranted(fragment.getContext(), PermissionConstants.STORAGE_PERMISSIONS)) {
                    fragment.showDialogFragment(fragment.buildGenerateConfirmDialog(fragment.getContext()));
                } else {
                    PermissionHelper.request(fragment.getContext())
                            .runtime()
                            .permission("android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE")
                            .onGranted(permissions -> showGenerateConfirm(permissions))
                            .onDenied(permissions -> showPermDenied(permissions))
                            .start();
                }
            }
        }
    }
