/*
 * Finishes the download branch of AvatarCallback. When the avatar file arrives, it decodes the
 * file to a bitmap. It then posts a ContactShortcut to the activity's handler as message 18. The
 * shortcut has the same fields as the default-picture path, except that the picture and file path
 * come from the download. A failed download is only logged, and progress reports are ignored.
 */
package bramevio.trueme.ui.contact;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import bramevio.trueme.model.ShareFileServiceManager;
import bramevio.trueme.model.SwitchboardManager;
import bramevio.trueme.model.models.ContactShortcut;

import app.util.DebugLog;
import app.util.WalletUtils;

class AvatarDownloadCallback implements ShareFileServiceManager.DownloadCallback {
	/**
	 * Supplies the activity, contact name and address captured when the avatar lookup was made.
	 */
	final AvatarCallback avatarCallback;

	AvatarDownloadCallback(AvatarCallback avatarCallback) {
		this.avatarCallback = avatarCallback;
	}

	@Override
	public void onDownloadFail() {
		DebugLog.logError(AddCreditOrContactQRCodeReaderActivity.logTag, "downloadRR2FormData: onDownloadFail()");
	}

	@Override
	public void onDownloadFinish(String file_path) {
		DebugLog.logDebugIfEnabled(AddCreditOrContactQRCodeReaderActivity.logTag, "downloadRR2FormData: onDownloadFinish(), file_path = " + file_path);
		try {
			// BitmapFactory.decodeFile returns null when the file cannot be decoded; the shortcut
			// is still posted, with a null picture.
			Bitmap bitmap = BitmapFactory.decodeFile(file_path);
			ContactShortcut contactShortcut = new ContactShortcut(
					11, avatarCallback.contactName, "0",
					WalletUtils.getLocalPart(avatarCallback.contactAddress),
					avatarCallback.contactAddress, avatarCallback.contactAddress,
					"", "", false, "android", WalletUtils.getAppVersionName());

			contactShortcut.setShortcut(SwitchboardManager.getInstance().getContactList().size());
			contactShortcut.setPictureBitmap(bitmap);
			contactShortcut.setAccountHeadIndex(1);
			// The real path is kept, unlike the default-picture path, which stores "".
			contactShortcut.setRR2FilePath(file_path);

			avatarCallback.activity.handler.sendMessage(avatarCallback.activity.handler.obtainMessage(
					18, contactShortcut));
		} catch (Exception e) {
			// Any exception while building or posting only prints a stack trace, so no message 18
			// is sent.
			e.printStackTrace();
		}

	}

	@Override
	public void onDownloadProgress(int progress) { }
}
