/*
 * Builds one command packet per secure-element operation and hands it to the command processor of
 * the given KeyClient. Each packet gets a CLA, an INS, and where needed P1/P2 parameters, input
 * data and an expected reply length. The caller's callback is attached as the packet's result
 * listener, so status and output reach the caller only through it. Several methods check their
 * arguments or the connection first; on failure they call callback.onSuccess with a status word
 * and send nothing. The KeyClient must be a BLEKeyClientImpl. Two static fields hold the last
 * command and last error for the whole process, written only through their setters.
 */
package com.ix.r2.ruby.keyclient.cmd;

import com.ix.r2.ruby.keyclient.impl.BLEKeyClientImpl;
import com.ix.r2.ruby.keyclient.interfaces.KeyClient;
import com.ix.r2.ruby.keyclient.interfaces.SecurityKey;
import com.ix.r2.ruby.keyclient.util.DataUtil;
import com.ix.r2.ruby.keyclient.util.LogUtils;

public class CmdManager {
    private static final String TAG = "CmdManager";

    /**
     * Process-wide and shared by every client, starting at 0; it holds whatever int was last
     * passed to setLastCmd.
     */
    private static int lastCmd = 0;
    /**
     * Starts at the success code and keeps the last value given to setLastError; nothing in this
     * class writes it otherwise.
     */
    private static int lastError = CmdResultCode.SUCCESS;

    /**
     * Convenience overload that always sends the query, passing skipCheck as false.
     */
    public static void checkSEModeState(KeyClient bleKeyClient, final String checkState, final SecurityKey.SEStateCheckCallback callback) {
        checkSEModeState(bleKeyClient, checkState, callback, false);
    }

    /**
     * With skipCheck true the check counts as passed: Pass is called, when a callback exists, and
     * no packet is built. Otherwise the 2-byte mode state is read and compared with checkState
     * when the reply arrives.
     */
    public static void checkSEModeState(KeyClient bleKeyClient, final String checkState, final SecurityKey.SEStateCheckCallback callback, boolean skipCheck) {
        if (skipCheck) {
            if (callback != null) {
                callback.Pass();
            }

            return;
        }

        LogUtils.d(TAG, "checkSEModeState");

        CmdPacket cmdPacket;

        // Only "0300" is queried with the keep-memory CLA; any other expected state uses the CLA
        // of getSEModeState. Both ask GET_MODE_STATE for a 2-byte reply, as getSEModeState does.
        if ("0300".equals(checkState)) {
            cmdPacket = new CmdPacket.Builder()
                    .setCla(CmdCla.GET_MODE_STATE_KEEP_MEMORY)
                    .setIns(CmdIns.GET_MODE_STATE)
                    .setExpectedOutput(2)
                    .build();
        } else {
            cmdPacket = new CmdPacket.Builder()
                    .setCla(CmdCla.GET_MODE_STATE)
                    .setIns(CmdIns.GET_MODE_STATE)
                    .setExpectedOutput(2)
                    .build();
        }

        // On a success status the reply bytes are turned into a hex string and compared exactly
        // with checkState through equals. A match calls Pass, and a mismatch calls Fail with the
        // state actually read. Any other status word is reported as Fail("FFFF"), so the real
        // status word is not passed on. A null callback makes every branch a no-op.
        cmdPacket.setCmdResultListener(new CmdProcessor.CmdResultCallback() {
            @Override
            public void onSuccess(int statusWord, byte[] output) {
                if (statusWord == CmdResultCode.SUCCESS) {
                    String state = DataUtil.bytesToHexString(output);

                    if (state.equals(checkState)) {
                        if (callback != null) {
                            callback.Pass();
                        }
                    } else {
                        if (callback != null) {
                            callback.Fail(state);
                        }
                    }
                } else {
                    if (callback != null) {
                        callback.Fail("FFFF");
                    }
                }
            }
        });

        // The cast throws ClassCastException for any other KeyClient implementation, and every
        // sender below has the same precondition.
        getCmdProcessor((BLEKeyClientImpl) bleKeyClient).addCmd(cmdPacket);
    }

