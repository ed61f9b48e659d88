/*
 * Gson-mapped request in which check_only is a boolean. get_slogan, get_background and get_title
 * are strings holding "false", so they serialise as JSON strings rather than booleans.
 */
package bramevio.trueme.cloud.ruby.model;

import com.google.gson.annotations.SerializedName;

public class DownloadCISFilesPayload {
    @SerializedName("check_only")
    public boolean check_only = false;
    @SerializedName("get_slogan")
    public String get_slogan = "false";
    @SerializedName("get_background")
    public String get_background = "false";
    @SerializedName("get_title")
    public String get_title = "false";
}
