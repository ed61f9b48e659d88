/*
 * Gson-mapped reply with a files name array. file_infos is typed Object, so Gson fills it with
 * generic maps, lists, strings or numbers, and readers must cast.
 */
package bramevio.trueme.cloud.ruby.model;

import com.google.gson.annotations.SerializedName;

public class DownloadCISFilesResp {
    @SerializedName("files")
    public String[] files;
    @SerializedName("file_infos")
    public Object file_infos;
}