    /**
     * Sends accessData as input and asks for a 36-byte reply; the caller's callback gets the
     * status and output unchanged.
     */
    public static void deriveSharedSecret(KeyClient bleKeyClient, byte[] accessData, CmdProcessor.CmdResultCallback callback) {
        LogUtils.d(TAG, "deriveSharedSecret");

        CmdPacket cmdPacket = new CmdPacket.Builder()
                .setCla(CmdCla.ECIES_DERIVE_SHARED_SECRET)
                .setIns(CmdIns.ECIES_DERIVE_SHARED_SECRET)
                .setInputData(accessData)
                .setExpectedOutput(36)
                .build();
        cmdPacket.setCmdResultListener(callback);

        getCmdProcessor((BLEKeyClientImpl) bleKeyClient).addCmd(cmdPacket);
    }

    /**
     * Sends no input and asks for a 116-byte reply.
     */
    public static void establishSession(KeyClient bleKeyClient, CmdProcessor.CmdResultCallback callback) {
        LogUtils.d(TAG, "establishSession");

        CmdPacket cmdPacket = new CmdPacket.Builder()
                .setCla(CmdCla.ECDH_ESTABLISH_SESSION)
                .setIns(CmdIns.ECDH_ESTABLISH_SESSION)
                .setExpectedOutput(116)
                .build();
        cmdPacket.setCmdResultListener(callback);

        getCmdProcessor((BLEKeyClientImpl) bleKeyClient).addCmd(cmdPacket);
    }

    /**
     * Requests length random bytes, with the count sent as two input bytes rather than in P1/P2 as
     * genRandKey does.
     */
    public static void genRand(KeyClient bleKeyClient, int length, CmdProcessor.CmdResultCallback callback) {
        LogUtils.d(TAG, "genRand");

        // Both sides of the non-short-circuit | are plain comparisons, so evaluating both is
        // harmless. Lengths from 0 to 512 inclusive are allowed. Anything else is reported as
        // status 26115 with null output, and no packet is queued.
        if (length < 0 | length > 512) {
            if (callback != null) {
                callback.onSuccess(26115, null);
            }

            return;
        }

        // Big-endian two-byte count: 300 gives {1, 44} and 512 gives {2, 0}.
        byte[] data = new byte[2];
        data[0] = (byte) (length / 256);
        data[1] = (byte) (length % 256);

        CmdPacket cmdPacket = new CmdPacket.Builder()
                .setCla(CmdCla.GEN_RAND)
                .setIns(CmdIns.GEN_RAND)
                .setInputData(data)
                .build();
        cmdPacket.setCmdResultListener(callback);

        getCmdProcessor((BLEKeyClientImpl) bleKeyClient).addCmd(cmdPacket);
    }

    /**
     * Same length rules as genRand, but the count goes into P1/P2 and label is sent as the input
     * data.
     */
    public static void genRandKey(KeyClient bleKeyClient, int length, byte[] label, CmdProcessor.CmdResultCallback callback) {
        LogUtils.d(TAG, "genRandKey");

        // The error is logged only when a callback exists. With a null callback a bad length
        // returns silently.
        if (length < 0 | length > 512) {
            if (callback != null) {
                LogUtils.e(TAG, "genRandKey, incorrect length");
                callback.onSuccess(26115, null);
            }

            return;
        }

        // High and low bytes of the count: 300 gives P1 = 1 and P2 = 44.
        int countH = length / 256;
        int countL = length % 256;

        CmdPacket cmdPacket = new CmdPacket.Builder()
                .setCla(CmdCla.GEN_RAND_KEY)
                .setIns(CmdIns.GEN_RAND_KEY)
                .setPram1(countH)
                .setPram2(countL)
                .setInputData(label)
                .build();
        cmdPacket.setCmdResultListener(callback);

        getCmdProcessor((BLEKeyClientImpl) bleKeyClient).addCmd(cmdPacket);
    }

    /**
     * Unlike genUserKeyPair, this one sets the expected output explicitly to 0.
     */
    public static void genSEKeyPair(KeyClient bleKeyClient, CmdProcessor.CmdResultCallback callback) {
        LogUtils.d(TAG, "genSEKeyPair");

        CmdPacket cmdPacket = new CmdPacket.Builder()
                .setCla(CmdCla.GEN_SE_KEYPAIR)
                .setIns(CmdIns.GEN_SE_KEY_PAIR)
                .setExpectedOutput(0)
                .build();
        cmdPacket.setCmdResultListener(callback);

        getCmdProcessor((BLEKeyClientImpl) bleKeyClient).addCmd(cmdPacket);
    }

