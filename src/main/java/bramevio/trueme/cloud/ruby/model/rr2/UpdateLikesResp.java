/*
 * Reply pairing a LikeCounts object and a MyLike object, each null when its key is absent.
 */
package bramevio.trueme.cloud.ruby.model.rr2;

import com.google.gson.annotations.SerializedName;

public class UpdateLikesResp {

	@SerializedName("like_counts")
	public LikeCounts like_counts;

	@SerializedName("my_like")
	public MyLike my_like;
}
