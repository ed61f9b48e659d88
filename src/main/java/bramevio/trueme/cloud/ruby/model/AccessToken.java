/*
 * Holds a cloud access token (user id, token and refresh token strings, expiry, key validity,
 * domain and licence expiry) and converts it between JSON text and fields. The string constructor
 * parses the text with JSONObject and reads each key through JsonHelper. The no-arg constructor
 * fills placeholders instead. AccessTokenToJsonObject writes the same seven keys back, and
 * AcctokenToJsonString wraps it to produce text. The Gson @SerializedName keys equal the JSON_
 * constants, so Gson mapping and the manual JSON path use one set of key names.
 */
package bramevio.trueme.cloud.ruby.model;

import com.google.gson.annotations.SerializedName;
import com.ix.r2.ruby.keyclient.util.LogUtils;

import app.util.DebugLog;
import app.util.JsonHelper;

import org.json.JSONObject;

public class AccessToken {
    private static final String TAG = "AccessToken";
    public static final String JSON_UID = "uid";
    public static final String JSON_TOKEN = "token";
    public static final String JSON_REFRESH_TOKEN = "refreshToken";
    public static final String JSON_EXPIRY = "expiry";
    public static final String JSON_KEY_VALID = "keyValid";
    public static final String JSON_DOMAIN_ID = "domainId";
    public static final String JSON_LICENSE_EXPIRY = "licenseExpiry";

    @SerializedName("uid")
    public String uid;//user id,
    @SerializedName("token")
    public String token;//access token string,
    @SerializedName("refreshToken")
    public String refreshToken;//refresh token string,
    @SerializedName("expiry")
    public long expiry;//expiry time of access token
    @SerializedName("keyValid")
    public boolean mKeyValid;//if the key is valid
    @SerializedName("domainId")
    public String domainId;//The domain_id where the user belongs to
    @SerializedName("licenseExpiry")
    public long licenseExpiry;//The license expiration date

    /**
     * Any exception while parsing, such as malformed text, is caught and logged rather than
     * thrown. Fields read before the failing key keep their values, and the rest stay at Java
     * defaults (null, 0, false), so the caller may get a partly filled token.
     */
    public AccessToken(String jsonString) {
        try {
            // Init from json string
            final JSONObject jsonObject = new JSONObject(jsonString);
            uid = JsonHelper.getString(jsonObject, JSON_UID);
            token = JsonHelper.getString(jsonObject, JSON_TOKEN);
            refreshToken = JsonHelper.getString(jsonObject, JSON_REFRESH_TOKEN);
            expiry = JsonHelper.getLong(jsonObject, JSON_EXPIRY);
            mKeyValid = JsonHelper.getBoolean(jsonObject, JSON_KEY_VALID);
            domainId = JsonHelper.getString(jsonObject, JSON_DOMAIN_ID);
            licenseExpiry = JsonHelper.getLong(jsonObject, JSON_LICENSE_EXPIRY);
        } catch (Exception e) {
            LogUtils.e(TAG, "getAccessTokenFromJsonString fail : " + e.toString());
        }
    }

    /**
     * Strings start as "empty" rather than null, so serialising a fresh token writes non-null
     * text; expiry and licenseExpiry start at 0 and mKeyValid at false.
     */
    public AccessToken() {
        uid = "empty";//user id,
        token = "empty";//access token string,
        refreshToken = "empty";//refresh token string,
        expiry = 0;//expiry time of access token
        mKeyValid = false;
        domainId = "empty";
        licenseExpiry = 0;
    }

    /**
     * Returns null rather than a partial object if any put throws, so callers must check for null,
     * as AcctokenToJsonString does.
     */
    public JSONObject AccessTokenToJsonObject() {
        JSONObject jsonObject = new JSONObject();

        try {
            JsonHelper.putString(jsonObject, JSON_UID, uid);
            JsonHelper.putString(jsonObject, JSON_TOKEN, token);
            JsonHelper.putString(jsonObject, JSON_REFRESH_TOKEN, refreshToken);
            JsonHelper.putLong(jsonObject, JSON_EXPIRY, expiry);
            JsonHelper.putBoolean(jsonObject, JSON_KEY_VALID, mKeyValid);
            JsonHelper.putString(jsonObject, JSON_DOMAIN_ID, domainId);
            JsonHelper.putLong(jsonObject, JSON_LICENSE_EXPIRY, licenseExpiry);

        } catch (Exception e) {
            DebugLog.error(TAG, "AccessTokenToJsonObject err: " + e.toString());
            return null;
        }
        return jsonObject;
    }

    /**
     * Returns null when AccessTokenToJsonObject failed; otherwise returns the compact JSON text of
     * the seven keys.
     */
    public String AcctokenToJsonString() {
        JSONObject jsonObject = AccessTokenToJsonObject();
        if (jsonObject == null) {
            DebugLog.error(TAG, "AcctokenToJsonString err: jsonObject is null");
            return null;
        } else {
            return jsonObject.toString();
        }
    }
}
