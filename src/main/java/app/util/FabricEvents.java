/*
 * Reports user actions to Firebase Analytics as named events, some with a parameter Bundle. Every
 * public event method logs a debug line and then calls sendAnalyticsLog, either through logEvent
 * (no parameters) or directly with a Bundle. sendAnalyticsLog drops the event when prodState or
 * validDomainState has been set to false. Two pieces of static state shape what is sent:
 * skip2faNotify lets a landing-page 2FA event suppress the next notification approve or reject
 * event, and dailyPincodeState caches whether the once-a-day PIN status report applies to the
 * signed-up account. isValidFirebaseDomain computes a domain verdict from the stored sign-up
 * contact but does not itself write validDomainState.
 */
package app.util;

import util.AppLogger;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import bramevio.trueme.model.ApplicationContextHelper;
import bramevio.trueme.model.PinCodeManager;
import bramevio.trueme.model.SharedPrefManager;
import bramevio.trueme.model.models.ContactShortcut;

import com.google.firebase.analytics.FirebaseAnalytics;

import util.FileUtils;

import java.io.File;

/**
 * Declared abstract and used only through its static members; it holds no instance state.
 */
public abstract class FabricEvents extends Handler
{
	private static final String logTag = AppLogger.getTagPrefix() + "FabricEventUtils";
	/**
	 * Resolved once, when the class is initialised, from the context held by
	 * ApplicationContextHelper. The first touch of any member here therefore depends on that
	 * context already being set.
	 */
	private static FirebaseAnalytics analytics = FirebaseAnalytics.getInstance
			(ApplicationContextHelper.getInstance().getContext());

	/**
	 * Tri-state gate read by sendAnalyticsLog: null and true both let events through, and only
	 * false drops them. prodState below works the same way and is checked first.
	 */
	public static Boolean validDomainState = null;
	public static Boolean prodState = null;

	/**
	 * isValidFirebaseDomain compares this field, ignoring case, with the domain of the sign-up
	 * email; a match with it or with any of the twelve domain fields below makes it return false.
	 * These fields are public and non-final, so the list checked is whatever they hold at call
	 * time.
	 */
	public static String primaryCompanyDomain = "company-primary.example";
	public static String secondaryCompanyDomain = "company-secondary.example";
	public static String legacyCompanyDomain = "company-legacy.example";
	public static String legacyCompanyDomainAlt = "company-legacy-alt.example";
	public static String internalTestDomain = "test-accounts.example";
	public static String r9t116Domain = "r9t116.ix";
	public static String r9t117Domain = "r9t117.ix";
	public static String r9z999Domain = "r9z999.ix";
	public static String r91888Domain = "r91888.ix";
	public static String r9k031Domain = "r9k031.ix";
	public static String r9k033Domain = "r9k033.ix";
	public static String r9k035Domain = "r9k035.ix";
	public static String r9k036Domain = "r9k036.ix";

