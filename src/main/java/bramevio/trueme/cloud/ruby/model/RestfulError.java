/*
 * Models a server error reply whose JSON body nests status, code and message under an "error" key,
 * and turns its numeric codes into user-facing text. Gson's SerializedName annotations tie the
 * fields to those keys, and the constructors build the same shape for failures the app detects
 * itself. Static helpers test an error for particular conditions, pick a localized string resource
 * for a code within one feature area, and log an error without dereferencing a null. The code
 * constants are plain ints grouped by feature, so nothing stops two groups from reusing a value.
 */
package bramevio.trueme.cloud.ruby.model;

import android.content.Context;
import android.text.TextUtils;

import bramevio.trueme.model.ApplicationContextHelper;

import com.fiziico.r2.R;
import com.google.gson.annotations.SerializedName;

import app.util.DebugLog;
import app.util.WalletUtils;

public class RestfulError {

    /**
     * Values for the status field; STATUS_UNKNOWN is what a fresh _Error holds, and
     * STATUS_INTERNAL has the same value as CODE_INTERNAL, which the one-argument constructor
     * writes into both fields.
     */
    public static final int STATUS_UNKNOWN = 1;
    public static final int STATUS_INTERNAL = 2;
    public static final int STATUS_AUTH = 401;
    public static final int STATUS_GENERAL = 500;

    /**
     * Values for the code field; CODE_UNKNOWN is the initial code of every new _Error, so a code
     * still at 1 after the no-argument constructor has not been set by anything else.
     */
    public static final int CODE_UNKNOWN = 1;
    public static final int CODE_INTERNAL = 2;

    /**
     * Of these three, only CODE_NETWORK_ERROR is handled by a helper here: getVipInviteErrMsg maps
     * it to the network-check toast string.
     */
    public static final int CODE_NETWORK_ERROR = 10;
    public static final int CODE_NETWORK_TIMEOUT = 11;
    public static final int CODE_SERVER_DATA_INVALID = 12;

    public static final int CODE_ENTRANCE_INTERNAL = 101;
    public static final int CODE_ENTRANCE_INVALID_PARAM = 102;
    public static final int CODE_ENTRANCE_INVALID_TOKEN = 103;
    public static final int CODE_ENTRANCE_DOMAIN_NOT_FOUND = 104;

    public static final int CODE_SERVER_INTERNAL = 201;
    public static final int CODE_SERVER_DATABASE = 202;

    public static final int CODE_TOKEN_INCORRECT = 501;
    public static final int CODE_TOKEN_EXPIRED = 502;
    public static final int CODE_TOKEN_PERMISSION_DENY = 505;
    public static final int CODE_TOKEN_NULL = 506;

    /**
     * Account codes reuse 401 to 404, so CODE_ACCOUNT_DISABLED has the same value as STATUS_AUTH;
     * compare each only against the field it belongs to, code or status.
     */
    public static final int CODE_ACCOUNT_DISABLED = 401;
    public static final int CODE_ACCOUNT_NOT_AUTHENTICATION = 402;
    public static final int CODE_ACCOUNT_REJECT = 403;
    public static final int CODE_ACCOUNT_NOT_EXIST = 404;

    public static final int CODE_ACCOUNT_REOOBE = 777;

    /**
     * Recharge codes 901 to 904 are the ones getQrcodeErrMsg turns into license or point QR
     * messages.
     */
    public static final int CODE_RECHARGE_CODE_USED = 901;
    public static final int RECHARGE_CODE_SIGNATURE_INVALID = 902;
    public static final int RECHARGE_CODE_EXPIRED = 903;
    public static final int RECHARGE_CODE_INCORRECT_CONTENT = 904;

    /**
     * Has the same value, 13051, as CREATE_INVITATION_CODE_FAIL_BY_INVALID_INVITATION_TYPE, so
     * comparing a code cannot tell the two apart and a switch cannot list both as cases.
     */
    public static final int GET_VIP_ACCOUNTS_FAIL_BY_ACCOUNT_APP_TYPE_IS_NOT_P2P = 13051;
    public static final int GET_VIP_ACCOUNTS_FAIL_BY_NO_CREATED_R9_ACCOUNT = 13053;

