/*
 * Gson-mapped reply using the same two keys, r9_usertoken and password, each defaulting to "".
 */
package bramevio.trueme.cloud.ruby.model;

import com.google.gson.annotations.SerializedName;

public class DeleteR2AccountResp {
    @SerializedName("r9_usertoken")
    public String r9_usertoken = "";
    @SerializedName("password")
    public String password = "";
}
