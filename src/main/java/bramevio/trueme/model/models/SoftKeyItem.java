/*
 * Gson mapping with a single tupleString field; the field stays empty when the JSON key is
 * missing.
 */
package bramevio.trueme.model.models;

import com.google.gson.annotations.SerializedName;

public class SoftKeyItem {

    @SerializedName("tupleString")
    public String tupleString = "";
}
