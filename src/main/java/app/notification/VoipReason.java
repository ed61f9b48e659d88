/*
 * Holds one integer reason code for how a call ended. A reason is built directly from a code, from
 * a call's state through a fixed table, or from JSON under the "reason" key, and can be written
 * back to JSON. Predicates test for specific codes. No state maps to 1007, so isRejected is true
 * only for a code set directly or read from JSON.
 */
package app.notification;

import android.util.Log;

import bramevio.trueme.service.VoipCall;

import org.json.JSONObject;

/**
 * 对VoIP Call结束原因的封装,以及提供多元的诊断方法
 */
public class VoipReason {

    public static String REASON_KEY = "reason";

    private int code;

    public VoipReason(int code){
        this.code=code;
    }

    // Maps the call state to a reason code
    public VoipReason(VoipCall call){
        // States not listed, other than 20, leave the code at 0.
        code = 0;
        final int state = call.getState();
        // State 20 keeps its own value as the code, which is what isLocalCancel tests. States 3
        // and 11 both become 1008 (busy), and states 0, 1, 2 and 12 become 1000.
        if (state != 20) {
            switch (state) {
                case 0:
                    code = 1000;
                    break;
                case 1:
                    code = 1000;
                    break;
                case 2:
                    code = 1000;
                    break;
                case 3:
                    code = 1008;
                    break;
                case 4:
                    code = 1001;
                    break;
                case 5:
                    code = 1002;
                    break;
                case 6:
                    code = 1003;
                    break;
                case 7:
                    code = 1004;
                    break;
                case 8:
                    code = 1005;
                    break;
                case 9:
                    code = 1006;
                    break;
                case 10:
                    code = 1001;
                    break;
                case 11:
                    code = 1008;
                    break;
                case 12:
                    code = 1000;
                    break;
                default:
                    break;
            }
        } else {
            code = 20;
        }
    }

    public static VoipReason fromJsonString(String signalingWith){
        // Starts at code 0. If the JSON cannot be parsed, the failure is logged and the code-0
        // reason is returned.
        VoipReason reason = new VoipReason(0);
        try{
            final JSONObject contextJson = new JSONObject(signalingWith);
            // optInt gives 0 when the key is absent, so a missing reason also yields code 0.
            final int code = contextJson.optInt(REASON_KEY);
            reason.setCode(code);
        }catch (Exception e){
            Log.w("#_VoipReason", "toJsonString fail : " + e.toString());
        }
        return reason;
    }

    public static String toJsonString(VoipReason reason){
        // Returns "" if building the JSON fails. Otherwise code 1002, for example, produces
        // {"reason":1002}.
        String signalingWithContext = "";
        try{
            final JSONObject contextJson = new JSONObject();
            contextJson.put(REASON_KEY, reason.getCode());
            signalingWithContext = contextJson.toString();
        }catch (Exception e){
            Log.w("#_VoipReason", "toJsonString fail : " + e.toString());
        }
        return signalingWithContext;
    }

    public int getCode() {
        return code;
    }

    public boolean isNormalEnd() {
        return code == 1000;
    }

    public boolean isLocalCancel() {
        return code == 20;
    }

    public boolean isBusy() {
        return code == 1008;
    }

    public boolean isTimeout() {
        return code == 1002;
    }

    /**
     * A caller's manual hang-up ends with the normal code (state 12 maps to 1000); before the
     * callee answered, that is a missed call.
     */
    public boolean isCallerManualHangUp() {
        // This is the same test as isNormalEnd, so both are true for every 1000 code, whichever
        // party ended the call.
        return code == 1000;
    }

    public boolean isRejected() {
        return code == 1007;
    }

    /**
     * Returns this so a call can be chained onto construction, as fromJsonString does.
     */
    public VoipReason setCode(int code) {
        this.code = code;
        return this;
    }
}
