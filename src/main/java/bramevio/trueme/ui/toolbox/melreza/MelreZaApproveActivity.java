/*
 * Confirms a payout or transfer that another screen has prepared. It shows the amount read-only,
 * lets the user add a note, and on save runs the action chosen by the caller's request code.
 * Addresses, coin name, amount string and request code come from intent extras in onCreate, and
 * initViews needs them. Save goes through onClick, which posts a message to ApproveMessageHandler;
 * the handler then calls generateQRCode, withdrawFromIXPool, withdrawByMultiSign or returnResult.
 * The state field and updateUI set which buttons show and whether a dialog appears. The ready flag
 * stops a second save until a failure or a dialog cancel clears it.
 */
package bramevio.trueme.ui.toolbox.melreza;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import bramevio.trueme.cloud.ruby.Callback.DefaultCallback;
import bramevio.trueme.cloud.ruby.RubyCloudApi;
import bramevio.trueme.cloud.ruby.model.RestfulError;
import bramevio.trueme.cloud.ruby.model.d2.WithdrawTokenByMultiSignResp;
import bramevio.trueme.cloud.ruby.model.d2.WithdrawTokenFromIXPoolResp;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.CreateQRCode;
import bramevio.trueme.model.ApplicationContextHelper;
import bramevio.trueme.model.SharedPrefManager;
import bramevio.trueme.model.SwitchboardManager;
import bramevio.trueme.model.models.HDWalletInfo;
import bramevio.trueme.ui.widget.BasePinCodeActivity;
import bramevio.trueme.ui.widget.MessageDialogFragment;

import com.fiziico.r2.R;
import com.google.gson.Gson;

import app.util.DebugLog;
import app.util.WalletUtils;

import java.lang.ref.WeakReference;

