/*
 * Shows two trusted accounts in read-only fields and lets the user replace either one through a
 * contact picker. onCreate fills the fields from SharedPrefManager's cached values, then asks
 * RubyCloudApi for the current list. On success the UI thread shows each entry, using the contact
 * username when SwitchboardManager knows the address, caches both values and starts a user-info
 * lookup per slot. Each picker button opens ContactPickerActivity, and onActivityResult sends the
 * cached old account and the selected one to replaceVipAccount, then updates that slot the same
 * way or shows a failure dialog. The trustedEmails array, the two fields and the cached values are
 * shared by all these paths.
 */
package bramevio.trueme.ui.rr2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;

import bramevio.trueme.cloud.ruby.Callback;
import bramevio.trueme.cloud.ruby.RubyCloudApi;
import bramevio.trueme.cloud.ruby.model.GetVipAccounts;
import bramevio.trueme.cloud.ruby.model.ReplaceVipAccountResponse;
import bramevio.trueme.cloud.ruby.model.RestfulError;
import bramevio.trueme.model.ApplicationContextHelper;
import bramevio.trueme.model.SharedPrefManager;
import bramevio.trueme.model.SwitchboardManager;
import bramevio.trueme.model.models.ContactShortcut;
import bramevio.trueme.newfile.ContactPickerActivity;
import bramevio.trueme.ui.widget.BaseAppCompatActivity;
import bramevio.trueme.ui.widget.MessageDialogFragment;

import com.fiziico.r2.R;
import com.google.gson.Gson;

import util.AppLogger;
import app.util.FabricEvents;
import app.util.WalletUtils;

