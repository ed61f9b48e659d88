/*
 * Response to the own-posts query: two arrays, list and burn_list, of the same nested List type
 * pairing a BulletinInfo with a MyLike.
 */
package bramevio.trueme.cloud.ruby.model.rr2;

import com.google.gson.annotations.SerializedName;

public class GetRR2SelfPostResp {

    @SerializedName("reqId")
    public String reqId = "";

    @SerializedName("timestamp")
    public int timestamp = 0;

    @SerializedName("working_ms")
    public int working_ms = 0;

    @SerializedName("list")
    public List[] list;

    @SerializedName("burn_list")
    public List[] burn_list;

    /**
     * Shadows java.util.List within this class.
     */
    public class List {
        @SerializedName("bulletin_info")
        public BulletinInfo bulletin_info;

        @SerializedName("my_like")
        public MyLike my_like;
    }
}
