/*
 * Avatar list response: the common envelope plus files, a String array that stays null when the
 * key is missing.
 */
package bramevio.trueme.cloud.ruby.model.rr2;

import com.google.gson.annotations.SerializedName;

public class GetAvatarListResp {

    @SerializedName("reqId")
    public String reqId = "";

    @SerializedName("timestamp")
    public int timestamp = 0;

    @SerializedName("working_ms")
    public int working_ms = 0;

    @SerializedName("files")
    public String[] files;
}
