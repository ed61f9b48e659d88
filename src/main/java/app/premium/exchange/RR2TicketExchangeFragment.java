/*
 * Lets the user redeem, share as a QR code, or trade for vouchers a count of tickets from one R2
 * box entry, which arrives as JSON in the fragment arguments. onViewCreated parses that entry and
 * builds a single RedeemR2PremiumTicketPayload, held at index 0 of redeemPayloadList. The text
 * watcher writes the typed count into that payload, and the two validation methods then enable the
 * share and exchange buttons. The exchangeEnabled and confirmEnabled flags make a repeated tap
 * return early while a dialog or request is pending; callbacks, the cancel button and the failure
 * dialog's confirm set them back to true. A "premium_exchange" broadcast and the voucher exchange
 * flow both reload box entries from shared preferences and redraw the ticket and voucher counts.
 */
package app.premium.exchange;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import bramevio.trueme.cloud.ruby.Callback;
import bramevio.trueme.cloud.ruby.RubyCloudApi;
import bramevio.trueme.cloud.ruby.model.ExchangePremiumTicketToVoucherResp;
import bramevio.trueme.cloud.ruby.model.R2BoxContent;
import bramevio.trueme.cloud.ruby.model.RestfulError;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.CreateRedeemQRCodeResp;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.RedeemR2PremiumTicketPayload;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.RedeemR2PremiumTicketResp;
import bramevio.trueme.cloud.ruby.model.rr2.ScanQRCodeToRedeemTicketPayload;
import bramevio.trueme.model.ApplicationContextHelper;
import bramevio.trueme.model.RR2Manager;
import bramevio.trueme.model.RubyCloudManager;
import bramevio.trueme.model.SharedPrefManager;
import bramevio.trueme.model.SwitchboardManager;
import bramevio.trueme.model.listeners.OnSwitchboardListener;
import bramevio.trueme.model.models.ContactShortcut;
import bramevio.trueme.model.models.ExpiredTimeInfo;
import bramevio.trueme.ui.contact.HistoryActivity;
import bramevio.trueme.ui.toolbox.d2box.PremiumExchangeFinishActivity;
import bramevio.trueme.ui.toolbox.d2box.RR2Type2TicketRedeemQRCodeActivity;
import bramevio.trueme.ui.widget.BaseFragment;
import bramevio.trueme.ui.widget.MessageDialogFragment;

import com.fiziico.r2.R;
import com.google.android.material.imageview.ShapeableImageView;
import com.google.gson.Gson;

import app.util.DebugLog;
import app.util.WalletUtils;

import broadcast.LocalBroadcastHelper;

import java.util.ArrayList;
import java.util.Set;

/**
 * Serves as its own listener for switchboard events, for text changes in both count fields, for
 * clicks on the radios and their labels, for confirmation dialog buttons, and for keyboard editor
 * actions.
 */
public class RR2TicketExchangeFragment extends BaseFragment implements OnSwitchboardListener, TextWatcher, View.OnClickListener, MessageDialogFragment.DialogListener, TextView.OnEditorActionListener {

    private static final String TAG = DebugLog.getTagPrefix() + "RR2TicketExchangeFragment";
    /**
     * Cleared when the exchange or share-QR button starts work, so a second tap returns early. Set
     * back to true by request callbacks, by the cancel button, and by confirming a failure dialog.
     */
    private boolean exchangeEnabled = true;
    /**
     * A second gate, used by dialog confirmations and by the contact picker button. It is cleared
     * before a request starts and restored on success, on failure-dialog confirm, or on cancel.
     */
    private boolean confirmEnabled = true;
    /**
     * Holds one payload once onViewCreated has run, and every reader uses index 0. onTextChanged
     * rewrites that element's counts, and MODE_NONE resets it to 0.
     */
    private ArrayList<RedeemR2PremiumTicketPayload> redeemPayloadList = new ArrayList<>();
    /**
     * The box entry parsed from the arguments. It is replaced by a matching entry from shared
     * preferences whenever counts are reloaded, so fields read from it can change after setup.
     */
    private R2BoxContent r2BoxContent;
    /**
     * Set to true on the UI thread after a successful redeem; it is public so code holding the
     * fragment can read it.
     */
    public boolean redeemed = false;

    private RadioButton redeemTicketRadio;
    private TextView redeemTicketText;
    private RadioButton redeemVoucherRadio;
    private TextView redeemVoucherText;

    private ShapeableImageView rr2Image;
    private ImageView exchangeArrow;
    private TextView nextDueDateText;

    public EditText ticketEditText;
    public EditText voucherEditText;
    private Button exchangeButton;
    private Button shareQrcodeButton;

    private LinearLayout qrcodeButtonPanel;

    private TextView hint3Text;
    private LinearLayout pickerButtonPanel;
    private Button pickerSelectButton;

    /**
     * Stays empty unless the box content has a non-empty store name. It is sent as the uid to the
     * QR, exchange and reload requests.
     */
    private String rr2Uid = "";
    /**
     * Holds the mode most recently applied by setRedeemMode.
     */
    private int redeemMode = 0;

    /**
     * Mode values passed to setRedeemMode. MODE_AUTO_REDEEM matches a case that changes no view
     * state.
     */
    private final int MODE_NONE = 0;
    private final int MODE_AUTO_REDEEM = 1;
    private final int MODE_TICKET = 2;
    private final int MODE_VOUCHER = 3;

    /**
     * A default instance until onViewCreated finds a store name and replaces it with one built
     * from the box content. Both the image click listeners and refreshNextDueDate read it.
     */
    private ContactShortcut contactShortcut = new ContactShortcut();

