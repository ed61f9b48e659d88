/*
 * Request body naming a store both by int id and by name; an unset store_id goes out as 0.
 */
package bramevio.trueme.cloud.ruby.model.d2.r2d2;

import com.google.gson.annotations.SerializedName;

public class GetStoreNotificationAccountsPayload {
    @SerializedName("store_id")
    public int store_id;
    @SerializedName("store_name")
    public String store_name;
}
