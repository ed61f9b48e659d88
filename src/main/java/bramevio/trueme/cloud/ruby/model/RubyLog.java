/*
 * Holds one log entry from JSON: sender and receiver ids and names, content, type, a result flag
 * and a creation time.
 */
package bramevio.trueme.cloud.ruby.model;

import com.google.gson.annotations.SerializedName;

public class RubyLog {
    @SerializedName("AppName")
    public String AppName;
    @SerializedName("createdAt")
    public double createdAt;
    /**
     * Without an annotation, Gson maps this field by its own name, created, not from createdAt.
     */
    public long created;
    @SerializedName("result")
    public boolean result;
    @SerializedName("senderId")
    public String senderId;
    @SerializedName("receiverId")
    public String receiverId;
    @SerializedName("senderName")
    public String senderName;
    @SerializedName("receiverName")
    public String receiverName;
    @SerializedName("content")
    public String content;
    @SerializedName("type")
    public String type;
}
