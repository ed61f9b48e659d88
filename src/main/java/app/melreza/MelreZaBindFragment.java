/*
 * Runs the two ways of binding the wallet from one screen: an email button that hands off to the
 * email sign-up screen, and an account button that drives a chain of three or four cloud requests.
 * The account chain sets the bind mode ("account" plus the saved sign-up email), keeps the
 * returned vid and polls the binding status once. If the status is active it uses the phase 2
 * token to initialise the address and store the HTTP wallet token. It then fetches the addresses,
 * saves them to SharedPrefManager and moves to the finish screen. The canClick flag, shared by
 * both buttons and the dialog callbacks, stops taps from overlapping.
 */
package app.melreza;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import bramevio.trueme.cloud.ruby.Callback;
import bramevio.trueme.cloud.ruby.RubyCloudApi;
import bramevio.trueme.cloud.ruby.model.RestfulError;
import bramevio.trueme.cloud.ruby.model.d2.MelreZaAddress;
import bramevio.trueme.cloud.ruby.model.d2.GetMelreZaAddressResp;
import bramevio.trueme.cloud.ruby.model.d2.GetMelreZaBindingStatusResp;
import bramevio.trueme.cloud.ruby.model.d2.InitMelreZaAddressResp;
import bramevio.trueme.cloud.ruby.model.d2.SetMelreZaBindModeResp;
import bramevio.trueme.model.SharedPrefManager;
import bramevio.trueme.model.models.ContactShortcut;
import bramevio.trueme.model.models.HDWalletInfo;
import bramevio.trueme.ui.toolbox.melreza.MelreZaCreateFinishActivity;
import bramevio.trueme.ui.toolbox.melreza.MelreZaSignUpEmailActivity;
import bramevio.trueme.ui.widget.BaseFragment;
import bramevio.trueme.ui.widget.MessageDialogFragment;

import com.fiziico.r2.R;
import com.google.gson.Gson;

import app.util.DebugLog;
import app.util.WalletUtils;

import java.util.UUID;

public class MelreZaBindFragment extends BaseFragment implements MessageDialogFragment.DialogListener {

    private static final String TAG = DebugLog.getTagPrefix() + "D2WalletBindFragment";

    /**
     * Gate shared by both buttons: a tap clears it, and the bind-mode callbacks, the cancel button
     * and some confirm-dialog tags set it again.
     */
    private boolean canClick = true;
    public boolean bindInProgress = false;
    private Button bindR2AccountButton;
    private Button bindEmailAccountButton;
    /**
     * Binding id from the bind-mode response; the status and address requests need it, and an
     * empty value stops each of them.
     */
    private String vid = "";
    /**
     * Token copied from an active binding-status response; initWalletAddress returns early while
     * it is empty.
     */
    private String phase2Token = "";

