/*
 * Subscribed RR2 list response: the common envelope plus nested List records with id, uid, alias,
 * KYC id, verification flag, fan count, key details, email and int timestamps.
 */
package bramevio.trueme.cloud.ruby.model.rr2;

import com.google.gson.annotations.SerializedName;

public class GetSubscribedRR2ListResp {

    @SerializedName("reqId")
    public String reqId = "";

    @SerializedName("timestamp")
    public int timestamp = 0;

    @SerializedName("working_ms")
    public int working_ms = 0;

    /**
     * Null, not empty, when the list key is absent.
     */
    @SerializedName("list")
    public List[] list;

    /**
     * Shadows java.util.List here; build one by hand with resp.new List().
     */
    public class List {
        @SerializedName("id")
        public int id = 0;

        @SerializedName("uid")
        public String uid = "";

        @SerializedName("is_RR2")
        public boolean is_RR2 = false;

        @SerializedName("rr2_alias")
        public String rr2_alias = "";

        @SerializedName("kyc_id")
        public int kyc_id = 0;

        /**
         * Initialized to true, whereas is_RR2 starts false, so an entry built with new List()
         * reads as verified until assigned.
         */
        @SerializedName("tweeter_verified")
        public boolean tweeter_verified = true;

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
