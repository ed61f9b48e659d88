/*
 * Status reply that adds licenseExpiry to the status and message keys that Status also has.
 */
package bramevio.trueme.cloud.ruby.model;

import com.google.gson.annotations.SerializedName;

public class UpdateUserKeysStatus{
    @SerializedName("status") public int status;
    @SerializedName("licenseExpiry") public long licenseExpiry;
    @SerializedName("message") public String message;
}