    /**
     * Undoes the listener registrations made in onCreate before the superclass teardown runs. The
     * receiver removal is skipped when the fragment is no longer attached to an activity.
     */
    @Override
    public void onDestroy() {
        DebugLog.logDebug(TAG, "onDestroy()");
        SwitchboardManager.getInstance(getActivity()).unregisterOnSwitchboardListener(this);
        if (getActivity() != null) {
            LocalBroadcastHelper broadcastHelper = LocalBroadcastHelper.getInstance(getActivity());
            broadcastHelper.unregisterReceiver(premiumExchangeReceiver);
        }
        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Shows the stored due date at once, then asks the server for the latest expire time and
     * redraws on success. On failure the first rendering is left as it is.
     */
    @Override
    public void onResume() {
        DebugLog.logInfo(TAG, "onResume()");
        super.onResume();
        refreshNextDueDate();
        // The callback may run off the main thread; that is fine because refreshNextDueDate posts
        // its view work to the UI thread itself.
        RubyCloudManager.getInstance().updateLatestExpireTimeFromServer(new Callback.DefaultCallback() {
            @Override
            public void onSucceeded(Object o1) {
                refreshNextDueDate();
            }

            @Override
            public void onFailed(RestfulError e1) {

            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Registers for switchboard events and for the "premium_exchange" action, so box counts can be
     * reloaded while the fragment exists.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        DebugLog.logDebug(TAG, "onCreate()");

        super.onCreate(savedInstanceState);

        SwitchboardManager.getInstance(getActivity()).registerOnSwitchboardListener(this);

        if (getActivity() != null) {
            // RECEIVER_NOT_EXPORTED exists only from API 33, so older releases use the
            // two-argument overload. The flag stops other apps from delivering this action to the
            // receiver.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                getActivity().registerReceiver(premiumExchangeReceiver, new IntentFilter("premium_exchange"), Activity.RECEIVER_NOT_EXPORTED);
            } else {
                getActivity().registerReceiver(premiumExchangeReceiver, new IntentFilter("premium_exchange"));
            }
        }
    }

    /**
     * Only inflates the layout; all view lookups and listeners are set up in onViewCreated.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        DebugLog.logInfo(TAG, "onCreateView()");
        View view = inflater.inflate(R.layout.rr2_ticket_fragment_redeem, container, false);

        return view;
    }

    @Override
    public void onDestroyView() {
        DebugLog.logInfo(TAG, "onViewCreated()");
        super.onDestroyView();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        DebugLog.logInfo(TAG, "onViewCreated()");
        super.onViewCreated(view, savedInstanceState);

        // Both gates are reset, so a recreated view starts with working buttons even if an earlier
        // run left them false.
        exchangeEnabled = true;
        confirmEnabled = true;

        // The box content arrives as Gson JSON under this key, and every view setup below reads
        // from r2BoxContent.
        Bundle extraData = getArguments();
        if (null != extraData) {
            String r2JSON = extraData.getString("PremiumActivity.R2BoxContent");
            r2BoxContent = new Gson().fromJson(r2JSON, R2BoxContent.class);

            DebugLog.logDebugIfEnabled(TAG, "mR2BoxContent = " + new Gson().toJson(r2BoxContent));

            // Gson returns null for a null or empty JSON string, so a missing argument closes the
            // host activity instead of going on.
            if (null == r2BoxContent) {
                DebugLog.logError(TAG, "r2BoxContent is null");
                finishHostActivity();
                return;
            }

            // Add redeem payload
            RedeemR2PremiumTicketPayload info = new RedeemR2PremiumTicketPayload();
            info.type = r2BoxContent.type;
            info.sub_type = r2BoxContent.sub_type;

            redeemPayloadList.add(info);

            if (redeemPayloadList.size() == 0) {
                DebugLog.logError(TAG, "mR2BoxRedeemList is empty");
                finishHostActivity();
                return;
            }

            DebugLog.logDebugIfEnabled(TAG, "mR2BoxRedeemList = " + new Gson().toJson(redeemPayloadList.get(0)));
        }

        // The labels get the same click handler as their radios, so tapping the text selects that
        // option too.
        redeemTicketRadio = (RadioButton) view.findViewById(R.id.redeem_ticket_radio_button);
        redeemTicketText = (TextView) view.findViewById(R.id.redeem_ticket_text);
        redeemVoucherRadio = (RadioButton) view.findViewById(R.id.redeem_voucher_radio_button);
        redeemVoucherText = (TextView) view.findViewById(R.id.redeem_voucher_text);

        redeemTicketRadio.setOnClickListener(this);
        redeemTicketText.setOnClickListener(this);
        redeemVoucherRadio.setOnClickListener(this);
        redeemVoucherText.setOnClickListener(this);

        // The ticket label is formatted with the box type and ticket count; the voucher label uses
        // sub_counts.
        redeemTicketText.setText(getString(R.string.label_text_rr2_ticket_input, r2BoxContent.type, r2BoxContent.counts));
        redeemVoucherText.setText(getString(R.string.label_text_r2_premium_exchange_input_redeem_voucher, r2BoxContent.sub_counts));

        // Fake mode overwrites both labels with zero counts. refreshTicketCounts repeats the same
        // override whenever counts are redrawn.
        if (SharedPrefManager.getInstance().loadIsFakeMode()) {
            redeemTicketText.setText(getString(R.string.label_text_r2_premium_exchange_input_redeem_ticket, 0));
            redeemVoucherText.setText(getString(R.string.label_text_r2_premium_exchange_input_redeem_voucher, 0));
        }

        exchangeArrow = (ImageView) view.findViewById(R.id.exchange_arrow);
        exchangeArrow.setVisibility(View.GONE);
        exchangeArrow.setColorFilter(R.color.white_50);

        nextDueDateText = (TextView) view.findViewById(R.id.hint_2);
        nextDueDateText.setVisibility(View.GONE);
        SharedPrefManager.getInstance().isRR2Role();

        hint3Text = (TextView) view.findViewById(R.id.hint_3);
        hint3Text.setVisibility(View.GONE);

        pickerButtonPanel = (LinearLayout) view.findViewById(R.id.picker_button_panel_3);
        pickerButtonPanel.setVisibility(View.GONE);
        // A non-empty store name switches to contact mode. A shortcut is built from the box
        // content, its uid is kept in rr2Uid, and the head image is hidden with a click handler
        // attached.
        if (!TextUtils.isEmpty(r2BoxContent.rr2_store_name)) {
            nextDueDateText.setVisibility(View.GONE);
            rr2Image = (ShapeableImageView) view.findViewById(R.id.rr2_img);
            rr2Image.setVisibility(View.GONE);
            // The box email fills three of the shortcut's string fields. rr2_uid becomes the uid
            // that is later used for map lookups and copied into rr2Uid.
            contactShortcut = new ContactShortcut(11, r2BoxContent.rr2_uid, "0", r2BoxContent.email, r2BoxContent.email, r2BoxContent.email, "", "", false, "android", WalletUtils.getAppVersionName());
            rr2Uid = r2BoxContent.rr2_uid;
            // For someone else's contact, a missing map entry triggers a request that adds the
            // contact, and the contact it returns is opened. In the self case the local shortcut
            // is opened directly as a fallback.
            if (!contactShortcut.isSelfContact()) {
                rr2Image.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ContactShortcut rr2Contact = SwitchboardManager.getInstance().getRR2ContactFromMap(contactShortcut.getUid());
                        if (rr2Contact == null) {
                            // The contact is fetched asynchronously and opened from the callback.
                            // onFail does nothing, so that tap has no visible effect.
                            RR2Manager.getInstance().updateRR2SubscribedAutoAddContactByFan(contactShortcut.getUid(), new Callback.ContactShortcutCallback() {
                                @Override
                                public void onSucceeded(ContactShortcut contactShortcut) {
                                    RR2Manager.getInstance().gotoRR2ContactActivity(contactShortcut, getActivity());
                                }

                                @Override
                                public void onFail() {

                                }
                            });
                            return;
                        }
                        RR2Manager.getInstance().gotoRR2ContactActivity(rr2Contact, getActivity());
                    }
                });

                // The cached head image is applied only when the map has one; otherwise the
                // layout's default image stays.
                Bitmap bitmap3 = SwitchboardManager.getInstance().getContactRR2HeadImageFromUidMap(contactShortcut.getUid());
                if (bitmap3 != null) {
                    DebugLog.logDebugIfEnabled(TAG, "getContactRR2HeadImageFromUidMap: bitmap3");
                    rr2Image.setImageBitmap(bitmap3);
                }
            } else {
                rr2Image.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ContactShortcut rr2Contact = SwitchboardManager.getInstance().getRR2ContactFromMap(contactShortcut.getUid());
                        if (rr2Contact != null) {
                            RR2Manager.getInstance().gotoRR2ContactActivity(rr2Contact, getActivity());
                        } else {
                            RR2Manager.getInstance().gotoRR2ContactActivity(contactShortcut, getActivity());
                        }
                    }
                });

                // The self branch checks the uid map first and then shared preferences. A bitmap
                // from preferences wins because it is applied last.
                Bitmap bitmap3 = SwitchboardManager.getInstance().getRR2HeadImageFromUidMap(contactShortcut.getUid());
                if (bitmap3 != null) {
                    DebugLog.logDebugIfEnabled(TAG, "getRR2HeadImageFromUidMap: bitmap3");
                    rr2Image.setImageBitmap(bitmap3);
                }
                Bitmap bitmap4 = SwitchboardManager.getInstance().getRR2HeadImageFromSharePref(contactShortcut.getUid());
                if (bitmap4 != null) {
                    rr2Image.setImageBitmap(bitmap4);
                }
            }
        }

        // The QR button panel is shown unconditionally; whether sharing works depends on
        // shareQrcodeButton being enabled.
        qrcodeButtonPanel = (LinearLayout) view.findViewById(R.id.button_panel_qrcode);
        qrcodeButtonPanel.setVisibility(View.VISIBLE);

        ticketEditText = (EditText) view.findViewById(R.id.exchange_ticket);

        // The hint includes the box type. On focus it is cleared, and on blur it is replaced by
        // the generic placeholder string.
        ticketEditText.setHint(getString(R.string.label_text_rr2_type_2_exchange_input_redeem_ticket_placeholder, r2BoxContent.type));
        // The fields start disabled and are enabled by the setRedeemMode(MODE_NONE) call at the
        // end of this method.
        ticketEditText.setEnabled(false);
        ticketEditText.addTextChangedListener(this);
        ticketEditText.setOnEditorActionListener(this);
        // Turning off long click, and returning false from onCreateActionMode, stops the selection
        // toolbar from appearing, so text can only be typed and not pasted.
        ticketEditText.setLongClickable(false);
        ticketEditText.setCustomSelectionActionModeCallback(new ActionMode.Callback() {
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
        ticketEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Focus selects MODE_TICKET, which empties the voucher field, so only one field
                // contributes to the payload count.
                if (hasFocus) {
                    ticketEditText.setHint("");
                    // set radio button state
                    setRedeemMode(MODE_TICKET);
                } else {
                    ticketEditText.setHint(getString(R.string.label_text_r2_premium_exchange_input_redeem_ticket_placeholder));
                }
            }
        });

        // Set up the same way as the ticket field, except that its hint does not include the box
        // type.
        voucherEditText = (EditText) view.findViewById(R.id.exchange_voucher);
        voucherEditText.setHint(getString(R.string.label_text_r2_premium_exchange_input_redeem_voucher_placeholder));
        voucherEditText.setEnabled(false);
        voucherEditText.addTextChangedListener(this);
        voucherEditText.setOnEditorActionListener(this);
        voucherEditText.setLongClickable(false);
        voucherEditText.setCustomSelectionActionModeCallback(new ActionMode.Callback() {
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
        voucherEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Focus selects MODE_VOUCHER, which empties the ticket field, before the hint is
                // cleared.
                if (hasFocus) {
                    // set radio button state
                    setRedeemMode(MODE_VOUCHER);
                    voucherEditText.setHint("");
                } else {
                    voucherEditText.setHint(getString(R.string.label_text_r2_premium_exchange_input_redeem_voucher_placeholder));
                }
            }
        });

        // The picker button adds the box's email contact and then opens its history screen with
        // the call extra set. It is shown only when the email is a direct contact.
        pickerSelectButton = (Button) view.findViewById(R.id.picker_select_button_3);
        pickerSelectButton.setEnabled(true);
        pickerSelectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!WalletUtils.isNetworkAvailable(getContext())) {
                    showToastFromResource(R.string.toast_message_check_network_error);
                    return;
                }

                // Repeated taps return here until the add-contact callback sets confirmEnabled
                // back to true.
                if (!confirmEnabled)
                    return;
                confirmEnabled = false;

                // The contact name is taken from the direct-contact lookup for the same email that
                // the panel label shows.
                SwitchboardManager.getInstance().autoAddR9Contact(r2BoxContent.email, SwitchboardManager.getInstance().getRR2DirectContact(r2BoxContent.email), new Callback.NormalCallback() {
                    @Override
                    public void onSucceeded() {
                        DebugLog.logDebug(TAG, "autoAddContact: onSucceeded()");
                        confirmEnabled = true;

                        // open message box
                        ContactShortcut existedContactFromMap = SwitchboardManager.getInstance().getContactByMailFromMap(r2BoxContent.email);
                        if (existedContactFromMap != null) {

                            // Starting an activity from the application context needs
                            // FLAG_ACTIVITY_NEW_TASK, because that context has no task of its own.
                            Context context = ApplicationContextHelper.getInstance().getContext();
                            Intent intent = new Intent(context, HistoryActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.putExtra("HistoryActivity.TargetID", existedContactFromMap.getUid());
                            intent.putExtra("HistoryActivity.R9Support.Type", existedContactFromMap.getR9SupportType());
                            intent.putExtra("HistoryActivity.R9Support.Make.Call", true);
                            context.startActivity(intent);
                        }
                    }

                    @Override
                    public void onFail() {
                        DebugLog.logError(TAG, "autoAddContact: onFail()");
                        confirmEnabled = true;
                    }
                });
            }
        });

        // This button starts disabled and hidden. onTextChanged may enable it, but nothing in this
        // class makes it visible.
        exchangeButton = (Button) view.findViewById(R.id.exchange_button);
        exchangeButton.setBackground(getResources().getDrawable(R.drawable.button_casper_light_blue));
        exchangeButton.setEnabled(false);
        exchangeButton.setVisibility(View.GONE);
        exchangeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (!WalletUtils.isNetworkAvailable(getContext())) {
                    showToastFromResource(R.string.toast_message_check_network_error);
                    return;
                }

                // The gate is cleared before the confirm dialog opens. Confirming that dialog,
                // tagged button_ok_dialog, leads to redeemR2PremiumTicket2, and cancelling reopens
                // the gate.
                if (!exchangeEnabled)
                    return;
                exchangeEnabled = false;

                // createConfirmFragment may return null for missing payload data; in that case it
                // has already reset exchangeEnabled.
                MessageDialogFragment fragment = createConfirmFragment(getContext());
                showDialogFragment(fragment);
            }
        });

        // Enabled only through isExchangeInputValid in onTextChanged; it creates a redeem QR code
        // for the typed count.
        shareQrcodeButton = (Button) view.findViewById(R.id.share_button_qrcode);
        shareQrcodeButton.setBackground(getResources().getDrawable(R.drawable.button_casper_light_blue));
        shareQrcodeButton.setEnabled(false);
        shareQrcodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!WalletUtils.isNetworkAvailable(getContext())) {
                    showToastFromResource(R.string.toast_message_check_network_error);
                    return;
                }

                if (!exchangeEnabled)
                    return;
                exchangeEnabled = false;

                // These values come from the payload that onTextChanged keeps current. For
                // example, typing 3 in the ticket field sends counts 3 with the box type and
                // sub_type.
                int counts = redeemPayloadList.get(0).counts;
                String type = redeemPayloadList.get(0).type;
                String subType = redeemPayloadList.get(0).sub_type;

                RubyCloudApi.getInstance().redeemType2TicketQrcode(rr2Uid, counts, type, subType, new Callback.DefaultCallback<CreateRedeemQRCodeResp>() {
                    @Override
                    public void onSucceeded(CreateRedeemQRCodeResp resp) {
                        DebugLog.logDebug(TAG, "redeemType2TicketQrcode: onSucceeded()");
                        DebugLog.logDebugIfEnabled(TAG, "redeemType2TicketQrcode = " + new Gson().toJson(resp));

                        exchangeEnabled = true;

                        // A null response or an empty qrcode leaves the screen open, with
                        // exchangeEnabled already reset.
                        if (resp != null && !TextUtils.isEmpty(resp.qrcode)) {
                            Intent intent = new Intent(getContext(), RR2Type2TicketRedeemQRCodeActivity.class);
                            intent.putExtra("RR2Type2TicketQRCodeActivity.R2BoxContent", new Gson().toJson(redeemPayloadList.get(0)));
                            // The self-redeem extra is added only when the box reports self redeem
                            // for its email; otherwise the extra is absent.
                            if (r2BoxContent.isPpgSelfRedeem(r2BoxContent.email)) {
                                intent.putExtra("RR2Type2TicketQRCodeActivity.R2BoxSelfRedeem", true);
                            }

                            // The QR string is wrapped in a payload object and passed as JSON, so
                            // the next screen can decode it with Gson.
                            ScanQRCodeToRedeemTicketPayload signature = new ScanQRCodeToRedeemTicketPayload();
                            signature.qrcode = resp.qrcode;
                            intent.putExtra("RR2Type2TicketQRCodeActivity.QRcode.Signature.Transfer", new Gson().toJson(signature));
                            startActivity(intent);
                            finishHostActivity();
                        }

                    }

                    @Override
                    public void onFailed(RestfulError error) {
                        DebugLog.logError(TAG, "redeemType2TicketQrcode: onFailed()");

                        MessageDialogFragment fragment = createShareQrcodeFailFragment(error);
                        showDialogFragment(fragment);
                    }
                });
            }
        });

        // For a direct contact, the picker panel is shown and labelled with the contact name. A
        // non-empty edited import name replaces that label.
        if (r2BoxContent.isRR2DirectContact(r2BoxContent.email)) {
            hint3Text.setVisibility(View.VISIBLE);
            pickerButtonPanel.setVisibility(View.VISIBLE);
            pickerSelectButton.setVisibility(View.VISIBLE);
            hint3Text.setText(SwitchboardManager.getInstance().getRR2DirectContact(r2BoxContent.email));

            String importName = SwitchboardManager.getInstance().getImportListEdited(r2BoxContent.email);
            if (!TextUtils.isEmpty(importName)) {
                hint3Text.setText(importName);
            }
        }


        // The first state set matches views that are not enabled. Radios are tinted gray when
        // disabled and white when enabled.
        ColorStateList colorStateList = new ColorStateList(
                new int[][]{
                        new int[]{-android.R.attr.state_enabled},
                        new int[]{android.R.attr.state_enabled}
                },
                new int[]{
                        Color.GRAY,
                        Color.WHITE}
        );

        redeemTicketRadio.setButtonTintList(colorStateList);
        redeemVoucherRadio.setButtonTintList(colorStateList);

        // This must run after every view is bound, because setRedeemMode touches the radios,
        // fields, labels and exchange button.
        setRedeemMode(MODE_NONE);
    }

    /**
     * Builds the redeem confirmation dialog tagged button_ok_dialog, with OK and Cancel buttons.
     * If payload data is missing, or type is empty while counts is not -1, it reopens
     * exchangeEnabled and returns null. With counts 3 and type X, the title uses X and the
     * description uses 3 and X. When counts is -1, no title or description is set.
     */
    private MessageDialogFragment createConfirmFragment(Context context) {

        DebugLog.logDebug(TAG, "getConfirmFragment()");

        if (redeemPayloadList == null) {
            exchangeEnabled = true;
            return null;
        }

        if (redeemPayloadList.get(0) == null) {
            exchangeEnabled = true;
            return null;
        }

        String type = redeemPayloadList.get(0).type;
        String subType = redeemPayloadList.get(0).sub_type;
        int counts = redeemPayloadList.get(0).counts;

        MessageDialogFragment dialog = new MessageDialogFragment();
        dialog.setListener(this);

        Bundle args = new Bundle();
        args.putString("dialog_tag", "button_ok_dialog");
        args.putBoolean("support_description", true);
        args.putBoolean("support_cancel_button", true);

        // A count of -1 skips the type check and the title and description text; any other count
        // requires a non-empty type.
        if (counts != -1) {
            if (TextUtils.isEmpty(type)) {
                exchangeEnabled = true;
                return null;
            }
            args.putString("title_text", context.getString(R.string.dialog_title_redeem_type_2_confirm, type));
            args.putString("description_text", context.getString(R.string.dialog_message_redeem_type_2_confirm, counts, type));
        }
        args.putString("confirm_button_text", context.getString(R.string.ok));
        args.putString("cancel_button_text", context.getString(R.string.cancel));
        dialog.setArguments(args);
        return dialog;
    }

    /**
     * Shows the box end date, but only when an account expiry is stored; without one it returns
     * before touching the view. The date itself comes from r2BoxContent.endAt, not from the stored
     * expiry.
     */
    private void refreshNextDueDate() {
        ExpiredTimeInfo expiredTimeInfo = SharedPrefManager.getInstance().loadAccountExpiredDate();
        if (expiredTimeInfo == null) {
            return;
        }

        Activity activity = getActivity();
        if (activity != null) {
            // Posted to the UI thread because this method is also called from network and
            // broadcast callbacks.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The text view is null before onViewCreated has run, so an early call does
                    // nothing.
                    if (nextDueDateText == null)
                        return;

                    // endAt is in seconds, and multiplying by 1000L gives milliseconds in long
                    // arithmetic. For example, 3,000,000 × 1000 is 3,000,000,000, which would
                    // overflow an int.
                    nextDueDateText.setText(getString(R.string.label_text_type_2_next_due_date, WalletUtils.formatDateYearMonthDay(r2BoxContent.endAt * 1000L)));
                    if (SharedPrefManager.getInstance().loadIsFakeMode()) {
                        nextDueDateText.setVisibility(View.GONE);
                    } else {
                        nextDueDateText.setVisibility(View.GONE);
                    }

                    if (!TextUtils.isEmpty(r2BoxContent.rr2_store_name)) {
                        if (contactShortcut.isSelfContact()) {
                            nextDueDateText.setVisibility(View.GONE);
                        }
                    }

                    SharedPrefManager.getInstance().isRR2Role();
                }
            });
        }
    }

