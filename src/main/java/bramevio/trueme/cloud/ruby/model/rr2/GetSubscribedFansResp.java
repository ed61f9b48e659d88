/*
 * Fan list response: the common envelope plus an array of nested List records, one per fan, each
 * holding the fan's uid and uuid, status, platform, five boolean capability flags, app and device
 * details, key, email and int timestamps.
 */
package bramevio.trueme.cloud.ruby.model.rr2;

import com.google.gson.annotations.SerializedName;

public class GetSubscribedFansResp {

    @SerializedName("reqId")
    public String reqId = "";

    @SerializedName("timestamp")
    public int timestamp = 0;

    @SerializedName("working_ms")
    public int working_ms = 0;

    /**
     * Null when the response has no list key; an empty JSON array gives a zero-length array
     * instead.
     */
    @SerializedName("list")
    public List[] list;

    /**
     * Non-static inner class shadowing java.util.List here; construct one by hand with resp.new
     * List().
     */
    public class List {
        @SerializedName("id")
        public int id = 0;

        @SerializedName("rr2_uid")
        public String rr2_uid = "";

        @SerializedName("fan_uid")
        public String fan_uid = "";

        @SerializedName("fan_uuid")
        public String fan_uuid = "";

        @SerializedName("status")
        public String status = "";

        @SerializedName("platform")
        public String platform = "";

        /**
         * All five flags default to false, so one missing from the JSON reads the same as an
         * explicit false.
         */
        @SerializedName("send_text_msg")
        public boolean send_text_msg = false;

        @SerializedName("send_voice_msg")
        public boolean send_voice_msg = false;

        @SerializedName("make_voicecall")
        public boolean make_voicecall = false;

        @SerializedName("make_videocall")
        public boolean make_videocall = false;

        @SerializedName("read_bulletin")
        public boolean read_bulletin = false;

        @SerializedName("app_type")
        public String app_type = "";

        @SerializedName("app_version")
        public String app_version = "";

        @SerializedName("device_id")
        public String device_id = "";

        @SerializedName("public_key")
        public String public_key = "";

        @SerializedName("email")
        public String email = "";

        @SerializedName("createdAt")
        public int createdAt = 0;

        @SerializedName("updatedAt")
        public int updatedAt = 0;
    }
}
