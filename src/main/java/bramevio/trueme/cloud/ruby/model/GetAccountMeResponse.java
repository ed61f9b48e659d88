/*
 * Response describing the signed-in account: key validity, domain id, license expiry, a timestamp
 * and an optional X3Details block. Only timestamp has an initializer, so absent keys give false, 0
 * or null.
 */
package bramevio.trueme.cloud.ruby.model;

import com.google.gson.annotations.SerializedName;

// APIs - GetAccountMe
public class GetAccountMeResponse
{
    public static class X3Details
    {
        @SerializedName("is_expired")
        public boolean isExpired;

        @SerializedName("account_x3_support")
        public boolean accountX3Support;

        @SerializedName("domain_tag_x3")
        public boolean domainTagX3;

        @SerializedName("account_x3_license_expiry")
        public long accountX3LicenseExpiry;

    }

    @SerializedName("keyValid")
    public boolean keyValid;

    @SerializedName("domainId")
    public String domainId;

    @SerializedName("licenseExpiry")
    public long licenseExpiry;

    @SerializedName("timestamp")
    public int timestamp = 0;

    @SerializedName("x3")
    public X3Details x3;
}
