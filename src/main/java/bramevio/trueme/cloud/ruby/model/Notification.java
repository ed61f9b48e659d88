/*
 * Notification record with a long id, an int status, sender and receiver strings and content text.
 * Absent keys give 0 or null.
 */
package bramevio.trueme.cloud.ruby.model;

import com.google.gson.annotations.SerializedName;

// Notification record
public class Notification
{
    @SerializedName("id")
    public long id;

    @SerializedName("status")
    public int status;

    @SerializedName("sender")
    public String sender;

    @SerializedName("receiver")
    public String receiver;

    @SerializedName("content")
    public String content;
}
