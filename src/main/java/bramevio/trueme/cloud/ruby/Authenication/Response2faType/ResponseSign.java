/*
 * Models the acknowledgement for a sign request, mirroring ResponseDecrypt without a decrypt
 * result: a type, message and timestamp plus optional card and account signatures, card public
 * key, error and payload strings. Optional strings are kept null when empty and only serialized
 * when non-empty, so parsing and serializing agree on which keys appear. The string form is
 * derived from the JSON object form.
 */
package bramevio.trueme.cloud.ruby.Authenication.Response2faType;

import android.text.TextUtils;

import com.ix.r2.ruby.keyclient.util.LogUtils;

import org.json.JSONObject;

public class ResponseSign {
    public static final String TAG = "ResponseSign";

    public static final String TYPE_RESPONSE_SIGN = "requestSignAck";

    private static final String FIELD_DATA_MESSAGE = "message";
    private static final String FIELD_DATA_TYPE = "type";
    private static final String FIELD_DATA_TIMESTAMP = "timestamp";
    private static final String FIELD_DATA_CARD_SIGNATURE = "cardSignature";
    private static final String FIELD_DATA_ACCOUNT_SIGNATURE = "accountSignature";
    private static final String FIELD_DATA_CARD_PUBLIC_KEY = "cardPublicKey";
    private static final String FIELD_DATA_ERROR = "error";
    private static final String FIELD_DATA_NINJA_PAYLOAD_ENCRYPTED = "ninjaPayload";

    public String type;
    public String message;
    public long timestamp;

    public String cardPublicKey;
    public String cardSignature;
    public String accountSignature;
    public String ninjaPayload;
    public String error;

    /**
     * Defaults type to TYPE_RESPONSE_SIGN and message to "", so a new instance serializes with
     * type, message and a zero timestamp.
     */
    public ResponseSign() {
        type = TYPE_RESPONSE_SIGN;
        timestamp = 0;
        message = "";
    }

    /**
     * Unlike ResponseDecrypt there is no null-or-empty guard; an empty or malformed string fails
     * in the JSONObject constructor and the catch returns null.
     */
    public static ResponseSign getResponseSignFromJsonString(String jsonString) {
        LogUtils.d(TAG, "getResponseSignFromJsonString()");

        ResponseSign responseSign = new ResponseSign();
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            // A missing "type" key overwrites the constructor default with "", because optString
            // falls back to an empty string.
            responseSign.type = jsonObject.optString(FIELD_DATA_TYPE);
            responseSign.message = jsonObject.optString(FIELD_DATA_MESSAGE);
            responseSign.timestamp = jsonObject.optLong(FIELD_DATA_TIMESTAMP);

            // Empty values are skipped so these fields stay null; {"accountSignature":""} parses
            // to a null accountSignature, and the serializer then leaves that key out.
            String accountSignature = jsonObject.optString(FIELD_DATA_ACCOUNT_SIGNATURE);
            if (!TextUtils.isEmpty(accountSignature)) responseSign.accountSignature = accountSignature;

            String cardSignature = jsonObject.optString(FIELD_DATA_CARD_SIGNATURE);
            if (!TextUtils.isEmpty(cardSignature)) responseSign.cardSignature = cardSignature;

            String cardPublicKey = jsonObject.optString(FIELD_DATA_CARD_PUBLIC_KEY);
            if (!TextUtils.isEmpty(cardPublicKey)) responseSign.cardPublicKey = cardPublicKey;

            String error = jsonObject.optString(FIELD_DATA_ERROR);
            if (!TextUtils.isEmpty(error)) responseSign.error = error;

            String ninjaPayload = jsonObject.optString(FIELD_DATA_NINJA_PAYLOAD_ENCRYPTED);
            if (!TextUtils.isEmpty(ninjaPayload)) responseSign.ninjaPayload = ninjaPayload;

        } catch (Exception e) {
            LogUtils.e(TAG, "getResponseSignFromJsonString fail : " + e.toString());
            return null;
        }
        return responseSign;
    }

    /**
     * Returns null if a put throws; the base keys are written first and each optional key only
     * when non-empty.
     */
    public JSONObject responseSignToJsonObject(){
        JSONObject jsonObject = new JSONObject();
        try{
            jsonObject.put(FIELD_DATA_TYPE,type);
            jsonObject.put(FIELD_DATA_MESSAGE,message);
            jsonObject.put(FIELD_DATA_TIMESTAMP,timestamp);
            if (!TextUtils.isEmpty(accountSignature)) jsonObject.put(FIELD_DATA_ACCOUNT_SIGNATURE,accountSignature);
            if (!TextUtils.isEmpty(cardSignature)) jsonObject.put(FIELD_DATA_CARD_SIGNATURE,cardSignature);
            if (!TextUtils.isEmpty(cardPublicKey)) jsonObject.put(FIELD_DATA_CARD_PUBLIC_KEY,cardPublicKey);
            if (!TextUtils.isEmpty(error)) jsonObject.put(FIELD_DATA_ERROR,error);
            if (!TextUtils.isEmpty(ninjaPayload)) jsonObject.put(FIELD_DATA_NINJA_PAYLOAD_ENCRYPTED,ninjaPayload);
        }catch (Exception e){
            LogUtils.e(TAG, "responseSignToJsonObject err: " + e.toString());
            return null;
        }
        return jsonObject;
    }

    /**
     * Logs and returns null when the object form failed, otherwise the compact JSON text.
     */
    public String responseSignToJsonString(){
        JSONObject jsonObject = responseSignToJsonObject();
        if (jsonObject == null) {
            LogUtils.e(TAG, "responseSignToJsonString err: jsonObject is null");
            return null;
        }
        return jsonObject.toString();

    }

    /**
     * Copies each field by reference; Strings are immutable and timestamp is a primitive, so the
     * copy can be changed without affecting the source.
     */
    public ResponseSign(ResponseSign responseSign){
        type = responseSign.type;
        message = responseSign.message;
        cardPublicKey = responseSign.cardPublicKey ;
        cardSignature = responseSign.cardSignature ;
        accountSignature = responseSign.accountSignature ;
        timestamp = responseSign.timestamp ;
        error = responseSign.error;
        ninjaPayload = responseSign.ninjaPayload;
    }
}
