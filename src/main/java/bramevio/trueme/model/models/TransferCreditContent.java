/*
 * Credit transfer record with id, credit, creation and reply times and sender expiry. It is
 * converted to and from JSON through the FIELD_ key constants. status is neither read from nor
 * written to JSON, so it stays 0 unless assigned directly.
 */
package bramevio.trueme.model.models;

import com.ix.r2.ruby.keyclient.util.LogUtils;

import org.json.JSONObject;

public class TransferCreditContent {

    public final static String TAG = "TransferCreditContent";

    private final static String FIELD_ID = "id";
    public String id = "";

    private final static String FIELD_CREDIT = "credit";
    public int credit = 0;

    private final static String FIELD_STATUS = "status";
    public int status = 0;

    private final static String FIELD_CREATED_AT = "createdAt";
    public long createdAt = 0;

    private final static String FIELD_REPLAIED_AT = "repliedAt";
    public long repliedAt = 0;

    private final static String FIELD_SENDER_EXPIRY = "senderExpiry";
    public long senderExpiry = 0;

    // The status argument is not stored; status stays 0.
    public TransferCreditContent(String qrcodeId, int credit, int status, long sendAt, long repliedAt, long senderExpiry) {
        // qrcodeId becomes id and sendAt becomes createdAt.
        this.id = qrcodeId;
        this.credit = credit;
        this.createdAt = sendAt;
        this.repliedAt = repliedAt;
        this.senderExpiry = senderExpiry;
    }

    public TransferCreditContent() {

    }

    /**
     * Returns null when the string cannot be parsed, including null input. Keys missing from valid
     * JSON give "" for id and 0 for the numbers, through the org.json opt methods.
     */
    public static TransferCreditContent getTransferCreditContentFromJsonString(String jsonData) {
        TransferCreditContent content = new TransferCreditContent();

        try {
            JSONObject jsonObject = new JSONObject(jsonData);
            content.id = jsonObject.optString(FIELD_ID);
            content.credit = jsonObject.optInt(FIELD_CREDIT);
            content.createdAt = jsonObject.optLong(FIELD_CREATED_AT);
            content.repliedAt = jsonObject.optLong(FIELD_REPLAIED_AT);
            content.senderExpiry = jsonObject.optLong(FIELD_SENDER_EXPIRY);

            return content;
        } catch (Exception e) {
            LogUtils.e(TAG, "getTransferCreditContentFromJsonString fail : " + e.toString());
            return null;
        }
    }

    /**
     * Writes five fields; org.json's put() drops a key whose value is null, so a null id is left
     * out of the output. Returns null on failure so transferCreditContentToJsonString() can report
     * it.
     */
    public JSONObject transferCreditContentToJsonObject() {
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put(FIELD_ID, this.id);
            jsonObject.put(FIELD_CREDIT, this.credit);
            jsonObject.put(FIELD_CREATED_AT, this.createdAt);
            jsonObject.put(FIELD_REPLAIED_AT, this.repliedAt);
            jsonObject.put(FIELD_SENDER_EXPIRY, this.senderExpiry);

            return jsonObject;
        } catch (Exception e) {
            LogUtils.e(TAG, "transferCreditContentToJsonObject err: " + e.toString());
            return null;
        }
    }

    public String transferCreditContentToJsonString() {
        JSONObject jsonObject = transferCreditContentToJsonObject();

        if (jsonObject == null) {
            LogUtils.e(TAG, "transferCreditContentToJsonString err: jsonObject is null");
            return null;
        }

        return jsonObject.toString();
    }
}
