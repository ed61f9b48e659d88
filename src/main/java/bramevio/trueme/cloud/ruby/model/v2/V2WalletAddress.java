/*
 * Wraps a string with a valid flag. When the JSON omits them, the fields keep their empty and
 * false initializers.
 */
package bramevio.trueme.cloud.ruby.model.v2;

import com.google.gson.annotations.SerializedName;

/**
 * wallet_address : {"string":"","valid":false}
 */
public class V2WalletAddress {

    @SerializedName("string")
    public String string = "";

    @SerializedName("valid")
    public boolean valid = false;
}