	/**
	 * Event names are sent verbatim to Firebase Analytics by the matching methods further down, so
	 * editing a value renames the reported event.
	 */
	public static String eventCreateGroup = "ix_create_group";
	public static String eventCreateGroupSuccess = "ix_create_group_success";
	public static String eventScanQrCode = "ix_scan_qr_code";
	public static String eventScanQrCodeSuccess = "ix_scan_qr_code_success";
	public static String eventImportQrCode = "ix_import_qr_code";
	public static String eventImportQrCodeSuccess = "ix_import_qr_code_success";
	public static String eventDisplayQrCode = "ix_display_qr_code";
	public static String eventR2dropCreate = "ix_r2drop_create";
	public static String eventR2drop2fa = "ix_r2drop_2fa";
	public static String eventR2dropEnter = "ix_r2drop_enter";
	public static String eventNfcCallEntry = "ix_nfc_call_entry";
	public static String eventNfcCallCreate = "ix_nfc_call_create";
	public static String eventNfcCallR2UserSelected = "ix_nfc_call_r2_user_selected";
	public static String eventNfcCallNonR2UserSelected = "ix_nfc_call_non_r2_user_selected";
	public static String eventNfcCallJoin = "ix_nfc_call_join";
	public static String eventInviteGenerate = "ix_invite_generate";
	public static String eventInviteGenerateUpperbound = "ix_invite_generate_upperbound";
	public static String eventInviteGenerateShare = "ix_invite_generate_share";
	public static String eventRecoverGenerate = "ix_recover_generate";
	public static String eventMelreZaEntry = "ix_d2_wallet_entry";
	public static String eventMelreZaStoreList = "ix_d2_wallet_store_list";
	public static String eventMelreZaScan = "ix_d2_wallet_scan";
	public static String eventMelreZaAdd = "ix_d2_wallet_add";
	public static String eventMelreZaEdit = "ix_d2_wallet_edit";
	public static String eventMelreZaDisplayQrCode = "ix_d2_wallet_display_qr_code";
	public static String eventMelreZaPaymentSuccess = "ix_d2_wallet_payment_success";
	public static String eventTrustedContactEntry = "ix_trusted_contact_entry";
	public static String eventTrustedContactReplace = "ix_trusted_contact_replace";
	public static String eventOobeInviteSuccess = "ix_oobe_invite_success";
	public static String eventOobeInviteExpired = "ix_oobe_invite_expired";
	public static String eventOobeRecoverSuccess = "ix_oobe_recover_success";
	public static String eventOobeMarketingTokenSuccess = "ix_oobe_marketing_token_success";
	public static String eventOobePinSuccess = "ix_oobe_pin_success";
	public static String eventOobePinLocked = "ix_oobe_pin_locked";
	public static String eventFireassTurnOn = "ix_fireass_turn_on";
	public static String eventCreateQrCodeR2Point = "ix_create_qr_code_r2_point";
	public static String eventScanQrCodeR2PointSuccess = "ix_scan_qr_code_r2_point_success";

	public static String eventR2GroupNfcCallCreate = "ix_r2_group_nfc_call_create";
	public static String eventR2GroupNfcCallJoin = "ix_r2_group_nfc_call_join";

	/**
	 * 0 means undecided. dailyPincodeEvent replaces it with STATE_FABRIC_ENABLE or
	 * STATE_FABRIC_DISABLE once a sign-up contact is found, and only resetDailyPincodeState puts
	 * it back to 0.
	 */
	private static int dailyPincodeState = 0;
	private static final int STATE_FABRIC_DISABLE = 2;
	private static final int STATE_FABRIC_ENABLE = 1;

	/**
	 * One-shot suppression flag: landingPageApprove2faEvent and landingPageReject2faEvent raise
	 * it, and the next notifyApprove2faEvent or notifyReject2faEvent lowers it and sends nothing.
	 * Example: a landing-page approve followed by a notification reject reports only
	 * ix_2fa_landingpage_approve, and a second notification event after that is reported normally.
	 */
	private static int skip2faNotify = 0;
	// 0: false
	// 1: true

	public static void longPressDialogListEvent() {
		AppLogger.logDebug(logTag, "longPressDialogList()");
		logEvent("ix_dialoglist_longpress_android");
	}

	public static void sendVoipIncomingEvent() {
		AppLogger.logDebug(logTag, "sendVoipCommingEvent()");
		logEvent("ix_voip_incoming");
	}

	public static void notifyApprove2faEvent() {
		// The flag is cleared here, so only one notification event is swallowed per landing-page
		// event, whichever of approve or reject arrives first.
		if (skip2faNotify == 1) {
			AppLogger.logDebug(logTag, "notifyApprove2fa() not send");
			skip2faNotify = 0;
			return;
		}
		AppLogger.logDebug(logTag, "notifyApprove2fa()");
		logEvent("ix_2fa_noti_approve");
	}

	public static void sendVoipOutgoingEvent() {
		AppLogger.logDebug(logTag, "sendVoipOutgoingEvent()");
		logEvent("ix_voip_outgoing");
	}

	public static void notifyReject2faEvent() {
		if (skip2faNotify == 1) {
			AppLogger.logDebug(logTag, "notifyReject2fa() not send");
			skip2faNotify = 0;
			return;
		}
		AppLogger.logDebug(logTag, "notifyReject2fa()");
		logEvent("ix_2fa_noti_reject");
	}

