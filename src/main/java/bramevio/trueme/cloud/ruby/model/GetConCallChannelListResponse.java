/*
 * Response listing conference call channels. Each List element records the channel, transaction,
 * region, status, charged amount, initial and final counts, start and end times as strings,
 * duration and media. The nested List shares its simple name with java.util.List, so code using
 * both must qualify one of them. list stays null when the JSON has no list key.
 */
package bramevio.trueme.cloud.ruby.model;

import com.google.gson.annotations.SerializedName;

// APIs - GetConCallChannelList
public class GetConCallChannelListResponse
{
    public static class List
    {
        @SerializedName("channel")
        public String channel      = "";

        @SerializedName("reqID")
        public String reqID      = "";

        @SerializedName("transaction")
        public String transaction        = "";

        @SerializedName("region")
        public String region    = "";

        @SerializedName("status")
        public String status       = "";

        @SerializedName("charged")
        public int charged        = 0;

        @SerializedName("initial_counts")
        public int initial_counts  = 0;

        @SerializedName("final_counts")
        public int final_counts  = 0;

        @SerializedName("startAt")
        public String startAt    = "";

        @SerializedName("endAt")
        public String endAt = "";

        @SerializedName("duration")
        public int duration = 0;

        @SerializedName("media")
        public String media    = "";
    }

    @SerializedName("reqID")
    public String reqID;

    @SerializedName("list")
    public List[] list;
}
