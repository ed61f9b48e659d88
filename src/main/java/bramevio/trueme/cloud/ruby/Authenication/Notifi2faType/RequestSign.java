/*
 * Maps a sign request, a flat JSON object of display strings, account and withdrawal details, an
 * expiry and a card-signature flag, onto public fields and back. Parsing reads each key through
 * JsonHelper except options, then tries to read the payload text as an R2AdminPayload.
 * Serialization writes the fields back under their own keys and, when an admin payload is held,
 * adds it as nested JSON text under a separate key. Getters expose most fields, though all fields
 * stay public and writable.
 */
package bramevio.trueme.cloud.ruby.Authenication.Notifi2faType;

import android.text.TextUtils;

import com.ix.r2.ruby.keyclient.util.LogUtils;

import app.util.JsonHelper;

import org.json.JSONObject;

public class RequestSign {
    public static final String TAG = "RequestSign";

    private static final String FIELD_TYPE_CHALLENGE = "challenge";
    private static final String FIELD_TYPE_OPTIONS = "options";
    private static final String FIELD_TYPE_TIMESTAMP = "timestamp";
    private static final String FIELD_TYPE_MSG = "msg";
    private static final String FIELD_TYPE_PAYLOAD = "payload";
    private static final String FIELD_TYPE_SERVICE = "service";
    private static final String FIELD_TYPE_DOMAIN = "domain";
    private static final String FIELD_TYPE_ICON = "icon";
    private static final String FIELD_TYPE_APPROVER = "approver";
    private static final String FIELD_TYPE_SERVICE_TYPE = "service_type";
    private static final String FIELD_TYPE_CLIENT_ACCOUNT = "client_account";
    private static final String FIELD_DATA_NINJA_PAYLOAD_ENCRYPTED = "ninjaPayload";
    private static final String FIELD_TYPE_EXPIRED_AT = "expiredAt";
    private static final String FIELD_TYPE_WITHDRAW_ADDRESS = "withdraw_address";
    private static final String FIELD_TYPE_WALLET_ID = "withdraw_walletid";
    private static final String FIELD_TYPE_TARGET_ADDRESS = "target_address";
    private static final String FIELD_TYPE_COUNTS = "counts";
    private static final String FIELD_TYPE_AUTH_ID = "authId";
    private static final String FIELD_TYPE_REQUIRE_CARD_SIGNATURE = "requireCardSignature";

    /**
     * Referenced only when serializing: the admin payload is emitted under this key, while parsing
     * reads it from the "payload" key, so parsing the output rebuilds r2AdminPayload from payload
     * and ignores this key.
     */
    private static final String FIELD_TYPE_MSG_PAYLOAD = "r2AdminPayload";

    public String challenge;
    public String options;
    public long timestamp;
    public String msg;
    public String payload;
    public String service;
    public String domain;
    public String icon;
    public String approver;
    public String client_account;
    public String ninjaPayload;
    /**
     * Starts at 0 but is overwritten whenever getRequestSignFromJsonString builds the object; the
     * initializer matters only for objects built directly.
     */
    public int expiredAt = 0;
    public String withdraw_address;
    public int withdraw_walletid;
    public String target_address;
    public String counts;
    public String service_type;

    public String authId;
    public boolean requireCardSignature;

    public R2AdminPayload r2AdminPayload;

    /**
     * Any exception from parsing or reading keys is logged and turns into null; an admin payload
     * that fails to parse does not, because that call catches its own errors.
     */
    public static RequestSign getRequestSignFromJsonString(String jsonString) {
        RequestSign requestSign = new RequestSign();
        try {

            JSONObject jsonObject = new JSONObject(jsonString);
            requestSign.challenge = JsonHelper.optString(jsonObject, FIELD_TYPE_CHALLENGE);
            // options bypasses JsonHelper and passes null as the fallback, so a missing "options"
            // key leaves the field null rather than an empty string.
            requestSign.options = jsonObject.optString(FIELD_TYPE_OPTIONS, null);
            requestSign.timestamp = JsonHelper.optLong(jsonObject, FIELD_TYPE_TIMESTAMP);
            requestSign.msg = JsonHelper.optString(jsonObject, FIELD_TYPE_MSG);
            requestSign.payload = JsonHelper.optString(jsonObject, FIELD_TYPE_PAYLOAD);
            requestSign.service = JsonHelper.optString(jsonObject, FIELD_TYPE_SERVICE);
            requestSign.domain = JsonHelper.optString(jsonObject, FIELD_TYPE_DOMAIN);
            requestSign.icon = JsonHelper.optString(jsonObject, FIELD_TYPE_ICON);
            requestSign.approver = JsonHelper.optString(jsonObject, FIELD_TYPE_APPROVER);
            requestSign.service_type = JsonHelper.optString(jsonObject, FIELD_TYPE_SERVICE_TYPE);
            requestSign.client_account = JsonHelper.optString(jsonObject, FIELD_TYPE_CLIENT_ACCOUNT);
            requestSign.expiredAt = JsonHelper.optInt(jsonObject,FIELD_TYPE_EXPIRED_AT);
            requestSign.withdraw_address = JsonHelper.optString(jsonObject,FIELD_TYPE_WITHDRAW_ADDRESS);
            requestSign.withdraw_walletid = JsonHelper.optInt(jsonObject,FIELD_TYPE_WALLET_ID);
            requestSign.target_address = JsonHelper.optString(jsonObject,FIELD_TYPE_TARGET_ADDRESS);
            requestSign.counts = JsonHelper.optString(jsonObject,FIELD_TYPE_COUNTS);
            requestSign.ninjaPayload = JsonHelper.optString(jsonObject,FIELD_DATA_NINJA_PAYLOAD_ENCRYPTED);
            requestSign.authId = JsonHelper.optString(jsonObject,FIELD_TYPE_AUTH_ID);
            requestSign.requireCardSignature = JsonHelper.optBoolean(jsonObject,FIELD_TYPE_REQUIRE_CARD_SIGNATURE);

            // the payload may carry an R2AdminPayload as JSON
            if(!TextUtils.isEmpty(requestSign.payload)){
                // If payload is non-empty but not a JSON object, this yields null and logs inside
                // R2AdminPayload, yet the request itself still parses; an empty payload skips the
                // attempt and leaves r2AdminPayload null.
                requestSign.r2AdminPayload = R2AdminPayload.getR2AdminPayloadFromJsonString(requestSign.payload);
            }
        } catch (Exception e) {
            LogUtils.e(TAG, "getRequestSignFromJsonString fail : " + e.toString());
            return null;
        }
        return requestSign;
    }

