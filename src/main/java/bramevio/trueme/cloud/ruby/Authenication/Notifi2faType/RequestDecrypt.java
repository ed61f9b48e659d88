/*
 * Maps a request message, a flat JSON object of strings plus a timestamp and a card-signature
 * flag, onto public fields and serializes it back under the same keys. The payload text can be
 * parsed a second time, on demand, into a Payload52 holding a file and a requester. Most fields
 * are read with the org.json opt getters, so missing keys become empty strings, zero or false
 * rather than errors.
 */
package bramevio.trueme.cloud.ruby.Authenication.Notifi2faType;

import com.ix.r2.ruby.keyclient.util.LogUtils;

import app.util.JsonHelper;

import org.json.JSONObject;

public class RequestDecrypt {
    public static final String TAG = "RequestDecrypt";

    private static final String FIELD_TYPE_CHALLENGE = "challenge";
    private static final String FIELD_TYPE_OPTIONS = "options";
    private static final String FIELD_TYPE_TIMESTAMP = "timestamp";
    private static final String FIELD_TYPE_MSG = "msg";
    private static final String FIELD_TYPE_PAYLOAD = "payload";
    private static final String FIELD_TYPE_SERVICE = "service";
    private static final String FIELD_TYPE_DOMAIN = "domain";
    private static final String FIELD_TYPE_ICON = "icon";
    private static final String FIELD_TYPE_AUTH_ID = "authId";
    private static final String FIELD_TYPE_REQUIRE_CARD_SIGNATURE = "requireCardSignature";
    private static final String FIELD_TYPE_SERVICE_TYPE = "service_type";

    public String challenge;
    public String options;
    public long timestamp;
    public String msg;
    public String payloadString;
    public Payload52 payload52;
    public String service;
    public String domain;
    public String icon;
    public String authId;
    public boolean requireCardSignature;
    public String service_type;

    /**
     * Inner, non-static class: outside this file an instance needs an enclosing RequestDecrypt, as
     * in requestDecrypt.new Payload52(); get52Payload fills one from the payload text.
     */
    public class Payload52 {
        public String file;
        public String requester;
    }

    public static RequestDecrypt getRequestDecryptFromJsonString(String jsonString) {

        // Null or empty input returns null before parsing, so the JSON constructor is never handed
        // an empty string here.
        if (jsonString == null || jsonString.isEmpty()) {
            return null;
        }

        RequestDecrypt requestDecrypt = new RequestDecrypt();
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            // The org.json opt getters do not throw for a missing key: strings default to "",
            // timestamp to 0 and requireCardSignature to false, so a bare {} parses into a
            // non-null object.
            requestDecrypt.challenge = jsonObject.optString(FIELD_TYPE_CHALLENGE);
            requestDecrypt.options = jsonObject.optString(FIELD_TYPE_OPTIONS);
            requestDecrypt.timestamp = jsonObject.optLong(FIELD_TYPE_TIMESTAMP);
            requestDecrypt.msg = jsonObject.optString(FIELD_TYPE_MSG);
            requestDecrypt.payloadString = jsonObject.optString(FIELD_TYPE_PAYLOAD);
            requestDecrypt.service = jsonObject.optString(FIELD_TYPE_SERVICE);
            requestDecrypt.domain = jsonObject.optString(FIELD_TYPE_DOMAIN);
            requestDecrypt.icon = jsonObject.optString(FIELD_TYPE_ICON);
            requestDecrypt.authId = jsonObject.optString(FIELD_TYPE_AUTH_ID);
            requestDecrypt.requireCardSignature = jsonObject.optBoolean(FIELD_TYPE_REQUIRE_CARD_SIGNATURE);
            // Only service_type goes through JsonHelper, so its value for a missing key depends on
            // that helper rather than on optString.
            requestDecrypt.service_type = JsonHelper.optString(jsonObject, FIELD_TYPE_SERVICE_TYPE);
        } catch (Exception e) {
            LogUtils.e(TAG, "getRequestDecryptFromJsonString fail : " + e.toString());
            return null;
        }
        return requestDecrypt;
    }

    public String requestDecryptToJsonString(){
        JSONObject jsonObject = new JSONObject();
        try{
            // org.json's put drops a key whose value is null, but parsed fields hold "" instead of
            // null, so parsing {"challenge":"c"} and serializing again emits every key, with
            // "options":"", "timestamp":0 and "requireCardSignature":false.
            jsonObject.put(FIELD_TYPE_CHALLENGE,challenge);
            jsonObject.put(FIELD_TYPE_OPTIONS,options);
            jsonObject.put(FIELD_TYPE_TIMESTAMP,timestamp);
            jsonObject.put(FIELD_TYPE_MSG,msg);
            jsonObject.put(FIELD_TYPE_PAYLOAD,payloadString);
            jsonObject.put(FIELD_TYPE_SERVICE,service);
            jsonObject.put(FIELD_TYPE_DOMAIN,domain);
            jsonObject.put(FIELD_TYPE_ICON,icon);
            jsonObject.put(FIELD_TYPE_AUTH_ID,authId);
            jsonObject.put(FIELD_TYPE_REQUIRE_CARD_SIGNATURE,requireCardSignature);
            jsonObject.put(FIELD_TYPE_SERVICE_TYPE,service_type);
        }catch (Exception e){
            LogUtils.e(TAG, "requestDecryptToJsonString err: " + e.toString());
            return null;
        }
        return jsonObject.toString();
    }

    /**
     * Parses payloadString afresh on every call and does not store the result in the payload52
     * field; a payload that is empty or not a JSON object, such as the "" left by a missing
     * "payload" key, logs and returns null.
     */
    public Payload52 get52Payload() {
        Payload52 payload52 = new Payload52();
        try {
            JSONObject jsonObject = new JSONObject(payloadString);
            payload52.file = jsonObject.optString("file");
            payload52.requester = jsonObject.optString("requester");
        } catch (Exception e) {
            LogUtils.e(TAG, "getPayload fail : " + e.toString());
            return null;
        }

        return payload52;
    }

    public String getAuthId() {
        return authId;
    }

    public String getChallenge() {
        return challenge;
    }

    public String getIconName() {
        return icon;
    }

    public String getServiceName() {
        return service;
    }

    public String getMsg() {
        return msg;
    }

    public String getDomainName() {
        return domain;
    }

    public String getPayload() {
        return payloadString;
    }

    public String getServiceType() {
        return service_type;
    }

    public boolean isRequireCardSignature() { return requireCardSignature;}

}
