/*
 * Gson holder that pairs a public key with a credential string; both stay null when absent.
 */
package bramevio.trueme.cloud.ruby.model;

import com.google.gson.annotations.SerializedName;

public class ServiceCredential {
    @SerializedName("publicKey") public String publicKey;
    @SerializedName("credential") public String credential;
}
