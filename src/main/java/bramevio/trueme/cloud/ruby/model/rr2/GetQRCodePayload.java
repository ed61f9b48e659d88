/*
 * Query body for listing QR codes: filter fields plus limit, offset and asc paging.
 */
package bramevio.trueme.cloud.ruby.model.rr2;

import com.google.gson.annotations.SerializedName;

public class GetQRCodePayload {

    @SerializedName("id")
    public int id = 0;

    @SerializedName("rr2_uid")
    public String rr2_uid = "";

    @SerializedName("code")
    public String code = "";

    @SerializedName("status")
    public String status = "";

    @SerializedName("type")
    public String type = "";

    @SerializedName("start_at")
    public int start_at = 0;

    @SerializedName("end_at")
    public int end_at = 0;

    /**
     * Every field has a non-null default, so a fresh instance sends limit 0, offset 0 and asc
     * false rather than leaving them out.
     */
    @SerializedName("limit")
    public int limit = 0;

    @SerializedName("offset")
    public int offset = 0;

    @SerializedName("asc")
    public boolean asc = false;
}
