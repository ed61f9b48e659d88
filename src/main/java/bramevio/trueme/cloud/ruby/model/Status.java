/*
 * Gson result that pairs an int status code with a message; an unset status reads 0.
 */
package bramevio.trueme.cloud.ruby.model;

import com.google.gson.annotations.SerializedName;

public class Status{
    @SerializedName("status") public int status;
    @SerializedName("message") public String message;//error message
}
