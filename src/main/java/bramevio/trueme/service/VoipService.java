package bramevio.trueme.service;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import app.filelist.GoogleDriveHelper;
import app.keyserver.KeyServerUpdateKeyHelper;
import app.notification.NotificationHelper;
import app.toast.CustomToast;
import app.util.DebugLog;
import app.util.NotificationIdHelper;
import app.util.TwoFactorHelper;
import app.util.WalletUtils;
import bramevio.trueme.cloud.ruby.Authenication.Voip2faMessage;
import bramevio.trueme.cloud.ruby.RubyCloudApi;
import bramevio.trueme.cloud.ruby.model.Auth52payload;
import bramevio.trueme.cloud.ruby.model.RestfulError;
import bramevio.trueme.cloud.ruby.model.rr2.BulletinInfo;
import bramevio.trueme.database.model.GroupItem;
import bramevio.trueme.database.model.LogItem;
import bramevio.trueme.model.AccountQrCodeManager;
import bramevio.trueme.model.ApplicationContextHelper;
import bramevio.trueme.model.CasperAgentManager;
import bramevio.trueme.model.GroupManager;
import bramevio.trueme.model.NFCCallStatusManager;
import bramevio.trueme.model.R2DropManager;
import bramevio.trueme.model.RR2Manager;
import bramevio.trueme.model.Ruby2faManager;
import bramevio.trueme.model.RubyAccountManager;
import bramevio.trueme.model.RubyCloudManager;
import bramevio.trueme.model.RubyLogManager;
import bramevio.trueme.model.SecureFileManager;
import bramevio.trueme.model.SendMessageManager;
import bramevio.trueme.model.ShareFileServiceManager;
import bramevio.trueme.model.SharedPrefManager;
import bramevio.trueme.model.SwitchboardManager;
import bramevio.trueme.model.VoipCallEventManager;
import bramevio.trueme.model.identity.AuthResponseHelper;
import bramevio.trueme.model.listeners.OnRubyLogCallback;
import bramevio.trueme.model.models.ContactShortcut;
import bramevio.trueme.model.models.CreditTransferItem;
import bramevio.trueme.model.models.ExpiredTimeInfo;
import bramevio.trueme.model.models.VoipAddAccountCommand;
import bramevio.trueme.model.models.VoipCallEvent;
import bramevio.trueme.model.models.VoipRubyRegistrationCommand;
import bramevio.trueme.model.models.WarningMsg;
import bramevio.trueme.rtc.PushSignalService;
import bramevio.trueme.rtc.signal.EventCode;
import bramevio.trueme.rtc.signal.ISignalMessageHandler;
import bramevio.trueme.rtc.signal.SignalMessage;
import bramevio.trueme.ui.main.MainActivity;
import bramevio.trueme.ui.toolbox.melreza.TransferCoinByQRCodeActivity;

import broadcast.LocalBroadcastHelper;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fiziico.r2.R;
import com.google.android.gms.drive.events.CompletionEvent;
import com.google.android.gms.drive.events.DriveEventService;
import com.google.gson.Gson;
import com.ix.sdk.key.KeyAttacher;
import com.ix.sdk.key.KeyProxyManager;

import crypto.FileCryptoManager;

import callback.DecryptCallback2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import keyproxy.KeyProxy;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Receives Drive completion events through onCompletion, inherited from DriveEventService, and key
 * proxy state changes through the KeyClientListener methods. The listener is registered near the
 * end of onCreate and removed in onDestroy, so the key callbacks only fire while the service is
 * alive.
 */
public class VoipService extends DriveEventService implements KeyAttacher.KeyClientListener
{
	/**
	 * Tag built from the shared DebugLog prefix. Every log call in this class uses it except the
	 * web_socket_channel action, which logs under its own file-sharing tag.
	 */
	static final String logTag = DebugLog.getTagPrefix() + "VoipService";

	/**
	 * Filled by initPhoneCore during onCreate and released in onDestroy. Until onCreate reaches
	 * that call it is null, which is why the intent handlers check it before use; callbacks also
	 * borrow its context for notifications and log updates.
	 */
	PhoneCore phoneCore = null;
	/**
	 * Decides whether handleExtMessage refreshes the service notification with an alert at its
	 * end. Each call resets it to true and only the acknowledgement and invitation commands set it
	 * to false, so one quiet message never silences the next one.
	 */
	private boolean serviceNotificationEnabled = true;