    /**
     * Second step of the account chain, called only after setMelreZaBindMode succeeds and has set
     * vid; it makes one status request and does not retry or poll again.
     */
    private void queryBindingStatus() {
        if (TextUtils.isEmpty(vid)) {
            return;
        }

        RubyCloudApi.getInstance().getMelreZaBindingStatus(vid, new Callback.DefaultCallback<GetMelreZaBindingStatusResp>() {
            @Override
            public void onSucceeded(GetMelreZaBindingStatusResp response) {
                DebugLog.logDebug(TAG, "getMelreZaBindingStatus.onSucceeded()");
                // the response carries the phase 2 token, so only non-secret fields are logged
                DebugLog.logDebugIfEnabled(TAG, "getMelreZaBindingStatus = "
                        + (response == null ? "null" : "mode=" + response.mode + ", status=" + response.status));

                // An incomplete response ends the chain silently: nothing is saved and no dialog
                // is shown.
                if (response == null
                        || TextUtils.isEmpty(response.mode) || TextUtils.isEmpty(response.status)) {
                    return;
                }

                // save mode and email.
                HDWalletInfo walletInfo = new HDWalletInfo();
                // The status response has no addresses, so an empty array is saved with the mode
                // and email; the address step replaces it later.
                MelreZaAddress[] addresses = new MelreZaAddress[0];
                walletInfo.setUIMode(response.mode, response.email, addresses);
                SharedPrefManager.getInstance().setMelreZaInfo(walletInfo);

                // The chain goes on only for an active status with a token; for example status
                // "ACTIVE" passes because of equalsIgnoreCase, while "pending" or an active status
                // with an empty token stops here.
                if (response.status.equalsIgnoreCase("active") && !TextUtils.isEmpty(response.phase2_token)) {
                    phase2Token = response.phase2_token;
                    initWalletAddress();
                }
            }

            @Override
            public void onFailed(RestfulError restfulError) {
                // A null error shows no dialog; the dialog text for this failure is the same as
                // for the bind-mode failure.
                if (restfulError != null) {
                    String errorMessage = restfulError.getMessage();
                    MessageDialogFragment dialogFragment = createGenericFailDialog(restfulError,
                            getString(R.string.dialog_title_set_d2_wallet_bind_mode_with_r2_account_fail),
                            getString(R.string.dialog_message_set_d2_wallet_bind_mode_with_r2_account_fail, restfulError.getErrorCode()));
                    showDialogFragment(dialogFragment);

                    if (!TextUtils.isEmpty(errorMessage)) {
                        DebugLog.logError(TAG, "getMelreZaBindingStatus.onFailed: errorMessage = " + errorMessage);
                    }
                }
            }
        });
    }

