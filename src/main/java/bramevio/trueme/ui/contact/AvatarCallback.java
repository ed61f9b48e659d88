/*
 * Turns the result of an avatar lookup for a contact into a ContactShortcut and posts it to the
 * activity's handler as message 18. If the response carries no avatar name, the shortcut is built
 * at once with a bundled default picture and an empty file path. Otherwise a download starts, and
 * AvatarDownloadCallback builds the same shortcut from the downloaded file. A failed lookup or a
 * failed download start is only logged, and no message is posted.
 */
package bramevio.trueme.ui.contact;

import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;

import bramevio.trueme.cloud.ruby.Callback;
import bramevio.trueme.cloud.ruby.model.RestfulError;
import bramevio.trueme.cloud.ruby.model.rr2.GetAvatarResp;
import bramevio.trueme.model.ApplicationContextHelper;
import bramevio.trueme.model.ShareFileServiceManager;
import bramevio.trueme.model.SwitchboardManager;
import bramevio.trueme.model.models.ContactShortcut;

import com.fiziico.r2.R;
import com.google.gson.Gson;

import app.util.DebugLog;
import app.util.WalletUtils;

class AvatarCallback implements Callback.DefaultCallback {
	/**
	 * Package-private and final so AvatarDownloadCallback can read the activity, name and address
	 * after the download finishes.
	 */
	final AddCreditOrContactQRCodeReaderActivity activity;
	final String contactName, contactAddress;

	AvatarCallback(AddCreditOrContactQRCodeReaderActivity activity, String contactName, String contactAddress) {
		this.activity = activity;
		this.contactName = contactName;
		this.contactAddress = contactAddress;
	}

	public void handleAvatarResponse(GetAvatarResp res) {
		DebugLog.logDebug(AddCreditOrContactQRCodeReaderActivity.logTag, "getAvatar: onSucceeded()");
		DebugLog.logDebugIfEnabled(AddCreditOrContactQRCodeReaderActivity.logTag, "getAvatar: res = " + new Gson().toJson(res));
		// A null response, a null avatar, or an avatar name that is null or "" all take the
		// default-picture path.
		if (res == null || res.avatar == null || TextUtils.isEmpty(res.avatar.name)) {
			// No avatar on the server: fall back to the default picture
			BitmapDrawable bitmapDrawable =
					(BitmapDrawable) ApplicationContextHelper.getInstance().getContext().getDrawable(R.drawable.rr2_2_big);
			ContactShortcut contactShortcut = new ContactShortcut(
					11, contactName, "0", WalletUtils.getLocalPart(contactAddress),
					contactAddress, contactAddress, "", "", false, "android", WalletUtils.getAppVersionName());
			// The shortcut index is the current size of the contact list, so with 5 contacts
			// already listed this shortcut gets 5.
			contactShortcut.setShortcut(SwitchboardManager.getInstance().getContactList().size());
			contactShortcut.setPictureBitmap(bitmapDrawable.getBitmap());
			contactShortcut.setAccountHeadIndex(1);
			// An empty path marks that no avatar file belongs to this shortcut; the download path
			// stores the real file path here.
			contactShortcut.setRR2FilePath("");

			// The download path posts the same what-code 18 with a shortcut, so the handler treats
			// both outcomes alike.
			activity.handler.sendMessage(activity.handler.obtainMessage(18, contactShortcut));
		} else {
			try {
				ShareFileServiceManager.getInstance().downloadRR2FormData(
						"/v1/avatar/{id}/fan_download", res.avatar.name, contactName, new AvatarDownloadCallback(this));
			} catch (Exception e) {
				// A failure to start the download is only logged, so no shortcut is posted for
				// this contact.
				DebugLog.logError(AddCreditOrContactQRCodeReaderActivity.logTag, "downloadRR2FormData: Exception = " + e.toString());
			}
		}
	}

	@Override
	public void onFailed(RestfulError e) {
		// A failed lookup only logs; no shortcut is posted, so the activity gets no message 18.
		DebugLog.logError(AddCreditOrContactQRCodeReaderActivity.logTag, "getAvatar: onFailed()");
	}

	@Override
	public void onSucceeded(Object o) {
		// A result that is not a GetAvatarResp makes this cast throw a ClassCastException.
		handleAvatarResponse((GetAvatarResp)o);
	}
}
