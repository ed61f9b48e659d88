package callback;

/** Result of decrypting a file: to a file path or into memory. error codes are the helpers' own. */
public interface DecryptCallback {
    void onDecrypted(String decryptedPath);

    void onDecrypted(byte[] data);

    void onFailed(int errorCode, String errorMessage);
}
