/*
 * Ticket icon download response giving the file's path, name, size and ticket type; unlike its
 * neighbours it has no reqId field.
 */
package bramevio.trueme.cloud.ruby.model.rr2;

import com.google.gson.annotations.SerializedName;

public class DownloadRR2TicketIconResp {

    @SerializedName("file_path")
    public String file_path = "";

    @SerializedName("file_name")
    public String file_name = "";

    @SerializedName("file_size")
    public int file_size = 0;

    @SerializedName("ticket_type")
    public String ticket_type = "";

    @SerializedName("timestamp")
    public int timestamp = 0;

    @SerializedName("working_ms")
    public int working_ms = 0;
}