    /**
     * Handles taps on the radios and their labels. A radio tap moves focus to its field and then
     * falls through to the mode case; the focus listener also sets the same mode.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                DebugLog.logDebug(TAG, "onClick(): back button");
                finishHostActivity();
                break;
            case R.id.auto_redeem_check_box: {
                DebugLog.logDebug(TAG, "onClick(): auto_redeem");
                setRedeemMode(MODE_AUTO_REDEEM);
                break;
            }
            // There is no break here, so after moving focus, execution continues into the
            // exchange_ticket case.
            case R.id.redeem_ticket_radio_button: {
                voucherEditText.clearFocus();
                ticketEditText.requestFocus();
            }
            case R.id.exchange_ticket: {
                DebugLog.logDebug(TAG, "onClick(): redeem_ticket");
                setRedeemMode(MODE_TICKET);
                break;
            }
            // Also falls through, into the exchange_voucher case.
            case R.id.redeem_voucher_radio_button: {
                ticketEditText.clearFocus();
                voucherEditText.requestFocus();
            }
            case R.id.exchange_voucher: {
                DebugLog.logDebug(TAG, "onClick(): redeem_voucher");
                setRedeemMode(MODE_VOUCHER);
                break;
            }
        }
    }

    /**
     * Applies one input mode. MODE_NONE unchecks both radios, empties both fields and zeroes the
     * payload count. The ticket and voucher modes check one radio and empty only the other field.
     * Emptying text fires onTextChanged, which recomputes counts from the field that is left.
     */
    private void setRedeemMode(int mode) {
        redeemMode = mode;

        switch (redeemMode) {
            case MODE_NONE:
                redeemTicketRadio.setChecked(false);
                redeemVoucherRadio.setChecked(false);

                redeemTicketRadio.setEnabled(true);
                redeemVoucherRadio.setEnabled(true);

                ticketEditText.setEnabled(true);
                voucherEditText.setEnabled(true);

                // Clearing both fields triggers onTextChanged, which also sets counts to 0 when
                // both fields are empty.
                ticketEditText.setText("");
                voucherEditText.setText("");

                redeemTicketText.setTextColor(getResources().getColor(R.color.white));
                redeemVoucherText.setTextColor(getResources().getColor(R.color.white));

                // Relies on index 0 existing, so this must only be called after onViewCreated has
                // added the payload.
                redeemPayloadList.get(0).counts = 0;

                exchangeButton.setEnabled(false);
                break;
            case MODE_AUTO_REDEEM:

                break;
            case MODE_TICKET:
                redeemTicketRadio.setChecked(true);
                redeemVoucherRadio.setChecked(false);

                redeemTicketRadio.setEnabled(true);
                redeemVoucherRadio.setEnabled(true);

                ticketEditText.setEnabled(true);
                voucherEditText.setEnabled(true);

                voucherEditText.setText("");

                // Every mode change disables exchange; onTextChanged enables it again once the
                // input passes validation.
                exchangeButton.setEnabled(false);
                // set color same as Enabled
                redeemTicketText.setTextColor(getResources().getColor(R.color.white));
                redeemVoucherText.setTextColor(getResources().getColor(R.color.white));
                break;
            case MODE_VOUCHER:
                redeemTicketRadio.setChecked(false);
                redeemVoucherRadio.setChecked(true);

                redeemTicketRadio.setEnabled(true);
                redeemVoucherRadio.setEnabled(true);

                ticketEditText.setEnabled(true);
                voucherEditText.setEnabled(true);

                ticketEditText.setText("");

                exchangeButton.setEnabled(false);
                // set color same as Enabled
                redeemTicketText.setTextColor(getResources().getColor(R.color.white));
                redeemVoucherText.setTextColor(getResources().getColor(R.color.white));
                break;
        }
    }

