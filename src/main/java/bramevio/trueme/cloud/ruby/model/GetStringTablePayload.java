/*
 * Request body naming the app, platform, language and deploy stage, plus a request id. All start
 * empty, so unset fields go out as empty strings.
 */
package bramevio.trueme.cloud.ruby.model;

import com.google.gson.annotations.SerializedName;

// APIs - GetStringTable
public class GetStringTablePayload {

    @SerializedName("reqId")
    public String reqId = "";

    @SerializedName("app_name")
    public String app_name = "";

    @SerializedName("app_platform")
    public String app_platform = "";

    @SerializedName("lang")
    public String lang = "";

    @SerializedName("deploy_stage")
    public String deploy_stage = "";
}