    public static void genUserKeyPair(KeyClient bleKeyClient, CmdProcessor.CmdResultCallback callback) {
        LogUtils.d(TAG, "genUserKeyPair");

        CmdPacket cmdPacket = new CmdPacket.Builder()
                .setCla(CmdCla.GEN_USER_KEY_PAIR)
                .setIns(CmdIns.GEN_USER_KEY_PAIR)
                .build();
        cmdPacket.setCmdResultListener(callback);

        getCmdProcessor((BLEKeyClientImpl) bleKeyClient).addCmd(cmdPacket);
    }

    /**
     * Uses the same CLA and INS as genUserKeyPair and differs only by sending the caller's data as
     * input.
     */
    public static void genUserKeyPairReserve(KeyClient bleKeyClient, byte[] data, CmdProcessor.CmdResultCallback callback) {
        LogUtils.d(TAG, "genUserKeyPairReserve");

        CmdPacket cmdPacket = new CmdPacket.Builder()
                .setCla(CmdCla.GEN_USER_KEY_PAIR)
                .setIns(CmdIns.GEN_USER_KEY_PAIR)
                .setInputData(data)
                .build();
        cmdPacket.setCmdResultListener(callback);

        getCmdProcessor((BLEKeyClientImpl) bleKeyClient).addCmd(cmdPacket);
    }

    /**
     * Fetches the processor from the client on every call; nothing is cached here.
     */
    private static CmdProcessor getCmdProcessor(BLEKeyClientImpl bleKeyClient) {
        return bleKeyClient.getCmdProcessor();
    }

    public static void getCounter(KeyClient bleKeyClient, CmdProcessor.CmdResultCallback callback) {
        LogUtils.d(TAG, "getCounter");

        CmdPacket cmdPacket = new CmdPacket.Builder()
                .setCla(CmdCla.ECDH_GET_COUNTER)
                .setIns(CmdIns.ECDH_GET_COUNTER)
                .setExpectedOutput(32)
                .build();
        cmdPacket.setCmdResultListener(callback);

        getCmdProcessor((BLEKeyClientImpl) bleKeyClient).addCmd(cmdPacket);
    }

    /**
     * Only the INS is set; no CLA, input or expected length is given to the builder.
     */
    public static void getDeviceName(KeyClient bleKeyClient, CmdProcessor.CmdResultCallback callback) {
        LogUtils.d(TAG, "getDeviceName");

        CmdPacket cmdPacket = new CmdPacket.Builder()
                .setIns(CmdIns.GET_DEVICE_NAME)
                .build();
        cmdPacket.setCmdResultListener(callback);

        getCmdProcessor((BLEKeyClientImpl) bleKeyClient).addCmd(cmdPacket);
    }

    public static void getFwVersion(KeyClient bleKeyClient, CmdProcessor.CmdResultCallback callback) {
        LogUtils.d(TAG, "getFwVersion");

        // The connection is checked only for a non-null client. A disconnected client gets status
        // 2 with null output, and nothing is sent.
        if ((bleKeyClient != null) && !bleKeyClient.isConnected()) {
            if (callback != null) {
                callback.onSuccess(2, null);
            }

            return;
        }

        CmdPacket cmdPacket = new CmdPacket.Builder()
                .setCla(CmdCla.GET_FW_VERSION)
                .setIns(CmdIns.GET_FW_VERSION)
                .setExpectedOutput(16)
                .build();
        cmdPacket.setCmdResultListener(callback);

        getCmdProcessor((BLEKeyClientImpl) bleKeyClient).addCmd(cmdPacket);
    }

    public static void getHostPublicKey(KeyClient bleKeyClient, CmdProcessor.CmdResultCallback callback) {
        LogUtils.d(TAG, "getHostPublicKey");

        CmdPacket cmdPacket = new CmdPacket.Builder()
                .setCla(CmdCla.GET_HOST_PUBLIC_KEY)
                .setIns(CmdIns.GET_HOST_PUBLIC_KEY)
                .setExpectedOutput(64)
                .build();
        cmdPacket.setCmdResultListener(callback);

        getCmdProcessor((BLEKeyClientImpl) bleKeyClient).addCmd(cmdPacket);
    }