    // EditText Handler
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    /**
     * Both fields write the same counts field. The voucher field is parsed second, so it wins when
     * both hold text, and both empty gives 0. Long.parseLong throws NumberFormatException on
     * non-numeric text, and the int cast keeps the low 32 bits, so 5,000,000,000 becomes
     * 705,032,704.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

        String counts = ticketEditText.getText().toString().trim();
        if (!TextUtils.isEmpty(counts)) {
            redeemPayloadList.get(0).counts = (int) Long.parseLong(counts);
        }
        String value = voucherEditText.getText().toString().trim();
        if (!TextUtils.isEmpty(value)) {
            redeemPayloadList.get(0).counts = (int) Long.parseLong(value);
        }

        if (TextUtils.isEmpty(value) && TextUtils.isEmpty(counts)) {
            redeemPayloadList.get(0).counts = 0;
        }

        Activity activity = getActivity();
        if (activity != null) {
            // Button state is updated on the UI thread after counts has already been written.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    // The exchange button also needs a non-empty ticket field, so a valid voucher
                    // count alone leaves it disabled.
                    if (isRedeemInputValid()) {
                        if (!TextUtils.isEmpty(counts)) {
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

                    // The share button depends only on isExchangeInputValid, with no check of
                    // which field holds the text.
                    if (isExchangeInputValid()) {
                        shareQrcodeButton.setEnabled(true);
                    } else {
                        shareQrcodeButton.setEnabled(false);
                    }

                }
            });
        }
        DebugLog.logDebugIfEnabled(TAG, "mR2BoxRedeemList = " + new Gson().toJson(redeemPayloadList.get(0)));
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    /**
     * Hides the keyboard and consumes the event on the NEXT action. Any other action returns
     * false, so the framework's default handling runs.
     */
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_NEXT) {
            hideKeyboard();
            return true;
        }
        return false;
    }

    /**
     * Hides the soft keyboard using each field's window token. The application context provides
     * the InputMethodManager, so this works even after the fragment is detached.
     */
    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) ApplicationContextHelper.getInstance().getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

        if (ticketEditText != null) {
            imm.hideSoftInputFromWindow(ticketEditText.getWindowToken(), 0);
        }
        if (voucherEditText != null) {
            imm.hideSoftInputFromWindow(voucherEditText.getWindowToken(), 0);
        }
    }

    /**
     * Returns true only outside fake mode, with both fields bound and a payload count above 0,
     * when the checked option's available count is at least the typed number. With counts 4 and
     * the ticket radio checked, typing 3 gives true and typing 5 gives false. An empty field
     * counts as 0.
     */
    private boolean isRedeemInputValid() {
        if (ticketEditText == null || voucherEditText == null) {
            return false;
        }

        if (SharedPrefManager.getInstance().loadIsFakeMode())
            return false;

        String ticketsText = ticketEditText.getText().toString().trim();
        int inputTickets = 0;
        if (!TextUtils.isEmpty(ticketsText)) {
            inputTickets = (int) Long.parseLong(ticketsText);
        }
        String vouchersText = voucherEditText.getText().toString().trim();
        int inputVouchers = 0;
        if (!TextUtils.isEmpty(vouchersText)) {
            inputVouchers = (int) Long.parseLong(vouchersText);
        }

        if (redeemPayloadList == null) {
            return false;
        }

        if (redeemPayloadList.get(0) == null) {
            return false;
        }

        // With neither radio checked, this falls through to false even when the count is positive.
        if (r2BoxContent != null && redeemPayloadList.get(0).counts > 0) {
            DebugLog.logDebugFormatIfEnabled(TAG, "counts = %d, tickets = %d", r2BoxContent.counts, inputTickets);
            DebugLog.logDebugFormatIfEnabled(TAG, "sub_counts = %d, vouchers = %d", r2BoxContent.sub_counts, inputVouchers);

            if (redeemTicketRadio.isChecked() && r2BoxContent.counts >= inputTickets) {
                return true;
            }
            if (redeemVoucherRadio.isChecked() && r2BoxContent.sub_counts >= inputVouchers) {
                return true;
            }
        }

        return false;
    }

    /**
     * Applies the same rules as isRedeemInputValid; its result drives the share-QR button.
     */
    private boolean isExchangeInputValid() {
        if (ticketEditText == null || voucherEditText == null) {
            return false;
        }

        if (SharedPrefManager.getInstance().loadIsFakeMode())
            return false;

        String ticketsText = ticketEditText.getText().toString().trim();
        int inputTickets = 0;
        if (!TextUtils.isEmpty(ticketsText)) {
            inputTickets = (int) Long.parseLong(ticketsText);
        }
        String vouchersText = voucherEditText.getText().toString().trim();
        int inputVouchers = 0;
        if (!TextUtils.isEmpty(vouchersText)) {
            inputVouchers = (int) Long.parseLong(vouchersText);
        }

        if (redeemPayloadList == null) {
            return false;
        }

        if (redeemPayloadList.get(0) == null) {
            return false;
        }

        if (r2BoxContent != null && redeemPayloadList.get(0).counts > 0) {
            DebugLog.logDebugFormatIfEnabled(TAG, "counts = %d, tickets = %d", r2BoxContent.counts, inputTickets);
            DebugLog.logDebugFormatIfEnabled(TAG, "sub_counts = %d, vouchers = %d", r2BoxContent.sub_counts, inputVouchers);

            if (redeemTicketRadio.isChecked() && r2BoxContent.counts >= inputTickets) {
                return true;
            }
            if (redeemVoucherRadio.isChecked() && r2BoxContent.sub_counts >= inputVouchers) {
                return true;
            }
        }

        return false;
    }


    // MessageDialog Handler
    @Override
    public void onClickConfirmButton(String tag) {
        onClickConfirmButton(tag, null);
    }

    /**
     * Dispatches on the dialog tag. The two confirm tags clear exchangeEnabled, pass the
     * confirmEnabled gate and start a request. The failure, expiry and policy tags reopen both
     * gates and hide the dialog, and back_key_dialog closes the host.
     */
    @Override
    public void onClickConfirmButton(String tag, String input) {
        DebugLog.logDebug(TAG, "onClickConfirmButton()");

        switch (tag) {
            case "exchange_key_dialog": {
                exchangeEnabled = false;

                // A second confirm arriving before the request's callback returns here, so only
                // one request is started per confirmation.
                if (!confirmEnabled)
                    return;
                confirmEnabled = false;

                exchangeMonthToVoucher();
                break;
            }
            case "button_ok_dialog": {
                exchangeEnabled = false;

                if (!confirmEnabled)
                    return;
                confirmEnabled = false;

                redeemR2PremiumTicket2();
                break;
            }
            case "TAG_EXPIRED_DIALOG":
            case "confirm_fail_dialog":
            case "getChangePolicyFragment": {
                confirmEnabled = true;
                exchangeEnabled = true;
                hideDialog();
                break;
            }
            case "back_key_dialog": {
                hideDialog();
                finishHostActivity();
                break;
            }
        }
    }

    /**
     * Only logs; neither gate is changed here.
     */
    @Override
    public void onCancelDialog(String tag) {
        DebugLog.logDebug(TAG, "onCancelDialog()");
    }

    /**
     * Hides the dialog and reopens both gates, so the exchange and share buttons respond again.
     */
    @Override
    public void onCancelButton(String tag) {
        DebugLog.logDebug(TAG, "onCancelButton()");
        hideDialog();
        exchangeEnabled = true;
        confirmEnabled = true;
    }

    /**
     * On "premium_exchange", reloads box content for rr2Uid. It then takes the first stored entry
     * whose category is "R2 Premium" and whose uid, type and sub_type match the current ones,
     * ignoring case. An empty stored list zeroes both counts.
     */
    private BroadcastReceiver premiumExchangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("premium_exchange")) {
                RubyCloudManager.getInstance().getR2BoxContent(rr2Uid, new Callback.NormalCallback() {
                    @Override
                    public void onSucceeded() {
                        Set<String> set = SharedPrefManager.getInstance().loadR2BoxContentList();
                        if (set == null || set.isEmpty()) {
                            // No stored entries means nothing is left to redeem, so both counts
                            // drop to zero before the labels are redrawn.
                            r2BoxContent.counts = 0;
                            r2BoxContent.sub_counts = 0;
                            refreshTicketCounts();
                        } else {
                            // The loop stops at the first match in the set's iteration order; if
                            // nothing matches, r2BoxContent and the labels are left unchanged.
                            String[] jsonString = set.toArray(new String[set.size()]);
                            for (int i = 0; i < jsonString.length; i++) {
                                R2BoxContent r2BoxContent2 = new Gson().fromJson(jsonString[i], R2BoxContent.class);
                                if (!TextUtils.isEmpty(r2BoxContent2.category) && r2BoxContent2.category.equalsIgnoreCase("R2 Premium") && r2BoxContent2.rr2_uid.equalsIgnoreCase(r2BoxContent.rr2_uid)) {
                                    if (!TextUtils.isEmpty(r2BoxContent2.type) && r2BoxContent2.type.equalsIgnoreCase(r2BoxContent.type) && r2BoxContent2.sub_type.equalsIgnoreCase(r2BoxContent.sub_type)) {
                                        r2BoxContent = r2BoxContent2;

                                        refreshTicketCounts();
                                        break;
                                    }
                                }
                            }
                            int count = set.size();
                            DebugLog.logDebugFormat(TAG, "broadcastReceiver: count = %d", count);
                        }

                        // Runs after the counts update in both branches, so the due date reflects
                        // the entry just chosen.
                        refreshNextDueDate();
                    }

                    @Override
                    public void onFail() {

                    }
                });
            }
        }
    };

    // update premium count - main thread
    private void refreshTicketCounts() {
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    redeemTicketText.setText(getString(R.string.label_text_rr2_ticket_input, r2BoxContent.type, r2BoxContent.counts));
                    redeemVoucherText.setText(getString(R.string.label_text_r2_premium_exchange_input_redeem_voucher, r2BoxContent.sub_counts));

                    if (SharedPrefManager.getInstance().loadIsFakeMode()) {
                        redeemTicketText.setText(getString(R.string.label_text_r2_premium_exchange_input_redeem_ticket, 0));
                        redeemVoucherText.setText(getString(R.string.label_text_r2_premium_exchange_input_redeem_voucher, 0));
                    }
                }
            });
        }
    }

    /**
     * Sends the payload at index 0 as a redeem request. It needs a non-empty type and sub_type and
     * otherwise returns without a request.
     */
    private void redeemR2PremiumTicket2() {
        if (redeemPayloadList == null || redeemPayloadList.size() == 0
                || TextUtils.isEmpty(redeemPayloadList.get(0).type) || TextUtils.isEmpty(redeemPayloadList.get(0).sub_type)) {
            return;
        }

        RubyCloudApi.getInstance().redeemR2PremiumTicket(redeemPayloadList.get(0), new Callback.DefaultCallback<RedeemR2PremiumTicketResp>() {
            @Override
            public void onSucceeded(RedeemR2PremiumTicketResp results) {
                DebugLog.logDebug(TAG, "redeemR2PremiumTicket: onSucceeded()");
                DebugLog.logDebugIfEnabled(TAG, "redeemR2PremiumTicket = " + new Gson().toJson(results));

                // redeemed is posted to the UI thread, while the gates below are reset directly on
                // the callback thread.
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            redeemed = true;
                        }
                    });
                }

                exchangeEnabled = true;
                confirmEnabled = true;

                // A non-zero new_expiry stores the new expiry time and sets the premium role when
                // the type is "premium_ticket". It then opens the finish screen with the new
                // expiry and the response timestamp as the old one. A zero value leaves this
                // screen open with the gates reopened.
                if (results != null && results.new_expiry != 0) {
                    // update expired date
                    ExpiredTimeInfo expiredTimeInfo = SharedPrefManager.getInstance().loadAccountExpiredDate();
                    if (expiredTimeInfo != null) {
                        expiredTimeInfo.setExpireTime(results.new_expiry);
                        SharedPrefManager.getInstance().saveAccountExpiredDate(expiredTimeInfo);
                    } else {
                        DebugLog.logWarn(TAG, "redeemR2PremiumTicket: ExpiredTimeInfo should not null");
                    }

                    // change role to premium
                    if (!TextUtils.isEmpty(redeemPayloadList.get(0).type) && redeemPayloadList.get(0).type.equalsIgnoreCase("premium_ticket")) {
                        SharedPrefManager.getInstance().setPremiumRole(true);
                    }

                    Intent intent = new Intent(getContext(), PremiumExchangeFinishActivity.class);
                    intent.putExtra("PremiumExchangeFinishActivity.Redeem.Payload", new Gson().toJson(redeemPayloadList.get(0)));
                    intent.putExtra("PremiumExchangeFinishActivity.New.Expiry", results.new_expiry);
                    intent.putExtra("PremiumExchangeFinishActivity.Old.Expiry", results.timestamp);
                    startActivity(intent);
                    finishHostActivity();
                }


            }

            // Shows a failure dialog tagged confirm_fail_dialog; confirming it reopens both gates.
            @Override
            public void onFailed(RestfulError error) {
                DebugLog.logError(TAG, "redeemR2PremiumTicket: onFailed()");
                MessageDialogFragment fragment = createRedeemFailFragment(error);
                showDialogFragment(fragment);
            }
        });
    }

    /**
     * Trades the typed ticket count for vouchers, but only while the ticket radio is checked. On
     * success it hides the dialog, resets the input, reloads box content and broadcasts
     * "premium_d2box" before picking the updated entry.
     */
    private void exchangeMonthToVoucher() {
        DebugLog.logDebug(TAG, "exchangeMonthToWeek()");
        if (!redeemTicketRadio.isChecked())
            return;

        int counts = redeemPayloadList.get(0).counts;

        RubyCloudApi.getInstance().exchangeMonthToWows(false, rr2Uid, counts, new Callback.DefaultCallback<ExchangePremiumTicketToVoucherResp>() {

            @Override
            public void onSucceeded(ExchangePremiumTicketToVoucherResp results) {
                DebugLog.logDebug(TAG, "exchangeMonthToWows: onSucceeded()");
                DebugLog.logDebugIfEnabled(TAG, "exchangeMonthToWows = " + new Gson().toJson(results));

                hideDialog();

                exchangeEnabled = true;
                confirmEnabled = true;

                // resetInput runs before the reload, so the fields clear at once and the counts
                // are redrawn again once the reload finishes.
                resetInput();

                if (results != null) {
                    // reload data
                    RubyCloudManager.getInstance().getR2BoxContent(rr2Uid, new Callback.NormalCallback() {
                        @Override
                        public void onSucceeded() {
                            DebugLog.logDebug(TAG, "exchangeMonthToWows: getR2BoxContent()");
                            // Sent after the reload succeeds, so receivers of this action can
                            // refresh from the updated stored list.
                            Intent mIntent = new Intent("premium_d2box");
                            getActivity().sendBroadcast(mIntent);

                            Set<String> set = SharedPrefManager.getInstance().loadR2BoxContentList();
                            if (set == null || set.isEmpty()) {
                                r2BoxContent.counts = 0;
                                r2BoxContent.sub_counts = 0;

                                refreshTicketCounts();
                            } else {
                                String[] jsonString = set.toArray(new String[set.size()]);
                                for (int i = 0; i < jsonString.length; i++) {
                                    R2BoxContent r2BoxContent2 = new Gson().fromJson(jsonString[i], R2BoxContent.class);
                                    // Unlike the broadcast receiver, this match checks only
                                    // category and uid, plus a non-empty type. It can therefore
                                    // pick an entry with a different type or sub_type.
                                    if (!TextUtils.isEmpty(r2BoxContent2.category) && r2BoxContent2.category.equalsIgnoreCase("R2 Premium") && r2BoxContent2.rr2_uid.equalsIgnoreCase(r2BoxContent.rr2_uid)) {
                                        if (!TextUtils.isEmpty(r2BoxContent2.type)) {
                                            r2BoxContent = r2BoxContent2;

                                            refreshTicketCounts();
                                            break;
                                        }
                                    }
                                }
                            }
                        }

                        @Override
                        public void onFail() {

                        }
                    });
                }

            }

            @Override
            public void onFailed(RestfulError error) {
                DebugLog.logError(TAG, "exchangeMonthToWows: onFailed()");
                MessageDialogFragment fragment = createExchangeFailFragment(error);
                showDialogFragment(fragment);
            }
        });
    }

    /**
     * Builds a failure dialog for the voucher exchange, with the error code in its message and no
     * cancel button. If payload data or type is missing, it reopens only exchangeEnabled and
     * returns null.
     */
    private MessageDialogFragment createExchangeFailFragment(RestfulError error) {

        DebugLog.logDebug(TAG, "getExchangeFailFragment()");

        if (redeemPayloadList == null) {
            exchangeEnabled = true;
            return null;
        }

        if (redeemPayloadList.get(0) == null) {
            exchangeEnabled = true;
            return null;
        }

        if (TextUtils.isEmpty(redeemPayloadList.get(0).type)) {
            exchangeEnabled = true;
            return null;
        }

        Context context = ApplicationContextHelper.getInstance().getContext();
        int errorCode = error.getErrorCode();

        MessageDialogFragment dialog = new MessageDialogFragment();
        dialog.setListener(this);

        Bundle args = new Bundle();
        args.putString("dialog_tag", "confirm_fail_dialog");
        args.putBoolean("support_description", true);
        args.putBoolean("support_cancel_button", false);

        args.putString("title_text", context.getString(R.string.dialog_title_exchange_r2_primium_ticket_to_voucher_confirm));
        args.putString("description_text", context.getString(R.string.dialog_message_exchange_r2_primium_ticket_to_voucher_fail, errorCode));

        args.putString("confirm_button_text", context.getString(R.string.ok));
        args.putString("cancel_button_text", context.getString(R.string.cancel));
        dialog.setArguments(args);
        return dialog;
    }

    /**
     * Posts to the UI thread and clears focus from both fields, so their placeholder hints return.
     * MODE_NONE then empties them and zeroes counts, and the counts are redrawn from the stored
     * entry matching category and uid.
     */
    public void resetInput() {
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    DebugLog.logDebugIfEnabled(TAG, "clearFocus(): REDEEM_INIT");
                    if (voucherEditText != null) {
                        voucherEditText.clearFocus();
                    }
                    if (ticketEditText != null) {
                        ticketEditText.clearFocus();
                    }
                    // This must follow the focus clearing. A field that still had focus would keep
                    // an empty hint, because the hint is restored only on blur.
                    setRedeemMode(MODE_NONE);

                    Set<String> set = SharedPrefManager.getInstance().loadR2BoxContentList();
                    if (set == null || set.isEmpty()) {
                        r2BoxContent.counts = 0;
                        r2BoxContent.sub_counts = 0;
                        refreshTicketCounts();
                    } else {
                        String[] jsonString = set.toArray(new String[set.size()]);
                        for (int i = 0; i < jsonString.length; i++) {
                            R2BoxContent r2BoxContent2 = new Gson().fromJson(jsonString[i], R2BoxContent.class);
                            if (!TextUtils.isEmpty(r2BoxContent2.category) && r2BoxContent2.category.equalsIgnoreCase("R2 Premium") && r2BoxContent2.rr2_uid.equalsIgnoreCase(r2BoxContent.rr2_uid)) {
                                if (!TextUtils.isEmpty(r2BoxContent2.type)) {
                                    r2BoxContent = r2BoxContent2;

                                    refreshTicketCounts();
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
     * Builds the redeem failure dialog. A count of -1 picks the policy-failure text; otherwise
     * "premium_ticket" picks the ticket text and any other type the voucher text. A non-empty
     * message from RestfulError replaces the description. If payload data is missing, it reopens
     * both gates and returns null.
     */
    private MessageDialogFragment createRedeemFailFragment(RestfulError error) {

        DebugLog.logDebug(TAG, "getConfirmFailFragment()");

        if (redeemPayloadList == null) {
            exchangeEnabled = true;
            confirmEnabled = true;
            return null;
        }

        if (redeemPayloadList.get(0) == null) {
            exchangeEnabled = true;
            confirmEnabled = true;
            return null;
        }

        String type = redeemPayloadList.get(0).type;
        if (TextUtils.isEmpty(type)) {
            exchangeEnabled = true;
            confirmEnabled = true;
            return null;
        }

        Context context = ApplicationContextHelper.getInstance().getContext();
        int errorCode = error.getErrorCode();
        boolean isTicket = false;
        isTicket = type.equalsIgnoreCase("premium_ticket");

        String msg = RestfulError.getRR2TicketRedeemAndShareErrMsg(context, errorCode, type);

        MessageDialogFragment dialog = new MessageDialogFragment();
        dialog.setListener(this);

        Bundle args = new Bundle();
        args.putString("dialog_tag", "confirm_fail_dialog");
        args.putBoolean("support_description", true);
        args.putBoolean("support_cancel_button", false);

        // A count of -1 selects the policy-failure wording, the same count value that
        // createConfirmFragment treats as having no title text.
        if (redeemPayloadList.get(0).counts == -1) {
            args.putString("title_text", context.getString(R.string.dialog_title_set_premiun_ticket_policy_fail));
            args.putString("description_text", context.getString(R.string.dialog_message_set_premiun_ticket_policy_fail, errorCode));
        } else {
            if (isTicket) {
                args.putString("title_text", context.getString(R.string.dialog_title_redeem_r2_primium_ticket_fail));
                args.putString("description_text", context.getString(R.string.dialog_message_redeem_r2_primium_ticket_fail, errorCode));
            } else {
                args.putString("title_text", context.getString(R.string.dialog_title_redeem_r2_primium_vocher_fail));
                args.putString("description_text", context.getString(R.string.dialog_message_redeem_r2_primium_vocher_fail, errorCode));
            }
        }
        // The server-derived message takes priority over the error-code text chosen above.
        if (!TextUtils.isEmpty(msg)) {
            args.putString("description_text", msg);
        }

        args.putString("confirm_button_text", context.getString(R.string.ok));
        args.putString("cancel_button_text", context.getString(R.string.cancel));
        dialog.setArguments(args);
        return dialog;
    }

    /**
     * Builds the failure dialog for QR sharing, with the title chosen by ticket or voucher type.
     * Both descriptions use the same string, with the type and error code, and a non-empty
     * RestfulError message replaces it. If payload data is missing, it reopens both gates and
     * returns null.
     */
    private MessageDialogFragment createShareQrcodeFailFragment(RestfulError error) {

        DebugLog.logDebug(TAG, "getShareQrcodeFailFragment()");

        if (redeemPayloadList == null) {
            exchangeEnabled = true;
            confirmEnabled = true;
            return null;
        }

        if (redeemPayloadList.get(0) == null) {
            exchangeEnabled = true;
            confirmEnabled = true;
            return null;
        }

        String type = redeemPayloadList.get(0).type;
        if (TextUtils.isEmpty(type)) {
            exchangeEnabled = true;
            confirmEnabled = true;
            return null;
        }

        Context context = ApplicationContextHelper.getInstance().getContext();
        int errorCode = error.getErrorCode();
        boolean isTicket = false;
        isTicket = type.equalsIgnoreCase("premium_ticket");

        String msg = RestfulError.getRR2TicketRedeemAndShareErrMsg(context, errorCode, type);

        MessageDialogFragment dialog = new MessageDialogFragment();
        dialog.setListener(this);

        Bundle args = new Bundle();
        args.putString("dialog_tag", "confirm_fail_dialog");
        args.putBoolean("support_description", true);
        args.putBoolean("support_cancel_button", false);

        if (isTicket) {
            args.putString("title_text", context.getString(R.string.dialog_title_share_r2_premiun_ticket_to_contact_fail));
            args.putString("description_text", context.getString(R.string.dialog_message_share_rr2_type2_ticket_to_contact_fail, redeemPayloadList.get(0).type, errorCode));
        } else {
            args.putString("title_text", context.getString(R.string.dialog_title_share_r2_premiun_voucher_to_contact_fail));
            args.putString("description_text", context.getString(R.string.dialog_message_share_rr2_type2_ticket_to_contact_fail, redeemPayloadList.get(0).type, errorCode));
        }
        if (!TextUtils.isEmpty(msg)) {
            args.putString("description_text", msg);
        }

        args.putString("confirm_button_text", context.getString(R.string.ok));
        args.putString("cancel_button_text", context.getString(R.string.cancel));
        dialog.setArguments(args);
        return dialog;
    }

}
