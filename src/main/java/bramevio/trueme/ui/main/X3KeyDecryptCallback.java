/*
 * First step of re-wrapping an X3 secret key for a new owner. When decryption yields the raw key,
 * it is encrypted again for the new owner's uid and public key through FileCryptoManager, using an
 * X3KeyEncryptCallback that holds this object. A failure at this step or the next posts
 * MSG_SIGN_FAIL to the landing page's message handler.
 */
package bramevio.trueme.ui.main;

import android.util.Log;

import util.AppLogger;

import bramevio.trueme.cloud.ruby.model.d2.s3p2p.X3SupportDecryptPayload;

import crypto.FileCryptoManager;

import callback.DecryptCallback2;

class X3KeyDecryptCallback implements DecryptCallback2 {
	/**
	 * Package-private and final so the chained X3KeyEncryptCallback can read the activity, the
	 * owner data and the original payload.
	 */
	final LandingPageActivity activity;
	final String newOwnerUid;
	final String newOwnerPublicKey;
	final X3SupportDecryptPayload ninjaPayload;

	X3KeyDecryptCallback(LandingPageActivity activity, String newOwnerUid, String newOwnerPublicKey, X3SupportDecryptPayload ninjaPayload) {
		this.activity = activity;
		this.newOwnerUid = newOwnerUid;
		this.newOwnerPublicKey = newOwnerPublicKey;
		this.ninjaPayload = ninjaPayload;
	}

	@Override
	public void onFailed(int error, String reason) {
		Log.e(LandingPageActivity.LOG_TAG, "isX3SecretTuple: decryptX3EncryptedKey: decryptEncryptedKeyHexString onFailed: error = " + error + ", reason = " + reason);
		this.activity.messageHandler.sendEmptyMessage(LandingPageActivity.MSG_SIGN_FAIL);
	}

	@Override
	public void onText(String rawKey) {
		AppLogger.logDebugIfEnabled(LandingPageActivity.LOG_TAG, "isX3SecretTuple: decryptX3EncryptedKey: rawKey received");
		// Passing this into the encrypt callback carries the owner data and payload into the
		// second step.
		FileCryptoManager.getInstance().encryptX3Key(rawKey, this.newOwnerUid, this.newOwnerPublicKey, new X3KeyEncryptCallback(this));
	}
}