    /**
     * Builds the same packet as the non-"0300" branch of checkSEModeState, but passes the raw
     * status word and output to the caller without comparing anything.
     */
    public static void getSEModeState(KeyClient bleKeyClient, CmdProcessor.CmdResultCallback callback) {
        LogUtils.d(TAG, "getSEModeState");

        CmdPacket cmdPacket = new CmdPacket.Builder()
                .setCla(CmdCla.GET_MODE_STATE)
                .setIns(CmdIns.GET_MODE_STATE)
                .setExpectedOutput(2)
                .build();
        cmdPacket.setCmdResultListener(callback);

        getCmdProcessor((BLEKeyClientImpl) bleKeyClient).addCmd(cmdPacket);
    }

    /**
     * Sends no input and asks for a 64-byte reply, the same length getHostPublicKey asks for.
     */
    public static void getSEPublicKey(KeyClient bleKeyClient, CmdProcessor.CmdResultCallback callback) {
        LogUtils.d(TAG, "getSEPublicKey");

        CmdPacket cmdPacket = new CmdPacket.Builder()
                .setCla(CmdCla.GET_SE_PUBLIC_KEY)
                .setIns(CmdIns.GET_SE_PUBLIC_KEY)
                .setExpectedOutput(64)
                .build();
        cmdPacket.setCmdResultListener(callback);

        getCmdProcessor((BLEKeyClientImpl) bleKeyClient).addCmd(cmdPacket);
    }

    public static void getServicePublicKey(KeyClient bleKeyClient, CmdProcessor.CmdResultCallback callback) {
        LogUtils.d(TAG, "getServicePublicKey");

        CmdPacket cmdPacket = new CmdPacket.Builder()
                .setCla(CmdCla.GET_SERVICE_PUBLIC_KEY)
                .setIns(CmdIns.GET_SERVICE_PUBLIC_KEY)
                .build();
        cmdPacket.setCmdResultListener(callback);

        getCmdProcessor((BLEKeyClientImpl) bleKeyClient).addCmd(cmdPacket);
    }

    /**
     * Asks for an 8-byte reply.
     */
    public static void getUniqueID(KeyClient bleKeyClient, CmdProcessor.CmdResultCallback callback) {
        LogUtils.d(TAG, "getUniqueID");

        CmdPacket cmdPacket = new CmdPacket.Builder()
                .setCla(CmdCla.GET_UID)
                .setIns(CmdIns.GET_UID)
                .setExpectedOutput(8)
                .build();
        cmdPacket.setCmdResultListener(callback);

        getCmdProcessor((BLEKeyClientImpl) bleKeyClient).addCmd(cmdPacket);
    }

    public static void getUserPublicKey(KeyClient bleKeyClient, CmdProcessor.CmdResultCallback callback) {
        LogUtils.d(TAG, "getUserPublicKey");

        CmdPacket cmdPacket = new CmdPacket.Builder()
                .setCla(CmdCla.GET_USER_PUBLIC_KEY)
                .setIns(CmdIns.GET_USER_PUBLIC_KEY)
                .build();
        cmdPacket.setCmdResultListener(callback);

        getCmdProcessor((BLEKeyClientImpl) bleKeyClient).addCmd(cmdPacket);
    }

    /**
     * Sends the caller's data unchanged as input, with no expected length.
     */
    public static void handleClose(KeyClient bleKeyClient, byte[] data, CmdProcessor.CmdResultCallback callback) {
        LogUtils.d(TAG, "handleClose");

        CmdPacket cmdPacket = new CmdPacket.Builder()
                .setCla(CmdCla.ECDH_CLOSE)
                .setIns(CmdIns.ECDH_CLOSE)
                .setInputData(data)
                .build();
        cmdPacket.setCmdResultListener(callback);

        getCmdProcessor((BLEKeyClientImpl) bleKeyClient).addCmd(cmdPacket);
    }