	@Override
	public void onCreate()
	{
		// FLAG_DEBUGGABLE is set only for debuggable builds, so debug logging follows the build
		// type of the installed app rather than a user setting.
		boolean isDebug = ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
		DebugLog.setDebugModeEnabled(isDebug);
		DebugLog.logDebugFormat(logTag, "onCreate(): debug = %b", isDebug);

		// The managers are initialised before the phone core. The notification code below reads
		// phoneCore.getContext(), so initPhoneCore has to stay ahead of it; moving that call later
		// would make the notification setup fail on a null field.
		SwitchboardManager.getInstance(getApplicationContext()).init(0);
		GroupManager.getInstance(getApplicationContext()).init();
		RubyAccountManager.getInstance(getApplicationContext()).init();
		Ruby2faManager.getInstance(getApplicationContext()).init();
		RubyCloudManager.getInstance(getApplicationContext()).init();
        SecureFileManager.getInstance().init();
		SendMessageManager.getInstance().init();
		RubyLogManager.getInstance(getApplicationContext()).init();
		VoipCallEventManager.getInstance(getApplicationContext()).init();
		AccountQrCodeManager.getInstance(getApplicationContext()).init();
		initPhoneCore();

		// The service notification starts in the online state when the key proxy is already logged
		// in and in the init state otherwise. Both setters receive the same notification id that
		// startForeground uses below, so it is the foreground notification that gets filled in.
		NotificationCompat.Builder notificationBuilder = NotificationHelper
				.buildServiceNotification(this, true, false);
		if(KeyProxyManager.getInstance().isActiveKeyProxyLogin()) {
			NotificationHelper.setOnlineContent(phoneCore.getContext(),
					notificationBuilder, NotificationHelper.serviceNotificationId);
		}
		else{
			NotificationHelper.setInitContent(phoneCore.getContext(),
					notificationBuilder, NotificationHelper.serviceNotificationId);
		}
		// Registered before startForeground so key proxy events that arrive while the service runs
		// reach the callbacks below; onDestroy removes the same listener.
		KeyAttacher.addKeyClientListener(this);

		// From Android Q the foreground service type is passed with startForeground and the
		// phone-call type is used; older versions only accept the two-argument form.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			startForeground(NotificationHelper.serviceNotificationId, notificationBuilder.build(),
					ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL);
		} else {
			startForeground(NotificationHelper.serviceNotificationId, notificationBuilder.build());
		}
	}

	@Override
	public void onDestroy() {
		DebugLog.logInfo(logTag, "onDestroy: Voip Service onDestroy");
		// RubyLogManager is torn down only when onboarding has not completed. With completed
		// onboarding its state is left in place, while all the other managers are deinitialised
		// unconditionally below.
		if (!RubyCloudManager.getInstance(getApplicationContext()).isOOBECompleted()) {
			DebugLog.logError(logTag, "onDestroy: No Authentication");
			RubyLogManager.getInstance(this).deinit(false);
		}
		// Teardown follows the init order of onCreate. The phone core is released after the
		// managers, the key listener is removed next, and super.onDestroy runs last.
		SwitchboardManager.getInstance(getApplicationContext()).deinit();
		GroupManager.getInstance(getApplicationContext()).deinit();
		RubyAccountManager.getInstance(getApplicationContext()).deinit();
		Ruby2faManager.getInstance(getApplicationContext()).deinit();
		RubyCloudManager.getInstance(getApplicationContext()).deinit();
        SecureFileManager.getInstance().deinit();
		SendMessageManager.getInstance().deinit();
		VoipCallEventManager.getInstance(getApplicationContext()).deinit();
		AccountQrCodeManager.getInstance(getApplicationContext()).deinit();
		phoneCore.release();
		KeyAttacher.removeKeyClientListener(this);
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		DebugLog.logDebug(logTag, "onStartCommand()");
		// Intents without an action, including the null intent the system can pass when it
		// restarts a sticky service, skip all handling and go straight to the superclass result.
		if (intent != null && intent.getAction() != null) {
			String voipCmd = intent.getAction();

			// In fake mode nothing in the switch below runs. handleFakeModeIntent has already
			// treated any log_item extra as an expired account, and only the two token-update
			// actions then rewrite the stored token marker and push it.
			if (handleFakeModeIntent(intent)) {
				DebugLog.logWarnIfEnabled(logTag, "onStartCommand: fake mode, return");
				// The marker is written with apply(), which updates the in-memory preferences at
				// once and writes to disk later, so updateFakeModeFcmToken can already read the
				// new value.
				if (phoneCore != null && "voip_fcm_invalid_token_update".equalsIgnoreCase(voipCmd)) {
					DebugLog.logDebug(logTag, "onStartCommand: VOIP_FCM_UPDATE_INVALID_TOKEN");
					String fcmToken = "invalidToken";
					DebugLog.logDebugIfEnabled(logTag, "onStartCommand: refreshed FCM Token = " + fcmToken);
					getApplicationContext().getSharedPreferences("voip",
							Context.MODE_PRIVATE).edit().putString("fcmtoken_fakemode", fcmToken).apply();
					phoneCore.updateFakeModeFcmToken(null);
				}
				if (phoneCore != null && "voip_fcm_normal_token_update".equalsIgnoreCase(voipCmd)) {
					DebugLog.logDebug(logTag, "onStartCommand: VOIP_FCM_UPDATE_NORMAL_TOKEN");
					String fcmToken = "normal";
					DebugLog.logDebugIfEnabled(logTag, "onStartCommand: refreshed FCM Token = " + fcmToken);
					getApplicationContext().getSharedPreferences("voip",
							Context.MODE_PRIVATE).edit().putString("fcmtoken_fakemode", fcmToken).apply();
					phoneCore.updateFakeModeFcmToken(null);
				}
				// Returning here keeps the fake-mode path out of the normal action switch, so a
				// dial or send intent in fake mode has no effect.
				return super.onStartCommand(intent, flags, startId);
			}

			// The switch matches action strings exactly and case-sensitively, while the fake-mode
			// checks above use equalsIgnoreCase; an action in different letter case is therefore
			// only honoured in fake mode.
			switch (voipCmd) {
				case "voip_dial":
					if (phoneCore != null) {
						DebugLog.logDebug(logTag, "onStartCommand: VOIP_DIAL");
						final String number = intent.getStringExtra("number");
						String publicKey = intent.getStringExtra("public_key");

						// TextUtils.isEmpty treats null and "" alike, so a missing number or
						// public_key only logs an error and no call is placed.
						if (!TextUtils.isEmpty(number) && !TextUtils.isEmpty(publicKey)) {
							phoneCore.call(5, number, publicKey);
							// The calling-state change is posted to the MainActivity.handler handler.
							// When that handler is null, the call still starts but the calling
							// state is not set to 1 here.
							Handler handler = MainActivity.handler;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										SwitchboardManager.getInstance(getApplicationContext()).setCallingState(1);
									}
								});
							}
						} else {
							DebugLog.logError(logTag, "onStartCommand: VOIP_DIAL, number and public_key should not be empty");
						}
					} else {
						DebugLog.logWarn(logTag, "onStartCommand: VOIP_DIAL, phoneCore should not be null");
					}

					break;
				case "voip_endcall":
					if (phoneCore != null) {
						DebugLog.logDebug(logTag, "onStartCommand: VOIP_ENDCALL");
						// The end request is ignored unless a foreground call exists. The reason
						// is applied before endCall, in the same order used in onKeyProxyDetached
						// and launchApp. A missing end_reason is passed as -1.
						if (phoneCore.hasForegroundCall()) {
							DebugLog.logWarn(logTag, "onStartCommand: VOIP_ENDCALL, has foreground call, end it");
							int voipEndReason = intent.getIntExtra("end_reason", -1);
							phoneCore.applyCallEvent(voipEndReason);
							phoneCore.endCall();
						}
					} else {
						DebugLog.logWarn(logTag, "onStartCommand: VOIP_ENDCALL, phoneCore should not be null");
					}
					break;
				case "voip_answer":
					if (phoneCore != null) {
						DebugLog.logDebug(logTag, "onStartCommand: VOIP_ANSWER");
						phoneCore.answerCall();
					} else {
						DebugLog.logWarn(logTag, "onStartCommand: VOIP_ANSWER, phoneCore should not be null");
					}
					break;
				case "voip_speaker":
					if (phoneCore != null) {
						DebugLog.logDebug(logTag, "onStartCommand: VOIP_SPEAKER");
						// A missing extra reads as false, so the speaker is switched off unless
						// the sender passes true explicitly.
						boolean useSpeaker = intent.getBooleanExtra("extra_voip_speaker", false);
						phoneCore.sendSpeakerStatus(useSpeaker);
					} else {
						DebugLog.logWarn(logTag, "onStartCommand: VOIP_SPEAKER, phoneCore should not be null");
					}
					break;
				case "voip_fcm_token_update":
					if (phoneCore != null) {
						DebugLog.logDebug(logTag, "onStartCommand: VOIP_FCM_UPDATE_TOKEN");
						// Passing null means no callback learns when the token update finishes or
						// fails.
						phoneCore.updateFcmToken(null);
					} else {
						DebugLog.logWarn(logTag, "onStartCommand: VOIP_FCM_UPDATE_TOKEN, phoneCore should not be null");
					}
					break;
				case "voip_fcm_invalid_token_update":
					// The exit reason is read before the null check. The default of -1, used when
					// the extra is absent, selects the plain update without any app exit
					// afterwards.
					int exit_reason = intent.getIntExtra("voip_r2_app_exit", -1);
					if (phoneCore != null) {
						DebugLog.logDebug(logTag, "onStartCommand: VOIP_FCM_UPDATE_INVALID_TOKEN");
						String fcmToken = "invalidToken";
						DebugLog.logDebugIfEnabled(logTag, "onStartCommand: refreshed FCM Token = " + fcmToken);
						getApplicationContext().getSharedPreferences("voip",
								Context.MODE_PRIVATE).edit().putString("fcmtoken_fakemode", fcmToken).apply();
						// Authentication is cleared before the invalid token is pushed, so the
						// exit paths below run with no stored authentication.
						RubyCloudManager.getInstance().clearAuthentication();

						// With a reason of 0 or more the app exits once the update finishes: 0
						// takes the unpair exit and any other non-negative value the PIN exit.
						// onFailure does exactly what onResponse does, and Retrofit calls
						// onResponse for any HTTP reply, so the exit happens whatever the server
						// answers.
						if (exit_reason > -1) {
							phoneCore.updateFakeModeFcmToken(new retrofit2.Callback() {
								@Override
								public void onResponse(Call call, Response response) {
									if (exit_reason == 0)
										CasperAgentManager.getInstance().gotoR2AppExitByUnpairLastActive();
									else
										CasperAgentManager.getInstance().gotoR2AppExitByPinMaxFail();
								}

								@Override
								public void onFailure(Call call, Throwable t) {
									if (exit_reason == 0)
										CasperAgentManager.getInstance().gotoR2AppExitByUnpairLastActive();
									else
										CasperAgentManager.getInstance().gotoR2AppExitByPinMaxFail();

								}
							});
						} else {
							phoneCore.updateFakeModeFcmToken(null);
						}
					} else {
						DebugLog.logWarn(logTag, "onStartCommand: VOIP_FCM_UPDATE_INVALID_TOKEN, phoneCore should not be null");
					}

					break;

				case "voip_fcm_normal_token_update":
					if (phoneCore != null) {
						DebugLog.logDebug(logTag, "onStartCommand: VOIP_FCM_UPDATE_NORMAL_TOKEN");
						String fcmToken = "normal";
						DebugLog.logDebugIfEnabled(logTag, "onStartCommand: refreshed normal FCM Token = " + fcmToken);
						// Unlike the invalid-token action, this path keeps the stored
						// authentication and passes no callback, so no exit follows.
						getApplicationContext().getSharedPreferences("voip",
								Context.MODE_PRIVATE).edit().putString("fcmtoken_fakemode", fcmToken).apply();
						phoneCore.updateFakeModeFcmToken(null);
					} else {
						DebugLog.logWarn(logTag, "onStartCommand: VOIP_FCM_UPDATE_NORMAL_TOKEN, phoneCore should not be null");
					}
					break;
				case "voip_fcm_push":
				case "voip_fcm_offer":
					if (phoneCore != null) {
						if ("voip_fcm_push".equals(voipCmd)) {
							DebugLog.logDebug(logTag, "onStartCommand: VOIP_FCM_PUSH");
						} else {
							DebugLog.logDebug(logTag, "onStartCommand: VOIP_FCM_OFFER");
						}
						// Jackson's ObjectNode.put stores a NullNode for a null string, so a
						// missing extra shows up as isNull() below instead of a missing field.
						ObjectMapper mapper = new ObjectMapper();
						ObjectNode node = mapper.createObjectNode();
						node.put("from", intent.getStringExtra("from"));
						node.put("to", intent.getStringExtra("to"));
						node.put("id", intent.getStringExtra("id"));
						node.put("type", intent.getStringExtra("type"));
						node.put("data", intent.getStringExtra("data"));
						node.put("code", intent.getStringExtra("code"));

						// Only type and code are required; from, to, id and data may be null and
						// are left to SignalMessage and handlePushMessage. The break leaves this
						// case, and the method still returns the superclass result.
						if (node.get("type").isNull() || node.get("code").isNull()) {
							if ("voip_fcm_push".equals(voipCmd)) {
								Log.w(logTag, "onStartCommand: VOIP_FCM_PUSH, type or code is null, cannot process further");
							} else {
								Log.w(logTag, "onStartCommand: VOIP_FCM_OFFER, type or code is null, cannot process further");
							}
							break;
						}

						try {
							// treeToValue maps the node onto SignalMessage. Any mapping or
							// handling exception is caught and logged, so one malformed push does
							// not stop the service.
							SignalMessage msg = mapper.treeToValue(node, SignalMessage.class);
							phoneCore.handlePushMessage(msg);
						} catch (Exception e) {
							if ("voip_fcm_push".equals(voipCmd)) {
								Log.w(logTag, "onStartCommand: VOIP_FCM_PUSH, handle push msg failed, " + Log.getStackTraceString(e));
							} else {
								Log.w(logTag, "onStartCommand: VOIP_FCM_OFFER, handle push msg failed, " + Log.getStackTraceString(e));
							}
						}
					} else {
						if ("voip_fcm_push".equals(voipCmd)) {
							DebugLog.logWarn(logTag, "onStartCommand: VOIP_FCM_PUSH, phoneCore should not be null");
						} else {
							DebugLog.logWarn(logTag, "onStartCommand: VOIP_FCM_OFFER, phoneCore should not be null");
						}
					}

					break;
				// Accepted but only logged; incoming calls are expected through the voip_fcm_offer
				// action instead.
				case "voip_fcm_wakeup":
					DebugLog.logWarn(logTag, "onStartCommand: VOIP_FCM_WAKEUP: no need handle \"wakeup\" after R2 iOS is built by XCode11 with iOS13 SDK, it should handle \"offer\"");
					break;
				case "voip_send_text":
					if (phoneCore != null) {
						// Sending is allowed only while the key proxy is logged in; otherwise the
						// request is dropped with a warning and no log item is touched.
						if (isKeyReady()) {
							String account = intent.getStringExtra("account");
							String sendText = intent.getStringExtra("send_text");
							String r2Drop = intent.getStringExtra("r2_drop");
                            String logItemJson = intent.getStringExtra("log_item");
							if (account != null && sendText != null) {
								DebugLog.logDebugFormatIfEnabled(logTag, "send text: account = %s, text = %s", account, sendText);
								// A non-empty r2_drop extra routes through sendR2DropText, which
								// uses startSignalCall instead of startSignalCallAuto; the extra's
								// content itself is only logged.
								if(TextUtils.isEmpty(r2Drop)) {
									sendVoipText(account, sendText, logItemJson);
								}
								else {
									DebugLog.logDebugFormatIfEnabled(logTag, "send text: r2_drop = %s", r2Drop);
									sendR2DropText(account, sendText, logItemJson);
								}
							} else {
								DebugLog.logError(logTag, "send text fail: account or text is null");
							}
						} else {
							DebugLog.logWarn(logTag, "send text not allowed");
						}
					} else {
						DebugLog.logWarn(logTag, "voip is logout");
					}
					break;
				case "voip_send_share_contact":
					Log.i(logTag, "VOIP_SEND_SHARE_CONTACT");
					sendContactShare(intent);
					break;
				case "voip_send_command":
					DebugLog.logInfo(logTag, "onStartCommand: VOIP_SEND_COMMAND");
					if (phoneCore != null) {
						if (isKeyReady()) {
							String account = intent.getStringExtra("account");
							String sendCommand = intent.getStringExtra("send_command");

							if (account != null && sendCommand != null) {
								DebugLog.logDebugFormatIfEnabled(logTag, "send command: account = %s, command = %s", account, sendCommand);
								PushSignalService pushSignalService = phoneCore.getPushSignalService();
								if (pushSignalService != null) {
									// The push is addressed with the stored registration id and
									// sent from the stored VoIP account. Each command gets a fresh
									// random UUID as its message id, so repeated sends of the same
									// command are distinct messages.
									String idToPush = SharedPrefManager.getInstance(phoneCore.getContext()).loadRubyCloudRegisterMailVid();
									String from = SharedPrefManager.getInstance(phoneCore.getContext()).loadVoipAccount();
									SignalMessage pushSignalMessage = new SignalMessage(
											SignalMessage.Type.req,
											from, account, EventCode.msg,
											sendCommand, UUID.randomUUID()
									);
									Call<String> signalMessageCall = pushSignalService.pushSignalMessage(
											RubyCloudApi.getAuthHEADER_APPTOKEN_VALUE(),
											from,
											idToPush,
											pushSignalMessage);
									// Both callbacks re-parse the original command JSON with Gson;
									// the response body is not read, so the follow-up depends only
									// on whether Retrofit reported a reply or a failure.
									signalMessageCall.enqueue(new retrofit2.Callback<String>() {
										@Override
										public void onResponse(Call<String> call, Response<String> response) {
											VoipAddAccountCommand voipAddAccountCommand = (new Gson()).fromJson(sendCommand, VoipAddAccountCommand.class);
											DebugLog.logDebugIfEnabled(logTag, "send command: onResponse type: " + voipAddAccountCommand.getType());
											// Only type 2 commands produce a follow-up: type 7
											// after a reply, type 8 after a failure. The receiver
											// fields go into the first three positions, which
											// ext_add_account fills with sender fields, so the
											// follow-up reaches onReceiveExtMessageAddAccount with
											// sender and receiver swapped.
											if (voipAddAccountCommand.getType() == 2) {
												VoipAddAccountCommand VoipCommand = new VoipAddAccountCommand(7,
														voipAddAccountCommand.getReceiverUsername(),
														voipAddAccountCommand.getReceiverSipAccount(), voipAddAccountCommand.getReceiverEmail(),
														voipAddAccountCommand.getSenderUsername(),
														voipAddAccountCommand.getSenderSipAccount(), voipAddAccountCommand.getSenderEmail(),
														voipAddAccountCommand.getSenderContactJsonString(), voipAddAccountCommand.getAddVipInvitationAccount());
												RubyAccountManager.getInstance(getApplicationContext()).onReceiveExtMessageAddAccount(VoipCommand);
											}

										}

										@Override
										public void onFailure(Call<String> call, Throwable t) {
											DebugLog.logError(logTag, "send command: onFailure type: ");
											VoipAddAccountCommand voipAddAccountCommand = (new Gson()).fromJson(sendCommand, VoipAddAccountCommand.class);
											DebugLog.logDebugIfEnabled(logTag, "send command: onResponse type: " + voipAddAccountCommand.getType());
											if (voipAddAccountCommand.getType() == 2) {
												VoipAddAccountCommand VoipCommand = new VoipAddAccountCommand(8,
														voipAddAccountCommand.getReceiverUsername(),
														voipAddAccountCommand.getReceiverSipAccount(), voipAddAccountCommand.getReceiverEmail(),
														voipAddAccountCommand.getSenderUsername(),
														voipAddAccountCommand.getSenderSipAccount(), voipAddAccountCommand.getSenderEmail(),
														voipAddAccountCommand.getSenderContactJsonString(), voipAddAccountCommand.getAddVipInvitationAccount());
												RubyAccountManager.getInstance(getApplicationContext()).onReceiveExtMessageAddAccount(VoipCommand);
											}
										}
									});
								} else {
									DebugLog.logError(logTag, "send command fail: pushSignalService is null");
								}
							} else {
								DebugLog.logError(logTag, "send command fail: account or command is null");
							}
						} else {
							DebugLog.logWarn(logTag, "send command not allowed");
						}
					} else {
						DebugLog.logWarn(logTag, "voip is logout");
					}
					break;
				case "voip_send_r2_box_premium_transfer":
					DebugLog.logInfo(logTag, "VOIP_SEND_R2_BOX_PREMIUM_TRANSFER");
					// sent the same way as a credit transfer
				case "voip_send_credit_transfer":
					DebugLog.logInfo(logTag, "VOIP_SEND_CREDIT_TRANSFER");
					// Both transfer actions go through startSignalCallAuto with a 15-second
					// timeout. The handler is empty, so the outcome of the signal call is not
					// acted on here.
					if (phoneCore != null && isKeyReady()) {
						String account = intent.getStringExtra("account");
						String credit_transfer = intent.getStringExtra("send_text");
						String expireAccount = intent.getStringExtra("log_item");
						phoneCore.startSignalCallAuto(account, credit_transfer, new ISignalMessageHandler() {
							@Override
							public void handle(SignalMessage msg) {
							}
						}, 15000);
					} else {
						DebugLog.logError(logTag, "phoneCore should not be null or key is not in range");
					}
					break;
				case "web_socket_channel":
					if (phoneCore != null) {
						if (isKeyReady()) {
							String account = intent.getStringExtra("account");
							String text = intent.getStringExtra("web_socket_channel");

							if (account != null && text != null) {
								DebugLog.logDebugFormatIfEnabled("#_ShareFileP2P", "voip send msg: account = %s, command = %s", account, text);
								// Plain send with no result handler, so timeouts and failures of
								// this channel message are not reported back to any log item.
								phoneCore.startSignalCallSimple(account, text);
							} else {
								DebugLog.logError("#_ShareFileP2P", "voip send msg fail: account or command is null");
							}
						} else {
							DebugLog.logWarn("#_ShareFileP2P", "voip send msgc not allowed, key not in range");
						}
					} else {
						DebugLog.logWarn("#_ShareFileP2P", "voip is logout");
					}
					break;
				case "voip_end_call_by_call":
					Log.i(logTag, "got voip end call by talk");
					final String target = intent.getStringExtra("target_account");
					String endCallByTalkCallType = intent.getStringExtra("call_type");
					// Both end-call actions only forward the target account and call type to
					// SwitchboardManager; they need neither the phone core nor a ready key.
					SwitchboardManager.getInstance(getApplicationContext()).onNotifyEndCallByTalk(target, endCallByTalkCallType);
					break;
				case "voip_end_misscall_by_manual_hang_up":
					Log.i(logTag, "got voip end call by caller manuel hang up");
					String manuelHangUpTarget = intent.getStringExtra("target_account");
					String manuelHangUpCallType = intent.getStringExtra("call_type");
					SwitchboardManager.getInstance(getApplicationContext()).onNotifyEndMissCallByManuelHangup(manuelHangUpTarget, manuelHangUpCallType);
					break;
				case "voip_service_launch_app":
					Log.i(logTag, "got voip service launch app");
					launchApp();
					break;
				case "voip_no_free_coffee_invitation":
				case "voip_no_free_coffee_start":
				case "voip_no_free_coffee_end":
					// The three coffee actions share one path and always call sendVoipText, so an
					// r2_drop extra never routes them to sendR2DropText.
					if (phoneCore != null) {
						if (isKeyReady()) {
							String account = intent.getStringExtra("account");
							String sendText = intent.getStringExtra("send_text");
							String r2Drop = intent.getStringExtra("r2_drop");
							String logItemJson = intent.getStringExtra("log_item");
							if (account != null && sendText != null) {
								DebugLog.logDebugFormatIfEnabled(logTag, "send nfc: account = %s, text = %s", account, sendText);
								sendVoipText(account, sendText, logItemJson);
							} else {
								DebugLog.logError(logTag, "send nfc fail: account or text is null");
							}
						} else {
							DebugLog.logWarn(logTag, "send nfc not allowed");
						}
					} else {
						DebugLog.logWarn(logTag, "voip is logout");
					}
					break;
				case "shared_file_download":
					if (phoneCore != null) {
						String account = intent.getStringExtra("account");
						String sendCommand = intent.getStringExtra("shared_file_download");
						String expireAccount = intent.getStringExtra("log_item");

						// Unlike the other send actions this one does not check isKeyReady. Its
						// handler waits up to 10 seconds and only acts on an account_expired code
						// whose data carries no timeout marker.
						if (account != null && sendCommand != null) {
							DebugLog.logDebugFormatIfEnabled(logTag, "voip send msg: account = %s, command = %s", account, sendCommand);
							phoneCore.startSignalCallAuto(account, sendCommand, new ISignalMessageHandler() {
								@Override
								public void handle(SignalMessage msg) {
									if (!msg.data().contains("timeout-") && EventCode.account_expired == msg.code()) {
										handleAccountExpired(expireAccount);
									}
								}
							}, 10000);
						} else {
							DebugLog.logError(logTag, "voip send msg fail: account or command is null");
						}
					} else {
						DebugLog.logWarn(logTag, "voip is logout");
					}
					break;
				case "voip_set_audio_enable":
					boolean enable = intent.getBooleanExtra("enable", false);
					// setMuted receives the flag unchanged; the extra defaults to false when
					// absent.
					phoneCore.setMuted(enable);
					break;
				case "voip_service_on_ext":
                	DebugLog.logInfo(logTag, "VOIP_SERVICE_ON_EXT");
                	// send_text carries the whole push JSON. A missing or malformed string throws
                	// while parsing, the exception is caught and logged, and handleExtMessage then
                	// does not run.
                	String jsonMessageString = intent.getStringExtra("send_text");
					DebugLog.logDebugIfEnabled(logTag, "VOIP_SERVICE_ON_EXT: text = " +
							jsonMessageString);
                	try {
						JSONObject message = new JSONObject(jsonMessageString);
						handleExtMessage(message);
					}
					catch (Exception e){
                		DebugLog.logError(logTag, "VOIP_SERVICE_ON_EXT exception, " + e);
					}
					break;
                case "ACTION_IDENTITY_LOCKED_DISMISS":
                	DebugLog.logInfo(logTag, "ACTION_IDENTITY_LOCKED_DISMISS!!");
					// No break here, so execution falls into default, which only breaks; the
					// fall-through has no further effect.
					AuthResponseHelper.onDismissIdentityLocked(phoneCore.getContext(), intent);
                default:
                	break;
			}

		}

		// Handled actions return the superclass result too, so the restart behaviour is whatever
		// DriveEventService.onStartCommand chooses.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Gate for outgoing sends: true only while KeyProxyManager reports an active key proxy login.
	 * It is read fresh on every call, so a key detaching between two intents blocks the second
	 * send.
	 */
	final boolean isKeyReady()
	{
		return KeyProxyManager.getInstance().isActiveKeyProxyLogin();
	}

	private void initPhoneCore()
	{
		// CallEventListener is created with this service. The result is kept in phoneCore, which
		// the intent handlers use and onDestroy releases.
		phoneCore = PhoneCore.getInstance(this, new CallEventListener(this));
	}

	/**
	 * Chooses the send path by whether a log item is attached: with one, startSignalCallAuto runs
	 * with a 15-second handler that updates that item; without one, startSignalCallSimple sends
	 * with no result handling at all.
	 */
	private void sendVoipText(String account, String text, final String logItemJson)
	{
		DebugLog.logDebug(logTag, "sendVoipMessageText()");

		if(!TextUtils.isEmpty(logItemJson)) {
			phoneCore.startSignalCallAuto(account, text, new ISignalMessageHandler() {
				@Override
				public void handle(SignalMessage msg) {
					// The checks run in a fixed order on the signal data: a timeout marker only
					// logs, a network error marks the item, then the account_expired code, then a
					// BadDeviceToken text. A message whose data has a timeout marker and also the
					// expired code is therefore treated as a timeout.
					if(!TextUtils.isEmpty(logItemJson)) {
						if (msg.data().contains("timeout-")) {
							LogItem logItem = new Gson().fromJson(logItemJson, LogItem.class);
							Log.w(logTag, "send text timeout logItem.id = " + logItem.getId());
						} else if (msg.data().contains("networkerror-")) {
							handleNetworkError(logItemJson);
						} else if (EventCode.account_expired == msg.code()) {
							handleAccountExpired(logItemJson);
						} else if (msg.data().contains("BadDeviceToken")) {
							LogItem logItem = new Gson().fromJson(logItemJson, LogItem.class);
							// Read status 3 is the same value handleNetworkError and
							// handleAccountExpired write, so all three failure kinds leave the
							// item in one state.
							logItem.setReadStatus(3);
							Log.w(logTag, "send text error logItem.id = " + logItem.getId());
							RubyLogManager.getInstance(phoneCore.getContext())
									.updateLogItem(logItem, null);
						}
					}
				}
			} ,15000);
		}
		else {
			phoneCore.startSignalCallSimple(account, text);
		}
	}

    /**
     * Same result handling as sendVoipText, but the tracked send goes through startSignalCall
     * rather than startSignalCallAuto; the untracked send is identical.
     */
    private void sendR2DropText(String account, String text, final String logItemJson)
    {
        DebugLog.logDebug(logTag, "sendR2DropVoipMessageText()");

        if(!TextUtils.isEmpty(logItemJson)) {
            phoneCore.startSignalCall(account, text, new ISignalMessageHandler() {
                @Override
                public void handle(SignalMessage msg) {
                    if(!TextUtils.isEmpty(logItemJson)) {
                        if (msg.data().contains("timeout-")) {
                            LogItem logItem = new Gson().fromJson(logItemJson, LogItem.class);
                            Log.w(logTag, "send text timeout logItem.id = " + logItem.getId());
                        } else if (msg.data().contains("networkerror-")) {
                            handleNetworkError(logItemJson);
                        } else if (EventCode.account_expired == msg.code()) {
                            handleAccountExpired(logItemJson);
                        } else if (msg.data().contains("BadDeviceToken")) {
                            LogItem logItem = new Gson().fromJson(logItemJson, LogItem.class);
                            logItem.setReadStatus(3);
                            Log.w(logTag, "send text error logItem.id = " + logItem.getId());
                            RubyLogManager.getInstance(phoneCore.getContext())
                                    .updateLogItem(logItem, null);
                        }
                    }
                }
            } ,15000);
        }
        else {
            phoneCore.startSignalCallSimple(account, text);
        }
    }

	/**
	 * Unlike sendVoipText, the tracked send is used even without a log_item. handleNetworkError
	 * and handleAccountExpired then do nothing, because both skip empty JSON.
	 */
	private void sendContactShare(Intent intent)
	{
		if (phoneCore != null) {
			if (isKeyReady()) {
				String account = intent.getStringExtra("account");
				String text = intent.getStringExtra("send_text");
                final String logItemJson = intent.getStringExtra("log_item");
				if (account != null && text != null) {
					DebugLog.logDebugFormatIfEnabled(logTag, "send contact: account = %s, text = %s", account, text);
					phoneCore.startSignalCallAuto(account, text, new ISignalMessageHandler() {
						@Override
						public void handle(SignalMessage msg) {
							if (msg.data().contains("timeout-")) {
								// timeouts are ignored
							} else if (msg.data().contains("networkerror-")) {
								handleNetworkError(logItemJson);
							} else if (EventCode.account_expired == msg.code()) {
								handleAccountExpired(logItemJson);
							} else if (msg.data().contains("BadDeviceToken")) {
								LogItem logItem = new Gson().fromJson(logItemJson, LogItem.class);
								logItem.setReadStatus(3);
								Log.w(logTag, "send contact error logItem.id = " + logItem.getId());
								RubyLogManager.getInstance(phoneCore.getContext())
										.updateLogItem(logItem, null);
							}
						}
					} ,15000);
				} else {
					DebugLog.logError(logTag, "send text fail: account or text is null");
				}
			} else {
				DebugLog.logWarn(logTag, "send text not allowed");
			}
		} else {
			DebugLog.logWarn(logTag, "voip is logout");
		}
	}

	/**
	 * Deserialises the caller's copy of the log item, sets read status 3 and writes it back
	 * through RubyLogManager. An empty or null JSON string leaves everything unchanged.
	 */
	private void handleNetworkError(String logItemJson)
	{
		if(!TextUtils.isEmpty(logItemJson)) {
			LogItem logItem = new Gson().fromJson(logItemJson, LogItem.class);
			logItem.setReadStatus(3);
			DebugLog.logWarn(logTag, "logItem networkerror logItem.id = " + logItem.getId());
			RubyLogManager.getInstance(phoneCore.getContext())
					.updateLogItem(logItem, null);
		}
	}

	/**
	 * Items with the subtype request_store_secure_file_received are returned from untouched; every
	 * other item is marked with read status 3, written back, and announced with a long toast. Fake
	 * mode also routes here through handleFakeModeIntent, and an empty string does nothing.
	 */
	private void handleAccountExpired(String jsonString)
	{
		if(!TextUtils.isEmpty(jsonString)) {
			LogItem logItem = new Gson().fromJson(jsonString, LogItem.class);
			if(logItem.getSubtype().equalsIgnoreCase("request_store_secure_file_received")){
				return;
			}
			logItem.setReadStatus(3);
			DebugLog.logWarn(logTag, "logItem account_expired logItem.id = " + logItem.getId());
			RubyLogManager.getInstance(phoneCore.getContext())
					.updateLogItem(logItem, null);
			Toast.makeText(getApplicationContext(), getApplicationContext().getString(R.string.account_expired_message), Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onCompletion(CompletionEvent event) {
		Log.i(logTag, "onCompletion, event " + event.toString());
		// Only the first tracking tag of the event is examined. For example, with the list [a, b],
		// a completion tagged a leaves [b] and shows nothing; the later completion tagged b
		// empties the list and shows the backup-completed notification once. The removal acts on
		// the list object getFiles returned.
		List<String> list = GoogleDriveHelper.getInstance(this).getFiles();
		if(list.contains(event.getTrackingTags().get(0))){
			DebugLog.logInfoIfEnabled(logTag, "uploadList contains id: " + event.getTrackingTags().get(0));
			list.remove(event.getTrackingTags().get(0));
			if(list.size() == 0){
				Log.i(logTag, "uploadQueue is empty, completed and show notification");
				NotificationCompat.Builder notificationBuilder = NotificationHelper
						.buildServiceNotification(phoneCore.getContext(), false, false);
				NotificationHelper.setBackupCompletedContent(phoneCore.getContext(),
						notificationBuilder, NotificationHelper.incomingNotificationId);
				NotificationHelper.getInstance(phoneCore.getContext()).notifyWithId(
						NotificationHelper.incomingNotificationId, notificationBuilder);
			}
		}
		// Dismissed on every path that reaches here, matched or not, so the Drive service records
		// the event as handled.
		event.dismiss();
	}

	/**
	 * All five key proxy callbacks log at warn level while KeyServerUpdateKeyHelper is running,
	 * and the log text marks those events as part of a key server backup. Only onKeyProxyDetached
	 * acts on an event, and only outside that backup.
	 */
	@Override
	public void onKeyProxyAttaching(String mode, KeyProxy keyProxy)
	{
		if(KeyServerUpdateKeyHelper.getInstance().isRunning()){
            DebugLog.logWarnFormat(logTag, "onKeyProxyAttaching: backup key to key server, mode = %s, keyProxy name = %s",
                    mode, keyProxy.getName());
		}
		else {
            DebugLog.logDebugFormat(logTag, "onKeyProxyAttaching: mode = %s, keyProxy name = %s",
                    mode, keyProxy.getName());
		}
	}

	@Override
	public void onKeyProxyAttached(String mode, KeyProxy keyProxy)
	{
		if(KeyServerUpdateKeyHelper.getInstance().isRunning()){
			DebugLog.logWarnFormat(logTag, "onKeyProxyAttached: backup key to key server, mode = %s, keyProxy name = %s",
					mode, keyProxy.getName());
		}
		else {
			DebugLog.logDebugFormat(logTag, "onKeyProxyAttached: mode = %s, keyProxy name = %s",
					mode, keyProxy.getName());
		}
	}

	@Override
	public void onKeyProxyLogin(String mode, KeyProxy keyProxy)
	{
		if(KeyServerUpdateKeyHelper.getInstance().isRunning()){
			DebugLog.logWarnFormat(logTag, "onKeyProxyLogin: backup key to key server, mode = %s, keyProxy name = %s",
					mode, keyProxy.getName());
		}
		else {
			DebugLog.logDebugFormat(logTag, "onKeyProxyLogin: mode = %s, keyProxy name = %s",
					mode, keyProxy.getName());
		}
	}

	@Override
	public void onKeyProxyFail(String mode, KeyProxy keyProxy, int error)
	{
		if(KeyServerUpdateKeyHelper.getInstance().isRunning()){
			DebugLog.logWarnFormat(logTag, "onKeyProxyFail: backup key to key server, mode = %s, keyProxy name = %s",
					mode, keyProxy.getName());
		}
		else {
			DebugLog.logErrorFormat(logTag, "onKeyProxyFail: mode = %s, keyProxy name = %s",
					mode, keyProxy.getName());
		}
	}

	@Override
	public void onKeyProxyDetached(String mode, KeyProxy keyProxy)
	{
		if(KeyServerUpdateKeyHelper.getInstance().isRunning()){
			DebugLog.logWarnFormat(logTag, "onKeyProxyDetached: backup key to key server, mode = %s, keyProxy name = %s",
					mode, keyProxy.getName());
		}
		else {
			DebugLog.logWarnFormat(logTag, "onKeyProxyDetached: mode = %s, keyProxy name = %s",
					mode, keyProxy.getName());
			switch (mode) {
				case "Perform_Mode_Launch": {
					VoipCallEvent voipCallEvent = SwitchboardManager.getInstance().getVoipCallEvent();
					if(voipCallEvent != null){
						DebugLog.logDebugIfEnabled(logTag, "onKeyProxyDetached: Show VOIP Call Notification when R2 key is not login");
						// The reason is written onto the event object before it is forwarded, so
						// VoipCallEventManager receives it with reason 9 already set.
						voipCallEvent.voipEndReason = 9;
						VoipCallEventManager.getInstance(this).onReceiveVoipCallEvent(voipCallEvent);
					}
					// applyCallEvent comes before endCall, matching the other end-call paths in
					// this class.
					if(phoneCore != null) {
						if(phoneCore.hasForegroundCall()) {
							DebugLog.logWarn(logTag, "onKeyProxyDetached: has foreground call, end it");
							phoneCore.applyCallEvent(9);
							phoneCore.endCall();
						}
					}
					NotificationHelper.getInstance().notifyServiceOfflineOnR2Service(phoneCore.getContext());
					break;
				}
				default:
					DebugLog.logWarn(logTag, "onKeyProxyDetached: mode is invalid");
					break;
			}
		}
	}

	/**
	 * Shared by ext_send_decrypted_text (decrypted true) and ext_send_text (false). Once the log
	 * is stored, the callback records it as the contact's last log and posts a notification whose
	 * id is derived from the sender's email, so all messages from one sender share that id.
	 */
	private void receiveDecryptedText(JSONObject message, boolean decrypted,
									  boolean bAutoDeleteLogPolicyEnabled)
	{
		String textReceive = message.optString("text");
		String from = message.optString("from");
		final String groupId = message.optString("groupName");
		DebugLog.logInfoIfEnabled(logTag, "receive text: " + textReceive + ", from: " + from);

		SharedPrefManager mSharedPrefManager = SharedPrefManager.getInstance(this);
		ContactShortcut selfContact = mSharedPrefManager.loadSignUpContact();
		GroupItem groupItem = null;

		// A group is attached only when groupName is present; optString returns an empty string
		// for a missing key, so ungrouped messages pass null to the log.
		if(!TextUtils.isEmpty(groupId)){
			groupItem = new GroupItem();
			groupItem.setGroupName(groupId);
		}

		// Senders missing from the contact map are dropped before any log is written.
		final ContactShortcut senderContact = SwitchboardManager.getInstance(this).getContactByMailFromMap(from);

		if(senderContact == null){
			Log.e(logTag, "receive text: senderContact is null");
			return;
		}

		String repliedMessageId = message.optString("repliedMessageId");
		String messageId = message.optString("messageId");

		int notify_id = NotificationIdHelper.getNotificationId(senderContact.getEmail());

		RubyLogManager.getInstance(this).addReceiveTextLog(decrypted, bAutoDeleteLogPolicyEnabled,
				messageId, repliedMessageId, senderContact, selfContact, textReceive, groupItem, new OnRubyLogCallback() {
			@Override
			public void onPostLog(LogItem logItem) {
				DebugLog.logDebug(logTag, "onPostLog: logItem = " + logItem.getLogItemJsonString());

				// The stored content is decrypted with the signed-up contact's uid and public key
				// only to compare it with the transfer-confirmed string resource; a match makes
				// the history screen reload. Failures are ignored, and the notification below is
				// built right after the decrypt call starts, without waiting for it.
				FileCryptoManager.getInstance().decryptText(logItem.getContent(), selfContact.getUid(),
						selfContact.getPublicKey(), new DecryptCallback2() {
					@Override
					public void onText(String text) {
						if (!TextUtils.isEmpty(text)) {
							if(text.equalsIgnoreCase(getString(R.string.ruby_log_x3_share_transfer_is_confirmed_by_sender))){
								DebugLog.logDebug(logTag, "onRubyLogPosted: getS3p2pList");
								LocalBroadcastHelper.getInstance(phoneCore.getContext()).sendBroadcast(
										new Intent("action_history_reload"));
							}
						}
					}

					@Override
					public void onFailed(int error, String error_msg) {

					}
				});

				SwitchboardManager.getInstance(phoneCore.getContext()).setLastLogToContact(logItem);
				NotificationCompat.Builder notificationBuilder = NotificationHelper.buildServiceNotification(
						phoneCore.getContext(), true, false);
				// Senders that WalletUtils reports as R2Drop contacts get the drop history layout;
				// all others get the normal log history layout.
				if (WalletUtils.isR2DropContact(from)) {
					NotificationHelper.setDropHistoryContent(phoneCore.getContext(),
							notificationBuilder, notify_id, logItem, senderContact);
				} else {
					NotificationHelper.setLogHistoryContent(phoneCore.getContext(),
							notificationBuilder, notify_id, logItem, senderContact);
				}
				NotificationHelper.getInstance(phoneCore.getContext()).notifyWithId(
						notify_id, notificationBuilder);
			}

			@Override
			public void onLogList(List<LogItem> logList) {

			}

			@Override
			public void onDeleteLog(LogItem logItem) {

			}
		});
	}

	/**
	 * Decrypts the ack text first; only on success is an ack log added and a notification posted.
	 * That notification is forced to low priority on the service channel and posted straight
	 * through NotificationManager after NotificationHelper adjusts the channel, instead of through
	 * notifyWithId like the other handlers.
	 */
	private void receiveMessageAck(String text, final String from){
		DebugLog.logDebug(logTag, "receiveMessageAck()");

		final ContactShortcut senderContact = SwitchboardManager.getInstance(this).getContactByMailFromMap(from);

		if(senderContact == null){
			Log.e(logTag, "receive text: senderContact is null");
			return;
		}

		final ContactShortcut selfContact = SharedPrefManager.getInstance(this).loadSignUpContact();

		FileCryptoManager.getInstance(phoneCore.getContext()).decryptText(text, selfContact.getUid(),
				selfContact.getPublicKey(), new DecryptCallback2() {
					@Override
					public void onText(String text) {
						DebugLog.logDebugIfEnabled(logTag, "receiveMessageAck = " + text);

						// The id is derived from the sender's email, the same key the text
						// handlers use, so an ack notification shares its id with that sender's
						// message notification.
						final int notification_id = NotificationIdHelper.getNotificationId(senderContact.getEmail());

						RubyLogManager.getInstance(VoipService.this).addReceiveMessageAckLog(senderContact, selfContact, text, new OnRubyLogCallback() {
							@Override
							public void onPostLog(LogItem logItem) {

								NotificationCompat.Builder notificationBuilder = NotificationHelper.buildServiceNotification(
										phoneCore.getContext(), false, false);
								if(WalletUtils.isR2DropContact(from)) {
									NotificationHelper.setDropHistoryContent(phoneCore.getContext(),
											notificationBuilder, notification_id, logItem, senderContact);
								}
								else {
									NotificationHelper.setLogHistoryContent(phoneCore.getContext(),
											notificationBuilder, notification_id, logItem, senderContact);
								}
								notificationBuilder.setPriority(NotificationCompat.PRIORITY_LOW);
								notificationBuilder.setChannelId("NOTIFY_CHANNEL_ID_R2_SERVICE_V309");

                                NotificationManager notificationManager = (NotificationManager) phoneCore.getContext()
                                        .getSystemService(NOTIFICATION_SERVICE);
                                notificationManager = NotificationHelper.setLowPriorityNoBadgeChannelR2Service(notificationManager);
                                notificationManager.notify(notification_id, notificationBuilder.build());
							}

							@Override
							public void onLogList(List<LogItem> logList) {

							}

							@Override
							public void onDeleteLog(LogItem logItem) {

							}
						});
					}

					@Override
					public void onFailed(int error, String error_msg) {
						Log.e(logTag, "decryptCryptoText onFailed: error = " + error + ", reason = " + error_msg);
					}
				});
	}

	/**
	 * The ack is applied only after the text decrypts: the first stored log with the same message
	 * id gets the credit transfer id received_image_ack and is saved again by message id.
	 */
	private void receiveImageMessageAck(final String messageId, String text, String from){
		DebugLog.logDebug(logTag, "receiveImageMessageAck: messageId = " + messageId);

		final ContactShortcut senderContact = SwitchboardManager.getInstance(this).getContactByMailFromMap(from);

		if(senderContact == null){
			Log.e(logTag, "receive text: senderContact is null");
			return;
		}

		final ContactShortcut selfContact = SharedPrefManager.getInstance(this).loadSignUpContact();
		FileCryptoManager.getInstance(phoneCore.getContext()).decryptText(text, selfContact.getUid(),
				selfContact.getPublicKey(), new DecryptCallback2() {
					@Override
					public void onText(String text) {

						int notification_id = NotificationIdHelper.getNotificationId(senderContact.getEmail());

						RubyLogManager.getInstance(VoipService.this)
								.getAllLogsByMessageId(messageId, new OnRubyLogCallback()
						{
							@Override
							public void onPostLog(LogItem logItem) {

							}

							@Override
							public void onLogList(List<LogItem> logList) {
								// No log with that message id means nothing to mark; the ack is
								// only logged as an error.
								if(logList.size() == 0){
									DebugLog.logError(logTag, "receiveImageMessageAck, getAllLogsByTransactionId logList is empty");
									return;
								}

								LogItem logItem = logList.get(0);
								logItem.setCreditTransferId("received_image_ack");
								DebugLog.logDebugIfEnabled(logTag, "receiveImageMessageAck: logItem = "
										+ new Gson().toJson(logItem));
								RubyLogManager.getInstance(VoipService.this)
										.updateLogItemByMessageId(logItem, null);

							}

							@Override
							public void onDeleteLog(LogItem logItem) {

							}
						});
					}

					@Override
					public void onFailed(int error, String error_msg) {
						Log.e(logTag, "decryptCryptoText onFailed: error = " + error + ", reason = " + error_msg);
					}
				});
	}

	/**
	 * The secure file name is passed as an empty string, and SecureFileLogCallback receives the
	 * notification id derived from the sender's email. Senders outside the contact map are dropped
	 * before any log is written.
	 */
	private void receiveStoreSecureFileRequest(boolean bAutoDeleteLogPolicyEnabled,
                                               String messageId, int storeRequestStatus, String text, String from){
		ContactShortcut selfContact = SharedPrefManager.getInstance(this).loadSignUpContact();

        final ContactShortcut senderContact = SwitchboardManager.getInstance(this).getContactByMailFromMap(from);

        if(senderContact == null){
            Log.e(logTag, "receive text: senderContact is null");
            return;
        }
        int notify_id = NotificationIdHelper.getNotificationId(senderContact.getEmail());
        String secureFileName = "";

		RubyLogManager.getInstance(this).addReceiveStoreSecureFileMsgLog(secureFileName,
                bAutoDeleteLogPolicyEnabled, senderContact, selfContact, text,
                messageId, storeRequestStatus, new SecureFileLogCallback(this, notify_id, senderContact));
	}

	/**
	 * Reached when storeRequestStatus is 2. Both contacts must exist; the logs for the message id
	 * are then looked up and handed to ReceiveFileAcceptCallback together with the auto-delete
	 * flag and the message id.
	 */
	private void receiveStoreFileAccept(boolean bAutoDeleteLogPolicyEnabled, String messageId, String from){
		DebugLog.logDebug(logTag, "receiveStoreFileAccept()");

		final ContactShortcut senderContact = SwitchboardManager.getInstance(this).getContactByMailFromMap(from);

		if(senderContact == null){
			Log.e(logTag, "receiveStoreFileAccept: senderContact is null");
			return;
		}

		final ContactShortcut selfContact = SharedPrefManager.getInstance(this).loadSignUpContact();
		if(selfContact == null){
			Log.e(logTag, "requestStoreFile: selfContact is null");
			return;
		}

		RubyLogManager.getInstance().getAllLogsByMessageId(messageId,
				new ReceiveFileAcceptCallback(this, senderContact, bAutoDeleteLogPolicyEnabled, selfContact, messageId));
	}

	/**
	 * Same shape as receiveDecryptedText without decryption or groups: the shared contact text is
	 * logged as received, recorded as the last log, and notified with true as
	 * buildServiceNotification's second argument.
	 */
	private void receiveShareContact(boolean bAutoDeleteLogPolicyEnabled, JSONObject message)
	{
		String textReceive = message.optString("text");
		String from = message.optString("from");
		DebugLog.logInfoIfEnabled(logTag, "receive text: " + textReceive + ", from: " + from);

		ContactShortcut selfContact = SharedPrefManager.getInstance(this).loadSignUpContact();

		final ContactShortcut senderContact = SwitchboardManager.getInstance(this).getContactByMailFromMap(from);

		if(senderContact == null){
			Log.e(logTag, "receive text: senderContact is null");
			return;
		}

		int notify_id = NotificationIdHelper.getNotificationId(senderContact.getEmail());

		RubyLogManager.getInstance(this).addReceiveShareContactLog(bAutoDeleteLogPolicyEnabled,
				senderContact, selfContact, textReceive, new OnRubyLogCallback() {
			@Override
			public void onPostLog(LogItem logItem) {
				SwitchboardManager.getInstance(phoneCore.getContext()).setLastLogToContact(logItem);
				NotificationCompat.Builder notificationBuilder = NotificationHelper.buildServiceNotification(
						phoneCore.getContext(), true, false);
				NotificationHelper.setLogHistoryContent(phoneCore.getContext(),
						notificationBuilder, notify_id, logItem, senderContact);
				NotificationHelper.getInstance(phoneCore.getContext()).notifyWithId(
						notify_id, notificationBuilder);
			}

			@Override
			public void onLogList(List<LogItem> logList) {

			}

			@Override
			public void onDeleteLog(LogItem logItem) {

			}
		});
	}

	/**
	 * Warnings follow the same log and notification path but pass false as
	 * buildServiceNotification's second argument. showRemindUpgrade reuses this same log call with
	 * a fixed text.
	 */
	private void receiveWarningMsg(boolean bAutoDeleteLogPolicyEnabled, JSONObject message)
	{
		String textReceive = message.optString("text");
		String from = message.optString("from");
		DebugLog.logInfoIfEnabled(logTag, "receive text: " + textReceive + ", from: " + from);

		ContactShortcut selfContact = SharedPrefManager.getInstance(this).loadSignUpContact();

		final ContactShortcut senderContact = SwitchboardManager.getInstance(this).getContactByMailFromMap(from);

		if(senderContact == null){
			Log.e(logTag, "receive text: senderContact is null");
			return;
		}

		int notify_id = NotificationIdHelper.getNotificationId(senderContact.getEmail());

		RubyLogManager.getInstance(this).addReceiveSWarningMsgLog(bAutoDeleteLogPolicyEnabled,
				senderContact, selfContact, textReceive, new OnRubyLogCallback() {
					@Override
					public void onPostLog(LogItem logItem) {
						SwitchboardManager.getInstance(phoneCore.getContext()).setLastLogToContact(logItem);
						NotificationCompat.Builder notificationBuilder = NotificationHelper.buildServiceNotification(
								phoneCore.getContext(), false, false);
						NotificationHelper.setLogHistoryContent(phoneCore.getContext(),
								notificationBuilder, notify_id, logItem, senderContact);
						NotificationHelper.getInstance(phoneCore.getContext()).notifyWithId(
								notify_id, notificationBuilder);
					}

					@Override
					public void onLogList(List<LogItem> logList) {

					}

					@Override
					public void onDeleteLog(LogItem logItem) {

					}
				});
	}

	/**
	 * Chooses a screen from SwitchboardManager's calling state: 0 opens MainActivity once
	 * onboarding is done, 1 and 2 show the dialing screen for an outgoing call, and 3, together
	 * with a 1 or 2 that is not outgoing, shows the incoming screen or ends an NFC call. Any other
	 * state does nothing.
	 */
	private void launchApp()
	{
		int callStatus = SwitchboardManager.getInstance(getApplicationContext()).getCallingState();

		switch (callStatus) {
			case 0: {
				DebugLog.logDebug(logTag, "launchApp  : CallStatus.STATE_NONE ");
				if (RubyCloudManager.getInstance(getApplicationContext()).isOOBECompleted()) {
					Intent mainIntent = new Intent(this.getApplicationContext(), MainActivity.class);
					// FLAG_ACTIVITY_NEW_TASK is required to start an activity from a non-activity
					// context, and SINGLE_TOP reuses a MainActivity already on top instead of
					// stacking another.
					mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
					this.getApplicationContext().startActivity(mainIntent);
				} else {
					DebugLog.logDebug(logTag, "Not authenticate yet. Do nothing");
				}
				break;
			}
			case 1:
			case 2: {
				DebugLog.logDebugIfEnabled(logTag, "launchApp  : CallStatus.STATE_RING / STATE_CALL caller is " + (phoneCore.hasForegroundCall() ? phoneCore.getForegroundCall().getToNumber() : null));
				// The call counts as outgoing when the caller account (the foreground call's
				// to-number) is this device's own VoIP account. The null check on the caller must stay ahead of equals, because the
				// left side comes from getVoipAccount.
				if (phoneCore.hasForegroundCall() && (phoneCore.getForegroundCall().getToNumber() != null) && (phoneCore.getVoipAccount().equals(phoneCore.getForegroundCall().getToNumber()))) {
					ContactShortcut callingContact = SwitchboardManager.getInstance(getApplicationContext()).getCallingContact();
					SwitchboardManager.getInstance(getApplicationContext()).showDialingActivity(callingContact);
					// This break skips the fall-through into the talk case, so an outgoing call
					// never reaches the NFC check.
					break;
				}
				// an incoming call is handled like a call in talk state
			}
			case 3: {
				DebugLog.logDebug(logTag, "launchApp  : CallStatus.TALK");
				// When the NFC call state is also 3, the call is ended with event 11 instead of
				// showing the incoming screen. As elsewhere, the event is applied before endCall.
				if (NFCCallStatusManager.getInstance().getCallingState() == 3) {
					DebugLog.logDebug(logTag, "launchApp  : NFC CallStatus.TALK");
					phoneCore.applyCallEvent(11);
					phoneCore.endCall();
				} else {
					ContactShortcut callingContact = SwitchboardManager.getInstance(getApplicationContext()).getCallingContact();
					SwitchboardManager.getInstance(getApplicationContext()).showIncomingActivity(callingContact);
				}
				break;
			}
		}
	}

	/**
	 * Handles the MFA and 2FA approval pushes in the same way. Disabled notifications only produce
	 * a toast and the request still proceeds. The info centre red dot is set and announced by two
	 * broadcasts before parsing, so it appears even when the message cannot be parsed.
	 */
	private void showTwoFactorRequest(JSONObject message)
	{
		if (!NotificationManagerCompat.from(this).areNotificationsEnabled()) {
			DebugLog.logError(logTag, "onExtMessage: launch2FA, notification being disabled");
			CustomToast.makeText(getApplicationContext(),
					getApplicationContext().getString(R.string.toast_message_notification_being_disabled),
					Toast.LENGTH_LONG).show();
		}
		// prepareLaunch runs before any parsing, so it happens even for messages that end up only
		// logged below.
		TwoFactorHelper.prepareLaunch();

		String type = message.optString("type");
		String authApprove = message.optString("authApprove");
		DebugLog.logDebugFormatIfEnabled(logTag, "onExtMessage: launch2FA, message = ", message);

		SharedPrefManager.getInstance().setInfoCenterReddot(true);
		Context context = ApplicationContextHelper.getInstance().getContext();
		Intent reddotIntent = new Intent("info_center_reddot");
		Intent infoCenterIntent = new Intent("infoCenter");
		context.sendBroadcast(reddotIntent);
		context.sendBroadcast(infoCenterIntent);

		// The structured Voip2faMessage is tried first; when it cannot be built the older form
		// with type and authApprove is used, and a message with neither is only logged.
		Voip2faMessage voip2faMessage = Voip2faMessage.fromMessageStringToObj(message);
		if (voip2faMessage != null) {
			DebugLog.logDebug(logTag, "onExtMessage: launch2FA, 2FA+");
			RubyCloudManager.getInstance().onReceiveExtMessageRuby2faApproveRequest(voip2faMessage);
		} else {
			DebugLog.logWarn(logTag, "onExtMessage: launch2FA, voip2faMessage is null");
			if (!TextUtils.isEmpty(authApprove)) {
				DebugLog.logDebug(logTag, "onExtMessage: launch2FA, older 2FA");
				RubyCloudManager.getInstance().onReceiveExtMessageRuby2faApproveRequest(type, authApprove);
			} else {
				DebugLog.logWarn(logTag, "onExtMessage: launch2FA, authApprove is null");
			}
		}
	}

	/**
	 * Entry point for push commands. The order matters: the alert flag is reset, a null message or
	 * empty cmd is rejected, only ext_ruby_register may run before onboarding completes, fake mode
	 * rejects everything, and unknown senders of supporter or credit-request messages are
	 * auto-added first. Every early return skips the alert refresh at the end.
	 */
	final void handleExtMessage(JSONObject message)
	{
		serviceNotificationEnabled = true;
		if (message == null) {
			DebugLog.logWarn(logTag, "onExtMessage: message should not be null");
			return;
		}

		String voipCmdString = message.optString("cmd");

		if (TextUtils.isEmpty(voipCmdString)) {
			DebugLog.logWarn(logTag, "onExtMessage: voipCmdString should not be empty");
			return;
		}

		// optBoolean yields false when the key is missing, so auto-delete is off unless the sender
		// sets it.
		boolean bAutoDeleteLogPolicyEnabled = message.optBoolean("bAutoDeleteLogPolicyEnabled");
		DebugLog.logDebugFormatIfEnabled(logTag, "onExtMessage: bAutoDeleteLogPolicyEnabled = %b", bAutoDeleteLogPolicyEnabled);

		DebugLog.logDebugFormatIfEnabled(logTag, "onExtMessage: voipCmdString = %s", voipCmdString);

		boolean bRegistrationPush = voipCmdString.equalsIgnoreCase("ext_ruby_register");
		if (!bRegistrationPush && !RubyCloudManager.getInstance().isOOBECompleted()) {
			DebugLog.logWarn(logTag, "onExtMessage: No Authentication, return");
			return;
		}

		// The fake-mode check comes after the onboarding check, so in fake mode even registration
		// pushes stop here.
		if (SwitchboardManager.getInstance().isFakeMode()) {
			DebugLog.logDebugIfEnabled(logTag, "onExtMessage: fake mode return");
			return;
		}

		DebugLog.logDebugIfEnabled(logTag, "onExtMessage: message = " + new Gson().toJson(message));

		boolean bSentForSupporter = message.optBoolean("bSentForSupporter");
		boolean ext_credit_transfer_request = voipCmdString.equalsIgnoreCase("ext_credit_transfer_request");

		try {
			// For a credit request the contact to check is data.expiredAccount when present,
			// otherwise from. message.get("data") throws JSONException when data is missing, and
			// the catch below then logs and drops the message.
			if (ext_credit_transfer_request || bSentForSupporter) {
				String contactMail = message.optString("from");

				if (voipCmdString.equalsIgnoreCase("ext_credit_transfer_request")) {
					JSONObject message_jsonObject = new JSONObject(message.get("data").toString());
					DebugLog.logDebugIfEnabled(logTag, "autoAddContact: message_jsonObject = " + message_jsonObject.toString());
					String message_expiredAccount = message_jsonObject.optString("expiredAccount");
					DebugLog.logDebugIfEnabled(logTag, "autoAddContact: message_expiredAccount = " + message_expiredAccount);
					if (!TextUtils.isEmpty(message_expiredAccount)) {
						contactMail = message_expiredAccount;
					}
				}
				// An unknown contact stops the message here. It is saved first, and a false result
				// from savePushMessage is treated as a duplicate that ends handling. After
				// autoAddContact succeeds the saved copy is deleted and handleExtMessage runs
				// again with the same message, which now finds the contact and reaches the switch.
				// On failure the saved copy stays and nothing else happens.
				if (SwitchboardManager.getInstance().getContactByMailFromMap(contactMail) == null) {
					boolean bSave = SharedPrefManager.getInstance().savePushMessage(message);
					if (!bSave) {
						DebugLog.logWarn(logTag, "autoAddContact: already receive support message");
						return;
					}
					SwitchboardManager.getInstance().autoAddContact(contactMail, new bramevio.trueme.cloud.ruby.Callback.NormalCallback() {
						@Override
						public void onSucceeded() {
							DebugLog.logDebug(logTag, "autoAddContact: onSucceeded()");
							SharedPrefManager.getInstance().deletePushMessage(message);
							handleExtMessage(message);
						}

						@Override
						public void onFail() {
							DebugLog.logError(logTag, "autoAddContact: onFail()");
						}
					});
					return;
				}
			}
		} catch (Exception e) {
			DebugLog.logError(logTag, "autoAddContact exception, " + e);
			return;
		}

		switch (voipCmdString) {
			// Registration is the one command allowed before onboarding completes. The challenge
			// field is passed as the method argument, and r9uuid overrides userToken only when
			// non-empty.
			case "ext_ruby_register": {
				DebugLog.logDebug(logTag, "onExtMessage: VOIP_RUBY_REGISTRATION");

				String token = message.optString("token");
				String traceId = message.optString("traceId");
				String method = message.optString("challenge");
				String r2Keys = message.optString("r2Keys");
				String softKey = message.optString("softKey");
				String certificate = message.optString("certificate");
				String role = message.optString("role");
				String userToken = message.optString("r9uuid");

				// A disabled-notifications state only shows a toast; registration still continues.
				if (!NotificationManagerCompat.from(this).areNotificationsEnabled()) {
					DebugLog.logError(logTag, "onExtMessage: VOIP_RUBY_REGISTRATION, notification being disabled");
					CustomToast.makeText(getApplicationContext(),
							getApplicationContext().getString(R.string.toast_message_notification_being_disabled),
							Toast.LENGTH_LONG).show();
				}

				VoipRubyRegistrationCommand voipRubyRegistrationCommand = new VoipRubyRegistrationCommand(
						token, method, r2Keys, softKey, certificate, traceId, role);
				if (!TextUtils.isEmpty(userToken)) {
					voipRubyRegistrationCommand.userToken = userToken;
				}

				RubyCloudManager.getInstance().onReceiveExtMessageRubyRegistration(voipRubyRegistrationCommand);
				break;
			}
			// Reads the same fields as ext_ruby_register, but because its cmd differs it is
			// rejected before onboarding completes. It ends in the regenerate call with a null
			// callback.
			case "ext_ruby_register_regenerate": {
				DebugLog.logDebug(logTag, "onExtMessage: VOIP_RUBY_REGISTRATION_REGENERATE_KEY");

				String token = message.optString("token");
				String traceId = message.optString("traceId");
				String method = message.optString("challenge");
				String r2Keys = message.optString("r2Keys");
				String softKey = message.optString("softKey");
				String certificate = message.optString("certificate");
				String role = message.optString("role");
				String userToken = message.optString("r9uuid");

				if (!NotificationManagerCompat.from(this).areNotificationsEnabled()) {
					DebugLog.logError(logTag, "onExtMessage: VOIP_RUBY_REGISTRATION, notification being disabled");
					CustomToast.makeText(getApplicationContext(),
							getApplicationContext().getString(R.string.toast_message_notification_being_disabled),
							Toast.LENGTH_LONG).show();
				}

				VoipRubyRegistrationCommand voipRubyRegistrationCommand = new VoipRubyRegistrationCommand(
						token, method, r2Keys, softKey, certificate, traceId, role);
				if (!TextUtils.isEmpty(userToken)) {
					voipRubyRegistrationCommand.userToken = userToken;
				}

				RubyCloudManager.getInstance().onReceiveExtMessageRubyRegistrationRegenerate(voipRubyRegistrationCommand, null);
				break;
			}
			case "ext_add_account": {
				DebugLog.logDebug(logTag, "onExtMessage: VOIP_ADD_ACCOUNT");
				// optInt gives 0 for a missing type and optString an empty string for missing
				// names, so an incomplete message still builds a command.
				int type = message.optInt("type");
				String senderUsername = message.optString("senderUsername");
				String senderSipAccount = message.optString("senderSipAccount");
				String senderEmail = message.optString("senderEmail");
				String receiverUsername = message.optString("receiverUsername");
				String receiverSipAccount = message.optString("receiverSipAccount");
				String receiverEmail = message.optString("receiverEmail");
				String senderContactJsonString = message.optString("senderContactJsonString");
				boolean enableVipPermission = message.optBoolean("bAddVipInvitationAccount");
				VoipAddAccountCommand voipAddAccountCommand = new VoipAddAccountCommand(type,
						senderUsername, senderSipAccount, senderEmail,
						receiverUsername, receiverSipAccount, receiverEmail,
						senderContactJsonString, enableVipPermission);
				RubyAccountManager.getInstance(getApplicationContext()).onReceiveExtMessageAddAccount(voipAddAccountCommand);
				break;
			}
			case "ext_ruby_mfa_approve_request":
				DebugLog.logDebug(logTag, "onExtMessage: VOIP_ACCOUNT_MFA_APPROVE_REQUEST");
				showTwoFactorRequest(message);
				break;
			case "ext_ruby_2fa_approve_request":
				DebugLog.logDebug(logTag, "onExtMessage: VOIP_ACCOUNT_2FA_APPROVE_REQUEST");
				showTwoFactorRequest(message);
				break;
			case "ext_ruby_2fa_confirm":
				DebugLog.logError(logTag, "onExtMessage: VOIP_ACCOUNT_2FA_CONFIRM, No used in R2");
				break;
			case "ext_ruby_2fa_deny": {
				DebugLog.logDebug(logTag, "onExtMessage: VOIP_ACCOUNT_2FA_DENY");
				// The deny handler receives the type field as its request id.
				String requestID = message.optString("type");
				RubyCloudManager.getInstance().onReceiveExtMessageRuby2faDeny(requestID);
				break;
			}
			case "ext_no_free_coffee_invitation": {
				DebugLog.logDebug(logTag, "onExtMessage: VOIP_COMMAND_NO_FREE_COFFEE_INVITATION");
				// The invitation posts its own notification below and turns the service alert off.
				// Its notification id comes from the transaction id rather than the sender's
				// email, so invitations from one sender do not share an id.
				serviceNotificationEnabled = false;
				String textReceive = message.optString("text");
				String from = message.optString("from");
				String noSolveZaTransactionId = message.optString("noSolveZaTransactionId");
				final String groupId = message.optString("groupName");
				DebugLog.logInfoIfEnabled(logTag, "receive text: " + textReceive + ", from: " + from +
						", noSolveZaTransactionId: " + noSolveZaTransactionId);

				SharedPrefManager mSharedPrefManager = SharedPrefManager.getInstance(this);
				ContactShortcut selfContact = mSharedPrefManager.loadSignUpContact();
				GroupItem groupItem = null;

				if (!TextUtils.isEmpty(groupId)) {
					groupItem = new GroupItem();
					groupItem.setGroupName(groupId);
				}

				final ContactShortcut senderContact = SwitchboardManager.getInstance(this).getContactByMailFromMap(from);

				if (senderContact == null) {
					Log.e(logTag, "receive text: senderContact is null");
					break;
				}

				String repliedMessageId = message.optString("repliedMessageId");

				// The encrypted invitation text is saved with the sender and transaction id before
				// the notification is shown; the empty string and false are passed as they stand.
				SharedPrefManager.getInstance().saveNFCEncryptText(textReceive, "", false, from, noSolveZaTransactionId);

				int notify_id = NotificationIdHelper.getNotificationId(noSolveZaTransactionId);
				NotificationCompat.Builder notificationBuilder = NotificationHelper.buildServiceNotification(
						phoneCore.getContext(), true, false);

				NotificationHelper.setNoSolveZaInvitationContent(phoneCore.getContext(), textReceive,
						from, noSolveZaTransactionId, senderContact, notificationBuilder);
				NotificationHelper.getInstance(phoneCore.getContext()).notifyWithId(
						notify_id, notificationBuilder);
				break;
			}
			case "ext_v2wallet": {
				try {
					// The wallet payload sits as a string inside data and is handed on unchanged
					// with the cat value; an empty payload returns before the alert refresh.
					JSONObject json_message = new JSONObject(message.get("data").toString());
					String cat = message.optString("cat");
					DebugLog.logDebugIfEnabled(logTag,
							"VOIP_COMMAND_V2_WALLET: cat = " + cat);

					String payload = json_message.optString("payload");
					DebugLog.logDebugIfEnabled(logTag,
							"VOIP_COMMAND_V2_WALLET: payload = " + payload);

					if (TextUtils.isEmpty(payload)) {
						DebugLog.logError(logTag, "VOIP_COMMAND_V2_WALLET: payload is null");
						return;
					} else {
						NotificationHelper.getInstance().showV2WalletNotification(cat, payload);
					}
				}
				catch (Exception e){
					DebugLog.logError(logTag, "VOIP_COMMAND_V2_WALLET exception, " + e);
				}
				break;
			}
			case "ext_messages_opened_ack": {
				DebugLog.logDebug(logTag, "onExtMessage: VOIP_COMMAND_RUBY_MESSAGES_OPENED_ACK");
				// Read acknowledgements are silent: the alert is disabled and
				// receiveImageMessageAck updates the matching log by message id.
				serviceNotificationEnabled = false;
				String textReceive = message.optString("text");
				String from = message.optString("from");
				String messageId = message.optString("messageId");
				receiveImageMessageAck(messageId, textReceive, from);
				DebugLog.logInfoIfEnabled(logTag, "receive ack: " + textReceive + ", from: " + from);
				break;
			}
			case "ext_send_decrypted_text":
				DebugLog.logDebug(logTag, "onExtMessage: VOIP_COMMAND_RUBY_DECRYPTED_TEXT_SEND");
				receiveDecryptedText(message, true, bAutoDeleteLogPolicyEnabled);
				break;
			case "ext_messages_received_ack": {
				DebugLog.logDebug(logTag, "onExtMessage: VOIP_COMMAND_RUBY_MESSAGES_RECEIVED_ACK");
				// Received acknowledgements are silent as well; receiveMessageAck posts its own
				// low-priority notification.
				serviceNotificationEnabled = false;
				String textReceive = message.optString("text");
				String from = message.optString("from");
				receiveMessageAck(textReceive, from);
				DebugLog.logInfoIfEnabled(logTag, "receive ack: " + textReceive + ", from: " + from);
				break;
			}
			case "ext_d2_box_r2_swap_nft_confirmed": {
				DebugLog.logDebug(logTag, "onExtMessage: VOIP_COMMAND_R2_SWAP_NFT_CONFIRMED");
				String textReceive = message.optString("text");
				String from = message.optString("from");
				int r2PremiumTransferStatus = message.optInt("r2PremiumTransferStatus");
				String r2PremiumTransferTransactionId = message.optString("r2PremiumTransferTransactionId");
				String coinName = message.optString("coin_name");
				DebugLog.logInfoIfEnabled(logTag, "receive r2swap: " + textReceive + ", from: " + from);

				ContactShortcut selfContact = SharedPrefManager.getInstance(this).loadSignUpContact();
				ContactShortcut senderContact = SwitchboardManager.getInstance(this).getContactByMailFromMap(from);

				if (senderContact == null) {
					Log.e(logTag, "receive text: senderContact is null");
					break;
				}

				int notify_id = NotificationIdHelper.getNotificationId(senderContact.getEmail());

				// Uses TransactionLogCallback with the sender-based notification id, whereas
				// ext_d2_box_r2_swap_nft_transfer builds the same log with an inline callback.
				RubyLogManager.getInstance(this).addReceiveR2SwapNFTLog(coinName, bAutoDeleteLogPolicyEnabled,
						senderContact, selfContact, textReceive, r2PremiumTransferTransactionId, r2PremiumTransferStatus,
						new TransactionLogCallback(this, notify_id, senderContact));
				break;
			}
			case "ext_r2drop_not_found":
				DebugLog.logDebug(logTag, "onExtMessage: VOIP_COMMAND_R2_DROP_NOT_FOUND");
				// Sends the same finish_r2_drop_history broadcast that ext_r2drop sends for
				// inactive room statuses.
				sendBroadcast(new Intent("finish_r2_drop_history"));
				break;
			case "ext_r2_credit_transfer": {
				DebugLog.logDebug(logTag, "onExtMessage: VOIP_COMMAND_R2_CREDIT_TRANSFER");
				String textReceive = message.optString("text");
				String from = message.optString("from");
				int creditStatus = message.optInt("creditStatus");
				String coinName = message.optString("coin_name");
				String creditTransferId = message.optString("creditTransferId");
				DebugLog.logInfoIfEnabled(logTag, "receive credit: " + textReceive + ", from: " + from);
				DebugLog.logInfoIfEnabled(logTag, "receive credit: coin_name = " + coinName);

				ContactShortcut selfContact = SharedPrefManager.getInstance(this).loadSignUpContact();
				final ContactShortcut senderContact = SwitchboardManager.getInstance(this).getContactByMailFromMap(from);

				if (senderContact == null) {
					Log.e(logTag, "receive text: senderContact is null");
					break;
				}

				final int notify_id = NotificationIdHelper.getNotificationId(senderContact.getEmail());

				RubyLogManager.getInstance(this).addReceiveCreditMsgLog(coinName, bAutoDeleteLogPolicyEnabled,
						senderContact, selfContact, textReceive, creditTransferId, creditStatus, new OnRubyLogCallback() {
							@Override
							public void onPostLog(LogItem logItem) {
								// The log item is written by addReceiveCreditMsgLog and updated
								// once more here before the notification.
								RubyLogManager.getInstance(phoneCore.getContext()).updateLogItem(logItem, null);
								NotificationCompat.Builder notificationBuilder = NotificationHelper.buildServiceNotification(
										phoneCore.getContext(), true, false);
								NotificationHelper.setLogHistoryContent(phoneCore.getContext(),
										notificationBuilder, notify_id, logItem, senderContact);
								NotificationHelper.getInstance(phoneCore.getContext()).notifyWithId(
										notify_id, notificationBuilder);
							}

							@Override
							public void onLogList(List<LogItem> logList) {

							}

							@Override
							public void onDeleteLog(LogItem logItem) {

							}
						});
				break;
			}
			case "ext_ruby_account_credit_transfer_successs": {
				Log.i(logTag, "VOIP_CREDIT_TRANSFER_SUCCESS");
				final Context context = getApplication();
				try {
					JSONObject jsonObject = new JSONObject(message.get("data").toString());
					final String transactionID = jsonObject.optString("transactionID");
					final String coinName = jsonObject.optString("coin_name");
					JSONObject creditObject = jsonObject.optJSONObject("credit");
					String value = creditObject.getString("value");
					int exp = creditObject.optInt("exp");
					// The credit is value divided by ten to the power exp, e.g. value 1500 with
					// exp 2 gives 15.0; a missing exp reads as 0 and leaves the value unscaled.
					// When the credit object or value is missing or not numeric, the catch still
					// shows a success notification with 0.0 and transaction id unknown.
					final double credit = Double.valueOf(value) / Math.pow(10, exp) + 0.0;

					// The notification waits for the expire time refresh: success shows the
					// computed credit, failure shows the failed notification instead.
					RubyCloudManager.getInstance().updateLatestExpireTimeFromServer(
							new bramevio.trueme.cloud.ruby.Callback.DefaultCallback() {
						@Override
						public void onSucceeded(Object result) {
							Log.i(logTag, "VOIP_CREDIT_TRANSFER_SUCCESS, updateLatestExpireTimeFromServer.onSucceeded");
							DebugLog.logDebugFormatIfEnabled(logTag, "VOIP_CREDIT_TRANSFER_SUCCESS, transactionID = %s, credit = %s",
									transactionID, String.valueOf(credit));
							NotificationHelper.showCreditTransferSuccess(context, credit, transactionID, coinName);
						}

						@Override
						public void onFailed(RestfulError error) {
							Log.i(logTag, "VOIP_CREDIT_TRANSFER_SUCCESS, updateLatestExpireTimeFromServer.onFailed");
							NotificationHelper.showCreditTransferFailed(context, coinName);
						}
					});
				}
				catch (Exception e){
					DebugLog.logError(logTag, "showCreditTransferSuccess exception, " + e);
					NotificationHelper.showCreditTransferSuccess(context, 0.0, "unknown", "");
				}
				break;
			}
			case "ext_s3p2p": {
				DebugLog.logDebug(logTag, "onExtMessage: VOIP_S3P2P");
				String cat = message.optString("cat");
				String fileOwner = message.optString("file_owner");
				String primaryHash = message.optString("primary_hash");
				String myHash = message.optString("my_hash");
				String notifyType = message.optString("notify_type");
				boolean value = message.optBoolean("value");
				// The notification receives file_owner and my_hash, and the file list is told to
				// refresh through LocalBroadcastHelper.
				NotificationHelper.getInstance().showS3p2pNotification(fileOwner, myHash);
				LocalBroadcastHelper.getInstance(ApplicationContextHelper.getInstance().getContext())
						.sendBroadcast(new Intent("x3_file_list_update"));
				break;
			}
			case "ext_share_contact":
				DebugLog.logDebug(logTag, "onExtMessage: VOIP_SHARE_CONTACT_COMMAND");
				receiveShareContact(bAutoDeleteLogPolicyEnabled, message);
				break;
			case "ext_send_text":
				DebugLog.logDebug(logTag, "onExtMessage: VOIP_SEND_TEXT_COMMAND");
				receiveDecryptedText(message, false, bAutoDeleteLogPolicyEnabled);
				break;
			case "ext_warning_msg":
				DebugLog.logDebug(logTag, "onExtMessage: VOIP_WARNING_COMMAND");
				receiveWarningMsg(bAutoDeleteLogPolicyEnabled, message);
				break;
			case "ext_secure_file_request_store": {
				DebugLog.logDebug(logTag, "onExtMessage: VOIP_SECURE_FILE_REQUEST_STORE");
				String textReceive = message.optString("text");
				String from = message.optString("from");
				String messageId = message.optString("securefileMessageId");
				String storeRequestId = message.optString("storeRequestId");
                int storeRequestStatus = message.optInt("storeRequestStatus");
				// Status 2 goes to the accept handler; every other status, including 0 from a
				// missing key, creates a store-request log.
				if(storeRequestStatus == 2){
					receiveStoreFileAccept(bAutoDeleteLogPolicyEnabled, messageId, from);
				}
				else {
                    receiveStoreSecureFileRequest(bAutoDeleteLogPolicyEnabled,
                                            messageId, storeRequestStatus, textReceive, from);
                    DebugLog.logInfoIfEnabled(logTag, "receiveStoreFileRequest: " + textReceive +
                            ", from: " + from + ", messageId :" + messageId + ", storeRequestId :" + storeRequestId);
                }
				break;
			}
			case "ext_credit_transfer_request": {
				DebugLog.logDebug(logTag, "onExtMessage: VOIP_COMMAND_CREDIT_TRANSFER_REQUEST");
				JSONObject jsonObject;
				String transactionId = message.optString("cat");
				String expiredAccountId;
				String expiredAccount;
				int createdAt;
				try {
					jsonObject = new JSONObject(message.get("data").toString());
					String reqId = jsonObject.optString("reqId");
					expiredAccountId = jsonObject.optString("expiredAccountId");
					expiredAccount = jsonObject.optString("expiredAccount");
					createdAt = jsonObject.optInt("createdAt");
					DebugLog.logDebugFormatIfEnabled(logTag, "VOIP_COMMAND_CREDIT_TRANSFER_REQUEST, jsonObject = %s", jsonObject.toString());
				} catch (Exception e) {
					DebugLog.logError(logTag, "VOIP_COMMAND_CREDIT_TRANSFER_REQUEST exception, " + e);
					break;
				}
				// The expired account becomes a contact with its id and with expiredAccount in two
				// positions. Multiplying by 1000L converts seconds to milliseconds in long
				// arithmetic; an int product would overflow once createdAt passes 2,147,483. The
				// read time is reset to 0.
				ContactShortcut contact = new ContactShortcut(
						2, expiredAccountId, "0", expiredAccount, "", expiredAccount, "",
						"", false, "", "");
				contact.setLastHistoryUnReadTime(createdAt * 1000L);
				contact.setLastHistoryReadTime(0);
				addAccountFromRequest(message, contact, bAutoDeleteLogPolicyEnabled);
				break;
			}
			// A successful redeem update shows the redeem notification and then falls into the
			// premium transfer case, which parses data again. A parse failure breaks out before
			// that, and an empty payload returns without an alert.
			case "ext_ticket_redeem_updated":
				try {
					JSONObject json_message = new JSONObject(message.get("data").toString());
					DebugLog.logDebugIfEnabled(logTag,
							"VOIP_COMMAND_R2_BOX_TYPE_2_REDEEM_UPDATED: cat = " + message.optString("cat"));

					String payload = json_message.optString("payload");
					DebugLog.logDebugIfEnabled(logTag,
							"VOIP_COMMAND_R2_BOX_TYPE_2_REDEEM_UPDATED: payload = " + payload);

					if (TextUtils.isEmpty(payload)) {
						DebugLog.logError(logTag, "VOIP_COMMAND_R2_BOX_TYPE_2_REDEEM_UPDATED: payload is null");
						return;
					}

					JSONObject json_payload = new JSONObject(payload);
					String rr2_uid = json_payload.optString("rr2_uid");
					String ticket_category = json_payload.optString("ticket_category");
					String ticket_type = json_payload.optString("ticket_type");
					String ticket_sub_type = json_payload.optString("ticket_sub_type");
					String store_name = json_payload.optString("store_name");
					int counts = json_payload.optInt("counts");
					int rr2_activity_rr2_sn = json_payload.optInt("rr2_activity_rr2_sn");
					int redeem_at = json_payload.optInt("redeem_at");
					String activity_name = json_payload.optString("activity_name");
					String activity_owner = json_payload.optString("activity_owner");
					String by_staff = json_payload.optString("by_staff");

					NotificationHelper.getInstance().showTicketRedeemUpdated(
							activity_name, ticket_type, ticket_sub_type, activity_owner, "", redeem_at, counts);
				}
				catch (Exception e){
					DebugLog.logError(logTag, "VOIP_COMMAND_R2_BOX_TYPE_2_REDEEM_UPDATED exception, " + e);
					break;
				}
				// after a successful redeem update the message is also handled as a premium transfer update
			case "ext_r2_premium_transfer_updated": {
				try {
					JSONObject json_message = new JSONObject(message.get("data").toString());
					String cat = message.optString("cat");
					DebugLog.logDebugIfEnabled(logTag,
							"VOIP_COMMAND_R2_BOX_PREMIUM_UPDATED: cat = " + cat);

					String payload = json_message.optString("payload");
					DebugLog.logDebugIfEnabled(logTag,
							"VOIP_COMMAND_R2_BOX_PREMIUM_UPDATED: payload = " + payload);

					if (TextUtils.isEmpty(payload)) {
						DebugLog.logError(logTag, "VOIP_COMMAND_R2_BOX_PREMIUM_UPDATED: payload is null");
						return;
					} else {
						JSONObject json_payload = new JSONObject(payload);
						String transaction_id = json_payload.optString("transaction_id");
						String transfer_type = json_payload.optString("transfer_type");
						String transfer_status = json_payload.optString("transfer_status");
						String sender = json_payload.optString("sender");
						String to_receiver = json_payload.optString("to_receiver");
						int timestamp = json_payload.optInt("timestamp");

						// A cancel category shows the cancel notification, marks the first log
						// with that transaction id with read status 104, and returns, so no
						// success notification or alert follows.
						if (!TextUtils.isEmpty(cat)) {
							if (cat.equalsIgnoreCase("cancel_ticket_transfer")) {
								NotificationHelper.getInstance().showTokenTransferCancel(
										transfer_type, sender, transfer_status);
								RubyLogManager.getInstance().getAllLogsByTransactionId(
										transaction_id, new OnRubyLogCallback() {
											@Override
											public void onPostLog(LogItem logItem) {

											}

											@Override
											public void onLogList(List<LogItem> logList) {
												if (logList.size() == 0) {
													DebugLog.logError(logTag, "VOIP_COMMAND_R2_BOX_PREMIUM_UPDATED, getAllLogsByMessageId logList is empty");
													return;
												}

												LogItem logItem = logList.get(0);
												logItem.setReadStatus(104);
												RubyLogManager.getInstance(phoneCore.getContext())
														.updateLogItem(logItem, null);
											}

											@Override
											public void onDeleteLog(LogItem logItem) {

											}
										});
								return;
							}
						}

						// Only the first entry of List feeds the success notification; a payload
						// without List shows nothing further.
						JSONArray json_array = json_payload.optJSONArray("List");

						if (json_array != null) {
							DebugLog.logDebugIfEnabled(logTag,
									"VOIP_COMMAND_R2_BOX_PREMIUM_UPDATED: list = " + json_array.get(0).toString());
							JSONObject json_tokenList = new JSONObject(json_array.get(0).toString());
							String category = json_tokenList.optString("category");
							String type = json_tokenList.optString("type");
							String sub_type = json_tokenList.optString("sub_type");
							int counts = json_tokenList.optInt("counts");

							NotificationHelper.getInstance().showPremiumTransferSuccess(
									transfer_type, sender, to_receiver, transfer_status, type, counts);
						}
					}
				}
				catch (Exception e){
					DebugLog.logError(logTag, "VOIP_COMMAND_R2_BOX_PREMIUM_UPDATED exception, " + e);
				}
				break;
			}
			case "ext_credit_transfer_updated": {
				try {
					JSONObject json_message = new JSONObject(message.get("data").toString());
					String cat = message.optString("cat");
					DebugLog.logDebugIfEnabled(logTag,
							"VOIP_COMMAND_CREDIT_TRANSFER_UPDATED: jsonObject = " + json_message.toString());
					DebugLog.logDebugIfEnabled(logTag,
							"VOIP_COMMAND_CREDIT_TRANSFER_UPDATED: cat = " + cat);
					String payload = json_message.optString("payload");
					// This branch does not return, so after setting the credit point the message
					// continues into the generic payload handling below.
					if (!TextUtils.isEmpty(cat) && cat.equalsIgnoreCase("hdwallet-withdraw")) {
						Gson gson = new Gson();
						Auth52payload auth52payload = gson.fromJson(payload, Auth52payload.class);
						if(auth52payload != null) {
							ExpiredTimeInfo expiredTimeInfo = SharedPrefManager.getInstance(
									ApplicationContextHelper.getInstance().getContext()).loadAccountExpiredDate();
							if(!TextUtils.isEmpty(auth52payload.approver_account)) {
								NotificationHelper.getInstance().showR2ApproveSuccess(
										auth52payload.approver_account, auth52payload.reject);
							}
							if(auth52payload.balance != null && !TextUtils.isEmpty(auth52payload.balance.value)) {
								double credits = Double.valueOf(auth52payload.balance.value) / Math.pow(10, auth52payload.balance.exp);
								// The cast truncates toward zero: value 1275 with exp 2 gives
								// 12.75 and a credit point of 12. setCreditPoint acts on the
								// object loadAccountExpiredDate returned.
								expiredTimeInfo.setCreditPoint((long) (0 + credits));
							}
						}
					}
					if (!TextUtils.isEmpty(cat) && cat.equalsIgnoreCase("send-USDT")) {
						Gson gson = new Gson();
						Auth52payload auth52payload = gson.fromJson(payload, Auth52payload.class);
						if(auth52payload != null) {
							ExpiredTimeInfo expiredTimeInfo = SharedPrefManager.getInstance(
									ApplicationContextHelper.getInstance().getContext()).loadAccountExpiredDate();
							if(!TextUtils.isEmpty(auth52payload.approver_account)) {
								NotificationHelper.getInstance().showR2ApproveSuccess(
										auth52payload.approver_account, auth52payload.reject);
							}
							if(auth52payload.balance != null && !TextUtils.isEmpty(auth52payload.balance.value)) {
								double credits = Double.valueOf(auth52payload.balance.value) / Math.pow(10, auth52payload.balance.exp);
								expiredTimeInfo.setCreditPoint((long) (0 + credits));
								// When transaction id, counts and target receiver are all present,
								// the transfer is logged against the receiver's contact with the
								// amount passed through WalletUtils.floorToCents, and handling
								// ends. Otherwise the message continues into the generic handling
								// below.
								if(!TextUtils.isEmpty(auth52payload.transaction_id) &&
										auth52payload.counts != null && !TextUtils.isEmpty(auth52payload.counts.value)
										&& !TextUtils.isEmpty(auth52payload.target_receiver)) {
									double credit = Double.valueOf(auth52payload.counts.value) / Math.pow(10, auth52payload.counts.exp);
									CreditTransferItem item = new CreditTransferItem(auth52payload.transaction_id,
											WalletUtils.floorToCents(0 + credit), "R2TToken", 1);
									item.setCoinName(auth52payload.coin_name);
									SwitchboardManager.getInstance().encryptTransferItemAndAddLog(item,
											SwitchboardManager.getInstance().getContactByMailFromMap(auth52payload.target_receiver));
									return;
								}
							}
						}
					}
					// This category always returns here. With counts present, the scaled amount
					// and the whole payload as JSON go to TransferCoinByQRCodeActivity, started as
					// a new task with CLEAR_TOP so activities above an existing instance are
					// cleared.
					if (!TextUtils.isEmpty(cat) && cat.equalsIgnoreCase("USDT-QRCode")) {
						Gson gson = new Gson();
						Auth52payload auth52payload = gson.fromJson(payload, Auth52payload.class);
						if(auth52payload != null) {
							NotificationHelper.getInstance().showR2ApproveSuccess(
									auth52payload.approver_account, auth52payload.reject);
						}
						if(auth52payload.counts != null && !TextUtils.isEmpty(auth52payload.counts.value)) {
							double credits = Double.valueOf(auth52payload.counts.value) / Math.pow(10, auth52payload.counts.exp);
							double credit_counts = 0.0 + credits;
							Intent intent_qrcode = new Intent(getApplicationContext(), TransferCoinByQRCodeActivity.class);
							Gson gson_txn = new Gson();
							intent_qrcode.putExtra("TransferCoinByQRCodeActivity.Create.Qrcode",
									gson_txn.toJson(auth52payload));
							intent_qrcode.putExtra("TransferCoinByQRCodeActivity.Create.Qrcode.Counts", credit_counts);
							intent_qrcode.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
									| Intent.FLAG_ACTIVITY_CLEAR_TOP);
							getApplicationContext().startActivity(intent_qrcode);
						}
						return;
					}
					DebugLog.logDebugIfEnabled(logTag,
							"VOIP_COMMAND_CREDIT_TRANSFER_UPDATED: payload = " + payload);
					// Every category that did not return above ends here when the payload is
					// empty, before any JSON parsing of it.
					if (TextUtils.isEmpty(payload)) {
						DebugLog.logError(logTag, "VOIP_COMMAND_CREDIT_TRANSFER_UPDATED: payload is null");
						return;
					} else {
						JSONObject json_payload = new JSONObject(payload);
						String transaction_id = json_payload.optString("transaction_id");
						String transfer_type = json_payload.optString("transfer_type");
						String transfer_status = json_payload.optString("transfer_status");
						String sender = json_payload.optString("sender");
						String receiver = json_payload.optString("receiver");
						int timestamp = json_payload.optInt("timestamp");

						if (!TextUtils.isEmpty(cat)) {
							// Same cancel handling as the premium case: cancel notification, read
							// status 104 on the first matching log, then return.
							if (cat.equalsIgnoreCase("TransferR2TTokenCancel")) {
								NotificationHelper.getInstance().showTokenTransferCancel(
										transfer_type, sender, transfer_status);
								RubyLogManager.getInstance().getAllLogsByTransactionId(
										transaction_id, new OnRubyLogCallback() {
											@Override
											public void onPostLog(LogItem logItem) {

											}

											@Override
											public void onLogList(List<LogItem> logList) {
												if (logList.size() == 0) {
													DebugLog.logError(logTag, "VOIP_COMMAND_R2_BOX_PREMIUM_UPDATED, getAllLogsByMessageId logList is empty");
													return;
												}

												LogItem logItem = logList.get(0);
												logItem.setReadStatus(104);
												RubyLogManager.getInstance(phoneCore.getContext())
														.updateLogItem(logItem, null);
											}

											@Override
											public void onDeleteLog(LogItem logItem) {

											}
										});
								return;
							}
						}

						// For the deposit and withdraw transfer types each amount is scaled only
						// when it matches the transfer type. A deposit with value 250000 and exp 4
						// gives 25.0, while the withdraw amount stays 0.0.
						if (transfer_type.equalsIgnoreCase("cybavocb-deposit") || transfer_type.equalsIgnoreCase("token-withdraw")) {
							DebugLog.logDebugIfEnabled(logTag,
									"VOIP_COMMAND_CREDIT_TRANSFER_UPDATED: showCybavoTransfer");

							String deposit_hdaddress = json_payload.optString("deposit_hdaddress");
							String from_hdaddress = json_payload.optString("from_hdaddress");
							String d2_wallet_coin_name = json_payload.optString("d2_wallet_coin_name");

							DebugLog.logDebugIfEnabled(logTag,
									"VOIP_COMMAND_CREDIT_TRANSFER_UPDATED: deposit_hdaddress = " + deposit_hdaddress);
							DebugLog.logDebugIfEnabled(logTag,
									"VOIP_COMMAND_CREDIT_TRANSFER_UPDATED: from_hdaddress = " + from_hdaddress);
							DebugLog.logDebugIfEnabled(logTag,
									"VOIP_COMMAND_CREDIT_TRANSFER_UPDATED: d2_wallet_coin_name = " + d2_wallet_coin_name);

							JSONObject json_deposit_counts = json_payload.optJSONObject("deposit_counts");
							JSONObject json_withdraw_counts = json_payload.optJSONObject("withdraw_counts");

							String value_deposit_counts = json_deposit_counts.optString("value");
							int exp_deposit_counts = json_deposit_counts.optInt("exp");
							DebugLog.logDebugIfEnabled(logTag,
									"VOIP_COMMAND_CREDIT_TRANSFER_UPDATED: value_deposit_counts = " + value_deposit_counts);
							DebugLog.logDebugIfEnabled(logTag,
									"VOIP_COMMAND_CREDIT_TRANSFER_UPDATED: exp_deposit_counts = " + exp_deposit_counts);

							double cybavo_deposit_counts = 0.0;
							if (!TextUtils.isEmpty(value_deposit_counts) && transfer_type.equalsIgnoreCase("cybavocb-deposit")) {
								double credits = Double.valueOf(value_deposit_counts) / Math.pow(10, exp_deposit_counts);
								cybavo_deposit_counts = 0.0 + credits;
							}

							String value_withdraw_counts = json_withdraw_counts.optString("value");
							int exp_withdraw_counts = json_withdraw_counts.optInt("exp");
							DebugLog.logDebugIfEnabled(logTag,
									"VOIP_COMMAND_CREDIT_TRANSFER_UPDATED: value_withdraw_counts = " + value_withdraw_counts);
							DebugLog.logDebugIfEnabled(logTag,
									"VOIP_COMMAND_CREDIT_TRANSFER_UPDATED: exp_withdraw_counts = " + exp_withdraw_counts);

							double cybavo_withdraw_counts = 0.0;
							if (!TextUtils.isEmpty(value_withdraw_counts) && transfer_type.equalsIgnoreCase("token-withdraw")) {
								double credits = Double.valueOf(value_withdraw_counts) / Math.pow(10, exp_withdraw_counts);
								cybavo_withdraw_counts = 0.0 + credits;
							}

							NotificationHelper.getInstance().showCybavoTransferSuccess(
									transfer_type, sender, transfer_status, d2_wallet_coin_name,
									cybavo_deposit_counts, cybavo_withdraw_counts, deposit_hdaddress, from_hdaddress);
							return;
						}
						else {
							JSONArray json_array = json_payload.optJSONArray("List");

							// This path checks the length before reading the first entry, then
							// also dispatches on cat for the two store categories.
							if (json_array != null && json_array.length() > 0) {
								DebugLog.logDebugIfEnabled(logTag,
										"VOIP_COMMAND_CREDIT_TRANSFER_UPDATED: list = " + json_array.get(0).toString());
								JSONObject json_tokenList = new JSONObject(json_array.get(0).toString());
								String category = json_tokenList.optString("category");
								String type = json_tokenList.optString("type");
								String coin_name = json_tokenList.optString("coin_name");
								String sub_type = json_tokenList.optString("sub_type");
								double ttoken_counts = json_tokenList.optDouble("ttoken_counts");
								NotificationHelper.getInstance().showTokenTransferSuccess(
										transfer_type, sender, transfer_status, type, ttoken_counts, coin_name);
							}

							// cat comes from optString and is never null, so this switch cannot
							// throw on it; categories other than the two below do nothing.
							switch (cat) {
								case "r2d2": {
									String reqId = json_payload.optString("reqId");
									String senderId = json_payload.optString("senderId");
									String accountFrom = json_payload.optString("senderAccount");
									String accountTo = json_payload.optString("receiverAccount");
									String type = json_payload.optString("type");
									String coin_name = json_payload.optString("coin_name");
									String status = json_payload.optString("status");
									String qrcodeId = json_payload.optString("qrcodeId");
									String storeName = json_payload.optString("store");
									double credits = json_payload.optDouble("credit");
									int storecounts = json_payload.optInt("storeCounts");

									// %04d pads the store count to four digits: 7 with store Cafe
									// gives "0007 Cafe".
									NotificationHelper.getInstance().showMelreZaCreditTransferSuccess(String.format("%04d", storecounts) + " " + storeName,
											cat, credits, coin_name);
									break;
								}
								case "r2commodity": {
									String reqId = json_payload.optString("reqId");
									String senderId = json_payload.optString("senderId");
									String accountFrom = json_payload.optString("senderAccount");
									String accountTo = json_payload.optString("receiverAccount");
									String type = json_payload.optString("type");
									String status = json_payload.optString("status");
									String coin_name = json_payload.optString("coin_name");
									double credits = json_payload.optDouble("credit");
									int quantities = json_payload.optInt("quantities");
									int commodity_list_id = json_payload.optInt("commodity_list_id");
									NotificationHelper.getInstance().showCommodityTransferSuccess(accountFrom, status, type, credits, quantities, coin_name, commodity_list_id);
									break;
								}
							}
						}
					}
				}
				catch (Exception e){
					DebugLog.logError(logTag, "VOIP_COMMAND_CREDIT_TRANSFER_UPDATED exception, " + e);
				}
				break;
			}
			case "ext_auth52_dao_multi_sign": {
				try {
					JSONObject json_message = new JSONObject(message.get("data").toString());
					String cat = message.optString("cat");
					DebugLog.logDebugIfEnabled(logTag,
							"VOIP_COMMAND_R2_AUTH52_DAO_MULTI_SIGN: cat = " + cat);

					String payload = json_message.optString("payload");
					DebugLog.logDebugIfEnabled(logTag,
							"VOIP_COMMAND_R2_AUTH52_DAO_MULTI_SIGN: payload = " + payload);

					// An empty payload or an empty cat returns before the alert refresh; only
					// noti_cat, initiator, receiver and result reach the notification.
					if (TextUtils.isEmpty(payload)) {
						DebugLog.logError(logTag, "VOIP_COMMAND_R2_AUTH52_DAO_MULTI_SIGN: payload is null");
						return;
					} else if(TextUtils.isEmpty(cat)) {
						return;
					} else {
						JSONObject json_payload = new JSONObject(payload);
						String auth_id = json_payload.optString("auth_id");
						String noti_cat = json_payload.optString("noti_cat");
						String initiator = json_payload.optString("initiator");
						String approver = json_payload.optString("approver");
						String receiver = json_payload.optString("receiver");
						String result = json_payload.optString("result");
						String token_type = json_payload.optString("token_type");
						String wallet_address_from = json_payload.optString("wallet_address_from");
						String wallet_address_to = json_payload.optString("wallet_address_to");
						int started_at = json_payload.optInt("started_at");
						int expired_at = json_payload.optInt("expired_at");
						int now = json_payload.optInt("now");

						NotificationHelper.getInstance().showAuth52MultiSignResult(
								noti_cat, initiator, receiver, result);
					}
				}
				catch (Exception e){
					DebugLog.logError(logTag, "VOIP_COMMAND_R2_AUTH52_DAO_MULTI_SIGN exception, " + e);
				}
				break;
			}
			case "ext_r2_trustzone_swap_updated": {
				try {
					JSONObject json_message = new JSONObject(message.get("data").toString());
					String cat = message.optString("cat");
					DebugLog.logDebugIfEnabled(logTag,
							"VOIP_COMMAND_R2_SWAP_NFT_UPDATED: cat = " + cat);

					String payload = json_message.optString("payload");
					DebugLog.logDebugIfEnabled(logTag,
							"VOIP_COMMAND_R2_SWAP_NFT_UPDATED: payload = " + payload);

					if (TextUtils.isEmpty(payload)) {
						DebugLog.logError(logTag, "VOIP_COMMAND_R2_SWAP_NFT_UPDATED: payload is null");
						return;
					} else if(TextUtils.isEmpty(cat)) {
						return;
					} else {
						JSONObject json_payload = new JSONObject(payload);
						String transaction_id = json_payload.optString("transaction_id");
						String transfer_type = json_payload.optString("transfer_type");
						String transfer_status = json_payload.optString("transfer_status");
						String sender = json_payload.optString("sender");
						String to_receiver = json_payload.optString("to_receiver");
						String receiver_role = json_payload.optString("receiver_role");
						String layer2 = json_payload.optString("layer2");
						String coinName = json_payload.optString("coin_name");
						int timestamp = json_payload.optInt("timestamp");

						// cat is passed as the first argument and the literal string "type" as the
						// type argument.
						NotificationHelper.getInstance().showR2SwapTransferResult(
								cat, sender, to_receiver, transfer_status, "type", transaction_id, coinName);
					}
				}
				catch (Exception e){
					DebugLog.logError(logTag, "VOIP_COMMAND_R2_SWAP_NFT_UPDATED exception, " + e);
				}
				break;
			}
            case "ext_rr2_event":
            {
                try {
                    JSONObject json_message = new JSONObject(message.get("data").toString());
                    String cat = message.optString("cat");
                    String payload = json_message.optString("payload");

                    if (TextUtils.isEmpty(payload)) {
                        DebugLog.logError(logTag, "VOIP_COMMAND_RR2_EVENT: payload is null");
                        return;
                    } else {
                        JSONObject json_payload = new JSONObject(payload);
                        // cat comes from optString and is never null, so unknown categories simply
                        // match nothing.
                        switch (cat){
							case "rr2-bulletin":
							{
								String mid = json_payload.optString("id");
								String rr2_uid = json_payload.optString("rr2_uid");
								int iid = json_payload.optInt("iid");
								String subject = json_payload.optString("subject");
								String content = json_payload.optString("content");
								int createdAt = json_payload.optInt("createdAt");
								int updatedAt = json_payload.optInt("updatedAt");
								boolean burnit = json_payload.optBoolean("burnit");
                                String status = json_payload.optString("status");
								int expiry = json_payload.optInt("expiry");

								String targetId = rr2_uid;
								// Known RR2 contacts get a last log with the bulletin time in
								// milliseconds and an updated bulletin list. Unknown ones are
								// first added as subscribed contacts by RR2Manager and notified
								// only when that succeeds.
								ContactShortcut contact = SwitchboardManager.getInstance().getRR2ContactFromMap(targetId);
								if (contact != null && contact.isTypeRR2()) {
									LogItem logItem = new LogItem();
									logItem.setTargetId(contact.getUid());
									logItem.setCreatedDatetime(createdAt * 1000L);
									logItem.setSubtype("rr2_text_received");
									SwitchboardManager.getInstance().setLastLogToContact(logItem);

									BulletinInfo rr2BulletinInfo = new BulletinInfo();
									rr2BulletinInfo.iid = iid;
									// Integer.valueOf throws NumberFormatException for a
									// non-numeric id; the outer catch logs it and no bulletin is
									// stored.
									rr2BulletinInfo.id = Integer.valueOf(mid);
									rr2BulletinInfo.rr2_uid = targetId;
									rr2BulletinInfo.subject = subject;
									rr2BulletinInfo.content = content;
									rr2BulletinInfo.createdAt = createdAt;
									rr2BulletinInfo.updatedAt = updatedAt;
									rr2BulletinInfo.burn_it = burnit;

									ArrayList<BulletinInfo> bulletinList = new ArrayList<>();
									// The existing list is sorted in place. The stored list then
									// holds at most two entries, the newest existing bulletin and
									// the new one: for existing createdAt values 100, 300 and 200
									// the sort gives 300, 200, 100 and the new list is [300, new].
									ArrayList<BulletinInfo> list = SwitchboardManager.getInstance()
											.getContactListRR2BulletinMap(targetId);
									// newest bulletin first
									Collections.sort(list, new Comparator<BulletinInfo>() {
										public int compareByCreatedAt(BulletinInfo a, BulletinInfo b) {
											return Integer.compare(b.createdAt, a.createdAt);
										}

										@Override
										public int compare(BulletinInfo a, BulletinInfo b) {
											return compareByCreatedAt(a, b);
										}
									});

									if (list.size() > 0) {
										bulletinList.add(list.get(0));
										bulletinList.add(rr2BulletinInfo);
									} else {
										bulletinList.add(rr2BulletinInfo);
									}

									SwitchboardManager.getInstance().setContactListRR2BulletinMap(targetId, bulletinList);
									// The rr2_bulletin broadcast goes out after the map is
									// updated, so receivers reading the map see the new list.
									ApplicationContextHelper.getInstance().getContext().sendBroadcast(
											new Intent("rr2_bulletin"));
	                                NotificationHelper.getInstance().showRR2Bulletin(contact, subject, content, createdAt);
								} else {
									RR2Manager.getInstance().updateRR2SubscribedAutoAddContactByFan(targetId,
											new bramevio.trueme.cloud.ruby.Callback.ContactShortcutCallback() {
										@Override
										public void onSucceeded(ContactShortcut fanContact) {
											NotificationHelper.getInstance().showRR2Bulletin(fanContact, subject, content, createdAt);
										}

										@Override
										public void onFail() {
										}
									});
								}
								break;
							}
							case "kyc-status":
							{
								String kycStatus = json_payload.optString("kyc_status");
								String rr2 = json_payload.optString("rr2");
								boolean isRR2 = json_payload.optBoolean("is_RR2");
								int iid = json_payload.optInt("kyc_id");
								int updatedAt = json_payload.optInt("updated_at");
                                int time_at = json_payload.optInt("time_at");

                                // Only an approved status, in any letter case, for an RR2 account
                                // adds the self contact and notifies; other statuses are ignored.
                                if(isRR2 && "approved".equalsIgnoreCase(kycStatus)){
                                    RR2Manager.getInstance().addRR2ContactSelf();
                                    NotificationHelper.getInstance().showKycStatusNotification(updatedAt);
                                }
								break;
							}
                        }
                    }
                }
                catch (Exception e){
                    DebugLog.logError(logTag, "VOIP_COMMAND_CREDIT_TRANSFER_UPDATED exception, " + e);
                }
                break;
            }
			case "ext_restful_forward":
				// Only logged; no state changes and the service alert still follows.
				DebugLog.logDebug(logTag, "onExtMessage: VOIP_RESTFUL_FORWARD");
				DebugLog.logDebugIfEnabled(logTag, "onExtMessage: ext_restful_forward, type: " + message.optString("type")
						+ ", content: " + message.optString("content"));
				break;
			case "s3p2p_fileservice": {
				DebugLog.logDebug(logTag, "onExtMessage: VOIP_COMMAND_S3_P2P_FILE_SERVICE");
				// This command uses the service's own sendBroadcast, whereas ext_s3p2p sends the
				// same action through LocalBroadcastHelper.
				sendBroadcast(new Intent("x3_file_list_update"));
				String notify_file_hash = message.optString("file_hash");
				ShareFileServiceManager.getInstance().onX3FileReceive(notify_file_hash);
				break;
			}
			case "ext_r2drop": {
				DebugLog.logDebug(logTag, "onExtMessage: VOIP_COMMAND_R2_DROP");
				String type = message.optString("type");
				String from = message.optString("from");
				String to = message.optString("to");
				String id = message.optString("id");
				String code = message.optString("code");
				String roomID = message.optString("roomID");
				// Both the incoming and the saved room id must be non-empty and equal ignoring
				// case; only then is the room status fetched, and statuses other than 0, 1, 2, 3
				// and 6 send the finish broadcast. Status 4 closes the history, status 6 does not.
				if (TextUtils.isEmpty(roomID)) {
					DebugLog.logError(logTag, "onExtMessage: VOIP_COMMAND_R2_DROP, roomID is empty ");
					return;
				}
				String savedRoomID = SharedPrefManager.getInstance().loadR2DropRoomID();
				if (TextUtils.isEmpty(savedRoomID)) {
					DebugLog.logError(logTag, "onExtMessage: VOIP_COMMAND_R2_DROP, loadR2DropRoomID is empty ");
					return;
				}
				DebugLog.logDebugFormat(logTag, "onExtMessage: VOIP_COMMAND_R2_DROP, roomID = %s, loadR2DropRoomID = %s",
						roomID, savedRoomID);
				if (savedRoomID.equalsIgnoreCase(roomID)) {
					R2DropManager.getInstance().getR2DropChatRoomStatus(roomID,
							new bramevio.trueme.cloud.ruby.Callback.DefaultCallback() {
						@Override
						public void onFailed(RestfulError error) {
							if (error != null) {
								DebugLog.logError(logTag, "getR2DropChatRoomStatus, error= " + error.getMessage());
							}
						}

						@Override
						public void onSucceeded(Object result) {
							try {
								int status = new JSONObject(result.toString()).optInt("status");
								DebugLog.logDebug(logTag, "getR2DropChatRoomStatus: status = " + status);
								if (status != 0 && status != 1 && status != 2 && status != 3 && status != 6) {
									Intent finishIntent = new Intent("finish_r2_drop_history");
									VoipService.this.sendBroadcast(finishIntent);
								}
							} catch (JSONException e) {
								DebugLog.logError(logTag, "getR2DropChatRoomStatus: JSONException= " + e);
							}
						}
					});
				} else {
					DebugLog.logError(logTag, "onExtMessage: VOIP_COMMAND_R2_DROP, roomID != loadR2DropRoomID");
				}
				DebugLog.logDebugIfEnabled(logTag, "onExtMessage: ext_r2drop, type: " + type + ", roomID: " + roomID);
				break;
			}
			case "ext_d2_box_r2_swap_nft_transfer": {
				DebugLog.logDebug(logTag, "onExtMessage: VOIP_COMMAND_R2_SWAP_NFT_TRANSFER");
				String textReceive = message.optString("text");
				String from = message.optString("from");
				int r2PremiumTransferStatus = message.optInt("r2PremiumTransferStatus");
				String r2PremiumTransferTransactionId = message.optString("r2PremiumTransferTransactionId");
				String coinName = message.optString("coin_name");
				DebugLog.logInfoIfEnabled(logTag, "receive r2swap: " + textReceive + ", from: " + from);

				ContactShortcut selfContact = SharedPrefManager.getInstance(this).loadSignUpContact();
				final ContactShortcut senderContact = SwitchboardManager.getInstance(this).getContactByMailFromMap(from);

				if (senderContact == null) {
					Log.e(logTag, "receive text: senderContact is null");
					break;
				}

				final int notify_id = NotificationIdHelper.getNotificationId(senderContact.getEmail());

				// Same log call as ext_d2_box_r2_swap_nft_confirmed, but with an inline callback
				// that updates the log before notifying.
				RubyLogManager.getInstance(this).addReceiveR2SwapNFTLog(coinName, bAutoDeleteLogPolicyEnabled,
						senderContact, selfContact, textReceive, r2PremiumTransferTransactionId, r2PremiumTransferStatus,
						new OnRubyLogCallback() {
							@Override
							public void onPostLog(LogItem logItem) {
								RubyLogManager.getInstance(phoneCore.getContext()).updateLogItem(logItem, null);
								NotificationCompat.Builder notificationBuilder = NotificationHelper.buildServiceNotification(
										phoneCore.getContext(), true, false);
								NotificationHelper.setLogHistoryContent(phoneCore.getContext(),
										notificationBuilder, notify_id, logItem, senderContact);
								NotificationHelper.getInstance(phoneCore.getContext()).notifyWithId(
										notify_id, notificationBuilder);
							}

							@Override
							public void onLogList(List<LogItem> logList) {

							}

							@Override
							public void onDeleteLog(LogItem logItem) {

							}
						});
				break;
			}
			case "ext_d2_box_r2_premium_transfer": {
				DebugLog.logDebug(logTag, "onExtMessage: VOIP_COMMAND_R2_BOX_PREMIUM_TRANSFER_REQUEST");
				String textReceive = message.optString("text");
				String from = message.optString("from");
				int r2PremiumTransferStatus = message.optInt("r2PremiumTransferStatus");
				String r2PremiumTransferTransactionId = message.optString("r2PremiumTransferTransactionId");
				DebugLog.logInfoIfEnabled(logTag, "receive credit: " + textReceive + ", from: " + from);

				ContactShortcut selfContact = SharedPrefManager.getInstance(this).loadSignUpContact();
				final ContactShortcut senderContact = SwitchboardManager.getInstance(this).getContactByMailFromMap(from);

				if (senderContact == null) {
					Log.e(logTag, "receive text: senderContact is null");
					break;
				}

				final int notify_id = NotificationIdHelper.getNotificationId(senderContact.getEmail());

				// The premium request log is updated again in onPostLog and then notified under
				// the sender-based id, like the credit transfer case.
				RubyLogManager.getInstance(this).addReceiveR2BoxPremiumLog(bAutoDeleteLogPolicyEnabled,
						senderContact, selfContact, textReceive, r2PremiumTransferTransactionId, r2PremiumTransferStatus,
						new OnRubyLogCallback() {
							@Override
							public void onPostLog(LogItem logItem) {
								RubyLogManager.getInstance(phoneCore.getContext()).updateLogItem(logItem, null);
								NotificationCompat.Builder notificationBuilder = NotificationHelper.buildServiceNotification(
										phoneCore.getContext(), true, false);
								NotificationHelper.setLogHistoryContent(phoneCore.getContext(),
										notificationBuilder, notify_id, logItem, senderContact);
								NotificationHelper.getInstance(phoneCore.getContext()).notifyWithId(
										notify_id, notificationBuilder);
							}

							@Override
							public void onLogList(List<LogItem> logList) {

							}

							@Override
							public void onDeleteLog(LogItem logItem) {

							}
						});
				break;
			}
			default:
				// Unknown commands from a known contact become a warning log with the
				// remind-upgrade text; unknown senders are dropped.
				showRemindUpgrade(bAutoDeleteLogPolicyEnabled, message);
				break;
		}

		// Reached only when the switch finishes without an early return; the acknowledgement and
		// invitation cases leave the flag false.
		if (serviceNotificationEnabled) {
			DebugLog.logDebugIfEnabled(logTag, "showServiceNotification()");
			NotificationHelper.updateServiceNotificationWithAlert();
		}
	}

	/**
	 * Loads the signed-up contact and asks RubyCloudManager to add the expired account, handing
	 * the original message and auto-delete flag to AutoAddR9SupportCallback. Without a signed-up
	 * contact nothing is added.
	 */
	private void addAccountFromRequest(JSONObject message, ContactShortcut contact,
									   boolean bAutoDeleteLogPolicyEnabled){
		ContactShortcut selfContact = SharedPrefManager.getInstance(this).loadSignUpContact();
		if(selfContact == null){
			DebugLog.logError(logTag, "receive text: selfContact is null");
			return;
		}

		RubyCloudManager.getInstance().addRubyAccount(contact,
				new AutoAddR9SupportCallback(this, bAutoDeleteLogPolicyEnabled, selfContact, message));
	}

	private void showRemindUpgrade(boolean bAutoDeleteLogPolicyEnabled, JSONObject message){
		DebugLog.logWarn(logTag, "showRemindUpgrade()");
		String from = message.optString("from");
		// The text comes from WarningMsg rather than from the message, so the sender's own text is
		// never shown.
		String notifyMessage = WarningMsg.getRemindUpgrade();
		DebugLog.logInfoIfEnabled(logTag, "showRemindUpgrade text: " + notifyMessage + ", from: " + from);

		ContactShortcut selfContact = SharedPrefManager.getInstance(VoipService.this).loadSignUpContact();

		final ContactShortcut senderContact = SwitchboardManager.getInstance(this).getContactByMailFromMap(from);

		if(senderContact == null){
			Log.e(logTag, "receive text: senderContact is null");
			return;
		}

		int notify_id = NotificationIdHelper.getNotificationId(senderContact.getEmail());

		RubyLogManager.getInstance(this).addReceiveSWarningMsgLog(bAutoDeleteLogPolicyEnabled,
				senderContact, selfContact, notifyMessage, new OnRubyLogCallback() {
					@Override
					public void onPostLog(LogItem logItem) {
						SwitchboardManager.getInstance(phoneCore.getContext()).setLastLogToContact(logItem);
						NotificationCompat.Builder notificationBuilder = NotificationHelper.buildServiceNotification(
								phoneCore.getContext(), false, false);
						NotificationHelper.setLogHistoryContent(phoneCore.getContext(),
								notificationBuilder, notify_id, logItem, senderContact);
						NotificationHelper.getInstance(phoneCore.getContext()).notifyWithId(
								notify_id, notificationBuilder);
					}

					@Override
					public void onLogList(List<LogItem> logList) {

					}

					@Override
					public void onDeleteLog(LogItem logItem) {

					}
				});
	}

	/**
	 * Checked first for every intent action. In fake mode the log_item extra goes to
	 * handleAccountExpired, which ignores it when absent, and the true result tells onStartCommand
	 * to skip the normal switch.
	 */
	private boolean handleFakeModeIntent(Intent intent)
	{
		boolean isFakeMode = SwitchboardManager.getInstance(getApplicationContext()).isFakeMode();

		if(isFakeMode){
			String account_info = intent.getStringExtra("log_item");
			handleAccountExpired(account_info);
		}
		return isFakeMode;
	}
}
