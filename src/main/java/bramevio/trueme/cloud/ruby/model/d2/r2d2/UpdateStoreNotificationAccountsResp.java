/*
 * Gson reply holding a request id and the store's notification accounts as strings.
 */
package bramevio.trueme.cloud.ruby.model.d2.r2d2;

import com.google.gson.annotations.SerializedName;

public class UpdateStoreNotificationAccountsResp {
    @SerializedName("reqId")
    public String reqId;
    @SerializedName("accounts")
    public String[] accounts;
}
