/*
 * Uses Gson to parse a push server's JSON reply into status, message and code, then classifies the
 * code. The expiry checks overlap: 802 counts as both expired and receiver-expired, while 801
 * counts only as expired.
 */
package bramevio.trueme.rtc.signal;

import com.google.gson.Gson;

public class PushServerResponse {
    private int status;
    private String message;
    private int code;
    public static int ERR_CODE_ACCOUNT_EXPIRED = 801;
    public static int ACCOUNT_RECEIVER_LICENSE_EXPIRY = 802;
    public static int ERR_CODE_INTERNAL_SERVER = 500;

    /**
     * Gson fills the private fields by reflection. A missing code stays 0, which matches none of
     * the checks below.
     */
    public static PushServerResponse getPushServerResponsefromJson(String jsonStr){
        Gson gson = new Gson();
        return gson.fromJson(jsonStr,PushServerResponse.class);
    }

    public boolean isExpired(){
       if(this.code == ERR_CODE_ACCOUNT_EXPIRED || this.code == ACCOUNT_RECEIVER_LICENSE_EXPIRY){
           return true;
       }
       return false;
    }

    public boolean isReceiverExpired(){
        if(this.code == ACCOUNT_RECEIVER_LICENSE_EXPIRY){
            return true;
        }
        return false;
    }

    public boolean isServerErr(){
        if(this.code == ERR_CODE_INTERNAL_SERVER){
            return true;
        }
        return false;
    }
}
