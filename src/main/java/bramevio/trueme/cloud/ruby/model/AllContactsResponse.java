/*
 * Gson-mapped contact page with total, offset and count plus an Account array; no initial values,
 * so absent keys give 0 or null.
 */
package bramevio.trueme.cloud.ruby.model;

import com.google.gson.annotations.SerializedName;

public class AllContactsResponse {
    @SerializedName("total")
    public int total;
    @SerializedName("offset")
    public int offset;
    @SerializedName("count")
    public int count;

    @SerializedName("contacts")
    public Account[] contacts;
}
