package bramevio.trueme.ui.main;

import android.util.Log;

import util.AppLogger;

import bramevio.trueme.cloud.ruby.model.d2.s3p2p.X3SupportDecryptPayload;

import crypto.FileCryptoManager;

import callback.DecryptCallback2;

/**
 * First stage of the chain. It decrypts the existing key, then re-encrypts the raw key for the new
 * owner uid and public key captured at construction.
 */
class LandingPageActivity$X3KeyDecryptCallback implements DecryptCallback2 {
	final LandingPageActivity this$0;
	final String val$new_owner_uid;
	final String val$new_owner_public_key;
	final X3SupportDecryptPayload val$ninjaPayload;

	LandingPageActivity$X3KeyDecryptCallback(LandingPageActivity activity, String newOwnerUid, String newOwnerPublicKey, X3SupportDecryptPayload ninjaPayload) {
		this.this$0 = activity;
		this.val$new_owner_uid = newOwnerUid;
		this.val$new_owner_public_key = newOwnerPublicKey;
		this.val$ninjaPayload = ninjaPayload;
	}

	@Override
	public void onFailed(int error, String reason) {
		Log.e(LandingPageActivity.LOG_TAG, "isX3SecretTuple: decryptX3EncryptedKey: decryptEncryptedKeyHexString onFailed: error = " + error + ", reason = " + reason);
		// On failure the chain stops here, and the encryption stage never starts.
		this.this$0.messageHandler.sendEmptyMessage(1005);
	}

	@Override
	public void onText(String rawKey) {
		AppLogger.logDebugIfEnabled(LandingPageActivity.LOG_TAG, "isX3SecretTuple: decryptX3EncryptedKey: rawKey received");
		// The raw key is passed straight on and is not kept in this object.
		FileCryptoManager.getInstance().encryptX3Key(rawKey, this.val$new_owner_uid, this.val$new_owner_public_key, new LandingPageActivity$X3KeyDecryptCallback$X3KeyEncryptCallback(this));
	}
}
