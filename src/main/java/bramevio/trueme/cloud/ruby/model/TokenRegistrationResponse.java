/*
 * Gson shape of a token registration reply: tokens, role and account strings, a soft key, an array
 * of UserKeyItem keys, and a certificate whose content carries an email and a long timestamp.
 */
package bramevio.trueme.cloud.ruby.model;

import bramevio.trueme.model.models.SoftKeyItem;
import bramevio.trueme.model.models.UserKeyItem;

import com.google.gson.annotations.SerializedName;

public class TokenRegistrationResponse{
    @SerializedName("role") public String role;
    @SerializedName("token") public String token;
    @SerializedName("userToken") public String userToken;
    @SerializedName("softKey") public SoftKeyItem softKey;
    @SerializedName("r2Keys") public UserKeyItem[] r2Keys;
    @SerializedName("keyServerURL") public String keyServerURL;
    @SerializedName("certificate") public Certificate certificate;
    @SerializedName("challenge") public String challenge;
    @SerializedName("account") public String account;
    @SerializedName("traceId") public String traceId;
    /**
     * When the JSON lacks them, reOOBENeedPin stays false and avatarIdx stays 1, the same default
     * as the avatar payloads.
     */
    @SerializedName("reOOBENeedPin") public boolean reOOBENeedPin=false;
    @SerializedName("avatarIdx") public int avatarIdx=1;

    /**
     * Certificate and Content are inner classes, not static ones, so each instance is bound to an
     * enclosing TokenRegistrationResponse.
     */
    public class Certificate{
        @SerializedName("signature") public String signature;
        @SerializedName("content") public Content content;
    }

    public class Content{
        @SerializedName("email") public String email;
        @SerializedName("timestamp") public long timestamp;
    }
}
