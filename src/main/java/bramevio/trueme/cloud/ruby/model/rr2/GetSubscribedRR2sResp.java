/*
 * Batch response for several subscribed accounts: the common envelope plus an array of nested List
 * records, each with fan id and status, alias, email, verification, fan count, three r9
 * identifiers and a nested Cap of capability flags.
 */
package bramevio.trueme.cloud.ruby.model.rr2;

import com.google.gson.annotations.SerializedName;

public class GetSubscribedRR2sResp {

    @SerializedName("reqId")
    public String reqId = "";

    @SerializedName("timestamp")
    public int timestamp = 0;

    @SerializedName("working_ms")
    public int working_ms = 0;

    @SerializedName("list")
    public List[] list;

    /**
     * Five boolean capability flags, each false unless the server sends true.
     */
    public class Cap {
        @SerializedName("canTextMessage")
        public boolean canTextMessage = false;

        @SerializedName("canVieoMessage")
        public boolean canVieoMessage = false;

        @SerializedName("canVoiceMessage")
        public boolean canVoiceMessage = false;

        @SerializedName("canMakeVoiceCall")
        public boolean canMakeVoiceCall = false;

        @SerializedName("canReadBulletin")
        public boolean canReadBulletin = false;
    }

    /**
     * Shadows java.util.List within this class; construct one by hand with resp.new List().
     */
    public class List {
        @SerializedName("fan_id")
        public int fan_id = 0;

        @SerializedName("rr2_uid")
        public String rr2_uid = "";

        @SerializedName("fan_status")
        public String fan_status = "";

        @SerializedName("rr2_alias")
        public String rr2_alias = "";

        @SerializedName("rr2_email")
        public String rr2_email = "";

        @SerializedName("verified")
        public boolean verified = false;

        @SerializedName("fan_count")
        public int fan_count = 0;

        @SerializedName("r9_domain_name")
        public String r9_domain_name = "";

        @SerializedName("r9_domain_uuid")
        public String r9_domain_uuid = "";

        @SerializedName("r9_usertoken_id")
        public String r9_usertoken_id = "";

        /**
         * Null when the entry has no cap key, so read its flags only after a null check.
         */
        @SerializedName("cap")
        public Cap cap;
    }
}
