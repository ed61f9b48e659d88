/*
 * Pairs one bulletin with its my_like entry; GetSubscribedPostsResp carries arrays of these for
 * each uid.
 */
package bramevio.trueme.cloud.ruby.model.rr2;

import com.google.gson.annotations.SerializedName;

public class Bulletins {

    @SerializedName("bulletin_info")
    public BulletinInfo bulletin_info;

    @SerializedName("my_like")
    public MyLike my_like;
}