public class RR2StaffSettingActivity extends BaseAppCompatActivity implements View.OnClickListener,
        MessageDialogFragment.DialogListener, TextView.OnEditorActionListener {

	static final String TAG = AppLogger.getTagPrefix() + "RR2StaffSettingActivity";

	/**
	 * Package-private so R2UserInfoCallback and UpdateTextColorRunnable can recolor them; slot 1
	 * in those classes means this field, slot 2 the next.
	 */
	EditText firstEmailField;
	EditText secondEmailField;
	private Button pickerButton1;
	private Button pickerButton2;


	/**
	 * Index 0 is the first slot's account and index 1 the second. onCreate replaces the whole
	 * array with the server list, and each picker click refreshes it from the cache so the picker
	 * receives both current accounts.
	 */
	private String[] trustedEmails = new String[2];

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		AppLogger.logDebug(TAG, "onCreate()");
		super.onCreate(savedInstanceState);

		setContentView(R.layout.freemium_restore_user_token_fragment);

		View actionbar = findViewById(R.id.freemium_actionbar);
		TextView title = (TextView) actionbar.findViewById(R.id.title);
		title.setText(R.string.page_title_invitation_code_set_trust_key);

		AppCompatImageView backButton = (AppCompatImageView) actionbar.findViewById(R.id.back);
		backButton.setColorFilter(getResources().getColor(R.color.status_bar_background_group));
		backButton.setOnClickListener(this);

		firstEmailField = (EditText) findViewById(R.id.vip_invite_code);
		// The fields start disabled and gray. Their text changes only through the server list or a
		// replacement, and their color only through a user-info lookup.
		firstEmailField.setEnabled(false);
		firstEmailField.setTextColor(Color.GRAY);
		firstEmailField.setText(SharedPrefManager.getInstance().loadVipAccount1());
		firstEmailField.setOnEditorActionListener(this);
		firstEmailField.setLongClickable(false);
		// Returning false from onCreateActionMode stops the selection action mode from starting,
		// so together with the disabled long click no copy or paste menu appears.
		firstEmailField.setCustomSelectionActionModeCallback(new ActionMode.Callback() {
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
		secondEmailField = (EditText) findViewById(R.id.vip_invite_code2);
		secondEmailField.setEnabled(false);
		secondEmailField.setTextColor(Color.GRAY);
		secondEmailField.setText(SharedPrefManager.getInstance().loadVipAccount2());
		secondEmailField.setOnEditorActionListener(this);
		secondEmailField.setLongClickable(false);
		// Same blocking of the selection menu as for the first field.
		secondEmailField.setCustomSelectionActionModeCallback(new ActionMode.Callback() {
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

		pickerButton1 = (Button) findViewById(R.id.button_picker_1);
		pickerButton2 = (Button) findViewById(R.id.button_picker_2);


		pickerButton1.setBackground(getResources().getDrawable(R.drawable.button_casper_light_blue));
		pickerButton1.setEnabled(true);
		pickerButton2.setBackground(getResources().getDrawable(R.drawable.button_casper_light_blue));
		pickerButton2.setEnabled(true);

		// If this request fails, the cached values set above stay on screen, because onFailed only
		// logs.
		RubyCloudApi.getInstance().getVipAccounts(new Callback.DefaultCallback<GetVipAccounts>() {
			@Override
			public void onSucceeded(GetVipAccounts getVipAccounts) {
				AppLogger.logDebug(TAG, "getVipAccounts: onSucceeded()");
				AppLogger.logDebugIfEnabled(TAG, "getVipAccounts = " + new Gson().toJson(getVipAccounts));

				// Field updates, cache writes and follow-up lookups all run through runOnUiThread,
				// so views are changed on the UI thread.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {

						// Only indexes 0 and 1 are read, so the server list is expected to hold at
						// least two entries.
						trustedEmails = getVipAccounts.list;

						// Example: if the map has a contact for the first address, the field shows
						// that contact's username. The array and the cache keep the raw address,
						// which is what the replace request later sends.
						ContactShortcut contactShortcut1 = SwitchboardManager.getInstance().getContactByMailFromMap(trustedEmails[0]);
						if (contactShortcut1 != null) {
							firstEmailField.setText(contactShortcut1.getUsername());
						} else {
							firstEmailField.setText(trustedEmails[0]);
						}

						ContactShortcut contactShortcut2 = SwitchboardManager.getInstance().getContactByMailFromMap(trustedEmails[1]);
						if (contactShortcut2 != null) {
							secondEmailField.setText(contactShortcut2.getUsername());
						} else {
							secondEmailField.setText(trustedEmails[1]);
						}

						// Cached so the next onCreate can show these values before the server
						// answers, and so the picker and replace flows can read them.
						SharedPrefManager.getInstance().saveVipAccount1(trustedEmails[0]);
						SharedPrefManager.getInstance().saveVipAccount2(trustedEmails[1]);

						fetchR2UserInfo(trustedEmails[0], 1);
						fetchR2UserInfo(trustedEmails[1], 2);
					}
				});
			}

			@Override
			public void onFailed(RestfulError error) {
				AppLogger.logDebug(TAG, "getVipInvitationList: onFailed()");
			}
		});

		pickerButton1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				// Without a network, a toast is shown and the picker is not opened.
				if (!WalletUtils.isNetworkAvailable(getApplicationContext())) {
					showMessageById(R.string.toast_message_check_network_error, false);
					return;
				}

				// An empty cached value does not overwrite the array, so an entry already taken
				// from the server list survives.
				String trust1 = SharedPrefManager.getInstance().loadVipAccount1();
				if (!TextUtils.isEmpty(trust1)) {
					trustedEmails[0] = trust1;
				}

				String trust2 = SharedPrefManager.getInstance().loadVipAccount2();
				if (!TextUtils.isEmpty(trust2)) {
					trustedEmails[1] = trust2;
				}

				Intent intent = new Intent(RR2StaffSettingActivity.this, ContactPickerActivity.class);
				intent.putExtra("extra_multi_mode", false);
				intent.putExtra("extra_freemium_mode", true);
				// Both accounts are passed no matter which slot is being replaced.
				intent.putExtra("extra_freemium_trust_list", trustedEmails);
				// The request code 1017 marks the first slot in onActivityResult.
				startActivityForResult(intent, 1017);
			}
		});

		// Identical to the first button's listener except for request code 1018, which marks the
		// second slot.
		pickerButton2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				if (!WalletUtils.isNetworkAvailable(getApplicationContext())) {
					showMessageById(R.string.toast_message_check_network_error, false);
					return;
				}

				String trust1 = SharedPrefManager.getInstance().loadVipAccount1();
				if (!TextUtils.isEmpty(trust1)) {
					trustedEmails[0] = trust1;
				}

				String trust2 = SharedPrefManager.getInstance().loadVipAccount2();
				if (!TextUtils.isEmpty(trust2)) {
					trustedEmails[1] = trust2;
				}

				Intent intent = new Intent(RR2StaffSettingActivity.this, ContactPickerActivity.class);
				intent.putExtra("extra_multi_mode", false);
				intent.putExtra("extra_freemium_mode", true);
				intent.putExtra("extra_freemium_trust_list", trustedEmails);
				startActivityForResult(intent, 1018);
			}
		});
	}

	@Override
	protected void onDestroy() {
		AppLogger.logDebug(TAG, "onDestroy()");
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		AppLogger.logDebug(TAG, "onResume()");
		super.onResume();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.back) {
			// Leaving through the back button always reports RESULT_OK to the caller.
			setResult(Activity.RESULT_OK);
			finish();
		}
	}

	@Override
	public void onClickConfirmButton(String tag) {
		onClickConfirmButton(tag, null);
	}

	@Override
	public void onClickConfirmButton(String tag, String content) {
		AppLogger.logDebug(TAG, "onClickConfirmButton()");

		// Only the replace-failure dialog tag is handled; any other tag does nothing.
		switch (tag) {
			case "TAG_VIP_REPLACE_FAIL_DIALOG":
				hideDialog();
				break;
		}
	}

	@Override
	public void onCancelButton(String tag) {
		AppLogger.logDebug(TAG, "onCancelButton()");
		hideDialog();
	}

	@Override
	public void onCancelDialog(String tag) {
		AppLogger.logDebug(TAG, "onCancelDialog()");
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// Returning false leaves editor actions to the default handling.
		return false;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		AppLogger.logDebugFormat(TAG, "onActivityResult: requestCode = %d, resultCode = %d", requestCode, resultCode);
		switch (requestCode) {
			case 1017:
				// A canceled picker or a missing result intent does nothing.
				if (resultCode == Activity.RESULT_OK && data != null) {
					// Without a network, neither the analytics event nor the replace request is
					// sent, and a toast is shown instead.
					if (WalletUtils.isNetworkAvailable(getApplicationContext())) {
						FabricEvents.trustedContactReplaceEvent();
						// The old account is read from the cache rather than from trustedEmails,
						// so the cached first-slot account is the one the server replaces with the
						// selected account.
						String sip_account_2 = data.getStringExtra("selected_sip_account");
						RubyCloudApi.getInstance().replaceVipAccount(
								SharedPrefManager.getInstance().loadVipAccount1(),
								sip_account_2,

								new Callback.DefaultCallback<ReplaceVipAccountResponse>() {

									@Override
									public void onSucceeded(ReplaceVipAccountResponse response) {
										AppLogger.logDebug(TAG, "replaceVipAccount: onSucceeded()");
										AppLogger.logDebugIfEnabled(TAG, "replaceVipAccount = " + new Gson().toJson(response));

										runOnUiThread(new Runnable() {
											@Override
											public void run() {
												// The server's new_email becomes the slot's value in
												// the array, in the field and in the cache. The
												// lookup that follows then recolors the field.
												trustedEmails[0] = response.new_email;
												ContactShortcut contactShortcut1 = SwitchboardManager.getInstance().getContactByMailFromMap(response.new_email);
												if (contactShortcut1 != null) {
													firstEmailField.setText(contactShortcut1.getUsername());
												} else {
													firstEmailField.setText(trustedEmails[0]);
												}
												SharedPrefManager.getInstance().saveVipAccount1(response.new_email);

												// fetch r2 user info
												fetchR2UserInfo(response.new_email, 1);
											}
										});
									}

									@Override
									public void onFailed(RestfulError error) {
										// The empty email argument is shown only when the error is
										// null; otherwise the error code takes its place.
										MessageDialogFragment dialog = createVipReplaceFailDialog(error, "");
										showDialog(dialog);
									}
								});
					} else {
						showMessageById(R.string.toast_message_check_network_error, false);
						break;
					}
				}
				break;
			// Mirrors the 1017 branch for the second slot: the old value comes from
			// loadVipAccount2, and index 1, secondEmailField and saveVipAccount2 are updated.
			case 1018:
				if (resultCode == Activity.RESULT_OK && data != null) {
					if (WalletUtils.isNetworkAvailable(getApplicationContext())) {
						FabricEvents.trustedContactReplaceEvent();
						String sip_account_2 = data.getStringExtra("selected_sip_account");
						RubyCloudApi.getInstance().replaceVipAccount(
								SharedPrefManager.getInstance().loadVipAccount2(),
								sip_account_2,
								new Callback.DefaultCallback<ReplaceVipAccountResponse>() {

									@Override
									public void onSucceeded(ReplaceVipAccountResponse response) {
										AppLogger.logDebug(TAG, "replaceVipAccount: onSucceeded()");
										AppLogger.logDebugIfEnabled(TAG, "replaceVipAccount = " + new Gson().toJson(response));

										runOnUiThread(new Runnable() {
											@Override
											public void run() {
												trustedEmails[1] = response.new_email;

												ContactShortcut contactShortcut2 = SwitchboardManager.getInstance().getContactByMailFromMap(response.new_email);
												if (contactShortcut2 != null) {
													secondEmailField.setText(contactShortcut2.getUsername());
												} else {
													secondEmailField.setText(trustedEmails[1]);
												}
												SharedPrefManager.getInstance().saveVipAccount2(response.new_email);

												// fetch r2 user info
												fetchR2UserInfo(response.new_email, 2);
											}
										});
									}

									@Override
									public void onFailed(RestfulError error) {
										MessageDialogFragment dialog = createVipReplaceFailDialog(error, "");
										showDialog(dialog);
									}
								});
					} else {
						showMessageById(R.string.toast_message_check_network_error, false);
						break;
					}
				}
				break;
			default:
				// Request codes other than the two picker codes go to the superclass.
				super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Builds a dialog with only a confirm button, tagged so that onClickConfirmButton hides it.
	 * The email argument is the fallback detail for the generic message.
	 */
	private MessageDialogFragment createVipReplaceFailDialog(RestfulError error, String email) {
		AppLogger.logDebug(TAG, "getVipReplaceFailDialog()");
		String message = "";

		Context context = ApplicationContextHelper.getInstance().getContext();
		MessageDialogFragment dialog = new MessageDialogFragment();
		dialog.setListener(this);
		Bundle args = new Bundle();
		args.putString("dialog_tag", "TAG_VIP_REPLACE_FAIL_DIALOG");
		args.putBoolean("support_description", true);
		args.putBoolean("support_cancel_button", false);
		args.putString("confirm_button_text", context.getString(R.string.ok));
		args.putString("cancel_button_text", context.getString(R.string.cancel));

		// Example: if getVipInviteErrMsg returns empty for an error with code 42, the generic
		// failure text is formatted with "42". A code with mapped text uses that text. A null
		// error uses the generic text with the email passed in.
		if (error != null) {
			message = RestfulError.getVipInviteErrMsg(error.getErrorCode());
			email = String.valueOf(error.getErrorCode());
		}
		if (TextUtils.isEmpty(message)) {
			message = context.getString(R.string.dialog_message_replace_vip_account_email_fail, email);
		}

		args.putString("title_text", context.getString(R.string.dialog_title_replace_vip_account_email_fail));
		args.putString("description_text", message);

		dialog.setArguments(args);

		return dialog;
	}

	/**
	 * Grays the slot's field first, so the field stays gray unless the lookup succeeds. Then it
	 * requests user info, and R2UserInfoCallback recolors or keeps the gray.
	 */
	private void fetchR2UserInfo(String email, int slot) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (slot == 1) firstEmailField.setTextColor(Color.GRAY);
				if (slot == 2) secondEmailField.setTextColor(Color.GRAY);
			}
		});
		RubyCloudApi.getInstance().getR2UserInfo(email, new R2UserInfoCallback(this, slot));
	}
}
