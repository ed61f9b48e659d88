package app.premium.exchange;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import bramevio.trueme.cloud.ruby.Callback;
import bramevio.trueme.cloud.ruby.RubyCloudApi;
import bramevio.trueme.cloud.ruby.model.R2BoxContent;
import bramevio.trueme.cloud.ruby.model.RestfulError;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.RedeemR2PremiumTicketPayload;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.TransferPremiumTicketQrcodeReceivePayload;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.TransferPremiumTicketQrcodeResp;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.TransferPremiumTicketResp;
import bramevio.trueme.database.model.LogItem;
import bramevio.trueme.model.ApplicationContextHelper;
import bramevio.trueme.model.RubyCloudManager;
import bramevio.trueme.model.RubyLogManager;
import bramevio.trueme.model.SharedPrefManager;
import bramevio.trueme.model.SwitchboardManager;
import bramevio.trueme.model.listeners.OnRubyLogCallback;
import bramevio.trueme.model.listeners.OnSwitchboardListener;
import bramevio.trueme.model.models.ContactShortcut;
import bramevio.trueme.model.models.R2BoxPremiumTransferItem;
import bramevio.trueme.newfile.ContactPickerActivity;
import bramevio.trueme.service.VoipService;
import bramevio.trueme.ui.toolbox.d2box.PremiumShareQRCodeActivity;
import bramevio.trueme.ui.widget.BaseFragment;
import bramevio.trueme.ui.widget.MessageDialogFragment;

import app.util.DebugLog;
import app.util.JsonHelper;
import app.util.WalletUtils;

import com.fiziico.r2.R;
import com.google.gson.Gson;
import com.ix.r2.ruby.keyclient.util.DataUtil;

import crypto.FileCryptoManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import callback.EncryptCallback3;

import org.json.JSONObject;

/**
 * The fragment registers itself as the TextWatcher and OnEditorActionListener of both count fields
 * and as the listener of every MessageDialogFragment it builds. These shared callbacks therefore
 * tell the fields apart by reading both of them, and tell the dialogs apart by the "dialog_tag"
 * stored in each dialog's arguments.
 */
public class PremiumShareFragment extends BaseFragment implements OnSwitchboardListener, TextWatcher, View.OnClickListener, MessageDialogFragment.DialogListener, TextView.OnEditorActionListener {

    private static final String TAG = DebugLog.getTagPrefix() + "PremiumShareFragment";

    // guards the exchange / share buttons against repeated taps
    private boolean canSubmit = true;

    /**
     * True when the arguments ask for swap mode. The exchange button then returns the chosen kind
     * and count to the host activity instead of opening a transfer confirmation, and the picker,
     * hint and QR button are hidden.
     */
    private boolean r2Swap;

    private TextView hintText;
    private Button pickerSelectButton;
    /**
     * Recipient of a direct transfer, taken from the arguments in onViewCreated or set from the
     * contact picker result. canRedeem's direct-transfer branch needs it to be non-null.
     */
    private ContactShortcut receiverContact;

    private Button exchangeButton;
    private RadioButton redeemTicketRadio;
    private TextView redeemTicketText;
    private RadioButton redeemVoucherRadio;
    private TextView redeemVoucherText;
    /**
     * Count fields for tickets and vouchers. Each edit in either field runs onTextChanged, and
     * focusing a field switches the mode to that field's kind.
     */
    public EditText exchangeTicketEdit;
    public EditText exchangeVoucherEdit;

    /**
     * Raw list whose element 0 is the working RedeemR2PremiumTicketPayload: its type and sub_type
     * follow the selected kind, and its counts follow the typed number. onViewCreated adds it, the
     * cloud refresh there may replace it, and every reader casts index 0.
     */
    private ArrayList payloads = new ArrayList();
    private LinearLayout pickerButtonPanel;
    private Button shareQrcodeButton;
    /**
     * Box uid sent with transfers and QR requests and used for cloud refreshes. It stays empty
     * unless the content has a non-empty rr2_store_name, in which case onViewCreated copies
     * rr2_uid into it.
     */
    private String r2Uid = "";
    /**
     * Set to true on the UI thread once a direct transfer call reports success.
     */
    public boolean transferred = false;
    /**
     * Box entry whose balances (counts for tickets, sub_counts for vouchers) limit the typed
     * amount. It is replaced by the matching stored entry after each refresh.
     */
    private R2BoxContent r2BoxContent;
    // guards the confirm dialog against repeated confirmation
    private boolean canConfirm = true;
    /**
     * Read from the arguments. In swap mode it lets canRedeem accept any positive count without
     * comparing it to the balance.
     */
    private boolean r2SwapTokenB = false;

    /**
     * Last value passed to setRedeemMode. The constants below name its values, and only DEFAULT,
     * TICKET and VOUCHER have a branch there.
     */
    private int mode = 0;
    private final int MODE_DEFAULT = 0;
    private final int MODE_OTHER = 1;
    private final int MODE_TICKET = 2;
    private final int MODE_VOUCHER = 3;

    /**
     * Builds the failure dialog for a direct transfer, tagged "confirm_fail_dialog" so that its OK
     * resets both guards. Ticket or voucher wording follows the payload type, and the generic
     * message quoting the error code is replaced by RestfulError's mapped text when that text is
     * non-empty. When there is no payload or no type it returns null and resets both guards at
     * once, because no dialog will exist to reset them later.
     */
    private MessageDialogFragment createConfirmFailFragment (RestfulError restfulError) {
        DebugLog.logDebug(TAG, "getConfirmFailFragment()");

        if(payloads == null) {
            canSubmit = true;
            canConfirm = true;
            return null;
        }

        if(payloads.get(0) == null) {
            canSubmit = true;
            canConfirm = true;
            return null;
        }

        // The type is "premium_ticket" after ticket mode is selected and "promotion_ticket" after
        // voucher mode. Any other non-empty value gets the voucher wording below.
        String type = ((RedeemR2PremiumTicketPayload)payloads.get(0)).type;

        if (TextUtils.isEmpty(type)) {
            canSubmit = true;
            canConfirm = true;
            return null;
        }

        Context context = ApplicationContextHelper.getInstance().getContext();
        int errorCode = restfulError.getErrorCode();
        String description = null;
        if(type.equalsIgnoreCase("premium_ticket")) {
            description = RestfulError.getR2PremiumRedeemAndShareErrMsg(context, errorCode, true);
        } else {
            description = RestfulError.getR2PremiumRedeemAndShareErrMsg(context, errorCode, false);
        }

        MessageDialogFragment dialogFragment = new MessageDialogFragment();
        // The fragment itself receives the button callbacks, and onClickConfirmButton dispatches
        // them on the "dialog_tag" set below.
        dialogFragment.setListener(this);

        Bundle bundle = new Bundle();
        bundle.putString("dialog_tag", "confirm_fail_dialog");
        bundle.putBoolean("support_description", true);
        bundle.putBoolean("support_cancel_button", false);
        if(type.equalsIgnoreCase("premium_ticket")) {
            bundle.putString("title_text", context.getString(R.string.dialog_title_share_r2_premiun_ticket_to_contact_fail));
            bundle.putString("description_text", context.getString(R.string.dialog_message_share_r2_premiun_ticket_to_contact_fail, errorCode));
        } else {
            bundle.putString("title_text", context.getString(R.string.dialog_title_share_r2_premiun_voucher_to_contact_fail));
            bundle.putString("description_text", context.getString(R.string.dialog_message_share_r2_premiun_voucher_to_contact_fail, errorCode));
        }
        if(!TextUtils.isEmpty(description)) {
            bundle.putString("description_text", description);
        }
        bundle.putString("confirm_button_text", context.getString(R.string.ok));
        bundle.putString("cancel_button_text", context.getString(R.string.cancel));
        dialogFragment.setArguments(bundle);
        return dialogFragment;
    }

