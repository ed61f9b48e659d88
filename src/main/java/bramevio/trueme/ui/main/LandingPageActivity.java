/*
 * Shows an incoming two-factor request, or a secure-file request, and sends the user's answer back
 * through LandingPageManager. onCreate reads a JSON ConfirmResponse from the intent extras, picks
 * one of several layouts and sets up the option buttons; when a card signature is required it
 * starts a Bluetooth card launch whose progress arrives as MessageHandler messages. A button press
 * builds "challenge:option", signs it with the account key, adds a card signature when needed,
 * then sendResponseToAuthServerAfterSign runs an optional decrypt step before sendTwoFaResponse
 * and finish. The fields confirmResponse, isApprove and launchAndSignTask carry state across these
 * steps and their callbacks.
 */
package bramevio.trueme.ui.main;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.TextAppearanceSpan;
import android.util.Log;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import bramevio.trueme.cloud.ruby.Authenication.ConfirmResponse;
import bramevio.trueme.cloud.ruby.Authenication.Notifi2faType.RequestSign;
import bramevio.trueme.cloud.ruby.RubyCloudApi;
import bramevio.trueme.cloud.ruby.model.Auth52Notes;
import bramevio.trueme.cloud.ruby.model.RestfulError;
import bramevio.trueme.cloud.ruby.model.UploadQRCode;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.CreateQRCode;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.D2BoxCommodityPayItemInfo;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.GetMultiSignStatusResp;
import bramevio.trueme.cloud.ruby.model.d2.s3p2p.X3DecryptContentKeyPayload;
import bramevio.trueme.cloud.ruby.model.d2.s3p2p.X3SupportDecryptPayload;
import bramevio.trueme.model.AccountQrCodeManager;
import bramevio.trueme.model.ApplicationContextHelper;
import bramevio.trueme.model.KeyDeviceManager;
import bramevio.trueme.model.LandingPageManager;
import bramevio.trueme.model.NFCCallStatusManager;
import bramevio.trueme.model.Ruby2faManager;
import bramevio.trueme.model.SharedPrefManager;
import bramevio.trueme.model.SwitchboardManager;
import bramevio.trueme.model.models.KeyDeviceItem;
import bramevio.trueme.model.models.LandingPage2FAParam;
import bramevio.trueme.model.models.NFCWebUser2FAPayLoadInfo;
import bramevio.trueme.model.models.R2BoxWalletShareQrcode;
import bramevio.trueme.model.models.R2Drop2faPayLoadInfo;
import bramevio.trueme.ui.toolbox.d2box.D2BoxPaymentFinishActivity;
import bramevio.trueme.ui.toolbox.d2box.MultiSignStatusActivity;
import bramevio.trueme.ui.widget.BasePinCodeActivity;

import com.fiziico.r2.R;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.Gson;
import com.ix.r2.ruby.keyclient.KeyClientManager;
import com.ix.r2.ruby.keyclient.KeyServerProxyHelper;
import com.ix.r2.ruby.keyclient.interfaces.ECCryptoCallback;
import com.ix.r2.ruby.keyclient.interfaces.KeyServerProxy;
import com.ix.r2.ruby.keyclient.security.impl.SimpleECCryptoCallback;
import com.ix.r2.ruby.keyclient.util.DataUtil;
import com.ix.sdk.key.KeyAttacher;
import com.ix.sdk.key.KeyProxyManager;

import crypto.FileCryptoManager;
import callback.DecryptCallback;
import callback.DecryptCallback2;
import util.FileUtils;
import keyproxy.KeyProxy;
import app.keyclient.KeyServerManager;
import app.crypto2.TextDecryptHelper;
import app.contact.CurrentActivityTracker;
import app.util.BackgroundExecutor;
import app.util.DebugLog;
import app.util.FabricEvents;
import app.util.ImageDownloadTask;
import app.util.WalletUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.ref.WeakReference;
import java.security.MessageDigest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as the TextWatcher and editor-action listener for the note field and as the click listener
 * for the answer, dismiss, auth and back buttons. All view fields are looked up in onCreate, so
 * every handler assumes onCreate ran to the end for the current page type.
 */
public class LandingPageActivity extends BasePinCodeActivity implements TextWatcher, TextView.OnEditorActionListener, View.OnClickListener {
    static final String LOG_TAG = DebugLog.getTagPrefix() + "LandingPageActivity";

    /**
     * CARD_DETACH_DELAY_MS takes this same value, 60000 ms or 60 s: a card launch that reports
     * discovery finished or a detach arms MSG_CARD_CONNECT_TIMEOUT after it, and onLaunchDone or
     * onLaunchFail cancels the pending timeout first.
     */
    private static final Long CARD_TIMEOUT_MS = 60000L;
    private static final Long CARD_DETACH_DELAY_MS = CARD_TIMEOUT_MS;

    /**
     * Request code for the system Bluetooth-enable dialog started in runConnectTrioCard;
     * onActivityResult matches on it to decide whether to reconnect or finish.
     */
    private static final int REQUEST_TURN_ON_BT_ADAPTER = 1007;

    /**
     * Parsed in onCreate from the request's JSON options array and null when the request has none
     * or the JSON fails to parse. firstOption and secondOption hold options[0] and options[1] for
     * the one- and two-button layouts, and selectedOption is the text the click handlers append to
     * the challenge before signing.
     */
    private String[] options;
    private String firstOption = "";
    private String secondOption = "";
    private String selectedOption = "";

    /**
     * Read from the landing_page_state extra in onCreate. Only TYPE_2FA and
     * TYPE_2FA_REQUEST_STORE_FILE get past onCreate's switch; any other value, including -1 when
     * the extra is missing, finishes the activity.
     */
    private int pageType = 0;
    private static final int TYPE_2FA = 0;
    private static final int TYPE_SUPERVISOR = 1;
    private static final int TYPE_REQUEST_AUTH = 2;
    private static final int TYPE_2FA_REQUEST_STORE_FILE = 3;
    /**
     * Card and signing callbacks post these codes here rather than calling the UI methods
     * themselves, so the views change on the handler's thread; handleMessage maps each code to one
     * UI method.
     */
    MessageHandler messageHandler;
    /**
     * Each code has one branch in MessageHandler.handleMessage. MSG_SIGN_FAIL has package
     * visibility, so it can also be posted from elsewhere in the package.
     */
    private static final int MSG_CARD_NO_PAIRED = 1000;
    private static final int MSG_CARD_READY = 1001;
    private static final int MSG_CARD_RETRY = 1003;
    private static final int MSG_CARD_FAIL = 1004;

    static final int MSG_SIGN_FAIL = 1005;
    private static final int MSG_CARD_NO_EXIST = 1006;
    private static final int MSG_USER_NO_ACTION = 1007;
    private static final int MSG_CARD_CONNECT_FAIL = 1008;
    private static final int MSG_CARD_CONNECT_TIMEOUT = 1009;

    /**
     * Passed with serviceName into LandingPage2FAParam when the answer is sent; -1 and "2FA"
     * remain when the extras lack notificationId or service_name.
     */
    private int notificationId = -1;
    private String serviceName = "2FA";

    /**
     * Set true only by onApproveButtonClick. sendResponseToAuthServerAfterSign runs its decrypt
     * steps only when it is true, sendTwoFaResponse picks approve or reject by it, and onDestroy
     * rejects the card task only when it is false. Reject and cancel leave it false, so their
     * signed answers go out as rejects.
     */
    private boolean isApprove = false;

    private ImageView iconImage;
    private ImageView securePreviewImage;

    private TextView summaryText;
    private TextView domainText;
    private TextView serviceText;
    private TextView msgText;

    private EditText noteEditText;
    private EditText noteBEditText;
    private TextView startTimeText;
    private TextView expiredTimeText;
    private TextView noteMsg;
    private TextView userNameText;
    private TextView topicMsgText;
    private TextView createdQrCodeText;
    private TextView transferCreditGuideText;
    private TextView transferCreditUidText;
    private ImageView uploadQrCodeImage;
    private UploadQRCode uploadQRCode;
    private LinearLayout shareQrCodeLayout;

    private View cardStatusPanel;
    private TextView cardStatusText;
    private ProgressBar progressBar;
    private Spinner options2faSpinner;
    private View buttonPanel;
    private Button rejectButton;
    private Button approveButton;
    private Button dismissButton;
    private Button submitButton;

    private View spinnerPanel;
    private Spinner optionsSpinner;
    private Button noAuthButton;
    private Button authButton;

    /**
     * The task delivered by onLaunchDone in runConnectTrioCard. Card signing reuses it instead of
     * launching again, and runDisconnectTrioCard rejects it to end the card session. It stays null
     * until a launch from runConnectTrioCard succeeds.
     */
    private KeyServerProxyHelper.LaunchAndSignTask launchAndSignTask;
    /**
     * Parsed from the confirm_response extra and null when that extra is empty. Every signing and
     * decrypt step writes its results into this one object, which sendTwoFaResponse then hands to
     * LandingPageManager.
     */
    ConfirmResponse confirmResponse;

    private LandingPageManager landingPageManager;

    /**
     * Counts as a commodity payment only when non-null with a non-empty category; that single test
     * switches the layout, the option buttons, the back button's behaviour and the payment-finish
     * screen.
     */
    private D2BoxCommodityPayItemInfo commodityPayItemInfo;
    private ImageView pictureImage;
    private TextView quantityText;
    private TextView priceText;
    private TextView requestTypeText;

    /**
     * Holds the activity through a WeakReference so a delayed timeout message does not keep a
     * destroyed activity alive. Built with the no-argument Handler constructor, it runs on the
     * looper of the thread that creates it, which is onCreate's main thread, so each UI method it
     * calls touches views on that thread.
     */
    static class MessageHandler extends Handler {
        private WeakReference activityRef;

        MessageHandler(LandingPageActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // The raw WeakReference needs a cast back to the activity; get() returns null once the
            // activity has been collected, and that message is then dropped.
            LandingPageActivity activity = (LandingPageActivity) activityRef.get();
            if (activity == null || msg == null) {
                DebugLog.logWarn(LOG_TAG, "MsgHandler: activity or msg is null");
                return;
            }
            // Messages that reach a finishing activity are dropped, so a late timeout or card code
            // cannot change the views or start a new card connection while the page closes.
            if (activity.isFinishing()) {
                DebugLog.logWarnFormat(LOG_TAG, "MsgHandler: activity is null or activity is finishing, msg = %d", msg.what);
                return;
            }

            DebugLog.logDebugFormat(LOG_TAG, "MsgHandler: msg = %d", msg.what);

            switch (msg.what) {
                case MSG_CARD_NO_PAIRED:
                    activity.onNoPairedCard();
                    break;
                case MSG_CARD_READY:
                    activity.onCardReady();
                    break;
                case MSG_CARD_RETRY:
                    // A retry and a failure both reconnect through connectTrioCard, which resets
                    // the card UI first.
                    activity.connectTrioCard();
                    break;
                case MSG_CARD_FAIL:
                    DebugLog.logErrorIfEnabled(LOG_TAG, "MSG_CARD_FAIL -- retry");
                    activity.connectTrioCard();
                    break;
                case MSG_CARD_NO_EXIST:
                    activity.showNoTrioCardDismissButton();
                    break;
                case MSG_SIGN_FAIL:
                    activity.showOnlyDismissButton();
                    break;
                case MSG_USER_NO_ACTION:
                    // The card task is rejected before the dismiss-only state appears, so the card
                    // session does not stay open while the page waits for the user to dismiss it.
                    activity.runDisconnectTrioCard();
                    activity.showUserNoActionDismissButton();
                    break;
                case MSG_CARD_CONNECT_FAIL:
                    activity.showTrioCardConnectFailDismissButton(msg.arg1);
                    break;
                case MSG_CARD_CONNECT_TIMEOUT:
                    activity.showTrioCardConnectTimeoutDismissButton();
                    break;
            }
        }
    }

