/*
 * Response listing RR2 entries for auto-subscription: the common envelope plus an array of nested
 * List records, each carrying identity, KYC, verification, fan count, key and timestamp fields.
 */
package bramevio.trueme.cloud.ruby.model.rr2;

import com.google.gson.annotations.SerializedName;

public class GetAutoSubscribeRR2ListResp {

    @SerializedName("reqId")
    public String reqId = "";

    @SerializedName("timestamp")
    public int timestamp = 0;

    @SerializedName("working_ms")
    public int working_ms = 0;

    /**
     * Null rather than empty when the response has no list key, so check it before iterating.
     */
    @SerializedName("list")
    public List[] list;

    /**
     * Non-static inner class that shadows java.util.List inside this file; building one by hand
     * needs an outer instance, as resp.new List().
     */
    public class List {
        @SerializedName("id")
        public int id = 0;

        @SerializedName("rr2_uid")
        public String rr2_uid = "";

        @SerializedName("is_RR2")
        public boolean is_RR2 = false;

        @SerializedName("rr2_alias")
        public String rr2_alias = "";

        @SerializedName("rr2_email")
        public String rr2_email = "";

        @SerializedName("kyc_id")
        public int kyc_id = 0;

        @SerializedName("verified")
        public boolean verified = false;

        @SerializedName("fan_count")
        public int fan_count = 0;

        @SerializedName("public_key")
        public String public_key = "";

        @SerializedName("keyserver")
        public String keyserver = "";

        @SerializedName("email")
        public String email = "";

        @SerializedName("createdAt")
        public int createdAt = 0;

        @SerializedName("updatedAt")
        public int updatedAt = 0;
    }

}