    /**
     * The offset goes into P1/P2, and data is sent as input as well.
     */
    public static void readData(KeyClient bleKeyClient, int offset, byte[] data, CmdProcessor.CmdResultCallback callback) {
        LogUtils.d(TAG, "readData");

        // Offsets 0 to 1343 inclusive are accepted. Others get status 3 with null output.
        if (offset < 0 | offset > 1343) {
            if (callback != null) {
                callback.onSuccess(3, null);
            }

            return;
        }

        // Offset 700 gives P1 = 2 and P2 = 188; the maximum, 1343, gives P1 = 5 and P2 = 63.
        int addrH = offset / 256;
        int addrL = offset % 256;

        CmdPacket cmdPacket = new CmdPacket.Builder()
                .setCla(CmdCla.READ_DATA)
                .setIns(CmdIns.READ_DATA)
                .setPram1(addrH)
                .setPram2(addrL)
                .setInputData(data)
                .build();
        cmdPacket.setCmdResultListener(callback);

        getCmdProcessor((BLEKeyClientImpl) bleKeyClient).addCmd(cmdPacket);
    }

    /**
     * Accepts offsets 0 to 671 only, the range writePersoData also uses, and sends no input data.
     */
    public static void readPersoData(KeyClient bleKeyClient, int offset, CmdProcessor.CmdResultCallback callback) {
        LogUtils.d(TAG, "readPersoData");

        if (offset < 0 | offset > 671) {
            if (callback != null) {
                callback.onSuccess(3, null);
            }

            return;
        }

        int addrH = offset / 256;
        int addrL = offset % 256;

        CmdPacket cmdPacket = new CmdPacket.Builder()
                .setCla(CmdCla.READ_PERSO_DATA)
                .setIns(CmdIns.READ_PERSO_DATA)
                .setPram1(addrH)
                .setPram2(addrL)
                .build();
        cmdPacket.setCmdResultListener(callback);

        getCmdProcessor((BLEKeyClientImpl) bleKeyClient).addCmd(cmdPacket);
    }

    /**
     * Returns the static value last stored by setLastCmd, or 0 if it was never set.
     */
    public static int getLastCmd() {
        return lastCmd;
    }

    /**
     * Returns the static value last stored by setLastError, or the success code if it was never
     * set.
     */
    public static int getLastError() {
        return lastError;
    }

    /**
     * Changes the given packet in place to EXCLUSIVE priority and queues that same object again,
     * with its listener, input and parameters kept. Whatever priority it had before is lost.
     */
    public static void retry(KeyClient bleKeyClient, CmdPacket cmdPacket) {
        LogUtils.d(TAG, "retry");

        cmdPacket.priority = CmdPriority.EXCLUSIVE;

        getCmdProcessor((BLEKeyClientImpl) bleKeyClient).addCmd(cmdPacket);
    }

    /**
     * Same connection guard as getFwVersion: a disconnected client gets status 2 and nothing is
     * sent.
     */
    public static void setBTUserMode(KeyClient bleKeyClient, CmdProcessor.CmdResultCallback callback) {
        LogUtils.d(TAG, "setBTUserMode");

        if ((bleKeyClient != null) && !bleKeyClient.isConnected()) {
            if (callback != null) {
                callback.onSuccess(2, null);
            }

            return;
        }

        // The input is always the single byte 0.
        byte[] data = new byte[1];
        data[0] = 0;

        CmdPacket cmdPacket = new CmdPacket.Builder()
                .setCla(CmdCla.SET_BT_USER_MODE)
                .setIns(CmdIns.SET_BT_USER_MODE)
                .setInputData(data)
                .build();
        cmdPacket.setCmdResultListener(callback);

        getCmdProcessor((BLEKeyClientImpl) bleKeyClient).addCmd(cmdPacket);
    }

    public static void setHostPublicKey(KeyClient bleKeyClient, byte[] publicKey, CmdProcessor.CmdResultCallback callback) {
        LogUtils.d(TAG, "setHostPublicKey");

        CmdPacket cmdPacket = new CmdPacket.Builder()
                .setCla(CmdCla.SET_HOST_PUBLIC_KEY)
                .setIns(CmdIns.SET_HOST_PUBLIC_KEY)
                .setInputData(publicKey)
                .build();
        cmdPacket.setCmdResultListener(callback);

        getCmdProcessor((BLEKeyClientImpl) bleKeyClient).addCmd(cmdPacket);
    }

    /**
     * Stores any int without checking it. The parameter name suggests a CLA, but no range is
     * enforced.
     */
    public static void setLastCmd(int cla) {
        CmdManager.lastCmd = cla;
    }

    /**
     * Stores any status word without checking it, overwriting the previous value for the whole
     * process.
     */
    public static void setLastError(int sw) {
        CmdManager.lastError = sw;
    }

