/*
 * Gson-mapped reject detail with an index (default 0) and option and result strings (default ""),
 * nested as Auth52payload.reject.
 */
package bramevio.trueme.cloud.ruby.model;

import com.google.gson.annotations.SerializedName;

public class Auth52reject {
    @SerializedName("index")
    public int index = 0;
    @SerializedName("option")
    public String option = "";
    @SerializedName("result")
    public String result = "";
}
