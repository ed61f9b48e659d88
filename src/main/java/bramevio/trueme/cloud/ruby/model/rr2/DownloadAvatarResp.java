/*
 * Avatar download response: the shared reqId, timestamp and working_ms envelope plus the file's
 * name and int size.
 */
package bramevio.trueme.cloud.ruby.model.rr2;

import com.google.gson.annotations.SerializedName;

public class DownloadAvatarResp {

    @SerializedName("reqId")
    public String reqId = "";

    @SerializedName("timestamp")
    public int timestamp = 0;

    @SerializedName("working_ms")
    public int working_ms = 0;

    /**
     * Stored as int, so a value past 2147483647 makes Gson throw while parsing.
     */
    @SerializedName("size")
    public int size = 0;

    @SerializedName("name")
    public String name = "";
}
