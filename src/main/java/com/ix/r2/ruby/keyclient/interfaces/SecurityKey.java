/*
 * Describes an SE driven by asynchronous commands. Each operation takes one of three callback
 * types: data returned as a String, the outcome of a write, or the outcome of init. Besides reads
 * and writes of numbered data slots, it covers host, service, user and SE public keys, session
 * open and close, and shared-secret derivation. The STATE_ strings name lifecycle modes as four
 * hex digits.
 */
package com.ix.r2.ruby.keyclient.interfaces;

public interface SecurityKey {

    interface SecurityKeyInitCallback {
        void onInitDone();
        void onInitFail(int error);
    }

    interface SecurityKeyDataCallback {
        void onDataReady(String value);
        /**
         * A failure carries two ints, error and sw, rather than one code.
         */
        void onDataNotAvailable(int error, int sw);
    }

    interface SecurityKeyWriteCallback {
        void onWriteDone();
        void onWriteFail(int error);
    }

    /**
     * States are four-character strings rather than ints, so "0200" and "200" are different
     * values.
     */
    String STATE_INIT = "0000";
    String STATE_PERSO = "0100";
    String STATE_NORMAL = "0200";
    String STATE_AUTH = "0300";

    /**
     * Fixed ASCII constants of 32 and 31 characters; changing any character changes whatever is
     * derived from them.
     */
    String ECIES_KDF_OTHERINFO = "KVECIES256AES256IXRBYSVRWK000001";
    String ECDH_KDF_OTHERINFO = "KVECDH256AES256IXRBYMOBWK000001";

    interface SEStateCheckCallback
    {
        void Pass();
        void Fail(String state);
    }

    void signInternal(String data, SecurityKeyDataCallback cb);

    void writePersoData(int id, byte[] data, SecurityKeyWriteCallback cb);

    void readPersoData(int id, SecurityKeyDataCallback cb);

    void setSEHostPublicKey(String key, SecurityKeyWriteCallback cb);

    void getSEHostPublicKey(SecurityKeyDataCallback cb);

    void getSEModeState(SecurityKeyDataCallback cb);

    void genUserKeyPair(SecurityKeyDataCallback cb);

    void getSEPublicKey(SecurityKeyDataCallback cb);

    void setServicePublicKey(String key, SecurityKeyWriteCallback cb);

    void closeSession(String state, SecurityKeyWriteCallback cb);

    void establishSession(SecurityKeyDataCallback cb);

    void deriveSharedSecretInternal(String keyServerPublicKey, SecurityKeyDataCallback cb);

    void readDataInternal(int id, String response, SecurityKeyDataCallback cb);

    void writeDataInternal(int id, byte[] data, SecurityKeyWriteCallback cb);

    void genUserKeyPairReserve(String state, SecurityKeyDataCallback cb);

    void setUserKeyPair(String bindData, SecurityKeyWriteCallback cb);

    void getSEUserPublicKey(SecurityKeyDataCallback cb);

    void getServicePublicKey(SecurityKeyDataCallback cb);

    void getSEFwVersion(SecurityKeyDataCallback cb);
}
