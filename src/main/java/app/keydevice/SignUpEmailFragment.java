/*
 * Runs a sign-up screen where the user types an email address or an account token, and turns that
 * input into a cloud registration. onClick and initSignUp sort the input and fetch the domain
 * entrance from RubyCloudManager. They then either register by token through requestTokenRegister
 * or ask the server to send a mail through sendMailByServer. Network callbacks never touch views:
 * they post to MsgHandler, which calls updateUi, onEmailSendSuccess or onEmailSendFail. The mode
 * field is the shared state that setMode writes and updateUi and onClick read. When the cloud
 * pushes a registration command, onVoipRubyRegistrationCommandReceived picks the key-server, card
 * or regenerate-key path and reports it through KeyProxyListener.
 */
package app.keydevice;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import bramevio.trueme.cloud.ruby.Callback;
import bramevio.trueme.cloud.ruby.model.Entrance;
import bramevio.trueme.cloud.ruby.model.RestfulError;
import bramevio.trueme.cloud.ruby.model.TokenRegistrationResponse;
import bramevio.trueme.model.ApplicationContextHelper;
import bramevio.trueme.model.CasperAgentManager;
import bramevio.trueme.model.RubyCloudManager;
import bramevio.trueme.model.SharedPrefManager;
import bramevio.trueme.model.VipManager;
import bramevio.trueme.model.listeners.OnRubyCloudCallback;
import bramevio.trueme.model.listeners.OnRubyCloudListener;
import bramevio.trueme.model.models.ContactShortcut;
import bramevio.trueme.model.models.DomainEntrance;
import bramevio.trueme.model.models.KeyDeviceItem;
import bramevio.trueme.model.models.VoipRubyRegistrationCommand;
import bramevio.trueme.ui.setup.ReOobePinActivity;
import bramevio.trueme.ui.widget.BaseFragment;

import com.fiziico.r2.R;
import com.google.gson.Gson;

import app.util.DebugLog;
import app.util.GsonDeserializer;
import app.util.WalletUtils;

import java.lang.ref.WeakReference;

import app.listener.KeyProxyListener;
import permission.StorageUtils;

/**
 * One instance plays four roles at once: text watcher for the input field, IME action listener,
 * click listener for every button, and cloud listener. onClick tells the buttons apart by view id.
 */
