/*
 * Gson-mapped note with notes, sender and to_address strings, each starting as "" so an absent key
 * leaves "" rather than null.
 */
package bramevio.trueme.cloud.ruby.model;

import com.google.gson.annotations.SerializedName;

public class Auth52Notes {
    @SerializedName("notes")
    public String notes = "";
    @SerializedName("sender")
    public String sender = "";
    @SerializedName("to_address")
    public String to_address = "";
}
