/*
 * Gson-mapped page of contacts with total, offset and count counters, an avatar_idx and a code
 * string; contacts stays null when absent while the other fields default to 0 or "".
 */
package bramevio.trueme.cloud.ruby.model;

import com.google.gson.annotations.SerializedName;

public class AccountWithUserToken {
    @SerializedName("total")
    public int total = 0;
    @SerializedName("offset")
    public int offset = 0;
    @SerializedName("count")
    public int count = 0;
    @SerializedName("contacts")
    public Account[] contacts;
    @SerializedName("avatar_idx")
    public int avatar_idx = 0;
    @SerializedName("code")
    public String code = "";
}
