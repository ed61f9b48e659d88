package bramevio.trueme.cloud.ruby.Authenication;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

import app.util.DebugLog;

/**
 * Packets of the 2FA exchange: the approve request pushed by the server and the confirm reply sent
 * back with RubyCloudApi.secondAuthResponse.
 */
public class Util {
    private static final String TAG = "Authenication.Util";

    /**
     * Reads an approve request; null when the text is not a JSON object.
     */
    public static ApproveRequest parseApprovePacket(String packet) {
        try {
            JSONObject json = new JSONObject(packet);
            ApproveRequest request = new ApproveRequest();
            request.authId = json.optString("authId", null);
            request.otp = json.optString("otp", null);
            request.service = json.optString("service", null);
            request.domain = json.optString("domain", null);
            request.iconUrl = json.optString("iconUrl", null);
            request.ikey = json.optString("ikey", null);
            request.session = json.optString("session", null);
            return request;
        } catch (JSONException | NullPointerException e) {
            DebugLog.logError(TAG, "parseApprovePacket: " + e);
            return null;
        }
    }

    /**
     * The reply to a request: the sign or decrypt ack of a 2FA message, else the answer to an
     * approve request (agree, signed otp, public key and session).
     */
    public static String buildConfirmPacket(ConfirmResponse response) {
        if (response.responseSign != null) {
            return response.responseSign.responseSignToJsonString();
        }
        if (response.responseDecrypt != null) {
            return response.responseDecrypt.responseDecryptToJsonString();
        }
        try {
            JSONObject json = new JSONObject();
            json.put("authId", response.authId);
            json.put("agree", response.agree);
            json.put("signedOtp", response.signedOtp);
            json.put("publicKey", response.publicKey);
            json.put("session", response.session);
            json.put("error", response.error);
            return json.toString();
        } catch (JSONException e) {
            DebugLog.logError(TAG, "buildConfirmPacket: " + e);
            return null;
        }
    }

    /** A new auto-approve session id. */
    public static String acquireId() {
        return UUID.randomUUID().toString();
    }
}
