/*
 * Request body sending request id, uuid and email, each an empty string until set.
 */
package bramevio.trueme.cloud.ruby.model;

import com.google.gson.annotations.SerializedName;

// APIs - PromoteQrcode
public class PromoteQrcodePayload
{
    @SerializedName("reqId")
    public String reqId = "";

    @SerializedName("uuid")
    public String uuid = "";

    @SerializedName("email")
    public String email = "";
}
