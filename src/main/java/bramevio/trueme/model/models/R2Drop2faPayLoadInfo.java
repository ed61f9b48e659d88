/*
 * Parses a JSON payload into room ID, user ID and public key strings. reset() runs first, so
 * malformed input leaves empty strings rather than null, and org.json optString also gives "" for
 * any missing key.
 */
package bramevio.trueme.model.models;

import util.AppLogger;

import org.json.JSONObject;

public class R2Drop2faPayLoadInfo {

    public String mRoomID;
    public String mUserID;
    public String mPublickey;

    public R2Drop2faPayLoadInfo(String json){
        super();
        reset();
        try {
            JSONObject jsonObject = new JSONObject(json);
            mRoomID = jsonObject.optString("RoomID");
            mUserID = jsonObject.optString("UserID");
            mPublickey = jsonObject.optString("Publickey");
        }catch (Exception e){
            // The JSONObject constructor throws before any field is assigned, so on failure all
            // three fields keep the empty values from reset().
            AppLogger.logError(TAG,"Exception = " + e);
        }
    }

    public void reset(){
        mRoomID = "";
        mUserID = "";
        mPublickey = "";
    }

    private static final String TAG = AppLogger.getTagPrefix() + "R2DropPayLoadInfo";
}
