/*
 * Request body of three ints that Gson writes to JSON; all start at zero, the value Java gives an
 * int field anyway, so each key is written as 0 until set.
 */
package bramevio.trueme.cloud.ruby.model.d2.r2d2;

import com.google.gson.annotations.SerializedName;

public class GetR2BoxAuth52Payload {
    @SerializedName("limit")
    public int limit;
    @SerializedName("offset")
    public int offset;
    @SerializedName("startAt")
    public int startAt;

    public GetR2BoxAuth52Payload() {
        this.limit = 0;
        this.offset = 0;
        this.startAt = 0;
    }
}
