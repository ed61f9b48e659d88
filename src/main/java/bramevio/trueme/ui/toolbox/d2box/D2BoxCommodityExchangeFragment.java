/*
 * Lets the user redeem a chosen number of tickets for one commodity, whose JSON arrives in the
 * fragment arguments. onViewCreated deserializes that JSON twice. r2BoxContent holds the available
 * balance, which is shown on screen and refreshed from the cached commodity list. The separate
 * copy in redeemList holds the amount typed into the ticket field, and redeem() sends that copy.
 * Every text change and every refresh re-runs isRedeemable() to enable or disable the exchange
 * button, and a tap clears canSubmit before calling the redeem API; success opens the QR
 * confirmation screen, failure shows a dialog whose confirm path through onClickConfirmButton sets
 * canSubmit again.
 */
package bramevio.trueme.ui.toolbox.d2box;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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
import android.widget.LinearLayout;
import android.widget.TextView;

import bramevio.trueme.cloud.ruby.Callback;
import bramevio.trueme.cloud.ruby.RubyCloudApi;
import bramevio.trueme.cloud.ruby.model.R2BoxContent;
import bramevio.trueme.cloud.ruby.model.RestfulError;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.GetR2BoxCommodityResp;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.RedeemR2CommodityTicketResp;
import bramevio.trueme.model.ApplicationContextHelper;
import bramevio.trueme.model.SharedPrefManager;
import bramevio.trueme.model.SwitchboardManager;
import bramevio.trueme.model.listeners.OnSwitchboardListener;
import bramevio.trueme.ui.widget.BaseFragment;
import bramevio.trueme.ui.widget.MessageDialogFragment;

import com.fiziico.r2.R;
import com.google.gson.Gson;

import broadcast.LocalBroadcastHelper;
import app.util.CommodityImageDownloader;
import app.util.DebugLog;
import app.util.WalletUtils;

import java.util.ArrayList;
import java.util.Set;

