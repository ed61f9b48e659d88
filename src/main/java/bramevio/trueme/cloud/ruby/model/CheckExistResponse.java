/*
 * Gson-mapped existence check holding an exist flag, a nested Account, a code, expired (default
 * false) and avatar_idx, which defaults to 1 as in Account.
 */
package bramevio.trueme.cloud.ruby.model;

import com.google.gson.annotations.SerializedName;

public class CheckExistResponse {
    @SerializedName("code")
    public String code;
    @SerializedName("account")
    public Account account;
    @SerializedName("exist")
    public boolean exist;
    @SerializedName("expired")
    public boolean expired = false;
    @SerializedName("avatar_idx")
    public int avatar_idx = 1;
}
