/*
 * Gson-mapped description of a created conference call channel. It carries the same fields as the
 * create request, plus createdAt and ttl. The constructor fills every field except reqID, which
 * keeps its initial "".
 */
package bramevio.trueme.cloud.ruby.model;

import com.google.gson.annotations.SerializedName;

public class CreateConCallChannelResponse {
    @SerializedName("reqID")
    public String reqID = "";
    @SerializedName("transaction")
    public String transaction;
    @SerializedName("createdAt")
    public int createdAt;
    @SerializedName("region")
    public String region;
    @SerializedName("certificate")
    public String certificate;
    @SerializedName("channel")
    public String channel;
    @SerializedName("token")
    public String token;
    @SerializedName("media")
    public String media;
    @SerializedName("ttl")
    public int ttl;
    @SerializedName("uid")
    public int uid;
    @SerializedName("counts")
    public int counts;
    @SerializedName("appID")
    public String appID;
    @SerializedName("platform")
    public String platform;

    /**
     * The parameter order differs from CreateConCallChannelPayload's: here appID, channel and
     * token come before region and certificate. Calls must follow this order, not the payload's.
     * callType is stored in media.
     */
    public CreateConCallChannelResponse(String transaction, int createdAt, int counts, String appID, String channel, String token,
                                        String region, String certificate, int uid, int ttl, String platform, String callType) {
        this.transaction = transaction;
        this.createdAt = createdAt;
        this.counts = counts;
        this.region = region;
        this.appID = appID;
        this.certificate = certificate;
        this.channel = channel;
        this.token = token;
        this.uid = uid;
        this.ttl = ttl;
        this.platform = platform;
        this.media = callType;
    }
}