	public static void sendWarningMsgEvent() {
		AppLogger.logDebug(logTag, "sendWarringMsgEvent()");
		logEvent("ix_send_warning_msg");
	}

	public static void openImageEvent() {
		AppLogger.logDebug(logTag, "openImage()");
		logEvent("ix_open_image");
	}

	public static void pairSpareKeyEvent() {
		AppLogger.logDebug(logTag, "spareKey()");
		logEvent("ix_pair_spareKey");
	}

	public static void openPdfEvent() {
		AppLogger.logDebug(logTag, "openPdf()");
		logEvent("ix_open_pdf");
	}

	public static void unpairedLastKeyEvent() {
		AppLogger.logDebug(logTag, "unpairedLastKey()");
		logEvent("ix_unpair_lastkey");
	}

	public static void pincodeDisableEvent() {
		AppLogger.logDebug(logTag, "pincodeDisableEvent()");
		logEvent("ix_pin_disable");
	}

	public static void unpairedSpareKeyEvent() {
		AppLogger.logDebug(logTag, "unpairedSpareKey()");
		logEvent("ix_unpair_sparekey");
	}

	public static void pincodeEnableEvent() {
		AppLogger.logDebug(logTag, "pincodeEnableEvent()");
		logEvent("ix_pin_enable");
	}

	public static void webMailInEvent() {
		AppLogger.logDebug(logTag, "webMailInEvent()");
		logEvent("ix_webmail_in");
	}

	public static void pincodeFailedDestroyEvent() {
		AppLogger.logDebug(logTag, "pincodeFaileDestroyEvent()");
		logEvent("ix_pin_reach_limit");
	}

	public static void webMailOutEvent() {
		AppLogger.logDebug(logTag, "webMailOutEvent()");
		logEvent("ix_webmail_out");
	}

	/**
	 * Reports a received file under a name chosen from WalletUtils' type code for the path: code 1
	 * gives ix_receive_pdf, 2 image, 3 video, 4 voice and 6 ms_office, each sent without
	 * parameters. Any other code, 5 included, gives ix_receive_file with the file's extension in
	 * an ext parameter.
	 */
	public static void receiveFileEvent(String filePath) {
		AppLogger.logDebug(logTag, "receiveFileEvent()");

		boolean needExtra = true;
		int fileType = WalletUtils.getFileTypeFromPath(filePath);
		String eventName;

		switch (fileType) {
			case 1: {
				needExtra = false;
				eventName = "ix_receive_" + "pdf";
				break;
			}

			case 3: {
				needExtra = false;
				eventName = "ix_receive_" + "video";
				break;
			}

			case 4: {
				needExtra = false;
				eventName = "ix_receive_" + "voice";
				break;
			}

			case 6: {
				needExtra = false;
				eventName = "ix_receive_" + "ms_office";
				break;
			}

			case 2: {
				needExtra = false;
				eventName = "ix_receive_" + "image";
				break;
			}

			default: {
				eventName = "ix_receive_" + "file";
				break;
			}
		}

		// needExtra stays true only through the default branch, so only unlisted type codes carry
		// the ext parameter.
		if (needExtra) {
			Bundle bundle = new Bundle();
			// The extension is read from the path's file name through FileUtils; building a File
			// object does not require the file to exist.
			String ext = FileUtils.getFileExtension(new File(filePath));

			bundle.putString("ext", ext);
			// Calls sendAnalyticsLog directly because logEvent takes no Bundle; the same prod and
			// domain gate still applies.
			sendAnalyticsLog(eventName, bundle);
		} else {
			logEvent(eventName);
		}
	}

	public static void receiveTextEvent() {
		AppLogger.logDebug(logTag, "receiveTextEvent()");
		logEvent("ix_receive_text");
	}

	public static void receive2faEvent() {
		AppLogger.logDebug(logTag, "recieve2fa()");
		logEvent("ix_2fa_receive");
	}

	public static void receiveWarningMsgEvent() {
		AppLogger.logDebug(logTag, "recieveWarringMsgEvent()");
		logEvent("ix_receive_warning_msg");
	}

	public static void receiveShareContactEvent() {
		AppLogger.logDebug(logTag, "reveiveShareContactEvent()");
		logEvent("ix_receive_share_contact");
	}

