/*
 * Gson record of one file's sharing state: its path and hash, decrypt-out and remove-copy flags,
 * download and share counters, owner, last downloader and share target. The initializers supply
 * the defaults when keys are missing.
 */
package bramevio.trueme.cloud.ruby.model.d2.s3p2p;

import com.google.gson.annotations.SerializedName;

public class X3FileQuota {

    @SerializedName("file_path")
    public String filePath;


    @SerializedName("file_sha1")
    public String fileSha1;

    @SerializedName("decrypt_out")
    public  boolean decryptOut = false;


    @SerializedName("remove_copy")
    public  boolean removeCopy = false;


    @SerializedName("download_counts")
    public  int downloadCounts = 0;

    /**
     * downloadAt and fileTimestamp are long but sharedAt is int, so these time fields have
     * different ranges.
     */
    @SerializedName("download_at")
    public  long downloadAt;


    @SerializedName("sharedAt")
    public int sharedAt = 0;

    @SerializedName("file_timestamp")
    public long fileTimestamp; // default 0

    @SerializedName("shared_counts")
    public int shared_counts = 0;


    @SerializedName("file_owner")
    public String fileOwner = "";    //   default ""

    @SerializedName("last_downloader")
    public String lastDownloader = "";   //  default ""

    /**
     * shared_to and p2p_file_name have no initializer, so they stay null when absent.
     */
    @SerializedName("shared_to")
    public  String shared_to;

    @SerializedName("p2p_file_name")
    public  String p2p_file_name;


}