    public static final int REPLACE_VIP_ACCOUNT_FAIL_BY_CREATED_ACCOUNT_APP_TYPE_IS_NOT_P2P = 13601;
    public static final int REPLACE_VIP_ACCOUNT_FAIL_BY_ORIGINAL_EMAIL_ERROR = 13603;
    public static final int REPLACE_VIP_ACCOUNT_FAIL_BY_VIP_ACCCOUNT_IS_THE_SAME_AS_CREATED_ACCOUNT = 13605;
    public static final int REPLACE_VIP_ACCOUNT_FAIL_BY_INVALID_CREATED_R9_USER_TOKEN = 13607;
    public static final int REPLACE_VIP_ACCOUNT_FAIL_BY_NEW_EMAIL_HAS_EXISTED = 13610;
    public static final int REPLACE_VIP_ACCOUNT_FAIL_BY_INVALID_ORIGINAL_EMAIL = 13612;
    public static final int REPLACE_VIP_ACCOUNT_FAIL_BY_NEW_EMAIL_IS_NOT_FOUND = 13614;

    public static final int GET_VIP_INIVITED_ACCOUNTS_FAIL_BY_INVALID_APP_TOKEN = 13101;

    public static final int CREATE_INVITATION_CODE_FAIL_BY_INVALID_ACCOUNT = 13502;
    /**
     * Equal in value to GET_VIP_ACCOUNTS_FAIL_BY_ACCOUNT_APP_TYPE_IS_NOT_P2P; see that constant.
     */
    public static final int CREATE_INVITATION_CODE_FAIL_BY_INVALID_INVITATION_TYPE = 13051;
    public static final int CREATE_INVITATION_CODE_FAIL_BY_INVALID_R2_ACCOUNT = 13503;

    public static final int CREATE_INVITATION_CODE_FAIL_BY_VIP_CODES_REACH_MAX = 13505;

    public static final int CREATE_INVITATION_RECOVERY_PIN_CODE_FAIL_BY_VIP_ACCOUNT_APP_TYPE_IS_NOT_P2P = 13201;
    public static final int CREATE_INVITATION_RECOVERY_PIN_CODE_FAIL_BY_NO_CREATED_R9_ACCOUNT = 13203;
    public static final int CREATE_INVITATION_RECOVERY_PIN_CODE_FAIL_BY_NO_PIN_CAN_BE_CREATED = 13205;

    public static final int GET_REGISTRATION_USER_TOKEN_FAIL_BY_INVALID_APP_TOKEN = 13301;
    public static final int GET_REGISTRATION_USER_TOKEN_FAIL_BY_INVALID_KEY_PAIR_LENGTH = 13303;
    public static final int GET_REGISTRATION_USER_TOKEN_FAIL_BY_TWO_KEY_CODES_CAN_NOT_BE_THE_SAME = 13305;
    public static final int GET_REGISTRATION_USER_TOKEN_FAIL_BY_R9_USER_TOKEN_FAILS_TO_GENERATE = 13310;

    public static final int GET_REGISTRATION_USER_TOKEN_FAIL_BY_VIP_USED = 13320;
    public static final int GET_REGISTRATION_USER_TOKEN_FAIL_BY_VIP1_USED = 13321;
    public static final int GET_REGISTRATION_USER_TOKEN_FAIL_BY_VIP2_USED = 13322;
    public static final int GET_REGISTRATION_USER_TOKEN_FAIL_BY_BOTH_VIP1_AND_VIP2_USED = 13323;

    public static final int GET_REGISTRATION_USER_TOKEN_FAIL_BY_VIP1_NOT_FOUND_OR_EXPIRED = 13351;
    public static final int GET_REGISTRATION_USER_TOKEN_FAIL_BY_VIP2_NOT_FOUND_OR_EXPIRED = 13352;
    public static final int GET_REGISTRATION_USER_TOKEN_FAIL_BY_BOTH_VIP1_AND_VIP2_NOT_FOUND_OR_EXPIRED = 13353;

    public static final int RECOVER_ACCOUNT_BY_PIN_CODES_FAIL_BY_INVALID_APP_TOKEN = 13401;
    public static final int RECOVER_ACCOUNT_BY_PIN_CODES_FAIL_BY_INVALID_PIN_CODES = 13403;
    public static final int RECOVER_ACCOUNT_BY_PIN_CODES_FAIL_BY_TWO_PIN_CODES_CAN_NOT_BE_THE_SAME = 13405;
    public static final int RECOVER_ACCOUNT_BY_PIN_CODES_FAIL_BY_NO_VALID_RECOVERY_R9_ACCOUNT_IS_FOUND = 13407;

