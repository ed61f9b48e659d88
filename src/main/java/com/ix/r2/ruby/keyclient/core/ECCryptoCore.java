/*
 * Holds fixed hex key strings as constants and gives a single lazily created shared instance.
 */
package com.ix.r2.ruby.keyclient.core;

public class ECCryptoCore {

    public static final String testAccountPrivateKey = "c3710d43dccebfa245835ef8c7555e397532ad063104fe4c0d687e1b49852b94";
    public static final String testAccountPublicKey = "0423622a6d904da2990c2f2039eeb3f22bda542851e1865dbfc06392c45142a2e131c8ff61e4c87f7990d7a3dae9a3601c470e4ad8494951999a1e059ced05b925";
    public static final String testHostPrivateKey = "4472f70ed122ec6a4d4fd23e26ed3a92e0424fcdec3fd8a1c45d68b5f353c79b";
    public static final String testHostPublicKey = "04e5b9e0dd5f07a545d9a20d646b7d37fed230c4890f722db05f8cfaba0521a5c919ed50d34cb40dc1533a949d73f501205b7986789c2bdbf3b8b24ed46f0e1a81";

    private static ECCryptoCore instance = null;

    /**
     * The private constructor means getInstance is the only way to obtain an object.
     */
    private ECCryptoCore() {

    }

    /**
     * The first call creates the instance, and every later call returns that same object. The
     * object has no fields.
     */
    public static ECCryptoCore getInstance() {
        if (instance == null) {
            instance = new ECCryptoCore();
        }
        return instance;
    }

}
