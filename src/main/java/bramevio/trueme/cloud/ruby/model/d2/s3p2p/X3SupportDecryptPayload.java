/*
 * Gson request body that names a file by hash, path and name, and gives a new owner with uid and
 * public key, a group, and a secret tuple.
 */
package bramevio.trueme.cloud.ruby.model.d2.s3p2p;

import com.google.gson.annotations.SerializedName;

public class X3SupportDecryptPayload {

    @SerializedName("file_sha1")
    public String fileSha1;

    @SerializedName("file_path")
    public String filePath;

    @SerializedName("file_name")
    public String fileName;

    @SerializedName("new_owner")
    public String newOwner;

    /**
     * Unlike the fields around it, the Java name keeps the snake_case key.
     */
    @SerializedName("new_owner_uid")
    public String new_owner_uid;

    @SerializedName("group_id")
    public String groupId;


    @SerializedName("new_owner_publickey")
    public String newOwnerPublicKey;



    @SerializedName("secret_tuple")
    public SecretTuple secretTuple;

    /**
     * Uses the same JSON keys as X3SecretTuple but is a separate type, so moving values between
     * the two means copying field by field. A key change must be made in both.
     */
    public static class SecretTuple {

        @SerializedName("uid")
        public String uid;

        @SerializedName("encryptedKey")
        public String encryptedKey;

        @SerializedName("EphemeralPublicKey")
        public String ephemeralPublicKey;

        @SerializedName("AESContentIV")
        public String aesContentIV;

        @SerializedName("SelfPublicKey")
        public String selfPublicKey;
    }
}