	// Firebase Call Event...
	public static void createGroupEvent() {
		AppLogger.logDebug(logTag, "FIREBASE_EVENT_CREATE_GROUP()");
		logEvent(eventCreateGroup);
	}

	public static void createGroupSuccessEvent() {
		AppLogger.logDebug(logTag, "FIREBASE_EVENT_CREATE_GROUP_SUCCESS()");
		logEvent(eventCreateGroupSuccess);
	}

	public static void createQrCodeR2PointEvent() {
		AppLogger.logDebug(logTag, "FIREBASE_EVENT_CREATE_QR_CODE_R2_POINT()");
		logEvent(eventCreateQrCodeR2Point);
	}

	public static void melreZaAddEvent() {
		AppLogger.logDebug(logTag, "FIREBASE_EVENT_D2_WALLET_ADD()");
		logEvent(eventMelreZaAdd);
	}

	public static void melreZaDisplayQrCodeEvent() {
		AppLogger.logDebug(logTag, "FIREBASE_EVENT_D2_WALLET_DISPLAY_QR_CODE()");
		logEvent(eventMelreZaDisplayQrCode);
	}

	public static void melreZaEditEvent() {
		AppLogger.logDebug(logTag, "FIREBASE_EVENT_D2_WALLET_EDIT()");
		logEvent(eventMelreZaEdit);
	}

	public static void melreZaEntryEvent() {
		AppLogger.logDebug(logTag, "FIREBASE_EVENT_D2_WALLET_ENTRY()");
		logEvent(eventMelreZaEntry);
	}

	public static void melreZaPaymentSuccessEvent() {
		AppLogger.logDebug(logTag, "FIREBASE_EVENT_D2_WALLET_PAYMENT_SUCCESS()");
		logEvent(eventMelreZaPaymentSuccess);
	}

	public static void melreZaScanEvent() {
		AppLogger.logDebug(logTag, "FIREBASE_EVENT_D2_WALLET_SCAN()");
		logEvent(eventMelreZaScan);
	}

	public static void displayQrCodeEvent() {
		AppLogger.logDebug(logTag, "FIREBASE_EVENT_DISPLAY_QR_CODE()");
		logEvent(eventDisplayQrCode);
	}

	public static void fireassTurnOnEvent() {
		AppLogger.logDebug(logTag, "FIREBASE_EVENT_FIREASS_TURN_ON()");
		logEvent(eventFireassTurnOn);
	}

	public static void importQrCodeEvent() {
		AppLogger.logDebug(logTag, "FIREBASE_EVENT_IMPORT_QR_CODE()");
		logEvent(eventImportQrCode);
	}

	public static void importQrCodeSuccessEvent() {
		AppLogger.logDebug(logTag, "FIREBASE_EVENT_IMPORT_QR_CODE_SUCCESS()");
		logEvent(eventImportQrCodeSuccess);
	}

