/*
 * Lets the user turn premium tickets into vouchers, or share tickets or vouchers as a transfer QR
 * code, for one R2BoxContent passed as JSON in the fragment arguments. onViewCreated decodes that
 * content, puts a single RedeemR2PremiumTicketPayload in redeemPayloadList, binds two
 * radio-plus-input pairs and finishes with setMode(MODE_CLEAR); edits then flow through
 * onTextChanged into the payload's counts and the enabled state of the exchange and share buttons.
 * The exchange button opens a confirmation dialog whose OK reaches exchangeMonthToVoucher, and the
 * share button requests a QR code and opens PremiumShareQRCodeActivity. The clickable and
 * dialogConfirmable flags lock out repeat taps until a callback or a dialog button clears them. A
 * "premium_exchange" broadcast, and a successful exchange, reload counts from shared preferences
 * and redraw the labels.
 */
package app.premium.exchange;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.NonNull;

import bramevio.trueme.cloud.ruby.Callback;
import bramevio.trueme.cloud.ruby.RubyCloudApi;
import bramevio.trueme.cloud.ruby.model.ExchangePremiumTicketToVoucherResp;
import bramevio.trueme.cloud.ruby.model.R2BoxContent;
import bramevio.trueme.cloud.ruby.model.RestfulError;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.RedeemR2PremiumTicketPayload;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.RedeemR2PremiumTicketResp;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.TransferPremiumTicketQrcodeReceivePayload;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.TransferPremiumTicketQrcodeResp;
import bramevio.trueme.model.ApplicationContextHelper;
import bramevio.trueme.model.RR2Manager;
import bramevio.trueme.model.RubyCloudManager;
import bramevio.trueme.model.SharedPrefManager;
import bramevio.trueme.model.SwitchboardManager;
import bramevio.trueme.model.listeners.OnSwitchboardListener;
import bramevio.trueme.model.models.ContactShortcut;
import bramevio.trueme.model.models.ExpiredTimeInfo;
import bramevio.trueme.ui.toolbox.d2box.PremiumExchangeFinishActivity;
import bramevio.trueme.ui.toolbox.d2box.PremiumShareQRCodeActivity;
import bramevio.trueme.ui.widget.BaseFragment;
import bramevio.trueme.ui.widget.MessageDialogFragment;

import com.fiziico.r2.R;
import com.google.android.material.imageview.ShapeableImageView;
import com.google.gson.Gson;

import broadcast.LocalBroadcastHelper;
import app.util.DebugLog;
import app.util.WalletUtils;

import java.util.ArrayList;
import java.util.Set;

/**
 * One instance serves as the text watcher, editor-action listener, click listener and dialog
 * listener for both inputs and all dialogs it builds, so every callback below reads and writes the
 * same fields.
 */
