package bramevio.trueme.ui.main;

import android.util.Log;

import util.AppLogger;

import bramevio.trueme.cloud.ruby.model.d2.s3p2p.X3SupportDecryptPayload;

import com.google.gson.Gson;

import callback.EncryptCallback3;

/**
 * Second stage of the chain. It receives the key re-encrypted for the new owner, builds the
 * outgoing payload and completes the 2FA response.
 */
class X3KeyEncryptCallback implements EncryptCallback3 {
	final X3KeyDecryptCallback decryptCallback;

	X3KeyEncryptCallback(X3KeyDecryptCallback decryptCallback) {
		this.decryptCallback = decryptCallback;
	}

	@Override
	public void onFailed(int error, String reason) {
		Log.e(LandingPageActivity.LOG_TAG, "isX3SecretTuple: decryptX3EncryptedKey: encryptText onFailed: error = " + error + ", reason = " + reason);
		// Reports the same message code as a decrypt failure, and no response is sent.
		this.decryptCallback.activity.messageHandler.sendEmptyMessage(LandingPageActivity.MSG_SIGN_FAIL);
	}

	@Override
	public void onTextEncrypted(String cryptoText, String ephemeralPublicKey, String aesContentIV, String encryptedKey) {
		// The tuple names the new owner's public key and uid. The ephemeral key, IV and encrypted
		// key come from this encryption result.
		X3SupportDecryptPayload.SecretTuple secretTuple = new X3SupportDecryptPayload.SecretTuple();
		secretTuple.selfPublicKey = this.decryptCallback.newOwnerPublicKey;
		secretTuple.uid = this.decryptCallback.newOwnerUid;
		secretTuple.ephemeralPublicKey = ephemeralPublicKey;
		secretTuple.aesContentIV = aesContentIV;
		secretTuple.encryptedKey = encryptedKey;
		AppLogger.logDebugIfEnabled(LandingPageActivity.LOG_TAG, "isX3SecretTuple: decryptX3EncryptedKey: cryptoText = " + cryptoText);
		AppLogger.logDebugIfEnabled(LandingPageActivity.LOG_TAG, "isX3SecretTuple: decryptX3EncryptedKey: new_owner_public_key = " + this.decryptCallback.newOwnerPublicKey);
		AppLogger.logDebugIfEnabled(LandingPageActivity.LOG_TAG, "isX3SecretTuple: decryptX3EncryptedKey: new_owner_uid = " + this.decryptCallback.newOwnerUid);
		AppLogger.logDebugIfEnabled(LandingPageActivity.LOG_TAG, "isX3SecretTuple: decryptX3EncryptedKey: ephemeralPublicKey = " + ephemeralPublicKey);
		AppLogger.logDebugIfEnabled(LandingPageActivity.LOG_TAG, "isX3SecretTuple: decryptX3EncryptedKey: aESContentIV = " + aesContentIV);
		AppLogger.logDebugIfEnabled(LandingPageActivity.LOG_TAG, "isX3SecretTuple: decryptX3EncryptedKey: encryptedKey = " + encryptedKey);
		// File name, SHA-1 and group id are copied unchanged from the incoming payload; only the
		// secret tuple is new.
		X3SupportDecryptPayload ninjaPayload = new X3SupportDecryptPayload();
		ninjaPayload.fileName = this.decryptCallback.ninjaPayload.fileName;
		ninjaPayload.fileSha1 = this.decryptCallback.ninjaPayload.fileSha1;
		ninjaPayload.groupId = this.decryptCallback.ninjaPayload.groupId;
		ninjaPayload.secretTuple = secretTuple;
		// The JSON payload is stored on the confirm response first. Saving, sending and
		// disconnecting then follow in that order.
		this.decryptCallback.activity.confirmResponse.responseSign.ninjaPayload = new Gson().toJson(ninjaPayload);
		this.decryptCallback.activity.saveR2Drop2FAPayload2();
		this.decryptCallback.activity.sendTwoFaResponse();
		this.decryptCallback.activity.disconnectAndFinish();
	}
}
