/*
 * Gson reads a JSON reply into these fields; the defaults come from field initializers, not a
 * constructor, and Java runs them when the implicit no-argument constructor builds the object.
 */
package bramevio.trueme.cloud.ruby.model.d2.r2d2;

import com.google.gson.annotations.SerializedName;

public class CreateRedeemURLResp {
    /**
     * urls has no initializer, so it is null when the reply lacks that key.
     */
    @SerializedName("urls")
    public Urls[] urls;
    @SerializedName("shared_link_counts")
    public int shared_link_counts = 0;
    @SerializedName("reqId")
    public String reqId = "";
    @SerializedName("timestamp")
    public int timestamp = 0;

    public class Urls {
        @SerializedName("no")
        public String no;
        @SerializedName("url")
        public String url;
        @SerializedName("ticket_expiry")
        public int ticket_expiry;

        public Urls() {
            this.no = "";
            this.url = "";
            this.ticket_expiry = 0;
        }
    }
}
