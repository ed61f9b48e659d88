/*
 * Runs the screen where the user enters an email to bind a wallet in email mode, and then waits
 * for that binding to become active. Each edit revalidates the address and enables or disables the
 * sign-up button. Sign-up and resend both post MSG_SUBMIT, which calls setMelreZaBindMode and
 * saves the returned vid. MSG_QUERY_STATUS then polls the binding status until it reads "active".
 * MSG_CHECK_PIN then runs initWalletAddress, which stores a device token, fetches the addresses,
 * saves the wallet info and opens the finish screen. All steps pass through one ActivityHandler,
 * which shares the state, bindingVid and phase2Token fields with the activity.
 */
package bramevio.trueme.ui.toolbox.melreza;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;

import bramevio.trueme.cloud.ruby.Callback;
import bramevio.trueme.cloud.ruby.RubyCloudApi;
import bramevio.trueme.cloud.ruby.model.RestfulError;
import bramevio.trueme.cloud.ruby.model.d2.MelreZaAddress;
import bramevio.trueme.cloud.ruby.model.d2.GetMelreZaAddressResp;
import bramevio.trueme.cloud.ruby.model.d2.GetMelreZaBindingStatusResp;
import bramevio.trueme.cloud.ruby.model.d2.InitMelreZaAddressResp;
import bramevio.trueme.cloud.ruby.model.d2.SetMelreZaBindModeResp;
import bramevio.trueme.model.ApplicationContextHelper;
import bramevio.trueme.model.SharedPrefManager;
import bramevio.trueme.model.models.HDWalletInfo;
import bramevio.trueme.ui.widget.BasePinCodeActivity;
import bramevio.trueme.ui.widget.MessageDialogFragment;

import com.fiziico.r2.R;
import com.google.gson.Gson;

import app.util.DebugLog;
import app.util.WalletUtils;

import java.lang.ref.WeakReference;
import java.util.UUID;

/**
 * Email sign-up step of the wallet flow; it acts as its own text watcher, click listener,
 * editor-action listener and dialog listener.
 */
