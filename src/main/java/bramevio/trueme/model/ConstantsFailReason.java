/*
 * Defines the integer codes for why an operation failed, grouped into general, device, account,
 * permission and update, signup, key server backup and device OOBE blocks.
 */
package bramevio.trueme.model;

/**
 * Every value is distinct, so each code names exactly one reason. A new code must avoid every
 * number already taken, including 25, which sits inside the signup block.
 */
public class ConstantsFailReason {
    /**
     * Zero means no failure, and 1 and 2 are the only general codes.
     */
    public static final int NO_FAIL_REASON = 0;
    public static final int UNKNOWN_FAIL = 1;
    public static final int NETWORK_ERROR = 2;

    // DEVICE TAMPER FAIL
    public static final int DEVICE_IS_JB                 = 41;

    // ACCOUNT FAIL REASON
    public static final int ACCOUNT_IS_DELETED           = 42;
    public static final int ACCOUNT_IS_DISABLE           = 43;
    public static final int ACCOUNT_NO_REOOBE_PERMISSION = 44;
    public static final int ACCOUNT_NO_KEY_SERVER_PERMISSION = 45;

    public static final int CHECK_PERMISSIONS_FAIL       = 46;

    public static final int R2_NEED_FORCE_UPDATE         = 47;
    public static final int R2_NEED_UPDATE               = 48;

    /**
     * This takes 25 out of the signup block that runs from 21 to 27, so no signup code may reuse
     * it.
     */
    public static final int R2_AUTH_NOT_COMPLETED        = 25;

    // Fail reason for signup
    public static final int ARGUMENT_INVALID             = 21;
    public static final int SIGNUP_CONTACT_INVALID       = 22;
    public static final int GROUP_ID_INVALID             = 23;
    public static final int ACTIVATED_KEY_DEVICE_INVALID = 24;
    public static final int PUSH_TOKEN_INVALID           = 26;
    public static final int DOMAIN_ENTRANCE_INVALID      = 27;

    // Fail reason for key server backup
    public static final int KEY_SERVER_URL_NOT_FOUND     = 61;
    public static final int KEY_SERVER_BACKUP_IS_RUNNING = 62;
    public static final int KEY_SERVER_REGISTER_FAIL     = 63;
    public static final int KEY_SERVER_BACKUP_FAIL       = 64;
    public static final int KEY_SERVER_BACKUP_GET_SERVER_PUBLIC_KEY_FAIL = 65;
    public static final int KEY_SERVER_BACKUP_PERFORM_OOBE_FAIL = 66;
    public static final int KEY_SERVER_BACKUP_UPDATE_USER_KEY_TO_SERVER_FAIL = 67;
    public static final int KEY_SERVER_BACKUP_SAVE_USER_KEY_TO_SHARE_PERF_FAIL = 68;
    public static final int KEY_SERVER_BACKUP_ACTIVATED_KEY_DEVICE_NOT_LOGIN = 69;
    public static final int KEY_SERVER_SIGN_FAIL_BEFORE_GET_KEYSERVER_CERTIFICATE = 70;
    public static final int KEY_SERVER_GET_KEYSERVER_CERTIFICATE_FAIL = 71;
    public static final int KEY_SERVER_PREPARE_ACCOUNT_KEY_TUPLE_FAIL = 72;

    // Fail reason for device OOBE
    public static final int OOBE_KEY_SERVER_REGISTER_FAIL = 100;
    public static final int OOBE_KEY_SERVER_NO_PERMISSION = 101;
    public static final int OOBE_KEY_SERVER_WHEN_CLEAR_R2_KEY_FROM_SERVER_FAIL = 102;
    public static final int OOBE_KEY_SERVER_WHEN_PERFORM_OOBE_FAIL = 103;
    public static final int OOBE_KEY_SERVER_WHEN_PERFORM_REOOBE_FAIL = 104;
}
