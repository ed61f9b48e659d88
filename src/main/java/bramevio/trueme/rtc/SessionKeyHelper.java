/*
 * Static helpers for a session-key exchange carried inside SDP text. Two helpers append custom
 * a=ix_ attribute lines built from an RTCPeerConnectionClient's values. parseEphemeralPublicKey
 * reads back the a=ix_ephemeral_pub_key line that one of those helpers writes. The phase methods
 * run ECIES encryption and decryption through the active key proxy's EC crypto provider. They
 * return immediately and deliver results through their own callback interfaces, with nulls on
 * failure.
 */
package bramevio.trueme.rtc;

import android.os.Bundle;
import android.util.Log;

import com.ix.r2.ruby.keyclient.interfaces.ECCryptoCallback;
import com.ix.r2.ruby.keyclient.interfaces.ECCryptoProvider;
import com.ix.r2.ruby.keyclient.util.DataUtil;
import com.ix.sdk.key.KeyProxyManager;

import java.security.SecureRandom;

public class SessionKeyHelper {

    private static final String TAG = "SessionKeyHelper";

    /**
     * Splits on CRLF, takes the first line starting with the attribute name, and returns the text
     * between the first and second colon. For example, 'a=ix_ephemeral_pub_key:04ab' yields
     * '04ab'. Returns null when no such line exists. A matching line with no colon throws
     * ArrayIndexOutOfBoundsException.
     */
    public static String parseEphemeralPublicKey(String sdp) {
        String rtpmapLine = null;
        String[] lines = sdp.split("\r\n");
        for (int i = 0; i < lines.length; i++) {
            if (lines[i].startsWith("a=ix_ephemeral_pub_key" )) {
                rtpmapLine = lines[i];
                break;
            }
        }

        if (rtpmapLine == null) {
            return null;
        }

        String[] keyLine = rtpmapLine.split(":");
        return keyLine[1];
    }


    /**
     * No-op adapter, so each phase overrides only onECDHSharedSecretReady.
     */
    static class SimpleECCryptoCallback implements ECCryptoCallback {

        @Override
        public void onPublicKeyReady(int status, byte[] data) {
            // do nothing
        }

        @Override
        public void onECDHSharedSecretReady(int status, byte[] sharedSecret, byte[] encryptedData) {
            // do nothing
        }

        @Override
        public void onECDSASignatureReady(int status, byte[] data) {
            // do nothing
        }

        @Override
        public void onECDSAVerify(int status, boolean isValid) {
            // do nothing
        }

    }

    /**
     *
     * realize callback to finish phase1.
     */
    public interface Phase1DoneCallback {
        /**
         * parameter is null if phase1 failed.
         */
        void done(byte[] encryptedToken, byte[] localEphemeralPublicKey, byte[] iv);
    }

    public static void prepareSessionAESKeyPhase1(String remoteStaticPublicKey, final Phase1DoneCallback callback) {
        ECCryptoProvider ecCryptoProvider = KeyProxyManager.getInstance().getActiveKeyProxy().getECCryptoProvider();

        /*
         * generate token, 16 bytes
         */
        SecureRandom sr = new SecureRandom();
        // The IV is never put into the request bundle. It is only handed back to the callback on
        // success.
        final byte[] iv = new byte[16];
        sr.nextBytes(iv);

        /*
         * encrypt token, and generate ephemeral public key.
         */

        Bundle bundle = new Bundle();
        // The remote key arrives as a hex string and is converted to bytes for the provider.
        bundle.putByteArray("DATA_PUBLIC_KEY", DataUtil.hexStringToBytes(remoteStaticPublicKey));

        ecCryptoProvider.processCryptoData("TAG_ECIES_ENCRYPT", bundle, new SimpleECCryptoCallback() {

            @Override
            public void onECDHSharedSecretReady(int status, byte[] sharedSecret, byte[] encryptedData) {
                if (status == 0) {
                    if (callback != null) {
                        // Arguments are positional: sharedSecret fills encryptedToken and
                        // encryptedData fills localEphemeralPublicKey. With a null callback the
                        // result is dropped.
                        callback.done(sharedSecret, encryptedData, iv);
                    }

                } else {
                    Log.e(TAG, "prepareSessionAESKeyPhase1 status error:" + status);
                    if (callback != null) {
                        callback.done(null, null, null);
                    }
                }
            }

        });
    }

    /**
     *
     * realize callback to finish phase2.
     */
    public interface Phase2DoneCallback {
        /**
         * data is text token.
         */
        void done(byte[] data);
    }

    public static void prepareSessionAESKeyPhase2(String remoteEphemeralPublicKey,
            final Phase2DoneCallback callback) {
        ECCryptoProvider ecCryptoProvider = KeyProxyManager.getInstance().getActiveKeyProxy().getECCryptoProvider();

        /*
         * decrypt token
         */

        Bundle bundle = new Bundle();
        // The remote ephemeral key, such as one from parseEphemeralPublicKey, is converted from
        // hex.
        bundle.putByteArray("DATA_PUBLIC_KEY", DataUtil.hexStringToBytes(remoteEphemeralPublicKey));

        ecCryptoProvider.processCryptoData("TAG_ECIES_DECRYPT", bundle, new SimpleECCryptoCallback() {

            @Override
            public void onECDHSharedSecretReady(int status, byte[] sharedSecret, byte[] encryptedData) {
                if (status == 0) {
                    if (callback != null) {
                        // On status 0 the provider's output data is the result. Any other status
                        // gives null.
                        callback.done(encryptedData);
                    }
                } else {
                    Log.e(TAG, "prepareSessionAESKeyPhase2 status error:" + status);
                    if (callback != null) {
                        callback.done(null);
                    }
                }
            }
        });
    }

    public static String updateLocalSessionDescriptionWithSessionKey(RTCPeerConnectionClient client, String sdp) {

        StringBuilder builder = new StringBuilder(sdp);

        // Appends after the existing text, so sdp must already end with CRLF for this to form its
        // own line. This attribute puts a space, not a colon, before its value.
        builder.append("a=ix_session_key " + client.getAudioSessionKey() + "\r\n");

        return builder.toString();
    }

    public static String updateSessionDescriptionWithKeyExchange(RTCPeerConnectionClient client, String sdp) {

        String ephemeralPublicKey = client.getAudioSessionEphemeralKey();

        // encrypted token
        String encryptedToken = client.getAudioSessionIV();

        StringBuilder builder = new StringBuilder(sdp);

        // Uses the colon form that parseEphemeralPublicKey splits on. The ix_token line carries
        // the client's audio session IV.
        builder.append("a=ix_ephemeral_pub_key:" + ephemeralPublicKey + "\r\n");
        builder.append("a=ix_token:" + encryptedToken + "\r\n");

        return builder.toString();
    }

    private static String getEncryptedSessionToken(RTCPeerConnectionClient client) {
        return "";
    }

    public interface Phase3DoneCallback {
        void done(byte[] data);
    }

}
