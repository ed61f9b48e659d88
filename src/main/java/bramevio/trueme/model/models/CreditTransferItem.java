/*
 * Models one credit transfer as plain public fields that round-trip through JSON under the key
 * names in the JSON_ constants. The string constructor parses JSON text into the fields.
 * CreditItemToJsonObject and creditItemToJsonString write them back with the same keys, so text
 * produced by one side can be read by the other. The four-argument constructor builds an item
 * locally, leaving both timestamps at zero and the coin name empty until setCoinName is called.
 */
package bramevio.trueme.model.models;

import com.ix.r2.ruby.keyclient.util.LogUtils;

import app.util.JsonHelper;

import org.json.JSONObject;

public class CreditTransferItem {
    public static final String TAG = "CreditTransferItem";

    /**
     * Values meant for status. The parsing constructor copies whatever integer the JSON holds
     * without checking it against these, and 0 is the default before any value is set.
     */
    public final static int STATUS_WAIT_FOR_RECEIVER_APPROVE = 1;
    public final static int STATUS_RECEIVER_ACCEPT = 2;
    public final static int STATUS_RECEIVER_REJECT = 3;
    public final static int STATUS_TRANSFER_EXPIRED = 4;

    public static final String JSON_ID = "id";
    public static final String JSON_CREDIT = "credit";
    public static final String JSON_QRCODE = "qrcode";
    public static final String JSON_STATUS = "status";
    public static final String JSON_CREATE_AT = "createdAt";
    public static final String JSON_REPLIED_AT = "repliedAt";

    public static final String JSON_COIN_NAME = "coin_name";
    public String id = "";
    public double credit = 0;
    public String qrcode = "";
    public int status = 0;
    public long createdAt = 0;
    public long repliedAt = 0;
    public String coin_name = "";

    /**
     * Any failure, such as malformed text, is logged and swallowed, so the object is still
     * created. Fields assigned before the failing step keep their parsed values and the rest keep
     * their defaults.
     */
    public CreditTransferItem(final String json_string) {
        try {
            JSONObject json = new JSONObject(json_string);
            id = JsonHelper.optString(json, JSON_ID);
            qrcode = JsonHelper.optString(json, JSON_QRCODE);
            status = JsonHelper.optInt(json, JSON_STATUS);
            credit = JsonHelper.optDouble(json, JSON_CREDIT);
            createdAt = JsonHelper.optLong(json, JSON_CREATE_AT);
            repliedAt = JsonHelper.optLong(json, JSON_REPLIED_AT);
            coin_name = JsonHelper.optString(json, JSON_COIN_NAME);
        } catch (Exception ex) {
            LogUtils.e(TAG, "getResponseSignFromJsonString fail : " + ex.toString());
        }
    }

    /**
     * Writes every field, including unset defaults, so an item built with the four-argument
     * constructor serializes createdAt and repliedAt as 0.
     */
    public JSONObject CreditItemToJsonObject() {
        JSONObject json_obj = new JSONObject();
        try {
            JsonHelper.putObject(json_obj, JSON_ID, id);
            JsonHelper.putDouble(json_obj, JSON_CREDIT, credit);
            JsonHelper.putObject(json_obj, JSON_QRCODE, qrcode);
            JsonHelper.putInt(json_obj, JSON_STATUS, status);
            JsonHelper.putLong(json_obj, JSON_CREATE_AT, createdAt);
            JsonHelper.putLong(json_obj, JSON_REPLIED_AT, repliedAt);
            JsonHelper.putObject(json_obj, JSON_COIN_NAME, coin_name);
            return json_obj;
        } catch (Exception ex) {
            LogUtils.e(TAG, "CreditItemToJsonObject err: " + ex.toString());
            return null;
        }
    }
    /**
     * Returns null rather than throwing when the JSON object could not be built, so callers must
     * check for null before using the text.
     */
    public String creditItemToJsonString() {
        JSONObject json = CreditItemToJsonObject();
        if (json == null) {
            LogUtils.e(TAG, "creditItemToJsonString err: jsonObject is null");
            return null;
        }
        return json.toString();
    }

    /**
     * createdAt and repliedAt stay 0 and coin_name stays empty until set afterwards.
     */
    public CreditTransferItem(final String transfer_id, double credit, final String qrcode, int status) {
        this.id = transfer_id;
        this.credit = credit;
        this.qrcode = qrcode;
        this.status = status;
    }

    public void setCoinName(String coin_name) {
        this.coin_name = coin_name;
    }
}
