/*
 * Subscribed post response with the same shape as GetRR2SelfPostResp: list and burn_list arrays of
 * nested List entries, each pairing a BulletinInfo with a MyLike.
 */
package bramevio.trueme.cloud.ruby.model.rr2;

import com.google.gson.annotations.SerializedName;

public class GetSubscribedPostResp {

    @SerializedName("reqId")
    public String reqId = "";

    @SerializedName("timestamp")
    public int timestamp = 0;

    @SerializedName("working_ms")
    public int working_ms = 0;

    @SerializedName("list")
    public List[] list;

    /**
     * Null when absent, independently of list.
     */
    @SerializedName("burn_list")
    public List[] burn_list;

    public class List {
        @SerializedName("bulletin_info")
        public BulletinInfo bulletin_info;

        @SerializedName("my_like")
        public MyLike my_like;
    }
}
