/*
 * Gson model of an encrypted key tuple: uid, encrypted key, ephemeral and self public keys, and
 * content IV, all strings under capitalized JSON keys.
 */
package bramevio.trueme.cloud.ruby.model.d2.s3p2p;

import com.google.gson.annotations.SerializedName;

public class X3SecretTuple {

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
