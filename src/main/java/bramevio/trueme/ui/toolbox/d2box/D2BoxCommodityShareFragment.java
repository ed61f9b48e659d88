/*
 * Lets the user share a chosen number of tickets for one box commodity, either directly to a
 * contact or as links handed to other apps through the share chooser. onViewCreated parses the
 * commodity JSON from the arguments twice: r2BoxContent keeps the owned count, and contentList
 * index 0 keeps the typed amount. Typing re-checks the owned count against the amount and enables
 * the buttons that qualify. The contact path runs through a confirm dialog to transferToContact,
 * which encrypts a transfer record, logs it and hands it to VoipService. The canClick and
 * canConfirm flags block repeated taps until a callback or a dialog button resets them.
 */
package bramevio.trueme.ui.toolbox.d2box;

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

import app.util.CommodityImageDownloader;
import app.util.DebugLog;
import app.util.JsonHelper;
import app.util.WalletUtils;

import bramevio.trueme.cloud.ruby.Callback;
import bramevio.trueme.cloud.ruby.RubyCloudApi;
import bramevio.trueme.cloud.ruby.model.R2BoxContent;
import bramevio.trueme.cloud.ruby.model.RestfulError;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.GetR2BoxCommodityResp;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.TransferR2CommodityTicketResp;
import bramevio.trueme.database.model.LogItem;
import bramevio.trueme.model.ApplicationContextHelper;
import bramevio.trueme.model.RubyLogManager;
import bramevio.trueme.model.SharedPrefManager;
import bramevio.trueme.model.SwitchboardManager;
import bramevio.trueme.model.listeners.OnRubyLogCallback;
import bramevio.trueme.model.listeners.OnSwitchboardListener;
import bramevio.trueme.model.models.ContactShortcut;
import bramevio.trueme.model.models.R2BoxPremiumTransferItem;
import bramevio.trueme.newfile.ContactPickerActivity;
import bramevio.trueme.service.VoipService;
import bramevio.trueme.ui.widget.BaseFragment;
import bramevio.trueme.ui.widget.MessageDialogFragment;

import com.fiziico.r2.R;
import com.google.gson.Gson;
import com.ix.r2.ruby.keyclient.util.DataUtil;

import crypto.FileCryptoManager;

import callback.EncryptCallback3;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * The fragment is its own text watcher, click listener, dialog listener and editor-action
 * listener, so the callbacks below are wired by passing this.
 */
public class D2BoxCommodityShareFragment extends BaseFragment implements OnSwitchboardListener, TextWatcher, View.OnClickListener, MessageDialogFragment.DialogListener, TextView.OnEditorActionListener {
    private static final String TAG = DebugLog.getTagPrefix() + "D2BoxCommodityShareFragment";
    /**
     * Cleared when the exchange or select button starts work, so further taps return early until a
     * response or a dialog button sets it back to true.
     */
    private boolean canClick = true;
    /**
     * Cleared once the confirm dialog's OK starts a transfer, so a second OK tap cannot send the
     * same tickets twice.
     */
    private boolean canConfirm = true;
    public EditText amountInput;
    private TextView amountView;
    private TextView hintView;
    private Button cancelButton;
    private Button selectButton;
    private Button exchangeButton;
    /**
     * Holds the count the user owns for this commodity. The response and broadcast handlers
     * replace it with the stored entry whose commodity_list_id matches.
     */
    private R2BoxContent r2BoxContent;
    /**
     * Comes from the arguments or from the contact picker result. While it is null,
     * canShareWithContact returns false and the exchange button stays disabled.
     */
    private ContactShortcut receiver;
    /**
     * Raw list in which only index 0 is ever read or written. That entry is a separate parse of
     * the same JSON, and its counts field tracks the amount typed in amountInput.
     */
    private ArrayList contentList = new ArrayList();
    /**
     * Set to true on the UI thread after any transfer response, whether the transfer went to a
     * contact or produced links.
     */
    public boolean transferDone = false;
    /**
     * Mode codes recorded by setMode. Of these, only modeNone causes setMode to reset the input.
     */
    private int ticketMode = 0;
    private final int modeNone = 0;
    private final int modeAlt = 1;
    private final int modeTicket = 2;
    private final int modeVoucher = 3;

