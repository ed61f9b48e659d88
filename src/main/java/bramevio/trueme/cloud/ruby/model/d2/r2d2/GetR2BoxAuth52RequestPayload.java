/*
 * Request body with status and uuid, both starting empty, so Gson writes them as empty strings
 * until set.
 */
package bramevio.trueme.cloud.ruby.model.d2.r2d2;

import com.google.gson.annotations.SerializedName;

public class GetR2BoxAuth52RequestPayload {
    @SerializedName("status")
    public String status;
    @SerializedName("uuid")
    public String uuid;

    public GetR2BoxAuth52RequestPayload() {
        this.status = "";
        this.uuid = "";
    }
}
