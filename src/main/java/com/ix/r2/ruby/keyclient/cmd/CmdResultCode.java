/*
 * Maps numeric result codes to their constant names for logging. Two kinds of codes share one
 * switch: status words reported for commands, and the small local error codes 1 to 4. Each status
 * word is cast to short before it is widened to int, so values of 0x8000 and above are stored as
 * negative ints. Values below 0x8000 keep their value.
 */
package com.ix.r2.ruby.keyclient.cmd;

public class CmdResultCode {

    /**
     * The cast sign-extends: (short) 0x9000 is -28672, so SUCCESS equals -28672 and not 36864. A
     * caller holding the unsigned word 0x9000 must cast it to short first, or printResultCode
     * falls through to "UNKNOWN".
     */
    public static final int SUCCESS = (short) 0x9000;

    /**
     * Values in this range stay positive after the cast; for example 0x6601 is 26113. They
     * therefore match the same code passed as an unsigned int.
     */
    public static final int CMD_NOT_SUPPORTED = (short) 0x6601;
    public static final int WRONG_MODE = (short) 0x6602;
    public static final int WRONG_LC = (short) 0x6603;
    public static final int CMD_TIMEOUT = (short) 0x6984;
    public static final int CMD_NOT_ALLOWED = (short) 0x6986;
    public static final int INTERNAL_ERROR = (short) 0x6624;
    public static final int KEY_NOT_ON_THE_CURVE = (short) 0x66C6;
    public static final int MISSING_SERVICE_PUBLIC_KEY = (short) 0x6660;
    public static final int USER_KEY_PAIR_SIGNATURE_ERROR = (short) 0x6661;
    public static final int PUBLIC_KEY_ERROR = (short) 0x6662;
    public static final int MISSING_USER_PUBLIC_KEY = (short) 0x6663;
    public static final int MISSING_USER_PRIVATE_KEY = (short) 0x6664;
    public static final int SERVICE_CODE_ERROR = (short) 0x6665;
    public static final int HANDLE_ERROR = (short) 0x6666;
    public static final int PREAMBLE_ERROR = (short) 0x6667;
    public static final int UPDATE_COUNTER_ERROR = (short) 0x6668;
    public static final int MAC_TAG_ERROR = (short) 0x6669;
    public static final int PAGE_ID_ERROR = (short) 0x666A;
    public static final int CREDENTIAL_ERROR = (short) 0x666B;
    public static final int MISSING_SE_KEY_PAIR = (short) 0x666C;
    public static final int MISSING_HOST_PUBLIC_KEY = (short) 0x666D;


    /**
     * These local codes are small positive ints, so they can never equal any status word above.
     * Both sets can share one switch without duplicate case labels.
     */
    public static final int ERROR_NO_DATA = 1;
    public static final int ERROR_DISCONNECT = 2;
    public static final int ERROR_PAGE_ID = 3;
    public static final int ERROR_TIMEOUT = 4;

    private static final String TAG = CmdResultCode.class.getSimpleName();

    /**
     * A plain switch on the int value, so every label must be a compile-time constant. Any code
     * not listed, including an unsigned 0x9000, returns "UNKNOWN" rather than throwing.
     */
    public static String printResultCode(int code) {
        switch (code) {
            case SUCCESS:
                return "SUCCESS";
            case CMD_NOT_SUPPORTED:
                return "CMD_NOT_SUPPORTED";
            case WRONG_MODE:
                return "WRONG_MODE";
            case WRONG_LC:
                return "WRONG_LC";
            case CMD_TIMEOUT:
                return "CMD_TIMEOUT";
            case CMD_NOT_ALLOWED:
                return "CMD_NOT_ALLOWED";
            case INTERNAL_ERROR:
                return "INTERNAL_ERROR";
            case KEY_NOT_ON_THE_CURVE:
                return "KEY_NOT_ON_THE_CURVE";
            case MISSING_SERVICE_PUBLIC_KEY:
                return "MISSING_SERVICE_PUBLIC_KEY";
            case USER_KEY_PAIR_SIGNATURE_ERROR:
                return "USER_KEY_PAIR_SIGNATURE_ERROR";
            case PUBLIC_KEY_ERROR:
                return "PUBLIC_KEY_ERROR";
            case MISSING_USER_PUBLIC_KEY:
                return "MISSING_USER_PUBLIC_KEY";
            case MISSING_USER_PRIVATE_KEY:
                return "MISSING_USER_PRIVATE_KEY";
            case SERVICE_CODE_ERROR:
                return "SERVICE_CODE_ERROR";
            case HANDLE_ERROR:
                return "HANDLE_ERROR";
            case PREAMBLE_ERROR:
                return "PREAMBLE_ERROR";
            case UPDATE_COUNTER_ERROR:
                return "UPDATE_COUNTER_ERROR";
            case MAC_TAG_ERROR:
                return "MAC_TAG_ERROR";
            case PAGE_ID_ERROR:
                return "PAGE_ID_ERROR";
            case CREDENTIAL_ERROR:
                return "CREDENTIAL_ERROR";
            case MISSING_SE_KEY_PAIR:
                return "MISSING_SE_KEY_PAIR";
            case MISSING_HOST_PUBLIC_KEY:
                return "MISSING_HOST_PUBLIC_KEY";

            case ERROR_NO_DATA:
                return "ERROR_NO_DATA";
            case ERROR_DISCONNECT:
                return "ERROR_DISCONNECT";
            case ERROR_PAGE_ID:
                return "ERROR_PAGE_ID";
            case ERROR_TIMEOUT:
                return "ERROR_TIMEOUT";

            default:
                return "UNKNOWN";
        }

    }

}
