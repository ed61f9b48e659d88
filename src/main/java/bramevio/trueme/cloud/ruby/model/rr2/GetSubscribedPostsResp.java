/*
 * Subscribed posts grouped by account: each nested List entry pairs an rr2_uid with its Bulletins
 * array, beside the common envelope.
 */
package bramevio.trueme.cloud.ruby.model.rr2;

import com.google.gson.annotations.SerializedName;

public class GetSubscribedPostsResp {

    @SerializedName("reqId")
    public String reqId = "";

    @SerializedName("timestamp")
    public int timestamp = 0;

    @SerializedName("working_ms")
    public int working_ms = 0;

    @SerializedName("list")
    public List[] list;

    /**
     * Shadows java.util.List inside this class.
     */
    public class List {
        @SerializedName("rr2_uid")
        public String rr2_uid = "";

        @SerializedName("bulletins")
        public Bulletins[] bulletins;
    }
}
