/*
 * Gson mapping for a chat room creation message: a room ID, a signature and an array of client
 * entries, each with a user ID, user email and URL.
 */
package bramevio.trueme.model.models;

import com.google.gson.annotations.SerializedName;

import util.AppLogger;

public class R2DropCreateChatRoom {

    @SerializedName("roomID")
    public String roomID;

    /**
     * None of these fields has an initializer, so the array and any absent string stay null.
     */
    @SerializedName("clientInfos")
    public clientInfos[] clientInfos;

    @SerializedName("signature")
    public String signature;

    public static class clientInfos {

        @SerializedName("userID")
        public String userID;

        @SerializedName("userEmail")
        public String userEmail;

        @SerializedName("URL")
        public String URL;

    }

    private static final String TAG = AppLogger.getTagPrefix() + "R2DropCreateChatRoom";
}
