/*
 * Receives the card's ECDSA signature over the SHA-256 digest of uid+timestamp and turns it into
 * the key server certificate request. The signature is converted to DER and hex-encoded, then sent
 * together with the device's userKey, the timestamp and the uid. CertificateCallback handles the
 * reply and reads the helper, URL and outer callback back from this object.
 */
package app.keyserver;

import bramevio.trueme.cloud.ruby.Authenication.Signature;
import bramevio.trueme.cloud.ruby.RubyCloudApi;
import bramevio.trueme.model.ConstantsFailReason;
import bramevio.trueme.model.listeners.OnBackupKeyToKeyServerCallback;
import bramevio.trueme.model.models.KeyDeviceItem;

import com.ix.r2.ruby.keyclient.security.impl.SimpleECCryptoCallback;

import app.util.DebugLog;
import sdkutil.HexUtil;

class SignatureCallback extends SimpleECCryptoCallback {

    /**
     * These fields are kept so that CertificateCallback can reach the helper, URL and outer
     * callback without keeping its own copies.
     */
    final KeyServerUpdateKeyHelper helper;
    final OnBackupKeyToKeyServerCallback callback;
    final KeyDeviceItem keyDeviceItem;
    final long timestamp;
    final String uid;
    final String keyServerUrl;

    SignatureCallback(KeyServerUpdateKeyHelper helper, OnBackupKeyToKeyServerCallback callback, KeyDeviceItem keyDeviceItem, long timestamp, String uid, String keyServerUrl) {
        this.helper = helper;
        this.callback = callback;
        this.keyDeviceItem = keyDeviceItem;
        this.timestamp = timestamp;
        this.uid = uid;
        this.keyServerUrl = keyServerUrl;
    }

    @Override
    public void onECDSASignatureReady(int status, byte[] signature) {
        // Status 0 is the only success. Any other status, or a signature that cannot be converted
        // to DER, fails as a sign failure.
        if (status != 0) {
            DebugLog.logErrorFormat(KeyServerUpdateKeyHelper.TAG, "startBackupKeyToKeyServer: signature sign fail, status is not OK, status = %d", status);

            callback.onBackupKeyToKeyServerFail(ConstantsFailReason.KEY_SERVER_SIGN_FAIL_BEFORE_GET_KEYSERVER_CERTIFICATE);
            return;
        }


        final byte[] derSignature = Signature.convertToDER(signature);
        if (derSignature == null) {
            DebugLog.logError(KeyServerUpdateKeyHelper.TAG, "startBackupKeyToKeyServer: convertToDER failed");

            callback.onBackupKeyToKeyServerFail(ConstantsFailReason.KEY_SERVER_SIGN_FAIL_BEFORE_GET_KEYSERVER_CERTIFICATE);
            return;
        }
        final String signatureInHexString = HexUtil.toHexString(derSignature);

        // userKey is the value startBackupKeyToKeyServer required to be non-empty. The timestamp
        // and uid are the same ones that formed the signed plaintext.
        RubyCloudApi.getInstance().getKeyServerCertificate(keyDeviceItem.userKey, timestamp, uid, signatureInHexString, new CertificateCallback(this));
    }
}
