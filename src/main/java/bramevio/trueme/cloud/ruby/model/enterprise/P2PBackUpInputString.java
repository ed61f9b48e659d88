/*
 * Gson wrapper that places a P2PBackUpR2Call under the "inputString" key.
 */
package bramevio.trueme.cloud.ruby.model.enterprise;

import com.google.gson.annotations.SerializedName;

public class P2PBackUpInputString
{
    @SerializedName("inputString")
    public P2PBackUpR2Call inputString;
}
