package callback;

/**
 * Result of encrypting a text: the cipher text (JSON of the key tuples and content), the
 * ephemeral public key, the content IV and the encrypted content key.
 */
public interface EncryptCallback3 {
    void onTextEncrypted(String cipherText, String ephemeralPublicKey, String contentIv, String encryptedKey);

    void onFailed(int errorCode, String errorMessage);
}
