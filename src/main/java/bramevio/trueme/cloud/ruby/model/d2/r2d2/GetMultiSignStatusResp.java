/*
 * Gson reads a JSON reply into these fields; the constructor sets every string to empty and every
 * int to zero, so counts and participants are the only fields that stay null when their keys are
 * missing.
 */
package bramevio.trueme.cloud.ruby.model.d2.r2d2;

import bramevio.trueme.cloud.ruby.model.d2.MelreZaBalanceCounts;

import com.google.gson.annotations.SerializedName;

public class GetMultiSignStatusResp {
    /**
     * agree_no, disagree_no and goal_keeper_number are plain ints copied from the reply, and this
     * class does no counting or comparison of its own.
     */
    @SerializedName("agree_no")
    public int agree_no;
    @SerializedName("auth_id")
    public String auth_id;
    @SerializedName("counts")
    public MelreZaBalanceCounts counts;
    @SerializedName("disagree_no")
    public int disagree_no;
    @SerializedName("expiry")
    public int expiry;
    @SerializedName("goal_keeper_number")
    public int goal_keeper_number;
    @SerializedName("initiator")
    public String initiator;
    @SerializedName("issued_at")
    public int issued_at;
    @SerializedName("note")
    public String note;
    /**
     * Entries come from the participants JSON array; each one sets only account to empty, so note
     * and option stay null and timestamp stays zero when an entry lacks them.
     */
    @SerializedName("participants")
    public Participants[] participants;
    @SerializedName("reqId")
    public String reqId;
    @SerializedName("target_address")
    public String target_address;
    @SerializedName("timestamp")
    public int timestamp;
    @SerializedName("token_display_name")
    public String token_display_name;
    @SerializedName("topic")
    public String topic;
    @SerializedName("withdraw_address")
    public String withdraw_address;
    /**
     * withdraw_walletid, issued_at and expiry are ints capped at 2147483647, and a larger number
     * in the JSON fails to parse.
     */
    @SerializedName("withdraw_walletid")
    public int withdraw_walletid;
    /**
     * The timing key is working_time_ms here, not working_ms.
     */
    @SerializedName("working_time_ms")
    public int working_time_ms;

    public class Participants {
        @SerializedName("account")
        public String account;
        @SerializedName("note")
        public String note;
        @SerializedName("option")
        public String option;
        @SerializedName("timestamp")
        public int timestamp;

        public Participants() {
            this.account = "";
        }
    }

    public GetMultiSignStatusResp() {
        this.agree_no = 0;
        this.auth_id = "";
        this.disagree_no = 0;
        this.expiry = 0;
        this.goal_keeper_number = 0;
        this.initiator = "";
        this.issued_at = 0;
        this.note = "";
        this.reqId = "";
        this.target_address = "";
        this.token_display_name = "";
        this.topic = "";
        this.withdraw_address = "";
        this.withdraw_walletid = 0;
        this.timestamp = 0;
        this.working_time_ms = 0;
    }
}
