/*
 * Defines one tag-driven entry point for elliptic-curve work. A caller picks an operation with one
 * of the TAG_ strings and puts its inputs into an Android Bundle under the DATA_ keys. The outcome
 * arrives later through an ECCryptoCallback rather than as a return value. The STATUS_ codes,
 * curve and algorithm names, and byte lengths are constants shared by implementations and callers.
 */
package com.ix.r2.ruby.keyclient.interfaces;

import android.os.Bundle;

public interface ECCryptoProvider {

    /**
     * Status codes run from 0 to 5, and STATUS_OK is the only zero value; they are numbered
     * separately from KeyClient.Reason and KeyServerProxy.Error, so a value must be read against
     * the set it came from.
     */
    int STATUS_OK = 0;
    int STATUS_EMPTY_CRYTOPROVIDER = 1;
    int STATUS_INVALID_ARGUMENT = 2;
    int STATUS_CRYTO_ERROR  = 3;
    int STATUS_CLIENT_NOT_READY = 4;
    int STATUS_NOTSUPPORT = 5;

    /**
     * secp256k1 is the standard 256-bit curve, so a private key is 32 bytes, which matches
     * PRIVATE_KEY_LENGTH.
     */
    String EC_NAME = "secp256k1";
    String SECURITY_PROVIDER_NAME = "SC";

    String TAG_PUBLIC_KEY = "TAG_PUBLIC_KEY";
    String DATA_PUBLIC_KEY = "DATA_PUBLIC_KEY";
    String DATA_PUBLIC_KEY_UNCOMPRESSED = "DATA_PUBLIC_KEY_UNCOMPRESSED";                         //return 65b uncompressed public key

    String TAG_ECDSA_SIGN = "TAG_ECDSA_SIGN";
    String DATA_SIGN_PLAN_DATA = "DATA_SIGN_PLAN_DATA";                 //return DER Encoded ECDSA signature

    String TAG_ECDSA_SE_SIGN = "TAG_ECDSA_SE_SIGN";
    String DATA_SIGN_DIGEST_DATA = "DATA_SIGN_DIGEST_DATA";             //return Raw ECDSA signature

    String TAG_ECDSA_VERIFY = "TAG_ECDSA_VERFIY";
    String DATA_VERIFY_PLAN_DATA = "DATA_VERIFY_PLAN_DATA";            //return boolean success
    String DATA_VERIFY_SIGNATURE = "DATA_VERIFY_SIGNATURE";
    String DATA_VERIFY_DIGEST_DATA = "DATA_VERIFY_DIGEST_DATA";

    String TAG_ECIES_ENCRYPT = "TAG_ECIES_ENCRYPT";
    String DATA_ACCOUNT_KEY_PUBLIC_KEY = "DATA_ACCOUNT_KEY_PUBLIC_KEY";
    String DATA_ACCOUNT_KEY_CIPHER = "DATA_ACCOUNT_KEY_CIPHER";               //cipher file=IV||ciphertext||HMAC tag

    String TAG_ECIES_DECRYPT = "TAG_ECIES_DECRYPT";
    String TAG_ECIES_DECRYPT_FULL = "TAG_ECIES_DECRYPT_FULL";      //for device pairing only
    String DATA_ACCOUNT_KEY_EPHEMERAL_PUBLIC_KEY = "DATA_ACCOUNT_KEY_EPHEMERAL_PUBLIC_KEY";
    String DATA_ACCOUNT_KEY_IV = "DATA_ACCOUNT_KEY_IV";                 //cipher file=IV||ciphertext||HMAC tag

    int PRIVATE_KEY_LENGTH = 32;
    /**
     * 65 = one format byte plus two 32-byte coordinates; the compressed form below is 33 = one
     * prefix byte plus the 32-byte x coordinate.
     */
    int UNCOMPRESSED_PUBLIC_KEY_LENGTH = 65;
    int COMPRESSED_PUBLIC_KEY_LENGTH = 33;
    int SE_PUBLIC_KEY_LENGTH = 64;  //exclude uncompressed pub. key header
    /**
     * A raw signature is the two 32-byte integers r and s placed end to end: 32 + 32 = 64.
     */
    int RAW_ECDSA_SIGNATURE_LENGTH = 64;
    int DER_ENCODED_ECDSA_SIGNATURE_LENGTH = 70;      //raw ecdsa signature with headers added

    /**
     * Standard JCA algorithm name: the message is hashed with SHA-256 before ECDSA is applied.
     */
    String ECDSA_ALGORITHM_NAME = "SHA256withECDSA";
    String ECDH_ALGORITHM_NAME = "ECDH";


    void processCryptoData(String tag, Bundle data, ECCryptoCallback cb);
    String getPublicKey();
    String getName();

}
