/*
 * Models the acknowledgement for a decrypt request: a type, a result string, a message, a
 * timestamp and optional signature, public-key, error and payload strings. Parsing and
 * serialization treat the optional strings alike, so an empty value is not stored and not written,
 * keeping absent and empty equivalent. The JSON object form is built first and the string form
 * derives from it; a copy constructor duplicates an existing response.
 */
package bramevio.trueme.cloud.ruby.Authenication.Response2faType;

import android.text.TextUtils;

import com.ix.r2.ruby.keyclient.util.LogUtils;

import org.json.JSONObject;

public class ResponseDecrypt {
    public static final String TAG = "RequestDecrypt";

    /**
     * The constructor defaults type to TYPE_RESPONSE_DECRYPT; TYPE_X3_RESPONSE_DECRYPT is an
     * alternative value a caller can assign before serializing.
     */
    public static final String TYPE_RESPONSE_DECRYPT = "requestDecryptAck";
    public static final String TYPE_X3_RESPONSE_DECRYPT = "requestX3SupportAck";

    private static final String FIELD_DATA_MESSAGE = "message";
    private static final String FIELD_DATA_TYPE = "type";
    private static final String FIELD_DATA_TIMESTAMP = "timestamp";
    private static final String FIELD_DATA_CARD_SIGNATURE = "cardSignature";
    private static final String FIELD_DATA_ACCOUNT_SIGNATURE = "accountSignature";
    private static final String FIELD_DATA_CARD_PUBLIC_KEY = "cardPublicKey";
    private static final String FIELD_DATA_ERROR = "error";
    private static final String FIELD_DATA_DECRYPT_RESULT = "decryptResult";
    private static final String FIELD_DATA_NINJA_PAYLOAD_ENCRYPTED = "ninjaPayload";

    public String type;
    public String decryptResult;
    public String message;
    public long timestamp;

    public String cardSignature;
    public String accountSignature;
    public String cardPublicKey;
    public String ninjaPayload;
    public String error;

    /**
     * The base fields start non-null ("" and 0) so a fresh response serializes with all four base
     * keys present; optional fields start null and are left out.
     */
    public ResponseDecrypt() {
        type = TYPE_RESPONSE_DECRYPT;
        timestamp = 0;
        decryptResult = "";
        message = "";
    }

    public static ResponseDecrypt getResponseDecryptFromJsonString(String jsonString) {
        LogUtils.d(TAG, "getResponseDecryptFromJsonString()");

        if (jsonString == null || jsonString.isEmpty()) {
            return null;
        }

        ResponseDecrypt responseDecrypt = new ResponseDecrypt();
        try {
            JSONObject jsonObject = new JSONObject(jsonString);

            // These four are read unconditionally, so a missing "type" key replaces the
            // constructor default with "", and a missing timestamp gives 0.
            responseDecrypt.type = jsonObject.optString(FIELD_DATA_TYPE);
            responseDecrypt.message = jsonObject.optString(FIELD_DATA_MESSAGE);
            responseDecrypt.decryptResult = jsonObject.optString(FIELD_DATA_DECRYPT_RESULT);
            responseDecrypt.timestamp = jsonObject.optLong(FIELD_DATA_TIMESTAMP);

            // Empty strings are filtered out so the optional fields stay null; for example
            // {"type":"requestDecryptAck","error":""} parses with error null, and serializing it
            // emits no "error" key.
            String accountSignature = jsonObject.optString(FIELD_DATA_ACCOUNT_SIGNATURE);
            if (!TextUtils.isEmpty(accountSignature)) responseDecrypt.accountSignature = accountSignature;

            String cardSignature = jsonObject.optString(FIELD_DATA_CARD_SIGNATURE);
            if (!TextUtils.isEmpty(cardSignature)) responseDecrypt.cardSignature = cardSignature;

            String cardPublicKey = jsonObject.optString(FIELD_DATA_CARD_PUBLIC_KEY);
            if (!TextUtils.isEmpty(cardPublicKey)) responseDecrypt.cardPublicKey = cardPublicKey;

            String error = jsonObject.optString(FIELD_DATA_ERROR);
            if (!TextUtils.isEmpty(error)) responseDecrypt.error = error;

            String ninjaPayload = jsonObject.optString(FIELD_DATA_NINJA_PAYLOAD_ENCRYPTED);
            if (!TextUtils.isEmpty(ninjaPayload)) responseDecrypt.ninjaPayload = ninjaPayload;

        } catch (Exception e) {
            LogUtils.e(TAG, "getResponseDecryptFromJsonString fail : " + e.toString());
            return null;
        }
        return responseDecrypt;
    }

    /**
     * Returns null if any put throws; the four base keys are written first (a null type or message
     * would drop its key, since put with null removes the mapping), while each optional key
     * appears only when non-empty.
     */
    public JSONObject responseDecryptToJsonObject(){
        JSONObject jsonObject = new JSONObject();
        try{
            jsonObject.put(FIELD_DATA_TYPE,type);
            jsonObject.put(FIELD_DATA_DECRYPT_RESULT,decryptResult);
            jsonObject.put(FIELD_DATA_MESSAGE,message);
            jsonObject.put(FIELD_DATA_TIMESTAMP,timestamp);
            if (!TextUtils.isEmpty(accountSignature))jsonObject.put(FIELD_DATA_ACCOUNT_SIGNATURE,accountSignature);
            if (!TextUtils.isEmpty(cardSignature)) jsonObject.put(FIELD_DATA_CARD_SIGNATURE,cardSignature);
            if (!TextUtils.isEmpty(cardPublicKey)) jsonObject.put(FIELD_DATA_CARD_PUBLIC_KEY,cardPublicKey);
            if (!TextUtils.isEmpty(error)) jsonObject.put(FIELD_DATA_ERROR,error);
            if (!TextUtils.isEmpty(ninjaPayload)) jsonObject.put(FIELD_DATA_NINJA_PAYLOAD_ENCRYPTED,ninjaPayload);
        }catch (Exception e){
            LogUtils.e(TAG, "responseDecryptToJsonObject err: " + e.toString());
            return null;
        }
        return jsonObject;
    }

    /**
     * Wraps responseDecryptToJsonObject and passes its null through after logging, so callers get
     * either the full JSON text or null.
     */
    public String responseDecryptToJsonString(){
        JSONObject jsonObject = responseDecryptToJsonObject();
        if (jsonObject == null) {
            LogUtils.e(TAG, "responseDecryptToJsonString err: jsonObject is null");
            return null;
        }
        return jsonObject.toString();

    }

    /**
     * All copied fields are Strings or a long, so the copy shares no mutable state with the
     * source; a null argument throws NullPointerException on the first field access.
     */
    public ResponseDecrypt(ResponseDecrypt responseDecrypt){
        type = responseDecrypt.type;
        message = responseDecrypt.message;
        decryptResult = responseDecrypt.decryptResult ;
        cardPublicKey = responseDecrypt.cardPublicKey ;
        cardSignature = responseDecrypt.cardSignature ;
        accountSignature = responseDecrypt.accountSignature ;
        timestamp = responseDecrypt.timestamp ;
        error = responseDecrypt.error;
        ninjaPayload = responseDecrypt.ninjaPayload;
    }
}
