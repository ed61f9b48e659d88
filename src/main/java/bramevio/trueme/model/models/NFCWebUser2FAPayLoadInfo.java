/*
 * Parses a JSON payload into flat public fields. reset first sets every field to an empty or zero
 * value, then each field is read with optString or optInt, so a missing key gives "" or 0 rather
 * than an error. A payload that cannot be parsed is logged and leaves the reset values.
 */
package bramevio.trueme.model.models;

import util.AppLogger;

import org.json.JSONObject;

public class NFCWebUser2FAPayLoadInfo {
    private static final String TAG = AppLogger.getTagPrefix() + NFCWebUser2FAPayLoadInfo.class.getSimpleName();
    public String mReqID = "";
    public String mTransaction = "";
    public String mModerator = "";
    public String mAliasName = "";
    public String mMyAliasName = "";
    public int mCreatedAt = 0;
    public int mExpiryAt = 0;
    public String mWebPublicKey = "";
    public String mModPublicKey = "";
    public int URLStatus = 0;
    public String mWebID = "";

    public NFCWebUser2FAPayLoadInfo(String payloadJson) {
        reset();

        try {
            // This is the only step that can throw, since the opt methods return defaults, so
            // invalid JSON changes no field.
            JSONObject jsonObject = new JSONObject(payloadJson);
            mReqID = jsonObject.optString("reqID");
            mTransaction = jsonObject.optString("transaction");
            mModerator = jsonObject.optString("moderator");
            mAliasName = jsonObject.optString("alias_name");
            mMyAliasName = jsonObject.optString("my_alias_name");
            mCreatedAt = jsonObject.optInt("created_at");
            mExpiryAt = jsonObject.optInt("expiry_at");
            // Some JSON keys differ from the field names: publicKey fills mWebPublicKey,
            // mod_publicKey fills mModPublicKey, url_status fills URLStatus and webId fills
            // mWebID.
            mWebPublicKey = jsonObject.optString("publicKey");
            mModPublicKey = jsonObject.optString("mod_publicKey");
            URLStatus = jsonObject.optInt("url_status");
            mWebID = jsonObject.optString("webId");
        }
        catch(Exception e) {
            AppLogger.logError(TAG, "Exception = " + e);
        }
    }

    /**
     * Uses the same values as the field initializers; a new field must be cleared here too, or a
     * reused object keeps stale data.
     */
    public void reset() {
        mReqID = "";
        mTransaction = "";
        mModerator = "";
        mAliasName = "";
        mMyAliasName = "";
        mCreatedAt = 0;
        mExpiryAt = 0;
        mWebPublicKey = "";
        mModPublicKey = "";
        URLStatus = 0;
        mWebID = "";
    }
}
