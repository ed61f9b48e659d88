/*
 * Request body for a like update, holding a LikeAction value with rr2_uuid, iid and bulletin_id.
 */
package bramevio.trueme.cloud.ruby.model.rr2;

import com.google.gson.annotations.SerializedName;

public class UpdateLikesPayload {

	/**
	 * Null unless set, and default Gson then omits the key.
	 */
	@SerializedName("action")
	public LikeAction action;

	@SerializedName("rr2_uuid")
	public String rr2_uuid = "";
	@SerializedName("iid")
	public int iid = 0;
	@SerializedName("bulletin_id")
	public int bulletin_id = 0;
}
