/*
 * Hosts the screen on which a user chooses a ticket amount or a voucher amount from one
 * R2BoxContent entry and hands it on in one of four ways: to a chosen contact (a server transfer
 * plus an encrypted chat message), as a shareable redeem link, as a QR code, or, in swap mode,
 * back to the calling activity as a result. The entry arrives as JSON in the fragment arguments
 * and seeds one RedeemR2PremiumTicketPayload at index 0 of redeemPayloads, whose counts field
 * onTextChanged rewrites on every edit. canShareTicket and canExchangeTicket compare that amount
 * with the stock counts to decide which buttons are enabled. isIdle and isConfirmIdle make a
 * second tap do nothing until the first request's callback or dialog resets them. Stock counts are
 * reloaded from the server and shared preferences when the view is created, when a premium_share
 * broadcast arrives, and when resetRedeemState runs.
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
import bramevio.trueme.cloud.ruby.model.d2.r2d2.CreateRedeemURLResp;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.RedeemR2PremiumTicketPayload;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.ShareRedeemURLResp;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.TransferPremiumTicketQrcodeReceivePayload;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.TransferPremiumTicketQrcodeResp;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.TransferPremiumTicketResp;
import bramevio.trueme.database.model.LogItem;
import bramevio.trueme.model.ApplicationContextHelper;
import bramevio.trueme.model.RR2Manager;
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
import bramevio.trueme.ui.toolbox.d2box.RR2Type2TicketShareQRCodeActivity;
import bramevio.trueme.ui.widget.BaseFragment;
import bramevio.trueme.ui.widget.MessageDialogFragment;

import app.util.DebugLog;
import app.util.JsonHelper;
import app.util.WalletUtils;

import com.fiziico.r2.R;
import com.google.android.material.imageview.ShapeableImageView;
import com.google.gson.Gson;
import com.ix.r2.ruby.keyclient.util.DataUtil;

import crypto.FileCryptoManager;

import broadcast.LocalBroadcastHelper;

import callback.EncryptCallback3;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

/**
 * The fragment itself is the listener for view clicks, dialog buttons, editor actions and text
 * changes on both amount inputs, so each of those paths ends in methods of this one instance and
 * shares its fields.
 */