// MARK.Fragment
public class D2BoxCommodityExchangeFragment extends BaseFragment implements OnSwitchboardListener,
    TextWatcher, View.OnClickListener, MessageDialogFragment.DialogListener, TextView.OnEditorActionListener {

    // MARK.Member
    private static final String TAG                    = DebugLog.getTagPrefix() + "D2BoxCommodityExchangeFragment";
    /**
     * Starts disabled and is only enabled by refreshExchangeState or onTextChanged when
     * isRedeemable() returns true.
     */
    private Button              exchangeButton;
    /**
     * Holds the commodity's available ticket count; it is replaced wholesale by the matching
     * cached entry after each list fetch, so its counts field is the balance that the typed amount
     * is compared against in isRedeemable().
     */
    private R2BoxContent        r2BoxContent;             // Selected R2BoxContent
    private TextView            redeemTicketText;
    private TextView            redeemVoucherText;
    private TextView            addressVoucherText;
    private TextView            phoneVoucherText;
    private TextView            hint1;
    /**
     * Amount field. Its text is written into redeemList's element counts on every change and
     * compared against r2BoxContent.counts.
     */
    public EditText             exchangeTicketEdit;
    public EditText             exchangeVoucherEdit;
    /**
     * Address, phone and voucher fields are shown and required only when premium_type is "Premium
     * t2"; for other types redeem() sends empty strings in their place.
     */
    public EditText             addressVoucherEdit;
    public EditText             phoneVoucherEdit;
    /**
     * Guards against double submission: the exchange button clears it before redeem(), and it is
     * set again by redeem's early returns, its success callback, a failure dialog built as null,
     * or the dialog's confirm/cancel handlers.
     */
    private boolean             canSubmit              = true;
    /**
     * Set and cleared together with canSubmit at every reset point.
     */
    private boolean             canConfirm             = true;
    /**
     * Raw list holding exactly one R2BoxContent after onViewCreated; element 0 is read by
     * isRedeemable, redeem, setStep, onTextChanged and the fail dialog, so all of them rely on
     * onViewCreated having added it first.
     */
    private ArrayList           redeemList             = new ArrayList();
    private String              tempText               = "";
    public boolean              exchangeFlag           = false;
    /**
     * Written by setStep; only STEP_NONE triggers any work there, every other value is just
     * stored.
     */
    private int                 step                   = 0;
    private final int           STEP_NONE              = 0;
    private final int           STEP_CONFIRM           = 1;
    private final int           STEP_SUCCESS           = 2;
    private final int           STEP_POLICY            = 3;
    private BroadcastReceiver   premiumExchangeReceiver= new BroadcastReceiver() {                                                           // MARK.Broadcast
                                                           // Runs on "premium_exchange": refetches the
                                                           // commodity list, then looks up this commodity by
                                                           // commodity_list_id in the cached set and swaps in
                                                           // the fresh entry. If the cache is empty the balance
                                                           // drops to 0, which disables the button through
                                                           // refreshExchangeState.
                                                           @Override
                                                           public void onReceive(Context context, Intent intent) {
                                                               if (intent.getAction().equals("premium_exchange")) {
                                                                   fetchCommodityList(new D2BoxTicketsActivity.DoneCallback() {                        // MARK.API
                                                                       @Override
                                                                       public void onDone() {
                                                                           Set set =
                                                                               SharedPrefManager.getInstance().loadR2BoxCommodityList();
                                                                           if (set != null && !set.isEmpty()) {
                                                                               String[] commodityList = (String[])set
                                                                                   .toArray(new String[set.size()]);
                                                                               for (int i = 0; i < commodityList.length; i++) {
                                                                                   // Each cached entry is a JSON string, so each one is
                                                                                   // deserialized to compare its id; the loop stops at
                                                                                   // the first match.
                                                                                   R2BoxContent r2BoxContent = new Gson()
                                                                                       .fromJson(commodityList[i],
                                                                                           R2BoxContent.class);
                                                                                   if (r2BoxContent != null && r2BoxContent.commodity_list_id == D2BoxCommodityExchangeFragment.this.r2BoxContent.commodity_list_id) {
                                                                                       D2BoxCommodityExchangeFragment.this.r2BoxContent = r2BoxContent;                    // R2BoxContent
                                                                                       refreshExchangeState();
                                                                                       break;
                                                                                   }
                                                                               }
                                                                               // Logs the size of the cached set, not whether a
                                                                               // match was found.
                                                                               int p = set.size();
                                                                               DebugLog.logDebugFormat(TAG, "broadcastReceiver: count = %d", p);
                                                                           } else {
                                                                               D2BoxCommodityExchangeFragment.this.r2BoxContent.counts = 0;                                // R2BoxContent
                                                                               refreshExchangeState();
                                                                           }
                                                                       }
                                                                   });
                                                               }
                                                           }
                                                       };

    // MARK.Dialog
    private MessageDialogFragment buildConfirmFailFragment(RestfulError error) {

        // Builds the failure dialog for a rejected redeem, or returns null after setting canSubmit
        // and canConfirm again when there is no redeem entry or its type is empty, so the user can
        // retry without a dialog. The title and a default message carrying the numeric error code
        // are set only when the commodity has a category, and a non-empty message from
        // getR2PremiumRedeemAndShareErrMsg replaces that default. Its tag "confirm_fail_dialog"
        // routes the OK tap back into onClickConfirmButton, which clears the submit lock.
        DebugLog.logDebug(TAG, "getConfirmFailFragment()");

        if (redeemList == null) {
            canSubmit = true;
            canConfirm = true;
            return null;
        }

        if (redeemList.get(0) == null) {
            canSubmit = true;
            canConfirm = true;
            return null;
        }

        // Uses the type field of the redeem copy, not premium_type; a value of "premium_ticket",
        // matched case-insensitively, selects the ticket variant of the error text.
        String premium_type = ((R2BoxContent)redeemList.get(0)).type;                                                 // R2BoxContent

        if (TextUtils.isEmpty(premium_type)) {
            canSubmit = true;
            canConfirm = true;
            return null;
        }

        Context context = ApplicationContextHelper.getInstance().getContext();

        int    errCode    = error.getErrorCode();

        String errMessage = RestfulError.getR2PremiumRedeemAndShareErrMsg(context,

                                                                          errCode,

                                                                          premium_type.equalsIgnoreCase("premium_ticket"));

        MessageDialogFragment dialogFragment = new MessageDialogFragment();

        dialogFragment.setListener(D2BoxCommodityExchangeFragment.this);

        Bundle bundle = new Bundle();

        bundle.putString(

            "dialog_tag",

            "confirm_fail_dialog");

        bundle.putBoolean(
            "support_description",

            true);

        // Only the OK button is shown, so onClickConfirmButton is the usual way the dialog closes.
        bundle.putBoolean(
            "support_cancel_button",

            false);

        if (!TextUtils.isEmpty(r2BoxContent.category)) {                                                             // R2BoxContent
            bundle.putString(
                "title_text",

                context.getString(R.string.dialog_title_redeem_commodity_ticket_fail));

            bundle.putString("description_text",

                             context.getString(R.string.dialog_message_redeem_commodity_ticket_fail,

                                               errCode));
        }

        // Placed after the category block so that a resolved server message wins over the generic
        // one.
        if (!TextUtils.isEmpty(errMessage)) {
            bundle.putString(
                "description_text",

                errMessage);
        }

        bundle.putString(
            "confirm_button_text",

            context.getString(R.string.ok));

        // Supplied although the cancel button is turned off above.
        bundle.putString(
            "cancel_button_text",

            context.getString(R.string.cancel));

        dialogFragment.setArguments(bundle);

        return dialogFragment;
    }

    // MARK.API
    private void fetchCommodityList(final D2BoxTicketsActivity.DoneCallback doneCallback) {

        // Refetches the commodity list and starts two image downloads over it, one for the 2fa
        // images with no callback and one for the small images that carries doneCallback. The
        // receiver's refresh therefore runs only after the small-image download. On failure
        // doneCallback runs at once, but a null response or an empty list leaves it uncalled, so
        // the balance is not refreshed in that case.
        RubyCloudApi.getInstance().getR2BoxCommodityList("",

                                                         new Callback.DefaultCallback() {
                                                             public void handleCommodityList(
                                                                     GetR2BoxCommodityResp getR2BoxCommodityResp) {
                                                                 DebugLog.logDebug(TAG, "getR2BoxCommodityList: onSucceeded()");

                                                                 DebugLog.logDebugIfEnabled(TAG,

                                                                                            "getR2BoxCommodityList: res = "

                                                                                            + new Gson()

                                                                                                .toJson(getR2BoxCommodityResp));

                                                                 if (getR2BoxCommodityResp != null) {

                                                                     R2BoxContent[] mR2BoxList = getR2BoxCommodityResp.list;

                                                                     if (mR2BoxList.length > 0) {
                                                                         // Both URL arrays are indexed like mR2BoxList, so
                                                                         // slot i always belongs to commodity i; entries
                                                                         // without a picture_url stay null.
                                                                         String[] smallImageUrls = new String[mR2BoxList.length];
                                                                         for (int i = mR2BoxList.length - 1;
                                                                              i > -1; i--) {
                                                                             R2BoxContent.PictureUrl pictureUrl =
                                                                                 mR2BoxList[i].picture_url;
                                                                             if (pictureUrl != null) {
                                                                                 smallImageUrls[i] = pictureUrl.small;
                                                                             }
                                                                         }
                                                                         String[] imageUrls2fa = new String[mR2BoxList.length];
                                                                         for (int i = mR2BoxList.length - 1; i > -1; i--) {
                                                                             R2BoxContent.PictureUrl pictureUrl =
                                                                                 mR2BoxList[i].picture_url;
                                                                             if (pictureUrl != null) {
                                                                                 imageUrls2fa[i] = pictureUrl.small_2fa;
                                                                             }
                                                                         }
                                                                         // The first argument separates the 2fa download from
                                                                         // the small one, which is the only download given
                                                                         // doneCallback.
                                                                         CommodityImageDownloader imageDownloader_2fa = new CommodityImageDownloader(

                                                                             true,

                                                                             mR2BoxList,

                                                                             null);
                                                                         imageDownloader_2fa.execute(imageUrls2fa);
                                                                         CommodityImageDownloader imageDownloader_small = new CommodityImageDownloader(

                                                                             false,

                                                                             mR2BoxList,

                                                                             doneCallback);
                                                                         imageDownloader_small.execute(smallImageUrls);
                                                                     }
                                                                 }
                                                             }

                                                             @Override
                                                             public void onFailed(RestfulError restfulError) {
                                                                 DebugLog.logError(TAG, "getR2BoxCommodityList: onFailed()");
                                                                 // Lets the receiver's refresh still run when the
                                                                 // list request fails, so the screen is updated from
                                                                 // whatever is cached.
                                                                 if (doneCallback != null) {
                                                                     doneCallback.onDone();
                                                                 }
                                                             }

                                                             @Override
                                                             public void onSucceeded(Object o) {
                                                                 handleCommodityList((GetR2BoxCommodityResp)o);
                                                             }
                                                         });                                                                 // Call back
    }

    /**
     * Decides whether the exchange button should be enabled. It returns false in fake mode, when a
     * "Premium t2" field is blank, or when the requested amount is 0; otherwise it needs balance
     * >= requested. Example: balance 5 and "3" typed gives requested 3 > 0 and 5 >= 3, so true;
     * "7" gives 5 >= 7, false; an empty field gives 0, false.
     */
    private boolean isRedeemable() {

        // Before the views exist this check falls through to false.
        if (this.exchangeTicketEdit != null && this.exchangeVoucherEdit != null) {

            if (SharedPrefManager.getInstance().loadIsFakeMode()) {
                return false;
            }

            String tempStr = this.exchangeTicketEdit.getText().toString().trim();
            int finalNumber = 0;
            if (!TextUtils.isEmpty(tempStr)) {
                // Empty text counts as 0 tickets; any other text is parsed as an int.
                finalNumber = Integer.valueOf(tempStr);
            }

            if (r2BoxContent.premium_type.equalsIgnoreCase("Premium t2")) {
                if (TextUtils.isEmpty(this.exchangeVoucherEdit.getText().toString().trim())) {
                    return false;
                }
                if (TextUtils.isEmpty(this.addressVoucherEdit.getText().toString().trim())) {
                    return false;
                }
                if (TextUtils.isEmpty(this.phoneVoucherEdit.getText().toString().trim())) {
                    return false;
                }
            }
            if (this.redeemList == null) {
                return false;
            }
            if (this.redeemList.get(0) == null) {
                return false;
            }
            // Element 0's counts was set from the ticket field in onTextChanged, so this is the
            // typed amount, while r2BoxContent.counts is the balance; they are separate objects
            // because onViewCreated deserializes the argument JSON twice.
            if (r2BoxContent != null && ((R2BoxContent)this.redeemList.get(0)).counts > 0) {
                DebugLog.logDebugFormatIfEnabled(TAG, "counts = %d, tickets = %d", r2BoxContent.counts, finalNumber);
                if (r2BoxContent.counts >= finalNumber) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Sends the redeem request for the typed amount held in redeemList's element. The caller has
     * already cleared canSubmit, so every exit that sends nothing must set it again or the button
     * would stay inert.
     */
    private void redeem() {

        DebugLog.logDebug(TAG, "redeem: premium_type= " + r2BoxContent.premium_type);

        int commodity_list_id = ((R2BoxContent)redeemList.get(0)).commodity_list_id;             // R2BoxContent

        int counts = ((R2BoxContent)redeemList.get(0)).counts;                                   // R2BoxContent

        // Default for non-t2 commodities: each of shipments and phones becomes a one-element array
        // holding an empty string, and the voucher is empty.
        String shipmentArray = "";

        String phoneArray = "";

        String voucherArray = "";

        if (r2BoxContent.premium_type.equalsIgnoreCase("Premium t2")) {
            // Re-checked here although isRedeemable already required these fields, because text
            // may change between the enable check and the tap.
            shipmentArray = addressVoucherEdit.getText().toString().trim();          // address

            if (TextUtils.isEmpty(shipmentArray)) {
                canSubmit = true;
                return;
            }

            phoneArray = phoneVoucherEdit.getText().toString().trim();              // phones

            if (TextUtils.isEmpty(phoneArray)) {
                canSubmit = true;
                return;
            }

            voucherArray = exchangeVoucherEdit.getText().toString().trim();          // voucher_code

            if (TextUtils.isEmpty(voucherArray)) {
                canSubmit = true;
                return;
            }

        }

        String[] shipments = {

            shipmentArray

        };

        String[] phones = {

            phoneArray

        };

        RubyCloudApi.getInstance().redeemR2CommodityTicket(commodity_list_id,
                                                           counts,
                                                           shipments,
                                                           phones,
                                                           voucherArray,
                                                           new Callback.DefaultCallback() {
                                                               public void handleRedeemResponse(
                                                                       RedeemR2CommodityTicketResp redeemR2CommodityTicketResp) {
                                                                   DebugLog.logDebug(TAG, "redeemR2CommodityTicket: onSucceeded()");

                                                                   DebugLog.logDebugIfEnabled(TAG,

                                                                                              "redeemR2CommodityTicket = "

                                                                                              + new Gson()

                                                                                                  .toJson(redeemR2CommodityTicketResp));

                                                                   // Set before branching, so a response without a
                                                                   // transaction id still lets the user submit again.
                                                                   canSubmit = true;
                                                                   // A transaction id is required to open the QR
                                                                   // screen; the redeem copy, carrying the requested
                                                                   // amount, is passed as JSON along with the response
                                                                   // timestamp under the Old.Expiry key.
                                                                   if (redeemR2CommodityTicketResp != null && !TextUtils.isEmpty(redeemR2CommodityTicketResp.transaction_id)) {
                                                                       Intent intent = new Intent(D2BoxCommodityExchangeFragment.this.getContext(), D2BoxConfirmRedeemQRCodeActivity.class);
                                                                       intent.putExtra("D2BoxConfirmRedeemQRCodeActivity.R2BoxContent", new Gson().toJson(D2BoxCommodityExchangeFragment.this.redeemList.get(0)));
                                                                       intent.putExtra("D2BoxConfirmRedeemQRCodeActivity.Old.Expiry", redeemR2CommodityTicketResp.timestamp);
                                                                       intent.putExtra("D2BoxConfirmRedeemQRCodeActivity.TransactionId", redeemR2CommodityTicketResp.transaction_id);
                                                                       D2BoxCommodityExchangeFragment.this.startActivity(intent);
                                                                       // The host activity is closed so that going back
                                                                       // from the QR screen skips this form.
                                                                       D2BoxCommodityExchangeFragment.this.finishHostActivity();
                                                                   }
                                                                   // Broadcast after every successful response, with or
                                                                   // without a transaction id.
                                                                   ApplicationContextHelper.getInstance().getContext().sendBroadcast(new Intent("premium_d2box"));
                                                               }

                                                               @Override
                                                               public void onFailed(RestfulError restfulError) {
                                                                   DebugLog.logError(TAG, "redeemR2CommodityTicket: onFailed()");
                                                                   // canSubmit stays false here; it is set again when
                                                                   // the fail dialog is confirmed or cancelled, or
                                                                   // inside buildConfirmFailFragment when it returns
                                                                   // null.
                                                                   D2BoxCommodityExchangeFragment.this.showDialogFragment(D2BoxCommodityExchangeFragment.this.buildConfirmFailFragment(restfulError));
                                                               }

                                                               @Override
                                                               public void onSucceeded(Object o) {
                                                                   handleRedeemResponse((RedeemR2CommodityTicketResp)o);
                                                               }
                                                           });                                                                                            // Call back
    }

    /**
     * Re-renders the balance and the button state. Posted to the UI thread because it is called
     * from network and broadcast callbacks. In fake mode the label shows 0, and isRedeemable also
     * returns false there, so the button stays disabled.
     */
    private void refreshExchangeState() {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                public void run() {

                    D2BoxCommodityExchangeFragment.this.redeemTicketText
                        .setText(D2BoxCommodityExchangeFragment.this.getString(

                            R.string.label_text_d2_box_commodity_exchange_amount,

                            D2BoxCommodityExchangeFragment.this.r2BoxContent.counts));

                    if (SharedPrefManager.getInstance().loadIsFakeMode()) {
                        D2BoxCommodityExchangeFragment.this.redeemTicketText
                            .setText(D2BoxCommodityExchangeFragment.this.getString(

                                R.string.label_text_d2_box_commodity_exchange_amount,

                                Integer.valueOf(0)));
                    }

                    if (D2BoxCommodityExchangeFragment.this.exchangeButton != null) {

                        if (D2BoxCommodityExchangeFragment.this.isRedeemable()) {
                            D2BoxCommodityExchangeFragment.this.exchangeButton.setEnabled(true);
                        } else {
                            D2BoxCommodityExchangeFragment.this.exchangeButton.setEnabled(false);
                        }
                    }
                }
            });
        }
    }

    /**
     * Only STEP_NONE does work: it clears all four fields and zeroes the requested amount, then
     * disables the button. Every other step is stored and ignored. Clearing the text fires
     * onTextChanged for each field, which also zeroes counts and restores the hint, so the
     * explicit reset below repeats that. The views and redeemList's element must already exist.
     */
    private void setStep(int step) {
        this.step = step;
        switch (this.step) {
            case STEP_NONE:
                this.exchangeTicketEdit.setText("");

                exchangeVoucherEdit.setText("");
                addressVoucherEdit.setText("");
                phoneVoucherEdit.setText("");

                ((R2BoxContent)this.redeemList.get(0)).counts = 0;                    // R2BoxContent
                this.exchangeButton.setEnabled(false);
                return;

            default:
                return;
        }
    }

    /**
     * Clears both locks so that exchange can be tapped again after a dialog is dismissed with its
     * cancel button.
     */
    @Override
    public void onCancelButton(String noticeTag) {
        DebugLog.logDebug(TAG, "onCancelButton()");

        hideDialog();
        canSubmit = true;
        canConfirm = true;

    }

    /**
     * Only logs; dismissing a dialog this way does not set canSubmit again.
     */
    @Override
    public void onCancelDialog(String noticeTag) {
        DebugLog.logDebug(TAG, "onCancelDialog()");
    }

    /**
     * Only the back id leads to an action, which closes the host activity; the two field ids are
     * logged and ignored.
     */
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back: // MARK.Button
                DebugLog.logDebug(TAG, "onClick(): back button");
                finishHostActivity();
                return;

            case R.id.exchange_voucher:
                DebugLog.logDebug(TAG, "onClick(): redeem_voucher");
                return;

            case R.id.exchange_ticket: // MARK.EditText
                DebugLog.logDebug(TAG, "onClick(): redeem_ticket");
                return;
        }
    }

    /**
     * Single-argument form from the dialog listener; delegates with a null extra.
     */
    @Override
    public void onClickConfirmButton(String action) {
        onClickConfirmButton(action, null);
    }

    public void afterTextChanged(Editable s) {
    }

    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    /**
     * Registers for switchboard events and for the "premium_exchange" broadcast. On API 33 and
     * later a receiver registered at runtime must declare whether it is exported, and
     * RECEIVER_NOT_EXPORTED limits it to broadcasts from this app.
     */
    @Override
    public void onCreate(Bundle savedInteanceState) {
        DebugLog.logDebug(TAG, "onCreate()");
        super.onCreate(savedInteanceState);
        SwitchboardManager.getInstance(getActivity()).registerOnSwitchboardListener(this);
        if (getActivity() != null) {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                getActivity().registerReceiver(premiumExchangeReceiver,
                                               new IntentFilter("premium_exchange"),

                                               Context.RECEIVER_NOT_EXPORTED);
            } else {
                getActivity().registerReceiver(premiumExchangeReceiver,
                                               new IntentFilter("premium_exchange"));
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        DebugLog.logInfo(TAG, "onCreateView()");

        // Views are not bound here; onViewCreated looks them up and wires them.
        return inflater.inflate(R.layout.d2_box_commodity_fragment_exchange, container, false);
    }

    /**
     * Unregisters the switchboard listener and then the receiver through LocalBroadcastHelper
     * before the base teardown.
     */
    public void onDestroy() {
        DebugLog.logDebug(TAG, "onDestroy()");
        SwitchboardManager.getInstance(getActivity()).unregisterOnSwitchboardListener(this);

        if (getActivity() != null) {
            LocalBroadcastHelper.getInstance(getActivity()).unregisterReceiver(premiumExchangeReceiver);
        }

        super.onDestroy();
    }

    public void onDestroyView() {
        DebugLog.logInfo(TAG, "onViewCreated()");
        super.onDestroyView();

    }

    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Returning true consumes the action, so the keyboard
        // closes instead of focus moving to the next field.
        if (actionId == EditorInfo.IME_ACTION_NEXT) {
            hideKeyboard();
            return true;
        }
        return false;
    }

    private void hideKeyboard() {

        // Hiding through either
        // field's window token closes the keyboard for the whole window.
        InputMethodManager imm = (InputMethodManager) ApplicationContextHelper.getInstance().getContext()

            .getSystemService(Context.INPUT_METHOD_SERVICE);

        // Each hide is skipped for a field whose view has not been bound yet.
        if (exchangeTicketEdit != null)
            imm.hideSoftInputFromWindow(this.exchangeTicketEdit.getWindowToken(), 0);
        if (exchangeVoucherEdit != null)
            imm.hideSoftInputFromWindow(this.exchangeVoucherEdit.getWindowToken(), 0);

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
     * Shared by all four fields, since the fragment is the TextWatcher for each, but it always
     * reads the ticket field. It copies the typed number into redeemList's element and
     * re-evaluates the button. Typing "3" sets counts to 3, and an empty field sets 0 and puts the
     * hint back. The text is parsed as a long and cast to int, so a value beyond int range wraps.
     * Text watchers run on the UI thread, where runOnUiThread runs the Runnable at once.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

        String tempStr = this.exchangeTicketEdit.getText().toString().trim();
        if (!TextUtils.isEmpty(tempStr)) {
            ((R2BoxContent)this.redeemList.get(0)).counts = (int)Long.parseLong(tempStr);      // R2BoxContent
        }

        if (TextUtils.isEmpty(tempStr)) {
            ((R2BoxContent)this.redeemList.get(0)).counts = 0;                                  // R2BoxContent
            this.exchangeTicketEdit.setHint(getString(R.string.label_hint_d2_box_commodity_exchange_amount));
        }

        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    if (D2BoxCommodityExchangeFragment.this.isRedeemable()) {
                        D2BoxCommodityExchangeFragment.this.exchangeButton.setEnabled(true);
                    } else {
                        D2BoxCommodityExchangeFragment.this.exchangeButton.setEnabled(false);
                    }
                }
            });
        }
    }

    /**
     * Binds the screen in order. It parses the commodity from the arguments, closing the host if
     * that fails, and adds an independent second copy to redeemList. It then fills the balance
     * label, wires the four fields and the exchange button, and starts a list fetch that may
     * replace r2BoxContent with the cached entry. Finally it shows the t2 section and resets
     * through setStep. Everything below relies on a non-null bundle having produced both copies.
     */
    public void onViewCreated(View view, Bundle savedInstanceState) {
        DebugLog.logInfo(TAG, "onViewCreated()");
        super.onViewCreated(view, savedInstanceState);
        canSubmit = true;
        canConfirm = true;
        this.tempText = "";

        Bundle bundle = getArguments();
        String r2BoxString = "";
        if (bundle != null) {

            r2BoxString = bundle.getString("PremiumActivity.R2BoxContent");
            r2BoxContent = new Gson().fromJson(r2BoxString, R2BoxContent.class);
            DebugLog.logDebugIfEnabled(TAG, "r2BoxContent = " + new Gson().toJson(r2BoxContent));
            if (r2BoxContent == null) {
                DebugLog.logError(TAG, "r2BoxContent is null");
                finishHostActivity();
                return;
            }
            // Deserialized again instead of reusing r2BoxContent, so editing the requested count
            // here never changes the balance object.
            this.redeemList.add(new Gson().fromJson(r2BoxString, R2BoxContent.class));
            if (this.redeemList.size() == 0) {
                DebugLog.logError(TAG, "mR2BoxRedeemList is empty");
                finishHostActivity();
                return;
            }
            DebugLog.logDebugIfEnabled(TAG, "mR2BoxRedeemList = " + new Gson().toJson(this.redeemList.get(0)));
        }
        this.redeemTicketText = (TextView)view.findViewById(R.id.redeem_ticket_text);

        this.redeemVoucherText = (TextView)view.findViewById(R.id.redeem_voucher_text);

        this.addressVoucherText = (TextView)view.findViewById(R.id.address_voucher_text);

        this.phoneVoucherText = (TextView)view.findViewById(R.id.phone_voucher_text);

        this.redeemTicketText.setOnClickListener(this);

        this.redeemVoucherText.setOnClickListener(this);

        this.redeemTicketText.setText(getString(R.string.label_text_d2_box_commodity_exchange_amount,

                                                Integer.valueOf(r2BoxContent.counts)));
        if (SharedPrefManager.getInstance().loadIsFakeMode()) {
            this.redeemTicketText.setText(this.getString(R.string.label_text_d2_box_commodity_exchange_amount,

                                                         Integer.valueOf(0)));
        }

        this.hint1 = (TextView)view.findViewById(R.id.hint_1);
        this.exchangeTicketEdit = (EditText)view.findViewById(R.id.exchange_ticket);
        this.exchangeTicketEdit

            .setHint(getString(R.string.label_hint_d2_box_commodity_exchange_amount));

        this.exchangeTicketEdit.setEnabled(true);
        this.exchangeTicketEdit.addTextChangedListener(this);
        this.exchangeTicketEdit.setOnEditorActionListener(this);
        // Turning off long-press together with a selection callback that refuses every action mode
        // keeps the copy/paste toolbar from appearing, so the field only takes typed input.
        this.exchangeTicketEdit.setLongClickable(false);
        this.exchangeTicketEdit.setCustomSelectionActionModeCallback(new ActionMode.Callback() {
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                return false;
            }

            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            public void onDestroyActionMode(ActionMode mode) {
            }

            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                return false;
            }
        });

        // The hint disappears while the field has focus and comes back when it loses focus.
        // STEP_SUCCESS has no case in setStep, so focusing the field only records the step.
        this.exchangeTicketEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    D2BoxCommodityExchangeFragment.this.exchangeTicketEdit.setHint("");
                    D2BoxCommodityExchangeFragment.this.setStep(STEP_SUCCESS);
                } else {
                    D2BoxCommodityExchangeFragment.this.exchangeTicketEdit.setHint(
                        D2BoxCommodityExchangeFragment.this.getString(R.string.label_hint_d2_box_commodity_exchange_amount));
                }
            }
        });
        this.exchangeVoucherEdit = (EditText)view.findViewById(R.id.exchange_voucher);
        this.exchangeVoucherEdit.setEnabled(true);
        // Every field reports to the same watcher, so editing the voucher, address or phone also
        // re-evaluates the button.
        this.exchangeVoucherEdit.addTextChangedListener(this);
        this.exchangeVoucherEdit.setOnEditorActionListener(this);
        this.exchangeVoucherEdit.setLongClickable(false);
        this.exchangeVoucherEdit.setCustomSelectionActionModeCallback(new ActionMode.Callback() {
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

        this.addressVoucherEdit = (EditText)view.findViewById(R.id.address_voucher);
        this.addressVoucherEdit.setEnabled(true);
        this.addressVoucherEdit.addTextChangedListener(this);
        this.addressVoucherEdit.setOnEditorActionListener(this);
        this.addressVoucherEdit.setLongClickable(false);
        this.addressVoucherEdit.setCustomSelectionActionModeCallback(new ActionMode.Callback() {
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

        this.phoneVoucherEdit = (EditText)view.findViewById(R.id.phone_voucher);
        this.phoneVoucherEdit.setEnabled(true);
        this.phoneVoucherEdit.addTextChangedListener(this);
        this.phoneVoucherEdit.setOnEditorActionListener(this);
        this.phoneVoucherEdit.setLongClickable(false);
        this.phoneVoucherEdit.setCustomSelectionActionModeCallback(new ActionMode.Callback() {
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

        this.exchangeButton = (Button)view.findViewById(R.id.exchange_button);
        this.exchangeButton.setBackground(getResources().getDrawable(R.drawable.button_casper_light_blue));
        this.exchangeButton.setEnabled(false);
        // The network check comes first, so an offline tap shows a toast and leaves canSubmit
        // untouched. Clearing canSubmit before redeem() makes further taps return early until a
        // callback or early return sets it again.
        this.exchangeButton.setOnClickListener(new View.OnClickListener() {
            // MARKER.OnClickListener
            public void onClick(View view) {

                if (!WalletUtils.isNetworkAvailable(D2BoxCommodityExchangeFragment.this.getContext())) {
                    D2BoxCommodityExchangeFragment.this.showToastFromResource(R.string.toast_message_check_network_error);

                    return;
                }
                if (!D2BoxCommodityExchangeFragment.this.canSubmit) {
                    return;
                }

                D2BoxCommodityExchangeFragment.this.canSubmit = false;

                D2BoxCommodityExchangeFragment.this.redeem();
            }
        });
        // Unlike fetchCommodityList this fetch downloads no images; it only uses a non-empty
        // response as the cue to read the cached set. A match also needs a non-empty category. If
        // the cache is empty the label is refreshed with the balance from the arguments; a failure
        // is only logged.
        RubyCloudApi.getInstance().getR2BoxCommodityList(

            "",

            new Callback.DefaultCallback() {
                public void handleCommodityList(GetR2BoxCommodityResp getR2BoxCommodityResp) {

                    DebugLog.logDebug(TAG, "getR2BoxCommodityList: onSucceeded()");

                    DebugLog.logDebugIfEnabled(TAG,

                                               "getR2BoxCommodityList: res = " + new Gson()

                                                   .toJson(getR2BoxCommodityResp));

                    if (getR2BoxCommodityResp != null && getR2BoxCommodityResp.list.length > 0) {
                        Set set = SharedPrefManager.getInstance().loadR2BoxCommodityList();
                        if (set == null || set.isEmpty()) {
                            D2BoxCommodityExchangeFragment.this.refreshExchangeState();
                            return;
                        }
                        String[] commodityList = (String[])set.toArray(new String[set.size()]);
                        for (int i = 0; i < commodityList.length; i++) {
                            R2BoxContent r2BoxContent = new Gson().fromJson(commodityList[i], R2BoxContent.class);
                            if (!TextUtils.isEmpty(r2BoxContent.category) && r2BoxContent.commodity_list_id == D2BoxCommodityExchangeFragment.this.r2BoxContent.commodity_list_id) {
                                D2BoxCommodityExchangeFragment.this.r2BoxContent = r2BoxContent;
                                D2BoxCommodityExchangeFragment.this.refreshExchangeState();
                                return;
                            }
                        }
                    }
                }

                @Override
                public void onFailed(RestfulError restfulError) {
                    DebugLog.logError(TAG, "getR2BoxCommodityList: onFailed()");
                }

                @Override
                public void onSucceeded(Object o) {
                    handleCommodityList((GetR2BoxCommodityResp)o);
                }
            });
        // The section with the voucher, address and phone fields stays in its layout default state
        // for other types, and isRedeemable and redeem skip those fields for them.
        if (r2BoxContent.premium_type.equalsIgnoreCase("Premium t2")) {
            LinearLayout premium_t2 = (LinearLayout)view.findViewById(R.id.premium_t2);
            premium_t2.setVisibility(View.VISIBLE);
        }
        // Runs after all views are bound and redeemList is filled, which setStep(STEP_NONE)
        // depends on; it leaves the form empty with the button disabled.
        setStep(STEP_NONE);
    }

    /**
     * Maps the dialog tag to a local code, then acts on it. "back_key_dialog" hides the dialog and
     * closes the host. "getRedeemSuccess", "getChangePolicyFragment", "TAG_EXPIRED_DIALOG" and
     * "confirm_fail_dialog" set both locks again and hide the dialog. "getRedeemConfirm" and
     * "button_ok_dialog" do nothing. An unknown tag leaves the code at -1, which matches no case.
     * The extra argument is not read.
     */
    public void onClickConfirmButton(String action, String extra) {
        int i = -1;

        DebugLog.logDebug(TAG, "onClickConfirmButton()");

        switch (action) {
            case "TAG_EXPIRED_DIALOG":
                i = 4;
                break;
            case "getChangePolicyFragment":
                i = 3;
                break;
            case "back_key_dialog":
                i = 0;
                break;
            case "button_ok_dialog":
                i = 6;
                break;
            case "getRedeemConfirm":
                i = 1;
                break;
            case "confirm_fail_dialog":
                i = 5;
                break;
            case "getRedeemSuccess":
                i = 2;
                break;
        }
        switch (i) {
            case 0:
                hideDialog();
                finishHostActivity();
                return;
            case 1:
                return;
            case 2:
            case 3:
            case 4:
            case 5:

                // This is the path that sets canSubmit again after a failed redeem, via the
                // confirm_fail_dialog tag.
                canConfirm = true;
                canSubmit = true;
                hideDialog();
                return;
            case 6:
                return;
        }
    }

}