    /**
     * Builds the output from the current public fields; any exception is logged and returns null,
     * never a partial string.
     */
    public String requestSignToJsonString() {
        JSONObject jsonObject = new JSONObject();
        try {
            JsonHelper.putObject(jsonObject,FIELD_TYPE_CHALLENGE, challenge);
            JsonHelper.putObject(jsonObject,FIELD_TYPE_OPTIONS, options);
            JsonHelper.putLong(jsonObject,FIELD_TYPE_TIMESTAMP, timestamp);
            JsonHelper.putObject(jsonObject,FIELD_TYPE_MSG, msg);
            JsonHelper.putObject(jsonObject,FIELD_TYPE_PAYLOAD, payload);
            JsonHelper.putObject(jsonObject,FIELD_TYPE_SERVICE, service);
            JsonHelper.putObject(jsonObject,FIELD_TYPE_DOMAIN, domain);
            JsonHelper.putObject(jsonObject,FIELD_TYPE_ICON, icon);
            JsonHelper.putObject(jsonObject,FIELD_TYPE_APPROVER, approver);
            JsonHelper.putObject(jsonObject,FIELD_TYPE_SERVICE_TYPE, service_type);
            JsonHelper.putObject(jsonObject,FIELD_TYPE_CLIENT_ACCOUNT, client_account);
            JsonHelper.putInt(jsonObject,FIELD_TYPE_EXPIRED_AT,expiredAt);
            JsonHelper.putObject(jsonObject,FIELD_DATA_NINJA_PAYLOAD_ENCRYPTED,ninjaPayload);
            JsonHelper.putObject(jsonObject,FIELD_TYPE_WITHDRAW_ADDRESS,withdraw_address);
            JsonHelper.putInt(jsonObject,FIELD_TYPE_WALLET_ID,withdraw_walletid);
            JsonHelper.putObject(jsonObject,FIELD_TYPE_TARGET_ADDRESS,target_address);
            JsonHelper.putObject(jsonObject,FIELD_TYPE_COUNTS,counts);
            JsonHelper.putObject(jsonObject,FIELD_TYPE_AUTH_ID,authId);
            JsonHelper.putBoolean(jsonObject,FIELD_TYPE_REQUIRE_CARD_SIGNATURE,requireCardSignature);

            // r2AdminPayloadToJsonString may itself return null, and org.json's put with a null
            // value removes the key instead of writing it, so a failed inner serialization leaves
            // the admin payload out of the output.
            if(r2AdminPayload!=null){
                jsonObject.put(FIELD_TYPE_MSG_PAYLOAD,r2AdminPayload.r2AdminPayloadToJsonString());
            }
        } catch (Exception e) {
            LogUtils.e(TAG, "requestSignToJsonString err: " + e.toString());
            return null;
        }
        return jsonObject.toString();
    }

    /**
     * Returns the admin payload built during parsing, or null when payload was empty or
     * unparsable, or when the object was not built by the parser.
     */
    public R2AdminPayload getMsgPayload(){
        return r2AdminPayload;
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
        return payload;
    }

    public String getServiceType() {
        return service_type;
    }

    public String getClientAccount() { return client_account; }

    public String getNinjaPayload() { return ninjaPayload; }

    /**
     * Returns the stored value as parsed; no comparison with the current time is made here.
     */
    public int getExpiredAt() { return expiredAt;}

    public String getApprover() { return approver; }

    public boolean isRequireCardSignature() { return requireCardSignature;}

}
