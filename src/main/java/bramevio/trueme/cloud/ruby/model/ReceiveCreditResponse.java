/*
 * Response whose "expiry" key is read into licenseExpiry as a long.
 */
package bramevio.trueme.cloud.ruby.model;

import com.google.gson.annotations.SerializedName;

public class ReceiveCreditResponse {

    @SerializedName("expiry")
    public long licenseExpiry;

}