    // override method: TextWatcher
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }


    /**
     * Shrinks the note text from 30 to 20 once it holds anything besides whitespace; because of
     * the trim, a field of spaces keeps the larger size. noteEditText is assigned only in the note
     * and multi-sign layouts, and those are the only layouts that register this watcher.
     */
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (TextUtils.isEmpty(noteEditText.getText().toString().trim())) {
            noteEditText.setTextSize(30);
        } else {
            noteEditText.setTextSize(20);
        }
    }

    // override method: TextWatcher
    public void afterTextChanged(Editable s) {
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // The action id is masked with IME_MASK_ACTION so extra flag bits cannot hide a DONE
        // action. Both branches return false, so the editor still performs its default handling of
        // the key.
        if ((actionId & EditorInfo.IME_MASK_ACTION) != EditorInfo.IME_ACTION_DONE) {
            return false;
        }
        DebugLog.logDebug(LOG_TAG, "PhoneNumber: onEditorAction(): IME_ACTION_DONE");
        return false;
    }

    /**
     * Replaces the base class hook with an empty body; in this activity Bluetooth is requested in
     * runConnectTrioCard and the answer is handled in onActivityResult.
     */
    @Override
    protected void enableBluetoothAdapter() {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        DebugLog.logDebugFormat(LOG_TAG, "onActivityResult(): requestCode = %d, resultCode = %d", requestCode, resultCode);

        switch (requestCode) {
            case REQUEST_TURN_ON_BT_ADAPTER:
                DebugLog.logDebug(LOG_TAG, "onActivityResult: REQUEST_TURN_ON_BT_ADAPTER");
                // Only an accepted enable dialog retries the card connection, and only for
                // TYPE_2FA; a declined dialog finishes the page, since no card signature could be
                // made without Bluetooth.
                if (resultCode == RESULT_OK) {
                    DebugLog.logDebug(LOG_TAG, "ble turn on");
                    if (pageType == TYPE_2FA) {
                        runConnectTrioCard();
                    }
                } else {
                    DebugLog.logError(LOG_TAG, "finish activity");
                    finish();
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    public void onClick(final View v) {
        // Clicks arriving while the activity finishes are ignored, so a late tap cannot start a
        // second signing or send after the page has begun to close.
        if (isFinishing()) {
            DebugLog.logWarn(LOG_TAG, "onClick: activity is finishing");
            return;
        }

        switch (v.getId()) {
            case R.id.approve_button:
                DebugLog.logDebug(LOG_TAG, "onClick: approve button");
                onApproveButtonClick();
                // On a commodity payment the finish screen opens right after the approve flow has
                // started; signing continues asynchronously, so this screen can appear before the
                // response has gone out. Price is value divided by 10 to the power exp, e.g. value
                // "12345" with exp 2 gives 123.45.
                if (commodityPayItemInfo != null && !TextUtils.isEmpty(commodityPayItemInfo.category)){
                    if(confirmResponse != null && confirmResponse.voip2faMessage != null
                            && confirmResponse.voip2faMessage.requestSign != null){
                        double currency = 0.0 + Double.valueOf(commodityPayItemInfo.price.value) / Math.pow(10, commodityPayItemInfo.price.exp);
                        Intent intent = new Intent(this, D2BoxPaymentFinishActivity.class);
                        intent.putExtra("D2BoxPaymentFinishActivity.Commodity",
                                commodityPayItemInfo.category + " " + commodityPayItemInfo.type);
                        intent.putExtra("D2BoxPaymentFinishActivity.Credit", WalletUtils.formatAmountForCurrency("", currency));
                        // The request timestamp is in seconds; multiplying by 1000L gives the
                        // milliseconds formatDateTime takes and keeps the product in long
                        // arithmetic.
                        intent.putExtra("D2BoxPaymentFinishActivity.TimeStamp",
                                WalletUtils.formatDateTime(confirmResponse.voip2faMessage.requestSign.timestamp * 1000L));
                        // The picture URL extra is added only when present, so the finish screen
                        // gets no URL extra for a product without a small picture.
                        String urlString = commodityPayItemInfo.pictures_url.small;
                        if (!TextUtils.isEmpty(urlString)) {
                            intent.putExtra("D2BoxPaymentFinishActivity.URL", urlString);
                        }
                        startActivity(intent);
                    }
                }
                // After approve or reject, Auth52 requests also send the infoCenter broadcast;
                // dismiss, submit and back send none.
                if (confirmResponse.voip2faMessage.isAuth52()) {
                    sendBroadcast(new Intent("infoCenter"));
                }
                break;
            case R.id.reject_button:
                DebugLog.logDebug(LOG_TAG, "onClick: reject button");
                onRejectButtonClick();
                if (confirmResponse.voip2faMessage.isAuth52()) {
                    sendBroadcast(new Intent("infoCenter"));
                }
                break;
            case R.id.dismiss_button:
                DebugLog.logDebug(LOG_TAG, "onClick: dismiss button");
                onDismissButtonClick();
                break;
            // Submit replaces approve when more than two options show a spinner; it runs the same
            // approve flow, which then reads the spinner selection.
            case R.id.submit_button:
                DebugLog.logDebug(LOG_TAG, "onClick: submit button");
                onApproveButtonClick();
                break;
            case R.id.auth_button:
                DebugLog.logDebug(LOG_TAG, "onClick: auth button");
                onAuthButtonClick();
                break;
            case R.id.no_auth_button:
                DebugLog.logDebug(LOG_TAG, "onClick: no auth button");
                onNoAuthButtonClick();
                break;
            // Back on a commodity payment sends a signed Cancel answer through
            // onCancel2FAButtonClick; on any other request it only closes the page.
            case R.id.back:
                DebugLog.logDebug(LOG_TAG, "onClick: cancel back button");
                if (commodityPayItemInfo != null && !TextUtils.isEmpty(commodityPayItemInfo.category)) {
                    onCancel2FAButtonClick();
                } else {
                    finishIfAlive();
                }
                break;
            default:
                break;
        }
    }

    /* UI Event Handling Methods */
    private void onRejectButtonClick() {
        DebugLog.logDebug(LOG_TAG, "onRejectButtonClick(): mType = " + pageType);
        switch (pageType) {
            case TYPE_2FA:
                DebugLog.logDebug(LOG_TAG, "onRejectButtonClick: mType = TYPE_2FA");
                // Drops any pending MSG_USER_NO_ACTION so the no-action screen cannot replace the
                // signing state once the user has answered; approve and cancel do the same.
                messageHandler.removeMessages(MSG_USER_NO_ACTION);

                updateUIForCardSignedOrConnect();

                // Decrypt requests always answer NO on reject. Otherwise the second option is used
                // when there are at least two; with fewer, selectedOption keeps its current value,
                // "" at first, and the signed message is then the bare challenge.
                if (confirmResponse.isResponseDECRYPTType()) {
                    selectedOption = "NO";
                } else {
                    if (options != null && options.length >= 2) {
                        selectedOption = secondOption;
                    }
                }

                // A non-blank note replaces responseSign.ninjaPayload before signing, so the
                // comment travels with the answer; a blank note leaves the payload as it was
                // received.
                if (needsNoteInput() || isMultiSign2FA()) {
                    String noteInput = noteEditText.getText().toString().trim();
                    if (!TextUtils.isEmpty(noteInput)) {
                        confirmResponse.responseSign.ninjaPayload = noteInput;
                    }
                }

                signByAccountKeyAndCardThenSendResponse(selectedOption);
                break;
            case TYPE_REQUEST_AUTH:
                DebugLog.logDebug(LOG_TAG, "onRejectButtonClick: mType = TYPE_REQUEST_AUTH");
                // authOption only logs the option.
                authOption(options[1]);
                break;
            case TYPE_SUPERVISOR:
                DebugLog.logDebug(LOG_TAG, "onRejectButtonClick: mType = TYPE_SUPERVISOR");
                finish();
                break;
            case TYPE_2FA_REQUEST_STORE_FILE:
                DebugLog.logDebug(LOG_TAG, "onApproveButtonClick: mType = TYPE_2FA_REQUEST_STORE_FILE");
            default:
                break;
        }
    }

    /**
     * Hands the ConfirmResponse, with every signature and decrypt result already written into it,
     * to LandingPageManager as an approve or a reject. It must run after the signing callbacks
     * have filled the response in; in this class it is called at the end of the sending paths of
     * sendResponseToAuthServerAfterSign and of decryptX3ContentKey.
     */
    final void sendTwoFaResponse() {
        DebugLog.logDebug(LOG_TAG, "response2fa()");

        if (isApprove) {
            landingPageManager.landingPageOnclickApprove(new LandingPage2FAParam(pageType, notificationId, serviceName, confirmResponse));
        } else {
            landingPageManager.landingPageOnclickReject(new LandingPage2FAParam(pageType, notificationId, serviceName, confirmResponse));
        }
    }

    private void onAuthButtonClick() {
        DebugLog.logDebug(LOG_TAG, "onAuthButtonClick()");
        // Passes the spinner panel's selected item, as text, to authOption.
        authOption(optionsSpinner.getSelectedItem().toString());
    }

    private void onNoAuthButtonClick() {
        DebugLog.logDebug(LOG_TAG, "onNoAuthButtonClick()");
        finish();
    }

    /**
     * Only TYPE_2FA answers a cancel. isApprove stays false, so the signed "challenge:Cancel"
     * message goes out through the reject path and onDestroy later rejects any card task.
     */
    private void onCancel2FAButtonClick() {
        DebugLog.logDebug(LOG_TAG, "onCancel2FAButtonClick(): mType = " + pageType);
        switch (pageType) {
            case TYPE_2FA:
                DebugLog.logDebug(LOG_TAG, "onCancel2FAButtonClick: mType = TYPE_2FA");
                messageHandler.removeMessages(MSG_USER_NO_ACTION);

                updateUIForCardSignedOrConnect();

                selectedOption = "Cancel";

                signByAccountKeyAndCardThenSendResponse("Cancel");
                break;
            default:
                break;
        }
    }

    /**
     * Rejects any live card task before finishing; with no task, runDisconnectTrioCard only logs
     * and returns, so dismiss always closes the page.
     */
    private void onDismissButtonClick() {
        DebugLog.logDebug(LOG_TAG, "onDismissButtonClick()");
        runDisconnectTrioCard();
        finish();
    }

    /**
     * Ends the page after a response has been sent. It does not reject the card task itself: after
     * an approval onDestroy leaves the task alone because isApprove is true, while after a reject
     * or cancel onDestroy rejects it.
     */
    final void disconnectAndFinish() {
        DebugLog.logDebug(LOG_TAG, "ifRunDisconnectTrioCardAndFinish()");
        if (launchAndSignTask != null) {
            DebugLog.logWarn(LOG_TAG, "ifRunDisconnectTrioCardAndFinish: has mKeyServerSignTask, need call reject");
        }
        finish();
    }

    private void onApproveButtonClick() {
        DebugLog.logDebug(LOG_TAG, "onApproveButtonClick(): mType = " + pageType);
        // isApprove is set before signing starts because sendResponseToAuthServerAfterSign and
        // onDestroy both read it.
        isApprove = true;
        switch (pageType) {
            case TYPE_2FA:
                DebugLog.logDebug(LOG_TAG, "onApproveButtonClick: mType = TYPE_2FA");
                messageHandler.removeMessages(MSG_USER_NO_ACTION);

                updateUIForCardSignedOrConnect();
                if (confirmResponse.isResponseDECRYPTType()) {
                    selectedOption = "YES";
                } else {
                    // Option choice by count: none gives "", so the challenge is signed alone; one
                    // or two use the first option; more than two use the first option on a
                    // commodity payment, where only two buttons show, and otherwise the spinner's
                    // selection, e.g. ["A","B","C"] with the spinner on "B" signs "challenge:B". A
                    // null options array leaves selectedOption unchanged.
                    if (options != null) {
                        if (options.length == 0) {
                            selectedOption = "";
                        } else if (options.length == 1 || options.length == 2) {
                            selectedOption = firstOption;
                        } else {
                            if(commodityPayItemInfo != null && !TextUtils.isEmpty(commodityPayItemInfo.category)){
                                selectedOption = firstOption;
                            }else{
                                selectedOption = options2faSpinner.getSelectedItem().toString();
                            }
                        }
                    }
                }

                if (needsNoteInput() || isMultiSign2FA()) {
                    String noteInput = noteEditText.getText().toString().trim();
                    if (!TextUtils.isEmpty(noteInput)) {
                        confirmResponse.responseSign.ninjaPayload = noteInput;
                    }
                }

                signByAccountKeyAndCardThenSendResponse(selectedOption);
                break;

            case TYPE_REQUEST_AUTH:
                DebugLog.logDebug(LOG_TAG, "onApproveButtonClick: mType = TYPE_REQUEST_AUTH");
                // A request-auth page answers approve with options[0], as reject answers with
                // options[1].
                authOption(options[0]);
                break;

            case TYPE_SUPERVISOR:
                DebugLog.logDebug(LOG_TAG, "onApproveButtonClick: mType = TYPE_SUPERVISOR");
                finish();
                break;

            case TYPE_2FA_REQUEST_STORE_FILE:
                DebugLog.logDebug(LOG_TAG, "onApproveButtonClick: mType = TYPE_2FA_REQUEST_STORE_FILE");
            default:
                break;
        }
    }

    /* UI Operation Methods */
    private void connectTrioCard() {
        DebugLog.logDebug(LOG_TAG, "connectTrioCard()");

        updateUIForCardSignedOrConnect();

        // An activated card key needs no Bluetooth launch, so the buttons are enabled at once and
        // signing later uses the account key proxy as the card proxy. For any other key, a
        // TYPE_2FA page first detaches the key client and then starts the launch.
        if (isCardTypeActivated()) {
            onCardReady();
        } else {
            if (pageType == TYPE_2FA) {
                DebugLog.logDebug(LOG_TAG, "TYPE_2FA: disconnectKeyServer()");
                disconnectKeyServer();
            }
            runConnectTrioCard();
        }
    }

    /**
     * Stores the request payload in SharedPrefManager for two service names: for R2Drop Login only
     * when the payload's room ID equals, ignoring case, the room ID saved earlier, and for Ninja
     * Web User Login in every case. Other services store nothing. Each sending path calls it just
     * before sendTwoFaResponse, for rejects as well as approvals.
     */
    final void saveR2Drop2FAPayload() {
        DebugLog.logDebug(LOG_TAG, "saveR2Drop2FAPayload()");
        Context context = ApplicationContextHelper.getInstance().getContext();
        if (Ruby2faManager.getInstance(context).isVoipMessageServiceName(confirmResponse, "R2Drop Login")) {
            FabricEvents.r2drop2faEvent();
            String payloadJsonString = confirmResponse.voip2faMessage.getRequestSignPayload();
            R2Drop2faPayLoadInfo r2drop2faPayLoadInfo = new R2Drop2faPayLoadInfo(payloadJsonString);

            String payload_roomID = r2drop2faPayLoadInfo.mRoomID;
            String create_roomID = SharedPrefManager.getInstance().loadR2DropRoomID();
            DebugLog.logInfo(LOG_TAG, "saveR2Drop2FAPayload: [R2_DROP_LOGIN] payload_roomID = " + payload_roomID);
            DebugLog.logInfo(LOG_TAG, "saveR2Drop2FAPayload: [R2_DROP_LOGIN] create_roomID = " + create_roomID);
            // equalsIgnoreCase is called on the payload's room ID, so that value must be non-null;
            // a null stored room ID simply fails the match and nothing is saved.
            if (payload_roomID.equalsIgnoreCase(create_roomID)) {
                SharedPrefManager.getInstance().save2faPayLoad(payloadJsonString);
            }
        } else if (Ruby2faManager.getInstance(context).isVoipMessageServiceName(confirmResponse, "Ninja Web User Login")) {
            String payloadJsonString = confirmResponse.voip2faMessage.getRequestSignPayload();
            NFCWebUser2FAPayLoadInfo nfcWebUser2FAPayLoadInfo = new NFCWebUser2FAPayLoadInfo(payloadJsonString);
            DebugLog.logInfo(LOG_TAG, "saveR2Drop2FAPayload: [nfcWebUser2FAPayLoadInfo] payloadJsonString = " + payloadJsonString);
            SharedPrefManager.getInstance().save2faPayLoad(payloadJsonString);
        }
    }

    private void runConnectTrioCard() {
        DebugLog.logDebug(LOG_TAG, "runConnectTrioCard()");
        // Without a ConfirmResponse there is no message to launch with, so the method posts
        // MSG_CARD_FAIL, which the handler answers with connectTrioCard.
        if (confirmResponse == null) {
            DebugLog.logError(LOG_TAG, " runConnectTrioCard: mConfirmResponse should not be null");
            messageHandler.sendEmptyMessage(MSG_CARD_FAIL);
            return;
        }

        //check bluetooth
        BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
        // A device with no Bluetooth adapter only logs, leaving the connecting state on screen.
        // With Bluetooth off, the system enable dialog is shown and onActivityResult calls this
        // method again when the user accepts.
        if (btAdapter != null) {
            if (!btAdapter.isEnabled()) {
                DebugLog.logError(LOG_TAG, "connectNewKeyDevice: CardType, BT off");
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableBtIntent, REQUEST_TURN_ON_BT_ADAPTER);
            } else {
                // The launch uses confirmResponse.getMessage() as it stands now; signing sets a
                // new message later and signs that text through the returned task. The callbacks
                // only post handler codes: discovery finished and detach restart the timeout,
                // launch done and launch fail cancel it, and no paired key posts
                // MSG_CARD_NO_PAIRED.
                KeyServerManager.launchAndSignEntry(confirmResponse.getMessage(), new KeyServerProxyHelper.KeyServerKeyDiscoverAndLaunchCallback() {

                    @Override
                    public void onDiscoverFinished() {
                        DebugLog.logWarn(LOG_TAG, "launchAndSignEntry [onDiscoverFinished]");
                        // Removing before re-posting keeps a single pending timeout, so every
                        // discovery or detach restarts the full 60 s count instead of queueing a
                        // second one.
                        messageHandler.removeMessages(MSG_CARD_CONNECT_TIMEOUT);
                        messageHandler.sendEmptyMessageDelayed(MSG_CARD_CONNECT_TIMEOUT, CARD_DETACH_DELAY_MS);
                    }

                    @Override
                    public void onNoPairedKey() {
                        DebugLog.logError(LOG_TAG, "launchAndSignEntry [onNoPairedKey]");
                        messageHandler.sendEmptyMessage(MSG_CARD_NO_PAIRED);
                    }

                    @Override
                    public void onLaunchDone(final KeyServerProxyHelper.LaunchAndSignTask signTask) {
                        DebugLog.logDebug(LOG_TAG, "launchAndSignEntry [onLaunchDone]");
                        messageHandler.removeMessages(MSG_CARD_CONNECT_TIMEOUT);
                        // The task is stored before MSG_CARD_READY is posted, so it is in place by
                        // the time onCardReady makes the buttons clickable and signing looks for
                        // it.
                        launchAndSignTask = signTask;
                        messageHandler.sendEmptyMessage(MSG_CARD_READY);
                    }

                    @Override
                    public void onLaunchFail(final int status, final KeyServerProxy.Error error, final int retryLimit) {
                        DebugLog.logDebug(LOG_TAG, "launchAndSignEntry [onLaunchFail], error = " + error + ", code = " + retryLimit);
                        messageHandler.removeMessages(MSG_CARD_CONNECT_TIMEOUT);
                        // arg1 carries retryLimit to showTrioCardConnectFailDismissButton.
                        messageHandler.sendMessage(messageHandler.obtainMessage(MSG_CARD_CONNECT_FAIL, retryLimit, 0));
                    }

                    @Override
                    public void onDetached() {
                        DebugLog.logDebug(LOG_TAG, "launchAndSignEntry [onDetached]");
                        messageHandler.removeMessages(MSG_CARD_CONNECT_TIMEOUT);
                        messageHandler.sendEmptyMessageDelayed(MSG_CARD_CONNECT_TIMEOUT, CARD_DETACH_DELAY_MS);
                    }

                    @Override
                    public void onAttached() {
                        DebugLog.logDebug(LOG_TAG, "launchAndSignEntry [onAttached]");
                    }

                    @Override
                    public void onAttaching() {
                        DebugLog.logDebug(LOG_TAG, "launchAndSignEntry [onAttaching]");
                    }
                });
            }
        } else {
            DebugLog.logError(LOG_TAG, "connectNewKeyDevice: CardType, btAdapter should not be null");
        }
    }

    private void runDisconnectTrioCard() {
        DebugLog.logDebug(LOG_TAG, "runDisconnectTrioCard()");
        if (launchAndSignTask == null) {
            DebugLog.logWarn(LOG_TAG, "runDisconnectTrioCard: sign task is null, no runConnectTrioCard");
            return;
        }
        launchAndSignTask.reject();
    }

    /**
     * Signs the QR JSON with the account key and, on success, shows a credit QR built from the
     * data and the signature. The SHA-256 digest only guards the step: SHA-256 always yields 32
     * bytes, so the error message appears when hashing throws or strData is empty. digestData
     * starts as an empty array so an exception falls into that error branch.
     */
    private void generateQRCode(final CreateQRCode createQrCode) {
        Context context = ApplicationContextHelper.getInstance().getContext();
        final String createQRCodeJsonString = createQrCode.strData;
        DebugLog.logInfo(LOG_TAG, "[generate_qrcode] createQRCodeJsonString = " + createQRCodeJsonString);

        // getBytes uses the platform default charset, which is UTF-8 on Android, to get the bytes
        // that are hashed.
        byte[] dataPlanText = createQRCodeJsonString.getBytes();
        byte[] digestData = new byte[0];
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            md.update(dataPlanText);
            digestData = md.digest();
        } catch (Exception e) {
            DebugLog.logError(LOG_TAG, "[generate_qrcode] receiveApproveReply, exception: " + e.toString());
        }

        if (0 == digestData.length || 0 == dataPlanText.length) {
            DebugLog.logDebug(LOG_TAG, "[generate_qrcode] digestData/planData is null");
            showMessageById(R.string.button_generate_qrcode_api_error_msg_title, true);
        } else {
            KeyProxy keyProxy = KeyProxyManager.getInstance().getActiveKeyProxy();
            // With no active key proxy, nothing is signed and no message is shown; the page keeps
            // its current layout.
            if (keyProxy == null) {
                DebugLog.logError(LOG_TAG, "[generate_qrcode] activeKeyProxy should not be null");
                return;
            }

            KeyAttacher.signByAccountKey(
                    context,
                    keyProxy,
                    createQRCodeJsonString,
                    KeyProxy.SignatureFormat.RS_FORMAT,
                    new KeyAttacher.SignCallback() {
                        @Override
                        public void onSucceeded(String strSignedSignature) {
                            DebugLog.logDebug(LOG_TAG, "[generate_qrcode] signByAccountKey: onSucceeded()");

                            DebugLog.logInfo(LOG_TAG, "[generate_qrcode] signByAccountKey, signedSignature = " + strSignedSignature);

                            UploadQRCode upLoadQRCode = new UploadQRCode(createQrCode.strData, strSignedSignature, createQrCode.coin_name);

                            try {
                                // uploadQRCode is assigned only after strData parses as a JSON
                                // object; a string that is not JSON throws first, leaving the
                                // field unchanged and no QR shown.
                                JSONObject jsonObject = new JSONObject(createQrCode.strData);
                                uploadQRCode = upLoadQRCode;

                                // The credit amount is counts.value divided by 10 to the power
                                // counts.exp, e.g. "500" with exp 2 gives 5.0. Missing counts, or
                                // an empty value, means showCreditQRCode is not called and no QR
                                // appears.
                                if (createQrCode.counts != null && !TextUtils.isEmpty(createQrCode.counts.value)) {
                                    double creditAmount = 0.0 + Double.valueOf(createQrCode.counts.value) / Math.pow(10, createQrCode.counts.exp);
                                    showCreditQRCode(creditAmount);
                                }
                            } catch (Exception e) {
                                DebugLog.logDebug(LOG_TAG, "[generate_qrcode] signByAccountKey, exception = " + e);
                            }
                        }

                        @Override
                        public void onFailed(int result) {
                            DebugLog.logError(LOG_TAG, "[generate_qrcode] signByAccountKey: onFailed()");
                        }
                    }
            );
        }
    }

    /**
     * Final step once every signature is in place, reached from the account-key callback or from a
     * card onSigned. Rejects and plain sign requests send at once; approved decrypt and X3
     * requests first run a decrypt whose callback sends. Each path that sends also finishes the
     * page, while failures post MSG_SIGN_FAIL so that only dismiss remains.
     */
    private void sendResponseToAuthServerAfterSign() {
        DebugLog.logDebug(LOG_TAG, "sendResponseToAuthServerAfterSign()");

        if (confirmResponse == null) {
            DebugLog.logDebug(LOG_TAG, "sendResponseToAuthServerAfterSign: mConfirmResponse should not be null");
            return;
        }
        // Decrypt approvals derive a shared secret from the challenge, read as a hex public key,
        // and store the derived bytes as hex text in the response before sending. A non-zero
        // retCode posts MSG_SIGN_FAIL and nothing is sent.
        if (confirmResponse.isResponseDECRYPTType() && isApprove) {
            // case: 2FA Decrypt
            processEciesDecrypt(confirmResponse.getChallenge(), new SimpleECCryptoCallback() {
                @Override
                public void onECDHSharedSecretReady(int retCode, byte[] sharedSecret, byte[] derivedResult) {
                    if (retCode == 0) {
                        confirmResponse.setDecryptResult(DataUtil.bytesToHexString(derivedResult));

                        saveR2Drop2FAPayload();
                        sendTwoFaResponse();

                        disconnectAndFinish();
                    } else {
                        DebugLog.logError(LOG_TAG, "sendResponseToAuthServerAfterSign: deriveAccountKeyShareSecret onFail:" + retCode);
                        messageHandler.sendEmptyMessage(MSG_SIGN_FAIL);
                    }
                }
            });
        } else if (confirmResponse.isResponseSignType() && isApprove) {
            // An "x3 secret tuple" request goes through X3KeyDecryptCallback before
            // anything is sent. A decrypt-content-key request puts the decrypted key into
            // ninjaPayload first.
            boolean bX3Secret = isX3SecretTuple();
            // The request payload JSON is parsed into X3SupportDecryptPayload; when it or its
            // secretTuple is null, the method returns without sending or finishing, and the page
            // stays in its signing state.
            if (bX3Secret) {
                DebugLog.logInfo(LOG_TAG, "isX3SecretTuple: mConfirmResponse = " + new Gson().toJson(confirmResponse));
                String payloadJsonString = confirmResponse.voip2faMessage.getRequestSignPayload();
                DebugLog.logInfo(LOG_TAG, "isX3SecretTuple: requestSign payload = " + new Gson().toJson(payloadJsonString));
                X3SupportDecryptPayload decryptPayload = new Gson().fromJson(payloadJsonString, X3SupportDecryptPayload.class);
                if (decryptPayload != null) {
                    X3SupportDecryptPayload.SecretTuple secretTuple = decryptPayload.secretTuple;
                    if (secretTuple != null) {
                        DebugLog.logInfo(LOG_TAG, "isX3SecretTuple: secretTuple = " + new Gson().toJson(secretTuple));
                        String encryptedKey = secretTuple.encryptedKey;
                        String selfPublicKey = secretTuple.selfPublicKey;
                        String uid = secretTuple.uid;
                        String ephemeralPublicKey = secretTuple.ephemeralPublicKey;
                        String aesContentIV = secretTuple.aesContentIV;
                        decryptX3EncryptedKey(decryptPayload, encryptedKey, selfPublicKey, uid, ephemeralPublicKey, aesContentIV);
                    }
                }
            } else {
                // Content-key requests parse the same payload shape; decryptX3ContentKey does the
                // sending once the key has been decrypted.
                boolean bDecryptKey = isDecryptContentKey();
                if (bDecryptKey) {
                    DebugLog.logInfo(LOG_TAG, "isX3DecryptContentkey: mConfirmResponse = " + new Gson().toJson(confirmResponse));
                    String payloadJsonString = confirmResponse.voip2faMessage.getRequestSignPayload();
                    DebugLog.logInfo(LOG_TAG, "isX3DecryptContentkey: requestSign payload = " + new Gson().toJson(payloadJsonString));
                    X3SupportDecryptPayload decryptPayload = new Gson().fromJson(payloadJsonString, X3SupportDecryptPayload.class);
                    if (decryptPayload != null) {
                        X3SupportDecryptPayload.SecretTuple secretTuple = decryptPayload.secretTuple;
                        if (secretTuple != null) {
                            DebugLog.logInfo(LOG_TAG, "isX3DecryptContentkey: secretTuple = " + new Gson().toJson(secretTuple));
                            String encryptedKey = secretTuple.encryptedKey;
                            String selfPublicKey = secretTuple.selfPublicKey;
                            String uid = secretTuple.uid;
                            String ephemeralPublicKey = secretTuple.ephemeralPublicKey;
                            String aesContentIV = secretTuple.aesContentIV;
                            decryptX3ContentKey(decryptPayload, encryptedKey, selfPublicKey, uid, ephemeralPublicKey, aesContentIV);
                            return;
                        }
                    }
                } else {
                    // Approved sign requests of any other service type are saved, sent and
                    // finished straight away.
                    saveR2Drop2FAPayload();
                    sendTwoFaResponse();

                    disconnectAndFinish();
                }
            }
        } else {
            // normal case
            saveR2Drop2FAPayload();
            sendTwoFaResponse();

            disconnectAndFinish();
        }
    }

    /**
     * Each failure screen sets its own status text, hides the progress bar and leaves dismiss as
     * the only button; this one follows MSG_CARD_NO_EXIST.
     */
    private void showNoTrioCardDismissButton() {
        DebugLog.logDebug(LOG_TAG, "showNoTrioCardDismissButton()");
        cardStatusText.setText(R.string.splash_key_connect_fail);
        progressBar.setVisibility(View.INVISIBLE);

        showOnlyDismissButton();
    }

    /**
     * Hides approve, reject and submit so no further answer can be sent; dismiss then rejects any
     * card task and finishes. Every failure code in MessageHandler ends here.
     */
    private void showOnlyDismissButton() {
        DebugLog.logDebug(LOG_TAG, "showOnlyDismissButton()");
        dismissButton.setVisibility(View.VISIBLE);
        approveButton.setVisibility(View.GONE);
        rejectButton.setVisibility(View.GONE);
        submitButton.setVisibility(View.GONE);
    }

    /**
     * Reads uploadQRCode in three places: the label here, the background bitmap and the logo and
     * transaction ID in onPostExecute. The field is cleared at the end of onPostExecute in every
     * case, so each QR needs a fresh generateQRCode call.
     */
    private void showCreditQRCode(double currency) {
        DebugLog.logDebug(LOG_TAG, "showCreditQRCode()");
        shareQrCodeLayout.setVisibility(View.VISIBLE);
        String showCurrency = WalletUtils.formatAmountForCurrency(uploadQRCode.coin_name, currency);
        String creditContentText = getResources().getString(R.string.license_effective_credits, showCurrency);
        // For the X Point coin, the text USDT in the formatted label is replaced by the xcoin_name
        // string.
        if ("X Point".equalsIgnoreCase(uploadQRCode.coin_name)) {
            creditContentText = creditContentText.replace("USDT", getString(R.string.xcoin_name));
        }
        createdQrCodeText.setText(creditContentText);
        new AsyncTask<Void, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Void... params) {
                if (uploadQRCode == null) {
                    DebugLog.logError(LOG_TAG, "createEnglishQRCodeWithLogo: uploadQRCode is null");
                    return null;
                }
                // getCreditQrCode builds the bitmap off the main thread; a null result shows the
                // API error message instead of an image.
                return AccountQrCodeManager.getInstance().getCreditQrCode(uploadQRCode);
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                if (bitmap != null) {
                    Context context = ApplicationContextHelper.getInstance().getContext();
                    // The QR side starts at 125 dp in pixels and grows when the screen is more
                    // than 1.8 times wider than that. E.g. on a 1080 px screen where 125 dp is 250
                    // px, 1080 / 250 exceeds 1.8, so the side becomes 1080 / 1.8 = 600 px.
                    int size = WalletUtils.dpToPx(125.0f, getApplicationContext());
                    double minMargin = 1.8;
                    if (WalletUtils.getScreenWidthPx() / size > minMargin) {
                        size = (int) (WalletUtils.getScreenWidthPx() / minMargin);
                    }
                    // add logo
                    Bitmap owlQrcode;
                    // The X Point coin gets addLogoV2 and every other coin addLogo; the logo is
                    // added before scaling, so it scales together with the code.
                    if ("X Point".equalsIgnoreCase(uploadQRCode.coin_name)) {
                        owlQrcode = AccountQrCodeManager.getInstance().addLogoV2(bitmap, context);
                    } else {
                        owlQrcode = AccountQrCodeManager.getInstance().addLogo(bitmap, context);
                    }
                    // Passing filter=false skips bilinear filtering when scaling, so the module
                    // edges stay hard instead of blurred.
                    Bitmap scaledBitmap = Bitmap.createScaledBitmap(owlQrcode, size, size, false);
                    uploadQrCodeImage.setImageBitmap(scaledBitmap);
                    uploadQrCodeImage.setVisibility(View.VISIBLE);

                    try {
                        JSONObject jsonObject = new JSONObject(uploadQRCode.strData);
                        // optString returns "" when the JSON has no transactionID, so the success
                        // line then shows an empty ID; a strData that is not JSON hides nothing
                        // and only clears the field early.
                        String transactionID = jsonObject.optString("transactionID");
                        transferCreditUidText.setVisibility(View.VISIBLE);
                        transferCreditUidText.setText(getString(R.string.notification_message_point_credit_transfer_success, transactionID));
                    } catch (Exception e) {
                        DebugLog.logError(LOG_TAG, "showCreditQRCode is null = " + e);
                        uploadQRCode = null;
                    }
                } else {
                    uploadQrCodeImage.setVisibility(View.GONE);
                    showMessageById(R.string.button_generate_qrcode_api_error_msg_title, true);
                }
                uploadQRCode = null;
            }
        }.execute();
    }

    /**
     * Request-auth pages swap the two-factor button panel for the spinner panel with its auth and
     * no-auth buttons.
     */
    private void showPanel(int panelType) {
        DebugLog.logDebug(LOG_TAG, "showPanel()");
        if (panelType == TYPE_REQUEST_AUTH) {
            spinnerPanel.setVisibility(View.VISIBLE);
            buttonPanel.setVisibility(View.GONE);
        }
    }

    private void showTrioCardConnectFailDismissButton(int code) {
        DebugLog.logDebug(LOG_TAG, "showTrioCardConnectFailDismissButton()");
        cardStatusText.setText(getString(R.string.auth_2fa_connect_trio_card_fail));
        progressBar.setVisibility(View.INVISIBLE);

        showOnlyDismissButton();
    }

    private void showTrioCardConnectTimeoutDismissButton() {
        DebugLog.logDebug(LOG_TAG, "showTrioCardConnectTimeoutDismissButton()");
        cardStatusText.setText(R.string.auth_2fa_connect_trio_card_timeout);
        progressBar.setVisibility(View.INVISIBLE);

        showOnlyDismissButton();
    }

    private void showUserNoActionDismissButton() {
        DebugLog.logDebug(LOG_TAG, "showUserNoActionDismissButton()");
        cardStatusText.setText(R.string.auth_2fa_user_no_any_action);
        progressBar.setVisibility(View.INVISIBLE);

        showOnlyDismissButton();
    }

    /**
     * Sets the preview for the secure-file page on a BackgroundExecutor thread. File type 1 gets
     * the PDF icon and type 6 the document icon. Type 2 decrypts the file of the same name under
     * files/secretFiles/mediaFiles, decodes it with decodeSquareBitmap512, hands a JPEG of it to
     * storeStream under the original path and then fades it in on the UI thread.
     */
    private void secureFilePreview(final String path) {
        DebugLog.logDebug(LOG_TAG, "secureFilePreview()");
        DebugLog.logInfo(LOG_TAG, "secureFilePreview: path = " + path);


        final Context context = ApplicationContextHelper.getInstance().getContext();

        BackgroundExecutor.getInstance().execute(new Runnable(){
            @Override
            public void run() {
                int fileType = WalletUtils.getFileTypeFromPath(path);
                String fileName = WalletUtils.getFileName(path);

                if (fileType == 1) {
                    securePreviewImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_pdf));
                }

                if (fileType == 6) {
                    securePreviewImage.setImageDrawable(getResources().getDrawable(R.drawable.document_icon));
                }

                if (fileType == 2) {
                    DebugLog.logVerbose(LOG_TAG, "thumbnail not existed, something wrong! " + WalletUtils.getFileName(path));
                    String filePrefixOld = getFilesDir().getPath() + File.separator + "secretFiles" + File.separator + "mediaFiles";
                    final String mediaPath = filePrefixOld + File.separator + fileName;
                    DebugLog.logInfo(LOG_TAG, "secureFilePreview: mediaPath = " + mediaPath);
                    // decryptFileWithKey answers through DecryptCallback; this caller needs only
                    // the byte-buffer form, so the path form has an empty body.
                    FileCryptoManager.getInstance(context).decryptFileWithKey(mediaPath, new DecryptCallback() {
                        @Override
                        public void onDecrypted(final byte[] buffer) {
                            // A null buffer or an image that fails to decode leaves the preview as
                            // it was; no error is shown to the user.
                            if (buffer != null) {
                                final Bitmap bitmap = FileUtils.decodeSquareBitmap512(buffer);
                                if (bitmap == null) {
                                    return;
                                }
                                ByteArrayOutputStream bao = new ByteArrayOutputStream();
                                // The bitmap is re-encoded as JPEG at quality 70 and passed to
                                // FileCryptoManager.storeStream with the original path.
                                bitmap.compress(Bitmap.CompressFormat.JPEG, 70, bao);
                                ByteArrayInputStream inputStream = new ByteArrayInputStream(bao.toByteArray());
                                FileCryptoManager.getInstance(context).storeStream(inputStream, path);

                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        DebugLog.logVerbose(LOG_TAG, "thumbnail attached path : " + path);

                                        if (bitmap != null) {
                                            if (!bitmap.isRecycled()) {
                                                // The mosaic drawable sits in the foreground over
                                                // the bitmap, which is set as the background, then
                                                // the whole view fades in from alpha 0 to 1 over 500
                                                // ms.
                                                securePreviewImage.setImageResource(R.drawable.mosaic);
                                                BitmapDrawable bg = new BitmapDrawable(getResources(), bitmap);
                                                securePreviewImage.setBackground(bg);

                                                Animation anim = new AlphaAnimation(0.0f, 1.0f);
                                                anim.setDuration(500);
                                                securePreviewImage.startAnimation(anim);
                                            }

                                        }
                                    }
                                });
                            }

                        }

                        @Override
                        public void onDecrypted(String decryptedPath) {}

                        @Override
                        public void onFailed(int i, String reason) {
                            DebugLog.logError(LOG_TAG, "decryptFileToBuffer onFailed: " + reason);
                        }
                    });
                }
            }
        });
    }

    /**
     * Enables the buttons at full opacity. The rule that more than two options shows submit
     * instead of approve, except on a commodity payment, must match updateUIForCardSignedOrConnect
     * and onCreate.
     */
    private void onCardReady() {
        DebugLog.logDebug(LOG_TAG, "onCardReady()");
        cardStatusText.setText(R.string.auth_2fa_trio_card_is_connected);
        progressBar.setVisibility(View.INVISIBLE);
        approveButton.setAlpha(1.0f);
        approveButton.setClickable(true);
        rejectButton.setAlpha(1.0f);
        rejectButton.setClickable(true);
        submitButton.setAlpha(1.0f);
        submitButton.setClickable(true);
        dismissButton.setVisibility(View.GONE);

        // E.g. three options on a plain request show submit with the spinner, while three options
        // on a commodity payment keep approve and reject.
        if (options != null && options.length > 2 && (commodityPayItemInfo == null || TextUtils.isEmpty(commodityPayItemInfo.category))) {
            approveButton.setVisibility(View.GONE);
            submitButton.setVisibility(View.VISIBLE);
        } else {
            approveButton.setVisibility(View.VISIBLE);
            submitButton.setVisibility(View.GONE);
        }
    }

    /**
     * The counterpart of onCardReady: dims the three answer buttons to 30% opacity and makes them
     * unclickable while a card connects or a signature runs. Every answer calls it first, so a
     * second tap cannot start another signing; only onCardReady makes the buttons clickable again.
     */
    private void updateUIForCardSignedOrConnect() {
        DebugLog.logDebug(LOG_TAG, "updateUIForCardSignedOrConnect()");
        cardStatusText.setText(R.string.auth_2fa_connect_trio_card_message);
        approveButton.setAlpha(0.3f);
        approveButton.setClickable(false);
        rejectButton.setAlpha(0.3f);
        rejectButton.setClickable(false);
        submitButton.setAlpha(0.3f);
        submitButton.setClickable(false);
        progressBar.setVisibility(View.VISIBLE);
        dismissButton.setVisibility(View.GONE);

        if (options != null && options.length > 2 && (commodityPayItemInfo == null || TextUtils.isEmpty(commodityPayItemInfo.category))) {
            approveButton.setVisibility(View.GONE);
            submitButton.setVisibility(View.VISIBLE);
        } else {
            approveButton.setVisibility(View.VISIBLE);
            submitButton.setVisibility(View.GONE);
        }
    }

    /**
     * Reached from the onNoPairedKey callback of either launch; the page can then only be
     * dismissed.
     */
    private void onNoPairedCard() {
        DebugLog.logDebug(LOG_TAG, "onNoPairedCard()");
        cardStatusText.setText(R.string.auth_2fa_no_paired_trio_card);
        progressBar.setVisibility(View.INVISIBLE);

        showOnlyDismissButton();
    }

    /* Mobile Key Signing */
    private void signByAccountKeyAndCardThenSendResponse(String option) {
        DebugLog.logDebugFormat(LOG_TAG, "signByAccountKeyAndCardThenSendResponseToAuthServer(): option = %s", option);

        // Three preconditions are checked in turn, a ConfirmResponse, an active key proxy and a
        // logged-in key; each failure posts MSG_SIGN_FAIL, leaving only the dismiss button.
        if (confirmResponse == null) {
            DebugLog.logError(LOG_TAG, " signByAccountKeyAndCardThenSendResponseToAuthServer: mConfirmResponse should not be null");
            messageHandler.sendEmptyMessage(MSG_SIGN_FAIL);
            return;
        }


        final KeyProxy keyProxy = KeyProxyManager.getInstance().getActiveKeyProxy();
        if (keyProxy == null) {
            DebugLog.logError(LOG_TAG, "signByAccountKeyAndCardThenSendResponseToAuthServer: activeKeyProxy should not be null");
            messageHandler.sendEmptyMessage(MSG_SIGN_FAIL);
            return;
        }

        // check Key login status
        if (!keyProxy.isLogin()) {
            DebugLog.logError(LOG_TAG, "signByAccountKeyAndCardThenSendResponseToAuthServer: activeKeyProxy is not login");
            messageHandler.sendEmptyMessage(MSG_SIGN_FAIL);
            return;
        }

        String signedMessage = TextUtils.isEmpty(option) ? confirmResponse.getChallenge() : confirmResponse.getChallenge() + ":" + option;
        // The text is stored on the response so the card path signs exactly what the account key
        // signs; both read it back through getMessage.
        confirmResponse.setMessage(signedMessage);

        final Context context = ApplicationContextHelper.getInstance().getContext();

        KeyAttacher.signByAccountKey(
                context,
                keyProxy,
                confirmResponse.getMessage(),
                KeyProxy.SignatureFormat.RS_FORMAT,
                new KeyAttacher.SignCallback() {
                    @Override
                    public void onSucceeded(String strSignedSignature) {
                        DebugLog.logDebug(LOG_TAG, "signByAccountKeyAndCardThenSendResponseToAuthServer, signByAccountKey: onSucceeded");
                        confirmResponse.setAccountSignature(strSignedSignature);

                        DebugLog.logInfo(LOG_TAG, "signByAccountKeyAndCardThenSendResponseToAuthServer, signByAccountKey: onSucceeded strSignedSignature = " + strSignedSignature);

                        // The account signature is already stored on confirmResponse here;
                        // isRequireCardSignature alone decides whether a second, card signature
                        // follows.
                        if (!confirmResponse.isRequireCardSignature()) {
                            DebugLog.logDebug(LOG_TAG, "signByAccountKeyAndCardThenSendResponseToAuthServer, no need Card to sign");
                            sendResponseToAuthServerAfterSign();
                        } else {
                            DebugLog.logDebug(LOG_TAG, "signByAccountKeyAndCardThenSendResponseToAuthServer, need Card to sign");
                            final String plainTextStringToSign = confirmResponse.getMessage();
                            final byte[] plainTextByteArray = plainTextStringToSign.getBytes();
                            // The card cannot sign empty text. The message is the challenge with
                            // an optional suffix, so it is empty only when the challenge is empty
                            // and no option was appended.
                            if (plainTextByteArray.length == 0) {
                                DebugLog.logError(LOG_TAG,
                                        "signByAccountKeyAndCardThenSendResponseToAuthServer, performLaunchAndSign: onLaunchDone, plainTextByteArray should not be empty");
                                messageHandler.sendEmptyMessage(MSG_SIGN_FAIL);
                                return;
                            }

                            // Reuses the task delivered by onLaunchDone in runConnectTrioCard, so
                            // the card is not launched a second time.
                            if (launchAndSignTask != null) {
                                launchAndSignTask.performUserKeySign(plainTextStringToSign, new KeyServerProxyHelper.KeyServerUserKeySignResult() {
                                    @Override
                                    public void onSigned(String userPublicKey, String signature) {
                                        DebugLog.logDebug(LOG_TAG, "signByAccountKeyAndCardThenSendResponseToAuthServer: mKeyServerSignTask.performUserKeySign, onSigned");
                                        // Both the card public key and the signature must be
                                        // non-empty; either one missing shows the dismiss-only
                                        // state and nothing is sent.
                                        if (TextUtils.isEmpty(userPublicKey)) {
                                            DebugLog.logError(LOG_TAG,
                                                    "signByAccountKeyAndCardThenSendResponseToAuthServer: mKeyServerSignTask.performUserKeySign, onSigned, userPublicKey should not be empty");
                                            messageHandler.sendEmptyMessage(MSG_SIGN_FAIL);
                                            return;
                                        }
                                        if (TextUtils.isEmpty(signature)) {
                                            DebugLog.logError(LOG_TAG,
                                                    "signByAccountKeyAndCardThenSendResponseToAuthServer: mKeyServerSignTask.performUserKeySign, onSigned, signature should not be empty");
                                            messageHandler.sendEmptyMessage(MSG_SIGN_FAIL);
                                            return;
                                        }

                                        DebugLog.logInfo(LOG_TAG, "signByAccountKeyAndCardThenSendResponseToAuthServer: userPublicKey = " + userPublicKey);

                                        confirmResponse.setCardPublicKey(userPublicKey);
                                        confirmResponse.setCardSignature(signature);

                                        sendResponseToAuthServerAfterSign();
                                    }

                                    @Override
                                    public void onSignFail(KeyServerProxy.Error error, int code) {
                                        DebugLog.logErrorFormat(LOG_TAG,
                                                "signByAccountKeyAndCardThenSendResponseToAuthServer: mKeyServerSignTask.performUserKeySign, code = %d",
                                                code
                                        );
                                        messageHandler.sendEmptyMessage(MSG_SIGN_FAIL);
                                    }
                                });
                            } else {
                                // With no launched task, a card is found now: an activated card
                                // key uses the account key proxy, otherwise the first device from
                                // getPairedCardTypeDeviceList(true, true) supplies one. An empty
                                // list posts MSG_CARD_FAIL, which reconnects, and a null proxy
                                // fails the signing.
                                KeyDeviceManager keyDeviceManager = KeyDeviceManager.getInstance(context);

                                KeyDeviceItem activeKey = keyDeviceManager.getActivatedKeyDevice();
                                if (activeKey == null) {
                                    DebugLog.logError(LOG_TAG, "signByAccountKeyAndCardThenSendResponseToAuthServer, signByAccountKey: onSucceeded, activeKey should not be null");
                                    messageHandler.sendEmptyMessage(MSG_SIGN_FAIL);
                                    return;
                                }

                                KeyProxy activeCardKeyProxy;

                                if (activeKey.isCardType()) {
                                    activeCardKeyProxy = keyProxy;
                                } else {
                                    KeyDeviceItem[] pairedKeyList = KeyDeviceManager.getInstance(context).getPairedCardTypeDeviceList(true, true);
                                    if (pairedKeyList.length <= 0) {
                                        DebugLog.logError(LOG_TAG, "signByAccountKeyAndCardThenSendResponseToAuthServer, signByAccountKey: onSucceeded, pairedCardTypeDeviceList should not be empty");
                                        messageHandler.sendEmptyMessage(MSG_CARD_FAIL);
                                        return;
                                    }
                                    activeCardKeyProxy = pairedKeyList[0].getKeyProxyFromHexString();
                                }
                                if (activeCardKeyProxy == null) {
                                    DebugLog.logError(LOG_TAG, "signByAccountKeyAndCardThenSendResponseToAuthServer, signByAccountKey: onSucceeded, activeCardKeyProxy should not be null");
                                    messageHandler.sendEmptyMessage(MSG_SIGN_FAIL);
                                    return;
                                }

                                // This second launch reports through the same handler codes as
                                // runConnectTrioCard but signs inside onLaunchDone instead of
                                // posting MSG_CARD_READY. The task it receives is the callback
                                // parameter, which shadows the field, so the launchAndSignTask
                                // field is not updated by this launch.
                                KeyServerManager.launchAndSignEntry(confirmResponse.getMessage(), new KeyServerProxyHelper.KeyServerKeyDiscoverAndLaunchCallback() {
                                    @Override
                                    public void onLaunchDone(final KeyServerProxyHelper.LaunchAndSignTask launchAndSignTask) {
                                        DebugLog.logDebug(LOG_TAG, "launchAndSignEntry [onLaunchDone]");
                                        if (launchAndSignTask == null) {
                                            DebugLog.logError(LOG_TAG, "launchAndSignEntry [onLaunchDone]: task should not be null");
                                            messageHandler.sendEmptyMessage(MSG_SIGN_FAIL);
                                            return;
                                        }

                                        // The connect timeout is cleared before signing, so a 60 s
                                        // timer armed at discovery does not replace the page with
                                        // the timeout screen while the card signs.
                                        messageHandler.removeMessages(MSG_CARD_CONNECT_TIMEOUT);
                                        launchAndSignTask.performUserKeySign(plainTextStringToSign, new KeyServerProxyHelper.KeyServerUserKeySignResult() {
                                            @Override
                                            public void onSigned(String userPublicKey, String signature) {
                                                DebugLog.logDebug(LOG_TAG, "signByAccountKeyAndCardThenSendResponseToAuthServer: mKeyServerSignTask.performUserKeySign, onSigned");
                                                if (TextUtils.isEmpty(userPublicKey)) {
                                                    DebugLog.logError(LOG_TAG,
                                                            "signByAccountKeyAndCardThenSendResponseToAuthServer: mKeyServerSignTask.performUserKeySign, onSigned, userPublicKey should not be empty");
                                                    messageHandler.sendEmptyMessage(MSG_SIGN_FAIL);
                                                    return;
                                                }
                                                if (TextUtils.isEmpty(signature)) {
                                                    DebugLog.logError(LOG_TAG,
                                                            "signByAccountKeyAndCardThenSendResponseToAuthServer: mKeyServerSignTask.performUserKeySign, onSigned, signature should not be empty");
                                                    messageHandler.sendEmptyMessage(MSG_SIGN_FAIL);
                                                    return;
                                                }

                                                DebugLog.logInfo(LOG_TAG, "signByAccountKeyAndCardThenSendResponseToAuthServer: userPublicKey = " + userPublicKey);

                                                confirmResponse.setCardPublicKey(userPublicKey);
                                                confirmResponse.setCardSignature(signature);

                                                sendResponseToAuthServerAfterSign();
                                            }

                                            @Override
                                            public void onSignFail(KeyServerProxy.Error error, int code) {
                                                DebugLog.logErrorFormat(LOG_TAG,
                                                        "signByAccountKeyAndCardThenSendResponseToAuthServer: mKeyServerSignTask.performUserKeySign, code = %d",
                                                        code
                                                );
                                                messageHandler.sendEmptyMessage(MSG_SIGN_FAIL);
                                            }
                                        });
                                    }

                                    @Override
                                    public void onNoPairedKey() {
                                        DebugLog.logError(LOG_TAG, "launchAndSignEntry [onNoPairedKey]");
                                        messageHandler.sendEmptyMessage(MSG_CARD_NO_PAIRED);
                                    }

                                    @Override
                                    public void onLaunchFail(final int status, final KeyServerProxy.Error error, final int retryLimit) {
                                        DebugLog.logDebug(LOG_TAG, "launchAndSignEntry [onLaunchFail], error = " + error + ", code = " + retryLimit);
                                        messageHandler.removeMessages(MSG_CARD_CONNECT_TIMEOUT);
                                        messageHandler.sendMessage(messageHandler.obtainMessage(MSG_CARD_CONNECT_FAIL, retryLimit, 0));
                                    }

                                    @Override
                                    public void onDetached() {
                                        DebugLog.logDebug(LOG_TAG, "launchAndSignEntry [onDetached]");
                                        messageHandler.removeMessages(MSG_CARD_CONNECT_TIMEOUT);
                                        messageHandler.sendEmptyMessageDelayed(MSG_CARD_CONNECT_TIMEOUT, CARD_DETACH_DELAY_MS);
                                    }

                                    @Override
                                    public void onDiscoverFinished() {
                                        DebugLog.logWarn(LOG_TAG, "launchAndSignEntry [onDiscoverFinished]");
                                        messageHandler.removeMessages(MSG_CARD_CONNECT_TIMEOUT);
                                        messageHandler.sendEmptyMessageDelayed(MSG_CARD_CONNECT_TIMEOUT, CARD_DETACH_DELAY_MS);
                                    }

                                    @Override
                                    public void onAttached() {
                                        DebugLog.logDebug(LOG_TAG, "launchAndSignEntry [onAttached]");
                                    }

                                    @Override
                                    public void onAttaching() {
                                        DebugLog.logDebug(LOG_TAG, "launchAndSignEntry [onAttaching]");
                                    }
                                });
                            }
                        }
                    }

                    // An account-key failure stops before any card step; the result code is only
                    // logged and the page shows only dismiss.
                    @Override
                    public void onFailed(int result) {
                        DebugLog.logError(LOG_TAG, "signByAccountKeyAndCardThenSendResponseToAuthServer, signByAccountKey: onFailed, reason = " + result);
                        messageHandler.sendEmptyMessage(MSG_SIGN_FAIL);
                    }
                }

        );
    }

    /* Authentication Methods */
    private void authOption(String option) {
        DebugLog.logDebug(LOG_TAG, " authOption(): option = " + option);
    }

    /**
     * Converts a JSON array to strings with optString, keeping positions; a null array gives null
     * and an empty array an empty one, which onCreate treats like no options. E.g. ["Yes","No"]
     * gives {"Yes","No"}.
     */
    public static String[] toStringArray(JSONArray array) {
        if(array==null)
            return null;
        int length = array.length();
        String[] result = new String[length];
        for(int i=0; i< length; i++){
            result[i] = array.optString(i);
        }
        return result;
    }

    /* Key Checking Methods */
    private boolean isCardTypeActivated() {
        boolean isCard = false;
        final Context context = ApplicationContextHelper.getInstance().getContext();
        KeyDeviceManager keyDeviceManager = KeyDeviceManager.getInstance(context);
        KeyDeviceItem activeKey = keyDeviceManager.getActivatedKeyDevice();
        if (activeKey != null) {
            if (activeKey.isCardType()) {
                isCard = true;
            }
        }
        return isCard;
    }

    /**
     * onCreate uses this only for its log line; signing checks isLogin on the active proxy itself.
     */
    private boolean isKeyLoggedIn() {
        KeyProxyManager keyProxyManager = KeyProxyManager.getInstance();
        return keyProxyManager.isActiveKeyProxyLogin();
    }

    /* X3 Payload Processing */
    private void decryptX3ContentKey(final X3SupportDecryptPayload supportPayload, String encryptedKey, String selfPublicKey, String uid, String ephemeralPublicKey, String aesContentIV) {
        DebugLog.logDebug(LOG_TAG, "isX3SecretTuple: decryptX3EncryptedKey()");

        TextDecryptHelper.create().decryptEncryptedKey(encryptedKey, uid, selfPublicKey, ephemeralPublicKey, aesContentIV, new DecryptCallback2() {
            @Override
            public void onText(String rawKey) {
                DebugLog.logInfo(LOG_TAG, "isX3SecretTuple: decryptX3EncryptedKey: rawKey received");

                X3DecryptContentKeyPayload decryptPayload = new X3DecryptContentKeyPayload();
                decryptPayload.filePath = supportPayload.filePath;
                decryptPayload.fileSha1 = supportPayload.fileSha1;
                decryptPayload.groupId = supportPayload.groupId;
                decryptPayload.aes_content_key = rawKey;

                confirmResponse.responseSign.ninjaPayload = new Gson().toJson(decryptPayload);

                saveR2Drop2FAPayload();
                sendTwoFaResponse();

                disconnectAndFinish();
            }

            @Override
            public void onFailed(int code, String message) {
                Log.e(LOG_TAG, "isX3SecretTuple: decryptX3EncryptedKey: decryptEncryptedKeyHexString onFailed: error = " + code + ", reason = " + message);
                messageHandler.sendEmptyMessage(MSG_SIGN_FAIL);
            }
        });
    }

    /**
     * The new owner's uid and public key go with the payload to X3KeyDecryptCallback.
     * Sending then depends on that callback.
     */
    private void decryptX3EncryptedKey(final X3SupportDecryptPayload payloadData, String encryptedKey, String selfPublicKey, String uid, String ephemeralPublicKey, String aesContentIV) {
        DebugLog.logDebug(LOG_TAG, "isX3SecretTuple: decryptX3EncryptedKey()");
        final String newOwnerPublicKey = payloadData.newOwnerPublicKey;
        final String newOwnerUid = payloadData.new_owner_uid;
        TextDecryptHelper.create().decryptEncryptedKey(encryptedKey, uid, selfPublicKey, ephemeralPublicKey, aesContentIV,
                new X3KeyDecryptCallback(this, newOwnerUid, newOwnerPublicKey, payloadData));
    }

    /**
     * rawData is hex text turned into bytes under DATA_PUBLIC_KEY, e.g. "0a1b" becomes {0x0a,
     * 0x1b}. The active key server's EC crypto provider runs the TAG_ECIES_DECRYPT operation and
     * reports to eccrypto, whose onECDHSharedSecretReady carries the result.
     */
    private void processEciesDecrypt(String rawData, ECCryptoCallback eccrypto) {
        Bundle params = new Bundle();
        params.putByteArray("DATA_PUBLIC_KEY", DataUtil.hexStringToBytes(rawData));
        KeyServerProxy keyServerProxy = KeyServerManager.getActiveKeyServerProxy(this);
        keyServerProxy.getECCryptoProvider().processCryptoData("TAG_ECIES_DECRYPT", params, eccrypto);
    }

    /* Activity Lifecycle & Event Handling */
    @Override
    protected void onDestroy() {
        DebugLog.logDebug(LOG_TAG, "onDestroy()");
        if (messageHandler != null) {
            // Clearing every pending message first keeps a queued timeout or card code from
            // running after destroy. A 2FA page that was not approved, whether unanswered,
            // rejected or cancelled, then rejects its card task; an approved page leaves it alone.
            messageHandler.removeCallbacksAndMessages(null);
        }
        if (pageType == TYPE_2FA) {
            if (!isApprove) {
                runDisconnectTrioCard();
            }
        }
        super.onDestroy();
    }

    /**
     * Detaches the key client only when an active key exists and is not a card. A card key is used
     * directly, as in connectTrioCard.
     */
    private void disconnectKeyServer() {
        final Context context = ApplicationContextHelper.getInstance().getContext();
        KeyDeviceManager keyDeviceManager = KeyDeviceManager.getInstance(context);
        KeyDeviceItem activeKey = keyDeviceManager.getActivatedKeyDevice();
        if (activeKey == null) {
            return;
        }
        if (activeKey.isCardType()) {
            return;
        }
        KeyClientManager.getKeyClientInstance().detach();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Any touch hides the soft keyboard when a view has focus; the event is still passed on,
        // so taps reach their targets as usual.
        if (getCurrentFocus() != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(
                    INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Validates the launch, then builds the page in layers. Up to four setContentView calls may
     * run, the base activity_2fa and then the commodity, note and multi-sign layouts as their
     * tests match; each replaces the previous one, so the back listener is set again after each
     * and the shared views further down are looked up only after the final layout is in place.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        DebugLog.logDebug(LOG_TAG, "onCreate()");
        super.onCreate(savedInstanceState);

        // Created before any other step, because connectTrioCard near the end of onCreate and the
        // card callbacks post to it.
        messageHandler = new MessageHandler(this);
        RubyCloudApi.getInstance().reset();

        // The page continues only when NFCCallStatusManager reports calling state 3 or
        // SwitchboardManager reports state 0; any other pair of states finishes it at once.
        if (NFCCallStatusManager.getInstance().getCallingState() != 3
                && SwitchboardManager.getInstance(this).getCallingState() != 0) {
            DebugLog.logWarn(LOG_TAG, "onCreate: CallStatus should not be STATE_NONE");
            finish();
            return;
        }

        Bundle bundle = getIntent().getExtras();
        if (bundle == null) {
            DebugLog.logError(LOG_TAG, "onCreate: getExtras bundle is null");
            finish();
            return;
        }

        // A root-detection screen on top also ends the page before any layout is set.
        if (CurrentActivityTracker.getInstance().isRootDetectedActive()) {
            DebugLog.logError(LOG_TAG, "onCreate: top activity is RootDetectedActivity");
            finish();
            return;
        }

        landingPageManager = LandingPageManager.getInstance(this);

        setContentView(R.layout.activity_2fa);

        findViewById(R.id.back).setOnClickListener(this);

        // confirm_response carries the request as JSON. When it is empty, confirmResponse stays
        // null and none of the layout tests below run; a TYPE_2FA page then finishes in the
        // switch.
        String modifyDayString = bundle.getString("confirm_response", "");
        if (!TextUtils.isEmpty(modifyDayString)) {
            confirmResponse = ConfirmResponse.getConfirmResponceFromJsonString(modifyDayString);
            try {
                // The request message is tried as a commodity payment; a message that is not such
                // JSON throws, is caught and leaves the default layout. Only a non-empty category
                // switches to the commodity layout.
                commodityPayItemInfo = new Gson().fromJson(confirmResponse.getMsg(), D2BoxCommodityPayItemInfo.class);
                if (commodityPayItemInfo != null && !TextUtils.isEmpty(commodityPayItemInfo.category)) {
                    DebugLog.logInfo(LOG_TAG, "onCreate: TYPE_2FA, mD2BoxCommodityPayItemInfo = " + confirmResponse.getMsg());
                    setContentView(R.layout.d2_box_commodity_2fa_activity);

                    findViewById(R.id.actionbar).setVisibility(View.VISIBLE);
                    findViewById(R.id.back).setOnClickListener(this);

                    pictureImage = findViewById(R.id.picture_url);
                    quantityText = findViewById(R.id.quantity);
                    priceText = findViewById(R.id.price);
                    requestTypeText = findViewById(R.id.requestType);

                    // The small picture URL is downloaded into pictureImage; an empty URL leaves
                    // the layout's default image.
                    String urlString = commodityPayItemInfo.pictures_url.small;
                    if (!TextUtils.isEmpty(urlString)) {
                        new ImageDownloadTask(pictureImage).execute(urlString);
                    }
                }
            } catch (Exception e) {
                DebugLog.logWarn(LOG_TAG, "onCreate: no mD2BoxCommodityPayItemInfo, exception: " + e.toString());
            }

            // Approval requests that take a note get their own layout, replacing the commodity
            // layout if one was just set.
            if (needsNoteInput()) {
                setContentView(R.layout.r2_approve_2fa_info_activity);

                findViewById(R.id.back).setOnClickListener(this);

                String status = bundle.getString("landing_page_status", "");

                String qrcodeString = bundle.getString("landing_page_qrcode", "");
                // Gson returns null for an empty string, so an absent qrcode extra means no QR is
                // generated for ordinary requests.
                R2BoxWalletShareQrcode.Qrcode qrcode = new Gson().fromJson(qrcodeString, R2BoxWalletShareQrcode.Qrcode.class);

                TextView statusText = findViewById(R.id.actionbar).findViewById(R.id.actionbar_status);
                statusText.setVisibility(View.VISIBLE);

                userNameText = (TextView) findViewById(R.id.user_name);
                topicMsgText = (TextView) findViewById(R.id.topic_msg);
                noteMsg = (TextView) findViewById(R.id.note_msg);
                noteEditText = (EditText) findViewById(R.id.note_edit_text);
                noteEditText.addTextChangedListener(this);
                noteEditText.setOnEditorActionListener(this);
                noteEditText.setHint(getString(R.string.label_text_r2_approve_comment));
                // The action-mode callback refuses to start, which blocks the copy and paste
                // selection menu in the note field.
                noteEditText.setCustomSelectionActionModeCallback(new ActionMode.Callback() {
                    @Override
                    public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
                        return false;
                    }

                    @Override
                    public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
                        return false;
                    }

                    @Override
                    public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
                        return false;
                    }

                    @Override
                    public void onDestroyActionMode(ActionMode actionMode) {

                    }
                });
                noteBEditText = (EditText) findViewById(R.id.note_b_edit_text);
                startTimeText = (TextView) findViewById(R.id.startTime);
                expiredTimeText = (TextView) findViewById(R.id.expiredTime);
                TextView requestNote = (TextView) findViewById(R.id.requestNote);
                RelativeLayout buttonPanelRelation = (RelativeLayout) findViewById(R.id.button_panel_relation);
                TextInputLayout noteInputLayout = findViewById(R.id.note_input_layout);
                Auth52Notes auth52Notes;
                // The note field and buttons show only when the approver is a signed-up contact
                // email; the status switch below can hide them again.
                if (WalletUtils.isSignUpContactEmail(confirmResponse.voip2faMessage.requestSign.getApprover())) {
                    buttonPanelRelation.setVisibility(View.VISIBLE);
                    noteInputLayout.setVisibility(View.VISIBLE);
                } else {
                    buttonPanelRelation.setVisibility(View.GONE);
                    noteInputLayout.setVisibility(View.GONE);
                }
                // Status codes map to the action bar label: ">" ongoing, "e" expired, "qr" and "v"
                // done, "x" rejected. Every code but ">" hides the buttons and note field, and
                // done and rejected also show the second note holding the request's ninjaPayload.
                // An unknown code changes nothing here.
                switch (status) {
                    case ">":
                        statusText.setText(getString(R.string.label_text_r2_approve_status_ongoing));
                        break;
                    case "e":
                        statusText.setText(getString(R.string.label_text_r2_approve_status_expired));
                        buttonPanelRelation.setVisibility(View.GONE);
                        noteInputLayout.setVisibility(View.GONE);

                        break;
                    case "qr":
                    case "v":
                        statusText.setText(getString(R.string.label_text_r2_approve_status_done));
                        noteBEditText.setText(confirmResponse.voip2faMessage.requestSign.ninjaPayload);
                        findViewById(R.id.requestNote_b).setVisibility(View.VISIBLE);
                        findViewById(R.id.note_b_input_layout).setVisibility(View.VISIBLE);
                        requestNote.setText(R.string.label_text_r2_approve_note_a);
                        buttonPanelRelation.setVisibility(View.GONE);
                        noteInputLayout.setVisibility(View.GONE);
                        break;
                    case "x":
                        statusText.setText(getString(R.string.label_text_r2_approve_status_rejected));
                        noteBEditText.setText(confirmResponse.voip2faMessage.requestSign.ninjaPayload);
                        findViewById(R.id.requestNote_b).setVisibility(View.VISIBLE);
                        findViewById(R.id.note_b_input_layout).setVisibility(View.VISIBLE);
                        requestNote.setText(R.string.label_text_r2_approve_note_a);
                        buttonPanelRelation.setVisibility(View.GONE);
                        noteInputLayout.setVisibility(View.GONE);
                        break;
                }
                // Start and expiry times arrive in seconds and are multiplied by 1000L for
                // formatDateTime, as on the payment finish screen.
                startTimeText.setText(WalletUtils.formatDateTime(confirmResponse.voip2faMessage.requestSign.timestamp * 1000L));
                expiredTimeText.setText(WalletUtils.formatDateTime(confirmResponse.voip2faMessage.requestSign.getExpiredAt() * 1000L));

                topicMsgText.setText(getString(R.string.label_text_r2_approve_send_out) + " : " + confirmResponse.getMsg());
                // The request payload is read as Auth52Notes JSON; its notes field fills the note
                // message, and an empty payload parses to null and leaves the message blank.
                String notePayload = confirmResponse.voip2faMessage.requestSign.payload;
                DebugLog.logInfo(LOG_TAG, "onCreate: notePayload: " + notePayload);
                auth52Notes = new Gson().fromJson(notePayload, Auth52Notes.class);
                if (auth52Notes != null) {
                    noteMsg.setText(auth52Notes.notes);
                }

                // Only the local part of the client account is shown as the user name.
                userNameText.setText(WalletUtils.getLocalPart(confirmResponse.voip2faMessage.requestSign.getClientAccount()));

                transferCreditGuideText = (TextView) findViewById(R.id.transfer_credit_by_qrcode_guide);
                transferCreditUidText = (TextView) findViewById(R.id.transfer_credit_by_qrcode_uid);
                uploadQrCodeImage = (ImageView) findViewById(R.id.upload_qr_code_image);
                createdQrCodeText = (TextView) findViewById(R.id.createdQRCredit);
                shareQrCodeLayout = (LinearLayout) findViewById(R.id.share_qrcode);
                // A QR extra turns the page into a read-only result: the buttons and note field
                // hide and the signed credit QR is generated from the extra's strData and counts.
                if (qrcode != null) {
                    buttonPanelRelation.setVisibility(View.GONE);
                    noteInputLayout.setVisibility(View.GONE);
                    CreateQRCode createQRCode = new CreateQRCode();
                    createQRCode.strData = qrcode.strData;
                    createQRCode.counts = qrcode.counts;
                    generateQRCode(createQRCode);
                }

            }
            // X3 requests keep the layout chosen so far; this branch only logs the full request.
            if (isX3SecretTuple() || isX3Support() || isDecryptContentKey()) {
                DebugLog.logInfo(LOG_TAG, "onCreate: isX32FA()");
                DebugLog.logInfo(LOG_TAG, "onCreate: TYPE_2FA, isX32FA: mConfirmResponse = " + new Gson().toJson(confirmResponse));
            }
            // Multi-sign requests get the multi-sign layout last, so it wins over any earlier one.
            // Tapping its status label fetches the current multi-sign state from the cloud and
            // opens MultiSignStatusActivity with the response and the request as JSON; a failed
            // fetch only logs.
            if (isMultiSign2FA()) {
                DebugLog.logInfo(LOG_TAG, "onCreate: isMultiSign2FA()");
                DebugLog.logInfo(LOG_TAG, "onCreate: TYPE_2FA, isMultiSign2FA: mConfirmResponse = "
                        + new Gson().toJson(confirmResponse));

                setContentView(R.layout.r2_approve_2fa_multi_sign);

                findViewById(R.id.back).setOnClickListener(this);

                String status = bundle.getString("landing_page_status", "");

                String qrcodeString = bundle.getString("landing_page_qrcode", "");
                R2BoxWalletShareQrcode.Qrcode qrcode = new Gson().fromJson(qrcodeString, R2BoxWalletShareQrcode.Qrcode.class);

                String ms_option = bundle.getString("landing_page_ms_option", "") ;
                DebugLog.logInfo(LOG_TAG, "getMultiSignStatus: ms_option = " + ms_option);

                TextView statusText = findViewById(R.id.actionbar).findViewById(R.id.actionbar_status);
                statusText.setVisibility(View.VISIBLE);
                statusText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        DebugLog.logInfo(LOG_TAG, "getMultiSignStatus: mConfirmResponse.authId = "
                                + confirmResponse.voip2faMessage.getAuthId());
                        RubyCloudApi.getInstance().getMultiSignStatus(confirmResponse.voip2faMessage.getAuthId(), new bramevio.trueme.cloud.ruby.Callback.DefaultCallback() {
                            @Override
                            public void onSucceeded(Object object) {
                                handleMultiSignStatus((GetMultiSignStatusResp) object);
                            }

                            private void handleMultiSignStatus(GetMultiSignStatusResp resp) {
                                DebugLog.logDebug(LOG_TAG, "getMultiSignStatus: onSucceeded()");
                                DebugLog.logInfo(LOG_TAG, "getMultiSignStatus: res = " + new Gson().toJson(resp));
                                if (resp != null) {
                                    Intent intent = new Intent(getApplicationContext(), MultiSignStatusActivity.class);
                                    intent.putExtra("MultiSignStatusActivity.Resp", new Gson().toJson(resp));
                                    intent.putExtra("MultiSignStatusActivity.ConfirmResponse", new Gson().toJson(confirmResponse));
                                    startActivity(intent);
                                }
                            }

                            @Override
                            public void onFailed(RestfulError error) {
                                DebugLog.logError(LOG_TAG, "getMultiSignStatus: onFailed()");
                            }
                        });
                    }
                });

                userNameText = (TextView) findViewById(R.id.user_name);
                topicMsgText = (TextView) findViewById(R.id.topic_msg);
                noteMsg = (TextView) findViewById(R.id.note_msg);
                noteEditText = (EditText) findViewById(R.id.note_edit_text);
                noteEditText.setOnEditorActionListener(this);
                noteEditText.addTextChangedListener(this);
                noteEditText.setHint(getString(R.string.label_text_r2_approve_comment));
                noteEditText.setCustomSelectionActionModeCallback(new ActionMode.Callback() {
                    @Override
                    public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
                        return false;
                    }

                    @Override
                    public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
                        return false;
                    }

                    @Override
                    public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
                        return false;
                    }

                    @Override
                    public void onDestroyActionMode(ActionMode actionMode) {

                    }
                });
                noteBEditText = (EditText) findViewById(R.id.note_b_edit_text);
                startTimeText = (TextView) findViewById(R.id.startTime);
                expiredTimeText = (TextView) findViewById(R.id.expiredTime);
                TextView requestNote = (TextView) findViewById(R.id.requestNote);
                TextView requestMultiSignStatus = (TextView) findViewById(R.id.multi_sign_status);
                RelativeLayout buttonPanelRelation = (RelativeLayout) findViewById(R.id.button_panel_relation);
                TextInputLayout noteInputLayout = findViewById(R.id.note_input_layout);
                // An empty landing_page_ms_option shows the buttons and note field with On going.
                // Otherwise they hide and the status extra sets the label: "e" Expired, "x" No,
                // "v" Yes, anything else On going.
                if (TextUtils.isEmpty(ms_option)) {
                    findViewById(R.id.icon).setVisibility(View.GONE);
                    buttonPanelRelation.setVisibility(View.VISIBLE);
                    noteInputLayout.setVisibility(View.VISIBLE);
                    requestMultiSignStatus.setText("On going");
                } else {
                    findViewById(R.id.icon).setVisibility(View.GONE);
                    buttonPanelRelation.setVisibility(View.GONE);
                    noteInputLayout.setVisibility(View.GONE);
                    switch (status) {
                        case "e":
                            requestMultiSignStatus.setText("Expired");
                            break;
                        case "x":
                            requestMultiSignStatus.setText("No");
                            break;
                        case "v":
                            requestMultiSignStatus.setText("Yes");
                            break;
                        default:
                            requestMultiSignStatus.setText("On going");
                            break;
                    }
                }
                // A signed-up contact email as approver hides the answer controls here, the
                // opposite of the note layout, where such an approver is the one who sees them.
                if (WalletUtils.isSignUpContactEmail(confirmResponse.voip2faMessage.requestSign.getApprover())) {
                    findViewById(R.id.icon).setVisibility(View.GONE);
                    buttonPanelRelation.setVisibility(View.GONE);
                    noteInputLayout.setVisibility(View.GONE);
                }
                Auth52Notes auth52Notes;
                // This second pass on status adds the second note for "qr", "v" and "x"; "qr" is
                // not one of the label cases above, so its label reads On going.
                switch (status) {
                    case "qr":
                    case "v":
                        noteBEditText.setText(confirmResponse.voip2faMessage.requestSign.ninjaPayload);
                        findViewById(R.id.requestNote_b).setVisibility(View.VISIBLE);
                        findViewById(R.id.note_b_input_layout).setVisibility(View.VISIBLE);
                        requestNote.setText(R.string.label_text_r2_approve_note_a);
                        buttonPanelRelation.setVisibility(View.GONE);
                        noteInputLayout.setVisibility(View.GONE);
                        break;
                    case "e":
                        buttonPanelRelation.setVisibility(View.GONE);
                        noteInputLayout.setVisibility(View.GONE);

                        break;
                    case "x":
                        noteBEditText.setText(confirmResponse.voip2faMessage.requestSign.ninjaPayload);
                        findViewById(R.id.requestNote_b).setVisibility(View.VISIBLE);
                        findViewById(R.id.note_b_input_layout).setVisibility(View.VISIBLE);
                        requestNote.setText(R.string.label_text_r2_approve_note_a);
                        buttonPanelRelation.setVisibility(View.GONE);
                        noteInputLayout.setVisibility(View.GONE);
                        break;
                }
                startTimeText.setText(WalletUtils.formatDateTime(confirmResponse.voip2faMessage.requestSign.timestamp * 1000L));
                expiredTimeText.setText(WalletUtils.formatDateTime(confirmResponse.voip2faMessage.requestSign.getExpiredAt() * 1000L));

                topicMsgText.setText(getString(R.string.label_text_r2_approve_send_out) + " : " + confirmResponse.getMsg());
                String notePayload = confirmResponse.voip2faMessage.requestSign.payload;
                DebugLog.logInfo(LOG_TAG, "onCreate: notePayload: " + notePayload);
                auth52Notes = new Gson().fromJson(notePayload, Auth52Notes.class);
                if (auth52Notes != null) {
                    noteMsg.setText(auth52Notes.notes);
                }

                userNameText.setText(WalletUtils.getLocalPart(confirmResponse.voip2faMessage.requestSign.getClientAccount()));
            }
        }

        // These lookups run against whichever layout was set last; an id that layout lacks gives
        // null.
        iconImage = findViewById(R.id.icon);
        securePreviewImage = findViewById(R.id.secure_file_preview);
        summaryText = findViewById(R.id.summary);
        domainText = findViewById(R.id.domain);
        serviceText = findViewById(R.id.service);
        msgText = findViewById(R.id.msg);

        // card status panel
        cardStatusPanel = findViewById(R.id.card_status_panel);
        cardStatusText = findViewById(R.id.card_status);
        progressBar = findViewById(R.id.progress);

        // 2fa button panel
        options2faSpinner = findViewById(R.id.options_2fa);
        buttonPanel = findViewById(R.id.button_panel);
        rejectButton = findViewById(R.id.reject_button);
        rejectButton.setOnClickListener(this);
        approveButton = findViewById(R.id.approve_button);
        approveButton.setOnClickListener(this);
        dismissButton = findViewById(R.id.dismiss_button);
        dismissButton.setOnClickListener(this);
        submitButton = findViewById(R.id.submit_button);
        submitButton.setOnClickListener(this);

        // spinner panel
        spinnerPanel = findViewById(R.id.spinner_panel);
        optionsSpinner = findViewById(R.id.options);
        noAuthButton = findViewById(R.id.no_auth_button);
        noAuthButton.setOnClickListener(this);
        authButton = findViewById(R.id.auth_button);
        authButton.setOnClickListener(this);

        // Initialize Page content
        pageType = bundle.getInt("landing_page_state", -1);
        DebugLog.logDebug(LOG_TAG, "onCreate: mType = " + pageType);

        boolean bCardType = isCardTypeActivated();

        boolean bKeyLogin = isKeyLoggedIn();

        DebugLog.logDebug(LOG_TAG, "onCreate: bCardType = " + bCardType + ", bKeyLogin = " + bKeyLogin);

        switch (pageType) {
            case TYPE_2FA:
                DebugLog.logDebug(LOG_TAG, "onCreate: mType = TYPE_2FA");
                // showPanel acts only on TYPE_REQUEST_AUTH, so passing 1 leaves both panels as
                // they are.
                showPanel(1);

                notificationId = bundle.getInt("notificationId", -1);

                serviceName = bundle.getString("service_name", "2FA");

                // A 2FA page without a request ends here, before any view reads confirmResponse.
                if (TextUtils.isEmpty(modifyDayString)) {
                    DebugLog.logError(LOG_TAG, "onCreate: confirmResponseString should not be empty");
                    finish();
                    return;
                }

                // The first eight characters of the title are set bold italic; setSpan throws when
                // the text is shorter than eight characters, so every translation of
                // notification_ruby_2fa_title needs at least eight.
                String stringTitle = getResources().getString(R.string.notification_ruby_2fa_title);
                Spannable spannable = new SpannableString(stringTitle);
                spannable.setSpan(new TextAppearanceSpan(null, Typeface.BOLD_ITALIC, -1, null, null), 0,
                        8, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                summaryText.setText(spannable);

                msgText.setVisibility(View.VISIBLE);
                msgText.setText(confirmResponse.getMsg());
                msgText.setGravity(Gravity.CENTER);

                if (confirmResponse != null) {
                    // Decrypt requests always show approve and reject without options; their
                    // answer is YES or NO, set in the click handlers.
                    if (confirmResponse.isResponseDECRYPTType()) {
                        options2faSpinner.setVisibility(View.GONE);
                        approveButton.setVisibility(View.VISIBLE);
                        rejectButton.setVisibility(View.VISIBLE);
                        dismissButton.setVisibility(View.GONE);
                        submitButton.setVisibility(View.GONE);
                    } else {
                        RequestSign requestSignObject = confirmResponse.voip2faMessage.requestSign;
                        String optionString = (requestSignObject != null) ? requestSignObject.options : null;

                        if (optionString != null) {
                            try {
                                // requestSign.options is a JSON array string, e.g.
                                // ["Approve","Deny"]; JSON that fails to parse is logged and
                                // leaves options null, which shows approve alone.
                                options = toStringArray(new JSONArray(optionString));
                            } catch (Exception e) {
                                DebugLog.logError(LOG_TAG, "onCreate: TYPE_2FA, exception: " + e.toString());
                            }
                        }

                        // Layout by option count: one shows approve labelled with it; two label
                        // approve and reject; more than two show the first two as buttons on a
                        // commodity payment and otherwise a spinner of all options with submit. No
                        // options show an unlabelled approve only.
                        if (options != null && options.length > 0) {
                            if (options.length == 1) {
                                options2faSpinner.setVisibility(View.GONE);
                                approveButton.setVisibility(View.VISIBLE);
                                approveButton.setText(options[0]);
                                firstOption = options[0];
                                dismissButton.setVisibility(View.GONE);
                                rejectButton.setVisibility(View.GONE);
                                submitButton.setVisibility(View.GONE);
                            } else if (options.length == 2) {
                                options2faSpinner.setVisibility(View.GONE);
                                approveButton.setVisibility(View.VISIBLE);
                                approveButton.setText(options[0]);
                                firstOption = options[0];
                                rejectButton.setVisibility(View.VISIBLE);
                                rejectButton.setText(options[1]);
                                secondOption = options[1];
                                dismissButton.setVisibility(View.GONE);
                                submitButton.setVisibility(View.GONE);
                            } else {

                                if(commodityPayItemInfo != null && !TextUtils.isEmpty(commodityPayItemInfo.category)){

                                    options2faSpinner.setVisibility(View.GONE);
                                    approveButton.setVisibility(View.VISIBLE);
                                    approveButton.setText(options[0]);
                                    firstOption = options[0];
                                    rejectButton.setVisibility(View.VISIBLE);
                                    rejectButton.setText(options[1]);
                                    secondOption = options[1];
                                    dismissButton.setVisibility(View.GONE);
                                    submitButton.setVisibility(View.GONE);

                                    if(!isMultiSign2FA()){
                                        // On a commodity payment that is not multi-sign, an
                                        // options string containing OK shows the service icon; any
                                        // other shows the product picture.
                                        if (optionString.contains("OK")){
                                            iconImage.setVisibility(View.VISIBLE);
                                            pictureImage.setVisibility(View.GONE);
                                        } else {
                                            iconImage.setVisibility(View.GONE);
                                            pictureImage.setVisibility(View.VISIBLE);
                                        }
                                    }


                                }else{

                                    options2faSpinner.setVisibility(View.VISIBLE);

                                    ArrayAdapter<String> spinnerOptionsAdapter = new ArrayAdapter<>(this, R.layout.spinner_item, options);
                                    spinnerOptionsAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
                                    options2faSpinner.setAdapter(spinnerOptionsAdapter);

                                    approveButton.setVisibility(View.GONE);
                                    dismissButton.setVisibility(View.GONE);
                                    rejectButton.setVisibility(View.GONE);
                                    submitButton.setVisibility(View.VISIBLE);

                                }
                            }
                        } else {
                            options2faSpinner.setVisibility(View.GONE);
                            approveButton.setVisibility(View.VISIBLE);
                            dismissButton.setVisibility(View.GONE);
                            rejectButton.setVisibility(View.GONE);
                            submitButton.setVisibility(View.GONE);
                        }

                    }

                    domainText.setText(confirmResponse.getDomainName());
                    serviceText.setText(confirmResponse.getServiceNameString());
                    serviceText.setGravity(Gravity.CENTER);

                    // A remote icon URL wins; otherwise the R2Drop Login service gets its own
                    // drawable and every other service the key icon.
                    String iconUrl = confirmResponse.getIconUrl();
                    if (!TextUtils.isEmpty(iconUrl)) {
                        new ImageDownloadTask(iconImage).execute(iconUrl);
                    } else {
                        if (serviceName.equalsIgnoreCase("R2Drop Login")) {
                            iconImage.setImageDrawable(getResources().getDrawable(R.drawable.r2_drop_head));
                        } else {
                            iconImage.setImageDrawable(getResources().getDrawable(R.drawable.page_2fa_icon_key));
                        }
                    }

                    // Only requests needing a card signature show the card panel and start
                    // connecting now; the others sign with the account key alone when answered.
                    if (confirmResponse.isRequireCardSignature()) {
                        DebugLog.logWarn(LOG_TAG, "onCreate: TYPE_2FA, requireCardSignature");

                        cardStatusPanel.setVisibility(View.VISIBLE);
                        connectTrioCard();

                    } else {
                        DebugLog.logDebug(LOG_TAG, "onCreate: TYPE_2FA, no need requireCardSignature");
                    }
                    // The web-user login service replaces the service text and the message with
                    // the payload's alias and its mapped role, e.g. alias A with role R fills the
                    // format string with "A\n(R)".
                    if (Ruby2faManager.getInstance().isVoipMessageServiceName(confirmResponse, "Ninja Web User Login")) {
                        summaryText.setVisibility(View.VISIBLE);
                        serviceText.setText(R.string.r2_2fa_service_no_free_coffee);
                        NFCWebUser2FAPayLoadInfo nfcWebUser2FAPayLoadInfo = new NFCWebUser2FAPayLoadInfo(confirmResponse.voip2faMessage.getRequestSignPayload());
                        String myRoleName = WalletUtils.mapAgentRoleName(nfcWebUser2FAPayLoadInfo.mAliasName);
                        String myUserName = nfcWebUser2FAPayLoadInfo.mMyAliasName;

                        msgText.setText(getString(R.string.r2_2fa_info_no_free_coffee_with_alias_name, myUserName + "\n(" + myRoleName + ")"));
                    }

                    // Commodity payments show quantity and price; price is value over 10 to the
                    // power exp, as on the finish screen.
                    if(commodityPayItemInfo != null && !TextUtils.isEmpty(commodityPayItemInfo.category)){
                        iconImage.setImageDrawable(getResources().getDrawable(R.drawable.daddy_head));
                        double currency = 0.0 + Double.valueOf(commodityPayItemInfo.price.value) / Math.pow(10, commodityPayItemInfo.price.exp);

                        quantityText.setText(getString(R.string.label_text_d2_box_commodity_pay_item_amount, commodityPayItemInfo.quantity));
                        priceText.setText(getString(R.string.label_text_d2_box_commodity_pay_item_usdt_amount, WalletUtils.formatAmountForCurrency("",currency)));
                        String requestType = commodityPayItemInfo.category + " " + commodityPayItemInfo.type;
                        requestTypeText.setText(requestType);
                    }
                } else {
                    DebugLog.logError(LOG_TAG, "onCreate: TYPE_2FA, mApproveRequest should not be null");
                    showOnlyDismissButton();
                }
                break;
            // Secure-file pages need both a sender name and a file path; either one missing
            // finishes the page. The approve and reject handlers take no further action for this
            // type.
            case TYPE_2FA_REQUEST_STORE_FILE:
                DebugLog.logDebug(LOG_TAG, "onCreate: mType = TYPE_2FA_REQUEST_STORE_FILE");
                showPanel(1);
                notificationId = bundle.getInt("notificationId", -1);

                serviceName = bundle.getString("service_name", "2FA");

                String senderName = bundle.getString("sender_name", "");

                String path = bundle.getString("secure_file_name", "");

                if (TextUtils.isEmpty(senderName) || TextUtils.isEmpty(path)) {
                    DebugLog.logError(LOG_TAG, "onCreate: senderName, path should not be empty");
                    finish();
                    return;
                }

                // The preview starts before the text is set; it runs on its own thread and changes
                // only securePreviewImage.
                secureFilePreview(path);

                stringTitle = getResources().getString(R.string.notification_ruby_2fa_title);
                spannable = new SpannableString(stringTitle);
                spannable.setSpan(new TextAppearanceSpan(null, Typeface.BOLD_ITALIC, -1, null, null), 0,
                        8, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                summaryText.setText(spannable);

                msgText.setVisibility(View.VISIBLE);

                int fileType = WalletUtils.getFileTypeFromPath(path);
                // Type 2 files show no name here. Their preview comes from secureFilePreview.
                if (fileType != 2) {
                    String fileName = WalletUtils.getFileName(path);
                    msgText.setText(fileName);
                } else {
                    msgText.setText("");
                }

                msgText.setGravity(Gravity.CENTER);

                serviceText.setText(senderName);
                serviceText.setGravity(Gravity.CENTER);

                approveButton.setVisibility(View.VISIBLE);
                rejectButton.setVisibility(View.VISIBLE);

                iconImage.setImageDrawable(getResources().getDrawable(R.drawable.page_2fa_icon_key));

                break;
            default:
                DebugLog.logError(LOG_TAG, "onCreate: unknown mType = " + pageType);
                finish();
                break;
        }
    }

    /**
     * Service-type tests compare ignoring case, so "X3 Secret Tuple" also matches.
     */
    private boolean isX3SecretTuple() {
        if (confirmResponse.voip2faMessage.getServiceType().equalsIgnoreCase("x3 secret tuple")){
            return true;
        }
        return false;
    }

    private boolean isX3Support() {
        if (confirmResponse.voip2faMessage.getServiceType().equalsIgnoreCase("x3 support")){
            return true;
        }
        return false;
    }

    /**
     * Both the plain and the x3 form of the content-key service type count.
     */
    private boolean isDecryptContentKey() {
        if (confirmResponse.voip2faMessage.getServiceType().equalsIgnoreCase("decrypt content key")){
            return true;
        }
        if (confirmResponse.voip2faMessage.getServiceType().equalsIgnoreCase("x3 decrypt content key")){
            return true;
        }
        return false;
    }

    /**
     * Multi-sign covers the Dao52 Wallet Management service name and the approve-5 service type,
     * each matched ignoring case.
     */
    private boolean isMultiSign2FA() {
        if (confirmResponse.voip2faMessage.getServiceName().equalsIgnoreCase("Dao52 Wallet Management")) {
            return true;
        }
        if (confirmResponse.voip2faMessage.getServiceType().equalsIgnoreCase("approve-5")){
            return true;
        }
        return false;
    }

    /**
     * Note input applies to approve-type requests, except approve-5, which uses the multi-sign
     * layout, and then only for the two SharedWallet Withdraw service names or Auth52 requests.
     */
    private boolean needsNoteInput() {
        if (!(Ruby2faManager.getInstance().isVoipMessageServiceType(confirmResponse, "approve"))) {
                return false;
        }
        if (confirmResponse.voip2faMessage.getServiceType().equalsIgnoreCase("approve-5")){
            return false;
        }
        return Ruby2faManager.getInstance().isVoipMessageServiceName(confirmResponse, "SharedWallet Withdraw")
                || Ruby2faManager.getInstance().isVoipMessageServiceName(confirmResponse, "SharedWallet Withdraw 60s")
                || confirmResponse.voip2faMessage.isAuth52();
    }
}
