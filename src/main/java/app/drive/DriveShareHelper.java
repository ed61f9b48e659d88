package app.drive;

import android.app.Activity;

import app.files.FileManager;

/**
 * Hands a decrypted file to the share sheet (Google Drive among the targets) through FileManager:
 * a copy named after the original goes to the temp folder and the decrypted file is removed.
 */
public final class DriveShareHelper {
    private DriveShareHelper() {
    }

    public static void prepare() {
        FileManager.getInstance();
    }

    public static void shareFile(Activity activity, String title, String decryptedPath, String originalPath) {
        FileManager.shareCacheFile(activity, title, decryptedPath, originalPath);
    }
}
