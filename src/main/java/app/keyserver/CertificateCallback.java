/*
 * Handles the reply to the key server certificate request that SignatureCallback makes. A non-null
 * certificate with a non-empty email and signature moves the backup on to processBackupKey, using
 * the helper, URL and outer callback carried by the SignatureCallback. Any other reply, and any
 * request failure, ends the backup with KEY_SERVER_GET_KEYSERVER_CERTIFICATE_FAIL.
 */
package app.keyserver;

import android.text.TextUtils;

import bramevio.trueme.cloud.ruby.Callback;
import bramevio.trueme.cloud.ruby.model.RestfulError;
import bramevio.trueme.model.ConstantsFailReason;
import bramevio.trueme.model.models.KeyServerCertificate;

import app.util.DebugLog;

class CertificateCallback implements Callback.DefaultCallback {

    final SignatureCallback signatureCallback;

    CertificateCallback(SignatureCallback signatureCallback) {
        this.signatureCallback = signatureCallback;
    }

    @Override
    public void onSucceeded(Object result) {
        // The cast expects the request to deliver a KeyServerCertificate; a null result passes the
        // cast and is rejected in onCertificateReceived.
        onCertificateReceived((KeyServerCertificate) result);
    }

    public void onCertificateReceived(KeyServerCertificate certificate) {
        DebugLog.logDebug(KeyServerUpdateKeyHelper.TAG, "startBackupKeyToKeyServer: getKeyServerCertificate.onSucceeded()");

        if(certificate == null) {
            DebugLog.logError(KeyServerUpdateKeyHelper.TAG, "startBackupKeyToKeyServer: getKeyServerCertificate.onSucceeded, res should not be null");

            signatureCallback.callback.onBackupKeyToKeyServerFail(ConstantsFailReason.KEY_SERVER_GET_KEYSERVER_CERTIFICATE_FAIL);
            return;
        }
        String email = certificate.getEmail();
        long timestamp = certificate.getTimestamp();
        String signature = certificate.getSignature();
        if(TextUtils.isEmpty(email) || TextUtils.isEmpty(signature)) {
            DebugLog.logError(KeyServerUpdateKeyHelper.TAG, "startBackupKeyToKeyServer: getKeyServerCertificate.onSucceeded, data invalid");

            signatureCallback.callback.onBackupKeyToKeyServerFail(ConstantsFailReason.KEY_SERVER_GET_KEYSERVER_CERTIFICATE_FAIL);
            return;
        }
        // The email, timestamp and signature passed on come from the certificate, not from the
        // values SignatureCallback signed. Only the helper, URL and callback are reused from it.
        signatureCallback.helper.processBackupKey(signatureCallback.keyServerUrl, email, timestamp, signature, signatureCallback.callback);
    }

    @Override
    public void onFailed(RestfulError error) {
        DebugLog.logError(KeyServerUpdateKeyHelper.TAG, "startBackupKeyToKeyServer: getKeyServerCertificate.onFailed()");

        signatureCallback.callback.onBackupKeyToKeyServerFail(ConstantsFailReason.KEY_SERVER_GET_KEYSERVER_CERTIFICATE_FAIL);
    }
}
