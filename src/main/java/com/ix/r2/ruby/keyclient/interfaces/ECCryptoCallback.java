/*
 * Receives the results of asynchronous elliptic-curve operations, each paired with an int error
 * code as its first argument.
 */
package com.ix.r2.ruby.keyclient.interfaces;

public interface ECCryptoCallback {

    void onPublicKeyReady(int error, byte[] key);
    void onECDSASignatureReady(int error, byte[] signature);
    void onECDSAVerify(int error, boolean success);
    void onECDHSharedSecretReady(int error, byte[] k1, byte[] k2);

}