	/**
	 * Sends one PIN status event (ix_pin_off, ix_pin_fake_on or ix_pin_on) at most once per 24
	 * hours, and only when dailyPincodeState allows it. A null context is logged and ignored
	 * before any state changes.
	 */
	public static void dailyPincodeEvent(final Context context) {
		if (context == null) {
			AppLogger.logError(logTag, "DailyPincodeEvent(): context should not null");
			return;
		}

		// Decided once per process or per reset: a sign-up email containing the substring checked
		// below disables the report, and any other email enables it. With no stored contact the
		// state stays 0, the check below returns, and the next call tries again.
		if (dailyPincodeState == 0) {
			ContactShortcut contact = SharedPrefManager.getInstance(context).loadSignUpContact();

			if (contact != null) {
				if (contact.getEmail().contains("@company-primary.example")) {
					dailyPincodeState = STATE_FABRIC_DISABLE;
				} else {
					dailyPincodeState = STATE_FABRIC_ENABLE;
				}
			}
		}

		// Both 0 and STATE_FABRIC_DISABLE end here, so nothing is sent until a contact has been
		// found and judged.
		if (dailyPincodeState != STATE_FABRIC_ENABLE) {
			AppLogger.logDebug(logTag, "DailyPincodeEvent(): != STATE_FABRIC_ENABLE");
			return;
		}

		// The time check, PIN lookup and time save run on BackgroundExecutor, so the caller
		// returns before any of them happen. The context is captured and used on that thread.
		BackgroundExecutor.getInstance().execute(new Runnable()
		{
			@Override
			public void run()
			{
				AppLogger.logDebug(logTag, "DailyPincodeEvent()");
				SharedPrefManager mSharedPref = SharedPrefManager.getInstance(context);

				// 24 * 60 * 60 * 1000 is 86,400,000 ms, which fits in an int. Example: with the
				// last save at time T, a call at T plus 23 hours stops here, and a call at T plus
				// 25 hours sends the event and saves the new time.
				if (System.currentTimeMillis() - mSharedPref.loadFabricPinTime() < 24 * 60 * 60 * 1000) {
					AppLogger.logDebug(logTag, "DailyPincodeEvent(): not to sent");
					return;
				}

				int pinState = PinCodeManager.getInstance(context).getPingCodeState();

				// Order matters: a PIN state of 0 reports ix_pin_off even if fake mode is stored,
				// because fake mode is consulted only when the PIN state is non-zero.
				if (pinState == 0) {
					logEvent("ix_pin_off");
				} else if (mSharedPref.loadIsFakeMode()) {
					logEvent("ix_pin_fake_on");
				} else {
					logEvent("ix_pin_on");
				}

				// The time is saved after logEvent returns, including when sendAnalyticsLog
				// dropped the event, so a suppressed report still starts a new 24-hour window.
				mSharedPref.saveFabricPinTime(System.currentTimeMillis());
			}
		});
	}

	public static void inviteGenerateEvent() {
		AppLogger.logDebug(logTag, "FIREBASE_EVENT_INVITE_GENERATE()");
		logEvent(eventInviteGenerate);
	}

	public static void inviteGenerateUpperboundEvent() {
		AppLogger.logDebug(logTag, "FIREBASE_EVENT_INVITE_GENERATE_UPPERBOUND()");
		logEvent(eventInviteGenerateUpperbound);
	}

	public static void nfcCallCreateEvent() {
		AppLogger.logDebug(logTag, "FIREBASE_EVENT_NFC_CALL_CREATE()");
		logEvent(eventNfcCallCreate);
	}

	public static void accountQrCodeEvent() {
		AppLogger.logDebug(logTag, "accountQRCode()");
		logEvent("ix_account_qrcode");
	}

	public static void nfcCallCreateByR2GroupEvent() {
		AppLogger.logDebug(logTag, "FIREBASE_EVENT_NFC_CALL_CREATE_BY_R2_GROUP()");
		logEvent(eventR2GroupNfcCallCreate);
	}

	public static void accountRechargeEvent() {
		AppLogger.logDebug(logTag, "accountRecharge()");
		logEvent("ix_account_recharge");
	}

	public static void nfcCallEntryEvent() {
		AppLogger.logDebug(logTag, "FIREBASE_EVENT_NFC_CALL_ENTRY()");
		logEvent(eventNfcCallEntry);
	}

	/**
	 * Makes the next dailyPincodeEvent re-read the sign-up contact and decide enable or disable
	 * again, for example after the stored contact has changed.
	 */
	public static void resetDailyPincodeState() {
		dailyPincodeState = 0;
	}

	public static void nfcCallJoinEvent() {
		AppLogger.logDebug(logTag, "FIREBASE_EVENT_NFC_CALL_JOIN()");
		logEvent(eventNfcCallJoin);
	}

	public static void contactApproveLandingPageEvent() {
		AppLogger.logDebug(logTag, "contactApproveLandingPage()");
		logEvent("ix_contact_landingpage_approve");
	}

	public static void nfcCallNonR2UserSelectedEvent() {
		AppLogger.logDebug(logTag, "FIREBASE_EVENT_NFC_CALL_NON_R2_USER_SELECTED()");
		logEvent(eventNfcCallNonR2UserSelected);
	}

	public static void contactApproveNotifyEvent() {
		AppLogger.logDebug(logTag, "contactApproveNotify()");
		logEvent("ix_contact_noti_approve");
	}

