/*
 * Response carrying an avatar index with its request id and timestamp.
 */
package bramevio.trueme.cloud.ruby.model;

import com.google.gson.annotations.SerializedName;

// APIs - GetAccountAvatarIndex
public class GetAccountAvatarIndexResp
{
    @SerializedName("reqId")
    public String reqId = "";

    /**
     * Starts at 1, so a reply without avatar_idx yields index 1 rather than 0.
     */
    @SerializedName("avatar_idx")
    public int avatar_idx = 1;

    @SerializedName("timestamp")
    public int timestamp = 0;
}
