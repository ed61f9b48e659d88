/*
 * Holds a single like total that Gson reads from the JSON key "like".
 */
package bramevio.trueme.cloud.ruby.model.rr2;

import com.google.gson.annotations.SerializedName;

public class LikeCounts {

	@SerializedName("like")
	public int like = 0;
}
