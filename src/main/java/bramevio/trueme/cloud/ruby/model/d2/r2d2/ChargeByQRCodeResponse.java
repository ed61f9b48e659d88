/*
 * Gson reads a JSON reply into these fields; counts and counts_left are nested objects of two
 * static classes with identical keys and defaults, and because they are static, Gson can create
 * them without an outer instance.
 */
package bramevio.trueme.cloud.ruby.model.d2.r2d2;

import com.google.gson.annotations.SerializedName;

public class ChargeByQRCodeResponse {
    @SerializedName("counts")
    public Counts counts;
    @SerializedName("counts_left")
    public CountsLeft counts_left;
    @SerializedName("reqId")
    public String reqId;
    @SerializedName("type")
    public String type;
    @SerializedName("timestamp")
    public int timestamp;

    /**
     * valid starts true, so it is true when the JSON object has no valid key, while exp and value
     * start at zero and empty.
     */
    public static class Counts {
        @SerializedName("exp")
        public int exp;
        @SerializedName("valid")
        public boolean valid;
        @SerializedName("value")
        public String value;

        public Counts() {
            this.exp = 0;
            this.valid = true;
            this.value = "";
        }
    }

    public static class CountsLeft {
        @SerializedName("exp")
        public int exp;
        @SerializedName("valid")
        public boolean valid;
        @SerializedName("value")
        public String value;

        public CountsLeft() {
            this.exp = 0;
            this.valid = true;
            this.value = "";
        }
    }

    public ChargeByQRCodeResponse() {
        this.reqId = "";
        this.type = "r2d2";
        this.timestamp = 0;
    }
}
