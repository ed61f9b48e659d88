/*
 * Gson-mapped summary of an ended conference call channel. It reports the amount charged, counts
 * before and after, start and end text, duration and media. The constructor sets only reqID; the
 * other fields keep their initial values until Gson fills them.
 */
package bramevio.trueme.cloud.ruby.model;

import com.google.gson.annotations.SerializedName;

public class DeleteConCallChannelResponse {
    @SerializedName("reqID")
    public String reqID;
    @SerializedName("transaction")
    public String transaction = "";
    @SerializedName("region")
    public String region = "";
    @SerializedName("charged")
    public int charged = 0;
    /**
     * initial_counts is a String while final_counts is an int, so working out a difference between
     * them requires parsing the string first.
     */
    @SerializedName("initial_counts")
    public String initial_counts = "";
    @SerializedName("final_counts")
    public int final_counts;
    @SerializedName("startAt")
    public String startAt = "";
    @SerializedName("endAt")
    public String endAt = "";
    @SerializedName("duration")
    public int duration = 0;
    @SerializedName("media")
    public String media = "";

    /**
     * Only reqID comes from the argument; strings stay "" and numbers 0, including final_counts,
     * which has no initializer.
     */
    public DeleteConCallChannelResponse(String conCallId) {
        this.reqID = conCallId;
    }
}