public class RR2TicketShareFragment
extends BaseFragment
implements View.OnClickListener, MessageDialogFragment.DialogListener,
	OnSwitchboardListener, TextWatcher, TextView.OnEditorActionListener {
	
	private static final String LOG_TAG = DebugLog.getTagPrefix() + "RR2TicketShareFragment";
	
    /**
     * Cleared by a main button before it starts a request or dialog, and set again by that
     * request's callback or by a dialog button, so repeated taps start only one operation at a
     * time.
     */
    private boolean isIdle = true;
    /**
     * Guards the confirm dialog separately from isIdle, so a second OK tap cannot start a second
     * transferR2Premium while the first is still running.
     */
    private boolean isConfirmIdle = true;

	/**
	 * Set either from the fragment arguments or by the contact picker. A non-null value hides the
	 * picker, link and QR controls, and it is required by the non-swap branch of canShareTicket.
	 */
	private ContactShortcut receiverContact;
	/**
	 * After onViewCreated this holds exactly one payload, and every method reads and writes it
	 * through get(0); its counts field holds the amount currently typed.
	 */
	private ArrayList<RedeemR2PremiumTicketPayload> redeemPayloads = new ArrayList<>();
	private Button selectContactButton;
	private Button cancelButton;
	private Button exchangeButton;
	private Button shareQrButton;
	private TextView ticketText;
	private TextView expiryText;
	private RadioButton ticketRadio;
	private TextView voucherText;
	private RadioButton voucherRadio;
	private TextView hintOneText;
	private LinearLayout pickerButtonPanel;
	private ShapeableImageView rr2ImageView;
	/**
	 * Starts as an empty ContactShortcut and is rebuilt from the entry only when rr2_store_name is
	 * present. Its uid is passed to the QR transfer, the direct transfer and the stock refresh
	 * requests.
	 */
	private ContactShortcut rr2Contact = new ContactShortcut();
	private String rr2Uid = "";
	/**
	 * Holds the first URL returned by createRedeemURL, so that the next onResume, after the share
	 * chooser closes, can report it with shareRedeemURL. It is cleared once that report succeeds.
	 */
	private String redeemUrl = "";
	public EditText exchangeTicketInput;
	public EditText exchangeVoucherInput;
	private R2BoxContent r2BoxContent;
	private boolean isR2Swap;
	/**
	 * Set to true on the UI thread after the server accepts a direct transfer; this fragment only
	 * writes it.
	 */
	public boolean isTransferred = false;
	/**
	 * In swap mode, true skips the stock-versus-input comparison in canShareTicket.
	 */
	private boolean isR2SwapTokenB = false;
	private final int MODE_NONE = 0x00;
	private final int MODE_SWAP = 0x01;
	private final int MODE_TICKET = 0x02;
	private final int MODE_VOUCHER = 0x03;
	/**
	 * Records the last mode passed to setRedeemMode; the widget state that setRedeemMode applies
	 * is what the rest of the class reads.
	 */
	private int redeemMode = MODE_NONE;

	/**
	 * Handles only the contact picker started by selectContactButton with request code 1002. The
	 * picked account comes back in the selected_sip_account extra and is resolved through the
	 * switchboard contact map.
	 */
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
		DebugLog.logDebugFormat(LOG_TAG, "onActivityResult(): requestCode = %d, resultCode = %d",
				requestCode, resultCode);
		
		if (requestCode == 1002 && resultCode == Activity.RESULT_OK && data != null) {
			DebugLog.logInfo(LOG_TAG, "onActivityResult: contact picked");

			String selectedMail = data.getStringExtra("selected_sip_account");
			final ContactShortcut contact = SwitchboardManager.getInstance().getContactByMailFromMap(selectedMail);
			// An account that is not in the map leaves the hint, receiverContact and the exchange
			// button unchanged.
			if (contact == null) {
				DebugLog.logInfo(LOG_TAG, "onActivityResult: contact is null");
				return;
			}

			if (getActivity() != null) {
	    		// Storing the receiver changes the result of canShareTicket, so the exchange
	    		// button is re-evaluated right after the receiver is stored.
	    		getActivity().runOnUiThread(new Runnable() {
	    			@Override
	    			public void run() {
						hintOneText.setText(contact.getUsername());
						receiverContact = contact;

						if (canShareTicket()) {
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
	 * Cancelling the confirm dialog clears both busy flags, so the exchange button works again
	 * without reopening the screen.
	 */
	@Override
	public void onCancelButton(String dialogTag) {
		DebugLog.logDebug(LOG_TAG, "onCancelButton()");

		hideDialog();

        isIdle = true;
        isConfirmIdle = true;
	}

	@Override
	public void onCancelDialog(String dialogTag) {
		DebugLog.logDebug(LOG_TAG, "onCancelDialog()");
	}

	@Override
	public void onClick(View v) {
        // Each radio case first moves focus to its input and then deliberately falls into that
        // input's case, so both routes end in the same setRedeemMode call. The input's focus
        // listener also calls setRedeemMode when it gains focus.
        switch (v.getId()) {
			case R.id.exchange_arrow:
				// getExchangeFragment returns null unless the ticket radio is checked.
				showDialogFragment(getExchangeFragment(getContext()));
				break;
			case R.id.redeem_ticket_radio_button:
				exchangeVoucherInput.clearFocus();
				exchangeTicketInput.requestFocus();
				// 继续执行 exchange_ticket 分支
			case R.id.exchange_ticket:
				DebugLog.logDebug(LOG_TAG, "onClick(): redeem_ticket");
				setRedeemMode(MODE_TICKET);
				break;
			case R.id.redeem_voucher_radio_button:
				exchangeTicketInput.clearFocus();
				exchangeVoucherInput.requestFocus();
				// 继续执行 exchange_voucher 分支
			case R.id.exchange_voucher:
				DebugLog.logDebug(LOG_TAG, "onClick(): redeem_voucher");
				setRedeemMode(MODE_VOUCHER);
				break;
			case R.id.back:
				DebugLog.logDebug(LOG_TAG, "onClick(): back button");
				finishHostActivity();
				break;
			default:
				break;
        }
	}

	/**
	 * The one-argument dialog callback routes into the two-argument version with a null key; that
	 * version uses only the tag.
	 */
	@Override
	public void onClickConfirmButton(String dialogTag) {
		onClickConfirmButton(dialogTag, null);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		DebugLog.logDebug(LOG_TAG, "onCreate()");
		
		super.onCreate(savedInstanceState);

		// Registers for switchboard events here and unregisters in onDestroy, matching the
		// fragment's whole lifetime rather than its view's.
		SwitchboardManager.getInstance(getActivity()).registerOnSwitchboardListener(this);

		if (getActivity() != null) {
			// From API 33 the platform requires an export flag for receivers registered at
			// runtime; RECEIVER_NOT_EXPORTED limits premium_share to broadcasts sent from inside
			// this app.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				getActivity().registerReceiver(shareReceiver, new IntentFilter("premium_share"), Context.RECEIVER_NOT_EXPORTED);
			} else {
				getActivity().registerReceiver(shareReceiver, new IntentFilter("premium_share"));
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		DebugLog.logInfo(LOG_TAG, "onCreateView()");
		return inflater.inflate(R.layout.rr2_ticket_fragment_share, container, false);
	}

	@Override
	public void onDestroy() {
		DebugLog.logDebug(LOG_TAG, "onDestroy()");

		SwitchboardManager.getInstance(getActivity()).unregisterOnSwitchboardListener(this);

		if (getActivity() != null) {
		    LocalBroadcastHelper.getInstance(getActivity()).unregisterReceiver(shareReceiver);
		}

	    super.onDestroy();
	}

	@Override
	public void onDestroyView() {
		DebugLog.logInfo(LOG_TAG, "onViewCreated()");
		super.onDestroyView();
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		if (actionId == EditorInfo.IME_ACTION_NEXT) {
			hideKeyboard();
		    return true;
		}

		return false;
	}

	@Override
	public void onPause() {
		DebugLog.logInfo(LOG_TAG, "onPause()");
		super.onPause();
	}

	@Override
	public void onResume() {
		DebugLog.logInfo(LOG_TAG, "onResume()");
		super.onResume();

		// Shows the cached expiry first, then redraws it if the server returns a newer value.
		refreshExpiryDate();

		RubyCloudManager.getInstance().updateLatestExpireTimeFromServer(new Callback.DefaultCallback() {
			@Override
			public void onFailed(RestfulError error) {
				
			}

			@Override
			public void onSucceeded(Object data) {
				refreshExpiryDate();
			}
		});

		// redeemUrl is non-empty only after createRedeemURL succeeded. Clearing it on success
		// means each link is reported once; after a failure it stays set and is sent again on the
		// next resume.
		if (!TextUtils.isEmpty(redeemUrl)) {
			RubyCloudApi.getInstance().shareRedeemURL(redeemUrl, new Callback.DefaultCallback() {
				@Override
				public void onSucceeded(Object data) {
					ShareRedeemURLResp resp = (ShareRedeemURLResp) data;
					DebugLog.logDebug(LOG_TAG, "shareRedeemURL: onSucceeded()");

					String jsonResult =  new Gson().toJson(resp);
					DebugLog.logDebugIfEnabled(LOG_TAG, "shareRedeemURL = " + jsonResult);

					redeemUrl = "";
				}
				@Override
				public void onFailed(RestfulError error) {
					DebugLog.logError(LOG_TAG, "shareRedeemURL: onFailed()");
				}
			});
		}
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		DebugLog.logInfo(LOG_TAG, "onViewCreated()");
		
		super.onViewCreated(view, savedInstanceState);

		// Resetting here means a recreated view never starts with a stale busy state or a receiver
		// left over from an earlier view.
		isIdle = true;
		isConfirmIdle = true;
		receiverContact = null;

		Bundle bundle = getArguments();
		if (bundle != null) {
			String r2BoxContentJson = bundle.getString("PremiumActivity.R2BoxContent");
			String receiverContactJson = bundle.getString("PremiumShareFragment.R2Box.Receiver");
			// An absent receiver key yields a null receiverContact, which keeps the contact picker
			// and share controls visible further down.
			receiverContact = new Gson().fromJson(receiverContactJson, ContactShortcut.class);

			r2BoxContent = new Gson().fromJson(r2BoxContentJson, R2BoxContent.class);

			String contentJson =  new Gson().toJson(r2BoxContent);
			DebugLog.logDebugIfEnabled(LOG_TAG, "mR2BoxContent = " + contentJson);

			isR2Swap = bundle.getBoolean("PremiumActivity.R2Swap");
			isR2SwapTokenB = bundle.getBoolean("PremiumActivity.R2Swap.TokenB");

			// Without an entry there is nothing to show, so the host activity is closed and the
			// rest of the setup is skipped.
			if (r2BoxContent == null) {
				DebugLog.logError(LOG_TAG, "r2BoxContent is null");
				
				finishHostActivity();
				return;
			}

			// The payload copies only type and sub_type; counts keeps its default of 0 until
			// onTextChanged fills it from an input.
			RedeemR2PremiumTicketPayload r2PremiumTicketRedeem = new RedeemR2PremiumTicketPayload();
			r2PremiumTicketRedeem.type = r2BoxContent.type;
			r2PremiumTicketRedeem.sub_type = r2BoxContent.sub_type;
			redeemPayloads.add(r2PremiumTicketRedeem);

			if (redeemPayloads.size() == 0) {
				DebugLog.logError(LOG_TAG, "mR2BoxRedeemList is empty");
				finishHostActivity();
				return;
			}

			String payloadJson =  new Gson().toJson(redeemPayloads.get(0));
			DebugLog.logDebugIfEnabled(LOG_TAG, "mR2BoxRedeemList = " + payloadJson);
		}

		ticketRadio = view.findViewById(R.id.redeem_ticket_radio_button);
		ticketText = view.findViewById(R.id.redeem_ticket_text);
		voucherRadio = view.findViewById(R.id.redeem_voucher_radio_button);
		voucherText = view.findViewById(R.id.redeem_voucher_text);

		ticketRadio.setOnClickListener(this);
		ticketText.setOnClickListener(this);
		voucherRadio.setOnClickListener(this);
		voucherText.setOnClickListener(this);

		rr2ImageView = view.findViewById(R.id.rr2_img);
		expiryText = view.findViewById(R.id.hint_2);
		// Both labels show the entry's stock (type and counts for tickets, sub_counts for
		// vouchers); fake mode replaces them with zeros.
		ticketText.setText(getString(R.string.label_text_rr2_ticket_input, r2BoxContent.type, r2BoxContent.counts));
		voucherText.setText(getString(R.string.label_text_r2_premium_exchange_input_redeem_voucher, r2BoxContent.sub_counts));

		if (SharedPrefManager.getInstance().loadIsFakeMode()) {
			ticketText.setText(getString(R.string.label_text_r2_premium_exchange_input_redeem_ticket, 0));
			voucherText.setText(getString(R.string.label_text_r2_premium_exchange_input_redeem_voucher, 0));
		}

		hintOneText = view.findViewById(R.id.hint_1);
		hintOneText.setVisibility(View.VISIBLE);
		pickerButtonPanel = view.findViewById(R.id.picker_button_panel);
		pickerButtonPanel.setVisibility(View.VISIBLE);

		// 拉后台获取2.0库存信息
		RubyCloudManager.getInstance().getR2BoxContent(rr2Contact.getUid(), new Callback.NormalCallback() {
			@Override
			public void onFail() {
				
			}
			@Override
			public void onSucceeded() {
    			Set<String> r2BoxContentSet = SharedPrefManager.getInstance().loadR2BoxContentList();
    			// An empty or missing cache is read as no stock, so both counts drop to 0 and the
    			// labels are redrawn.
    			if (r2BoxContentSet == null || r2BoxContentSet.isEmpty()) {
    				r2BoxContent.counts = 0;
    				r2BoxContent.sub_counts = 0;
    				refreshCounts();
    				return ;
    			}

    			String[] strings = new String[r2BoxContentSet.size()];
    			strings = r2BoxContentSet.toArray(strings);
    			for (int i = 0; i < strings.length; ++i) {
    				R2BoxContent r2BoxContent = new Gson().fromJson(strings[i], R2BoxContent.class);
    				if (!TextUtils.isEmpty(r2BoxContent.category) && r2BoxContent.category.equalsIgnoreCase("R2 Premium") &&
    					r2BoxContent.rr2_uid.equalsIgnoreCase(RR2TicketShareFragment.this.r2BoxContent.rr2_uid) &&
    					r2BoxContent.type.equalsIgnoreCase(RR2TicketShareFragment.this.r2BoxContent.type) &&
    					r2BoxContent.sub_type.equalsIgnoreCase(RR2TicketShareFragment.this.r2BoxContent.sub_type)) {
    					// Replacing the entry and rebuilding payload 0 from it resets payload
    					// counts to 0, so an amount already typed is not in the payload again
    					// until the next text change.
    					RR2TicketShareFragment.this.r2BoxContent = r2BoxContent;

					    String jsonResult =  new Gson().toJson(r2BoxContent);
					    DebugLog.logDebugIfEnabled(LOG_TAG, "getR2BoxContent: mR2BoxContent = " + jsonResult);

						RedeemR2PremiumTicketPayload r2PremiumTicketRedeem = new RedeemR2PremiumTicketPayload();
						r2PremiumTicketRedeem.type = RR2TicketShareFragment.this.r2BoxContent.type;
						r2PremiumTicketRedeem.sub_type = RR2TicketShareFragment.this.r2BoxContent.sub_type;

						redeemPayloads.set(0, r2PremiumTicketRedeem);
    					refreshCounts();
    					break;
    				}
    			}
			}
		});

		// A store name switches the header from the expiry line to the store avatar and builds
		// rr2Contact from the entry's uid and email. That contact is then used for the avatar and
		// for the transfer requests.
		if (!TextUtils.isEmpty(r2BoxContent.rr2_store_name)) {
			expiryText.setVisibility(View.GONE);
			rr2ImageView = view.findViewById(R.id.rr2_img);
			rr2ImageView.setVisibility(View.VISIBLE);

			rr2Contact = new ContactShortcut(11, r2BoxContent.rr2_uid, "0", r2BoxContent.email,
					r2BoxContent.email, r2BoxContent.email, "", "", false, "android", WalletUtils.getAppVersionName());
			rr2Uid = r2BoxContent.rr2_uid;

			// Tapping the avatar opens the contact screen in both branches. When the contact is
			// someone else, the tap first removes the uid from the black list and, if the contact
			// is not in the map yet, asks RR2Manager to add it before opening it.
			if (!rr2Contact.isSelfContact()) {
				// 不是自己
				rr2ImageView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						SharedPrefManager.getInstance().deleteRR2BlackList(rr2Contact.getUid());

						ContactShortcut contactShortcut = SwitchboardManager.getInstance().getRR2ContactFromMap(rr2Contact.getUid());
						if (contactShortcut == null) {
							RR2Manager.getInstance().updateRR2SubscribedAutoAddContactByFan(rr2Contact.getUid(), new Callback.ContactShortcutCallback() {
								@Override
								public void onFail() {
									
								}
	
								@Override
								public void onSucceeded(ContactShortcut contac) {
									RR2Manager.getInstance().gotoRR2ContactActivity(contac, getActivity());
								}
							});
						} else {
							RR2Manager.getInstance().gotoRR2ContactActivity(contactShortcut, getActivity());
						}
					}
				});

				// A cached head image is shown at once; loadRR2Avatar may later replace it with a
				// freshly downloaded one.
				Bitmap bitmap = SwitchboardManager.getInstance().getContactRR2HeadImageFromUidMap(rr2Contact.getUid());
				if (bitmap != null) {
					DebugLog.logDebugIfEnabled(LOG_TAG, "getContactRR2HeadImageFromUidMap: bitmap3");
					rr2ImageView.setImageBitmap(bitmap);
				}

				loadRR2Avatar(rr2Contact);
			} else {
				// 自己是R2.0
				rr2ImageView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						ContactShortcut contactShortcut = SwitchboardManager.getInstance().getRR2ContactFromMap(rr2Contact.getUid());
						if (contactShortcut != null) {
							RR2Manager.getInstance().gotoRR2ContactActivity(contactShortcut, getActivity());
						} else {
	    					RR2Manager.getInstance().gotoRR2ContactActivity(rr2Contact, getActivity());
						}
					}
				});


				Bitmap bitmap = SwitchboardManager.getInstance().getRR2HeadImageFromUidMap(rr2Contact.getUid());
				if (bitmap != null) {
					DebugLog.logDebugIfEnabled(LOG_TAG, "getRR2HeadImageFromUidMap: bitmap3");
					rr2ImageView.setImageBitmap(bitmap);
				}

				// Applied after the map image, so the preference copy wins whenever both exist.
				Bitmap bitmapFromPreference = SwitchboardManager.getInstance().getRR2HeadImageFromSharePref(rr2Contact.getUid());
				if (bitmapFromPreference != null) {
					rr2ImageView.setImageBitmap(bitmapFromPreference);
				}
			}
		}

		// 选择并输入赠送数量
		exchangeTicketInput = view.findViewById(R.id.exchange_ticket);
		exchangeTicketInput.setHint(getString(R.string.label_text_rr2_type_2_exchange_input_redeem_ticket_placeholder, r2BoxContent.type));
		// Both inputs start disabled; the setRedeemMode(MODE_NONE) call at the end of this method
		// enables them once every widget is bound.
		exchangeTicketInput.setEnabled(false);
		exchangeTicketInput.addTextChangedListener(this);
		exchangeTicketInput.setOnEditorActionListener(this);
		// With long click off and onCreateActionMode returning false, the selection action mode is
		// never created, so text cannot be pasted into the amount.
		exchangeTicketInput.setLongClickable(false);
		exchangeTicketInput.setCustomSelectionActionModeCallback(new ActionMode.Callback() {
			@Override
			public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
				return false;
			}
 
			@Override
			public boolean onCreateActionMode(ActionMode mode, Menu menu) {
				return false;
			}
 
			@Override
			public void onDestroyActionMode(ActionMode mode) {
				
			}
 
			@Override
			public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
				return false;
			}
		});
		// Gaining focus clears the hint and switches to ticket mode. Losing it restores a generic
		// placeholder instead of the type-specific one set above.
		exchangeTicketInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				if (hasFocus) {
					exchangeTicketInput.setHint("");
					setRedeemMode(MODE_TICKET);
				} else {
                    exchangeTicketInput.setHint(getString(R.string.label_text_r2_premium_exchange_input_redeem_ticket_placeholder));
				}
			}
		});

		exchangeVoucherInput = view.findViewById(R.id.exchange_voucher);
		exchangeVoucherInput.setHint(getString(R.string.label_text_r2_premium_exchange_input_redeem_voucher_placeholder));
		exchangeVoucherInput.setEnabled(false);
		exchangeVoucherInput.addTextChangedListener(this);
		exchangeVoucherInput.setOnEditorActionListener(this);
		exchangeVoucherInput.setLongClickable(false);
		exchangeVoucherInput.setCustomSelectionActionModeCallback(new ActionMode.Callback() {
			@Override
			public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
				return false;
			}
 
			@Override
			public boolean onCreateActionMode(ActionMode mode, Menu menu) {
				return false;
			}
 
			@Override
			public void onDestroyActionMode(ActionMode mode) {
				
			}
 
			@Override
			public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
				return false;
			}
		});
		// Mirrors the ticket input: focus selects voucher mode, which clears the ticket field.
		exchangeVoucherInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				if (hasFocus) {
					setRedeemMode(MODE_VOUCHER);
					exchangeVoucherInput.setHint("");
				} else {
                    exchangeVoucherInput.setHint(getString(R.string.label_text_r2_premium_exchange_input_redeem_voucher_placeholder));
				}
			}
		});

		// 生成兑换链接并分享
        cancelButton = view.findViewById(R.id.picker_cancel_button);
        cancelButton.setEnabled(false);
        // Enabled only while canExchangeTicket holds. It asks the server for redeem URLs covering
        // the typed amount of payload 0 under rr2Uid, then hands the text to the system share
        // chooser.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!WalletUtils.isNetworkAvailable(getContext())) {
                    showToastFromResource(R.string.toast_message_check_network_error);
                    return;
                }

                // Returns before calling the server if a request is already running; isIdle is set
                // again in both callbacks.
                if (!isIdle) {
                    return;
                }
                isIdle = false;

                int ticket = redeemPayloads.get(0).counts;
                String type = redeemPayloads.get(0).type;
                String subtype = redeemPayloads.get(0).sub_type;

                RubyCloudApi.getInstance().createRedeemURL(rr2Uid, ticket, type, subtype, new Callback.DefaultCallback() {
                    @Override
                    public void onSucceeded(Object data) {
                        CreateRedeemURLResp resp = (CreateRedeemURLResp) data;
                        DebugLog.logDebug(LOG_TAG, "createRedeemURL: onSucceeded()");

                        String jsonResult = new Gson().toJson(resp);
                        DebugLog.logDebugIfEnabled(LOG_TAG, "createRedeemURL = " + jsonResult);

                        isIdle = true;

                        redeemUrl = "";

                        // Each returned URL adds one block: the heading strings, its number, its
                        // expiry (ticket_expiry in seconds times 1000 gives the milliseconds the
                        // formatter takes) and the link. Only the first URL is kept for the report
                        // made in onResume.
                        if (resp != null && resp.urls != null) {
                            String shareMessage = "";

                            if (resp.urls.length > 0) {
                                redeemUrl = resp.urls[0].url;
                            }

                            for (CreateRedeemURLResp.Urls url : resp.urls) {
                                shareMessage += getString(R.string.label_text_type_2_create_redeem_url_vip) + "\n" +
                                                getString(R.string.label_text_type_2_create_redeem_url_description) + "\n" +
                                                getString(R.string.label_text_type_2_create_redeem_url_no) + " " + url.no + "\n" + 
                                                getString(R.string.label_text_type_2_create_redeem_url_expiry) + " " + WalletUtils.formatDateYearMonthDay(1000L * url.ticket_expiry) + "\n" +
                                                getString(R.string.label_text_type_2_create_redeem_url_link) + "\n" +
                                                 url.url + "\n";

                            }

                            Intent intent = new Intent(Intent.ACTION_SEND);
                            intent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                            intent.setType("text/plain");
                            // A chooser with a null title lets the user pick any app that accepts
                            // plain text.
                            Intent shareIntent = Intent.createChooser(intent, null);
                            startActivity(shareIntent);
                        }
                    }

                    @Override
                    public void onFailed(RestfulError error) {
                        DebugLog.logError(LOG_TAG, "createRedeemURL: onFailed()");

                        // A failure only frees the button; the user sees no message.
                        isIdle = true;
                    }
                });
            }
        });

		selectContactButton = view.findViewById(R.id.picker_select_button);
        selectContactButton.setEnabled(true);
        selectContactButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!WalletUtils.isNetworkAvailable(getContext())) {
                    showToastFromResource(R.string.toast_message_check_network_error);
                    return;
                }

                // Single-selection picker in premium mode; its result comes back to
                // onActivityResult under request code 1002.
                Intent intent = new Intent(getContext(), ContactPickerActivity.class);
                intent.putExtra("extra_multi_mode", false);
                intent.putExtra("extra_premium_mode", true);
                startActivityForResult(intent, 1002);
            }
        });

		exchangeButton = view.findViewById(R.id.exchange_button);
		exchangeButton.setBackground(getResources().getDrawable(R.drawable.button_casper_light_blue));
		exchangeButton.setEnabled(false);
		// Enabled by canShareTicket. In swap mode it returns the choice to the caller at once;
		// otherwise it opens the confirm dialog, whose OK starts transferR2Premium.
		exchangeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (!WalletUtils.isNetworkAvailable(getContext())) {
                	showToastFromResource(R.string.toast_message_check_network_error);
                	return;
                }

				if (!isIdle) {
					return;
				}
				isIdle = false;

				if (isR2Swap) {
					finishWithR2Swap();
				} else {
					// When getConfirmFragment cannot build the dialog it sets isIdle back to true
					// itself, so the button is not left blocked.
					showDialogFragment(getConfirmFragment(getContext()));
				}
			}
		});

		shareQrButton = view.findViewById(R.id.share_button_qrcode);
		shareQrButton.setBackground(getResources().getDrawable(R.drawable.button_casper_light_blue));
		shareQrButton.setEnabled(false);
		// Enabled by canExchangeTicket. It asks the server for a QR transfer signature for the
		// typed amount and, if the signature is non-empty, opens the QR screen and closes this
		// one.
		shareQrButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (!WalletUtils.isNetworkAvailable(getContext())) {
				    showToastFromResource(R.string.toast_message_check_network_error);
				    return;
				}

				if (!isIdle) {
					return;
				}
				isIdle = false;

				int ticket = redeemPayloads.get(0).counts;
				String type = redeemPayloads.get(0).type;
				String subtype = redeemPayloads.get(0).sub_type;

				RubyCloudApi.getInstance().transferR2PremiumTicketQrcode(false, rr2Contact.getUid(), ticket, type, subtype, new Callback.DefaultCallback() {
				    @Override
				    public void onSucceeded(Object data) {
				    	TransferPremiumTicketQrcodeResp resp = (TransferPremiumTicketQrcodeResp) data;
				    	DebugLog.logDebug(LOG_TAG, "transferR2PremiumTicketQrcode: onSucceeded()");

					    String jsonResult =  new Gson().toJson(resp);
					    DebugLog.logDebugIfEnabled(LOG_TAG, "transferR2PremiumTicketQrcode = " + jsonResult);

				    	isIdle = true;

				    	if (resp != null && resp.qrcode != null) {
				    		if (!TextUtils.isEmpty(resp.qrcode.signature)) {
				    	        Intent intent = new Intent(getContext(), RR2Type2TicketShareQRCodeActivity.class);
				    	        // The QR screen receives two JSON extras: payload 0 itself, and a
				    	        // receive payload that combines the server's signature and
				    	        // transfer fields with the amount, type, subtype and store uid.
				    	        intent.putExtra("RR2Type2TicketShareQRCodeActivity.R2BoxContent", new Gson().toJson(redeemPayloads.get(0)));

				    	    	TransferPremiumTicketQrcodeReceivePayload payload = new TransferPremiumTicketQrcodeReceivePayload();
				    	    	payload.signature = resp.qrcode.signature;
				    	    	payload.transfer = resp.qrcode.transfer;
				    	    	payload.counts = redeemPayloads.get(0).counts;
				    	    	payload.type = redeemPayloads.get(0).type;
				    	    	payload.subtype = redeemPayloads.get(0).sub_type;
				    	    	payload.rr2_uid = rr2Contact.getUid();

					            intent.putExtra("RR2Type2TicketShareQRCodeActivity.QRcode.Signature.Transfer", new Gson().toJson(payload));
					            startActivity(intent);

					            finishHostActivity();
				    		}
				    	}
				    }

				    @Override
				    public void onFailed(RestfulError error) {
				    	DebugLog.logError(LOG_TAG, "transferR2PremiumTicketQrcode: onFailed()");
				    	// isIdle is not reset here; the failure dialog's OK, tag
				    	// confirm_fail_dialog, clears both flags.
				    	showDialogFragment(getConfirmFailFragment(error));
				    }
				});
			}
		});

		// When the receiver is already known or the screen is in swap mode, only the amount inputs
		// and the exchange button are needed, so the picker, QR, link, avatar, expiry and spacer
		// views are hidden.
		if (receiverContact != null || isR2Swap) {
			selectContactButton.setVisibility(View.GONE);
			hintOneText.setVisibility(View.GONE);
			shareQrButton.setVisibility(View.GONE);
			cancelButton.setVisibility(View.GONE);
			rr2ImageView.setVisibility(View.GONE);
			expiryText.setVisibility(View.GONE);
			LinearLayout space2 = view.findViewById(R.id.space2);
			space2.setVisibility(View.GONE);
		} else {
			expiryText.setVisibility(View.VISIBLE);
		}

		// The minus sign selects the not-enabled state, so disabled radio buttons are tinted gray
		// and enabled ones white; the more specific disabled entry is listed first so it matches
		// before the plain enabled one.
		int[][] states = new int[][] { new int[] { -android.R.attr.state_enabled },
									   new int[] { android.R.attr.state_enabled } };
		int[] colors = new int[] { Color.GRAY, Color.WHITE };
		ColorStateList myColorStateList = new ColorStateList(states, colors);
		ticketRadio.setButtonTintList(myColorStateList);
		voucherRadio.setButtonTintList(myColorStateList);

		// Clears both inputs and the payload amount and enables the inputs, so the screen starts
		// with no mode selected.
		setRedeemMode(MODE_NONE);
	}

	@Override
	public void onClickConfirmButton(String dialogTag, String key) {
		DebugLog.logDebug(LOG_TAG, "onClickConfirmButton()");
		
		switch (dialogTag) {
	        // isIdle is cleared before the check so the main buttons stay blocked while the
	        // transfer runs. isConfirmIdle ignores further OK taps until the transfer's callback
	        // resets it.
	        case "button_ok_dialog":
				isIdle = false;

	        	if (!isConfirmIdle) {
        			return ;
        		}

        		isConfirmIdle = false;
	            transferR2Premium();
	            break;
	        case "back_key_dialog":
				hideDialog();
				finishHostActivity();
	            break;
	        // Marks both flags busy in the same way as the transfer confirm and then starts no
	        // request from this tag.
	        case "exchange_key_dialog":
				isIdle = false;

	        	if (!isConfirmIdle) {
        			return ;
        		}

        		isConfirmIdle = false;
	            break;
			// Expiry and failure dialogs only free both flags and close, leaving the typed amount
			// so the user can retry.
			case "TAG_EXPIRED_DIALOG":
	        case "confirm_fail_dialog":
				isIdle = true;
                isConfirmIdle = true;
				hideDialog();
	            break;
			// Confirming the success dialog ends the flow and closes the host activity.
			case "getShareSuccessAndWaitReply":
				isIdle = true;
    			isConfirmIdle = true;
				hideDialog();
				finishHostActivity();
				break;
	        default:
	        	break;
		}
	}

	/**
	 * Runs only when an account expiry date is cached. The line shows the entry's endAt, in
	 * seconds, multiplied by 1000 to get milliseconds, and is hidden again in fake mode.
	 */
	private void refreshExpiryDate() {
		if (SharedPrefManager.getInstance().loadAccountExpiredDate() != null) {
	    	Activity activity = getActivity();
	        if (activity != null) {
	        	activity.runOnUiThread(new Runnable() {
	        		@Override
		            public void run() {
		                // The label can still be unbound when the server callback from onResume
		                // arrives, so the update is skipped in that case.
		                if (expiryText == null) return;
		                expiryText.setText(getString(R.string.label_text_type_2_next_due_date, WalletUtils.formatDateYearMonthDay(1000L * r2BoxContent.endAt)));
		                if (SharedPrefManager.getInstance().loadIsFakeMode()) {
		                	expiryText.setVisibility(View.GONE);
	                	}

		                SharedPrefManager.getInstance().isRR2Role();
		        	}
		        });
	        }
		}
	}

	/**
	 * Public reset: clears focus from both inputs, returns to no mode (which empties both inputs
	 * and zeroes payload counts), then reloads stock from the cache. Every UI step runs on the
	 * main thread.
	 */
	public void resetRedeemState() {
		Activity activity = getActivity();
		if (activity != null) {
			activity.runOnUiThread(new Runnable() {
				public void run() {
					DebugLog.logDebugIfEnabled(LOG_TAG, "clearFocus(): REDEEM_INIT");
					if (exchangeVoucherInput != null) exchangeVoucherInput.clearFocus();
					if (exchangeTicketInput != null) exchangeTicketInput.clearFocus();
					setRedeemMode(MODE_NONE);

					Set<String> r2BoxContentSet = SharedPrefManager.getInstance().loadR2BoxContentList();
	    			if (r2BoxContentSet == null || r2BoxContentSet.isEmpty()) {
	    				r2BoxContent.counts = 0;
	    				r2BoxContent.sub_counts = 0;
	    				refreshCounts();
	    				return ;
	    			}

	    			String[] strings = new String[r2BoxContentSet.size()];
	    			strings = r2BoxContentSet.toArray(strings);
	    			for (int i = 0; i < strings.length; ++i) {
	    				R2BoxContent r2BoxContent = new Gson().fromJson(strings[i], R2BoxContent.class);
	    				// This match is looser than the others: same category and rr2_uid with any
	    				// non-empty type, so the first such cached entry is taken even if its type
	    				// differs from the current one.
	    				if (!TextUtils.isEmpty(r2BoxContent.category) && r2BoxContent.category.equalsIgnoreCase("R2 Premium") &&
	    					r2BoxContent.rr2_uid.equalsIgnoreCase(RR2TicketShareFragment.this.r2BoxContent.rr2_uid) &&
	    					!TextUtils.isEmpty(r2BoxContent.type)) {
	    					RR2TicketShareFragment.this.r2BoxContent = r2BoxContent;
	    					refreshCounts();
	    					break;
	    				}
	    			}
				}
			});
		}
	}

	// 重新获取头像
	private void loadRR2Avatar(final ContactShortcut contact) {

        // Downloads the store avatar and redraws it when the download succeeds; a failure leaves
        // the image as it was.
        RR2Manager.getInstance().fanDownloadRR2Avatar(contact, new Callback.ContactShortcutCallback() {
			@Override
			public void onFail() {
				
			}

			@Override
			public void onSucceeded(ContactShortcut contactShortcut) {
				DebugLog.logDebugIfEnabled(LOG_TAG, "fanDownloadRR2Avatar = " + contactShortcut.getRR2FilePath());
				showRR2Avatar(contactShortcut);
			}
        });
	}

	private void showRR2Avatar(final ContactShortcut contactShortcut) {
		final Activity activity = getActivity();
		// Skipped when the activity is gone or finishing, because the redraw needs its UI thread
		// and resources.
		if (activity != null && !activity.isFinishing()) {
			activity.runOnUiThread(new Runnable() {
				public void run() {
					// The image is set up to three times: the downloaded file (or the default
					// drawable when the path is empty), then the map image, then the preference
					// image. The last non-null one stays on screen.
					if (!TextUtils.isEmpty(contactShortcut.getRR2FilePath())) {
						Bitmap bitmap = BitmapFactory.decodeFile(contactShortcut.getRR2FilePath());
	            		rr2ImageView.setImageBitmap(bitmap);
	            	} else {
	            		BitmapDrawable drawable = (BitmapDrawable) (getActivity()).getDrawable(R.drawable.rr2_2_big);
	            		Bitmap bitmap = drawable.getBitmap();
	            		rr2ImageView.setImageBitmap(bitmap);
	            	}

					Bitmap bitmap2 = SwitchboardManager.getInstance().getContactRR2HeadImageFromUidMap(contactShortcut.getUid());
					if (bitmap2 != null) {
						DebugLog.logDebugIfEnabled(LOG_TAG, "getContactRR2HeadImageFromUidMap: bitmap3");
						rr2ImageView.setImageBitmap(bitmap2);
					}

					Bitmap bitmapFromPreference = SwitchboardManager.getInstance().getContactRR2HeadImageFromSharePref(contactShortcut.getUid());
					if (bitmapFromPreference != null) {
						rr2ImageView.setImageBitmap(bitmapFromPreference);
					}
				}
			});
		}
	}

	/**
	 * Redraws both stock labels from r2BoxContent on the UI thread, so callbacks on other threads
	 * can call it; fake mode again forces zeros.
	 */
	private void refreshCounts() {
	    Activity activity = getActivity();
	    if (activity != null) {
	        activity.runOnUiThread(new Runnable() {
	            public void run() {
		            ticketText.setText(getString(R.string.label_text_rr2_ticket_input, r2BoxContent.type, r2BoxContent.counts));
					voucherText.setText(getString(R.string.label_text_r2_premium_exchange_input_redeem_voucher, r2BoxContent.sub_counts));

					if (SharedPrefManager.getInstance().loadIsFakeMode()) {
						ticketText.setText(getString(R.string.label_text_r2_premium_exchange_input_redeem_ticket, 0));
						voucherText.setText(getString(R.string.label_text_r2_premium_exchange_input_redeem_voucher, 0));
					}
	            }
	        });
	    }
	}

	/**
	 * On premium_share it reloads stock from the server and applies the first cached entry whose
	 * category, rr2_uid, non-empty type and sub_type all match the current entry. Unlike the
	 * refresh in onViewCreated, it leaves the payload untouched.
	 */
	private BroadcastReceiver shareReceiver = new BroadcastReceiver() {
	    @Override
	    public void onReceive(Context context, Intent intent) {
	    	if (intent.getAction().equals("premium_share")) {
	    		RubyCloudManager.getInstance().getR2BoxContent(rr2Contact.getUid(), new Callback.NormalCallback() {
					@Override
					public void onFail() {
						
					}
					@Override
					public void onSucceeded() {
		    			Set<String> r2BoxContentSet = SharedPrefManager.getInstance().loadR2BoxContentList();
		    			if (r2BoxContentSet == null || r2BoxContentSet.isEmpty()) {
		    				r2BoxContent.counts = 0;
		    				r2BoxContent.sub_counts = 0;
		    				refreshCounts();
		    				return ;
		    			}

		    			String[] strings = new String[r2BoxContentSet.size()];
		    			strings = r2BoxContentSet.toArray(strings);
		    			for (int i = 0; i < strings.length; ++i) {
		    				R2BoxContent r2BoxContent = new Gson().fromJson(strings[i], R2BoxContent.class);
		    				if (!TextUtils.isEmpty(r2BoxContent.category) && r2BoxContent.category.equalsIgnoreCase("R2 Premium") &&
		    					r2BoxContent.rr2_uid.equalsIgnoreCase(RR2TicketShareFragment.this.r2BoxContent.rr2_uid) &&
		    					!TextUtils.isEmpty(r2BoxContent.type) &&
		    					r2BoxContent.type.equalsIgnoreCase(RR2TicketShareFragment.this.r2BoxContent.type) &&
		    					r2BoxContent.sub_type.equalsIgnoreCase(RR2TicketShareFragment.this.r2BoxContent.sub_type)) {
		    					RR2TicketShareFragment.this.r2BoxContent = r2BoxContent;
		    					refreshCounts();
		    					break;
		    				}
		    			}

		    			// Counts every cached entry, not only the matching ones.
		    			int count = r2BoxContentSet.size();
		    			DebugLog.logDebugFormat(LOG_TAG, "broadcastReceiver: count = %d", count);
					}
				});
	    	}
	    }
	};

	// 点击兑换按钮后，显示确认转赠的对话框
    private MessageDialogFragment getConfirmFragment(Context context) {
        DebugLog.logDebug(LOG_TAG, "getConfirmFragment()");

        // Returns null and frees isIdle when there is no usable payload or type, so the caller's
        // button is not left blocked.
        if (redeemPayloads == null) {
            isIdle = true;
            return null;
        }
        if (redeemPayloads.get(0) == null) {
            isIdle = true;
            return null;
        }

        String type = redeemPayloads.get(0).type;
        if (TextUtils.isEmpty(type)) {
            isIdle = true;
            return null;
        }

		int counts = redeemPayloads.get(0).counts;

        MessageDialogFragment dialogFragment = new MessageDialogFragment();
        dialogFragment.setListener(this);
        Bundle bundle = new Bundle();
        bundle.putString("dialog_tag", "button_ok_dialog");
        bundle.putBoolean("support_description", true);
        bundle.putBoolean("support_cancel_button", true);

        // premium_ticket gets the ticket title and any other type the voucher title; both
        // descriptions use the same format with the amount and the type string.
        if (type.equalsIgnoreCase("premium_ticket")) {
		    bundle.putString("title_text", context.getString(R.string.dialog_title_share_r2_primium_ticket_confirm));
		    bundle.putString("description_text", context.getString(R.string.dialog_message_share_rr2_type2_ticket_confirm, counts, redeemPayloads.get(0).type));
		} else {
		    bundle.putString("title_text", context.getString(R.string.dialog_title_share_r2_primium_voucher_confirm));
		    bundle.putString("description_text", context.getString(R.string.dialog_message_share_rr2_type2_ticket_confirm, counts, redeemPayloads.get(0).type));
		}
        
        bundle.putString("confirm_button_text", context.getString(R.string.ok));
        bundle.putString("cancel_button_text", context.getString(R.string.cancel));
        dialogFragment.setArguments(bundle);
        return dialogFragment;
    }

    /**
     * Swap mode only: returns the entry, a position and the typed amount to the caller as
     * RESULT_OK and finishes. Position is 0 for premium_ticket, 1 for promotion_ticket and 2 for
     * any other type, so a type of "gift" yields 2.
     */
    private void finishWithR2Swap() {
		DebugLog.logDebug(LOG_TAG, "getR2SwapResult()");

		if (redeemPayloads == null) {
            isIdle = true;
            return;
        }
        if (redeemPayloads.get(0) == null) {
            isIdle = true;
            return;
        }

        String type = redeemPayloads.get(0).type;
        if (TextUtils.isEmpty(type)) {
            isIdle = true;
            return;
        }

		int counts = redeemPayloads.get(0).counts;

		int position;
		if (type.equalsIgnoreCase("premium_ticket")) {
			position = 0;
		} else if (type.equalsIgnoreCase("promotion_ticket")) {
			position = 1;
		} else {
			position = 2;
		}

		Intent intent = new Intent();
        // The whole entry goes back as JSON, not only the payload, so the caller also gets rr2_uid
        // and the stock counts.
        intent.putExtra("KEY_SELECTED_NFT_R2BOX_CONTENT", new Gson().toJson(r2BoxContent));
		intent.putExtra("KEY_SELECTED_NFT_R2BOX_POSITION", position);
		intent.putExtra("KEY_SELECTED_NFT_R2BOX_COUNTS", counts);
		getActivity().setResult(Activity.RESULT_OK, intent);
		getActivity().finish();

		isIdle = true;
        isConfirmIdle = true;
    }

	// 兑换按钮转移开始后，显示已发出转移消息的对话框
    private MessageDialogFragment getShareSuccessFragment(int counts, String receiverName) {
	    DebugLog.logDebug(LOG_TAG, "getShareSuccessAndWaitReply()");
		
		if (redeemPayloads == null) {
            return null;
        }
        if (redeemPayloads.get(0) == null) {
            return null;
        }

        String type = redeemPayloads.get(0).type;
        if (TextUtils.isEmpty(type)) {
            return null;
        }

	    // Strings come from the helper's context instead of the fragment's, since this runs inside
	    // a network callback.
	    Context context = ApplicationContextHelper.getInstance().getContext();

	    MessageDialogFragment dialogFragment = new MessageDialogFragment();
	    dialogFragment.setListener(this);
	    Bundle bundle = new Bundle();
	    bundle.putString("dialog_tag", "getShareSuccessAndWaitReply");
	    bundle.putBoolean("support_description", true);
	    bundle.putBoolean("support_cancel_button", false);

	    if (type.equalsIgnoreCase("premium_ticket")) {
	    	bundle.putString("title_text", context.getString(R.string.dialog_title_share_r2_premiun_ticket_to_contact_success));
			bundle.putString("description_text", context.getString(R.string.dialog_message_share_rr2_type2_ticket_to_contact_success, counts, redeemPayloads.get(0).type, receiverName));
		} else {
			bundle.putString("title_text", context.getString(R.string.dialog_title_share_r2_premiun_voucher_to_contact_success));
			bundle.putString("description_text", context.getString(R.string.dialog_message_share_rr2_type2_ticket_to_contact_success, counts, redeemPayloads.get(0).type, receiverName));
		}
	    
	    bundle.putString("confirm_button_text", context.getString(R.string.ok));
	    bundle.putString("cancel_button_text", context.getString(R.string.cancel));
	    dialogFragment.setArguments(bundle);
	    return dialogFragment;
	}

	// 转赠失败时，显示错误消息
    private MessageDialogFragment getConfirmFailFragment(RestfulError error) {
        DebugLog.logDebug(LOG_TAG, "getConfirmFailFragment()");

        // Each early return frees both flags, because no dialog will be shown to free them later.
        if (redeemPayloads == null) {
            isIdle = true;
            isConfirmIdle = true;
            return null;
        }
        if (redeemPayloads.get(0) == null) {
            isIdle = true;
            isConfirmIdle = true;
            return null;
        }

        String type = redeemPayloads.get(0).type;
        if (TextUtils.isEmpty(type)) {
            isIdle = true;
            isConfirmIdle = true;
            return null;
        }

		Context context = ApplicationContextHelper.getInstance().getContext();

	    int errorCode = error.getErrorCode();
	    boolean isPremium = type.equalsIgnoreCase("premium_ticket");
	    String errorMessage = RestfulError.getRR2TicketRedeemAndShareErrMsg(context, errorCode, type);

        MessageDialogFragment dialogFragment = new MessageDialogFragment();
        dialogFragment.setListener(this);
        Bundle bundle = new Bundle();
        bundle.putString("dialog_tag", "confirm_fail_dialog");
        bundle.putBoolean("support_description", true);
        bundle.putBoolean("support_cancel_button", false);

        if (isPremium) {
			bundle.putString("title_text", context.getString(R.string.dialog_title_share_r2_premiun_ticket_to_contact_fail));
		    bundle.putString("description_text", context.getString(R.string.dialog_message_share_rr2_type2_ticket_to_contact_fail, redeemPayloads.get(0).type, errorCode));
		} else {
			bundle.putString("title_text", context.getString(R.string.dialog_title_share_r2_premiun_voucher_to_contact_fail));
		    bundle.putString("description_text", context.getString(R.string.dialog_message_share_rr2_type2_ticket_to_contact_fail, redeemPayloads.get(0).type, errorCode));
		}
        
        if (!TextUtils.isEmpty(errorMessage)) {
        	bundle.putString("description_text", errorMessage);
        }

        bundle.putString("confirm_button_text", context.getString(R.string.ok));
        bundle.putString("cancel_button_text", context.getString(R.string.cancel));
        dialogFragment.setArguments(bundle);
        return dialogFragment;
    }

	// 确认弹框后，请求转移2.0券，并发送本地消息
    private void transferR2Premium() {
        DebugLog.logDebug(LOG_TAG, "transferR2Premium()");

        if (receiverContact == null) {
            return;
        }

        // Amount, type and subtype are copied into finals before the request, so edits made while
        // it runs cannot change what the dialog and the message record.
        final int ticket = redeemPayloads.get(0).counts;
        final String type = redeemPayloads.get(0).type;
        final String subtype = redeemPayloads.get(0).sub_type;

        RubyCloudApi.getInstance().transferR2PremiumTicket(false, rr2Contact.getUid(), type, subtype, receiverContact.getEmail(), ticket, new Callback.DefaultCallback() {
	        @Override
	        public void onSucceeded(Object data) {
	        	TransferPremiumTicketResp resp = (TransferPremiumTicketResp) data;
	        	DebugLog.logDebug(LOG_TAG, "transferR2PremiumTicket: onSucceeded()");

        	    String jsonResult =  new Gson().toJson(resp);
        	    DebugLog.logDebugIfEnabled(LOG_TAG, "transferR2PremiumTicket = " + jsonResult);

				if (getActivity() != null) {
		    		getActivity().runOnUiThread(new Runnable() {
		    			@Override
		    			public void run() {
		    				isTransferred = true;
		    			}
		    		});
		    	}

	        	isIdle = true;
				isConfirmIdle = true;

	        	// Without a transaction id there is nothing to describe, so no dialog or message
	        	// follows, although both flags are already free.
	        	if (resp == null || TextUtils.isEmpty(resp.transaction_id)) {
	        		return;
	        	}

	        	showDialogFragment(getShareSuccessFragment(ticket, receiverContact.getUsername()));

	        	// The item mirrors the server reply and the request values; it is sent as
	        	// encrypted text and also attached as JSON in the push built by
	        	// addTransferLogAndPush.
	        	R2BoxPremiumTransferItem r2BoxPremium = new R2BoxPremiumTransferItem();
	        	r2BoxPremium.r2PremiumTransferTransactionId = resp.transaction_id;
	        	r2BoxPremium.status = 1;
	        	r2BoxPremium.r2PremiumCounts = ticket;
	        	r2BoxPremium.r2PremiumType = type;
	        	r2BoxPremium.r2PremiumSubtype = subtype;
	        	r2BoxPremium.r2PremiumTransferTransferExpiry = resp.transfer_expiry;
	        	r2BoxPremium.receiverEmail = receiverContact.getEmail();
	        	r2BoxPremium.rr2_uid = rr2Contact.getUid();
	        	r2BoxPremium.rr2_store_name = r2BoxContent.rr2_store_name;
	        	r2BoxPremium.rr2Email = r2BoxContent.rr2Email;
		    	encryptTransferItem(r2BoxPremium, receiverContact.getEmail());
	        }

	        @Override
	        public void onFailed(RestfulError error) {
	        	DebugLog.logError(LOG_TAG, "transferR2PremiumTicket: onFailed()");
	        	showDialogFragment(getConfirmFailFragment(error));
	        }
	    });
    }

    // 放转移消息到队列里
	private void addTransferLogAndPush(final ContactShortcut sender, final ContactShortcut receiver,
									   final String text,
									   final R2BoxPremiumTransferItem r2BoxPremiumTransferItem) {
		DebugLog.logDebug(LOG_TAG, "addTransferR2BoxPremiumItemLogAndSendPush()");
		
		RubyLogManager.getInstance().addSendR2BoxPremiumMsgLog(receiver.getAutoDeleteMsgEnable(),
									   sender,
			                           receiver,
			                           text,
			                           r2BoxPremiumTransferItem.r2PremiumTransferTransactionId,
			                           r2BoxPremiumTransferItem.status,
									   new OnRubyLogCallback() {
		    @Override
		    public void onDeleteLog(final LogItem logItem) {

		    }

		    @Override
		    public void onLogList(final List logItems) {

		    }

		    @Override
		    public void onPostLog(final LogItem logItem) {
		        DebugLog.logDebug(LOG_TAG, "send transfer credit: logItem.id = " + logItem.getId());

		        // The posted log becomes the contact's latest entry, and its message id goes into
		        // the command so both sides refer to the same message.
		        SwitchboardManager.getInstance().setLastLogToContact(logItem);

		        JSONObject jsonObject = new JSONObject();
		        JsonHelper.putObject(jsonObject, "cmd", "ext_d2_box_r2_premium_transfer");
		        JsonHelper.putObject(jsonObject, "text", text);
		        JsonHelper.putObject(jsonObject, "from", sender.getSipAccount());
		        // text carries the encrypted payload, while inputString carries the item as Gson
		        // JSON; status and transaction id are also copied to top-level keys.
		        JsonHelper.putObject(jsonObject, "inputString", new Gson().toJson(r2BoxPremiumTransferItem));
		        JsonHelper.putObject(jsonObject, "messageId", logItem.getMessageId());
		        JsonHelper.putInt(jsonObject,"r2PremiumTransferStatus", r2BoxPremiumTransferItem.status);
		        JsonHelper.putObject(jsonObject, "r2PremiumTransferTransactionId", r2BoxPremiumTransferItem.r2PremiumTransferTransactionId);
				JsonHelper.putBoolean(jsonObject,"bAutoDeleteLogPolicyEnabled", receiver.getAutoDeleteMsgEnable());
		        // bSentForSupporter is added only for receivers of R9 support type; for others the
		        // key is absent.
		        if (receiver.isTypeR9Support()) {
		            JsonHelper.putBoolean(jsonObject, "bSentForSupporter", true);
		        }
		        
		        Intent mIntent = new Intent("voip_send_r2_box_premium_transfer");
		        mIntent.putExtra("account", receiver.getSipAccount());
		        mIntent.putExtra("send_text", jsonObject.toString());
		        mIntent.putExtra("log_item", logItem.LogItemToJsonString());
		        mIntent.setClass(getActivity(), VoipService.class);
		        getActivity().startService(mIntent);

		        Intent intent = new Intent("premium_d2box");
		        getActivity().sendBroadcast(intent);
		    }
		});
	}

	// 加密后再放到本地消息队列里
	private void encryptTransferItem(final R2BoxPremiumTransferItem inputString, final String toMail) {
		DebugLog.logDebug(LOG_TAG, "encryptTransferR2BoxPremiumItemAndAddLog()");
		
		final ContactShortcut senderContact = SwitchboardManager.getInstance().getContactByMailFromMap(toMail);
	    // An unknown recipient, a missing owner or an encryption failure ends here with a log line
	    // only, so no chat message is sent although the server transfer already succeeded.
	    if (senderContact == null) {
	        Log.e(LOG_TAG, "receive text: senderContact is null");
	        return;
	    }

	    final List<String> uidList = new ArrayList<>();
	    final List<byte[]> publicKeyList = new ArrayList<>();
	    final String text = new Gson().toJson(inputString);

	    final ContactShortcut owner = SharedPrefManager.getInstance().loadSignUpContact();
	    if (owner != null) {
	        uidList.add(owner.getUid());
	        // Public keys are stored as hex strings and converted to raw bytes for the crypto
	        // manager.
	        publicKeyList.add(DataUtil.hexStringToBytes(owner.getPublicKey()));
	        uidList.add(senderContact.getUid());
	        publicKeyList.add(DataUtil.hexStringToBytes(senderContact.getPublicKey()));
	        
	        FileCryptoManager.getInstance().encryptTextWithKeys(text, uidList, publicKeyList, new EncryptCallback3() {
	            @Override
	            public void onFailed(int code, String message) {
	                Log.w(LOG_TAG, "onFailed: error = " + code + ", reason = " + message);
	            }

	            @Override
	            public void onTextEncrypted(String encryptedText, String miniText, String textSign, String iv) {
	            	addTransferLogAndPush(owner, senderContact, encryptedText, inputString);
	            }
	        });
	    } else {
	        Log.w(LOG_TAG, "NPE handle");
	    }
	}

	/**
	 * Decides whether the exchange button is enabled: the inputs must be bound, fake mode off, and
	 * payload counts above 0. Then either swap mode (TokenB always passes) or a chosen receiver
	 * must hold, with the checked radio's stock at least the typed amount. Example: stock counts
	 * 5, ticket radio checked, typed 3 gives true; typed 7 gives false.
	 */
	private boolean canShareTicket() {
		if (exchangeTicketInput == null || exchangeVoucherInput == null) {
			return false;
		}

		if (SharedPrefManager.getInstance().loadIsFakeMode()) {
        	return false;
        }

		String input_ticket = exchangeTicketInput.getText().toString().trim();
		int inputTicketInt = 0;
		if (!TextUtils.isEmpty(input_ticket)) {
			// The text is parsed as a long and narrowed to int, so an empty field counts as 0.
			inputTicketInt = (int) Long.parseLong(input_ticket);
		}

		String input_voucher = exchangeVoucherInput.getText().toString().trim();
		int inputVoucherInt = 0;
		if (!TextUtils.isEmpty(input_voucher)) {
			inputVoucherInt = (int) Long.parseLong(input_voucher);
		}

		if (redeemPayloads == null) {
            return false;
        }
        if (redeemPayloads.get(0) == null) {
            return false;
        }

		if (isR2Swap && r2BoxContent != null && redeemPayloads.get(0).counts > 0) {
			// 输入值要小于库存值
			DebugLog.logDebugFormatIfEnabled(LOG_TAG, "counts = %d, tickets = %d", r2BoxContent.counts, inputTicketInt);

			DebugLog.logDebugFormatIfEnabled(LOG_TAG, "sub_counts = %d, vouchers = %d", r2BoxContent.sub_counts, inputVoucherInt);

			if (isR2SwapTokenB) {
				// TokenB 时不检测库存
				return true;
			} else {
				if (ticketRadio.isChecked() && r2BoxContent.counts >= inputTicketInt) {
					return true;
				} else if (voucherRadio.isChecked() && r2BoxContent.sub_counts >= inputVoucherInt) {
					return true;
				}
			}
		}

		// Outside swap mode a receiver is required; stock equal to the typed amount is allowed, so
		// 5 of 5 passes.
		if (receiverContact != null && r2BoxContent != null && redeemPayloads.get(0).counts > 0) {
			// 输入值要小于库存值
			DebugLog.logDebugFormatIfEnabled(LOG_TAG, "counts = %d, tickets = %d", r2BoxContent.counts, inputTicketInt);

			DebugLog.logDebugFormatIfEnabled(LOG_TAG, "sub_counts = %d, vouchers = %d", r2BoxContent.sub_counts, inputVoucherInt);

			if (ticketRadio.isChecked() && r2BoxContent.counts >= inputTicketInt) {
				return true;
			} else if (voucherRadio.isChecked() && r2BoxContent.sub_counts >= inputVoucherInt) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Same stock check as canShareTicket without the receiver or swap condition. It enables the QR
	 * and link buttons, which send to no specific contact.
	 */
	private boolean canExchangeTicket() {
		if (exchangeTicketInput == null || exchangeVoucherInput == null) {
			return false;
		}

		if (SharedPrefManager.getInstance().loadIsFakeMode()) {
        	return false;
        }

		String input_ticket = exchangeTicketInput.getText().toString().trim();
		int inputTicketInt = 0;
		if (!TextUtils.isEmpty(input_ticket)) {
			inputTicketInt = (int) Long.parseLong(input_ticket);
		}

		String input_voucher = exchangeVoucherInput.getText().toString().trim();
		int inputVoucherInt = 0;
		if (!TextUtils.isEmpty(input_voucher)) {
			inputVoucherInt = (int) Long.parseLong(input_voucher);
		}

		if (redeemPayloads == null) {
            return false;
        }
        if (redeemPayloads.get(0) == null) {
            return false;
        }

		if (r2BoxContent != null && redeemPayloads.get(0).counts > 0) {
			// 输入值要小于库存值
			DebugLog.logDebugFormatIfEnabled(LOG_TAG, "counts = %d, tickets = %d", r2BoxContent.counts, inputTicketInt);

			DebugLog.logDebugFormatIfEnabled(LOG_TAG, "sub_counts = %d, vouchers = %d", r2BoxContent.sub_counts, inputVoucherInt);

			if (ticketRadio.isChecked() && r2BoxContent.counts >= inputTicketInt) {
				return true;
			} else if (voucherRadio.isChecked() && r2BoxContent.sub_counts >= inputVoucherInt) {
				return true;
			}
		}

		return false;
	}

	@Override
	public void afterTextChanged(Editable s) {}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

	/**
	 * Shared by both inputs. The voucher value is written after the ticket value, so the voucher
	 * amount wins if both are non-empty; setRedeemMode clears the other field, so normally only
	 * one is set. Example: ticket "3" and voucher "" give counts 3, and both empty give 0.
	 */
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		String input_ticket = exchangeTicketInput.getText().toString().trim();
		if (!TextUtils.isEmpty(input_ticket)) {
			redeemPayloads.get(0).counts = (int) Long.parseLong(input_ticket);
		}

		String input_voucher = exchangeVoucherInput.getText().toString().trim();
		if (!TextUtils.isEmpty(input_voucher)) {
			redeemPayloads.get(0).counts = (int) Long.parseLong(input_voucher);
		}

		if (TextUtils.isEmpty(input_voucher) && TextUtils.isEmpty(input_ticket)) {
			redeemPayloads.get(0).counts = 0;
		}

	    String jsonResult =  new Gson().toJson(redeemPayloads.get(0));
	    DebugLog.logDebugIfEnabled(LOG_TAG, "mR2BoxRedeemList = " + jsonResult);

		if (getActivity() != null) {
    		// Both checks read the radio state and the inputs, so they run on the UI thread after
    		// the payload is updated; the exchange button follows canShareTicket, while the QR and
    		// link buttons follow canExchangeTicket.
    		getActivity().runOnUiThread(new Runnable() {
    			@Override
    			public void run() {
    				if (canShareTicket()) {
						exchangeButton.setEnabled(true);
					} else {
						exchangeButton.setEnabled(false);
					}

					if (canExchangeTicket()) {
						shareQrButton.setEnabled(true);
						cancelButton.setEnabled(true);
					} else {
						shareQrButton.setEnabled(false);
						cancelButton.setEnabled(false);
					}
    			}
    		});
    	}
	}

	private void hideKeyboard() {
       	// Hides the soft keyboard for each bound input's window, whichever input had it open.
       	InputMethodManager inputManager = (InputMethodManager) ApplicationContextHelper.getInstance().getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

      	if (exchangeTicketInput != null) {
      		inputManager.hideSoftInputFromWindow(exchangeTicketInput.getWindowToken(), 0);
      	}

      	if (exchangeVoucherInput != null) {
      		inputManager.hideSoftInputFromWindow(exchangeVoucherInput.getWindowToken(), 0);
      	}
    }

    /**
     * Applies a mode to the widgets: it checks one radio, or none, and clears the other input;
     * MODE_NONE also clears both inputs and zeroes payload counts. Any other value changes only
     * redeemMode.
     */
    private void setRedeemMode(int mode) {
    	redeemMode = mode;

    	switch (redeemMode) {
    		case MODE_NONE:
            	ticketRadio.setChecked(false);
				voucherRadio.setChecked(false);
				ticketRadio.setEnabled(true);
				voucherRadio.setEnabled(true);
				exchangeTicketInput.setEnabled(true);
				exchangeVoucherInput.setEnabled(true);
				// Clearing text fires onTextChanged, which re-evaluates the buttons after the
				// payload is zeroed.
				exchangeTicketInput.setText("");
				exchangeVoucherInput.setText("");
				redeemPayloads.get(0).counts = 0;
				ticketText.setTextColor(getResources().getColor(R.color.white));
				voucherText.setTextColor(getResources().getColor(R.color.white));
    			break;
    		case MODE_TICKET:
            	ticketRadio.setChecked(true);
				voucherRadio.setChecked(false);
				ticketRadio.setEnabled(true);
				voucherRadio.setEnabled(true);
				exchangeTicketInput.setEnabled(true);
				exchangeVoucherInput.setEnabled(true);
				exchangeVoucherInput.setText("");
				// Disabled after the other field is cleared, so any re-enable from the
				// onTextChanged that the clear set off is undone until the next edit in the active
				// field.
				exchangeButton.setEnabled(false);
				ticketText.setTextColor(getResources().getColor(R.color.white));
				voucherText.setTextColor(getResources().getColor(R.color.white));
    			break;
    		case MODE_VOUCHER:
    			ticketRadio.setChecked(false);
				voucherRadio.setChecked(true);
				ticketRadio.setEnabled(true);
				voucherRadio.setEnabled(true);
				exchangeTicketInput.setEnabled(true);
				exchangeVoucherInput.setEnabled(true);
				exchangeTicketInput.setText("");
				exchangeButton.setEnabled(false);
				ticketText.setTextColor(getResources().getColor(R.color.white));
				voucherText.setTextColor(getResources().getColor(R.color.white));
    			break;
			default:
				break;
    	}
    }

    // 点击R2.0兑换按钮后显示的弹框
	private MessageDialogFragment getExchangeFragment(Context context) {
        DebugLog.logDebug(LOG_TAG, "getExchangeFragment()");

        if (!ticketRadio.isChecked()) {
        	return null;
        }

		int counts = redeemPayloads.get(0).counts;

        MessageDialogFragment dialogFragment = new MessageDialogFragment();
        dialogFragment.setListener(this);
        Bundle bundle = new Bundle();
        bundle.putString("dialog_tag", "exchange_key_dialog");
        bundle.putBoolean("support_description", true);
        bundle.putBoolean("support_cancel_button", true);
        bundle.putString("title_text", context.getString(R.string.dialog_title_exchange_r2_primium_ticket_to_voucher_confirm));
	    bundle.putString("description_text", context.getString(R.string.dialog_message_exchange_r2_primium_ticket_to_voucher_confirm, counts, counts * 3));
        bundle.putString("confirm_button_text", context.getString(R.string.ok));
        bundle.putString("cancel_button_text", context.getString(R.string.cancel));
        dialogFragment.setArguments(bundle);
        return dialogFragment;
    }
}