public class MelreZaSignUpEmailActivity extends BasePinCodeActivity implements
		TextWatcher,
		View.OnClickListener,
		TextView.OnEditorActionListener,
		MessageDialogFragment.DialogListener {
	private static final String TAG = DebugLog
			.getTagPrefix() + MelreZaSignUpEmailActivity.class.getSimpleName();

	/**
	 * Message codes handled by ActivityHandler; queuing work this way lets delayed steps be
	 * cancelled with removeMessages.
	 */
	private static final int MSG_UPDATE_UI = 1;
	private static final int MSG_UPDATE_ERROR_UI = 2;
	private static final int MSG_CHECK_PIN = 3;
	private static final int MSG_QUERY_STATUS = 4;
	private static final int MSG_SUBMIT = 5;

	/**
	 * Values for state read by refreshUi; the literal 5 is also used as a state, set by
	 * MSG_CHECK_PIN.
	 */
	private static final int INT_STATE_INIT = 1;
	private static final int INT_STATE_INPUT_VALID = 2;
	private static final int INT_STATE_INPUT_ERROR = 6;

	private int state;
	/**
	 * Filled from the obj of MSG_UPDATE_ERROR_UI and turned into dialog text by buildFailFragment.
	 */
	private int errorCode;

	private ActivityHandler handler;

	private EditText emailEditText;
	private Button signUpButton;
	private Button resendButton;

	/**
	 * The errorCode value that buildFailFragment maps to the authentication-failure message.
	 */
	private int authFailureCode = 1001;

	private String email = "";
	/**
	 * Blocks repeated sign-up taps; cleared on a tap and set back to true only in onCreate or when
	 * a dialog's confirm button is pressed.
	 */
	private boolean submitEnabled = true;
	private boolean dialogReady = true;
	/**
	 * Vid returned by a successful bind-mode request; while empty, queryBindingStatus and
	 * initWalletAddress return at once.
	 */
	private String bindingVid = "";
	/**
	 * Token taken from an "active" status reply; initWalletAddress does nothing until it is set.
	 */
	private String phase2Token = "";

	private void checkInputData() {
		String tmpEmail = emailEditText.getText().toString().trim().toLowerCase();
		email = "";
		if (!TextUtils.isEmpty(tmpEmail)) {
			try {
				email = tmpEmail;
			} catch (Exception e) {
				DebugLog.logError(TAG, "checkInputData exception: " + e);
			}
		}
		if (!TextUtils.isEmpty(email) && WalletUtils.isValidEmail(email)) {
			state = INT_STATE_INPUT_VALID;
		} else {
			state = INT_STATE_INIT;
		}
		// The refresh goes through the handler, so it is dropped if the activity is already
		// finishing.
		handler.sendEmptyMessage(MSG_UPDATE_UI);
	}

	/**
	 * One poll of the binding status; each reply schedules the next step, so repeated calls form a
	 * polling loop.
	 */
	private void queryBindingStatus() {
		if (TextUtils.isEmpty(bindingVid)) {
			return;
		}
		RubyCloudApi.getInstance().getMelreZaBindingStatus(bindingVid, new Callback.DefaultCallback() {

			public void handleBindingStatus(GetMelreZaBindingStatusResp result) {
				DebugLog.logDebug(TAG, "getMelreZaBindingStatus.onSucceeded()");
				DebugLog.logDebugIfEnabled(TAG, "getMelreZaBindingStatus: status = " + (result == null ? null : result.status));
				// if success, update mode and phase2 token
				if (result != null && !TextUtils.isEmpty(result.mode) && !TextUtils.isEmpty(result.status)) {
					HDWalletInfo hdWalletInfo = new HDWalletInfo();
					// No addresses are known at this point, so an empty array is saved with the
					// mode and email.
					hdWalletInfo.setUIMode(result.mode, result.email, new MelreZaAddress[0]);
					SharedPrefManager.getInstance().setMelreZaInfo(hdWalletInfo);

					// On "active", a non-empty token replaces phase2Token and the address setup is
					// queued 1 second later; an empty token keeps the previous value. Any other
					// status polls again in 5 seconds. Removing pending messages first keeps at
					// most one of each queued.
					if (result.status.equalsIgnoreCase("active")) {
						if (!TextUtils.isEmpty(result.phase2_token)) {
							phase2Token = result.phase2_token;
						}
						handler.removeMessages(MSG_CHECK_PIN);
						handler.sendMessageDelayed(handler.obtainMessage(MSG_CHECK_PIN), 1 * 1000);
					} else {
						handler.removeMessages(MSG_QUERY_STATUS);
						handler.sendMessageDelayed(handler.obtainMessage(MSG_QUERY_STATUS), 5 * 1000);
					}
				}
			}

			/**
			 * Process error messages.
			 */
			@Override
			public void onFailed(RestfulError error) {
				// cancel querying if error
				handler.removeMessages(MSG_QUERY_STATUS);

				// A null error removes the pending poll but shows no dialog.
				if (error != null) {
					MessageDialogFragment dialog = getGenericFailDialog(error,
							getString(R.string.dialog_title_create_new_supported_hdwallet_fail),
							getString(R.string.dialog_message_create_new_supported_hdwallet_fail, error.getErrorCode()));
					showDialog(dialog);

					// only for Log message
					String errorMessage = error.getMessage();
					if (!TextUtils.isEmpty(errorMessage)) {
						DebugLog.logError(TAG, "getMelreZaBindingStatus.onFailed: errorMessage = " + errorMessage);
					}
				}
			}

			@Override
			public void onSucceeded(Object result) {
				// Assumes the API delivers a GetMelreZaBindingStatusResp for this request.
				handleBindingStatus((GetMelreZaBindingStatusResp) result);
			}
		});
	}

	/**
	 * Two chained requests: initMelreZaAddress yields a device token, then getMelreZaAddress
	 * yields the bind mode and addresses that get saved.
	 */
	private void initWalletAddress() {
		if (TextUtils.isEmpty(phase2Token)) {
			return;
		}
		if (TextUtils.isEmpty(bindingVid)) {
			return;
		}
		RubyCloudApi.getInstance().initMelreZaAddress(phase2Token, bindingVid, new Callback.DefaultCallback() {

			public void handleInitResult(InitMelreZaAddressResp result) {
				DebugLog.logDebug(TAG, "initMelreZaAddress.onSucceeded()");
				DebugLog.logDebugIfEnabled(TAG, "initMelreZaAddress: mode = " + (result == null ? null : result.mode));

				// Without both mode and token the chain stops here, with no dialog and no retry.
				if (result != null && !TextUtils.isEmpty(result.mode) && !TextUtils.isEmpty(result.http_hdwallet_token)) {
					// The token is saved before the address request is issued.
					SharedPrefManager.getInstance().setHTTP_HD_MelreZaDeviceToken(result.http_hdwallet_token);
					RubyCloudApi.getInstance().getMelreZaAddress(new Callback.DefaultCallback() {
						/**
						 * Process error messages.
						 */
						@Override
						public void onFailed(RestfulError error) {
							if (error != null) {
								MessageDialogFragment dialog = getGenericFailDialog(error,
										getString(R.string.dialog_title_create_new_supported_hdwallet_fail),
										getString(R.string.dialog_message_create_new_supported_hdwallet_fail, error.getErrorCode()));
								showDialog(dialog);

								// only for Log message
								String errorMessage = error.getMessage();
								if (!TextUtils.isEmpty(errorMessage)) {
									DebugLog.logError(TAG, "initMelreZaAddress: getMelreZaAddress.onFailed: errorMessage = " + errorMessage);
								}
							}
						}

						@Override
						public void onSucceeded(Object result) {
							DebugLog.logDebug(TAG, "initMelreZaAddress: getMelreZaAddress.onSucceeded()");

							GetMelreZaAddressResp addressResp = (GetMelreZaAddressResp) result;
							DebugLog.logDebugIfEnabled(TAG, "initMelreZaAddress: getMelreZaAddress = " + new Gson().toJson(addressResp));

							// A reply without bind_mode leaves the user on this screen with
							// nothing shown.
							if (addressResp != null && !TextUtils.isEmpty(addressResp.bind_mode)) {
								HDWalletInfo hdWalletInfo = new HDWalletInfo();
								hdWalletInfo.setUIMode(addressResp.bind_mode, addressResp.email, addressResp.addresses);
								hdWalletInfo.setEmail_ReOobe(false);
								SharedPrefManager.getInstance().setMelreZaInfo(hdWalletInfo);
								// The cast to long drops the fractional part of the balance; 12.9
								// is stored as 12.
								SharedPrefManager.getInstance().setTToken((long) hdWalletInfo.getUSDTBalance());

								Context context = ApplicationContextHelper.getInstance().getContext();
								Intent intent = new Intent(context, MelreZaCreateFinishActivity.class);
								// A true flag tells the finish screen that it was reached through
								// the email path.
								intent.putExtra("MelreZaCreateFinishActivity.Email", true);
								startActivity(intent);
								finishIfAlive();
							}
						}
					});
				}
			}

			/**
			 * Process error messages.
			 */
			@Override
			public void onFailed(RestfulError error) {
				if (error != null) {
					MessageDialogFragment dialog = getGenericFailDialog(error,
							getString(R.string.dialog_title_create_new_supported_hdwallet_fail),
							getString(R.string.dialog_message_create_new_supported_hdwallet_fail, error.getErrorCode()));
					showDialog(dialog);

					// only for Log message
					String errorMessage = error.getMessage();
					if (!TextUtils.isEmpty(errorMessage)) {
						DebugLog.logError(TAG, "initMelreZaAddress.onFailed: errorMessage = " + errorMessage);
					}
				}
			}

			@Override
			public void onSucceeded(Object result) {
				handleInitResult((InitMelreZaAddressResp) result);
			}
		});
	}

	/**
	 * Does nothing unless the stored email still passes validation. Each call makes a fresh random
	 * device id, so a resend is sent with a different id.
	 */
	private void submitBindMode() {
		if (!TextUtils.isEmpty(email) && WalletUtils.isValidEmail(email)) {
			final String deviceId = UUID.randomUUID().toString(); // use UUID
			final String locale = WalletUtils.getLocaleTag();
			final String bindTarget = email;
			final String hdwalletMode = "email";

			RubyCloudApi.getInstance().setMelreZaBindMode(true, deviceId, "android", locale, hdwalletMode, bindTarget, new Callback.DefaultCallback() {

				public void handleBindModeResult(SetMelreZaBindModeResp result) {
					DebugLog.logDebug(TAG, "setMelreZaBindMode: onSucceeded()");
					DebugLog.logDebugIfEnabled(TAG, "setMelreZaBindMode = " + new Gson().toJson(result));
					if (result != null && !TextUtils.isEmpty(result.mode) && !TextUtils.isEmpty(result.vid)) {
						HDWalletInfo hdWalletInfo = new HDWalletInfo();
						hdWalletInfo.setUIMode(result.mode, result.email, new MelreZaAddress[0]);
						SharedPrefManager.getInstance().setMelreZaInfo(hdWalletInfo);

						// Each successful submit replaces the vid, so after a resend the polling
						// follows the new binding.
						bindingVid = result.vid;

						// The widget changes go through runOnUiThread so they run on the main
						// thread whichever thread delivers the callback.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// After a submit succeeds, sign-up is hidden, resend is shown and
								// the email can no longer be edited.
								signUpButton.setVisibility(View.GONE);
								resendButton.setVisibility(View.VISIBLE);
								emailEditText.setEnabled(false);
							}
						});

						handler.removeMessages(MSG_QUERY_STATUS);
						// The first status poll runs 1 second after the bind request succeeds.
						handler.sendMessageDelayed(handler.obtainMessage(MSG_QUERY_STATUS), 1 * 1000);
					}
				}

				/**
				 * Process error messages.
				 */
				@Override
				public void onFailed(RestfulError error) {
					if (error != null) {
						MessageDialogFragment dialog = getGenericFailDialog(error,
								getString(R.string.dialog_title_set_d2_wallet_bind_mode_with_mail_fail),
								getString(R.string.dialog_message_set_d2_wallet_bind_mode_with_mail_fail, error.getErrorCode()));
						showDialog(dialog);

						// only for Log message
						String errorMessage = error.getMessage();
						if (!TextUtils.isEmpty(errorMessage)) {
							DebugLog.logError(TAG, "setMelreZaBindMode: errorMessage = " + errorMessage);
						}
					}
				}

				@Override
				public void onSucceeded(Object result) {
					handleBindModeResult((SetMelreZaBindModeResp) result);
				}
			});
		}
	}

	/**
	 * Must run after the handler exists, because the text watcher added here calls checkInputData,
	 * which posts to it.
	 */
	private void bindViews() {
		findViewById(R.id.back).setOnClickListener(this);

		signUpButton = (Button) findViewById(R.id.sign_up);
		signUpButton.setOnClickListener(this);

		resendButton = (Button) findViewById(R.id.resend);
		resendButton.setOnClickListener(this);

		View actionbarView = findViewById(R.id.actionbar);
		if (actionbarView != null) {
			AppCompatImageView backButton = actionbarView.findViewById(R.id.back);
			backButton.setImageDrawable(getDrawable(R.drawable.back_blue));
		}

		emailEditText = (EditText) findViewById(R.id.mailEditText);
		emailEditText.addTextChangedListener(this);
		emailEditText.setOnEditorActionListener(this);
		emailEditText.setEnabled(true);
	}

	/**
	 * Builds the failure dialog from errorCode: 10 gives the network text, authFailureCode (1001)
	 * gives the authentication text, and any other code is shown as its number, for example "7".
	 * Its tag makes confirm and cancel close the activity.
	 */
	private MessageDialogFragment buildFailFragment(Context context) {
		DebugLog.logDebug(TAG, "getFailFragment()");
		String error_message;

		if (errorCode == 10) {
			error_message = getString(R.string.toast_message_check_network_error);
		} else if (errorCode == authFailureCode) {
			error_message = getString(R.string.key_error_detail_login_msg_authentication_failure);
		} else {
			error_message = String.valueOf(errorCode);
		}

		MessageDialogFragment dialogFragment = new MessageDialogFragment();
		dialogFragment.setListener(this);

		Bundle args = new Bundle();
		String dialogTag = "delete_store_fail_dialog";

		args.putString("dialog_tag", dialogTag);
		args.putBoolean("support_description", true);

		String title_text = getString(R.string.button_generate_qrcode);
		// For this wallet kind, "USDT" in the title is replaced by the configured coin name.
		if (SharedPrefManager.getInstance().isV2WalletNotD2()) {
			title_text = title_text.replace("USDT", getString(R.string.xcoin_name));
		}
		args.putString("title_text",
				title_text);
		args.putString("description_text", context.getString(R.string.transfer_credits_dialog_fail_message, error_message));
		args.putString("confirm_button_text", context.getString(R.string.ok));
		args.putString("cancel_button_text", context.getString(R.string.cancel));

		dialogFragment.setArguments(args);
		return dialogFragment;
	}

	/**
	 * Applies state to the screen; any state not listed leaves the screen unchanged.
	 */
	private void refreshUi() {
		DebugLog.logDebug(TAG, "updateUI()");

		switch (state) {
			case INT_STATE_INPUT_VALID:
				signUpButton.setEnabled(true);
				break;
			case INT_STATE_INIT:
				signUpButton.setEnabled(false);
				break;
			case INT_STATE_INPUT_ERROR:
				showDialog(buildFailFragment(this));
				break;
			// State 5 is set by MSG_CHECK_PIN, so an MSG_UPDATE_UI handled after that point closes
			// the activity.
			case 5:
				finish();
				break;
		}
	}

	@Override
	public void afterTextChanged(Editable s) {
		// Only the final text is used, so each edit revalidates the whole field.
		checkInputData();
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void onCancelButton(String dialogTag) {
		DebugLog.logDebug(TAG, "onCancelButton()");

		// The two fail-dialog tags close the activity; any other tag only hides the dialog.
		switch (dialogTag) {
			case "delete_store_fail_dialog":
			case "update_store_fail_dialog":
				hideDialog();
				finish();
				break;
			default:
				hideDialog();
				break;
		}
	}

	@Override
	public void onCancelDialog(String dialogTag) {
		DebugLog.logDebug(TAG, "onCancelDialog()");

		// Unlike onCancelButton, other tags leave the dialog as it is.
		switch (dialogTag) {
			case "delete_store_fail_dialog":
			case "update_store_fail_dialog":
				hideDialog();
				finish();
				break;
			default:
				break;
		}
	}

	@Override
	public void onClick(View v) {
		// Back opens MelreZaActivity and closes this screen.
		switch (v.getId()) {
			case R.id.back:
				DebugLog.logDebug(TAG, "onClick(): back button");
				Intent backIntent = new Intent(this, MelreZaActivity.class);
				startActivity(backIntent);
				finish();
				break;
			case R.id.sign_up:
				// The network check comes first, so an offline tap does not clear submitEnabled.
				if (!WalletUtils.isNetworkAvailable(this)) {
					DebugLog.logError(TAG, "onClick: NO NETWORK");
					showMessageById(R.string.oobe_email_sign_up_check_network, false);
					break;
				}

				if (!submitEnabled) {
					break;
				}

				// Cleared before posting, so further taps are ignored until a dialog's confirm
				// button sets it back.
				submitEnabled = false;
				handler.removeMessages(MSG_SUBMIT);
				// A zero delay still goes through the queue, so the submit runs after the current
				// click returns.
				handler.sendMessageDelayed(handler.obtainMessage(MSG_SUBMIT), 0);
				break;
			case R.id.resend:
				if (!WalletUtils.isNetworkAvailable(this)) {
					DebugLog.logError(TAG, "onClick: NO NETWORK");
					showMessageById(R.string.oobe_email_sign_up_check_network, false);
					break;
				}

				// Resend is not gated by submitEnabled. It cancels the pending poll and resubmits
				// after 1 second; the poll restarts only once that submit succeeds.
				handler.removeMessages(MSG_QUERY_STATUS);

				handler.removeMessages(MSG_SUBMIT);
				handler.sendMessageDelayed(handler.obtainMessage(MSG_SUBMIT), 1 * 1000);
				break;
			default:
				break;
		}
	}

	@Override
	public void onClickConfirmButton(String tag) {
		// The one-argument form passes null as the input data.
		onClickConfirmButton(tag, null);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		DebugLog.logDebug(TAG, "onCreate()");
		super.onCreate(savedInstanceState);
		// allow screen capture
		getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_SECURE);

		setContentView(R.layout.d2_wallet_sign_up_email_activity);
		setSnackbarContainer(findViewById(R.id.base_container));

		View titleBlock = findViewById(R.id.actionbar);
		((TextView) titleBlock.findViewById(R.id.title)).setText(R.string.page_title_create_d2_hdwallet);
		AppCompatImageView backButton = titleBlock.findViewById(R.id.back);
		backButton.setOnClickListener(this);
		backButton.setVisibility(View.VISIBLE);

		// Resets the flow so a new instance starts with no binding or token.
		submitEnabled = true;
		dialogReady = true;
		bindingVid = "";
		phase2Token = "";

		// Created before bindViews, because the listeners set there may post to it.
		handler = new ActivityHandler(this);

		bindViews();

		// initial values
		state = INT_STATE_INIT;
		// The INIT state starts with the sign-up button disabled.
		refreshUi();
	}

	@Override
	public void onDestroy() {
		DebugLog.logDebug(TAG, "onDestroy()");
		super.onDestroy();
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// Masking strips IME option flags, leaving only the action code. Returning false lets the
		// editor keep its default behaviour.
		int action = actionId & EditorInfo.IME_MASK_ACTION;

		switch (action) {
			case EditorInfo.IME_ACTION_DONE:
				DebugLog.logDebug(TAG, "PhoneNumber: onEditorAction(): IME_ACTION_DONE");
				break;
			case EditorInfo.IME_ACTION_NEXT:
				DebugLog.logDebug(TAG, "onEditorAction(): IME_ACTION_NEXT");

				if (v == emailEditText) {
					DebugLog.logDebug(TAG, "view is Name Text");
				}
				break;

			default:
				break;
		}

		return false;
	}

	@Override
	protected void onStart() {
		DebugLog.logDebug(TAG, "onStart()");
		super.onStart();
	}

	@Override
	protected void onStop() {
		DebugLog.logDebug(TAG, "onStop()");
		super.onStop();
	}

	@Override
	public void onClickConfirmButton(String dialogTag, String inputData) {
		DebugLog.logDebugFormat(TAG, "onClickConfirmButton(): tag = %s", dialogTag);

		// Confirming any dialog re-enables submit, so the user can try sign-up again after a
		// failure.
		submitEnabled = true;
		dialogReady = true;

		switch (dialogTag) {
			case "update_store_fail_dialog":
			case "delete_store_fail_dialog":
				hideDialog();
				finish();
				break;
			default:
				// Tags not handled here go to the base activity.
				super.onClickConfirmButton(dialogTag, inputData);
				break;
		}
	}

	/**
	 * Holds the activity only weakly, so a delayed message still in the queue does not keep a
	 * closed activity alive.
	 */
	private static class ActivityHandler extends Handler {
		private WeakReference activityRef;

		ActivityHandler(MelreZaSignUpEmailActivity activity) {
			activityRef = new WeakReference<>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			MelreZaSignUpEmailActivity activity = (MelreZaSignUpEmailActivity) activityRef.get();
			if (activity != null && msg != null) {
				// Messages that arrive while finishing are dropped, which also ends the polling
				// loop.
				if (activity.isFinishing()) {
					DebugLog.logWarnFormat(TAG, "MsgHandler: activity is finishing, msg = %d", msg.what);
					return;
				}
				DebugLog.logDebugFormat(TAG, "MsgHandler: msg = %d", msg.what);
				switch (msg.what) {
					case MSG_QUERY_STATUS:
						activity.queryBindingStatus();
						break;
					case MSG_CHECK_PIN:
						// Sets state 5 before the address setup, which makes a later UI refresh
						// close the screen.
						activity.state = 5;
						activity.initWalletAddress();
						break;
					case MSG_SUBMIT:
						activity.submitBindMode();
						break;
					case MSG_UPDATE_UI:
						activity.refreshUi();
						break;
					case MSG_UPDATE_ERROR_UI: {
						activity.state = INT_STATE_INPUT_ERROR;
						// The error code defaults to 0 when no obj is given; a non-null obj must
						// be an Integer.
						activity.errorCode = 0;
						if (msg.obj != null) {
							activity.errorCode = (Integer) msg.obj;
						}
						activity.refreshUi();
						break;
					}
				}
			} else {
				DebugLog.logWarn(TAG, "MsgHandler: activity or msg is null");
			}
		}
	}
}
