/*
 * One entry in GetSecretTuplesPayload, pairing a receiver_uid with a file hash_code.
 */
package bramevio.trueme.cloud.ruby.model.d2.s3p2p;

import com.google.gson.annotations.SerializedName;

public class GetSecretTuplesFileItem {

    @SerializedName("receiver_uid")
    public String receiverUid;

    @SerializedName("hash_code")
    public String hashCode;

}