    /**
     * The last digit follows a pattern: 1 for the first pin, 2 for the second and 3 for both; the
     * expired group 13451 to 13453 and the VIP groups 13321 to 13323 and 13351 to 13353 follow the
     * same pattern.
     */
    public static final int RECOVER_ACCOUNT_BY_PIN_CODES_FAIL_BY_PIN1_AND_PIN2_INVALID = 13443;
    public static final int RECOVER_ACCOUNT_BY_PIN_CODES_FAIL_BY_PIN1_INVALID = 13441;
    public static final int RECOVER_ACCOUNT_BY_PIN_CODES_FAIL_BY_PIN2_INVALID = 13442;
    public static final int RECOVER_ACCOUNT_BY_PIN_CODES_FAIL_BY_PIN_INVALID = 13420;

    public static final int RECOVER_ACCOUNT_BY_PIN_CODES_FAIL_BY_NO_VIP_ACCOUNTS_ARD_FOUND = 13450;

    public static final int RECOVER_ACCOUNT_BY_PIN_CODES_FAIL_BY_PIN1_AND_PIN2_EXPIRED = 13453;
    public static final int RECOVER_ACCOUNT_BY_PIN_CODES_FAIL_BY_PIN1_EXPIRED = 13451;
    public static final int RECOVER_ACCOUNT_BY_PIN_CODES_FAIL_BY_PIN2_EXPIRED = 13452;

    public static final int CHECK_REOOBE_PIN_MAX_RETRY = 13723;

    public static final int MARKETING_QRCODE_FAIL_BY_INVITER_INVALID = 13801;
    public static final int MARKETING_QRCODE_FAIL_BY_INVITER_EXPIRY_DAY_LESS_THAN_30_DAYS = 13803;
    public static final int MARKETING_QRCODE_FAIL_BY_INVITATION_REACHES_MAX_COUNTS = 13807;

    public static final int CREATE_ACCOUNT_FAIL_BY_QRCODE_RECORD_NOT_FOUND = 13827;
    public static final int CREATE_ACCOUNT_FAIL_BY_QRCODE_RECORD_EXPIRED = 13829;

    public static final int CREATE_ACCOUNT_FAIL_BY_R9_USER_TOKEN_FAILS_TO_GENERATE = 13831;
    public static final int CREATE_ACCOUNT_FAIL_BY_USER_TOKEN_MAX_REACH = 13835;

    public static final int CREATE_ACCOUNT_FAIL_BY_SALES_UID_INVALID = 13825;

    public static final int CREATE_ACCOUNT_FAIL_BY_X_RUBY_APP_TOKEN_FORBIDDEN = 13821;
    public static final int CREATE_ACCOUNT_FAIL_BY_X_RUBY_APP_TOKEN_INVALID = 13823;

    public static final int PROCESS_GET_R2_USER_INFO_FAIL_BY_ACCOUNT_APP_TYPE_IS_NOT_P2P = 15101;
    public static final int PROCESS_GET_R2_USER_INFO_FAIL_BY_INVALID_APP_TOKEN = 15102;
    public static final int PROCESS_GET_R2_USER_INFO_FAIL_BY_ERROR_DYNAMO = 15103;
    public static final int PROCESS_GET_R2_USER_INFO_FAIL_BY_ACCOUNT_IS_NOT_FOUND = 15104;
    public static final int PROCESS_GET_R2_USER_INFO_FAIL_BY_ACCOUNT_SHOULD_NOT_COME_HERE = 15105;
    public static final int PROCESS_GET_R2_USER_INFO_FAIL_BY_ACCOUNT_INVALID_ACCOUNT = 15202;

    /**
     * These redeem and share codes, together with the RECEIVE_FAIL codes below, are the ones
     * handled by getR2PremiumRedeemAndShareErrMsg and getRR2TicketRedeemAndShareErrMsg.
     */
    public static final int REDEEM_FAIL_BY_NO_DEMANDING_COUNTS = 8640;
    public static final int REDEEM_FAIL_BY_DEMANDING_COUNTS_EXCEED_AVAIALBE_COUNTS = 8641;
    public static final int SHARE_FAIL_BY_DEMANDING_COUNTS_EXCEED_AVAIALBE_COUNTS = 8507;

