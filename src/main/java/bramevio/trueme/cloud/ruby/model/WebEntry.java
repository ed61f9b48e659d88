/*
 * Three string fields that Gson fills from matching JSON keys; any absent key leaves its field
 * null.
 */
package bramevio.trueme.cloud.ruby.model;

import com.google.gson.annotations.SerializedName;

public class WebEntry {
    @SerializedName("title")
    public String title;
    @SerializedName("url")
    public String url;
    @SerializedName("thumbnail")
    public String thumbnail;
}
