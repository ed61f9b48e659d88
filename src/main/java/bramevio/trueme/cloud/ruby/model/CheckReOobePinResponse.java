/*
 * Gson-mapped PIN check result with a pass flag and tries and max_try counters; these default to
 * false, 0 and "" when absent.
 */
package bramevio.trueme.cloud.ruby.model;

import com.google.gson.annotations.SerializedName;

public class CheckReOobePinResponse {
    @SerializedName("reqId")
    public String reqId = "";
    @SerializedName("max_try")
    public int max_try = 0;
    @SerializedName("pass")
    public boolean pass = false;
    @SerializedName("tries")
    public int tries = 0;
}