    public static void setServicePublicKey(KeyClient bleKeyClient, byte[] publicKey, CmdProcessor.CmdResultCallback callback) {
        LogUtils.d(TAG, "setServicePublicKey");

        CmdPacket cmdPacket = new CmdPacket.Builder()
                .setCla(CmdCla.SET_SERVICE_PUBLIC_KEY)
                .setIns(CmdIns.SET_SERVICE_PUBLIC_KEY)
                .setInputData(publicKey)
                .build();
        cmdPacket.setCmdResultListener(callback);

        getCmdProcessor((BLEKeyClientImpl) bleKeyClient).addCmd(cmdPacket);
    }

    /**
     * Sends keyPair unchanged as input, with no length check and no expected reply length.
     */
    public static void setUserKeyPair(KeyClient bleKeyClient, byte[] keyPair, CmdProcessor.CmdResultCallback callback) {
        LogUtils.d(TAG, "setUserKeyPair");

        CmdPacket cmdPacket = new CmdPacket.Builder()
                .setCla(CmdCla.SET_USER_KEY_PAIR)
                .setIns(CmdIns.SET_USER_KEY_PAIR)
                .setInputData(keyPair)
                .build();
        cmdPacket.setCmdResultListener(callback);

        getCmdProcessor((BLEKeyClientImpl) bleKeyClient).addCmd(cmdPacket);
    }

    /**
     * Sends hash as input and asks for a 68-byte reply.
     */
    public static void sign(KeyClient bleKeyClient, byte[] hash, CmdProcessor.CmdResultCallback callback) {
        LogUtils.d(TAG, "sign");

        CmdPacket cmdPacket = new CmdPacket.Builder()
                .setCla(CmdCla.ECDSA_SIGN)
                .setIns(CmdIns.ECDSA_SIGN)
                .setInputData(hash)
                .setExpectedOutput(68)
                .build();
        cmdPacket.setCmdResultListener(callback);

        getCmdProcessor((BLEKeyClientImpl) bleKeyClient).addCmd(cmdPacket);
    }

    public static void writeData(KeyClient bleKeyClient, int offset, byte[] data, CmdProcessor.CmdResultCallback callback) {
        LogUtils.d(TAG, "writeData");

        // Because of the offset < 672 test, only 672 to 1343 inclusive pass, and the offset < 0
        // test can never decide the outcome alone. For example, 671 gets status 3, while 672 is
        // accepted.
        if (offset < 0 | offset > 1343 | offset < 672) {
            if (callback != null) {
                callback.onSuccess(3, null);
            }

            return;
        }

        // Offset 672 gives P1 = 2 and P2 = 160.
        int addrH = offset / 256;
        int addrL = offset % 256;

        CmdPacket cmdPacket = new CmdPacket.Builder()
                .setCla(CmdCla.WRITE_DATA)
                .setIns(CmdIns.WRITE_DATA)
                .setPram1(addrH)
                .setPram2(addrL)
                .setInputData(data)
                .build();
        cmdPacket.setCmdResultListener(callback);

        getCmdProcessor((BLEKeyClientImpl) bleKeyClient).addCmd(cmdPacket);
    }

    public static void writePersoData(KeyClient bleKeyClient, int offset, byte[] data, CmdProcessor.CmdResultCallback callback) {
        LogUtils.d(TAG, "writePersoData");

        // The offset is checked before the data, so a bad offset with wrong-sized data reports 3,
        // not 26115.
        if (offset < 0 | offset > 671) {
            if (callback != null) {
                callback.onSuccess(3, null);
            }

            return;
        }

        // The data must be exactly 256 bytes; null or any other length gets status 26115.
        if((data == null) || (data.length != 256)) {
            if (callback != null) {
                callback.onSuccess(26115, null);
            }

            return;
        }

        // Offset 671 gives P1 = 2 and P2 = 159.
        int addrH = offset / 256;
        int addrL = offset % 256;

        CmdPacket cmdPacket = new CmdPacket.Builder()
                .setCla(CmdCla.WRITE_PERSO_DATA)
                .setIns(CmdIns.WRITE_PERSO_DATA)
                .setPram1(addrH)
                .setPram2(addrL)
                .setInputData(data)
                .build();
        cmdPacket.setCmdResultListener(callback);

        getCmdProcessor((BLEKeyClientImpl) bleKeyClient).addCmd(cmdPacket);
    }
}
