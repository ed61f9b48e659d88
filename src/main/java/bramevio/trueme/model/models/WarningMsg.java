/*
 * Represents a warning carried in a message, either an upgrade reminder, a screen capture or a
 * screen recording, plus an optional timestamp string. toJsonString writes only the code.
 * getWarningMsgFromJson reads the code and timestamp back, and isRemindUpgrade builds on it.
 * getWarnigString turns the code into localized text that differs for sender and receiver.
 */
package bramevio.trueme.model.models;

import android.content.Context;
import android.text.TextUtils;

import app.util.DebugLog;

import com.fiziico.r2.R;

import org.json.JSONObject;

public class WarningMsg {
    public static final String WARNING_CODE = "warning_code";
    public static final String WARNING_KEY_TIMESTAMP_STRING = "timestamp_string";

    public static final int WARNING_CODE_REMIND_UPGRADE = 9001;
    public static final int WARNING_CODE_SCREEN_CAPTURED = 9002;
    public static final int WARNING_CODE_SCREEN_RECORDED = 9003;
    public static final int WARNING_DEFAULT = WARNING_CODE_REMIND_UPGRADE;

    /**
     * Named values for the bSender argument of getWarnigString; RECEIVER is false.
     */
    public static final boolean SENDER = true;
    public static final boolean RECEIVER = !SENDER;

    private static final String TAG = "WarningMsg";

    private int mWarningCode;
    private String mTimestampString = "";

    public WarningMsg() {
        mWarningCode = WARNING_DEFAULT;
        mTimestampString = "";
    }

    /**
     * mTimestampString stays at its initializer, the empty string.
     */
    public WarningMsg(int warningCode) {
        this.mWarningCode = warningCode;
    }
    
    public static String getRemindUpgrade() {
        WarningMsg warningMsg = new WarningMsg(WarningMsg.WARNING_CODE_REMIND_UPGRADE);
        return warningMsg.toJsonString();
    }

    public static WarningMsg getWarningMsgFromJson(String warningMsgJsonString) {
        WarningMsg warningMsg = new WarningMsg();
        try {
            JSONObject dataJsonObject = new JSONObject(warningMsgJsonString);
            // optString gives the value as text, so both "9002" and 9002 parse to 9002. A missing
            // key gives an empty string, so parseInt throws and the method returns null rather
            // than a default object.
            warningMsg.mWarningCode = Integer.parseInt(dataJsonObject.optString(WARNING_CODE));
            warningMsg.mTimestampString = dataJsonObject.optString(WARNING_KEY_TIMESTAMP_STRING);
        } catch (Exception e) {
            DebugLog.logError(TAG, "getWarningMsgFromJson exception = " + e.toString());
            return null;
        }
        return warningMsg;
    }

    /**
     * Returns false for null or unparsable input, because getWarningMsgFromJson then returns null.
     */
    public static boolean isRemindUpgrade(String warningMsgJsonString) {
        WarningMsg warningMsgObj = getWarningMsgFromJson(warningMsgJsonString);
        if (warningMsgObj != null && warningMsgObj.mWarningCode == WARNING_CODE_REMIND_UPGRADE) {
            return true;
        }

        return false;
    }

    /**
     * Returns the text shown for this warning, for the sender or the receiver side.
     */
    public String getWarnigString(Context context, boolean bSender, String timestampString) {
        switch (mWarningCode) {
            case WARNING_CODE_REMIND_UPGRADE:
                return context.getString(R.string.history_warning_upgrade);

            case WARNING_CODE_SCREEN_CAPTURED:
                if (bSender) {
                    return context.getString(R.string.history_warning_screen_captured_sent);
                } else {
                     if (!TextUtils.isEmpty((timestampString))) {
                        return context.getString(R.string.history_warning_screen_captured_received_with_timestamp,
                                timestampString);
                     } else {
                         return context.getString(R.string.history_warning_screen_captured_received);
                     }
                }

            case WARNING_CODE_SCREEN_RECORDED:
                if (bSender) {
                    return context.getString(R.string.history_warning_screen_recorded_sent);
                } else {
                    if (!TextUtils.isEmpty((timestampString))) {
                        return context.getString(R.string.history_warning_screen_recorded_received_with_timestamp,
                                timestampString);
                    } else {
                        return context.getString(R.string.history_warning_screen_recorded_received);
                    }
                }

            default:
                return context.getString(R.string.history_warning_upgrade);
        }
    }

    /**
     * Transform self object to json string.
     *
     * @return json string holding the warning code.
     */
    public String toJsonString() {
        // Writes the code as a quoted string, for example {"warning_code":"9001"}, with no
        // timestamp. A round trip through getWarningMsgFromJson therefore gives an empty
        // timestamp.
        return "{\"warning_code\":\"" + this.mWarningCode + "\"}";
    }

    public String getTimestampString() {
        return mTimestampString;
    }
}
