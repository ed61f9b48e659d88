/*
 * Adds timestamp, isNewAccount and isNewCard to AccessToken's fields. The implicit super() runs
 * AccessToken(), so inherited strings start as "empty" and times as 0 before any mapping.
 */
package bramevio.trueme.cloud.ruby.model;

import com.google.gson.annotations.SerializedName;

public class DoRegistrationResponse extends AccessToken {
    @SerializedName("timestamp")
    public int timestamp = 0;
    @SerializedName("isNewAccount")
    public boolean isNewAccount = false;
    @SerializedName("isNewCard")
    public boolean isNewCard = false;

}
