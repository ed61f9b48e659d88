/*
 * Response holding a list of strings with a request id and timestamp. list stays null if the key
 * is absent.
 */
package bramevio.trueme.cloud.ruby.model;

import com.google.gson.annotations.SerializedName;

// APIs - GetVipAccounts
public class GetVipAccounts
{
    @SerializedName("list")
    public String[] list;

    @SerializedName("reqId")
    public String reqId  = "";

    @SerializedName("timestamp")
    public int timestamp;
}
