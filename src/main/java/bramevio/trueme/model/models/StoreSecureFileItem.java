/*
 * Record of a stored transfer item with id, credit, QR code, status and two timestamps. It is
 * built either from values or from a JSON string, and written back to JSON under the same JSON_
 * key constants. Because one constant serves both directions, renaming a key changes reading and
 * writing together. The STATUS_ constants give status codes 1 to 4.
 */
package bramevio.trueme.model.models;

import com.ix.r2.ruby.keyclient.util.LogUtils;

import app.util.JsonHelper;

import org.json.JSONObject;

public class StoreSecureFileItem {

    public final static String TAG = "StoreSecureFileItem";

    public final static String JSON_ID = "id";
    public String id = "";

    public final static String JSON_CREDIT = "credit";
    public long credit = 0;

    public final static String JSON_QRCODE = "qrcode";
    public String qrcode = "";

    public final static String JSON_STATUS = "status";
    public int status = 0;

    public final static int STATUS_WAIT_FOR_RECEIVER_APPROVE = 1;
    public final static int STATUS_RECEIVER_ACCEPT = 2;
    public final static int STATUS_RECEIVER_REJECT = 3;
    public final static int STATUS_TRANSFER_EXPIRED = 4;

    public final static String JSON_CREATE_AT = "createdAt";
    public long createdAt = 0;

    public final static String JSON_REPLIED_AT = "repliedAt";
    public long repliedAt = 0;

    /**
     * This constructor leaves createdAt and repliedAt at 0.
     */
    public StoreSecureFileItem(String id, long credit, String qrcode, int status) {
        this.id = id;
        this.credit = credit;
        this.qrcode = qrcode;
        this.status = status;
    }

    /**
     * If parsing or any read throws, the error is logged and every field not yet assigned keeps
     * its initializer: empty id and qrcode, and zero numbers.
     */
    public StoreSecureFileItem(String jsonData) {
        try {
            JSONObject jsonObject = new JSONObject(jsonData);
            this.id = JsonHelper.optString(jsonObject, JSON_ID);
            this.qrcode = JsonHelper.optString(jsonObject, JSON_QRCODE);
            this.status = JsonHelper.optInt(jsonObject, JSON_STATUS);
            this.credit = JsonHelper.optInt(jsonObject, JSON_CREDIT);
            this.createdAt = JsonHelper.optLong(jsonObject, JSON_CREATE_AT);
            this.repliedAt = JsonHelper.optLong(jsonObject, JSON_REPLIED_AT);
        } catch (Exception e) {
            LogUtils.e(TAG, "storeSecureFileItemToJsonString fail : " + e.toString());
        }
    }

    /**
     * Returns null instead of throwing when a put fails, so callers must check for null.
     */
    public JSONObject storeSecureFileItemToJsonObject() {
        JSONObject jsonObject = new JSONObject();

        try {
            JsonHelper.putObject(jsonObject, JSON_ID, this.id);
            JsonHelper.putLong(jsonObject, JSON_CREDIT, this.credit);
            JsonHelper.putObject(jsonObject, JSON_QRCODE, this.qrcode);
            JsonHelper.putInt(jsonObject, JSON_STATUS, this.status);
            JsonHelper.putLong(jsonObject, JSON_CREATE_AT, this.createdAt);
            JsonHelper.putLong(jsonObject, JSON_REPLIED_AT, this.repliedAt);

            return jsonObject;
        } catch (Exception e) {
            LogUtils.e(TAG, "storeSecureFileItemToJsonObject err: " + e.toString());
            return null;
        }
    }

    public String storeSecureFileItemToJsonString() {
        JSONObject jsonObject = storeSecureFileItemToJsonObject();

        // Passes the failure on as null, so callers see a failed conversion as null rather than an
        // exception.
        if (jsonObject == null) {
            LogUtils.e(TAG, "storeSecureFileItemToJsonString err: jsonObject is null");
            return null;
        }

        return jsonObject.toString();
    }
}
