/*
 * Collects file-name details for one transfer. The constructor fixes the user identity.
 * setDownloadUrl() splits a download URL into decoded names and rebuilds an encoded URL, and
 * setSecureFilePath() splits a local path the same way. The two setters do not depend on each
 * other. Each ignores empty input after logging an error, and getters return null for anything not
 * yet set.
 */
package bramevio.trueme.model.models;

import android.text.TextUtils;

import util.AppLogger;

import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;

import org.apache.commons.io.FilenameUtils;

public class SecureFileInfo {

    private static final String TAG = "SecureFileInfo";

    private String mDownloadBaseName;
    private String mDownloadExtensionName;
    private String mDownloadFileName;
    private String mDownloadUrl;

    private String mSecureFileBaseName;
    private String mSecureFileExtensionName;
    private String mSecureFileName;
    private String mSecureFilePath;

    private String mSipAccount;
    private String mUid;
    private String mUserName;

    /**
     * Stays -1 until setNotificationId() is called.
     */
    private int mNotificationId = -1;

    public SecureFileInfo(String uid, String userName, String sipAccount) {
        mUid = uid;
        mUserName = userName;
        mSipAccount = sipAccount;
    }

    /**
     * Works from url.getPath(), so a query string or fragment does not enter the names. The base
     * and file names are percent-decoded, but the extension is kept as it appears in the path.
     */
    public void setDownloadUrl(String downloadUrl) {
        if (TextUtils.isEmpty(downloadUrl)) {
            AppLogger.logError(TAG, "setDownloadUrl(): download url should not be null");
            return;
        }

        AppLogger.logDebugFormatIfEnabled(TAG, "setDownloadUrl(): downloadUrl = %s", downloadUrl);

        try {
            URL url = new URL(downloadUrl);

            mDownloadBaseName = FilenameUtils.getBaseName(url.getPath());
            mDownloadExtensionName = FilenameUtils.getExtension(url.getPath());
            mDownloadFileName = FilenameUtils.getName(url.getPath());

            mDownloadBaseName = URLDecoder.decode(mDownloadBaseName, "UTF-8");
            mDownloadFileName = URLDecoder.decode(mDownloadFileName, "UTF-8");

            // Please do not change downloadUrl before getting the file name from the downloadUrl.
            mDownloadUrl = downloadUrl.substring(0, FilenameUtils.indexOfLastSeparator(downloadUrl) + 1);
            mDownloadUrl = mDownloadUrl + URLEncoder.encode(mDownloadFileName, "UTF-8");

            AppLogger.logInfoFormatIfEnabled(TAG, "setDownloadUrl(): DownloadUrl = %s", mDownloadUrl);

            AppLogger.logDebugFormatIfEnabled(TAG, "setDownloadUrl(): BaseName = %s, ExtensionName = %s, FileName = %s",
                    mDownloadBaseName, mDownloadExtensionName, mDownloadFileName);
        } catch (Exception e) {
            // A MalformedURLException, for example for a string with no protocol, is thrown before
            // any field is set. A failure during decoding leaves the names already assigned in
            // place, still in raw form.
            e.printStackTrace();
        }
    }

    /**
     * Stores the path unchanged and splits it with FilenameUtils, which accepts both '/' and '\'
     * separators. For example, "/data/x/report.pdf" gives base "report", extension "pdf" and name
     * "report.pdf". Nothing here is decoded.
     */
    public void setSecureFilePath(String secureFilePath) {
        if (TextUtils.isEmpty(secureFilePath)) {
            AppLogger.logError(TAG, "setSecureFilePath(): file path should not be null");
            return;
        }

        mSecureFilePath = secureFilePath;

        mSecureFileBaseName = FilenameUtils.getBaseName(secureFilePath);
        mSecureFileExtensionName = FilenameUtils.getExtension(secureFilePath);
        mSecureFileName = FilenameUtils.getName(secureFilePath);

        AppLogger.logInfoFormatIfEnabled(TAG, "setSecureFilePath(): File Path = %s", mSecureFilePath);

        AppLogger.logDebugFormatIfEnabled(TAG, "setSecureFilePath(): BaseName = %s, ExtensionName = %s, FileName = %s",
                mSecureFileBaseName, mSecureFileExtensionName, mSecureFileName);
    }

    public String getDownloadBaseName() {
        return mDownloadBaseName;
    }

    public String getDownloadExtensionName() {
        return mDownloadExtensionName;
    }

    public String getDownloadFileName() {
        return mDownloadFileName;
    }

    public String getDownloadUrl() {
        return mDownloadUrl;
    }

    public int getNotificationId() {
        return mNotificationId;
    }

    public String getSecureFileBaseName() {
        return mSecureFileBaseName;
    }

    public String getSecureFileExtensionName() {
        return mSecureFileExtensionName;
    }

    public String getSecureFileName() {
        return mSecureFileName;
    }

    public String getSecureFilePath() {
        return mSecureFilePath;
    }

    public String getSipAccount() {
        return mSipAccount;
    }

    public String getUid() {
        return mUid;
    }

    public String getUserName() {
        return mUserName;
    }

    public void setNotificationId(int notificationId) {
        mNotificationId = notificationId;
    }
}
