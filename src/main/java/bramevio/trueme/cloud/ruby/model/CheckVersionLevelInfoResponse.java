/*
 * Gson-mapped version info whose API levels arrive as strings (default ""), so any numeric
 * comparison needs parsing first; deploy_stage is also a string.
 */
package bramevio.trueme.cloud.ruby.model;

import com.google.gson.annotations.SerializedName;

public class CheckVersionLevelInfoResponse {
    @SerializedName("miniumAPIlevel")
    public String miniumAPIlevel = "";
    @SerializedName("targetAPIlevel")
    public String targetAPIlevel = "";
    @SerializedName("deploy_stage")
    public String deploy_stage = "";
}