    @Override
    public void afterTextChanged(Editable s) {
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    /**
     * Mirrors the field into contentList[0].counts and re-evaluates both buttons. For example,
     * typing "12" sets counts to 12, and clearing the field sets it to 0 and restores the hint.
     * The parsed long is narrowed to int.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

        String amountString = amountInput.getText().toString().trim();
        if (!TextUtils.isEmpty(amountString)) {
            ((R2BoxContent) contentList.get(0)).counts = (int) Long.parseLong(amountString);
        }
        if (TextUtils.isEmpty(amountString)) {
            ((R2BoxContent) contentList.get(0)).counts = 0;
            amountInput.setHint(getString(R.string.label_hint_d2_box_commodity_share_amount));
        }

        // Watcher callbacks already arrive on the UI thread, so runOnUiThread runs this runnable
        // at once. The activity check skips the update when the fragment is detached.
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (canShareWithContact()) {
                        exchangeButton.setEnabled(true);
                    } else {
                        exchangeButton.setEnabled(false);
                    }
                    if (selectButton != null) {
                        if (canShareWithoutContact()) {
                            selectButton.setEnabled(true);
                        } else {
                            selectButton.setEnabled(false);
                        }
                    }
                }
            });
        }
    }


    /**
     * Registers the switchboard listener and the "premium_exchange" receiver. Both are undone in
     * onDestroy, so these two methods must stay paired.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        DebugLog.logDebug(TAG, "onCreate()");
        super.onCreate(savedInstanceState);

        // register event listener
        SwitchboardManager.getInstance(getActivity()).registerOnSwitchboardListener(this);

        if (getActivity() != null) {
            // From API 33 the runtime receiver is registered with RECEIVER_NOT_EXPORTED, so only
            // broadcasts from this app reach it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                getActivity().registerReceiver(premiumExchangeReceiver, new IntentFilter("premium_exchange"), Context.RECEIVER_NOT_EXPORTED);
            } else {
                getActivity().registerReceiver(premiumExchangeReceiver, new IntentFilter("premium_exchange"));
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        DebugLog.logInfo(TAG, "onCreateView()");
        return inflater.inflate(R.layout.d2_box_commodity_fragment_share, container, false);
    }

    /**
     * Reverses both registrations made in onCreate before calling super.
     */
    @Override
    public void onDestroy() {
        DebugLog.logDebug(TAG, "onDestroy()");
        SwitchboardManager.getInstance(getActivity()).unregisterOnSwitchboardListener(this);

        // unregister the receiver registered in onCreate()
        if (getActivity() != null) {
            getActivity().unregisterReceiver(premiumExchangeReceiver);
        }

        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        DebugLog.logInfo(TAG, "onViewCreated()");
        super.onDestroyView();
    }

    /**
     * The Next action hides the soft keyboard and returns true to consume the event, so focus does
     * not move to another view.
     */
    @Override
    public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_NEXT) {
            hideKeyboard();
            return true;
        }
        return false;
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
     * The guards and receiver are reset here because onViewCreated runs again whenever the view is
     * recreated.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        DebugLog.logInfo(TAG, "onViewCreated()");
        super.onViewCreated(view, savedInstanceState);
        canClick = true;
        canConfirm = true;
        receiver = null;

        Bundle bundle = getArguments();
        if (bundle != null) {
            String content = bundle.getString("PremiumActivity.R2BoxContent");
            String contactStr = bundle.getString("PremiumShareFragment.R2Box.Receiver");
            // Gson returns null for a null string, so a missing receiver argument leaves receiver
            // null and keeps the contact-picking controls visible.
            receiver = new Gson().fromJson(contactStr, ContactShortcut.class);

            // The content is parsed a second time at the next use so that editing
            // contentList[0].counts never changes the owned count held here.
            r2BoxContent = new Gson().fromJson(content, R2BoxContent.class);
            DebugLog.logDebugIfEnabled(TAG, "r2BoxContent = " + new Gson().toJson(r2BoxContent));
            // Without content the host activity is finished and the rest of the setup is skipped.
            if (r2BoxContent == null) {
                DebugLog.logError(TAG, "r2BoxContent is null");
                finishHostActivity();
                return;
            }
            R2BoxContent object = new Gson().fromJson(content, R2BoxContent.class);
            contentList.add(object);
        }

        amountView = view.findViewById(R.id.redeem_ticket_text);
        amountView.setOnClickListener(this);
        amountView.setText(getString(R.string.label_text_d2_box_commodity_share_amount, r2BoxContent.counts));

        // In fake mode the label shows 0 owned, and both canShare methods return false as well.
        if (SharedPrefManager.getInstance().loadIsFakeMode()) {
            amountView.setText(getString(R.string.label_text_d2_box_commodity_share_amount, 0));
        }

        hintView = view.findViewById(R.id.hint_1);

        {
            // The response list is only tested for being non-empty. The owned count itself is
            // re-read from the commodity set stored in SharedPrefManager and matched by
            // commodity_list_id.
            RubyCloudApi.getInstance().getR2BoxCommodityList("", new Callback.DefaultCallback() {
                public void handleCommodityListResponse(GetR2BoxCommodityResp resp) {
                    DebugLog.logDebug(TAG, "getR2BoxCommodityList: onSucceeded()");
                    DebugLog.logDebugIfEnabled(TAG, "getR2BoxCommodityList: res = " + new Gson().toJson(resp));
                    if ((resp != null) && (resp.list.length > 0)) {


                        Set<String> commodityList = SharedPrefManager.getInstance().loadR2BoxCommodityList();
                        // With nothing stored, the label is refreshed using the count that came
                        // from the arguments.
                        if (commodityList == null || commodityList.isEmpty()) {
                            refreshAmountUi();
                            return;
                        }
                        String[] jsonArray = commodityList.toArray(new String[commodityList.size()]);
                        for (int i = 0; i < jsonArray.length; i++) {
                            R2BoxContent object = new Gson().fromJson(jsonArray[i], R2BoxContent.class);

                            // Stored entries with an empty category are skipped. The first entry
                            // that matches by id replaces r2BoxContent and ends the loop.
                            if (!TextUtils.isEmpty(object.category)) {
                                if (object.commodity_list_id == r2BoxContent.commodity_list_id) {
                                    r2BoxContent = object;
                                    refreshAmountUi();
                                    break;
                                }
                            }
                        }
                    }
                }

                // On failure only a log is written, so the amount parsed from the arguments stays
                // on screen.
                @Override
                public void onFailed(RestfulError res) {
                    DebugLog.logError(TAG, "getR2BoxCommodityList: onFailed()");
                }

                // Casts the untyped result and passes it to the typed handler declared in this
                // anonymous class.
                @Override
                public void onSucceeded(Object resp) {
                    handleCommodityListResponse((GetR2BoxCommodityResp) resp);
                }
            });
        }