    public static final int SHARE_FAIL_BY_SENDER_DOMAIN_RESTRICTION = 8524;
    public static final int SHARE_FAIL_BY_RECEIVER_DOMAIN_RESTRICTION = 8525;
    public static final int RECEIVE_FAIL_BY_SENDER_DOMAIN_RESTRICTION = 10124;
    public static final int RECEIVE_FAIL_BY_RECEIVER_DOMAIN_RESTRICTION = 10125;
    public static final int RECEIVE_FAIL_BY_CHECK_DOMAIN_RESTRICTION_PERMISSION_ERROR = 10126;

    public static final int RECEIVE_FAIL_BY_R2_PREMIUM_RETURNED = 10106;
    public static final int RECEIVE_FAIL_BY_R2_PREMIUM_RETURNED_NO_ROWS_IN_DB = 10121;
    public static final int RECEIVE_FAIL_BY_R2_PREMIUM_RETURNED_GET_TRANSFERING_TICKET_FAIL = 10123;

    /**
     * Handled by getR2PremiumErrMsg and getRR2TicketErrMsg; any other code falls to their
     * formatted default message.
     */
    public static final int TRANSFER_SCRATCH_CARD_FAIL_BY_THIS_CARD_USED = 11321;
    public static final int TRANSFER_SCRATCH_CARD_FAIL_BY_THIS_CARD_FARMAT_INVALID = 11350;

    public static final int CYBAVO_WITHDRAW_REJECTED = 20341;
    //Org-X
    public static final int V2_ORG_X_POINT_QUOTA_EXCEEDING = 90590;
    public static final String V2_ORG_X_POINT_QUOTA_EXCEEDING_MSG = "quota exceeding";

    /**
     * Starts with a fresh _Error, so status and code are 1 and message is null; Gson can call this
     * no-argument constructor when it builds an instance from JSON.
     */
    public RestfulError() {
        error = new _Error();
    }

    /**
     * The error field has no initializer, so the null check always passes here and a new _Error is
     * created; status keeps STATUS_UNKNOWN because only code and message are set. Example: new
     * RestfulError("timeout", CODE_NETWORK_TIMEOUT) reads back status 1, code 11 and message
     * timeout.
     */
    public RestfulError(String evt, int _errorCode) {
        if (this.error == null)
            this.error = new _Error();

        error.code = _errorCode;
        error.message = evt;
    }

    /**
     * Sets both status and code to 2, so new RestfulError("parse failed") reads back 2, 2 and that
     * message.
     */
    public RestfulError(String evt) {
        if (this.error == null)
            this.error = new _Error();

        error.status = CODE_INTERNAL;
        error.code = CODE_INTERNAL;
        error.message = evt;
    }

    /**
     * Each getter reads through error without a null check, so it throws NullPointerException if
     * error has been set to null; safeLog is the only helper here that checks for that.
     */
    public int getErrorCode() {
        return this.error.code;
    }

    public String getMessage() {
        return this.error.message;
    }

    public int getStatus() {
        return this.error.status;
    }

    /**
     * Maps to the top-level "error" object of the reply; every getter and helper reads its fields
     * from this object.
     */
    @SerializedName("error")
    public _Error error;

    /**
     * Declared as an inner class, so each instance is tied to an enclosing RestfulError, as the
     * constructors here create it.
     */
    public class _Error {

        public _Error() {}

        /**
         * Holds STATUS_UNKNOWN until a constructor or parsed JSON sets it.
         */
        @SerializedName("status")
        public int status = STATUS_UNKNOWN;

        @SerializedName("code")
        public int code = CODE_UNKNOWN;

        /**
         * Null unless set; isInvalidAccount and isV2QuotaExceeding check for that before calling
         * contains on it.
         */
        @SerializedName("message")
        public String message;
    }

    /**
     * Another JSON shape: a per-key breakdown under "vipPairError", a message and an int "combo".
     */
    public class VipError{
        @SerializedName("vipPairError")
        public VipPairError vipPairError;
        @SerializedName("message")
        public String message;
        @SerializedName("combo")
        public int combo;
    }

    /**
     * Four flags for each of the first and second key (invalid, expired, not found and used), each
     * starting false.
     */
    public class VipPairError {
    @SerializedName("vip1Invalid")
    public boolean vip1Invalid = false;
    @SerializedName("vip1Expired")
    public boolean vip1Expired = false;
    @SerializedName("vip1NotFound")
    public boolean vip1NotFound = false;
    @SerializedName("vip1Used")
    public boolean vip1Used = false;
    @SerializedName("vip2Invalid")
    public boolean vip2Invalid = false;
    @SerializedName("vip2Expired")
    public boolean vip2Expired = false;
    @SerializedName("vip2NotFound")
    public boolean vip2NotFound = false;
    @SerializedName("vip2Used")
    public boolean vip2Used = false;
    }

