package app.secretfile;

/**
 * Actions offered on a secret file: send it on, or decrypt it and share it to Google Drive.
 */
public interface SecretFileActionListener {
    void onTransmitInSecretFileClick(String fileName, String path);

    void onDecryptToGoogleDriveClick(String fileName, String path);
}
