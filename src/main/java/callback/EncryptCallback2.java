package callback;

/** Progress and result of encrypting one or more files. */
public interface EncryptCallback2 {
    void onEncryptedFile(String encryptedFilePath);

    void onAllFileEncrypted(String encryptedPath);

    void onFailed(int errorCode, String errorMessage, String filePath);
}
