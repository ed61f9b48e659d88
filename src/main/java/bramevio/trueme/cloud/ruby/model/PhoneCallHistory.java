/*
 * One call history entry: the caller and a long createdAt value.
 */
package bramevio.trueme.cloud.ruby.model;

import com.google.gson.annotations.SerializedName;

// Phone call history record
public class PhoneCallHistory
{
    @SerializedName("caller")
    public String caller;

    @SerializedName("createdAt")
    public long createdAt;
}
