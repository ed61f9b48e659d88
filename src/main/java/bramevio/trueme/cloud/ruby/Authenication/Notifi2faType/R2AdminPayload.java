/*
 * Holds an admin-role flag and a domain key tuple string, converted to and from a two-key JSON
 * object; RequestSign parses one from its payload text.
 */
package bramevio.trueme.cloud.ruby.Authenication.Notifi2faType;

import util.AppLogger;
import app.util.JsonHelper;

import org.json.JSONObject;

public class R2AdminPayload {
    public static final String TAG = "R2AdminPayload";

    private static final String FIELD_TYPE_IS_R2_ADMIN = "bR2AdminRole";
    private static final String FIELD_TYPE_DOMAIN_KEY_TUPLE = "domainKeyTuple";

    public boolean bR2AdminRole;
    public String domainKeyTupleString;


    /**
     * Any parse failure, including text that is not a JSON object, is logged and yields null
     * instead of a partly filled object, so callers must null-check.
     */
    public static R2AdminPayload getR2AdminPayloadFromJsonString(String jsonString) {
        R2AdminPayload requestSign = new R2AdminPayload();
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            requestSign.bR2AdminRole = JsonHelper.optBoolean(jsonObject, FIELD_TYPE_IS_R2_ADMIN);
            requestSign.domainKeyTupleString = JsonHelper.optString(jsonObject, FIELD_TYPE_DOMAIN_KEY_TUPLE);
        } catch (Exception e) {
            AppLogger.logError(TAG, "getR2AdminPayloadFromJsonString fail : " + e.toString());
            return null;
        }
        return requestSign;
    }

    /**
     * Returns null rather than partial JSON when a put throws; the keys match the ones
     * getR2AdminPayloadFromJsonString reads, so its output can be parsed back.
     */
    public String r2AdminPayloadToJsonString() {
        JSONObject jsonObject = new JSONObject();
        try {
            JsonHelper.putBoolean(jsonObject,FIELD_TYPE_IS_R2_ADMIN, bR2AdminRole);
            JsonHelper.putObject(jsonObject,FIELD_TYPE_DOMAIN_KEY_TUPLE, domainKeyTupleString);
        } catch (Exception e) {
            AppLogger.logError(TAG, "requestSignToJsonString err: " + e.toString());
            return null;
        }
        return jsonObject.toString();
    }

}
