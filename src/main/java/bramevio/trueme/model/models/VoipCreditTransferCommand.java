/*
 * Carries a credit transfer's id, QR code string and credit amount. It converts them to and from a
 * form where cmd is ext_r2_credit_transfer and data holds the three values as JSON text.
 * commandToJsonString passes on commandToJsonObject's null when building fails.
 */
package bramevio.trueme.model.models;

import com.ix.r2.ruby.keyclient.util.LogUtils;

import org.json.JSONObject;

/**
 * VoipCreditTransferCommand object just include 'cmd','data'(transfer id, qrcode, credit).
 */
public class VoipCreditTransferCommand {
    public static final String TAG = "VoipCreditTransferCommand";

    public static final String EXT_CREDIT_TRANSFER = "ext_r2_credit_transfer";
    public static final String JSON_CMD = "cmd";
    public static final String JSON_DATA = "data";
    public static final String JSON_TRANSFER_ID = "transferId";
    public static final String JSON_QRCODE = "qrcode";
    public static final String JSON_CREDIT = "credit";

    private String cmd = EXT_CREDIT_TRANSFER;
    /**
     * Only the parsing constructor keeps the raw data string here; serialization rebuilds data
     * from the three fields instead.
     */
    public String data = "";
    public String transferId = "";
    public String qrcode = "";
    public int credit = 0;

    public VoipCreditTransferCommand(String transferId, String qrcode, int credit) {
        this.transferId = transferId;
        this.qrcode = qrcode;
        this.credit = credit;
    }

    /**
     * Missing keys give optString's empty string and optInt's 0. Text that is not a JSON object is
     * logged and leaves the defaults "" and 0, so nothing is thrown.
     */
    public VoipCreditTransferCommand(String creditData) {
        data = creditData;
        try {
            JSONObject jsonObject = new JSONObject(data);
            transferId = jsonObject.optString(JSON_TRANSFER_ID);
            qrcode = jsonObject.optString(JSON_QRCODE);
            credit = jsonObject.optInt(JSON_CREDIT);
        } catch (Exception e) {
            LogUtils.e(TAG, "getResponseSignFromJsonString fail : " + e.toString());
        }
    }

    public JSONObject commandToJsonObject() {
        JSONObject result = null;
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put(JSON_TRANSFER_ID, this.transferId);
            jsonObject.put(JSON_QRCODE, this.qrcode);
            jsonObject.put(JSON_CREDIT, this.credit);

            result = new JSONObject();
            result.put(JSON_CMD, EXT_CREDIT_TRANSFER);
            // data is text, not a nested object: with transferId t1, qrcode q and credit 5 it is
            // the string {"transferId":"t1","qrcode":"q","credit":5}. That string is what the
            // parsing constructor takes.
            result.put(JSON_DATA, jsonObject.toString());
        } catch (Exception e) {
            LogUtils.e(TAG, "commandToJsonObject err: " + e.toString());
            return null;
        }

        return result;
    }

    /**
     * Transfer command object to json string.
     *
     * @return json string of the object.
     */
    public String commandToJsonString() {
        JSONObject jsonObject = commandToJsonObject();
        if (jsonObject != null) {
            return jsonObject.toString();
        } else {
            LogUtils.e(TAG, "commandToJsonString err: jsonObject is null");
            return null;
        }
    }
}
