/*
 * Response summarising transfers, with total and page counts and one Data block holding status,
 * credit, int timestamps, id and sender expiry.
 */
package bramevio.trueme.cloud.ruby.model;

import com.google.gson.annotations.SerializedName;

// APIs - GetTransferReportResponse
public class GetTransferReportResponse {
    public class Data {
        @SerializedName("status")
        public int status;

        @SerializedName("credit")
        public int credit;

        @SerializedName("createdAt")
        public int createdAt;

        @SerializedName("repliedAt")
        public int repliedAt;

        @SerializedName("id")
        public String id;

        @SerializedName("senderExpiry")
        public int senderExpiry;
    }

    @SerializedName("total")
    public int total;

    @SerializedName("pages")
    public int pages;

    public Data data;
}
