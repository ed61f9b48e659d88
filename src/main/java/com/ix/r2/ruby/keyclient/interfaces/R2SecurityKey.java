package com.ix.r2.ruby.keyclient.interfaces;

/**
 * Adds key-based init, signing, data slots addressed by int id, random key generation and
 * shared-secret derivation to SecurityKey.
 */
public interface R2SecurityKey extends SecurityKey {

    void init(String servicePublicKey, String hostPublicKey, String userKeyPair, boolean reserveUserKey, String serviceCredential, SecurityKeyInitCallback cb);

    void initWithHostKey(String hostPublicKey, boolean reserveUserKey, SecurityKeyInitCallback cb);

    boolean sign(String data, SecurityKeyDataCallback cb);

    boolean readData(int id, SecurityKeyDataCallback cb);

    boolean writeData(int id, byte[] data, SecurityKeyWriteCallback cb);

    void genRandKey(int length,  SecurityKeyDataCallback cb);


    void deriveSharedSecret(String keyServerPublicKey, SecurityKeyDataCallback cb);
}
