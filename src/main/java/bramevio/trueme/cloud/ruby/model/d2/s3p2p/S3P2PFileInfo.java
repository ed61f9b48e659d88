/*
 * One file record, used in the deletion and list-all replies, holding owner, group, sizes, expiry,
 * batch status and a target_emails list. Three checks compare it with local data. One asks whether
 * a FileItem's path or link target contains the owner. The other two ask whether a given email
 * equals any target email, or whether such a path contains one.
 */
package bramevio.trueme.cloud.ruby.model.d2.s3p2p;

import android.text.TextUtils;

import app.filelist.FileItem;

import com.google.gson.annotations.SerializedName;

public class S3P2PFileInfo {

    @SerializedName("file_path")
    public String filePath;

    @SerializedName("p2p_file_name")
    public String p2p_file_name;

    @SerializedName("file_sha1")
    public String fileSha1;

    @SerializedName("link_to_sha1")
    public String link_to_sha1;

    @SerializedName("file_name")
    public String fileName;

    @SerializedName("file_size")
    public long fileSize;

    @SerializedName("upload_bytes")
    public long uploadBytes;

    @SerializedName("download_bytes")
    public long downloadBytes;

    @SerializedName("file_expire_at")
    public long fileExpireAt;

    @SerializedName("file_timestamp")
    public long fileTimestamp;

    @SerializedName("x3_batch_status")
    public X3BatchStatus x3_batch_status;

    @SerializedName("owner")
    public String owner;

    @SerializedName("group_id")
    public String groupId;

    @SerializedName("is_owner")
    public boolean isOwner;

    @SerializedName("storage_class")
    public String storageClass;

    @SerializedName("mobile_preview")
    public MobilePreview mobilePreview;

    @SerializedName("target_emails")
    public String[] target_emails;

    /**
     * Gson uses the implicit no-arg constructor, so this false, like the empty type below, stays
     * in place when the key is absent.
     */
    @SerializedName("decrypt_out")
    public boolean decrypt_out = false;

    @SerializedName("type")
    public String type = "";

    /**
     * A substring test, not equality. With owner "u1", the path "/files/u1/doc.txt" matches, and
     * so does "/files/u10/doc.txt". The path is tried before the link target. Owner must be
     * non-null, since String.contains throws on null.
     */
    public boolean hasOwner(FileItem item) {

        if (!TextUtils.isEmpty(item.getPath()) && item.getPath().contains(owner)) {
            return true;
        }

        if (!TextUtils.isEmpty(item.getLinkTarget()) && item.getLinkTarget().contains(owner)) {
            return true;
        }

        return false;

    }

    /**
     * Compares whole values ignoring case, so "ABC" matches "abc". A null target_emails yields
     * false, and email must be non-null once any entry exists.
     */
    public boolean hasTargetMail(String email) {

        if (target_emails != null) {

            for (String target_email : target_emails) {

                if (email.equalsIgnoreCase(target_email)) {
                    return true;
                }

            }

        }

        return false;

    }

    /**
     * Unlike the String overload, this runs case-sensitive substring tests of each target email
     * against the path first, then the link target, returning on the first hit.
     */
    public boolean hasTargetMail(FileItem item) {

        if (target_emails != null) {

            for (String target_email : target_emails) {

                if (!TextUtils.isEmpty(item.getPath()) && item.getPath().contains(target_email)) {
                    return true;
                }

                if (!TextUtils.isEmpty(item.getLinkTarget()) && item.getLinkTarget().contains(target_email)) {
                    return true;
                }
            }

        }

        return false;

    }

    static public class MobilePreview {

        @SerializedName("preview")
        public boolean preview;

        @SerializedName("file_extenstion")
        public String fileExtension;
    }

    static public class X3BatchStatus {

        @SerializedName("status")
        public String status;

        @SerializedName("redis_key")
        public String redis_key;

    }


}
