/*
 * Gson holder for a single long licenseExpiry, which is 0 when the key is absent.
 */
package bramevio.trueme.cloud.ruby.model;

import com.google.gson.annotations.SerializedName;

public class UpdateUserKeysResponse{
    @SerializedName("licenseExpiry") public long licenseExpiry;
}
