/*
 * Request body for a bulletin with subject and content text, plus a burn_it flag that defaults to
 * false.
 */
package bramevio.trueme.cloud.ruby.model.rr2;

import com.google.gson.annotations.SerializedName;

public class UploadBulletinPayload {

	@SerializedName("content")
	public String content = "";

	@SerializedName("subject")
	public String subject = "";

	@SerializedName("burn_it")
	public boolean burn_it = false;

}
