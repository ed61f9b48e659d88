/*
 * Gson-mapped pair of booleans, email and userKey, both false when absent.
 */
package bramevio.trueme.cloud.ruby.model;

import com.google.gson.annotations.SerializedName;

public class CheckRecoveryResponse {
    @SerializedName("email")
    public boolean email;
    @SerializedName("userKey")
    public boolean userKey;
}