    /**
     * Third step: with both phase2Token and vid set, it initialises the address, stores the
     * returned HTTP wallet token, and only then requests the address list.
     */
    private void initWalletAddress() {
        if (TextUtils.isEmpty(phase2Token)) {
            return;
        }
        if (TextUtils.isEmpty(vid)) {
            return;
        }

        RubyCloudApi.getInstance().initMelreZaAddress(phase2Token, vid, new Callback.DefaultCallback<InitMelreZaAddressResp>() {
            @Override
            public void onSucceeded(InitMelreZaAddressResp response) {
                DebugLog.logDebug(TAG, "initMelreZaAddress.onSucceeded()");
                // the response carries the wallet HTTP token, so only non-secret fields are logged
                DebugLog.logDebugIfEnabled(TAG, "initMelreZaAddress = "
                        + (response == null ? "null" : "mode=" + response.mode));

                // Both the mode and the HTTP wallet token must be present; otherwise no token is
                // stored and the address request is never sent.
                if (response == null
                        || TextUtils.isEmpty(response.mode) || TextUtils.isEmpty(response.http_hdwallet_token)) {
                    return;
                }

                // save http token for D2 wallet.
                SharedPrefManager.getInstance().setHTTP_HD_MelreZaDeviceToken(response.http_hdwallet_token);

                // get address
                RubyCloudApi.getInstance().getMelreZaAddress(new Callback.DefaultCallback<GetMelreZaAddressResp>() {
                    // Final step: it overwrites the wallet info saved earlier with the bind mode,
                    // the email and the real address array, then leaves this screen.
                    @Override
                    public void onSucceeded(GetMelreZaAddressResp response) {
                        DebugLog.logDebug(TAG, "initMelreZaAddress: getMelreZaAddress.onSucceeded()");
                        DebugLog.logDebugIfEnabled(TAG, "initMelreZaAddress: getMelreZaAddress = " + new Gson().toJson(response));

                        // Only bind_mode is checked here; email and addresses are passed on as
                        // received.
                        if (response == null
                                || TextUtils.isEmpty(response.bind_mode)) {
                            return;
                        }

                        // save bind mode, email and addresses.
                        HDWalletInfo walletInfo = new HDWalletInfo();
                        walletInfo.setUIMode(response.bind_mode, response.email, response.addresses);
                        // The re-OOBE email flag is cleared because this result comes from the
                        // account path, not the email path.
                        walletInfo.setEmail_ReOobe(false);

                        SharedPrefManager.getInstance().setMelreZaInfo(walletInfo);
                        // The balance read from the new wallet info is stored as a long, so the
                        // cast drops any fractional part.
                        SharedPrefManager.getInstance().setTToken((long) walletInfo.getUSDTBalance());

                        Intent intent = new Intent(getActivity(), MelreZaCreateFinishActivity.class);
                        // False tells the finish screen that the account path was used; the email
                        // path goes to MelreZaSignUpEmailActivity instead.
                        intent.putExtra("MelreZaCreateFinishActivity.Email", false);
                        startActivity(intent);
                        // The next screen is started before the host activity finishes, so the
                        // user lands on the finish screen and not on the screen behind this one.
                        finishHostActivity();
                    }

                    @Override
                    public void onFailed(RestfulError restfulError) {
                        if (restfulError != null) {
                            String errorMessage = restfulError.getMessage();
                            MessageDialogFragment dialogFragment = createGenericFailDialog(restfulError,
                                    getString(R.string.dialog_title_set_d2_wallet_bind_mode_with_r2_account_fail),
                                    getString(R.string.dialog_message_set_d2_wallet_bind_mode_with_r2_account_fail, restfulError.getErrorCode()));
                            showDialogFragment(dialogFragment);

                            if (!TextUtils.isEmpty(errorMessage)) {
                                DebugLog.logError(TAG, "initMelreZaAddress: getMelreZaAddress.onFailed: errorMessage = " + errorMessage);
                            }
                        }
                    }
                });
            }

            @Override
            public void onFailed(RestfulError restfulError) {
                // Same handling as the other failure callbacks: a dialog and an error log, but
                // canClick is not set here.
                if (restfulError != null) {
                    String errorMessage = restfulError.getMessage();
                    MessageDialogFragment dialogFragment = createGenericFailDialog(restfulError,
                            getString(R.string.dialog_title_set_d2_wallet_bind_mode_with_r2_account_fail),
                            getString(R.string.dialog_message_set_d2_wallet_bind_mode_with_r2_account_fail, restfulError.getErrorCode()));
                    showDialogFragment(dialogFragment);

                    if (!TextUtils.isEmpty(errorMessage)) {
                        DebugLog.logError(TAG, "initMelreZaAddress.onFailed: errorMessage = " + errorMessage);
                    }
                }
            }
        });
    }

    @Override
    public void onCancelButton(String dialogTag) {
        DebugLog.logDebug(TAG, "onCancelButton()");

        // Closing the dialog with cancel unlocks both buttons.
        hideDialog();
        canClick = true;
    }

    @Override
    public void onCancelDialog(String dialogTag) {
        DebugLog.logDebug(TAG, "onCancelDialog()");
    }

