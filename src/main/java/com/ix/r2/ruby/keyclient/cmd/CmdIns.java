/*
 * Holds the instruction code for each device command, paired by name with the class bytes in
 * CmdCla, and maps a code back to its constant name for display. Unlike CmdCla, every code here
 * differs from the others, so each maps to exactly one name.
 */
package com.ix.r2.ruby.keyclient.cmd;

public class CmdIns {


    public static final int SET_BT_USER_MODE = 0x6b;


    /**
     * Query and key-management codes lie from 0x10 to 0x1f with 0x13 to 0x15 unassigned, and they
     * are not declared in numeric order: GEN_RAND is 0x1b and GEN_SE_KEY_PAIR is 0x1f.
     */
    public static final int GET_MODE_STATE = 0x10;
    public static final int GET_FW_VERSION = 0x11;
    public static final int GET_UID = 0x12;
    public static final int SET_SERVICE_PUBLIC_KEY = 0x16;
    public static final int GET_SERVICE_PUBLIC_KEY = 0x17;
    public static final int GEN_USER_KEY_PAIR = 0x18;
    public static final int SET_USER_KEY_PAIR = 0x19;
    public static final int GET_USER_PUBLIC_KEY = 0x1a;
    public static final int GEN_SE_KEY_PAIR = 0x1f;
    public static final int GET_SE_PUBLIC_KEY = 0x1c;
    public static final int SET_HOST_PUBLIC_KEY = 0x1d;
    public static final int GET_HOST_PUBLIC_KEY = 0x1e;
    public static final int GEN_RAND = 0x1b;



    /**
     * Session and signing commands take 0x90 to 0x95, and the data commands 0x9a to 0x9d.
     */
    public static final int ECDH_GET_COUNTER = 0x94;
    public static final int ECDH_ESTABLISH_SESSION = 0x90;
    public static final int ECDSA_SIGN = 0x91;
    public static final int ECIES_DERIVE_SHARED_SECRET = 0x92;
    public static final int ECDH_CLOSE = 0x93;

    public static final int GEN_RAND_KEY = 0x95;
    public static final int WRITE_PERSO_DATA = 0x9a;

    public static final int READ_PERSO_DATA = 0x9b;
    public static final int READ_DATA = 0x9c;
    public static final int WRITE_DATA = 0x9d;

    /**
     * The one code wider than a byte; every other instruction fits in 0x00 to 0xff.
     */
    public static final int GET_DEVICE_NAME = 0x2a00;

    /**
     * Looks the code up with a switch over the constants above, so adding a constant needs a
     * matching case here or its name will not be found. Example: 0x1a gives GET_USER_PUBLIC_KEY
     * and 0x9c gives READ_DATA.
     */
    public static String getCmdInsString(int ins) {
        switch (ins) {

            case SET_BT_USER_MODE:
                return "SET_BT_USER_MODE";

            case GET_MODE_STATE:
                return "GET_MODE_STATE";
            case GET_FW_VERSION:
                return "GET_FW_VERSION";
            case GET_UID:
                return "GET_UID";
            case SET_SERVICE_PUBLIC_KEY:
                return "SET_SERVICE_PUBLIC_KEY";
            case GET_SERVICE_PUBLIC_KEY:
                return "GET_SERVICE_PUBLIC_KEY";
            case GEN_USER_KEY_PAIR:
                return "GEN_USER_KEY_PAIR";
            case SET_USER_KEY_PAIR:
                return "SET_USER_KEY_PAIR";
            case GET_USER_PUBLIC_KEY:
                return "GET_USER_PUBLIC_KEY";
            case GEN_RAND:
                return "GEN_RAND";
            case GEN_SE_KEY_PAIR:
                return "GEN_SE_KEY_PAIR";
            case GET_SE_PUBLIC_KEY:
                return "GET_SE_PUBLIC_KEY";
            case SET_HOST_PUBLIC_KEY:
                return "SET_HOST_PUBLIC_KEY";
            case GET_HOST_PUBLIC_KEY:
                return "GET_HOST_PUBLIC_KEY";
            case GEN_RAND_KEY:
                return "GEN_RAND_KEY";
            case ECDH_GET_COUNTER:
                return "ECDH_GET_COUNTER";
            case ECDH_ESTABLISH_SESSION:
                return "ECDH_ESTABLISH_SESSION";
            case ECDSA_SIGN:
                return "ECDSA_SIGN";
            case ECIES_DERIVE_SHARED_SECRET:
                return "ECIES_DERIVE_SHARED_SECRET";
            case ECDH_CLOSE:
                return "ECDH_CLOSE";
            case WRITE_DATA:
                return "WRITE_DATA";
            case READ_DATA:
                return "READ_DATA";
            case WRITE_PERSO_DATA:
                return "WRITE_PERSO_DATA";
            case READ_PERSO_DATA:
                return "READ_PERSO_DATA";
            case GET_DEVICE_NAME:
                return "GET_DEVICE_NAME";
            // A code not declared above, such as 0x13 or 0x96, gives an empty string rather than
            // an exception.
            default:
                return "";
        }

    }
}
