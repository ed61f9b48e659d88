/*
 * Shows the restore screen, whose one button sends the user to the email sign-up screen and closes
 * the host activity. A canClick flag, cleared by the tap and set again by the cancel button and
 * several confirm-dialog tags, stops repeated taps. Its confirm handler matches the bind screen's,
 * except that the generate confirm dialog also opens the email sign-up.
 */
package app.melreza;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import bramevio.trueme.ui.toolbox.melreza.MelreZaSignUpEmailActivity;
import bramevio.trueme.ui.widget.BaseFragment;
import bramevio.trueme.ui.widget.MessageDialogFragment;

import com.fiziico.r2.R;

import app.util.DebugLog;
import app.util.WalletUtils;

public class MelreZaRestoreFragment extends BaseFragment implements MessageDialogFragment.DialogListener {

    private static final String TAG = DebugLog.getTagPrefix() + "D2WalletRestoreFragment";

    /**
     * Tap gate: the button clears it, and the dialog callbacks below set it again.
     */
    private boolean canClick = true;
    public boolean bindInProgress = false;
    private Button bindEmailAccountButton;

    @Override
    public void onCancelButton(String dialogTag) {
        DebugLog.logDebug(TAG, "onCancelButton()");

        hideDialog();
        canClick = true;
    }

    @Override
    public void onCancelDialog(String dialogTag) {
        DebugLog.logDebug(TAG, "onCancelDialog()");
    }

    @Override
    public void onClickConfirmButton(String dialogTag) {
        onClickConfirmButton(dialogTag, null);
    }


    @Override
    public void onCreate( Bundle savedInstanceState ) {
        DebugLog.logDebug(TAG, "onCreate()");
        super.onCreate( savedInstanceState );
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        DebugLog.logInfo(TAG, "onCreateView()");
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.d2_wallet_fragment_restore_account, container, false);
    }

    @Override
    public void onDestroy() {
        DebugLog.logDebug(TAG, "onDestroy()");
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        DebugLog.logInfo(TAG, "onViewCreated()");
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        DebugLog.logInfo(TAG, "onPause()");
        super.onPause();
    }

    @Override
    public void onResume() {
        DebugLog.logInfo(TAG, "onResume()");
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        DebugLog.logInfo(TAG, "onViewCreated()");
        super.onViewCreated(view, savedInstanceState);
        // Each new view starts unlocked, even if the gate was left cleared before.
        canClick = true;

        bindEmailAccountButton = (Button) view.findViewById(R.id.button_bind_email_account);
        bindEmailAccountButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The network check comes first, so an offline tap shows a toast without locking
                // the button.
                if (!WalletUtils.isNetworkAvailable(getContext())) {
                    showToastFromResource(R.string.toast_message_check_network_error);
                    return;
                }

                if (!canClick) {
                    return;
                } else {
                    canClick = false;
                }

                // No server call is made; the sign-up screen starts before the host finishes.
                Intent intent = new Intent(getActivity(), MelreZaSignUpEmailActivity.class);
                startActivity(intent);
                finishHostActivity();
            }
        });
    }

    @Override
    public void onClickConfirmButton(String dialogTag, String inputText) {
        DebugLog.logDebug(TAG, "onClickConfirmButton()");

        // dialogTag must be non-null, because a switch on a null String throws
        // NullPointerException.
        switch (dialogTag) {

            case "vip_create_fail_dialog":
            case "TAG_EXPIRED_DIALOG":
                canClick = true;
                hideDialog();
                break;

            case "back_key_dialog":
                hideDialog();
                finishHostActivity();
                break;

            case "perm_deny_dialog":
                canClick = true;
                hideDialog();
                openAppSettings();
                break;

            // Unlike the bind screen, confirming this dialog also leaves for the email sign-up
            // screen, the same target as the restore button.
            case "generate_confirm_dialog":
                hideDialog();
                canClick = true;

                Intent intent = new Intent(getActivity(), MelreZaSignUpEmailActivity.class);
                startActivity(intent);
                finishHostActivity();
                break;

            // Any other tag goes to BaseFragment's handler.
            default:
                super.onClickConfirmButton(dialogTag, inputText);

        }
    }
}
