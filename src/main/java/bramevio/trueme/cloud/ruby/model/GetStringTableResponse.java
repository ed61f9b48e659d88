/*
 * Response with a string table for one language and deploy stage.
 */
package bramevio.trueme.cloud.ruby.model;

import com.google.gson.annotations.SerializedName;

// APIs - GetStringTable
public class GetStringTableResponse {

    @SerializedName("reqId")
    public String reqId = "";

    @SerializedName("lang")
    public String lang = "";

    @SerializedName("deploy_stage")
    public String deploy_stage = "";

    /**
     * Declared as Object, so Gson turns a JSON object here into a map. An absent key leaves the
     * empty string.
     */
    @SerializedName("table")
    public Object table = "";
}