	public static void nfcCallR2UserSelectedEvent() {
		AppLogger.logDebug(logTag, "FIREBASE_EVENT_NFC_CALL_R2_USER_SELECTED()");
		logEvent(eventNfcCallR2UserSelected);
	}

	public static void contactEditEvent() {
		AppLogger.logDebug(logTag, "contactEdit()");
		logEvent("ix_contact_edit");
	}

	public static void oobeMarketingTokenSuccessEvent() {
		AppLogger.logDebug(logTag, "FIREBASE_EVENT_OOBE_MARKETING_TOKEN_SUCCESS()");
		logEvent(eventOobeMarketingTokenSuccess);
	}

	public static void contactInviteReceiveEvent() {
		AppLogger.logDebug(logTag, "contactInviteReceive()");
		logEvent("ix_contact_invite_receive");
	}

	public static void oobePinLockedEvent() {
		AppLogger.logDebug(logTag, "FIREBASE_EVENT_OOBE_PIN_LOCKED()");
		logEvent(eventOobePinLocked);
	}

	public static void contactInviteSendEvent() {
		AppLogger.logDebug(logTag, "contactInviteSend()");
		logEvent("ix_contact_invite_send");
	}

	public static void oobePinSuccessEvent() {
		AppLogger.logDebug(logTag, "FIREBASE_EVENT_OOBE_PIN_SUCCESS()");
		logEvent(eventOobePinSuccess);
	}

	public static void contactInviteStrangerEvent() {
		AppLogger.logDebug(logTag, "contactInviteStranger()");
		logEvent("ix_contact_invite_stranger");
	}

	public static void oobeRecoverSuccessEvent() {
		AppLogger.logDebug(logTag, "FIREBASE_EVENT_OOBE_RECOVER_SUCCESS()");
		logEvent(eventOobeRecoverSuccess);
	}

	public static void contactRejectLandingPageEvent() {
		AppLogger.logDebug(logTag, "contactRejectLandingPage()");
		logEvent("ix_contact_landingpage_reject");
	}

	public static void r2drop2faEvent() {
		AppLogger.logDebug(logTag, "FIREBASE_EVENT_R2DROP_2FA()");
		logEvent(eventR2drop2fa);
	}

	public static void contactRejectNotifyEvent() {
		AppLogger.logDebug(logTag, "contactRejectNotify()");
		logEvent("ix_contact_noti_reject");
	}

	public static void r2dropCreateEvent() {
		AppLogger.logDebug(logTag, "FIREBASE_EVENT_R2DROP_CREATE()");
		logEvent(eventR2dropCreate);
	}

	public static void contactRemoveEvent() {
		AppLogger.logDebug(logTag, "contactRemove()");
		logEvent("ix_contact_remove");
	}

	public static void r2dropEnterEvent() {
		AppLogger.logDebug(logTag, "FIREBASE_EVENT_R2DROP_ENTER()");
		logEvent(eventR2dropEnter);
	}

	public static void fakePincodeDisableEvent() {
		AppLogger.logDebug(logTag, "fakePincodeDisableEvent()");
		logEvent("ix_pin_fake_disable");
	}

	public static void recoverGenerateEvent() {
		AppLogger.logDebug(logTag, "FIREBASE_EVENT_RECOVER_GENERATE()");
		logEvent(eventRecoverGenerate);
	}

	public static void fakePincodeEnableEvent() {
		AppLogger.logDebug(logTag, "fakePincodeEnableEvent()");
		logEvent("ix_pin_fake_enable");
	}

	public static void scanQrCodeEvent() {
		AppLogger.logDebug(logTag, "FIREBASE_EVENT_SCAN_QR_CODE()");
		logEvent(eventScanQrCode);
	}

	public static void googleBackupEvent() {
		AppLogger.logDebug(logTag, "googleBackup()");
		logEvent("ix_google_backup_all");
	}

	public static void scanQrCodeR2PointSuccessEvent() {
		AppLogger.logDebug(logTag, "FIREBASE_EVENT_SCAN_QR_CODE_R2_POINT_SUCCESS()");
		logEvent(eventScanQrCodeR2PointSuccess);
	}