    /**
     * Public reset that clears field focus, returns to the default mode (which zeroes the payload
     * and empties both fields) and re-reads the stored box list to refresh r2BoxContent. It runs
     * on the UI thread through the activity and does nothing when the fragment is detached. It
     * reads only local storage, without a cloud fetch, and matches entries on tag_x3, category and
     * rr2_uid but not on type or sub_type.
     */
    public void resetRedeemState() {
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {

                    DebugLog.logDebugIfEnabled(TAG, "clearFocus(): REDEEM_INIT");

                    if(exchangeVoucherEdit != null) {
                        exchangeVoucherEdit.clearFocus();
                    }
                    if(exchangeTicketEdit != null) {
                        exchangeTicketEdit.clearFocus();
                    }

                    setRedeemMode(MODE_DEFAULT);

                    final Set<String> R2BOXContentSet2;
                    // X3 entries and ordinary entries are stored in separate lists, so the current
                    // entry's tag_x3 flag decides which list is read.
                    if(r2BoxContent.tag_x3) {
                        R2BOXContentSet2 = SharedPrefManager.getInstance().loadR2BoxX3ContentList();
                    } else {
                        R2BOXContentSet2 = SharedPrefManager.getInstance().loadR2BoxContentList();
                    }
                    // With nothing stored, both balances drop to zero, so any positive typed
                    // amount now exceeds the balance in the balance checks.
                    if (R2BOXContentSet2 == null || R2BOXContentSet2.isEmpty()) {
                        r2BoxContent.counts = 0;
                        r2BoxContent.sub_counts = 0;
                        refreshCounts();
                        return;
                    }
                    String[] r2BoxContentArray = R2BOXContentSet2.toArray(new String[R2BOXContentSet2.size()]);
                    // The first entry that matches on the x3 flag, the "R2 Premium" category
                    // (ignoring case) and rr2_uid wins. If none matches, r2BoxContent and the
                    // labels stay as they were.
                    for (int i = 0; i < r2BoxContentArray.length; i++) {
                        // Each stored string is a Gson-serialised R2BoxContent, and entries
                        // without a category are skipped.
                        R2BoxContent r2BoxContentFromDB = new Gson().fromJson(r2BoxContentArray[i], R2BoxContent.class);
                        if (!TextUtils.isEmpty(r2BoxContentFromDB.category)) {
                            if (r2BoxContentFromDB.tag_x3 == r2BoxContent.tag_x3 && r2BoxContentFromDB.category.equalsIgnoreCase("R2 Premium")) {
                                if(r2BoxContentFromDB.rr2_uid.equalsIgnoreCase(r2BoxContent.rr2_uid)) {
                                    r2BoxContent = r2BoxContentFromDB;
                                    refreshCounts();
                                    break;
                                }
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * Handles the contact picker started with request code 1002. The returned
     * "selected_sip_account" extra is looked up in SwitchboardManager's mail map, and a contact
     * found there becomes the receiver and is shown in the hint; the exchange button is then
     * re-checked with canRedeem. A cancelled result, missing data or an unknown account leave the
     * current receiver unchanged.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        DebugLog.logDebugFormat(TAG, "onActivityResult(): requestCode = %d, resultCode = %d", requestCode, resultCode);

        if (requestCode == 1002 && resultCode == Activity.RESULT_OK) {
            if(data == null) {
                return;
            }
            DebugLog.logInfo(TAG, "onActivityResult: contact picked");
            String pickerSelectedSipAccount = data.getStringExtra("selected_sip_account");
            final ContactShortcut contact = SwitchboardManager.getInstance().getContactByMailFromMap(pickerSelectedSipAccount);
            if (contact == null) {
                DebugLog.logInfo(TAG, "onActivityResult: contact is null");
                return;
            }

            Activity activity = getActivity();
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        hintText.setText(contact.getUsername());
                        receiverContact = contact;
                        if(canRedeem()) {
                            exchangeButton.setEnabled(true);
                        } else {
                            exchangeButton.setEnabled(false);
                        }
                    }
                });
            }
        }
    }