    @Override
    public void onClickConfirmButton(String dialogTag) {
        // The single-argument confirm passes a null input text to the two-argument handler below.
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
        return inflater.inflate(R.layout.d2_wallet_fragment_bind_account, container, false);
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
        // A new view starts with an unlocked gate and no vid or token, so an account chain begins
        // only from a fresh bind-mode request.
        canClick = true;
        this.vid = "";
        this.phase2Token = "";

        bindR2AccountButton = (Button) view.findViewById(R.id.button_bind_r2_account);
        bindR2AccountButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The network check comes before the gate, so an offline tap shows a toast without
                // locking the buttons.
                if (!WalletUtils.isNetworkAvailable(getContext())) {
                    showToastFromResource(R.string.toast_message_check_network_error);
                    return;
                }

                // While an earlier tap is still being handled, further taps are ignored.
                if (!canClick) {
                    return;
                } else {
                    canClick = false;
                }

                ContactShortcut selfContact = SharedPrefManager.getInstance().loadSignUpContact();
                // Without a saved sign-up contact there is no email to bind, so no request is
                // sent.
                if (selfContact == null) {
                    DebugLog.logError(TAG, "mBindR2: selfContact is null");
                    return;
                }

                // Each tap sends a new random request id.
                String requestId = UUID.randomUUID().toString();
                String appLanguage = WalletUtils.getLocaleTag();
                String bindMode = "account";
                String email = selfContact.getEmail();

                // First step of the account chain: bind mode "account" with the platform
                // "android", the app locale and the contact's email.
                RubyCloudApi.getInstance().setMelreZaBindMode(
                        false, requestId, "android", appLanguage, bindMode, email,
                        new Callback.DefaultCallback<SetMelreZaBindModeResp>() {
                    @Override
                    public void onSucceeded(SetMelreZaBindModeResp response) {
                        DebugLog.logDebug(TAG, "setMelreZaBindMode: onSucceeded()");
                        DebugLog.logDebugIfEnabled(TAG, "setMelreZaBindMode = " + new Gson().toJson(response));

                        if (response == null
                                || TextUtils.isEmpty(response.mode)) {
                            canClick = true;
                            return;
                        }

                        // save mode and email.
                        HDWalletInfo walletInfo = new HDWalletInfo();
                        MelreZaAddress[] addresses = new MelreZaAddress[0];
                        walletInfo.setUIMode(response.mode, response.email, addresses);
                        SharedPrefManager.getInstance().setMelreZaInfo(walletInfo);

                        // vid is set before queryBindingStatus, which returns at once if vid is
                        // empty.
                        vid = response.vid;
                        queryBindingStatus();

                        // The gate opens again as soon as the status request has been sent, not
                        // when the rest of the chain finishes.
                        canClick = true;
                    }

                    @Override
                    public void onFailed(RestfulError restfulError) {
                        // The gate opens again before the dialog, so the user can retry even when
                        // the error is null.
                        canClick = true;

                        if (restfulError != null) {
                            String errorMessage = restfulError.getMessage();
                            MessageDialogFragment dialogFragment = createGenericFailDialog(restfulError,
                                    getString(R.string.dialog_title_set_d2_wallet_bind_mode_with_r2_account_fail),
                                    getString(R.string.dialog_message_set_d2_wallet_bind_mode_with_r2_account_fail, restfulError.getErrorCode()));
                            showDialogFragment(dialogFragment);

                            if (!TextUtils.isEmpty(errorMessage)) {
                                DebugLog.logError(TAG, "setMelreZaBindMode: errorMessage = " + errorMessage);
                            }
                        }
                    }
                });
            }
        });

        bindEmailAccountButton = (Button) view.findViewById(R.id.button_bind_email_account);
        bindEmailAccountButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!WalletUtils.isNetworkAvailable(getContext())) {
                    showToastFromResource(R.string.toast_message_check_network_error);
                    return;
                }

                if (!canClick) {
                    return;
                } else {
                    canClick = false;
                }

                // The email path makes no server call; it opens the email sign-up screen and
                // closes the host, so canClick is left cleared.
                Intent intent = new Intent(getActivity(), MelreZaSignUpEmailActivity.class);
                startActivity(intent);
                finishHostActivity();
            }
        });
    }

    @Override
    public void onClickConfirmButton(String dialogTag, String inputText) {
        DebugLog.logDebug(TAG, "onClickConfirmButton()");

        // The switch on a String needs a non-null dialogTag; a null tag throws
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

            case "generate_confirm_dialog":
                hideDialog();
                canClick = true;
                break;

            // The generic failure dialog only closes; it does not change canClick.
            case "fragment_generic_fail_dialog":
                hideDialog();
                break;

            // Tags not listed here go to BaseFragment's handler.
            default:
                super.onClickConfirmButton(dialogTag, inputText);

        }
    }
}