	public static void googleRestoreEvent() {
		AppLogger.logDebug(logTag, "googleRestore()");
		logEvent("ix_google_restore_all");
	}

	public static void scanQrCodeSuccessEvent() {
		AppLogger.logDebug(logTag, "FIREBASE_EVENT_SCAN_QR_CODE_SUCCESS()");
		logEvent(eventScanQrCodeSuccess);
	}

	public static void importDocEvent() {
		AppLogger.logDebug(logTag, "importDoc()");
		logEvent("ix_import_document");
	}

	public static void trustedContactEntryEvent() {
		AppLogger.logDebug(logTag, "FIREBASE_EVENT_TRUSTED_CONTACT_ENTRY()");
		logEvent(eventTrustedContactEntry);
	}

	public static void importImageEvent() {
		AppLogger.logDebug(logTag, "importImage()");
		logEvent("ix_import_image");
	}

	public static void trustedContactReplaceEvent() {
		AppLogger.logDebug(logTag, "FIREBASE_EVENT_TRUSTED_CONTACT_REPLACE()");
		logEvent(eventTrustedContactReplace);
	}

	public static void importImageCameraEvent() {
		AppLogger.logDebug(logTag, "importImageCamera()");
		logEvent("ix_import_camera");
	}

	/**
	 * Same mapping as receiveFileEvent with the "ix_send_" prefix. Only unlisted types attach the
	 * "ext" parameter, for example "ix_send_file" with the extension in "ext".
	 */
	public static void sendFileEvent(String filePath) {
		AppLogger.logDebug(logTag, "sendFileEvent()");

		boolean needExtra = true;
		int fileType = WalletUtils.getFileTypeFromPath(filePath);
		String eventName;

		switch (fileType) {
			case 1: {
				needExtra = false;
				eventName = "ix_send_" + "pdf";
				break;
			}

			case 3: {
				needExtra = false;
				eventName = "ix_send_" + "video";
				break;
			}

			case 4: {
				needExtra = false;
				eventName = "ix_send_" + "voice";
				break;
			}

			case 6: {
				needExtra = false;
				eventName = "ix_send_" + "ms_office";
				break;
			}

			case 2: {
				needExtra = false;
				eventName = "ix_send_" + "image";
				break;
			}

			default: {
				eventName = "ix_send_" + "file";
				break;
			}
		}

		if (needExtra) {
			Bundle bundle = new Bundle();
			String ext = FileUtils.getFileExtension(new File(filePath));

			bundle.putString("ext", ext);
			sendAnalyticsLog(eventName, bundle);
		} else {
			logEvent(eventName);
		}
	}

	/**
	 * Returns true when no sign-up contact is stored. Otherwise it compares the domain WalletUtils
	 * extracts from the contact's email, ignoring case, with each of the thirteen domain fields in
	 * turn; any match returns false and no match returns true. Unlike dailyPincodeEvent, it
	 * matches whole domains rather than a substring of the email, and it reads SharedPrefManager
	 * through its no-argument getInstance.
	 */
	public static boolean isValidFirebaseDomain() {
		AppLogger.logDebug(logTag, "isValidDomainFireBaseLog()");
		SharedPrefManager sharedPref = SharedPrefManager.getInstance();
		ContactShortcut contactShortcut = sharedPref.loadSignUpContact();

		if (contactShortcut == null) {
			return true;
		}

		String domain = WalletUtils.getDomainFromEmail(contactShortcut.getEmail());

		if (domain.equalsIgnoreCase(primaryCompanyDomain)) {
			return false;
		} else if (domain.equalsIgnoreCase(secondaryCompanyDomain)) {
			return false;
		} else if (domain.equalsIgnoreCase(legacyCompanyDomain)) {
			return false;
		} else if (domain.equalsIgnoreCase(legacyCompanyDomainAlt)) {
			return false;
		} else if (domain.equalsIgnoreCase(internalTestDomain)) {
			return false;
		} else if (domain.equalsIgnoreCase(r9t116Domain)) {
			return false;
		} else if (domain.equalsIgnoreCase(r9t117Domain)) {
			return false;
		} else if (domain.equalsIgnoreCase(r9z999Domain)) {
			return false;
		} else if (domain.equalsIgnoreCase(r91888Domain)) {
			return false;
		} else if (domain.equalsIgnoreCase(r9k031Domain)) {
			return false;
		} else if (domain.equalsIgnoreCase(r9k033Domain)) {
			return false;
		} else if (domain.equalsIgnoreCase(r9k035Domain)) {
			return false;
		} else if (domain.equalsIgnoreCase(r9k036Domain)) {
			return false;
		}

		return true;
	}

