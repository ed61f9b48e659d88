/*
 * Gson message for a backup call. cat and cmd have fixed defaults, while from, callTo and
 * durationMs start empty.
 */
package bramevio.trueme.cloud.ruby.model.enterprise;

import com.google.gson.annotations.SerializedName;

public class P2PBackUpR2Call {
    public P2PBackUpR2Call() {
    }
    @SerializedName("cat")
    public String cat = "p2pbackup";
    @SerializedName("cmd")
    public String cmd = "backup_call";
    @SerializedName("from")
    public String from = "";
    @SerializedName("callTo")
    public String callTo = "";
    /**
     * durationMs is a string, so callers format the number themselves and it is sent quoted.
     */
    @SerializedName("durationMs")
    public String durationMs = "";
}
