/*
 * Holds the class byte sent with each device command, under the same names as the instruction
 * codes in CmdIns. Only three values occur and many constants share one, so a class byte alone
 * cannot tell which command is meant; the command is picked out by its instruction code.
 */
package com.ix.r2.ruby.keyclient.cmd;

public class CmdCla {

    public static final int SET_BT_USER_MODE = 0x80;
    public static final int WRITE_DATA = 0x81;
    public static final int READ_DATA = 0x81;
    public static final int GET_MODE_STATE_KEEP_MEMORY = 0x81;
    public static final int GEN_RAND_KEY = 0x81;

    public static final int GET_MODE_STATE = 0x83;
    public static final int GET_FW_VERSION = 0x83;
    public static final int GET_UID = 0x83;
    public static final int SET_SERVICE_PUBLIC_KEY = 0x83;
    public static final int GET_SERVICE_PUBLIC_KEY = 0x83;

    public static final int GEN_USER_KEY_PAIR = 0x83;
    public static final int SET_USER_KEY_PAIR = 0x83;
    public static final int SET_USER_PUBLIC_KEY = 0x83;
    public static final int GET_USER_PUBLIC_KEY = 0x83;

    /**
     * CmdIns spells this command GEN_SE_KEY_PAIR, while SET_USER_PUBLIC_KEY and
     * GET_MODE_STATE_KEEP_MEMORY above have no instruction code there.
     */
    public static final int GEN_SE_KEYPAIR = 0x83;
    public static final int GET_SE_PUBLIC_KEY = 0x83;

    public static final int SET_HOST_PUBLIC_KEY = 0x83;
    public static final int GET_HOST_PUBLIC_KEY = 0x83;

    public static final int GEN_RAND = 0x83;
    public static final int ECDH_ESTABLISH_SESSION = 0x81;
    public static final int ECDH_GET_COUNTER = 0x83;
    public static final int ECDSA_SIGN = 0x81;
    public static final int ECIES_DERIVE_SHARED_SECRET = 0x81;
    public static final int ECDH_CLOSE = 0x81;

    public static final int WRITE_PERSO_DATA = 0x83;
    public static final int READ_PERSO_DATA = 0x83;
    public static final int GET_ERROR = 0x83;

    public CmdCla() {
    }

    /**
     * Gives names to the three class values used above: 0x80, 0x81 and 0x83.
     */
    private class ClaType {
        private static final int KEEP_POWER = 0x80;
        private static final int KEEP_MEMORY = 0x81;
        private static final int KEEP_NONE = 0x83;

        private ClaType() {
        }
    }
}