    /**
     * Registered in onCreate for the "premium_share" action. Each broadcast starts a cloud fetch
     * of the box for r2Uid and, once that reports success, re-reads the stored list to refresh
     * r2BoxContent and the labels. A failed fetch changes nothing.
     */
    private BroadcastReceiver shareReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String strAction = intent.getAction();
            if(strAction.equals("premium_share")) {
                RubyCloudManager.getInstance().getR2BoxContent(r2Uid, new Callback.NormalCallback() {

                    @Override
                    public void onFail() {

                    }

                    @Override
                    public void onSucceeded() {
                        final Set<String> R2BOXContentSet2;
                        if(r2BoxContent.tag_x3) {
                            R2BOXContentSet2 = SharedPrefManager.getInstance().loadR2BoxX3ContentList();
                        } else {
                            R2BOXContentSet2 = SharedPrefManager.getInstance().loadR2BoxContentList();
                        }
                        if (R2BOXContentSet2 == null || R2BOXContentSet2.isEmpty()) {
                            r2BoxContent.counts = 0;
                            r2BoxContent.sub_counts = 0;
                            refreshCounts();
                            return;
                        }
                        String[] r2BoxContentArray = R2BOXContentSet2.toArray(new String[R2BOXContentSet2.size()]);

                        for (int i = 0; i < r2BoxContentArray.length; i++) {
                            final R2BoxContent r2BoxContentFromDB = new Gson().fromJson(r2BoxContentArray[i], R2BoxContent.class);
                            if (!TextUtils.isEmpty(r2BoxContentFromDB.category)) {
                                // This match is stricter than in resetRedeemState: type and
                                // sub_type must also equal the current entry's, ignoring case. A
                                // replacement entry therefore always has the same kind as the one
                                // shown.
                                if (r2BoxContentFromDB.category.equalsIgnoreCase("R2 Premium")
                                        && r2BoxContentFromDB.tag_x3 == r2BoxContent.tag_x3
                                        && r2BoxContentFromDB.rr2_uid.equalsIgnoreCase(r2BoxContent.rr2_uid)
                                        && r2BoxContentFromDB.type.equalsIgnoreCase(r2BoxContent.type)
                                        && r2BoxContentFromDB.sub_type.equalsIgnoreCase(r2BoxContent.sub_type)

                                ) {
                                    r2BoxContent = r2BoxContentFromDB;
                                    refreshCounts();
                                    break;
                                }
                            }
                        }
                        // count is the number of stored entries of any category, and it is only
                        // logged.
                        int count = R2BOXContentSet2.size();
                        DebugLog.logDebugFormat(TAG, "broadcastReceiver: count = %d", count);
                    }
                });
            }
        }
    };

    /**
     * Rewrites both balance labels from r2BoxContent on the UI thread, so it can be called from
     * any thread; it is skipped when the fragment is detached. In fake mode the labels show 0
     * whatever the balances, which matches canRedeem and canShare refusing every action in that
     * mode.
     */
    private void refreshCounts() {
        if (getActivity() == null) {
            return;
        }
        getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                redeemTicketText.setText(getString(R.string.label_text_r2_premium_exchange_input_redeem_ticket, r2BoxContent.counts));
                redeemVoucherText.setText(getString(R.string.label_text_r2_premium_exchange_input_redeem_voucher, r2BoxContent.sub_counts));

                if (SharedPrefManager.getInstance().loadIsFakeMode()) {
                    redeemTicketText.setText(getString(R.string.label_text_r2_premium_exchange_input_redeem_ticket, 0));
                    redeemVoucherText.setText(getString(R.string.label_text_r2_premium_exchange_input_redeem_voucher, 0));
                }
            }
        });
    }

    /**
     * Applies a mode to the radios, fields and payload. DEFAULT unchecks both radios, empties both
     * fields and zeroes the payload (counts 0, empty type and sub_type). TICKET and VOUCHER check
     * one radio, clear only the other field and set the payload kind ("premium_ticket" with
     * "month", or "promotion_ticket" with "week"). Each setText runs this fragment's
     * onTextChanged, which recomputes counts and both buttons, and every view and payloads[0] must
     * already exist.
     */
    private void setRedeemMode(int input) {
        mode = input;
        switch (mode) {
            case MODE_DEFAULT:
                redeemTicketRadio.setChecked(false);
                redeemVoucherRadio.setChecked(false);
                redeemTicketRadio.setEnabled(true);
                redeemVoucherRadio.setEnabled(true);
                exchangeTicketEdit.setEnabled(true);
                exchangeVoucherEdit.setEnabled(true);
                exchangeTicketEdit.setText("");
                exchangeVoucherEdit.setText("");
                ((RedeemR2PremiumTicketPayload)payloads.get(0)).counts = 0;
                ((RedeemR2PremiumTicketPayload)payloads.get(0)).type = "";
                ((RedeemR2PremiumTicketPayload)payloads.get(0)).sub_type = "";
                redeemTicketText.setTextColor(getResources().getColor(R.color.white));
                redeemVoucherText.setTextColor(getResources().getColor(R.color.white));
                break;
            case MODE_TICKET:
                redeemTicketRadio.setChecked(true);
                redeemVoucherRadio.setChecked(false);
                redeemTicketRadio.setEnabled(true);
                redeemVoucherRadio.setEnabled(true);
                exchangeTicketEdit.setEnabled(true);
                exchangeVoucherEdit.setEnabled(true);
                // Emptying the voucher field leaves only the ticket text, so onTextChanged takes
                // counts from the ticket field alone.
                exchangeVoucherEdit.setText("");
                ((RedeemR2PremiumTicketPayload)payloads.get(0)).type = "premium_ticket";
                ((RedeemR2PremiumTicketPayload)payloads.get(0)).sub_type = "month";
                // When called on the UI thread, as every caller here does, runOnUiThread runs the
                // re-check triggered by setText above immediately. This line therefore leaves the
                // button disabled until the next edit of a field.
                exchangeButton.setEnabled(false);
                redeemTicketText.setTextColor(getResources().getColor(R.color.white));
                redeemVoucherText.setTextColor(getResources().getColor(R.color.white));
                break;
            case MODE_VOUCHER:
                redeemTicketRadio.setChecked(false);
                redeemVoucherRadio.setChecked(true);
                redeemTicketRadio.setEnabled(true);
                redeemVoucherRadio.setEnabled(true);
                exchangeTicketEdit.setEnabled(true);
                exchangeVoucherEdit.setEnabled(true);
                exchangeTicketEdit.setText("");
                ((RedeemR2PremiumTicketPayload)payloads.get(0)).type = "promotion_ticket";
                ((RedeemR2PremiumTicketPayload)payloads.get(0)).sub_type = "week";
                exchangeButton.setEnabled(false);
                redeemTicketText.setTextColor(getResources().getColor(R.color.white));
                redeemVoucherText.setTextColor(getResources().getColor(R.color.white));
                break;
            // MODE_OTHER and unknown values only update mode, and the views and payload keep their
            // state.
            default:
                break;
        }
    }

    /**
     * Sends the direct transfer after the user confirms "button_ok_dialog". The kind comes from
     * the ticket radio rather than from the payload's type, and the amount comes from
     * payloads[0].counts; both are copied into finals because the callback runs later. On success
     * both guards reset, and when the response carries a transaction id a success dialog opens and
     * a transfer record is built, encrypted and logged. A response without a transaction id only
     * resets the guards, and after a failure the fail dialog's OK resets them.
     */
    private void transferR2Premium() {
        DebugLog.logDebug(TAG, "transferR2Premium()");

        if(receiverContact == null) {
            return;
        }

        String type, sub_type;
        // Anything other than a checked ticket radio, including no selection at all, is sent as
        // vouchers.
        if(redeemTicketRadio.isChecked()) {
            type = "premium_ticket";
            sub_type = "month";
        } else {
            type = "promotion_ticket";
            sub_type = "week";
        }

        // The amount is whatever onTextChanged last stored; the fields are not read again here.
        int counts = ((RedeemR2PremiumTicketPayload)payloads.get(0)).counts;
        final String final_type = type;
        final String final_sub_type = sub_type;
        final int final_counts = counts;
        final boolean tag_x3 = r2BoxContent.tag_x3;
        RubyCloudApi.getInstance().transferR2PremiumTicket(tag_x3, r2Uid, type, sub_type, receiverContact.getEmail(), counts, new Callback.DefaultCallback() {

            // This method is not an override. onSucceeded below casts its data to
            // TransferPremiumTicketResp and forwards it here.
            public void onTransferSucceeded(TransferPremiumTicketResp resp) {
                DebugLog.logDebug(TAG, "transferR2PremiumTicket: onSucceeded()");
                DebugLog.logDebugIfEnabled(TAG, "transferR2PremiumTicket = " + new Gson().toJson(resp));

                // transferred is written only while the fragment is attached, but the guards below
                // are reset either way.
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            transferred = true;
                        }
                    });
                }

                canSubmit = true;
                canConfirm = true;

                if (resp != null && !TextUtils.isEmpty(resp.transaction_id)) {
                    showDialogFragment(createShareSuccessFragment(final_counts, receiverContact.getUsername()));

                    R2BoxPremiumTransferItem transactLogItem = new R2BoxPremiumTransferItem();
                    transactLogItem.r2PremiumTransferTransactionId = resp.transaction_id;
                    // Status 1 is stored in the log entry and also sent in the push JSON built by
                    // addTransferLogAndSendPush.
                    transactLogItem.status = 1;
                    transactLogItem.r2PremiumCounts = final_counts;
                    transactLogItem.r2PremiumType = final_type;
                    // x3 content is recorded with type "x3" instead of the ticket or voucher type,
                    // while sub_type still holds month or week.
                    if(tag_x3){
                        transactLogItem.r2PremiumType = "x3";
                    }
                    transactLogItem.r2PremiumSubtype = final_sub_type;
                    transactLogItem.r2PremiumTransferTransferExpiry = resp.transfer_expiry;
                    transactLogItem.receiverEmail = receiverContact.getEmail();

                    transactLogItem.rr2_uid = r2Uid;
                    transactLogItem.rr2_store_name = r2BoxContent.rr2_store_name;

                    // The receiver's email is passed as the lookup email, so the contact found
                    // inside that method is the receiver.
                    encryptTransferItemAndAddLog(transactLogItem, receiverContact.getEmail());
                }
            }

            @Override
            public void onFailed(RestfulError restfulError) {
                DebugLog.logError(TAG, "transferR2PremiumTicket: onFailed()");

                showDialogFragment(createConfirmFailFragment(restfulError));
            }

            @Override
            public void onSucceeded(Object data) {
                onTransferSucceeded((TransferPremiumTicketResp) data);
            }
        });
    }

    /**
     * Swap-mode end of the flow. It returns RESULT_OK data holding the current r2BoxContent as
     * JSON, a position (0 for "premium_ticket", 1 for any other type) and the typed count, then
     * finishes the host activity; for example, 2 vouchers selected gives position 1 and count 2.
     * If the payload or its type is missing, it returns early and resets only canSubmit.
     */
    private void showR2SwapResult() {
        DebugLog.logDebug(TAG, "getR2SwapResult()");

        if(payloads == null) {
            canSubmit = true;
            return;
        }

        if(payloads.get(0) == null) {
            canSubmit = true;
            return;
        }

        String type = ((RedeemR2PremiumTicketPayload)payloads.get(0)).type;

        if (TextUtils.isEmpty(type)) {
            canSubmit = true;
            return;
        }

        int counts = ((RedeemR2PremiumTicketPayload)payloads.get(0)).counts;
        int position = 0;
        if(type.equalsIgnoreCase("premium_ticket")) {
            position = 0;
        } else {
            position = 1;
        }

        Intent intent = new Intent();
        intent.putExtra("KEY_SELECTED_NFT_R2BOX_CONTENT", new Gson().toJson(r2BoxContent));
        intent.putExtra("KEY_SELECTED_NFT_R2BOX_POSITION", position);
        intent.putExtra("KEY_SELECTED_NFT_R2BOX_COUNTS", counts);
        getActivity().setResult(Activity.RESULT_OK, intent);
        getActivity().finish();

        canSubmit = true;
        canConfirm = true;
    }

    /**
     * Success dialog for a direct transfer, tagged "getShareSuccessAndWaitReply"; its OK resets
     * both guards and finishes the host activity. The message quotes the count and the receiver's
     * name. For x3 content the title is the voucher success title with "R2 Premium" replaced by
     * "X3 Service", for either kind. Without a payload type it returns null and leaves the guards
     * alone, since the caller has already reset them.
     */
    private MessageDialogFragment createShareSuccessFragment(int counts, String name) {
        DebugLog.logDebug(TAG, "getShareSuccessAndWaitReply()");

        if(payloads == null) {
            return null;
        }

        if(payloads.get(0) == null) {
            return null;
        }

        String type = ((RedeemR2PremiumTicketPayload)payloads.get(0)).type;

        if (TextUtils.isEmpty(type)) {
            return null;
        }

        Context context = ApplicationContextHelper.getInstance().getContext();

        MessageDialogFragment dialogFragment = new MessageDialogFragment();
        dialogFragment.setListener(this);

        Bundle bundle = new Bundle();
        bundle.putString("dialog_tag", "getShareSuccessAndWaitReply");
        bundle.putBoolean("support_description", true);
        bundle.putBoolean("support_cancel_button", false);
        if(type.equalsIgnoreCase("premium_ticket")) {
            bundle.putString("title_text", context.getString(R.string.dialog_title_share_r2_premiun_ticket_to_contact_success));
            bundle.putString("description_text", context.getString(R.string.dialog_message_share_r2_premiun_ticket_to_contact_success, counts, name));
        } else {
            bundle.putString("title_text", context.getString(R.string.dialog_title_share_r2_premiun_voucher_to_contact_success));
            bundle.putString("description_text", context.getString(R.string.dialog_message_share_r2_premiun_voucher_to_contact_success, counts, name));
        }
        if(r2BoxContent.tag_x3) {
            bundle.putString("title_text", context.getString(R.string.dialog_title_share_r2_premiun_voucher_to_contact_success).replace("R2 Premium", "X3 Service"));
        }
        bundle.putString("confirm_button_text", context.getString(R.string.ok));
        bundle.putString("cancel_button_text", context.getString(R.string.cancel));
        dialogFragment.setArguments(bundle);
        return dialogFragment;
    }

    /**
     * Confirmation shown before a direct transfer, quoting the entered count. Its tag
     * "button_ok_dialog" routes OK to transferR2Premium. It returns null with canSubmit
     * re-enabled when no type is chosen.
     */
    private MessageDialogFragment createConfirmFragment(Context context) {
        DebugLog.logDebug(TAG, "getConfirmFragment()");

        if(payloads == null) {
            canSubmit = true;
            return null;
        }

        if(payloads.get(0) == null) {
            canSubmit = true;
            return null;
        }

        String type = ((RedeemR2PremiumTicketPayload)payloads.get(0)).type;

        if (TextUtils.isEmpty(type)) {
            canSubmit = true;
            return null;
        }

        // The quoted count is the payload's, as last stored by onTextChanged.
        int counts = ((RedeemR2PremiumTicketPayload)payloads.get(0)).counts;
        MessageDialogFragment dialogFragment = new MessageDialogFragment();
        dialogFragment.setListener(this);

        Bundle bundle = new Bundle();
        bundle.putString("dialog_tag", "button_ok_dialog");
        bundle.putBoolean("support_description", true);

        bundle.putBoolean("support_cancel_button", true);
        if(type.equalsIgnoreCase("premium_ticket")) {
            bundle.putString("title_text", context.getString(R.string.dialog_title_share_r2_primium_ticket_confirm));
            bundle.putString("description_text", context.getString(R.string.dialog_message_share_r2_primium_ticket_confirm, counts));
        } else {
            bundle.putString("title_text", context.getString(R.string.dialog_title_share_r2_primium_voucher_confirm));
            bundle.putString("description_text", context.getString(R.string.dialog_message_share_r2_primium_voucher_confirm, counts));
        }
        // For x3 content the title always comes from the ticket confirm string with "R2 Premium"
        // replaced by "X3 Service", whichever kind is selected.
        if(r2BoxContent.tag_x3) {
            bundle.putString("title_text", context.getString(R.string.dialog_title_share_r2_primium_ticket_confirm).replace("R2 Premium", "X3 Service"));
        }
        bundle.putString("confirm_button_text", context.getString(R.string.ok));
        bundle.putString("cancel_button_text", context.getString(R.string.cancel));
        dialogFragment.setArguments(bundle);
        return dialogFragment;
    }

    /**
     * Confirmation dialog tagged "exchange_key_dialog" that quotes the typed count and three times
     * that count, for example 4 and 12. For x3 content "R2 Premium" in the message becomes "X3
     * Service". It is offered only while the ticket radio is checked and returns null otherwise.
     */
    private MessageDialogFragment createExchangeFragment(Context context) {
        DebugLog.logDebug(TAG, "getExchangeFragment()");

        if(!redeemTicketRadio.isChecked()) {
            return null;
        }

        int counts = ((RedeemR2PremiumTicketPayload)payloads.get(0)).counts;
        MessageDialogFragment dialogFragment = new MessageDialogFragment();
        dialogFragment.setListener(this);

        Bundle bundle = new Bundle();
        bundle.putString("dialog_tag", "exchange_key_dialog");
        bundle.putBoolean("support_description", true);
        bundle.putBoolean("support_cancel_button", true);
        bundle.putString("title_text", context.getString(R.string.dialog_title_exchange_r2_primium_ticket_to_voucher_confirm));
        bundle.putString("description_text", context.getString(R.string.dialog_message_exchange_r2_primium_ticket_to_voucher_confirm, counts, counts*3));
        if(r2BoxContent.tag_x3) {
            bundle.putString("description_text", context.getString(R.string.dialog_message_exchange_r2_primium_ticket_to_voucher_confirm, counts, counts*3).replace("R2 Premium", "X3 Service"));
        }
        bundle.putString("confirm_button_text", context.getString(R.string.ok));
        bundle.putString("cancel_button_text", context.getString(R.string.cancel));
        dialogFragment.setArguments(bundle);
        return dialogFragment;
    }

    /**
     * Hides the soft keyboard for the window of each field that exists, using the input service
     * from the application context held by ApplicationContextHelper.
     */
    private void hideKeyboard() {
        InputMethodManager imm;
        imm = (InputMethodManager) ApplicationContextHelper.getInstance().getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if(exchangeTicketEdit != null)
            imm.hideSoftInputFromWindow(exchangeTicketEdit.getWindowToken(), 0);
        if(exchangeVoucherEdit != null)
            imm.hideSoftInputFromWindow(exchangeVoucherEdit.getWindowToken(), 0);
    }

    /**
     * Decides whether the exchange button is enabled. It refuses in fake mode, before the fields
     * exist, or when payloads[0].counts is not positive. In swap mode it accepts at once when the
     * token-B flag is set; otherwise the swap branch, like the direct-transfer branch (which also
     * needs a receiver), requires the checked kind's balance to cover the typed amount. For
     * example, with counts 5, 3 typed in the ticket field and the ticket radio checked, 5 >= 3
     * passes, while typing 6 fails.
     */
    private boolean canRedeem() {
        if(exchangeTicketEdit == null || exchangeVoucherEdit == null) {
            return false;
        }
        if(SharedPrefManager.getInstance().loadIsFakeMode()) {
            return false;
        }
        int tickets = 0;
        String strTickets = exchangeTicketEdit.getText().toString().trim();
        if(!TextUtils.isEmpty(strTickets)) {
            // Long.valueOf throws NumberFormatException for text that is not a decimal number, and
            // the cast to int keeps only the low 32 bits, so 4294967297 becomes 1.
            tickets = (int)(long)Long.valueOf(strTickets);
        }
        int vouchers = 0;
        String strVouchers = exchangeVoucherEdit.getText().toString().trim();
        if (!TextUtils.isEmpty(strVouchers)) {
            vouchers = (int) (long) Long.valueOf(strVouchers);
        }

        if(payloads == null) {
            return false;
        }

        if(payloads.get(0) == null) {
            return false;
        }

        // The positive check reads the payload count, while the balance comparison uses the field
        // text parsed above; onTextChanged sets the count from those same fields before it calls
        // this method.
        if(r2Swap && r2BoxContent != null && ((RedeemR2PremiumTicketPayload)payloads.get(0)).counts > 0) {
            DebugLog.logDebugFormatIfEnabled(TAG, "counts = %d, tickets = %d", r2BoxContent.counts, tickets);
            DebugLog.logDebugFormatIfEnabled(TAG, "sub_counts = %d, vouchers = %d", r2BoxContent.sub_counts, vouchers);

            if(r2SwapTokenB) {
                return true;
            }
            if (redeemTicketRadio.isChecked() && r2BoxContent.counts >= tickets) {
                return true;
            } else if (redeemVoucherRadio.isChecked() && r2BoxContent.sub_counts >= vouchers) {
                return true;
            }
        }

        // This branch is also reached in swap mode when the checks above fail, and it returns
        // false when there is no receiver.
        if (receiverContact != null && r2BoxContent != null && ((RedeemR2PremiumTicketPayload) payloads.get(0)).counts > 0) {
            DebugLog.logDebugFormatIfEnabled(TAG, "counts = %d, tickets = %d", r2BoxContent.counts, tickets);
            DebugLog.logDebugFormatIfEnabled(TAG, "sub_counts = %d, vouchers = %d", r2BoxContent.sub_counts, vouchers);

            if (redeemTicketRadio.isChecked() && r2BoxContent.counts >= tickets) {
                return true;
            } else if (redeemVoucherRadio.isChecked() && r2BoxContent.sub_counts >= vouchers) {
                return true;
            }
        }

        return false;
    }

    /**
     * Enables the QR button using the same checks as canRedeem's direct-transfer branch but
     * without needing a receiver, because the QR request below takes no recipient.
     */
    private boolean canShare() {
        if(exchangeTicketEdit == null || exchangeVoucherEdit == null) {
            return false;
        }
        if(SharedPrefManager.getInstance().loadIsFakeMode()) {
            return false;
        }
        int tickets = 0;
        String strTickets = exchangeTicketEdit.getText().toString().trim();
        if(!TextUtils.isEmpty(strTickets)) {
            tickets = (int)(long)Long.valueOf(strTickets);
        }
        int vouchers = 0;
        String strVouchers = exchangeVoucherEdit.getText().toString().trim();
        if (!TextUtils.isEmpty(strVouchers)) {
            vouchers = (int) (long) Long.valueOf(strVouchers);
        }

        if(payloads == null) {
            return false;
        }

        if(payloads.get(0) == null) {
            return false;
        }

        if (r2BoxContent != null && ((RedeemR2PremiumTicketPayload) payloads.get(0)).counts > 0) {
            DebugLog.logDebugFormatIfEnabled(TAG, "counts = %d, tickets = %d", r2BoxContent.counts, tickets);
            DebugLog.logDebugFormatIfEnabled(TAG, "sub_counts = %d, vouchers = %d", r2BoxContent.sub_counts, vouchers);

            if (redeemTicketRadio.isChecked() && r2BoxContent.counts >= tickets) {
                return true;
            } else if (redeemVoucherRadio.isChecked() && r2BoxContent.sub_counts >= vouchers) {
                return true;
            }
        }

        return false;
    }

    /**
     * Edits are handled in onTextChanged; this TextWatcher callback and beforeTextChanged do
     * nothing.
     */
    @Override
    public void afterTextChanged(Editable editable) {

    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    /**
     * Serialises the transfer record to JSON and encrypts it with FileCryptoManager for two
     * holders: the signed-up user and the contact found by the given email, each with a public key
     * decoded from hex. The resulting key-info string is what addTransferLogAndSendPush logs and
     * sends. Nothing is logged or sent when the contact is unknown, when no signed-up contact is
     * stored, or when encryption fails; those cases are only written to the log.
     */
    private void encryptTransferItemAndAddLog(final R2BoxPremiumTransferItem r2BoxPremiumTransferItem, String senderEmail) {
        DebugLog.logDebug(TAG, "encryptTransferR2BoxPremiumItemAndAddLog()");

        ContactShortcut fromContact = SwitchboardManager.getInstance().getContactByMailFromMap(senderEmail);
        if (fromContact == null) {
            Log.e(TAG, "receive text: senderContact is null");
            return;
        }

        // ids and keys are parallel lists: index 0 holds the user and index 1 the contact.
        List<String> ids = new ArrayList<String>();
        final List<byte[]> keys = new ArrayList<byte[]>();
        final String text = new Gson().toJson(r2BoxPremiumTransferItem);

        final ContactShortcut self = SharedPrefManager.getInstance().loadSignUpContact();
        if (self != null) {
            ids.add(self.getUid());
            keys.add(DataUtil.hexStringToBytes(self.getPublicKey()));

            final ContactShortcut toContact = fromContact;
            ids.add(toContact.getUid());
            keys.add(DataUtil.hexStringToBytes(toContact.getPublicKey()));

            // Encryption completes in a callback. Only the first argument of onTextEncrypted is
            // used, and it becomes the text that is logged and pushed.
            FileCryptoManager.getInstance().encryptTextWithKeys(text, ids, keys, new EncryptCallback3() {

                @Override
                public void onFailed(int error, String reason) {
                    Log.w(TAG, "onFailed: error = " + error + ", reason = " + reason);
                }

                @Override
                public void onTextEncrypted(String fileKeyInfoString, String oriKeyInfo, String userMail, String sipAccount) {
                    addTransferLogAndSendPush(self, toContact, fileKeyInfoString, r2BoxPremiumTransferItem);
                }
            });
        } else {
            Log.w(TAG, "NPE handle");
        }
    }

    /**
     * Adds a sent-message log entry for the transfer through RubyLogManager. Once the entry is
     * posted, it records it as the contact's last log, starts VoipService with action
     * "voip_send_r2_box_premium_transfer" carrying the recipient's SIP account, a JSON command and
     * the log item, and then broadcasts "premium_d2box". The JSON holds the encrypted text, the
     * record's own JSON under "inputString", its transaction id and status, the log's message id
     * and the recipient's auto-delete setting.
     */
    private void addTransferLogAndSendPush(final ContactShortcut fromContact, final ContactShortcut toContact, final String text, final R2BoxPremiumTransferItem r2BoxPremiumTransferItem) {
        DebugLog.logDebug(TAG, "addTransferR2BoxPremiumItemLogAndSendPush()");

        // The recipient's auto-delete setting is passed to the log entry and repeated in the push
        // JSON below.
        RubyLogManager.getInstance().addSendR2BoxPremiumMsgLog(toContact.getAutoDeleteMsgEnable(),
                fromContact,
                toContact,
                text,
                r2BoxPremiumTransferItem.r2PremiumTransferTransactionId,
                r2BoxPremiumTransferItem.status,
                new OnRubyLogCallback() {

                    @Override
                    public void onDeleteLog(LogItem logItem) {

                    }

                    @Override
                    public void onLogList(List logItemList) {

                    }

                    @Override
                    public void onPostLog(LogItem logItem) {
                        DebugLog.logDebug(TAG, "send transfer credit: logItem.id = " + logItem.getId());

                        SwitchboardManager.getInstance().setLastLogToContact(logItem);

                        JSONObject jsonSend = new JSONObject();
                        JsonHelper.putObject(jsonSend, "cmd", "ext_d2_box_r2_premium_transfer");
                        JsonHelper.putObject(jsonSend, "text", text);
                        JsonHelper.putObject(jsonSend, "from", fromContact.getSipAccount());
                        JsonHelper.putObject(jsonSend, "inputString", new Gson().toJson(r2BoxPremiumTransferItem));
                        JsonHelper.putObject(jsonSend, "messageId", logItem.getMessageId());
                        JsonHelper.putInt(jsonSend, "r2PremiumTransferStatus", r2BoxPremiumTransferItem.status);
                        JsonHelper.putObject(jsonSend, "r2PremiumTransferTransactionId", r2BoxPremiumTransferItem.r2PremiumTransferTransactionId);
                        JsonHelper.putBoolean(jsonSend, "bAutoDeleteLogPolicyEnabled", toContact.getAutoDeleteMsgEnable());
                        if(toContact.isTypeR9Support()) {
                            JsonHelper.putBoolean(jsonSend, "bSentForSupporter", true);
                        }

                        Intent intent = new Intent("voip_send_r2_box_premium_transfer");
                        intent.putExtra("account", toContact.getSipAccount());
                        intent.putExtra("send_text", jsonSend.toString());
                        intent.putExtra("log_item", logItem.LogItemToJsonString());
                        // The Intent is addressed explicitly to VoipService, so its action string
                        // is read by that service and is not used to resolve a component.
                        intent.setClass(getActivity(), VoipService.class);
                        getActivity().startService(intent);

                        Intent localIntent = new Intent("premium_d2box");
                        getActivity().sendBroadcast(localIntent);
                    }
                });
    }

    /**
     * Failure dialog for the QR-code request, built the same way as createConfirmFailFragment and
     * using the same "confirm_fail_dialog" tag, so its OK resets both guards. When the payload
     * type is missing it returns null and resets the guards at once.
     */
    private MessageDialogFragment createShareQrcodeFailFragment(RestfulError restfulError) {
        DebugLog.logDebug(TAG, "getShareQrcodeFailFragment()");

        if(payloads == null) {
            canSubmit = true;
            canConfirm = true;
            return null;
        }

        if(payloads.get(0) == null) {
            canSubmit = true;
            canConfirm = true;
            return null;
        }

        String type = ((RedeemR2PremiumTicketPayload)payloads.get(0)).type;

        if (TextUtils.isEmpty(type)) {
            canSubmit = true;
            canConfirm = true;
            return null;
        }

        Context context = ApplicationContextHelper.getInstance().getContext();
        int errorCode = restfulError.getErrorCode();
        String description = null;
        if(type.equalsIgnoreCase("premium_ticket")) {
            description = RestfulError.getR2PremiumRedeemAndShareErrMsg(context, errorCode, true);
        } else {
            description = RestfulError.getR2PremiumRedeemAndShareErrMsg(context, errorCode, false);
        }

        MessageDialogFragment dialogFragment = new MessageDialogFragment();
        dialogFragment.setListener(this);

        Bundle bundle = new Bundle();
        bundle.putString("dialog_tag", "confirm_fail_dialog");
        bundle.putBoolean("support_description", true);
        bundle.putBoolean("support_cancel_button", false);
        if(type.equalsIgnoreCase("premium_ticket")) {
            bundle.putString("title_text", context.getString(R.string.dialog_title_share_r2_premiun_ticket_to_contact_fail));
            bundle.putString("description_text", context.getString(R.string.dialog_message_share_r2_premiun_ticket_to_contact_fail, errorCode));
        } else {
            bundle.putString("title_text", context.getString(R.string.dialog_title_share_r2_premiun_voucher_to_contact_fail));
            bundle.putString("description_text", context.getString(R.string.dialog_message_share_r2_premiun_voucher_to_contact_fail, errorCode));
        }
        if(!TextUtils.isEmpty(description)) {
            bundle.putString("description_text", description);
        }
        bundle.putString("confirm_button_text", context.getString(R.string.ok));
        bundle.putString("cancel_button_text", context.getString(R.string.cancel));
        dialogFragment.setArguments(bundle);
        return dialogFragment;
    }

    /**
     * Next on the keyboard of either field only hides the keyboard and consumes the action, so
     * focus does not move on. Other actions return false and get the default handling.
     */
    @Override
    public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
        switch(i) {
            case EditorInfo.IME_ACTION_NEXT:
                hideKeyboard();
                return true;
        }
        return false;
    }

    /**
     * Runs for either field on every edit and on each setText call. It copies the typed number
     * into payloads[0].counts, taking the voucher field when both hold text and 0 when both are
     * empty, then re-evaluates both action buttons on the UI thread. For example, ticket "3" with
     * an empty voucher field gives counts 3, and clearing the ticket field then gives 0.
     */
    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        String strTickets = exchangeTicketEdit.getText().toString().trim();
        if(!TextUtils.isEmpty(strTickets)) {
            ((RedeemR2PremiumTicketPayload)payloads.get(0)).counts = (int)(long)Long.valueOf(strTickets);
        }
        String strVouchers = exchangeVoucherEdit.getText().toString().trim();
        if (!TextUtils.isEmpty(strVouchers)) {
            ((RedeemR2PremiumTicketPayload)payloads.get(0)).counts = (int)(long)Long.valueOf(strVouchers);
        }
        if(TextUtils.isEmpty(strVouchers) && TextUtils.isEmpty(strTickets)) {
            ((RedeemR2PremiumTicketPayload)payloads.get(0)).counts = 0;
        }

        DebugLog.logDebugIfEnabled(TAG, "mR2BoxRedeemList = " + new Gson().toJson(payloads.get(0)));

        if(getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    // Both buttons are recomputed on every edit, so they follow the typed amount
                    // and the selected kind.
                    if(canRedeem()) {
                        exchangeButton.setEnabled(true);
                    } else {
                        exchangeButton.setEnabled(false);
                    }

                    if (canShare()) {
                        shareQrcodeButton.setEnabled(true);
                    } else {
                        shareQrcodeButton.setEnabled(false);
                    }
                }
            });
        }
    }

    /**
     * Shared click handler. A tap on a radio first moves focus to the matching field, whose focus
     * listener already selects that mode, and then selects the mode again explicitly.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back:
                DebugLog.logDebug(TAG, "onClick(): back button");
                finishHostActivity();
                break;
            case R.id.exchange_ticket:
                DebugLog.logDebug(TAG, "onClick(): redeem_ticket");
                setRedeemMode(MODE_TICKET);
                break;
            case R.id.exchange_voucher:
                DebugLog.logDebug(TAG, "onClick(): redeem_voucher");
                setRedeemMode(MODE_VOUCHER);
                break;
            case R.id.redeem_ticket_radio_button:
                exchangeVoucherEdit.clearFocus();
                exchangeTicketEdit.requestFocus();
                DebugLog.logDebug(TAG, "onClick(): redeem_ticket");
                setRedeemMode(MODE_TICKET);
                break;
            case R.id.redeem_voucher_radio_button:
                exchangeTicketEdit.clearFocus();
                exchangeVoucherEdit.requestFocus();
                DebugLog.logDebug(TAG, "onClick(): redeem_voucher");
                setRedeemMode(MODE_VOUCHER);
                break;
            case R.id.exchange_arrow:
                // createExchangeFragment returns null unless the ticket radio is checked.
                showDialogFragment(createExchangeFragment(getContext()));
                break;
            default:
                break;
        }
    }

    /**
     * The cancel button of any dialog clears both guards so the buttons can submit again.
     */
    @Override
    public void onCancelButton(String dialogTag) {
        DebugLog.logDebug(TAG, "onCancelButton()");

        hideDialog();

        canSubmit = true;
        canConfirm = true;
    }

    /**
     * Dismissing a dialog without its cancel button only logs, and the guards keep whatever the
     * confirm flow set.
     */
    @Override
    public void onCancelDialog(String dialogTag) {
        DebugLog.logDebug(TAG, "onCancelDialog()");
    }

    /**
     * The one-argument form forwards with a null second tag, and routing uses dialogTag only.
     */
    @Override
    public void onClickConfirmButton(String dialogTag) {
        onClickConfirmButton(dialogTag, null);
    }

    /**
     * Routes dialog confirmations by tag. For the transfer confirmation, canConfirm admits only
     * the first tap: it is cleared before transferR2Premium and set back by its callback or by the
     * result dialogs. The success dialog resets the guards and finishes the host activity. The
     * fail and expiry dialogs only reset and hide, and the back dialog hides and finishes without
     * touching the guards.
     */
    @Override
    public void onClickConfirmButton(String dialogTag, String tag) {
        DebugLog.logDebug(TAG, "onClickConfirmButton()");

        switch (dialogTag) {
            case "button_ok_dialog":
                // canSubmit is forced false even when the tap is ignored, which keeps both action
                // buttons blocked while a transfer is in flight.
                canSubmit = false;
                if(!canConfirm) {
                    return;
                }
                canConfirm = false;
                transferR2Premium();
                break;
            // Confirming the exchange dialog sets both guards false and issues no request here.
            case "exchange_key_dialog":
                canSubmit = false;
                if(!canConfirm) {
                    return;
                }
                canConfirm = false;
                break;
            case "getShareSuccessAndWaitReply":
                canSubmit = true;
                canConfirm = true;
                hideDialog();
                finishHostActivity();
                break;
            case "confirm_fail_dialog":
                canSubmit = true;
                canConfirm = true;
                hideDialog();
                break;
            case "TAG_EXPIRED_DIALOG":
                canSubmit = true;
                canConfirm = true;
                hideDialog();
                break;
            case "back_key_dialog":
                hideDialog();
                finishHostActivity();
                break;
        }
    }

    /**
     * Registers with SwitchboardManager and registers shareReceiver for "premium_share"; onDestroy
     * undoes both. From API 33 the receiver is registered as not exported, so other apps cannot
     * deliver broadcasts to it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        DebugLog.logDebug(TAG, "onCreate()");

        super.onCreate(savedInstanceState);
        SwitchboardManager.getInstance(getActivity()).registerOnSwitchboardListener(this);

        if (getActivity() != null && Build.VERSION.SDK_INT >= 33) {
            getActivity().registerReceiver(shareReceiver, new IntentFilter("premium_share"), Context.RECEIVER_NOT_EXPORTED);
        }else if (getActivity() != null) {
            getActivity().registerReceiver(shareReceiver, new IntentFilter("premium_share"));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        DebugLog.logInfo(TAG, "onCreateView()");
        return inflater.inflate(R.layout.premium_fragment_share, container, false);
    }

    /**
     * Reverses both registrations made in onCreate.
     */
    @Override
    public void onDestroy() {
        DebugLog.logDebug(TAG, "onDestroy()");
        SwitchboardManager.getInstance(getActivity()).unregisterOnSwitchboardListener(this);
        if (getActivity() != null) {
            getActivity().unregisterReceiver(shareReceiver);
        }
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

    /**
     * Reads the arguments, builds the working payload, wires the views and applies the default
     * mode last. Missing r2BoxContent finishes the host activity before any view is wired. A cloud
     * refresh of the box is started. Whether a receiver is preset or swap mode is on decides which
     * controls stay visible.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        DebugLog.logInfo(TAG, "onViewCreated()");

        super.onViewCreated(view, savedInstanceState);

        // Each new view starts with fresh guards and no receiver, so a recreated view does not
        // inherit a pending submit.
        canSubmit = true;
        canConfirm = true;
        receiverContact = null;
        Bundle args = getArguments();
        if (args != null) {

            String strR2BoxContent = args.getString("PremiumActivity.R2BoxContent");
            // A preset receiver arrives as JSON; Gson returns null for a missing argument, and the
            // picker then stays visible.
            receiverContact = new Gson().fromJson(args.getString("PremiumShareFragment.R2Box.Receiver"), ContactShortcut.class);

            r2BoxContent = new Gson().fromJson(strR2BoxContent, R2BoxContent.class);
            DebugLog.logDebugIfEnabled(TAG, "r2BoxContent = " + new Gson().toJson(r2BoxContent));

            // Bundle.getBoolean returns false when a key is absent, so both swap flags default to
            // off.
            r2Swap = args.getBoolean("PremiumActivity.R2Swap");
            r2SwapTokenB = args.getBoolean("PremiumActivity.R2Swap.TokenB");

            if (r2BoxContent == null) {
                DebugLog.logError(TAG, "r2BoxContent is null");
                finishHostActivity();
                return;
            }

            // The payload is seeded with the content's type, sub_type and tag_x3.
            // setRedeemMode(MODE_DEFAULT) at the end of this method empties type and sub_type
            // again until a kind is chosen.
            RedeemR2PremiumTicketPayload payload = new RedeemR2PremiumTicketPayload();
            payload.type = r2BoxContent.type;
            payload.sub_type = r2BoxContent.sub_type;
            payload.tag_x3 = r2BoxContent.tag_x3;
            payloads.add(payload);
            if(payloads.size() == 0) {
                DebugLog.logError(TAG, "mR2BoxRedeemList is empty");
                finishHostActivity();
                return;
            }
            DebugLog.logDebugIfEnabled(TAG, "mR2BoxRedeemList = " + new Gson().toJson(payloads.get(0)));
        }

        redeemTicketRadio = (RadioButton) view.findViewById(R.id.redeem_ticket_radio_button);
        redeemTicketText = (TextView) view.findViewById(R.id.redeem_ticket_text);
        redeemVoucherRadio = (RadioButton) view.findViewById(R.id.redeem_voucher_radio_button);
        redeemVoucherText = (TextView) view.findViewById(R.id.redeem_voucher_text);

        redeemTicketRadio.setOnClickListener(this);
        redeemTicketText.setOnClickListener(this);
        redeemVoucherRadio.setOnClickListener(this);
        redeemVoucherText.setOnClickListener(this);

        // The first labels use the balances from the arguments, and fake mode shows 0, following
        // the same rule as refreshCounts.
        redeemTicketText.setText(getString(R.string.label_text_r2_premium_exchange_input_redeem_ticket, r2BoxContent.counts));
        redeemVoucherText.setText(getString(R.string.label_text_r2_premium_exchange_input_redeem_voucher, r2BoxContent.sub_counts));
        if (SharedPrefManager.getInstance().loadIsFakeMode()) {
            redeemTicketText.setText(getString(R.string.label_text_r2_premium_exchange_input_redeem_ticket, 0));
            redeemVoucherText.setText(getString(R.string.label_text_r2_premium_exchange_input_redeem_voucher, 0));
        }

        hintText = (TextView) view.findViewById(R.id.hint_1);
        hintText.setVisibility(View.VISIBLE);
        pickerButtonPanel = (LinearLayout) view.findViewById(R.id.picker_button_panel);
        pickerButtonPanel.setVisibility(View.VISIBLE);

        // On success it refreshes r2BoxContent from storage using the same five-field match as
        // shareReceiver. When an entry matches, it replaces payloads[0] with a new payload holding
        // only the refreshed type and sub_type.
        RubyCloudManager.getInstance().getR2BoxContent(r2Uid, new Callback.NormalCallback() {

            @Override
            public void onFail() {

            }

            @Override
            public void onSucceeded() {
                final Set<String> R2BOXContentSet2;
                if(r2BoxContent.tag_x3) {
                    R2BOXContentSet2 = SharedPrefManager.getInstance().loadR2BoxX3ContentList();
                } else {
                    R2BOXContentSet2 = SharedPrefManager.getInstance().loadR2BoxContentList();
                }
                if (R2BOXContentSet2 == null || R2BOXContentSet2.isEmpty()) {
                    r2BoxContent.counts = 0;
                    r2BoxContent.sub_counts = 0;
                    refreshCounts();
                    return;
                }
                String[] r2BoxContentArray = R2BOXContentSet2.toArray(new String[R2BOXContentSet2.size()]);

                for (int i = 0; i < r2BoxContentArray.length; i++) {
                    final R2BoxContent r2BoxContentFromDB = new Gson().fromJson(r2BoxContentArray[i], R2BoxContent.class);
                    if (!TextUtils.isEmpty(r2BoxContentFromDB.category)) {
                        if (r2BoxContentFromDB.category.equalsIgnoreCase("R2 Premium")
                                && r2BoxContentFromDB.tag_x3 == r2BoxContent.tag_x3
                                && r2BoxContentFromDB.rr2_uid.equalsIgnoreCase(r2BoxContent.rr2_uid)
                                && r2BoxContentFromDB.type.equalsIgnoreCase(r2BoxContent.type)
                                && r2BoxContentFromDB.sub_type.equalsIgnoreCase(r2BoxContent.sub_type)

                        ) {
                            r2BoxContent = r2BoxContentFromDB;
                            RedeemR2PremiumTicketPayload payload = new RedeemR2PremiumTicketPayload();
                            payload.type = r2BoxContent.type;
                            payload.sub_type = r2BoxContent.sub_type;
                            payloads.set(0, payload);
                            refreshCounts();
                            break;
                        }
                    }
                }
            }
        });

        if(!TextUtils.isEmpty(r2BoxContent.rr2_store_name)) {
            r2Uid = r2BoxContent.rr2_uid;
        }

        exchangeTicketEdit = (EditText) view.findViewById(R.id.exchange_ticket);
        exchangeTicketEdit.setHint(getString(R.string.label_text_r2_premium_exchange_input_redeem_ticket_placeholder));
        // Both fields start disabled, and setRedeemMode(MODE_DEFAULT) at the end of this method
        // enables them.
        exchangeTicketEdit.setEnabled(false);
        exchangeTicketEdit.addTextChangedListener(this);
        exchangeTicketEdit.setOnEditorActionListener(this);
        // Long press is turned off, and returning false from onCreateActionMode stops the
        // selection action mode from starting. Text therefore cannot be cut, copied or pasted
        // through the selection menu.
        exchangeTicketEdit.setLongClickable(false);
        exchangeTicketEdit.setCustomSelectionActionModeCallback(new ActionMode.Callback() {
            @Override public boolean onCreateActionMode(ActionMode actionMode, Menu menu) { return false;}
            @Override public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) { return false;}
            @Override public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) { return false;}
            @Override public void onDestroyActionMode(ActionMode actionMode) {}
        });
        exchangeTicketEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View view, boolean b) {

                // Gaining focus clears the placeholder and selects ticket mode, which empties the
                // voucher field; losing focus brings the placeholder back.
                if(b) {
                    exchangeTicketEdit.setHint("");
                    setRedeemMode(MODE_TICKET);
                } else {
                    exchangeTicketEdit.setHint(getString(R.string.label_text_r2_premium_exchange_input_redeem_ticket_placeholder));
                }
            }
        });

        exchangeVoucherEdit = (EditText) view.findViewById(R.id.exchange_voucher);
        exchangeVoucherEdit.setHint(getString(R.string.label_text_r2_premium_exchange_input_redeem_voucher_placeholder));
        exchangeVoucherEdit.setEnabled(false);
        exchangeVoucherEdit.addTextChangedListener(this);
        exchangeVoucherEdit.setOnEditorActionListener(this);
        exchangeVoucherEdit.setLongClickable(false);
        exchangeVoucherEdit.setCustomSelectionActionModeCallback(new ActionMode.Callback() {
            @Override public boolean onCreateActionMode(ActionMode actionMode, Menu menu) { return false;}
            @Override public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) { return false;}
            @Override public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) { return false;}
            @Override public void onDestroyActionMode(ActionMode actionMode) {}
        });
        exchangeVoucherEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View view, boolean b) {
                // Works like the ticket field but selects voucher mode, which empties the ticket
                // field.
                if(b) {
                    setRedeemMode(MODE_VOUCHER);
                    exchangeVoucherEdit.setHint("");
                } else {
                    exchangeVoucherEdit.setHint(getString(R.string.label_text_r2_premium_exchange_input_redeem_voucher_placeholder));
                }
            }
        });

        pickerSelectButton = (Button) view.findViewById(R.id.picker_select_button);
        pickerSelectButton.setEnabled(true);
        pickerSelectButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Without a network only a toast appears. Otherwise the picker opens in
                // single-select premium mode and answers in onActivityResult under request code
                // 1002.
                if(!WalletUtils.isNetworkAvailable(getContext())) {
                    showToastFromResource(R.string.toast_message_check_network_error);
                    return;
                }
                Intent contactPicker = new Intent(getContext(), ContactPickerActivity.class);
                contactPicker.putExtra("extra_multi_mode", false);
                contactPicker.putExtra("extra_premium_mode", true);
                startActivityForResult(contactPicker, 1002);
            }
        });

        exchangeButton = (Button) view.findViewById(R.id.exchange_button);
        exchangeButton.setBackground(getResources().getDrawable(R.drawable.button_casper_light_blue));
        exchangeButton.setEnabled(false);
        exchangeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The network is checked first, then canSubmit, which is cleared before branching
                // so a second tap is ignored until a callback or dialog outcome sets it again.
                // Swap mode returns the result at once; otherwise the transfer confirmation opens.
                if(!WalletUtils.isNetworkAvailable(getContext())) {
                    showToastFromResource(R.string.toast_message_check_network_error);
                    return;
                }
                if(!canSubmit) {
                    return;
                }
                canSubmit = false;

                if(r2Swap) {
                    showR2SwapResult();
                } else {
                    showDialogFragment(createConfirmFragment(getContext()));
                }
            }
        });

        shareQrcodeButton = (Button) view.findViewById(R.id.share_button_qrcode);
        shareQrcodeButton.setBackground(getResources().getDrawable(R.drawable.button_casper_light_blue));
        shareQrcodeButton.setEnabled(false);
        shareQrcodeButton.setVisibility(View.VISIBLE);
        // Requests a QR-code transfer for the typed amount of the radio-selected kind, guarded by
        // canSubmit like the exchange button. A response with a signature opens
        // PremiumShareQRCodeActivity with the payload JSON and a receive payload (signature,
        // transfer, count, type, subtype, uid), then finishes the host activity. A failure shows
        // the QR fail dialog.
        shareQrcodeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if(!WalletUtils.isNetworkAvailable(getContext())) {
                    showToastFromResource(R.string.toast_message_check_network_error);
                    return;
                }
                if(!canSubmit) {
                    return;
                }
                canSubmit = false;

                String type, sub_type;
                if(redeemTicketRadio.isChecked()) {
                    type = "premium_ticket";
                    sub_type = "month";
                } else {
                    type = "promotion_ticket";
                    sub_type = "week";
                }

                int counts = ((RedeemR2PremiumTicketPayload) payloads.get(0)).counts;
                final boolean tag_x3 = r2BoxContent.tag_x3;
                // The QR request takes no recipient. tag_x3 is captured now and copied into the
                // payload on success, before the payload is serialised for the QR screen.
                RubyCloudApi.getInstance().transferR2PremiumTicketQrcode(tag_x3, r2Uid, counts, type, sub_type, new Callback.DefaultCallback() {

                    public void onQrcodeSucceeded(TransferPremiumTicketQrcodeResp resp) {
                        DebugLog.logDebug(TAG, "transferR2PremiumTicketQrcode: onSucceeded()");
                        DebugLog.logDebugIfEnabled(TAG, "transferR2PremiumTicketQrcode = " + new Gson().toJson(resp));

                        // canSubmit is restored before the response is checked, so a response
                        // without a signature still lets the user tap again; canConfirm is not
                        // touched.
                        canSubmit = true;

                        // A non-null qrcode with a non-empty signature is required before leaving
                        // this screen.
                        if (resp != null && resp.qrcode != null && !TextUtils.isEmpty(resp.qrcode.signature)) {

                            ((RedeemR2PremiumTicketPayload) payloads.get(0)).tag_x3 = tag_x3;

                            Intent qrCodeShareIntent = new Intent(getContext(), PremiumShareQRCodeActivity.class);
                            qrCodeShareIntent.putExtra("PremiumShareQRCodeActivity.R2BoxContent", new Gson().toJson(payloads.get(0)));

                            TransferPremiumTicketQrcodeReceivePayload pay = new TransferPremiumTicketQrcodeReceivePayload();
                            pay.signature = resp.qrcode.signature;
                            pay.transfer = resp.qrcode.transfer;
                            pay.counts = ((RedeemR2PremiumTicketPayload) payloads.get(0)).counts;
                            pay.type = ((RedeemR2PremiumTicketPayload) payloads.get(0)).type;
                            pay.subtype = ((RedeemR2PremiumTicketPayload) payloads.get(0)).sub_type;
                            pay.rr2_uid = r2Uid;
                            qrCodeShareIntent.putExtra("PremiumShareQRCodeActivity.QRcode.Signature.Transfer", new Gson().toJson(pay));

                            // The QR activity is started before the host activity finishes, so the
                            // user lands on the QR screen.
                            startActivity(qrCodeShareIntent);
                            finishHostActivity();
                        }
                    }

                    @Override
                    public void onFailed(RestfulError restfulError) {
                        DebugLog.logError(TAG, "transferR2PremiumTicketQrcode: onFailed()");

                        showDialogFragment(createShareQrcodeFailFragment(restfulError));
                    }

                    @Override
                    public void onSucceeded(Object data) {
                        onQrcodeSucceeded((TransferPremiumTicketQrcodeResp) data);
                    }
                });
            }
        });

        // A preset receiver or swap mode hides the picker, its hint, the QR button and the spacer,
        // leaving the exchange button as the only action.
        if (receiverContact != null || r2Swap) {
            pickerSelectButton.setVisibility(View.GONE);
            hintText.setVisibility(View.GONE);
            shareQrcodeButton.setVisibility(View.GONE);
            LinearLayout space2 = (LinearLayout) view.findViewById(R.id.space2);
            space2.setVisibility(View.GONE);
        }

        ColorStateList colorStateList = new ColorStateList(
                new int[][]{
                        new int[]{-android.R.attr.state_enabled}, //disabled
                        new int[]{android.R.attr.state_enabled} //enabled
                },
                new int[] {Color.GRAY, Color.WHITE} //分別對應disabled和enabled
        );
        redeemTicketRadio.setButtonTintList(colorStateList);
        redeemVoucherRadio.setButtonTintList(colorStateList);

        // Runs last because it touches every view and payloads[0] set up above. It also enables
        // both count fields and runs onTextChanged through its setText calls.
        setRedeemMode(MODE_DEFAULT);
    }
}