    /**
     * Returns true for the code 15202, or for any code whose message contains "invalid Account"
     * with that exact case, so "Invalid account" does not match. Unlike isV2QuotaExceeding it does
     * not accept a null argument. Example: code 500 with message "user invalid Account" gives true
     * through the message branch.
     */
    public static boolean isInvalidAccount(RestfulError error) {
        if (error.getErrorCode() == PROCESS_GET_R2_USER_INFO_FAIL_BY_ACCOUNT_INVALID_ACCOUNT) {
            return true;
        } else if (!TextUtils.isEmpty(error.getMessage())) {
            if (error.getMessage().contains("invalid Account")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns false for a null argument, but still calls getErrorCode, which needs error.error to
     * be non-null. Returns true for code 90590, or for any code whose message contains "quota
     * exceeding"; e.g. code 500 with "point quota exceeding" gives true.
     */
    public static boolean isV2QuotaExceeding(RestfulError error){
        if (error == null) return false;

        if (error.getErrorCode() == V2_ORG_X_POINT_QUOTA_EXCEEDING)
            return true;
        if (error.getMessage() != null && error.getMessage().contains(V2_ORG_X_POINT_QUOTA_EXCEEDING_MSG))
            return true;

        return false;
    }

    /**
     * Reads strings through the application context from ApplicationContextHelper rather than a
     * context passed in. Codes without a case, such as the both-pin and both-key codes 13443 or
     * 13353, return an empty string, which a caller can test for to use its own text instead.
     */
    public static String getVipInviteErrMsg(int errCode) {
        Context context = ApplicationContextHelper.getInstance().getContext();
        switch (errCode) {
            case RestfulError.CODE_NETWORK_ERROR:
                return context.getString(R.string.toast_message_check_network_error);
            case RestfulError.CREATE_INVITATION_RECOVERY_PIN_CODE_FAIL_BY_NO_PIN_CAN_BE_CREATED:
                return context.getString(R.string.dialog_title_invitation_code_recovery_key_generate_pin_code_by_time_limit);
            case RestfulError.GET_REGISTRATION_USER_TOKEN_FAIL_BY_TWO_KEY_CODES_CAN_NOT_BE_THE_SAME:
                return context.getString(R.string.dialog_message_register_user_token_by_two_key_codes_can_not_be_the_same);
            case RestfulError.RECOVER_ACCOUNT_BY_PIN_CODES_FAIL_BY_PIN1_EXPIRED:
                return context.getString(R.string.dialog_message_register_user_token_by_invitation_pin1_code_expired);
            case RestfulError.MARKETING_QRCODE_FAIL_BY_INVITER_INVALID:
                return context.getString(R.string.dialog_message_generate_marketing_qr_code_fail_by_inviter_invalid);
            case RestfulError.MARKETING_QRCODE_FAIL_BY_INVITER_EXPIRY_DAY_LESS_THAN_30_DAYS:
                // Only this case goes through WalletUtils.getVipStringOrDefault instead of
                // context.getString.
                return WalletUtils.getVipStringOrDefault(R.string.dialog_message_generate_marketing_qr_code_fail_by_inviter_expiry_day_invalid);
            case RestfulError.RECOVER_ACCOUNT_BY_PIN_CODES_FAIL_BY_PIN1_INVALID:
                return context.getString(R.string.dialog_message_register_user_token_by_invitation_pin1_code_invalid);
            case RestfulError.RECOVER_ACCOUNT_BY_PIN_CODES_FAIL_BY_PIN2_EXPIRED:
                return context.getString(R.string.dialog_message_register_user_token_by_invitation_pin2_code_expired);
            case RestfulError.RECOVER_ACCOUNT_BY_PIN_CODES_FAIL_BY_PIN2_INVALID:
                return context.getString(R.string.dialog_message_register_user_token_by_invitation_pin2_code_invalid);
            case RestfulError.RECOVER_ACCOUNT_BY_PIN_CODES_FAIL_BY_TWO_PIN_CODES_CAN_NOT_BE_THE_SAME:
                return context.getString(R.string.dialog_message_register_user_token_by_invitation_two_pin_codes_can_not_be_the_same);
            case RestfulError.GET_REGISTRATION_USER_TOKEN_FAIL_BY_VIP1_NOT_FOUND_OR_EXPIRED:
                return context.getString(R.string.dialog_message_register_user_token_by_invitation_code1_invalid);
            case RestfulError.GET_REGISTRATION_USER_TOKEN_FAIL_BY_VIP2_NOT_FOUND_OR_EXPIRED:
                return context.getString(R.string.dialog_message_register_user_token_by_invitation_code2_invalid);
            // Both codes fall through to one message, so 13831 and 13835 read the same to the
            // user.
            case RestfulError.CREATE_ACCOUNT_FAIL_BY_USER_TOKEN_MAX_REACH:
            case RestfulError.CREATE_ACCOUNT_FAIL_BY_R9_USER_TOKEN_FAILS_TO_GENERATE:
                return context.getString(R.string.dialog_message_marketing_qrcode_fail_by_user_token_reach_max);
            case RestfulError.CREATE_ACCOUNT_FAIL_BY_QRCODE_RECORD_EXPIRED:
                return context.getString(R.string.dialog_message_marketing_qrcode_fail_by_qrcode_expired);
            case RestfulError.CREATE_ACCOUNT_FAIL_BY_QRCODE_RECORD_NOT_FOUND:
                return context.getString(R.string.dialog_message_marketing_qrcode_fail_by_qrcode_not_found);
            case RestfulError.CREATE_INVITATION_CODE_FAIL_BY_VIP_CODES_REACH_MAX:
                return context.getString(R.string.dialog_title_invitation_code_create_key_fail_by_max_count);
            case RestfulError.REPLACE_VIP_ACCOUNT_FAIL_BY_CREATED_ACCOUNT_APP_TYPE_IS_NOT_P2P:
                return context.getString(R.string.dialog_message_replace_vip_account_email_fail);
            case RestfulError.REPLACE_VIP_ACCOUNT_FAIL_BY_NEW_EMAIL_IS_NOT_FOUND:
                return context.getString(R.string.dialog_message_replace_vip_account_email_fail_by_new_email_is_not_found);
            default:
                return "";
        }
    }

    /**
     * Each case picks a voucher string or a ticket string by isPointTicket, where true means
     * ticket. There is no default, so a code outside the listed ones returns the initial empty
     * string; e.g. 8641 with isPointTicket false gives the voucher exceed-count text, while 8642
     * gives "".
     */
    public static String getR2PremiumRedeemAndShareErrMsg(Context context, int errCode, boolean isPointTicket) {
        String message = "";
        switch (errCode) {
            // All three returned codes, 10106, 10121 and 10123, share one pair of messages.
            case RECEIVE_FAIL_BY_R2_PREMIUM_RETURNED:
            case RECEIVE_FAIL_BY_R2_PREMIUM_RETURNED_NO_ROWS_IN_DB:
            case RECEIVE_FAIL_BY_R2_PREMIUM_RETURNED_GET_TRANSFERING_TICKET_FAIL:
                if (!isPointTicket) {
                    message = context.getString(R.string.dialog_message_confirm_redeem_r2_premiun_voucher_in_char_room_fail_by_returned);
                } else {
                    message = context.getString(R.string.dialog_message_confirm_redeem_r2_premiun_ticket_in_char_room_fail_by_returned);
                }
                break;
            case RestfulError.REDEEM_FAIL_BY_NO_DEMANDING_COUNTS:
                if (!isPointTicket) {
                    message = context.getString(R.string.dialog_message_redeem_r2_primium_voucher_fail_by_no_demainding_count);
                } else {
                    message = context.getString(R.string.dialog_message_redeem_r2_primium_ticket_fail_by_no_demainding_count);
                }
                break;
            case RestfulError.REDEEM_FAIL_BY_DEMANDING_COUNTS_EXCEED_AVAIALBE_COUNTS:
                if (!isPointTicket) {
                    message = context.getString(R.string.dialog_message_redeem_r2_primium_voucher_fail_by_demanding_counts_exceed_avaiable_counts);
                } else {
                    message = context.getString(R.string.dialog_message_redeem_r2_primium_ticket_fail_by_demanding_counts_exceed_avaiable_counts);
                }
                break;
            case RestfulError.SHARE_FAIL_BY_DEMANDING_COUNTS_EXCEED_AVAIALBE_COUNTS:
                if (!isPointTicket) {
                    message = context.getString(R.string.dialog_message_share_r2_premiun_voucher_to_contact_fail_by_demanding_counts_exceed_avaiable_counts);
                } else {
                    message = context.getString(R.string.dialog_message_share_r2_premiun_ticket_to_contact_fail_by_demanding_counts_exceed_avaiable_counts);
                }
                break;
            case RestfulError.SHARE_FAIL_BY_SENDER_DOMAIN_RESTRICTION:
                if (!isPointTicket) {
                    message = context.getString(R.string.dialog_message_share_r2_premiun_voucher_to_contact_fail_by_sender_domain_restriction);
                } else {
                    message = context.getString(R.string.dialog_message_share_r2_premiun_ticket_to_contact_fail_by_sender_domain_restriction);
                }
                break;
            case RestfulError.SHARE_FAIL_BY_RECEIVER_DOMAIN_RESTRICTION:
                if (!isPointTicket) {
                    message = context.getString(R.string.dialog_message_share_r2_premiun_voucher_to_contact_fail_by_receiver_domain_restriction);
                } else {
                    message = context.getString(R.string.dialog_message_share_r2_premiun_ticket_to_contact_fail_by_receiver_domain_restriction);
                }
                break;
            case RECEIVE_FAIL_BY_SENDER_DOMAIN_RESTRICTION:
                if (!isPointTicket) {
                    message = context.getString(R.string.dialog_message_confirm_redeem_r2_premiun_voucher_in_char_room_fail_by_sender_domain_restriction);
                } else {
                    message = context.getString(R.string.dialog_message_confirm_redeem_r2_premiun_ticket_in_char_room_fail_by_sender_domain_restriction);
                }
                break;
            case RECEIVE_FAIL_BY_RECEIVER_DOMAIN_RESTRICTION:
                if (!isPointTicket) {
                    message = context.getString(R.string.dialog_message_confirm_redeem_r2_premiun_voucher_in_char_room_fail_by_receiver_domain_restriction);
                } else {
                    message = context.getString(R.string.dialog_message_confirm_redeem_r2_premiun_ticket_in_char_room_fail_by_receiver_domain_restriction);
                }
                break;
            case RECEIVE_FAIL_BY_CHECK_DOMAIN_RESTRICTION_PERMISSION_ERROR:
                if (!isPointTicket) {
                    message = context.getString(R.string.dialog_message_confirm_redeem_r2_premiun_voucher_in_char_room_fail_by_check_domain_restriction_permission_error);
                } else {
                    message = context.getString(R.string.dialog_message_confirm_redeem_r2_premiun_ticket_in_char_room_fail_by_check_domain_restriction_permission_error);
                }
                break;
        }
        return message;
    }

    /**
     * Never returns empty text: 904 and every unlisted code fall to the same point QR invalid
     * string, so only 901 to 903 give text of their own.
     */
    public static String getQrcodeErrMsg(Context context, int errCode) {
        switch (errCode) {
            case RestfulError.CODE_RECHARGE_CODE_USED:
                return context.getString(R.string.license_failed_reason_qr_code_used);
            case RestfulError.RECHARGE_CODE_SIGNATURE_INVALID:
                return context.getString(R.string.license_failed_reason_qr_code_invalid);
            case RestfulError.RECHARGE_CODE_EXPIRED:
                return context.getString(R.string.license_failed_reason_qr_code_expired);
            case RestfulError.RECHARGE_CODE_INCORRECT_CONTENT:
                return context.getString(R.string.dialog_fail_message_point_qr_code_invalid);
            default:
                return context.getString(R.string.dialog_fail_message_point_qr_code_invalid);
        }
    }

    /**
     * Two scratch-card codes get fixed strings; any other code is passed as the format argument of
     * the fallback resource, so errCode 11400 appears as that number inside the message.
     */
    public static String getR2PremiumErrMsg(Context context, int errCode) {
        switch (errCode) {
            case RestfulError.TRANSFER_SCRATCH_CARD_FAIL_BY_THIS_CARD_USED:
                return context.getString(R.string.dialog_fail_message_point_qr_code_used);
            case RestfulError.TRANSFER_SCRATCH_CARD_FAIL_BY_THIS_CARD_FARMAT_INVALID:
                return context.getString(R.string.dialog_fail_message_point_qr_code_invalid);
            default:
                return context.getString(R.string.dialog_title_process_scratch_card_qr_code_fail, errCode);
        }
    }

    /**
     * Same mapping as getR2PremiumErrMsg, but the fallback resource takes two format arguments in
     * order, accountId then errCode, so the resource's placeholders must follow that order.
     */
    public static String getRR2TicketErrMsg(Context context, int errCode, String accountId) {
        switch (errCode) {
            case RestfulError.TRANSFER_SCRATCH_CARD_FAIL_BY_THIS_CARD_USED:
                return context.getString(R.string.dialog_fail_message_point_qr_code_used);
            case RestfulError.TRANSFER_SCRATCH_CARD_FAIL_BY_THIS_CARD_FARMAT_INVALID:
                return context.getString(R.string.dialog_fail_message_point_qr_code_invalid);
            default:
                return context.getString(R.string.dialog_title_process_rr2_type_2_qr_code_fail, accountId, errCode);
        }
    }

    /**
     * Always uses the ticket variants and swaps every occurrence of the literal "Moon" in the
     * resource text for accountId; String.replace throws NullPointerException if accountId is
     * null. Unlisted codes return the initial empty string.
     */
    public static String getRR2TicketRedeemAndShareErrMsg(Context context, int errCode, String accountId) {
        String message = "";
        switch (errCode) {
            case RECEIVE_FAIL_BY_R2_PREMIUM_RETURNED:
            case RECEIVE_FAIL_BY_R2_PREMIUM_RETURNED_NO_ROWS_IN_DB:
            case RECEIVE_FAIL_BY_R2_PREMIUM_RETURNED_GET_TRANSFERING_TICKET_FAIL:
                message = context.getString(R.string.dialog_message_confirm_redeem_r2_premiun_ticket_in_char_room_fail_by_returned).replace("Moon", accountId); //replace Moon
                break;
            case RestfulError.REDEEM_FAIL_BY_NO_DEMANDING_COUNTS:
                message = context.getString(R.string.dialog_message_redeem_r2_primium_ticket_fail_by_no_demainding_count).replace("Moon", accountId);
                break;
            case RestfulError.REDEEM_FAIL_BY_DEMANDING_COUNTS_EXCEED_AVAIALBE_COUNTS:
                message = context.getString(R.string.dialog_message_redeem_r2_primium_ticket_fail_by_demanding_counts_exceed_avaiable_counts).replace("Moon", accountId);
                break;
            case RestfulError.SHARE_FAIL_BY_DEMANDING_COUNTS_EXCEED_AVAIALBE_COUNTS:
                message = context.getString(R.string.dialog_message_share_r2_premiun_ticket_to_contact_fail_by_demanding_counts_exceed_avaiable_counts).replace("Moon", accountId);
                break;
            case RestfulError.SHARE_FAIL_BY_SENDER_DOMAIN_RESTRICTION:
                message = context.getString(R.string.dialog_message_share_r2_premiun_ticket_to_contact_fail_by_sender_domain_restriction).replace("Moon", accountId);
                break;
            case RestfulError.SHARE_FAIL_BY_RECEIVER_DOMAIN_RESTRICTION:
                message = context.getString(R.string.dialog_message_share_r2_premiun_ticket_to_contact_fail_by_receiver_domain_restriction).replace("Moon", accountId);
                break;
            case RECEIVE_FAIL_BY_SENDER_DOMAIN_RESTRICTION:
                message = context.getString(R.string.dialog_message_confirm_redeem_r2_premiun_ticket_in_char_room_fail_by_sender_domain_restriction).replace("Moon", accountId);
                break;
            case RECEIVE_FAIL_BY_RECEIVER_DOMAIN_RESTRICTION:
                message = context.getString(R.string.dialog_message_confirm_redeem_r2_premiun_ticket_in_char_room_fail_by_receiver_domain_restriction).replace("Moon", accountId);
                break;
            case RECEIVE_FAIL_BY_CHECK_DOMAIN_RESTRICTION_PERMISSION_ERROR:
                // This case returns the resource text as it is, without the accountId
                // substitution.
                message = context.getString(R.string.dialog_message_confirm_redeem_r2_premiun_ticket_in_char_room_fail_by_check_domain_restriction_permission_error);
                break;
        }
        return message;
    }

    /**
     * Logs nothing for a null argument. The ternary boxes the code into an Integer, so when
     * error.error is null the first line reads "error code: null" and the message line is skipped;
     * otherwise a code of 11 logs "error code: 11".
     */
    public static void safeLog(RestfulError error) {
        if (error != null) {
            DebugLog.logError("RestfulError", "error code: " + (error.error != null ? error.getErrorCode() : null));
            if (error.error != null) {
                DebugLog.logError("RestfulError", "error: " + error.error.message);
            }
        }
    }
}
