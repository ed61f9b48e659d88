/*
 * Gson holder with only the publicKey key that ServiceCredential also uses.
 */
package bramevio.trueme.cloud.ruby.model;

import com.google.gson.annotations.SerializedName;

public class ServiceCredentialKey{
    @SerializedName("publicKey") public String publicKey;
}