public class PremiumExchangeFragment extends
        BaseFragment implements
        OnSwitchboardListener,
        TextWatcher,
        View.OnClickListener,
        MessageDialogFragment.DialogListener,
        TextView.OnEditorActionListener {
    private static final String TAG = DebugLog.getTagPrefix() + "PremiumExchangeFragment";

    private Button exchangeButton;
    private Button shareQrcodeButton;
    private RadioButton redeemTicketRadio;
    private TextView redeemTicketText;
    private RadioButton redeemVoucherRadio;
    private TextView redeemVoucherText;
    private ImageView exchangeArrow;
    private TextView hintText;
    /**
     * Bound in onViewCreated and null before it; hideKeyboard and both validation methods check
     * for null because they can be reached earlier.
     */
    public EditText ticketInput;
    public EditText voucherInput;
    private LinearLayout buttonPanelQrcode;

    private ShapeableImageView rr2Image;

    /**
     * Decoded from the "PremiumActivity.R2BoxContent" argument and later swapped for the matching
     * entry read back from shared preferences; counts feeds the ticket label and check, sub_counts
     * the voucher label and check.
     */
    private R2BoxContent r2BoxContent;
    /**
     * clickable is cleared when a button starts a request or dialog and set again by callbacks or
     * dialog buttons; dialogConfirmable stops a second OK press from sending the same request
     * twice.
     */
    private boolean clickable = true;
    private boolean dialogConfirmable = true;

    /**
     * Holds one payload once onViewCreated has read the arguments; every method reads index 0 and
     * casts it, and get(0) on an empty list throws IndexOutOfBoundsException.
     */
    private ArrayList redeemPayloadList = new ArrayList();
    /**
     * Set to true on the UI thread when a redeem request succeeds; nothing in this class resets
     * it.
     */
    public boolean redeemDone = false;

    /**
     * Stays an empty ContactShortcut, and rr2Uid stays empty, unless the box content has a store
     * name, in which case onViewCreated rebuilds both from it.
     */
    private ContactShortcut rr2Contact = new ContactShortcut();
    private String rr2Uid = "";

    /**
     * Builds the OK-only dialog shown when the exchange request fails, with the server error code
     * formatted into the message. When there is no payload or its type is empty it re-enables
     * clickable and returns null instead; dialogConfirmable is left for the caller's flow to
     * reset.
     */
    private MessageDialogFragment createExchangeFailDialog(@NonNull RestfulError errorObject) {
        DebugLog.ld(TAG, "getExchangeFailFragment()");
        if (redeemPayloadList == null) {
            clickable = true;
            return null;
        }
        if (redeemPayloadList.get(0) == null) {
            clickable = true;
            return null;
        }
        if (TextUtils.isEmpty(((RedeemR2PremiumTicketPayload) redeemPayloadList.get(0)).type)) {
            clickable = true;
            return null;
        }

        // Strings are resolved through the application context from ApplicationContextHelper, not
        // through the fragment.
        Context applicationContext = ApplicationContextHelper.getInstance().getContext();
        int errorCode = errorObject.getErrorCode();
        MessageDialogFragment restfulErrorDialog = new MessageDialogFragment();
        restfulErrorDialog.setListener(this);
        Bundle dialogArguments = new Bundle();

        // The "confirm_fail_dialog" tag routes the OK press to the branch of onClickConfirmButton
        // that sets both flags back to true and hides the dialog.
        dialogArguments.putString("dialog_tag", "confirm_fail_dialog");
        dialogArguments.putBoolean("support_description", true);
        // Only the OK button is shown; the cancel text is still supplied but not displayed by this
        // setting.
        dialogArguments.putBoolean("support_cancel_button", false);

        dialogArguments.putString("title_text",
                applicationContext.getString(R.string.dialog_title_exchange_r2_primium_ticket_to_voucher_confirm));
        dialogArguments.putString("description_text",
                applicationContext.getString(R.string.dialog_message_exchange_r2_primium_ticket_to_voucher_fail, errorCode));

        dialogArguments.putString("confirm_button_text", applicationContext.getString(R.string.ok));
        dialogArguments.putString("cancel_button_text", applicationContext.getString(R.string.cancel));
        restfulErrorDialog.setArguments(dialogArguments);
        return restfulErrorDialog;
    }

    /**
     * Builds the confirmation dialog for turning tickets into vouchers; returns null unless the
     * ticket radio is checked. The message receives the entered count and three times it, so an
     * entry of 2 formats 2 and 6 into the string.
     */
    private MessageDialogFragment createExchangeDialog(final Context context) {
        DebugLog.ld(TAG, "getExchangeFragment()");
        if (!redeemTicketRadio.isChecked()) {
            return null;
        }
        int counts = ((RedeemR2PremiumTicketPayload) redeemPayloadList.get(0)).counts;

        MessageDialogFragment restfulErrorDialog = new MessageDialogFragment();
        restfulErrorDialog.setListener(this);

        Bundle dialogArguments = new Bundle();

        // The "exchange_key_dialog" tag makes onClickConfirmButton call exchangeMonthToVoucher
        // when OK is pressed.
        dialogArguments.putString("dialog_tag", "exchange_key_dialog");
        dialogArguments.putBoolean("support_description", true);
        dialogArguments.putBoolean("support_cancel_button", true);

        dialogArguments.putString("title_text",
                context.getString(R.string.dialog_title_exchange_r2_primium_ticket_to_voucher_confirm));
        dialogArguments.putString("description_text",
                context.getString(R.string.dialog_message_exchange_r2_primium_ticket_to_voucher_confirm, counts, counts * 3));

        // For content tagged x3 the same message is rebuilt with "R2 Premium" replaced by "X3
        // Service"; the replace has an effect only when the resolved string contains that exact
        // text.
        if (r2BoxContent.tag_x3) {
            dialogArguments.putString("description_text",
                    context.getString(R.string.dialog_message_exchange_r2_primium_ticket_to_voucher_confirm, counts, counts * 3)
                            .replace("R2 Premium", "X3 Service"));
        }

        dialogArguments.putString("confirm_button_text", context.getString(R.string.ok));
        dialogArguments.putString("cancel_button_text", context.getString(R.string.cancel));
        restfulErrorDialog.setArguments(dialogArguments);

        return restfulErrorDialog;
    }

    /**
     * Builds the failure dialog for a QR-code share request; on missing payload or empty type it
     * re-enables both flags and returns null. A type of "premium_ticket" in any letter case picks
     * ticket wording, any other type, such as "promotion_ticket", picks voucher wording.
     */
    private MessageDialogFragment createShareQrcodeFailDialog(@NonNull RestfulError errorObject) {
        DebugLog.ld(TAG, "getShareQrcodeFailFragment()");
        if (redeemPayloadList == null) {
            clickable = true;
            dialogConfirmable = true;
            return null;
        }
        if (redeemPayloadList.get(0) == null) {
            clickable = true;
            dialogConfirmable = true;
            return null;
        }
        String type = ((RedeemR2PremiumTicketPayload) redeemPayloadList.get(0)).type;
        if (TextUtils.isEmpty(type)) {
            clickable = true;
            dialogConfirmable = true;
            return null;
        }

        Context applicationContext = ApplicationContextHelper.getInstance().getContext();
        int errorCode = errorObject.getErrorCode();
        boolean isTicket = type.equalsIgnoreCase("premium_ticket");

        // A non-empty message from getR2PremiumRedeemAndShareErrMsg replaces the generic
        // description further down, so the generic text with the code is used only when this
        // lookup gives an empty result.
        String errMsg = RestfulError.getR2PremiumRedeemAndShareErrMsg(applicationContext, errorCode, isTicket);

        MessageDialogFragment restfulErrorDialog = new MessageDialogFragment();
        restfulErrorDialog.setListener(this);
        Bundle dialogArguments = new Bundle();

        dialogArguments.putString("dialog_tag", "confirm_fail_dialog");
        dialogArguments.putBoolean("support_description", true);
        dialogArguments.putBoolean("support_cancel_button", false);

        if (isTicket) {
            dialogArguments.putString("title_text",
                    applicationContext.getString(R.string.dialog_title_share_r2_premiun_ticket_to_contact_fail));
            dialogArguments.putString("description_text",
                    applicationContext.getString(R.string.dialog_message_share_r2_premiun_ticket_to_contact_fail, errorCode));
        } else {
            dialogArguments.putString("title_text",
                    applicationContext.getString(R.string.dialog_title_share_r2_premiun_voucher_to_contact_fail));
            dialogArguments.putString("description_text",
                    applicationContext.getString(R.string.dialog_message_share_r2_premiun_voucher_to_contact_fail, errorCode));
        }
        if (!TextUtils.isEmpty(errMsg)) {
            dialogArguments.putString("description_text", errMsg);
        }

        dialogArguments.putString("confirm_button_text", applicationContext.getString(R.string.ok));
        dialogArguments.putString("cancel_button_text", applicationContext.getString(R.string.cancel));
        restfulErrorDialog.setArguments(dialogArguments);
        return restfulErrorDialog;
    }

    /**
     * Hides the soft keyboard for whichever input's window is available; the null checks let it
     * run before onViewCreated has bound the fields.
     */
    private void hideKeyboard() {
        Context context = ApplicationContextHelper.getInstance().getContext();
        InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);

        if (ticketInput != null) {
            inputMethodManager.hideSoftInputFromWindow(ticketInput.getWindowToken(), 0);
        }

        if (voucherInput != null) {
            inputMethodManager.hideSoftInputFromWindow(voucherInput.getWindowToken(), 0);
        }
    }

    /**
     * Decides whether the exchange button may be enabled. It returns false in fake mode, before
     * the inputs are bound, with no payload, or when the payload count is zero or less. Otherwise
     * the number typed must not exceed the stock for the checked radio: with counts 5, an entry of
     * 3 under the ticket radio passes and 7 fails. With neither radio checked it returns false.
     */
    private boolean isTicketInputValid() {
        if (ticketInput == null || voucherInput == null)
            return false;
        else if (SharedPrefManager.getInstance().loadIsFakeMode()) {
            return false;
        }

        String tickets = ticketInput.getText().toString().trim();
        int ticksInt = 0;

        if (!TextUtils.isEmpty(tickets)) {
            // The text is parsed as a long and narrowed to int; text that is not a decimal number
            // makes parseLong throw NumberFormatException.
            ticksInt = (int) Long.parseLong(tickets);
        }

        String vouchers = voucherInput.getText().toString().trim();
        int volInt = 0;

        if (!TextUtils.isEmpty(vouchers)) {
            volInt = (int) Long.parseLong(vouchers);
        }

        if (redeemPayloadList == null) {
            return false;
        }

        if (redeemPayloadList.get(0) == null) {
            return false;
        }

        // The payload count is written by onTextChanged, so this is false whenever both inputs are
        // empty, because the count is then 0.
        if (r2BoxContent == null || ((RedeemR2PremiumTicketPayload) redeemPayloadList.get(0)).counts <= 0) {
            return false;
        }

        DebugLog.ldfe(TAG, "counts = %d, tickets = %d", r2BoxContent.counts, ticksInt);
        DebugLog.ldfe(TAG, "sub_counts = %d, vouchers = %d", r2BoxContent.sub_counts, volInt);

        // setMode never checks both radios, so at most one branch can match; the ticket radio
        // compares with counts, the voucher radio with sub_counts.
        if (redeemTicketRadio.isChecked() && r2BoxContent.counts >= ticksInt) {
            return true;
        } else if (redeemVoucherRadio.isChecked() && r2BoxContent.sub_counts >= volInt) {
            return true;
        }

        return false;
    }

    /**
     * Applies the same checks as isTicketInputValid; its result alone decides whether
     * shareQrcodeButton is enabled in onTextChanged.
     */
    private boolean isRedeemInputValid() {
        if (ticketInput == null || voucherInput == null)
            return false;
        else if (SharedPrefManager.getInstance().loadIsFakeMode()) {
            return false;
        }

        String tickets = ticketInput.getText().toString().trim();
        int ticksInt = 0;

        if (!TextUtils.isEmpty(tickets)) {
            ticksInt = (int) Long.parseLong(tickets);
        }

        String vouchers = voucherInput.getText().toString().trim();
        int volInt = 0;

        if (!TextUtils.isEmpty(vouchers)) {
            volInt = (int) Long.parseLong(vouchers);
        }

        if (redeemPayloadList == null) {
            return false;
        }

        if (redeemPayloadList.get(0) == null) {
            return false;
        }

        if (r2BoxContent == null || ((RedeemR2PremiumTicketPayload) redeemPayloadList.get(0)).counts <= 0) {
            return false;
        }

        DebugLog.ldfe(TAG, "counts = %d, tickets = %d", r2BoxContent.counts, ticksInt);
        DebugLog.ldfe(TAG, "sub_counts = %d, vouchers = %d", r2BoxContent.sub_counts, volInt);

        if (redeemTicketRadio.isChecked() && r2BoxContent.counts >= ticksInt) {
            return true;
        } else if (redeemVoucherRadio.isChecked() && r2BoxContent.sub_counts >= volInt) {
            return true;
        }

        return false;
    }

    /**
     * Redeems the entered amount on the server. The ticket radio maps to "premium_ticket"/"month",
     * anything else to "promotion_ticket"/"week"; these are written into the shared payload before
     * sending so the success and failure handlers read the same type.
     */
    private void redeemTicket() {
        String type = "premium_ticket";
        String subtype = "month";

        if (redeemTicketRadio.isChecked()) {
            type = "premium_ticket";
            subtype = "month";
        } else {
            type = "promotion_ticket";
            subtype = "week";
        }
        ((RedeemR2PremiumTicketPayload) redeemPayloadList.get(0)).type = type;
        ((RedeemR2PremiumTicketPayload) redeemPayloadList.get(0)).sub_type = subtype;

        RubyCloudApi.getInstance().redeemR2PremiumTicket(((RedeemR2PremiumTicketPayload) redeemPayloadList.get(0)), new Callback.DefaultCallback<RedeemR2PremiumTicketResp>() {
            @Override
            public void onSucceeded(RedeemR2PremiumTicketResp redeemR2PremiumTicketResp) {
                DebugLog.ld(TAG, "redeemR2PremiumTicket: onSucceeded()");
                DebugLog.ldie(TAG, "redeemR2PremiumTicket = " + new Gson().toJson(redeemR2PremiumTicketResp));

                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            redeemDone = true;
                        }
                    });
                }

                // Both flags are reset before the response is checked, so a null response or a
                // zero new_expiry leaves the screen usable but neither saves anything nor
                // navigates.
                clickable = true;
                dialogConfirmable = true;
                if (redeemR2PremiumTicketResp == null)
                    return;
                else if (redeemR2PremiumTicketResp.new_expiry == 0)
                    return;

                // The cached account expiry is updated in place with new_expiry and saved back;
                // with no cached record a warning is logged and nothing is saved, but navigation
                // still goes ahead.
                ExpiredTimeInfo expiredTimeInfo = SharedPrefManager.getInstance().loadAccountExpiredDate();
                if (expiredTimeInfo != null) {
                    expiredTimeInfo.setExpireTime(redeemR2PremiumTicketResp.new_expiry);
                    SharedPrefManager.getInstance().saveAccountExpiredDate(expiredTimeInfo);
                } else {
                    DebugLog.lw(TAG, "redeemR2PremiumTicket: ExpiredTimeInfo should not null");
                }

                // Only a "premium_ticket" redeem grants the premium role; a "promotion_ticket"
                // redeem leaves the role unchanged.
                if (!TextUtils.isEmpty(((RedeemR2PremiumTicketPayload) redeemPayloadList.get(0)).type)
                        && ((RedeemR2PremiumTicketPayload) redeemPayloadList.get(0)).type.equalsIgnoreCase("premium_ticket")) {
                    SharedPrefManager.getInstance().setPremiumRole(true);
                }

                // The finish screen receives the payload as JSON, new_expiry as the new expiry and
                // the response timestamp as the old expiry.
                Intent premiumExchangeFinishActivityIntent = new Intent(getContext(), PremiumExchangeFinishActivity.class);
                premiumExchangeFinishActivityIntent.putExtra("PremiumExchangeFinishActivity.Redeem.Payload", new Gson().toJson(redeemPayloadList.get(0)));
                premiumExchangeFinishActivityIntent.putExtra("PremiumExchangeFinishActivity.New.Expiry", redeemR2PremiumTicketResp.new_expiry);
                premiumExchangeFinishActivityIntent.putExtra("PremiumExchangeFinishActivity.Old.Expiry", redeemR2PremiumTicketResp.timestamp);

                startActivity(premiumExchangeFinishActivityIntent);
                // The host activity is closed after the finish screen starts, so returning does
                // not land back on this form.
                finishHostActivity();
            }

            @Override
            public void onFailed(@NonNull RestfulError rubyCloudErrorMessage) {
                DebugLog.le(TAG, "redeemR2PremiumTicket: onFailed()");
                // createConfirmFailDialog resets the flags itself when it returns null; otherwise
                // they stay false until OK on the "confirm_fail_dialog" tag resets them.
                showDialogFragment(createConfirmFailDialog(rubyCloudErrorMessage));
            }
        });
    }

    /**
     * Shows the next due date from the cached expiry; with nothing cached the text is left as is.
     * The visibility rules run in order and the last one wins: fake mode hides; a store name with
     * a non-self contact hides while a self contact shows, overriding fake mode; the RR2 role
     * hides in every case. For example fake mode, a store name and a self contact give VISIBLE
     * unless the RR2 role is set.
     */
    private void refreshDueDateText() {
        ExpiredTimeInfo data = SharedPrefManager.getInstance().loadAccountExpiredDate();
        if (data == null) {
            return;
        }

        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (hintText == null) {
                        return;
                    }
                    // The leading newline puts the date on its own line under the label text.
                    hintText.setText(getString(
                            R.string.label_text_r2_premium_exchange_next_due_date,
                            "\n" + data.getExpireTimeInfo()
                    ));

                    if (SharedPrefManager.getInstance().loadIsFakeMode()) {
                        hintText.setVisibility(View.GONE);
                    } else {
                        hintText.setVisibility(View.VISIBLE);
                    }

                    if (!TextUtils.isEmpty(r2BoxContent.rr2_store_name)) {
                        if (rr2Contact.isSelfContact()) {
                            hintText.setVisibility(View.VISIBLE);
                        } else {
                            hintText.setVisibility(View.GONE);
                            DebugLog.ldie(TAG, "nextDueDateText: mR2BoxContent.rr2_store_name = " + r2BoxContent.rr2_store_name);
                        }
                    }

                    if (SharedPrefManager.getInstance().isRR2Role()) {
                        hintText.setVisibility(View.GONE);
                    }
                }
            });
        }
    }

    /**
     * Sets the avatar in layers, each later non-null source replacing the earlier one: the
     * downloaded file or the bundled drawable, then the bitmap from the uid map, then the one from
     * shared preferences. rr2Image is bound only in the non-self branch of onViewCreated, which is
     * also the only place downloadRr2Avatar, the caller, is reached from.
     */
    private void showRr2Avatar(@NonNull ContactShortcut contactShortcut) {
        Activity activity = getActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!TextUtils.isEmpty(contactShortcut.getRR2FilePath())) {
                    Bitmap bitmap = BitmapFactory.decodeFile(contactShortcut.getRR2FilePath());
                    rr2Image.setImageBitmap(bitmap);
                } else {
                    // The bundled drawable is cast to BitmapDrawable, so that resource has to
                    // decode as a bitmap drawable for this cast to succeed.
                    BitmapDrawable bitmapDrawable = (BitmapDrawable) getActivity().getDrawable(R.drawable.rr2_2_big);
                    rr2Image.setImageBitmap(bitmapDrawable.getBitmap());
                }

                Bitmap bitmap3 = SwitchboardManager.getInstance().getContactRR2HeadImageFromUidMap(contactShortcut.getUid());
                if (bitmap3 != null) {
                    DebugLog.ldie(TAG, "getContactRR2HeadImageFromUidMap: bitmap3");
                    rr2Image.setImageBitmap(bitmap3);
                }

                Bitmap bitmap = SwitchboardManager.getInstance().getContactRR2HeadImageFromSharePref(contactShortcut.getUid());
                if (bitmap != null) {
                    rr2Image.setImageBitmap(bitmap);
                }
            }
        });
    }

    /**
     * Writes the ticket and voucher stock into the two labels on the UI thread; in fake mode both
     * labels are then rewritten with 0, so the real counts are never shown there.
     */
    private void refreshTicketCounts() {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    redeemTicketText.setText(getString(
                            R.string.label_text_r2_premium_exchange_input_redeem_ticket,
                            r2BoxContent.counts
                    ));

                    redeemVoucherText.setText(getString(
                            R.string.label_text_r2_premium_exchange_input_redeem_voucher,
                            r2BoxContent.sub_counts
                    ));

                    if (SharedPrefManager.getInstance().loadIsFakeMode()) {
                        redeemTicketText.setText(getString(
                                R.string.label_text_r2_premium_exchange_input_redeem_ticket,
                                0
                        ));

                        redeemVoucherText.setText(getString(
                                R.string.label_text_r2_premium_exchange_input_redeem_voucher,
                                0
                        ));
                    }
                }
            });
        }
    }

    /**
     * On a "premium_exchange" broadcast, asks RubyCloudManager to refresh box content for rr2Uid,
     * then reads the stored list for the x3 or normal flavour. An empty list zeroes both counts;
     * otherwise the first entry with category "R2 Premium" and the same tag_x3, rr2_uid, type and
     * sub_type replaces r2BoxContent. If none matches the counts are left unchanged. The due date
     * is redrawn after each successful refresh; failures are ignored.
     */
    private BroadcastReceiver resultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("premium_exchange")) {

                RubyCloudManager.getInstance().getR2BoxContent(rr2Uid, new Callback.NormalCallback() {
                    @Override
                    public void onFail() {

                    }

                    @Override
                    public void onSucceeded() {
                        Set dataSet = null;
                        if (r2BoxContent.tag_x3) {
                            dataSet = SharedPrefManager.getInstance().loadR2BoxX3ContentList();
                        } else {
                            dataSet = SharedPrefManager.getInstance().loadR2BoxContentList();
                        }
                        if (dataSet == null || dataSet.isEmpty()) {
                            r2BoxContent.counts = 0;
                            r2BoxContent.sub_counts = 0;
                            refreshTicketCounts();
                        } else {
                            // Stored entries are JSON strings, each parsed into a fresh
                            // R2BoxContent before comparing.
                            Object[] strings = dataSet.toArray(new String[dataSet.size()]);
                            for (int i = 0; i < strings.length; i++) {
                                R2BoxContent item = new Gson().fromJson((String) strings[i], R2BoxContent.class);
                                if (!TextUtils.isEmpty(item.category)
                                        && item.category.equalsIgnoreCase("R2 Premium")
                                        && item.tag_x3 == r2BoxContent.tag_x3
                                        && item.rr2_uid.equalsIgnoreCase(r2BoxContent.rr2_uid)
                                        && item.type.equalsIgnoreCase(r2BoxContent.type)
                                        && item.sub_type.equalsIgnoreCase(r2BoxContent.sub_type)) {
                                    r2BoxContent = item;
                                    refreshTicketCounts();
                                    break;
                                }
                            }
                            int count = dataSet.size();
                            DebugLog.ldf(TAG, "broadcastReceiver: count = %d", count);
                        }

                        refreshDueDateText();
                    }

                });
            }
        }
    };

    /**
     * The four modes drive setMode; MODE_AUTO_REDEEM has an empty branch there, so selecting it
     * only records the mode.
     */
    private final int MODE_CLEAR = 0;
    private final int MODE_AUTO_REDEEM = 1;
    private final int MODE_TICKET = 2;
    private final int MODE_VOUCHER = 3;
    private int mode = MODE_CLEAR;

    /**
     * Every branch ends with the exchange button disabled, so it comes back on only through
     * onTextChanged. Setting the other input's text to "" fires onTextChanged synchronously, since
     * runOnUiThread runs at once on the UI thread; its result is then overridden by the disable
     * that follows, so after a mode switch the button stays off until the user types again.
     */
    private void setMode(int mode) {
        this.mode = mode;

        switch (this.mode) {
            case MODE_CLEAR: {
                redeemTicketRadio.setChecked(false);
                redeemVoucherRadio.setChecked(false);
                redeemTicketRadio.setEnabled(true);
                redeemVoucherRadio.setEnabled(true);
                ticketInput.setEnabled(true);
                voucherInput.setEnabled(true);
                ticketInput.setText("");
                voucherInput.setText("");

                ((RedeemR2PremiumTicketPayload) redeemPayloadList.get(0)).counts = 0;
                ((RedeemR2PremiumTicketPayload) redeemPayloadList.get(0)).type = "";
                ((RedeemR2PremiumTicketPayload) redeemPayloadList.get(0)).sub_type = "";
                redeemTicketText.setTextColor(getResources().getColor(R.color.white));
                redeemVoucherText.setTextColor(getResources().getColor(R.color.white));

                ((RedeemR2PremiumTicketPayload) redeemPayloadList.get(0)).counts = 0;
                exchangeButton.setEnabled(false);
            }
            break;
            case MODE_TICKET: {
                redeemTicketRadio.setChecked(true);
                redeemVoucherRadio.setChecked(false);
                redeemTicketRadio.setEnabled(true);
                redeemVoucherRadio.setEnabled(true);
                ticketInput.setEnabled(true);
                voucherInput.setEnabled(true);
                voucherInput.setText("");

                ((RedeemR2PremiumTicketPayload) redeemPayloadList.get(0)).type = "premium_ticket";
                ((RedeemR2PremiumTicketPayload) redeemPayloadList.get(0)).sub_type = "month";
                exchangeButton.setEnabled(false);
                redeemTicketText.setTextColor(getResources().getColor(R.color.white));
                redeemVoucherText.setTextColor(getResources().getColor(R.color.white));
            }
            break;
            case MODE_VOUCHER: {
                redeemTicketRadio.setChecked(false);
                redeemVoucherRadio.setChecked(true);
                redeemTicketRadio.setEnabled(true);
                redeemVoucherRadio.setEnabled(true);

                ticketInput.setEnabled(true);
                voucherInput.setEnabled(true);
                ticketInput.setText("");

                ((RedeemR2PremiumTicketPayload) redeemPayloadList.get(0)).type = "promotion_ticket";
                ((RedeemR2PremiumTicketPayload) redeemPayloadList.get(0)).sub_type = "week";
                exchangeButton.setEnabled(false);

                redeemTicketText.setTextColor(getResources().getColor(R.color.white));
                redeemVoucherText.setTextColor(getResources().getColor(R.color.white));
            }
            break;
            case MODE_AUTO_REDEEM: {
            }
            break;
        }
    }

    /**
     * Converts the entered number of tickets into vouchers on the server; it does nothing unless
     * the ticket radio is checked. On success it hides the dialog, unlocks both flags and resets
     * the form, then, for a non-null response, refreshes box content, broadcasts "premium_d2box"
     * and reloads counts. On failure it shows the exchange failure dialog.
     */
    private void exchangeMonthToVoucher() {
        DebugLog.ld(TAG, "exchangeMonthToWeek()");
        if (!redeemTicketRadio.isChecked()) {
            return;
        }

        int counts = ((RedeemR2PremiumTicketPayload) redeemPayloadList.get(0)).counts;
        boolean isX3 = r2BoxContent.tag_x3;
        RubyCloudApi.getInstance().exchangeMonthToWows(isX3, rr2Uid, counts, new Callback.DefaultCallback<ExchangePremiumTicketToVoucherResp>() {
            @Override
            public void onSucceeded(ExchangePremiumTicketToVoucherResp exchangePremiumTicketToVoucherResp) {
                DebugLog.ld(TAG, "exchangeMonthToWows: onSucceeded()");
                DebugLog.ldie(TAG, "exchangeMonthToWows = " + new Gson().toJson(exchangePremiumTicketToVoucherResp));

                hideDialog();
                clickable = true;
                dialogConfirmable = true;
                // resetInputs first shows counts from the stored list as it was before the
                // refresh; the nested callback redraws them once fresh content has been stored.
                resetInputs();

                if (exchangePremiumTicketToVoucherResp != null) {
                    RubyCloudManager.getInstance().getR2BoxContent(rr2Uid, new Callback.NormalCallback() {
                        @Override
                        public void onFail() {

                        }

                        @Override
                        public void onSucceeded() {
                            DebugLog.ld(TAG, "exchangeMonthToWows: getR2BoxContent()");
                            Intent d2BoxIntent = new Intent("premium_d2box");
                            getActivity().sendBroadcast(d2BoxIntent);

                            Set dataSet = null;
                            if (r2BoxContent.tag_x3) {
                                dataSet = SharedPrefManager.getInstance().loadR2BoxX3ContentList();
                            } else {
                                dataSet = SharedPrefManager.getInstance().loadR2BoxContentList();
                            }
                            if (dataSet == null || dataSet.isEmpty()) {
                                r2BoxContent.counts = 0;
                                r2BoxContent.sub_counts = 0;
                                refreshTicketCounts();
                            } else {
                                Object[] strings = dataSet.toArray(new String[dataSet.size()]);
                                for (int i = 0; i < strings.length; i++) {
                                    R2BoxContent item = new Gson().fromJson((String) strings[i], R2BoxContent.class);
                                    // This lookup matches only category, tag_x3 and rr2_uid, not
                                    // type and sub_type, so the first "R2 Premium" entry for this
                                    // user and flavour is taken.
                                    if (!TextUtils.isEmpty(item.category)
                                            && item.tag_x3 == r2BoxContent.tag_x3
                                            && item.category.equalsIgnoreCase("R2 Premium")
                                            && item.rr2_uid.equalsIgnoreCase(r2BoxContent.rr2_uid)) {
                                        r2BoxContent = item;
                                        refreshTicketCounts();
                                        break;
                                    }
                                }
                                int count = dataSet.size();
                            }
                        }
                    });


                }
            }

            @Override
            public void onFailed(@NonNull RestfulError rubyCloudErrorMessage) {
                DebugLog.le(TAG, "exchangeMonthToWows: onFailed()");
                showDialogFragment(createExchangeFailDialog(rubyCloudErrorMessage));
            }
        });
    }

    /**
     * Downloads the avatar for the contact and draws it through showRr2Avatar; a failed download
     * is ignored and keeps the image set in onViewCreated.
     */
    private void downloadRr2Avatar(ContactShortcut contactShortcut) {
        RR2Manager.getInstance().fanDownloadRR2Avatar(contactShortcut, new Callback.ContactShortcutCallback() {
            @Override
            public void onFail() {

            }

            @Override
            public void onSucceeded(ContactShortcut contactShortcut) {
                DebugLog.ldie(TAG, "fanDownloadRR2Avatar = " + contactShortcut.getRR2FilePath());
                showRr2Avatar(contactShortcut);
            }
        });
    }

    /**
     * Builds the failure dialog for a redeem request, with the same null returns and flag resets
     * as createShareQrcodeFailDialog. A payload count of -1 selects policy-failure wording;
     * otherwise "premium_ticket" picks ticket wording and any other type voucher wording, and a
     * non-empty looked-up error message replaces the description.
     */
    private MessageDialogFragment createConfirmFailDialog(@NonNull RestfulError errorObject) {
        DebugLog.ld(TAG, "getConfirmFailFragment()");
        if (redeemPayloadList == null) {
            clickable = true;
            dialogConfirmable = true;
            return null;
        }
        if (redeemPayloadList.get(0) == null) {
            clickable = true;
            dialogConfirmable = true;
            return null;
        }
        String type = ((RedeemR2PremiumTicketPayload) redeemPayloadList.get(0)).type;
        if (TextUtils.isEmpty(type)) {
            clickable = true;
            dialogConfirmable = true;
            return null;
        }

        Context applicationContext = ApplicationContextHelper.getInstance().getContext();
        int errorCode = errorObject.getErrorCode();
        boolean isTicket = type.equalsIgnoreCase("premium_ticket");

        String errMsg = RestfulError.getR2PremiumRedeemAndShareErrMsg(applicationContext, errorCode, isTicket);

        MessageDialogFragment restfulErrorDialog = new MessageDialogFragment();
        restfulErrorDialog.setListener(this);

        Bundle dialogArguments = new Bundle();

        dialogArguments.putString("dialog_tag", "confirm_fail_dialog");
        dialogArguments.putBoolean("support_description", true);
        dialogArguments.putBoolean("support_cancel_button", false);

        if (((RedeemR2PremiumTicketPayload) redeemPayloadList.get(0)).counts == -1) {
            dialogArguments.putString("title_text",
                    applicationContext.getString(R.string.dialog_title_set_premiun_ticket_policy_fail));
            dialogArguments.putString("description_text",
                    applicationContext.getString(R.string.dialog_message_set_premiun_ticket_policy_fail, errorCode));
        } else {

            if (isTicket) {
                dialogArguments.putString("title_text",
                        applicationContext.getString(R.string.dialog_title_redeem_r2_primium_ticket_fail));
                dialogArguments.putString("description_text",
                        applicationContext.getString(R.string.dialog_message_redeem_r2_primium_ticket_fail, errorCode));
            } else {
                dialogArguments.putString("title_text",
                        applicationContext.getString(R.string.dialog_title_redeem_r2_primium_vocher_fail));
                dialogArguments.putString("description_text",
                        applicationContext.getString(R.string.dialog_message_redeem_r2_primium_vocher_fail, errorCode));
            }
        }
        if (!TextUtils.isEmpty(errMsg)) {
            dialogArguments.putString("description_text", errMsg);
        }

        dialogArguments.putString("confirm_button_text", applicationContext.getString(R.string.ok));
        dialogArguments.putString("cancel_button_text", applicationContext.getString(R.string.cancel));
        restfulErrorDialog.setArguments(dialogArguments);
        return restfulErrorDialog;
    }

    /**
     * Returns the form to the clear state and reloads counts from the stored list using the full
     * match on category, tag_x3, rr2_uid, type and sub_type. Focus is cleared before
     * setMode(MODE_CLEAR), so any mode a focus listener sets along the way is overwritten by the
     * clear.
     */
    public void resetInputs() {
        // reset all ui status
        Activity activity = getActivity();

        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    DebugLog.ldie(TAG, "clearFocus(): REDEEM_INIT");
                    if (voucherInput != null)
                        voucherInput.clearFocus();
                    if (ticketInput != null)
                        ticketInput.clearFocus();
                    setMode(MODE_CLEAR);

                    Set dataSet = null;
                    if (r2BoxContent.tag_x3) {
                        dataSet = SharedPrefManager.getInstance().loadR2BoxX3ContentList();
                    } else {
                        dataSet = SharedPrefManager.getInstance().loadR2BoxContentList();
                    }
                    if (dataSet == null || dataSet.isEmpty()) {
                        r2BoxContent.counts = 0;
                        r2BoxContent.sub_counts = 0;
                        refreshTicketCounts();
                    } else {
                        Object[] strings = dataSet.toArray(new String[dataSet.size()]);
                        for (int i = 0; i < strings.length; i++) {
                            R2BoxContent item = new Gson().fromJson((String) strings[i], R2BoxContent.class);
                            if (!TextUtils.isEmpty(item.category)
                                    && item.category.equalsIgnoreCase("R2 Premium")
                                    && item.tag_x3 == r2BoxContent.tag_x3
                                    && item.rr2_uid.equalsIgnoreCase(r2BoxContent.rr2_uid)
                                    && item.type.equalsIgnoreCase(r2BoxContent.type)
                                    && item.sub_type.equalsIgnoreCase(r2BoxContent.sub_type)) {
                                r2BoxContent = item;
                                refreshTicketCounts();
                                break;
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * Only onTextChanged does work for the shared text watcher; this and beforeTextChanged are
     * empty.
     */
    @Override
    public void afterTextChanged(Editable s) {
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
                                  int after) {
    }

    /**
     * The cancel button hides the dialog and unlocks both flags so the buttons work again.
     */
    @Override
    public void onCancelButton(String requiredTag) {
        DebugLog.ld(TAG, "onCancelButton()");

        hideDialog();
        clickable = true;
        dialogConfirmable = true;
    }

    /**
     * Dismissing the dialog without a button only logs; clickable and dialogConfirmable keep
     * whatever values they had.
     */
    @Override
    public void onCancelDialog(String requiredTag) {
        DebugLog.ld(TAG, "onCancelDialog()");
    }

    /**
     * The radio cases move focus and then fall through into the input-id cases, so both routes
     * call setMode. Requesting focus also fires the input's focus listener, which calls setMode
     * with the same mode, so it runs twice with the same result.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                DebugLog.ld(TAG, "onClick(): back button");
                finishHostActivity();
                break;

            case R.id.auto_redeem_check_box:
                DebugLog.ld(TAG, "onClick(): auto_redeem");
                setMode(MODE_AUTO_REDEEM);
                break;

            case R.id.redeem_ticket_radio_button:
                voucherInput.clearFocus();
                ticketInput.requestFocus();
            case R.id.exchange_ticket:
                DebugLog.ld(TAG, "onClick(): redeem_ticket");
                setMode(MODE_TICKET);
                break;

            case R.id.redeem_voucher_radio_button:
                ticketInput.clearFocus();
                voucherInput.requestFocus();
            case R.id.exchange_voucher:
                DebugLog.ld(TAG, "onClick(): redeem_voucher");
                setMode(MODE_VOUCHER);
                break;
        }
    }

    /**
     * The one-argument form forwards with no text input, so both dialog paths share one switch.
     */
    @Override
    public void onClickConfirmButton(String requiredTag) {
        onClickConfirmButton(requiredTag, null);
    }

    /**
     * For the two request tags, clickable is cleared first and dialogConfirmable then blocks a
     * repeat press until a callback sets it back. "back_key_dialog" closes the host. The three
     * informational tags unlock both flags and hide the dialog. Any other tag does nothing.
     */
    @Override
    public void onClickConfirmButton(String requiredTag, String textInput) {
        DebugLog.ld(TAG, "onClickConfirmButton()");

        switch (requiredTag) {
            case "exchange_key_dialog":
                clickable = false;
                if (!dialogConfirmable)
                    return;
                dialogConfirmable = false;
                exchangeMonthToVoucher();
                break;
            case "button_ok_dialog":
                clickable = false;
                if (!dialogConfirmable)
                    return;
                dialogConfirmable = false;
                redeemTicket();
                break;
            case "back_key_dialog": {
                hideDialog();
                finishHostActivity();
            }
            break;
            case "TAG_EXPIRED_DIALOG":
            case "getChangePolicyFragment":
            case "confirm_fail_dialog": {
                dialogConfirmable = true;
                clickable = true;
                hideDialog();
            }
            break;
        }
    }

    /**
     * Registers for switchboard events and for the "premium_exchange" broadcast. On Android 13 and
     * later a runtime receiver has to state whether it is exported; RECEIVER_NOT_EXPORTED limits
     * delivery to broadcasts from this app.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        DebugLog.ld(TAG, "onCreate()");

        super.onCreate(savedInstanceState);

        SwitchboardManager.getInstance(getActivity()).registerOnSwitchboardListener(this);

        if (getActivity() != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                getActivity().registerReceiver(resultReceiver, new IntentFilter("premium_exchange"), Context.RECEIVER_NOT_EXPORTED);
            } else {
                getActivity().registerReceiver(resultReceiver, new IntentFilter("premium_exchange"));
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        DebugLog.li(TAG, "onCreateView()");
        return inflater.inflate(R.layout.premium_fragment_exchange, container, false);
    }

    /**
     * Removes the switchboard listener added in onCreate before handing on to the superclass.
     */
    @Override
    public void onDestroy() {
        DebugLog.ld(TAG, "onDestroy()");

        SwitchboardManager.getInstance(getActivity()).unregisterOnSwitchboardListener(this);
        if (getActivity() != null) {
            LocalBroadcastHelper.getInstance(getActivity()).unregisterReceiver(resultReceiver);
        }

        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        DebugLog.li(TAG, "onViewCreated()");
        super.onDestroyView();
    }

    /**
     * The Next action only hides the keyboard and is consumed, so focus does not move on to the
     * other input; every other action returns false and gets default handling.
     */
    @Override
    public boolean onEditorAction(TextView editText, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_NEXT) {
            hideKeyboard();
            return true;
        }
        return false;
    }

    @Override
    public void onPause() {
        DebugLog.li(TAG, "onPause()");

        super.onPause();
    }

    /**
     * Draws the due date from the cached expiry at once, then again after the server reports the
     * latest expiry; a failed update keeps the cached text.
     */
    @Override
    public void onResume() {
        DebugLog.li(TAG, "onResume()");
        super.onResume();

        refreshDueDateText();
        RubyCloudManager.getInstance().updateLatestExpireTimeFromServer(new Callback.DefaultCallback() {
            @Override
            public void onSucceeded(Object object) {
                refreshDueDateText();
            }

            @Override
            public void onFailed(@NonNull RestfulError rubyCloudErrorMessage) {

            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Shared by both inputs. The count is taken from the ticket text, then overwritten by the
     * voucher text when that is non-empty, so voucher text wins when both have digits; both empty
     * gives 0. For example ticket "4" and voucher "" give 4. The button states are then recomputed
     * from that count.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        String tickets = ticketInput.getText().toString().trim();
        if (!TextUtils.isEmpty(tickets)) {
            ((RedeemR2PremiumTicketPayload) redeemPayloadList.get(0)).counts = (int) Long.parseLong(tickets);
        }

        String vouchers = voucherInput.getText().toString().trim();
        if (!TextUtils.isEmpty(vouchers)) {
            ((RedeemR2PremiumTicketPayload) redeemPayloadList.get(0)).counts = (int) Long.parseLong(vouchers);
        }

        if (TextUtils.isEmpty(vouchers) && TextUtils.isEmpty(tickets)) {
            ((RedeemR2PremiumTicketPayload) redeemPayloadList.get(0)).counts = 0;

        }

        Activity activity = getActivity();

        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The exchange button needs a valid entry and non-empty ticket text, so a
                    // valid voucher-only entry never enables it.
                    if (isTicketInputValid()) {
                        if (!TextUtils.isEmpty(tickets)) {
                            exchangeButton.setEnabled(true);
                            exchangeArrow.setColorFilter(null);
                        } else {
                            exchangeButton.setEnabled(false);
                            exchangeArrow.setColorFilter(R.color.white_50);
                        }
                    } else {
                        exchangeButton.setEnabled(false);
                        exchangeArrow.setColorFilter(R.color.white_50);
                    }

                    // Share enablement follows isRedeemInputValid alone; the share button itself
                    // is set to GONE in onViewCreated.
                    if (isRedeemInputValid()) {
                        shareQrcodeButton.setEnabled(true);
                    } else {
                        shareQrcodeButton.setEnabled(false);
                    }
                }
            });
        }

        DebugLog.ldie(TAG, "mR2BoxRedeemList = " + new Gson().toJson(redeemPayloadList.get(0)));
    }

    /**
     * Resets both flags, decodes the box content and seeds the payload with its type and sub_type,
     * closing the host if the content cannot be decoded. It then binds every view and listener,
     * and only at the end calls setMode(MODE_CLEAR), whose setText calls reach onTextChanged,
     * which needs every view bound.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        DebugLog.li(TAG, "onViewCreated()");
        super.onViewCreated(view, savedInstanceState);

        clickable = true;
        dialogConfirmable = true;
        Bundle bundle = getArguments();

        if (bundle != null) {
            String data = bundle.getString("PremiumActivity.R2BoxContent");
            r2BoxContent = new Gson().fromJson(data, R2BoxContent.class);

            DebugLog.ldie(TAG, "r2BoxContent = " + new Gson().toJson(r2BoxContent));

            if (r2BoxContent == null) {
                DebugLog.le(TAG, "r2BoxContent is null");
                finishHostActivity();
                return;
            }

            RedeemR2PremiumTicketPayload payload = new RedeemR2PremiumTicketPayload();
            payload.type = r2BoxContent.type;
            payload.sub_type = r2BoxContent.sub_type;
            redeemPayloadList.add(payload);

            if (redeemPayloadList.size() == 0) {
                DebugLog.le(TAG, "mR2BoxRedeemList is empty");
                finishHostActivity();
                return;
            }

            DebugLog.ldie(TAG, "mR2BoxRedeemList = " + new Gson().toJson(redeemPayloadList.get(0)));
        }

        redeemTicketRadio = view.findViewById(R.id.redeem_ticket_radio_button);
        redeemTicketText = view.findViewById(R.id.redeem_ticket_text);
        redeemVoucherRadio = view.findViewById(R.id.redeem_voucher_radio_button);
        redeemVoucherText = view.findViewById(R.id.redeem_voucher_text);

        redeemTicketRadio.setOnClickListener(this);
        redeemTicketText.setOnClickListener(this);
        redeemVoucherRadio.setOnClickListener(this);
        redeemVoucherText.setOnClickListener(this);

        // Labels start with the stock from the arguments; fake mode then shows 0 for both, as
        // refreshTicketCounts does.
        redeemTicketText.setText(getString(
                R.string.label_text_r2_premium_exchange_input_redeem_ticket,
                r2BoxContent.counts
        ));

        redeemVoucherText.setText(getString(
                R.string.label_text_r2_premium_exchange_input_redeem_voucher,
                r2BoxContent.sub_counts
        ));

        if (SharedPrefManager.getInstance().loadIsFakeMode()) {
            redeemTicketText.setText(getString(
                    R.string.label_text_r2_premium_exchange_input_redeem_ticket,
                    0
            ));

            redeemVoucherText.setText(getString(
                    R.string.label_text_r2_premium_exchange_input_redeem_voucher,
                    0
            ));
        }

        exchangeArrow = view.findViewById(R.id.exchange_arrow);
        exchangeArrow.setVisibility(View.VISIBLE);
        // The arrow starts greyed; onTextChanged clears the filter when the exchange entry becomes
        // valid.
        exchangeArrow.setColorFilter(R.color.white_50);

        hintText = view.findViewById(R.id.hint_2);
        hintText.setVisibility(View.VISIBLE);
        if (SharedPrefManager.getInstance().isRR2Role()) {
            hintText.setVisibility(View.GONE);
            DebugLog.ldie(TAG, "nextDueDateText: isRR2Role = " + SharedPrefManager.getInstance().isRR2Role());
        }

        // A non-empty store name means the box belongs to a store user: a contact is built from
        // the content's rr2_uid and email, and rr2Uid is set for the server calls. Only when that
        // contact is not the user's own is the avatar shown and made clickable.
        if (!TextUtils.isEmpty(r2BoxContent.rr2_store_name)) {
            rr2Contact = new ContactShortcut(
                    11,
                    r2BoxContent.rr2_uid,
                    "0",
                    r2BoxContent.email,
                    r2BoxContent.email,
                    r2BoxContent.email,
                    "",
                    "",
                    false,
                    "android",
                    WalletUtils.getAppVersionName());
            rr2Uid = r2BoxContent.rr2_uid;
            if (!rr2Contact.isSelfContact()) {
                hintText.setVisibility(View.GONE);
                DebugLog.ldie(TAG, "nextDueDateText: mRR2Contact.isSelfContact() = " + rr2Contact.isSelfContact());

                rr2Image = view.findViewById(R.id.rr2_img);
                rr2Image.setVisibility(View.VISIBLE);
                rr2Image.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The contact page opens from the cached contact when the map has one;
                        // otherwise the contact is first added through
                        // updateRR2SubscribedAutoAddContactByFan and opened on success, and a
                        // failure leaves the tap with no effect.
                        ContactShortcut contactShortcut = SwitchboardManager.getInstance().getRR2ContactFromMap(rr2Contact.getUid());
                        if (contactShortcut == null) {
                            RR2Manager.getInstance().updateRR2SubscribedAutoAddContactByFan(
                                    rr2Contact.getUid(),
                                    new Callback.ContactShortcutCallback() {
                                        @Override
                                        public void onFail() {

                                        }

                                        @Override
                                        public void onSucceeded(ContactShortcut r2SubscribedContactShortcut) {
                                            RR2Manager.getInstance().gotoRR2ContactActivity(r2SubscribedContactShortcut, getActivity());
                                        }
                                    }
                            );

                        } else {
                            RR2Manager.getInstance().gotoRR2ContactActivity(contactShortcut, getActivity());
                        }
                    }
                });

                // Any cached head image is shown at once while the download runs, and
                // showRr2Avatar replaces it when that finishes.
                Bitmap bitmap3 = SwitchboardManager.getInstance().getContactRR2HeadImageFromUidMap(rr2Contact.getUid());
                if (bitmap3 != null) {
                    DebugLog.ldie(TAG, "getContactRR2HeadImageFromUidMap: bitmap3");
                    rr2Image.setImageBitmap(bitmap3);
                }
                downloadRr2Avatar(rr2Contact);
            }
        }

        buttonPanelQrcode = view.findViewById(R.id.button_panel_qrcode);
        buttonPanelQrcode.setVisibility(View.VISIBLE);

        // The input starts disabled and is enabled by setMode(MODE_CLEAR) at the end of this
        // method.
        ticketInput = view.findViewById(R.id.exchange_ticket);
        ticketInput.setHint(getString(R.string.label_text_r2_premium_exchange_input_redeem_ticket_placeholder));
        ticketInput.setEnabled(false);
        ticketInput.addTextChangedListener(this);
        ticketInput.setOnEditorActionListener(this);
        // Long click is off and the selection callback returns false from onCreateActionMode, so
        // no copy or paste menu opens; digits can only be typed.
        ticketInput.setLongClickable(false);
        ticketInput.setCustomSelectionActionModeCallback(new ActionMode.Callback() {
            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
            }
        });
        // Gaining focus switches to ticket mode, which checks the ticket radio and empties the
        // voucher input; losing focus puts the placeholder back.
        ticketInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    ticketInput.setHint("");
                    setMode(MODE_TICKET);
                } else {
                    ticketInput.setHint(getString(R.string.label_text_r2_premium_exchange_input_redeem_ticket_placeholder));
                }
            }
        });

        voucherInput = view.findViewById(R.id.exchange_voucher);
        voucherInput.setHint(getString(R.string.label_text_r2_premium_exchange_input_redeem_voucher_placeholder));
        voucherInput.setEnabled(false);
        voucherInput.addTextChangedListener(this);
        voucherInput.setOnEditorActionListener(this);
        voucherInput.setLongClickable(false);
        voucherInput.setCustomSelectionActionModeCallback(new ActionMode.Callback() {
            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
            }
        });

        // Gaining focus switches to voucher mode, which checks the voucher radio and empties the
        // ticket input.
        voucherInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    setMode(MODE_VOUCHER);
                    voucherInput.setHint("");
                } else {
                    voucherInput.setHint(getString(R.string.label_text_r2_premium_exchange_input_redeem_voucher_placeholder));
                }
            }
        });

        // A tap first checks the network and shows a toast with the flags untouched, then uses
        // clickable to ignore repeat taps while a dialog or request is pending, and finally shows
        // the confirmation dialog.
        exchangeButton = view.findViewById(R.id.exchange_button);
        exchangeButton.setBackground(getResources().getDrawable(R.drawable.button_casper_light_blue));
        exchangeButton.setEnabled(false);
        exchangeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!WalletUtils.isNetworkAvailable(getContext())) {
                    showToastFromResource(R.string.toast_message_check_network_error);
                    return;
                }

                if (!clickable)
                    return;

                clickable = false;
                showDialogFragment(createExchangeDialog(getContext()));
            }
        });

        // The share button starts disabled and hidden; onTextChanged still keeps its enabled state
        // current.
        shareQrcodeButton = view.findViewById(R.id.share_button_qrcode);
        shareQrcodeButton.setBackground(getResources().getDrawable(R.drawable.button_casper_light_blue));
        shareQrcodeButton.setEnabled(false);
        shareQrcodeButton.setVisibility(View.GONE);
        shareQrcodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!WalletUtils.isNetworkAvailable(getContext())) {
                    showToastFromResource(R.string.toast_message_check_network_error);
                    return;
                }

                if (!clickable)
                    return;

                clickable = false;
                String type = "premium_ticket";
                String subtype = "month";

                // The radio maps to type and subtype the same way as in redeemTicket, but here
                // they are passed straight to the request and not written into the payload.
                if (redeemTicketRadio.isChecked()) {
                    type = "premium_ticket";
                    subtype = "month";
                } else {
                    type = "promotion_ticket";
                    subtype = "week";
                }

                int counts = ((RedeemR2PremiumTicketPayload) redeemPayloadList.get(0)).counts;
                boolean isX3 = r2BoxContent.tag_x3;
                RubyCloudApi.getInstance().transferR2PremiumTicketQrcode(isX3, rr2Uid, counts, type, subtype, new Callback.DefaultCallback<TransferPremiumTicketQrcodeResp>() {
                    @Override
                    public void onSucceeded(TransferPremiumTicketQrcodeResp transferR2PremiumTicketQrcodeResp) {
                        DebugLog.ld(TAG, "transferR2PremiumTicketQrcode: onSucceeded()");
                        DebugLog.ldie(TAG, "transferR2PremiumTicketQrcode = " + new Gson().toJson(transferR2PremiumTicketQrcodeResp));

                        // Only clickable is restored on success; every null or empty part of the
                        // response returns without opening the QR screen.
                        clickable = true;
                        if (transferR2PremiumTicketQrcodeResp == null)
                            return;
                        else if (transferR2PremiumTicketQrcodeResp.qrcode == null)
                            return;
                        else if (TextUtils.isEmpty(transferR2PremiumTicketQrcodeResp.qrcode.signature))
                            return;

                        // The QR screen gets the payload JSON plus a transfer payload that joins
                        // the server signature and transfer data with the entered count, the
                        // payload's type and sub_type, and rr2Uid.
                        Intent premiumShareQRCodeActivityIntent = new Intent(getContext(), PremiumShareQRCodeActivity.class);
                        premiumShareQRCodeActivityIntent.putExtra("PremiumShareQRCodeActivity.R2BoxContent", new Gson().toJson(redeemPayloadList.get(0)));

                        TransferPremiumTicketQrcodeReceivePayload transferQRcode = new TransferPremiumTicketQrcodeReceivePayload();
                        transferQRcode.signature = transferR2PremiumTicketQrcodeResp.qrcode.signature;
                        transferQRcode.transfer = transferR2PremiumTicketQrcodeResp.qrcode.transfer;
                        transferQRcode.counts = ((RedeemR2PremiumTicketPayload) redeemPayloadList.get(0)).counts;
                        transferQRcode.type = ((RedeemR2PremiumTicketPayload) redeemPayloadList.get(0)).type;
                        transferQRcode.subtype = ((RedeemR2PremiumTicketPayload) redeemPayloadList.get(0)).sub_type;
                        transferQRcode.rr2_uid = rr2Uid;

                        premiumShareQRCodeActivityIntent.putExtra("PremiumShareQRCodeActivity.QRcode.Signature.Transfer", new Gson().toJson(transferQRcode));

                        startActivity(premiumShareQRCodeActivityIntent);
                        finishHostActivity();
                    }

                    @Override
                    public void onFailed(@NonNull RestfulError rubyCloudErrorMessage) {
                        DebugLog.le(TAG, "transferR2PremiumTicketQrcode: onFailed()");
                        showDialogFragment(createShareQrcodeFailDialog(rubyCloudErrorMessage));
                    }
                });
            }
        });

        // A negative attribute id means "state absent", and the first matching row wins, so
        // disabled radio buttons are tinted gray and enabled ones white.
        ColorStateList colorStateList = new ColorStateList(
                new int[][]{
                        new int[]{-android.R.attr.state_enabled}, // disabled
                        new int[]{android.R.attr.state_enabled} // enabled
                },
                new int[]{
                        Color.GRAY, // disabled
                        Color.WHITE // enabled
                }
        );

        redeemTicketRadio.setButtonTintList(colorStateList);
        redeemVoucherRadio.setButtonTintList(colorStateList);
        // Clearing last enables both inputs, empties them, zeroes the payload and leaves the
        // exchange button disabled.
        setMode(MODE_CLEAR);
    }
}