	/**
	 * Used for events without parameters; sendAnalyticsLog replaces the null Bundle with an empty
	 * one.
	 */
	private static void logEvent(String eventName) {
		sendAnalyticsLog(eventName, null);
	}

	public static void landingPageApprove2faEvent() {
		AppLogger.logDebug(logTag, "landingPageApprove2fa()");
		// The flag is raised before the event is logged, whether or not the gate then drops the
		// event, so the following notification event is skipped either way.
		skip2faNotify = 1;
		logEvent("ix_2fa_landingpage_approve");
	}

	/**
	 * Drops the event when prodState is false, then when validDomainState is false, each with its
	 * own warning; null counts as allowed. Example: with prodState true and validDomainState
	 * false, this logs the invalid-domain warning and sends nothing.
	 */
	private static void sendAnalyticsLog(String name, Bundle bundle) {
		if (prodState != null && !prodState) {
			AppLogger.logWarnIfEnabled(logTag, "sendFirebaseAnalyticsLog: FabricState is not prod, return");
			return;
		}

		if (validDomainState != null && !validDomainState) {
			AppLogger.logWarnIfEnabled(logTag, "sendFirebaseAnalyticsLog: FabricState is invalid domain, return");
			return;
		}

		AppLogger.logDebug(logTag, "sendFirebaseAnalyticsLog(): eventName = " + name);

		// FirebaseAnalytics.logEvent is always given a Bundle here, an empty one for parameterless
		// events.
		if (bundle == null) {
			analytics.logEvent(name, new Bundle());
		} else {
			analytics.logEvent(name, bundle);
		}
	}

	public static void landingPageReject2faEvent() {
		AppLogger.logDebug(logTag, "landingPageReject2fa()");
		// Same one-shot suppression as landingPageApprove2faEvent; the flag does not record which
		// landing-page action raised it.
		skip2faNotify = 1;
		logEvent("ix_2fa_landingpage_reject");
	}

	public static void sendShareContactEvent() {
		AppLogger.logDebug(logTag, "sendShareContactEvent()");
		logEvent("ix_send_share_contact");
	}

	public static void longPressContactListEvent() {
		AppLogger.logDebug(logTag, "longPressContactlist()");
		logEvent("ix_contactlist_longpress_android");
	}

	public static void sendTextEvent() {
		AppLogger.logDebug(logTag, "sendTextEvent()");
		logEvent("ix_send_text");
	}

	// The same events under the names some screens call them by.

	public static void deleteContactEvent() {
		contactRemoveEvent();
	}

	public static void trackDeleteContact() {
		contactRemoveEvent();
	}

	public static void logInviteVipContact() {
		contactInviteSendEvent();
	}

	public static void sendInvitationMailEvent() {
		contactInviteStrangerEvent();
	}

	public static void trackSendAccountInvitationMail() {
		contactInviteStrangerEvent();
	}

	public static void logShowQrCode() {
		displayQrCodeEvent();
	}

	public static void showQrCodeEvent() {
		displayQrCodeEvent();
	}

	public static void trackDisplayQrCode() {
		displayQrCodeEvent();
	}

	public static void trackQrCodeShown() {
		displayQrCodeEvent();
	}

	/**
	 * Reports the path as a received file, through receiveFileEvent, not as a sent one.
	 */
	public static void trackFile(String filePath) {
		receiveFileEvent(filePath);
	}

	/**
	 * Sends ix_unpair_lastkey, the same event as unpairedLastKeyEvent.
	 */
	public static void unpairActivatedKeyEvent() {
		unpairedLastKeyEvent();
	}

	public static void unpairSpareKeyEvent() {
		unpairedSpareKeyEvent();
	}
}
