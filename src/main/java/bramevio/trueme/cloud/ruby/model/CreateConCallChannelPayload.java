/*
 * Gson-mapped request describing a conference call channel to create. It carries the request id,
 * transaction, region, the appID and certificate, channel and token, the uid, a counts value, the
 * platform and the media type. The constructor is the only one and copies its arguments into these
 * fields.
 */
package bramevio.trueme.cloud.ruby.model;

import com.google.gson.annotations.SerializedName;

public class CreateConCallChannelPayload {
    @SerializedName("reqID")
    public String reqID;
    @SerializedName("transaction")
    public String transaction;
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
    @SerializedName("uid")
    public int uid;
    @SerializedName("counts")
    public int counts;
    @SerializedName("appID")
    public String appID;
    @SerializedName("platform")
    public String platform;

    /**
     * Parameters are positional, and many consecutive ones are Strings (region, appID,
     * certificate, channel, token), so the compiler cannot catch swapped arguments; callType is
     * stored in media and serialised under "media".
     */
    public CreateConCallChannelPayload(String reqID, String transaction, int counts, String region, String appID, String certificate, String channel, String token,
                                       int uid, int ttl, String platform, String callType) {
        this.reqID = reqID;
        this.transaction = transaction;
        this.counts = counts;
        this.region = region;
        this.appID = appID;
        this.certificate = certificate;
        this.channel = channel;
        this.token = token;
        this.uid = uid;
        this.platform = platform;
        this.media = callType;
    }
}
