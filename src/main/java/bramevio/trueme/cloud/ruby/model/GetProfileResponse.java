/*
 * Response whose profile arrives as a single string, which is null when absent.
 */
package bramevio.trueme.cloud.ruby.model;

import com.google.gson.annotations.SerializedName;

// APIs - GetProfileResponse
public class GetProfileResponse
{
    @SerializedName("profile")
    public String profile;
}
