/*
 * Gson-mapped record of one bulletin: identifiers, subject and body, integer time fields, a status
 * string, nested like data and a URL array; the post list responses in this package embed it.
 */
package bramevio.trueme.cloud.ruby.model.rr2;

import com.google.gson.annotations.SerializedName;

public class BulletinInfo {

    @SerializedName("id")
    public int id = 0;
    @SerializedName("rr2_uid")
    public String rr2_uid = "";
    @SerializedName("iid")
    public int iid = 0;
    @SerializedName("subject")
    public String subject = "";
    @SerializedName("content")
    public String content = "";
    @SerializedName("createdAt")
    public int createdAt = 0;
    @SerializedName("updatedAt")
    public int updatedAt = 0;
    @SerializedName("expiry")
    public int expiry = 0;
    @SerializedName("status")
    public String status = "";
    @SerializedName("like_counts")
    public LikeCounts like_counts;
    @SerializedName("my_like")
    public MyLike my_like;
    /**
     * Null, not empty, when the key is absent.
     */
    @SerializedName("fs_urls")
    public String[] fs_urls;

    public boolean burn_it = false;
}