        // amountInput
        amountInput = view.findViewById(R.id.exchange_ticket);
        // The field starts disabled. The setMode(modeNone) call at the end of onViewCreated
        // enables it after every listener is attached.
        amountInput.setHint(getString(R.string.label_hint_d2_box_commodity_share_amount));
        amountInput.setEnabled(false);
        amountInput.addTextChangedListener(this);
        amountInput.setOnEditorActionListener(this);
        // Disabling long-click, and returning false from onCreateActionMode, keeps the copy and
        // paste menu from opening on this field.
        amountInput.setLongClickable(false);
        amountInput.setCustomSelectionActionModeCallback(new ActionMode.Callback() {

            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            public void onDestroyActionMode(ActionMode mode) {
            }

            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                return false;
            }

            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                return false;
            }
        });
        // Gaining focus clears the hint and records modeTicket, and losing focus puts the hint
        // back.
        amountInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    amountInput.setHint("");
                    setMode(modeTicket);
                } else {
                    amountInput.setHint(getString(R.string.label_hint_d2_box_commodity_share_amount));
                }
            }
        });

        // This button opens ContactPickerActivity in single-selection premium mode. Request code
        // 1002 is matched in onActivityResult.
        cancelButton = view.findViewById(R.id.picker_cancel_button);
        cancelButton.setEnabled(true);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!WalletUtils.isNetworkAvailable(getContext())) {
                    showToastFromResource(R.string.toast_message_check_network_error);
                    return;
                }
                Intent intent = new Intent(getContext(), ContactPickerActivity.class);
                intent.putExtra("extra_multi_mode", false);
                intent.putExtra("extra_premium_mode", true);
                startActivityForResult(intent, 1002);
            }
        });

        // The network check comes before the canClick guard, so a missing network shows a toast
        // without locking the button.
        selectButton = view.findViewById(R.id.picker_select_button);
        selectButton.setEnabled(false);
        selectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!WalletUtils.isNetworkAvailable(getContext())) {
                    showToastFromResource(R.string.toast_message_check_network_error);
                    return;
                }
                if (canClick == false) {
                    return;
                }
                canClick = false;

                shareToNonR2Contact();
            }
        });

        // With a preset receiver, only the direct exchange path remains visible. The picker,
        // link-share button, hint and spacer are hidden.
        if (receiver != null) {
            cancelButton.setVisibility(View.GONE);
            selectButton.setVisibility(View.GONE);
            hintView.setVisibility(View.GONE);
            LinearLayout layout = view.findViewById(R.id.space2);
            layout.setVisibility(View.GONE);
        }

        // The button starts disabled. It is enabled through canShareWithContact after text
        // changes, list refreshes or a contact pick.
        exchangeButton = view.findViewById(R.id.exchange_button);
        exchangeButton.setBackground(getResources().getDrawable(R.drawable.button_casper_light_blue));
        exchangeButton.setEnabled(false);
        exchangeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!WalletUtils.isNetworkAvailable(getContext())) {
                    showToastFromResource(R.string.toast_message_check_network_error);
                    return;
                }
                if (canClick == false) {
                    return;
                }
                canClick = false;

                // buildConfirmDialog resets canClick itself on the paths where it returns null.
                MessageDialogFragment detailRedeemTicketMessageDialogFragment = buildConfirmDialog(getContext());
                showDialogFragment(detailRedeemTicketMessageDialogFragment);
            }
        });
        // A negated attribute id means "state not set", so the first row matches disabled views
        // and maps them to gray, while enabled views get white.
        ColorStateList colors = new ColorStateList(
                new int[][] {
                        new int[] { -(android.R.attr.state_enabled) },  // disabled
                        new int[] {  (android.R.attr.state_enabled) }
                }, new int[] {
                Color.GRAY,  // disabled
                Color.WHITE
        }
        );

        // Clearing the text here also fires onTextChanged, which zeroes the typed count and
        // re-evaluates both buttons.
        setMode(modeNone);
    }


    /**
     * Both radio-button cases fall through into the case below them, so a radio tap first moves
     * focus and then logs and sets the mode.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back:
                DebugLog.logDebug(TAG, "onClick(): back button");
                finishHostActivity();
                break;
            case R.id.redeem_ticket_radio_button:
                amountInput.requestFocus();
            case R.id.exchange_ticket:
                DebugLog.logDebug(TAG, "onClick(): redeem_ticket");
                setMode(modeTicket);
                break;
            case R.id.redeem_voucher_radio_button:
                amountInput.clearFocus();
            case R.id.exchange_voucher:
                DebugLog.logDebug(TAG, "onClick(): redeem_voucher");
                setMode(modeVoucher);
                break;
            default:
                break;
        }
    }

    @Override
    public void onClickConfirmButton(String dialogTag) {
        onClickConfirmButton(dialogTag, null);
    }

    /**
     * Routes each dialog's OK by its tag. The failure and expiry tags re-arm both guards, back_key
     * and success finish the host, and button_ok starts the transfer.
     */
    @Override
    public void onClickConfirmButton(String dialogTag, String parameters) {
        DebugLog.logDebug(TAG, "onClickConfirmButton()");

        switch (dialogTag) {
            case "confirm_fail_dialog":
            case "TAG_EXPIRED_DIALOG":
                canClick = true;
                canConfirm = true;
                hideDialog();
                break;
            case "back_key_dialog":
                hideDialog();
                finishHostActivity();
                break;
            // canClick stays false while the transfer runs. canConfirm is tested and cleared, so
            // only the first OK tap reaches transferToContact.
            case "button_ok_dialog":
                canClick = false;
                if(canConfirm == false){
                    return ;
                }
                canConfirm = false;

                transferToContact();
                break;
            case "getShareSuccessAndWaitReply":
                canClick = true;
                canConfirm = true;
                hideDialog();
                finishHostActivity();
                break;
            default:
                break;
        }
    }

    /**
     * Cancelling any dialog hides it and re-arms both guards, so the user can start again.
     */
    @Override
    public void onCancelButton(String dialogTag) {
        DebugLog.logDebug(TAG, "onCancelButton()");
        hideDialog();

        canClick = true;
        canConfirm = true;
    }

    /**
     * Dismissing a dialog without using a button only logs here, so the guards keep their current
     * values.
     */
    @Override
    public void onCancelDialog(String dialogTag) {
        DebugLog.logDebug(TAG, "onCancelDialog()");
    }

    /**
     * On "premium_exchange" the list and images are fetched again, and the stored commodity set is
     * then re-read to update the owned count.
     */
    private BroadcastReceiver premiumExchangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (action.equals("premium_exchange")) {

                fetchCommodityList(new D2BoxTicketsActivity.DoneCallback() {
                    @Override
                    public void onDone() {
                        Set<String> commodityList = SharedPrefManager.getInstance().loadR2BoxCommodityList();
                        // Unlike the path in onViewCreated, an empty stored set here drops the
                        // owned count to 0 before refreshing.
                        if (commodityList == null || commodityList.isEmpty()) {
                            r2BoxContent.counts = 0;
                            refreshAmountUi();
                            return;
                        }

                        String[] jsonArray = commodityList.toArray(new String[commodityList.size()]);

                        for (int i = 0; i < jsonArray.length; i++) {
                            R2BoxContent object = new Gson().fromJson(jsonArray[i], R2BoxContent.class);

                            // Null entries are skipped. The category is not checked on this path,
                            // so any entry with a matching id replaces r2BoxContent.
                            if (object == null) {
                                continue;
                            }

                            if (object.commodity_list_id == r2BoxContent.commodity_list_id) {
                                r2BoxContent = object;
                                refreshAmountUi();
                                break;
                            }
                        }
                        // Logs the size of the stored set, not the number of matches.
                        int size = commodityList.size();
                        DebugLog.logDebugFormat(TAG, "broadcastReceiver: count = %d", size);
                    }
                });
            }
        }
    };

    /**
     * Allows link sharing when a positive amount is typed and the owned count covers it. With 5
     * owned, typing 3 returns true, while typing 0 or 7 returns false.
     */
    private boolean canShareWithoutContact() {
        if (amountInput == null) {
            return false;
        }

        if (SharedPrefManager.getInstance().loadIsFakeMode()) {
            return false;
        }

        int tickets = 0;
        String amountString = amountInput.getText().toString().trim();
        if (!TextUtils.isEmpty(amountString)) {
            tickets = Integer.valueOf(amountString);
        }

        if (contentList == null) {
            return false;
        }

        if (contentList.get(0) == null) {
            return false;
        }

        // The typed amount is read from contentList[0].counts, and the owned amount from
        // r2BoxContent.counts.
        if (r2BoxContent != null && ((R2BoxContent) contentList.get(0)).counts > 0) {
            DebugLog.logDebugFormatIfEnabled(TAG, "counts = %d, tickets = %d", r2BoxContent.counts, tickets);
            if (r2BoxContent.counts >= tickets) {
                return true;
            }
        }

        return false;
    }

    /**
     * Applies the same test as canShareWithoutContact and also requires a chosen receiver. With 5
     * owned and 3 typed, the result is still false until receiver is set.
     */
    private boolean canShareWithContact() {
        if (amountInput == null) {
            return false;
        }

        if (SharedPrefManager.getInstance().loadIsFakeMode()) {
            return false;
        }

        int tickets = 0;
        String amountString = amountInput.getText().toString().trim();
        if (!TextUtils.isEmpty(amountString)) {
            tickets = Integer.valueOf(amountString);
        }

        if (contentList == null) {
            return false;
        }

        if (contentList.get(0) == null) {
            return false;
        }

        if (receiver != null && r2BoxContent != null && ((R2BoxContent) contentList.get(0)).counts > 0) {
            DebugLog.logDebugFormatIfEnabled(TAG, "counts = %d, tickets = %d", r2BoxContent.counts, tickets);
            if (r2BoxContent.counts >= tickets) {
                return true;
            }
        }

        return false;
    }

    /**
     * Transfers the typed count for this commodity without naming a contact, then offers the
     * returned link text to other apps through the system chooser.
     */
    private void shareToNonR2Contact() {
        DebugLog.logDebug(TAG, "transferR2CommodityToNonR2Contact()");

        final int tickets = ((R2BoxContent) contentList.get(0)).counts;
        final int commodityId = ((R2BoxContent) contentList.get(0)).commodity_list_id;

        RubyCloudApi.getInstance().transferR2CommodityTicket(commodityId, tickets, "dummy_receiver@mail.example", new Callback.DefaultCallback() {
            public void handleTransferResponse(TransferR2CommodityTicketResp resp) {
                DebugLog.logDebug(TAG, "transferR2CommodityTicket: onSucceeded()");
                DebugLog.logDebugIfEnabled(TAG, "transferR2CommodityTicket = " + new Gson().toJson(resp));

                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            transferDone = true;
                        }
                    });
                }

                // The guards are re-armed on the callback thread, while transferDone is set on the
                // UI thread.
                canClick = true;
                canConfirm = true;

                // html_urls takes priority. Otherwise each shared_urls entry is added on its own
                // line, so ["a","b"] gives the label followed by "\na\nb". If neither field is
                // present, no chooser opens and the host stays open.
                if ((resp != null) && (!TextUtils.isEmpty(resp.html_urls))) {
                    String shareText = "";
                    shareText += "\n";
                    shareText += resp.html_urls;

                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.commodity_share_non_r2_user_url_by_other_app) + shareText);
                    sendIntent.setType("text/plain");
                    sendIntent.putExtra(Intent.EXTRA_TITLE, getString(R.string.commodity_share_non_r2_user_url_by_other_app));
                    startActivity(Intent.createChooser(sendIntent, getString(R.string.commodity_share_non_r2_user_url_by_other_app)));
                    finishHostActivity();
                } else if ((resp != null) && (resp.shared_urls != null)) {
                    String shareText = "";

                    int len = resp.shared_urls.length;
                    for (int i = 0; i < len; i++) {
                        shareText += "\n";
                        shareText += resp.shared_urls[i];
                    }

                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.commodity_share_non_r2_user_url_by_other_app) + shareText);
                    sendIntent.setType("text/plain");
                    sendIntent.putExtra(Intent.EXTRA_TITLE, getString(R.string.commodity_share_non_r2_user_url_by_other_app));
                    startActivity(Intent.createChooser(sendIntent, getString(R.string.commodity_share_non_r2_user_url_by_other_app)));
                    finishHostActivity();
                }
            }

            // The failure dialog carries the confirm_fail_dialog tag, and confirming it re-arms
            // both guards.
            @Override
            public void onFailed(RestfulError res) {
                DebugLog.logError(TAG, "transferR2PremiumTicket: onFailed()");

                MessageDialogFragment dialog = buildFailDialog(res);
                showDialogFragment(dialog);
            }

            @Override
            public void onSucceeded(Object resp) {
                handleTransferResponse((TransferR2CommodityTicketResp) resp);
            }
        });
    }

    /**
     * Sends the typed count to the chosen contact's email. On success it shows a result dialog and
     * starts the encrypted logging chain.
     */
    private void transferToContact() {
        if (receiver == null) {
            return;
        }

        final int tickets = ((R2BoxContent) contentList.get(0)).counts;
        final int commodityId = ((R2BoxContent) contentList.get(0)).commodity_list_id;
        // The small picture URL is used only when pictureUrlBitmapJson is set. Otherwise an empty
        // string is recorded.
        final String picture = (((R2BoxContent) contentList.get(0)).pictureUrlBitmapJson != null) ? ((R2BoxContent) contentList.get(0)).picture_url.small : "";

        RubyCloudApi.getInstance().transferR2CommodityTicket(commodityId, tickets, receiver.getEmail(), new Callback.DefaultCallback(){
            public void handleTransferResponse(TransferR2CommodityTicketResp resp) {
                DebugLog.logDebug(TAG, "transferR2CommodityTicket: onSucceeded()");
                DebugLog.logDebugIfEnabled(TAG, "transferR2CommodityTicket = " + new Gson().toJson(resp));

                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            transferDone = true;
                        }
                    });
                }

                canClick = true;
                canConfirm = true;

                // Success requires a non-empty first transaction id, and only that first id is
                // recorded.
                if (resp != null && (resp.transaction_ids != null) && !TextUtils.isEmpty(resp.transaction_ids[0])){
                    MessageDialogFragment dialog = buildShareSuccessDialog(tickets, receiver.getUsername());
                    showDialogFragment(dialog);

                    // d2 box premium transfer item
                    R2BoxPremiumTransferItem object = new R2BoxPremiumTransferItem();
                    object.r2PremiumTransferTransactionId = resp.transaction_ids[0];
                    object.status = 1;
                    object.r2PremiumCounts = tickets;
                    object.r2PremiumCategory = resp.category;
                    object.commodity_list_id = commodityId;
                    object.picture_url_small = picture;
                    object.r2PremiumType = resp.type;
                    object.r2PremiumSubtype = resp.sub_type;
                    object.r2PremiumTransferTransferExpiry = resp.transfer_expiry;
                    object.receiverEmail = receiver.getEmail();

                    // encrypt and add log for d2 box premium transfer
                    encryptAndLogTransfer(object, receiver.getEmail());
                }
            }

            @Override
            public void onFailed(RestfulError res) {
                DebugLog.logError(TAG, "transferR2PremiumTicket: onFailed()");

                MessageDialogFragment dialog = buildFailDialog(res);
                showDialogFragment(dialog);
            }

            @Override
            public void onSucceeded(Object resp) {
                handleTransferResponse((TransferR2CommodityTicketResp) resp);
            }
        });
    }

    /**
     * Reapplies the owned count to the label, showing 0 in fake mode, and re-evaluates both
     * buttons on the UI thread. The list request in onViewCreated is issued before the buttons are
     * looked up, so both are null-checked.
     */
    private void refreshAmountUi() {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    amountView.setText(getString(R.string.label_text_d2_box_commodity_share_amount, r2BoxContent.counts));
                    if (SharedPrefManager.getInstance().loadIsFakeMode()) {
                        amountView.setText(getString(R.string.label_text_d2_box_commodity_share_amount, 0));
                    }
                    if (exchangeButton != null) {
                        if (canShareWithContact()) {

                            exchangeButton.setEnabled(true);
                        } else {
                            exchangeButton.setEnabled(false);
                        }
                    }
                    if (selectButton != null) {
                        if (canShareWithoutContact()) {

                            selectButton.setEnabled(true);
                        } else {
                            selectButton.setEnabled(false);
                        }
                    }
                }
            });
        }
    }

    /**
     * Every mode is stored. Only modeNone enables the field, clears it, zeroes the typed count and
     * whitens the label, and clearing the text also runs onTextChanged.
     */
    private void setMode(int mode) {
        ticketMode = mode;

        if (ticketMode == modeNone) {
            amountInput.setEnabled(true);
            amountInput.setText("");
            ((R2BoxContent) contentList.get(0)).counts = 0;
            amountView.setTextColor(getResources().getColor(R.color.white));
        }
    }

    /**
     * Adds a send log first, because the push JSON needs the log's messageId. Once the log is
     * posted, it starts VoipService with the payload and then broadcasts "premium_d2box".
     */
    private void sendPremiumTransferLog(final ContactShortcut sender, final ContactShortcut receiver, final String encryptedMessage, final R2BoxPremiumTransferItem object) {

        DebugLog.logDebug(TAG, "addTransferR2BoxPremiumItemLogAndSendPush()");

        RubyLogManager.getInstance().addSendR2BoxPremiumMsgLog(receiver.getAutoDeleteMsgEnable(), sender, receiver, encryptedMessage, object.r2PremiumTransferTransactionId, object.status, new OnRubyLogCallback() {
                @Override
                public void onLogList(List logList) {
                }

                @Override
                public void onPostLog(LogItem logItem) {
                    DebugLog.logDebug(TAG, "send transfer credit: logItem.id = " + logItem.getId());
                    SwitchboardManager.getInstance().setLastLogToContact(logItem);

                    JSONObject json = new JSONObject();
                    JsonHelper.putObject(json, "cmd", "ext_d2_box_r2_premium_transfer");
                    JsonHelper.putObject(json, "text", encryptedMessage);
                    JsonHelper.putObject(json, "from", sender.getSipAccount());
                    JsonHelper.putObject(json, "inputString", new Gson().toJson(object));
                    JsonHelper.putObject(json, "messageId", logItem.getMessageId());
                    JsonHelper.putInt(json, "r2PremiumTransferStatus", object.status);
                    JsonHelper.putObject(json, "r2PremiumTransferTransactionId", object.r2PremiumTransferTransactionId);
                    JsonHelper.putBoolean(json, "bAutoDeleteLogPolicyEnabled", receiver.getAutoDeleteMsgEnable());

                    // The flag is added only for receivers that report R9 support.
                    if (receiver.isTypeR9Support()) {
                        JsonHelper.putBoolean(json, "bSentForSupporter", true);
                    }
                    Intent voipServiceIntent = new Intent("voip_send_r2_box_premium_transfer");
                    voipServiceIntent.putExtra("account", receiver.getSipAccount());
                    voipServiceIntent.putExtra("send_text", json.toString());
                    voipServiceIntent.putExtra("log_item", logItem.LogItemToJsonString());
                    voipServiceIntent.setClass(getActivity(), VoipService.class);
                    getActivity().startService(voipServiceIntent);

                    // refresh d2box
                    Intent intentD2Box = new Intent("premium_d2box");
                    getActivity().sendBroadcast(intentD2Box);
                }

                @Override
                public void onDeleteLog(LogItem logItem) {

                }
            });
    }

    /**
     * Encrypts the JSON transfer record for both the sender and the receiver, then passes the
     * result to sendPremiumTransferLog. Any missing contact or encryption failure ends the chain
     * with a log only.
     */
    private void encryptAndLogTransfer(final R2BoxPremiumTransferItem object, final String receiverMail) {

        DebugLog.logDebug(TAG, "encryptTransferR2BoxPremiumItemAndAddLog()");

        final ContactShortcut receiver = SwitchboardManager.getInstance().getContactByMailFromMap(receiverMail);
        if (receiver == null) {
            DebugLog.logError(TAG, "receive text: senderContact is null");
            return;
        }

        // The uid and key lists are index-aligned, sender first and receiver second. Each public
        // key is decoded from hex before use.
        List<String> uidList = new ArrayList();
        List<byte[]> publicKeyList = new ArrayList();
        String r2PremiumTransferItem = new Gson().toJson(object);

        ContactShortcut sender = SharedPrefManager.getInstance().loadSignUpContact();

        if (sender != null) {
            uidList.add(sender.getUid());
            publicKeyList.add(DataUtil.hexStringToBytes(sender.getPublicKey()));
            uidList.add(receiver.getUid());
            publicKeyList.add(DataUtil.hexStringToBytes(receiver.getPublicKey()));

            FileCryptoManager.getInstance().encryptTextWithKeys(r2PremiumTransferItem, uidList, publicKeyList, new EncryptCallback3() {
                @Override
                public void onTextEncrypted(String encodedEncryptedString, String encodedSignature , String sessionId, String sessionKey) {

                    sendPremiumTransferLog(sender, receiver, encodedEncryptedString, object);
                }

                @Override
                public void onFailed(int error, String errorMsg) {
                    DebugLog.logWarn(TAG, "onFailed: error = " + error + ", reason = " + errorMsg);
                }
            });
        } else {
            DebugLog.logWarn(TAG, "NPE handle");
        }
    }

    /**
     * Returns null when the content or its type is missing, and resets both guards in that case
     * because no dialog will exist to reset them.
     */
    private MessageDialogFragment buildFailDialog(RestfulError err) {
        DebugLog.logDebug(TAG, "getConfirmFailFragment()");
        if (contentList == null) {
            canClick = true;
            canConfirm = true;
            return null;
        }

        if (contentList.get(0) == null) {
            canClick = true;
            canConfirm = true;
            return null;
        }

        String type = ((R2BoxContent) contentList.get(0)).type;
        if (TextUtils.isEmpty(type)) {
            canClick = true;
            canConfirm = true;
            return null;
        }

        Context context = ApplicationContextHelper.getInstance().getContext();

        int errorCode = err.getErrorCode();
        // The type check decides which error texts RestfulError chooses, with premium_ticket
        // compared case-insensitively.
        String errorMessage = RestfulError.getR2PremiumRedeemAndShareErrMsg(context, errorCode, type.equalsIgnoreCase("premium_ticket"));

        // create fragment
        MessageDialogFragment dialogFragment = new MessageDialogFragment();
        dialogFragment.setListener(this);

        // set arguments
        Bundle arguments = new Bundle();
        arguments.putString("dialog_tag", "confirm_fail_dialog");
        arguments.putBoolean("support_description", true);
        arguments.putBoolean("support_cancel_button", false);
        // A non-empty category sets a generic failure text containing the code, and a non-empty
        // mapped message then replaces that description.
        if (!TextUtils.isEmpty(r2BoxContent.category)) {
            arguments.putString("title_text", context.getString(R.string.dialog_title_share_commodity_ticket_to_contact_fail));
            arguments.putString("description_text", context.getString(R.string.dialog_message_share_commodity_ticket_to_contact_fail, errorCode));
        }
        if (!TextUtils.isEmpty(errorMessage)) {
            arguments.putString("description_text", errorMessage);
        }
        arguments.putString("confirm_button_text", context.getString(R.string.ok));
        arguments.putString("cancel_button_text", context.getString(R.string.cancel));
        dialogFragment.setArguments(arguments);

        return dialogFragment;
    }

    /**
     * The null paths reset only canClick, because canConfirm is cleared later, in
     * onClickConfirmButton. The button_ok_dialog tag sends OK to transferToContact.
     */
    private MessageDialogFragment buildConfirmDialog(Context context) {
        DebugLog.logDebug(TAG, "getConfirmFragment()");
        if (contentList == null) {
            canClick = true;
            return null;
        }

        if (contentList.get(0) == null) {
            canClick = true;
            return null;
        }

        if (TextUtils.isEmpty(((R2BoxContent) contentList.get(0)).type)) {
            canClick = true;
            return null;
        }

        final int tickets = ((R2BoxContent) contentList.get(0)).counts;

        // create fragment
        MessageDialogFragment dialogFragment = new MessageDialogFragment();
        dialogFragment.setListener(this);

        // set arguments
        Bundle arguments = new Bundle();
        arguments.putString("dialog_tag", "button_ok_dialog");
        arguments.putBoolean("support_description", true);
        arguments.putBoolean("support_cancel_button", true);
        // Title and description are set only when r2BoxContent has a category, and the description
        // is formatted with the typed ticket count.
        if (!TextUtils.isEmpty(r2BoxContent.category)) {
            arguments.putString("title_text", context.getString(R.string.dialog_title_share_commodity_ticket_confirm));
            arguments.putString("description_text", context.getString(R.string.dialog_message_share_commodity_ticket_confirm, tickets));
        }
        arguments.putString("confirm_button_text", context.getString(R.string.ok));
        arguments.putString("cancel_button_text", context.getString(R.string.cancel));
        dialogFragment.setArguments(arguments);

        return dialogFragment;
    }

    /**
     * For a non-empty list, starts two image downloads. Only the second one receives the callback,
     * so onDone follows the small-image download. A null response or empty list never calls the
     * callback.
     */
    private void fetchCommodityList(D2BoxTicketsActivity.DoneCallback callback) {
        RubyCloudApi.getInstance().getR2BoxCommodityList("", new Callback.DefaultCallback() {
            public void handleCommodityListResponse(GetR2BoxCommodityResp resp) {
                DebugLog.logDebug(TAG, "getR2BoxCommodityList: onSucceeded()");
                DebugLog.logDebugIfEnabled(TAG, "getR2BoxCommodityList: res = " + new Gson().toJson(resp));
                if (resp != null) {
                    R2BoxContent[] list = resp.list;
                    if (list.length > 0) {
                        // smallImageUrls and imageUrls2fa are indexed like list. An entry without
                        // picture_url leaves null at its index.
                        String[] smallImageUrls = new String[list.length];
                        // Each index is filled on its own, so the backward loop order does not
                        // affect the result.
                        for (int ix = list.length - 1; ix > -1; --ix) {
                            if (list[ix].picture_url != null) {
                                smallImageUrls[ix] = list[ix].picture_url.small;
                            }
                        }

                        String[] imageUrls2fa = new String[list.length];
                        for (int ix = list.length - 1; ix > -1; --ix) {
                            if (list[ix].picture_url != null) {
                                imageUrls2fa[ix] = list[ix].picture_url.small_2fa;
                            }
                        }

                        new CommodityImageDownloader(true, list, null).execute(imageUrls2fa);
                        new CommodityImageDownloader(false, list, callback).execute(smallImageUrls);
                    }
                }
            }

            @Override
            public void onFailed(RestfulError res) {
                DebugLog.logError(TAG, "getR2BoxCommodityList: onFailed()");

                // On failure the callback runs at once, so the broadcast receiver still re-reads
                // whatever is stored.
                if (callback != null) {
                    callback.onDone();
                }
            }

            @Override
            public void onSucceeded(Object resp) {
                handleCommodityListResponse((GetR2BoxCommodityResp) resp);
            }
        });
    }

    /**
     * Returns null when the content or its type is missing. Otherwise it builds a dialog without a
     * cancel button whose OK finishes the host through the getShareSuccessAndWaitReply tag.
     */
    private MessageDialogFragment buildShareSuccessDialog(int tickets, String username) {

        DebugLog.logDebug(TAG, "getShareSuccessAndWaitReply()");

        if (contentList == null) {
            return null;
        }

        if (contentList.get(0) == null) {
            return null;
        }

        if (TextUtils.isEmpty(((R2BoxContent) contentList.get(0)).type)) {
            return null;
        }

        Context context = ApplicationContextHelper.getInstance().getContext();

        // create fragment
        MessageDialogFragment dialogFragment = new MessageDialogFragment();
        dialogFragment.setListener(this);

        // set arguments
        Bundle arguments = new Bundle();
        arguments.putString("dialog_tag", "getShareSuccessAndWaitReply");
        arguments.putBoolean("support_description", true);
        arguments.putBoolean("support_cancel_button", false);
        if (!TextUtils.isEmpty(r2BoxContent.category)) {
            arguments.putString("title_text", context.getString(R.string.dialog_title_share_commodity_ticket_to_contact_success));
            arguments.putString("description_text", context.getString(R.string.dialog_message_share_commodity_ticket_to_contact_success, tickets, username));
        }
        arguments.putString("confirm_button_text", context.getString(R.string.ok));
        arguments.putString("cancel_button_text", context.getString(R.string.cancel));
        dialogFragment.setArguments(arguments);

        return dialogFragment;
    }

    /**
     * Uses the application context's input method service together with the amount field's window
     * token to hide the keyboard.
     */
    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) ApplicationContextHelper.getInstance().getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (amountInput != null) {
            imm.hideSoftInputFromWindow(amountInput.getWindowToken(), 0);
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        DebugLog.logDebugFormat(TAG, "onActivityResult(): requestCode = %d, resultCode = %d", requestCode, resultCode);

        // Only results for request 1002 that return RESULT_OK with data are handled, and the
        // picked account is resolved through the switchboard contact map.
        if (requestCode == 1002 && resultCode == Activity.RESULT_OK && data != null) {
            DebugLog.logInfo(TAG, "onActivityResult: contact picked");

            final String account = data.getStringExtra("selected_sip_account");
            final ContactShortcut contact = SwitchboardManager.getInstance().getContactByMailFromMap(account);
            if (contact == null) {
                DebugLog.logInfo(TAG, "onActivityResult: contact is null");
                return;
            }

            if (getActivity() != null) {
                // Shows the picked username in the hint and stores the contact as receiver. Only
                // the exchange button is re-evaluated here, and the select button keeps its state.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hintView.setText(contact.getUsername());
                        receiver = contact;
                        if (canShareWithContact()) {
                            exchangeButton.setEnabled(true);
                        } else {
                            exchangeButton.setEnabled(false);
                        }
                    }
                });
            }
        }
    }
}
