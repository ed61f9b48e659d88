/*
 * Builds the reply to a 2FA request from one of two sources and carries it as JSON. The
 * ApproveRequest constructor copies authId, otp, service and session and sets the public key. The
 * Voip2faMessage constructor keeps the message and creates a ResponseSign or a ResponseDecrypt,
 * depending on which request type the message validates as; that choice also fixes responseType.
 * The getters read from the message when there is one and otherwise fall back to the copied
 * fields. The setters pass each value on to whichever response part exists, so they change nothing
 * in those parts for an approve reply.
 */
package bramevio.trueme.cloud.ruby.Authenication;

import bramevio.trueme.cloud.ruby.Authenication.Response2faType.ResponseDecrypt;
import bramevio.trueme.cloud.ruby.Authenication.Response2faType.ResponseSign;

import com.google.gson.Gson;

import app.util.DebugLog;

/**
 * The user's answer to a 2FA request: either to an ApproveRequest (agree and the signed otp) or to
 * a Voip2faMessage (a sign or decrypt ack). It travels in intents as JSON
 * (confirmResponceToJsonString) and goes to the server through Util.buildConfirmPacket.
 */
public class ConfirmResponse {
    /**
     * Static, so Gson leaves it out of the JSON.
     */
    private static final String TAG = "ConfirmResponse";

    public String authId;
    public String otp;
    public String signedOtp;
    public String publicKey;
    public String session;
    public String service;
    public boolean agree;
    public String error;

    /** The ack type, "requestSignAck" or "requestDecryptAck"; null for an ApproveRequest. */
    public String responseType;
    public Voip2faMessage voip2faMessage;
    public ResponseSign responseSign;
    public ResponseDecrypt responseDecrypt;

    /**
     * Gson serializes private fields by default, so message still goes into the JSON even without
     * a public getter.
     */
    private String message;

    public ConfirmResponse(ApproveRequest approveRequest, String publicKey) {
        this.authId = approveRequest.authId;
        this.otp = approveRequest.otp;
        this.service = approveRequest.service;
        this.session = approveRequest.session;
        this.publicKey = publicKey;
    }

    public ConfirmResponse(Voip2faMessage voip2faMessage) {
        this.voip2faMessage = voip2faMessage;
        this.authId = voip2faMessage.getAuthId();
        if (voip2faMessage.isValidRequestSignMessage()) {
            responseSign = new ResponseSign();
            responseType = responseSign.type;
        } else if (voip2faMessage.isValidRequestDecryptMessage()) {
            responseDecrypt = new ResponseDecrypt();
            responseType = responseDecrypt.type;
        }
    }

    public String confirmResponceToJsonString() {
        // Also writes the nested voip2faMessage and whichever response part exists; Gson leaves
        // null fields out by default.
        return new Gson().toJson(this);
    }

    /**
     * Null when the text is empty or not a ConfirmResponse.
     */
    public static ConfirmResponse getConfirmResponceFromJsonString(String jsonString) {
        try {
            // Gson returns null for empty input and throws on malformed JSON or a type mismatch;
            // the catch turns any throw into null.
            return new Gson().fromJson(jsonString, ConfirmResponse.class);
        } catch (Exception e) {
            DebugLog.logError(TAG, "getConfirmResponceFromJsonString: " + e);
            return null;
        }
    }

    public boolean isResponseSignType() {
        return responseSign != null;
    }

    public boolean isResponseDECRYPTType() {
        return responseDecrypt != null;
    }

    public String getChallenge() {
        return voip2faMessage != null ? voip2faMessage.getChallenge() : otp;
    }

    public String getServiceName() {
        return voip2faMessage != null ? voip2faMessage.getServiceName() : service;
    }

    public String getServiceNameString() {
        return voip2faMessage != null ? voip2faMessage.getServiceNameString() : service;
    }

    public String getDomainName() {
        // Falls back to the empty string rather than null, unlike getIconUrl.
        return voip2faMessage != null ? voip2faMessage.getDomainName() : "";
    }

    public String getIconUrl() {
        if (voip2faMessage == null) {
            return null;
        }
        // The sign request wins; the icon of requestDecrypt is read only when requestSign is null.
        if (voip2faMessage.requestSign != null) {
            return voip2faMessage.requestSign.getIconName();
        }
        return voip2faMessage.requestDecrypt != null ? voip2faMessage.requestDecrypt.getIconName() : null;
    }

    public String getMsg() {
        return voip2faMessage != null ? voip2faMessage.getMsg() : "";
    }

    public boolean isRequireCardSignature() {
        return voip2faMessage != null && voip2faMessage.isRequireCardSignature();
    }

    /** The text that the account key signs. */
    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        // The top-level copy serves getMessage for both kinds of reply; the response parts get it
        // only when they exist.
        this.message = message;
        if (responseSign != null) {
            responseSign.message = message;
        }
        if (responseDecrypt != null) {
            responseDecrypt.message = message;
        }
    }

    public void setTimeStamp() {
        // Seconds, not milliseconds: for example, 5500 ms becomes 5 through integer division.
        long now = System.currentTimeMillis() / 1000;
        if (responseSign != null) {
            responseSign.timestamp = now;
        }
        if (responseDecrypt != null) {
            responseDecrypt.timestamp = now;
        }
    }

    public void setAccountSignature(String signature) {
        if (responseSign != null) {
            responseSign.accountSignature = signature;
        }
        if (responseDecrypt != null) {
            responseDecrypt.accountSignature = signature;
        }
    }

    public void setCardSignature(String signature) {
        if (responseSign != null) {
            responseSign.cardSignature = signature;
        }
        if (responseDecrypt != null) {
            responseDecrypt.cardSignature = signature;
        }
    }

    public void setCardPublicKey(String cardPublicKey) {
        if (responseSign != null) {
            responseSign.cardPublicKey = cardPublicKey;
        }
        if (responseDecrypt != null) {
            responseDecrypt.cardPublicKey = cardPublicKey;
        }
    }

    public void setDecryptResult(String decryptResult) {
        // Only the decrypt part has a result field, so on a sign reply this call does nothing.
        if (responseDecrypt != null) {
            responseDecrypt.decryptResult = decryptResult;
        }
    }

    public void setError(String error) {
        // The top-level error is always set, so an approve reply, which has no response parts,
        // still carries it.
        this.error = error;
        if (responseSign != null) {
            responseSign.error = error;
        }
        if (responseDecrypt != null) {
            responseDecrypt.error = error;
        }
    }
}
