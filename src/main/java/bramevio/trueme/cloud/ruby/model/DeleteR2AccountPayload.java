/*
 * Gson-mapped request carrying r9_usertoken and password strings, both "" until set.
 */
package bramevio.trueme.cloud.ruby.model;

import com.google.gson.annotations.SerializedName;

public class DeleteR2AccountPayload {
    @SerializedName("r9_usertoken")
    public String r9_usertoken = "";
    @SerializedName("password")
    public String password = "";
}
