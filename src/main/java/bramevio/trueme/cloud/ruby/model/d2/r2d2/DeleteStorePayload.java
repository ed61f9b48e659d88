/*
 * Request body listing R2MelreZaStore entries; list stays null until set, and Gson omits it from
 * the JSON while it is null.
 */
package bramevio.trueme.cloud.ruby.model.d2.r2d2;

import com.google.gson.annotations.SerializedName;

public class DeleteStorePayload {
    @SerializedName("list")
    public R2MelreZaStore[] list;
    @SerializedName("reqId")
    public String reqId;

    public DeleteStorePayload() {
        this.reqId = "";
    }
}
