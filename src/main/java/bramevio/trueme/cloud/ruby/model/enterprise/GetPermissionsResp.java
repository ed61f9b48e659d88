/*
 * Gson response holding the sender and receiver permission sets plus timing fields, which default
 * to 0 when absent.
 */
package bramevio.trueme.cloud.ruby.model.enterprise;

import com.google.gson.annotations.SerializedName;

public class GetPermissionsResp
{
    @SerializedName("timestamp")
    public int timestamp = 0;

    @SerializedName("working_ms")
    public int working_ms = 0;

    @SerializedName("sender")
    public R2BackUpPermissions sender;

    @SerializedName("receiver")
    public R2BackUpPermissions receiver;
}
