package app.callback;

/**
 * Progress of storing (encrypting) a batch of files into a secret folder.
 */
public interface EncryptCallback {
    /**
     * The files together exceed the size limit; overSize tells by how much.
     */
    void onTotalOverSize(int overSize);

    void onEncryptedFile(String encryptedFilePath);

    void onAllFileEncrypted(String lastEncryptedFilePath);

    void onFailed(int errorCode, String errorMessage, String filePath);
}