@SuppressLint("LongLogTag")
public class MelreZaApproveActivity extends BasePinCodeActivity
        implements TextWatcher,
        View.OnClickListener,
        TextView.OnEditorActionListener,
        MessageDialogFragment.DialogListener {

    private static final String TAG = DebugLog.getTagPrefix() + "D2WalletApproveActivity";

    /**
     * Holds the activity through a WeakReference, so queued messages do not keep a destroyed
     * activity reachable. The no-argument Handler constructor binds to the looper of the creating
     * thread, which is the main thread because onCreate builds it.
     */
    private static class ApproveMessageHandler extends Handler {
        private WeakReference activityRef;

        ApproveMessageHandler(MelreZaApproveActivity activity) {
            activityRef = new WeakReference(activity);
        }

        @Override
        public void handleMessage(Message inputMessage) {
            // The reference is raw, so a cast is needed. get() returns null once the activity has
            // been collected, and the null check below covers that case.
            MelreZaApproveActivity mActivity = (MelreZaApproveActivity) activityRef.get();
            if (null == mActivity || null == inputMessage) {
                DebugLog.logWarn(TAG, "MsgHandler: activity or msg is null");
                return;
            }

            // Messages queued before finish(), for example just before the back button, are
            // dropped here so no request starts after the user has left.
            if (mActivity.isFinishing()) {
                DebugLog.logWarnFormat(TAG, "MsgHandler: activity is finishing, msg = %d", inputMessage.what);
                return;
            }

            DebugLog.logDebugFormat(TAG, "MsgHandler: msg = %d", inputMessage.what);
            // Codes 1 to 3 drive updateUI through state. Codes 5 to 10 are the actions chosen in
            // onClick from requestCode. Code 4 and unknown codes do nothing.
            switch (inputMessage.what) {

                case 1: // update UI
                    mActivity.updateUI();
                    break;

                case 2: // show the success dialog
                    mActivity.state = 6;
                    mActivity.updateUI();
                    break;

                case 3: // close after failure
                    mActivity.state = 5;
                    mActivity.updateUI();
                    break;
                // Sent for request code 1029.
                case 6:
                    mActivity.generateQRCode();
                    break;
                // Request codes 1030, 1031 and 1035 all arrive here and only hand back the note.
                case 7:
                case 8:
                case 9:
                    mActivity.returnResult();
                    break;
                // Sent for request code 1028.
                case 5:
                    mActivity.withdrawFromIXPool();
                    break;
                // Sent for request code 1032.
                case 10:
                    mActivity.withdrawByMultiSign();
                    break;

                default:
            }
        }
    }

    /**
     * Shows the formatted amount plus currency unit. It is disabled in initViews but still shares
     * this activity's TextWatcher.
     */
    private EditText        amountView = null;
    private EditText        noteEdit = null;
    private LinearLayout    buttonPanel = null;
    private Button          cancelButton = null;
    private Button          saveButton = null;

    private ApproveMessageHandler   handler = null;
    /**
     * Read by updateUI: 1 disables save, 2 enables it, 4 hides the buttons, 5 finishes, 6 shows
     * the success dialog.
     */
    private int                     state;
    /**
     * Re-entry guard for the save button: onClick sets it false, and it is set true again in
     * onCreate, both withdraw failure callbacks, onCancelButton and the fail-dialog confirm.
     */
    private boolean                 ready = true;
    /**
     * Defaults to 0 when the extra is missing, which matches no case in onClick, so save then only
     * clears ready.
     */
    private int                     requestCode = 0;
    private String                  yourAddress = "";
    private String                  friendAddress = "";
    /**
     * Decimal amount as a string from the intent, parsed with Double.valueOf in several methods;
     * getStringExtra yields null when the extra is absent.
     */
    private String                  withdrawAmount = "";
    private String                  notes = "";
    private String                  coinName = "";

    // ---------------------------------------------------------------------------------------------
    // Note state
    private void refreshNoteState() {
        // The note is cached trimmed, but the state depends only on the amount. For example,
        // "12.5" gives state 2 and enables save, while "" or null gives state 1 (TextUtils.isEmpty
        // treats null as empty).
        notes = noteEdit.getText().toString().trim();
        if(!TextUtils.isEmpty(withdrawAmount))
            state = 2;
        else
            state = 1;
        // updateUI runs later from the handler queue, not inside this call.
        handler.sendEmptyMessage(1);
    }

    // ---------------------------------------------------------------------------------------------
    // UI Helper

    private void initViews() {
        // The back arrow shares the onClick branch of the cancel button.
        findViewById(R.id.back).setOnClickListener(this);

        amountView = findViewById(R.id.msg_send_out);
        // Disabled so the amount cannot be edited, yet the setText at the end of this method still
        // fires the TextWatcher callbacks.
        amountView.setEnabled(false);
        amountView.addTextChangedListener(this);
        amountView.setOnEditorActionListener(this);
        amountView.setLongClickable(false);
        // Refusing to create the action mode, together with setLongClickable(false), keeps the
        // copy/paste toolbar from opening on this field.
        amountView.setCustomSelectionActionModeCallback(new ActionMode.Callback() {
            @Override
            public boolean onCreateActionMode(android.view.ActionMode mode, Menu menu) {
                return false;
            }
            @Override
            public boolean onPrepareActionMode(android.view.ActionMode mode, Menu menu) {
                return false;
            }
            @Override
            public boolean onActionItemClicked(android.view.ActionMode mode, MenuItem item) {
                return false;
            }
            @Override
            public void onDestroyActionMode(android.view.ActionMode mode) {
            }
        });

        noteEdit = findViewById(R.id.note_edit_text);
        noteEdit.addTextChangedListener(this);
        noteEdit.setOnEditorActionListener(this);
        noteEdit.setHint(R.string.label_text_r2_approve_comment);

        noteEdit.setLongClickable(false);
        // Same toolbar block as on the amount field.
        noteEdit.setCustomSelectionActionModeCallback(new ActionMode.Callback() {
            @Override
            public boolean onCreateActionMode(android.view.ActionMode mode, Menu menu) {
                return false;
            }
            @Override
            public boolean onPrepareActionMode(android.view.ActionMode mode, Menu menu) {
                return false;
            }
            @Override
            public boolean onActionItemClicked(android.view.ActionMode mode, MenuItem item) {
                return false;
            }
            @Override
            public void onDestroyActionMode(android.view.ActionMode mode) {
            }
        });

        buttonPanel = findViewById(R.id.button_panel);
        buttonPanel.setVisibility(View.VISIBLE);

        cancelButton = findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener(this);

        saveButton = findViewById(R.id.save_button);
        saveButton.setOnClickListener(this);
        saveButton.setBackground(getResources().getDrawable(R.drawable.sqare_purple));
        saveButton.setEnabled(true);

        DebugLog.logDebugIfEnabled(TAG, "findView: mWithDrawAmounts = " + withdrawAmount);
        // withdrawAmount must parse as a number here, or Double.valueOf throws. This setText
        // triggers afterTextChanged and so refreshNoteState, which is why handler must already
        // exist.
        amountView.setText(
                WalletUtils.formatAmountForCurrency(
                        coinName,
                        Double.valueOf(withdrawAmount)) + " " + WalletUtils.getCurrencyUnit(coinName));
    }

    /**
     * Hands the trimmed note back to the caller under "notes_value" with RESULT_OK. When no
     * sign-up contact is stored it returns without finishing, and ready stays false.
     */
    private void returnResult() {
        SharedPrefManager mgr = SharedPrefManager.getInstance();
        if(null == mgr.loadSignUpContact())
            return;

        Intent intent = new Intent();
        intent.putExtra("notes_value", notes);
        setResult(RESULT_OK, intent);
        finishIfAlive();
    }

    /**
     * Reads the stored wallet JSON to pick the receiving address and chain label, then asks the
     * server to create a QR-code transfer.
     */
    private void generateQRCode() {


        String notes = this.notes;
        Double amounts = Double.valueOf(withdrawAmount);
        Gson gson = new Gson();
        String json = SharedPrefManager.getInstance().getMelreZaInfo();
        // Gson returns null for a null or empty string, which keeps the empty address and the "TT"
        // default below.
        HDWalletInfo walletInfo = gson.fromJson(json, HDWalletInfo.class);
        String address = "";
        String chainType = "TT";

        if (walletInfo != null) {
            address = walletInfo.getOwner_USDT_Trc20_Address();
            if (walletInfo.isBind() && walletInfo.hasAddress())
                chainType = "USDT-trc20";
        }
        // This check comes after the wallet check and wins. For example, a bound wallet with an
        // address first gets "USDT-trc20", but becomes "X Point" when isV2WalletNotD2 is true.
        if (SharedPrefManager.getInstance().isV2WalletNotD2())
            chainType = "X Point";
        Context context = ApplicationContextHelper.getInstance().getContext();
        // QR code lifetime: 43200
        RubyCloudApi.getInstance().r2D2TokenTransferByCreateQRCode( notes, WalletUtils.buildBalanceCounts("USDT", WalletUtils.floorToCents(amounts)), address, 43200, chainType, new DefaultCallback() {
            @Override
            public void onSucceeded(Object result) {
                CreateQRCode userTokenTransferNotesOfR2D2 = (CreateQRCode) result;
                DebugLog.logDebug(TAG, "[generate_qrcode] r2D2TokenTransferByCreateQRCode: onSucceeded()");
                DebugLog.logDebugIfEnabled(TAG, "[generate_qrcode] r2D2TokenTransferByCreateQRCode: CreateQRCode = " + new Gson().toJson(userTokenTransferNotesOfR2D2));

                // The screen is closed only for this case. Otherwise it stays open with ready
                // still false.
                if (WalletUtils.isSignUpContactNotOwner()) {
                    showMessageById(R.string.transfer_credits_dialog_message_apply_for_wallet_share, true);
                    finishIfAlive();
                }
            }

            @Override
            public void onFailed(RestfulError error) {
                DebugLog.logError(TAG, "[generate_qrcode] r2D2TokenTransferByCreateQRCode: onFailed()");
                // A non-null error is only logged; the user sees a message only when the error is
                // null.
                if (error != null)
                    DebugLog.logError(TAG, "[generate_qrcode] r2D2TokenTransferByCreateQRCode: onFailed, " + error.getMessage());
                else
                    showMessageById(R.string.button_generate_qrcode_api_error_msg_title, true);
            }
        });
    }

    /**
     * The "credit_transfer_success_dialog" tag is what onClickConfirmButton matches to close the
     * screen.
     */
    private MessageDialogFragment createCreditTransferSuccessFragment(Context context) {
        DebugLog.logDebug(TAG, "getCreditTransferSuccessFragment()");
        String title = "";
        MessageDialogFragment dialog = new MessageDialogFragment();
        dialog.setListener(this);
        Bundle arguments = new Bundle();
        arguments.putString("dialog_tag", "credit_transfer_success_dialog");
        arguments.putBoolean("support_description", true);
        title = getString(R.string.transfer_credits_dialog_title);
        // For V2 wallets, the USDT text in the title is replaced by the xcoin name string.
        if(SharedPrefManager.getInstance().isV2WalletNotD2())
            title = title.replace("USDT",getString(R.string.xcoin_name));
        arguments.putString("title_text",title );

        // Button labels come from the passed context, and the title comes from this activity. Here
        // both are the same because updateUI passes this.
        arguments.putString("confirm_button_text", context.getString(R.string.ok));
        arguments.putString("cancel_button_text", context.getString(R.string.cancel));
        dialog.setArguments(arguments);
        return dialog;
    }

    /**
     * Any state value not listed, including 3, falls to default and changes nothing.
     */
    private void updateUI() {
        DebugLog.logDebug(TAG, "updateUI()");
        switch(state) {
            default:
                break;
            case 1: // invalid token counts
                saveButton.setEnabled(false);
                break;
            case 2: // transaction possible
                saveButton.setEnabled(true);
                break;
            case 4: // waiting for server ack
                cancelButton.setVisibility(View.INVISIBLE);
                saveButton.setVisibility(View.GONE);
                break;
            case 6: // credit transfer success dialog
                MessageDialogFragment dialog = createCreditTransferSuccessFragment(this);
                showDialog(dialog);
                break;
            case 5: // credit transfer failed
                finish();
                break;
        }
    }

    /**
     * Returns early on an empty or null amount. The request is built from the floored amount, both
     * addresses and the note.
     */
    private void withdrawFromIXPool() {
        DebugLog.logDebug(TAG, "withDraw()");
        if(TextUtils.isEmpty(withdrawAmount))
            return;
        double amount = Double.valueOf(withdrawAmount);
        // The amount is labelled with coinName here, unlike generateQRCode.
        RubyCloudApi.getInstance().withdrawTokenFromIXPool(WalletUtils.buildBalanceCounts(coinName, WalletUtils.floorToCents(amount)), coinName, yourAddress, friendAddress, notes, new DefaultCallback(){

            @Override
            public void onSucceeded(Object result) {
                WithdrawTokenFromIXPoolResp withDrawTokenFromIXPool = (WithdrawTokenFromIXPoolResp) result;
                DebugLog.logDebug(TAG, "withdrawTokenFromIXPool.onSucceeded()");
                DebugLog.logDebugIfEnabled(TAG, "withdrawTokenFromIXPool = " + new Gson().toJson(withDrawTokenFromIXPool));
                // Broadcasts MelreZaBalanceActivity.addWalletsAction, with no extras, only when
                // the response object is non-null.
                if(null != withDrawTokenFromIXPool) {
                    Context context = ApplicationContextHelper.getInstance().getContext();
                    // Broadcast action


                    Intent intent = new Intent(MelreZaBalanceActivity.addWalletsAction);
                    context.sendBroadcast(intent);
                }
                // Drops any code-5 message still queued, so a repeat message does not start a
                // second withdrawal.
                handler.removeMessages(5);
            }

            @Override
            public void onFailed(RestfulError error) {
                if (error != null) {
                    showDialog(getGenericFailDialog(
                            error,
                            getString(R.string.dialog_title_withdraw_token_r2_wallet_fail),
                            getString(R.string.dialog_message_withdraw_token_r2_wallet_fail, error.getErrorCode())
                    ));
                    String errorMsg = error.getMessage();
                    if (!TextUtils.isEmpty(errorMsg)) {
                        DebugLog.logError(TAG, "withdrawTokenFromIXPool.onFailed: errorMessage = " + errorMsg);
                    }
                }
                // Lets the user press save again after a failed request.
                ready = true;
                handler.removeMessages(5);
            }
        });
        // Runs as soon as the request has been started, so the callbacks above can run after the
        // screen has begun finishing.
        finishIfAlive();
    }


    /**
     * Unlike withdrawFromIXPool, this sends an empty string in place of the note.
     */
    private void withdrawByMultiSign() {
        if(TextUtils.isEmpty(withdrawAmount))
            return;
        double amount = Double.valueOf(withdrawAmount);
        RubyCloudApi.getInstance().withdrawTokenByMultiSign(WalletUtils.buildBalanceCounts(coinName, WalletUtils.floorToCents(amount)), coinName, yourAddress, friendAddress, "", new DefaultCallback(){

            @Override
            public void onSucceeded(Object result) {
                WithdrawTokenByMultiSignResp withDrawTokenByMultiSign = (WithdrawTokenByMultiSignResp) result;
                DebugLog.logDebug(TAG, "withdrawTokenByMultiSign.onSucceeded()");
                DebugLog.logDebugIfEnabled(TAG, "withdrawTokenByMultiSign = " + new Gson().toJson(withDrawTokenByMultiSign));
                if(null != withDrawTokenByMultiSign) {
                    Context context = ApplicationContextHelper.getInstance().getContext();
                    // Opens the finish screen with the friend address and the server's timestamp,
                    // then broadcasts the wallet action.
                    Intent intent = new Intent(context, MelreZaWithDrawFinishActivity.class);

                    intent.putExtra("MelreZaWithDrawFinishActivity.Address", friendAddress);
                    intent.putExtra("MelreZaWithDrawFinishActivity.TimeStamp", withDrawTokenByMultiSign.timestamp);
                    startActivity(intent);

                    // Broadcast action
                    intent = new Intent(MelreZaBalanceActivity.addWalletsAction);
                    context.sendBroadcast(intent);

                    finishIfAlive();
                }
                // Drops any queued code-10 message, as in withdrawFromIXPool.
                handler.removeMessages(10);
            }

            @Override
            public void onFailed(RestfulError error) {
                if (error != null) {
                    showDialog(getGenericFailDialog(
                            error,
                            getString(R.string.dialog_title_withdraw_token_r2_wallet_fail),
                            getString(R.string.dialog_message_withdraw_token_r2_wallet_fail, error.getErrorCode())
                    ));
                    String errorMsg = error.getMessage();
                    if (!TextUtils.isEmpty(errorMsg)) {
                        DebugLog.logError(TAG, "withdrawTokenByMultiSign.onFailed: errorMessage = " + errorMsg);
                    }
                }
                ready = true;
                handler.removeMessages(10);
            }
        });
        finishIfAlive();
    }

    // ---------------------------------------------------------------------------------------------
    // Base Class Callbacks

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        DebugLog.logDebug(TAG, "onCreate()");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_d2_wallet_withdraw_approve);
        setSnackbarContainer(findViewById(R.id.base_container));

        // Starts open so the first save is accepted.
        ready = true;
        Intent intent = getIntent();
        if (null != intent) {
            // Extras must be read before initViews, which formats withdrawAmount with coinName.
            requestCode = intent.getIntExtra("MelreZaApproveActivity.RequestCode.Activity", 0);
            yourAddress = intent.getStringExtra("MelreZaApproveActivity.Your.Address");
            friendAddress = intent.getStringExtra("MelreZaApproveActivity.Friend.Address");
            coinName = intent.getStringExtra("MelreZaApproveActivity.Coin.Name");
            withdrawAmount = intent.getStringExtra("MelreZaApproveActivity.WithDraw.Amounts");
            DebugLog.logDebugIfEnabled(TAG, "onCreate: mYourAddress = " + yourAddress);
            DebugLog.logDebugIfEnabled(TAG, "onCreate: mFriendAddress = " + friendAddress);
            DebugLog.logDebugIfEnabled(TAG, "onCreate: mCoinName = " + coinName);
            DebugLog.logDebugIfEnabled(TAG, "onCreate: mWithDrawAmounts = " + withdrawAmount);
        }
        // Must be created before initViews, because the amount setText there reaches
        // refreshNoteState and handler.sendEmptyMessage.
        handler = new ApproveMessageHandler(this);
        initViews();
        // Overwritten at once by refreshNoteState, which sets 1 or 2 from withdrawAmount.
        state = 1;
        refreshNoteState();
    }

    @Override
    public void onDestroy() {
        DebugLog.logDebug(TAG, "onDestroy()");
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        DebugLog.logDebug(TAG, "onStart()");
        // Paired with the unregister in onStop, so the switchboard listener is active only between
        // onStart and onStop.
        SwitchboardManager.getInstance(this).registerOnSwitchboardListener(this);
        super.onStart();
    }

    @Override
    public void onResume() {
        DebugLog.logDebug(TAG, "onResume()");
        super.onResume();
    }

    @Override
    protected void onStop() {
        DebugLog.logDebug(TAG, "onStop()");
        SwitchboardManager.getInstance(this).unregisterOnSwitchboardListener(this);
        super.onStop();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Any touch closes the soft keyboard when a view has focus; the event is still dispatched
        // normally.
        if (this.getCurrentFocus() != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) this.getSystemService(INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), 0);
        }
        return super.dispatchTouchEvent(event);
    }

    @Override
    public void onCancelButton(String tag) {
        DebugLog.logDebug(TAG, "onCancelButton()");
        // Lets save work again after a dialog is dismissed with cancel.
        ready = true;
        hideDialog();
    }

    @Override
    public void onCancelDialog(String tag) {
        DebugLog.logDebug(TAG, "onCancelDialog()");
    }

    // ---------------------------------------------------------------------------------------------
    // View.OnClickListener

    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            default:
                break;

            case R.id.back:
            case R.id.bottom_cancel_button:
            case R.id.cancel_button:
                DebugLog.logDebug(TAG, "onClick(): back button");
                finish();
                break;

            case R.id.save_button:
                DebugLog.logDebug(TAG, "onClick(): save button");
                // Checked before ready, so an offline tap does not use up the guard.
                if (!WalletUtils.isNetworkAvailable(this)) {
                    showMessageById(R.string.oobe_email_sign_up_check_network, true);
                    return;
                }
                if (!ready)
                    return;
                // Cleared before dispatch; a second tap returns above until something sets ready
                // back.
                ready = false;

                // Dispatch the request code passed by the caller to its handler message
                switch (requestCode) {

                    case 1029:
                        handler.removeMessages(6);
                        handler.sendMessageDelayed(handler.obtainMessage(6), 0);
                        break;
                    case 1030:
                        handler.removeMessages(7);
                        handler.sendMessageDelayed(handler.obtainMessage(7), 0);
                        break;
                    case 1028:
                        handler.removeMessages(5);
                        handler.sendMessageDelayed(handler.obtainMessage(5), 0);
                        break;
                    case 1032:
                        handler.removeMessages(10);
                        handler.sendMessageDelayed(handler.obtainMessage(10), 0);
                        break;
                    case 1031:
                        handler.removeMessages(8);
                        handler.sendMessageDelayed(handler.obtainMessage(8), 0);
                        break;
                    case 1035:
                        handler.removeMessages(9);
                        handler.sendMessageDelayed(handler.obtainMessage(9), 0);
                        break;
                    default:
                        break;
                }
                break;
        }
    }

    // ---------------------------------------------------------------------------------------------
    // TextWatcher

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Text size is 30 while the note is empty or blank and 20 once it has text. Both fields
        // share this watcher, so amount changes also land here.
        if (TextUtils.isEmpty(noteEdit.getText().toString().trim()))
            noteEdit.setTextSize(30);
        else
            noteEdit.setTextSize(20);
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Runs after changes in either field and updates notes and state.
        refreshNoteState();
    }

    // ---------------------------------------------------------------------------------------------
    // DialogListener

    @Override
    public void onClickConfirmButton(String tag) {
        // Forwards with a null payload to the two-argument form.
        onClickConfirmButton(tag, null);
    }

    @Override
    public void onClickConfirmButton(String tag, String payload) {
        DebugLog.logDebugFormat(TAG, "onClickConfirmButton(): tag = %s", tag);
        // A switch on a String throws NullPointerException for a null tag.
        switch(tag) {
            default:
                // Tags not handled here go to BasePinCodeActivity.
                super.onClickConfirmButton(tag, payload);
                break;
            case "credit_transfer_success_dialog":
                hideDialog();
                finish();
                break;
            case "credit_transfer_fail_dialog":
                ready = true;
                hideDialog();
                finish();
                break;

        }
    }

    // ---------------------------------------------------------------------------------------------
    // Global KeyboardListener

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Masks out the flag bits to compare only the action. Returning false in both branches
        // leaves the event unconsumed so the default IME handling runs.
        switch(actionId & EditorInfo.IME_MASK_ACTION) {
            default:
                return false;
            case EditorInfo.IME_ACTION_DONE:
                DebugLog.logDebug(TAG, "PhoneNumber: onEditorAction(): IME_ACTION_DONE");
                return false;
        }
    }
}
