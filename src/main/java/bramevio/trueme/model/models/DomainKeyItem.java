/*
 * Holds a user id, a public key and a validity flag, converting to and from a JSON object with the
 * keys "uid", "publicKey" and "keyValid". The private constructor gives the parser a blank
 * instance to fill.
 */
package bramevio.trueme.model.models;

import util.AppLogger;

import org.json.JSONObject;

public class DomainKeyItem {
    private static final String TAG = "DomainKeyItem";

    private String mUID;
    private String mPublicKey;
    private boolean mKeyValid;

    /**
     * The third argument becomes the validity flag.
     */
    public DomainKeyItem(String uid, String pubKey, boolean tagID) {
        mUID = uid;
        mPublicKey = pubKey;
        mKeyValid = tagID;
    }

    private DomainKeyItem() {
        mUID = null;
        mPublicKey = null;
        mKeyValid = false;
    }

    public String getPublicKey() {
        return mPublicKey;
    }

    public String getUID() {
        return mUID;
    }

    /**
     * Returns null on unparsable text or a missing or non-boolean keyValid, because getBoolean
     * throws. A missing uid or publicKey yields "" because optString does not throw.
     */
    public static DomainKeyItem getDomainKeyItemFromJson(String jsonString) {
        try {
            DomainKeyItem item = new DomainKeyItem();
            JSONObject json = new JSONObject(jsonString);
            item.mUID = json.optString("uid");
            item.mPublicKey = json.optString("publicKey");
            item.mKeyValid = json.getBoolean("keyValid");

            return item;
        } catch (Exception e) {
            AppLogger.logError(TAG, "getDomainKeyItemFromJson exception = " + e.toString());
        }

        return null;
    }

    // Convert Object to Json String
    public String toJsonString() {
        // A null uid or key is left out of the output, because org.json's put with a null value
        // removes the key instead of storing it.
        JSONObject json = new JSONObject();
        try {
            json.put("uid", mUID);
            json.put("publicKey", mPublicKey);
            json.put("keyValid", mKeyValid);
        } catch (Exception e) {
            AppLogger.logError(TAG, "toJsonString exception = " + e.toString());
            return null;
        }

        return json.toString();
    }
}