public class SignUpEmailFragment extends BaseFragment  implements TextWatcher,
        TextView.OnEditorActionListener, View.OnClickListener, OnRubyCloudListener {
    private static final String TAG = DebugLog.getTagPrefix() + "SignUpEmailFragment";
    /**
     * Screen state read by updateUi and onClick. 0 is input, 1 and 6 are sign-up requests in
     * flight, 2 is mail sent with resend shown, 3 is resend in flight, 4 is the regenerate-key
     * choice and 5 is the key-server no-permission text. Outside onCreate it is written only
     * through setMode, which then posts a UI refresh.
     */
    private int mode = 0;
    /**
     * 0 is a normal OOBE sign-up and 1 restores a key device. It is set only in onCreate, from the
     * fragment arguments. Every oobeMode flag sent to the cloud is restoreMode == 0.
     */
    private int restoreMode = 0;

    /**
     * Receives the exit, scan, VIP and registration choices. Most paths check it for null and log,
     * but the scan and VIP clicks call it directly, so it must be set before those buttons can be
     * pressed.
     */
    private KeyProxyListener emailRegisterListener = null;
    /**
     * Holds the last command that took the no-token branch of
     * onVoipRubyRegistrationCommandReceived. The regenerate and card buttons do nothing while it
     * is null.
     */
    private VoipRubyRegistrationCommand registrationCommand;
    /**
     * Stored when the server asks for a PIN, then consumed in onActivityResult for
     * REQUEST_REOOBE_PIN, where it is registered with the token the PIN screen returns.
     */
    private TokenRegistrationResponse pendingTokenResponse;

    private TextView descriptionText;
    private EditText emailEditText;
    private ProgressBar progressBar;
    private Button signUpButton;
    private Button resendButton;
    private LinearLayout mailButtonContainer;
    private LinearLayout resetAccountKeyContainer;
    /**
     * Created in onCreate. All result and refresh work is posted here, so it runs through this one
     * queue whichever thread the cloud callback came from. onDestroy drops whatever is still
     * queued.
     */
    private MsgHandler handler;

    /**
     * Turns a failed request into a fail reason carried in arg1 of MSG_ACCOUNT_REQUEST_FAIL, which
     * onEmailSendFail then maps to an action. The reregistration text is checked before the error
     * code, case-insensitively, so that message wins whatever code came with it.
     */
    private void handleRegistrationError(RestfulError error) {
        DebugLog.logErrorFormat(TAG, "emailFailHandler: errorMsg = %s, errorCode = %d, " +
                "errorStatus = %d", error.getMessage(), error.getErrorCode(), error.getStatus());
        if (!TextUtils.isEmpty(error.getMessage()) &&
                error.getMessage().equalsIgnoreCase("No permission to reregistration")) {
            DebugLog.logError(TAG, "accountRequestRegistration: onFailed: " +
                    "No permission to reregistration");
            handler.sendMessage(handler.obtainMessage(MsgHandler.MSG_ACCOUNT_REQUEST_FAIL,
                    MsgHandler.ACCOUNT_REQUEST_FAIL_CANNOT_REREGISTRATION, 0));
            return;
        }
        // Each known code maps to one reason constant. For example, CODE_ACCOUNT_NOT_EXIST posts
        // arg1 3, and onEmailSendFail answers with gotoAccountNotExist.
        switch (error.getErrorCode()) {
            case RestfulError.CODE_NETWORK_ERROR:
                DebugLog.logError(TAG, "accountRequestRegistration: onFailed: not connected to internet");
                handler.sendMessage(handler.obtainMessage(MsgHandler.MSG_ACCOUNT_REQUEST_FAIL,
                        MsgHandler.ACCOUNT_REQUEST_FAIL_REASON_NOT_CONNECT, 0));
                break;

            case RestfulError.CODE_NETWORK_TIMEOUT:
                DebugLog.logError(TAG, "accountRequestRegistration: onFailed: restful request timeout");
                handler.sendMessage(handler.obtainMessage(MsgHandler.MSG_ACCOUNT_REQUEST_FAIL,
                        MsgHandler.ACCOUNT_REQUEST_FAIL_REASON_TIMEOUT, 0));
                break;

            case RestfulError.CODE_ACCOUNT_DISABLED: // disable account
                DebugLog.logError(TAG, "accountRequestRegistration: onFailed: account is disable");
                handler.sendMessage(handler.obtainMessage(MsgHandler.MSG_ACCOUNT_REQUEST_FAIL,
                        MsgHandler.ACCOUNT_REQUEST_FAIL_REASON_DISABLED_ACCOUNT, 0));
                break;

            case RestfulError.CODE_ACCOUNT_NOT_EXIST:  // deleted account
                DebugLog.logError(TAG, "accountRequestRegistration: onFailed: account deleted, not exist");
                handler.sendMessage(handler.obtainMessage(MsgHandler.MSG_ACCOUNT_REQUEST_FAIL,
                        MsgHandler.ACCOUNT_REQUEST_FAIL_REASON_NOT_EXIST_ACCOUNT, 0));
                break;

            case RestfulError.CODE_TOKEN_NULL:
                DebugLog.logError(TAG, "accountRequestRegistration: onFailed: restful request timeout");
                handler.sendMessage(handler.obtainMessage(MsgHandler.MSG_ACCOUNT_REQUEST_FAIL,
                        MsgHandler.ACCOUNT_REQUEST_FAIL_REASON_TOKEN_NULL, 0));
                break;

            // An empty message has arg1 0, which matches no reason constant, so onEmailSendFail
            // falls to its default and shows the generic failure toast.
            default:
                handler.sendEmptyMessage(MsgHandler.MSG_ACCOUNT_REQUEST_FAIL);
                break;
        }
    }

    /**
     * Static, and holds the fragment through a WeakReference, so a queued message does not keep
     * the fragment reachable. Once the fragment is collected, messages are dropped.
     */
    private static class MsgHandler extends Handler {
        /**
         * Values for msg.what. The reasons below are a separate number space carried only in arg1
         * of the fail messages, so equal numbers in the two groups do not clash.
         */
        private static final int MSG_UPDATE_UI = 1;

        private static final int MSG_ACCOUNT_REQUEST_SUCCESS = 2;

        private static final int MSG_ACCOUNT_REQUEST_FAIL = 3;

        private static final int MSG_ACCOUNT_REQUEST_WITH_OTHER_FAIL_REASON = 4;

        private static final int ACCOUNT_REQUEST_FAIL_INVALID_ENTRANCE = 1;
        private static final int ACCOUNT_REQUEST_FAIL_REASON_DISABLED_ACCOUNT = 2;
        private static final int ACCOUNT_REQUEST_FAIL_REASON_NOT_EXIST_ACCOUNT = 3;
        private static final int ACCOUNT_REQUEST_FAIL_REASON_NOT_CONNECT = 4;
        private static final int ACCOUNT_REQUEST_FAIL_REASON_TIMEOUT = 5;
        private static final int ACCOUNT_REQUEST_FAIL_REASON_TOKEN_NULL = 6;
        private static final int ACCOUNT_REQUEST_FAIL_CANNOT_REREGISTRATION = 7;

        /**
         * Raw reference type, so handleMessage has to cast the result of get.
         */
        private WeakReference fragmentRef;

        MsgHandler(SignUpEmailFragment fragment) {
            fragmentRef = new WeakReference(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            SignUpEmailFragment fragment = (SignUpEmailFragment) fragmentRef.get();
            if (fragment == null || msg == null) {
                DebugLog.logWarn(TAG, "MsgHandler: fragment or msg is null");
                return;
            }
            // isActivityUnavailable comes from BaseFragment. Stopping here keeps any queued
            // refresh or result from touching views once the base class reports the activity gone.
            if (fragment.isActivityUnavailable()) {
                DebugLog.logWarnFormat(TAG, "MsgHandler: activity is null or activity " +
                        "is finishing, msg = %d", msg.what);
                return;
            }
            DebugLog.logDebugFormat(TAG, "MsgHandler: msg = %d",msg.what);
            switch (msg.what) {
                case MSG_UPDATE_UI:
                    fragment.updateUi();
                    break;

                case MSG_ACCOUNT_REQUEST_SUCCESS:
                    fragment.onEmailSendSuccess();
                    break;

                case MSG_ACCOUNT_REQUEST_FAIL:
                // Both fail codes go to the same handler, which reads only arg1, so the reason
                // alone picks the reaction.
                case MSG_ACCOUNT_REQUEST_WITH_OTHER_FAIL_REASON:
                    fragment.onEmailSendFail(msg.arg1);
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Sorts the input in a fixed order: UUID, eight-letter code, X account id, then email. Any of
     * the three token forms sets mode 6 and sends the text as userToken. A valid email sets mode 1
     * and sends the whole address as domain. Anything else only shows a toast and leaves mode
     * unchanged. After the entrance lookup succeeds, a non-empty token leads to
     * requestTokenRegister and an empty one to sendMailByServer.
     */
    private void initSignUp(String account) {
        DebugLog.logDebug(TAG,"initSignUp()");
        // Starts as an empty string, not null, so the email path passes an empty token and the
        // success callback can route on TextUtils.isEmpty.
        String userToken = "";
        String domain = null;
        if (WalletUtils.isUuid(account)) {
            setMode(6);
            userToken = account;
            DebugLog.logDebug(TAG, "initSignUp: userToken: " + userToken);
        } else if (WalletUtils.isValidEightLetterCode(account)) {
            setMode(6);
            userToken = account;
            DebugLog.logDebug(TAG, "initSignUp: userToken isV2StringValid: " + userToken);
        } else if (WalletUtils.isXAccountId(account)) {
            setMode(6);
            userToken = account;
            DebugLog.logDebug(TAG, "initSignUp: userToken isX9StringValid: " + userToken);
        } else if (WalletUtils.isValidEmail(account)) {
            setMode(1);
            domain = account;
            DebugLog.logDebugFormat(TAG, "initSignUp: domain = %s", domain);
        } else {
            showToastFromResource(R.string.oobe_email_is_invalid);
            return;
        }
        // Cleared before every lookup, so a token from an earlier attempt does not linger. It is
        // saved again only in the success callback, and only for a token that is neither an X
        // account id nor an eight-letter code. onVoipRubyRegistrationCommandReceived and the
        // regenerate button both read this value.
        SharedPrefManager.getInstance().clearSignUpContactUserToken();

        final String finalUserToken = userToken;
        RubyCloudManager.getInstance().getDomainEntrance(domain, userToken,
                new Callback.DefaultCallback<Entrance>() {
                    @Override
                    public void onSucceeded(Entrance entrance) {
                        DebugLog.logDebug(TAG, "initSignUp: " +
                                "getDomainEntrance.onSucceeded()");
                        // All four entrance fields must be non-empty. One empty field yields
                        // reason ACCOUNT_FAIL_INVALID_ENTRANCE, which onEmailSendFail handles the
                        // same way as a missing account.
                        if (entrance == null || TextUtils.isEmpty(entrance.restful) || TextUtils.isEmpty(entrance.signaling)
                                || TextUtils.isEmpty(entrance.signalingRestful) || TextUtils.isEmpty(entrance.audioRelay)) {
                            DebugLog.logError(TAG, "initSignUp: " +
                                    "getDomainEntrance.onSucceeded: Entrance data is invalid");
                            handler.sendMessage(handler.obtainMessage(MsgHandler.MSG_ACCOUNT_REQUEST_FAIL,
                                    MsgHandler.ACCOUNT_REQUEST_FAIL_INVALID_ENTRANCE, 0));
                            return;
                        }

                        if (!TextUtils.isEmpty(finalUserToken)) {
                            if (!WalletUtils.isXAccountId(finalUserToken)
                                    && !WalletUtils.isValidEightLetterCode(finalUserToken)) {
                                DebugLog.logDebug(TAG, "saveSignUpContactUserToken(userToken)");
                                SharedPrefManager.getInstance()
                                        .saveSignUpContactUserToken(finalUserToken);
                            }
                            requestTokenRegister(finalUserToken);
                        } else {
                            sendMailByServer();
                        }
                    }

                    @Override
                    public void onFailed(RestfulError error) {
                        DebugLog.logError(TAG, "initSignUp: getDomainEntrance.onFailed()");
                        // The pinning text only adds a log line. The failure is then reported as
                        // an invalid entrance, like any other lookup failure.
                        if (error.getMessage().contains("Certificate pinning failure")) {
                            DebugLog.logError(TAG, "initSignUp: getDomainEntrance.onFailed: " +
                                    "Certificate pinning failure");
                        }
                        handler.sendMessage(handler.obtainMessage(MsgHandler.MSG_ACCOUNT_REQUEST_FAIL,
                                MsgHandler.ACCOUNT_REQUEST_FAIL_INVALID_ENTRANCE, 0));
                    }
                });
    }

    /**
     * Runs on the handler. setMode(0) goes first: it stops the VoIP service outside restore mode
     * and posts a refresh. Next the VIP state and saved VIP accounts are cleared and the field is
     * emptied. The reason then picks a navigation or a toast.
     */
    private void onEmailSendFail(int errorReason) {
        DebugLog.logErrorFormat(TAG, "onEmailSendFail(): errorCode = %d", errorReason);
        setMode(0);

        //clean vip state
        VipManager.getInstance().resetOobeVipState();
        SharedPrefManager.getInstance().setVipTokenNeedToSave(false);
        SharedPrefManager.getInstance().saveVipAccount1("");
        SharedPrefManager.getInstance().saveVipAccount2("");
        SharedPrefManager.getInstance().setPinShow(false);
        // Emptying the field fires afterTextChanged and so updateUi. With no text, mode 0 leaves
        // the sign-up button disabled.
        if (emailEditText != null) {
            emailEditText.setText("");
        }
        ApplicationContextHelper.getInstance().getContext();

        switch (errorReason) {
            case MsgHandler.ACCOUNT_REQUEST_FAIL_REASON_DISABLED_ACCOUNT:
                CasperAgentManager.getInstance().gotoAccountDisable();
                break;

            case MsgHandler.ACCOUNT_REQUEST_FAIL_INVALID_ENTRANCE:
            // A lookup failure and a deleted account lead to the same not-exist screen.
            case MsgHandler.ACCOUNT_REQUEST_FAIL_REASON_NOT_EXIST_ACCOUNT:
                CasperAgentManager.getInstance().gotoAccountNotExist();
                break;

            case MsgHandler.ACCOUNT_REQUEST_FAIL_CANNOT_REREGISTRATION:
                showToastFromResource(R.string.account_no_reoobe_permission);
                break;

            case MsgHandler.ACCOUNT_REQUEST_FAIL_REASON_TOKEN_NULL:
                // Reason 6 comes from requestTokenRegister or sendMailByServer finding no stored
                // device token. The toast adds a suffix so this case can be told apart from the
                // generic one.
                showToast(getResources().getString(R.string.oobe_email_failure_description)+" (token is null)");
                break;

            default:
                showToastFromResource(R.string.oobe_email_failure_description);
                break;
        }
    }

    /**
     * Mode 2 starts the VoIP service and shows the resend button, letting the user ask for the
     * mail again.
     */
    private void onEmailSendSuccess() {
        DebugLog.logDebug(TAG, "onEmailSendSuccess()");
        setMode(2);
    }

    private void onExitButtonClick() {
        DebugLog.logWarn(TAG, "onExitButtonClick()");
        if (emailRegisterListener == null) {
            DebugLog.logError(TAG, "onExitButtonClick: mOnEmailRegisterListener should not be null");
            return;
        }
        emailRegisterListener.onExitClick();
    }

    /**
     * Passes true as the second argument, where the automatic key-server branch in
     * onVoipRubyRegistrationCommandReceived passes false. It needs a listener, a stored command
     * and a saved sign-up token, and if any is missing it only logs.
     */
    private void onRegenerateKeyButtonClick() {
        DebugLog.logWarn(TAG, "onRegenerateAccountKeyByKeyServerButtonClick()");
        if (emailRegisterListener == null) {
            DebugLog.logError(TAG, "onRegenerateAccountKeyByKeyServerButtonClick: "
                    + "mOnEmailRegisterListener should not be null");
            return;
        }
        if (registrationCommand == null) {
            DebugLog.logError(TAG, "onRegenerateAccountKeyByKeyServerButtonClick: "
                    + "mVoipRubyRegistrationCommand should not be null");
            return;
        }
        String userToken = SharedPrefManager.getInstance().loadSignUpContactUserToken();
        if (TextUtils.isEmpty(userToken)) {
            DebugLog.logError(TAG, "onRegenerateAccountKeyByKeyServerButtonClick: "
                    + "signUpContactUserToken should not be empty");
            return;
        }
        emailRegisterListener.onRegisterByKeyServer(registrationCommand, true);
    }

    private void onRegisterByCardButtonClick() {
        DebugLog.logWarn(TAG, "onRegisterByCardButtonClick()");
        if (emailRegisterListener == null) {
            DebugLog.logError(TAG, "onRegisterByCardButtonClick: "
                    + "mOnEmailRegisterListener should not be null");
            return;
        }
        if (registrationCommand == null) {
            DebugLog.logError(TAG, "onRegisterByCardButtonClick: "
                    + "mVoipRubyRegistrationCommand should not be null");
            return;
        }
        // The card path sends the trimmed field text as entered. sendMailByServer, by contrast,
        // also lowercases it.
        String email = emailEditText.getText().toString().trim();
        emailRegisterListener.onRegisterByCard(registrationCommand, email);
    }

    /**
     * Checks that the activity is still alive and that the network is up, then reads the device
     * token from the "voip" preferences under "fcmtoken". With no device token, it builds a
     * CODE_TOKEN_NULL error locally, so the user sees the same toast as with a server-side token
     * error.
     */
    private void requestTokenRegister(String userToken) {
        DebugLog.logDebug(TAG, "requestTokenRegister()");
        Activity activity = getActivity();
        if (activity == null || activity.isFinishing()) {
            DebugLog.logError(TAG, "requestTokenRegister: activity is null or finishing");
            return;
        }

        if (!WalletUtils.isNetworkAvailable(activity)) {
            DebugLog.logError(TAG, "requestTokenRegister: NO NETWORK");
            handler.sendMessage(handler.obtainMessage(MsgHandler.MSG_ACCOUNT_REQUEST_FAIL,
                    MsgHandler.ACCOUNT_REQUEST_FAIL_REASON_NOT_CONNECT, 0));
            return;
        }
        // Restore mode (restoreMode 1) sends false, and normal sign-up sends true. The same rule
        // is used in sendMailByServer and onActivityResult.
        final boolean oobeMode = restoreMode == 0;

        SharedPreferences globalPreferences = activity.getSharedPreferences("voip", Context.MODE_PRIVATE);
        final String deviceToken = globalPreferences.getString("fcmtoken", null);

        if (!TextUtils.isEmpty(deviceToken)) {
            RubyCloudManager.getInstance().requestAccountRegistrationByToken(oobeMode, userToken, deviceToken, "android",
                    new Callback.DefaultCallback<TokenRegistrationResponse>() {
                        @Override
                        public void onSucceeded(final TokenRegistrationResponse data) {
                            DebugLog.logInfo(TAG, "requestAccountRegistrationByToken: onSucceeded");
                            DebugLog.logDebugIfEnabled(TAG, "requestAccountRegistrationByToken = " +
                                    new Gson().toJson(data));

                            // The PIN screen opens only when the server asks for it and the static
                            // recover flag is not set. Registration is then deferred until
                            // onActivityResult, with the response kept in pendingTokenResponse. In
                            // every other case it registers at once with the token the user typed.
                            if (data.reOOBENeedPin) {
                                VipManager.getInstance();
                                if (!VipManager.oobe_vip_recover_pin) {
                                    Context context = ApplicationContextHelper.getInstance().getContext();
                                    Intent i = new Intent(context, ReOobePinActivity.class);
                                    i.putExtra("token_value", data.userToken);
                                    // The result comes back to this fragment's onActivityResult as
                                    // REQUEST_REOOBE_PIN, and the token_value extra carries the
                                    // token.
                                    startActivityForResult(i, REQUEST_REOOBE_PIN);
                                    pendingTokenResponse = data;
                                    return;
                                }
                            }
                            RubyCloudManager.getInstance().registerTokenByExtMessage(data, oobeMode, userToken);
                        }

                        @Override
                        public void onFailed(RestfulError error) {
                            DebugLog.logError(TAG, "requestAccountRegistrationByToken() onFailed");
                            if (error != null) {
                                DebugLog.logError(TAG, "requestAccountRegistrationByToken: onFailed, error = "
                                        + error.getMessage());
                            }
                            // Network, timeout, account and reregistration failures all go through
                            // the shared mapper.
                            handleRegistrationError(error);
                        }
                    }
            );
        } else {
            DebugLog.logError(TAG, "requestTokenRegister: Can't get deviceToken");
            RestfulError error = new RestfulError(" Can't get deviceToken", RestfulError.CODE_TOKEN_NULL);
            handleRegistrationError(error);
        }
    }

    /**
     * Reached from initSignUp in mode 1 and from the resend button in mode 3. Before the request
     * it stops the VoIP service. On success it posts MSG_ACCOUNT_REQUEST_SUCCESS, which moves to
     * mode 2. On failure it goes through handleRegistrationError, whose fail reason sends
     * onEmailSendFail back to mode 0.
     */
    private void sendMailByServer() {
        DebugLog.logDebug(TAG, "sendMailByServer()");
        Activity activity = getActivity();
        if (activity == null || activity.isFinishing()) {
            DebugLog.logError(TAG, "sendMailByServer: activity is null or finishing");
            return;
        }

        String email = emailEditText.getText().toString().trim().toLowerCase();
        DebugLog.logDebugFormatIfEnabled(TAG, "sendMailByServer: email = %s", email);

        DebugLog.logDebug(TAG, "sendMailByServer: Stop Voip Service");
        CasperAgentManager.getInstance().stopVoipService(activity);

        final boolean oobeMode = restoreMode == 0;
        SharedPreferences globalPreferences = activity.getSharedPreferences("voip", Context.MODE_PRIVATE);
        final String deviceToken = globalPreferences.getString("fcmtoken", null);

        if (!TextUtils.isEmpty(deviceToken)) {
            // The second argument is always false from this method. The device token and the
            // "android" platform string are sent with every request.
            RubyCloudManager.getInstance().requestAccountRegistrationByEmail(oobeMode, false, email,
                    deviceToken, "android",
                    new OnRubyCloudCallback() {
                        @Override
                        public void onSucceeded() {
                            DebugLog.logInfo(TAG, "accountRequestRegistration: onSucceeded");
                            // Register account
                            handler.sendEmptyMessage(MsgHandler.MSG_ACCOUNT_REQUEST_SUCCESS);
                        }

                        @Override
                        public void onFailed(RestfulError error) {
                            DebugLog.logError(TAG, "accountRequestRegistration() onFailed");
                            handleRegistrationError(error);
                        }
                    }
            );
        } else {
            DebugLog.logError(TAG, "sendMailByServer: Can't get deviceToken");
            RestfulError error = new RestfulError(" Can't get deviceToken", RestfulError.CODE_TOKEN_NULL);
            handleRegistrationError(error);
        }

    }

    /**
     * When the activity is null or finishing, it returns before storing the mode, so the old mode
     * stays in force. Mode 0 stops the VoIP service except in restore mode, mode 2 starts it, and
     * other modes only change the state. The refresh is posted rather than called directly, so it
     * runs through the handler even when setMode is reached from a cloud callback.
     */
    private void setMode(int mode) {
        DebugLog.logDebugFormat(TAG, "setMode(): mode = %d", mode);
        Activity activity = getActivity();
        if (activity == null || activity.isFinishing()) {
            DebugLog.logWarn(TAG, "setMode: activity is null or finishing");
            return;
        }

        this.mode = mode;
        switch (mode) {
            case 0:
                if (restoreMode != 1) {
                    // Stop Voip Service
                    DebugLog.logWarn(TAG, "setMode: Stop Voip Service");
                    CasperAgentManager.getInstance().stopVoipService(activity);
                }
                break;

            case 2:
                // Start Voip Service
                DebugLog.logDebug(TAG, "setMode: Start Voip Service");
                CasperAgentManager.getInstance().startVoipService(activity);
                break;

            default:
                break;
        }
        handler.sendEmptyMessage(MsgHandler.MSG_UPDATE_UI);
    }

    /**
     * Shows exactly what the current mode needs. In mode 0 the sign-up button is enabled only when
     * the trimmed text is non-empty: "  " trims to length 0 and stays disabled. Modes 4 and 5
     * leave some views as they were, and an unknown mode changes nothing.
     */
    private void updateUi() {
        DebugLog.logDebugFormat(TAG, "updateUI(): mode = %d", mode);
        Activity activity = getActivity();
        if (activity == null || activity.isFinishing()) {
            DebugLog.logDebug(TAG, "updateUI: activity is null or finishing");
            return;
        }

        switch (mode) {
            case 0: {
                // In restore mode the field stays locked, because onViewCreated fills it from the
                // saved sign-up contact.
                boolean enable = restoreMode != 1;
                emailEditText.setEnabled(enable);
                descriptionText.setText(activity.getString(R.string.oobe_email_send_description));
                mailButtonContainer.setVisibility(View.VISIBLE);
                resetAccountKeyContainer.setVisibility(View.GONE);
                String email = emailEditText.getText().toString().trim();
                signUpButton.setEnabled(email.length() > 0);
                signUpButton.setVisibility(View.VISIBLE);
                resendButton.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
                break;
            }
            // Mail request in flight: everything is locked and only the progress bar shows.
            // onClick also refuses a second sign-up click while in this mode.
            case 1:
                emailEditText.setEnabled(false);
                descriptionText.setText(activity.getString(R.string.oobe_email_send_description));
                mailButtonContainer.setVisibility(View.VISIBLE);
                resetAccountKeyContainer.setVisibility(View.GONE);
                signUpButton.setEnabled(false);
                signUpButton.setVisibility(View.GONE);
                resendButton.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
                break;

            case 2:
                emailEditText.setEnabled(false);
                descriptionText.setText(activity.getString(R.string.oobe_email_resend_description));
                mailButtonContainer.setVisibility(View.VISIBLE);
                resetAccountKeyContainer.setVisibility(View.GONE);
                signUpButton.setEnabled(false);
                signUpButton.setVisibility(View.GONE);
                resendButton.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                break;

            // Like mode 1 but with the resend text. onClick refuses another resend click in this
            // mode.
            case 3:
                emailEditText.setEnabled(false);
                descriptionText.setText(activity.getString(R.string.oobe_email_resend_description));
                mailButtonContainer.setVisibility(View.VISIBLE);
                resetAccountKeyContainer.setVisibility(View.GONE);
                signUpButton.setEnabled(false);
                signUpButton.setVisibility(View.GONE);
                resendButton.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
                break;

            // Swaps the mail buttons for the regenerate and card choices. The states of the
            // sign-up, resend and progress views are left as they were.
            case 4:
                emailEditText.setEnabled(false);
                descriptionText.setText(
                        activity.getString(R.string.oobe_email_regenerate_protected_key_description));
                mailButtonContainer.setVisibility(View.GONE);
                resetAccountKeyContainer.setVisibility(View.VISIBLE);
                break;

            // Does not change whether the field is enabled. It hides the action buttons and shows
            // the no-permission text.
            case 5:
                descriptionText.setText(
                        activity.getString(R.string.splash_toast_message_key_server_no_permission));
                mailButtonContainer.setVisibility(View.VISIBLE);
                resetAccountKeyContainer.setVisibility(View.GONE);
                signUpButton.setVisibility(View.GONE);
                resendButton.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
                break;

            // Token request in flight. Like mode 1, it blocks another sign-up click in onClick.
            case 6:  //token sending mode
                emailEditText.setEnabled(false);
                descriptionText.setText(activity.getString(R.string.oobe_token_sending_description));
                mailButtonContainer.setVisibility(View.VISIBLE);
                resetAccountKeyContainer.setVisibility(View.GONE);
                signUpButton.setEnabled(false);
                signUpButton.setVisibility(View.GONE);
                resendButton.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
                break;

            default:
                break;
        }
    }

    /**
     * Every edit, including setText calls in this class, refreshes the UI. In mode 0 this
     * re-evaluates whether sign-up is enabled; in other modes it only reapplies the same layout.
     */
    @Override
    public void afterTextChanged(Editable s) {
        updateUi();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    public void setEmailRegisterListener(KeyProxyListener listener) {
        emailRegisterListener = listener;
    }

    /**
     * Clears the field first for every request code, even codes that end up passed to super. Three
     * codes are handled here: the PIN screen result, a token result, and a QR scan result.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        DebugLog.logDebugFormatIfEnabled(TAG, "onActivityResult(): requestCode = %d, resultCode = %d",
                requestCode, resultCode);
        if (emailEditText != null) {
            emailEditText.setText("");
        }

        if (requestCode == REQUEST_REOOBE_PIN) {
            DebugLog.logDebug(TAG, "onActivityResult: REQUEST_REOOBE_PIN");

            if (resultCode == Activity.RESULT_OK && data != null) {
                String token = data.getStringExtra("token_value");
                DebugLog.logDebugIfEnabled(TAG, "onActivityResult: token: " + token);

                if (emailEditText != null) {
                    emailEditText.setText(token);
                }
                // An empty token from the PIN screen sends the user back to mode 0 to try again.
                // Nothing is registered in that case.
                if (TextUtils.isEmpty(token)) {
                    DebugLog.logWarn(TAG, "onActivityResult: token retry");
                    setMode(0);

                    return;
                }

                final boolean oobeMode = restoreMode == 0;
                // Registers the stored response with the PIN screen's token instead of the typed
                // one. It also marks the PIN as shown and clears the VIP accounts. With no stored
                // response, only the field is updated.
                if (pendingTokenResponse != null) {
                    SharedPrefManager.getInstance().saveVipAccount1("");
                    SharedPrefManager.getInstance().saveVipAccount2("");
                    SharedPrefManager.getInstance().setPinShow(true);
                    RubyCloudManager.getInstance().registerTokenByExtMessage(pendingTokenResponse, oobeMode, token);
                }
            } else {
                DebugLog.logDebug(TAG, "onActivityResult: " +
                        "REQUEST_FREEMIUM_CREATE_TOKEN_BY_TOKEN, resultCode should be RESULT_OK and data should not be null");
            }
        } else if (requestCode == REQUEST_FREEMIUM_TOKEN) {
            DebugLog.logDebug(TAG, "onActivityResult: REQUEST_FREEMIUM_TOKEN");

            if (resultCode == Activity.RESULT_OK && data != null) {
                String token = data.getStringExtra("token_value");
                DebugLog.logDebugIfEnabled(TAG, "onActivityResult: token: " + token);

                // The token must be a non-empty UUID. Eight-letter codes and X account ids, which
                // initSignUp would take, are refused here.
                if (TextUtils.isEmpty(token)) {
                    DebugLog.logError(TAG, "onActivityResult: token is empty");
                    showToastFromResource(R.string.dialog_fail_message_point_qr_code_invalid);
                    return;
                }
                if (!WalletUtils.isUuid(token)){
                    DebugLog.logError(TAG, "onActivityResult: user token format is invalid");
                    showToastFromResource(R.string.oobe_user_token_is_invalid);
                    return;
                }
                if (emailEditText == null) {
                    DebugLog.logError(TAG, "onActivityResult: mEmailEditText should not be null");
                    return;
                }
                // setText fires afterTextChanged before the isEnabled check below, so in mode 0
                // the button is already enabled for the non-empty token.
                emailEditText.setText(token);
                if (signUpButton != null) {
                    if (signUpButton.isEnabled()) {
                        DebugLog.logDebug(TAG, "onActivityResult: mSignUpButton performClick");
                        // The VIP save flag is set only when the click really happens.
                        SharedPrefManager.getInstance().setVipTokenNeedToSave(true);
                        signUpButton.performClick();
                    } else {
                        DebugLog.logWarn(TAG, "mSignUpButton is disable");
                    }
                }

            } else {
                DebugLog.logDebug(TAG, "onActivityResult: " +
                        "REQUEST_FREEMIUM_CREATE_TOKEN_BY_TOKEN, resultCode should be RESULT_OK and data should not be null");
            }
        } else if(requestCode == REQUEST_ADD_USER_TOKEN_QRCODE){
            DebugLog.logDebug(TAG, "onActivityResult: REQUEST_ADD_USER_TOKEN_QRCODE");

            if (resultCode == Activity.RESULT_OK && data != null) {
                String qrCodeValue = data.getStringExtra("QR_code_value");
                DebugLog.logDebugIfEnabled(TAG, "onActivityResult: qrCodeValue: " + qrCodeValue);

                if (TextUtils.isEmpty(qrCodeValue)) {
                    DebugLog.logError(TAG, "onActivityResult: qrCodeValue is empty");
                    showToastFromResource(R.string.dialog_fail_message_point_qr_code_invalid);
                    return;
                }
                // Same checks as the token result: empty text gets the invalid-code toast, and
                // anything but a UUID gets the invalid-token toast.
                if (!WalletUtils.isUuid(qrCodeValue)){
                    DebugLog.logError(TAG, "onActivityResult: user token format is invalid");
                    showToastFromResource(R.string.oobe_user_token_is_invalid);
                    return;
                }

                if (emailEditText == null) {
                    DebugLog.logError(TAG, "onActivityResult: mEmailEditText should not be null");
                    return;
                }
                emailEditText.setText(qrCodeValue);
                // A scanned code resets any VIP state left over, whether or not sign-up starts
                // right away.
                SharedPrefManager.getInstance().setVipTokenNeedToSave(false);
               // QR_Code (LicenseQrCode) usage, reset vip account
                VipManager.getInstance().clearOobeVipState();
                SharedPrefManager.getInstance().saveVipAccount1("");
                SharedPrefManager.getInstance().saveVipAccount2("");
                SharedPrefManager.getInstance().setPinShow(false);

                final String email = data.getStringExtra("promote_sales_email");
                // Sign-up starts automatically only when the scan also carries
                // promote_sales_email. That email becomes VIP account 1 and sets the static invite
                // flag before the click.
                if (!TextUtils.isEmpty(email)) {
                    if (signUpButton != null) {
                        if (signUpButton.isEnabled()) {
                            DebugLog.logDebug(TAG, "onActivityResult: mSignUpButton performClick");
                            VipManager.getInstance();
                            VipManager.oobe_vip_invite_code = true;
                            VipManager.getInstance();
                            VipManager.oobe_vip_account_1 = email;
                            SharedPrefManager.getInstance().saveVipAccount1(email);
                            SharedPrefManager.getInstance().setVipTokenNeedToSave(true);
                            signUpButton.performClick();
                        } else {
                            DebugLog.logWarn(TAG, "mSignUpButton is disable");
                        }
                    }
                }

            } else {
                DebugLog.logDebug(TAG, "onActivityResult: " +
                        "LICENSE_QRCODE, resultCode should be RESULT_OK and data should not be null");
            }
        }
        else {
            // Codes not handled here go to the base class, but the field has already been cleared
            // above.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onClick(View v) {
        // Read once for every button, although only sign-up and resend use it.
        String email = emailEditText.getText().toString().trim();
        switch (v.getId()) {
            case R.id.sign_up:
                DebugLog.logDebug(TAG, "onClick(): click sign up button");
                // Blocks a second sign-up while a mail (mode 1) or token (mode 6) request is in
                // flight.
                if (mode == 1 || mode == 6) {
                    DebugLog.logError(TAG, "Already click sign up button");
                    return;
                }

                if (email.contains("@r9") &&
                        email.split("@r9").length > 1 &&
                        email.split("@r9")[1].contains(".ix")) {
                    showToastFromResource(R.string.oobe_r9_email_is_invalid);
                    return;
                }
                if (email.contains("@ix") &&
                        email.split("@ix").length > 1 &&
                        email.split("@ix")[1].contains(".ix")) {
                    showToastFromResource(R.string.oobe_r9_email_is_invalid);
                    return;
                }

                if (!WalletUtils.isNetworkAvailable(getContext())) {
                    showToastFromResource(R.string.oobe_email_sign_up_check_network);
                    return;
                }

                // The listener is registered before the request starts, so the registration
                // command the cloud pushes later reaches onVoipRubyRegistrationCommandReceived.
                // The input itself is sorted inside initSignUp.
                RubyCloudManager.getInstance().registerRubyCloudListener(this);
                initSignUp(email);
                break;

            case R.id.resend:
                DebugLog.logDebug(TAG, "onClick(): click resend button");
                if (mode == 3) {
                    DebugLog.logError(TAG, "Already click resend button");
                    return;
                }

                // Resend accepts only an email, since it always goes through sendMailByServer.
                if (!WalletUtils.isValidEmail(email)) {
                    showToastFromResource(R.string.oobe_email_is_invalid);
                    return;
                }

                if (!WalletUtils.isNetworkAvailable(getContext())) {
                    showToastFromResource(R.string.oobe_email_sign_up_check_network);
                    return;
                }

                RubyCloudManager.getInstance().registerRubyCloudListener(this);
                // Mode 3 is set before sending, so the progress bar shows and a repeat click is
                // refused until the result arrives.
                setMode(3);
                sendMailByServer();
                break;

            case R.id.button_regenerate_key:
                DebugLog.logDebug(TAG, "onClick: click re-generate button");
                onRegenerateKeyButtonClick();
                break;

            case R.id.pair_cardkey:
                DebugLog.logDebug(TAG, "onClick: click pair card button");
                onRegisterByCardButtonClick();
                break;

            case R.id.exit:
                DebugLog.logDebug(TAG, "onClick: click exit button");
                onExitButtonClick();
                break;

            case R.id.scan_qr_code_button:
                DebugLog.logDebug(TAG,"onClick(): click qr code button");
                emailRegisterListener.onScanQrCode();
                break;

            case R.id.vip_button:
                DebugLog.logDebug(TAG,"onClick(): click vip button");
                emailRegisterListener.onVipClick();
                break;
            default:
                break;
        }
    }

    /**
     * Creates the handler before any view or click exists. If the "extra_restore_account_key"
     * argument holds JSON that GsonDeserializer turns into a KeyDeviceItem, restore mode is on.
     * Missing arguments, or JSON that yields null, keep normal sign-up mode.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        DebugLog.logDebug(TAG, "onCreate()");
        super.onCreate(savedInstanceState);
        handler = new MsgHandler(this);
        // Set mode
        restoreMode = 0;
        mode = 0;
        Bundle args = getArguments();
        if (args != null) {
            final String bRestoreAccountKey =  args.getString("extra_restore_account_key");
            DebugLog.logDebugFormat(TAG, "onCreate: bRestoreAccountKey = %b", bRestoreAccountKey);
            KeyDeviceItem restoreKeyDeviceItem = GsonDeserializer.fromJson2(bRestoreAccountKey, KeyDeviceItem.class);
            if (restoreKeyDeviceItem != null) {
                DebugLog.logDebugFormatIfEnabled(TAG, "onCreate: Restore key device name = %s", restoreKeyDeviceItem.name);
                restoreMode = 1;
            }
        }
    }

    /**
     * Every button and the image buttons use this fragment as their click listener. The field also
     * gets the text watcher and the editor action listener. The card button is made visible here,
     * whatever the layout says.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final View layout = inflater.inflate(R.layout.fragment_sign_up_email, container, false);

        mailButtonContainer = (LinearLayout) layout.findViewById(R.id.mailButtonContainer);

        emailEditText = (EditText) layout.findViewById(R.id.mailEditText);
        emailEditText.addTextChangedListener(this);
        emailEditText.setOnEditorActionListener(this);
        descriptionText = (TextView) layout.findViewById(R.id.sign_up_description);
        resetAccountKeyContainer = (LinearLayout) layout.findViewById(R.id.resetAccountKeyButtonContainer);

        //mail  button container
        signUpButton = (Button) layout.findViewById(R.id.sign_up);
        signUpButton.setOnClickListener(this);
        resendButton = (Button) layout.findViewById(R.id.resend);
        resendButton.setOnClickListener(this);
        progressBar = (ProgressBar) layout.findViewById(R.id.sign_up_progress);
        // SRC_IN keeps the spinner's shape and paints it red.
        progressBar.getIndeterminateDrawable().setColorFilter(Color.RED,
                PorterDuff.Mode.SRC_IN);

        //reset key container
        Button regenerateAccountKeyButton = (Button) layout.findViewById(R.id.button_regenerate_key);
        regenerateAccountKeyButton.setOnClickListener(this);

        //exit
        Button exitButton = (Button) layout.findViewById(R.id.exit);
        exitButton.setOnClickListener(this);

        Button registerByCardButton = (Button) layout.findViewById(R.id.pair_cardkey);
        registerByCardButton.setVisibility(View.VISIBLE);
        registerByCardButton.setOnClickListener(this);

        ImageView qrCodeButton = (ImageView)layout.findViewById(R.id.scan_qr_code_button);
        qrCodeButton.setImageResource(R.drawable.qr_code);
        qrCodeButton.setOnClickListener(this);

        ImageView vipButton = (ImageView)layout.findViewById(R.id.vip_button);
        vipButton.setOnClickListener(this);

        return layout;
    }

    /**
     * Unregisters from the cloud so no more commands arrive, and removes queued messages, so no
     * refresh or result posted earlier runs after destroy.
     */
    @Override
    public void onDestroy() {
        DebugLog.logDebug(TAG, "onDestroy()");
        RubyCloudManager.getInstance().unregisterRubyCloudListener(this);
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // IME_MASK_ACTION strips flag bits from actionId, so DONE still matches when the keyboard
        // adds flags. The sign-up click fires only when updateUi has enabled the button.
        if ((actionId & EditorInfo.IME_MASK_ACTION) == EditorInfo.IME_ACTION_DONE) {
            DebugLog.logDebug(TAG, "onEditorAction: IME_ACTION_DONE");
            if (signUpButton != null) {
                if (signUpButton.isEnabled()) {
                    DebugLog.logDebug(TAG, "ActionButton: performClick");
                    signUpButton.performClick();
                } else {
                    DebugLog.logWarn(TAG, "ActionButton is disable");
                }
            }
        }
        // Returns false, so the action is not marked consumed and the default editor handling
        // still runs.
        return false;
    }

    /**
     * Reapplies the layout for the current mode each time the screen becomes visible, including
     * the first time, after onViewCreated has filled the field.
     */
    @Override
    public void onStart() {
        DebugLog.logDebug(TAG, "onStart()");
        super.onStart();
        updateUi();
    }

    @Override
    public void onStop() {
        DebugLog.logDebug(TAG, "onStop()");
        super.onStop();
    }

    /**
     * Only logs. A contact sync does not change this screen.
     */
    @Override
    public void onSyncRubyCloudAllContacts() {
        DebugLog.logDebug(TAG, "onSyncRubyCloudAllContacts()");
    }

    /**
     * In restore mode, locks the field and fills it with the saved sign-up contact's email. A
     * missing contact only logs and leaves the field empty; an empty email also shows the
     * invalid-email toast.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (restoreMode == 1) {
            DebugLog.logWarn(TAG, "onViewCreated: mode is restore mode, EmailEditText should be set disable");
            emailEditText.setEnabled(false);
            ContactShortcut contactShortcut = SharedPrefManager.getInstance(getContext()).loadSignUpContact();
            if (contactShortcut == null) {
                DebugLog.logError(TAG, "onViewCreated: signUpContact should not be null");
                return;
            }

            String email = contactShortcut.getEmail();
            if (TextUtils.isEmpty(email)) {
                DebugLog.logError(TAG, "onViewCreated: signUpContact should not be empty");
                showToastFromResource(R.string.oobe_email_is_invalid);
                return;
            }

            DebugLog.logDebugFormatIfEnabled(TAG, "onViewCreated: sign up email = %s", email);
            emailEditText.setText(email);
        }
    }

    /**
     * If the command carries a userToken, sign-up restarts through initSignUp with that token.
     * Otherwise the command is stored and the path is chosen. With no saved sign-up token, it goes
     * to the card. With a saved token it must be normal mode, and then key-server permission and a
     * URL decide. A soft key goes to the key server. An R2 key array goes to the card for an
     * admin, and otherwise to mode 4. Neither goes to the card for an admin, and otherwise to the
     * key server.
     */
    @Override
    public void onVoipRubyRegistrationCommandReceived(VoipRubyRegistrationCommand data) {
        DebugLog.logDebugFormat(TAG, "onVoipRubyRegistrationCommandReceived(): mMode = %d", restoreMode);
        if (emailRegisterListener == null) {
            DebugLog.logError(TAG, "onVoipRubyRegistrationCommandReceived: " +
                    "mOnEmailRegisterListener should not be null");
            return;
        }
        // Needs a saved domain entrance even on the token branch, and silently stops without one.
        DomainEntrance domainEntrance = SharedPrefManager.getInstance().loadDomainEntrance();
        if (domainEntrance == null) {
            DebugLog.logError(TAG, "onVoipRubyRegistrationCommandReceived: domainEntrance should not be null");
            return;
        }
        // On this branch registrationCommand is not updated, so the regenerate and card buttons
        // keep any earlier command.
        if(!TextUtils.isEmpty(data.userToken)){
            DebugLog.logDebugFormatIfEnabled(TAG, "onVoipRubyRegistrationCommandReceived: userToken = %s", data.userToken);
            initSignUp(data.userToken);
        }else{
            // initSignUp clears this value on every attempt and saves it again only for tokens
            // that are neither X account ids nor eight-letter codes. After an email sign-up it is
            // empty, and an empty value sends this branch to onRegisterByCard.
            final boolean bUseSignUpTokenRegistration = !TextUtils.isEmpty(SharedPrefManager.getInstance().loadSignUpContactUserToken());
            String email = emailEditText.getText().toString().trim();
            // Each branch below ends with a break out of this labeled block, so exactly one
            // registration route or setMode(4) runs per command.
            mail_oobe_normal_oobe_mode:
            {// Normal Email OOBE Mode
                // Compute register key mode: an admin user is not asked to regenerate the account key
                registrationCommand = data;

                final boolean bIsAdminRole = registrationCommand.isAdminRole();
                final boolean bHasKeyServerSoftKey = registrationCommand.hasKeyServerSoftKey();
                final boolean bHasR2KeyArray = registrationCommand.hasR2KeyArray();
                DebugLog.logDebugFormat(TAG, "onVoipRubyRegistrationCommandReceived: bIsAdminRole = %b, " +
                                "bHasKeyServerSoftKey = %b, bHasR2KeyArray = %b",
                        bIsAdminRole, bHasKeyServerSoftKey, bHasR2KeyArray);

                if (bUseSignUpTokenRegistration) {
                    if (restoreMode != 0) {
                        DebugLog.logError(TAG, "onVoipRubyRegistrationCommandReceived: " +
                                "UserTokenRegistration should be OOBE mode");
                        return;
                    }
                    final boolean bHasKeyServerAccessPermission = domainEntrance.hasKeyServerAccessPermission();
                    final String keyServerUrl = domainEntrance.getKeyServerURL();
                    DebugLog.logDebugFormat(TAG, "onVoipRubyRegistrationCommandReceived: "
                            + "bHasKeyServerAccessPermission = %b", bHasKeyServerAccessPermission);
                    DebugLog.logDebugFormat(TAG, "onVoipRubyRegistrationCommandReceived: "
                            + "keyServerURL = %s", keyServerUrl);
                    // Worked case: a non-admin with key-server permission and a URL, no soft key,
                    // and an R2 key array ends at setMode(4). That shows the regenerate-key
                    // choice, which is then answered by onRegenerateKeyButtonClick or
                    // onRegisterByCardButtonClick.
                    if (bHasKeyServerAccessPermission && !TextUtils.isEmpty(keyServerUrl)) {
                        if (bHasKeyServerSoftKey) {
                            emailRegisterListener.onRegisterByKeyServer(registrationCommand, false);
                            break mail_oobe_normal_oobe_mode;
                        } else if (bHasR2KeyArray) {
                            if (bIsAdminRole) {
                                DebugLog.logError(TAG, "onVoipRubyRegistrationCommandReceived: " +
                                        "find previous paired r2 card, but admin user need pair r2 card");
                                emailRegisterListener.onRegisterByCard(registrationCommand, email);
                                break mail_oobe_normal_oobe_mode;
                            } else {
                                DebugLog.logWarn(TAG, "onVoipRubyRegistrationCommandReceived: " +
                                        "ask user need regenerate account key when register to Key Server");
                                setMode(4);
                                break mail_oobe_normal_oobe_mode;
                            }
                        } else {
                            if (bIsAdminRole) {
                                DebugLog.logError(TAG, "onVoipRubyRegistrationCommandReceived: " +
                                        "not found soft key and not found previous paired r2 card, but admin user need pair r2 card");
                                emailRegisterListener.onRegisterByCard(registrationCommand, email);
                                break mail_oobe_normal_oobe_mode;
                            } else {
                                emailRegisterListener.onRegisterByKeyServer(registrationCommand, false);
                                break mail_oobe_normal_oobe_mode;
                            }
                        }
                    } else {
                        // Without permission or a key-server URL, the card is the only route left.
                        emailRegisterListener.onRegisterByCard(registrationCommand, email);
                        break mail_oobe_normal_oobe_mode;
                    }
                } else {
                    emailRegisterListener.onRegisterByCard(registrationCommand, email);
                    break mail_oobe_normal_oobe_mode;
                }
            }
        }
    }


    /**
     * Request codes for the activity results dispatched in onActivityResult. They must stay
     * distinct from each other, since any other code goes to super. REQUEST_REOOBE_PIN is the one
     * this class passes to startActivityForResult.
     */
    private static final int REQUEST_REOOBE_PIN = 1019;
    private static final int REQUEST_FREEMIUM_TOKEN= 1016;
    private static final int REQUEST_ADD_USER_TOKEN_QRCODE = 1014;
}
