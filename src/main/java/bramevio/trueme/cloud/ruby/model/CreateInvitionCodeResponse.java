/*
 * Gson-mapped reply echoing reqId and returning a key string; both are "" when absent.
 */
package bramevio.trueme.cloud.ruby.model;

import com.google.gson.annotations.SerializedName;

public class CreateInvitionCodeResponse {
    @SerializedName("reqId")
    public String reqId = "";
    @SerializedName("key")
    public String key = "";
}
