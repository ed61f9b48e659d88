/*
 * Carries a credit value and a user name for a credit dialog and converts them to and from JSON
 * under the "credit" and "user_name" keys. The string constructor parses, and the other
 * constructor takes the values directly. Serializing produces either a JSONObject or its text, and
 * null in place of either on failure.
 */
package bramevio.trueme.model.models;

import com.ix.r2.ruby.keyclient.util.LogUtils;

import app.util.JsonHelper;

import org.json.JSONObject;

public class CreditDialogExraInfo {
    public final static String TAG = "CreditDialogExraInfo";
    public String credit = "";
    public String name = "";
    public final static String JSON_CREDIT = "credit";
    public final static String JSON_USER_NAME = "user_name";

    /**
     * A parse failure is logged and does not throw, so the fields keep "" unless one was set
     * before the failure.
     */
    public CreditDialogExraInfo(String exraJsonString) {
        JSONObject jsonObject;
        try {

            jsonObject = new JSONObject(exraJsonString);
            name = JsonHelper.optString(jsonObject, JSON_USER_NAME);
            credit = JsonHelper.optString(jsonObject, JSON_CREDIT);


        } catch (Exception err) {
            LogUtils.e(TAG, "getResponseSignFromJsonString fail : " + err.toString());
        }
    }

    public CreditDialogExraInfo(String credit, String name) {
        this.credit = credit;
        this.name = name;
    }

    /**
     * Returns null if putting either value throws, so callers must check for null.
     */
    public JSONObject creditDialogExraInfoJsonObject() {
        JSONObject jsonObject = new JSONObject();
        try {
            JsonHelper.putObject(jsonObject, JSON_USER_NAME, name);
            JsonHelper.putObject(jsonObject, JSON_CREDIT, credit);
        } catch (Exception err) {
            LogUtils.e(TAG, "CreditItemToJsonObject err: " + err.toString());
            jsonObject = null;
        }
        return jsonObject;
    }

    /**
     * Passes on the null from creditDialogExraInfoJsonObject, so the result is either JSON text or
     * null, never "".
     */
    public String creditDialogExraInfoJsonObjectToJsonString() {
        String jsonString = "";

        JSONObject jsonObject = creditDialogExraInfoJsonObject();

        if (null != jsonObject) {
            jsonString = jsonObject.toString();
        } else {
            LogUtils.e(TAG, "creditItemToJsonString err: jsonObject is null");
            jsonString = null;
        }

        return jsonString;
    }

}
